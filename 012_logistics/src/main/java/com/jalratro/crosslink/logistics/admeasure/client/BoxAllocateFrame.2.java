package com.jalratro.crosslink.logistics.admeasure.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.assistant.client.CaInfoPanel;
import com.jalratro.crosslink.internalbusiness.config.intf.IbcType;
import com.jalratro.crosslink.logistics.admeasure.intf.AdmeasurePlan;
import com.jalratro.crosslink.sales.config.intf.SlcType;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Pattern;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

public class BoxAllocateFrame extends FunctionFrame {
	private boolean initialized = false;

	private RefreshAction refreshAction = new RefreshAction();
	private ResultNewAction resultNewAction = new ResultNewAction();
	private NewAction newAction = new NewAction();
	private SaveAction saveAction = new SaveAction();
	private CancelAction cancelAction = new CancelAction();
	private RemoveAction removeAction = new RemoveAction();
	private GenerateAction generateAction = new GenerateAction();

	private VendeeDeleteAction vendeeDeleteAction = new VendeeDeleteAction();
	private VendeeClearAction vendeeClearAction = new VendeeClearAction();
	private ShopDeleteAction shopDeleteAction = new ShopDeleteAction();
	private ShopClearAction shopClearAction = new ShopClearAction();
	private StockSelectAction stockSelectAction = new StockSelectAction();
	private StockSelectAllAction stockSelectAllAction = new StockSelectAllAction();
	private ResultDeleteAction resultDeleteAction = new ResultDeleteAction();
	private ResultClearAction resultClearAction = new ResultClearAction();

	private JButton optionButton;
	private JComboBox planComboBox;
	private JdbTextField warehNumField;
	private JdbButton filterButton;
	private JdbComboBox slcTypeCombo;
	private JComboBox contractTypeCombo;
	private JdbComboBox ibcTypeCombo;
	private JCheckBox bxiEnabledCheck;
	private JButton actionButton;
	private JPanel contentPanel;
	private TableScrollPane tableScrollPane;
	private JToolBar toolBar;
	private JCheckBox autoRefreshCheckBox;
	private JCheckBox unitSummaryCheckBox;
	private JdbTable resultTable;
	private JdbLabel infoValueLabel;
	private JCheckBox ddtCntrCheckBox;
	private JCheckBox optionCheckBox;

	private String salesDataPrivilegeField = "";

	private CaInfoPanel caInfoPanel;
	private String planName = "";

	private AllocAction allocAction = this.new AllocAction();
	private ReclaimAction reclaimAction = this.new ReclaimAction();

	private StorageDataSet headerDataSet;
	private StorageDataSet vendeeDataSet;
	private StorageDataSet shopDataSet;
	private StorageDataSet stockDataSet;
	private StorageDataSet adpBoxDataSet;
	private StorageDataSet allocDataSet;
	private StorageDataSet slcTypeDataSet;

	private StorageDataSet ibcTypeDataSet;
	private StorageDataSet qtyTypeDataSet;

	private VisibleWireWorker wireWorker = new VisibleWireWorker();

	private boolean changed = false;
	private boolean suppressEvents = false;
	private boolean boxCountFlag = false;

	private boolean slcMode;

	private String psCaType = null;

	private boolean caInfoReversed = false;

	private final BigDecimal ownerId = (BigDecimal) Consumer
			.getDefaultConsumer().getEnv("OWNER_ID");

	private static HashMap<String, String> qtyFieldLabels = new HashMap<String, String>();

	private String boxCodeRule = null;

	private Pattern boxCodePattern = null;

	private String collectorDevice = null;

	private String collectorFormatFile = null;

	private String deliverableWarehouseTypes;

	private String unitType;

	private enum ContractType {
		SLC_TYPE, IBC_TYPE
	}

	private void refreshPlanList(final byte mode, final String selected) {
		// A busy worker makes the request a silent no-op; both the worker and the hook are only
		// installed when it is idle.
		if (!this.wireWorker.isIdle()) {
			return;
		} else {
			class PlanWorker implements WireWorker.Worker {

				@Override
				public Object work() throws Throwable {
					HashMap<String, Object> params = new HashMap<String, Object>();
					buildPlanFilter(params, "");
					VariantHolder errorHolder = new VariantHolder();
					VariantHolder outputHolder = new VariantHolder();
					outputHolder.value = new TransientRecordSet();
					if (!((AdmeasurePlan) new RMIProxy(Consumer
							.getDefaultConsumer().getSession())
							.newStub(AdmeasurePlan.class)).list(params,
							outputHolder, errorHolder)) {
						throw new RemoteException((String) errorHolder.value);
					}

					return outputHolder.value;
				}

			}
			this.wireWorker.setWorker(new PlanWorker());
		}
		class PlanHook implements WireWorker.Hook {
			private byte mode;
			private String selected;

			PlanHook(byte mode, String selected) {
				this.mode = mode;
				this.selected = selected;
			}

			@Override
			public void hook(Object result) {
				// The hook clears itself, the corrector and the resumer before doing its work, so
				// a later start() does not rerun this callback.
				wireWorker.setHook(null);
				wireWorker.setCorrector(null);
				wireWorker.setResumer(null);

				RecordSet data = (RecordSet) result;
				int count = data.recordCount();
				Vector planItems = new Vector();
				// Index 0 is always an empty entry meaning "no plan", so plan N from the server
				// sits at combo index N+1.
				planItems.add("");
				for (int i = 0; i < count; i++) {
					planItems.add(data.getRecord(i).getField("ADP_NUM")
							.toString());
				}

				planComboBox.setModel(new DefaultComboBoxModel(planItems));

				if ((this.mode == 0 && count > 0)
						|| (this.mode == 3 && count > 0))
					planComboBox.setSelectedIndex(1);
				else if (this.mode == 1)
					planComboBox.setSelectedIndex(count);
				else if (this.mode == 2)
					planComboBox.setSelectedItem(selected);
				else
					planComboBox.setSelectedIndex(0);

				// loadData runs only on the event dispatch thread; this hook is where the plan
				// list reaches it, so the action states follow every refresh.
				loadData();
			}
		}
		this.wireWorker.setHook(new PlanHook(mode, selected));
		this.wireWorker.start();
	}

	private void loadIbcList() throws Exception {
		HashMap<String, Object> params = new HashMap<String, Object>();
		buildBxiEnabledFilter(params, ContractType.IBC_TYPE);
		VariantHolder errorHolder = new VariantHolder();
		VariantHolder outputHolder = new VariantHolder();
		outputHolder.value = new TransientRecordSet();
		if (!((IbcType) new RMIProxy(Consumer.getDefaultConsumer().getSession())
				.newStub(IbcType.class)).list(params, outputHolder, errorHolder)) {
			throw new RemoteException((String) errorHolder.value);
		}
		RecordSet list = (RecordSet) outputHolder.value;
		this.ibcTypeDataSet.empty();
		DataSetHelper.loadFromRecordSet(this.ibcTypeDataSet, list);
	}

	private void loadSlcList() throws Exception {
		HashMap<String, Object> params = new HashMap<String, Object>();
		buildBxiEnabledFilter(params, ContractType.SLC_TYPE);
		VariantHolder errorHolder = new VariantHolder();
		VariantHolder outputHolder = new VariantHolder();
		outputHolder.value = new TransientRecordSet();
		if (!((SlcType) new RMIProxy(Consumer.getDefaultConsumer().getSession())
				.newStub(SlcType.class)).list(params, outputHolder, errorHolder)) {
			throw new RemoteException((String) errorHolder.value);
		}
		RecordSet list = (RecordSet) outputHolder.value;
		this.slcTypeDataSet.empty();
		DataSetHelper.loadFromRecordSet(this.slcTypeDataSet, list);

	}

	private void rebuildIndexes() {
		// The previous flag is restored rather than cleared, so a caller that was already
		// suppressing events stays suppressed after the rebuild.
		boolean oldSe = this.suppressEvents;
		try {
			this.suppressEvents = true;
			if (this.slcMode) {
				// Each index is dropped before it is added again under the same name, so a
				// repeated call replaces the index instead of failing on a duplicate.
				SortDescriptor vnIndexDesc = new SortDescriptor("UIDX$",
						new String[] { "VENDEE_ID" }, new boolean[1], Locale
								.getDefault().toString(),
						3);
				this.vendeeDataSet.dropIndex(vnIndexDesc, null);
				this.vendeeDataSet.addIndex(vnIndexDesc, null);
			} else {
				SortDescriptor shIndexDesc = new SortDescriptor("UIDX$",
						new String[] { "SHOP_ID" }, new boolean[1], Locale
								.getDefault().toString(),
						3);
				this.shopDataSet.dropIndex(shIndexDesc, null);
				this.shopDataSet.addIndex(shIndexDesc, null);
			}

			SortDescriptor boxIndexDesc = new SortDescriptor("UIDX$",
					new String[] { "BOX_CODE" }, new boolean[1], Locale
							.getDefault().toString(),
					3);
			this.adpBoxDataSet.dropIndex(boxIndexDesc, null);
			this.adpBoxDataSet.addIndex(boxIndexDesc, null);
		} finally {
			this.suppressEvents = oldSe;
		}
	}

	/**
	 * Loading the plan list is queued on the event thread so it runs after this setup finishes and
	 * the combos below exist.
	 */
	private void initializeFrame(Object loaded) throws Exception {
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				refreshPlanList((byte) 0, "");
			}

		});

		checkBxiEnabled();

		Vector contractTypes = new Vector();
		contractTypes.add(new CodeValue("SLC_TYPE", DataModel.getDefault()
				.getCaption("SLC")));
		contractTypes.add(new CodeValue("IBC_TYPE", DataModel.getDefault()
				.getCaption("IBC")));
		this.contractTypeCombo.setModel(new DefaultComboBoxModel(contractTypes));

		// On re-entry the checkbox is clicked once more so its listeners run against the newly
		// loaded type lists.
		if (this.initialized)
			this.bxiEnabledCheck.doClick();

		// The UI_BOX_ALLOCATE parameter holds KEY=VALUE pairs separated by ';'.
		String docType = "SLC";
		String bizType = "";
		if (this.planName != null && this.planName.trim().length() > 0) {
			// An entry with nothing after '=' is skipped. An entry with no '=' at all has no value
			// part, and indexing it throws.
			for (String entry : this.planName.split(";")) {
				String[] valueEntry = entry.split("=");
				if (valueEntry[1].trim().length() == 0) {
					continue;
				}
				// DOC_TYPE picks the contract type, SLC unless set to IBC. BIZ_TYPE presets that
				// type's business code. DDT_CNTR can only switch the checkbox on, never off.
				if (valueEntry[0].equals("DOC_TYPE")) {
					docType = valueEntry[1];
				} else if (valueEntry[0].equals("BIZ_TYPE")) {
					bizType = valueEntry[1];
				} else if (valueEntry[0].equals("DDT_CNTR")
						&& !this.ddtCntrCheckBox.isSelected()
						&& BoolStr.getBoolean(valueEntry[1])) {
					this.ddtCntrCheckBox.setSelected(true);
				}
			}
		}

		// The defaults apply only while no plan is selected. changed is reset because presetting
		// the header is not a user edit.
		if (this.planComboBox.getSelectedIndex() < 0) {
			this.contractTypeCombo.setSelectedIndex(docType.equals("IBC") ? 1
					: 0);
			if (bizType.length() > 0) {
				this.headerDataSet.setString(docType.equals("IBC") ? "IBC_TYPE"
						: "SLC_TYPE", bizType);
			}
			this.changed = false;
		}

		updateContractType();

		// The quantity type list is filled once; later calls find rows already there and add
		// nothing.
		if (!this.qtyTypeDataSet.isOpen()
				|| this.qtyTypeDataSet.getRowCount() == 0) {
			if (!this.qtyTypeDataSet.isOpen()) {
				this.qtyTypeDataSet.open();
			}
			for (String caption : qtyFieldLabels.keySet()) {
				this.qtyTypeDataSet.insertRow(false);
				this.qtyTypeDataSet.setString("QTY_TYPE", qtyFieldLabels
						.get(caption));
				this.qtyTypeDataSet.post();
			}
		}
		this.caInfoPanel.setReversed(caInfoReversed);
	}

	private Object loadParameters() throws Exception {
		this.salesDataPrivilegeField = SysParameterHelper
				.getValue("SALES_DATA_PRIVILEGE_FIELD");
		this.planName = SysParameterHelper.getValue("UI_BOX_ALLOCATE");
		this.psCaType = SysParameterHelper.getValue("PS_CA_TYPE");
		this.caInfoReversed = BoolStr.getBoolean((new PatternedCodeTable(
				SysParameterHelper.getValue("CA_INFO_REVERSED_VIEW")))
				.get(new String[] { "SLO" }, null));
		this.boxCodeRule = SysParameterHelper.getValue("BOX_CODE_MATCHING_RULE");
		// Compiled at load time, so a rule that is not a valid pattern fails the whole parameter
		// load.
		this.boxCodePattern = Pattern.compile(this.boxCodeRule);
		String[] ptn = new String[] { "DOC_BOX" };
		this.collectorDevice = (new PatternedCodeTable(SysParameterHelper
				.getValue("DATA_COLLECTOR_DEVICE"))).get(ptn, null);
		this.collectorFormatFile = (new PatternedCodeTable(SysParameterHelper
				.getValue("DATA_COLLECTOR_FORMAT_FILE"))).get(ptn, null);
		this.deliverableWarehouseTypes = (new PatternedCodeTable(
				SysParameterHelper.getValue("DELIVERABLE_WAREHOUSE_TYPES")))
				.get(new String[] { "SLC" }, null);
		// Configured lists separated by '|' are turned into ';' lists; a missing or empty setting
		// becomes "WH".
		if (this.deliverableWarehouseTypes != null
				&& this.deliverableWarehouseTypes.length() > 0) {
			this.deliverableWarehouseTypes = this.deliverableWarehouseTypes
					.replaceAll("\\|", ";");
		} else {
			this.deliverableWarehouseTypes = "WH";
		}
		this.unitType = (new PatternedCodeTable(SysParameterHelper
				.getValue("RECEIVABLE_WAREHOUSE_TYPES"))).get(
				new String[] { "SLC" }, null);
		if (this.unitType != null && this.unitType.length() > 0) {
			this.unitType = this.unitType.replaceAll("\\|", ";");
		} else {
			this.unitType = "WH";
		}
		return null;
	}

	private void updateContractType() {
		this.slcMode = ((CodeValue) this.contractTypeCombo.getSelectedItem())
				.code.toString().equals("SLC_TYPE");
	}

	private void checkBxiEnabled() {
		try {
			loadSlcList();
			loadIbcList();

			// With no stored plan selected, only the type lists are reloaded. Otherwise the plan's
			// BXI_ENABLED flag ("T" or "F") is compared with the checkbox, and a mismatch is
			// corrected by a click so its listener runs. A disabled box is enabled first, because
			// doClick has no effect on a disabled button.
			if (this.planComboBox.getSelectedIndex() <= 0)
				return;
			HashMap<String, Object> params = new HashMap<String, Object>();
			this.buildPlanFilter(params, this.planComboBox.getSelectedItem()
					.toString());
			VariantHolder errorHolder = new VariantHolder();
			VariantHolder outputHolder = new VariantHolder();
			outputHolder.value = new TransientRecordSet();
			if (!((AdmeasurePlan) new RMIProxy(Consumer.getDefaultConsumer()
					.getSession()).newStub(AdmeasurePlan.class)).list(params,
					outputHolder, errorHolder))
				throw new RemoteException((String) errorHolder.value);
			RecordSet list = (RecordSet) outputHolder.value;
			String bxiEnabled = list.getRecord(0).getField("BXI_ENABLED")
					.getString();
			if (bxiEnabled.equals("T") && !this.bxiEnabledCheck.isSelected()
					|| bxiEnabled.equals("F")
					&& this.bxiEnabledCheck.isSelected()) {
				if (!this.bxiEnabledCheck.isEnabled()) {
					this.bxiEnabledCheck.setEnabled(true);
				}
				this.bxiEnabledCheck.doClick();
			}
		} catch (Exception e) {
			JOptionPane.showMessageDialog(BoxAllocateFrame.this, ExceptionFormat
					.format(e), this.getTitle(), JOptionPane.ERROR_MESSAGE);
		}
	}

	private void sendCaEvent() {
		if (this.autoRefreshCheckBox.isSelected()) {
			BigDecimal caUnitId;
			BigDecimal vdeFsclUnitId = this.allocDataSet
					.isNull("VDE_FSCL_UNIT_ID") ? null : this.allocDataSet
					.getBigDecimal("VDE_FSCL_UNIT_ID");
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("UNIT_ID", this.ownerId);
			params.put("CA_ID", null);
			// The vendee's fiscal unit is preferred; the receiving unit is used only when that
			// field is null.
			caUnitId = vdeFsclUnitId == null ? this.allocDataSet
					.getBigDecimal("RCV_UNIT_ID") : vdeFsclUnitId;
			params.put("CA_UNIT_ID", caUnitId);
			params.put("CA_TYPE", this.psCaType);
			this.caInfoPanel.sendEvent(params);
		}
	}

	private void loadData() {
		if (!SwingUtilities.isEventDispatchThread())
			return;
		// Flipping the state before setting the real value makes sure a property change fires even
		// when the value stays the same, so bound buttons update.
		this.newAction.setEnabled(!this.newAction.isEnabled());
		this.newAction.setEnabled(!this.changed);
		this.saveAction.setEnabled(!this.saveAction.isEnabled());
		this.saveAction.setEnabled(this.changed);
		this.cancelAction.setEnabled(!this.cancelAction.isEnabled());
		this.cancelAction.setEnabled(this.changed);
		// With no plan chosen the header fields stay editable; once a stored plan is selected,
		// warehouse, filter and contract type lock.
		boolean bnolock = (this.planComboBox.getSelectedIndex() <= 0);
		this.warehNumField.setEditable(bnolock);
		this.filterButton.setEnabled(bnolock);
		this.slcTypeCombo.setEnabled(bnolock);
		this.ibcTypeCombo.setEnabled(bnolock);
		this.contractTypeCombo.setEnabled(bnolock);
		if (this.planComboBox.getSelectedIndex() == 0) {
			this.refreshAction.setEnabled(false);
			this.removeAction.setEnabled(false);
		} else {
			this.refreshAction.setEnabled(!this.refreshAction.isEnabled());
			this.refreshAction.setEnabled(!this.changed);
			this.removeAction.setEnabled(!this.changed);
		}

		this.generateAction.setEnabled(false);
		if (this.planComboBox.getSelectedIndex() > 0) {
			this.generateAction.setEnabled(!this.changed);
		}

		if (this.vendeeDataSet.rowCount() > 0) {
			this.vendeeDeleteAction.setEnabled(true);
			this.vendeeClearAction.setEnabled(true);
		} else {
			this.vendeeDeleteAction.setEnabled(false);
			this.vendeeClearAction.setEnabled(false);
		}

		if (this.shopDataSet.rowCount() > 0) {
			this.shopDeleteAction.setEnabled(true);
			this.shopClearAction.setEnabled(true);
		} else {
			this.shopDeleteAction.setEnabled(false);
			this.shopClearAction.setEnabled(false);
		}

		if (this.adpBoxDataSet.rowCount() > 0) {
			this.resultDeleteAction.setEnabled(true);
			this.resultClearAction.setEnabled(true);
			this.allocAction.setEnabled(true);
			this.reclaimAction.setEnabled(true);
		} else {
			this.resultDeleteAction.setEnabled(false);
			this.resultClearAction.setEnabled(false);
			this.allocAction.setEnabled(false);
			this.reclaimAction.setEnabled(false);
		}

		// Adding results needs a warehouse and at least one contract type on the header row.
		this.resultNewAction.setEnabled(this.headerDataSet != null
				&& !this.headerDataSet.isNull("WAREH_NUM")
				&& (!this.headerDataSet.isNull("SLC_TYPE") || !this.headerDataSet
						.isNull("IBC_TYPE")));

		if (this.stockDataSet.rowCount() > 0) {
			this.stockSelectAction.setEnabled(true);
			this.stockSelectAllAction.setEnabled(true);
		} else {
			this.stockSelectAction.setEnabled(false);
			this.stockSelectAllAction.setEnabled(false);
		}

		if (this.resultTable.getDataSet().isOpen()) {
			this.infoValueLabel.setText(Integer.toString(this.resultTable
					.getDataSet().getRowCount()));
		} else {
			this.infoValueLabel.setText("0");
		}

		this.planComboBox.setEnabled(true);
		// While a selected plan has unsaved changes, switching plans is blocked so the edits
		// cannot be lost without save or cancel.
		if (this.changed && this.planComboBox.getSelectedIndex() > 0) {
			this.planComboBox.setEnabled(false);
		}
	}

	/**
	 * Only active when unit summary is on. With minimize, the current summary row is deleted once
	 * no boxes remain and nothing is rebuilt. Otherwise, with rebuild, every box row is read again
	 * into a fresh summary; without it, only the current box row is merged in.
	 */
	private void rebuildReceiveRows(boolean rebuild, boolean minimize) {
		if (!this.unitSummaryCheckBox.isSelected()) {
			return;
		}

		StorageDataSet adp = this.adpBoxDataSet;

		try {
			// Deletes on the summary set are allowed only inside this block and are turned off
			// again in finally.
			this.allocDataSet.setEnableDelete(true);
			if (minimize) {
				if (adp.rowCount() == 0)
					this.allocDataSet.deleteRow();
				return;
			}

			if (rebuild) {
				this.allocDataSet.deleteAllRows();
			}
		} finally {
			this.allocDataSet.setEnableDelete(false);
		}
		try {
			this.suppressEvents = true;
			this.allocDataSet.setEnableInsert(true);

			DataRow key = new DataRow(this.allocDataSet, "RCV_UNIT_NUM");
			// A full rebuild walks every box row; an incremental call merges only the row the box
			// cursor is on now.
			int rowCount = rebuild ? adp.rowCount() : 1;
			for (int i = 0; i < rowCount; i++) {
				if (rebuild) {
					adp.goToRow(i);
				}
				// Boxes without a receiving unit number are left out of the summary.
				if (!adp.isNull("RCV_UNIT_NUM")
						&& adp.getString("RCV_UNIT_NUM").length() != 0) {
					key.setString("RCV_UNIT_NUM", adp.getString("RCV_UNIT_NUM"));
					// The first box of a unit starts a row with its quantity and a box count of
					// one; later boxes of the same unit add to it. For example, boxes of 12 and 8
					// for one unit give RCV_QTY_SUM 20 and RCV_BOX_SUM 2.
					if (this.allocDataSet.rowCount() == 0
							|| !this.allocDataSet.locate(key, 32)) {
						this.allocDataSet.insertRow(false);
						adp.copyTo(this.allocDataSet);
						this.allocDataSet.setBigDecimal("RCV_QTY_SUM", adp
								.getBigDecimal("TTL_QTY"));
						if (this.boxCountFlag) {
							this.allocDataSet.setBigDecimal("RCV_BOX_SUM",
									BigDecimal.ONE);
						}
						// Credit balance is looked up only for sales contracts, once per unit,
						// when its row is created.
						if (this.slcMode) {
							this.allocDataSet.setBigDecimal("CR_BAL",
									this.getAccountBalance(adp
											.getBigDecimal("RCV_UNIT_ID")));
						}
						this.allocDataSet.post();
					} else {
						this.allocDataSet.setBigDecimal("RCV_QTY_SUM",
								this.allocDataSet.getBigDecimal("RCV_QTY_SUM")
										.add(adp.getBigDecimal("TTL_QTY")));
						if (this.boxCountFlag) {
							this.allocDataSet.setBigDecimal("RCV_BOX_SUM",
									this.allocDataSet.getBigDecimal(
											"RCV_BOX_SUM").add(BigDecimal.ONE));
						}
					}
				}
			}
		} finally {
			this.allocDataSet.setEnableInsert(false);
			// This resets the flag to false, not to its old value, so callers must not rely on
			// suppression lasting past this method.
			this.suppressEvents = false;
		}
		// Refiltering afterwards keeps the box view in step with the summary row now current.
		adp.refilter();
	}

	private void updateColumnVisibility() {
		// Receiving unit columns show only for internal contracts with no summary; vendee and
		// end-unit columns show only for sales contracts with no summary. Setting the data set to
		// null and back makes the table rebuild its columns.
		this.resultTable.getDataSet().getColumn("RCV_UNIT_NUM").setVisible(
				this.slcMode || this.unitSummaryCheckBox.isSelected() ? 0 : 1);
		this.resultTable.getDataSet().getColumn("RCV_UNIT_NAME").setVisible(
				this.slcMode || this.unitSummaryCheckBox.isSelected() ? 0 : 1);
		this.resultTable.getDataSet().getColumn("VENDEE_NUM").setVisible(
				this.slcMode && !this.unitSummaryCheckBox.isSelected() ? 1 : 0);
		this.resultTable.getDataSet().getColumn("VENDEE_NAME").setVisible(
				this.slcMode && !this.unitSummaryCheckBox.isSelected() ? 1 : 0);
		this.resultTable.getDataSet().getColumn("VDE_WAREH_NUM").setVisible(
				this.slcMode && !this.unitSummaryCheckBox.isSelected() ? 1 : 0);
		this.resultTable.getDataSet().getColumn("VDE_WAREH_NAME").setVisible(
				this.slcMode && !this.unitSummaryCheckBox.isSelected() ? 1 : 0);
		this.resultTable.getDataSet().getColumn("END_UNIT_NUM").setVisible(
				this.slcMode && !this.unitSummaryCheckBox.isSelected() ? 1 : 0);
		this.resultTable.getDataSet().getColumn("END_UNIT_NAME").setVisible(
				this.slcMode && !this.unitSummaryCheckBox.isSelected() ? 1 : 0);
		this.resultTable.getDataSet().getColumn("END_WAREH_NUM").setVisible(
				this.slcMode && !this.unitSummaryCheckBox.isSelected() ? 1 : 0);
		this.resultTable.getDataSet().getColumn("END_WAREH_NAME").setVisible(
				this.slcMode && !this.unitSummaryCheckBox.isSelected() ? 1 : 0);

		DataSet ds = this.resultTable.getDataSet();
		this.resultTable.setDataSet(null);
		this.resultTable.setDataSet(ds);
	}

	private void validateInput() {
		if (this.warehNumField.getText().trim().length() == 0) {
			throw new ColumnRequiredException(this.headerDataSet
					.getColumn("WAREH_NUM"), this.warehNumField);
		}
		if (this.slcMode) {
			if (this.slcTypeCombo.getSelectedIndex() < 0) {
				throw new ColumnRequiredException(this.headerDataSet
						.getColumn("SLC_TYPE_DESC"), this.slcTypeCombo);
			}
		} else {
			if (this.ibcTypeCombo.getSelectedIndex() < 0) {
				throw new ColumnRequiredException(this.headerDataSet
						.getColumn("IBC_TYPE_DESC"), this.ibcTypeCombo);
			}
		}
	}

	private void validateShopRow(ReadWriteRow rowBeingChanged,
			ReadRow baseRow) throws Exception {
		if (rowBeingChanged.isNull("SHOP_NUM")) {
			throw new ColumnRequiredException(rowBeingChanged
					.getColumn("SHOP_NUM"));
		}
	}

}
