/*
 * Runs the box allocation screen: the user picks a delivery warehouse and an SLC or IBC contract
 * type, lists receiving units (vendees in SLC mode, shops otherwise), brings boxes in from boxed
 * stock or a data collector, and assigns each box a receiving unit. Plans are loaded, saved,
 * removed and generated through the AdmeasurePlan stub on one shared VisibleWireWorker: a Worker
 * runs the remote call and a Hook applies the result to the StorageDataSets. The flags
 * suppressEvents and allocating keep listeners quiet during bulk changes. changed records unsaved
 * work, and loadData turns it into toolbar state.
 */
package com.jalratro.crosslink.logistics.admeasure.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataChangeAdapter;
import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.assistant.client.BoxInputPanel;
import com.jalratro.crosslink.assistant.client.CaInfoPanel;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;
import com.borland.dbswing.ProcessingDialog;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowFilterResponse;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.Variant;
import com.borland.jb.util.ObjectHolder;
import com.jalratro.crosslink.internalbusiness.config.intf.IbcType;
import com.jalratro.crosslink.logistics.admeasure.intf.AdmeasurePlan;
import com.jalratro.crosslink.logistics.box.intf.Box;
import com.jalratro.crosslink.logistics.stock.intf.BoxedStock;
import com.jalratro.crosslink.purchase.document.intf.Vender;
import com.jalratro.crosslink.retail.document.intf.Shop;
import com.jalratro.crosslink.sales.config.intf.SlcType;
import com.jalratro.crosslink.sales.document.intf.Vendee;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.ResourceLocater;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.device.DataCollectorFactory;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.FormattedData;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Pattern;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import com.jalratro.crosslink.finance.document.intf.CurrentAccount;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.Global;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Several widget fields are one object under more than one name: checkBox4, groupByRcvCheck and
 * unitSummaryCheckBox; checkBox2, shieldCheckBox and shopFilterCheck; checkBox5 and
 * ddtCntrCheckBox. A change made through one name shows through all of them. Several buttons also
 * hold actions their names do not suggest; see the fields below.
 */
public class BoxAllocateFrame extends FunctionFrame {

	private AllocAction allocAction = new AllocAction();

	private ReclaimAction reclaimAction = new ReclaimAction();

	/**
	 * The same StorageDataSet as adpDataSet, since buildUi assigns both; the header code reads it
	 * under either name.
	 */
	private StorageDataSet headerDataSet;

	private ResultImportFromDcAction resultImportFromDcAction = new ResultImportFromDcAction();

	/**
	 * Loaded once per class from the Res bundle of this package; it supplies the frame title and
	 * the messages DataModel does not cover.
	 */
	private static ResourceBundle resourceBundle = ResourceBundle
			.getBundle(BoxAllocateFrame.class.getPackage().getName() + ".Res");

	private JToolBar mainToolBar;

	private JButton closeButton;

	/**
	 * Holds newAction.
	 */
	private JButton mainToolBarButton2;

	/**
	 * Holds refreshAction; AdpNumLookupComboActionListener clicks it so that choosing a plan loads
	 * it.
	 */
	private JButton mainToolBarButton3;

	/**
	 * Holds saveAction.
	 */
	private JButton clearFilterButton;

	private JButton cancelButton2;

	/**
	 * Holds removeAction.
	 */
	private JButton cancelButton;

	private JButton generateButton;

	private JPanel adpNumPanel;

	private JPanel contentPanel;

	private JLabel adpNumLabel;

	/**
	 * Entry 0 is blank, meaning no plan is loaded; the entries after it are plan numbers from
	 * refreshPlanList. Index 0 or -1 leaves the header editable.
	 */
	private JComboBox planComboBox;

	private JButton perspectiveButton;

	private JPopupMenu perspectiveMenu;

	private JMenuItem cardPanelMenuItem;

	private ButtonGroup buttonGroup = new ButtonGroup();

	private JMenuItem menuItem1;

	private JMenuItem menuItem;

	private JSplitPane splitPane;

	private JPanel contentPanel2;

	private JLabel leftLabel;

	private JPanel controlPanel;

	private JdbTextField warehNumField;

	private JdbButton filterButton;

	private JLabel filterLabel;

	private JdbTextField codeTextField;

	private JLabel slcTypeLabel;

	private JdbComboBox slcTypeCombo;

	private JLabel rcvUnitTypeLabel;

	/**
	 * Index 0 carries the code SLC_TYPE and index 1 the code IBC_TYPE; the selection decides
	 * slcMode.
	 */
	private JComboBox contractTypeCombo;

	private JLabel ibcTypeLabel;

	private JdbComboBox ibcTypeCombo;

	/**
	 * Box-item mode of the plan. Clicking it empties the boxes and reloads the type lists, and a
	 * loaded plan disables it.
	 */
	private JCheckBox bxiEnabledCheck;

	private JTabbedPane mainTabbedPane;

	private CardLayout cardLayout;

	private JPanel cardPanel;

	private JPanel cardPanel2;

	private JToolBar secondToolBar;

	/**
	 * Holds vendeeNewAction.
	 */
	private JButton saveButton;

	private JButton secondToolBarButton2;

	private JButton actionButton;

	/**
	 * Holds vendeeClearAction; BxiEnabledCheckActionListener and the SLC type change listener
	 * click it to clear the vendees and their boxes.
	 */
	private JButton queryButton;

	private TableScrollPane vendeeScrollPane;

	private JdbTable vendeeTable;

	private JPanel mainPanel;

	private JToolBar shopToolBar;

	private JButton shopNewButton;

	private JButton shopBatchButton;

	private JButton shopDeleteButton;

	/**
	 * Holds shopClearAction; BxiEnabledCheckActionListener and the IBC type change listener click
	 * it to clear the shops and their boxes.
	 */
	private JButton ibcTypeButton;

	private TableScrollPane tableScrollPane;

	private JdbTable shopTable;

	private JPanel shopPanel;

	private JToolBar toolBar;

	private JButton shopToolBarButton1;

	private JButton shopToolBarButton2;

	private JButton shopToolBarButton3;

	private JPanel stockListPanel;

	private DataSetFilterPanel stockFilterPanel;

	private TableScrollPane stockScrollPane;

	private JdbTable stockTable;

	/**
	 * The shield check box; it is the same object as checkBox2 and shopFilterCheck.
	 */
	private JCheckBox shieldCheckBox;

	private JPanel resultPanel;

	private JSplitPane mainSplitPane;

	private JCheckBox shopFilterCheck;

	private JPanel bottomPanel2;

	private JToolBar bottomToolBar;

	private JButton bottomToolBarButton1;

	private JButton bottomToolBarButton2;

	private JButton bottomToolBarButton3;

	private JButton bottomToolBarButton4;

	private JCheckBox checkBox2;

	/**
	 * Captioned CA. It shows caInfoPanel and, while checked, sends the current receiving unit to
	 * it on every summary navigation.
	 */
	private JCheckBox autoRefreshCheckBox;

	private JCheckBox groupByRcvCheck;

	/**
	 * The group-by check box, also named checkBox4 and groupByRcvCheck. When unchecked,
	 * rebuildReceiveRows does nothing.
	 */
	private JCheckBox unitSummaryCheckBox;

	private JCheckBox checkBox4;

	private JPanel boxPanel;

	private DataSetFilterPanel boxFilterPanel;

	private boolean busy = false;

	/**
	 * Compared with VENDEE, WAREHOUSE and VENDEE AND WAREHOUSE to decide whether the unit pickers
	 * pass BOX_ALLOCATE or PUSH_ADMEASURE. It starts empty, which matches none of them.
	 */
	private String allocateMode = "";

	private JMenuItem shopPanelMenuItem;

	private TableScrollPane boxScrollPane;

	private JdbTable resultTable;

	private JPanel boxToolPanel;

	private JPanel panelP;

	private JLabel infoLabel;

	private JdbLabel infoValueLabel;

	private JCheckBox ddtCntrCheckBox;

	private JCheckBox optionCheckBox;

	private String salesDataPrivilegeField = "";

	private JPanel detailPanel;

	private boolean bxiEnabled = false;

	private JdbTable detailTable;

	private TableScrollPane footerScrollPane;

	private JPanel bottomPanel;

	private CaInfoPanel caInfoPanel;

	private JLabel shopNumLabel;

	/**
	 * Holds the UI_BOX_ALLOCATE parameter text of KEY=VALUE pairs, not a plan number;
	 * initializeFrame parses it.
	 */
	private String planName = "";

	private JMenuItem menuItem3;

	private JLabel label;

	/**
	 * Lists the receiving units AllocAction can assign, as CodeValue items. It is refilled from
	 * vendeeDataSet or shopDataSet whenever those sets change.
	 */
	private JComboBox shopNumCombo;

	private JButton shopAddButton;

	private JButton button1;

	private JButton button2;

	private JPanel panel1;

	private JCheckBox checkBox5;

	private JCheckBox allocateCheckBox;

	private BoxInputPanel boxInputPanel;

	/**
	 * The plan header with a single row: delivery warehouse, contract type, box-item flag and
	 * remarks.
	 */
	private StorageDataSet adpDataSet;

	/**
	 * The receiving vendees of an SLC plan, each with optional vendee warehouse, end unit and end
	 * warehouse, and the derived RCV_UNIT columns.
	 */
	private StorageDataSet vendeeDataSet;

	/**
	 * The receiving shops of an IBC plan, each with a weight.
	 */
	private StorageDataSet shopDataSet;

	/**
	 * Boxed stock of the delivery warehouse. Users cannot edit it; the select actions move its
	 * rows into adpBoxDataSet.
	 */
	private StorageDataSet stockDataSet;

	/**
	 * The boxes in the plan, each with its product data and its receiving unit.
	 */
	private StorageDataSet adpBoxDataSet;

	/**
	 * One row per receiving unit, holding the box count, the quantity total and (in SLC mode) the
	 * credit balance; rebuildReceiveRows maintains it.
	 */
	private StorageDataSet allocDataSet;

	private StorageDataSet slcTypeDataSet;

	private StorageDataSet ibcTypeDataSet;

	private StorageDataSet qtyTypeDataSet;

	/**
	 * The one worker for every remote call. A caller sets a Worker and a Hook, then starts it;
	 * each hook clears hook, corrector and resumer before acting, so the next job starts clean.
	 */
	private VisibleWireWorker wireWorker = new VisibleWireWorker();

	/**
	 * Set when the plan has unsaved edits. It drives save, cancel, refresh and remove, and locks
	 * the plan combo while a loaded plan is being edited.
	 */
	private boolean changed = false;

	/**
	 * The result of the BOX_ALLOCATE privilege check on first open; false closes the frame.
	 */
	private boolean hasPermission = false;

	/**
	 * Makes the open listener run its loading only once.
	 */
	private boolean firstOpen = true;

	/**
	 * A unit record shared between a custom edit listener and the change listener of the same
	 * column. The picker stores the chosen unit here; the change listener reuses it when UNIT_NUM
	 * matches the entered number, otherwise looks the unit up again, and then clears it. The
	 * fields below follow the same pattern.
	 */
	private Record warehRecord = null;

	private Record vendeeRecord = null;

	private Record vdeWarehRecord = null;

	private com.jalratro.econnect.dataformat.Record endUnitRecord = null;

	private com.jalratro.econnect.dataformat.Record endWarehRecord = null;

	/**
	 * The shop record last resolved by the shop and RCV_UNIT pickers or listeners; it is cleared
	 * after use.
	 */
	private com.jalratro.econnect.dataformat.Record currentShopRecord = null;

	/**
	 * The plan number the server returns from a modify; SaveHook reselects it.
	 */
	private String admeasureNum = "";

	/**
	 * While true, AdpBoxDataSetRowFilterListener lets every box row through. It is set through
	 * refilterByMode.
	 */
	private boolean filterByMode = false;

	/**
	 * The box loaded by the BOX_CODE change listener; it is cleared again before that listener
	 * returns.
	 */
	private com.jalratro.econnect.dataformat.Record boxRecord = null;

	/**
	 * While true, edit, data change and navigation listeners skip their checks and cascades. Bulk
	 * loads, clears and cancels set it and reset it in finally blocks.
	 */
	private boolean suppressEvents = false;

	/**
	 * Marks an allocation or a stock selection in progress. The RCV_UNIT_NUM listeners act only
	 * then or on a new row, while the box edit and data change listeners stay silent.
	 */
	private boolean allocating = false;

	private boolean boxCountFlag = false;// 是否考虑裸箱数量

	/**
	 * True for SLC contracts (vendee receivers) and false for IBC (shop receivers). The contract
	 * type combo sets it.
	 */
	private boolean slcMode;

	private DocTypeControl docTypeControl = new DocTypeControl();

	/**
	 * The current account type from PS_CA_TYPE, used for credit balances and CA events.
	 */
	private String psCaType = null;

	/**
	 * Read from CA_INFO_REVERSED_VIEW under the SLO pattern and passed to caInfoPanel.
	 */
	private boolean caInfoReversed = false;

	/**
	 * The owner unit of the session, taken from the consumer environment when the frame is built;
	 * it keys every plan and unit lookup.
	 */
	private final BigDecimal ownerId = (BigDecimal) Consumer
			.getDefaultConsumer().getEnv("OWNER_ID");

	/**
	 * The toolbars mapped to their home containers, so that floated toolbar windows can be
	 * disposed when the frame closes.
	 */
	private HashMap<JToolBar, Container> toolBarParents = new HashMap<JToolBar, Container>();

	private static HashMap<String, String> qtyFieldLabels = new HashMap<String, String>();

	private String boxCodeRule = null;

	/**
	 * Compiled from BOX_CODE_MATCHING_RULE; the data collector import keeps only the codes that
	 * match it as a whole.
	 */
	private Pattern boxCodePattern = null;

	private String collectorDevice = null;

	private String collectorFormatFile = null;

	/**
	 * The unit types allowed as delivery warehouse, separated by ';'; defaults to WH.
	 */
	private String deliverableWarehouseTypes;

	/**
	 * The unit types allowed as receiving shop or warehouse, separated by ';'; defaults to WH.
	 */
	private String unitType;

	/**
	 * Removes the receiving unit from the selected result boxes, then refreshes the toolbar.
	 */
	private class ReclaimAction extends AbstractAction {
		ReclaimAction() {
			super(DataModel.getDefault().getCaption("RECLAIM"), null);
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/reclaim.png")));
			}
			putValue(SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("RECLAIM"));
		}

		public void actionPerformed(ActionEvent actionEvent) {
			// Selected positions are rows of the table's view, which is adpBoxDataSet, so goToRow
			// reaches the same rows.
			int[] selectedRows = resultTable.getSelectedRows();

			if (selectedRows.length > 0) {
				// allocating lets the RCV_UNIT_NUM change listener act on these existing rows and
				// keeps the box edit listener from validating each one. suppressEvents keeps the
				// data change listener from calling loadData once per row.
				allocating = true;
				suppressEvents = true;
				try {
					for (int i = 0; i < selectedRows.length; i++) {
						adpBoxDataSet.goToRow(selectedRows[i]);
						adpBoxDataSet.setAssignedNull("RCV_UNIT_NUM");
					}
				} finally {
					allocating = false;
					suppressEvents = false;
				}

				// Marked once after the loop, since suppressEvents hid the per-row data changes.
				changed = true;
				loadData();
			}
		}
	}

	/**
	 * Deletes the selected result rows, or the current one when at most one is selected.
	 */
	private class ResultDeleteAction extends AbstractAction {
		ResultDeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/deleteDetail.png")));
			}
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"DELETE_LINE"));
		}

		public void actionPerformed(ActionEvent actionEvent) {
			DataSet dataSet = resultTable.getDataSet();
			
			// The table is bound to adpBoxDataSet in buildUi; the fallback covers a table that has
			// no data set.
			if (dataSet == null)
				dataSet = adpBoxDataSet;

			// Nothing to delete: the set is closed, or it is empty and no new row is being edited.
			if (!dataSet.isOpen() || (dataSet.isEmpty() && !dataSet.isEditingNewRow())) {
				return;
			}

			// Internal row ids are collected before any delete, because each delete moves the
			// later rows up and the selected positions would go stale. Example: with rows 2 and 5
			// selected, deleting row 2 moves the old row 5 to position 4, but its internal row
			// still finds it.
			if (resultTable.getSelectedRowCount() > 1) {
				int[] selectedRows = resultTable.getSelectedRows();
				long[] internalRows = new long[selectedRows.length];
				for (int i = 0; i < selectedRows.length; i++) {
					dataSet.goToRow(selectedRows[i]);
					internalRows[i] = dataSet.getInternalRow();
				}

				for (long internalRow : internalRows) {
					dataSet.goToInternalRow(internalRow);
					dataSet.deleteRow();
				}
			} else {
				dataSet.deleteRow();
			}
		}
	}

	private class ResultClearAction extends AbstractAction {
		ResultClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/clearDetail.png")));
			}
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"CLEAR_LINES"));
		}

		public void actionPerformed(ActionEvent actionEvent) {
			DataSet dataSet = resultTable.getDataSet();
			
			if (dataSet == null)
				dataSet = adpBoxDataSet;

			// Clears every result row. The box edit listener's deleted hook then drops the summary
			// row once nothing is left.
			if (dataSet.isOpen() && (!dataSet.isEmpty() || dataSet.isEditingNewRow())) {
				dataSet.deleteAllRows();
			}
		}
	}

	/**
	 * Imports box codes from a data collector device into the result list, one row per matching
	 * code, with a progress dialog that lets the user retry, skip or stop after a failed row.
	 */
	private class ResultImportFromDcAction extends AbstractAction {
		ResultImportFromDcAction() {
			super(DataModel.getDefault().getCaption("IMPORT"), null);
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/import.png")));
			}
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"IMPORT"));
		}

		public void actionPerformed(ActionEvent actionEvent) {
			// An edit in progress is posted so the inserts below start from a stored row.
			if (adpBoxDataSet.isEditing()) {
				adpBoxDataSet.post();
			}

			// Shared with the ProcessingDialog. The value is 0 while running; after a failure this
			// loop reads 2 as retry and 3 as skip, treats any other non-zero value as stop, and
			// writes 4 when it stops.
			final ObjectHolder state = new ObjectHolder();
			state.object = Integer.valueOf(0);
			final ProcessingDialog dialog = new ProcessingDialog();

			// The import runs on its own thread so the dialog stays responsive. Every change to a
			// data set is handed to the EDT with invokeAndWait, because the sets are bound to
			// Swing tables.
			Thread thread = new Thread(new Runnable() {
				public void run() {
					String message = null;

					try {
						// The device named by DATA_COLLECTOR_DEVICE uploads its records to a local
						// file and returns that file's name.
						String fileName = DataCollectorFactory.getDevice(
								collectorDevice).uploadFile();

						// The .format resource named by DATA_COLLECTOR_FORMAT_FILE tells
						// FormattedData how to parse the uploaded file into records with a
						// BOX_CODE field.
						InputStream inputStream = ResourceLocater
								.loadStream(collectorFormatFile + ".format");
						FormattedData formattedData = new FormattedData(
								inputStream);
						inputStream.close();

						FileInputStream fileInputStream = new FileInputStream(
								fileName);
						formattedData.load(fileInputStream);
						fileInputStream.close();

						RecordSet recordSet = formattedData.getData();
						int i = 0;

						// Each pass handles record i. The loop also ends as soon as state leaves
						// 0, for example when the dialog sets it.
						while (i < recordSet.recordCount()
								&& ((Integer) state.object).intValue() == 0) {
							final ObjectHolder result = new ObjectHolder();
							// Reset to true for each record; the EDT task sets it to false when
							// inserting the row fails.
							result.object = true;
							final Record record = recordSet.getRecord(i);

							SwingUtilities.invokeAndWait(new Runnable() {
								public void run() {
									try {
										String boxCode = record.getField(
												"BOX_CODE").getString();
										// Codes that do not match BOX_CODE_MATCHING_RULE are
										// skipped with no row and no message. Setting BOX_CODE
										// runs its change listener, which loads the box from the
										// server and can throw.
										if (boxCodePattern.matcher(boxCode)
												.matches()) {
											adpBoxDataSet.insertRow(false);
											adpBoxDataSet.setString(
													"BOX_CODE", boxCode);
											adpBoxDataSet.post();
										}
									} catch (Exception e) {
										// On failure the half-built row is cancelled, and the
										// dialog is asked to show the error and let the user
										// choose.
										adpBoxDataSet.cancel();
										dialog.request(e.getMessage());
										result.object = false;
									}
								}
							});

							if (((Boolean) result.object).booleanValue()) {
								i++;
								continue;
							}

							// Waits for the user's answer, which the dialog is expected to put in
							// state before notifying. An interrupt breaks the wait with state
							// still at 0, and the checks below turn that into a stop.
							synchronized (state) {
								while (((Integer) state.object).intValue() == 0) {
									try {
										state.wait();
									} catch (InterruptedException e) {
										break;
									}
								}
							}

							if (((Integer) state.object).intValue() == 2) { // retry the same record
								state.object = Integer.valueOf(0);
								continue;
							}

							if (((Integer) state.object).intValue() != 3) { // anything but skipping stops the import
								state.object = Integer.valueOf(4);
								break;
							}

							// Skip (3): clear the answer and move past the failed record.
							state.object = Integer.valueOf(0);
							i++;
						}
					} catch (Exception e) {
						if (!(e instanceof InterruptedException)) {
							message = ExceptionFormat.format(e);
						}
					}

					// Closing the dialog and re-navigating to the current row run on the EDT once
					// the loop is done, whether it finished, stopped or failed.
					try {
						SwingUtilities.invokeAndWait(new Runnable() {
							public void run() {
								dialog.close();
								adpBoxDataSet.goToRow(adpBoxDataSet.getRow());
							}
						});
					} catch (Exception e) {
					}

					// Errors other than an interrupt are reported after the dialog closes; an
					// InterruptedException ends the import without a message.
					if (message != null) {
						final String finalMessage = message;
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								JOptionPane.showMessageDialog(
										BoxAllocateFrame.this, finalMessage,
										getTitle(),
										0);
							}
						});
					}
				}
			});

			// Shows the dialog with the loading message and runs thread; the dialog and the thread
			// share state.
			dialog.start(BoxAllocateFrame.this, state,
					resourceBundle
							.getString("MSG_LOADING_FROM_DATA_COLLECTOR"),
					thread);
		}
	}

	/**
	 * Shows the CA panel while the CA check box is on and fills it at once for the current summary
	 * row.
	 */
	private class ResultCaCheckItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			caInfoPanel.setVisible(autoRefreshCheckBox.isSelected());

			if (caInfoPanel.isVisible())
				sendCaEvent();
		}
	}

	private class ResultGroupByRcvCheckActionListener implements ActionListener {
		public void actionPerformed(ActionEvent actionEvent) {
			try {
				// The result row being edited is posted first. If posting fails, the error goes to
				// the DataSetException listeners when any exist and the grouping change stops
				// here.
				resultTable.getDataSet().post();
			} catch(DataSetException dataSetException){
		           if(DataSetException.getExceptionListeners() != null) {
		              DataSetException.getExceptionListeners().dispatch(
		                      new ExceptionEvent(adpBoxDataSet, resultTable, dataSetException));
		              return;
		           }
		           else
		                   throw dataSetException;
		    }
			// Grouping hides the per-box unit columns; see updateColumnVisibility.
			updateColumnVisibility();

			// Grouped: show the per-unit summary beside the box list and rebuild it from every box
			// row.
			if (groupByRcvCheck.isSelected()) {
				detailPanel.setVisible(true);
				mainSplitPane
						.setDividerSize(UIManager.getInt("SplitPane.dividerSize"));

				// shopFilterCheck is the shield check box under another name. Clicking it off
				// removes the shield filter, because the row filter matches boxes to the current
				// summary row while grouped.
				if (shopFilterCheck.isSelected())
					shopFilterCheck.doClick();

				// The CA check box is offered only in SLC mode, the only mode in which
				// rebuildReceiveRows loads credit balances.
				autoRefreshCheckBox.setVisible(slcMode);
				shopFilterCheck.setVisible(false);
				shopNumLabel.setVisible(false);
				shopNumCombo.setVisible(false);
				shopAddButton.setVisible(false);
				shopDeleteButton.setVisible(false);
				rebuildReceiveRows(true, false);
			} else {
				// Ungrouped: hide the summary, turn CA off, bring back the shield and allocation
				// controls, and let every box row through the filter.
				detailPanel.setVisible(false);
				mainSplitPane.setDividerSize(0);
				mainSplitPane.setBorder(new EmptyBorder(0, 0, 0, 0));

				if (autoRefreshCheckBox.isSelected())
					autoRefreshCheckBox.doClick();

				autoRefreshCheckBox.setVisible(false);
				shopFilterCheck.setVisible(true);
				shopNumLabel.setVisible(true);
				shopNumCombo.setVisible(true);
				shopAddButton.setVisible(true);
				shopDeleteButton.setVisible(true);

				refilterByMode(true);
			}

			mainSplitPane.resetToPreferredSizes();
		}
	}

	/**
	 * Reloads the plan selected in the plan combo, or clears the screen when the blank entry is
	 * selected.
	 */
	private class RefreshAction extends AbstractAction {
		RefreshAction() {
			super(DataModel.getDefault().getCaption("REFRESH"), null);
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/refresh.png")));
			}
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"REFRESH"));
		}

		public void actionPerformed(ActionEvent actionEvent) {
			// Everything is emptied first, so a failed or blank reload leaves no rows from the
			// previous plan.
			adpDataSet.empty();
			vendeeDataSet.empty();
			shopDataSet.empty();
			stockDataSet.empty();
			adpBoxDataSet.empty();
			allocDataSet.empty();
			shopNumCombo.removeAllItems();

			// With the blank entry there is nothing to load. The box-item check box is unlocked
			// and unchecked through doClick, so its listener reloads the type lists and clears the
			// rows.
			if (planComboBox.getSelectedIndex() <= 0) {
				bxiEnabledCheck.setEnabled(true);
				if (bxiEnabledCheck.isSelected()) {
					bxiEnabledCheck.doClick();
				}
				return;
			}

			// Runs off the EDT. The holder's eight slots follow the layout SaveAction sends: 0
			// header, 1 vendees, 2 shops, 7 boxes; slots 3 to 6 stay null.
			class PlanWorker implements WireWorker.Worker {
				public Object work() throws Throwable {
					Object[] planSign = new Object[] { ownerId,
							(String) planComboBox.getSelectedItem() };
					VariantHolder recordSets = new VariantHolder();
					recordSets.value = new TransientRecordSet[] {
							new TransientRecordSet(), new TransientRecordSet(),
							new TransientRecordSet(), null, null, null, null,
							new TransientRecordSet() };
					VariantHolder errMsg = new VariantHolder();

					if (!new RMIProxy(Consumer.getDefaultConsumer()
							.getSession()).newStub(AdmeasurePlan.class).get(
							planSign, recordSets, errMsg)) {
						throw new RemoteException((String) errMsg.value);
					}

					return recordSets.value;
				}
			}

			wireWorker.setWorker(new PlanWorker());

			class PlanHook implements WireWorker.Hook {
				/**
				 * Detaches hook, corrector and resumer so a later start does not reuse them, then
				 * applies the loaded plan.
				 */
				public void hook(Object result) {
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);

					RecordSet[] recordSets = (RecordSet[]) result;

					try {
						// Loading rows must not trigger validation, change marking or the button
						// clicks made by the type change listeners.
						suppressEvents = true;
						boolean newBxiEnabled = BoolStr.getBoolean(recordSets[0]
								.getRecord(0).getField("BXI_ENABLED")
								.getString());

						// The plan's BXI_ENABLED decides the box-item mode; on a mismatch,
						// checkBxiEnabled reads it again and clicks the check box to match.
						if ((newBxiEnabled && !bxiEnabledCheck.isSelected())
								|| (!newBxiEnabled && bxiEnabledCheck.isSelected())) {
							checkBxiEnabled();
						}

						// A loaded plan locks the box-item mode; the check box stays enabled only
						// with the blank entry selected.
						bxiEnabledCheck.setEnabled(planComboBox
								.getSelectedIndex() <= 0);
						// A plan with an IBC_TYPE is an IBC plan (index 1); a null or empty
						// IBC_TYPE means SLC (index 0).
						contractTypeCombo
								.setSelectedIndex((recordSets[0].getRecord(0)
										.getField("IBC_TYPE").isNull() || recordSets[0]
										.getRecord(0).getField("IBC_TYPE")
										.getString().length() == 0) ? 0 : 1);

						StorageDataSet[] dataSets = new StorageDataSet[] {
								adpDataSet, vendeeDataSet, shopDataSet, null,
								null, null, null, adpBoxDataSet };

						// Null slots are skipped, so only the header, vendee, shop and box sets
						// are reloaded.
						for (int i = 0; i < recordSets.length; i++) {
							if (recordSets[i] != null) {
								DataSetHelper.loadFromRecordSet(dataSets[i],
										recordSets[i]);
							}
						}
					} finally {
						suppressEvents = false;
					}
					
					// IBC plans offer their shops as receiving units, after a blank leading entry;
					// SLC plans offer their vendees with no blank entry.
					if (!recordSets[0].getRecord(0).getField("IBC_TYPE")
						.isNull() && recordSets[0]
							.getRecord(0).getField("IBC_TYPE")
							.getString().length() != 0) {
						
						Vector<CodeValue> v = new Vector<CodeValue>();
						v.add(new CodeValue("",""));
						for (int i = 0; i < recordSets[2].recordCount(); i++) {
							v.add(new CodeValue(recordSets[2].getRecord(i).getField("SHOP_NUM").getString(),
									recordSets[2].getRecord(i).getField("SHOP_NAME").getString()));
						}

						shopNumCombo.setModel(new DefaultComboBoxModel<CodeValue>(v));
					} else {					
						Vector<CodeValue> v = new Vector<CodeValue>();
						for (int i = 0; i < recordSets[1].recordCount(); i++) {
							v.add(new CodeValue(recordSets[1].getRecord(i).getField("VENDEE_NUM").getString(),
									recordSets[1].getRecord(i).getField("VENDEE_NAME").getString()));
						}

						shopNumCombo.setModel(new DefaultComboBoxModel<CodeValue>(v));
					}

					// With grouping on, the per-unit totals are rebuilt from the newly loaded
					// boxes.
					if (groupByRcvCheck.isSelected()) {
						rebuildReceiveRows(true, false);
					}

					// The plan now matches what is stored. The indexes are rebuilt over the new
					// rows before the toolbar state is refreshed.
					changed = false;
					rebuildIndexes();
					loadData();
				}
			}
			wireWorker.setHook(new PlanHook());
			wireWorker.start();
		}
	}

	/**
	 * Deletes the selected plan on the server after the user confirms.
	 */
	private class RemoveAction extends AbstractAction {
		public RemoveAction() {
			super(DataModel.getDefault().getCaption("DELETE"), null);
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/delete.png")));
			}
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"DELETE"));
		}

		public void actionPerformed(ActionEvent actionEvent) {
			// Needs a loaded plan with a header row and an idle worker, since the worker runs one
			// job at a time.
			if (planComboBox.getSelectedIndex() <= 0
					|| !adpDataSet.isOpen()
					|| (adpDataSet.isEmpty() && !adpDataSet.isEditingNewRow())
					|| !wireWorker.isIdle()) {
				return;
			}

			if (JOptionPane.showConfirmDialog(BoxAllocateFrame.this, DataModel
					.getDefault().getSentence("MSG_DELETE_PROMPT"),
					getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
				return;
			}

			class RemoveWorker implements WireWorker.Worker {
				public Object work() throws Throwable {
					Object[] planSign = new Object[] { ownerId,
							planComboBox.getSelectedItem().toString() };
					VariantHolder errMsg = new VariantHolder();

					if (!new RMIProxy(Consumer.getDefaultConsumer()
							.getSession()).newStub(AdmeasurePlan.class)
							.remove(planSign, errMsg)) {
						throw new RemoteException();
					}

					return null;
				}
			}

			wireWorker.setWorker(new RemoveWorker());

			class RemoveHook implements WireWorker.Hook {
				public void hook(Object result) {
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);

					// The plan list is reloaded later in mode 3, which selects the first remaining
					// plan, or the blank entry when none is left.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							refreshPlanList((byte) 3, "");
						}
					});

					changed = false;
					loadData();
				}
			}

			wireWorker.setHook(new RemoveHook());
			wireWorker.start();
		}
	}

	/**
	 * Validates vendee rows before they are stored and keeps shopNumCombo in step with
	 * vendeeDataSet. All three hooks do nothing while suppressEvents is set (plan load, clear,
	 * cancel).
	 */
	private class AdpVendeeDataSetEditListener extends EditAdapter {

		@Override
		public void adding(DataSet dataSet, ReadWriteRow buffer) throws Exception {

			if (suppressEvents)
				return;

			// Checks the header and fills the RCV_UNIT columns of the row being added.
			validateRowUnits(buffer, null);
			// Rebuilt from every vendee row as CodeValue(number, name) items; AllocAction reads
			// the code.
			shopNumCombo.removeAllItems();
			RecordSet rcdSet = new RecordSet();
			DataSetHelper
					.saveToRecordSet(vendeeDataSet, rcdSet, true, null);
			Vector vec = new Vector();
			for (int i = 0; i < rcdSet.recordCount(); i++) {
				vec.add(new CodeValue(rcdSet.getRecord(i).getField(
						"VENDEE_NUM").getString(), rcdSet.getRecord(i)
						.getField("VENDEE_NAME").getString()));
			}
			shopNumCombo.setModel(new DefaultComboBoxModel(vec));
		}

		@Override
		public void updating(DataSet dataSet, ReadWriteRow buffer,
				ReadRow oldBuffer) throws Exception {

			if (suppressEvents)
				return;

			// The same checks and combo rebuild as when adding.
			validateRowUnits(buffer, oldBuffer);
			shopNumCombo.removeAllItems();
			RecordSet rcdSet = new RecordSet();
			DataSetHelper
					.saveToRecordSet(vendeeDataSet, rcdSet, true, null);
			Vector vec = new Vector();
			for (int i = 0; i < rcdSet.recordCount(); i++) {
				vec.add(new CodeValue(rcdSet.getRecord(i).getField(
						"VENDEE_NUM").getString(), rcdSet.getRecord(i)
						.getField("VENDEE_NAME").getString()));
			}
			shopNumCombo.setModel(new DefaultComboBoxModel(vec));
		}

		@Override
		public void deleting(DataSet dataSet) throws Exception {

			// Nothing to cascade for a new unsaved row or a row that has no vendee.
			if (suppressEvents || dataSet.isEditingNewRow()
					|| dataSet.isNull("VENDEE_ID"))
				return;

			// The filter is lifted so every box row is visited, and the finally block restores it
			// even when a delete throws. deleting runs before the row goes, so getReceiveUnitIds
			// still finds the vendee's units.
			try {
				refilterByMode(true);
				removeRowsByRcvUnit(dataSet.getBigDecimal("VENDEE_ID"));
			} finally {
				refilterByMode(false);
			}
			shopNumCombo.removeAllItems();
			RecordSet rcdSet = new RecordSet();
			DataSetHelper
					.saveToRecordSet(vendeeDataSet, rcdSet, true, null);
			Vector vec = new Vector();
			for (int i = 0; i < rcdSet.recordCount(); i++) {
				vec.add(new CodeValue(rcdSet.getRecord(i).getField(
						"VENDEE_NUM").getString(), rcdSet.getRecord(i)
						.getField("VENDEE_NAME").getString()));
			}
			shopNumCombo.setModel(new DefaultComboBoxModel(vec));
		}
	}

	/**
	 * Picker for VENDEE_NUM over the owner's VE units, limited by BOX_ALLOCATE when allocateMode
	 * is VENDEE or VENDEE AND WAREHOUSE. It returns the first chosen unit's number; null means the
	 * user cancelled and the cell keeps its value.
	 */
	private class AdpVdeDataSetVendeeNumColumnCustomEditListener
			implements ColumnCustomEditListener {

		public Variant customEdit(DataSet dataSet, Column column) {
			boolean oneUnitOnly = false;
			if (allocateMode.equals("VENDEE")
					|| allocateMode.equals("VENDEE AND WAREHOUSE"))
				oneUnitOnly = true;

			RecordSet rcdSet = SysOwnerUnitSelectDialog.select(
					BoxAllocateFrame.this, ownerId, "VE", null, false,
					true, oneUnitOnly ? "BOX_ALLOCATE" : null);
			if (rcdSet != null) {
				Variant value = new Variant(Variant.STRING);
				value.setString(rcdSet.getRecord(0).getField("UNIT_NUM").getString());
				return value;
			}
			return null;
		}
	}

	/**
	 * Assigns the receiving unit chosen in shopNumCombo to every selected result box.
	 */
	private class AllocAction extends AbstractAction {

		AllocAction() {
			super(DataModel.getDefault().getCaption("ALLOCATE"), null);
			if (!Beans.isDesignTime())
				putValue("SmallIcon", new ImageIcon(getClass()
						.getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/allocate.png")));
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"ALLOCATE"));
		}

		public void actionPerformed(ActionEvent ae) {// 分仓
			// 提交之前，需做进行校验
			if (shopNumCombo.getSelectedItem() == null
					|| ((CodeValue)shopNumCombo.getSelectedItem()).code.toString().length() == 0) {
				JOptionPane
						.showMessageDialog(
								BoxAllocateFrame.this,
								MessageFormat
										.format(
												DataModel.getDefault().getSentence(
														"MSG_FIELD_IS_REQUIRED"),
												DataModel.getDefault().getCaption(
														"RCV_UNIT.RCV_UNIT_NUM")),
								BoxAllocateFrame.this.getTitle(),
								JOptionPane.ERROR_MESSAGE);
				shopNumCombo.requestFocusInWindow();
				return;
			}
			String unitNum = ((CodeValue)shopNumCombo.getSelectedItem()).code.toString();
			int selectedRows[] = resultTable.getSelectedRows();

			if (selectedRows.length > 0) {
				// allocating makes AdpBoxDataSetRcvUnitNumColumnChangeListener resolve each
				// number; outside SLC mode it fills RCV_UNIT_ID and RCV_UNIT_NAME and adds a
				// missing shop row. suppressEvents hides the per-row data changes.
				allocating = true;
				suppressEvents = true;
				try {
					for (int i = 0; i < selectedRows.length; i++) {
						adpBoxDataSet.goToRow(selectedRows[i]);
						adpBoxDataSet.setString("RCV_UNIT_NUM", unitNum);
					}
				} finally {
					allocating = false;
					suppressEvents = false;
				}
				// loadData refreshes the toolbar once, after all rows are assigned.
				changed = true;
				loadData();
			}
		}
	}

	private class BoxAssisInputCheckItemListener implements ItemListener {

		public void itemStateChanged(ItemEvent ie) {

			// Shows the assisted box entry panel while its check box is on.
			boxInputPanel.setVisible(allocateCheckBox.isSelected());
		}
	}

	/**
	 * Switches the box-item mode: clears everything that depends on it, reloads the contract type
	 * lists for the new mode and clears the receiving units.
	 */
	private class BxiEnabledCheckActionListener implements ActionListener {

		public void actionPerformed(ActionEvent ae) {
			// Stock and boxes belong to one box-item mode, so stock, box rows and per-unit totals
			// are thrown away on every switch.
			stockDataSet.empty();
			stockDataSet.reset();
			adpBoxDataSet.empty();
			adpBoxDataSet.reset();
			allocDataSet.empty();
			allocDataSet.getColumn("RCV_BOX_SUM").setVisible(
					boxCountFlag ? 1 : 0);
			// Rebinding detailTable makes it pick up the column visibility change.
			detailTable.setDataSet(null);
			detailTable.setDataSet(allocDataSet);
			// boxCountFlag follows the check box. SaveAction stores it as BXI_ENABLED, and
			// rebuildReceiveRows counts boxes only when it is set.
			if (bxiEnabledCheck.isSelected()) {
				boxCountFlag = true;
			} else {
				boxCountFlag = false;
			}
			updateColumnVisibility();
			try {
				// The type lists are reloaded for the new mode. queryButton and ibcTypeButton hold
				// the vendee and shop clear actions, so their clicks clear the receiving units as
				// well; each does nothing on an empty set.
				loadSlcList();
				queryButton.doClick();
				loadIbcList();
				ibcTypeButton.doClick();
				// Without a plan, a mode with exactly one contract type selects that type.
				if (planComboBox.getSelectedIndex() <= 0) {
					if (slcMode && slcTypeCombo.getItemCount() == 1) {
						slcTypeCombo.setSelectedIndex(0);
					} else if (!slcMode && ibcTypeCombo.getItemCount() == 1) {
						ibcTypeCombo.setSelectedIndex(0);
					}
				}
				loadData();
			} catch (Exception ex) {
				JOptionPane.showMessageDialog(
						BoxAllocateFrame.this, ExceptionFormat.format(ex),
						BoxAllocateFrame.this.getTitle(),
						JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Throws away all unsaved edits of the plan and returns to the last loaded or saved state.
	 */
	private class CancelAction extends AbstractAction {

		public CancelAction() {
			super(DataModel.getDefault().getCaption("CANCEL"), null);
			if (!Beans.isDesignTime())
				putValue("SmallIcon", new ImageIcon(getClass().getClassLoader()
						.getResource("com/jalratro/workbench/resources/buttons/cancel.png")));
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"CANCEL"));
		}

		public void actionPerformed(ActionEvent ae) {

			try {
				// Suppressed so the edit listeners do not validate or cascade while rows are
				// dropped.
				suppressEvents = true;

				// cancel drops the edit in progress; reset drops the changes since the last load
				// or save. Stock is only emptied, since it is never saved.
				adpDataSet.cancel();
				adpDataSet.reset();
				vendeeDataSet.cancel();
				vendeeDataSet.reset();
				shopDataSet.cancel();
				shopDataSet.reset();
				stockDataSet.empty();
				allocDataSet.cancel();
				allocDataSet.reset();
				adpBoxDataSet.cancel();
				adpBoxDataSet.reset();
			} finally {
				// The finally block clears the flags and refreshes the toolbar even when a reset
				// throws.
				suppressEvents = false;
				changed = false;

				loadData();
			}
		}
	}

	private class CloseAction extends AbstractAction {

		public CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);
			if (!Beans.isDesignTime())
				putValue("SmallIcon", new ImageIcon(getClass().getClassLoader()
						.getResource("com/jalratro/workbench/resources/buttons/close.png")));
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"CLOSE"));
		}

		public void actionPerformed(ActionEvent ae) {

			fireInternalFrameEvent(25550);
		}
	}

	/**
	 * Picker for SHOP_NUM over the owner's units of the receivable types. The delivery warehouse
	 * is refused: the user is warned and an empty string comes back, which the change listener
	 * turns into null.
	 */
	private class AdpShopDataSetShopNumColumnCustomEditListener implements
			ColumnCustomEditListener
	{
		public Variant customEdit(DataSet dataSet, Column column)
		{

			RecordSet shopRecords = null;

			if ( (shopRecords = SysOwnerUnitSelectDialog.select(
					BoxAllocateFrame.this
					, ownerId, unitType, null, false, true,
					"BOX_ALLOCATE")) !=
					 null)
			{
				// Kept in currentShopRecord; the change listener looks the number up again in any
				// case.
				currentShopRecord = shopRecords.getRecord(0);
				Variant var;

				var = new Variant(Variant.STRING);

				if (currentShopRecord.getField("UNIT_NUM").getString().equals(
						warehNumField.getText().trim()))
				{
					JOptionPane.showMessageDialog(BoxAllocateFrame.this,
												  MessageFormat.format(
							DataModel.getDefault().getSentence(
							"MSG_VALUE1_MUST_BE_UNEQUAL_TO_VALUE2"),
							new Object[]
							{
							DataModel.getDefault().getCaption(
							"RCV_WAREH"),
							DataModel.getDefault().getCaption(
							"DELIV_WAREH")}),
												  getTitle(),
												  0);

					var.setString("");
				}
				else
				{
					var.setString(currentShopRecord.getField("UNIT_NUM").
								  getString());

				}

				return var;
			}
			return null;
		}
	}

	/**
	 * Resolves an entered shop number into SHOP_ID, SHOP_NAME and WEIGHT, refuses the delivery
	 * warehouse, and refreshes the receiving unit combo.
	 */
	private class AdpShopDataSetShopNumColumnChangeListener extends
			ColumnChangeAdapter
	{
		public void validate(DataSet dataSet, Column column, Variant variant)
		{
			VariantHolder vh = null;
			VariantHolder emh = null;

			if (variant.getString().length() != 0)
			{
				// Receiving and delivering warehouse must differ, so the shop columns and the
				// entered value are set to null.
				if (variant.getString().trim().equals(warehNumField.getText().
						trim()))
				{
					JOptionPane.showMessageDialog(BoxAllocateFrame.this,
												  MessageFormat.format(
							DataModel.getDefault().getSentence(
							"MSG_VALUE1_MUST_BE_UNEQUAL_TO_VALUE2"),
							new Object[]
							{
							DataModel.getDefault().getCaption(
							"RCV_WAREH"),
							DataModel.getDefault().getCaption(
							"DELIV_WAREH")}),
												  getTitle(),
												  0);

					dataSet.setAssignedNull("SHOP_ID");
					dataSet.setAssignedNull("SHOP_NUM");
					variant.setNull(Variant.ASSIGNED_NULL);

					return;
				}

				// Resolves the number among the owner's units of the receivable types; any failure
				// becomes a DataAwareException on the column.
				vh = new VariantHolder();
				emh = new VariantHolder();
				vh.value = new TransientRecordSet();
				try
				{
					if (!SysUnitHelper.get(ownerId, variant.toString(),
										   unitType, true,
										   BoxAllocateFrame.this, vh, emh))
					{
						throw new Exception( (String) emh.value);
					}
					currentShopRecord = ( (RecordSet) vh.value).getRecord(0);
					variant.setString(currentShopRecord.getField("UNIT_NUM").
									  getString());
				}
				catch (Exception ex)
				{
					throw new DataAwareException(1004, ex.getMessage(),
												 column);
				}

				dataSet.setBigDecimal("SHOP_ID",
									  currentShopRecord.getField("UNIT_ID").
									  getNumber());
				dataSet.setString("SHOP_NUM", variant.getString());
				dataSet.setString("SHOP_NAME",
								  currentShopRecord.getField("UNIT_NAME").
								  getString());

				// The shop's ADM_WGT becomes the row's WEIGHT; a missing weight or a get that
				// returns false gives 1. Exceptions from the call surface as DataAwareException.
				Shop shop = new RMIProxy(Consumer.getDefaultConsumer().
												getSession()).newStub(
						Shop.class);

				// Seven slots, of which only slot 0 is prepared; it receives the shop record.
				TransientRecordSet[] trss = new TransientRecordSet[7];
				trss[0] = new TransientRecordSet();

				vh.value = trss;
				try
				{
					if (shop.get(currentShopRecord.getField("UNIT_ID").
								 getNumber(), vh, emh))
					{
						Record shopRecord = ( (RecordSet[]) vh.value) [0].
								getRecord(0);

						dataSet.setBigDecimal("WEIGHT",
											  shopRecord.getField("ADM_WGT").
											  isNull() ? BigDecimal.
											  ONE
											  : shopRecord.getField("ADM_WGT").
											  getNumber());
					}
					else
					{
						dataSet.setBigDecimal("WEIGHT", BigDecimal.ONE);
					}
				}
				catch (Exception ex)
				{
					throw new DataAwareException(1004, ex.getMessage(),
												 column);
				}

				// 用当前门店数据集重新填充下拉列表
				shopNumCombo.removeAllItems();
				RecordSet shopRecords = new RecordSet();
				DataSetHelper.saveToRecordSet(shopDataSet, shopRecords, true,
											  null);
				Vector<CodeValue> vector = new Vector<CodeValue> ();
				for (int i = 0; i < shopRecords.recordCount(); i++)
				{
					vector.add(new CodeValue(shopRecords.getRecord(i).getField(
							"SHOP_NUM").getString(),
											 shopRecords.getRecord(i).getField(
							"SHOP_NAME").getString()));
				}
				shopNumCombo.setModel(new DefaultComboBoxModel<CodeValue> (vector));
				// Cleared so a later change does not see this record.
				currentShopRecord = null;
			}
			else
			{
				// Empty input clears the shop and its weight.
				variant.setNull(Variant.ASSIGNED_NULL);
				dataSet.setAssignedNull("SHOP_ID");
				dataSet.setAssignedNull("SHOP_NAME");
				dataSet.setAssignedNull("WEIGHT");
			}
		}
	}

	/**
	 * Resolves an entered vendee number into its id and name, then fills the defaults from the
	 * server: fiscal unit, receiving warehouse and weight. Finally the receiving unit combo is
	 * refreshed.
	 */
	private class AdpVdeDataSetVendeeNumColumnChangeListener extends
			ColumnChangeAdapter
	{
		public void validate(DataSet dataSet, Column column, Variant variant)
		{

			VariantHolder vh = null;
			VariantHolder emh = null;
			Vendee vendee = null;

			if (variant.getString().length() != 0)
			{
				// vendeeRecord is reused when its UNIT_NUM equals the entered number (set by the
				// picker or by VendeeBatchAction); otherwise the number is resolved again among
				// the owner's VE units.
				if (vendeeRecord == null ||
					!vendeeRecord.getField("UNIT_NUM").getString()
					.equals(variant.getString()))
				{
					vh = new VariantHolder();
					emh = new VariantHolder();
					vh.value = new TransientRecordSet();
					try
					{
						if (!SysUnitHelper.get(ownerId, variant.toString(),
											   "VE", true,
								BoxAllocateFrame.this, vh, emh))
						{
							throw new Exception( (String) emh.value);
						}

						vendeeRecord = ( (RecordSet) vh.value).getRecord(0);

						variant.setString(vendeeRecord.getField("UNIT_NUM").
								getString());
					}
					catch (Exception ex)
					{
						throw new DataAwareException(1004, ex.getMessage(), column);
					}
				}

				dataSet.setBigDecimal("VENDEE_ID",
									  vendeeRecord.getField("UNIT_ID").
									  getNumber());
				dataSet.setString("VENDEE_NUM", variant.getString());
				dataSet.setString("VENDEE_NAME",
								  vendeeRecord.getField("UNIT_NAME").getString());

				// A new vendee invalidates the old vendee warehouse; it is filled again below.
				dataSet.setAssignedNull("VDE_WAREH_ID");
				dataSet.setAssignedNull("VDE_WAREH_NUM");
				dataSet.setAssignedNull("VDE_WAREH_NAME");

				try
				{
					vendee = new RMIProxy(Consumer.getDefaultConsumer().
												   getSession()).newStub(
							Vendee.class);
					vh = new VariantHolder();
					vh.value = new TransientRecordSet();
					emh = new VariantHolder();
					// Vendee.get, keyed by number and owner, supplies the fiscal unit id and the
					// vendee's default warehouses.
					if (!vendee.get(new Object[]
								   {variant.getString(), ownerId}, vh, emh))
					{
						throw new Exception( (String) emh.value);
					}

					Record vendeeRec = ( (RecordSet) vh.value).getRecord(0);

					dataSet.setBigDecimal("VDE_FSCL_UNIT_ID",
										  vendeeRec.getField("FSCL_UNIT_ID").
										  getNumber());

					// Vender.get, keyed by owner and the vendee's unit id. A CPD_PU_WAREH on that
					// record wins over the vendee's DFLT_PU_WAREH below.
					Vender vender = new RMIProxy(Consumer.
							getDefaultConsumer().
							getSession()).newStub(
							Vender.class);
					vh.value = new TransientRecordSet();
					Object[] vdrCondctv = new Object[]
										  {
										  ownerId,
										  vendeeRecord.getField("UNIT_ID").
										  getNumber()
					};
					Record venderRecord = null;
					if (vender.get(vdrCondctv, vh, emh))
					{
						venderRecord = ( (RecordSet) vh.value).getRecord(0);
						if (!venderRecord.getField("CPD_PU_WAREH_ID").
							isNull())
						{
							dataSet.setString("VDE_WAREH_NUM",
									venderRecord.getField("CPD_PU_WAREH_NUM")
									.getString());
						}
					}

					// Example: the vender record is missing or has no CPD_PU_WAREH_ID, and the
					// vendee has DFLT_PU_WAREH_NUM set, so that default is used. With neither,
					// VDE_WAREH_NUM stays null.
					if ( (venderRecord == null ||
						  venderRecord.getField("CPD_PU_WAREH_ID").isNull())
						 && !vendeeRec.getField("DFLT_PU_WAREH_ID").
						 isNull())
					{
						dataSet.setString("VDE_WAREH_NUM",
										  vendeeRec.getField(
								"DFLT_PU_WAREH_NUM").
										  getString());
					}

					if (!vendeeRec.getField("CPD_SL_WAREH_ID").isNull())
					{
						dataSet.setString("VDR_WAREH_NUM",
										  vendeeRec.getField(
								"CPD_SL_WAREH_NUM").
										  getString());

					}

					// WEIGHT defaults to 1 when the vendee has no ADM_WGT.
					dataSet.setBigDecimal("WEIGHT",
										  vendeeRec.getField("ADM_WGT").
										  isNull() ? BigDecimal.
										  ONE
										  : vendeeRec.getField("ADM_WGT").
										  getNumber());

				}
				catch (Exception ex)
				{
					throw new DataAwareException(1004, ex.getMessage(),
												 column, null);
				}

				// 用当前客户数据集重新填充下拉列表
				shopNumCombo.removeAllItems();
				RecordSet vendeeRecords = new RecordSet();
				DataSetHelper.saveToRecordSet(vendeeDataSet, vendeeRecords, true,
											  null);
				Vector<CodeValue> vector = new Vector<CodeValue> ();
				for (int i = 0; i < vendeeRecords.recordCount(); i++)
				{
					vector.add(new CodeValue(vendeeRecords.getRecord(i).getField(
							"VENDEE_NUM").getString(),
											 vendeeRecords.getRecord(i).getField(
							"VENDEE_NAME").getString()));
				}
				shopNumCombo.setModel(new DefaultComboBoxModel<CodeValue> (vector));

				// Cleared so the next change looks the unit up afresh.
				vendeeRecord = null;
			}
			else
			{
				variant.setNull(Variant.ASSIGNED_NULL);
				dataSet.setAssignedNull("VENDEE_ID");
				dataSet.setAssignedNull("VENDEE_NAME");
				dataSet.setAssignedNull("VDE_WAREH_ID");
				dataSet.setAssignedNull("VDE_WAREH_NUM");
				dataSet.setAssignedNull("VDE_WAREH_NAME");
				dataSet.setAssignedNull("WEIGHT");
			}

		}
	}

	/**
	 * Picker for VDE_WAREH_NUM among the current vendee's units of the receivable types. It needs
	 * a non-zero VENDEE_ID; without one it clears the warehouse id and name and tells the user the
	 * vendee is required.
	 */
	private class AdpVdeDataSetVdeWarehNumColumnCustomEditListener
			implements ColumnCustomEditListener
	{
		public Variant customEdit(DataSet dataSet, Column column)
		{
			BigDecimal vendeeId;
			RecordSet vdeWarehRecordSet = null;

			if ( ( (vendeeId = dataSet.getBigDecimal("VENDEE_ID")) != null) &&
				 (vendeeId.intValue() != 0))
			{
				if ( (vdeWarehRecordSet = SysOwnerUnitSelectDialog.select(
						BoxAllocateFrame.this, vendeeId,
						unitType, null, false, true,
						"BOX_ALLOCATE")) !=
						 null)
				{
					Variant var;

					vdeWarehRecord = vdeWarehRecordSet.getRecord(0);

					var = new Variant(Variant.STRING);

					var.setString(vdeWarehRecord.getField("UNIT_NUM").getString());

					return var;
				}
			}
			else
			{
				dataSet.setAssignedNull("VDE_WAREH_ID");
				dataSet.setAssignedNull("VDE_WAREH_NAME");

				JOptionPane.showMessageDialog(BoxAllocateFrame.this,
											  MessageFormat.format(
						DataModel.getDefault().getSentence(
						"MSG_FIELD_IS_REQUIRED"),
						DataModel.getDefault().getCaption(
						"VENDEE.VENDEE_NUM")),
											  getTitle(),
											  0);
			}

			return null;
		}
	}

	/**
	 * Resolves VDE_WAREH_NUM under the row's vendee, reusing vdeWarehRecord from the picker when
	 * its number matches, then fills id and name and clears the cache. A non-empty number without
	 * a vendee is refused with an exception.
	 */
	private class AdpVdeDataSetVdeWarehNumColumnChangeListener extends
			ColumnChangeAdapter
	{
		public void validate(DataSet dataSet, Column column, Variant variant) throws
				Exception
		{

			BigDecimal vendeeId;
			VariantHolder vh = null;
			VariantHolder emh = null;

			if (variant.getString().length() != 0)
			{
				// intValue() != 0 rejects a zero id as well as a null one.
				if ( ( (vendeeId = dataSet.getBigDecimal("VENDEE_ID")) != null) &&
					 (vendeeId.intValue() != 0))
				{
					//如果编号与当前记录的编号不等，则重新取得单位记录
					if (vdeWarehRecord == null ||
						!vdeWarehRecord.getField("UNIT_NUM").getString()
						.equals(variant.getString()))
					{
						vh = new VariantHolder();
						vh.value = new TransientRecordSet();
						emh = new VariantHolder();
						try
						{
							if (!SysUnitHelper.get(vendeeId, variant.toString(),
												   unitType, true,
									BoxAllocateFrame.this, vh, emh))
							{
								throw new Exception( (String) emh.value);
							}

							vdeWarehRecord = ( (RecordSet) vh.value).getRecord(0);
							variant.setString(vdeWarehRecord.getField("UNIT_NUM").
											  getString());
						}
						catch (Exception ex)
						{
							throw new DataAwareException(1004, ex.getMessage(), column);
						}
					}

					dataSet.setBigDecimal("VDE_WAREH_ID",
										  vdeWarehRecord.getField("UNIT_ID").
										  getNumber());

					dataSet.setString("VDE_WAREH_NAME",
									  vdeWarehRecord.getField("UNIT_NAME").
									  getString());

					vdeWarehRecord = null;

				}
				else
				{
					dataSet.setAssignedNull("VDE_WAREH_ID");
					dataSet.setAssignedNull("VDE_WAREH_NAME");

					throw new Exception(MessageFormat.format(
							DataModel.getDefault().getSentence(
							"MSG_FIELD_IS_REQUIRED"),
							DataModel.getDefault().getCaption(
							"VENDEE.VENDEE_NUM")));
				}

			}
			else
			{
				variant.setNull(Variant.ASSIGNED_NULL);
				dataSet.setAssignedNull("VDE_WAREH_ID");
				dataSet.setAssignedNull("VDE_WAREH_NAME");
			}
		}
	}

	/**
	 * Picker for END_WAREH_NUM among the end unit's units of the receivable types; it needs a
	 * non-zero END_UNIT_ID first.
	 */
	private class AdpVdeDataSetEndWarehNumColumnCustomEditListener
			implements ColumnCustomEditListener
	{
		public Variant customEdit(DataSet dataSet, Column column)
		{

			BigDecimal endUnitId;
			RecordSet endWarehRecordSet = null;

			if ( ( (endUnitId = dataSet.getBigDecimal("END_UNIT_ID")) != null) &&
				 (endUnitId.intValue() != 0))
			{
				if ( (endWarehRecordSet = SysOwnerUnitSelectDialog.select(
						BoxAllocateFrame.this, endUnitId,
						unitType, null, false, true)) != null)
				{
					Variant var;

					endWarehRecord = endWarehRecordSet.getRecord(0);

					var = new Variant(Variant.STRING);

					var.setString(endWarehRecord.getField("UNIT_NUM").getString());

					return var;
				}
			}
			else
			{
				JOptionPane.showMessageDialog(BoxAllocateFrame.this,
											  MessageFormat.format(
						DataModel.getDefault().getSentence(
						"MSG_FIELD_IS_REQUIRED"),
						DataModel.getDefault().getCaption(
						"END_UNIT.END_UNIT_NUM")),
											  getTitle(),
											  0);
			}

			return null;
		}
	}

	/**
	 * Resolves END_WAREH_NUM under the row's end unit, in the same way as the vendee warehouse
	 * listener. A non-empty value with no end unit is refused.
	 */
	private class AdpVdeDataSetEndWarehNumColumnChangeListener extends
			ColumnChangeAdapter
	{
		public void validate(DataSet dataSet, Column column, Variant variant) throws
				Exception
		{

			BigDecimal endUnitId;
			VariantHolder vh = null;
			VariantHolder emh = null;

			if (variant.getString().length() != 0)
			{
				if ( ( (endUnitId = dataSet.getBigDecimal("END_UNIT_ID")) != null) &&
					 (endUnitId.intValue() != 0))
				{
					//如果编号与当前记录的编号不等，则重新取得单位记录
					if (endWarehRecord == null ||
						!endWarehRecord.getField("UNIT_NUM").getString()
						.equals(variant.getString()))
					{
						vh = new VariantHolder();
						vh.value = new TransientRecordSet();
						emh = new VariantHolder();
						try
						{
							if (!SysUnitHelper.get(endUnitId, variant.toString(),
												   unitType, true,
									BoxAllocateFrame.this, vh, emh))
							{
								throw new Exception( (String) emh.value);
							}

							endWarehRecord = ( (RecordSet) vh.value).getRecord(0);
							variant.setString(endWarehRecord.getField("UNIT_NUM").
											  getString());
						}
						catch (Exception ex)
						{
							throw new DataAwareException(1004, ex.getMessage(), column);
						}
					}

					dataSet.setBigDecimal("END_WAREH_ID",
										  endWarehRecord.getField("UNIT_ID").
										  getNumber());

					dataSet.setString("END_WAREH_NAME",
									  endWarehRecord.getField("UNIT_NAME").
									  getString());
					endWarehRecord = null;
				}
				else
				{
					throw new Exception(MessageFormat.format(
							DataModel.getDefault().getSentence(
							"MSG_FIELD_IS_REQUIRED"),
							DataModel.getDefault().getCaption(
							"END_UNIT.END_UNIT_NUM")));

				}
			}
			else
			{
				variant.setNull(Variant.ASSIGNED_NULL);
				dataSet.setAssignedNull("END_WAREH_ID");
				dataSet.setAssignedNull("END_WAREH_NAME");
			}
		}
	}

	/**
	 * Picker for END_UNIT_NUM among the VE units under the row's vendee; it needs a non-zero
	 * VENDEE_ID.
	 */
	private class AdpVdeDataSetEndUnitNumColumnCustomEditListener
			implements ColumnCustomEditListener
	{
		public Variant customEdit(DataSet dataSet, Column column)
		{

			BigDecimal vendeeId;
			RecordSet endUnitRecordSet = null;

			if ( ( (vendeeId = dataSet.getBigDecimal("VENDEE_ID")) != null) &&
				 (vendeeId.intValue() != 0))
			{
				if ( (endUnitRecordSet = SysOwnerUnitSelectDialog.select(
						BoxAllocateFrame.this, vendeeId,
						"VE", null, false, true)) != null)
				{
					Variant var;

					endUnitRecord = endUnitRecordSet.getRecord(0);

					var = new Variant(Variant.STRING);

					var.setString(endUnitRecord.getField("UNIT_NUM").getString());

					return var;
				}
			}
			else
			{
				JOptionPane.showMessageDialog(BoxAllocateFrame.this,
											  MessageFormat.format(
						DataModel.getDefault().getSentence(
						"MSG_FIELD_IS_REQUIRED"),
						DataModel.getDefault().getCaption(
						"VENDEE.VENDEE_NUM")),
											  getTitle(),
											  0);
			}

			return null;
		}
	}

	/**
	 * Resolves END_UNIT_NUM under the row's vendee and fills its id and name. The end warehouse
	 * then defaults to the vendee record's DFLT_PU_WAREH_NUM, if it has one.
	 */
	private class AdpVdeDataSetEndUnitNumColumnChangeListener extends
			ColumnChangeAdapter
	{
		public void validate(DataSet dataSet, Column column, Variant variant) throws
				Exception
		{

			BigDecimal vendeeId;
			VariantHolder vh = null;
			VariantHolder emh = null;
			Vendee vendee = null;

			if (variant.getString().length() != 0)
			{
				if ( ( (vendeeId = dataSet.getBigDecimal("VENDEE_ID")) != null) &&
					 (vendeeId.intValue() != 0))
				{
					//如果编号与当前记录的编号不等，则重新取得单位记录
					if (endUnitRecord == null ||
						!endUnitRecord.getField("UNIT_NUM").getString()
						.equals(variant.getString()))
					{
						vh = new VariantHolder();
						vh.value = new TransientRecordSet();
						emh = new VariantHolder();
						try
						{
							if (!SysUnitHelper.get(vendeeId, variant.toString(),
												   "VE", true,
									BoxAllocateFrame.this, vh, emh))
							{
								throw new Exception( (String) emh.value);
							}

							endUnitRecord = ( (RecordSet) vh.value).getRecord(0);
							variant.setString(endUnitRecord.getField("UNIT_NUM").
											  getString());
						}
						catch (Exception ex)
						{
							throw new DataAwareException(1004, ex.getMessage(), column);
						}
					}

					dataSet.setBigDecimal("END_UNIT_ID",
										  endUnitRecord.getField("UNIT_ID").
										  getNumber());
					dataSet.setString("END_UNIT_NAME",
									  endUnitRecord.getField("UNIT_NAME").
									  getString());

					// END_WAREH_NUM is cleared first, so a different end unit never keeps the
					// previous end warehouse.
					dataSet.setAssignedNull("END_WAREH_NUM");

					vendee = new RMIProxy(Consumer.getDefaultConsumer().
							getSession()).newStub(Vendee.class);

					vh = new VariantHolder();
					emh = new VariantHolder();
					vh.value = new TransientRecordSet();
					// This lookup is keyed by the end unit and its vendee.
					Object[] condition = new Object[]
										 {
										 dataSet.getBigDecimal("END_UNIT_ID"),
										 dataSet.getBigDecimal("VENDEE_ID")};

					try
					{
						Record vendeeRecord = null;
						if (vendee.get(condition, vh, emh))
						{
							vendeeRecord = ( (RecordSet) vh.value).getRecord(0);
							if (!vendeeRecord.getField("DFLT_PU_WAREH_ID").
								isNull())
							{
								dataSet.setString("END_WAREH_NUM",
										vendeeRecord.getField("DFLT_PU_WAREH_NUM")
										.getString());
							}
						}

					}
					catch (Exception ex)
					{
						throw new DataAwareException(1004, ex.getMessage(), column);
					}

					endUnitRecord = null;

				}
				else
				{
					throw new Exception(MessageFormat.format(
							DataModel.getDefault().getSentence(
							"MSG_FIELD_IS_REQUIRED"),
							DataModel.getDefault().getCaption(
							"VENDEE.VENDEE_NUM")));
				}

			}
			else
			{
				// Empty input clears the end unit and, with it, the end warehouse.
				variant.setNull(Variant.ASSIGNED_NULL);
				dataSet.setAssignedNull("END_UNIT_ID");
				dataSet.setAssignedNull("END_UNIT_NAME");
				dataSet.setAssignedNull("END_WAREH_ID");
				dataSet.setAssignedNull("END_WAREH_NUM");
				dataSet.setAssignedNull("END_WAREH_NAME");
			}
		}
	}

	/**
	 * Picker for a box row's RCV_UNIT_NUM; buildUi also installs it on allocDataSet. It opens only
	 * for a new row or during an allocation, and never in SLC mode, where the unit comes from the
	 * vendee columns; null keeps the value.
	 */
	private class AdpBoxDataSetRcvUnitNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		@Override
		public Variant customEdit(DataSet ds, Column col) {
			if (allocating || ds.isEditingNewRow()) {
				Variant v = null;
				RecordSet rs;
				if (!slcMode
						&& (rs = SysOwnerUnitSelectDialog.select(BoxAllocateFrame.this,
								ownerId, unitType, null, false, true, "BOX_ALLOCATE")) != null) {
					currentShopRecord = rs.getRecord(0);
					v = new Variant(Variant.STRING);
					if (currentShopRecord.getField("UNIT_NUM").getString()
							.equals(warehNumField.getText().trim())) {
						JOptionPane.showMessageDialog(BoxAllocateFrame.this,
								MessageFormat.format(
										DataModel.getDefault().getSentence(
												"MSG_VALUE1_MUST_BE_UNEQUAL_TO_VALUE2"),
										DataModel.getDefault().getCaption("RCV_WAREH"),
										DataModel.getDefault().getCaption("DELIV_WAREH")),
								BoxAllocateFrame.this.getTitle(), 0);
						v.setString("");
					} else {
						v.setString(currentShopRecord.getField("UNIT_NUM").getString());
					}
				}
				return v;
			}
			return null;
		}
	}

	/**
	 * Decides which box rows the result table shows.
	 */
	private class AdpBoxDataSetRowFilterListener implements RowFilterListener {
		@Override
		public void filterRow(ReadRow row, RowFilterResponse response) {
			// filterByMode set (through refilterByMode(true)) lets every row through.
			if (filterByMode) {
				response.add();
				return;
			}
			boolean condition = true;
			// checkBox4 is the group-by check box. Grouped, a box is shown only if its
			// RCV_UNIT_NUM matches the current summary row under StringUtilities.match; ungrouped,
			// the shield panel's conditions decide.
			if (checkBox4.isSelected()) {
				condition = StringUtilities.match(allocDataSet.getString("RCV_UNIT_NUM"),
						row.getString("RCV_UNIT_NUM"));
			} else {
				condition = boxFilterPanel.match(row);
			}
			if (condition) {
				response.add();
			} else {
				response.ignore();
			}
		}
	}

	/**
	 * Box-row version of the vendee warehouse listener. It resolves among the vendee's WH units
	 * and throws when no vendee is set.
	 */
	private class AdpBoxDataSetVdeWarehNumColumnChangeListener extends
			ColumnChangeAdapter {
		@Override
		public void validate(DataSet ds, Column col, Variant v) throws Exception {
			if (v.isNull() || v.getString().length() == 0) {
				v.setNull(Variant.ASSIGNED_NULL);
				ds.setAssignedNull("VDE_WAREH_ID");
				ds.setAssignedNull("VDE_WAREH_NAME");
			} else {
				BigDecimal vendeeId = ds.getBigDecimal("VENDEE_ID");
				if (vendeeId == null || vendeeId.intValue() == 0) {
					throw new Exception(MessageFormat.format(
							DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
							DataModel.getDefault().getCaption("VENDEE.VENDEE_NUM")));
				}
				if (vdeWarehRecord == null
						|| !vdeWarehRecord.getField("UNIT_NUM").getString()
								.equals(v.getString())) {
					VariantHolder result = new VariantHolder();
					result.value = new TransientRecordSet();
					VariantHolder message = new VariantHolder();
					try {
						if (!SysUnitHelper.get(vendeeId, v.toString(), "WH", true,
								BoxAllocateFrame.this, result, message)) {
							throw new Exception((String) message.value);
						}
						vdeWarehRecord = ((RecordSet) result.value).getRecord(0);
						v.setString(vdeWarehRecord.getField("UNIT_NUM").getString());
					} catch (Exception e) {
						throw new DataAwareException(
								1004, e.getMessage(),
								col);
					}
				}
				ds.setBigDecimal("VDE_WAREH_ID", vdeWarehRecord.getField("UNIT_ID")
						.getNumber());
				ds.setString("VDE_WAREH_NAME", vdeWarehRecord.getField("UNIT_NAME")
						.getString());
				vdeWarehRecord = null;
			}
		}
	}

	/**
	 * Picker for a box row's vendee warehouse. It passes WAREH_OF_RCV_MODE with PURC;CDPU to the
	 * select dialog and needs a vendee first.
	 */
	private class AdpBoxDataSetVdeWarehNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		@Override
		public Variant customEdit(DataSet ds, Column col) {
			BigDecimal vendeeId = ds.getBigDecimal("VENDEE_ID");
			if (vendeeId == null || vendeeId.intValue() == 0) {
				JOptionPane.showMessageDialog(BoxAllocateFrame.this,
						MessageFormat.format(
								DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
								DataModel.getDefault().getCaption("VENDEE.VENDEE_NUM")),
						BoxAllocateFrame.this.getTitle(), 0);
				return null;
			}
			RecordSet rs;
			if ((rs = SysOwnerUnitSelectDialog.select(BoxAllocateFrame.this, vendeeId, unitType,
					"WAREH_OF_RCV_MODE", "PURC;CDPU", null, false, true, null)) != null) {
				vdeWarehRecord = rs.getRecord(0);
				final Variant v = new Variant(Variant.STRING);
				v.setString(vdeWarehRecord.getField("UNIT_NUM").getString());
				return v;
			}
			return null;
		}
	}

	/**
	 * Resolves a box row's vendee and fills id and name. The vendee warehouse number is cleared,
	 * so the warehouse has to be chosen again under the new vendee.
	 */
	private class AdpBoxDataSetVendeeNumColumnChangeListener extends
			ColumnChangeAdapter {
		@Override
		public void validate(DataSet ds, Column col, Variant v) {
			if (v.isNull() || v.getString().length() == 0) {
				v.setNull(Variant.ASSIGNED_NULL);
				ds.setAssignedNull("VENDEE_ID");
				ds.setAssignedNull("VENDEE_NAME");
				ds.setAssignedNull("VDE_WAREH_NUM");
				ds.setAssignedNull("VDE_WAREH_NAME");
			} else {
				if (vendeeRecord == null
						|| !vendeeRecord.getField("UNIT_NUM").getString()
								.equals(v.getString())) {
					VariantHolder result = new VariantHolder();
					VariantHolder message = new VariantHolder();
					result.value = new TransientRecordSet();
					try {
						if (!SysUnitHelper.get(ownerId, v.toString(), "VE", true,
								BoxAllocateFrame.this, result, message)) {
							throw new Exception((String) message.value);
						}
						vendeeRecord = ((RecordSet) result.value).getRecord(0);
						v.setString(vendeeRecord.getField("UNIT_NUM").getString());
					} catch (Exception e) {
						throw new DataAwareException(
								1004, e.getMessage(),
								col);
					}
				}
				ds.setBigDecimal("VENDEE_ID", vendeeRecord.getField("UNIT_ID")
						.getNumber());
				ds.setString("VENDEE_NAME", vendeeRecord.getField("UNIT_NAME")
						.getString());
				ds.setAssignedNull("VDE_WAREH_NUM");
				vendeeRecord = null;
			}
		}
	}

	/**
	 * Picker for a box row's vendee, limited by PUSH_ADMEASURE when allocateMode is VENDEE or
	 * VENDEE AND WAREHOUSE.
	 */
	private class AdpBoxDataSetVendeeNumColumnCustomEditListener implements
		ColumnCustomEditListener {
	@Override
	public Variant customEdit(DataSet ds, Column col) {
		boolean pushMode = false;
		if (allocateMode.equals("VENDEE")
				|| allocateMode.equals("VENDEE AND WAREHOUSE")) {
			pushMode = true;
		}
		RecordSet rs;
		if ((rs = SysOwnerUnitSelectDialog.select(BoxAllocateFrame.this, ownerId, "VE",
				null, false, true, pushMode ? "PUSH_ADMEASURE" : null)) != null) {
			final Variant v = new Variant(Variant.STRING);
			v.setString(rs.getRecord(0).getField("UNIT_NUM").getString());
			return v;
		}
		return null;
	}
}

	/**
	 * Header row events: warehouse validation, defaulting of a single contract type, and change
	 * marking.
	 */
	private class AdpDataSetEditListener extends EditAdapter {
		@Override
		public void adding(DataSet dsSource, ReadWriteRow row) throws Exception {
			if (suppressEvents) {
				return;
			}
			// A header row cannot be stored without a delivery warehouse in the text field.
			validateWarehNum(row, null);
		}

		@Override
		public void inserted(final DataSet ds) {
			if (suppressEvents) {
				return;
			}
			{
				// Right after an insert, a mode with exactly one contract type fills it in.
				// invokeLater defers the set until the insert event has finished.
				if (slcMode) {
					if (slcTypeDataSet.rowCount() == 1 && ds.isNull("SLC_TYPE")) {
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								ds.setString("SLC_TYPE",
										slcTypeDataSet.getString("SLC_TYPE"));
							}
						});
					}
				} else {
					if (ibcTypeDataSet.rowCount() == 1 && ds.isNull("IBC_TYPE")) {
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								ds.setString("IBC_TYPE",
										ibcTypeDataSet.getString("IBC_TYPE"));
							}
						});
					}
				}
			}
		}

		@Override
		public void inserting(DataSet ds) throws Exception {
			if (suppressEvents) {
				return;
			}
			// A new header row means unsaved work.
			changed = true;
			loadData();
		}

		@Override
		public void modifying(DataSet ds) {
			if (suppressEvents) {
				return;
			}
			// Only the first modification refreshes the toolbar; later ones find changed already
			// set.
			if (!changed) {
				changed = true;
				loadData();
			}
		}

		@Override
		public void updating(DataSet dsSource, ReadWriteRow currentRow,
				ReadRow modifiedRow) throws Exception {
			if (suppressEvents) {
				return;
			}
			validateWarehNum(currentRow, modifiedRow);
		}
	}

	/**
	 * Keeps IBC_TYPE only in IBC mode; in SLC mode the new value is replaced by null. A real IBC
	 * type reloads the doc-type flags, empties the unit combo and, unless events are suppressed,
	 * clicks ibcTypeButton, which runs shopClearAction.
	 */
	private class AdpDataSetIbcTypeColumnChangeListener extends
			ColumnChangeAdapter {
		@Override
		public void changed(DataSet ds, Column col, Variant changedTo) {
			if (slcMode) {
				changedTo.setAssignedNull();
			} else {
				if (changedTo.isNull()) {
					docTypeControl.clearDocType();
					return;
				}
				docTypeControl.loadDocType();
				shopNumCombo.removeAllItems();
				// suppressEvents is checked only after the doc-type reload, so a plan load still
				// sets the flags but keeps its shops.
				if (suppressEvents) {
					return;
				}
				ibcTypeButton.doClick();
			}
		}
	}

	/**
	 * The SLC counterpart: SLC_TYPE is kept only in SLC mode, and a new type clears the vendees
	 * and their boxes through queryButton, which runs vendeeClearAction.
	 */
	private class AdpDataSetSlcTypeColumnChangeListener extends
			ColumnChangeAdapter {
		@Override
		public void changed(DataSet ds, Column col, Variant changedTo) {
			if (!slcMode) {
				changedTo.setAssignedNull();
			} else {
				if (changedTo.isNull()) {
					docTypeControl.clearDocType();
					return;
				}
				docTypeControl.loadDocType();
				shopNumCombo.removeAllItems();
				if (suppressEvents) {
					return;
				}
				queryButton.doClick();
			}
		}
	}

	/**
	 * Resolves the header's delivery warehouse among the deliverable unit types, refusing a
	 * warehouse that is already a receiving shop.
	 */
	private class AdpDataSetWarehNumColumnChangeListener extends
			ColumnChangeAdapter {
		@Override
		public void validate(DataSet ds, Column col, Variant v) {
			if (v.getString().length() == 0) {
				v.setNull(Variant.ASSIGNED_NULL);
				ds.setAssignedNull("WAREH_ID");
				ds.setAssignedNull("WAREH_NAME");
				return;
			}
			// This scan moves shopDataSet's current row as it searches.
			int count = shopDataSet.rowCount();
			for (int i = 0; i < count; i++) {
				shopDataSet.goToRow(i);
				if (shopDataSet.getString("SHOP_NUM").equals(v.getString())) {
					JOptionPane.showMessageDialog(BoxAllocateFrame.this,
							MessageFormat.format(
									DataModel.getDefault().getSentence(
											"MSG_VALUE1_MUST_BE_UNEQUAL_TO_VALUE2"),
									DataModel.getDefault().getCaption("DELIV_WAREH"),
									DataModel.getDefault().getCaption("RCV_WAREH")),
							BoxAllocateFrame.this.getTitle(), 0);
					// Puts the stored WAREH_NUM back into the entered value when it matches a shop
					// already in shopDataSet. Delivery and receiving warehouse must differ.
					ds.getVariant("WAREH_NUM", v);
					return;
				}
			}
			// The picker's warehRecord is reused when its number matches; otherwise the number is
			// resolved among deliverableWarehouseTypes, for example WH;SW.
			if ((warehRecord == null)
					|| (!warehRecord.getField("UNIT_NUM").getString()
							.equals(v.getString()))) {
				VariantHolder result = new VariantHolder();
				result.value = new TransientRecordSet();
				VariantHolder message = new VariantHolder();
				try {
					if (!SysUnitHelper.get(ownerId, v.toString(), deliverableWarehouseTypes,
							true, BoxAllocateFrame.this, result, message)) {
						throw new Exception((String) message.value);
					}
					warehRecord = ((RecordSet) result.value).getRecord(0);
					v.setString(warehRecord.getField("UNIT_NUM").getString());
				} catch (Exception e) {
					// The error names warehNumField as the control that holds the bad value.
					throw new DataAwareException(
							1004, e.getMessage(),
							col, warehNumField);
				}
			}
			ds.setBigDecimal("WAREH_ID", warehRecord.getField("UNIT_ID").getNumber());
			ds.setString("WAREH_NAME", warehRecord.getField("UNIT_NAME").getString());
			warehRecord = null;
		}
	}

	/**
	 * Picker for the delivery warehouse, limited by BOX_ALLOCATE when allocateMode is WAREHOUSE or
	 * VENDEE AND WAREHOUSE.
	 */
	private class AdpDataSetWarehNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		@Override
		public Variant customEdit(DataSet ds, Column col) {
			RecordSet rs;
			boolean pushMode = false;
			if (allocateMode.equals("WAREHOUSE")
					|| allocateMode.equals("VENDEE AND WAREHOUSE")) {
				pushMode = true;
			}
			if ((rs = SysOwnerUnitSelectDialog.select(BoxAllocateFrame.this, ownerId,
					deliverableWarehouseTypes, null, false, true, pushMode ? "BOX_ALLOCATE" : null)) != null) {
				warehRecord = rs.getRecord(0);
				final Variant v = new Variant(Variant.STRING);
				v.setString(warehRecord.getField("UNIT_NUM").getString());
				return v;
			}
			return null;
		}
	}

	/**
	 * Any action of the plan combo re-enables refresh and clicks mainToolBarButton3, which holds
	 * refreshAction. JComboBox fires this action on setSelectedIndex as well, so selections made
	 * by refreshPlanList and NewAction also load or clear the plan.
	 */
	private class AdpNumLookupComboActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			refreshAction.setEnabled(true);
			mainToolBarButton3.doClick();
		}
	}

	/**
	 * Negative weights are replaced by 1 after a warning; zero and positive values pass. Example:
	 * -2 becomes 1.
	 */
	private class AdpShopDataSetAdmWgtColumnChangeListener extends
			ColumnChangeAdapter {
		@Override
		public void validate(DataSet ds, Column col, Variant v) throws Exception,
				DataSetException {
			if (!v.isNull() && v.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
				JOptionPane.showMessageDialog(BoxAllocateFrame.this,
						resourceBundle.getString("WEIGHT_MUST_BE_GREATE_THAN_ZERO"),
						BoxAllocateFrame.this.getTitle(), 0);
				v.setBigDecimal(BigDecimal.ONE);
			}
		}
	}

	/**
	 * Shop counterpart of the vendee edit listener: validate, cascade deletes to boxes, and
	 * rebuild the combo from shopDataSet.
	 */
	private class AdpShopDataSetEditListener extends EditAdapter {
		@Override
		public void adding(DataSet dsSource, ReadWriteRow row) throws Exception {
			if (suppressEvents) {
				return;
			}
			// SHOP_NUM is the only required shop column.
			validateShopRow(row, null);
      
			shopNumCombo.removeAllItems();
			RecordSet rs = new RecordSet();
			DataSetHelper.saveToRecordSet(shopDataSet, rs, true, null);
	 // 用门店数据重建下拉框的编号/名称列表
			Vector v = new Vector<Object>();
			for (int i = 0; i < rs.recordCount(); i++)
			{
				v.add(new CodeValue(rs.getRecord(i).getField("SHOP_NUM").getString(),
						rs.getRecord(i).getField("SHOP_NAME").getString()));
			}
			shopNumCombo
					.setModel(new DefaultComboBoxModel<Object>(v));
		}

		@Override
		public void deleting(DataSet ds) throws Exception {
			// A new unsaved row or a row without SHOP_ID has no boxes to remove.
			if (suppressEvents || ds.isEditingNewRow()
					|| ds.isNull("SHOP_ID")) {
				return;
			}
			try {
				refilterByMode(true);
				removeRowsByRcvUnit(ds.getBigDecimal("SHOP_ID"));
			} finally {
				refilterByMode(false);
			}
			shopNumCombo.removeAllItems();
			RecordSet rs = new RecordSet();
			DataSetHelper.saveToRecordSet(shopDataSet, rs, true, null);
			Vector v = new Vector<Object>();
			for (int i = 0; i < rs.recordCount(); i++)
			{
				v.add(new CodeValue(rs.getRecord(i).getField("SHOP_NUM").getString(),rs.getRecord(i).getField("SHOP_NAME").getString()));
			}
			shopNumCombo
					.setModel(new DefaultComboBoxModel<Object>(v));
		}

		@Override
		public void updating(DataSet dsSource, ReadWriteRow currentRow,
				ReadRow modifiedRow) throws Exception {
			if (suppressEvents) {
				return;
			}
			validateShopRow(currentRow, modifiedRow);
      
			shopNumCombo.removeAllItems();
			RecordSet rs = new RecordSet();
			DataSetHelper.saveToRecordSet(shopDataSet, rs, true, null);
			Vector v = new Vector<Object>();
			for (int i = 0; i < rs.recordCount(); i++)
			{
				v.add(new CodeValue(rs.getRecord(i).getField("SHOP_NUM").getString(),rs.getRecord(i).getField("SHOP_NAME").getString()));
			}
			shopNumCombo
					.setModel(new DefaultComboBoxModel<Object>(v));
		}
	}

	/**
	 * Checks a vendee row before it is stored and derives its receiving unit. VENDEE_NUM is always
	 * required. The vendee warehouse, and the end warehouse once an end unit is set, are required
	 * only in SLC mode when the SLC type's RCV_WAREH_REQD flag is on.
	 */
	private void validateRowUnits(ReadWriteRow row, ReadRow oldRow) throws Exception {
		validateInput();
		if (row.isNull("VENDEE_NUM"))
			throw new ColumnRequiredException(row.getColumn("VENDEE_NUM"));
		if (row.isNull("VDE_WAREH_NUM") && this.slcMode && this.docTypeControl.warehouseRequired)
			throw new ColumnRequiredException(row.getColumn("VDE_WAREH_NUM"));
		if ((!row.isNull("END_UNIT_ID")) && row.isNull("END_WAREH_NUM") && this.slcMode
				&& this.docTypeControl.warehouseRequired)
			throw new ColumnRequiredException(row.getColumn("END_WAREH_NUM"));

		// The receiving unit is the most specific unit on the row: end warehouse, else end unit,
		// else vendee warehouse, else the vendee. Example: vendee V1 with vendee warehouse W3 and
		// no end unit gives RCV_UNIT W3; adding end unit E2 makes it E2.
		row.setBigDecimal("RCV_UNIT_ID", row.getBigDecimal(
			(!row.isNull("END_WAREH_ID")) ? "END_WAREH_ID" :
			(!row.isNull("END_UNIT_ID")) ? "END_UNIT_ID" :
			(!row.isNull("VDE_WAREH_ID")) ? "VDE_WAREH_ID" :
			"VENDEE_ID"));
		row.setString("RCV_UNIT_NUM", row.getString(
			(!row.isNull("END_WAREH_NUM")) ? "END_WAREH_NUM" :
			(!row.isNull("END_UNIT_NUM")) ? "END_UNIT_NUM" :
			(!row.isNull("VDE_WAREH_NUM")) ? "VDE_WAREH_NUM" :
			"VENDEE_NUM"));
		row.setString("RCV_UNIT_NAME", row.getString(
			(!row.isNull("END_WAREH_NAME")) ? "END_WAREH_NAME" :
			(!row.isNull("END_UNIT_NAME")) ? "END_UNIT_NAME" :
			(!row.isNull("VDE_WAREH_NAME")) ? "VDE_WAREH_NAME" :
			"VENDEE_NAME"));
	}

	private void validateWarehNum(ReadWriteRow row, ReadRow oldRow) throws Exception {
		// Reads the text field rather than the WAREH_NUM column.
		if (this.warehNumField.getText().trim().length() == 0)
			throw new com.jalratro.workbench.clientdataset.ColumnRequiredException(
					this.adpDataSet.getColumn("WAREH_NUM"), this.warehNumField);
	}

	private void validateRow(com.borland.dx.dataset.DataSet aDataSet,
			com.borland.dx.dataset.ReadWriteRow row1,
			com.borland.dx.dataset.ReadRow row2) throws Exception {
		// Runs from AdpBoxDataSetEditListener before a box row is stored, except during an
		// allocation or with events suppressed. In SLC mode it derives RCV_UNIT with the same
		// priority as validateRowUnits.
		if (this.slcMode) {
			row1.setBigDecimal("RCV_UNIT_ID", row1.getBigDecimal(
				(!row1.isNull("END_WAREH_ID")) ? "END_WAREH_ID" :
				(!row1.isNull("END_UNIT_ID")) ? "END_UNIT_ID" :
				(!row1.isNull("VDE_WAREH_ID")) ? "VDE_WAREH_ID" :
				"VENDEE_ID"));
			row1.setString("RCV_UNIT_NUM", row1.getString(
				(!row1.isNull("END_WAREH_NUM")) ? "END_WAREH_NUM" :
				(!row1.isNull("END_UNIT_NUM")) ? "END_UNIT_NUM" :
				(!row1.isNull("VDE_WAREH_NUM")) ? "VDE_WAREH_NUM" :
				"VENDEE_NUM"));
			row1.setString("RCV_UNIT_NAME", row1.getString(
				(!row1.isNull("END_WAREH_NAME")) ? "END_WAREH_NAME" :
				(!row1.isNull("END_UNIT_NAME")) ? "END_UNIT_NAME" :
				(!row1.isNull("VDE_WAREH_NAME")) ? "VDE_WAREH_NAME" :
				"VENDEE_NAME"));
		}
		// Every box row needs a BOX_CODE. After that check, the row's quantity is added to its
		// unit's summary.
		if ((aDataSet == this.adpBoxDataSet) && (row1.getString("BOX_CODE").length() == 0))
			throw new com.jalratro.workbench.clientdataset.ColumnRequiredException(
					row1.getColumn("BOX_CODE"), this.resultTable);
		rebuildReceiveRows(false, false);
	}

	private boolean checkWarehNum() {
		// Like validateWarehNum, but tells the user and returns false instead of throwing.
		if (this.warehNumField.getText().trim().length() == 0) {
			JOptionPane.showMessageDialog(this,
					MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
						DataModel.getDefault().getCaption("WAREH.WAREH_NUM")),
					getTitle(),
					0);
			return false;
		}
		return true;
	}

	// Removes the boxes received by the current vendee's units, then the vendee row itself.
	private void deleteVendee() {
		try {
			// The ids are read before the vendee row is deleted, since getReceiveUnitIds looks
			// that row up.
			List list = getReceiveUnitIds(this.vendeeDataSet.getBigDecimal("VENDEE_ID"));
			for (int i = this.adpBoxDataSet.rowCount() - 1; i >= 0; i--) {
				this.adpBoxDataSet.goToRow(i);
				if (list.contains(this.adpBoxDataSet.getBigDecimal("RCV_UNIT_ID")))
					this.adpBoxDataSet.deleteRow();
			}
			this.vendeeDataSet.deleteRow();
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, ExceptionFormat.format(e), getTitle(), 0);
		}
	}

	/**
	 * The units that may receive the boxes of a vendee: the vendee itself and the warehouse, end
	 * unit and end warehouse its row names (a box row keeps the one its vendee row had).
	 */
	private List<BigDecimal> getReceiveUnitIds(BigDecimal vendeeId) {
		List<BigDecimal> ids = new ArrayList<BigDecimal>();
		// The vendee id is always in the list, so boxes received by the vendee itself match. Ids
		// can repeat; contains() does not mind. Example: vendee 10 with vendee warehouse 21 and
		// RCV_UNIT_ID 21 gives 10, 21, 21.
		ids.add(vendeeId);
		// A DataRow copy is read for each row, so vendeeDataSet's current row does not move.
		DataRow row = new DataRow(this.vendeeDataSet);
		for (int i = 0; i < this.vendeeDataSet.rowCount(); i++) {
			this.vendeeDataSet.getDataRow(i, row);
			if (vendeeId.equals(row.getBigDecimal("VENDEE_ID"))) {
				for (String column : new String[] { "VDE_WAREH_ID", "END_UNIT_ID", "END_WAREH_ID", "RCV_UNIT_ID" }) {
					if (!row.isNull(column))
						ids.add(row.getBigDecimal(column));
				}
			}
		}
		return ids;
	}

	/**
	 * Deletes the box rows received by a shop (by its id) or, for sales contracts, by a vendee's
	 * units, and rebuilds the receiving unit summary. The caller lifts the box filter first.
	 */
	private void removeRowsByRcvUnit(BigDecimal unitId) {
		// Outside SLC mode the id is a shop id, which is itself the RCV_UNIT_ID of that shop's
		// boxes.
		List<BigDecimal> ids = this.slcMode ? getReceiveUnitIds(unitId) : Arrays.asList(unitId);
		// Backwards, because deleteRow moves the following rows up.
		for (int i = this.adpBoxDataSet.rowCount() - 1; i >= 0; i--) {
			this.adpBoxDataSet.goToRow(i);
			if (ids.contains(this.adpBoxDataSet.getBigDecimal("RCV_UNIT_ID")))
				this.adpBoxDataSet.deleteRow();
		}
		// The per-unit summary is rebuilt; this does nothing unless grouping is on.
		rebuildReceiveRows(true, false);
	}

	/** With all, every box row passes the box filter; the box rows are then filtered again. */
	private void refilterByMode(boolean all) {
		this.filterByMode = all;
		// refilter runs AdpBoxDataSetRowFilterListener again over every row.
		this.adpBoxDataSet.refilter();
	}

	/**
	 * The criteria of the box allocation plans (ADP_KIND BA) the user may open: only the user's own
	 * unless ADMEASURE_PLAN_SHARED_BETWEEN_USERS, and only the plan adpNum when it is not empty.
	 */
	private void buildPlanFilter(HashMap<String, Object> params, String adpNum) {
		ConditionTree tree = new ConditionTree();
		tree.setRoot(new ConditionJointNode("AND"));
		ConditionLeafNode node = new ConditionLeafNode("ADP_KIND", 22, "=");
		node.setString("BA");
		tree.addChildLast(tree.getRoot(), node);
		if (!BoolStr.getBoolean(SysParameterHelper.getValue("ADMEASURE_PLAN_SHARED_BETWEEN_USERS"))) {
			node = new ConditionLeafNode("OPR_ID", 1, "=");
			node.setNumber((BigDecimal) Consumer.getDefaultConsumer().getEnv("USER_ID"));
			tree.addChildLast(tree.getRoot(), node);
		}
		if (adpNum.length() > 0) {
			node = new ConditionLeafNode("ADP_NUM", 22, "=");
			node.setString(adpNum);
			tree.addChildLast(tree.getRoot(), node);
		}
		// All conditions sit under one AND root, passed to the server under the key filter.
		params.put("filter", tree);
	}

	/** The contract types listed: those whose BXI_ENABLED matches the box-item check box. */
	private void buildBxiEnabledFilter(HashMap<String, Object> params, ContractType type) {
		ConditionTree tree = new ConditionTree();
		tree.setRoot(new ConditionJointNode("AND"));
		ConditionLeafNode node = new ConditionLeafNode("BXI_ENABLED", 22, "=");
		// BXI_ENABLED is compared with the string BoolStr makes from the check box.
		node.setString(BoolStr.getString(this.bxiEnabledCheck.isSelected()));
		tree.addChildLast(tree.getRoot(), node);
		params.put("filter", tree);
	}

	/** Credit minus debit of the unit's current account of type PS_CA_TYPE (zero without one). */
	private BigDecimal getAccountBalance(BigDecimal unitId) {
		VariantHolder accounts = new VariantHolder();
		accounts.value = new TransientRecordSet();
		VariantHolder message = new VariantHolder();
		// A remote failure is rethrown unchecked, so it can leave rebuildReceiveRows, which does
		// not declare exceptions.
		try {
			if (!new RMIProxy(Consumer.getDefaultConsumer().getSession())
					.newStub(CurrentAccount.class).get(new Object[] { this.ownerId, unitId, this.psCaType },
					accounts, message))
				throw new RemoteException((String) message.value);
		} catch (RemoteException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		RecordSet rs = (RecordSet) accounts.value;
		if (rs.recordCount() == 0)
			return BigDecimal.ZERO;
		// Example: CR_BAL 500 and DB_BAL 120 give 380.
		return rs.getRecord(0).getField("CR_BAL").getNumber().subtract(rs.getRecord(0).getField("DB_BAL").getNumber());
	}

	/** An empty row of the data set of that type with its unique key columns, for locate(). */
	private DataRow createKeyRow(DataSetType type) {
		switch (type) {
		case ADP_VDE:
			return new DataRow(this.vendeeDataSet, new String[] { "VENDEE_ID" });
		case ADP_SHOP:
			return new DataRow(this.shopDataSet, new String[] { "SHOP_ID" });
		case ADP_BOX:
			return new DataRow(this.adpBoxDataSet, new String[] { "BOX_CODE" });
		default:
			throw new IllegalArgumentException(type.toString());
		}
	}

	/** Whether the user may allocate boxes (privilege BOX_ALLOCATE). */
	private void checkUserPermission() throws Exception {
		// Runs in the worker thread on first open; a false result closes the frame in the open
		// hook.
		this.hasPermission = SysUserPaHelper.validate(null, "BOX_ALLOCATE", Global.UNKNOWN_ID, new VariantHolder());
	}

	/** The server reads PROGRESS as "T" (deduct from the contracts at once) or "F". */
	private void putProgressParams(HashMap params) {
		params.put("PROGRESS", BoolStr.getString(this.checkBox5.isSelected()));
	}

	/**
	 * Loads the box when BOX_CODE is set. The box must exist and share the check box's box-item
	 * mode; its product class, product and total quantity are then copied onto the row. Empty
	 * input clears the code and the receiving unit.
	 */
	private class AdpBoxDataSetBoxCodeColumnChangeListener extends
			com.borland.dx.dataset.ColumnChangeAdapter {

		public void validate(com.borland.dx.dataset.DataSet aDataSet,
				com.borland.dx.dataset.Column aColumn,
				com.borland.dx.dataset.Variant aVariant) throws Exception {
			if (aVariant.getString().length() == 0) {
				aVariant.setNull(Variant.ASSIGNED_NULL);
				aDataSet.setAssignedNull("RCV_UNIT_NUM");

				boxRecord = null;
			} else {
				try {
					com.jalratro.econnect.rmi.RMIProxy proxy = new com.jalratro.econnect.rmi.RMIProxy(
							com.jalratro.econnect.client.Consumer.getDefaultConsumer()
									.getSession());

					Box box = proxy.newStub(Box.class);

					com.jalratro.econnect.dataformat.VariantHolder recordSetsHolder = new com.jalratro.econnect.dataformat.VariantHolder();

					// Three slots, of which only 0 and 1 are prepared; slot 0 returns the box
					// record.
					recordSetsHolder.value = new com.jalratro.econnect.dataformat.TransientRecordSet[3];

					((com.jalratro.econnect.dataformat.RecordSet[]) recordSetsHolder.value)[0] =
					new com.jalratro.econnect.dataformat.TransientRecordSet();
					((com.jalratro.econnect.dataformat.RecordSet[]) recordSetsHolder.value)[1] =
					new com.jalratro.econnect.dataformat.TransientRecordSet();

					com.jalratro.econnect.dataformat.VariantHolder errorHolder = new com.jalratro.econnect.dataformat.VariantHolder();

					if (!box.get(aVariant.getString(), recordSetsHolder, errorHolder)) {
						throw new com.jalratro.econnect.session.RemoteException(
								(String) errorHolder.value);
					}

					boxRecord = ((com.jalratro.econnect.dataformat.RecordSet[]) recordSetsHolder.value)[0]
							.getRecord(0);

					// A box from the other box-item mode is refused with MSG_DOC_MUST_BE_OF_TYPE.
					if (!boxRecord.getField("BXI_ENABLED").getString().equals(
							BoolStr.getString(bxiEnabledCheck.isSelected()))) {
						throw new Exception(java.text.MessageFormat.format(
							DataModel.getDefault().getSentence("MSG_DOC_MUST_BE_OF_TYPE"),
							DataModel.getDefault().getCaption("BOX"),
							aVariant.getString(),
							DataModel.getDefault().getCaption("ADP_BOX")));
					}

					aDataSet.setBigDecimal("PROD_CLS_ID", boxRecord.getField(
						"PROD_CLS_ID").getNumber());
					aDataSet.setString("PROD_CLS_CODE", boxRecord.getField("PROD_CLS_CODE")
							.getString());
					aDataSet.setBigDecimal("PROD_ID", boxRecord.getField("PROD_ID").getNumber());
					aDataSet.setString("PROD_CODE", boxRecord.getField("PROD_CODE")
							.getString());
					aDataSet.setString("PROD_NAME", boxRecord.getField("PROD_NAME")
							.getString());
					aDataSet.setBigDecimal("TTL_QTY", boxRecord.getField("TTL_QTY").getNumber());
				} finally {
					// boxRecord is cleared on every path, so it never outlives the call.
					boxRecord = null;
				}
			}
		}
	} // End of AdpBoxDataSetBoxCodeColumnChangeListener

	private enum ContractType {
		SLC_TYPE, IBC_TYPE
	}

	/**
	 * Reloads the plan combo in the background, then selects by mode: 0 or 3 pick the first plan
	 * (index 1), 1 the last plan, 2 the plan named selected, and any other mode the blank entry.
	 * With no plans, every mode ends on the blank entry. Nothing happens while the worker is busy.
	 */
	private void refreshPlanList(final byte mode, final String selected) {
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
					if (!new RMIProxy(Consumer
							.getDefaultConsumer().getSession())
							.newStub(AdmeasurePlan.class).list(params,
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
				wireWorker.setHook(null);
				wireWorker.setCorrector(null);
				wireWorker.setResumer(null);

				RecordSet data = (RecordSet) result;
				int count = data.recordCount();
				Vector planItems = new Vector();
				// Entry 0 stays blank, so index 0 means no plan.
				planItems.add("");
				for (int i = 0; i < count; i++) {
					planItems.add(data.getRecord(i).getField("ADP_NUM")
							.toString());
				}

				planComboBox.setModel(new DefaultComboBoxModel(planItems));

				// Example: three plans give the items blank, P1, P2, P3. Mode 1 selects index 3
				// (P3) and mode 0 selects P1. Each selection fires the combo's action listener,
				// which runs the refresh that loads the plan.
				if ((this.mode == 0 && count > 0)
						|| (this.mode == 3 && count > 0))
					planComboBox.setSelectedIndex(1);
				else if (this.mode == 1)
					planComboBox.setSelectedIndex(count);
				else if (this.mode == 2)
					planComboBox.setSelectedItem(selected);
				else
					planComboBox.setSelectedIndex(0);

				loadData();
			}
		}
		this.wireWorker.setHook(new PlanHook(mode, selected));
		this.wireWorker.start();
	}

	/**
	 * Lists the IBC types for the current box-item mode and replaces the rows of ibcTypeDataSet,
	 * which feeds the IBC pick list and DocTypeControl.
	 */
	private void loadIbcList() throws Exception {
		HashMap<String, Object> params = new HashMap<String, Object>();
		buildBxiEnabledFilter(params, ContractType.IBC_TYPE);
		VariantHolder errorHolder = new VariantHolder();
		VariantHolder outputHolder = new VariantHolder();
		outputHolder.value = new TransientRecordSet();
		if (!new RMIProxy(Consumer.getDefaultConsumer().getSession())
				.newStub(IbcType.class).list(params, outputHolder, errorHolder)) {
			throw new RemoteException((String) errorHolder.value);
		}
		RecordSet list = (RecordSet) outputHolder.value;
		this.ibcTypeDataSet.empty();
		DataSetHelper.loadFromRecordSet(this.ibcTypeDataSet, list);
	}

	/**
	 * The SLC counterpart of loadIbcList, filling slcTypeDataSet.
	 */
	private void loadSlcList() throws Exception {
		HashMap<String, Object> params = new HashMap<String, Object>();
		buildBxiEnabledFilter(params, ContractType.SLC_TYPE);
		VariantHolder errorHolder = new VariantHolder();
		VariantHolder outputHolder = new VariantHolder();
		outputHolder.value = new TransientRecordSet();
		if (!new RMIProxy(Consumer.getDefaultConsumer().getSession())
				.newStub(SlcType.class).list(params, outputHolder, errorHolder)) {
			throw new RemoteException((String) errorHolder.value);
		}
		RecordSet list = (RecordSet) outputHolder.value;
		this.slcTypeDataSet.empty();
		DataSetHelper.loadFromRecordSet(this.slcTypeDataSet, list);

	}

	private void rebuildIndexes() {
		// Rebuilds the UIDX$ index over each key column: VENDEE_ID in SLC mode, otherwise SHOP_ID,
		// and BOX_CODE in both. Dropping before each add lets this run after every load.
		// suppressEvents is restored to its earlier value, so a caller that already set it keeps
		// it set.
		boolean oldSe = this.suppressEvents;
		try {
			this.suppressEvents = true;
			if (this.slcMode) {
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

	private void initializeFrame(Object loaded) throws Exception {
		// Runs in the open hook after loadParameters. The plan list is reloaded later from the EDT
		// queue, so the plan combo is still empty here and its selected index below is -1.
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				refreshPlanList((byte) 0, "");
			}

		});

		// Type lists are loaded before the contract type combo is filled.
		checkBxiEnabled();

		Vector contractTypes = new Vector();
		contractTypes.add(new CodeValue("SLC_TYPE", DataModel.getDefault()
				.getCaption("SLC")));
		contractTypes.add(new CodeValue("IBC_TYPE", DataModel.getDefault()
				.getCaption("IBC")));
		// Index 0 is SLC_TYPE and index 1 IBC_TYPE; other code selects by these positions.
		this.contractTypeCombo.setModel(new DefaultComboBoxModel(contractTypes));

		if (this.initialized)
			this.bxiEnabledCheck.doClick();

		// The UI_BOX_ALLOCATE parameter holds KEY=VALUE pairs separated by ';'.
		String docType = "SLC";
		String bizType = "";
		if (this.planName != null && this.planName.trim().length() > 0) {
			// An entry with nothing after '=' is skipped. An entry with no '=' at all, or an empty
			// entry, has no value part and is skipped too.
			for (String entry : this.planName.split(";")) {
				// Only the part between the first and second '=' is used, so KEY=a=b yields a.
				// Example: DOC_TYPE=IBC;BIZ_TYPE=;X gives docType IBC and skips the other two
				// entries.
				String[] valueEntry = entry.split("=");
				if (valueEntry.length < 2 || valueEntry[1].trim().length() == 0) {
					continue;
				}
				if (valueEntry[0].equals("DOC_TYPE")) {
					docType = valueEntry[1];
				} else if (valueEntry[0].equals("BIZ_TYPE")) {
					bizType = valueEntry[1];
				} else if (valueEntry[0].equals("DDT_CNTR")
						&& !this.ddtCntrCheckBox.isSelected()
						&& BoolStr.getBoolean(valueEntry[1])) {
					// DDT_CNTR can turn the deduct check box on but never off.
					this.ddtCntrCheckBox.setSelected(true);
				}
			}
		}

		// The defaults are applied only while no plan is selected, and they do not count as
		// unsaved changes.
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

		// Filled once from the values of qtyFieldLabels, in HashMap order; when rows are already
		// there, nothing is added.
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

	/**
	 * Runs in the worker thread before initializeFrame; it reads the system parameters into fields
	 * and returns null.
	 */
	private Object loadParameters() throws Exception {
		this.salesDataPrivilegeField = SysParameterHelper
				.getValue("SALES_DATA_PRIVILEGE_FIELD");
		this.planName = SysParameterHelper.getValue("UI_BOX_ALLOCATE");
		this.psCaType = SysParameterHelper.getValue("PS_CA_TYPE");
		this.caInfoReversed = BoolStr.getBoolean((new PatternedCodeTable(
				SysParameterHelper.getValue("CA_INFO_REVERSED_VIEW")))
				.get(new String[] { "SLO" }, null));
		this.boxCodeRule = SysParameterHelper.getValue("BOX_CODE_MATCHING_RULE");
		this.boxCodePattern = Pattern.compile(this.boxCodeRule);
		String[] ptn = new String[] { "DOC_BOX" };
		// The device and the format file are looked up under the DOC_BOX pattern.
		this.collectorDevice = (new PatternedCodeTable(SysParameterHelper
				.getValue("DATA_COLLECTOR_DEVICE"))).get(ptn, null);
		this.collectorFormatFile = (new PatternedCodeTable(SysParameterHelper
				.getValue("DATA_COLLECTOR_FORMAT_FILE"))).get(ptn, null);
		this.deliverableWarehouseTypes = (new PatternedCodeTable(
				SysParameterHelper.getValue("DELIVERABLE_WAREHOUSE_TYPES")))
				.get(new String[] { "SLC" }, null);
		if (this.deliverableWarehouseTypes != null
				&& this.deliverableWarehouseTypes.length() > 0) {
			// '|' separators become ';'. Example: WH|SW becomes WH;SW. An empty or missing value
			// falls back to WH.
			this.deliverableWarehouseTypes = this.deliverableWarehouseTypes
					.replaceAll("\\|", ";");
		} else {
			this.deliverableWarehouseTypes = "WH";
		}
		this.unitType = (new PatternedCodeTable(SysParameterHelper
				.getValue("RECEIVABLE_WAREHOUSE_TYPES"))).get(
				new String[] { "SLC" }, null);
		if (this.unitType != null && this.unitType.length() > 0) {
			// The same conversion and default for the receivable types.
			this.unitType = this.unitType.replaceAll("\\|", ";");
		} else {
			this.unitType = "WH";
		}
		return null;
	}

	private void updateContractType() {
		// Derives slcMode from the contract type combo's selected code.
		this.slcMode = ((CodeValue) this.contractTypeCombo.getSelectedItem())
				.code.toString().equals("SLC_TYPE");
	}

	private void checkBxiEnabled() {
		// Reloads both type lists. When a plan is selected, it reads that plan's BXI_ENABLED
		// through a list filtered to its number; a mismatch with the check box is settled by
		// clicking it, after enabling it, since a loaded plan disables it. Errors are shown, not
		// thrown.
		try {
			loadSlcList();
			loadIbcList();

			if (this.planComboBox.getSelectedIndex() <= 0)
				return;
			HashMap<String, Object> params = new HashMap<String, Object>();
			this.buildPlanFilter(params, this.planComboBox.getSelectedItem()
					.toString());
			VariantHolder errorHolder = new VariantHolder();
			VariantHolder outputHolder = new VariantHolder();
			outputHolder.value = new TransientRecordSet();
			if (!new RMIProxy(Consumer.getDefaultConsumer()
					.getSession()).newStub(AdmeasurePlan.class).list(params,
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
		// Sends the current summary row to the CA panel: the unit is VDE_FSCL_UNIT_ID when set,
		// else RCV_UNIT_ID, and the account type is PS_CA_TYPE.
		if (this.autoRefreshCheckBox.isSelected()) {
			BigDecimal caUnitId;
			BigDecimal vdeFsclUnitId = this.allocDataSet
					.isNull("VDE_FSCL_UNIT_ID") ? null : this.allocDataSet
					.getBigDecimal("VDE_FSCL_UNIT_ID");
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("UNIT_ID", this.ownerId);
			params.put("CA_ID", null);
			caUnitId = vdeFsclUnitId == null ? this.allocDataSet
					.getBigDecimal("RCV_UNIT_ID") : vdeFsclUnitId;
			params.put("CA_UNIT_ID", caUnitId);
			params.put("CA_TYPE", this.psCaType);
			this.caInfoPanel.sendEvent(params);
		}
	}

	private void loadData() {
		// Recomputes which actions and header controls are enabled from changed, the plan
		// selection and the row counts. Off the EDT it does nothing.
		if (!SwingUtilities.isEventDispatchThread())
			return;
		// Each action is first flipped and then set, so an enabled property change always fires,
		// even when the final value equals the old one.
		this.newAction.setEnabled(!this.newAction.isEnabled());
		this.newAction.setEnabled(!this.changed);
		this.saveAction.setEnabled(!this.saveAction.isEnabled());
		this.saveAction.setEnabled(this.changed);
		this.cancelAction.setEnabled(!this.cancelAction.isEnabled());
		this.cancelAction.setEnabled(this.changed);
		// Header fields are editable only with no plan loaded (blank entry or no selection).
		boolean bnolock = (this.planComboBox.getSelectedIndex() <= 0);
		this.warehNumField.setEditable(bnolock);
		this.filterButton.setEnabled(bnolock);
		this.slcTypeCombo.setEnabled(bnolock);
		this.ibcTypeCombo.setEnabled(bnolock);
		this.contractTypeCombo.setEnabled(bnolock);
		// Only the blank entry disables refresh and remove; with no selection at all (-1) they
		// follow changed as for a loaded plan.
		if (this.planComboBox.getSelectedIndex() == 0) {
			this.refreshAction.setEnabled(false);
			this.removeAction.setEnabled(false);
		} else {
			this.refreshAction.setEnabled(!this.refreshAction.isEnabled());
			this.refreshAction.setEnabled(!this.changed);
			this.removeAction.setEnabled(!this.changed);
		}

		// Generating needs a loaded plan with nothing unsaved.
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

		// A box row can be added only once the header has a delivery warehouse and a contract
		// type.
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

		// A loaded plan with unsaved changes locks the plan combo, so switching plans cannot drop
		// those changes.
		this.planComboBox.setEnabled(true);
		if (this.changed && this.planComboBox.getSelectedIndex() > 0) {
			this.planComboBox.setEnabled(false);
		}
	}

	private void rebuildReceiveRows(boolean rebuild, boolean minimize) {
		// Keeps allocDataSet at one row per receiving unit, with the box quantity total, the box
		// count (box-item mode) and, in SLC mode, the credit balance. It does nothing unless
		// grouping is on. minimize deletes the current summary row once no boxes are left; rebuild
		// starts over from every box row; otherwise only adpBoxDataSet's current row is added.
		if (!this.unitSummaryCheckBox.isSelected()) {
			return;
		}

		StorageDataSet adp = this.adpBoxDataSet;

		try {
			// allocDataSet is built with insert and delete locked, so each is switched on only for
			// these changes and off again in finally.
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
			// Example with rebuild: boxes A (S1, qty 10), B (S1, qty 5) and C (S2, qty 7) give S1
			// with RCV_QTY_SUM 15 and RCV_BOX_SUM 2, and S2 with 7 and 1.
			int rowCount = rebuild ? adp.rowCount() : 1;
			for (int i = 0; i < rowCount; i++) {
				if (rebuild) {
					adp.goToRow(i);
				}
				// Boxes without a receiving unit are left out of the totals.
				if (!adp.isNull("RCV_UNIT_NUM")
						&& adp.getString("RCV_UNIT_NUM").length() != 0) {
					key.setString("RCV_UNIT_NUM", adp.getString("RCV_UNIT_NUM"));
					// locate moves to the unit's existing row. Only when none exists is a row
					// inserted and seeded by copyTo, which copies the columns both sets share.
					if (this.allocDataSet.rowCount() == 0
							|| !this.allocDataSet.locate(key, Locate.FIRST)) {
						this.allocDataSet.insertRow(false);
						adp.copyTo(this.allocDataSet);
						this.allocDataSet.setBigDecimal("RCV_QTY_SUM", adp
								.getBigDecimal("TTL_QTY"));
						if (this.boxCountFlag) {
							this.allocDataSet.setBigDecimal("RCV_BOX_SUM",
									BigDecimal.ONE);
						}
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
			this.suppressEvents = false;
		}
		// Refiltered so the box list follows the summary row that is now current.
		adp.refilter();
	}

	private void updateColumnVisibility() {
		// The RCV_UNIT pair and the eight vendee, vendee warehouse, end unit and end warehouse
		// columns get opposite settings, except while grouped, when both groups get 0. Rebinding
		// the table at the end makes it rebuild its columns.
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
		// Precondition for adding any line: a delivery warehouse in the text field and a type
		// chosen in the combo of the current mode. It throws ColumnRequiredException naming the
		// control that needs a value.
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

	private CloseAction closeAction = new CloseAction();

	private RefreshAction refreshAction = new RefreshAction();

	private ResultNewAction resultNewAction = new ResultNewAction();

	private NewAction newAction = new NewAction();

	private SaveAction saveAction = new SaveAction();

	private CancelAction cancelAction = new CancelAction();

	private RemoveAction removeAction = new RemoveAction();

	private GenerateAction generateAction = new GenerateAction();

	private PerspectiveAction perspectiveAction = new PerspectiveAction();

	private VendeeNewAction vendeeNewAction = new VendeeNewAction();

	private VendeeBatchAction vendeeBatchAction = new VendeeBatchAction();

	private VendeeDeleteAction vendeeDeleteAction = new VendeeDeleteAction();

	private VendeeClearAction vendeeClearAction = new VendeeClearAction();

	private ShopNewAction shopNewAction = new ShopNewAction();

	private ShopBatchAction shopBatchAction = new ShopBatchAction();

	private ShopDeleteAction shopDeleteAction = new ShopDeleteAction();

	private ShopClearAction shopClearAction = new ShopClearAction();

	private StockRefreshAction stockRefreshAction = new StockRefreshAction();

	private StockSelectAction stockSelectAction = new StockSelectAction();

	private StockSelectAllAction stockSelectAllAction = new StockSelectAllAction();

	private ResultDeleteAction resultDeleteAction = new ResultDeleteAction();

	private ResultClearAction resultClearAction = new ResultClearAction();

	private JButton optionButton;

	private boolean initialized = false;

	/**
	 * Shared by vendeeDataSet, shopDataSet and adpBoxDataSet. Any data change outside a suppressed
	 * or allocating phase marks the plan changed and refreshes the toolbar.
	 */
	private class AdpBoxDataSetDataChangeListener extends DataChangeAdapter {
		@Override
		public void dataChanged(DataChangeEvent e) {
			if (!suppressEvents && !allocating) {
				changed = true;
				loadData();
			}
		}
	} // End of AdpBoxDataSetDataChangeListener

	/**
	 * Validates box rows on add and update, and trims the summary after deletes; allocations and
	 * suppressed phases skip it.
	 */
	private class AdpBoxDataSetEditListener extends
			com.borland.dx.dataset.EditAdapter {

		public void adding(com.borland.dx.dataset.DataSet aDataSet,
				com.borland.dx.dataset.ReadWriteRow row) throws Exception {
			if (!suppressEvents && !allocating) {
				validateRow(aDataSet, row, null);
			}
		}

		public void deleted(com.borland.dx.dataset.DataSet aDataSet) {
			// After a delete, the current summary row is removed once no boxes remain.
			if (!suppressEvents && !aDataSet.isEditingNewRow()) {
				rebuildReceiveRows(false, true);
			}
		}

		@Override
		public void deleting(com.borland.dx.dataset.DataSet aDataSet) throws Exception {
		}

		public void updating(com.borland.dx.dataset.DataSet aDataSet,
				com.borland.dx.dataset.ReadWriteRow row1,
				com.borland.dx.dataset.ReadRow row2) throws Exception {
			if (!suppressEvents && !allocating) {
				validateRow(aDataSet, row1, row2);
			}
		}
	} // End of AdpBoxDataSetEditListener

	/**
	 * Resolves a box row's end unit among the VE units under its vendee, then clears the end
	 * warehouse.
	 */
	private class AdpBoxDataSetEndUnitNumColumnChangeListener extends
			com.borland.dx.dataset.ColumnChangeAdapter {

		public void validate(com.borland.dx.dataset.DataSet aDataSet,
				com.borland.dx.dataset.Column aColumn,
				com.borland.dx.dataset.Variant aVariant) throws Exception {
			if (aVariant.getString().length() == 0) {
				aVariant.setNull(Variant.ASSIGNED_NULL);

				aDataSet.setAssignedNull("END_UNIT_ID");
				aDataSet.setAssignedNull("END_UNIT_NAME");

				aDataSet.setAssignedNull("END_WAREH_ID");
				aDataSet.setAssignedNull("END_WAREH_NUM");
				aDataSet.setAssignedNull("END_WAREH_NAME");
			} else {
				java.math.BigDecimal vendeeId = aDataSet.getBigDecimal("VENDEE_ID");

				if (vendeeId == null || vendeeId.intValue() == 0) {
					throw new Exception(java.text.MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
						DataModel.getDefault().getCaption("VENDEE.VENDEE_NUM")));
				}

				if (endUnitRecord == null
						|| !endUnitRecord.getField("UNIT_NUM").getString().equals(
								aVariant.getString())) {
					com.jalratro.econnect.dataformat.VariantHolder recordSetsHolder = new com.jalratro.econnect.dataformat.VariantHolder();

					recordSetsHolder.value = new com.jalratro.econnect.dataformat.TransientRecordSet();

					com.jalratro.econnect.dataformat.VariantHolder errorHolder = new com.jalratro.econnect.dataformat.VariantHolder();

					try {
						if (!SysUnitHelper.get(
							vendeeId,
							aVariant.toString(),
							"VE",
							true,
							BoxAllocateFrame.this,
							recordSetsHolder,
							errorHolder)) {
							throw new Exception((String) errorHolder.value);
						}

						endUnitRecord = ((com.jalratro.econnect.dataformat.RecordSet) recordSetsHolder.value).getRecord(0);

						aVariant.setString(endUnitRecord.getField("UNIT_NUM").getString());
					} catch (Exception e) {
						throw new com.jalratro.workbench.clientdataset.DataAwareException(
								1004, e.getMessage(), aColumn);
					}
				}

				aDataSet.setBigDecimal("END_UNIT_ID", endUnitRecord.getField("UNIT_ID")
						.getNumber());
				aDataSet.setString("END_UNIT_NAME", endUnitRecord.getField("UNIT_NAME")
						.getString());

				aDataSet.setAssignedNull("END_WAREH_NUM");

				endUnitRecord = null;
			}
		}
	} // End of AdpBoxDataSetEndUnitNumColumnChangeListener

	/**
	 * Picker for a box row's end unit; it needs a vendee first.
	 */
	private class AdpBoxDataSetEndUnitNumColumnCustomEditListener implements
			com.borland.dx.dataset.ColumnCustomEditListener {

		public com.borland.dx.dataset.Variant customEdit(
				com.borland.dx.dataset.DataSet aDataSet,
				com.borland.dx.dataset.Column aColumn) {
			java.math.BigDecimal vendeeId = aDataSet.getBigDecimal("VENDEE_ID");

			if (vendeeId == null || vendeeId.intValue() == 0) {
				JOptionPane.showMessageDialog(BoxAllocateFrame.this,
						java.text.MessageFormat.format(
							DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
							DataModel.getDefault().getCaption("VENDEE.VENDEE_NUM")),
						getTitle(),
						0);

				return null;
			}

			com.jalratro.econnect.dataformat.RecordSet recordSet = SysOwnerUnitSelectDialog
					.select(BoxAllocateFrame.this, vendeeId,
							"VE", null, false, true);

			if (recordSet != null) {
				endUnitRecord = recordSet.getRecord(0);

				com.borland.dx.dataset.Variant variant = new com.borland.dx.dataset.Variant(
						16);

				variant.setString(endUnitRecord.getField("UNIT_NUM").getString());

				return variant;
			} else {
				return null;
			}
		}
	} // End of AdpBoxDataSetEndUnitNumColumnCustomEditListener

	/**
	 * Resolves a box row's end warehouse under its end unit, among the receivable types.
	 */
	private class AdpBoxDataSetEndWarehNumColumnChangeListener extends
			com.borland.dx.dataset.ColumnChangeAdapter {

		public void validate(com.borland.dx.dataset.DataSet aDataSet,
				com.borland.dx.dataset.Column aColumn,
				com.borland.dx.dataset.Variant aVariant) throws Exception {
			if (aVariant.getString().length() == 0) {
				aVariant.setNull(Variant.ASSIGNED_NULL);

				aDataSet.setAssignedNull("END_WAREH_ID");
				aDataSet.setAssignedNull("END_WAREH_NAME");
			} else {
				java.math.BigDecimal endUnitId = aDataSet.getBigDecimal("END_UNIT_ID");

				if (endUnitId == null || endUnitId.intValue() == 0) {
					throw new Exception(java.text.MessageFormat.format(
						DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
						DataModel.getDefault().getCaption("END_UNIT.END_UNIT_NUM")));
				}

				if (endWarehRecord == null
						|| !endWarehRecord.getField("UNIT_NUM").getString().equals(aVariant.getString())) {
					com.jalratro.econnect.dataformat.VariantHolder recordSetsHolder = new com.jalratro.econnect.dataformat.VariantHolder();

					recordSetsHolder.value = new com.jalratro.econnect.dataformat.TransientRecordSet();

					com.jalratro.econnect.dataformat.VariantHolder errorHolder = new com.jalratro.econnect.dataformat.VariantHolder();

					try {
						if (!SysUnitHelper.get(endUnitId, aVariant.toString(), unitType,
								true, BoxAllocateFrame.this, recordSetsHolder, errorHolder)) {
							throw new Exception((String) errorHolder.value);
						}

						endWarehRecord = ((com.jalratro.econnect.dataformat.RecordSet) recordSetsHolder.value).getRecord(0);

						aVariant.setString(endWarehRecord.getField("UNIT_NUM").getString());
					} catch (Exception e) {
						throw new com.jalratro.workbench.clientdataset.DataAwareException(
								1004, e.getMessage(), aColumn);
					}
				}

				aDataSet.setBigDecimal("END_WAREH_ID", endWarehRecord.getField("UNIT_ID")
						.getNumber());
				aDataSet.setString("END_WAREH_NAME", endWarehRecord.getField("UNIT_NAME")
						.getString());

				endWarehRecord = null;
			}
		}
	} // End of AdpBoxDataSetEndWarehNumColumnChangeListener

	/**
	 * Picker for a box row's end warehouse; it needs an end unit first.
	 */
	private class AdpBoxDataSetEndWarehNumColumnCustomEditListener implements
			com.borland.dx.dataset.ColumnCustomEditListener {

		public com.borland.dx.dataset.Variant customEdit(
				com.borland.dx.dataset.DataSet aDataSet,
				com.borland.dx.dataset.Column aColumn) {
			java.math.BigDecimal endUnitId = aDataSet.getBigDecimal("END_UNIT_ID");

			if (endUnitId == null || endUnitId.intValue() == 0) {
				JOptionPane.showMessageDialog(BoxAllocateFrame.this,
						java.text.MessageFormat.format(
							DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
							DataModel.getDefault().getCaption("END_UNIT.END_UNIT_NUM")),
						getTitle(),
						0);

				return null;
			}

			com.jalratro.econnect.dataformat.RecordSet recordSet = SysOwnerUnitSelectDialog
					.select(BoxAllocateFrame.this, endUnitId, unitType, null,
							false, true);

			if (recordSet != null) {
				endWarehRecord = recordSet.getRecord(0);

				com.borland.dx.dataset.Variant variant = new com.borland.dx.dataset.Variant(
						16);

				variant.setString(endWarehRecord.getField("UNIT_NUM").getString());

				return variant;
			} else {
				return null;
			}
		}
	} // End of AdpBoxDataSetEndWarehNumColumnCustomEditListener

	/**
	 * Resolves the receiving unit set on a box row. Outside SLC mode it adds the unit to the shop
	 * list when it is missing there.
	 */
	private class AdpBoxDataSetRcvUnitNumColumnChangeListener extends
			com.borland.dx.dataset.ColumnChangeAdapter {

		public void validate(com.borland.dx.dataset.DataSet aDataSet,
				com.borland.dx.dataset.Column aColumn,
				com.borland.dx.dataset.Variant aVariant) {
			// Only a new row or an allocation is checked here; other edits of an existing row are
			// accepted as they are.
			if (!allocating && !aDataSet.isEditingNewRow()) {
				return;
			}

			if (aVariant.getString().length() == 0) {
				aVariant.setNull(Variant.ASSIGNED_NULL);

				aDataSet.setAssignedNull("RCV_UNIT_ID");
				aDataSet.setAssignedNull("RCV_UNIT_NAME");
			} else {
				com.jalratro.econnect.dataformat.VariantHolder recordSetsHolder = new com.jalratro.econnect.dataformat.VariantHolder();
				com.jalratro.econnect.dataformat.VariantHolder errorHolder = new com.jalratro.econnect.dataformat.VariantHolder();

				// SLC mode resolves nothing here; the unit there comes from the vendee columns.
				if (!slcMode) {
					// The delivery warehouse cannot receive, so the row's unit id and number are
					// cleared after a warning.
					if (aVariant.getString().trim().equals(
							warehNumField.getText().trim())) {
						JOptionPane
								.showMessageDialog(
									BoxAllocateFrame.this,
									java.text.MessageFormat.format(
										DataModel.getDefault()
												.getSentence("MSG_VALUE1_MUST_BE_UNEQUAL_TO_VALUE2"),
										DataModel.getDefault().getCaption("RCV_WAREH"),
										DataModel.getDefault().getCaption("DELIV_WAREH")),
									getTitle(),
									0);
						aDataSet.setAssignedNull("RCV_UNIT_ID");
						aDataSet.setAssignedNull("RCV_UNIT_NUM");
						return;
					}

					recordSetsHolder.value = new com.jalratro.econnect.dataformat.TransientRecordSet();

					try {
						if (!SysUnitHelper.get(ownerId, aVariant.toString(), unitType,
								true, BoxAllocateFrame.this, recordSetsHolder, errorHolder)) {
							throw new Exception((String) errorHolder.value);
						}

						currentShopRecord = ((com.jalratro.econnect.dataformat.RecordSet) recordSetsHolder.value).getRecord(0);
						aVariant.setString(currentShopRecord.getField("UNIT_NUM").getString());
					} catch (Exception e) {
						throw new com.jalratro.workbench.clientdataset.DataAwareException(
								1004, e.getMessage(), aColumn);
					}

					aDataSet.setBigDecimal("RCV_UNIT_ID", currentShopRecord.getField(
						"UNIT_ID").getNumber());
					aDataSet.setString("RCV_UNIT_NAME", currentShopRecord.getField(
						"UNIT_NAME").getString());

					// A unit used as receiver but missing from the shop list is added to
					// shopDataSet by number. Setting SHOP_NUM runs the shop listeners, which look
					// up its id, name and weight.
					DataRow row = new DataRow(shopDataSet, "SHOP_ID");
					row.setBigDecimal("SHOP_ID", currentShopRecord.getField("UNIT_ID")
							.getNumber());

					if (!shopDataSet.locate(row, Locate.FIRST)) {
						shopDataSet.insertRow(false);
						shopDataSet.setString("SHOP_NUM", aVariant.toString());
					}

					currentShopRecord = null;
				}
			}
		}
	} // End of AdpBoxDataSetRcvUnitNumColumnChangeListener

	/** Builds the data sets and the layout (buildUi); the frame listener loads the plans when it opens. */
	public BoxAllocateFrame() throws Exception {
		setBounds(0, 0, 720, 540);
		// Closing goes through ThisInternalFrameListener, so unsaved changes can be saved first.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addInternalFrameListener(new ThisInternalFrameListener());
		buildUi();
		pack();
	}

	private void buildUi() throws Exception {
		slcTypeDataSet = new StorageDataSet();
		ibcTypeDataSet = new StorageDataSet();
		// adpDataSet and headerDataSet name the same set.
		adpDataSet = headerDataSet = new StorageDataSet();
		qtyTypeDataSet = new StorageDataSet();
		{
			// String columns (data type 16).
			Column qtyTypeColumn = new Column();
			qtyTypeColumn.setDataType(Variant.STRING);
			qtyTypeColumn.setPrecision(15);
			qtyTypeColumn.setColumnName("QTY_TYPE");

			Column qtyNameColumn = new Column();
			qtyNameColumn.setDataType(Variant.STRING);
			qtyNameColumn.setPrecision(20);
			qtyNameColumn.setColumnName("QTY_NAME");

			qtyTypeDataSet.setColumns(new Column[] { qtyTypeColumn, qtyNameColumn });
		}

		{
			Column unitIdColumn = new Column();
			unitIdColumn.setModel("ADP.UNIT_ID");
			Column adpNumColumn = new Column();
			adpNumColumn.setModel("ADP.ADP_NUM");
			Column adpKindColumn = new Column();
			adpKindColumn.setModel("ADP.ADP_KIND");
			// 仓库行码。
			Column warehIdColumn = new Column();
			warehIdColumn.setModel("ADP.WAREH_ID");
			// 仓库编号。
			Column warehNumColumn = new Column();
			// Warehouse numbers are forced to upper case.
			warehNumColumn.setCharacterCase(CharacterCase.upperCase);
			warehNumColumn
					.addColumnCustomEditListener(new AdpDataSetWarehNumColumnCustomEditListener());
			warehNumColumn.addColumnChangeListener(new AdpDataSetWarehNumColumnChangeListener());
			warehNumColumn.setModel("WAREH.WAREH_NUM");
			// 仓库名称。
			Column warehNameColumn = new Column();
			warehNameColumn.setModel("WAREH.WAREH_NAME");
			Column slcTypeColumn = new Column();
			slcTypeColumn.addColumnChangeListener(new AdpDataSetSlcTypeColumnChangeListener());
			slcTypeColumn.setModel("ADP.SLC_TYPE");
			Column slcTypeDescColumn = new Column();
			slcTypeDescColumn.setModel("SLC_TYPE.SLC_TYPE_DESC");
			// A pick list over slcTypeDataSet: choosing a DESCRIPTION writes its SLC_TYPE into the
			// header, which fires the SLC type change listener. IBC_TYPE_DESC below works the same
			// way over ibcTypeDataSet.
			slcTypeDescColumn.setPickList(new PickListDescriptor(slcTypeDataSet,
					new String[] { "SLC_TYPE" },
					new String[] { "DESCRIPTION" }, new String[] { "SLC_TYPE" }, "DESCRIPTION", true));

			Column ibcTypeColumn = new Column();
			ibcTypeColumn.addColumnChangeListener(new AdpDataSetIbcTypeColumnChangeListener());
			ibcTypeColumn.setModel("ADP.IBC_TYPE");
			Column ibcTypeDescColumn = new Column();
			ibcTypeDescColumn.setModel("IBC_TYPE.IBC_TYPE_DESC");
			ibcTypeDescColumn.setPickList(new PickListDescriptor(ibcTypeDataSet,
					new String[] { "IBC_TYPE" },
					new String[] { "DESCRIPTION" }, new String[] { "IBC_TYPE" }, "DESCRIPTION", true));
			Column bxiEnabledColumn = new Column();
			bxiEnabledColumn.setModel("ADP.BXI_ENABLED");
			// 操作者行码。
			Column oprIdColumn = new Column();
			oprIdColumn.setModel("ADP.OPR_ID");
			// 操作时间。
			Column opTimeColumn = new Column();
			opTimeColumn.setModel("ADP.OP_TIME");
			// 备注。
			Column remarksColumn = new Column();
			remarksColumn.setModel("ADP.REMARKS");

			adpDataSet.setColumns(new Column[] { unitIdColumn, adpNumColumn, adpKindColumn, warehIdColumn,
					warehNumColumn, warehNameColumn, slcTypeColumn, slcTypeDescColumn, ibcTypeColumn,
					ibcTypeDescColumn, bxiEnabledColumn, oprIdColumn, opTimeColumn, remarksColumn });
		}
		// Allows the header row to be posted even when nothing in it has changed.
		adpDataSet.setPostUnmodifiedRow(true);
		adpDataSet.addEditListener(new AdpDataSetEditListener());
		adpDataSet.open();
		{
			vendeeDataSet = new StorageDataSet();
			{
				Column vendeeIdColumn = new Column();
				vendeeIdColumn.setModel("ADP_VDE.VENDEE_ID");
				vendeeIdColumn.setVisible(0);
				// 需求单位编号。
				Column vendeeNumColumn = new Column();
				vendeeNumColumn.setCustomEditable(true);
				vendeeNumColumn
						.addColumnCustomEditListener(new AdpVdeDataSetVendeeNumColumnCustomEditListener());
				vendeeNumColumn.addColumnChangeListener(new AdpVdeDataSetVendeeNumColumnChangeListener());
				vendeeNumColumn.setModel("VENDEE.VENDEE_NUM");
				// 需求单位名称。
				Column vendeeNameColumn = new Column();
				vendeeNameColumn.setEditable(false);
				vendeeNameColumn.setModel("VENDEE.VENDEE_NAME");
				Column vdeFsclUnitIdColumn = new Column();
				vdeFsclUnitIdColumn.setVisible(0);
				vdeFsclUnitIdColumn.setModel("PSC.VDE_FSCL_UNIT_ID");
				// 需求单位仓库行码。
				Column vdeWarehIdColumn = new Column();
				vdeWarehIdColumn.setModel("ADP_VDE.VDE_WAREH_ID");
				vdeWarehIdColumn.setVisible(0);
				// 需求单位仓库编号。
				Column vdeWarehNumColumn = new Column();
				vdeWarehNumColumn.setModel("VDE_WAREH.VDE_WAREH_NUM");
				vdeWarehNumColumn.setCustomEditable(true);
				vdeWarehNumColumn
						.addColumnCustomEditListener(new AdpVdeDataSetVdeWarehNumColumnCustomEditListener());
				vdeWarehNumColumn.addColumnChangeListener(new AdpVdeDataSetVdeWarehNumColumnChangeListener());
				// 需求单位仓库名称。
				Column vdeWarehNameColumn = new Column();
				vdeWarehNameColumn.setModel("VDE_WAREH.VDE_WAREH_NAME");
				vdeWarehNameColumn.setEditable(false);

				Column endUnitIdColumn = new Column();
				endUnitIdColumn.setModel("ADP_VDE.END_UNIT_ID");
				endUnitIdColumn.setVisible(0);
				Column endUnitNumColumn = new Column();
				endUnitNumColumn.setCustomEditable(true);
				endUnitNumColumn
						.addColumnCustomEditListener(new AdpVdeDataSetEndUnitNumColumnCustomEditListener());
				endUnitNumColumn.addColumnChangeListener(new AdpVdeDataSetEndUnitNumColumnChangeListener());
				endUnitNumColumn.setModel("END_UNIT.END_UNIT_NUM");
				Column endUnitNameColumn = new Column();
				endUnitNameColumn.setEditable(false);
				endUnitNameColumn.setModel("END_UNIT.END_UNIT_NAME");
				Column endWarehIdColumn = new Column();
				endWarehIdColumn.setModel("ADP_VDE.END_WAREH_ID");
				endWarehIdColumn.setVisible(0);
				Column endWarehNumColumn = new Column();
				endWarehNumColumn.setModel("END_WAREH.END_WAREH_NUM");
				endWarehNumColumn.setCustomEditable(true);
				endWarehNumColumn
						.addColumnCustomEditListener(new AdpVdeDataSetEndWarehNumColumnCustomEditListener());
				endWarehNumColumn.addColumnChangeListener(new AdpVdeDataSetEndWarehNumColumnChangeListener());
				Column endWarehNameColumn = new Column();
				endWarehNameColumn.setModel("END_WAREH.END_WAREH_NAME");
				endWarehNameColumn.setEditable(false);

				Column rcvUnitIdColumn = new Column();
				rcvUnitIdColumn.setModel("ADP_VDE.RCV_UNIT_ID");
				rcvUnitIdColumn.setVisible(0);

				Column rcvUnitNumColumn = new Column();
				rcvUnitNumColumn.setVisible(0);
				rcvUnitNumColumn.setModel("RCV_UNIT.RCV_UNIT_NUM");
				Column rcvUnitNameColumn = new Column();
				rcvUnitNameColumn.setVisible(0);
				rcvUnitNameColumn.setModel("RCV_UNIT.RCV_UNIT_NAME");

				Column weightColumn = new Column();
				weightColumn.setVisible(0);
				weightColumn.setModel("ADP_VDE.WEIGHT");

				vendeeDataSet.setColumns(new Column[] { vendeeIdColumn, vendeeNumColumn, vendeeNameColumn,
						vdeFsclUnitIdColumn, vdeWarehIdColumn, vdeWarehNumColumn, vdeWarehNameColumn,
						endUnitIdColumn, endUnitNumColumn, endUnitNameColumn, endWarehIdColumn,
						endWarehNumColumn, endWarehNameColumn, rcvUnitIdColumn, rcvUnitNumColumn,
						rcvUnitNameColumn, weightColumn });
			}
		}

		// vendeeDataSet shares the box set's data change listener, so vendee edits count as
		// unsaved changes too.
		vendeeDataSet.addEditListener(new AdpVendeeDataSetEditListener());
		vendeeDataSet.addDataChangeListener(new AdpBoxDataSetDataChangeListener());
		vendeeDataSet.open();
		shopDataSet = new StorageDataSet();
		{
			Column shopIdColumn = new Column();
			shopIdColumn.setModel("ADP_SHOP.SHOP_ID");
			shopIdColumn.setVisible(0);
			// 收货单位编号
			Column shopNumColumn = new Column();
			shopNumColumn.setCustomEditable(true);
			shopNumColumn
					.addColumnCustomEditListener(new AdpShopDataSetShopNumColumnCustomEditListener());
			shopNumColumn.addColumnChangeListener(new AdpShopDataSetShopNumColumnChangeListener());
			shopNumColumn.setModel("SHOP.SHOP_NUM");
			// 收货单位名称。
			Column shopNameColumn = new Column();
			shopNameColumn.setEditable(false);
			shopNameColumn.setModel("SHOP.SHOP_NAME");

			Column weightColumn = new Column();
			weightColumn.setModel("ADP_SHOP.WEIGHT");
			weightColumn.addColumnChangeListener(new AdpShopDataSetAdmWgtColumnChangeListener());

			shopDataSet.setColumns(new Column[] { shopIdColumn, shopNumColumn, shopNameColumn, weightColumn });
		}
		shopDataSet.addEditListener(new AdpShopDataSetEditListener());
		shopDataSet.addDataChangeListener(new AdpBoxDataSetDataChangeListener());
		shopDataSet.open();
		/**
		 * Stock
		 */
		stockDataSet = new StorageDataSet();
		{
			Column unitCodeColumn = new Column();
			unitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");
			unitCodeColumn.setVisible(0);
			Column unitNameColumn = new Column();
			unitNameColumn.setModel("SYS_UNIT.UNIT_NAME");
			unitNameColumn.setVisible(0);

			Column warehIdColumn = new Column();
			warehIdColumn.setVisible(0);
			warehIdColumn.setModel("WAREH_BST.WAREH_ID");
			Column warehNumColumn = new Column();
			warehNumColumn.setModel("WAREH.WAREH_NUM");
			Column warehNameColumn = new Column();
			warehNameColumn.setModel("WAREH.WAREH_NAME");

			Column boxCodeColumn = new Column();
			boxCodeColumn.setModel("WAREH_BST.BOX_CODE");
			Column prodClsIdColumn = new Column();
			prodClsIdColumn.setModel("BOX.PROD_CLS_ID");
			prodClsIdColumn.setVisible(0);

			Column prodClsCodeColumn = new Column();
			prodClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
			Column prodIdColumn = new Column();
			prodIdColumn.setModel("BOX.PROD_ID");
			prodIdColumn.setVisible(0);

			Column prodCodeColumn = new Column();
			prodCodeColumn.setModel("PRODUCT.PROD_CODE");
			Column prodNameColumn = new Column();
			prodNameColumn.setModel("PROD_CLS.PROD_NAME");

			Column bxiEnabledColumn = new Column();
			bxiEnabledColumn.setVisible(0);
			bxiEnabledColumn.setModel("WAREH_BST.BXI_ENABLED");

			Column stkOnHandColumn = new Column();
			stkOnHandColumn.setModel("WAREH_BST.STK_ON_HAND");
			Column qtyExpdColumn = new Column();
			qtyExpdColumn.setModel("WAREH_BST.QTY_EXPD");
			Column qtyInTranColumn = new Column();
			qtyInTranColumn.setModel("WAREH_BST.QTY_IN_TRAN");
			Column qtyBkdColumn = new Column();
			qtyBkdColumn.setModel("WAREH_BST.QTY_BKD");
			Column qtyCmtdColumn = new Column();
			qtyCmtdColumn.setModel("WAREH_BST.QTY_CMTD");

			stockDataSet.setColumns(new Column[] { unitCodeColumn, unitNameColumn, warehIdColumn, warehNumColumn,
					warehNameColumn, boxCodeColumn, prodClsIdColumn, prodClsCodeColumn, prodIdColumn,
					prodCodeColumn, prodNameColumn, bxiEnabledColumn, stkOnHandColumn, qtyExpdColumn,
					qtyInTranColumn, qtyBkdColumn, qtyCmtdColumn });
		}
		// Stock is read-only to the user; the select actions switch delete on briefly to drop the
		// rows they take.
		stockDataSet.setEnableDelete(false);
		stockDataSet.setEnableInsert(false);
		stockDataSet.setEditable(false);

		adpBoxDataSet = new StorageDataSet();
		{
			Column boxCodeColumn = new Column();
			boxCodeColumn.addColumnChangeListener(new AdpBoxDataSetBoxCodeColumnChangeListener());
			boxCodeColumn.setModel("ADP_BOX.BOX_CODE");
			Column prodClsIdColumn = new Column();
			prodClsIdColumn.setModel("BOX.PROD_CLS_ID");
			prodClsIdColumn.setVisible(0);
			Column prodClsCodeColumn = new Column();
			prodClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
			Column prodIdColumn = new Column();
			prodIdColumn.setModel("BOX.PROD_ID");
			prodIdColumn.setVisible(0);

			Column prodCodeColumn = new Column();
			prodCodeColumn.setModel("PRODUCT.PROD_CODE");
			Column prodNameColumn = new Column();
			prodNameColumn.setModel("PROD_CLS.PROD_NAME");

			Column rcvUnitIdColumn = new Column();
			rcvUnitIdColumn.setModel("ADP_BOX.RCV_UNIT_ID");
			rcvUnitIdColumn.setVisible(0);
			Column rcvUnitNumColumn = new Column();
			rcvUnitNumColumn.setModel("RCV_UNIT.RCV_UNIT_NUM");
			rcvUnitNumColumn.setCustomEditable(true);
			rcvUnitNumColumn
					.addColumnCustomEditListener(new AdpBoxDataSetRcvUnitNumColumnCustomEditListener());
			rcvUnitNumColumn.addColumnChangeListener(new AdpBoxDataSetRcvUnitNumColumnChangeListener());
			Column rcvUnitNameColumn = new Column();
			rcvUnitNameColumn.setModel("RCV_UNIT.RCV_UNIT_NAME");
			rcvUnitNameColumn.setEditable(false);

			// 需求单位行码。
			Column vendeeIdColumn = new Column();
			vendeeIdColumn.setModel("ADP_VDE.VENDEE_ID");
			vendeeIdColumn.setVisible(0);
			// 需求单位编号。
			Column vendeeNumColumn = new Column();
			vendeeNumColumn.setCustomEditable(true);
			vendeeNumColumn
					.addColumnCustomEditListener(new AdpBoxDataSetVendeeNumColumnCustomEditListener());
			vendeeNumColumn.addColumnChangeListener(new AdpBoxDataSetVendeeNumColumnChangeListener());
			vendeeNumColumn.setModel("VENDEE.VENDEE_NUM");
			// 需求单位名称。
			Column vendeeNameColumn = new Column();
			vendeeNameColumn.setEditable(false);
			vendeeNameColumn.setModel("VENDEE.VENDEE_NAME");

			// 需求单位仓库行码。
			Column vdeWarehIdColumn = new Column();
			vdeWarehIdColumn.setModel("ADP_VDE.VDE_WAREH_ID");
			vdeWarehIdColumn.setVisible(0);
			// 需求单位仓库编号。
			Column vdeWarehNumColumn = new Column();
			vdeWarehNumColumn.setModel("VDE_WAREH.VDE_WAREH_NUM");
			vdeWarehNumColumn.setCustomEditable(true);
			vdeWarehNumColumn
					.addColumnCustomEditListener(new AdpBoxDataSetVdeWarehNumColumnCustomEditListener());
			vdeWarehNumColumn.addColumnChangeListener(new AdpBoxDataSetVdeWarehNumColumnChangeListener());
			// 需求单位仓库名称。
			Column vdeWarehNameColumn = new Column();
			vdeWarehNameColumn.setModel("VDE_WAREH.VDE_WAREH_NAME");
			vdeWarehNameColumn.setEditable(false);

			Column endUnitIdColumn = new Column();
			endUnitIdColumn.setModel("ADP_VDE.END_UNIT_ID");
			endUnitIdColumn.setVisible(0);
			Column endUnitNumColumn = new Column();
			endUnitNumColumn.setCustomEditable(true);
			endUnitNumColumn
					.addColumnCustomEditListener(new AdpBoxDataSetEndUnitNumColumnCustomEditListener());
			endUnitNumColumn.addColumnChangeListener(new AdpBoxDataSetEndUnitNumColumnChangeListener());
			endUnitNumColumn.setModel("END_UNIT.END_UNIT_NUM");
			Column endUnitNameColumn = new Column();
			endUnitNameColumn.setEditable(false);
			endUnitNameColumn.setModel("END_UNIT.END_UNIT_NAME");
			Column endWarehIdColumn = new Column();
			endWarehIdColumn.setModel("ADP_VDE.END_WAREH_ID");
			endWarehIdColumn.setVisible(0);
			Column endWarehNumColumn = new Column();
			endWarehNumColumn.setModel("END_WAREH.END_WAREH_NUM");
			endWarehNumColumn.setCustomEditable(true);
			endWarehNumColumn
					.addColumnCustomEditListener(new AdpBoxDataSetEndWarehNumColumnCustomEditListener());
			endWarehNumColumn.addColumnChangeListener(new AdpBoxDataSetEndWarehNumColumnChangeListener());
			Column endWarehNameColumn = new Column();
			endWarehNameColumn.setModel("END_WAREH.END_WAREH_NAME");
			endWarehNameColumn.setEditable(false);

			Column ttlQtyColumn = new Column();
			ttlQtyColumn.setVisible(0);
			ttlQtyColumn.setModel("BOX.TTL_QTY");

			Column remarksColumn = new Column();
			remarksColumn.setModel("ADP_BOX.REMARKS");

			adpBoxDataSet.setColumns(new Column[] { boxCodeColumn, prodClsIdColumn, prodClsCodeColumn,
					prodIdColumn, prodCodeColumn, prodNameColumn, rcvUnitIdColumn, rcvUnitNumColumn,
					rcvUnitNameColumn, vendeeIdColumn, vendeeNumColumn, vendeeNameColumn, vdeWarehIdColumn,
					vdeWarehNumColumn, vdeWarehNameColumn, endUnitIdColumn, endUnitNumColumn,
					endUnitNameColumn, endWarehIdColumn, endWarehNumColumn, endWarehNameColumn,
					ttlQtyColumn, remarksColumn });
		}
		// The filter, edit and data change listeners are attached before open, so they see every
		// row from the first load on.
		adpBoxDataSet.addRowFilterListener(new AdpBoxDataSetRowFilterListener());
		adpBoxDataSet.addEditListener(new AdpBoxDataSetEditListener());
		adpBoxDataSet.addDataChangeListener(new AdpBoxDataSetDataChangeListener());
		adpBoxDataSet.open();

		allocDataSet = new StorageDataSet();
		{
			// Navigating the per-unit summary refilters the box list and refreshes the CA panel.
			allocDataSet
					.addNavigationListener(new ResultRcvDataSetNavigationListener());

			Column rcvUnitIdColumn = new Column();
			rcvUnitIdColumn.setModel("ADP_DTL_ALLOC.RCV_UNIT_ID");
			rcvUnitIdColumn.setVisible(0);
			Column rcvUnitNumColumn = new Column();
			rcvUnitNumColumn.setModel("RCV_UNIT.RCV_UNIT_NUM");
			rcvUnitNumColumn.setCustomEditable(true);
			rcvUnitNumColumn
					.addColumnCustomEditListener(new AdpBoxDataSetRcvUnitNumColumnCustomEditListener());
			rcvUnitNumColumn.addColumnChangeListener(new AdpBoxDataSetRcvUnitNumColumnChangeListener());
			Column rcvUnitNameColumn = new Column();
			rcvUnitNameColumn.setModel("RCV_UNIT.RCV_UNIT_NAME");
			rcvUnitNameColumn.setEditable(false);
			Column vdeFsclUnitIdColumn = new Column();
			vdeFsclUnitIdColumn.setVisible(0);
			vdeFsclUnitIdColumn.setModel("PSC.VDE_FSCL_UNIT_ID");

			Column rcvBoxSumColumn = new Column();
			rcvBoxSumColumn.setModel("PSC.TTL_BOX");
			// The summary columns are named RCV_BOX_SUM and RCV_QTY_SUM; rebuildReceiveRows fills
			// them.
			rcvBoxSumColumn.setColumnName("RCV_BOX_SUM");
			rcvBoxSumColumn.setVisible(0);

			Column rcvQtySumColumn = new Column();
			rcvQtySumColumn.setModel("PSC.TTL_QTY");
			rcvQtySumColumn.setColumnName("RCV_QTY_SUM");

			/**
			 * 信用余额。
			 */
			Column crBalColumn = new Column();
			crBalColumn.setModel("CA.CR_BAL");

			allocDataSet.setColumns(new Column[] { rcvUnitIdColumn, rcvUnitNumColumn, rcvUnitNameColumn,
					vdeFsclUnitIdColumn, rcvBoxSumColumn, rcvQtySumColumn, crBalColumn });
		}
		// Users cannot edit the summary; rebuildReceiveRows lifts the insert and delete locks
		// while it works.
		allocDataSet.setEnableInsert(false);
		allocDataSet.setEnableDelete(false);
		allocDataSet.setEditable(false);

		allocDataSet.open();

		this.setTitle(resourceBundle.getString("BOX_ALLOCATE"));
		this.setResizable(true);
		this.setIconifiable(true);
		this.setMaximizable(true);
		this.setClosable(true);
		mainToolBar = new JToolBar(DataModel.getDefault().getCaption(
				"TOOL_BAR"));
		getContentPane().add(mainToolBar, BorderLayout.NORTH);
		{
			closeButton = new JButton();
			closeButton.setAction(closeAction);
			closeButton.setText("");
			mainToolBar.add(closeButton);
		}
		mainToolBar.addSeparator();
		{
			// mainToolBarButton3 holds refreshAction; the plan combo's action listener clicks it.
			mainToolBarButton3 = new JButton();
			mainToolBarButton3.setAction(refreshAction);
			mainToolBarButton3.setText("");
			mainToolBar.add(mainToolBarButton3);
		}
		mainToolBar.addSeparator();

		{
			mainToolBarButton2 = new JButton();
			mainToolBarButton2.setAction(newAction);
			mainToolBarButton2.setText("");
			mainToolBar.add(mainToolBarButton2);
		}
		{
			// clearFilterButton holds saveAction.
			clearFilterButton = new JButton();
			clearFilterButton.setAction(saveAction);
			clearFilterButton.setText("");
			mainToolBar.add(clearFilterButton);
		}
		{
			cancelButton2 = new JButton();
			cancelButton2.setAction(cancelAction);
			cancelButton2.setText("");
			mainToolBar.add(cancelButton2);
		}

		mainToolBar.addSeparator();
		{
			// cancelButton holds removeAction.
			cancelButton = new JButton();
			cancelButton.setAction(removeAction);
			cancelButton.setText("");
			mainToolBar.add(cancelButton);
		}
		mainToolBar.addSeparator();

		{
			generateButton = new JButton();
			generateButton.setAction(generateAction);
			generateButton.setText("");
			mainToolBar.add(generateButton);
		}
		{
			mainToolBar.addSeparator();
		}
		{// 自动扣额度

			// checkBox5 and ddtCntrCheckBox are one check box. GenerateAction sends its state as
			// PROGRESS, and DDT_CNTR in UI_BOX_ALLOCATE can preset it.
			checkBox5 = ddtCntrCheckBox = new JCheckBox();
			checkBox5.setText(resourceBundle.getString("MSG_DEDUCT_CONTRACT"));
			mainToolBar.add(checkBox5);
		}
		{
			mainToolBar.addSeparator();
		}
		{
			adpNumPanel = new JPanel();
			GridBagLayout adpNumPanelLayout = new GridBagLayout();
			adpNumPanelLayout.columnWidths = new int[] { 5, 0, 0 };
			adpNumPanel.setLayout(adpNumPanelLayout);
			mainToolBar.add(adpNumPanel);
			{
				perspectiveButton = new JButton();
				mainToolBar.add(perspectiveButton);
				perspectiveButton.setAction(perspectiveAction);
				perspectiveButton.setText("");
				perspectiveMenu = new JPopupMenu();
				{
					// The perspective menu items also have second names;
					// PerspectiveMenuItemActionListener tells them apart by identity.
					menuItem1 = cardPanelMenuItem = new JMenuItem();
					menuItem1.setText(DataModel.getDefault().getCaption(
							"RCV_UNIT"));
					buttonGroup.add(menuItem1);
					perspectiveMenu.add(menuItem1);
					menuItem1
							.addActionListener(new PerspectiveMenuItemActionListener());
				}
				{
					menuItem3 = shopPanelMenuItem = new JMenuItem();
					menuItem3.setText(DataModel.getDefault()
							.getCaption("STOCK"));
					buttonGroup.add(menuItem3);
					perspectiveMenu.add(menuItem3);
					menuItem3
							.addActionListener(new PerspectiveMenuItemActionListener());
				}
				{
					menuItem = new JMenuItem();
					menuItem
							.setText(DataModel.getDefault().getCaption("RESULT"));
					buttonGroup.add(menuItem);
					perspectiveMenu.add(menuItem);
					menuItem
							.addActionListener(new PerspectiveMenuItemActionListener());
				}
			}
			{
				contentPanel = new JPanel();
				BorderLayout panel1Layout = new BorderLayout();
				contentPanel.setLayout(panel1Layout);
				adpNumPanel.add(contentPanel, new GridBagConstraints(0, 0, 1,
						1, 1.0, 0, GridBagConstraints.CENTER,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
						0));
			}
			{
				adpNumLabel = new JLabel();
				adpNumLabel.setText(DataModel.getDefault().getLabel(
						"ADP.ADP_NUM"));
				adpNumPanel.add(adpNumLabel, new GridBagConstraints(1, 0, 1, 1,
						0, 0, GridBagConstraints.CENTER,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
						0));
			}
			{
				planComboBox = new JComboBox<Object>();
				planComboBox.setPrototypeDisplayValue(StringUtilities
						.stringOfChar('A', 10));
				planComboBox
						.addActionListener(new AdpNumLookupComboActionListener());
				adpNumPanel.add(planComboBox, new GridBagConstraints(2, 0, 1,
						1, 0, 0, GridBagConstraints.CENTER,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
						0));
			}
		}
		{
			splitPane = new JSplitPane();
			splitPane.setOneTouchExpandable(true);
			splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
			getContentPane().add(splitPane, BorderLayout.CENTER);
			{
				contentPanel2 = new JPanel();
				contentPanel2.setBorder(new TitledBorder(null,
						DataModel.getDefault().getCaption("CONTENT"),
						TitledBorder.DEFAULT_JUSTIFICATION,
						TitledBorder.DEFAULT_POSITION, null, null));
				splitPane.setTopComponent(contentPanel2);
				GridBagLayout panelLayout = new GridBagLayout();
				panelLayout.rowHeights = new int[] { 0, 5 };
				panelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0,
						0, 0, 0, 0, 0, 0, 5 };
				contentPanel2.setLayout(panelLayout);
				{
					leftLabel = new JLabel();
					leftLabel.setText(DataModel.getDefault().getLabel(
							"WAREH.WAREH_NUM"));
					leftLabel.setForeground(SystemColor.activeCaption);
					contentPanel2.add(leftLabel, new GridBagConstraints(1, 0,
							1, 1, 0.0, 0.0, GridBagConstraints.WEST,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
							0));
				}
				{
					controlPanel = new JPanel();
					BorderLayout controlPanelLayout = new BorderLayout();
					controlPanel.setLayout(controlPanelLayout);
					contentPanel2.add(controlPanel,
							new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
									GridBagConstraints.CENTER,
									GridBagConstraints.HORIZONTAL, new Insets(
											0, 0, 0, 0), 0, 0));
					{
						warehNumField = new JdbTextField();
						warehNumField.setColumns(8);
						controlPanel.add(warehNumField);

						// Bound to the header's WAREH_NUM, whose change and custom edit listeners
						// do the lookups; filterButton is bound to the same column.
						warehNumField.setDataSet(adpDataSet);
						warehNumField.setColumnName("WAREH_NUM");
					}
					{
						filterButton = new JdbButton();
						controlPanel.add(filterButton, BorderLayout.EAST);

						filterButton.setDataSet(adpDataSet);
						filterButton.setColumnName("WAREH_NUM");

						filterButton.setMargin(new Insets(0, 0, 0, 0));
						filterButton
								.setIcon(new ImageIcon(
										getClass()
												.getClassLoader()
												.getResource(
														"com/jalratro/workbench/resources/buttons/find.png")));
					}
				}
				{
					filterLabel = new JLabel();

					contentPanel2.add(filterLabel, new GridBagConstraints(4, 0,
							1, 1, 0.0, 0.0, GridBagConstraints.WEST,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
							0));
					filterLabel.setText(DataModel.getDefault().getLabel(
							"WAREH.WAREH_NAME"));
				}
				{
					codeTextField = new JdbTextField();

					contentPanel2.add(codeTextField, new GridBagConstraints(5,
							0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0,
									0), 0, 0));
					codeTextField.setDataSet(adpDataSet);
					codeTextField.setColumnName("WAREH_NAME");
					codeTextField.setColumns(16);

					codeTextField.setEditable(false);
				}
				{
					rcvUnitTypeLabel = new JLabel();

					contentPanel2.add(rcvUnitTypeLabel, new GridBagConstraints(
							7, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
							0));
					rcvUnitTypeLabel.setText(MessageFormat.format(DataModel
							.getDefault().getLabel("TYPE_OF"), DataModel
							.getDefault().getCaption("DOCUMENT")));
				}
				{
					contractTypeCombo = new JComboBox<Object>();

					contentPanel2.add(contractTypeCombo,
							new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0,
									GridBagConstraints.CENTER,
									GridBagConstraints.HORIZONTAL, new Insets(
											0, 0, 0, 0), 0, 0));
					contractTypeCombo
							.setPrototypeDisplayValue(StringUtilities
									.stringOfChar('A', 8));

					// Switching the contract type flips slcMode and shows the matching receiving
					// unit card.
					contractTypeCombo
							.addItemListener(new RcvUnitTypeComboItemListener());
				}
				{
					slcTypeLabel = new JLabel();
					contentPanel2.add(slcTypeLabel, new GridBagConstraints(11,
							0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
							GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0,
							0));
					slcTypeLabel.setText(DataModel.getDefault().getLabel(
							"SLC_TYPE.SLC_TYPE"));
					slcTypeLabel.setForeground(SystemColor.activeCaption);
				}
				{
					slcTypeCombo = new JdbComboBox();
					slcTypeCombo.setDataSet(adpDataSet);
					slcTypeCombo.setColumnName("SLC_TYPE_DESC");
					contentPanel2.add(slcTypeCombo, new GridBagConstraints(12,
							0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0,
									0), 0, 0));
					slcTypeCombo
							.setPrototypeDisplayValue(StringUtilities
									.stringOfChar('A', 10));
				}
				{
					ibcTypeLabel = new JLabel();
					contentPanel2.add(ibcTypeLabel, new GridBagConstraints(9,
							0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
							GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0,
							0));
					ibcTypeLabel.setText(DataModel.getDefault().getLabel(
							"IBC_TYPE.IBC_TYPE"));
					ibcTypeLabel.setForeground(SystemColor.activeCaption);
					// The IBC controls start hidden; RcvUnitTypeComboItemListener shows them in
					// IBC mode and hides the SLC ones.
					ibcTypeLabel.setVisible(false);
				}
				{
					ibcTypeCombo = new JdbComboBox();
					ibcTypeCombo.setDataSet(adpDataSet);
					ibcTypeCombo.setColumnName("IBC_TYPE_DESC");
					contentPanel2.add(ibcTypeCombo, new GridBagConstraints(10,
							0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0,
									0), 0, 0));
					ibcTypeCombo
							.setPrototypeDisplayValue(StringUtilities
									.stringOfChar('A', 10));
					ibcTypeCombo.setVisible(false);
				}
				{
					bxiEnabledCheck = new JCheckBox();
					bxiEnabledCheck.setText(DataModel.getDefault().getCaption(
							"PSC.BXI_ENABLED"));
					bxiEnabledCheck
							.addActionListener(new BxiEnabledCheckActionListener());
					contentPanel2.add(bxiEnabledCheck,
							new GridBagConstraints(13, 0, 1, 1, 0.0, 0.0,
									GridBagConstraints.CENTER,
									GridBagConstraints.HORIZONTAL, new Insets(
											0, 5, 0, 0), 0, 0));
				}
			}
			{
				mainTabbedPane = new JTabbedPane();
				splitPane.setBottomComponent(mainTabbedPane);
				{
					cardLayout = new CardLayout();
					cardPanel = new JPanel();
					cardPanel.setLayout(cardLayout);
					mainTabbedPane.addTab(DataModel.getDefault().getCaption(
							"RCV_UNIT"), null, cardPanel, null);

					{
						BorderLayout cardPanelLayout = new BorderLayout();
						cardPanel2 = new JPanel();
						cardPanel2.setLayout(cardPanelLayout);
						// The card names vendeePanel and shopPanel are the keys
						// RcvUnitTypeComboItemListener passes to cardLayout.show.
						cardPanel.add(cardPanel2, "vendeePanel");
						{
							secondToolBar = new JToolBar(DataModel.getDefault()
									.getCaption("VENDEE"));
							cardPanel2.add(secondToolBar, BorderLayout.NORTH);
							{
								saveButton = new JButton();
								secondToolBar.add(saveButton);
								// saveButton holds vendeeNewAction; queryButton below holds
								// vendeeClearAction, and code clicks it to clear vendees.
								saveButton.setAction(vendeeNewAction);
								saveButton.setText("");
							}
							{
								secondToolBarButton2 = new JButton();
								secondToolBar.add(secondToolBarButton2);
								secondToolBarButton2.setAction(vendeeBatchAction);
								secondToolBarButton2.setText("");
							}
							{
								actionButton = new JButton();
								secondToolBar.add(actionButton);
								actionButton.setAction(vendeeDeleteAction);
								actionButton.setText("");
							}
							{
								queryButton = new JButton();
								secondToolBar.add(queryButton);
								queryButton.setAction(vendeeClearAction);
								queryButton.setText("");
							}
						}
						{
							vendeeTable = new JdbTable();
							vendeeTable.setName("vendeeTable");
							vendeeTable.setDataSet(vendeeDataSet);
							vendeeScrollPane = new TableScrollPane();
							vendeeScrollPane.setViewportView(vendeeTable);
							vendeeScrollPane
									.setPreferredSize(new Dimension(vendeeTable
											.getRowHeight() * 20, vendeeTable
											.getRowHeight() * 8));
							cardPanel2.add(vendeeScrollPane, BorderLayout.CENTER);
						}
					}
					{
						BorderLayout cardPanelLayout = new BorderLayout();
						mainPanel = new JPanel();
						mainPanel.setLayout(cardPanelLayout);
						cardPanel.add(mainPanel, "shopPanel");
						{
							shopToolBar = new JToolBar(DataModel.getDefault()
									.getCaption("SHOP"));
							mainPanel.add(shopToolBar, BorderLayout.NORTH);
							{
								// Also named shopAddButton, which grouping hides.
								shopNewButton = shopAddButton = new JButton();
								shopToolBar.add(shopNewButton);
								shopNewButton.setAction(shopNewAction);
								shopNewButton.setText("");
							}
							{
								shopBatchButton = new JButton();
								shopToolBar.add(shopBatchButton);
								shopBatchButton.setAction(shopBatchAction);
								shopBatchButton.setText("");
							}
							{
								shopDeleteButton = new JButton();
								shopToolBar.add(shopDeleteButton);
								shopDeleteButton.setAction(shopDeleteAction);
								shopDeleteButton.setText("");
							}
							{
								ibcTypeButton = new JButton();
								shopToolBar.add(ibcTypeButton);
								// ibcTypeButton holds shopClearAction, and code clicks it to clear
								// shops.
								ibcTypeButton.setAction(shopClearAction);
								ibcTypeButton.setText("");
							}
						}
						{
							shopTable = new JdbTable();
							shopTable.setName("shopTable");
							shopTable.setDataSet(shopDataSet);
							tableScrollPane = new TableScrollPane();
							tableScrollPane.setViewportView(shopTable);
							tableScrollPane.setPreferredSize(new Dimension(
									shopTable.getRowHeight() * 20, shopTable
											.getRowHeight() * 8));
							mainPanel.add(tableScrollPane, BorderLayout.CENTER);
						}
					}
					{
						GridBagLayout shopPanelLayout = new GridBagLayout();
						shopPanel = new JPanel();
						shopPanel.setLayout(shopPanelLayout);
						mainTabbedPane.addTab(DataModel.getDefault()
								.getCaption("STOCK"), null, shopPanel, null);
						{
							toolBar = new JToolBar(DataModel.getDefault()
									.getCaption("STOCK"));
							shopPanel.add(toolBar, new GridBagConstraints(0, 0,
									1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
									GridBagConstraints.HORIZONTAL, new Insets(0,
											0, 0, 0), 0, 0));
							{
								shopToolBarButton1 = new JButton();
								toolBar.add(shopToolBarButton1);
								shopToolBarButton1.setAction(stockRefreshAction);
								shopToolBarButton1.setText("");

							}
							toolBar.addSeparator();
							{
								shopToolBarButton2 = new JButton();
								toolBar.add(shopToolBarButton2);
								shopToolBarButton2.setAction(stockSelectAction);
								shopToolBarButton2.setText("");

							}
							{
								shopToolBarButton3 = new JButton();
								toolBar.add(shopToolBarButton3);
								shopToolBarButton3.setAction(stockSelectAllAction);
								shopToolBarButton3.setText("");
							}
						}
						{
							stockFilterPanel = new DataSetFilterPanel();
							stockFilterPanel.setName("filterPanel");
							stockFilterPanel.setBorder(new TitledBorder(null,
									DataModel.getDefault().getCaption(
											"FILTER_CONDITIONS"),
									TitledBorder.DEFAULT_JUSTIFICATION,
									TitledBorder.DEFAULT_POSITION,
									null, null));
							shopPanel.add(stockFilterPanel,
									new GridBagConstraints(0, 1, 1, 1, 0.0,
											0.0, GridBagConstraints.CENTER,
											GridBagConstraints.HORIZONTAL,
											new Insets(0, 0, 0, 0), 0, 0));

						}
						{
							stockListPanel = new JPanel();
							stockListPanel.setBorder(new TitledBorder(
									null,
									DataModel.getDefault().getCaption(
											"LIST"),
									TitledBorder.DEFAULT_JUSTIFICATION,
									TitledBorder.DEFAULT_POSITION,
									null, null));
							BorderLayout listPanelLayout = new BorderLayout();
							stockListPanel.setLayout(listPanelLayout);
							shopPanel.add(stockListPanel,
									new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0,
											GridBagConstraints.CENTER,
											GridBagConstraints.BOTH,
											new Insets(0, 0, 0, 0), 0, 0));
							{
								stockScrollPane = new TableScrollPane();
								stockListPanel.add(stockScrollPane,
										BorderLayout.CENTER);
								{
									stockTable = new JdbTable();
									stockTable.setName("stockTable");
									stockTable.setDataSet(stockDataSet);
									stockScrollPane
											.setViewportView(stockTable);
									stockScrollPane.setPreferredSize(new Dimension(
											stockTable.getRowHeight() * 44,
											stockTable.getRowHeight() * 8));
								}
							}
						}
					}
					{
						BorderLayout resultPanelLayout = new BorderLayout();
						resultPanel = new JPanel();
						resultPanel.setLayout(resultPanelLayout);
						mainTabbedPane.addTab(DataModel.getDefault()
								.getCaption("RESULT"), null, resultPanel, null);
						{
							bottomToolBar = new JToolBar(DataModel.getDefault()
									.getCaption("RESULT"));
							resultPanel
									.add(bottomToolBar, BorderLayout.NORTH);
							{
								bottomToolBarButton2 = new JButton();
								bottomToolBar.add(bottomToolBarButton2);
								bottomToolBarButton2.setAction(resultNewAction);
								bottomToolBarButton2.setText("");
							}
							{
								bottomToolBarButton1 = new JButton();
								bottomToolBar.add(bottomToolBarButton1);
								bottomToolBarButton1.setAction(resultDeleteAction);
								bottomToolBarButton1.setText("");
							}
							{
								bottomToolBarButton3 = new JButton();
								bottomToolBar.add(bottomToolBarButton3);
								bottomToolBarButton3.setAction(resultClearAction);
								bottomToolBarButton3.setText("");
							}
							bottomToolBar.addSeparator();
							{
								bottomToolBarButton4 = new JButton();
								bottomToolBarButton4
										.setAction(resultImportFromDcAction);
								bottomToolBarButton4.setText("");
								bottomToolBar.add(bottomToolBarButton4);
							}
							{
								// 辅助录入周转箱
								allocateCheckBox = new JCheckBox();
								allocateCheckBox
										.addItemListener(new BoxAssisInputCheckItemListener());
								allocateCheckBox.setText(DataModel.getDefault()
										.getCaption("ASSISTANCE_INPUT"));
								bottomToolBar.add(allocateCheckBox);
							}
							bottomToolBar.addSeparator();
							{
								label = shopNumLabel = new JLabel();
								label
										.setText(DataModel
												.getDefault()
												.getLabel(
														"RCV_UNIT.RCV_UNIT_NUM"));
								bottomToolBar.add(label);
							}
							{
								// 收货单位
								shopNumCombo = new JComboBox();
								shopNumCombo
										.setPrototypeDisplayValue(StringUtilities
												.stringOfChar('A', 15));
								bottomToolBar.add(shopNumCombo);
							}
							{
								button1 = new JButton();
								button1.setAction(allocAction);
								button1.setText("");
								bottomToolBar.add(button1);
							}
							{
								button2 = new JButton();
								button2.setAction(reclaimAction);
								button2.setText("");
								bottomToolBar.add(button2);
							}
							bottomToolBar.addSeparator();
							{
								// Three names for the shield check box.
								checkBox2 = shieldCheckBox = shopFilterCheck = new JCheckBox();
								checkBox2.setText(DataModel.getDefault()
										.getCaption("SHIELD"));
								checkBox2
										.addItemListener(new ResultShieldItemListener());
								bottomToolBar.add(checkBox2);
							}
							{
								autoRefreshCheckBox = new JCheckBox();
								autoRefreshCheckBox.setText(DataModel
										.getDefault().getCaption("CA"));
								autoRefreshCheckBox
										.addItemListener(new ResultCaCheckItemListener());
								bottomToolBar.add(autoRefreshCheckBox);
								// Shown only while grouping is on in SLC mode.
								autoRefreshCheckBox.setVisible(false);
							}
							bottomToolBar.addSeparator();
							{
								// Three names for the group-by check box; the row filter, the
								// summary code and the column code each read it under a different
								// name.
								checkBox4 = groupByRcvCheck = unitSummaryCheckBox = new JCheckBox();
								checkBox4.setText(MessageFormat.format(
										DataModel.getDefault().getCaption(
												"GROUP_BY"), DataModel
												.getDefault().getCaption(
														"RCV_UNIT")));
								checkBox4
										.addActionListener(new ResultGroupByRcvCheckActionListener());
								bottomToolBar.add(checkBox4);
							}
							{
								panel1 = new JPanel();
								BorderLayout panel1Layout = new BorderLayout();
								panel1.setLayout(panel1Layout);
								bottomToolBar.add(panel1);
							}
						}
						{
							mainSplitPane = new JSplitPane();
							mainSplitPane.setOneTouchExpandable(true);
							mainSplitPane.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
							resultPanel.add(mainSplitPane, BorderLayout.CENTER);

							// The divider stays hidden while the summary panel is hidden; grouping
							// restores the look-and-feel size.
							mainSplitPane.setDividerSize(0);
							{
								detailPanel = new JPanel();
								detailPanel.setLayout(new BorderLayout());
								detailPanel.setVisible(false);
								detailPanel
										.setBorder(new TitledBorder(
												null,
												DataModel
														.getDefault()
														.getCaption(
																"RCV_UNIT"),
												TitledBorder.DEFAULT_JUSTIFICATION,
												TitledBorder.DEFAULT_POSITION,
												null, null));
								mainSplitPane.setLeftComponent(detailPanel);
								{
									footerScrollPane = new TableScrollPane();
									detailPanel.add(footerScrollPane);
									{
										detailTable = new JdbTable();
										detailTable.setName("resultRcvTable");
										detailTable.setDataSet(allocDataSet);
										footerScrollPane
												.setViewportView(detailTable);
										footerScrollPane
												.setPreferredSize(new Dimension(
														detailTable
																.getRowHeight() * 10,
														detailTable
																.getRowHeight() * 8));
									}
								}
								{
									caInfoPanel = new CaInfoPanel();
									detailPanel.add(caInfoPanel,
											BorderLayout.SOUTH);
									caInfoPanel.setVisible(false);
								}
							}
							{
								GridBagLayout bottomPanel2Layout = new GridBagLayout();
								bottomPanel2 = new JPanel();
								bottomPanel2
										.setLayout(bottomPanel2Layout);
								mainSplitPane.setRightComponent(bottomPanel2);
								{
									boxPanel = new JPanel();
									boxPanel
											.setBorder(new TitledBorder(
													null,
													DataModel
															.getDefault()
															.getCaption(
																	"LIST"),
													TitledBorder.DEFAULT_JUSTIFICATION,
													TitledBorder.DEFAULT_POSITION,
													null, null));
									boxPanel
											.setLayout(new BorderLayout());
									bottomPanel2.add(boxPanel,
											new GridBagConstraints(0, 1, 1,
													1, 0.0, 1.0,
													GridBagConstraints.CENTER,
													GridBagConstraints.BOTH,
													new Insets(0, 0, 0, 0),
													0, 0));
									{
										boxScrollPane = new TableScrollPane();
										boxPanel
												.add(boxScrollPane,
														BorderLayout.CENTER);
										{
											resultTable = new JdbTable();
											resultTable
													.setName("resultTable");
											// The selection positions of resultTable map directly
											// onto adpBoxDataSet rows.
											resultTable
													.setDataSet(adpBoxDataSet);
											boxScrollPane
													.setViewportView(resultTable);
											boxScrollPane
													.setPreferredSize(new Dimension(
															resultTable
																	.getRowHeight() * 20,
															resultTable
																	.getRowHeight() * 17));
										}
									}
								}
								{
									boxInputPanel = new BoxInputPanel();
									boxInputPanel.setNegativeSwitchable(false);
									boxInputPanel.setVisible(false);
									bottomPanel2.add(boxInputPanel,
											new GridBagConstraints(0, 2, 1,
													1, 1.0, 0.0,
													GridBagConstraints.CENTER,
													GridBagConstraints.HORIZONTAL,
													new Insets(0, 0, 0, 0),
													0, 0));
								}
								{
									boxToolPanel = new JPanel();
									GridBagLayout panel7Layout = new GridBagLayout();
									panel7Layout.rowHeights = new int[] { 5,
											0, 5 };
									panel7Layout.columnWidths = new int[] {
											0, 0, 0, 0, 0, 0 };
									boxToolPanel
											.setLayout(panel7Layout);
									bottomPanel2
											.add(boxToolPanel,
													new GridBagConstraints(
															0,
															3,
															1,
															1,
															1.0,
															0.0,
															GridBagConstraints.CENTER,
															GridBagConstraints.HORIZONTAL,
															new Insets(0, 0,
																	0, 0),
															0, 0));
									{
										panelP = new JPanel();
										boxToolPanel
												.add(
														panelP,
														new GridBagConstraints(
																6, 1, 1, 1,
																1.0,
																0.0,
																GridBagConstraints.CENTER,
																GridBagConstraints.BOTH,
																new Insets(
																		0,
																		0,
																		0,
																		0),
																0, 0));
									}
									{
										infoLabel = new JLabel();
										infoLabel
												.setText(DataModel
														.getDefault()
														.getLabel(
																"ROW_COUNT"));
										boxToolPanel
												.add(
														infoLabel,
														new GridBagConstraints(
																7, 1, 1, 1,
																0.0,
																0.0,
																GridBagConstraints.CENTER,
																GridBagConstraints.NONE,
																new Insets(
																		0,
																		0,
																		0,
																		0),
																0, 0));
									}
									{
										infoValueLabel = new JdbLabel();
										infoValueLabel.setText("0");
										boxToolPanel
												.add(
														infoValueLabel,
														new GridBagConstraints(
																8, 1, 0, 1,
																0.0,
																0.0,
																GridBagConstraints.CENTER,
																GridBagConstraints.NONE,
																new Insets(
																		0,
																		0,
																		0,
																		5),
																0, 0));
									}

								}
								{
									boxFilterPanel = new DataSetFilterPanel();
									boxFilterPanel.setName("resultShieldPanel");
									bottomPanel2
											.add(
													boxFilterPanel,
													new GridBagConstraints(
															0,
															3,
															1,
															1,
															0.0,
															0.0,
															GridBagConstraints.CENTER,
															GridBagConstraints.HORIZONTAL,
															new Insets(0, 0,
																	0, 0),
															0, 0));
									boxFilterPanel
											.setBorder(new TitledBorder(
													null,
													DataModel
															.getDefault()
															.getCaption(
																	"SHIELD_CONDITIONS"),
													TitledBorder.DEFAULT_JUSTIFICATION,
													TitledBorder.DEFAULT_POSITION,
													null, null));
									// Hidden until the shield check box is checked.
									boxFilterPanel.setVisible(false);
								}
							}
						}
					}
				}
			}
		}
		{
			bottomPanel = new JPanel();
			bottomPanel.setLayout(new BorderLayout());
			getContentPane().add(bottomPanel, BorderLayout.SOUTH);
		}

	}

	/**
	 * createKeyRow handles ADP_VDE, ADP_SHOP and ADP_BOX; any other constant makes it throw.
	 */
	private static enum DataSetType {
		ADP_VDE, ADP_SHOP, ADP_DTL, ADP_TD_DTL, ADP_BXI, ADP_DTL_ALLOC, ADP_BXI_ALLOC, DTL_ALLOC, DTL_TD_ALLOC, BXI_ALLOC, ADP_BOX
	};

	private class VendeeNewAction extends AbstractAction {

		/**
		 * Adds a blank vendee row after checking the header. Insert errors go to the
		 * DataSetException listeners when any exist and are rethrown otherwise.
		 */
		public VendeeNewAction() {
			super(DataModel.getDefault().getCaption("NEW_LINE"), null);
			if (!Beans.isDesignTime()) {
				putValue("SmallIcon", new ImageIcon(getClass().getClassLoader()
								.getResource(
												"com/jalratro/workbench/resources/buttons/addDetail.png")));
			}
			putValue("ShortDescription",
							DataModel.getDefault().getCaption("NEW_LINE"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (!vendeeDataSet.isOpen()) {
				return;
			}

			validateInput();

			try {
				vendeeDataSet.insertRow(false);
			} catch (DataSetException ex) {
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(
									new ExceptionEvent(vendeeDataSet, vendeeTable, ex));
				} else {
					throw ex;
				}
			}
		}
	}

	private class VendeeDeleteAction extends AbstractAction {

		public VendeeDeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
			if (!Beans.isDesignTime()) {
				putValue("SmallIcon", new ImageIcon(
								getClass().getClassLoader().getResource(
												"com/jalratro/workbench/resources/buttons/deleteDetail.png")));
			}
			putValue("ShortDescription",
							DataModel.getDefault().getCaption("DELETE_LINE"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (!vendeeDataSet.isOpen()) {
				return;
			}

			if (vendeeDataSet.isEmpty() && !vendeeDataSet.isEditingNewRow()) {
				return;
			}

			// Deleting fires AdpVendeeDataSetEditListener.deleting, which removes the vendee's
			// boxes; the combo is then rebuilt from the remaining vendees.
			vendeeDataSet.deleteRow();
			shopNumCombo.removeAllItems();
			RecordSet order = new RecordSet();
			DataSetHelper.saveToRecordSet(vendeeDataSet, order, true, null);

			Vector vec = new Vector();

			for (int i = 0; i < order.recordCount(); i++) {
				vec.add(new CodeValue(order.getRecord(i).getField("VENDEE_NUM")
								.getString(), order.getRecord(i).getField("VENDEE_NAME")
								.getString()));
			}
			shopNumCombo.setModel(new DefaultComboBoxModel(vec));
		}
	}

	private class VendeeClearAction extends AbstractAction {

		public VendeeClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
			if (!Beans.isDesignTime()) {
				putValue("SmallIcon", new ImageIcon(
								getClass().getClassLoader().getResource(
												"com/jalratro/workbench/resources/buttons/clearDetail.png")));
			}
			putValue("ShortDescription",
							DataModel.getDefault().getCaption("CLEAR_LINES"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (!vendeeDataSet.isOpen()) {
				return;
			}

			if (vendeeDataSet.isEmpty() && !vendeeDataSet.isEditingNewRow()) {
				return;
			}

			try {
				// With events suppressed, no per-row cascade or combo rebuild runs, so the box
				// rows are removed directly.
				suppressEvents = true;
				adpBoxDataSet.deleteAllRows();
				vendeeDataSet.deleteAllRows();
				shopNumCombo.removeAllItems();
			} finally {
				suppressEvents = false;

				changed = true;

				loadData();
			}
		}
	}

	private class VendeeBatchAction extends AbstractAction {

		public VendeeBatchAction() {
			super(DataModel.getDefault().getCaption("NEW_LINES"), null);
			if (!Beans.isDesignTime()) {
				putValue("SmallIcon", new ImageIcon(
								getClass().getClassLoader().getResource(
												"com/jalratro/workbench/resources/buttons/batchDetail.png")));
			}
			putValue("ShortDescription",
							DataModel.getDefault().getCaption("NEW_LINES"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (!vendeeDataSet.isOpen()) {
				return;
			}

			validateInput();

			try {
				// A limit of 1 makes the picker apply BOX_ALLOCATE, as in the single vendee
				// picker.
				int vendeeMaxLimit = 0;
				if (allocateMode.equals("VENDEE")
								|| allocateMode.equals("VENDEE AND WAREHOUSE")) {
					vendeeMaxLimit = 1;
				}
				RecordSet shop = SysOwnerUnitSelectDialog.select(
								BoxAllocateFrame.this, ownerId, "VE", null, true, true,
								((vendeeMaxLimit == 1) ? "BOX_ALLOCATE" : null));
				if (shop != null) {

					// A blank new row is dropped rather than posted, since posting it would fail
					// the VENDEE_NUM check; any other edit is posted first.
					if (vendeeDataSet.isEditingNewRow()
									&& vendeeDataSet.isNull("VENDEE_ID")) {
						vendeeDataSet.cancel();
					} else {
						vendeeDataSet.post();
					}
					for (int i = 0; i < shop.recordCount(); i++) {
						// vendeeRecord holds the picked unit, so the VENDEE_NUM change listener
						// reuses it instead of a second server lookup. Each post runs
						// validateRowUnits.
						vendeeRecord = shop.getRecord(i);
						vendeeDataSet.insertRow(false);
						vendeeDataSet.setString("VENDEE_NUM", vendeeRecord.getField(
										"UNIT_NUM").getString());
						vendeeDataSet.post();
					}
				}
			} catch (DataSetException ex) {
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(
									new ExceptionEvent(vendeeDataSet, vendeeTable, ex));
				} else {
					throw ex;
				}
			}
		}
	}

	private class StockSelectAllAction extends AbstractAction {

		public StockSelectAllAction() {
			super(DataModel.getDefault().getCaption("SELECT_ALL"), null);
			if (!Beans.isDesignTime()) {
				putValue("SmallIcon", new ImageIcon(
								getClass().getClassLoader().getResource(
												"com/jalratro/workbench/resources/buttons/selectAll.png")));
			}
			putValue("ShortDescription",
							DataModel.getDefault().getCaption("SELECT_ALL"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// A selection is needed to start; the loop then takes every row of stockDataSet.
			if (stockTable.getSelectedRows().length == 0) {
				return;
			}
			try {
				// allocating keeps the box edit and data change listeners quiet; the finally block
				// marks the changes once.
				allocating = true;
				DataRow pk = createKeyRow(DataSetType.ADP_BOX);
				int rowCount = stockDataSet.rowCount();
				for (int i = 0; i < rowCount; i++) {
					stockDataSet.goToRow(i);
					pk.setString("BOX_CODE", stockDataSet.getString("BOX_CODE"));
					// Boxes already in the plan are skipped; the key row from createKeyRow locates
					// them by BOX_CODE.
					if (!adpBoxDataSet.locate(pk, Locate.FIRST)) {
						adpBoxDataSet.insertRow(false);
						// In SLC mode the current vendee row's shared columns (vendee, warehouses,
						// end unit, receiving unit) are copied; otherwise the current shop becomes
						// the receiver.
						if (slcMode) {
							vendeeDataSet.copyTo(adpBoxDataSet);
						} else {
							adpBoxDataSet.setBigDecimal("RCV_UNIT_ID", shopDataSet
											.getBigDecimal("SHOP_ID"));
							adpBoxDataSet.setString("RCV_UNIT_NUM", shopDataSet
											.getString("SHOP_NUM"));
							adpBoxDataSet.setString("RCV_UNIT_NAME", shopDataSet
											.getString("SHOP_NAME"));
						}
						// BOX_CODE is set last; its change listener fills product and quantity
						// from the server.
						adpBoxDataSet.setString("BOX_CODE", pk.getString("BOX_CODE"));
					}
				}
				// The taken stock rows are removed, with delete allowed only for this call.
				stockDataSet.setEnableDelete(true);
				stockDataSet.deleteAllRows();
				stockDataSet.setEnableDelete(false);
			} finally {
				allocating = false;
				changed = true;
				loadData();
			}
		}
	}

	private class ThisInternalFrameListener extends InternalFrameAdapter {

		@Override
		public void internalFrameClosed(InternalFrameEvent evt) {
			// A toolbar whose parent is no longer its recorded container has been floated into a
			// window of its own, which is disposed with the frame.
			Iterator iterator = toolBarParents.keySet().iterator();

			while (iterator.hasNext()) {
				JToolBar toolBar;

				if ((toolBar = (JToolBar) iterator.next()).getParent() != toolBarParents
								.get(toolBar)) {
					Container container;

					if ((container = toolBar.getTopLevelAncestor()) instanceof Window) {
						((Window) container).dispose();
					}
				}
			}
		}

		@Override
		public void internalFrameClosing(InternalFrameEvent evt) {
			if (evt.getSource() == null) {
				return;
			}
			// Unsaved work asks first; without changes the frame closes at once.
			if (changed) {
				switch (JOptionPane.showConfirmDialog(BoxAllocateFrame.this,
																							DataModel.getDefault().getSentence(
																											"MSG_EXIT_WITHOUT_SAVING_PROMPT"),
																							BoxAllocateFrame.this.getTitle(),
																							JOptionPane.YES_NO_CANCEL_OPTION,
																							JOptionPane.QUESTION_MESSAGE)) {
					case JOptionPane.YES_OPTION:
						// Yes starts the save; the frame stays open, and closing again after the
						// save finishes exits.
						saveAction.actionPerformed(new ActionEvent(saveAction,
																											 0,
																											 (String) saveAction.
																											 getValue("ActionCommandKey")));

						break;
					case JOptionPane.NO_OPTION:
						// No stops any remote call in progress and closes without saving.
						wireWorker.interrupt();

						dispose();

						break;
					case JOptionPane.CANCEL_OPTION:
						break;
					// Any other result, such as the dialog being dismissed, is treated like CANCEL: the
					// frame stays open with its changes.
					default:
						break;
				}
			} else {
				wireWorker.interrupt();
				dispose();
			}
		}

		@Override
		public void internalFrameOpened(InternalFrameEvent evt) {
			// Only the first open loads: parameters and permission in the background, then the
			// frame state in the hook.
			if (!firstOpen) {
				return;
			}

			wireWorker.attachDesktop(BoxAllocateFrame.this.getTitle(), 3, bottomPanel,
															 new Component[]{splitPane});
			wireWorker.setWorker(new WireWorker.Worker() {

				@Override
				public Object work() throws Throwable {
					Object result = loadParameters();
					checkUserPermission();

					return result;
				}
			});
			wireWorker.setHook(new WireWorker.Hook() {

				@Override
				public void hook(Object result) {
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);

					firstOpen = false;

					boolean fault = false;

					try {
						// A failing initializeFrame is reported and, like a missing BOX_ALLOCATE
						// permission, closes the frame.
						initializeFrame((HashMap<String, Object>) result);
					} catch (Exception ex) {
						fault = true;

						JOptionPane.showMessageDialog(BoxAllocateFrame.this,
																					ExceptionFormat.format(ex),
																					BoxAllocateFrame.this.getTitle(),
																					JOptionPane.ERROR_MESSAGE);
					}

					if (hasPermission && !fault) {
						rebuildIndexes();
						loadData();
					} else {
						fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
					}
				}
			});
			// The corrector and resumer paths also close the frame, since it cannot work without
			// its parameters.
			wireWorker.setCorrector(new WireWorker.Corrector() {

				@Override
				public void correct(Throwable ex) {
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);

					fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
				}
			});
			wireWorker.setResumer(new WireWorker.Resumer() {

				@Override
				public void resume() {
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);

					fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
				}
			});

			wireWorker.start();
		}
	}

	private class ResultNewAction extends AbstractAction {
		public ResultNewAction() {
			super(DataModel.getDefault().getCaption("NEW"), null);

			if (!Beans.isDesignTime())
				putValue(
						Action.SMALL_ICON,
						new ImageIcon(getClass().getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/add.png")));

			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Moving to the last row first makes insertRow(false) add the new row after it, at the
			// end.
			validateInput();

			try {
				(
						(resultTable.getDataSet() != null) ? resultTable
								.getDataSet() : adpBoxDataSet).last();
				(
						(resultTable.getDataSet() != null) ? resultTable
								.getDataSet() : adpBoxDataSet).insertRow(false);
			} catch (DataSetException ex) {
				if (DataSetException.getExceptionListeners() != null)
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(adpBoxDataSet, resultTable, ex));
				else
					throw ex;
			}
		}
	}

	private class ResultRcvDataSetNavigationListener implements
			NavigationListener {

		@Override
		public void navigated(NavigationEvent e) {
			// Summary moves caused by a rebuild or an allocation do not refilter.
			if (suppressEvents || allocating)
				return;

			refilterByMode(false);

			if (autoRefreshCheckBox.isSelected())
				sendCaEvent();
		}
	}

	private class ResultShieldItemListener implements ItemListener {

		@Override
		public void itemStateChanged(ItemEvent e) {
			// Checked shows the shield panel and filters by it; unchecked hides it and lets every
			// row through.
			boxFilterPanel.setVisible(shieldCheckBox.isSelected());
			refilterByMode(!shieldCheckBox.isSelected());
		}
	}

	private class SaveAction extends AbstractAction {
		public SaveAction() {
			super(DataModel.getDefault().getCaption("SAVE"), null);

			if (!Beans.isDesignTime())
				putValue(
						Action.SMALL_ICON,
						new ImageIcon(getClass().getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/save.png")));

			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("SAVE"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (!wireWorker.isIdle())
				return;

			// The header checks come first, so a missing warehouse or type stops the save before
			// anything is posted.
			validateInput();

			// Every plan saved here is of kind BA; BXI_ENABLED records the box-item mode as T or
			// F.
			adpDataSet.setString("ADP_KIND", "BA");
			adpDataSet.setString("BXI_ENABLED", boxCountFlag ? "T" : "F");
			adpDataSet.post();

			// Eight slots in the layout RefreshAction reads: 0 header, 1 vendees, 2 shops, 7
			// boxes, 3 to 6 null.
			final DeltaRecordSet[] rs = new DeltaRecordSet[8];

			for (int i = 0; i < 3; i++)
				rs[i] = new DeltaRecordSet();

			// The header delta comes first because its record count decides between add and
			// modify.
			DataSetHelper.saveToDeltaRecordSet(adpDataSet, rs[0], false, false);
			// 1 = add a new plan, 2 = modify the plan selected in the combo box
			int billMode;

			// Example: plan P2 selected with a changed header gives 2 (modify P2); with the blank
			// entry selected the result is 1 (add).
			if ((rs[0].recordCount() > 0) && (planComboBox.getSelectedIndex() > 0))
				billMode = 2;
			else
				billMode = 1;

			// The header record is always sent, even when it has no changes
			if (rs[0].recordCount() == 0) {
				// Tracing is off while the built header record is appended and on again
				// afterwards.
				rs[0].setTrace(false);

				final Record r = new Record(rs[0].getFormat());
				DataRow row = new DataRow(adpDataSet);
				adpDataSet.getDataRow(row);
				DataSetHelper.saveRowToRecord(row, r);
				rs[0].append((int) adpDataSet.getInternalRow(), billMode, r,
						(Record) r.clone());
				rs[0].setTrace(true);
			}

			DataSetHelper.saveToDeltaRecordSet(vendeeDataSet, rs[1]);
			DataSetHelper.saveToDeltaRecordSet(shopDataSet, rs[2]);
			// A box edit in progress is posted so its delta is included.
			adpBoxDataSet.post();

			rs[3] = null;
			rs[4] = null;
			rs[5] = null;
			rs[6] = null;
			rs[7] = new DeltaRecordSet();

			DataSetHelper.saveToDeltaRecordSet(adpBoxDataSet, rs[7]);

			new Object();

			final Object input = rs;

			if (!wireWorker.isIdle())
				return;

			class SaveWorker implements WireWorker.Worker {
        private Object payload;
        private byte mode;

        public SaveWorker(Object payload, byte mode) {
          this.payload = payload;
          this.mode = mode;
        }

        @Override
				public Object work() throws Throwable {
					VariantHolder key = new VariantHolder();
					VariantHolder rs = new VariantHolder();
					VariantHolder message = new VariantHolder();

					final AdmeasurePlan stub = new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(AdmeasurePlan.class);

					if (mode == 1) {
							if (!stub.add(new Object[] { ownerId }, payload, key, rs, message))
							throw new RemoteException((String) message.value);
					} else if (mode == 2) {
							if (!stub.modify(new Object[] { ownerId, planComboBox.getSelectedItem().toString() }, payload, key, rs, message))
							throw new RemoteException((String) message.value);

						// Modify returns the plan key; its second element is the plan number the
						// hook reselects.
						admeasureNum = (String) ((Object[]) key.value)[1];
					}

					return rs.value;
				}
			}

			wireWorker.setWorker(new SaveWorker(input, (byte) billMode));

			class SaveHook implements WireWorker.Hook {
        private byte mode;

        public SaveHook(byte mode) {
          this.mode = mode;
        }

        @Override
				public void hook(Object output) {
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);

					DeltaRecordSet[] rs = (DeltaRecordSet[]) output;
					StorageDataSet[] ds = new StorageDataSet[8];
					ds[0] = adpDataSet;
					ds[1] = vendeeDataSet;
					ds[2] = shopDataSet;
					ds[7] = adpBoxDataSet;

					// Server results are written back into each data set, and mergeChanges marks
					// them saved, so the next delta holds only new edits.
					for (int i = 0; i < rs.length; i++)
						if (rs[i] != null) {
							DataSetHelper.backfillFromDeltaRecordSet(ds[i], rs[i]);
							ds[i].mergeChanges(false);
						}

					SwingUtilities.invokeLater(new Runnable() {

						@Override
						public void run() {
              // Mode 1 (added) reselects the last plan in the list; mode 2 the plan number from
              // the reply.
              refreshPlanList(mode, admeasureNum);
						}
					});

					changed = false;

					loadData();
				}
			}

			wireWorker.setHook(new SaveHook((byte) billMode));
			wireWorker.start();
		}
	}

	private class ShopBatchAction extends AbstractAction {
		public ShopBatchAction() {
			super(DataModel.getDefault().getCaption("NEW_LINES"), null);

			if (!Beans.isDesignTime())
				putValue(
						Action.SMALL_ICON,
						new ImageIcon(getClass().getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/batchDetail.png")));

			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINES"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (!shopDataSet.isOpen())
				return;

			validateInput();

			try {
				RecordSet rs = null;

				if ((rs = SysOwnerUnitSelectDialog.select(
						BoxAllocateFrame.this, ownerId, unitType, null, true, true, "BOX_ALLOCATE")) != null) {
					// A blank new row is dropped rather than posted; any other edit is posted
					// first.
					if (shopDataSet.isEditingNewRow()
							&& shopDataSet.isNull("SHOP_ID"))
						shopDataSet.cancel();
					else
						shopDataSet.post();

					for (int i = 0; i < rs.recordCount(); i++) {
						currentShopRecord = rs.getRecord(i);

						shopDataSet.insertRow(false);
						shopDataSet.setString("SHOP_NUM", currentShopRecord
								.getField("UNIT_NUM").getString());
						shopDataSet.post();
					}
				}
			} catch (DataSetException ex) {
				if (DataSetException.getExceptionListeners() != null)
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(shopDataSet, shopTable, ex));
				else
					throw ex;
			}
		}
	}

	private class ShopClearAction extends AbstractAction {
		public ShopClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);

			if (!Beans.isDesignTime())
				putValue(
						Action.SMALL_ICON,
						new ImageIcon(getClass().getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/clearDetail.png")));

			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (!shopDataSet.isOpen() || shopDataSet.isEmpty()
					&& !shopDataSet.isEditingNewRow())
				return;

			// With events suppressed, no per-row cascade runs, so the box rows are removed
			// directly.
			try {
				suppressEvents = true;

				adpBoxDataSet.deleteAllRows();
				shopDataSet.deleteAllRows();
				shopNumCombo.removeAllItems();
			} finally {
				suppressEvents = false;

				changed = true;

				loadData();
			}
		}
	}

	private class ShopDeleteAction extends AbstractAction {
		public ShopDeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE_LINE"), null);

			if (!Beans.isDesignTime())
				putValue(
						Action.SMALL_ICON,
						new ImageIcon(getClass().getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/deleteDetail.png")));

			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE_LINE"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (!shopDataSet.isOpen() || shopDataSet.isEmpty()
					&& !shopDataSet.isEditingNewRow())
				return;

			// Deleting fires AdpShopDataSetEditListener.deleting, which drops the shop's boxes;
			// the combo is then rebuilt from the remaining shops.
			shopDataSet.deleteRow();
			shopNumCombo.removeAllItems();

			RecordSet rs = new RecordSet();
			DataSetHelper.saveToRecordSet(shopDataSet, rs, true, null);

			Vector v = new Vector();

			for (int i = 0; i < rs.recordCount(); i++)
				v.add(new CodeValue(rs.getRecord(i).getField("SHOP_NUM")
						.getString(),
						rs.getRecord(i).getField("SHOP_NAME")
								.getString()));

			shopNumCombo.setModel(new DefaultComboBoxModel(v));
		}
	}

	private class ShopNewAction extends AbstractAction {
		public ShopNewAction() {
			super(DataModel.getDefault().getCaption("NEW_LINE"), null);

			if (!Beans.isDesignTime())
				putValue(
						Action.SMALL_ICON,
						new ImageIcon(getClass().getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/addDetail.png")));

			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (!shopDataSet.isOpen())
				return;

			validateInput();

			try {
				shopDataSet.insertRow(false);
			} catch (DataSetException ex) {
				if (DataSetException.getExceptionListeners() != null)
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(shopDataSet, shopTable, ex));
				else
					throw ex;
			}
		}
	}

	private class StockRefreshAction extends AbstractAction {
		StockRefreshAction() {
			super(DataModel.getDefault().getCaption("REFRESH"), null);

			if (!Beans.isDesignTime())
				putValue(
						Action.SMALL_ICON,
						new ImageIcon(getClass().getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/refresh.png")));

			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("REFRESH"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Emptied before the warehouse check, so a refused refresh leaves no stale stock.
			stockDataSet.empty();

			if (!checkWarehNum())
				return;

			final HashMap input = new HashMap();
			// filter holds the user's conditions from stockFilterPanel; bound holds the fixed
			// ones: the header's warehouse and the box-item mode.
			input.put("filter", stockFilterPanel.buildFilterTree());

			ConditionTree conTree = new ConditionTree();
			conTree.setRoot(new ConditionJointNode("AND"));
			ConditionLeafNode node = new ConditionLeafNode("WAREH_NUM", 22, "=");
			node.setString(adpDataSet.getString("WAREH_NUM"));
			conTree.addChildLast(conTree.getRoot(), node);
			node = new ConditionLeafNode("BXI_ENABLED", 22, "=");
			node.setString(BoolStr.getString(bxiEnabledCheck.isSelected()));
			conTree.addChildLast(conTree.getRoot(), node);
			input.put("bound", conTree);

			class StockRefreshWorker implements WireWorker.Worker {
        private Object filter;

        public StockRefreshWorker(Object filter) {
          this.filter = filter;
        }

        @Override
				public Object work() throws Throwable {
					int opt = 0 | 1 | 8;
					VariantHolder pageHolder = new VariantHolder();
					pageHolder.value = new TransientRecordSet();
					VariantHolder messageHolder = new VariantHolder();
					BoxedStock stub = new RMIProxy(Consumer
							.getDefaultConsumer().getSession())
							.newStub(BoxedStock.class);

					if (!stub.list(opt, filter, pageHolder, messageHolder))
						throw new RemoteException((String) messageHolder.value);

					return (RecordSet) pageHolder.value;
				}
			}

			wireWorker.setWorker(new StockRefreshWorker(input));

			class StockRefreshHook implements WireWorker.Hook {

				@Override
				public void hook(Object output) {
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);

					// The loaded rows enable the select actions through loadData.
					DataSetHelper.loadFromRecordSet(stockDataSet,
							(RecordSet) output);
					loadData();
				}
			}

			wireWorker.setHook(new StockRefreshHook());
			wireWorker.start();
		}
	}

	private class StockSelectAction extends AbstractAction {
		public StockSelectAction() {
			super(DataModel.getDefault().getCaption("SELECT"), null);

			if (!Beans.isDesignTime())
				putValue(
						Action.SMALL_ICON,
						new ImageIcon(getClass().getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/select.png")));

			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("SELECT"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (stockTable.getSelectedRows().length == 0)
				return;

			// Pending vendee and box edits are posted first, so copyTo reads a stored vendee row
			// and the insert does not mix with an open edit.
			vendeeDataSet.post();
			adpBoxDataSet.post();

			try {
				allocating = true;

				DataRow key = createKeyRow(DataSetType.ADP_BOX);
				// Takes stockDataSet's current row only.
				key.setString("BOX_CODE",
						stockDataSet.getString("BOX_CODE"));

				if (!adpBoxDataSet.locate(key, Locate.FIRST)) {
					adpBoxDataSet.insertRow(false);

					if (slcMode)
						vendeeDataSet.copyTo(adpBoxDataSet);
					else {
						adpBoxDataSet.setBigDecimal("RCV_UNIT_ID", shopDataSet
								.getBigDecimal("SHOP_ID"));
						adpBoxDataSet.setString("RCV_UNIT_NUM", shopDataSet
								.getString("SHOP_NUM"));
						adpBoxDataSet.setString("RCV_UNIT_NAME", shopDataSet
								.getString("SHOP_NAME"));
					}

					adpBoxDataSet.setString("BOX_CODE", key.getString("BOX_CODE"));
					adpBoxDataSet.post();
				}

				// The taken stock row is removed, with delete allowed only for this call.
				stockDataSet.setEnableDelete(true);
				stockDataSet.deleteRow();
				stockDataSet.setEnableDelete(false);
			} finally {
				allocating = false;

				changed = true;

				loadData();
			}
		}
	}

	/**
	 * Holds the flags of the header's current contract type, read from the type list rows.
	 * warehouseRequired feeds validateRowUnits.
	 */
	class DocTypeControl {

		private boolean cmsFlag = false;
		private boolean spotFlag = false;
		private String pscType;
		private boolean warehouseRequired = false;

		void loadDocType() {
			// Clears the flags first, so a type missing from the list leaves them all cleared. SLC
			// mode reads RCV_WAREH_REQD, IS_CMS, IS_SPOT and PSC_TYPE from the matching row; IBC
			// mode reads IS_SPOT only.
			clearDocType();
			if (slcMode) {
				String slcType = adpDataSet.getString("SLC_TYPE");
				Variant field = new Variant();
				for (int i = 0; i < slcTypeDataSet.getRowCount(); i++) {
					slcTypeDataSet.getVariant("SLC_TYPE", i, field);
					if (field.getString().equals(slcType)) {
						slcTypeDataSet.getVariant("RCV_WAREH_REQD", i, field);
						warehouseRequired = BoolStr.getBoolean(field
								.getString());
						slcTypeDataSet.getVariant("IS_CMS", i, field);
						cmsFlag = BoolStr.getBoolean(field.getString());
						slcTypeDataSet.getVariant("IS_SPOT", i, field);
						spotFlag = BoolStr.getBoolean(field.getString());
						slcTypeDataSet.getVariant("PSC_TYPE", i, field);
						pscType = field.getString();
						break;
					}
				}
			} else {
				String ibcType = adpDataSet.getString("IBC_TYPE");
				Variant field = new Variant();
				for (int j = 0; j < ibcTypeDataSet.getRowCount(); j++) {
					ibcTypeDataSet.getVariant("IBC_TYPE", j, field);
					if (field.getString().equals(ibcType)) {
						ibcTypeDataSet.getVariant("IS_SPOT", j, field);
						spotFlag = BoolStr.getBoolean(field.getString());
						break;
					}
				}
			}
		}

		void clearDocType() {
			pscType = null;
			cmsFlag = false;
			spotFlag = false;
			warehouseRequired = false;
		}
	}

	private class GenerateAction extends AbstractAction {

		public GenerateAction() {
			super(DataModel.getDefault().getCaption("GENERATE"), null);
			if (!Beans.isDesignTime())
				putValue("SmallIcon", new ImageIcon(getClass().getClassLoader()
						.getResource("com/jalratro/workbench/resources/buttons/generate.png")));
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"GENERATE"));
		}

		public void actionPerformed(ActionEvent ae) {

			// Generates from the selected plan on the server and then removes the plan; when
			// generate fails, remove is not attempted. PROGRESS comes from the deduct check box.
			class GenerateWorker implements WireWorker.Worker {

				public Object work() throws Throwable {
					HashMap inputParams = new HashMap();
					putProgressParams(inputParams);
					VariantHolder xMessage = new VariantHolder();
					AdmeasurePlan stub = new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(AdmeasurePlan.class);
					if (!stub.generate(new Object[] {
							ownerId,
							planComboBox.getSelectedItem().toString() },
							inputParams, xMessage))
						throw new RemoteException((String) xMessage.value);

					if (!stub.remove(new Object[] {
							ownerId,
							planComboBox.getSelectedItem().toString() },
							xMessage))
						throw new RemoteException((String) xMessage.value);
					return null;
				}
			}
			wireWorker.setWorker(new GenerateWorker());

			class GenerateHook implements WireWorker.Hook {

				public void hook(Object o) {
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);
					JOptionPane.showMessageDialog(BoxAllocateFrame.this, DataModel
							.getDefault().getSentence("MSG_DONE"),
							BoxAllocateFrame.this.getTitle(),
							JOptionPane.INFORMATION_MESSAGE);
					SwingUtilities.invokeLater(new Runnable() {

						public void run() {
							// Mode 3 selects the first remaining plan, or the blank entry.
							refreshPlanList((byte) 3, "");
						}
					});
					changed = false;
					loadData();
				}
			}
			wireWorker.setHook(new GenerateHook());
			wireWorker.start();
		}
	}

	private class NewAction extends AbstractAction {

		public NewAction() {
			super(DataModel.getDefault().getCaption("NEW"), null);
			if (!Beans.isDesignTime())
				putValue("SmallIcon", new ImageIcon(getClass().getClassLoader()
						.getResource("com/jalratro/workbench/resources/buttons/add.png")));
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"NEW"));
		}

		public void actionPerformed(ActionEvent ae) {

			if (!adpDataSet.isOpen())
				return;
			// Selecting the blank entry fires the combo's refresh, which empties every set and
			// unlocks the header; changed is then set so save and cancel become active.
			planComboBox.setSelectedIndex(0);
			changed = true;
			loadData();
		}
	}

	private class PerspectiveAction extends AbstractAction {

		public PerspectiveAction() {
			super(DataModel.getDefault().getCaption("PERSPECTIVE"), null);
			if (!Beans.isDesignTime())
				putValue("SmallIcon", new ImageIcon(getClass().getClassLoader()
						.getResource("com/jalratro/workbench/resources/buttons/functions.png")));
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"PERSPECTIVE"));
		}

		public void actionPerformed(ActionEvent ae) {
			perspectiveMenu.show(perspectiveButton, 0, perspectiveButton
					.getHeight());
		}
	}

	private class PerspectiveMenuItemActionListener implements ActionListener {

		public void actionPerformed(ActionEvent ae) {

			// The menu items are told apart by identity; any item that is not one of the first two
			// opens the result tab.
			mainTabbedPane
					.setSelectedComponent(ae.getSource() == cardPanelMenuItem ? cardPanel
							: ae.getSource() == shopPanelMenuItem ? shopPanel : resultPanel);
		}
	}

	private class RcvUnitTypeComboItemListener implements ItemListener {

		public void itemStateChanged(ItemEvent ie) {

			// Deselection events are ignored; only the newly selected type acts.
			if (ie.getStateChange() == ItemEvent.SELECTED) {
				String ownContractType = ((CodeValue) contractTypeCombo
						.getSelectedItem()).code.toString();

				slcMode = ownContractType.equals("SLC_TYPE");
				cardLayout.show(cardPanel, slcMode ? "vendeePanel"
						: "shopPanel");
				updateContractType();

				slcTypeCombo.setVisible(slcMode);
				slcTypeLabel.setVisible(slcMode);
				ibcTypeCombo.setVisible(!slcMode);
				ibcTypeLabel.setVisible(!slcMode);

				if (suppressEvents) {
					return;
				}
				if (adpDataSet.isEditingNewRow()//新增才有意义
						&& !adpDataSet.isNull(slcMode ? "IBC_TYPE" : "SLC_TYPE")) {
					// The other mode's type is cleared, since a header keeps only one of SLC_TYPE
					// and IBC_TYPE.
					adpDataSet.setAssignedNull(slcMode ? "IBC_TYPE" : "SLC_TYPE");
				}
				// A mode with exactly one contract type selects it.
				if (slcMode && slcTypeCombo.getItemCount() == 1) {
					slcTypeCombo.setSelectedIndex(0);
				} else if (!slcMode && ibcTypeCombo.getItemCount() == 1) {
					ibcTypeCombo.setSelectedIndex(0);
				}

			}
		}
	}

}
