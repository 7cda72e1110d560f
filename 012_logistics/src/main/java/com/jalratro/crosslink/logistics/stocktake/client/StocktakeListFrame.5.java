package com.jalratro.crosslink.logistics.stocktake.client;

import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.LocationInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.logistics.box.client.BoxHelper;
import com.jalratro.crosslink.logistics.types.StockForm;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import java.math.BigDecimal;
import java.util.HashMap;
import javax.swing.JPanel;

public class StocktakeListFrame extends MasterDetailFrame {
  private ProductInputPanel
      productInputPanel;
  private LocationInputPanel
      locationInputPanel;
  private PssInfoPanel
      pssInfoPanel;
  private JPanel
      assortedPanel;
  private JdbTable
      bxiTable;
  private JdbTable
      boxTable;
  private JPanel
      uidPanel;
  private JPanel
      boxPanel;
  private StorageDataSet
      boxDataSet;
  private TdDataSet
      bxiDataSet;
  private StorageDataSet
      uidDataSet;
  private LocationInputPanel
      bxiLocationInputPanel;
  private LocationInputPanel
      boxLocationPanel;
  private RecordSet
      boxLines=null;
  private Record
      boxRecord=null;
  private boolean
      detailSyncing=false;
  private Record
      detailLocation=null;
  private Record
      bxiLocRecord=null,
      boxLocRecord=null;
  private boolean
      bxiUnitBindFree=false,
      bxiUnitBindVariable=false;
  private boolean
      freeProductBxiEnabled=true;
  private ConfirmAction
      confirmAction=new ConfirmAction();

  protected void validateDetail(DataSet dataSet, ReadWriteRow row,
                                ReadRow originalRow) throws Exception {
    boolean locAdopted = BoolStr.getBoolean(masterDataSet.getString("LOC_ADOPTED"));

    if (dataSet == detailDataSet) {
      if (row.getString("PROD_CODE").length() == 0) {
        // Each failed check brings its tab forward before throwing, so the error shows beside the
        // table that owns the row.
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }
        throw new ColumnRequiredException(row.getColumn("PROD_CODE"), detailTable);
      }
      if (row.isNull("QTY")) {
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }
        throw new ColumnRequiredException(row.getColumn("QTY"), detailTable);
      }
      // With locations adopted, an empty LOC_NUM is taken from the location panel; otherwise every
      // row is forced to the global location with no number.
      if (locAdopted) {
        if (row.getString("LOC_NUM").length() == 0) {
          detailLocation = locationInputPanel.getLocationData();
          if (detailLocation == null) {
            if (detailPane.getSelectedComponent() != detailPanel) {
              detailPane.setSelectedComponent(detailPanel);
            }
            throw new ColumnRequiredException(row.getColumn("LOC_NUM"), detailTable);
          }
          // Only LOC_NUM is written here; LOC_ID comes from the column's own lookup.
          row.setString("LOC_NUM", detailLocation.getField("LOC_NUM").getString());
        }
      }
      else {
        row.setBigDecimal("LOC_ID", Global.GLOBAL_ID);
        row.setString("LOC_NUM", null);
      }
      // New rows always take the next line number even when LINE_NUM was copied in, so inserted
      // copies never reuse a number; edited rows keep theirs.
      if (row.isNull("LINE_NUM") || dataSet.isEditingNewRow()) {
        row.setBigDecimal("LINE_NUM", dataSet.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
      }
      // ROW_NUM is set only once and then kept across later edits.
      if (row.isNull("ROW_NUM")) {
        row.setBigDecimal("ROW_NUM", dataSet.getBigDecimal("MAX_ROW_NUM").add(BigDecimal.ONE));
      }
    }
    else if (dataSet == bxiDataSet) {
      if (row.getString("PROD_CLS_CODE").length() == 0) {
        if (detailPane.getSelectedComponent() != assortedPanel) {
          detailPane.setSelectedComponent(assortedPanel);
        }
        throw new ColumnRequiredException(row.getColumn("PROD_CLS_CODE"), bxiTable);
      }
      if (row.isNull("COLOR_ID")) {
        if (detailPane.getSelectedComponent() != assortedPanel) {
          detailPane.setSelectedComponent(assortedPanel);
        }
        throw new ColumnRequiredException(row.getColumn("COLOR_CODE"), bxiTable);
      }
      if (locAdopted) {
        if (row.getString("LOC_NUM").length() == 0) {
          bxiLocRecord = bxiLocationInputPanel.getLocationData();
          if (bxiLocRecord == null) {
            if (detailPane.getSelectedComponent() != assortedPanel) {
              detailPane.setSelectedComponent(assortedPanel);
            }
            throw new ColumnRequiredException(row.getColumn("LOC_NUM"), detailTable);
          }
          row.setString("LOC_NUM", bxiLocRecord.getField("LOC_NUM").getString());
        }
      }
      else {
        row.setBigDecimal("LOC_ID", Global.GLOBAL_ID);
        row.setString("LOC_NUM", null);
      }
      if (row.isNull("BOX")) {
        if (detailPane.getSelectedComponent() != assortedPanel) {
          detailPane.setSelectedComponent(assortedPanel);
        }
        throw new ColumnRequiredException(row.getColumn("BOX"), bxiTable);
      }
      // With free assorted rows disabled, every assorted row must reference a SAT.
      if (!freeProductBxiEnabled) {
        if (row.isNull("SAT_ID")) {
          throw new ColumnRequiredException(row.getColumn("SAT_NUM"), bxiTable);
        }
      }
      // A row tied to a SAT_ID takes its stored eigen string with the owner stripped; a free row
      // builds it from its spec-group quantities.
      String
          eigenStr = (row.isNull("SAT_ID")
                      ? SpecHelper.calculateEigenString(row, "SPEC_GRP_ID", "QTY")
                      : SpecHelper.stripEigenStringOwner(row.getString("EGN_STR")));
      if (eigenStr.length() == 0) {
        if (detailPane.getSelectedComponent() != assortedPanel) {
          detailPane.setSelectedComponent(assortedPanel);
        }
        throw new ColumnRequiredException(row.getColumn("EGN_STR"), bxiTable);
      }
      // UNIT_QTY is the per-box piece total summed across the size columns, set before the
      // free-row check reads it.
      row.setBigDecimal("UNIT_QTY", row.getBigDecimal("QTY$SUM"));
      // The eigen string is rebuilt only when no BLK_SPEC_ID is set, so block-spec rows keep
      // theirs.
      if (row.isNull("BLK_SPEC_ID")) {
        if (row.isNull("SAT_ID")) {
          SpecHelper.checkFreeBxi(row.getBigDecimal("UNIT_QTY"));
          // Free rows are bound to the current owner only when variable binding is on; SAT-based
          // rows only when free binding is on.
          if (bxiUnitBindVariable) {
            eigenStr = SpecHelper.bindEigenStringOwner(
                eigenStr, (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
          }
        }
        else {
          if (bxiUnitBindFree) {
            eigenStr = SpecHelper.bindEigenStringOwner(
                eigenStr, (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
          }
        }
        row.setString("EGN_STR", eigenStr);
      }
      if (row.isNull("LINE_NUM") || dataSet.isEditingNewRow()) {
        row.setBigDecimal("LINE_NUM", dataSet.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
      }
    }
    else if (dataSet == boxDataSet) {
      if (row.isNull("BOX_CODE")) {
        if (detailPane.getSelectedComponent() != boxPanel) {
          detailPane.setSelectedComponent(boxPanel);
        }
        throw new ColumnRequiredException(row.getColumn("BOX_CODE"), boxTable);
      }
      if (locAdopted) {
        if (row.getString("LOC_NUM").length() == 0) {
          boxLocRecord = boxLocationPanel.getLocationData();
          if (boxLocRecord == null) {
            if (detailPane.getSelectedComponent() != boxPanel) {
              detailPane.setSelectedComponent(boxPanel);
            }
            throw new ColumnRequiredException(row.getColumn("LOC_NUM"), detailTable);
          }
          row.setString("LOC_NUM", boxLocRecord.getField("LOC_NUM").getString());
        }
      }
      else {
        row.setBigDecimal("LOC_ID", Global.GLOBAL_ID);
        row.setString("LOC_NUM", null);
      }
      if (row.isNull("LINE_NUM") || dataSet.isEditingNewRow()) {
        row.setBigDecimal("LINE_NUM", dataSet.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
      }
      boolean
          fillFlag;
      String []
          locKeys={"LOC_ID","LOC_NUM"},
          bxiKeys={"PROD_CLS_ID","COLOR_ID","EGN_STR","LOC_ID"},
          detailKeys={"PROD_ID","LOC_ID"},
          qtyField={"QTY"},
          boxField={"BOX"};
      // Sync the box contents into the assorted and detail data sets: an edited box
      // first takes back the old contents, then adds the new ones.
      detailSyncing = true;
      try {
        // A null original row means a new box: its contents are only added, using the box record
        // and lines loaded for it.
        if (originalRow == null) {
          fillFlag = false;
          // Assorted rows are filled only when the box allows them; detail quantities are always
          // filled.
          if (BoolStr.getBoolean(row.getString("BXI_ENABLED"))) {
            BoxHelper.fillInBxi(
                    boxRecord,
                    fillFlag,
                    bxiDataSet,
                    "BOX",
                    bxiKeys,
                    locKeys,
                    new Object[] {row.getBigDecimal("LOC_ID"), row.getString("LOC_NUM")},
                    null,
                    boxField
            );
          }
          BoxHelper.fillInDetail(
                  boxLines,
                  fillFlag,
                  detailDataSet,
                  "QTY",
                  detailKeys,
                  locKeys,
                  new Object[] {row.getBigDecimal("LOC_ID"), row.getString("LOC_NUM")},
                  null,
                  qtyField
          );
        }
        else {
          // An edited box first takes back everything the old box code put in at its old location,
          // then adds the new box below; reversing this order would double-count when code and
          // location are unchanged.
          fillFlag = true;
          if (BoolStr.getBoolean(originalRow.getString("BXI_ENABLED"))) {
            BoxHelper.fillInBxi(
                    originalRow.getString("BOX_CODE"),
                    fillFlag,
                    bxiDataSet,
                    "BOX",
                    bxiKeys,
                    locKeys,
                    new Object[] {originalRow.getBigDecimal("LOC_ID"), originalRow.getString("LOC_NUM")},
                    null,
                    boxField
            );
          }
          BoxHelper.fillInDetail(
                  originalRow.getString("BOX_CODE"),
                  fillFlag,
                  detailDataSet,
                  "QTY",
                  detailKeys,
                  locKeys,
                  new Object[] {originalRow.getBigDecimal("LOC_ID"), originalRow.getString("LOC_NUM")},
                  null,
                  qtyField
          );
          // Adding for the new box state, so a changed BOX_CODE or location moves the quantities
          // instead of duplicating them.
          fillFlag = false;
          if (BoolStr.getBoolean(row.getString("BXI_ENABLED"))) {
            BoxHelper.fillInBxi(
                    row.getString("BOX_CODE"),
                    fillFlag,
                    bxiDataSet,
                    "BOX",
                    bxiKeys,
                    locKeys,
                    new Object[] {row.getBigDecimal("LOC_ID"), row.getString("LOC_NUM")},
                    null,
                    boxField
            );
          }
          BoxHelper.fillInDetail(
                  row.getString("BOX_CODE"),
                  fillFlag,
                  detailDataSet,
                  "QTY",
                  detailKeys,
                  locKeys,
                  new Object[] {row.getBigDecimal("LOC_ID"), row.getString("LOC_NUM")},
                  null,
                  qtyField
          );
        }
      }
      finally {
        // Cleared in finally so a failed fill does not leave later validation treating edits as
        // sync-driven.
        detailSyncing = false;
      }
    }
    else if (dataSet == uidDataSet) {
      // Unique-code rows inherit the line number of the detail row that is current when they are
      // posted.
      if (row.isNull("LINE_NUM")) {
        row.setBigDecimal("LINE_NUM", detailDataSet.getBigDecimal("LINE_NUM"));
      }
    }
  }

  protected boolean beforeSave() {
    if (masterDataSet.getString("STK_FORM").equals(StockForm.ASSORTED)) {
      boolean keepDetail = true;

      // Bit 2 of the master status marks a modified row; only then is the stored original
      // compared, so a new master always keeps its detail rows.
      if ((masterDataSet.getStatus() & 2) != 0) {
        DataRow row = new DataRow(masterDataSet);
        masterDataSet.getOriginalRow(masterDataSet, row);
        keepDetail = row.getString("STK_FORM").equals(StockForm.ASSORTED);
      }
      // When the form was already assorted, reset drops unsaved detail edits so the merge below
      // rebuilds them from the assorted rows; switching form from another kind deletes every
      // detail row.
      if (keepDetail){
        detailDataSet.reset();
      }
      else {
        detailDataSet.deleteAllRows();
      }
      // Assorted LINE_NUM is carried into the detail ROW_NUM column during the merge.
      HashMap map=new HashMap();
      map.put("LINE_NUM","ROW_NUM");
      // Assorted rows are expanded into detail rows keyed by location, product class, color, spec
      // and edition, with QTY multiplied out by BOX.
      DataSetHelper.mergeTdDeltaToDataSet(bxiDataSet, new String[]{"QTY"}, new String[]{"BOX"},
                                          detailDataSet, new String[]{"LOC_ID", "PROD_CLS_ID", "COLOR_ID", "SPEC_ID", "EDITION"},
                                          new String[]{"PROD_ID","PROD_CODE"},
                                          new String[]{"QTY"}, map);
    }

    return true;
  }

  @Override
  protected void afterNavigate() {
    super.afterNavigate();

    // Info panels are refreshed only when one is showing, avoiding lookups for hidden panels on
    // each navigation.
    if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
      refreshInfoPanels();
    }
  }
}
