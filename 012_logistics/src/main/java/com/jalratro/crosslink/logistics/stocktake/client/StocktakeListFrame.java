package com.jalratro.crosslink.logistics.stocktake.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.BoxInputPanel;
import com.jalratro.crosslink.assistant.client.LocationInputPanel;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.logistics.stocktake.intf.StocktakeList;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.types.Global;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.table.TableColumn;

public class StocktakeListFrame extends MasterDetailFrame {

  private static ResourceBundle messages = ResourceBundle.getBundle(
      StocktakeListFrame.class.getPackage().getName() + ".Res");

  private ConfirmAction confirmAction = new ConfirmAction();  
  private RedoAction redoAction = new RedoAction();
  private SuspendAction suspendAction = new SuspendAction();
  private ResumeAction resumeAction = new ResumeAction();
  private PostAction postAction = new PostAction();
  private BxiNewAction bxiNewAction = new BxiNewAction();
  private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();
  private BxiClearAction bxiClearAction = new BxiClearAction();
  private BoxClearAction boxClearAction = new BoxClearAction();
  private BoxDeleteAction boxDeleteAction = new BoxDeleteAction();
  private BoxNewAction boxNewAction = new BoxNewAction();
  private DetailImportFromDcAction detailImportAction = new DetailImportFromDcAction();
  private UIDDeleteAction uidDeleteAction = new UIDDeleteAction();
  private UIDClearAction uidClearAction = new UIDClearAction();

  private class BxiClearAction
      extends AbstractAction {

    BxiClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
      if (!Beans.isDesignTime()) {
        this.putValue(AbstractAction.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }
      this.putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
    }

    public void actionPerformed(ActionEvent ae) {
      bxiDataSet.deleteAllRows();
    }
  }

  private class BxiNewAction
      extends AbstractAction {

    BxiNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);
      if (!Beans.isDesignTime()) {
        this.putValue(AbstractAction.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/addDetail.png")));
      }
      this.putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
    }

    public void actionPerformed(ActionEvent ae) {
      try {
        bxiDataSet.insertRow(false);
      } catch (DataSetException ex) {
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(
              new ExceptionEvent(bxiDataSet, bxiTable, ex));
        } else {
          throw ex;
        }
      }
    }
  }

  private class BoxClearAction
      extends AbstractAction {

    BoxClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
      if (!Beans.isDesignTime()) {
        this.putValue(AbstractAction.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }
      this.putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
    }

    public void actionPerformed(ActionEvent ae) {
      boxDataSet.deleteAllRows();
    }

  }

  private class BoxNewAction
      extends AbstractAction {

    BoxNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);
      if (!Beans.isDesignTime()) {
        this.putValue(AbstractAction.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/addDetail.png")));
      }
      this.putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
    }

    public void actionPerformed(ActionEvent ae) {
      try {
        boxDataSet.insertRow(false);
      } catch (DataSetException ex) {
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(
              new ExceptionEvent(boxDataSet, boxTable, ex));
        } else {
          throw ex;
        }
      }
    }
  }

  private class ConfirmAction
      extends AbstractAction {
    ConfirmAction() {
      super(DataModel.getDefault().getCaption("CONFIRM"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(confirmAction);
    }
  }

  private class RedoAction
      extends AbstractAction {
    RedoAction() {
      super(DataModel.getDefault().getCaption("REDO"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(redoAction);
    }
  }

  private class SuspendAction
      extends AbstractAction {
    SuspendAction() {
      super(DataModel.getDefault().getCaption("SUSPEND"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(suspendAction);
    }
  }

  private class ResumeAction
      extends AbstractAction {
    ResumeAction() {
      super(DataModel.getDefault().getCaption("RESUME"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(resumeAction);
    }
  }

  private class PostAction
      extends AbstractAction {
    PostAction() {
      super(DataModel.getDefault().getCaption("POST_ACCOUNT"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(postAction);
    }
  }

  /**
   * Controls the <code>worker</code> to run a user <code>action</code>.
   *
   * @param action Action
   */
  private void runAction(final Action action) {
    final int[] selectedRows = listTable.getSelectedRows();
    // Saved so the cursor can be put back on the row the user was on after the batch moves through
    // the selection.
    final long current = this.masterDataSet.getInternalRow();
    // Multi-row mode is used only when more than one row is selected; null means only the current
    // master row is processed. Internal row ids are filled in on the worker thread and read back
    // by the hook.
    final long[] rows = (selectedRows.length > 1) ? new long[selectedRows.length] : null;

    this.worker.setWorker(new WireWorker.Worker() {
      public Object work() throws Throwable {
        Method m = null;
        String methodName = "";
        // The action maps to a StocktakeList method of the same name taking (key, data holder,
        // error holder). An action outside these five leaves the name empty, and getMethod then
        // fails.
        if (action instanceof ConfirmAction) {
          methodName = "confirm";
        } else if (action instanceof RedoAction) {
          methodName = "redo";
        } else if (action instanceof SuspendAction) {
          methodName = "suspend";
        } else if (action instanceof ResumeAction) {
          methodName = "resume";
        } else if (action instanceof PostAction) {
          methodName = "post";
        }
        m = StocktakeList.class.getMethod(methodName,
            new Class[] {Object.class, VariantHolder.class, VariantHolder.class});

        VariantHolder vhFatalError = new VariantHolder();
        VariantHolder vhData = new VariantHolder();
        StocktakeList d = (StocktakeList) (new RMIProxy(Consumer.getDefaultConsumer().
                                                        getSession())).newStub(
            StocktakeList.class);
        // In batch mode each selected row is sent in turn, and the first failure throws,
        // abandoning the rows after it. The results gathered so far are not loaded.
        if (rows != null) {
          // masterLoading and dataset events are held off while the cursor moves, so stepping
          // through rows does not fire the frame's row-change handling. The previous flag value is
          // restored, not forced to false, so a surrounding load stays intact.
          boolean loading = masterLoading;

          masterLoading = true;
          masterDataSet.enableDataSetEvents(false);
          try {
            Object[] result = new Object[rows.length];
            for (int i = 0; i < rows.length; ++i) {
              // Selected rows are view indexes. They are turned into internal row ids here so the
              // hook can find the same rows later, even if the view order has changed by then.
              masterDataSet.goToRow(selectedRows[i]);
              rows[i] = masterDataSet.getInternalRow();
              // The reply holder is a five-slot RecordSet array whose first slot is preset to an
              // empty TransientRecordSet. The server call fills the slots, and loadEntity reads
              // them in the same layout.
              vhData.value = new RecordSet[5];
              ((RecordSet[]) vhData.value)[0] = new TransientRecordSet();
              // buildKey reads the current master row, so the goToRow above must come first.
              if (!((Boolean) m.invoke(d, new Object[] {
                                       buildKey(), vhData, vhFatalError})).
                  booleanValue()) {
                // A false return carries the server's message in vhFatalError. Rethrowing it lets
                // the worker report the failure instead of returning a result.
                throw new RemoteException( (String) vhFatalError.value);
              }
              result[i] = vhData.value;
            }
            // One entry per selected row, in the same order as rows[], so the hook can pair each
            // result with its row.
            return result;
          } finally {
            // Runs on success and on failure alike, so the cursor, the loading flag and event
            // delivery are never left changed.
            masterDataSet.goToInternalRow(current);
            masterLoading = loading;
            masterDataSet.enableDataSetEvents(true);
          }
        } else {
          vhData.value = new RecordSet[5];
          ((RecordSet[]) vhData.value)[0] = new TransientRecordSet();
          if (!((Boolean) m.invoke(d, new Object[] {
                                   buildKey(), vhData, vhFatalError})).
              booleanValue()) {
            throw new RemoteException( (String) vhFatalError.value);
          }
          return vhData.value;
        }
      }
    });
    this.worker.setHook(new WireWorker.Hook() {
      public void hook(Object result) {
        // The hook clears itself first, so a later worker run on this shared worker does not
        // reload with this action's results.
        worker.setHook(null);
        if (rows != null) {
          boolean loading = masterLoading;

          masterLoading = true;
          masterDataSet.enableDataSetEvents(false);
          try {
            for (int i = 0; i < rows.length; ++i) {
              // Moves to each processed row by internal id and loads that row's reply into it.
              masterDataSet.goToInternalRow(rows[i]);
              loadEntity( (RecordSet[]) ((Object[]) result)[i]);
            }
          } finally {
            masterDataSet.goToInternalRow(current);
            masterLoading = loading;
            masterDataSet.enableDataSetEvents(true);
          }
        } else {
          loadEntity( (RecordSet[]) result);
        }
        // Refreshes the status and action state after the rows have been reloaded.
        showStatus();
      }
    });
    this.worker.start();
  }

  protected void prepareConditions() {
    ConditionItemsHelper.bindPicker(conditionItems, new String[] {
        "WAREH_NUM", "OPR_NUM", "STKR_NUM"}, new ConditionValuePickable() {
          public boolean pick(ConditionItem item,
                              VariantHolder<Object> result) {
            RecordSet rs = null;
            Object temp = null;

            if (item.name.equals("WAREH_NUM")) {
              if ( (rs = SysOwnerUnitSelectDialog.select(
                  StocktakeListFrame.this,
                  (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
                  "WH", null, true, true)) != null) {
                // Selecting several records yields a String array of codes, while a single record
                // yields one String. A cancelled dialog (null) leaves temp null, so the condition
                // is left unchanged and false is returned.
                if (rs.recordCount() > 1) {
                  temp = new String[rs.recordCount()];
                  for (int i = 0; i < rs.recordCount(); ++i) {
                    ( (String[]) temp)[i] = rs.getRecord(i).
                                            getField("UNIT_NUM").getString();
                  }
                }
                else {
                  temp = rs.getRecord(0).getField("UNIT_NUM").getString();
                }
              }
            }
            else if (item.name.equals("OPR_NUM") ||
                     item.name.equals("STKR_NUM")) {
              if ( (rs = SysOwnerPersonnelSelectDialog.select(
                  StocktakeListFrame.this,
                  (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
                  item.name.equals("STKR_NUM") ? "EM" : "US", null, true, true)) !=
                  null) {
                if (rs.recordCount() > 1) {
                  temp = new String[rs.recordCount()];
                  for (int i = 0; i < rs.recordCount(); ++i) {
                    ( (String[]) temp)[i] = rs.getRecord(i).
                                            getField("PRSNL_NUM").getString();
                  }
                }
                else {
                  temp = rs.getRecord(0).getField("PRSNL_NUM").getString();
                }
              }
            }

            if (temp != null) {
              result.value = temp;
            }
            return temp != null;
          }

        });
  }

  private JButton operationsButton;
  private JLabel docNumLabel;
  private JdbTextField docNumField;
  private JLabel warehLabel;
  private JdbTextField warehNumField;
  private JdbButton warehButton;
  private JdbTextField warehNameField;
  private JPanel warehPanel;
  private JLabel stocktakerLabel;
  private JdbTextField stocktakerNumField;
  private JLabel stocktakerNameLabel;
  private JdbButton stocktakerButton;
  private JdbTextField stocktakerNameField;
  private JPanel stocktakerPanel;
  private JLabel rangeLabel;
  private JLabel docDateLabel;
  private JdbTextField docDateField;
  private JLabel formLabel;
  private JdbComboBox formComboBox;
  private ProductInputPanel productInputPanel;
  private JPanel productInputContainer;
  private LocationInputPanel locationInputPanel;
  private PssInfoPanel pssInfoPanel;
  private JPanel pssInfoContainer;
  private JCheckBox spreadCheckBox;
  private JCheckBox locationInputCheckBox;
  private JCheckBox detailAssisInfoCheckBox;
  private JPanel detailOptionPanel;
  private JPanel detailSummaryPanel;
  private JdbLabel bookQtyValueLabel;
  private JdbLabel actualQtyValueLabel;
  private JLabel oprLabel;
  private JdbTextField oprNumField;
  private JLabel oprNameLabel;
  private JPanel oprPanel;
  private JPanel masterFieldsPanel;
  private JLabel unitLabel;
  private JdbTextField unitNumField;
  private JdbButton unitButton;
  private JdbTextField unitNameField;
  private JPanel unitPanel;
  private JLabel statusLabel;
  private JLabel startTimeLabel;
  private JdbTextField startTimeField;
  private JLabel endTimeLabel;
  private JdbTextField endTimeField;
  private JdbLabel statusValueLabel;
  private JLabel createdByLabel;
  private JdbLabel createdByValueLabel;
  private JLabel createdTimeLabel;
  private JPanel auditPanel;
  private JdbLabel createdTimeValueLabel;
  private JLabel modifiedByLabel;
  private JLabel modifiedTimeLabel;
  private JdbLabel modifiedByValueLabel;
  private JPanel modifyPanel;
  private JdbLabel modifiedTimeValueLabel;
  private JLabel confirmedByLabel;
  private JLabel confirmedTimeLabel;
  private JLabel postedLabel;
  private JPanel confirmPanel;
  private JPanel masterPanel;
  private JPanel detailPanel;
  private JPanel bxiPanel;
  private JdbTable bxiTable;
  private TableScrollPane bxiTableScrollPane;
  private JButton bxiNewButton;
  private JButton bxiDeleteButton;
  private JButton bxiClearButton;
  private JToolBar bxiToolBar;
  private JdbTable boxTable;
  private TableScrollPane boxTableScrollPane;
  private JLabel boxCountLabel;
  private JLabel boxQtyLabel;
  private JPanel boxSummaryPanel;
  private JPanel boxPanel;
  private JPanel boxToolPanel;
  private JButton boxNewButton;
  private JButton boxDeleteButton;
  private JButton boxClearButton;
  private JToolBar boxToolBar;
  private JPanel uidPanel;
  private JLabel uidCountLabel;
  private JLabel uidQtyLabel;
  private JPanel uidSummaryPanel;
  private JPanel uidToolPanel;
  private JdbTable uidTable;
  private TableScrollPane uidTableScrollPane;
  private JButton uidDeleteButton;
  private JButton uidClearButton;
  private JToolBar uidToolBar;
  private JPanel remarksPanel;
  private JdbTextArea remarksTextArea;
  private JScrollPane remarksScrollPane;
  private JPanel extraPanel;
  private JMenuItem confirmMenuItem;
  private JMenuItem redoMenuItem;
  private JMenuItem suspendMenuItem;
  private JMenuItem resumeMenuItem;
  private StorageDataSet statusDataSet;
  private StorageDataSet formDataSet;
  private StorageDataSet rangeDataSet;
  private StorageDataSet stocktakeModeDataSet;
  private StorageDataSet lineTypeDataSet;
  private StorageDataSet bookFlagDataSet;
  private StorageDataSet boxDataSet;
  private StorageDataSet uidDataSet;
  private StorageDataSet boxSummaryDataSet;
  private TdDataSet bxiDataSet;
  private TdDataSet detailTdDataSet;
  private StorageDataSet uidSummaryDataSet;
  private ProductBxiInputPanel productBxiInputPanel;
  private JPanel productBxiInputContainer;
  private LocationInputPanel bxiLocationInputPanel;
  private JPanel bxiLocationContainer;
  private JCheckBox bxiLocationCheckBox;
  private BoxInputPanel boxInputPanel;
  private JPanel boxInputContainer;
  private LocationInputPanel boxLocationInputPanel;
  private JPanel boxLocationContainer;
  private JCheckBox boxLocationCheckBox;

  private RecordSet boxLines = null;
  private Record boxRecord = null;

  private boolean detailSyncing = false;

  private JMenuItem postMenuItem;
  private Record defaultWarehRecord = null;
  private Record defaultOprRecord = null;
  private Record defaultStkrRecord = null;
  private Record defaultUnitRecord = null;
  private Record defaultFormRecord = null;
  private Record lastProductRecord = null;
  private Record lastBxiRecord = null;
  private Record lastBoxRecord = null;
  private Record lastLocationRecord = null;
  private Record lastBxiLocationRecord = null;
  private Record lastBoxLocationRecord = null;
  private String priceMode = null;
  private String qtyMode = null;
  private String lineMode = null;
  private String inputMode = "A";
  private RecordSet productRecords = null;
  private RecordSet bxiRecords = null;
  private RecordSet uidRecords = null;
  private String uidRegex = null;
  private Pattern uidPattern = null;
  private boolean uidEnabled = false;

  private String docType;
  private String bxiUnitType;

  private boolean productInputLockedAtWrong;
  private boolean productBxiInputLockedAtWrong;

  private boolean boxInputLockedAtWrong;

  private boolean bxiUnitVisible = false;
  private boolean bxiUnitBindFree = false;
  private boolean bxiUnitBindVariable = false;

  private boolean detailEditable = true;
  private boolean boxEditable = true;
  private String lastProductCode = "";
  private String lastBoxCode;

  private boolean isPreview = false;
  private String lastUidCode = "";
  private BigDecimal lastWarehId = Global.UNKNOWN_ID;
  private String pssWarehouseScope = "";
  private StringBuffer uidErrors;
  private StringBuffer uidWarnings;
  private TableColumn productColumn = null;
  private int productColumnIndex = -1;
  private TableColumn bxiUnitColumn = null;
  private int bxiUnitColumnIndex = -1;
  private TableColumn boxColumn = null;
  private int boxColumnIndex = -1;
  private int uidColumnIndex = -1;

  /**
   * Keeps the stock-info unit scope in line with the master warehouse and passes it on to both
   * product input panels. pssWarehouseScope decides the scope: "W" limits it to the record's
   * warehouse, "D" does the same when a warehouse is set, and any other value uses all of the
   * company's warehouses.
   */
  private void syncUnitScope() {
    // A missing warehouse is treated as Global.UNKNOWN_ID so it can still be compared with
    // lastWarehId.
    BigDecimal warehId = Global.UNKNOWN_ID;

    if (! (masterDataSet.isNull("WAREH_ID"))) {
      warehId = masterDataSet.getBigDecimal("WAREH_ID");
    }
    boolean changed = false;
    BigDecimal companyId = (BigDecimal)Consumer.getDefaultConsumer().getEnv(
        "OWNER_ID");
    // An empty scope means first use, so the company is added and the scope is always rebuilt
    // once.
    if (pssInfoPanel.getUnitScope().recordCount() == 0) {
      pssInfoPanel.addCompany(companyId);
      changed = true;
    }
    else {
      if (warehId.compareTo(lastWarehId) != 0) {
        // Under scope "C" the warehouses do not depend on the record, so a warehouse change does
        // not trigger a rebuild.
        if (!pssWarehouseScope.equals("C")) {
          changed = true;
        }
      }
    }
    if (changed) {
      // The old warehouse entries are removed before new ones are added, so the scope never keeps
      // the previous warehouse.
      pssInfoPanel.removeWarehouses(companyId);
      if (pssWarehouseScope.equals("W") ||
          (pssWarehouseScope.equals("D") && !masterDataSet.isNull("WAREH_ID"))) {
        pssInfoPanel.addWarehouses(new BigDecimal[] {
                                   masterDataSet.getBigDecimal("WAREH_ID")});
      }
      else {
        pssInfoPanel.addWarehouses(companyId);
      }
      // The info panel's scope is refreshed first, because the product panels copy it right after.
      pssInfoPanel.refreshUnitScope();
      productInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
      productInputPanel.refreshUnitScope();
      productBxiInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
      productBxiInputPanel.refreshUnitScope();

      // The unit id is set only when there is a current row, or a new row being edited, that has a
      // warehouse.
      if ( (!masterDataSet.isEmpty() || masterDataSet.isEditingNewRow()) &&
          !masterDataSet.isNull("WAREH_ID")) {
        pssInfoPanel.setUnitId(masterDataSet.getBigDecimal("WAREH_ID"));
        productInputPanel.setUnitId(masterDataSet.getBigDecimal("WAREH_ID"));
        productBxiInputPanel.setUnitId(masterDataSet.getBigDecimal("WAREH_ID"));
      }
    }
    // Recorded even when nothing changed, so the next call compares against the current warehouse.
    lastWarehId = warehId;
  }

  // Sends the current detail product to the info panel, by class/color/edition when spread.
  private void sendDetailEvent() {
    // Nothing is sent unless the assist-info option is on.
    if (detailAssisInfoCheckBox.isSelected()) {
      HashMap map = new HashMap();
      if (spreadCheckBox.isSelected()) {
        // In spread mode the key fields come from detailTdDataSet rather than detailDataSet.
        map.put("PROD_CLS_ID", detailTdDataSet.getBigDecimal("PROD_CLS_ID"));
        map.put("COLOR_ID", detailTdDataSet.getBigDecimal("COLOR_ID"));
        map.put("EDITION", detailTdDataSet.getString("EDITION"));
      } else {
        map.put("PROD_ID", detailDataSet.getBigDecimal("PROD_ID"));
      }
      pssInfoPanel.sendEvent(map);
    }
  }

}
