package com.jalratro.crosslink.purchase.order.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.CaInfoPanel;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StoreEvent;
import com.borland.dx.dataset.StoreListener;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.assistant.client.ProductBxiInputListener;
import com.jalratro.crosslink.assistant.client.ProductInputListener;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.clientutil.DocChecker;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.partner.config.intf.PscType;
import com.jalratro.crosslink.pricing.purchase.intf.PurchasePrice;
import com.jalratro.crosslink.pricing.retail.intf.RetailPrice;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductBxiHelper;
import com.jalratro.crosslink.product.document.client.ProductBxiSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.product.document.client.SpecInProductSelectDialog;
import com.jalratro.crosslink.purchase.order.intf.PurchaseContract;
import com.jalratro.crosslink.purchase.order.intf.PurchaseOrder;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityReadable;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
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
import java.util.Map;
import javax.swing.Action;

/**
 * The overridden MasterDetailFrame hooks (prepareData, prepared, validateMaster, validateDetail,
 * beforeSave, showRowStatus, showDetailStatus, canModifyRow, canDeleteRow) carry the
 * purchase-order rules, and the inner classes are the listeners and actions that buildLayout and
 * the constructor attach.
 */
public class PurchaseOrderFrame extends MasterDetailFrame {

  /**
   * Abolishes the selected orders, but only after a yes/no confirmation; every other state action
   * runs without asking.
   */
  private class AbolishAction extends AbstractAction {
    AbolishAction() {
      super(DataModel.getDefault().getCaption("ABOLISH"), null);
    }

    public void actionPerformed(ActionEvent e) {
      // Any answer but YES, including closing the dialog, returns before a server call is made.
      if (JOptionPane.showConfirmDialog(
        PurchaseOrderFrame.this,
        MessageFormat.format(
          DataModel.getDefault().getSentence("MSG_ABOLISH_OBJECT_PROMPT"),
          DataModel.getDefault().getCaption("PUO")),
        getTitle(), JOptionPane.YES_NO_OPTION,
        JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)
        return;

      // The shared abolishAction field is passed, and runOrderAction picks the remote method
      // "abolish" from its class.
      runOrderAction(abolishAction);
    }
  }

  /**
   * Toolbar action that empties the box view; linkDetailDataSets registers it as lineDataSet's
   * clear action.
   */
  private class BxiClearAction extends AbstractAction {
    BxiClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
      // The icon resource is only loaded at run time, not while a bean designer builds the frame.
      if (!Beans.isDesignTime()) {
        putValue("SmallIcon",
                 new ImageIcon(getClass().getClassLoader().getResource(
                     "com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }
      putValue("ShortDescription", DataModel.getDefault().getCaption("CLEAR_LINES"));
    }

    public void actionPerformed(ActionEvent event) {
      // Deletes every box line of the current order in one call, with no confirmation.
      lineDataSet.deleteAllRows();
    }
  }

  /**
   * Adds one blank box line. linkDetailDataSets registers it as lineDataSet's new-line action, and
   * showDetailStatus reads its enabled state.
   */
  private class BxiNewAction extends AbstractAction {
    BxiNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);
      if (!Beans.isDesignTime()) {
        putValue("SmallIcon",
                 new ImageIcon(getClass().getClassLoader().getResource(
                     "com/jalratro/workbench/resources/buttons/addDetail.png")));
      }
      putValue("ShortDescription", DataModel.getDefault().getCaption("NEW_LINE"));
    }

    public void actionPerformed(ActionEvent event) {
      try {
        // The false argument inserts the new row after the current one instead of before it.
        lineDataSet.insertRow(false);
      }
      catch (DataSetException ex) {
        // hand the error to the registered exception listeners, if any
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(
              new ExceptionEvent(lineDataSet, bxiJdbTable, ex));
          return;
        }
        // With no exception listener registered, the error propagates to the Swing event thread.
        throw ex;
      }
    }
  }

  /**
   * Deletes the selected box lines: one row, or several when the table has a multiple selection.
   */
  private class BxiDeleteAction extends AbstractAction {
    BxiDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
      if (!Beans.isDesignTime())
        putValue(Action.SMALL_ICON,
             new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      putValue(Action.SHORT_DESCRIPTION,
           DataModel.getDefault().getCaption("DELETE_LINE"));
    }

    public void actionPerformed(ActionEvent actionEvent) {
      // With more than one row selected, deletion runs in two passes so that earlier deletions
      // cannot move the later targets.
      if (bxiJdbTable.getSelectedRowCount() > 1) {
        int[] selectedRows = bxiJdbTable.getSelectedRows();
        // Collect internal rows first, since deleting shifts the visible row indexes
        long[] internalRows = new long[selectedRows.length];
        for (int i = 0; i < selectedRows.length; i++) {
          // Table row indexes are view positions. Each is turned into an internal row id, which
          // stays valid after other rows are deleted.
          tdDataSet.goToRow(selectedRows[i]);
          internalRows[i] = tdDataSet.getInternalRow();
        }

        // Example: rows 2 and 5 selected. Deleting view row 2 first would make the old row 5 view
        // row 4, so the stored internal ids are used instead.
        for (long internalRow : internalRows) {
          tdDataSet.goToInternalRow(internalRow);
          tdDataSet.deleteRow();
        }
      } else {
        // One or no selection deletes only the current row. tdDataSet is the same object as
        // lineDataSet (see buildLayout).
        tdDataSet.deleteRow();
      }

    }
  }

  /**
   * Runs the remote "check" method for the selected orders; showRowStatus enables it only for
   * progress CN or RK.
   */
  private class CheckAction extends AbstractAction {
    CheckAction() {
      super(DataModel.getDefault().getCaption("CHECK"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runOrderAction(checkAction);
    }
  }

  /**
   * Caption combines the FINISH_ACTION pattern with the RECEIVE caption; it runs the remote
   * "completeReceive" method.
   */
  private class CompleteReceiveAction extends AbstractAction {
    CompleteReceiveAction() {
      super(MessageFormat.format(DataModel.getDefault().getCaption("FINISH_ACTION"),
                                 DataModel.getDefault().getCaption("RECEIVE")), null);
    }

    public void actionPerformed(ActionEvent e) {
      runOrderAction(completeReceiveAction);
    }
  }

  /**
   * Runs the remote "confirm" method; showRowStatus enables it only for progress PG.
   */
  private class ConfirmAction extends AbstractAction {
    ConfirmAction() {
      super(DataModel.getDefault().getCaption("CONFIRM"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runOrderAction(confirmAction);
    }
  }

  /**
   * Runs the remote "redo" method; showRowStatus enables it only for progress CN.
   */
  private class RedoAction extends AbstractAction {
    RedoAction() {
      super(DataModel.getDefault().getCaption("REDO"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runOrderAction(redoAction);
    }
  }

  /**
   * Runs the remote "restartReceive" method; showRowStatus enables it only for PSO_KIND T and
   * progress RD.
   */
  private class RestartReceiveAction extends AbstractAction {
    RestartReceiveAction() {
      super(MessageFormat.format(DataModel.getDefault().getCaption("RESTART_ACTION"),
                                 DataModel.getDefault().getCaption("RECEIVE")), null);
    }

    public void actionPerformed(ActionEvent e) {
      runOrderAction(restartReceiveAction);
    }
  }

  /**
   * Checks a detail or box row before it is stored. The first failed rule switches the tab that
   * holds the table and throws ColumnRequiredException naming the column, so only one error shows
   * at a time. Passing rows get line numbers and a price check.
   */
  protected void validateDetail(DataSet dataSet, ReadWriteRow row,
                  ReadRow oldRow) throws Exception {
    // Product lines: PROD_CODE, UNIT_PRICE, QTY, DISC_RATE, FNL_PRICE, TAX_RATE, VAL and TAX are
    // required, checked in that order.
    if (dataSet == detailDataSet) {
      // PROD_CODE is tested by length, since an empty code reads back as an empty string rather
      // than a null.
      if (row.getString("PROD_CODE").length() == 0) {
        if (detailPane.getSelectedComponent() != detailPanel)
          detailPane.setSelectedComponent(detailPanel);

        throw new ColumnRequiredException(row.getColumn("PROD_CODE"),
          detailTable);
      }

      if (row.isNull("UNIT_PRICE")) {
        if (detailPane.getSelectedComponent() != detailPanel)
          detailPane.setSelectedComponent(detailPanel);

        throw new ColumnRequiredException(row.getColumn("UNIT_PRICE"),
          detailTable);
      }

      if (row.isNull("QTY")) {
        if (detailPane.getSelectedComponent() != detailPanel)
          detailPane.setSelectedComponent(detailPanel);

        throw new ColumnRequiredException(row.getColumn("QTY"), detailTable);
      }

      if (row.isNull("DISC_RATE")) {
        if (detailPane.getSelectedComponent() != detailPanel)
          detailPane.setSelectedComponent(detailPanel);

        throw new ColumnRequiredException(row.getColumn("DISC_RATE"),
          detailTable);
      }

      if (row.isNull("FNL_PRICE")) {
        if (detailPane.getSelectedComponent() != detailPanel)
          detailPane.setSelectedComponent(detailPanel);

        throw new ColumnRequiredException(row.getColumn("FNL_PRICE"),
          detailTable);
      }

      if (row.isNull("TAX_RATE")) {
        if (detailPane.getSelectedComponent() != detailPanel)
          detailPane.setSelectedComponent(detailPanel);

        throw new ColumnRequiredException(row.getColumn("TAX_RATE"),
          detailTable);
      }

      if (row.isNull("VAL")) {
        if (detailPane.getSelectedComponent() != detailPanel)
          detailPane.setSelectedComponent(detailPanel);

        throw new ColumnRequiredException(row.getColumn("VAL"), detailTable);
      }

      if (row.isNull("TAX")) {
        if (detailPane.getSelectedComponent() != detailPanel)
          detailPane.setSelectedComponent(detailPanel);

        throw new ColumnRequiredException(row.getColumn("TAX"), detailTable);
      }

      if (row.isNull("LINE_NUM"))
        row.setBigDecimal("LINE_NUM", dataSet.getBigDecimal("MAX_LINE_NUM")
          .add(new BigDecimal(1)));

      // ROW_NUM follows the same rule from the MAX_ROW_NUM aggregate.
      if (row.isNull("ROW_NUM"))
        row.setBigDecimal("ROW_NUM", dataSet.getBigDecimal("MAX_ROW_NUM")
          .add(BigDecimal.ONE));

      // Price consistency rules live in DocChecker; the null second argument is passed as given.
      DocChecker.validatePrice(row, null);
    }
    else if (dataSet == lineDataSet) {
      if (row.getString("PROD_CLS_CODE").length() == 0) {
        if (detailPane.getSelectedComponent() != alternatePanel)
          detailPane.setSelectedComponent(alternatePanel);

        throw new ColumnRequiredException(row.getColumn("PROD_CLS_CODE"),
          bxiJdbTable);
      }

      // COLOR_ID holds the value, but the error names COLOR_CODE, the column the user sees and
      // picks from.
      if (row.isNull("COLOR_ID")) {
        if (detailPane.getSelectedComponent() != alternatePanel)
          detailPane.setSelectedComponent(alternatePanel);

        throw new ColumnRequiredException(row.getColumn("COLOR_CODE"),
          bxiJdbTable);
      }

      if (row.isNull("UNIT_PRICE")) {
        if (detailPane.getSelectedComponent() != alternatePanel)
          detailPane.setSelectedComponent(alternatePanel);

        throw new ColumnRequiredException(row.getColumn("UNIT_PRICE"),
          detailTable);
      }

      if (row.isNull("DISC_RATE")) {
        if (detailPane.getSelectedComponent() != alternatePanel)
          detailPane.setSelectedComponent(alternatePanel);

        throw new ColumnRequiredException(row.getColumn("DISC_RATE"),
          detailTable);
      }

      if (row.isNull("BOX")) {
        if (detailPane.getSelectedComponent() != alternatePanel)
          detailPane.setSelectedComponent(alternatePanel);

        throw new ColumnRequiredException(row.getColumn("BOX"), bxiJdbTable);
      }

      if (row.isNull("TAX_RATE")) {
        if (detailPane.getSelectedComponent() != alternatePanel)
          detailPane.setSelectedComponent(alternatePanel);

        throw new ColumnRequiredException(row.getColumn("TAX_RATE"), bxiJdbTable);
      }

      // With qtyEditable false the spec quantities cannot be typed, so a row needs an assortment
      // (SAT_ID), shown as SAT_NUM.
      if (!qtyEditable && row.isNull("SAT_ID")) {
        if (detailPane.getSelectedComponent() != alternatePanel)
          detailPane.setSelectedComponent(alternatePanel);

        throw new ColumnRequiredException(row.getColumn("SAT_NUM"),
          bxiJdbTable);
      }

      // eigenString is the stored value before any owner binding and is used below to read the
      // owner.
      String eigenString = row.getString("EGN_STR");
      // Without an assortment, the eigen string is built from the spread QTY columns of the row's
      // spec group. With one, the stored EGN_STR is reused with its owner part stripped.
      String boxes = row.isNull("SAT_ID") ? SpecHelper.calculateEigenString(
        row, "SPEC_GRP_ID", "QTY")
        : SpecHelper.stripEigenStringOwner(row.getString("EGN_STR"));
      // An empty result means no spec has a quantity, so the row is rejected on EGN_STR.
      if (boxes.length() == 0) {
        if (detailPane.getSelectedComponent() != alternatePanel)
          detailPane.setSelectedComponent(alternatePanel);

        throw new ColumnRequiredException(row.getColumn("EGN_STR"),
          bxiJdbTable);
      }

      // QTY$SUM is the view's sum of the spread quantities, so UNIT_QTY is the number of pieces in
      // one box; for example quantities 2, 4, 4, 2 give 12.
      row.setBigDecimal("UNIT_QTY", row.getBigDecimal("QTY$SUM"));
      // Owner binding applies only to non-bulk rows. Bulk rows keep the "<spec id>=1" string that
      // the BLK_SPEC_NUM handler writes.
      if (row.isNull("BLK_SPEC_ID")) {
        BigDecimal ownerId = SpecHelper.getEigenStringOwner(eigenString);
        // && binds tighter than ||. The string keeps its own owner when filterKey is null, N, or S
        // with an owner different from this frame's owner; otherwise the free and assortment
        // branches apply.
        if (ownerId != null
          && (filterKey == null
            || filterKey.equalsIgnoreCase("N")
            || filterKey.equalsIgnoreCase("S")
            && ownerId.compareTo(this.ownerId) != 0))
          boxes = SpecHelper.bindEigenStringOwner(boxes, ownerId);
        else if (row.isNull("SAT_ID")) {
          // A free-form box (no assortment) is passed to SpecHelper.checkFreeBxi with its piece
          // count before binding.
          SpecHelper.checkFreeBxi(row.getBigDecimal("UNIT_QTY"));

          // bindOwnerWhenFree and bindOwnerWhenSat both start false and are not changed in this
          // class, so these bindings are off by default.
          if (bindOwnerWhenFree)
            boxes = SpecHelper.bindEigenStringOwner(boxes, this.ownerId);
        }
        else if (bindOwnerWhenSat)
          boxes = SpecHelper.bindEigenStringOwner(boxes, this.ownerId);

        // The normalized, possibly owner-bound string is written back, so the key used below and
        // the stored value match.
        row.setString("EGN_STR", boxes);
      }

      // The box must match a line of the linked contract on class, color, edition and eigen
      // string, unless the master allows lines outside the contract (SPL_ENABLED).
      checkBxiInDoc(row.getString("PROD_CLS_CODE"), row
        .getBigDecimal("COLOR_ID"), row.getString("EDITION"), boxes);

      // Unlike product lines, new box rows always take MAX_LINE_NUM + 1, even if LINE_NUM was
      // copied in from elsewhere.
      if (row.isNull("LINE_NUM") || dataSet.isEditingNewRow())
        row.setBigDecimal("LINE_NUM", dataSet.getBigDecimal("MAX_LINE_NUM")
          .add(BigDecimal.ONE));

      DocChecker.validatePrice(row, null);
    }
  }

  /**
   * Keeps the three price columns of one row consistent after one of them changes. FNL_PRICE =
   * UNIT_PRICE × DISC_RATE, and a typed final price is turned back into a discount rate.
   */
  private void syncPriceColumns(Column col) {
    // Writing FNL_PRICE or DISC_RATE here fires the same listeners again. While selectedLineKey is
    // set, those nested calls return at once, but the FNL_PRICE listener still runs recalcAmounts
    // afterwards.
    if (selectedLineKey != null) // Detect reentrance
      return;

    // The changed column's name is both the reentrance flag and the selector for the branches
    // below.
    selectedLineKey = col.getColumnName();
    try {
      DataSet dataSet = col.getDataSet();
      // Unit price or discount changed: with both present, final = unit × discount, for example
      // 120 × 0.9 = 108. If either is null, the final price is cleared.
      if (selectedLineKey.equals("UNIT_PRICE")
        || selectedLineKey.equals("DISC_RATE")) {
        if (dataSet.isNull("UNIT_PRICE") || dataSet.isNull("DISC_RATE"))
          dataSet.setAssignedNull("FNL_PRICE");
        else
          dataSet.setBigDecimal("FNL_PRICE", new BigDecimal(dataSet
            .getBigDecimal("UNIT_PRICE").doubleValue()
            * dataSet.getBigDecimal("DISC_RATE").doubleValue()));
      }

      // Final price changed: null clears unit price and discount. A null or zero unit price takes
      // the final price with discount 1. Otherwise discount = final / unit, for example 108 / 120
      // = 0.9.
      if (selectedLineKey.equals("FNL_PRICE")) {
        if (dataSet.isNull("FNL_PRICE")) {
          dataSet.setAssignedNull("UNIT_PRICE");
          dataSet.setAssignedNull("DISC_RATE");
        }
        else if (dataSet.isNull("UNIT_PRICE")
          || dataSet.getBigDecimal("UNIT_PRICE").doubleValue() == (double) 0) {
          dataSet.setBigDecimal("UNIT_PRICE", dataSet.getBigDecimal("FNL_PRICE"));
          dataSet.setBigDecimal("DISC_RATE", new BigDecimal(1));
        }
        else
          dataSet.setBigDecimal("DISC_RATE", new BigDecimal(dataSet
            .getBigDecimal("FNL_PRICE").doubleValue()
            / dataSet.getBigDecimal("UNIT_PRICE").doubleValue()));
      }
    }
    finally {
      // Cleared in finally so that a failed set cannot leave the guard on and block every later
      // price sync.
      selectedLineKey = null;
    }
  }

  /**
   * Recomputes the row's amounts after QTY, FNL_PRICE, TAX_RATE or MK_UNIT_PRICE changes: VAL =
   * FNL_PRICE × QTY, TAX = the tax contained in VAL, MKV = MK_UNIT_PRICE × QTY.
   */
  private void recalcAmounts(Column col) {
    DataSet dataSet = col.getDataSet();
    String columnName = col.getColumnName();
    // Without a quantity no amount can exist, so all three are cleared whichever column changed.
    if (dataSet.isNull("QTY")) {
      dataSet.setAssignedNull("VAL");
      dataSet.setAssignedNull("TAX");
      dataSet.setAssignedNull("MKV");
      return;
    }

    // VAL is computed first because the TAX step below reads it.
    if (columnName.equals("QTY") || columnName.equals("FNL_PRICE")) {
      if (dataSet.isNull("FNL_PRICE"))
        dataSet.setAssignedNull("VAL");
      else
        dataSet.setBigDecimal("VAL", new BigDecimal(dataSet.getBigDecimal(
          "FNL_PRICE").doubleValue()
          * dataSet.getBigDecimal("QTY").doubleValue()));
    }

    // TAX treats VAL as tax-inclusive: VAL / (1 + rate) × rate. Example: VAL 113 at rate 0.13
    // gives 113 / 1.13 × 0.13 = 13.
    if (columnName.equals("QTY") || columnName.equals("TAX_RATE")
      || columnName.equals("FNL_PRICE")) {
      if (dataSet.isNull("TAX_RATE") || dataSet.isNull("FNL_PRICE"))
        dataSet.setAssignedNull("TAX");
      else
        dataSet.setBigDecimal("TAX", new BigDecimal(dataSet.getBigDecimal("VAL")
          .doubleValue()
          / (1 + dataSet.getBigDecimal("TAX_RATE").doubleValue())
          * dataSet.getBigDecimal("TAX_RATE").doubleValue()));
    }

    // MKV uses the market (retail) unit price that loadPrices or the contract supplies, so it does
    // not depend on FNL_PRICE.
    if (columnName.equals("QTY") || columnName.equals("MK_UNIT_PRICE")) {
      if (dataSet.isNull("MK_UNIT_PRICE"))
        dataSet.setAssignedNull("MKV");
      else
        dataSet.setBigDecimal("MKV", new BigDecimal(dataSet.getBigDecimal(
          "MK_UNIT_PRICE").doubleValue()
          * dataSet.getBigDecimal("QTY").doubleValue()));
    }
  }

  /**
   * Runs one state change on the server for each selected order, then reloads the changed orders
   * into the master set. The remote call runs in the worker's work(), and the reload runs in its
   * hook.
   */
  private void runOrderAction(final Action action) {
    // Selection and position are captured now, since both may change before the worker finishes.
    final int[] masterRows = listTable.getSelectedRows();
    final long row = masterDataSet.getInternalRow();
    // rows is only allocated for a multiple selection. It is shared with the hook: work() fills in
    // each row's internal id and the hook uses those ids to load the results back.
    final long[] rows = (masterRows.length > 1) ? new long[masterRows.length]
      : null;
    worker.setWorker(new WireWorker.Worker() {
      public Object work() throws Throwable {
        String methodName = "";

        // The remote method is chosen by the action's class; every name maps to a PurchaseOrder
        // method taking (key, record-set holder, message holder).
        if (action instanceof ConfirmAction)
          methodName = "confirm";
        else if (action instanceof RedoAction)
          methodName = "redo";
        else if (action instanceof CheckAction)
          methodName = "check";
        else if (action instanceof UncheckAction)
          methodName = "uncheck";
        else if (action instanceof SuspendAction)
          methodName = "suspend";
        else if (action instanceof ResumeAction)
          methodName = "resume";
        else if (action instanceof AbolishAction)
          methodName = "abolish";
        else if (action instanceof CompleteReceiveAction)
          methodName = "completeReceive";
        else if (action instanceof RestartReceiveAction)
          methodName = "restartReceive";

        // Reflection lets one code path serve all nine methods with the same signature.
        Method method = PurchaseOrder.class.getMethod(methodName,
          new Class[]{Object.class, VariantHolder.class, VariantHolder.class});
        // A fresh stub bound to the default consumer's session is made per run.
        PurchaseOrder stub = new RMIProxy(Consumer
          .getDefaultConsumer().getSession())
          .newStub(PurchaseOrder.class);
        VariantHolder messageHolder = new VariantHolder();
        VariantHolder recordSetsHolder = new VariantHolder();
        // Multiple selection: one call per order, in selection order.
        if (rows != null) {
          // masterLoading and disabled data set events keep the row moves below from firing
          // navigation and status handlers.
          boolean oldLoading = masterLoading;
          masterLoading = true;
          masterDataSet.enableDataSetEvents(false);
          Object[] result = new Object[rows.length];
          try {
            for (int i = 0; i < rows.length; i++) {
              // buildKey() is evaluated after the move, so each call gets the key of that row.
              masterDataSet.goToRow(masterRows[i]);
              rows[i] = masterDataSet.getInternalRow();
              // A new three-slot array with slot 0 ready is sent on every call, so results from
              // one order never reach the next.
              recordSetsHolder.value = new TransientRecordSet[3];
              ((TransientRecordSet[]) recordSetsHolder.value)[0] = new TransientRecordSet();
              // The method returns false with a message instead of throwing; the message becomes a
              // RemoteException, and the orders after it are not processed.
              if (!((Boolean) method.invoke(stub, new Object[]{
                buildKey(), recordSetsHolder, messageHolder})).booleanValue())
                throw new RemoteException((String) messageHolder.value);

              result[i] = recordSetsHolder.value;
            }

            return result;
          }
          finally {
            // Runs whether or not a call failed: the original row, loading flag and events are
            // restored.
            masterDataSet.goToInternalRow(row);
            masterLoading = oldLoading;
            masterDataSet.enableDataSetEvents(true);
          }
        }

        // Single order: the same call shape on the current row, returning its record-set array
        // directly.
        recordSetsHolder.value = new TransientRecordSet[3];
        ((TransientRecordSet[]) recordSetsHolder.value)[0] = new TransientRecordSet();
        if (!((Boolean) method.invoke(stub, new Object[]{buildKey(),
          recordSetsHolder, messageHolder})).booleanValue())
          throw new RemoteException((String) messageHolder.value);

        return recordSetsHolder.value;
      }
    });
    worker.setHook(new WireWorker.Hook() {
      public void hook(Object result) {
        // The hook removes itself so that a later worker run does not repeat this reload.
        worker.setHook(null);
        if (rows != null) {
          boolean oldLoading = masterLoading;
          masterLoading = true;
          masterDataSet.enableDataSetEvents(false);
          try {
            for (int i = 0; i < rows.length; i++) {
              // Each result is loaded into the master row it came from, found by the internal ids
              // work() stored in rows.
              masterDataSet.goToInternalRow(rows[i]);
              loadEntity((RecordSet[]) ((Object[]) result)[i]);
            }
          }
          finally {
            // As in work(), the user's row and event state are restored even if a load fails.
            masterDataSet.goToInternalRow(row);
            masterLoading = oldLoading;
            masterDataSet.enableDataSetEvents(true);
          }
        }
        else
          loadEntity((RecordSet[]) result);

        // Refreshes action states for the new progress values.
        showStatus();
      }
    });
    worker.start();
  }

  /**
   * Runs the remote "resume" method; showRowStatus enables it only for suspended, non-cancelled
   * orders.
   */
  private class ResumeAction extends AbstractAction {
    ResumeAction() {
      super(DataModel.getDefault().getCaption("RESUME"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runOrderAction(resumeAction);
    }
  }

  /**
   * Runs the remote "suspend" method; showRowStatus enables it for orders that are neither
   * suspended nor cancelled and not in progress RD.
   */
  private class SuspendAction extends AbstractAction {
    SuspendAction() {
      super(DataModel.getDefault().getCaption("SUSPEND"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runOrderAction(suspendAction);
    }
  }

  /**
   * Runs the remote "uncheck" method; showRowStatus enables it only for progress CK or EK.
   */
  private class UncheckAction extends AbstractAction {
    UncheckAction() {
      super(DataModel.getDefault().getCaption("UNCHECK"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runOrderAction(uncheckAction);
    }
  }

  /**
   * Widget fields. Several are bound in buildLayout to columns other than their names suggest; the
   * setColumnName calls there are what count.
   */
  private JPanel headerPanel;

  private JdbTextField execPsoNumField;

  private JLabel execPsoNumLabel;

  private JdbTextField deliveryDateField;

  private JLabel deliveryDateLabel;

  private JdbTextField remarkField;

  private JLabel remarkLabel;
  private JdbTextField puoNumField;
  private JLabel puoNumLabel;
  private JdbTextField puoDateField;
  private JLabel puoDateLabel;
  private JdbTextField vendorNumField;
  private JLabel vendorNumLabel;
  private JdbTextField vendorNameField;
  private JLabel vendorNameLabel;
  private JdbComboBox delivModeComboBox;
  private JLabel delivModeLabel;
  private JPanel vendorPanel;
  private JdbTextField rcvWarehNumField;

  private JPanel rcvWarehPanel;
  private JLabel rcvWarehNumLabel;

  private JdbTextField delivWarehNameField;

  private JLabel delivWarehNameLabel;

  private JdbButton delivWarehFindButton;
  private JdbTextField rcvWarehNameField;
  private JLabel rcvWarehNameLabel;

  private JdbButton rcvWarehFindButton;
  private JdbTextField delivDateField;
  private JLabel delivDateLabel;
  private JdbTextField currencyField;

  private JLabel currencyLabel2;

  private JdbComboBox currencyCombo;

  private JLabel delivMthdLabel;
  private JLabel currencyLabel;

  private JdbTextField buyerField;

  private JLabel buyerLabel;
  private JdbTextField taxRateField;
  private JLabel taxRateLabel;
  private JdbTextField remarksField;
  private JLabel remarksLabel;
  private JdbLabel progressValue;
  private JLabel progressLabel;
  private JdbLabel approverValue;
  private JLabel approverLabel;
  private JdbLabel checkerValue;
  private JLabel checkerLabel;
  private JdbButton vendorButton;
  private JdbTextField vendorField;
  private JPanel warehousePanel;
  private JdbLabel modifierValue;
  private JLabel modifierLabel;
  private JdbTextField contactField;
  private JLabel contactLabel;

  private JdbTextField bxiEnabledDescField;

  private JLabel approvalLabel;
  private JdbTextField telephoneField;
  private JLabel telephoneLabel;
  private JdbTextField faxField;
  private JLabel faxLabel;
  private JdbTextField addressField;

  private JLabel bxiEnabledLabel;
  private JLabel addressLabel;
  private JdbTextField postCodeField;
  private JLabel postCodeLabel;
  private JdbTextField paymentTermField;
  private JLabel paymentTermLabel;
  private JdbTextField delivMethodField;
  private JLabel delivMethodLabel;
  private JdbTextField settleModeField;
  private JLabel settleModeLabel;
  private JdbTextField discountField;
  private JLabel discountTitleLabel;
  private JdbTextField totalQtyField;
  private JLabel totalQtyLabel;
  private JdbTextField totalValueField;
  private JdbTextField orderNoField;
  private JLabel orderNoLabel;

  private JLabel delivTaxLabel2;
  private JLabel docTypeLabel;
  private JdbTextField docTypeField;
  private JdbTextField docNoField;
  private JdbTextField docDateField;
  private JdbTextField ttlBoxField;
  private JLabel docStatusLabel;
  private JdbTextField creatorField;
  private JLabel creatorLabel;
  private JLabel createTimeLabel;
  private JLabel ttlTaxLabel;

  private JPanel otherTabFillerPanel;
  private JPanel basicInfoSpacer;
  private JLabel sumLabel;
  private JPanel basicInfoPanel;
  private JPanel detailSummarySpacer;
  private JdbLabel chkrNameLabel;
  private JdbLabel oprCodeLabel;
  private JPanel bottomPanel;

  private JPanel progressPanel;

  /**
   * Gives each new order the signed-in owner unit: ownerId plus the code and name taken from the
   * consumer environment.
   */
  private class MasterDataSetEditListener extends EditAdapter {
    public void inserted(DataSet dataSet) {
      dataSet.setBigDecimal("UNIT_ID", ownerId);
      dataSet.setString("UNIT_CODE", (String)Consumer.getDefaultConsumer().getEnv("OWNER_CODE"));
      dataSet.setString("UNIT_NAME", (String)Consumer.getDefaultConsumer().getEnv("OWNER_NAME"));
    }
  }

  /**
   * Reacts to the purchase contract number (PUC_NUM) of the order: validate loads and checks the
   * contract and copies its header into the order, and changed refreshes the side panels.
   */
  private class MasterDataSetPucNumColumnChangeListener extends ColumnChangeAdapter {
    public void changed(DataSet ds, Column column, Variant oldValue) {
      // The product info and input panels show stock for the vendor's units, so their scope
      // follows the new vendor.
      if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
        syncUnitScope();
      }
      if (caInfoPanel.isVisible()) {
        sendCaInfoEvent();
      }

    }

    /**
     * Runs before a new PUC_NUM is stored. Changing the contract invalidates all lines, so the
     * user is asked first.
     */
    public void validate(DataSet ds, Column column, Variant newValue) throws Exception {
      String pucNum = newValue.getString().trim();

      // If the user declines, the old number is written back into newValue and the column keeps
      // its value.
      if (!confirmClearDetail(DataModel.getDefault().getCaption("PUC.PUC_NUM"))) {
        newValue.setString(ds.getString("PUC_NUM"));
        return;
      }

      // An emptied number clears every column copied from a contract, and drops the cached
      // contract lines that fillUnitPrices and checkBxiInDoc read.
      if (pucNum.length() == 0) {
        ds.setAssignedNull("PSC_NUM");
        ds.setAssignedNull("VENDER_ID");
        ds.setAssignedNull("VENDER_NUM");
        ds.setAssignedNull("VENDER_NAME");
        ds.setAssignedNull("RCV_WAREH_ID");
        ds.setAssignedNull("VDE_FSCL_UNIT_ID");
        ds.setAssignedNull("VDR_FSCL_UNIT_ID");
        ds.setAssignedNull("RCV_WAREH_NUM");
        ds.setAssignedNull("RCV_WAREH_NAME");
        ds.setAssignedNull("DELIV_WAREH_ID");
        ds.setAssignedNull("DELIV_WAREH_NUM");
        ds.setAssignedNull("DELIV_WAREH_NAME");
        ds.setAssignedNull("BXI_ENABLED");
        ds.setAssignedNull("VDR_INVD");
        ds.setAssignedNull("IS_SPOT");
        ds.setAssignedNull("IS_CMS");
        ds.setAssignedNull("IS_PU_ITMD");
        ds.setAssignedNull("IS_SL_ITMD");
        ds.setAssignedNull("PLAN_CTRL");
        ds.setAssignedNull("SPL_ENABLED");

        detailRecordSet = null;
        bxiRecordSet = null;
      } else {
        // bankRecord may already hold the contract picked in the dialog. If its number matches,
        // the server lookup is skipped and detailRecordSet and bxiRecordSet stay as they are;
        // loadContract fetches them later when they are null.
        if (bankRecord == null || !bankRecord.getField("PUC_NUM").getString().equals(newValue.getString())) {
          Class<?> stubClass = PurchaseContract.class;
          PurchaseContract puc = (PurchaseContract) new RMIProxy(Consumer.getDefaultConsumer().getSession())
              .newStub(stubClass);
          VariantHolder rsaVh = new VariantHolder();
          VariantHolder messagVh = new VariantHolder();
          // The array has four slots, but only the first three are created; the server fills the
          // header, product lines and box lines.
          TransientRecordSet[] rsa = new TransientRecordSet[4];

          rsa[0] = new TransientRecordSet();
          rsa[1] = new TransientRecordSet();
          rsa[2] = new TransientRecordSet();
          rsaVh.value = rsa;
          // Contracts are keyed by owner unit and number.
          Object[] pk = { ownerId, pucNum };

          try {
            // A failed lookup also drops the cached lines so that nothing from an earlier contract
            // is used.
            if (!puc.get(pk, rsaVh, messagVh)) {
              detailRecordSet = null;
              bxiRecordSet = null;
              throw new Exception((String) messagVh.value);
            }

            bankRecord = ((RecordSet[]) rsaVh.value)[0].getRecord(0);
            // Only contracts that pass the same kind of filter as buildConditionTree are accepted:
            // IMPL_BY_INS not F, not intermediate on either side, progress CK, not cancelled, and
            // no BASE_PSC_NUM.
            if (bankRecord.getField("IMPL_BY_INS").getString().equals("F")
                || bankRecord.getField("IS_PU_ITMD").getString().equals("T")
                || bankRecord.getField("IS_SL_ITMD").getString().equals("T")
                || !bankRecord.getField("PROGRESS").getString().equals("CK")
                || !bankRecord.getField("CANCELLED").getString().equals("F")
                || !bankRecord.getField("BASE_PSC_NUM").isNull()) {
              bankRecord = null;
              detailRecordSet = null;
              bxiRecordSet = null;
              throw new Exception(MessageFormat.format(
                  DataModel.getDefault().getSentence("MSG_OBJECT_IS_NOT_VALID"),
                  DataModel.getDefault().getCaption("PUC"), newValue.toString()));
            }

            detailRecordSet = ((RecordSet[]) rsaVh.value)[1];
            bxiRecordSet = ((RecordSet[]) rsaVh.value)[2];
          } catch (Exception e) {
            // Any failure is rethrown as a DataAwareException tied to the contract field;
            // pucNumField is passed as the component to go with the message.
            throw new DataAwareException(1004, e.getMessage(), column,
                pucNumField);
          }
        }

        // Loads the price and warehouse rules for the contract's PSC type into pscTypeControl
        // before the columns are copied.
        pscTypeControl.loadPscType(bankRecord.getField("PSC_TYPE").getString(), docDataSet);

        ds.setString("PSC_NUM", bankRecord.getField("PSC_NUM").getString());
        ds.setString("PSC_TYPE", bankRecord.getField("PSC_TYPE").getString());
        ds.setString("BXI_ENABLED", bankRecord.getField("BXI_ENABLED").getString());
        ds.setBigDecimal("VENDER_ID", bankRecord.getField("VENDER_ID").getNumber());
        ds.setString("VENDER_NUM", bankRecord.getField("VENDER_NUM").getString());
        ds.setString("VENDER_NAME", bankRecord.getField("VENDER_NAME").getString());
        // The contract's VDE_WAREH columns fill the receiving warehouse and its VDR_WAREH columns
        // fill the delivering warehouse.
        ds.setBigDecimal("RCV_WAREH_ID", bankRecord.getField("VDE_WAREH_ID").getNumber());
        ds.setBigDecimal("VDE_FSCL_UNIT_ID", bankRecord.getField("VDE_FSCL_UNIT_ID").getNumber());
        ds.setBigDecimal("VDR_FSCL_UNIT_ID", bankRecord.getField("VDR_FSCL_UNIT_ID").getNumber());
        ds.setString("RCV_WAREH_NUM", bankRecord.getField("VDE_WAREH_NUM").getString());
        ds.setString("RCV_WAREH_NAME", bankRecord.getField("VDE_WAREH_NAME").getString());
        ds.setBigDecimal("DELIV_WAREH_ID", bankRecord.getField("VDR_WAREH_ID").getNumber());
        ds.setString("DELIV_WAREH_NUM", bankRecord.getField("VDR_WAREH_NUM").getString());
        ds.setString("DELIV_WAREH_NAME", bankRecord.getField("VDR_WAREH_NAME").getString());
        ds.setString("VDR_INVD", bankRecord.getField("VDR_INVD").getString());
        ds.setString("IS_SPOT", bankRecord.getField("IS_SPOT").getString());
        ds.setString("IS_CMS", bankRecord.getField("IS_CMS").getString());
        ds.setString("SPL_ENABLED", bankRecord.getField("SPL_ENABLED").getString());
        ds.setString("IS_PU_ITMD", bankRecord.getField("IS_PU_ITMD").getString());
        ds.setString("IS_SL_ITMD", bankRecord.getField("IS_SL_ITMD").getString());

        String planCtrl = bankRecord.getField("PLAN_CTRL").getString();
        ds.setString("PLAN_CTRL", planCtrl);

        // Contract remarks only overwrite the order's remarks when the contract has some.
        if (!bankRecord.getField("REMARKS").isNull()) {
          ds.setString("REMARKS", bankRecord.getField("REMARKS").getString());
        }

        // A contract without plan control forces PSO_KIND to T and locks the kind combo. Otherwise
        // prodNo is used when set, or the kind is cleared and left to the user.
        if (!BoolStr.getBoolean(planCtrl)) {
          ds.setString("PSO_KIND", "T");
          psoKindComboBox.setEnabled(false);
        } else if (prodNo == null || prodNo.length() == 0) {
          ds.setAssignedNull("PSO_KIND");
          psoKindComboBox.setEnabled(true);
        } else {
          ds.setString("PSO_KIND", prodNo);
          psoKindComboBox.setEnabled(true);
        }

        // Lines always start empty under a new contract. When there were lines, confirmClearDetail
        // has already deleted them, so this mainly covers the empty case.
        detailDataSet.deleteAllRows();
        lineDataSet.deleteAllRows();
      }
    }
  }

  /**
   * Opens the contract picker for PUC_NUM, limited by the condition tree built in
   * buildConditionTree.
   */
  private class MasterDataSetPucNumColumnCustomEditListener implements ColumnCustomEditListener {
    public Variant customEdit(DataSet ds, Column column) {
      buildConditionTree();

      PurchaseContractFrame frame = new PurchaseContractFrame();
      RecordSet rs = frame.select(PurchaseOrderFrame.this, conditionTree, false);

      if (rs != null) {
        // The picked record is kept in bankRecord so that validate can reuse it instead of asking
        // the server again.
        bankRecord = rs.getRecord(0);
        Variant newValue = new Variant(Variant.STRING);
        newValue.setString(bankRecord.getField("PUC_NUM").getString());
        return newValue;
      }

      // A null return means the dialog was cancelled and the column is left unchanged.
      return null;
    }
  }

  /**
   * Resolves a typed or picked receiving warehouse number into its id, name, post code and
   * address.
   */
  private class MasterDataSetRcvWarehNumColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet ds, Column column, Variant newValue) {

      if (newValue.getString().length() == 0) {
        // An empty entry becomes a null value and clears the warehouse columns along with the
        // delivery post code and address taken from it.
        newValue.setNull(1);
        ds.setAssignedNull("RCV_WAREH_ID");
        ds.setAssignedNull("RCV_WAREH_NAME");
        ds.setAssignedNull("DELIV_PSTD");
        ds.setAssignedNull("DELIV_ADDR");
      } else {
        // rcvWarehRecord is set by the picker. Without it, or when the number differs, the unit is
        // looked up among the owner's units of the types in rcvUnitMode.
        if (rcvWarehRecord == null
            || !rcvWarehRecord.getField("UNIT_NUM").getString().equals(newValue.getString())) {
          VariantHolder rsVh = new VariantHolder();
          rsVh.value = new TransientRecordSet();
          VariantHolder messageVh = new VariantHolder();

          try {
            if (!SysUnitHelper.get(ownerId, newValue.toString(), rcvUnitMode, true, PurchaseOrderFrame.this,
                rsVh, messageVh)) {
              throw new Exception((String) messageVh.value);
            }
            rcvWarehRecord = ((RecordSet) rsVh.value).getRecord(0);
            // The typed value is replaced by the stored UNIT_NUM, so case or formatting
            // differences in the input disappear.
            newValue.setString(rcvWarehRecord.getField("UNIT_NUM").getString());
          } catch (Exception e) {
            throw new DataAwareException(1004, e.getMessage(), column,
                rcvWarehNumField);
          }
        }

        ds.setBigDecimal("RCV_WAREH_ID", rcvWarehRecord.getField("UNIT_ID").getNumber());
        ds.setString("RCV_WAREH_NAME", rcvWarehRecord.getField("UNIT_NAME").getString());
        // The warehouse's post code and address become the order's delivery post code and address.
        ds.setString("DELIV_PSTD", rcvWarehRecord.getField("POSTCODE").getString());
        ds.setString("DELIV_ADDR", rcvWarehRecord.getField("ADDRESS").getString());
        // Cleared after use, so a later edit of the column does a fresh lookup.
        rcvWarehRecord = null;

        // The stock and input panels follow the receiving warehouse.
        pssInfoPanel.setUnitId(masterDataSet.getBigDecimal("RCV_WAREH_ID"));
        productInputPanel.setUnitId(masterDataSet.getBigDecimal("RCV_WAREH_ID"));
        productBxiInputPanel.setUnitId(masterDataSet.getBigDecimal("RCV_WAREH_ID"));
      }
    }

  }

  /**
   * Opens the owner-unit picker for receiving warehouses of the rcvUnitMode types.
   */
  private class MasterDataSetRcvWarehNumColumnCustomEditListener implements ColumnCustomEditListener {
    public Variant customEdit(DataSet ds, Column column) {
      boolean bFilter = false;

      // With a warehouse row filter, the picker is limited by privilege: the add privilege for a
      // new order, the modify privilege otherwise.
      if (lineFilter.equals("WAREHOUSE") || lineFilter.equals("VENDER AND WAREHOUSE")) {
        bFilter = true;
      }

      RecordSet rs = SysOwnerUnitSelectDialog.select(PurchaseOrderFrame.this, ownerId, rcvUnitMode,
          "WAREH_OF_RCV_MODE", "PURC;CDPU", null, false, true,
          bFilter ? (ds.isEditingNewRow() ? "PURCHASE_ORDER_ADD" : "PURCHASE_ORDER_MODIFY") : null);

      if (rs != null) {
        rcvWarehRecord = rs.getRecord(0);
        Variant newValue = new Variant(Variant.STRING);
        newValue.setString(rcvWarehRecord.getField("UNIT_NUM").getString());
        return newValue;
      }

      return null;
    }
  }

  /**
   * Double-clicking the contract number field opens the linked contract document, if the order has
   * one.
   */
  private class PscNumFieldMouseListener extends MouseAdapter {
    @Override
    public void mouseClicked(MouseEvent e) {
      if (e.getClickCount() >= 2 && masterDataSet.rowCount() > 0
          && !masterDataSet.getString("PUC_NUM").trim().equals("")) {
        // The contract key is the order's owner unit plus its contract number.
        Object[] pk = { masterDataSet.getBigDecimal("UNIT_ID"), masterDataSet.getString("PUC_NUM") };

        DocHelper.showByKey(PurchaseOrderFrame.this, "PUC", pk);
      }
    }
  }

  public PurchaseOrderFrame() {
    // The size is only a starting value; pack() below resizes to the preferred layout.
    this.setBounds(0,0,720,660);
    try {
      buildLayout();
    }
    catch(Exception e) {
      e.printStackTrace();
      return ;
    }
    this.pack();
    // Per-cell editability for the product table, asked each time a cell would be edited, so it
    // follows pscTypeControl as rows change.
    detailTable.addEditableChecker(new JdbTable.EditableChecker() {
      public boolean isEditable(int row, String columnName) {
        // The current PSC type may fix unit prices; then none of the three price columns can be
        // typed.
        boolean fixedUnitPrice = pscTypeControl.fixedUnitPrice;

        if (columnName.equals("UNIT_PRICE")
          || columnName.equals("DISC_RATE")
          || columnName.equals("FNL_PRICE")) {
          return !fixedUnitPrice;
        } else if(columnName.equals("TAX_RATE")) {
          // TAX_RATE is locked only when prices are fixed and the
          // DOC_TAX_RATE_EDITABLE_CONTROLLED_BY_UNIT_PRICE parameter ties the rate to the price.
          if(fixedUnitPrice&&taxRateControlledByPrice)return false;
          else return true;
        }else if(columnName.equals("TAX")){
          // TAX is also locked whenever direct tax editing (DOC_TAX_DIRECTLY_EDITABLE) is off.
          if(fixedUnitPrice&&taxRateControlledByPrice||(!taxDirectlyEditable))return false;
          else return true;
        } else {
          return true;
        }
      }
    });
    // The same rules for the box table, which has no TAX rule.
    bxiJdbTable.addEditableChecker(new JdbTable.EditableChecker() {
      public boolean isEditable(int row, String columnName) {
        boolean fixedUnitPrice = pscTypeControl.fixedUnitPrice;

        if (columnName.equals("UNIT_PRICE")
          || columnName.equals("DISC_RATE")
          || columnName.equals("FNL_PRICE")) {
          return !fixedUnitPrice;
        } else if(columnName.equals("TAX_RATE")) {
          if(fixedUnitPrice&&taxRateControlledByPrice)return false;
          else return true;
        } else {
          return true;
        }
      }
    });
    // Styles the contract label as a hyperlink; double-clicking the contract field next to it
    // opens the contract.
    UIHelper.enableHyperlink(pucNumLabel,true);
    masterDataSet.addEditListener(new MasterDataSetEditListener());
    // The assistance input panel reads existing quantities from the product lines.
    productInputPanel.quantityLoader=new ProductInputPanel.DefaultQuantityLoader(detailDataSet,null,null);
    // Receives products entered in the assistance input panel and merges them into the product
    // lines.
    productInputPanel.listener = new ProductInputListener() {
      public void input(RecordSet rs) {
        // Nothing is added when the table is read-only, for example when the order cannot be
        // modified.
        if (!detailTable.isEditable()) {
          return ;
        }
        // Posts any row being edited so that the locate below searches stored rows only.
        detailDataSet.post();
        int recs = rs.recordCount();
        // A one-column search row used to find an existing line with the same product code.
        DataRow row = new DataRow(detailDataSet, "PROD_CODE");
        String prodCode;
        BigDecimal qty;
        // Existing products are added to (accumulative), replaced (overwrite) or rejected when
        // neither mode is on.
        boolean accumulative = productInputPanel.isAccumulative();
        boolean overwrite = productInputPanel.isOverwrite();
        BigDecimal[] setBigDecimals;
        for (int i = 0; i < recs; i++) {
          // productRecord is also the hand-off read by the PROD_CODE validator and checked by the
          // COLOR_ID validator.
          productRecord = rs.getRecord(i);
          prodCode = productRecord.getField("PROD_CODE").getString();
          qty = productRecord.getField("QTY").getNumber();
          boolean bool=false;
          row.setString("PROD_CODE", prodCode);
          // 32: locate the first matching row
          if (detailDataSet.locate(row, Locate.FIRST)) {
            // A duplicate with neither mode on stops the whole batch; rows merged before it stay.
            if (!accumulative && !overwrite) {
              throw new DataSetException(
                MessageFormat.format(
                  DataModel.getDefault().getSentence("MSG_OBJECT_HAS_EXISTED"),
                  DataModel.getDefault().getCaption(
                    "PRODUCT.PROD_CODE"), prodCode));
            }
            bool = true;
            detailDataSet.editRow();
            // Accumulative adds to the old quantity (3 + 2 = 5); overwrite sets it (2).
            detailDataSet.setBigDecimal("QTY",  accumulative?detailDataSet.getBigDecimal("QTY").add(qty) : qty);
            detailDataSet.post();
            productRecord=null;
            // Going back to the current row refreshes the view after the post.
            detailDataSet.goToRow(detailDataSet.getRow());
          }
          if(!bool){
            setBigDecimals = null;
            // In the spread view, a new product of the same class as the current row copies that
            // row's prices instead of asking the contract again.
            if (detailTable.getDataSet() == detailTdDataSet) {
              if (detailTdDataSet.getBigDecimal("PROD_CLS_ID").equals(productRecord.getField("PROD_CLS_ID").getNumber())) {
                setBigDecimals = new BigDecimal[] {
                    detailTdDataSet.getBigDecimal("UNIT_PRICE"), detailTdDataSet.getBigDecimal("DISC_RATE"), detailTdDataSet.getBigDecimal("FNL_PRICE"), detailTdDataSet.getBigDecimal("TAX_RATE"),detailTdDataSet.getBigDecimal("MK_UNIT_PRICE")};
              }
            }
            // Inserted after the current row.
            detailDataSet.insertRow(false);
            // Set again just before PROD_CODE is written: its validator reuses this record when
            // the codes match, fills the row from it, then clears it.
            productRecord = rs.getRecord(i);
            detailDataSet.setString("PROD_CODE", prodCode);
            if (setBigDecimals != null) {
              detailDataSet.setBigDecimal("UNIT_PRICE", setBigDecimals[0]);
              detailDataSet.setBigDecimal("DISC_RATE", setBigDecimals[1]);
              detailDataSet.setBigDecimal("FNL_PRICE", setBigDecimals[2]);
              detailDataSet.setBigDecimal("TAX_RATE", setBigDecimals[3]);
              detailDataSet.setBigDecimal("MK_UNIT_PRICE", setBigDecimals[4]);
            } else {
              // In the flat view the PROD_CODE validator fills prices itself; in the spread view
              // they are filled here from the contract or regular pricing.
              if (detailTable.getDataSet() == detailTdDataSet){
                try {
                  fillUnitPrices(prodCode, false, detailDataSet);
                }
                catch (Exception ex) {
                  throw new DataSetException(ex.getMessage());
                }
              }
            }
            // The quantity is set last, after prices, so recalcAmounts has a final price to work
            // with.
            detailDataSet.setBigDecimal("QTY", qty);
            detailDataSet.post();
          }
        }
      }
    };
    // The box assistance panel reads existing quantities from the box view.
    productBxiInputPanel.quantityLoader = new ProductBxiInputPanel.
      DefaultQuantityLoader(lineDataSet,null,null,null,null,null);
    // Receives box lines entered in the assistance panel and merges them into the box view on
    // class, color, edition and eigen string, the four key columns set in prepareData.
    productBxiInputPanel.listener = new ProductBxiInputListener() {
      public void input(RecordSet rs) {
        if (!bxiJdbTable.isEditable()) {
          return ;
        }
        // Posts the row being edited before searching.
        lineDataSet.post();
        int recs = rs.recordCount();

        DataRow dr = new DataRow(lineDataSet,
                     new String[] {"PROD_CLS_CODE", "COLOR_ID", "EDITION","EGN_STR"});
        boolean accumulative = productBxiInputPanel.isAccumulative();
        boolean overwrite = productBxiInputPanel.isOverwrite();
        for (int i = 0; i < recs; i++) {
          // currentRecord is the hand-off checked by the class-code and color validators.
          currentRecord = rs.getRecord(i);
          String int_PROD_CLS_CODE = currentRecord.getField("PROD_CLS_CODE").getString();
          BigDecimal int_COLOR_ID = currentRecord.getField("COLOR_ID").getNumber();
          String int_COLOR_CODE = currentRecord.getField("COLOR_CODE").getString();
          String int_EDITION = currentRecord.getField("EDITION").getString();
          String int_EGN_STR = currentRecord.getField("EGN_STR").getString();
          String int_SAT_NUM = currentRecord.getField("SAT_NUM").getString();
          String int_BLK_SPEC_NUM = currentRecord.getField("BLK_SPEC_NUM").getString();
          BigDecimal int_BOX = currentRecord.getField("BOX").getNumber();
          boolean bool=false;
          dr.setString("PROD_CLS_CODE", int_PROD_CLS_CODE);
          dr.setBigDecimal("COLOR_ID", int_COLOR_ID);
          dr.setString("EDITION", int_EDITION);
          dr.setString("EGN_STR", int_EGN_STR);
          // 32: locate the first matching row
          if (lineDataSet.locate(dr, Locate.FIRST)) {

            // A duplicate with neither mode on stops the batch with a message naming the
            // concatenated key.
            if (!accumulative && !overwrite) {
              throw new DataSetException(
                  MessageFormat.format(
                  DataModel.getDefault().getSentence("MSG_OBJECT_HAS_EXISTED"),
                  DataModel.getDefault().getCaption(
                  "BXI"), int_PROD_CLS_CODE + int_COLOR_CODE+int_EDITION+int_EGN_STR));
            }
            bool=true;
            // Cleared before editing the existing row, since only the BOX count changes here.
            currentRecord = null;
            lineDataSet.editRow();
            // The same merge rule as product input, applied to the box count: accumulative 3 + 2 =
            // 5 boxes, overwrite 2.
            lineDataSet.setBigDecimal("BOX",  accumulative?lineDataSet.getBigDecimal("BOX").add(int_BOX) : int_BOX);
            lineDataSet.post();
            lineDataSet.goToRow(lineDataSet.getRow());
          }
          if(!bool){
            // New box line after the current one.
            lineDataSet.insertRow(false);

            currentRecord = rs.getRecord(i);
            lineDataSet.setString("PROD_CLS_CODE", int_PROD_CLS_CODE);
            lineDataSet.setBigDecimal("COLOR_ID", int_COLOR_ID);
            lineDataSet.setString("EDITION", int_EDITION);
            lineDataSet.setString("EGN_STR", int_EGN_STR);
            // An assortment number is preferred, then a bulk spec number; their column validators
            // fill the quantities. Otherwise the eigen string itself is spread into the QTY
            // columns.
            if (int_SAT_NUM.length() > 0) {
              lineDataSet.setString("SAT_NUM", int_SAT_NUM);
            }
            else if (int_BLK_SPEC_NUM.length() > 0) {
              lineDataSet.setString("BLK_SPEC_NUM", int_BLK_SPEC_NUM);
            } else {
              SpecHelper.fillInEigenString(int_EGN_STR, lineDataSet,
                  "QTY", true);
            }
            // The box count is written after the quantities.
            lineDataSet.setBigDecimal("BOX", int_BOX);
            lineDataSet.post();
          }
        }
      }
    };
  }

  /**
   * Adds the box view as a second detail set, with its own toolbar actions and row count label,
   * after whatever the base class registers.
   */
  @Override
  protected void linkDetailDataSets() {
    super.linkDetailDataSets();
    detailDataSets.add(lineDataSet);
    detailNewActions.put(lineDataSet, bxiNewAction);
    detailBatchActions.put(lineDataSet, bxiBatchAction);
    detailDeleteActions.put(lineDataSet, bxiDeleteAction);
    detailClearActions.put(lineDataSet, bxiClearAction);
    detailRowCountLabels.put(lineDataSet, bxiRowCountLabel);
  }

  /**
   * Gathers what the frame needs before use: entity class and key columns, twelve lookup tables
   * for prepared, and system parameters read into fields.
   */
  protected Object prepareData() throws Exception {
    // entityClass names the remote interface the base frame uses for this document.
    entityClass = PurchaseOrder.class;

    // Orders are keyed by owner unit and order number. Product lines are unique per PROD_CODE, and
    // box lines per class, color, edition and eigen string.
    keyColumns = new String[] {"UNIT_ID", "PUO_NUM"};
    detailKeyColumns.put(detailDataSet, new String[] {"PROD_CODE"});
    detailKeyColumns.put(lineDataSet,
               new String[] {"PROD_CLS_CODE", "COLOR_ID", "EDITION","EGN_STR"});
    VariantHolder uiParams = new VariantHolder();
    TransientRecordSet[] subordinates = new TransientRecordSet[2];
    subordinates[1] = new TransientRecordSet();
    uiParams.value = subordinates;
    VariantHolder errorMsg = new VariantHolder();
    // The index in params decides which data set prepared loads it into: 0 BOOLEAN codes, 1
    // progress codes, 2 delivery methods, 3 PSC types, 4 colors, 5 specs, 6–8 spec values,
    // captions and default, 9 editions, 10 PSO kinds, 11 assortments.
    Object[] params = new Object[12];
    params[0] = SysCodeHelper.getRecordSet("BOOLEAN");
    params[1] = SysCodeHelper.getRecordSet("PSO_PROG");
    params[2] = SysCodeHelper.getRecordSet("DELIV_MTHD");
    // The PSC type list is fetched into a single record set held in uiParams.
    uiParams.value = new TransientRecordSet();
    {
      PscType pscType = new RMIProxy(Consumer.
        getDefaultConsumer().getSession()).newStub(PscType.class);
      // A false return carries the server's message, which becomes a RemoteException.
      if (!pscType.list(null, uiParams, errorMsg)) {
        throw new RemoteException( (String) errorMsg.value);
      }
      params[3] = (RecordSet) uiParams.value;
    }
    params[4] = ColorHelper.getRecordSet();
    params[5] = SpecHelper.getRecordSet();
    params[6] = SpecHelper.getSpecValues();
    params[7] = SpecHelper.getSpecCaptions();
    params[8] = SpecHelper.getDefaultSpecNumber();
    params[9] = SysCodeHelper.getRecordSet("EDITION");
    params[10] = SysCodeHelper.getRecordSet("PSO_KIND");
    params[11] = SatHelper.getRecordSet();
    // The remaining parameters are read here, once per frame, and later code reads the fields.
    privilegeField = SysParameterHelper.getValue("PURCHASE_DATA_PRIVILEGE_FIELD");
    defaultKind = SysParameterHelper.getValue("PSO_DEFAULT_KIND");
    sdmrEnabled = BoolStr.getBoolean(SysParameterHelper.getValue("PURCHASE_ORDER_SDMR_ENABLED"));
    caType = SysParameterHelper.getValue("PS_CA_TYPE");
    // With PURCHASE_PRICE_ABSENTABLE set, loadPrices uses a zero price instead of failing when no
    // purchase price exists.
    allowNoPrice = BoolStr.getBoolean(SysParameterHelper.getValue("PURCHASE_PRICE_ABSENTABLE"));
    // A missing or non-numeric DEFAULT_TAX_RATE falls back to zero.
    try {
      defaultTaxRate = new BigDecimal(SysParameterHelper.getValue("DEFAULT_TAX_RATE"));
    }
    catch (Exception ex) {
      defaultTaxRate = BigDecimal.ZERO;
    }
    // PatternedCodeTable looks up the value for document type PUO in a patterned parameter; the
    // null is the value passed when no pattern matches.
    allowNegative = BoolStr.getBoolean(new PatternedCodeTable(
        SysParameterHelper.getValue("DOC_NEGATIVE_QUANTITY_ALLOWED")).get(new String[] {"PUO"},null));
    delivUnitMode = new PatternedCodeTable(SysParameterHelper.getValue(
        "DELIVERABLE_WAREHOUSE_TYPES")).get(new String[] {"PUO"},null);
    // A '|'-separated type list becomes ';'-separated, for example "WH|ST" becomes "WH;ST". An
    // empty or absent list means "WH".
    if (delivUnitMode != null && delivUnitMode.length() > 0) {
      delivUnitMode = delivUnitMode.replaceAll("\\|", ";");
    } else {
      delivUnitMode = "WH";
    }
    rcvUnitMode = new PatternedCodeTable(SysParameterHelper.getValue(
        "RECEIVABLE_WAREHOUSE_TYPES")).get(new String[] {"PUO"},null);
    if (rcvUnitMode != null && rcvUnitMode.length() > 0) {
      rcvUnitMode = rcvUnitMode.replaceAll("\\|", ";");
    } else {
      rcvUnitMode = "WH";
    }
    inputLockedAtWrongFormula = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue(
        "PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA")).get(new String[] {"PUO"},null));
    bxiInputLockedAtWrongFormula = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue(
        "PRODUCT_BXI_INPUT_LOCKED_AT_WRONG_FORMULA")).get(new String[] {"PUO"},null));
    // One binding table gives two flags, for the F and V sub-keys of PUO.
    PatternedCodeTable bindingTable = new PatternedCodeTable(SysParameterHelper.getValue("DOC_BXI_UNIT_BINDING"));
    bxiUnitBindingF = BoolStr.getBoolean(bindingTable.get(new String[] {"PUO", "F"},null));
    bxiUnitBindingV = BoolStr.getBoolean(bindingTable.get(new String[] {"PUO", "V"},null));
    bxiUnitVisible = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue(
        "DOC_BXI_UNIT_VISIBLE")).get(new String[] {"PUO"},null));
    freeBxiEnabled = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue(
        "FREE_PRODUCT_BXI_ENABLED")).get(new String[] {"PUO"},null));
    taxDirectlyEditable = BoolStr.getBoolean(SysParameterHelper.getValue("DOC_TAX_DIRECTLY_EDITABLE"));
    taxRateControlledByPrice = BoolStr.getBoolean(SysParameterHelper.getValue(
        "DOC_TAX_RATE_EDITABLE_CONTROLLED_BY_UNIT_PRICE"));
    // Whether the order number field is editable depends on DOC_NUMBER_EDITABLE for PUO.
    masterComponents.put(docNumberField,BoolStr.getBoolean(new PatternedCodeTable(
        SysParameterHelper.getValue("DOC_NUMBER_EDITABLE")).get(new String[] {"PUO"},null)));
    // docId and prodClassFormula hold the same formula string; docId is what the class-column
    // extender calls use.
    docId = prodClassFormula=DocProductClassColumnsExtender.getFormula("PUO");
    bulkBxiEnabled = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue(
        "BULK_PRODUCT_BXI_ENABLED")).get(new String[] {"PUO"},null));
    // Display mode defaults to an empty string so later comparisons never meet a null.
    bxiDisplayMode = new PatternedCodeTable(SysParameterHelper.getValue(
        "PRODUCT_BXI_DISPLAY_MODE")).get(new String[] {"PUO"},null);
    if (bxiDisplayMode == null) {
      bxiDisplayMode = "";
    }
    assortedStockUnitUnbinding = SysParameterHelper.getValue("ASSORTED_STOCK_UNIT_UNBINDING");
    productStockLimit = new PatternedCodeTable(SysParameterHelper.getValue(
        "PRODUCT_INPUT_STOCK_LIMIT")).get(new String[] {"PUO"},null);
    bxiStockLimit = new PatternedCodeTable(SysParameterHelper.getValue(
        "PRODUCT_BXI_INPUT_STOCK_LIMIT")).get(new String[] {"PUO"},null);
    caInfoReversed = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue(
        "CA_INFO_REVERSED_VIEW")).get(new String[] {"PUO"},null));
    // A missing or non-numeric day count leaves dateRangeDays at -1, and initializeFilter then
    // sets no dates.
    try {
      dateRangeDays = new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
    }
    catch (Exception ex) {}
    return params;
  }
  private JPanel actionPanel;
  private JdbLabel productNameLabel;
  private JLabel cancelledLabel;
  private JLabel suspendedLabel;
  private JMenuItem abolishMenuItem;
  private JMenuItem checkMenuItem2;
  private JMenuItem extOpMenuItem4;
  private JMenuItem confirmMenuItem2;
  private JMenuItem extOpMenuItem2;
  private JMenuItem extOpMenuItem1;
  private JMenuItem checkMenuItem;
  private JMenuItem completeReceiveMenuItem;
  private JMenuItem confirmMenuItem;
  private JMenuItem importPucMenuItem;
  private ProductInputPanel productInputPanel;
  private ProductBxiInputPanel productBxiInputPanel;

  private JLabel bxiRowCountLabel;
  private PssInfoPanel pssInfoPanel;

  private JPanel footerInputHolder;

  private JdbTextArea remarkArea;

  private JScrollPane remarkScrollPane;
  private JPanel lineInputPanel;
  private JdbTextArea noteTextArea;
  private JScrollPane noteScrollPane;
  private JPanel checkPanel;
  private JCheckBox detailCheckBox;

  private JCheckBox productInputCheckBox;

  private JCheckBox productBxiInputCheckBox;
  private JCheckBox colorCheckBox;
  private JCheckBox checkBox;
  private JPanel bxiInputPanel;
  private JCheckBox detailAssisInfoCheckBox;
  private JLabel caLabel;

  private JLabel taxNoLabel;
  private JLabel caTitleLabel;
  private JPanel lineCountPanel;

  private JPanel bxiSummaryPanel;
  private JPanel bxiFillerPanel;
  private JPanel bxiSouthPanel;
  private JdbTable bxiJdbTable;
  private TableScrollPane bxiTableScrollPane;

  private JButton bxiSecondButton2;

  private JButton bxiDeleteButton;

  private JButton bxiNewButton;

  private JButton bxiFirstButton;
  private JButton bxiFourthButton;
  private JButton bxiThirdButton;
  private JButton batchButton;
  private JButton bxiSecondButton;
  private JToolBar bxiToolBar;

  private JPanel bxiTabPanel;
  private JPanel alternatePanel;

  private JLabel noteLabel;
  private JLabel productNoLabel;
  private JdbLabel lineInfoValue;
  private JLabel oprLabel;
  private JdbLabel quantityValue;
  private JLabel infoLabel;

  private JdbLabel boxQtySumLabel2;

  private JLabel bxiTtlBoxLabel;
  private JdbLabel boxSumLabel;

  private JLabel detailTtlQtyLabel;
  private JLabel chkrLabel;
  private JdbTextField amountValue;
  private JLabel specLabel;
  private JdbTextField specField;
  private JLabel colorLabel;
  private JdbButton colorButton;
  private JdbTextField colorField;
  private JPanel colorPanel;
  private JLabel discountLabel;
  private JdbTextField discountRateField;
  private JLabel delivWarehLabel;
  private JdbButton delivWarehButton;
  private JdbTextField delivWarehField;
  private JPanel delivWarehPanel;

  private JLabel bankLabel;
  private JLabel pucNumLabel;

  private JdbTextField docDateField2;

  private JdbTextField docNumberField;
  private JLabel docDateLabel;

  /**
   * In buildLayout this field and docNumberField are one object showing the order number PUO_NUM.
   */
  private JdbTextField priceField;
  private JdbTextField pucNumField;

  private JPanel notePanel;

  private JdbLabel bxiTtlRcvBoxValue;

  private JLabel bxiTtlRcvBoxLabel;

  private JdbTextField chkTimeField;

  private JLabel chkTimeLabel;

  private JdbTextField opTimeField;

  private JLabel reviewerLabel;

  private JdbTextField bankField;

  private JLabel ttlRcvBoxLabel;

  private JdbTextField accountField;

  private JLabel pucNumLabel2;
  private JLabel noteTitle;
  private JdbTextField noteField;
  private JLabel returnLabel;
  private JPanel footerFillerPanel;
  private JdbLabel footerTtlValValue;
  private JLabel footerLabel;
  private JdbLabel footerTtlQtyValue;
  private JLabel footerTitleLabel;
  /**
   * Store behind the box view: lineDataSet (a TdDataSet) is attached to it and spreads its QTY
   * across spec columns.
   */
  private StorageDataSet bxiDataSet;
  /**
   * Loaded with the spec table (params index 5); the SPEC_CODE, SPEC_NUM and SPEC_NAME pick lists
   * look up spec ids in it.
   */
  private StorageDataSet lineDataSetStore;
  /**
   * Loaded with the color table (params index 4); the COLOR_CODE and COLOR_NAME pick lists look up
   * color ids in it.
   */
  private StorageDataSet classDataSet;
  private StorageDataSet colorDataSet;

  /**
   * The same object as productDataSet, loaded with the BOOLEAN codes; most yes/no description
   * columns pick from it.
   */
  private StorageDataSet codeDescDataSet;

  private StorageDataSet productDataSet;
  private StorageDataSet unitDataSet;
  private StorageDataSet delivMthdCodeSet;
  private StorageDataSet editionCodeSet;
  /**
   * Loaded with the assortment table (params index 11) for the SAT_NAME pick list.
   */
  private StorageDataSet bxiDataSet2;
  /**
   * Spread view over detailDataSet, attached only while the spread check box is selected.
   */
  private TdDataSet detailTdDataSet;

  /**
   * Same object as lineDataSet; both names point at the box view.
   */
  private TdDataSet tdDataSet;
  private TdDataSet lineDataSet;
  /**
   * Holds the PSC type list that PscTypeControl.loadPscType searches.
   */
  private StorageDataSet docDataSet;

  /**
   * initialized and dirty feed the TAX and TAX_RATE editability rules in showRowStatus.
   */
  private boolean initialized = false;

  private boolean dirty = false;
  private StorageDataSet logDataSet;
  private CaInfoPanel caInfoPanel;
  private JCheckBox caAssisInfoCheckBox;
  private JLabel bxiTtlQtyLabel;
  private JdbLabel boxQtySumLabel;

  private JLabel boxCaptionLabel;

  private JLabel boxValSumLabel;

  private JdbLabel boxValSumLabel2;
  private JLabel statusLabel;

  /**
   * Owner-binding switches read by validateDetail for assortment and free box lines.
   */
  private boolean bindOwnerWhenSat = false;
  private JdbLabel statusValue;
  private String caType = null;

  private boolean allowNoPrice = false;
  /**
   * Cached contract lines: product lines and box lines of the linked contract. Cleared on
   * navigation and contract changes, and refilled by loadContract.
   */
  private RecordSet detailRecordSet;
  private RecordSet bxiRecordSet;
  private boolean bindOwnerWhenFree = false;
  /**
   * Tax rate used when a missing purchase price is allowed.
   */
  private BigDecimal defaultTaxRate;

  /**
   * From DOC_NEGATIVE_QUANTITY_ALLOWED; allows negative detail QTY, box BOX and negative remaining
   * amounts on import.
   */
  private boolean             allowNegative = false;

  /**
   * Color picked in a dialog, handed to the COLOR_ID validator, which clears it.
   */
  private Record colorRecord = null;

  /**
   * Bulk spec picked in a dialog, handed to the BLK_SPEC_NUM handler, which clears it.
   */
  private Record selectedSpecRecord = null;
  private boolean taxIncluded = false;
  private String delivUnitMode;
  private String rcvUnitMode;

  private boolean freezeAtWrong;

  private boolean bxiFreezeAtWrong;

  private boolean inputLockedAtWrongFormula;

  private boolean bxiInputLockedAtWrongFormula;

  private boolean bxiUnitBindingF = false;

  private boolean bxiUnitBindingV = false;
  private boolean canCheck;
  private boolean canUncheck;
  private boolean bxiUnitVisible = false;

  private boolean freeBxiEnabled = true;

  private boolean bulkBxiEnabled = true;

  private String bxiDisplayMode = "";

  private String assortedStockUnitUnbinding = null;

  private boolean taxDirectlyEditable = false;

  private boolean taxRateControlledByPrice = false;

  private String prodClassFormula;

  private String productStockLimit;
  private boolean loadingDetail = false;
  private boolean updatingBxi = false;
  /**
   * When false, box lines must use an assortment and the spread QTY columns are treated as not
   * editable.
   */
  private boolean qtyEditable = true;

  /**
   * Owner-binding mode read in validateDetail; null means a box keeps the owner in its eigen
   * string.
   */
  private String filterKey = null;
  private boolean priceEditable = true;
  private String lastProductCode = "";
  private String selectedEdition = null;
  private boolean detailChanged = false;
  private boolean bxiChanged = false;
  private String pscType;
  private String bxiMode;
  private String bxiStockLimit;

  private boolean caReversed = false;

  /**
   * Row privilege mode: VENDER, WAREHOUSE, VENDER AND WAREHOUSE, or anything else for either one.
   */
  private String lineFilter = "";

  private boolean caInfoReversed = false;
  private boolean ownerBound = false;
  /**
   * The signed-in owner unit; keys contracts, lookups and new orders.
   */
  private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");

  /**
   * Reentrance flag of syncPriceColumns; non-null while a sync is running.
   */
  private String selectedLineKey = null;

  private JPanel contentPanel;

  /**
   * Per-PSC-type rules loaded from the PSC type list: which warehouses are required, and whether
   * unit prices are fixed, plus other flags that are stored here.
   */
  class PscTypeControl {
    String   pscTypeName,
             pscType,
             requiredControl,
             drDiffJudgement,
             psStlMethod;
    boolean  delivWarehouseRequired,
             rcvWarehouseRequired,
             requiredControlAlt,
             drDiffJudgementAlt,
             multiImpl,
             multiImplAlt,
             implByIns,
             implByInsAlt,
             isSpot,
             isSpotAlt,
             psStlMethodAlt,
             fixedUnitPrice;

    PscTypeControl() {
      reset();
    }

    /**
     * Puts every flag back to its default: false, or null for the strings.
     */
    void reset() {
      pscTypeName = null;
      pscType = null;
      delivWarehouseRequired = false;
      rcvWarehouseRequired = false;
      requiredControl = null;
      requiredControlAlt = false;
      drDiffJudgement = null;
      drDiffJudgementAlt = false;
      multiImpl = false;
      multiImplAlt = false;
      implByIns = false;
      implByInsAlt = false;
      isSpot = false;
      isSpotAlt = false;
      psStlMethod = null;
      psStlMethodAlt = false;
      fixedUnitPrice = false;
    }

    void loadPscType(String pscType, DataSet pscTypeDataSet) {
      this.pscType = pscType;

      // reset runs before the lookup, so a type not in the list leaves every rule off instead of
      // keeping the previous type's rules.
      reset();

      DataRow row = new DataRow(pscTypeDataSet, new String[] { "PSC_TYPE" });

      row.setString("PSC_TYPE", pscType);

      // The first row whose PSC_TYPE matches supplies the flags; BoolStr.getBoolean turns the
      // stored strings into booleans.
      if (pscTypeDataSet.locate(row, Locate.FIRST)) {
        delivWarehouseRequired = BoolStr.getBoolean(
          pscTypeDataSet.getString("DELIV_WAREH_REQD"));
        rcvWarehouseRequired = BoolStr.getBoolean(
          pscTypeDataSet.getString("RCV_WAREH_REQD"));
        requiredControl = pscTypeDataSet.getString("RQD_CTRL");
        requiredControlAlt = BoolStr.getBoolean(
          pscTypeDataSet.getString("RQD_CTRL_ALT"));
        drDiffJudgement = pscTypeDataSet.getString("DR_DIFF_JGD");
        drDiffJudgementAlt = BoolStr.getBoolean(
          pscTypeDataSet.getString("DR_DIFF_JGD_ALT"));
        multiImpl = BoolStr.getBoolean(
          pscTypeDataSet.getString("MULTI_IMPL"));
        multiImplAlt = BoolStr.getBoolean(
          pscTypeDataSet.getString("MULTI_IMPL_ALT"));
        implByIns = BoolStr.getBoolean(pscTypeDataSet.getString("IMPL_BY_INS"));
        implByInsAlt = BoolStr.getBoolean(pscTypeDataSet.getString("IMPL_BY_INS_ALT"));
        isSpot = BoolStr.getBoolean(pscTypeDataSet.getString("IS_SPOT"));
        isSpotAlt = BoolStr
          .getBoolean(pscTypeDataSet.getString("IS_SPOT_ALT"));
        psStlMethod = pscTypeDataSet.getString("PS_STL_MTHD");
        psStlMethodAlt = BoolStr
          .getBoolean(pscTypeDataSet.getString("PS_STL_MTHD_ALT"));
        // fixedUnitPrice is read by the editability checkers and showRowStatus to lock the price
        // columns.
        fixedUnitPrice = BoolStr.getBoolean(pscTypeDataSet.getString("FIXED_UNIT_PRICE"));
      }
    }
  }

  /**
   * Imports the contract's remaining quantities as new lines: box lines when the order uses boxes,
   * otherwise product lines.
   */
  private class PucDocGenerateAction extends AbstractAction {
    PucDocGenerateAction() {
      super(MessageFormat.format(DataModel.getDefault()
        .getCaption("IMPORT_OBJECT"), DataModel.getDefault().getCaption(
          "PUC")), null);
    }

    public void actionPerformed(ActionEvent e) {
      // Reads the number from the text field rather than from the data set.
      final String pucNum = pucNumField.getText();

      // A blank number fails at once with a required-field message.
      if (pucNum.trim().length() > 0) {
        final PurchaseContract contract = new RMIProxy(Consumer.getDefaultConsumer()
          .getSession()).newStub(PurchaseContract.class);

        worker.setWorker(new WireWorker.Worker() {
          public Object work() throws Throwable {
            // A condition tree on PUC_NUM is built from the same number as the key.
            ConditionTree tree = new ConditionTree();

            tree.setRoot(new ConditionJointNode("AND"));

            ConditionLeafNode leaf;

            if (pucNum.length() > 0) {
              leaf = new ConditionLeafNode("PUC_NUM", RecordFieldFormat.STRING,
                "=");

              leaf.setString(pucNum);
              tree.addChildLast(tree.getRoot(), leaf);
            }

            HashMap option = new HashMap();

            option.put("bound", tree);

            VariantHolder holder = new VariantHolder(), errorHolder = new VariantHolder();
            // Slots 1 and 2 receive the contract's product lines and box lines; the others are not
            // created.
            TransientRecordSet recordSets[] = new TransientRecordSet[4];
            
            recordSets[1] = new TransientRecordSet();
            recordSets[2] = new TransientRecordSet();
            
            holder.value = recordSets;

            // Key is the current owner and the typed number, as in the PUC_NUM validator.
            Object[] key = new Object[] { ownerId, pucNum };

            if (!((EntityReadable) contract).get(key, holder, errorHolder)) {
              throw new RuntimeException((String) errorHolder.value);
            }

            return holder.value;
          }
        });

        worker.setHook(new WireWorker.Hook() {
          public void hook(Object result) {
            worker.setHook(null);

            // The hook receives the record-set array that work() returned.
            RecordSet recordSets[] = (RecordSet[]) result;

            boolean bxiEnabled = BoolStr.getBoolean(
              masterDataSet.getString("BXI_ENABLED"));

            RecordSet detailRecords = recordSets[1];
            RecordSet boxRecords = recordSets[2];
            
            // The order's BXI_ENABLED decides which kind of line is imported, and existing lines
            // of that kind are deleted first.
            if (bxiEnabled) {
              lineDataSet.deleteAllRows();
              lineDataSet.post();

              // Quantity already done is counted from delivered boxes when VDR_INVD is true,
              // otherwise from received boxes.
              String doneField = BoolStr.getBoolean(masterDataSet.getString("VDR_INVD"))
                      ? "DELIV_BOX" : "RCV_BOX";
              
              BigDecimal remaining;
              
              for (int i = 0; i < boxRecords.recordCount(); i++) {
                // remaining = BOX − done, with a null done count read as 0. Example: BOX 10 and
                // RCV_BOX 4 import 6 boxes.
                remaining = boxRecords.getRecord(i).getField("BOX").getNumber()
                   .subtract(boxRecords.getRecord(i).getField(doneField).isNull() ? BigDecimal.ZERO
                   : boxRecords.getRecord(i).getField(doneField).getNumber());
                // A remaining of 0 is skipped. A negative one, for example 10 − 12 = −2, is
                // imported only when negative quantities are allowed.
                if (remaining.compareTo(BigDecimal.ZERO) != 0
                  && (allowNegative || remaining.compareTo(BigDecimal.ZERO) >= 0)) {
                  lineDataSet.insertRow(false);

                  // Quantities are derived from the eigen string before the row load: a size set on
                  // a row of an assortment drops it.
                  SpecHelper.fillInEigenString(boxRecords.getRecord(i)
                    .getField("EGN_STR").getString(), lineDataSet, "QTY",
                        true);

                  // Copies the matching fields from the contract box line into the new row.
                  DataSetHelper.loadRowFromRecord(lineDataSet, boxRecords.getRecord(i));

                  // The box count is overwritten with the remaining number rather than the
                  // contract's total.
                  lineDataSet.setBigDecimal("BOX", remaining);
                  
                  lineDataSet.post();
                }
              }
            } else {
              detailDataSet.deleteAllRows();
              detailDataSet.post();

              // Product lines use QTY and the delivered or received quantity, chosen the same way.
              String doneField = BoolStr.getBoolean(masterDataSet.getString("VDR_INVD"))
                      ? "DELIV_QTY" : "RCV_QTY";
              
              BigDecimal remaining;
              
              for (int i = 0; i < detailRecords.recordCount(); i++) {
                // Example: QTY 50 with RCV_QTY 20 imports 30.
                remaining = detailRecords.getRecord(i).getField("QTY").getNumber()
                   .subtract(detailRecords.getRecord(i).getField(doneField).isNull() ? BigDecimal.ZERO
                   : detailRecords.getRecord(i).getField(doneField).getNumber());
                if (remaining.compareTo(BigDecimal.ZERO) != 0
                  && (allowNegative || remaining.compareTo(BigDecimal.ZERO) >= 0)) {
                  detailDataSet.insertRow(false);
                  detailDataSet.setString("PROD_CODE", detailRecords.getRecord(i)
                    .getField("PROD_CODE").getString());

                  // In the spread view, prices are filled here; in the flat view the PROD_CODE
                  // validator fills them.
                  if (detailTable.getDataSet() == detailTdDataSet) {
                    try {
                      fillUnitPrices(detailRecords.getRecord(i).getField("PROD_CODE")
                        .getString(), false, detailDataSet);
                    } catch (Exception ex) {
                      throw new DataSetException(ex.getMessage());
                    }
                  }

                  detailDataSet.setBigDecimal("QTY", remaining);
                  
                  detailDataSet.setString("REMARKS", detailRecords.getRecord(i)
                          .getField("REMARKS").getString());
                }
              }
            }

            // Refreshes action states once all lines are in.
            showStatus();
          }
        });
        worker.start();
      } else {
        // Reached when the contract field is blank.
        throw new RuntimeException(
          MessageFormat.format(DataModel.getDefault().getSentence(
            "MSG_FIELD_IS_REQUIRED"), DataModel.getDefault().getCaption(
              "PUC.PUC_NUM")));
      }
    }
  }

  /**
   * Makes sure the contract's product and box lines are cached before price or box checks.
   */
  private void loadContract() throws Exception {
    // Without a contract number, focus moves to the field and a required-field error is thrown.
    if (masterDataSet.getString("PUC_NUM").length() == 0) {
      pucNumField.requestFocusInWindow();
      throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
                                               DataModel.getDefault().getCaption("PUC.PUC_NUM")));
    }
    // An empty cached set counts as not loaded, so it is fetched again.
    if (detailRecordSet == null || detailRecordSet.recordCount() <= 0) {
      PurchaseContract purchaseContract = new
          RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(PurchaseContract.class);
      VariantHolder pucRecordSet = new VariantHolder();
      pucRecordSet.value = new TransientRecordSet[4];
      ( (TransientRecordSet[]) pucRecordSet.value)[1] = new TransientRecordSet();
      ( (TransientRecordSet[]) pucRecordSet.value)[2] = new TransientRecordSet();
      VariantHolder message = new VariantHolder();
      // The key uses the order's own UNIT_ID and PUC_NUM.
      if (!purchaseContract.get(
          new Object[] {masterDataSet.getBigDecimal("UNIT_ID"), masterDataSet.getString("PUC_NUM")},
          pucRecordSet, message)) {
        throw new Exception( (String) message.value);
      }
      // Slot 1 is the contract's product lines and slot 2 its box lines.
      detailRecordSet = ( (RecordSet[]) pucRecordSet.value)[1];
      bxiRecordSet = ( (RecordSet[]) pucRecordSet.value)[2];
    }
  }

  /**
   * Shows or hides the box assistance input panel with its check box, and refreshes the unit scope
   * when it appears.
   */
  private class BxiAssisInputCheckItemListener
      implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      productBxiInputPanel.setVisible(checkBox.isSelected());
      if (productBxiInputPanel.isVisible()) {
        syncUnitScope();
      }
    }
  }

  /**
   * Fills the five price columns of target from the contract line matching a product code or class
   * code. When no line matches, regular purchase pricing is used if the contract allows lines
   * outside it, and an error is raised if not.
   */
  private void fillUnitPrices(String codeValue, boolean byClass, DataSet target) throws Exception {
    loadContract();
    int rowNum = -1;
    // byClass looks up PROD_CLS_CODE, used for box lines and class edits; otherwise PROD_CODE.
    if (byClass) {
      rowNum = detailRecordSet.locate(0, "PROD_CLS_CODE", codeValue, 0);
    } else {
      rowNum = detailRecordSet.locate(0, "PROD_CODE", codeValue, 0);
    }
    // Where the price listeners are attached, FNL_PRICE is written last, so it keeps the
    // contract's value and DISC_RATE is derived from it as FNL / UNIT.
    if (rowNum >= 0) {
      target.setBigDecimal("UNIT_PRICE",
                           detailRecordSet.getRecord(rowNum).getField("UNIT_PRICE").getNumber());
      target.setBigDecimal("DISC_RATE",
                           detailRecordSet.getRecord(rowNum).getField("DISC_RATE").getNumber());
      target.setBigDecimal("FNL_PRICE",
                           detailRecordSet.getRecord(rowNum).getField("FNL_PRICE").getNumber());
      target.setBigDecimal("TAX_RATE",
                           detailRecordSet.getRecord(rowNum).getField("TAX_RATE").getNumber());
      target.setBigDecimal("MK_UNIT_PRICE",
                           detailRecordSet.getRecord(rowNum).getField("MK_UNIT_PRICE").getNumber());
    }
    else {
      // SPL_ENABLED false: the line must be in the contract, and the message names the contract
      // and the missing code.
      if (!BoolStr.getBoolean(masterDataSet.getString("SPL_ENABLED"))) {
        if (byClass) {
          throw new Exception(MessageFormat.format(
              DataModel.getDefault().getSentence("MSG_PROD_CLS_NOT_FOUND_IN_DOC"),
              DataModel.getDefault().getCaption("PUC"), masterDataSet.getString("PUC_NUM"),
              codeValue));
        } else {
          throw new Exception(MessageFormat.format(
              DataModel.getDefault().getSentence("MSG_PRODUCT_NOT_FOUND_IN_DOC"),
              DataModel.getDefault().getCaption("PUC"), masterDataSet.getString("PUC_NUM"),
              codeValue));
        }
      }
      else { // Not in the contract, take the regular purchase prices
        // Outside the contract, prices come from regular purchase pricing, cached per vendor,
        // order type, PSC type and class.
        loadPrices(target);
      }
    }
  }

  /**
   * Rejects a box combination the contract does not have, unless the order allows lines outside
   * the contract.
   */
  private void checkBxiInDoc(String prodClsCode, BigDecimal colorId, String edition,
                             String egnStr) throws Exception {
    loadContract();
    int rowNum = -1;
    // Matches on all four box key columns at once.
    rowNum = bxiRecordSet.locate(0,
                                 new String[] {
                                 "PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR"},
                                 new Object[] {prodClsCode, colorId, edition, egnStr}, 0);
    if (rowNum < 0) {
      if (!BoolStr.getBoolean(masterDataSet.getString("SPL_ENABLED"))) {
        Object[] params = new Object[] {prodClsCode, colorId, edition, egnStr};
        throw new Exception(MessageFormat.format(
                DataModel.getDefault().getSentence("MSG_BXI_NOT_FOUND_IN_DOC"),
                DataModel.getDefault().getCaption("PUC"), masterDataSet.getString("PUC_NUM"),
                ProductBxiHelper.getDescription(params)));
      }
    }
  }

  /**
   * Keys of the last purchase price lookup in loadPrices; a new lookup happens only when one of
   * them changes.
   */
  private BigDecimal lastVenderId = null;

  private BigDecimal lastRcvWarehId = null;

  private String lastPscType = null;

  private String lastOrderType = null;
  /**
   * Rules of the current order's PSC type, reloaded by showRowStatus and by the PUC_NUM validator.
   */
  private PscTypeControl pscTypeControl = new PscTypeControl();

  /**
   * Delivering warehouse picked in the dialog, handed to its validator, which clears it.
   */
  private Record caRecord = null;

  private Record rcvWarehRecord = null;

  /**
   * Last contract header read or picked. Unlike the other hand-off records it stays set after
   * validation, so re-entering the same number needs no lookup.
   */
  private Record bankRecord = null;

  /**
   * Preferred PSO_KIND for plan-controlled contracts; left null here, so the kind is then cleared
   * and left to the user.
   */
  private String prodNo = null;
  private Record vendorRecord = null;
  private Record warehouseRecord = null;
  private Record currencyRecord = null;
  private Record delivMethodRecord = null;
  private Record settleModeRecord = null;
  private Record paymentTermRecord = null;
  /**
   * Product picked or found by another path, handed to the PROD_CODE validator, which clears it.
   */
  private Record productRecord = null;

  /**
   * Starting value for the two receive actions; with it false, showRowStatus keeps them disabled.
   */
  private boolean closeEnabled = false;

  /**
   * Product class picked or entered, handed to the class-code validator, which clears it.
   */
  private Record currentRecord = null;

  /**
   * Switching BXI_ENABLED keeps only one kind of line: enabling deletes product lines, and
   * disabling deletes box lines.
   */
  private class MasterDataSetBxiEnabledColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column,
                        Variant variant) {
      if (BoolStr.getBoolean(variant.getString())) {
        detailDataSet.deleteAllRows();
      }
      else {
        lineDataSet.deleteAllRows();
      }
      // When boxes are turned on while the product tab is showing, the box tab is shown.
      if (BoolStr.
          getBoolean(variant.getString()) &&
          detailPane.getSelectedComponent() == detailPanel) {
        detailPane.setSelectedComponent(alternatePanel);
      }
      // showRowStatus enables or disables the box tab for the new value.
      showRowStatus();
    }
  }

  /**
   * Checks a new COLOR_ID against the product class and fills the class and edition from the color
   * when needed.
   */
  private class DetailDataSetColorIdColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column,
                                                      Variant variant) throws RemoteException {
      // Skipped while a product or class record is being applied, since those fill color
      // themselves, and for a null color.
      if (productRecord == null && currentRecord == null && !variant.isNull()) {

        // Without a color picked in a dialog, the class must be known, because colors are looked
        // up per class.
        if (colorRecord == null) {
          if (dataSet.isNull("PROD_CLS_ID")) {
            throw new ColumnRequiredException(dataSet.getColumn("PROD_CLS_CODE"));
          }
          VariantHolder resultHolder = new VariantHolder();
          VariantHolder messageHolder = new VariantHolder();
          // Looks up the class/color pair; a failure rejects the value.
          if (!ProductColorHelper.get(
              new Object[] {dataSet.getBigDecimal("PROD_CLS_ID"),
              variant.getBigDecimal()},
              resultHolder, messageHolder)) {
            throw new RuntimeException( (String) messageHolder.value);
          }
          colorRecord = ( (RecordSet) resultHolder.value).getRecord(0);
        }

        try {

          // A color picked without a class brings its class, name, spec group and quantity digits.
          if (dataSet.isNull("PROD_CLS_ID")) {
            dataSet.setBigDecimal("PROD_CLS_ID",
                                     colorRecord.getField("PROD_CLS_ID").getNumber());
            dataSet.setString("PROD_CLS_CODE",
                                 colorRecord.getField("PROD_CLS_CODE").getString());
            dataSet.setString("PROD_NAME",
                                 colorRecord.getField("PROD_NAME").getString());
            dataSet.setString("SPEC_GRP_ID", colorRecord.getField("SPEC_GRP_ID").getString());
            dataSet.setBigDecimal("QTY_DIGIT", colorRecord.getField("QTY_DIGIT").getNumber());
          }

          // The edition is only forced when the class has a single edition and the row shows a
          // different one; otherwise null leaves EDITION alone.
          String edition = BoolStr.getBoolean(colorRecord.getField("MULTI_EDITION").getString()) ||
              colorRecord.getField("EDITION").isNull() ||
              colorRecord.getField("EDITION").getString().equals(dataSet.getString("EDITION")) ?
              null :
              colorRecord.getField("EDITION").getString();

          if (edition != null) {
            dataSet.setString("EDITION", edition);
          }
        }
        finally {
          // Cleared in finally so that a failure does not leave a stale record for the next edit.
          colorRecord = null;
        }
      }
    }
  }

  /**
   * A new discount recomputes the final price.
   */
  private class DetailDataSetDiscRateColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column,
                        Variant variant) {
      syncPriceColumns(column);
    }
  }

  /**
   * A typed final price recomputes the discount, then the amounts.
   */
  private class DetailDataSetFnlPriceColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column,
                        Variant variant) {
      // Within a sync started by another price column this call returns at once, but recalcAmounts
      // below still runs.
      syncPriceColumns(column);
      recalcAmounts(column);
    }
  }

  /**
   * Only MKV depends on the market unit price.
   */
  private class DetailDataSetMkUnitPriceColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column,
                        Variant variant) {
      recalcAmounts(column);
    }
  }

  /**
   * In the flat view, moving between product lines updates the product info panel.
   */
  private class DetailDataSetNavigationListener
      implements NavigationListener {
    public void navigated(NavigationEvent e) {
      if (!detailCheckBox.isSelected()) {
        sendProductEvent();
      }
    }
  }

  /**
   * Resolves a product class code into class id, name, spec group, quantity digits, extended
   * columns, prices and default color and edition.
   */
  private class DetailDataSetProdClsCodeColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column,
                         Variant variant) throws Exception {
      // Skipped while a product or color record is being applied, since those fill the class
      // themselves.
      if (productRecord == null && colorRecord == null) {
        String prodClsCode = variant.getString();
        // An emptied code clears everything taken from the class, including the extended columns
        // and color and edition.
        if (prodClsCode.length() == 0) {
          dataSet.setAssignedNull("PROD_CLS_ID");
          dataSet.setAssignedNull("PROD_NAME");
          dataSet.setAssignedNull("SPEC_GRP_ID");
          dataSet.setAssignedNull("QTY_DIGIT");
          DocProductClassColumnsExtender.clearExtendedColumnValues(
		  		docId, (StorageDataSet) dataSet);
          dataSet.setAssignedNull("COLOR_ID");
          dataSet.setAssignedNull("EDITION");
        }
        else {
          // Without a class picked in a dialog, the code is looked up; the call may show a chooser
          // with this frame as owner.
          if (currentRecord == null) {
            VariantHolder resultHolder = new VariantHolder();
            TransientRecordSet[] resultSets = new TransientRecordSet[2];
            resultSets[0] = new TransientRecordSet();
            resultHolder.value = resultSets;
            VariantHolder messageHolder = new VariantHolder();
            if (!ProductClassHelper.get(prodClsCode, true,
                                        PurchaseOrderFrame.this,
                                        resultHolder, messageHolder)) {
              throw new Exception( (String) messageHolder.value);
            }
            currentRecord = ( (RecordSet[]) resultHolder.value)[0].getRecord(0);
            // The stored code replaces the typed text.
            variant.setString(currentRecord.getField("PROD_CLS_CODE").getString());
          }
          try {
            dataSet.setBigDecimal("PROD_CLS_ID",
                                            currentRecord.getField("PROD_CLS_ID").getNumber());
            // Prices come from the contract by class. A failure rejects the class, and the finally
            // still clears currentRecord.
            fillUnitPrices(variant.toString(), true, dataSet);
            dataSet.setString("PROD_NAME",
                                 currentRecord.getField("PROD_NAME").getString());
            dataSet.setString("SPEC_GRP_ID",
                                 currentRecord.getField("SPEC_GRP_ID").getString());
            dataSet.setBigDecimal("QTY_DIGIT",
                                    currentRecord.getField("QTY_DIGIT").getNumber());
            DocProductClassColumnsExtender.fillInExtendedColumnValues(docId, (StorageDataSet) dataSet, currentRecord);
            // Color and edition are only set when the class has exactly one.
            BigDecimal colorId = BoolStr.getBoolean(currentRecord.getField("MULTI_COLOR").getString()) ||
                currentRecord.getField("COLOR_ID").isNull() ? null :
                currentRecord.getField("COLOR_ID").getNumber();
            String edition = BoolStr.getBoolean(currentRecord.getField("MULTI_EDITION").getString()) ||
                currentRecord.getField("EDITION").isNull() ? null :
                currentRecord.getField("EDITION").getString();

            if (colorId != null) {
              dataSet.setBigDecimal("COLOR_ID", colorId);
            }

            if (edition != null) {
              dataSet.setString("EDITION", edition);
            }
          }
          finally {
            // Cleared in finally so that the next edit looks up again.
            currentRecord = null;
          }
        }
      }
    }
  }

  /**
   * Opens the class picker and keeps the choice in currentRecord for the class-code validator.
   */
  private class DetailDataSetProdClsCodeColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet selectedRecord;
      if ( (selectedRecord =
            ProductClassSelectDialog.select(PurchaseOrderFrame.this,
                                            null, false, false)) != null) {
        currentRecord = selectedRecord.getRecord(0);
        Variant variant = new Variant(Variant.STRING);
        variant.setString(currentRecord.getField("PROD_CLS_CODE").getString());

        return variant;
      }
      else {
        return null;
      }
    }
  }

  /**
   * Resolves a product code into all product columns, and in the flat product table also its
   * contract prices.
   */
  private class DetailDataSetProdCodeColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column,
                         Variant variant) throws Exception {
      String prodCode = variant.getString();
      // An emptied code clears every column that came from the product.
      if (prodCode.length() == 0) {
        dataSet.setAssignedNull("PROD_ID");
        dataSet.setAssignedNull("PROD_CLS_ID");
        dataSet.setAssignedNull("PROD_CLS_CODE");
        dataSet.setAssignedNull("PROD_NAME");
        dataSet.setAssignedNull("SPEC_GRP_ID");
        dataSet.setAssignedNull("QTY_DIGIT");
        DocProductClassColumnsExtender.clearExtendedColumnValues(
	  		docId, (StorageDataSet) dataSet);
        dataSet.setAssignedNull("COLOR_ID");
        dataSet.setAssignedNull("SPEC_ID");
        dataSet.setAssignedNull("EDITION");
      }
      else {
        // A record handed over by a dialog or input path is reused when its code matches;
        // otherwise the product is looked up by number.
        if (productRecord == null ||
            !productRecord.getField("PROD_CODE").getString().equals(prodCode)) {
          VariantHolder resultHolder = new VariantHolder();
          resultHolder.value = new TransientRecordSet();
          VariantHolder messageHolder = new VariantHolder();
          if (!ProductHelper.getByNumber(
              prodCode, true, PurchaseOrderFrame.this, resultHolder, messageHolder)) {
            throw new Exception( (String) messageHolder.value);
          }
          // Setting the class and color below while productRecord is set makes those validators
          // skip their own lookups.
          productRecord = ( (RecordSet)resultHolder.value).getRecord(0);
          variant.setString(productRecord.getField("PROD_CODE").getString());
        }

        try {
          dataSet.setBigDecimal("PROD_ID",
                                  productRecord.getField("PROD_ID").getNumber());
          dataSet.setBigDecimal("PROD_CLS_ID",
                                  productRecord.getField("PROD_CLS_ID").getNumber());
          dataSet.setString("PROD_CLS_CODE",
                               productRecord.getField("PROD_CLS_CODE").
                               getString());
          dataSet.setString("PROD_NAME",
                               productRecord.getField("PROD_NAME").
                               getString());
          dataSet.setBigDecimal("QTY_DIGIT",
                                  productRecord.getField("QTY_DIGIT").getNumber());
          dataSet.setString("SPEC_GRP_ID",
                               productRecord.getField("SPEC_GRP_ID").
                               getString());
          DocProductClassColumnsExtender.fillInExtendedColumnValues(docId, (StorageDataSet) dataSet, productRecord);
          dataSet.setBigDecimal("COLOR_ID",
                                  productRecord.getField("COLOR_ID").getNumber());
          dataSet.setBigDecimal("SPEC_ID",
                                  productRecord.getField("SPEC_ID").getNumber());
          dataSet.setString("EDITION",
                               productRecord.getField("EDITION").
                               getString());

          // Prices are filled only in the flat product table. Spread view and batch paths fill
          // prices themselves after setting the code.
          if (dataSet == detailDataSet &&
              detailTable.getDataSet() == detailDataSet) {
            fillUnitPrices(variant.getString(), false, dataSet);
          }
        }
        finally {
          // Always cleared, which is why callers set productRecord again right before writing
          // PROD_CODE.
          productRecord = null;
        }
      }
    }
  }

  /**
   * Opens the product picker and keeps the choice in productRecord for the PROD_CODE validator.
   */
  private class DetailDataSetProdCodeColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet selectedRecord = ProductSelectDialog.select(
          PurchaseOrderFrame.this, null, false, false);
      if (selectedRecord != null) {
        productRecord = selectedRecord.getRecord(0);
        Variant variant = new Variant(Variant.STRING);
        variant.setString(productRecord.getField("PROD_CODE").getString());
        return variant;
      }
      else {
        return null;
      }
    }
  }

  /**
   * Quantity of a product line.
   */
  private class DetailDataSetQtyColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column,
                        Variant variant) {
      recalcAmounts(column);
    }

    /**
     * Rounds to the class's quantity digits and blocks negative values unless allowed.
     */
    public void validate(DataSet dataSet, Column column,
                         Variant variant) {
      if (!variant.isNull()) {
        // HALF_UP rounding: with QTY_DIGIT 2, 1.235 becomes 1.24; with 0, 2.5 becomes 3.
        variant.setBigDecimal(variant.getBigDecimal().setScale(
            dataSet.getBigDecimal("QTY_DIGIT").intValue(), BigDecimal.ROUND_HALF_UP));
        BigDecimal qty = variant.getBigDecimal();
        // Zero passes; only values below zero are rejected.
        if (!allowNegative && qty.compareTo(BigDecimal.ZERO) < 0) {
          throw new DataSetException(
              MessageFormat.format(
                  DataModel.getDefault().getSentence(
                      "MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
                  new Object[] {DataModel.getDefault().getCaption(
                      "PSO_DTL.QTY"), new Integer(0)}));
        }
      }
    }
  }

  private class DetailDataSetTaxRateColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column,
                        Variant variant) {
      recalcAmounts(column);
    }
  }

  private class DetailDataSetUnitPriceColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column,
                        Variant variant) {
      syncPriceColumns(column);
    }
  }

  /**
   * Switches the product table between the flat detail set and its spread view.
   */
  private class DetailSpreadedCheckActionListener
      implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      // The pending row is posted first. If that fails, the check box is set back, so box and
      // table stay in step.
      try {
        detailTable.getDataSet().post();
      }
      catch (DataSetException ex) {
        detailCheckBox.setSelected(!detailCheckBox.isSelected());
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(
              detailDataSet, detailTable, ex));
          return;
        }
        else {
          throw ex;
        }
      }
      if (detailCheckBox.isSelected()) {
        // The spread view is attached and registered in detailTdDataSets only while selected, and
        // detached otherwise.
        detailTdDataSet.setDataSet(detailDataSet);
        detailTable.setDataSet(detailTdDataSet);
        detailTdDataSets.put(detailDataSet, detailTdDataSet);
      }
      else {
        detailTdDataSet.setDataSet(null);
        detailTable.setDataSet(detailDataSet);
        detailTdDataSets.remove(detailDataSet);
      }
      // The info panel shows detail rows only in the spread mode.
      pssInfoPanel.setDetailVisible(detailCheckBox.isSelected());
      // Going back to the current row refreshes the table after the source changes.
      detailTable.getDataSet().goToRow(detailTable.getDataSet().getRow());
      showDetailStatus();
    }
  }

  /**
   * In the spread view, moving between rows updates the product info panel.
   */
  private class DetailTdDataSetNavigationListener
      implements NavigationListener {
    public void navigated(NavigationEvent e) {
      if (detailCheckBox.isSelected()) {
        sendProductEvent();
      }
    }
  }

  /**
   * Finds the product for a spread row from class, color, spec number and edition, and writes its
   * code into the underlying product line.
   */
  private class DetailTdDataSetTdKeysValidateListener
      implements TdKeysValidateListener {
    public void validate(TdDataSet dataSet, ReadWriteRow row) {
      // Without class or spec, no product can be identified, so PROD_CODE is cleared.
      if (row.getString("PROD_CLS_CODE").length() == 0 ||
          row.getString("SPEC_NUM").length() == 0) {
        dataSet.getDataSet().setAssignedNull("PROD_CODE");
      }
      else {
        VariantHolder resultHolder = new VariantHolder();
        resultHolder.value = new TransientRecordSet();
        VariantHolder messageHolder = new VariantHolder();
        // The spec number is sent with a "#" prefix, in the form ProductHelper.getByNumber is
        // given elsewhere in this class too.
        Object[] keyValues = new Object[] {row.getString("PROD_CLS_CODE"),
            row.getString("COLOR_CODE"), "#" + row.getString("SPEC_NUM"),
            row.getString("EDITION")
        };

        try {
          if (!ProductHelper.getByNumber(
              keyValues, false, null, resultHolder, messageHolder)) {
            throw new Exception( (String) messageHolder.value);
          }
          // The found record is left in productRecord so the PROD_CODE validator fills the row
          // from it.
          productRecord = ( (RecordSet)resultHolder.value).getRecord(0);
          dataSet.getDataSet().setString("PROD_CODE",
              productRecord.getField("PROD_CODE").getString());
        }
        catch (Exception ex) {
          throw new DataSetException(ex.getMessage());
        }
      }
    }
  }

  /**
   * Value from PSO_DEFAULT_KIND.
   */
  private String defaultKind = null;

  private String privilegeField = "";

  private boolean sdmrEnabled = false;

  /**
   * Days covered by the default date filter; -1 leaves the filter dates unset.
   */
  private int dateRangeDays = -1;
  private String defaultEdition = null;
  private String filterText = "";

  private String docId;
  private boolean filterChanged = false;
  private String sortKey = null;
  private int lastRow = -1;
  /**
   * One shared instance per state action; showRowStatus and showStatus enable them, and
   * runOrderAction reads their class.
   */
  private ConfirmAction confirmAction = new ConfirmAction();
  private RedoAction redoAction = new RedoAction();
  private CheckAction checkAction = new CheckAction();
  private UncheckAction uncheckAction = new UncheckAction();
  private SuspendAction suspendAction = new SuspendAction();
  private ResumeAction resumeAction = new ResumeAction();
  private AbolishAction abolishAction = new AbolishAction();
  private CompleteReceiveAction completeReceiveAction = new CompleteReceiveAction();

  private JPanel bxiPanel;

  /**
   * Shows or hides the product info panel and, when shown, brings its unit scope and current
   * product up to date.
   */
  private class DetailAssisInfoCheckItemListener implements ItemListener{
    public void itemStateChanged(ItemEvent e) {
      pssInfoPanel.setVisible(
          detailAssisInfoCheckBox.isSelected());
      if (pssInfoPanel.isVisible()){
        syncUnitScope();
        sendProductEvent();
      }
    }
  }

  /**
   * Shows or hides the product assistance input panel with its check box.
   */
  private class DetailAssisInputCheckItemListener implements ItemListener{
    public void itemStateChanged(ItemEvent e) {
      productInputPanel.setVisible(colorCheckBox.isSelected());
      if (productInputPanel.isVisible()){
        syncUnitScope();
      }
    }
  }

  /**
   * Shows or hides the CA info panel and sends it the current vendor when shown.
   */
  private class CaAssisInfoCheckItemListener implements ItemListener{
    public void itemStateChanged(ItemEvent e) {
      caInfoPanel.setVisible(
          caAssisInfoCheckBox.isSelected());
      if (caInfoPanel.isVisible()){
        sendCaInfoEvent();
      }
    }
  }

  /**
   * Color picker: all product colors when no class is set yet, otherwise only the class's colors.
   */
  private class DetailDataSetColorCodeColumnCustomEditListener implements
                            ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet recordSet;
      if (dataSet.isNull("PROD_CLS_ID")) {
        recordSet = ProductColorSelectDialog.select(
                   PurchaseOrderFrame.this, null, false, false);
      } else {
        recordSet = ColorInProductSelectDialog.select(
            PurchaseOrderFrame.this, dataSet.getBigDecimal("PROD_CLS_ID"), false);
      }

      if (recordSet != null) {
        // colorRecord is set before COLOR_ID is written, so the COLOR_ID validator uses this
        // record and then clears it.
        colorRecord = recordSet.getRecord(0);

        Variant assignVariant = new Variant(Variant.STRING);
        assignVariant.setString(colorRecord.getField("COLOR_CODE").
                    getString());
        // The id is written directly; the returned code is what the cell shows.
        dataSet.setBigDecimal("COLOR_ID", colorRecord.getField("COLOR_ID").getNumber());
        return assignVariant;
      }
      return null;
    }
  }

  /**
   * The box view finds a spread row's product with the same lookup as the product spread view.
   */
  private class BxiTdDataSetTdKeysValidateListener implements TdKeysValidateListener {
    public void validate(TdDataSet tdDataSet, ReadWriteRow readWriteRow) {
      detailTdDataSet.getKeysValidateListener().validate(tdDataSet, readWriteRow);
    }
  }

  /**
   * Listens on the box view itself for price edits and assortment or bulk spec entries.
   */
  private class BxiTdDataSetColumnChangeListener extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant variant) {
      // The view's price columns lost the box data set's price listeners: a typed price, discount
      // or final price is worked out here (the view has no QTY; its box value is calculated).
      String name = column.getColumnName();
      if (name.equals("UNIT_PRICE") || name.equals("DISC_RATE") || name.equals("FNL_PRICE")) {
        syncPriceColumns(column);
        // Prices worked out on the view are shared with bxiDataSet through
        // DataSetHelper.sharePrices.
        DataSetHelper.sharePrices(dataSet, bxiDataSet, false);
      }
    }

    public void validate(DataSet dataSet, Column column, Variant assignedVariant) {
      // SAT_NUM: a typed assortment number fills the spread quantities from the assortment's eigen
      // string.
      if (column.getColumnName().equals("SAT_NUM")) {
        // The old assortment id is dropped first, so an emptied number leaves the row without one.
        dataSet.setAssignedNull("SAT_ID");
        if (assignedVariant.getString().length() == 0)
          return;

        // An assortment replaces a bulk spec, so the bulk number is cleared.
        if (!dataSet.isNull("BLK_SPEC_ID"))
          dataSet.setAssignedNull("BLK_SPEC_NUM");

        // Looks up the assortment by spec group and number.
        Record satRecord = SatHelper.getBySatNumber(dataSet.getString("SPEC_GRP_ID"), assignedVariant.getString());
        String eigenString = satRecord.getField("EGN_STR").getString();

        // The quantities come from the assortment; SAT_ID and EGN_STR are then stored to match.
        SpecHelper.fillInEigenString(eigenString, dataSet, "QTY", true);
        dataSet.setBigDecimal("SAT_ID", satRecord.getField("SAT_ID").getNumber());
        dataSet.setString("EGN_STR", eigenString);
      } else if (column.getColumnName().equals("BLK_SPEC_NUM")) {
        // BLK_SPEC_NUM emptied: the bulk spec id goes. SAT_ID is also cleared when it holds
        // Global.UNKNOWN_ID, the value bulk rows store there.
        if (assignedVariant.isNull() || assignedVariant.getString().length() == 0) {
          dataSet.setAssignedNull("BLK_SPEC_ID");
          if (!dataSet.isNull("SAT_ID") && dataSet.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0)
            dataSet.setAssignedNull("SAT_ID");
        } else {
          // Typed in directly rather than picked from the dialog: look the spec up by number
          if (selectedSpecRecord == null) {
              VariantHolder varRecordSet = new VariantHolder();
              varRecordSet.value = new TransientRecordSet();
              VariantHolder varInfo = new VariantHolder();
              try {
                // Looked up by class, color, "#"+spec number and edition, as in the spread product
                // lookup.
                if (!ProductHelper.getByNumber(new Object[] {
                    dataSet.getString("PROD_CLS_CODE"),
                    dataSet.getString("COLOR_CODE"), "#" + assignedVariant.getString(), dataSet.getString("EDITION") }, false, null, varRecordSet, varInfo)) {
                  throw new Exception((String) varInfo.value);
                }
                selectedSpecRecord = ((RecordSet) varRecordSet.
                          value).
                           getRecord(0);
              } catch (Exception ex) {
                throw new DataSetException(ex.getMessage());
              }
          }
          // The record is read once and cleared so the next entry looks up again.
          BigDecimal blkSpecId = selectedSpecRecord.getField("SPEC_ID").
            getNumber();
          selectedSpecRecord = null;
          dataSet.setAssignedNull("SAT_NUM");
          dataSet.setAssignedNull("BLK_SPEC_ID");
          // A bulk box holds one piece of one spec, so its eigen string is "<spec id>=1"; for spec
          // id 42 that is "42=1".
          String eigenString = blkSpecId + "=1";
          SpecHelper.fillInEigenString(eigenString, dataSet, "QTY", true);
          // Global.UNKNOWN_ID in SAT_ID marks the row as bulk; the load-row listener reads this to
          // restore the bulk spec columns.
          dataSet.setBigDecimal("SAT_ID", Global.UNKNOWN_ID);
          dataSet.setString("EGN_STR", eigenString);
          dataSet.setBigDecimal("BLK_SPEC_ID", blkSpecId);
        }
      } else if (column.getColumnName().startsWith("QTY$") && !dataSet.isNull("SAT_ID") && (!assignedVariant.isNull() && !dataSet.isNull(column.getColumnName()) && assignedVariant.getBigDecimal().compareTo(dataSet.getBigDecimal(column.getColumnName())) != 0 || assignedVariant.isNull() != dataSet.isNull(column.getColumnName()))) {
        // A spread quantity on an assortment row changed value, or changed between null and
        // non-null, so the row no longer matches its assortment. SAT and bulk numbers are cleared;
        // unchanged values leave them.
        dataSet.setAssignedNull("SAT_ID");
        dataSet.setAssignedNull("SAT_NUM");
        if (!dataSet.isNull("BLK_SPEC_ID"))
          dataSet.setAssignedNull("BLK_SPEC_NUM");
      }
    }
  }

  /**
   * Fills the view-only columns of each box row when it is loaded into the view.
   */
  private class BxiTdDataSetLoadRowListener implements LoadRowListener {
    public void loadRow(int rowIndex, ReadWriteRow readWriteRow) {
      // COLOR_CODE is looked up from the color id; a failed lookup leaves it empty rather than
      // stopping the load.
      try {
        readWriteRow.setString("COLOR_CODE", ColorHelper.getByColorId(readWriteRow.getBigDecimal("COLOR_ID")).getField("COLOR_CODE").getString());
      } catch (Exception ex) {
      }
      String egnStr = readWriteRow.getString("EGN_STR");
      // Spreads the stored eigen string across the row's QTY columns.
      SpecHelper.fillInEigenString(readWriteRow.getString("EGN_STR"), readWriteRow, "QTY", true);
      // A SAT_ID equal to Global.UNKNOWN_ID marks a bulk row. Its spec id is the text before "=",
      // so "42=1" gives 42, and BLK_SPEC_ID and BLK_SPEC_NUM are filled from it.
      if (!readWriteRow.isNull("SAT_ID") && readWriteRow.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) {
        BigDecimal blkSpecId = new BigDecimal(egnStr.split("=") [0]);
        readWriteRow.setBigDecimal("BLK_SPEC_ID", blkSpecId);
        readWriteRow.setString("BLK_SPEC_NUM", SpecHelper.getBySpecId(blkSpecId).getField("SPEC_NUM").getString());
      } else {
        // Other rows show no bulk spec.
        readWriteRow.setAssignedNull("BLK_SPEC_ID");
        readWriteRow.setAssignedNull("BLK_SPEC_NUM");
      }
      // bxiDataSet is reset with its events off so that the reset does not fire listeners back
      // into the view.
      bxiDataSet.enableDataSetEvents(false);
      try {
        bxiDataSet.reset();
      } finally {
        bxiDataSet.enableDataSetEvents(true);
      }
    }
  }

  /**
   * After the view stores its rows, bxiDataSet is reset the same way, with events off.
   */
  private class BxiTdDataSetStoreListener implements StoreListener {
    public void dataStored(StoreEvent storeEvent) {
      bxiDataSet.enableDataSetEvents(false);
      try {
        bxiDataSet.reset();
      } finally {
        bxiDataSet.enableDataSetEvents(true);
      }
    }
  }

  /**
   * Bulk spec picker limited to the row's class; the choice is kept in selectedSpecRecord for the
   * BLK_SPEC_NUM handler.
   */
  private class BxiDataSetBlkSpecNumColumnCustomEditListener implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet recordSet;
      recordSet = SpecInProductSelectDialog.select(PurchaseOrderFrame.this, dataSet.getBigDecimal("PROD_CLS_ID"), false);
      if (recordSet != null) {
        selectedSpecRecord = recordSet.getRecord(0);

        Variant assignedVariant = new Variant(Variant.STRING);
        assignedVariant.setString(recordSet.getRecord(0).getField("SPEC_NUM").getString());
        return assignedVariant;
      } else {
        return null;
      }
    }
  }

  /**
   * bxiDataSet reuses detailDataSet's PROD_CODE validator, passing itself as the data set, so both
   * follow one rule set.
   */
  private class BxiDataSetProdCodeColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant assignedVariant) throws Exception {
      detailDataSet.getColumn("PROD_CODE").getColumnChangeListener().validate(dataSet, column, assignedVariant);
    }
  }

  /**
   * Same reuse for PROD_CLS_CODE.
   */
  private class BxiDataSetProdClsCodeColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant assignedVariant) throws Exception {
      detailDataSet.getColumn("PROD_CLS_CODE").getColumnChangeListener().validate(dataSet, column, assignedVariant);
    }
  }

  /**
   * Same reuse for COLOR_ID.
   */
  private class BxiDataSetColorIdColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant assignedVariant) throws DataSetException, Exception {
      detailDataSet.getColumn("COLOR_ID").getColumnChangeListener().validate(dataSet, column, assignedVariant);
    }
  }

  /**
   * Same reuse for the color picker.
   */
  private class BxiDataSetColorCodeColumnCustomEditListener implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      return detailDataSet.getColumn("COLOR_CODE").getColumnCustomEditListener().customEdit(dataSet, column);
    }
  }

  /**
   * Same reuse for the class picker.
   */
  private class BxiDataSetProdClsCodeColumnCustomEditListener implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      return detailDataSet.getColumn("PROD_CLS_CODE").getColumnCustomEditListener().customEdit(dataSet, column);
    }
  }

  /**
   * Quantity of one spec in a box.
   */
  private class BxiDataSetQtyColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant assignedVariant) {
      if (!assignedVariant.isNull()) {
        // Rounded HALF_UP to the class's quantity digits, as for product lines.
        assignedVariant.setBigDecimal(assignedVariant.getBigDecimal().setScale(dataSet.getBigDecimal("QTY_DIGIT").intValue(), BigDecimal.ROUND_HALF_UP));
        // Unlike product lines, zero is rejected too: every entered spec quantity must be above 0.
        if (assignedVariant.getBigDecimal().compareTo(BigDecimal.ZERO) <= 0)
          throw new DataSetException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_GREATER_THAN_VALUE2"), DataModel.getDefault().getCaption("PSO_DTL.QTY"), Integer.valueOf(0)));
      }
    }

    public void changed(DataSet dataSet, Column column, Variant variant) {
      recalcAmounts(column);
    }
  }

  private class BxiDataSetMkUnitPriceColumnChangeListener extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant assignedVariant) {
      recalcAmounts(column);
    }
  }

  private class BxiDataSetUnitPriceColumnChangeListener extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant assignedVariant) {
      syncPriceColumns(column);
    }
  }

  private class BxiDataSetDiscRateColumnChangeListener extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant assignedVariant) {
      syncPriceColumns(column);
    }
  }

  private class BxiDataSetFnlPriceColumnChangeListener extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant assignedVariant) {
      syncPriceColumns(column);
      recalcAmounts(column);
    }
  }

  private class BxiDataSetTaxRateColumnChangeListener extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant assignedVariant) {
      recalcAmounts(column);
    }
  }

  /**
   * Box count: negative only when negative quantities are allowed; zero passes.
   */
  private class BxiDataSetBoxColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant assignedVariant) {
      if (!assignedVariant.isNull() && !allowNegative && assignedVariant.getBigDecimal().compareTo(BigDecimal.ZERO) < 0)
        throw new DataSetException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"), DataModel.getDefault().getCaption("PSO_BXI.BOX"), new Integer(0)));
    }
  }
  /**
   * Restart-receive action instance shared with showRowStatus and runOrderAction.
   */
  private RestartReceiveAction restartReceiveAction = new RestartReceiveAction();
  PucDocGenerateAction pucDocGenerateAction = new PucDocGenerateAction();

  /**
   * Applies what prepareData gathered: loads the lookup sets, sets up the spread views, adds the
   * box calc fields, applies price visibility, and sets up the panels and filter variables.
   */
  protected void prepared(Object data) {
    Object dataArray[] = (Object[]) data;
    // Index 0 (BOOLEAN codes) goes into productDataSet, the same object as codeDescDataSet.
    DataSetHelper.loadFromRecordSet(productDataSet,
        (RecordSet) dataArray[0]);
    DataSetHelper.loadFromRecordSet(colorDataSet,
        (RecordSet) dataArray[1]);
    DataSetHelper.loadFromRecordSet(delivMthdCodeSet,
        (RecordSet) dataArray[2]);
    // Index 3 (PSC types) goes into docDataSet for PscTypeControl.
    DataSetHelper.loadFromRecordSet(docDataSet, (RecordSet) dataArray[3]);
    DataSetHelper.loadFromRecordSet(classDataSet,
        (RecordSet) dataArray[4]);
    DataSetHelper.loadFromRecordSet(lineDataSetStore,
        (RecordSet) dataArray[5]);
    DataSetHelper.loadFromRecordSet(editionCodeSet,
        (RecordSet) dataArray[9]);
    DataSetHelper.loadFromRecordSet(logDataSet,
        (RecordSet) dataArray[10]);
    DataSetHelper.loadFromRecordSet(bxiDataSet2,
        (RecordSet) dataArray[11]);
		
    // The columns the spread view carries along with each class; the class-column extender may add
    // its own.
    StringBuffer exProdClsIdListBuf = new StringBuffer(
        "PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE");
    DocProductClassColumnsExtender.extend(docId, detailDataSet,
        exProdClsIdListBuf, null);
    // Group the quantity columns by spec group in the table headers
    detailTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    // Both tables group their QTY column headers by spec group.
    detailTable.setHeaderFixedLineCount(SpecHelper
        .getSpecHeaderFixedLineCount());
    detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");
		
    bxiJdbTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    bxiJdbTable.setHeaderFixedLineCount(SpecHelper
        .getSpecHeaderFixedLineCount());
    bxiJdbTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    bxiJdbTable.setHeaderGroupColumnName("SPEC_GRP_ID");
		
    // The key and value specs use TdDataSet's own notation. SPEC_NUM is the expanded key, so each
    // spec becomes its own QTY column.
    detailTdDataSet
        .setKeyColumns(
            new String[] {"PROD_CLS_CODE:*=" +exProdClsIdListBuf.toString(),
                "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
                "EDITION:#*=EDITION_DESC",
                "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
                "*=REMARKS;ROW_NUM;MAX_ROW_NUM" });
    // Besides QTY, the delivered and received quantities and amounts are spread per spec.
    detailTdDataSet.setValueColumns(new String[] { "QTY=#S", "VAL=S",
        "TAX=S", "MKV=S", "DELIV_QTY=#S", "DELIV_VAL=S", "DELIV_TAX=S",
        "DELIV_MKV=S", "RCV_QTY=#S", "RCV_VAL=S", "RCV_TAX=S",
        "RCV_MKV=S", });
    // Only the ordered columns can be typed; delivered and received ones are shown only.
    detailTdDataSet.setEnabledValueColumns(new String[] { "QTY", "VAL",
        "TAX", "MKV" });
    // Indexes 6–8 give the spec values to spread over, their captions and the default spec.
    detailTdDataSet
        .setExpandedKeyValues((ArrayList) dataArray[6]);
    detailTdDataSet
        .setExpandedKeyCaptions((HashMap) dataArray[7]);
    detailTdDataSet.setExpandedKeyName("SPEC_NUM");
    detailTdDataSet.setDefaultExpandedKeyValue((Variant) dataArray[8]);

    bxiDataSet.getColumn("QTY").setReadOnly(!qtyEditable);

    StringBuffer exProdClsIdListBxiBuf = new StringBuffer(
        "PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE"
            + ";BXI_UNIT_CODE;BXI_UNIT_NAME");
    DocProductClassColumnsExtender.extend(docId, bxiDataSet,
        exProdClsIdListBxiBuf, null);	

    // Bulk box columns are shown only when bulk boxes are allowed.
    if (bulkBxiEnabled) {
      bxiDataSet.getColumn("BLK_SPEC_NUM").setVisible(1);
      bxiDataSet.getColumn("BLK_SPEC_NAME").setVisible(1);
      productBxiInputPanel.setBulkBxiEnabled(true);
    }

    // Assortment names are shown for filter modes N and B.
    if (filterText.equalsIgnoreCase("N")
        || filterText.equalsIgnoreCase("B")) {
      bxiDataSet.getColumn("SAT_NAME").setVisible(1);
    }
		
    // Spec detail in the box view is visible unless quantities are locked and the filter is N.
    boolean bxiDetailVisible = qtyEditable
        || !filterText.equalsIgnoreCase("N");
		
    // Box lines are keyed by class, color, edition and eigen string, with SPEC_NUM expanded as for
    // product lines.
    lineDataSet
        .setKeyColumns(new String[] {
            "PROD_CLS_CODE:*="
                + exProdClsIdListBxiBuf.toString(),
            "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
            "EDITION:#*=EDITION_DESC",
            "EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME",
            "SPEC_NUM::SPEC_GRP_ID=SPEC_ID",
            "*=BOX;BOX_QTY;BOX_VAL;DELIV_BOX;DELIV_BOX_QTY;DELIV_BOX_VAL;RCV_BOX;RCV_BOX_QTY;RCV_BOX_VAL;REMARKS;LINE_NUM;MAX_LINE_NUM;"
                + "BOX_SUM;BOX_QTY_SUM;BOX_VAL_SUM" });
    // The value column spec differs with bxiDetailVisible, which sets how QTY is spread in the box
    // view.
    lineDataSet.setValueColumns(new String[] { "QTY="
        + (bxiDetailVisible ? "#" : "") + "S" });
    lineDataSet.setEnabledValueColumns(new String[] { "QTY" });
    lineDataSet.setExpandedKeyValues((ArrayList) dataArray[6]);
    lineDataSet
        .setExpandedKeyCaptions((HashMap) dataArray[7]);
    lineDataSet.setExpandedKeyName("SPEC_NUM");
    lineDataSet.setDefaultExpandedKeyValue((Variant) dataArray[8]);

    try {
      // An existing calc listener is removed and then called first from the new one, so both run.
      final CalcFieldsListener oldListener = lineDataSet
          .getCalcFieldsListener();

      if (oldListener != null) {
        lineDataSet.removeCalcFieldsListener(oldListener);
      }

      // Chain the previous listener, then derive the box quantities and values
      lineDataSet.addCalcFieldsListener(new CalcFieldsListener() {
        public void calcFields(ReadRow r1, DataRow r2, boolean post) {
          if (oldListener != null) {
            oldListener.calcFields(r1, r2, post);
          }

          // BOX_QTY = BOX × QTY$SUM and BOX_VAL = FNL_PRICE × BOX_QTY; 3 boxes of 12 pieces at 8.5
          // give 36 pieces and 306.
          if (r1.isNull("BOX")) {
            r2.setAssignedNull("BOX_QTY");
            r2.setAssignedNull("BOX_VAL");
          } else {
            r2.setBigDecimal("BOX_QTY", r1.getBigDecimal("BOX")
                .multiply(r2.getBigDecimal("QTY$SUM")));
            r2.setBigDecimal("BOX_VAL",
                r1.getBigDecimal("FNL_PRICE").multiply(
                    r2.getBigDecimal("BOX_QTY")));
          }

          // The same products for delivered boxes.
          if (r1.isNull("DELIV_BOX")) {
            r2.setAssignedNull("DELIV_BOX_QTY");
            r2.setAssignedNull("DELIV_BOX_VAL");
          } else {
            r2.setBigDecimal("DELIV_BOX_QTY", r1.getBigDecimal(
                "DELIV_BOX").multiply(
                r2.getBigDecimal("QTY$SUM")));
            r2.setBigDecimal("DELIV_BOX_VAL", r1.getBigDecimal(
                "FNL_PRICE").multiply(
                r2.getBigDecimal("DELIV_BOX_QTY")));
          }

          // The same products for received boxes.
          if (r1.isNull("RCV_BOX")) {
            r2.setAssignedNull("RCV_BOX_QTY");
            r2.setAssignedNull("RCV_BOX_VAL");
          } else {
            r2.setBigDecimal("RCV_BOX_QTY", r1.getBigDecimal(
                "RCV_BOX").multiply(
                r2.getBigDecimal("QTY$SUM")));
            r2.setBigDecimal("RCV_BOX_VAL", r1.getBigDecimal(
                "FNL_PRICE").multiply(
                r2.getBigDecimal("RCV_BOX_QTY")));
          }
        }
      });
    } catch (Exception e) {

    }

    // The box summary labels show the BOX, BOX_QTY and BOX_VAL sums.
    boxQtySumLabel2.setColumnName("BOX_SUM");
    boxQtySumLabel.setColumnName("BOX_QTY_SUM");
    boxValSumLabel2.setColumnName("BOX_VAL_SUM");

    bxiDataSet.getColumn("QTY").setReadOnly(false);

    // The suspended and cancelled markers start hidden; showRowStatus shows them per order.
    suspendedLabel.setVisible(false);

    cancelledLabel.setVisible(false);

    // With DOC_PURCHASE_PRICE_VIEW_CONTROL on, users without the DOC_PURCHASE_PRICE_VIEW privilege
    // see no prices, amounts or taxes.
    boolean purchasePriceViewControl = BoolStr.getBoolean(SysParameterHelper
        .getValue("DOC_PURCHASE_PRICE_VIEW_CONTROL"));

    VariantHolder<String> rowIdHolder = new VariantHolder<String>();

    // Hide all price related columns and fields from users without the price view privilege
    if ((purchasePriceViewControl)
        && !SysUserPaHelper
            .validate(null, "DOC_PURCHASE_PRICE_VIEW",
                Global.UNKNOWN_ID, rowIdHolder)) {
      // Hides the product line price, amount and tax columns, including delivered and received
      // ones.
      detailDataSet.getColumn("UNIT_PRICE").setVisible(0);
      detailDataSet.getColumn("DISC_RATE").setVisible(0);
      detailDataSet.getColumn("FNL_PRICE").setVisible(0);
      detailDataSet.getColumn("VAL").setVisible(0);

      detailDataSet.getColumn("MK_UNIT_PRICE").setVisible(0);
      detailDataSet.getColumn("MKV").setVisible(0);
      detailDataSet.getColumn("TAX").setVisible(0);
      detailDataSet.getColumn("TAX_RATE").setVisible(0);

      detailDataSet.getColumn("DELIV_VAL").setVisible(0);
      detailDataSet.getColumn("DELIV_TAX").setVisible(0);
      detailDataSet.getColumn("DELIV_MKV").setVisible(0);
      detailDataSet.getColumn("RCV_VAL").setVisible(0);
      detailDataSet.getColumn("RCV_TAX").setVisible(0);
      detailDataSet.getColumn("RCV_MKV").setVisible(0);

      detailTtlValLabel.setVisible(false);
      detailTtlValValue.setVisible(false);
      detailTtlTaxLabel.setVisible(false);
      detailTtlTaxValue.setVisible(false);

      detailTtlMkvLabel.setVisible(false);			
      detailTtlMkvValue.setVisible(false);

      lineDataSet.getColumn("UNIT_PRICE").setVisible(0);
      lineDataSet.getColumn("DISC_RATE").setVisible(0);
      lineDataSet.getColumn("FNL_PRICE").setVisible(0);
      lineDataSet.getColumn("MK_UNIT_PRICE").setVisible(0);

      masterDataSet.getColumn("TTL_VAL").setVisible(0);
      masterDataSet.getColumn("TTL_MKV").setVisible(0);
      masterDataSet.getColumn("TTL_TAX").setVisible(0);

      footerLabel.setVisible(false);
      footerTtlValValue.setVisible(false);

      // The total fields are unbound from their columns instead of hidden, so they show nothing.
      ttlValField.setColumnName(null);
      ttlTaxField.setColumnName(null);
      ttlMkvField.setColumnName(null);

      delivValField.setColumnName(null);
      delivTaxField.setColumnName(null);
      delivMkvField.setColumnName(null);

      rcvValField.setColumnName(null);
      rcvTaxField.setColumnName(null);
      rcvMkvField.setColumnName(null);
    }

    // doClick runs each check box's listeners exactly as a user click would.
    if (BoolStr.getBoolean(SysParameterHelper
        .getValue("DEFAULT_SPREADED"))) {
      detailCheckBox.doClick();
    }

    if (BoolStr.getBoolean(SysParameterHelper
        .getValue("PRODUCT_INPUT_DEFAULT_VISIBLE"))) {
      productInputCheckBox.doClick();
    }

    if (BoolStr.getBoolean(SysParameterHelper
        .getValue("PRODUCT_BXI_INPUT_DEFAULT_VISIBLE"))) {
      productBxiInputCheckBox.doClick();
    }

    // The box input panel follows the same spec-detail visibility as the box view.
    productBxiInputPanel.setBxiDetailVisible(bxiDetailVisible);

    productInputPanel.setStockLimit(productStockLimit);
    productBxiInputPanel.setStockLimit(bxiStockLimit);

    productInputPanel.setFreezeAtWrong(freezeAtWrong);
    productBxiInputPanel.setFreezeAtWrong(bxiFreezeAtWrong);

    // Box unit columns are hidden unless DOC_BXI_UNIT_VISIBLE is set.
    if (!bxiUnitVisible) {
      lineDataSet.getColumn("BXI_UNIT_CODE").setVisible(0);
      lineDataSet.getColumn("BXI_UNIT_NAME").setVisible(0);
    }

    caInfoPanel.setReversed(caReversed);

    // The list filter is limited by vendor and/or warehouse privileges according to lineFilter,
    // and by the allowed warehouse types.
    dataSetFilterPanel.getVariables().put(
        "PRIV_VENDER",
        lineFilter.equals("VENDER")
            || lineFilter.equals("VENDER AND WAREHOUSE") ? "PURCHASE_ORDER_VIEW"
            : null);
    dataSetFilterPanel.getVariables().put(
        "PRIV_RCV_WAREH",
        lineFilter.equals("WAREHOUSE")
            || lineFilter.equals("VENDER AND WAREHOUSE") ? "PURCHASE_ORDER_VIEW"
            : null);
    dataSetFilterPanel.getVariables().put("RCV_WAREH_TYPES", rcvUnitMode);
    dataSetFilterPanel.getVariables().put("DELIV_WAREH_TYPES",
        delivUnitMode);
  }

  /**
   * Before an order with boxes is saved, its product lines are rebuilt from the box lines.
   */
  protected boolean beforeSave() {
    if (BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"))) {
      boolean originalBxiEnabled = true;

      // For a row whose status has this bit set, BXI_ENABLED is read from the original row to see
      // whether boxes were already on before this edit.
      if ((masterDataSet.getStatus() & 2) != 0) {
        DataRow originalRow = new DataRow(masterDataSet);
        masterDataSet.getOriginalRow(masterDataSet, originalRow);

        originalBxiEnabled = BoolStr.getBoolean(originalRow
            .getString("BXI_ENABLED"));
      }

      if (originalBxiEnabled) {
        // Boxes were already on: detailDataSet is reset. Newly turned on: the old product lines
        // are deleted.
        detailDataSet.reset();
      } else {
        detailDataSet.deleteAllRows();
      }	

      // Line QTY times BOX is merged into detail QTY, matched on class, color, spec and
      // edition; PROD_ID, PROD_CODE and the prices are copied across.
      DataSetHelper
          .mergeTdDeltaToDataSet(lineDataSet, new String[] { "QTY" },
              new String[] { "BOX" }, detailDataSet,
              new String[] { "PROD_CLS_ID", "COLOR_ID",
                  "SPEC_ID", "EDITION" },
              new String[] { "PROD_ID", "PROD_CODE", "UNIT_PRICE", "DISC_RATE", "FNL_PRICE", "TAX_RATE", "MK_UNIT_PRICE" },
              new String[] { "QTY" });
    }

    // The save always goes ahead.
    return true;

  }

  /**
   * The four document privileges are checked without a specific row (Global.UNKNOWN_ID).
   */
  protected void checkPrivileges() throws Exception {
    VariantHolder<String> rowIdHolder = new VariantHolder<String>();

    canView = SysUserPaHelper.validate(null, "PURCHASE_ORDER_VIEW",
        Global.UNKNOWN_ID, rowIdHolder);
    canInsert = SysUserPaHelper.validate(null, "PURCHASE_ORDER_ADD",
        Global.UNKNOWN_ID, rowIdHolder);
    canModify = SysUserPaHelper.validate(null, "PURCHASE_ORDER_MODIFY",
        Global.UNKNOWN_ID, rowIdHolder);
    canDelete = SysUserPaHelper.validate(null, "PURCHASE_ORDER_DELETE",
        Global.UNKNOWN_ID, rowIdHolder);
  }

  /**
   * Checks a row privilege for the current order against its vendor, its receiving warehouse, or
   * both, as lineFilter says. A null id is checked as Global.UNKNOWN_ID.
   */
  private boolean validateRowPrivilege(String privilegeGroup,
      VariantHolder<String> rowIdHolder) {
    if (lineFilter.equals("VENDER")) {
      return SysUserPaHelper.validate(null, privilegeGroup,
          masterDataSet.isNull("VENDER_ID") ? Global.UNKNOWN_ID
              : masterDataSet.getBigDecimal("VENDER_ID"),
          rowIdHolder);
    } else if (lineFilter.equals("WAREHOUSE")) {
      // WAREHOUSE checks only the receiving warehouse.
      return SysUserPaHelper.validate(null, privilegeGroup,
          masterDataSet.isNull("RCV_WAREH_ID") ? Global.UNKNOWN_ID
              : masterDataSet.getBigDecimal("RCV_WAREH_ID"),
          rowIdHolder);
    } else if (lineFilter.equals("VENDER AND WAREHOUSE")) {
      // VENDER AND WAREHOUSE needs both to pass.
      return SysUserPaHelper.validate(null, privilegeGroup,
          masterDataSet.isNull("VENDER_ID") ? Global.UNKNOWN_ID
              : masterDataSet.getBigDecimal("VENDER_ID"),
          rowIdHolder)
          && SysUserPaHelper
              .validate(
                  null,
                  privilegeGroup,
                  masterDataSet.isNull("RCV_WAREH_ID") ? Global.UNKNOWN_ID
                      : masterDataSet
                          .getBigDecimal("RCV_WAREH_ID"),
                  rowIdHolder);
    } else {
      // Any other filter, including the empty default, passes when either the vendor or the
      // warehouse passes.
      return SysUserPaHelper.validate(null, privilegeGroup,
          masterDataSet.isNull("VENDER_ID") ? Global.UNKNOWN_ID
              : masterDataSet.getBigDecimal("VENDER_ID"),
          rowIdHolder)
          || SysUserPaHelper
              .validate(
                  null,
                  privilegeGroup,
                  masterDataSet.isNull("RCV_WAREH_ID") ? Global.UNKNOWN_ID
                      : masterDataSet
                          .getBigDecimal("RCV_WAREH_ID"),
                  rowIdHolder);
    }
  }

  @Override
  protected void showStatus() {
    super.showStatus();

    // With no order shown and none being inserted, every state action and the import action are
    // disabled.
    if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
      confirmAction.setEnabled(false);
      redoAction.setEnabled(false);
      checkAction.setEnabled(false);
      uncheckAction.setEnabled(false);
      suspendAction.setEnabled(false);
      resumeAction.setEnabled(false);
      abolishAction.setEnabled(false);

      completeReceiveAction.setEnabled(false);
      restartReceiveAction.setEnabled(false);
      pucDocGenerateAction.setEnabled(false);
    }
  }

  /**
   * An order can be edited only while progress is PG and it is neither suspended nor cancelled.
   */
  @Override
  protected boolean canModifyRow() {
    String progressStr = masterDataSet.getString("PROGRESS");
    boolean isSuspended = BoolStr.getBoolean(masterDataSet
        .getString("SUSPENDED"));
    boolean isCancelled = BoolStr.getBoolean(masterDataSet
        .getString("CANCELLED"));

    if (!progressStr.equals("PG") || isSuspended || isCancelled) {
      return false;
    } else {
      return true;
    }
  }
  private BxiNewAction bxiNewAction = new BxiNewAction();

  private JPanel controlInfoPanel;

  // Defines the columns of the master, detail and BXI data sets and builds the
  // frame's panels, tabs, menus and footer.
  private void buildLayout() throws Exception {
    // Lookup sets are created first because the pick lists below refer to them.
    docDataSet = new StorageDataSet();
    delivMthdCodeSet = new StorageDataSet();
    productDataSet = codeDescDataSet = new StorageDataSet();
    colorDataSet = new StorageDataSet();
    editionCodeSet = new StorageDataSet();
    logDataSet = new StorageDataSet();

    bxiDataSet2 = new StorageDataSet();

    // Master columns take their type and caption from the model named in setModel, written as
    // "TABLE.COLUMN".
    com.borland.dx.dataset.Column columnSysUnit_1 = new com.borland.dx.dataset.
        Column();

    columnSysUnit_1.setVisible(0);
    columnSysUnit_1.setModel("PUO.UNIT_ID");

    com.borland.dx.dataset.Column columnSysUnit_2 = new com.borland.dx.dataset.
        Column();

    columnSysUnit_2.setVisible(0);
    columnSysUnit_2.setModel("SYS_UNIT.UNIT_CODE");

    com.borland.dx.dataset.Column columnSysUnit_3 = new com.borland.dx.dataset.
        Column();

    columnSysUnit_3.setVisible(0);
    columnSysUnit_3.setModel("SYS_UNIT.UNIT_NAME");

    com.borland.dx.dataset.Column column1 = new com.borland.dx.dataset.Column();

    column1.setModel("PUO.PUO_NUM");

    com.borland.dx.dataset.Column column2 = new com.borland.dx.dataset.Column();

    column2.setModel("PSO.PSO_NUM");

    com.borland.dx.dataset.Column column3 = new com.borland.dx.dataset.Column();

    column3.setModel("PSO.DOC_DATE");

    com.borland.dx.dataset.Column column4 = new com.borland.dx.dataset.Column();

    // The contract number is custom-editable: a find button or edit opens the contract picker, and
    // the validator loads the contract.
    column4.setModel("PUC.PUC_NUM");
    column4.addColumnChangeListener(new MasterDataSetPucNumColumnChangeListener());
    column4.setCustomEditable(true);
    column4.addColumnCustomEditListener(new
                                        MasterDataSetPucNumColumnCustomEditListener());

    com.borland.dx.dataset.Column columnPsc_1 = new com.borland.dx.dataset.Column();

    columnPsc_1.setModel("PSC.PSC_NUM");

    com.borland.dx.dataset.Column columnPsc_2 = new com.borland.dx.dataset.Column();

    columnPsc_2.setVisible(0);
    columnPsc_2.setModel("PSC.PSC_TYPE");

    com.borland.dx.dataset.Column columnPsc_3 = new com.borland.dx.dataset.Column();

    columnPsc_3.setVisible(0);
    columnPsc_3.setModel("PSC.VDE_FSCL_UNIT_ID");

    com.borland.dx.dataset.Column columnPso_1 = new com.borland.dx.dataset.
        Column();

    columnPso_1.setVisible(0);
    columnPso_1.setModel("PSO.RCV_WAREH_ID");

    com.borland.dx.dataset.Column columnRcv_warech_1 = new com.borland.dx.dataset.
        Column();

    // Receiving warehouse number with picker and validator; its id and name columns are filled by
    // them.
    columnRcv_warech_1.setCustomEditable(true);
    columnRcv_warech_1.addColumnChangeListener(new
                                               MasterDataSetRcvWarehNumColumnChangeListener());
    columnRcv_warech_1.addColumnCustomEditListener(new
                                                   MasterDataSetRcvWarehNumColumnCustomEditListener());

    columnRcv_warech_1.setModel("RCV_WAREH.RCV_WAREH_NUM");

    com.borland.dx.dataset.Column columnRcv_warech_2 = new com.borland.dx.dataset.
        Column();

    columnRcv_warech_2.setModel("RCV_WAREH.RCV_WAREH_NAME");

    com.borland.dx.dataset.Column columnPsc_4 = new com.borland.dx.dataset.Column();

    columnPsc_4.setVisible(0);
    columnPsc_4.setModel("PSC.IS_PU_ITMD");

    com.borland.dx.dataset.Column columnPsc_5 = new com.borland.dx.dataset.Column();

    columnPsc_5.setVisible(0);
    columnPsc_5.setModel("PSC.IS_SL_ITMD");

    com.borland.dx.dataset.Column columnPsc_6 = new com.borland.dx.dataset.Column();

    columnPsc_6.setVisible(0);
    columnPsc_6.setModel("PSC.VENDER_ID");

    com.borland.dx.dataset.Column columnVender_1 = new com.borland.dx.dataset.
        Column();

    columnVender_1.setModel("VENDER.VENDER_NUM");

    com.borland.dx.dataset.Column columnVender_2 = new com.borland.dx.dataset.
        Column();

    columnVender_2.setModel("VENDER.VENDER_NAME");

    com.borland.dx.dataset.Column columnPsc_7 = new com.borland.dx.dataset.Column();

    columnPsc_7.setVisible(0);
    columnPsc_7.setModel("PSC.VDR_FSCL_UNIT_ID");

    com.borland.dx.dataset.Column columnPso_2 = new com.borland.dx.dataset.
        Column();

    columnPso_2.setVisible(0);
    columnPso_2.setModel("PSO.DELIV_WAREH_ID");

    com.borland.dx.dataset.Column columnDeliv_wareh_1 = new com.borland.dx.
        dataset.Column();

    // Delivering warehouse number with picker and validator, which need the vendor from the
    // contract.
    columnDeliv_wareh_1.setCustomEditable(true);
    columnDeliv_wareh_1.addColumnChangeListener(new
                                                MasterDataSetDelivWarehNumColumnChangeListener());
    columnDeliv_wareh_1.addColumnCustomEditListener(new
        MasterDataSetDelivWarehNumColumnCustomEditListener());

    columnDeliv_wareh_1.setModel("DELIV_WAREH.DELIV_WAREH_NUM");

    com.borland.dx.dataset.Column columnDeliv_wareh_2 = new com.borland.dx.
        dataset.Column();

    columnDeliv_wareh_2.setModel("DELIV_WAREH.DELIV_WAREH_NAME");

    com.borland.dx.dataset.Column column5 = new com.borland.dx.dataset.Column();

    column5.setVisible(0);
    column5.setModel("PSC.VDR_INVD");

    com.borland.dx.dataset.Column column6 = new com.borland.dx.dataset.Column();

    // The yes/no descriptions pick from the BOOLEAN codes by matching the code column.
    column6.setPickList(new com.borland.dx.dataset.PickListDescriptor(
        codeDescDataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"}, new String[] {"VDR_INVD"},
        "DESCRIPTION", true));
    column6.setModel("SYS_CODE_DESC.VDR_INVD_DESC");

    com.borland.dx.dataset.Column column7 = new com.borland.dx.dataset.Column();

    column7.setVisible(0);
    column7.setModel("PSO.PUO_GEN");

    com.borland.dx.dataset.Column column8 = new com.borland.dx.dataset.Column();

    column8.setVisible(0);
    column8.setModel("PSO.SLO_GEN");

    com.borland.dx.dataset.Column column9 = new com.borland.dx.dataset.Column();

    column9.setPickList(new com.borland.dx.dataset.PickListDescriptor(
        codeDescDataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"}, new String[] {"SLO_GEN"},
        "DESCRIPTION", true));
    column9.setModel("SYS_CODE_DESC.SLO_GEN_DESC");

    com.borland.dx.dataset.Column column10 = new com.borland.dx.dataset.Column();

    column10.setVisible(0);
    column10.setModel("PSO.PSO_KIND");

    com.borland.dx.dataset.Column column11 = new com.borland.dx.dataset.Column();

    // PSO_KIND descriptions pick from the PSO_KIND codes loaded into logDataSet.
    column11.setPickList(new com.borland.dx.dataset.PickListDescriptor(logDataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"}, new String[] {"PSO_KIND"},
        "DESCRIPTION", true));
    column11.setModel("SYS_CODE_DESC.PSO_KIND_DESC");

    com.borland.dx.dataset.Column column12 = new com.borland.dx.dataset.Column();

    column12.setVisible(0);
    column12.setModel("PSC.RQD_CTRL");

    com.borland.dx.dataset.Column column13 = new com.borland.dx.dataset.Column();

    column13.setVisible(0);
    column13.setModel("PSC.PLAN_CTRL");

    com.borland.dx.dataset.Column column14 = new com.borland.dx.dataset.Column();

    column14.setPickList(new com.borland.dx.dataset.PickListDescriptor(
        codeDescDataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"}, new String[] {"PLAN_CTRL"},
        "DESCRIPTION", true));
    column14.setModel("SYS_CODE_DESC.PLAN_CTRL_DESC");

    com.borland.dx.dataset.Column column15 = new com.borland.dx.dataset.Column();

    // BXI_ENABLED's change listener deletes the lines of the kind being turned off.
    column15.addColumnChangeListener(new
                                     MasterDataSetBxiEnabledColumnChangeListener());
    column15.setVisible(0);
    column15.setModel("PSC.BXI_ENABLED");

    com.borland.dx.dataset.Column column16 = new com.borland.dx.dataset.Column();

    column16.setPickList(new com.borland.dx.dataset.PickListDescriptor(
        codeDescDataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"}, new String[] {"BXI_ENABLED"},
        "DESCRIPTION", true));
    column16.setModel("SYS_CODE_DESC.BXI_ENABLED_DESC");

    com.borland.dx.dataset.Column column17 = new com.borland.dx.dataset.Column();

    column17.setVisible(0);
    column17.setModel("PSO.DELIV_MTHD");

    com.borland.dx.dataset.Column column18 = new com.borland.dx.dataset.Column();

    column18.setPickList(new com.borland.dx.dataset.PickListDescriptor(
        delivMthdCodeSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"}, new String[] {"DELIV_MTHD"},
        "DESCRIPTION", true));
    column18.setModel("SYS_CODE_DESC.DELIV_MTHD_DESC");

    com.borland.dx.dataset.Column column19 = new com.borland.dx.dataset.Column();

    column19.setModel("PSO.DELIV_PSTD");

    com.borland.dx.dataset.Column column20 = new com.borland.dx.dataset.Column();

    column20.setModel("PSO.DELIV_ADDR");

    com.borland.dx.dataset.Column column21 = new com.borland.dx.dataset.Column();

    column21.setVisible(0);
    column21.setModel("PSC.IS_SPOT");

    com.borland.dx.dataset.Column column22 = new com.borland.dx.dataset.Column();

    column22.setVisible(0);
    column22.setModel("PSC.IS_CMS");

    com.borland.dx.dataset.Column column23 = new com.borland.dx.dataset.Column();

    column23.setVisible(0);
    column23.setModel("PSC.SPL_ENABLED");

    com.borland.dx.dataset.Column column24 = new com.borland.dx.dataset.Column();

    column24.setModel("PSO.TTL_QTY");

    com.borland.dx.dataset.Column column25 = new com.borland.dx.dataset.Column();

    column25.setModel("PSO.TTL_BOX");

    com.borland.dx.dataset.Column column26 = new com.borland.dx.dataset.Column();

    column26.setModel("PSO.TTL_VAL");

    com.borland.dx.dataset.Column column27 = new com.borland.dx.dataset.Column();

    column27.setModel("PSO.TTL_TAX");

    com.borland.dx.dataset.Column column28 = new com.borland.dx.dataset.Column();

    column28.setModel("PSO.TTL_MKV");

    com.borland.dx.dataset.Column column29 = new com.borland.dx.dataset.Column();

    column29.setModel("PSO.TTL_DELIV_QTY");

    com.borland.dx.dataset.Column column30 = new com.borland.dx.dataset.Column();

    column30.setModel("PSO.TTL_DELIV_BOX");

    com.borland.dx.dataset.Column column31 = new com.borland.dx.dataset.Column();

    column31.setModel("PSO.TTL_DELIV_VAL");

    com.borland.dx.dataset.Column column32 = new com.borland.dx.dataset.Column();

    column32.setModel("PSO.TTL_DELIV_TAX");

    com.borland.dx.dataset.Column column33 = new com.borland.dx.dataset.Column();

    column33.setModel("PSO.TTL_DELIV_MKV");

    com.borland.dx.dataset.Column column34 = new com.borland.dx.dataset.Column();

    column34.setModel("PSO.TTL_RCV_QTY");

    com.borland.dx.dataset.Column column35 = new com.borland.dx.dataset.Column();

    column35.setModel("PSO.TTL_RCV_BOX");

    com.borland.dx.dataset.Column column36 = new com.borland.dx.dataset.Column();

    column36.setModel("PSO.TTL_RCV_VAL");

    com.borland.dx.dataset.Column column37 = new com.borland.dx.dataset.Column();

    column37.setModel("PSO.TTL_RCV_TAX");

    com.borland.dx.dataset.Column column38 = new com.borland.dx.dataset.Column();

    column38.setModel("PSO.TTL_RCV_MKV");

    com.borland.dx.dataset.Column column39 = new com.borland.dx.dataset.Column();

    column39.setVisible(0);
    column39.setModel("PSO.OPR_ID");

    com.borland.dx.dataset.Column columnOpr_1 = new com.borland.dx.dataset.Column();

    columnOpr_1.setModel("OPR.OPR_CODE");

    com.borland.dx.dataset.Column columnOpr_2 = new com.borland.dx.dataset.Column();

    columnOpr_2.setModel("OPR.OPR_NAME");

    com.borland.dx.dataset.Column column40 = new com.borland.dx.dataset.Column();

    column40.setModel("PSO.OP_TIME");

    com.borland.dx.dataset.Column column41 = new com.borland.dx.dataset.Column();

    column41.setVisible(0);
    column41.setModel("PUO.CHKR_ID");

    com.borland.dx.dataset.Column columnChkr_1 = new com.borland.dx.dataset.
        Column();

    columnChkr_1.setModel("CHKR.CHKR_NUM");

    com.borland.dx.dataset.Column columnChkr_2 = new com.borland.dx.dataset.
        Column();

    columnChkr_2.setModel("CHKR.CHKR_NAME");

    com.borland.dx.dataset.Column column42 = new com.borland.dx.dataset.Column();

    column42.setModel("PUO.CHK_TIME");

    com.borland.dx.dataset.Column column43 = new com.borland.dx.dataset.Column();

    column43.setVisible(0);
    column43.setModel("PSO.EFFECTIVE");

    com.borland.dx.dataset.Column column44 = new com.borland.dx.dataset.Column();

    column44.setPickList(new com.borland.dx.dataset.PickListDescriptor(
        codeDescDataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"}, new String[] {"EFFECTIVE"},
        "DESCRIPTION", true));
    column44.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");

    com.borland.dx.dataset.Column column45 = new com.borland.dx.dataset.Column();

    column45.setVisible(0);
    column45.setModel("PSO.PROGRESS");

    com.borland.dx.dataset.Column column46 = new com.borland.dx.dataset.Column();

    // PROGRESS descriptions pick from the progress codes loaded into colorDataSet.
    column46.setPickList(new com.borland.dx.dataset.PickListDescriptor(
        colorDataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"}, new String[] {"PROGRESS"},
        "DESCRIPTION", true));
    column46.setModel("SYS_CODE_DESC.PROGRESS_DESC");

    com.borland.dx.dataset.Column column47 = new com.borland.dx.dataset.Column();

    column47.setVisible(0);
    column47.setModel("PUO.SUSPENDED");

    com.borland.dx.dataset.Column column48 = new com.borland.dx.dataset.Column();

    column48.setPickList(new com.borland.dx.dataset.PickListDescriptor(
        codeDescDataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"}, new String[] {"SUSPENDED"},
        "DESCRIPTION", true));
    column48.setModel("SYS_CODE_DESC.SUSPENDED_DESC");

    com.borland.dx.dataset.Column column49 = new com.borland.dx.dataset.Column();

    column49.setVisible(0);
    column49.setModel("PSO.CANCELLED");

    com.borland.dx.dataset.Column column50 = new com.borland.dx.dataset.Column();

    column50.setPickList(new com.borland.dx.dataset.PickListDescriptor(
        codeDescDataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"}, new String[] {"CANCELLED"},
        "DESCRIPTION", true));
    column50.setModel("SYS_CODE_DESC.CANCELLED_DESC");

    com.borland.dx.dataset.Column column51 = new com.borland.dx.dataset.Column();

    column51.setModel("PSO.REMARKS");

    com.borland.dx.dataset.Column column52 = new com.borland.dx.dataset.Column();

    // The linked order numbers are display-only.
    column52.setEditable(false);
    column52.setModel("PSO.EXEC_PSO_NUM");

    com.borland.dx.dataset.Column column53 = new com.borland.dx.dataset.Column();

    column53.setEditable(false);
    column53.setModel("PSO.ITMD_PSO_NUM");

    com.borland.dx.dataset.Column column54 = new com.borland.dx.dataset.Column();

    column54.setEditable(false);
    column54.setModel("PSO.ST_PSO_NUM");

    com.borland.dx.dataset.Column column55 = new com.borland.dx.dataset.Column();

    column55.setEditable(false);
    column55.setModel("PSO.END_PSO_NUM");

    com.borland.dx.dataset.Column column56 = new com.borland.dx.dataset.Column();

    // TTL_QTY_SUM and TTL_VAL_SUM sum the order totals over all listed orders for the footer.
    column56.setModel("PSO.TTL_QTY");
    column56.setColumnName("TTL_QTY_SUM");
    column56.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "TTL_QTY",
        new com.borland.dx.dataset.SumAggOperator()));
    column56.setCalcType(2);

    com.borland.dx.dataset.Column column57 = new com.borland.dx.dataset.Column();

    column57.setModel("PSO.TTL_VAL");
    column57.setColumnName("TTL_VAL_SUM");
    column57.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "TTL_VAL",
        new com.borland.dx.dataset.SumAggOperator()));
    column57.setCalcType(2);

    // This order fixes the master's column positions.
    masterDataSet.setColumns(new com.borland.dx.dataset.Column[] {
                             columnSysUnit_1, columnSysUnit_2, columnSysUnit_3,
                             column1, column2, column3, column4, columnPsc_1,
                             columnPsc_2, columnPsc_3, columnPso_1,
                             columnRcv_warech_1, columnRcv_warech_2,
                             columnPsc_4, columnPsc_5, columnPsc_6,
                             columnVender_1, columnVender_2, columnPsc_7,
                             columnPso_2, columnDeliv_wareh_1,
                             columnDeliv_wareh_2, column5, column6, column7,
                             column8, column9, column10, column11, column12,
                             column13, column14, column15, column16, column17,
                             column18, column19, column21, column22, column23,
                             column20, column24, column25, column26, column27,
                             column28, column29, column30, column31, column32,
                             column33, column34, column35, column36, column37,
                             column38, column39, columnOpr_1, columnOpr_2,
                             column40, column41, columnChkr_1, columnChkr_2,
                             column42, column43, column44, column45, column46,
                             column47, column48, column49, column50, column52,
                             column53, column54, column55, column51, column56,
                             column57});
    masterDataSet.open();
    classDataSet = new StorageDataSet();
    lineDataSetStore = new StorageDataSet();

    // Product line columns follow.
    com.borland.dx.dataset.Column prodId = new com.borland.dx.dataset.Column();

    prodId.setVisible(0);
    prodId.setModel("PSO_DTL.PROD_ID");

    com.borland.dx.dataset.Column column58 = new com.borland.dx.dataset.Column();

    // PROD_CODE is the main entry column; its validator fills the product columns.
    column58.addColumnChangeListener(new
                                     DetailDataSetProdCodeColumnChangeListener());
    column58.addColumnCustomEditListener(new
                                         DetailDataSetProdCodeColumnCustomEditListener());
    column58.setCustomEditable(true);
    column58.setModel("PRODUCT.PROD_CODE");

    com.borland.dx.dataset.Column column59 = new com.borland.dx.dataset.Column();

    column59.setScale(0);
    column59.setVisible(0);
    column59.setModel("PROD_CLS.PROD_CLS_ID");

    com.borland.dx.dataset.Column column60 = new com.borland.dx.dataset.Column();

    // PROD_CLS_CODE is hidden here but shown as a key in the spread view.
    column60.setCustomEditable(true);
    column60.addColumnChangeListener(new
                                     DetailDataSetProdClsCodeColumnChangeListener());
    column60.addColumnCustomEditListener(new
        DetailDataSetProdClsCodeColumnCustomEditListener());
    column60.setModel("PROD_CLS.PROD_CLS_CODE");
    column60.setVisible(0);

    com.borland.dx.dataset.Column column61 = new com.borland.dx.dataset.Column();

    column61.setModel("PROD_CLS.PROD_NAME");
    column61.setEditable(false);

    com.borland.dx.dataset.Column column62 = new com.borland.dx.dataset.Column();

    column62.setVisible(0);
    column62.setModel("PROD_CLS.SPEC_GRP_ID");

    com.borland.dx.dataset.Column column63 = new com.borland.dx.dataset.Column();

    column63.setVisible(0);
    column63.setModel("PROD_CLS.QTY_DIGIT");

    com.borland.dx.dataset.Column column64 = new com.borland.dx.dataset.Column();

    column64.addColumnChangeListener(new
                                     DetailDataSetColorIdColumnChangeListener());
    column64.setVisible(0);
    column64.setModel("PRODUCT.COLOR_ID");

    com.borland.dx.dataset.Column column65 = new com.borland.dx.dataset.Column();

    // COLOR_CODE is a lookup from COLOR_ID in the color table, and its picker writes COLOR_ID
    // directly.
    column65.setCustomEditable(true);
    column65.addColumnCustomEditListener(new
                                         DetailDataSetColorCodeColumnCustomEditListener());

    column65.setCalcType(3);
    column65.setPickList(new com.borland.dx.dataset.PickListDescriptor(
        classDataSet,
        new String[] {"COLOR_ID"},
        new String[] {"COLOR_CODE"},
        new String[] {"COLOR_ID"}, "COLOR_CODE", true));
    column65.setModel("COLOR.COLOR_CODE");
    column65.setVisible(0);

    com.borland.dx.dataset.Column column66 = new com.borland.dx.dataset.Column();

    column66.setPickList(new com.borland.dx.dataset.PickListDescriptor(
        classDataSet,
        new String[] {"COLOR_ID"},
        new String[] {"COLOR_NAME"},
        new String[] {"COLOR_ID"}, "COLOR_NAME", true));
    column66.setModel("COLOR.COLOR_NAME");
    column66.setEditable(false);

    com.borland.dx.dataset.Column column67 = new com.borland.dx.dataset.Column();

    column67.setVisible(0);
    column67.setModel("PRODUCT.SPEC_ID");

    com.borland.dx.dataset.Column column68 = new com.borland.dx.dataset.Column();

    // Spec code, number and name are lookups from SPEC_ID in the spec table.
    column68.setPickList(new com.borland.dx.dataset.PickListDescriptor(
        lineDataSetStore,
        new String[] {"SPEC_ID"},
        new String[] {"SPEC_CODE"},
        new String[] {"SPEC_ID"}, "SPEC_CODE", true));
    column68.setVisible(0);
    column68.setModel("SPEC.SPEC_CODE");

    com.borland.dx.dataset.Column column69 = new com.borland.dx.dataset.Column();

    column69.setPickList(new com.borland.dx.dataset.PickListDescriptor(
        lineDataSetStore,
        new String[] {"SPEC_ID"},
        new String[] {"SPEC_NUM"},
        new String[] {"SPEC_ID"}, "SPEC_NUM", true));
    column69.setVisible(0);
    column69.setModel("SPEC.SPEC_NUM");

    com.borland.dx.dataset.Column column70 = new com.borland.dx.dataset.Column();

    column70.setPickList(new com.borland.dx.dataset.PickListDescriptor(
        lineDataSetStore,
        new String[] {"SPEC_ID"},
        new String[] {"SPEC_NAME"},
        new String[] {"SPEC_ID"}, "SPEC_NAME", true));
    column70.setModel("SPEC.SPEC_NAME");
    column70.setEditable(false);

    com.borland.dx.dataset.Column column71 = new com.borland.dx.dataset.Column();

    column71.setModel("PRODUCT.EDITION");
    column71.setVisible(0);

    com.borland.dx.dataset.Column column72 = new com.borland.dx.dataset.Column();

    column72.setModel("SYS_CODE_DESC.EDITION_DESC");
    column72.setEditable(false);
    column72.setPickList(new com.borland.dx.dataset.PickListDescriptor(
        editionCodeSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"}, new String[] {"EDITION"},
        "DESCRIPTION", true));

    com.borland.dx.dataset.Column column73 = new com.borland.dx.dataset.Column();

    column73.setVisible(0);
    column73.setModel("PSO_DTL.LINE_NUM");

    com.borland.dx.dataset.Column column74 = new com.borland.dx.dataset.Column();

    column74.setModel("PSO_DTL.ROW_NUM");
    column74.setVisible(0);

    com.borland.dx.dataset.Column column75 = new com.borland.dx.dataset.Column();

    // Price and quantity columns carry the listeners that keep prices and amounts consistent.
    column75.addColumnChangeListener(new
                                     DetailDataSetUnitPriceColumnChangeListener());
    column75.setModel("PSO_DTL.UNIT_PRICE");

    com.borland.dx.dataset.Column column76 = new com.borland.dx.dataset.Column();

    column76.addColumnChangeListener(new
                                     DetailDataSetDiscRateColumnChangeListener());
    column76.setModel("PSO_DTL.DISC_RATE");

    com.borland.dx.dataset.Column column77 = new com.borland.dx.dataset.Column();

    column77.addColumnChangeListener(new
                                     DetailDataSetFnlPriceColumnChangeListener());
    column77.setModel("PSO_DTL.FNL_PRICE");

    com.borland.dx.dataset.Column column78 = new com.borland.dx.dataset.Column();

    column78.addColumnChangeListener(new
                                     DetailDataSetTaxRateColumnChangeListener());
    column78.setModel("PSO_DTL.TAX_RATE");

    com.borland.dx.dataset.Column column79 = new com.borland.dx.dataset.Column();

    column79.addColumnChangeListener(new
                                     DetailDataSetMkUnitPriceColumnChangeListener());
    column79.setModel("PSO_DTL.MK_UNIT_PRICE");

    com.borland.dx.dataset.Column column80 = new com.borland.dx.dataset.Column();

    column80.addColumnChangeListener(new DetailDataSetQtyColumnChangeListener());
    column80.setModel("PSO_DTL.QTY");

    com.borland.dx.dataset.Column column81 = new com.borland.dx.dataset.Column();

    // Amounts are computed by recalcAmounts, so they cannot be typed.
    column81.setModel("PSO_DTL.VAL");
    column81.setEditable(false);

    com.borland.dx.dataset.Column column82 = new com.borland.dx.dataset.Column();

    column82.setModel("PSO_DTL.TAX");
    column82.setEditable(false);

    com.borland.dx.dataset.Column column83 = new com.borland.dx.dataset.Column();

    column83.setModel("PSO_DTL.MKV");
    column83.setEditable(false);

    com.borland.dx.dataset.Column column84 = new com.borland.dx.dataset.Column();

    // Delivered and received quantities and amounts come from the server and cannot be typed.
    column84.setEditable(false);
    column84.setModel("PSO_DTL.DELIV_QTY");

    com.borland.dx.dataset.Column column85 = new com.borland.dx.dataset.Column();

    column85.setEditable(false);
    column85.setModel("PSO_DTL.DELIV_VAL");

    com.borland.dx.dataset.Column column86 = new com.borland.dx.dataset.Column();

    column86.setEditable(false);
    column86.setModel("PSO_DTL.DELIV_TAX");

    com.borland.dx.dataset.Column column87 = new com.borland.dx.dataset.Column();

    column87.setEditable(false);
    column87.setModel("PSO_DTL.DELIV_MKV");

    com.borland.dx.dataset.Column column88 = new com.borland.dx.dataset.Column();

    column88.setEditable(false);
    column88.setModel("PSO_DTL.RCV_QTY");

    com.borland.dx.dataset.Column column89 = new com.borland.dx.dataset.Column();

    column89.setEditable(false);
    column89.setModel("PSO_DTL.RCV_VAL");

    com.borland.dx.dataset.Column column90 = new com.borland.dx.dataset.Column();

    column90.setEditable(false);
    column90.setModel("PSO_DTL.RCV_TAX");

    com.borland.dx.dataset.Column column91 = new com.borland.dx.dataset.Column();

    column91.setEditable(false);
    column91.setModel("PSO_DTL.RCV_MKV");

    com.borland.dx.dataset.Column column92 = new com.borland.dx.dataset.Column();

    column92.setModel("PSO_DTL.REMARKS");

    com.borland.dx.dataset.Column column93 = new com.borland.dx.dataset.Column();

    column93.setVisible(0);
    // MAX_LINE_NUM and MAX_ROW_NUM are aggregate maximums that validateDetail adds 1 to.
    column93.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "LINE_NUM",
        new com.borland.dx.dataset.MaxAggOperator()));
    column93.setCalcType(2);
    column93.setScale(0);
    column93.setPrecision(6);
    column93.setDataType(Variant.BIGDECIMAL);
    column93.setColumnName("MAX_LINE_NUM");

    com.borland.dx.dataset.Column column94 = new com.borland.dx.dataset.Column();

    column94.setVisible(0);
    column94.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "ROW_NUM",
        new com.borland.dx.dataset.MaxAggOperator()));
    column94.setCalcType(2);
    column94.setScale(0);
    column94.setPrecision(6);
    column94.setDataType(Variant.BIGDECIMAL);
    column94.setColumnName("MAX_ROW_NUM");

    com.borland.dx.dataset.Column column95 = new com.borland.dx.dataset.Column();

    // VAL_SUM, QTY_SUM, TAX_SUM and MKV_SUM feed the product summary labels.
    column95.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "VAL",
        new com.borland.dx.dataset.SumAggOperator()));
    column95.setCalcType(2);
    column95.setModel("PSO_DTL.VAL");
    column95.setColumnName("VAL_SUM");

    com.borland.dx.dataset.Column column96 = new com.borland.dx.dataset.Column();

    column96.setModel("PSO_DTL.QTY");
    column96.setColumnName("QTY_SUM");
    column96.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "QTY",
        new com.borland.dx.dataset.SumAggOperator()));
    column96.setCalcType(2);

    com.borland.dx.dataset.Column column97 = new com.borland.dx.dataset.Column();

    column97.setModel("PSO_DTL.TAX");
    column97.setColumnName("TAX_SUM");
    column97.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "TAX",
        new com.borland.dx.dataset.SumAggOperator()));
    column97.setCalcType(2);

    com.borland.dx.dataset.Column column98 = new com.borland.dx.dataset.Column();

    column98.setModel("PSO_DTL.MKV");
    column98.setColumnName("MKV_SUM");
    column98.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "MKV",
        new com.borland.dx.dataset.SumAggOperator()));
    column98.setCalcType(2);

    detailDataSet.setColumns(new com.borland.dx.dataset.Column[] {
                             prodId, column58, column59, column60, column61,
                             column62, column63, column64, column65, column66,
                             column67, column68, column69, column70, column71,
                             column72, column73, column74, column75, column76,
                             column77, column78, column79, column80, column81,
                             column82, column83, column84, column85, column87,
                             column86, column88, column89, column91, column90,
                             column93, column94, column92, column95, column96,
                             column97, column98});
    detailDataSet.open();
    // Product info follows navigation in the flat view.
    detailDataSet.addNavigationListener(new DetailDataSetNavigationListener());
    // Box line columns follow.
    bxiDataSet = new StorageDataSet();

    com.borland.dx.dataset.Column column99 = new com.borland.dx.dataset.Column();

    column99.setVisible(0);
    column99.setModel("PRODUCT.PROD_ID");

    com.borland.dx.dataset.Column column100 = new com.borland.dx.dataset.Column();

    // The box set's code columns reuse the product line validators through the delegating
    // listeners.
    column100.addColumnChangeListener(new
                                      BxiDataSetProdCodeColumnChangeListener());
    column100.setCustomEditable(true);
    column100.setModel("PRODUCT.PROD_CODE");

    com.borland.dx.dataset.Column column101 = new com.borland.dx.dataset.Column();

    column101.setVisible(0);
    column101.setModel("PSO_BXI.PROD_CLS_ID");

    com.borland.dx.dataset.Column column102 = new com.borland.dx.dataset.Column();

    column102.addColumnCustomEditListener(new
                                          BxiDataSetProdClsCodeColumnCustomEditListener());
    column102.addColumnChangeListener(new
                                      BxiDataSetProdClsCodeColumnChangeListener());
    column102.setCustomEditable(true);
    column102.setModel("PROD_CLS.PROD_CLS_CODE");

    com.borland.dx.dataset.Column column103 = new com.borland.dx.dataset.Column();

    column103.setEditable(false);
    column103.setModel("PROD_CLS.PROD_NAME");

    com.borland.dx.dataset.Column column104 = new com.borland.dx.dataset.Column();

    column104.setVisible(0);
    column104.setModel("PROD_CLS.SPEC_GRP_ID");

    com.borland.dx.dataset.Column column105 = new com.borland.dx.dataset.Column();

    column105.setVisible(0);
    column105.setModel("PROD_CLS.QTY_DIGIT");

    com.borland.dx.dataset.Column column106 = new com.borland.dx.dataset.Column();

    // COLOR_ID on boxes is checked by the same rules as on product lines.
    column106.addColumnChangeListener(new BxiDataSetColorIdColumnChangeListener());
    column106.setModel("PRODUCT.COLOR_ID");
    column106.setVisible(0);

    com.borland.dx.dataset.Column column107 = new com.borland.dx.dataset.Column();

    column107.setCustomEditable(true);
    column107.addColumnCustomEditListener(new
                                          BxiDataSetColorCodeColumnCustomEditListener());

    column107.setPickList(new com.borland.dx.dataset.PickListDescriptor(
        classDataSet,
        new String[] {"COLOR_ID"},
        new String[] {"COLOR_CODE"},
        new String[] {"COLOR_ID"}, "COLOR_CODE", true));
    column107.setDataType(Variant.STRING);
    column107.setModel("COLOR.COLOR_CODE");

    com.borland.dx.dataset.Column column108 = new com.borland.dx.dataset.Column();

    column108.setPickList(new com.borland.dx.dataset.PickListDescriptor(
        classDataSet,
        new String[] {"COLOR_ID"},
        new String[] {"COLOR_NAME"},
        new String[] {"COLOR_ID"}, "COLOR_NAME", true));
    column108.setModel("COLOR.COLOR_NAME");
    column108.setEditable(false);

    com.borland.dx.dataset.Column column109 = new com.borland.dx.dataset.Column();

    column109.setModel("PROD_CLS.EDITION");
    column109.setVisible(0);

    com.borland.dx.dataset.Column column110 = new com.borland.dx.dataset.Column();

    column110.setModel("SYS_CODE_DESC.EDITION_DESC");
    column110.setEditable(false);
    column110.setPickList(new com.borland.dx.dataset.PickListDescriptor(
        editionCodeSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"}, new String[] {"EDITION"},
        "DESCRIPTION", true));

    com.borland.dx.dataset.Column column111 = new com.borland.dx.dataset.Column();

    // EGN_STR stores a box's quantities per spec.
    column111.setVisible(0);
    column111.setModel("PSO_BXI.EGN_STR");

    com.borland.dx.dataset.Column column112 = new com.borland.dx.dataset.Column();

    column112.setVisible(0);
    column112.setModel("PSO_BXI.LINE_NUM");

    com.borland.dx.dataset.Column column113 = new com.borland.dx.dataset.Column();

    column113.addColumnChangeListener(new
                                      BxiDataSetMkUnitPriceColumnChangeListener());
    column113.setModel("PSO_DTL.MK_UNIT_PRICE");

    com.borland.dx.dataset.Column column114 = new com.borland.dx.dataset.Column();

    column114.setVisible(0);
    // SAT_ID is the assortment id, or Global.UNKNOWN_ID for a bulk box.
    column114.setModel("PSO_BXI.SAT_ID");

    com.borland.dx.dataset.Column column115 = new com.borland.dx.dataset.Column();

    column115.setModel("SAT.SAT_NUM");

    com.borland.dx.dataset.Column column116 = new com.borland.dx.dataset.Column();

    column116.setModel("SAT.SAT_NAME");
    column116.setPickList(new com.borland.dx.dataset.PickListDescriptor(
        bxiDataSet2,
        new String[] {"SAT_ID"},
        new String[] {"SAT_NAME"}, new String[] {"SAT_ID"},
        "SAT_NAME", true));
    column116.setEditable(false);
    column116.setVisible(0);

    com.borland.dx.dataset.Column columnSpec_1 = new com.borland.dx.dataset.
        Column();

    // The bulk spec columns reuse the SPEC models under BLK_ names.
    columnSpec_1.setModel("SPEC.SPEC_ID");
    columnSpec_1.setColumnName("BLK_SPEC_ID");
    columnSpec_1.setVisible(0);

    com.borland.dx.dataset.Column columnSpec_2 = new com.borland.dx.dataset.
        Column();

    columnSpec_2.setModel("SPEC.SPEC_NUM");
    columnSpec_2.setColumnName("BLK_SPEC_NUM");
    columnSpec_2.setCustomEditable(true);
    columnSpec_2.addColumnCustomEditListener(new
        BxiDataSetBlkSpecNumColumnCustomEditListener());
    columnSpec_2.setVisible(0);

    com.borland.dx.dataset.Column columnSpec_3 = new com.borland.dx.dataset.
        Column();

    columnSpec_3.setModel("SPEC.SPEC_NAME");
    columnSpec_3.setColumnName("BLK_SPEC_NAME");
    columnSpec_3.setEditable(false);
    // The bulk spec name is looked up from BLK_SPEC_ID.
    columnSpec_3.setPickList(new com.borland.dx.dataset.PickListDescriptor(
        lineDataSetStore,
        new String[] {"SPEC_ID"},
        new String[] {"SPEC_NAME"},
        new String[] {"BLK_SPEC_ID"}, "SPEC_NAME", true));
    columnSpec_3.setVisible(0);

    com.borland.dx.dataset.Column column117 = new com.borland.dx.dataset.Column();

    column117.setEditable(false);
    column117.setModel("BXI_UNIT.BXI_UNIT_CODE");

    com.borland.dx.dataset.Column column118 = new com.borland.dx.dataset.Column();

    column118.setEditable(false);
    column118.setModel("BXI_UNIT.BXI_UNIT_NAME");

    com.borland.dx.dataset.Column column119 = new com.borland.dx.dataset.Column();

    column119.setVisible(0);
    // UNIT_QTY is set in validateDetail to the pieces per box.
    column119.setModel("PSO_BXI.UNIT_QTY");

    com.borland.dx.dataset.Column column120 = new com.borland.dx.dataset.Column();

    // BOX is the box count, checked by the box listener.
    column120.setModel("PSO_BXI.BOX");
    column120.addColumnChangeListener(new
                                      BxiDataSetBoxColumnChangeListener());

    com.borland.dx.dataset.Column column121 = new com.borland.dx.dataset.Column();

    // BOX_QTY and BOX_VAL are filled by the calc listener that prepared adds.
    column121.setModel("PSO_DTL.QTY");
    column121.setColumnName("BOX_QTY");
    column121.setEditable(false);
    column121.setCalcType(1);

    com.borland.dx.dataset.Column column122 = new com.borland.dx.dataset.Column();

    column122.setModel("PSO_DTL.VAL");
    column122.setColumnName("BOX_VAL");
    column122.setEditable(false);
    column122.setCalcType(1);

    com.borland.dx.dataset.Column column123 = new com.borland.dx.dataset.Column();

    column123.setVisible(0);
    column123.setModel("PRODUCT.SPEC_ID");

    com.borland.dx.dataset.Column column124 = new com.borland.dx.dataset.Column();

    column124.setPickList(new com.borland.dx.dataset.PickListDescriptor(
        lineDataSetStore,
        new String[] {"SPEC_ID"},
        new String[] {"SPEC_NUM"},
        new String[] {"SPEC_ID"}, "SPEC_NUM", true));
    column124.setWidth(6);
    column124.setVisible(0);
    column124.setModel("SPEC.SPEC_NUM");

    com.borland.dx.dataset.Column column125 = new com.borland.dx.dataset.Column();

    // QTY holds the spec quantity, spread per spec in the view.
    column125.addColumnChangeListener(new BxiDataSetQtyColumnChangeListener());
    column125.setModel("EGN_TBL_DTL.QTY");

    com.borland.dx.dataset.Column column126 = new com.borland.dx.dataset.Column();

    column126.setEditable(false);
    column126.setModel("PSO_DTL.VAL");

    com.borland.dx.dataset.Column column127 = new com.borland.dx.dataset.Column();

    column127.addColumnChangeListener(new
                                      BxiDataSetUnitPriceColumnChangeListener());
    column127.setModel("PSO_DTL.UNIT_PRICE");

    com.borland.dx.dataset.Column column128 = new com.borland.dx.dataset.Column();

    column128.addColumnChangeListener(new
                                      BxiDataSetDiscRateColumnChangeListener());
    column128.setModel("PSO_DTL.DISC_RATE");

    com.borland.dx.dataset.Column column129 = new com.borland.dx.dataset.Column();

    column129.addColumnChangeListener(new
                                      BxiDataSetFnlPriceColumnChangeListener());
    column129.setModel("PSO_DTL.FNL_PRICE");

    com.borland.dx.dataset.Column column130 = new com.borland.dx.dataset.Column();

    column130.setVisible(0);
    column130.setModel("PSO_DTL.TAX");

    com.borland.dx.dataset.Column column131 = new com.borland.dx.dataset.Column();

    column131.setEditable(false);
    column131.setVisible(0);
    column131.setModel("PSO_DTL.MKV");

    com.borland.dx.dataset.Column column132 = new com.borland.dx.dataset.Column();

    column132.addColumnChangeListener(new
                                      BxiDataSetTaxRateColumnChangeListener());
    column132.setModel("PSO_DTL.TAX_RATE");

    com.borland.dx.dataset.Column column133 = new com.borland.dx.dataset.Column();

    column133.setEditable(false);
    column133.setModel("PSO_BXI.DELIV_BOX");

    com.borland.dx.dataset.Column column134 = new com.borland.dx.dataset.Column();

    column134.setModel("PSO_DTL.DELIV_QTY");
    column134.setColumnName("DELIV_BOX_QTY");
    column134.setEditable(false);
    column134.setCalcType(1);

    com.borland.dx.dataset.Column column135 = new com.borland.dx.dataset.Column();

    column135.setModel("PSO_DTL.DELIV_VAL");
    column135.setColumnName("DELIV_BOX_VAL");
    column135.setEditable(false);
    column135.setCalcType(1);

    com.borland.dx.dataset.Column column136 = new com.borland.dx.dataset.Column();

    column136.setEditable(false);
    column136.setModel("PSO_BXI.RCV_BOX");

    com.borland.dx.dataset.Column column137 = new com.borland.dx.dataset.Column();

    column137.setModel("PSO_DTL.RCV_QTY");
    column137.setColumnName("RCV_BOX_QTY");
    column137.setEditable(false);
    column137.setCalcType(1);

    com.borland.dx.dataset.Column column138 = new com.borland.dx.dataset.Column();

    column138.setModel("PSO_DTL.RCV_VAL");
    column138.setColumnName("RCV_BOX_VAL");
    column138.setEditable(false);
    column138.setCalcType(1);

    com.borland.dx.dataset.Column column139 = new com.borland.dx.dataset.Column();

    column139.setModel("PSO_BXI.REMARKS");

    com.borland.dx.dataset.Column column140 = new com.borland.dx.dataset.Column();

    column140.setVisible(0);
    // MAX_LINE_NUM for boxes, used for new box line numbers.
    column140.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "LINE_NUM",
        new com.borland.dx.dataset.MaxAggOperator()));
    column140.setCalcType(2);
    column140.setScale(0);
    column140.setPrecision(6);
    column140.setDataType(Variant.BIGDECIMAL);
    column140.setColumnName("MAX_LINE_NUM");

    com.borland.dx.dataset.Column column141 = new com.borland.dx.dataset.Column();

    column141.setVisible(0);
    column141.setModel("PSO_BXI.BOX");
    column141.setColumnName("BOX_SUM");
    // BOX_SUM, BOX_QTY_SUM and BOX_VAL_SUM feed the box summary labels.
    column141.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "BOX",
        new com.borland.dx.dataset.SumAggOperator()));
    column141.setCalcType(2);

    com.borland.dx.dataset.Column column142 = new com.borland.dx.dataset.Column();

    column142.setVisible(0);
    column142.setModel("PSO_DTL.QTY");
    column142.setColumnName("BOX_QTY_SUM");
    column142.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "BOX_QTY",
        new com.borland.dx.dataset.SumAggOperator()));
    column142.setCalcType(2);

    com.borland.dx.dataset.Column column143 = new com.borland.dx.dataset.Column();

    column143.setVisible(0);
    column143.setModel("PSO_DTL.VAL");
    column143.setColumnName("BOX_VAL_SUM");
    column143.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "BOX_VAL",
        new com.borland.dx.dataset.SumAggOperator()));
    column143.setCalcType(2);

    // This order fixes the box set's column positions.
    bxiDataSet.setColumns(new com.borland.dx.dataset.Column[] {
                          column99, column100, column101, column102, column103,
                          column104, column105, column106, column107, column108,
                          column109, column110, column111, column112,
                          columnSpec_1, columnSpec_2, columnSpec_3, column117,
                          column118, column119, column127, column128, column129,
                          column132, column113, column114, column115, column116,
                          column123, column124, column125, column126, column130,
                          column131, column120, column121, column122, column133,
                          column134, column135, column136, column137, column138,
                          column139, column140, column141, column142, column143});
    bxiDataSet.open();
    this.setTitle(DataModel.getDefault().getCaption("PUO"));

    GridBagLayout gridBagLayout1 = new GridBagLayout();

    gridBagLayout1.rowHeights = new int[] {5, 0, 5};
    gridBagLayout1.columnWidths = new int[] {5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
    detailSummaryExtendedPanel.setLayout(gridBagLayout1);
    formFooterPanel.setLayout(new BorderLayout());
    formPane.setResizeWeight(0D);

    GridBagLayout gridBagLayout5 = new GridBagLayout();

    gridBagLayout5.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    gridBagLayout5.rowHeights = new int[] {0, 5, 0, 5, 0, 5};
    masterPanel.setLayout(gridBagLayout5);

    // Panel sizes are given in table rows.
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 10,
                                                 listTable.getRowHeight() * 10));
    detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight() *
        30, detailTable.getRowHeight() * 13));

    noteTitle = new JLabel();
    noteTitle.setText(DataModel.getDefault().getLabel("PUO.PUO_NUM"));
    masterPanel.add(noteTitle, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    // docNumberField and priceField are one read-only field for PUO_NUM.
    docNumberField = priceField = new JdbTextField();
    priceField.setDataSet(masterDataSet);
    priceField.setEditable(false);
    priceField.setColumnName("PUO_NUM");
    priceField.setColumns(8);
    masterPanel.add(priceField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    pucNumLabel = new JLabel();
    // The contract label is colored like a hyperlink; the contract field itself takes the
    // double-click.
    pucNumLabel.setForeground(SystemColor.activeCaption);
    pucNumLabel.setText(DataModel.getDefault().getLabel("PUC.PUC_NUM"));
    masterPanel.add(pucNumLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    notePanel = new JPanel();
    notePanel.setLayout(new BorderLayout());
    masterPanel.add(notePanel, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    pucNumField = new JdbTextField();
    pucNumField.setColumns(8);
    pucNumField.setDataSet(masterDataSet);
    pucNumField.setColumnName("PUC_NUM");
    pucNumField.addMouseListener(new PscNumFieldMouseListener());
    notePanel.add(pucNumField);
    // The find button is bound to PUC_NUM like the field beside it.
    checkButton = new JdbButton();
    checkButton.setDataSet(masterDataSet);
    checkButton.setColumnName("PUC_NUM");
    checkButton.setMargin(new Insets(0, 0, 0, 0));
    checkButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource(
        "com/jalratro/workbench/resources/buttons/find.png")));
    notePanel.add(checkButton, java.awt.BorderLayout.EAST);
    docDateLabel = new JLabel();
    docDateLabel.setText(DataModel.getDefault().getLabel("PSO.DOC_DATE"));
    masterPanel.add(docDateLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    docDateField2 = new JdbTextField();
    docDateField2.setDataSet(masterDataSet);
    docDateField2.setColumnName("DOC_DATE");
    docDateField2.setEditable(false);
    docDateField2.setColumns(8);
    masterPanel.add(docDateField2, new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    // contactField shows the vendor number and remarkField the vendor name, both read-only.
    contactLabel = new JLabel();
    contactLabel.setText(DataModel.getDefault().getLabel("VENDER.VENDER_NUM"));
    masterPanel.add(contactLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    contactField = new JdbTextField();
    contactField.setColumns(8);
    contactField.setDataSet(masterDataSet);
    contactField.setColumnName("VENDER_NUM");
    contactField.setEditable(false);
    masterPanel.add(contactField, new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    remarkLabel = new JLabel();
    remarkLabel.setText(DataModel.getDefault().getLabel("VENDER.VENDER_NAME"));
    masterPanel.add(remarkLabel, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    remarkField = new JdbTextField();
    remarkField.setColumns(24);
    remarkField.setDataSet(masterDataSet);
    remarkField.setColumnName("VENDER_NAME");
    remarkField.setEditable(false);
    masterPanel.add(remarkField, new GridBagConstraints(5, 2, 4, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    // discountLabel and rcvWarehNumLabel are one label; showRowStatus colors it when a receiving
    // warehouse is required.
    discountLabel = rcvWarehNumLabel = new JLabel();
    rcvWarehNumLabel.setText(DataModel.getDefault().getLabel(
        "RCV_WAREH.RCV_WAREH_NUM"));
    masterPanel.add(rcvWarehNumLabel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    rcvWarehPanel = new JPanel();
    rcvWarehPanel.setLayout(new BorderLayout());
    masterPanel.add(rcvWarehPanel, new GridBagConstraints(2, 4, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    rcvWarehNumField = new JdbTextField();
    rcvWarehNumField.setColumns(8);
    rcvWarehNumField.setDataSet(masterDataSet);
    rcvWarehNumField.setColumnName("RCV_WAREH_NUM");
    rcvWarehPanel.add(rcvWarehNumField);
    rcvWarehFindButton = new JdbButton();
    rcvWarehFindButton.setDataSet(masterDataSet);
    rcvWarehFindButton.setColumnName("RCV_WAREH_NUM");
    rcvWarehFindButton.setMargin(new Insets(0, 0, 0, 0));
    rcvWarehFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().
        getResource("com/jalratro/workbench/resources/buttons/find.png")));
    rcvWarehPanel.add(rcvWarehFindButton, java.awt.BorderLayout.EAST);
    rcvWarehNameLabel = new JLabel();
    rcvWarehNameLabel.setText(DataModel.getDefault().getLabel(
        "RCV_WAREH.RCV_WAREH_NAME"));
    masterPanel.add(rcvWarehNameLabel, new GridBagConstraints(4, 4, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    rcvWarehNameField = new JdbTextField();
    rcvWarehNameField.setColumns(24);
    rcvWarehNameField.setDataSet(masterDataSet);
    rcvWarehNameField.setColumnName("RCV_WAREH_NAME");
    rcvWarehNameField.setEditable(false);
    masterPanel.add(rcvWarehNameField, new GridBagConstraints(5, 4, 4, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    detailTtlQtyLabel = new JLabel();
    detailTtlQtyLabel.setText(DataModel.getDefault().getLabel("PSO.TTL_QTY"));
    detailSummaryExtendedPanel.add(detailTtlQtyLabel,
                                   new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    // boxSumLabel shows QTY_SUM of the product lines.
    boxSumLabel = new JdbLabel();
    boxSumLabel.setDataSet(detailDataSet);
    boxSumLabel.setColumnName("QTY_SUM");
    detailSummaryExtendedPanel.add(boxSumLabel, new GridBagConstraints(2, 1, 1, 1,
        0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    detailTtlValLabel = new JLabel();
    detailTtlValLabel.setText(DataModel.getDefault().getLabel("PSO.TTL_VAL"));
    detailSummaryExtendedPanel.add(detailTtlValLabel,
                                   new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    // detailTtlValValue and delivValueLabel are one label.
    detailTtlValValue = delivValueLabel = new JdbLabel();
    delivValueLabel.setDataSet(detailDataSet);
    delivValueLabel.setColumnName("VAL_SUM");
    detailSummaryExtendedPanel.add(delivValueLabel, new GridBagConstraints(5, 1, 1,
        1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    detailTtlTaxLabel = delivTaxLabel = new JLabel();
    delivTaxLabel.setText(DataModel.getDefault().getLabel("PSO.TTL_TAX"));
    detailSummaryExtendedPanel.add(delivTaxLabel,
                                   new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    detailTtlTaxValue = new JdbLabel();
    detailTtlTaxValue.setDataSet(detailDataSet);
    detailTtlTaxValue.setColumnName("TAX_SUM");
    detailSummaryExtendedPanel.add(detailTtlTaxValue,
                                   new GridBagConstraints(8, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    detailTtlMkvLabel = new JLabel();
    detailTtlMkvLabel.setText(DataModel.getDefault().getLabel("PSO.TTL_MKV"));
    detailSummaryExtendedPanel.add(detailTtlMkvLabel,
                                   new GridBagConstraints(10, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    detailTtlMkvValue = new JdbLabel();
    detailTtlMkvValue.setDataSet(detailDataSet);
    detailTtlMkvValue.setColumnName("MKV_SUM");
    detailSummaryExtendedPanel.add(detailTtlMkvValue,
                                   new GridBagConstraints(11, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    detailSummarySpacer = new JPanel();
    detailSummaryExtendedPanel.add(detailSummarySpacer, new GridBagConstraints(13,
        1, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
        new Insets(0, 0, 0, 0), 0, 0));
    // alternatePanel is the box tab, which showRowStatus enables or disables.
    alternatePanel = bxiTabPanel = new JPanel();
    bxiTabPanel.setLayout(new BorderLayout());
    detailPane.addTab(DataModel.getDefault().getCaption("BXI_INFO"), null,
                      bxiTabPanel, null);
    bxiToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption(
        "TOOL_BAR_OF"), DataModel.getDefault().getCaption("BXI")));
    bxiTabPanel.add(bxiToolBar, BorderLayout.NORTH);
    bxiNewButton = new JButton();
    // The toolbar buttons show icons only; setText("") removes the action captions.
    bxiNewButton.setAction(bxiNewAction);
    bxiNewButton.setText("");
    bxiToolBar.add(bxiNewButton);

    bxiFirstButton = new JButton();
    bxiFirstButton.setAction(bxiBatchAction);
    bxiFirstButton.setText("");
    bxiToolBar.add(bxiFirstButton);

    bxiDeleteButton = new JButton();
    bxiDeleteButton.setAction(bxiDeleteAction);
    bxiDeleteButton.setText("");
    bxiToolBar.add(bxiDeleteButton);

    bxiSecondButton2 = new JButton();
    bxiSecondButton2.setAction(bxiClearAction);
    bxiSecondButton2.setText("");
    bxiToolBar.add(bxiSecondButton2);

    bxiToolBar.addSeparator();

    // productBxiInputCheckBox and checkBox are one check box.
    productBxiInputCheckBox = checkBox = new JCheckBox();
    checkBox.addItemListener(new BxiAssisInputCheckItemListener());
    checkBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
    bxiToolBar.add(checkBox);

    bxiTableScrollPane = new TableScrollPane();
    bxiTabPanel.add(bxiTableScrollPane);
    detailTdDataSet = new TdDataSet();
    detailTdDataSet.addNavigationListener(new
                                          DetailTdDataSetNavigationListener());
    detailTdDataSet.addKeysValidateListener(new
        DetailTdDataSetTdKeysValidateListener());
    bxiJdbTable = new JdbTable();
    bxiJdbTable.setName("bxiTable");
    // tdDataSet and lineDataSet are one view object.
    tdDataSet = lineDataSet = new TdDataSet();
    // Listeners on the view handle prices, key lookups, row loading and storing.
    lineDataSet.addColumnChangeListener(new BxiTdDataSetColumnChangeListener());
    lineDataSet.addKeysValidateListener(new
                                        BxiTdDataSetTdKeysValidateListener());
    lineDataSet.addLoadRowListener(new BxiTdDataSetLoadRowListener());
    lineDataSet.addStoreListener(new BxiTdDataSetStoreListener());
    // The view spreads bxiDataSet's rows.
    lineDataSet.setDataSet(bxiDataSet);
    bxiTableScrollPane.setViewportView(bxiJdbTable);
    bxiTableScrollPane.setPreferredSize(new Dimension(bxiJdbTable.getRowHeight() *
        30, bxiJdbTable.getRowHeight() * 13));
    bxiJdbTable.setDataSet(lineDataSet);
    bxiSouthPanel = new JPanel();
    bxiSouthPanel.setLayout(new BorderLayout());
    bxiTabPanel.add(bxiSouthPanel, BorderLayout.SOUTH);
    bxiSummaryPanel = new JPanel();

    GridBagLayout gridBagLayout2 = new GridBagLayout();

    gridBagLayout2.rowHeights = new int[] {5, 0, 5};
    gridBagLayout2.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 5, 5, 5};
    bxiSummaryPanel.setLayout(gridBagLayout2);
    bxiSouthPanel.add(bxiSummaryPanel, java.awt.BorderLayout.WEST);
    bxiTtlBoxLabel = new JLabel();
    bxiSummaryPanel.add(bxiTtlBoxLabel,
                        new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    bxiTtlBoxLabel.setText(DataModel.getDefault().getLabel("PSO.TTL_BOX"));
    boxQtySumLabel2 = new JdbLabel();
    boxQtySumLabel2.setDataSet(lineDataSet);
    bxiSummaryPanel.add(boxQtySumLabel2,
                        new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    boxQtySumLabel2.setText("0");
    bxiTtlQtyLabel = new JLabel();
    bxiTtlQtyLabel.setText(DataModel.getDefault().getLabel("PSO.TTL_QTY"));
    bxiSummaryPanel.add(bxiTtlQtyLabel,
                        new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    boxQtySumLabel = new JdbLabel();
    boxQtySumLabel.setDataSet(lineDataSet);
    bxiSummaryPanel.add(boxQtySumLabel, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    boxQtySumLabel.setText("0");
    boxValSumLabel = new JLabel();
    boxValSumLabel.setText(DataModel.getDefault().getLabel("PSO.TTL_VAL"));
    bxiSummaryPanel.add(boxValSumLabel,
                        new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    boxValSumLabel2 = new JdbLabel();
    boxValSumLabel2.setDataSet(lineDataSet);
    bxiSummaryPanel.add(boxValSumLabel2,
                        new GridBagConstraints(8, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    boxValSumLabel2.setText("0");
    infoLabel = new JLabel();
    bxiSummaryPanel.add(infoLabel,
                        new GridBagConstraints(10, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    infoLabel.setText(DataModel.getDefault().getLabel("PSO.TTL_DELIV_BOX"));
    quantityValue = new JdbLabel();
    quantityValue.setDataSet(masterDataSet);
    // Delivered and received box totals come from the master set.
    quantityValue.setColumnName("TTL_DELIV_BOX");
    bxiSummaryPanel.add(quantityValue,
                        new GridBagConstraints(11, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    quantityValue.setText("0");
    bxiTtlRcvBoxLabel = new JLabel();
    bxiTtlRcvBoxLabel.setText(DataModel.getDefault().getLabel("PSO.TTL_RCV_BOX"));
    bxiSummaryPanel.add(bxiTtlRcvBoxLabel,
                        new GridBagConstraints(13, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    bxiTtlRcvBoxValue = new JdbLabel();
    bxiTtlRcvBoxValue.setDataSet(masterDataSet);
    bxiTtlRcvBoxValue.setColumnName("TTL_RCV_BOX");
    bxiTtlRcvBoxValue.setText("0");
    bxiSummaryPanel.add(bxiTtlRcvBoxValue,
                        new GridBagConstraints(14, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    lineCountPanel = new JPanel();

    GridBagLayout gridBagLayout3 = new GridBagLayout();

    gridBagLayout3.rowHeights = new int[] {5, 0, 5};
    gridBagLayout3.columnWidths = new int[] {5, 0, 0, 5};
    lineCountPanel.setLayout(gridBagLayout3);
    bxiSouthPanel.add(lineCountPanel, java.awt.BorderLayout.EAST);
    taxNoLabel = new JLabel();
    taxNoLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
    lineCountPanel.add(taxNoLabel,
                       new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    // bxiRowCountLabel and caLabel are one label; the base frame keeps it updated as the box
    // view's row count.
    bxiRowCountLabel = caLabel = new JLabel();
    caLabel.setText("0");
    lineCountPanel.add(caLabel,
                       new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));

    detailToolBar.addSeparator();

    detailAssisInfoCheckBox = new JCheckBox();
    detailAssisInfoCheckBox.addItemListener(new
                                            DetailAssisInfoCheckItemListener());
    detailAssisInfoCheckBox.setText(DataModel.getDefault().getCaption(
        "ASSISTANCE_INFO"));
    detailToolBar.add(detailAssisInfoCheckBox);

    // productInputCheckBox and colorCheckBox are one check box.
    productInputCheckBox = colorCheckBox = new JCheckBox();
    colorCheckBox.addItemListener(new DetailAssisInputCheckItemListener());
    colorCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
    detailToolBar.add(colorCheckBox);

    detailCheckBox = new JCheckBox();
    detailCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
    // An action listener, not an item listener, so the revert inside it does not call it again.
    detailCheckBox.addActionListener(new DetailSpreadedCheckActionListener());
    detailToolBar.add(detailCheckBox);

    basicInfoPanel = new JPanel();

    GridBagLayout gridBagLayout6 = new GridBagLayout();

    gridBagLayout6.rowHeights = new int[] {5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0,
        5, 0, 5, 0, 5};
    gridBagLayout6.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    basicInfoPanel.setLayout(gridBagLayout6);
    detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null,
                      basicInfoPanel, null);
    // delivWarehLabel and bankLabel are one label; showRowStatus colors it when a delivering
    // warehouse is required.
    delivWarehLabel = bankLabel = new JLabel();
    bankLabel.setText(DataModel.getDefault().getLabel(
        "DELIV_WAREH.DELIV_WAREH_NUM"));
    basicInfoPanel.add(bankLabel,
                       new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    delivWarehPanel = new JPanel();
    delivWarehPanel.setLayout(new BorderLayout());
    basicInfoPanel.add(delivWarehPanel, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    delivWarehField = new JdbTextField();
    delivWarehField.setColumns(8);
    delivWarehField.setDataSet(masterDataSet);
    delivWarehField.setColumnName("DELIV_WAREH_NUM");
    delivWarehPanel.add(delivWarehField);
    delivWarehFindButton = new JdbButton();
    delivWarehFindButton.setDataSet(masterDataSet);
    delivWarehFindButton.setColumnName("DELIV_WAREH_NUM");
    delivWarehFindButton.setMargin(new Insets(0, 0, 0, 0));
    delivWarehFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().
        getResource("com/jalratro/workbench/resources/buttons/find.png")));
    delivWarehPanel.add(delivWarehFindButton, java.awt.BorderLayout.EAST);
    delivWarehNameLabel = new JLabel();
    delivWarehNameLabel.setText(DataModel.getDefault().getLabel(
        "DELIV_WAREH.DELIV_WAREH_NAME"));
    basicInfoPanel.add(delivWarehNameLabel,
                       new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    delivWarehNameField = new JdbTextField();
    delivWarehNameField.setDataSet(masterDataSet);
    delivWarehNameField.setColumnName("DELIV_WAREH_NAME");
    delivWarehNameField.setEditable(false);
    basicInfoPanel.add(delivWarehNameField,
                       new GridBagConstraints(5, 1, 4, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    creatorLabel = new JLabel();
    creatorLabel.setText(DataModel.getDefault().getLabel("PSO.TTL_QTY"));
    basicInfoPanel.add(creatorLabel,
                       new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    creatorField = new JdbTextField();
    creatorField.setColumns(8);
    creatorField.setEditable(false);
    creatorField.setDataSet(masterDataSet);
    creatorField.setColumnName("TTL_QTY");
    basicInfoPanel.add(creatorField,
                       new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    docStatusLabel = new JLabel();
    docStatusLabel.setText(DataModel.getDefault().getLabel("PSO.TTL_BOX"));
    basicInfoPanel.add(docStatusLabel,
                       new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    ttlBoxField = new JdbTextField();
    ttlBoxField.setEditable(false);
    ttlBoxField.setColumns(8);
    ttlBoxField.setDataSet(masterDataSet);
    ttlBoxField.setColumnName("TTL_BOX");
    basicInfoPanel.add(ttlBoxField,
                       new GridBagConstraints(5, 3, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    sumLabel = new JLabel();
    sumLabel.setText(DataModel.getDefault().getLabel("PSO.TTL_VAL"));
    basicInfoPanel.add(sumLabel,
                       new GridBagConstraints(7, 3, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    // ttlValField, ttlTaxField and ttlMkvField are the fields that prepared unbinds when prices
    // are hidden.
    ttlValField = amountValue = new JdbTextField();
    amountValue.setColumns(8);
    amountValue.setEditable(false);
    amountValue.setDataSet(masterDataSet);
    amountValue.setColumnName("TTL_VAL");
    basicInfoPanel.add(amountValue, new GridBagConstraints(8, 3, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    ttlTaxLabel = new JLabel();
    ttlTaxLabel.setText(DataModel.getDefault().getLabel("PSO.TTL_TAX"));
    basicInfoPanel.add(ttlTaxLabel,
                       new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    ttlTaxField = docNoField = new JdbTextField();
    docNoField.setColumns(8);
    docNoField.setEditable(false);
    docNoField.setDataSet(masterDataSet);
    docNoField.setColumnName("TTL_TAX");
    basicInfoPanel.add(docNoField,
                       new GridBagConstraints(2, 5, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    docTypeLabel = new JLabel();
    docTypeLabel.setText(DataModel.getDefault().getLabel("PSO.TTL_MKV"));
    basicInfoPanel.add(docTypeLabel,
                       new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    ttlMkvField = docTypeField = new JdbTextField();
    docTypeField.setColumns(8);
    docTypeField.setEditable(false);
    docTypeField.setDataSet(masterDataSet);
    docTypeField.setColumnName("TTL_MKV");
    basicInfoPanel.add(docTypeField,
                       new GridBagConstraints(5, 5, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    orderNoLabel = new JLabel();
    orderNoLabel.setText(DataModel.getDefault().getLabel("PSO.TTL_DELIV_QTY"));
    basicInfoPanel.add(orderNoLabel,
                       new GridBagConstraints(7, 5, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    orderNoField = new JdbTextField();
    orderNoField.setColumns(8);
    orderNoField.setEditable(false);
    orderNoField.setDataSet(masterDataSet);
    orderNoField.setColumnName("TTL_DELIV_QTY");
    basicInfoPanel.add(orderNoField, new GridBagConstraints(8, 5, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    pucNumLabel2 = new JLabel();
    pucNumLabel2.setText(DataModel.getDefault().getLabel("PSO.TTL_DELIV_BOX"));
    basicInfoPanel.add(pucNumLabel2,
                       new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    accountField = new JdbTextField();
    accountField.setColumns(8);
    accountField.setEditable(false);
    accountField.setDataSet(masterDataSet);
    accountField.setColumnName("TTL_DELIV_BOX");
    basicInfoPanel.add(accountField, new GridBagConstraints(2, 7, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    delivTaxLabel2 = new JLabel();
    delivTaxLabel2.setText(DataModel.getDefault().getLabel("PSO.TTL_DELIV_VAL"));
    basicInfoPanel.add(delivTaxLabel2,
                       new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    delivValField = new JdbTextField();
    delivValField.setColumns(8);
    delivValField.setEditable(false);
    delivValField.setDataSet(masterDataSet);
    delivValField.setColumnName("TTL_DELIV_VAL");
    basicInfoPanel.add(delivValField, new GridBagConstraints(5, 7, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    delivTaxLabel3 = new JLabel();
    delivTaxLabel3.setText(DataModel.getDefault().getLabel("PSO.TTL_DELIV_TAX"));
    basicInfoPanel.add(delivTaxLabel3,
                       new GridBagConstraints(7, 7, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    delivTaxField = new JdbTextField();
    delivTaxField.setColumns(8);
    delivTaxField.setEditable(false);
    delivTaxField.setDataSet(masterDataSet);
    delivTaxField.setColumnName("TTL_DELIV_TAX");
    basicInfoPanel.add(delivTaxField, new GridBagConstraints(8, 7, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    departmentLabel = new JLabel();
    departmentLabel.setText(DataModel.getDefault().getLabel("PSO.TTL_DELIV_MKV"));
    basicInfoPanel.add(departmentLabel,
                       new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    delivMkvField = new JdbTextField();
    delivMkvField.setColumns(8);
    delivMkvField.setEditable(false);
    delivMkvField.setDataSet(masterDataSet);
    delivMkvField.setColumnName("TTL_DELIV_MKV");
    basicInfoPanel.add(delivMkvField, new GridBagConstraints(2, 9, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    buyerLabel = new JLabel();
    buyerLabel.setText(DataModel.getDefault().getLabel("PSO.TTL_RCV_QTY"));
    basicInfoPanel.add(buyerLabel,
                       new GridBagConstraints(4, 9, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    buyerField = new JdbTextField();
    buyerField.setColumns(8);
    buyerField.setEditable(false);
    buyerField.setDataSet(masterDataSet);
    buyerField.setColumnName("TTL_RCV_QTY");
    basicInfoPanel.add(buyerField, new GridBagConstraints(5, 9, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    ttlRcvBoxLabel = new JLabel();
    ttlRcvBoxLabel.setText(DataModel.getDefault().getLabel("PSO.TTL_RCV_BOX"));
    basicInfoPanel.add(ttlRcvBoxLabel,
                       new GridBagConstraints(7, 9, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    bankField = new JdbTextField();
    bankField.setColumns(8);
    bankField.setEditable(false);
    bankField.setDataSet(masterDataSet);
    bankField.setColumnName("TTL_RCV_BOX");
    basicInfoPanel.add(bankField, new GridBagConstraints(8, 9, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    currencyLabel = new JLabel();
    currencyLabel.setText(DataModel.getDefault().getLabel("PSO.TTL_RCV_VAL"));
    basicInfoPanel.add(currencyLabel,
                       new GridBagConstraints(1, 11, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    rcvValField = new JdbTextField();
    rcvValField.setColumns(8);
    rcvValField.setEditable(false);
    rcvValField.setDataSet(masterDataSet);
    rcvValField.setColumnName("TTL_RCV_VAL");
    basicInfoPanel.add(rcvValField, new GridBagConstraints(2, 11, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    signerLabel = new JLabel();
    signerLabel.setText(DataModel.getDefault().getLabel("PSO.TTL_RCV_TAX"));
    basicInfoPanel.add(signerLabel,
                       new GridBagConstraints(4, 11, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    rcvTaxField = new JdbTextField();
    rcvTaxField.setColumns(8);
    rcvTaxField.setEditable(false);
    rcvTaxField.setDataSet(masterDataSet);
    rcvTaxField.setColumnName("TTL_RCV_TAX");
    basicInfoPanel.add(rcvTaxField, new GridBagConstraints(5, 11, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    taxNoLabel2 = new JLabel();
    taxNoLabel2.setText(DataModel.getDefault().getLabel("PSO.TTL_RCV_MKV"));
    basicInfoPanel.add(taxNoLabel2,
                       new GridBagConstraints(7, 11, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    rcvMkvField = new JdbTextField();
    rcvMkvField.setColumns(8);
    rcvMkvField.setEditable(false);
    rcvMkvField.setDataSet(masterDataSet);
    rcvMkvField.setColumnName("TTL_RCV_MKV");
    basicInfoPanel.add(rcvMkvField, new GridBagConstraints(8, 11, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    reviewerLabel = new JLabel();
    reviewerLabel.setText(DataModel.getDefault().getLabel("PSO.OP_TIME"));
    basicInfoPanel.add(reviewerLabel,
                       new GridBagConstraints(1, 13, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    opTimeField = new JdbTextField();
    opTimeField.setColumns(8);
    opTimeField.setDataSet(masterDataSet);
    opTimeField.setColumnName("OP_TIME");
    opTimeField.setEditable(false);
    basicInfoPanel.add(opTimeField, new GridBagConstraints(2, 13, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    chkTimeLabel = new JLabel();
    chkTimeLabel.setText(DataModel.getDefault().getLabel("PUO.CHK_TIME"));
    basicInfoPanel.add(chkTimeLabel,
                       new GridBagConstraints(4, 13, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    chkTimeField = new JdbTextField();
    chkTimeField.setColumns(8);
    chkTimeField.setDataSet(masterDataSet);
    chkTimeField.setEditable(false);
    chkTimeField.setColumnName("CHK_TIME");
    basicInfoPanel.add(chkTimeField, new GridBagConstraints(5, 13, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    otherTabFillerPanel = new JPanel();
    basicInfoPanel.add(otherTabFillerPanel, new GridBagConstraints(1, 14, 8, 1, 0.0,
        1.0,
        GridBagConstraints.WEST, GridBagConstraints.BOTH,
        new Insets(0, 0, 0, 0), 0, 0));
    controlInfoPanel = new JPanel();

    GridBagLayout gridBagLayout7 = new GridBagLayout();

    gridBagLayout7.rowHeights = new int[] {5, 0, 5, 0, 5};
    gridBagLayout7.columnWidths = new int[] {5, 5, 0, 5, 5, 0, 5, 0, 5, 0, 5, 5};
    controlInfoPanel.setLayout(gridBagLayout7);
    detailPane.addTab(DataModel.getDefault().getCaption("CONTROL_INFO"), null,
                      controlInfoPanel, null);
    approvalLabel = new JLabel();
    approvalLabel.setText(DataModel.getDefault().getLabel("PSC.BXI_ENABLED"));
    controlInfoPanel.add(approvalLabel,
                         new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    bxiEnabledDescField = new JdbTextField();
    bxiEnabledDescField.setColumns(8);
    bxiEnabledDescField.setDataSet(masterDataSet);
    bxiEnabledDescField.setColumnName("BXI_ENABLED_DESC");
    bxiEnabledDescField.setEditable(false);
    controlInfoPanel.add(bxiEnabledDescField,
                         new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    bxiEnabledLabel = new JLabel();
    bxiEnabledLabel.setText(DataModel.getDefault().getLabel("PSO.PSO_NUM"));
    controlInfoPanel.add(bxiEnabledLabel,
                         new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    addressField = new JdbTextField();
    addressField.setDataSet(masterDataSet);
    addressField.setColumnName("PSO_NUM");
    addressField.setEditable(false);
    addressField.setColumns(8);
    controlInfoPanel.add(addressField,
                         new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    controlSpacerPanel = new JPanel();
    controlInfoPanel.add(controlSpacerPanel, new GridBagConstraints(6, 1, 3, 1, 1.0,
        0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    vdrInvdLabel = new JLabel();
    vdrInvdLabel.setText(DataModel.getDefault().getLabel("PSC.VDR_INVD"));
    controlInfoPanel.add(vdrInvdLabel,
                         new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    vdrInvdDescField = new JdbTextField();
    vdrInvdDescField.setEditable(false);
    vdrInvdDescField.setDataSet(masterDataSet);
    vdrInvdDescField.setColumnName("VDR_INVD_DESC");
    controlInfoPanel.add(vdrInvdDescField,
                         new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    approvalLabel2 = new JLabel();
    approvalLabel2.setText(DataModel.getDefault().getLabel("PSO.SLO_GEN"));
    controlInfoPanel.add(approvalLabel2,
                         new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    sloGenDescField = new JdbTextField();
    sloGenDescField.setEditable(false);
    sloGenDescField.setDataSet(masterDataSet);
    sloGenDescField.setColumnName("SLO_GEN_DESC");
    controlInfoPanel.add(sloGenDescField,
                         new GridBagConstraints(5, 3, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    vendorLabel = new JLabel();
    vendorLabel.setText(DataModel.getDefault().getLabel("PSO.PSO_KIND"));
    controlInfoPanel.add(vendorLabel,
                         new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    // psoKindComboBox and psoKindCombo are one combo for PSO_KIND_DESC.
    psoKindComboBox = psoKindCombo = new JdbComboBox();
    psoKindCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
    psoKindCombo.setDataSet(masterDataSet);
    psoKindCombo.setColumnName("PSO_KIND_DESC");
    controlInfoPanel.add(psoKindCombo, new GridBagConstraints(2, 5, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    psoKindSpacerPanel = new JPanel();
    controlInfoPanel.add(psoKindSpacerPanel, new GridBagConstraints(6, 5, 3, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    controlFillerPanel = new JPanel();
    controlInfoPanel.add(controlFillerPanel, new GridBagConstraints(1, 6, 10, 1, 1.0, 1.0,
        GridBagConstraints.CENTER, GridBagConstraints.BOTH,
        new Insets(0, 0, 0, 0), 0, 0));
    headerPanel = new JPanel();

    GridBagLayout gridBagLayout9 = new GridBagLayout();

    gridBagLayout9.rowHeights = new int[] {5, 0, 5, 5, 5, 5, 5, 5, 5};
    gridBagLayout9.columnWidths = new int[] {5, 0, 5, 5, 5, 5, 5, 5, 5, 5};
    headerPanel.setLayout(gridBagLayout9);
    detailPane.addTab(DataModel.getDefault().getCaption("OTHER_INFO"), null,
                      headerPanel, null);
    execPsoNumLabel = new JLabel();
    execPsoNumLabel.setText(DataModel.getDefault().getLabel(
        "PSO.EXEC_PSO_NUM"));
    headerPanel.add(execPsoNumLabel,
                    new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    execPsoNumField = new JdbTextField();
    execPsoNumField.setColumns(8);
    execPsoNumField.setDataSet(masterDataSet);
    execPsoNumField.setColumnName("EXEC_PSO_NUM");
    headerPanel.add(execPsoNumField, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    deliveryDateLabel = new JLabel();
    deliveryDateLabel.setText(DataModel.getDefault().getLabel(
        "PSO.ITMD_PSO_NUM"));
    headerPanel.add(deliveryDateLabel,
                    new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    deliveryDateField = new JdbTextField();
    deliveryDateField.setColumns(8);
    deliveryDateField.setDataSet(masterDataSet);
    deliveryDateField.setColumnName("ITMD_PSO_NUM");
    headerPanel.add(deliveryDateField,
                    new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    paddingLabel = new JLabel();
    paddingLabel.setText(DataModel.getDefault().getLabel("PSO.ST_PSO_NUM"));
    headerPanel.add(paddingLabel,
                    new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    warehouseField = new JdbTextField();
    warehouseField.setColumns(8);
    warehouseField.setDataSet(masterDataSet);
    warehouseField.setColumnName("ST_PSO_NUM");
    headerPanel.add(warehouseField, new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    companyLabel = new JLabel();
    companyLabel.setText(DataModel.getDefault().getLabel("PSO.END_PSO_NUM"));
    headerPanel.add(companyLabel,
                    new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    companyField = new JdbTextField();
    companyField.setColumns(8);
    companyField.setDataSet(masterDataSet);
    companyField.setColumnName("END_PSO_NUM");
    headerPanel.add(companyField, new GridBagConstraints(5, 3, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    delivMthdLabel = new JLabel();
    delivMthdLabel.setText(DataModel.getDefault().getLabel("PSO.DELIV_MTHD"));
    headerPanel.add(delivMthdLabel,
                    new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    currencyCombo = new JdbComboBox();
    currencyCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
    currencyCombo.setDataSet(masterDataSet);
    currencyCombo.setColumnName("DELIV_MTHD_DESC");
    headerPanel.add(currencyCombo, new GridBagConstraints(2, 5, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    currencyLabel2 = new JLabel();
    currencyLabel2.setText(DataModel.getDefault().getLabel("PSO.DELIV_PSTD"));
    headerPanel.add(currencyLabel2,
                    new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    currencyField = new JdbTextField();
    currencyField.setColumns(8);
    currencyField.setDataSet(masterDataSet);
    currencyField.setColumnName("DELIV_PSTD");
    headerPanel.add(currencyField, new GridBagConstraints(5, 5, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    footerFillerPanel2 = new JPanel();
    headerPanel.add(footerFillerPanel2, new GridBagConstraints(6, 1, 3, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    delivAddrLabel = new JLabel();
    delivAddrLabel.setText(DataModel.getDefault().getLabel("PSO.DELIV_ADDR"));
    headerPanel.add(delivAddrLabel,
                    new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    delivAddrField = new JdbTextField();
    delivAddrField.setColumns(32);
    delivAddrField.setDataSet(masterDataSet);
    delivAddrField.setColumnName("DELIV_ADDR");
    headerPanel.add(delivAddrField, new GridBagConstraints(2, 7, 7, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    otherTabFillerPanel2 = new JPanel();
    headerPanel.add(otherTabFillerPanel2, new GridBagConstraints(1, 8, 10, 1, 1.0,
        1.0,
        GridBagConstraints.WEST, GridBagConstraints.BOTH,
        new Insets(0, 0, 0, 0), 0, 0));

    checkPanel = new JPanel();
    checkPanel.setLayout(new BorderLayout());
    detailPane.addTab(DataModel.getDefault().getCaption("PSO.REMARKS"), null,
                      checkPanel, null);
    remarkScrollPane = new JScrollPane();
    checkPanel.add(remarkScrollPane);
    remarkArea = new JdbTextArea();
    remarkArea.setDataSet(masterDataSet);
    remarkArea.setColumnName("REMARKS");
    remarkScrollPane.setViewportView(remarkArea);
    footerInputHolder = new JPanel();
    footerInputHolder.setLayout(new BorderLayout());
    detailFooterPanel.add(footerInputHolder, BorderLayout.NORTH);
    // The info and input panels start hidden; their check boxes show them.
    pssInfoPanel = new PssInfoPanel();
    footerInputHolder.add(pssInfoPanel, BorderLayout.NORTH);
    pssInfoPanel.setVisible(false);
    productInputPanel = new ProductInputPanel();
    footerInputHolder.add(productInputPanel, BorderLayout.SOUTH);
    productInputPanel.setVisible(false);
    bxiInputPanel = new JPanel();
    bxiInputPanel.setLayout(new BorderLayout());
    bxiSouthPanel.add(bxiInputPanel, java.awt.BorderLayout.NORTH);
    productBxiInputPanel = new ProductBxiInputPanel();
    bxiInputPanel.add(productBxiInputPanel, java.awt.BorderLayout.SOUTH);
    productBxiInputPanel.setVisible(false);

    mainToolBarControlPaddingPanel.setLayout(new BorderLayout());

    caAssisInfoCheckBox = new JCheckBox();
    caAssisInfoCheckBox.addItemListener(new CaAssisInfoCheckItemListener());
    caAssisInfoCheckBox.setText(DataModel.getDefault().getCaption("CA"));
    mainToolBarControlPaddingPanel.add(caAssisInfoCheckBox,
                                       java.awt.BorderLayout.EAST);
    mainToolBarControlPanel.add(mainToolBarControlPaddingPanel,
                                new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.EAST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    // Menu order: confirm, redo; check, uncheck; suspend, resume; abolish; complete and restart
    // receive; contract import. The item field names do not match the actions set on them.
    confirmMenuItem = new JMenuItem();
    confirmMenuItem.setAction(confirmAction);
    extOpMenu.add(confirmMenuItem);

    completeReceiveMenuItem = new JMenuItem();
    completeReceiveMenuItem.setAction(redoAction);
    extOpMenu.add(completeReceiveMenuItem);

    extOpMenu.addSeparator();

    checkMenuItem = new JMenuItem();
    checkMenuItem.setAction(checkAction);
    extOpMenu.add(checkMenuItem);

    extOpMenuItem1 = new JMenuItem();
    extOpMenuItem1.setAction(uncheckAction);
    extOpMenu.add(extOpMenuItem1);

    extOpMenu.addSeparator();

    extOpMenuItem2 = new JMenuItem();
    extOpMenuItem2.setAction(suspendAction);
    extOpMenu.add(extOpMenuItem2);

    confirmMenuItem2 = new JMenuItem();
    confirmMenuItem2.setAction(resumeAction);
    extOpMenu.add(confirmMenuItem2);

    extOpMenu.addSeparator();

    extOpMenuItem4 = new JMenuItem();
    extOpMenuItem4.setAction(abolishAction);
    extOpMenu.add(extOpMenuItem4);

    extOpMenu.addSeparator();

    abolishMenuItem = new JMenuItem();
    abolishMenuItem.setAction(completeReceiveAction);
    extOpMenu.add(abolishMenuItem);

    checkMenuItem2 = new JMenuItem();
    checkMenuItem2.setAction(restartReceiveAction);
    extOpMenu.add(checkMenuItem2);

    extOpMenu.addSeparator();

    importPucMenuItem = new JMenuItem();
    importPucMenuItem.setAction(pucDocGenerateAction);
    // The import item's caption is set again from the same IMPORT_OBJECT pattern.
    importPucMenuItem.setText(MessageFormat.format(DataModel.getDefault().
                                                   getCaption("IMPORT_OBJECT"),
                                                   DataModel.getDefault().
                                                   getCaption("PUC")));
    extOpMenu.add(importPucMenuItem);

    progressPanel = new JPanel();
    formFooterPanel.add(progressPanel, java.awt.BorderLayout.WEST);

    // CA info panel, hidden until its check box is selected.
    caInfoPanel = new CaInfoPanel();
    caInfoPanel.setVisible(false);
    formFooterPanel.add(caInfoPanel, java.awt.BorderLayout.NORTH);

    // productNameLabel shows the order's progress description.
    productNameLabel = new JdbLabel();
    progressPanel.add(productNameLabel);
    productNameLabel.setDataSet(masterDataSet);
    productNameLabel.setColumnName("PROGRESS_DESC");

    suspendedLabel = new JLabel();
    suspendedLabel.setForeground(SystemColor.RED);
    suspendedLabel.setText(DataModel.getDefault().getCaption("SUSPENDED"));
    progressPanel.add(suspendedLabel);

    cancelledLabel = new JLabel();
    cancelledLabel.setForeground(SystemColor.RED);
    cancelledLabel.setText(DataModel.getDefault().getCaption("CANCELLED"));
    progressPanel.add(cancelledLabel);

    bottomPanel = new JPanel();

    GridBagLayout gridBagLayout8 = new GridBagLayout();

    gridBagLayout8.rowHeights = new int[] {5, 0, 5};
    gridBagLayout8.columnWidths = new int[] {5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5};
    bottomPanel.setLayout(gridBagLayout8);
    formFooterPanel.add(bottomPanel, java.awt.BorderLayout.EAST);

    oprLabel = new JLabel();
    bottomPanel.add(oprLabel,
                    new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    oprLabel.setText(DataModel.getDefault().getLabel("OPR"));
    oprCodeLabel = new JdbLabel();
    oprCodeLabel.setDataSet(masterDataSet);
    oprCodeLabel.setColumnName("OPR_CODE");
    bottomPanel.add(oprCodeLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    lineInfoValue = new JdbLabel();
    bottomPanel.add(lineInfoValue, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    lineInfoValue.setDataSet(masterDataSet);
    lineInfoValue.setColumnName("OPR_NAME");

    chkrLabel = new JLabel();
    bottomPanel.add(chkrLabel,
                    new GridBagConstraints(6, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    chkrLabel.setText(DataModel.getDefault().getLabel("CHKR"));

    JdbLabel chkrLabel1 = new JdbLabel();

    chkrLabel1.setDataSet(masterDataSet);
    chkrLabel1.setColumnName("CHKR_NUM");
    bottomPanel.add(chkrLabel1,
                    new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));

    chkrNameLabel = new JdbLabel();
    bottomPanel.add(chkrNameLabel,
                    new GridBagConstraints(9, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    chkrNameLabel.setDataSet(masterDataSet);
    chkrNameLabel.setColumnName("CHKR_NAME");

    GridBagLayout gridBagLayout4 = new GridBagLayout();

    gridBagLayout4.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
    footerExtendedPanel.setLayout(gridBagLayout4);
    footerTitleLabel = new JLabel();
    footerTitleLabel.setText(DataModel.getDefault().getLabel("TTL_QTY"));
    footerExtendedPanel.add(footerTitleLabel,
                            new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    // Footer totals over all listed orders.
    footerTtlQtyValue = new JdbLabel();
    footerTtlQtyValue.setText("0");
    footerTtlQtyValue.setDataSet(masterDataSet);
    footerTtlQtyValue.setColumnName("TTL_QTY_SUM");
    footerExtendedPanel.add(footerTtlQtyValue,
                            new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    footerLabel = new JLabel();
    footerLabel.setText(DataModel.getDefault().getLabel("TTL_VAL"));
    footerExtendedPanel.add(footerLabel,
                            new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    footerTtlValValue = new JdbLabel();
    footerTtlValValue.setText("0");
    footerTtlValValue.setDataSet(masterDataSet);
    footerTtlValValue.setColumnName("TTL_VAL_SUM");
    footerExtendedPanel.add(footerTtlValValue,
                            new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    footerFillerPanel = new JPanel();
    footerExtendedPanel.add(footerFillerPanel, new GridBagConstraints(6, 0, 1, 1,
        1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
  }

  private JPanel auxiliaryPanel;

  private JdbComboBox psoKindComboBox;

  /**
   * Resolves the delivering warehouse among the vendor's units.
   */
  private class MasterDataSetDelivWarehNumColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet ds, Column column, Variant newValue) throws Exception {
      // An empty entry clears the warehouse.
      if (newValue.getString().length() == 0) {
        newValue.setNull(1);
        ds.setAssignedNull("DELIV_WAREH_ID");
        ds.setAssignedNull("DELIV_WAREH_NAME");
      } else {
        // The vendor comes from the contract, so without it focus goes to the contract field.
        if (ds.isNull("VENDER_ID")) {
          pucNumField.requestFocusInWindow();
          throw new Exception(MessageFormat.format(
              DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
              DataModel.getDefault().getCaption("SLC.SLC_NUM")));
        }

        // A unit picked in the dialog is reused if its number matches; otherwise the vendor's
        // units of the delivUnitMode types are searched.
        if (caRecord == null || !caRecord.getField("UNIT_NUM").getString().equals(newValue.getString())) {
          VariantHolder rsVh = new VariantHolder();
          rsVh.value = new TransientRecordSet();
          VariantHolder messageVh = new VariantHolder();

          try {
            if (!SysUnitHelper.get(ds.getBigDecimal("VENDER_ID"), newValue.toString(), delivUnitMode, true, PurchaseOrderFrame.this, rsVh, messageVh)) {
              throw new Exception((String) messageVh.value);
            }
            caRecord = ((RecordSet) rsVh.value).getRecord(0);
            // The stored UNIT_NUM replaces the typed text.
            newValue.setString(caRecord.getField("UNIT_NUM").getString());
          } catch (Exception e) {
            throw new DataAwareException(1004, e.getMessage(), column,
                rcvWarehNumField);
          }
        }

        ds.setBigDecimal("DELIV_WAREH_ID", caRecord.getField("UNIT_ID").getNumber());
        ds.setString("DELIV_WAREH_NAME", caRecord.getField("UNIT_NAME").getString());
        // Cleared after use.
        caRecord = null;

      }
    }
  }

  /**
   * Picker for the vendor's delivering warehouses; a message is shown instead when no vendor is
   * set.
   */
  private class MasterDataSetDelivWarehNumColumnCustomEditListener implements ColumnCustomEditListener {
    public Variant customEdit(DataSet ds, Column column) {
      if (ds.isNull("VENDER_ID")) {
        JOptionPane.showMessageDialog(PurchaseOrderFrame.this,
            MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
                DataModel.getDefault().getCaption("SLC.PUC_NUM")),
            getTitle(), JOptionPane.ERROR_MESSAGE);

        pucNumField.requestFocusInWindow();
        return null;
      }

      RecordSet rs = SysOwnerUnitSelectDialog.select(PurchaseOrderFrame.this, ds.getBigDecimal("VENDER_ID"),
          delivUnitMode, "WAREH_OF_DELIV_MODE", "SELL;CMSL", null, false, true, null);

      if (rs != null) {
        caRecord = rs.getRecord(0);
        Variant newValue = new Variant(Variant.STRING);
        newValue.setString(caRecord.getField("UNIT_NUM").getString());
        return newValue;
      }

      return null;
    }
  }

	/**
	 * An order can be deleted in progress PG or CN, when it is neither suspended nor cancelled and
	 * has no blocking linked order.
	 */
	protected boolean canDeleteRow() {
    boolean confirmed;
    boolean drived;
    boolean suspended;
    boolean cancelled;

    confirmed = masterDataSet.getString("ITMD_PSO_NUM").length() > 0;
    drived = masterDataSet.getString("EXEC_PSO_NUM").length() > 0;

    // relaxed: the order is intermediate on the sales or purchase side.
    boolean relaxed =
      BoolStr.getBoolean(masterDataSet.getString("IS_SL_ITMD"))
      || BoolStr.getBoolean(masterDataSet.getString("IS_PU_ITMD"));

    // Since derived already includes confirmed, the last test blocks a non-relaxed order with an
    // ITMD_PSO_NUM. A relaxed order is blocked by an EXEC_PSO_NUM instead.
    boolean derived = !relaxed && confirmed;

    String progress = masterDataSet.getString("PROGRESS");
    suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
    cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));

    return (progress.equals("PG") || progress.equals("CN"))
           && !suspended && !cancelled
           && !(relaxed && drived) && !(derived && confirmed);
  }

  /**
   * Updates labels, editability, the box tab and the state actions for the current order or
   * selection.
   */
  @Override
  protected void showRowStatus() {
    // PSC type rules are reloaded for the current row before anything reads them.
    pscTypeControl.loadPscType(masterDataSet.getString("PSC_TYPE"), docDataSet);
    // Required warehouses get an active-caption colored label; a null foreground uses the default
    // color.
    delivWarehLabel.setForeground(pscTypeControl.delivWarehouseRequired ? SystemColor.activeCaption : null);
    discountLabel.setForeground(pscTypeControl.rcvWarehouseRequired ? SystemColor.activeCaption : null);
    detailDataSet.getColumn("UNIT_PRICE").setEditable(!pscTypeControl.fixedUnitPrice);
    detailDataSet.getColumn("DISC_RATE").setEditable(!pscTypeControl.fixedUnitPrice);
    detailDataSet.getColumn("FNL_PRICE").setEditable(!pscTypeControl.fixedUnitPrice);
    // TAX_RATE stays editable while prices are not fixed, or while dirty is false.
    detailDataSet.getColumn("TAX_RATE").setEditable(!pscTypeControl.fixedUnitPrice || !this.dirty);
    // TAX also needs initialized to be true.
    detailDataSet.getColumn("TAX").setEditable((!pscTypeControl.fixedUnitPrice || !this.dirty) && this.initialized);
    lineDataSet.getColumn("UNIT_PRICE").setEditable(!pscTypeControl.fixedUnitPrice);
    lineDataSet.getColumn("DISC_RATE").setEditable(!pscTypeControl.fixedUnitPrice);
    lineDataSet.getColumn("FNL_PRICE").setEditable(!pscTypeControl.fixedUnitPrice);
    lineDataSet.getColumn("TAX_RATE").setEditable(!pscTypeControl.fixedUnitPrice || !this.dirty);
    // Without plan control, PSO_KIND cannot be chosen; the PUC_NUM validator enables the combo
    // again for plan-controlled contracts.
    if(!BoolStr.getBoolean(masterDataSet.getString("PLAN_CTRL"))) psoKindComboBox.setEnabled(false);
    boolean bxiEnabled = BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"));
    // The box tab is left first if boxes are off, then disabled.
    if(!bxiEnabled && detailPane.getSelectedComponent() == alternatePanel)
      detailPane.setSelectedComponent(detailPanel);
    detailPane.setEnabledAt(detailPane.indexOfComponent(alternatePanel), bxiEnabled);
    VariantHolder valueHolder = new VariantHolder();
    String psoKind = masterDataSet.getString("PSO_KIND");
    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
    boolean sloGen = BoolStr.getBoolean(masterDataSet.getString("SLO_GEN"));
    boolean vdrInvd = BoolStr.getBoolean(masterDataSet.getString("VDR_INVD"));
    // Row states used by the rules below: confirmed means ITMD_PSO_NUM set, drived means
    // EXEC_PSO_NUM set, and relaxed and derived are as in canDeleteRow.
    boolean confirmed = masterDataSet.getString("ITMD_PSO_NUM").length() > 0;
    boolean drived = masterDataSet.getString("EXEC_PSO_NUM").length() > 0;
    boolean relaxed =
      BoolStr.getBoolean(masterDataSet.getString("IS_SL_ITMD"))
      || BoolStr.getBoolean(masterDataSet.getString("IS_PU_ITMD"));
    boolean derived = !relaxed && confirmed;
    suspendedLabel.setVisible(suspended);
    cancelledLabel.setVisible(cancelled);
    boolean confirmEnabled                = false;
    boolean redoEnabled                   = false;
    boolean checkEnabled                  = false;
    boolean uncheckEnabled                = false;
    boolean suspendEnabled                = false;
    boolean resumeEnabled                 = false;
    boolean abolishEnabled                = false;
    boolean completeReceiveEnabled = false;
    boolean restartReceiveEnabled         = false;

    // While the order has unsaved changes, every state action stays disabled.
    if(isModified());
    else if(listTable.getSelectedRowCount() > 1) {
      // Multiple selection: an action is enabled only if it is allowed for every selected order.
      boolean old = masterLoading;
      masterLoading = true;
      // Row moves are done with events off and masterLoading on, so they do not trigger this
      // method again.
      masterDataSet.enableDataSetEvents(false);
      int curRow = masterDataSet.getRow();
      try {
        confirmEnabled                = true;
        redoEnabled                   = true;
        checkEnabled                  = true;
        uncheckEnabled                = true;
        suspendEnabled                = true;
        resumeEnabled                 = true;
        abolishEnabled                = true;
        // The receive actions start from closeEnabled rather than true.
        completeReceiveEnabled = closeEnabled;
        restartReceiveEnabled         = closeEnabled;
        for(int row : listTable.getSelectedRows()) {
          masterDataSet.goToRow(row);
          String _psoKind    = masterDataSet.getString("PSO_KIND");
          boolean              _vdrInvd    = BoolStr.getBoolean(masterDataSet.getString("VDR_INVD"));
          String _progress   = masterDataSet.getString("PROGRESS");
          boolean              _suspended  = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
          boolean              _cancelled  = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
          boolean              _sloGen     = BoolStr.getBoolean(masterDataSet.getString("SLO_GEN"));
          boolean              _confirmed  = masterDataSet.getString("ITMD_PSO_NUM").length() > 0;
          boolean              _drived     = masterDataSet.getString("EXEC_PSO_NUM").length() > 0;
          boolean              _relaxed =
            BoolStr.getBoolean(masterDataSet.getString("IS_SL_ITMD"))
            || BoolStr.getBoolean(masterDataSet.getString("IS_PU_ITMD"));
          boolean              _derived = !_relaxed && _confirmed;

          // Each flag is ANDed row by row; once false it stays false, which also skips the
          // privilege calls for that action.
          confirmEnabled                = confirmEnabled
                                          && _progress.equals("PG")
                                          && !_suspended && !_cancelled
                                          && validateRowPrivilege("PURCHASE_ORDER_CONFIRM", valueHolder);
          redoEnabled                   = redoEnabled
                                          && _progress.equals("CN")
                                          && !_suspended && !_cancelled
                                          && !(_relaxed && _drived)
                                          && !(_derived && _confirmed)
                                          && validateRowPrivilege("PURCHASE_ORDER_REDO", valueHolder);
          // (!vdrInvd || (vdrInvd && sloGen)) reduces to !vdrInvd || sloGen: VDR_INVD orders need
          // SLO_GEN set.
          checkEnabled                  = checkEnabled
                                          && (_progress.equals("CN") || _progress.equals("RK"))
                                          && !_suspended && !_cancelled
                                          && (!_vdrInvd || (_vdrInvd && _sloGen))
                                          && validateRowPrivilege("PURCHASE_ORDER_CHECK", valueHolder);
          uncheckEnabled                = uncheckEnabled
                                          && (_progress.equals("CK") || _progress.equals("EK"))
                                          && !_suspended && !_cancelled
                                          && (!_vdrInvd || (_vdrInvd && _sloGen))
                                          && validateRowPrivilege("PURCHASE_ORDER_UNCHECK", valueHolder);
          suspendEnabled                = suspendEnabled
                                          && !_suspended && !_cancelled
                                          && !_progress.equals("RD")
                                          && validateRowPrivilege("PURCHASE_ORDER_SUSPEND", valueHolder);
          resumeEnabled                 = resumeEnabled
                                          && _suspended && !_cancelled
                                          && validateRowPrivilege("PURCHASE_ORDER_RESUME", valueHolder);
          abolishEnabled                = abolishEnabled
                                          && !_suspended && !_cancelled
                                          && !(_relaxed && _drived)
                                          && !(_derived && _confirmed)
                                          && (_progress.equals("PG") || _progress.equals("CN")
                                              || _progress.equals("CK") || _progress.equals("RK")
                                              || _progress.equals("EK"))
                                          && validateRowPrivilege("PURCHASE_ORDER_ABOLISH", valueHolder);
          // Complete receive needs PSO_KIND T and progress DD, or CK when VDR_INVD is off.
          completeReceiveEnabled = completeReceiveEnabled
                                          && !_suspended && !_cancelled
                                          && !(_relaxed && _drived)
                                          && !(_derived && _confirmed)
                                          && _psoKind.equals("T")
                                          && (_progress.equals("DD")
                                              || !_vdrInvd && _progress.equals("CK"))
                                          && validateRowPrivilege("PURCHASE_ORDER_CLOSE", valueHolder);
          restartReceiveEnabled         = restartReceiveEnabled
                                          && !_suspended && !_cancelled
                                          && !(_relaxed && _drived)
                                          && !(_derived && _confirmed)
                                          && _psoKind.equals("T")
                                          && _progress.equals("RD")
                                          && validateRowPrivilege("PURCHASE_ORDER_REUSE", valueHolder);
        }
      } finally {
        // Restores the row, events and loading flag even if a check throws.
        masterDataSet.goToRow(curRow);
        masterDataSet.enableDataSetEvents(true);
        masterLoading = old;
      }
    }else {
      // Single order: the same rules on the current row.
      confirmEnabled                = progress.equals("PG") && !suspended && !cancelled
                                      && validateRowPrivilege("PURCHASE_ORDER_CONFIRM", valueHolder);
      redoEnabled                   = progress.equals("CN") && !suspended && !cancelled
                                      && !(relaxed && drived)
                                      && !(derived && confirmed)
                                      && validateRowPrivilege("PURCHASE_ORDER_REDO", valueHolder);
      checkEnabled                  = (progress.equals("CN") || progress.equals("RK")) && !suspended && !cancelled
                                      && (!vdrInvd || (vdrInvd && sloGen))
                                      && validateRowPrivilege("PURCHASE_ORDER_CHECK", valueHolder);
      uncheckEnabled                = (progress.equals("CK") || progress.equals("EK")) && !suspended && !cancelled
                                      && (!vdrInvd || (vdrInvd && sloGen))
                                      && validateRowPrivilege("PURCHASE_ORDER_UNCHECK", valueHolder);
      suspendEnabled                = !suspended && !cancelled
                                      && !progress.equals("RD")
                                      && validateRowPrivilege("PURCHASE_ORDER_SUSPEND", valueHolder);
      resumeEnabled                 = suspended && !cancelled
                                      && validateRowPrivilege("PURCHASE_ORDER_RESUME", valueHolder);
      abolishEnabled                = !suspended && !cancelled
                                      && !(relaxed && drived)
                                      && !(derived && confirmed)
                                      && (progress.equals("PG") || progress.equals("CN")
                                          || progress.equals("CK") || progress.equals("RK")
                                          || progress.equals("EK"))
                                      && validateRowPrivilege("PURCHASE_ORDER_ABOLISH", valueHolder);
      completeReceiveEnabled = closeEnabled && !suspended && !cancelled
                                      && !(relaxed && drived)
                                      && !(derived && confirmed)
                                      && psoKind.equals("T")
                                      && (progress.equals("DD")
                                          || !vdrInvd && progress.equals("CK"))
                                      && validateRowPrivilege("PURCHASE_ORDER_CLOSE", valueHolder);
      restartReceiveEnabled         = closeEnabled && !suspended && !cancelled
                                      && !(relaxed && drived)
                                      && !(derived && confirmed)
                                      && psoKind.equals("T")
                                      && progress.equals("RD")
                                      && validateRowPrivilege("PURCHASE_ORDER_REUSE", valueHolder);
    }
    // Each pair of calls changes the enabled state twice, so listeners always see a change that
    // ends on the new value.
    confirmAction.setEnabled(!confirmEnabled);
    confirmAction.setEnabled(confirmEnabled);
    redoAction.setEnabled(!redoEnabled);
    redoAction.setEnabled(redoEnabled);
    checkAction.setEnabled(!checkEnabled);
    checkAction.setEnabled(checkEnabled);
    uncheckAction.setEnabled(!uncheckEnabled);
    uncheckAction.setEnabled(uncheckEnabled);
    suspendAction.setEnabled(!suspendEnabled);
    suspendAction.setEnabled(suspendEnabled);
    resumeAction.setEnabled(!resumeEnabled);
    resumeAction.setEnabled(resumeEnabled);
    abolishAction.setEnabled(!abolishEnabled);
    abolishAction.setEnabled(abolishEnabled);
    completeReceiveAction.setEnabled(!completeReceiveEnabled);
    completeReceiveAction.setEnabled(completeReceiveEnabled);
    restartReceiveAction.setEnabled(!restartReceiveEnabled);
    restartReceiveAction.setEnabled(restartReceiveEnabled);
  }

  @Override
  protected void showDetailStatus() {
    boolean bxiEnabled = BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"));
    // Product lines are editable only when boxes are off.
    detailEditables.put(detailDataSet, !bxiEnabled);
    super.showDetailStatus();
    // && binds tighter than ||. Import is enabled when both product-line actions are, or when
    // adding box lines is.
    boolean enabled =
      detailNewAction.isEnabled()
      && detailBatchAction.isEnabled()
      || bxiNewAction.isEnabled();
    // Set twice for the same reason as in showRowStatus.
    pucDocGenerateAction.setEnabled(!enabled);
    pucDocGenerateAction.setEnabled(enabled);
  }

  /**
   * Presets the document date filter to the last dateRangeDays days, today included.
   */
  protected void initializeFilter(DataSet filterDataSet) {
    if(dateRangeDays > 0) {
      Calendar calendar = Calendar.getInstance();
      String columnName = "DOC_DATE#TO_DATE";
      if(filterDataSet.hasColumn(columnName) != null)
        filterDataSet.setDate(columnName, new Date(calendar.getTimeInMillis()));
      columnName = "DOC_DATE#FROM_DATE";
      if(filterDataSet.hasColumn(columnName) != null) {
        // With 7 days, FROM is today minus 6, so both ends are included.
        calendar.add(Calendar.DAY_OF_MONTH, -(dateRangeDays - 1));
        filterDataSet.setDate(columnName, new Date(calendar.getTimeInMillis()));
      }
    }
  }

  /**
   * Adds one line per product chosen in a multi-select dialog, each with quantity 1.
   */
  protected void detailBatch() {
    RecordSet product;
    if(null != (product = ProductSelectDialog.select(this, null, true, false))) {
      // A blank new row is dropped instead of posted, so it does not fail validation.
      if(detailDataSet.isEditingNewRow() && detailDataSet.isNull("PROD_ID"))
        detailDataSet.cancel();
      else
        detailDataSet.post();
      for(int i = 0; i < product.recordCount(); i++) {
        // productRecord is read before the insert for the PROD_CODE validator to reuse.
        productRecord = product.getRecord(i);
        detailDataSet.insertRow(false);
        detailDataSet.setString("PROD_CODE", productRecord.getField("PROD_CODE").getString());
        // In the spread view prices come from here; in the flat view the validator fills them.
        if(detailTable.getDataSet() == detailTdDataSet)
          try {
            fillUnitPrices(product.getRecord(i).getField("PROD_CODE").getString(), false, detailDataSet);
          }catch(Exception e) {
            throw new DataSetException(e.getMessage());
          }
        detailDataSet.setBigDecimal("QTY", BigDecimal.ONE);
        detailDataSet.post();
      }
    }
  }

  protected void prepareReport() {
    VariantHolder error = new VariantHolder();
    // Registers the order with the print service; a false return raises the message.
    if(!DocPrintHelper.register("PUO", masterDataSet.getBigDecimal("UNIT_ID"), masterDataSet.getString("PUO_NUM"), error))
      throw new RuntimeException((String)error.value);
  }

  protected Object buildReportDataSource(String reportCode) {
    // The report's detailIndex is 1-based: "1" picks detailDataSets index 0.
    return detailDataSets.get(Integer.parseInt(ReportBuilder.getProperty("PUO", reportCode, "detailIndex")) - 1);
  }

  protected void validateMaster(ReadWriteRow masterRow, ReadRow detailRow) throws Exception {
    // A contract number is required; blanks count as missing.
    if(masterRow.getString("PUC_NUM").trim().length() == 0)
      throw new ColumnRequiredException(masterRow.getColumn("PUC_NUM"), pucNumField);
    // Without a receiving warehouse, the delivery address it supplied is cleared.
    if(masterRow.getString("RCV_WAREH_NUM").length() == 0 && masterRow.getString("DELIV_ADDR").length() != 0)
      masterRow.setString("DELIV_ADDR", "");
    // Warehouse requirements come from the current PSC type; the tab holding the field is shown
    // first.
    if(pscTypeControl.delivWarehouseRequired && masterRow.getString("DELIV_WAREH_NUM").length() == 0) {
      if(detailPane.getSelectedComponent() != basicInfoPanel) detailPane.setSelectedComponent(basicInfoPanel);
      throw new ColumnRequiredException(masterRow.getColumn("DELIV_WAREH_NUM"), delivWarehField);
    }
    if(pscTypeControl.rcvWarehouseRequired && masterRow.getString("RCV_WAREH_NUM").length() == 0) {
      if(detailPane.getSelectedComponent() != basicInfoPanel) detailPane.setSelectedComponent(basicInfoPanel);
      throw new ColumnRequiredException(masterRow.getColumn("RCV_WAREH_NUM"), rcvWarehNumField);
    }
    // PSO_KIND is always required, on the control tab.
    if(masterRow.getString("PSO_KIND").length() == 0) {
      if(detailPane.getSelectedComponent() != controlInfoPanel) detailPane.setSelectedComponent(controlInfoPanel);
      throw new ColumnRequiredException(masterRow.getColumn("PSO_KIND"), psoKindComboBox);
    }
  }
  private BxiBatchAction bxiBatchAction = new BxiBatchAction();
  private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();
  private BxiClearAction bxiClearAction = new BxiClearAction();
  /**
   * Built once by buildConditionTree and reused by both contract pickers.
   */
  private ConditionTree conditionTree = null;
  private JPanel infoNorthPanel;
  private JPanel moneyInfoPanel;
  private JPanel qtyAmountPanel;
  private JPanel detailTotalPanel;
  private JPanel optionPanel;
  private JLabel pscTypeLabel;
  private JdbComboBox pscTypeComboBox;
  private JLabel contractNoLabel;
  private JdbTextField contractNoField;
  private JLabel refNoLabel;
  private JdbTextField refNoField;
  private BigDecimal lastProdClsId = null;

  /**
   * Cached purchase price for the last vendor, order type, PSC type and class.
   */
  private PriceValue priceValueHolder = null;
  private BigDecimal lastColorId = null;
  private String lastEdition = null;
  private String lastSizeCode = null;
  private BigDecimal lastQty = null;
  /**
   * Cached retail price for the last receiving warehouse and class, or null if none was found.
   */
  private PriceValue retailPrice = null;

  /**
   * Fills target's prices from regular purchase pricing, and its market price from the receiving
   * warehouse's retail price.
   */
  private void loadPrices(DataSet target) throws Exception {
    BigDecimal venderId = masterDataSet.getBigDecimal("VENDER_ID");
    // Order type: CM when IS_CMS, else SP when IS_SPOT, else FT.
    String orderType = BoolStr.getBoolean(masterDataSet.getString("IS_CMS")) ? "CM" :
        BoolStr.getBoolean(masterDataSet.getString("IS_SPOT")) ? "SP" : "FT";
    String pscType = masterDataSet.getString("PSC_TYPE");
    // Without a receiving warehouse, the global id is used for the retail price lookup.
    BigDecimal rcvWarehId = masterDataSet.isNull("RCV_WAREH_ID") ? Global.GLOBAL_ID :
        masterDataSet.getBigDecimal("RCV_WAREH_ID");
    BigDecimal prodClsId = target.getBigDecimal("PROD_CLS_ID");
    VariantHolder message = new VariantHolder();
    // The purchase price is fetched again only when a key changed or nothing is cached.
    if (!venderId.equals(lastVenderId) || !orderType.equals(lastOrderType) ||
        !pscType.equals(lastPscType) || !prodClsId.equals(lastProdClsId) || priceValueHolder == null) {
      // When necessary, get purchase price
      PurchasePrice purchasePriceAgent = new RMIProxy(Consumer.
          getDefaultConsumer().getSession()).
          newStub(PurchasePrice.class);
      VariantHolder priceHolder = new VariantHolder();
      priceHolder.value = new PriceValue();
      if (!purchasePriceAgent.get(null, venderId, orderType, pscType, prodClsId, priceHolder,
                                  message)) {
        // With allowNoPrice, a missing price becomes price 0, discount 1 and the default tax rate
        // instead of an error.
        if (!allowNoPrice) {
          throw new Exception( (String) message.value);
        }
        ((PriceValue)priceHolder.value).prodClsId = prodClsId;
        ((PriceValue)priceHolder.value).unitPrice = BigDecimal.ZERO;
        ((PriceValue)priceHolder.value).discountRate = BigDecimal.ONE;
        ((PriceValue)priceHolder.value).finalPrice = BigDecimal.ZERO;
        ((PriceValue)priceHolder.value).taxRate = defaultTaxRate;
      }
      priceValueHolder = (PriceValue)priceHolder.value;
    }
    // The retail check also compares against the previous class. Both checks run before the keys
    // are updated below, so moving the updates earlier would skip one of the fetches.
    if (!rcvWarehId.equals(lastRcvWarehId) || !prodClsId.equals(lastProdClsId)) {
      // Retail price at the receiving warehouse, if there is one
      VariantHolder priceHolder = new VariantHolder();
      priceHolder.value = new PriceValue();
      // "PB" is passed as the price kind; when no retail price is found, retailPrice becomes null.
      if ( new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(RetailPrice.class).
          get(masterDataSet.getBigDecimal("UNIT_ID"), rcvWarehId, "PB", prodClsId, priceHolder, message)) {
        retailPrice = (PriceValue)priceHolder.value;
      }
      else retailPrice = null;
    }
    lastVenderId = venderId;
    lastRcvWarehId = rcvWarehId;
    lastPscType = pscType;
    lastOrderType = orderType;
    lastProdClsId = prodClsId;
    target.setBigDecimal("UNIT_PRICE", priceValueHolder.unitPrice);
    target.setBigDecimal("DISC_RATE", priceValueHolder.discountRate);
    target.setBigDecimal("FNL_PRICE", priceValueHolder.finalPrice);
    // Without a retail price, MK_UNIT_PRICE is left as it was.
    if (retailPrice != null)
      target.setBigDecimal("MK_UNIT_PRICE", retailPrice.finalPrice);
    // Tax rate is written last, after the prices.
    target.setBigDecimal("TAX_RATE", priceValueHolder.taxRate);
  }

  /**
   * After moving to another order, refreshes the panels and drops the cached contract lines of the
   * previous order.
   */
  @Override
  protected void afterNavigate() {
    super.afterNavigate();
    if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
      syncUnitScope();
    }
    if (caInfoPanel.isVisible()) {
      sendCaInfoEvent();
    }
    // The next price or box check loads the new order's contract.
    detailRecordSet = null;
    bxiRecordSet = null;
  }

  /**
   * Returns true when lines may be cleared: at once if there are none, and only on YES otherwise,
   * after deleting both kinds of line.
   */
  private boolean confirmClearDetail(String message) {
    if (detailDataSet.getRowCount() <= 0  && lineDataSet.getRowCount() <= 0) return true;
    if (JOptionPane.showConfirmDialog(this,
                                   MessageFormat.format(DataModel.getDefault().getSentence(
        "MSG_CLEAR_DETAIL_IF_PROPERTY_CHANGED_PROMPT"), message),
                                   getTitle(), JOptionPane.YES_NO_OPTION,
                                   JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
      return false;
    }
    detailDataSet.deleteAllRows();
    lineDataSet.deleteAllRows();
    return true;
  }

  /**
   * Adds pickers to the list filter's code conditions; a multi-row choice becomes an array of
   * values.
   */
  protected void prepareConditions() {
    ConditionItemsHelper.bindPicker(conditionItems,
                       new String[] {
                       "PUC_NUM", "RCV_WAREH_NUM", "DELIV_WAREH_NUM", "VENDER_NUM", "OPR_CODE", "CHKR_NUM"},
                       new ConditionValuePickable() {
      public boolean pick(ConditionItem conditionItem, VariantHolder<Object> selectedValue) {
        Object result = null;
        String name = conditionItem.name;
        RecordSet recordSet;
        int rowCount;
        String[] multipleValue;
        // Contract numbers are picked with the same conditions as on the order.
        if (name.equals("PUC_NUM")) {
          buildConditionTree();
          if ((recordSet = (new PurchaseContractFrame()).select(PurchaseOrderFrame.this, conditionTree, true, true)) != null) {
            if ( (rowCount = recordSet.recordCount()) > 1) {
              multipleValue = new String[rowCount];
              for (int i = 0; i < rowCount; i++) {
                multipleValue[i] = recordSet.getRecord(i).getField("PUC_NUM").getString();
              }
              result = multipleValue;
            }
            else {
              result = recordSet.getRecord(0).getField("PUC_NUM").getString();
            }
          }
        } else if (name.equals("RCV_WAREH_NUM") || name.equals("DELIV_WAREH_NUM")) {
          // Warehouses are chosen among the owner's units of type WH.
          if ( (recordSet = SysOwnerUnitSelectDialog.select(PurchaseOrderFrame.this, ownerId,
              "WH", null, true, true)) != null) {
              if ( (rowCount = recordSet.recordCount()) > 1) {
                multipleValue = new String[rowCount];
                for (int i = 0; i < rowCount; i++) {
                  multipleValue[i] = recordSet.getRecord(i).getField("UNIT_NUM").getString();
                }
                result = multipleValue;
              }
              else {
                result = recordSet.getRecord(0).getField("UNIT_NUM").getString();
              }
          }
        } else if (name.equals("VENDER_NUM")) {
          // Vendors are chosen among the owner's units of type VD.
          if ( (recordSet = SysOwnerUnitSelectDialog.select(PurchaseOrderFrame.this, ownerId,
              "VD", null, true, true)) != null) {
              if ( (rowCount = recordSet.recordCount()) > 1) {
                multipleValue = new String[rowCount];
                for (int i = 0; i < rowCount; i++) {
                  multipleValue[i] = recordSet.getRecord(i).getField("UNIT_NUM").getString();
                }
                result = multipleValue;
              }
              else {
                result = recordSet.getRecord(0).getField("UNIT_NUM").getString();
              }
          }
        } else if ( (name.equals("OPR_CODE") || name.equals("CHKR_NUM")) &&
                   (recordSet = SysOwnerPersonnelSelectDialog.select(PurchaseOrderFrame.this,
            ownerId, "US", null, true, true)) != null) {
            // Personnel: OPR_CODE takes PRSNL_CODE and CHKR_NUM takes PRSNL_NUM.
            if ( (rowCount = recordSet.recordCount()) > 1) {
              multipleValue = new String[rowCount];
              for (int i = 0; i < rowCount; i++) {
                multipleValue[i] = recordSet.getRecord(i).getField(name.equals("OPR_CODE") ? "PRSNL_CODE" : "PRSNL_NUM").getString();
              }
              result = multipleValue;
            }
            else {
              result = recordSet.getRecord(0).getField(name.equals("OPR_CODE") ? "PRSNL_CODE" : "PRSNL_NUM").getString();
            }
        }
        if (result != null) {
          selectedValue.value = result;
        }
        // false tells the filter nothing was picked.
        return result != null;
      }
    });
  }

  /**
   * Builds, once, the filter of contracts an order may use.
   */
  private void buildConditionTree() {
    if (conditionTree == null) {
      conditionTree = new ConditionTree();
      conditionTree.setRoot(new ConditionJointNode("AND"));
      // All leaves under the root are ANDed: owner, progress CK, not cancelled, and no base PSC
      // number (operator ISN without a value).
      ConditionLeafNode leaf = new ConditionLeafNode("UNIT_ID", RecordFieldFormat.NUMBER, "=");
      leaf.setNumber(ownerId);
      conditionTree.addChildLast(conditionTree.getRoot(), leaf);
      leaf = new ConditionLeafNode("PROGRESS", RecordFieldFormat.STRING, "=");
      leaf.setString("CK");
      conditionTree.addChildLast(conditionTree.getRoot(), leaf);
      leaf = new ConditionLeafNode("CANCELLED", RecordFieldFormat.STRING, "=");
      leaf.setString("F");
      conditionTree.addChildLast(conditionTree.getRoot(), leaf);
      leaf = new ConditionLeafNode("BASE_PSC_NUM", RecordFieldFormat.STRING, "ISN");
      conditionTree.addChildLast(conditionTree.getRoot(), leaf);
      // One OR group: IMPL_BY_INS is T, or PLAN_CTRL is T.
      ConditionJointNode joint = new ConditionJointNode("OR");
      conditionTree.addChildLast(conditionTree.getRoot(), joint);
      leaf = new ConditionLeafNode("IMPL_BY_INS", RecordFieldFormat.STRING, "=");
      leaf.setString("T");
      conditionTree.addChildLast(joint, leaf);
      leaf = new ConditionLeafNode("PLAN_CTRL", RecordFieldFormat.STRING, "=");
      leaf.setString("T");
      conditionTree.addChildLast(joint, leaf);
      // Neither purchase nor sales intermediate.
      leaf = new ConditionLeafNode("IS_PU_ITMD", RecordFieldFormat.STRING, "=");
      leaf.setString("F");
      conditionTree.addChildLast(conditionTree.getRoot(), leaf);
      leaf = new ConditionLeafNode("IS_SL_ITMD", RecordFieldFormat.STRING, "=");
      leaf.setString("F");
      conditionTree.addChildLast(conditionTree.getRoot(), leaf);
    }
  }

  /**
   * Adds box lines chosen in a multi-select dialog, one box each.
   */
  private class BxiBatchAction
      extends AbstractAction {

    BxiBatchAction() {
      super(DataModel.getDefault().getCaption("NEW_LINES"), null);
      if (!Beans.isDesignTime()){
        putValue(Action.SMALL_ICON,
            new ImageIcon(getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/batchDetail.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINES"));
    }

    public void actionPerformed(ActionEvent e) {
      RecordSet selected;
      // Tells the dialog whether bulk boxes may be chosen.
      Map<String, Object> props = new HashMap<String, Object>();
      props.put("BULK_BXI_ENABLED", bulkBxiEnabled);
      if ((selected = ProductBxiSelectDialog.select(PurchaseOrderFrame.this, null, (HashMap) props, true, false)) != null) {
        // insert bxi
        if (lineDataSet.isEditingNewRow() && lineDataSet.isNull("PROD_CLS_ID")) { // the current detail item hasn't got any info yet
          // A new row with no class yet is dropped instead of posted.
          lineDataSet.cancel();
        }
        else lineDataSet.post();

        // Moving to the last row makes each insert land at the end.
        lineDataSet.last();
        for (int i = 0; i < selected.recordCount(); i++) {
          currentRecord = selected.getRecord(i);
          // Read the values before the new row is inserted
          String prodClsCode = currentRecord.getField("PROD_CLS_CODE").getString();
          BigDecimal colorId = currentRecord.getField("COLOR_ID").getNumber();
          String edition = currentRecord.getField("EDITION").getString();
          String egnStr = currentRecord.getField("EGN_STR").getString();
          String satNum = currentRecord.getField("SAT_NUM").getString();
          String blkSpecNum = currentRecord.getField("BLK_SPEC_NUM").getString();
          // The values were read first; currentRecord is set again after the insert for the
          // validators.
          lineDataSet.insertRow(false);
          currentRecord = selected.getRecord(i);
          lineDataSet.setString("PROD_CLS_CODE", prodClsCode);
          lineDataSet.setBigDecimal("COLOR_ID", colorId);
          lineDataSet.setString("EDITION", edition);
          lineDataSet.setString("EGN_STR", egnStr);
          // Assortment first, then bulk spec; their handlers fill quantities. Otherwise the eigen
          // string is spread directly.
          if (satNum.length() > 0) {
            lineDataSet.setString("SAT_NUM", satNum);
          }
          else if (blkSpecNum.length() > 0) {
            lineDataSet.setString("BLK_SPEC_NUM", blkSpecNum);
          }
          else {
            SpecHelper.fillInEigenString(egnStr, lineDataSet, "QTY", true);
          }
          lineDataSet.setBigDecimal("BOX", BigDecimal.ONE);
          // Save current record
          lineDataSet.post();
        }
      }
    }
  }
  private PriceValue referencePrice = null;

  /**
   * Sends the current line's product keys to the info panel, but only while it is enabled.
   */
  private void sendProductEvent() {
    if (this.detailAssisInfoCheckBox.isSelected()) {
      HashMap eventData = new HashMap();
      // The spread view sends class, color and edition; the flat view sends PROD_ID.
      if (this.detailCheckBox.isSelected()) {
        eventData.put("PROD_CLS_ID",
                      this.detailTdDataSet.getBigDecimal("PROD_CLS_ID"));
        eventData.put("COLOR_ID", this.detailTdDataSet.getBigDecimal("COLOR_ID"));
        eventData.put("EDITION", this.detailTdDataSet.getString("EDITION"));
      }
      else {
        eventData.put("PROD_ID", this.detailDataSet.getBigDecimal("PROD_ID"));
      }
      pssInfoPanel.sendEvent(eventData);
    }
  }



  /**
   * Sends the vendor's fiscal unit and the CA type to the CA panel while it is enabled.
   */
  private void sendCaInfoEvent() {
    if (this.caAssisInfoCheckBox.isSelected()) {

      // A null fiscal unit is sent as null.
      BigDecimal fsclUnitId = this.masterDataSet.isNull("VDR_FSCL_UNIT_ID") ?
          null : this.masterDataSet.getBigDecimal("VDR_FSCL_UNIT_ID");
      HashMap eventData = new HashMap();
      eventData.put("UNIT_ID", this.ownerId);
      // CA_ID is always sent as null.
      eventData.put("CA_ID", null);
      eventData.put("CA_UNIT_ID", fsclUnitId);
      eventData.put("CA_TYPE", this.caType);
      caInfoPanel.sendEvent(eventData);
    }
  }

  /**
   * Vendor whose company and warehouses are currently in the info panel's unit scope.
   */
  private BigDecimal currentVendorId = Global.UNKNOWN_ID;

  private JdbTextField textField;

  private JPanel mainPanel;

  private JdbLabel detailTtlMkvValue;

  private JLabel detailTtlMkvLabel;

  private JdbLabel detailTtlTaxValue;

  private JLabel delivTaxLabel;

  private JdbLabel delivValueLabel;

  private JLabel detailTtlTaxLabel;

  private JdbLabel detailTtlValValue;

  private JLabel detailTtlValLabel;

  private JdbButton checkButton;

  private JdbTextField rcvMkvField;

  private JLabel taxNoLabel2;

  private JdbTextField rcvTaxField;

  private JLabel signerLabel;

  private JdbTextField rcvValField;

  private JdbTextField delivMkvField;

  private JLabel departmentLabel;

  private JdbTextField delivTaxField;

  private JLabel delivTaxLabel3;

  private JdbTextField delivValField;

  private JdbTextField ttlMkvField;

  private JdbTextField ttlTaxField;

  private JdbTextField ttlValField;

  private JPanel otherTabFillerPanel2;

  private JdbTextField sloGenDescField;

  private JLabel approvalLabel2;

  private JdbTextField vdrInvdDescField;

  private JLabel vdrInvdLabel;

  private JdbTextField delivAddrField;

  private JLabel delivAddrLabel;

  private JLabel captionLabel;
  // Built by the layout code; declared here with the types its uses need.
  private JdbTextField companyField;
  private JLabel companyLabel;
  private JPanel controlFillerPanel;
  private JPanel controlSpacerPanel;
  private JPanel footerFillerPanel2;
  private JLabel paddingLabel;
  private JdbComboBox psoKindCombo;
  private JPanel psoKindSpacerPanel;
  private JLabel vendorLabel;
  private JdbTextField warehouseField;
  /**
   * Keeps the info and input panels' unit scope in step with the order's vendor. The owner's
   * company and warehouses are always in it.
   */
  private void syncUnitScope() {
    //if we do not modify unit scope, do nothing.
    BigDecimal realVendorId = Global.UNKNOWN_ID;

    // With no vendor, Global.UNKNOWN_ID stands for the empty case.
    if (!masterDataSet.isNull("VENDER_ID")) {
      realVendorId = masterDataSet.getBigDecimal("VENDER_ID");
    }

    if ( (pssInfoPanel.getUnitScope().recordCount() > 0) &&
        (currentVendorId.compareTo(realVendorId) == 0)) {
      return;
    }

    // First call: the owner's company and warehouses. Later calls remove the previous vendor's
    // units before adding the new ones.
    if (pssInfoPanel.getUnitScope().recordCount() == 0) {
      //initial
      pssInfoPanel.addCompany(ownerId);
      pssInfoPanel.addWarehouses(ownerId);
    }
    else {
      pssInfoPanel.removeWarehouses(currentVendorId);
      pssInfoPanel.removeCompany(currentVendorId);
    }
    // No vendor units are added while the vendor is unknown.
    if (realVendorId.compareTo(Global.UNKNOWN_ID) != 0) {
      pssInfoPanel.addCompany(realVendorId);
      pssInfoPanel.addWarehouses(realVendorId);
    }
    pssInfoPanel.refreshUnitScope();
    // The input panels share the info panel's scope.
    productInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
    productInputPanel.refreshUnitScope();
    productBxiInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
    productBxiInputPanel.refreshUnitScope();
    // A warehouse is only set when an order is shown or being inserted and it has one.
    if (! (masterDataSet.isEmpty() && !masterDataSet.isEditingNewRow()) &&
        !masterDataSet.isNull("RCV_WAREH_ID")) {
      pssInfoPanel.setUnitId(masterDataSet.getBigDecimal("RCV_WAREH_ID"));
      productInputPanel.setUnitId(masterDataSet.getBigDecimal("RCV_WAREH_ID"));
      productBxiInputPanel.setUnitId(masterDataSet.getBigDecimal("RCV_WAREH_ID"));
    }

    // Remembered so the next call can skip or remove this vendor's units.
    currentVendorId = realVendorId;
  }

}
