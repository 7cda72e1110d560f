/*
 * Builds an internal frame where the user moves shops from a selectable list into a selected list,
 * then asks the remote ShopCashReturn service to generate with those shop ids and a date range. On
 * first open a background load fills the shop-type code table, which both lists use to show type
 * descriptions, sets default dates from a system parameter and then triggers a refresh. Refresh
 * asks the remote Shop service for shops matching a fixed filter and loads them into the
 * selectable list. The arrow buttons, double clicks and the generate hook move rows between the
 * two StorageDataSets, whose edit listeners keep button states and row counts current. Every
 * remote call goes through one shared VisibleWireWorker, so each action installs its worker and
 * hook before calling start.
 */
package com.jalratro.crosslink.retail.counter.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.retail.counter.intf.ShopCashReturn;
import com.jalratro.crosslink.retail.document.intf.Shop;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.swing.JDatePicker;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUnitPaDialog;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.util.Calendar;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class ShopCashReturnFrame extends FunctionFrame {

  /**
   * Shops offered for selection, shown in the right-hand table. Refresh fills it, and rows move
   * out of it into selectedDataSet and back again.
   */
  private StorageDataSet unselectedDataSet;
  /**
   * Shops chosen for generation, shown in the left-hand table. Its SHOP_ID values make up the
   * SHOP_IDS parameter sent by GenerateAction.
   */
  private StorageDataSet selectedDataSet;
  private JPanel datePadPanel;
  private JPanel southPanel;
  private JDatePicker toDatePicker;
  private JLabel toDateLabel;
  private JDatePicker fromDatePicker;
  private JLabel fromDateLabel;
  private JdbTable unselectedTable;
  private TableScrollPane unselectedScrollPane;
  private JButton moveAllRightButton;
  private JButton moveRightButton;
  private JButton moveAllLeftButton;
  private JButton moveLeftButton;
  private JLabel selectedCountLabel;
  private JLabel selectedCaptionLabel;
  private JPanel selectedFooterPanel;
  private JdbTable selectedTable;
  private JPanel selectablePanel;
  private JLabel unselectedCountLabel;
  private JLabel unselectedCaptionLabel;
  private JPanel unselectedFooterPanel;
  private JPanel transferButtonPanel;
  private TableScrollPane selectedScrollPane;
  private JPanel selectedPanel;
  private JPanel optionPanel;
  private JPanel listsPanel;
  private JPanel centerPanel;
  private JButton generateButton;
  private JButton refreshButton;
  private JButton closeButton;
  private JToolBar toolBar;
  /**
   * Lookup table of shop-type codes and descriptions. It is created before the other data sets
   * because their pick lists refer to it, and it is filled by applyCodeSets after the first load.
   */
  private StorageDataSet shopTypeDataSet;
  /**
   * One worker is shared by the initial load, refresh and generate. Each caller sets its own
   * worker and hook before start, so two of these tasks cannot be set up at the same time.
   */
  private VisibleWireWorker wireWorker = new VisibleWireWorker();
  /**
   * Reused by buildFilterParams, which clears and rebuilds it on every refresh.
   */
  protected ConditionTree filterTree = new ConditionTree();
  /**
   * Stays true until the initial load's hook runs, so later opened events do not repeat the load.
   */
  private boolean firstOpen = true;

  /**
   * While true, updateButtonStates returns at once, which leaves the buttons and count labels
   * unchanged.
   */
  private boolean updatesSuspended = false;

  /**
   * When false, the initial load closes the frame instead of running a refresh.
   */
  protected boolean canView = true;

  protected boolean canInsert = true;

  protected boolean canModify = true;

  protected boolean canDelete = true;

  /**
   * Drives the frame's life cycle: it loads reference data on the first open, stops the worker on
   * close and disposes the enclosing window once the frame has closed.
   */
  private class ThisInternalFrameListener extends InternalFrameAdapter {

    /**
     * Runs loadInitialData on the worker, then applies its result and starts a refresh from the
     * hook. Any failure or resume path closes the frame.
     */
    public void internalFrameOpened(InternalFrameEvent e) {
      if (!firstOpen)
        return;

      // Ties the worker to the desktop with this frame's title and the south panel; the toolbar
      // and center panel are passed along as the components involved.
      wireWorker.attachDesktop(getTitle(), 3, southPanel,
          new Component[] { toolBar, centerPanel });

      // On success, the hook applies the code sets and then either schedules a refresh or closes
      // the frame when viewing is not allowed or applying failed.
      wireWorker.setHook(new WireWorker.Hook() {

        @Override
        public void hook(Object result) {
          // Clears all three callbacks first so that the refresh started next does not inherit
          // this corrector or resumer.
          wireWorker.setHook(null);
          wireWorker.setCorrector(null);
          wireWorker.setResumer(null);

          firstOpen = false;

          boolean next = true;

          try {
            // Loads the SHOP_TYPE record set into shopTypeDataSet. If this throws, for example
            // when the result is not a RecordSet array, the error is shown and the frame closes.
            applyCodeSets(result);
          } catch (Exception e) {
            next = false;

            JOptionPane.showMessageDialog(ShopCashReturnFrame.this, ExceptionFormat.format(e), getTitle(),
                javax.swing.JOptionPane.ERROR_MESSAGE);
          }

          if (canView && next) {
            // The refresh is posted to the event queue instead of being run inside this hook, so
            // this load's callbacks are cleared before the refresh starts the worker again.
            SwingUtilities.invokeLater(new Runnable() {

              public void run() {
                refreshAction.actionPerformed(new ActionEvent(refreshAction, 0,
                    (String) refreshAction.getValue(Action.ACTION_COMMAND_KEY)));
              }
            });
          } else
            fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
        }
      });

      // Receives the Throwable from a failed initial load, clears the callbacks and closes the
      // frame, because the lists cannot be shown without the code data.
      wireWorker.setCorrector(new WireWorker.Corrector() {

        public void correct(Throwable t) {
          wireWorker.setHook(null);
          wireWorker.setCorrector(null);
          wireWorker.setResumer(null);

          fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
        }
      });

      // Clears the callbacks and closes the frame, just as the failure path does.
      wireWorker.setResumer(new WireWorker.Resumer() {

        public void resume() {
          wireWorker.setHook(null);
          wireWorker.setCorrector(null);
          wireWorker.setResumer(null);

          fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
        }
      });

      wireWorker.setWorker(new WireWorker.Worker() {

        @Override
        public Object work() throws Throwable {
          return loadInitialData();
        }
      });
      wireWorker.start();
    }

    /**
     * The default close operation is DO_NOTHING_ON_CLOSE, so this listener does the closing: it
     * interrupts any running remote call and then disposes the frame.
     */
    public void internalFrameClosing(InternalFrameEvent e) {
      wireWorker.interrupt();
      dispose();
    }

    /**
     * After the frame is disposed, this also disposes the top-level window that holds the toolbar,
     * if that ancestor is a Window.
     */
    public void internalFrameClosed(InternalFrameEvent e) {
      Container window = toolBar.getTopLevelAncestor();
      if (window instanceof Window)
        ((Window) window).dispose();
    }
  }

  /**
   * Runs on the worker. It returns a one-element RecordSet array with the SHOP_TYPE codes for
   * applyCodeSets, and as a side effect it sets the default date range.
   */
  private Object loadInitialData() throws Exception {
    RecordSet[] rsa = new RecordSet[1];
    rsa[0] = SysCodeHelper.getRecordSet("SHOP_TYPE");

    // Stays -1 when the parameter is missing or not an integer, because the parse exception is
    // swallowed. Both dates are then cleared.
    int days_in_filter = -1;

    try {
      days_in_filter = new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER")).intValue();
    } catch (Exception e) {
    }

    if (days_in_filter > 0) {
      Calendar cal = Calendar.getInstance();

      toDatePicker.setDate(cal.getTime());

      // The range includes both ends. With a value of 7, the from date is 6 days before today, so
      // the range covers 7 days including today. With a value of 1, both dates are today.
      cal.add(Calendar.DAY_OF_MONTH, -(days_in_filter - 1));
      fromDatePicker.setDate(cal.getTime());
    } else {
      // A value of zero or below also lands here and leaves both pickers empty. GenerateAction
      // then sends null for FROM_DATE and TO_DATE.
      toDatePicker.setDate(null);
      fromDatePicker.setDate(null);
    }

    return rsa;
  }

  /**
   * Expects the array returned by loadInitialData. Element 0 fills the lookup behind the
   * SHOP_TYPE_DESC pick lists.
   */
  private void applyCodeSets(Object arg) {
    RecordSet[] rsa = (RecordSet[]) arg;
    DataSetHelper.loadFromRecordSet(shopTypeDataSet, rsa[0]);
  }

  /**
   * Reloads the selectable list from the server. It first discards both lists, which is why
   * updateButtonStates disables this action while any shop is selected.
   */
  private class RefreshAction extends AbstractAction {

    RefreshAction() {
      super(DataModel.getDefault().getCaption("REFRESH"), null);

      if (!Beans.isDesignTime())
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource("com/jalratro/workbench/resources/buttons/refresh.png")));

      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("REFRESH"));
    }

    /**
     * Runs off the event thread. It calls Shop.list through an RMI stub on the default consumer's
     * session and returns the filled TransientRecordSet.
     */
    class ShopListWorker implements WireWorker.Worker {

      public Object work() throws Throwable {
        VariantHolder dataSet = new VariantHolder();
        dataSet.value = new TransientRecordSet();

        VariantHolder mes = new VariantHolder();

        Shop shop = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(Shop.class);

        // A false return means failure. The server's message comes back in mes and is thrown as a
        // RemoteException, so this hook never runs for that call.
        if (!shop.list(buildFilterParams(), dataSet, mes))
          throw new RemoteException((String) mes.value);

        return dataSet.value;
      }
    }

    /**
     * Loads the returned shops into the selectable list and then updates the buttons and counts
     * directly.
     */
    class ShopListHook implements WireWorker.Hook {

      public void hook(Object result) {
        wireWorker.setHook(null);
        wireWorker.setCorrector(null);
        wireWorker.setResumer(null);

        // The refreshed RecordSet replaces the selectable list's contents. The selected list was
        // already emptied before the call.
        DataSetHelper.loadFromRecordSet(unselectedDataSet, (RecordSet) result);

        updateButtonStates();
      }
    }

    /**
     * Both lists are emptied and reset before the remote call, so stale rows never mix with the
     * new result, and nothing stays selected after a refresh.
     */
    public void actionPerformed(ActionEvent e) {
      selectedDataSet.empty();
      selectedDataSet.reset();
      unselectedDataSet.empty();
      unselectedDataSet.reset();

      // Only the worker and hook are set here. Any corrector or resumer left on the shared worker
      // stays as it is.
      wireWorker.setWorker(new ShopListWorker());
      wireWorker.setHook(new ShopListHook());
      wireWorker.start();
    }
  }

  // Active shops of type SS or ML with CT_DEP set to T.
  private Object buildFilterParams() {
    // Builds the tree as AND of three children in this order: an OR of SHOP_TYPE = SS and
    // SHOP_TYPE = ML, then CT_DEP = T, then SHOP_STATUS = A.
    HashMap ret = new HashMap();
    // The same tree field is reused on each call, so it is cleared first to keep conditions from
    // earlier refreshes from piling up.
    filterTree.clear();

    filterTree.setRoot(new ConditionJointNode("AND"));

    // The OR group is added as the root's first child, so the two shop-type tests are grouped
    // together and the other conditions are ANDed with the group as a whole.
    ConditionJointNode fragment = new ConditionJointNode("OR");
    filterTree.addChildFirst(filterTree.getRoot(), fragment);

    ConditionLeafNode ss = new ConditionLeafNode("SHOP_TYPE", RecordFieldFormat.STRING, "=");
    ss.setString("SS");
    filterTree.addChildLast(fragment, ss);

    ConditionLeafNode ml = new ConditionLeafNode("SHOP_TYPE", RecordFieldFormat.STRING, "=");
    ml.setString("ML");
    filterTree.addChildLast(fragment, ml);

    ConditionLeafNode ct_dep = new ConditionLeafNode("CT_DEP", RecordFieldFormat.STRING, "=");
    ct_dep.setString("T");
    filterTree.addChildLast(filterTree.getRoot(), ct_dep);

    ConditionLeafNode shop_status = new ConditionLeafNode("SHOP_STATUS", RecordFieldFormat.STRING, "=");
    shop_status.setString("A");
    filterTree.addChildLast(filterTree.getRoot(), shop_status);

    // The server receives the filter as a map entry under the key filter. Shop.list gets this map
    // as its first argument.
    ret.put("filter", filterTree);

    return ret;
  }

  /**
   * Added to the selected table. A double click there moves the clicked shops back to the
   * selectable list by clicking the ">" button.
   */
  private class SelPrivTableMouseListener extends MouseAdapter {

    public void mouseClicked(MouseEvent e) {
      // Checking isEnabled keeps the click from doing anything when the selected list is empty.
      if (e.getClickCount() >= 2 && moveRightButton.isEnabled())
        moveRightButton.doClick();
    }
  }

  /**
   * Added to the selectable table. A double click moves the selected shops into the selected list
   * by clicking the "<" button.
   */
  private class UnselPrivTableMouseListener extends MouseAdapter {

    public void mouseClicked(MouseEvent e) {
      if (e.getClickCount() >= 2 && moveLeftButton.isEnabled())
        moveLeftButton.doClick();
    }
  }

  /**
   * The "<" button moves the rows highlighted in the selectable table into the selected list,
   * which is the left-hand panel.
   */
  private class MoveLeftAction extends AbstractAction {

    MoveLeftAction() {
      super("<", null);
    }

    public void actionPerformed(ActionEvent e) {
      // The action only runs when the event comes from its own button. Both direct clicks and the
      // doClick calls made by the mouse listeners pass this check.
      if (e.getSource().equals(moveLeftButton))
        moveSelectedRows(unselectedTable, selectedDataSet);
    }
  }

  /**
   * Copies each highlighted row of the source table into the target data set and then deletes the
   * originals. Both data sets share the same column layout, so copyTo matches the columns one to
   * one.
   */
  private void moveSelectedRows(JdbTable from, DataSet to) {
    // Nothing is highlighted, so nothing moves. This is also the result when the source table is
    // empty.
    if (from.getSelectedRow() < 0)
      return;

    DataSet fromds = from.getDataSet();
    int[] rows = from.getSelectedRows();
    DataRow fromrow = new DataRow(fromds);
    DataRow torow = new DataRow(to);

    // Deleting is left for a second pass because each deletion shifts the visible row numbers. If
    // rows 1 and 3 are highlighted, deleting row 1 first turns the old row 3 into row 2. Internal
    // row ids do not shift like that.
    long[] rowOrders = new long[rows.length];

    for (int i = 0; i < rows.length; i++) {
      fromds.goToRow(rows[i]);
      fromds.getDataRow(rows[i], fromrow);
      fromrow.copyTo(torow);

      // Posting after each add commits the row at once. Each add fires the target's added
      // listener, so the counts change row by row.
      to.addRow(torow);
      to.post();

      // Captured while the cursor is still on the copied row, so the second pass deletes exactly
      // the rows that were copied.
      rowOrders[i] = fromds.getInternalRow();
    }

    for (int i = 0; i < rowOrders.length; i++) {
      fromds.goToInternalRow(rowOrders[i]);
      fromds.deleteRow();
    }
  }

  /**
   * The "<<" button moves every row of the selectable list into the selected list.
   */
  private class MoveAllLeftAction extends AbstractAction {

    MoveAllLeftAction() {
      super("<<", null);
    }

    public void actionPerformed(ActionEvent e) {
      if (e.getSource().equals(moveAllLeftButton))
        moveAllRows(unselectedTable, selectedDataSet);
    }
  }

  /**
   * Selecting all rows first lets the single-row move logic handle the whole table. An empty table
   * selects nothing, so nothing moves.
   */
  private void moveAllRows(JdbTable from, DataSet to) {
    from.selectAll();

    moveSelectedRows(from, to);
  }

  /**
   * The ">" button returns the rows highlighted in the selected table to the selectable list.
   */
  private class MoveRightAction extends AbstractAction {

    MoveRightAction() {
      super(">", null);
    }

    public void actionPerformed(ActionEvent e) {
      if (e.getSource().equals(moveRightButton))
        moveSelectedRowsBack(selectedTable, unselectedDataSet);
    }
  }

  /**
   * Has the same steps as moveSelectedRows, including the copy-then-delete-by-internal-id order,
   * with the selected table as source.
   */
  private void moveSelectedRowsBack(JdbTable from, DataSet to) {
    if (from.getSelectedRow() < 0)
      return;

    DataSet fromds = from.getDataSet();
    int[] rows = from.getSelectedRows();
    DataRow fromrow = new DataRow(fromds);
    DataRow torow = new DataRow(to);

    long[] rowOrders = new long[rows.length];

    for (int i = 0; i < rows.length; i++) {
      fromds.goToRow(rows[i]);
      fromds.getDataRow(rows[i], fromrow);
      fromrow.copyTo(torow);

      to.addRow(torow);
      to.post();

      rowOrders[i] = fromds.getInternalRow();
    }

    for (int i = 0; i < rowOrders.length; i++) {
      fromds.goToInternalRow(rowOrders[i]);
      fromds.deleteRow();
    }
  }

  /**
   * The ">>" button returns every selected shop to the selectable list. The generate hook clicks
   * it to clear the selected list after a successful run.
   */
  private class MoveAllRightAction extends AbstractAction {

    MoveAllRightAction() {
      super(">>", null);
    }

    public void actionPerformed(ActionEvent e) {
      if (e.getSource().equals(moveAllRightButton))
        moveAllRowsBack(selectedTable, unselectedDataSet);
    }
  }

  /**
   * Selects every row of the source table and hands the move to moveSelectedRows, which does the
   * same copy and delete as moveSelectedRowsBack.
   */
  private void moveAllRowsBack(JdbTable from, DataSet to) {
    from.selectAll();

    moveSelectedRows(from, to);
  }

  /**
   * Called after each add or delete in either list and after a refresh. It enables each control
   * from the current row counts and then updates the count labels.
   */
  private void updateButtonStates() {
    if (updatesSuspended)
      return;

    // Refresh stays disabled while shops are selected, because running it would empty the selected
    // list.
    refreshAction.setEnabled(selectedDataSet.getRowCount() == 0);

    generateAction.setEnabled(selectedDataSet.getRowCount() > 0);

    // A closed data set is treated the same as an empty one, so the move buttons stay disabled
    // before the first load.
    if (unselectedDataSet.getRowCount() == 0 || !unselectedDataSet.isOpen()) {
      moveLeftButton.setEnabled(false);
      moveAllLeftButton.setEnabled(false);
    } else {
      moveLeftButton.setEnabled(true);
      moveAllLeftButton.setEnabled(true);
    }

    if (selectedDataSet.getRowCount() == 0 || !selectedDataSet.isOpen()) {
      moveAllRightButton.setEnabled(false);
      moveRightButton.setEnabled(false);
    } else {
      moveAllRightButton.setEnabled(true);
      moveRightButton.setEnabled(true);
    }

    updateCounts();
  }

  /**
   * The labels show getRowCount of each data set. They start at "0" in buildUi.
   */
  private void updateCounts() {
    selectedCountLabel.setText(Integer.toString(selectedDataSet.getRowCount()));

    unselectedCountLabel.setText(Integer.toString(unselectedDataSet.getRowCount()));
  }

  /**
   * Listens to selectedDataSet so that every row added or deleted by a move updates the buttons
   * and counts.
   */
  private class SelShopDataSetEditListener extends EditAdapter {

    public void deleted(DataSet dataSet) {
      updateButtonStates();
    }

    public void added(DataSet dataSet) {
      updateButtonStates();
    }
  }

  private class UnselShopDataSetEditListener extends EditAdapter {

    public void deleted(DataSet dataSet) {
      updateButtonStates();
    }

    public void added(DataSet dataSet) {
      updateButtonStates();
    }
  }

  /**
   * Sends the selected shop ids and the date range to the ShopCashReturn service. When it
   * succeeds, it reports completion and returns all selected shops to the selectable list.
   */
  private class GenerateAction extends AbstractAction {

    GenerateAction() {
      super(DataModel.getDefault().getCaption("GENERATE"), null);

      if (!Beans.isDesignTime())
        putValue(Action.SMALL_ICON, new ImageIcon(SysUnitPaDialog.class.getClassLoader()
            .getResource("com/jalratro/workbench/resources/buttons/generate.png")));

      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("GENERATE"));
    }

    public void actionPerformed(ActionEvent e) {

      // The worker reads the pickers and the selected data set off the event thread. The selected
      // list cannot change during the call only through the controls this frame provides.
      wireWorker.setWorker(new WireWorker.Worker() {

        public Object work() throws Throwable {
          VariantHolder mes = new VariantHolder();

          DeltaRecordSet all = new DeltaRecordSet();
          DataSetHelper.saveToDeltaRecordSet(selectedDataSet, all, false, false);

          ShopCashReturn service = new RMIProxy(Consumer.getDefaultConsumer().getSession())
              .newStub(ShopCashReturn.class);

          // The parameters are FROM_DATE and TO_DATE, taken from the pickers and possibly null,
          // and SHOP_IDS as a comma-separated string.
          HashMap params = new HashMap();

          params.put("FROM_DATE", fromDatePicker.getDate());

          params.put("TO_DATE", toDatePicker.getDate());

          // Builds the comma-separated id list. Shops with SHOP_ID 12 and 15 give "12,15". The
          // generate button is enabled only when the list has rows, so the string is not empty
          // when the action runs from it.
          String sids = "";

          for (int i = 0; i < selectedDataSet.rowCount(); ++i) {
            selectedDataSet.goToRow(i);

            selectedDataSet.goToInternalRow(selectedDataSet.getInternalRow());

            if (sids.length() > 0)
              sids += ",";

            sids += selectedDataSet.getBigDecimal("SHOP_ID");
          }

          params.put("SHOP_IDS", sids);

          // A false return throws the service's message as a RemoteException, so the hook is
          // skipped and the selected list is kept.
          if (!service.generate(params, mes))
            throw new RemoteException((String) mes.value);

          return null;
        }

      });

      // Runs only after a successful generate.
      wireWorker.setHook(new WireWorker.Hook() {

        public void hook(Object result) {
          wireWorker.setHook(null);

          // Marks the selected rows' pending changes as accepted before they are moved away.
          selectedDataSet.mergeChanges(false);

          JOptionPane.showMessageDialog(ShopCashReturnFrame.this, DataModel.getDefault().getSentence("MSG_DONE"),
              getTitle(), javax.swing.JOptionPane.INFORMATION_MESSAGE);

          // Clicking ">>" goes through MoveAllRightAction's source check and sends every selected
          // shop back to the selectable list, which empties the selected list and enables Refresh
          // again.
          moveAllRightButton.doClick();
        }
      });
      wireWorker.start();
    }
  }

  private class CloseAction extends AbstractAction {

    public CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);

      if (!Beans.isDesignTime())
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource("com/jalratro/workbench/resources/buttons/close.png")));

      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLOSE"));
    }

    public void actionPerformed(ActionEvent e) {
      fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
    }
  }

  /**
   * Instance fields are initialized before the constructor body runs, so these actions exist by
   * the time buildUi attaches them to buttons.
   */
  private CloseAction closeAction = new CloseAction();

  private RefreshAction refreshAction = new RefreshAction();
  private GenerateAction generateAction = new GenerateAction();
  private MoveLeftAction moveLeftAction = new MoveLeftAction();
  private MoveAllLeftAction moveAllLeftAction = new MoveAllLeftAction();
  private MoveRightAction moveRightAction = new MoveRightAction();
  private MoveAllRightAction moveAllRightAction = new MoveAllRightAction();

  /**
   * The bounds set first are replaced by pack, which sizes the frame to its preferred size. A
   * failure in buildUi is only printed, and the frame is still constructed.
   */
  public ShopCashReturnFrame() {
    setBounds(0, 0, 600, 500);
    try {
      buildUi();
    } catch (Exception e) {
      e.printStackTrace();
    }

    this.pack();

  }

  /**
   * Creates the three data sets and then the components. The data sets come first so the tables
   * and pick lists can be bound to them.
   */
  private void buildUi() throws Exception {
    {
      shopTypeDataSet = new com.borland.dx.dataset.StorageDataSet();
    }
    {
      selectedDataSet = new com.borland.dx.dataset.StorageDataSet();
      selectedDataSet.addEditListener(new SelShopDataSetEditListener());
      // Rows change only through the move methods, which copy whole rows, so neither table allows
      // the user to edit cells.
      selectedDataSet.setEditable(false);
      Column formatColumn0 = new Column();
      formatColumn0.setModel("SHOP.SHOP_ID");
      // SHOP_ID is hidden but kept in each row, because GenerateAction reads it to build SHOP_IDS.
      formatColumn0.setVisible(0);
      Column formatColumn1 = new Column();
      formatColumn1.setModel("SHOP.SHOP_CODE");
      Column formatColumn2 = new Column();
      formatColumn2.setModel("SHOP.SHOP_NAME");
      Column formatColumn3 = new Column();
      formatColumn3.setModel("SHOP.SHOP_TYPE");
      Column formatColumn4 = new Column();
      formatColumn4.setModel("SYS_CODE_DESC.SHOP_TYPE_DESC");
      // Finds the DESCRIPTION in shopTypeDataSet whose CODE matches the row's SHOP_TYPE, so the
      // description column shows a readable type name.
      formatColumn4.setPickList(new PickListDescriptor(shopTypeDataSet, new String[] { "CODE" },
          new String[] { "DESCRIPTION" }, new String[] { "SHOP_TYPE" }, "DESCRIPTION", true));
      Column formatColumn5 = new Column();
      formatColumn5.setVisible(0);
      formatColumn5.setModel("SHOP.FSCL_DATE");
      selectedDataSet.setColumns(new Column[] {
          formatColumn0,
          formatColumn1,
          formatColumn2,
          formatColumn3,
          formatColumn4,
          formatColumn5
      });
    }
    {
      unselectedDataSet = new com.borland.dx.dataset.StorageDataSet();
      unselectedDataSet.addEditListener(new UnselShopDataSetEditListener());
      unselectedDataSet.setEditable(false);
      Column formatColumn6 = new Column();
      formatColumn6.setModel("SHOP.SHOP_ID");
      formatColumn6.setVisible(0);
      Column formatColumn7 = new Column();
      formatColumn7.setModel("SHOP.SHOP_CODE");
      Column formatColumn8 = new Column();
      formatColumn8.setModel("SHOP.SHOP_NAME");
      Column formatColumn9 = new Column();
      formatColumn9.setModel("SHOP.SHOP_TYPE");
      Column formatColumn10 = new Column();
      formatColumn10.setModel("SYS_CODE_DESC.SHOP_TYPE_DESC");
      formatColumn10.setPickList(
          new PickListDescriptor(
              shopTypeDataSet,
              new String[] {
                  "CODE"
              }, new String[] {
                  "DESCRIPTION"
              }, new String[] {
                  "SHOP_TYPE"
              }, "DESCRIPTION", true));
      Column formatColumn11 = new Column();
      formatColumn11.setVisible(0);
      formatColumn11.setModel("SHOP.FSCL_DATE");
      unselectedDataSet.setColumns(new Column[] {
          formatColumn6,
          formatColumn7,
          formatColumn8,
          formatColumn9,
          formatColumn10,
          formatColumn11
      });
    }
    this.setTitle("\u95E8\u5E97\u56DE\u6B3E\u754C\u9762");
    // The frame listener adds the load-on-first-open and close handling described in
    // ThisInternalFrameListener.
    addInternalFrameListener(new ThisInternalFrameListener());
    setIconifiable(true);
    setClosable(true);
    // Closing with the title-bar button only fires the closing event. internalFrameClosing then
    // interrupts the worker and disposes the frame.
    this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    {
      this.setResizable(true);
      this.setMaximizable(true);
    }
    {
      getContentPane().setLayout(new BorderLayout());
      {
        toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
        getContentPane().add(toolBar, BorderLayout.NORTH);
        {
          closeButton = new JButton();
          closeButton.setAction(closeAction);
          closeButton.setText("");
          toolBar.add(closeButton);
        }
        toolBar.addSeparator();
        {
          refreshButton = new JButton();
          refreshButton.setAction(refreshAction);
          refreshButton.setText("");
          toolBar.add(refreshButton);
        }
        toolBar.addSeparator();
        {
          generateButton = new JButton();
          generateButton.setAction(generateAction);
          generateButton.setText("");
          toolBar.add(generateButton);
        }
      }
      {
        centerPanel = new JPanel();
        centerPanel.setLayout(new BorderLayout());
        getContentPane().add(centerPanel, BorderLayout.CENTER);
        {
          optionPanel = new JPanel();
          optionPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("OPTION"),
              TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
          GridBagLayout optionPanelLayout = new GridBagLayout();
          // The second row is 5 pixels high and leaves a gap under the date row.
          optionPanelLayout.rowHeights = new int[] {
              0,
              5
          };
          // Columns 0, 3 and 6 are 5-pixel spacers. The labels sit in columns 1 and 4, and the
          // pickers in columns 2 and 5.
          optionPanelLayout.columnWidths = new int[] {
              5,
              0,
              0,
              5,
              0,
              0,
              5
          };
          optionPanel.setLayout(optionPanelLayout);
          centerPanel.add(optionPanel, BorderLayout.NORTH);
          {
            fromDateLabel = new JLabel();
            fromDateLabel.setText(DataModel.getDefault().getLabel("FROM_DATE"));
            optionPanel.add(fromDateLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
          }
          {
            fromDatePicker = new JDatePicker();
            optionPanel.add(fromDatePicker, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
          }
          {
            toDateLabel = new JLabel();
            toDateLabel.setText(DataModel.getDefault().getLabel("TO_DATE"));
            optionPanel.add(toDateLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
          }
          {
            toDatePicker = new JDatePicker();
            optionPanel.add(toDatePicker, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
          }
          {
            datePadPanel = new JPanel();
            // This pad panel is the only cell with weightx, so it takes all the extra width and
            // keeps the date fields packed to the left.
            optionPanel.add(datePadPanel, new GridBagConstraints(6, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
          }
        }
        {
          listsPanel = new JPanel();
          GridBagLayout listsPanelLayout = new GridBagLayout();
          listsPanel.setLayout(listsPanelLayout);
          centerPanel.add(listsPanel, BorderLayout.CENTER);
          {
            selectedPanel = new JPanel();
            selectedPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("SELECTED_LIST"),
                TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
            selectedPanel.setLayout(new BorderLayout());
            // The selected list sits in column 0, the buttons in column 1 and the selectable list
            // in column 2. Each list has weightx 0.5, so they share the extra width equally.
            listsPanel.add(selectedPanel, new GridBagConstraints(0, 0, 1, 1, 0.5, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            {
              selectedScrollPane = new TableScrollPane();
              selectedPanel.add(selectedScrollPane, BorderLayout.CENTER);
              {
                selectedTable = new JdbTable();
                selectedTable.setName("selShopTable");
                selectedTable.addMouseListener(new SelPrivTableMouseListener());
                selectedTable.setDataSet(selectedDataSet);
                // Sized in row heights. With a row height of 16 the preferred size is 128 by 192
                // pixels; the selectable table uses 10 rows of height instead of 12.
                selectedScrollPane
                    .setPreferredSize(new java.awt.Dimension(
                        selectedTable.getRowHeight() * 8, selectedTable.getRowHeight() * 12));
                selectedScrollPane.setViewportView(selectedTable);
              }
            }
            {
              selectedFooterPanel = new JPanel();
              FlowLayout selectedFooterPanelLayout = new FlowLayout();
              selectedFooterPanelLayout.setAlignment(FlowLayout.RIGHT);
              selectedFooterPanel.setLayout(selectedFooterPanelLayout);
              selectedPanel.add(selectedFooterPanel, BorderLayout.SOUTH);
              {
                selectedCaptionLabel = new JLabel();
                selectedCaptionLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
                selectedFooterPanel.add(selectedCaptionLabel);
              }
              {
                selectedCountLabel = new JLabel();
                selectedCountLabel.setText("0");
                selectedFooterPanel.add(selectedCountLabel);
              }
            }
          }
          {
            transferButtonPanel = new JPanel();
            GridBagLayout transferButtonPanelLayout = new GridBagLayout();
            // The buttons sit in the middle column, with 5-pixel margins on both sides.
            transferButtonPanelLayout.columnWidths = new int[] {
                5,
                0,
                5
            };
            // The four buttons sit in rows 0, 2, 4 and 6, with 5-pixel gaps in rows 1, 3 and 5.
            transferButtonPanelLayout.rowHeights = new int[] {
                0,
                5,
                0,
                5,
                0,
                5,
                0
            };
            transferButtonPanel.setLayout(transferButtonPanelLayout);
            listsPanel.add(transferButtonPanel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            {
              moveLeftButton = new JButton();
              moveLeftButton.setAction(moveLeftAction);
              transferButtonPanel.add(moveLeftButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                  GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            }
            {
              moveAllLeftButton = new JButton();
              moveAllLeftButton.setAction(moveAllLeftAction);
              transferButtonPanel.add(moveAllLeftButton, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                  GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            }
            {
              moveRightButton = new JButton();
              moveRightButton.setAction(moveRightAction);
              transferButtonPanel.add(moveRightButton, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
                  GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            }
            {
              moveAllRightButton = new JButton();
              moveAllRightButton.setAction(moveAllRightAction);
              transferButtonPanel.add(moveAllRightButton, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0,
                  GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            }
          }
          {
            selectablePanel = new JPanel();
            selectablePanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("SELECTABLE_LIST"),
                TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
            selectablePanel.setLayout(new BorderLayout());
            // Weighty is 0.0 here, but the selected list's 1.0 makes the grid row grow, and BOTH
            // fill lets this panel fill that taller row.
            listsPanel.add(selectablePanel, new GridBagConstraints(2, 0, 1, 1, 0.5, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            {
              unselectedScrollPane = new TableScrollPane();
              selectablePanel.add(unselectedScrollPane, BorderLayout.CENTER);
              {
                unselectedTable = new JdbTable();
                unselectedTable.setName("shopUnselectedTable");
                unselectedTable.addMouseListener(new UnselPrivTableMouseListener());
                unselectedScrollPane.setPreferredSize(new java.awt.Dimension(
                    unselectedTable.getRowHeight() * 8, unselectedTable.getRowHeight() * 10));
                unselectedTable.setDataSet(unselectedDataSet);
                unselectedScrollPane.setViewportView(unselectedTable);
              }
            }
            {
              unselectedFooterPanel = new JPanel();
              FlowLayout unselectedFooterPanelLayout = new FlowLayout();
              unselectedFooterPanelLayout.setAlignment(FlowLayout.RIGHT);
              // Shares the layout instance of the selected list's footer.
              unselectedFooterPanel.setLayout(selectedFooterPanel.getLayout());
              selectablePanel.add(unselectedFooterPanel, BorderLayout.SOUTH);
              {
                unselectedCaptionLabel = new JLabel();
                unselectedCaptionLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
                unselectedFooterPanel.add(unselectedCaptionLabel);
              }
              {
                unselectedCountLabel = new JLabel();
                unselectedCountLabel.setText("0");
                unselectedFooterPanel.add(unselectedCountLabel);
              }
            }
          }
        }
      }
      {
        // An empty panel that the initial load passes to the worker's attachDesktop.
        southPanel = new JPanel();
        southPanel.setLayout(new BorderLayout());
        getContentPane().add(southPanel, BorderLayout.SOUTH);
      }
    }
  }

}
