package com.jalratro.crosslink.logistics.stocktake.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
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
import com.jalratro.crosslink.logistics.stocktake.intf.StockAdjustmentNote;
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

// Screen for stock adjustment notes.
public class StockAdjustmentNoteFrame extends MasterDetailFrame {
  private JdbTextField docNumField;

  private JdbTextField fsclUnitCodeField;

  private JLabel docNumLabel;

  private JLabel fsclUnitCodeLabel;

  private JPanel contentPanel;

  private JPanel basicInfoPanel;

  private JMenuItem confirmMenuItem;

  private JdbLabel bxiNameLabel;

  private TdDataSet bxiDataSet;

  private JPanel statusPanel;

  private JdbLabel bxiCountLabel;

  private JLabel statusLabel;

  private RecordSet boxDetailSet = null;

  private Record boxRecord = null;

  private boolean filling = false;

  private TdDataSet detailTdDataSet;

  private JPanel bxiPanel;

  private JPanel boxPanel;

  private Record bxiUnitRecord = null;

  private Record bxiRecord = null;

  private Record lastBoxRecord = null;

  private boolean allowNegativeBox = false;

  private boolean editable;

  private boolean bxiFreezeAtWrong;

  private boolean boxFreezeAtWrong;

  private boolean bxiUnitVisible = false;

  private boolean bxiUnitBindingFree = false;

  private boolean bxiUnitBindingVariable = false;

  private boolean freeProductBxiEnabled = true;

  private boolean bulkBxiEnabled = true;

  private String productBxiDisplayMode = "";

  private String lastSearchText;

  private String detailKeyText;

  private BigDecimal currentWarehouseId = Global.UNKNOWN_ID;

  private String unitScopeType = "";

  private TableColumn boxColumn = null;

  private int boxColumnIndex = -1;

  private TableColumn bxiColumn = null;

  private int bxiColumnIndex = -1;

  private TableColumn batchColumn = null;

  private int batchColumnIndex = -1;

  private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");

  private static ResourceBundle res = ResourceBundle.getBundle(
      StockAdjustmentNoteFrame.class.getPackage().getName() + ".Res");

  private BxiNewAction bxiNewAction = new BxiNewAction();

  private BxiBatchAction bxiBatchAction = new BxiBatchAction();

  private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();

  private BxiClearAction bxiClearAction = new BxiClearAction();

  private BoxNewAction boxNewAction = new BoxNewAction();

  private BoxDeleteAction boxDeleteAction = new BoxDeleteAction();

  private BoxClearAction boxClearAction = new BoxClearAction();

  private ConfirmAction confirmAction = new ConfirmAction();

  private RedoAction redoAction = new RedoAction();

  private CheckAction checkAction = new CheckAction();

  private UncheckAction uncheckAction = new UncheckAction();

  private SuspendAction suspendAction = new SuspendAction();

  private ResumeAction resumeAction = new ResumeAction();

  private AbolishAction abolishAction = new AbolishAction();

  private PostAction postAction = new PostAction();

  private DetailImportFromDcAction detailImportAction = new DetailImportFromDcAction();

  private JLabel boxLineCountCaption;

  private JLabel boxLineCountValue;

  private JPanel boxFooterPanel;

  private JPanel boxFooterEastPanel;

  private JdbTable boxTable;

  private TableScrollPane boxScrollPane;

  private JButton boxNewButton;

  private JButton boxDeleteButton;

  private JButton boxClearButton;

  private JPanel boxButtonPanel;

  private JButton bxiNewButton;

  private JButton bxiDeleteButton;

  private JButton bxiClearButton;

  private JToolBar boxToolBar;

  private JPanel bxiButtonPanel;

  private JButton bxiBatchButton;

  private JToolBar bxiToolBar;

  private JLabel bxiLineCountCaption;

  private JLabel bxiLineCountValue;

  private JPanel bxiFooterPanel;

  private JPanel bxiFooterEastPanel;

  private JPanel bxiFooterWestPanel;

  private JdbTable bxiTable;

  private TableScrollPane bxiScrollPane;

  private JMenuItem redoMenuItem;

  private JPanel assortedPanel;

  private JCheckBox spreadCheckBox;

  private JCheckBox detailImportCheckBox;

  private JCheckBox detailAssisCheckBox;

  private JMenuItem checkMenuItem;

  private JMenuItem uncheckMenuItem;

  private JMenuItem suspendMenuItem;

  private JMenuItem resumeMenuItem;

  private JMenuItem abolishMenuItem;

  private JPanel operPanel;

  private JPanel headerPanel;

  private JdbTextField fsclUnitNameField;

  private JLabel fsclUnitNameLabel;

  private JdbTextField opTimeField;

  private JdbTextField chkTimeField;

  private JLabel opTimeLabel;

  private JLabel chkTimeLabel;

  private JPanel personnelPanel;

  private JdbLabel oprNameLabel;

  private JLabel oprNumLabel;

  private JdbButton queryButton;

  private JdbTextField searchField;

  private JPanel remarkPanel;

  private JLabel chkrLabel;

  private JdbLabel chkrNameLabel;

  private JLabel acckLabel;

  private JdbLabel acckNameLabel;

  private JdbLabel bxiUnitLabel;

  private JdbLabel bxiAmountLabel;

  private JdbTextArea remarkArea;

  private JPanel srcBasicInfoPanel;

  private JdbComboBox sadTypeComboBox;

  private JdbTextField noteField;

  private JdbComboBox reasonComboBox;

  private JLabel reasonLabel;

  private JdbDatePicker adjustDatePicker;

  private JLabel fsclDateLabel;

  private JdbTextField remarkField;

  private JdbTextField stockLocField;

  private JdbTextField locAdoptedField;

  private JLabel remarkLabel;

  private JLabel stockLocLabel;

  private JLabel locAdoptedLabel;

  private JLabel noteLabel;

  private JLabel sadTypeLabel;

  private JLabel sutTypeLabel;

  private JdbTextField bxiQuantityField;

  private JdbTextField bxiPriceField;

  private JLabel bxiQuantityLabel;

  private JLabel bxiPriceLabel;

  private ProductInputPanel productInputPanel;

  private JPanel detailAssisInputPanel;

  private LocationInputPanel locationInputPanel;

  private PssInfoPanel pssInfoPanel;

  private JPanel pssPanel;

  private StorageDataSet boxDataSet;

  private StorageDataSet unitDataSet;

  private StorageDataSet reasonDataSet;

  private StorageDataSet sadTypeDataSet;

  private StorageDataSet statusDataSet;

  private StorageDataSet productDataSet;

  private StorageDataSet bxiBatchDataSet;

  private StorageDataSet auxDataSet;

  private StorageDataSet flagCodeDataSet;

  private StorageDataSet batchDataSet;

  private JPanel footerPanel;

  private JScrollPane remarkScrollPane;

  private JMenuItem postMenuItem;

  private JLabel footerTtlQtyLabel;

  private JLabel bxiTtlQtyLabel;

  private ProductBxiInputPanel productBxiInputPanel;

  private JButton detailBxiImportButton;

  private JPanel bxiAssisPanel;

  private LocationInputPanel bxiLocationInputPanel;

  private JPanel bxiLocationPanel;

  private JCheckBox bxiAssisCheckBox;

  private BoxInputPanel boxInputPanel;

  private JPanel boxAssisPanel;

  private LocationInputPanel boxLocationInputPanel;

  private JPanel boxLocationPanel;

  private JCheckBox boxAssisCheckBox;

  private JLabel boxSumLabel;

  private JdbLabel boxSumValueLabel;

  private JLabel bxiTtlBoxLabel;

  private JdbLabel bxiTtlBoxValueLabel;

  private JLabel amountLabel;

  private JdbLabel amountValueLabel;

  private Record detailRecord = null;

  private Record productRecord = null;

  private Record productClassRecord = null;

  private Record batchRecord = null;

  private Record locationRecord = null;

  private String dataCollectorDevice = null;

  private String dataCollectorFormat = null;

  private String boxCodeMatchingRule = null;

  private Pattern boxCodePattern = null;

  private String extenderKey;

  private int dateRangeDays = -1;

  protected void prepareConditions() {
    ConditionItemsHelper.bindPicker(conditionItems, new String[] {
        "FSCL_UNIT_CODE", "WAREH_NUM", "OPR_NUM", "CHKR_NUM", "ACCK_NUM"
    }, new ConditionValuePickable() {
      public boolean pick(ConditionItem item, VariantHolder<Object> holder) {
        Object value = null;
        if (item.name.equals("FSCL_UNIT_CODE")) {
          RecordSet rs;
          if ((rs = SysOwnerUnitSelectDialog.select(
              StockAdjustmentNoteFrame.this, ownerId, null, true, true)) != null) {
            // A multi-selection is returned as a String[] of codes and a single pick as a plain
            // String. A cancelled dialog returns null, which leaves the holder untouched and makes
            // pick return false.
            if (rs.recordCount() > 1) {
              value = new String[rs.recordCount()];
              for (int i = 0; i < rs.recordCount(); i++) {
                ((String[])value)[i] = rs.getRecord(i).getField("UNIT_CODE").
                    getString();
              }
            } else {
              value = rs.getRecord(0).getField("UNIT_CODE").getString();
            }
          }
        } else if (item.name.equals("WAREH_NUM")) {
          RecordSet rs;
          if ((rs = SysOwnerUnitSelectDialog.select(
              StockAdjustmentNoteFrame.this, ownerId, "WH", null, true, true)) !=
              null) {
            if (rs.recordCount() > 1) {
              value = new String[rs.recordCount()];
              for (int i = 0; i < rs.recordCount(); i++) {
                ((String[])value)[i] = rs.getRecord(i).getField("UNIT_NUM").
                    getString();
              }
            } else {
              value = rs.getRecord(0).getField("UNIT_NUM").getString();
            }
          }
        } else if (item.name.equals("OPR_NUM") || item.name.equals("CHKR_NUM") ||
            item.name.equals("ACCK_NUM")) {
          RecordSet rs;
          if ((rs = SysOwnerPersonnelSelectDialog.select(
              StockAdjustmentNoteFrame.this, ownerId, "US", null, true, true)) !=
              null) {
            if (rs.recordCount() > 1) {
              value = new String[rs.recordCount()];
              for (int i = 0; i < rs.recordCount(); i++) {
                ((String[])value)[i] = rs.getRecord(i).getField("PRSNL_NUM").
                    getString();
              }
            } else {
              value = rs.getRecord(0).getField("PRSNL_NUM").getString();
            }
          }
        }
        // The holder is written only when something was picked, so cancelling keeps the
        // condition's earlier value.
        if (value != null) {
          holder.value = value;
        }
        return value!=null;
      }
    });
  }

  // Calls the note service method matching the action on every selected note and reloads the results.
  private void runAction(Action action) {
    int[] rows = this.listTable.getSelectedRows();
    // The current internal row is captured on the UI thread before the worker starts, so both the
    // worker and the hook can return the cursor to it after stepping through the selection.
    final long currentRow = this.masterDataSet.getInternalRow();
    // rowIds is allocated only when more than one row is selected; a null value is how both the
    // worker and the hook choose the single-note path, which acts on the current master row.
    final long[] rowIds = rows.length > 1 ? new long[rows.length] : null;
    this.worker.setWorker(new WireWorker.Worker() {
      public Object work() throws Throwable {
        String methodName = "";

        if (action instanceof ConfirmAction) {
          methodName = "confirm";
        } else if (action instanceof RedoAction) {
          methodName = "redo";
        } else if (action instanceof CheckAction) {
          methodName = "check";
        } else if (action instanceof UncheckAction) {
          methodName = "uncheck";
        } else if (action instanceof SuspendAction) {
          methodName = "suspend";
        } else if (action instanceof ResumeAction) {
          methodName = "resume";
        } else if (action instanceof AbolishAction) {
          methodName = "abolish";
        } else if (action instanceof PostAction) {
          methodName = "post";
        }

        // Reflection picks the service method by name, so every entry in the chain above needs a
        // StockAdjustmentNote method of the form (Object, VariantHolder, VariantHolder) returning
        // Boolean. An Action subclass that is not listed leaves methodName as "", and getMethod
        // then throws NoSuchMethodException.
        Method method = StockAdjustmentNote.class.getMethod(methodName, new Class[] {
            Object.class, VariantHolder.class, VariantHolder.class});

        VariantHolder messageHolder = new VariantHolder();
        VariantHolder outBoxHolder = new VariantHolder();

        StockAdjustmentNote stockAdjustmentNote = (StockAdjustmentNote) new RMIProxy(
            Consumer.getDefaultConsumer().getSession()).newStub(
            StockAdjustmentNote.class);

        if (rowIds != null) {
          // masterLoading is raised and data set events are turned off while the loop moves the
          // cursor. Moving through the rows then does not fire the row-change handling meant for
          // user navigation. The previous flag value is restored in the finally block, so nested
          // calls keep their own state.
          boolean mlo = masterLoading;
          masterLoading = true;
          masterDataSet.enableDataSetEvents(false);
          Object[] returnValues = new Object[rowIds.length];
          try {
            for (int i = 0; i < rowIds.length; i++) {
              // rows[i] is a view index from listTable, and goToRow moves the cursor so that
              // buildKey reads that note. The internal row id is recorded here so that the hook
              // can find the same record later, even after the view order changes.
              masterDataSet.goToRow(rows[i]);
              rowIds[i] = masterDataSet.getInternalRow();

              // Each call gets a fresh four-slot array whose first slot is already a
              // TransientRecordSet. A holder value from an earlier iteration is never reused.
              RecordSet[] sets = new RecordSet[4];
              sets[0] = new TransientRecordSet();
              outBoxHolder.value = sets;
              if (!((Boolean) method.invoke(stockAdjustmentNote,
                    new Object[] {
                    buildKey(), outBoxHolder, messageHolder}
              )).booleanValue()) {
                // When any note fails, the whole batch stops and the message from the service is
                // rethrown. Notes processed before that point have already been changed on the
                // server, but their results are dropped because returnValues is never returned.
                throw new RemoteException( (String) messageHolder.value);
              }
              returnValues[i] = outBoxHolder.value;
            }
          }
          finally {
            // The finally block returns the cursor and restores events and masterLoading even when
            // an invoke fails. Without it, the frame would be left on an arbitrary row with events
            // switched off.
            masterDataSet.goToInternalRow(currentRow);
            masterLoading = mlo;
            masterDataSet.enableDataSetEvents(true);
          }
          // In batch mode the result is an Object[] with one entry per selected row, in selection
          // order. The hook casts it back and pairs entry i with rowIds[i].
          return returnValues;
        }

        RecordSet[] sets = new RecordSet[4];
        sets[0] = new TransientRecordSet();
        outBoxHolder.value = sets;
        if (!((Boolean) method.invoke(stockAdjustmentNote,
                                      new Object[] {
                                      buildKey(), outBoxHolder, messageHolder}
        )).booleanValue()) {
          throw new RemoteException( (String) messageHolder.value);
        }
        return outBoxHolder.value;
      }
    });

    this.worker.setHook(new WireWorker.Hook() {
      public void hook(Object result) {
        // The hook clears itself before doing anything else, so a later worker run on this frame
        // does not repeat this reload.
        worker.setHook(null);

        if (rowIds != null) {
          boolean mlo = masterLoading;
          masterLoading = true;
          masterDataSet.enableDataSetEvents(false);
          try {
            for (int i = 0; i < rowIds.length; i++) {
              masterDataSet.goToInternalRow(rowIds[i]);
              // Each returned RecordSet[] is loaded into the master row it came from, found
              // through the saved internal row id. The cursor is then put back on the row the user
              // had before the action.
              loadEntity(((RecordSet[])((Object[])result)[i]));
            }
          }
          finally {
            masterDataSet.goToInternalRow(currentRow);
            masterLoading = mlo;
            masterDataSet.enableDataSetEvents(true);
          }
        } else {
          loadEntity(((RecordSet[])result));
        }

        // The status display is refreshed only after every result has been loaded, so it reflects
        // the final state of the notes.
        showStatus();
      }
    });

    this.worker.start();
  }

  // Rebuilds the unit scope of the info and input panels when the warehouse changes.
  private void syncUnitScope() {
    BigDecimal whId = Global.UNKNOWN_ID;
    if (!this.masterDataSet.isNull("WAREH_ID")) {
      whId = this.masterDataSet.getBigDecimal("WAREH_ID");
    }

    boolean sync;
    BigDecimal companyId = (BigDecimal) Consumer.getDefaultConsumer().getEnv(
        "OWNER_ID");
    // An empty unit scope means this is the first call. The owner company is added and a rebuild
    // is forced whatever the warehouse or scope type.
    if (this.pssInfoPanel.getUnitScope().recordCount() == 0) {
      sync = true;
      this.pssInfoPanel.addCompany(companyId);
    } else {
      // After the first call, the scope is rebuilt only when the warehouse id has actually
      // changed. A scope type of "C" never rebuilds, because with "C" the scope does not depend on
      // the warehouse.
      sync = whId.compareTo(currentWarehouseId) != 0 &&
          !this.unitScopeType.equals("C");
    }

    if (sync) {
      this.pssInfoPanel.removeWarehouses(companyId);
      // Type "W" always narrows to the note's warehouse. Type "D" narrows only when a warehouse is
      // set and otherwise falls back to all of the company's warehouses. Type "W" with a null
      // WAREH_ID would call getBigDecimal on a null field.
      if (this.unitScopeType.equals("W") ||
          (this.unitScopeType.equals("D") && !this.masterDataSet.isNull("WAREH_ID"))) {
        this.pssInfoPanel.addWarehouses(new BigDecimal[] {this.masterDataSet.
                                        getBigDecimal("WAREH_ID")});
      } else {
        this.pssInfoPanel.addWarehouses(companyId);
      }
      this.pssInfoPanel.refreshUnitScope();

      // The product panels take the scope built by pssInfoPanel, so pssInfoPanel must be refreshed
      // first or they would copy a stale scope.
      this.productInputPanel.setUnitScope(this.pssInfoPanel.getUnitScope());
      this.productInputPanel.refreshUnitScope();
      this.productBxiInputPanel.setUnitScope(this.pssInfoPanel.getUnitScope());
      this.productBxiInputPanel.refreshUnitScope();
      // The unit id is pushed only when a real or newly inserted master row exists and has a
      // warehouse. On an empty data set there is no row to read WAREH_ID from.
      if ( (!this.masterDataSet.isEmpty() || this.masterDataSet.isEditingNewRow())
          && !this.masterDataSet.isNull("WAREH_ID")) {
        this.pssInfoPanel.setUnitId(this.masterDataSet.getBigDecimal("WAREH_ID"));
        this.productInputPanel.setUnitId(this.masterDataSet.getBigDecimal("WAREH_ID"));
        this.productBxiInputPanel.setUnitId(this.masterDataSet.getBigDecimal("WAREH_ID"));
      }
    }

    // The warehouse id is remembered even when nothing was rebuilt, so the next call compares
    // against the warehouse the note has now. UNKNOWN_ID stands in for a missing warehouse.
    currentWarehouseId = whId;
  }

  private void sendScopeEvent() {
    // An event is sent only while detail assistance is turned on. With spreading on, the key is
    // class, color and edition, taken from the spread detail set. Otherwise the key is the single
    // product id, taken from the plain detail set.
    if (detailAssisCheckBox.isSelected()) {
      HashMap eventMap=new HashMap();
      if (spreadCheckBox.isSelected()) {
        eventMap.put("PROD_CLS_ID", this.detailTdDataSet.getBigDecimal("PROD_CLS_ID"));
        eventMap.put("COLOR_ID", this.detailTdDataSet.getBigDecimal("COLOR_ID"));
        eventMap.put("EDITION", this.detailTdDataSet.getString("EDITION"));
      }else{
        eventMap.put("PROD_ID", this.detailDataSet.getBigDecimal("PROD_ID"));
      }
      pssInfoPanel.sendEvent(eventMap);
    }
  }


  private class BxiNewAction extends AbstractAction {
    BxiNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);
      // The icon is loaded only at run time. In a GUI designer the resource lookup through the
      // class loader may not resolve.
      if (!Beans.isDesignTime()) {
        this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().
            getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/addDetail.png")));
      }
      this.putValue(Action.SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("NEW_LINE"));
    }

    public void actionPerformed(ActionEvent e) {
      try {
        bxiDataSet.insertRow(false);
      }
      catch (DataSetException ex) {
        // Insert failures are sent to the registered data set exception listeners when there are
        // any, and are rethrown only when none are registered. This keeps the error handling
        // consistent with the rest of the dbSwing UI.
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(
              bxiDataSet, bxiTable, ex));
        } else {
          throw ex;
        }
      }
    }
  }

  private class BxiClearAction extends AbstractAction {
    BxiClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
      if (!Beans.isDesignTime()) {
        this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().
            getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }
      this.putValue(Action.SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("CLEAR_LINES"));
    }

    public void actionPerformed(ActionEvent e) {
      // This removes every line of the current data set at once, without a confirmation prompt.
      bxiDataSet.deleteAllRows();
    }
  }

  private class BoxNewAction extends AbstractAction {
    BoxNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);
      if (!Beans.isDesignTime()) {
        this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().
            getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/addDetail.png")));
      }
      this.putValue(Action.SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("NEW_LINE"));
    }

    public void actionPerformed(ActionEvent e) {
      try {
        boxDataSet.insertRow(false);
      }
      catch (DataSetException ex) {
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(
              boxDataSet, boxTable, ex));
        } else {
          throw ex;
        }
      }
    }
  }

  private class BoxClearAction extends AbstractAction {
    BoxClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
      if (!Beans.isDesignTime()) {
        this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().
            getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }
      this.putValue(Action.SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("CLEAR_LINES"));
    }

    public void actionPerformed(ActionEvent e) {
      boxDataSet.deleteAllRows();
    }
  }

  private class ConfirmAction extends AbstractAction {
    ConfirmAction() {
      super(DataModel.getDefault().getCaption("CONFIRM"), null);
    }

    public void actionPerformed(ActionEvent e) {
      // Every state-change action goes through runAction, and runAction finds the service method
      // from this action's class.
      runAction(confirmAction);
    }
  }

  private class RedoAction extends AbstractAction {
    RedoAction() {
      super(DataModel.getDefault().getCaption("REDO"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(redoAction);
    }
  }

  private class CheckAction extends AbstractAction {
    CheckAction() {
      super(DataModel.getDefault().getCaption("CHECK"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(checkAction);
    }
  }

  private class UncheckAction extends AbstractAction {
    UncheckAction() {
      super(DataModel.getDefault().getCaption("UNCHECK"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(uncheckAction);
    }
  }

  private class SuspendAction extends AbstractAction {
    SuspendAction() {
      super(DataModel.getDefault().getCaption("SUSPEND"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(suspendAction);
    }
  }

}
