/*
 * Maintains departments as a tree beside a tabbed editor, with deptDataSet holding department rows
 * and deptAttrDataSet holding the attribute values of the department at the cursor. On first open
 * a background job loads code lists, parameters, a template and permissions. A refresh then reads
 * rows through DepartmentBean, and rebuildTree turns them into nodes keyed by DEPT_ID in nodeById.
 * Selecting a node posts any edit and locates its row, after which the navigation listener fetches
 * that row's attributes remotely. Saving posts both data sets, merges the property panel into
 * attribute rows and sends deltas in an add or modify job; the dirty and suppressEvents flags gate
 * the listeners throughout.
 */
package com.jalratro.crosslink.humanresource.document.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetAware;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.DataSetView;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.LoadEvent;
import com.borland.dx.dataset.LoadListener;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StoreEvent;
import com.borland.dx.dataset.StoreListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.SysPersonnelHelper;
import com.jalratro.crosslink.humanresource.config.client.DepartmentAttributeDefinitionHelper;
import com.jalratro.crosslink.humanresource.document.intf.Department;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetExceptionAdapter;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientdataset.RecordSetProvider;
import com.jalratro.workbench.clientdataset.RecordSetReader;
import com.jalratro.workbench.clientutil.AddressEditor;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.document.intf.SysUnit;
import com.jalratro.workbench.document.intf.SysUnitOwner;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.security.intf.SysDomain;
import com.jalratro.workbench.swing.JInternalDialog;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDesktopPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Frame for maintaining departments as a tree.
 */
public class DepartmentFrame extends FunctionFrame {
	/**
	 * Toolbar actions. updateActionStates enables and disables them from the permission flags, the
	 * dirty flag, select mode and whether the data set has a row.
	 */
	private SelectAction selectAction = new SelectAction();
	private CloseAction closeAction = new CloseAction();
	private RefreshAction refreshAction = new RefreshAction();
	private SaveAction saveAction = new SaveAction();
	private CancelAction cancelAction = new CancelAction();
	private NewItemAction newItemAction = new NewItemAction();
	private NewSubItemAction newSubItemAction = new NewSubItemAction();
	private DeleteItemAction deleteItemAction = new DeleteItemAction();
	/**
	 * Form components created in buildComponents. Most are bound to a column of deptDataSet and
	 * are enabled or disabled through mainAwareEnabled and enableRecordFields.
	 */
	private com.borland.dbswing.JdbTextField deptNumField;
	private javax.swing.JLabel deptNumLabel;
	private com.borland.dbswing.JdbLabel updTimeValue;
	private javax.swing.JLabel updTimeLabel;
	private com.borland.dbswing.JdbLabel oprNameLabel;
	private com.borland.dbswing.JdbLabel oprCodeLabel;
	private javax.swing.JLabel oprLabel;
	private javax.swing.JPanel southEastPanel;
	private javax.swing.JPanel southCenterPanel;
	private javax.swing.JLabel newObjectLabel;
	private javax.swing.JPanel southWestPanel;
	private javax.swing.JPanel southPanel;
	private javax.swing.JLabel extendObjectLabel;
	private com.borland.dbswing.JdbTextArea deptBizArea;
	private javax.swing.JLabel manNameLabel;
	private com.borland.dbswing.JdbTextField manNameField;
	private com.borland.dbswing.JdbTextField manNumField;
	private javax.swing.JLabel manNumLabel;
	private com.borland.dbswing.JdbTextField deptLvlField;
	private javax.swing.JLabel deptLvlLabel;
	private com.borland.dbswing.JdbComboBox deptStatusCombo;
	private javax.swing.JLabel deptStatusLabel;
	private javax.swing.JPanel basicFillPanel;
	private com.borland.dbswing.JdbTextArea remarksArea;
	private javax.swing.JPanel remarksPanel;
	private javax.swing.JPanel contactFillPanel;
	private com.borland.dbswing.JdbTextField lmNameField;
	private javax.swing.JPanel deptStatusFillPanel;
	private com.borland.dbswing.JdbTextField postcodeField;
	private com.borland.dbswing.JdbButton lmCodeFindButton;
	private com.borland.dbswing.JdbTextField lmCodeField;
	private javax.swing.JPanel lmCodePanel;
	private com.borland.dbswing.JdbTextField cityField;
	private javax.swing.JLabel cityLabel;
	private javax.swing.JLabel provinceLabel;
	private com.borland.dbswing.JdbTextField provinceField;
	private com.borland.dbswing.JdbTextField districtField;
	private javax.swing.JLabel districtLabel;
	private com.borland.dbswing.JdbTextField websiteField;
	private com.borland.dbswing.JdbTextField emailAddrField;
	private com.borland.dbswing.JdbTextField faxNumField;
	private com.borland.dbswing.JdbTextField telNumField;
	private com.borland.dbswing.JdbTextField addressField;
	private javax.swing.JLabel addressLabel;
	private javax.swing.JLabel postcodeLabel;
	private javax.swing.JLabel telNumLabel;
	private javax.swing.JLabel faxNumLabel;
	private javax.swing.JLabel emailAddrLabel;
	private javax.swing.JLabel websiteLabel;
	private javax.swing.JLabel lmCodeLabel;
	private javax.swing.JLabel lmNameLabel;
	private javax.swing.JPanel contactPanel;
	private com.borland.dbswing.JdbComboBox licTypeCombo;
	private com.borland.dbswing.JdbComboBox recruitableCombo;
	private com.borland.dbswing.JdbComboBox sharedCombo;
	private com.borland.dbswing.JdbComboBox unitStatusCombo;
	private com.borland.dbswing.JdbTextField licNumField;
	private javax.swing.JLabel licNumLabel;
	private javax.swing.JLabel ctrlUnitCodeLabel;
	private com.borland.dbswing.JdbTextField seqNumField;
	private javax.swing.JLabel seqNumLabel;
	private javax.swing.JLabel unitStatusLabel;
	private com.borland.dbswing.JdbTextField inputCodeField;
	private javax.swing.JLabel inputCodeLabel;
	private javax.swing.JLabel recruitableLabel;
	private javax.swing.JLabel sharedLabel;
	private javax.swing.JPanel basicInfoPanel;
	private javax.swing.JTabbedPane tabbedPane;
	private com.borland.dbswing.JdbTextField ctrlUnitNameField;
	private com.borland.dbswing.JdbTextField ctrlUnitCodeField;
	private javax.swing.JLabel ctrlUnitNameLabel;
	private javax.swing.JLabel licTypeLabel;
	private com.borland.dbswing.JdbTextField deptNameField;
	private javax.swing.JLabel deptNameLabel;
	private javax.swing.JPanel deptCodePanel;
	private com.borland.dbswing.JdbButton deptCodeFindButton;
	private com.borland.dbswing.JdbTextField deptCodeField;
	private javax.swing.JLabel deptCodeLabel;
	private javax.swing.JPanel contentPanel;
	private javax.swing.JPanel rightPanel;
	private javax.swing.JTree deptTree;
	private javax.swing.JScrollPane treeScrollPane;
	private javax.swing.JPanel leftPanel;
	private javax.swing.JSplitPane splitPane;
	private javax.swing.JButton deleteButton;
	private javax.swing.JButton newSubItemButton;
	private javax.swing.JButton newItemButton;
	private javax.swing.JButton cancelButton;
	private javax.swing.JButton saveButton;
	private javax.swing.JButton refreshButton;
	private javax.swing.JButton closeButton;
	private javax.swing.JButton selectButton;
	private javax.swing.JToolBar toolBar;
	private javax.swing.JScrollPane bizScrollPane;
	private javax.swing.JPanel deptInfoPanel;
	private javax.swing.JPanel deptBizPanel;
	private com.borland.dbswing.JdbButton addressFindButton;
	private javax.swing.JPanel manNumPanel;
	private javax.swing.JPanel addressPanel;
	private com.borland.dbswing.JdbButton manNumFindButton;
	private javax.swing.JPanel propertyPanel;
	private com.jalratro.workbench.panelbase.PropertyListPanel propertyListPanel;
	private javax.swing.JPanel propertyFillPanel;
	/**
	 * Holds ATTR_TYPE and ATTR_VAL rows for the department at the cursor. It is emptied on every
	 * row change and refilled by the navigation listener's remote fetch.
	 */
	private com.borland.dx.dataset.StorageDataSet deptAttrDataSet;
	/**
	 * Code lists filled by applyInitialData. Each has CODE and DESCRIPTION columns and feeds one
	 * or more pick lists of deptDataSet.
	 */
	private com.borland.dx.dataset.StorageDataSet booleanDataSet;
	private com.borland.dx.dataset.StorageDataSet unitStatusDataSet;
	private com.borland.dx.dataset.StorageDataSet licTypeDataSet;
	private com.borland.dx.dataset.StorageDataSet deptStatusDataSet;
	/**
	 * Main data set of department rows. Its provider reads through deptBean on wireWorker, and its
	 * edit, store, load and navigation listeners drive the tree and the toolbar.
	 */
	private com.borland.dx.dataset.StorageDataSet deptDataSet;
	/**
	 * Shared scratch record set. It is filled from deptAttrDataSet when attributes load, and
	 * refilled from the property panel by storeAttributes before the attribute rows are
	 * reconciled.
	 */
	private RecordSet attrRecords = new RecordSet();
	/**
	 * Data-aware children of propertyListPanel, collected in applyInitialData. They are enabled or
	 * disabled together depending on whether a department row exists.
	 */
	private ArrayList propertyAwares = new ArrayList();
	/**
	 * NodeInfo of the node most recently added by addNewItem. The department-code validator
	 * rewrites its id when an existing unit is adopted.
	 */
	private NodeInfo currentNodeInfo;
	private DepartmentBean deptBean = new DepartmentBean();
	/**
	 * Runs each remote call off the event thread. Callers set a hook, and optionally a corrector,
	 * resumer or cleaner, before start, and several paths check isIdle before queueing work.
	 */
	private VisibleWireWorker wireWorker = new VisibleWireWorker();
	/**
	 * Guards internalFrameOpened so the initial load runs once; the load hook clears it.
	 */
	private boolean firstOpen = true;
	/**
	 * Set by select(). It shows the select button and its separator and lets SelectAction become
	 * enabled.
	 */
	private boolean selectMode = false;
	/**
	 * When true, SelectAction copies only leaf nodes; set from select()'s argument.
	 */
	private boolean leafOnly = true;
	/**
	 * Set around programmatic changes so the edit, column, navigation and tree selection listeners
	 * return early. While it is set they do not validate, re-locate rows, refresh captions or mark
	 * the frame dirty.
	 */
	private boolean suppressEvents = false;
	/**
	 * True after showByKey. The tree is hidden and DepartmentBean filters the list by keyValue.
	 */
	private boolean treeHidden = false;
	/**
	 * Split pane border saved when the tree is hidden and restored when it is shown again.
	 */
	private Border savedBorder;
	/**
	 * Key passed to showByKey. DepartmentBean casts it to an array whose first element is a
	 * DEPT_NUM string and whose second is an OWNER_ID BigDecimal.
	 */
	private Object keyValue = null;
	/**
	 * Permission flags filled by loadPermissions on the worker thread. A false canView closes the
	 * frame right after the initial load.
	 */
	private boolean canView = false;
	private boolean canAdd = false;
	private boolean canModify = false;
	private boolean canDelete = false;
	/**
	 * True while department or attribute changes are unsaved. It disables the tree and refresh,
	 * enables save and cancel, and triggers the prompt on closing.
	 */
	boolean dirty = false;
	/**
	 * Maps each data-aware component bound to deptDataSet to a Boolean; the map is filled at first
	 * open. enableRecordFields combines that flag with the ownership check, and applyInitialData
	 * sets the address fields to false.
	 */
	private HashMap mainAwareEnabled = new HashMap();
	/**
	 * Same mapping for the components bound to deptAttrDataSet, combined with the same ownership
	 * check.
	 */
	private HashMap attrAwareEnabled = new HashMap();
	/**
	 * Source of temporary DEPT_ID values for unsaved rows. It counts down -1, -2, -3, so new rows
	 * always sit below the root's zero id.
	 */
	private int newIdSeq = -1;
	/**
	 * Maps DEPT_ID to its tree node, with the invisible root under zero. Keys are rebuilt through
	 * intValue so the scale always matches, because BigDecimal equality compares scale as well as
	 * value.
	 */
	private HashMap nodeById = new HashMap();
	/**
	 * Maps the temporary DEPT_ID of each inserted row to its internal row. SaveAction captures it
	 * before sending so that DataSetStoreListener can re-key the nodes once the rows hold their
	 * stored ids.
	 */
	private HashMap newRowIds = new HashMap();
	/**
	 * Result built by SelectAction and returned by select(). It stays null when the frame closes
	 * without a selection.
	 */
	private RecordSet selectedResult;

	private class SelectAction extends AbstractAction {

		SelectAction() {
			// Caption from the DataModel key SELECT; the same key supplies the tooltip below.
			super(DataModel.getDefault().getCaption("SELECT"), null);

			// If we're not in designtime, load the icon
			// 如果我们不处于设计模式,就加载图标
			if (!Beans.isDesignTime())
				this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/select.png")));

			// Set the tooltip test
			// 设置工具栏提示文本
			this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("SELECT"));
		}

		/**
		 * Copies each accepted selected row into a new RecordSet, then closes the frame so
		 * select() can return the set.
		 */
		public void actionPerformed(ActionEvent e) {
			// With no node selected the action does nothing and the frame stays open.
			if (deptTree.getSelectionCount() <= 0)
				return;

			// Each record takes its fields from deptDataSet's columns, so the result has the same
			// layout as the department rows.
			RecordFormat fmt = new RecordFormat("@");
			DataSetHelper.saveMetaToRecordFormat(deptDataSet, fmt);

			selectedResult = new RecordSet(fmt);
			selectedResult.setTrace(false);

			DataRow row = new DataRow(deptDataSet);
			TreePath[] paths = deptTree.getSelectionPaths();
			for (TreePath path : paths) {
				// Under leafOnly, nodes with children are skipped. For example, selecting a parent
				// that has two children plus one unrelated leaf yields a single record.
				if (!leafOnly
						|| ((DefaultMutableTreeNode) path
								.getLastPathComponent()).isLeaf()) {
					// Selecting the path runs ListTreeTreeSelectionListener, which locates the row
					// by the node's DEPT_ID; that puts the cursor on the row copied next. It also
					// narrows the tree selection to this one path.
					deptTree.setSelectionPath(path);
					deptDataSet.getDataRow(row);
					Record rec = new Record(fmt);
					DataSetHelper.saveRowToRecord(row, rec);
					selectedResult.append(rec);
				}
			}
			// If nothing was copied, for example only parent nodes were selected under leafOnly,
			// the frame stays open.
			if (selectedResult.recordCount() > 0) {
				fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
			}
		}
	}
	private class CloseAction extends AbstractAction {

		CloseAction() {
			super(DataModel.getDefault().getCaption("CLOSE"), null);

			// If we're not in designtime, load the icon
			// 如果我们不处于设计模式,就加載圖標
			if (!Beans.isDesignTime())
				this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/close.png")));

			// Set the tooltip test
			// 設置工具欄提示文本
			this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("CLOSE"));
		}

		public void actionPerformed(ActionEvent e) {
			// Goes through internalFrameClosing, so unsaved changes still bring up the save
			// prompt.
			fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
		}
	}
	private class RefreshAction extends AbstractAction {

		public RefreshAction() {
			super(DataModel.getDefault().getCaption("REFRESH"), null);

			// If we're not in designtime, load the icon
			// 如果我们不处于设计模式,就加载图标
			if (!Beans.isDesignTime())
				this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/refresh.png")));

			// Set the tooltip test
			// 设置工具栏提示文本
			this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("REFRESH"));
		}

		/**
		 * Enabled only while nothing is unsaved, so a reload never throws away pending edits.
		 */
		public void actionPerformed(ActionEvent e) {
			deptDataSet.refresh();

			// data is reloaded dataLoaded() is called
			// 重新加载数据
		}
	}
	private class SaveAction extends AbstractAction {

		SaveAction() {
			super(DataModel.getDefault().getCaption("SAVE"), null);

			// If we're not in designtime, load the icon
			// 如果我们不处于设计模式,就加载图标
			if (!Beans.isDesignTime())
				this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/save.png")));

			// Set the tooltip test
			// 设置工具栏提示文本
			this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("SAVE"));
		}

		/**
		 * Posts the current row, records new rows, reconciles attributes and sends all changes to
		 * the Department service in one background job.
		 */
		public void actionPerformed(ActionEvent e) {
			try {
				// Posting runs DataSetEditListener, so validateRow checks the row before anything
				// is sent.
				deptDataSet.post();
			} catch (DataSetException ex) {
				// When exception listeners are registered, the error is handed to them and the
				// save stops; with none, the exception propagates.
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(deptDataSet, null, ex));
					return;
				} else {
					throw ex;
				}
			}

			// Remember the internal rows of newly inserted departments
			newRowIds.clear();
			// View of the rows inserted since the last merge. Each kept row maps its temporary
			// DEPT_ID to its internal row so its node can be re-keyed after the store.
			DataSetView insRows = new DataSetView();
			deptDataSet.getInsertedRows(insRows);
			if (insRows.getRowCount() > 0) {
				DataRow row = new DataRow(insRows);
				insRows.first();
				do {
					if ((insRows.getStatus() & 1) == 0) {
						insRows.getDataRow(row);
						// The key is rebuilt through intValue to match nodeById keys. A temporary
						// id read back as -1 with a different scale would otherwise not equal the
						// map key -1.
						newRowIds.put(
								new BigDecimal(row.getBigDecimal("DEPT_ID")
										.intValue()), insRows.getInternalRow());
					}
				} while (insRows.next());
			}
			// Sending needs an open data set, unsaved changes, a row or a new row, and an idle
			// worker. Otherwise the save ends after the local post.
			if (deptDataSet.isOpen()
					&& dirty
					&& (!deptDataSet.isEmpty() || deptDataSet
							.isEditingNewRow()) && wireWorker.isIdle()) {
				try {
					// Commits an attribute edit in progress before the panel values are merged in.
					deptAttrDataSet.post();
				} catch (DataSetException ex) {
					if (DataSetException.getExceptionListeners() != null) {
						DataSetException.getExceptionListeners().dispatch(
								new ExceptionEvent(deptAttrDataSet, null, ex));
						return;
					} else {
						throw ex;
					}
				}
				// storeAttributes selects the property tab and throws when the panel fails
				// verification, so the job is never started.
				if (!storeAttributes()) {
					return;
				}
				// Posts again with suppressEvents set, so the edit listener neither re-validates
				// nor marks the frame dirty a second time.
				if (deptDataSet.isEditing()) {
					suppressEvents = true;
					try {
						deptDataSet.post();
					} finally {
						suppressEvents = false;
					}
				}
				// Commits any attribute row that storeAttributes left in edit after changing its
				// value.
				deptAttrDataSet.post();
				// Slot 0 takes the department delta and slot 1 the attribute delta. The save hook
				// reads slot 1 back from the job's result.
				DeltaRecordSet[] src = new DeltaRecordSet[2];
				for (int i = 0; i < src.length; ++i) {
					src[i] = new DeltaRecordSet();
				}
				DataSetHelper.saveToDeltaRecordSet(deptDataSet, src[0], false,
						false);
				// When only attributes changed, the department delta is empty. The current row is
				// then appended under its internal row with identical old and new copies, so the
				// service still receives the department alongside its attributes.
				if (src[0].recordCount() == 0) {
					src[0].setTrace(false);
					Record rec = new Record(src[0].getFormat());
					DataRow row = new DataRow(deptDataSet);
					deptDataSet.getDataRow(row);
					DataSetHelper.saveRowToRecord(row, rec);
					src[0].append((int) deptDataSet.getInternalRow(),
							2, rec, (Record) rec
									.clone());
					src[0].setTrace(true);
				}
				DataSetHelper.saveToDeltaRecordSet(deptAttrDataSet, src[1],
						false, false);
				final Object data = (src.length == 1 ? (Object) src[0] : src);
				// Status mask 4 set chooses an add; otherwise the existing department is modified.
				if ((deptDataSet.getStatus() & 4) != 0) {
					// Calls Department.add with the key and an empty second key part. A false
					// result becomes a RemoteException carrying the server message, and the data
					// is returned so the hook receives the deltas that were sent.
					class AddWorker implements WireWorker.Worker {
						private Object key;
						private Object data;

						public AddWorker(Object key, Object data) {
							super();
							this.key = key;
							this.data = data;
						}

						public Object work() throws Throwable {
							VariantHolder voseq = new VariantHolder();
							VariantHolder num = new VariantHolder();
							VariantHolder msg = new VariantHolder();
							if (!((Department) new RMIProxy(Consumer
									.getDefaultConsumer().getSession())
									.newStub(Department.class)).add(new Object[] {
											key, "" }, data, voseq, num, msg)) {
								throw new RemoteException((String) msg.value);
							}
							return data;
						}
					}
					// buildKey(-1) reads DEPT_ID from the current row, which for a new department
					// is its temporary negative id.
					wireWorker.setWorker(new AddWorker(buildKey(-1), data));
				} else {
					// Works like AddWorker but calls modify, pairing the key with the OWNER_ID
					// topic from the session context.
					class ModifyWorker implements WireWorker.Worker {
						private Object key;
						private Object data;

						public ModifyWorker(Object key, Object data) {
							super();
							this.key = key;
							this.data = data;
						}

						public Object work() throws Throwable {
							VariantHolder voseq = new VariantHolder();
							VariantHolder num = new VariantHolder();
							VariantHolder msg = new VariantHolder();
							if (!((Department) new RMIProxy(Consumer
									.getDefaultConsumer().getSession())
									.newStub(Department.class)).modify(
									new Object[] {
											key,
											(BigDecimal) Consumer.getDefaultConsumer().getSession().getContext()
													.getTopic("OWNER_ID") },
									data, voseq, num, msg)) {
								throw new RemoteException((String) msg.value);
							}
							return data;
						}
					}
					wireWorker.setWorker(new ModifyWorker(buildKey(-1), data));
				}
				// Runs after the job succeeds. It clears the callbacks so later jobs start clean,
				// backfills attribute rows from the returned slot 1, merges the department
				// changes, goes back to the current row and clears dirty.
				class SaveHook implements WireWorker.Hook {
					public void hook(Object result) {
						wireWorker.setHook(null);
						wireWorker.setCorrector(null);
						wireWorker.setResumer(null);
						DeltaRecordSet voseq = (DeltaRecordSet) ((Object[]) result)[1];
						if (voseq != null)
							DataSetHelper.backfillFromDeltaRecordSet(
									deptAttrDataSet, voseq);
						deptDataSet.mergeChanges(false);
						deptDataSet.goToRow(deptDataSet.getLongRow());
						dirty = false;
						updateActionStates();
					}
				}
				wireWorker.setHook(new SaveHook());
				wireWorker.start();
			}
		}
	}
	private class CancelAction extends AbstractAction {

		CancelAction() {
			super(DataModel.getDefault().getCaption("CANCEL"), null);

			// If we're not in designtime, load the icon
			// 如果我们不处于设计模式,就加载图标
			if (!Beans.isDesignTime())
				this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/cancel.png")));

			// Set the tooltip test
			// 设置工具栏提示文本
			this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("CANCEL"));
		}

		/**
		 * For a new unsaved row the tree node is removed first. Then the edit is cancelled, reset
		 * is called and the tree is rebuilt from the data set.
		 */
		public void actionPerformed(ActionEvent e) {
			if (deptDataSet.isEditingNewRow()) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) deptTree
						.getLastSelectedPathComponent();
				if (node == null) {
					return;
				}
				DefaultMutableTreeNode par = (DefaultMutableTreeNode) node
						.getParent();
				// The invisible root has no parent, so there is nothing to remove.
				if (par == null)
					return;
				// The next sibling gets the selection; without one, the previous sibling does, and
				// without either, the parent.
				DefaultMutableTreeNode nnode = node.getNextSibling();
				if (nnode == null)
					nnode = node.getPreviousSibling();
				par.remove(node);
				((DefaultTreeModel) deptTree.getModel()).reload();
				if (nnode != null) {
					deptTree.setSelectionPath(new TreePath(nnode.getPath()));
				} else {
					deptTree.setSelectionPath(new TreePath(par.getPath()));
				}
			}
			deptDataSet.cancel();
			deptDataSet.reset();
			rebuildTree();
			dirty = false;
			updateActionStates();
		}
	}
	private class NewItemAction extends AbstractAction {

		NewItemAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption(
					"NEW_OBJECT"),
					DataModel.getDefault().getCaption("ITEM")), null);

			// If we're not in designtime, load the icon
			// 如果我们不处于设计模式,就加載圖標
			if (!Beans.isDesignTime())
				this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/addItem.png")));

			// Set the tooltip test
			// 設置工具欄提示文本
			this.putValue(Action.SHORT_DESCRIPTION, MessageFormat.format(
					DataModel.getDefault().getCaption("NEW_OBJECT"),
					DataModel.getDefault().getCaption("ITEM")));
		}

		/**
		 * Adds a sibling of the selected node by passing its parent to addNewItem. With nothing
		 * selected, it adds at the top level only when the tree shows no rows, for example on an
		 * empty list, and otherwise does nothing.
		 */
		public void actionPerformed(ActionEvent e) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) deptTree
					.getLastSelectedPathComponent();
			if (node != null) {
				node = (DefaultMutableTreeNode) node.getParent();
			}
			if (node == null) {
				if (deptTree.getRowCount() != 0)
					return;
				node = (DefaultMutableTreeNode) deptTree.getModel().getRoot();
			}
			addNewItem(node);
		}
	}
	private class NewSubItemAction extends AbstractAction {

		NewSubItemAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption(
					"NEW_OBJECT"),
					DataModel.getDefault().getCaption("SUB_ITEM")),
					null);

			// If we're not in designtime, load the icon
			// 如果我们不处于设计模式,就加載圖標
			if (!Beans.isDesignTime())
				this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/addSubItem.png")));

			// Set the tooltip test
			// 設置工具欄提示文本
			this.putValue(Action.SHORT_DESCRIPTION, MessageFormat.format(
					DataModel.getDefault().getCaption("NEW_OBJECT"),
					DataModel.getDefault().getCaption("SUB_ITEM")));
		}

		/**
		 * Adds a child of the selected node; without a selection nothing happens.
		 */
		public void actionPerformed(ActionEvent e) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) deptTree
					.getLastSelectedPathComponent();
			if (node == null)
				return;
			addNewItem(node);
		}
	}
	private class DeleteItemAction extends AbstractAction {

		DeleteItemAction() {
			super(DataModel.getDefault().getCaption("DELETE"), null);

			// If we're not in designtime, load the icon
			// 如果我們不處於設計模式,就加載圖標
			if (!Beans.isDesignTime())
				this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/deleteItem.png")));

			// Set the tooltip test
			// 設置工具欄提示文本
			this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
					.getCaption("DELETE"));
		}

		/**
		 * Deletes the selected node and its whole subtree, removing each department on the server
		 * before deleting its local row.
		 */
		public void actionPerformed(ActionEvent e) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) deptTree
					.getLastSelectedPathComponent();
			if (node == null)
				return;
			DefaultMutableTreeNode par = (DefaultMutableTreeNode) node
					.getParent();
			// The invisible root has no parent and cannot be deleted.
			if (par == null)
				return;
			// Any answer other than 0 from the confirmation cancels the delete.
			if (JOptionPane.showConfirmDialog(DepartmentFrame.this,
					DataModel.getDefault()
							.getSentence("MSG_DELETE_PROMPT"),
					getTitle(), 0, 3) != 0)
				return;
			ArrayList nodes = new ArrayList();
			// collectNodes lists the node before its descendants, so a parent is removed before
			// its children.
			collectNodes(node, nodes);
			suppressEvents = true;
			// Data set events stay off while rows are located and deleted, so the navigation
			// listener does not fetch attributes for each one.
			deptDataSet.enableDataSetEvents(false);
			try {
				// An unsaved new row is cancelled. Its temporary id is then not found by locate,
				// so only its nodeById entry is removed and no remote call is made.
				if (deptDataSet.isEditingNewRow()) {
					deptDataSet.cancel();
				}
				DataRow row = new DataRow(deptDataSet, "DEPT_ID");
				for (Iterator iter = nodes.iterator(); iter.hasNext();) {
					DefaultMutableTreeNode delNode = (DefaultMutableTreeNode) iter.next();
					final BigDecimal dept_id = ((NodeInfo) delNode.getUserObject()).id;
					row.setBigDecimal("DEPT_ID", dept_id);
					if (deptDataSet.locate(row, 32)) {
						// Calls Department.remove with the id and the session's OWNER_ID. A false
						// result becomes a RemoteException carrying the server message.
						class DeleteRemote {
							private BigDecimal dept_id;

							public DeleteRemote(BigDecimal dept_id) {
								super();
								this.dept_id = dept_id;
							}

							public boolean subcall() throws Exception {
								VariantHolder msg = new VariantHolder();
								if (!((Department) new RMIProxy(Consumer
										.getDefaultConsumer().getSession())
										.newStub(Department.class)).remove(
										new Object[] {
												dept_id,
												Consumer.getDefaultConsumer()
														.getSession()
														.getContext()
														.getTopic(
																"OWNER_ID") },
										msg)) {
									throw new RemoteException((String) msg.value);
								}
								return true;
							}
						}
						try {
							if (!new DeleteRemote(dept_id).subcall())
								return;
						} catch (Exception ex) {
							// On a remote failure the message is shown and the loop stops.
							// Departments handled earlier in the loop are already deleted, and the
							// finally block restores the flags and events.
							JOptionPane.showMessageDialog(
									DepartmentFrame.this, ex.getMessage(),
									getTitle(), 0);
							return;
						}
						deptDataSet.deleteRow();
					}
					// The map entry is dropped even when no row was located.
					nodeById.remove(dept_id);
				}
			} finally {
				suppressEvents = false;
				deptDataSet.enableDataSetEvents(true);
			}
			// Selection moves to the next sibling, else to the previous one, else to the parent.
			DefaultMutableTreeNode nnode = node.getNextSibling();
			if (nnode == null)
				nnode = node.getPreviousSibling();
			par.remove(node);
			((DefaultTreeModel) deptTree.getModel()).reload();
			if (nnode != null) {
				deptTree.setSelectionPath(new TreePath(nnode.getPath()));
			} else {
				deptTree.setSelectionPath(new TreePath(par.getPath()));
			}
			// The rows are already gone on the server, so the local deletions are merged and dirty
			// is cleared.
			deptDataSet.mergeChanges(false);
			dirty = false;
			updateActionStates();
		}
	}
	/**
	 * Runs the one-time load on opening, the unsaved-changes prompt on closing, and cleanup after
	 * closing.
	 */
	private class ThisInternalFrameListener extends InternalFrameAdapter {

		/**
		 * On the first open only, this attaches the worker to the status area, enables the
		 * provider, records the data-aware components and starts the background load. All
		 * callbacks are set before start.
		 */
		public void internalFrameOpened(InternalFrameEvent e) {
			if (!firstOpen)
				return;
			wireWorker.attachDesktop(getTitle(), 3,
					southCenterPanel, new Component[] { toolBar, splitPane });
			((RecordSetProvider) deptDataSet.getProvider()).setEnabled(true);

			// Fills mainAwareEnabled, then attrAwareEnabled, with the data-aware components under
			// the content pane that are bound to each data set.
			HashMap map = new HashMap();
			map.put(deptDataSet, mainAwareEnabled);
			DataSetHelper.listDataAwareComponents(getContentPane(), map);

			map = new HashMap();
			map.put(deptAttrDataSet, attrAwareEnabled);
			DataSetHelper.listDataAwareComponents(getContentPane(), map);

			// Registers deptDataSet with the shared exception adapter; internalFrameClosed undoes
			// this.
			DataSetExceptionAdapter.getDefaultAdapter().registerDataSets(
					new DataSet[] { deptDataSet }, DepartmentFrame.this);

			// Success hook, run on the event thread. It applies the loaded lists, then closes the
			// frame if view permission is missing or applying failed. Otherwise the refresh is
			// queued with invokeLater so it starts after this hook returns.
			wireWorker.setHook(new WireWorker.Hook() {
				public void hook(Object result) {
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);
					firstOpen = false;
					boolean rc = true;
					try {
						applyInitialData(result);
					} catch (Exception ex) {
						rc = false;
						JOptionPane.showMessageDialog(DepartmentFrame.this,
								ExceptionFormat.format(ex), getTitle(),
								0);
					}
					if (!canView || !rc) {
						fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
					} else {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								refreshAction.actionPerformed(new ActionEvent(
										refreshAction, 0,
										(String) refreshAction
												.getValue(Action.ACTION_COMMAND_KEY)));
							}
						});
						updateActionStates();
					}
				}
			});
			// The corrector, which receives the job's Throwable, and the resumer both clear the
			// callbacks and close the frame.
			wireWorker.setCorrector(new WireWorker.Corrector() {
				public void correct(Throwable rc) {
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);
					fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
				}
			});
			wireWorker.setResumer(new WireWorker.Resumer() {
				public void resume() {
					wireWorker.setHook(null);
					wireWorker.setCorrector(null);
					wireWorker.setResumer(null);
					fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
				}
			});
			// Background job: loads the code lists and parameters first, then runs the four
			// permission checks. Only the lists are returned to the hook.
			wireWorker.setWorker(new WireWorker.Worker() {
				public Object work() throws Throwable {
					Object result = loadInitialData();
					loadPermissions();
					return result;
				}
			});
			wireWorker.start();
		}

		/**
		 * With unsaved changes this asks whether to save. Answer 0 saves, 1 discards and closes,
		 * and 2 or any other answer keeps the frame open.
		 */
		public void internalFrameClosing(InternalFrameEvent e) {
			if (dirty) {
				switch (JOptionPane
						.showConfirmDialog(
								DepartmentFrame.this,
								DataModel
										.getDefault()
										.getSentence(
												"MSG_EXIT_WITHOUT_SAVING_PROMPT"),
								getTitle(), 1, 3)) {
				case 0:
					// The cleaner disposes the frame only when dirty is already false by the time
					// the worker calls it, which is the case after the save hook has run.
					wireWorker.setCleaner(new WireWorker.Cleaner() {
						public void clean() {
							wireWorker.setCleaner(null);
							if (!dirty) {
								dispose();
							}
						}
					});
					saveAction
							.actionPerformed(new ActionEvent(
									saveAction,
									0,
									(String) saveAction
											.getValue(Action.ACTION_COMMAND_KEY)));
				// After starting the save, case 0 continues into this return, so disposal is left
				// to the cleaner.
				case 2:
					return;
				case 1:
					wireWorker.interrupt();
					dispose();
					return;
				default:
					return;
				}
			}
			// With nothing unsaved, any running job is interrupted before the frame is disposed.
			wireWorker.interrupt();
			dispose();
		}

		public void internalFrameClosed(InternalFrameEvent e) {
			Container dsk = toolBar.getTopLevelAncestor();
			if (dsk instanceof Window)
				((Window) dsk).dispose();

			// Undoes the registration made on first open.
			DataSetExceptionAdapter.getDefaultAdapter().deregisterDataSets(
					new DataSet[] { deptDataSet });
		}
	}
	private class DataSetLoadListener implements LoadListener {

		/**
		 * After every load, for example a refresh, this clears dirty and rebuilds the tree from
		 * the new rows.
		 */
		public void dataLoaded(LoadEvent e) {
			dirty = false;
			rebuildTree();
			updateActionStates();
		}
	}
	/**
	 * Internal row whose attributes were last requested. It is -1 at start and Long.MAX_VALUE
	 * while a new row is edited, so returning to any stored row starts a fresh fetch.
	 */
	private long lastInternalRow = -1;
	private class DataSetNavigationListener implements NavigationListener {

		/**
		 * Fetches the attributes of the row the cursor moved to, and skips repeat visits to the
		 * same row.
		 */
		public void navigated(NavigationEvent e) {
			if (suppressEvents)
				return;
			long newInternalRow= - 1;
			// With status mask 4 clear, the internal row is compared with the last one. For
			// example, re-locating row 12 while already on row 12 returns here with no fetch.
			if ((deptDataSet.getStatus() & 4) == 0) {
				newInternalRow = deptDataSet.getInternalRow();
				if (lastInternalRow == newInternalRow)
					return;
				lastInternalRow = newInternalRow;
			} else {
				// With mask 4 set and no new row in edit, only the row number is noted. A new row
				// is marked with Long.MAX_VALUE and goes on, so its attributes are cleared.
				if (!deptDataSet.isEditingNewRow()) {
					lastInternalRow = deptDataSet.getInternalRow();
					return;
				} else {
					lastInternalRow = Long.MAX_VALUE;
				}
			}
			// Attributes are cleared before any fetch, so the panel never shows another
			// department's values.
			deptAttrDataSet.empty();
			if (!deptDataSet.isEmpty()
					&& ((deptDataSet.getStatus() & 4) == 0)) {
				// When the worker is busy, no fetch is started; the attribute set is posted while
				// empty and the toolbar is updated.
				if (!wireWorker.isIdle()) {
					deptAttrDataSet.post();
					updateActionStates();
					return;
				}
				// Calls Department.get with two empty record sets in the holder. Slot 1 of the
				// returned array holds the attribute rows.
				class DetailRemote {

					private Object key;

					public DetailRemote(Object key) {
						super();
						this.key = key;
					}

					public Object subcall() throws Exception {
						VariantHolder voseq = new VariantHolder();
						voseq.value = new RecordSet[] { new RecordSet(),
								new RecordSet() };
						VariantHolder msg = new VariantHolder();
						if (!((Department) new RMIProxy(Consumer
								.getDefaultConsumer().getSession())
								.newStub(Department.class)).get(key, voseq,
								msg)) {
							throw new RemoteException((String) msg.value);
						}
						return voseq.value;
					}
				}
				wireWorker.setWorker(new WireWorker.Worker() {
					// The key is built when the worker object is created, on the event thread
					// before start, so it is the DEPT_ID of the row navigated to.
					DetailRemote remote = new DetailRemote(
							buildKey(-1));

					public Object work() throws Throwable {
						return remote.subcall();
					}
				});
				// Empties deptAttrDataSet again and loads the fetched attribute rows into it, then
				// updates the toolbar.
				wireWorker.setHook(new WireWorker.Hook() {
					public void hook(Object result) {
						wireWorker.setHook(null);
						RecordSet attrs = ((RecordSet[]) result)[1];
						deptAttrDataSet.empty();
						DataSetHelper.loadFromRecordSet(deptAttrDataSet, attrs,
								true, null);
						updateActionStates();
					}
				});
				wireWorker.start();
			} else {
				// For an empty data set or a new row, the toolbar is updated only when status mask
				// 4 is clear.
				if ((deptDataSet.getStatus() & 4) == 0)
					updateActionStates();
			}
		}
	}
	/**
	 * Validates rows before they are stored, marks the frame dirty on the first change and fills
	 * defaults into inserted rows. All methods except inserted return early while suppressEvents
	 * is set.
	 */
	private class DataSetEditListener extends EditAdapter {

		public void updating(DataSet set, ReadWriteRow newRow, ReadRow oldRow)
				throws Exception {
			if (suppressEvents)
				return;
			validateRow(newRow, oldRow);
		}

		public void adding(DataSet set, ReadWriteRow newRow) throws Exception {
			if (suppressEvents)
				return;
			validateRow(newRow, null);
		}

		/**
		 * The first change to a row sets dirty, which locks the tree until the user saves or
		 * cancels.
		 */
		public void modifying(DataSet set) {
			if (suppressEvents)
				return;
			dirty = true;
			updateActionStates();
		}

		/**
		 * Fills four of the six columns validateRow requires, so a new row passes those checks
		 * unless the user clears them. This runs even when addNewItem inserts with suppressEvents
		 * set.
		 */
		public void inserted(DataSet set) {
			set.setString("RECRUITABLE", "F");
			set.setString("SHARED", "F");
			set.setString("UNIT_STATUS", "A");
			set.setString("DEPT_STATUS", "A");
			try {
				// Clears the property panel for the new department.
				propertyListPanel.load(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	private class DataSetStoreListener implements StoreListener {

		/**
		 * After the data set is stored, each saved new node is re-keyed from its temporary id to
		 * the id its row now holds. For example, a node mapped under -1 whose row reads 57 gets
		 * NodeInfo.id 57 and moves to key 57 in nodeById.
		 */
		public void dataStored(StoreEvent e) {
			// Events stay off while the cursor jumps between rows, so no attribute fetches start.
			deptDataSet.enableDataSetEvents(false);
			try {
				for (Iterator iter = newRowIds.keySet().iterator(); iter.hasNext();) {
					BigDecimal oldId = (BigDecimal) iter.next();
					Long lrow = (Long) newRowIds.get(oldId);
					deptDataSet.goToInternalRow(lrow.longValue());
					BigDecimal newId = new BigDecimal(deptDataSet.getBigDecimal(
							"DEPT_ID").intValue());
					DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodeById
							.get(oldId);
					// The lookup uses oldId, the temporary id the node was mapped under when added.
					if (node == null)
						continue;
					((NodeInfo) node.getUserObject()).id = newId;
					nodeById.remove(oldId);
					nodeById.put(newId, node);
				}
			} finally {
				deptDataSet.enableDataSetEvents(true);
			}
			dirty = false;
			updateActionStates();
		}
	}
	/**
	 * Tree node payload: the department id used to locate its row, and the caption the tree shows
	 * through toString.
	 */
	private class NodeInfo {
		BigDecimal id;
		String caption;

		public String toString() {
			return caption;
		}
	}
	/**
	 * Opens the address editor on the five address columns. On confirmation it writes all five and
	 * returns the edited column's new value; it returns null when the editor returns no values.
	 */
	private class MasterDataSetAddressColumnCustomEditListener implements
			ColumnCustomEditListener {
		/**
		 * @see com.borland.dx.dataset.ColumnCustomEditListener#customEdit(com.borland.dx.dataset.DataSet,
		 *      com.borland.dx.dataset.Column)
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			// Semicolon-separated column list used both to read the current address and to write
			// the edited one back.
			String cols = "POSTCODE;PROVINCE;CITY;DISTRICT;ADDRESS";

			HashMap values = AddressEditor.defaultEditor.edit(
					DepartmentFrame.this, "SYS_UNIT.ADDRESS", AddressEditor
							.getAddress(dataSet, cols));

			if (values != null) {
				AddressEditor.setAddress(dataSet, cols, values);

				Variant variant = new Variant();

				variant.setString(dataSet.getString(column.getColumnName()));

				return variant;
			}

			return null;
		}
	}
	/**
	 * Opens the personnel picker and returns the first chosen record's PRSNL_CODE as the new
	 * value, or null when nothing was chosen.
	 */
	private class DataSetLmCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		/**
		 * @see com.borland.dx.dataset.ColumnCustomEditListener#customEdit(com.borland.dx.dataset.DataSet,
		 *      com.borland.dx.dataset.Column)
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet recs = SysPersonnelSelectDialog.select(
					DepartmentFrame.this, null, false, true);

			if (recs != null) {
				Variant variant = new Variant(Variant.STRING);

				variant.setString(recs.getRecord(0).getField("PRSNL_CODE")
						.getString());

				return variant;
			}

			return null;
		}
	}
	private class DataSetLmCodeColumnChangeListener extends ColumnChangeAdapter {
		/**
		 * Empty input clears the code, LM_ID and LM_NAME. Otherwise the person is looked up, only
		 * the first record is used, and the value is replaced by the returned PRSNL_CODE. Any
		 * failure is reported on lmCodeField.
		 */
		public void validate(DataSet dataSet, Column column, Variant newVal) {
			if (newVal.getString().length() == 0) {
				newVal.setNull(1);
				dataSet.setAssignedNull("LM_ID");
				dataSet.setAssignedNull("LM_NAME");
			} else {
				VariantHolder result = new VariantHolder();

				result.value = new TransientRecordSet();

				VariantHolder msg = new VariantHolder();

				try {
					if (!SysPersonnelHelper.get(null, newVal.toString(), null,
							true, DepartmentFrame.this, result, msg)) {
						throw new Exception((String) msg.value);
					}
					RecordSet recs = (RecordSet) result.value;
					dataSet.setBigDecimal("LM_ID", recs.getRecord(0).getField(
							"PRSNL_ID").getNumber());
					dataSet.setString("LM_NAME", recs.getRecord(0).getField(
							"FULL_NAME").getString());
					newVal.setString(recs.getRecord(0).getField("PRSNL_CODE")
							.getString());
				} catch (Exception ex) {
					throw new DataAwareException(1004,
							ex.getMessage(), column, lmCodeField);
				}
			}
		}
	}
	/**
	 * Opens the unit picker limited to the OWNER_ID from the environment and returns the first
	 * chosen UNIT_CODE, or null when nothing was chosen.
	 */
	private class DataSetDeptCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		/**
		 * @see com.borland.dx.dataset.ColumnCustomEditListener#customEdit(com.borland.dx.dataset.DataSet,
		 *      com.borland.dx.dataset.Column)
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
					.getEnv("OWNER_ID");

			RecordSet recs = SysOwnerUnitSelectDialog.select(
					DepartmentFrame.this, ownerId, null, null, false, true);

			if (recs != null) {
				Variant variant = new Variant(Variant.STRING);

				variant.setString(recs.getRecord(0).getField("UNIT_CODE")
						.getString());

				return variant;
			}

			return null;
		}
	}

	private class DataSetDeptCodeColumnChangeListener extends ColumnChangeAdapter {
		/**
		 * Trims the code, checks it against the configured pattern, and on a new row adopts an
		 * existing unit that has this code.
		 */
		public void validate(DataSet set, Column column, Variant var)
				throws Exception {
			// Trimming happens before the suppressEvents check, so values set by code are trimmed
			// too.
			var.setString(var.getString().trim());

			if (suppressEvents)
				return;

			
			// The pattern applies only when a rule is configured and the value differs from the
			// stored one. matches() requires the whole code to fit: a four-digit rule accepts 0012
			// and rejects 12A.
			if(unitCodeRule != null 
					&& unitCodeRule.length() > 0
					&& !set.getString("DEPT_CODE").equals(var.getString().trim())){
				
				unitCodePattern = Pattern.compile(unitCodeRule);
				if (!unitCodePattern.matcher(var.getString().trim()).matches()) {
					throw new Exception(MessageFormat.format(DataModel
							.getDefault().getSentence(
									"MSG_FIELD_IS_INVALID"), DataModel
							.getDefault().getCaption("DEPARTMENT.DEPT_CODE")));
				}
			}
			
			// Stored rows are not looked up; enableRecordFields keeps the code field disabled for
			// them anyway.
			if (!set.isEditingNewRow())
				return;

			// An empty code also clears DEPT_ID.
			if (var.getString().length() == 0) {
				var.setNull(1);
				set.setAssignedNull("DEPT_ID");
			} else {
				VariantHolder results = new VariantHolder();
				results.value = new TransientRecordSet();

				VariantHolder msg = new VariantHolder();

				try {
					// When a unit with this code exists, its UNIT_ID, name and other same-named
					// columns are copied. When none is found, nothing is copied and the row stays
					// a new unit with its temporary id.
					if (SysUnitHelper.get(null, var.toString(), null, true,
							DepartmentFrame.this, results, msg)) {
						RecordSet recs = (RecordSet) results.value;

						Record rec = recs.getRecord(0);

						var.setString((rec.getField("UNIT_CODE").getString()));

						// Suppressed so the caption and number listeners stay quiet while the
						// unit's values are copied.
						suppressEvents = true;

						try {
							set.setBigDecimal("DEPT_ID", rec.getField(
									"UNIT_ID").getNumber());
							set.setString("DEPT_NAME", rec.getField(
									"UNIT_NAME").getString());
							// The node's id must follow DEPT_ID, because the tree selection
							// listener locates rows by NodeInfo.id.
							currentNodeInfo.id = rec.getField("UNIT_ID")
									.getNumber();

							// Copies every other unit field the data set also has, converted to
							// the column's data type.
							for (int i = 0; i < rec.fieldCount(); ++i) {
								String colName = ((RecordFieldFormat) rec
										.getFormat().getFields().get(i))
										.getName();
								if (!colName.equals("UNIT_ID")
										&& !colName.equals("UNIT_CODE")
										&& !colName.equals("UNIT_NAME")
										&& set.hasColumn(colName) != null) {
									set.setVariant(
											colName,
											DataSetHelper.getValueFromField(
													set.getColumn(colName)
															.getDataType(), rec
															.getField(colName)));
								}
							}

							// Asks for the DEPT_NUM the current owner uses for this unit; the
							// field is set only when the call succeeds.
							SysUnitOwner uoi = (SysUnitOwner) new RMIProxy(
									Consumer.getDefaultConsumer().getSession())
									.newStub(SysUnitOwner.class);
							VariantHolder number = new VariantHolder();
							if (uoi.getNumber(set.getBigDecimal("DEPT_ID"),
									(BigDecimal) Consumer.getDefaultConsumer()
											.getEnv("OWNER_ID"),
									number, msg)) {
								set.setString("DEPT_NUM", (String) number.value);
							}
						} finally {
							suppressEvents = false;
						}
					}
				} catch (Exception ex) {
					throw new DataAwareException(1004,
							ex.getMessage(), column, deptCodeField);
				}
			}

			// A non-negative DEPT_ID now makes updateEditState show the extend label instead of
			// the new one. The node caption also picks up the copied number and name.
			updateEditState();
			refreshNodeCaption();
		}
	}
	private class DataSetDeptNameColumnChangeListener extends ColumnChangeAdapter {
		/**
		 * Name edits update the selected node's caption, except during programmatic copies.
		 */
		public void changed(DataSet set, Column column, Variant var) {
			if (suppressEvents)
				return;
			refreshNodeCaption();
		}
	}
	private class ListTreeTreeSelectionListener implements TreeSelectionListener {

		/**
		 * Posts the current edit before moving, then locates the row behind the newly selected
		 * node.
		 */
		public void valueChanged(TreeSelectionEvent e) {
			DefaultMutableTreeNode newNode = (DefaultMutableTreeNode) deptTree
					.getLastSelectedPathComponent();
			if (newNode == null)
				return;
			if (suppressEvents)
				return;

			if (deptDataSet.isEditing()) {
				try {
					suppressEvents = true;
					try {
						// Posting runs validation. The old node's caption is rebuilt here because
						// the cursor is still on its row until locate moves it.
						deptDataSet.post();
						if (e.getOldLeadSelectionPath() != null) {
							((NodeInfo) ((DefaultMutableTreeNode) e
									.getOldLeadSelectionPath()
									.getLastPathComponent()).getUserObject()).caption = buildNodeCaption();
						}
					} finally {
						suppressEvents = false;
					}
				} catch (DataSetException ex) {
					// If the post fails, the selection goes back to the old node without
					// re-entering this listener and the error is reported. The cursor and the edit
					// stay where they were.
					if (e.getOldLeadSelectionPath() != null) {
						suppressEvents = true;
						try {
							deptTree.setSelectionPath(e
									.getOldLeadSelectionPath());
						} finally {
							suppressEvents = false;
						}
					}
					if (DataSetException.getExceptionListeners() != null) {
						DataSetException.getExceptionListeners().dispatch(
								new ExceptionEvent(deptDataSet, null, ex));
						return;
					} else {
						throw ex;
					}
				}
			}
			// Locating the row fires the navigation listener, which fetches the department's
			// attributes.
			BigDecimal id = ((NodeInfo) newNode.getUserObject()).id;
			DataRow key = new DataRow(deptDataSet, new String[] { "DEPT_ID" });
			key.setBigDecimal("DEPT_ID", id);

			deptDataSet.locate(key, 32);
		}
	}
	private class DataSetSupManNumColumnChangeListener extends ColumnChangeAdapter {
		/**
		 * Works like the line-manager lookup but passes the current owner and the EM argument. It
		 * fills MAN_ID and MAN_NAME and normalizes the value to PRSNL_NUM; failures are reported
		 * on manNumField.
		 */
		public void validate(DataSet dataSet, Column column, Variant newVal) {
			if (newVal.getString().length() == 0) {
				newVal.setNull(1);
				dataSet.setAssignedNull("MAN_ID");
				dataSet.setAssignedNull("MAN_NAME");
			} else {
				VariantHolder results = new VariantHolder();

				results.value = new TransientRecordSet();

				VariantHolder msg = new VariantHolder();

				try {
					if (!SysPersonnelHelper.get(
							(BigDecimal) Consumer.getDefaultConsumer().getEnv(
									"OWNER_ID"), newVal.toString(),
							"EM", true, DepartmentFrame.this, results, msg)) {
						throw new Exception((String) msg.value);
					}

					RecordSet recs = (RecordSet) results.value;
					dataSet.setBigDecimal("MAN_ID", recs.getRecord(0).getField(
							"PRSNL_ID").getNumber());
					dataSet.setString("MAN_NAME", recs.getRecord(0).getField(
							"FULL_NAME").getString());
					newVal.setString(recs.getRecord(0).getField("PRSNL_NUM")
							.getString());
				} catch (Exception ex) {
					throw new DataAwareException(1004,
							ex.getMessage(), column, manNumField);
				}
			}
		}
		
	}
	private class DataSetDeptNumColumnChangeListener extends ColumnChangeAdapter {
		/**
		 * Checks the number against the configured rule before trimming and refreshing the
		 * caption. The check runs even while suppressEvents is set, for example when the
		 * department-code lookup fills DEPT_NUM.
		 */
		public void validate(DataSet set, Column column, Variant var)
		throws Exception {
			
			// An empty or null rule means no check, and an unchanged value is not checked again.
			if(unitNumRule != null 
					&& unitNumRule.length() > 0
					&& !set.getString("DEPT_NUM").equals(var.getString().trim())){
				
				unitNumPattern = Pattern.compile(unitNumRule);
				if (!unitNumPattern.matcher(var.getString().trim()).matches()) {
					throw new Exception(MessageFormat
							.format(DataModel.getDefault().getSentence(
									"MSG_FIELD_IS_INVALID"), DataModel
									.getDefault().getCaption("DEPARTMENT.DEPT_NUM")));
				}
			}
			
			var.setString(var.getString().trim());

			if (suppressEvents)
				return;
			refreshNodeCaption();
		}
	}
	/**
	 * Opens the owner personnel picker with the current OWNER_ID and the EM argument, and returns
	 * the first chosen PRSNL_NUM or null.
	 */
	private class DataSetSupManNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		/**
		 * @see com.borland.dx.dataset.ColumnCustomEditListener#customEdit(com.borland.dx.dataset.DataSet,
		 *      com.borland.dx.dataset.Column)
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
					.getEnv("OWNER_ID");

			RecordSet recs = SysOwnerPersonnelSelectDialog.select(
					DepartmentFrame.this, ownerId, "EM", null, false, true);

			if (recs != null) {
				Variant variant = new Variant(Variant.STRING);

				variant.setString(recs.getRecord(0).getField("PRSNL_NUM")
						.getString());

				return variant;
			}

			return null;
		}
	}
	private class DeptAttrDataSetLoadListener implements LoadListener {
		/**
		 * Copies the loaded attribute rows into attrRecords and shows them in the property panel,
		 * or clears the panel when there are none.
		 */
		public void dataLoaded(LoadEvent e) {
			try {
				if (deptAttrDataSet.getRowCount() > 0) {
					attrRecords.clear();
					DataSetHelper.saveToRecordSet(deptAttrDataSet, attrRecords,
							true, null);
					propertyListPanel.load(attrRecords);
				} else {
					propertyListPanel.load(null);
				}
			} catch (Exception ex) {
				// ignore on purpose
			}
		}
	}

	private class DepartmentBean implements RecordSetReader {
		/**
		 * Runs on the worker thread through RecordSetProvider. It sends a filter to
		 * Department.list and returns the rows, turning a false result into a RemoteException.
		 */
		public RecordSet read() throws InterruptedException, RemoteException {
			VariantHolder rec_set = new VariantHolder();
			rec_set.value = new TransientRecordSet();
			VariantHolder inf_msg = new VariantHolder();
			Department obj = (Department) new RMIProxy(Consumer
					.getDefaultConsumer().getSession()).newStub(Department.class);
			ConditionTree cond_tree = new ConditionTree();
			// Only after showByKey does the filter join DEPT_NUM equal to the key's first element
			// with OWNER_ID equal to its second. Otherwise an empty condition tree is sent.
			if (treeHidden && keyValue != null) {
				ConditionJointNode tree_root = new ConditionJointNode(
						"AND");
				cond_tree.setRoot(tree_root);
				ConditionLeafNode leaf_node = new ConditionLeafNode(
						"DEPT_NUM", 22,
						"=");
				leaf_node.setString((String) ((Object[]) keyValue)[0]);
				cond_tree.addChildFirst(tree_root, leaf_node);

				leaf_node = new ConditionLeafNode("OWNER_ID",
						1, "=");
				leaf_node.setNumber((BigDecimal) ((Object[]) keyValue)[1]);
				cond_tree.addChildFirst(tree_root, leaf_node);
			}
			HashMap cond_map = new HashMap();
			cond_map.put("filter", cond_tree);
			if (!obj.list(cond_map, rec_set, inf_msg))
				throw new RemoteException((String) inf_msg.value);
			return (RecordSet) rec_set.value;
		}
	}
	/**
	 * Matching rules read by loadInitialData. An empty or null rule skips the check, and each
	 * validation compiles the pattern again.
	 */
	private String unitCodeRule = "";
	private Pattern unitCodePattern;
	private String unitNumRule = "";
	private Pattern unitNumPattern;
	/**
	 * When true, applyInitialData disables the five address fields.
	 */
	private boolean addressManualDisabled = false;
	/**
	 * Caption for the row at the cursor; for example, DEPT_NUM 01 and DEPT_NAME Sales give "[01]
	 * Sales". Callers must have the cursor on the node's row.
	 */
	private String buildNodeCaption() {
		return new StringBuilder("[").append(
				deptDataSet.getString("DEPT_NUM")).append("] ").append(deptDataSet.getString("DEPT_NAME")).toString();
	}

	/**
	 * Depth-first collection: each node comes before its children.
	 */
	private void collectNodes(DefaultMutableTreeNode node, ArrayList nodes) {
		nodes.add(node);
		for (int i = 0; i < node.getChildCount(); ++i) {
			collectNodes((DefaultMutableTreeNode) node.getChildAt(i), nodes);
		}
	}

	/**
	 * Runs on the worker thread. It fetches the four code lists and attribute definitions, the
	 * optional template department and the matching parameters, and returns the lists in the order
	 * applyInitialData reads them.
	 */
	private Object loadInitialData() throws Exception {
		RecordSet booleans = SysCodeHelper
				.getRecordSet("BOOLEAN");
		RecordSet unitStatuses = SysCodeHelper
				.getRecordSet("UNIT_STATUS");
		RecordSet licTypes = SysCodeHelper
				.getRecordSet("LIC_TYPE");
		RecordSet deptStatuses = SysCodeHelper
				.getRecordSet("DEPT_STATUS");
		RecordSet deptAttrDefs;
		deptAttrDefs = DepartmentAttributeDefinitionHelper
				.getRecordSet();
		String s = SysParameterHelper.getValue("TEMPLET_DEPARTMENT_CODE");
		// A template is used only when TEMPLET_DEPARTMENT_CODE is set; any lookup that returns
		// false leaves templetRecord null.
		if (s.length() > 0) {
			VariantHolder result = new VariantHolder();
			VariantHolder msg = new VariantHolder();
			BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
					.getEnv("OWNER_ID");
			String domainId = SysParameterHelper
					.getValue("TEMPLET_DOMAIN_ID");
			// With TEMPLET_DOMAIN_ID set, the template is read under that domain's UNIT_ID instead
			// of the current owner.
			if (domainId.length() > 0) {
				SysDomain obj = (SysDomain) new RMIProxy(Consumer
						.getDefaultConsumer().getSession())
						.newStub(SysDomain.class);
				result.value = new TransientRecordSet();
				if (obj.get(domainId, result, msg)) {
					RecordSet records = (RecordSet) result.value;
					ownerId = records.getRecord(0).getField("UNIT_ID")
							.getNumber();
				}
			}
			result.value = new TransientRecordSet();
			SysUnit obj = (SysUnit) new RMIProxy(Consumer.getDefaultConsumer()
					.getSession()).newStub(SysUnit.class);
			if (obj.get(s, result, msg)) {
				RecordSet record_set = (RecordSet) result.value;
				BigDecimal unitId = record_set.getRecord(0).getField(
						"UNIT_ID").getNumber();
				Department obj1 = (Department) new RMIProxy(
						Consumer.getDefaultConsumer().getSession()).newStub(Department.class);
				result.value = new TransientRecordSet[] {
						new TransientRecordSet(), new TransientRecordSet() };
				// The first record of slot 0 becomes templetRecord, which addNewItem copies into
				// new rows.
				if (obj1.get(new Object[] { unitId, ownerId }, result, msg)) {
					templetRecord = ((RecordSet[]) result.value)[0].getRecord(0);
				}
			}
		}
		unitCodeRule = SysParameterHelper.getValue("UNIT_CODE_MATCHING_RULE");
		
		// The department number rule is the DP entry of this table. It may be null, which the
		// number validator treats like an empty rule.
		PatternedCodeTable unitCodeRuleTable = new PatternedCodeTable(SysParameterHelper.getValue("UNIT_NUMBER_MATCHING_RULE"));
		unitNumRule = unitCodeRuleTable.get(new String[] { "DP" }, null);
		
		PatternedCodeTable pt = new PatternedCodeTable(
				SysParameterHelper.getValue("ADDRESS_MANUAL_EDITING_DISABLED"));
		// BoolStr turns the DEPARTMENT entry of this table into the flag.
		addressManualDisabled = BoolStr.getBoolean(pt.get(new String[] {
				"DEPARTMENT" }, null));
		return new RecordSet[] { booleans, unitStatuses, licTypes,
				deptStatuses, deptAttrDefs };
	}

	/**
	 * Runs on the event thread inside the load hook. Array indices 0 to 4 must match what
	 * loadInitialData returns.
	 */
	private void applyInitialData(Object obj) throws Exception {
		RecordSet booleans = ((RecordSet[]) obj)[0];
		RecordSet unitStatuses = ((RecordSet[]) obj)[1];
		RecordSet licTypes = ((RecordSet[]) obj)[2];
		RecordSet deptStatuses = ((RecordSet[]) obj)[3];

		DataSetHelper.loadFromRecordSet(booleanDataSet, booleans);
		DataSetHelper.loadFromRecordSet(unitStatusDataSet, unitStatuses);
		DataSetHelper.loadFromRecordSet(licTypeDataSet, licTypes);
		DataSetHelper.loadFromRecordSet(deptStatusDataSet, deptStatuses);
		RecordSet recordSet = ((RecordSet[]) obj)[4];
		// With no attribute definitions the property tab is removed; otherwise the panel builds
		// its editors from them.
		if (recordSet.recordCount() == 0) {
			tabbedPane.removeTabAt(tabbedPane.indexOfComponent(propertyPanel));
		} else {
			try {
				propertyListPanel.build(recordSet);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			DataSetHelper.saveToRecordSet(deptAttrDataSet, attrRecords, true,
					null);
		}
		// Collected after build, so propertyAwares holds the editors that were just created.
		for (int i = 0; i < propertyListPanel.getComponentCount(); ++i) {
			if (propertyListPanel.getComponent(i) instanceof DataSetAware) {
				propertyAwares.add(propertyListPanel.getComponent(i));
			}
		}

		// Marks the five address fields disabled so enableRecordFields keeps them off.
		// addressFindButton is not among them, so the address editor remains available.
		if(addressManualDisabled){
			for (DataSetAware aware : new DataSetAware[]{postcodeField, provinceField, cityField, districtField, addressField}) {
				mainAwareEnabled.put(aware, false);
			}			
		}
	}

	/**
	 * Reconciles deptAttrDataSet with the property panel. It returns true or throws a
	 * RuntimeException after selecting the property tab.
	 */
	private boolean storeAttributes() {
		try {
			if (propertyListPanel.isModified()) {
				attrRecords.clear();
				propertyListPanel.store(attrRecords);
				// Walks backwards so deleting a row does not shift rows still to visit. For each
				// existing type, a non-empty panel value updates the row, an empty one deletes it,
				// and a type missing from the panel also deletes it; matched records leave
				// attrRecords.
				for (int i = deptAttrDataSet.rowCount() - 1; i >= 0; --i) {
					deptAttrDataSet.goToRow(i);
					int index = attrRecords.locate(0, "ATTR_TYPE",
							deptAttrDataSet.getString("ATTR_TYPE"),
							0);
					if (index >= 0) {
						String attrVal = attrRecords.getRecord(index).getField(
								"ATTR_VAL").getString().trim();
						if (attrVal.length() > 0) {
							if (!deptAttrDataSet.getString("ATTR_VAL").equals(
									attrVal)) {
								deptAttrDataSet.setString("ATTR_VAL", attrVal);
							}
						} else {
							deptAttrDataSet.deleteRow();
						}
						attrRecords.delete(index);
					} else {
						deptAttrDataSet.deleteRow();
					}
				}
				// The remaining records are types with no row yet, and non-empty ones are
				// inserted. For example, rows A=1 and B=2 with panel values A=1, B empty and C=3
				// keep A, delete B and insert C.
				for (int i = 0; i < attrRecords.recordCount(); ++i) {
					String attrVal = attrRecords.getRecord(i).getField(
							"ATTR_VAL").getString().trim();
					if (attrVal.length() > 0) {
						deptAttrDataSet.insertRow(false);
						deptAttrDataSet.setString("ATTR_TYPE", attrRecords
								.getRecord(i).getField("ATTR_TYPE").getString());
						deptAttrDataSet.setString("ATTR_VAL", attrVal);
						deptAttrDataSet.post();
					}
				}
				return true;
			} else {
				// When the panel is unchanged, only its values are verified.
				propertyListPanel.verify();
				return true;
			}
		} catch (Exception ex) {
			tabbedPane.setSelectedComponent(propertyPanel);
			throw new RuntimeException(ex.getMessage());
		}
	}

	/**
	 * Returns the DEPT_ID of the given internal row, or of the current row when internalRow is
	 * negative. With one key column the value itself is returned, for example 42 rather than an
	 * array.
	 */
	protected Object buildKey(long internalRow) {
		String[] keyCols = new String[] { "DEPT_ID" };
		if (keyCols == null || keyCols.length == 0)
			return null;
		Object[] keyObjs = new Object[keyCols.length];

		Variant v = new Variant();
		for (int i = 0; i < keyCols.length; ++i) {
			if (internalRow >= 0) {
				deptDataSet.getVariant(keyCols[i], internalRow, v);
			} else {
				deptDataSet.getVariant(keyCols[i], v);
			}
			keyObjs[i] = v.getAsObject();
		}

		if (keyCols.length > 1) {
			return keyObjs;
		} else {
			return keyObjs[0];
		}
	}

	/**
	 * Removes or restores the tree pane and repacks; at design time only the flag changes.
	 */
	private void setTreeHidden(boolean hidden) {
		if (treeHidden == hidden)
			return;
		treeHidden = hidden;
		if (Beans.isDesignTime())
			return;
		if (hidden) {
			splitPane.setLeftComponent(null);
			// The border is kept for the restore, and the divider shrinks to zero so the editor
			// fills the pane.
			savedBorder = splitPane.getBorder();
			splitPane.setBorder(new EmptyBorder(0, 0, 0, 0));
			splitPane.setDividerSize(0);
		} else {
			splitPane.setLeftComponent(treeScrollPane);
			// The default divider size is taken from a fresh JSplitPane.
			splitPane.setDividerSize(new JSplitPane().getDividerSize());
			if (savedBorder != null)
				splitPane.setBorder(savedBorder);
		}
		pack();
	}

	/**
	 * Shows the frame as a modal dialog and returns the chosen rows, or null if it was closed
	 * without a selection. The leafOnly argument is stored in the field of that name.
	 */
	public RecordSet select(Component parent, boolean leafOnly, boolean multiple) {
		selectMode = true;
		this.leafOnly = leafOnly;
		// Multiple selection allows discontiguous nodes; otherwise only one node can be selected.
		deptTree.getSelectionModel().setSelectionMode(
				multiple ? TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION
						: TreeSelectionModel.SINGLE_TREE_SELECTION);
		// Reset here so that closing without choosing returns null.
		selectedResult = null;
		JInternalDialog.showAsDialog(parent, this);
		return selectedResult;
	}

	/**
	 * Shows one department with the tree hidden; the key must be the two-element array
	 * DepartmentBean reads. A null parent shows the frame in place, a desktop pane re-parents the
	 * frame into it, and any other parent opens it as a dialog.
	 */
	public void showByKey(Component parent, Object key) {
		setTreeHidden(true);
		keyValue = key;

		if (parent == null) {
			this.setVisible(true);
		} else if (parent instanceof JDesktopPane) {
			if (getParent() != null) {
				getParent().remove(this);
			}
			((JDesktopPane) parent).add(this);
			this.setVisible(true);
		} else {
			JInternalDialog.showAsDialog(parent, this);
		}
	}

	/**
	 * One holder is shared by the four checks. canView decides whether the frame stays open; the
	 * other three feed updateActionStates.
	 */
	private void loadPermissions() throws Exception {
		VariantHolder perms = new VariantHolder();
		canView = SysUserPaHelper.validate(null, "DEPARTMENT_VIEW",
				Global.UNKNOWN_ID, perms);
		canAdd = SysUserPaHelper.validate(null, "DEPARTMENT_ADD",
				Global.UNKNOWN_ID, perms);
		canModify = SysUserPaHelper.validate(null, "DEPARTMENT_MODIFY",
				Global.UNKNOWN_ID, perms);
		canDelete = SysUserPaHelper.validate(null, "DEPARTMENT_DELETE",
				Global.UNKNOWN_ID, perms);
	}

	/**
	 * Checks the required columns in order and throws on the first one missing, naming the field
	 * to focus. Combos are checked on their code column but reported with the description column
	 * they display.
	 */
	private void validateRow(ReadWriteRow row, ReadRow oldRow) throws Exception {

		if (row.getString("DEPT_NUM").length() == 0) {
			throw new ColumnRequiredException(row.getColumn("DEPT_NUM"),
					deptNumField);
		}

		if (row.getString("DEPT_NAME").length() == 0) {
			throw new ColumnRequiredException(row.getColumn("DEPT_NAME"),
					deptNameField);
		}

		if (row.isNull("RECRUITABLE")) {
			// Focus moves to the combo before throwing, so the user lands on the empty field.
			recruitableCombo.requestFocusInWindow();
			throw new ColumnRequiredException(row.getColumn("RECRUITABLE_DESC"),
					recruitableCombo);
		}

		if (row.isNull("SHARED")) {
			sharedCombo.requestFocusInWindow();
			throw new ColumnRequiredException(row.getColumn("SHARED_DESC"),
					sharedCombo);
		}

		if (row.isNull("UNIT_STATUS")) {
			unitStatusCombo.requestFocusInWindow();
			throw new ColumnRequiredException(
					row.getColumn("UNIT_STATUS_DESC"), unitStatusCombo);
		}

		if (row.isNull("DEPT_STATUS")) {
			deptStatusCombo.requestFocusInWindow();
			throw new ColumnRequiredException(row.getColumn("DEPT_STATUS_DESC"),
					deptStatusCombo);
		}
	}

	/**
	 * Rebuilds the tree from every row. Sorting by level, parent and code puts each parent ahead
	 * of its children and orders siblings by code.
	 */
	private void rebuildTree() {
		suppressEvents = true;
		deptDataSet.enableDataSetEvents(false);
		try {
			// Temporary tree ordering; the end of the method restores DEPT_ID order.
			deptDataSet.setSort(new SortDescriptor("IDX_TREE$", new String[] {
					"DEPT_LVL", "SUP_DEPT_ID", "DEPT_CODE" }, new boolean[] {
					false }, Locale.getDefault().toString(), 1));
			nodeById.clear();
			NodeInfo rootInfo = new NodeInfo();
			// Rows with a null SUP_DEPT_ID map to zero and hang under the invisible root.
			rootInfo.id = BigDecimal.ZERO;
			rootInfo.caption = DataModel.getDefault().getCaption("DEPARTMENT");
			DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode(
					rootInfo, true);
			nodeById.put(rootInfo.id, rootNode);
			deptTree.setModel(new DefaultTreeModel(rootNode, true));
			DefaultMutableTreeNode par = rootNode;
			BigDecimal parId = rootInfo.id;
			deptDataSet.first();
			for (int i = 0; i < deptDataSet.getRowCount(); ++i) {
				NodeInfo info = new NodeInfo();
				info.id = new BigDecimal(deptDataSet.getBigDecimal("DEPT_ID")
						.intValue());
				info.caption = buildNodeCaption();
				BigDecimal supDeptId = new BigDecimal(deptDataSet
						.isNull("SUP_DEPT_ID") ? 0 : deptDataSet.getBigDecimal(
						"SUP_DEPT_ID").intValue());
				// Consecutive rows with the same parent reuse par, so only a change of parent
				// looks up nodeById. For example, row 1 at level 1 and rows 2 and 3 at level 2
				// under 1 put 1 under the root, then 2 and 3 under 1 with one lookup.
				if (!supDeptId.equals(parId)) {
					par = (DefaultMutableTreeNode) nodeById.get(supDeptId);
					if (par != null) {
						parId = supDeptId;
						deptTree.expandPath(new TreePath(par.getPath()));
					}
				}
				// When no parent node is found, the row is not added.
				if (par == null) {
					// Resetting parId forces a lookup for the next row.
					parId = null;
				} else {
					DefaultMutableTreeNode curNode = new DefaultMutableTreeNode(
							info, true);
					par.insert(curNode, par.getChildCount());
					nodeById.put(info.id, curNode);
				}
				deptDataSet.next();
			}
			((DefaultTreeModel) deptTree.getModel()).reload();
			deptDataSet.setSort(new SortDescriptor("PK$",
					new String[] { "DEPT_ID" }, new boolean[] { false },
					Locale.getDefault().toString(), 3));
		} finally {
			suppressEvents = false;
			deptDataSet.enableDataSetEvents(true);
		}
		// Selecting row 0 fires the selection listener, which locates that department. An empty
		// tree only refreshes the toolbar.
		if (deptTree.getRowCount() > 0) {
			deptTree.setSelectionRow(0);
			deptTree.expandPath(deptTree.getPathForRow(0));
		} else {
			updateActionStates();
		}
	}
	private Record templetRecord = null;
	/**
	 * Inserts a new row under par with a temporary negative id and adds its node, selected, to the
	 * tree.
	 */
	private void addNewItem(DefaultMutableTreeNode par) {
		// A pending edit is posted first; a validation failure stops the insert.
		if (deptDataSet.isEditing()) {
			try {
				deptDataSet.post();
			} catch (DataSetException ex) {
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(deptDataSet, null, ex));
					return;
				} else {
					throw ex;
				}
			}
		}
		boolean par_root = par.isRoot();
		// Selecting a non-root par runs the selection listener, which puts the cursor on par's row
		// so its DEPT_LVL can be read below.
		if (!par_root
				&& (deptTree.getSelectionPath() == null || deptTree
						.getSelectionPath().getLastPathComponent() != par)) {
			deptTree.setSelectionPath(new TreePath(par.getPath()));
		}
		// Suppressed so inserting, setting values and selecting the new node skip validation and
		// row location.
		suppressEvents = true;
		try {
			BigDecimal supDeptLvl = BigDecimal.ZERO;
			if (!par_root) {
				supDeptLvl = new BigDecimal(deptDataSet.getBigDecimal(
						"DEPT_LVL").intValue());
			}
			deptDataSet.insertRow(false);
			deptDataSet.setBigDecimal("DEPT_ID", (new BigDecimal(newIdSeq--)));
			if (!par_root) {
				deptDataSet.setBigDecimal("SUP_DEPT_ID",
						((NodeInfo) par.getUserObject()).id);
			}
			// The level is the parent's level plus one: 1 under the root, 3 under a level-2
			// parent.
			deptDataSet.setBigDecimal("DEPT_LVL", supDeptLvl
					.add(new BigDecimal(1)));
			deptDataSet.setString("DEPT_NAME", MessageFormat.format(
					DataModel.getDefault().getCaption("NEW_VALUE"),
					DataModel.getDefault().getCaption("DEPARTMENT")));
			NodeInfo info = new NodeInfo();
			currentNodeInfo = new NodeInfo();
			currentNodeInfo.id = deptDataSet.getBigDecimal("DEPT_ID");
			currentNodeInfo.caption = buildNodeCaption();
			DefaultMutableTreeNode curNode = new DefaultMutableTreeNode(
					currentNodeInfo, true);
			par.insert(curNode, par.getChildCount());
			((DefaultTreeModel) deptTree.getModel()).reload(par);
			// The new node is stored under its temporary DEPT_ID.
			nodeById.put(new BigDecimal(currentNodeInfo.id.intValue()), curNode);
			// The selection changes while suppressed, so the listener does not try to locate the
			// new row.
			deptTree.setSelectionPath(new TreePath(curNode.getPath()));
			
			// Copy the template department's values into the new row
			if(templetRecord != null) {
				// Identity, hierarchy, name, number and operator columns keep the new row's own
				// values. Columns the data set lacks are skipped.
				for (int i = 0; i < templetRecord.fieldCount(); i++) {
					String colName = ((RecordFieldFormat) templetRecord
							.getFormat().getFields().get(i)).getName();
					if (!colName.equals("DEPT_ID")
							&& !colName.equals("DEPT_CODE")
							&& !colName.equals("DEPT_NAME")
							&& !colName.equals("DEPT_NUM")
							&& !colName.equals("SUP_DEPT_ID")
							&& !colName.equals("DEPT_LVL")
							&& !colName.equals("OPR_ID")
							&& !colName.equals("OPR_CODE")
							&& !colName.equals("OPR_NAME")
							&& !colName.equals("UPD_TIME")
							&& deptDataSet.hasColumn(colName) != null) {
						deptDataSet.setVariant(colName, DataSetHelper.getValueFromField(deptDataSet.getColumn(colName).getDataType(), templetRecord.getField(colName)));
					}
				}
			}

			// Setting dirty locks the tree until the user saves or cancels.
			dirty = true;
			updateActionStates();
		} finally {
			suppressEvents = false;
		}
	}

	/**
	 * Sets enabled states from selectMode, dirty, the permissions and whether a row exists. It
	 * returns at once off the event thread, so calls made from worker code change nothing.
	 */
	private void updateActionStates() {
		if (!SwingUtilities.isEventDispatchThread())
			return;
		selectButton.setVisible(selectMode);
		// The component after the select button is the separator added with it in buildComponents.
		toolBar.getComponent(toolBar.getComponentIndex(selectButton) + 1)
				.setVisible(selectMode);
		// Select needs select mode, rows and nothing unsaved; refresh needs only nothing unsaved.
		boolean f = (selectMode && (!deptDataSet.isEmpty() && !dirty));
		selectAction.setEnabled(!f);
		selectAction.setEnabled(f);
		f = !dirty;
		refreshAction.setEnabled(!f);
		refreshAction.setEnabled(f);
		// saveAction, cancelAction, newItemAction, newSubItemAction,
		// deleteItemAction
		f = canModify || deptDataSet.isEditingNewRow();
		// Updates are allowed with modify permission, or on a new row even without it, so a user
		// who may only add can still fill in the new department.
		deptDataSet.setEnableUpdate(f);
		deptAttrDataSet.setEnableUpdate(f);
		// New item needs add permission and nothing unsaved, and a sub-item also needs a row. Save
		// and cancel need unsaved changes; delete needs delete permission and a row.
		boolean f0 = canAdd && !dirty;
		boolean f1 = canAdd
				&& (!deptDataSet.isEmpty() || deptDataSet.isEditingNewRow())
				&& !dirty;
		boolean f2 = dirty;
		boolean f3 = dirty;
		boolean f4 = canDelete
				&& (!deptDataSet.isEmpty() || deptDataSet.isEditingNewRow());
		newItemAction.setEnabled(!f0);
		newSubItemAction.setEnabled(!f1);
		saveAction.setEnabled(!f2);
		cancelAction.setEnabled(!f3);
		deleteItemAction.setEnabled(!f4);
		newItemAction.setEnabled(f0);
		newSubItemAction.setEnabled(f1);
		saveAction.setEnabled(f2);
		cancelAction.setEnabled(f3);
		deleteItemAction.setEnabled(f4);
		// Disabling the tree while dirty forces a save or cancel before moving to another
		// department.
		deptTree.setEnabled(!dirty);
		updateEditState();

		// Fields become usable only with update rights and a row; the property editors follow row
		// presence alone.
		f = (canModify || deptDataSet.isEditingNewRow())
				&& (!deptDataSet.isEmpty() || deptDataSet.isEditingNewRow());
		DataSetHelper.enableDataAwareComponents(mainAwareEnabled, f);
		DataSetHelper.enableDataAwareComponents(attrAwareEnabled, f);
		if (deptDataSet.isEmpty() && !deptDataSet.isEditingNewRow()) {
			for (Iterator iter = propertyAwares.iterator(); iter.hasNext();) {
				DataSetAware aware = (DataSetAware) iter.next();
				DataSetHelper.enableDataAwareComponent(aware, false);
			}
		} else {
			for (Iterator iter = propertyAwares.iterator(); iter.hasNext();) {
				DataSetAware aware = (DataSetAware) iter.next();
				DataSetHelper.enableDataAwareComponent(aware, true);
			}
		}
	}

	/**
	 * Rebuilds the selected node's caption from the current row and reloads only that node in the
	 * model.
	 */
	private void refreshNodeCaption() {
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) deptTree
				.getLastSelectedPathComponent();
		if (node == null) {
			return;
		}
		((NodeInfo) node.getUserObject()).caption = buildNodeCaption();
		((DefaultTreeModel) deptTree.getModel()).reload(node);
	}

	/**
	 * Applies the recorded enable flags, narrowed by ownership, to every data-aware component
	 * except a fixed few.
	 */
	private void enableRecordFields() {
		// Only departments controlled by the current owner are editable
		boolean canEdit = deptDataSet.isNull("CTRL_UNIT_ID")
				|| deptDataSet.getBigDecimal("CTRL_UNIT_ID").equals(
						Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
		for (Iterator iter = mainAwareEnabled.keySet().iterator(); iter
				.hasNext();) {
			DataSetAware aware = (DataSetAware) iter.next();
			// These five keep the state updateActionStates gave them, whatever the ownership check
			// says.
			if (aware != deptBizArea && aware != manNumField 
					&& aware != manNumFindButton
					&& aware != deptStatusCombo
					&& aware != deptNumField)
				DataSetHelper.enableDataAwareComponent(aware, ((Boolean) mainAwareEnabled
					.get(aware)).booleanValue() && canEdit);
		}
		for (Iterator iter = attrAwareEnabled.keySet().iterator(); iter
				.hasNext();) {
			DataSetAware aware = (DataSetAware) iter.next();
			DataSetHelper.enableDataAwareComponent(aware, ((Boolean) attrAwareEnabled
					.get(aware)).booleanValue() && canEdit);
		}
		
		// The code field and its button are usable only on a new row, where entering a code can
		// adopt an existing unit.
		if (deptDataSet.isEditingNewRow()) {
			DataSetHelper.enableDataAwareComponent(deptCodeField, true);
			DataSetHelper.enableDataAwareComponent(deptCodeFindButton, true);
		} else {
			DataSetHelper.enableDataAwareComponent(deptCodeField, false);
			DataSetHelper.enableDataAwareComponent(deptCodeFindButton, false);
		}
	}

	/**
	 * Refreshes field editability and shows whether the row in edit extends an existing unit or
	 * creates a new one.
	 */
	private void updateEditState() {
		if ((!deptDataSet.isEmpty() && deptDataSet.isEnableUpdate())
				|| (deptDataSet.getStatus() & 4) != 0) {
			enableRecordFields();
		}
		if ((deptDataSet.getStatus() & 4) != 0) {
			// A non-negative DEPT_ID means an adopted existing unit, for example 57 after a code
			// lookup. Temporary ids such as -1 show the new-object label instead.
			extendObjectLabel.setVisible(!deptDataSet.isNull("DEPT_ID")
					&& deptDataSet.getBigDecimal("DEPT_ID").compareTo(
							BigDecimal.ZERO) != -1);
			newObjectLabel.setVisible(!extendObjectLabel.isVisible());
		} else {
			extendObjectLabel.setVisible(false);
			newObjectLabel.setVisible(false);
		}
	}

	/**
	 * Lays out the form, sets an empty tree until the first load, and treats any property panel
	 * value change as unsaved.
	 */
	public DepartmentFrame() {

		this.setBounds(0, 0, 600, 420);
		// Close requests go through internalFrameClosing, which prompts when there are unsaved
		// changes.
		this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		try {
			buildComponents();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		deptTree.setModel(new DefaultTreeModel(null, true));

		propertyListPanel.propertiesPerRow = 2;

		propertyListPanel.addPropertyChangeListener("propertyValue",
				new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent evt) {
						// Property panel edits do not touch deptAttrDataSet until saving, so they
						// mark the frame dirty here.
						setDirty(true);
					}
				});
		pack();
	}

	/**
	 * Does nothing when the value is unchanged. Clearing dirty merges the pending changes of both
	 * data sets before the toolbar is updated.
	 */
	private void setDirty(boolean newDirty) {
		if (this.dirty == newDirty)
			return;
		if (!newDirty) {
			if (deptDataSet.changesPending()) {
				deptDataSet.mergeChanges(true);
			}
			if (deptAttrDataSet.changesPending()) {
				deptAttrDataSet.mergeChanges(true);
			}
		}
		this.dirty = newDirty;
		updateActionStates();
	}

	/**
	 * Builds the code-list data sets, the department data set with its listeners, provider and
	 * columns, and the attribute data set, then the toolbar, tree, tabs and status bar. Listeners
	 * are attached before each data set opens.
	 */
	private void buildComponents() throws Exception {
		Column column1 = null;
		Column column2 = null;
		Column column3 = null;
		Column column4 = null;
		Column column5 = null;
		Column column6 = null;
		Column column7 = null;
		Column column8 = null;
		Column column9 = null;
		Column column10 = null;
		Column column11 = null;
		Column column12 = null;
		Column column13 = null;
		Column column14 = null;
		Column column15 = null;
		Column column16 = null;
		Column column17 = null;
		Column column18 = null;
		Column column19 = null;
		Column column20 = null;
		Column column21 = null;
		Column column22 = null;
		Column column23 = null;
		Column column24 = null;
		Column column25 = null;
		Column column26 = null;
		Column column27 = null;
		Column column28 = null;
		Column column29 = null;
		Column column30 = null;
		Column column31 = null;
		Column column32 = null;
		Column column33 = null;
		Column column34 = null;
		Column column35 = null;
		Column column36 = null;
		Column column37 = null;
		Column column38 = null;
		Column column39 = null;
		Column column40 = null;
		Column column41 = null;
		Column column42 = null;
		Column column43 = null;
		Column column44 = null;
		Column column45 = null;
		Column column46 = null;
		Column column47 = null;
		Column column48 = null;
		Column column49 = null;
		Column column50 = null;
		Column column51 = null;
		Column column52 = null;
		Column column53 = null;
		Column column54 = null;
		Column column55 = null;
		booleanDataSet = new com.borland.dx.dataset.StorageDataSet();
		column1 = new com.borland.dx.dataset.Column();
		column2 = new com.borland.dx.dataset.Column();
		// Each code list has CODE and DESCRIPTION columns, which the pick lists below read.
		column1.setModel("SYS_CODE_DTL.CODE");
		column2
				.setModel("SYS_CODE_DTL.DESCRIPTION");
		booleanDataSet.setColumns(new com.borland.dx.dataset.Column[] { column1,
				column2 });
		booleanDataSet.open();
		unitStatusDataSet = new com.borland.dx.dataset.StorageDataSet();
		column3 = new com.borland.dx.dataset.Column();
		column4 = new com.borland.dx.dataset.Column();
		column3.setModel("SYS_CODE_DTL.CODE");
		column4
				.setModel("SYS_CODE_DTL.DESCRIPTION");
		unitStatusDataSet.setColumns(new com.borland.dx.dataset.Column[] {
				column3, column4 });
		unitStatusDataSet.open();
		licTypeDataSet = new com.borland.dx.dataset.StorageDataSet();
		column5 = new com.borland.dx.dataset.Column();
		column6 = new com.borland.dx.dataset.Column();
		column5.setModel("SYS_CODE_DTL.CODE");
		column6
				.setModel("SYS_CODE_DTL.DESCRIPTION");
		licTypeDataSet.setColumns(new com.borland.dx.dataset.Column[] { column5,
				column6 });
		licTypeDataSet.open();
		deptStatusDataSet = new com.borland.dx.dataset.StorageDataSet();
		column7 = new com.borland.dx.dataset.Column();
		column8 = new com.borland.dx.dataset.Column();
		column7.setModel("SYS_CODE_DTL.CODE");
		column8
				.setModel("SYS_CODE_DTL.DESCRIPTION");
		deptStatusDataSet.setColumns(new com.borland.dx.dataset.Column[] {
				column7, column8 });
		deptStatusDataSet.open();
		deptDataSet = new com.borland.dx.dataset.StorageDataSet();
		deptDataSet.addEditListener(new DataSetEditListener());
		deptDataSet.addStoreListener(new DataSetStoreListener());
		// The provider reads through deptBean on wireWorker and is enabled only at first open.
		deptDataSet.setProvider(new RecordSetProvider(deptBean, wireWorker));
		deptDataSet.addLoadListener(new DataSetLoadListener());
		deptDataSet.addNavigationListener(new DataSetNavigationListener());
		column9 = new com.borland.dx.dataset.Column();
		column9.setVisible(0);
		column9.setModel("SYS_UNIT_OWNER.OWNER_ID");
		column10 = new com.borland.dx.dataset.Column();
		column10.setVisible(0);
		column10.setModel("DEPARTMENT.DEPT_ID");
		column11 = new com.borland.dx.dataset.Column();
		// DEPT_CODE gets both the validator that adopts existing units and the unit picker.
		column11.addColumnChangeListener(new DataSetDeptCodeColumnChangeListener());
		column11
				.addColumnCustomEditListener(new DataSetDeptCodeColumnCustomEditListener());
		column11
				.setModel("DEPARTMENT.DEPT_CODE");
		column43 = new com.borland.dx.dataset.Column();
		column43.addColumnChangeListener(new DataSetDeptNumColumnChangeListener());
		column43
				.setModel("DEPARTMENT.DEPT_NUM");
		column44 = new com.borland.dx.dataset.Column();
		column44.addColumnChangeListener(new DataSetDeptNameColumnChangeListener());
		column44
				.setModel("DEPARTMENT.DEPT_NAME");
		column12 = new com.borland.dx.dataset.Column();
		column12.setVisible(0);
		column12
				.setModel("DEPARTMENT.SUP_DEPT_ID");
		column13 = new com.borland.dx.dataset.Column();
		column13
				.setModel("SUP_DEPT.SUP_DEPT_NUM");
		column14 = new com.borland.dx.dataset.Column();
		column14
				.setModel("SUP_DEPT.SUP_DEPT_NAME");
		column15 = new com.borland.dx.dataset.Column();
		column15
				.setModel("DEPARTMENT.DEPT_LVL");
		column16 = new com.borland.dx.dataset.Column();
		column16
				.setModel("DEPARTMENT.DEPT_BIZ");
		column17 = new com.borland.dx.dataset.Column();
		column17.setVisible(0);
		column17
				.setModel("DEPARTMENT.MAN_ID");
		column18 = new com.borland.dx.dataset.Column();
		column18
				.addColumnCustomEditListener(new DataSetSupManNumColumnCustomEditListener());
		column18.addColumnChangeListener(new DataSetSupManNumColumnChangeListener());
		column18.setModel("MAN.MAN_NUM");
		column19 = new com.borland.dx.dataset.Column();
		column19
				.setModel("MAN.MAN_NAME");
		column20 = new com.borland.dx.dataset.Column();
		column20.setVisible(0);
		column20
				.setModel("DEPARTMENT.DEPT_STATUS");
		column21 = new com.borland.dx.dataset.Column();
		// The pick list shows DESCRIPTION from deptStatusDataSet and writes the matching CODE into
		// DEPT_STATUS. The other description columns pair with their code columns the same way.
		column21
				.setPickList(new com.borland.dx.dataset.PickListDescriptor(
						deptStatusDataSet, new String[] { "CODE" },
						new String[] { "DESCRIPTION" },
						new String[] { "DEPT_STATUS" }, "DESCRIPTION", true));
		column21
				.setModel("SYS_CODE_DESC.DEPT_STATUS_DESC");
		column22 = new com.borland.dx.dataset.Column();
		column22.setVisible(0);
		column22
				.setModel("DEPARTMENT.OPR_ID");
		column23 = new com.borland.dx.dataset.Column();
		column23
				.setModel("OPR.OPR_CODE");
		column24 = new com.borland.dx.dataset.Column();
		column24
				.setModel("OPR.OPR_NAME");
		column25 = new com.borland.dx.dataset.Column();
		column25
				.setModel("DEPARTMENT.UPD_TIME");
		column26 = new com.borland.dx.dataset.Column();
		column26.setVisible(0);
		column26
				.setModel("SYS_UNIT.LIC_TYPE");
		column27 = new com.borland.dx.dataset.Column();
		column27
				.setPickList(new com.borland.dx.dataset.PickListDescriptor(
						licTypeDataSet, new String[] { "CODE" },
						new String[] { "DESCRIPTION" },
						new String[] { "LIC_TYPE" }, "DESCRIPTION", true));
		column27
				.setModel("SYS_CODE_DESC.LIC_TYPE_DESC");
		column28 = new com.borland.dx.dataset.Column();
		column28.setVisible(0);
		column28
				.setModel("SYS_UNIT.LIC_NUM");
		column29 = new com.borland.dx.dataset.Column();
		column29
				.setModel("SYS_UNIT.TEL_NUM");
		column30 = new com.borland.dx.dataset.Column();
		column30
				.setModel("SYS_UNIT.FAX_NUM");
		column31 = new com.borland.dx.dataset.Column();
		column31
				.setModel("SYS_UNIT.EMAIL_ADDR");
		column32 = new com.borland.dx.dataset.Column();
		column32.setVisible(0);
		column32
				.setModel("SYS_UNIT.POSTCODE");
		column33 = new com.borland.dx.dataset.Column();
		column33
				.setModel("SYS_UNIT.PROVINCE");
		column34 = new com.borland.dx.dataset.Column();
		column34
				.setModel("SYS_UNIT.CITY");
		column35 = new com.borland.dx.dataset.Column();
		column35
				.setModel("SYS_UNIT.DISTRICT");
		column36 = new com.borland.dx.dataset.Column();
		column36.setVisible(0);
		column36
				.addColumnCustomEditListener(new MasterDataSetAddressColumnCustomEditListener());
		// Custom editing makes ADDRESS use the address editor listener above.
		column36.setCustomEditable(true);
		column36
				.setModel("SYS_UNIT.ADDRESS");
		column37 = new com.borland.dx.dataset.Column();
		column37
				.setModel("SYS_UNIT.WEBSITE");
		column38 = new com.borland.dx.dataset.Column();
		column38.setVisible(0);
		column38
				.setModel("SYS_UNIT.LM_ID");
		column39 = new com.borland.dx.dataset.Column();
		column39
				.addColumnCustomEditListener(new DataSetLmCodeColumnCustomEditListener());
		column39.setCustomEditable(true);
		column39.addColumnChangeListener(new DataSetLmCodeColumnChangeListener());
		column39
				.setModel("LM.LM_CODE");
		column40 = new com.borland.dx.dataset.Column();
		column40
				.setModel("LM.LM_NAME");
		column45 = new com.borland.dx.dataset.Column();
		column45.setVisible(0);
		column45
				.setModel("SYS_UNIT.CTRL_UNIT_ID");
		column46 = new com.borland.dx.dataset.Column();
		column46
				.setModel("CTRL_UNIT.CTRL_UNIT_CODE");
		column47 = new com.borland.dx.dataset.Column();
		column47
				.setModel("CTRL_UNIT.CTRL_UNIT_NAME");
		column48 = new com.borland.dx.dataset.Column();
		column48.setVisible(0);
		column48
				.setModel("SYS_UNIT.RECRUITABLE");
		column49 = new com.borland.dx.dataset.Column();
		column49
				.setPickList(new com.borland.dx.dataset.PickListDescriptor(
						booleanDataSet, new String[] { "CODE" },
						new String[] { "DESCRIPTION" },
						new String[] { "RECRUITABLE" }, "DESCRIPTION", true));
		column49
				.setModel("SYS_CODE_DESC.RECRUITABLE_DESC");
		column50 = new com.borland.dx.dataset.Column();
		column50.setVisible(0);
		column50
				.setModel("SYS_UNIT.SHARED");
		column51 = new com.borland.dx.dataset.Column();
		column51
				.setPickList(new com.borland.dx.dataset.PickListDescriptor(
						booleanDataSet, new String[] { "CODE" },
						new String[] { "DESCRIPTION" },
						new String[] { "SHARED" }, "DESCRIPTION", true));
		column51
				.setModel("SYS_CODE_DESC.SHARED_DESC");
		column52 = new com.borland.dx.dataset.Column();
		column52
				.setModel("SYS_UNIT.INPUT_CODE");
		column53 = new com.borland.dx.dataset.Column();
		column53
				.setModel("SYS_UNIT.SEQ_NUM");
		column41 = new com.borland.dx.dataset.Column();
		column41.setVisible(0);
		column41
				.setModel("SYS_UNIT.UNIT_STATUS");
		column42 = new com.borland.dx.dataset.Column();
		column42
				.setPickList(new com.borland.dx.dataset.PickListDescriptor(
						unitStatusDataSet, new String[] { "CODE" },
						new String[] { "DESCRIPTION" },
						new String[] { "UNIT_STATUS" }, "DESCRIPTION", true));
		column42
				.setModel("SYS_CODE_DESC.UNIT_STATUS_DESC");
		// The column8 variable is reassigned to a new Column for REMARKS; deptStatusDataSet keeps
		// the earlier object.
		column8 = new com.borland.dx.dataset.Column();
		column8
				.setModel("SYS_UNIT.REMARKS");

		// Column order of the department rows; SelectAction's record format follows it.
		deptDataSet.setColumns(new com.borland.dx.dataset.Column[] { column9,
				column10, column11, column43, column44, column12, column13,
				column14, column15, column16, column17, column18, column19,
				column20, column21, column26, column27, column28, column29,
				column30, column31, column32, column33, column34, column35,
				column36, column37, column38, column39, column40, column50,
				column51, column45, column46, column47, column48, column49,
				column52, column53, column41, column42, column22, column23,
				column24, column25, column8 });
		deptDataSet.open();
		deptAttrDataSet = new com.borland.dx.dataset.StorageDataSet();
		// This load listener passes attribute rows into the property panel.
		deptAttrDataSet.addLoadListener(new DeptAttrDataSetLoadListener());
		column54 = new com.borland.dx.dataset.Column();
		column54.setModel("DEPT_ATTR.ATTR_TYPE");
		column55 = new com.borland.dx.dataset.Column();
		column55.setModel("DEPT_ATTR.ATTR_VAL");
		deptAttrDataSet.setColumns(new com.borland.dx.dataset.Column[] {
				column54, column55 });
		deptAttrDataSet.open();
		this.setTitle(DataModel.getDefault().getCaption("DEPARTMENT"));
		this.addInternalFrameListener(new ThisInternalFrameListener());
		this.setIconifiable(true);
		this.setClosable(true);
		this.setResizable(true);
		this.setMaximizable(true);

		getContentPane().setLayout(new BorderLayout());

		toolBar = new JToolBar(DataModel.getDefault().getCaption(
		"TOOL_BAR"));
		getContentPane().add(toolBar, "North");

		// The select button comes first, followed by a separator; updateActionStates hides the
		// component right after it.
		selectButton = new JButton();
		selectButton.setAction(selectAction);
		selectButton.setText("");
		toolBar.add(selectButton);

		toolBar.addSeparator();

		closeButton = new JButton();
		closeButton.setAction(closeAction);
		closeButton.setText("");
		toolBar.add(closeButton);

		toolBar.addSeparator();

		refreshButton = new JButton();
		refreshButton.setAction(refreshAction);
		refreshButton.setText("");
		toolBar.add(refreshButton);

		toolBar.addSeparator();

		saveButton = new JButton();
		saveButton.setAction(saveAction);
		saveButton.setText("");
		toolBar.add(saveButton);

		cancelButton = new JButton();
		cancelButton.setAction(cancelAction);
		cancelButton.setText("");
		toolBar.add(cancelButton);

		toolBar.addSeparator();

		newItemButton = new JButton();
		newItemButton.setAction(newItemAction);
		newItemButton.setText("");
		toolBar.add(newItemButton);

		newSubItemButton = new JButton();
		newSubItemButton.setAction(newSubItemAction);
		newSubItemButton.setText("");
		toolBar.add(newSubItemButton);

		deleteButton = new JButton();
		deleteButton.setAction(deleteItemAction);
		deleteButton.setText("");
		toolBar.add(deleteButton);

		splitPane = new javax.swing.JSplitPane();
		getContentPane().add(splitPane, "Center");

		leftPanel = new javax.swing.JPanel();
		leftPanel.setBorder(new javax.swing.border.TitledBorder(null, DataModel.getDefault().getCaption(
				"STRUCTURE"), javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION,
				javax.swing.border.TitledBorder.DEFAULT_POSITION, null, null));
		leftPanel.setLayout(new BorderLayout());
		splitPane.setLeftComponent(leftPanel);

		treeScrollPane = new javax.swing.JScrollPane();
		leftPanel.add(treeScrollPane);

		deptTree = new javax.swing.JTree();
		deptTree.addTreeSelectionListener(new ListTreeTreeSelectionListener());
		// With the root hidden, top-level departments appear as the first row level.
		deptTree.setRootVisible(false);
		deptTree.setVisibleRowCount(5);
		treeScrollPane.setViewportView(deptTree);
		// The preferred size comes from the tree's viewport height: twice that height wide and
		// four times it tall.
		treeScrollPane.setPreferredSize(new Dimension(
				deptTree.getPreferredScrollableViewportSize().height * 2,
				deptTree.getPreferredScrollableViewportSize().height * 4));

		rightPanel = new javax.swing.JPanel();
		rightPanel.setLayout(new BorderLayout());
		splitPane.setRightComponent(rightPanel);

		contentPanel = new javax.swing.JPanel();
		contentPanel.setBorder(new javax.swing.border.TitledBorder(null, DataModel.getDefault().getCaption(
				"CONTENT"), javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION,
				javax.swing.border.TitledBorder.DEFAULT_POSITION, null, null));
		java.awt.GridBagLayout gridBagLayout = new java.awt.GridBagLayout();
		// Zero entries hold label and field pairs and the 5-pixel entries are gaps. For example, a
		// label at column 1 and its field at 2 are followed by a gap at 3 before the next pair at
		// 4 and 5.
		gridBagLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
		gridBagLayout.rowHeights = new int[] { 5, 5, 5, 5 };
		contentPanel.setLayout(gridBagLayout);
		rightPanel.add(contentPanel);

		deptCodeLabel = new javax.swing.JLabel();
		deptCodeLabel.setText(DataModel.getDefault().getLabel(
				"DEPARTMENT.DEPT_CODE"));
		contentPanel.add(deptCodeLabel,
				new java.awt.GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.WEST,
						java.awt.GridBagConstraints.NONE,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));

		deptCodePanel = new javax.swing.JPanel();
		deptCodePanel.setLayout(new BorderLayout());
		contentPanel.add(deptCodePanel,
				new java.awt.GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
						java.awt.GridBagConstraints.CENTER,
						java.awt.GridBagConstraints.HORIZONTAL,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));

		// Bound to DEPT_CODE, the column with the unit picker; enableRecordFields enables it with
		// the field only on a new row.
		deptCodeFindButton = new com.borland.dbswing.JdbButton();
		deptCodeFindButton.setDataSet(deptDataSet);
		deptCodeFindButton.setColumnName("DEPT_CODE");
		deptCodeFindButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
		deptCodeFindButton.setIcon(new ImageIcon(this.getClass()
						.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
		deptCodePanel.add(deptCodeFindButton, java.awt.BorderLayout.EAST);

		deptCodeField = new com.borland.dbswing.JdbTextField();
		deptCodeField.setColumns(8);
		deptCodeField.setDataSet(deptDataSet);
		deptCodeField.setColumnName("DEPT_CODE");
		deptCodePanel.add(deptCodeField);

		deptNumLabel = new javax.swing.JLabel();
		// activeCaption marks required fields: the six coloured labels match the columns
		// validateRow checks.
		deptNumLabel.setForeground(java.awt.SystemColor.activeCaption);
		deptNumLabel.setText(DataModel.getDefault().getLabel(
				"DEPARTMENT.DEPT_NUM"));
		contentPanel.add(deptNumLabel,
				new java.awt.GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.WEST,
						java.awt.GridBagConstraints.NONE,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));

		deptNumField = new com.borland.dbswing.JdbTextField();
		deptNumField.setColumns(8);
		deptNumField.setDataSet(deptDataSet);
		deptNumField
				.setColumnName("DEPT_NUM");
		contentPanel.add(deptNumField,
				new java.awt.GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
						java.awt.GridBagConstraints.CENTER,
						java.awt.GridBagConstraints.HORIZONTAL,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));

		deptNameLabel = new javax.swing.JLabel();
		deptNameLabel.setForeground(java.awt.SystemColor.activeCaption);
		deptNameLabel.setText(DataModel.getDefault().getLabel(
				"DEPARTMENT.DEPT_NAME"));
		contentPanel.add(deptNameLabel,
				new java.awt.GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.WEST,
						java.awt.GridBagConstraints.NONE,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));

		deptNameField = new com.borland.dbswing.JdbTextField();
		deptNameField.setColumns(16);
		deptNameField.setDataSet(deptDataSet);
		deptNameField
				.setColumnName("DEPT_NAME");
		contentPanel.add(deptNameField,
				new java.awt.GridBagConstraints(8, 0, 1, 1, 1.0, 0.0,
						java.awt.GridBagConstraints.CENTER,
						java.awt.GridBagConstraints.HORIZONTAL,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));

		tabbedPane = new javax.swing.JTabbedPane();
		contentPanel.add(tabbedPane,
				new java.awt.GridBagConstraints(1, 2, 8, 1, 1.0, 1.0,
						java.awt.GridBagConstraints.WEST,
						java.awt.GridBagConstraints.BOTH,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));

		basicInfoPanel = new javax.swing.JPanel();
		java.awt.GridBagLayout gridBagLayout1 = new java.awt.GridBagLayout();
		gridBagLayout1.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
		gridBagLayout1.rowHeights = new int[] { 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5 };
		basicInfoPanel.setLayout(gridBagLayout1);
		tabbedPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"),
				null, basicInfoPanel, null);

		licTypeLabel = new javax.swing.JLabel();
		licTypeLabel.setText(DataModel.getDefault().getLabel(
				"SYS_CODE_DESC.LIC_TYPE_DESC"));
		basicInfoPanel.add(licTypeLabel,
				new java.awt.GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.WEST,
						java.awt.GridBagConstraints.NONE,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));

		licTypeCombo = new com.borland.dbswing.JdbComboBox();
		// The combos are bound to description columns, and their pick lists write the codes.
		licTypeCombo.setDataSet(deptDataSet);
		licTypeCombo
				.setColumnName("LIC_TYPE_DESC");
		licTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
		basicInfoPanel.add(licTypeCombo,
				new java.awt.GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.CENTER,
						java.awt.GridBagConstraints.HORIZONTAL,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));

		licNumLabel = new javax.swing.JLabel();
		licNumLabel.setText(DataModel.getDefault().getLabel(
				"SYS_UNIT.LIC_NUM"));
		basicInfoPanel.add(licNumLabel,
				new java.awt.GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.WEST,
						java.awt.GridBagConstraints.NONE,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));

		licNumField = new com.borland.dbswing.JdbTextField();
		licNumField.setDataSet(deptDataSet);
		licNumField
				.setColumnName("LIC_NUM");
		basicInfoPanel.add(licNumField,
				new java.awt.GridBagConstraints(5, 1, 1, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.CENTER,
						java.awt.GridBagConstraints.HORIZONTAL,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));

		ctrlUnitCodeLabel = new javax.swing.JLabel();
		basicInfoPanel.add(ctrlUnitCodeLabel,
				new java.awt.GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.WEST,
						java.awt.GridBagConstraints.NONE,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));
		ctrlUnitCodeLabel.setText(DataModel.getDefault().getLabel(
				"CTRL_UNIT.CTRL_UNIT_CODE"));

		ctrlUnitCodeField = new com.borland.dbswing.JdbTextField();
		basicInfoPanel.add(ctrlUnitCodeField,
				new java.awt.GridBagConstraints(2, 3, 1, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.CENTER,
						java.awt.GridBagConstraints.HORIZONTAL,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));
		// The controlling unit fields are read-only; enableRecordFields compares CTRL_UNIT_ID with
		// the current OWNER_ID.
		ctrlUnitCodeField.setEditable(false);
		ctrlUnitCodeField.setDataSet(deptDataSet);
		ctrlUnitCodeField
				.setColumnName("CTRL_UNIT_CODE");

		ctrlUnitNameLabel = new javax.swing.JLabel();
		basicInfoPanel.add(ctrlUnitNameLabel,
				new java.awt.GridBagConstraints(4, 3, 1, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.WEST,
						java.awt.GridBagConstraints.NONE,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));
		ctrlUnitNameLabel.setText(DataModel.getDefault().getLabel(
				"CTRL_UNIT.CTRL_UNIT_NAME"));

		ctrlUnitNameField = new com.borland.dbswing.JdbTextField();
		basicInfoPanel.add(ctrlUnitNameField,
				new java.awt.GridBagConstraints(5, 3, 1, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.CENTER,
						java.awt.GridBagConstraints.HORIZONTAL,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));
		ctrlUnitNameField.setEditable(false);
		ctrlUnitNameField.setDataSet(deptDataSet);
		ctrlUnitNameField
				.setColumnName("CTRL_UNIT_NAME");

		recruitableLabel = new javax.swing.JLabel();
		recruitableLabel.setForeground(java.awt.SystemColor.activeCaption);
		recruitableLabel.setText(DataModel.getDefault().getLabel(
				"SYS_CODE_DESC.RECRUITABLE_DESC"));
		basicInfoPanel.add(recruitableLabel,
				new java.awt.GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.WEST,
						java.awt.GridBagConstraints.NONE,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));

		recruitableCombo = new com.borland.dbswing.JdbComboBox();
		recruitableCombo.setDataSet(deptDataSet);
		recruitableCombo
				.setColumnName("RECRUITABLE_DESC");
		recruitableCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
		basicInfoPanel.add(recruitableCombo,
				new java.awt.GridBagConstraints(2, 5, 1, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.CENTER,
						java.awt.GridBagConstraints.HORIZONTAL,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));

		sharedLabel = new javax.swing.JLabel();
		sharedLabel.setText(DataModel.getDefault().getLabel(
				"SYS_CODE_DESC.SHARED_DESC"));
		sharedLabel.setForeground(java.awt.SystemColor.activeCaption);
		basicInfoPanel.add(sharedLabel,
				new java.awt.GridBagConstraints(4, 5, 1, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.WEST,
						java.awt.GridBagConstraints.NONE,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));

		sharedCombo = new com.borland.dbswing.JdbComboBox();
		sharedCombo.setDataSet(deptDataSet);
		sharedCombo
				.setColumnName("SHARED_DESC");
		sharedCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
		basicInfoPanel.add(sharedCombo,
				new java.awt.GridBagConstraints(5, 5, 1, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.CENTER,
						java.awt.GridBagConstraints.HORIZONTAL,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));

		inputCodeLabel = new javax.swing.JLabel();
		inputCodeLabel.setText(DataModel.getDefault().getLabel(
				"SYS_UNIT.INPUT_CODE"));
		basicInfoPanel.add(inputCodeLabel,
				new java.awt.GridBagConstraints(1, 7, 1, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.WEST,
						java.awt.GridBagConstraints.NONE,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));

		inputCodeField = new com.borland.dbswing.JdbTextField();
		inputCodeField.setColumns(8);
		inputCodeField.setDataSet(deptDataSet);
		inputCodeField
				.setColumnName("INPUT_CODE");
		basicInfoPanel.add(inputCodeField,
				new java.awt.GridBagConstraints(2, 7, 1, 1, 1.0, 0.0,
						java.awt.GridBagConstraints.CENTER,
						java.awt.GridBagConstraints.HORIZONTAL,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));

		seqNumLabel = new javax.swing.JLabel();
		seqNumLabel.setText(DataModel.getDefault().getLabel(
				"SYS_UNIT.SEQ_NUM"));
		basicInfoPanel.add(seqNumLabel,
				new java.awt.GridBagConstraints(4, 7, 1, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.WEST,
						java.awt.GridBagConstraints.NONE,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));

		seqNumField = new com.borland.dbswing.JdbTextField();
		seqNumField.setColumns(8);
		seqNumField.setDataSet(deptDataSet);
		seqNumField
				.setColumnName("SEQ_NUM");
		basicInfoPanel.add(seqNumField,
				new java.awt.GridBagConstraints(5, 7, 1, 1, 1.0, 0.0,
						java.awt.GridBagConstraints.CENTER,
						java.awt.GridBagConstraints.HORIZONTAL,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));

		unitStatusLabel = new javax.swing.JLabel();
		unitStatusLabel.setForeground(java.awt.SystemColor.activeCaption);
		unitStatusLabel.setText(DataModel.getDefault().getLabel(
				"SYS_CODE_DESC.UNIT_STATUS_DESC"));
		basicInfoPanel.add(unitStatusLabel,
				new java.awt.GridBagConstraints(1, 9, 1, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.WEST,
						java.awt.GridBagConstraints.NONE,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));

		unitStatusCombo = new com.borland.dbswing.JdbComboBox();
		unitStatusCombo.setDataSet(deptDataSet);
		unitStatusCombo
				.setColumnName("UNIT_STATUS_DESC");
		unitStatusCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
		basicInfoPanel.add(unitStatusCombo,
				new java.awt.GridBagConstraints(2, 9, 1, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.CENTER,
						java.awt.GridBagConstraints.HORIZONTAL,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));

		basicFillPanel = new javax.swing.JPanel();
		basicFillPanel.setLayout(new java.awt.BorderLayout());
		basicInfoPanel.add(basicFillPanel,
				new java.awt.GridBagConstraints(1, 10, 5, 1, 0.0, 1.0,
						java.awt.GridBagConstraints.CENTER,
						java.awt.GridBagConstraints.BOTH,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));

		contactPanel = new javax.swing.JPanel();
		java.awt.GridBagLayout gridBagLayout2 = new java.awt.GridBagLayout();
		gridBagLayout2.rowHeights = new int[] { 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5 };
		gridBagLayout2.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
		contactPanel.setLayout(gridBagLayout2);
		tabbedPane.addTab(DataModel.getDefault().getCaption("CONTACT_INFO"),
				null, contactPanel, null);

		telNumLabel = new javax.swing.JLabel();
		telNumLabel.setText(DataModel.getDefault().getLabel(
				"SYS_UNIT.TEL_NUM"));
		contactPanel.add(telNumLabel,
				new java.awt.GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.WEST,
						java.awt.GridBagConstraints.NONE,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));

		telNumField = new com.borland.dbswing.JdbTextField();
		telNumField.setDataSet(deptDataSet);
		telNumField.setColumnName("TEL_NUM");
		telNumField.setColumns(8);
		contactPanel.add(telNumField,
				new java.awt.GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
						java.awt.GridBagConstraints.CENTER,
						java.awt.GridBagConstraints.HORIZONTAL,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));

		faxNumLabel = new javax.swing.JLabel();
		faxNumLabel.setText(DataModel.getDefault().getLabel(
				"SYS_UNIT.FAX_NUM"));
		contactPanel.add(faxNumLabel,
				new java.awt.GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.WEST,
						java.awt.GridBagConstraints.NONE,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));

		faxNumField = new com.borland.dbswing.JdbTextField();
		faxNumField.setDataSet(deptDataSet);
		faxNumField
				.setColumnName("FAX_NUM");
		faxNumField.setColumns(8);
		contactPanel.add(faxNumField,
				new java.awt.GridBagConstraints(5, 1, 1, 1, 1.0, 0.0,
						java.awt.GridBagConstraints.CENTER,
						java.awt.GridBagConstraints.HORIZONTAL,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));

		emailAddrLabel = new javax.swing.JLabel();
		emailAddrLabel.setText(DataModel.getDefault().getLabel(
				"SYS_UNIT.EMAIL_ADDR"));
		contactPanel.add(emailAddrLabel,
				new java.awt.GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.WEST,
						java.awt.GridBagConstraints.NONE,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));

		emailAddrField = new com.borland.dbswing.JdbTextField();
		emailAddrField.setDataSet(deptDataSet);
		emailAddrField
				.setColumnName("EMAIL_ADDR");
		contactPanel.add(emailAddrField,
				new java.awt.GridBagConstraints(2, 3, 1, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.CENTER,
						java.awt.GridBagConstraints.HORIZONTAL,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));

		websiteLabel = new javax.swing.JLabel();
		websiteLabel.setText(DataModel.getDefault().getLabel(
				"SYS_UNIT.WEBSITE"));
		contactPanel.add(websiteLabel,
				new java.awt.GridBagConstraints(4, 3, 1, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.WEST,
						java.awt.GridBagConstraints.NONE,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));

		websiteField = new com.borland.dbswing.JdbTextField();
		websiteField.setDataSet(deptDataSet);
		websiteField
				.setColumnName("WEBSITE");
		contactPanel.add(websiteField,
				new java.awt.GridBagConstraints(5, 3, 1, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.CENTER,
						java.awt.GridBagConstraints.HORIZONTAL,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));

		provinceLabel = new javax.swing.JLabel();
		provinceLabel.setText(DataModel.getDefault().getLabel(
				"SYS_PRSNL.PROVINCE"));
		contactPanel.add(provinceLabel,
				new java.awt.GridBagConstraints(4, 5, 1, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.WEST,
						java.awt.GridBagConstraints.NONE,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));

		provinceField = new com.borland.dbswing.JdbTextField();
		provinceField.setDataSet(deptDataSet);
		provinceField
				.setColumnName("PROVINCE");
		contactPanel.add(provinceField,
				new java.awt.GridBagConstraints(5, 5, 1, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.CENTER,
						java.awt.GridBagConstraints.HORIZONTAL,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));

		cityLabel = new javax.swing.JLabel();
		cityLabel.setText(DataModel.getDefault().getLabel(
				"SYS_PRSNL.CITY"));
		contactPanel.add(cityLabel,
				new java.awt.GridBagConstraints(1, 7, 1, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.WEST,
						java.awt.GridBagConstraints.NONE,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));

		cityField = new com.borland.dbswing.JdbTextField();
		cityField.setDataSet(deptDataSet);
		cityField.setColumnName("CITY");
		contactPanel.add(cityField,
				new java.awt.GridBagConstraints(2, 7, 1, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.CENTER,
						java.awt.GridBagConstraints.HORIZONTAL,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));

		districtLabel = new javax.swing.JLabel();
		districtLabel.setText(DataModel.getDefault().getLabel(
				"SYS_PRSNL.DISTRICT"));
		contactPanel.add(districtLabel,
				new java.awt.GridBagConstraints(4, 7, 1, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.WEST,
						java.awt.GridBagConstraints.NONE,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));

		districtField = new com.borland.dbswing.JdbTextField();
		districtField.setDataSet(deptDataSet);
		districtField
				.setColumnName("DISTRICT");
		contactPanel.add(districtField,
				new java.awt.GridBagConstraints(5, 7, 1, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.CENTER,
						java.awt.GridBagConstraints.HORIZONTAL,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));

		addressLabel = new javax.swing.JLabel();
		addressLabel.setText(DataModel.getDefault().getLabel(
				"SYS_UNIT.ADDRESS"));
		contactPanel.add(addressLabel,
				new java.awt.GridBagConstraints(1, 9, 1, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.WEST,
						java.awt.GridBagConstraints.NONE,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));

		addressPanel = new javax.swing.JPanel();
		addressPanel.setLayout(new java.awt.BorderLayout());
		contactPanel.add(addressPanel,
				new java.awt.GridBagConstraints(2, 9, 4, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.CENTER,
						java.awt.GridBagConstraints.HORIZONTAL,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));

		// Address field plus a find button bound to ADDRESS, which opens the address editor.
		addressField = new com.borland.dbswing.JdbTextField();
		addressField.setDataSet(deptDataSet);
		addressField
				.setColumnName("ADDRESS");
		addressPanel.add(addressField);

		addressFindButton = new com.borland.dbswing.JdbButton();
		addressFindButton.setDataSet(deptDataSet);
		addressFindButton.setColumnName("ADDRESS");
		addressFindButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
		addressFindButton.setIcon(new ImageIcon(this.getClass()
						.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
		addressPanel.add(addressFindButton, java.awt.BorderLayout.EAST);

		postcodeLabel = new javax.swing.JLabel();
		postcodeLabel.setText(DataModel.getDefault().getLabel(
				"SYS_UNIT.POSTCODE"));
		contactPanel.add(postcodeLabel,
				new java.awt.GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.WEST,
						java.awt.GridBagConstraints.NONE,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));

		postcodeField = new com.borland.dbswing.JdbTextField();
		postcodeField.setDataSet(deptDataSet);
		postcodeField
				.setColumnName("POSTCODE");
		contactPanel.add(postcodeField,
				new java.awt.GridBagConstraints(2, 5, 1, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.CENTER,
						java.awt.GridBagConstraints.HORIZONTAL,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));

		lmCodeLabel = new javax.swing.JLabel();
		lmCodeLabel.setText(DataModel.getDefault().getLabel(
				"LM.LM_CODE"));
		contactPanel.add(lmCodeLabel,
				new java.awt.GridBagConstraints(1, 11, 1, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.WEST,
						java.awt.GridBagConstraints.NONE,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));

		lmCodePanel = new javax.swing.JPanel();
		lmCodePanel.setLayout(new java.awt.BorderLayout());
		contactPanel.add(lmCodePanel,
				new java.awt.GridBagConstraints(2, 11, 1, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.CENTER,
						java.awt.GridBagConstraints.HORIZONTAL,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));

		lmCodeField = new com.borland.dbswing.JdbTextField();
		lmCodeField.setDataSet(deptDataSet);
		lmCodeField
				.setColumnName("LM_CODE");
		lmCodePanel.add(lmCodeField);

		// Bound to LM_CODE, the column with the personnel picker.
		lmCodeFindButton = new com.borland.dbswing.JdbButton();
		lmCodeFindButton.setDataSet(deptDataSet);
		lmCodeFindButton.setColumnName("LM_CODE");
		lmCodeFindButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
		lmCodeFindButton.setIcon(new ImageIcon(this.getClass()
						.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
		lmCodePanel.add(lmCodeFindButton, java.awt.BorderLayout.EAST);

		lmNameLabel = new javax.swing.JLabel();
		lmNameLabel.setText(DataModel.getDefault().getLabel(
				"LM.LM_NAME"));
		contactPanel.add(lmNameLabel,
				new java.awt.GridBagConstraints(4, 11, 1, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.WEST,
						java.awt.GridBagConstraints.NONE,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));

		lmNameField = new com.borland.dbswing.JdbTextField();
		// LM_NAME is filled by the line-manager validator, not typed.
		lmNameField.setEditable(false);
		lmNameField.setDataSet(deptDataSet);
		lmNameField
				.setColumnName("LM_NAME");
		contactPanel.add(lmNameField,
				new java.awt.GridBagConstraints(5, 11, 1, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.CENTER,
						java.awt.GridBagConstraints.HORIZONTAL,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));

		contactFillPanel = new javax.swing.JPanel();
		contactFillPanel.setLayout(new java.awt.BorderLayout());
		contactPanel.add(contactFillPanel,
				new java.awt.GridBagConstraints(1, 12, 5, 1, 0.0, 1.0,
						java.awt.GridBagConstraints.CENTER,
						java.awt.GridBagConstraints.BOTH,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));

		deptInfoPanel = new javax.swing.JPanel();
		java.awt.GridBagLayout gridBagLayout4 = new java.awt.GridBagLayout();
		gridBagLayout4.rowHeights = new int[] { 5, 0, 5, 0, 5 };
		gridBagLayout4.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
		deptInfoPanel.setLayout(gridBagLayout4);
		tabbedPane.addTab(MessageFormat.format(
				DataModel.getDefault().getCaption("INFO_OF"),
				DataModel.getDefault().getCaption("DEPARTMENT")),
				null, deptInfoPanel, null);

		deptStatusLabel = new javax.swing.JLabel();
		deptStatusLabel.setForeground(java.awt.SystemColor.activeCaption);
		deptStatusLabel.setText(DataModel.getDefault().getLabel(
				"SYS_CODE_DESC.DEPT_STATUS_DESC"));
		deptInfoPanel.add(deptStatusLabel,
				new java.awt.GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.WEST,
						java.awt.GridBagConstraints.NONE,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));

		deptStatusCombo = new com.borland.dbswing.JdbComboBox();
		deptStatusCombo.setDataSet(deptDataSet);
		deptStatusCombo
				.setColumnName("DEPT_STATUS_DESC");
		deptStatusCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
		deptInfoPanel.add(deptStatusCombo,
				new java.awt.GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
						java.awt.GridBagConstraints.CENTER,
						java.awt.GridBagConstraints.HORIZONTAL,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));

		deptLvlLabel = new javax.swing.JLabel();
		deptLvlLabel.setText(DataModel.getDefault().getLabel(
				"DEPARTMENT.DEPT_LVL"));
		deptInfoPanel.add(deptLvlLabel,
				new java.awt.GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.WEST,
						java.awt.GridBagConstraints.NONE,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));

		deptLvlField = new com.borland.dbswing.JdbTextField();
		deptLvlField.setColumns(8);
		// The level is read-only; addNewItem derives it from the parent.
		deptLvlField.setEditable(false);
		deptLvlField.setDataSet(deptDataSet);
		deptLvlField
				.setColumnName("DEPT_LVL");
		deptInfoPanel.add(deptLvlField,
				new java.awt.GridBagConstraints(5, 1, 1, 1, 1.0, 0.0,
						java.awt.GridBagConstraints.CENTER,
						java.awt.GridBagConstraints.HORIZONTAL,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));

		manNumLabel = new javax.swing.JLabel();
		manNumLabel.setText(DataModel.getDefault().getLabel(
				"MAN.MAN_NUM"));
		deptInfoPanel.add(manNumLabel,
				new java.awt.GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.WEST,
						java.awt.GridBagConstraints.NONE,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));

		manNumPanel = new javax.swing.JPanel();
		manNumPanel.setLayout(new java.awt.BorderLayout());
		deptInfoPanel.add(manNumPanel,
				new java.awt.GridBagConstraints(2, 3, 1, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.CENTER,
						java.awt.GridBagConstraints.HORIZONTAL,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));

		manNumField = new com.borland.dbswing.JdbTextField();
		manNumPanel.add(manNumField);
		manNumField.setDataSet(deptDataSet);
		manNumField.setColumnName("MAN_NUM");

		// Manager picker button. Like manNumField, it is excluded from the ownership check in
		// enableRecordFields.
		manNumFindButton = new com.borland.dbswing.JdbButton();
		manNumFindButton.setColumnName("MAN_NUM");
		manNumFindButton.setDataSet(deptDataSet);
		manNumFindButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
		manNumFindButton.setIcon(new ImageIcon(this.getClass()
						.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
		manNumPanel.add(manNumFindButton, java.awt.BorderLayout.AFTER_LINE_ENDS);

		manNameLabel = new javax.swing.JLabel();
		manNameLabel.setText(DataModel.getDefault().getLabel(
				"MAN.MAN_NAME"));
		deptInfoPanel.add(manNameLabel,
				new java.awt.GridBagConstraints(4, 3, 1, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.CENTER,
						java.awt.GridBagConstraints.NONE,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));

		manNameField = new com.borland.dbswing.JdbTextField();
		manNameField.setColumns(8);
		// MAN_NAME is filled by the manager validator.
		manNameField.setEditable(false);
		manNameField.setDataSet(deptDataSet);
		manNameField
				.setColumnName("MAN_NAME");
		deptInfoPanel.add(manNameField,
				new java.awt.GridBagConstraints(5, 3, 1, 1, 1.0, 0.0,
						java.awt.GridBagConstraints.CENTER,
						java.awt.GridBagConstraints.HORIZONTAL,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));

		deptStatusFillPanel = new javax.swing.JPanel();
		deptInfoPanel.add(deptStatusFillPanel,
				new java.awt.GridBagConstraints(2, 4, 1, 1, 0.0, 1.0,
						java.awt.GridBagConstraints.CENTER,
						java.awt.GridBagConstraints.NONE,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));

		deptBizPanel = new javax.swing.JPanel();
		deptBizPanel.setLayout(new BorderLayout());
		tabbedPane.addTab(DataModel.getDefault().getCaption(
				"DEPARTMENT.DEPT_BIZ"), null, deptBizPanel, null);

		bizScrollPane = new javax.swing.JScrollPane();
		deptBizPanel.add(bizScrollPane);

		deptBizArea = new com.borland.dbswing.JdbTextArea();
		bizScrollPane.setViewportView(deptBizArea);
		deptBizArea.setDataSet(deptDataSet);
		deptBizArea
				.setColumnName("DEPT_BIZ");
		deptBizArea.setRows(3);

		// applyInitialData removes this tab when no attribute definitions exist.
		propertyPanel = new javax.swing.JPanel();
		tabbedPane.addTab(MessageFormat.format(
				DataModel.getDefault().getCaption("PROPERTY_OF"),
				DataModel.getDefault().getCaption("DEPARTMENT")),
				null, propertyPanel, null);
		java.awt.GridBagLayout gridBagLayout11 = new java.awt.GridBagLayout();
		gridBagLayout11.rowHeights = new int[] { 5, 0, 5 };
		gridBagLayout11.columnWidths = new int[] { 5, 0, 5 };
		propertyPanel.setLayout(gridBagLayout11);

		propertyListPanel = new com.jalratro.workbench.panelbase.PropertyListPanel();
		propertyPanel.add(propertyListPanel,
				new java.awt.GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
						java.awt.GridBagConstraints.CENTER,
						java.awt.GridBagConstraints.BOTH,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));

		propertyFillPanel = new javax.swing.JPanel();
		propertyPanel.add(propertyFillPanel,
				new java.awt.GridBagConstraints(1, 2, 1, 1, 1.0, 1.0,
						java.awt.GridBagConstraints.CENTER,
						java.awt.GridBagConstraints.BOTH,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));

		remarksPanel = new javax.swing.JPanel();
		remarksPanel.setLayout(new BorderLayout());
		tabbedPane.addTab(DataModel.getDefault().getCaption(
				"DEPARTMENT.REMARKS"), null, remarksPanel, null);

		remarksArea = new com.borland.dbswing.JdbTextArea();
		remarksArea
				.setColumnName("REMARKS");
		remarksArea.setDataSet(deptDataSet);
		remarksPanel.add(remarksArea);

		// Status bar: the object labels on the west, the worker area in the center, and the
		// operator and update time on the east.
		southPanel = new javax.swing.JPanel();
		southPanel.setLayout(new BorderLayout());
		getContentPane().add(southPanel, "South");

		southWestPanel = new javax.swing.JPanel();
		southPanel.add(southWestPanel, "West");

		// updateEditState toggles this label and newObjectLabel while a new row is in edit.
		extendObjectLabel = new javax.swing.JLabel();
		extendObjectLabel.setText(MessageFormat.format(
				DataModel.getDefault().getCaption("EXTEND_OBJECT"),
				DataModel.getDefault().getCaption("SYS_UNIT")));
		southWestPanel.add(extendObjectLabel);

		newObjectLabel = new javax.swing.JLabel();
		newObjectLabel.setText(MessageFormat.format(
				DataModel.getDefault().getCaption("NEW_OBJECT"),
				DataModel.getDefault().getCaption("SYS_UNIT")));
		southWestPanel.add(newObjectLabel);

		// Handed to wireWorker.attachDesktop at first open.
		southCenterPanel = new javax.swing.JPanel();
		southPanel.add(southCenterPanel);

		southEastPanel = new javax.swing.JPanel();
		java.awt.GridBagLayout gridBagLayout12 = new java.awt.GridBagLayout();
		gridBagLayout12.rowHeights = new int[] { 5, 0, 5 };
		gridBagLayout12.columnWidths = new int[] { 5, 0, 0, 5, 0, 5, 0, 0, 5 };
		southEastPanel.setLayout(gridBagLayout12);
		southPanel.add(southEastPanel, "East");

		oprLabel = new javax.swing.JLabel();
		oprLabel.setText(DataModel.getDefault().getLabel(
				"OPR"));
		southEastPanel.add(oprLabel,
				new java.awt.GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.CENTER,
						java.awt.GridBagConstraints.NONE,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));

		oprCodeLabel = new com.borland.dbswing.JdbLabel();
		oprCodeLabel.setDataSet(deptDataSet);
		oprCodeLabel
				.setColumnName("OPR_CODE");
		southEastPanel.add(oprCodeLabel,
				new java.awt.GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.CENTER,
						java.awt.GridBagConstraints.NONE,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));

		oprNameLabel = new com.borland.dbswing.JdbLabel();
		oprNameLabel.setDataSet(deptDataSet);
		oprNameLabel
				.setColumnName("OPR_NAME");
		southEastPanel.add(oprNameLabel,
				new java.awt.GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.CENTER,
						java.awt.GridBagConstraints.NONE,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));

		updTimeLabel = new javax.swing.JLabel();
		updTimeLabel.setText(DataModel.getDefault().getLabel(
				"DEPARTMENT.UPD_TIME"));
		southEastPanel.add(updTimeLabel,
				new java.awt.GridBagConstraints(6, 1, 1, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.CENTER,
						java.awt.GridBagConstraints.NONE,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));

		updTimeValue = new com.borland.dbswing.JdbLabel();
		updTimeValue.setDataSet(deptDataSet);
		updTimeValue
				.setColumnName("UPD_TIME");
		southEastPanel.add(updTimeValue,
				new java.awt.GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
						java.awt.GridBagConstraints.CENTER,
						java.awt.GridBagConstraints.NONE,
						new java.awt.Insets(0, 0, 0, 0), 0, 0));
	}

}
