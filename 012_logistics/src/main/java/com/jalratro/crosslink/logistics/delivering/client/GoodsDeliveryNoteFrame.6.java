package com.jalratro.crosslink.logistics.delivering.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.clientutil.DocChecker;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.logistics.box.client.BoxHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.math.BigDecimal;
import java.util.Calendar;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class GoodsDeliveryNoteFrame
  extends MasterDetailFrame {
  private Record boxRecord = null;
  private String syncingColumnName = null;
  private Record productRecord = null;
  private boolean deleteSuppressed = false;
  private RecordSet boxDetailRecordSet = null;
  private StorageDataSet boxDataSet;
  private StorageDataSet uidDataSet;
  private ProductInputPanel productInputPanel;
  private JdbTable bxiTable;
  private JPanel boxPanel;
  private JdbTextField warehNumField;
  private JdbComboBox delivModeCombo;
  private JdbComboBox bxiEnabledCombo;
  private JdbComboBox boxReqdCombo;
  private JdbTextField srcDocNumField;
  private JdbComboBox srcDocTypeComboBox;
  private JdbTextField locField;
  private JdbTextField rcvWarehCodeField;
  private JdbTextField rcvUnitCodeField;
  private JLabel infoLabel;
  private JdbComboBox fsclDateAptdCombo;
  private JdbComboBox delivRsnCombo;
  private JdbComboBox rckReqdCombo;
  private JdbComboBox pickReqdCombo;
  private JdbComboBox boxSchdCombo;
  private JdbComboBox cnsnReqdCombo;
  private JdbComboBox vehReqdCombo;
  private JPanel deliverTabPanel;
  private JdbComboBox instStlCombo;
  private JdbTextField ttlRwdField;
  private TdDataSet bxiDataSet;
  private TdDataSet detailViewDataSet;
  private GdnControl control = new GdnControl();
  private JPanel bxiPanel;
  private JPanel locPanel;
  private String dataCollectorDevice = null;
  private String dataCollectorFormatDtl = null;
  private String bxiImportKey = null;
  private String boxImportKey = null;
  private boolean bxiUnitBindingFree = false;
  private boolean bxiUnitBindingVariable = false;
  private boolean freeProductBxiEnabled = true;
  private boolean detailStatusEnabled = true;
  private BoxNewAction boxNewAction = new BoxNewAction();
  private String cachedKey = null;
  private int defaultDaysInDocFilter = -1;
  private BxiNewAction bxiNewAction = new BxiNewAction();
  private DetailImportFromDcAction detailImportAction = new
      DetailImportFromDcAction();
  private BxiImportFromDcAction bxiImportAction = new BxiImportFromDcAction();
  private BoxImportFromDcAction boxImportAction = new BoxImportFromDcAction();

  @Override
  protected void showDetailStatus() {
    boolean visible = BoolStr.getBoolean(masterDataSet.getString(
        "BXI_ENABLED"));
    boolean util = BoolStr.getBoolean(masterDataSet.getString("BOX_SCHD"));
    boolean adopted = BoolStr.getBoolean(masterDataSet.getString("PICK_REQD"));
    boolean used = BoolStr.getBoolean(masterDataSet.getString("RCK_REQD"));
    boolean table = BoolStr.getBoolean(masterDataSet.getString("BOX_REQD"));
    // The UID detail is editable only when UID is adopted (or detail status is enabled) and no
    // bxi, box schedule, pick, rack or box requirement is active.
    boolean fullWidth = (BoolStr.getBoolean(masterDataSet.getString(
        "UID_ADOPTED")) || detailStatusEnabled) && (!visible && !util && !adopted &&
        !used && !table);
    // Bxi rows can be edited only when bxi is enabled and neither the UID view nor box scheduling
    // owns the data.
    boolean bxiEditable = !fullWidth && !util && visible;
    detailEditables.put(detailDataSet, !visible);
    detailEditables.put(bxiDataSet, bxiEditable);
    // When boxes are scheduled, content comes from box rows. Plain detail rows then cannot be
    // deleted or cleared by hand, which is why the two actions below are disabled.
    detailEditables.put(boxDataSet, util);
    detailEditables.put(uidDataSet, fullWidth);
    // The per-dataset editable flags must be in the map before the superclass applies them.
    super.showDetailStatus();
    productInputPanel.setUIDOpen(fullWidth);
    productInputPanel.setUIDOnly(fullWidth);

    if (util) {
      detailDeleteAction.setEnabled(false);
      detailClearAction.setEnabled(false);
    }

    // fullWidth is reused from here on as a plain flag. Each data-collector import is offered only
    // when new rows are allowed, a device is configured and the matching format or key is
    // non-empty.
    fullWidth = (detailNewAction.isEnabled() && dataCollectorDevice != null &&
                 dataCollectorDevice.length() > 0 &&
                 dataCollectorFormatDtl != null &&
                 dataCollectorFormatDtl.length() > 0);
    detailImportAction.setEnabled(!fullWidth);
    detailImportAction.setEnabled(fullWidth);

    fullWidth = (bxiNewAction.isEnabled() && dataCollectorDevice != null &&
                 dataCollectorDevice.length() > 0 && bxiImportKey != null &&
                 bxiImportKey.length() > 0);
    bxiImportAction.setEnabled(!fullWidth);
    bxiImportAction.setEnabled(fullWidth);

    fullWidth = (boxNewAction.isEnabled() && dataCollectorDevice != null &&
                 dataCollectorDevice.length() > 0 && boxImportKey != null &&
                 boxImportKey.length() > 0);
    boxImportAction.setEnabled(!fullWidth);
    boxImportAction.setEnabled(fullWidth);
  }

  protected void initializeFilter(DataSet dataSet) {
    // The filter is prefilled only when a positive day count is configured. "To" dates are set to
    // today. The DOC_DATE "from" date moves back n-1 days, so n = 7 covers seven days including
    // today.
    if (defaultDaysInDocFilter > 0) {
      Calendar calendar = Calendar.getInstance();
      String s1 = "DOC_DATE#TO_DATE";
      if (dataSet.hasColumn(s1) != null) {
        dataSet.setDate(s1, new java.sql.Date(calendar.getTimeInMillis()));
      }
      String s2 = "FSCL_DATE#TO_DATE";
      if (dataSet.hasColumn(s2) != null) {
        dataSet.setDate(s2, new java.sql.Date(calendar.getTimeInMillis()));
      }
      String s3 = "DOC_DATE#FROM_DATE";
      if (dataSet.hasColumn(s3) != null) {
        calendar.add(Calendar.DATE, -(defaultDaysInDocFilter - 1));
        dataSet.setDate(s3, new java.sql.Date(calendar.getTimeInMillis()));
      }
      String s4 = "FSCL_DATE#FROM_DATE";
      if (dataSet.hasColumn(s4) != null) {
        calendar.add(Calendar.DATE,
                     -(defaultDaysInDocFilter - 1));
        dataSet.setDate(s4,
                        new java.sql.Date(calendar.getTimeInMillis()));
      }
    }
  }

  protected void detailBatch() {
    RecordSet prodSet = ProductSelectDialog.select(this, null,
        true, false);

    if (prodSet != null) {
      // An untouched new row with no product is dropped instead of posted, so it does not fail
      // PROD_CODE validation. Any other pending edit is posted before the batch inserts.
      if (detailDataSet.isEditingNewRow() && detailDataSet.isNull("PROD_ID")) {
        detailDataSet.cancel();
      }
      else {
        detailDataSet.post();
      }

      for (int i = 0; i < prodSet.recordCount(); i++) {
        productRecord = prodSet.getRecord(i);

        // Each selected product becomes its own row with quantity 1. Prices are applied only while
        // the table shows detailViewDataSet.
        detailDataSet.insertRow(false);
        detailDataSet.setString("PROD_CODE", productRecord.getField("PROD_CODE").getString());
        if (detailTable.getDataSet() == detailViewDataSet) {
          try {
            applyPrices(detailDataSet, false, prodSet.getRecord(i).getField("PROD_CODE")
                        .getString());
          }
          catch (Exception ex) {
            // Any checked failure from pricing is rethrown unchecked, keeping only its message.
            throw new DataSetException(ex.getMessage());
          }
        }

        detailDataSet.setBigDecimal("QTY", BigDecimal.ONE);
        detailDataSet.post();
      }
    }
  }

  protected void prepareReport() {
    VariantHolder vh = new VariantHolder();

    // Printing is registered before the report is built. On refusal, the message that was returned
    // is raised so the report does not run.
    if (!DocPrintHelper.register("GDN",
                                 masterDataSet.getBigDecimal(
        "UNIT_ID"), masterDataSet.getString("GDN_NUM"), vh)) {
      throw new RuntimeException( (String) vh.value);
    }
  }

  protected Object buildReportDataSource(String reportTag) {
    // detailIndex in the report property is 1-based. For example, the value 2 selects
    // detailDataSets index 1.
    return detailDataSets.get(Integer.parseInt(ReportBuilder.getProperty("GDN",
        reportTag, "detailIndex")) - 1);
  }

  private String delivRsnPattern = "";
  private BigDecimal ownerId = (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID");
  
  @Override
  protected void validateMaster(ReadWriteRow masterRow, ReadRow oldMasterRow) throws
      Exception {
    super.validateMaster(masterRow, oldMasterRow);

    if (masterRow.getString("WAREH_NUM").length() == 0) {
      throw new ColumnRequiredException(masterRow.getColumn("WAREH_NUM"),
                                        warehNumField);
    }
    if (masterRow.getString("BXI_ENABLED").length() == 0) {
      throw new ColumnRequiredException(masterRow.getColumn("BXI_ENABLED"),
                                        bxiEnabledCombo);
    }
    if (masterRow.getString("BOX_REQD").length() == 0) {
      throw new ColumnRequiredException(masterRow.getColumn("BOX_REQD"),
                                        boxReqdCombo);
    }
    if (masterRow.getString("DELIV_MODE").length() == 0) {
      throw new ColumnRequiredException(masterRow.getColumn("DELIV_MODE"),
                                        delivModeCombo);
    }
    if (masterRow.getString("BOX_SCHD").length() == 0) {
      throw new ColumnRequiredException(masterRow.getColumn("BOX_SCHD"),
                                        boxSchdCombo);
    }
    if (masterRow.getString("PICK_REQD").length() == 0) {
      throw new ColumnRequiredException(masterRow.getColumn("PICK_REQD"),
                                        pickReqdCombo);
    }
    if (masterRow.getString("RCK_REQD").length() == 0) {
      throw new ColumnRequiredException(masterRow.getColumn("RCK_REQD"),
                                        rckReqdCombo);
    }
    if (masterRow.getString("VEH_REQD").length() == 0) {
      throw new ColumnRequiredException(masterRow.getColumn("VEH_REQD"),
                                        vehReqdCombo);
    }
    // Before throwing, the tab holding the missing field is selected so the focus target is
    // visible. The same pattern is used for every tab-scoped check below.
    if (BoolStr.getBoolean(masterDataSet.getString("LOC_ADOPTED")) &&
        masterDataSet.isNull("LOC_ID")) {
      if (detailPane.getSelectedComponent() != locPanel) {
        detailPane.setSelectedComponent(locPanel);
      }

      throw new ColumnRequiredException(masterRow.getColumn("LOC_NUM"),
                                        locField);
    }

    if (control.rcvUnitRequired && masterRow.isNull("RCV_UNIT_ID")) {
      if (detailPane.getSelectedComponent() != deliverTabPanel) {
        detailPane.setSelectedComponent(deliverTabPanel);
      }

      throw new ColumnRequiredException(masterRow.getColumn("RCV_UNIT_CODE"),
                                        rcvUnitCodeField);
    }
    if (control.rcvWarehRequired && masterRow.isNull("RCV_WAREH_ID")) {
      if (detailPane.getSelectedComponent() != deliverTabPanel) {
        detailPane.setSelectedComponent(deliverTabPanel);
      }

      throw new ColumnRequiredException(masterRow.getColumn("RCV_WAREH_CODE"),
                                        rcvWarehCodeField);
    }
    if (masterRow.getString("FSCL_DATE_APTD").length() == 0) {
      throw new ColumnRequiredException(masterRow.getColumn("FSCL_DATE_APTD"),
                                        fsclDateAptdCombo);
    }
    if (masterRow.getString("INST_STL").length() == 0) {
      throw new ColumnRequiredException(masterRow.getColumn("INST_STL"),
                                        instStlCombo);
    }
    if (masterRow.getString("CNSN_REQD").length() == 0) {
      throw new ColumnRequiredException(masterRow.getColumn("CNSN_REQD"),
                                        cnsnReqdCombo);
    }

    // If no fiscal delivery mode is given, it defaults to the delivery mode.
    if (masterRow.getString("FSCL_DELIV_MODE").length() == 0) {
      masterRow.setString("FSCL_DELIV_MODE", masterRow.getString("DELIV_MODE"));
    }

    String mode = masterRow.getString("DELIV_MODE");
    // Modes OTHR, DIPR and DISL need no source document. Every other mode needs both a type and a
    // number.
    if (!mode.equals("OTHR") && !mode.equals("DIPR") && !mode.equals("DISL")) {
      if (masterRow.getString("SRC_DOC_TYPE").length() == 0) {
        throw new ColumnRequiredException(masterRow.getColumn("SRC_DOC_TYPE"),
                                          srcDocTypeComboBox);
      }
      if (masterRow.getString("SRC_DOC_TYPE").length() != 0 &&
          masterRow.getString("SRC_DOC_NUM").length() == 0) {
        throw new ColumnRequiredException(masterRow.getColumn("SRC_DOC_NUM"),
                                          srcDocNumField);
      }
    }

    if (control.manualReworkRequired && masterRow.isNull("TTL_RWD")) {
      throw new ColumnRequiredException(masterRow.getColumn("TTL_RWD"),
                                        ttlRwdField);
    }
    
    // delivery reason
    
    PatternedCodeTable delivRsnCodeTable = new PatternedCodeTable(delivRsnPattern);
    // The reason is required only when the pattern table maps the delivery mode to a true value.
    // An unmatched mode gives null, which counts as not required.
    boolean delivRsnRequired = BoolStr.getBoolean(delivRsnCodeTable.get(new String[]{masterRow.getString("DELIV_MODE")}, null));
    if (delivRsnRequired && masterRow.getString("DELIV_RSN").length() == 0) {
      throw new ColumnRequiredException(masterRow.getColumn("DELIV_RSN"),
          delivRsnCombo);
    }
  }

  protected void validateDetail(final DataSet dataSet,
                                final ReadWriteRow detailRow, ReadRow oldDetailRow) throws
      Exception {
    if (dataSet == detailDataSet) {
      if (detailRow.getString("PROD_CODE").length() == 0) {
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }

        throw new ColumnRequiredException(detailRow.getColumn("PROD_CODE"),
                                          detailTable);
      }
      if (detailRow.isNull("UNIT_PRICE")) {
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }

        throw new ColumnRequiredException(detailRow.getColumn("UNIT_PRICE"),
                                          detailTable);
      }
      if (detailRow.isNull("DISC_RATE")) {
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }

        throw new ColumnRequiredException(detailRow.getColumn("DISC_RATE"),
                                          detailTable);
      }
      if (detailRow.isNull("TAX_RATE")) {
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }

        throw new ColumnRequiredException(detailRow.getColumn("TAX_RATE"),
                                          detailTable);
      }
      if (detailRow.isNull("QTY")) {
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }
        throw new ColumnRequiredException(detailRow.getColumn("QTY"),
                                          detailTable);
      }
      // With no source document, the expected quantity follows the entered quantity. With one, an
      // absent expectation is stored as zero rather than null.
      if (masterDataSet.getString("SRC_DOC_NUM").length() == 0) {
        detailRow.setBigDecimal("EXPD_QTY", detailRow.getBigDecimal("QTY"));
      }
      else if (detailRow.isNull("EXPD_QTY")) {
        detailRow.setBigDecimal("EXPD_QTY", BigDecimal.ZERO);
      }
      // New rows always get the next line number after MAX_LINE_NUM, even if they already carry
      // one, such as a copied row. This keeps line numbers unique within the dataset.
      if (detailRow.isNull("LINE_NUM") || dataSet.isEditingNewRow()) {
        detailRow.setBigDecimal("LINE_NUM",
                                dataSet.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
      }
      // Unlike LINE_NUM, ROW_NUM is assigned only when it is missing, so an existing value
      // survives edits and inserts.
      if (detailRow.isNull("ROW_NUM")){
          detailRow.setBigDecimal("ROW_NUM",
                                  dataSet.getBigDecimal("MAX_ROW_NUM").add(BigDecimal.ONE));
      }

      DocChecker.validatePrice(detailRow, null);
    }
    else if (dataSet == bxiDataSet) {
      if (detailRow.getString("PROD_CLS_CODE").length() == 0) {
        if (detailPane.getSelectedComponent() != bxiPanel) {
          detailPane.setSelectedComponent(bxiPanel);
        }

        throw new ColumnRequiredException(detailRow.getColumn("PROD_CLS_CODE"),
                                          bxiTable);
      }
      if (detailRow.isNull("COLOR_ID")) {
        if (detailPane.getSelectedComponent() != bxiPanel) {
          detailPane.setSelectedComponent(bxiPanel);
        }

        throw new ColumnRequiredException(detailRow.getColumn("COLOR_CODE"),
                                          bxiTable);
      }
      if(detailRow.isNull("UNIT_PRICE")){
          if (detailPane.getSelectedComponent() != bxiPanel) {
            detailPane.setSelectedComponent(bxiPanel);
          }

          throw new ColumnRequiredException(detailRow.getColumn("UNIT_PRICE"),
                                            bxiTable);
      }
      if (detailRow.isNull("DISC_RATE")) {
        if (detailPane.getSelectedComponent() != bxiPanel) {
          detailPane.setSelectedComponent(bxiPanel);
        }

        throw new ColumnRequiredException(detailRow.getColumn("DISC_RATE"),
                                          bxiTable);
      }
      if (detailRow.isNull("TAX_RATE")) {
        if (detailPane.getSelectedComponent() != bxiPanel) {
          detailPane.setSelectedComponent(bxiPanel);
        }

        throw new ColumnRequiredException(detailRow.getColumn("TAX_RATE"),
                                          bxiTable);
      }
      if (detailRow.isNull("BOX")) {
        if (detailPane.getSelectedComponent() != bxiPanel) {
          detailPane.setSelectedComponent(bxiPanel);
        }

        throw new ColumnRequiredException(detailRow.getColumn("BOX"), bxiTable);
      }
      if (masterDataSet.getString("SRC_DOC_NUM").length() == 0) {
        detailRow.setBigDecimal("EXPD_BOX", detailRow.getBigDecimal("BOX"));
      }
      else if (detailRow.isNull("EXPD_BOX")) {
        detailRow.setBigDecimal("EXPD_BOX", BigDecimal.ZERO);
      }
      if (detailRow.isNull("LINE_NUM") || dataSet.isEditingNewRow()) {
        detailRow.setBigDecimal("LINE_NUM",
                                dataSet.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
      }
      // If free products are not allowed in bxi rows, each row must reference a SAT_ID.
      if (!freeProductBxiEnabled && detailRow.isNull("SAT_ID")) {
        throw new ColumnRequiredException(detailRow.getColumn("SAT_NUM"),
                                          bxiTable);
      }
      String eigenString = detailRow.getString("EGN_STR");
      // Rows without a SAT_ID build the string from their per-spec QTY values. Rows with one reuse
      // the stored string without its owner, so the owner can be bound again below.
      eigenString = detailRow.isNull("SAT_ID")
          ? SpecHelper.calculateEigenString(detailRow, "SPEC_GRP_ID",
                                            "QTY")
          : SpecHelper.stripEigenStringOwner(detailRow.getString("EGN_STR"));
      // An empty string means no quantity was entered for any spec.
      if (eigenString.length() == 0) {
        if (detailPane.getSelectedComponent() != bxiPanel) {
          detailPane.setSelectedComponent(bxiPanel);
        }

        throw new ColumnRequiredException(detailRow.getColumn("EGN_STR"),
                                          bxiTable);
      }
      // UNIT_QTY takes the row's QTY$SUM total before the owner-binding checks, because
      // checkFreeBxi reads it.
      detailRow.setBigDecimal("UNIT_QTY", detailRow.getBigDecimal("QTY$SUM"));
      if ( (detailRow.isNull("BLK_SPEC_ID"))) {
        // Attach BXI owner ID under certain circumstances.
        BigDecimal bxiOwnerId = SpecHelper.getEigenStringOwner(detailRow.
            getString("EGN_STR"));
        // The string's existing owner is kept when there is no cached key, when the key is N, or
        // when the key is S and the owner differs from the current owner. Otherwise, the rules
        // below apply.
        if (bxiOwnerId != null && (cachedKey == null || cachedKey.equalsIgnoreCase("N") ||
                                   cachedKey.equalsIgnoreCase("S") &&
                                   bxiOwnerId.compareTo(ownerId) != 0)) {
          eigenString = SpecHelper.bindEigenStringOwner(eigenString, bxiOwnerId);
        }
        else if (detailRow.isNull("SAT_ID")) {
          // Free bxi rows (no SAT_ID) are checked by unit quantity. They are bound to the current
          // owner only when variable binding is on.
          SpecHelper.checkFreeBxi(detailRow.getBigDecimal("UNIT_QTY"));
          if (bxiUnitBindingVariable) {
            eigenString = SpecHelper.bindEigenStringOwner(eigenString, ownerId);
          }
        }
        else if (bxiUnitBindingFree) {
          eigenString = SpecHelper.bindEigenStringOwner(eigenString, ownerId);
        }

        detailRow.setString("EGN_STR", eigenString);
        DocChecker.validatePrice(detailRow, null);
      }
    }
    else if (dataSet == boxDataSet) {
      if (detailRow.isNull("BOX_CODE")) {
        if (detailPane.getSelectedComponent() != boxPanel) {
          detailPane.setSelectedComponent(boxPanel);
        }

        throw new ColumnRequiredException(detailRow.getColumn("BOX_CODE"),
                                          bxiTable);
      }
      if (detailRow.isNull("LINE_NUM") || dataSet.isEditingNewRow()) {
        detailRow.setBigDecimal("LINE_NUM",
                                dataSet.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
      }

      // The BoxHelper fill-ins add and remove bxi and detail rows. deleteSuppressed stays true for
      // the whole call so row deletions made by these helpers can be told apart from user
      // deletions. It is reset in finally even if a helper throws.
      deleteSuppressed = true;
      try {
        // A new box row (no old row) only adds its contents. An edited row first takes out what
        // the old BOX_CODE contributed (flag true) and then adds the current contents. This stops
        // the quantities from being counted twice.
        if (oldDetailRow == null) {
          if (BoolStr.getBoolean(detailRow.getString("BXI_ENABLED"))) {
            BoxHelper.fillInBxi(boxRecord, false, bxiDataSet,
                                                "BOX", null, null, null, null);
          }

          BoxHelper.fillInDetail(
              boxDetailRecordSet, false, detailDataSet, "QTY", null, null, null,
              null);
        }
        else {
          // The old row's BXI_ENABLED decides whether bxi rows are taken out, because the flag may
          // have changed during the edit.
          if (BoolStr.getBoolean(oldDetailRow.getString("BXI_ENABLED"))) {
            BoxHelper.fillInBxi(oldDetailRow.getString("BOX_CODE"), true,
                                                bxiDataSet, "BOX", null, null, null, null);
          }

          BoxHelper.fillInDetail(oldDetailRow.getString("BOX_CODE"), true,
                                             detailDataSet, "QTY", null, null, null,
                                             null);

          if (BoolStr.getBoolean(detailRow.getString("BXI_ENABLED"))) {

            BoxHelper.fillInBxi(boxRecord, false, bxiDataSet,
                                                "BOX", null, null, null, null);

          }

          BoxHelper.fillInDetail(
              boxDetailRecordSet, false, detailDataSet, "QTY", null, null, null,
              null);
        }
      }
      finally {
        deleteSuppressed = false;
      }

      // Box rows always expect exactly the boxes entered, even when a source document is set.
      detailRow.setBigDecimal("EXPD_BOX", detailRow.getBigDecimal("BOX"));
    }
  }

  private void recalcPrices(Column column) {
    if (syncingColumnName != null) {
      return;
    }
    // A non-null syncingColumnName means a recalculation is already running, so the writes below,
    // which fire column change events again, return at once instead of recursing between the price
    // columns.
    syncingColumnName = column.getColumnName();
    try {
      DataSet dataSet = column.getDataSet();
      if (syncingColumnName.equals("UNIT_PRICE") ||
          syncingColumnName.equals("DISC_RATE")) {
        if (dataSet.isNull("UNIT_PRICE") || dataSet.isNull("DISC_RATE")) {
          dataSet.setAssignedNull("FNL_PRICE");
        }
        else {
          // FNL_PRICE = UNIT_PRICE × DISC_RATE, kept to 4 decimals with half-up rounding. For
          // example, 199.99 × 0.85 = 169.9915, which is stored as 169.9915.
          dataSet.setBigDecimal("FNL_PRICE",
                                dataSet.getBigDecimal("UNIT_PRICE")
                                .multiply(dataSet.getBigDecimal("DISC_RATE"))
                                .setScale(4, BigDecimal.ROUND_HALF_UP));
        }
      }
      else {
        // Clearing the final price also clears both of its sources, so the three price columns
        // never hold a partial set.
        if (dataSet.isNull("FNL_PRICE")) {
          dataSet.setAssignedNull("UNIT_PRICE");
          dataSet.setAssignedNull("DISC_RATE");
        }
        else if (dataSet.isNull("UNIT_PRICE") ||
                 dataSet.getBigDecimal("UNIT_PRICE").doubleValue() == 0) {
          dataSet.setBigDecimal("UNIT_PRICE", dataSet.getBigDecimal("FNL_PRICE"));
          dataSet.setBigDecimal("DISC_RATE", new BigDecimal(1));
        }
        else {
          // This derives the rate back from the final price, to 4 decimals. For example, 169.99 /
          // 199.99 = 0.84999…, which is stored as 0.8500.
          dataSet.setBigDecimal("DISC_RATE",
                                dataSet.getBigDecimal("FNL_PRICE")
                                .divide(dataSet.getBigDecimal("UNIT_PRICE"),
                                        4, BigDecimal.ROUND_HALF_UP));
        }
      }
    }
    finally {
      // This is cleared in finally so a failed write cannot leave later edits ignored for good.
      syncingColumnName = null;
    }
  }

}
