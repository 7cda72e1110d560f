package com.jalratro.crosslink.logistics.delivering.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.logistics.box.client.BoxHelper;
import com.jalratro.crosslink.logistics.delivering.intf.CheckingReport;
import com.jalratro.crosslink.logistics.delivering.intf.GoodsDeliveryNote;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.HashMap;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class CheckingReportFrame extends MasterDetailFrame {

  private JdbButton gdnNumButton;
  private JdbTextField gdnNumField;
  private JdbTextField rckrNumField;
  private ProductInputPanel productInputPanel;
  private ProductBxiInputPanel productBxiInputPanel;
  private PssInfoPanel pssInfoPanel;
  private JCheckBox bxiAssisInputCheckBox;
  private JPanel contentPanel;
  private JCheckBox autoRefreshCheckBox;
  private JCheckBox detailAssisInfoCheckBox;
  private JLabel suspendedLabel;
  private JPanel bxiPanel;
  private JdbTable auxTable;
  private JPanel boxPanel;
  private JTextField ckrNumField2;
  private JPanel rckUidPanel;
  private StorageDataSet uidDataSet;
  private StorageDataSet boxDataSet;
  private StorageDataSet tempDataSet;
  private TdDataSet bxiDataSet;
  private TdDataSet detailTdDataSet;

  private RecordSet gdnItemRecords = null;
  private Record productRecord = null;
  private RecordSet boxRecordSet = null;
  private Record boxRecord = null;
  private boolean boxValidating = false;
  private boolean bxiOwnerFlag = false;
  private boolean freeBxiOwnerFlag = false;
  private boolean satOptional = true;
  private String ownerMode = null;
  private BigDecimal lastWarehId = Global.UNKNOWN_ID;
  private String scopeMode = (String) "";
  private int dateRange = -1;
  private BigDecimal ownerId =
      (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
  private ConfirmAction confirmAction = new ConfirmAction();
  private RedoAction redoAction = new RedoAction();
  private SuspendAction suspendAction = new SuspendAction();
  private ResumeAction resumeAction = new ResumeAction();
  private BxiClearAction bxiClearAction = new BxiClearAction();


  @Override
  protected void showRowStatus() {
    //根据基础资料的设置来确定 箱头 和 箱盒 明细页的 可见性及可用性
    boolean bxiEnabled = BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"));
    boolean boxReqd = BoolStr.getBoolean(masterDataSet.getString("BOX_REQD"));

    // A disabled tab cannot stay selected, so the detail page is shown instead before the tab is
    // disabled.
    if (!bxiEnabled && (detailPane.getSelectedComponent() == bxiPanel)) {
      detailPane.setSelectedComponent(detailPanel);
    }
    // The bxi tab stays usable when boxes are required even if bxi is off, because box entry fills
    // bxi rows.
    detailPane.setEnabledAt(detailPane.indexOfComponent(bxiPanel), bxiEnabled || boxReqd);
    if (!boxReqd && (detailPane.getSelectedComponent() == boxPanel)) {
      detailPane.setSelectedComponent(detailPanel);
    }
    detailPane.setEnabledAt(detailPane.indexOfComponent(boxPanel), boxReqd);

    //根据单据状态来确定各操作按钮的可用性
    String progress = masterDataSet.getString("PROGRESS");

    boolean suspended = BoolStr.getBoolean(masterDataSet.getString(
        "SUSPENDED"));
    suspendedLabel.setVisible(suspended);

    gdnNumField.setEditable(isModified());
    gdnNumButton.setEnabled(isModified());

    boolean confirmEnabled = false;
    boolean redoEnabled = false;
    boolean suspendEnabled = false;
    boolean resumeEnabled = false;
    VariantHolder msg = new VariantHolder();
    BigDecimal warehId = masterDataSet.getBigDecimal("WAREH_ID");

    // While the document is being edited all four actions stay disabled.
    if (!isModified()) {
      // With several rows selected, an action is enabled only when every selected row allows it;
      // one row that fails turns it off for the whole selection.
      if (listTable.getSelectedRowCount() > 1) {
        // Events are switched off and masterLoading raised while the cursor walks the selected
        // rows, so moving through them does not trigger navigation handling or a recursive status
        // refresh.
        boolean oldLoading = masterLoading;
        masterLoading = true;
        masterDataSet.enableDataSetEvents(false);
        int oldRow = masterDataSet.getRow();
        try {
          int[] rows = listTable.getSelectedRows();
          confirmEnabled = true;
          redoEnabled = true;
          suspendEnabled = true;
          resumeEnabled = true;
          // The list table's selected view indexes are used directly as dataset row numbers here,
          // so this relies on the table showing rows in dataset order.
          for (int row : rows) {
            masterDataSet.goToRow(row);
            BigDecimal wid = masterDataSet.getBigDecimal("WAREH_ID");
            String p = masterDataSet.getString("PROGRESS");
            boolean s = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
            confirmEnabled = confirmEnabled &&
                (p.equals("PG") && !s &&
                 SysUserPaHelper.validate(null,
                                          "CHECKING_REPORT_CONFIRM", wid, msg));
            redoEnabled = redoEnabled &&
                (p.equals("CN") && !s &&
                 SysUserPaHelper.validate(null,
                                          "CHECKING_REPORT_REDO", wid, msg));
            suspendEnabled = suspendEnabled &&
                (!p.equals("EX") &&
                 !s &&
                 SysUserPaHelper.validate(null,
                                          "CHECKING_REPORT_SUSPEND", wid,
                                          msg));
            resumeEnabled = resumeEnabled &&
                (s &&
                 SysUserPaHelper.validate(null,
                                          "CHECKING_REPORT_RESUME", wid, msg));
          }
        } finally {
          masterDataSet.goToRow(oldRow);
          masterDataSet.enableDataSetEvents(true);
          masterLoading = oldLoading;
        }
      } else {
        confirmEnabled = progress.equals("PG") &&
                         !suspended &&
                         SysUserPaHelper.validate(null,
                                                  "CHECKING_REPORT_CONFIRM",
                                                  warehId, msg);
        redoEnabled = progress.equals("CN") &&
                      !suspended &&
                      SysUserPaHelper.validate(null,
                                               "CHECKING_REPORT_REDO", warehId,
                                               msg);
        suspendEnabled = !progress.equals("EX") &&
                         !suspended &&
                         SysUserPaHelper.validate(null,
                                                  "CHECKING_REPORT_SUSPEND",
                                                  warehId, msg);
        resumeEnabled = suspended &&
                        SysUserPaHelper.validate(null,
                                                 "CHECKING_REPORT_RESUME",
                                                 warehId, msg);
      }
    }

    // toggled first so that listeners always see a state change
    confirmAction.setEnabled(!confirmEnabled);
    confirmAction.setEnabled(confirmEnabled);
    redoAction.setEnabled(!redoEnabled);
    redoAction.setEnabled(redoEnabled);
    suspendAction.setEnabled(!suspendEnabled);
    suspendAction.setEnabled(suspendEnabled);
    resumeAction.setEnabled(!resumeEnabled);
    resumeAction.setEnabled(resumeEnabled);
    boolean rckUidReqd = BoolStr.getBoolean(masterDataSet.getString("RCK_UID_REQD"));
    if(!rckUidReqd && (detailPane.getSelectedComponent() == rckUidPanel)){
      detailPane.setSelectedComponent(detailPanel);
    }
    detailPane.setEnabledAt(detailPane.indexOfComponent(rckUidPanel), rckUidReqd);
  }

  /**
   * Deletion is allowed in progress PG or CN and only when the document is not suspended.
   */
  protected boolean canDeleteRow() {
    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(masterDataSet.getString(
        "SUSPENDED"));

    if (!(progress.equals("PG") ||
          progress.equals("CN")) ||
        suspended) {
      return false;
    } else {
      return true;
    }
  }

  @Override
  protected boolean canModifyRow() {
    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(masterDataSet.getString(
        "SUSPENDED"));

    if (progress.equals("PG") && !suspended) {
      return true;
    } else {
      return false;
    }
  }

  protected void initializeFilter(DataSet filterDataSet) {
    // A dateRange of zero or less leaves both filter dates untouched.
    if (dateRange > 0) {
      Calendar calendar = Calendar.getInstance();
      String key1 = "DOC_DATE#TO_DATE";
      if (filterDataSet.hasColumn(key1) != null) {
        filterDataSet.setDate(key1,
                              new Date(calendar.getTimeInMillis()));
      }
      String key2 = "DOC_DATE#FROM_DATE";
      if (filterDataSet.hasColumn(key2) != null) {
        // The range counts today as a day, so with dateRange 7 the from-date is moved back 6 days,
        // giving seven calendar days ending today.
        calendar.add(Calendar.DATE, -(dateRange - 1));
        filterDataSet.setDate(key2,
                              new Date(calendar.getTimeInMillis()));
      }
    }
  }

  /**
   * The key is expected as "DOC_TYPE=GDN;<unit>=<id>;<gdn>=<num>;<status>=<code>" and only the
   * value after each '=' is used; fewer fields or a missing '=' throws an index exception.
   */
  public void register(String key) {
    show(null, true);
    if (key != null && key.length() > 0) {
      String[] fields = key.split(";");
      String[] field0 = fields[0].split("=");
      if (field0[0].equals("DOC_TYPE") && field0[1].equals("GDN")) {
        final Object[] paramKey = {fields[1].split("=")[1],
            fields[2].split("=")[1]};
        final String status = fields[3].split("=")[1];
        final VariantHolder msg = new VariantHolder();

        final VariantHolder pp1 = new VariantHolder();
        pp1.value = new TransientRecordSet();

        CheckingReport checkingReport = (CheckingReport)
          new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(
              CheckingReport.class);
        // A failed lookup is only printed; pp1 keeps its empty record set, so the code below then
        // behaves as if no report exists.
        try {
          if (!checkingReport.listByGdn(new BigDecimal(paramKey[0].toString()),
                                        (String)paramKey[1].toString(), pp1,
                                        msg)) {
            throw new RemoteException((String) msg.value);
          }
        } catch (RemoteException e) {
          e.printStackTrace();
        }
        final RecordSet records = (RecordSet) pp1.value;

        // Deferred so the frame shown above is fully set up before searching or creating a row.
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            if (records.recordCount() > 0) {
              // When several reports exist for the delivery note, the last record's number is the
              // one searched.
              ckrNumField2.setText(records.getRecord(records.recordCount() -
                  1).getField("CKR_NUM").getString());
              searchAction.actionPerformed(
                  new ActionEvent(searchAction,
                                  0,
                                  (String) searchAction.getValue(
                                      Action.ACTION_COMMAND_KEY)));
            } else {
              // A new report is created only for a finished delivery note; otherwise the frame is
              // just left open.
              if (status.equals("FI")) { //单据已完成
                newButton.doClick();
                masterDataSet.setBigDecimal("UNIT_ID",
                                            new BigDecimal(paramKey[0].
                    toString()));
                masterDataSet.setString("GDN_NUM",
                                        (String) paramKey[1].toString());
              }
            }
          }
        });
      }
    }
  }

  protected void detailBatch() {
    RecordSet set;
    // A blank new row left by the user is dropped instead of posted, so it does not fail the
    // required-field checks.
    if ((set = ProductSelectDialog.select(this, null, true, false)) != null) {
      if (detailDataSet.isEditingNewRow() && detailDataSet.isNull("PROD_ID")) {
        detailDataSet.cancel();
      } else {
        detailDataSet.post();
      }
      for (int i = 0; i < set.recordCount(); i++) {
        productRecord = set.getRecord(i);
        // Each chosen product becomes its own row with quantity 1; posting runs validateDetail,
        // which assigns line numbers.
        detailDataSet.insertRow(false);
        detailDataSet.setString("PROD_CODE",
                                productRecord.getField("PROD_CODE").getString());
        detailDataSet.setBigDecimal("QTY", BigDecimal.ONE);
        detailDataSet.post();
      }
    }

  }

  protected void prepareReport() {
    VariantHolder msg = new VariantHolder();

    if (!DocPrintHelper.register("CKR",
                                 masterDataSet.getBigDecimal("UNIT_ID"),
                                 masterDataSet.getString("CKR_NUM"), msg)) {
      throw new RuntimeException((String) msg.value);
    }
  }

  protected Object buildReportDataSource(String reportID) {
    int idx = Integer.parseInt(ReportBuilder.getProperty("CKR",
        reportID, "detailIndex"));
    return detailDataSets.get(idx - 1);
  }

  @Override
  protected void validateMaster(ReadWriteRow row, ReadRow oldRow) throws
      Exception {
    super.validateMaster(row, oldRow);

    // An empty string is treated like a missing number here; getString is assumed not to return
    // null.
    if (row.getString("GDN_NUM").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("GDN_NUM"), gdnNumField);
    }
  }

  protected void validateDetail(DataSet ds, ReadWriteRow row,
                                ReadRow oldRow) throws Exception {
    if (ds == detailDataSet) {
      if (row.getString("PROD_CODE").length() == 0) {
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }
        throw new ColumnRequiredException(row.getColumn("PROD_CODE"),
                                          detailTable);
      }
      if (row.isNull("QTY")) {
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }
        throw new ColumnRequiredException(row.getColumn("QTY"), detailTable);
      }
      // New rows always get MAX_LINE_NUM + 1 even if a line number was copied in, so pasted or
      // duplicated rows never share a number; for example a maximum of 5 gives 6.
      if (row.isNull("LINE_NUM") || ds.isEditingNewRow()) {
        row.setBigDecimal("LINE_NUM",
                          ds.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
      }
      if (row.isNull("ROW_NUM")) {
        row.setBigDecimal("ROW_NUM",
            ds.getBigDecimal("MAX_ROW_NUM").add(BigDecimal.ONE));
      }
    } else if (ds == bxiDataSet) {
      if (row.getString("PROD_CLS_CODE").length() == 0) {
        if (detailPane.getSelectedComponent() != bxiPanel) {
          detailPane.setSelectedComponent(bxiPanel);
        }
        throw new ColumnRequiredException(row.getColumn("PROD_CLS_CODE"),
                                          auxTable);
      }
      if (row.isNull("COLOR_ID")) {
        if (detailPane.getSelectedComponent() != bxiPanel) {
          detailPane.setSelectedComponent(bxiPanel);
        }
        throw new ColumnRequiredException(row.getColumn("COLOR_CODE"),
                                          auxTable);
      }
      if (row.isNull("BOX")) {
        if (detailPane.getSelectedComponent() != bxiPanel) {
          detailPane.setSelectedComponent(bxiPanel);
        }
        throw new ColumnRequiredException(row.getColumn("BOX"),
                                          auxTable);
      }
      if (row.isNull("LINE_NUM") || ds.isEditingNewRow()) {
        row.setBigDecimal("LINE_NUM",
                          ds.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
      }
      if (!satOptional && row.isNull("SAT_ID")) {
        throw new ColumnRequiredException(row.getColumn("SAT_NUM"), auxTable);
      }
      // The old eigen string is kept so its owner can be read below after the new string is built.
      String eigenString = row.getString("EGN_STR");
      // Without a SAT_ID the string is computed from the spec-group quantities; with one, the
      // existing string is reused with its owner removed so it can be bound again.
      String newEigenString = row.isNull("SAT_ID") ?
          SpecHelper.calculateEigenString(row, "SPEC_GRP_ID", "QTY") :
          SpecHelper.stripEigenStringOwner(row.getString("EGN_STR"));
      // An empty result means no quantities were entered for the spec group.
      if (newEigenString.length() == 0) {
        if (detailPane.getSelectedComponent() != bxiPanel) {
          detailPane.setSelectedComponent(bxiPanel);
        }
        throw new ColumnRequiredException(row.getColumn("EGN_STR"),
                                          auxTable);
      }
      row.setBigDecimal("UNIT_QTY", row.getBigDecimal("QTY$SUM"));
      // Rows with a BLK_SPEC_ID keep their EGN_STR as it is.
      if (row.isNull("BLK_SPEC_ID")) {
        BigDecimal eigenOwner = SpecHelper.getEigenStringOwner(eigenString);
        // The source owner is kept when owner mode is unset or "N", or when in mode "S" the source
        // belongs to another unit; otherwise the current owner is bound only if the matching flag
        // asks for it.
        if (eigenOwner != null && (ownerMode == null ||
                                   ownerMode.equalsIgnoreCase("N") ||
                                   (ownerMode.equalsIgnoreCase("S") &&
                                    eigenOwner.compareTo(ownerId) != 0))) {
          //源单属于外单位则绑定源单单位ID
          newEigenString = SpecHelper.bindEigenStringOwner(newEigenString,
              eigenOwner);
        } else {
          if (row.isNull("SAT_ID")) {
            SpecHelper.checkFreeBxi(row.getBigDecimal("UNIT_QTY"));
            if (freeBxiOwnerFlag) {
              //自由域需绑定
              newEigenString = SpecHelper.bindEigenStringOwner(newEigenString,
                  ownerId);
            }
          } else {
            if (bxiOwnerFlag) {
              newEigenString = SpecHelper.bindEigenStringOwner(newEigenString,
                  ownerId);
            }
          }
        }
        row.setString("EGN_STR", newEigenString);
      } //if (row.isNull("BLK_SPEC_ID"))
    } else if (ds == boxDataSet) {
      if (row.isNull("BOX_CODE")) {
        if (detailPane.getSelectedComponent() != boxPanel) {
          detailPane.setSelectedComponent(boxPanel);
        }
        throw new ColumnRequiredException(row.getColumn("BOX_CODE"),
                                          auxTable);
      }
      if (row.isNull("LINE_NUM") || ds.isEditingNewRow()) {
        row.setBigDecimal("LINE_NUM",
                          ds.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
      }
      // boxValidating marks the bxi and detail rows written by the box helpers as coming from box
      // entry while they are filled.
      boxValidating = true;
      try {
        // A new box row only adds its contents; an edited row first removes the old box's
        // quantities by code, then adds the new box's, so changing a box code does not count both
        // boxes.
        if (oldRow == null) {
          if (BoolStr.getBoolean(row.getString("BXI_ENABLED"))) {
            BoxHelper.fillInBxi(boxRecord, false, bxiDataSet, "BOX",
                                null, null, null, null);
          }
          BoxHelper.fillInDetail(boxRecordSet, false, detailDataSet, "QTY",
                                 null, null, null, null);
        } else {
          if (BoolStr.getBoolean(oldRow.getString("BXI_ENABLED"))) {
            BoxHelper.fillInBxi(oldRow.getString("BOX_CODE"), true, bxiDataSet,
                                "BOX", null, null, null, null);
          }
          BoxHelper.fillInDetail(oldRow.getString("BOX_CODE"), true,
                                 detailDataSet, "QTY", null, null, null, null);
          if (BoolStr.getBoolean(row.getString("BXI_ENABLED"))) {
            BoxHelper.fillInBxi(boxRecord, false, bxiDataSet,
                                "BOX", null, null, null, null);
          }
          BoxHelper.fillInDetail(boxRecordSet, false, detailDataSet, "QTY",
                                 null, null, null, null);
        }
      } finally {
        boxValidating = false;
      }
    } else if (ds == uidDataSet) {
      if(row.isNull("LINE_NUM")){
        // A UID row takes the line number of the detail row that is current when it is posted.
        row.setBigDecimal("LINE_NUM", detailDataSet.getBigDecimal("LINE_NUM"));
      }
    }
  }

  /**
   * Returning null means no search is run when the number field is empty.
   */
  protected Object buildSearchKey() throws Exception {
    if (this.ckrNumField2.getText().length() > 0) {
      return new Object[] {ownerId, ckrNumField2.getText().trim()};
    } else {
      return null;
    }
  }

  /**
   * Delivery-note items are loaded once and cached until navigation clears them in afterNavigate.
   */
  private void validateProductInGdn(String prodCode) throws Exception {
    if (gdnItemRecords == null) {
      if (masterDataSet.isNull("GDN_NUM")) {
        gdnNumField.requestFocusInWindow();
        throw new Exception(MessageFormat.format(DataModel.getDefault().
            getSentence("MSG_FIELD_IS_REQUIRED"),
            DataModel.getDefault().getCaption("CKR.GDN_NUM")));
      }
      GoodsDeliveryNote gdn = (GoodsDeliveryNote)
            new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(
                GoodsDeliveryNote.class);
      VariantHolder gdnDetail = new VariantHolder();
      // Only slot 1 of the four record sets is filled in; the call returns the item lines there.
      gdnDetail.value = new TransientRecordSet[4];
      ( (TransientRecordSet[]) gdnDetail.value)[1] = new TransientRecordSet();
      VariantHolder msg = new VariantHolder();
      // If the fetch fails, gdnItemRecords stays null and the locate below throws a
      // NullPointerException.
      if (gdn.get(new Object[] {masterDataSet.getBigDecimal("UNIT_ID"),
                  masterDataSet.getString("GDN_NUM")}, gdnDetail, msg)) {
        gdnItemRecords = ( (RecordSet[]) gdnDetail.value)[1];
      }
    }
    // A negative index means the product is not on the delivery note.
    int row = gdnItemRecords.locate(0, "PROD_CODE", prodCode, 0);
    if (row < 0) {
      throw new Exception(MessageFormat.format(DataModel.getDefault().
          getSentence("MSG_PRODUCT_NOT_FOUND_IN_DOC"),
                                               DataModel.getDefault().
                                               getCaption("GDN"),
                                               masterDataSet.getString(
                                                   "GDN_NUM"),
                                               prodCode));
    }
  }

  private void sendProductEvent() {
    if (detailAssisInfoCheckBox.isSelected()) {
      HashMap info = new HashMap();
      // With auto refresh, info is sent for the whole style, color and edition; otherwise for the
      // single product.
      if (autoRefreshCheckBox.isSelected()) {
        info.put("PROD_CLS_ID", detailTdDataSet.getBigDecimal("PROD_CLS_ID"));
        info.put("COLOR_ID", detailTdDataSet.getBigDecimal("COLOR_ID"));
        info.put("EDITION", detailTdDataSet.getString("EDITION"));
      } else {
        info.put("PROD_ID", detailDataSet.getBigDecimal("PROD_ID"));
      }
      pssInfoPanel.sendEvent(info);
    }
  }

  private void syncUnitScope() {
    BigDecimal warehouseId = Global.UNKNOWN_ID;
    if (!masterDataSet.isNull("WAREH_ID")) {
      warehouseId = masterDataSet.getBigDecimal("WAREH_ID");
    }
    BigDecimal companyId = (BigDecimal)
        Consumer.getDefaultConsumer().getEnv("OWNER_ID");
    boolean unitScopeChanged = false;
    // The first call only seeds the scope with the company; later calls rebuild it only when the
    // warehouse has changed and scope mode is not "C".
    if (pssInfoPanel.getUnitScope().recordCount() == 0) {
      pssInfoPanel.addCompany(companyId);
      unitScopeChanged = true;
    } else {
      if (warehouseId.compareTo(lastWarehId) != 0 &&
          !scopeMode.equals("C")) {
        unitScopeChanged = true;
      }
    }
    if (unitScopeChanged) {
      pssInfoPanel.removeWarehouses(companyId);
      // Mode "W" always uses the document's warehouse, and mode "D" uses it only when one is set;
      // every other case falls back to all of the company's warehouses.
      if (scopeMode.equals("W") ||
          (scopeMode.equals("D") && !masterDataSet.isNull("WAREH_ID"))) {
        pssInfoPanel.addWarehouses(new BigDecimal[] {
                                   masterDataSet.getBigDecimal("WAREH_ID")});
      } else {
        pssInfoPanel.addWarehouses(companyId);
      }
      pssInfoPanel.refreshUnitScope();
      productInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
      productInputPanel.refreshUnitScope();
      productBxiInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
      productBxiInputPanel.refreshUnitScope();
      // A unit is set only when there is a current row, either existing or newly inserted, with a
      // warehouse.
      if ((!masterDataSet.isEmpty() || masterDataSet.isEditingNewRow()) &&
          !masterDataSet.isNull("WAREH_ID")) {
        pssInfoPanel.setUnitId(masterDataSet.getBigDecimal("WAREH_ID"));
        productInputPanel.setUnitId(masterDataSet.getBigDecimal("WAREH_ID"));
        productBxiInputPanel.setUnitId(masterDataSet.getBigDecimal("WAREH_ID"));
      }
    }
    // Recorded even when nothing was rebuilt, so the next call compares against the current
    // warehouse.
    lastWarehId = warehouseId;
  }

  @Override
  protected void afterNavigate() {
    super.afterNavigate();
    // Scope syncing is skipped while neither panel is visible.
    if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
      syncUnitScope();
    }
    // The cached delivery-note items belong to the previous document, so they are cleared after
    // every move.
    gdnItemRecords = null;
  }
}
