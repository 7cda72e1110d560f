/*
 * Edits subsidy vouchers in a master-detail window. Each voucher is one master row with either
 * account lines (form A, where the master holds one product class and its prices) or product lines
 * (form P, where the master holds one current-account unit). The prepare hooks fetch code tables,
 * business types, monitored account books, parameters and privileges, and copy them into local
 * lookup datasets. Column change listeners keep ids, names, prices and SB_VAL in step as values
 * are typed or picked. showRowStatus decides which fields, tabs and workflow actions the current
 * row allows, and runAction calls the remote SubsidyVoucher service through a shared worker and
 * reloads the returned records.
 */
package com.jalratro.crosslink.finance.currentaccounting.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.config.client.BusinessTypeHelper;
import com.jalratro.crosslink.finance.currentaccounting.intf.SubsidyVoucher;
import com.jalratro.crosslink.finance.document.client.CurrentAccountSelectDialog;
import com.jalratro.crosslink.finance.document.client.MonitoredAccountBookFrame;
import com.jalratro.crosslink.finance.document.intf.CurrentAccount;
import com.jalratro.crosslink.finance.document.intf.MonitoredAccountBook;
import com.jalratro.crosslink.pricing.sales.intf.SalesPrice;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.AttributeChecker;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.clientutil.Report;
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

public class SubsidyVoucherFrame extends MasterDetailFrame {
  /**
   * Each workflow action exists as exactly one instance. runAction identifies the remote operation
   * by the action's class with instanceof. showStatus and showRowStatus toggle these same
   * instances, and initComponents binds them to the extOpMenu items, so every bound menu item
   * follows their enabled state.
   */
  private ConfirmAction confirmAction = new ConfirmAction();
  private RedoAction redoAction = new RedoAction();
  private CheckAction checkAction = new CheckAction();
  private UncheckAction uncheckAction = new UncheckAction();
  private PostAction postAction = new PostAction();
  private UnpostAction unpostAction = new UnpostAction();
  private SuspendAction suspendAction = new SuspendAction();
  private ResumeAction resumeAction = new ResumeAction();
  private AbolishAction abolishAction = new AbolishAction();
  /**
   * These six line actions are registered per detail dataset in linkDetailDataSets and bound to
   * the toolbar buttons of the account and product tabs in initComponents. No batch action is
   * created for either dataset.
   */
  private AcNewAction acNewAction = new AcNewAction();
  private AcDeleteAction acDeleteAction = new AcDeleteAction();
  private AcClearAction acClearAction = new AcClearAction();
  private ProdNewAction prodNewAction = new ProdNewAction();
  private ProdDeleteAction prodDeleteAction = new ProdDeleteAction();
  private ProdClearAction prodClearAction = new ProdClearAction();
  /**
   * The cache key for price. loadPrices makes a remote sales price call only when the product
   * class id differs from this value. The master and product-line listeners share this key, so a
   * master lookup followed by a product line of the same class reuses one fetched price.
   */
  private BigDecimal lastProdClsId = null;
  /**
   * The last price fetched by loadPrices, or the fallback of unit price 0 and discount rate 1 when
   * the lookup failed. It is reused while lastProdClsId matches.
   */
  private PriceValue price = null;
  /**
   * Holds the settings of the business type that was loaded most recently. The SBV_TYPE change
   * listener and every showRowStatus call reload it, so its content follows whichever of the two
   * ran last.
   */
  private SbvTypeControl sbvTypeControl = new SbvTypeControl();
  /**
   * Carries a pick from a custom edit listener to the validate listener that then runs for the
   * returned code. When the codes match, validate uses this record instead of making a remote
   * lookup. The master and product-line product class listeners share this slot, and each validate
   * listener sets it back to null in its finally block.
   */
  private Record prodClsRecord = null;
  /**
   * Carries a dialog pick for CA_UNIT_NUM from the custom edit listener to the validate listener,
   * in the same way as prodClsRecord. It is shared by the master and the account-line listeners,
   * and both validate listeners clear it after filling their CA columns.
   */
  private Record caUnitRecord = null;
  /**
   * Set in prepareData from the DOC_NEGATIVE_QUANTITY_ALLOWED pattern table under the key SBV.
   * While it is false, the account and product SB_QTY listeners throw for any quantity below zero.
   */
  private boolean negativeQtyAllowed = false;
  /**
   * The initial true is replaced at the start of the constructor. When this is false, prepareData
   * skips the monitored book listing and prepared adds only the blank entry to mtrdAbCombo.
   */
  private boolean supervising = true;

  /**
   * When finance supervising is disabled, the account book selector is hidden. This includes the
   * separator added just before its label, which is why the component at the label's index − 1 is
   * hidden.
   */
  public SubsidyVoucherFrame() {
    // This is read before initComponents, because the hiding just below uses it. prepareData and
    // prepared also read it, to decide whether the book list is fetched and shown.
    supervising = AttributeChecker.isEnabled("FINANCE.SUPERVISING");
    // These bounds are only a starting size. The pack() call further down resizes the frame to the
    // preferred sizes that initComponents gives the tables and panels.
    this.setBounds(0, 0, 730, 660);
    try {
      // If building the widgets throws, the exception is printed and construction goes on.
      // Anything created after the failing step stays unset.
      initComponents();
    } catch (Exception e) {
      e.printStackTrace();
    }
    if (!supervising) {
      mainToolBar.getComponent(mainToolBar.getComponentIndex(mtrdAbLabel) - 1)
          .setVisible(false);
      mtrdAbLabel.setVisible(false);
      mtrdAbCombo.setVisible(false);
      mtrdAbButton.setVisible(false);
    }

    // pack() runs after the supervising components may have been hidden, so the packed size does
    // not reserve room for the hidden toolbar items.
    pack();
    UIHelper.enableHyperlink(cpdDocNumLabel, true);
    // The edit listener fills the owner unit columns on each inserted master row. It may also
    // preselect the only business type, which then applies that type's defaults through the
    // SBV_TYPE listener.
    this.masterDataSet.addEditListener(new MasterDataSetEditListener());
  }

  /**
   * The inherited single detail dataset is dropped, and the account and product datasets are
   * registered instead with their own line actions and row counters. The order added here is the
   * order buildReportDataSource indexes.
   */
  protected void linkDetailDataSets() {
    // The superclass call registers the generic detailDataSet in every map, and the removals that
    // follow undo all of it. No batch action is put back, so only new, delete and clear exist for
    // the two real detail datasets.
    super.linkDetailDataSets();
    this.detailDataSets.remove(this.detailDataSet);
    this.detailNewActions.remove(this.detailDataSet);
    this.detailBatchActions.remove(this.detailDataSet);
    this.detailDeleteActions.remove(this.detailDataSet);
    this.detailClearActions.remove(this.detailDataSet);
    this.detailRowCountLabels.remove(this.detailDataSet);

    // The account dataset is added first and so comes before the product dataset in
    // detailDataSets. buildReportDataSource and any other index-based access depend on this order,
    // so swapping the two blocks would swap the report data sources.
    this.detailDataSets.add(acDataSet);
    this.detailNewActions.put(acDataSet, acNewAction);
    this.detailDeleteActions.put(acDataSet, acDeleteAction);
    this.detailClearActions.put(acDataSet, acClearAction);
    this.detailRowCountLabels.put(acDataSet, acRowCountLabel);

    // Product lines get their own actions and row counter label, mirroring the account
    // registration above. A dataset without an entry in these maps would have no line toolbar
    // behaviour in the superclass.
    this.detailDataSets.add(prodDataSet);
    this.detailNewActions.put(prodDataSet, prodNewAction);
    this.detailDeleteActions.put(prodDataSet, prodDeleteAction);
    this.detailClearActions.put(prodDataSet, prodClearAction);
    this.detailRowCountLabels.put(prodDataSet, prodRowCountLabel);
  }

  /**
   * Runs one workflow operation (confirm, redo, check, and so on) on the remote SubsidyVoucher
   * service. It acts on every selected list row, or only on the current row when one row or none
   * is selected. The remote calls run in the worker, and the returned records are reloaded into
   * the master rows in the hook.
   */
  private void runAction(Action action) {
    // The selection is read once, before the worker starts. The worker later calls goToRow with
    // these view positions, so the list must not be re-sorted or reloaded while the action runs.
    final int[] selectedRows = listTable.getSelectedRows();
    // This is the internal id of the row under the cursor. The worker and the hook both return the
    // cursor here after stepping through the selected rows, even when a call fails.
    final long originalRow = masterDataSet.getInternalRow();
    // The array is only allocated for a multi-row selection. A null value is what later tells both
    // the worker and the hook to use the single-row path.
    final long[] selectedInternalRows =
        selectedRows.length > 1 ? new long[selectedRows.length] : null;

    // The worker's return value is what the hook receives. For a multi-row selection it is an
    // Object[] holding one RecordSet[] per row, in selection order. Otherwise it is a single
    // RecordSet[]. The hook casts according to whether selectedInternalRows is null, so both sides
    // must keep this pairing.
    worker.setWorker(new WireWorker.Worker() {
      public Object work() throws Throwable {
        // Resolve the SubsidyVoucher operation matching the action
        String methodName = "";
        if (action instanceof ConfirmAction)
          methodName = "confirm";
        else if (action instanceof RedoAction)
          methodName = "redo";
        else if (action instanceof CheckAction)
          methodName = "check";
        else if (action instanceof UncheckAction)
          methodName = "uncheck";
        else if (action instanceof PostAction)
          methodName = "post";
        else if (action instanceof UnpostAction)
          methodName = "unpost";
        else if (action instanceof SuspendAction)
          methodName = "suspend";
        else if (action instanceof ResumeAction)
          methodName = "resume";
        else if (action instanceof AbolishAction)
          methodName = "abolish";

        // The name must match a SubsidyVoucher method taking (Object, VariantHolder,
        // VariantHolder) and returning Boolean. An action not listed above leaves the name empty,
        // and getMethod then throws NoSuchMethodException.
        Method method = SubsidyVoucher.class.getMethod(methodName,
            new Class[] { Object.class, VariantHolder.class,
                VariantHolder.class });
        // One error holder and one result holder serve every row of the loop. The error value is
        // read only after a call returns false, and the result holder gets a fresh array before
        // each call.
        VariantHolder errorHolder = new VariantHolder();
        VariantHolder resultHolder = new VariantHolder();
        // The stub is built on the default consumer's session, and all rows of one action share
        // it.
        SubsidyVoucher voucher =
            new RMIProxy(Consumer.getDefaultConsumer()
                .getSession()).newStub(SubsidyVoucher.class);

        // Visible row positions can shift once rows are reloaded, so each row's internal row id is
        // recorded here. The hook uses these ids to find the same rows again.
        if (selectedInternalRows != null) {
          // With masterLoading set and dataset events off, stepping through rows here does not
          // fire row-change handling such as detail loading or status refresh. Both are restored
          // in the finally block, even when a call fails.
          boolean _masterLoading = masterLoading;
          masterLoading = true;
          masterDataSet.enableDataSetEvents(false);
          // Slot i of result pairs with slot i of selectedInternalRows. The hook relies on this to
          // load each row's records into the row they came from.
          Object[] result = new Object[selectedInternalRows.length];
          try {
            for (int i = 0; i < selectedInternalRows.length; i++) {
              // goToRow takes the view position from the selection. With dataset events off,
              // moving the cursor here does not trigger the frame's row-change handling.
              masterDataSet.goToRow(selectedRows[i]);
              selectedInternalRows[i] = masterDataSet.getInternalRow();
              // Slot 0 is preset with an empty TransientRecordSet so the remote call has a record
              // set to fill for the master record. The other slots are left to the service.
              RecordSet[] checkSbvResult = new RecordSet[3];
              // A new three-slot array is built for every row, so result[i] keeps this row's own
              // array even though the holder object is reused.
              checkSbvResult[0] = new TransientRecordSet();
              resultHolder.value = checkSbvResult;
              // One failed row throws and stops the loop. Rows already processed keep their
              // server-side change, but none of the results are loaded, because the hook does not
              // run.
              if (!((Boolean) method.invoke(voucher,
                  new Object[] { buildKey(), resultHolder, errorHolder })))
                throw new RemoteException((String) errorHolder.value);
              // The value stored is whatever the service left in the holder. That is normally the
              // array placed there before the call, with its slots filled by the service.
              result[i] = resultHolder.value;
            }
          } finally {
            masterDataSet.goToInternalRow(originalRow);
            masterLoading = _masterLoading;
            masterDataSet.enableDataSetEvents(true);
          }

          // Rows reach this line only if every call returned true. A single false throws, and the
          // array is then never returned.
          return result;
        } else {
          // Single-row path: buildKey() is evaluated with the cursor on the current row, so the
          // operation targets the row the user is on, or the only selected row.
          RecordSet[] checkSbvResult = new RecordSet[3];
          checkSbvResult[0] = new TransientRecordSet();
          resultHolder.value = checkSbvResult;
          if (!((Boolean) method.invoke(voucher,
              new Object[] { buildKey(), resultHolder, errorHolder })))
            throw new RemoteException((String) errorHolder.value);
          // This returns the RecordSet[] itself, not wrapped in an Object[], which matches the
          // cast the hook applies on the single-row path.
          return resultHolder.value;
        }
      }
    });
    // The hook receives the worker's return value. It reloads the affected master rows and then
    // refreshes action state through showStatus.
    worker.setHook(new WireWorker.Hook() {
      public void hook(Object result) {
        // The hook is cleared first so it fires only for this call and not for a later use of the
        // shared worker.
        worker.setHook(null);

        // A non-null id array means the worker took the multi-row path, so result is an Object[].
        // Otherwise result is a single RecordSet[], loaded into whichever row the cursor is on
        // when the hook runs.
        if (selectedInternalRows != null) {
          boolean _masterLoading = masterLoading;
          masterLoading = true;
          masterDataSet.enableDataSetEvents(false);
          try {
            for (int i = 0; i < selectedInternalRows.length; i++) {
              // This reuses the internal row ids gathered in the worker, so result i is loaded
              // into the row it was fetched for.
              masterDataSet.goToInternalRow(selectedInternalRows[i]);
              // loadEntity gets each RecordSet[] while the cursor is on its row. This is why the
              // cursor moves by internal id before every call.
              loadEntity(((RecordSet[]) ((Object[]) result)[i]));
            }
          } finally {
            masterDataSet.goToInternalRow(originalRow);
            masterLoading = _masterLoading;
            masterDataSet.enableDataSetEvents(true);
          }
        } else
          loadEntity(((RecordSet[]) result));
        // This re-evaluates which actions are enabled now that progress or suspension flags may
        // have changed.
        showStatus();
      }
    });
    // The worker and hook set above are only used once start is called. The reloading and the
    // status refresh all happen in the hook, not after this line.
    worker.start();
  }

  /**
   * Previews the account-form or product-form report with the matching detail dataset. Any other
   * form prints nothing, and errors are only logged.
   */
  protected void print() {
    try {
      // Report.buildParametersFromRow supplies the parameters from the current master row. The
      // empty map created first is replaced right away.
      HashMap parameters = new HashMap();
      parameters = Report.buildParametersFromRow(masterDataSet, null);
      // The form decides both the report file and the detail dataset. Form A prints account lines
      // and form P prints product lines, which are the detail sets each form keeps.
      String sbvForm = masterDataSet.getString("SBV_FORM");
      if (sbvForm.equals("A"))
        new Report(
            "com/jalratro/crosslink/finance/currentaccounting/client/reports/SubsidyVoucherA.jasper",
            parameters, acDataSet).preview();
      else if (sbvForm.equals("P"))
        new Report(
            "com/jalratro/crosslink/finance/currentaccounting/client/reports/SubsidyVoucherP.jasper",
            parameters, prodDataSet).preview();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Every workflow action follows the same pattern: its caption comes from DataModel, no icon is
   * set, and actionPerformed hands its own instance to runAction, which maps the class to a remote
   * method name.
   */
  private class RedoAction extends AbstractAction {
    RedoAction() {
      super(DataModel.getDefault().getCaption("REDO"), null);
    }

    public void actionPerformed(ActionEvent event) {
      runAction(redoAction);
    }
  }

  private class ConfirmAction extends AbstractAction {
    ConfirmAction() {
      super(DataModel.getDefault().getCaption("CONFIRM"), null);
    }

    public void actionPerformed(ActionEvent event) {
      runAction(confirmAction);
    }
  }

  private class CheckAction extends AbstractAction {
    CheckAction() {
      super(DataModel.getDefault().getCaption("CHECK"), null);
    }

    public void actionPerformed(ActionEvent event) {
      runAction(checkAction);
    }
  }

  private class UncheckAction extends AbstractAction {
    UncheckAction() {
      super(DataModel.getDefault().getCaption("UNCHECK"), null);
    }

    public void actionPerformed(ActionEvent event) {
      runAction(uncheckAction);
    }
  }

  private class PostAction extends AbstractAction {
    PostAction() {
      super(DataModel.getDefault().getCaption("POST_ACCOUNT"), null);
    }

    public void actionPerformed(ActionEvent event) {
      runAction(postAction);
    }
  }

  private class UnpostAction extends AbstractAction {
    UnpostAction() {
      // The caption is the REVERSE_ACTION pattern filled with the POST_ACCOUNT caption.
      // unpostMenuItem sets the same formatted text after binding this action.
      super(MessageFormat.format(DataModel.getDefault().getCaption(
          "REVERSE_ACTION"), DataModel.getDefault().getCaption(
          "POST_ACCOUNT")), null);
    }

    public void actionPerformed(ActionEvent event) {
      runAction(unpostAction);
    }
  }

  private class SuspendAction extends AbstractAction {
    SuspendAction() {
      super(DataModel.getDefault().getCaption("SUSPEND"), null);
    }

    public void actionPerformed(ActionEvent event) {
      runAction(suspendAction);
    }
  }

  private class ResumeAction extends AbstractAction {
    ResumeAction() {
      super(DataModel.getDefault().getCaption("RESUME"), null);
    }

    public void actionPerformed(ActionEvent event) {
      runAction(resumeAction);
    }
  }

  private class AbolishAction extends AbstractAction {
    AbolishAction() {
      super(DataModel.getDefault().getCaption("ABOLISH"), null);
    }

    public void actionPerformed(ActionEvent event) {
      // Abolishing goes ahead only when the confirmation dialog returns 0.
      if (JOptionPane.showConfirmDialog(SubsidyVoucherFrame.this, MessageFormat
          .format(DataModel.getDefault().getSentence(
              "MSG_ABOLISH_OBJECT_PROMPT"), DataModel.getDefault().getCaption(
              "SBV")), SubsidyVoucherFrame.this.getTitle(),
          0, 3) != 0)
        return;

      // This is reached only after the dialog returns 0. The operation then runs like the others,
      // for every selected row or the current row.
      runAction(abolishAction);
    }
  }

  private class AcNewAction extends AbstractAction {
    AcNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);
      // The icon resource is resolved through the class loader only at run time. Under
      // Beans.isDesignTime() the action has a caption and tooltip but no icon.
      if (!Beans.isDesignTime())
        this.putValue(Action.SMALL_ICON, new ImageIcon(getClass()
            .getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/addDetail.png")));
      this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("NEW_LINE"));
    }

    public void actionPerformed(ActionEvent e) {
      try {
        // insertRow(false) adds the new line after the current row rather than before it. The new
        // row starts empty and is checked by validateDetail when saved.
        acDataSet.insertRow(false);
      } catch (DataSetException ex) {
        // When exception listeners are registered, the failure is dispatched to them with
        // acDataSet and acTable as the source, so it is shown against the table. Without listeners
        // the exception propagates to the caller.
        if (DataSetException.getExceptionListeners() != null)
          DataSetException.getExceptionListeners().dispatch(
              new ExceptionEvent(acDataSet, acTable, ex));
        else
          throw ex;
      }
    }
  }

  private class AcDeleteAction extends AbstractAction {
    AcDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
      if (!Beans.isDesignTime())
        this.putValue(Action.SMALL_ICON, new ImageIcon(getClass()
            .getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("DELETE_LINE"));
    }

    /**
     * With several rows selected, all internal row ids are gathered before any deletion. Deleting
     * shifts the visible row positions, so deleting by position would hit the wrong rows.
     */
    public void actionPerformed(ActionEvent e) {
      if (acTable.getSelectedRowCount() > 1) {
        int[] selectedRows = acTable.getSelectedRows();
        long[] selectedInternalRows = new long[selectedRows.length];

        // The first pass only moves the cursor to read the ids. Deleting during this pass would
        // shift the positions that are still to be read.
        for (int i = 0; i < selectedRows.length; i++) {
          acDataSet.goToRow(selectedRows[i]);
          selectedInternalRows[i] = acDataSet.getInternalRow();
        }

        // Each deletion finds its row by internal id, which stays valid after other rows are
        // deleted. For example, with rows 1 and 2 selected, deleting row 1 first would otherwise
        // make row 2's old position point at the next row.
        for (long selectedInternalRow : selectedInternalRows) {
          acDataSet.goToInternalRow(selectedInternalRow);
          acDataSet.deleteRow();
        }
      } else
        acDataSet.deleteRow();
    }
  }

  private class AcClearAction extends AbstractAction {
    AcClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
      if (!Beans.isDesignTime())
        this.putValue(Action.SMALL_ICON, new ImageIcon(getClass()
            .getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/clearDetail.png")));
      this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("CLEAR_LINES"));
    }

    public void actionPerformed(ActionEvent e) {
      // Every account line is removed, whatever is selected. The same call is made when the
      // business type or form switches away from account lines.
      acDataSet.deleteAllRows();
    }
  }

  private class ProdNewAction extends AbstractAction {
    ProdNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);
      if (!Beans.isDesignTime())
        this.putValue(Action.SMALL_ICON, new ImageIcon(getClass()
            .getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/addDetail.png")));
      this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("NEW_LINE"));
    }

    public void actionPerformed(ActionEvent e) {
      try {
        // The product line counterpart of the account insert. A failure is dispatched with
        // prodDataSet and prodTable as the source when exception listeners exist.
        prodDataSet.insertRow(false);
      } catch (DataSetException ex) {
        if (DataSetException.getExceptionListeners() != null)
          DataSetException.getExceptionListeners().dispatch(
              new ExceptionEvent(prodDataSet, prodTable, ex));
        else
          throw ex;
      }
    }
  }

  private class ProdDeleteAction extends AbstractAction {
    ProdDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
      if (!Beans.isDesignTime())
        this.putValue(Action.SMALL_ICON, new ImageIcon(getClass()
            .getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("DELETE_LINE"));
    }

    /**
     * Same two-pass deletion as for account lines, so shifting row positions do not misdirect the
     * deletes.
     */
    public void actionPerformed(ActionEvent e) {
      // Same two-pass deletion as for account lines: ids first, then deletes by id. With one or no
      // selected row, only the current row is deleted.
      if (prodTable.getSelectedRowCount() > 1) {
        int[] selectedRows = prodTable.getSelectedRows();
        long[] selectedInternalRows = new long[selectedRows.length];

        for (int i = 0; i < selectedRows.length; i++) {
          prodDataSet.goToRow(selectedRows[i]);
          selectedInternalRows[i] = prodDataSet.getInternalRow();
        }

        for (long selectedInternalRow : selectedInternalRows) {
          prodDataSet.goToInternalRow(selectedInternalRow);
          prodDataSet.deleteRow();
        }
      } else
        prodDataSet.deleteRow();
    }
  }

  private class ProdClearAction extends AbstractAction {
    ProdClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
      if (!Beans.isDesignTime())
        this.putValue(Action.SMALL_ICON, new ImageIcon(getClass()
            .getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/clearDetail.png")));
      this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("CLEAR_LINES"));
    }

    public void actionPerformed(ActionEvent e) {
      // Every product line is removed, whatever is selected. The type and form listeners make the
      // same call when account lines become the form in use.
      prodDataSet.deleteAllRows();
    }
  }

  /**
   * Fills the four price columns of the given row from the sales price of its PROD_CLS_ID for the
   * master UNIT_ID. The last fetched price is cached against lastProdClsId, so repeated rows of
   * the same class make no remote call. If the lookup fails, the price falls back to unit price 0
   * and discount rate 1.
   */
  private void loadPrices(DataSet dataSet) throws Exception {
    // Example: two product lines of class 7 one after another. The first call fetches the price
    // and stores 7 in lastProdClsId. The second finds 7 equal to it and reuses price without a
    // remote call.
    BigDecimal prodClsId = dataSet.getBigDecimal("PROD_CLS_ID");
    // This throws NullPointerException if PROD_CLS_ID is null. Callers set PROD_CLS_ID just before
    // calling.
    if (!prodClsId.equals(lastProdClsId)) {
      // The stub and holders are only built when the class id differs from the cached one.
      SalesPrice salesPrice =
          new RMIProxy(Consumer.getDefaultConsumer().getSession())
              .newStub(SalesPrice.class);
      VariantHolder resultHolder = new VariantHolder();
      // The holder is preset with an empty PriceValue for the service to fill. On success the same
      // holder value is taken as the new price.
      resultHolder.value = new PriceValue();
      VariantHolder errorHolder = new VariantHolder();

      // The lookup always uses the master UNIT_ID, also when dataSet is a product line. It passes
      // Global.GLOBAL_ID, the literal "SP" and a null as given, with the class id as the last key.
      if (salesPrice.get(masterDataSet.getBigDecimal("UNIT_ID"), Global.GLOBAL_ID,
          "SP", null, prodClsId, resultHolder, errorHolder)) {
        price = (PriceValue) resultHolder.value;
      } else {
        price = new PriceValue();
        price.unitPrice = BigDecimal.ZERO;
        price.discountRate = BigDecimal.ONE;
      }
    }

    // The cache key is updated even when the lookup failed, so the fallback price is reused for
    // that class until a different class is loaded.
    lastProdClsId = prodClsId;

    // Original and current prices start equal. Example: with 100 × 0.9 on both sides, the
    // difference is 90 − 90 = 0, so SB_VAL is 0 for any quantity until a price is changed. Each of
    // these four sets goes through that column's change listener, which recomputes SB_VAL.
    dataSet.setBigDecimal("ORG_UNIT_PRICE", price.unitPrice);
    dataSet.setBigDecimal("ORG_DISC_RATE", price.discountRate);
    dataSet.setBigDecimal("CUR_UNIT_PRICE", price.unitPrice);
    dataSet.setBigDecimal("CUR_DISC_RATE", price.discountRate);
  }

  /**
   * Recomputes SB_VAL on every account detail row from its SB_QTY and the master prices. It runs
   * whenever one of the four master price columns changes. Nothing happens until all four prices
   * are set.
   */
  private void recalcMasterSbVal(Column column) {
    try {
      // Any one null price stops the whole pass. The account lines then keep their previous
      // SB_VAL, and AcDataSetSbQtyColumnChangeListener is the one that nulls SB_VAL when a price
      // is missing.
      if (masterDataSet.isNull("ORG_UNIT_PRICE")
          || masterDataSet.isNull("ORG_DISC_RATE")
          || masterDataSet.isNull("CUR_UNIT_PRICE")
          || masterDataSet.isNull("CUR_DISC_RATE"))
        return;

      // An empty account list skips both the loop and the cursor save and restore.
      if (acDataSet.rowCount() > 0) {
        // getRow is a view position, and the matching goToRow below restores it. Setting SB_VAL
        // does not add or remove rows, so the saved position still points at the same line.
        int savedRow = acDataSet.getRow();
        for (int i = 0; i < acDataSet.rowCount(); i++) {
          acDataSet.goToRow(i);
          // SB_VAL = SB_QTY × (ORG_UNIT_PRICE × ORG_DISC_RATE − CUR_UNIT_PRICE × CUR_DISC_RATE).
          // For example, qty 10 with original 100 × 0.9 = 90 and current 80 × 1 = 80 gives 10 × 10
          // = 100. The arithmetic is done in double, so the result can carry binary rounding
          // digits.
          acDataSet
              .setBigDecimal("SB_VAL", new BigDecimal(acDataSet.getBigDecimal(
                  "SB_QTY").doubleValue()
                  * (masterDataSet.getBigDecimal("ORG_UNIT_PRICE")
                      .doubleValue()
                      * masterDataSet.getBigDecimal("ORG_DISC_RATE")
                          .doubleValue() - masterDataSet.getBigDecimal(
                      "CUR_UNIT_PRICE").doubleValue()
                      * masterDataSet.getBigDecimal("CUR_DISC_RATE")
                          .doubleValue())));
        }
        // The cursor is put back where it was so the edit in progress stays on the row the user
        // was on.
        acDataSet.goToRow(savedRow);
      }
    } catch (Exception ex) {
      // Any failure is rethrown as DataSetException so the dataset's error handling reports it
      // against the edit.
      throw new DataSetException(ex.getMessage());
    }
  }

  /**
   * Same formula as recalcMasterSbVal, but it applies to the current product row only and uses
   * that row's own prices. It also waits for SB_QTY, so a partly filled row leaves SB_VAL
   * unchanged.
   */
  private void recalcProdSbVal(Column column) {
    try {
      // All five inputs are checked because loadPrices sets the four prices one at a time, and
      // each set fires this method. Only the last of those sets, CUR_DISC_RATE, finds every price
      // present, and only if SB_QTY is already filled.
      if (prodDataSet.isNull("ORG_UNIT_PRICE")
          || prodDataSet.isNull("ORG_DISC_RATE")
          || prodDataSet.isNull("CUR_UNIT_PRICE")
          || prodDataSet.isNull("CUR_DISC_RATE")
          || prodDataSet.isNull("SB_QTY"))
        return;
      // Example: qty 5 with original 20 × 0.5 = 10 and current 8 × 1 = 8 gives 5 × 2 = 10. The
      // double result becomes a BigDecimal through new BigDecimal(double), so it can carry a long
      // binary tail.
      prodDataSet.setBigDecimal("SB_VAL", new BigDecimal(prodDataSet
          .getBigDecimal("SB_QTY").doubleValue()
          * (prodDataSet.getBigDecimal("ORG_UNIT_PRICE").doubleValue()
              * prodDataSet.getBigDecimal("ORG_DISC_RATE").doubleValue() - prodDataSet
              .getBigDecimal("CUR_UNIT_PRICE").doubleValue()
              * prodDataSet.getBigDecimal("CUR_DISC_RATE").doubleValue())));
    } catch (Exception ex) {
      // Only the message of the original exception is kept. Its type and stack trace are dropped
      // when it is wrapped.
      throw new DataSetException(ex.getMessage());
    }
  }

  /**
   * Holds the settings of one SBV_TYPE row: the default IS_MEMO, SB_TYPE and SBV_FORM values, and
   * whether each may be altered (the *Alt flags). An unknown type keeps the defaults from reset().
   */
  class SbvTypeControl {
    /**
     * The type code given to the last loadType call. It is stored even when no matching row is
     * found.
     */
    String sbvType;
    /**
     * The default IS_MEMO flag of the type. The type change listener writes it to the master, and
     * showRowStatus reads isMemoAlt to enable isMemoCombo.
     */
    boolean isMemo;
    boolean isMemoAlt;
    /**
     * The default SB_TYPE. reset() never touches it, so it stays null until a type is found and
     * then keeps the last found value.
     */
    String sbType;
    boolean sbTypeAlt;
    /**
     * The default SBV_FORM. It is "A", "P" or whatever the type row holds, and "" after a reset.
     * The type change listener compares it with "A" and "P" to decide which lines to drop.
     */
    String sbvForm;
    boolean sbvFormAlt;

    /**
     * reset() runs here so the flags and form have defined values before the first loadType call.
     */
    SbvTypeControl() {
      reset();
    }

    /**
     * sbType is not cleared here. An unknown type therefore keeps the SB_TYPE of the previously
     * loaded type, while sbvForm becomes empty and sbTypeAlt becomes true.
     */
    void reset() {
      isMemo = false;
      isMemoAlt = false;
      sbTypeAlt = true;
      sbvForm = "";
      sbvFormAlt = false;
    }

    void loadType(String sbvType, DataSet sbvTypes) {
      this.sbvType = sbvType;

      // Resetting before the search means a code that is not found leaves the flags and form at
      // their defaults, not at the values of the previously loaded type. sbType is the exception.
      reset();

      // A one-column DataRow acts as the search key. On a match, locate moves the cursor of
      // sbvTypes to that row, so the getString calls below read it. The options value is passed as
      // given.
      DataRow checkRow = new DataRow(sbvTypes, new String[] { "SBV_TYPE" });
      checkRow.setString("SBV_TYPE", sbvType);
      if (sbvTypes.locate(checkRow, 32)) {
        // The flag columns are stored as strings, and BoolStr turns each into a boolean.
        isMemo = BoolStr.getBoolean(sbvTypes.getString("IS_MEMO"));
        isMemoAlt = BoolStr.getBoolean(sbvTypes.getString("IS_MEMO_ALT"));
        sbType = sbvTypes.getString("SB_TYPE");
        sbTypeAlt = BoolStr.getBoolean(sbvTypes.getString("SB_TYPE_ALT"));
        sbvForm = sbvTypes.getString("SBV_FORM");
        sbvFormAlt = BoolStr.getBoolean(sbvTypes.getString("SBV_FORM_ALT"));
      }
    }
  }

  /**
   * Fills defaults into a newly inserted voucher. With no monitored account book chosen, the owner
   * unit comes from the session environment. Otherwise it comes from the chosen book, and in that
   * case UNIT_NAME is not set.
   */
  private class MasterDataSetEditListener extends EditAdapter {
    public void inserted(final DataSet dataSet) {
      // A null selection and the blank first entry are handled alike: both mean the user's own
      // unit, so the owner values come from the session environment.
      if (mtrdAbCombo.getSelectedItem() == null
          || ((CodeValue) mtrdAbCombo.getSelectedItem()).code == null) {
        dataSet.setBigDecimal("UNIT_ID", (BigDecimal) Consumer
            .getDefaultConsumer().getEnv("OWNER_ID"));
        dataSet.setString("UNIT_CODE", (String) Consumer.getDefaultConsumer()
            .getEnv("OWNER_CODE"));
        dataSet.setString("UNIT_NAME", (String) Consumer.getDefaultConsumer()
            .getEnv("OWNER_NAME"));
      } else {
        // Another unit's book is selected. Its code, set in prepared, is that unit's UNIT_ID, so
        // the new voucher belongs to the monitored unit.
        dataSet.setBigDecimal("UNIT_ID", (BigDecimal) ((CodeValue) mtrdAbCombo
            .getSelectedItem()).code);
        dataSet.setString("UNIT_CODE", (String) ((CodeValue) mtrdAbCombo
            .getSelectedItem()).value);
      }

      // With only one business type available it is preselected. This is deferred with invokeLater
      // so the column change fires after the insert has finished. The change listener then applies
      // the type's defaults.
      if (sbvTypes.rowCount() == 1) {
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            // With exactly one row in sbvTypes, its cursor can only be on that row, so this reads
            // the single type. The set goes through MasterDataSetArqTypeColumnChangeListener like
            // a user pick.
            dataSet.setString("SBV_TYPE", sbvTypes.getString("SBV_TYPE"));
          }
        });
      }
    }
  }

  /**
   * Resolves a typed or picked product class code on the master row. An empty code clears the
   * class id and name. Otherwise it fills the id, the prices and the name, and may normalise the
   * entered code.
   */
  private class MasterDataSetProdClsCodeColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue)
        throws Exception {
      // validate runs before the new value is stored. Changing newValue therefore changes what
      // gets stored, and throwing rejects the edit with the exception's message.
      String prodClsCode = newValue.getString();
      // An empty code clears both the id and the name. The master prices are left as they are.
      if (prodClsCode.length() == 0) {
        dataSet.setAssignedNull("PROD_CLS_ID");
        dataSet.setAssignedNull("PROD_NAME");
      } else {
        // prodClsRecord is preset by the custom edit dialog. When its code matches the new value,
        // the remote lookup is skipped.
        if (prodClsRecord == null
            || !prodClsRecord.getField("PROD_CLS_CODE").getString().equals(
                prodClsCode)) {
          VariantHolder resultHolder = new VariantHolder();
          // Two slots are passed, and only slot 0 is preset and read. Its first record is taken as
          // the class that was found.
          RecordSet[] prodClsResult = new RecordSet[2];
          prodClsResult[0] = new TransientRecordSet();
          resultHolder.value = prodClsResult;
          VariantHolder errorHolder = new VariantHolder();

          // On failure, the service's message becomes the exception that rejects the typed code.
          // prodClsRecord stays null or keeps its earlier pick, and the finally block below is not
          // reached.
          if (!ProductClassHelper.get(prodClsCode, true,
              SubsidyVoucherFrame.this, resultHolder, errorHolder))
            throw new Exception((String) errorHolder.value);
          // Record 0 of slot 0 becomes the resolved class and takes the same path as a dialog
          // pick.
          prodClsRecord = ((RecordSet[]) resultHolder.value)[0].getRecord(0);
          // The code is replaced with the one returned by the lookup, so the stored value matches
          // the canonical code even if the user typed it differently.
          newValue.setString(prodClsRecord.getField("PROD_CLS_CODE")
              .getString());
        }

        // PROD_CLS_ID is set before loadPrices because loadPrices reads it from dataSet to look up
        // the price. The name is set last.
        try {
          dataSet.setBigDecimal("PROD_CLS_ID", prodClsRecord.getField(
              "PROD_CLS_ID").getNumber());
          loadPrices(dataSet);
          // PROD_NAME is set from the record after the prices. A failure in loadPrices leaves the
          // name unchanged and clears prodClsRecord in the finally block.
          dataSet.setString("PROD_NAME", prodClsRecord.getField("PROD_NAME")
              .getString());
        } finally {
          // This is cleared even on failure, so a later typed value is always looked up afresh
          // instead of reusing a stale dialog pick.
          prodClsRecord = null;
        }
      }
    }
  }

  private class MasterDataSetProdClsCodeColumnCustomEditListener implements
      ColumnCustomEditListener {
    /**
     * Opens the product class picker. The chosen record is stashed in prodClsRecord for the
     * validate listener that the returned value triggers. Cancelling returns null and leaves the
     * value unchanged.
     */
    public Variant customEdit(DataSet dataSet, Column column) {
      // The picker is opened with a null and two false flags, as given. Only the first of the
      // returned records is used.
      RecordSet selectedRow =
          ProductClassSelectDialog.select(SubsidyVoucherFrame.this, null,
              false, false);
      // On a pick, the record is parked in prodClsRecord and its code is returned. The validate
      // listener that then runs finds the same code and skips the remote lookup.
      if (selectedRow != null) {
        prodClsRecord = selectedRow.getRecord(0);
        Variant result = new Variant(Variant.STRING);
        result.setString(prodClsRecord.getField("PROD_CLS_CODE").getString());
        return result;
      }
      return null;
    }
  }

  private class MasterDataSetArqTypeColumnChangeListener extends
      ColumnChangeAdapter {
    /**
     * Applies the defaults of the newly chosen SBV_TYPE to IS_MEMO, SB_TYPE and SBV_FORM. It then
     * drops the detail lines of the form not in use: form A keeps account lines and P keeps
     * product lines. SBV_FORM_DESC stays editable only when the type allows it.
     */
    public void changed(final DataSet dataSet, final Column column,
        Variant newValue) {
      // The type's row is loaded from sbvTypes. An unknown code leaves isMemo false, the form
      // empty and sbType at the last found value.
      sbvTypeControl.loadType(newValue.getString(), sbvTypes);

      // IS_MEMO is written in BoolStr's string form, so the IS_MEMO_DESC pick list over flagCodes
      // can show its description.
      dataSet.setString("IS_MEMO", BoolStr.getString(sbvTypeControl.isMemo));

      // SB_TYPE is overwritten with the type's default on every type change, even when the user
      // set it earlier.
      dataSet.setString("SB_TYPE", sbvTypeControl.sbType);

      // The name says old, but this already holds the form of the new type, because loadType ran
      // above.
      String oldSbvForm = sbvTypeControl.sbvForm;
      // This set goes through the SBV_FORM column's change listener, which also nulls the master
      // fields of the form not in use.
      dataSet.setString("SBV_FORM", sbvTypeControl.sbvForm);
      boolean sbvFormAlt = sbvTypeControl.sbvFormAlt;
      // The comparisons are made on the form from the type row. An empty form from an unknown type
      // matches neither, so no lines are deleted.
      if (oldSbvForm.equals("A"))
        prodDataSet.deleteAllRows();
      else if (oldSbvForm.equals("P"))
        acDataSet.deleteAllRows();

      if (!sbvFormAlt)
        sbvFormCombo.setEnabled(false);
      else
        sbvFormCombo.setEnabled(true);

      // showRowStatus re-applies the editable fields and the usable detail tab for the new form.
      showRowStatus();
    }
  }

  private class MasterDataSetSbvFormColumnChangeListener extends
      ColumnChangeAdapter {
    /**
     * Switching the form clears whatever belongs to the other form. Form A drops product lines and
     * the master current-account fields. Any other form drops account lines and the master product
     * class and price fields. The price nulls also stop recalcMasterSbVal from running.
     */
    public void changed(DataSet dataSet, Column column, Variant newValue) {
      // equals is called on the literal, so an empty or null form goes to the else branch.
      // Example: clearing the form removes account lines and the master product class and prices.
      if ("A".equals(newValue.getString())) {
        prodDataSet.deleteAllRows();
        masterDataSet.setAssignedNull("CA_UNIT_ID");
        masterDataSet.setAssignedNull("CA_ID");
        masterDataSet.setAssignedNull("CA_UNIT_NUM");
        masterDataSet.setAssignedNull("CA_UNIT_NAME");
      } else {
        // For form P and any non-A value, account lines and the master product class fields go.
        // Product lines and the CA unit are kept.
        acDataSet.deleteAllRows();
        masterDataSet.setAssignedNull("PROD_CLS_ID");
        masterDataSet.setAssignedNull("PROD_CLS_CODE");
        masterDataSet.setAssignedNull("PROD_NAME");
        masterDataSet.setAssignedNull("ORG_UNIT_PRICE");
        masterDataSet.setAssignedNull("ORG_DISC_RATE");
        masterDataSet.setAssignedNull("CUR_UNIT_PRICE");
        masterDataSet.setAssignedNull("CUR_DISC_RATE");
      }
      showRowStatus();
    }
  }

  /**
   * Each of the four master price columns has its own listener class, and all of them call
   * recalcMasterSbVal. They fire for typed edits and for the four sets in loadPrices.
   */
  private class MasterDataSetOrgUnitPriceColumnChangeListener extends
      ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant newValue) {
      recalcMasterSbVal(column);
    }
  }

  private class MasterDataSetOrgDiscRateColumnChangeListener extends
      ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant newValue) {
      recalcMasterSbVal(column);
    }
  }

  private class MasterDataSetCurUnitPriceColumnChangeListener extends
      ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant newValue) {
      recalcMasterSbVal(column);
    }
  }

  private class MasterDataSetCurDiscRateColumnChangeListener extends
      ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant newValue) {
      recalcMasterSbVal(column);
    }
  }

  private class MasterDataSetCaUnitNumColumnChangeListener extends
      ColumnChangeAdapter {
    /**
     * An empty current-account unit number becomes a true null and clears all dependent CA columns
     * together. This keeps them consistent.
     */
    public void validate(DataSet dataSet, Column column, Variant newValue) {
      // Example: clearing the field gives a length of 0, so the value is stored as null and the
      // four CA columns are cleared together rather than left pointing at the old account.
      if (newValue.getString().length() == 0) {
        newValue.setNull(1);
        dataSet.setAssignedNull("CA_ID");
        dataSet.setAssignedNull("CA_UNIT_ID");
        dataSet.setAssignedNull("CA_UNIT_NUM");
        dataSet.setAssignedNull("CA_UNIT_NAME");
      } else {
        // The lookup is skipped when the record picked in the dialog already matches the entered
        // number.
        if (caUnitRecord == null
            || !caUnitRecord.getField("CA_UNIT_NUM").getString().equals(
                newValue.getString())) {
          // The stub is created before the unit lookup, but it is used only in the second step.
          CurrentAccount currentAccount =
              new RMIProxy(Consumer.getDefaultConsumer()
                  .getSession()).newStub(CurrentAccount.class);
          VariantHolder resultHolder = new VariantHolder();
          resultHolder.value = new TransientRecordSet();
          VariantHolder errorHolder = new VariantHolder();

          try {
            // Both steps are scoped to the voucher's UNIT_ID, so the unit number is resolved among
            // the units of that owner.
            BigDecimal unitId = dataSet.getBigDecimal("UNIT_ID");
            // As for an account line: the unit is found by number, then its current account.
            if (!SysUnitHelper.get(unitId, newValue.toString(), null, true,
                SubsidyVoucherFrame.this, resultHolder, errorHolder))
              throw new Exception((String) errorHolder.value);
            // The found unit's id is the key for the current-account lookup in the second step.
            BigDecimal caUnitId = ((RecordSet) resultHolder.value).getRecord(0)
                .getField("UNIT_ID").getNumber();
            // The holders are refilled before reuse, so the account lookup starts from an empty
            // record set and an empty message.
            resultHolder.value = new TransientRecordSet();
            errorHolder.value = "";
            if (!currentAccount.getByUnit(unitId, caUnitId, null,
                resultHolder, errorHolder))
              throw new Exception((String) errorHolder.value);
            // The account record found here is used like a dialog pick and cleared after the CA
            // columns are filled below.
            caUnitRecord = ((RecordSet) resultHolder.value).getRecord(0);
          } catch (Exception ex) {
            // Lookup failures are wrapped so the error is reported against caUnitNumField.
            throw new DataAwareException(1004, ex.getMessage(), column,
                caUnitNumField);
          }
        }

        // The CA columns are filled from the found or picked record. This includes CA_UNIT_NUM
        // itself, in the record's own form.
        dataSet.setBigDecimal("CA_ID", caUnitRecord.getField("CA_ID")
            .getNumber());
        dataSet.setBigDecimal("CA_UNIT_ID", caUnitRecord.getField("CA_UNIT_ID")
            .getNumber());
        dataSet.setString("CA_UNIT_NUM", caUnitRecord.getField("CA_UNIT_NUM")
            .getString());
        dataSet.setString("CA_UNIT_NAME", caUnitRecord
            .getField("CA_UNIT_NAME").getString());
        // This is cleared after use so the next edit does not reuse this pick.
        caUnitRecord = null;
      }
    }
  }

  private class MasterDataSetCaUnitNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      // The picker is scoped to the master UNIT_ID and boundTree, as for account lines. Only the
      // first returned record is used.
      RecordSet selectedRow =
          CurrentAccountSelectDialog.select(SubsidyVoucherFrame.this,
              masterDataSet.getBigDecimal("UNIT_ID"), boundTree, false, true);
      // A pick is parked in caUnitRecord. Its number is returned, so the validate listener that
      // then runs skips the remote lookups.
      if (selectedRow != null) {
        caUnitRecord = selectedRow.getRecord(0);
        Variant result = new Variant(Variant.STRING);
        result.setString(caUnitRecord.getField("CA_UNIT_NUM").getString());
        return result;
      }
      return null;
    }
  }

  private class AcDataSetCaUnitNumColumnChangeListener extends
      ColumnChangeAdapter {
    /**
     * Resolves an account line's unit number in two steps. First the unit is found by number under
     * the master UNIT_ID. Then the current account for that unit is fetched. Either failure is
     * reported against detailTable.
     */
    public void validate(DataSet dataSet, Column column, Variant newValue) {
      // An empty number clears the line's CA columns, including CA_UNIT_NUM.
      if (newValue.getString().length() == 0) {
        newValue.setNull(1);
        dataSet.setAssignedNull("CA_ID");
        dataSet.setAssignedNull("CA_UNIT_ID");
        dataSet.setAssignedNull("CA_UNIT_NUM");
        dataSet.setAssignedNull("CA_UNIT_NAME");
      } else {
        // A dialog pick whose number matches the new value skips both remote lookups.
        if (caUnitRecord == null
            || !caUnitRecord.getField("CA_UNIT_NUM").getString().equals(
                newValue.getString())) {
          VariantHolder resultHolder = new VariantHolder();
          resultHolder.value = new TransientRecordSet();
          VariantHolder errorHolder = new VariantHolder();

          try {
            // The master UNIT_ID scopes both lookups, so every line is resolved among the units of
            // the voucher's owner.
            BigDecimal unitId = masterDataSet.getBigDecimal("UNIT_ID");
            String caUnitNum = newValue.toString();
            BigDecimal caUnitId = null;
            {
              // Step one finds the unit by number. A false result throws with the service's
              // message, which the catch below reports against detailTable.
              if (!SysUnitHelper.get(unitId, caUnitNum, null, true,
                  SubsidyVoucherFrame.this, resultHolder, errorHolder))
                throw new Exception((String) errorHolder.value);
              RecordSet rs = (RecordSet) resultHolder.value;
              // The unit number is normalised to the stored form before the account lookup.
              newValue.setString(rs.getRecord(0).getField("UNIT_NUM")
                  .getString());
              // A unit without a UNIT_ID is treated as not found.
              if (rs.recordCount() > 0
                  && !rs.getRecord(0).getField("UNIT_ID").isNull())
                caUnitId = rs.getRecord(0).getField("UNIT_ID").getNumber();
              else
                throw new RuntimeException();
            }
            {
              // The holders are reset before reuse so a value left over from the unit lookup
              // cannot be read as the account result.
              resultHolder.value = new TransientRecordSet();
              errorHolder.value = "";
              CurrentAccount currentAccount =
                  new RMIProxy(Consumer.getDefaultConsumer()
                      .getSession()).newStub(CurrentAccount.class);
              // Step two fetches the current account of the unit found above. A false result
              // throws the same way as the first step.
              if (!currentAccount.getByUnit(unitId, caUnitId, null,
                  resultHolder, errorHolder))
                throw new Exception((String) errorHolder.value);
              caUnitRecord = ((RecordSet) resultHolder.value).getRecord(0);
            }
          } catch (Exception ex) {
            throw new DataAwareException(1004,
                ex.getMessage(), column, detailTable);
          }
        }

        // CA_UNIT_NUM is not set from the record here. On a typed entry, newValue already holds
        // the UNIT_NUM returned by the unit lookup. On a dialog pick, it holds the record's
        // CA_UNIT_NUM.
        dataSet.setBigDecimal("CA_ID", caUnitRecord.getField("CA_ID")
            .getNumber());
        dataSet.setBigDecimal("CA_UNIT_ID", caUnitRecord.getField("CA_UNIT_ID")
            .getNumber());
        dataSet.setString("CA_UNIT_NAME", caUnitRecord
            .getField("CA_UNIT_NAME").getString());
        // This is cleared so the next line edit performs its own lookup.
        caUnitRecord = null;
      }
    }
  }

  private class AcDataSetCaUnitNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet selectedRow =
          CurrentAccountSelectDialog.select(SubsidyVoucherFrame.this,
              masterDataSet.getBigDecimal("UNIT_ID"), boundTree, false, true);
      if (selectedRow != null) {
        caUnitRecord = selectedRow.getRecord(0);
        Variant result = new Variant(Variant.STRING);
        result.setString(caUnitRecord.getField("CA_UNIT_NUM").getString());
        return result;
      }
      return null;
    }
  }

  /**
   * Recomputes an account line's SB_VAL when its quantity changes, using the master prices. If any
   * input is null, SB_VAL is set to null so validateDetail will demand it. A negative quantity is
   * rejected unless DOC_NEGATIVE_QUANTITY_ALLOWED permits it for SBV.
   */
  private class AcDataSetSbQtyColumnChangeListener extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant newValue) {
      // changed runs after the new quantity is stored, so isNull on SB_QTY sees the new value. A
      // missing price or quantity nulls SB_VAL, so the line fails validateDetail until both are
      // present.
      if (acDataSet.isNull("SB_QTY") || masterDataSet.isNull("ORG_UNIT_PRICE")
          || masterDataSet.isNull("ORG_DISC_RATE")
          || masterDataSet.isNull("CUR_UNIT_PRICE")
          || masterDataSet.isNull("CUR_DISC_RATE")) {
        acDataSet.setAssignedNull("SB_VAL");
      } else {
        if (!negativeQtyAllowed
            && newValue.getBigDecimal().compareTo(BigDecimal.ZERO) < 0)
          throw new DataSetException(MessageFormat.format(
              DataModel
                  .getDefault()
                  .getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
              DataModel.getDefault().getCaption("SBV_AC.SB_QTY"), Integer
                  .valueOf(0)));
        // Example: qty 3 with master prices 50 × 1 and 40 × 1 gives 3 × (50 − 40) = 30. This
        // matches the value recalcMasterSbVal gives for the same row.
        acDataSet.setBigDecimal("SB_VAL", new BigDecimal(acDataSet
            .getBigDecimal("SB_QTY").doubleValue()
            * (masterDataSet.getBigDecimal("ORG_UNIT_PRICE").doubleValue()
                * masterDataSet.getBigDecimal("ORG_DISC_RATE").doubleValue() - masterDataSet
                .getBigDecimal("CUR_UNIT_PRICE").doubleValue()
                * masterDataSet.getBigDecimal("CUR_DISC_RATE").doubleValue())));
      }
    }
  }

  /**
   * The product-line counterpart of the master product class listener. It also loads prices into
   * the line, which triggers recalcProdSbVal through the price listeners.
   */
  private class ProdDataSetProdClsCodeColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue)
        throws Exception {
      // newValue is the code about to be stored. An empty code clears the line's id and name, and
      // its prices stay.
      String prodClsCode = newValue.getString();
      if (prodClsCode.length() == 0) {
        dataSet.setAssignedNull("PROD_CLS_ID");
        dataSet.setAssignedNull("PROD_NAME");
      } else {
        // A matching pick from the product custom edit listener skips the remote class lookup.
        if (prodClsRecord == null
            || !prodClsRecord.getField("PROD_CLS_CODE").getString().equals(
                prodClsCode)) {
          VariantHolder resultHolder = new VariantHolder();
          RecordSet[] prodClsResult = new RecordSet[2];
          prodClsResult[0] = new TransientRecordSet();
          resultHolder.value = prodClsResult;
          VariantHolder errorHolder = new VariantHolder();

          // Failures reject the typed code with the service's message. The line keeps its previous
          // class and prices.
          if (!ProductClassHelper.get(prodClsCode, true,
              SubsidyVoucherFrame.this, resultHolder, errorHolder))
            throw new Exception((String) errorHolder.value);
          prodClsRecord = ((RecordSet[]) resultHolder.value)[0].getRecord(0);
          // The canonical code from the lookup replaces the typed text before it is stored.
          newValue.setString(prodClsRecord.getField("PROD_CLS_CODE")
              .getString());
        }

        // PROD_CLS_ID must be set first, because loadPrices reads it from this line to decide
        // whether the cached price applies.
        try {
          dataSet.setBigDecimal("PROD_CLS_ID", prodClsRecord.getField(
              "PROD_CLS_ID").getNumber());
          // Prices come from the master UNIT_ID's sales price for this class. The four sets go
          // through the line's price listeners, and the last of them fills SB_VAL if SB_QTY is
          // already set.
          loadPrices(dataSet);
          dataSet.setString("PROD_NAME", prodClsRecord.getField("PROD_NAME")
              .getString());
        } finally {
          // prodClsRecord is cleared even when loadPrices throws, so the next line starts without
          // a stale pick.
          prodClsRecord = null;
        }
      }
    }
  }

  private class ProdDataSetProdClsCodeColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet selectedRow =
          ProductClassSelectDialog.select(SubsidyVoucherFrame.this, null,
              false, false);
      if (selectedRow != null) {
        prodClsRecord = selectedRow.getRecord(0);
        Variant result = new Variant(Variant.STRING);
        result.setString(prodClsRecord.getField("PROD_CLS_CODE").getString());
        return result;
      }
      return null;
    }
  }

  private class ProdDataSetOrgUnitPriceColumnChangeListener extends
      ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant newValue) {
      recalcProdSbVal(column);
    }
  }

  private class ProdDataSetOrgDiscRateColumnChangeListener extends
      ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant newValue) {
      recalcProdSbVal(column);
    }
  }

  private class ProdDataSetCurUnitPriceColumnChangeListener extends
      ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant newValue) {
      recalcProdSbVal(column);
    }
  }

  private class ProdDataSetCurDiscRateColumnChangeListener extends
      ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant newValue) {
      recalcProdSbVal(column);
    }
  }

  private class ProdDataSetSbQtyColumnChangeListener extends
      ColumnChangeAdapter {
    /**
     * The negative check runs before recalculation, so a rejected quantity never produces a
     * SB_VAL.
     */
    public void changed(DataSet dataSet, Column column, Variant newValue) {
      // The check also runs when the prices are still empty. Example: −1 is rejected before any
      // SB_VAL work, while 0 passes.
      if (!negativeQtyAllowed
          && newValue.getBigDecimal().compareTo(BigDecimal.ZERO) < 0)
        throw new DataSetException(MessageFormat.format(
            DataModel.getDefault().getSentence(
                "MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"), DataModel
                .getDefault().getCaption("SBV_PROD.SB_QTY"), Integer
                .valueOf(0)));
      // recalcProdSbVal leaves SB_VAL unchanged while any price is missing, so a quantity typed
      // before the class only takes effect once the prices arrive.
      recalcProdSbVal(column);
    }
  }

  /**
   * Lets the user pick a monitored account book through its own frame, then selects the matching
   * combo entry by UNIT_ID. If no entry matches, or the dialog is cancelled, index 0 is selected,
   * which is the blank entry for the user's own unit.
   */
  private class MtrdAbButtonActionListener implements ActionListener {
    public void actionPerformed(ActionEvent event) {
      // select returns the picked books or null on cancel. Only the first record's UNIT_ID is
      // used.
      RecordSet selectedRows =
          new MonitoredAccountBookFrame().select(SubsidyVoucherFrame.this,
              null, false);
      if (selectedRows != null) {
        BigDecimal unitId =
            selectedRows.getRecord(0).getField("UNIT_ID").getNumber();
        // Index 0 is the blank entry for the user's own unit, so it stays the choice when nothing
        // matches.
        int index = 0;
        // Example: with entries [blank, unit 11, unit 12] and a pick of unit 12, index becomes 2.
        // compareTo is used instead of equals, so 12 and 12.0 count as the same id.
        for (int i = 0; i < mtrdAbCombo.getItemCount(); i++) {
          if (((CodeValue) mtrdAbCombo.getItemAt(i)).code != null
              && ((BigDecimal) ((CodeValue) mtrdAbCombo.getItemAt(i)).code)
                  .compareTo(unitId) == 0) {
            index = i;
            break;
          }
        }
        // If this changes the selection, the combo fires MtrdAbComboItemListener, which adjusts
        // the list columns and status.
        mtrdAbCombo.setSelectedIndex(index);
      } else
        mtrdAbCombo.setSelectedIndex(0);
    }
  }

  private class MtrdAbComboItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent event) {
      // Each selection change produces a DESELECTED and a SELECTED event, and only SELECTED is
      // handled, so one switch refreshes once.
      if (event.getStateChange() != ItemEvent.SELECTED)
        return;
      // The list table is detached while column visibility changes and then reattached, so it
      // rebuilds its columns. Unit code and name are shown only when viewing another unit's book.
      listTable.setDataSet(null);
      // The unit columns become visible for another unit's book and hidden for the user's own,
      // where every row has the same unit.
      if (mtrdAbCombo.getSelectedItem() != null
          && ((CodeValue) mtrdAbCombo.getSelectedItem()).code != null) {
        masterDataSet.getColumn("UNIT_CODE").setVisible(1);
        masterDataSet.getColumn("UNIT_NAME").setVisible(1);
      } else {
        masterDataSet.getColumn("UNIT_CODE").setVisible(0);
        masterDataSet.getColumn("UNIT_NAME").setVisible(0);
      }
      listTable.setDataSet(masterDataSet);
      // showStatus re-evaluates the workflow actions and the enabled state of the combo and button
      // for the new view.
      showStatus();
    }
  }

  /**
   * Loads code tables, business types and, when supervising, the monitored account books. It also
   * reads the SBV-specific parameters. The order of the returned array is what prepared() reads by
   * index.
   */
  protected Object prepareData() throws Exception {
    // The remote entity interface and the master key are set here. A voucher is identified by its
    // owner UNIT_ID plus SBV_NUM, and prepareReport uses the same pair.
    entityClass = SubsidyVoucher.class;
    keyColumns = new String[] { "UNIT_ID", "SBV_NUM" };
    // These detail key columns identify lines by account unit number or product class code, so a
    // duplicate of either within one voucher cannot be told apart by key.
    detailKeyColumns.put(acDataSet, new String[] { "CA_UNIT_NUM" });
    detailKeyColumns.put(prodDataSet, new String[] { "PROD_CLS_CODE" });

    try {
      // A missing or non-numeric parameter leaves defaultDaysInFilter at -1, which turns the
      // default date range off.
      defaultDaysInFilter =
          new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER"))
              .intValue();
    } catch (Exception ignored) {
    }

    // The code tables are fetched here and copied into the local lookup datasets by prepared,
    // which backs the pick lists built in initComponents.
    RecordSet booleanCodes = SysCodeHelper.getRecordSet("BOOLEAN");
    RecordSet sbvProgCodes = SysCodeHelper.getRecordSet("SBV_PROG");
    RecordSet sbvFormCodes = SysCodeHelper.getRecordSet("SBV_FORM");
    RecordSet sbTypeCodes = SysCodeHelper.getRecordSet("SB_TYPE");
    // The SBV business types fill sbvTypes. They drive both the SBV_TYPE_DESC pick list and
    // SbvTypeControl.
    RecordSet sbvTypes = BusinessTypeHelper.getByUserDocType(null, "SBV");
    RecordSet myAccountBooks = null;
    // The monitored book list is fetched only when supervising. A failed listing aborts
    // prepareData with the service's message.
    if (supervising) {
      VariantHolder resultHolder = new VariantHolder();
      VariantHolder errorHolder = new VariantHolder();
      resultHolder.value = new TransientRecordSet();
      if (!new RMIProxy(Consumer.getDefaultConsumer()
          .getSession()).newStub(MonitoredAccountBook.class).list(null,
          resultHolder, errorHolder))
        throw new RemoteException((String) errorHolder.value);

      // Without supervising, myAccountBooks stays null. prepared reads slot 5 only when
      // supervising is true.
      myAccountBooks = (RecordSet) resultHolder.value;
    }

    // The flag is looked up under the key SBV in the DOC_NEGATIVE_QUANTITY_ALLOWED pattern table
    // and turned into a boolean by BoolStr.
    negativeQtyAllowed =
        BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper
            .getValue("DOC_NEGATIVE_QUANTITY_ALLOWED")).get(
            new String[] { "SBV" }, null));
    // This decides from the DOC_NUMBER_EDITABLE pattern table whether the voucher number field may
    // be edited.
    masterComponents.put(sbvNumField, BoolStr.getBoolean(new PatternedCodeTable(
        SysParameterHelper.getValue("DOC_NUMBER_EDITABLE")).get(
        new String[] { "SBV" }, null)));

    // The slot order is a contract with prepared: 0 boolean codes, 1 progress codes, 2 form codes,
    // 3 subsidy type codes, 4 business types, 5 monitored books. Reordering one side without the
    // other would load the wrong pick lists.
    return new Object[] { booleanCodes, sbvProgCodes, sbvFormCodes,
        sbTypeCodes, sbvTypes, myAccountBooks };
  }

  protected void prepared(Object result) {
    Object[] ar = (Object[]) result;
    // BOOLEAN codes go into flagCodes, which backs the IS_MEMO, EFFECTIVE, SUSPENDED and CANCELLED
    // descriptions. SBV_PROG codes go into progressCodes, behind PROGRESS_DESC.
    DataSetHelper.loadFromRecordSet(this.flagCodes, (RecordSet) ar[0]);
    DataSetHelper.loadFromRecordSet(this.progressCodes, (RecordSet) ar[1]);
    DataSetHelper.loadFromRecordSet(this.sbvFormCodes, (RecordSet) ar[2]);
    DataSetHelper.loadFromRecordSet(this.sbTypeCodes, (RecordSet) ar[3]);
    DataSetHelper.loadFromRecordSet(this.sbvTypes, (RecordSet) ar[4]);
    // The choices are built as a Vector because DefaultComboBoxModel takes one.
    Vector accountBookChoices = new Vector();
    // The first entry has a null code. It means no monitored book is selected, so the user's own
    // vouchers are listed. listEntity and the insert defaults test for this null.
    accountBookChoices.add(new CodeValue(null, ""));
    // Each book entry pairs its UNIT_ID with a label of code and name separated by a space.
    // Example: a unit coded U1 and named North shows as "U1 North".
    if (supervising)
      for (int i = 0; i < ((RecordSet) ar[5]).recordCount(); i++)
        accountBookChoices.add(new CodeValue(((RecordSet) ar[5]).getRecord(i)
            .getField("UNIT_ID").getNumber(), ((RecordSet) ar[5]).getRecord(i)
            .getField("UNIT_CODE").getString()
            + " "
            + ((RecordSet) ar[5]).getRecord(i).getField("UNIT_NAME")
                .getString()));
    // Installing the model and selecting index 0 makes the blank entry current, so the first
    // listing shows the user's own vouchers.
    mtrdAbCombo.setModel(new DefaultComboBoxModel(accountBookChoices));
    mtrdAbCombo.setSelectedIndex(0);
    // Both marks start hidden. showRowStatus shows them for a row that is suspended or cancelled.
    this.suspendMarkLabel.setVisible(false);
    this.cancelMarkLabel.setVisible(false);
  }

  protected void prepareConditions() {
    // Value pickers for filter conditions. Picking several rows yields a String array, and picking
    // one yields a single String. Cancelling returns false and leaves the condition untouched.
    ConditionItemsHelper.bindPicker(conditionItems, new String[] {
        "PROD_CLS_CODE", "CA_UNIT_NUM", "OPR_NUM", "CHKR_NUM", "ACCK_NUM" },
        new ConditionValuePickable() {
          public boolean pick(ConditionItem item,
              VariantHolder<Object> valueHolder) {
            // value stays null when the dialog is cancelled or the item name is not handled, and
            // the method then returns false.
            Object value = null;
            RecordSet selectedRows = null;
            // Product codes are picked with multi-selection on, and each chosen record contributes
            // its PROD_CLS_CODE.
            if (item.name.equals("PROD_CLS_CODE")) {
              selectedRows =
                  ProductSelectDialog.select(SubsidyVoucherFrame.this, null,
                      true, false);
              if (selectedRows != null) {
                if (selectedRows.recordCount() > 1) {
                  value = new String[selectedRows.recordCount()];
                  for (int i = 0; i < selectedRows.recordCount(); i++)
                    ((String[]) value)[i] =
                        selectedRows.getRecord(i).getField("PROD_CLS_CODE")
                            .getString();
                } else
                  value =
                      selectedRows.getRecord(0).getField("PROD_CLS_CODE")
                          .getString();
              }
            } else if (item.name.equals("OPR_NUM")
                || item.name.equals("CHKR_NUM")
                || item.name.equals("ACCK_NUM")) {
              // All three personnel conditions share one picker scoped to the current master
              // UNIT_ID, and the values are PRSNL_NUM. The other arguments are passed as given.
              selectedRows =
                  SysOwnerPersonnelSelectDialog.select(SubsidyVoucherFrame.this,
                      masterDataSet.getBigDecimal("UNIT_ID"),
                      "US", null, true, true);
              if (selectedRows != null) {
                if (selectedRows.recordCount() > 1) {
                  value = new String[selectedRows.recordCount()];
                  for (int i = 0; i < selectedRows.recordCount(); i++)
                    ((String[]) value)[i] =
                        selectedRows.getRecord(i).getField("PRSNL_NUM")
                            .getString();
                } else
                  value =
                      selectedRows.getRecord(0).getField("PRSNL_NUM")
                          .getString();
              }
            } else if (item.name.equals("CA_UNIT_NUM")) {
              // CA_UNIT_NUM conditions are filled from units of the current master UNIT_ID, using
              // their UNIT_NUM.
              selectedRows =
                  SysOwnerUnitSelectDialog.select(SubsidyVoucherFrame.this,
                      masterDataSet.getBigDecimal("UNIT_ID"), null, null, false,
                      true);
              if (selectedRows != null) {
                if (selectedRows.recordCount() > 1) {
                  value = new String[selectedRows.recordCount()];
                  for (int i = 0; i < selectedRows.recordCount(); i++)
                    ((String[]) value)[i] =
                        selectedRows.getRecord(i).getField("UNIT_NUM")
                            .getString();
                } else
                  value =
                      selectedRows.getRecord(0).getField("UNIT_NUM")
                          .getString();
              }
            }
            // Example: picking two products stores a String[2]. Picking one stores a single
            // String, so a condition can receive either form.
            if (value != null)
              valueHolder.value = value;
            return value != null;
          }
        });
  }

  protected void checkPrivileges() throws Exception {
    // One error holder serves all four checks. Only the booleans are kept, so a refusal message is
    // not shown here.
    VariantHolder errorHolder = new VariantHolder();
    // Each privilege is checked against Global.UNKNOWN_ID rather than a particular voucher.
    // Per-voucher workflow privileges are checked in showRowStatus.
    canView =
        SysUserPaHelper.validate(null, "SUBSIDY_VOUCHER_VIEW",
            Global.UNKNOWN_ID, errorHolder);
    canInsert =
        SysUserPaHelper.validate(null, "SUBSIDY_VOUCHER_ADD", Global.UNKNOWN_ID,
            errorHolder);
    canModify =
        SysUserPaHelper.validate(null, "SUBSIDY_VOUCHER_MODIFY",
            Global.UNKNOWN_ID, errorHolder);
    canDelete =
        SysUserPaHelper.validate(null, "SUBSIDY_VOUCHER_DELETE",
            Global.UNKNOWN_ID, errorHolder);
  }

  protected void showStatus() {
    // The superclass status runs first. This method can only turn the workflow actions off;
    // showRowStatus is what turns them on.
    super.showStatus();
    // With nothing loaded and no new row being edited, no workflow action applies.
    if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
      // Example: a cleared list with no new row leaves all nine workflow actions disabled,
      // whatever state showRowStatus set for the last row.
      confirmAction.setEnabled(false);
      redoAction.setEnabled(false);
      checkAction.setEnabled(false);
      uncheckAction.setEnabled(false);
      postAction.setEnabled(false);
      unpostAction.setEnabled(false);
      suspendAction.setEnabled(false);
      resumeAction.setEnabled(false);
      abolishAction.setEnabled(false);
    }
    // The account book cannot be switched while a voucher is being edited or has unsaved changes,
    // because switching reloads the list.
    mtrdAbCombo.setEnabled(!masterDataSet.isEditing() && !isModified());
    mtrdAbButton.setEnabled(!masterDataSet.isEditing() && !isModified());
  }

  /**
   * Only vouchers in progress PG that are neither suspended nor cancelled may be edited.
   */
  protected boolean canModifyRow() {
    // Example: progress PG, not suspended, not cancelled gives true. The same voucher once
    // suspended gives false, as does any voucher at CN.
    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
    if (progress.equals("PG") && !suspended && !cancelled)
      return true;
    return false;
  }

  /**
   * Deletion is also allowed at progress CN, under the same suspended and cancelled rules.
   */
  protected boolean canDeleteRow() {
    // Example: CN with both flags false gives true, while CK gives false even with both flags
    // false.
    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
    if ((progress.equals("PG") || progress.equals("CN")) && !suspended
        && !cancelled)
      return true;
    return false;
  }

  /**
   * Refreshes field editability, the enabled detail tab and the workflow actions for the current
   * row. With several list rows selected, an action is enabled only if it is allowed for every
   * selected row.
   */
  protected void showRowStatus() {
    // The type of the current row is reloaded, so the two combos follow this row's type and not
    // the last type picked in another row.
    sbvTypeControl.loadType(masterDataSet.getString("SBV_TYPE"), sbvTypes);
    // Each combo needs both conditions: the master dataset must allow updates and the type must
    // allow altering that value.
    isMemoCombo.setEnabled(masterDataSet.isEnableUpdate()
        && sbvTypeControl.isMemoAlt);
    sbTypeCombo.setEnabled(masterDataSet.isEnableUpdate()
        && sbvTypeControl.sbTypeAlt);
    // An empty form matches neither branch, so both tabs keep whatever enabled state they had
    // before.
    String sbvForm = masterDataSet.getString("SBV_FORM");
    // Only the detail tab of the current form can be used. If the disabled tab was showing, the
    // view moves to the usable tab first.
    if (sbvForm.equals("A")) {
      if (detailPane.getSelectedComponent() == prodPanel)
        detailPane.setSelectedComponent(acPanel);
      detailPane.setEnabledAt(detailPane.indexOfComponent(acPanel), true);
      detailPane.setEnabledAt(detailPane.indexOfComponent(prodPanel), false);
    } else if (sbvForm.equals("P")) {
      if (detailPane.getSelectedComponent() == acPanel)
        detailPane.setSelectedComponent(prodPanel);
      detailPane.setEnabledAt(detailPane.indexOfComponent(prodPanel), true);
      detailPane.setEnabledAt(detailPane.indexOfComponent(acPanel), false);
    }
    // Form P makes the master CA unit editable. Form A makes the master product class and its four
    // prices editable. Any other form makes neither editable.
    boolean caUnitEditable =
        masterDataSet.isEnableUpdate() && masterDataSet.isEnableUpdate()
            && sbvForm.equals("P");
    boolean prodClsEditable =
        masterDataSet.isEnableUpdate() && masterDataSet.isEnableUpdate()
            && sbvForm.equals("A");
    // The find buttons follow their text fields, so a picker cannot be opened for a field that
    // cannot be edited.
    caUnitNumField.setEditable(caUnitEditable);
    caUnitFindButton.setEnabled(caUnitEditable);
    prodClsCodeField.setEditable(prodClsEditable);
    prodClsFindButton.setEnabled(prodClsEditable);
    orgUnitPriceField.setEditable(prodClsEditable);
    orgDiscRateField.setEditable(prodClsEditable);
    curUnitPriceField.setEditable(prodClsEditable);
    curDiscRateField.setEditable(prodClsEditable);

    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));

    // docId stays Global.UNKNOWN_ID, so the workflow privileges are checked by name and not
    // against a particular voucher.
    BigDecimal docId = Global.UNKNOWN_ID;

    // The marks reflect the current row even while actions are being evaluated for a multi-row
    // selection.
    this.suspendMarkLabel.setVisible(suspended);
    this.cancelMarkLabel.setVisible(cancelled);

    boolean canConfirm = false;
    boolean canRedo = false;
    boolean canCheck = false;
    boolean canUncheck = false;
    boolean canPost = false;
    boolean canUnpost = false;
    boolean canSuspend = false;
    boolean canResume = false;
    boolean canAbolish = false;

    VariantHolder errorHolder = new VariantHolder();

    // While there are unsaved changes, all workflow actions stay disabled.
    if (!isModified()) {
      // With several rows selected, every action is evaluated across all of them. With one or
      // none, the current row's values read above decide.
      if (listTable.getSelectedRowCount() > 1) {
        // Scanning the selected rows must not trigger row-change handling, so events are
        // suspended. The original row is restored in the finally block.
        boolean _masterLoading = masterLoading;
        masterLoading = true;
        masterDataSet.enableDataSetEvents(false);
        // This saves a view position, restored with goToRow. runAction saves an internal row id
        // instead.
        int originalRow = masterDataSet.getRow();
        try {
          int[] selectedRows = listTable.getSelectedRows();
          // Every flag starts true and is ANDed per row, so a single row that fails a condition
          // disables the action for the whole selection.
          canConfirm = true;
          canRedo = true;
          canCheck = true;
          canUncheck = true;
          canSuspend = true;
          canResume = true;
          canAbolish = true;
          canPost = true;
          canUnpost = true;

          // Example: with one row at PG and one at CN, canConfirm is true after the first row and
          // false after the second, while canRedo is false after the first. Both actions end
          // disabled.
          for (int selectedRow : selectedRows) {
            masterDataSet.goToRow(selectedRow);
            docId = Global.UNKNOWN_ID;
            String _progress = masterDataSet.getString("PROGRESS");
            boolean _suspended =
                BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
            boolean _cancelled =
                BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
            canConfirm =
                canConfirm
                    && _progress.equals("PG")
                    && !_suspended
                    && !_cancelled
                    && SysUserPaHelper.validate(null, "SUBSIDY_VOUCHER_CONFIRM",
                        docId, errorHolder);
            canRedo =
                canRedo
                    && _progress.equals("CN")
                    && !_suspended
                    && !_cancelled
                    && SysUserPaHelper.validate(null, "SUBSIDY_VOUCHER_REDO",
                        docId, errorHolder);
            canCheck =
                canCheck
                    && _progress.equals("CN")
                    && !_suspended
                    && !_cancelled
                    && SysUserPaHelper.validate(null, "SUBSIDY_VOUCHER_CHECK",
                        docId, errorHolder);
            canUncheck =
                canUncheck
                    && _progress.equals("CK")
                    && !_suspended
                    && !_cancelled
                    && SysUserPaHelper.validate(null, "SUBSIDY_VOUCHER_UNCHECK",
                        docId, errorHolder);
            // This condition reads the current row's progress, not the scanned row's _progress,
            // unlike the other checks in this loop.
            canSuspend =
                canSuspend
                    && !_suspended
                    && !_cancelled
                    && !progress.equals("PS")
                    && SysUserPaHelper.validate(null, "SUBSIDY_VOUCHER_SUSPEND",
                        docId, errorHolder);
            // Resume needs the row to be suspended and not cancelled. It does not depend on
            // progress.
            canResume =
                canResume
                    && _suspended
                    && !_cancelled
                    && SysUserPaHelper.validate(null, "SUBSIDY_VOUCHER_RESUME",
                        docId, errorHolder);
            // Abolish needs progress PG, CN or CK and no cancel. A suspended row may still be
            // abolished.
            canAbolish =
                canAbolish
                    && !_cancelled
                    && (_progress.equals("PG") || _progress.equals("CN") || _progress
                        .equals("CK"))
                    && SysUserPaHelper.validate(null, "SUBSIDY_VOUCHER_ABOLISH",
                        docId, errorHolder);
            // Post needs CK with the row neither cancelled nor suspended.
            canPost =
                canPost
                    && _progress.equals("CK")
                    && !_cancelled && !_suspended
                    && SysUserPaHelper.validate(null, "SUBSIDY_VOUCHER_POST",
                        docId, errorHolder);
            // Unpost needs PS and no cancel. Suspension does not matter.
            canUnpost =
                canUnpost
                    && _progress.equals("PS")
                    && !_cancelled
                    && SysUserPaHelper.validate(null, "SUBSIDY_VOUCHER_UNPOST",
                        docId, errorHolder);
          }
        } finally {
          masterDataSet.goToRow(originalRow);
          masterDataSet.enableDataSetEvents(true);
          masterLoading = _masterLoading;
        }
      } else {
        // Single-row path: these use progress, suspended and cancelled as read for the current row
        // before the branch.
        canConfirm =
            progress.equals("PG")
                && !suspended
                && !cancelled
                && SysUserPaHelper.validate(null, "SUBSIDY_VOUCHER_CONFIRM",
                    docId, errorHolder);
        canRedo =
            progress.equals("CN")
                && !suspended
                && !cancelled
                && SysUserPaHelper.validate(null, "SUBSIDY_VOUCHER_REDO", docId,
                    errorHolder);
        canCheck =
            progress.equals("CN")
                && !suspended
                && !cancelled
                && SysUserPaHelper.validate(null, "SUBSIDY_VOUCHER_CHECK",
                    docId, errorHolder);
        canUncheck =
            progress.equals("CK")
                && !suspended
                && !cancelled
                && SysUserPaHelper.validate(null, "SUBSIDY_VOUCHER_UNCHECK",
                    docId, errorHolder);
        // Suspend is allowed at any progress except PS, for a row that is neither suspended nor
        // cancelled.
        canSuspend =
            !suspended
                && !cancelled
                && !progress.equals("PS")
                && SysUserPaHelper.validate(null, "SUBSIDY_VOUCHER_SUSPEND",
                    docId, errorHolder);
        canResume =
            suspended
                && !cancelled
                && SysUserPaHelper.validate(null, "SUBSIDY_VOUCHER_RESUME",
                    docId, errorHolder);
        canAbolish =
            !cancelled
                && (progress.equals("PG") || progress.equals("CN") || progress
                    .equals("CK"))
                && SysUserPaHelper.validate(null, "SUBSIDY_VOUCHER_ABOLISH",
                    docId, errorHolder);
        // Global.UNKNOWN_ID is passed directly here, which is the same value docId holds.
        canPost =
            progress.equals("CK")
                && !cancelled
                && !suspended
                && SysUserPaHelper.validate(null, "SUBSIDY_VOUCHER_POST",
                    Global.UNKNOWN_ID, errorHolder);
        canUnpost =
            progress.equals("PS")
                && !cancelled
                && SysUserPaHelper.validate(null, "SUBSIDY_VOUCHER_UNPOST",
                    Global.UNKNOWN_ID, errorHolder);
      }
    }
    // Each action is first set to the opposite state and then to the wanted one. AbstractAction
    // only fires a property change when the enabled value actually changes, so the toggle makes
    // bound buttons and menu items always get a notification.
    confirmAction.setEnabled(!canConfirm);
    confirmAction.setEnabled(canConfirm);
    redoAction.setEnabled(!canRedo);
    redoAction.setEnabled(canRedo);
    checkAction.setEnabled(!canCheck);
    checkAction.setEnabled(canCheck);
    uncheckAction.setEnabled(!canUncheck);
    uncheckAction.setEnabled(canUncheck);
    postAction.setEnabled(!canPost);
    postAction.setEnabled(canPost);
    unpostAction.setEnabled(!canUnpost);
    unpostAction.setEnabled(canUnpost);
    suspendAction.setEnabled(!canSuspend);
    suspendAction.setEnabled(canSuspend);
    resumeAction.setEnabled(!canResume);
    resumeAction.setEnabled(canResume);
    abolishAction.setEnabled(!canAbolish);
    abolishAction.setEnabled(canAbolish);
  }

  /**
   * Stays -1 unless prepareData reads DEFAULT_DAYS_IN_DOC_FILTER. Zero or any negative value
   * leaves the filter dates untouched.
   */
  private int defaultDaysInFilter = -1;

  /**
   * Presets the document date filter to the last defaultDaysInFilter days, including today. For
   * example, with 7 days on the 10th, the range runs from the 4th to the 10th. Each date is only
   * set if the filter has that column.
   */
  protected void initializeFilter(DataSet conditionValues) {
    if (defaultDaysInFilter > 0) {
      // TO_DATE is set before the calendar is moved back, so it keeps today's date.
      Calendar calendar = Calendar.getInstance();
      String key = "DOC_DATE#TO_DATE";
      if (conditionValues.hasColumn(key) != null)
        conditionValues.setDate(key, new Date(calendar.getTimeInMillis()));
      key = "DOC_DATE#FROM_DATE";
      if (conditionValues.hasColumn(key) != null) {
        // Example: 1 day gives an offset of 0, so both dates are today. 30 days moves FROM_DATE
        // back 29 days.
        calendar.add(Calendar.DATE, -(defaultDaysInFilter - 1));
        conditionValues.setDate(key, new Date(calendar.getTimeInMillis()));
      }
    }
  }

  /**
   * Lists the user's own vouchers when the blank account book entry is selected. Otherwise it
   * lists the vouchers of the selected monitored unit.
   */
  protected Object listEntity(Object input) throws Exception {
    // input is the filter built by the superclass, passed through unchanged to whichever list call
    // applies.
    SubsidyVoucher subsidyVoucher =
        new RMIProxy(Consumer.getDefaultConsumer()
            .getSession()).newStub(SubsidyVoucher.class);
    VariantHolder resultHolder = new VariantHolder();
    resultHolder.value = new TransientRecordSet();
    VariantHolder errorHolder = new VariantHolder();
    // A null selection and the blank entry both list the user's own vouchers. Otherwise
    // listMonitored receives the book's UNIT_ID.
    if (mtrdAbCombo.getSelectedItem() == null
        || (BigDecimal) ((CodeValue) mtrdAbCombo.getSelectedItem()).code == null) {
      if (!subsidyVoucher.list(input, resultHolder, errorHolder))
        throw new Exception((String) errorHolder.value);
    } else {
      if (!subsidyVoucher.listMonitored(
          (BigDecimal) ((CodeValue) mtrdAbCombo.getSelectedItem()).code, input,
          resultHolder, errorHolder))
        throw new Exception((String) errorHolder.value);
    }
    // The holder value, preset to an empty TransientRecordSet, is returned as filled by the
    // service.
    return resultHolder.value;
  }

  protected String getReportName() {
    // Example: a base name of Sbv gives SbvP for form P, and SbvA for form A or an empty form.
    String sbvForm = masterDataSet.getString("SBV_FORM");
    // The report name gets a suffix of P for product-form vouchers and A for everything else,
    // including an empty form.
    return super.getReportName() + (sbvForm.equals("P") ? "P" : "A");
  }

  /**
   * Registers the print with the document print service before the report is built. A refusal
   * aborts printing with the service's message.
   */
  protected void prepareReport() {
    VariantHolder errorHolder = new VariantHolder();
    // The registration uses the document type SBV with the voucher's UNIT_ID and SBV_NUM, which is
    // the same pair as keyColumns.
    if (!DocPrintHelper.register("SBV", masterDataSet.getBigDecimal("UNIT_ID"),
        masterDataSet.getString("SBV_NUM"), errorHolder))
      throw new RuntimeException((String) errorHolder.value);
  }

  /**
   * The report property detailIndex is 1-based. With the order set in linkDetailDataSets, 1
   * selects acDataSet and 2 selects prodDataSet.
   */
  protected Object buildReportDataSource(String reportKey) {
    // detailIndex is read as text. A missing or non-numeric property makes parseInt throw
    // NumberFormatException. Example: "2" gives index 1, which is prodDataSet.
    int detailIndex =
        Integer.parseInt(ReportBuilder.getProperty("SBV", reportKey,
            "detailIndex")) - 1;
    return detailDataSets.get(detailIndex);
  }

  /**
   * Form A needs a product class on the master, and form P needs a current-account unit. The basic
   * info tab is brought forward so the reported field is visible.
   */
  protected boolean beforeSave() {
    // The method either throws for the missing field or returns true. It never returns false.
    String sbvForm = masterDataSet.getString("SBV_FORM");
    // Form A keeps one product class on the master, so an empty PROD_CLS_CODE blocks the save. An
    // empty form passes both checks here and is caught by validateMaster.
    if (sbvForm.equals("A")) {
      if (masterDataSet.getString("PROD_CLS_CODE").length() == 0) {
        if (detailPane.getSelectedComponent() != basicInfoPanel)
          detailPane.setSelectedComponent(basicInfoPanel);
        throw new ColumnRequiredException(masterDataSet
            .getColumn("PROD_CLS_CODE"), prodClsCodeField);
      }
    } else if (sbvForm.equals("P")
        && masterDataSet.getString("CA_UNIT_NUM").length() == 0) {
      if (detailPane.getSelectedComponent() != basicInfoPanel)
        detailPane.setSelectedComponent(basicInfoPanel);
      throw new ColumnRequiredException(masterDataSet.getColumn("CA_UNIT_NUM"),
          prodClsCodeField);
    }
    return true;
  }

  /**
   * Type, form and subsidy type are mandatory. For the last two, the control info tab is shown
   * first so the field can be seen.
   */
  protected void validateMaster(ReadWriteRow master, ReadRow originalMaster)
      throws Exception {
    // SBV_TYPE is reported against its combo without switching tabs, because sbvTypeCombo sits on
    // the master panel above the tabs.
    if (master.getString("SBV_TYPE").length() == 0)
      throw new ColumnRequiredException(master.getColumn("SBV_TYPE"),
          sbvTypeCombo);
    if (master.getString("SBV_FORM").length() == 0) {
      if (detailPane.getSelectedComponent() != controlInfoPanel)
        detailPane.setSelectedComponent(controlInfoPanel);
      throw new ColumnRequiredException(master.getColumn("SBV_FORM"),
          sbvFormCombo);
    }
    if (master.getString("SB_TYPE").length() == 0) {
      if (detailPane.getSelectedComponent() != controlInfoPanel)
        detailPane.setSelectedComponent(controlInfoPanel);
      throw new ColumnRequiredException(master.getColumn("SB_TYPE"),
          sbTypeCombo);
    }
  }

  /**
   * Checks the required columns of each detail line, showing the line's tab before reporting. It
   * also assigns line numbers.
   */
  protected void validateDetail(DataSet dataSet, ReadWriteRow detail,
      ReadRow originalDetail) throws Exception {
    // The checks run in a fixed order and stop at the first missing column, showing the account
    // tab so the reported cell can be seen.
    if (dataSet == acDataSet) {
      if (detail.getString("CA_UNIT_NUM").length() == 0) {
        if (detailPane.getSelectedComponent() != acPanel)
          detailPane.setSelectedComponent(acPanel);
        throw new ColumnRequiredException(detail.getColumn("CA_UNIT_NUM"),
            acTable);
      }
      if (detail.isNull("SB_QTY")) {
        if (detailPane.getSelectedComponent() != acPanel)
          detailPane.setSelectedComponent(acPanel);
        throw new ColumnRequiredException(detail.getColumn("SB_QTY"), acTable);
      }
      if (detail.isNull("SB_VAL")) {
        if (detailPane.getSelectedComponent() != acPanel)
          detailPane.setSelectedComponent(acPanel);
        throw new ColumnRequiredException(detail.getColumn("SB_VAL"), acTable);
      }
      // New or unnumbered lines get MAX_LINE_NUM + 1. For example, lines numbered 1 to 3 give the
      // next line 4. This relies on the MAX_LINE_NUM aggregate column defined in initComponents.
      if (detail.isNull("LINE_NUM") || dataSet.isEditingNewRow())
        detail.setBigDecimal("LINE_NUM", dataSet
            .getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
    } else if (dataSet == prodDataSet) {
      // Product lines require the class, all four prices, the quantity and the value, in that
      // order. Any one missing blocks the save.
      if (detail.getString("PROD_CLS_CODE").length() == 0) {
        if (detailPane.getSelectedComponent() != prodPanel)
          detailPane.setSelectedComponent(prodPanel);
        throw new ColumnRequiredException(detail.getColumn("PROD_CLS_CODE"),
            prodTable);
      }
      if (detail.isNull("ORG_UNIT_PRICE")) {
        if (detailPane.getSelectedComponent() != prodPanel)
          detailPane.setSelectedComponent(prodPanel);
        throw new ColumnRequiredException(detail.getColumn("ORG_UNIT_PRICE"),
            prodTable);
      }
      if (detail.isNull("ORG_DISC_RATE")) {
        if (detailPane.getSelectedComponent() != prodPanel)
          detailPane.setSelectedComponent(prodPanel);
        throw new ColumnRequiredException(detail.getColumn("ORG_DISC_RATE"),
            prodTable);
      }
      if (detail.isNull("CUR_UNIT_PRICE")) {
        if (detailPane.getSelectedComponent() != prodPanel)
          detailPane.setSelectedComponent(prodPanel);
        throw new ColumnRequiredException(detail.getColumn("CUR_UNIT_PRICE"),
            prodTable);
      }
      if (detail.isNull("CUR_DISC_RATE")) {
        if (detailPane.getSelectedComponent() != prodPanel)
          detailPane.setSelectedComponent(prodPanel);
        throw new ColumnRequiredException(detail.getColumn("CUR_DISC_RATE"),
            prodTable);
      }
      if (detail.isNull("SB_QTY")) {
        if (detailPane.getSelectedComponent() != prodPanel)
          detailPane.setSelectedComponent(prodPanel);
        throw new ColumnRequiredException(detail.getColumn("SB_QTY"), prodTable);
      }
      if (detail.isNull("SB_VAL")) {
        if (detailPane.getSelectedComponent() != prodPanel)
          detailPane.setSelectedComponent(prodPanel);
        throw new ColumnRequiredException(detail.getColumn("SB_VAL"), prodTable);
      }
      // Product lines are numbered like account lines, from their own MAX_LINE_NUM aggregate.
      // Example: with no numbered lines yet, the first line gets max + 1.
      if (detail.isNull("LINE_NUM") || dataSet.isEditingNewRow())
        detail.setBigDecimal("LINE_NUM", dataSet
            .getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
    }
  }

  private void initComponents() throws Exception {
    // The code and type datasets are created first because the pick lists below refer to them.
    // prepared fills them later.
    progressCodes = new StorageDataSet();
    flagCodes = new StorageDataSet();
    sbvTypes = new StorageDataSet();
    sbvFormCodes = new StorageDataSet();
    sbTypeCodes = new StorageDataSet();

    // Each column names its source as TABLE.COLUMN through setModel. The order of the array passed
    // to setColumns below becomes the column order of masterDataSet.
    Column SBV_UNIT_ID = new Column();
    SBV_UNIT_ID.setVisible(0);
    SBV_UNIT_ID.setModel("SBV.UNIT_ID");
    Column SYS_UNIT_UNIT_CODE = new Column();
    SYS_UNIT_UNIT_CODE.setVisible(0);
    SYS_UNIT_UNIT_CODE.setModel("SYS_UNIT.UNIT_CODE");
    Column SYS_UNIT_UNIT_NAME = new Column();
    SYS_UNIT_UNIT_NAME.setVisible(0);
    SYS_UNIT_UNIT_NAME.setModel("SYS_UNIT.UNIT_NAME");
    Column SBV_SBV_NUM = new Column();
    SBV_SBV_NUM.setModel("SBV.SBV_NUM");
    Column SBV_DOC_DATE = new Column();
    SBV_DOC_DATE.setModel("SBV.DOC_DATE");
    Column SBV_FSCL_DATE = new Column();
    SBV_FSCL_DATE.setModel("SBV.FSCL_DATE");
    Column SBV_SBV_TYPE = new Column();
    // The hidden SBV_TYPE column carries the listener that applies a type's defaults. Users pick a
    // description in SBV_TYPE_DESC instead.
    SBV_SBV_TYPE.addColumnChangeListener(new MasterDataSetArqTypeColumnChangeListener());
    SBV_SBV_TYPE.setVisible(0);
    SBV_SBV_TYPE.setModel("SBV.SBV_TYPE");
    Column SBV_TYPE_SBV_TYPE_DESC = new Column();
    // This pick list shows sbvTypes' DESCRIPTION and copies the chosen row's SBV_TYPE into the
    // master's SBV_TYPE. That copy is what fires the type listener.
    SBV_TYPE_SBV_TYPE_DESC.setPickList(new PickListDescriptor(sbvTypes,
        new String[] { "SBV_TYPE" }, new String[] { "DESCRIPTION" },
        new String[] { "SBV_TYPE" }, "DESCRIPTION", true));
    SBV_TYPE_SBV_TYPE_DESC.setModel("SBV_TYPE.SBV_TYPE_DESC");
    Column SBV_IS_MEMO = new Column();
    SBV_IS_MEMO.setVisible(0);
    SBV_IS_MEMO.setModel("SBV.IS_MEMO");
    Column SYS_CODE_DESC_IS_MEMO_DESC = new Column();
    // Same pattern over flagCodes: a chosen description copies its CODE into IS_MEMO. EFFECTIVE,
    // SUSPENDED and CANCELLED below are built the same way.
    SYS_CODE_DESC_IS_MEMO_DESC.setPickList(new PickListDescriptor(flagCodes,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "IS_MEMO" }, "DESCRIPTION", true));
    SYS_CODE_DESC_IS_MEMO_DESC.setModel("SYS_CODE_DESC.IS_MEMO_DESC");
    Column SBV_SBV_FORM = new Column();
    SBV_SBV_FORM.setVisible(0);
    // The form listener sits on the hidden code column, so it fires both for a pick through
    // SBV_FORM_DESC and for the type listener's set.
    SBV_SBV_FORM.addColumnChangeListener(new MasterDataSetSbvFormColumnChangeListener());
    SBV_SBV_FORM.setModel("SBV.SBV_FORM");
    Column SYS_CODE_DESC_SBV_FORM_DESC = new Column();
    SYS_CODE_DESC_SBV_FORM_DESC.setPickList(new PickListDescriptor(this.sbvFormCodes, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "SBV_FORM" }, "DESCRIPTION", true));
    SYS_CODE_DESC_SBV_FORM_DESC.setModel("SYS_CODE_DESC.SBV_FORM_DESC");
    Column SBV_SB_TYPE = new Column();
    SBV_SB_TYPE.setVisible(0);
    SBV_SB_TYPE.setModel("SBV.SB_TYPE");
    Column SYS_CODE_DESC_SB_TYPE_DESC = new Column();
    SYS_CODE_DESC_SB_TYPE_DESC.setPickList(new PickListDescriptor(this.sbTypeCodes, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "SB_TYPE" }, "DESCRIPTION", true));
    SYS_CODE_DESC_SB_TYPE_DESC.setModel("SYS_CODE_DESC.SB_TYPE_DESC");
    Column SBV_PROD_CLS_ID = new Column();
    SBV_PROD_CLS_ID.setVisible(0);
    SBV_PROD_CLS_ID.setModel("SBV.PROD_CLS_ID");
    Column PROD_CLS_PROD_CLS_CODE = new Column();
    // The product class code has both a custom edit listener and a validate listener. The picker
    // runs first and parks its record, and validate then reuses it.
    PROD_CLS_PROD_CLS_CODE.addColumnChangeListener(new MasterDataSetProdClsCodeColumnChangeListener());
    PROD_CLS_PROD_CLS_CODE.addColumnCustomEditListener(new MasterDataSetProdClsCodeColumnCustomEditListener());
    PROD_CLS_PROD_CLS_CODE.setModel("PROD_CLS.PROD_CLS_CODE");
    Column PROD_CLS_PROD_NAME = new Column();
    PROD_CLS_PROD_NAME.setModel("PROD_CLS.PROD_NAME");
    Column SBV_ORG_UNIT_PRICE = new Column();
    // All four master price columns get a listener, so a change to any one price, typed or set by
    // loadPrices, recomputes SB_VAL on every account line.
    SBV_ORG_UNIT_PRICE.addColumnChangeListener(new MasterDataSetOrgUnitPriceColumnChangeListener());
    SBV_ORG_UNIT_PRICE.setModel("SBV.ORG_UNIT_PRICE");
    Column SBV_ORG_DISC_RATE = new Column();
    SBV_ORG_DISC_RATE.addColumnChangeListener(new MasterDataSetOrgDiscRateColumnChangeListener());
    SBV_ORG_DISC_RATE.setModel("SBV.ORG_DISC_RATE");
    Column SBV_CUR_UNIT_PRICE = new Column();
    SBV_CUR_UNIT_PRICE.addColumnChangeListener(new MasterDataSetCurUnitPriceColumnChangeListener());
    SBV_CUR_UNIT_PRICE.setModel("SBV.CUR_UNIT_PRICE");
    Column SBV_CUR_DISC_RATE = new Column();
    SBV_CUR_DISC_RATE.addColumnChangeListener(new MasterDataSetCurDiscRateColumnChangeListener());
    SBV_CUR_DISC_RATE.setModel("SBV.CUR_DISC_RATE");
    Column CA_CA_ID = new Column();
    CA_CA_ID.setVisible(0);
    CA_CA_ID.setModel("SBV.CA_ID");
    Column CA_CA_UNIT_ID = new Column();
    CA_CA_UNIT_ID.setVisible(0);
    CA_CA_UNIT_ID.setModel("CA.CA_UNIT_ID");
    Column CA_UNIT_CA_UNIT_NUM = new Column();
    // The master CA unit number has the same picker and validate pairing, with caUnitRecord as the
    // hand-off slot.
    CA_UNIT_CA_UNIT_NUM.addColumnCustomEditListener(new MasterDataSetCaUnitNumColumnCustomEditListener());
    CA_UNIT_CA_UNIT_NUM.addColumnChangeListener(new MasterDataSetCaUnitNumColumnChangeListener());
    CA_UNIT_CA_UNIT_NUM.setModel("CA_UNIT.CA_UNIT_NUM");
    Column CA_UNIT_CA_UNIT_NAME = new Column();
    CA_UNIT_CA_UNIT_NAME.setModel("CA_UNIT.CA_UNIT_NAME");
    Column SBV_TTL_PROD_QTY = new Column();
    SBV_TTL_PROD_QTY.setModel("SBV.TTL_PROD_QTY");
    Column SBV_TTL_CA_QTY = new Column();
    SBV_TTL_CA_QTY.setModel("SBV.TTL_CA_QTY");
    Column SBV_TTL_SB_QTY = new Column();
    SBV_TTL_SB_QTY.setModel("SBV.TTL_SB_QTY");
    Column SBV_TTL_SB_VAL = new Column();
    SBV_TTL_SB_VAL.setModel("SBV.TTL_SB_VAL");
    Column SBV_OPR_ID = new Column();
    SBV_OPR_ID.setVisible(0);
    SBV_OPR_ID.setModel("SBV.OPR_ID");
    Column OPR_OPR_NUM = new Column();
    OPR_OPR_NUM.setModel("OPR.OPR_NUM");
    Column OPR_OPR_NAME = new Column();
    OPR_OPR_NAME.setModel("OPR.OPR_NAME");
    Column SBV_OP_TIME = new Column();
    SBV_OP_TIME.setModel("SBV.OP_TIME");
    Column SBV_CHKR_ID = new Column();
    SBV_CHKR_ID.setVisible(0);
    SBV_CHKR_ID.setModel("SBV.CHKR_ID");
    Column CHKR_CHKR_NUM = new Column();
    CHKR_CHKR_NUM.setModel("CHKR.CHKR_NUM");
    Column CHKR_CHKR_NAME = new Column();
    CHKR_CHKR_NAME.setModel("CHKR.CHKR_NAME");
    Column SBV_CHK_TIME = new Column();
    SBV_CHK_TIME.setModel("SBV.CHK_TIME");
    Column SBV_ACCK_ID = new Column();
    SBV_ACCK_ID.setVisible(0);
    SBV_ACCK_ID.setModel("SBV.ACCK_ID");
    Column ACCK_ACCK_NUM = new Column();
    ACCK_ACCK_NUM.setModel("ACCK.ACCK_NUM");
    Column ACCK_ACCK_NAME = new Column();
    ACCK_ACCK_NAME.setModel("ACCK.ACCK_NAME");
    Column SBV_POST_TIME = new Column();
    SBV_POST_TIME.setModel("SBV.POST_TIME");
    Column SBV_EFFECTIVE = new Column();
    SBV_EFFECTIVE.setVisible(0);
    SBV_EFFECTIVE.setModel("SBV.EFFECTIVE");
    Column SYS_CODE_DESC_EFFECTIVE_DESC = new Column();
    SYS_CODE_DESC_EFFECTIVE_DESC.setPickList(new PickListDescriptor(flagCodes, new String[] { "CODE" },
        new String[] { "DESCRIPTION" }, new String[] { "EFFECTIVE" },
        "DESCRIPTION", true));
    SYS_CODE_DESC_EFFECTIVE_DESC.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
    Column SBV_PROGRESS = new Column();
    SBV_PROGRESS.setVisible(0);
    SBV_PROGRESS.setModel("SBV.PROGRESS");
    Column SYS_CODE_DESC_PROGRESS_DESC = new Column();
    SYS_CODE_DESC_PROGRESS_DESC.setPickList(new PickListDescriptor(
        this.progressCodes, new String[] { "CODE" },
        new String[] { "DESCRIPTION" }, new String[] { "PROGRESS" },
        "DESCRIPTION", true));
    SYS_CODE_DESC_PROGRESS_DESC.setModel("SYS_CODE_DESC.PROGRESS_DESC");
    Column SBV_SUSPENDED = new Column();
    SBV_SUSPENDED.setVisible(0);
    SBV_SUSPENDED.setModel("SBV.SUSPENDED");
    Column SYS_CODE_DESC_SUSPENDED_DESC = new Column();
    SYS_CODE_DESC_SUSPENDED_DESC.setPickList(new PickListDescriptor(
        this.flagCodes, new String[] { "CODE" },
        new String[] { "DESCRIPTION" }, new String[] { "SUSPENDED" },
        "DESCRIPTION", true));
    SYS_CODE_DESC_SUSPENDED_DESC.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
    Column SBV_CANCELLED = new Column();
    SBV_CANCELLED.setVisible(0);
    SBV_CANCELLED.setModel("SBV.CANCELLED");
    Column SYS_CODE_DESC_CANCELLED_DESC = new Column();
    SYS_CODE_DESC_CANCELLED_DESC.setPickList(new PickListDescriptor(
        this.flagCodes, new String[] { "CODE" },
        new String[] { "DESCRIPTION" }, new String[] { "CANCELLED" },
        "DESCRIPTION", true));
    SYS_CODE_DESC_CANCELLED_DESC.setModel("SYS_CODE_DESC.CANCELLED_DESC");
    Column SBV_CPD_DOC_TYPE = new Column();
    SBV_CPD_DOC_TYPE.setModel("SBV.CPD_DOC_TYPE");
    Column SBV_CPD_DOC_UNIT_ID = new Column();
    SBV_CPD_DOC_UNIT_ID.setVisible(0);
    SBV_CPD_DOC_UNIT_ID.setModel("SBV.CPD_DOC_UNIT_ID");
    Column CPD_DOC_UNIT_CPD_DOC_UNIT_CODE = new Column();
    CPD_DOC_UNIT_CPD_DOC_UNIT_CODE.setModel("CPD_DOC_UNIT.CPD_DOC_UNIT_CODE");
    Column CPD_DOC_UNIT_CPD_DOC_UNIT_NAME = new Column();
    CPD_DOC_UNIT_CPD_DOC_UNIT_NAME.setModel("CPD_DOC_UNIT.CPD_DOC_UNIT_NAME");
    Column SBV_CPD_DOC_NUM = new Column();
    SBV_CPD_DOC_NUM.setModel("SBV.CPD_DOC_NUM");
    Column SBV_REMARKS = new Column();
    SBV_REMARKS.setModel("SBV.REMARKS");
    // This is a second column over the same TTL_SB_QTY model, renamed TTL_SB_QTY_SUM so it does
    // not clash with the per-row total it aggregates.
    Column SBV_TTL_SB_QTY_SUM = new Column();
    SBV_TTL_SB_QTY_SUM.setModel("SBV.TTL_SB_QTY");
    SBV_TTL_SB_QTY_SUM.setColumnName("TTL_SB_QTY_SUM");
    // These sum the totals over all listed vouchers for the footer labels.
    SBV_TTL_SB_QTY_SUM.setAgg(new AggDescriptor(null, "TTL_SB_QTY",
        new SumAggOperator()));
    SBV_TTL_SB_QTY_SUM.setCalcType(2);
    Column SBV_TTL_SB_VAL_SUM = new Column();
    SBV_TTL_SB_VAL_SUM.setModel("SBV.TTL_SB_VAL");
    SBV_TTL_SB_VAL_SUM.setColumnName("TTL_SB_VAL_SUM");
    SBV_TTL_SB_VAL_SUM.setAgg(new AggDescriptor(null, "TTL_SB_VAL",
        new SumAggOperator()));
    SBV_TTL_SB_VAL_SUM.setCalcType(2);

    // This array fixes the master column order. open() follows it so the widgets bound below find
    // every named column.
    masterDataSet.setColumns(new Column[] { SBV_UNIT_ID, SYS_UNIT_UNIT_CODE,
        SYS_UNIT_UNIT_NAME, SBV_SBV_NUM, SBV_DOC_DATE, SBV_FSCL_DATE,
        SBV_SBV_TYPE, SBV_TYPE_SBV_TYPE_DESC, SBV_IS_MEMO,
        SYS_CODE_DESC_IS_MEMO_DESC, SBV_SBV_FORM, SYS_CODE_DESC_SBV_FORM_DESC,
        SBV_SB_TYPE, SYS_CODE_DESC_SB_TYPE_DESC, SBV_PROD_CLS_ID,
        PROD_CLS_PROD_CLS_CODE, PROD_CLS_PROD_NAME, SBV_ORG_UNIT_PRICE,
        SBV_ORG_DISC_RATE, SBV_CUR_UNIT_PRICE, SBV_CUR_DISC_RATE, CA_CA_ID,
        CA_CA_UNIT_ID, CA_UNIT_CA_UNIT_NUM, CA_UNIT_CA_UNIT_NAME,
        SBV_TTL_PROD_QTY, SBV_TTL_CA_QTY, SBV_TTL_SB_QTY, SBV_TTL_SB_VAL,
        SBV_OPR_ID, OPR_OPR_NUM, OPR_OPR_NAME, SBV_OP_TIME, SBV_CHKR_ID,
        CHKR_CHKR_NUM, CHKR_CHKR_NAME, SBV_CHK_TIME, SBV_ACCK_ID, ACCK_ACCK_NUM,
        ACCK_ACCK_NAME, SBV_POST_TIME, SBV_EFFECTIVE, SYS_CODE_DESC_EFFECTIVE_DESC,
        SBV_PROGRESS, SYS_CODE_DESC_PROGRESS_DESC, SBV_SUSPENDED,
        SYS_CODE_DESC_SUSPENDED_DESC, SBV_CANCELLED, SYS_CODE_DESC_CANCELLED_DESC,
        SBV_CPD_DOC_TYPE, SBV_CPD_DOC_UNIT_ID, CPD_DOC_UNIT_CPD_DOC_UNIT_CODE,
        CPD_DOC_UNIT_CPD_DOC_UNIT_NAME, SBV_CPD_DOC_NUM, SBV_REMARKS,
        SBV_TTL_SB_QTY_SUM, SBV_TTL_SB_VAL_SUM });
    masterDataSet.open();

    acDataSet = new StorageDataSet();

    Column SBV_AC_CA_ID = new Column();
    SBV_AC_CA_ID.setVisible(0);
    SBV_AC_CA_ID.setModel("SBV_AC.CA_ID");
    Column CA_CA_UNIT_ID1 = new Column();
    CA_CA_UNIT_ID1.setVisible(0);
    CA_CA_UNIT_ID1.setModel("CA.CA_UNIT_ID");
    Column CA_UNIT_CA_UNIT_NUM1 = new Column();
    // The header colour is shared by the account-line columns that validateDetail requires:
    // CA_UNIT_NUM, SB_QTY and SB_VAL.
    CA_UNIT_CA_UNIT_NUM1.setHeaderForeground(SystemColor.activeCaption);
    CA_UNIT_CA_UNIT_NUM1.addColumnCustomEditListener(new AcDataSetCaUnitNumColumnCustomEditListener());
    CA_UNIT_CA_UNIT_NUM1.addColumnChangeListener(new AcDataSetCaUnitNumColumnChangeListener());
    // Custom editing is turned on so the unit picker can be opened from the table cell. Its pick
    // is handed to the validate listener through caUnitRecord.
    CA_UNIT_CA_UNIT_NUM1.setCustomEditable(true);
    CA_UNIT_CA_UNIT_NUM1.setModel("CA_UNIT.CA_UNIT_NUM");
    Column CA_UNIT_CA_UNIT_NAME1 = new Column();
    // The name is filled only by the CA_UNIT_NUM listener, so the cell is read-only.
    CA_UNIT_CA_UNIT_NAME1.setEditable(false);
    CA_UNIT_CA_UNIT_NAME1.setModel("CA_UNIT.CA_UNIT_NAME");
    Column SBV_AC_LINE_NUM = new Column();
    SBV_AC_LINE_NUM.setVisible(0);
    SBV_AC_LINE_NUM.setModel("SBV_AC.LINE_NUM");
    Column SBV_AC_SB_QTY = new Column();
    SBV_AC_SB_QTY.setEditable(true);
    SBV_AC_SB_QTY.setHeaderForeground(SystemColor.activeCaption);
    // Quantity edits recompute SB_VAL from the master prices. The validate check on the unit runs
    // separately on CA_UNIT_NUM.
    SBV_AC_SB_QTY.addColumnChangeListener(new AcDataSetSbQtyColumnChangeListener());
    SBV_AC_SB_QTY.setModel("SBV_AC.SB_QTY");
    Column SBV_AC_SB_VAL = new Column();
    SBV_AC_SB_VAL.setHeaderForeground(SystemColor.activeCaption);
    SBV_AC_SB_VAL.setModel("SBV_AC.SB_VAL");
    Column SBV_AC_REMARKS = new Column();
    SBV_AC_REMARKS.setModel("SBV_AC.REMARKS");
    Column SBV_AC_MAX_LINE_NUM = new Column();
    SBV_AC_MAX_LINE_NUM.setVisible(0);
    // This gives the highest LINE_NUM among the lines. validateDetail adds 1 to it to number new
    // lines.
    SBV_AC_MAX_LINE_NUM.setAgg(new AggDescriptor(null, "LINE_NUM",
        new MaxAggOperator()));
    SBV_AC_MAX_LINE_NUM.setCalcType(2);
    // Scale 0 and precision 6 make MAX_LINE_NUM a whole number of up to six digits. The other
    // setters are passed as given.
    SBV_AC_MAX_LINE_NUM.setWidth(6);
    SBV_AC_MAX_LINE_NUM.setScale(0);
    SBV_AC_MAX_LINE_NUM.setPrecision(6);
    SBV_AC_MAX_LINE_NUM.setDataType(10);
    SBV_AC_MAX_LINE_NUM.setColumnName("MAX_LINE_NUM");
    acDataSet.setColumns(new Column[] { SBV_AC_CA_ID, CA_CA_UNIT_ID1,
        CA_UNIT_CA_UNIT_NUM1, CA_UNIT_CA_UNIT_NAME1, SBV_AC_LINE_NUM,
        SBV_AC_SB_QTY, SBV_AC_SB_VAL, SBV_AC_REMARKS, SBV_AC_MAX_LINE_NUM });
    acDataSet.open();

    prodDataSet = new StorageDataSet();

    Column PROD_CLS_PROD_CLS_ID = new Column();
    PROD_CLS_PROD_CLS_ID.setVisible(0);
    PROD_CLS_PROD_CLS_ID.setModel("PROD_CLS.PROD_CLS_ID");
    Column PROD_CLS_PROD_CLS_CODE1 = new Column();
    // The product class cell opens the class picker, and its pick reaches the validate listener
    // through prodClsRecord.
    PROD_CLS_PROD_CLS_CODE1.setCustomEditable(true);
    PROD_CLS_PROD_CLS_CODE1.setHeaderForeground(SystemColor.activeCaption);
    PROD_CLS_PROD_CLS_CODE1.addColumnCustomEditListener(new ProdDataSetProdClsCodeColumnCustomEditListener());
    PROD_CLS_PROD_CLS_CODE1.addColumnChangeListener(new ProdDataSetProdClsCodeColumnChangeListener());
    PROD_CLS_PROD_CLS_CODE1.setModel("PROD_CLS.PROD_CLS_CODE");
    Column PROD_CLS_PROD_NAME1 = new Column();
    PROD_CLS_PROD_NAME1.setEditable(false);
    PROD_CLS_PROD_NAME1.setModel("PROD_CLS.PROD_NAME");
    Column SBV_PROD_LINE_NUM = new Column();
    SBV_PROD_LINE_NUM.setVisible(0);
    SBV_PROD_LINE_NUM.setModel("SBV_PROD.LINE_NUM");
    Column SBV_PROD_ORG_UNIT_PRICE = new Column();
    // Each of the four line price columns recomputes SB_VAL through recalcProdSbVal. Only the
    // current-price headers carry the highlight colour, although validateDetail requires all four
    // prices.
    SBV_PROD_ORG_UNIT_PRICE.addColumnChangeListener(new ProdDataSetOrgUnitPriceColumnChangeListener());
    SBV_PROD_ORG_UNIT_PRICE.setModel("SBV_PROD.ORG_UNIT_PRICE");
    Column SBV_PROD_ORG_DISC_RATE = new Column();
    SBV_PROD_ORG_DISC_RATE.addColumnChangeListener(new ProdDataSetOrgDiscRateColumnChangeListener());
    SBV_PROD_ORG_DISC_RATE.setModel("SBV_PROD.ORG_DISC_RATE");
    Column SBV_PROD_CUR_UNIT_PRICE = new Column();
    SBV_PROD_CUR_UNIT_PRICE.setHeaderForeground(SystemColor.activeCaption);
    SBV_PROD_CUR_UNIT_PRICE.addColumnChangeListener(new ProdDataSetCurUnitPriceColumnChangeListener());
    SBV_PROD_CUR_UNIT_PRICE.setModel("SBV_PROD.CUR_UNIT_PRICE");
    Column SBV_PROD_CUR_DISC_RATE = new Column();
    SBV_PROD_CUR_DISC_RATE.setHeaderForeground(SystemColor.activeCaption);
    SBV_PROD_CUR_DISC_RATE.addColumnChangeListener(new ProdDataSetCurDiscRateColumnChangeListener());
    SBV_PROD_CUR_DISC_RATE.setModel("SBV_PROD.CUR_DISC_RATE");
    Column SBV_PROD_SB_QTY = new Column();
    SBV_PROD_SB_QTY.setHeaderForeground(SystemColor.activeCaption);
    SBV_PROD_SB_QTY.addColumnChangeListener(new ProdDataSetSbQtyColumnChangeListener());
    SBV_PROD_SB_QTY.setModel("SBV_PROD.SB_QTY");
    Column SBV_PROD_SB_VAL = new Column();
    SBV_PROD_SB_VAL.setHeaderForeground(SystemColor.activeCaption);
    SBV_PROD_SB_VAL.setModel("SBV_PROD.SB_VAL");
    // SB_VAL on product lines is only ever computed, never typed, so the cell is read-only.
    SBV_PROD_SB_VAL.setEditable(false);
    Column SBV_PROD_REMARKS = new Column();
    SBV_PROD_REMARKS.setModel("SBV_PROD.REMARKS");
    Column SBV_PROD_MAX_LINE_NUM = new Column();
    SBV_PROD_MAX_LINE_NUM.setVisible(0);
    SBV_PROD_MAX_LINE_NUM.setAgg(new AggDescriptor(null, "LINE_NUM",
        new MaxAggOperator()));
    SBV_PROD_MAX_LINE_NUM.setCalcType(2);
    SBV_PROD_MAX_LINE_NUM.setWidth(6);
    SBV_PROD_MAX_LINE_NUM.setScale(0);
    SBV_PROD_MAX_LINE_NUM.setPrecision(6);
    SBV_PROD_MAX_LINE_NUM.setDataType(10);
    SBV_PROD_MAX_LINE_NUM.setColumnName("MAX_LINE_NUM");
    prodDataSet.setColumns(new Column[] { PROD_CLS_PROD_CLS_ID,
        PROD_CLS_PROD_CLS_CODE1, PROD_CLS_PROD_NAME1, SBV_PROD_LINE_NUM,
        SBV_PROD_ORG_UNIT_PRICE, SBV_PROD_ORG_DISC_RATE, SBV_PROD_CUR_UNIT_PRICE,
        SBV_PROD_CUR_DISC_RATE, SBV_PROD_SB_QTY, SBV_PROD_SB_VAL,
        SBV_PROD_REMARKS, SBV_PROD_MAX_LINE_NUM });
    prodDataSet.open();

    // The window title is the SBV caption from DataModel.
    this.setTitle(DataModel.getDefault().getCaption("SBV"));

    // In these GridBag arrays, the zero entries size to their content and the entries set to 5 are
    // fixed 5-pixel gaps between fields.
    GridBagLayout layout1 = new GridBagLayout();
    int[] rowHeights1 = new int[3];
    rowHeights1[0] = 5;
    rowHeights1[2] = 5;
    layout1.rowHeights = rowHeights1;
    int[] colWidths1 = new int[13];
    colWidths1[0] = 5;
    colWidths1[3] = 5;
    colWidths1[6] = 5;
    colWidths1[9] = 5;
    colWidths1[12] = 5;
    layout1.columnWidths = colWidths1;
    detailSummaryExtendedPanel.setLayout(layout1);

    formFooterPanel.setLayout(new BorderLayout());

    formPane.setResizeWeight(0.0D);

    GridBagLayout layout2 = new GridBagLayout();
    int[] colWidths2 = new int[10];
    colWidths2[0] = 5;
    colWidths2[3] = 5;
    colWidths2[6] = 5;
    colWidths2[9] = 5;
    layout2.columnWidths = colWidths2;
    int[] rowHeights2 = new int[4];
    rowHeights2[1] = 5;
    rowHeights2[3] = 5;
    layout2.rowHeights = rowHeights2;
    masterPanel.setLayout(layout2);
    // The list table is sized to ten row heights in each direction, so its size scales with the
    // row height.
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 10, listTable
        .getRowHeight() * 10));

    GridBagLayout layout3 = new GridBagLayout();
    int[] colWidths6 = new int[7];
    colWidths6[0] = 5;
    colWidths6[3] = 5;
    colWidths6[6] = 5;
    layout3.columnWidths = colWidths6;
    footerExtendedPanel.setLayout(layout3);
    detailTablePane.setPreferredSize(new Dimension(
        detailTable.getRowHeight() * 25, detailTable.getRowHeight() * 13));
    // The inherited generic detail tab is removed, and the account, product, info and remarks tabs
    // are added in its place.
    detailPane.remove(detailPanel);

    sbvNumLabel = new JLabel();
    sbvNumLabel.setText(DataModel.getDefault().getLabel("SBV.SBV_NUM"));
    masterPanel.add(sbvNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    sbvNumField = new JdbTextField();
    sbvNumField.setDataSet(masterDataSet);
    sbvNumField.setColumnName("SBV_NUM");
    // The number field starts read-only. prepareData records in masterComponents whether
    // DOC_NUMBER_EDITABLE allows editing it for SBV.
    sbvNumField.setEditable(false);
    sbvNumField.setColumns(8);
    masterPanel.add(sbvNumField, new GridBagConstraints(2, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    docDateLabel = new JLabel();
    docDateLabel.setText(DataModel.getDefault().getLabel("SBV.DOC_DATE"));
    masterPanel.add(docDateLabel, new GridBagConstraints(4, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0,
        0, 0), 0, 0));

    docDateField = new JdbTextField();
    docDateField.setDataSet(masterDataSet);
    docDateField.setColumnName("DOC_DATE");
    docDateField.setEditable(false);
    docDateField.setColumns(8);
    masterPanel.add(docDateField, new GridBagConstraints(5, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    this.fsclDateLabel = new JLabel();
    masterPanel.add(fsclDateLabel, new GridBagConstraints(7, 0, 1, 1, 0.0D, 0.0D, java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    fsclDateLabel.setText(DataModel.getDefault().getLabel("INV.FSCL_DATE"));
    this.fsclDatePicker = new JdbDatePicker();
    ((JTextField) fsclDatePicker.getTextEditor()).setColumns(8);
    fsclDatePicker.setDataSet(this.masterDataSet);
    fsclDatePicker.setColumnName("FSCL_DATE");
    masterPanel.add(fsclDatePicker, new java.awt.GridBagConstraints(8, 0, 1, 1, 1.0D, 0.0D, java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    sbvTypeLabel = new JLabel();
    sbvTypeLabel.setForeground(SystemColor.activeCaption);
    sbvTypeLabel.setText(DataModel.getDefault().getLabel("SBV.SBV_TYPE"));
    masterPanel.add(sbvTypeLabel, new GridBagConstraints(1, 2, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0,
        0, 0), 0, 0));

    sbvTypeCombo = new JdbComboBox();
    sbvTypeCombo.setDataSet(masterDataSet);
    // The combo shows SBV_TYPE_DESC. The pick list behind it copies the chosen type into SBV_TYPE,
    // whose listener applies the defaults.
    sbvTypeCombo.setColumnName("SBV_TYPE_DESC");
    // A prototype of eight A characters fixes the combo's preferred width, independent of the
    // longest description.
    sbvTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
    masterPanel.add(sbvTypeCombo, new GridBagConstraints(2, 2, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    acPanel = new JPanel();
    acPanel.setLayout(new BorderLayout());
    // The tabs are added in this order: account lines, product lines, basic info, control info,
    // remarks. showRowStatus enables only one of the first two.
    detailPane.addTab(DataModel.getDefault().getCaption("SBV_AC"), null, acPanel, null);

    acToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault()
        .getCaption("TOOL_BAR_OF"), DataModel.getDefault().getCaption("CA")));
    acPanel.add(acToolBar, BorderLayout.NORTH);

    acNewButton = new JButton();
    acNewButton.setAction(acNewAction);
    // The text is blanked after setAction, so the button shows only the action's icon. The caption
    // remains as its SHORT_DESCRIPTION tooltip.
    acNewButton.setText("");
    acToolBar.add(acNewButton);

    acDeleteButton = new JButton();
    acDeleteButton.setAction(acDeleteAction);
    acDeleteButton.setText("");
    acToolBar.add(acDeleteButton);

    acClearButton = new JButton();
    acClearButton.setAction(acClearAction);
    acClearButton.setText("");
    acToolBar.add(acClearButton);

    acTableScrollPane = new TableScrollPane();
    acPanel.add(acTableScrollPane);

    acTable = new JdbTable();
    acTable.setName("acTable");
    acTable.setDataSet(acDataSet);
    acTableScrollPane.setViewportView(acTable);
    acTableScrollPane.setPreferredSize(new Dimension(
        acTable.getRowHeight() * 25, acTable.getRowHeight() * 13));

    acSummaryPanel = new JPanel();
    acSummaryPanel.setLayout(new BorderLayout());
    acPanel.add(acSummaryPanel, BorderLayout.SOUTH);

    acSummaryWestPanel = new JPanel();
    GridBagLayout layout4 = new GridBagLayout();
    int[] rowHeights4 = new int[3];
    rowHeights4[0] = 5;
    rowHeights4[2] = 5;
    layout4.rowHeights = rowHeights4;
    int[] colWidths4 = new int[10];
    colWidths4[0] = 5;
    colWidths4[3] = 5;
    colWidths4[6] = 5;
    colWidths4[9] = 5;
    layout4.columnWidths = colWidths4;
    acSummaryWestPanel.setLayout(layout4);
    acSummaryPanel.add(acSummaryWestPanel, BorderLayout.WEST);

    masterTtlSbQtyCaption = new JLabel();
    acSummaryWestPanel.add(masterTtlSbQtyCaption, new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    masterTtlSbQtyCaption.setText(DataModel.getDefault().getLabel("SBV.TTL_SB_QTY"));

    masterTtlSbQtyValue = new JdbLabel();
    // The account tab's summary shows the master row's TTL_SB_QTY and TTL_SB_VAL. Nothing in this
    // class sums them from the lines.
    masterTtlSbQtyValue.setDataSet(masterDataSet);
    masterTtlSbQtyValue.setColumnName("TTL_SB_QTY");
    acSummaryWestPanel.add(masterTtlSbQtyValue, new GridBagConstraints(2, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    masterTtlSbValCaption = new JLabel();
    acSummaryWestPanel.add(masterTtlSbValCaption, new GridBagConstraints(4, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    masterTtlSbValCaption.setText(DataModel.getDefault().getLabel("SBV.TTL_SB_VAL"));

    masterTtlSbValValue = new JdbLabel();
    masterTtlSbValValue.setDataSet(masterDataSet);
    masterTtlSbValValue.setColumnName("TTL_SB_VAL");
    acSummaryWestPanel.add(masterTtlSbValValue, new GridBagConstraints(5, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    acSummaryEastPanel = new JPanel();
    GridBagLayout layout5 = new GridBagLayout();
    int[] rowHeights5 = new int[3];
    rowHeights5[0] = 5;
    rowHeights5[2] = 5;
    layout5.rowHeights = rowHeights5;
    int[] colWidths5 = new int[4];
    colWidths5[0] = 5;
    colWidths5[3] = 5;
    layout5.columnWidths = colWidths5;
    acSummaryEastPanel.setLayout(layout5);
    acSummaryPanel.add(acSummaryEastPanel, BorderLayout.EAST);

    acRowCountCaption = new JLabel();
    acRowCountCaption.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
    acSummaryEastPanel.add(acRowCountCaption, new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    acRowCountLabel = new JLabel();
    // Starts at 0. linkDetailDataSets registers this label as the row counter for acDataSet.
    acRowCountLabel.setText("0");
    acSummaryEastPanel.add(acRowCountLabel, new GridBagConstraints(2, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    prodPanel = new JPanel();
    prodPanel.setLayout(new BorderLayout());
    detailPane.addTab(DataModel.getDefault().getCaption("SBV_PROD"), null, prodPanel, null);

    prodToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault()
        .getCaption("TOOL_BAR_OF"), DataModel.getDefault()
        .getCaption("PRODUCT")));
    prodPanel.add(prodToolBar, BorderLayout.NORTH);

    prodNewButton = new JButton();
    prodNewButton.setAction(prodNewAction);
    prodNewButton.setText("");
    prodToolBar.add(prodNewButton);

    prodDeleteButton = new JButton();
    prodDeleteButton.setAction(prodDeleteAction);
    prodDeleteButton.setText("");
    prodToolBar.add(prodDeleteButton);

    prodClearButton = new JButton();
    prodClearButton.setAction(prodClearAction);
    prodClearButton.setText("");
    prodToolBar.add(prodClearButton);

    prodTableScrollPane = new TableScrollPane();
    prodPanel.add(prodTableScrollPane);

    prodTable = new JdbTable();
    prodTable.setName("prodTable");
    prodTable.setDataSet(prodDataSet);
    prodTableScrollPane.setViewportView(prodTable);
    prodTableScrollPane.setPreferredSize(new Dimension(
        prodTable.getRowHeight() * 25, prodTable.getRowHeight() * 13));

    prodSummaryPanel = new JPanel();
    prodSummaryPanel.setLayout(new BorderLayout());
    prodPanel.add(prodSummaryPanel, BorderLayout.SOUTH);

    prodSummaryWestPanel = new JPanel();
    GridBagLayout layout6 = new GridBagLayout();
    int[] rowHeights6 = new int[3];
    rowHeights6[0] = 5;
    rowHeights6[2] = 5;
    layout6.rowHeights = rowHeights6;
    int[] colWidths7 = new int[7];
    colWidths7[0] = 5;
    colWidths7[3] = 5;
    colWidths7[6] = 5;
    layout6.columnWidths = colWidths7;
    prodSummaryWestPanel.setLayout(layout6);
    prodSummaryPanel.add(prodSummaryWestPanel, BorderLayout.WEST);

    prodTtlSbQtyCaption = new JLabel();
    prodSummaryWestPanel.add(prodTtlSbQtyCaption, new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    prodTtlSbQtyCaption.setText(DataModel.getDefault().getLabel("SBV.TTL_SB_QTY"));

    prodTtlSbQtyValue = new JdbLabel();
    // The product tab shows the same two master totals as the account tab.
    prodTtlSbQtyValue.setDataSet(masterDataSet);
    prodTtlSbQtyValue.setColumnName("TTL_SB_QTY");
    prodSummaryWestPanel.add(prodTtlSbQtyValue, new GridBagConstraints(2, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    prodTtlSbValCaption = new JLabel();
    prodSummaryWestPanel.add(prodTtlSbValCaption, new GridBagConstraints(4, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    prodTtlSbValCaption.setText(DataModel.getDefault().getLabel("SBV.TTL_SB_VAL"));

    prodTtlSbValValue = new JdbLabel();
    prodTtlSbValValue.setDataSet(masterDataSet);
    prodTtlSbValValue.setColumnName("TTL_SB_VAL");
    prodSummaryWestPanel.add(prodTtlSbValValue, new GridBagConstraints(5, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    prodSummaryEastPanel = new JPanel();
    GridBagLayout layout7 = new GridBagLayout();
    int[] rowHeights7 = new int[3];
    rowHeights7[0] = 5;
    rowHeights7[2] = 5;
    layout7.rowHeights = rowHeights7;
    int[] colWidths8 = new int[4];
    colWidths8[0] = 5;
    colWidths8[3] = 5;
    layout7.columnWidths = colWidths8;
    prodSummaryEastPanel.setLayout(layout7);
    prodSummaryPanel.add(prodSummaryEastPanel, BorderLayout.EAST);

    prodRowCountCaption = new JLabel();
    prodRowCountCaption.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
    prodSummaryEastPanel.add(prodRowCountCaption, new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    prodRowCountLabel = new JLabel();
    // Starts at 0. linkDetailDataSets registers this label as the row counter for prodDataSet.
    prodRowCountLabel.setText("0");
    prodSummaryEastPanel.add(prodRowCountLabel, new GridBagConstraints(2, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    basicInfoPanel = new JPanel();

    GridBagLayout layout8 = new GridBagLayout();
    int[] rowHeights9 = new int[15];
    rowHeights9[0] = 5;
    rowHeights9[2] = 5;
    rowHeights9[4] = 5;
    rowHeights9[6] = 5;
    rowHeights9[8] = 5;
    rowHeights9[10] = 5;
    rowHeights9[12] = 5;
    rowHeights9[14] = 5;
    layout8.rowHeights = rowHeights9;
    int[] colWidths9 = new int[10];
    colWidths9[0] = 5;
    colWidths9[3] = 5;
    colWidths9[6] = 5;
    colWidths9[9] = 5;
    layout8.columnWidths = colWidths9;
    basicInfoPanel.setLayout(layout8);
    detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null, basicInfoPanel, null);

    prodClsCodeLabel = new JLabel();
    prodClsCodeLabel.setText(DataModel.getDefault().getLabel("PROD_CLS.PROD_CLS_CODE"));
    basicInfoPanel.add(prodClsCodeLabel, new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0),
        0, 0));

    prodClsPanel = new JPanel();
    prodClsPanel.setLayout(new BorderLayout());
    basicInfoPanel.add(prodClsPanel, new GridBagConstraints(2, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    prodClsCodeField = new JdbTextField();
    prodClsCodeField.setDataSet(masterDataSet);
    prodClsCodeField.setColumnName("PROD_CLS_CODE");
    prodClsPanel.add(prodClsCodeField);

    prodClsFindButton = new JdbButton();
    // The find button is bound to the same dataset column as the code field next to it.
    // showRowStatus enables both together.
    prodClsFindButton.setDataSet(masterDataSet);
    prodClsFindButton.setColumnName("PROD_CLS_CODE");
    prodClsFindButton.setMargin(new Insets(0, 0, 0, 0));
    prodClsFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader()
        .getResource("com/jalratro/workbench/resources/buttons/find.png")));
    prodClsPanel.add(prodClsFindButton, BorderLayout.EAST);

    prodNameLabel = new JLabel();
    prodNameLabel.setText(DataModel.getDefault().getLabel("PROD_CLS.PROD_NAME"));
    basicInfoPanel.add(prodNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));

    prodNameField = new JdbTextField();
    prodNameField.setDataSet(masterDataSet);
    prodNameField.setColumnName("PROD_NAME");
    prodNameField.setEditable(false);
    basicInfoPanel.add(prodNameField, new GridBagConstraints(5, 1, 4, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    caUnitNumLabel = new JLabel();
    caUnitNumLabel.setText(DataModel.getDefault().getLabel("CA_UNIT.CA_UNIT_NUM"));
    basicInfoPanel.add(caUnitNumLabel, new GridBagConstraints(1, 3, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0),
        0, 0));

    caUnitPanel = new JPanel();
    caUnitPanel.setLayout(new BorderLayout());
    basicInfoPanel.add(caUnitPanel, new GridBagConstraints(2, 3, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    caUnitNumField = new JdbTextField();
    caUnitNumField.setDataSet(masterDataSet);
    caUnitNumField.setColumnName("CA_UNIT_NUM");
    caUnitPanel.add(caUnitNumField);

    caUnitFindButton = new JdbButton();
    // This button is bound to CA_UNIT_NUM like the field next to it. showRowStatus enables it only
    // for form P with updates allowed.
    caUnitFindButton.setDataSet(masterDataSet);
    caUnitFindButton.setColumnName("CA_UNIT_NUM");
    caUnitFindButton.setMargin(new Insets(0, 0, 0, 0));
    caUnitFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader()
        .getResource("com/jalratro/workbench/resources/buttons/find.png")));
    caUnitPanel.add(caUnitFindButton, BorderLayout.EAST);

    caUnitNameLabel = new JLabel();
    caUnitNameLabel.setText(DataModel.getDefault().getLabel(
        "CA_UNIT.CA_UNIT_NAME"));
    basicInfoPanel.add(caUnitNameLabel, new GridBagConstraints(4, 3, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));

    caUnitNameField = new JdbTextField();
    caUnitNameField.setDataSet(masterDataSet);
    caUnitNameField.setColumnName("CA_UNIT_NAME");
    caUnitNameField.setEditable(false);
    basicInfoPanel.add(caUnitNameField, new GridBagConstraints(5, 3, 4, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    cpdDocUnitCodeLabel = new JLabel();
    cpdDocUnitCodeLabel.setText(DataModel.getDefault().getLabel("CPD_DOC_UNIT.CPD_DOC_UNIT_CODE"));
    basicInfoPanel.add(cpdDocUnitCodeLabel, new GridBagConstraints(1, 5, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
        0, 0, 0), 0, 0));

    cpdDocUnitCodeField = new JdbTextField();
    cpdDocUnitCodeField.setEditable(false);
    cpdDocUnitCodeField.setDataSet(masterDataSet);
    cpdDocUnitCodeField.setColumnName("CPD_DOC_UNIT_CODE");
    basicInfoPanel.add(cpdDocUnitCodeField, new GridBagConstraints(2, 5, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    cpdDocUnitNameLabel = new JLabel();
    cpdDocUnitNameLabel.setText(DataModel.getDefault().getLabel("CPD_DOC_UNIT.CPD_DOC_UNIT_NAME"));
    basicInfoPanel.add(cpdDocUnitNameLabel, new GridBagConstraints(4, 5, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
        0, 0, 0), 0, 0));

    cpdDocUnitNameField = new JdbTextField();
    cpdDocUnitNameField.setEditable(false);
    cpdDocUnitNameField.setDataSet(masterDataSet);
    cpdDocUnitNameField.setColumnName("CPD_DOC_UNIT_NAME");
    basicInfoPanel.add(cpdDocUnitNameField, new GridBagConstraints(5, 5, 4, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    cpdDocTypeLabel = new JLabel();
    cpdDocTypeLabel.setText(DataModel.getDefault().getLabel("SBV.CPD_DOC_TYPE"));
    basicInfoPanel.add(cpdDocTypeLabel, new GridBagConstraints(1, 7, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0,
        0, 0), 0, 0));

    cpdDocTypeField = new JdbTextField();
    cpdDocTypeField.setEditable(false);
    cpdDocTypeField.setDataSet(masterDataSet);
    cpdDocTypeField.setColumnName("CPD_DOC_TYPE");
    basicInfoPanel.add(cpdDocTypeField, new GridBagConstraints(2, 7, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    cpdDocNumLabel = new JLabel();
    cpdDocNumLabel.setText(DataModel.getDefault().getLabel("SBV.CPD_DOC_NUM"));
    basicInfoPanel.add(cpdDocNumLabel, new GridBagConstraints(4, 7, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0,
        0, 0), 0, 0));

    cpdDocNumField = new JdbTextField();
    cpdDocNumField.setEditable(false);
    cpdDocNumField.setDataSet(masterDataSet);
    cpdDocNumField.setColumnName("CPD_DOC_NUM");
    basicInfoPanel.add(cpdDocNumField, new GridBagConstraints(5, 7, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    orgUnitPriceLabel = new JLabel();
    orgUnitPriceLabel.setText(DataModel.getDefault().getLabel("SBV.ORG_UNIT_PRICE"));
    basicInfoPanel.add(orgUnitPriceLabel, new GridBagConstraints(1, 9, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0,
        0, 0), 0, 0));

    // The original prices are editable by default. showRowStatus limits them to form A, and each
    // edit recomputes the account lines through recalcMasterSbVal.
    orgUnitPriceField = new JdbTextField();
    orgUnitPriceField.setDataSet(masterDataSet);
    orgUnitPriceField.setColumnName("ORG_UNIT_PRICE");
    orgUnitPriceField.setColumns(8);
    basicInfoPanel.add(orgUnitPriceField, new GridBagConstraints(2, 9, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    orgDiscRateLabel = new JLabel();
    orgDiscRateLabel.setText(DataModel.getDefault().getLabel("SBV.ORG_DISC_RATE"));
    basicInfoPanel.add(orgDiscRateLabel, new GridBagConstraints(4, 9, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0,
        0, 0), 0, 0));

    orgDiscRateField = new JdbTextField();
    orgDiscRateField.setDataSet(masterDataSet);
    orgDiscRateField.setColumnName("ORG_DISC_RATE");
    orgDiscRateField.setColumns(8);
    basicInfoPanel.add(orgDiscRateField, new GridBagConstraints(5, 9, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    curUnitPriceLabel = new JLabel();
    curUnitPriceLabel.setText(DataModel.getDefault().getLabel("SBV.CUR_UNIT_PRICE"));
    basicInfoPanel.add(curUnitPriceLabel, new GridBagConstraints(1, 11, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    curUnitPriceField = new JdbTextField();
    curUnitPriceField.setDataSet(masterDataSet);
    curUnitPriceField.setColumnName("CUR_UNIT_PRICE");
    // The current prices start read-only. showRowStatus makes them editable for form A whenever
    // updates are allowed.
    curUnitPriceField.setEditable(false);
    curUnitPriceField.setColumns(8);
    basicInfoPanel.add(curUnitPriceField, new GridBagConstraints(2, 11, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    curDiscRateLabel = new JLabel();
    curDiscRateLabel.setText(DataModel.getDefault().getLabel("SBV.CUR_DISC_RATE"));
    basicInfoPanel.add(curDiscRateLabel, new GridBagConstraints(4, 11, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    curDiscRateField = new JdbTextField();
    curDiscRateField.setDataSet(masterDataSet);
    curDiscRateField.setColumnName("CUR_DISC_RATE");
    curDiscRateField.setEditable(false);
    curDiscRateField.setColumns(8);
    basicInfoPanel.add(curDiscRateField, new GridBagConstraints(5, 11, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    ttlProdQtyLabel = new JLabel();
    ttlProdQtyLabel.setText(DataModel.getDefault().getLabel("SBV.TTL_PROD_QTY"));
    basicInfoPanel.add(ttlProdQtyLabel, new GridBagConstraints(7, 11, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    ttlProdQtyField = new JdbTextField();
    ttlProdQtyField.setDataSet(masterDataSet);
    ttlProdQtyField.setColumnName("TTL_PROD_QTY");
    ttlProdQtyField.setEditable(false);
    ttlProdQtyField.setColumns(8);
    basicInfoPanel.add(ttlProdQtyField, new GridBagConstraints(8, 11, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    ttlCaQtyLabel = new JLabel();
    ttlCaQtyLabel.setText(DataModel.getDefault().getLabel("SBV.TTL_CA_QTY"));
    basicInfoPanel.add(ttlCaQtyLabel, new GridBagConstraints(1, 13, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    ttlCaQtyField = new JdbTextField();
    ttlCaQtyField.setDataSet(masterDataSet);
    ttlCaQtyField.setColumnName("TTL_CA_QTY");
    ttlCaQtyField.setEditable(false);
    ttlCaQtyField.setColumns(8);
    basicInfoPanel.add(ttlCaQtyField, new GridBagConstraints(2, 13, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    ttlSbQtyCaption = new JLabel();
    ttlSbQtyCaption.setText(DataModel.getDefault().getLabel("SBV.TTL_SB_QTY"));
    basicInfoPanel.add(ttlSbQtyCaption, new GridBagConstraints(4, 13, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    ttlSbQtyField = new JdbTextField();
    ttlSbQtyField.setDataSet(masterDataSet);
    ttlSbQtyField.setColumnName("TTL_SB_QTY");
    ttlSbQtyField.setEditable(false);
    ttlSbQtyField.setColumns(10);
    basicInfoPanel.add(ttlSbQtyField, new GridBagConstraints(5, 13, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    ttlSbValCaption = new JLabel();
    ttlSbValCaption.setText(DataModel.getDefault().getLabel("SBV.TTL_SB_VAL"));
    basicInfoPanel.add(ttlSbValCaption, new GridBagConstraints(7, 13, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    ttlSbValField = new JdbTextField();
    ttlSbValField.setDataSet(masterDataSet);
    ttlSbValField.setColumnName("TTL_SB_VAL");
    ttlSbValField.setEditable(false);
    ttlSbValField.setColumns(10);
    basicInfoPanel.add(ttlSbValField, new GridBagConstraints(8, 13, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    opTimeLabel = new JLabel();
    opTimeLabel.setText(DataModel.getDefault().getLabel("SBV.OP_TIME"));
    basicInfoPanel.add(opTimeLabel, new GridBagConstraints(1, 15, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0,
        0, 0), 0, 0));

    opTimeField = new JdbTextField();
    opTimeField.setDataSet(masterDataSet);
    opTimeField.setColumnName("OP_TIME");
    opTimeField.setEditable(false);
    opTimeField.setColumns(10);
    basicInfoPanel.add(opTimeField, new GridBagConstraints(2, 15, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    chkTimeLabel = new JLabel();
    chkTimeLabel.setText(DataModel.getDefault().getLabel("SBV.CHK_TIME"));
    basicInfoPanel.add(chkTimeLabel, new GridBagConstraints(4, 15, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    chkTimeField = new JdbTextField();
    chkTimeField.setDataSet(masterDataSet);
    chkTimeField.setEditable(false);
    chkTimeField.setColumnName("CHK_TIME");
    chkTimeField.setColumns(10);
    basicInfoPanel.add(chkTimeField, new GridBagConstraints(5, 15, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    postTimeLabel = new JLabel();
    postTimeLabel.setText(DataModel.getDefault().getLabel("SBV.POST_TIME"));
    basicInfoPanel.add(postTimeLabel, new GridBagConstraints(7, 15, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    postTimeField = new JdbTextField();
    postTimeField.setDataSet(masterDataSet);
    postTimeField.setEditable(false);
    postTimeField.setColumns(10);
    postTimeField.setColumnName("POST_TIME");
    basicInfoPanel.add(postTimeField, new GridBagConstraints(8, 15, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    ctrlSpacerPanel = new JPanel();
    // The spacer spans all ten columns and takes the vertical weight, which keeps the fields above
    // packed at the top.
    basicInfoPanel.add(ctrlSpacerPanel, new GridBagConstraints(0, 16, 10, 1, 0.0D, 1.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
        new Insets(0, 0, 0, 0), 0, 0));

    controlInfoPanel = new JPanel();
    GridBagLayout layout9 = new GridBagLayout();
    int[] rowHeights11 = new int[3];
    rowHeights11[0] = 5;
    rowHeights11[2] = 5;
    layout9.rowHeights = rowHeights11;
    int[] colWidths11 = new int[10];
    colWidths11[0] = 5;
    colWidths11[3] = 5;
    colWidths11[6] = 5;
    colWidths11[9] = 5;
    layout9.columnWidths = colWidths11;
    controlInfoPanel.setLayout(layout9);
    detailPane.addTab(DataModel.getDefault().getCaption("CONTROL_INFO"), null, controlInfoPanel, null);

    isMemoLabel = new JLabel();
    isMemoLabel.setForeground(SystemColor.activeCaption);
    isMemoLabel.setText(DataModel.getDefault().getLabel("SBV.IS_MEMO"));
    controlInfoPanel.add(isMemoLabel, new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0,
        0), 0, 0));

    isMemoCombo = new JdbComboBox();
    isMemoCombo.setDataSet(masterDataSet);
    isMemoCombo.setColumnName("IS_MEMO_DESC");
    isMemoCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
    controlInfoPanel.add(isMemoCombo, new GridBagConstraints(2, 1, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    sbvFormLabel = new JLabel();
    sbvFormLabel.setForeground(SystemColor.activeCaption);
    sbvFormLabel.setText(DataModel.getDefault().getLabel("SBV.SBV_FORM"));
    controlInfoPanel.add(sbvFormLabel, new GridBagConstraints(4, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0,
        0), 0, 0));

    sbvFormCombo = new JdbComboBox();
    sbvFormCombo.setDataSet(masterDataSet);
    // showRowStatus does not touch this combo's enabled state. The type listener enables it only
    // when the type allows altering the form.
    sbvFormCombo.setColumnName("SBV_FORM_DESC");
    sbvFormCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
    controlInfoPanel.add(sbvFormCombo, new GridBagConstraints(5, 1, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    sbTypeLabel = new JLabel();
    sbTypeLabel.setForeground(SystemColor.activeCaption);
    sbTypeLabel.setText(DataModel.getDefault().getLabel("SBV.SB_TYPE"));
    controlInfoPanel.add(sbTypeLabel, new GridBagConstraints(7, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));

    sbTypeCombo = new JdbComboBox();
    sbTypeCombo.setDataSet(masterDataSet);
    sbTypeCombo.setColumnName("SB_TYPE_DESC");
    sbTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
    controlInfoPanel.add(sbTypeCombo, new GridBagConstraints(8, 1, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    controlFillerPanel = new JPanel();
    controlFillerPanel.setLayout(new BorderLayout());
    controlInfoPanel.add(controlFillerPanel, new GridBagConstraints(1, 2, 8, 1, 1.0D, 1.0D, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
        new Insets(0, 0, 0, 0), 0, 0));

    remarksPanel = new JPanel();
    remarksPanel.setLayout(new BorderLayout());
    detailPane.addTab(DataModel.getDefault().getCaption("SBV.REMARKS"), null, remarksPanel, null);

    remarksScrollPane = new JScrollPane();
    remarksPanel.add(remarksScrollPane);

    remarksArea = new JdbTextArea();
    remarksArea.setDataSet(masterDataSet);
    remarksArea.setColumnName("REMARKS");
    remarksScrollPane.setViewportView(remarksArea);

    footerTtlSbQtyCaption = new JLabel();
    footerTtlSbQtyCaption.setText(DataModel.getDefault().getLabel("SBV.TTL_SB_QTY"));
    footerExtendedPanel.add(footerTtlSbQtyCaption, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    footerTtlSbQtyValue = new JdbLabel();
    // The initial 0 shows until the binding to the TTL_SB_QTY_SUM aggregate supplies the sum over
    // all listed vouchers.
    footerTtlSbQtyValue.setText("0");
    footerTtlSbQtyValue.setDataSet(masterDataSet);
    footerTtlSbQtyValue.setColumnName("TTL_SB_QTY_SUM");
    footerExtendedPanel.add(footerTtlSbQtyValue, new GridBagConstraints(2, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,
        0, 0, 0), 0, 0));

    footerTtlSbValCaption = new JLabel();
    footerTtlSbValCaption.setText(DataModel.getDefault().getLabel("SBV.TTL_SB_VAL"));
    footerExtendedPanel.add(footerTtlSbValCaption, new GridBagConstraints(4, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));

    footerTtlSbValValue = new JdbLabel();
    footerTtlSbValValue.setText("0");
    footerTtlSbValValue.setDataSet(masterDataSet);
    footerTtlSbValValue.setColumnName("TTL_SB_VAL_SUM");
    footerExtendedPanel.add(footerTtlSbValValue, new GridBagConstraints(5, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,
        0, 0, 0), 0, 0));

    footerFillerPanel = new JPanel();
    footerExtendedPanel.add(footerFillerPanel, new GridBagConstraints(6, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    // The constructor hides this separator, by its position just before mtrdAbLabel, when
    // supervising is off.
    mainToolBar.addSeparator();

    mtrdAbLabel = new JLabel();
    mtrdAbLabel.setText(DataModel.getDefault().getLabel("MTRD_AB"));
    mainToolBar.add(mtrdAbLabel);

    // A plain combo without a dataset binding. prepared sets its model, and the item listener
    // switches which unit's vouchers are listed.
    mtrdAbCombo = new JComboBox();
    mtrdAbCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
    // The item listener is attached before prepared sets the model and index 0, so that first
    // selection may already run it.
    mtrdAbCombo.addItemListener(new MtrdAbComboItemListener());
    mainToolBar.add(mtrdAbCombo);

    mtrdAbButton = new JButton();
    mtrdAbButton.addActionListener(new MtrdAbButtonActionListener());
    mtrdAbButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource(
        "com/jalratro/workbench/resources/buttons/find.png")));
    mainToolBar.add(mtrdAbButton);

    confirmMenuItem = new JMenuItem();
    confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
    confirmMenuItem.setAction(confirmAction);
    extOpMenu.add(confirmMenuItem);

    redoMenuItem = new JMenuItem();
    redoMenuItem.setText(DataModel.getDefault().getCaption("REDO"));
    redoMenuItem.setAction(redoAction);
    extOpMenu.add(redoMenuItem);

    // Separators group the operations in pairs: confirm and redo, check and uncheck, post and
    // unpost, suspend and resume, with abolish last.
    extOpMenu.addSeparator();

    checkMenuItem = new JMenuItem();
    checkMenuItem.setText(DataModel.getDefault().getCaption("CHECK"));
    checkMenuItem.setAction(checkAction);
    extOpMenu.add(checkMenuItem);

    uncheckMenuItem = new JMenuItem();
    uncheckMenuItem.setText(DataModel.getDefault().getCaption("UNCHECK"));
    uncheckMenuItem.setAction(uncheckAction);
    extOpMenu.add(uncheckMenuItem);

    extOpMenu.addSeparator();

    postMenuItem = new JMenuItem();
    postMenuItem.setText(DataModel.getDefault().getCaption("POST_ACCOUNT"));
    postMenuItem.setAction(postAction);
    extOpMenu.add(postMenuItem);
    unpostMenuItem = new JMenuItem();
    unpostMenuItem.setAction(unpostAction);
    unpostMenuItem.setText(MessageFormat.format(DataModel.getDefault()
        .getCaption("REVERSE_ACTION"), DataModel.getDefault()
        .getCaption("POST_ACCOUNT")));
    extOpMenu.add(unpostMenuItem);

    extOpMenu.addSeparator();

    suspendMenuItem = new JMenuItem();
    suspendMenuItem.setText(DataModel.getDefault().getCaption("SUSPEND"));
    suspendMenuItem.setAction(suspendAction);
    extOpMenu.add(suspendMenuItem);

    resumeMenuItem = new JMenuItem();
    resumeMenuItem.setAction(resumeAction);
    resumeMenuItem.setText(DataModel.getDefault().getCaption("RESUME"));
    extOpMenu.add(resumeMenuItem);

    extOpMenu.addSeparator();

    abolishMenuItem = new JMenuItem();
    abolishMenuItem.setAction(abolishAction);
    abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
    extOpMenu.add(abolishMenuItem);

    footerLeftPanel = new JPanel();
    formFooterPanel.add(footerLeftPanel, BorderLayout.WEST);

    // The label shows PROGRESS_DESC, the progressCodes description of the row's PROGRESS code.
    progressDescLabel = new JdbLabel();
    footerLeftPanel.add(progressDescLabel);
    progressDescLabel.setDataSet(masterDataSet);
    progressDescLabel.setColumnName("PROGRESS_DESC");

    // Both red marks are hidden in prepared and shown by showRowStatus for suspended or cancelled
    // rows.
    suspendMarkLabel = new JLabel();
    suspendMarkLabel.setForeground(SystemColor.RED);
    footerLeftPanel.add(suspendMarkLabel);
    suspendMarkLabel.setText(DataModel.getDefault().getCaption("SUSPEND"));

    cancelMarkLabel = new JLabel();
    cancelMarkLabel.setForeground(SystemColor.RED);
    footerLeftPanel.add(cancelMarkLabel);
    cancelMarkLabel.setText(DataModel.getDefault().getCaption("CANCEL"));

    footerRightPanel = new JPanel();
    GridBagLayout layout13 = new GridBagLayout();
    int[] rowHeights13 = new int[3];
    rowHeights13[0] = 5;
    rowHeights13[2] = 5;
    layout13.rowHeights = rowHeights13;
    int[] colWidths13 = new int[16];
    colWidths13[0] = 5;
    colWidths13[3] = 5;
    colWidths13[5] = 5;
    colWidths13[8] = 5;
    colWidths13[10] = 5;
    colWidths13[13] = 5;
    colWidths13[15] = 5;
    layout13.columnWidths = colWidths13;
    footerRightPanel.setLayout(layout13);
    formFooterPanel.add(footerRightPanel, BorderLayout.EAST);

    oprCaption = new JLabel();
    footerRightPanel.add(oprCaption, new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    oprCaption.setText(DataModel.getDefault().getLabel("OPR"));

    oprNumValue = new JdbLabel();
    oprNumValue.setDataSet(masterDataSet);
    oprNumValue.setColumnName("OPR_NUM");
    footerRightPanel.add(oprNumValue, new GridBagConstraints(2, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    oprNameValue = new JdbLabel();
    footerRightPanel.add(oprNameValue, new GridBagConstraints(4, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    oprNameValue.setDataSet(masterDataSet);
    oprNameValue.setColumnName("OPR_NAME");

    chkrCaption = new JLabel();
    footerRightPanel.add(chkrCaption, new GridBagConstraints(6, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    chkrCaption.setText(DataModel.getDefault().getLabel("CHKR"));

    // The number labels for checker and acknowledger are locals. Only the name labels are kept in
    // fields.
    JdbLabel chkrNumValue = new JdbLabel();
    chkrNumValue.setDataSet(masterDataSet);
    chkrNumValue.setColumnName("CHKR_NUM");
    footerRightPanel.add(chkrNumValue, new GridBagConstraints(7, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    chkrNameValue = new JdbLabel();
    footerRightPanel.add(chkrNameValue, new GridBagConstraints(9, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    chkrNameValue.setDataSet(masterDataSet);
    chkrNameValue.setColumnName("CHKR_NAME");

    ackCaption = new JLabel();
    footerRightPanel.add(ackCaption, new GridBagConstraints(11, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    ackCaption.setText(DataModel.getDefault().getLabel("ACCK"));

    JdbLabel acckNumValue = new JdbLabel();
    acckNumValue.setDataSet(masterDataSet);
    acckNumValue.setColumnName("ACCK_NUM");
    footerRightPanel.add(acckNumValue, new GridBagConstraints(12, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    ackNameValue = new JdbLabel();
    footerRightPanel.add(ackNameValue, new GridBagConstraints(14, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    ackNameValue.setDataSet(masterDataSet);
    ackNameValue.setColumnName("ACCK_NAME");

    summaryFillerPanel = new JPanel();
    // This filler takes the spare width in the detail summary panel, which keeps its other
    // contents to the left.
    detailSummaryExtendedPanel.add(summaryFillerPanel, new GridBagConstraints(8, 1, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
  }

  private JdbTextField sbvNumField;
  private JLabel sbvNumLabel;
  private JdbTextField docDateField;
  private JLabel docDateLabel;
  private JdbComboBox sbvTypeCombo;
  private JLabel sbvTypeLabel;
  private JdbComboBox isMemoCombo;
  private JLabel isMemoLabel;
  private JdbComboBox sbvFormCombo;
  private JLabel sbvFormLabel;
  private JdbComboBox sbTypeCombo;
  private JLabel sbTypeLabel;
  private JdbLabel masterTtlSbQtyValue;
  private JLabel masterTtlSbQtyCaption;
  private JdbLabel masterTtlSbValValue;
  private JLabel masterTtlSbValCaption;
  private JdbLabel prodTtlSbQtyValue;
  private JLabel prodTtlSbQtyCaption;
  private JdbLabel prodTtlSbValValue;
  private JLabel prodTtlSbValCaption;
  private JPanel basicInfoPanel;
  private JPanel controlFillerPanel;
  private JPanel controlInfoPanel;
  private JdbTextField prodNameField;
  private JLabel prodNameLabel;
  private JdbButton prodClsFindButton;
  private JdbTextField prodClsCodeField;
  private JPanel prodClsPanel;
  private JLabel prodClsCodeLabel;
  private JdbTextField caUnitNameField;
  private JLabel caUnitNameLabel;
  private JdbButton caUnitFindButton;
  private JdbTextField caUnitNumField;
  private JPanel caUnitPanel;
  private JLabel caUnitNumLabel;
  private JdbTextField cpdDocUnitNameField;
  private JLabel cpdDocUnitNameLabel;
  private JdbTextField cpdDocUnitCodeField;
  private JLabel cpdDocUnitCodeLabel;
  private JdbTextField cpdDocTypeField;
  private JdbTextField cpdDocNumField;
  private JLabel cpdDocNumLabel;
  private JLabel cpdDocTypeLabel;
  private JdbTextField orgUnitPriceField;
  private JLabel orgUnitPriceLabel;
  private JdbTextField orgDiscRateField;
  private JLabel orgDiscRateLabel;
  private JdbTextField curUnitPriceField;
  private JLabel curUnitPriceLabel;
  private JdbTextField curDiscRateField;
  private JLabel curDiscRateLabel;
  private JdbTextField ttlProdQtyField;
  private JLabel ttlProdQtyLabel;
  private JdbTextField ttlCaQtyField;
  private JLabel ttlCaQtyLabel;
  private JdbTextField ttlSbQtyField;
  private JLabel ttlSbQtyCaption;
  private JdbTextField ttlSbValField;
  private JLabel ttlSbValCaption;
  private JdbTextField opTimeField;
  private JLabel opTimeLabel;
  private JdbTextField chkTimeField;
  private JLabel chkTimeLabel;
  private JdbTextField postTimeField;
  private JLabel postTimeLabel;
  private JPanel ctrlSpacerPanel;
  private JdbTextArea remarksArea;
  private JScrollPane remarksScrollPane;
  private JPanel remarksPanel;
  private JMenuItem abolishMenuItem;
  private JMenuItem resumeMenuItem;
  private JMenuItem suspendMenuItem;
  private JMenuItem postMenuItem;
  private JMenuItem uncheckMenuItem;
  private JMenuItem checkMenuItem;
  private JMenuItem redoMenuItem;
  private JMenuItem confirmMenuItem;
  private JPanel footerRightPanel;
  private JPanel footerLeftPanel;
  private JdbLabel progressDescLabel;
  private JLabel cancelMarkLabel;
  private JLabel suspendMarkLabel;
  private JLabel chkrCaption;
  private JdbLabel chkrNameValue;
  private JdbLabel oprNameValue;
  private JdbLabel oprNumValue;
  private JLabel oprCaption;
  private JLabel ackCaption;
  private JdbLabel ackNameValue;
  private JPanel summaryFillerPanel;
  private JPanel acPanel;
  private JPanel prodPanel;
  private JToolBar acToolBar;
  private JdbTable acTable;
  private TableScrollPane acTableScrollPane;
  private JButton acClearButton;
  private JButton acDeleteButton;
  private JButton acNewButton;
  private JLabel acRowCountLabel;
  private JLabel acRowCountCaption;
  private JPanel acSummaryEastPanel;
  private JPanel acSummaryWestPanel;
  private JPanel acSummaryPanel;
  private JToolBar prodToolBar;
  private JdbTable prodTable;
  private TableScrollPane prodTableScrollPane;
  private JButton prodClearButton;
  private JButton prodDeleteButton;
  private JButton prodNewButton;
  private JLabel prodRowCountLabel;
  private JLabel prodRowCountCaption;
  private JPanel prodSummaryEastPanel;
  private JPanel prodSummaryWestPanel;
  private JPanel prodSummaryPanel;
  private JPanel footerFillerPanel;
  private JdbLabel footerTtlSbQtyValue;
  private JLabel footerTtlSbQtyCaption;
  private JdbLabel footerTtlSbValValue;
  private JLabel footerTtlSbValCaption;
  /**
   * These lookup datasets are created in initComponents, filled in prepared and read through pick
   * lists. sbvTypes is also searched by SbvTypeControl.
   */
  private StorageDataSet progressCodes;
  private StorageDataSet flagCodes;
  private StorageDataSet sbvTypes;
  private StorageDataSet sbvFormCodes;
  private StorageDataSet sbTypeCodes;
  /**
   * The two detail datasets. The type and form listeners clear whichever one the voucher's form
   * does not use.
   */
  private StorageDataSet prodDataSet;
  private StorageDataSet acDataSet;
  private JMenuItem unpostMenuItem;
  private JLabel fsclDateLabel;
  private JdbDatePicker fsclDatePicker;
  /**
   * These three toolbar items are hidden, together with the separator before them, when
   * supervising is off.
   */
  private JLabel mtrdAbLabel;
  private JComboBox mtrdAbCombo;
  private JButton mtrdAbButton;
}
