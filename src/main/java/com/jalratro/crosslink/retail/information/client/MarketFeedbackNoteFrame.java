/*
 * Provides a data-bound Swing editing frame for a single-table document keyed by shop id and
 * document number, built on MasterDetailFrame with its detail table unlinked. The constructor
 * builds the bound columns and the form. prepareData and prepared load code lists and parameters
 * into pick-list datasets and field limits. Each row's PROGRESS code decides which of three remote
 * operations (confirm, redo, submit) are enabled, and runOperation runs the chosen one over one or
 * several selected rows through an RMI stub, then reloads the returned records. Shop numbers typed
 * or picked in the form are resolved to shop id and name through the shared shopUnitRecord.
 */
package com.jalratro.crosslink.retail.information.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.retail.information.intf.MarketFeedbackNote;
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
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Date;
import java.util.Calendar;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;

/**
 * Raw types are suppressed because VariantHolder is used without a type argument in several
 * places.
 */
@SuppressWarnings("rawtypes")
public class MarketFeedbackNoteFrame extends MasterDetailFrame {

  /**
   * The three action instances are shared by their menu items, by the enable logic in
   * showRowStatus and showStatus, and by runOperation, which tells them apart by their class.
   */
  private ConfirmAction confirmAction = new ConfirmAction();

  private RedoAction redoAction = new RedoAction();

  private SubmitAction submitAction = new SubmitAction();

  private JdbTextField docDateField;

  private JLabel docDateLabel;

  private JdbTextField mkfNumField;

  private JLabel mkfNumLabel;

  private JdbComboBox miTypeCombo;

  private JLabel miTypeLabel;

  private JdbTextField shopNameField;

  private JLabel shopNameLabel;

  // 门店查找按钮
  private JdbButton shopFindButton;

  // 门店编号输入框
  private JdbTextField shopNumField;

  // 门店编号面板
  private JPanel shopPanel;

  // 门店编号标签
  private JLabel shopNumLabel;

  private JdbTextField titleField;

  private JLabel titleLabel;

  private JdbLabel oprNameLabel;

  private JLabel oprLabel;

  private JdbLabel oprNumLabel;

  private JdbLabel smtrNameLabel;

  private JLabel smtrLabel;

  private JdbTextField smtTimeField;

  private JLabel smtTimeLabel;

  private JdbTextField opTimeField;

  private JLabel opTimeLabel;

  private JLabel contentLabel;

  private JScrollPane contentScrollPane;

  private JdbTextArea contentArea;

  private JLabel detailLabel;

  private JScrollPane detailScrollPane;

  private JdbTextArea detailArea;

  private JMenuItem confirmMenuItem;

  private JMenuItem redoMenuItem;

  private JMenuItem submitMenuItem;

  private JPanel footerRightPanel;

  private JPanel footerLeftPanel;

  private JdbLabel progressDescLabel;

  /**
   * These three lookup datasets are created empty in buildLayout and filled in prepared; they feed
   * the pick lists that turn EFFECTIVE, PROGRESS and MI_TYPE codes into descriptions.
   */
  private StorageDataSet progressDataSet;

  private StorageDataSet effectiveDataSet;

  private StorageDataSet miTypeDataSet;

  /**
   * Passes a shop picked in the dialog from the custom edit listener to the change listener, so
   * that validation can skip a server lookup; the change listener sets it back to null after each
   * use.
   */
  private Record shopUnitRecord = null;

  /**
   * Stays -1 when the parameter is missing or not numeric, and initializeFilter only acts on
   * values above zero, so the date filter is then left untouched.
   */
  private int defaultDays = -1;

  /**
   * Holds the DETAIL_TEXT_MAX_SIZE pattern table that prepareData reads and prepared later queries
   * for the detail field's length limit.
   */
  private PatternedCodeTable codeTable;

  /**
   * Create the frame
   */
  public MarketFeedbackNoteFrame() {

    // The bottom half of the form split pane gets an empty, hidden panel and a zero-width divider,
    // so the master form fills the whole pane.
    setBounds(0, 0, 700, 500);
    formPane.setBottomComponent(new JPanel());
    formPane.getBottomComponent().setVisible(false);
    formPane.setBorder(new EmptyBorder(0, 0, 0, 0));
    formPane.setDividerSize(0);
    formPane.setDividerLocation(-1);
    try {
      // A layout failure is only printed, so the frame is still created and shown even if part of
      // the form was not built.
      buildLayout();
    } catch (Exception e) {

      e.printStackTrace();
    }

    pack();
    // The edit listener is added after the columns exist and the dataset is open, so every new row
    // gets the owner unit fields filled in.
    masterDataSet.addEditListener(new MasterDataSetEditListener());
  }

  protected Object prepareData() throws Exception {

    // The key columns name the fields that identify a row; buildKey, called in runOperation, is
    // invoked while positioned on each row to be sent.
    entityClass = MarketFeedbackNote.class;
    keyColumns = new String[] {"SHOP_ID", "MKF_NUM"};

    // The order of this array matters: prepared reads index 0 into effectiveDataSet, 1 into
    // progressDataSet and 2 into miTypeDataSet.
    Object[] r = {
      SysCodeHelper.getRecordSet("BOOLEAN"),
      SysCodeHelper.getRecordSet("MKF_PROG"),
      SysCodeHelper.getRecordSet("MI_TYPE")};

    // The table is kept for prepared; the following lookup in a second table decides, under the
    // key MKF, whether the document number field counts as editable in masterComponents.
    codeTable =
        new PatternedCodeTable(
            SysParameterHelper.getValue("DETAIL_TEXT_MAX_SIZE"));

    /**
     * 编号是否可编辑
     */
    masterComponents.put(
        mkfNumField,
        BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper
            .getValue("DOC_NUMBER_EDITABLE"))
            .get(new String[] {"MKF"}, null)));

    /*
     * 读取默认过滤天数。
     */
    try {
      // Any failure here, whether a missing parameter or a non-numeric value, is swallowed and
      // leaves defaultDays at -1.
      defaultDays = new Integer(SysParameterHelper
          .getValue("DEFAULT_DAYS_IN_DOC_FILTER")).intValue();
    } catch (Exception e) {
    }

    return r;
  }

  protected void prepared(Object r) {

    // The data comes in as the Object array built by prepareData, in the same index order.
    Object[] records = (Object[]) r;

    DataSetHelper
        .loadFromRecordSet(effectiveDataSet, (RecordSet) records[0]);

    DataSetHelper.loadFromRecordSet(progressDataSet, (RecordSet) records[1]);

    DataSetHelper.loadFromRecordSet(miTypeDataSet, (RecordSet) records[2]);

    int recordSize = 0;

    try {
      // If the MKF.DETAIL entry is missing or not an integer, recordSize stays 0 and the detail
      // area keeps its default document with no length limit.
      recordSize =
          Integer.parseInt(codeTable.get(new String[] {"MKF.DETAIL"}, null));
    } catch (Exception e) {
    }

    if (recordSize > 0) {
      // A new document is installed with normal character case, capped at recordSize characters;
      // for example, a value of 2000 limits the DETAIL text to 2000 characters.
      detailArea.setDocument(new DBPlainDocument(CharacterCase.normal,
          recordSize));
    }
  }

  /**
   * Adds picker dialogs to the SHOP_NUM, OPR_NUM and SMTR_NUM filter conditions; each dialog is
   * limited to the current session owner.
   */
  protected void prepareConditions() {

    /**
     * 绑定条件项的选择器
     */
    ConditionItemsHelper.bindPicker(this.conditionItems,
        new String[] {"SHOP_NUM", "OPR_NUM", "SMTR_NUM"},
        new ConditionValuePickable() {

          public boolean pick(ConditionItem item,
              VariantHolder<Object> value) {
            Object v = null;
            BigDecimal ownerID =
                (BigDecimal) Consumer.getDefaultConsumer().getEnv(
                    "OWNER_ID");

            // Shop conditions pick units of kind SH, and the two person conditions pick personnel
            // of kind US.
            if (item.name.equals("SHOP_NUM")) {

              RecordSet partitions =
                  SysOwnerUnitSelectDialog.select(
                      MarketFeedbackNoteFrame.this, ownerID,
                      "SH", null, true, true);

              if (partitions != null) {

                // When several records are picked, the condition value becomes a String array of
                // their numbers; when one is picked, it becomes a single String.
                if (partitions.recordCount() > 1) {

                  v = new String[partitions.recordCount()];

                  for (int i = 0; i < partitions.recordCount(); i++) {

                    ((String[]) v)[i] =
                    		partitions.getRecord(i).getField("UNIT_NUM")
                            .getString();
                  }
                } else {

                  v =
                  		partitions.getRecord(0).getField("UNIT_NUM")
                          .getString();
                }
              }
            } else if (item.name.equals("OPR_NUM")
                || item.name.equals("SMTR_NUM")) {

              RecordSet partitions =
                  SysOwnerPersonnelSelectDialog.select(
                      MarketFeedbackNoteFrame.this, ownerID,
                      "US", null, true, true);

              if (partitions != null) {

                if (partitions.recordCount() > 1) {

                  v = new String[partitions.recordCount()];

                  for (int i = 0; i < partitions.recordCount(); i++) {

                    ((String[]) v)[i] =
                    		partitions.getRecord(i).getField("PRSNL_NUM")
                            .getString();
                  }
                } else {

                  v =
                		  partitions.getRecord(0).getField("PRSNL_NUM")
                          .getString();
                }
              }
            }

            // A cancelled dialog returns null and leaves v null, so the existing condition value
            // is kept and pick reports false.
            if (v != null) {

              value.value = v;
            }

            return (v != null);
          }
        });
  }

  protected void checkPrivileges() throws Exception {
    /*
     * 检查对市场信息单据的操作权限。
     */
    VariantHolder errorMessage = new VariantHolder();

    // Each flag is checked against Global.UNKNOWN_ID rather than a specific owner; the error
    // message holder is shared by all four calls and is not read.
    canView =
        SysUserPaHelper.validate(null,
            "MARKET_FEEDBACK_NOTE_VIEW",
            Global.UNKNOWN_ID, errorMessage);

    canInsert =
        SysUserPaHelper.validate(null,
            "MARKET_FEEDBACK_NOTE_ADD",
            Global.UNKNOWN_ID, errorMessage);

    canModify =
        SysUserPaHelper.validate(null,
            "MARKET_FEEDBACK_NOTE_MODIFY",
            Global.UNKNOWN_ID, errorMessage);

    canDelete =
        SysUserPaHelper.validate(null,
            "MARKET_FEEDBACK_NOTE_DELETE",
            Global.UNKNOWN_ID, errorMessage);

  }

  protected void showStatus() {

    super.showStatus();

    // With no current record and no row being inserted, none of the three operations has a target,
    // so all are disabled after the base status refresh.
    if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {

      confirmAction.setEnabled(false);
      redoAction.setEnabled(false);
      submitAction.setEnabled(false);
    }
  }

  protected boolean canModifyRow() {

    // Only rows in progress PG can be edited; rows with any other progress are read-only in the
    // form.
    return (this.masterDataSet.getString("PROGRESS").equals("PG"));
  }

  protected boolean canDeleteRow() {

    // Deletion is allowed for PG and CN, so a CN row can be deleted but not modified, because
    // canModifyRow accepts only PG.
    String progress = this.masterDataSet.getString("PROGRESS");

    /*
     * 只有在 PG 或 CN 状态下才可以删除。
     */
    if (progress.equals("PG")
        || progress.equals("CN")) {
      return true;
    } else {
      return false;
    }
  }

  protected void linkDetailDataSets() {
    /*
     * 没有明细
     */
    super.linkDetailDataSets();

    // Removing the detail dataset from every registry the base call filled leaves the frame
    // master-only, so the base class builds no detail actions or row counts; this must follow
    // super.linkDetailDataSets().
    detailDataSets.remove(detailDataSet);

    detailNewActions.remove(detailDataSet);
    detailBatchActions.remove(detailDataSet);
    detailDeleteActions.remove(detailDataSet);
    detailClearActions.remove(detailDataSet);
    detailRowCountLabels.remove(detailDataSet);
  }

  /**
   * Decides which of confirm, redo and submit are enabled. Confirm needs PG, redo and submit need
   * CN, and each also needs its own privilege. All three stay disabled while the form has unsaved
   * changes.
   */
  protected void showRowStatus() {

    String progress = masterDataSet.getString("PROGRESS");

    boolean confirmEnabled = false;
    boolean redoEnabled = false;
    boolean submitEnabled = false;

    if (!isModified()) {

      VariantHolder errorMessage = new VariantHolder();

      BigDecimal ownerID = Global.UNKNOWN_ID;

      // With several rows selected, an action is enabled only if every selected row qualifies. For
      // example, rows PG and CN give confirm false (CN fails), and redo and submit false (PG
      // fails).
      if (listTable.getSelectedRowCount() > 1) {

        // Stepping through rows with events off and masterLoading set keeps the row moves from
        // triggering the frame's row-change handling; the finally block restores the current row,
        // the events and the flag.
        boolean oldMasterLoading = this.masterLoading;

        this.masterLoading = true;
        masterDataSet.enableDataSetEvents(false);

        int row = masterDataSet.getRow();

        try {
          int[] selected = listTable.getSelectedRows();

          confirmEnabled = true;
          redoEnabled = true;
          submitEnabled = true;

          // These are row indexes from the list table, used directly as dataset row positions.
          for (int i : selected) {

            masterDataSet.goToRow(i);

            progress = masterDataSet.getString("PROGRESS");

            // Because of short-circuit evaluation, once a flag turns false, later rows skip its
            // privilege check entirely.
            confirmEnabled =
                confirmEnabled
                    && progress.equals("PG")
                    && SysUserPaHelper
                        .validate(
                            null,
                            "MARKET_FEEDBACK_NOTE_CONFIRM",
                            ownerID, errorMessage);

            redoEnabled =
                redoEnabled
                    && progress.equals("CN")
                    && SysUserPaHelper
                        .validate(
                            null,
                            "MARKET_FEEDBACK_NOTE_REDO",
                            ownerID, errorMessage);

            submitEnabled =
                submitEnabled
                    && progress.equals("CN")
                    && SysUserPaHelper
                        .validate(
                            null,
                            "MARKET_FEEDBACK_NOTE_SUBMIT",
                            ownerID, errorMessage);

          }
        } finally {

          masterDataSet.goToRow(row);
          masterDataSet.enableDataSetEvents(true);
          this.masterLoading = oldMasterLoading;
        }
      } else {

        confirmEnabled =
            progress.equals("PG")
                && SysUserPaHelper.validate(null,
                    "MARKET_FEEDBACK_NOTE_CONFIRM",
                    ownerID, errorMessage);

        redoEnabled =
            progress.equals("CN")
                && SysUserPaHelper.validate(null,
                    "MARKET_FEEDBACK_NOTE_REDO",
                    ownerID, errorMessage);

        submitEnabled =
            progress.equals("CN")
                && SysUserPaHelper.validate(null,
                    "MARKET_FEEDBACK_NOTE_SUBMIT",
                    ownerID, errorMessage);
      }
    }

    // Setting the opposite value first means the final call always changes the state, so
    // AbstractAction fires a property change and bound menu items refresh even when the value is
    // the same as before.
    confirmAction.setEnabled(!confirmEnabled);
    confirmAction.setEnabled(confirmEnabled);
    redoAction.setEnabled(!redoEnabled);
    redoAction.setEnabled(redoEnabled);
    submitAction.setEnabled(!submitEnabled);
    submitAction.setEnabled(submitEnabled);
  }

  protected void initializeFilter(DataSet dataSet) {

    /*
     * 按默认过滤天数设置单据日期范围。
     */
    if (defaultDays > 0) {

      // The TO date is today; the FROM date is moved back defaultDays - 1 days. For example,
      // defaultDays 7 on day D gives the range D-6 to D, seven days inclusive.
      Calendar calendar = Calendar.getInstance();

      String toDate = "DOC_DATE#TO_DATE";

      // hasColumn returns null when the filter dataset has no such column, so each bound is set
      // only if that column exists.
      if (dataSet.hasColumn(toDate) != null) {

        dataSet.setDate(toDate, new Date(calendar.getTimeInMillis()));
      }

      String fromDate = "DOC_DATE#FROM_DATE";

      if (dataSet.hasColumn(fromDate) != null) {

        calendar.add(Calendar.DATE, -(defaultDays - 1));
        dataSet.setDate(fromDate, new Date(calendar.getTimeInMillis()));
      }
    }
  }

  /**
   * Only the presence of a shop number and an MI type is checked here. Each exception names the
   * column and the field to focus, so the user is taken to the empty input.
   */
  protected void validateMaster(ReadWriteRow master, ReadRow oldMaster)
      throws Exception {

    if (master.getString("SHOP_NUM").length() == 0) {

      throw new ColumnRequiredException(master.getColumn("SHOP_NUM"),
          shopNumField);
    }

    if (master.getString("MI_TYPE").length() == 0) {

      throw new ColumnRequiredException(master.getColumn("MI_TYPE"),
          miTypeCombo);
    }
  }

  /**
   * Caption-only action; the work is done in runOperation, which turns this class into the remote
   * method name confirm.
   */
  private class ConfirmAction extends AbstractAction {

    ConfirmAction() {

      super(DataModel.getDefault().getCaption("CONFIRM"), null);
    }

    public void actionPerformed(ActionEvent e) {

      runOperation(confirmAction);
    }
  }

  private class RedoAction extends AbstractAction {

    RedoAction() {

      super(DataModel.getDefault().getCaption("REDO"), null);
    }

    public void actionPerformed(ActionEvent e) {

      runOperation(redoAction);
    }
  }

  private class SubmitAction extends AbstractAction {

    SubmitAction() {

      super(DataModel.getDefault().getCaption("SUBMIT"), null);
    }

    public void actionPerformed(ActionEvent e) {

      runOperation(submitAction);
    }
  }

  /**
   * Runs confirm, redo or submit on the remote service for the selected rows through the frame's
   * worker, then reloads each affected row from the returned records in the worker hook.
   */
  private void runOperation(final Action action) {

    final int[] selected = listTable.getSelectedRows();

    // Internal row ids identify records rather than positions; the original id is used to return
    // to the record that was current before the call.
    final long originalIR = masterDataSet.getInternalRow();

    // A single selected row takes the simple path with no array; with more than one, this array is
    // filled during work() with each row's internal id so the hook can revisit the same records.
    final long[] selectedIRs = (selected.length > 1 ? new long[selected.length] : null);

    worker.setWorker(new WireWorker.Worker() {

      public Object work() throws Throwable {
        String operationName = "";

        // The action's class picks the remote method name; all three methods share the signature
        // (Object key, VariantHolder result, VariantHolder error) and return a Boolean for
        // success.
        if (action instanceof ConfirmAction) {

          operationName = "confirm";
        } else if (action instanceof RedoAction) {

          operationName = "redo";
        } else if (action instanceof SubmitAction) {

          operationName = "submit";
        }

        Method method =
            MarketFeedbackNote.class.getMethod(operationName, new Class[] {
                Object.class, VariantHolder.class, VariantHolder.class});

        // A new stub is made on each run from the default consumer's session.
        MarketFeedbackNote mkf =
            new RMIProxy(Consumer
                .getDefaultConsumer().getSession()).newStub(MarketFeedbackNote.class);

        VariantHolder error = new VariantHolder();
        VariantHolder result = new VariantHolder();

        if (selectedIRs != null) {

          boolean oldMasterLoading = masterLoading;

          // Events are turned off while the loop moves from row to row, so buildKey can read each
          // row's key without the frame reacting to the moves.
          masterLoading = true;
          masterDataSet.enableDataSetEvents(false);

          Object[] results = new Object[selectedIRs.length];

          try {
            for (int i = 0; i < selectedIRs.length; i++) {
              // The row is made current first because buildKey takes its key from the current
              // master row, and its internal id is stored at the same index as its result.
              masterDataSet.goToRow(selected[i]);
              selectedIRs[i] = masterDataSet.getInternalRow();

              result.value = new TransientRecordSet();

              if (((Boolean) method.invoke(mkf, buildKey(), result, error))
                  .booleanValue()) {
                results[i] = result.value;
              } else {
                // The first row that fails stops the loop with the server's error message, so
                // later selected rows are not sent.
                throw new RemoteException((String) error.value);
              }
            }

            return results;
          } finally {
            // Runs whether the loop succeeds or fails, returning to the original record and
            // restoring the events and the loading flag.
            masterDataSet.goToInternalRow(originalIR);
            masterLoading = oldMasterLoading;
            masterDataSet.enableDataSetEvents(true);
          }
        } else {
          result.value = new TransientRecordSet();

          if (((Boolean) method.invoke(mkf, buildKey(), result, error))
              .booleanValue()) {

            return result.value;
          } else {

            throw new RemoteException((String) error.value);
          }
        }
      }
    });

    worker.setHook(new WireWorker.Hook() {

      public void hook(Object result) {
        // The hook removes itself first, so a later worker run does not reuse this reload step.
        worker.setHook(null);

        if (selectedIRs != null) {
          boolean oldMasterLoading = masterLoading;

          masterLoading = true;
          masterDataSet.enableDataSetEvents(false);

          try {
            for (int i = 0; i < selectedIRs.length; i++) {
              // The hook goes back to each record by the internal id recorded in work(), pairing
              // result i with the row that produced it.
              masterDataSet.goToInternalRow(selectedIRs[i]);

              loadEntity(((RecordSet[]) ((Object[]) result)[i]));
            }
          } finally {
            masterDataSet.goToInternalRow(originalIR);
            masterLoading = oldMasterLoading;
            masterDataSet.enableDataSetEvents(true);
          }
        } else {

          loadEntity(((RecordSet[]) result));
        }

        // Status is refreshed after reloading, because the returned records can carry a new
        // progress that changes which actions are allowed.
        showStatus();
      }
    });

    // Starts the worker after both the work and the hook are set.
    worker.start();
  }

  /**
   * Validates a new SHOP_NUM value and copies the matching shop's id and name into SHOP_ID and
   * SHOP_NAME, or clears all three when the input is empty.
   */
  private class MasterDataSetShopNumColumnChangeListener extends
      ColumnChangeAdapter {

    public void validate(DataSet dataSet, Column column, Variant newValue) {

      if (newValue.getString().length() > 0) {

        // A lookup is done only when no shop was just picked in the dialog, or when the typed
        // number differs from the picked one. Picking "S01" in the dialog and confirming "S01"
        // skips the server call.
        if (shopUnitRecord == null
            || !shopUnitRecord
                .getField("UNIT_NUM").getString().equals(newValue.getString())) {

          VariantHolder result = new VariantHolder();

          result.value = new TransientRecordSet();
          VariantHolder errorMessage = new VariantHolder();

          // The shop is searched under the row's owning UNIT_ID, which the insert listener sets; a
          // failed search is rethrown inside the try block so that the catch turns it into a field
          // error.
          try {
            /*
             * 从门店信息中获得编号指定的记录。
             */
            if (SysUnitHelper.get(
            		dataSet.getBigDecimal("UNIT_ID"),
            		newValue.toString(),
            		"SH",
                    true,
                    MarketFeedbackNoteFrame.this,
                    result,
                    errorMessage)) {

            	// The first matching record is taken, and the value the user entered is replaced
            	// by the number stored in that record.
            	shopUnitRecord = ((RecordSet) result.value).getRecord(0);

              /*
               * 将输入修改为正确的编号
               */
              newValue.setString(shopUnitRecord.getField("UNIT_NUM")
                  .getString());
            } else {

              throw new Exception((String) errorMessage.value);
            }
          } catch (Exception e) {

            // Every failure is reported as an invalid value tied to the shop number field, using
            // the lookup's own message.
            throw new DataAwareException(DataAwareException.INVALID_VALUE,
                e.getMessage(), column, shopNumField);
          }
        }

        dataSet.setBigDecimal("SHOP_ID", shopUnitRecord
            .getField("UNIT_ID").getNumber());

        dataSet
            .setString("SHOP_NAME", shopUnitRecord.getField("UNIT_NAME")
                .getString());

        // Clearing the record forces a fresh lookup on the next change, unless the dialog sets it
        // again first.
        shopUnitRecord = null;
      } else {

        // An empty input is stored as an assigned null, and the shop id and name are cleared with
        // it.
        newValue.setNull(Variant.ASSIGNED_NULL);

        dataSet.setAssignedNull("SHOP_ID");
        dataSet.setAssignedNull("SHOP_NAME");
      }
    }
  }

  /**
   * Opens a shop picker for the SHOP_NUM column with single selection; it returns the chosen
   * number, or null when cancelled.
   */
  private class MasterDataSetShopNumColumnCustomEditListener implements
      ColumnCustomEditListener {

    public Variant customEdit(DataSet dataSet, Column column) {

      RecordSet suppliers =
          SysOwnerUnitSelectDialog.select(MarketFeedbackNoteFrame.this,
              (BigDecimal) Consumer.getDefaultConsumer().getEnv(
                  "OWNER_ID"), "SH",
              null, false, true);

      if (suppliers != null) {

        // The picked record is kept in shopUnitRecord, so the change listener that runs next can
        // use it without a second lookup.
        shopUnitRecord = suppliers.getRecord(0);

        Variant newValue = new Variant(Variant.STRING);

        newValue.setString(shopUnitRecord.getField("UNIT_NUM").getString());

        return newValue;
      } else {

        return null;
      }
    }
  }

  /**
   * Fills the owner unit columns of each new row from the session environment; the shop lookup
   * later relies on UNIT_ID.
   */
  private class MasterDataSetEditListener extends EditAdapter {

    public void inserted(DataSet dataSet) {

      /**
       * 设置所属单位信息字段
       */
      dataSet.setBigDecimal("UNIT_ID", (BigDecimal) Consumer
          .getDefaultConsumer().getEnv("OWNER_ID"));
      dataSet.setString("UNIT_CODE", (String) Consumer
          .getDefaultConsumer().getEnv(
              "OWNER_CODE"));
      dataSet.setString("UNIT_NAME", (String) Consumer
          .getDefaultConsumer().getEnv(
              "OWNER_NAME"));
    }
  }

  /**
   * Creates the lookup datasets, defines and opens the master columns, and lays out the form, menu
   * items and footer. The bound components all refer to column names defined here.
   */
  private void buildLayout() throws Exception {
    effectiveDataSet = new StorageDataSet();
    progressDataSet = new StorageDataSet();
    miTypeDataSet = new StorageDataSet();

    // Each column takes its type and captions from a TABLE.FIELD model name, and setVisible(0)
    // hides it from the list table while it stays available to bound fields.
    Column mkfId = new Column();
    mkfId.setModel("MKF.SHOP_ID");
    mkfId.setVisible(0);

    Column shopNum = new Column();
    shopNum.setModel("SHOP.SHOP_NUM");
    shopNum.addColumnCustomEditListener(new MasterDataSetShopNumColumnCustomEditListener());
    shopNum.addColumnChangeListener(new MasterDataSetShopNumColumnChangeListener());

    Column shopName = new Column();
    shopName.setModel("SHOP.SHOP_NAME");

    Column mkfNum = new Column();
    mkfNum.setModel("MKF.MKF_NUM");

    Column docDate = new Column();
    docDate.setModel("MKF.DOC_DATE");

    Column unitId = new Column();
    unitId.setModel("MKF.UNIT_ID");
    unitId.setVisible(0);

    Column unitCode = new Column();
    unitCode.setModel("SYS_UNIT.UNIT_CODE");
    unitCode.setVisible(0);

    Column unitName = new Column();
    unitName.setModel("SYS_UNIT.UNIT_NAME");
    unitName.setVisible(0);

    Column miType = new Column();
    miType.setModel("MKF.MI_TYPE");
    miType.setVisible(0);

    Column miTypeDesc = new Column();
    miTypeDesc.setModel("SYS_CODE_DESC.MI_TYPE_DESC");
    // The pick list joins the CODE column of the lookup dataset to MI_TYPE and shows DESCRIPTION,
    // so choosing a description in the combo writes its code into MI_TYPE.
    miTypeDesc.setPickList(new PickListDescriptor(miTypeDataSet,
        new String[] {"CODE"}, new String[] {"DESCRIPTION"},
        new String[] {"MI_TYPE"}, "DESCRIPTION", true));

    Column title = new Column();
    title.setModel("MKF.TITLE");

    Column content = new Column();
    content.setModel("MKF.CONTENT");

    Column detail = new Column();
    detail.setModel("MKF.DETAIL");

    Column oprId = new Column();
    oprId.setModel("MKF.OPR_ID");
    oprId.setVisible(0);

    Column oprNum = new Column();
    oprNum.setModel("OPR.OPR_NUM");

    Column oprName = new Column();
    oprName.setModel("OPR.OPR_NAME");

    Column opTime = new Column();
    opTime.setModel("MKF.OP_TIME");

    Column smtrId = new Column();
    smtrId.setModel("MKF.SMTR_ID");
    smtrId.setVisible(0);

    Column smtrNum = new Column();
    smtrNum.setModel("SMTR.SMTR_NUM");

    Column smtrName = new Column();
    smtrName.setModel("SMTR.SMTR_NAME");

    Column smtTime = new Column();
    smtTime.setModel("MKF.SMT_TIME");

    Column effective = new Column();
    effective.setModel("MKF.EFFECTIVE");
    effective.setVisible(0);

    Column effectiveDesc = new Column();
    effectiveDesc.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
    effectiveDesc.setPickList(new PickListDescriptor(effectiveDataSet,
        new String[] {"CODE"}, new String[] {"DESCRIPTION"},
        new String[] {"EFFECTIVE"}, "DESCRIPTION", true));

    Column progress = new Column();
    progress.setModel("MKF.PROGRESS");
    progress.setVisible(0);

    Column progressDesc = new Column();
    progressDesc.setModel("SYS_CODE_DESC.PROGRESS_DESC");
    progressDesc.setPickList(new PickListDescriptor(progressDataSet,
        new String[] {"CODE"}, new String[] {"DESCRIPTION"},
        new String[] {"PROGRESS"}, "DESCRIPTION", true));

    Column remarks = new Column();
    remarks.setModel("MKF.REMARKS");

    Column synSn = new Column();
    synSn.setModel("MKF.SYN_SN");

    // The order here sets the dataset's column order; open is called only after every column, with
    // its listeners and pick lists, has been set.
    masterDataSet.setColumns(new Column[] {mkfId, shopNum, shopName,
        mkfNum, docDate, unitId, unitCode, unitName, miType, miTypeDesc,
        title, content, detail, oprId, oprNum, oprName, opTime, smtrId,
        smtrNum, smtrName, smtTime, effective, effectiveDesc, progress,
        progressDesc, remarks, synSn});

    masterDataSet.open();

    DataSet dataSet = masterDataSet;

    final int formGap = 5;
    final int listGap = 5;
    final int rowCount = 12;
    final int tableWidth = 25;

    setTitle(DataModel.getDefault().getCaption("MKF"));

    GridBagLayout gridBagLayout = new GridBagLayout();
    // In these grid layouts, gap columns sit at indexes 0, 3, 6 and 9, which leaves label and
    // field pairs at 1-2, 4-5 and 7-8.
    gridBagLayout.rowHeights = new int[] {formGap, 0, formGap};
    gridBagLayout.columnWidths = new int[] {formGap, 0, 0, formGap,
        0, 0, formGap, 0, 0, formGap, 0, 0, formGap};
    detailSummaryExtendedPanel.setLayout(gridBagLayout);

    formFooterPanel.setLayout(new BorderLayout());
    formPane.setResizeWeight(0);
    gridBagLayout = new GridBagLayout();
    gridBagLayout.columnWidths = new int[] {formGap, 0, 0, formGap,
        0, 0, formGap, 0, 0, formGap};
    gridBagLayout.rowHeights = new int[] {0, listGap, 0, listGap, 0,
        listGap, 0, listGap, 0, listGap, listGap};
    masterPanel.setLayout(gridBagLayout);
    // Both sizes scale with the table row height; for example, a row height of 16 gives the list
    // 192 by 208 pixels, and the detail table is 400 pixels wide.
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight()
        * rowCount, listTable.getRowHeight() * (rowCount + 1)));
    detailTablePane.setPreferredSize(new Dimension(detailTable
        .getRowHeight()
        * tableWidth, detailTable.getRowHeight() * (rowCount + 1)));

    mkfNumLabel = new JLabel();
    mkfNumLabel.setText(DataModel.getDefault().getLabel("MKF.MKF_NUM"));
    masterPanel.add(mkfNumLabel, new GridBagConstraints(1,
        0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    mkfNumField = new JdbTextField();
    mkfNumField.setDataSet(dataSet);
    mkfNumField.setEditable(false);
    mkfNumField.setColumnName("MKF_NUM");
    mkfNumField.setColumns(12);
    masterPanel.add(mkfNumField, new GridBagConstraints(2, 0, 1, 1, 1.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    docDateLabel = new JLabel();
    docDateLabel.setText(DataModel.getDefault().getLabel("MKF.DOC_DATE"));
    masterPanel.add(docDateLabel, new GridBagConstraints(4, 0, 1, 1, 0.0,
        0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    docDateField = new JdbTextField();
    docDateField.setDataSet(dataSet);
    docDateField.setColumnName("DOC_DATE");
    docDateField.setEditable(false);
    docDateField.setColumns(12);
    masterPanel.add(docDateField, new GridBagConstraints(5, 0, 1, 1, 1.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    miTypeLabel = new JLabel();
    // The shop number and MI type labels are coloured, matching the two columns that
    // validateMaster requires.
    miTypeLabel.setForeground(SystemColor.activeCaption);
    miTypeLabel.setText(DataModel.getDefault().getLabel("MKF.MI_TYPE"));
    masterPanel.add(miTypeLabel, new GridBagConstraints(7, 0, 1, 1, 0.0,
        0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    miTypeCombo = new JdbComboBox();
    miTypeCombo.setDataSet(dataSet);
    miTypeCombo.setColumnName("MI_TYPE_DESC");
    // A prototype of 12 'A' characters fixes the combo's preferred width instead of letting the
    // longest description set it.
    miTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar(
        'A', 12));
    masterPanel.add(miTypeCombo, new GridBagConstraints(8, 0, 1, 1, 1.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    shopNumLabel = new JLabel();
    shopNumLabel.setForeground(SystemColor.activeCaption);
    shopNumLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_NUM"));
    masterPanel.add(shopNumLabel, new GridBagConstraints(1, 2, 1, 1, 0.0,
        0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    // The shop number field and its find button share a panel, so together they fill one grid
    // cell.
    shopPanel = new JPanel();
    shopPanel.setLayout(new BorderLayout());
    masterPanel.add(shopPanel, new GridBagConstraints(2, 2, 1, 1, 0.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    shopNumField = new JdbTextField();
    shopNumField.setColumns(12);
    shopNumField.setDataSet(dataSet);
    shopNumField.setColumnName("SHOP_NUM");
    shopPanel.add(shopNumField);

    // The button is bound to the same SHOP_NUM column as the text field next to it.
    shopFindButton = new JdbButton();
    shopFindButton.setDataSet(dataSet);
    shopFindButton.setColumnName("SHOP_NUM");
    shopFindButton.setMargin(new Insets(0, 0, 0, 0));
    shopFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader()
        .getResource(
            "com/jalratro/workbench/resources/buttons/find.png")));
    shopPanel.add(shopFindButton, java.awt.BorderLayout.EAST);

    shopNameLabel = new JLabel();
    shopNameLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_NAME"));
    masterPanel.add(shopNameLabel, new GridBagConstraints(4, 2, 1, 1, 0.0,
        0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    shopNameField = new JdbTextField();
    shopNameField.setColumns(24);
    shopNameField.setDataSet(dataSet);
    shopNameField.setColumnName("SHOP_NAME");
    shopNameField.setEditable(false);
    masterPanel.add(shopNameField, new GridBagConstraints(5, 2, 4, 1, 0.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    opTimeLabel = new JLabel();
    opTimeLabel.setText(DataModel.getDefault().getLabel("MKF.OP_TIME"));
    masterPanel.add(opTimeLabel, new GridBagConstraints(1, 4, 1, 1, 0.0,
        0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    opTimeField = new JdbTextField();
    opTimeField.setColumns(12);
    opTimeField.setDataSet(dataSet);
    opTimeField.setColumnName("OP_TIME");
    opTimeField.setEditable(false);
    masterPanel.add(opTimeField, new GridBagConstraints(2, 4, 1, 1, 0.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    smtTimeLabel = new JLabel();
    smtTimeLabel.setText(DataModel.getDefault().getLabel("MKF.SMT_TIME"));
    masterPanel.add(smtTimeLabel, new GridBagConstraints(4, 4, 1, 1, 0.0,
        0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    smtTimeField = new JdbTextField();
    smtTimeField.setColumns(12);
    smtTimeField.setDataSet(dataSet);
    smtTimeField.setEditable(false);
    smtTimeField.setColumnName("SMT_TIME");
    masterPanel.add(smtTimeField, new GridBagConstraints(5, 4, 1, 1, 0.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    titleLabel = new JLabel();
    masterPanel.add(titleLabel, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    titleLabel.setText(DataModel.getDefault().getLabel("MKF.TITLE"));

    titleField = new JdbTextField();
    titleField.setColumns(36);
    masterPanel.add(titleField, new GridBagConstraints(2, 6, 7, 1, 0.0,
        0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    titleField.setDataSet(dataSet);
    titleField.setColumnName("TITLE");

    contentLabel = new JLabel();
    masterPanel.add(contentLabel, new GridBagConstraints(1, 9, 1, 1, 0.0,
        0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    contentLabel.setText(DataModel.getDefault().getLabel("MKF.CONTENT"));

    contentScrollPane = new JScrollPane();
    contentScrollPane.setBorder(new EtchedBorder(EtchedBorder.LOWERED));
    // The content label sits in row 9 while its scroll pane spans rows 8 and 9, aligning the label
    // with the pane's lower row; the extra 40 pixels of internal padding give it a minimum height.
    masterPanel.add(contentScrollPane, new GridBagConstraints(2, 8, 7, 2,
        0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH,
        new Insets(0, 0, 0, 0), 0, 40));

    contentArea = new JdbTextArea();
    contentArea.setDataSet(dataSet);
    contentArea.setColumnName("CONTENT");
    contentScrollPane.setViewportView(contentArea);

    detailLabel = new JLabel();
    masterPanel.add(detailLabel, new GridBagConstraints(1, 12, 1, 1, 0.0,
        0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    detailLabel.setText(DataModel.getDefault().getLabel("MKF.DETAIL"));

    detailScrollPane = new JScrollPane();
    detailScrollPane.setBorder(new EtchedBorder(EtchedBorder.LOWERED));
    // The detail pane takes all extra vertical space (weighty 1.0) and gets 60 pixels of internal
    // padding, so it grows when the frame is resized.
    masterPanel.add(detailScrollPane, new GridBagConstraints(2, 11, 7, 2,
        0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
        new Insets(0, 0, 0, 0), 0, 60));

    detailArea = new JdbTextArea();
    detailArea.setDataSet(dataSet);
    detailArea.setColumnName("DETAIL");
    detailScrollPane.setViewportView(detailArea);

    // Each menu item takes its caption and enabled state from its shared action, so the enable
    // logic in showRowStatus drives the menu directly.
    confirmMenuItem = new JMenuItem();
    confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
    confirmMenuItem.setAction(confirmAction);
    extOpMenu.add(confirmMenuItem);

    redoMenuItem = new JMenuItem();
    redoMenuItem.setText(DataModel.getDefault().getCaption("REDO"));
    redoMenuItem.setAction(redoAction);
    extOpMenu.add(redoMenuItem);
    extOpMenu.addSeparator();

    submitMenuItem = new JMenuItem();
    submitMenuItem.setAction(submitAction);
    submitMenuItem.setText(DataModel.getDefault().getCaption("SUBMIT"));
    extOpMenu.add(submitMenuItem);

    footerLeftPanel = new JPanel();
    formFooterPanel.add(footerLeftPanel, java.awt.BorderLayout.WEST);

    // The footer's left side shows the row's progress description, which the progress pick list
    // resolves from PROGRESS.
    progressDescLabel = new JdbLabel();
    footerLeftPanel.add(progressDescLabel);
    progressDescLabel.setDataSet(dataSet);
    progressDescLabel.setColumnName("PROGRESS_DESC");

    // The footer's right side shows the operator's and submitter's numbers and names next to their
    // captions.
    footerRightPanel = new JPanel();
    gridBagLayout = new GridBagLayout();
    gridBagLayout.rowHeights = new int[] {formGap, 0, formGap};
    gridBagLayout.columnWidths = new int[] {formGap, 0, 0, formGap,
        0, formGap, 0, 0, formGap, 0, formGap};
    footerRightPanel.setLayout(gridBagLayout);
    formFooterPanel.add(footerRightPanel, java.awt.BorderLayout.EAST);

    oprLabel = new JLabel();
    footerRightPanel.add(oprLabel, new GridBagConstraints(1, 1, 1, 1, 0.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    oprLabel.setText(DataModel.getDefault().getLabel("OPR"));

    oprNumLabel = new JdbLabel();
    oprNumLabel.setDataSet(dataSet);
    oprNumLabel.setColumnName("OPR_NUM");
    footerRightPanel.add(oprNumLabel, new GridBagConstraints(2, 1, 1, 1,
        0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    oprNameLabel = new JdbLabel();
    footerRightPanel.add(oprNameLabel, new GridBagConstraints(4, 1, 1, 1,
        0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    oprNameLabel.setDataSet(dataSet);
    oprNameLabel.setColumnName("OPR_NAME");

    smtrLabel = new JLabel();
    footerRightPanel.add(smtrLabel, new GridBagConstraints(6, 1, 1, 1, 0.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    smtrLabel.setText(DataModel.getDefault().getLabel("SMTR"));

    JdbLabel smtrNumLabel = new JdbLabel();
    smtrNumLabel.setDataSet(dataSet);
    smtrNumLabel.setColumnName("SMTR_NUM");
    footerRightPanel.add(smtrNumLabel, new GridBagConstraints(7, 1, 1, 1,
        0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    smtrNameLabel = new JdbLabel();
    footerRightPanel.add(smtrNameLabel, new GridBagConstraints(9, 1, 1, 1,
        0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    smtrNameLabel.setDataSet(dataSet);
    smtrNameLabel.setColumnName("SMTR_NAME");
  }

}
