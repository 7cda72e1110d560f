package com.jalratro.crosslink.generalaffairs.article.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import java.awt.SystemColor;
import java.math.BigDecimal;
import java.sql.Date;
import java.util.Calendar;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Document frame for article requisitions. It gates confirm, redo, check, uncheck, suspend, resume
 * and abolish on the PROGRESS, SUSPENDED and CANCELLED columns and on per-unit privileges, and
 * edits detail lines either directly or through a second grid when BXI_ENABLED is set.
 */
public class ArticleRequisitionFrame extends MasterDetailFrame {

  private ConfirmAction r = new ConfirmAction();
  private RedoAction H = new RedoAction();
  private CheckAction å = new CheckAction();
  private UncheckAction đ = new UncheckAction();
  private SuspendAction Ö = new SuspendAction();
  private ResumeAction Ð = new ResumeAction();
  private AbolishAction Ü = new AbolishAction();
  private ArqTypeControl ò = new ArqTypeControl();
  private Record è = null;
  private JLabel Ë;
  private JLabel g;
  private TableScrollPane e;
  private JPanel ė;
  private JLabel s;
  private JdbComboBox Ù;
  private JdbTextField ĩ;
  private JLabel õ;
  private JdbComboBox º;
  private JdbTextField z;
  private StorageDataSet o;
  private StorageDataSet ÿ;
  private TdDataSet i;
  private TdDataSet ª;
  private int ĉ = -1;
  private String ġ = "";
  private String Ć;

  protected void prepareConditions() {
    ConditionItemsHelper.bindPicker(conditionItems, new String[] {
        "DEPT_NUM", "DELIV_WAREH_NUM", "OPR_NUM", "CHKR_NUM" },
        new ConditionValuePickable() {

          public boolean pick(ConditionItem item,
                              VariantHolder<Object> value) {
            Object v = null;
            if (item.name.equals("DEPT_NUM") ||
                item.name.equals("DELIV_WAREH_NUM")) {
              RecordSet rs;
              // Departments are listed with the view privilege as the filter; warehouses are
              // listed with none.
              if ((rs = SysOwnerUnitSelectDialog.select(
                  ArticleRequisitionFrame.this,
                  (BigDecimal) Consumer.getDefaultConsumer().getEnv(
                  "OWNER_ID"),
                  item.name.equals("DEPT_NUM") ?
                  "DP" :
                  "WH", null, true, true,
                  item.name.equals("DEPT_NUM") ?
                  "ARTICLE_REQUISITION_VIEW" :
                  null)) != null) {
                // A multi-selection is returned as a String array of unit numbers and a single one
                // as a plain String; the condition item has to accept both forms.
                if (rs.recordCount() > 1) {
                  v = new String[rs.recordCount()];
                  for (int i = 0; i < rs.recordCount(); i++) {
                    ((String []) v)[i] = rs.getRecord(i).getField(
                        "UNIT_NUM").getString();
                  }
                } else {
                  v = rs.getRecord(0).getField("UNIT_NUM").
                      getString();
                }
              }
            } else if (item.name.equals("OPR_NUM") ||
                       item.name.equals("CHKR_NUM")) {
              RecordSet rs;
              if ((rs = SysOwnerPersonnelSelectDialog.select(
                  ArticleRequisitionFrame.this,
                  (BigDecimal) Consumer.getDefaultConsumer().getEnv(
                  "OWNER_ID"),
                  "US", null, true, true)) != null) {
                if (rs.recordCount() > 1) {
                  v = new String[rs.recordCount()];
                  for (int i = 0; i < rs.recordCount(); i++) {
                    ((String []) v)[i] = rs.getRecord(i).getField(
                        "PRSNL_NUM").getString();
                  }
                } else {
                  v = rs.getRecord(0).getField("PRSNL_NUM").getString();
                }
              }
            }
            // Cancelling the dialog leaves the condition value as it was and returns false.
            if (v != null) {
              value.value = v;
            }
            return v != null;
          }
        });
  }

  /**
   * Runs only when BXI_ENABLED is true. In that case the detail lines are taken from the grid
   * dataset instead of from direct edits; saving always proceeds.
   */
  protected boolean beforeSave() {
    if (BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"))) {
      boolean cleared = true;
      // Status bit 2 is tested to choose whether to read BXI_ENABLED from the original row. When
      // it is set, the original value decides between reset and deleteAllRows; otherwise the
      // current value is used and cleared stays true.
      if ((masterDataSet.getStatus() & 2) != 0) {
        DataRow old = new DataRow(masterDataSet);
        masterDataSet.getOriginalRow(masterDataSet, old);
        cleared = BoolStr.getBoolean(old.getString("BXI_ENABLED"));
      }
      // The detail rows are then rebuilt from the delta of the grid dataset, keyed by class,
      // color, spec and edition, so no detail lines left over from the old mode stay beside the
      // merged ones.
      if (cleared) {
        detailDataSet.reset();
      } else {
        detailDataSet.deleteAllRows();
      }
      DataSetHelper.mergeTdDeltaToDataSet(i,
                                          new String[] { "QTY" },
                                          new String[] { "BOX" },
                                          detailDataSet,
                                          new String[] {
                                          "PROD_CLS_ID", "COLOR_ID",
                                          "SPEC_ID",
                                          "EDITION" },
                                          new String[] {
                                          "PROD_ID",
                                          "PROD_CODE" },
                                          new String[] {
                                          "QTY" });
    }
    return true;
  }

  protected void checkPrivileges() throws Exception {
    VariantHolder privilegeReturn = new VariantHolder();

    canView = SysUserPaHelper.validate(null, "ARTICLE_REQUISITION_VIEW",
                                       Global.UNKNOWN_ID,
                                       privilegeReturn);
    canInsert = SysUserPaHelper.validate(null, "ARTICLE_REQUISITION_ADD",
                                         Global.UNKNOWN_ID,
                                         privilegeReturn);
    canModify = SysUserPaHelper.validate(null, "ARTICLE_REQUISITION_MODIFY",
                                         Global.UNKNOWN_ID,
                                         privilegeReturn);
    canDelete = SysUserPaHelper.validate(null, "ARTICLE_REQUISITION_DELETE",
                                         Global.UNKNOWN_ID,
                                         privilegeReturn);
  }

  /**
   * Validates a privilege against the units the current scope mode names. DEPARTMENT checks
   * DEPT_ID, WAREHOUSE checks DELIV_WAREH_ID, the combined mode needs both, and any other value,
   * including the empty default, accepts either one. A null unit id is passed as
   * Global.UNKNOWN_ID.
   */
  private boolean M(String privilegeName,
                            VariantHolder<String> privilegeReturn) {
    if (ġ.equals("DEPARTMENT")) {
      return SysUserPaHelper.validate(null, privilegeName,
                                           masterDataSet.isNull("DEPT_ID")
                                      ? Global.UNKNOWN_ID
                                      :
                                      masterDataSet.getBigDecimal("DEPT_ID"),
                                      privilegeReturn);
    } else if (ġ.equals("WAREHOUSE")) {
      return SysUserPaHelper.validate(null, privilegeName,
                                           masterDataSet.isNull("DELIV_WAREH_ID")
                                      ? Global.UNKNOWN_ID
                                      :
                                      masterDataSet.getBigDecimal(
          "DELIV_WAREH_ID"),
                                      privilegeReturn);
    } else if (ġ.equals("DEPARTMENT AND WAREHOUSE")) {
      return SysUserPaHelper.validate(null, privilegeName,
                                           masterDataSet.isNull("DEPT_ID")
                                      ? Global.UNKNOWN_ID
                                      :
                                      masterDataSet.getBigDecimal("DEPT_ID"),
                                      privilegeReturn) &&
          SysUserPaHelper.validate(null, privilegeName,
                                        masterDataSet.isNull("DELIV_WAREH_ID")
                                   ? Global.UNKNOWN_ID
                                   :
                                   masterDataSet.getBigDecimal(
          "DELIV_WAREH_ID"), privilegeReturn);
    } else {
      return SysUserPaHelper.validate(null, privilegeName,
                                           masterDataSet.isNull("DEPT_ID")
                                      ? Global.UNKNOWN_ID
                                      :
                                      masterDataSet.getBigDecimal("DEPT_ID"),
                                      privilegeReturn) ||
          SysUserPaHelper.validate(null, privilegeName,
                                        masterDataSet.isNull("DELIV_WAREH_ID")
                                   ? Global.UNKNOWN_ID
                                   :
                                   masterDataSet.getBigDecimal(
          "DELIV_WAREH_ID"), privilegeReturn);
    }
  }

  protected void showStatus() {
    super.showStatus();

    // With no row and no new row being edited, every document action is off, since showRowStatus
    // has no row to read.
    if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
      r.setEnabled(false);
      H.setEnabled(false);
      å.setEnabled(false);
      đ.setEnabled(false);
      Ö.setEnabled(false);
      Ð.setEnabled(false);
      Ü.setEnabled(false);
    }
  }

  protected boolean canModifyRow() {
    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(masterDataSet.getString(
        "SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(masterDataSet.getString(
        "CANCELLED"));

    // Only a pending ("PG") document that is neither suspended nor cancelled can be edited;
    // deletion also allows "CN".
    return progress.equals("PG") && !suspended && !cancelled;
  }

  protected boolean canDeleteRow() {
    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(masterDataSet.getString(
        "SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(masterDataSet.getString(
        "CANCELLED"));

    return (progress.equals("PG") ||
            progress.equals("CN")) &&
        !suspended && !cancelled;
  }

  protected void showRowStatus() {
    // The type control is refreshed from ARQ_TYPE before its B and C flags are read below.
    ò.A(masterDataSet.getString("ARQ_TYPE"), ÿ);
    õ.setForeground(ò.B ?
                                         SystemColor.activeCaption : null);

    Ù.setEnabled(masterDataSet.isEnableUpdate() &&
                               ò.C);

    boolean withBxi = BoolStr.getBoolean(masterDataSet.getString(
        "BXI_ENABLED"));
    // With BXI off, the grid tab is disabled and the view is moved off it first, so a disabled tab
    // is never left selected.
    if (!withBxi && detailPane.getSelectedComponent() == ė) {
      detailPane.setSelectedComponent(detailPanel);
    }
    detailPane.setEnabledAt(detailPane.indexOfComponent(ė), withBxi);
    // With BXI on, Ć picks the preferred tab: "D" forces the plain detail list and "B" forces the
    // grid. Any other value leaves the current tab as it is. A null Ć throws here.
    if (withBxi &&
        Ć.equalsIgnoreCase("D") && detailPane.getSelectedComponent() ==
        ė) {
      detailPane.setSelectedComponent(detailPanel);
    } else if (withBxi && Ć.equalsIgnoreCase("B") &&
               detailPane.getSelectedComponent() == detailPanel) {
      detailPane.setSelectedComponent(ė);
    }

    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(masterDataSet.getString(
        "SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(masterDataSet.getString(
        "CANCELLED"));

    g.setVisible(suspended);
    Ë.setVisible(cancelled);

    boolean confirmable = false;
    boolean redoable = false;
    boolean checkable = false;
    boolean uncheckable = false;
    boolean suspendable = false;
    boolean resumable = false;
    boolean abolishable = false;

    VariantHolder privilegeReturn = new VariantHolder();
    // While the frame has unsaved changes every action flag stays false, so none of them can be
    // run on a half-edited document.
    if (isModified()) {
      ;
    } else if (listTable.getSelectedRowCount() > 1) {
      // Walking the selected rows moves the master cursor. Events are turned off and masterLoading
      // is raised so the moves do not run row-change handling; the finally block restores the row,
      // the events and the previous loading flag even if a privilege check throws.
      boolean oldMasterLoading = masterLoading;
      masterLoading = true;
      masterDataSet.enableDataSetEvents(false);
      int row = masterDataSet.getRow();
      try {
        int[] selected = listTable.getSelectedRows();
        confirmable = true;
        redoable = true;
        checkable = true;
        uncheckable = true;
        suspendable = true;
        resumable = true;
        abolishable = true;
        // Each flag starts true and is ANDed over every selected row, so an action stays enabled
        // only if it is allowed on all of them. One suspended or cancelled row turns off every
        // action except, for a suspended row, resume.
        for (int index : selected) {
          masterDataSet.goToRow(index);
          progress = masterDataSet.getString("PROGRESS");
          suspended = BoolStr.getBoolean(masterDataSet.getString(
              "SUSPENDED"));
          cancelled = BoolStr.getBoolean(masterDataSet.getString(
              "CANCELLED"));
          confirmable = confirmable &&
              progress.equals("PG") && !suspended &&
              !cancelled &&
              M("ARTICLE_REQUISITION_CONFIRM",
                       privilegeReturn);
          redoable = redoable && progress.equals("CN") &&
              !suspended && !cancelled &&
              M("ARTICLE_REQUISITION_REDO",
                       privilegeReturn);
          checkable = checkable && progress.equals("CN") &&
              !suspended && !cancelled &&
              M("ARTICLE_REQUISITION_CHECK",
                       privilegeReturn);
          uncheckable = uncheckable && progress.equals("CK") &&
              !suspended && !cancelled &&
              M("ARTICLE_REQUISITION_UNCHECK",
                       privilegeReturn);
          // Suspension is refused once progress is "DD", whatever the other flags are.
          suspendable = suspendable && !suspended && !cancelled &&
              !progress.equals("DD") &&
              M("ARTICLE_REQUISITION_SUSPEND",
                       privilegeReturn);
          resumable = resumable && suspended && !cancelled &&
              M("ARTICLE_REQUISITION_RESUME",
                       privilegeReturn);
          abolishable = abolishable && !cancelled &&
              (progress.equals("PG") ||
               progress.equals("CN") ||
               progress.equals("CK")) &&
              M(
                  "ARTICLE_REQUISITION_ABOLISH", privilegeReturn);
        }
      } finally {
        masterDataSet.goToRow(row);
        masterDataSet.enableDataSetEvents(true);
        masterLoading = oldMasterLoading;
      }

    } else {
      confirmable = progress.equals("PG") && !suspended &&
          !cancelled &&
          M("ARTICLE_REQUISITION_CONFIRM",
                   privilegeReturn);
      redoable = progress.equals("CN") && !suspended &&
          !cancelled &&
          M("ARTICLE_REQUISITION_REDO",
                   privilegeReturn);
      checkable = progress.equals("CN") && !suspended &&
          !cancelled &&
          M("ARTICLE_REQUISITION_CHECK",
                   privilegeReturn);

      uncheckable = progress.equals("CK") && !suspended &&
          !cancelled &&
          M("ARTICLE_REQUISITION_UNCHECK",
                   privilegeReturn);

      suspendable = !suspended && !cancelled &&
          !progress.equals("DD") &&
          M("ARTICLE_REQUISITION_SUSPEND",
                   privilegeReturn);
      resumable = suspended && !cancelled &&
          M("ARTICLE_REQUISITION_RESUME",
                   privilegeReturn);
      abolishable = !cancelled &&
          (progress.equals("PG") ||
           progress.equals("CN") ||
           progress.equals("CK")) &&
          M(
              "ARTICLE_REQUISITION_ABOLISH", privilegeReturn);

    }

    // Each action is first set to the opposite value and then to the real one, so every action
    // gets a change of state even when its enabled flag already held the final value. Removing the
    // first call of a pair changes which listeners fire.
    r.setEnabled(!confirmable);
    r.setEnabled(confirmable);
    H.setEnabled(!redoable);
    H.setEnabled(redoable);
    å.setEnabled(!checkable);
    å.setEnabled(checkable);
    đ.setEnabled(!uncheckable);
    đ.setEnabled(uncheckable);
    Ö.setEnabled(!suspendable);
    Ö.setEnabled(suspendable);
    Ð.setEnabled(!resumable);
    Ð.setEnabled(resumable);
    Ü.setEnabled(!abolishable);
    Ü.setEnabled(abolishable);
  }

  protected void showDetailStatus() {
    boolean withBxi = BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"));

    // The plain detail list is editable only when BXI is off; with BXI on, lines come from the
    // grid merge in beforeSave.
    detailEditables.put(detailDataSet, !withBxi);

    super.showDetailStatus();
  }

  protected void initializeFilter(DataSet dataSet) {
    // A default date range is applied only for a positive day count. With ĉ = 7, FROM_DATE becomes
    // today minus 6 days, so the range covers 7 days including today. The -1 default leaves both
    // dates unset.
    if (ĉ > 0) {
      Calendar calendar = Calendar.getInstance();

      String columnName = "DOC_DATE#TO_DATE";
      if (dataSet.hasColumn(columnName) != null) {
        dataSet.setDate(columnName,
                        new Date(calendar.getTimeInMillis()));
      }
      columnName = "DOC_DATE#FROM_DATE";
      if (dataSet.hasColumn(columnName) != null) {
        // FROM_DATE is computed after TO_DATE has been written because this call moves the shared
        // calendar.
        calendar.add(Calendar.DATE, -(ĉ - 1));
        dataSet.setDate(columnName,
                        new Date(calendar.getTimeInMillis()));
      }
    }
  }

  protected void detailBatch() {
    RecordSet rs;
    if ((rs = ProductSelectDialog.select(this, null, true, false)) !=
        null) {
      // A new row with no product is dropped rather than posted, so the batch does not leave an
      // empty line in front of the picked products.
      if (detailDataSet.isEditingNewRow() &&
          detailDataSet.isNull("PROD_ID")) {
        // current row is nonsense
        detailDataSet.cancel();
      } else {
        detailDataSet.post();
      }

      for (int i = 0; i < rs.recordCount(); i++) {
        è = rs.getRecord(i);

        detailDataSet.insertRow(false);

        detailDataSet.setString("PROD_CODE",
                                è.getField("PROD_CODE").
                                getString());

        // When the visible detail grid is ª, the overload M(detailDataSet) fills in the rest of
        // the row from the current product. Any failure is rethrown as a DataSetException so the
        // insert loop stops.
        if (detailTable.getDataSet() == ª) {
          try {
            M(detailDataSet);
          } catch (Exception ex) {
            throw new DataSetException(ex.getMessage());
          }
        }
        // Every picked product starts with a quantity of 1.
        detailDataSet.setBigDecimal("QTY",
                                    BigDecimal.ONE);

        detailDataSet.post();
      }
    }
  }

  protected void prepareReport() {
    VariantHolder holder = new VariantHolder();
    if (!DocPrintHelper.register("ARQ",
                                 masterDataSet.getBigDecimal("UNIT_ID"),
                                 masterDataSet.getString("ARQ_NUM"), holder)) {
      // Registration failure stops printing, with the message that DocPrintHelper put in the
      // holder.
      throw new RuntimeException( (String) holder.value);
    }
  }

  protected Object buildReportDataSource(String reportName) {
    String s = ReportBuilder.getProperty("ARQ", reportName, "detailIndex");
    // The report property detailIndex is counted from 1, so "1" selects the first detail dataset.
    // A missing or non-numeric value throws NumberFormatException.
    return detailDataSets.get(Integer.parseInt(s) - 1);
  }

  protected void validateMaster(ReadWriteRow row, ReadRow old) throws
      Exception {
    if (row.getString("ARQ_TYPE").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("ARQ_TYPE"),
                                        º);
    }

    // A delivery warehouse is required only when the type control flag B is set; that flag also
    // colours the label õ in showRowStatus.
    if (ò.B &&
        row.getString("DELIV_WAREH_NUM").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("DELIV_WAREH_NUM"),
                                        ĩ);
    }

    if (row.getString("BXI_ENABLED").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("BXI_ENABLED"),
                                        Ù);
    }
  }

}
