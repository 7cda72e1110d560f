/*
 * Lets a user pick one or more product class records in a modal dialog. A caller blocks in a
 * static select method until the dialog closes, then gets the chosen rows as a RecordSet, or null.
 * On first open, a background worker runs prepareData to fetch price permissions, lookup code
 * tables and parameters; its hook then applies them through prepared and prepareConditions.
 * RefreshAction then queries the ProductClass service with the bound tree, the user's simple or
 * advanced filter, a sort and a row cap, and loads the result into listDataSet, which a local
 * shield panel can narrow further without a new query. In stepping mode the arrow buttons move
 * rows between listDataSet and prodClsDataSet and Select returns the whole selected list;
 * otherwise Select returns the highlighted rows, and showStatus recomputes buttons and counts
 * after every change.
 */
package com.jalratro.crosslink.product.document.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowFilterResponse;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.ProductCategoryFrame;
import com.jalratro.crosslink.product.config.client.ProductCategoryHelper;
import com.jalratro.crosslink.product.config.client.SpecGroupHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.intf.ProductClass;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.condutil.SortItem;
import com.jalratro.econnect.condutil.SortList;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.KeyStrokeHelper;
import com.jalratro.workbench.clientutil.SortItemsHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysPersonnelSelectDialog;
import com.jalratro.workbench.panelbase.ConditionTreePanel;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.panelbase.SortListPanel;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.ButtonGroup;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * The action objects are created as field initializers, which run before the constructor body
 * calls createDialog. They reach the buttons, tables and data sets only when fired, and by then
 * initialize() has assigned all of them.
 */
public class ProductClassSelectDialog extends JDialog {
	/**
	 * The "<" action copies the highlighted rows of the search list into the selected list, which
	 * is laid out to the west of the search list. It acts only when its own button fires it, so
	 * binding it to any other source would do nothing.
	 */
	private class MoveLeftAction extends AbstractAction {
		MoveLeftAction() {
			super("<", null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Comparing the event source with selectProdClsButton ties this action to that one
			// button; the list table's double-click handler calls selectOrDeleteOne directly
			// instead of going through this action.
			if (e.getSource().equals(selectProdClsButton)) {
				selectOrDeleteOne(listTable, prodClsDataSet);
			}
		}
	}

	private MoveLeftAction moveleftAction = new MoveLeftAction();

	/**
	 * The "<<" action moves every row the search table currently shows into the selected list,
	 * reusing the single-row move after highlighting all rows.
	 */
	private class MoveAllLeftAction extends AbstractAction {
		MoveAllLeftAction() {
			super("<<", null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (e.getSource().equals(selectAllProdClsButton)) {
				selectOrDeleteAll(listTable, prodClsDataSet);
			}
		}
	}

	private MoveAllLeftAction moveAllLeftAction = new MoveAllLeftAction();

	/**
	 * The ">" action returns the highlighted rows of the selected list to the search list and
	 * removes them from prodClsDataSet.
	 */
	private class MoveRightAction extends AbstractAction {
		MoveRightAction() {
			super(">", null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (e.getSource().equals(unselectProdClsButton)) {
				selectOrDeleteOne(prodClsTable, listDataSet);
			}
		}
	}

	private MoveRightAction moveRightAction = new MoveRightAction();

	/**
	 * The ">>" action empties the selected list back into the search list. Codes that are already
	 * in the search list are not added a second time, but they are still deleted from the selected
	 * list, so no row ends up in both lists.
	 */
	private class MoveAllRightAction extends AbstractAction {
		MoveAllRightAction() {
			super(">>", null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			if (e.getSource().equals(unselectAllProdClsButton)) {
				selectOrDeleteAll(prodClsTable, listDataSet);
			}
		}
	}

	private MoveAllRightAction moveAllRightAction = new MoveAllRightAction();

	/**
	 * Closing here leaves selections at the null that select() stored before showing the dialog,
	 * so the caller sees the same result as when the window is closed.
	 */
	private class CancelAction extends AbstractAction {
		CancelAction() {
			super(DataModel.getDefault().getCaption("CANCEL"), null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			dispose();
		}
	}

	private CancelAction cancelAction = new CancelAction();

	/**
	 * Switching stepping on shows the selected-list panel and hides Select All, because stepping
	 * selects through the move buttons instead of table highlight. The dialog is repacked and
	 * recentred, clipped to the screen size, because the extra panel changes its width.
	 */
	private class AdvancedSelectAction extends AbstractAction {
		AdvancedSelectAction() {
			super(DataModel.getDefault().getCaption("STEPPING"), null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// isStepping is the single flag that the Select action, both mouse listeners and
			// showStatus read to decide whether the search list's highlight or the selected list's
			// rows make up the result.
			if (advancedSelectCheck.isSelected()) {
				selProdClsPanel.setVisible(true);
				isStepping = true;
				markAllButton.setVisible(false);
				markAllButton.setEnabled(false);
			} else {
				selProdClsPanel.setVisible(false);
				isStepping = false;
				markAllButton.setVisible(true);
				markAllButton.setEnabled(true);
			}

			// pack() resizes the dialog to the preferred sizes of its visible parts, so showing or
			// hiding the west panel grows or shrinks the window width.
			pack();

			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			Dimension dialogSize = getSize();

			// Only the local Dimension returned by getSize is clipped; the window keeps its packed
			// size, and the clipped values only keep the centring offset from going negative.
			// Example: screen width 1280 and a packed width of 1400 gives x = (1280 - 1280) / 2 =
			// 0, not -60.
			if (dialogSize.height > screenSize.height)
				dialogSize.height = screenSize.height;
			if (dialogSize.width > screenSize.width)
				dialogSize.width = screenSize.width;

			setLocation((screenSize.width - dialogSize.width) / 2, (screenSize.height - dialogSize.height) / 2);

			// Select's enablement now depends on a different list, so the button states are
			// recomputed right after the mode switch.
			showStatus();
		}
	}

	private AdvancedSelectAction advancedSelectAction = new AdvancedSelectAction();

	/**
	 * Highlights every row the search table shows. showStatus enables it only when the dialog is
	 * multi-select and listDataSet holds rows, and the stepping switch also hides it.
	 */
	private class MarkAllAction extends AbstractAction {
		MarkAllAction() {
			super(DataModel.getDefault().getCaption("SELECT_ALL"), null);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			listTable.selectAll();
		}
	}

	private MarkAllAction markAllAction = new MarkAllAction();

	private class SelectAction extends AbstractAction {
		SelectAction() {
			super(DataModel.getDefault().getCaption("SELECT"), null);
		}

		/**
		 * In stepping mode the result is every row of the selected list; otherwise it is the rows
		 * highlighted in the list table. selections stays null (the caller's "cancelled" result)
		 * when nothing is taken, since the method returns before dispose only on an empty
		 * selection.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			if (isStepping) {
				// An empty selected list selects nothing and leaves the dialog open.
				if (prodClsDataSet.rowCount() <= 0)
					return;
				// The result's column layout is taken from prodClsDataSet's metadata, so callers
				// receive the same columns as the list structure defined in initialize().
				RecordFormat format = new RecordFormat("@");

				DataSetHelper.saveMetaToRecordFormat(prodClsDataSet, format);

				selections = new RecordSet(format);
				selections.setTrace(false);

				// One DataRow buffer is refilled by getDataRow for each index and written into a
				// new Record before the next index overwrites the buffer.
				DataRow row = new DataRow(prodClsDataSet);

				for (int i = 0; i < prodClsDataSet.rowCount(); i++) {

					prodClsDataSet.getDataRow(i, row);

					Record record = new Record(format);

					DataSetHelper.saveRowToRecord(row, record);

					selections.append(record);
				}
			} else {
				// getSelectedRow returns -1 when nothing is highlighted, so an empty highlight
				// selects nothing and leaves the dialog open, as in stepping mode.
				if (listTable.getSelectedRow() < 0)
					return;
				// The non-stepping branch builds its format from listDataSet; because
				// prodClsDataSet is a structural clone of it, both branches return records with
				// the same column layout.
				RecordFormat format = new RecordFormat("@");

				DataSetHelper.saveMetaToRecordFormat(listDataSet, format);

				selections = new RecordSet(format);
				selections.setTrace(false);

				DataRow row = new DataRow(listDataSet);

				// Row indexes are read through the table's data set, which is the filtered view of
				// listDataSet, so the indexes match what the user sees after shield filtering.
				for (int rowIndex : listTable.getSelectedRows()) {
					listTable.getDataSet().getDataRow(rowIndex, row);

					Record record = new Record(format);

					DataSetHelper.saveRowToRecord(row, record);

					selections.append(record);
				}
			}
			// dispose() ends the modal setVisible call inside select(), which then returns
			// whatever selections holds at this point.
			dispose();
		}
	}

	private SelectAction selectAction = new SelectAction();

	private class RefreshAction extends AbstractAction {
		RefreshAction() {
			super(DataModel.getDefault().getCaption("REFRESH"), null);
		}

		/**
		 * Rebuilds the list from the server. Simple mode uses the simple panel's tree with no
		 * sort; advanced mode uses the condition and sort panels, whose parse errors are shown and
		 * abort the refresh.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			// Emptying happens before the filters are checked. A refresh refused for a parse error
			// or an empty condition, or dropped because the worker is busy, therefore still leaves
			// the search list empty.
			listDataSet.empty();

			ConditionTree filterTree;
			SortList sortList;

			if (simpleModeRadio.isSelected()) {
				// Simple mode builds its tree from the fields filled in filterSimplePanel and
				// sends an empty SortList, so the server receives no ordering request.
				filterTree = filterSimplePanel.buildFilterTree();

				sortList = new SortList();
			} else {
				try {
					// getTree and getList can throw when the advanced conditions or sort items
					// cannot be turned into a tree or list. The formatted exception is shown and
					// nothing is sent.
					filterTree = conditionTreePanel.getTree();
					sortList = sortListPanel.getList();
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(ProductClassSelectDialog.this, ExceptionFormat.format(ex), getTitle(),
							0);

					return;
				}
			}

			// After empty branches are pruned, a query with no conditions at all is refused, so
			// the server is never asked for an unrestricted list.
			filterTree.shear();

			if (filterTree.getRoot() == null) {
				JOptionPane.showMessageDialog(ProductClassSelectDialog.this,
						DataModel.getDefault().getSentence("MSG_FILTER_CONDITON_IS_REQUIRED"), getTitle(),
						0);

				return;
			}

			// This map is the filter argument that listEr receives. "bound" carries the caller's
			// restrictions that the user cannot edit, "filter" carries the user's conditions,
			// "sort" the ordering, and "maxRows" the spinner's current cap.
			HashMap<String, Object> filter = new HashMap<String, Object>();

			filter.put("bound", boundTree);
			filter.put("filter", filterTree);
			filter.put("sort", sortList);
			filter.put("maxRows", (Integer) maxRowsSpinner.getValue());
			// A refresh requested while the worker is still busy (for example the opening load) is
			// dropped instead of queued.
			if (!worker.isIdle()) {
				return;
			}

			// The local worker captures the map built above and calls the server with the dialog's
			// type and restriction. It only returns the server's data; loading it into the table
			// is left to the Hook installed next.
			class Worker implements WireWorker.Worker {
				private Object filter;

				public Worker(Object filter) {
					this.filter = filter;
				}

				@Override
				public Object work() throws Throwable {
					// data and errMsg are holders passed to listEr. data starts as an empty
					// TransientRecordSet, and its value after the call is returned as the worker's
					// result.
					VariantHolder<Object> data = new VariantHolder<Object>();

					data.value = new TransientRecordSet();

					VariantHolder<String> errMsg = new VariantHolder<String>();

					// A fresh ProductClass stub is made over the default consumer's current
					// session for each refresh.
					ProductClass productClass = new RMIProxy(Consumer.getDefaultConsumer().getSession())
							.newStub(ProductClass.class);

					// listEr signals failure by returning false, with the text in errMsg. Turning
					// that text into a RemoteException makes work() end with an exception instead
					// of a result, so the hook below does not load anything.
					if (!productClass.listEr(type, restriction, filter, data, errMsg)) {
						throw new RemoteException(errMsg.value);
					}

					return data.value;
				}
			}

			// The same worker object that ran the opening load is reused; setWorker and setHook
			// replace what windowOpened installed for that first run.
			worker.setWorker(new Worker(filter));

			class Hook implements WireWorker.Hook {
				@Override
				public void hook(Object value) {
					// The hook clears itself so a later worker run that sets no hook does not
					// reload the list again.
					worker.setHook(null);

					// The cap passed here is the spinner's value when the result arrives. If the
					// spinner is changed while the query runs, this value can differ from the
					// maxRows sent in the filter map.
					DataSetHelper.loadFromRecordSet(listDataSet, (RecordSet) value, true, null,
							(Integer) maxRowsSpinner.getValue());

					// Moving to the first row gives the table a current row after loading; an
					// empty result is skipped.
					if (!listDataSet.isEmpty()) {
						listDataSet.first();
					}

					// prodClsDataSet is given the server's record format the first time the result
					// carries more columns than it has, so rows copied between the two lists line
					// up column for column.
					if (prodClsDataSet.getColumnCount() < listDataSet.getColumnCount()) {
						DataSetHelper.loadMetaFromRecordFormat(prodClsDataSet, ((RecordSet) value).getFormat());
						prodClsDataSet.open();
					}

					showStatus();
				}
			}

			// A new hook is set for every refresh, and each one clears itself when it runs.
			worker.setHook(new Hook());

			// start() runs the worker set above; results reach the list only through the hook.
			worker.start();
		}
	}

	private RefreshAction refreshAction = new RefreshAction();
	private ButtonGroup filterModeGroup = new ButtonGroup();
	private JPanel filterOpPaddingPanel;
	private JRadioButton advancedModeRadio;
	private JRadioButton simpleModeRadio;
	private SortListPanel sortListPanel;
	private ConditionTreePanel conditionTreePanel;
	private JSplitPane filterAdvancedPane;
	private JPanel filterOpPanel;
	private JPanel filterCntPanel;
	private JPanel filterPanel;
	private JPanel listFooterPaddingPanel;
	private JPanel progressPanel;
	private JButton cancelButton;
	private JButton markAllButton;
	private JPanel rightPaddingPanel;
	private JButton selectButton;
	private JPanel leftPanel;
	private StorageDataSet specDataSet;
	private StorageDataSet specGrpDataSet;
	private StorageDataSet colorDataSet;
	private StorageDataSet genderDataSet;
	private StorageDataSet editionDataSet;
	private StorageDataSet brandDataSet;
	private StorageDataSet listDataSet;
	private StorageDataSet booleanDataSet;
	private StorageDataSet uomDataSet;
	private StorageDataSet prodCatDataSet;
	private JButton refreshButton;
	private DataSetFilterPanel filterSimplePanel;
	private JdbTable listTable;
	private TableScrollPane listPane;
	private JPanel rightPanel;
	private JPanel listPanel;

	/**
	 * type and restriction are set only by the selectEr entry points and passed unchanged to
	 * listEr on every refresh; the plain select overloads leave both null.
	 */
	private String type = null;
	private Object restriction = null;
	/**
	 * Starts empty and receives a copy of the caller's tree in select(), then possibly the
	 * active-status condition in prepared(). It is sent as "bound" with each refresh.
	 */
	private ConditionTree boundTree = new ConditionTree();
	/**
	 * Values that seed the simple filter through the initializer installed in prepared(). Null
	 * means only the PROD_STATUS default is applied.
	 */
	private HashMap<String, Object> options = null;
	/**
	 * Read by the opening hook to decide whether a first query runs as soon as the lookup data is
	 * loaded.
	 */
	private boolean refreshWhenOpened = false;
	private JPanel listFooterPanel;
	private JLabel maxRowsLabel;
	private JSpinner maxRowsSpinner;
	private JLabel rowCountLabel;
	private JLabel rowCountDataLabel;
	private DataSetFilterPanel shieldPanel;
	private JPanel selProdClsPanel;
	private JPanel prodClsPanel;
	private TableScrollPane prodClsPane;
	private JdbTable prodClsTable;
	private JPanel prodClsFooterPanel;
	private JPanel prodClsFooterRightPanel;
	private JLabel prodClsRowCountPromptLabel;
	private JLabel prodClsRowCountLabel;
	private JPanel allocProdClsPanel;
	private JButton selectProdClsButton;
	private JButton selectAllProdClsButton;
	private JButton unselectProdClsButton;
	private JButton unselectAllProdClsButton;
	private JCheckBox advancedSelectCheck;

	private StorageDataSet prodClsDataSet;
	/**
	 * True while the stepping check box is on; it chooses which list feeds the result and which
	 * buttons and double clicks are active.
	 */
	private boolean isStepping = false;
	private StorageDataSet mainStyleDataSet;
	private StorageDataSet assisStyleDataSet;
	private StorageDataSet subStyleDataSet;
	private StorageDataSet seasonDataSet;
	private StorageDataSet mktSortDataSet;
	private StorageDataSet mktTypeDataSet;
	private StorageDataSet prodStdDataSet;
	private StorageDataSet prodStatusDataSet;

	/**
	 * Set from the SHIELD_INACTIVE_PRODUCT parameter in prepareData and read in prepared, which
	 * runs after it on the opening hook.
	 */
	private boolean shieldInactiveProduct = false;

	/**
	 * One worker serves both the opening load and every refresh. Its idle check in RefreshAction
	 * keeps two runs from overlapping, and its corrector and resumer keep the buttons current.
	 */
	private com.jalratro.workbench.clientutil.VisibleWireWorker worker = new VisibleWireWorker();
	/**
	 * Guards windowOpened so the opening load is started only until its hook has run.
	 */
	private boolean firstOpened = true;
	/**
	 * Decides the list table's selection mode, whether the stepping check box is shown, and
	 * whether Select All can be enabled.
	 */
	private boolean multiSelect = false;
	/**
	 * The dialog's result. select() clears it before showing the dialog and returns it after the
	 * dialog closes; only the Select action assigns it.
	 */
	private RecordSet selections;
	/**
	 * Starting value of the row-cap spinner. createDialog may replace it with a configured value
	 * limited by the mandatory cap.
	 */
	private static int DEFAULT_MAX_ROWS = 1000;
	/**
	 * The three price flags are filled by permission checks in prepareData. When a flag is false,
	 * prepared hides the matching price column in both tables.
	 */
	private boolean canViewRetailPrice = false;
	private boolean canViewSalesPrice = false;
	private boolean canViewPurchasePrice = false;
	/**
	 * Built from listDataSet's columns in prepared(). It is shared by the condition tree panel and
	 * prepareConditions, which attaches pickers to some of its items, so it must be filled before
	 * prepareConditions runs.
	 */
	private ArrayList<ConditionItem> conditionItems = new ArrayList<ConditionItem>();

	private class ListTableMouseListener extends MouseAdapter {

		/**
		 * A double click either selects and closes, or in stepping mode moves the clicked row to
		 * the selected list; both honour the enabled state of the matching button.
		 */
		@Override
		public void mouseClicked(MouseEvent e) {
			// Going through doClick on the Select button means a disabled Select, for example with
			// no highlighted row, ignores the double click just as it would ignore a press.
			if (!isStepping) {
				if (e.getClickCount() >= 2) {
					if (selectButton.isEnabled()) {
						selectButton.doClick();
					}
				}
			} else if (e.getClickCount() >= 2) {
				// In stepping mode a double click moves the clicked row only while "<" is enabled,
				// which showStatus allows once the search list has rows.
				if (selectProdClsButton.isEnabled()) {
					selectOrDeleteOne(listTable, prodClsDataSet);
				}

			}

		}
	}

	private class ProdClsTableMouseListener extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent e) {
			// Outside stepping mode the selected-list panel is hidden, so double clicks on it are
			// not acted on.
			if (isStepping && e.getClickCount() >= 2) {
				if (unselectProdClsButton.isEnabled()) {
					selectOrDeleteOne(prodClsTable, listDataSet);
				}
			}

		}
	}

	/**
	 * Rows of the list are shown only if they match the shield panel, which filters locally on
	 * data already loaded instead of querying again.
	 */
	private class ListDataSetRowFilterListener implements RowFilterListener {
		@Override
		public void filterRow(ReadRow row, RowFilterResponse response) {
			// Rows accepted with add() stay visible in the search table and count toward its
			// highlights and moves; ignored rows stay in listDataSet but are not shown.
			if (shieldPanel.match(row)) {
				response.add();
			} else {
				response.ignore();
			}
		}
	}

	/**
	 * Entry points for the dialog. Each blocks until the modal dialog closes and returns the
	 * chosen records, or null if it was cancelled or nothing was chosen.
	 */
	public static RecordSet select(Component parent, ConditionTree boundTree, boolean multiSelect,
			boolean refreshWhenOpened) {
		// Plain selection with no extra options, type or restriction.
		return select(parent, boundTree, null, multiSelect, refreshWhenOpened);
	}

	public static RecordSet select(Component parent, ConditionTree boundTree, HashMap<String, Object> options,
			boolean multiSelect, boolean refreshWhenOpened) {
		// Routes to the general overload with type and restriction left null.
		return select(parent, null, null, boundTree, options, multiSelect, refreshWhenOpened);
	}

	public static RecordSet selectEr(Component parent, String type, Object restriction, ConditionTree boundTree,
			boolean multiSelect, boolean refreshWhenOpened) {
		// Typed selection without options; type and restriction reach the server through listEr on
		// every refresh.
		return selectEr(parent, type, restriction, boundTree, null, multiSelect, refreshWhenOpened);
	}

	public static RecordSet selectEr(Component parent, String type, Object restriction, ConditionTree boundTree,
			HashMap<String, Object> options, boolean multiSelect, boolean refreshWhenOpened) {

		// Delegates to the general select; the Er overloads differ only in supplying type and
		// restriction.
		return select(parent, type, restriction, boundTree, options, multiSelect, refreshWhenOpened);
	}

	/**
	 * The owner is resolved by walking up from parent to the nearest Dialog or Frame so the modal
	 * dialog stays on top of the right window; with no such ancestor it is created unowned.
	 */
	public static RecordSet select(Component parent, String type, Object restriction, ConditionTree boundTree,
			HashMap<String, Object> options, boolean multiSelect, boolean refreshWhenOpened) {
		ProductClassSelectDialog dialog;

		// A null parent gives an unowned dialog, and a parent that is itself a Dialog or Frame is
		// used directly as the owner.
		if (parent == null) {
			dialog = new ProductClassSelectDialog();
		} else if (parent instanceof Dialog) {
			dialog = new ProductClassSelectDialog((Dialog) parent);
		} else if (parent instanceof Frame) {
			dialog = new ProductClassSelectDialog((Frame) parent);
		} else {
			Container window = parent.getParent();

			while (window != null && !(window instanceof Dialog || window instanceof Frame)) {
				window = window.getParent();
			}

			if (window != null) {
				if (window instanceof Dialog) {
					dialog = new ProductClassSelectDialog((Dialog) window);
				} else {
					dialog = new ProductClassSelectDialog((Frame) window);
				}
			} else {
				dialog = new ProductClassSelectDialog();
			}
		}

		// With no owner, setLocationRelativeTo(null) centres the dialog on the screen.
		dialog.setLocationRelativeTo(dialog.getParent());

		// The bound tree is copied through marshal/unmarshal so that conditions appended later
		// (the inactive-product restriction) do not change the caller's tree.
		if (boundTree != null)
			dialog.boundTree.unmarshal(boundTree.marshal());

		// These fields are only stored here. They are read later, when the opening hook or a
		// refresh runs after setVisible, so setting them after construction is early enough.
		dialog.type = type;

		dialog.restriction = restriction;

		dialog.options = options;

		dialog.multiSelect = multiSelect;

		// The selection mode has to follow multiSelect because the non-stepping Select returns
		// every highlighted row; single selection limits the result to one record.
		if (multiSelect) {
			dialog.listTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		} else {
			dialog.listTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		}
		// Stepping is offered only with multi-select, since it exists to collect several rows.
		dialog.advancedSelectCheck.setVisible(multiSelect);
		// When the system parameter asks for stepping by default, the check box is clicked
		// programmatically so the advanced-select action runs and lays out the extra panel exactly
		// as a user click would.
		if (multiSelect
				&& BoolStr.getBoolean(SysParameterHelper.getValue("PRODUCT_CLASS_STEPPING_SELECT_BY_DEFAULT"))) {
			dialog.advancedSelectCheck.requestFocus();
			dialog.advancedSelectCheck.doClick();
		}

		// Cleared before showing, so closing the dialog by any route other than Select returns
		// null.
		dialog.selections = null;

		dialog.refreshWhenOpened = refreshWhenOpened;

		// Blocks here because the dialog is modal; selections is filled by the Select action
		// before dispose.
		dialog.setVisible(true);

		return dialog.selections;
	}

	/**
	 * Single place that recomputes button enablement and row counts; called after every load,
	 * move, mode change and worker error or resume, so new state that affects buttons should be
	 * reflected here.
	 */
	private void showStatus() {
		// Example: multi-select in stepping mode with three rows moved and no highlight in the
		// search list gives selectEnabled = true, because the selected-list count replaces the
		// highlight test.
		boolean selectEnabled = listTable.getSelectedRowCount() > 0;
		// In stepping mode Select depends on the selected list having rows, not on a highlight in
		// the search list.
		if (multiSelect && isStepping) {
			selectEnabled = prodClsTable.getRowCount() > 0;
		}
		// Select All needs multi-select and at least one loaded row; with single selection it
		// stays disabled even when the list has rows.
		boolean markAllEnabled = multiSelect && listDataSet.getRowCount() > 0;

		selectAction.setEnabled(selectEnabled);

		markAllAction.setEnabled(markAllEnabled);

		// The move buttons follow each data set's row count and open state, not highlights;
		// selectOrDeleteOne itself returns early when nothing is highlighted.
		if (listDataSet.getRowCount() != 0 && listDataSet.isOpen()) {
			selectProdClsButton.setEnabled(true);
			selectAllProdClsButton.setEnabled(true);
		} else {
			selectProdClsButton.setEnabled(false);
			selectAllProdClsButton.setEnabled(false);
		}

		if (prodClsDataSet.getRowCount() != 0 && prodClsDataSet.isOpen()) {

			unselectProdClsButton.setEnabled(true);
			unselectAllProdClsButton.setEnabled(true);
		} else {
			unselectProdClsButton.setEnabled(false);
			unselectAllProdClsButton.setEnabled(false);
		}

		// Appending an empty string turns each count into the label text.
		rowCountDataLabel.setText(listDataSet.rowCount() + "");
		prodClsRowCountLabel.setText(prodClsDataSet.rowCount() + "");

	}

	/**
	 * The opening work runs only once; firstOpened is cleared in the hook, so a second
	 * windowOpened before the first load finishes would start it again.
	 */
	private class ThisWindowListener extends WindowAdapter {

		@Override
		public void windowOpened(WindowEvent e) {
			if (!firstOpened)
				return;
			// The worker is bound to progressPanel and given the right and left panels before
			// anything is started; the hook, worker, corrector and resumer below are all set
			// before start().
			worker.attachDesktop(getTitle(), 3, progressPanel,
					new Component[] { rightPanel, leftPanel });

			// The corrector and resumer only refresh button states. They stay installed for later
			// refresh runs, while the hook is replaced for each run.
			worker.setCorrector(new WireWorker.Corrector() {
				@Override
				public void correct(Throwable ex) {
					showStatus();
				}
			});

			worker.setResumer(new WireWorker.Resumer() {
				@Override
				public void resume() {
					showStatus();
				}
			});

			worker.setHook(new WireWorker.Hook() {
				@Override
				public void hook(Object value) {
					// firstOpened is cleared before prepared runs, so the opening work is not
					// repeated even when prepared or prepareConditions throws.
					firstOpened = false;
					try {
						// prepared must run first because it fills conditionItems, which
						// prepareConditions then binds pickers to.
						prepared(value);
						prepareConditions();
					} catch (Exception e) {
						// A failure is shown, but it does not stop the optional first refresh or
						// the showStatus call below.
						JOptionPane.showMessageDialog(ProductClassSelectDialog.this, ExceptionFormat.format(e),
								getTitle(), 0);
					}

					// The initial refresh is posted with invokeLater so it runs after this hook
					// returns and the worker is idle; called directly it would be dropped by the
					// busy check in RefreshAction.
					if (refreshWhenOpened) {
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								refreshAction.actionPerformed(new ActionEvent(refreshAction, 0,
										(String) refreshAction.getValue(Action.ACTION_COMMAND_KEY)));
							}
						});
					}

					showStatus();
				}
			});

			// The opening worker only gathers data through prepareData and returns the RecordSet
			// array that the hook above passes to prepared.
			worker.setWorker(new WireWorker.Worker() {
				@Override
				public Object work() throws Throwable {
					return prepareData();
				}
			});

			// Starting the worker here, from windowOpened, means the dialog is already on screen
			// while the lookup data loads.
			worker.start();
		}

	}

	private class SimpleModeRadioActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			// Only one of the two filter editors is visible at a time. RefreshAction picks its
			// source from the radio selection, not from which editor is visible.
			filterSimplePanel.setVisible(true);
			filterAdvancedPane.setVisible(false);
		}
	}

	private class AdvancedModeRadioActionListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			filterSimplePanel.setVisible(false);
			filterAdvancedPane.setVisible(true);
			// The divider is moved after the pane becomes visible, on a later event, because its
			// size is not yet known when made visible; 1.0 gives the whole width to the condition
			// tree.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					filterAdvancedPane.setDividerLocation(1.0);
				}
			});
		}
	}

	/**
	 * Moves the selected rows of jdbTable's data set into target, skipping any PROD_CLS_CODE
	 * already present there, and then removes them from the source. Shared by both directions of
	 * the stepping transfer, so rows are never duplicated between the two lists.
	 */
	private void selectOrDeleteOne(JdbTable jdbTable, DataSet target) {
		// Returning before touching the insert flag means an empty highlight changes neither list.
		if (jdbTable.getSelectedRow() < 0) {
			return;
		}
		// The source is the table's data set, so for the search list the indexes below refer to
		// the shield-filtered view the user sees.
		DataSet source = jdbTable.getDataSet();
		int[] rows = jdbTable.getSelectedRows();
		DataRow sdr = new DataRow(source);
		DataRow tdr = new DataRow(target);
		// prodClsDataSet is created with inserts disabled; insertion is enabled only for the
		// duration of the move and the original flag is restored at the end.
		boolean isEnableInsert = target.isEnableInsert();
		// The original flag is saved first so it can be put back below; listDataSet keeps whatever
		// setting it had.
		if (!isEnableInsert) {
			target.setEnableInsert(true);
		}
		// Duplicates are judged by PROD_CLS_CODE alone. Example: moving codes A and B into a list
		// that already holds B adds only A, yet both rows leave the source.
		DataRow rowLocate = new DataRow(target, new String[] { "PROD_CLS_CODE" });
		for (int rowIndex : rows) {
			source.getDataRow(rowIndex, sdr);
			rowLocate.setString("PROD_CLS_CODE", sdr.getString("PROD_CLS_CODE"));
			if (!target.locate(rowLocate, Locate.FIRST)) {
				sdr.copyTo(tdr);
				target.addRow(tdr);
				// The cursor is moved to the last row of the target after each row is added.
				target.last();
			}
		}
		// Internal row ids are collected before any delete, because deleting shifts the ordinal
		// positions in rows[]; deleting by ordinal would skip or remove the wrong rows once the
		// first one is gone.
		long[] internalRows = new long[rows.length];
		for (int j = 0; j < rows.length; j++) {
			source.goToRow(rows[j]);
			internalRows[j] = source.getInternalRow();
		}
		for (long internalRow : internalRows) {
			source.goToInternalRow(internalRow);
			source.deleteRow();
		}

		// Both data sets are posted after all deletes and inserts, so the two lists are committed
		// together.
		source.post();
		target.post();
		if (!isEnableInsert) {
			target.setEnableInsert(false);
		}
		showStatus();
	}

	/**
	 * Moving everything is done by selecting every row and reusing the single-move path; an empty
	 * table returns early so nothing is posted.
	 */
	private void selectOrDeleteAll(JdbTable jdbTable, DataSet target) {
		// Checking the table's row count first stops selectAll and the move from running on an
		// empty list.
		if (jdbTable.getRowCount() <= 0) {
			return;
		}
		// Highlighting everything and reusing the single-row path keeps duplicate skipping and
		// insert-flag handling in one place.
		jdbTable.selectAll();
		selectOrDeleteOne(jdbTable, target);
	}

	/**
	 * Shared by all constructors. A failure in initialize() or in loading the simple filter
	 * configuration is only printed, so the dialog still opens with whatever was built.
	 */
	private void createDialog() {
		// Bounds give the dialog a size while its components are built; pack() below later resizes
		// it to the preferred layout.
		setBounds(0, 0, 700, 500);

		try {
			initialize();

			// The gaps are set before loadConfig so the loaded panel is laid out with them.
			filterSimplePanel.leftGap = 5;

			filterSimplePanel.bottomGap = 5;

			// The key is the class name with dots replaced by slashes, then "#" and the panel's
			// name, e.g.
			// com/jalratro/crosslink/product/document/client/ProductClassSelectDialog#filterSimplePanel;
			// shieldPanel uses the same scheme with its own name.
			filterSimplePanel.loadConfig(listDataSet, ProductClassSelectDialog.class.getName().replace('.', '/') + "#"
					+ filterSimplePanel.getName());
		} catch (Exception e) {
			e.printStackTrace();
		}

		// This load sits outside the try block, so an exception here leaves the constructor
		// instead of being printed.
		shieldPanel.loadConfig(listDataSet,
				ProductClassSelectDialog.class.getName().replace('.', '/') + "#" + shieldPanel.getName());

		// Changing the shield conditions re-runs the row filter on the table's data set, which
		// calls ListDataSetRowFilterListener for each loaded row; no server query is made.
		shieldPanel.addFilterListener(new DataSetFilterPanel.FilterListener() {
			@Override
			public void filter(ReadRow row) {
				listTable.getDataSet().refilter();
			}
		});

		// A non-numeric or missing MANDATORY_MAX_ROWS leaves the cap at 0, meaning no cap. With a
		// cap, the default is the smaller of DEFAULT_MAX_ROWS and the cap, e.g. a default of 1000
		// and a cap of 500 gives 500, and the spinner is limited to 1..500.
		int mandatoryMaxRows = 0;

		try {
			mandatoryMaxRows = Integer.parseInt(SysParameterHelper.getValue("MANDATORY_MAX_ROWS"));
		} catch (Exception e) {
		}

		// When a cap exists, the DEFAULT_MAX_ROWS parameter is parsed without a try, so a
		// non-numeric value there throws out of the constructor.
		if (mandatoryMaxRows > 0) {
			// DEFAULT_MAX_ROWS is static, so the capped value persists for every later instance of
			// the dialog.
			DEFAULT_MAX_ROWS = Integer.parseInt(SysParameterHelper.getValue("DEFAULT_MAX_ROWS"));

			DEFAULT_MAX_ROWS = Math.min(DEFAULT_MAX_ROWS, mandatoryMaxRows);

			// The spinner's model is a SpinnerNumberModel, so its limits can be changed in place
			// after construction.
			SpinnerNumberModel model = (SpinnerNumberModel) maxRowsSpinner.getModel();

			model.setMinimum(1);

			model.setMaximum(mandatoryMaxRows);
		}

		// DEFAULT_MAX_ROWS has already been reduced to at most the cap, so this value falls within
		// the spinner's limits whenever limits were set.
		maxRowsSpinner.setValue(DEFAULT_MAX_ROWS);

		// pack() runs after the spinner value is set so the preferred sizes include the final
		// editor content.
		pack();

		String defaultHotKeys = SysParameterHelper.getValue("DEFAULT_HOT_KEYS");

		HashMap<String, String> hotKeyMap = new HashMap<String, String>();

		// Hot keys are configured as "KEY=formula" pairs separated by ";". Entries that are empty,
		// lack "=" or end with "=" are skipped; a later duplicate key overrides an earlier one.
		if (defaultHotKeys.length() > 0) {
			// Example: "SL=F5;ES=;X" yields only SL mapped to F5, because "ES=" ends with "=" and
			// "X" has no "=".
			for (String mapping : defaultHotKeys.split(";")) {
				if (mapping.length() == 0 || mapping.indexOf('=') < 0 || mapping.indexOf('=') == mapping.length() - 1) {
					continue;
				}
				int pos = mapping.indexOf('=');
				// Only the first "=" splits the entry, so a formula may itself contain "=".
				hotKeyMap.put(mapping.substring(0, pos), mapping.substring(pos + 1));
			}
		}

		// These three arrays are parallel: index i pairs a hot key name with its default key
		// stroke and its action, so they must be edited together.
		String[] hotKeys = { "SL", "ES" };

		String[] defaultHotKeyFormulas = { "F9", "ESC" };

		Action[] hotKeyActions = { selectAction, cancelAction };

		// Bindings go on the content pane with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so the keys
		// work while focus is on any component inside the dialog.
		InputMap inputMap = ((JComponent) getContentPane()).getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

		ActionMap actionMap = ((JComponent) getContentPane()).getActionMap();

		for (int i = 0; i < hotKeys.length; i++) {
			String key = hotKeys[i];

			String formula = hotKeyMap.get(key);

			KeyStroke ks = KeyStrokeHelper.buildKeyStroke(formula);

			// An unparsable configured formula skips the key; a missing one falls back to the default
			if (ks != null || formula == null) {
				if (ks == null) {
					formula = defaultHotKeyFormulas[i];

					ks = KeyStrokeHelper.buildKeyStroke(formula);
				}

				// The input map sends the key stroke to the hot-key name and the action map sends
				// that name to the action; for index 0, F9 leads to "SL" and then to Select.
				inputMap.put(ks, key);

				actionMap.put(key, hotKeyActions[i]);
			}
		}

		// The help key is registered under this class's name on the root pane.
		HelpManager.getDefault().registerHelpKey(getRootPane(), getClass().getName());

		// With Refresh as the default button, pressing Enter in the dialog runs the query.
		getRootPane().setDefaultButton(refreshButton);
	}

	/**
	 * Default constructor
	 */
	public ProductClassSelectDialog() {
		// With no owner the dialog is tied to no window; select() uses this when it finds no
		// Dialog or Frame ancestor.
		super();

		createDialog();
	}

	/**
	 * Constructor for dialogs with a parent.
	 * 
	 * @param owner
	 *            the parent.
	 */
	public ProductClassSelectDialog(Dialog owner) {
		super(owner);

		createDialog();
	}

	/**
	 * Constructor for dialogs with a parent.
	 * 
	 * @param owner
	 *            the parent.
	 */
	public ProductClassSelectDialog(Frame owner) {
		super(owner);

		createDialog();
	}

	private void initialize() throws Exception {
		// The lookup data sets are created empty. Their rows arrive later from prepared(), but the
		// pick-list columns below already point at them.
		prodCatDataSet = new StorageDataSet();
		uomDataSet = new StorageDataSet();
		booleanDataSet = new StorageDataSet();
		colorDataSet = new StorageDataSet();
		specGrpDataSet = new StorageDataSet();
		specDataSet = new StorageDataSet();
		editionDataSet = new StorageDataSet();
		brandDataSet = new StorageDataSet();
		genderDataSet = new StorageDataSet();
		listDataSet = new StorageDataSet();
		// The row filter listener reads shieldPanel, which is assigned later in this method, so
		// refiltering can only work once initialize() has finished.
		listDataSet.addRowFilterListener(new ListDataSetRowFilterListener());
		mainStyleDataSet = new StorageDataSet();
		assisStyleDataSet = new StorageDataSet();
		subStyleDataSet = new StorageDataSet();
		seasonDataSet = new StorageDataSet();
		mktSortDataSet = new StorageDataSet();
		mktTypeDataSet = new StorageDataSet();
		prodStdDataSet = new StorageDataSet();
		prodStatusDataSet = new StorageDataSet();

		// Columns are identified by their TABLE.COLUMN model strings. Id and code columns that
		// have a readable counterpart are hidden with setVisible(0), and the description or name
		// column is shown instead.
		Column listDataSetProdClsId = new Column();
		listDataSetProdClsId.setVisible(0);
		listDataSetProdClsId.setModel("PROD_CLS.PROD_CLS_ID");

		Column listDataSetProdClsCode = new Column();
		listDataSetProdClsCode.setModel("PROD_CLS.PROD_CLS_CODE");

		Column listDataSetProdName = new Column();
		listDataSetProdName.setModel("PROD_CLS.PROD_NAME");

		Column listDataSetProdCatId = new Column();
		listDataSetProdCatId.setVisible(0);
		listDataSetProdCatId.setModel("PROD_CLS.PROD_CAT_ID");

		Column listDataSetProdCatName = new Column();
		listDataSetProdCatName.setModel("PROD_CAT.PROD_CAT_NAME");

		Column listDataSetBrandId = new Column();
		listDataSetBrandId.setVisible(0);
		listDataSetBrandId.setModel("PROD_CLS.BRAND_ID");

		Column listDataSetBrandName = new Column();
		// Each PickListDescriptor resolves a display value from a lookup set by matching keys;
		// here BRAND_NAME is taken from the brandDataSet row whose BRAND_ID equals this row's
		// BRAND_ID.
		listDataSetBrandName.setPickList(new PickListDescriptor(brandDataSet, new String[] { "BRAND_ID" },
				new String[] { "BRAND_NAME" }, new String[] { "BRAND_ID" }, "BRAND_NAME", true));
		listDataSetBrandName.setModel("BRAND.BRAND_NAME");

		Column listDataSetGender = new Column();
		listDataSetGender.setVisible(0);
		listDataSetGender.setModel("PROD_CLS.GENDER");

		Column listDataSetGenderDesc = new Column();
		// System code descriptions follow one pattern: the lookup set's CODE is matched against
		// this row's code column and its DESCRIPTION is shown, here for GENDER.
		listDataSetGenderDesc.setPickList(new PickListDescriptor(genderDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "GENDER" }, "DESCRIPTION", true));
		listDataSetGenderDesc.setModel("SYS_CODE_DESC.GENDER_DESC");

		Column listDataSetModel = new Column();
		listDataSetModel.setModel("PROD_CLS.MODEL");

		Column listDataSetSubModel = new Column();
		listDataSetSubModel.setModel("PROD_CLS.SUB_MODEL");

		Column listDataSetMainStyle = new Column();
		listDataSetMainStyle.setVisible(0);
		listDataSetMainStyle.setModel("PROD_CLS.MAIN_STYLE");

		Column listDataSetMainStyleDesc = new Column();
		listDataSetMainStyleDesc.setPickList(new PickListDescriptor(mainStyleDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "MAIN_STYLE" }, "DESCRIPTION", true));
		listDataSetMainStyleDesc.setModel("SYS_CODE_DESC.MAIN_STYLE_DESC");

		Column listDataSetAssisStyle = new Column();
		listDataSetAssisStyle.setVisible(0);
		listDataSetAssisStyle.setModel("PROD_CLS.ASSIS_STYLE");

		Column listDataSetAssisStyleDesc = new Column();
		listDataSetAssisStyleDesc.setPickList(new PickListDescriptor(assisStyleDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "ASSIS_STYLE" }, "DESCRIPTION", true));
		listDataSetAssisStyleDesc.setModel("SYS_CODE_DESC.ASSIS_STYLE_DESC");

		Column listDataSetSubStyle = new Column();
		listDataSetSubStyle.setVisible(0);
		listDataSetSubStyle.setModel("PROD_CLS.SUB_STYLE");

		Column listDataSetSubStyleDesc = new Column();
		listDataSetSubStyleDesc.setPickList(new PickListDescriptor(subStyleDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "SUB_STYLE" }, "DESCRIPTION", true));
		listDataSetSubStyleDesc.setModel("SYS_CODE_DESC.SUB_STYLE_DESC");

		Column listDataSetEdition = new Column();
		listDataSetEdition.setVisible(0);
		listDataSetEdition.setModel("PROD_CLS.EDITION");

		Column listDataSetUom = new Column();
		listDataSetUom.setVisible(0);
		listDataSetUom.setModel("PROD_CLS.UOM");

		Column listDataSetUomDesc = new Column();
		// The UOM description column is the only one given an explicit STRING type.
		listDataSetUomDesc.setDataType(Variant.STRING);
		listDataSetUomDesc.setPickList(new PickListDescriptor(uomDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "UOM" }, "DESCRIPTION", true));
		listDataSetUomDesc.setModel("SYS_CODE_DESC.UOM_DESC");

		Column listDataSetQtyDigit = new Column();
		listDataSetQtyDigit.setModel("PROD_CLS.QTY_DIGIT");
		listDataSetQtyDigit.setVisible(0);
		Column listDataSetYearVal = new Column();
		listDataSetYearVal.setModel("PROD_CLS.YEAR_VAL");

		Column listDataSetSeason = new Column();
		listDataSetSeason.setVisible(0);
		listDataSetSeason.setModel("PROD_CLS.SEASON");

		Column listDataSetSeasonDesc = new Column();
		listDataSetSeasonDesc.setPickList(new PickListDescriptor(seasonDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "SEASON" }, "DESCRIPTION", true));
		listDataSetSeasonDesc.setModel("SYS_CODE_DESC.SEASON_DESC");

		Column listDataSetSalesDate = new Column();
		listDataSetSalesDate.setModel("PROD_CLS.SALES_DATE");

		Column listDataSetExpdDate = new Column();
		listDataSetExpdDate.setModel("PROD_CLS.EXPD_DATE");

		Column listDataSetMktSort = new Column();
		listDataSetMktSort.setVisible(0);
		listDataSetMktSort.setModel("PROD_CLS.MKT_SORT");

		Column listDataSetMktSortDesc = new Column();
		listDataSetMktSortDesc.setPickList(new PickListDescriptor(mktSortDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "MKT_SORT" }, "DESCRIPTION", true));
		listDataSetMktSortDesc.setModel("SYS_CODE_DESC.MKT_SORT_DESC");

		Column listDataSetMktType = new Column();
		listDataSetMktType.setVisible(0);
		listDataSetMktType.setModel("PROD_CLS.MKT_TYPE");

		Column listDataSetMktTypeDesc = new Column();
		listDataSetMktTypeDesc.setPickList(new PickListDescriptor(mktTypeDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "MKT_TYPE" }, "DESCRIPTION", true));
		listDataSetMktTypeDesc.setModel("SYS_CODE_DESC.MKT_TYPE_DESC");

		Column masterDataSetLstPrice = new Column();
		masterDataSetLstPrice.setModel("PROD_CLS.LST_PRICE");

		Column listDataSetOutMtrl = new Column();
		listDataSetOutMtrl.setModel("PROD_CLS.OUT_MTRL");

		Column listDataSetInMtrl = new Column();
		listDataSetInMtrl.setModel("PROD_CLS.IN_MTRL");

		Column listDataSetEndOfPdn = new Column();
		listDataSetEndOfPdn.setVisible(0);
		listDataSetEndOfPdn.setModel("PROD_CLS.END_OF_PDN");

		Column listDataSetMfrId = new Column();
		listDataSetMfrId.setVisible(0);
		listDataSetMfrId.setModel("PROD_CLS.MFR_ID");

		Column listDataSetProdStd = new Column();
		listDataSetProdStd.setVisible(0);
		listDataSetProdStd.setModel("PROD_CLS.PROD_STD");

		Column listDataSetProdStdDesc = new Column();
		listDataSetProdStdDesc.setPickList(new PickListDescriptor(prodStdDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "PROD_STD" }, "DESCRIPTION", true));
		listDataSetProdStdDesc.setModel("SYS_CODE_DESC.PROD_STD_DESC");

		Column listDataSetPordGrd = new Column();
		listDataSetPordGrd.setVisible(0);
		listDataSetPordGrd.setModel("PROD_CLS.PROD_GRD");

		Column listDataSetStylistId = new Column();
		listDataSetStylistId.setVisible(0);
		listDataSetStylistId.setModel("PROD_CLS.STYLIST_ID");

		Column listDataSetStylistCode = new Column();
		listDataSetStylistCode.setModel("STYLIST.STYLIST_CODE");

		Column listDataSetStylistName = new Column();
		listDataSetStylistName.setModel("STYLIST.STYLIST_NAME");

		Column listDataSetIsSample = new Column();
		listDataSetIsSample.setVisible(0);
		listDataSetIsSample.setModel("PROD_CLS.IS_SAMPLE");

		Column listDataSetIsSampleDesc = new Column();
		// booleanDataSet, the BOOLEAN code table, supplies the descriptions for six flags:
		// IS_SAMPLE, UID_ADOPTED, MULTI_EDITION, MULTI_COLOR, MULTI_SPEC and STK_ADOPTED.
		listDataSetIsSampleDesc.setPickList(new PickListDescriptor(booleanDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "IS_SAMPLE" }, "DESCRIPTION", true));
		listDataSetIsSampleDesc.setModel("SYS_CODE_DESC.IS_SAMPLE_DESC");

		Column listDataSetSampleNum = new Column();
		listDataSetSampleNum.setModel("PROD_CLS.SAMPLE_NUM");

		Column listDataSetProdLink = new Column();
		listDataSetProdLink.setModel("PROD_CLS.PROD_LINK");

		Column listDataSetInputCode = new Column();
		listDataSetInputCode.setModel("PROD_CLS.INPUT_CODE");

		Column listDataSetShared = new Column();
		listDataSetShared.setVisible(0);
		listDataSetShared.setModel("PROD_CLS.SHARED");

		Column listDataSetUidAdopted = new Column();
		listDataSetUidAdopted.setModel("PROD_CLS.UID_ADOPTED");
		listDataSetUidAdopted.setVisible(0);

		Column listDataSetUidAdoptedDesc = new Column();
		listDataSetUidAdoptedDesc.setModel("SYS_CODE_DESC.UID_ADOPTED_DESC");
		listDataSetUidAdoptedDesc.setPickList(new PickListDescriptor(booleanDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "UID_ADOPTED" }, "DESCRIPTION", true));

		Column listDataSetCtrlUnitId = new Column();
		listDataSetCtrlUnitId.setVisible(0);
		listDataSetCtrlUnitId.setModel("PROD_CLS.CTRL_UNIT_ID");

		Column listDataSetCtrlUnitCode = new Column();
		listDataSetCtrlUnitCode.setModel("CTRL_UNIT.CTRL_UNIT_CODE");

		Column listDataSetCtrlUnitName = new Column();
		listDataSetCtrlUnitName.setModel("CTRL_UNIT.CTRL_UNIT_NAME");

		Column listDataSetSeqNum = new Column();
		listDataSetSeqNum.setModel("PROD_CLS.SEQ_NUM");

		Column listDataSetDescription = new Column();
		listDataSetDescription.setVisible(0);
		listDataSetDescription.setModel("PROD_CLS.DESCRIPTION");

		Column listDataSetMultiEdtion = new Column();
		listDataSetMultiEdtion.setVisible(0);
		listDataSetMultiEdtion.setModel("PROD_CLS.MULTI_EDITION");

		Column listDataSetMultiEdtionDesc = new Column();
		listDataSetMultiEdtionDesc.setPickList(new PickListDescriptor(booleanDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "MULTI_EDITION" }, "DESCRIPTION", true));
		listDataSetMultiEdtionDesc.setModel("SYS_CODE_DESC.MULTI_EDITION_DESC");

		Column listDataSetEditionDesc = new Column();
		listDataSetEditionDesc.setPickList(new PickListDescriptor(editionDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "EDITION" }, "DESCRIPTION", true));
		listDataSetEditionDesc.setModel("SYS_CODE_DESC.EDITION_DESC");

		Column listDataSetMultiColor = new Column();
		listDataSetMultiColor.setVisible(0);
		listDataSetMultiColor.setModel("PROD_CLS.MULTI_COLOR");

		Column listDataSetMultiColorDesc = new Column();
		listDataSetMultiColorDesc.setPickList(new PickListDescriptor(booleanDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "MULTI_COLOR" }, "DESCRIPTION", true));
		listDataSetMultiColorDesc.setModel("SYS_CODE_DESC.MULTI_COLOR_DESC");

		Column listDataSetColorId = new Column();
		listDataSetColorId.setVisible(0);
		listDataSetColorId.setModel("COLOR.COLOR_ID");

		Column listDataSetColorCode = new Column();
		// Colour code and colour name both look up colorDataSet by COLOR_ID, just as spec code,
		// number and name below share specDataSet by SPEC_ID.
		listDataSetColorCode.setPickList(new PickListDescriptor(colorDataSet, new String[] { "COLOR_ID" },
				new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" }, "COLOR_CODE", true));
		listDataSetColorCode.setModel("COLOR.COLOR_CODE");

		Column listDataSetColorName = new Column();
		listDataSetColorName.setPickList(new PickListDescriptor(colorDataSet, new String[] { "COLOR_ID" },
				new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" }, "COLOR_NAME", true));
		listDataSetColorName.setModel("COLOR.COLOR_NAME");

		Column listDataSetMultiSpec = new Column();
		listDataSetMultiSpec.setVisible(0);
		listDataSetMultiSpec.setModel("PROD_CLS.MULTI_SPEC");

		Column listDataSetMultiSpecDesc = new Column();
		listDataSetMultiSpecDesc.setPickList(new PickListDescriptor(booleanDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "MULTI_SPEC" }, "DESCRIPTION", true));
		listDataSetMultiSpecDesc.setModel("SYS_CODE_DESC.MULTI_SPEC_DESC");

		Column listDataSetSpecGrpId = new Column();
		listDataSetSpecGrpId.setVisible(0);
		listDataSetSpecGrpId.setModel("PROD_CLS.SPEC_GRP_ID");

		Column listDataSetSpecGrpName = new Column();
		listDataSetSpecGrpName.setPickList(new PickListDescriptor(specGrpDataSet, new String[] { "SPEC_GRP_ID" },
				new String[] { "SPEC_GRP_NAME" }, new String[] { "SPEC_GRP_ID" }, "SPEC_GRP_NAME", true));
		listDataSetSpecGrpName.setModel("SPEC_GRP.SPEC_GRP_NAME");

		Column listDataSetSpecId = new Column();
		listDataSetSpecId.setVisible(0);
		listDataSetSpecId.setModel("SPEC.SPEC_ID");

		Column listDataSetSpecCode = new Column();
		listDataSetSpecCode.setPickList(new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" },
				new String[] { "SPEC_CODE" }, new String[] { "SPEC_ID" }, "SPEC_CODE", true));
		listDataSetSpecCode.setModel("SPEC.SPEC_CODE");

		Column listDataSetSpecNum = new Column();
		listDataSetSpecNum.setPickList(new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" },
				new String[] { "SPEC_NUM" }, new String[] { "SPEC_ID" }, "SPEC_NUM", true));
		listDataSetSpecNum.setModel("SPEC.SPEC_NUM");

		Column listDataSetSpecName = new Column();
		listDataSetSpecName.setPickList(new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" },
				new String[] { "SPEC_NAME" }, new String[] { "SPEC_ID" }, "SPEC_NAME", true));
		listDataSetSpecName.setModel("SPEC.SPEC_NAME");

		Column listDataSetStkAdopted = new Column();
		listDataSetStkAdopted.setVisible(0);
		listDataSetStkAdopted.setModel("PROD_CLS.STK_ADOPTED");

		Column listDataSetStkAdoptedDesc = new Column();
		listDataSetStkAdoptedDesc.setPickList(new PickListDescriptor(booleanDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "STK_ADOPTED" }, "DESCRIPTION", true));
		listDataSetStkAdoptedDesc.setModel("SYS_CODE_DESC.STK_ADOPTED_DESC");

		Column listDataSetProdStatus = new Column();
		listDataSetProdStatus.setVisible(0);
		listDataSetProdStatus.setModel("PROD_CLS.PROD_STATUS");

		Column listDataSetProdStatusDesc = new Column();
		listDataSetProdStatusDesc.setPickList(new PickListDescriptor(prodStatusDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "PROD_STATUS" }, "DESCRIPTION", true));
		listDataSetProdStatusDesc.setModel("SYS_CODE_DESC.PROD_STATUS_DESC");

		Column listDataSetOprId = new Column();
		listDataSetOprId.setVisible(0);
		listDataSetOprId.setModel("PROD_CLS.OPR_ID");

		Column listDataSetOprCode = new Column();
		listDataSetOprCode.setModel("OPR.OPR_CODE");

		Column listDataSetOprName = new Column();
		listDataSetOprName.setModel("OPR.OPR_NAME");

		Column listDataSetUpdTime = new Column();
		listDataSetUpdTime.setModel("PROD_CLS.UPD_TIME");

		Column listDataSetSalesMode = new Column();
		listDataSetSalesMode.setModel("UNIT_PROD_CLS.SALES_MODE");

		// These three UNIT_PROD_CLS price columns are the ones prepared() may hide, depending on
		// the user's price-view permissions.
		Column listDataSetRtUnitPrice = new Column();
		listDataSetRtUnitPrice.setModel("UNIT_PROD_CLS.RT_UNIT_PRICE");

		Column listDataSetWsUnitPrice = new Column();
		listDataSetWsUnitPrice.setModel("UNIT_PROD_CLS.WS_UNIT_PRICE");

		Column listDataSetPuUnitPrice = new Column();
		listDataSetPuUnitPrice.setModel("UNIT_PROD_CLS.PU_UNIT_PRICE");

		Column listDataSetVenderId = new Column();
		listDataSetVenderId.setVisible(0);
		listDataSetVenderId.setModel("VENDER.VENDER_ID");

		Column listDataSetVenderCode = new Column();
		listDataSetVenderCode.setModel("VENDER.VENDER_CODE");

		Column listDataSetVenderName = new Column();
		listDataSetVenderName.setModel("VENDER.VENDER_NAME");

		// The order of this array is the column order of both tables, since prodClsDataSet is
		// cloned from this structure.
		listDataSet.setColumns(new Column[] { listDataSetProdClsId, listDataSetProdClsCode, listDataSetProdName,
				listDataSetProdCatId, listDataSetProdCatName, listDataSetBrandId, listDataSetBrandName,
				listDataSetGender, listDataSetGenderDesc, listDataSetModel, listDataSetSubModel, listDataSetMainStyle,
				listDataSetMainStyleDesc, listDataSetAssisStyle, listDataSetAssisStyleDesc, listDataSetSubStyle,
				listDataSetSubStyleDesc, listDataSetEdition, listDataSetUom, listDataSetUomDesc, listDataSetQtyDigit,
				listDataSetYearVal, listDataSetSeason, listDataSetSeasonDesc, listDataSetSalesDate, listDataSetExpdDate,
				listDataSetMktSort, listDataSetMktSortDesc, listDataSetMktType, listDataSetMktTypeDesc,
				masterDataSetLstPrice, listDataSetOutMtrl, listDataSetInMtrl, listDataSetEndOfPdn, listDataSetMfrId,
				listDataSetProdStd, listDataSetProdStdDesc, listDataSetPordGrd, listDataSetStylistId,
				listDataSetStylistCode, listDataSetStylistName, listDataSetIsSample, listDataSetIsSampleDesc,
				listDataSetSampleNum, listDataSetProdLink, listDataSetInputCode, listDataSetShared,
				listDataSetCtrlUnitId, listDataSetCtrlUnitCode, listDataSetCtrlUnitName, listDataSetSeqNum,
				listDataSetDescription, listDataSetMultiEdtion, listDataSetMultiEdtionDesc,
				listDataSetEditionDesc, listDataSetMultiColor, listDataSetMultiColorDesc, listDataSetColorId,
				listDataSetColorCode, listDataSetColorName, listDataSetMultiSpec, listDataSetMultiSpecDesc,
				listDataSetSpecGrpId, listDataSetSpecGrpName,listDataSetSpecId, listDataSetSpecCode,
				listDataSetSpecNum, listDataSetSpecName, listDataSetStkAdopted, listDataSetStkAdoptedDesc,
				listDataSetUidAdopted, listDataSetUidAdoptedDesc, listDataSetProdStatus, listDataSetProdStatusDesc,
				listDataSetOprId, listDataSetOprCode, listDataSetOprName, listDataSetUpdTime, listDataSetSalesMode,
				listDataSetRtUnitPrice, listDataSetWsUnitPrice, listDataSetPuUnitPrice, listDataSetVenderId,
				listDataSetVenderCode, listDataSetVenderName });

		// The selected list shares the list's column structure so rows can be copied between them
		// directly; it is read-only, and inserts are enabled only temporarily while moving rows.
		prodClsDataSet = listDataSet.cloneDataSetStructure();
		// Not editable, so the selected list's cells cannot be changed in the table.
		prodClsDataSet.setEditable(false);
		prodClsDataSet.setEnableInsert(false);

		getContentPane().setLayout(new BorderLayout());
		// Modality is what makes select() block inside setVisible until dispose is called.
		setModal(true);
		setTitle(MessageFormat.format(DataModel.getDefault().getCaption("SELECT_OF"),
				DataModel.getDefault().getCaption("PROD_CLS")));
		// The window listener starts the opening load the first time the window is shown.
		addWindowListener(new ThisWindowListener());
		{
			selProdClsPanel = new JPanel();
			GridBagLayout selProdPanelLayout = new GridBagLayout();
			selProdClsPanel.setLayout(selProdPanelLayout);
			// Hidden until the stepping check box is switched on.
			selProdClsPanel.setVisible(false);
			getContentPane().add(selProdClsPanel, BorderLayout.WEST);
			{
				prodClsPanel = new JPanel();
				prodClsPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("SELECTED_LIST"),
						TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
				prodClsPanel.setLayout(new BorderLayout());
				// The selected list takes column 0 with weight 0.5, and the narrow button column
				// sits at column 1 beside the search area.
				selProdClsPanel.add(prodClsPanel, new GridBagConstraints(0, 0, 1, 1, 0.5, 1.0,
						GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
				{
					prodClsPane = new TableScrollPane();
					prodClsPanel.add(prodClsPane, BorderLayout.CENTER);
					{
						prodClsTable = new JdbTable();
						prodClsTable.setName("prodClsTable");
						prodClsTable.addMouseListener(new ProdClsTableMouseListener());
						prodClsTable.setDataSet(prodClsDataSet);
						// Sizes are multiples of the table's row height: 12 rows wide by 20 rows
						// high.
						prodClsPane.setPreferredSize(new Dimension(prodClsTable.getRowHeight() * 12,
								prodClsTable.getRowHeight() * 20));
						prodClsPane.setViewportView(prodClsTable);
					}
					prodClsFooterPanel = new JPanel();
					prodClsFooterPanel.setLayout(new BorderLayout());
					prodClsPanel.add(prodClsFooterPanel, BorderLayout.SOUTH);
					{
						prodClsFooterRightPanel = new JPanel();
						GridBagLayout prodFooterRightPanelLayout = new GridBagLayout();
						// The first and last rows and columns are 5-pixel gaps, and the count
						// prompt and count label sit in row 1 at columns 1 and 2.
						int[] prodFooterRowHeights = new int[3];
						prodFooterRowHeights[0] = 5;
						prodFooterRowHeights[2] = 5;
						prodFooterRightPanelLayout.rowHeights = prodFooterRowHeights;
						int[] prodFooterColumnWidths = new int[4];
						prodFooterColumnWidths[0] = 5;
						prodFooterColumnWidths[3] = 5;
						prodFooterRightPanelLayout.columnWidths = prodFooterColumnWidths;
						prodClsFooterRightPanel.setLayout(prodFooterRightPanelLayout);
						prodClsFooterPanel.add(prodClsFooterRightPanel, BorderLayout.EAST);
						{
							prodClsRowCountPromptLabel = new JLabel();
							prodClsRowCountPromptLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
							prodClsFooterRightPanel.add(prodClsRowCountPromptLabel,
									new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
											GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
						}
						{
							prodClsRowCountLabel = new JLabel();
							prodClsRowCountLabel.setText("0");
							prodClsFooterRightPanel.add(prodClsRowCountLabel,
									new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
											GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
						}
					}
				}
			}
			{
				allocProdClsPanel = new JPanel();
				GridBagLayout allocPrivPanelLayout = new GridBagLayout();
				int[] allocColumnWidths = new int[3];
				allocColumnWidths[0] = 5;
				allocColumnWidths[2] = 5;
				allocPrivPanelLayout.columnWidths = allocColumnWidths;
				// Buttons occupy rows 0, 2, 4 and 6, with 5-pixel gaps at rows 1, 3 and 5 and
				// 5-pixel margins at columns 0 and 2.
				int[] allocRowHeights = new int[7];
				allocRowHeights[1] = 5;
				allocRowHeights[3] = 5;
				allocRowHeights[5] = 5;
				allocPrivPanelLayout.rowHeights = allocRowHeights;
				allocProdClsPanel.setLayout(allocPrivPanelLayout);
				selProdClsPanel.add(allocProdClsPanel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
				{
					selectProdClsButton = new JButton();
					selectProdClsButton.setAction(moveleftAction);
					allocProdClsPanel.add(selectProdClsButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

				}
				{
					selectAllProdClsButton = new JButton();
					selectAllProdClsButton.setAction(moveAllLeftAction);
					allocProdClsPanel.add(selectAllProdClsButton, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{
					unselectProdClsButton = new JButton();
					unselectProdClsButton.setAction(moveRightAction);
					allocProdClsPanel.add(unselectProdClsButton, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
				{
					unselectAllProdClsButton = new JButton();
					unselectAllProdClsButton.setAction(moveAllRightAction);
					allocProdClsPanel.add(unselectAllProdClsButton, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				}
			}

		}
		{
			rightPanel = new JPanel();
			GridBagLayout rightPanelLayout = new GridBagLayout();
			int[] rightColumnWidths = new int[3];
			rightColumnWidths[0] = 5;
			rightColumnWidths[2] = 5;
			rightPanelLayout.columnWidths = rightColumnWidths;
			// Rows 1, 3, 5 and 7 hold Select, Cancel, the stepping box and Select All. Row 6 is a
			// padding panel with weight 1 that pushes Select All to the bottom, and rows 0, 2, 4
			// and 8 are 5-pixel gaps.
			int[] rightRowHeights = new int[9];
			rightRowHeights[0] = 5;
			rightRowHeights[2] = 5;
			rightRowHeights[4] = 5;
			rightRowHeights[6] = 5;
			rightRowHeights[8] = 5;
			rightPanelLayout.rowHeights = rightRowHeights;
			rightPanel.setLayout(rightPanelLayout);
			getContentPane().add(rightPanel, BorderLayout.EAST);
			{
				selectButton = new JButton();
				selectButton.setAction(selectAction);
				rightPanel.add(selectButton, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			}
			{
				cancelButton = new JButton();
				cancelButton.setAction(cancelAction);
				rightPanel.add(cancelButton, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			}

			{
				// The check box is shown by select() only for multi-select dialogs.
				advancedSelectCheck = new JCheckBox();
				advancedSelectCheck.setAction(advancedSelectAction);
				rightPanel.add(advancedSelectCheck, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			}
			{
				rightPaddingPanel = new JPanel();
				rightPanel.add(rightPaddingPanel, new GridBagConstraints(1, 6, 1, 1, 0.0, 1.0,
						GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			}
			{
				markAllButton = new JButton();
				markAllButton.setAction(markAllAction);
				rightPanel.add(markAllButton, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			}
		}
		{
			leftPanel = new JPanel();
			leftPanel.setLayout(new BorderLayout());
			// Added without a constraint, leftPanel takes BorderLayout's centre and fills the
			// space between the west and east panels.
			getContentPane().add(leftPanel);
			{
				filterPanel = new JPanel();
				filterPanel.setBorder(
						new TitledBorder(null, DataModel.getDefault().getCaption("SEARCH_CONDITIONS"),
								TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
				filterPanel.setLayout(new BorderLayout());
				leftPanel.add(filterPanel, BorderLayout.NORTH);
				filterCntPanel = new JPanel();
				GridBagLayout filterCntPanelLayout = new GridBagLayout();
				filterCntPanel.setLayout(filterCntPanelLayout);
				filterPanel.add(filterCntPanel);
				{
					filterSimplePanel = new DataSetFilterPanel();
					filterSimplePanel.setName("filterSimplePanel");

					filterCntPanel.add(filterSimplePanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
							GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
				}
				{
					filterAdvancedPane = new JSplitPane();
					// A resize weight of 0.8 gives 80% of any extra width to the condition tree
					// and 20% to the sort list.
					filterAdvancedPane.setResizeWeight(0.8);
					filterAdvancedPane.setOneTouchExpandable(true);
					filterAdvancedPane.setVisible(false);
					filterCntPanel.add(filterAdvancedPane, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
							GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
					{
						conditionTreePanel = new ConditionTreePanel();
						filterAdvancedPane.setLeftComponent(conditionTreePanel);
					}
					{
						sortListPanel = new SortListPanel();
						filterAdvancedPane.setRightComponent(sortListPanel);
					}
				}
				{
					filterOpPanel = new JPanel();
					GridBagLayout filterOpPanelLayout = new GridBagLayout();
					int[] filterOpColumnWidths = new int[3];
					filterOpColumnWidths[0] = 5;
					filterOpColumnWidths[2] = 5;
					filterOpPanelLayout.columnWidths = filterOpColumnWidths;
					int[] filterOpRowHeights = new int[6];
					filterOpRowHeights[1] = 5;
					filterOpRowHeights[3] = 5;
					filterOpRowHeights[5] = 5;
					filterOpPanelLayout.rowHeights = filterOpRowHeights;
					filterOpPanel.setLayout(filterOpPanelLayout);
					filterPanel.add(filterOpPanel, BorderLayout.EAST);
					{
						refreshButton = new JButton();
						// The refresh button is also placed in the radio button group; that group
						// normally allows only one selected member at a time.
						filterModeGroup.add(refreshButton);
						filterOpPanel.add(refreshButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
								GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
								0));
						refreshButton.setAction(refreshAction);
					}
					{
						simpleModeRadio = new JRadioButton();
						filterModeGroup.add(simpleModeRadio);
						simpleModeRadio.addActionListener(new SimpleModeRadioActionListener());
						// Simple mode is selected at start, matching filterSimplePanel visible and
						// the advanced pane hidden.
						simpleModeRadio.setSelected(true);
						simpleModeRadio.setText(DataModel.getDefault().getCaption("SIMPLE_MODE"));
						filterOpPanel.add(simpleModeRadio, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
								GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
					}
					{
						advancedModeRadio = new JRadioButton();
						filterModeGroup.add(advancedModeRadio);
						advancedModeRadio.addActionListener(new AdvancedModeRadioActionListener());
						advancedModeRadio.setText(DataModel.getDefault().getCaption("ADVANCED_MODE"));
						filterOpPanel.add(advancedModeRadio, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
								GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
					}
					{
						filterOpPaddingPanel = new JPanel();
						filterOpPaddingPanel.setLayout(new BorderLayout());
						filterOpPanel.add(filterOpPaddingPanel, new GridBagConstraints(1, 5, 1, 1, 0.0, 1.0,
								GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
					}
				}
			}
			{
				listPanel = new JPanel();
				listPanel.setLayout(new BorderLayout());
				{
					listFooterPanel = new JPanel();
					listPanel.add(listFooterPanel, BorderLayout.SOUTH);
					{
						GridBagLayout listFooterPanelLayout = new GridBagLayout();
						int[] listFooterRowHeights = new int[3];
						listFooterRowHeights[0] = 5;
						listFooterRowHeights[2] = 5;
						listFooterPanelLayout.rowHeights = listFooterRowHeights;
						int[] listFooterColumnWidths = new int[7];
						listFooterColumnWidths[0] = 5;
						listFooterColumnWidths[3] = 5;
						listFooterColumnWidths[6] = 5;
						listFooterPanelLayout.columnWidths = listFooterColumnWidths;
						listFooterPanel.setLayout(listFooterPanelLayout);
						{
							maxRowsLabel = new JLabel();
							listFooterPanel.add(maxRowsLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
									GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
							maxRowsLabel.setText(DataModel.getDefault().getLabel("MAX_ROWS"));
						}
						{
							// A default JSpinner holds an unbounded integer model; createDialog
							// sets limits only when a mandatory cap exists.
							maxRowsSpinner = new JSpinner();
							((JSpinner.NumberEditor) maxRowsSpinner.getEditor()).getTextField().setColumns(7);

							listFooterPanel.add(maxRowsSpinner, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
									GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
						}
						{
							listFooterPaddingPanel = new JPanel();
							listFooterPaddingPanel.setLayout(new BorderLayout());
							listFooterPanel.add(listFooterPaddingPanel, new GridBagConstraints(3, 1, 1, 1, 1.0, 0.0,
									GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
						}
						{
							rowCountLabel = new JLabel();
							listFooterPanel.add(rowCountLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
									GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
							rowCountLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
						}
						{
							rowCountDataLabel = new JLabel();
							listFooterPanel.add(rowCountDataLabel, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0,
									GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
							rowCountDataLabel.setText("0");
						}
					}
				}
				listPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("LIST"),
						TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
				leftPanel.add(listPanel);
				{
					listPane = new TableScrollPane();
					listPanel.add(listPane);
					{
						listTable = new JdbTable();
						listTable.setName("listTable");
						listTable.addMouseListener(new ListTableMouseListener());
						listTable.setDataSet(listDataSet);
						// The search table is read-only; rows leave it only through the move
						// actions.
						listTable.setEditable(false);
						listPane.setViewportView(listTable);
						// The search list's preferred size is 25 row heights wide by 15 high,
						// larger than the selected list.
						listPane.setPreferredSize(
								new Dimension(listTable.getRowHeight() * 25, listTable.getRowHeight() * 15));
					}
				}
			}
			{
				shieldPanel = new DataSetFilterPanel();
				shieldPanel.setName("shieldPanel");
				leftPanel.add(shieldPanel, BorderLayout.SOUTH);
				shieldPanel.setBorder(
						new TitledBorder(null, DataModel.getDefault().getCaption("SHIELD_CONDITIONS"),
								TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
			}
		}
		// progressPanel starts empty; windowOpened hands it to the worker.
		progressPanel = new JPanel();
		getContentPane().add(progressPanel, BorderLayout.SOUTH);
		progressPanel.setLayout(new BorderLayout());
	}

	/**
	 * Runs on the worker thread before the dialog is usable; it only gathers data and never
	 * touches Swing components, which are filled later by prepared() on the hook. The array layout
	 * is fixed at 19 slots and prepared() reads it by index, so adding, removing or reordering an
	 * entry here requires the same change there.
	 */
	private Object prepareData() throws Exception {
		VariantHolder<String> errMsg = new VariantHolder<String>();
		// Each permission check passes Global.UNKNOWN_ID and reuses one errMsg holder; only the
		// boolean results are kept.
		canViewRetailPrice = SysUserPaHelper.validate(null, "RETAIL_PRICE_VIEW", Global.UNKNOWN_ID, errMsg);
		canViewSalesPrice = SysUserPaHelper.validate(null, "SALES_PRICE_VIEW", Global.UNKNOWN_ID, errMsg);
		canViewPurchasePrice = SysUserPaHelper.validate(null, "PURCHASE_PRICE_VIEW", Global.UNKNOWN_ID, errMsg);

		// Slots 7 and 17 both hold the PROD_STATUS codes, and slots 6 and 8 both hold brands,
		// valid ones and all ones.
		RecordSet[] backData = new RecordSet[19];
		backData[0] = ProductCategoryHelper.getRecordSet();

		backData[1] = SysCodeHelper.getRecordSet("UOM");

		backData[2] = SysCodeHelper.getRecordSet("BOOLEAN");

		backData[3] = ColorHelper.getRecordSet();

		backData[4] = SpecGroupHelper.getRecordSet();

		backData[5] = SpecHelper.getRecordSet();

		backData[6] = BrandHelper.getValidRecordSet();

		backData[7] = SysCodeHelper.getRecordSet("PROD_STATUS");

		// prepared() fills brandDataSet from this slot, the full brand set, not from the
		// valid-only slot 6.
		backData[8] = BrandHelper.getRecordSet();

		backData[9] = SysCodeHelper.getRecordSet("GENDER");

		backData[10] = SysCodeHelper.getRecordSet("EDITION");

		backData[11] = SysCodeHelper.getRecordSet("MAIN_STYLE");

		backData[12] = SysCodeHelper.getRecordSet("ASSIS_STYLE");

		backData[13] = SysCodeHelper.getRecordSet("SUB_STYLE");

		backData[14] = SysCodeHelper.getRecordSet("SEASON");

		backData[15] = SysCodeHelper.getRecordSet("MKT_SORT");

		backData[16] = SysCodeHelper.getRecordSet("PROD_STD");

		backData[17] = SysCodeHelper.getRecordSet("PROD_STATUS");

		backData[18] = SysCodeHelper.getRecordSet("MKT_TYPE");

		// Read here with the other startup data; prepared() acts on it after this method returns.
		shieldInactiveProduct = BoolStr.getBoolean(SysParameterHelper.getValue("SHIELD_INACTIVE_PRODUCT"));
		return backData;
	}

	/**
	 * Runs in the opening hook with the array built by prepareData(); value must be that
	 * RecordSet[19]. Slots 6 and 7 are fetched but not read here, so the index of every slot
	 * loaded below must stay aligned with prepareData().
	 */
	private void prepared(Object value) throws Exception {
		// Price columns are hidden in both data sets because prodClsDataSet is a structural clone
		// taken before the permissions were known; hiding only one would show prices in the other
		// table.
		if (!canViewRetailPrice) {
			listDataSet.getColumn("RT_UNIT_PRICE").setVisible(0);
			prodClsDataSet.getColumn("RT_UNIT_PRICE").setVisible(0);
		}

		if (!canViewSalesPrice) {
			listDataSet.getColumn("WS_UNIT_PRICE").setVisible(0);
			prodClsDataSet.getColumn("WS_UNIT_PRICE").setVisible(0);
		}

		if (!canViewPurchasePrice) {
			listDataSet.getColumn("PU_UNIT_PRICE").setVisible(0);
			prodClsDataSet.getColumn("PU_UNIT_PRICE").setVisible(0);
		}

		// Each lookup set is filled from its slot, after which the pick-list columns defined in
		// initialize() can resolve their descriptions.
		DataSetHelper.loadFromRecordSet(prodCatDataSet, ((RecordSet[]) value)[0]);

		DataSetHelper.loadFromRecordSet(uomDataSet, ((RecordSet[]) value)[1]);

		DataSetHelper.loadFromRecordSet(booleanDataSet, ((RecordSet[]) value)[2]);

		DataSetHelper.loadFromRecordSet(colorDataSet, ((RecordSet[]) value)[3]);

		DataSetHelper.loadFromRecordSet(specGrpDataSet, ((RecordSet[]) value)[4]);

		DataSetHelper.loadFromRecordSet(specDataSet, ((RecordSet[]) value)[5]);

		DataSetHelper.loadFromRecordSet(brandDataSet, ((RecordSet[]) value)[8]);

		DataSetHelper.loadFromRecordSet(genderDataSet, ((RecordSet[]) value)[9]);

		DataSetHelper.loadFromRecordSet(editionDataSet, ((RecordSet[]) value)[10]);

		DataSetHelper.loadFromRecordSet(mainStyleDataSet, ((RecordSet[]) value)[11]);

		DataSetHelper.loadFromRecordSet(assisStyleDataSet, ((RecordSet[]) value)[12]);

		DataSetHelper.loadFromRecordSet(subStyleDataSet, ((RecordSet[]) value)[13]);

		DataSetHelper.loadFromRecordSet(seasonDataSet, ((RecordSet[]) value)[14]);

		DataSetHelper.loadFromRecordSet(mktSortDataSet, ((RecordSet[]) value)[15]);

		DataSetHelper.loadFromRecordSet(prodStdDataSet, ((RecordSet[]) value)[16]);

		DataSetHelper.loadFromRecordSet(prodStatusDataSet, ((RecordSet[]) value)[17]);

		DataSetHelper.loadFromRecordSet(mktTypeDataSet, ((RecordSet[]) value)[18]);

		ArrayList<SortItem> sortItems = new ArrayList<SortItem>();

		// Condition and sort items are derived from listDataSet's columns, after the price columns
		// may have been hidden above.
		ConditionItemsHelper.load(conditionItems, listDataSet, null);

		SortItemsHelper.load(sortItems, listDataSet, null);

		// The same conditionItems list is handed to the panel and later to prepareConditions, so
		// pickers bound there apply to the panel's items.
		conditionTreePanel.setItems(conditionItems);

		sortListPanel.setItems(sortItems);

		// The active-status restriction goes into boundTree, which is sent with every query, so
		// the user's own filter cannot lift it. An existing AND root just gains another child; any
		// other root (a leaf, or an OR joint) is wrapped under a new AND so the added condition
		// narrows the whole bound instead of becoming one alternative of an OR.
		if (shieldInactiveProduct) {
			// A leaf condition requiring PROD_STATUS to equal "A". Example: a caller bound of A OR
			// B becomes AND(A OR B, PROD_STATUS = "A").
			ConditionLeafNode node = new ConditionLeafNode("PROD_STATUS", 22, "=");

			node.setString("A");

			if (boundTree.getRoot() == null) {
				boundTree.setRoot(node);
			} else if (boundTree.getRoot() instanceof ConditionJointNode
					&& ((ConditionJointNode) boundTree.getRoot()).joinType.equals("AND")) {
				boundTree.addChildLast(boundTree.getRoot(), node);
			} else {
				ConditionNode oldRoot = boundTree.getRoot();

				boundTree.setRoot(new ConditionJointNode("AND"));

				boundTree.addChildLast(boundTree.getRoot(), oldRoot);

				boundTree.addChildLast(boundTree.getRoot(), node);
			}

			// With inactive products shielded, the "I" entry and the null entry are removed from
			// the simple filter's status pick list so the user cannot pick a status the bound
			// condition already excludes.
			filterSimplePanel.adjuster = new DataSetFilterPanel.Adjuster() {
				@Override
				public void adjust(DataSet filterDataSet) {
					// The filter data set names the status description column PROD_STATUS$DESC;
					// when it has no such column the adjuster does nothing.
					Column col = filterDataSet.hasColumn("PROD_STATUS$DESC");

					if (col != null) {
						// The rows are deleted from the column's pick-list data set, so the change
						// affects only the choices offered in the simple filter.
						DataSet pickDataSet = col.getPickList().getPickListDataSet();

						DataRow rowLocate = new DataRow(pickDataSet, "CODE");

						rowLocate.setString("CODE", "I");

						if (pickDataSet.locate(rowLocate, Locate.FIRST)) {
							pickDataSet.deleteRow();
						}

						rowLocate.setString("CODE", null);

						if (pickDataSet.locate(rowLocate, Locate.FIRST)) {
							pickDataSet.deleteRow();
						}
					}
				}
			};

			// The adjuster is installed before this call, so the adjustment runs now.
			filterSimplePanel.adjustFilter();
		}

		// The initializer sets the status filter to "A" by default, then lets caller options
		// override individual fields; each value is applied only when the option is non-null and
		// the simple panel actually has that column, so a configuration lacking a column is
		// ignored rather than failing.
		filterSimplePanel.initializer = new DataSetFilterPanel.Initializer() {
			@Override
			public void initialize(DataSet filterDataSet) {
				// Each value is written only when the filter data set has the column, so a saved
				// configuration without a field skips that value instead of failing.
				if (filterSimplePanel.getFilterDataSet().hasColumn("PROD_STATUS") != null) {
					filterDataSet.setString("PROD_STATUS", "A");
				}

				// Each option is cast to String, so callers must put string values under these
				// keys.
				if (options != null) {
					String prodCode = (String) options.get("PROD_CLS_CODE");

					String prodName = (String) options.get("PROD_NAME");

					String prodCatId = (String) options.get("PROD_CAT_ID");

					String inputCode = (String) options.get("INPUT_CODE");

					String brandId = (String) options.get("BRAND_ID");

					String prodStatus = (String) options.get("PROD_STATUS");

					if (prodCode != null && filterSimplePanel.getFilterDataSet().hasColumn("PROD_CLS_CODE") != null) {
						filterDataSet.setString("PROD_CLS_CODE", prodCode);
					}

					if (brandId != null && filterSimplePanel.getFilterDataSet().hasColumn("BRAND_ID") != null) {
						filterDataSet.setString("BRAND_ID", brandId);
					}

					if (prodName != null && filterSimplePanel.getFilterDataSet().hasColumn("PROD_NAME") != null) {
						filterDataSet.setString("PROD_NAME", prodName);
					}

					if (prodCatId != null && filterSimplePanel.getFilterDataSet().hasColumn("PROD_CAT_ID") != null) {
						filterDataSet.setString("PROD_CAT_ID", prodCatId);
					}

					if (inputCode != null && filterSimplePanel.getFilterDataSet().hasColumn("INPUT_CODE") != null) {
						filterDataSet.setString("INPUT_CODE", inputCode);
					}

					// Applied last, so a PROD_STATUS option replaces the "A" default set above.
					if (prodStatus != null && filterSimplePanel.getFilterDataSet().hasColumn("PROD_STATUS") != null) {
						filterDataSet.setString("PROD_STATUS", prodStatus);
					}
				}
			}
		};

		// The initializer is installed before this call, so the defaults and options take effect
		// now.
		filterSimplePanel.initializeFilter();
	}

	/**
	 * Attaches lookup dialogs to the listed condition items in the advanced filter. Each picker
	 * returns a single string when one record is chosen and a String[] when several are, and
	 * reports false (leaving the value untouched) when its dialog is cancelled.
	 */
	private void prepareConditions() {

		// Each of the six item names listed has its own branch below. A picker is attached only to
		// condition items whose names appear here.
		ConditionItemsHelper.bindPicker(conditionItems,
				new String[] { "PROD_CAT_ID", "STYLIST_CODE", "CTRL_UNIT_CODE", "OPR_CODE", "PROD_CLS_CODE",
						"VENDER_CODE" },
				new ConditionValuePickable() {
					@Override
					public boolean pick(ConditionItem item, VariantHolder<Object> value) {
						Object result = null;

						String itemName = item.name;

						// The owner id comes from the consumer environment and is passed to the
						// unit and personnel pickers so they list entries for that owner.
						BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");

						RecordSet rs;

						if (itemName.equals("PROD_CAT_ID")) {
							if ((rs = (new ProductCategoryFrame()).select(ProductClassSelectDialog.this, true,
									false)) != null) {

								int count = rs.recordCount();

								// A count of 0 falls into the else branch and reads record 0, so
								// it relies on the select dialog returning null instead of an
								// empty set when nothing is chosen.
								if (count > 1) {
									String[] tempResult = new String[count];

									for (int i = 0; i < count; i++) {
										tempResult[i] = rs.getRecord(i).getField("PROD_CAT_ID").getString();
									}

									result = tempResult;
								} else {
									// A single record gives a plain string; for example one chosen
									// category gives its id, while two give a String[] holding
									// both ids.
									result = rs.getRecord(0).getField("PROD_CAT_ID").getString();
								}
							}
						} else if (itemName.equals("CTRL_UNIT_CODE")) {
							// The condition item is CTRL_UNIT_CODE, but the unit dialog's records
							// carry the code in UNIT_CODE.
							if ((rs = SysOwnerUnitSelectDialog.select(ProductClassSelectDialog.this, ownerId, null, null,
									true, false)) != null) {
								int count = rs.recordCount();

								if (count > 1) {
									String[] tempResult = new String[count];

									for (int i = 0; i < count; i++) {
										tempResult[i] = rs.getRecord(i).getField("UNIT_CODE").getString();
									}

									result = tempResult;
								} else {
									result = rs.getRecord(0).getField("UNIT_CODE").getString();
								}
							}
						} else if (itemName.equals("STYLIST_CODE")) {
							// Stylists are chosen from the personnel dialog and read from its
							// PRSNL_CODE field.
							if ((rs = SysPersonnelSelectDialog.select(ProductClassSelectDialog.this, null, true,
									false)) != null) {
								int count = rs.recordCount();

								if (count > 1) {
									String[] tempResult = new String[count];

									for (int i = 0; i < count; i++) {
										tempResult[i] = rs.getRecord(i).getField("PRSNL_CODE").getString();
									}

									result = tempResult;
								} else {
									result = rs.getRecord(0).getField("PRSNL_CODE").getString();
								}
							}
						} else if (itemName.equals("OPR_CODE")) {
							// Operators are chosen from the owner's personnel and also read from
							// PRSNL_CODE.
							if ((rs = SysOwnerPersonnelSelectDialog.select(ProductClassSelectDialog.this, ownerId, "US",
									null, true, false)) != null) {
								int count = rs.recordCount();

								if (count > 1) {
									String[] tempResult = new String[count];

									for (int i = 0; i < count; i++) {
										tempResult[i] = rs.getRecord(i).getField("PRSNL_CODE").getString();
									}

									result = tempResult;
								} else {
									result = rs.getRecord(0).getField("PRSNL_CODE").getString();
								}
							}
						} else if (itemName.equals("PROD_CLS_CODE")) {
							// Opens a nested instance of this same dialog, multi-select and
							// without an automatic refresh, to pick product class codes for the
							// condition.
							if ((rs = ProductClassSelectDialog.select(ProductClassSelectDialog.this, null, true,
									false)) != null) {
								int count = rs.recordCount();

								if (count > 1) {
									String[] tempResult = new String[count];

									for (int i = 0; i < count; i++) {
										tempResult[i] = rs.getRecord(i).getField("PROD_CLS_CODE").getString();
									}

									result = tempResult;
								} else {
									result = rs.getRecord(0).getField("PROD_CLS_CODE").getString();
								}
							}
						} else if (itemName.equals("VENDER_CODE")) {
							// Passed false for multi-select, so this picker normally yields a
							// single vendor code.
							if ((rs = SysOwnerUnitSelectDialog.select(ProductClassSelectDialog.this,
									(BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), "VD", null, false,
									false)) != null) {
								int count = rs.recordCount();

								if (count > 1) {
									String[] tempResult = new String[count];

									for (int i = 0; i < count; i++) {
										tempResult[i] = rs.getRecord(i).getField("VENDER_CODE").getString();
									}

									result = tempResult;
								} else {
									result = rs.getRecord(0).getField("VENDER_CODE").getString();
								}
							}
						}

						// The value is set only when a choice was made, so a cancelled picker
						// leaves the condition item's existing value as it was.
						if (result != null) {
							value.value = result;
						}

						if (result != null) {
							return true;
						} else {
							return false;
						}
					}
				});

	}

}
