/*
 * Runs an allocation screen that assigns a warehouse's stock to open job lines for one product
 * class. The user picks a warehouse and a class in masterSet. Refresh then asks the remote
 * AdmeasureUnit for stock rows and job lines and loads them into stockSet/astSet and
 * allocSet/bxiSet, which TdDataSet views can spread out. Each allocation edit or Allocate pass
 * adds the line's amount to the matching stock row, and the job table is refiltered to follow the
 * selected stock row. Save sends deltas through flushJobDetail. Remote calls run on wireWorker,
 * and the suppressEvents, filterSuspended and allocating flags silence listeners during bulk
 * changes.
 */
package com.jalratro.crosslink.logistics.admeasure.client;

import com.borland.dbswing.DBTableModel;
import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataChangeAdapter;
import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowFilterResponse;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.TdArrangeType;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.logistics.admeasure.intf.AdmeasureUnit;
import com.jalratro.crosslink.logistics.document.intf.Warehouse;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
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
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class ProductAdmeasureFrame extends FunctionFrame {
	/**
	 * When checked, refresh asks only for stock rows with QTY_ACBL above zero. The allocation
	 * validators also reject amounts beyond available stock, and QtyAcblOnlyCheckItemListener
	 * keeps byRequirementRadio disabled.
	 */
	private JCheckBox qtyAcblOnlyBox;

	private PssInfoPanel pssInfoPanel;

	private JPanel stockButtonPanel;

	private JdbTable stockTable;

	private JLabel stockCountLabel;

	private JLabel stockLineLabel;

	private JPanel stockFooter;

	private TableScrollPane stockScrollPane;

	private JPanel allocButtonPanel;

	private JPanel layoutSpacerPanel;

	private JPanel layoutPanel;

	private JLabel layoutLabel;

	private JRadioButton topBottomRadio;

	private JRadioButton leftRightRadio;

	private ButtonGroup layoutGroup;

	private JdbTable allocTable;

	private JLabel allocCountLabel;

	private JLabel allocLineLabel;

	private JPanel allocFooter;

	private TableScrollPane allocScrollPane;

	private JPanel allocPanel;

	private JPanel stockPanel;

	private JPanel pssPanel;

	private JSplitPane stockAllocSplit;

	private JCheckBox bxiEnabledBox;

	private JdbTextField warehNameField;

	private JLabel warehNameLabel;

	private JdbButton warehFindButton;

	private JdbTextField warehNumField;

	private JPanel warehNumPanel;

	private JLabel warehNumLabel;

	/**
	 * Holds the user's job-line conditions. prepareQuery copies them into filterTree, and
	 * DocTypeComboItemListener switches its schema between IBC and SLC.
	 */
	private DataSetFilterPanel filterPanel;

	private JPanel optionPanel;

	private JCheckBox spreadOutBox;

	private JCheckBox byBulkBox;

	private JCheckBox assistanceInfoBox;

	private JRadioButton byScaleRadio;

	private JRadioButton bySequenceRadio;

	private JRadioButton byRequirementRadio;

	private ButtonGroup allocModeGroup;

	private JButton allocateButton;

	private JToolBar allocToolBar;

	private JPanel contentPanel;

	private JLabel prodClsCodeLabel;

	private JPanel prodClsPanel;

	private JdbTextField prodClsCodeField;

	private JdbButton prodClsFindButton;

	private JPanel leftPanel;

	private JButton cancelButton;

	private JButton jobListButton;

	private JButton saveButton;

	private JButton refreshButton;

	private JButton closeButton;

	private JPanel statusPanel;

	private JSplitPane mainSplit;

	private JToolBar mainToolBar;

	private JLabel docTypeLabel;

	private JComboBox docTypeCombo;

	private JCheckBox footerBox;

	private JPanel toolBarSpacer;

	private JCheckBox qtyMetIncludedBox;

	private JLabel prodNameLabel;

	private JdbTextField prodNameField;

	private JCheckBox qtyExcessAllowedBox;

	private StorageDataSet booleanCodeSet;

	/**
	 * Document type codes behind the DOC_TYPE_DESC and JOB_DOC_TYPE_DESC pick lists.
	 * loadInitialData also takes the SLC and IBC entries from the same records to fill
	 * docTypeCombo.
	 */
	private StorageDataSet docTypeCodeSet;

	private StorageDataSet ordTypeCodeSet;

	/**
	 * Colour and spec lookups for the code and name pick lists keyed on COLOR_ID and SPEC_ID in
	 * each row set that buildUi creates.
	 */
	private StorageDataSet colorSet;

	private StorageDataSet specSet;

	/**
	 * Single-row option set edited through the warehouse and product class fields. Its WAREH_ID
	 * and PROD_CLS_ID are filled by the column validators and sent as the query keys.
	 */
	private StorageDataSet masterSet;

	/**
	 * Warehouse stock per product. Its ALLOC_QTY is a running total of what the job lines
	 * allocate: the refresh hook rebuilds it from loaded lines, and later it is changed by the
	 * column validators and AllocAction. Its navigation refilters the job table.
	 */
	private StorageDataSet stockSet;

	/**
	 * Spread view over stockSet. It is attached only while spreadOutBox is checked; otherwise its
	 * data set is set to null and stockTable shows stockSet directly.
	 */
	private TdDataSet stockTdSet;

	/**
	 * Assortment stock rows used in box mode when byBulkBox is clear. ALLOC_BOX collects the boxes
	 * allocated to matching box lines, keyed by class, colour, edition and EGN_STR.
	 */
	private StorageDataSet astSet;

	/**
	 * Spread view over astSet, attached in buildUi. stockTable shows it in box mode without bulk,
	 * and its navigation refilters bxiTdSet to the selected assortment.
	 */
	private TdDataSet astTdSet;

	/**
	 * Job lines per product, edited in product mode. In box mode it is rebuilt from box changes
	 * before saving, so its delta is sent in both modes.
	 */
	private StorageDataSet allocSet;

	/**
	 * Spread view over allocSet. It is attached only in product mode with spreadOutBox checked,
	 * and DetailTdDataSetTdKeysValidateListener resolves PROD_CODE from its key columns.
	 */
	private TdDataSet allocTdSet;

	/**
	 * Box-level job lines loaded when bxiEnabledBox is checked. They are edited through bxiTdSet,
	 * and their delta is saved next to allocSet's.
	 */
	private StorageDataSet bxiSet;

	/**
	 * Spread view over bxiSet and the set the box-mode job table edits. Its column listener adds
	 * ALLOC_BOX changes to stock, and its row filter follows the stock table.
	 */
	private TdDataSet bxiTdSet;

	private StorageDataSet editionCodeSet;

	private CloseAction closeAction = new CloseAction();

	private RefreshAction refreshAction = new RefreshAction();

	private SaveAction saveAction = new SaveAction();

	private JobListAction jobListAction = new JobListAction();

	private CancelAction cancelAction = new CancelAction();

	private AllocAction allocAction = new AllocAction();

	/**
	 * Runs one remote job at a time. Each action sets a worker and a hook before start; the hook
	 * runs after the worker returns and clears itself so the next action starts fresh.
	 */
	private VisibleWireWorker wireWorker = new VisibleWireWorker();

	/**
	 * Set by any edit to allocSet or bxiSet. While true, save and cancel are enabled, and refresh,
	 * the bulk box and the box-mode toggle are disabled.
	 */
	private boolean modified = false;

	/**
	 * Raised around loads and programmatic stock updates. While it is set, edit listeners do not
	 * mark the frame modified, navigation listeners do not refilter, and the allocation validators
	 * skip their checks.
	 */
	private boolean suppressEvents = false;

	/**
	 * True only while AllocAction runs. The validators return at once, and
	 * DtlAllocDataSetRowFilterListener matches on PROD_ID against stockSet instead of the spread
	 * keys.
	 */
	private boolean allocating = false;

	/**
	 * Result of checkAllocPrivilege, read at open. It gates refresh, the bulk box and the job list
	 * in updateControls.
	 */
	private boolean allocPrivileged = false;

	/**
	 * Rebuilt by prepareQuery before each refresh. stockParams is cleared and nothing is put in
	 * it; allocParams carries BXI_ENABLED, QTY_MET_INCLUDED and, when a combo item is selected,
	 * DOC_TYPE.
	 */
	private HashMap<String, Object> stockParams = new HashMap<String, Object>();

	private HashMap<String, Object> allocParams = new HashMap<String, Object>();

	/**
	 * Filled from filterPanel by prepareQuery and sent under the "filter" key as the job-line
	 * filter.
	 */
	private ConditionTree filterTree = new ConditionTree();

	/**
	 * Last warehouse picked in the dialog or found by lookup. validate reuses it when the typed
	 * number equals its UNIT_NUM, so picking from the dialog does not trigger a second lookup.
	 */
	private Record warehouseRecord = null;

	/**
	 * Set by the product class dialog and used once by validate, which then clears it. A typed
	 * code therefore always goes through ProductClassHelper.get.
	 */
	private Record prodClsRecord = null;

	/**
	 * Product picked or looked up for a PROD_CODE change. The validator clears it in a finally
	 * block after copying its fields into the row.
	 */
	private Record prodRecord;

	/**
	 * Warehouse types allowed in selection and lookup, separated by semicolons. fetchOptionData
	 * falls back to "WH" when the parameter gives nothing.
	 */
	private String deliverableWarehouseTypes;

	/**
	 * Semicolon-separated key=value pairs read from a system parameter and applied in
	 * loadInitialData to the toolbar options and layout.
	 */
	private String uiConfig;

	/**
	 * Set from the chosen warehouse's AST_ADOPTED. When false in box mode, the screen switches to
	 * bulk, since no assortment rows are used.
	 */
	private boolean astAdopted = true;

	/**
	 * Maps a job document type to whether negative allocations are allowed. While it is null, the
	 * negative check is skipped.
	 */
	private PatternedCodeTable negativeQtyTable = null;

	/**
	 * When true, both row filters let every row through. It is raised around loads, saves and view
	 * changes so those steps see all job lines, not just the ones for the selected stock row.
	 */
	private boolean filterSuspended = false;

	/**
	 * When true, loadInitialData switches box mode on after applying uiConfig and forces
	 * spreadOutBox on.
	 */
	private boolean bxiDefault = false;

	/**
	 * Values VENDEE, WAREHOUSE or VENDEE AND WAREHOUSE add privilege restrictions to the filter
	 * panel, the warehouse dialog, or both.
	 */
	private String salesPrivilegeField = "";

	/**
	 * Length of the default document date range in days. It stays -1 when the parameter is missing
	 * or not a number, which turns the default off.
	 */
	private int defaultDocDays = -1;

	private static ResourceBundle resources = ResourceBundle
			.getBundle(ProductAdmeasureFrame.class.getPackage().getName()
					+ ".Res");

	/**
	 * Applies the default date range when filterPanel initializes its data set. TO_DATE gets today
	 * and FROM_DATE gets today minus defaultDocDays - 1, so the range covers that many days
	 * including today. With 7 days and today the 10th, FROM_DATE is the 4th. A missing column is
	 * skipped.
	 */
	private void applyDocDateDefaults(DataSet dataSet) {
		if (defaultDocDays <= 0) {
			return;
		}
		Calendar calendar = Calendar.getInstance();
		String toDateColumn = "DOC_DATE#TO_DATE";
		if (dataSet.hasColumn(toDateColumn) != null) {
			dataSet.setDate(toDateColumn, new Date(calendar
					.getTimeInMillis()));
		}
		String fromDateColumn = "DOC_DATE#FROM_DATE";
		if (dataSet.hasColumn(fromDateColumn) != null) {
			// The calendar still holds today from the TO_DATE step, so it only moves back the
			// extra days.
			calendar.add(Calendar.DATE, -(defaultDocDays - 1));
			dataSet.setDate(fromDateColumn, new Date(calendar
					.getTimeInMillis()));
		}
	}

	/**
	 * Called by RefreshAction before any remote work. A missing warehouse or class throws
	 * ColumnRequiredException naming the column and its field, and refresh shows the message and
	 * stops, leaving the already emptied tables empty.
	 */
	private void prepareQuery() throws Exception {
		if (masterSet.getString("WAREH_NUM").length() == 0) {
			throw new ColumnRequiredException(masterSet.getColumn("WAREH_NUM"),
					warehNumField);
		}
		if (masterSet.getString("PROD_CLS_CODE").length() == 0) {
			throw new ColumnRequiredException(masterSet
					.getColumn("PROD_CLS_CODE"), prodClsCodeField);
		}
		stockParams.clear();
		allocParams.clear();
		allocParams.put("BXI_ENABLED", bxiEnabledBox.isSelected());
		allocParams.put("QTY_MET_INCLUDED", qtyMetIncludedBox.isSelected());
		// DOC_TYPE is left out only when nothing is selected. The blank first entry that
		// loadInitialData adds is still an item, so its code is sent.
		if (docTypeCombo.getSelectedItem() != null) {
			allocParams.put("DOC_TYPE",
					((CodeValue) docTypeCombo.getSelectedItem()).code);
		}
		filterPanel.buildFilterTree(filterTree);
	}

	/**
	 * Asks the user privilege helper whether the current user may run PRODUCT_ADMEASURE. It runs
	 * on the worker thread at open, and the message it returns is not used.
	 */
	private void checkAllocPrivilege() throws Exception {
		VariantHolder message = new VariantHolder();
		allocPrivileged = SysUserPaHelper.validate(null, "PRODUCT_ADMEASURE",
				Global.UNKNOWN_ID, message);
	}

	/**
	 * Builds the widgets and data sets, wires the filter panel's layout changes to the main split,
	 * and loads the filter panel's saved setup. It then attaches modification tracking to both
	 * job-line sets. The frame ignores the close box itself, so ThisInternalFrameListener decides
	 * when to dispose.
	 */
	public ProductAdmeasureFrame() {
		setBounds(0, 0, 720, 540);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addInternalFrameListener(new ThisInternalFrameListener());
		try {
			buildUi();
		} catch (Exception error) {
			error.printStackTrace();
		}
		filterPanel.addLayoutListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				mainSplit.resetToPreferredSizes();
			}
		});
		// The filter panel takes the allocation table's preferred width with zero height before
		// its setup is loaded.
		Dimension size = allocScrollPane.getPreferredSize();
		size.height = 0;
		filterPanel.setSize(size);
		// The key is the class name with dots turned into slashes plus "#filterPanel", so the
		// setup is stored per frame class and panel name.
		filterPanel.loadConfig(allocSet, this.getClass().getName().replace('.',
				'/')
				+ "#" + filterPanel.getName());
		pack();
		stockFooter.setVisible(false);
		allocFooter.setVisible(false);
		// modifying fires before a row is edited and respects suppressEvents. The dataChanged
		// listeners below do not check it, so loads also mark the frame modified until the refresh
		// hook resets the flag.
		allocSet.addEditListener(new EditAdapter() {
			public void modifying(final DataSet dataSet) {
				if (suppressEvents) {
					return;
				}
				setModified(true);
			}
		});
		allocSet.addDataChangeListener(new DataChangeAdapter() {
			public void dataChanged(final DataChangeEvent event) {
				setModified(true);
			}
		});
		bxiSet.addEditListener(new EditAdapter() {
			public void modifying(final DataSet dataSet) {
				if (suppressEvents) {
					return;
				}
				setModified(true);
			}
		});
		bxiSet.addDataChangeListener(new DataChangeAdapter() {
			public void dataChanged(final DataChangeEvent event) {
				setModified(true);
			}
		});
	}

	private boolean isModified() {
		return modified;
	}

	/**
	 * Handles the close request and the initial load when the frame opens. Because the default
	 * close does nothing, disposal only happens here.
	 */
	private class ThisInternalFrameListener extends InternalFrameAdapter {
		public void internalFrameClosing(final InternalFrameEvent event) {
			// Events fired with a null source are ignored.
			if (event.getSource() == null) {
				return;
			}
			if (isModified()) {
				// 1: yes/no/cancel options, 3: question message
				switch (JOptionPane
						.showConfirmDialog(
								ProductAdmeasureFrame.this,
								DataModel.getDefault().getSentence(
										"MSG_EXIT_WITHOUT_SAVING_PROMPT"),
								getTitle(), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE)) {
				case JOptionPane.YES_OPTION:
					// Yes starts an asynchronous save but does not dispose, so the frame stays
					// open and the user closes it again once the save has cleared the modified
					// flag.
					saveAction
							.actionPerformed(new ActionEvent(saveAction, 0,
									(String) saveAction
											.getValue(Action.ACTION_COMMAND_KEY)));
					break;
				case JOptionPane.NO_OPTION:
					wireWorker.interrupt();
					dispose();
					break;
				case JOptionPane.CANCEL_OPTION:
					break;
				default:
					break;
				}
			} else {
				wireWorker.interrupt();
				dispose();
			}
		}

		/**
		 * Loads option data and checks the privilege on the worker, then fills the lookups,
		 * applies uiConfig and initializes the filter in the hook. Any failure, from the worker
		 * through the corrector or from the hook, fires a close request. Nothing is modified yet,
		 * so that close disposes the frame.
		 */
		public void internalFrameOpened(final InternalFrameEvent event) {
			class Corrector implements WireWorker.Corrector {
				public void correct(final Throwable error) {
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);
					fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
				}
			}

			class Resumer implements WireWorker.Resumer {
				public void resume() {
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);
					fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
				}
			}

			wireWorker.attachDesktop(getTitle(), 3,
					statusPanel, new Component[] { mainSplit });
			wireWorker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					// Get Initial Data
					Object retval = fetchOptionData();
					checkAllocPrivilege();
					return retval;
				}
			});
			wireWorker.setHook(new WireWorker.Hook() {
				public void hook(final Object result) {
					// The handlers are cleared first so that later actions, which set only what
					// they need, do not inherit the startup corrector and resumer.
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);
					boolean normal = true;
					try {
						loadInitialData(result);
						// The initializer must be in place before initializeFilter, so that the
						// first filter data set gets the default date range.
						filterPanel.initializer = new DataSetFilterPanel.Initializer() {
							public void initialize(DataSet dataSet) {
								applyDocDateDefaults(dataSet);
							}
						};
						filterPanel.initializeFilter();
					} catch (Exception error) {
						normal = false;
						JOptionPane.showMessageDialog(
								ProductAdmeasureFrame.this, ExceptionFormat
										.format(error), getTitle(), 0);
					}
					// A failed load closes the frame instead of leaving it half built. A normal
					// load enables the buttons to match the loaded state.
					if (!normal) {
						fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
					} else {
						updateControls();
					}
				}
			});
			wireWorker.setCorrector(new Corrector());
			wireWorker.setResumer(new Resumer());
			wireWorker.start();
		}

		/**
		 * By the time this runs, dispose has removed the frame from its parent. A docked toolbar
		 * then has no Window ancestor, so only a toolbar dragged out into its own floating window
		 * is found and disposed.
		 */
		public void internalFrameClosed(final InternalFrameEvent event) {
			{
				Container ancestor = mainToolBar.getTopLevelAncestor();
				if (ancestor instanceof Window) {
					((Window) ancestor).dispose();
				}
			}
			{
				Container ancestor = allocToolBar.getTopLevelAncestor();
				if (ancestor instanceof Window) {
					((Window) ancestor).dispose();
				}
			}
		}
	}

	/**
	 * Closing goes through fireInternalFrameEvent, so the unsaved-changes prompt in
	 * ThisInternalFrameListener applies to the toolbar button too.
	 */
	private class CloseAction extends AbstractAction {
		public CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);
			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/close.png")));
			}
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("CLOSE"));
		}

		public void actionPerformed(final ActionEvent event) {
			fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
		}
	}

	private class RefreshAction extends AbstractAction {
		RefreshAction() {
			super(DataModel.getDefault().getCaption("REFRESH"), null);
			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/refresh.png")));
			}
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("REFRESH"));
		}

		/**
		 * Empties and resets all six row sets, validates the options and builds the two filters.
		 * The worker then lists stock and job lines, and the hook loads them and rebuilds the
		 * stock-side allocation totals from the lines that already carry allocations.
		 */
		public void actionPerformed(final ActionEvent event) {
			// The sets are cleared before validation, so a failed refresh shows empty tables and
			// not stale rows from the previous warehouse or class.
			stockSet.empty();
			stockSet.reset();
			astTdSet.empty();
			astTdSet.reset();
			astSet.empty();
			astSet.reset();
			allocSet.empty();
			allocSet.reset();
			bxiTdSet.empty();
			bxiTdSet.reset();
			bxiSet.empty();
			bxiSet.reset();

			try {
				prepareQuery();
			} catch (Exception error) {
				JOptionPane.showMessageDialog(ProductAdmeasureFrame.this,
						ExceptionFormat.format(error), getTitle(), 0);
				return;
			}

			// The job-line query gets the filter panel's conditions. The stock query gets only the
			// optional QTY_ACBL > 0 condition under an AND root, which stays empty when the box is
			// clear.
			final HashMap detailFilter = new HashMap();
			detailFilter.put("filter", filterTree);

			final HashMap stockFilter = new HashMap();
			ConditionTree stockFilterTree = new ConditionTree();
			stockFilterTree.setRoot(new ConditionJointNode("AND"));
			if (qtyAcblOnlyBox.isSelected()) {
				ConditionLeafNode conditionLeafNode = new ConditionLeafNode(
						"QTY_ACBL", 1, ">");
				conditionLeafNode.setNumber(BigDecimal.ZERO);
				stockFilterTree.addChildLast(stockFilterTree.getRoot(),
						conditionLeafNode);
			}
			stockFilter.put("filter", stockFilterTree);

			// Makes two remote calls in a row and returns four record sets. Slots 0 and 1 hold
			// stock and assortment rows; slots 2 and 3 hold product and box job lines. A false
			// return from either call throws its message so wireWorker reports it.
			class Worker implements WireWorker.Worker {
				private Object stockFilter;

				private Object detailFilter;

				public Worker(final Object stockFilter,
						final Object detailFilter) {
					this.stockFilter = stockFilter;
					this.detailFilter = detailFilter;
				}

				public Object work() throws Throwable {
					RecordSet[] recordSets = new RecordSet[4];
					VariantHolder vh1 = new VariantHolder();
					VariantHolder vh2 = new VariantHolder();
					AdmeasureUnit admeasureUnit = new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(AdmeasureUnit.class);
					// The second holder is null unless box mode is on, so assortment or box rows
					// are only requested in box mode, and their slot stays null otherwise.
					vh1.value = new TransientRecordSet[] {
							new TransientRecordSet(),
							bxiEnabledBox.isSelected() ? new TransientRecordSet()
									: null };
					if (!admeasureUnit.listJobStockByProductClass(masterSet
							.getBigDecimal("WAREH_ID"), masterSet
							.getBigDecimal("PROD_CLS_ID"), stockParams,
							stockFilter, vh1, vh2)) {
						throw new Exception((String) vh2.value);
					}
					recordSets[0] = ((RecordSet[]) vh1.value)[0];
					recordSets[1] = ((RecordSet[]) vh1.value)[1];
					// Fresh holders are needed because the first call's results were already moved
					// into recordSets.
					vh1.value = new TransientRecordSet[] {
							new TransientRecordSet(),
							bxiEnabledBox.isSelected() ? new TransientRecordSet()
									: null };
					if (!admeasureUnit.listJobDetailByProductClass(masterSet
							.getBigDecimal("WAREH_ID"), masterSet
							.getBigDecimal("PROD_CLS_ID"), allocParams,
							detailFilter, vh1, vh2)) {
						throw new Exception((String) vh2.value);
					}
					recordSets[2] = ((RecordSet[]) vh1.value)[0];
					recordSets[3] = ((RecordSet[]) vh1.value)[1];
					return recordSets;
				}
			}
			wireWorker.setWorker(new Worker(stockFilter, detailFilter));
			// Loads the four results with events and filters off, so loading neither refilters nor
			// marks edits. It then adds each line's allocation to its stock row. For example, two
			// job lines for product P with ALLOC_QTY 3 and 2 add 5 to P's stock ALLOC_QTY. Box
			// lines add ALLOC_BOX to the assortment row with the same class, colour, edition and
			// EGN_STR.
			class Hook implements WireWorker.Hook {
				public void hook(final Object result) {
					RecordSet[] recordSets = (RecordSet[]) result;
					wireWorker.setHook(null);
					suppressEvents = true;
					filterSuspended = true;
					try {
						if (recordSets[0] != null) {
							DataSetHelper.loadFromRecordSet(stockSet,
									recordSets[0]);
						}
						if (recordSets[1] != null) {
							DataSetHelper.loadFromRecordSet(astSet,
									recordSets[1]);
						}
						DataSetHelper.loadFromRecordSet(allocSet, recordSets[2]);
						if (recordSets[3] != null) {
							// Box lines go in through bxiTdSet, which is attached to bxiSet, so
							// the spread view builds its rows as they load.
							DataSetHelper.loadFromRecordSet(bxiTdSet,
									recordSets[3]);
						}
						allocSet.first();
						DataRow stockRow = new DataRow(stockSet,
								new String[] { "PROD_ID" });
						while (allocSet.inBounds()) {
							BigDecimal allocQty = allocSet
									.getBigDecimal("ALLOC_QTY");
							// Lines with zero allocation are skipped, and so is a line whose
							// product has no stock row; such a line adds nothing to any total.
							if (allocQty.compareTo(BigDecimal.ZERO) != 0) {
								stockRow.setBigDecimal("PROD_ID", allocSet
										.getBigDecimal("PROD_ID"));
								if (stockSet.locate(stockRow, Locate.FIRST)) {
									stockSet.setBigDecimal("ALLOC_QTY",
											stockSet.getBigDecimal("ALLOC_QTY")
													.add(allocQty));
									stockSet.post();
								}
							}
							allocSet.next();
						}
						bxiTdSet.first();
						DataRow astRow = new DataRow(astSet, new String[] {
								"PROD_CLS_ID", "COLOR_ID", "EDITION",
								"EGN_STR" });
						while (bxiTdSet.inBounds()) {
							BigDecimal allocBox = bxiTdSet
									.getBigDecimal("ALLOC_BOX");
							if (allocBox.compareTo(BigDecimal.ZERO) != 0) {
								astRow.setBigDecimal("PROD_CLS_ID", bxiTdSet
										.getBigDecimal("PROD_CLS_ID"));
								astRow.setBigDecimal("COLOR_ID", bxiTdSet
										.getBigDecimal("COLOR_ID"));
								astRow.setString("EDITION", bxiTdSet
										.getString("EDITION"));
								astRow.setString("EGN_STR", bxiTdSet
										.getString("EGN_STR"));
								if (astSet.locate(astRow, Locate.FIRST)) {
									astSet.setBigDecimal("ALLOC_BOX", astSet
											.getBigDecimal("ALLOC_BOX").add(
													allocBox));
									astSet.post();
								}
							}
							bxiTdSet.next();
						}
					} catch (Exception error) {
						error.printStackTrace();
					} finally {
						suppressEvents = false;
						filterSuspended = false;
					}
					// Reset after loading because the dataChanged listeners marked the frame
					// modified during the load.
					setModified(false);
					// Events are back on, so moving to the first stock row fires its navigation
					// listener and filters the job table to that row.
					stockTable.getDataSet().first();
				}
			}
			wireWorker.setHook(new Hook());
			wireWorker.start();
		}
	}

	private class SaveAction extends AbstractAction {
		public SaveAction() {
			super(DataModel.getDefault().getCaption("SAVE"), null);
			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/save.png")));
			}
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("SAVE"));
		}

		/**
		 * Does nothing while another remote job runs. It posts the open edit, makes every line
		 * visible, and in box mode rebuilds allocSet from the box changes. It then sends both
		 * deltas in one flushJobDetail call. A post failure goes to the global DataSetException
		 * listeners when there are any, and is rethrown otherwise.
		 */
		public void actionPerformed(final ActionEvent event) {
			if (!wireWorker.isIdle()) {
				return;
			}
			try {
				// Posting first puts an edit still open in the grid into the delta.
				allocTable.getDataSet().post();
			} catch (DataSetException e) {
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(allocTable.getDataSet(),
									allocTable, e));
					return;
				} else {
					throw e;
				}
			}
			filterSuspended = true;
			suppressEvents = true;
			try {
				// With filterSuspended set, refilter lets every line through, so lines hidden
				// behind another stock row are included in the merge and the delta.
				allocSet.refilter();
				if (bxiEnabledBox.isSelected()) {
					bxiTdSet.refilter();
				}
				if (bxiEnabledBox.isSelected()) {
					allocSet.reset();
					// Copies bxiTdSet's changes into allocSet rows matched on the document, job
					// document, class, colour, spec and edition keys. The box side gives QTY and
					// ALLOC_BOX, and the product side receives PROD_ID, PROD_CODE and ALLOC_QTY.
					// allocSet is reset just before so it holds only what this merge produces.
					DataSetHelper.mergeTdDeltaToDataSet(
							bxiTdSet,
							new String[] { "QTY" },
							new String[] { "ALLOC_BOX" },
							allocSet,
							new String[] { "DOC_TYPE", "DOC_NUM",
									"JOB_DOC_TYPE", "JOB_DOC_NUM",
									"PROD_CLS_ID", "COLOR_ID", "SPEC_ID",
									"EDITION" },
							new String[] { "PROD_ID", "PROD_CODE" },
							new String[] { "ALLOC_QTY" });
				}
			} finally {
				filterSuspended = false;
				suppressEvents = false;
			}
			final DeltaRecordSet allocDelta = new DeltaRecordSet();
			final DeltaRecordSet bxiDelta = new DeltaRecordSet();
			DataSetHelper.saveToDeltaRecordSet(allocSet, allocDelta, false, false);
			// bxiDelta stays empty outside box mode but is still sent as the second element.
			if (bxiEnabledBox.isSelected()) {
				DataSetHelper.saveToDeltaRecordSet(bxiTdSet, bxiDelta, false, false);
			}
			class Worker implements WireWorker.Worker {
				public Object work() throws Throwable {
					VariantHolder vh = new VariantHolder();
					VariantHolder message = new VariantHolder();
					AdmeasureUnit admeasureUnit = new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(AdmeasureUnit.class);
					if (!admeasureUnit.flushJobDetail(masterSet
							.getBigDecimal("WAREH_ID"), null, new DeltaRecordSet[] {
							allocDelta, bxiDelta }, vh, message)) {
						throw new Exception((String) message.value);
					}
					return vh.value;
				}
			}

			// Copies the returned record sets back into the rows. mergeChanges then marks the
			// changes as saved, so the next delta starts empty. After that it refilters to the
			// selected stock row and clears the modified flag.
			class Hook implements WireWorker.Hook {
				public void hook(final Object result) {
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);

					if (result != null) {
						DeltaRecordSet[] deltaRecordSet = (DeltaRecordSet[]) result;
						DataSetHelper.backfillFromDeltaRecordSet(allocSet,
								deltaRecordSet[0]);
						if (bxiEnabledBox.isSelected()) {
							DataSetHelper.backfillFromDeltaRecordSet(bxiTdSet,
									deltaRecordSet[1]);
						}
					}

					allocSet.mergeChanges(false);
					if (bxiEnabledBox.isSelected()) {
						bxiTdSet.mergeChanges(false);
					}
					refreshFilter();
					setModified(false);
					// Re-selects the current row after the refilter, as long as the table still
					// has one.
					if (allocTable.getDataSet().getRow() >= 0) {
						allocTable.getDataSet().goToRow(
								allocTable.getDataSet().getRow());
					}
				}
			}
			wireWorker.setHook(new Hook());
			wireWorker.setWorker(new Worker());
			wireWorker.start();
		}
	}

	private class CancelAction extends AbstractAction {
		public CancelAction() {
			super(DataModel.getDefault().getCaption("CANCEL"), null);
			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/cancel.png")));
			}
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("CANCEL"));
		}

		/**
		 * Cancels each set's open edit and resets it, dropping unsaved allocations. The stock rows
		 * are reset along with the job lines, so their ALLOC_QTY totals do not keep amounts from
		 * discarded lines.
		 */
		public void actionPerformed(final ActionEvent event) {
			stockSet.cancel();
			stockSet.reset();
			astTdSet.cancel();
			astTdSet.reset();
			astSet.cancel();
			astSet.reset();
			allocSet.cancel();
			allocSet.reset();
			bxiTdSet.cancel();
			bxiTdSet.reset();
			bxiSet.cancel();
			bxiSet.reset();
			setModified(false);
		}
	}

	private class JobListAction extends AbstractAction {
		public JobListAction() {
			super(DataModel.getDefault().getCaption("ADMEASURE_JOB"), null);
			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/check.png")));
			}
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("ADMEASURE_JOB"));
		}

		/**
		 * Opens the job dialog filtered to jobs delivered from the chosen warehouse
		 * (DELIV_WAREH_ID = WAREH_ID). updateControls enables it only with the privilege and a
		 * warehouse name.
		 */
		public void actionPerformed(final ActionEvent event) {
			ConditionTree conditionTree = new ConditionTree();
			conditionTree.setRoot(new ConditionJointNode("AND"));
			ConditionLeafNode warehouseCondition = new ConditionLeafNode(
					"DELIV_WAREH_ID", 1, "=");
			warehouseCondition.setNumber(masterSet.getBigDecimal("WAREH_ID"));
			conditionTree.addChildLast(conditionTree.getRoot(),
					warehouseCondition);
			AdmeasureJobDialog.process(ProductAdmeasureFrame.this,
					conditionTree, true, true);
		}
	}

	private class AllocAction extends AbstractAction {
		AllocAction() {
			super(DataModel.getDefault().getPopUp("ALLOCATE"), null);
			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/allocate.png")));
			}
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("ALLOCATE"));
		}

		/**
		 * Fills allocations automatically. Product mode works on allocSet against stockSet with
		 * TASK_QTY/ALLOC_QTY. Box mode without bulk works on bxiTdSet against astTdSet with boxes.
		 * Box mode with bulk splits each box line's EGN_STR into per-spec units and sizes it
		 * against stockSet. Sequence mode serves lines in order; scale mode shares stock in
		 * proportion to each line's task.
		 */
		public void actionPerformed(final ActionEvent event) {
			boolean isBXI = bxiEnabledBox.isSelected();
			StorageDataSet dtlSet = isBXI ? bxiTdSet : allocSet;
			StorageDataSet mstrSet = (isBXI && !byBulkBox.isSelected()) ? astTdSet
					: stockSet;
			String taskQtyName = isBXI ? "TASK_BOX" : "TASK_QTY";
			String allocQtyName = isBXI ? "ALLOC_BOX" : "ALLOC_QTY";
			String astAllocQtyName = (isBXI && !byBulkBox.isSelected()) ? "ALLOC_BOX"
					: "ALLOC_QTY";
			String totalTasked = isBXI ? "TTL_TASK_BOX" : "TTL_TASK_QTY";
			String totalAllocated = isBXI ? "TTL_ALLOC_BOX" : "TTL_ALLOC_QTY";

			try {
				allocating = true;
				// Bulk path. It clears every stock row's ALLOC_QTY, then walks each box line and
				// books boxes against the stock row of each spec in its EGN_STR, with events
				// suppressed so the stock moves do not refilter the lines.
				if (byBulkBox.isSelected()) {
					suppressEvents = true;
					mstrSet.first();
					for (int i = 0; i < mstrSet.rowCount(); i++) {
						mstrSet.setAssignedNull("ALLOC_QTY");
						mstrSet.next();
					}
					dtlSet.first();
					DataRow astRow = new DataRow(mstrSet, new String[] {
							"PROD_CLS_ID", "COLOR_ID", "EDITION", "SPEC_ID" });
					while (dtlSet.inBounds()) {
						dtlSet.setAssignedNull("ALLOC_BOX");
						// astQty is the TTL_TASK_BOX total for the line's assortment group and
						// detailQty is the line's own task. Both are floored at zero so a negative
						// task allocates nothing.
						BigDecimal astQty = dtlSet.getBigDecimal(
								"TTL_TASK_BOX").max(BigDecimal.ZERO);
						BigDecimal detailQty = dtlSet.getBigDecimal("TASK_BOX")
								.max(BigDecimal.ZERO);
						// Each pair holds a SPEC_ID in slot 0 and the units of that spec per box
						// in slot 1.
						BigDecimal[][] eigenCodeValues = SpecHelper
								.splitEigenString(dtlSet.getString("EGN_STR"));
						astRow
								.setBigDecimal("PROD_CLS_ID", dtlSet
										.getBigDecimal("PROD_CLS_ID"));
						astRow.setString("EDITION", dtlSet
								.getString("EDITION"));
						astRow.setBigDecimal("COLOR_ID", dtlSet
								.getBigDecimal("COLOR_ID"));
						// Outside requirement mode, every spec with positive units must have a
						// stock row; if any is missing, the line gets zero boxes.
						if (!byRequirementRadio.isSelected()) {
							for (int k = 0; k < eigenCodeValues.length; k++) {
								if (eigenCodeValues[k][1]
										.compareTo(BigDecimal.ZERO) > 0) {
									astRow.setBigDecimal("SPEC_ID",
											eigenCodeValues[k][0]);
									if (!mstrSet.locate(astRow,
											Locate.FIRST)) {
										detailQty = BigDecimal.ZERO;
										break;
									}
									BigDecimal acblQty = mstrSet.getBigDecimal(
											"QTY_ACBL").subtract(
											mstrSet.getBigDecimal("ALLOC_QTY"))
											.max(BigDecimal.ZERO);
									// Boxes are capped at the whole number that remaining stock
									// can fill. With 2 units per box, a task of 10 boxes and 15
									// available: min(20, 15) = 15, floor(15 / 2) = 7, and min(7,
									// 10) = 7. Each further spec can only lower detailQty.
									if (bySequenceRadio.isSelected()) {
										// By available quantity
										detailQty = (eigenCodeValues[k][1]
												.multiply(detailQty)).min(
												acblQty).divide(
												eigenCodeValues[k][1], 0,
												BigDecimal.ROUND_FLOOR).min(
												detailQty);
										acblQty
												.subtract((eigenCodeValues[k][1]
														.multiply(detailQty)));
									} else if (byScaleRadio.isSelected()) {
										// By availability ratio
										BigDecimal ratio = BigDecimal.ZERO;
										if (astQty.compareTo(BigDecimal.ZERO) > 0) {
											ratio = detailQty
													.divide(astQty, 4,
															BigDecimal.ROUND_HALF_UP);
										}
										detailQty = (acblQty
												.multiply(ratio))
												.divide(eigenCodeValues[k][1],
														0,
														BigDecimal.ROUND_FLOOR)
												.min(detailQty);
										acblQty
												.subtract((eigenCodeValues[k][1]
														.multiply(detailQty)));
									}
								}
							}
						}
						// Books a nonzero result. ALLOC_BOX gets the boxes and each spec's stock
						// row gains units × boxes; 7 boxes of 2 units add 14 to ALLOC_QTY.
						if (detailQty.compareTo(BigDecimal.ZERO) != 0) {
							dtlSet.setBigDecimal("ALLOC_BOX", detailQty);
							for (int k = 0; k < eigenCodeValues.length; k++) {
								astRow.setBigDecimal("SPEC_ID",
										eigenCodeValues[k][0]);
								if (!mstrSet.locate(astRow, Locate.FIRST)) {
									detailQty = BigDecimal.ZERO;
									break;
								}
								mstrSet
										.setBigDecimal("ALLOC_QTY", mstrSet
												.getBigDecimal("ALLOC_QTY")
												.add(
														eigenCodeValues[k][1]
																.multiply(detailQty)));
								mstrSet.post();
							}
						}
						// A row not booked above is only sized against stock if every spec of the
						// assortment has a stock row. "By requirement" skips that check.
						boolean complete = detailQty.compareTo(BigDecimal.ZERO) == 0;
						if (!byRequirementRadio.isSelected()) {
							for (int k = 0; k < eigenCodeValues.length; k++) {
								astRow.setBigDecimal("SPEC_ID",
										eigenCodeValues[k][0]);
								if (!mstrSet.locate(astRow, Locate.FIRST)) {
									complete = false;
									break;
								}
							}
						}
						if (complete) {
							for (int k = 0; k < eigenCodeValues.length; k++) {
								astRow.setBigDecimal("SPEC_ID",
										eigenCodeValues[k][0]);
								boolean located = mstrSet.locate(astRow,
										Locate.FIRST);
								if (located) {
									BigDecimal acblQty = mstrSet
											.getBigDecimal("QTY_ACBL").max(
													BigDecimal.ZERO);
									if (bySequenceRadio.isSelected()) {
										detailQty = detailQty.min(acblQty);
										acblQty.subtract((detailQty));
									} else if (byScaleRadio.isSelected()) {
										detailQty = detailQty
												.min(acblQty
														.multiply(
																astQty
																		.compareTo(BigDecimal.ZERO) <= 0 ? BigDecimal.ZERO
																		: detailQty
																				.divide(
																						astQty,
																						4,
																						BigDecimal.ROUND_HALF_UP))
														.setScale(0,
																BigDecimal.ROUND_HALF_UP));
									}
								}
								if (detailQty.compareTo(BigDecimal.ZERO) != 0
										&& located) {
									BigDecimal newAllocQty = mstrSet.getBigDecimal(
											"ALLOC_QTY").add(
											(eigenCodeValues[k][1])
													.multiply(detailQty));
									if (!byRequirementRadio.isSelected()
											&& mstrSet.getBigDecimal("QTY_ACBL")
													.subtract(newAllocQty)
													.compareTo(
															eigenCodeValues[k][1]
																	.multiply(detailQty)) < 0) {
										break;
									}
									mstrSet.setBigDecimal("ALLOC_QTY", newAllocQty);
									mstrSet.post();
								}
							}
							dtlSet.setBigDecimal("ALLOC_BOX", detailQty);
						}
						// The line is posted before moving on, and the stock rows were posted as
						// they changed, so the next line sizes itself against updated totals.
						dtlSet.post();
						dtlSet.next();
					}
					// Leaves the stock cursor on the first row.
					if (mstrSet.rowCount() > 0) {
						mstrSet.goToRow(0);
					}
				} else {
					// Non-bulk path. For each stock row, moving mstrSet fires its navigation
					// listener (events are not suppressed here), which refilters dtlSet to that
					// row's lines. While allocating is true, product lines are matched on PROD_ID.
					mstrSet.first();
					while (mstrSet.inBounds()) {
						mstrSet.setAssignedNull(astAllocQtyName);
						// palQty is what is left to hand out and shrinks line by line. portionQty
						// stays at the row's starting availability, as the base for scale mode.
						BigDecimal palQty = mstrSet.getBigDecimal("QTY_ACBL")
								.max(BigDecimal.ZERO);
						BigDecimal portionQty = mstrSet
								.getBigDecimal("QTY_ACBL").max(BigDecimal.ZERO);
						BigDecimal astQty = dtlSet.getBigDecimal(totalTasked)
								.max(BigDecimal.ZERO);
						dtlSet.first();
						while (dtlSet.inBounds()) {
							dtlSet.setAssignedNull(allocQtyName);
							BigDecimal detailQty = dtlSet.getBigDecimal(
									taskQtyName).max(BigDecimal.ZERO);
							// Lines take min(task, what is left) in order. With 10 available and
							// tasks 6 and 5, the lines get 6 and 4.
							if (bySequenceRadio.isSelected()) {
								// By available quantity
								detailQty = detailQty.min(palQty);
								palQty = palQty.subtract(detailQty);
							} else if (byScaleRadio.isSelected()) {
								// By availability ratio, within total available
								detailQty = detailQty
										.min(
												portionQty
														.multiply(
																(astQty
																		.compareTo(BigDecimal.ZERO) <= 0 ? BigDecimal.ZERO
																		: detailQty
																				.divide(
																						astQty,
																						4,
																						BigDecimal.ROUND_HALF_UP)))
														.setScale(0,
																BigDecimal.ROUND_HALF_UP))
										.min(palQty);
								palQty = palQty.subtract(detailQty);
							}
							dtlSet.setBigDecimal(allocQtyName, detailQty);
							dtlSet.post();
							dtlSet.next();
						}
						// The stock row takes the detail set's total allocation column. In product
						// mode that is TTL_ALLOC_QTY, the sum of ALLOC_QTY per PROD_ID.
						mstrSet.setBigDecimal(astAllocQtyName, dtlSet
								.getBigDecimal(totalAllocated));
						mstrSet.post();
						mstrSet.next();
					}
				}
			} finally {
				suppressEvents = true;
				if (true)
					suppressEvents = false;
				// Cleared so the validators and row filters go back to their normal checks once
				// the pass ends.
				allocating = false;
			}
		}
	}

	/**
	 * itemStateChanged fires for both selection and deselection, so the isSelected check reacts
	 * only to the radio that became selected. The divider starts at 60%.
	 */
	private class AllocSplittedVerticalRadioItemAction implements
			ItemListener {
		public void itemStateChanged(final ItemEvent event) {
			if (topBottomRadio.isSelected()) {
				stockAllocSplit.setOrientation(JSplitPane.VERTICAL_SPLIT);
				stockAllocSplit.setDividerLocation(0.6);
				stockAllocSplit.resetToPreferredSizes();
			}
		}
	}

	private class AllocSplittedHorisontalRadioItemAction implements
			ItemListener {
		public void itemStateChanged(final ItemEvent event) {
			if (leftRightRadio.isSelected()) {
				stockAllocSplit.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
				stockAllocSplit.setDividerLocation(0.6);
				stockAllocSplit.resetToPreferredSizes();
			}
		}
	}

	/**
	 * Switches between product and box mode. It shows the bulk box only in box mode, decides which
	 * spread controls apply, and binds the two tables to the matching sets. Sets are emptied on
	 * each switch, so data from the other mode is never shown.
	 */
	private class BxiEnabledCheckItemListener implements ItemListener {
		public void itemStateChanged(final ItemEvent event) {
			byBulkBox.setVisible(bxiEnabledBox.isSelected());
			spreadOutBox.setVisible(!bxiEnabledBox.isSelected()
					|| byBulkBox.isSelected());
			// The detail area shows in box mode without bulk, which is spread by nature, or
			// whenever a visible spreadOutBox is checked.
			pssInfoPanel.setDetailVisible(bxiEnabledBox.isSelected()
					&& !byBulkBox.isSelected()
					|| (spreadOutBox.isVisible() && spreadOutBox.isSelected()));
			if (bxiEnabledBox.isSelected()) {
				bxiSet.empty();
				bxiTdSet.setDataSet(bxiSet);
				allocTable.setDataSet(bxiTdSet);
				// With assortment stock in use, with bulk already on, or with no warehouse or
				// class chosen yet, the stock table shows assortments. Otherwise the bulk box is
				// clicked and its listener refreshes and rebinds.
				if ((astAdopted || byBulkBox.isSelected())
						|| masterSet.isNull("WAREH_ID")
						|| masterSet.isNull("PROD_CLS_ID")) {
					astSet.empty();
					astTdSet.setDataSet(astSet);
					stockTable.setDataSet(astTdSet);
				} else {
					byBulkBox.doClick();
				}
			} else {
				stockSet.empty();
				allocSet.empty();
				if (byBulkBox.isSelected()) {
					// Clearing the box fires ByBulkCheckItemListener, which also clicks refresh.
					byBulkBox.setSelected(false);
				}
				if (spreadOutBox.isSelected()) {
					stockTdSet.setDataSet(stockSet);
					stockTable.setDataSet(stockTdSet);
					allocTdSet.setDataSet(allocSet);
					allocTable.setDataSet(allocTdSet);
				} else {
					stockTdSet.setDataSet(null);
					stockTable.setDataSet(stockSet);
					allocTdSet.setDataSet(null);
					allocTable.setDataSet(allocSet);
				}
			}
		}
	}

	private class AssisInfoCheckItemListener implements ItemListener {
		public void itemStateChanged(final ItemEvent event) {
			pssInfoPanel.setVisible(assistanceInfoBox.isSelected());
		}
	}

	private class DataFooterCheckItemListener implements ItemListener {
		public void itemStateChanged(final ItemEvent event) {
			stockFooter.setVisible(footerBox.isSelected());
			allocFooter.setVisible(footerBox.isSelected());
		}
	}

	/**
	 * Ignored in box mode without bulk, which has no flat view to switch from. It posts open
	 * edits, then swaps both tables between the flat sets and their spread views. If a post fails,
	 * the box is flipped back, which runs this listener again, and the error is reported.
	 */
	private class SpreadedCheckItemListener implements ItemListener {
		public void itemStateChanged(final ItemEvent event) {
			if (bxiEnabledBox.isSelected() && !byBulkBox.isSelected()) {
				return;
			}
			try {
				allocTable.getDataSet().post();
				stockTable.getDataSet().post();
			} catch (DataSetException e) {
				spreadOutBox.setSelected(!spreadOutBox.isSelected());
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(allocTable.getDataSet(),
									allocTable, e));
					return;
				} else {
					throw e;
				}
			}
			pssInfoPanel.setDetailVisible(spreadOutBox.isSelected());
			if (spreadOutBox.isSelected()) {
				stockTdSet.setDataSet(stockSet);
				stockTable.setDataSet(stockTdSet);
				if (!bxiEnabledBox.isSelected()) {
					// allocSet is refiltered with filtering off before allocTdSet is attached, so
					// every job line is visible when the view is attached.
					try {
						filterSuspended = true;
						allocSet.refilter();
						allocTdSet.setDataSet(allocSet);
						allocTable.setDataSet(allocTdSet);
					} finally {
						filterSuspended = false;
					}
				}
			} else {
				stockTdSet.setDataSet(null);
				stockTable.setDataSet(stockSet);
				if (!bxiEnabledBox.isSelected()) {
					allocTdSet.setDataSet(null);
					allocTable.setDataSet(allocSet);
				}
			}
			// Re-selects the current row in whichever set the job table now shows, then refilters
			// it to the selected stock row.
			allocTable.getDataSet().goToRow(
					allocTable.getDataSet().getRow());
			refreshFilter();
		}
	}

	/**
	 * The refresh click only starts the remote load, so emptying astSet here happens before the
	 * hook refills the sets. Without bulk the stock table shows assortments. With bulk it shows
	 * product stock, spread or flat according to spreadOutBox.
	 */
	private class ByBulkCheckItemListener implements ItemListener {
		public void itemStateChanged(final ItemEvent event) {
			refreshButton.doClick();
			spreadOutBox.setVisible(byBulkBox.isSelected());
			if (!byBulkBox.isSelected()) {
				astSet.empty();
				astTdSet.setDataSet(astSet);
				stockTable.setDataSet(astTdSet);
			} else if (spreadOutBox.isSelected()) {
				stockTable.setDataSet(null);
				stockTdSet.setDataSet(stockSet);
				stockTable.setDataSet(stockTdSet);
			} else {
				stockTable.setDataSet(null);
				stockTable.setDataSet(stockSet);
			}
		}
	}

	/**
	 * Requirement mode ignores available stock, so it cannot be combined with the available-only
	 * option: the selection moves to sequence before the radio is disabled.
	 */
	private class QtyAcblOnlyCheckItemListener implements ItemListener {
		public void itemStateChanged(final ItemEvent event) {
			if (qtyAcblOnlyBox.isSelected() && byRequirementRadio.isSelected()) {
				bySequenceRadio.doClick();
			}
			byRequirementRadio.setEnabled(!(qtyAcblOnlyBox.isSelected()));
		}
	}

	/**
	 * Refilters whichever job set the table depends on. In box mode that is bxiTdSet. In product
	 * mode it is the spread view while it is shown and no Allocate pass runs, and allocSet
	 * otherwise. Counts and buttons are updated afterwards.
	 */
	private void refreshFilter() {
		if (bxiEnabledBox.isSelected()) {
			bxiTdSet.refilter();
		} else if ((allocTable.getDataSet() == allocTdSet) && !allocating) {
			allocTdSet.refilter();
		} else {
			allocSet.refilter();
		}
		updateControls();
	}

	/**
	 * Only the newly selected item is handled. IBC picks the IBC filter schema; SLC and the blank
	 * entry pick SLC.
	 */
	private class DocTypeComboItemListener implements ItemListener {
		public void itemStateChanged(final ItemEvent event) {
			if (event.getStateChange() != ItemEvent.SELECTED) {
				return;
			}
			boolean is_JOB_DOC = false;
			if (docTypeCombo.getSelectedItem() != null) {
				is_JOB_DOC = ((CodeValue) docTypeCombo.getSelectedItem()).code
						.toString().equals("IBC");
			}
			filterPanel.setSchema(is_JOB_DOC ? "IBC" : "SLC");
		}
	}

	/**
	 * Keeps B_QTY_RMD equal to QTY_ACBL minus the new allocation, so 20 available and 7 allocated
	 * show 13. It serves stockSet's ALLOC_QTY and astSet's ALLOC_BOX.
	 */
	private class StockDataSetAllocQtyColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(final DataSet dataSet, final Column column,
				final Variant changedTo) {
			dataSet.setBigDecimal("B_QTY_RMD", dataSet.getBigDecimal("QTY_ACBL")
					.subtract(changedTo.getBigDecimal()));
		}
	}

	private class OptionDataSetWarehNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		/**
		 * Runs when the warehouse find button is pressed. The dialog is restricted by the
		 * PRODUCT_ADMEASURE privilege when the privilege field covers warehouses. The picked
		 * record is kept so validate can reuse it, and its UNIT_NUM becomes the new value; a
		 * cancelled dialog returns null.
		 */
		public Variant customEdit(final DataSet dataSet, final Column column) {
			int ORDER_WAREHOUSE = 0;
			if (salesPrivilegeField.equals("WAREHOUSE")
					|| salesPrivilegeField.equals("VENDEE AND WAREHOUSE")) {
				ORDER_WAREHOUSE = 1;
			}
			RecordSet recordSet = SysOwnerUnitSelectDialog.select(
					ProductAdmeasureFrame.this, (BigDecimal) Consumer
							.getDefaultConsumer().getEnv("OWNER_ID"),
					deliverableWarehouseTypes, null, false, true,
					ORDER_WAREHOUSE != 0 ? "PRODUCT_ADMEASURE" : null);
			if (recordSet != null) {
				warehouseRecord = recordSet.getRecord(0);
				Variant retval = new Variant(Variant.STRING);
				retval.setString(warehouseRecord.getField("UNIT_NUM")
						.getString());
				return retval;
			}
			return null;
		}
	}

	private class OptionDataSetWarehNumColumnChangeListener extends
			ColumnChangeAdapter {
		/**
		 * Runs after validate has filled WAREH_ID. It fetches the warehouse to read AST_ADOPTED,
		 * and in box mode with a class chosen and no assortment stock it switches to bulk.
		 * Failures are rethrown as a field-bound DataAwareException.
		 */
		public void changed(final DataSet dataSet, final Column column,
				final Variant changedTo) {
			if (changedTo.isNull()) {
				return;
			}
			Warehouse warehouse = new RMIProxy(Consumer
					.getDefaultConsumer().getSession())
					.newStub(Warehouse.class);
			VariantHolder warehouseData = new VariantHolder();
			VariantHolder message = new VariantHolder();
			warehouseData.value = new TransientRecordSet();
			try {
				if (!warehouse.get(dataSet.getBigDecimal("WAREH_ID"),
						warehouseData, message)) {
					throw new Exception((String) message.value);
				}
				astAdopted = BoolStr.getBoolean(((RecordSet) warehouseData.value)
						.getRecord(0).getField("AST_ADOPTED").getString());
				if (bxiEnabledBox.isSelected() && !dataSet.isNull("WAREH_ID")
						&& !dataSet.isNull("PROD_CLS_ID") && !astAdopted
						&& !byBulkBox.isSelected()) {
					byBulkBox.doClick();
				}
			} catch (Exception error) {
				throw new DataAwareException(1004, error.getMessage(), column,
						warehNumField);
			}
		}

		/**
		 * An empty value clears the warehouse id and name. A number is trimmed and, unless it
		 * matches the cached record, looked up among the deliverable types; the value is then
		 * replaced by the record's own UNIT_NUM before the id and name are copied in.
		 */
		public void validate(final DataSet dataSet, final Column column,
				final Variant newValue) {
			if (newValue.getString().length() == 0) {
				// 1: assigned null
				newValue.setNull(Variant.ASSIGNED_NULL);
				dataSet.setAssignedNull("WAREH_ID");
				dataSet.setAssignedNull("WAREH_NAME");
			} else {
				String warehNum = newValue.getString().trim();
				newValue.setString(warehNum);
				if (warehouseRecord == null
						|| !warehouseRecord.getField("UNIT_NUM").getString()
								.equals(warehNum)) {
					VariantHolder recordSet = new VariantHolder();
					VariantHolder message = new VariantHolder();
					recordSet.value = new TransientRecordSet();
					try {
						if (!SysUnitHelper.get((BigDecimal) Consumer
								.getDefaultConsumer().getEnv("OWNER_ID"),
								warehNum, deliverableWarehouseTypes, true,
								ProductAdmeasureFrame.this, recordSet, message)) {
							throw new Exception((String) message.value);
						}
						warehouseRecord = ((RecordSet) recordSet.value)
								.getRecord(0);
						newValue.setString(warehouseRecord.getField("UNIT_NUM")
								.getString());
					} catch (Exception error) {
						throw new DataAwareException(1004, error.getMessage(),
								column, warehNumField);
					}
				}
				dataSet.setBigDecimal("WAREH_ID", warehouseRecord.getField(
						"UNIT_ID").getNumber());
				dataSet.setString("WAREH_NAME", warehouseRecord.getField(
						"UNIT_NAME").getString());
			}
			updateControls();
		}
	}

	private class OptionDataSetProdClsCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		/**
		 * Lets the user pick a class. The record is kept so the following validate uses it without
		 * a lookup, and its code becomes the new value; cancelling returns null.
		 */
		public Variant customEdit(final DataSet dataSet, final Column column) {
			RecordSet prodClsSet = ProductClassSelectDialog.select(
					ProductAdmeasureFrame.this, null, false, false);
			if (prodClsSet != null) {
				prodClsRecord = prodClsSet.getRecord(0);
				Variant retval = new Variant(Variant.STRING);
				retval.setString(prodClsRecord.getField("PROD_CLS_CODE")
						.getString());
				return retval;
			} else {
				return null;
			}
		}
	}

	private class OptionDataSetProdClsCodeColumnChangeListener extends
			ColumnChangeAdapter {
		/**
		 * An empty code clears the class id and name. Otherwise the picked record, or one looked
		 * up by the trimmed code, supplies the id and name, and the record is then dropped so the
		 * next edit starts clean.
		 */
		public void validate(final DataSet dataSet, final Column column,
				final Variant newValue) throws Exception {
			if (newValue.getString().length() == 0) {
				dataSet.setAssignedNull("PROD_CLS_ID");
				dataSet.setAssignedNull("PROD_NAME");
			} else {
				VariantHolder message;
				String prodClsCode = newValue.getString().trim();
				if (prodClsRecord == null) {
					VariantHolder recordSets = new VariantHolder();
					recordSets.value = (new TransientRecordSet[] {
							new TransientRecordSet(), null });
					message = new VariantHolder();
					if (!ProductClassHelper.get(prodClsCode, true,
							ProductAdmeasureFrame.this, recordSets, message)) {
						throw new Exception((String) message.value);
					}
					prodClsRecord = ((RecordSet[]) recordSets.value)[0]
							.getRecord(0);
					newValue.setString(prodClsRecord
							.getField("PROD_CLS_CODE").getString());
				}
				dataSet.setBigDecimal("PROD_CLS_ID", prodClsRecord
						.getField("PROD_CLS_ID").getNumber());
				dataSet.setString("PROD_NAME", prodClsRecord.getField(
						"PROD_NAME").getString());
				prodClsRecord = null;
			}
		}
	}

	private class DetailDataSetProdCodeColumnChangeListener extends
			ColumnChangeAdapter {
		/**
		 * An empty code clears all nine product columns. Otherwise the product is looked up unless
		 * the cached record already has this code, and its id, class, name, digits, colour, spec
		 * group, spec and edition are copied into the row. This listener is also reached from
		 * bxiSet and from spread key changes.
		 */
		public void validate(final DataSet dataSet, final Column column,
				final Variant newValue) throws Exception {
			String prodCode = newValue.getString();
			if (prodCode.length() == 0) {
				dataSet.setAssignedNull("PROD_ID");
				dataSet.setAssignedNull("PROD_CLS_ID");
				dataSet.setAssignedNull("PROD_CLS_CODE");
				dataSet.setAssignedNull("PROD_NAME");
				dataSet.setAssignedNull("COLOR_ID");
				dataSet.setAssignedNull("SPEC_GRP_ID");
				dataSet.setAssignedNull("QTY_DIGIT");
				dataSet.setAssignedNull("SPEC_ID");
				dataSet.setAssignedNull("EDITION");
				return;
			} else {
				VariantHolder recordSets, message;
				if ((prodRecord == null)
						|| !prodRecord.getField("PROD_CODE").getString()
								.equals(prodCode)) {
					recordSets = new VariantHolder();
					recordSets.value = new TransientRecordSet();
					message = new VariantHolder();
					if (!ProductHelper.getByNumber(prodCode, true,
							ProductAdmeasureFrame.this, recordSets, message)) {
						throw new Exception((String) message.value);
					}
					prodRecord = ((RecordSet) recordSets.value).getRecord(0);
					newValue.setString(prodRecord.getField("PROD_CODE")
							.getString());
				}
				try {
					dataSet.setBigDecimal("PROD_ID", prodRecord
							.getField("PROD_ID").getNumber());
					dataSet.setBigDecimal("PROD_CLS_ID", prodRecord.getField(
							"PROD_CLS_ID").getNumber());
					dataSet.setString("PROD_CLS_CODE", prodRecord.getField(
							"PROD_CLS_CODE").getString());
					dataSet.setString("PROD_NAME", prodRecord.getField(
							"PROD_NAME").getString());
					dataSet.setBigDecimal("QTY_DIGIT", prodRecord
							.getField("QTY_DIGIT").getNumber());
					dataSet.setBigDecimal("COLOR_ID", prodRecord.getField(
							"COLOR_ID").getNumber());
					dataSet.setString("SPEC_GRP_ID", prodRecord.getField(
							"SPEC_GRP_ID").getString());
					dataSet.setBigDecimal("SPEC_ID", prodRecord
							.getField("SPEC_ID").getNumber());
					dataSet.setString("EDITION", prodRecord
							.getField("EDITION").getString());
				} finally {
					prodRecord = null;
				}
			}
		}
	}

	/**
	 * Moving to another stock row refilters the job table to that row's lines; this is skipped
	 * during loads and programmatic stock updates.
	 */
	private class StockDataSetNavigationListener implements
			NavigationListener {
		public void navigated(final NavigationEvent event) {
			if (suppressEvents) {
				return;
			}
			refreshFilter();
		}
	}

	private class StockTdDataSetNavigationListener implements
			NavigationListener {
		public void navigated(final NavigationEvent event) {
			if (suppressEvents) {
				return;
			}
			refreshFilter();
		}
	}

	/**
	 * As each assortment row enters the spread view, its EGN_STR is expanded into the per-spec QTY
	 * columns.
	 */
	private class AstTdDataSetLoadRowListener implements LoadRowListener {
		public void loadRow(final int count, final ReadWriteRow row) {
			SpecHelper.fillInEigenString(row.getString("EGN_STR"), row, "QTY",
					true);
		}
	}

	private class BxiAllocTdDataSetLoadRowListener implements
			LoadRowListener {
		public void loadRow(final int count, final ReadWriteRow row) {
			SpecHelper.fillInEigenString(row.getString("EGN_STR"), row, "QTY",
					true);
		}
	}

	/**
	 * Each move in the job views sends the current line to the assistance panel, which acts only
	 * while it is shown.
	 */
	private class BxiAllocTdDataSetNavigationListener implements
			NavigationListener {
		public void navigated(final NavigationEvent event) {
			sendPssEvent();
		}
	}

	private class DtlAllocTdDataSetNavigationListener implements
			NavigationListener {
		public void navigated(final NavigationEvent event) {
			sendPssEvent();
		}
	}

	private class DtlAllocDataSetNavigationListener implements
			NavigationListener {
		public void navigated(final NavigationEvent event) {
			sendPssEvent();
		}
	}

	private class AstTdDataSetNavigationListener implements
			NavigationListener {
		public void navigated(final NavigationEvent event) {
			if (suppressEvents) {
				return;
			}
			refreshFilter();
		}
	}

	/**
	 * Shared by allocSet and allocTdSet. In the spread product view outside an Allocate pass, a
	 * line is shown when class, colour and edition match stockTdSet's current row; otherwise it
	 * must have the PROD_ID of stockSet's current row. With filterSuspended set, every line is
	 * shown.
	 */
	private class DtlAllocDataSetRowFilterListener implements
			RowFilterListener {
		public void filterRow(final ReadRow row,
				final RowFilterResponse response) {
			boolean displayed = true;
			if (!filterSuspended) {
				if ((allocTable.getDataSet() == allocTdSet) && !allocating) {
					displayed = (row.getBigDecimal("PROD_CLS_ID").equals(
							stockTdSet.getBigDecimal("PROD_CLS_ID"))
							&& row.getBigDecimal("COLOR_ID").equals(
									stockTdSet.getBigDecimal("COLOR_ID")) && row
							.getString("EDITION").equals(
									stockTdSet.getString("EDITION")));
				} else {
					displayed = (row.getBigDecimal("PROD_ID").equals(stockSet
							.getBigDecimal("PROD_ID")));
				}
			}
			if (displayed) {
				response.add();
			} else {
				response.ignore();
			}
		}
	}

	private class DtlAllocDataSetAllocQtyColumnChangeListener extends
			ColumnChangeAdapter {
		/**
		 * Checks a manual ALLOC_QTY edit and adds the difference to the stock row. It rounds to
		 * QTY_DIGIT decimals, rejects negatives unless the job document type allows them, and
		 * rejects amounts above TASK_QTY unless excess is allowed. With 0 digits, 2.6 becomes 3.
		 */
		public void validate(final DataSet dataSet, final Column column,
				final Variant changedTo) throws Exception, DataSetException {
			if (allocating || suppressEvents) {
				return;
			}
			if (!changedTo.isNull()) {
				changedTo.setBigDecimal(changedTo.getBigDecimal().setScale(
						dataSet.getBigDecimal("QTY_DIGIT").intValue(),
						BigDecimal.ROUND_HALF_UP));
			}
			if (changedTo.getBigDecimal().compareTo(BigDecimal.ZERO) < 0
					&& (negativeQtyTable != null)
					&& !BoolStr.getBoolean(negativeQtyTable.get(
							new String[] { dataSet.getString("JOB_DOC_TYPE") },
							null))) {
				throw new DataSetException(MessageFormat.format(DataModel
						.getDefault().getSentence(
								"MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
						DataModel.getDefault().getCaption(
								"ADM_UNIT.ALLOC_QTY"), BigDecimal.ZERO));
			}
			if ((changedTo.getBigDecimal().compareTo(dataSet
					.getBigDecimal("TASK_QTY")) > 0)
					&& !qtyExcessAllowedBox.isSelected()) {
				throw new DataSetException(MessageFormat.format(DataModel
						.getDefault().getSentence(
								"MSG_VALUE1_MUST_BE_NO_MORE_THAN_VALUE2"),
						DataModel.getDefault().getCaption(
								"ADM_UNIT.ALLOC_QTY"), DataModel.getDefault()
								.getCaption("ADM_UNIT.TASK_QTY")));
			}
			// Only the change is booked. Raising 3 to 5 gives diff 2, and an unchanged value
			// returns here.
			BigDecimal diff = changedTo.getBigDecimal().subtract(
					dataSet.getBigDecimal("ALLOC_QTY"));
			if (diff.compareTo(BigDecimal.ZERO) == 0) {
				return;
			}
			boolean located = true;
			// In spread view the stock row is found by class, colour, edition and spec, with
			// events suppressed so the locate does not refilter the job lines. In the flat view
			// the filter already keeps stockSet on the line's product.
			if (spreadOutBox.isSelected()) {
				DataRow stockRow = new DataRow(stockSet, new String[] {
						"PROD_CLS_ID", "COLOR_ID", "EDITION",
						"SPEC_ID" });
				stockRow.setBigDecimal("PROD_CLS_ID", dataSet
						.getBigDecimal("PROD_CLS_ID"));
				stockRow.setString("EDITION", dataSet.getString("EDITION"));
				stockRow.setBigDecimal("COLOR_ID", dataSet
						.getBigDecimal("COLOR_ID"));
				stockRow.setBigDecimal("SPEC_ID", dataSet
						.getBigDecimal("SPEC_ID"));
				try {
					suppressEvents = true;
					located = stockSet.locate(stockRow, Locate.FIRST);
				} finally {
					suppressEvents = false;
				}
			}
			if (qtyAcblOnlyBox.isSelected()) {
				// With the available-only option, a located row may not go past QTY_ACBL:
				// allocated 8 plus diff 2 against 9 available is rejected. Without a stock row,
				// any increase is rejected.
				if ((located ? stockSet.getBigDecimal("ALLOC_QTY").add((diff)).compareTo(
						stockSet.getBigDecimal("QTY_ACBL")) : diff.compareTo(BigDecimal.ZERO)) > 0) {
					throw new Exception(MessageFormat.format(DataModel
							.getDefault()
							.getSentence("MSG_VALUE_EXCEEDS_LIMIT"),
							DataModel.getDefault().getCaption(
									"ADM_UNIT.ALLOC_QTY")));
				}
			}
			if (located) {
				stockSet.setBigDecimal("ALLOC_QTY", stockSet
						.getBigDecimal("ALLOC_QTY").add((diff)));
			}
		}
	}

	/**
	 * Box lines resolve PROD_CODE through the product listener on allocSet's column, so both sets
	 * fill the same fields.
	 */
	private class BxiDataSetProdCodeColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(final DataSet dataSet, final Column column,
				final Variant changedTo) throws Exception {
			allocSet.getColumn("PROD_CODE").getColumnChangeListener().validate(
					dataSet, column, changedTo);
		}
	}

	private class BxiAllocTdDataSetColumnChangeListener extends
			ColumnChangeAdapter {
		/**
		 * Acts only on ALLOC_BOX, outside Allocate passes and while events are live. It applies
		 * the same negative and task checks as product lines, then books the box change against
		 * stock.
		 */
		public void validate(final DataSet dataSet, final Column column,
				final Variant changedTo) throws Exception, DataSetException {
			if (allocating || !column.getColumnName().equals("ALLOC_BOX")) {
				return;
			}
			if (!suppressEvents) {
				if ((changedTo.getBigDecimal().compareTo(BigDecimal.ZERO) < 0)
						&& (negativeQtyTable != null)
						&& !BoolStr
								.getBoolean(negativeQtyTable.get(
										new String[] { dataSet
												.getString("JOB_DOC_TYPE") },
										null))) {
					throw new DataSetException(MessageFormat.format(DataModel
							.getDefault().getSentence(
									"MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
							DataModel.getDefault().getCaption(
									"ADM_UNIT.ALLOC_BOX"), BigDecimal.ZERO));
				}
				if ((changedTo.getBigDecimal().compareTo(dataSet
						.getBigDecimal("TASK_BOX")) > 0)
						&& !qtyExcessAllowedBox.isSelected()) {
					throw new DataSetException(MessageFormat.format(DataModel
							.getDefault().getSentence(
									"MSG_VALUE1_MUST_BE_NO_MORE_THAN_VALUE2"),
							DataModel.getDefault().getCaption(
									"ADM_UNIT.ALLOC_BOX"), DataModel
									.getDefault().getCaption(
											"ADM_UNIT.TASK_BOX")));
				}
				BigDecimal diff = changedTo.getBigDecimal().subtract(
						dataSet.getBigDecimal("ALLOC_BOX"));
				if (diff.compareTo(BigDecimal.ZERO) == 0) {
					return;
				}
				boolean oldSetting = suppressEvents;
				// Bulk: each spec in the line's EGN_STR must have enough free stock (QTY_ACBL -
				// ALLOC_QTY, or zero without a row) for units × diff. With 2 units and diff 3 it
				// needs 6, so 5 free is rejected. Then each found stock row gains units × diff.
				if (byBulkBox.isSelected()) {
					// Suppressed so locating stock rows does not refilter the box lines while one
					// of them is being edited.
					suppressEvents = true;
					try {
						BigDecimal[][] eigenCodeValues = SpecHelper
								.splitEigenString(bxiTdSet.getString("EGN_STR"));
						DataRow astRow = new DataRow(stockSet, new String[] {
								"PROD_CLS_ID", "COLOR_ID", "EDITION",
								"SPEC_ID" });
						astRow.setBigDecimal("PROD_CLS_ID", dataSet
								.getBigDecimal("PROD_CLS_ID"));
						astRow.setString("EDITION", dataSet
								.getString("EDITION"));
						astRow.setBigDecimal("COLOR_ID", dataSet
								.getBigDecimal("COLOR_ID"));
						if (qtyAcblOnlyBox.isSelected()) {
							for (int k = 0; k < eigenCodeValues.length; k++) {
								astRow.setBigDecimal("SPEC_ID",
										eigenCodeValues[k][0]);
								BigDecimal acbl = BigDecimal.ZERO;
								if (stockSet.locate(astRow, Locate.FIRST)) {
									acbl = stockSet.getBigDecimal("QTY_ACBL")
											.subtract(
													stockSet
															.getBigDecimal("ALLOC_QTY"));
								}
								if (acbl.compareTo((eigenCodeValues[k][1]
										.multiply(diff))) < 0) {
									throw new Exception(MessageFormat.format(
											DataModel.getDefault().getSentence(
													"MSG_VALUE_EXCEEDS_LIMIT"),
											DataModel.getDefault().getCaption(
													"ADM_UNIT.ALLOC_BOX")));
								}
							}
						}
						for (int k = 0; k < eigenCodeValues.length; k++) {
							astRow.setBigDecimal("SPEC_ID",
									eigenCodeValues[k][0]);
							if (stockSet.locate(astRow, Locate.FIRST)) {
								stockSet
										.setBigDecimal("ALLOC_QTY", stockSet
												.getBigDecimal("ALLOC_QTY")
												.add(
														(eigenCodeValues[k][1])
																.multiply(diff)));
							}
						}
					} finally {
						// Restore old events setting
						suppressEvents = oldSetting;
					}
				} else {
					// Without bulk, the current assortment row takes the change, and with the
					// available-only option ALLOC_BOX plus diff may not pass its QTY_ACBL.
					if (qtyAcblOnlyBox.isSelected()) {
						if (astTdSet.getBigDecimal("ALLOC_BOX")
								.add((diff))
								.compareTo(
										astTdSet.getBigDecimal("QTY_ACBL")) > 0) {
							throw new Exception(MessageFormat.format(
									DataModel.getDefault().getSentence(
											"MSG_VALUE_EXCEEDS_LIMIT"),
									DataModel.getDefault().getCaption(
											"ADM_UNIT.ALLOC_BOX")));
						}
					}
					astTdSet.setBigDecimal("ALLOC_BOX", astTdSet
							.getBigDecimal("ALLOC_BOX").add((diff)));
				}
			}
		}
	}

	/**
	 * With bulk, a box line is shown when class, colour and edition match the row the stock table
	 * shows. Without bulk, its EGN_STR must also match astTdSet's current assortment. With
	 * filterSuspended set, every line is shown.
	 */
	private class BxiAllocTdDataSetRowFilterListener implements
			RowFilterListener {
		public void filterRow(final ReadRow row,
				final RowFilterResponse response) {
			boolean displayed = true;
			if (!filterSuspended) {
				if (byBulkBox.isSelected()) {
					displayed = (row.getBigDecimal("PROD_CLS_ID").equals(
							stockTable.getDataSet().getBigDecimal(
									"PROD_CLS_ID"))
							&& row.getBigDecimal("COLOR_ID").equals(
									stockTable.getDataSet().getBigDecimal(
											"COLOR_ID")) && row.getString(
							"EDITION").equals(
							stockTable.getDataSet().getString("EDITION")));
				} else {
					displayed = (row.getBigDecimal("PROD_CLS_ID").equals(
							astTdSet.getBigDecimal("PROD_CLS_ID"))
							&& row.getBigDecimal("COLOR_ID").equals(
									astTdSet.getBigDecimal("COLOR_ID"))
							&& row.getString("EDITION").equals(
									astTdSet.getString("EDITION")) && row
							.getString("EGN_STR").equals(
									astTdSet.getString("EGN_STR")));
				}
			}
			if (displayed) {
				response.add();
			} else {
				response.ignore();
			}
		}
	}

	/**
	 * Box spread keys are resolved by allocTdSet's key listener, the same product lookup as the
	 * product view.
	 */
	private class BxiTdDataSetTdKeysValidateListener implements
			TdKeysValidateListener {
		public void validate(final TdDataSet dataSet,
				final ReadWriteRow newTdKeys) {
			allocTdSet.getKeysValidateListener().validate(dataSet, newTdKeys);
		}
	}

	private class DetailTdDataSetTdKeysValidateListener implements
			TdKeysValidateListener {
		/**
		 * When spread keys change, the product code is worked out from class code, colour code,
		 * "#" plus spec number, and edition. Writing PROD_CODE to the underlying set fires its
		 * validator, which fills the product fields. A missing class or spec clears PROD_CODE
		 * instead.
		 */
		public void validate(final TdDataSet dataSet,
				final ReadWriteRow newTdKeys) {
			if (newTdKeys.getString("PROD_CLS_CODE").length() == 0
					|| newTdKeys.getString("SPEC_NUM").length() == 0) {
				dataSet.getDataSet().setAssignedNull("PROD_CODE");
				return;
			}
			// A blank colour code is taken from the row's COLOR_ID unless that id is missing or
			// equals Global.GLOBAL_ID or Global.UNKNOWN_ID.
			if (newTdKeys.getString("COLOR_CODE").length() == 0) {
				if (!dataSet.isNull("COLOR_ID")
						&& dataSet.getBigDecimal("COLOR_ID").compareTo(
								Global.GLOBAL_ID) != 0
						&& dataSet.getBigDecimal("COLOR_ID").compareTo(
								Global.UNKNOWN_ID) != 0) {
					newTdKeys.setString("COLOR_CODE", ColorHelper
							.getByColorId(dataSet.getBigDecimal("COLOR_ID"))
							.getField("COLOR_CODE").getString());
				}
			}
			VariantHolder recordSets = new VariantHolder();
			recordSets.value = new TransientRecordSet();
			VariantHolder message = new VariantHolder();
			try {
				if (!ProductHelper.getByNumber(
						new Object[] { newTdKeys.getString("PROD_CLS_CODE"),
								newTdKeys.getString("COLOR_CODE"), "#"
										+ newTdKeys.getString("SPEC_NUM"),
								newTdKeys.getString("EDITION") }, false, null,
						recordSets, message)) {
					throw new Exception((String) message.value);
				}
				RecordSet recordSet = (RecordSet) recordSets.value;
				Record prodRecord = recordSet.getRecord(0);
				dataSet.getDataSet().setString("PROD_CODE",
						prodRecord.getField("PROD_CODE").getString());
			} catch (Exception error) {
				// Lookup failures are rethrown as DataSetException so the grid reports them.
				throw new DataSetException(error.getMessage());
			}
		}
	}

	/**
	 * Fills the screen from fetchOptionData's array, read by index. Slots 0 to 8 hold boolean, doc
	 * type, colour, spec, spec values, spec captions, default spec number, edition and order type;
	 * both methods must keep that order. It also builds the combo, configures headers and spread
	 * views, then applies uiConfig, box mode defaults and privilege variables.
	 */
	private void loadInitialData(final Object data) throws RemoteException {
		Object[] allData = (Object[]) data;
		RecordSet booleanRecords = (RecordSet) allData[0];
		RecordSet docTypeRecords = (RecordSet) allData[1];
		DataSetHelper.loadFromRecordSet(booleanCodeSet, booleanRecords);
		DataSetHelper.loadFromRecordSet(docTypeCodeSet, docTypeRecords);
		DataSetHelper.loadFromRecordSet(ordTypeCodeSet, (RecordSet) allData[8]);
		Vector<CodeValue> rows = new Vector<CodeValue>();
		// The combo gets a blank first entry followed by only the SLC and IBC document types.
		rows.add(new CodeValue("", ""));
		for (int i = 0; i < docTypeRecords.recordCount(); i++) {
			String role = docTypeRecords.getRecord(i).getField("CODE")
					.getString();
			if (role.equals("SLC") || role.equals("IBC")) {
				rows.add(new CodeValue(role, docTypeRecords.getRecord(i)
						.getField("DESCRIPTION").getString()));
			}
		}
		docTypeCombo.setModel(new DefaultComboBoxModel<CodeValue>(rows));
		DataSetHelper.loadFromRecordSet(colorSet, (RecordSet) allData[2]);
		DataSetHelper.loadFromRecordSet(specSet, (RecordSet) allData[3]);
		stockTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
		stockTable.setHeaderFixedLineCount(SpecHelper
				.getSpecHeaderFixedLineCount());
		stockTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		stockTable.setHeaderGroupColumnName("SPEC_GRP_ID");
		allocTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
		allocTable.setHeaderFixedLineCount(SpecHelper
				.getSpecHeaderFixedLineCount());
		allocTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		allocTable.setHeaderGroupColumnName("SPEC_GRP_ID");
		// The four spread views share the spec values, captions and default from slots 4 to 6, and
		// each expands on SPEC_NUM, giving one column per spec.
		astTdSet.setKeyColumns(new String[] {
				"PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID",
				"COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
				"EGN_STR=SAT_ID;SAT_NUM;UNIT_QTY",
				"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
				"EDITION:#*=EDITION_DESC",
				"*=STK_ON_HAND;B_QTY_RMD;QTY_ACBL;ALLOC_BOX" });
		astTdSet.setValueColumns(new String[] { "QTY=#S" });
		astTdSet.setEnabledValueColumns(new String[] { "QTY" });
		astTdSet.setExpandedKeyValues((ArrayList) allData[4]);
		astTdSet.setExpandedKeyCaptions((HashMap) allData[5]);
		astTdSet.setExpandedKeyName("SPEC_NUM");
		astTdSet.setDefaultExpandedKeyValue((Variant) allData[6]);
		bxiTdSet.setKeyColumns(new String[] {
				"DOC_TYPE=DOC_TYPE_DESC",
				"DOC_NUM=",
				"JOB_DOC_TYPE=JOB_DOC_TYPE_DESC",
				"JOB_DOC_NUM=JOB_DOC_UNIT_ID",
				"PROD_CLS_CODE=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;REQD_DATE;DOC_DATE;SPEC_GRP_ID",
				"COLOR_CODE=COLOR_ID;COLOR_NAME", "EDITION=EDITION_DESC",
				"EGN_STR=SAT_ID;SAT_NUM;UNIT_QTY",
				"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
				"*=ORD_TYPE;ORD_TYPE_DESC;" + "RCV_UNIT_NUM;RCV_UNIT_ID;"
						+ "RVC_UNIT_NAME;RCV_WAREH_ID;RCV_WAREH_NUM;"
						+ "RCV_WAREH_NAME;END_UNIT_NUM;END_UNIT_ID;"
						+ "END_UNIT_NAME;CNTR_BOX;TASK_BOX;ALLOC_BOX;"
						+ "TTL_TASK_BOX;TTL_ALLOC_BOX;REMARKS;DTL_RMK" });
		bxiTdSet.setValueColumns(new String[] { "QTY=#S" });
		bxiTdSet.setEnabledValueColumns(new String[] { "QTY" });
		bxiTdSet.setExpandedKeyValues((ArrayList) allData[4]);
		bxiTdSet.setExpandedKeyCaptions((HashMap) allData[5]);
		bxiTdSet.setExpandedKeyName("SPEC_NUM");
		bxiTdSet.setDefaultExpandedKeyValue((Variant) allData[6]);
		bxiTdSet.setArrangeType(TdArrangeType.byColumn);
		stockTdSet.setKeyColumns(new String[] {
				"PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID",
				"COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
				"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
				"EDITION:#*=EDITION_DESC" });
		stockTdSet.setValueColumns(new String[] { "STK_ON_HAND=#S",
				"B_QTY_RMD=S", "QTY_ACBL=S", "ALLOC_QTY=S" });
		stockTdSet.setEnabledValueColumns(new String[] { "STK_ON_HAND",
				"B_QTY_RMD", "QTY_ACBL", "ALLOC_QTY" });
		stockTdSet.setExpandedKeyValues((ArrayList) allData[4]);
		stockTdSet.setExpandedKeyCaptions((HashMap) allData[5]);
		stockTdSet.setExpandedKeyName("SPEC_NUM");
		stockTdSet.setDefaultExpandedKeyValue((Variant) allData[6]);
		allocTdSet.setKeyColumns(new String[] {
				"DOC_TYPE=DOC_TYPE_DESC",
				"DOC_NUM=",
				"PROD_CLS_CODE=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;REQD_DATE;DOC_DATE;SPEC_GRP_ID",
				"COLOR_CODE=COLOR_ID;COLOR_NAME", "EDITION=EDITION_DESC",
				"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
				"*=ORD_TYPE;ORD_TYPE_DESC;" + "RCV_UNIT_NUM;RCV_UNIT_ID;"
						+ "RVC_UNIT_NAME;RCV_WAREH_ID;RCV_WAREH_NUM;"
						+ "RCV_WAREH_NAME;END_UNIT_NUM;END_UNIT_ID;"
						+ "END_UNIT_NAME;REMARKS;" });
		allocTdSet.setValueColumns(new String[] { "STK_ON_HAND=#S",
				"B_QTY_RMD=#S", "QTY_ACBL=#S", "CNTR_QTY=#S", "TASK_QTY=#S",
				"ALLOC_QTY=#S" });
		allocTdSet.setEnabledValueColumns(new String[] { "CNTR_QTY",
				"TASK_QTY", "ALLOC_QTY" });
		allocTdSet.setExpandedKeyValues((ArrayList) allData[4]);
		allocTdSet.setExpandedKeyCaptions((HashMap) allData[5]);
		allocTdSet.setExpandedKeyName("SPEC_NUM");
		allocTdSet.setDefaultExpandedKeyValue((Variant) allData[6]);
		allocTdSet.setArrangeType(TdArrangeType.byColumn);
		DataSetHelper.loadFromRecordSet(editionCodeSet, (RecordSet) allData[7]);

		// Applies pairs such as "ALLOC_MODE=REQD;LAYOUT=V". Entries without "=" are skipped, and
		// keys are case-sensitive while LAYOUT values are not. ALLOC_MODE=AVL is applied only
		// while the sequence radio is enabled.
		for (String s : uiConfig.split(";")) {
			String[] keyValue = s.split("=");
			if (keyValue.length < 2)
				continue;
			if (keyValue[0].equals("ALLOC_MODE")) {
				if (keyValue[1].equals("REQD")) {
					byRequirementRadio.doClick();
				} else if ((keyValue[1].equals("AVL"))
						&& bySequenceRadio.isEnabled()) {
					bySequenceRadio.doClick();
				}
			} else if (keyValue[0].equals("QTY_ACBL_ONLY")) {
				qtyAcblOnlyBox.setSelected(BoolStr.getBoolean(keyValue[1]));
			} else if (keyValue[0].equals("QTY_MET_INCLUDED")) {
				qtyMetIncludedBox.setSelected(BoolStr.getBoolean(keyValue[1]));
			} else if (keyValue[0].equals("LAYOUT")) {
				if (keyValue[1].equalsIgnoreCase("V")) {
					topBottomRadio.setSelected(true);
				} else if (keyValue[1].equalsIgnoreCase("H")) {
					leftRightRadio.setSelected(true);
				}
			} else if (keyValue[0].equals("PSS")) {
				assistanceInfoBox.setSelected(BoolStr.getBoolean(keyValue[1]));
			} else if (keyValue[0].equals("SPREADED")) {
				// Box mode by default forces the spread view on, whatever SPREADED says.
				spreadOutBox.setSelected(bxiDefault
						|| BoolStr.getBoolean(keyValue[1]));
			}
		}
		// Clicked after uiConfig so BxiEnabledCheckItemListener binds the tables with the final
		// spread and bulk settings.
		if (bxiDefault) {
			bxiEnabledBox.doClick();
		}
		// When receiving units fall under the sales privilege, the filter panel gets variables
		// naming PRODUCT_ADMEASURE for both receiving unit and receiving warehouse.
		if (salesPrivilegeField.equals("VENDEE")
				|| salesPrivilegeField.equals("VENDEE AND WAREHOUSE")) {
			this.filterPanel.getVariables().put("PRIV_RCV_UNIT",
					"PRODUCT_ADMEASURE");
			this.filterPanel.getVariables().put("PRIV_RCV_WAREH",
					"PRODUCT_ADMEASURE");
		}
		refreshPssScope();
	}

	/**
	 * Runs on the worker thread. It returns lookup record sets in a fixed 9-slot order for
	 * loadInitialData and stores the system parameters in fields.
	 */
	private Object fetchOptionData() throws Exception {
		Object[] result = new Object[9];
		result[0] = SysCodeHelper.getRecordSet("BOOLEAN");
		result[1] = SysCodeHelper.getRecordSet("DOC_TYPE");
		result[2] = ColorHelper.getRecordSet();
		result[3] = SpecHelper.getRecordSet();
		result[4] = SpecHelper.getSpecValues();
		result[5] = SpecHelper.getSpecCaptions();
		result[6] = SpecHelper.getDefaultSpecNumber();
		result[7] = SysCodeHelper.getRecordSet("EDITION");
		result[8] = SysCodeHelper.getRecordSet("ORD_TYPE");
		// A missing or non-numeric DEFAULT_DAYS_IN_DOC_FILTER is swallowed, leaving defaultDocDays
		// at -1 and no default date range.
		try {
			defaultDocDays = new Integer(SysParameterHelper
					.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
		} catch (Exception e) {
		}
		bxiDefault = BoolStr.getBoolean(SysParameterHelper
				.getValue("PRODUCT_ADMEASURE_DEFAULT_BXI_ENABLED"));
		uiConfig = SysParameterHelper.getValue("UI_PRODUCT_ADMEASURE");
		negativeQtyTable = new PatternedCodeTable(SysParameterHelper
				.getValue("DOC_NEGATIVE_QUANTITY_ALLOWED"));
		salesPrivilegeField = SysParameterHelper
				.getValue("SALES_DATA_PRIVILEGE_FIELD");
		// Takes the SLO entry from the parameter's pattern table and turns "|" separators into
		// ";", so "WH|ST" becomes "WH;ST". An empty or missing entry falls back to "WH".
		deliverableWarehouseTypes = (new PatternedCodeTable(SysParameterHelper
				.getValue("DELIVERABLE_WAREHOUSE_TYPES")))
				.get(new String[] { "SLO" }, null);
		if ((deliverableWarehouseTypes == null)
				|| (deliverableWarehouseTypes.length() <= 0)) {
			deliverableWarehouseTypes = "WH";
		} else {
			deliverableWarehouseTypes = deliverableWarehouseTypes.replaceAll(
					"\\|", ";");
		}
		return result;
	}

	/**
	 * The controls are updated only when the flag actually changes.
	 */
	private void setModified(final boolean modified) {
		if (this.modified == modified) {
			return;
		}
		this.modified = modified;
		updateControls();
	}

	/**
	 * Restricts the assistance panel to the owner company and its warehouses, taken from the
	 * session's OWNER_ID.
	 */
	private void refreshPssScope() {
		pssInfoPanel.clearUnitScope();
		BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv(
				"OWNER_ID");
		pssInfoPanel.addCompany(ownerId);
		pssInfoPanel.addWarehouses(ownerId);
		pssInfoPanel.refreshUnitScope();
	}

	/**
	 * Does nothing while the assistance panel is hidden. In flat product view it sends the current
	 * line's PROD_ID; in spread or box views it sends class, colour and edition.
	 */
	private void sendPssEvent() {
		if (assistanceInfoBox.isSelected()) {
			HashMap<String, Object> context = new HashMap<String, Object>();
			if (!spreadOutBox.isSelected()
					&& allocTable.getDataSet() != bxiTdSet) {
				context.put("PROD_ID", allocTable.getDataSet().getBigDecimal(
						"PROD_ID"));
			} else {
				context.put("PROD_CLS_ID", allocTable.getDataSet()
						.getBigDecimal("PROD_CLS_ID"));
				context.put("COLOR_ID", allocTable.getDataSet().getBigDecimal(
						"COLOR_ID"));
				context.put("EDITION", allocTable.getDataSet().getString(
						"EDITION"));
			}
			pssInfoPanel.sendEvent(context);
		}
	}

	/**
	 * Ignores calls off the event thread. Save and cancel need changes; refresh and the bulk box
	 * need the privilege and no changes; the box-mode toggle needs no changes; Allocate needs rows
	 * in the job table. The count labels show the row counts of the sets the tables display.
	 */
	private void updateControls() {
		if (!SwingUtilities.isEventDispatchThread()) {
			return;
		}

		boolean canSave = this.isModified();
		boolean canCancel = this.isModified();
		boolean canRefresh = allocPrivileged && !this.isModified();

		byBulkBox.setEnabled(canRefresh);
		saveAction.setEnabled(canSave);
		cancelAction.setEnabled(canCancel);
		refreshAction.setEnabled(canRefresh);
		bxiEnabledBox.setEnabled(!this.isModified());
		jobListAction.setEnabled(allocPrivileged
				&& warehNameField.getText().trim().length() > 0);
		if ((stockTable.getDataSet() != null)
				&& stockTable.getDataSet().isOpen()) {
			stockCountLabel.setText(Integer.toString(stockTable.getDataSet()
					.getRowCount()));
		} else {
			stockCountLabel.setText("0");
		}
		if ((allocTable.getDataSet() != null)
				&& allocTable.getDataSet().isOpen()) {
			allocAction.setEnabled(allocTable.getDataSet().rowCount() > 0);
			allocCountLabel.setText(Integer.toString(allocTable.getDataSet()
					.getRowCount()));
		} else {
			allocAction.setEnabled(false);
			allocCountLabel.setText("0");
		}
	}

	/**
	 * Creates every data set with its columns and listeners first, then the toolbars, option
	 * panel, filter panel, stock and job tables and status panel. Data sets are opened as they are
	 * built, so bound widgets and later setDataSet calls find them open.
	 */
	private void buildUi() throws Exception {
		{
			booleanCodeSet = new StorageDataSet();
			docTypeCodeSet = new StorageDataSet();
			colorSet = new StorageDataSet();
			specSet = new StorageDataSet();
			ordTypeCodeSet = new StorageDataSet();
			masterSet = new StorageDataSet();
			editionCodeSet = new StorageDataSet();
			{
				Column prodClsIdColumn = new Column();
				prodClsIdColumn.setModel("PROD_CLS.PROD_CLS_ID");
				Column prodClsCodeColumn = new Column();
				prodClsCodeColumn.setCharacterCase(CharacterCase.upperCase);
				prodClsCodeColumn
						.addColumnCustomEditListener(new OptionDataSetProdClsCodeColumnCustomEditListener());
				prodClsCodeColumn
						.addColumnChangeListener(new OptionDataSetProdClsCodeColumnChangeListener());
				prodClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
				Column prodNameColumn = new Column();
				prodNameColumn.setModel("PROD_CLS.PROD_NAME");
				Column warehIdColumn = new Column();
				warehIdColumn.setModel("WAREH.WAREH_ID");
				Column warehNumColumn = new Column();
				warehNumColumn.setCharacterCase(CharacterCase.upperCase);
				warehNumColumn
						.addColumnCustomEditListener(new OptionDataSetWarehNumColumnCustomEditListener());
				warehNumColumn
						.addColumnChangeListener(new OptionDataSetWarehNumColumnChangeListener());
				warehNumColumn.setModel("WAREH.WAREH_NUM");
				Column warehNameColumn = new Column();
				warehNameColumn.setModel("WAREH.WAREH_NAME");
				masterSet.setColumns(new Column[] { prodClsIdColumn,
						prodClsCodeColumn, prodNameColumn, warehIdColumn,
						warehNumColumn, warehNameColumn });
			}
			// Opened at once so the bound warehouse and class fields have a row to edit.
			masterSet.open();
			stockSet = new StorageDataSet();
			stockSet.addNavigationListener(new StockDataSetNavigationListener());
			{
				Column prodIdColumn = new Column();
				prodIdColumn.setVisible(0);
				prodIdColumn.setModel("PRODUCT.PROD_ID");
				Column prodCodeColumn = new Column();
				prodCodeColumn.setModel("PRODUCT.PROD_CODE");
				Column prodClsIdColumn = new Column();
				prodClsIdColumn.setVisible(0);
				prodClsIdColumn.setModel("PROD_CLS.PROD_CLS_ID");
				Column prodClsCodeColumn = new Column();
				prodClsCodeColumn.setVisible(0);
				prodClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
				Column prodNameColumn = new Column();
				prodNameColumn.setModel("PROD_CLS.PROD_NAME");
				Column specGrpIdColumn = new Column();
				specGrpIdColumn.setVisible(0);
				specGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");
				Column qtyDigitColumn = new Column();
				qtyDigitColumn.setVisible(0);
				qtyDigitColumn.setModel("PROD_CLS.QTY_DIGIT");
				Column colorIdColumn = new Column();
				colorIdColumn.setVisible(0);
				colorIdColumn.setModel("PRODUCT.COLOR_ID");
				Column colorCodeColumn = new Column();
				colorCodeColumn.setVisible(0);
				colorCodeColumn.setCalcType(3);
				colorCodeColumn.setPickList(new PickListDescriptor(colorSet,
						new String[] { "COLOR_ID" },
						new String[] { "COLOR_CODE" },
						new String[] { "COLOR_ID" }, "COLOR_CODE", true));
				colorCodeColumn.setModel("COLOR.COLOR_CODE");
				Column colorNameColumn = new Column();
				colorNameColumn.setPickList(new PickListDescriptor(colorSet,
						new String[] { "COLOR_ID" },
						new String[] { "COLOR_NAME" },
						new String[] { "COLOR_ID" }, "COLOR_NAME", true));
				colorNameColumn.setModel("COLOR.COLOR_NAME");
				Column specIdColumn = new Column();
				specIdColumn.setVisible(0);
				specIdColumn.setModel("PRODUCT.SPEC_ID");
				Column specCodeColumn = new Column();
				specCodeColumn.setPickList(new PickListDescriptor(specSet,
						new String[] { "SPEC_ID" },
						new String[] { "SPEC_CODE" },
						new String[] { "SPEC_ID" }, "SPEC_CODE", true));
				specCodeColumn.setVisible(0);
				specCodeColumn.setModel("SPEC.SPEC_CODE");
				Column specNumColumn = new Column();
				specNumColumn.setPickList(new PickListDescriptor(specSet,
						new String[] { "SPEC_ID" },
						new String[] { "SPEC_NUM" },
						new String[] { "SPEC_ID" }, "SPEC_NUM", true));
				specNumColumn.setVisible(0);
				specNumColumn.setModel("SPEC.SPEC_NUM");
				Column specNameColumn = new Column();
				specNameColumn.setPickList(new PickListDescriptor(specSet,
						new String[] { "SPEC_ID" },
						new String[] { "SPEC_NAME" },
						new String[] { "SPEC_ID" }, "SPEC_NAME", true));
				specNameColumn.setModel("SPEC.SPEC_NAME");
				Column editionColumn = new Column();
				editionColumn.setModel("PRODUCT.EDITION");
				editionColumn.setVisible(0);
				Column editionDescColumn = new Column();
				editionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
				editionDescColumn.setPickList(new PickListDescriptor(
						editionCodeSet, new String[] { "CODE" },
						new String[] { "DESCRIPTION" },
						new String[] { "EDITION" }, "DESCRIPTION", true));
				Column stkOnHandColumn = new Column();
				stkOnHandColumn.setModel("B$WAREH_STK.STK_ON_HAND");
				Column qtyAcblColumn = new Column();
				qtyAcblColumn.setModel("B$WAREH_STK.QTY_ACBL");
				Column qtyRmdColumn = new Column();
				qtyRmdColumn.setModel("B$WAREH_STK.QTY_CMTD");
				// Modelled on QTY_CMTD but renamed B_QTY_RMD. The ALLOC_QTY listener overwrites it
				// with available minus allocated.
				qtyRmdColumn.setColumnName("B_QTY_RMD");
				qtyRmdColumn.setCaption(DataModel.getDefault().getCaption(
						"B_QTY_RMD"));
				Column allocQtyColumn = new Column();
				allocQtyColumn.setModel("ADM_UNIT.ALLOC_QTY");
				allocQtyColumn
						.addColumnChangeListener(new StockDataSetAllocQtyColumnChangeListener());
				stockSet.setColumns(new Column[] { prodIdColumn,
						prodCodeColumn, prodClsIdColumn, prodClsCodeColumn,
						specGrpIdColumn, prodNameColumn, qtyDigitColumn,
						colorIdColumn, colorCodeColumn, colorNameColumn,
						editionColumn, editionDescColumn, specIdColumn,
						specCodeColumn, specNumColumn, specNameColumn,
						stkOnHandColumn, qtyAcblColumn, qtyRmdColumn,
						allocQtyColumn });
			}
			stockSet.open();
			stockTdSet = new TdDataSet();
			stockTdSet
					.addNavigationListener(new StockTdDataSetNavigationListener());
			allocSet = new StorageDataSet();
			// allocSet and allocTdSet each get their own instance of the same filter, so either
			// view follows the selected stock row.
			allocSet.addRowFilterListener(new DtlAllocDataSetRowFilterListener());
			allocSet
					.addNavigationListener(new DtlAllocDataSetNavigationListener());
			{
				Column docTypeColumn = new Column();
				docTypeColumn.setVisible(0);
				docTypeColumn.setModel("DOC.DOC_TYPE");
				Column docTypeDescColumn = new Column();
				docTypeDescColumn.setEditable(false);
				docTypeDescColumn.setPickList(new PickListDescriptor(
						docTypeCodeSet, new String[] { "CODE" },
						new String[] { "DESCRIPTION" },
						new String[] { "DOC_TYPE" }, "DESCRIPTION", true));
				docTypeDescColumn.setModel("SYS_CODE_DESC.DOC_TYPE_DESC");
				Column docNumColumn = new Column();
				docNumColumn.setEditable(false);
				docNumColumn.setModel("DOC.DOC_NUM");
				Column jobDocTypeColumn = new Column();
				jobDocTypeColumn.setVisible(0);
				jobDocTypeColumn.setModel("JOB_DOC.JOB_DOC_TYPE");
				Column jobDocTypeDescColumn = new Column();
				jobDocTypeDescColumn.setEditable(false);
				jobDocTypeDescColumn.setPickList(new PickListDescriptor(
						docTypeCodeSet, new String[] { "CODE" },
						new String[] { "DESCRIPTION" },
						new String[] { "JOB_DOC_TYPE" }, "DESCRIPTION", true));
				jobDocTypeDescColumn
						.setModel("SYS_CODE_DESC.JOB_DOC_TYPE_DESC");
				jobDocTypeDescColumn.setVisible(0);
				Column jobDocUnitIdColumn = new Column();
				jobDocUnitIdColumn.setVisible(0);
				jobDocUnitIdColumn.setModel("JOB_DOC.JOB_DOC_UNIT_ID");
				Column jobDocNumColumn = new Column();
				jobDocNumColumn.setEditable(false);
				jobDocNumColumn.setModel("JOB_DOC.JOB_DOC_NUM");
				jobDocNumColumn.setVisible(0);
				Column reqdDateColumn = new Column();
				reqdDateColumn.setEditable(false);
				reqdDateColumn.setModel("PSX_BXI.REQD_DATE");
				Column docDateColumn = new Column();
				docDateColumn.setEditable(false);
				docDateColumn.setModel("PSC.DOC_DATE");
				Column rcvUnitIdColumn = new Column();
				rcvUnitIdColumn.setVisible(0);
				rcvUnitIdColumn.setModel("WAREH_DELIV_TASK.RCV_UNIT_ID");
				Column rcvUnitNumColumn = new Column();
				rcvUnitNumColumn.setEditable(false);
				rcvUnitNumColumn.setModel("RCV_UNIT.RCV_UNIT_NUM");
				Column rcvUnitNameColumn = new Column();
				rcvUnitNameColumn.setEditable(false);
				rcvUnitNameColumn.setModel("RCV_UNIT.RCV_UNIT_NAME");
				Column rcvWarehIdColumn = new Column();
				rcvWarehIdColumn.setVisible(0);
				rcvWarehIdColumn.setModel("WAREH_DELIV_TASK.RCV_WAREH_ID");
				Column rcvWarehNumColumn = new Column();
				rcvWarehNumColumn.setEditable(false);
				rcvWarehNumColumn.setModel("RCV_WAREH.RCV_WAREH_NUM");
				Column rcvWarehNameColumn = new Column();
				rcvWarehNameColumn.setEditable(false);
				rcvWarehNameColumn.setModel("RCV_WAREH.RCV_WAREH_NAME");
				Column isSpotColumn = new Column();
				isSpotColumn.setVisible(0);
				isSpotColumn.setModel("PSC.IS_SPOT");
				Column endUnitIdColumn = new Column();
				endUnitIdColumn.setVisible(0);
				endUnitIdColumn.setModel("PSC.END_UNIT_ID");
				Column endUnitNumColumn = new Column();
				endUnitNumColumn.setEditable(false);
				endUnitNumColumn.setModel("END_UNIT.END_UNIT_NUM");
				Column endUnitNameColumn = new Column();
				endUnitNameColumn.setEditable(false);
				endUnitNameColumn.setModel("END_UNIT.END_UNIT_NAME");
				Column ordTypeColumn = new Column();
				ordTypeColumn.setVisible(0);
				ordTypeColumn.setModel("PSC.ORD_TYPE");
				Column ordTypeDescColumn = new Column();
				ordTypeDescColumn.setEditable(false);
				ordTypeDescColumn.setPickList(new PickListDescriptor(
						ordTypeCodeSet, new String[] { "CODE" },
						new String[] { "DESCRIPTION" },
						new String[] { "ORD_TYPE" }, "DESCRIPTION", true));
				ordTypeDescColumn.setModel("SYS_CODE_DESC.ORD_TYPE_DESC");
				Column prodIdColumn = new Column();
				prodIdColumn.setVisible(0);
				prodIdColumn.setModel("PRODUCT.PROD_ID");
				Column prodCodeColumn = new Column();
				prodCodeColumn.setEditable(false);
				prodCodeColumn.setModel("PRODUCT.PROD_CODE");
				prodCodeColumn
						.addColumnChangeListener(new DetailDataSetProdCodeColumnChangeListener());
				prodCodeColumn.setVisible(0);
				Column prodClsIdColumn = new Column();
				prodClsIdColumn.setVisible(0);
				prodClsIdColumn.setModel("PROD_CLS.PROD_CLS_ID");
				Column prodClsCodeColumn = new Column();
				prodClsCodeColumn.setEditable(false);
				prodClsCodeColumn.setVisible(0);
				prodClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
				Column prodNameColumn = new Column();
				prodNameColumn.setEditable(false);
				prodNameColumn.setModel("PROD_CLS.PROD_NAME");
				prodNameColumn.setVisible(0);
				Column specGrpIdColumn = new Column();
				specGrpIdColumn.setVisible(0);
				specGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");
				Column qtyDigitColumn = new Column();
				qtyDigitColumn.setVisible(0);
				qtyDigitColumn.setModel("PROD_CLS.QTY_DIGIT");
				Column colorIdColumn = new Column();
				colorIdColumn.setVisible(0);
				colorIdColumn.setModel("PRODUCT.COLOR_ID");
				Column colorCodeColumn = new Column();
				colorCodeColumn.setVisible(0);
				colorCodeColumn.setEditable(false);
				colorCodeColumn.setCalcType(3);
				colorCodeColumn.setPickList(new PickListDescriptor(colorSet,
						new String[] { "COLOR_ID" },
						new String[] { "COLOR_CODE" },
						new String[] { "COLOR_ID" }, "COLOR_CODE", true));
				colorCodeColumn.setModel("COLOR.COLOR_CODE");
				colorCodeColumn.setVisible(0);
				Column colorNameColumn = new Column();
				colorNameColumn.setEditable(false);
				colorNameColumn.setPickList(new PickListDescriptor(colorSet,
						new String[] { "COLOR_ID" },
						new String[] { "COLOR_NAME" },
						new String[] { "COLOR_ID" }, "COLOR_NAME", true));
				colorNameColumn.setModel("COLOR.COLOR_NAME");
				colorNameColumn.setVisible(0);
				Column specIdColumn = new Column();
				specIdColumn.setVisible(0);
				specIdColumn.setModel("PRODUCT.SPEC_ID");
				Column specCodeColumn = new Column();
				specCodeColumn.setEditable(false);
				specCodeColumn.setPickList(new PickListDescriptor(specSet,
						new String[] { "SPEC_ID" },
						new String[] { "SPEC_CODE" },
						new String[] { "SPEC_ID" }, "SPEC_CODE", true));
				specCodeColumn.setVisible(0);
				specCodeColumn.setModel("SPEC.SPEC_CODE");
				Column specNumColumn = new Column();
				specNumColumn.setEditable(false);
				specNumColumn.setPickList(new PickListDescriptor(specSet,
						new String[] { "SPEC_ID" },
						new String[] { "SPEC_NUM" },
						new String[] { "SPEC_ID" }, "SPEC_NUM", true));
				specNumColumn.setVisible(0);
				specNumColumn.setModel("SPEC.SPEC_NUM");
				specNumColumn.setVisible(0);
				Column specNameColumn = new Column();
				specNameColumn.setEditable(false);
				specNameColumn.setPickList(new PickListDescriptor(specSet,
						new String[] { "SPEC_ID" },
						new String[] { "SPEC_NAME" },
						new String[] { "SPEC_ID" }, "SPEC_NAME", true));
				specNameColumn.setModel("SPEC.SPEC_NAME");
				specNameColumn.setVisible(0);
				Column editionColumn = new Column();
				editionColumn.setModel("PRODUCT.EDITION");
				editionColumn.setVisible(0);
				Column editionDescColumn = new Column();
				editionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
				editionDescColumn.setPickList(new PickListDescriptor(
						editionCodeSet, new String[] { "CODE" },
						new String[] { "DESCRIPTION" },
						new String[] { "EDITION" }, "DESCRIPTION", true));
				editionDescColumn.setVisible(0);
				Column cntrQtyColumn = new Column();
				cntrQtyColumn.setEditable(false);
				cntrQtyColumn.setModel("ADM_UNIT.CNTR_QTY");
				Column taskQtyColumn = new Column();
				taskQtyColumn.setEditable(false);
				taskQtyColumn.setModel("ADM_UNIT.TASK_QTY");
				Column allocQtyColumn = new Column();
				allocQtyColumn.setModel("ADM_UNIT.ALLOC_QTY");
				allocQtyColumn
						.addColumnChangeListener(new DtlAllocDataSetAllocQtyColumnChangeListener());
				Column unitPriceColumn = new Column();
				unitPriceColumn.setModel("ADM_UNIT.UNIT_PRICE");
				unitPriceColumn.setVisible(0);
				Column discRateColumn = new Column();
				discRateColumn.setModel("ADM_UNIT.DISC_RATE");
				discRateColumn.setVisible(0);
				Column fnlPriceColumn = new Column();
				fnlPriceColumn.setModel("ADM_UNIT.FNL_PRICE");
				fnlPriceColumn.setVisible(0);
				Column taxRateColumn = new Column();
				taxRateColumn.setModel("ADM_UNIT.TAX_RATE");
				taxRateColumn.setVisible(0);
				Column mkUnitPriceColumn = new Column();
				mkUnitPriceColumn.setModel("ADM_UNIT.MK_UNIT_PRICE");
				mkUnitPriceColumn.setVisible(0);
				Column ttlTaskQtyColumn = new Column();
				ttlTaskQtyColumn.setModel("PSC_DTL.QTY");
				ttlTaskQtyColumn.setColumnName("TTL_TASK_QTY");
				ttlTaskQtyColumn.setVisible(0);
				// TTL_TASK_QTY sums TASK_QTY per PROD_ID and is the total in scale mode.
				// TTL_ALLOC_QTY sums ALLOC_QTY the same way and is copied to the stock row after
				// an Allocate pass.
				ttlTaskQtyColumn.setAgg(new AggDescriptor(
						new String[] { "PROD_ID" }, "TASK_QTY",
						new SumAggOperator()));
				ttlTaskQtyColumn.setCalcType(2);
				Column ttlAllocQtyColumn = new Column();
				ttlAllocQtyColumn.setModel("PSC_DTL.QTY");
				ttlAllocQtyColumn.setColumnName("TTL_ALLOC_QTY");
				ttlAllocQtyColumn.setVisible(0);
				ttlAllocQtyColumn.setAgg(new AggDescriptor(
						new String[] { "PROD_ID" }, "ALLOC_QTY",
						new SumAggOperator()));
				ttlAllocQtyColumn.setCalcType(2);
				Column remarksColumn = new Column();
				remarksColumn.setEditable(false);
				remarksColumn.setModel("ADM_UNIT.REMARKS");
				Column dtlRmkColumn = new Column();
				dtlRmkColumn.setEditable(false);
				dtlRmkColumn.setModel("COL_MDL.DTL_RMK");
				allocSet.setColumns(new Column[] { docTypeColumn,
						docTypeDescColumn, docNumColumn, jobDocTypeColumn,
						jobDocTypeDescColumn, jobDocUnitIdColumn,
						jobDocNumColumn, reqdDateColumn, docDateColumn,
						rcvUnitIdColumn, rcvUnitNumColumn, rcvUnitNameColumn,
						rcvWarehIdColumn, rcvWarehNumColumn,
						rcvWarehNameColumn, endUnitIdColumn, endUnitNumColumn,
						endUnitNameColumn, isSpotColumn, ordTypeColumn,
						ordTypeDescColumn, prodIdColumn, prodCodeColumn,
						prodClsIdColumn, prodClsCodeColumn, specGrpIdColumn,
						prodNameColumn, qtyDigitColumn, colorIdColumn,
						colorCodeColumn, colorNameColumn, editionColumn,
						editionDescColumn, specIdColumn, specCodeColumn,
						specNumColumn, specNameColumn, cntrQtyColumn,
						taskQtyColumn, allocQtyColumn, unitPriceColumn,
						discRateColumn, fnlPriceColumn, taxRateColumn,
						mkUnitPriceColumn, ttlTaskQtyColumn,
						ttlAllocQtyColumn, remarksColumn, dtlRmkColumn });
			}
			allocSet.open();
			allocTdSet = new TdDataSet();
			allocTdSet
					.addRowFilterListener(new DtlAllocDataSetRowFilterListener());
			allocTdSet
					.addNavigationListener(new DtlAllocTdDataSetNavigationListener());
			allocTdSet
					.addKeysValidateListener(new DetailTdDataSetTdKeysValidateListener());

			astSet = new StorageDataSet();
			{
				Column prodIdColumn = new Column();
				prodIdColumn.setVisible(0);
				prodIdColumn.setModel("PRODUCT.PROD_ID");
				Column prodCodeColumn = new Column();
				prodCodeColumn.setModel("PRODUCT.PROD_CODE");
				Column prodClsIdColumn = new Column();
				prodClsIdColumn.setVisible(0);
				prodClsIdColumn.setModel("PROD_CLS.PROD_CLS_ID");
				Column prodClsCodeColumn = new Column();
				prodClsCodeColumn.setVisible(0);
				prodClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
				Column prodNameColumn = new Column();
				prodNameColumn.setModel("PROD_CLS.PROD_NAME");
				Column specGrpIdColumn = new Column();
				specGrpIdColumn.setVisible(0);
				specGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");
				Column qtyDigitColumn = new Column();
				qtyDigitColumn.setVisible(0);
				qtyDigitColumn.setModel("PROD_CLS.QTY_DIGIT");
				Column colorIdColumn = new Column();
				colorIdColumn.setVisible(0);
				colorIdColumn.setModel("PRODUCT.COLOR_ID");
				Column colorCodeColumn = new Column();
				colorCodeColumn.setCalcType(3);
				colorCodeColumn.setPickList(new PickListDescriptor(colorSet,
						new String[] { "COLOR_ID" },
						new String[] { "COLOR_CODE" },
						new String[] { "COLOR_ID" }, "COLOR_CODE", true));
				colorCodeColumn.setModel("COLOR.COLOR_CODE");
				Column colorNameColumn = new Column();
				colorNameColumn.setPickList(new PickListDescriptor(colorSet,
						new String[] { "COLOR_ID" },
						new String[] { "COLOR_NAME" },
						new String[] { "COLOR_ID" }, "COLOR_NAME", true));
				colorNameColumn.setModel("COLOR.COLOR_NAME");
				Column egnStrColumn = new Column();
				egnStrColumn.setModel("WAREH_AST.EGN_STR");
				egnStrColumn.setVisible(0);
				Column satIdColumn = new Column();
				satIdColumn.setModel("WAREH_AST.SAT_ID");
				satIdColumn.setVisible(0);
				Column satNumColumn = new Column();
				satNumColumn.setModel("SAT.SAT_NUM");
				Column unitQtyColumn = new Column();
				unitQtyColumn.setModel("WAREH_AST.UNIT_QTY");
				unitQtyColumn.setVisible(0);
				Column specIdColumn = new Column();
				specIdColumn.setVisible(0);
				specIdColumn.setModel("PRODUCT.SPEC_ID");
				Column specCodeColumn = new Column();
				specCodeColumn.setPickList(new PickListDescriptor(specSet,
						new String[] { "SPEC_ID" },
						new String[] { "SPEC_CODE" },
						new String[] { "SPEC_ID" }, "SPEC_CODE", true));
				specCodeColumn.setVisible(0);
				specCodeColumn.setModel("SPEC.SPEC_CODE");
				Column specNumColumn = new Column();
				specNumColumn.setPickList(new PickListDescriptor(specSet,
						new String[] { "SPEC_ID" },
						new String[] { "SPEC_NUM" },
						new String[] { "SPEC_ID" }, "SPEC_NUM", true));
				specNumColumn.setVisible(0);
				specNumColumn.setModel("SPEC.SPEC_NUM");
				Column specNameColumn = new Column();
				specNameColumn.setPickList(new PickListDescriptor(specSet,
						new String[] { "SPEC_ID" },
						new String[] { "SPEC_NAME" },
						new String[] { "SPEC_ID" }, "SPEC_NAME", true));
				specNameColumn.setModel("SPEC.SPEC_NAME");
				Column editionColumn = new Column();
				editionColumn.setModel("PRODUCT.EDITION");
				editionColumn.setVisible(0);
				Column editionDescColumn = new Column();
				editionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
				editionDescColumn.setPickList(new PickListDescriptor(
						editionCodeSet, new String[] { "CODE" },
						new String[] { "DESCRIPTION" },
						new String[] { "EDITION" }, "DESCRIPTION", true));
				Column qtyColumn = new Column();
				qtyColumn.setModel("EGN_TBL_DTL.QTY");
				Column stkOnHandColumn = new Column();
				stkOnHandColumn.setModel("B$WAREH_AST.STK_ON_HAND");
				Column qtyRmdColumn = new Column();
				qtyRmdColumn.setModel("B$WAREH_AST.QTY_CMTD");
				qtyRmdColumn.setColumnName("B_QTY_RMD");
				qtyRmdColumn.setCaption(DataModel.getDefault().getCaption(
						"B_QTY_RMD"));
				Column qtyAcblColumn = new Column();
				qtyAcblColumn.setModel("B$WAREH_AST.QTY_ACBL");
				Column allocBoxColumn = new Column();
				allocBoxColumn.setModel("ADM_UNIT.ALLOC_BOX");
				// Reusing the stock listener keeps the assortment's B_QTY_RMD at QTY_ACBL minus
				// ALLOC_BOX.
				allocBoxColumn
						.addColumnChangeListener(new StockDataSetAllocQtyColumnChangeListener());
				astSet.setColumns(new Column[] { prodIdColumn, prodCodeColumn,
						prodClsIdColumn, prodClsCodeColumn, specGrpIdColumn,
						prodNameColumn, qtyDigitColumn, colorIdColumn,
						colorCodeColumn, colorNameColumn, editionColumn,
						editionDescColumn, egnStrColumn, satIdColumn,
						satNumColumn, unitQtyColumn, specIdColumn,
						specCodeColumn, specNumColumn, specNameColumn,
						stkOnHandColumn, qtyAcblColumn, qtyRmdColumn,
						qtyColumn, allocBoxColumn });
			}
			astSet.open();
			astTdSet = new TdDataSet();
			astTdSet.addLoadRowListener(new AstTdDataSetLoadRowListener());
			astTdSet
					.addNavigationListener(new AstTdDataSetNavigationListener());
			astTdSet.setDataSet(astSet);

			bxiSet = new StorageDataSet();
			{
				Column docTypeColumn = new Column();
				docTypeColumn.setVisible(0);
				docTypeColumn.setModel("DOC.DOC_TYPE");
				Column docTypeDescColumn = new Column();
				docTypeDescColumn.setEditable(false);
				docTypeDescColumn.setPickList(new PickListDescriptor(
						docTypeCodeSet, new String[] { "CODE" },
						new String[] { "DESCRIPTION" },
						new String[] { "DOC_TYPE" }, "DESCRIPTION", true));
				docTypeDescColumn.setModel("SYS_CODE_DESC.DOC_TYPE_DESC");
				Column docNumColumn = new Column();
				docNumColumn.setEditable(false);
				docNumColumn.setModel("DOC.DOC_NUM");
				Column jobDocTypeColumn = new Column();
				jobDocTypeColumn.setVisible(0);
				jobDocTypeColumn.setModel("JOB_DOC.JOB_DOC_TYPE");
				Column jobDocTypeDescColumn = new Column();
				jobDocTypeDescColumn.setEditable(false);
				jobDocTypeDescColumn.setPickList(new PickListDescriptor(
						docTypeCodeSet, new String[] { "CODE" },
						new String[] { "DESCRIPTION" },
						new String[] { "JOB_DOC_TYPE" }, "DESCRIPTION", true));
				jobDocTypeDescColumn
						.setModel("SYS_CODE_DESC.JOB_DOC_TYPE_DESC");
				Column jobDocUnitIdColumn = new Column();
				jobDocUnitIdColumn.setVisible(0);
				jobDocUnitIdColumn.setModel("JOB_DOC.JOB_DOC_UNIT_ID");
				Column jobDocNumColumn = new Column();
				jobDocNumColumn.setEditable(false);
				jobDocNumColumn.setModel("JOB_DOC.JOB_DOC_NUM");
				Column reqdDateColumn = new Column();
				reqdDateColumn.setEditable(false);
				reqdDateColumn.setModel("PSX_BXI.REQD_DATE");
				Column docDateColumn = new Column();
				docDateColumn.setEditable(false);
				docDateColumn.setModel("PSC.DOC_DATE");
				Column rcvUnitIdColumn = new Column();
				rcvUnitIdColumn.setVisible(0);
				rcvUnitIdColumn.setModel("WAREH_DELIV_TASK.RCV_UNIT_ID");
				Column rcvUnitNumColumn = new Column();
				rcvUnitNumColumn.setEditable(false);
				rcvUnitNumColumn.setModel("RCV_UNIT.RCV_UNIT_NUM");
				Column rcvUnitNameColumn = new Column();
				rcvUnitNameColumn.setEditable(false);
				rcvUnitNameColumn.setModel("RCV_UNIT.RCV_UNIT_NAME");
				Column rcvWarehIdColumn = new Column();
				rcvWarehIdColumn.setVisible(0);
				rcvWarehIdColumn.setModel("WAREH_DELIV_TASK.RCV_WAREH_ID");
				Column rcvWarehNumColumn = new Column();
				rcvWarehNumColumn.setEditable(false);
				rcvWarehNumColumn.setModel("RCV_WAREH.RCV_WAREH_NUM");
				Column rcvWarehNameColumn = new Column();
				rcvWarehNameColumn.setEditable(false);
				rcvWarehNameColumn.setModel("RCV_WAREH.RCV_WAREH_NAME");
				Column endUnitIdColumn = new Column();
				endUnitIdColumn.setVisible(0);
				endUnitIdColumn.setModel("PSC.END_UNIT_ID");
				Column endUnitNumColumn = new Column();
				endUnitNumColumn.setEditable(false);
				endUnitNumColumn.setModel("END_UNIT.END_UNIT_NUM");
				Column endUnitNameColumn = new Column();
				endUnitNameColumn.setEditable(false);
				endUnitNameColumn.setModel("END_UNIT.END_UNIT_NAME");
				Column isSpotColumn = new Column();
				isSpotColumn.setVisible(0);
				isSpotColumn.setModel("PSC.IS_SPOT");
				Column ordTypeColumn = new Column();
				ordTypeColumn.setVisible(0);
				ordTypeColumn.setModel("PSC.ORD_TYPE");
				Column ordTypeDescColumn = new Column();
				ordTypeDescColumn.setEditable(false);
				ordTypeDescColumn.setPickList(new PickListDescriptor(
						ordTypeCodeSet, new String[] { "CODE" },
						new String[] { "DESCRIPTION" },
						new String[] { "ORD_TYPE" }, "DESCRIPTION", true));
				ordTypeDescColumn.setModel("SYS_CODE_DESC.ORD_TYPE_DESC");
				Column prodIdColumn = new Column();
				prodIdColumn.setVisible(0);
				prodIdColumn.setModel("PRODUCT.PROD_ID");
				Column prodCodeColumn = new Column();
				prodCodeColumn.setEditable(false);
				prodCodeColumn.setModel("PRODUCT.PROD_CODE");
				prodCodeColumn
						.addColumnChangeListener(new BxiDataSetProdCodeColumnChangeListener());
				prodCodeColumn.setVisible(0);
				Column prodClsIdColumn = new Column();
				prodClsIdColumn.setVisible(0);
				prodClsIdColumn.setModel("PROD_CLS.PROD_CLS_ID");
				Column prodClsCodeColumn = new Column();
				prodClsCodeColumn.setEditable(false);
				prodClsCodeColumn.setVisible(0);
				prodClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
				Column prodNameColumn = new Column();
				prodNameColumn.setEditable(false);
				prodNameColumn.setModel("PROD_CLS.PROD_NAME");
				prodNameColumn.setVisible(0);
				Column specGrpIdColumn = new Column();
				specGrpIdColumn.setVisible(0);
				specGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");
				Column qtyDigitColumn = new Column();
				qtyDigitColumn.setVisible(0);
				qtyDigitColumn.setModel("PROD_CLS.QTY_DIGIT");
				Column colorIdColumn = new Column();
				colorIdColumn.setVisible(0);
				colorIdColumn.setModel("PRODUCT.COLOR_ID");
				Column colorCodeColumn = new Column();
				colorCodeColumn.setEditable(false);
				colorCodeColumn.setCalcType(3);
				colorCodeColumn.setPickList(new PickListDescriptor(colorSet,
						new String[] { "COLOR_ID" },
						new String[] { "COLOR_CODE" },
						new String[] { "COLOR_ID" }, "COLOR_CODE", true));
				colorCodeColumn.setModel("COLOR.COLOR_CODE");
				colorCodeColumn.setVisible(0);
				Column colorNameColumn = new Column();
				colorNameColumn.setEditable(false);
				colorNameColumn.setPickList(new PickListDescriptor(colorSet,
						new String[] { "COLOR_ID" },
						new String[] { "COLOR_NAME" },
						new String[] { "COLOR_ID" }, "COLOR_NAME", true));
				colorNameColumn.setModel("COLOR.COLOR_NAME");
				colorNameColumn.setVisible(0);
				Column editionColumn = new Column();
				editionColumn.setModel("PRODUCT.EDITION");
				editionColumn.setVisible(0);
				Column editionDescColumn = new Column();
				editionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
				editionDescColumn.setPickList(new PickListDescriptor(
						editionCodeSet, new String[] { "CODE" },
						new String[] { "DESCRIPTION" },
						new String[] { "EDITION" }, "DESCRIPTION", true));
				editionDescColumn.setVisible(0);
				Column egnStrColumn = new Column();
				egnStrColumn.setModel("WAREH_AST.EGN_STR");
				egnStrColumn.setVisible(0);
				Column satIdColumn = new Column();
				satIdColumn.setModel("WAREH_AST.SAT_ID");
				satIdColumn.setVisible(0);
				Column satNumColumn = new Column();
				satNumColumn.setEditable(false);
				satNumColumn.setModel("SAT.SAT_NUM");
				satNumColumn.setVisible(0);
				Column unitQtyColumn = new Column();
				unitQtyColumn.setModel("WAREH_AST.UNIT_QTY");
				unitQtyColumn.setVisible(0);
				Column specIdColumn = new Column();
				specIdColumn.setVisible(0);
				specIdColumn.setModel("PRODUCT.SPEC_ID");
				Column specCodeColumn = new Column();
				specCodeColumn.setEditable(false);
				specCodeColumn.setPickList(new PickListDescriptor(specSet,
						new String[] { "SPEC_ID" },
						new String[] { "SPEC_CODE" },
						new String[] { "SPEC_ID" }, "SPEC_CODE", true));
				specCodeColumn.setVisible(0);
				specCodeColumn.setModel("SPEC.SPEC_CODE");
				specCodeColumn.setVisible(0);
				Column specNumColumn = new Column();
				specNumColumn.setEditable(false);
				specNumColumn.setPickList(new PickListDescriptor(specSet,
						new String[] { "SPEC_ID" },
						new String[] { "SPEC_NUM" },
						new String[] { "SPEC_ID" }, "SPEC_NUM", true));
				specNumColumn.setVisible(0);
				specNumColumn.setModel("SPEC.SPEC_NUM");
				Column specNameColumn = new Column();
				specNameColumn.setEditable(false);
				specNameColumn.setPickList(new PickListDescriptor(specSet,
						new String[] { "SPEC_ID" },
						new String[] { "SPEC_NAME" },
						new String[] { "SPEC_ID" }, "SPEC_NAME", true));
				specNameColumn.setModel("SPEC.SPEC_NAME");
				specNameColumn.setVisible(0);
				Column qtyColumn = new Column();
				qtyColumn.setEditable(false);
				qtyColumn.setModel("EGN_TBL_DTL.QTY");
				Column cntrBoxColumn = new Column();
				cntrBoxColumn.setEditable(false);
				cntrBoxColumn.setModel("ADM_UNIT.CNTR_BOX");
				Column taskBoxColumn = new Column();
				taskBoxColumn.setEditable(false);
				taskBoxColumn.setModel("ADM_UNIT.TASK_BOX");
				Column allocBoxColumn = new Column();
				allocBoxColumn.setModel("ADM_UNIT.ALLOC_BOX");
				Column ttlTaskBoxColumn = new Column();
				ttlTaskBoxColumn.setModel("PSC_BXI.BOX");
				ttlTaskBoxColumn.setColumnName("TTL_TASK_BOX");
				ttlTaskBoxColumn.setVisible(0);
				// Box totals are grouped by class, colour, edition and EGN_STR, so each assortment
				// has one task total and one allocated total.
				ttlTaskBoxColumn.setAgg(new AggDescriptor(new String[] {
						"PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR" },
						"TASK_BOX", new SumAggOperator()));
				ttlTaskBoxColumn.setCalcType(2);
				Column ttlAllocBoxColumn = new Column();
				ttlAllocBoxColumn.setModel("PSC_BXI.BOX");
				ttlAllocBoxColumn.setColumnName("TTL_ALLOC_BOX");
				ttlAllocBoxColumn.setVisible(0);
				ttlAllocBoxColumn.setAgg(new AggDescriptor(new String[] {
						"PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR" },
						"ALLOC_BOX", new SumAggOperator()));
				ttlAllocBoxColumn.setCalcType(2);
				Column unitPriceColumn = new Column();
				unitPriceColumn.setModel("ADM_UNIT.UNIT_PRICE");
				unitPriceColumn.setVisible(0);
				Column discRateColumn = new Column();
				discRateColumn.setModel("ADM_UNIT.DISC_RATE");
				discRateColumn.setVisible(0);
				Column fnlPriceColumn = new Column();
				fnlPriceColumn.setModel("ADM_UNIT.FNL_PRICE");
				fnlPriceColumn.setVisible(0);
				Column taxRateColumn = new Column();
				taxRateColumn.setModel("ADM_UNIT.TAX_RATE");
				taxRateColumn.setVisible(0);
				Column mkUnitPriceColumn = new Column();
				mkUnitPriceColumn.setModel("ADM_UNIT.MK_UNIT_PRICE");
				mkUnitPriceColumn.setVisible(0);
				Column remarksColumn = new Column();
				remarksColumn.setEditable(false);
				remarksColumn.setModel("ADM_UNIT.REMARKS");
				Column dtlRmkColumn = new Column();
				dtlRmkColumn.setEditable(false);
				dtlRmkColumn.setModel("COL_MDL.DTL_RMK");
				bxiSet.setColumns(new Column[] { docTypeColumn,
						docTypeDescColumn, docNumColumn, jobDocTypeColumn,
						jobDocTypeDescColumn, jobDocUnitIdColumn,
						jobDocNumColumn, reqdDateColumn, docDateColumn,
						rcvUnitIdColumn, rcvUnitNumColumn, rcvUnitNameColumn,
						rcvWarehIdColumn, rcvWarehNumColumn,
						rcvWarehNameColumn, endUnitIdColumn, endUnitNumColumn,
						endUnitNameColumn, isSpotColumn, ordTypeColumn,
						ordTypeDescColumn, prodIdColumn, prodCodeColumn,
						prodClsIdColumn, prodClsCodeColumn, specGrpIdColumn,
						prodNameColumn, qtyDigitColumn, colorIdColumn,
						colorCodeColumn, colorNameColumn, editionColumn,
						editionDescColumn, egnStrColumn, satIdColumn,
						satNumColumn, unitQtyColumn, specIdColumn,
						specCodeColumn, specNumColumn, specNameColumn,
						cntrBoxColumn, taskBoxColumn, allocBoxColumn,
						ttlTaskBoxColumn, qtyColumn, ttlAllocBoxColumn,
						unitPriceColumn, discRateColumn, fnlPriceColumn,
						taxRateColumn, mkUnitPriceColumn, remarksColumn,
						dtlRmkColumn });
			}
			bxiSet.open();
			bxiTdSet = new TdDataSet();
			bxiTdSet.addLoadRowListener(new BxiAllocTdDataSetLoadRowListener());
			bxiTdSet
					.addNavigationListener(new BxiAllocTdDataSetNavigationListener());
			bxiTdSet
					.addRowFilterListener(new BxiAllocTdDataSetRowFilterListener());
			bxiTdSet
					.addColumnChangeListener(new BxiAllocTdDataSetColumnChangeListener());
			bxiTdSet
					.addKeysValidateListener(new BxiTdDataSetTdKeysValidateListener());
			bxiTdSet.setDataSet(bxiSet);
		}
		setTitle(DataModel.getDefault().getCaption("PRODUCT_ADMEASURE"));
		setResizable(true);
		setIconifiable(true);
		setMaximizable(true);
		setClosable(true);
		{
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
				refreshButton = new JButton();
				refreshButton.setAction(refreshAction);
				refreshButton.setText("");
				mainToolBar.add(refreshButton);
			}
			mainToolBar.addSeparator();
			{
				saveButton = new JButton();
				saveButton.setAction(saveAction);
				saveButton.setText("");
				mainToolBar.add(saveButton);
			}
			{
				cancelButton = new JButton();
				cancelButton.setAction(cancelAction);
				cancelButton.setText("");
				mainToolBar.add(cancelButton);
			}
			mainToolBar.addSeparator();
			{
				jobListButton = new JButton();
				jobListButton.setAction(jobListAction);
				jobListButton.setText("");
				mainToolBar.add(jobListButton);
			}
			mainToolBar.addSeparator();
			{
				qtyExcessAllowedBox = new JCheckBox();
				qtyExcessAllowedBox.setText(resources
						.getString("QTY_EXCESS_ALLOWED"));
				mainToolBar.add(qtyExcessAllowedBox);
			}
			{
				qtyAcblOnlyBox = new JCheckBox();
				mainToolBar.add(qtyAcblOnlyBox);
				// Checked before its listener is added, so the listener does not run here;
				// byRequirementRadio is disabled by hand below to match.
				qtyAcblOnlyBox.setSelected(true);
				qtyAcblOnlyBox
						.addItemListener(new QtyAcblOnlyCheckItemListener());
				qtyAcblOnlyBox.setText(MessageFormat.format(DataModel
						.getDefault().getCaption("INCLUDE_ONLY"), DataModel
						.getDefault().getCaption("B$WAREH_STK.QTY_ACBL")));
			}
			{
				qtyMetIncludedBox = new JCheckBox();
				qtyMetIncludedBox.setText(resources
						.getString("QTY_MET_INCLUDED"));
				mainToolBar.add(qtyMetIncludedBox);
			}
			{
				toolBarSpacer = new JPanel();
				mainToolBar.add(toolBarSpacer);
			}
			{
				bxiEnabledBox = new JCheckBox();
				mainToolBar.add(bxiEnabledBox);
				bxiEnabledBox
						.addItemListener(new BxiEnabledCheckItemListener());
				bxiEnabledBox.setText(DataModel.getDefault().getCaption(
						"PSC.BXI_ENABLED"));
			}
		}
		{
			mainSplit = new JSplitPane();
			mainSplit.setOneTouchExpandable(true);
			mainSplit.setOrientation(JSplitPane.VERTICAL_SPLIT);
			getContentPane().add(mainSplit, BorderLayout.CENTER);
			{
				leftPanel = new JPanel();
				leftPanel.setLayout(new BorderLayout());
				mainSplit.setLeftComponent(leftPanel);

				optionPanel = new JPanel();
				optionPanel.setBorder(new TitledBorder(null, DataModel
						.getDefault().getCaption("OPTION"),
						TitledBorder.DEFAULT_JUSTIFICATION,
						TitledBorder.DEFAULT_POSITION, null, null));
				{
					GridBagLayout optionPanelLayout = new GridBagLayout();
					optionPanelLayout.rowHeights = new int[] { 0, 5 };
					optionPanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0,
							0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
					optionPanel.setLayout(optionPanelLayout);
					leftPanel.add(optionPanel, BorderLayout.NORTH);
					{
						warehNumLabel = new JLabel();
						warehNumLabel.setForeground(SystemColor.activeCaption);
						warehNumLabel.setText(DataModel.getDefault().getLabel(
								"WAREH.WAREH_NUM"));
						optionPanel.add(warehNumLabel,
								new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
										GridBagConstraints.WEST,
										GridBagConstraints.NONE, new Insets(0,
												0, 0, 0), 0, 0));
					}
					{
						warehNumPanel = new JPanel();
						warehNumPanel.setLayout(new BorderLayout());
						optionPanel.add(warehNumPanel,
								new GridBagConstraints(2, 0, 1, 1, 0.5, 0.0,
										GridBagConstraints.CENTER,
										GridBagConstraints.HORIZONTAL,
										new Insets(0, 0, 0, 0), 0, 0));
						{
							warehNumField = new JdbTextField();
							warehNumField.setColumns(8);
							warehNumField.setDataSet(masterSet);
							warehNumField.setColumnName("WAREH_NUM");
							warehNumPanel.add(warehNumField);
						}
						{
							warehFindButton = new JdbButton();
							warehFindButton.setDataSet(masterSet);
							warehFindButton.setColumnName("WAREH_NUM");
							warehFindButton.setMargin(new Insets(0, 0, 0, 0));
							warehFindButton.setIcon(new ImageIcon(getClass()
									.getClassLoader()
									.getResource(
											"com/jalratro/workbench/resources/buttons/find.png")));
							warehNumPanel.add(warehFindButton,
									BorderLayout.EAST);
						}
					}
					{
						warehNameLabel = new JLabel();
						warehNameLabel.setText(DataModel.getDefault().getLabel(
								"WAREH.WAREH_NAME"));
						optionPanel.add(warehNameLabel,
								new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
										GridBagConstraints.WEST,
										GridBagConstraints.NONE, new Insets(0,
												0, 0, 0), 0, 0));
					}
					{
						warehNameField = new JdbTextField();
						warehNameField.setDataSet(masterSet);
						warehNameField.setColumnName("WAREH_NAME");
						warehNameField.setColumns(16);
						warehNameField.setEditable(false);
						optionPanel.add(warehNameField,
								new GridBagConstraints(5, 0, 1, 1, 0.5, 0.0,
										GridBagConstraints.CENTER,
										GridBagConstraints.HORIZONTAL,
										new Insets(0, 0, 0, 0), 0, 0));
					}
					{
						prodClsCodeLabel = new JLabel();
						prodClsCodeLabel
								.setForeground(SystemColor.activeCaption);
						prodClsCodeLabel.setText(DataModel.getDefault()
								.getLabel("PROD_CLS.PROD_CLS_CODE"));
						optionPanel.add(prodClsCodeLabel,
								new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
										GridBagConstraints.WEST,
										GridBagConstraints.NONE, new Insets(0,
												0, 0, 0), 0, 0));
					}
					{
						prodClsPanel = new JPanel();
						prodClsPanel.setLayout(new BorderLayout());
						optionPanel.add(prodClsPanel,
								new GridBagConstraints(8, 0, 1, 1, 0.5, 0.0,
										GridBagConstraints.CENTER,
										GridBagConstraints.HORIZONTAL,
										new Insets(0, 0, 0, 0), 0, 0));
						{
							prodClsCodeField = new JdbTextField();
							prodClsCodeField.setColumns(10);
							prodClsCodeField.setDataSet(masterSet);
							prodClsCodeField.setColumnName("PROD_CLS_CODE");
							prodClsPanel.add(prodClsCodeField);
						}
						{
							prodClsFindButton = new JdbButton();
							prodClsFindButton.setDataSet(masterSet);
							prodClsFindButton.setColumnName("PROD_CLS_CODE");
							prodClsFindButton.setMargin(new Insets(0, 0, 0, 0));
							prodClsFindButton.setIcon(new ImageIcon(getClass()
									.getClassLoader()
									.getResource(
											"com/jalratro/workbench/resources/buttons/find.png")));
							prodClsPanel.add(prodClsFindButton,
									BorderLayout.EAST);
						}
					}
					{
						prodNameLabel = new JLabel();
						prodNameLabel.setText(DataModel.getDefault().getLabel(
								"PROD_CLS.PROD_NAME"));
						optionPanel.add(prodNameLabel,
								new GridBagConstraints(10, 0, 1, 1, 0.0, 0.0,
										GridBagConstraints.WEST,
										GridBagConstraints.NONE, new Insets(0,
												0, 0, 0), 0, 0));
					}
					{
						prodNameField = new JdbTextField();
						prodNameField.setEditable(false);
						prodNameField.setColumns(16);
						prodNameField.setDataSet(masterSet);
						prodNameField.setColumnName("PROD_NAME");
						optionPanel.add(prodNameField,
								new GridBagConstraints(11, 0, 1, 1, 0.5, 0.0,
										GridBagConstraints.CENTER,
										GridBagConstraints.HORIZONTAL,
										new Insets(0, 0, 0, 0), 0, 0));
					}
					{
						docTypeLabel = new JLabel();
						optionPanel.add(docTypeLabel, new GridBagConstraints(
								13, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
								GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
								0, 0));
						docTypeLabel.setText(DataModel.getDefault().getLabel(
								"DOC.DOC_TYPE"));
					}
					{
						docTypeCombo = new JComboBox();
						optionPanel.add(docTypeCombo, new GridBagConstraints(
								14, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
								GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
								0, 0));
						docTypeCombo
								.addItemListener(new DocTypeComboItemListener());
						docTypeCombo.setPrototypeDisplayValue(StringUtilities
								.stringOfChar('A', 10));
					}
				}

				filterPanel = new DataSetFilterPanel();
				filterPanel.setName("filterPanel");
				filterPanel.setBorder(new TitledBorder(null, DataModel
						.getDefault().getCaption("FILTER_CONDITIONS"),
						TitledBorder.DEFAULT_JUSTIFICATION,
						TitledBorder.DEFAULT_POSITION, null, null));
				leftPanel.add(filterPanel, BorderLayout.CENTER);
			}
			{
				contentPanel = new JPanel();
				contentPanel.setBorder(new TitledBorder(null, DataModel
						.getDefault().getCaption("CONTENT"),
						TitledBorder.DEFAULT_JUSTIFICATION,
						TitledBorder.DEFAULT_POSITION, null, null));
				contentPanel.setLayout(new BorderLayout());
				mainSplit.setRightComponent(contentPanel);
			}
		}

		{
			allocToolBar = new JToolBar(MessageFormat.format(DataModel
					.getDefault().getCaption("TOOL_BAR_OF"), DataModel
					.getDefault().getCaption("ALLOCATING")));
			contentPanel.add(allocToolBar, BorderLayout.NORTH);
			{
				allocateButton = new JButton();
				allocateButton.setAction(allocAction);
				allocateButton.setText("");
				allocToolBar.add(allocateButton);
			}
			allocModeGroup = new ButtonGroup();
			byRequirementRadio = new JRadioButton();
			byRequirementRadio
					.setText(DataModel.getDefault().getCaption(
							"BY_REQUIREMENT"));
			byRequirementRadio.setEnabled(false);
			allocToolBar.add(byRequirementRadio);
			allocModeGroup.add(byRequirementRadio);
			{
				bySequenceRadio = new JRadioButton();
				bySequenceRadio.setText(DataModel.getDefault().getCaption(
						"BY_SEQUANCE"));
				// Sequence is the default allocation mode.
				bySequenceRadio.setSelected(true);
				allocToolBar.add(bySequenceRadio);
				allocModeGroup.add(bySequenceRadio);
			}
			{
				byScaleRadio = new JRadioButton();
				byScaleRadio.setText(DataModel.getDefault().getCaption(
						"BY_SCALE"));
				allocToolBar.add(byScaleRadio);
				allocModeGroup.add(byScaleRadio);
			}
			{
				assistanceInfoBox = new JCheckBox();
				assistanceInfoBox
						.addItemListener(new AssisInfoCheckItemListener());
				assistanceInfoBox.setText(DataModel.getDefault().getCaption(
						"ASSISTANCE_INFO"));
				allocToolBar.add(assistanceInfoBox);
			}
			{
				spreadOutBox = new JCheckBox();
				spreadOutBox.setText(DataModel.getDefault().getCaption(
						"SPREAD_OUT"));
				spreadOutBox.addItemListener(new SpreadedCheckItemListener());
				allocToolBar.add(spreadOutBox);
			}
			{
				footerBox = new JCheckBox();
				footerBox.addItemListener(new DataFooterCheckItemListener());
				footerBox.setText(DataModel.getDefault().getCaption("FOOTER"));
				allocToolBar.add(footerBox);
			}
			allocToolBar.addSeparator();
			{
				byBulkBox = new JCheckBox();
				byBulkBox.setText(MessageFormat.format(DataModel.getDefault()
						.getCaption("BY_OBJECT"), DataModel.getDefault()
						.getCaption("BULK")));
				byBulkBox.addItemListener(new ByBulkCheckItemListener());
				// Hidden until box mode is turned on.
				byBulkBox.setVisible(false);
				allocToolBar.add(byBulkBox);
			}
			{
				layoutPanel = new JPanel();
				GridBagLayout layoutPanelLayout = new GridBagLayout();
				layoutPanelLayout.columnWidths = new int[] { 5, 0, 5, 5 };
				layoutPanel.setLayout(layoutPanelLayout);
				allocToolBar.add(layoutPanel);
				{
					layoutSpacerPanel = new JPanel();
					layoutPanel.add(layoutSpacerPanel,
							new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
									GridBagConstraints.CENTER,
									GridBagConstraints.NONE, new Insets(0, 0, 0,
											0), 0, 0));
				}
				{
					layoutLabel = new JLabel();
					layoutLabel.setText(DataModel.getDefault().getLabel(
							"LAYOUT"));
					layoutPanel.add(layoutLabel, new GridBagConstraints(1, 0, 1,
							1, 0.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
							0));
				}
				{
					layoutGroup = new ButtonGroup();
					topBottomRadio = new JRadioButton();
					// Selected before its listener is added, matching the split's vertical
					// orientation set below.
					topBottomRadio.setSelected(true);
					topBottomRadio
							.addItemListener(new AllocSplittedVerticalRadioItemAction());
					topBottomRadio.setText(DataModel.getDefault().getCaption(
							"TOP_BOTTOM"));
					layoutGroup.add(topBottomRadio);
					layoutPanel.add(topBottomRadio, new GridBagConstraints(2,
							0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
							0));
				}
				{
					leftRightRadio = new JRadioButton();
					leftRightRadio
							.addItemListener(new AllocSplittedHorisontalRadioItemAction());
					leftRightRadio.setText(DataModel.getDefault().getCaption(
							"LEFT_RIGHT"));
					layoutGroup.add(leftRightRadio);
					layoutPanel.add(leftRightRadio, new GridBagConstraints(3,
							0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
							0));
				}
			}
		}
		{
			stockAllocSplit = new JSplitPane();
			stockAllocSplit.setResizeWeight(0.5);
			stockAllocSplit.setOneTouchExpandable(true);
			stockAllocSplit.setOrientation(JSplitPane.VERTICAL_SPLIT);
			contentPanel.add(stockAllocSplit);
			{
				stockPanel = new JPanel();
				stockPanel.setLayout(new BorderLayout());
				stockPanel.setBorder(new TitledBorder(null, DataModel
						.getDefault().getCaption("STOCK"),
						TitledBorder.DEFAULT_JUSTIFICATION,
						TitledBorder.DEFAULT_POSITION, null, null));
				stockAllocSplit.setTopComponent(stockPanel);
				{
					stockScrollPane = new TableScrollPane();
					stockPanel.add(stockScrollPane);
					{
						stockTable = new JdbTable();
						stockTable.setName("stockTable");
						stockTable.setEditable(false);
						stockTable.setDataSet(stockSet);
						// Preferred sizes are measured in table rows: 45 rows' height wide, with 5
						// rows tall for stock and 7 for jobs.
						stockScrollPane
								.setPreferredSize(new Dimension(stockTable
										.getRowHeight() * 45, stockTable
										.getRowHeight() * 5));
						stockScrollPane.setViewportView(stockTable);
					}
				}
				{
					stockFooter = new JPanel();
					GridBagLayout stockFooterLayout = new GridBagLayout();
					stockFooterLayout.rowHeights = new int[] { 5, 0, 5 };
					stockFooterLayout.columnWidths = new int[] { 0, 0, 0, 5 };
					stockFooter.setLayout(stockFooterLayout);
					stockPanel.add(stockFooter, BorderLayout.SOUTH);
					{
						stockButtonPanel = new JPanel();
						FlowLayout stockButtonPanelLayout = new FlowLayout();
						stockButtonPanel.setLayout(stockButtonPanelLayout);
						stockFooter.add(stockButtonPanel,
								new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
										GridBagConstraints.CENTER,
										GridBagConstraints.HORIZONTAL,
										new Insets(0, 0, 0, 0), 0, 0));
					}
					{
						stockLineLabel = new JLabel();
						stockLineLabel.setText(DataModel.getDefault().getLabel(
								"LINE_COUNT"));
						stockFooter.add(stockLineLabel,
								new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
										GridBagConstraints.CENTER,
										GridBagConstraints.NONE, new Insets(0,
												0, 0, 0), 0, 0));
					}
					{
						stockCountLabel = new JLabel();
						stockCountLabel.setText("0");
						stockFooter.add(stockCountLabel,
								new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
										GridBagConstraints.CENTER,
										GridBagConstraints.NONE, new Insets(0,
												0, 0, 0), 0, 0));
					}
				}
			}
			{
				allocPanel = new JPanel();
				allocPanel.setLayout(new BorderLayout());
				allocPanel.setBorder(new TitledBorder(null, DataModel
						.getDefault().getCaption("ALLOCATE"),
						TitledBorder.DEFAULT_JUSTIFICATION,
						TitledBorder.DEFAULT_POSITION, null, null));
				stockAllocSplit.setBottomComponent(allocPanel);
				{
					allocScrollPane = new TableScrollPane();
					allocPanel.add(allocScrollPane);
					{
						allocTable = new JdbTable();
						allocTable.setName("allocTable");
						allocTable.setDataSet(allocSet);
						allocScrollPane
								.setPreferredSize(new Dimension(allocTable
										.getRowHeight() * 45, allocTable
										.getRowHeight() * 7));
						allocScrollPane.setViewportView(allocTable);
						allocTable.addMouseListener(new DocNumMouseListerner());
					}
				}
				{
					allocFooter = new JPanel();
					GridBagLayout allocFooterLayout = new GridBagLayout();
					allocFooterLayout.rowHeights = new int[] { 5, 0, 5 };
					allocFooterLayout.columnWidths = new int[] { 0, 0, 0, 5 };
					allocFooter.setLayout(allocFooterLayout);
					allocPanel.add(allocFooter, BorderLayout.SOUTH);
					{
						allocButtonPanel = new JPanel();
						FlowLayout allocButtonPanelLayout = new FlowLayout();
						allocButtonPanel.setLayout(allocButtonPanelLayout);
						allocFooter.add(allocButtonPanel,
								new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
										GridBagConstraints.CENTER,
										GridBagConstraints.HORIZONTAL,
										new Insets(0, 0, 0, 0), 0, 0));
					}
					{
						allocLineLabel = new JLabel();
						allocLineLabel.setText(DataModel.getDefault().getLabel(
								"LINE_COUNT"));
						allocFooter.add(allocLineLabel,
								new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
										GridBagConstraints.CENTER,
										GridBagConstraints.NONE, new Insets(0,
												0, 0, 0), 0, 0));
					}
					{
						allocCountLabel = new JLabel();
						allocCountLabel.setText("0");
						allocFooter.add(allocCountLabel,
								new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
										GridBagConstraints.CENTER,
										GridBagConstraints.NONE, new Insets(0,
												0, 0, 0), 0, 0));
					}
				}
			}
		}
		{
			pssPanel = new JPanel();
			pssPanel.setLayout(new BorderLayout());
			contentPanel.add(pssPanel, BorderLayout.SOUTH);
			{
				pssInfoPanel = new PssInfoPanel();
				// Hidden until assistanceInfoBox is checked.
				pssInfoPanel.setVisible(false);
				pssPanel.add(pssInfoPanel, BorderLayout.NORTH);
			}
		}
		{
			statusPanel = new JPanel();
			statusPanel.setLayout(new BorderLayout());
			getContentPane().add(statusPanel, BorderLayout.SOUTH);
		}

	}

	/**
	 * On a double-click on DOC_NUM or JOB_DOC_NUM with a non-blank value, opens that document.
	 * DOC_NUM uses DOC_TYPE and the session owner; JOB_DOC_NUM uses JOB_DOC_TYPE and
	 * JOB_DOC_UNIT_ID. The values come from allocSet's current row. The view column is mapped to
	 * the model first, so reordered columns still give the right name.
	 */
	private class DocNumMouseListerner extends MouseAdapter {
		public void mouseClicked(final MouseEvent e) {
			if (e.getClickCount() < 2 || allocSet.getRowCount() <= 0) {
				return;
			}

			int colNo = allocTable.getSelectedColumn();

			if (colNo >= 0 && colNo < allocTable.getColumnCount()) {
				Column selectedColumn = ((DBTableModel) allocTable.getModel())
						.getColumn(allocTable.convertColumnIndexToModel(colNo));
				String columnName = selectedColumn.getColumnName();
				if ((columnName.equals("DOC_NUM") || columnName
						.equals("JOB_DOC_NUM"))
						&& allocSet.getString(columnName).trim().length() > 0) {
					String docNum = null;
					String docType = null;
					BigDecimal unitId = null;
					if (columnName.equals("DOC_NUM")) {
						docNum = allocSet.getString("DOC_NUM");
						docType = allocSet.getString("DOC_TYPE");
						unitId = (BigDecimal) Consumer.getDefaultConsumer()
								.getEnv("OWNER_ID");
					} else if (columnName.equals("JOB_DOC_NUM")) {
						docNum = allocSet.getString("JOB_DOC_NUM");
						docType = allocSet.getString("JOB_DOC_TYPE");
						unitId = allocSet.getBigDecimal("JOB_DOC_UNIT_ID");
					}
					// In single-task mode the frame is the parent; otherwise the workbench work
					// area is.
					DocHelper.showByKey(Workbench.singleTask ? ProductAdmeasureFrame.this
							: Workbench.workArea, docType, new Object[] {
							unitId, docNum });
				}
			}
		}
	}
}
