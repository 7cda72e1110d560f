/*
 * Runs a master-detail Swing form for box notes. The master row holds the warehouse, location, box
 * reason, box kind, related document and box, and three detail lists hold product lines, bxi rows
 * (class, color, edition and per-spec quantities) and UID rows. Edits go through column listeners
 * that look codes up on the server and fill dependent columns. A record picked in a dialog reaches
 * the matching change listener through shared Record fields such as inputRecord, bxiRecord or
 * locRecord, and the listener reads that field once and then clears it. prepareData loads code
 * tables and parameters, prepared binds them into the data sets, and showRowStatus and
 * showDetailStatus decide which tabs, fields and actions can be used. beforeSave folds the bxi
 * rows into the product lines, and runAction sends confirm, redo, abolish or pack to the server
 * for one or several selected notes.
 */
package com.jalratro.crosslink.logistics.box.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.ProductBxiInputListener;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputListener;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.ProductUIDDataSetRegister;
import com.jalratro.crosslink.assistant.client.ProductUIDDataSetValidator;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.client.SysPersonnelHelper;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.internalbusiness.order.intf.InternalContract;
import com.jalratro.crosslink.internalbusiness.order.intf.InternalReturnContract;
import com.jalratro.crosslink.logistics.box.intf.Box;
import com.jalratro.crosslink.logistics.box.intf.BoxNote;
import com.jalratro.crosslink.logistics.config.intf.BoxStandard;
import com.jalratro.crosslink.logistics.delivering.intf.GoodsDeliveryNote;
import com.jalratro.crosslink.logistics.document.client.LocationSelectDialog;
import com.jalratro.crosslink.logistics.document.intf.Location;
import com.jalratro.crosslink.logistics.document.intf.Warehouse;
import com.jalratro.crosslink.logistics.receiving.intf.GoodsReceiptNote;
import com.jalratro.crosslink.logistics.transfer.intf.TransferNote;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.EditionInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.purchase.order.intf.PurchaseReturnContract;
import com.jalratro.crosslink.sales.order.intf.SalesContract;
import com.jalratro.crosslink.sales.order.intf.VenderComplimentaryNote;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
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
import java.lang.reflect.Method;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import javax.swing.Action;

/**
 * Builds its own column sets in initComponents and overrides the MasterDetailFrame hooks, such as
 * showRowStatus, showDetailStatus, validateDetail and beforeSave, so that the inherited
 * masterDataSet, detailDataSet, detailTable and action maps follow box note rules.
 */
public class BoxNoteFrame extends MasterDetailFrame {
  private JPanel rowPanel;

  /**
   * Same object as attachDataSet, because both are assigned in one statement in initComponents.
   * filterCodes deletes rows from it, and since it backs the pick list of REL_DOC_TYPE_DESC, those
   * deletions narrow the related document types the combo offers.
   */
  private StorageDataSet attachmentDataSet;
  private JdbTextField codeField;
  private JLabel codeCaptionLabel;
  private JdbTextField brandField;
  private JLabel brandLabel;

  private JPanel basicFillerPanel;
  private JdbComboBox boxStdNameCombo;
  private JLabel boxStdNameLabel;
  private JdbTextField ledgerField;
  private JLabel bxnNumLabel;
  private JdbTextField bxnNumField;
  private JLabel docDateLabel;
  private JdbTextField docDateField;
  private JLabel boxRsnLabel;
  private JdbComboBox boxRsnCombo;
  private JdbComboBox typeComboBox;
  private JLabel typeLabel;
  private JdbTextField noField;
  private JLabel noLabel;
  private JdbButton actionButton;
  private JdbTextField warehNumField;
  private JPanel footerFillerPanel;
  private JdbLabel infoLabel;
  private JLabel footerTtlQtyLabel;
  private JPanel footerPanel;
  private JLabel footerLabel;
  private JLabel amountLabel;

  private JdbComboBox boxKindCombo;
  private JdbComboBox unitComboBox;
  private JLabel boxCodeLabel;
  private JdbTextField amountField;
  private ProductInputPanel productInputPanel;
  private ProductBxiInputPanel productBxiInputPanel;
  private JPanel bxiInputPanel;
  private JCheckBox bxiAssisInputCheckBox;
  private PssInfoPanel pssInfoPanel;
  private JPanel bottomPanel;
  private JCheckBox spreadCheckBox;
  private JCheckBox assisInputCheckBox;
  private JCheckBox assisInfoCheckBox;
  private JPanel detailPanel;
  private JPanel footerWestPanel;
  private JdbLabel createdLabel;
  private JdbLabel modifiedLabel;
  private JLabel createdCaptionLabel;
  private JdbLabel checkedLabel;
  private JLabel cancelledLabel;
  private JdbLabel approvedLabel;
  private JLabel approvedCaptionLabel;
  private JLabel editionLabel;
  private JdbTextField editionDescField;

  private JPanel summaryFillerPanel;
  private JPanel rightFillerPanel;
  private JPanel basicInfoPanel;
  private JLabel lineCountLabel;
  private JdbComboBox relDocTypeComboBox;
  private JdbButton locButton;
  private JdbTextField locNumField;
  private JPanel locNumPanel;
  private JLabel locNumLabel;
  private JPanel linePanel;
  private JdbButton bxiButton;
  private JdbTextField relDocNumField;
  private JLabel hyperlinkLabel;

  private JLabel prodNameLabel;
  private JLabel unitLabel;
  private JdbTextField prodNameField;
  private JdbTextField prodClsCodeField;
  private JLabel prodClsCodeLabel;
  private JdbTextField lengthField;
  private JLabel lengthLabel;
  private JLabel colorCodeLabel;
  private JdbTextField colorNameField;
  private JLabel colorNameLabel;
  private JdbTextField colorCodeField;
  private JLabel pageLabel;
  private JdbTextField descriptionTextField;
  private JLabel egnStrLabel;
  private JdbTextField serialField;
  private JLabel basicTtlQtyLabel;
  private JLabel deliveryLabel;
  private JdbTextField deliveryField;
  private JdbButton clearButton;
  private JdbTextField pckrNumField;
  private JPanel buttonPanel;
  private JLabel label;

  private StorageDataSet primaryStorageDataSet;

  private StorageDataSet secondaryStorageDataSet;
  private JLabel rowCountValueLabel;
  private JLabel codeLabel;
  private JPanel rowCountPanel;
  private JPanel sidePanel;
  private JdbTable uidTable;
  private TableScrollPane itemScrollPane;
  private JButton addButton;
  private JButton deleteButton;
  private JToolBar toolBar;
  private JPanel notePanel;
  private JPanel noteWrapperPanel;
  private JdbTextArea noteArea;
  private JScrollPane noteScrollPane;;
  private JMenuItem abolishMenuItem;
  private JMenuItem confirmMenuItem;
  private JMenuItem redoMenuItem;
  private JMenuItem confirmMenuItem2;
  /**
   * These code tables start empty. prepared fills them from the records that prepareData fetched,
   * and they back the pick lists that show descriptions for stored codes.
   */
  private StorageDataSet booleanDataSet;
  private StorageDataSet attachDataSet;
  private StorageDataSet boxReasonDataSet;
  private StorageDataSet boxKindDataSet;
  private StorageDataSet editionDataSet;
  private StorageDataSet satDataSet;
  private StorageDataSet dataSet;
  private StorageDataSet progressDataSet;
  private StorageDataSet colorDataSet;
  private StorageDataSet specDataSet;
  private StorageDataSet uidDataSet;
  private StorageDataSet boxStandardDataSet;
  /**
   * Spread view over detailDataSet. It is attached only while the spread check box is selected,
   * and it groups product lines by class, color and edition, with SPEC_NUM as the expanded key.
   */
  private TdDataSet detailTdDataSet;
  /**
   * Storage behind the bxi tab. The table shows it through auxTdDataSet, and changing the box code
   * or box kind empties it.
   */
  private StorageDataSet bxiDataSet;
  /**
   * Row view over bxiDataSet used by the bxi table, its actions and validateDetail. prepareData
   * keys its rows by class code, color, edition and EGN_STR, and beforeSave merges its quantities
   * into detailDataSet.
   */
  private TdDataSet auxTdDataSet;
  private JdbTable bxiTable;
  private TableScrollPane bxiScrollPane;
  private JButton bxiAddButton;
  private JButton bxiDeleteButton;
  private JButton bxiClearButton;
  private JToolBar bxiToolBar;
  private JPanel bxiPanel;
  private JLabel bxiLabel;
  private JLabel bxiCaptionLabel;
  private JPanel bxiHolderPanel;
  private JPanel panel;

  /**
   * F4-style picker for the detail COLOR_CODE column. Without a product class it lists product
   * colors. With a class it lists only that class's colors.
   */
  private class DetailDataSetColorCodeColumnCustomEditListener implements ColumnCustomEditListener {

    @Override
    public Variant customEdit(DataSet dataSet, Column column) {
      Variant result = new Variant(Variant.STRING);

      RecordSet recordSet;
      if (dataSet.isNull("PROD_CLS_ID")) {
        recordSet = ProductColorSelectDialog.select(BoxNoteFrame.this, null, false, false);
      } else {
        recordSet = ColorInProductSelectDialog.select(BoxNoteFrame.this, dataSet.getBigDecimal("PROD_CLS_ID"), false);
      }

      if (recordSet != null) {
        // Kept in classRecord so that the COLOR_ID change listener can use the picked class and
        // edition data instead of asking the server again. The COLOR_CODE pick list turns the code
        // into COLOR_ID.
        classRecord = recordSet.getRecord(0);
        result.setString(classRecord.getField("COLOR_CODE").getString());
        return result;
      }

      // A cancelled dialog returns null, which leaves the column value unchanged.
      return null;
    }
  }

  /**
   * Reacts to a new COLOR_ID on a detail or bxi row. It fills the product class when none is set
   * yet and sets the edition for single-edition classes.
   */
  private class DetailDataSetColorIdColumnChangeListener extends ColumnChangeAdapter {

    @Override
    public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
      if (adjusting) { // 不处理调整中的情况
        return;
      }
      // Runs only for a color typed or picked on its own. When inputRecord or bxiRecord is set,
      // the product code or class code listener is writing COLOR_ID itself and has already filled
      // these columns. A null color needs nothing.
      if (inputRecord == null && bxiRecord == null && !newValue.isNull()) {
        // No record from the color dialog, so the class must already be known: a missing
        // PROD_CLS_ID is reported against PROD_CLS_CODE, otherwise ProductColorHelper fetches the
        // class-and-color record.
        if (classRecord == null) {
          if (dataSet.isNull("PROD_CLS_ID")) {
            throw new ColumnRequiredException(dataSet.getColumn("PROD_CLS_CODE"));
          }
          VariantHolder classRSVH = new VariantHolder();
          VariantHolder msgVH = new VariantHolder();
          if (!ProductColorHelper.get(new Object[] { dataSet.getBigDecimal("PROD_CLS_ID"), newValue.getBigDecimal() }, classRSVH, msgVH)) {
            throw new RuntimeException((String) msgVH.value);
          }
          classRecord = ((RecordSet) classRSVH.value).getRecord(0);
        }
        try {
          // Class columns are copied only when the row has no class yet. A row that already names
          // a class keeps its own values.
          if (dataSet.isNull("PROD_CLS_ID")) {
            dataSet.setBigDecimal("PROD_CLS_ID", classRecord.getField("PROD_CLS_ID").getNumber());
            dataSet.setString("PROD_CLS_CODE", classRecord.getField("PROD_CLS_CODE").getString());
            dataSet.setString("PROD_NAME", classRecord.getField("PROD_NAME").getString());
            dataSet.setString("UID_ADOPTED", classRecord.getField("UID_ADOPTED").getString());
            dataSet.setString("SPEC_GRP_ID", classRecord.getField("SPEC_GRP_ID").getString());
            dataSet.setBigDecimal("QTY_DIGIT", classRecord.getField("QTY_DIGIT").getNumber());
          }

          // Edition is forced only when the class is not multi-edition, has an edition, and that
          // edition differs from the row's. For example, class edition "A" with row edition "B"
          // sets the row to "A", while a multi-edition class leaves it alone.
          String edition = null;
          if (!BoolStr.getBoolean(classRecord.getField("MULTI_EDITION").getString()) && !classRecord.getField("EDITION").isNull()
              && !classRecord.getField("EDITION").getString().equals(dataSet.getString("EDITION"))) {
            edition = classRecord.getField("EDITION").getString();
          }
          if (edition != null) {
            dataSet.setString("EDITION", edition);
          }
        } finally {
          // Always cleared, even on failure, so that a later edit never reuses this picked record.
          classRecord = null;
        }
      }
    }
  }

  /**
   * Resolves a typed or picked product class code on a detail or bxi row and fills the class
   * columns, the extended class columns, and the color and edition when the class has only one of
   * each.
   */
  private class DetailDataSetProdClsCodeColumnChangeListener extends ColumnChangeAdapter {

    @Override
    public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
      if (adjusting)
        return;

      // Skipped while inputRecord is set, because the product code listener writes PROD_CLS_CODE
      // itself. Skipped while classRecord is set, because the color listener fills the class.
      if (inputRecord == null && classRecord == null) {
        String newCode = newValue.getString();
        // An empty code clears everything that came from the class, including the extended
        // columns, color and edition.
        if (newCode.length() == 0) {
          dataSet.setAssignedNull("PROD_CLS_ID");
          dataSet.setAssignedNull("PROD_NAME");
          dataSet.setAssignedNull("UID_ADOPTED");
          dataSet.setAssignedNull("SPEC_GRP_ID");
          dataSet.setAssignedNull("QTY_DIGIT");

          DocProductClassColumnsExtender.clearExtendedColumnValues(columnFormula, (StorageDataSet) dataSet);

          dataSet.setAssignedNull("COLOR_ID");
          dataSet.setAssignedNull("EDITION");
        } else {
          // Reuses bxiRecord from the class dialog or the bxi input panel when its code equals the
          // typed one. Otherwise it looks the code up through ProductClassHelper.
          if (bxiRecord == null || !bxiRecord.getField("PROD_CLS_CODE").getString().equals(newCode)) {
            VariantHolder classRSVH = new VariantHolder();
            // ProductClassHelper.get is given an array of two record sets with only the first
            // allocated. The class record is read from slot 0.
            TransientRecordSet colorAndeditionRS[] = new TransientRecordSet[2];
            colorAndeditionRS[0] = new TransientRecordSet();
            classRSVH.value = colorAndeditionRS;
            VariantHolder msgVH = new VariantHolder();
            if (!ProductClassHelper.get(newCode, true, BoxNoteFrame.this, classRSVH, msgVH)) {
              throw new Exception((String) msgVH.value);
            }
            bxiRecord = ((RecordSet[]) classRSVH.value)[0].getRecord(0);
            // Replaces the typed text with the code as the server returns it, so the stored value
            // is the canonical one.
            newValue.setString(bxiRecord.getField("PROD_CLS_CODE").getString());
          }
          try {
            dataSet.setBigDecimal("PROD_CLS_ID", bxiRecord.getField("PROD_CLS_ID").getNumber());
            dataSet.setString("PROD_NAME", bxiRecord.getField("PROD_NAME").getString());
            dataSet.setString("UID_ADOPTED", bxiRecord.getField("UID_ADOPTED").getString());
            dataSet.setString("SPEC_GRP_ID", bxiRecord.getField("SPEC_GRP_ID").getString());
            dataSet.setBigDecimal("QTY_DIGIT", bxiRecord.getField("QTY_DIGIT").getNumber());

            DocProductClassColumnsExtender.fillInExtendedColumnValues(columnFormula, (StorageDataSet) dataSet, bxiRecord);

            BigDecimal colorId = null;
            // Color and edition are filled only for classes that are not multi-color or
            // multi-edition and carry a value. Otherwise the user picks them.
            if (!BoolStr.getBoolean(bxiRecord.getField("MULTI_COLOR").getString()) && !bxiRecord.getField("COLOR_ID").isNull()) {
              colorId = bxiRecord.getField("COLOR_ID").getNumber();
            }
            String edition = null;
            if (!BoolStr.getBoolean(bxiRecord.getField("MULTI_EDITION").getString()) && !bxiRecord.getField("EDITION").isNull()) {
              edition = bxiRecord.getField("EDITION").getString();
            }
            if (colorId != null) {
              dataSet.setBigDecimal("COLOR_ID", colorId);
            }
            if (edition != null) {
              dataSet.setString("EDITION", edition);
            }
          } finally {
            // Cleared in finally so that one lookup result serves exactly one change.
            bxiRecord = null;
          }
        }
      }
    }
  }

  /**
   * Edition picker. It needs a product class and offers only that class's editions.
   */
  private class DetailDataSetEditionColumnCustomEditListener implements ColumnCustomEditListener {

    @Override
    public Variant customEdit(DataSet dataSet, Column column) {
      // Without a class there is nothing to choose from, so the edit is refused by returning null.
      if (dataSet.isNull("PROD_CLS_ID")) {
        return null;
      }

      RecordSet recordSet = EditionInProductSelectDialog.select(BoxNoteFrame.this, dataSet.getBigDecimal("PROD_CLS_ID"), false);
      if (recordSet != null) {
        editRecord = recordSet.getRecord(0);

        Variant result = new Variant(Variant.STRING);
        result.setString(editRecord.getField("EDITION").getString());
        return result;
      }
      return null;
    }
  }

  /**
   * Bxi rows resolve their keys with the same rule as the spread product lines, by calling
   * detailTdDataSet's listener with auxTdDataSet. That rule writes PROD_CODE into bxiDataSet.
   */
  private class BxiTdDataSetTdKeysValidateListener implements TdKeysValidateListener {

    @Override
    public void validate(TdDataSet tdDataSet, ReadWriteRow row) {
      detailTdDataSet.getKeysValidateListener().validate(tdDataSet, row);
    }
  }

  /**
   * Fills display values for each row loaded into auxTdDataSet.
   */
  private class BxiTdDataSetLoadRowListener implements LoadRowListener {

    @Override
    public void loadRow(int rowIndex, ReadWriteRow loadedRow) {
      try {
        // Looks up COLOR_CODE for the row's COLOR_ID. Any failure is swallowed and the row loads
        // without the code.
        loadedRow.setString("COLOR_CODE", ColorHelper.getByColorId(loadedRow.getBigDecimal("COLOR_ID")).getField("COLOR_CODE").getString());
      } catch (Exception e) {
      }

      // Spreads the stored EGN_STR into the QTY columns so that the row shows its per-spec
      // quantities.
      SpecHelper.fillInEigenString(loadedRow.getString("EGN_STR"), loadedRow, "QTY", true);
    }
  }

  /**
   * Because the detail listener writes through the dataSet it is given, bxi rows get their class
   * columns filled by the same code and share the same bxiRecord and inputRecord caches.
   */
  private class BxiDataSetProdClsCodeColumnChangeListener extends ColumnChangeAdapter {

    @Override
    public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
      // 交给明细数据集的同名列处理
      detailDataSet.getColumn("PROD_CLS_CODE").getColumnChangeListener().validate(dataSet, column, newValue);
    }
  }

  /**
   * Uses the detail class code picker, so bxiRecord is set for the bxi change listener in the same
   * way.
   */
  private class BxiDataSetProdClsCodeColumnCustomEditListener implements ColumnCustomEditListener {

    @Override
    public Variant customEdit(DataSet dataSet, Column column) {
      return detailDataSet.getColumn("PROD_CLS_CODE").getColumnCustomEditListener().customEdit(dataSet, column);
    }
  }

  /**
   * Applies the detail color rule to bxi rows, including class filling and single-edition
   * defaulting.
   */
  private class BxiDataSetColorIdColumnChangeListener extends ColumnChangeAdapter {

    @Override
    public void validate(DataSet dataSet, Column column, Variant newValue) throws DataSetException, Exception {
      detailDataSet.getColumn("COLOR_ID").getColumnChangeListener().validate(dataSet, column, newValue);
    }
  }

  /**
   * Rounds a bxi quantity half up to the class's QTY_DIGIT decimals. For example, 2.5 with
   * QTY_DIGIT 0 becomes 3, and 2.45 with QTY_DIGIT 1 becomes 2.5.
   */
  private class BxiDataSetQtyColumnChangeListener extends ColumnChangeAdapter {

    @Override
    public void validate(DataSet dataSet, Column column, Variant newValue) {
      if (!newValue.isNull()) {
        newValue.setBigDecimal(newValue.getBigDecimal().setScale(dataSet.getBigDecimal("QTY_DIGIT").intValue(), BigDecimal.ROUND_HALF_UP));
      }
    }
  }

  /**
   * Sets tabs, workflow actions and master fields from the current note, or from every selected
   * note when several are selected.
   */
  @Override
  protected void showRowStatus() {
    // The bxi tab is usable only for box kinds AA and BA. If it is showing when it gets disabled,
    // the view switches to the product lines tab first.
    boolean bxiEnabled = masterDataSet.getString("BOX_KIND")
        .equals("AA")
        || masterDataSet.getString("BOX_KIND").equals("BA");

    if (!bxiEnabled && detailPane.getSelectedComponent() == bxiPanel)
      detailPane.setSelectedComponent(detailPanel);

    detailPane.setEnabledAt(detailPane.indexOfComponent(bxiPanel),
        bxiEnabled);

    String progress = masterDataSet.getString("PROGRESS");
    String boxProg = masterDataSet.getString("BOX_PROG");
    boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
    boolean locAdopted = BoolStr.getBoolean(masterDataSet.getString("LOC_ADOPTED"));

    cancelledLabel.setVisible(cancelled);

    boolean confirmEnabled = false;
    boolean redoEnabled = false;
    boolean abolishEnabled = false;
    boolean packEnabled = false;
    VariantHolder failureMessage = new VariantHolder();
    BigDecimal warehId = masterDataSet.getBigDecimal("WAREH_ID");

    // Actions are computed only when nothing is unsaved. With unsaved edits all four flags stay
    // false.
    if (!isModified())
      if (listTable.getSelectedRowCount() > 1) {
        // Stepping through the selected rows fires no data set events while masterLoading is true.
        // The finally block restores the current row, the events and the old flag.
        boolean lastMasterLoading = masterLoading;
                
        masterLoading = true;
        masterDataSet.enableDataSetEvents(false);

        int row = masterDataSet.getRow();

        try {
          int[] rows = listTable.getSelectedRows();

          // Each flag starts true and is ANDed over the selected notes, so one failing note
          // disables the action for the whole selection.
          confirmEnabled = redoEnabled = abolishEnabled = packEnabled = true;

          for (int i = 0; i < rows.length; i++) {
            masterDataSet.goToRow(rows[i]);
                        
            BigDecimal checkWarehId = masterDataSet.getBigDecimal("WAREH_ID");
            String checkProgress = masterDataSet.getString("PROGRESS");
            boolean checkCancelled = BoolStr.getBoolean(masterDataSet
                .getString("CANCELLED"));

            // Confirm needs progress PG, a note that is not cancelled, and the BOX_NOTE_CONFIRM
            // privilege for that note's warehouse.
            confirmEnabled = confirmEnabled
                && (checkProgress.equals("PG") && !checkCancelled && SysUserPaHelper
                    .validate(null, "BOX_NOTE_CONFIRM",
                        checkWarehId, failureMessage));
            // Redo needs progress CN, a note that is not cancelled, and BOX_NOTE_REDO for the
            // warehouse.
            redoEnabled = redoEnabled
                && (checkProgress.equals("CN") && !checkCancelled && SysUserPaHelper
                    .validate(null,
                        "BOX_NOTE_REDO", checkWarehId,
                        failureMessage));
            // Abolish needs a note that is not cancelled, in progress PG or CN, with
            // BOX_NOTE_ABOLISH.
            abolishEnabled = abolishEnabled
                && (!checkCancelled && (checkProgress.equals("PG") || checkProgress
                    .equals("CN")) && SysUserPaHelper.validate(
                    null, "BOX_NOTE_ABOLISH", checkWarehId,
                    failureMessage));
            // Pack needs progress CN, a note that is not cancelled, box reason L and
            // BOX_NOTE_PACK. BOX_RSN is read from the row the loop has just moved to.
            packEnabled = packEnabled
                && (checkProgress.equals("CN")
                    && !checkCancelled
                    && masterDataSet.getString("BOX_RSN").equals("L") && SysUserPaHelper.validate(
                    null, "BOX_NOTE_PACK", checkWarehId,
                    failureMessage));
          }
        } finally {
          // Returns to the row the user was on before the loop.
          masterDataSet.goToRow(row);
          masterDataSet.enableDataSetEvents(true);
          masterLoading = lastMasterLoading;
        }
      } else {
        // With one row selected, the same four rules are applied to the current note only.
        confirmEnabled = progress.equals("PG")
            && !cancelled
            && SysUserPaHelper.validate(null, "BOX_NOTE_CONFIRM",
                warehId, failureMessage);
        redoEnabled = progress.equals("CN")
            && !cancelled
            && SysUserPaHelper.validate(null, "BOX_NOTE_REDO",
                warehId, failureMessage);
        abolishEnabled = !cancelled
            && (progress.equals("PG") || progress.equals("CN"))
            && SysUserPaHelper.validate(null, "BOX_NOTE_ABOLISH",
                warehId, failureMessage);
        packEnabled = progress.equals("CN")
            && !cancelled
            && masterDataSet.getString("BOX_RSN").equals("L")
            && SysUserPaHelper.validate(null, "BOX_NOTE_PACK",
                warehId, failureMessage);
      }
    // Each action is toggled and then toggled back, so it ends up enabled exactly when its
    // computed flag is true.
    confirmAction.setEnabled(confirmEnabled = !confirmEnabled);
    confirmAction.setEnabled(confirmEnabled = !confirmEnabled);
    redoAction.setEnabled(redoEnabled = !redoEnabled);
    redoAction.setEnabled(redoEnabled = !redoEnabled);
    abolishAction.setEnabled(abolishEnabled = !abolishEnabled);
    abolishAction.setEnabled(abolishEnabled = !abolishEnabled);
    packAction.setEnabled(packEnabled = !packEnabled);
    packAction.setEnabled(packEnabled = !packEnabled);

    // The location field and its find button are usable only when the warehouse adopts locations.
    locButton.setEnabled(locAdopted);
    locNumField.setEnabled(locAdopted);
        
    // The box standard can be changed while no box has been read, which gives an empty BOX_PROG,
    // or while the box is still in progress PG.
    boxStdNameCombo.setEnabled(boxProg.length() == 0
        || boxProg.equals("PG"));
		
    // While bit value 4 of the master status is clear, the box kind combo and the box code field
    // are locked.
    if ((masterDataSet.getStatus() & 4) == 0) {
      boxKindCombo.setEnabled(false);
      amountField.setEditable(false);
    }
		
    // The packer number stays editable only if it already is and the BOX_NOTE_PACKER_EDITABLE
    // parameter allows it. The find button follows the same flag.
    boolean pckrNumEditable = pckrNumField.isEditable() && editAllowed;
    pckrNumField.setEditable(pckrNumEditable);
    clearButton.setEnabled(pckrNumEditable);
		
    // The UID tab is enabled by the warehouse's UID_ENABLED value. If it is showing when it gets
    // disabled, the view moves to the product lines tab.
    boolean uidEnabled = BoolStr.getBoolean(masterDataSet
        .getString("UID_ENABLED"));
		
    if (!uidEnabled && detailPane.getSelectedComponent() == rowPanel)
      detailPane.setSelectedComponent(detailPanel);
		
    detailPane.setEnabledAt(detailPane.indexOfComponent(rowPanel),
        uidEnabled);
  }

  /**
   * Adds several products at once from the product dialog. Each product becomes a line with
   * quantity 1.
   */
  protected void detailBatch() {
    RecordSet recordSet;

    if ((recordSet = ProductSelectDialog.select(BoxNoteFrame.this, null,
        true, false)) != null) {
      // An untouched new line, still without PROD_ID, is cancelled rather than posted, so it does
      // not fail required-field checks. Any other pending edit is posted first.
      if (detailDataSet.isEditingNewRow()
          && detailDataSet.isNull("PROD_ID"))
        detailDataSet.cancel();
      else
        detailDataSet.post();

      for (int i = 0; i < recordSet.recordCount(); i++) {
        // Setting inputRecord before PROD_CODE lets the product code listener take the selected
        // record instead of looking the code up again.
        inputRecord = recordSet.getRecord(i);

        detailDataSet.insertRow(false);
        detailDataSet.setString("PROD_CODE", inputRecord.getField(
            "PROD_CODE").getString());
        detailDataSet.setBigDecimal("QTY", new BigDecimal(1));
        detailDataSet.post();
      }
    }
  }

  /**
   * Decides which of the three detail lists may be edited.
   */
  @Override
  protected void showDetailStatus() {
    boolean uidAdopted;
    boolean uidEnabled;
    boolean detailEnabled;
    boolean bxiEditable;
        
    // For example, UID_ADOPTED true with no registered box gives UID editing only. Kind AA, no
    // UID, and an empty box code give bxi editing only. A box code with BOX_PROG CN counts as
    // registered and locks all three.
    uidAdopted = BoolStr.getBoolean(masterDataSet
        .getString("UID_ADOPTED"));

    boolean bxiKind = masterDataSet.getString("BOX_KIND")
        .equals("AA") || masterDataSet.getString("BOX_KIND")
        .equals("BA");

    // A box counts as registered when a box code is set and its progress is anything but PG.
    boolean bxiRegistered = masterDataSet.getString("BOX_CODE").length() > 0
        && !masterDataSet.getString("BOX_PROG").equals("PG");

    uidEnabled = uidAdopted && !bxiRegistered;
    bxiEditable = !uidEnabled && bxiKind && !bxiRegistered;
    detailEnabled = !uidEnabled && !bxiKind && !bxiRegistered;
    // detailEditables tells super.showDetailStatus which data sets it may open for editing. It
    // must be filled before that call.
    detailEditables.put(detailDataSet, detailEnabled);
    detailEditables.put(bxiDataSet, bxiEditable);
    detailEditables.put(uidDataSet, uidEnabled);
    super.showDetailStatus();
    // In UID mode the product input panel accepts UID scans only.
    productInputPanel.setUIDOpen(uidEnabled);
    productInputPanel.setUIDOnly(uidEnabled);
        
    // When lines are produced by UID entry, the plain line list stays read-only, but deleting and
    // clearing are re-enabled so that scanned items can be removed.
    if (uidEnabled && !detailEnabled
        && detailTable.getDataSet().getRowCount() > 0
        && masterDataSet.isEnableUpdate()) {
      detailDeleteAction.setEnabled(true);
      detailClearAction.setEnabled(true);
    }
  }

  /**
   * Registers a print of this note with DocPrintHelper before a report runs. A refusal raises the
   * server's message and stops the print.
   */
  protected void prepareReport() {
    VariantHolder failureMessage = new VariantHolder();

    if (!DocPrintHelper.register(
        "BXN",
        masterDataSet.getBigDecimal("UNIT_ID"),
        masterDataSet.getString("BXN_NUM"),
        failureMessage))
      throw new RuntimeException((String) failureMessage.value);
  }

  /**
   * The report's detailIndex property is 1-based into detailDataSets, which holds the base class's
   * entries followed by auxTdDataSet and uidDataSet as added in linkDetailDataSets.
   */
  protected Object buildReportDataSource(String reportName) {
    return detailDataSets.get(Integer.parseInt(
        ReportBuilder.getProperty("BXN", reportName, "detailIndex"))
        - 1);
  }

  /**
   * Required master fields beyond the base checks. Each failure names the column and the field
   * that should get focus.
   */
  @Override
  protected void validateMaster(ReadWriteRow row, ReadRow oldRow)
      throws Exception {
    super.validateMaster(row, oldRow);
        
    if (row.getString("WAREH_NUM").length() == 0)
      throw new ColumnRequiredException(row.getColumn("WAREH_NUM"),
          warehNumField);
        
    if (row.getString("BOX_RSN").length() == 0)
      throw new ColumnRequiredException(row.getColumn("BOX_RSN"),
          boxRsnCombo);
        
    if (row.getString("BOX_KIND").length() == 0)
      throw new ColumnRequiredException(row.getColumn("BOX_KIND"),
          boxKindCombo);
        
    // A location number is required only when the warehouse adopts locations.
    if (BoolStr.getBoolean(row.getString("LOC_ADOPTED"))
        && row.getString("LOC_NUM").length() == 0)
      throw new ColumnRequiredException(row.getColumn("LOC_NUM"),
          locNumField);
		
    // Once a related document type is chosen, its number becomes required.
    if (row.getString("REL_DOC_TYPE").length() != 0
        && row.getString("REL_DOC_NUM").length() == 0)
      throw new ColumnRequiredException(row.getColumn("REL_DOC_NUM"),
          relDocNumField);
  }

  /**
   * Checks and completes a line before it is posted. Product lines and bxi rows have different
   * rules.
   */
  protected void validateDetail(DataSet dataSet, ReadWriteRow row,
      ReadRow oldRow) throws Exception {
    if (dataSet == detailDataSet) {
      if (row.getString("PROD_CODE").length() == 0) {
        // Switches to the product lines tab so that the error points at a visible table.
        if (detailPane.getSelectedComponent() != detailPanel)
          detailPane.setSelectedComponent(detailPanel);
                
        throw new ColumnRequiredException(row.getColumn("PROD_CODE"),
            detailTable);
      }
            
      if (row.isNull("QTY")) {
        if (detailPane.getSelectedComponent() != detailPanel)
          detailPane.setSelectedComponent(detailPanel);
                
        throw new ColumnRequiredException(row.getColumn("QTY"),
            detailTable);
      }
            
      if (row.isNull("LINE_NUM") || dataSet.isEditingNewRow())
        row.setBigDecimal("LINE_NUM", dataSet.getBigDecimal(
            "MAX_LINE_NUM").add(BigDecimal.ONE));
            
      // ROW_NUM is set only once, from MAX_ROW_NUM plus one, so an edited line keeps its original
      // row number.
      if (row.isNull("ROW_NUM"))
        row.setBigDecimal("ROW_NUM", dataSet.getBigDecimal(
            "MAX_ROW_NUM").add(BigDecimal.ONE));
    } else if (dataSet == auxTdDataSet) {
      if (row.getString("PROD_CLS_CODE").length() == 0)
        throw new ColumnRequiredException(row
            .getColumn("PROD_CLS_CODE"), bxiTable);
            
      if (row.isNull("COLOR_ID"))
        throw new ColumnRequiredException(row.getColumn("COLOR_CODE"),
            bxiTable);
            
      // enabled holds the FREE_PRODUCT_BXI_ENABLED parameter. While it is off, every bxi row must
      // name a SAT.
      if (!enabled && row.isNull("SAT_ID"))
        throw new ColumnRequiredException(row.getColumn("SAT_NUM"),
            bxiTable);
            
      // With a SAT, the stored EGN_STR is used after stripEigenStringOwner. Without one, the
      // string is computed from SPEC_GRP_ID and the row's QTY columns.
      String eigenString = (row.isNull("SAT_ID") ? SpecHelper
          .calculateEigenString(row, "SPEC_GRP_ID", "QTY")
          : SpecHelper.stripEigenStringOwner(row
              .getString("EGN_STR")));
            
      if (eigenString.length() == 0)
        throw new ColumnRequiredException(row.getColumn("EGN_STR"),
            bxiTable);

      // UNIT_QTY is copied from QTY$SUM. Rows without a SAT then have that total checked by
      // checkFreeBxi.
      row.setBigDecimal("UNIT_QTY", row.getBigDecimal("QTY$SUM"));

      if (row.isNull("SAT_ID")) {
        SpecHelper.checkFreeBxi(row.getBigDecimal("UNIT_QTY"));
      }

      // Stores the eigen string that was just checked, so that the row key includes it.
      row.setString("EGN_STR", eigenString);
    }
        
    // Refreshes editability, because a posted line can change the row counts that the delete and
    // clear actions depend on.
    showDetailStatus();
  }

  // Keeps only the attachment codes that fit the given related document type.
  private void filterCodes(String relDocType) {
    int count;

    // reset puts back the codes that an earlier call deleted, so that each call filters the full
    // loaded list. count is read once because deleteRow moves the cursor to the next row.
    attachmentDataSet.reset();
    count = attachmentDataSet.rowCount();
    attachmentDataSet.first();
        
    // deleteRow already moves to the following row, so next is called only when a row is kept. For
    // any reason other than L, R or D the loop never moves, and no code is removed.
    for (int i = 0; i < count; i++) {
      String attaCode = attachmentDataSet.getString("CODE");

      // Reason L keeps the sales, purchase return, complimentary, internal contract, internal
      // return and transfer types.
      if (relDocType.equals("L")) {
        if (!attaCode.equals("SLC") && !attaCode.equals("PRC")
            && !attaCode.equals("CPR") && !attaCode.equals("IBC")
            && !attaCode.equals("IRC") && !attaCode.equals("TFN"))
          attachmentDataSet.deleteRow();
        else
          attachmentDataSet.next();
      } else if (relDocType.equals("R")) {
        // Reason R keeps only GRN, and reason D keeps only GDN, which matches the type the box
        // reason listener assigns.
        if (!attaCode.equals("GRN"))
          attachmentDataSet.deleteRow();
        else
          attachmentDataSet.next();
      } else if (relDocType.equals("D")) {
        if (!attaCode.equals("GDN"))
          attachmentDataSet.deleteRow();
        else
          attachmentDataSet.next();
      }
    }
  }

  /**
   * Brings the master's box fields in line with the box kind just before saving. It always returns
   * true, so saving goes on.
   */
  protected boolean beforeSave() {
    boolean bxiEnabled = masterDataSet.getString("BOX_KIND")
        .equals("AA")
        || masterDataSet.getString("BOX_KIND").equals("BA");

    // For kinds AA and BA the product lines are rebuilt from the bxi rows. For other kinds the box
    // header fields are cleared.
    if (bxiEnabled) {
      boolean originalBxiEnabled = true;

      // When status bit value 2 is set, the row as it was before editing is read, to tell whether
      // it was already of a bxi kind.
      if ((masterDataSet.getStatus() & 2) != 0) {
        DataRow originalMaster = new DataRow(masterDataSet);

        masterDataSet.getOriginalRow(masterDataSet, originalMaster);

        originalBxiEnabled = originalMaster.getString("BOX_KIND")
            .equals("AA")
            || originalMaster.getString("BOX_KIND").equals("BA");
      }

      // If the kind was a bxi kind before, reset discards pending line edits and the merge works
      // on the stored lines. Otherwise the lines entered under the earlier kind are deleted.
      if (originalBxiEnabled)
        detailDataSet.reset();
      else
        detailDataSet.deleteAllRows();

      // Merges the bxi rows into detailDataSet using the QTY value column, the PROD_CLS_ID,
      // COLOR_ID, SPEC_ID and EDITION key columns, and PROD_ID and PROD_CODE, so that saved
      // product lines carry the bxi quantities.
      DataSetHelper.mergeTdDeltaToDataSet(
          auxTdDataSet,
          new String[] { "QTY" },
          new String[1],
          detailDataSet,
          new String[] { "PROD_CLS_ID", "COLOR_ID", "SPEC_ID",
              "EDITION" }, new String[] { "PROD_ID",
              "PROD_CODE" }, new String[] { "QTY" });
      // The box header takes its SAT, eigen string, class, edition and color from whichever
      // auxTdDataSet row is current.
      masterDataSet.setString("EGN_STR", auxTdDataSet
          .getString("EGN_STR"));
      masterDataSet.setBigDecimal("SAT_ID", auxTdDataSet
          .getBigDecimal("SAT_ID"));
      masterDataSet.setString("SAT_NUM", auxTdDataSet
          .getString("SAT_NUM"));
      masterDataSet.setBigDecimal("PROD_CLS_ID", auxTdDataSet
          .getBigDecimal("PROD_CLS_ID"));
      masterDataSet.setString("PROD_CLS_CODE", auxTdDataSet
          .getString("PROD_CLS_CODE"));
      masterDataSet.setString("PROD_NAME", auxTdDataSet
          .getString("PROD_NAME"));
      masterDataSet.setString("UID_ADOPTED", auxTdDataSet
          .getString("UID_ADOPTED"));
      masterDataSet.setString("EDITION", auxTdDataSet
          .getString("EDITION"));
      masterDataSet.setBigDecimal("COLOR_ID", auxTdDataSet
          .getBigDecimal("COLOR_ID"));
    } else {
      masterDataSet.setAssignedNull("EGN_STR");
      masterDataSet.setAssignedNull("SAT_ID");
      masterDataSet.setAssignedNull("SAT_NUM");
      masterDataSet.setAssignedNull("PROD_CLS_ID");
      masterDataSet.setAssignedNull("PROD_CLS_CODE");
      masterDataSet.setAssignedNull("PROD_NAME");
      masterDataSet.setAssignedNull("COLOR_ID");
      masterDataSet.setAssignedNull("PROD_ID");
      masterDataSet.setAssignedNull("EDITION");
    }
    // BXI_ENABLED is saved as the box-kind test, which the box code listener later compares with a
    // box's own flag.
    masterDataSet.setString("BXI_ENABLED", BoolStr.getString(bxiEnabled));
    // Posts the master so that these derived values are part of the save.
    masterDataSet.post();
    return true;
  }
  private JPanel bxiSouthPanel;
  private JLabel bxiCountLabel;
  private JdbTextField bxiCountField;
  private JPanel controlPanel;
  private JPanel controlInfoPanel;
  /**
   * Warehouse unit record picked in the warehouse dialog. The warehouse listener reuses it when
   * the number matches, and then clears it.
   */
  private Record masterRecord = null;
  /**
   * Location record from the location dialog, consumed by the location number listener.
   */
  private Record locRecord = null;
  /**
   * Product class record from the class dialog or the bxi input panel. The class code listener
   * reads it, and while it is set the color listener stands back.
   */
  private Record bxiRecord = null;
  /**
   * Personnel record from the packer dialog, consumed by the packer number listener.
   */
  private Record personnelRecord = null;
  /**
   * Product record from the product dialog, a batch add or the input panel. The product code
   * listener reads and clears it, and while it is set the class code and color listeners skip
   * their own lookups.
   */
  private Record inputRecord = null;
  /**
   * Class-and-color record from the color dialog or a server lookup, used and cleared by the
   * COLOR_ID listener.
   */
  private Record classRecord = null;
  private Record editRecord = null;
  /**
   * Header of the related document while its number is validated. It is cleared when the check
   * ends.
   */
  private Record relDocRecord = null;
  /**
   * Lines of the related document loaded by the REL_DOC_NUM listener. checkQtyAgainstSource checks
   * products and quantities against it, and afterNavigate clears it.
   */
  private RecordSet recordSet = null;

  /**
   * Validates a related document number. It loads the document from the server for its type,
   * checks its state, copies its unit, and keeps its lines for the quantity checks.
   */
  private class MasterDataSetRelDocNumColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column,
                         Variant newValue) throws Exception {
      // An empty number clears the related unit and drops the lines, which turns off
      // checkQtyAgainstSource.
      if (newValue.toString().length() == 0) {
        dataSet.setAssignedNull("REL_DOC_UNIT_ID");
        dataSet.setAssignedNull("REL_DOC_UNIT_CODE");
        dataSet.setAssignedNull("REL_DOC_UNIT_NAME");
        recordSet = null;
      }
      else {
        // Warehouse and document type are needed first. The matching field gets focus before the
        // error is raised.
        if (dataSet.getString("WAREH_NUM").length() == 0) {
          warehNumField.requestFocusInWindow();
          throw new Exception(MessageFormat.format(
              DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
              DataModel.getDefault().getCaption("WAREH.WAREH_NUM")));
        }
        String relDocType = dataSet.getString("REL_DOC_TYPE");
        if (relDocType.length() == 0) {
          relDocTypeComboBox.requestFocusInWindow();
          throw new Exception(MessageFormat.format(
              DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
              DataModel.getDefault().getCaption("BXN.REL_DOC_TYPE")));
        }
        // Work happens only when the number really changes. The product lines and bxi rows are
        // then emptied, because they were entered against the old document.
        if (! dataSet.getString("REL_DOC_NUM").
            equals(newValue.toString())) {
          detailDataSet.deleteAllRows();
          bxiDataSet.deleteAllRows();
          VariantHolder keyValuesHolder = new VariantHolder();
          keyValuesHolder.value = new TransientRecordSet();
          // Every document is looked up by this note's UNIT_ID and the typed number.
          Object[] keys = {dataSet.getBigDecimal("UNIT_ID"),
                           newValue.toString()};
          VariantHolder exceptionHolder = new VariantHolder();
          try {
            if (relDocType.equals("GDN")) {
              GoodsDeliveryNote gdn =
                  new RMIProxy(Consumer.
                  getDefaultConsumer().getSession()).newStub(GoodsDeliveryNote.
                  class);
              // Slots 0 and 1 are allocated for the header and its lines, and the server fills
              // them. Other types in this chain pass an array of three with the same two slots
              // filled.
              TransientRecordSet[] detailRecordSets = new TransientRecordSet[4];
              detailRecordSets[0] = new TransientRecordSet();
              detailRecordSets[1] = new TransientRecordSet();
              keyValuesHolder.value = detailRecordSets;
              if (! gdn.get(keys, keyValuesHolder, exceptionHolder)) {
                throw new Exception( (String) exceptionHolder.value);
              }
              // Record 0 of slot 0 is the header, and slot 1 holds the lines kept in recordSet.
              relDocRecord = ((RecordSet[]) keyValuesHolder.value)[0].getRecord(0);
              recordSet = ((RecordSet[]) keyValuesHolder.value)[1];
              // A delivery note must be in progress FI, not cancelled, and on this note's
              // warehouse. Otherwise it is reported as not valid.
              if (! (relDocRecord.getField("PROGRESS").toString().equals("FI")
                     &&
                     ! relDocRecord.getField("CANCELLED").toString().
                     equals("T")) ||
                  ! relDocRecord.getField("WAREH_ID").getNumber().
                  equals(dataSet.getBigDecimal("WAREH_ID")))
                throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(
                                                                "MSG_DOC_IS_NOT_VALID"),
                              DataModel.getDefault().getCaption("GDN"),
                              newValue.toString()));
              // The related unit is copied so that a double-click on the label can check ownership
              // before opening the document.
              masterDataSet.setBigDecimal("REL_DOC_UNIT_ID",
                                          relDocRecord.getField("UNIT_ID").
                                          getNumber());
              masterDataSet.setString("REL_DOC_UNIT_CODE",
                                      relDocRecord.getField("UNIT_CODE").
                                      getString());
              masterDataSet.setString("REL_DOC_UNIT_NAME",
                                      relDocRecord.getField("UNIT_NAME").
                                      getString());
            } else if (relDocType.equals("GRN")) {
              GoodsReceiptNote grn = new RMIProxy(Consumer.
                  getDefaultConsumer().getSession()).newStub(GoodsReceiptNote.
                  class);
              TransientRecordSet[] detailRecordSets = new TransientRecordSet[4];
              detailRecordSets[0] = new TransientRecordSet();
              detailRecordSets[1] = new TransientRecordSet();
              keyValuesHolder.value = detailRecordSets;
              if (! grn.get(keys, keyValuesHolder, exceptionHolder)) {
                throw new Exception( (String) exceptionHolder.value);
              }
              relDocRecord = ((RecordSet[]) keyValuesHolder.value)[0].getRecord(0);
              recordSet = ((RecordSet[]) keyValuesHolder.value)[1];
              // A receipt note must be in progress TI, not cancelled, and on the same warehouse.
              if (! (relDocRecord.getField("PROGRESS").toString().equals("TI")
                     &&
                     ! relDocRecord.getField("CANCELLED").toString().
                     equals("T")) ||
                  ! relDocRecord.getField("WAREH_ID").getNumber().
                  equals(dataSet.getBigDecimal("WAREH_ID")))
                throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(
                                                                "MSG_DOC_IS_NOT_VALID"),
                              DataModel.getDefault().getCaption("GRN"),
                              newValue.toString()));
              masterDataSet.setBigDecimal("REL_DOC_UNIT_ID",
                                          relDocRecord.getField("UNIT_ID").
                                          getNumber());
              masterDataSet.setString("REL_DOC_UNIT_CODE",
                                      relDocRecord.getField("UNIT_CODE").
                                      getString());
              masterDataSet.setString("REL_DOC_UNIT_NAME",
                                      relDocRecord.getField("UNIT_NAME").
                                      getString());
            } else if (relDocType.equals("SLC")) {
              SalesContract slc = new RMIProxy(Consumer.
                  getDefaultConsumer().getSession()).newStub(SalesContract.
                  class);
              TransientRecordSet[] detailRecordSets = new TransientRecordSet[4];
              detailRecordSets[0] = new TransientRecordSet();
              detailRecordSets[1] = new TransientRecordSet();
              keyValuesHolder.value = detailRecordSets;
              if (! slc.get(keys, keyValuesHolder, exceptionHolder)) {
                throw new Exception( (String) exceptionHolder.value);
              }
              relDocRecord = ((RecordSet[]) keyValuesHolder.value)[0].getRecord(0);
              recordSet = ((RecordSet[]) keyValuesHolder.value)[1];
              // Contracts and the types after it need only progress CK and no cancellation. Their
              // warehouse is not compared.
              if (! (relDocRecord.getField("PROGRESS").toString().equals("CK") &&
                     ! relDocRecord.getField("CANCELLED").toString().
                     equals("T")))
                throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(
                                                                "MSG_DOC_IS_NOT_VALID"),
                              DataModel.getDefault().getCaption("SLC"),
                              newValue.toString()));
              masterDataSet.setBigDecimal("REL_DOC_UNIT_ID",
                                          relDocRecord.getField("UNIT_ID").
                                          getNumber());
              masterDataSet.setString("REL_DOC_UNIT_CODE",
                                      relDocRecord.getField("UNIT_CODE").
                                      getString());
              masterDataSet.setString("REL_DOC_UNIT_NAME",
                                      relDocRecord.getField("UNIT_NAME").
                                      getString());
            } else if (relDocType.equals("PRC")) {
              PurchaseReturnContract prc = new
                  RMIProxy(Consumer.getDefaultConsumer().getSession()).
                  newStub(
                  PurchaseReturnContract.class);
              TransientRecordSet[] detailRecordSets = new TransientRecordSet[4];
              detailRecordSets[0] = new TransientRecordSet();
              detailRecordSets[1] = new TransientRecordSet();
              keyValuesHolder.value = detailRecordSets;
              if (! prc.get(keys, keyValuesHolder, exceptionHolder)) {
                throw new Exception( (String) exceptionHolder.value);
              }
              relDocRecord = ((RecordSet[]) keyValuesHolder.value)[0].getRecord(0);
              recordSet = ((RecordSet[]) keyValuesHolder.value)[1];
              if (! (relDocRecord.getField("PROGRESS").toString().equals("CK") &&
                     ! relDocRecord.getField("CANCELLED").toString().
                     equals("T")))
                throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(
                                                                "MSG_DOC_IS_NOT_VALID"),
                              DataModel.getDefault().getCaption("PRC"),
                              newValue.toString()));
              masterDataSet.setBigDecimal("REL_DOC_UNIT_ID",
                                          relDocRecord.getField("UNIT_ID").
                                          getNumber());
              masterDataSet.setString("REL_DOC_UNIT_CODE",
                                      relDocRecord.getField("UNIT_CODE").
                                      getString());
              masterDataSet.setString("REL_DOC_UNIT_NAME",
                                      relDocRecord.getField("UNIT_NAME").
                                      getString());
            } else if (relDocType.equals("CPR")) {
              VenderComplimentaryNote cpn = new
                  RMIProxy(Consumer.getDefaultConsumer().getSession()).
                  newStub(
                  VenderComplimentaryNote.class);
              TransientRecordSet[] detailRecordSets = new TransientRecordSet[3];
              detailRecordSets[0] = new TransientRecordSet();
              detailRecordSets[1] = new TransientRecordSet();
              keyValuesHolder.value = detailRecordSets;
              if (! cpn.get(keys, keyValuesHolder, exceptionHolder)) {
                throw new Exception( (String) exceptionHolder.value);
              }
              relDocRecord = ((RecordSet[]) keyValuesHolder.value)[0].getRecord(0);
              recordSet = ((RecordSet[]) keyValuesHolder.value)[1];
              if (! (relDocRecord.getField("PROGRESS").toString().equals("CK") &&
                     ! relDocRecord.getField("CANCELLED").toString().
                     equals("T")))
                throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(
                                                                "MSG_DOC_IS_NOT_VALID"),
                              DataModel.getDefault().getCaption("CPR"),
                              newValue.toString()));
              masterDataSet.setBigDecimal("REL_DOC_UNIT_ID",
                                          relDocRecord.getField("UNIT_ID").
                                          getNumber());
              masterDataSet.setString("REL_DOC_UNIT_CODE",
                                      relDocRecord.getField("UNIT_CODE").
                                      getString());
              masterDataSet.setString("REL_DOC_UNIT_NAME",
                                      relDocRecord.getField("UNIT_NAME").
                                      getString());
            } else if (relDocType.equals("IBC")) {
              InternalContract ibc = new RMIProxy(Consumer.
                  getDefaultConsumer().getSession()).newStub(InternalContract.
                  class);
              TransientRecordSet[] detailRecordSets = new TransientRecordSet[4];
              detailRecordSets[0] = new TransientRecordSet();
              detailRecordSets[1] = new TransientRecordSet();
              keyValuesHolder.value = detailRecordSets;
              if (! ibc.get(keys, keyValuesHolder, exceptionHolder)) {
                throw new Exception( (String) exceptionHolder.value);
              }
              relDocRecord = ((RecordSet[]) keyValuesHolder.value)[0].getRecord(0);
              recordSet = ((RecordSet[]) keyValuesHolder.value)[1];
              if (! (relDocRecord.getField("PROGRESS").toString().equals("CK") &&
                     ! relDocRecord.getField("CANCELLED").toString().
                     equals("T")))
                throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(
                                                                "MSG_DOC_IS_NOT_VALID"),
                              DataModel.getDefault().getCaption("IBC"),
                              newValue.toString()));
              masterDataSet.setBigDecimal("REL_DOC_UNIT_ID",
                                          relDocRecord.getField("UNIT_ID").
                                          getNumber());
              masterDataSet.setString("REL_DOC_UNIT_CODE",
                                      relDocRecord.getField("UNIT_CODE").
                                      getString());
              masterDataSet.setString("REL_DOC_UNIT_NAME",
                                      relDocRecord.getField("UNIT_NAME").
                                      getString());
            } else if (relDocType.equals("IRC")) {
              InternalReturnContract irc = new
                  RMIProxy(Consumer.getDefaultConsumer().getSession()).
                  newStub(
                  InternalReturnContract.class);
              TransientRecordSet[] detailRecordSets = new TransientRecordSet[3];
              detailRecordSets[0] = new TransientRecordSet();
              detailRecordSets[1] = new TransientRecordSet();
              keyValuesHolder.value = detailRecordSets;
              if (! irc.get(keys, keyValuesHolder, exceptionHolder)) {
                throw new Exception( (String) exceptionHolder.value);
              }
              relDocRecord = ((RecordSet[]) keyValuesHolder.value)[0].getRecord(0);
              recordSet = ((RecordSet[]) keyValuesHolder.value)[1];
              if (! (relDocRecord.getField("PROGRESS").toString().equals("CK") &&
                     ! relDocRecord.getField("CANCELLED").toString().
                     equals("T")))
                throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(
                                                                "MSG_DOC_IS_NOT_VALID"),
                              DataModel.getDefault().getCaption("IRC"),
                              newValue.toString()));
              masterDataSet.setBigDecimal("REL_DOC_UNIT_ID",
                                          relDocRecord.getField("UNIT_ID").
                                          getNumber());
              masterDataSet.setString("REL_DOC_UNIT_CODE",
                                      relDocRecord.getField("UNIT_CODE").
                                      getString());
              masterDataSet.setString("REL_DOC_UNIT_NAME",
                                      relDocRecord.getField("UNIT_NAME").
                                      getString());
            } else if (relDocType.equals("TFN")) {
              TransferNote trn = new RMIProxy(Consumer.
                  getDefaultConsumer().getSession()).
                  newStub(TransferNote.class);
              TransientRecordSet[] detailRecordSets = new TransientRecordSet[3];
              detailRecordSets[0] = new TransientRecordSet();
              detailRecordSets[1] = new TransientRecordSet();
              keyValuesHolder.value = detailRecordSets;
              if (! trn.get(keys, keyValuesHolder, exceptionHolder)) {
                throw new Exception( (String) exceptionHolder.value);
              }
              relDocRecord = ((RecordSet[]) keyValuesHolder.value)[0].getRecord(0);
              recordSet = ((RecordSet[]) keyValuesHolder.value)[1];
              if (! (relDocRecord.getField("PROGRESS").toString().equals("CK") &&
                     ! relDocRecord.getField("CANCELLED").toString().
                     equals("T")))
                throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(
                                                                "MSG_DOC_IS_NOT_VALID"),
                              DataModel.getDefault().getCaption("TFN"),
                              newValue.toString()));
              masterDataSet.setBigDecimal("REL_DOC_UNIT_ID",
                                          relDocRecord.getField("UNIT_ID").
                                          getNumber());
              masterDataSet.setString("REL_DOC_UNIT_CODE",
                                      relDocRecord.getField("UNIT_CODE").
                                      getString());
              masterDataSet.setString("REL_DOC_UNIT_NAME",
                                      relDocRecord.getField("UNIT_NAME").
                                      getString());
            }
          }
          catch (Exception ex) {
            // Any failure, whether a server refusal or a failed state check, is raised against
            // relDocNumField with code 1004 so that the field shows the error.
            throw new DataAwareException(1004,
                                         ex.getMessage(), column, relDocNumField);
          }
          // Cleared only after a successful load. On error the exception leaves it as it was.
          relDocRecord = null;
        }
      }
    }
  }

  /**
   * Packer picker. It lists personnel of this note's unit for the EM kind, and stores the choice
   * for the change listener.
   */
  private class MasterDataSetPckrNumColumnCustomEditListener implements
      ColumnCustomEditListener
  {
    public Variant customEdit(DataSet dataSet,Column column)
    {
      RecordSet recordSet = SysOwnerPersonnelSelectDialog.select(BoxNoteFrame.this, dataSet.getBigDecimal("UNIT_ID"), "EM", null, false, true);
      if(recordSet != null)
      {
        personnelRecord = recordSet.getRecord(0);
        Variant newValue = new Variant(Variant.STRING);
        newValue.setString(personnelRecord.getField("PRSNL_NUM").getString());
        return newValue;
      }
      return null;
    }
  }

  /**
   * Resolves a packer number to PCKR_ID and PCKR_NAME.
   */
  private class MasterDataSetPckrNumColumnChangeListener extends
      ColumnChangeAdapter
  {
    public void validate(DataSet dataSet,Column column,Variant newValue) throws Exception
    {
      // An empty number becomes an assigned null and clears the packer id and name.
      if (newValue.getString().length() == 0)
      {
        newValue.setNull(Variant.ASSIGNED_NULL);
        dataSet.setAssignedNull("PCKR_ID");
        dataSet.setAssignedNull("PCKR_NAME");
      }
      else
      {
        // The picked record is reused only if its number equals the typed one. Otherwise
        // SysPersonnelHelper looks the number up, and the typed value is replaced by the canonical
        // number.
        if(personnelRecord == null || !personnelRecord.getField("PRSNL_NUM").getString().equals(newValue.getString()))
        {
          VariantHolder keyValuesHolder = new VariantHolder();
          keyValuesHolder.value = new TransientRecordSet();
          VariantHolder exceptionHolder = new VariantHolder();
          try
          {
            if(!SysPersonnelHelper.get(dataSet.getBigDecimal("UNIT_ID"),newValue.toString(),"EM",true,BoxNoteFrame.this,keyValuesHolder,exceptionHolder))
              throw new Exception((String)exceptionHolder.value);
            personnelRecord = ((RecordSet)keyValuesHolder.value).getRecord(0);
            newValue.setString(personnelRecord.getField("PRSNL_NUM").getString());
          }
          catch(Exception e)
          {
            // Lookup errors are raised against pckrNumField with code 1004.
            throw new DataAwareException(1004, e.getMessage(),column,pckrNumField);
          }
        }
        dataSet.setBigDecimal("PCKR_ID",personnelRecord.getField("PRSNL_ID").getNumber());
        dataSet.setString("PCKR_NAME",personnelRecord.getField("FULL_NAME").getString());
        personnelRecord = null;
      }
    }
  }
  /**
   * Set while one listener changes rows or columns that another listener watches. The color, class
   * code, location, UID delete and line delete listeners return early while it is true, which
   * avoids loops such as a UID delete shrinking a line that in turn deletes its UIDs.
   */
  private boolean adjusting = false;

  /**
   * Keeps product line quantities in step when a UID row is deleted.
   */
  @SuppressWarnings("unused")
  private class UidDataSetEditListener extends EditAdapter {

    @Override
    public void deleting(DataSet dataSet) {
      // Skipped while rows are being loaded into uidDataSet, and while another listener is
      // adjusting.
      if (adjusting || detailLoadings.get(uidDataSet).booleanValue()) {
        return;
      }

      try {
        adjusting = true;

        DataRow locationRow = new DataRow(detailDataSet, "PROD_ID");
        locationRow.setBigDecimal("PROD_ID", dataSet.getBigDecimal("PROD_ID"));

        if (detailDataSet.locate(locationRow, Locate.FIRST)) {
          // The product's line loses one unit, and a line that had quantity 1 is removed. For
          // example, quantity 3 becomes 2, and quantity 1 deletes the line.
          if (detailDataSet.getBigDecimal("QTY")
                .compareTo(BigDecimal.ONE) == 0) {

            detailDataSet.deleteRow();
          }
          else {
            detailDataSet.setBigDecimal("QTY", detailDataSet.getBigDecimal("QTY")
                  .subtract(BigDecimal.ONE));
          }
        }
      }
      finally {
        adjusting = false;
      }
    }

  }

  /**
   * Deletes the selected UID rows.
   */
  @SuppressWarnings("unused")
  private class UIDDeleteAction extends AbstractAction {

    UIDDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE"), null);

      // Icons are loaded only at run time, so that a GUI designer can build the action without
      // resources.
      if (!Beans.isDesignTime()) {
        this.putValue(Action.SMALL_ICON, new ImageIcon(getClass()
              .getClassLoader()
              .getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      }

      this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
            .getCaption("DELETE"));
    }

    public void actionPerformed(ActionEvent e) {
      // Internal row ids are collected before anything is deleted, because each delete shifts the
      // visible row indexes. Deleting by index inside the first loop would hit the wrong rows.
      if (uidTable.getSelectedRowCount() > 1) {
        int[] rows = uidTable.getSelectedRows();
        long[] internalRows = new long[rows.length];

        for (int i = 0; i < rows.length; i++) {
          uidDataSet.goToRow(rows[i]);
          internalRows[i] = uidDataSet.getInternalRow();
        }

        for (long internalRow : internalRows) {
          uidDataSet.goToInternalRow(internalRow);
          uidDataSet.deleteRow();
        }
      }
      else {
        uidDataSet.deleteRow();
      }
    }

  }
  /**
   * Read from BOX_NOTE_PACKER_EDITABLE. showRowStatus requires it for the packer number field.
   */
  private boolean editAllowed;
  /**
   * Read from BOX_CODE_REQUIRED. When true, the box code listener keeps a code even though the
   * server's box lookup failed.
   */
  private boolean allowInvalidBox;
  /**
   * Default BOX_KIND for a new note, read from BOX_NOTE_DEFAULT_BOX_KIND.
   */
  private String boxKind;
  /**
   * When false, the detail QTY listener rejects quantities below zero.
   */
  private boolean allowNegativeQty = false;
  /**
   * Stock limit entry for BXN, passed to productInputPanel.setStockLimit.
   */
  private String keyText;

  private String productBxiStockLimit;

  private boolean productInputFreezeAtWrong;
  private String pendingCode;
  private boolean readOnly;
  /**
   * Read from PRODUCT_BXI_INPUT_LOCKED_AT_WRONG_FORMULA and passed to
   * productBxiInputPanel.setFreezeAtWrong.
   */
  private boolean dirty;
  private boolean bxiUnitVisible = false;
  /**
   * FREE_PRODUCT_BXI_ENABLED. When false, bxi rows must name a SAT, and it takes part in whether
   * the bxi input panel shows its detail.
   */
  private boolean enabled = true;
  /**
   * Formula for the extra product class columns of BXN. The class and product listeners use it to
   * fill or clear those columns.
   */
  private String columnFormula;

  /**
   * Class picker for detail and bxi rows. The chosen record goes to bxiRecord for the class code
   * listener.
   */
  private class DetailDataSetProdClsCodeColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      Variant variant;
      RecordSet selected;

      variant = new Variant(Variant.STRING);
      if ((selected = ProductClassSelectDialog.select(BoxNoteFrame.this,
          null, false, false)) == null)
        return null;
      bxiRecord = selected.getRecord(0);
      variant.setString(bxiRecord.getField("PROD_CLS_CODE").getString());
      return variant;
    }
  }

  /**
   * Resolves a product code on a line and fills the product's class, spec, color, edition and
   * extended columns.
   */
  private class DetailDataSetProdCodeColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant proposedValue)
        throws Exception {
      String prodCode;

      // An empty code clears every column that came from the product.
      if ((prodCode = proposedValue.getString()).length() == 0) {
        dataSet.setAssignedNull("PROD_ID");
        dataSet.setAssignedNull("PROD_CLS_ID");
        dataSet.setAssignedNull("PROD_CLS_CODE");
        dataSet.setAssignedNull("PROD_NAME");

        dataSet.setAssignedNull("UID_ADOPTED");
        dataSet.setAssignedNull("SPEC_GRP_ID");
        dataSet.setAssignedNull("QTY_DIGIT");

        DocProductClassColumnsExtender
            .clearExtendedColumnValues(columnFormula,
                (StorageDataSet) dataSet);

        dataSet.setAssignedNull("COLOR_ID");
        dataSet.setAssignedNull("SPEC_ID");
        dataSet.setAssignedNull("EDITION");
      } else {
        // Against a related document, the product must appear in that document's lines. The
        // quantity is checked later by the QTY listener.
        checkQtyAgainstSource(prodCode, null);

        // The record from a dialog, batch add or input panel is reused when the code matches.
        // Otherwise ProductHelper.getByNumber asks the server, and the typed text is replaced by
        // the canonical code.
        if (inputRecord == null || !inputRecord
            .getField("PROD_CODE").getString().equals(prodCode)){
          VariantHolder recordSetHolder;
          VariantHolder errorHolder;
	
          recordSetHolder = new VariantHolder();
          recordSetHolder.value = new TransientRecordSet();
          errorHolder = new VariantHolder();
          if (!ProductHelper.getByNumber(prodCode, true, 
              BoxNoteFrame.this, 
              recordSetHolder, errorHolder))
            throw new Exception((String) errorHolder.value);
          inputRecord = ((RecordSet) recordSetHolder
              .value).getRecord(0);
          proposedValue.setString(inputRecord.getField("PROD_CODE").getString());
        }
        try {
          // These writes happen while inputRecord is set, so the class code and color listeners
          // see it and do not look the values up again.
          dataSet.setBigDecimal("PROD_ID", inputRecord.getField("PROD_ID")
              .getNumber());
          dataSet.setBigDecimal("PROD_CLS_ID", inputRecord
              .getField("PROD_CLS_ID").getNumber());
          dataSet.setString("PROD_CLS_CODE", inputRecord
              .getField("PROD_CLS_CODE").getString());
          dataSet.setString("PROD_NAME", inputRecord
              .getField("PROD_NAME").getString());

          dataSet.setString("UID_ADOPTED", inputRecord
              .getField("UID_ADOPTED").getString());

          dataSet.setBigDecimal("QTY_DIGIT", inputRecord
              .getField("QTY_DIGIT").getNumber());
          dataSet.setString("SPEC_GRP_ID", inputRecord
              .getField("SPEC_GRP_ID").getString());

          DocProductClassColumnsExtender
              .fillInExtendedColumnValues(columnFormula,
                  (StorageDataSet) dataSet, inputRecord);

          dataSet.setBigDecimal("COLOR_ID", inputRecord
              .getField("COLOR_ID").getNumber());
          dataSet.setBigDecimal("SPEC_ID", inputRecord
              .getField("SPEC_ID").getNumber());
          dataSet.setString("EDITION", inputRecord
              .getField("EDITION").getString());
        } finally {
          // Cleared whatever happens, so that the next line starts without a stale product.
          inputRecord = null;
        }
      }
    }
  }

  /**
   * Product picker. The chosen record goes to inputRecord for the change listener.
   */
  private class DetailDataSetProdCodeColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet inputRecordSet;
      Variant variant;

      if ((inputRecordSet = ProductSelectDialog.select(BoxNoteFrame.this,
          null, false, false)) == null)
        return null;
      inputRecord = inputRecordSet.getRecord(0);
      variant = new Variant(Variant.STRING);
      variant.setString(inputRecord.getField("PROD_CODE").getString());
      return variant;
    }
  }

  /**
   * Checks a line quantity for sign and against the related document.
   */
  private class DetailDataSetQtyColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant proposedValue)
        throws Exception {
      String prodCode;

      // A null quantity is accepted here. validateDetail requires a value when the line is posted.
      if (proposedValue.isNull())
        return;
      // Unless negative quantities are allowed for BXN, a value such as -1 is refused, with 0
      // named as the lower bound.
      if (!allowNegativeQty
          && proposedValue.getBigDecimal().compareTo(
              BigDecimal.ZERO) < 0)
        throw new DataSetException(MessageFormat.format(DataModel
            .getDefault().getSentence(
                "MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
            new Object[] {
                DataModel.getDefault().getCaption(
                    "BOX_DTL.QTY"),
                Integer.valueOf(0) }));
      prodCode = dataSet.getString("PROD_CODE");
      // Against a related document, a quantity above that document's line fails. For example, 6 is
      // refused when the document line holds 5.
      checkQtyAgainstSource(prodCode, proposedValue.getBigDecimal());
    }
  }

  /**
   * Switches the product table between the plain line list and the spread view.
   */
  private class DetailSpreadedCheckActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      try {
        // A pending edit is posted first. If that fails, the check box goes back to its previous
        // state and the error goes to the registered exception listeners, or is rethrown when
        // there are none.
        detailTable.getDataSet().post();
      } catch (DataSetException dsex) {
        spreadCheckBox.setSelected(!spreadCheckBox.isSelected());
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(
              new ExceptionEvent(detailDataSet, detailTable, dsex));

          return;
        } else
          throw dsex;
      }
      // When spread, the table and detailTdDataSets use detailTdDataSet over detailDataSet. When
      // not spread, the view is detached and the table binds to the plain lines.
      if (spreadCheckBox.isSelected()) {
        detailTdDataSet.setDataSet(detailDataSet);
        detailTable.setDataSet(detailTdDataSet);
        detailTdDataSets.put(detailDataSet, detailTdDataSet);
      } else {
        detailTdDataSet.setDataSet(null);
        detailTable.setDataSet(detailDataSet);
        detailTdDataSets.remove(detailDataSet);
      }
      // The stock info panel shows its detail part only in the spread view.
      pssInfoPanel.setDetailVisible(spreadCheckBox.isSelected());
      // Moving to the current row again triggers navigation, so the info panel and status follow
      // the new binding.
      detailTable.getDataSet().goToRow(detailTable.getDataSet().getRow());
      showDetailStatus();
    }
  }

  /**
   * In the spread view, refreshes stock info for the current class, color and edition, and, for
   * UID-enabled warehouses, the detail status.
   */
  private class DetailTdDataSetNavigationListener
      implements NavigationListener {
    public void navigated(NavigationEvent ne) {
      if (spreadCheckBox.isSelected())
        sendPssEvent();
      if (BoolStr.getBoolean(masterDataSet.getString("UID_ENABLED")))
        showDetailStatus();
    }
  }

  /**
   * Maps a spread row's keys to one product code on the underlying line.
   */
  private class DetailTdDataSetTdKeysValidateListener
      implements TdKeysValidateListener {
    public void validate(TdDataSet tdDataSet, ReadWriteRow row) {
      // Without a class or spec number there is no single product, so PROD_CODE is set to an
      // assigned null.
      if (row.getString("PROD_CLS_CODE").length() == 0
          || row.getString("SPEC_NUM").length() == 0)
        tdDataSet.getDataSet().setAssignedNull("PROD_CODE");
      else {
        VariantHolder recordSetHolder;
        VariantHolder errorHolder;

        recordSetHolder = new VariantHolder();
        recordSetHolder.value = new TransientRecordSet();
        errorHolder = new VariantHolder();
        try {
          // The product is looked up from the class code, color code, "#" plus the spec number,
          // and the edition. For example, spec number 38 is sent as "#38".
          if (!ProductHelper.getByNumber(new Object[] {
              row.getString("PROD_CLS_CODE"),
              row.getString("COLOR_CODE"),
              "#" + row.getString("SPEC_NUM"),
              row.getString("EDITION") }, false, null,
              recordSetHolder, errorHolder))
            throw new Exception((String)errorHolder.value);
          // Going through inputRecord lets the PROD_CODE listener fill the line from this record
          // without a second lookup.
          inputRecord = ((RecordSet) recordSetHolder
              .value).getRecord(0);
          tdDataSet.getDataSet().setString("PROD_CODE",
              inputRecord.getField("PROD_CODE").getString());
        } catch (Exception ex) {
          // Errors are rethrown as DataSetException so that the data set reports them on the row.
          throw new DataSetException(ex.getMessage());
        }
      }
    }
  }

  /**
   * Loads a box by its code and copies its header and contents into the note.
   */
  private class MasterDataSetBoxCodeColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant proposedValue)
        throws Exception {
      // Product lines and bxi rows are always emptied first, even when the code is cleared,
      // because they belong to the previous box.
      detailDataSet.deleteAllRows();
      bxiDataSet.deleteAllRows();
      if (proposedValue.getString().length() > 0) {
        Box boxStub;
        VariantHolder recordSetArrayHolder;
        VariantHolder errorHolder;
        Record recordRecord;
        RecordSet detailRecordSet, bxiRecordSet;
        boolean bxiEnabled;

        boxStub = new RMIProxy(Consumer.getDefaultConsumer()
            .getSession()).newStub(Box.class);
        recordSetArrayHolder = new VariantHolder();
        recordSetArrayHolder.value = new TransientRecordSet[] {
                new TransientRecordSet(),
                new TransientRecordSet(),
                new TransientRecordSet() };
        errorHolder = new VariantHolder();
        // A failed lookup clears BOX_PROG and raises the server message, unless allowInvalidBox
        // lets the code stand without box data.
        if (!boxStub.get(proposedValue.toString(),
            recordSetArrayHolder, errorHolder) && !allowInvalidBox) {
          dataSet.setAssignedNull("BOX_PROG");
          throw new Exception((String) errorHolder.value);
        }
        // Slot 0 holds the box header, slot 1 its product lines and slot 2 its bxi rows. An empty
        // header leaves the note with the code only.
        if (((RecordSet[]) recordSetArrayHolder.value)[0]
            .recordCount() > 0) {
          recordRecord = ((RecordSet[]) recordSetArrayHolder
              .value)[0].getRecord(0);
          bxiEnabled = masterDataSet.getString("BOX_KIND").equals("AA")
          || masterDataSet.getString("BOX_KIND").equals("BA");
          // The box must be in progress CN or PG, and its BXI_ENABLED must equal the flag BoolStr
          // gives for this note's kind. For example, a kind AA note cannot take a box saved with
          // bxi disabled.
          if ((recordRecord.getField("PROGRESS").getString().equals("CN") || recordRecord
              .getField("PROGRESS").getString().equals("PG")) && BoolStr.getString(bxiEnabled).equals(recordRecord.getField("BXI_ENABLED").getString()))
          {
            masterDataSet.setString("BXI_ENABLED", recordRecord.getField("BXI_ENABLED").getString());
            masterDataSet.setString("BOX_PROG",
                recordRecord.getField("PROGRESS").getString());
            masterDataSet.setString("EGN_STR", recordRecord
                .getField("EGN_STR").getString());
            masterDataSet.setBigDecimal("SAT_ID", recordRecord
                .getField("SAT_ID").getNumber());
            masterDataSet.setString("SAT_NUM", recordRecord
                .getField("SAT_NUM").getString());
            masterDataSet.setBigDecimal("PROD_CLS_ID",
                recordRecord.getField("PROD_CLS_ID").getNumber());
            masterDataSet.setString("PROD_CLS_CODE", recordRecord
                .getField("PROD_CLS_CODE").getString());
            masterDataSet.setString("PROD_NAME", recordRecord
                .getField("PROD_NAME").getString());
            masterDataSet.setString("UID_ADOPTED", recordRecord
                .getField("UID_ADOPTED").getString());
            masterDataSet.setString("EDITION", recordRecord
                .getField("EDITION").getString());
            masterDataSet.setBigDecimal("COLOR_ID", recordRecord
                .getField("COLOR_ID").getNumber());

            detailRecordSet = ((RecordSet[]) recordSetArrayHolder
                .value)[1];
            // Each present record set replaces the matching list: empty and reset clear it, then
            // loadFromRecordSet fills it.
            if (detailRecordSet != null) {
              detailDataSet.empty();
              detailDataSet.reset();
              DataSetHelper.loadFromRecordSet(detailDataSet,
                  detailRecordSet);
            }
            bxiRecordSet = ((RecordSet[]) recordSetArrayHolder
                .value)[2];
            if (bxiRecordSet != null) {
              bxiDataSet.empty();
              bxiDataSet.reset();
              DataSetHelper.loadFromRecordSet(bxiDataSet,
                  bxiRecordSet);
            }
          } else
            throw new Exception(MessageFormat.format(DataModel
                .getDefault().getSentence("MSG_OBJECT_IS_NOT_VALID"),
                new Object[] {
                    DataModel.getDefault().getCaption("BOX"),
                    proposedValue.toString() }));
        }
      }

      // Runs on every path that does not throw, because a loaded or cleared box changes which
      // detail list may be edited.
      showDetailStatus();
    }
  }

  /**
   * A new box kind invalidates the lines, the bxi rows and every box field derived from them, so
   * all of these are cleared before the tabs are refreshed.
   */
  private class MasterDataSetBoxKindColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant value) {

      detailDataSet.deleteAllRows();
      auxTdDataSet.deleteAllRows();
      dataSet.setAssignedNull("BXI_ENABLED");
      dataSet.setAssignedNull("BOX_PROG");
      dataSet.setAssignedNull("PROD_CLS_ID");
      dataSet.setAssignedNull("PROD_CLS_CODE");
      dataSet.setAssignedNull("PROD_ID");
      dataSet.setAssignedNull("PROD_CODE");
      dataSet.setAssignedNull("PROD_NAME");
      dataSet.setAssignedNull("UID_ADOPTED");
      dataSet.setAssignedNull("SAT_ID");
      dataSet.setAssignedNull("SAT_NUM");
      dataSet.setAssignedNull("EGN_STR");
      dataSet.setAssignedNull("COLOR_ID");
      dataSet.setAssignedNull("EDITION");

      showRowStatus();
    }
  }

  /**
   * A new box reason narrows the related document types and picks the default type. R gives GRN, D
   * gives GDN, and any other reason clears the type.
   */
  private class MasterDataSetBoxRsnColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant value) {
      filterCodes(value.toString());
      if (value.toString().equals("R"))
        dataSet.setString("REL_DOC_TYPE", "GRN");
      else if (value.toString().equals("D"))
        dataSet.setString("REL_DOC_TYPE", "GDN");
      else
        dataSet.setAssignedNull("REL_DOC_TYPE");
    }
  }

  /**
   * New notes start with the logged-in owner's unit, UID disabled, and the box kind default from
   * prepareData.
   */
  private class MasterDataSetEditListener extends EditAdapter {
    public void inserted(DataSet dataSet) {
      dataSet.setBigDecimal("UNIT_ID", (BigDecimal) Consumer
          .getDefaultConsumer().getEnv("OWNER_ID"));
      dataSet.setString("UNIT_CODE", (String) Consumer
          .getDefaultConsumer().getEnv("OWNER_CODE"));
      dataSet.setString("UNIT_NAME", (String) Consumer
          .getDefaultConsumer().getEnv("OWNER_NAME"));
      dataSet.setString("UID_ENABLED", "F");
      dataSet.setString("BOX_KIND", boxKind);
    }
  }

  /**
   * Resolves a location number inside the note's warehouse to LOC_ID.
   */
  private class MasterDataSetLocNumColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant proposedValue)
        throws Exception {
      // Skipped while the warehouse listener writes the warehouse's default location, which sets
      // LOC_ID itself.
      if (adjusting)
        return;
      // An empty number becomes an assigned null and clears LOC_ID.
      if (proposedValue.getString().length() == 0) {
        proposedValue.setNull(Variant.ASSIGNED_NULL);
        dataSet.setAssignedNull("LOC_ID");
      } else {
        // The location picked in the dialog is reused when its number matches. Otherwise the
        // Location service is asked, scoped by WAREH_ID.
        if (locRecord == null
            || !locRecord.getField("LOC_NUM").getString().equals(
                proposedValue.getString())) {
          Location locationStub;
          VariantHolder recordSetHolder;
          VariantHolder errorHolder;

          locationStub = new RMIProxy(Consumer
              .getDefaultConsumer().getSession())
              .newStub(Location.class);
          recordSetHolder = new VariantHolder();
          recordSetHolder.value = new TransientRecordSet();
          errorHolder = new VariantHolder();
          try {
            if (!locationStub.get(dataSet.getBigDecimal("WAREH_ID"),
                proposedValue.getString(), recordSetHolder,
                errorHolder))
              throw new Exception((String) errorHolder.value);
            locRecord = ((RecordSet) recordSetHolder
                .value).getRecord(0);
          } catch (Exception ex) {
            throw new DataAwareException(
                1004, ex.getMessage(),
                column, locNumField);
          }
        }

        dataSet.setBigDecimal("LOC_ID",
            locRecord.getField("LOC_ID").getNumber());
        // Cleared after use so that the next edit does its own lookup or pick.
        locRecord = null;
      }
    }
  }

  /**
   * Location picker limited to the note's warehouse. It stores the choice in locRecord.
   */
  private class MasterDataSetLocNumColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet selected;
      Variant variant;

      if ((selected = LocationSelectDialog.select(BoxNoteFrame.this,
          dataSet.getBigDecimal("WAREH_ID"), null, false, false)) == null)
        return null;
      locRecord = selected.getRecord(0);
      variant = new Variant(Variant.STRING);
      variant.setString(selected.getRecord(0).getField("LOC_NUM")
          .getString());
      return variant;
    }
  }
  /**
   * PRODUCT_BXI_DISPLAY_MODE for BXN, turned into "" when absent. The values N and B change which
   * bxi columns show and whether bxi detail input is offered.
   */
  private String bxiDisplayMode = "";
  /**
   * Warehouse seen by the last updateUnitScope call. Global.UNKNOWN_ID stands for no warehouse and
   * also matches the first comparison.
   */
  private BigDecimal lastWarehId = Global.UNKNOWN_ID;
  /**
   * PSS_WAREHOUSE_SCOPE for BXN, defaulting to C. It tells updateUnitScope whether warehouse
   * changes re-scope the panels and which warehouses to add.
   */
  private String filter = "";

  /**
   * Checks a product, and optionally a quantity, against the loaded related document lines.
   * Without a related document it does nothing.
   */
  private void checkQtyAgainstSource(String prodCode, BigDecimal qty) throws Exception {
    if (recordSet != null) {
      int index = -1;
            
      // The first line whose PROD_CODE matches is used. A negative index means the product is not
      // on the document.
      index = (recordSet.locate(0, "PROD_CODE", prodCode, 0));
            
      if (index < 0) {
        throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_PRODUCT_NOT_FOUND_IN_DOC"),
            DataModel.getDefault().getCaption(masterDataSet.getString("REL_DOC_TYPE")),
            masterDataSet.getString("REL_DOC_NUM"), prodCode));
      }
            
      // With qty null only existence is checked. Otherwise the document's QTY is the upper bound,
      // and equal is allowed.
      if (qty != null) {
        BigDecimal docQty = recordSet.getRecord(index).getField("QTY").getNumber();

        if (qty.compareTo(docQty) > 0) {
          throw new Exception(MessageFormat.format(DataModel
              .getDefault().getSentence(
                  "MSG_VALUE1_MUST_BE_NO_MORE_THAN_VALUE2"),
              DataModel.getDefault().getCaption("BOX_DTL.QTY"),
              docQty));
        }
      }
    }
  }

  /**
   * Sends the current line's identity to the stock info panel when that panel is switched on.
   */
  private void sendPssEvent() {
    if (assisInfoCheckBox.isSelected()) {
      HashMap eventParams = new HashMap();

      // In the spread view the event names class, color and edition. In the plain view it names
      // PROD_ID.
      if (spreadCheckBox.isSelected()) {
        eventParams.put("PROD_CLS_ID", detailTdDataSet
            .getBigDecimal("PROD_CLS_ID"));
        eventParams.put("COLOR_ID", detailTdDataSet
            .getBigDecimal("COLOR_ID"));
        eventParams.put("EDITION", detailTdDataSet
            .getString("EDITION"));
      } else {
        eventParams.put("PROD_ID", detailDataSet
            .getBigDecimal("PROD_ID"));
      }

      pssInfoPanel.sendEvent(eventParams);
    }
  }

  /**
   * Keeps the stock scope of the info and input panels in line with the owner and the note's
   * warehouse.
   */
  private void updateUnitScope() {
    BigDecimal warehId = Global.UNKNOWN_ID;

    if (!masterDataSet.isNull("WAREH_ID"))
      warehId = masterDataSet.getBigDecimal("WAREH_ID");

    BigDecimal ownerId = (BigDecimal) Consumer
        .getDefaultConsumer().getEnv("OWNER_ID");

    boolean scopeChange = false;

    // First use, with an empty scope, adds the owner company and forces a re-scope. Later calls
    // re-scope only when the warehouse changed and the scope filter is not C.
    if (pssInfoPanel.getUnitScope().recordCount() == 0) {
      pssInfoPanel.addCompany(ownerId);
      scopeChange = true;
    } else if (warehId.compareTo(lastWarehId) != 0 && !filter.equals("C"))
      scopeChange = true;

    if (scopeChange) {
      pssInfoPanel.removeWarehouses(ownerId);

      // Filter W scopes to this note's warehouse. Filter D does the same once a warehouse is set.
      // Every other case adds all of the owner's warehouses.
      if (filter.equals("W")
          || (filter.equals("D") && !masterDataSet
              .isNull("WAREH_ID")))
        pssInfoPanel.addWarehouses(new BigDecimal[] { masterDataSet
            .getBigDecimal("WAREH_ID") });
      else
        pssInfoPanel.addWarehouses(ownerId);

      pssInfoPanel.refreshUnitScope();
      // All three panels share the info panel's scope object and then refresh from it.
      productInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
      productInputPanel.refreshUnitScope();
      productBxiInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
      productBxiInputPanel.refreshUnitScope();

      // The current warehouse becomes the panels' unit only when a note exists or is being
      // inserted and has a warehouse.
      if ((!masterDataSet.isEmpty() || masterDataSet
          .isEditingNewRow())
          && !masterDataSet.isNull("WAREH_ID")) {
        pssInfoPanel.setUnitId(masterDataSet
            .getBigDecimal("WAREH_ID"));
        productInputPanel.setUnitId(masterDataSet
            .getBigDecimal("WAREH_ID"));
        productBxiInputPanel.setUnitId(masterDataSet
            .getBigDecimal("WAREH_ID"));
      }
    }

    // Remembered even when nothing changed, so that the next call compares against the warehouse
    // now shown.
    lastWarehId = warehId;
  }

  /**
   * After moving to another note, re-scopes the visible panels and forgets the related document
   * lines.
   */
  @Override
  protected void afterNavigate() {
    super.afterNavigate();

    if (pssInfoPanel.isVisible() || productInputPanel.isVisible())
      updateUnitScope();

    // Related document checks apply only until the user leaves the note. They return once
    // REL_DOC_NUM is changed again.
    recordSet = null;
  }
  /**
   * Days covered by the default list filter, from DEFAULT_DAYS_IN_DOC_FILTER. It stays -1 when
   * that parameter cannot be read, and initializeFilter then does nothing.
   */
  private int defaultDaysInFilter = -1;
  /**
   * Actions are created while the fields are initialised, before initComponents and the
   * constructor bind them to buttons and menus.
   */
  private BxiNewAction bxiNewAction = new BxiNewAction();
  private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();
  private BxiClearAction bxiClearAction = new BxiClearAction();
  private ConfirmAction confirmAction = new ConfirmAction();
  private RedoAction redoAction = new RedoAction();
  private AbolishAction abolishAction = new AbolishAction();
  private PackAction packAction = new PackAction();
  private UIDDeleteAction uidDeleteAction = new UIDDeleteAction();
  private UIDClearAction uidClearAction = new UIDClearAction();

  /**
   * Fetches everything the form needs before it shows. It returns the code tables in a fixed-order
   * array for prepared and sets the parameter fields as a side effect.
   */
  protected Object prepareData() throws Exception {

    entityClass = BoxNote.class;

    // Notes are keyed by owning unit and note number, which buildKey and the related lookups rely
    // on.
    keyColumns = new String[] { "UNIT_ID", "BXN_NUM" };

    detailKeyColumns.put(detailDataSet, new String[] { "PROD_CODE" });
    // Bxi rows are identified by class code, color, edition and eigen string, so the same class
    // and color with different spec quantities form separate rows.
    detailKeyColumns.put(auxTdDataSet, new String[] { "PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR" });

    try {
      defaultDaysInFilter = Integer.valueOf(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
    } catch (Exception e) {
    }

    // Slot order is read by prepared. 0 to 4 hold the boolean, progress, box kind, box reason and
    // document type codes, 5 and 6 colors and specs, 7 box standards, 8 to 10 spec values,
    // captions and default, 11 editions, 12 product styles, and 13 SATs.
    Object[] data = new Object[14];

    data[0] = SysCodeHelper.getRecordSet("BOOLEAN");
    data[1] = SysCodeHelper.getRecordSet("BXN_PROG");
    data[2] = SysCodeHelper.getRecordSet("BOX_KIND");
    data[3] = SysCodeHelper.getRecordSet("BOX_RSN");
    data[4] = SysCodeHelper.getRecordSet("DOC_TYPE");
    data[5] = ColorHelper.getRecordSet();
    data[6] = SpecHelper.getRecordSet();
    VariantHolder vh = new VariantHolder();
    VariantHolder rh = new VariantHolder();
    rh.value = new TransientRecordSet();
    // A false return from BoxStandard.list raises the server message and stops the form from
    // preparing.
    if (!(new RMIProxy((Consumer.getDefaultConsumer()).getSession()))
        .newStub(BoxStandard.class).list(null, rh, vh))
      throw new Exception((String) vh.value);
    data[7] = rh.value;

    data[8] = SpecHelper.getSpecValues();
    data[9] = SpecHelper.getSpecCaptions();
    data[10] = SpecHelper.getDefaultSpecNumber();
    data[11] = SysCodeHelper.getRecordSet("EDITION");
    data[12] = SysCodeHelper.getRecordSet("PROD_STYLE");
    data[13] = SatHelper.getRecordSet();
    editAllowed = BoolStr.getBoolean(SysParameterHelper.getValue("BOX_NOTE_PACKER_EDITABLE"));
    boxKind = SysParameterHelper.getValue("BOX_NOTE_DEFAULT_BOX_KIND");
    allowInvalidBox = BoolStr.getBoolean(SysParameterHelper.getValue("BOX_CODE_REQUIRED"));
    // These parameters hold per-document tables, and get with BXN picks this form's entry.
    allowNegativeQty = BoolStr.getBoolean(new PatternedCodeTable(
        SysParameterHelper.getValue("DOC_NEGATIVE_QUANTITY_ALLOWED")).get(new String[] { "BXN" }, null));
    keyText = new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_INPUT_STOCK_LIMIT")).get(
        new String[] { "BXN" }, null);
    productBxiStockLimit = new PatternedCodeTable(
        SysParameterHelper.getValue("PRODUCT_BXI_INPUT_STOCK_LIMIT")).get(new String[] { "BXN" }, null);
    productInputFreezeAtWrong = BoolStr.getBoolean(new PatternedCodeTable(
        SysParameterHelper.getValue("PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA")).get(new String[] { "BXN" }, null));
    dirty = BoolStr
        .getBoolean(new PatternedCodeTable(SysParameterHelper
            .getValue("PRODUCT_BXI_INPUT_LOCKED_AT_WRONG_FORMULA")).get(new String[] { "BXN" }, null));
    bxiUnitVisible = BoolStr.getBoolean(new PatternedCodeTable(
        SysParameterHelper.getValue("DOC_BXI_UNIT_VISIBLE")).get(new String[] { "BXN" }, null));
    enabled = BoolStr.getBoolean(SysParameterHelper.getValue("FREE_PRODUCT_BXI_ENABLED"));
    // masterComponents records whether bxnNumField is editable, from DOC_NUMBER_EDITABLE.
    masterComponents.put(bxnNumField, BoolStr.getBoolean(new PatternedCodeTable(
        SysParameterHelper.getValue("DOC_NUMBER_EDITABLE")).get(new String[] { "BXN" }, null)));
    columnFormula = DocProductClassColumnsExtender.getFormula("BXN");
    bxiDisplayMode = new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_BXI_DISPLAY_MODE")).get(
        new String[] { "BXN" }, null);
    // The display mode can be absent. It becomes "" so that later equalsIgnoreCase calls work.
    if (bxiDisplayMode == null) {
      bxiDisplayMode = "";
    }
    filter = new PatternedCodeTable(SysParameterHelper.getValue("PSS_WAREHOUSE_SCOPE")).get(
        new String[] { "BXN" }, null);
    // An absent or empty scope filter becomes C, which updateUnitScope treats as the owner-wide
    // scope with no re-scoping on warehouse changes.
    if (filter == null || filter.length() == 0) {
      filter = "C";
    }
    return data;
  }

  /**
   * Binds the data fetched in prepareData into the data sets and configures the spread and bxi
   * views and the panels.
   */
  protected void prepared(Object data) {

    Object[] _data = (Object[]) data;

    // Works on a clone of the document type codes and walks backwards, so that deleting does not
    // shift records still to be visited. It keeps only the eight types the related number listener
    // handles.
    RecordSet doc = (RecordSet) (((RecordSet) _data[4])).clone();

    for (int r = doc.recordCount() - 1; r >= 0; --r) {
      String dtc = doc.getRecord(r).getField("CODE").toString();
      if (!(dtc.equals("GDN") || dtc.equals("GRN") || dtc.equals("SLC") || dtc.equals("PRC") || dtc.equals("CPR")
          || dtc.equals("IBC") || dtc.equals("IRC") || dtc.equals("TFN")))
        doc.delete(r);
    }

    DataSetHelper.loadFromRecordSet(booleanDataSet, (RecordSet) _data[0]);
    DataSetHelper.loadFromRecordSet(progressDataSet, (RecordSet) _data[1]);
    DataSetHelper.loadFromRecordSet(boxKindDataSet, (RecordSet) _data[2]);
    DataSetHelper.loadFromRecordSet(boxReasonDataSet, (RecordSet) _data[3]);
    DataSetHelper.loadFromRecordSet(attachDataSet, doc);
    DataSetHelper.loadFromRecordSet(colorDataSet, (RecordSet) _data[5]);
    DataSetHelper.loadFromRecordSet(specDataSet, (RecordSet) _data[6]);
    DataSetHelper.loadFromRecordSet(boxStandardDataSet, (RecordSet) _data[7]);
    DataSetHelper.loadFromRecordSet(satDataSet, (RecordSet) _data[13]);

    // Auto create product class columns
    DocProductClassColumnsExtender.extend(columnFormula, masterDataSet, null, null);

    // Columns named in _masks are passed to the class column extender for the product lines. They
    // are also attached to the class code key of the spread view below.
    StringBuffer _masks = new StringBuffer(
        "PROD_CLS_ID;PROD_NAME;UID_ADOPTED;QTY_DIGIT;SPEC_GRP_ID;MFR_ID;MFR_CODE;MFR_NAME");
    DocProductClassColumnsExtender.extend(columnFormula, detailDataSet, _masks, null);

    detailTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    detailTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
    detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");

    bxiTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    bxiTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
    bxiTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    bxiTable.setHeaderGroupColumnName("SPEC_GRP_ID");

    // Spread view keys are class code, color code, edition, SPEC_NUM and the row number columns,
    // each with the columns that travel with it. SPEC_NUM is the expanded key whose values and
    // captions come from slots 8 and 9.
    detailTdDataSet.setKeyColumns(new String[] { "PROD_CLS_CODE:*=" + _masks.toString(),
        "COLOR_CODE:#*=COLOR_ID;COLOR_NAME", "EDITION:#*=EDITION_DESC",
        "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME", "*=ROW_NUM;MAX_ROW_NUM" });
    detailTdDataSet.setValueColumns(new String[] { "QTY=#S" });
    detailTdDataSet.setEnabledValueColumns(new String[] { "QTY" });
    detailTdDataSet.setExpandedKeyValues((ArrayList) _data[8]);
    detailTdDataSet.setExpandedKeyCaptions((HashMap) _data[9]);
    detailTdDataSet.setExpandedKeyName("SPEC_NUM");
    detailTdDataSet.setDefaultExpandedKeyValue((Variant) _data[10]);

    bxiDataSet.getColumn("QTY").setReadOnly(!enabled);
    _masks = new StringBuffer(
        "PROD_CLS_ID;PROD_NAME;UID_ADOPTED;QTY_DIGIT;SPEC_GRP_ID;BXI_UNIT_CODE;BXI_UNIT_NAME");
    DocProductClassColumnsExtender.extend(columnFormula, bxiDataSet, _masks, null);
    // Display mode N or B shows the SAT name column of the bxi rows.
    if (bxiDisplayMode.equalsIgnoreCase("N") || bxiDisplayMode.equalsIgnoreCase("B")) {
      bxiDataSet.getColumn("SAT_NAME").setVisible(1);
    }
    // canAddBxi holds unless free bxi entry is off and the mode is N. It controls the bxi input
    // panel detail and adds the # flag to the QTY value column.
    boolean canAddBxi = (enabled || !bxiDisplayMode.equalsIgnoreCase("N"));
    productBxiInputPanel.setBxiDetailVisible(canAddBxi);
    // Bxi keys add EGN_STR, carrying SAT and UNIT_QTY, so that rows differing only in spec
    // quantities stay apart.
    auxTdDataSet.setKeyColumns(new String[] { "PROD_CLS_CODE:*=" + _masks.toString(),
        "COLOR_CODE:#*=COLOR_ID;COLOR_NAME", "EDITION:#*=EDITION_DESC",
        "EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY", "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME" });
    auxTdDataSet.setValueColumns(new String[] { "QTY=" + (canAddBxi ? "#" : "") + "S" });
    auxTdDataSet.setEnabledValueColumns(new String[] { "QTY" });
    auxTdDataSet.setExpandedKeyValues((ArrayList) _data[8]);
    auxTdDataSet.setExpandedKeyCaptions((HashMap) _data[9]);
    auxTdDataSet.setExpandedKeyName("SPEC_NUM");
    auxTdDataSet.setDefaultExpandedKeyValue((Variant) _data[10]);
    bxiDataSet.getColumn("QTY").setReadOnly(false);

    DataSetHelper.loadFromRecordSet(editionDataSet, (RecordSet) _data[11]);

    DataSetHelper.loadFromRecordSet(dataSet, (RecordSet) _data[12]);

    cancelledLabel.setVisible(false);

    // doClick runs the same listeners as a user click, so the default spread view and input panels
    // open fully wired.
    if (BoolStr.getBoolean(SysParameterHelper.getValue("DEFAULT_SPREADED"))) {
      spreadCheckBox.doClick();
    }

    if (BoolStr.getBoolean(SysParameterHelper.getValue("PRODUCT_INPUT_DEFAULT_VISIBLE"))) {
      assisInputCheckBox.doClick();
    }

    if (BoolStr.getBoolean(SysParameterHelper.getValue("PRODUCT_BXI_INPUT_DEFAULT_VISIBLE"))) {
      bxiAssisInputCheckBox.doClick();
    }

    // Stock limits and the wrong-formula lock are applied once, from the values read in
    // prepareData.
    productInputPanel.setStockLimit(keyText);
    productBxiInputPanel.setStockLimit(productBxiStockLimit);
    productInputPanel.setFreezeAtWrong(productInputFreezeAtWrong);
    productBxiInputPanel.setFreezeAtWrong(dirty);

    // Bxi unit columns stay hidden unless DOC_BXI_UNIT_VISIBLE allows them for BXN.
    if (!bxiUnitVisible) {
      auxTdDataSet.getColumn("BXI_UNIT_CODE").setVisible(0);
      auxTdDataSet.getColumn("BXI_UNIT_NAME").setVisible(0);
    }
    // The list filter panel gets BOX_NOTE_VIEW as its PRIV_VENDER and PRIV_WAREH variables.
    dataSetFilterPanel.getVariables().put("PRIV_VENDER", "BOX_NOTE_VIEW");
    dataSetFilterPanel.getVariables().put("PRIV_WAREH", "BOX_NOTE_VIEW");
  }

  /**
   * Adds the bxi and UID lists to the base class's detail lists with their own actions and row
   * count labels. The UID list gets delete and clear but no new-row action.
   */
  @Override
  protected void linkDetailDataSets() {

    super.linkDetailDataSets();

    detailDataSets.add(auxTdDataSet);
    detailNewActions.put(auxTdDataSet, bxiNewAction);
    detailDeleteActions.put(auxTdDataSet, bxiDeleteAction);
    detailClearActions.put(auxTdDataSet, bxiClearAction);
    detailRowCountLabels.put(auxTdDataSet, bxiLabel);

    detailDataSets.add(uidDataSet);
    detailDeleteActions.put(uidDataSet, uidDeleteAction);
    detailClearActions.put(uidDataSet, uidClearAction);
    detailRowCountLabels.put(uidDataSet, rowCountValueLabel);
  }

  /**
   * When a default day count is set, the list filter starts at that many days up to today. For
   * example, 7 days gives a FROM date six days before the TO date, which counts today.
   */
  protected void initializeFilter(DataSet filter) {
    if (defaultDaysInFilter > 0) {
      Calendar cal = Calendar.getInstance();
      String dateTo = "DOC_DATE#TO_DATE";
      if (filter.hasColumn(dateTo) != null) {
        filter.setDate(dateTo, new Date(cal.getTimeInMillis()));
      }
      String dateFrom = "DOC_DATE#FROM_DATE";
      if (filter.hasColumn(dateFrom) != null) {
        // Subtracts one day less than the count, so that today is included in the range.
        cal.add(Calendar.DAY_OF_MONTH, -(defaultDaysInFilter - 1));
        filter.setDate(dateFrom, new Date(cal.getTimeInMillis()));
      }
    }
  }

  /**
   * Sets the view, add, modify and delete flags from the user's privileges, checked without a
   * specific unit.
   */
  protected void checkPrivileges() throws Exception {

    VariantHolder reason = new VariantHolder();

    canView = SysUserPaHelper.validate(null, "BOX_NOTE_VIEW", Global.UNKNOWN_ID, reason);
    canInsert = SysUserPaHelper.validate(null, "BOX_NOTE_ADD", Global.UNKNOWN_ID, reason);
    canModify = SysUserPaHelper.validate(null, "BOX_NOTE_MODIFY", Global.UNKNOWN_ID, reason);
    canDelete = SysUserPaHelper.validate(null, "BOX_NOTE_DELETE", Global.UNKNOWN_ID, reason);
  }

  /**
   * Notes in progress PG or CN that are not cancelled may be deleted. Any other progress, or a
   * cancelled note, may not.
   */
  protected boolean canDeleteRow() {

    String progress = masterDataSet.getString("PROGRESS");
    boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));

    if (!(progress.equals("PG") || progress.equals("CN")) || cancelled) {
      return false;
    }

    return true;
  }

  /**
   * Editing is limited to notes still in progress PG and not cancelled.
   */
  @Override
  protected boolean canModifyRow() {

    String progress = masterDataSet.getString("PROGRESS");
    boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));

    if (progress.equals("PG") && !cancelled) {
      return true;
    }

    return false;
  }

  /**
   * With no note and no insert in progress, all four workflow actions are switched off after the
   * base status.
   */
  @Override
  protected void showStatus() {
    super.showStatus();
    if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
      confirmAction.setEnabled(false);
      redoAction.setEnabled(false);
      abolishAction.setEnabled(false);
      packAction.setEnabled(false);
    }

  }

  // Builds the data sets with their columns and the panels and tabs of the form.
  private void initComponents() throws Exception {
    // Lookup tables for the pick lists are created here and filled later in prepared.
    booleanDataSet = new StorageDataSet();
    progressDataSet = new StorageDataSet();
    // One object under two names, so that filterCodes edits the same rows the REL_DOC_TYPE_DESC
    // pick list reads.
    attachDataSet = attachmentDataSet = new StorageDataSet();
    boxReasonDataSet = new StorageDataSet();
    boxKindDataSet = new StorageDataSet();
    editionDataSet = new StorageDataSet();
    satDataSet = new StorageDataSet();
    dataSet = new StorageDataSet();
    colorDataSet = new StorageDataSet();
    specDataSet = new StorageDataSet();
    boxStandardDataSet = new StorageDataSet();

    Column unitIdColumn = new Column();
    unitIdColumn.setModel("BXN.UNIT_ID");
    unitIdColumn.setVisible(0);
    Column unitCodeColumn = new Column();
    unitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");
    unitCodeColumn.setVisible(0);
    Column unitNameColumn = new Column();
    unitNameColumn.setModel("SYS_UNIT.UNIT_NAME");
    unitNameColumn.setVisible(0);
    Column bxnNumColumn = new Column();
    bxnNumColumn.setModel("BXN.BXN_NUM");
    Column docDateColumn = new Column();
    docDateColumn.setModel("BXN.DOC_DATE");
    Column warehIdColumn = new Column();
    warehIdColumn.setModel("BXN.WAREH_ID");
    warehIdColumn.setVisible(0);
    Column warehNumColumn = new Column();
    warehNumColumn.setModel("WAREH.WAREH_NUM");
    // Warehouse number validation fills the warehouse id, location rule, default location and UID
    // flag.
    warehNumColumn.addColumnChangeListener(new MasterDataSetWarehNumColumnChangeListener());
    warehNumColumn.addColumnCustomEditListener(new MasterDataSetWarehNumColumnCustomEditListener());
    Column warehNameColumn = new Column();
    warehNameColumn.setModel("WAREH.WAREH_NAME");
    Column locAdoptedColumn = new Column();
    locAdoptedColumn.setModel("WAREH.LOC_ADOPTED");
    locAdoptedColumn.setVisible(0);
    Column locAdoptedDescColumn = new Column();
    locAdoptedDescColumn.setModel("SYS_CODE_DESC.LOC_ADOPTED_DESC");
    // Shows the DESCRIPTION from booleanDataSet whose CODE equals LOC_ADOPTED. Most *_DESC columns
    // below use the same code-to-description pattern on their own table.
    locAdoptedDescColumn.setPickList(new PickListDescriptor(booleanDataSet,
        new String[]{ "CODE" }, new String[]{ "DESCRIPTION" },
        new String[]{ "LOC_ADOPTED" }, "DESCRIPTION", true));
    locAdoptedDescColumn.setCalcType(3);
    Column locIdColumn = new Column();
    locIdColumn.setModel("BXN.LOC_ID");
    locIdColumn.setVisible(0);
    Column locNumColumn = new Column();
    locNumColumn.setModel("WAREH_LOC.LOC_NUM");
    locNumColumn.addColumnChangeListener(new MasterDataSetLocNumColumnChangeListener());
    locNumColumn.addColumnCustomEditListener(new MasterDataSetLocNumColumnCustomEditListener());
    Column boxCodeColumn = new Column();
    // Changing the box code loads the box's header, lines and bxi rows.
    boxCodeColumn.addColumnChangeListener(new MasterDataSetBoxCodeColumnChangeListener());
    boxCodeColumn.setModel("BXN.BOX_CODE");
    Column relDocTypeColumn = new Column();
    // Changing the related document type clears its number and first demands a box reason.
    relDocTypeColumn.addColumnChangeListener(new MasterDataSetRelDocTypeColumnChangeListener());
    relDocTypeColumn.setModel("BXN.REL_DOC_TYPE");
    relDocTypeColumn.setVisible(0);
    Column relDocTypeDescColumn = new Column();
    relDocTypeDescColumn.setModel("SYS_CODE_DESC.REL_DOC_TYPE_DESC");
    relDocTypeDescColumn.setPickList(new PickListDescriptor(attachDataSet,
        new String[]{ "CODE" }, new String[]{ "DESCRIPTION" },
        new String[]{ "REL_DOC_TYPE" }, "DESCRIPTION", true));
    relDocTypeDescColumn.setCalcType(3);
    Column relDocUnitIdColumn = new Column();
    relDocUnitIdColumn.setModel("BXN.REL_DOC_UNIT_ID");
    relDocUnitIdColumn.setVisible(0);
    Column relDocUnitCodeColumn = new Column();
    relDocUnitCodeColumn.setModel("REL_DOC_UNIT.REL_DOC_UNIT_CODE");
    relDocUnitCodeColumn.setVisible(0);
    Column relDocUnitNameColumn = new Column();
    relDocUnitNameColumn.setModel("REL_DOC_UNIT.REL_DOC_UNIT_NAME");
    relDocUnitNameColumn.setVisible(0);
    Column relDocNumColumn = new Column();
    // Validation and picker of the related document number, which keep that document's lines for
    // quantity checks.
    relDocNumColumn.addColumnChangeListener(new MasterDataSetRelDocNumColumnChangeListener());
    relDocNumColumn.addColumnCustomEditListener(new MasterDataSetRelDocNumColumnCustomEditListener());
    relDocNumColumn.setModel("BXN.REL_DOC_NUM");
    Column boxRsnColumn = new Column();
    boxRsnColumn.addColumnChangeListener(new MasterDataSetBoxRsnColumnChangeListener());
    boxRsnColumn.setModel("BXN.BOX_RSN");
    boxRsnColumn.setVisible(0);
    Column boxRsnDescColumn = new Column();
    boxRsnDescColumn.setModel("SYS_CODE_DESC.BOX_RSN_DESC");
    boxRsnDescColumn.setPickList(new PickListDescriptor(boxReasonDataSet,
        new String[]{ "CODE" }, new String[]{ "DESCRIPTION" },
        new String[]{ "BOX_RSN" }, "DESCRIPTION", true));
    boxRsnDescColumn.setCalcType(3);
    Column boxKindColumn = new Column();
    boxKindColumn.setModel("BXN.BOX_KIND");
    boxKindColumn.addColumnChangeListener(new MasterDataSetBoxKindColumnChangeListener());
    boxKindColumn.setVisible(0);
    Column boxKindDescColumn = new Column();
    boxKindDescColumn.setModel("SYS_CODE_DESC.BOX_KIND_DESC");
    boxKindDescColumn.setPickList(new PickListDescriptor(boxKindDataSet,
        new String[]{ "CODE" }, new String[]{ "DESCRIPTION" },
        new String[]{ "BOX_KIND" }, "DESCRIPTION", true));
    boxKindDescColumn.setCalcType(3);
    Column bxiEnabledColumn = new Column();
    bxiEnabledColumn.setModel("BOX.BXI_ENABLED");
    bxiEnabledColumn.setVisible(0);
    Column uidEnabledColumn = new Column();
    uidEnabledColumn.setVisible(0);
    // Changing UID_ENABLED empties the UID rows and refreshes the tabs.
    uidEnabledColumn.addColumnChangeListener(new MasterDataSetUidEnabledColumnChangeListener());
    uidEnabledColumn.setModel("BOX.UID_ENABLED");
    Column uidEnabledDescColumn = new Column();
    uidEnabledDescColumn.setPickList(new PickListDescriptor(booleanDataSet,
        new String[]{ "CODE" }, new String[]{ "DESCRIPTION" },
        new String[]{ "UID_ENABLED" }, "DESCRIPTION", true));
    uidEnabledDescColumn.setModel("SYS_CODE_DESC.UID_ENABLED_DESC");
    // BOX.PROGRESS is held as BOX_PROG so that it does not collide with the note's own PROGRESS
    // column.
    Column boxProgColumn = new Column();
    boxProgColumn.setModel("BOX.PROGRESS");
    boxProgColumn.setColumnName("BOX_PROG");
    boxProgColumn.setVisible(0);
    Column prodClsIdColumn = new Column();
    prodClsIdColumn.setModel("BOX.PROD_CLS_ID");
    prodClsIdColumn.setVisible(0);
    Column prodClsCodeColumn = new Column();
    prodClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
    Column prodNameColumn = new Column();
    prodNameColumn.setModel("PROD_CLS.PROD_NAME");
    Column uidAdoptedColumn = new Column();
    uidAdoptedColumn.setModel("PROD_CLS.UID_ADOPTED");
    uidAdoptedColumn.setVisible(0);
    Column colorIdColumn = new Column();
    colorIdColumn.setModel("BOX.COLOR_ID");
    colorIdColumn.setVisible(0);
    Column colorCodeColumn = new Column();
    colorCodeColumn.setModel("COLOR.COLOR_CODE");
    colorCodeColumn.setVisible(0);
    colorCodeColumn.setPickList(new PickListDescriptor(colorDataSet,
        new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
        new String[] { "COLOR_ID" }, "COLOR_CODE", true));
    colorCodeColumn.setCalcType(3);
    Column colorNameColumn = new Column();
    colorNameColumn.setModel("COLOR.COLOR_NAME");
    colorNameColumn.setPickList(new PickListDescriptor(colorDataSet,
        new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
        new String[] { "COLOR_ID" }, "COLOR_NAME", true));
    colorNameColumn.setCalcType(3);
    Column editionColumn = new Column();
    editionColumn.setModel("PRODUCT.EDITION");
    editionColumn.setVisible(0);
    Column editionDescColumn = new Column();
    editionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
    editionDescColumn.setEditable(false);
    editionDescColumn.setPickList(new PickListDescriptor(editionDataSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "EDITION" }, "DESCRIPTION", true));
    Column venderIdColumn = new Column();
    venderIdColumn.setVisible(0);
    venderIdColumn.setModel("UNIT_PROD_CLS.VENDER_ID");
    Column venderCodeColumn = new Column();
    venderCodeColumn.setEditable(false);
    venderCodeColumn.setModel("VENDER.VENDER_CODE");
    Column venderNameColumn = new Column();
    venderNameColumn.setEditable(false);
    venderNameColumn.setModel("VENDER.VENDER_NAME");
    Column mfrIdColumn = new Column();
    mfrIdColumn.setVisible(0);
    mfrIdColumn.setModel("PROD_CLS.MFR_ID");
    Column mfrCodeColumn = new Column();
    mfrCodeColumn.setEditable(false);
    mfrCodeColumn.setModel("MFR.MFR_CODE");
    Column mfrNameColumn = new Column();
    mfrNameColumn.setEditable(false);
    mfrNameColumn.setModel("MFR.MFR_NAME");
    Column prodIdColumn = new Column();
    prodIdColumn.setModel("BOX.PROD_ID");
    prodIdColumn.setVisible(0);
    Column prodCodeColumn = new Column();
    prodCodeColumn.setModel("PRODUCT.PROD_CODE");
    Column egnStrColumn = new Column();
    egnStrColumn.setModel("BOX.EGN_STR");
    Column satIdColumn = new Column();
    satIdColumn.setModel("BOX.SAT_ID");
    satIdColumn.setVisible(0);
    Column satNumColumn = new Column();
    satNumColumn.setModel("SAT.SAT_NUM");
    Column boxStdIdColumn = new Column();
    boxStdIdColumn.setVisible(0);
    boxStdIdColumn.setModel("BOX.BOX_STD_ID");
    Column boxStdNameColumn = new Column();
    boxStdNameColumn.setPickList(new PickListDescriptor(boxStandardDataSet,
        new String[]{"BOX_STD_ID"}, new String[]{"BOX_STD_NAME"}, new String[]{"BOX_STD_ID"}, "BOX_STD_NAME", true));
    boxStdNameColumn.setModel("BOX_STD.BOX_STD_NAME");
    Column specGrpIdColumn = new Column();
    specGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");
    specGrpIdColumn.setVisible(0);
    Column ttlQtyColumn = new Column();
    ttlQtyColumn.setModel("BOX.TTL_QTY");
    Column pckrIdColumn = new Column();
    pckrIdColumn.setModel("BXN.PCKR_ID");
    pckrIdColumn.setVisible(0);
    Column pckrNumColumn = new Column();
    pckrNumColumn.setModel("PCKR.PCKR_NUM");
    pckrNumColumn.addColumnChangeListener(new MasterDataSetPckrNumColumnChangeListener());
    pckrNumColumn.addColumnCustomEditListener(new MasterDataSetPckrNumColumnCustomEditListener());
    Column pckrNameColumn = new Column();
    pckrNameColumn.setModel("PCKR.PCKR_NAME");
    Column pckTimeColumn = new Column();
    pckTimeColumn.setModel("BXN.PCK_TIME");
    Column oprIdColumn = new Column();
    oprIdColumn.setModel("BXN.OPR_ID");
    oprIdColumn.setVisible(0);
    Column oprNumColumn = new Column();
    oprNumColumn.setModel("OPR.OPR_NUM");
    Column oprNameColumn = new Column();
    oprNameColumn.setModel("OPR.OPR_NAME");
    Column updTimeColumn = new Column();
    updTimeColumn.setModel("BOX.UPD_TIME");
    Column opTimeColumn = new Column();
    opTimeColumn.setModel("BXN.OP_TIME");
    Column effectiveColumn = new Column();
    effectiveColumn.setModel("BXN.EFFECTIVE");
    effectiveColumn.setVisible(0);
    Column effectiveDescColumn = new Column();
    effectiveDescColumn.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
    effectiveDescColumn.setPickList(new PickListDescriptor(booleanDataSet,
        new String[]{"CODE"}, new String[]{"DESCRIPTION"},
        new String[]{"EFFECTIVE"}, "DESCRIPTION", true));
    effectiveDescColumn.setCalcType(3);
    Column progressColumn = new Column();
    progressColumn.setModel("BXN.PROGRESS");
    progressColumn.setVisible(0);
    Column progressDescColumn = new Column();
    progressDescColumn.setModel("SYS_CODE_DESC.PROGRESS_DESC");
    progressDescColumn.setPickList(new PickListDescriptor(progressDataSet,
        new String[]{"CODE"}, new String[]{"DESCRIPTION"},
        new String[]{"PROGRESS"}, "DESCRIPTION", true));
    progressDescColumn.setCalcType(3);
    Column cancelledColumn = new Column();
    cancelledColumn.setModel("BXN.CANCELLED");
    cancelledColumn.setVisible(0);
    Column cancelledDescColumn = new Column();
    cancelledDescColumn.setModel("SYS_CODE_DESC.CANCELLED_DESC");
    cancelledDescColumn.setPickList(new PickListDescriptor(booleanDataSet,
        new String[]{"CODE"}, new String[]{"DESCRIPTION"},
        new String[]{"CANCELLED"}, "DESCRIPTION", true));
    cancelledDescColumn.setCalcType(3);
    Column remarksColumn = new Column();
    remarksColumn.setModel("BXN.REMARKS");
    masterDataSet.addEditListener(new MasterDataSetEditListener());
    // TTL_QTY_SUM totals TTL_QTY over the master rows and is shown in the form footer.
    Column ttlQtySumColumn = new Column();
    ttlQtySumColumn.setModel("ARQ.TTL_QTY");
    ttlQtySumColumn.setColumnName("TTL_QTY_SUM");
    ttlQtySumColumn.setAgg(new AggDescriptor(null, "TTL_QTY", new SumAggOperator()));
    ttlQtySumColumn.setCalcType(2);
    // Column order is only for display. Code reaches each column by name.
    masterDataSet.setColumns(
      new Column[] {
        unitIdColumn, unitCodeColumn, unitNameColumn, bxnNumColumn, docDateColumn, warehIdColumn,
        warehNumColumn, warehNameColumn, locAdoptedColumn, locAdoptedDescColumn, locIdColumn, locNumColumn,
        boxCodeColumn, relDocTypeColumn, relDocTypeDescColumn, relDocUnitIdColumn, relDocUnitCodeColumn,
        relDocUnitNameColumn, relDocNumColumn, boxRsnColumn, boxRsnDescColumn, boxKindColumn,
        boxKindDescColumn, bxiEnabledColumn, uidEnabledColumn, uidEnabledDescColumn, boxStdIdColumn,
        boxStdNameColumn, boxProgColumn, prodClsIdColumn, prodClsCodeColumn, prodNameColumn,
        uidAdoptedColumn, specGrpIdColumn, colorIdColumn, colorCodeColumn, colorNameColumn, editionColumn,
        editionDescColumn, venderIdColumn, venderCodeColumn, venderNameColumn, mfrIdColumn, mfrCodeColumn,
        mfrNameColumn, egnStrColumn, satIdColumn, satNumColumn, prodIdColumn, prodCodeColumn, ttlQtyColumn,
        oprIdColumn, oprNumColumn, oprNameColumn, updTimeColumn, opTimeColumn, pckrIdColumn, pckrNumColumn,
        pckrNameColumn, pckTimeColumn, effectiveColumn, effectiveDescColumn, progressColumn,
        progressDescColumn, cancelledColumn, cancelledDescColumn, remarksColumn, ttlQtySumColumn
      });
    masterDataSet.open();

    Column detailProdIdColumn = new Column();
    detailProdIdColumn.setModel("BOX_DTL.PROD_ID");
    detailProdIdColumn.setVisible(0);
    Column detailProdCodeColumn = new Column();
    detailProdCodeColumn.setModel("PRODUCT.PROD_CODE");
    // The product code drives the whole line. Its listener and picker fill the class, spec, color
    // and edition.
    detailProdCodeColumn.addColumnChangeListener(new DetailDataSetProdCodeColumnChangeListener());
    detailProdCodeColumn.addColumnCustomEditListener(new DetailDataSetProdCodeColumnCustomEditListener());
    detailProdCodeColumn.setCustomEditable(true);
    Column detailProdClsIdColumn = new Column();
    detailProdClsIdColumn.setModel("PRODUCT.PROD_CLS_ID");
    detailProdClsIdColumn.setVisible(0);
    Column detailProdClsCodeColumn = new Column();
    detailProdClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
    // The class code is hidden in the plain list but serves as a key in the spread view and, by
    // delegation, in the bxi rows.
    detailProdClsCodeColumn.addColumnChangeListener(new DetailDataSetProdClsCodeColumnChangeListener());
    detailProdClsCodeColumn.addColumnCustomEditListener(new DetailDataSetProdClsCodeColumnCustomEditListener());
    detailProdClsCodeColumn.setCustomEditable(true);
    detailProdClsCodeColumn.setVisible(0);
    Column detailProdNameColumn = new Column();
    detailProdNameColumn.setModel("PROD_CLS.PROD_NAME");
    detailProdNameColumn.setEditable(false);
    detailProdNameColumn.setDataType(Variant.STRING);
    Column detailUidAdoptedColumn = new Column();
    detailUidAdoptedColumn.setModel("PROD_CLS.UID_ADOPTED");
    detailUidAdoptedColumn.setEditable(false);
    detailUidAdoptedColumn.setVisible(0);
    Column detailSpecGrpIdColumn = new Column();
    detailSpecGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");
    detailSpecGrpIdColumn.setVisible(0);
    Column detailQtyDigitColumn = new Column();
    detailQtyDigitColumn.setModel("PROD_CLS.QTY_DIGIT");
    detailQtyDigitColumn.setVisible(0);
    Column detailMfrIdColumn = new Column();
    detailMfrIdColumn.setVisible(0);
    detailMfrIdColumn.setModel("PROD_CLS.MFR_ID");
    Column detailMfrCodeColumn = new Column();
    detailMfrCodeColumn.setEditable(false);
    detailMfrCodeColumn.setModel("MFR.MFR_CODE");
    Column detailMfrNameColumn = new Column();
    detailMfrNameColumn.setEditable(false);
    detailMfrNameColumn.setModel("MFR.MFR_NAME");
    Column detailColorIdColumn = new Column();
    detailColorIdColumn.setModel("PROD_CLS.COLOR_ID");
    // COLOR_ID changes fill the class and edition for colors chosen on their own.
    detailColorIdColumn.addColumnChangeListener(new DetailDataSetColorIdColumnChangeListener());
    detailColorIdColumn.setVisible(0);
    Column detailColorCodeColumn = new Column();
    detailColorCodeColumn.setModel("COLOR.COLOR_CODE");
    detailColorCodeColumn.setCustomEditable(true);
    detailColorCodeColumn.addColumnCustomEditListener(new DetailDataSetColorCodeColumnCustomEditListener());
    detailColorCodeColumn.setCalcType(3);
    // The color code is looked up from colorDataSet by COLOR_ID, and its picker, rather than free
    // text, sets the value.
    detailColorCodeColumn.setPickList(new PickListDescriptor(colorDataSet,
        new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
        new String[] { "COLOR_ID" }, "COLOR_CODE", true));
    detailColorCodeColumn.setVisible(0);
    Column detailColorNameColumn = new Column();
    detailColorNameColumn.setModel("COLOR.COLOR_NAME");
    detailColorNameColumn.setEditable(false);
    detailColorNameColumn.setCalcType(3);
    detailColorNameColumn.setPickList(new PickListDescriptor(colorDataSet,
        new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
        new String[] { "COLOR_ID" }, "COLOR_NAME", true));
    Column detailEditionColumn = new Column();
    detailEditionColumn.setModel("PRODUCT.EDITION");
    detailEditionColumn.setCustomEditable(true);
    detailEditionColumn.addColumnCustomEditListener(new DetailDataSetEditionColumnCustomEditListener());
    detailEditionColumn.setVisible(0);
    Column detailEditionDescColumn = new Column();
    detailEditionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
    detailEditionDescColumn.setEditable(false);
    detailEditionDescColumn.setPickList(new PickListDescriptor(editionDataSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "EDITION" }, "DESCRIPTION", true));
    Column detailSpecIdColumn = new Column();
    detailSpecIdColumn.setModel("PRODUCT.SPEC_ID");
    detailSpecIdColumn.setVisible(0);
    Column detailSpecCodeColumn = new Column();
    detailSpecCodeColumn.setModel("SPEC.SPEC_CODE");
    detailSpecCodeColumn.setPickList(new PickListDescriptor(specDataSet,
        new String[]{"SPEC_ID"}, new String[]{"SPEC_CODE"}, new String[]{"SPEC_ID"}, "SPEC_CODE", true));
    detailSpecCodeColumn.setCalcType(3);
    detailSpecCodeColumn.setVisible(0);
    Column detailSpecNumColumn = new Column();
    detailSpecNumColumn.setModel("SPEC.SPEC_NUM");
    detailSpecNumColumn.setCalcType(3);
    detailSpecNumColumn.setPickList(new PickListDescriptor(specDataSet,
        new String[]{"SPEC_ID"}, new String[]{"SPEC_NUM"}, new String[]{"SPEC_ID"}, "SPEC_NUM", true));
    detailSpecNumColumn.setVisible(0);
    Column detailSpecNameColumn = new Column();
    detailSpecNameColumn.setModel("SPEC.SPEC_NAME");
    detailSpecNameColumn.setEditable(false);
    detailSpecNameColumn.setPickList(new PickListDescriptor(specDataSet,
        new String[]{"SPEC_ID"}, new String[]{"SPEC_NAME"}, new String[]{"SPEC_ID"}, "SPEC_NAME", true));
    detailSpecNameColumn.setCalcType(3);
    Column detailLineNumColumn = new Column();
    detailLineNumColumn.setModel("BOX_DTL.LINE_NUM");
    detailLineNumColumn.setVisible(0);
    Column detailRowNumColumn = new Column();
    detailRowNumColumn.setModel("BOX_DTL.ROW_NUM");
    detailRowNumColumn.setVisible(0);
    Column detailQtyColumn = new Column();
    detailQtyColumn.addColumnChangeListener(new DetailDataSetQtyColumnChangeListener());
    detailQtyColumn.setModel("BOX_DTL.QTY");
    // MAX_LINE_NUM is the maximum LINE_NUM over the lines, held as a whole number of up to six
    // digits. validateDetail adds one to it for each new line.
    Column maxLineNumColumn = new Column();
    maxLineNumColumn.setVisible(0);
    maxLineNumColumn.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
    maxLineNumColumn.setCalcType(2);
    maxLineNumColumn.setScale(0);
    maxLineNumColumn.setPrecision(6);
    maxLineNumColumn.setDataType(Variant.BIGDECIMAL);
    maxLineNumColumn.setColumnName("MAX_LINE_NUM");
    Column maxRowNumColumn = new Column();
    maxRowNumColumn.setVisible(0);
    maxRowNumColumn.setAgg(new AggDescriptor(null, "ROW_NUM", new MaxAggOperator()));
    maxRowNumColumn.setCalcType(2);
    maxRowNumColumn.setScale(0);
    maxRowNumColumn.setPrecision(6);
    maxRowNumColumn.setDataType(Variant.BIGDECIMAL);
    maxRowNumColumn.setColumnName("MAX_ROW_NUM");
    // QTY_SUM totals the line quantities and is shown by approvedLabel under the detail table.
    Column qtySumColumn = new Column();
    qtySumColumn.setModel("BOX_DTL.QTY");
    qtySumColumn.setColumnName("QTY_SUM");
    qtySumColumn.setAgg(new AggDescriptor(null, "QTY", new SumAggOperator()));
    qtySumColumn.setCalcType(2);
    detailDataSet.setColumns(
      new Column[] {
        detailProdIdColumn, detailProdCodeColumn, detailProdClsIdColumn, detailProdClsCodeColumn,
        detailProdNameColumn, detailUidAdoptedColumn, detailSpecGrpIdColumn, detailQtyDigitColumn,
        detailColorIdColumn, detailColorCodeColumn, detailColorNameColumn, detailSpecIdColumn,
        detailSpecCodeColumn, detailEditionColumn, detailEditionDescColumn, detailSpecNumColumn,
        detailSpecNameColumn, detailLineNumColumn, detailRowNumColumn, detailQtyColumn, detailMfrIdColumn,
        detailMfrCodeColumn, detailMfrNameColumn, maxLineNumColumn, maxRowNumColumn, qtySumColumn
      });
    detailDataSet.open();
    // Line navigation feeds the stock info panel, and line deletion removes that product's UIDs.
    detailDataSet.addNavigationListener(new DetailDataSetNavigationListener());
    detailDataSet.addEditListener(new DetailDataSetEditListener());

    // Bxi columns mirror the detail ones and add eigen string, SAT, bxi unit and unit quantity.
    bxiDataSet = new StorageDataSet();
    Column bxiProdIdColumn = new Column();
    bxiProdIdColumn.setVisible(0);
    bxiProdIdColumn.setModel("BOX_DTL.PROD_ID");
    Column bxiProdCodeColumn = new Column();
    bxiProdCodeColumn.setModel("PRODUCT.PROD_CODE");
    Column bxiProdClsIdColumn = new Column();
    bxiProdClsIdColumn.setVisible(0);
    bxiProdClsIdColumn.setModel("BOX.PROD_CLS_ID");
    Column bxiProdClsCodeColumn = new Column();
    bxiProdClsCodeColumn.setCustomEditable(true);
    bxiProdClsCodeColumn.addColumnCustomEditListener(new BxiDataSetProdClsCodeColumnCustomEditListener());
    // The class code and color columns of bxi rows delegate to the detail listeners, so both lists
    // follow one rule set.
    bxiProdClsCodeColumn.addColumnChangeListener(new BxiDataSetProdClsCodeColumnChangeListener());
    bxiProdClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
    Column bxiProdNameColumn = new Column();
    bxiProdNameColumn.setEditable(false);
    bxiProdNameColumn.setModel("PROD_CLS.PROD_NAME");
    Column bxiUidAdoptedColumn = new Column();
    bxiUidAdoptedColumn.setModel("PROD_CLS.UID_ADOPTED");
    bxiUidAdoptedColumn.setEditable(false);
    bxiUidAdoptedColumn.setVisible(0);
    Column bxiSpecGrpIdColumn = new Column();
    bxiSpecGrpIdColumn.setVisible(0);
    bxiSpecGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");
    Column bxiQtyDigitColumn = new Column();
    bxiQtyDigitColumn.setVisible(0);
    bxiQtyDigitColumn.setModel("PROD_CLS.QTY_DIGIT");
    Column bxiColorIdColumn = new Column();
    bxiColorIdColumn.addColumnChangeListener(new BxiDataSetColorIdColumnChangeListener());
    bxiColorIdColumn.setModel("BOX.COLOR_ID");
    bxiColorIdColumn.setVisible(0);
    Column bxiColorCodeColumn = new Column();
    bxiColorCodeColumn.setCustomEditable(true);
    bxiColorCodeColumn.addColumnCustomEditListener(new BxiDataSetColorCodeColumnCustomEditListener());
    bxiColorCodeColumn.setPickList(new PickListDescriptor(colorDataSet,
        new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
        new String[] { "COLOR_ID" }, "COLOR_CODE", true));
    bxiColorCodeColumn.setModel("COLOR.COLOR_CODE");
    bxiColorCodeColumn.setCalcType(3);
    Column bxiColorNameColumn = new Column();
    bxiColorNameColumn.setPickList(new PickListDescriptor(colorDataSet,
        new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
        new String[] { "COLOR_ID" }, "COLOR_NAME", true));
    bxiColorNameColumn.setModel("COLOR.COLOR_NAME");
    bxiColorNameColumn.setEditable(false);
    bxiColorNameColumn.setCalcType(3);
    Column bxiEditionColumn = new Column();
    bxiEditionColumn.setModel("PRODUCT.EDITION");
    bxiEditionColumn.setVisible(0);
    Column bxiEditionDescColumn = new Column();
    bxiEditionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
    bxiEditionDescColumn.setEditable(false);
    bxiEditionDescColumn.setPickList(new PickListDescriptor(editionDataSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "EDITION" }, "DESCRIPTION", true));
    Column bxiEgnStrColumn = new Column();
    bxiEgnStrColumn.setVisible(0);
    bxiEgnStrColumn.setModel("EGN_TBL.EGN_STR");
    Column bxiSatIdColumn = new Column();
    bxiSatIdColumn.setVisible(0);
    bxiSatIdColumn.setModel("BOX.SAT_ID");
    Column bxiSatNumColumn = new Column();
    bxiSatNumColumn.setModel("SAT.SAT_NUM");
    Column bxiSatNameColumn = new Column();
    bxiSatNameColumn.setModel("SAT.SAT_NAME");
    bxiSatNameColumn.setPickList(new PickListDescriptor(satDataSet,
        new String[]{"SAT_ID"}, new String[]{"SAT_NAME"}, new String[]{"SAT_ID"}, "SAT_NAME", true));
    bxiSatNameColumn.setEditable(false);
    bxiSatNameColumn.setVisible(0);
    Column bxiUnitCodeColumn = new Column();
    bxiUnitCodeColumn.setEditable(false);
    bxiUnitCodeColumn.setModel("BXI_UNIT.BXI_UNIT_CODE");
    Column bxiUnitNameColumn = new Column();
    bxiUnitNameColumn.setEditable(false);
    bxiUnitNameColumn.setModel("BXI_UNIT.BXI_UNIT_NAME");
    Column bxiUnitQtyColumn = new Column();
    bxiUnitQtyColumn.setModel("BOX_BXI.UNIT_QTY");
    bxiUnitQtyColumn.setVisible(0);
    Column bxiSpecIdColumn = new Column();
    bxiSpecIdColumn.setVisible(0);
    bxiSpecIdColumn.setModel("PRODUCT.SPEC_ID");
    Column bxiSpecCodeColumn = new Column();
    bxiSpecCodeColumn.setPickList(new PickListDescriptor(specDataSet,
        new String[]{"SPEC_ID"}, new String[]{"SPEC_CODE"}, new String[]{"SPEC_ID"}, "SPEC_CODE", true));
    bxiSpecCodeColumn.setVisible(0);
    bxiSpecCodeColumn.setModel("SPEC.SPEC_CODE");
    bxiSpecCodeColumn.setCalcType(3);
    Column bxiSpecNumColumn = new Column();
    bxiSpecNumColumn.setPickList(new PickListDescriptor(specDataSet,
        new String[]{"SPEC_ID"}, new String[]{"SPEC_NUM"}, new String[]{"SPEC_ID"}, "SPEC_NUM", true));
    bxiSpecNumColumn.setVisible(0);
    bxiSpecNumColumn.setModel("SPEC.SPEC_NUM");
    bxiSpecNumColumn.setCalcType(3);
    Column bxiSpecNameColumn = new Column();
    bxiSpecNameColumn.setEditable(false);
    bxiSpecNameColumn.setPickList(new PickListDescriptor(specDataSet,
        new String[]{"SPEC_ID"}, new String[]{"SPEC_NAME"}, new String[]{"SPEC_ID"}, "SPEC_NAME", true));
    bxiSpecNameColumn.setModel("SPEC.SPEC_NAME");
    bxiSpecNameColumn.setCalcType(3);
    Column bxiQtyColumn = new Column();
    // Bxi quantities are rounded to the class's QTY_DIGIT.
    bxiQtyColumn.addColumnChangeListener(new BxiDataSetQtyColumnChangeListener());
    bxiQtyColumn.setModel("EGN_TBL_DTL.QTY");
    bxiDataSet.setColumns(
      new Column[] {
        bxiProdIdColumn, bxiProdCodeColumn, bxiProdClsIdColumn, bxiProdClsCodeColumn, bxiProdNameColumn,
        bxiUidAdoptedColumn, bxiSpecGrpIdColumn, bxiQtyDigitColumn, bxiColorIdColumn, bxiColorCodeColumn,
        bxiColorNameColumn, bxiEditionColumn, bxiEditionDescColumn, bxiEgnStrColumn, bxiSatIdColumn,
        bxiSatNumColumn, bxiSatNameColumn, bxiUnitCodeColumn, bxiUnitNameColumn, bxiUnitQtyColumn,
        bxiSpecIdColumn, bxiSpecCodeColumn, bxiSpecNumColumn, bxiSpecNameColumn, bxiQtyColumn
      });
    bxiDataSet.open();

    // Listeners sit on the view, not on bxiDataSet: SAT and quantity edits, key resolution,
    // load-time display values, and a status refresh on insert.
    auxTdDataSet = new TdDataSet();
    auxTdDataSet.addColumnChangeListener(new BxiTdDataSetColumnChangeListener());
    auxTdDataSet.addKeysValidateListener(new BxiTdDataSetTdKeysValidateListener());
    auxTdDataSet.addLoadRowListener(new BxiTdDataSetLoadRowListener());
    auxTdDataSet.addEditListener(new BxiTdDataSetEditListener());
    auxTdDataSet.setDataSet(bxiDataSet);

    // UID rows cannot be inserted or edited in the table. The constructor hands uidDataSet to
    // productInputPanel's validator and register, and rows leave through the delete and clear
    // actions or the line delete listener.
    uidDataSet = new StorageDataSet();
    uidDataSet.addEditListener(new UidDataSetEditListener());
    uidDataSet.setEnableInsert(false);
    uidDataSet.setEnableUpdate(false);
    Column uidProdUidColumn = new Column();
    uidProdUidColumn.setModel("BOX_UID.PROD_UID");
    Column uidProdIdColumn = new Column();
    uidProdIdColumn.setModel("BOX_UID.PROD_ID");
    uidProdIdColumn.setVisible(0);
    uidDataSet.setColumns(new Column[] { uidProdUidColumn, uidProdIdColumn });
    uidDataSet.open();
    setTitle(DataModel.getDefault().getCaption("BXN"));
    formFooterPanel.setLayout(new BorderLayout());

    GridBagLayout summaryLayout = new GridBagLayout();
    summaryLayout.rowHeights = new int[] { 5, 5, 5 };
    summaryLayout.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
    detailSummaryExtendedPanel.setLayout(summaryLayout);
    formPane.setResizeWeight(0);

    GridBagLayout masterLayout = new GridBagLayout();
    masterLayout.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
    masterLayout.rowHeights = new int[] { 5, 5, 5, 5, 5, 5 };
    masterPanel.setLayout(masterLayout);
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 12, listTable.getRowHeight() * 10));

    GridBagLayout footerLayout = new GridBagLayout();
    footerLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
    footerExtendedPanel.setLayout(footerLayout);
    detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 32, detailTable.getRowHeight() * 12));

    // The extra operations menu shows confirm, redo, abolish and pack, each bound to the action
    // whose enabled state showRowStatus sets.
    confirmMenuItem2 = new JMenuItem();
    confirmMenuItem2.setAction(confirmAction);
    extOpMenu.add(confirmMenuItem2);
    redoMenuItem = new JMenuItem();
    redoMenuItem.setAction(redoAction);
    extOpMenu.add(redoMenuItem);
    extOpMenu.addSeparator();
    abolishMenuItem = new JMenuItem();
    abolishMenuItem.setAction(abolishAction);
    extOpMenu.add(abolishMenuItem);
    extOpMenu.addSeparator();
    // This menu item carries packAction.
    confirmMenuItem = new JMenuItem();
    confirmMenuItem.setAction(packAction);
    extOpMenu.add(confirmMenuItem);
    bxnNumLabel = new JLabel();
    bxnNumLabel.setText(DataModel.getDefault().getLabel("BXN.BXN_NUM"));
    masterPanel.add(bxnNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    bxnNumField = new JdbTextField();
    bxnNumField.setDataSet(masterDataSet);
    bxnNumField.setEditable(false);
    bxnNumField.setColumnName("BXN_NUM");
    masterPanel.add(bxnNumField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    docDateLabel = new JLabel();
    docDateLabel.setText(DataModel.getDefault().getLabel("BXN.DOC_DATE"));
    masterPanel.add(docDateLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    docDateField = new JdbTextField();
    docDateField.setDataSet(masterDataSet);
    docDateField.setColumnName("DOC_DATE");
    docDateField.setEditable(false);
    masterPanel.add(docDateField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    boxRsnLabel = new JLabel();
    boxRsnLabel.setForeground(SystemColor.activeCaption);
    boxRsnLabel.setText(DataModel.getDefault().getLabel("BXN.BOX_RSN"));
    masterPanel.add(boxRsnLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    boxRsnCombo = new JdbComboBox();
    boxRsnCombo.setDataSet(masterDataSet);
    boxRsnCombo.setPrototypeDisplayValue("");
    boxRsnCombo.setColumnName("BOX_RSN_DESC");
    masterPanel.add(boxRsnCombo, new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    locNumLabel = new JLabel();
    locNumLabel.setText(DataModel.getDefault().getLabel("WAREH_LOC.LOC_NUM"));
    masterPanel.add(locNumLabel, new GridBagConstraints(7, 2, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    footerLabel = new JLabel();
    footerLabel.setForeground(SystemColor.activeCaption);
    footerLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NUM"));
    masterPanel.add(footerLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
    footerPanel = new JPanel();
    footerPanel.setLayout(new BorderLayout());
    masterPanel.add(footerPanel, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    warehNumField = new JdbTextField();
    warehNumField.setDataSet(masterDataSet);
    warehNumField.setColumnName("WAREH_NUM");
    footerPanel.add(warehNumField);
    // Find buttons bound to a column open that column's custom edit picker, here the warehouse
    // dialog.
    actionButton = new JdbButton();
    actionButton.setDataSet(masterDataSet);
    actionButton.setColumnName("WAREH_NUM");
    actionButton.setMargin(new Insets(0, 0, 0, 0));
    actionButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
    footerPanel.add(actionButton, BorderLayout.EAST);
    noLabel = new JLabel();
    noLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NAME"));
    masterPanel.add(noLabel, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    noField = new JdbTextField();
    noField.setDataSet(masterDataSet);
    noField.setColumnName("WAREH_NAME");
    noField.setEditable(false);
    masterPanel.add(noField, new GridBagConstraints(5, 2, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    detailToolBar.addSeparator();
    assisInfoCheckBox = new JCheckBox();
    assisInfoCheckBox.addItemListener(new DetailAssisInfoCheckItemListener());
    assisInfoCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INFO"));
    detailToolBar.add(assisInfoCheckBox);
    assisInputCheckBox = new JCheckBox();
    assisInputCheckBox.addItemListener(new DetailAssisInputCheckItemListener());
    assisInputCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
    detailToolBar.add(assisInputCheckBox);
    spreadCheckBox = new JCheckBox();
    // The spread check box uses an ActionListener, so it runs on clicks and doClick but not on
    // programmatic setSelected.
    spreadCheckBox.addActionListener(new DetailSpreadedCheckActionListener());
    spreadCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
    detailToolBar.add(spreadCheckBox);
    bottomPanel = new JPanel();
    bottomPanel.setLayout(new BorderLayout());
    detailFooterPanel.add(bottomPanel, BorderLayout.NORTH);
    pssInfoPanel = new PssInfoPanel();
    bottomPanel.add(pssInfoPanel, BorderLayout.NORTH);
    pssInfoPanel.setVisible(false);
    productInputPanel = new ProductInputPanel();
    bottomPanel.add(productInputPanel, BorderLayout.SOUTH);
    productInputPanel.setVisible(false);
    approvedCaptionLabel = new JLabel();
    detailSummaryExtendedPanel.add(approvedCaptionLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    approvedCaptionLabel.setText(DataModel.getDefault().getLabel("BOX.TTL_QTY"));
    // Bound to QTY_SUM, so it shows the live total of line quantities.
    approvedLabel = new JdbLabel();
    approvedLabel.setDataSet(detailDataSet);
    approvedLabel.setColumnName("QTY_SUM");
    detailSummaryExtendedPanel.add(approvedLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    summaryFillerPanel = new JPanel();
    detailSummaryExtendedPanel.add(summaryFillerPanel, new GridBagConstraints(7, 1, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    footerWestPanel = new JPanel();
    formFooterPanel.add(footerWestPanel, BorderLayout.WEST);
    checkedLabel = new JdbLabel();
    footerWestPanel.add(checkedLabel);
    checkedLabel.setDataSet(masterDataSet);
    checkedLabel.setColumnName("PROGRESS_DESC");
    cancelledLabel = new JLabel();
    cancelledLabel.setForeground(SystemColor.RED);
    footerWestPanel.add(cancelledLabel);
    cancelledLabel.setText(DataModel.getDefault().getCaption("BXN.CANCELLED"));
    detailPanel = new JPanel();
    GridBagLayout gridBagLayout1 = new GridBagLayout();
    gridBagLayout1.rowHeights = new int[] { 5, 5, 5 };
    gridBagLayout1.columnWidths = new int[] { 5, 5, 5, 5, 5, 5 };
    detailPanel.setLayout(gridBagLayout1);
    formFooterPanel.add(detailPanel, BorderLayout.EAST);
    createdCaptionLabel = new JLabel();
    detailPanel.add(createdCaptionLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    createdCaptionLabel.setText(DataModel.getDefault().getLabel("OPR"));
    createdLabel = new JdbLabel();
    createdLabel.setDataSet(masterDataSet);
    createdLabel.setColumnName("OPR_NUM");
    detailPanel.add(createdLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    modifiedLabel = new JdbLabel();
    detailPanel.add(modifiedLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    modifiedLabel.setDataSet(masterDataSet);
    modifiedLabel.setColumnName("OPR_NAME");
    bxiPanel = new JPanel();
    bxiPanel.setLayout(new BorderLayout());
    // Tabs added here follow the base class's tabs: bxi, UID, basic info, control info and
    // remarks. showRowStatus enables the bxi and UID tabs by index.
    detailPane.addTab(DataModel.getDefault().getCaption("BXI_INFO"), null, bxiPanel, null);
    bxiToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"), DataModel.getDefault().getCaption("BXI")));
    bxiPanel.add(bxiToolBar, BorderLayout.NORTH);
    bxiAddButton = new JButton();
    bxiAddButton.setAction(bxiNewAction);
    bxiAddButton.setText("");
    bxiToolBar.add(bxiAddButton);
    bxiDeleteButton = new JButton();
    bxiDeleteButton.setAction(bxiDeleteAction);
    bxiDeleteButton.setText("");
    bxiToolBar.add(bxiDeleteButton);
    bxiClearButton = new JButton();
    bxiClearButton.setAction(bxiClearAction);
    bxiClearButton.setText("");
    bxiToolBar.add(bxiClearButton);
    bxiToolBar.addSeparator();
    bxiAssisInputCheckBox = new JCheckBox();
    bxiAssisInputCheckBox.addItemListener(new BxiAssisInputCheckItemListener());
    bxiAssisInputCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
    bxiToolBar.add(bxiAssisInputCheckBox);
    bxiScrollPane = new TableScrollPane();
    bxiPanel.add(bxiScrollPane);
    bxiTable = new JdbTable();
    bxiTable.setName("bxiTable");
    bxiScrollPane.setViewportView(bxiTable);
    bxiScrollPane.setPreferredSize(new Dimension(bxiTable.getRowHeight() * 32, bxiTable.getRowHeight() * 12));
    // The bxi table shows auxTdDataSet, not bxiDataSet, so that spec quantities appear as columns
    // per row.
    bxiTable.setDataSet(auxTdDataSet);
    bxiSouthPanel = new JPanel();
    bxiSouthPanel.setLayout(new BorderLayout());
    bxiPanel.add(bxiSouthPanel, BorderLayout.SOUTH);
    panel = new JPanel();
    GridBagLayout gridBagLayout3 = new GridBagLayout();
    gridBagLayout3.rowHeights = new int[] { 5, 0, 5 };
    gridBagLayout3.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
    panel.setLayout(gridBagLayout3);
    bxiSouthPanel.add(panel, BorderLayout.WEST);
    bxiHolderPanel = new JPanel();
    GridBagLayout gridBagLayout2 = new GridBagLayout();
    gridBagLayout2.rowHeights = new int[] { 5, 0, 5 };
    gridBagLayout2.columnWidths = new int[] { 5, 0, 0, 5 };
    bxiHolderPanel.setLayout(gridBagLayout2);
    bxiSouthPanel.add(bxiHolderPanel, BorderLayout.EAST);
    bxiCaptionLabel = new JLabel();
    bxiCaptionLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
    bxiHolderPanel.add(bxiCaptionLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    bxiLabel = new JLabel();
    bxiLabel.setText("0");
    bxiHolderPanel.add(bxiLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    bxiInputPanel = new JPanel();
    bxiInputPanel.setLayout(new BorderLayout());
    bxiSouthPanel.add(bxiInputPanel, BorderLayout.NORTH);
    productBxiInputPanel = new ProductBxiInputPanel();
    bxiInputPanel.add(productBxiInputPanel, BorderLayout.SOUTH);
    productBxiInputPanel.setVisible(false);
    rowPanel = new JPanel();
    rowPanel.setLayout(new BorderLayout());
    // UID tab, enabled only for warehouses whose UID_ENABLED is set.
    detailPane.addTab(MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"), DataModel.getDefault().getCaption("UID")), null, rowPanel, null);
    toolBar = new JToolBar();
    rowPanel.add(toolBar, BorderLayout.NORTH);
    deleteButton = new JButton();
    deleteButton.setAction(uidDeleteAction);
    deleteButton.setText("");
    toolBar.add(deleteButton);
    addButton = new JButton();
    addButton.setAction(uidClearAction);
    addButton.setText("");
    toolBar.add(addButton);
    itemScrollPane = new TableScrollPane();
    rowPanel.add(itemScrollPane, BorderLayout.CENTER);
    uidTable = new JdbTable();
    uidTable.setName("uidTable");
    uidTable.setDataSet(uidDataSet);
    itemScrollPane.setViewportView(uidTable);
    itemScrollPane.setPreferredSize(new Dimension(uidTable.getRowHeight() * 32, uidTable.getRowHeight() * 12));
    sidePanel = new JPanel();
    sidePanel.setLayout(new BorderLayout());
    rowPanel.add(sidePanel, BorderLayout.PAGE_END);
    rowCountPanel = new JPanel();
    GridBagLayout gridBagLayout4 = new GridBagLayout();
    gridBagLayout4.rowHeights = new int[] { 5, 0, 5 };
    gridBagLayout4.columnWidths = new int[] { 5, 0, 0, 5 };
    rowCountPanel.setLayout(gridBagLayout4);
    sidePanel.add(rowCountPanel, BorderLayout.EAST);
    codeLabel = new JLabel();
    codeLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
    rowCountPanel.add(codeLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    rowCountValueLabel = new JLabel();
    rowCountValueLabel.setText("0");
    rowCountPanel.add(rowCountValueLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    basicInfoPanel = new JPanel();
    GridBagLayout gridBagLayout5 = new GridBagLayout();
    gridBagLayout5.rowHeights = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 7 };
    gridBagLayout5.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
    basicInfoPanel.setLayout(gridBagLayout5);
    detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null, basicInfoPanel, null);
    lineCountLabel = new JLabel();
    lineCountLabel.setText(DataModel.getDefault().getLabel("BXN.REL_DOC_TYPE"));
    basicInfoPanel.add(lineCountLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    relDocTypeComboBox = new JdbComboBox();
    relDocTypeComboBox.setDataSet(masterDataSet);
    relDocTypeComboBox.setPrototypeDisplayValue("");
    relDocTypeComboBox.setColumnName("REL_DOC_TYPE_DESC");
    basicInfoPanel.add(relDocTypeComboBox, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    hyperlinkLabel = new JLabel();
    hyperlinkLabel.setText(DataModel.getDefault().getLabel("BXN.REL_DOC_NUM"));
    basicInfoPanel.add(hyperlinkLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    linePanel = new JPanel();
    linePanel.setLayout(new BorderLayout());
    basicInfoPanel.add(linePanel, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    relDocNumField = new JdbTextField();
    relDocNumField.setDataSet(masterDataSet);
    relDocNumField.setColumnName("REL_DOC_NUM");
    // A double-click on the related number opens that document when it belongs to the logged-in
    // owner.
    relDocNumField.addMouseListener(new RelDocNumMouseListener());
    linePanel.add(relDocNumField);
    bxiButton = new JdbButton();
    bxiButton.setDataSet(masterDataSet);
    bxiButton.setColumnName("REL_DOC_NUM");
    bxiButton.setMargin(new Insets(0, 0, 0, 0));
    bxiButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
    linePanel.add(bxiButton, BorderLayout.EAST);
    boxStdNameLabel = new JLabel();
    boxStdNameLabel.setText(DataModel.getDefault().getLabel("BOX_STD.BOX_STD_NAME"));
    basicInfoPanel.add(boxStdNameLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    prodClsCodeLabel = new JLabel();
    prodClsCodeLabel.setText(DataModel.getDefault().getLabel("PROD_CLS.PROD_CLS_CODE"));
    basicInfoPanel.add(prodClsCodeLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
    prodClsCodeField = new JdbTextField();
    prodClsCodeField.setEditable(false);
    prodClsCodeField.setDataSet(masterDataSet);
    prodClsCodeField.setColumnName("PROD_CLS_CODE");
    basicInfoPanel.add(prodClsCodeField, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    prodNameLabel = new JLabel();
    prodNameLabel.setText(DataModel.getDefault().getLabel("PROD_CLS.PROD_NAME"));
    basicInfoPanel.add(prodNameLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    prodNameField = new JdbTextField();
    prodNameField.setDataSet(masterDataSet);
    prodNameField.setColumnName("PROD_NAME");
    prodNameField.setEditable(false);
    basicInfoPanel.add(prodNameField, new GridBagConstraints(5, 3, 4, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    boxStdNameCombo = new JdbComboBox();
    boxStdNameCombo.setDataSet(masterDataSet);
    boxStdNameCombo.setColumnName("BOX_STD_NAME");
    boxStdNameCombo.setPrototypeDisplayValue("");
    basicInfoPanel.add(boxStdNameCombo, new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0,
            GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    colorCodeLabel = new JLabel();
    colorCodeLabel.setText(DataModel.getDefault().getLabel("COLOR.COLOR_CODE"));
    basicInfoPanel.add(colorCodeLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    colorCodeField = new JdbTextField();
    colorCodeField.setDataSet(masterDataSet);
    colorCodeField.setColumnName("COLOR_CODE");
    colorCodeField.setEditable(false);
    basicInfoPanel.add(colorCodeField, new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    colorNameLabel = new JLabel();
    colorNameLabel.setText(DataModel.getDefault().getLabel("COLOR.COLOR_NAME"));
    basicInfoPanel.add(colorNameLabel, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    colorNameField = new JdbTextField();
    colorNameField.setDataSet(masterDataSet);
    colorNameField.setColumnName("COLOR_NAME");
    colorNameField.setEditable(false);
    basicInfoPanel.add(colorNameField, new GridBagConstraints(5, 5, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    editionLabel = new JLabel();
    editionLabel.setText(DataModel.getDefault().getLabel("BOX.EDITION"));
    basicInfoPanel.add(editionLabel, new GridBagConstraints(7, 5, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    editionDescField = new JdbTextField();
    editionDescField.setEditable(false);
    editionDescField.setDataSet(masterDataSet);
    editionDescField.setColumnName("EDITION_DESC");
    basicInfoPanel.add(editionDescField, new GridBagConstraints(8, 5, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    pageLabel = new JLabel();
    pageLabel.setText(DataModel.getDefault().getLabel("SAT.SAT_NUM"));
    basicInfoPanel.add(pageLabel, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    ledgerField = new JdbTextField();
    ledgerField.setDataSet(masterDataSet);
    ledgerField.setColumnName("SAT_NUM");
    ledgerField.setEditable(false);
    basicInfoPanel.add(ledgerField, new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    egnStrLabel = new JLabel();
    egnStrLabel.setText(DataModel.getDefault().getLabel("BOX.EGN_STR"));
    basicInfoPanel.add(egnStrLabel, new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    descriptionTextField = new JdbTextField();
    descriptionTextField.setDataSet(masterDataSet);
    descriptionTextField.setEditable(false);
    descriptionTextField.setColumnName("EGN_STR");
    basicInfoPanel.add(descriptionTextField, new GridBagConstraints(5, 7, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    lengthLabel = new JLabel();
    lengthLabel.setText(DataModel.getDefault().getLabel("PRODUCT.PROD_CODE"));
    basicInfoPanel.add(lengthLabel, new GridBagConstraints(7, 7, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
    lengthField = new JdbTextField();
    lengthField.setDataSet(masterDataSet);
    lengthField.setColumnName("PROD_CODE");
    lengthField.setEditable(false);
    basicInfoPanel.add(lengthField, new GridBagConstraints(8, 7, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    basicTtlQtyLabel = new JLabel();
    basicTtlQtyLabel.setText(DataModel.getDefault().getLabel("BOX.TTL_QTY"));
    basicInfoPanel.add(basicTtlQtyLabel, new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    serialField = new JdbTextField();
    serialField.setEditable(false);
    serialField.setDataSet(masterDataSet);
    serialField.setColumnName("TTL_QTY");
    basicInfoPanel.add(serialField, new GridBagConstraints(2, 9, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    label = new JLabel();
    label.setText(DataModel.getDefault().getLabel("PCKR.PCKR_NUM"));
    basicInfoPanel.add(label, new GridBagConstraints(4, 9, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    buttonPanel = new JPanel();
    buttonPanel.setLayout(new BorderLayout());
    basicInfoPanel.add(buttonPanel, new GridBagConstraints(5, 9, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    pckrNumField = new JdbTextField();
    pckrNumField.setDataSet(masterDataSet);
    pckrNumField.setColumnName("PCKR_NUM");
    buttonPanel.add(pckrNumField);
    clearButton = new JdbButton();
    clearButton.setDataSet(masterDataSet);
    clearButton.setColumnName("PCKR_NUM");
    clearButton.setMargin(new Insets(0, 0, 0, 0));
    clearButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
    buttonPanel.add(clearButton, BorderLayout.EAST);
    deliveryLabel = new JLabel();
    deliveryLabel.setText(DataModel.getDefault().getLabel("PCKR.PCKR_NAME"));
    basicInfoPanel.add(deliveryLabel, new GridBagConstraints(7, 9, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    deliveryField = new JdbTextField();
    deliveryField.setDataSet(masterDataSet);
    deliveryField.setColumnName("PCKR_NAME");
    deliveryField.setEditable(false);
    basicInfoPanel.add(deliveryField, new GridBagConstraints(8, 9, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    brandLabel = new JLabel();
    brandLabel.setText(DataModel.getDefault().getLabel("BXN.PCK_TIME"));
    basicInfoPanel.add(brandLabel, new GridBagConstraints(1, 11, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    brandField = new JdbTextField();
    brandField.setEditable(false);
    brandField.setDataSet(masterDataSet);
    brandField.setColumnName("PCK_TIME");
    basicInfoPanel.add(brandField, new GridBagConstraints(2, 11, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    codeCaptionLabel = new JLabel();
    codeCaptionLabel.setText(DataModel.getDefault().getLabel("BXN.OP_TIME"));
    basicInfoPanel.add(codeCaptionLabel, new GridBagConstraints(4, 11, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    codeField = new JdbTextField();
    codeField.setEditable(false);
    codeField.setDataSet(masterDataSet);
    codeField.setColumnName("OP_TIME");
    basicInfoPanel.add(codeField, new GridBagConstraints(5, 11, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    basicFillerPanel = new JPanel();
    basicInfoPanel.add(basicFillerPanel, new GridBagConstraints(1, 12, 1, 1, 0.0, 1.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    footerTtlQtyLabel = new JLabel();
    footerTtlQtyLabel.setText(DataModel.getDefault().getLabel("TTL_QTY"));
    footerExtendedPanel.add(footerTtlQtyLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    // Bound to TTL_QTY_SUM. It starts at "0" until the data set supplies a value.
    infoLabel = new JdbLabel();
    infoLabel.setText("0");
    infoLabel.setDataSet(masterDataSet);
    infoLabel.setColumnName("TTL_QTY_SUM");
    footerExtendedPanel.add(infoLabel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    footerFillerPanel = new JPanel();
    footerExtendedPanel.add(footerFillerPanel, new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    controlInfoPanel = new JPanel();
    GridBagLayout gridBagLayout6 = new GridBagLayout();
    gridBagLayout6.rowHeights = new int[] { 5, 0, 5 };
    gridBagLayout6.columnWidths = new int[] { 5, 0, 0, 5 };
    controlInfoPanel.setLayout(gridBagLayout6);
    detailPane.addTab(DataModel.getDefault().getCaption("CONTROL_INFO"), null, controlInfoPanel, null);
    bxiCountLabel = new JLabel();
    bxiCountLabel.setForeground(SystemColor.activeCaption);
    // The control info tab shows whether the warehouse adopts locations.
    bxiCountLabel.setText(DataModel.getDefault().getLabel("DAN.LOC_ADOPTED"));
    controlInfoPanel.add(bxiCountLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    bxiCountField = new JdbTextField();
    bxiCountField.setEditable(false);
    bxiCountField.setDataSet(masterDataSet);
    bxiCountField.setColumns(18);
    bxiCountField.setColumnName("LOC_ADOPTED_DESC");
    controlInfoPanel.add(bxiCountField, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    controlPanel = new JPanel();
    controlPanel.setLayout(new BorderLayout());
    controlInfoPanel.add(controlPanel, new GridBagConstraints(3, 2, 1, 1, 1.0, 1.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    notePanel = new JPanel();
    notePanel.setLayout(new BorderLayout());
    detailPane.addTab(DataModel.getDefault().getCaption("BXN.REMARKS"), null, notePanel, null);
    noteScrollPane = new JScrollPane();
    notePanel.add(noteScrollPane);
    noteArea = new JdbTextArea();
    noteArea.setDataSet(masterDataSet);
    noteArea.setColumnName("REMARKS");
    noteScrollPane.setViewportView(noteArea);

    // Created without a data set. The spread check box attaches detailDataSet to it.
    detailTdDataSet = new TdDataSet();
    detailTdDataSet.addKeysValidateListener(new DetailTdDataSetTdKeysValidateListener());
    detailTdDataSet.addNavigationListener(new DetailTdDataSetNavigationListener());

    locNumPanel = new JPanel();
    locNumPanel.setLayout(new BorderLayout());
    masterPanel.add(locNumPanel, new GridBagConstraints(8, 2, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    locNumField = new JdbTextField();
    locNumField.setDataSet(masterDataSet);
    locNumField.setColumnName("LOC_NUM");
    locNumPanel.add(locNumField);
    locButton = new JdbButton();
    locButton.setDataSet(masterDataSet);
    locButton.setColumnName("LOC_NUM");
    locButton.setMargin(new Insets(0, 0, 0, 0));
    locButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
    locNumPanel.add(locButton, BorderLayout.EAST);
    amountLabel = new JLabel();
    amountLabel.setForeground(SystemColor.activeCaption);
    amountLabel.setText(DataModel.getDefault().getLabel("BXN.BOX_KIND"));
    masterPanel.add(amountLabel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    boxKindCombo = new JdbComboBox();
    boxKindCombo.setDataSet(masterDataSet);
    boxKindCombo.setColumnName("BOX_KIND_DESC");
    boxKindCombo.setPrototypeDisplayValue("");
    masterPanel.add(boxKindCombo, new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    typeLabel = new JLabel();
    typeLabel.setForeground(SystemColor.activeCaption);
    typeLabel.setText(DataModel.getDefault().getLabel("BOX.UID_ENABLED"));
    masterPanel.add(typeLabel, new GridBagConstraints(4, 4, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    typeComboBox = new JdbComboBox();
    typeComboBox.setDataSet(masterDataSet);
    typeComboBox.setColumnName("UID_ENABLED_DESC");
    typeComboBox.setPrototypeDisplayValue("");
    masterPanel.add(typeComboBox, new GridBagConstraints(5, 4, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    boxCodeLabel = new JLabel();
    boxCodeLabel.setText(DataModel.getDefault().getLabel("BXN.BOX_CODE"));
    masterPanel.add(boxCodeLabel, new GridBagConstraints(7, 4, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    amountField = new JdbTextField();
    amountField.setDataSet(masterDataSet);
    amountField.setColumnName("BOX_CODE");
    masterPanel.add(amountField, new GridBagConstraints(8, 4, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
  }

  private JdbButton button;

  private JdbTextField textField;

  /**
   * Builds the form and wires the two input panels to the line and bxi lists.
   */
  public BoxNoteFrame() {
    super();
    setBounds(0,0,720,660);
    try {
      // Build failures are printed only, so the frame is still packed and shown with whatever was
      // built.
      initComponents();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    pack();
    UIHelper.enableHyperlink(hyperlinkLabel, true);
    // The product input panel reads existing quantities from detailDataSet.
    productInputPanel.quantityLoader = new ProductInputPanel.DefaultQuantityLoader(detailDataSet, null, null);
    // Merges scanned or typed products into the product lines.
    productInputPanel.listener = new ProductInputListener() {
      public void input(RecordSet recordSet) {
        // Input is ignored when the line table is read-only, unless the panel is in UID mode.
        if (!detailTable.isEditable() && !productInputPanel.isUIDOpen()) {
          return;
        }
        // A cell being edited is committed and the current line posted before rows are located or
        // inserted.
        if (detailTable.isEditing()) {
          detailTable.getCellEditor().stopCellEditing();
        }
        detailTable.getDataSet().post();
        DataRow locator = new DataRow(detailDataSet, "PROD_CODE");
        boolean accumulative = productInputPanel.isAccumulative();
        boolean overwrite = productInputPanel.isOverwrite();
        for (int i = 0; i < recordSet.recordCount(); i++) {
          inputRecord = recordSet.getRecord(i);
          String prodCode = inputRecord.getField("PROD_CODE").getString();
          BigDecimal qty = inputRecord.getField("QTY").getNumber();
          boolean posted = false;
          locator.setString("PROD_CODE", prodCode);
          // 32: locate the first matching row
          if (detailDataSet.locate(locator, Locate.FIRST)) {
            // For a product already on the list, accumulative adds and overwrite replaces. For
            // example, an existing 2 with input 3 gives 5 or 3. With neither option set, the
            // duplicate is refused.
            if (accumulative || overwrite) {
              posted = true;
              detailDataSet.editRow();
              detailDataSet.setBigDecimal("QTY", accumulative ? detailDataSet.getBigDecimal("QTY").add(qty) : qty);
              detailDataSet.post();
              // Cleared because a quantity edit does not pass through the product code listener
              // that would consume it.
              inputRecord = null;
              // Going to the same row again refreshes navigation listeners for the edited line.
              detailDataSet.goToRow(detailDataSet.getRow());
            }
            else {
              throw new DataSetException(MessageFormat.format(
                                           DataModel.getDefault().
                                           getSentence(
                  "MSG_OBJECT_HAS_EXISTED"),
                                           DataModel.getDefault().getCaption(
                  "PRODUCT.PROD_CODE"), prodCode));
            }
          }
          // New products get a line of their own. inputRecord is set again first, so that the
          // PROD_CODE listener takes this record instead of a server lookup.
          if (!posted) {
            detailDataSet.insertRow(false);
            inputRecord = recordSet.getRecord(i);
            detailDataSet.setString("PROD_CODE", prodCode);
            detailDataSet.setBigDecimal("QTY", qty);
            detailDataSet.post();
          }
        }
      }
    };
    // UID scans are validated and registered against the PROD_UID column of uidDataSet.
    productInputPanel.uidValidator = new ProductUIDDataSetValidator(uidDataSet,
        "PROD_UID");
    productInputPanel.uidRegister = new ProductUIDDataSetRegister(uidDataSet,
        "PROD_UID","");
    // UID mode starts off, and showDetailStatus turns it on when UID editing applies.
    productInputPanel.setUIDOpen(false);
    productInputPanel.setUIDOnly(false);
    // The bxi input panel reads quantities from auxTdDataSet.
    productBxiInputPanel.quantityLoader = new  ProductBxiInputPanel.DefaultQuantityLoader(auxTdDataSet, null, null,null,null,null);
    productBxiInputPanel.listener = new ProductBxiInputListener() {
      public void input(RecordSet recordSet) {
        // Bxi input is ignored when the bxi table is read-only or a new bxi row is not allowed.
        if (!bxiTable.isEditable() || !bxiNewAction.isEnabled()) {
          return;
        }
        for (int i = 0; i < recordSet.recordCount(); i++) {
          bxiRecord = recordSet.getRecord(i);
          String prodClsCode = bxiRecord.getField("PROD_CLS_CODE").getString();
          BigDecimal colorId = bxiRecord.getField("COLOR_ID").getNumber();
          String edition=bxiRecord.getField("EDITION").getString();
          String egnStr=bxiRecord.getField("EGN_STR").getString();
          String satNum=bxiRecord.getField("SAT_NUM").getString();

          // Each input record becomes a new bxi row, with bxiRecord set so that the class code
          // listener fills the row from this record.
          auxTdDataSet.insertRow(false);
          auxTdDataSet.setString("PROD_CLS_CODE", prodClsCode);
          // Set again, because the class code listener clears bxiRecord after the first
          // PROD_CLS_CODE write.
          bxiRecord = recordSet.getRecord(i);
          auxTdDataSet.setString("PROD_CLS_CODE", prodClsCode);
          auxTdDataSet.setBigDecimal("COLOR_ID", colorId);
          auxTdDataSet.setString("EDITION", edition);
          auxTdDataSet.setString("EGN_STR", egnStr);
          auxTdDataSet.setString("SAT_NUM", satNum);
          auxTdDataSet.post();
        }
      }
    };
  }

  /**
   * Gives the list filter's code fields pickers. Each returns one code for a single pick, or an
   * array of codes for several.
   */
  protected void prepareConditions() {
    ConditionItemsHelper.bindPicker(conditionItems,
        new String[] {"MFR_CODE", "WAREH_NUM", "PROD_CLS_CODE","PROD_CODE","OPR_NUM","PCKR_NUM"},
    new ConditionValuePickable() {
      // The picked codes go into value only when something was picked. The return value tells the
      // filter whether to use it.
      public boolean pick(ConditionItem item, VariantHolder<Object> value) {
        Object newValue = null;
        RecordSet recordSet;
        BigDecimal perspective = (BigDecimal) Consumer.getDefaultConsumer().
                                 getEnv("OWNER_ID");
        if (item.name.equals("MFR_CODE")) {
          recordSet = SysOwnerUnitSelectDialog.select(BoxNoteFrame.this,
              perspective, "PT",
              null,
              true, true);
          if (recordSet != null) {
            // Two or more picks become a String array. A single pick stays a plain string.
            if (recordSet.recordCount() > 1) {
              String[] values = new String[recordSet.recordCount()];
              for (int i = 0; i < values.length; i++) {
                values[i] = recordSet.getRecord(i).getField("UNIT_CODE").
                            getString();
              }
              newValue = values;
            }
            else {
              newValue = recordSet.getRecord(0).getField("UNIT_CODE").
                         getString();
            }
          }
        } else if (item.name.equals("WAREH_NUM")) {
          recordSet = SysOwnerUnitSelectDialog.select(
              BoxNoteFrame.this,
              (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
              "WH",
              null, true, true);
          if (recordSet != null) {
            if (recordSet.recordCount() > 1) {
              String[] values = new String[recordSet.recordCount()];
              for (int i = 0; i < values.length; i++) {
                values[i] = recordSet.getRecord(i).getField("UNIT_NUM").
                            getString();
              }
              newValue = values;
            }
            else {
              newValue = recordSet.getRecord(0).getField("UNIT_NUM").getString();
            }
          }
        }
        else if (item.name.equals("PROD_CLS_CODE")) {
          recordSet = ProductClassSelectDialog.select(
              BoxNoteFrame.this, null, true, false);
          if (recordSet != null) {
            if (recordSet.recordCount() > 1) {
              String[] values = new String[recordSet.recordCount()];
              for (int i = 0; i < values.length; i++) {
                values[i] = recordSet.getRecord(i).getField("PROD_CLS_CODE").
                            getString();
              }
              newValue = values;
            }
            else {
              newValue = recordSet.getRecord(0).getField("PROD_CLS_CODE").
                         getString();
            }
          }
        }
        else if (item.name.equals("PROD_CODE")) {
          recordSet = ProductSelectDialog.select(
                      BoxNoteFrame.this, null, true, false);
                  if (recordSet != null) {
                    if (recordSet.recordCount() > 1) {
                      String[] values = new String[recordSet.recordCount()];
                      for (int i = 0; i < values.length; i++) {
                        values[i] = recordSet.getRecord(i).getField("PROD_CODE").getString();
                      }
                      newValue = values;
                    }
                    else {
                      newValue = recordSet.getRecord(0).getField("PROD_CODE").getString();
                    }
                  }
        }
        else if(item.name.equals("OPR_NUM")||item.name.equals("PCKR_NUM")){
          // Operator and packer share the personnel dialog. OPR_NUM passes the kind US, and
          // PCKR_NUM passes EM.
          recordSet = SysOwnerPersonnelSelectDialog.select(BoxNoteFrame.this,
              (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"),item.name.equals("OPR_NUM")?"US":"EM",
              null,true,true);
          if(recordSet!=null){
            if(recordSet.recordCount()>1)
            {
              String[] values=new String[recordSet.recordCount()];
              for (int i = 0; i < values.length; i++) {
                values[i]=recordSet.getRecord(i).getField("PRSNL_NUM").getString();
              }
              newValue=values;
            }
            else
              newValue = recordSet.getRecord(0).getField("PRSNL_NUM").getString();
          }
        }
        if (newValue != null) {
          value.value = newValue;
        }
        return newValue != null;
      }
    });
  }
  /**
   * Adds an empty bxi row, routing a refusal to the registered exception listeners or rethrowing
   * it when none are registered.
   */
  private class BxiNewAction extends AbstractAction {
    BxiNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().
                                           getResource(
            "com/jalratro/workbench/resources/buttons/addDetail.png")));
      }
      putValue(SHORT_DESCRIPTION,
               DataModel.getDefault().getCaption("NEW_LINE"));
    }

    public void actionPerformed(ActionEvent e) {
      try {
        auxTdDataSet.insertRow(false);
      }
      catch (DataSetException ex) {
        if (DataSetException.getExceptionListeners() == null) {
          throw ex;
        }
        else {
          DataSetException.getExceptionListeners().
          dispatch(new ExceptionEvent(auxTdDataSet, bxiTable, ex));
        }
      }
    }
  }

  /**
   * Clears every bxi row of the note.
   */
  private class BxiClearAction extends AbstractAction {
    BxiClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().
                                           getResource(
            "com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }
      putValue(SHORT_DESCRIPTION,
               DataModel.getDefault().getCaption("CLEAR_LINES"));
    }

    public void actionPerformed(ActionEvent e) {
      auxTdDataSet.deleteAllRows();
    }
  }

  /**
   * Confirms the selected notes on the server through runAction.
   */
  private class ConfirmAction
      extends AbstractAction {
    ConfirmAction() {
      super(DataModel.getDefault().getCaption("CONFIRM"), null);
    }

    public void actionPerformed(ActionEvent ae) {
      runAction(confirmAction);
    }
  }

  /**
   * Shows or hides the stock info panel. When shown it is re-scoped and told the current line.
   */
  private class DetailAssisInfoCheckItemListener implements ItemListener {

    @Override
    public void itemStateChanged(ItemEvent e) {
      pssInfoPanel.setVisible(assisInfoCheckBox.isSelected());
      if (pssInfoPanel.isVisible()) {
        updateUnitScope();
        sendPssEvent();
      }
    }
  }

  /**
   * Shows or hides the product input panel and re-scopes it when it becomes visible.
   */
  private class DetailAssisInputCheckItemListener implements ItemListener {

    @Override
    public void itemStateChanged(ItemEvent e) {
      productInputPanel.setVisible(assisInputCheckBox.isSelected());
      if (productInputPanel.isVisible()) {
        updateUnitScope();
      }
    }
  }


  /**
   * Runs the server's redo for the selected notes.
   */
  private class RedoAction
      extends AbstractAction {
    RedoAction() {
      super(DataModel.getDefault().getCaption("REDO"), null);
    }

    public void actionPerformed(ActionEvent ae) {
      runAction(redoAction);
    }
  }

  /**
   * Runs a workflow call on the server for the current note or every selected note, then reloads
   * the returned data into those rows.
   */
  private void runAction(final Action action) {
    final int[] selectedRows = listTable.getSelectedRows();
    final long savedRow = masterDataSet.getInternalRow();
    final long[] rowKeys;

    // rowKeys exists only for multiple selections. A null value selects the single-row path in
    // both work and hook.
    if (selectedRows.length > 1) {
      rowKeys = new long[selectedRows.length];
    } else {
      rowKeys = null;
    }

    worker.setWorker(new WireWorker.Worker() {

      @Override
      public Object work() throws Throwable {
        String methodName = "";
        // The action class picks the BoxNote method name, which is called by reflection with the
        // key and two holders.
        if (action instanceof ConfirmAction) {
          methodName = "confirm";
        } else if (action instanceof RedoAction) {
          methodName = "redo";
        } else if (action instanceof AbolishAction) {
          methodName = "abolish";
        } else if (action instanceof PackAction) {
          methodName = "pack";
        }
        Method method = BoxNote.class.getMethod(methodName, Object.class, VariantHolder.class,
            VariantHolder.class);
        VariantHolder message = new VariantHolder();
        VariantHolder result = new VariantHolder();
        BoxNote boxNote = new RMIProxy(Consumer.getDefaultConsumer().getSession())
            .newStub(BoxNote.class);
        if (rowKeys != null) {
          boolean saveMasterLoading = masterLoading;
          masterLoading = true;
          // Master events are off while moving across the selected rows, so that the form does not
          // refresh for each row.
          masterDataSet.enableDataSetEvents(false);
          Object[] results = new Object[rowKeys.length];
          try {
            for (int i = 0; i < rowKeys.length; ++i) {
              // Moves to each selected row in turn and records its internal id, so that the hook
              // can return to the same rows.
              masterDataSet.goToRow(selectedRows[i]);
              rowKeys[i] = masterDataSet.getInternalRow();

              // Slot 0 is allocated before each call, and the server fills it with the note's new
              // data.
              result.value = new TransientRecordSet[4];
              ((TransientRecordSet[]) result.value)[0] = new TransientRecordSet();

              // buildKey is called with the selected row current, so each call names that note. A
              // false result aborts the loop with the server's message, and later rows are not
              // sent.
              if (!(Boolean) method.invoke(boxNote, buildKey(), result, message)) {
                throw new RemoteException((String) message.value);
              }

              results[i] = result.value;
            }

            return results;
          } finally {
            // The user's row, the loading flag and the events are restored whether the calls
            // succeed or fail.
            masterDataSet.goToInternalRow(savedRow);
            masterLoading = saveMasterLoading;
            masterDataSet.enableDataSetEvents(true);
          }
        } else {
          result.value = new TransientRecordSet[4];
          ((TransientRecordSet[]) result.value)[0] = new TransientRecordSet();

          if (!(Boolean) method.invoke(boxNote, buildKey(), result, message)) {
            throw new RemoteException((String) message.value);
          }

          return result.value;
        }
      }

    });
    worker.setHook(new WireWorker.Hook() {

      @Override
      public void hook(Object obj) {
        // The hook removes itself from the worker before it applies the results.
        worker.setHook(null);

        if (rowKeys != null) {
          boolean saveMasterLoading = masterLoading;
          masterLoading = true;
          masterDataSet.enableDataSetEvents(false);
          try {
            for (int i = 0; i < rowKeys.length; ++i) {
              // Each result is loaded into the row it came from by internal id.
              masterDataSet.goToInternalRow(rowKeys[i]);
              loadEntity((RecordSet[]) ((Object[]) obj)[i]);
            }
          } finally {
            masterDataSet.goToInternalRow(savedRow);
            masterLoading = saveMasterLoading;
            masterDataSet.enableDataSetEvents(true);
          }
        } else {
          loadEntity((RecordSet[]) obj);
        }
        // The status is refreshed once after all results are loaded, so that actions reflect the
        // new progress.
        showStatus();
      }

    });
    worker.start();
  }

  /**
   * Asks for confirmation before abolishing. Only a yes answer runs the server call.
   */
  private class AbolishAction
      extends AbstractAction {
    AbolishAction() {
      super(DataModel.getDefault().getCaption("ABOLISH"), null);
    }

    public void actionPerformed(ActionEvent e) {
      if (JOptionPane.showConfirmDialog(BoxNoteFrame.this,
                                        MessageFormat.format(
          DataModel.getDefault().
          getSentence("MSG_ABOLISH_OBJECT_PROMPT"),
          DataModel.getDefault().getCaption("BXN")),getTitle(),
                                        JOptionPane.YES_NO_OPTION,
                                        JOptionPane.QUESTION_MESSAGE) !=
          JOptionPane.YES_OPTION) {
        return;
      }
      runAction(abolishAction);
    }
  }

  /**
   * Runs the server's pack operation for the selected notes.
   */
  private class PackAction
      extends AbstractAction {
    PackAction() {
      super(DataModel.getDefault().getCaption("PACK"), null);
    }

    public void actionPerformed(ActionEvent ae) {
      runAction(packAction);
    }
  }

  /**
   * Switching UID on or off drops the scanned UIDs and re-evaluates the tabs.
   */
  @SuppressWarnings("unused")
  private class MasterDataSetUidEnabledColumnChangeListener extends
        ColumnChangeAdapter {

    public void changed(DataSet dataSet, Column column, Variant value) {
      uidDataSet.deleteAllRows();
      showRowStatus();
    }
  }

  /**
   * Resolves the warehouse and derives location adoption, the default location and the UID
   * requirement from the warehouse settings.
   */
  @SuppressWarnings("unused")
  private class MasterDataSetWarehNumColumnChangeListener extends
        ColumnChangeAdapter {

    public void validate(DataSet dataSet, Column column, Variant value) throws
        Exception {
      // An empty number clears the warehouse and everything tied to it, including the location.
      if (value.getString().length() == 0) {
        value.setNull(Variant.ASSIGNED_NULL);

        dataSet.setAssignedNull("WAREH_ID");
        dataSet.setAssignedNull("WAREH_NAME");
        dataSet.setAssignedNull("LOC_ADOPTED");
        dataSet.setAssignedNull("LOC_ID");
        dataSet.setAssignedNull("LOC_NUM");
      }
      else {
        VariantHolder record = new VariantHolder();
        record.value = new TransientRecordSet();

        VariantHolder error = new VariantHolder();

        // Reuses the picked warehouse when its number matches. Otherwise SysUnitHelper looks up a
        // unit of kind WH, and the typed value is replaced by the canonical number.
        if ((masterRecord == null)
              || !masterRecord.getField("UNIT_NUM")
                  .getString()
                  .equals(value.getString())) {
          try {
            if (!SysUnitHelper.get(dataSet.getBigDecimal("UNIT_ID"),
                          value.toString(), "WH", true,
                          BoxNoteFrame.this, record,
                          error)) {

              throw new Exception((String)error.value);
            }

            masterRecord = ((RecordSet)record.value).getRecord(0);

            value.setString(masterRecord.getField("UNIT_NUM")
                  .getString());
          }
          catch (Exception ex) {
            throw new DataAwareException(
                  1004, ex.getMessage(),
                  column, warehNumField);
          }
        }

        dataSet.setBigDecimal("WAREH_ID",
                    masterRecord.getField("UNIT_ID")
                          .getNumber());
        dataSet.setString("WAREH_NAME",
                  masterRecord.getField("UNIT_NAME").getString());

        // A second call reads the warehouse settings, location rule, default locations and UID
        // requirement by unit id.
        Warehouse stub = new RMIProxy(Consumer
              .getDefaultConsumer().getSession())
              .newStub(Warehouse.class);

        record.value = new TransientRecordSet();

        if (!stub.get(masterRecord.getField("UNIT_ID").getNumber(),
                record, error)) {
          throw new Exception((String)error.value);
        }

        Record warehousePro = ((RecordSet)record.value).getRecord(0);

        // When the warehouse adopts locations and a box reason is set, the location for that
        // reason is filled in. D takes the delivery location, R the receiving location and L the
        // packing location.
        if (BoolStr.getBoolean(warehousePro.getField("LOC_ADOPTED")
                  .getString())) {

          dataSet.setString("LOC_ADOPTED", "T");

          if (dataSet.getString("BOX_RSN").length() > 0) {
            try {
              // adjusting stops the location number listener from looking the location up again,
              // since LOC_ID is written directly.
              adjusting = true;

              if (dataSet.getString("BOX_RSN").equals("D")) {
                dataSet.setBigDecimal("LOC_ID",
                    warehousePro.getField("DELIV_LOC_ID").getNumber());

                dataSet.setString("LOC_NUM",
                    warehousePro.getField("DELIV_LOC_NUM").getString());
              }

              if (dataSet.getString("BOX_RSN").equals("R")) {
                dataSet.setBigDecimal("LOC_ID",
                    warehousePro.getField("RCV_LOC_ID").getNumber());

                dataSet.setString("LOC_NUM",
                    warehousePro.getField("RCV_LOC_NUM").getString());
              }

              if (dataSet.getString("BOX_RSN").equals("L")) {
                dataSet.setBigDecimal("LOC_ID",
                    warehousePro.getField("PCK_LOC_ID").getNumber());

                dataSet.setString("LOC_NUM",
                    warehousePro.getField("PCK_LOC_NUM").getString());
              }
            }
            finally {
              adjusting = false;
            }
          }
        }
         else {
           dataSet.setString("LOC_ADOPTED", "F");
         }

         // UID entry follows the warehouse's BOX_UID_REQD setting, and its change listener clears
         // existing UIDs.
         dataSet.setString("UID_ENABLED", warehousePro.getField("BOX_UID_REQD").getString());

         masterRecord = null;

         // The input panels now read stock for this warehouse.
         productInputPanel.setUnitId(dataSet.getBigDecimal("WAREH_ID"));
         productBxiInputPanel.setUnitId(dataSet.getBigDecimal("WAREH_ID"));
      }
    }

    /**
     * After the change, the visible panels are re-scoped and the tabs and actions refreshed.
     */
    public void changed(DataSet dataSet, Column column, Variant value) {
      if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
        updateUnitScope();
      }

      showRowStatus();
    }

  }

  /**
   * Warehouse picker for the note's unit, listing kind WH under the BOX_NOTE_VIEW privilege.
   */
  @SuppressWarnings("unused")
  private class MasterDataSetWarehNumColumnCustomEditListener implements
        ColumnCustomEditListener {

    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet selected = SysOwnerUnitSelectDialog.select(BoxNoteFrame.this,
                          dataSet.getBigDecimal("UNIT_ID"),
                          "WH", null, false, true,
                          "BOX_NOTE_VIEW");                                                    

      if (selected != null) {
        masterRecord = selected.getRecord(0);

        Variant result = new Variant(Variant.STRING);

        result.setString(masterRecord.getField("UNIT_NUM").getString());

        return result;
      }

      return null;
    }

  }

  /**
   * Keeps the related document type consistent with the box reason and the number.
   */
  @SuppressWarnings("unused")
  private class MasterDataSetRelDocTypeColumnChangeListener extends
        ColumnChangeAdapter {

    /**
     * A new type invalidates the old number, which is cleared. That also clears the related unit
     * and the loaded lines.
     */
    public void changed(DataSet dataSet, Column column, Variant value) {
      dataSet.setAssignedNull("REL_DOC_NUM");
    }

    /**
     * A type can be chosen only after the box reason, which decides the types offered.
     */
    public void validate(DataSet dataSet, Column column, Variant value) throws Exception {
      if (dataSet.getString("BOX_RSN").length() == 0) {
        boxRsnCombo.requestFocusInWindow();

        throw new Exception(MessageFormat.format(DataModel.getDefault()
              .getSentence("MSG_FIELD_IS_REQUIRED"),
                             DataModel.getDefault()
              .getCaption("BXN.UNBOX_RSN")));
      }
    }

  }

  /**
   * Picker for the related document number, filtered by this unit and by the state each type must
   * have.
   */
  @SuppressWarnings("unused")
  private class MasterDataSetRelDocNumColumnCustomEditListener implements
        ColumnCustomEditListener {

    public Variant customEdit(DataSet dataSet, Column column) {
      // Without a warehouse or a type, a message is shown, the missing field gets focus, and null
      // leaves the number unchanged.
      if (dataSet.getString("WAREH_NUM").length() == 0) {
        JOptionPane.showMessageDialog(BoxNoteFrame.this,
                        MessageFormat.format(DataModel.getDefault()
              .getSentence("MSG_FIELD_IS_REQUIRED"),
                                   DataModel.getDefault()
              .getCaption("WAREH.WAREH_NUM")), getTitle(),
                        0);

        warehNumField.requestFocusInWindow();

        return null;
      }

      String relDocType = dataSet.getString("REL_DOC_TYPE");

      if (relDocType.length() == 0) {
        JOptionPane.showMessageDialog(BoxNoteFrame.this,
                        MessageFormat.format(DataModel.getDefault()
              .getSentence("MSG_FIELD_IS_REQUIRED"),
                                   DataModel.getDefault()
              .getCaption("BXN.REL_DOC_TYPE")), getTitle(),
                        0);

        relDocTypeComboBox.requestFocusInWindow();

        return null;
      }

      String numFieldStatic = "";

      // Rebuilds the shared filter tree. Its AND root requires this note's UNIT_ID and CANCELLED
      // F.
      filterTree.clear();
      filterTree.setRoot(new ConditionJointNode("AND"));

      ConditionLeafNode unitIDNode = new ConditionLeafNode("UNIT_ID",
          1, "=");
      unitIDNode.setNumber(dataSet.getBigDecimal("UNIT_ID"));
      filterTree.addChildLast(filterTree.getRoot(), unitIDNode);

      ConditionLeafNode cancelledNode = new ConditionLeafNode("CANCELLED",
          22, "=");
      cancelledNode.setString("F");
      filterTree.addChildLast(filterTree.getRoot(), cancelledNode);

      // Delivery notes must be FI and receipt notes TI, and both must require boxes. Each other
      // type must be CK, mirroring the checks in the number listener.
      if (relDocType.equals("GDN")) {
        ConditionLeafNode progressNode = new ConditionLeafNode("PROGRESS",
            22, "=");
        progressNode.setString("FI");
        filterTree.addChildLast(filterTree.getRoot(), progressNode);

        ConditionLeafNode boxReqdNode = new ConditionLeafNode("BOX_REQD",
            22, "=");
        boxReqdNode.setString("T");
        filterTree.addChildLast(filterTree.getRoot(), boxReqdNode);

        // Names the number column of each document type, read from the picked record.
        numFieldStatic = "GDN_NUM";
      }
      else if (relDocType.equals("GRN")) {
        ConditionLeafNode progressNode = new ConditionLeafNode("PROGRESS",
            22, "=");
        progressNode.setString("TI");
        filterTree.addChildLast(filterTree.getRoot(), progressNode);

        ConditionLeafNode boxReqdNode = new ConditionLeafNode("BOX_REQD",
            22, "=");
        boxReqdNode.setString("T");
        filterTree.addChildLast(filterTree.getRoot(), boxReqdNode);

        numFieldStatic = "GRN_NUM";
      }
      else if (relDocType.equals("SLC")) {
        ConditionLeafNode progressNode = new ConditionLeafNode("PROGRESS",
            22, "=");
        progressNode.setString("CK");
        filterTree.addChildLast(filterTree.getRoot(), progressNode);

        numFieldStatic = "SLC_NUM";
      }
      else if (relDocType.equals("PRC")) {
        ConditionLeafNode progressNode = new ConditionLeafNode("PROGRESS",
            22, "=");
        progressNode.setString("CK");
        filterTree.addChildLast(filterTree.getRoot(), progressNode);

        numFieldStatic = "PRC_NUM";
      }
      else if (relDocType.equals("CPR")) {
        ConditionLeafNode progressNode = new ConditionLeafNode("PROGRESS",
            22, "=");
        progressNode.setString("CK");
        filterTree.addChildLast(filterTree.getRoot(), progressNode);

        numFieldStatic = "CPR_NUM";
      }
      else if (relDocType.equals("IBC")) {
        ConditionLeafNode progressNode = new ConditionLeafNode("PROGRESS",
            22, "=");
        progressNode.setString("CK");
        filterTree.addChildLast(filterTree.getRoot(), progressNode);

        numFieldStatic = "IBC_NUM";
      }
      else if (relDocType.equals("IRC")) {
        ConditionLeafNode progressNode = new ConditionLeafNode("PROGRESS",
            22, "=");
        progressNode.setString("CK");
        filterTree.addChildLast(filterTree.getRoot(), progressNode);

        numFieldStatic = "IRC_NUM";
      }
      else if (relDocType.equals("TFN")) {
        ConditionLeafNode progressNode = new ConditionLeafNode("PROGRESS",
            22, "=");
        progressNode.setString("CK");
        filterTree.addChildLast(filterTree.getRoot(), progressNode);

        numFieldStatic = "TFN_NUM";
      }

      RecordSet r = null;

      // Only the first picked record is used, and its number is returned for the change listener
      // to validate.
      if ((r = DocHelper.select(BoxNoteFrame.this, relDocType, filterTree,
                    false, true)) != null) {
        relDocRecord = r.getRecord(0);

        Variant v = new Variant(Variant.STRING);

        v.setString(relDocRecord.getField(numFieldStatic).getString());

        return v;
      }
      else {
        return null;
      }
    }

  }

  /**
   * Opens the related document on a double-click.
   */
  @SuppressWarnings("unused")
  private class RelDocNumMouseListener extends MouseAdapter {

    @Override
    public void mouseClicked(MouseEvent mouseEvent) {
      if (mouseEvent.getClickCount() >= 2) {
        // Only with a note loaded, a type and number set, and a related unit equal to the
        // logged-in owner. Documents of other units are not opened.
        if (masterDataSet.getRowCount() > 0) {
          String modName = masterDataSet.getString("REL_DOC_TYPE");
          BigDecimal ownerID = masterDataSet.getBigDecimal("REL_DOC_UNIT_ID");
          String docNum = masterDataSet.getString("REL_DOC_NUM");

          if (modName.length() > 0) {
            // REL_DOC_UNIT_ID is null while the number is empty (its listener clears the unit).
            if (ownerID != null && ownerID.compareTo((BigDecimal)Consumer
                  .getDefaultConsumer().getEnv("OWNER_ID")) == 0) {
              if (docNum.length() > 0) {
                DocHelper.showByKey(BoxNoteFrame.this, modName,
                          new Object[] {
                          ownerID,
                          docNum
                });
              }
            }
          }
        }
      }
    }
  }

  /**
   * Deletes every UID row. The UID delete listener shrinks the matching lines for each one.
   */
  private class UIDClearAction extends AbstractAction {
    UIDClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR"), null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().
                                           getResource(
            "com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }
      putValue(SHORT_DESCRIPTION,
               DataModel.getDefault().getCaption("CLEAR"));
    }

    public void actionPerformed(ActionEvent e) {
      uidDataSet.deleteAllRows();
    }
  }

  /**
   * Shows or hides the bxi input panel and re-scopes it when shown.
   */
  private class BxiAssisInputCheckItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      productBxiInputPanel.setVisible(bxiAssisInputCheckBox.isSelected());
      if (productBxiInputPanel.isVisible()) updateUnitScope();
    }
  }

  /**
   * Handles SAT and quantity edits on bxi rows.
   */
  private class BxiTdDataSetColumnChangeListener extends ColumnChangeAdapter {

    @Override
    public void validate(DataSet dataSet, Column column, Variant newValue) {
      // A new SAT number first drops the old SAT_ID. An empty number stops there.
      if (column.getColumnName().equals("SAT_NUM")) {
        dataSet.setAssignedNull("SAT_ID");
        final String satNum = newValue.getString();
        if (satNum.length() == 0) {
          return;
        }

        // The SAT is looked up within the row's spec group. Its eigen string fills the QTY
        // columns, and then SAT_ID and EGN_STR are set.
        Record record = SatHelper.getBySatNumber(dataSet.getString("SPEC_GRP_ID"), satNum);
        String egnStr = record.getField("EGN_STR").getString();
        SpecHelper.fillInEigenString(egnStr, dataSet, "QTY", true);
        dataSet.setBigDecimal("SAT_ID", record.getField("SAT_ID").getNumber());
        dataSet.setString("EGN_STR", egnStr);
      } else if (column.getColumnName().startsWith("QTY$") && !dataSet.isNull("SAT_ID")) {
        if (newValue.isNull() != dataSet.isNull(column.getColumnName())
            || (!newValue.isNull() && newValue.getBigDecimal().compareTo(dataSet.getBigDecimal(column.getColumnName())) != 0)) {
          dataSet.setAssignedNull("SAT_ID");
          dataSet.setAssignedNull("SAT_NUM");
        }
      }
    }
  }

  /**
   * Bxi rows use the detail color picker, which limits colors to the row's class.
   */
  private class BxiDataSetColorCodeColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      return detailDataSet.getColumn("COLOR_CODE").
                           getColumnCustomEditListener().
                           customEdit(dataSet, column);
    }
  }

  /**
   * A new bxi row re-evaluates detail editability and the action buttons.
   */
  private class BxiTdDataSetEditListener extends EditAdapter {

    @Override
    public void inserted(DataSet dataSet) {
      showDetailStatus();
    }
  }

  /**
   * Removes a product's UIDs when its line is deleted.
   */
  private class DetailDataSetEditListener extends EditAdapter {

    @Override
    public void deleting(DataSet dataSet) {
      // Skipped during loads, and while the UID listener is removing the line because its last UID
      // went.
      if (adjusting || detailLoadings.get(detailDataSet)) {
        return;
      }
      try {
        adjusting = true;

        DataRow locateRow = new DataRow(uidDataSet, "PROD_ID");
        locateRow.setBigDecimal("PROD_ID", dataSet.getBigDecimal("PROD_ID"));
        // Deletes UID rows until none with this PROD_ID remains. adjusting stops each delete from
        // shrinking the line again.
        while (uidDataSet.locate(locateRow, Locate.FIRST)) {
          uidDataSet.deleteRow();
        }
      } finally {
        adjusting = false;
      }
    }
  }

  /**
   * 详细数据集导航事件监听器类
   */
  private class DetailDataSetNavigationListener implements NavigationListener {

    @Override
    public void navigated(NavigationEvent event) {
      if (!spreadCheckBox.isSelected()) {
        sendPssEvent();
      }
      // For UID-enabled notes, the delete and clear buttons depend on the current line, so the
      // status is recomputed on each move.
      if (BoolStr.getBoolean(masterDataSet.getString("UID_ENABLED"))) {
        showDetailStatus();
      }
    }
  }

  /**
   * Deletes the selected bxi rows.
   */
  private class BxiDeleteAction extends AbstractAction {

    BxiDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
      if (!Beans.isDesignTime()) {
        this.putValue(AbstractAction.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      }
      this.putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE_LINE"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // Internal row ids are taken before deleting, because each delete shifts the remaining row
      // indexes of the view.
      if (bxiTable.getSelectedRowCount() > 1) {
        int[] rows = bxiTable.getSelectedRows();
        long[] internalRows = new long[rows.length];
        for (int i = 0; i < rows.length; i++) {
          auxTdDataSet.goToRow(rows[i]);
          internalRows[i] = auxTdDataSet.getInternalRow();
        }
        for (long internalRow : internalRows) {
          auxTdDataSet.goToInternalRow(internalRow);
          auxTdDataSet.deleteRow();
        }
      } else {
        auxTdDataSet.deleteRow();
      }
    }
  }

}
