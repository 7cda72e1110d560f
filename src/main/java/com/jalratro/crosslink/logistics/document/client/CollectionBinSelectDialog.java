/*
 * Modal dialog that lists the bins of one warehouse collection area and returns the chosen rows.
 * The static select builds the dialog, copies in the bounding conditions and blocks in setVisible.
 * refresh asks CollectionArea.listBins on a VisibleWireWorker and loads the answer into a
 * read-only StorageDataSet. find and find next locate rows by a partial, case-insensitive match.
 * The private select copies the selected rows into resultSet and closes the dialog. updateActions
 * keeps the select and find-next buttons in line with the rows and the last search.
 */
package com.jalratro.crosslink.logistics.document.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.logistics.document.intf.CollectionArea;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * Modal picker for the collection bins of one collection area of a warehouse, the counterpart of
 * CollectionAreaSelectDialog. select() blocks until the dialog closes and returns the chosen bins,
 * or null when it was cancelled.
 */
public class CollectionBinSelectDialog extends JDialog {
  /**
   * Read-only list of bins. refresh empties and reloads it, and select reads the chosen rows from
   * it.
   */
  private final StorageDataSet dataSet = new StorageDataSet();
  private final JdbTable listTable = new JdbTable();
  private final DataSetFilterPanel filterPanel = new DataSetFilterPanel();
  private final JPanel southPanel = new JPanel(new BorderLayout());
  private final JPanel centerPanel = new JPanel(new BorderLayout());
  private final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
  private final VisibleWireWorker wireWorker = new VisibleWireWorker();
  /**
   * The dialog's own bounding conditions, rebuilt in select from the caller's marshalled tree.
   * They are sent to the server as "bound" on each refresh.
   */
  private final ConditionTree boundTree = new ConditionTree();
  private final AbstractAction selectAction = new AbstractAction(DataModel.getDefault().getCaption("SELECT")) {
    public void actionPerformed(ActionEvent e) {
      select();
    }
  };
  private final AbstractAction findNextAction = new AbstractAction(DataModel.getDefault().getCaption("NEXT")) {
    public void actionPerformed(ActionEvent e) {
      // Continues the search from the current row with the values set by find. It is enabled only
      // once a search was made.
      dataSet.locate(foundRow, Locate.NEXT | Locate.PARTIAL | Locate.CASE_INSENSITIVE);
    }
  };
  private BigDecimal warehId;
  private BigDecimal areaId;
  private RecordSet resultSet;
  private boolean refreshOnOpen;
  /**
   * The search values of the last find, or null when no search was made or the find dialog was
   * cancelled.
   */
  private DataRow foundRow;

  private CollectionBinSelectDialog(Window owner) {
    // Application-modal, so setVisible(true) in the static select returns only after the dialog is
    // disposed.
    super(owner, Dialog.ModalityType.APPLICATION_MODAL);
    String[] models = {"CLN_BIN.CLN_BIN_ID", "CLN_AREA.CLN_AREA_NUM", "CLN_BIN.CLN_BIN_NUM",
        "CLN_BIN.CLN_BIN_NAME", "CLN_BIN.LOCATION", "CLN_BIN.DESCRIPTION", "CLN_BIN.ACTIVE",
        "CLN_BIN.TASK_DOC_TYPE", "CLN_BIN.TASK_DOC_UNIT_ID", "CLN_BIN.TASK_DOC_NUM"};
    Column[] columns = new Column[models.length];
    for (int i = 0; i < columns.length; i++) {
      columns[i] = new Column();
      columns[i].setModel(models[i]);
      // Id columns such as CLN_BIN_ID and TASK_DOC_UNIT_ID are hidden but kept, so select hands
      // them back with the chosen rows.
      if (models[i].endsWith("_ID")) {
        columns[i].setVisible(0);
      }
    }
    dataSet.setColumns(columns);
    dataSet.setReadOnly(true);
    dataSet.open();
    setTitle(MessageFormat.format(DataModel.getDefault().getCaption("SELECT_OF"),
        DataModel.getDefault().getCaption("CLN_BIN")));
    filterPanel.setName("filterPanel");
    filterPanel.setBorder(new TitledBorder(DataModel.getDefault().getCaption("SEARCH_CONDITIONS")));
    centerPanel.add(filterPanel, BorderLayout.PAGE_START);
    listTable.setEditable(false);
    listTable.setDataSet(dataSet);
    listTable.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        // A double-click selects only while the select action is enabled, that is, while the list
        // has rows.
        if (e.getClickCount() >= 2 && selectAction.isEnabled()) {
          select();
        }
      }
    });
    TableScrollPane tablePane = new TableScrollPane();
    tablePane.setViewportView(listTable);
    // The list area is sized in row heights: 20 wide by 15 high.
    tablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 20, listTable.getRowHeight() * 15));
    tablePane.setBorder(new TitledBorder(DataModel.getDefault().getCaption("LIST")));
    centerPanel.add(tablePane, BorderLayout.CENTER);
    getContentPane().add(centerPanel, BorderLayout.CENTER);
    buttonPanel.add(new JButton(selectAction));
    buttonPanel.add(new JButton(new AbstractAction(DataModel.getDefault().getCaption("SEARCH")) {
      public void actionPerformed(ActionEvent e) {
        find();
      }
    }));
    buttonPanel.add(new JButton(findNextAction));
    buttonPanel.add(new JButton(new AbstractAction(DataModel.getDefault().getCaption("CANCEL")) {
      public void actionPerformed(ActionEvent e) {
        dispose();
      }
    }));
    southPanel.add(buttonPanel, BorderLayout.NORTH);
    getContentPane().add(southPanel, BorderLayout.SOUTH);
    // Restores the filter panel's saved settings under a key made of the class name with slashes,
    // plus '#filterPanel'.
    filterPanel.loadConfig(dataSet, CollectionBinSelectDialog.class.getName().replace('.', '/') + "#"
        + filterPanel.getName());
    // The refresh button is wired to refresh only when the loaded configuration shows it. It then
    // becomes the default button, so Enter lists the bins.
    if (filterPanel.getRefreshButton().isVisible()) {
      filterPanel.getRefreshButton().setAction(new AbstractAction(DataModel.getDefault().getCaption("REFRESH")) {
        public void actionPerformed(ActionEvent e) {
          refresh();
        }
      });
      getRootPane().setDefaultButton(filterPanel.getRefreshButton());
    }
    addWindowListener(new WindowAdapter() {
      public void windowOpened(WindowEvent e) {
        // The worker is attached only once the window is open. It is given the south panel and the
        // center and button panels.
        wireWorker.attachDesktop(getTitle(), 3, southPanel, new Component[] {centerPanel, buttonPanel});
        // With refreshOnOpen, the first listing is queued after the open event. Otherwise the
        // empty list just disables select and find next.
        if (refreshOnOpen) {
          SwingUtilities.invokeLater(() -> refresh());
        } else {
          updateActions();
        }
      }
    });
    pack();
  }

  /**
   * Lets the user pick among the bins of the area that match boundTree (and the filter panel);
   * null when nothing was chosen.
   */
  public static RecordSet select(Component parent, BigDecimal warehId, BigDecimal areaId,
      ConditionTree boundTree, boolean multiSelect, boolean refreshOnOpen) {
    CollectionBinSelectDialog dialog = new CollectionBinSelectDialog(
        parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent));
    dialog.warehId = warehId;
    dialog.areaId = areaId;
    if (boundTree != null) {
      // A null boundTree leaves the dialog's own tree empty.
      dialog.boundTree.unmarshal(boundTree.marshal());
    }
    dialog.listTable.setSelectionMode(multiSelect ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
        : ListSelectionModel.SINGLE_SELECTION);
    dialog.refreshOnOpen = refreshOnOpen;
    dialog.setLocationRelativeTo(parent);
    dialog.setVisible(true);
    // Stays null unless the private select ran, so cancelling or closing the window returns null.
    return dialog.resultSet;
  }

  private void updateActions() {
    selectAction.setEnabled(dataSet.getRowCount() > 0);
    findNextAction.setEnabled(foundRow != null && dataSet.getRowCount() > 0);
  }

  /** Lists the bins again on the worker thread; a request while one runs is dropped. */
  private void refresh() {
    // Returns at once while a listing is still running, so repeated clicks start no second call.
    if (!wireWorker.isIdle()) {
      return;
    }
    final HashMap<String, ConditionTree> criteria = new HashMap<String, ConditionTree>();
    criteria.put("bound", boundTree);
    criteria.put("filter", filterPanel.buildFilterTree());
    // The rows are cleared before the call, so no old bins stay selectable while it runs.
    dataSet.empty();
    wireWorker.setWorker(new WireWorker.Worker() {
      public Object work() throws Throwable {
        VariantHolder<Object> result = new VariantHolder<Object>(new TransientRecordSet());
        VariantHolder<String> message = new VariantHolder<String>();
        // listBins fills result and returns false with message on failure. The RemoteException
        // carries that message to the worker.
        if (!new RMIProxy(Consumer.getDefaultConsumer().getSession())
            .newStub(CollectionArea.class).listBins(warehId, areaId, criteria, result, message)) {
          throw new RemoteException(message.value);
        }
        return result.value;
      }
    });
    wireWorker.setHook(new WireWorker.Hook() {
      public void hook(Object result) {
        // The hook removes itself before loading, so it acts on this listing only.
        wireWorker.setHook(null);
        DataSetHelper.loadFromRecordSet(dataSet, (RecordSet) result, true, null);
        updateActions();
      }
    });
    wireWorker.start();
  }

  /** Finds the first bin whose number, name or task document starts with the text asked for. */
  private void find() {
    // info is null when the find dialog was cancelled. Otherwise info[0] names the column and
    // info[1] the text to match.
    String[] info = new CollectionBinFindDialog(this).find();
    foundRow = null;
    if (info != null) {
      // A one-column DataRow holds the text. The FIRST locate moves the cursor to the first row
      // whose column starts with it, ignoring case.
      foundRow = new DataRow(dataSet, info[0]);
      foundRow.setString(info[0], info[1]);
      dataSet.locate(foundRow, Locate.FIRST | Locate.PARTIAL | Locate.CASE_INSENSITIVE);
    }
    updateActions();
  }

  /** Hands the selected rows back as records with the list's columns and closes the dialog. */
  private void select() {
    // Without a selected row nothing happens and the dialog stays open.
    if (listTable.getSelectedRow() < 0) {
      return;
    }
    RecordFormat format = new RecordFormat("@");
    // The result format copies the list's columns, hidden ids included, so each record matches a
    // row field for field.
    DataSetHelper.saveMetaToRecordFormat(dataSet, format);
    resultSet = new RecordSet(format);
    resultSet.setTrace(false);
    DataRow row = new DataRow(dataSet);
    for (int index : listTable.getSelectedRows()) {
      // Each selected index is read back from the table's data set into the reused row, then
      // copied into a new record.
      listTable.getDataSet().getDataRow(index, row);
      Record record = new Record(format);
      DataSetHelper.saveRowToRecord(row, record);
      resultSet.append(record);
    }
    dispose();
  }
}
