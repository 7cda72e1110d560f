package com.jalratro.crosslink.logistics.delivering.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbCheckBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.ProductBxiInputListener;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputListener;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.logistics.stock.intf.AssortedStock;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.event.InternalFrameEvent;

public class DeliveringAllocateFrame extends FunctionFrame {

	private class CloseAction extends AbstractAction {

		public CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);

			// Icons are loaded only at run time, since the class path resources may not be
			// reachable in a design tool.
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/close.png")));
			}

			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLOSE"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Closing goes through the internal frame closing event, so closing listeners run just
			// as when the window close control is used.
			fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
		}
	}

	private class PerspectiveAction extends AbstractAction {

		public PerspectiveAction() {
			super(DataModel.getDefault().getCaption("PERSPECTIVE"), null);

			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/functions.png")));
			}

			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"PERSPECTIVE"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			perspectiveMenu.show(perspectiveButton, 0, perspectiveButton
					.getHeight());
		}
	}

	private class SourceAssisSelectAllAction extends AbstractAction {

		public SourceAssisSelectAllAction() {
			super(DataModel.getDefault().getCaption("SELECT_ALL"), null);

			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/selectAll.png")));
			}

			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"SELECT_ALL"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			sourceTable.selectAll();
			assistanceSecondButton.doClick();
		}
	}

	private JButton perspectiveButton;

	private JComboBox filterComboBox;

	private JLabel dlpNumLabel;

	private JPanel dlpNumPanel;

	private JPanel filterPanel;

	private JComboBox gdnComboBox;

	private JLabel gdnProgressLabel;

	private JButton generateButton;

	private JButton preprocessButton;

	private JButton newButton;

	private JButton cancelButton2;

	private JButton newButton2;

	private JButton cancelButton;

	private JButton deliverButton;

	private JButton closeButton;

	private JToolBar mainToolBar;

	private JPopupMenu perspectiveMenu;

	private JMenuItem allocatingMenuItem;

	private JMenuItem allocateMenuItem;

	private JSplitPane mainSplitPane;

	private JPanel deliverPanel;

	private JLabel deliverLabel;

	private JPanel searchPanel;

	private JdbTextField warehNumField;

	private JdbButton searchButton;

	private JLabel dateLabel;

	private JdbTextField dateField;

	private JLabel custLabel;

	private JPanel panel;

	private JdbTextField rcvUnitNumField;

	private JdbButton custButton;

	private JLabel rcvUnitNameLabel;

	private JdbTextField rcvUnitNameField;

	private JdbTextField rcvWarehNameField;

	private JLabel rcvWarehNameLabel;

	private JdbButton rcvWarehNumButton;

	private JdbTextField productCodeField;

	private JPanel optionPanel;

	private JLabel autoFilterLabel;

	private JdbCheckBox assortedCheckBox;

	private JCheckBox filterCheckBox;

	private JTabbedPane mainTabbedPane;

	private JSplitPane allocatingSplitPane;

	private JPanel listPanel;

	private JToolBar listToolBar;

	private JButton deliverNewNewButton;

	private JButton deliverBatchButton;

	private JButton deliverDeleteButton;

	private JButton deliverClearButton;

	private JButton deliverAllocateButton;

	private JButton deliverAllocateAllButton;

	private JButton listGenerateButton;

	private JCheckBox assistCheckBox;

	private JCheckBox deliverSpreadCheckBox;

	private JCheckBox dataFooterCheckBox;

	private JCheckBox stockCheckBox;

	private JButton listAllocButton;

	private JPanel cardPanel;

	private CardLayout cardLayout;

	private ProductInputPanel productInputPanel;

	private ProductBxiInputPanel productBxiInputPanel;

	private TableScrollPane deliverScrollPane;

	private JPanel destinationPanel;

	private JToolBar destinationToolBar;

	private JButton destinationPrimaryButton;

	private JButton destinationSecondaryButton;

	private JCheckBox destinationSpreadCheckBox;

	private JCheckBox slcCheckBox;

	private JCheckBox sloCheckBox;

	private JCheckBox prcCheckBox;

	private JCheckBox ibcCheckBox;

	private JCheckBox iboCheckBox;

	private JCheckBox ircCheckBox;

	private JCheckBox pucCheckBox;

	private JPanel destinationTablePanel;

	private TableScrollPane destinationTableScrollPane;

	private JdbTable destinationTable;

	private JdbTable allocTable;

	private JPanel detailPanel;

	private JToolBar bottomToolBar;

	private JButton actionButton2;

	private JButton actionButton;

	private JCheckBox autoAllocCheckBox;

	private JCheckBox resultGroupCheckBox;

	private JPanel listPanel2;

	private TableScrollPane resultTableScrollPane;

	private JdbTable resultTable;

	private DataSetFilterPanel filterPanel2;

	private JPanel filterWrapPanel;

	private JPanel bottomPanel;

	private JPanel resultCountPanel;

	private JLabel qtyLabel;

	private JLabel boxLabel;

	private JPanel bottomPanel2;

	private JPanel boxPanel;

	private JLabel dlpDtlDeliverQtyLabel;

	private JdbLabel prodNameLabel;

	private JLabel batchLabel;

	private JdbLabel totalAllocLabel;

	private JPanel totalPanel;

	private JPanel allocPanel;

	private JLabel infoLabel2;

	private JLabel infoLabel;

	private JSplitPane deliverSplitPane;

	private JPanel assistancePanel;

	private JToolBar assistanceToolBar;

	private JButton assistanceFirstButton;

	private JButton assistanceSecondButton;

	private JButton assistanceThirdButton;

	private JPanel spinPanel;

	private JLabel spinLabel;

	private JComboBox typeComboBox;

	private JPanel typeFillerPanel;

	private JLabel maxRowsLabel;

	private JSpinner maxRowsSpinner;

	private JSplitPane assistanceSplitPane;

	private DataSetFilterPanel deliverFilterPanel;

	private JdbTable sourceTable;

	private TableScrollPane assistScrollPane;

	private StorageDataSet masterDataSet;

	private StorageDataSet allocDataSet;

	private TdDataSet allocDetailDataSet;

	private StorageDataSet detailDataSet;

	private TdDataSet boxDataSet;

	private StorageDataSet sourceDataSet;

	private TdDataSet dlpDtlAssisTdDataSet;

	private StorageDataSet allocDataSet3;

	private TdDataSet allocView;

	private StorageDataSet destinationDataSet;

	private TdDataSet destinationGroupDataSet;

	private StorageDataSet bxiAllocRcvDataSet;

	private TdDataSet bxiAllocRcvTdDataSet;

	private StorageDataSet allocDataSet2;

	private TdDataSet clsColorDataSet;

	private StorageDataSet boxAllocDataSet;

	private TdDataSet boxAllocDetailDataSet;

	private StorageDataSet colorDataSet;

	private StorageDataSet specDataSet;

	private StorageDataSet batchDataSet;

	private StorageDataSet brandDataSet;

	private StorageDataSet seasonDataSet;

	private StorageDataSet headerDataSet;

	private StorageDataSet docTypeDataSet;

	private boolean firstLoad = true;

	private boolean hasPermission = false;

	private boolean modified = false;

	private boolean allocateMode = false;

	private boolean updating = false;

	private boolean importing = false;

	private Record headRecord = null;

	private Record cachedUnitRecord = null;

	private Record deliveryRecord = null;

	private Record assignRecord = null;

	private RecordSet loadedRecords = null;

	private Record bxiInputRecord = null;

	private Record colorRecord = null;

	private RecordSet batchRecords;

	private String lastKey = null;

	private String collectorFormatFile = null;

	private VisibleWireWorker wireWorker = new VisibleWireWorker();

	private final BigDecimal ownerId = (BigDecimal) Consumer
			.getDefaultConsumer().getEnv("OWNER_ID");

	private String warehNum = null;

	private String boxCodeMatchingRule = null;

	private Pattern boxCodePattern = null;

	private String defaultRelatedDocTypes = null;

	private boolean importingDc;

	private boolean batchMode;

	private static ResourceBundle resourceBundle = ResourceBundle
			.getBundle(DeliveringAllocateFrame.class.getPackage().getName()
					+ ".Res");

	private CloseAction closeAction = new CloseAction();

	private RefreshAction refreshAction = new RefreshAction();

	private NewAction newAction = new NewAction();

	private SaveAction saveAction = new SaveAction();

	private CancelAction cancelAction = new CancelAction();

	private RemoveAction removeAction = new RemoveAction();

	private PreprocessAction preprocessAction = new PreprocessAction();

	private GenerateAction generateAction = new GenerateAction();
	private PerspectiveAction perspectiveAction = new PerspectiveAction();
	private DeliverNewNewAction deliverNewNewAction = new DeliverNewNewAction();
	private DeliverBatchAction deliverBatchAction = new DeliverBatchAction();
	private DeliverDeleteAction deliverDeleteAction = new DeliverDeleteAction();
	private DeliverClearAction deliverClearAction = new DeliverClearAction();
	private DeliverAllocateAction deliverAllocateAction = new DeliverAllocateAction();
	private DeliverImportFromDcAction deliverImportFromDcAction = new DeliverImportFromDcAction();
	private DeliverAllocateAllAction deliverAllocateAllAction = new DeliverAllocateAllAction();
	private ResultDeleteAction resultDeleteAction = new ResultDeleteAction();
	private ResultClearAction resultClearAction = new ResultClearAction();
	private SourceAssisRefreshAction sourceAssisRefreshAction = new SourceAssisRefreshAction();
	private SourceAssisSelectAction sourceAssisSelectAction = new SourceAssisSelectAction();
	private SourceAssisSelectAllAction sourceAssisSelectAllAction = new SourceAssisSelectAllAction();
	private ShrinkAction shrinkAction = new ShrinkAction();
	private DtlAllocDeleteAction dtlAllocDeleteAction = new DtlAllocDeleteAction();
	private DtlAllocClearAction dtlAllocClearAction = new DtlAllocClearAction();

	public DeliveringAllocateFrame() {
		this.setBounds(0, 0, 800, 600);

		// A failure while building components is only printed; the filter setup below then runs on
		// whatever was created.
		try {
			this.initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Filter settings are stored under the class path plus the panel name, so each filter
		// panel keeps its own saved configuration.
		this.deliverFilterPanel.loadConfig(this.sourceDataSet,
				DeliveringAllocateFrame.class.getName().replace('.', '/') + "#"
						+ this.deliverFilterPanel.getName());

		this.filterPanel2.loadConfig(this.destinationDataSet,
				DeliveringAllocateFrame.class.getName().replace('.', '/') + "#"
						+ this.filterPanel2.getName());
		this.filterPanel2
				.addFilterListener(new DataSetFilterPanel.FilterListener() {

					@Override
					public void filter(ReadRow readRow) {
						// The result table is refiltered only with automatic allocation on, so
						// without it a filter change leaves the result table as it was.
						if (autoAllocCheckBox.isSelected()) {
							resultTable.getDataSet().refilter();
						}
					}
				});

		this.productInputPanel.quantityLoader = new ProductInputPanel.DefaultQuantityLoader(
				this.allocDataSet, null, "DELIV_QTY");
		this.productInputPanel.listener = new ProductInputListener() {

			// Adds each entered product to the allocation set: an existing code is summed or
			// replaced according to the panel mode, and otherwise rejected, while a new code gets
			// a new row.
			@Override
			public void input(RecordSet assignRecordSet) {
				// Posting first commits any pending edit so that locate below sees the current
				// rows.
				allocDataSet.post();

				DataRow dataRow = new DataRow(allocDataSet, "PROD_CODE");

				boolean isAccumulative = productInputPanel.isAccumulative();
				boolean isOverwrite = productInputPanel.isOverwrite();

				for (int i = 0; i < assignRecordSet.recordCount(); i++) {
					assignRecord = assignRecordSet.getRecord(i);

					String prodCode = assignRecord.getField("PROD_CODE")
							.getString();

					BigDecimal retQty = assignRecord.getField("QTY")
							.getNumber();

					boolean handled = false;

					dataRow.setString("PROD_CODE", prodCode);

					// A duplicate with neither accumulate nor overwrite mode stops the whole input
					// with an exception; rows earlier in the same input stay applied.
					if (allocDataSet.locate(dataRow, 32)) {
						if (isAccumulative || isOverwrite) {
							handled = true;

							allocDataSet.editRow();

							// Example: an existing DELIV_QTY of 5 with an entered QTY of 3 becomes
							// 8 when accumulating and 3 when overwriting.
							allocDataSet.setBigDecimal("DELIV_QTY",
									isAccumulative ? allocDataSet
											.getBigDecimal("DELIV_QTY").add(
													retQty)
											: retQty);

							allocDataSet.post();

							// Clearing the field marks that this entry merged into an existing
							// row; a new row sets it again below.
							assignRecord = null;
						} else {
							throw new DataSetException(MessageFormat.format(
									DataModel.getDefault().getSentence(
											"MSG_OBJECT_HAS_EXISTED"), DataModel
											.getDefault().getCaption(
													"PRODUCT.PROD_CODE"),
									prodCode));
						}
					}

					if (!handled) {
						allocDataSet.insertRow(false);

						assignRecord = assignRecordSet.getRecord(i);

						allocDataSet.setString("PROD_CODE", prodCode);

						allocDataSet.setBigDecimal("DELIV_QTY", retQty);

						allocDataSet.post();
					}

					// Moving to the current row again refreshes the table position after each
					// insert or edit.
					allocTable.getDataSet().goToRow(
							allocTable.getDataSet().getRow());
				}
			}
		};

		this.productBxiInputPanel.quantityLoader = new ProductBxiInputPanel.DefaultQuantityLoader(
				this.boxDataSet, null, null, null, null, "DELIV_BOX");
		this.productBxiInputPanel.listener = new ProductBxiInputListener() {

			@Override
			public void input(RecordSet assignRecordSet) {
				if (!allocTable.isEditable()) {
					return;
				}

				boxDataSet.post();

				DataRow dataRow = new DataRow(boxDataSet, new String[] { "PROD_CLS_CODE",
						"COLOR_CODE", "EDITION", "EGN_STR" });

				boolean isAccumulative = productBxiInputPanel.isAccumulative();
				boolean isOverwrite = productBxiInputPanel.isOverwrite();

				for (int i = 0; i < assignRecordSet.recordCount(); i++) {
					bxiInputRecord = assignRecordSet.getRecord(i);

					String prodClsCode = bxiInputRecord.getField("PROD_CLS_CODE")
							.getString();

					String colorCode = bxiInputRecord.getField("COLOR_CODE")
							.getString();

					String edition = bxiInputRecord.getField("EDITION")
							.getString();
					String egnStr = bxiInputRecord.getField("EGN_STR")
							.getString();
					String satNum = bxiInputRecord.getField("SAT_NUM")
							.getString();

					BigDecimal retQty = bxiInputRecord.getField("BOX")
							.getNumber();

					boolean handled = false;

					dataRow.setString("PROD_CLS_CODE", prodClsCode);
					dataRow.setString("COLOR_CODE", colorCode);
					dataRow.setString("EDITION", edition);
					dataRow.setString("EGN_STR", egnStr);

					if (boxDataSet.locate(dataRow, 32)) {
						if (isAccumulative || isOverwrite) {
							handled = true;

							boxDataSet.editRow();

							boxDataSet.setBigDecimal("DELIV_BOX",
									isAccumulative ? boxDataSet.getBigDecimal(
											"DELIV_BOX").add(retQty) : retQty);

							boxDataSet.post();
						} else {
							throw new DataSetException(MessageFormat.format(
									DataModel.getDefault().getSentence(
											"MSG_OBJECT_HAS_EXISTED"), DataModel
											.getDefault().getCaption("BXI"),
									prodClsCode + colorCode + edition + egnStr));
						}
					}

					if (!handled) {
						boxDataSet.insertRow(false);

						boxDataSet.setString("PROD_CLS_CODE", prodClsCode);
						boxDataSet.setString("COLOR_CODE", colorCode);
						boxDataSet.setString("EDITION", edition);
						boxDataSet.setString("EGN_STR", egnStr);
						// SAT_NUM is stored only on new rows; merging into an existing row keeps
						// its earlier SAT_NUM.
						boxDataSet.setString("SAT_NUM", satNum);

						boxDataSet.setBigDecimal("DELIV_BOX", retQty);

						boxDataSet.post();
					}

					boxDataSet.goToRow(boxDataSet.getRow());
				}
			}
		};

		// Shortcuts are active while focus is anywhere inside this frame, not only on the frame
		// itself.
		InputMap inputMap = this.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_R, KeyEvent.CTRL_MASK), "REFRESH");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_S, KeyEvent.CTRL_MASK), "SAVE");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, KeyEvent.CTRL_MASK), "CANCEL");
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_D, KeyEvent.CTRL_MASK), "DELETE");

		ActionMap actionMap = this.getActionMap();

		actionMap.put("REFRESH", this.refreshAction);
		actionMap.put("SAVE", this.saveAction);
		actionMap.put("CANCEL", this.cancelAction);
		actionMap.put("DELETE", this.removeAction);

		this.pack();
	}

	/**
	 * Fills STK_ON_HAND, QTY_CMTD and QTY_ACBL on the current row of the data set for the product
	 * class, color, edition and EGN_STR key, where fieldName and value give a key column that is
	 * about to change.
	 */
	private void refreshStock(DataSet dataSet, String fieldName, Object value)
			throws RemoteException {
		String[] keyColumns = { "PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR" };

		for (int i = 0; i < keyColumns.length; i++) {
			// If any key column other than the one being changed is null, the stock columns are
			// cleared and the cache is dropped, so a partial key never shows figures from an
			// earlier product.
			if (!keyColumns[i].equals(fieldName)
					&& dataSet.isNull(keyColumns[i])) {
				dataSet.setAssignedNull("STK_ON_HAND");
				dataSet.setAssignedNull("QTY_ACBL");
				dataSet.setAssignedNull("QTY_CMTD");

				this.loadedRecords = null;
				return;
			}
		}

		// The field being changed is read from the new value rather than the row, since the row
		// still holds the old one while the change is being validated.
		BigDecimal prodClsId = fieldName.equals("PROD_CLS_ID") ? (BigDecimal) value
				: dataSet.getBigDecimal("PROD_CLS_ID");
		BigDecimal colorId = fieldName.equals("COLOR_ID") ? (BigDecimal) value
				: dataSet.getBigDecimal("COLOR_ID");
		// Calling toString on the new value means a null EDITION or EGN_STR passed as the changed
		// field throws a NullPointerException here.
		String edition = fieldName.equals("EDITION") ? value.toString()
				: dataSet.getString("EDITION");
		String egnStr = fieldName.equals("EGN_STR") ? value.toString() : dataSet
				.getString("EGN_STR");
		// The cache is searched first by the four key columns; a null cache means every lookup
		// goes to the server.
		int index = this.loadedRecords == null ? -1 : this.loadedRecords
				.locate(0, keyColumns, new Object[] { prodClsId,
						colorId, edition, egnStr }, 0);

		// Query the server only when the cached stock rows do not hold this key
		if (index < 0) {
			int listFlag = 0 | 1;
			ConditionTree filter = new ConditionTree();
			ConditionLeafNode leafNode;

			filter.setRoot(new ConditionJointNode("AND"));

			// The warehouse comes from the master row, so stock is always looked up for the
			// warehouse of the current document, not of the detail row.
			leafNode = new ConditionLeafNode("WAREH_NUM", 22, "=");

			leafNode.setString(this.masterDataSet.getString("WAREH_NUM"));

			filter.addChildLast(filter.getRoot(), leafNode);

			leafNode = new ConditionLeafNode("PROD_CLS_ID", 1, "=");

			leafNode.setNumber(prodClsId);

			filter.addChildLast(filter.getRoot(), leafNode);

			leafNode = new ConditionLeafNode("COLOR_ID", 1, "=");

			leafNode.setNumber(colorId);

			filter.addChildLast(filter.getRoot(), leafNode);

			leafNode = new ConditionLeafNode("EDITION", 22, "=");

			leafNode.setString(edition);

			filter.addChildLast(filter.getRoot(), leafNode);

			leafNode = new ConditionLeafNode("EGN_STR", 22, "=");

			leafNode.setString(egnStr);

			filter.addChildLast(filter.getRoot(), leafNode);

			HashMap listParams = new HashMap();

			listParams.put("filter", filter);

			RMIProxy proxy = new RMIProxy(Consumer.getDefaultConsumer().getSession());

			AssortedStock assortedStock = (AssortedStock) proxy
					.newStub(AssortedStock.class);

			VariantHolder listedRecords = new VariantHolder();

			listedRecords.value = new TransientRecordSet();

			VariantHolder listMessage = new VariantHolder();

			boolean listSuccessful = assortedStock.list(listFlag, listParams,
					listedRecords, listMessage);

			if (listSuccessful) {
				this.loadedRecords = (RecordSet) listedRecords.value;

				// The server result replaces the whole cache, so the cache only ever holds rows
				// for the last queried key; the first row is taken as the match, or none when the
				// list is empty.
				index = this.loadedRecords.recordCount() > 0 ? 0 : -1;
			} else {
				// A failed list is raised as a RemoteException carrying the server message,
				// leaving the stock columns of the row unchanged.
				throw new RemoteException((String) listMessage.value);
			}
		}

		// When no stock row exists for the key the three stock columns are set to assigned null
		// rather than zero, so "no stock record" stays distinct from a stock of zero.
		if (index >= 0) {
			dataSet.setBigDecimal("STK_ON_HAND", this.loadedRecords.getRecord(index).getField("STK_ON_HAND").getNumber());
			dataSet.setBigDecimal("QTY_CMTD", this.loadedRecords.getRecord(index).getField("QTY_CMTD").getNumber());
			dataSet.setBigDecimal("QTY_ACBL", this.loadedRecords.getRecord(index).getField("QTY_ACBL").getNumber());
		} else {
			dataSet.setAssignedNull("STK_ON_HAND");
			dataSet.setAssignedNull("QTY_CMTD");
			dataSet.setAssignedNull("QTY_ACBL");
		}
	}
}
