package com.jalratro.crosslink.logistics.receiving.client;

import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.logistics.receiving.intf.GoodsReceiptNote;
import com.jalratro.crosslink.logistics.receiving.intf.ReceivingReport;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ReceivingReportFrame extends MasterDetailFrame {
  private JdbTextField grnNumField;

  private ProductInputPanel productInputPanel;

  private ProductBxiInputPanel productBxiInputPanel;

  private PssInfoPanel pssInfoPanel;

  private JLabel infoLabel2;

  private JdbLabel infoLabel;

  private JPanel boxPanel2;

  private TdDataSet boxDataSet1;

  private JTextField rcrNumField;

  private JCheckBox uidEnabledCheckBox;

  private TdDataSet boxDataSet3;

  private StorageDataSet boxDataSet2;

  private StorageDataSet filterDataSet;

  private StorageDataSet assisDataSet;

  private RecordSet grnRecordSet = null;

  private RecordSet grnItems = null;

  private RecordSet boxRecordSet2 = null;

  private RecordSet cachedRecordSet1 = null;
  
  private RecordSet bxiRecords = null;
  
  private RecordSet boxRecords = null;

  private Record prodRecord = null;

  private boolean clearing = false;

  private boolean acptBoxOverrideAllowed = Boolean.FALSE.booleanValue();
  
  private boolean acceptanceFirstReturnFlowEnabled = Boolean.FALSE.booleanValue();

  private boolean showAllLines = Boolean.FALSE.booleanValue();

  private boolean keepZeroRows = Boolean.FALSE.booleanValue();

  private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
      .getEnv("OWNER_ID");

  private int dateRangeDays = -1;

  /**
   * Moves a received item between the accepted and not-accepted sides: box-level totals in
   * boxDataSet1, per-spec rows in boxDataSet2, then quantities in detailDataSet. value is the new
   * ACCEPTED flag; when boxModeOnly is true only the detail row for the item's PROD_CODE is
   * adjusted by its QTY.
   */
  private void applyAcceptance(Variant value, Column column, boolean boxModeOnly)
      throws Exception {
    // Maps PROD_CODE to the quantity moved, so each detail row is adjusted once after all specs
    // are processed.
    HashMap move2Accepted = new HashMap();
    DataSet acceptedDataSet = column.getDataSet();

    boolean ok = BoolStr.getBoolean(value.getString());
    if (!boxModeOnly) {
      BigDecimal rcvBox = acceptedDataSet.getBigDecimal("BOX");
      String acptClsCode = acceptedDataSet.getString("PROD_CLS_CODE");
      BigDecimal acptClsId = acceptedDataSet.getBigDecimal("PROD_CLS_ID");
      BigDecimal acptColorId = acceptedDataSet.getBigDecimal("COLOR_ID");
      String acptColorCode = acceptedDataSet.getString("COLOR_CODE");
      String acptEdition = acceptedDataSet.getString("EDITION");
      String acptEigenStr = acceptedDataSet.getString("EGN_STR");
      // The box summary is keyed by codes and the eigen string, while boxDataSet2 below is keyed
      // by ids and spec; both keys must stay in step with the columns those data sets are filled
      // with.
      DataRow keyRow = new DataRow(boxDataSet1, new String[] {"PROD_CLS_CODE", "COLOR_CODE", "EDITION", "EGN_STR"});
      keyRow.setString("PROD_CLS_CODE", acptClsCode);
      keyRow.setString("COLOR_CODE", acptColorCode);
      keyRow.setString("EDITION", acptEdition);
      keyRow.setString("EGN_STR", acptEigenStr);
      // Option 32 is passed to every locate in this class; a match adjusts ACPT_BOX by the whole
      // BOX count of the row, a miss adds a new summary row that only carries RCV_BOX.
      if (boxDataSet1.locate(keyRow, 32)) {
        boxDataSet1.editRow();
        if (ok) {
          boxDataSet1.setBigDecimal("ACPT_BOX", boxDataSet1.getBigDecimal("ACPT_BOX").add(rcvBox));
        } else {
          boxDataSet1.setBigDecimal("ACPT_BOX", boxDataSet1.getBigDecimal("ACPT_BOX").subtract(rcvBox));
        }
      } else {
        boxDataSet1.insertRow(false);
        boxDataSet1.setString("PROD_CLS_CODE", acptClsCode);
        boxDataSet1.setString("COLOR_CODE", acptColorCode);
        boxDataSet1.setString("EDITION", acptEdition);
        boxDataSet1.setString("SAT_NUM", acceptedDataSet.getString("SAT_NUM"));
        boxDataSet1.setBigDecimal("RCV_BOX", rcvBox);
      }
      boxDataSet1.post();
      // Each entry of the split eigen string is used as [spec id, pieces per box]; for example BOX
      // 3 with a spec of 2 per box moves 6 pieces.
      BigDecimal[][] acptSpecs = SpecHelper.splitEigenString(acceptedDataSet.getString("EGN_STR"));
      DataRow keyRow2 = new DataRow(boxDataSet2, new String[] {"PROD_CLS_ID", "COLOR_ID", "EDITION", "SPEC_ID", "ACCEPTED"});
      keyRow2.setBigDecimal("PROD_CLS_ID", acptClsId);
      keyRow2.setBigDecimal("COLOR_ID", acptColorId);
      keyRow2.setString("EDITION", acptEdition);
      // The search is for the row still in the opposite state, since that is the row being
      // flipped.
      keyRow2.setString("ACCEPTED", BoolStr.getString(ok ? false : true));
      for (int n = 0; n < acptSpecs.length; n++) {
        keyRow2.setBigDecimal("SPEC_ID", acptSpecs[n][0]);
        if (boxDataSet2.locate(keyRow2, 32)) {
          move2Accepted.put(boxDataSet2.getString("PROD_CODE"),
              rcvBox.multiply(acptSpecs[n][1]));
          boxDataSet2.editRow();
          // clearing is raised around the flag change so listeners that check it skip their own
          // handling of this edit, and the finally clause lowers it even if setString fails.
          try {
            clearing = true;
            boxDataSet2.setString("ACCEPTED", BoolStr.getString(ok));
          } finally {
            clearing = false;
          }
          boxDataSet2.post();
        } else {
          // With no opposite-state row for this spec, the spec quantities are rebuilt from the
          // accepted row itself, adding its box count.
          updateSpecQuantities(acceptedDataSet, true, rcvBox);
        }
      }
    } else {
      move2Accepted.put(acceptedDataSet.getString("PROD_CODE"),
          acceptedDataSet.getBigDecimal("QTY"));
    }
    // Applies the collected quantities; an unknown PROD_CODE becomes a new detail row counted as
    // received rather than accepted.
    DataRow keyRow = new DataRow(detailDataSet, new String[] {"PROD_CODE"});
    for (Iterator it = move2Accepted.keySet().iterator(); it.hasNext();) {
      String prodCode = (String) it.next();
      keyRow.setString("PROD_CODE", prodCode);
      if (detailDataSet.locate(keyRow, 32)) {
        detailDataSet.editRow();
        if (ok) {
          detailDataSet.setBigDecimal("ACPT_QTY", detailDataSet.getBigDecimal(
              "ACPT_QTY").add((BigDecimal) move2Accepted.get(prodCode)));
        } else {
          detailDataSet.setBigDecimal("ACPT_QTY", detailDataSet.getBigDecimal(
              "ACPT_QTY").subtract((BigDecimal) move2Accepted.get(prodCode)));
        }
      } else {
        detailDataSet.insertRow(false);
        detailDataSet.setString("PROD_CODE", prodCode);
        detailDataSet.setBigDecimal("RCV_QTY", (BigDecimal) move2Accepted
            .get(prodCode));
      }
      detailDataSet.post();
    }
  }

  /**
   * After moving to another report, rebuilds the filter and assistant copies of the box data when
   * acceptance per box may be overridden, then syncs the UID check box.
   */
  protected void afterNavigate() {
    super.afterNavigate();

    if (acptBoxOverrideAllowed) {
      try {
        // showAllLines is raised while clearing so the refilter exposes every row and
        // deleteAllRows removes all of them, not only the visible ones.
        showAllLines = true;
        filterDataSet.refilter();
        filterDataSet.deleteAllRows();
        filterDataSet.post();
      } finally {
        showAllLines = Boolean.FALSE.booleanValue();
      }
      boxDataSet2.first();
      // Copies every boxDataSet2 row; next() is skipped on the last pass so the cursor stays on
      // the final row.
      for (int i = 0; i < boxDataSet2.rowCount(); i++) {
        filterDataSet.insertRow(false);
        filterDataSet.setBigDecimal("LINE_NUM", boxDataSet2.getBigDecimal("LINE_NUM"));
        filterDataSet.setBigDecimal("ITEM_NUM", boxDataSet2.getBigDecimal("ITEM_NUM"));
        filterDataSet.setString("ACCEPTED", boxDataSet2.getString("ACCEPTED"));
        filterDataSet.setString("DMG_TYPE", boxDataSet2.getString("DMG_TYPE"));
        filterDataSet.setString("DMG_RSN", boxDataSet2.getString("DMG_RSN"));
        filterDataSet.setBigDecimal("QTY", boxDataSet2.getBigDecimal("QTY"));
        filterDataSet.setString("REMARKS", boxDataSet2.getString("REMARKS"));
        filterDataSet.post();
        if (i < (boxDataSet2.rowCount() - 1)) {
          boxDataSet2.next();
        }
      }
        // The assistant copy is rebuilt only when boxDataSet3 is open and has rows, otherwise it
        // keeps its previous content.
        if (boxDataSet3.isOpen() && boxDataSet3.rowCount() > 0) {
          try {
            showAllLines = true;
            assisDataSet.refilter();
            assisDataSet.deleteAllRows();
            assisDataSet.post();
          } finally {
            showAllLines = Boolean.FALSE.booleanValue();
          }
          boxDataSet3.first();
          for (int i = 0; i < boxDataSet3.rowCount(); i++) {
            assisDataSet.insertRow(false);
            assisDataSet.setBigDecimal("LINE_NUM", boxDataSet3.getBigDecimal("LINE_NUM"));
            assisDataSet.setBigDecimal("ITEM_NUM", boxDataSet3.getBigDecimal("ITEM_NUM"));
            assisDataSet.setString("ACCEPTED", boxDataSet3.getString("ACCEPTED"));
            assisDataSet.setString("DMG_TYPE", boxDataSet3.getString("DMG_TYPE"));
            assisDataSet.setString("DMG_RSN", boxDataSet3.getString("DMG_RSN"));
            assisDataSet.setBigDecimal("BOX", boxDataSet3.getBigDecimal("BOX"));
            assisDataSet.setString("REMARKS", boxDataSet3.getString("REMARKS"));
            assisDataSet.post();
            if (i < (boxDataSet3.rowCount() - 1)) {
              boxDataSet3.next();
            }
          }
        }
    }

    // clearing suppresses the check box listener so the programmatic selection is not treated as a
    // user edit; setModified(false) then clears any change flag raised during the rebuild.
    clearing = true;
    try {
      if (BoolStr.getBoolean(masterDataSet.getString("ACPT_UID_REQD"))) {
        uidEnabledCheckBox.setSelected(true);
      } else {
        uidEnabledCheckBox.setSelected(false);
      }
    } finally {
      clearing = false;
    }
    setModified(false);
  }

  /**
   * For box-entry reports (BXI_ENABLED set, BOX_SCHD not) the detail lines are rebuilt from
   * boxDataSet1 before saving. Always returns true.
   */
  protected boolean beforeSave() {
    if (!acptBoxOverrideAllowed) {
      boolean isBxiEnabled = BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"));
      boolean isBoxSchd = BoolStr.getBoolean(masterDataSet.getString("BOX_SCHD"));
      if (isBxiEnabled && !isBoxSchd) {
        boolean autoInitial = true;
        // Status bit 2 is tested to read the original BXI_ENABLED; if box entry was already on,
        // pending detail changes are reset, otherwise the old item lines are all deleted before
        // the merge.
        if ((masterDataSet.getStatus() & 2) != 0) {
          DataRow origRow = new DataRow(masterDataSet);
          masterDataSet.getOriginalRow(masterDataSet, origRow);
          autoInitial = BoolStr.getBoolean(origRow.getString("BXI_ENABLED"));
        }
        if (autoInitial) {
          detailDataSet.reset();
        } else {
          detailDataSet.deleteAllRows();
        }
        HashMap dcMap = new HashMap();
        // The merge writes box LINE_NUM into the detail ROW_NUM column.
        dcMap.put("LINE_NUM", "ROW_NUM");
        try {
          // keepZeroRows is held during the merge so rows whose quantities net to zero are not
          // filtered away; it is always lowered afterwards.
          keepZeroRows = true;
          DataSetHelper.mergeTdDeltaToDataSet(boxDataSet1,
              new String[] {"QTY"},
              new String[] {"RCV_BOX", "ACPT_BOX", "REJ_BOX"}, detailDataSet,
              new String[] {"PROD_CLS_ID", "COLOR_ID", "SPEC_ID", "EDITION"},
              new String[] {"PROD_ID", "PROD_CODE"}, new String[] {"RCV_QTY",
                  "ACPT_QTY", "REJ_QTY"}, dcMap);
        } finally {
          keepZeroRows = Boolean.FALSE.booleanValue();
        }
      }
    }
    return true;
  }

  /**
   * Presets the document date filter to the last dateRangeDays days ending today when the setting
   * is positive. With 7 days, FROM_DATE is today minus 6, so today counts as one of the seven.
   */
  protected void initializeFilter(DataSet filterSet) {
    if (dateRangeDays > 0) {
      Calendar c = Calendar.getInstance();
      String lastDateCol = "DOC_DATE#TO_DATE";
      if (filterSet.hasColumn(lastDateCol) != null)
        filterSet.setDate(lastDateCol, new java.sql.Date(c.getTimeInMillis()));
      String firstDateCol = "DOC_DATE#FROM_DATE";
      if (filterSet.hasColumn(firstDateCol) != null) {
        c.add(Calendar.DAY_OF_MONTH, -(dateRangeDays - 1));
        filterSet.setDate(firstDateCol, new java.sql.Date(c
            .getTimeInMillis()));
      }
    }
  }

  /**
   * A typed report number searches within the owner's unit; the check uses the untrimmed text, so
   * blanks alone still produce a key.
   */
  protected Object buildSearchKey() throws Exception {
    if (rcrNumField.getText().length() > 0) {
      return new Object[] {ownerId, rcrNumField.getText().trim()};
    }
    return null;
  }

  /**
   * Adds to boxDataSet2 per-spec quantities for one box row. A null boxCount uses the row's own
   * BOX, negated when inc is false; a given boxCount is used as is, whatever inc says.
   */
  private void updateSpecQuantities(DataSet specIdDataSet, boolean inc,
      BigDecimal boxCount) throws Exception {
    BigDecimal[][] specs = SpecHelper.splitEigenString(specIdDataSet
        .getString("EGN_STR"));
    DataRow keyRow = new DataRow(boxDataSet2, new String[] {"PROD_CLS_ID",
        "COLOR_ID", "EDITION", "SPEC_ID", "ACCEPTED"});
    BigDecimal prodClsId = specIdDataSet.getBigDecimal("PROD_CLS_ID");
    String prodClsCode = specIdDataSet.getString("PROD_CLS_CODE");
    BigDecimal colorId = specIdDataSet.getBigDecimal("COLOR_ID");
    String edition = specIdDataSet.getString("EDITION");
    String accepted = specIdDataSet.getString("ACCEPTED");
    keyRow.setBigDecimal("PROD_CLS_ID", prodClsId);
    keyRow.setBigDecimal("COLOR_ID", colorId);
    keyRow.setString("EDITION", edition);
    keyRow.setString("ACCEPTED", accepted);
    VariantHolder prodId = new VariantHolder();
    VariantHolder errText = new VariantHolder();

    Object[] productKey = new Object[4];
    productKey[0] = prodClsCode;
    productKey[3] = edition;
    BigDecimal countFactor;
    if (boxCount == null) {
      countFactor = inc ? specIdDataSet.getBigDecimal("BOX") : specIdDataSet.getBigDecimal("BOX").negate();
    } else {
      countFactor = boxCount;
    }
    for (int n = 0; n < specs.length; n++) {
      keyRow.setBigDecimal("SPEC_ID", specs[n][0]);
      if (boxDataSet2.locate(keyRow, 32)) {
        boxDataSet2.editRow();
        boxDataSet2.setBigDecimal("QTY", boxDataSet2.getBigDecimal("QTY").add(
            countFactor.multiply(specs[n][1])));
        // A row whose quantity truncates to integer zero is deleted instead of posted, so
        // fractional remainders below one also drop the row.
        if (boxDataSet2.getBigDecimal("QTY").intValue() == 0) {
          boxDataSet2.deleteRow();
        } else {
          boxDataSet2.post();
        }
      } else {
        boxDataSet2.insertRow(false);
        boxDataSet2.setString("PROD_CLS_CODE", prodClsCode);
        boxDataSet2.setString("EDITION", edition);
        boxDataSet2.setBigDecimal("COLOR_ID", colorId);
        boxDataSet2.setBigDecimal("SPEC_ID", specs[n][0]);
        boxDataSet2.setString("ACCEPTED", accepted);
        boxDataSet2.setString("DMG_TYPE", specIdDataSet.getString("DMG_TYPE"));
        boxDataSet2.setString("DMG_RSN", specIdDataSet.getString("DMG_RSN"));
        prodId.value = new TransientRecordSet();
        // COLOR_CODE and SPEC_NUM are read back from the freshly inserted row, so they must be
        // filled there by lookups on COLOR_ID and SPEC_ID; the spec part of the product key is
        // prefixed with "#".
        productKey[1] = boxDataSet2.getString("COLOR_CODE");
        productKey[2] = "#"+boxDataSet2.getString("SPEC_NUM");
        try {
          if (ProductHelper.getByNumber(productKey, false, null, prodId,
              errText)) {
            prodRecord = ((RecordSet) prodId.value).getRecord(0);
            boxDataSet2.setString("PROD_CODE", prodRecord.getField(
                "PROD_CODE").getString());
          } else {
            throw new Exception((String) errText.value);
          }
        } catch (Exception e) {
          throw new DataSetException(e.getMessage());
        }
        boxDataSet2.setBigDecimal("QTY", countFactor.multiply(specs[n][1]));
        boxDataSet2.post();
      }
    }
  }

  /**
   * Deletion is allowed only in progress PG or CN and when not suspended.
   */
  protected boolean canDeleteRow() {
    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(masterDataSet
        .getString("SUSPENDED"));
    if (!(progress.equals("PG") || progress.equals("CN")) || suspended) {
      return Boolean.FALSE.booleanValue();
    }
    return true;
  }

  /**
   * Editing is allowed only in progress PG and when not suspended.
   */
  protected boolean canModifyRow() {
    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(masterDataSet
        .getString("SUSPENDED"));
    if (!progress.equals("PG") || suspended) {
      return Boolean.FALSE.booleanValue();
    }
    return true;
  }

  protected void checkPrivileges() throws Exception {
    VariantHolder errText = new VariantHolder();

    canView = SysUserPaHelper.validate(null, "RECEIVING_REPORT_VIEW",
        Global.UNKNOWN_ID, errText);

    canInsert = SysUserPaHelper.validate(null, "RECEIVING_REPORT_ADD",
        Global.UNKNOWN_ID, errText);

    canModify = SysUserPaHelper.validate(null, "RECEIVING_REPORT_MODIFY",
        Global.UNKNOWN_ID, errText);

    canDelete = SysUserPaHelper.validate(null, "RECEIVING_REPORT_DELETE",
        Global.UNKNOWN_ID, errText);
  }

  /**
   * Caches the receipt note by unit id and GRN number; a missing or "*" number clears the cache,
   * and a fetch happens only when the key differs from the cached header.
   */
  private void loadGoodsReceipt(Object unitGrnNum) throws Exception {
    BigDecimal unitId = (BigDecimal) ((Object[]) unitGrnNum)[0];
    String grnNum = (String) ((Object[]) unitGrnNum)[1];
    if (grnNum == null || grnNum.equals("*")) {
      grnRecordSet = null;
      grnItems = null;
      boxRecordSet2 = null;
    } else if (grnRecordSet == null
        || grnRecordSet.getRecord(0).getField("UNIT_ID").getNumber().compareTo(unitId) != 0
        || !grnRecordSet.getRecord(0).getField("GRN_NUM").getString().equals(
            grnNum)) {
      GoodsReceiptNote grnSession = (GoodsReceiptNote) new RMIProxy(Consumer
          .getDefaultConsumer().getSession())
          .newStub(GoodsReceiptNote.class);
      VariantHolder recordSets = new VariantHolder();
      // The fourth slot is left null, so that record set is not requested.
      recordSets.value = new TransientRecordSet[] {new TransientRecordSet(),
          new TransientRecordSet(), new TransientRecordSet(), null};
      VariantHolder errText = new VariantHolder();
      if (grnSession.get(unitGrnNum, recordSets, errText)) {
        grnRecordSet = ((RecordSet[]) recordSets.value)[0];
        grnItems = ((RecordSet[]) recordSets.value)[1];
        boxRecordSet2 = ((RecordSet[]) recordSets.value)[2];
      } else {
        throw new RemoteException((String) errText.value);
      }
    }
  }

  /**
   * Unlike the receipt note, tasks are fetched again on every call with a real GRN number.
   */
  private void loadTasks(Object unitGrnNum) throws Exception {
    BigDecimal unitId = (BigDecimal) ((Object[]) unitGrnNum)[0];
    String grnNum = (String) ((Object[]) unitGrnNum)[1];
    if (grnNum == null || grnNum.equals("*")) {
      cachedRecordSet1 = null;
      bxiRecords = null;
      boxRecords = null;
    } else {
      ReceivingReport rcrSession = (ReceivingReport) new RMIProxy(
          Consumer.getDefaultConsumer().getSession()).newStub(ReceivingReport.class);
      VariantHolder out = new VariantHolder();
      out.value = new TransientRecordSet[] {new TransientRecordSet(),
          new TransientRecordSet(), new TransientRecordSet()};
      VariantHolder errText = new VariantHolder();
      if (rcrSession.listTaskByGrn(unitId, grnNum, out, errText)) {
        cachedRecordSet1 = ((RecordSet[]) out.value)[0];
        bxiRecords = ((RecordSet[]) out.value)[1];
        boxRecords = ((RecordSet[]) out.value)[2];
      } else {
        throw new RemoteException((String) errText.value);
      }
    }
  }

  /**
   * Moves the receipt item cursor to prodCode. Does nothing in the acceptance-first return flow;
   * without a GRN number it focuses the field and fails with a required-field message.
   */
  private void locateProductItem(String prodCode) throws Exception {
    if(acceptanceFirstReturnFlowEnabled) {
      return;
    }
    if (masterDataSet.isNull("GRN_NUM")) {
      grnNumField.requestFocusInWindow();
      throw new Exception(MessageFormat.format(
          DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
          DataModel.getDefault().getCaption("RCR.GRN_NUM")));
    }

    loadGoodsReceipt(new Object[] {masterDataSet.getBigDecimal("UNIT_ID"),
        masterDataSet.getString("GRN_NUM")});
    grnItems.locate(0, "PROD_CODE", prodCode, 0);
  }

  private void syncPanelUnits() {
    // The unit scope is built once, from the owner's company and warehouses, and shared by both
    // product input panels.
    if (pssInfoPanel.getUnitScope().recordCount() <= 0) {
      pssInfoPanel.clearUnitScope();
      pssInfoPanel.addCompany(ownerId);
      pssInfoPanel.addWarehouses(ownerId);
      pssInfoPanel.refreshUnitScope();
      productInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
      productInputPanel.refreshUnitScope();
      productBxiInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
      productBxiInputPanel.refreshUnitScope();
    }
    // The warehouse is pushed to all three panels only when there is a current or new master row
    // with WAREH_ID set.
    if (!masterDataSet.isEmpty() || masterDataSet.isEditingNewRow()) {
      if (!masterDataSet.isNull("WAREH_ID")) {
        pssInfoPanel.setUnitId(masterDataSet.getBigDecimal("WAREH_ID"));
        productInputPanel.setUnitId(masterDataSet.getBigDecimal("WAREH_ID"));
        productBxiInputPanel.setUnitId(masterDataSet.getBigDecimal("WAREH_ID"));
      }
    }
  }
}
