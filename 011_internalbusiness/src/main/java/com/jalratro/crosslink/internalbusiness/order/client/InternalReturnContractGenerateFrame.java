package com.jalratro.crosslink.internalbusiness.order.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.DataChangeAdapter;
import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.ProductBxiInputListener;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputListener;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.document.client.ProductBxiHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientutil.ContainerHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.event.InternalFrameEvent;

public class InternalReturnContractGenerateFrame extends FunctionFrame {

	private class CloseAction extends AbstractAction {

		public CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);
			if (!Beans.isDesignTime())
				putValue(Action.SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/"
										+ "buttons/close.png")));
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("CLOSE"));
		}

		public void actionPerformed(ActionEvent e) {
			// Raises the closing event instead of disposing the frame directly, so closing
			// listeners run.
			fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
		}

	}

	private static enum DataSetType {
		DTL, TD_DTL, BXI, GROUP, DTL_K, BXI_K
	}

	private static ResourceBundle resourceBundle;

	private JToolBar mainToolBar;
	private JPanel buttonPanel;
	private JButton generateButton;
	private JButton closeButton;
	private JCheckBox autoActionCheckBox;
	private JPanel optionPanel;
	private JLabel groupModeLabel;
	private JComboBox groupByComboBox;
	private JLabel ircTypeLabel;
	private JdbComboBox ircTypeCombo;
	private String currentKey = null;
	private JCheckBox bxiCheckBox;
	private JSplitPane mainSplitPane2;
	private JPanel optionFillerPanel;
	private JPanel desktopPanel;
	private DataSetFilterPanel filterPanel;
	private JSplitPane mainSplitPane;
	private JToolBar sourceToolBar;
	private JPanel sourceTablePanel;
	private TableScrollPane sourceTableScrollPane;
	private JdbTable productTable;
	private JButton sourceRefreshButton;
	private JCheckBox showDetailCheckBox;
	private JPanel sourceToolBarFillerPanel;
	private JPanel resultPanel;
	private JSplitPane groupResultSplitPane;
	private JToolBar resultToolBar;
	private JButton resultDeleteButton;
	private JButton resultNewButton;
	private JButton resultClearButton;
	private JCheckBox assistInputCheckBox;
	private JPanel assistInputPanel;
	private CardLayout assistCardLayout;
	private ProductInputPanel productInputPanel;
	private ProductBxiInputPanel productBxiInputPanel;
	private JCheckBox filterCheckBox;
	private JCheckBox groupCheckBox;
	private JCheckBox delivWarehCheckBox;
	private JPanel resultTablePanel;
	private DataSetFilterPanel dataSetFilterPanel;
	private TableScrollPane resultTableScrollPane;
	private JdbTable resultTable;
	private JPanel resultSouthPanel;
	private JPanel resultFillerPanel;
	private JLabel rowCountCaptionLabel;
	private JdbLabel detailQtyLabel;
	private JdbLabel boxValueLabel;
	private JLabel boxCaptionLabel;
	private JLabel bxiDescLabel;
	private JdbLabel bxiCaptionLabel;
	private JdbLabel detailCountLabel;
	private JLabel detailTitleLabel;
	private JPanel groupPanel;
	private JToolBar groupToolBar;
	private JButton groupDeleteButton;
	private JButton groupNewButton;
	private JdbTable groupTable;
	private TableScrollPane groupTableScrollPane;
	private StorageDataSet sourceDataSet;
	private StorageDataSet sourceBackup;
	private TdDataSet bxiDetailData;
	private TdDataSet detailTreeData;
	private StorageDataSet detailDataSet;
	private TdDataSet resultTdDataSet;
	private StorageDataSet bxiBackup;
	private TdDataSet bxiGroupData;
	private StorageDataSet groupDataSet;
	private StorageDataSet ircTypeDataSet;
	private StorageDataSet warehouseDataSet;
	private StorageDataSet productDataSet;
	private StorageDataSet colorDataSet;
	private StorageDataSet specDataSet;
	private StorageDataSet editionDataSet;
	private StorageDataSet prodCatDataSet;
	private StorageDataSet satDataSet;
	private StorageDataSet headerData;
	private VisibleWireWorker wireWorker = new VisibleWireWorker();
	private boolean generatePermitted = false;
	private boolean checkPermitted = false;
	private boolean firstOpen = true;
	private boolean suppressEvents = false;
	private boolean filterDisabled = false;
	private String deliveryMode = "";
	private BigDecimal[] quantityTotals = new BigDecimal[4];
	private ConditionTree conditionTree = null;
	private boolean useSequentialWorking = false;
	private boolean bxiEnabled = false;
	private boolean bxiToggling = false;
	private boolean accumulating = false;
	private boolean bindSpecWhenSet = false;
	private boolean bindSpecWhenFree = false;
	private boolean refreshing = false;
	private boolean allowNoSat = true;
	private boolean autoCalcQty = true;
	private String pendingFilter = "";
	private boolean ownerChanged = false;
	private String lastDocType = null;
	private BigDecimal totalQuantity;
	private BigDecimal productId = Global.UNKNOWN_ID;
	private BigDecimal selectedId = Global.UNKNOWN_ID;
	private BigDecimal currentId = Global.UNKNOWN_ID;
	private PriceValue productPrice = null;
	private PriceValue boxPrice = null;
	private Record pendingRecord = null;
	private Record contractRecord = null;
	private Record warehouseRecord = null;
	private Record productRecord = null;
	private Record productClassRecord = null;
	private Record colorRecord = null;
	private Record satRecord = null;
	private String defaultFilterType = "DOC";
	private String delivWarehGroupCode = "DELIV_WAREH";
	private String currentDocType = "DOC";
	private DocTypeControl docTypeControl = new DocTypeControl();
	private HashMap<String, RecordSet> groupCache = new HashMap<String, RecordSet>();
	private HashMap<String, RecordSet> bxiCache = new HashMap<String, RecordSet>();
	private ArrayList<String> selectedKeys = null;
	private ArrayList<String> selectedNames = null;
	private String ownerUnitType;
	private String ownerUnit;
	private RecordSet[] recordSets = new RecordSet[2];
	private HashMap<JToolBar, Container> toolBarParents = new HashMap<JToolBar, Container>();
	private String filterText = "";
	private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
			.getEnv("OWNER_ID");
	private CloseAction closeAction = new CloseAction();
	private GenerateAction generateAction = new GenerateAction();
	private SourceRefreshAction sourceRefreshAction = new SourceRefreshAction();
	private ResultNewAction resultNewAction = new ResultNewAction();
	private ResultDeleteAction resultDeleteAction = new ResultDeleteAction();
	private ResultClearAction resultClearAction = new ResultClearAction();
	private GroupNewAction groupNewAction = new GroupNewAction();
	private GroupDeleteAction groupDeleteAction = new GroupDeleteAction();

	static {
		resourceBundle = ResourceBundle
				.getBundle(InternalReturnContractGenerateFrame.class
						.getPackage().getName()
						+ ".Res");
	}

	/**
	 * Construct the frame
	 */
	public InternalReturnContractGenerateFrame() {
		// A construction failure is printed but not rethrown. The code after this assumes the
		// components exist.
		try {
			initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Filter settings are stored under a key built from the class path plus the panel name,
		// e.g. com/jalratro/.../InternalReturnContractGenerateFrame#name.
		filterPanel
				.loadConfig(
						sourceDataSet,
						new StringBuilder(getClass().getName().replace('.', '/'))
								.append("#").append(filterPanel.getName())
								.toString());
		dataSetFilterPanel.loadConfig(detailDataSet, new StringBuilder(
				InternalReturnContractGenerateFrame.class.getName().replace(
						'.', '/'))
				.append("#").append(dataSetFilterPanel.getName()).toString());
		dataSetFilterPanel
				.addFilterListener(new DataSetFilterPanel.FilterListener() {
					public void filter(ReadRow row) {
						// Refiltering happens only while filtering is switched on, so filter edits
						// do not hide rows when filtering is off.
						if (filterCheckBox.isSelected()) {
							resultTable.getDataSet().refilter();
						}
					}
				});

		addInternalFrameListener(new ThisInternalFrameListener());
		// 通过getRootPane方式查找到所有JToolBar
		ArrayList list = new ArrayList();
		ContainerHelper.listComponents(getRootPane(), list, JToolBar.class);
		for (Iterator it = list.iterator(); it.hasNext();) {
			Component target = (Component) it.next();
			toolBarParents.put((JToolBar) target, target.getParent());
		}

		pack();

		productInputPanel.quantityLoader = new ProductInputPanel.DefaultQuantityLoader(
				detailDataSet, null, ("QTY"));
		productInputPanel.listener = new ProductInputListener() {
			// Pending edits are posted first, so the locate below sees committed values and the
			// current row is not left half-edited.
			public void input(RecordSet result) {
				if (detailDataSet.isEditing())
					detailDataSet.post();
				if (sourceDataSet.isEditing())
					sourceDataSet.post();
				boolean groupByDeliv = delivWarehCheckBox.isSelected();
				if (groupByDeliv && groupDataSet.isEditing())
					groupDataSet.post();
				// Nothing is entered when the dataset that would receive rows is empty. This
				// ensures the key row can always copy the document number or warehouse from a
				// current row.
				if ((groupByDeliv && groupDataSet.rowCount() == 0)
						|| (!groupByDeliv && sourceDataSet.rowCount() == 0))
					return;
				DataSet target = groupByDeliv ? detailDataSet : sourceDataSet;

				// The key row is built once and reused for every record. Each pass overwrites the
				// document number or warehouse and the product id before locating.
				DataRow productRow = new DataRow(target, getKeyColumns(groupByDeliv ? InternalReturnContractGenerateFrame.DataSetType.DTL_K
								: InternalReturnContractGenerateFrame.DataSetType.DTL));
				boolean accumulate = productInputPanel.isAccumulative();
				for (int i = 0; i < result.recordCount(); i++) {
					productRecord = result.getRecord(i);
					BigDecimal qty = productRecord.getField(("QTY")).getNumber();
					if (!groupByDeliv) {
						// 按当前分组条件，DOC分组时填单号，其它分组时填仓库。
						if (currentDocType.equals(defaultFilterType)) {
							productRow.setString(
									"IBC_NUM",
									sourceDataSet.getString("IBC_NUM"));
						} else {
							productRow.setBigDecimal(
									"DELIV_WAREH_ID",
									sourceDataSet.getBigDecimal("DELIV_WAREH_ID"));
						}
					}
					productRow.setBigDecimal(
							"PROD_ID",
							productRecord.getField(("PROD_ID")).getNumber());
					// Looks up an existing row with the same key columns. On a hit the quantity is
					// replaced, or added to when the panel is in accumulative mode, e.g. 3
					// existing plus 2 entered gives 5. On a miss a new row is inserted only when
					// grouping by delivery warehouse; otherwise the entry is dropped.
					if (target.locate(productRow, 32)) {
						target.editRow();
						target.setBigDecimal("QTY",
								accumulate ? target.getBigDecimal("QTY")
										.add(qty) : qty);
						target.post();
					} else if (groupByDeliv) {
						detailDataSet.insertRow(false);
						detailDataSet.setString(
								"PROD_CODE",
								productRecord.getField(("PROD_CODE"))
										.getString());
						detailDataSet.setBigDecimal("QTY", qty);
						detailDataSet.post();
					}
					// Cleared after each record so the field does not keep pointing at the last
					// entered product.
					productRecord = null;
				}
				// Moving to the current row again refreshes the bound table after the batch of
				// posts.
				target.goToRow(target.getRow());
			}
		};

		productBxiInputPanel.quantityLoader = new ProductBxiInputPanel.DefaultQuantityLoader(
				bxiGroupData, null, null, null, null, ("BOX"));
		productBxiInputPanel.listener = new ProductBxiInputListener() {
			public void input(RecordSet result) {
				if (bxiGroupData.isEditing())
					bxiGroupData.post();
				if (bxiDetailData.isEditing())
					bxiDetailData.post();
				boolean groupByDeliv = delivWarehCheckBox.isSelected();
				if (groupByDeliv && groupDataSet.isEditing())
					groupDataSet.post();
				// Returns without entering anything when the receiving dataset has no rows, so the
				// key row never copies a document number or warehouse from an empty dataset.
				if ((groupByDeliv && groupDataSet.rowCount() == 0)
						|| (!groupByDeliv && bxiDetailData.rowCount() == 0))
					return;
				DataSet target = groupByDeliv ? bxiGroupData : bxiDetailData;
				// The key row is reused across records. Product class, color, edition and EGN_STR
				// are overwritten for each record before the locate.
				DataRow productRow = new DataRow(target, getKeyColumns(groupByDeliv ? InternalReturnContractGenerateFrame.DataSetType.BXI_K
								: InternalReturnContractGenerateFrame.DataSetType.BXI));
				boolean accumulate = productBxiInputPanel.isAccumulative();
				for (int i = 0; i < result.recordCount(); i++) {
					productClassRecord = result.getRecord(i);
					String prodClsCode = productClassRecord
							.getField(("PROD_CLS_CODE")).getString();
					String colorCode = productClassRecord
							.getField(("COLOR_CODE")).getString();
					String edition = productClassRecord.getField(("EDITION"))
							.getString();
					String egnStr = productClassRecord.getField(("EGN_STR"))
							.getString();
					String satNum = productClassRecord.getField(("SAT_NUM"))
							.getString();
					BigDecimal satQty = productClassRecord.getField(("BOX"))
							.getNumber();
					if (!groupByDeliv) {
						// 按当前分组条件，DOC分组时填单号，其它分组时填仓库。
						if (currentDocType.equals(defaultFilterType)) {
							productRow.setString("IBC_NUM",
									bxiDetailData.getString("IBC_NUM"));
						} else {
							productRow.setBigDecimal("DELIV_WAREH_ID",
									bxiDetailData
											.getBigDecimal("DELIV_WAREH_ID"));
						}
					}
					productRow.setBigDecimal(
							"PROD_CLS_ID",
							productClassRecord.getField(("PROD_CLS_ID"))
									.getNumber());
					productRow.setBigDecimal(
							"COLOR_ID",
							productClassRecord.getField(("COLOR_ID"))
									.getNumber());
					productRow.setString("EDITION", productClassRecord
							.getField(("EDITION")).getString());
					productRow.setString("EGN_STR",
							productClassRecord.getField(("EGN_STR")).getString());

					// Box entry uses the same rules as quantity entry. On a match BOX is replaced
					// or accumulated, and on a miss a row is added only when grouping by delivery
					// warehouse.
					if (target.locate(productRow, 32)) {
						target.editRow();
						target.setBigDecimal("BOX",
								accumulate ? target.getBigDecimal("BOX").add(
										satQty) : satQty);
						target.post();
					} else if(groupByDeliv) {
						bxiGroupData.insertRow(false);
						bxiGroupData.setString("PROD_CLS_CODE", prodClsCode);
						bxiGroupData.setString("COLOR_CODE", colorCode);
						bxiGroupData.setString("EDITION", edition);
						bxiGroupData.setString("EGN_STR", egnStr);
						bxiGroupData.setString("SAT_NUM", satNum);
						bxiGroupData.setBigDecimal("BOX", satQty);
						bxiGroupData.post();
					}
					// Cleared after each record so the field does not hold onto the last entered
					// product class.
					productClassRecord = null;
				}
				target.goToRow(target.getRow());
			}
		};

		productTable.addEditableChecker(new JdbTable.EditableChecker() {
			public boolean isEditable(int column, String columnName) {
				// 普通库存时允许修改数量，存储库存时数量由BXI确定。
				if (((columnName.startsWith("QTY") && !bxiEnabled) || columnName
						.startsWith("BOX")))
					return true;
				return false;
			}
		});
		groupTable.addEditableChecker(new JdbTable.EditableChecker() {
			public boolean isEditable(int column, String columnName) {
				// 已有分组行的单号不可改；仓库仅在按发货仓库分组时可改。
				if (!groupTable.getDataSet().isEditingNewRow()) {
					if (columnName.equals("IBC_NUM")
							|| (columnName.equals("DELIV_WAREH_NUM") && !currentDocType
									.equals(delivWarehGroupCode))) {
						return false;
					}
				}
				return true;
			}
		});
		resultTable.addEditableChecker(new JdbTable.EditableChecker() {
			public boolean isEditable(int column, String columnName) {
				// Newly inserted rows are fully editable. Existing rows keep their key columns
				// fixed, because locates against the unique index depend on those keys.
				if (!resultTable.getDataSet().isEditingNewRow()) {
					// 非新增行只允许修改数量、箱数、收货仓库和备注。
					if (columnName.startsWith("QTY")) {
						// Quantity on an existing row can be edited unless box input is on and
						// rows without a box spec are not allowed.
						if (!bxiEnabled || allowNoSat) {
							return true;
						}
						return false;
					} else if (columnName.startsWith("BOX")) {
						return true;
					} else if (columnName.equals("RCV_WAREH_NUM")) {
						return true;
					} else if (columnName.equals("REMARKS")) {
						return true;
					} else {
						return false;
					}
				}
				return true;
			}
		});

		// Locks the group table while a detail row is being edited, so the group selection cannot
		// move under an unposted detail edit. It is unlocked again once editing ends.
		detailDataSet.addDataChangeListener(new DataChangeAdapter() {
			public void dataChanged(DataChangeEvent event) {
				if (detailDataSet.isEditing()) {
					if (groupTable.isEnabled()) {
						groupTableScrollPane.setEnabled(false);
						groupTable.setEnabled(false);
					}
				} else {
					if (!groupTable.isEnabled()) {
						groupTableScrollPane.setEnabled(true);
						groupTable.setEnabled(true);
					}
				}
			}
		});
		// Applies the same lock to the group table while a box-detail row is being edited.
		bxiGroupData.addDataChangeListener(new DataChangeAdapter() {
			public void dataChanged(DataChangeEvent event) {
				if (bxiGroupData.isEditing()) {
					if (groupTable.isEnabled()) {
						groupTableScrollPane.setEnabled(false);
						groupTable.setEnabled(false);
					}
				} else {
					if (!groupTable.isEnabled()) {
						groupTableScrollPane.setEnabled(true);
						groupTable.setEnabled(true);
					}
				}
			}
		});
	}

	private void resetSortIndexes() {
		// The previous flag is saved and restored in finally, so a nested call does not turn event
		// suppression back on early. It is also restored if re-indexing throws.
		boolean was = suppressEvents;
		try {
			suppressEvents = true;
			// Each index is dropped and added again under the same name, so the unique key follows
			// the key columns for the current grouping mode. Only the datasets of the active mode,
			// box or plain detail, are rebuilt.
			SortDescriptor newSorter = new SortDescriptor("UIDX$", getKeyColumns(
					InternalReturnContractGenerateFrame.DataSetType.GROUP), new boolean[1], Locale
							.getDefault().toString(), 3);
			groupDataSet.dropIndex(newSorter, null);
			groupDataSet.addIndex(newSorter, null);
			if (bxiEnabled) {
				newSorter = new SortDescriptor("UIDX$", getKeyColumns(
						InternalReturnContractGenerateFrame.DataSetType.BXI), new boolean[1], Locale.getDefault()
						.toString(), 3);
				bxiDetailData.dropIndex(newSorter, null);
				bxiDetailData.addIndex(newSorter, null);
				newSorter = new SortDescriptor("UIDX$", getKeyColumns(
						InternalReturnContractGenerateFrame.DataSetType.BXI), new boolean[1], Locale.getDefault()
						.toString(), 3);
				bxiGroupData.dropIndex(newSorter, null);
				bxiGroupData.addIndex(newSorter, null);
			} else {
				newSorter = new SortDescriptor("UIDX$", getKeyColumns(
						InternalReturnContractGenerateFrame.DataSetType.DTL), new boolean[1], Locale.getDefault()
						.toString(), 3);
				sourceDataSet.dropIndex(newSorter, null);
				sourceDataSet.addIndex(newSorter, null);
				newSorter = new SortDescriptor("UIDX$", getKeyColumns(
						InternalReturnContractGenerateFrame.DataSetType.DTL), new boolean[1], Locale.getDefault()
						.toString(), 3);
				detailDataSet.dropIndex(newSorter, null);
				detailDataSet.addIndex(newSorter, null);
			}
		} finally {
			suppressEvents = was;
		}
	}

	// 检查箱规格是否存在于行所指定的单据中
	private void validateBxiInDoc(ReadWriteRow row, String prodClsCode, BigDecimal colorId, String edition, String egnStr) throws Exception {
		// The check runs only when the row carries a document number and the document type does
		// not skip it. Otherwise the method returns without checking.
		if (!row.isNull("IBC_NUM") && !docTypeControl.skipBxiCheck) {
			// Loads the document's box specs into the cache so that the lookup below can find
			// them.
			loadBxiCache(row.getString("IBC_NUM"));
			// A negative locate result means the box spec is not in that document. The exception
			// message names the document and describes the box spec.
			if (bxiCache.get(row.getString("IBC_NUM")).locate(0, new String[]{"PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR"},
					new Object[]{prodClsCode, colorId, edition, egnStr}, 0) < 0) {
				Object[] keys = {prodClsCode, colorId, edition, egnStr};
				throw new Exception(MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_BXI_NOT_FOUND_IN_DOC"),
							DataModel.getDefault().getCaption("IBC"), row.getString("IBC_NUM"), ProductBxiHelper.getDescription(keys)));
			}
			return;
		}
	}

	private void checkPermissions() throws Exception {
		VariantHolder vhAllowed = new VariantHolder();
		// The same holder is passed to both validations. Each permission flag comes only from its
		// own return value.
		generatePermitted = SysUserPaHelper.validate(null,
				"INTERNAL_RETURN_CONTRACT_GENERATE",
				Global.UNKNOWN_ID, vhAllowed);
		checkPermitted = SysUserPaHelper.validate(null,
				"INTERNAL_RETURN_CONTRACT_CHECK",
				Global.UNKNOWN_ID, vhAllowed);
	}
}
