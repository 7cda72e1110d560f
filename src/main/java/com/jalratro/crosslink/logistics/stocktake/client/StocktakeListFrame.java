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
import com.borland.dbswing.ProcessingDialog;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StoreEvent;
import com.borland.dx.dataset.StoreListener;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.borland.jb.util.ObjectHolder;
import com.jalratro.crosslink.assistant.client.BoxInputListener;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.assistant.client.ProductBxiInputListener;
import com.jalratro.crosslink.assistant.client.ProductInputListener;
import com.jalratro.crosslink.assistant.client.ProductUIDDataSetRegister;
import com.jalratro.crosslink.assistant.client.ProductUIDDataSetValidator;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.client.SysPersonnelHelper;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.logistics.box.client.BoxHelper;
import com.jalratro.crosslink.logistics.box.intf.Box;
import com.jalratro.crosslink.logistics.document.client.LocationSelectDialog;
import com.jalratro.crosslink.logistics.document.intf.Location;
import com.jalratro.crosslink.logistics.document.intf.Warehouse;
import com.jalratro.crosslink.logistics.stocktake.intf.Stocktake;
import com.jalratro.crosslink.logistics.types.StockForm;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.EditionInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.product.document.client.SpecInProductSelectDialog;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.ResourceLocater;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.device.DataCollectorFactory;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.FormattedData;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import javax.swing.SwingUtilities;

/**
 * 盘点管理界面
 */
public class StocktakeListFrame extends MasterDetailFrame {

  /**
   * Resource bundle named after this package plus ".Res"; it supplies the scope-violation,
   * missing-collector-location and data-collector loading messages, while every other text comes
   * from DataModel.
   */
  private static ResourceBundle messages = ResourceBundle
      .getBundle(StocktakeListFrame.class.getPackage().getName() + ".Res");  //$NON-NLS-1$

  /* 定义各操作类Action对象 */

  private ConfirmAction confirmAction = new ConfirmAction();

  /**
   * Keeps an assorted row's SAT, bulk spec and spec quantity columns consistent as they are edited
   * in the pivoted bxi table. A SAT number fills the quantity columns from that SAT's eigen
   * string. A bulk spec number turns the row into a single-spec row with eigen string "<specId>=1"
   * and SAT_ID set to Global.UNKNOWN_ID. Changing any quantity by hand detaches the row from its
   * SAT, and BOX is checked against the negative-quantity setting.
   */
  private class BxiTdDataSetColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column,
               Variant newValue) {
      // Skipped while detailSyncing is raised by the box sync in validateDetail or by the detail
      // and UID delete handlers, so rows written by those syncs are not reinterpreted here.
      if (detailSyncing) {
        return;
      }
      // SAT_ID is cleared before anything else, so an empty SAT number leaves the row with no SAT
      // at all.
      if (column.getColumnName().equals("SAT_NUM")) {
        dataSet.setAssignedNull("SAT_ID");
        if (newValue.getString().length()==0) {
          return;
        }
        // A SAT and a bulk spec exclude each other: choosing a SAT on a row that has a bulk spec
        // clears the bulk spec number.
        if (!dataSet.isNull("BLK_SPEC_ID")) {
          dataSet.setAssignedNull("BLK_SPEC_NUM");
        }
        // The SAT is looked up by number within the row's spec group. Its EGN_STR becomes the
        // row's eigen string, and the quantity columns are filled from it before SAT_ID is stored.
        Record satRecord = SatHelper.getBySatNumber(
            dataSet.getString("SPEC_GRP_ID"),
            newValue.getString()
        );
        String egnStr= satRecord.getField("EGN_STR").getString();
        SpecHelper.fillInEigenString(egnStr,dataSet,"QTY",true);
        dataSet.setBigDecimal("SAT_ID",satRecord.getField("SAT_ID").getNumber());
        dataSet.setString("EGN_STR", egnStr);
      } else if (column.getColumnName().equals("BLK_SPEC_NUM")) {
        // An empty bulk spec number removes BLK_SPEC_ID, and also SAT_ID when it holds the
        // Global.UNKNOWN_ID marker that bulk-spec rows carry; a real SAT id is left untouched.
        if (newValue.isNull()||newValue.getString().length()==0) {
          dataSet.setAssignedNull("BLK_SPEC_ID");
          if (!dataSet.isNull("SAT_ID") && dataSet.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID)==0) {
            dataSet.setAssignedNull("SAT_ID");
          }
        } else {
          // blkSpecRecord is set by the bulk spec picker. When it is absent because the number was
          // typed, the product is looked up by class code, color code, the spec number prefixed
          // with "#" and edition, the same key shape that DetailTdDataSetTdKeysValidateListener
          // builds.
          if (blkSpecRecord==null) {
            VariantHolder productsHolder = new VariantHolder();
            productsHolder.value = new TransientRecordSet();
            VariantHolder message = new VariantHolder();
            try {
              if (!ProductHelper.getByNumber(
                  new Object[] {
                  dataSet.getString("PROD_CLS_CODE"),
                  dataSet.getString("COLOR_CODE"),
                  "#"+newValue.getString(),
                  dataSet.getString("EDITION")
                  },
                  false, null,
                  productsHolder,
                  message)) {
                throw new Exception((String)message.value);
              }

              blkSpecRecord= ((RecordSet)productsHolder.value).getRecord(0);
            } catch (Exception e) {
              // Any lookup failure, including a false result that carries the server message,
              // surfaces as a DataSetException with that message.
              throw new DataSetException(e.getMessage());
            }
          }
          // The cached record is cleared as soon as its SPEC_ID is read, so a later edit of this
          // column does a fresh lookup instead of reusing an older picker choice.
          BigDecimal blkSpecId=blkSpecRecord.getField("SPEC_ID").getNumber();
          blkSpecRecord = null;
          dataSet.setAssignedNull("SAT_NUM");
          dataSet.setAssignedNull("BLK_SPEC_ID");
          // A bulk spec's eigen string names one spec with quantity one: spec id 37 gives "37=1",
          // which sets that spec's quantity column to 1.
          String egnStr=blkSpecId+"=1";
          SpecHelper.fillInEigenString(egnStr,dataSet,"QTY",true);
          // Global.UNKNOWN_ID in SAT_ID marks the row as a bulk-spec row.
          // BxiTdDataSetLoadRowListener recognises the marker on load and rebuilds BLK_SPEC_ID and
          // BLK_SPEC_NUM from the eigen string.
          dataSet.setBigDecimal("SAT_ID", Global.UNKNOWN_ID);
          dataSet.setString("EGN_STR",egnStr);
          dataSet.setBigDecimal("BLK_SPEC_ID",blkSpecId);
        }
      } else if (column.getColumnName().startsWith("QTY$")) {
        // Only rows linked to a SAT or bulk spec are affected; a hand-entered row has no link to
        // drop.
        if (!dataSet.isNull("SAT_ID")) {
          // The link is dropped only when the value really changes: null to a number, a number to
          // null, or a different number. Retyping 5 over 5 compares equal and keeps the SAT.
          if (newValue.isNull()!=dataSet.isNull(column.getColumnName())||!newValue.isNull()&&newValue.getBigDecimal().compareTo(dataSet.getBigDecimal(column.getColumnName()))!=0) {
            dataSet.setAssignedNull("SAT_ID");
            dataSet.setAssignedNull("SAT_NUM");
            if (!dataSet.isNull("BLK_SPEC_ID")) {
              dataSet.setAssignedNull("BLK_SPEC_NUM");
            }
          }
        }
      } else  if (column.getColumnName().equals("BOX")) {
        // BOX must be zero or more unless the DOC_NEGATIVE_QUANTITY_ALLOWED setting for STL is on
        // (allowNegativeQty). The message names the STL_BXI.BOX caption and the bound 0.
        if (!newValue.isNull()&&!allowNegativeQty&&newValue.getBigDecimal().compareTo(BigDecimal.ZERO) <0) {
          throw new DataSetException(
              MessageFormat.format(
                  DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
                  DataModel.getDefault().getCaption("STL_BXI.BOX"),
                  0));
        }
      }
    }
  }

  /**
   * Rebuilds the display columns of each assorted row as it is loaded into the pivot: color code
   * from COLOR_ID, the spec quantity columns from EGN_STR, and, for bulk-spec rows (SAT_ID equal
   * to Global.UNKNOWN_ID), the bulk spec id and number.
   */
  private class BxiTdDataSetLoadRowListener implements LoadRowListener {
    public void loadRow(int rowNum, ReadWriteRow loadRow) {
      try {
        // A failed color lookup is swallowed and COLOR_CODE keeps its loaded value, so one bad
        // color does not stop the table from loading.
        loadRow.setString("COLOR_CODE", ColorHelper.getByColorId(loadRow.getBigDecimal("COLOR_ID")).getField("COLOR_CODE").getString());
      } catch (Exception e) {
      }

      String egnStr=loadRow.getString("EGN_STR");
      SpecHelper.fillInEigenString(egnStr, loadRow, "QTY",true);


      if (!loadRow.isNull("SAT_ID") && loadRow.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID)==0) {
        // For bulk-spec rows the eigen string has the form "<specId>=1", so the text before the
        // first "=" is the spec id: "37=1" yields 37, whose SPEC_NUM is then fetched.
        BigDecimal blkSpecId = new BigDecimal(egnStr.split("=")[0]);
        loadRow.setBigDecimal("BLK_SPEC_ID",blkSpecId);
        loadRow.setString("BLK_SPEC_NUM", SpecHelper.getBySpecId(blkSpecId).getField("SPEC_NUM").getString());
      } else {
        loadRow.setAssignedNull("BLK_SPEC_ID");
        loadRow.setAssignedNull("BLK_SPEC_NUM");
      }

      // bxiDataSet2 is reset with its events turned off; the finally block turns them back on even
      // if reset fails.
      bxiDataSet2.enableDataSetEvents(false);
        try {
          bxiDataSet2.reset();
        } finally {
          bxiDataSet2.enableDataSetEvents(true);
        }
    }
  }

  /**
   * After assorted rows are stored, resets bxiDataSet2 with its events off around the call, the
   * same way the load listener does.
   */
  private class BxiTdDataSetStoreListener implements StoreListener {
    public void dataStored(StoreEvent storeEvent) {
      bxiDataSet2.enableDataSetEvents(false);
      try {
        bxiDataSet2.reset();
      } finally { 
        bxiDataSet2.enableDataSetEvents(true);
      }
    }
  }

  /**
   * Resolves PROD_CODE for a pivoted assorted row by reusing the bulk pivot's key validator, which
   * builds the product from class, color, spec number and edition.
   */
  private class BxiTdDataSetTdKeysValidateListener implements TdKeysValidateListener {
    public void validate(TdDataSet dataSet, ReadWriteRow row) {
      detailTdDataSet.getKeysValidateListener().validate(dataSet, row);
    }
  }

  /**
   * Checks a row of whichever detail data set it belongs to, fills derived columns, and throws
   * ColumnRequiredException when a required value is missing. Before each throw the tab holding
   * that table is selected, so the user sees the offending row. For a box row it also copies the
   * box contents into the assorted and bulk data sets, and for a UID row it links the row to the
   * current bulk line.
   */
  protected void validateDetail(DataSet dataSet, ReadWriteRow row,
                                ReadRow originalRow) throws Exception {
    // LOC_ADOPTED on the master row decides, for every data set below, whether a location is
    // required or whether the row is pinned to Global.GLOBAL_ID with no location number.
    boolean locAdopted = BoolStr.getBoolean(masterDataSet.getString("LOC_ADOPTED"));

    if (dataSet == detailDataSet) {
      if (row.getString("PROD_CODE").length() == 0) {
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
      // With locations in use, an empty LOC_NUM is taken from the location input panel, and the
      // row is refused only when that panel has no location either.
      if (locAdopted) {
        if (row.getString("LOC_NUM").length() == 0) {
          detailLocation = locationInputPanel.getLocationData();
          if (detailLocation == null) {
            if (detailPane.getSelectedComponent() != detailPanel) {
              detailPane.setSelectedComponent(detailPanel);
            }
            throw new ColumnRequiredException(row.getColumn("LOC_NUM"), detailTable);
          }
          row.setString("LOC_NUM", detailLocation.getField("LOC_NUM").getString());
        }
      }
      else {
        row.setBigDecimal("LOC_ID", Global.GLOBAL_ID);
        row.setString("LOC_NUM", null);
      }
      if (row.isNull("LINE_NUM") || dataSet.isEditingNewRow()) {
        row.setBigDecimal("LINE_NUM", dataSet.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
      }
      // ROW_NUM comes from MAX_ROW_NUM the same way, but only when it is missing, so an edited row
      // keeps its row number.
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
      // With FREE_PRODUCT_BXI_ENABLED off for STL, a row must carry SAT_ID. A bulk-spec row passes
      // because it holds the unknown-id marker, but a hand-filled row without a SAT is refused.
      if (!freeProductBxiEnabled) {
        if (row.isNull("SAT_ID")) {
          throw new ColumnRequiredException(row.getColumn("SAT_NUM"), bxiTable);
        }
      }
      // Without a SAT, the eigen string is computed from the row's spec quantity columns within
      // its spec group. With a SAT, the stored EGN_STR is used after its owner binding is
      // stripped. An empty result means no quantity was entered.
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
      // UNIT_QTY is the pieces per box, the QTY$SUM total over the spec columns: spec quantities
      // of 2 and 3 give 5.
      row.setBigDecimal("UNIT_QTY", row.getBigDecimal("QTY$SUM"));
      // Bulk-spec rows keep their "<specId>=1" string unchanged. Otherwise a free row is checked
      // by SpecHelper.checkFreeBxi and bound to the current owner when the DOC_BXI_UNIT_BINDING
      // entry V for STL is on, while a SAT row is bound when entry F is on. The resulting string
      // is written back to EGN_STR.
      if (row.isNull("BLK_SPEC_ID")) {
        if (row.isNull("SAT_ID")) {
          SpecHelper.checkFreeBxi(row.getBigDecimal("UNIT_QTY"));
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
      // Uses the same LINE_NUM rule as bulk lines, with this data set's own MAX_LINE_NUM. Assorted
      // rows get no ROW_NUM here.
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
      // A box code another line has is refused before its contents are added below.
      validateKey(dataSet, row, originalRow);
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
      // fillFlag is the add-or-remove switch passed to BoxHelper: false adds a box's contents and
      // true takes them back. BoxDataSetEditListener passes true in the same way when a box row is
      // deleted.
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
        // A new box row has no original row, so it only needs an add. The add uses boxRecord and
        // boxLines, which BoxDataSetBoxCodeColumnChangeListener fetched when the code was entered,
        // rather than looking the box up again.
        if (originalRow == null) {
          fillFlag = false;
          // Assorted contents are added only for boxes whose BXI_ENABLED flag is set; bulk lines
          // are filled for every box. Assorted rows are matched on class, color, eigen string and
          // location and updated in BOX; bulk lines are matched on product and location and
          // updated in QTY.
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
          // An edited box is taken back using the stored code, location and BXI_ENABLED from
          // originalRow. This removes the contents that were actually added before, even when this
          // edit changed the code or the location.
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
          // Then the edited values are added back with fillFlag false. Moving a box to another
          // location therefore shifts its quantities from the old location's rows to the new
          // one's.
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
        // Reset in finally, so a failure inside BoxHelper does not leave every listener guarded by
        // detailSyncing switched off.
        detailSyncing = false;
      }
    }
    else if (dataSet == uidDataSet) {
      if (row.isNull("LINE_NUM")) {
        row.setBigDecimal("LINE_NUM", detailDataSet.getBigDecimal("LINE_NUM"));
      }
    }
  }

  /**
   * For assorted lists, rebuilds the bulk lines from the assorted rows before saving, so the saved
   * list carries per-product quantities derived from the assortments. Other forms are left
   * untouched, and the method returns true in every case.
   */
  protected boolean beforeSave() {
    if (masterDataSet.getString("STK_FORM").equals(StockForm.ASSORTED)) {
      boolean keepDetail = true;

      // When the master status has the bit with value 2 set, the STK_FORM stored in the original
      // row is read. If the list was not assorted before, its old bulk lines belong to the
      // previous form and are deleted rather than reset.
      if ((masterDataSet.getStatus() & 2) != 0) {
        DataRow row = new DataRow(masterDataSet);
        masterDataSet.getOriginalRow(masterDataSet, row);
        keepDetail = row.getString("STK_FORM").equals(StockForm.ASSORTED);
      }
      // reset drops unsaved edits to the bulk lines, so the merge below starts from the stored
      // rows.
      if (keepDetail){
        detailDataSet.reset();
      }
      else {
        detailDataSet.deleteAllRows();
      }
      // The helper receives the assorted data set with its QTY and BOX columns, the bulk data set
      // with the location, class, color, spec and edition key columns and the PROD_ID and
      // PROD_CODE columns to fill, and a map that pairs assorted LINE_NUM with bulk ROW_NUM.
      HashMap map=new HashMap();
      map.put("LINE_NUM","ROW_NUM");
      DataSetHelper.mergeTdDeltaToDataSet(bxiDataSet, new String[]{"QTY"}, new String[]{"BOX"},
                                          detailDataSet, new String[]{"LOC_ID", "PROD_CLS_ID", "COLOR_ID", "SPEC_ID", "EDITION"},
                                          new String[]{"PROD_ID","PROD_CODE"},
                                          new String[]{"QTY"}, map);
    }

    return true;
  }

  /**
   * After moving to another list, refreshes the warehouse scope of the assisting panels only when
   * the info panel or the product input panel is visible. Hidden panels are synced by their
   * check-box listeners when they are shown.
   */
  @Override
  protected void afterNavigate() {
    super.afterNavigate();

    if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
      syncUnitScope();
    }
  }

  /**
   * When the user deletes a bulk line, removes as many of its UID rows as its quantity. A line
   * with QTY 3 whose LINE_NUM has five UID rows loses three, and a line with QTY 0 loses none.
   */
  private class DetailDataSetEditListener extends EditAdapter {
    /**
     * 明细表格：删除事件触发
     */
    @Override
    public void deleting(DataSet dataSet) {
      // Ignored during programmatic syncs and while detailDataSet is loading, so only user
      // deletions cascade. detailSyncing is then raised so UidDataSetEditListener does not
      // decrement the line that is already being deleted.
      if (detailSyncing || detailLoadings.get(detailDataSet).booleanValue())
        return;
      try {
        detailSyncing = true;
        //UID
        DataRow pk = new DataRow(uidDataSet, "LINE_NUM");
        pk.setBigDecimal("LINE_NUM", dataSet.getBigDecimal("LINE_NUM"));
        int qty = dataSet.getBigDecimal("QTY").intValue();
        // locate finds the first remaining UID row with this LINE_NUM each time, because every
        // found row is deleted before the next search.
        while (uidDataSet.locate(pk, Locate.FIRST) && qty > 0) {
          uidDataSet.deleteRow();
          qty--;
        }
      } finally {
        detailSyncing = false;
      }
    }
  }

  /**
   * Opens the edition picker for the row's product class and returns the chosen EDITION. It
   * returns null when no class is set or the picker is cancelled.
   */
  private class DetailDataSetEditionColumnCustomEditListener implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      if (dataSet.isNull("PROD_CLS_ID")) {
        return null;
      }

      RecordSet products = EditionInProductSelectDialog.select(
          StocktakeListFrame.this,
          dataSet.getBigDecimal("PROD_CLS_ID"),
          false);
      if (products != null) {
        Variant newValue;
        editionRecord = products.getRecord(0);
        newValue = new Variant(Variant.STRING);
        newValue.setString(editionRecord.getField("EDITION").
            getString());
        return newValue;
      }
      return null;
    }
  }

  /**
   * Resolves a typed bulk-line location number to LOC_ID within the master's warehouse. It does
   * nothing unless the list adopts locations.
   */
  private class DetailDataSetLocNumColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column,
               Variant newValue) throws Exception {
      if (detailSyncing) {
        return;
      }
      if (BoolStr.getBoolean(masterDataSet.getString("LOC_ADOPTED"))) {
        String locNum=newValue.getString();
        // An empty number becomes an assigned null, and LOC_ID is cleared with it.
        if (locNum.length()==0) {
          newValue.setNull(Variant.ASSIGNED_NULL);
          dataSet.setAssignedNull("LOC_ID");
        } else {
          // The number "*" stands for no particular location and maps to Global.GLOBAL_ID; the
          // product input panel writes "*" when locations are not adopted.
          if (locNum.equals("*")) {
            dataSet.setBigDecimal("LOC_ID",Global.GLOBAL_ID);
          } else {
            // locationRecord, set by the location picker, is reused when its number equals the
            // typed one. Otherwise the Location service is asked, and a false result or any
            // failure becomes a DataAwareException with code 1004 that points at the detail table.
            if (locationRecord==null||!locationRecord.getField("LOC_NUM").getString().equals(locNum)) {
              Location locationStub = new RMIProxy(
                  Consumer.getDefaultConsumer().getSession()).
                  newStub(Location.class);
              VariantHolder locationsHolder = new VariantHolder();
              locationsHolder.value = new TransientRecordSet();
              VariantHolder message = new VariantHolder();
              try {
                if (!locationStub.
                    get(
                    masterDataSet.getBigDecimal("WAREH_ID"),
                    locNum, locationsHolder, message)) {
                  throw new Exception((String) message.value);
                }

                locationRecord = ((RecordSet) locationsHolder.
                    value).getRecord(0);
              } catch (Exception e) {
                throw new DataAwareException(1004, e.getMessage(), column,
                    detailTable);
              }
            }
            dataSet.setBigDecimal("LOC_ID",locationRecord.getField("LOC_ID").getNumber());
          }
          // Cleared after each use, so the next edit cannot pick up an older picker choice.
          locationRecord=null;
        }
      }
    }
  }

  /**
   * Location picker for bulk lines, limited to the master's warehouse. The chosen record is cached
   * in locationRecord for the change listener above.
   */
  private class DetailDataSetLocNumColumnCustomEditListener implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet locations;
      if ((locations = LocationSelectDialog.select(
            StocktakeListFrame.this,
            masterDataSet.getBigDecimal("WAREH_ID"), null, false, false)) != null) {
        locationRecord = locations.getRecord(0);
        Variant newValue = new Variant(Variant.STRING);
        newValue.setString(locationRecord.getField("LOC_NUM").getString());
        return newValue;
      }
      return null;
    }
  }

  /**
   * Sends the current line to the info panel while the plain table is shown. In spread mode
   * DetailTdDataSetNavigationListener does this from the pivot instead.
   */
  private class DetailDataSetNavigationListener implements NavigationListener {
    public void navigated(NavigationEvent e) {
      if(!spreadCheckBox.isSelected()) {
        sendDetailEvent();
      }
    }
  }

  /**
   * Fills a row's product class details from a class code. It serves bulk lines and, through
   * BxiDataSetProdClsCodeColumnChangeListener, assorted rows.
   */
  private class DetailDataSetProdClsCodeColumnChangeListener extends
      ColumnChangeAdapter {
    /**
     * Returns at once while productRecord or colorRecord is set, because the product-code and
     * color listeners write the class columns themselves from those records. It also returns
     * during syncs.
     */
    public void validate(DataSet dataSet, Column column,
               Variant newValue) throws Exception {
      // 根据货号的代码填入相应的货号信息
      if (productRecord!=null) {
        return;
      }
      if (colorRecord!=null) {
        return;
      }
      if (detailSyncing) {
        return;
      }
      String productClassCode = newValue.getString();
      // An empty code clears every class-derived column, the extended columns for this document
      // type, and COLOR_ID and EDITION, which depend on the class.
      if (productClassCode.length() == 0) {
        dataSet.setAssignedNull("PROD_CLS_ID");
        dataSet.setAssignedNull("PROD_NAME");
        dataSet.setAssignedNull("SPEC_GRP_ID");
        dataSet.setAssignedNull("QTY_DIGIT");
        DocProductClassColumnsExtender.
        clearExtendedColumnValues(docType, (StorageDataSet) dataSet);
        dataSet.setAssignedNull("COLOR_ID");
        dataSet.setAssignedNull("EDITION");
      } else {
        // currentBxiRecord holds a class chosen in the picker or taken from an assorted input
        // record. A remote lookup happens only when it is missing or its code differs from the
        // typed one.
        if (currentBxiRecord==null||!currentBxiRecord.getField("PROD_CLS_CODE").getString().equals(productClassCode)) {
          VariantHolder productClassesHolder = new VariantHolder();
          TransientRecordSet[] productClassSets = new TransientRecordSet[2];
          productClassSets[0] = new TransientRecordSet();
          productClassesHolder.value = productClassSets;
          VariantHolder message = new VariantHolder();
          // ProductClassHelper fills slot 0 of a two-slot record-set array; slot 1 is left null
          // here. A false result is thrown with the server message.
          if (!ProductClassHelper.get(productClassCode, true,
                        StocktakeListFrame.this,
                        productClassesHolder, message)
            ) {
            throw new Exception((String) message.value);
          }

          currentBxiRecord = ((RecordSet[]) productClassesHolder.value)[0].
                     getRecord(0);
          // The typed value is replaced by the code stored for the found class.
          newValue.setString(currentBxiRecord.getField("PROD_CLS_CODE").getString());
        }
        try {
          dataSet.setBigDecimal("PROD_CLS_ID",
                      currentBxiRecord.getField("PROD_CLS_ID").getNumber());
          dataSet.setString("PROD_NAME",
                    currentBxiRecord.getField("PROD_NAME").getString());
          dataSet.setString("SPEC_GRP_ID",
                    currentBxiRecord.getField("SPEC_GRP_ID").getString());
          dataSet.setBigDecimal("QTY_DIGIT",
                      currentBxiRecord.getField("QTY_DIGIT").getNumber());
          dataSet.setBigDecimal("LST_PRICE",
                      currentBxiRecord.getField("LST_PRICE").getNumber());
          DocProductClassColumnsExtender.
          fillInExtendedColumnValues(docType, (StorageDataSet) dataSet,
              currentBxiRecord);

          // Color and edition are filled in only for single-color or single-edition classes that
          // carry a value. Multi-color and multi-edition classes leave them for the user.
          BigDecimal colorId=
              !BoolStr.getBoolean(currentBxiRecord.getField("MULTI_COLOR").getString()) &&
              !currentBxiRecord.getField("COLOR_ID").isNull() ?
              currentBxiRecord.getField("COLOR_ID").getNumber(): null;
          String edition=
            !BoolStr.getBoolean(currentBxiRecord.getField("MULTI_EDITION").getString())&&
            !currentBxiRecord.getField("EDITION").isNull() ?
            currentBxiRecord.getField("EDITION").getString() : null;
          if (colorId!=null) {
            dataSet.setBigDecimal("COLOR_ID",colorId);
          }
          if (edition!=null) {
            dataSet.setString("EDITION", edition);
          }
        } finally {
          // Cleared in finally, so neither a success nor a failure leaves a record for the next
          // edit to reuse.
          currentBxiRecord = null;
        }
      }
    }
  }

  /**
   * Class picker for bulk lines and, by delegation, for assorted rows. The pick is cached in
   * currentBxiRecord for the class change listener.
   */
  private class DetailDataSetProdClsCodeColumnCustomEditListener implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet productClasses;
      if((productClasses
        = ProductClassSelectDialog.select(
          StocktakeListFrame.this, null, false, false)) != null) {
        currentBxiRecord =
          productClasses.getRecord(0);
        Variant newValue =
          new Variant(Variant.STRING);
        newValue.setString(
          currentBxiRecord.getField(
            "PROD_CLS_CODE").getString());
        return newValue;
      }
      return null;
    }
  }

  /**
   * Builds the window and wires each assisting input panel to its data set. Each panel filters its
   * quantity display by the selected location, and on input it posts rows into its data set,
   * merging with an existing row according to the panel's accumulate or overwrite mode.
   */
  public StocktakeListFrame() {
    // Initial bounds; pack() below then resizes the window from the preferred sizes set in
    // initDataSetsAndLayout.
    setBounds(0, 0, 720, 660);
    try {
      // A layout failure is printed rather than thrown, so construction finishes with whatever was
      // built.
      initDataSetsAndLayout();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    pack();

    UIHelper.enableHyperlink(linkLabel, true);

    // The form combo edits STK_FORM_DESC. Its pick list writes the STK_FORM code, which triggers
    // MasterDataSetStkFormColumnChangeListener.
    formDescCombo = new JdbComboBox();
    formDescCombo.setDataSet(masterDataSet);
    formDescCombo.setColumnName("STK_FORM_DESC");
    formDescCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
    masterPanel.add(formDescCombo, new GridBagConstraints(8, 2, 1, 1, 0, 0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    detailDataSet.addEditListener(new DetailDataSetEditListener());

    // productInputPanel
    productInputPanel.quantityLoader = new ProductInputPanel.DefaultQuantityLoader(detailDataSet, null, null, //
        new ProductInputPanel.QuantityRowFilterable() {
          // When locations are adopted, counts only rows at the location chosen in the location
          // panel, and nothing matches while no location is chosen. Without location adoption
          // every row matches.
          public boolean match(int row) {
            if (!BoolStr.getBoolean(masterDataSet.getString("LOC_ADOPTED"))) {
              return true;
            }
            if (locationInputPanel.getLocationData() == null) {
              return false;
            }
            // 库位
            BigDecimal filter = locationInputPanel.getLocationData().getField("LOC_ID").getNumber();
            Variant value = new Variant();
            detailDataSet.getVariant("LOC_ID", row, value);
            if (value.getBigDecimal().compareTo(filter) == 0) {
              return true;
            }
            return false;
          }
        });
    // listener
    productInputPanel.listener = new ProductInputListener() {
      public void input(RecordSet input) {
        // Input is ignored unless the bulk table is editable or the panel is in UID mode.
        if (!detailTable.isEditable() && !productInputPanel.isUIDOpen())
          return;
        String locNum = null;
        //允许管理库位
        boolean adopted = BoolStr.getBoolean(masterDataSet.getString("LOC_ADOPTED"));
        // With locations adopted a location must be chosen first; otherwise the user is told and
        // nothing is added.
        if (adopted) {
          if (locationInputPanel.getLocationData() == null) {
            JOptionPane.showMessageDialog(StocktakeListFrame.this,
                MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
                    DataModel.getDefault().getCaption("WAREH_LOC.LOC_NUM")),
                StocktakeListFrame.this.getTitle(), 0);
            return;
          }
          locNum = locationInputPanel.getLocationData().getField("LOC_NUM").getString();
        }
        // Any open cell edit is stopped and the current row posted, so the locate below sees
        // committed values.
        if (detailTable.isEditing()) {
          detailTable.getCellEditor().stopCellEditing();
        }
        detailTable.getDataSet().post();
        //允许管理库位
        DataRow pk;
        // Rows are matched on product code, plus location number when locations are adopted.
        if (adopted)
          pk = new DataRow(detailDataSet, new String[] { "PROD_CODE", "LOC_NUM" });
        else
          pk = new DataRow(detailDataSet, new String[] { "PROD_CODE" });
        boolean accumulative = productInputPanel.isAccumulative();
        boolean overwrite = productInputPanel.isOverwrite();
        for (int i = 0; i < input.recordCount(); i++) {
          productRecord = input.getRecord(i);
          String prodCode = productRecord.getField("PROD_CODE").getString();
          BigDecimal qty = productRecord.getField("QTY").getNumber();
          boolean located = false;
          pk.setString("PROD_CODE", prodCode); //产品代码
          //允许管理库位
          if (adopted)
            pk.setString("LOC_NUM", locNum); //库位代码
          // An existing row is merged: accumulating 2 onto QTY 3 gives 5, and overwriting gives 2.
          // With neither mode set, an existing product throws, which stops the loop and leaves
          // earlier records of this input already posted.
          if (detailDataSet.locate(pk, Locate.FIRST)) {
            if (accumulative || overwrite) {
              located = true;
              // 已存在
              detailDataSet.editRow();
              detailDataSet.setBigDecimal("QTY", accumulative ?
                  // 累加
                  // 覆盖
                  detailDataSet.getBigDecimal("QTY").add(qty) : qty);
              detailDataSet.post();
              productRecord = null;// 已存在
              detailDataSet.goToRow(detailDataSet.getRow());
            } else {
              throw new DataSetException(
                  MessageFormat.format(
                      DataModel.getDefault().getSentence("MSG_OBJECT_HAS_EXISTED"),
                      new Object[] { DataModel.getDefault().getCaption("PRODUCT.PROD_CODE"),
                          prodCode }));
            }
          }
          // A new row is inserted with productRecord set to the input record, so
          // DetailDataSetProdCodeColumnChangeListener can fill the product columns from it without
          // a remote lookup. Rows without location adoption get "*" as their location number.
          if (!located) {
            // 不存在，执行插入
            detailDataSet.insertRow(false);
            productRecord = input.getRecord(i);
            detailDataSet.setString("PROD_CODE", prodCode);
            detailDataSet.setBigDecimal("QTY", qty);
            //允许管理库位
            if (adopted) 
              detailDataSet.setString("LOC_NUM", locNum);
            else
              detailDataSet.setString("LOC_NUM", "*");
            detailDataSet.post();
          }
        }
      }
    };
    // uidValidator & uidRegister
    productInputPanel.uidValidator = new ProductUIDDataSetValidator(uidDataSet, "PROD_UID");
    productInputPanel.uidRegister = new ProductUIDDataSetRegister(uidDataSet, "PROD_UID", "");
    // docType
    productInputPanel.setDocType("STL");

    // BXI InputPanel
    bxiInputPanel.quantityLoader = new ProductBxiInputPanel.DefaultQuantityLoader(bxiDataSet, //
        null, null, null, null, null, new ProductBxiInputPanel.QuantityRowFilterable() {
          // Same location filter as the bulk panel, applied to assorted rows with the location
          // from bxiLocationInputPanel.
          public boolean match(int row) {
            if (!BoolStr.getBoolean(masterDataSet.getString("LOC_ADOPTED"))) {
              return true;
            }
            if (bxiLocationInputPanel.getLocationData() == null) {
              return false;
            }
            // 库位
            BigDecimal filter = bxiLocationInputPanel.getLocationData().getField("LOC_ID").getNumber();
            Variant value = new Variant();
            bxiDataSet.getVariant("LOC_ID", row, value);
            if (value.getBigDecimal().compareTo(filter) == 0) {
              return true;
            }
            return false;
          }
        });
    // Adds assorted records from the bxi input panel. Rows match on class code, color, edition,
    // eigen string and, with locations adopted, location number. BOX is merged by the same
    // accumulate, overwrite or duplicate-error rule as bulk input.
    bxiInputPanel.listener = new ProductBxiInputListener() {
      public void input(RecordSet input) {
        if (!bxiTable.isEditable())
          return;
        boolean adopted = BoolStr.getBoolean(masterDataSet.getString("LOC_ADOPTED"));
        String locNum = null;
        //允许管理库位
        if (adopted) {
          if (bxiLocationInputPanel.getLocationData() == null) {
            JOptionPane.showMessageDialog(StocktakeListFrame.this,
                MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
                    DataModel.getDefault().getCaption("WAREH_LOC.LOC_NUM")),
                StocktakeListFrame.this.getTitle(), 0);
            return;
          }
          locNum = bxiLocationInputPanel.getLocationData().getField("LOC_NUM").getString();
        }
        bxiDataSet.post();
        //允许管理库位
        DataRow pk;
        if (adopted) {
          pk = new DataRow(bxiDataSet, new String[] {
              "PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR", "LOC_NUM" });
        } else {
          pk = new DataRow(bxiDataSet, new String[] { "PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR" });
        }
        boolean accumulative = bxiInputPanel.isAccumulative();
        boolean overwrite = bxiInputPanel.isOverwrite();
        for (int i = 0; i < input.recordCount(); i++) {
          currentBxiRecord = input.getRecord(i);
          String prodClsCode = currentBxiRecord.getField("PROD_CLS_CODE").getString();
          BigDecimal colorID = currentBxiRecord.getField("COLOR_ID").getNumber();
          String colorCode = currentBxiRecord.getField("COLOR_CODE").getString();
          String edition = currentBxiRecord.getField("EDITION").getString();
          String eigenString = currentBxiRecord.getField("EGN_STR").getString();
          String satNum = currentBxiRecord.getField("SAT_NUM").getString(); // 仅录入其一
          String blkSpecNum = currentBxiRecord.getField("BLK_SPEC_NUM").getString(); // 仅录入其一
          BigDecimal box = currentBxiRecord.getField("BOX").getNumber();
          boolean located = false;
          pk.setString("PROD_CLS_CODE", prodClsCode); // 产品类别代码
          pk.setBigDecimal("COLOR_ID", colorID); // 颜色
          pk.setString("EDITION", edition); // 版本
          pk.setString("EGN_STR", eigenString); // 特征码
          //允许管理库位
          if (adopted) {
            pk.setString("LOC_NUM", locNum); // 库位代码
          }
          // With an existing BOX of 4 and an input of 2, accumulating gives 6 and overwriting
          // gives 2.
          if (bxiDataSet.locate(pk, Locate.FIRST)) {
            if (accumulative || overwrite) {
              located = true;
              // 存在
              bxiDataSet.editRow();
              // 累加
              // 覆盖
              bxiDataSet.setBigDecimal("BOX", accumulative ? bxiDataSet.getBigDecimal("BOX").add(box)
                  : box);
              bxiDataSet.post();
              currentBxiRecord = null;
              bxiDataSet.goToRow(bxiDataSet.getRow());
            } else {
              throw new DataSetException(MessageFormat.format(
                  DataModel.getDefault().getSentence("MSG_OBJECT_HAS_EXISTED"), DataModel
                      .getDefault().getCaption("BXI"), prodClsCode + colorCode + edition
                      + eigenString));
            }
          }
          // New rows keep currentBxiRecord pointing at the input record while the class code is
          // written, so the class listener fills the class columns from it instead of looking the
          // class up.
          if (!located) {
            // 不存在，执行插入
            bxiDataSet.insertRow(false);
            currentBxiRecord = input.getRecord(i);
            bxiDataSet.setString("PROD_CLS_CODE", prodClsCode);
            currentBxiRecord = input.getRecord(i);
            bxiDataSet.setString("PROD_CLS_CODE", prodClsCode);
            bxiDataSet.setBigDecimal("COLOR_ID", colorID);
            bxiDataSet.setString("EDITION", edition);
            bxiDataSet.setString("EGN_STR", eigenString);
            // A SAT number or a bulk spec number is written when present, and
            // BxiTdDataSetColumnChangeListener fills the spec quantities from it. With neither,
            // the quantities are filled straight from the record's eigen string.
            if (satNum.length() > 0) {
              bxiDataSet.setString("SAT_NUM", satNum);
            } else if (blkSpecNum.length() > 0) {
              bxiDataSet.setString("BLK_SPEC_NUM", blkSpecNum);
            } else {
              // 按特征码填写数量
              SpecHelper.fillInEigenString(eigenString, bxiDataSet, "QTY", true);
            }
            //允许管理库位
            if (adopted) {
              bxiDataSet.setString("LOC_NUM", locNum);
            }
            bxiDataSet.setBigDecimal("BOX", box);
            bxiDataSet.post();
          }
        }
      }
    };
    // BoxInputPanel
    boxInputPanel.listener = new BoxInputListener() {
      // Adds box codes from the box input panel as new box rows. A code already present, at the
      // same location when locations are adopted, is refused with the already-exists message.
      public void input(RecordSet input) {
        if (!boxTable.isEditable())
          return;
        String locNum = null;
        //允许管理库位
        boolean adopted = BoolStr.getBoolean(masterDataSet.getString("LOC_ADOPTED"));
        if (adopted) {
          if (boxLocationPanel.getLocationData() == null) {
            JOptionPane.showMessageDialog(StocktakeListFrame.this,
                MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
                    DataModel.getDefault().getCaption("WAREH_LOC.LOC_NUM")),
                StocktakeListFrame.this.getTitle(), 0);
            return;
          }
          locNum = boxLocationPanel.getLocationData().getField("LOC_NUM").getString();
        }
        //允许管理库位
        DataRow pk;
        if (adopted)
          pk = new DataRow(boxDataSet, new String[] { "BOX_CODE", "LOC_NUM" });
        else
          pk = new DataRow(boxDataSet, new String[] { "BOX_CODE" });
        // The current box row is posted before the loop, so the duplicate locate sees it.
        boxDataSet.post();
        for (int i = 0; i < input.recordCount(); i++) {
          String boxCode = input.getRecord(i).getField("BOX_CODE").getString();
          pk.setString("BOX_CODE", boxCode);
          //允许管理库位
          if (adopted)
            pk.setString("LOC_NUM", locNum);
          if (boxDataSet.locate(pk, Locate.FIRST)) {
            throw new DataSetException(MessageFormat.format(
                DataModel.getDefault().getSentence("MSG_OBJECT_HAS_EXISTED"),
                DataModel.getDefault().getCaption("BOX"), boxCode));
          }
          boxDataSet.insertRow(false);
          boxDataSet.setString("BOX_CODE", boxCode);
          //允许管理库位
          if (adopted)
            boxDataSet.setString("LOC_NUM", locNum);
        }
      }
    };
    // Links each location panel to the input panel beside it as its next component.
    locationInputPanel.setNextComponent(productInputPanel);
    bxiLocationInputPanel.setNextComponent(bxiInputPanel);
    boxLocationPanel.setNextComponent(boxInputPanel);
  }

  /**
   * @param value 盘点单编號
   * @param sttNum 盘点单号码
   */
  private void loadStocktake(BigDecimal value, String sttNum) throws Exception {
    // Fetches a stocktake by unit and number from the remote Stocktake service and caches what the
    // product checks use: the header in stocktakeRecord, the number in lastSttNum, the scope type,
    // and the scope lists from result slots 3, 4 and 5. A false result throws with the server
    // message before any of these fields change.
    Consumer consumer = Consumer.getDefaultConsumer();
    RMIProxy rmiProxy = new RMIProxy(consumer.getSession());
    Stocktake stocktake;
    stocktake = rmiProxy.newStub(Stocktake.class);
    VariantHolder acctHolder = new VariantHolder();
    VariantHolder errDescHolder = new VariantHolder();
    // Slots 1 and 2 are passed as null; only slots 0, 3, 4 and 5 are read afterwards.
    acctHolder.value = new RecordSet[] { //
        new TransientRecordSet(), null, null, new TransientRecordSet(),
        new TransientRecordSet(),
        new TransientRecordSet()
    };
    boolean success = stocktake.get(new Object[] { value, sttNum }, acctHolder, errDescHolder);
    if (success) {
      stocktakeRecord = ((RecordSet[]) acctHolder.value)[0].getRecord(0);
      lastSttNum = sttNum;
      scopeType = stocktakeRecord.getField("STT_PROD_SCP").getString();
      categoryScope = ((RecordSet[]) acctHolder.value)[3];
      bxiRecords = ((RecordSet[]) acctHolder.value)[4];
      boxRecords = ((RecordSet[]) acctHolder.value)[5];
    } else {
      throw new Exception((String) errDescHolder.value);
    }
  }
  /**
   * Actions behind the extra-operations menu items; showRowStatus and showStatus decide their
   * enabled state.
   */
  private RedoAction redoAction = new RedoAction();
  private SuspendAction suspendAction = new SuspendAction();
  private ResumeAction resumeAction = new ResumeAction();
  private PostAction postAction = new PostAction();

  /**
   * For pivoted bulk rows, derives PROD_CODE from class code, color code, spec number prefixed
   * with "#" and edition. A row missing its class or spec has its product code cleared. The found
   * product stays in productRecord, so the product-code listener reuses it instead of fetching it
   * again.
   */
  private class DetailTdDataSetTdKeysValidateListener implements TdKeysValidateListener {

    public void validate(final TdDataSet dataSet, final ReadWriteRow readWriteRow) {
      if (readWriteRow.getString("PROD_CLS_CODE").length() != 0 && readWriteRow.getString("SPEC_NUM").length() != 0) {
        VariantHolder prodVh = new VariantHolder();
        prodVh.value = new TransientRecordSet();

        VariantHolder emVh = new VariantHolder();

        try {
          if (!ProductHelper.getByNumber(new Object[] { readWriteRow.getString("PROD_CLS_CODE"), readWriteRow.getString("COLOR_CODE"),
              "#" + readWriteRow.getString("SPEC_NUM"), readWriteRow.getString("EDITION") }, false, null, prodVh, emVh))
            throw new Exception((String) emVh.value);

          productRecord = ((RecordSet) prodVh.value).getRecord(0);

          dataSet.getDataSet().setString("PROD_CODE", productRecord.getField("PROD_CODE").getString());
        } catch (Exception ee) {
          throw new DataSetException(ee.getMessage());
        }
      } else {
        dataSet.getDataSet().setAssignedNull("PROD_CODE");
      }
    }
  }

  /**
   * When the user deletes a UID row, takes one piece off its bulk line: a line with QTY 4 drops to
   * 3, and a line with QTY 1 is deleted.
   */
  private class UidDataSetEditListener extends EditAdapter {

    @Override
    public void deleting(final DataSet dataSet) {
      if (!(detailSyncing || detailLoadings.get(uidDataSet)))
        try {
          detailSyncing = true;

          DataRow lineNumRow = new DataRow(detailDataSet, "LINE_NUM");

          lineNumRow.setBigDecimal("LINE_NUM", dataSet.getBigDecimal("LINE_NUM"));

          // The current bulk line is used when its LINE_NUM already matches; otherwise the
          // matching line is located. With no bulk lines, or no match, nothing changes.
          // detailSyncing keeps DetailDataSetEditListener from deleting more UID rows when the
          // line itself is deleted.
          if (detailDataSet.getRowCount() > 0 && (detailDataSet.getBigDecimal("LINE_NUM").compareTo(
              dataSet.getBigDecimal("LINE_NUM")) == 0 || detailDataSet.locate(lineNumRow, Locate.FIRST)))
            if (detailDataSet.getBigDecimal("QTY").compareTo(BigDecimal.ONE) == 0)
              detailDataSet.deleteRow();
            else detailDataSet.setBigDecimal("QTY", detailDataSet.getBigDecimal("QTY").subtract(BigDecimal.ONE));
        } finally {
          detailSyncing = false;
        }
    }
  }

  /**
   * When STK_FORM changes, empties the data sets the new form does not use. Bulk keeps only bulk
   * lines, assorted keeps only assorted rows, and both boxed forms keep only boxes. UID rows are
   * emptied for each of these forms, and an unrecognised form clears nothing.
   */
  private class MasterDataSetStkFormColumnChangeListener extends ColumnChangeAdapter {

    public void changed(final DataSet dataSet, Column column, Variant variant) {
      String stkForm = variant.getString();

      if (stkForm.equals(StockForm.BULK)) {
        boxDataSet.deleteAllRows();
        bxiDataSet.deleteAllRows();
        uidDataSet.deleteAllRows();
      } else if (stkForm.equals(StockForm.ASSORTED)) {
        boxDataSet.deleteAllRows();
        detailDataSet.deleteAllRows();
        uidDataSet.deleteAllRows();
      } else if (stkForm.equals(StockForm.BULK_BOXED) || stkForm.equals(StockForm.ASSORTED_BOXED)) {
        bxiDataSet.deleteAllRows();
        detailDataSet.deleteAllRows();
        uidDataSet.deleteAllRows();
      }

      // Refreshes which tabs are enabled for the new form.
      showRowStatus();
    }
  }

  private class MasterDataSetEditListener extends EditAdapter {

    /**
     * A new list defaults to the owner unit from the session environment. It also takes STT_NUM
     * from the options the window was opened with, when one is given.
     */
    public void inserted(final DataSet dataSet) {
      dataSet.setBigDecimal("UNIT_ID", (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
      dataSet.setString("UNIT_CODE", (String) Consumer.getDefaultConsumer().getEnv("OWNER_CODE"));
      dataSet.setString("UNIT_NAME", (String) Consumer.getDefaultConsumer().getEnv("OWNER_NAME"));

      if (externalOptions != null) {
        String sttNum = (String) externalOptions.get("STT_NUM");

        if (sttNum != null && sttNum.length() > 0) dataSet.setString("STT_NUM", sttNum);
      }
    }
  }

  /**
   * Resolves a warehouse number to a warehouse unit of the master's unit, copies the warehouse's
   * LOC_ADOPTED flag, and points the input panels at the warehouse. An empty number clears the
   * warehouse id and name.
   */
  private class MasterDataSetWarehNumColumnChangeListener extends ColumnChangeAdapter {

    public void validate(final DataSet dataSet, Column column, Variant variant) throws Exception {
      if (variant.getString().length() == 0) {
        variant.setNull(Variant.ASSIGNED_NULL);
        dataSet.setAssignedNull("WAREH_ID");
        dataSet.setAssignedNull("WAREH_NAME");
      } else {
        VariantHolder vh = new VariantHolder();
        vh.value = new TransientRecordSet();

        VariantHolder emVh = new VariantHolder();

        // warehRecord from the picker is reused when its UNIT_NUM matches. Otherwise SysUnitHelper
        // looks the number up as a WH unit, and the typed text is replaced by the stored number.
        if (warehRecord == null || !warehRecord.getField("UNIT_NUM").getString().equals(variant.getString()))
          try {
            if (!SysUnitHelper.get(dataSet.getBigDecimal("UNIT_ID"), variant.toString(), "WH", true, StocktakeListFrame.this, vh,
                emVh)) throw new Exception((String) emVh.value);

            warehRecord = ((RecordSet) vh.value).getRecord(0);

            variant.setString(warehRecord.getField("UNIT_NUM").getString());
          } catch (Exception ee) {
            throw new DataAwareException(1004, ee.getMessage(), column, warehNumField);
          }

        // LOC_ADOPTED comes from a second call to the Warehouse service, reusing the same holders.
        // A failure here is reported against the location-adopted field.
        Warehouse warehouse = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(Warehouse.class);

        try {
          if (!warehouse.get(warehRecord.getField("UNIT_ID").getNumber(), vh, emVh))
            throw new Exception((String) emVh.value);

          dataSet.setString("LOC_ADOPTED", ((RecordSet) vh.value).getRecord(0).getField("LOC_ADOPTED").getString());
        } catch (Exception ee) {
          throw new DataAwareException(1004, ee.getMessage(), column, locAdoptedField);
        }

        dataSet.setBigDecimal("WAREH_ID", warehRecord.getField("UNIT_ID").getNumber());
        dataSet.setString("WAREH_NAME", warehRecord.getField("UNIT_NAME").getString());

        warehRecord = null;

        // Both input panels get the new warehouse id.
        productInputPanel.setUnitId(masterDataSet.getBigDecimal("WAREH_ID"));
        bxiInputPanel.setUnitId(masterDataSet.getBigDecimal("WAREH_ID"));
      }
    }

    /**
     * After a change, refreshes the warehouse scope of the visible panels and the row status,
     * since LOC_ADOPTED and the permitted actions may differ for the new warehouse.
     */
    public void changed(final DataSet dataSet, final Column column, final Variant variant) {
      if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) syncUnitScope();

      showRowStatus();
    }
  }

  private class MasterDataSetWarehNumColumnCustomEditListener implements ColumnCustomEditListener {

    public Variant customEdit(final DataSet dataSet, Column column) {
      RecordSet unitRs = SysOwnerUnitSelectDialog.select(StocktakeListFrame.this, dataSet.getBigDecimal("UNIT_ID"), "WH", null,
          false, true, "STOCKTAKE_LIST_ADD");

      if (unitRs != null) {
        warehRecord = unitRs.getRecord(0);

        Variant newVta = new Variant(Variant.STRING);
        newVta.setString(warehRecord.getField("UNIT_NUM").getString());
        return newVta;
      }
      return null;
    }
  }

  /**
   * Resolves a stocktaker number to an EM personnel record of the master's unit and sets STKR_ID
   * and STKR_NAME. An empty number clears both, and a picker choice in stkrRecord is reused when
   * its number matches.
   */
  private class MasterDataSetStkrNumColumnChangeListener extends ColumnChangeAdapter {

    public void validate(final DataSet dataSet, Column column, Variant variant) throws Exception {
      if (variant.getString().length() == 0) {
        variant.setNull(Variant.ASSIGNED_NULL);
        dataSet.setAssignedNull("STKR_ID");
        dataSet.setAssignedNull("STKR_NAME");
      } else {
        if (stkrRecord == null || !stkrRecord.getField("PRSNL_NUM").getString().equals(variant.getString())) {
          VariantHolder vh = new VariantHolder();
          vh.value = new TransientRecordSet();

          VariantHolder emVh = new VariantHolder();

          try {
            if (!SysPersonnelHelper.get(dataSet.getBigDecimal("UNIT_ID"), variant.toString(), "EM", true, StocktakeListFrame.this,
                vh, emVh)) throw new Exception((String) emVh.value);

            stkrRecord = ((RecordSet) vh.value).getRecord(0);

            variant.setString(stkrRecord.getField("PRSNL_NUM").getString());
          } catch (Exception ee) {
            throw new DataAwareException(1004, ee.getMessage(), column, stkrNumField);
          }
        }

        dataSet.setBigDecimal("STKR_ID", stkrRecord.getField("PRSNL_ID").getNumber());
        dataSet.setString("STKR_NAME", stkrRecord.getField("FULL_NAME").getString());

        stkrRecord = null;
      }
    }
  }

  private class MasterDataSetStkrNumColumnCustomEditListener implements ColumnCustomEditListener {

    public Variant customEdit(final DataSet dataSet, Column column) {
      RecordSet prsnlRs = SysOwnerPersonnelSelectDialog.select(StocktakeListFrame.this, dataSet.getBigDecimal("UNIT_ID"), "EM",
          null, false, true);

      if (prsnlRs != null) {
        stkrRecord = prsnlRs.getRecord(0);

        Variant newVta = new Variant(Variant.STRING);
        newVta.setString(stkrRecord.getField("PRSNL_NUM").getString());
        return newVta;
      }
      return null;
    }
  }

  /**
   * Links the list to a stocktake. An empty number makes the warehouse editable again. A number is
   * accepted only for a stocktake in progress CN that belongs to the chosen warehouse, if one is
   * chosen; the stocktake's warehouse then replaces the master's and is locked.
   */
  private class MasterDataSetSttNumColumnChangeListener extends ColumnChangeAdapter {

    public void validate(final DataSet dataSet, Column column, Variant variant) throws Exception {
      if (variant.getString().length() == 0) {
        variant.setNull(Variant.ASSIGNED_NULL);

        warehNumField.setEditable(true);
        warehNumButton.setEnabled(true);
      } else {
        // A record chosen in the picker is reused only when its number matches and its scope type
        // is A. In any other case the stocktake is reloaded through loadStocktake, which also
        // refreshes lastSttNum and the scope lists.
        if (stocktakeRecord == null || !stocktakeRecord.getField("STT_NUM").getString().equals(variant.getString())
            || !stocktakeRecord.getField("STT_PROD_SCP").getString().equals("A")) try {
          loadStocktake(dataSet.getBigDecimal("UNIT_ID"), variant.getString());
        } catch (Exception ee) {
          throw new DataAwareException(1004, ee.getMessage(), column, sttNumField);
        }

        try {
          // The stocktake must belong to the chosen warehouse (if any) and still be counting
          if (dataSet.getString("WAREH_NUM").length() > 0 && !stocktakeRecord.getField("WAREH_NUM").getString()
              .equals(dataSet.getString("WAREH_NUM"))
              || !stocktakeRecord.getField("PROGRESS").getString().equals("CN")) throw new Exception(
              MessageFormat.format(DataModel.getDefault().getSentence("MSG_OBJECT_IS_NOT_VALID"),
                  DataModel.getDefault().getCaption("STT"), variant.getString()));
        } catch (Exception ee) {
          throw new DataAwareException(1004, ee.getMessage(), column, sttNumField);
        }

        // The warehouse id, number and name are copied from the stocktake; number and name are
        // taken with toString on the fields.
        dataSet.setBigDecimal("WAREH_ID", stocktakeRecord.getField("WAREH_ID").getNumber());
        dataSet.setString("WAREH_NUM", stocktakeRecord.getField("WAREH_NUM").toString());
        dataSet.setString("WAREH_NAME", stocktakeRecord.getField("WAREH_NAME").toString());
        // The warehouse stays fixed to the stocktake's until STT_NUM is cleared again.
        warehNumField.setEditable(false);
        warehNumButton.setEnabled(false);

        // Cleared so that the next validation reloads the stocktake unless the picker sets the
        // record again.
        stocktakeRecord = null;
      }
    }
  }

  /**
   * Opens the stocktake picker filtered by an AND of the master's unit, its warehouse number when
   * one is entered, PROGRESS CN and CANCELLED F, so only open, uncancelled stocktakes can be
   * linked.
   */
  private class MasterDataSetSttNumColumnCustomEditListener implements ColumnCustomEditListener {

    public Variant customEdit(final DataSet dataSet, Column column) {
      StocktakeFrame stFrame = new StocktakeFrame();

      // filterTree is cleared and rebuilt on every pick, so no earlier condition carries over.
      filterTree.clear();

      filterTree.setRoot(new ConditionJointNode("AND"));

      ConditionLeafNode unitidNode = new ConditionLeafNode("UNIT_ID", 1, "=");
      unitidNode.setNumber(dataSet.getBigDecimal("UNIT_ID"));
      filterTree.addChildLast(filterTree.getRoot(), unitidNode);

      if (dataSet.getString("WAREH_NUM").length() > 0) {
        ConditionLeafNode warehnumNode = new ConditionLeafNode("WAREH_NUM", 22, "=");
        warehnumNode.setString(dataSet.getString("WAREH_NUM"));
        filterTree.addChildLast(filterTree.getRoot(), warehnumNode);
      }

      ConditionLeafNode progressNode = new ConditionLeafNode("PROGRESS", 22, "=");
      progressNode.setString("CN");
      filterTree.addChildLast(filterTree.getRoot(), progressNode);
      ConditionLeafNode cancNode = new ConditionLeafNode("CANCELLED", 22, "=");
      cancNode.setString("F");
      filterTree.addChildLast(filterTree.getRoot(), cancNode);

      RecordSet stkRs = stFrame.select(StocktakeListFrame.this, filterTree, false);

      if (stkRs != null) {
        Variant newVta = new Variant(Variant.STRING);
        stocktakeRecord = stkRs.getRecord(0);
        newVta.setString(stocktakeRecord.getField("STT_NUM").getString());

        return newVta;
      }

      return null;
    }
  }

  private class SttNumMouseListener extends MouseAdapter {

    @Override
    public void mouseClicked(MouseEvent me) {
      // A double click on a filled stocktake number opens that stocktake document for the current
      // owner.
      if (me.getClickCount() >= 2 && masterDataSet.getRowCount() > 0 && sttNumField.getText().trim().length() > 0)
        DocHelper.showByKey(StocktakeListFrame.this, "STT", new Object[] {
            (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), sttNumField.getText() });
    }
  }
  /**
   * Toolbar actions for the assorted and box tabs, registered with the inherited detail handling
   * in linkDetailDataSets.
   */
  private BxiNewAction bxiNewAction = new BxiNewAction();
  private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();
  private BxiClearAction bxiClearAction = new BxiClearAction();
  private BoxClearAction boxClearAction = new BoxClearAction();
  private BoxDeleteAction boxDeleteAction = new BoxDeleteAction();
  private BoxNewAction boxNewAction = new BoxNewAction();
  /**
   * Data-collector import on the bulk toolbar; showDetailStatus decides when it is enabled.
   */
  private DetailImportFromDcAction detailImportAction = new DetailImportFromDcAction();

  private JButton detailImportButton;

  /* Customize the row status */
  @Override
  protected void showRowStatus() {
    // Updates the window after navigation or master edits. It enables tabs by stock form, shows
    // the suspended hint, hides or restores the location columns by LOC_ADOPTED, points the
    // location panels at the warehouse, and enables the five document actions from progress,
    // suspension and the user's privileges.
    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(masterDataSet
        .getString("SUSPENDED"));
    BigDecimal warehId = masterDataSet.getBigDecimal("WAREH_ID");
    String stockForm = masterDataSet.getString("STK_FORM");
    boolean enablePalletDetail = stockForm.equals(StockForm.ASSORTED_BOXED)
        || stockForm.equals(StockForm.BULK_BOXED);
    boolean enableBulkDetail = stockForm.equals(StockForm.ASSORTED_BOXED)
        || stockForm.equals(StockForm.ASSORTED);
    boolean locAdopted = BoolStr.getBoolean(masterDataSet
        .getString("LOC_ADOPTED"));

    // Assorted rows belong to the ASSORTED and ASSORTED_BOXED forms. If the assorted tab is
    // selected when it becomes disabled, the bulk tab is selected first.
    if (!enableBulkDetail
        && detailPane.getSelectedComponent() == assortedPanel) {
      detailPane.setSelectedComponent(detailPanel);
    }
    detailPane.setEnabledAt(
        detailPane.indexOfComponent(assortedPanel), enableBulkDetail);

    // Boxes belong to both boxed forms, with the same fallback to the bulk tab.
    if (!enablePalletDetail
        && detailPane.getSelectedComponent() == boxPanel) {
      detailPane.setSelectedComponent(detailPanel);
    }
    detailPane.setEnabledAt(detailPane.indexOfComponent(boxPanel),
        enablePalletDetail);

    hintLabel.setVisible(suspended);

    // 未采用库位时隐藏各明细表的库位列，采用时恢复到原来的位置
    if (!locAdopted) {
      // Without location adoption, each table's LOC_NUM column is removed from its column model
      // and remembered together with its index. When the column is already gone, the loop finds
      // nothing and the saved column is kept, so repeated calls do not lose it.
      for (int i = detailTable.getColumnModel().getColumnCount() - 1; i >= 0; i--) {
        TableColumn tableColumn = detailTable.getColumnModel()
            .getColumn(i);
        if (tableColumn.getIdentifier().equals("LOC_NUM")) {
          locNumColumn = tableColumn;
          locNumIndex = i;
          detailTable.getColumnModel().removeColumn(tableColumn);
          break;
        }
      }
      for (int i = bxiTable.getColumnModel().getColumnCount() - 1; i >= 0; i--) {
        TableColumn tableColumn = bxiTable.getColumnModel().getColumn(
            i);
        if (tableColumn.getIdentifier().equals("LOC_NUM")) {
          assortedLocNumColumn = tableColumn;
          assortedLocNumIndex = i;
          bxiTable.getColumnModel().removeColumn(tableColumn);
          break;
        }
      }
      for (int i = boxTable.getColumnModel().getColumnCount() - 1; i >= 0; i--) {
        TableColumn tableColumn = boxTable.getColumnModel()
            .getColumn(i);
        if (tableColumn.getIdentifier().equals("LOC_NUM")) {
          bulkLocNumColumn = tableColumn;
          bulkLocNumIndex = i;
          boxTable.getColumnModel().removeColumn(tableColumn);
          break;
        }
      }
    } else {
      // With location adoption, a remembered column is put back only if it is missing. addColumn
      // appends it and moveColumn returns it to its old index when that index is still in range. A
      // column saved at index 5 returns to 5 in a model that now holds 9 columns; in a model of 5
      // columns including it, it stays last.
      boolean locNumExist = false;
      if (locNumColumn != null) {
        for (int i = detailTable.getColumnModel().getColumnCount() - 1; i >= 0; i--) {
          TableColumn tableColumn = detailTable.getColumnModel()
              .getColumn(i);
          if (tableColumn.getIdentifier().equals("LOC_NUM")) {
            locNumExist = true;
            break;
          }
        }
        if (!locNumExist) {
          detailTable.getColumnModel().addColumn(locNumColumn);
          if (locNumIndex < detailTable.getColumnModel()
              .getColumnCount()) {
            detailTable.getColumnModel().moveColumn(
                detailTable.getColumnModel().getColumnCount() - 1,
                locNumIndex);
          }
        }
      }

      locNumExist = false;
      if (assortedLocNumColumn != null) {
        for (int i = bxiTable.getColumnModel().getColumnCount() - 1; i >= 0; i--) {
          TableColumn tableColumn = bxiTable.getColumnModel()
              .getColumn(i);
          if (tableColumn.getIdentifier().equals("LOC_NUM")) {
            locNumExist = true;
            break;
          }
        }
        if (!locNumExist) {
          bxiTable.getColumnModel().addColumn(assortedLocNumColumn);
          if (assortedLocNumIndex < bxiTable.getColumnModel()
              .getColumnCount()) {
            bxiTable.getColumnModel().moveColumn(
                bxiTable.getColumnModel().getColumnCount() - 1,
                assortedLocNumIndex);
          }
        }
      }

      locNumExist = false;
      if (bulkLocNumColumn != null) {
        for (int i = boxTable.getColumnModel().getColumnCount() - 1; i >= 0; i--) {
          TableColumn tableColumn = boxTable.getColumnModel()
              .getColumn(i);
          if (tableColumn.getIdentifier().equals("LOC_NUM")) {
            locNumExist = true;
            break;
          }
        }
        if (!locNumExist) {
          boxTable.getColumnModel().addColumn(bulkLocNumColumn);
          if (bulkLocNumIndex < boxTable.getColumnModel()
              .getColumnCount()) {
            boxTable.getColumnModel().moveColumn(
                boxTable.getColumnModel().getColumnCount() - 1,
                bulkLocNumIndex);
          }
        }
      }
    }
    // The location panels are pointed at the master's warehouse before being shown.
    if (locAdopted) {
      locationInputPanel.setWarehouseId(warehId);
      bxiLocationInputPanel.setWarehouseId(warehId);
      boxLocationPanel.setWarehouseId(warehId);
    }
    locationInputPanel.setVisible(locAdopted);
    bxiLocationInputPanel.setVisible(locAdopted);
    boxLocationPanel.setVisible(locAdopted);
    boolean confirmEnabled = false;
    boolean redoEnabled = false;
    boolean suspendEnabled = false;
    boolean resumeEnabled = false;
    boolean postEnabled = false;
    VariantHolder errorMessage = new VariantHolder();

    // 检查单据的复核、反复核、挂起、取消挂起、集成权限
    if (!isModified()) {
      // While the current list has unsaved changes all five actions stay disabled. With several
      // lists selected, an action is enabled only if it is allowed for every selected list: one PG
      // and one CN list together enable neither confirm nor redo.
      if (listTable.getSelectedRowCount() > 1) {
        // The cursor visits each selected row with data set events off and masterLoading raised.
        // The finally block restores the original row, the events and the flag, even if a
        // privilege check throws.
        boolean lb = masterLoading;
        masterLoading = true;
        masterDataSet.enableDataSetEvents(false);
        int row = masterDataSet.getRow();
        try {
          int[] selectedRows = listTable.getSelectedRows();
          confirmEnabled = true;
          redoEnabled = true;
          suspendEnabled = true;
          resumeEnabled = true;
          postEnabled = true;
          for (int selectedRow : selectedRows) {
            masterDataSet.goToRow(selectedRow);
            BigDecimal warehouseId = masterDataSet
                .getBigDecimal("WAREH_ID");

            String selectedProgress = masterDataSet
                .getString("PROGRESS");

            boolean selectedSuspended = BoolStr
                .getBoolean(masterDataSet
                    .getString("SUSPENDED"));

            // Confirm needs progress PG and redo needs progress CN, both on an unsuspended list.
            // Suspend needs an unsuspended list and resume a suspended one. Each also needs the
            // matching privilege for that list's warehouse.
            confirmEnabled = confirmEnabled && (selectedProgress.equals("PG")
                && (!selectedSuspended) && SysUserPaHelper
                .validate(null, "STOCKTAKE_LIST_CONFIRM",
                    warehouseId, errorMessage));
            redoEnabled = redoEnabled && (selectedProgress.equals("CN")
                && (!selectedSuspended) && SysUserPaHelper
                .validate(null, "STOCKTAKE_LIST_REDO",
                    warehouseId, errorMessage));
            suspendEnabled = suspendEnabled && ((!selectedSuspended) && SysUserPaHelper
                .validate(null, "STOCKTAKE_LIST_SUSPEND",
                    warehouseId, errorMessage));
            resumeEnabled = resumeEnabled && (selectedSuspended && SysUserPaHelper
                .validate(null, "STOCKTAKE_LIST_RESUME",
                    warehouseId, errorMessage));
            // Post also requires the list to have no linked stocktake number.
            postEnabled = postEnabled && (masterDataSet.getString("STT_NUM")
                .length() == 0
                && selectedProgress.equals("CN")
                && !selectedSuspended && SysUserPaHelper.validate(null,
                "STOCKTAKE_POST", warehouseId, errorMessage));
          }
        } finally {
          masterDataSet.goToRow(row);
          masterDataSet.enableDataSetEvents(true);
          masterLoading = lb;
        }
      } else {
        confirmEnabled = (progress.equals("PG") && (!suspended) && SysUserPaHelper
            .validate(null, "STOCKTAKE_LIST_CONFIRM", warehId,
                errorMessage));

        redoEnabled = (progress.equals("CN") && (!suspended) && SysUserPaHelper
            .validate(null, "STOCKTAKE_LIST_REDO", warehId,
                errorMessage));
        suspendEnabled = ((!suspended) && SysUserPaHelper.validate(null,
            "STOCKTAKE_LIST_SUSPEND", warehId, errorMessage));
        resumeEnabled = (suspended && SysUserPaHelper.validate(null,
            "STOCKTAKE_LIST_RESUME", warehId, errorMessage));

        postEnabled = (masterDataSet.getString("STT_NUM").length() == 0
            && progress.equals("CN") && !suspended && SysUserPaHelper
            .validate(null, "STOCKTAKE_POST", warehId,
                errorMessage));
      }
    }

    // Each action is set to the opposite state and then to the wanted one, so its enabled property
    // fires change events even when the final state equals the previous one.
    confirmAction.setEnabled(!confirmEnabled);
    confirmAction.setEnabled(confirmEnabled);
    redoAction.setEnabled(!redoEnabled);
    redoAction.setEnabled(redoEnabled);
    suspendAction.setEnabled(!suspendEnabled);
    suspendAction.setEnabled(suspendEnabled);
    resumeAction.setEnabled(!resumeEnabled);
    resumeAction.setEnabled(resumeEnabled);
    postAction.setEnabled(!postEnabled);
    postAction.setEnabled(postEnabled);
    // The UID tab is enabled only in UID mode (detailStatusShown). If it is selected while being
    // disabled, the bulk tab is selected first.
    if (!detailStatusShown && detailPane.getSelectedComponent() == postedPanel) {
      detailPane.setSelectedComponent(detailPanel);
    }
    detailPane.setEnabledAt(detailPane.indexOfComponent(postedPanel), detailStatusShown);
  }

  @Override
  protected void showDetailStatus() {
    // Decides which detail data sets are editable before the inherited status update: bulk lines
    // for the BULK form, assorted rows for ASSORTED, boxes for both boxed forms, and UID rows only
    // in UID mode, where the other three become read-only.
    boolean assorted = masterDataSet.getString("STK_FORM").equals(
        StockForm.ASSORTED);
    boolean isBulk = !masterDataSet.getString("STK_FORM").equals(
        StockForm.ASSORTED_BOXED)
        && !masterDataSet.getString("STK_FORM").equals(
            StockForm.BULK_BOXED);
    boolean enableBulkDetail = !assorted && isBulk && !detailStatusShown;

    detailEditables.put(detailDataSet, enableBulkDetail);
    detailEditables.put(bxiDataSet, !detailStatusShown && assorted && isBulk);
    detailEditables.put(boxDataSet, !detailStatusShown && !isBulk);
    detailEditables.put(uidDataSet, detailStatusShown);
    super.showDetailStatus();

    /* 根据明细行数来决定是否启用删除按钮 */
    if (detailStatusShown) {
      // In UID mode bulk lines are not editable, but their delete and clear actions stay available
      // when lines exist and the master allows updates.
      if (!enableBulkDetail && detailTable.getDataSet().getRowCount() > 0) {
        if (masterDataSet.isEnableUpdate()) {
          detailDeleteAction.setEnabled(true);
          detailClearAction.setEnabled(true);
        }
      }
    }
    // Import needs the new-line action enabled and both the data collector device and format file
    // configured for DOC_DTL_LOC. It uses the same double set as showRowStatus to force a change
    // event.
    boolean enabled = (detailNewAction.isEnabled())
        && (dataCollectorDevice != null)
        && (dataCollectorDevice.length() > 0)
        && (dataCollectorFormatFile != null)
        && (dataCollectorFormatFile.length() > 0);

    detailImportAction.setEnabled(!enabled);
    detailImportAction.setEnabled(enabled);
  }

  protected boolean canDeleteRow() {
    // A list can be deleted while its progress is PG or CN and it is not suspended.
    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(masterDataSet
        .getString("SUSPENDED"));
    if ((progress.equals("PG") || progress.equals("CN")) && !suspended) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  protected boolean canModifyRow() {
    // A list can be modified only while its progress is PG and it is not suspended, so a CN list
    // can be deleted but not edited.
    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(masterDataSet
        .getString("SUSPENDED"));
    if (progress.equals("PG") && !suspended) {
      return true;
    } else {
      return false;
    }
  }

  protected void initializeFilter(DataSet filter) {
    // Pre-fills the document date filter with the last dateRangeDays days, today included: a
    // setting of 7 on the 10th gives the 4th to the 10th. With the setting missing or not positive
    // the filter is left alone, and each end is set only if the filter has that column.
    if (dateRangeDays > 0) {
      Calendar cal = Calendar.getInstance();

      String toKey = "DOC_DATE#TO_DATE";
      if (filter.hasColumn(toKey) != null) {
        filter.setDate(toKey, new Date(cal.getTimeInMillis()));
      }

      String fromKey = "DOC_DATE#FROM_DATE";
      if (filter.hasColumn(fromKey) != null) {
        cal.add(Calendar.DAY_OF_MONTH, -(dateRangeDays - 1));
        filter.setDate(fromKey, new Date(cal.getTimeInMillis()));
      }
    }
  }

  protected void detailBatch() {
    // Adds one bulk line with QTY 1 for each product picked in a multi-select dialog.
    RecordSet records;
    if ((records = ProductSelectDialog.select(this, null, true, false)) != null) {
      // A new row that has no PROD_ID yet is cancelled rather than posted, so it does not fail
      // validation; any other row is posted first.
      if (detailDataSet.isEditingNewRow() && detailDataSet.isNull("PROD_ID")) {
        detailDataSet.cancel();
      } else {
        detailDataSet.post();
      }

      for (int i = 0; i < records.recordCount(); i++) {
        // productRecord is set before PROD_CODE is written, so the product-code listener takes the
        // picked record without another lookup.
        productRecord = records.getRecord(i);
        detailDataSet.insertRow(false);

        detailDataSet.setString("PROD_CODE", productRecord.getField("PROD_CODE").getString());
        detailDataSet.setBigDecimal("QTY", new BigDecimal(1));

        detailDataSet.post();
      }
    }
  }

  protected void prepareReport() {
    // Registers the list with DocPrintHelper under STL with its unit and number before printing. A
    // refusal is thrown as a RuntimeException with the server message.
    VariantHolder message = new VariantHolder();
    if (!DocPrintHelper.register("STL", masterDataSet.getBigDecimal("UNIT_ID"), masterDataSet.getString("STL_NUM"),
        message)) {
      throw new RuntimeException((String) message.value);
    }
  }

  protected Object buildReportDataSource(String reportId) {
    // The report's detailIndex property is 1-based: "2" selects detailDataSets.get(1).
    return detailDataSets.get(Integer.parseInt(ReportBuilder.getProperty("STL",
        reportId, "detailIndex")) - 1);
  }

  @Override
  protected void validateMaster(ReadWriteRow masterRow, ReadRow masterKey) throws Exception {
    // A list must have a warehouse number, and an empty stock form defaults to BULK.
    if (masterRow.getString("WAREH_NUM").length() == 0) {
      throw new ColumnRequiredException(masterRow.getColumn("WAREH_NUM"),
          warehNumField);
    }
    if (masterRow.getString("STK_FORM").length() == 0) {
      masterRow.setString("STK_FORM", StockForm.BULK);
    }
  }
  private UIDDeleteAction uidDeleteAction = new UIDDeleteAction();
  private UIDClearAction uidClearAction = new UIDClearAction();

  /**
   * Toolbar action that empties all assorted rows at once.
   */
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

  /**
   * Picks a bulk spec among the product class's specs and caches the choice in blkSpecRecord,
   * which the BLK_SPEC_NUM branch of BxiTdDataSetColumnChangeListener uses instead of a lookup.
   */
  private class BxiDataSetBlkSpecNumColumnCustomEditListener
    implements ColumnCustomEditListener {
    /* (non-Javadoc)
     * @see com.borland.dx.dataset.ColumnCustomEditListener#customEdit(com.borland.dx.dataset.DataSet, com.borland.dx.dataset.Column)
     */
    public Variant customEdit(
      DataSet set,
      Column column){

      RecordSet result =
        SpecInProductSelectDialog.select(
          StocktakeListFrame.this,
          set.getBigDecimal("PROD_CLS_ID"),
          false);

      if(result != null) {
        blkSpecRecord = result.getRecord(0);
        Variant variant = new Variant(Variant.STRING);
        variant
          .setString(
            result
              .getRecord(0)
              .getField("SPEC_NUM")
              .getString());
        return variant;
      }

      return null;
    }
  }

  /**
   * Assorted color editing reuses the bulk-line color picker, so both tables offer the same colors
   * and share colorRecord.
   */
  private class BxiDataSetColorCodeColumnCustomEditListener implements ColumnCustomEditListener {
    /* (non-Javadoc)
     * @see com.borland.dx.dataset.ColumnCustomEditListener#customEdit(com.borland.dx.dataset.DataSet, com.borland.dx.dataset.Column)
     */
    public Variant customEdit(DataSet set, Column column){
    	return
    		detailDataSet
    			.getColumn("COLOR_CODE")
    			.getColumnCustomEditListener()
						.customEdit(
		          set,
		          column);
    }
  }

  /**
   * Runs the bulk-line color check on assorted rows.
   */
  private class BxiDataSetColorIdColumnChangeListener extends ColumnChangeAdapter {

    /* (non-Javadoc)
     * @see com.borland.dx.dataset.ColumnChangeListener#validate(com.borland.dx.dataset.DataSet, com.borland.dx.dataset.Column, com.borland.dx.dataset.Variant)
     */
    public void validate(
      DataSet set,
      Column column,
      Variant variant)
      throws DataSetException, Exception {
      detailDataSet
    		.getColumn("COLOR_ID")
    		.getColumnChangeListener()
      	.validate(
        	set,
        	column,
        	variant);
    }
  }

  /**
   * Assorted edition editing reuses the bulk-line edition picker.
   */
  private class BxiDataSetEditionColumnCustomEditListener implements ColumnCustomEditListener {
    /* (non-Javadoc)
     * @see com.borland.dx.dataset.ColumnCustomEditListener#customEdit(com.borland.dx.dataset.DataSet, com.borland.dx.dataset.Column)
     */
    public Variant customEdit(DataSet set, Column column){
      return detailDataSet
    		.getColumn("EDITION")
    		.getColumnCustomEditListener()
      	.customEdit(
        	set,
        	column);
    }
  }

  /**
   * Resolves an assorted row's location like the bulk location listener, but it caches in
   * bxiLocRecord, reports errors against the assorted table, has no "*" shortcut, and runs whether
   * or not locations are adopted.
   */
  private class BxiDataSetLocNumColumnChangeListener extends ColumnChangeAdapter {
    /* (non-Javadoc)
     * @see com.borland.dx.dataset.ColumnChangeListener#validate(com.borland.dx.dataset.DataSet, com.borland.dx.dataset.Column, com.borland.dx.dataset.Variant)
     */
    public void validate(
      DataSet set,
      Column column,
      Variant variant
    ) throws Exception {
      if(variant.getString().length() == 0) {
        variant.setNull(Variant.ASSIGNED_NULL);
				set.setAssignedNull("LOC_ID");
      }
      else {
      	if(
      		bxiLocRecord == null ||
      		!bxiLocRecord.getField("LOC_NUM").getString().equals(variant.getString())) {
	      	Location location = new RMIProxy(
	            Consumer.getDefaultConsumer().getSession())
	          .newStub(Location.class);

	        VariantHolder out = new VariantHolder();
	        out.value = new TransientRecordSet();
	        VariantHolder errMsg = new VariantHolder();
          try {
		        if(
		          location
		            .get(
		              masterDataSet.getBigDecimal("WAREH_ID"),
		              variant.getString(),
		              out,
		              errMsg))
		          bxiLocRecord =
		            ((RecordSet)out.value).getRecord(0);
		        else
		          throw new Exception((String)errMsg.value);
          }
          catch(Exception e) {
          	throw new DataAwareException(
				    	1004,
	            e.getMessage(),
					  column,
					  bxiTable);
          }
      	}

				set.setBigDecimal("LOC_ID", bxiLocRecord.getField("LOC_ID").getNumber());
        bxiLocRecord = null;
      }
    }
  }

  /**
   * Location picker for assorted rows; the choice is cached in bxiLocRecord for the listener
   * above.
   */
  private class BxiDataSetLocNumColumnCustomEditListener
    implements ColumnCustomEditListener {
    /* (non-Javadoc)
     * @see com.borland.dx.dataset.ColumnCustomEditListener#customEdit(com.borland.dx.dataset.DataSet, com.borland.dx.dataset.Column)
     */
    public Variant customEdit(
      DataSet set,
      Column column){
      RecordSet result =
        LocationSelectDialog
          .select(
            StocktakeListFrame.this,
            masterDataSet.getBigDecimal("WAREH_ID"),
            null,
            false,
            false);

      if(result != null) {
        bxiLocRecord = result.getRecord(0);
        Variant variant = new Variant(Variant.STRING);
        variant
          .setString(
	         	bxiLocRecord
              .getField("LOC_NUM")
              .getString());
        return variant;
      }

      return null;
    }
  }

  /**
   * Assorted class codes are resolved by the bulk class listener, which fills the same class
   * columns.
   */
  private class BxiDataSetProdClsCodeColumnChangeListener extends ColumnChangeAdapter {
    /* (non-Javadoc)
     * @see com.borland.dx.dataset.ColumnChangeListener#validate(com.borland.dx.dataset.DataSet, com.borland.dx.dataset.Column, com.borland.dx.dataset.Variant)
     */
    public void validate(
      DataSet set,
      Column column,
      Variant variant
    ) throws Exception {
      detailDataSet
      	.getColumn("PROD_CLS_CODE")
    		.getColumnChangeListener()
      	.validate(
        	set,
        	column,
        	variant);
    }
  }

  /**
   * Assorted class codes are picked with the bulk class picker.
   */
  private class BxiDataSetProdClsCodeColumnCustomEditListener
    implements ColumnCustomEditListener {
    /* (non-Javadoc)
     * @see com.borland.dx.dataset.ColumnCustomEditListener#customEdit(
     *  com.borland.dx.dataset.DataSet,
     *  com.borland.dx.dataset.Column)
     */
    public Variant customEdit(
      DataSet set,
      Column column){
      return
        detailDataSet
          .getColumn("PROD_CLS_CODE")
    			.getColumnCustomEditListener()
      		.customEdit(
        		set,
        		column);
    }
  }

  /**
   * Runs the bulk product-code check on assorted rows, except during syncs, when box contents
   * write product codes directly.
   */
  private class BxiDataSetProdCodeColumnChangeListener extends ColumnChangeAdapter {
    /* (non-Javadoc)
     * @see com.borland.dx.dataset.ColumnChangeListener#validate(com.borland.dx.dataset.DataSet, com.borland.dx.dataset.Column, com.borland.dx.dataset.Variant)
     */
    public void validate(
      DataSet set,
      Column column,
      Variant variant
    ) throws Exception {
    	if(detailSyncing) return;
    	
      detailDataSet
      	.getColumn("PROD_CODE")
    		.getColumnChangeListener()
      	.validate(
        	set,
        	column,
        	variant);
    }
  }

  /**
   * Rounds each spec quantity half up to the class's QTY_DIGIT decimals: 1.25 with QTY_DIGIT 1
   * becomes 1.3. A null quantity is left as it is.
   */
  private class BxiDataSetQtyColumnChangeListener extends ColumnChangeAdapter {
    /* (non-Javadoc)
     * @see com.borland.dx.dataset.ColumnChangeListener#validate(com.borland.dx.dataset.DataSet, com.borland.dx.dataset.Column, com.borland.dx.dataset.Variant)
     */
    public void validate(
      DataSet set,
      Column column,
      Variant variant
    ){
      if(!variant.isNull())
        variant.setBigDecimal(
          variant
            .getBigDecimal()
            .setScale(
              set
                .getBigDecimal("QTY_DIGIT")
                .intValue(),
              BigDecimal.ROUND_HALF_UP));
    }
  }

  /**
   * Deletes the selected assorted rows, or the current one when at most one is selected.
   */
  private class BxiDeleteAction extends AbstractAction {
    BxiDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
      if(!Beans.isDesignTime())
        putValue(
          SMALL_ICON, new ImageIcon(
            getClass().getClassLoader().getResource(
              "com/jalratro/workbench"
              + "/resources/buttons/deleteDetail.png")));
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE_LINE"));
    }

    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent event){
      if(bxiTable.getSelectedRowCount()>1){
        long internalRow;
        long[] internalRows;
        // Positions are first turned into internal row ids, because deleting shifts table
        // positions: after row 2 is deleted, the row that was at 5 is at 4.
        int[] selectedRows = bxiTable.getSelectedRows();
        internalRows = new long[selectedRows.length];
        for(int i = 0; i < selectedRows.length; i++){
          bxiDataSet.goToRow(selectedRows[i]);
          internalRows[i] = bxiDataSet.getInternalRow();
        }
        for(long i : internalRows){
          internalRow = i;
          bxiDataSet.goToInternalRow(internalRow);
          bxiDataSet.deleteRow();
        }
      }
      else
      	bxiDataSet.deleteRow();
    }
  }

  /**
   * Starts a new assorted row. A refused insert is passed to the registered exception listeners
   * with the assorted table as context, or rethrown when none are registered.
   */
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

  /**
   * Toolbar action that clears every box row.
   */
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
      // Deleted line by line (deleteAllRows asks no deleting handler), so each box's pieces go with it.
      boxDataSet.cancel();
      while (boxDataSet.getRowCount() > 0) {
        boxDataSet.first();
        boxDataSet.deleteRow();
      }
    }

  }

  /**
   * Looks a typed box code up through the Box service and copies its header into the row:
   * BXI_ENABLED, product class, color, SAT and eigen string. The box lines are kept in boxLines
   * for validateDetail to add to the bulk lines. An empty code clears these columns.
   */
  private class BoxDataSetBoxCodeColumnChangeListener extends ColumnChangeAdapter {
    /* (non-Javadoc)
     * @see com.borland.dx.dataset.ColumnChangeListener#validate(com.borland.dx.dataset.DataSet, com.borland.dx.dataset.Column, com.borland.dx.dataset.Variant)
     */
    public void validate(
      DataSet set,
      Column column,
      Variant variant)
      throws Exception {
    	if(variant.getString().length() == 0) {
    		variant.setNull(Variant.ASSIGNED_NULL);
  			set.setAssignedNull("BXI_ENABLED");
  			set.setAssignedNull("PROD_CLS_ID");
  			set.setAssignedNull("COLOR_ID");
  			set.setAssignedNull("SAT_ID");
  			set.setAssignedNull("EGN_STR");
    	}
    	else {
    		try {
    			Box box = new RMIProxy(Consumer.getDefaultConsumer().getSession())
    				.newStub(Box.class);
          VariantHolder out = new VariantHolder();

          // Slots 0 and 1 receive the box header and its lines; slot 2 is passed as null.
          out.value = new RecordSet[] {
            new TransientRecordSet(),
            new TransientRecordSet(),
            null
          };
          VariantHolder errMsg = new VariantHolder();

      		if(
        		box
            	.get(
              	variant.getString(),
              	out,
              	errMsg)) {
              boxRecord = ((RecordSet[])out.value)[0].getRecord(0);
              boxLines  = ((RecordSet[])out.value)[1];

              // An ASSORTED_BOXED list accepts only boxes with BXI_ENABLED set; any other box
              // raises the must-be-of-type message.
              if(
                masterDataSet
                	.getString("STK_FORM")
                	.equals(
                  	StockForm.ASSORTED_BOXED)&&
                !BoolStr.getBoolean(
                  boxRecord
                    .getField("BXI_ENABLED")
                    .toString()))
                throw
                  new Exception(
                  MessageFormat
                    .format(
                    DataModel.getDefault().getSentence("MSG_DOC_MUST_BE_OF_TYPE"),
                      new Object[] {
                        DataModel.getDefault().getCaption("BOX"),
                        variant.getString(),
                        DataModel.getDefault().getCaption("ASSORTED_BOX")
                      }));

              set.setString("BXI_ENABLED", boxRecord.getField("BXI_ENABLED").getString());
              set.setBigDecimal("PROD_CLS_ID", boxRecord.getField("PROD_CLS_ID").getNumber());
              set.setBigDecimal("COLOR_ID", boxRecord.getField("COLOR_ID").getNumber());
              // SAT_ID is copied only when the box has one; otherwise the row keeps its earlier
              // value.
              if(!boxRecord.getField("SAT_ID").isNull())
                set.setBigDecimal("SAT_ID", boxRecord.getField("SAT_ID").getNumber());
              set.setString("EGN_STR", boxRecord.getField("EGN_STR").getString());
        		return;
      		}

          // A false result from the service is thrown as a RemoteException with its message.
          throw new RemoteException((String)errMsg.value);
      	}
      	finally {
	    		// boxRecord is kept only for boxes with BXI_ENABLED, the one case in which
	    		// validateDetail passes it to BoxHelper.fillInBxi; for other boxes it is dropped
	    		// even after a successful lookup.
	    		if(!BoolStr.getBoolean(set.getString("BXI_ENABLED")))
	    			boxRecord = null;
    		}
    	}
    }
  }

  /**
   * Before a stored box row is deleted, takes its contents back out of the assorted and bulk data
   * sets by calling BoxHelper with clear set true, matched on the row's stored location.
   */
  private class BoxDataSetEditListener extends EditAdapter {
    /* (non-Javadoc)
     * @see com.borland.dx.dataset.EditListener#deleting(com.borland.dx.dataset.DataSet)
     */
    public void deleting(DataSet set) throws Exception {
      // A new row has added nothing yet; a stored row being edited (refused as another line's)
      // first drops the edit, so the box it was filled in with is taken out.
      if (set.isEditingNewRow())
        return;
      if (set.isEditing())
        set.cancel();
    	// A row without a box code never added anything, so nothing is removed.
    	if(set.getString("BOX_CODE").length() > 0) {
				String[] lnkBxiNames = {"LOC_ID", "LOC_NUM"};
				Object[] lnkBxiValues = {set.getBigDecimal("LOC_ID"), set.getString("LOC_NUM")};
				String[] srcDtlNames = {"QTY"};
		  	String[] fillInDtlNames = {"BOX"};
		  	boolean clear = true;
	  		if(BoolStr.getBoolean(set.getString("BXI_ENABLED")))
	  			BoxHelper.fillInBxi(
	  				set.getString("BOX_CODE"),
	  				clear,
	  				bxiDataSet,
	  				"BOX",
	  				new String[] {"PROD_CLS_ID", "COLOR_ID", "EGN_STR", "LOC_ID"},
	  				lnkBxiNames,
	  				lnkBxiValues,
	  				null,
	  				fillInDtlNames);

	    	BoxHelper.fillInDetail(
	    		set.getString("BOX_CODE"),
	    		clear,
	    		detailDataSet,
	    		"QTY", 
	    		new String[] {"PROD_ID", "LOC_ID"},
	    		lnkBxiNames,
	    		lnkBxiValues,
	    		null,
	    		srcDtlNames);
    	}
    }
  }

  /**
   * Resolves a box row's location number within the master's warehouse, reusing boxLocRecord when
   * its number matches and reporting failures against the box table.
   */
  private class BoxDataSetLocNumColumnChangeListener extends ColumnChangeAdapter {
    /* (non-Javadoc)
     * @see com.borland.dx.dataset.ColumnChangeListener#validate(com.borland.dx.dataset.DataSet, com.borland.dx.dataset.Column, com.borland.dx.dataset.Variant)
     */
    public void validate(
      DataSet set,
      Column column,
      Variant variant)
      throws Exception{
      if(variant.getString().length() == 0) {
        variant.setNull(Variant.ASSIGNED_NULL);
        set.setAssignedNull("LOC_ID");
      }
      else {
      	if(
      		boxLocRecord == null ||
      		!boxLocRecord.getField("LOC_NUM").getString().equals(variant.getString())) {
	      	Location location = new RMIProxy(Consumer.getDefaultConsumer().getSession())
	          .newStub(Location.class);
	        VariantHolder out = new VariantHolder();

	        out.value = new TransientRecordSet();
	        VariantHolder errMsg = new VariantHolder();
          try {
		        if(
		          location
		            .get(
		              masterDataSet.getBigDecimal("WAREH_ID"),
		              variant.getString(),
		              out,
		              errMsg))
		          boxLocRecord = ((RecordSet)out.value).getRecord(0);
		        else
		          throw new Exception((String)errMsg.value);
          }
          catch(Exception e) {
          	throw new DataAwareException(
				    	1004, e.getMessage(), column, boxTable);
          }
      	}

        set.setBigDecimal("LOC_ID", boxLocRecord.getField("LOC_ID").getNumber());
        boxLocRecord = null;
      }
    }
  }

  /**
   * Location picker for box rows; the choice is cached in boxLocRecord.
   */
  private class BoxDataSetLocNumColumnCustomEditListener
    implements ColumnCustomEditListener {
    /* (non-Javadoc)
     * @see com.borland.dx.dataset.ColumnCustomEditListener#customEdit(com.borland.dx.dataset.DataSet, com.borland.dx.dataset.Column)
     */
    public Variant customEdit(DataSet set, Column column) {
      RecordSet result =
        LocationSelectDialog.select(
          StocktakeListFrame.this,
          masterDataSet.getBigDecimal("WAREH_ID"),
          null,
          false,
          false);
      if(result != null) {
        boxLocRecord = result.getRecord(0);
        Variant variant = new Variant(Variant.STRING);
        variant.setString(boxLocRecord.getField("LOC_NUM").getString());
        return variant;
      }
      return null;
    }
  }

  /**
   * Deletes the selected box rows through internal row ids, like the assorted delete. Each
   * deletion runs BoxDataSetEditListener, so the box's contents leave the other tables.
   */
  private class BoxDeleteAction extends AbstractAction {
    BoxDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
      if(!Beans.isDesignTime())
        putValue(
          SMALL_ICON, new ImageIcon(
            getClass().getClassLoader().getResource(
              "com/jalratro/workbench"
              + "/resources/buttons/deleteDetail.png")));
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE_LINE"));
    }

    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent event){
      if(boxTable.getSelectedRowCount()>1){
        long internalRow;
        long[] internalRows;
        int[] selectedRows = boxTable.getSelectedRows();
        internalRows = new long[selectedRows.length];
        for(int i = 0; i < selectedRows.length; i++){
          boxDataSet.goToRow(selectedRows[i]);
          internalRows[i] = boxDataSet.getInternalRow();
        }
        for(long i : internalRows){
          internalRow = i;
          boxDataSet.goToInternalRow(internalRow);
          boxDataSet.deleteRow();
        }
      }
      else
      	boxDataSet.deleteRow();
    }
  }

  /**
   * Starts a new box row, passing a refused insert to the exception listeners or rethrowing it.
   */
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

  /**
   * Confirms the selected lists through runAction; the redo, suspend, resume and post actions
   * below work the same way.
   */
  private class ConfirmAction
      extends AbstractAction {
    ConfirmAction() {
      super(DataModel.getDefault().getCaption("CONFIRM"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(confirmAction);
    }
  }

  /**
   * Shows or hides the info panel. When shown, its warehouse scope is refreshed and it is sent the
   * current line.
   */
  private class DetailAssisInfoCheckItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      pssInfoPanel.setVisible(detailAssisInfoCheckBox.isSelected());
      if (pssInfoPanel.isVisible()) {
        syncUnitScope();
        sendDetailEvent();
      }
    }
  }

  /**
   * Shows or hides the bulk input panels, refreshing the warehouse scope when they appear.
   */
  private class DetailAssisInputCheckItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      assistInputPanel.setVisible(assistInputCheckBox.isSelected());
      if (assistInputPanel.isVisible()) {
        syncUnitScope();
      }
    }
  }

  /**
   * Without a product class the picker lists all product colors; with one, only that class's
   * colors. The pick is cached in colorRecord.
   */
  private class DetailDataSetColorCodeColumnCustomEditListener implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {

      RecordSet products;
      if (dataSet.isNull("PROD_CLS_ID")) {
        products = ProductColorSelectDialog.select(
            StocktakeListFrame.this,
            null,
            false, false);
      } else {
        products = ColorInProductSelectDialog.select(
            StocktakeListFrame.this,
            dataSet.getBigDecimal("PROD_CLS_ID"),
            false);
      }
      if (products != null) {
        Variant newValue;
        colorRecord = products.getRecord(0);
        newValue =
            new Variant(Variant.STRING);
        newValue.
            setString(
                colorRecord.
                    getField("COLOR_CODE").
                    getString());
        return newValue;
      }
      return null;
    }
  }

  /**
   * Checks a color against the product class and, on a row without a class yet, fills the class
   * columns from the product-color record. It is skipped for a null color, and while productRecord
   * or currentBxiRecord is set, because those paths write COLOR_ID themselves.
   */
  private class DetailDataSetColorIdColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column,
               Variant newValue) throws RemoteException {
      if (productRecord!=null) {
        return;
      }
      if (currentBxiRecord != null) {
        return;
      }
      if (newValue.isNull()) {
        return;
      }
      try {
        // Without a cached picker record the class must already be set, and the product color is
        // fetched by class id and color id. A false result is thrown with the server message.
        if (colorRecord == null) {
          if (dataSet.isNull("PROD_CLS_ID")) {
            throw new ColumnRequiredException(dataSet.getColumn("PROD_CLS_CODE"));
          }
          VariantHolder produtColorsHolder = new VariantHolder();
          VariantHolder message = new VariantHolder();
          if (ProductColorHelper.get(new Object[] {
              dataSet.getBigDecimal("PROD_CLS_ID"),
              newValue.getBigDecimal()},
              produtColorsHolder, message)) {
            colorRecord = ((RecordSet)produtColorsHolder.value).getRecord(0);
          } else {
            throw new RuntimeException((String)message.value);
          }
        }
        if (dataSet.isNull("PROD_CLS_ID")) {
          dataSet.setBigDecimal("PROD_CLS_ID", colorRecord.
                      getField("PROD_CLS_ID").getNumber());
          dataSet.setString("PROD_CLS_CODE",
                    colorRecord.getField("PROD_CLS_CODE").getString());
          dataSet.setString("PROD_NAME",
                    colorRecord.getField("PROD_NAME").getString());
          dataSet.setString("SPEC_GRP_ID",
                    colorRecord.getField("SPEC_GRP_ID").getString());
          dataSet.setBigDecimal("QTY_DIGIT",
                      colorRecord.getField("QTY_DIGIT").getNumber());
        }
        // EDITION is set only for single-edition products whose edition differs from the row's.
        String edition=
            !BoolStr.getBoolean(colorRecord.getField("MULTI_EDITION").getString()) &&
            !colorRecord.getField("EDITION").isNull() &&
            !colorRecord.getField("EDITION").getString().equals(dataSet.getString("EDITION")) ?
            colorRecord.getField("EDITION").getString() : null;
        if (edition!=null) {
          dataSet.setString("EDITION", edition);
        }
      } finally {
      // colorRecord is cleared in finally. While this method writes PROD_CLS_CODE the class
      // listener still sees it set and skips its own lookup.
      colorRecord = null;
      }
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

  /**
   * Posts the selected lists; prepared hides its menu item unless STOCKTAKE_LIST_POST_ENABLED is
   * on.
   */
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
   * Deletes the selected UID rows; each deletion takes one piece off its bulk line through
   * UidDataSetEditListener.
   */
  private class UIDDeleteAction extends AbstractAction {

    UIDDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE"), null);
      if (!Beans.isDesignTime()) putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
          "com/jalratro/workbench/resources/buttons/deleteDetail.png")));

      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE"));
    }

    public void actionPerformed(ActionEvent e) {
      if (uidTable.getSelectedRowCount() > 1) {
        int[] rows = uidTable.getSelectedRows();

        // Remember internal rows first, since deleting shifts the visible row positions
        long[] lrows = new long[rows.length];

        for (int i = 0; i < rows.length; i++) {
          uidDataSet.goToRow(rows[i]);
          lrows[i] = uidDataSet.getInternalRow();
        }

        for (long lrow : lrows) {
          uidDataSet.goToInternalRow(lrow);
          uidDataSet.deleteRow();
        }
      } else uidDataSet.deleteRow();
    }
  }

  /**
   * Deletes UID rows one at a time, so each deletion reaches UidDataSetEditListener and reduces
   * its bulk line.
   */
  private class UIDClearAction extends AbstractAction {

    UIDClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR"), null);
      if (!Beans.isDesignTime()) putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
          "com/jalratro/workbench/resources/buttons/clearDetail.png")));

      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR"));
    }

    public void actionPerformed(ActionEvent e) {
      uidDataSet.cancel();
      while (uidDataSet.getRowCount() > 0) {
        uidDataSet.first();
        uidDataSet.deleteRow();
      }
    }
  }

  /**
   * Controls the <code>worker</code> to run a user <code>action</code>.
   *
   * @param action Action
   */
  private void runAction(final Action action) {
    // The selection and the current internal row are captured before the worker starts. With more
    // than one list selected, rows is filled with each list's internal row id so that the hook can
    // return to it after reloading.
    final int[] selectedRows = listTable.getSelectedRows();
    final long current = this.masterDataSet.getInternalRow();
    final long[] rows = (selectedRows.length > 1) ? new long[selectedRows.length] : null;

    this.worker.setWorker(new WireWorker.Worker() {
      public Object work() throws Throwable {
        Method m = null;
        String methodName = "";
        // The action's class picks the remote method name, which is called by reflection with a
        // key, a data holder and an error holder and must return a Boolean.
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
        StocktakeList d = (new RMIProxy(Consumer.getDefaultConsumer().
                                                        getSession())).newStub(
            StocktakeList.class);
        // For several lists the cursor visits each selected row to build its key and call the
        // method. The first failure throws and stops the batch, while lists already processed stay
        // processed on the server.
        if (rows != null) {
          boolean loading = masterLoading;

          masterLoading = true;
          masterDataSet.enableDataSetEvents(false);
          try {
            Object[] result = new Object[rows.length];
            for (int i = 0; i < rows.length; ++i) {
              masterDataSet.goToRow(selectedRows[i]);
              rows[i] = masterDataSet.getInternalRow();
              // Each call gets a fresh five-slot holder with slot 0 prepared; the filled array is
              // what the hook reloads.
              vhData.value = new RecordSet[5];
              ((RecordSet[]) vhData.value)[0] = new TransientRecordSet();
              if (!((Boolean) m.invoke(d, new Object[] {
                                       buildKey(), vhData, vhFatalError})).
                  booleanValue()) {
                throw new RemoteException( (String) vhFatalError.value);
              }
              result[i] = vhData.value;
            }
            return result;
          } finally {
            // The original row, the loading flag and the events are restored in finally, also
            // after a failure.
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
    // Reloads each processed list into its own master row, or the single current one, then
    // refreshes the status.
    this.worker.setHook(new WireWorker.Hook() {
      public void hook(Object result) {
        // The hook removes itself first, so a later job on the shared worker does not run it
        // again.
        worker.setHook(null);
        if (rows != null) {
          boolean loading = masterLoading;

          masterLoading = true;
          masterDataSet.enableDataSetEvents(false);
          try {
            for (int i = 0; i < rows.length; ++i) {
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
        showStatus();
      }
    });
    this.worker.start();
  }

  protected void prepareConditions() {
    // Adds pickers to the list filter for warehouse, operator and stocktaker numbers. One pick
    // yields a single number and several picks a String array; a cancelled dialog returns false
    // and leaves the condition unchanged.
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
              // Stocktakers are picked from EM personnel and operators from US personnel, both
              // within the owner unit.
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

  private JPanel warehNumPanel;

  private JLabel warehNumLabel;

  private JLabel locAdoptedLabel;

  private JdbTextField locAdoptedField;

  private JLabel stkFormLabel;
  private JdbButton warehButton;
  private JdbTextField warehNameField;

  private JdbButton warehNumButton;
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

  private JdbButton sttNumFindButton;

  private JdbTextField sttNumField;

  private JPanel sttNumPanel;
  private JLabel formLabel;
  private JdbComboBox formComboBox;
  private ProductInputPanel productInputPanel;

  private JPanel assistInputPanel;
  private JPanel productInputContainer;
  private LocationInputPanel locationInputPanel;
  private PssInfoPanel pssInfoPanel;

  private JPanel detailInfoPanel;
  private JPanel pssInfoContainer;
  private JCheckBox spreadCheckBox;

  private JCheckBox assistInputCheckBox;

  private JLabel summaryTtlQtyLabel;

  private JPanel summaryFillerPanel;

  private JPanel footerLeftPanel;

  private JdbLabel oprNumLabel;

  private JPanel panel;

  private JLabel hintLabel;

  private JdbLabel qtySumLabel;

  private JPanel assortedPanel;

  private JdbLabel boxSumLabel;

  private JLabel bxiTtlBoxLabel;

  private JLabel bxiTtlQtyLabel;

  private JdbLabel boxQtySumLabel;

  private JPanel footerFillerPanel;

  private JLabel footerTtlQtyLabel;

  private JdbLabel footerTtlQtySumLabel;

  private JLabel bxiRowCountLabel;

  private JLabel bxiRowCountCaptionLabel;

  private JPanel bxiSummaryEastPanel;

  private JPanel bxiSummaryWestPanel;

  private JPanel bxiSummaryPanel;
  private JCheckBox locationInputCheckBox;
  private JCheckBox detailAssisInfoCheckBox;
  private JPanel detailOptionPanel;
  private JPanel detailSummaryPanel;
  private JdbLabel bookQtyValueLabel;
  private JdbLabel actualQtyValueLabel;
  private JLabel oprLabel;

  private JLabel opTimeLabel;

  private JdbTextField opTimeField;

  private JPanel basicInfoPanel;

  private JPanel basicInfoFillerPanel;

  private JLabel stkrNameLabel;

  private JdbTextField stkrNameField;

  private JdbButton stkrNumFindButton;

  private JdbTextField stkrNumField;

  private JPanel stkrNumPanel;

  private JLabel stkrNumLabel;

  private JLabel ttlQtyLabel;

  private JdbTextField ttlQtyField;

  private JLabel ttlBoxLabel;

  private JdbTextField ttlBoxField;

  private JdbLabel progressDescLabel;
  private JdbTextField oprNumField;
  private JdbLabel oprNameLabel;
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
  private JPanel bxiPanel;
  private JdbTable bxiTable;

  private JLabel boxRowCountLabel2;

  private JLabel boxRowCountLabel;

  private JPanel boxSummaryEastPanel;

  private JPanel boxSummaryFillerPanel;

  private JLabel uidRowCountLabel;

  private JLabel uidRowCountLabel2;

  private JPanel uidSummaryWestPanel;

  private JPanel uidSummaryEastPanel;

  private StorageDataSet booleanDataSet;

  private StorageDataSet progressCodeDataSet;
  private TableScrollPane bxiTableScrollPane;
  private JButton bxiNewButton;
  private JButton bxiDeleteButton;
  private JButton bxiClearButton;
  private JToolBar bxiToolBar;
  private JdbTable boxTable;

  private JPanel mainPanel;

  private JPanel boxRightPanel;

  /**
   * Color chosen in a picker or fetched by DetailDataSetColorIdColumnChangeListener. While it is
   * set the class listener skips its lookup, and it is cleared after each color validation.
   */
  private Record colorRecord=null;
  private TableScrollPane boxTableScrollPane;
  private JLabel boxCountLabel;
  private JLabel boxQtyLabel;
  private JPanel boxSummaryPanel;
  private JPanel boxPanel;

  private JPanel postedPanel;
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

  private JPanel remarksTabPanel;
  private JPanel extraPanel;
  private JMenuItem confirmMenuItem;
  private JMenuItem redoMenuItem;
  private JMenuItem suspendMenuItem;
  private JMenuItem resumeMenuItem;
  private StorageDataSet statusDataSet;
  private StorageDataSet formDataSet;

  private StorageDataSet editionCodeDataSet;

  private StorageDataSet satDataSet;

  private StorageDataSet bxiDataSet2;
  private StorageDataSet rangeDataSet;
  private StorageDataSet stocktakeModeDataSet;
  private StorageDataSet lineTypeDataSet;
  private StorageDataSet bookFlagDataSet;
  private StorageDataSet boxDataSet;

  private StorageDataSet specDataSet;

  private StorageDataSet colorDataSet;
  private StorageDataSet uidDataSet;

  private ProductBxiInputPanel bxiInputPanel;

  private JPanel bxiAssisPanel;

  private JCheckBox bxiAssisCheckBox;
  private StorageDataSet boxSummaryDataSet;
  /**
   * Pivoted view over bxiDataSet2 that the assorted table shows and that all assorted logic edits;
   * its spec columns come from the expanded SPEC_NUM key set up in prepared.
   */
  private TdDataSet bxiDataSet;

  private class BxiAssisInputCheckItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      bxiAssisPanel.setVisible(bxiAssisCheckBox.isSelected());
      if (bxiAssisPanel.isVisible()) {
        syncUnitScope();
      }
    }
  }

  private class BoxAssisInputCheckItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      boxAssisPanel.setVisible(boxAssisCheckBox.isSelected());
    }
  }
  /**
   * Pivoted view over the bulk lines, attached only while the spread check box is on.
   */
  private TdDataSet detailTdDataSet;

  private JPanel bottomPanel;
  private StorageDataSet uidSummaryDataSet;
  private ProductBxiInputPanel productBxiInputPanel;
  private JPanel productBxiInputContainer;
  private LocationInputPanel bxiLocationInputPanel;

  private JPanel bxiAssisNorthPanel;
  private JPanel bxiLocationContainer;
  private JCheckBox bxiLocationCheckBox;
  private BoxInputPanel boxInputPanel;

  private JPanel boxAssisPanel;

  private JCheckBox boxAssisCheckBox;

  private JMenuItem postAccountMenuItem;

  /**
   * Creates the columns of the master and detail data sets with their listeners, then builds the
   * master panel, the detail tabs, the summary labels and the extra menu items. The code tables
   * behind the pick lists are created empty here and filled in prepared.
   */
  private void initDataSetsAndLayout() throws Exception {

    // StorageDataSet
    booleanDataSet = new StorageDataSet();
    progressCodeDataSet = new StorageDataSet();
    formDataSet = new StorageDataSet();
    editionCodeDataSet = new StorageDataSet();
    satDataSet = new StorageDataSet();
		
    // MasterDataSet

    Column column = new Column();
    column.setVisible(0);
    column.setModel("STL.UNIT_ID");

    Column column1 = new Column();
    column1.setVisible(0);
    column1.setModel("SYS_UNIT.UNIT_CODE");

    Column column2 = new Column();
    column2.setVisible(0);
    column2.setModel("SYS_UNIT.UNIT_NAME");

    Column column3 = new Column();
    column3.setModel("STL.STL_NUM");

    Column column4 = new Column();
    column4.setModel("STL.DOC_DATE");

    Column column5 = new Column();
    column5.setVisible(0);
    column5.setModel("STL.WAREH_ID");

    // The warehouse number is resolved by MasterDataSetWarehNumColumnChangeListener and picked
    // with the owner-unit dialog.
    Column column6 = new Column();
    column6
        .addColumnChangeListener(new MasterDataSetWarehNumColumnChangeListener());
    column6
        .addColumnCustomEditListener(new MasterDataSetWarehNumColumnCustomEditListener());
    column6.setModel("WAREH.WAREH_NUM");

    Column column7 = new Column();
    column7.setModel("WAREH.WAREH_NAME");

    Column column8 = new Column();
    column8
        .addColumnChangeListener(new MasterDataSetSttNumColumnChangeListener());
    column8
        .addColumnCustomEditListener(new MasterDataSetSttNumColumnCustomEditListener());
    column8.setModel("STL.STT_NUM");

    Column column9 = new Column();
    column9.setVisible(0);
    column9.setModel("STL.LOC_ADOPTED");

    Column column10 = new Column();

    // Description columns are pick-list lookups: the description is found by code in the code
    // table, and choosing one writes the code column named in the third array.
    column10.setPickList(new PickListDescriptor(booleanDataSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "LOC_ADOPTED" }, "DESCRIPTION", true));
    column10.setModel("SYS_CODE_DESC.LOC_ADOPTED_DESC");

    Column column11 = new Column();
    column11
        .addColumnChangeListener(new MasterDataSetStkFormColumnChangeListener());
    column11.setVisible(0);
    column11.setModel("STL.STK_FORM");

    Column column12 = new Column();
    column12.setPickList(new PickListDescriptor(formDataSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "STK_FORM" }, "DESCRIPTION", true));
    column12.setModel("SYS_CODE_DESC.STK_FORM_DESC");

    Column column13 = new Column();
    column13.setModel("STL.TTL_QTY");

    Column column14 = new Column();
    column14.setModel("STL.TTL_BOX");

    Column column15 = new Column();
    column15.setVisible(0);
    column15.setModel("STL.STKR_ID");

    Column column16 = new Column();
    column16
        .addColumnChangeListener(new MasterDataSetStkrNumColumnChangeListener());
    column16
        .addColumnCustomEditListener(new MasterDataSetStkrNumColumnCustomEditListener());
    column16.setModel("STKR.STKR_NUM");

    Column column17 = new Column();
    column17.setModel("STKR.STKR_NAME");

    Column column18 = new Column();
    column18.setVisible(0);
    column18.setModel("STL.OPR_ID");

    Column column19 = new Column();
    column19.setModel("OPR.OPR_NUM");

    Column column20 = new Column();
    column20.setModel("OPR.OPR_NAME");

    Column column21 = new Column();
    column21.setModel("STL.OP_TIME");

    Column column22 = new Column();
    column22.setVisible(0);
    column22.setModel("STL.PROGRESS");

    Column column23 = new Column();
    column23.setPickList(new PickListDescriptor(progressCodeDataSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "PROGRESS" }, "DESCRIPTION", true));
    column23.setModel("SYS_CODE_DESC.PROGRESS_DESC");

    Column column24 = new Column();
    column24.setVisible(0);
    column24.setModel("STL.SUSPENDED");

    Column column25 = new Column();
    column25.setPickList(new PickListDescriptor(booleanDataSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "SUSPENDED" }, "DESCRIPTION", true));
    column25.setModel("SYS_CODE_DESC.SUSPENDED_DESC");

    Column column26 = new Column();
    column26.setModel("STL.REMARKS");

    // TTL_QTY_SUM totals TTL_QTY over the loaded lists for the footer label.
    Column column27 = new Column();
    column27.setModel("ARQ.TTL_QTY");
    column27.setColumnName("TTL_QTY_SUM");
    column27.setAgg(new AggDescriptor(null, "TTL_QTY",
        new SumAggOperator()));
    column27.setCalcType(2);

    masterDataSet.addEditListener(new MasterDataSetEditListener());
    masterDataSet.setColumns(new Column[] { column, column1, column2,
        column3, column4, column8, column13, column14, column5, column6,
        column7, column9, column10, column11, column12, column18,
        column19, column20, column21, column15, column16, column17,
        column22, column23, column24, column25, column26, column27 });
    masterDataSet.open();

    // End of MasterDataSet

    // DetailDataSet

    colorDataSet = new StorageDataSet();

    specDataSet = new StorageDataSet();

    Column column28 = new Column();
    column28.setVisible(0);
    column28.setModel("STL_DTL.PROD_ID");

    // Product code column, picked through the scope-aware product dialog and resolved by
    // DetailDataSetProdCodeColumnChangeListener.
    Column column29 = new Column();
    column29.setCustomEditable(true);
    column29
        .addColumnCustomEditListener(new DetailDataSetProdCodeColumnCustomEditListener());
    column29
        .addColumnChangeListener(new DetailDataSetProdCodeColumnChangeListener());
    column29.setModel("PRODUCT.PROD_CODE");

    Column column30 = new Column();
    column30.setVisible(0);
    column30.setModel("PROD_CLS.PROD_CLS_ID");

    Column column31 = new Column();
    column31.setCustomEditable(true);
    column31
        .addColumnCustomEditListener(new DetailDataSetProdClsCodeColumnCustomEditListener());
    column31
        .addColumnChangeListener(new DetailDataSetProdClsCodeColumnChangeListener());
    column31.setVisible(0);
    column31.setModel("PROD_CLS.PROD_CLS_CODE");

    Column column32 = new Column();
    column32.setEditable(false);
    column32.setModel("PROD_CLS.PROD_NAME");

    Column column33 = new Column();
    column33.setVisible(0);
    column33.setModel("PROD_CLS.SPEC_GRP_ID");

    Column column34 = new Column();
    column34.setVisible(0);
    column34.setModel("PROD_CLS.QTY_DIGIT");

    Column column35 = new Column();
    column35
        .addColumnChangeListener(new DetailDataSetColorIdColumnChangeListener());
    column35.setVisible(0);
    column35.setModel("COLOR.COLOR_ID");

    Column column36 = new Column();

    column36
        .addColumnCustomEditListener(new DetailDataSetColorCodeColumnCustomEditListener());
    column36.setCustomEditable(true);
    column36.setPickList(new PickListDescriptor(colorDataSet,
        new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
        new String[] { "COLOR_ID" }, "COLOR_CODE", true));
    column36.setVisible(0);
    column36.setModel("COLOR.COLOR_CODE");

    Column column37 = new Column();
    column37.setEditable(false);
    column37.setPickList(new PickListDescriptor(colorDataSet,
        new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
        new String[] { "COLOR_ID" }, "COLOR_NAME", true));
    column37.setModel("COLOR.COLOR_NAME");

    Column column38 = new Column();
    column38.setVisible(0);
    column38.setModel("SPEC.SPEC_ID");

    Column column39 = new Column();

    column39.setPickList(new PickListDescriptor(specDataSet,
        new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" },
        new String[] { "SPEC_ID" }, "SPEC_CODE", true));
    column39.setVisible(0);
    column39.setModel("SPEC.SPEC_CODE");

    Column column40 = new Column();

    column40.setPickList(new PickListDescriptor(specDataSet,
        new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
        new String[] { "SPEC_ID" }, "SPEC_NUM", true));
    column40.setVisible(0);
    column40.setModel("SPEC.SPEC_NUM");

    Column column41 = new Column();
    column41.setEditable(false);

    column41.setPickList(new PickListDescriptor(specDataSet,
        new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
        new String[] { "SPEC_ID" }, "SPEC_NAME", true));
    column41.setModel("SPEC.SPEC_NAME");

    Column column42 = new Column();
    column42.setModel("PRODUCT.EDITION");
    column42.setCustomEditable(true);
    column42
        .addColumnCustomEditListener(new DetailDataSetEditionColumnCustomEditListener());
    column42.setVisible(0);

    Column column43 = new Column();
    column43.setModel("SYS_CODE_DESC.EDITION_DESC");
    column43.setEditable(false);

    column43.setPickList(new PickListDescriptor(editionCodeDataSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "EDITION" }, "DESCRIPTION", true));
    Column column44 = new Column();
    column44.setVisible(0);
    column44.setModel("STL_DTL.LOC_ID");

    Column column45 = new Column();
    column45
        .addColumnChangeListener(new DetailDataSetLocNumColumnChangeListener());
    column45
        .addColumnCustomEditListener(new DetailDataSetLocNumColumnCustomEditListener());

    column45.setCustomEditable(true);
    column45.setModel("WAREH_LOC.LOC_NUM");

    Column column46 = new Column();
    column46.setVisible(0);
    column46.setModel("STL_DTL.LINE_NUM");

    Column column47 = new Column();
    column47.setVisible(0);
    column47.setModel("STL_DTL.ROW_NUM");

    Column column48 = new Column();
    column48.setEditable(false);
    column48.setModel("PROD_CLS.LST_PRICE");

    Column column49 = new Column();

    column49
        .addColumnChangeListener(new DetailDataSetQtyColumnChangeListener());

    column49.setEditable(true);
    column49.setModel("STL_DTL.QTY");

    Column column50 = new Column();
    column50.setModel("STL_DTL.REMARKS");

    // MAX_LINE_NUM is the largest LINE_NUM in the data set, and validateDetail numbers new rows
    // from it; MAX_ROW_NUM below does the same for ROW_NUM.
    Column column51 = new Column();
    column51.setVisible(0);
    column51.setAgg(new AggDescriptor(null, "LINE_NUM",
        new MaxAggOperator()));
    column51.setCalcType(2);
    column51.setScale(0);
    column51.setPrecision(6);
    column51.setDataType(Variant.BIGDECIMAL);
    column51.setColumnName("MAX_LINE_NUM");

    Column column52 = new Column();
    column52.setVisible(0);
    column52.setAgg(new AggDescriptor(null, "ROW_NUM",
        new MaxAggOperator()));
    column52.setCalcType(2);
    column52.setScale(0);
    column52.setPrecision(6);
    column52.setDataType(Variant.BIGDECIMAL);
    column52.setColumnName("MAX_ROW_NUM");

    // QTY_SUM totals the bulk quantities for the summary label.
    Column column53 = new Column();
    column53.setModel("STL_DTL.QTY");
    column53.setColumnName("QTY_SUM");
    column53.setAgg(new AggDescriptor(null, "QTY", new SumAggOperator()));
    column53.setCalcType(2);

    detailDataSet.setColumns(new Column[] { column28, column29, column30,
        column31, column32, column33, column34, column35, column36,
        column37, column38, column39, column40, column41, column42,
        column43, column44, column45, column46, column47, column48,
        column49, column50, column51, column52, column53 });
    detailDataSet.open();
    // Navigation on the plain bulk table feeds the info panel.
    detailDataSet.addNavigationListener(new DetailDataSetNavigationListener());
    // End of DetailDataSet

    // BxiDataSet

    bxiDataSet2 = new StorageDataSet();

    // Assorted rows are stored in bxiDataSet2 and shown through the bxiDataSet pivot.
    Column column54 = new Column();
    column54.setVisible(0);
    column54.setModel("PRODUCT.PROD_ID");

    Column column55 = new Column();

    column55
        .addColumnChangeListener(new BxiDataSetProdCodeColumnChangeListener());

    column55.setCustomEditable(true);

    column55.setModel("PRODUCT.PROD_CODE");

    Column column56 = new Column();
    column56.setVisible(0);
    column56.setModel("STL_BXI.PROD_CLS_ID");

    Column column57 = new Column();
    column57.setCustomEditable(true);
    column57
        .addColumnCustomEditListener(new BxiDataSetProdClsCodeColumnCustomEditListener());
    column57
        .addColumnChangeListener(new BxiDataSetProdClsCodeColumnChangeListener());
    column57.setModel("PROD_CLS.PROD_CLS_CODE");

    Column column58 = new Column();
    column58.setEditable(false);
    column58.setModel("PROD_CLS.PROD_NAME");

    Column column59 = new Column();
    column59.setVisible(0);
    column59.setModel("PROD_CLS.SPEC_GRP_ID");

    Column column60 = new Column();
    column60.setVisible(0);
    column60.setModel("PROD_CLS.QTY_DIGIT");

    Column column61 = new Column();
    column61
        .addColumnChangeListener(new BxiDataSetColorIdColumnChangeListener());
    column61.setVisible(0);
    column61.setModel("COLOR.COLOR_ID");

    Column column62 = new Column();
    column62
        .addColumnCustomEditListener(new BxiDataSetColorCodeColumnCustomEditListener());
    column62.setCustomEditable(true);
    column62.setVisible(0);

    column62.setPickList(new PickListDescriptor(colorDataSet,
        new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
        new String[] { "COLOR_ID" }, "COLOR_CODE", true));
    column62.setModel("COLOR.COLOR_CODE");

    Column column63 = new Column();

    column63.setPickList(new PickListDescriptor(colorDataSet,
        new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
        new String[] { "COLOR_ID" }, "COLOR_NAME", true));
    column63.setModel("COLOR.COLOR_NAME");
    column63.setEditable(false);

    Column column64 = new Column();
    column64.setModel("PRODUCT.EDITION");
    column64.setCustomEditable(true);
    column64
        .addColumnCustomEditListener(new BxiDataSetEditionColumnCustomEditListener());
    column64.setVisible(0);

    Column column65 = new Column();
    column65.setModel("SYS_CODE_DESC.EDITION_DESC");
    column65.setEditable(false);

    column65.setPickList(new PickListDescriptor(editionCodeDataSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "EDITION" }, "DESCRIPTION", true));

    Column column66 = new Column();
    column66.setVisible(0);
    column66.setModel("STL_BXI.EGN_STR");

    Column column67 = new Column();
    column67.setVisible(0);
    column67.setModel("STL_BXI.LOC_ID");

    Column column68 = new Column();

    column68
        .addColumnChangeListener(new BxiDataSetLocNumColumnChangeListener());
    column68
        .addColumnCustomEditListener(new BxiDataSetLocNumColumnCustomEditListener());
    column68.setCustomEditable(true);
    column68.setVisible(0);
    column68.setModel("WAREH_LOC.LOC_NUM");

    Column column69 = new Column();
    column69.setVisible(0);
    column69.setModel("STL_BXI.LINE_NUM");

    Column column70 = new Column();
    column70.setVisible(0);
    column70.setModel("STL_DTL.ROW_NUM");

    Column column71 = new Column();
    column71.setVisible(0);
    column71.setModel("STL_BXI.SAT_ID");

    Column column72 = new Column();
    column72.setModel("SAT.SAT_NUM");

    Column column73 = new Column();
    column73.setModel("SAT.SAT_NAME");

    column73.setPickList(new PickListDescriptor(satDataSet,
        new String[] { "SAT_ID" }, new String[] { "SAT_NAME" },
        new String[] { "SAT_ID" }, "SAT_NAME", true));
    column73.setEditable(false);
    column73.setVisible(0);
		
    // BLK_SPEC_ID and BLK_SPEC_NUM reuse the SPEC model under new names, since the data set also
    // has SPEC_ID and SPEC_NUM columns. They stay hidden unless BULK_PRODUCT_BXI_ENABLED shows
    // them in prepared.
    Column column74 = new Column();
    column74.setModel("SPEC.SPEC_ID");
    column74.setColumnName("BLK_SPEC_ID");
    column74.setVisible(0);
		
    Column column75 = new Column();
    column75.setModel("SPEC.SPEC_NUM");
    column75.setColumnName("BLK_SPEC_NUM");
    column75.setCustomEditable(true);
    column75.addColumnCustomEditListener(new BxiDataSetBlkSpecNumColumnCustomEditListener());
    column75.setVisible(0);
		
    Column column76 = new Column();
    column76.setModel("SPEC.SPEC_NAME");
    column76.setColumnName("BLK_SPEC_NAME");
    column76.setEditable(false);
		
    column76.setPickList(new PickListDescriptor(specDataSet,
        new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
        new String[] { "BLK_SPEC_ID" }, "SPEC_NAME", true));
    column76.setVisible(0);

    Column column77 = new Column();
    column77.setEditable(false);
    column77.setModel("BXI_UNIT.BXI_UNIT_CODE");

    Column column78 = new Column();
    column78.setEditable(false);
    column78.setModel("BXI_UNIT.BXI_UNIT_NAME");

    Column column79 = new Column();
    column79.setVisible(0);
    column79.setModel("SPEC.SPEC_ID");
		
    Column column80 = new Column();

    column80.setPickList(new PickListDescriptor(specDataSet,
        new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
        new String[] { "SPEC_ID" }, "SPEC_NUM", true));
    column80.setVisible(0);
    column80.setModel("SPEC.SPEC_NUM");

    Column column81 = new Column();
    column81.setVisible(0);
    column81.setModel("STL_BXI.UNIT_QTY");

    Column column82 = new Column();
    column82.setEditable(false);
    column82.setModel("PROD_CLS.LST_PRICE");

    Column column83 = new Column();

    column83.setModel("STL_BXI.BOX");

    // BOX_QTY is boxes times pieces per box. The calc listener added in prepared computes it, and
    // BOX_QTY_SUM totals it.
    Column column84 = new Column();
    column84.setModel("STL_DTL.QTY");
    column84.setColumnName("BOX_QTY");
    column84.setEditable(false);

    column84.setCalcType(1);

    // Spec quantity column that the pivot expands per spec; BxiDataSetQtyColumnChangeListener
    // rounds it.
    Column column85 = new Column();
    column85
        .addColumnChangeListener(new BxiDataSetQtyColumnChangeListener());
    column85.setModel("EGN_TBL_DTL.QTY");

    Column column86 = new Column();
    column86.setModel("STL_BXI.REMARKS");

    Column column87 = new Column();
    column87.setVisible(0);
    column87.setAgg(new AggDescriptor(null, "LINE_NUM",
        new MaxAggOperator()));
    column87.setCalcType(2);

    column87.setScale(0);

    column87.setPrecision(6);

    column87.setDataType(Variant.BIGDECIMAL);

    column87.setColumnName("MAX_LINE_NUM");

    // BOX_SUM totals the box counts for the assorted summary.
    Column column88 = new Column();
    column88.setVisible(0);
    column88.setModel("STL_BXI.BOX");

    column88.setColumnName("BOX_SUM");

    column88.setAgg(new AggDescriptor(null, "BOX", new SumAggOperator()));

    column88.setCalcType(2);

    Column column89 = new Column();
    column89.setVisible(0);
    column89.setModel("STL_DTL.QTY");

    column89.setColumnName("BOX_QTY_SUM");

    column89.setAgg(new AggDescriptor(null, "BOX_QTY", new SumAggOperator()));

    column89.setCalcType(2);

    bxiDataSet2
        .setColumns(new Column[] { column54, column55, column56,
            column57, column58, column59, column60, column61,
            column62, column63, column64, column65, column82,
            column67, column68, column69, column70, column66,
            column71, column72, column73, column81, column74, column75,
            column76, column79, column80, column77, column78,
            column85, column83, column84, column86, column87,
            column88, column89 });
    bxiDataSet2.open();

    // End of BxiDataSet
		
    // BoxDataSet

    boxDataSet = new StorageDataSet();
    // Box rows; deleting one withdraws its contents through BoxDataSetEditListener.
    boxDataSet
        .addEditListener(new BoxDataSetEditListener());

    Column column90 = new Column();
    column90.setModel("STL_BOX.BOX_CODE");
    column90.addColumnChangeListener(new BoxDataSetBoxCodeColumnChangeListener());
    Column column91 = new Column();
    column91.setVisible(0);
    column91.setModel("STL_BOX.LOC_ID");
    Column column92 = new Column();
    column92
        .addColumnChangeListener(new BoxDataSetLocNumColumnChangeListener());
    column92
        .addColumnCustomEditListener(new BoxDataSetLocNumColumnCustomEditListener());
    column92.setCustomEditable(true);
    column92.setModel("WAREH_LOC.LOC_NUM");
    Column column93 = new Column();
    column93.setVisible(0);
    column93.setModel("BOX.BXI_ENABLED");
    Column column94 = new Column();
    column94.setVisible(0);
    column94.setModel("BOX.PROD_CLS_ID");

    Column column95 = new Column();
    column95.setModel("BOX.COLOR_ID");
    column95.setVisible(0);

    Column column96 = new Column();
    column96.setVisible(0);
    column96.setModel("BOX.EGN_STR");
    Column column97 = new Column();
    column97.setVisible(0);
    column97.setModel("BOX.SAT_ID");
		
    Column column98 = new Column();
    column98.setVisible(0);
    column98.setModel("STL_BOX.LINE_NUM");

    Column column99 = new Column();
    column99.setVisible(0);
    column99.setAgg(new AggDescriptor(null, "LINE_NUM",
        new MaxAggOperator()));
    column99.setCalcType(2);
    column99.setScale(0);
    column99.setPrecision(6);
    column99.setDataType(Variant.BIGDECIMAL);
    column99.setColumnName("MAX_LINE_NUM");

    // Box rows are keyed by BOX_CODE (see prepareData) and numbered through MAX_LINE_NUM.
    boxDataSet.setColumns(new Column[] { column90, column92, column91,
        column98, column93, column94, column95, column96, column97, column99});
    boxDataSet.open();
		
    // End of BoxDataSet
		
    // UidDataSet

    uidDataSet = new StorageDataSet();
    // UID rows can only be removed: inserts and updates are disabled, and each deletion adjusts
    // its bulk line through this listener.
    uidDataSet.addEditListener(new UidDataSetEditListener());
    uidDataSet.setEnableInsert(false);
    uidDataSet.setEnableUpdate(false);

    Column column100 = new Column();
    column100.setModel("STL_UID.PROD_UID");

    Column column101 = new Column();
    column101.setModel("STL_UID.PROD_ID");
    column101.setVisible(0);

    Column column102 = new Column();
    column102.setModel("RLB_UID.LINE_NUM");
    column102.setVisible(0);
		
    uidDataSet.setColumns(new Column[] { column100, column101, column102 });
    uidDataSet.open();
		
    // End of UidDataSet
		
    setTitle(DataModel.getDefault().getCaption("STL"));

    formFooterPanel.setLayout(new BorderLayout());

    GridBagLayout gridbaglayout = new GridBagLayout();
    gridbaglayout.rowHeights = new int[] { 5, 5, 5 };
    gridbaglayout.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
    detailSummaryExtendedPanel.setLayout(gridbaglayout);
    formPane.setResizeWeight(0.0);

    GridBagLayout gridbaglayout1 = new GridBagLayout();
    gridbaglayout1.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
    gridbaglayout1.rowHeights = new int[] { 0, 5, 0, 5 };
    masterPanel.setLayout(gridbaglayout1);

    // Table sizes are given in text rows: the list shows about ten rows, and the detail tables
    // thirteen.
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight()
        * 12, listTable.getRowHeight() * 10));

    GridBagLayout gridbaglayout2 = new GridBagLayout();
    gridbaglayout2.columnWidths = new int[] { 5, 0, 0, 5 };
    footerExtendedPanel.setLayout(gridbaglayout2);

    detailTablePane.setPreferredSize(new Dimension(detailTable
        .getRowHeight() * 32, detailTable.getRowHeight() * 13));

    stlNumLabel = new JLabel();
    stlNumLabel.setText(DataModel.getDefault().getLabel("STL.STL_NUM"));
    masterPanel.add(stlNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0,
        0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(
            0, 0, 0, 0), 0, 0));

    searchField = new JdbTextField();
    searchField.setDataSet(masterDataSet);
    searchField.setEditable(false);
    searchField.setColumnName("STL_NUM");
    searchField.setColumns(8);
    masterPanel.add(searchField, new GridBagConstraints(2, 0, 1, 1, 0.3,
        0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    docDateLabel = new JLabel();
    docDateLabel.setText(DataModel.getDefault().getLabel("STL.DOC_DATE"));
    masterPanel.add(docDateLabel, new GridBagConstraints(4, 0, 1, 1, 0.0,
        0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(
            0, 0, 0, 0), 0, 0));

    docDateField = new JdbTextField();
    docDateField.setColumns(8);
    docDateField.setDataSet(masterDataSet);
    docDateField.setColumnName("DOC_DATE");
    docDateField.setEditable(false);
    masterPanel.add(docDateField, new GridBagConstraints(5, 0, 1, 1, 0.3,
        0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    linkLabel = new JLabel();
    linkLabel.setText(DataModel.getDefault().getLabel("STL.STT_NUM"));
    masterPanel.add(linkLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST,
        GridBagConstraints.HORIZONTAL, new Insets(
            0, 0, 0, 0), 0, 0));

    sttNumPanel = new JPanel();
    sttNumPanel.setLayout(new BorderLayout());
    masterPanel.add(sttNumPanel, new GridBagConstraints(8, 0, 1, 1, 0.3,
        0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    sttNumField = new JdbTextField();
    sttNumField.setColumns(8);
    sttNumField.setDataSet(masterDataSet);
    sttNumField.setColumnName("STT_NUM");
    sttNumField.addMouseListener(new SttNumMouseListener());
    sttNumPanel.add(sttNumField);

    sttNumFindButton = new JdbButton();
    sttNumFindButton.setDataSet(masterDataSet);
    sttNumFindButton.setColumnName("STT_NUM");
    sttNumFindButton.setMargin(new Insets(0, 0, 0, 0));
    sttNumFindButton.setIcon(new ImageIcon(getClass().getClassLoader()
        .getResource("com/jalratro/workbench/resources/"
            + "buttons/find.png")));
    sttNumPanel.add(sttNumFindButton, BorderLayout.EAST);

    warehNumLabel = new JLabel();
    warehNumLabel.setForeground(SystemColor.activeCaption);
    warehNumLabel.setText(DataModel.getDefault().getLabel(
        "WAREH.WAREH_NUM"));
    masterPanel.add(warehNumLabel, new GridBagConstraints(1, 2, 1, 1, 0.0,
        0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(
            0, 0, 0, 0), 0, 0));

    warehNumPanel = new JPanel();
    warehNumPanel.setLayout(new BorderLayout());
    masterPanel.add(warehNumPanel, new GridBagConstraints(2, 2, 1, 1, 0.0,
        0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    warehNumField = new JdbTextField();
    warehNumField.setDataSet(masterDataSet);
    warehNumField.setColumnName("WAREH_NUM");
    warehNumPanel.add(warehNumField);

    warehNumButton = new JdbButton();
    warehNumButton.setDataSet(masterDataSet);
    warehNumButton.setColumnName("WAREH_NUM");
    warehNumButton.setMargin(new Insets(0, 0, 0, 0));
    warehNumButton.setIcon(new ImageIcon(getClass().getClassLoader()
        .getResource("com/jalratro/workbench/resources/"
            + "buttons/find.png")));
    warehNumPanel.add(warehNumButton, BorderLayout.EAST);

    warehNameLabel = new JLabel();
    warehNameLabel
        .setText(DataModel.getDefault().getLabel("WAREH.WAREH_NAME"));
    masterPanel.add(warehNameLabel, new GridBagConstraints(4, 2, 1, 1, 0.0,
        0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(
            0, 0, 0, 0), 0, 0));

    warehNameField = new JdbTextField();
    warehNameField.setDataSet(masterDataSet);
    warehNameField.setColumnName("WAREH_NAME");
    warehNameField.setEditable(false);
    masterPanel.add(warehNameField, new GridBagConstraints(5, 2, 1, 1, 0.0,
        0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    stkFormLabel = new JLabel();
    stkFormLabel.setText(DataModel.getDefault().getLabel("STL.STK_FORM"));
    stkFormLabel.setForeground(SystemColor.activeCaption);
    masterPanel.add(stkFormLabel, new GridBagConstraints(7, 2, 1, 1, 0.0,
        0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(
            0, 0, 0, 0), 0, 0));


    detailToolBar.addSeparator();
		
		
    detailImportButton = new JButton();
    detailImportButton.setAction(detailImportAction);
    detailImportButton.setText("");
    detailToolBar.add(detailImportButton);
		
    detailToolBar.addSeparator();

    detailAssisInfoCheckBox = new JCheckBox();
    detailAssisInfoCheckBox.setText(DataModel.getDefault().getCaption(
        "ASSISTANCE_INFO"));
    detailAssisInfoCheckBox
        .addItemListener(new DetailAssisInfoCheckItemListener());
    detailToolBar.add(detailAssisInfoCheckBox);

    assistInputCheckBox = new JCheckBox();
    assistInputCheckBox.setText(DataModel.getDefault().getCaption(
        "ASSISTANCE_INPUT"));
    assistInputCheckBox
        .addItemListener(new DetailAssisInputCheckItemListener());
    detailToolBar.add(assistInputCheckBox);

    // The spread check box switches the bulk table between plain lines and the pivot view.
    spreadCheckBox = new JCheckBox();
    spreadCheckBox.addActionListener(new DetailSpreadedCheckActionListener());
    spreadCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
    detailToolBar.add(spreadCheckBox);

    detailInfoPanel = new JPanel();
    detailInfoPanel.setLayout(new BorderLayout());
    detailFooterPanel.add(detailInfoPanel, BorderLayout.NORTH);

    pssInfoPanel = new PssInfoPanel();
    detailInfoPanel.add(pssInfoPanel, BorderLayout.NORTH);

    pssInfoPanel.setVisible(false);

    assistInputPanel = new JPanel();
    assistInputPanel.setVisible(false);
    assistInputPanel.setLayout(new BorderLayout());
    detailInfoPanel.add(assistInputPanel, BorderLayout.SOUTH);

    locationInputPanel = new LocationInputPanel();
    locationInputPanel.setVisible(false);
    assistInputPanel.add(locationInputPanel, BorderLayout.LINE_START);

    productInputPanel = new ProductInputPanel();
    assistInputPanel.add(productInputPanel, BorderLayout.CENTER);

    summaryTtlQtyLabel = new JLabel();
    detailSummaryExtendedPanel.add(summaryTtlQtyLabel,
        new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(
                0, 0, 0, 0), 0, 0));
    summaryTtlQtyLabel.setText(DataModel.getDefault().getLabel("STL.TTL_QTY"));

    qtySumLabel = new JdbLabel();
    qtySumLabel.setDataSet(detailDataSet);
    qtySumLabel.setColumnName("QTY_SUM");
    detailSummaryExtendedPanel.add(qtySumLabel, new GridBagConstraints(2,
        1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    summaryFillerPanel = new JPanel();
    detailSummaryExtendedPanel.add(summaryFillerPanel,
        new GridBagConstraints(7, 1, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(
                0, 0, 0, 0), 0, 0));

    footerLeftPanel = new JPanel();
    formFooterPanel.add(footerLeftPanel, BorderLayout.WEST);

    progressDescLabel = new JdbLabel();
    footerLeftPanel.add(progressDescLabel);

    progressDescLabel.setDataSet(masterDataSet);
    progressDescLabel.setColumnName("PROGRESS_DESC");

    hintLabel = new JLabel();
    hintLabel.setForeground(SystemColor.RED);
    footerLeftPanel.add(hintLabel);
    hintLabel.setText(DataModel.getDefault().getCaption("SUSPEND"));

    bottomPanel = new JPanel();

    GridBagLayout gridbaglayout3 = new GridBagLayout();

    gridbaglayout3.rowHeights = new int[] { 5, 5, 5 };
    gridbaglayout3.columnWidths = new int[] { 5, 5, 5, 5, 5, 5 };
    bottomPanel.setLayout(gridbaglayout3);
    formFooterPanel.add(bottomPanel, BorderLayout.EAST);

    oprLabel = new JLabel();
    bottomPanel.add(oprLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(
            0, 0, 0, 0), 0, 0));
    oprLabel.setText(DataModel.getDefault().getLabel("OPR"));

    oprNumLabel = new JdbLabel();
    oprNumLabel.setDataSet(masterDataSet);
    oprNumLabel.setColumnName("OPR_NUM");
    bottomPanel.add(oprNumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0,
        0.0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(
            0, 0, 0, 0), 0, 0));

    oprNameLabel = new JdbLabel();
    bottomPanel.add(oprNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0,
        0.0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(
            0, 0, 0, 0), 0, 0));
    oprNameLabel.setDataSet(masterDataSet);
    oprNameLabel.setColumnName("OPR_NAME");

    // Tabs are added after the inherited ones in the order assorted, boxed, UID, basic info and
    // remarks.
    assortedPanel = new JPanel();
    assortedPanel.setLayout(new BorderLayout());
    detailPane.addTab(DataModel.getDefault().getCaption("ASSORTED"), null,
        assortedPanel, null);

    bxiToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault()
        .getCaption("TOOL_BAR_OF"), DataModel.getDefault().getCaption(
        "BXI")));
    assortedPanel.add(bxiToolBar, BorderLayout.NORTH);

    bxiNewButton = new JButton();
    bxiNewButton.setAction(bxiNewAction);
    bxiNewButton.setText("");
    bxiToolBar.add(bxiNewButton);

    bxiDeleteButton = new JButton();
    bxiDeleteButton.setAction(bxiDeleteAction);
    bxiDeleteButton.setText("");
    bxiToolBar.add(bxiDeleteButton);

    bxiClearButton = new JButton();
    bxiClearButton.setAction(bxiClearAction);
    bxiClearButton.setText("");
    bxiToolBar.add(bxiClearButton);
		
    bxiToolBar.addSeparator();

    bxiAssisCheckBox = new JCheckBox();
    bxiAssisCheckBox.addItemListener(new BxiAssisInputCheckItemListener());
    bxiAssisCheckBox.setText(DataModel.getDefault().getCaption(
        "ASSISTANCE_INPUT"));
    bxiToolBar.add(bxiAssisCheckBox);

    bxiTableScrollPane = new TableScrollPane();
    assortedPanel.add(bxiTableScrollPane);

    bxiTable = new JdbTable();
    bxiTable.setName("bxiTable");

    // TdDataSet
    detailTdDataSet = new TdDataSet();
    // Pivot navigation feeds the info panel and, in UID mode, refreshes the detail status; key
    // validation derives PROD_CODE.
    detailTdDataSet.addNavigationListener(new DetailTdDataSetNavigationListener());
    detailTdDataSet.addKeysValidateListener(new DetailTdDataSetTdKeysValidateListener());
		
    // Assorted pivot listeners handle column checks, key validation, row loading and storing.
    bxiDataSet = new TdDataSet();
    bxiDataSet.addColumnChangeListener(new BxiTdDataSetColumnChangeListener());
    bxiDataSet.addKeysValidateListener(new BxiTdDataSetTdKeysValidateListener());
    bxiDataSet.addLoadRowListener(new BxiTdDataSetLoadRowListener());
    bxiDataSet.addStoreListener(new BxiTdDataSetStoreListener());
    // BxiDataSet
    bxiDataSet.setDataSet(bxiDataSet2);

    bxiTableScrollPane.setViewportView(bxiTable);
    bxiTableScrollPane.setPreferredSize(new Dimension(bxiTable
        .getRowHeight() * 32, bxiTable.getRowHeight() * 13));

    bxiTable.setDataSet(bxiDataSet);

    bxiSummaryPanel = new JPanel();
    bxiSummaryPanel.setLayout(new BorderLayout());
    assortedPanel.add(bxiSummaryPanel, BorderLayout.SOUTH);
		
    bxiAssisNorthPanel = new JPanel();
    bxiAssisNorthPanel.setLayout(new BorderLayout());
    bxiSummaryPanel
        .add(bxiAssisNorthPanel, BorderLayout.NORTH);

    bxiAssisPanel = new JPanel();
    bxiAssisPanel.setVisible(false);
    bxiAssisPanel.setLayout(new BorderLayout());
    bxiAssisNorthPanel.add(bxiAssisPanel, BorderLayout.SOUTH);

    bxiLocationInputPanel = new LocationInputPanel();
    bxiAssisPanel.add(bxiLocationInputPanel, BorderLayout.LINE_START);

    bxiInputPanel = new ProductBxiInputPanel();
    bxiAssisPanel.add(bxiInputPanel, BorderLayout.CENTER);

    bxiSummaryWestPanel = new JPanel();
    GridBagLayout gridbaglayout4 = new GridBagLayout();
    gridbaglayout4.rowHeights = new int[] { 5, 5, 5 };
    gridbaglayout4.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
    bxiSummaryWestPanel.setLayout(gridbaglayout4);
    bxiSummaryPanel.add(bxiSummaryWestPanel, BorderLayout.WEST);

    bxiTtlBoxLabel = new JLabel();
    bxiSummaryWestPanel
        .add(bxiTtlBoxLabel, new GridBagConstraints(1, 1, 1, 1, 0.0,
            0.0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    bxiTtlBoxLabel.setText(DataModel.getDefault().getLabel("STL.TTL_BOX"));

    // The summary labels get their aggregate column names in prepared and show 0 until then.
    boxSumLabel = new JdbLabel();
    boxSumLabel.setDataSet(bxiDataSet);
    bxiSummaryWestPanel
        .add(boxSumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    boxSumLabel.setText("0");

    bxiTtlQtyLabel = new JLabel();
    bxiTtlQtyLabel.setText(DataModel.getDefault().getLabel("STL.TTL_QTY"));
    bxiSummaryWestPanel.add(bxiTtlQtyLabel, new GridBagConstraints(4, 1, 1,
        1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    boxQtySumLabel = new JdbLabel();
    boxQtySumLabel.setDataSet(bxiDataSet);
    bxiSummaryWestPanel.add(boxQtySumLabel, new GridBagConstraints(5, 1, 1,
        1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    boxQtySumLabel.setText("0");

    bxiSummaryEastPanel = new JPanel();
    GridBagLayout gridbaglayout5 = new GridBagLayout();
    gridbaglayout5.rowHeights = new int[] { 5, 5, 5 };
    gridbaglayout5.columnWidths = new int[] { 5, 5, 5, 5 };
    bxiSummaryEastPanel.setLayout(gridbaglayout5);
    bxiSummaryPanel.add(bxiSummaryEastPanel, BorderLayout.EAST);

    bxiRowCountCaptionLabel = new JLabel();
    bxiRowCountCaptionLabel.setText(DataModel.getDefault().getLabel(
        "ROW_COUNT"));
    bxiSummaryEastPanel.add(bxiRowCountCaptionLabel, new GridBagConstraints(
        1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    bxiRowCountLabel = new JLabel();
    bxiRowCountLabel.setText("0");
    bxiSummaryEastPanel
        .add(bxiRowCountLabel, new GridBagConstraints(2, 1, 1, 1, 0.0,
            0.0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    boxPanel = new JPanel();
    boxPanel.setLayout(new BorderLayout());
    detailPane.addTab(DataModel.getDefault().getCaption("BOXED"), null,
        boxPanel, null);

    boxToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault()
        .getCaption("TOOL_BAR_OF"), DataModel.getDefault().getCaption(
        "BOX")));
    boxPanel.add(boxToolBar, BorderLayout.PAGE_START);

    boxNewButton = new JButton();
    boxNewButton.setAction(boxNewAction);
    boxNewButton.setText("");
    boxToolBar.add(boxNewButton);

    boxDeleteButton = new JButton();
    boxDeleteButton.setAction(boxDeleteAction);
    boxDeleteButton.setText("");
    boxToolBar.add(boxDeleteButton);

    boxClearButton = new JButton();
    boxClearButton.setAction(boxClearAction);
    boxClearButton.setText("");
    boxToolBar.add(boxClearButton);
		
    boxToolBar.addSeparator();

    boxAssisCheckBox = new JCheckBox();
    boxAssisCheckBox.addItemListener(new BoxAssisInputCheckItemListener());
    boxAssisCheckBox.setText(DataModel.getDefault().getCaption(
        "ASSISTANCE_INPUT"));
    boxToolBar.add(boxAssisCheckBox);
		
    boxRightPanel = new JPanel();
    boxRightPanel.setLayout(new BorderLayout());
    boxPanel.add(boxRightPanel, BorderLayout.PAGE_END);
		
    boxAssisNorthPanel = new JPanel();
    boxAssisNorthPanel.setLayout(new BorderLayout());
    boxRightPanel
        .add(boxAssisNorthPanel, BorderLayout.NORTH);

    boxAssisPanel = new JPanel();
    boxAssisPanel.setVisible(false);
    boxAssisPanel.setLayout(new BorderLayout());
    boxAssisNorthPanel.add(boxAssisPanel, BorderLayout.SOUTH);

    boxLocationPanel = new LocationInputPanel();
    boxAssisPanel.add(boxLocationPanel, BorderLayout.LINE_START);

    boxInputPanel = new BoxInputPanel();
    boxAssisPanel.add(boxInputPanel, BorderLayout.CENTER);
		
    boxSummaryFillerPanel = new JPanel();
    boxRightPanel.add(boxSummaryFillerPanel);
		
    boxSummaryEastPanel = new JPanel();
    boxRightPanel.add(boxSummaryEastPanel, BorderLayout.EAST);

    boxRowCountLabel = new JLabel();
    boxRowCountLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
    boxSummaryEastPanel.add(boxRowCountLabel);
		
    boxRowCountLabel2 = new JLabel();
    boxRowCountLabel2.setText("0");
    boxSummaryEastPanel.add(boxRowCountLabel2);
		
    boxTableScrollPane = new TableScrollPane();
    boxPanel.add(boxTableScrollPane, BorderLayout.CENTER);

    boxTable = new JdbTable();
    boxTable.setName("boxTable");
    boxTable.setDataSet(boxDataSet);
    boxTableScrollPane.setViewportView(boxTable);
    boxTableScrollPane.setPreferredSize(new Dimension(boxTable
        .getRowHeight() * 32, boxTable.getRowHeight() * 13));
		
    // End Of Box Data Set

    postedPanel = new JPanel();
    postedPanel.setLayout(new BorderLayout());
    detailPane.addTab(MessageFormat.format(DataModel.getDefault()
        .getCaption("INFO_OF"), DataModel.getDefault().getCaption(
        "UID")), null, postedPanel, null);

    uidToolBar = new JToolBar();
    postedPanel.add(uidToolBar, BorderLayout.NORTH);
		
    uidDeleteButton = new JButton();
    uidDeleteButton.setAction(uidDeleteAction);
    uidDeleteButton.setText("");
    uidToolBar.add(uidDeleteButton);

    uidClearButton = new JButton();
    uidClearButton.setAction(uidClearAction);
    uidClearButton.setText("");
    uidToolBar.add(uidClearButton);

    uidTableScrollPane = new TableScrollPane();
    postedPanel.add(uidTableScrollPane, BorderLayout.CENTER);

    uidTable = new JdbTable();
    uidTable.setName("uidTable");
    uidTable.setDataSet(uidDataSet);
    uidTableScrollPane.setViewportView(uidTable);
    uidTableScrollPane.setPreferredSize(new Dimension(uidTable
        .getRowHeight() * 32, uidTable.getRowHeight() * 13));

    uidSummaryEastPanel = new JPanel();
    uidSummaryEastPanel.setLayout(new BorderLayout());
    postedPanel.add(uidSummaryEastPanel, BorderLayout.PAGE_END);

    uidSummaryWestPanel = new JPanel();
    GridBagLayout gridbaglayout6 = new GridBagLayout();
    gridbaglayout6.rowHeights = new int[] { 5, 0, 5 };
    gridbaglayout6.columnWidths = new int[] { 5, 0, 0, 5 };
    uidSummaryWestPanel.setLayout(gridbaglayout6);
    uidSummaryEastPanel.add(uidSummaryWestPanel, BorderLayout.EAST);

    uidRowCountLabel2 = new JLabel();
    uidRowCountLabel2.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
    uidSummaryWestPanel.add(uidRowCountLabel2, new GridBagConstraints(1, 1,
        1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    uidRowCountLabel = new JLabel();
    uidRowCountLabel.setText("0");
    uidSummaryWestPanel.add(uidRowCountLabel, new GridBagConstraints(2, 1,
        1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    basicInfoPanel = new JPanel();
    GridBagLayout gridbaglayout7 = new GridBagLayout();
    gridbaglayout7.rowHeights = new int[] { 5, 5, 5, 5, 5, 5, 5, 5 };
    gridbaglayout7.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    basicInfoPanel.setLayout(gridbaglayout7);
    detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"),
        null, basicInfoPanel, null);

    locAdoptedLabel = new JLabel();
    locAdoptedLabel.setText(DataModel.getDefault().getLabel(
        "STL.LOC_ADOPTED"));
    basicInfoPanel.add(locAdoptedLabel, new GridBagConstraints(1, 1, 1, 1,
        0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    locAdoptedField = new JdbTextField();
    locAdoptedField.setDataSet(masterDataSet);
    locAdoptedField.setEditable(false);
    locAdoptedField.setColumnName("LOC_ADOPTED_DESC");
    basicInfoPanel
        .add(locAdoptedField, new GridBagConstraints(2, 1, 1, 1, 1.0,
            0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
            0, 0));

    stkrNumLabel = new JLabel();
    stkrNumLabel.setText(DataModel.getDefault().getLabel(
        "STKR.STKR_NUM"));
    basicInfoPanel.add(stkrNumLabel, new GridBagConstraints(4, 1, 1, 1,
        0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    stkrNumPanel = new JPanel();
    stkrNumPanel.setLayout(new BorderLayout());
    basicInfoPanel.add(stkrNumPanel, new GridBagConstraints(5, 1, 1, 1,
        1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    stkrNumField = new JdbTextField();
    stkrNumField.setDataSet(masterDataSet);
    stkrNumField.setColumnName("STKR_NUM");
    stkrNumPanel.add(stkrNumField);

    stkrNumFindButton = new JdbButton();
    stkrNumFindButton.setDataSet(masterDataSet);
    stkrNumFindButton.setColumnName("STKR_NUM");
    stkrNumFindButton.setMargin(new Insets(0, 0, 0, 0));
    stkrNumFindButton.setIcon(new ImageIcon(getClass().getClassLoader()
        .getResource("com/jalratro/workbench/resources/"
            + "buttons/find.png")));
    stkrNumPanel.add(stkrNumFindButton, BorderLayout.EAST);

    stkrNameLabel = new JLabel();
    stkrNameLabel
        .setText(DataModel.getDefault().getLabel("STKR.STKR_NAME"));
    basicInfoPanel
        .add(stkrNameLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    stkrNameField = new JdbTextField();
    stkrNameField.setColumns(10);
    stkrNameField.setDataSet(masterDataSet);
    stkrNameField.setColumnName("STKR_NAME");
    stkrNameField.setEditable(false);
    basicInfoPanel.add(stkrNameField, new GridBagConstraints(8, 1, 1, 1,
        1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    ttlQtyLabel = new JLabel();
    ttlQtyLabel.setText(DataModel.getDefault().getLabel("STL.TTL_QTY"));
    basicInfoPanel.add(ttlQtyLabel, new GridBagConstraints(1, 3, 1, 1,
        0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    ttlQtyField = new JdbTextField();
    ttlQtyField.setDataSet(masterDataSet);
    ttlQtyField.setEditable(false);
    ttlQtyField.setColumnName("TTL_QTY");
    basicInfoPanel
        .add(ttlQtyField, new GridBagConstraints(2, 3, 1, 1, 1.0,
            0.0, GridBagConstraints.CENTER,
            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
            0, 0));

    ttlBoxLabel = new JLabel();
    ttlBoxLabel.setText(DataModel.getDefault().getLabel(
        "STL.TTL_BOX"));
    basicInfoPanel.add(ttlBoxLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    ttlBoxField = new JdbTextField();
    ttlBoxField.setDataSet(masterDataSet);
    ttlBoxField.setColumns(10);
    ttlBoxField.setEditable(false);
    ttlBoxField.setColumnName("TTL_BOX");
    basicInfoPanel.add(ttlBoxField, new GridBagConstraints(5, 3, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		
    opTimeLabel = new JLabel();
    opTimeLabel.setText(DataModel.getDefault().getLabel(
        "STL.OP_TIME"));
    basicInfoPanel.add(opTimeLabel, new GridBagConstraints(7, 3, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    opTimeField = new JdbTextField();
    opTimeField.setEditable(false);
    opTimeField.setColumns(10);
    opTimeField.setDataSet(masterDataSet);
    opTimeField.setColumnName("OP_TIME");
    basicInfoPanel.add(opTimeField, new GridBagConstraints(8, 3, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    basicInfoFillerPanel = new JPanel();
    basicInfoPanel
        .add(basicInfoFillerPanel, new GridBagConstraints(1, 4, 8, 1,
            1.0, 1.0, GridBagConstraints.CENTER,
            GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

    footerTtlQtyLabel = new JLabel();
    footerTtlQtyLabel.setText(DataModel.getDefault().getLabel(
        "TTL_QTY"));
    footerExtendedPanel.add(footerTtlQtyLabel, new GridBagConstraints(1, 0,
        1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    footerTtlQtySumLabel = new JdbLabel();
    footerTtlQtySumLabel.setText("0");
    footerTtlQtySumLabel.setDataSet(masterDataSet);
    footerTtlQtySumLabel.setColumnName("TTL_QTY_SUM");
    footerExtendedPanel.add(footerTtlQtySumLabel, new GridBagConstraints(2,
        0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    footerFillerPanel = new JPanel();
    footerExtendedPanel
        .add(footerFillerPanel, new GridBagConstraints(3, 0, 1, 1, 1.0,
            0.0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    remarksTabPanel = new JPanel();
    remarksTabPanel.setLayout(new BorderLayout());
    detailPane.addTab(DataModel.getDefault().getCaption("STL.REMARKS"),
        null, remarksTabPanel, null);

    remarksScrollPane = new JScrollPane();
    remarksTabPanel.add(remarksScrollPane);

    remarksTextArea = new JdbTextArea();
    remarksTextArea.setDataSet(masterDataSet);
    remarksTextArea.setColumnName("REMARKS");
    remarksScrollPane.setViewportView(remarksTextArea);

    confirmMenuItem = new JMenuItem();
    confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
    confirmMenuItem.setAction(confirmAction);
    extOpMenu.add(confirmMenuItem);

    redoMenuItem = new JMenuItem();
    redoMenuItem.setText(DataModel.getDefault().getCaption("REDO"));
    redoMenuItem.setAction(redoAction);
    extOpMenu.add(redoMenuItem);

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
		
    postAccountMenuItem = new JMenuItem();
    postAccountMenuItem.setText(DataModel.getDefault().getCaption("POST_ACCOUNT"));
    postAccountMenuItem.setAction(postAction);
    extOpMenu.add(postAccountMenuItem);

  }

  /**
   * Data collector device configured for DOC_DTL_LOC; import is enabled only when it and the
   * format file are both set.
   */
  private String dataCollectorDevice = null;

  private String dataCollectorFormatFile = null;

  /**
   * Box code rule from BOX_CODE_MATCHING_RULE; during import, a code matching its compiled pattern
   * is tried as a box first.
   */
  private String boxCodeMatchingRule = null;

  private Pattern boxCodePattern = null;

  private boolean allowNegativeQty = false;

  private String productInputStockLimit;

  private String productBxiInputStockLimit;

  private LocationInputPanel boxLocationPanel;

  private JPanel boxAssisNorthPanel;

  /**
   * 当前录入的产品资料
   */
  private Record productRecord = null;

  /**
   * Warehouse picked in the dialog, reused by the warehouse listener when its number matches and
   * cleared after use.
   */
  private Record warehRecord = null;

  /**
   * 当前录入的BXI资料
   */
  private Record currentBxiRecord = null;

  private Record editionRecord=null;

  /**
   * Bulk-line location picked in the dialog, reused by the location listener when its number
   * matches.
   */
  private Record locationRecord=null;

  /**
   * 当前盘点单资料
   */
  private Record stocktakeRecord = null;

  /**
   * Stocktaker picked in the dialog, reused when its number matches and cleared after use.
   */
  private Record stkrRecord = null;

  /**
   * Number of the stocktake whose scope is cached; product checks reload only when STT_NUM differs
   * from it.
   */
  private String lastSttNum = null; // 当前加载的盘点单代号

  /**
   * Scope type of the cached stocktake. P checks product class ids in bxiRecords, C checks
   * category ids in categoryScope, B checks brand ids in boxRecords, X checks categories then
   * brands, and A imposes no check.
   */
  private String scopeType = "A"; // 盘点范围类型-缺省值为 "A" 无范围限制 //$NON-NLS-1$
  private JPanel boxInputContainer;
  private LocationInputPanel boxLocationInputPanel;
  private JPanel boxLocationContainer;
  private JCheckBox boxLocationCheckBox;

  /**
   * Header and lines from the last box code lookup; validateDetail adds them when a new box row is
   * posted.
   */
  private RecordSet boxLines = null;
  private Record boxRecord = null;

  /**
   * Raised while this class writes detail rows in response to another data set (box sync, cascaded
   * deletes). Listeners that would otherwise react to those writes return early while it is set.
   */
  private boolean detailSyncing = false;

  /**
   * Bulk spec picked in its dialog and consumed once by the bulk spec branch of the assorted
   * column listener.
   */
  private Record blkSpecRecord = null;

  private Record
      detailLocation=null;

  /**
   * Locations picked for assorted and box rows or read from their location panels, reused by the
   * location listeners when the number matches.
   */
  private Record
      bxiLocRecord=null,
      boxLocRecord=null;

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
  /**
   * 盘点单的BXI资料
   */
  private RecordSet bxiRecords = null;

  /**
   * 盘点单的BOX资料
   */
  private RecordSet boxRecords = null;

  private RecordSet categoryScope = null; // 按品类或混合盘点的产品品类范围记录
  private RecordSet uidRecords = null;
  private String uidRegex = null;
  private Pattern uidPattern = null;
  private boolean uidEnabled = false;

  private String docType;

  /**
   * UID mode from DOC_UID_ENABLED for STL. It enables the UID tab, makes only UID rows editable,
   * and puts the product input panel in UID-only mode.
   */
  private boolean detailStatusShown=false;

  /**
   * LOC_NUM columns removed from the three tables when locations are not adopted, with their
   * former indexes for restoring them; the indexes are -1 until a column is first removed.
   */
  private TableColumn locNumColumn = null;

  private int locNumIndex = -1;

  private TableColumn assortedLocNumColumn = null;

  private int assortedLocNumIndex = -1;

  private TableColumn bulkLocNumColumn = null;

  private int bulkLocNumIndex = -1;

  private String postEnabledSetting = "";
  private String bxiUnitType;

  private boolean productInputLockedAtWrong;
  private boolean productBxiInputLockedAtWrong;

  private boolean boxInputLockedAtWrong;

  private boolean bxiUnitVisible = false;
  /**
   * DOC_BXI_UNIT_BINDING entries F and V for STL: whether SAT-based and free assorted eigen
   * strings are bound to the owner in validateDetail.
   */
  private boolean bxiUnitBindFree = false;
  private boolean bxiUnitBindVariable = false;

  /**
   * From FREE_PRODUCT_BXI_ENABLED; when false, every assorted row must carry SAT_ID.
   */
  private boolean freeProductBxiEnabled = true;

  private boolean bulkProductBxiEnabled = true;

  private String productBxiDisplayMode = "";

  private boolean detailEditable = true;
  private boolean boxEditable = true;
  private String lastProductCode = "";
  private String lastBoxCode;

  private boolean isPreview = false;
  private String lastUidCode = "";
  /**
   * Warehouse id last used by syncUnitScope, so that a rebuild happens only on a change.
   */
  private BigDecimal lastWarehId = Global.UNKNOWN_ID;
  /**
   * PSS_WAREHOUSE_SCOPE for STL, defaulting to C. W, and D once a warehouse is set, narrow the
   * info panel to the list's warehouse, while C keeps the company-wide scope even when the
   * warehouse changes.
   */
  private String pssWarehouseScope = "";

  private StringBuffer productColumns;

  private StringBuffer bxiColumns;

  /* 本窗口日期取值范围设置 */
  private int dateRangeDays = -1;
  private StringBuffer uidErrors;
  private StringBuffer uidWarnings;
  private TableColumn productColumn = null;
  private int productColumnIndex = -1;
  private TableColumn bxiUnitColumn = null;
  private int bxiUnitColumnIndex = -1;
  private TableColumn boxColumn = null;
  private int boxColumnIndex = -1;
  private int uidColumnIndex = -1;

  private JdbTextField searchField;

  private JLabel linkLabel;

  private JLabel warehNameLabel;

  /**
   * 单据格式
   */
  private JdbComboBox formDescCombo;

  private JdbTextField textField;

  private JLabel stlNumLabel;

  /**
   * Keeps the unit scope of the info and input panels matched to the list's warehouse. The first
   * call adds the company; later calls rebuild only when the warehouse id changed and the scope
   * setting is not C. A rebuild drops the company's warehouses and adds either the list's
   * warehouse (W, or D with a warehouse set) or all company warehouses, then hands the scope to
   * both input panels.
   */
  private void syncUnitScope() {
    BigDecimal warehId = Global.UNKNOWN_ID;

    if (! (masterDataSet.isNull("WAREH_ID"))) {
      warehId = masterDataSet.getBigDecimal("WAREH_ID");
    }
    boolean changed = false;
    BigDecimal companyId = (BigDecimal)Consumer.getDefaultConsumer().getEnv(
        "OWNER_ID");
    if (pssInfoPanel.getUnitScope().recordCount() == 0) {
      pssInfoPanel.addCompany(companyId);
      changed = true;
    }
    else {
      if (warehId.compareTo(lastWarehId) != 0) {
        if (!pssWarehouseScope.equals("C")) {
          changed = true;
        }
      }
    }
    if (changed) {
      pssInfoPanel.removeWarehouses(companyId);
      if (pssWarehouseScope.equals("W") ||
          (pssWarehouseScope.equals("D") && !masterDataSet.isNull("WAREH_ID"))) {
        pssInfoPanel.addWarehouses(new BigDecimal[] {
                                   masterDataSet.getBigDecimal("WAREH_ID")});
      }
      else {
        pssInfoPanel.addWarehouses(companyId);
      }
      pssInfoPanel.refreshUnitScope();
      productInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
      productInputPanel.refreshUnitScope();
      bxiInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
      bxiInputPanel.refreshUnitScope();

      // The unit id is set only when a list is shown or being added and has a warehouse.
      if ( (!masterDataSet.isEmpty() || masterDataSet.isEditingNewRow()) &&
          !masterDataSet.isNull("WAREH_ID")) {
        pssInfoPanel.setUnitId(masterDataSet.getBigDecimal("WAREH_ID"));
        productInputPanel.setUnitId(masterDataSet.getBigDecimal("WAREH_ID"));
        bxiInputPanel.setUnitId(masterDataSet.getBigDecimal("WAREH_ID"));
      }
    }
    // Stored even when nothing was rebuilt, so the next change is measured from here.
    lastWarehId = warehId;
  }

  // Sends the current detail product to the info panel, by class/color/edition when spread.
  private void sendDetailEvent() {
    // Nothing is sent while the info check box is off.
    if (detailAssisInfoCheckBox.isSelected()) {
      HashMap map = new HashMap();
      if (spreadCheckBox.isSelected()) {
        map.put("PROD_CLS_ID", detailTdDataSet.getBigDecimal("PROD_CLS_ID"));
        map.put("COLOR_ID", detailTdDataSet.getBigDecimal("COLOR_ID"));
        map.put("EDITION", detailTdDataSet.getString("EDITION"));
      } else {
        map.put("PROD_ID", detailDataSet.getBigDecimal("PROD_ID"));
      }
      pssInfoPanel.sendEvent(map);
    }
  }

  /**
   * Gathers what the window needs before it is shown: key columns for master and details,
   * parameters decoded into fields, and the code tables, returned in a fixed order that prepared
   * reads by index.
   */
  protected Object prepareData() throws Exception {
    /*
     *  Set entity class
     */

    this.entityClass =  StocktakeList.class;

    /*
     *  Set key columns
     */

    this.keyColumns = new String[] {"UNIT_ID", "STL_NUM"};
    // Bulk and assorted rows are keyed by LINE_NUM and box rows by BOX_CODE, the key validateKey
    // checks when a box row is validated.
    this.detailKeyColumns.put(this.detailDataSet,
                              new String[] {"LINE_NUM"});
    this.detailKeyColumns.put(this.bxiDataSet,
                              new String[] {"LINE_NUM"});
    this.detailKeyColumns.put(this.boxDataSet,
                              new String[] {"BOX_CODE"});

    /*
     *  Read and decode parameters
     */

    try {
      // A missing or non-numeric DEFAULT_DAYS_IN_DOC_FILTER leaves dateRangeDays at -1, which
      // turns the date pre-fill off.
      this.dateRangeDays = (new Integer(SysParameterHelper.getValue(
          "DEFAULT_DAYS_IN_DOC_FILTER"))).intValue();
    } catch (Exception e) {
    }

    RecordSet booleanCode = SysCodeHelper.getRecordSet("BOOLEAN");
    RecordSet stkProgCode=SysCodeHelper.getRecordSet("STL_PROG");
    RecordSet stkFormCode=SysCodeHelper.getRecordSet("STK_FORM");
    RecordSet colorRecordSet = ColorHelper.getRecordSet();
    RecordSet specRecordSet = SpecHelper.getRecordSet();
    ArrayList specKeyValues = SpecHelper.getSpecValues();
    HashMap specKeyCaptions = SpecHelper.getSpecCaptions();
    Variant specKeyDefaultValue = SpecHelper.getDefaultSpecNumber();
    RecordSet editionCode = SysCodeHelper.getRecordSet("EDITION");
    RecordSet satRecordSet = SatHelper.getRecordSet();

    String key = "DOC_DTL_LOC";
    PatternedCodeTable productTable = null;

    // Several parameters are patterned code tables looked up by a key: here DOC_DTL_LOC picks the
    // device and format file, and below STL picks this document's entries.
    productTable = new PatternedCodeTable(
        SysParameterHelper.getValue("DATA_COLLECTOR_DEVICE"));

    dataCollectorDevice = productTable.get(new String[] {key}, null);

    productTable = new PatternedCodeTable(
        SysParameterHelper.
        getValue("DATA_COLLECTOR_FORMAT_FILE"));

    dataCollectorFormatFile = productTable.get(
        new String[] {key}, null);

    boxCodeMatchingRule = SysParameterHelper.getValue("BOX_CODE_MATCHING_RULE");
    // The box code rule is compiled once; the import uses it to tell box codes from product codes.
    this.boxCodePattern = Pattern.compile(boxCodeMatchingRule);

    productTable = new PatternedCodeTable(
        SysParameterHelper.getValue("DOC_UID_ENABLED"));

    this.detailStatusShown = BoolStr.getBoolean(productTable.get(
           new String[] {"STL"}, null));

    productTable = new PatternedCodeTable(
        SysParameterHelper.getValue("DOC_NEGATIVE_QUANTITY_ALLOWED"));

    allowNegativeQty = BoolStr.getBoolean(productTable.get(
           new String[] {"STL"}, null));

    productTable = new PatternedCodeTable(
        SysParameterHelper.getValue("PRODUCT_INPUT_STOCK_LIMIT"));

    this.productInputStockLimit = productTable.get(
           new String[] {"STL"}, null);

    productTable = new PatternedCodeTable(
        SysParameterHelper.getValue("PRODUCT_BXI_INPUT_STOCK_LIMIT"));

    this.productBxiInputStockLimit = productTable.get(
           new String[] {"STL"}, null);

    productTable = new PatternedCodeTable(
        SysParameterHelper.
        getValue("PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA"));

    this.productInputLockedAtWrong = BoolStr.
        getBoolean(productTable.get(new String[] {"STL"}, null));

    productTable = new PatternedCodeTable(
        SysParameterHelper.
        getValue("PRODUCT_BXI_INPUT_LOCKED_AT_WRONG_FORMULA"));

    this.productBxiInputLockedAtWrong = BoolStr.
        getBoolean(productTable.get(new String[] {"STL"}, null));

    productTable = new PatternedCodeTable(
        SysParameterHelper.
        getValue("BOX_INPUT_LOCKED_AT_WRONG_FORMULA"));

    this.boxInputLockedAtWrong = BoolStr.
        getBoolean(productTable.get(new String[] {"STL"}, null));

    productTable = new PatternedCodeTable(
        SysParameterHelper.
        getValue("DOC_BXI_UNIT_VISIBLE"));

    this.bxiUnitVisible = BoolStr.
        getBoolean(productTable.get(new String[] {"STL"}, null));

    productTable = new PatternedCodeTable(
        SysParameterHelper.
        getValue("DOC_BXI_UNIT_BINDING"));

    this.bxiUnitBindFree = BoolStr.
        getBoolean(productTable.get(new String[] {"STL", "F"}, null));

    this.bxiUnitBindVariable = BoolStr.
        getBoolean(productTable.get(new String[] {"STL", "V"}, null));

    productTable = new PatternedCodeTable(
        SysParameterHelper.
        getValue("FREE_PRODUCT_BXI_ENABLED"));

    this.freeProductBxiEnabled = BoolStr.
        getBoolean(productTable.get(new String[] {"STL"}, null));

    productTable = new PatternedCodeTable(
        SysParameterHelper.
        getValue("BULK_PRODUCT_BXI_ENABLED"));

    this.bulkProductBxiEnabled = BoolStr.
        getBoolean(productTable.get(new String[] {"STL"}, null));

    productTable = new PatternedCodeTable(
        SysParameterHelper.
        getValue("PRODUCT_BXI_DISPLAY_MODE"));

    // A missing display mode becomes an empty string, so the later equalsIgnoreCase calls have a
    // value to compare.
    productBxiDisplayMode = productTable.get(new String[] {"STL"}, null);
    if (productBxiDisplayMode == null) {
      productBxiDisplayMode = "";
    }

    productTable = new PatternedCodeTable(
        SysParameterHelper.
        getValue("DOC_NUMBER_EDITABLE"));

    // DOC_NUMBER_EDITABLE decides whether the list number field is editable.
    this.masterComponents.put(searchField, BoolStr.
                              getBoolean(productTable.get(
        new String[] {"STL"},
        null)));

    this.docType = DocProductClassColumnsExtender.getFormula("STL");

    this.postEnabledSetting = SysParameterHelper.getValue(
        "STOCKTAKE_LIST_POST_ENABLED");

    this.pssWarehouseScope = new PatternedCodeTable(
        SysParameterHelper.
        getValue("PSS_WAREHOUSE_SCOPE")).get(new String[] {"STL"}, null);
    if (this.pssWarehouseScope == null || this.pssWarehouseScope.length() == 0) {
      this.pssWarehouseScope = "C";
    }

    // Result order: boolean, progress and form codes, colors, specs, spec key values, spec
    // captions, default spec, editions and SATs, which prepared reads at indexes 0 to 9.
    return new Object[] {
        booleanCode, stkProgCode,stkFormCode, colorRecordSet, specRecordSet,
        specKeyValues, specKeyCaptions, specKeyDefaultValue, editionCode,
        satRecordSet};
  }

  /**
   * Fills the code tables, sets up both pivots and their headers, applies the decoded parameters
   * to panels and columns, and sets the initial check-box states.
   */
  protected void prepared(Object result) {
    /*
     *  Load code tables, etc.
     */

    Object[] data = (Object[]) result;
    DataSetHelper.loadFromRecordSet(booleanDataSet, (RecordSet) data[0]);
    DataSetHelper.loadFromRecordSet(progressCodeDataSet, (RecordSet) data[1]);
    DataSetHelper.loadFromRecordSet(formDataSet, (RecordSet) data[2]);
    DataSetHelper.loadFromRecordSet(colorDataSet, (RecordSet) data[3]);
    DataSetHelper.loadFromRecordSet(specDataSet, (RecordSet) data[4]);
    DataSetHelper.loadFromRecordSet(satDataSet, (RecordSet) data[9]);

    /*
     *  Initialize product columns
     */

    productColumns = new StringBuffer(
        "PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;LST_PRICE");
    // Product class columns carried with each bulk row, extended with the document type's extra
    // columns. The same list becomes the value part of the PROD_CLS_CODE pivot key.
    DocProductClassColumnsExtender.extend(
        this.docType, detailDataSet, productColumns, null);
    detailTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    detailTable.setHeaderFixedLineCount(SpecHelper.
                                        getSpecHeaderFixedLineCount());
    detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");

    bxiTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    bxiTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
    bxiTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    bxiTable.setHeaderGroupColumnName("SPEC_GRP_ID");


    /*
     *  Initialize key value pivotable dataset
     */

    detailTdDataSet.setKeyColumns(new String[] {
                                  "PROD_CLS_CODE:*=" + productColumns.toString(),
                                  "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
                                  "LOC_NUM:#*=LOC_ID",
                                  "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
                                  "EDITION:#*=EDITION_DESC",
                                  "*=REMARKS;ROW_NUM;MAX_ROW_NUM"
    });
    detailTdDataSet.setValueColumns(new String[] {"QTY=#S"});
    detailTdDataSet.setEnabledValueColumns(new String[] {"QTY"});
    // The spec key values, captions and default spec from prepareData define the expanded SPEC_NUM
    // columns of the bulk pivot; the assorted pivot gets the same below.
    detailTdDataSet.setExpandedKeyValues( (ArrayList) data[5]);
    detailTdDataSet.setExpandedKeyCaptions( (HashMap) data[6]);
    detailTdDataSet.setExpandedKeyName("SPEC_NUM");
    detailTdDataSet.setDefaultExpandedKeyValue((Variant) data[7]);
    bxiDataSet2.getColumn("QTY").setReadOnly(!this.freeProductBxiEnabled);

    /*
     *  Initialize bxi product columns
     */

    bxiColumns = new StringBuffer(
        "PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;LST_PRICE;BXI_UNIT_CODE;BXI_UNIT_NAME");
    DocProductClassColumnsExtender.extend(
        this.docType, bxiDataSet2, bxiColumns, null);
    // With bulk assortments allowed, the bulk spec columns are shown and the bxi input panel
    // accepts bulk spec numbers.
    if (bulkProductBxiEnabled) {
      bxiDataSet2.getColumn("BLK_SPEC_NUM").setVisible(1);
      bxiDataSet2.getColumn("BLK_SPEC_NAME").setVisible(1);
      bxiInputPanel.setBulkBxiEnabled(true);
    }
    // SAT names are shown in display modes N and B.
    boolean satVisible = productBxiDisplayMode.equalsIgnoreCase("N") || productBxiDisplayMode
        .equalsIgnoreCase("B");
    if (satVisible) {
      bxiDataSet2.getColumn("SAT_NAME").setVisible(1);
    }
    // Assortment spec details stay visible unless free assortments are off and the display mode is
    // N.
    boolean bxiColumnVisible = freeProductBxiEnabled ||
        !productBxiDisplayMode.equalsIgnoreCase("N");
    bxiInputPanel.setBxiDetailVisible(bxiColumnVisible);
    bxiDataSet.setKeyColumns(new String[] {
                             "PROD_CLS_CODE:*=" + bxiColumns.toString(),
                             "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
                             "EDITION:#*=EDITION_DESC",
                             "LOC_NUM:#*=LOC_ID",
                             "EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME",
                             "SPEC_NUM::SPEC_GRP_ID=SPEC_ID",
                             "*=BOX;BOX_QTY;REMARKS;LINE_NUM;MAX_LINE_NUM;ROW_NUM;BOX_SUM;BOX_QTY_SUM"
    });
    bxiDataSet.setValueColumns(new String[] {
                               "QTY=" + (bxiColumnVisible ? "#" : "") + "S"});
    bxiDataSet.setEnabledValueColumns(new String[] {"QTY"});
    bxiDataSet.setExpandedKeyValues( (ArrayList) data[5]);
    bxiDataSet.setExpandedKeyCaptions( (HashMap) data[6]);
    bxiDataSet.setExpandedKeyName("SPEC_NUM");
    bxiDataSet.setDefaultExpandedKeyValue((Variant) data[7]);
    // A failure while chaining is swallowed, which leaves BOX_QTY uncalculated.
    try {
      // Chain the existing calc listener and add the box quantity calculation
      final CalcFieldsListener oldListener = bxiDataSet.getCalcFieldsListener();
      if (oldListener != null) {
        bxiDataSet.removeCalcFieldsListener(oldListener);
      }
      bxiDataSet.addCalcFieldsListener(new CalcFieldsListener() {
        public void calcFields(ReadRow readrow, DataRow datarow,
                               boolean isCalculatedAll) {
          if (oldListener != null) {
            oldListener.calcFields(readrow, datarow, isCalculatedAll);
          }
          // BOX_QTY is BOX times QTY$SUM: 4 boxes of 6 pieces give 24, and an empty BOX gives
          // null.
          if (readrow.isNull("BOX")) {
            datarow.setAssignedNull("BOX_QTY");
          } else {
            datarow.setBigDecimal("BOX_QTY",
                                  readrow.getBigDecimal("BOX").multiply(
                datarow.getBigDecimal("QTY$SUM")));
          }
        }
      });
    } catch (Exception e) {
    }
    boxSumLabel.setColumnName("BOX_SUM");
    boxQtySumLabel.setColumnName("BOX_QTY_SUM");
    bxiDataSet2.getColumn("QTY").setReadOnly(false);

    DataSetHelper.loadFromRecordSet(editionCodeDataSet, (RecordSet) data[8]);

    /*
     *  Set initial visual state
     */

    hintLabel.setVisible(false);

    // doClick runs each check box's listeners, so panels that are visible by default are shown and
    // synced as though the user had clicked.
    if (BoolStr.getBoolean(SysParameterHelper.getValue("DEFAULT_SPREADED"))) {
      spreadCheckBox.doClick();
    }

    if (BoolStr.getBoolean(SysParameterHelper.
                           getValue("PRODUCT_INPUT_DEFAULT_VISIBLE"))) {
      assistInputCheckBox.doClick();
    }

    if (BoolStr.getBoolean(SysParameterHelper.
                           getValue("PRODUCT_BXI_INPUT_DEFAULT_VISIBLE"))) {
      bxiAssisCheckBox.doClick();
    }

    if (BoolStr.getBoolean(SysParameterHelper.
                           getValue("BOX_INPUT_DEFAULT_VISIBLE"))) {
      boxAssisCheckBox.doClick();
    }

    /*
     *  Initialize filter panel
     */

    dataSetFilterPanel.getVariables().put("PRIV_WAREH",
                                          "STOCKTAKE_LIST_VIEW");

    /*
     *  Initialize product input panel
     */

    productInputPanel.setStockLimit(productInputStockLimit);
    bxiInputPanel.setStockLimit(this.productBxiInputStockLimit);
    productInputPanel.setFreezeAtWrong(productInputLockedAtWrong);
    bxiInputPanel.setFreezeAtWrong(productBxiInputLockedAtWrong);
    boxInputPanel.setFreezeAtWrong(boxInputLockedAtWrong);
    if (!bxiUnitVisible) {
      bxiDataSet.getColumn("BXI_UNIT_CODE").setVisible(0);
      bxiDataSet.getColumn("BXI_UNIT_NAME").setVisible(0);
    }
    productInputPanel.setUIDOpen(this.detailStatusShown);
    productInputPanel.setUIDOnly(this.detailStatusShown);

    /*
     * Hide post action
     */

    if (!BoolStr.getBoolean(postEnabledSetting)) {
      // With posting disabled, the post menu item and the separator just before it are hidden.
      extOpMenu.getComponent(extOpMenu.getComponentIndex(postAccountMenuItem) -
                             1).setVisible(false);
      postAccountMenuItem.setVisible(false);
    }
  }

  /**
   * Registers the assorted, box and UID data sets with the inherited detail handling, each with
   * its actions and row-count label. UID rows get no new-line action because they cannot be
   * inserted.
   */
  @Override
  protected void linkDetailDataSets() {
    super.linkDetailDataSets();

    this.detailDataSets.add(this.bxiDataSet);
    this.detailNewActions.put(this.bxiDataSet,this.bxiNewAction);
    this.detailDeleteActions.put(this.bxiDataSet,this.bxiDeleteAction);
    this.detailClearActions.put(this.bxiDataSet,this.bxiClearAction);
    this.detailRowCountLabels.put(this.bxiDataSet,this.bxiRowCountLabel);

    this.detailDataSets.add(this.boxDataSet);
    this.detailNewActions.put(this.boxDataSet,this.boxNewAction);
    this.detailDeleteActions.put(this.boxDataSet,this.boxDeleteAction);
    this.detailClearActions.put(this.boxDataSet,this.boxClearAction);
    this.detailRowCountLabels.put(this.boxDataSet,this.boxRowCountLabel2);

    this.detailDataSets.add(this.uidDataSet);
    this.detailDeleteActions.put(this.uidDataSet,this.uidDeleteAction);
    this.detailClearActions.put(this.uidDataSet,this.uidClearAction);
    this.detailRowCountLabels.put(this.uidDataSet,this.uidRowCountLabel);
  }

  /**
   * Entity-level privileges are checked against Global.UNKNOWN_ID rather than a warehouse; the
   * per-warehouse checks happen in showRowStatus.
   */
  protected void checkPrivileges() throws Exception {
    /*
     *  Check entity-level privileges
     */

    VariantHolder result = new VariantHolder();

    this.canView = SysUserPaHelper.validate(null, "STOCKTAKE_LIST_VIEW",
                                            Global.UNKNOWN_ID, result);
    this.canInsert = SysUserPaHelper.validate(null, "STOCKTAKE_LIST_ADD",
                                              Global.UNKNOWN_ID, result);
    this.canModify = SysUserPaHelper.validate(null, "STOCKTAKE_LIST_MODIFY",
                                              Global.UNKNOWN_ID, result);
    this.canDelete = SysUserPaHelper.validate(null, "STOCKTAKE_LIST_DELETE",
                                              Global.UNKNOWN_ID, result);
  }

  /**
   * With no list shown and none being added, all five document actions are disabled after the
   * inherited update.
   */
  @Override
  protected void showStatus() {
    super.showStatus();
    if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
      confirmAction.setEnabled(false);
      redoAction.setEnabled(false);
      suspendAction.setEnabled(false);
      resumeAction.setEnabled(false);
      postAction.setEnabled(false);
    }
  }

  /**
   * 产品选择列定制编辑处理
   */
  private class DetailDataSetProdCodeColumnCustomEditListener implements
      ColumnCustomEditListener {

    /**
     * Opens the product picker limited to the linked stocktake's scope, loading the stocktake
     * first when its number differs from the cached one. Scope P ORs the listed product class ids;
     * C and X OR the listed category ids with LK; B and X OR the listed brand ids. For X both OR
     * groups sit under the AND root, so a product must match a listed category and a listed brand.
     */
    @Override
    public Variant customEdit(DataSet dataSet, Column column) {
      BigDecimal unitId = masterDataSet.getBigDecimal("UNIT_ID"); //$NON-NLS-1$
      String sttNum = masterDataSet.getString("STT_NUM"); //$NON-NLS-1$
      ConditionTree condTree = new ConditionTree();
      condTree.clear();
      condTree.setRoot(new ConditionJointNode("AND")); //$NON-NLS-1$
      if (sttNum.length() > 0) {
        // 按当前盘点单加载盘点范围记录
        if (!sttNum.equals(lastSttNum)) {
          try {
            loadStocktake(unitId, sttNum);
          } catch (Exception e) {
            // A failed stocktake load is rethrown unchecked, since customEdit declares no checked
            // exception.
            throw new RuntimeException(e.getMessage());
          }
        }
        if (scopeType.equals("P")) { // 按产品类盘点 //$NON-NLS-1$
          ConditionJointNode jointNode = new ConditionJointNode("OR"); //$NON-NLS-1$
          condTree.addChildFirst(condTree.getRoot(), jointNode);
          for (int i = 0; i < bxiRecords.recordCount(); i++) {
            ConditionLeafNode leafNode = new ConditionLeafNode(
                "PROD_CLS_ID", 1, "="); //$NON-NLS-1$ //$NON-NLS-2$
            leafNode.setNumber(bxiRecords.getRecord(i).getField(
                "PROD_CLS_ID").getNumber()); //$NON-NLS-1$
            condTree.addChildFirst(jointNode, leafNode);
          }
        } else {
          if (scopeType.equals("C") || scopeType.equals("X")) { // 按品类或混合盘点 //$NON-NLS-1$ //$NON-NLS-2$
            ConditionJointNode jointNode = new ConditionJointNode(
                "OR"); //$NON-NLS-1$
            condTree.addChildFirst(condTree.getRoot(), jointNode);
            for (int i = 0; i < categoryScope.recordCount(); i++) {
              ConditionLeafNode leafNode = new ConditionLeafNode(
                  "PROD_CAT_ID", 22, "LK"); //$NON-NLS-1$ //$NON-NLS-2$
              leafNode.setString(categoryScope.getRecord(i)
                  .getField("PROD_CAT_ID").getString()); //$NON-NLS-1$
              condTree.addChildFirst(jointNode, leafNode);
            }
          }
          if (scopeType.equals("B") || scopeType.equals("X")) { // 按品牌或混合盘点 //$NON-NLS-1$ //$NON-NLS-2$
            ConditionJointNode jointNode = new ConditionJointNode(
                "OR"); //$NON-NLS-1$
            condTree.addChildFirst(condTree.getRoot(), jointNode);
            for (int i = 0; i < boxRecords.recordCount(); i++) {
              ConditionLeafNode leafNode = new ConditionLeafNode(
                  "BRAND_ID", 22, "LK"); //$NON-NLS-1$ //$NON-NLS-2$
              leafNode.setString(boxRecords.getRecord(i)
                  .getField("BRAND_ID").getString()); //$NON-NLS-1$
              condTree.addChildFirst(jointNode, leafNode);
            }
          }
        }
      }
      // The pick is cached in productRecord for the change listener.
      RecordSet records = ProductSelectDialog.select(StocktakeListFrame.this, condTree, false, true);
      if (records != null) {
        productRecord = records.getRecord(0);
        Variant v = new Variant(Variant.STRING);
        v.setString(productRecord.getField("PROD_CODE").getString()); //$NON-NLS-1$
        return v;
      } else {
        return null;
      }
    }

  }

  /**
   * 产品选择列值变化处理
   */
  private class DetailDataSetProdCodeColumnChangeListener extends
      ColumnChangeAdapter {

    /**
     * Resolves a product code into the bulk row's product columns after checking it against the
     * linked stocktake's scope. An empty code clears every product column. During detailSyncing
     * neither the lookup nor the fill runs, so columns keep what the sync wrote.
     */
    @Override
    public void validate(DataSet dataSet, Column column, Variant variant)
        throws Exception {
      String prodCode = variant.getString();
      if (prodCode.length() == 0) { // 空产品代码
        dataSet.setAssignedNull("PROD_ID"); //$NON-NLS-1$
        dataSet.setAssignedNull("PROD_CLS_ID"); //$NON-NLS-1$
        dataSet.setAssignedNull("PROD_CLS_CODE"); //$NON-NLS-1$
        dataSet.setAssignedNull("PROD_NAME"); //$NON-NLS-1$
        dataSet.setAssignedNull("SPEC_GRP_ID"); //$NON-NLS-1$
        dataSet.setAssignedNull("QTY_DIGIT"); //$NON-NLS-1$
        DocProductClassColumnsExtender.clearExtendedColumnValues(
            docType, (StorageDataSet) dataSet);
        dataSet.setAssignedNull("COLOR_ID"); //$NON-NLS-1$
        dataSet.setAssignedNull("SPEC_ID"); //$NON-NLS-1$
        dataSet.setAssignedNull("EDITION"); //$NON-NLS-1$
      } else {
        if (!detailSyncing) {
          // A record cached by a picker, an input panel or the key validator is reused when its
          // code matches. Otherwise the product is fetched and the typed code is replaced by the
          // stored one.
          if (productRecord == null || !productRecord.getField("PROD_CODE").getString().equals(prodCode)) { //$NON-NLS-1$
            // 根据输入产品代码获取完整产品记录
            VariantHolder rsvh = new VariantHolder();
            rsvh.value = new TransientRecordSet();
            VariantHolder msgvh = new VariantHolder();
            if (!ProductHelper.getByNumber(prodCode, true,
                StocktakeListFrame.this, rsvh, msgvh)) {
              throw new Exception((String) msgvh.value);
            }
            productRecord = ((RecordSet) rsvh.value).getRecord(0);
            variant.setString(productRecord.getField("PROD_CODE") //$NON-NLS-1$
                .getString());
          }
        }

        if (!detailSyncing) {
          try {
            BigDecimal unitId = masterDataSet.getBigDecimal("UNIT_ID"); //$NON-NLS-1$
            String sttNum = masterDataSet.getString("STT_NUM"); //$NON-NLS-1$
            if (sttNum.length() > 0 && !sttNum.equals(lastSttNum)) {
              loadStocktake(unitId, sttNum);
            }
            // With a scoped stocktake the product must be listed: for P its class id in
            // bxiRecords, for C its category id in categoryScope, for B its brand id in
            // boxRecords. locate returns a negative index when nothing matches, which leaves diff
            // true and raises the scope message.
            if (sttNum.length() > 0 && !scopeType.equals("A")) { // 盘点范围有限制时，检查盘点范围是否包含产品 //$NON-NLS-1$
              boolean diff = true;
              if (scopeType.equals("P")) // 按产品类盘点 //$NON-NLS-1$
                diff = bxiRecords.locate(0, "PROD_CLS_ID", //$NON-NLS-1$
                    productRecord.getField("PROD_CLS_ID") //$NON-NLS-1$
                        .getNumber(), 0) < 0;
              else {
                if (scopeType.equals("C") //$NON-NLS-1$
                    || scopeType.equals("X")) // 按品类或混合盘点 //$NON-NLS-1$
                  diff = categoryScope.locate(0,
                      "PROD_CAT_ID", //$NON-NLS-1$
                      productRecord.getField("PROD_CAT_ID") //$NON-NLS-1$
                          .getString(), 0) < 0;
                // In mixed scope the brand list is checked only when the category
                // check passed, so for "X" a product must be in both a listed
                // category and a listed brand, matching the selection filter.
                if (scopeType.equals("B") || (!diff && scopeType.equals("X"))) // 按品牌或混合盘点 //$NON-NLS-1$ //$NON-NLS-2$
                  diff = boxRecords.locate(0, "BRAND_ID", //$NON-NLS-1$
                      productRecord.getField("BRAND_ID").getString(), //$NON-NLS-1$
                      0) < 0;
              }
              if (diff)
                throw new Exception(
                    MessageFormat
                        .format(messages
                            .getString("MSG_PRODUCT_EXCEEDS_STOCKTAKE_SCOPE"), //$NON-NLS-1$
                            variant.getString()));
            }

            // All product columns are filled from the record, including COLOR_ID, whose listener
            // skips its own check while productRecord is set.
            dataSet.setBigDecimal("PROD_ID", productRecord.getField( //$NON-NLS-1$
                "PROD_ID").getNumber()); //$NON-NLS-1$
            dataSet.setBigDecimal("PROD_CLS_ID", productRecord //$NON-NLS-1$
                .getField("PROD_CLS_ID").getNumber()); //$NON-NLS-1$
            dataSet.setString("PROD_CLS_CODE", productRecord //$NON-NLS-1$
                .getField("PROD_CLS_CODE").getString()); //$NON-NLS-1$
            dataSet.setString("PROD_NAME", productRecord //$NON-NLS-1$
                .getField("PROD_NAME").getString()); //$NON-NLS-1$
            dataSet.setBigDecimal("QTY_DIGIT", productRecord //$NON-NLS-1$
                .getField("QTY_DIGIT").getNumber()); //$NON-NLS-1$
            dataSet.setString("SPEC_GRP_ID", productRecord //$NON-NLS-1$
                .getField("SPEC_GRP_ID").getString()); //$NON-NLS-1$
            DocProductClassColumnsExtender
                .fillInExtendedColumnValues(docType,
                    (StorageDataSet) dataSet,
                    productRecord);
            dataSet.setBigDecimal("COLOR_ID", productRecord //$NON-NLS-1$
                .getField("COLOR_ID").getNumber()); //$NON-NLS-1$
            dataSet.setBigDecimal("SPEC_ID", productRecord //$NON-NLS-1$
                .getField("SPEC_ID").getNumber()); //$NON-NLS-1$
            dataSet.setBigDecimal("LST_PRICE", productRecord //$NON-NLS-1$
                .getField("LST_PRICE").getNumber()); //$NON-NLS-1$
            dataSet.setString("EDITION", productRecord //$NON-NLS-1$
                .getField("EDITION").getString()); //$NON-NLS-1$
          } finally {
            // productRecord is cleared in finally, so a failed scope check does not leave it for
            // the next edit.
            productRecord = null;
          }
        }
      }
    }

  }

  /**
   * 数量列值变化处理
   */
  private class DetailDataSetQtyColumnChangeListener extends
      ColumnChangeAdapter {

    /**
     * Bulk quantities must be zero or more unless negatives are allowed, and are rounded half up
     * to QTY_DIGIT decimals: 2.345 with QTY_DIGIT 2 becomes 2.35, and 3 with QTY_DIGIT 0 stays 3.
     */
    @Override
    public void validate(DataSet dataSet, Column column, Variant variant) {
      if (!variant.isNull()) {
        if (!allowNegativeQty && variant.getBigDecimal().compareTo(BigDecimal.ZERO) < 0)
          throw new DataSetException(MessageFormat.format(DataModel
              .getDefault().getSentence(
                  "MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"), //$NON-NLS-1$
              DataModel.getDefault().getCaption("STL_DTL.QTY"), //$NON-NLS-1$
              0));
        variant.setBigDecimal(variant.getBigDecimal().setScale(
            dataSet.getBigDecimal("QTY_DIGIT").intValue(), //$NON-NLS-1$
            BigDecimal.ROUND_HALF_UP));
      }
    }

  }

  /**
   * 从数据采集器导入数据动作
   */
  private class DetailImportFromDcAction extends AbstractAction {

    /**
     * Imports counted codes from a data collector into the bulk lines on a separate thread. A
     * processing dialog lets the user retry, skip or stop after a record fails.
     */
    DetailImportFromDcAction() {
      super(DataModel.getDefault().getCaption("IMPORT"), null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON,
            new ImageIcon(
                getClass()
                    .getClassLoader()
                    .getResource(
                        "com/jalratro/workbench/resources/buttons/import.png"))); //$NON-NLS-1$
      }
      putValue(SHORT_DESCRIPTION,
          DataModel.getDefault().getCaption("IMPORT")); //$NON-NLS-1$
    }

    public void actionPerformed(ActionEvent e) {
      // An edited row is posted first, so the import starts from committed rows.
      if (detailDataSet.isEditing())
        detailDataSet.post();
      final boolean locAdopted = BoolStr.getBoolean(masterDataSet.getString("LOC_ADOPTED")); //$NON-NLS-1$
      final ObjectHolder stateHolder = new ObjectHolder();
      // stateHolder is shared with the dialog, and 0 means running. After a failure the loop waits
      // on it for 2 (retry), 3 (skip) or any other value (stop), which it records as 4.
      stateHolder.object = 0;
      final ProcessingDialog dialog = new ProcessingDialog();
      Thread t = new Thread(new Runnable() {

        @Override
        public void run() {
          String msg = null;
          try {
            // The device uploads a file, which is parsed with the format read from the configured
            // ".format" resource.
            String dataFile = DataCollectorFactory.getDevice(
                dataCollectorDevice).uploadFile();
            InputStream format = ResourceLocater.loadStream(dataCollectorFormatFile + ".format"); //$NON-NLS-1$
            FormattedData frmData = new FormattedData(format);
            format.close();
            FileInputStream fis = new FileInputStream(dataFile);
            frmData.load(fis);
            fis.close();
            final RecordSet data = frmData.getData();
            // With locations adopted, each record's location comes from its LOC_NUM field or, if
            // the format has none, from the location panel. With neither, the import stops before
            // any row is touched.
            if (locAdopted && data.getFormat().getField("LOC_NUM") == null && locationInputPanel.getLocationData() == null) //$NON-NLS-1$
              throw new Exception(messages.getString("MSG_LOC_NUM_IS_REQUIRED_IN_DATA_COLLECTOR")); //$NON-NLS-1$

            final VariantHolder msgvh = new VariantHolder();
            final VariantHolder rsvh = new VariantHolder();
            rsvh.value = new TransientRecordSet(); // 准备好几个 VariantHolder 以便重用
            final Box boxProxy = new RMIProxy(Consumer
                .getDefaultConsumer().getSession()).newStub(Box.class);
            final VariantHolder ridvh = new VariantHolder(); // 准备好几个 VariantHolder 以便重用
            // Box lookups fill slot 1 of this three-slot array with the box lines; the holders are
            // reused for every record.
            final TransientRecordSet[] keys = new TransientRecordSet[3];
            keys[1] = new TransientRecordSet();
            ridvh.value = keys;
            final DataRow lookup = locAdopted ? new DataRow(detailDataSet, new String[] { "PROD_CODE", "LOC_NUM" }) : new DataRow(detailDataSet, "PROD_CODE"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

            final int[] postedCount = new int[1];
            // Each record is handled on the event thread through invokeAndWait, because it edits
            // detailDataSet. The loop also stops once the state leaves 0.
            for (int i = 0; i < data.recordCount()
                && (Integer) stateHolder.object == 0; i++) { // 从已上载数据中导入记录
              final ObjectHolder doneHolder = new ObjectHolder();
              doneHolder.object = true;
              final Record record = data.getRecord(i);
              SwingUtilities.invokeAndWait(new Runnable() {

                @Override
                public void run() {
                  try {
                    String prodCode = record.getField("PROD_CODE").getString(); //$NON-NLS-1$
                    String locNum = null;
                    if (locAdopted)
                      if (data.getFormat().getField("LOC_NUM") != null) //$NON-NLS-1$
                        locNum = record.getField("LOC_NUM").getString(); //$NON-NLS-1$
                      else
                        locNum = locationInputPanel
                            .getLocationData().getField("LOC_NUM") //$NON-NLS-1$
                            .getString();
                    BigDecimal qty = record.getField("QTY") //$NON-NLS-1$
                        .getNumber();
                    boolean isBox = false;
                    RecordSet products = null;
                    // A code that matches the box rule and that the Box service finds is treated
                    // as a box and expands into its lines, each line's QTY multiplied by the
                    // counted quantity: 3 boxes with a line of QTY 12 add 36. Any other code is
                    // looked up as a product and adds the counted quantity.
                    if (boxCodePattern.matcher(prodCode).matches()
                        && boxProxy.get(prodCode, ridvh, msgvh)) { // 箱码
                      products = ((RecordSet[]) ridvh.value)[1];
                      isBox = true;
                    } else { // 产品码
                      if (!ProductHelper.getByNumber(
                          prodCode, false, null, rsvh, msgvh))
                        throw new Exception(
                            (String) msgvh.value);
                      products = (RecordSet) rsvh.value;
                    }
                    // postedCount skips lines of this record already posted before a failure, so a
                    // retry does not add them twice: if the third line of a box fails after two
                    // were posted, the retry starts at the third line.
                    for (int i = postedCount[0]; i < products
                        .recordCount(); i++) { // 通常只有一个记录，但当箱内产品为多个时有可能多个
                      Record product = products
                          .getRecord(i);
                      String p = product.getField(
                          "PROD_CODE").getString(); //$NON-NLS-1$
                      lookup.setString("PROD_CODE", p); //$NON-NLS-1$
                      if (locAdopted)
                        lookup.setString("LOC_NUM",	locNum); //$NON-NLS-1$ 
                      // A row with the same product, and location when adopted, is increased;
                      // otherwise a new row is inserted.
                      if (detailDataSet.locate(lookup, Locate.FIRST)) { // 累加数量记录
                        detailDataSet.editRow();
                        detailDataSet.setBigDecimal(
                            "QTY", //$NON-NLS-1$
                            detailDataSet
                                .getBigDecimal("QTY") //$NON-NLS-1$
                                .add(
                                    isBox ? product
                                        .getField(
                                            "QTY") //$NON-NLS-1$
                                        .getNumber()
                                        .multiply(
                                            qty)
                                        : qty));
                      } else { // 新增记录
                        detailDataSet.insertRow(false);
                        detailDataSet.setString(
                            "PROD_CODE", p); //$NON-NLS-1$
                        if (locAdopted)
                          detailDataSet.setString("LOC_NUM", locNum); //$NON-NLS-1$
                        detailDataSet
                            .setBigDecimal(
                                "QTY", //$NON-NLS-1$
                                isBox ? product
                                    .getField(
                                        "QTY") //$NON-NLS-1$
                                    .getNumber()
                                    .multiply(
                                        qty)
                                    : qty);
                      }
                      detailDataSet.post();
                      postedCount[0]++;
                    }
                  } catch (Exception e) {
                    // On failure the pending edit is cancelled, the message goes to the dialog,
                    // and the record is marked not done, so the thread then waits for the user's
                    // choice.
                    detailDataSet.cancel();
                    dialog.request(e.getMessage());
                    doneHolder.object = false;
                  }
                }

              });
              // A record handled in full resets postedCount for the next one.
              if ((Boolean) doneHolder.object) {
                postedCount[0] = 0;
                continue;
              }
              synchronized (stateHolder) {
                while ((Integer) stateHolder.object == 0) {
                  try {
                    stateHolder.wait();
                  } catch (InterruptedException e) {
                    break;
                  }
                }
                // Retry steps i back so the loop repeats this record with postedCount kept; skip
                // resets postedCount and moves on; any other answer, or an interrupt while
                // waiting, stops the import.
                if ((Integer) stateHolder.object == 2) { // 重试
                  stateHolder.object = 0;
                  i--;
                } else if ((Integer) stateHolder.object == 3) { // 跳过
                  stateHolder.object = 0;
                  postedCount[0] = 0;
                } else { // 中断
                  stateHolder.object = 4;
                  break;
                }
              }
            }
          } catch (Exception e) {
            // Failures other than an interruption are formatted into a message shown after the
            // dialog closes.
            if (!(e instanceof InterruptedException))
              msg = ExceptionFormat.format(e);
          }

          try {
            // Closing the dialog and re-navigating to the current row run on the event thread,
            // also after a failure.
            SwingUtilities.invokeAndWait(new Runnable() {

              @Override
              public void run() {
                dialog.close();
                detailDataSet.goToRow(detailDataSet.getRow());
              }

            });
          } catch (Exception e) {
          }

          if (msg != null) {
            final String m = msg;
            SwingUtilities.invokeLater(new Runnable() {

              @Override
              public void run() {
                JOptionPane.showMessageDialog(
                    StocktakeListFrame.this, m, getTitle(),
                    0);
              }

            });
          }
        }

      });
      // The dialog receives stateHolder and the thread; the user's choices reach the loop through
      // stateHolder.
      dialog.start(StocktakeListFrame.this, stateHolder, messages.getString("MSG_LOADING_FROM_DATA_COLLECTOR"), t); //$NON-NLS-1$
    }

  }

  /**
   * 展开明细复选框动作处理
   */
  private class DetailSpreadedCheckActionListener implements ActionListener {

    /**
     * Switches the bulk table between plain lines and the pivot over them. The current row is
     * posted first; if that fails, the check box is reverted and the error dispatched, leaving the
     * view unchanged.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
      try {
        detailTable.getDataSet().post();
      } catch (DataSetException ex) {
        spreadCheckBox
            .setSelected(!spreadCheckBox.isSelected());
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(
              new ExceptionEvent(detailDataSet, detailTable, ex));
          return;
        }
        throw ex;
      }

      // In spread mode the pivot is attached to detailDataSet and registered in detailTdDataSets;
      // leaving spread mode detaches it and removes the entry.
      if (spreadCheckBox.isSelected()) {
        detailTdDataSet.setDataSet(detailDataSet);
        detailTable.setDataSet(detailTdDataSet);
        detailTdDataSets.put(detailDataSet, detailTdDataSet);
      } else {
        detailTdDataSet.setDataSet(null);
        detailTable.setDataSet(detailDataSet);
        detailTdDataSets.remove(detailDataSet);
      }
      pssInfoPanel.setDetailVisible(spreadCheckBox
          .isSelected());

      // Re-navigating to the current row and refreshing both statuses updates the listeners and
      // actions for the table's new data set.
      detailTable.getDataSet().goToRow(
          detailTable.getDataSet().getRow());
      showRowStatus();
      showDetailStatus();
    }

  }

  /**
   * 明细表格dataset导航处理
   */
  private class DetailTdDataSetNavigationListener implements
      NavigationListener {

    /**
     * In spread mode the info panel follows the pivot's current row, and in UID mode the detail
     * status is refreshed on each move.
     */
    @Override
    public void navigated(NavigationEvent e) {
      if (spreadCheckBox.isSelected())
        sendDetailEvent();
      if (detailStatusShown)
        showDetailStatus();
    }

  }

}
