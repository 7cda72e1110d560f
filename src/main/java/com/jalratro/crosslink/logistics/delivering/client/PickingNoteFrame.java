/*
 * Swing frame for editing picking notes, built as a master-detail form. It has one header data set
 * and four detail sets: product lines, assorted-box (bxi) lines shown through a two-dimensional
 * TdDataSet, box lines and unique-ID lines, kept in step by column-change and edit listeners. Rows
 * arrive by typing, selection dialogs, three assistance input panels, batch dialogs and background
 * imports from a data-collector file, and validateDetail completes each row before it is stored. A
 * box code pulls its contents from the remote Box service into the bxi and product lines, with the
 * boxFilling flag keeping the other listeners out of those automatic edits. Workflow actions call
 * the remote PickingNote service by reflection on a WireWorker and reload what it returns, while
 * showRowStatus and showDetailStatus switch tabs, columns and actions by stock form, location
 * adoption and progress.
 */
package com.jalratro.crosslink.logistics.delivering.client;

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
import com.jalratro.crosslink.assistant.client.BoxInputPanel;
import com.jalratro.crosslink.assistant.client.LocationInputPanel;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.Global;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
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
import javax.swing.JTextField;
import javax.swing.JToolBar;
import com.borland.dbswing.ProcessingDialog;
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
import com.borland.dx.dataset.TdArrangeType;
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
import com.jalratro.crosslink.logistics.delivering.intf.GoodsDeliveryNote;
import com.jalratro.crosslink.logistics.delivering.intf.PickingNote;
import com.jalratro.crosslink.logistics.document.client.LocationSelectDialog;
import com.jalratro.crosslink.logistics.document.intf.Location;
import com.jalratro.crosslink.logistics.types.StockForm;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.EditionInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductBxiHelper;
import com.jalratro.crosslink.product.document.client.ProductBxiSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.product.document.client.SpecInProductSelectDialog;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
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
import com.jalratro.workbench.security.client.SysUserPaHelper;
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
import java.lang.reflect.Method;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import javax.swing.SwingUtilities;

public class PickingNoteFrame extends MasterDetailFrame {

  /**
   * Workflow menu action. Like the other workflow actions below, it only passes itself to
   * runPickingAction, which picks the remote method from the action's class with instanceof, so
   * each workflow step has its own small class rather than one shared parameterised action.
   */
  private class ConfirmAction extends AbstractAction {
    ConfirmAction() {
      super(DataModel.getDefault().getCaption("CONFIRM"), null /* icon */);
    }

    public void actionPerformed(ActionEvent e) {
      runPickingAction(confirmAction);
    }
  }

  /**
   * Maps to the remote redo method in runPickingAction.
   */
  private class RedoAction extends AbstractAction {
    RedoAction() {
      super(DataModel.getDefault().getCaption("REDO"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runPickingAction(redoAction);
    }
  }

  /**
   * Maps to the remote execute method in runPickingAction.
   */
  private class CheckAction extends AbstractAction {
    CheckAction() {
      super(DataModel.getDefault().getCaption("CHECK"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runPickingAction(checkAction);
    }
  }

  /**
   * Maps to the remote reverseExecute method in runPickingAction.
   */
  private class UncheckAction extends AbstractAction {
    UncheckAction() {
      super(DataModel.getDefault().getCaption("UNCHECK"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runPickingAction(uncheckAction);
    }
  }

  /**
   * Maps to the remote suspend method in runPickingAction.
   */
  private class SuspendAction extends AbstractAction {
    SuspendAction() {
      super(DataModel.getDefault().getCaption("SUSPEND"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runPickingAction(suspendAction);
    }
  }

  /**
   * Removes every unique-ID row of the current note. Each deleteRow goes through
   * UidDataSetEditListener.deleting, so clearing UIDs also lowers the picked quantity of their
   * product lines, one unit per UID.
   */
  private class UIDClearAction extends AbstractAction {
    UIDClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR"), null);

      if (!Beans.isDesignTime())
        this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
            .getClassLoader().getResource(
                "com/jalratro/workbench/resources/"
                    + "buttons/clearDetail.png")));

      this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("CLEAR"));
    }

    public void actionPerformed(ActionEvent e) {
      // A pending edit is cancelled first so that only stored rows remain to be deleted by the
      // loop.
      PickingNoteFrame.this.uidDataSet.cancel();
      // Deleting always at the first row until the count is zero avoids any reliance on row
      // positions shifting after each removal; an empty set skips the loop.
      while (PickingNoteFrame.this.uidDataSet.getRowCount() > 0) {
        PickingNoteFrame.this.uidDataSet.first();
        PickingNoteFrame.this.uidDataSet.deleteRow();
      }
    }
  }

  /**
   * Deletes unique-ID rows from the UID tab: the current row, or every selected row when several
   * are selected in its table.
   */
  private class UIDDeleteAction extends AbstractAction {
    UIDDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE"), null);

      if (!Beans.isDesignTime())
        this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
            .getClassLoader().getResource(
                "com/jalratro/workbench/resources/"
                    + "buttons/deleteDetail.png")));

      this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("DELETE"));
    }

    public void actionPerformed(ActionEvent e) {
      // With zero or one selected row the data set's current row is removed, which is the row the
      // table cursor is on.
      if (PickingNoteFrame.this.dataTable.getSelectedRowCount() <= 1) {
        PickingNoteFrame.this.uidDataSet.deleteRow();
      } else {
        int[] rows = PickingNoteFrame.this.dataTable.getSelectedRows();
        long[] rowCursor = new long[rows.length];

        // Remember internal rows first, since deleting shifts row indexes
        for (int i = 0; i < rows.length; i++) {
          PickingNoteFrame.this.uidDataSet.goToRow(rows[i]);
          rowCursor[i] = PickingNoteFrame.this.uidDataSet
              .getInternalRow();
        }

        // Internal row ids stay valid while visible indexes shift. Example: selected rows 2 and 5
        // are captured as ids first; after row 2 goes, the former row 5 sits at index 4 but is
        // still reached through its id.
        for (long element : rowCursor) {
          PickingNoteFrame.this.uidDataSet.goToInternalRow(element);
          PickingNoteFrame.this.uidDataSet.deleteRow();
        }
      }
    }
  }

  /**
   * Keeps product lines in step with unique-ID deletions: each removed UID takes one unit off
   * ACT_QTY of the product line with the same LINE_NUM.
   */
  private class UidDataSetEditListener extends EditAdapter {
    @Override
    public void deleting(DataSet dataSet) {
      // Stands aside during box filling and while the UID set is loading. Because
      // DetailDataSetEditListener sets boxFilling before it deletes UIDs, and this listener sets
      // it before it touches product lines, neither cascade can feed back into the other.
      if (PickingNoteFrame.this.boxFilling
          || PickingNoteFrame.this.detailLoadings
              .get(PickingNoteFrame.this.uidDataSet))
        return;

      try {
        // Set before the product line is changed so that a detail deletion below does not run
        // DetailDataSetEditListener back into the UID set.
        PickingNoteFrame.this.boxFilling = true;

        // Locates the product line by LINE_NUM; UID rows receive that number from the current
        // product line in validateDetail.
        DataRow findDR = new DataRow(
            PickingNoteFrame.this.detailDataSet, "LINE_NUM");

        findDR.setBigDecimal("LINE_NUM", dataSet
            .getBigDecimal("LINE_NUM"));
        // Example: a line with ACT_QTY 3 drops to 2, while a line at exactly 1 is deleted rather
        // than set to 0. When no line has this LINE_NUM, the product lines are left as they are.
        if (PickingNoteFrame.this.detailDataSet.locate(findDR,
            Locate.FIRST))
          if (PickingNoteFrame.this.detailDataSet.getBigDecimal(
              "ACT_QTY").compareTo(BigDecimal.ONE) == 0)
            PickingNoteFrame.this.detailDataSet.deleteRow();
          else
            PickingNoteFrame.this.detailDataSet.setBigDecimal(
                "ACT_QTY", PickingNoteFrame.this.detailDataSet
                    .getBigDecimal("ACT_QTY").subtract(
                        BigDecimal.ONE));
      } finally {
        // Cleared in finally so a failing detail edit does not leave every boxFilling-guarded
        // listener switched off.
        PickingNoteFrame.this.boxFilling = false;
      }
    }

  }

  /**
   * Checks and completes a detail row before it is stored, branching on which of the four detail
   * sets it belongs to. Each branch fills defaults, location ids and line numbers, and throws
   * ColumnRequiredException after bringing the relevant tab forward. The box branch treats a null
   * readRow as a row with no previous box and otherwise compares the old and new box to move
   * contents between lines.
   */
  protected void validateDetail(DataSet dataSet, ReadWriteRow readWriteRow,
      ReadRow readRow) throws Exception {
    String currentBxiMsg;

    if (dataSet == this.detailDataSet) {
      // A product code is required; the product tab is selected first so the error's table is
      // visible to the user.
      if (readWriteRow.getString("PROD_CODE").length() == 0) {
        if (this.detailPane.getSelectedComponent() != this.detailPanel) {
          this.detailPane.setSelectedComponent(this.detailPanel);
        }

        throw new ColumnRequiredException(readWriteRow.getColumn("PROD_CODE"),
            this.detailTable);
      }

      // A missing ALLOC_QTY is stored as zero, so sums and the allocation comparisons in
      // showDetailStatus always see a number.
      if (readWriteRow.isNull("ALLOC_QTY")) {
        readWriteRow.setBigDecimal("ALLOC_QTY", BigDecimal.ZERO);
      }

      // With location adoption, a row without LOC_NUM takes the location chosen in the product
      // assistance panel, and is rejected when none is chosen. Without adoption LOC_ID is forced
      // to the global id and LOC_NUM cleared, so all rows of such notes share one location key.
      if (BoolStr.getBoolean(this.masterDataSet.getString("LOC_ADOPTED"))) {
        if (readWriteRow.getString("LOC_NUM").length() == 0) {
          this.locationRecord = this.adoptedLocationPanel.getLocationData();

          if (this.locationRecord == null) {
            if (this.detailPane.getSelectedComponent() != this.detailPanel) {
              this.detailPane.setSelectedComponent(this.detailPanel);
            }

            throw new ColumnRequiredException(readWriteRow.getColumn("LOC_NUM"),
                this.detailTable);
          }

          // Setting LOC_NUM runs DetailDataSetLocNumColumnChangeListener, which fills LOC_ID;
          // because locationRecord already holds the matching record, that listener skips its
          // remote lookup.
          readWriteRow.setString("LOC_NUM", this.locationRecord.getField(
              "LOC_NUM").getString());
        }
      } else {
        readWriteRow.setBigDecimal("LOC_ID", Global.GLOBAL_ID);
        readWriteRow.setString("LOC_NUM", null);
      }

      if (readWriteRow.isNull("LINE_NUM") || dataSet.isEditingNewRow()) {
        readWriteRow.setBigDecimal("LINE_NUM", dataSet.getBigDecimal("MAX_LINE_NUM")
            .add(BigDecimal.ONE));
      }

      // ROW_NUM is a separate sequence filled only when empty, the same way, from MAX_ROW_NUM + 1.
      if (readWriteRow.isNull("ROW_NUM")) {
        readWriteRow.setBigDecimal("ROW_NUM", dataSet.getBigDecimal("MAX_ROW_NUM")
            .add(BigDecimal.ONE));
      }
    } else if (dataSet == this.bxiDataSet) {
      // Assorted lines need a product class and a color id; the assorted tab is brought forward
      // before either error.
      if (readWriteRow.getString("PROD_CLS_CODE").length() == 0) {
        if (this.detailPane.getSelectedComponent() != this.assortedPanel) {
          this.detailPane.setSelectedComponent(this.assortedPanel);
        }

        throw new ColumnRequiredException(readWriteRow.getColumn("PROD_CLS_CODE"),
            this.bxiTable);
      }

      if (readWriteRow.isNull("COLOR_ID")) {
        if (this.detailPane.getSelectedComponent() != this.assortedPanel) {
          this.detailPane.setSelectedComponent(this.assortedPanel);
        }

        throw new ColumnRequiredException(readWriteRow.getColumn("COLOR_CODE"),
            this.bxiTable);
      }

      // Missing ALLOC_BOX becomes zero, as ALLOC_QTY does for product lines.
      if (readWriteRow.isNull("ALLOC_BOX")) {
        readWriteRow.setBigDecimal("ALLOC_BOX", BigDecimal.ZERO);
      }

      // Same location rule as the product branch, reading the location from the assorted
      // assistance panel instead.
      if (BoolStr.getBoolean(this.masterDataSet.getString("LOC_ADOPTED"))) {
        if (readWriteRow.getString("LOC_NUM").length() == 0) {
          this.locationRecord = this.bxiLocationInputPanel.getLocationData();

          if (this.locationRecord == null) {
            if (this.detailPane.getSelectedComponent() != this.assortedPanel) {
              this.detailPane.setSelectedComponent(this.assortedPanel);
            }

            throw new ColumnRequiredException(readWriteRow.getColumn("LOC_NUM"),
                this.detailTable);
          }

          readWriteRow.setString("LOC_NUM", this.locationRecord.getField(
              "LOC_NUM").getString());
        }
      } else {
        readWriteRow.setBigDecimal("LOC_ID", Global.GLOBAL_ID);
        readWriteRow.setString("LOC_NUM", null);
      }

      // flagAutoPrint is read from FREE_PRODUCT_BXI_ENABLED in prepareData. While it is off every
      // assorted line must name an assortment through SAT_ID, so only lines with quantities typed
      // freely need it on.
      if (!this.flagAutoPrint) {
        if (readWriteRow.isNull("SAT_ID")) {
          throw new ColumnRequiredException(readWriteRow.getColumn("SAT_NUM"),
              this.bxiTable);
        }
      }

      // The eigen string is saved as loaded or typed, before it is rebuilt below, because its
      // owner part is needed for the binding decision.
      currentBxiMsg = readWriteRow.getString("EGN_STR");

      // Without an assortment the string is computed from the row's per-spec QTY cells; with one,
      // the stored string loses its owner part. An empty result means no quantities exist and the
      // line is refused.
      String strippedEigenString = readWriteRow.isNull("SAT_ID") ? SpecHelper
          .calculateEigenString(readWriteRow, "SPEC_GRP_ID", "QTY")
          : SpecHelper.stripEigenStringOwner(readWriteRow.getString("EGN_STR"));

      if (strippedEigenString.length() == 0) {
        if (this.detailPane.getSelectedComponent() != this.assortedPanel) {
          this.detailPane.setSelectedComponent(this.assortedPanel);
        }

        throw new ColumnRequiredException(readWriteRow.getColumn("EGN_STR"),
            this.bxiTable);
      }

      // UNIT_QTY takes QTY$SUM, the summed QTY cells of the row; the calc listener installed in
      // prepared multiplies the same sum by box counts.
      readWriteRow.setBigDecimal("UNIT_QTY", readWriteRow.getBigDecimal("QTY$SUM"));

      // Owner binding applies only to lines that are not bulk-spec lines. A string that already
      // had an owner keeps it when ASSORTED_STOCK_UNIT_UNBINDING is unset or N, or is S and that
      // owner differs from the session owner. Otherwise free lines are checked and bound to the
      // session owner when bindFreeOwner is set, and assortment lines are bound only when
      // bxiUnitBindingFixed is set.
      if (readWriteRow.isNull("BLK_SPEC_ID")) {
        BigDecimal ownerId = SpecHelper.getEigenStringOwner(currentBxiMsg);

        if (ownerId != null
            && (this.assortedUnitUnbinding == null
                || this.assortedUnitUnbinding.equalsIgnoreCase("N") || (this.assortedUnitUnbinding
                .equalsIgnoreCase("S") && ownerId.compareTo(this.ownerId) != 0))) {
          strippedEigenString = SpecHelper.bindEigenStringOwner(
              strippedEigenString, ownerId);
        } else {
          if (readWriteRow.isNull("SAT_ID")) {
            // checkFreeBxi validates the unit quantity of a line without an assortment before any
            // binding is applied.
            SpecHelper.checkFreeBxi(readWriteRow.getBigDecimal("UNIT_QTY"));

            if (this.bindFreeOwner) {
              strippedEigenString = SpecHelper.bindEigenStringOwner(
                  strippedEigenString, this.ownerId);
            }
          } else if (this.bxiUnitBindingFixed) {
            strippedEigenString = SpecHelper.bindEigenStringOwner(
                strippedEigenString, this.ownerId);
          }
        }

        // The rebuilt string replaces EGN_STR, so what is stored reflects the binding decision
        // just made.
        readWriteRow.setString("EGN_STR", strippedEigenString);
      }

      // Same line numbering as product lines: new rows get MAX_LINE_NUM + 1 from this set's own
      // aggregate.
      if (readWriteRow.isNull("LINE_NUM") || dataSet.isEditingNewRow()) {
        readWriteRow.setBigDecimal("LINE_NUM", dataSet.getBigDecimal("MAX_LINE_NUM")
            .add(BigDecimal.ONE));
      }
    } else if (dataSet == this.boxDataSet) {
      // Box lines require a box code; by this time the BOX_CODE change listener has already loaded
      // boxRecord and boxRecordSet for it.
      if (readWriteRow.isNull("BOX_CODE")) {
        if (this.detailPane.getSelectedComponent() != this.boxPanel) {
          this.detailPane.setSelectedComponent(this.boxPanel);
        }

        throw new ColumnRequiredException(readWriteRow.getColumn("BOX_CODE"),
            this.bxiTable);
      }

      // Box lines are numbered from their own MAX_LINE_NUM aggregate, like the other detail sets.
      if (readWriteRow.isNull("LINE_NUM") || dataSet.isEditingNewRow()) {
        readWriteRow.setBigDecimal("LINE_NUM", dataSet.getBigDecimal("MAX_LINE_NUM")
            .add(BigDecimal.ONE));
      }

      // A missing ALLOC_BOX becomes zero, so the allocation lock in showDetailStatus can compare
      // it.
      if (readWriteRow.isNull("ALLOC_BOX")) {
        readWriteRow.setBigDecimal("ALLOC_BOX", BigDecimal.ZERO);
      }

      // Same location rule, reading the location from the box assistance panel.
      if (BoolStr.getBoolean(this.masterDataSet.getString("LOC_ADOPTED"))) {
        if (readWriteRow.getString("LOC_NUM").length() == 0) {
          this.locationRecord = this.boxLocationInputPanel.getLocationData();

          if (this.locationRecord == null) {
            if (this.detailPane.getSelectedComponent() != this.boxPanel) {
              this.detailPane.setSelectedComponent(this.boxPanel);
            }

            throw new ColumnRequiredException(readWriteRow.getColumn("LOC_NUM"),
                this.detailTable);
          }

          readWriteRow.setString("LOC_NUM", this.locationRecord.getField(
              "LOC_NUM").getString());
        }
      } else {
        readWriteRow.setBigDecimal("LOC_ID", Global.GLOBAL_ID);
        readWriteRow.setString("LOC_NUM", null);
      }

      // Take the old box's contents back out of the bxi and detail rows and put the new box's in
      this.boxFilling = true;
      // While boxFilling is set, BoxHelper's inserts and edits on bxi and product lines pass
      // through the listeners without product lookups, location lookups, note checks on assorted
      // lines or UID cascades.
      try {
        // currentBxiMap and detailMap hold the product and location columns of bxi and product
        // lines; bxiMap names the two location columns, paired with this box row's LOC_ID and
        // LOC_NUM; the last two arrays name the allocation columns.
        String[] bxiMap = new String[] { "LOC_ID", "LOC_NUM" };
        String[] currentBxiMap = new String[] { "PROD_CLS_ID",
            "COLOR_ID", "EGN_STR", "LOC_ID" };
        String[] detailMap = new String[] { "PROD_ID", "LOC_ID" };
        String[] detailQty = new String[] { "ALLOC_QTY" };
        String[] boxName = new String[] { "ALLOC_BOX" };

        // Four cases follow. The boolean given to BoxHelper comes from ACT_BOX: for the incoming
        // row ACT_BOX 1 gives false and anything else true; for the outgoing row ACT_BOX 1 gives
        // true and anything else false. So a box counted +1 is applied with one value and
        // withdrawn with the other, and a -1 box the reverse. Here, with no previous row, only the
        // new box is applied, using the records the BOX_CODE listener fetched.
        if (readRow == null) {
          boolean manualBxi;
          if (readWriteRow.getBigDecimal("ACT_BOX").compareTo(BigDecimal.ONE) == 0) {
            manualBxi = false;
          } else {
            manualBxi = true;
          }
          if (BoolStr.getBoolean(readWriteRow.getString("BXI_ENABLED"))) {
            // Assorted lines are only touched for boxes whose BXI_ENABLED is set, while product
            // lines are updated for every box.
            BoxHelper.fillInBxi(this.boxRecord, manualBxi,
                this.bxiDataSet, "ACT_BOX", currentBxiMap, bxiMap,
                new Object[] { readWriteRow.getBigDecimal("LOC_ID"),
                    readWriteRow.getString("LOC_NUM") }, null,
                boxName);
          }

          BoxHelper.fillInDetail(this.boxRecordSet, manualBxi,
              this.detailDataSet, "ACT_QTY", detailMap, bxiMap,
              new Object[] { readWriteRow.getBigDecimal("LOC_ID"),
                  readWriteRow.getString("LOC_NUM") }, null,
              detailQty);
        } else if (readWriteRow.getBigDecimal("ACT_BOX").compareTo(BigDecimal.ZERO) == 0) {
          // The row now has ACT_BOX 0, so only the previous box, described by readRow, is
          // processed, with the outgoing value of the flag.
          boolean manualBxi;
          if (readRow.getBigDecimal("ACT_BOX").compareTo(BigDecimal.ONE) == 0) {
            manualBxi = true;
          } else {
            manualBxi = false;
          }
          if (BoolStr.getBoolean(readRow.getString("BXI_ENABLED"))) {
            BoxHelper.fillInBxi(readRow.getString("BOX_CODE"),
                manualBxi, this.bxiDataSet, "ACT_BOX",
                currentBxiMap, bxiMap, new Object[] {
                    readRow.getBigDecimal("LOC_ID"),
                    readRow.getString("LOC_NUM") }, null,
                boxName);
          }

          BoxHelper.fillInDetail(readRow.getString("BOX_CODE"),
              manualBxi, this.detailDataSet, "ACT_QTY",
              detailMap, bxiMap, new Object[] { readRow
                  .getBigDecimal("LOC_ID"),
                  readRow.getString("LOC_NUM") }, null,
              detailQty);
        } else if (readRow.getBigDecimal("ACT_BOX").compareTo(BigDecimal.ZERO) == 0) {
          // The previous ACT_BOX was 0, so the old box never counted and only the new box code is
          // applied.
          boolean manualBxi;
          if (readWriteRow.getBigDecimal("ACT_BOX").compareTo(BigDecimal.ONE) == 0) {
            manualBxi = false;
          } else {
            manualBxi = true;
          }

          if (BoolStr.getBoolean(readWriteRow.getString("BXI_ENABLED"))) {
            BoxHelper.fillInBxi(readWriteRow.getString("BOX_CODE"),
                manualBxi, this.bxiDataSet, "ACT_BOX",
                currentBxiMap, bxiMap, new Object[] {
                    readWriteRow.getBigDecimal("LOC_ID"),
                    readWriteRow.getString("LOC_NUM") }, null,
                boxName);
          }

          BoxHelper.fillInDetail(
              readWriteRow.getString("BOX_CODE"), manualBxi,
              this.detailDataSet, "ACT_QTY", detailMap, bxiMap,
              new Object[] { readWriteRow.getBigDecimal("LOC_ID"),
                  readWriteRow.getString("LOC_NUM") }, null,
              detailQty);
        } else {
          // Both the old and the new row count. The old box is withdrawn first from readRow, then
          // the new one is applied from readWriteRow; e.g. replacing box A (+1) with box B (+1)
          // calls BoxHelper with A and true, then with B and false.
          boolean manualBxi;
          if (readRow.getBigDecimal("ACT_BOX").compareTo(BigDecimal.ONE) == 0) {
            manualBxi = true;
          } else {
            manualBxi = false;
          }

          if (BoolStr.getBoolean(readRow.getString("BXI_ENABLED"))) {
            BoxHelper.fillInBxi(readRow.getString("BOX_CODE"),
                manualBxi, this.bxiDataSet, "ACT_BOX",
                currentBxiMap, bxiMap, new Object[] {
                    readRow.getBigDecimal("LOC_ID"),
                    readRow.getString("LOC_NUM") }, null,
                boxName);
          }

          BoxHelper.fillInDetail(readRow.getString("BOX_CODE"),
              manualBxi, this.detailDataSet, "ACT_QTY",
              detailMap, bxiMap, new Object[] { readRow
                  .getBigDecimal("LOC_ID"),
                  readRow.getString("LOC_NUM") }, null,
              detailQty);

          if (readWriteRow.getBigDecimal("ACT_BOX").compareTo(BigDecimal.ONE) == 0) {
            manualBxi = false;
          } else {
            manualBxi = true;
          }

          if (BoolStr.getBoolean(readWriteRow.getString("BXI_ENABLED"))) {
            BoxHelper.fillInBxi(readWriteRow.getString("BOX_CODE"),
                manualBxi, this.bxiDataSet, "ACT_BOX",
                currentBxiMap, bxiMap, new Object[] {
                    readWriteRow.getBigDecimal("LOC_ID"),
                    readWriteRow.getString("LOC_NUM") }, null,
                boxName);
          }

          BoxHelper.fillInDetail(
              readWriteRow.getString("BOX_CODE"), manualBxi,
              this.detailDataSet, "ACT_QTY", detailMap, bxiMap,
              new Object[] { readWriteRow.getBigDecimal("LOC_ID"),
                  readWriteRow.getString("LOC_NUM") }, null,
              detailQty);
        }

      } finally {
        // Cleared in finally so a BoxHelper failure does not leave the guarded listeners disabled.
        this.boxFilling = false;
      }
    } else if (dataSet == this.uidDataSet && readWriteRow.isNull("LINE_NUM")) {
      // A UID row without a line number takes LINE_NUM from whichever product line is current at
      // that moment, which is how UidDataSetEditListener later finds the line to decrement.
      readWriteRow.setBigDecimal("LINE_NUM", this.detailDataSet
          .getBigDecimal("LINE_NUM"));
    }
  }

  /**
   * Search key for the base frame: the session owner id and the trimmed search text, or null when
   * the field is empty. A field holding only spaces passes the length test and gives an empty
   * code.
   */
  protected Object buildSearchKey() throws Exception {
    if (this.searchField.getText().length() > 0) {
      return new Object[] { this.ownerId, this.searchField.getText().trim() };
    } else {
      return null;
    }
  }

  // Calls the remote method named after the action for the current note, or for each selected note
  private void runPickingAction(final Action action) {
    // Selection and cursor are captured on the calling thread before the worker starts.
    // internalRows is allocated only for a multi-row selection; the worker fills it and the hook
    // reads it to put each returned entity back on its own row.
    final int[] selectedRows = this.listTable.getSelectedRows();
    final long savedRow = this.masterDataSet.getInternalRow();
    final long[] internalRows = (selectedRows.length > 1 ? new long[selectedRows.length]
        : null);

    // The worker maps the action's class to a PickingNote method name, finds that method by
    // reflection with the (key, result holder, error holder) signature, and calls it on a fresh
    // remote stub.
    this.worker.setWorker(new WireWorker.Worker() {
      public Object work() throws Throwable {
        String methodName = "";
        if (action instanceof PickingNoteFrame.ConfirmAction) {
          methodName = "confirm";
        } else if (action instanceof PickingNoteFrame.RedoAction) {
          methodName = "redo";
        } else if (action instanceof PickingNoteFrame.CheckAction) {
          methodName = "execute";
        } else if (action instanceof PickingNoteFrame.UncheckAction) {
          methodName = "reverseExecute";
        } else if (action instanceof PickingNoteFrame.SuspendAction) {
          methodName = "suspend";
        } else if (action instanceof PickingNoteFrame.ResumeAction) {
          methodName = "resume";
        }

        Method methodInvoked = PickingNote.class.getMethod(methodName,
            new Class[] { Object.class, VariantHolder.class,
                VariantHolder.class });
        PickingNote stub = new RMIProxy(Consumer
            .getDefaultConsumer().getSession())
            .newStub(PickingNote.class);

        VariantHolder errorHolder = new VariantHolder();
        VariantHolder resultHolder = new VariantHolder();
        // With several notes, data set events are switched off and masterLoading set while the
        // cursor moves over each selected row, so moving row by row fires no events; buildKey
        // reads the key of the row just moved to.
        if (internalRows != null) {
          boolean oldLoading = PickingNoteFrame.this.masterLoading;
          PickingNoteFrame.this.masterLoading = true;

          PickingNoteFrame.this.masterDataSet.enableDataSetEvents(false);
          Object[] result = new Object[internalRows.length];
          try {
            for (int i = 0; i < internalRows.length; i++) {
              PickingNoteFrame.this.masterDataSet
                  .goToRow(selectedRows[i]);

              internalRows[i] = PickingNoteFrame.this.masterDataSet
                  .getInternalRow();

              // The result holder is primed with a five-slot array whose first slot is an empty
              // record set for the remote call to fill. A fresh array per note keeps each note's
              // result separate in result[i].
              RecordSet[] r = new TransientRecordSet[5];
              r[0] = new TransientRecordSet();

              resultHolder.value = r;

              // A false return throws with the server's message, which stops the loop at that
              // note.
              if ((Boolean) methodInvoked.invoke(stub,
                  new Object[] { PickingNoteFrame.this
                      .buildKey(), resultHolder,
                      errorHolder }) == false) {
                throw new RemoteException((String) errorHolder.value);
              }

              result[i] = resultHolder.value;
            }
          } finally {
            // The original row, loading flag and events are restored in finally, also when a
            // remote call fails part-way through.
            PickingNoteFrame.this.masterDataSet
                .goToInternalRow(savedRow);

            PickingNoteFrame.this.masterLoading = oldLoading;
            PickingNoteFrame.this.masterDataSet
                .enableDataSetEvents(true);
          }

          // One RecordSet[] per selected note, in selection order, matching the internal row ids
          // collected above.
          return result;
        } else {
          RecordSet[] r = new TransientRecordSet[5];
          r[0] = new TransientRecordSet();

          resultHolder.value = r;

          if ((Boolean) methodInvoked.invoke(stub, new Object[] {
              PickingNoteFrame.this.buildKey(), resultHolder,
              errorHolder }) == false) {
            throw new RemoteException((String) errorHolder.value);
          }

          return resultHolder.value;
        }
      }
    });

    // Runs with the worker's return value and first clears itself from the worker so it does not
    // run again for a later job.
    this.worker.setHook(new WireWorker.Hook() {
      public void hook(Object workerResult) {
        PickingNoteFrame.this.worker.setHook(null);

        // Each returned entity is loaded onto the internal row captured for it, again with events
        // off and masterLoading set; the finally block returns the cursor to the row current when
        // the action began.
        if (internalRows != null) {
          boolean oldLoading = PickingNoteFrame.this.masterLoading;
          PickingNoteFrame.this.masterLoading = true;

          PickingNoteFrame.this.masterDataSet.enableDataSetEvents(false);
          try {
            for (int i = 0; i < internalRows.length; i++) {
              PickingNoteFrame.this.masterDataSet
                  .goToInternalRow(internalRows[i]);

              PickingNoteFrame.this
                  .loadEntity(((RecordSet[]) ((Object[]) workerResult)[i]));
            }

            PickingNoteFrame.this.masterDataSet
                .goToInternalRow(internalRows[0]);
          } finally {
            PickingNoteFrame.this.masterDataSet
                .goToInternalRow(savedRow);

            PickingNoteFrame.this.masterLoading = oldLoading;
            PickingNoteFrame.this.masterDataSet
                .enableDataSetEvents(true);
          }
        } else {
          PickingNoteFrame.this
              .loadEntity(((RecordSet[]) workerResult));
        }

        // showStatus re-evaluates the enabled actions for the reloaded notes.
        PickingNoteFrame.this.showStatus();
      }
    });

    this.worker.start();
  }

  /**
   * Maps to the remote resume method in runPickingAction.
   */
  private class ResumeAction extends AbstractAction {
    ResumeAction() {
      super(DataModel.getDefault().getCaption("RESUME"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runPickingAction(resumeAction);
    }
  }

  private class AbolishAction extends AbstractAction {
    AbolishAction() {
      super(DataModel.getDefault().getCaption("ABOLISH"), null);
      // Off: neither PickingNote nor its waiter has an abolish in this version (PKN has no
      // cancelled state; a delivery note's stopFetch removes its picking notes).
      setEnabled(false);
    }

    public void actionPerformed(ActionEvent e) {
      // Anything but OK in the confirmation dialog returns without calling runPickingAction.
      if (JOptionPane.showConfirmDialog(
          PickingNoteFrame.this,
          MessageFormat.format(
              DataModel.getDefault().getSentence("MSG_ABOLISH_OBJECT_PROMPT"),
              DataModel.getDefault().getCaption("PKN")),
          PickingNoteFrame.this.getTitle(),
          JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
        return;
      }
      runPickingAction(abolishAction);
    }
  }

  /**
   * Shows the box assistance panel, holding location and box inputs, only while its toolbar check
   * box is ticked.
   */
  private class BoxAssisInputCheckItemListener implements ItemListener
  {
    public void itemStateChanged(ItemEvent e) {

      PickingNoteFrame.this.boxAssisPanel.setVisible(PickingNoteFrame.
        this.secondCheckBox.isSelected());
    }
  }

  /**
   * Inserts a blank assorted line. A DataSetException from the insert is dispatched to the
   * registered exception listeners against bxiTable, and rethrown only when no listener is
   * registered.
   */
  private class BxiNewAction extends AbstractAction {
    BxiNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);
      if (!Beans.isDesignTime()) {
        this.putValue(Action.SMALL_ICON,
                      new ImageIcon(getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/addDetail.png")));
      }
      this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
    }

    public void actionPerformed(ActionEvent e) {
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
   * Copies the current assorted line into a new row with LOC_NUM and ACT_BOX emptied and ALLOC_BOX
   * zero, leaving the original untouched; the copy can then be given another location.
   * BxiChangeAction differs by moving the picked boxes over.
   */
  private class BxiSplitAction extends AbstractAction {

    BxiSplitAction() {
      super(DataModel.getDefault().getCaption("SPLITTED"),
          null /* icon */);

      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON,
             new ImageIcon(getClass().getClassLoader().getResource(
          "com/jalratro/workbench/resources/buttons/split.png")));
      }
      putValue(Action.SHORT_DESCRIPTION,
           DataModel.getDefault().getCaption("SPLITTED"));
    }

    public void actionPerformed(ActionEvent event) {
      // Nothing happens when no row is selected in the assorted table.
      if(bxiTable.getSelectedRowCount() <=0){ return;}
      // The record format mirrors bxiDataSet's columns; it is built on first use and reused by
      // BxiChangeAction as well.
      if (recordFormat == null) {
        recordFormat = new RecordFormat("@");
        DataSetHelper.saveMetaToRecordFormat(bxiDataSet, recordFormat);
      }
      // The current row is saved into a record before insertRow, because inserting moves the
      // cursor to the new empty row.
      Record record = new Record(recordFormat);
      DataRow row =new DataRow(bxiDataSet);
      bxiDataSet.getDataRow(row);
      DataSetHelper.saveRowToRecord(row,record);
      record.getField("LOC_NUM").clear();
      record.getField("ACT_BOX").clear();
      record.getField("ALLOC_BOX").setNumber(BigDecimal.ZERO);
      bxiDataSet.insertRow(false);
      // copy the stored data columns, except warehouse and location name, into the new row
      for (int i = 0; i < bxiDataSet.getColumnCount(); i++) {
        // WAREH_ID and LOC_NAME are skipped by name in addition to every calculated column.
        if (bxiDataSet.getColumn(i).getCalcType() == 0 && !bxiDataSet.getColumn(i).getColumnName().equals("WAREH_ID") && !bxiDataSet.getColumn(i).getColumnName().equals("LOC_NAME")) {
          Variant v = new Variant();
          DataSetHelper.loadValueFromField(0, v  /*value */,
                record.getField(bxiDataSet.getColumn(i).getColumnName()) /* field */);
          bxiDataSet.setVariant(i, v);
        }
      }
            
    }
  }

  /**
   * Deletes every assorted line in one deleteAllRows call.
   */
  private class BxiClearAction extends AbstractAction {
    BxiClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
      if (!Beans.isDesignTime()) {
        this.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader()
        .getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }
      this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
    }

    public void actionPerformed(ActionEvent e) {
      bxiDataSet.deleteAllRows();
    }

  }

  /**
   * Deletes the current assorted line, or every selected one by internal row id, as
   * UIDDeleteAction does for UIDs.
   */
  private class BxiDeleteAction extends AbstractAction {

    BxiDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE_LINE"));
    }

    public void actionPerformed(ActionEvent e) {
      if (bxiTable.getSelectedRowCount() > 1) {
        int[] idx = bxiTable.getSelectedRows();
        long[] rowsIdx = new long[idx.length];
        for (int i = 0; i < idx.length; i++) {
          bxiDataSet.goToRow(idx[i]);
          rowsIdx[i] = bxiDataSet.getInternalRow();
        }
        for (long rowIdx : rowsIdx) {
          bxiDataSet.goToInternalRow(rowIdx);
          bxiDataSet.deleteRow();
        }
      } else {
        bxiDataSet.deleteRow();
      }

    }
  }

  /**
   * Imports assorted lines from a data-collector file on a background thread. Each record's code
   * is resolved as a box or as a product assortment, and every resulting assortment adds to the
   * matching line's ACT_BOX or becomes a new line. All data set work runs on the event thread
   * through invokeAndWait, one source record at a time, and a failure pauses the thread until the
   * user answers in the ProcessingDialog.
   */
  private class BxiImportFromDcAction extends AbstractAction {

    BxiImportFromDcAction() {
      super(DataModel.getDefault().getCaption("IMPORT"), null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/import.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("IMPORT"));
    }

    public void actionPerformed(ActionEvent event) {
      // A pending edit is stored first so the import starts from posted rows.
      if (bxiDataSet.isEditing()) {
        bxiDataSet.post();
      }
      // The location flag is read once on the event thread before the worker starts and is
      // captured as a final local.
      final boolean locAdopted = BoolStr.getBoolean(masterDataSet.getString("LOC_ADOPTED"));
      // 0 = running; the processing dialog sets 2 (retry), 3 (skip) or anything else (abort)
      final ObjectHolder status = new ObjectHolder();
      status.object = 0;
      final ProcessingDialog dialog = new ProcessingDialog();
      Thread thread = new Thread(new Runnable() {
        public void run() {
          String message = null;
          try {
            // The device configured for DOC_DTL uploads its file; the field layout comes from the
            // .format resource named by DC_DOC_BXI_LOC in prepareData.
            String fileName = DataCollectorFactory.getDevice(dataCollectorDocDtl).uploadFile();
            InputStream formatStream = ResourceLocater.loadStream(docBxiLocation + ".format");
            FormattedData data = new FormattedData(formatStream);
            formatStream.close();
            FileInputStream fileStream = new FileInputStream(fileName);
            data.load(fileStream);
            fileStream.close();
            final RecordSet collectedData = data.getData();
            // With location adoption, each record needs a location: either the file has a LOC_NUM
            // field or the assistance panel has one chosen; otherwise the import stops before any
            // row changes.
            if (locAdopted && collectedData.getFormat().getField("LOC_NUM") == null
                && bxiLocationInputPanel.getLocationData() == null) {
              throw new Exception(resourceBundle.getString("MSG_LOC_NUM_IS_REQUIRED_IN_DATA_COLLECTOR"));
            }
            // Holders are created once and reused for every record; box contents are read back
            // from slot 2 of the box holder and assortments from slot 0 of the product holder.
            final VariantHolder errorHolder = new VariantHolder();
            VariantHolder bxiHolder = new VariantHolder();
            RecordSet[] bxiSets = new RecordSet[3];
            bxiSets[0] = new TransientRecordSet();
            bxiHolder.value = bxiSets;
            final VariantHolder productBxiHolder = new VariantHolder();
            RecordSet[] productBxiSets = new RecordSet[2];
            productBxiSets[0] = new TransientRecordSet();
            productBxiHolder.value = productBxiSets;
            final Box box = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(Box.class);
            final VariantHolder boxHolder = new VariantHolder();
            TransientRecordSet[] boxSets = new TransientRecordSet[3];
            boxSets[2] = new TransientRecordSet();
            boxHolder.value = boxSets;
            // Lines are matched on product class, color, edition and eigen string, plus LOC_NUM
            // with adoption, the same key the assistance input listener uses.
            final DataRow locateRow = new DataRow(bxiDataSet,
                locAdopted ? new String[]{"PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR", "LOC_NUM"}
                : new String[]{"PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR"});
            int i = 0;
            // postedCount counts the contents of the current source record already posted. A retry
            // after a failure starts from it instead of adding those contents twice; e.g. a box
            // with four assortments failing at the third retries from index 2.
            final int[] postedCount = new int[1];
            while (i < collectedData.recordCount() && ((Integer) status.object).intValue() == 0) {
              final ObjectHolder succeeded = new ObjectHolder();
              succeeded.object = true;
              final Record collectedRecord = collectedData.getRecord(i);
              SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                  try {
                    String code = collectedRecord.getField("PROD_CLS_CODE").getString();
                    String locNum = null;
                    if (locAdopted) {
                      if (collectedData.getFormat().getField("LOC_NUM") != null) {
                        locNum = collectedRecord.getField("LOC_NUM").getString();
                      } else {
                        locNum = bxiLocationInputPanel.getLocationData().getField("LOC_NUM")
                            .getString();
                      }
                    }
                    BigDecimal boxCount = collectedRecord.getField("BOX").getNumber();
                    boolean boxScanned = false;
                    RecordSet recordSet;
                    // a code matching the barcode pattern may be a box; otherwise look it up as a product
                    if (barcodePattern.matcher(code).matches()
                        && box.get(code, boxHolder, errorHolder)) {
                      recordSet = ((RecordSet[]) boxHolder.value)[2];
                      boxScanned = true;
                    } else {
                      if (!ProductBxiHelper.get(code, productBxiHolder, errorHolder)) {
                        throw new Exception((String) errorHolder.value);
                      }
                      recordSet = ((RecordSet[]) productBxiHolder.value)[0];
                    }
                    for (int j = postedCount[0]; j < recordSet.recordCount(); j++) {
                      Record record = recordSet.getRecord(j);
                      String prodClsCode = record.getField("PROD_CLS_CODE").getString();
                      BigDecimal colorId = record.getField("COLOR_ID").getNumber();
                      String edition = record.getField("EDITION").getString();
                      String egnStr = record.getField("EGN_STR").getString();
                      String ssn = record.getField("SAT_NUM").getString();
                      locateRow.setString("PROD_CLS_CODE", prodClsCode);
                      locateRow.setBigDecimal("COLOR_ID", colorId);
                      locateRow.setString("EDITION", edition);
                      locateRow.setString("EGN_STR", egnStr);
                      if (locAdopted) {
                        locateRow.setString("LOC_NUM", locNum);
                      }
                      // An existing line gains the quantity, a missing one is inserted with it.
                      // For a box the content's BOX value times the scanned count is used, e.g. 2
                      // per box scanned 3 times adds 6; for a product the scanned count is used as
                      // is.
                      if (bxiDataSet.locate(locateRow, Locate.FIRST)) {
                        bxiDataSet.editRow();
                        bxiDataSet.setBigDecimal("ACT_BOX",
                            bxiDataSet.getBigDecimal("ACT_BOX")
                            .add(boxScanned
                            ? record.getField("BOX").getNumber().multiply(boxCount) : boxCount));
                      } else {
                        bxiDataSet.insertRow(false);
                        bxiDataSet.setString("PROD_CLS_CODE", prodClsCode);
                        bxiDataSet.setBigDecimal("COLOR_ID", colorId);
                        bxiDataSet.setString("EDITION", edition);
                        bxiDataSet.setString("EGN_STR", egnStr);
                        bxiDataSet.setString("SAT_NUM", ssn);
                        if (locAdopted) {
                          bxiDataSet.setString("LOC_NUM", locNum);
                        }
                        bxiDataSet.setBigDecimal("ACT_BOX",
                            boxScanned ? record.getField("BOX").getNumber().multiply(boxCount)
                            : boxCount);
                      }
                      // Each row is posted, running validateDetail, before postedCount advances,
                      // so the count only covers rows actually stored.
                      bxiDataSet.post();
                      postedCount[0]++;
                    }
                  } catch (Exception ex) {
                    bxiDataSet.cancel();
                    dialog.request(ex.getMessage());
                    succeeded.object = false;
                  }
                }
              });
              // Success moves to the next record and resets the per-record progress count.
              if ((Boolean) succeeded.object) {
                postedCount[0] = 0;
                i++;
                continue;
              }
              // wait for the user's answer in the processing dialog
              synchronized (status) {
                // wait returns only on notify or interrupt, so the dialog has to notify this
                // holder when it changes the value; the loop re-checks in case of an early
                // wake-up. An interrupt leaves the wait with the value still 0.
                while (((Integer) status.object).intValue() == 0) {
                  try {
                    status.wait();
                  } catch (InterruptedException ex) {
                    break;
                  }
                }
              }
              // A retry keeps postedCount so the record resumes where it failed; a skip clears it.
              // Any other value, including the 0 left by an interrupt, is replaced by 4 and ends
              // the import.
              if (((Integer) status.object).intValue() == 2) {
                status.object = 0;
                continue;
              }
              if (((Integer) status.object).intValue() != 3) {
                status.object = 4;
                break;
              }
              status.object = 0;
              postedCount[0] = 0;
              i++;
            }
          } catch (Exception ex) {
            // InterruptedException ends the import without a message; other errors are formatted
            // for display.
            if (!(ex instanceof InterruptedException)) {
              message = ExceptionFormat.format(ex);
            }
          }
          try {
            SwingUtilities.invokeAndWait(new Runnable() {
              public void run() {
                // Closing the dialog and moving to the current row run on the event thread, like
                // all data set access here.
                dialog.close();
                bxiDataSet.goToRow(bxiDataSet.getRow());
              }
            });
          } catch (Exception ex) {}
          if (message != null) {
            final String errorMessage = message;
            // The error box is shown with invokeLater after the dialog has closed, so the worker
            // thread does not wait for the user and ends right after.
            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                JOptionPane.showMessageDialog(PickingNoteFrame.this, errorMessage,
                    PickingNoteFrame.this.getTitle(), JOptionPane.ERROR_MESSAGE);
              }
            });
          }
        }
      });
      // The dialog receives the status holder it updates and the thread doing the import.
      dialog.start(PickingNoteFrame.this, status, resourceBundle.getString("MSG_LOADING_FROM_DATA_COLLECTOR"), thread);
    }
  }

  /**
   * Rounds each spec quantity entered on an assorted line to the class's QTY_DIGIT decimals, half
   * up, e.g. 2.345 with QTY_DIGIT 2 becomes 2.35; null is left as is.
   */
  private class BxiDataSetQtyColumnChangeListener extends ColumnChangeAdapter {

    public void validate(DataSet dataSet, Column column, Variant newValue) {
      if (newValue.isNull()) {
        return;
      }
      newValue.setBigDecimal(newValue.getBigDecimal().setScale(dataSet.
          getBigDecimal(
          "QTY_DIGIT").intValue(), BigDecimal.ROUND_HALF_UP));
    }
  }

  /**
   * Assorted lines reuse the product-line LOC_NUM validation, so the location lookup and LOC_ID
   * fill are the same on both tabs.
   */
  private class BxiDataSetLocNumColumnChangeListener extends ColumnChangeAdapter {

    public void validate(DataSet dataSet, Column column, Variant newValue) throws DataSetException, Exception {
      detailDataSet.getColumn("LOC_NUM").getColumnChangeListener().validate(dataSet, column, newValue);
    }
  }

  /**
   * Reuses the product-line color id validation for assorted lines.
   */
  private class BxiDataSetColorIdColumnChangeListener extends ColumnChangeAdapter {

    public void validate(DataSet dataSet, Column column, Variant newValue) throws DataSetException, Exception {
      detailDataSet.getColumn("COLOR_ID").getColumnChangeListener().validate(dataSet, column, newValue);
    }
  }

  /**
   * Opens the spec selection for the line's product class. The chosen record is kept in recordPss
   * so BxiTdDataSetColumnChangeListener can use it without a remote lookup when BLK_SPEC_NUM is
   * then set.
   */
  private class BxiDataSetBlkSpecNumColumnCustomEditListener implements ColumnCustomEditListener {

    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet recordSet = SpecInProductSelectDialog.select(PickingNoteFrame.this, dataSet.getBigDecimal("PROD_CLS_ID"), false);
      if (recordSet != null) {
        recordPss = recordSet.getRecord(0);
        Variant variant = new Variant(Variant.STRING);
        variant.setString(recordSet.getRecord(0).getField("SPEC_NUM").getString());
        return variant;
      } else {
        return null;
      }
    }
  }

  /**
   * Assorted lines reuse the product-line location selection dialog.
   */
  private class BxiDataSetLocNumColumnCustomEditListener implements ColumnCustomEditListener {

    public Variant customEdit(DataSet dataSet, Column column) {
      return detailDataSet.getColumn("LOC_NUM").getColumnCustomEditListener().customEdit(dataSet, column);
    }
  }

  /**
   * Assorted lines reuse the product-line edition selection dialog.
   */
  private class BxiDataSetEditionColumnCustomEditListener implements ColumnCustomEditListener {

    public Variant customEdit(DataSet dataSet, Column column) {
      return detailDataSet.getColumn("EDITION").getColumnCustomEditListener().customEdit(dataSet, column);
    }
  }

  /**
   * Assorted lines reuse the product-line color selection dialog.
   */
  private class BxiDataSetColorCodeColumnCustomEditListener implements ColumnCustomEditListener {

    public Variant customEdit(DataSet dataSet, Column column) {
      return detailDataSet.getColumn("COLOR_CODE").getColumnCustomEditListener().customEdit(dataSet, column);
    }
  }

  /**
   * Assorted lines reuse the product-line class validation, including its handling of
   * currentBxiRecord.
   */
  private class BxiDataSetProdClsCodeColumnChangeListener extends ColumnChangeAdapter {

    public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
      detailDataSet.getColumn("PROD_CLS_CODE").getColumnChangeListener().validate(dataSet, column, newValue);
    }
  }

  /**
   * Skipped during box filling, where product codes come from box contents already resolved;
   * otherwise validated like a product line's code, including the check that the product is on the
   * delivery note.
   */
  private class BxiDataSetProdCodeColumnChangeListener extends ColumnChangeAdapter {

    public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
      if (boxFilling) {
        return;
      }

      detailDataSet.getColumn("PROD_CODE").getColumnChangeListener().validate(dataSet, column, newValue);
    }
  }

  /**
   * Assorted lines reuse the product-line class selection dialog.
   */
  private class BxiDataSetProdClsCodeColumnCustomEditListener implements ColumnCustomEditListener {

    public Variant customEdit(DataSet dataSet, Column column) {
      return detailDataSet.getColumn("PROD_CLS_CODE").getColumnCustomEditListener().customEdit(dataSet, column);
    }
  }

  /**
   * Adds several assorted lines from a multi-select dialog, each with one allocated and one picked
   * box; the bulk-spec setting goes to the dialog in its option map.
   */
  private class BxiBatchAction extends AbstractAction {

    BxiBatchAction() {
      super(DataModel.getDefault().getCaption("NEW_LINES"), null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/batchDetail.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINES"));
    }

    public void actionPerformed(ActionEvent e) {
      HashMap map = new HashMap();
      map.put("BULK_BXI_ENABLED", bulkBxiEnabled);
      RecordSet recordSet;
      if ((recordSet = ProductBxiSelectDialog.select(PickingNoteFrame.this, null, map, true, false)) != null) {
        // A blank new row left by an earlier New is cancelled rather than posted, since posting it
        // would fail the required checks in validateDetail; any other pending edit is posted.
        if (bxiDataSet.isEditingNewRow() && bxiDataSet.isNull("PROD_CLS_ID")) {
          bxiDataSet.cancel();
        } else {
          bxiDataSet.post();
        }
        bxiDataSet.last();
        for (int i = 0; i < recordSet.recordCount(); i++) {
          // currentBxiRecord carries each selected record to the product class listener, which
          // then copies class data from it instead of a remote lookup and clears it after use; it
          // is assigned again just before the columns are set.
          currentBxiRecord = recordSet.getRecord(i);

          String prodClsCode = currentBxiRecord.getField("PROD_CLS_CODE").getString();
          BigDecimal colorId = currentBxiRecord.getField("COLOR_ID").getNumber();
          String edition = currentBxiRecord.getField("EDITION").getString();
          String egnStr = currentBxiRecord.getField("EGN_STR").getString();
          String ssn = currentBxiRecord.getField("SAT_NUM").getString();
          String blkSpecNum = currentBxiRecord.getField("BLK_SPEC_NUM").getString();

          bxiDataSet.insertRow(false);
          currentBxiRecord = recordSet.getRecord(i);

          bxiDataSet.setString("PROD_CLS_CODE", prodClsCode);
          bxiDataSet.setBigDecimal("COLOR_ID", colorId);
          bxiDataSet.setString("EDITION", edition);
          bxiDataSet.setString("EGN_STR", egnStr);
          // An assortment number takes precedence over a bulk spec number, which takes precedence
          // over plain quantities, where the eigen string is spread into the QTY cells. Setting
          // SAT_NUM or BLK_SPEC_NUM runs BxiTdDataSetColumnChangeListener, which fills the cells
          // itself.
          if (ssn.length() > 0) {
            bxiDataSet.setString("SAT_NUM", ssn);
          } else if (blkSpecNum.length() > 0) {
            bxiDataSet.setString("BLK_SPEC_NUM", blkSpecNum);
          } else {
            SpecHelper.fillInEigenString(egnStr, bxiDataSet, "QTY", true);
          }
          bxiDataSet.setBigDecimal("ALLOC_BOX", BigDecimal.ONE);
          bxiDataSet.setBigDecimal("ACT_BOX", BigDecimal.ONE);
          bxiDataSet.post();
        }
      }
    }
  }

  /**
   * Deletes all box lines in one deleteAllRows call.
   */
  private class BoxClearAction extends AbstractAction {
    BoxClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
      if (!Beans.isDesignTime()) {
        this.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader()
        .getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }
      this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
    }

    public void actionPerformed(ActionEvent e) {
      boxDataSet.deleteAllRows();
    };

  }

  /**
   * Clamps ACT_BOX on a box line to the range -1 to 1, e.g. 3 becomes 1 and -5 becomes -1; values
   * in between such as 0 pass unchanged.
   */
  private class BoxDataSetActBoxColumnChangeListener extends
    ColumnChangeAdapter
  {
    public void validate(DataSet dataSet, Column column, Variant value) {

      if (value.getAsBigDecimal().compareTo(BigDecimal.ONE) > 0) {
        value.setBigDecimal(BigDecimal.ONE);

      } else if (value.getAsBigDecimal().compareTo(BigDecimal.ONE
        .negate()) < 0) {
        value.setBigDecimal(BigDecimal.ONE.negate());
      }
    }
  }

  /**
   * Entering a box code fetches the box from the remote Box service, rejects it when the note's
   * actual stock form is ASSORTED_BOXED but the box has no BXI_ENABLED, and copies its class,
   * color, assortment and eigen string into the row with ACT_BOX 1 and ALLOC_BOX 0. An empty code
   * nulls all of these columns.
   */
  private class BoxDataSetBoxCodeColumnChangeListener extends
    ColumnChangeAdapter
  {
    public void validate(DataSet dataSet, Column column, Variant value)
            throws Exception {
      if (value.getString().length() == 0) {
        value.setNull(1);
        dataSet.setAssignedNull("BXI_ENABLED");
        dataSet.setAssignedNull("PROD_CLS_ID");
        dataSet.setAssignedNull("COLOR_ID");
        dataSet.setAssignedNull("SAT_ID");
        dataSet.setAssignedNull("EGN_STR");
        dataSet.setAssignedNull("ALLOC_BOX");
        dataSet.setAssignedNull("ACT_BOX");

      } else {

        try {
          Box box = new RMIProxy(Consumer.getDefaultConsumer()
            .getSession()).newStub(Box.class);
          VariantHolder stmtHolder = new VariantHolder();

          // Slots 0 and 1 receive the box header and its contents; they are kept in boxRecord and
          // boxRecordSet for validateDetail to apply when the row is posted.
          stmtHolder.value = (new TransientRecordSet[] {
                    new TransientRecordSet(),
                    new TransientRecordSet(), null});
          VariantHolder dtlHolder = new VariantHolder();

          if (!box.get(value.getString(), stmtHolder, dtlHolder)) {
            throw new RemoteException((String)dtlHolder.value);
          }

          PickingNoteFrame.this.boxRecord = ((RecordSet[])stmtHolder.
            value)[0].getRecord(0);
          PickingNoteFrame.this.boxRecordSet = ((RecordSet[])
            stmtHolder.value)[1];

          if (PickingNoteFrame.this.masterDataSet.getString(
              "ACT_STK_FORM").equals(StockForm.ASSORTED_BOXED) &&
              !BoolStr.getBoolean(PickingNoteFrame.this.
                        boxRecord.getField("BXI_ENABLED").
                        toString())) {
            throw new Exception(MessageFormat.format(DataModel.
              getDefault().getSentence("MSG_DOC_MUST_BE_OF_TYPE"),
              new Object[] {DataModel.getDefault().getCaption(
              "BOX"),
                            value.getString(),
                            DataModel.getDefault().
                            getCaption("ASSORTED_BOX")}));
          }

          dataSet.setString("BXI_ENABLED",
                    PickingNoteFrame.this.boxRecord.getField(
                      "BXI_ENABLED").
                    getString());
          dataSet.setBigDecimal("PROD_CLS_ID",
                      PickingNoteFrame.this.boxRecord.
                      getField("PROD_CLS_ID").getNumber());
          dataSet.setBigDecimal("COLOR_ID",
                      PickingNoteFrame.this.boxRecord.
                      getField("COLOR_ID").getNumber());

          // SAT_ID is only written when the box has one, so a null there leaves the row's earlier
          // value.
          if (!PickingNoteFrame.this.boxRecord.getField("SAT_ID").
            isNull()) {
            dataSet.setBigDecimal("SAT_ID",
                        PickingNoteFrame.this.boxRecord.
                        getField("SAT_ID").getNumber());
          }

          dataSet.setString("EGN_STR",
                    PickingNoteFrame.this.boxRecord.
                    getField("EGN_STR").
                    getString());
          dataSet.setBigDecimal("ACT_BOX", BigDecimal.ONE);
          dataSet.setBigDecimal("ALLOC_BOX", BigDecimal.ZERO);
        } finally {

          // boxRecord is dropped in finally unless the row is BXI-enabled, also after a failed
          // lookup; validateDetail only hands boxRecord to fillInBxi for BXI-enabled rows.
          if (!BoolStr.getBoolean(dataSet.getString("BXI_ENABLED"))) {
            PickingNoteFrame.this.boxRecord = null;
          }

        }
      }
    }
  }

  /**
   * Before a box line is removed, its contents are reversed out of the bxi and product lines. The
   * flag is true unless ACT_BOX is -1, the same value validateDetail uses when withdrawing a box
   * counted +1 or -1.
   */
  private class BoxDataSetEditListener extends EditAdapter
  {
    @Override
    public void deleting(DataSet dataSet) throws Exception {
      // A row without a box code never contributed contents, so nothing is undone for it.
      if (dataSet.getString("BOX_CODE").length() > 0) {
        String[] statusFields = {
                    "LOC_ID", "LOC_NUM"};
        Object[] statusValues = {
                    dataSet.getBigDecimal("LOC_ID"),
                    dataSet.getString("LOC_NUM")};
        String[] completedFields = {
                       "ALLOC_QTY"};
        String[] countCompletedFields = {
                        "ALLOC_BOX"};

        boolean increase = true;

        if (dataSet.getBigDecimal("ACT_BOX").compareTo(BigDecimal.ONE.
            negate()) == 0) {
          increase = false;
        }

        if (BoolStr.getBoolean(dataSet.getString("BXI_ENABLED"))) {
          BoxHelper.fillInBxi(dataSet.getString("BOX_CODE"),
                    increase,
                    PickingNoteFrame.this.bxiDataSet,
                    "ACT_BOX",
                    new String[] {
                    "PROD_CLS_ID", "COLOR_ID", "EGN_STR",
                    "LOC_ID"}, statusFields, statusValues,
                    null, countCompletedFields);
        }

        BoxHelper.fillInDetail(dataSet.getString("BOX_CODE"),
                     increase,
                     PickingNoteFrame.this.detailDataSet,
                     "ACT_QTY",
                     new String[] {
                     "PROD_ID", "LOC_ID"}, statusFields,
                     statusValues, null, completedFields);
      }
    }
  }

  /**
   * Box lines reuse the product-line LOC_NUM validation.
   */
  private class BoxDataSetLocNumColumnChangeListener extends
    ColumnChangeAdapter
  {
    public void validate(DataSet dataSet, Column column, Variant value)
            throws DataSetException, Exception {
      PickingNoteFrame.this.detailDataSet.getColumn("LOC_NUM").
        getColumnChangeListener().validate(dataSet, column, value);
    }
  }

  /**
   * Box lines reuse the product-line location selection dialog.
   */
  private class BoxDataSetLocNumColumnCustomEditListener implements
    ColumnCustomEditListener
  {
    public Variant customEdit(DataSet dataSet, Column column) {
      return PickingNoteFrame.this.detailDataSet.getColumn("LOC_NUM").
        getColumnCustomEditListener().customEdit(dataSet, column);
    }
  }

  /**
   * Moving between box lines refreshes the detail status, which locks or unlocks columns by the
   * line's allocation.
   */
  private class BoxDataSetNavigationListener
    implements NavigationListener
  {
    public void navigated(NavigationEvent e){
      PickingNoteFrame.this.showDetailStatus();
    }
  }

  /**
   * Deletes the current box line; its contents come back off the other lines through
   * BoxDataSetEditListener.deleting.
   */
  private class BoxDeleteAction extends AbstractAction
  {
    BoxDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);

      if (!Beans.isDesignTime()) {
        // The literal keys are the values of Action.SMALL_ICON and Action.SHORT_DESCRIPTION.
        this.putValue("SmallIcon",
                new ImageIcon(this.getClass().getClassLoader().
                      getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      }

      this.putValue("ShortDescription",
              DataModel.getDefault().getCaption("DELETE_LINE"));
    }

    public void actionPerformed(ActionEvent e) {
      PickingNoteFrame.this.boxDataSet.deleteRow();
    }
  }

  /**
   * Imports box lines from a data-collector file with the same background thread, event-thread
   * edits and retry dialog as the assorted import. Each record is a box code: an existing box line
   * is set to ACT_BOX 1, a missing one is inserted with its code, location and ACT_BOX 1 and
   * posted. No per-record progress count is needed, since each record touches one row.
   */
  private class BoxImportFromDcAction extends AbstractAction
  {
    BoxImportFromDcAction() {
      super(DataModel.getDefault().getCaption("IMPORT"), null);

      if (!Beans.isDesignTime()) {
        this.putValue("SmallIcon",
                new ImageIcon(this.getClass().getClassLoader().
                      getResource("com/jalratro/workbench/resources/buttons/import.png")));
      }

      this.putValue("ShortDescription",
              DataModel.getDefault().getCaption("IMPORT"));
    }

    public void actionPerformed(ActionEvent e) {
      if (PickingNoteFrame.this.boxDataSet.isEditing()) {
        PickingNoteFrame.this.boxDataSet.post();
      }

      final boolean locAdopted = BoolStr.getBoolean(PickingNoteFrame.
        this.masterDataSet.getString("LOC_ADOPTED"));
      final ObjectHolder stateHolder = new ObjectHolder();

      stateHolder.object = Integer.valueOf(0);

      final ProcessingDialog dialog = new ProcessingDialog();
      Thread thread = new Thread(new Runnable() {
        public void run() {
          String errorMessage = null;

          try {
            String path = DataCollectorFactory
                    .getDevice(PickingNoteFrame.this.
                dataCollectorDocDtl).uploadFile();
            InputStream in = ResourceLocater
                     .loadStream(PickingNoteFrame.
                           this.docBoxLocation +
                           ".format");
            FormattedData formattedData = new FormattedData(in);

            in.close();
            in = new FileInputStream(path);
            formattedData.load(in);
            in.close();

            final RecordSet dataRecords = formattedData.getData();

            if ((locAdopted) &&
                (dataRecords.getFormat().getField("LOC_NUM") ==
                   null) &&
                (PickingNoteFrame.this.boxLocationInputPanel.
                 getLocationData() == null)) {

              throw new Exception(PickingNoteFrame.resourceBundle
                        .getString(
                          "MSG_LOC_NUM_IS_REQUIRED_IN_DATA_COLLECTOR"));

            }

            // Box lines are looked up by code alone; the location read from each record is only
            // written to newly inserted rows.
            final DataRow lookupRow = new DataRow(PickingNoteFrame.
                this.boxDataSet, "BOX_CODE");
            int i = 0;

            while (i < dataRecords.recordCount()) {
              if (((Integer)stateHolder.object).intValue() !=
                  0) {
                break;
              }

              final ObjectHolder continueHolder = new ObjectHolder();

              continueHolder.object = Boolean.valueOf(true);

              final Record dcRecord = dataRecords.getRecord(i);

              SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                  try {
                    String boxCode = dcRecord.getField(
                      "BOX_CODE").getString();
                    String locNum = null;

                    if (locAdopted) {
                      if (dataRecords.getFormat().
                        getField("LOC_NUM") != null) {
                        locNum = dcRecord.getField(
                          "LOC_NUM").getString();
                      } else {
                        locNum = PickingNoteFrame.this.
                          boxLocationInputPanel.
                          getLocationData().getField(
                          "LOC_NUM").getString();
                      }
                    }

                    lookupRow.setString("BOX_CODE", boxCode);

                    // A found line is put in edit mode with ACT_BOX 1 and is not posted here,
                    // unlike an inserted one.
                    if (PickingNoteFrame.this.boxDataSet.
                      locate(lookupRow,
                           32)) {
                      PickingNoteFrame.this.boxDataSet.
                        editRow();
                      PickingNoteFrame.this.boxDataSet.
                        setBigDecimal("ACT_BOX",
                                BigDecimal.ONE);

                    } else {
                      PickingNoteFrame.this.boxDataSet.
                        insertRow(false);
                      PickingNoteFrame.this.boxDataSet.
                        setString("BOX_CODE", boxCode);

                      if (locAdopted) {
                        PickingNoteFrame.this.
                          boxDataSet.setString(
                          "LOC_NUM", locNum);
                      }

                      PickingNoteFrame.this.boxDataSet.
                        setBigDecimal("ACT_BOX",
                                BigDecimal.ONE);
                      PickingNoteFrame.this.boxDataSet.
                        post();
                    }
                  } catch (Exception ex) {
                    // On failure the pending row is cancelled, the message is handed to the
                    // dialog, and the worker waits below for the answer.
                    PickingNoteFrame.this.boxDataSet.
                      cancel();
                    dialog.request(ex.getMessage());
                    continueHolder.object = Boolean.valueOf(false);
                  }
                }
              });

              if (((Boolean)continueHolder.object).
                booleanValue()) {
                i++;
                continue;
              }

              // Wait for the user's answer in the processing dialog:
              // 2 retries the record, 3 skips it, anything else stops.
              synchronized (stateHolder) {

                while (((Integer)stateHolder.object).
                     intValue() == 0) {
                  try {
                    stateHolder.wait();
                  } catch (InterruptedException ex) {
                    break;
                  }
                }

              }

              // A retry re-runs the same record; a skip moves on; any other value, including the 0
              // left by an interrupt, becomes 4 and ends the import.
              if (((Integer)stateHolder.object).intValue() == 2) {
                stateHolder.object = Integer.valueOf(0);
                continue;
              }

              if (((Integer)stateHolder.object).intValue() !=
                  3) {
                stateHolder.object = Integer.valueOf(4);
                break;
              }

              stateHolder.object = Integer.valueOf(0);

              i++;
            }
          }
           catch (Exception ex) {
             // InterruptedException ends the import without a message; other errors are formatted
             // for display after the dialog closes.
             if (!(ex instanceof InterruptedException)) {
               errorMessage = ExceptionFormat.format(ex);
             }

          }

          try {
            SwingUtilities.invokeAndWait(new Runnable() {
              public void run() {
                dialog.close();
                PickingNoteFrame.this.boxDataSet.goToRow(
                  PickingNoteFrame.this.boxDataSet.getRow());
              }
            });
          } catch (Exception ex) {}

          if (errorMessage != null) {
            final String message = errorMessage;

            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                JOptionPane.showMessageDialog(PickingNoteFrame.this,
                                message,
                                PickingNoteFrame.this.
                                getTitle(),
                                JOptionPane.ERROR_MESSAGE);
              }
            });
          }
        }
      });

      dialog.start(PickingNoteFrame.this,
             stateHolder,
             PickingNoteFrame.resourceBundle.getString(
               "MSG_LOADING_FROM_DATA_COLLECTOR"),
             thread);
    }
  }

  /**
   * Inserts a blank box line; insert failures are dispatched to the registered DataSetException
   * listeners against boxTable, or rethrown when none exist.
   */
  private class BoxNewAction extends AbstractAction
  {
    BoxNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);

      if (!Beans.isDesignTime()) {
        this.putValue("SmallIcon",
                new ImageIcon(this.getClass().getClassLoader().
                      getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));
      }

      this.putValue("ShortDescription",
              DataModel.getDefault().getCaption("NEW_LINE"));
    }

    public void actionPerformed(ActionEvent e) {

      try {
        PickingNoteFrame.this.boxDataSet.insertRow(false);
      } catch (DataSetException ex) {
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().
            dispatch(new ExceptionEvent(PickingNoteFrame.this.
                          boxDataSet,
                          PickingNoteFrame.this.
                          boxTable, ex));
        } else {
          throw ex;
        }
      }
    }
  }

  /**
   * Shows or hides the assorted assistance panel; on showing, updateScope refreshes the stock
   * scope its input panel uses, since the warehouse may have changed while it was hidden.
   */
  private class BxiAssisInputCheckItemListener implements ItemListener
  {
    public void itemStateChanged(ItemEvent e) {
      PickingNoteFrame.this.bxiAssisPanel.setVisible(PickingNoteFrame.
        this.bxiAssisCheck.isSelected());

      if (PickingNoteFrame.this.bxiAssisPanel.isVisible()) {
        PickingNoteFrame.this.updateScope();
      }

    }
  }

  /**
   * Messages for the data-collector imports, read from the Res bundle of this class's package when
   * the class is initialised.
   */
  static private ResourceBundle resourceBundle =
      ResourceBundle.getBundle(PickingNoteFrame.class.getPackage().getName() + ".Res");

  private JLabel headerLabel;
  // Widgets and lookup data sets created in this frame's layout code
  private JButton buttonBxiChange;
  private JPanel searchFieldPanel;

  private JLabel locationLabel;
  /**
   * The actions are created in field initialisers, which run before initLayout in the constructor,
   * so the toolbars, menus and linkDetailDataSets can bind these instances.
   */
  private ConfirmAction confirmAction = new ConfirmAction();
  private RedoAction redoAction = new RedoAction();
  private CheckAction checkAction = new CheckAction();
  private UncheckAction uncheckAction = new UncheckAction();
  private SuspendAction suspendAction = new SuspendAction();
  private ResumeAction resumeAction = new ResumeAction();
  private AbolishAction abolishAction = new AbolishAction();
  private BxiNewAction bxiNewAction = new BxiNewAction();
  private BxiBatchAction bxiBatchAction = new BxiBatchAction();
  private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();
  private BxiClearAction bxiClearAction = new BxiClearAction();
  private BoxClearAction boxClearAction = new BoxClearAction();
  private BoxDeleteAction boxDeleteAction = new BoxDeleteAction();
  private BoxNewAction boxNewAction = new BoxNewAction();
  private DetailImportFromDcAction detailImportFromDcAction = new DetailImportFromDcAction();
  private DtlSplitAction dtlSplitAction = new DtlSplitAction();
  private DtlChangeAction dtlChangeAction = new DtlChangeAction();
  private BxiSplitAction bxiSplitAction = new BxiSplitAction();
  private BxiChangeAction bxiChangeAction = new BxiChangeAction();
  private BxiImportFromDcAction bxiImportFromDcAction = new BxiImportFromDcAction();
  private BoxImportFromDcAction boxImportFromDcAction = new BoxImportFromDcAction();
  private UIDDeleteAction uidDeleteAction = new UIDDeleteAction();
  private UIDClearAction uidClearAction = new UIDClearAction();
  private JPanel panelHeader;
  private JPanel panelSearch;
  private JdbComboBox actStkFormCombo;
  private JLabel firstLabel;
  private JdbComboBox allocStkFormCombo;
  private JLabel labelType;
  private JLabel labelDate;
  private JdbTextField docNumberField;
  private JLabel infoLabel;

  private JdbTextField textFieldDocDate;
  private JdbTextField textFieldNote;
  private JdbTextField gdnNumField;
  private JdbButton buttonSearch;
  private JPanel panelInfo;
  private JLabel hyperlinkLabel;
  private JLabel labelDept;
  private JdbTextField textFieldDocNo;
  private JdbButton buttonPick;
  private JdbTextField textFieldSupplier;
  private JPanel panelProduct;
  private JLabel labelProduct;
  private ProductInputPanel productInputPanel;
  private JPanel inputAssistPanel;
  private LocationInputPanel adoptedLocationPanel;
  private JPanel bxiAssisPanel;
  private ProductBxiInputPanel productBxiInputPanel;
  private LocationInputPanel bxiLocationInputPanel;
  private JPanel boxAssisPanel;
  private BoxInputPanel boxInputPanel;
  private LocationInputPanel boxLocationInputPanel;
  private PssInfoPanel pssInfoPanel;

  private JCheckBox checkBoxShowAll;

  private JCheckBox checkBoxAutoPost;

  private JPanel optionPanel;
  private JPanel panelPss;
  private JPanel panelCheck;
  private JCheckBox bxiAssisCheck;
  private JCheckBox secondCheckBox;
  private JPanel firstPanel;
  private JdbTextArea textAreaRemark;
  private JScrollPane scrollRemark;
  private JPanel panelOther;
  private JCheckBox checkBoxUrgent;

  private JPanel detailExtPanel;

  private JdbTable sumTable;

  private JLabel sumLabel;

  private JToolBar sumToolBar;

  private JButton importButton;
  private JCheckBox checkBoxHold;
  private JCheckBox checkBoxFinal;

  private JPanel operatorPanel;
  private JPanel secondPanel;
  private JPanel panelSummary;
  private JdbLabel labelTotalQty;
  private JdbLabel labelTotalAmt;

  private JLabel oprLabel;
  private JLabel labelTotalOther;
  private JdbTextField textFieldCurrency;
  private JLabel labelRate;
  private JdbLabel labelWeight;
  private JLabel hiddenLabel;
  private JLabel labelCount;
  private JLabel labelExtra;
  private JPanel panelDetailTop;
  private JPanel panelDetailBottom;
  private JdbTable dataTable;
  private TableScrollPane scrollDetail;
  private JButton buttonDetailNew;
  private JButton buttonDetailDelete;
  private JToolBar toolBarDetail;
  private JPanel panelBoxTop;
  private JPanel panelBoxBottom;
  private JLabel labelBoxNo;
  private JdbLabel labelBoxQty;
  private JLabel fourthLabel;
  private JdbLabel labelBoxVolume;
  private JLabel labelBoxType;
  private JdbLabel labelBoxCode;
  private JLabel labelBoxName;
  private JdbLabel labelBoxStatus;
  private JdbLabel labelBoxRemark;
  private JLabel fifthLabel;
  private JdbLabel labelBoxOther;
  private JLabel labelBoxSum;
  private JPanel panelBoxDetail;
  private JdbLabel allocBoxSumLabel;
  private JLabel labelBxiQty;
  private JdbLabel actBoxSumLabel;
  private JLabel labelBxiLot;
  private JLabel labelBxiExpiry;
  private JdbLabel allocBoxQtySumLabel;
  private JLabel labelBxiRemark;
  private JdbLabel actBoxQtySumLabel;
  private JLabel bxiRowCountLabel;
  private JLabel labelBxiDate;
  private JPanel panelBxiTop;

  private JPanel bxiSumPanel;
  private JPanel panelBxiMiddle;
  private JPanel panelBxiBottom;
  private JPanel assortedPanel;
  private JdbTable bxiTable;
  private TableScrollPane scrollBox;
  private JButton buttonBoxNew;
  private JButton buttonBoxDelete;
  private JButton buttonBoxClear;
  private JButton buttonBoxImport;
  private JToolBar toolBarBox;
  private JdbTable boxTable;
  private TableScrollPane scrollBxi;
  private JLabel boxRowCountLabel;
  private JLabel labelBxiCount;
  private JPanel panelBxiTools;
  private JPanel panelBxiBody;
  private JPanel panelBxiFooter;
  private JButton buttonBxiNew;
  private JButton buttonBxiDelete;
  private JButton buttonBxiClear;
  private JToolBar toolBar;
  private JPanel boxPanel;
  private JPanel panelUidTop;
  private JPanel panelUidBottom;
  private JPanel panelUidMiddle;
  private JLabel labelUidNo;
  private JdbTextField textFieldUidNo;
  private JLabel labelUidQty;
  private JdbTextField textFieldUidQty;
  private JLabel labelUidLocation;
  private JdbTextField textFieldUidLocation;
  private JLabel labelUidLot;
  private JdbTextField textFieldUidLot;
  private JLabel labelUidExpiry;
  private JTextField searchField;
  private JPanel panelMenu;
  private JMenuItem menuItemNew;
  private JMenuItem menuItemDelete;
  private JMenuItem menuItemClear;
  private JMenuItem menuItemImport;
  /**
   * Lookup sets filled in prepared and used as pick lists. stockFormSet is a second copy of the
   * stock forms that filterByStockForm trims for the actual-form combo.
   */
  private StorageDataSet booleanCodes;
  private StorageDataSet stockFormCodes;
  private StorageDataSet stockFormSet;
  private StorageDataSet progCodes;
  /**
   * Unique-ID lines; initLayout disables insert and update on this set, and the product input
   * panel gets it as its UID validator and register.
   */
  private StorageDataSet uidDataSet;

  // Builds the data sets with their columns and listeners, and lays out the panels, toolbars, tabs and menus.
  private void initLayout() throws Exception {
    // The lookup sets are created first because the pick-list descriptors below refer to them.
    booleanCodes = new StorageDataSet();
    stockFormCodes = new StorageDataSet();
    stockFormSet = new StorageDataSet();
    progCodes = new StorageDataSet();
    editionCodes = new StorageDataSet();
    satDataSet = new StorageDataSet();
    // Master columns: header fields, delivery-note and picker columns with their listeners,
    // description columns driven by pick lists, and four sum aggregates over the note totals.
    Column column1 = new Column();
    column1.setVisible(0);
    column1.setModel("PKN.UNIT_ID");
    Column column2 = new Column();
    column2.setModel("SYS_UNIT.UNIT_CODE");
    column2.setVisible(0);
    Column column3 = new Column();
    column3.setVisible(0);
    column3.setModel("SYS_UNIT.UNIT_NAME");
    Column column4 = new Column();
    column4.setModel("PKN.PKN_NUM");
    Column column5 = new Column();
    column5.setModel("PKN.DOC_DATE");
    Column column6 = new Column();
    column6.addColumnCustomEditListener(new MasterDataSetGdnNumColumnCustomEditListener());
    column6.addColumnChangeListener(new MasterDataSetGdnNumColumnChangeListener());
    column6.setModel("PKN.GDN_NUM");
    Column column7 = new Column();
    column7.setVisible(0);
    column7.setModel("STB.WAREH_ID");
    Column column8 = new Column();
    column8.setVisible(0);
    column8.setModel("WAREH.WAREH_NUM");
    Column column9 = new Column();
    column9.setVisible(0);
    column9.setModel("WAREH.WAREH_NAME");
    Column column10 = new Column();
    column10.setModel("WAREH.UID_ADOPTED");
    column10.setVisible(0);
    Column column11 = new Column();
    column11.setModel("SYS_CODE_DESC.UID_ADOPTED_DESC");
    // The description column shows DESCRIPTION from booleanCodes for the code row whose CODE
    // equals this row's UID_ADOPTED.
    column11.setPickList(new com.borland.dx.dataset.PickListDescriptor(
        booleanCodes, new String[] {"CODE"}, new String[] {"DESCRIPTION"},
        new String[] {"UID_ADOPTED"}, "DESCRIPTION", true));
    Column column12 = new Column();
    column12.setVisible(0);
    column12.setModel("WAREH.PICK_UID_REQD");
    Column column13 = new Column();
    column13.setPickList(new com.borland.dx.dataset.PickListDescriptor(
        booleanCodes, new String[] {"CODE"}, new String[] {"DESCRIPTION"},
        new String[] {"PICK_UID_REQD"}, "DESCRIPTION", true));
    column13.setModel("SYS_CODE_DESC.PICK_UID_REQD_DESC");
    Column column14 = new Column();
    column14.setVisible(0);
    column14.addColumnChangeListener(new MasterDataSetAllocStkFormColumnChangeListener());
    column14.setModel("PKN.ALLOC_STK_FORM");
    Column column15 = new Column();
    column15.setPickList(new com.borland.dx.dataset.PickListDescriptor(stockFormCodes,
        new String[] {"CODE"}, new String[] {"DESCRIPTION"},
        new String[] {"ALLOC_STK_FORM"}, "DESCRIPTION", true));
    column15.setModel("SYS_CODE_DESC.ALLOC_STK_FORM_DESC");
    Column column16 = new Column();
    column16.setVisible(0);
    column16.addColumnChangeListener(new MasterDataSetActStkFormColumnChangeListener());
    column16.setModel("PKN.ACT_STK_FORM");
    Column column17 = new Column();
    column17.setPickList(new com.borland.dx.dataset.PickListDescriptor(stockFormSet,
        new String[] {"CODE"}, new String[] {"DESCRIPTION"},
        new String[] {"ACT_STK_FORM"}, "DESCRIPTION", true));
    column17.setModel("SYS_CODE_DESC.ACT_STK_FORM_DESC");
    Column column18 = new Column();
    column18.setVisible(0);
    column18.setModel("STB.LOC_ADOPTED");
    Column column19 = new Column();
    column19.setVisible(0);
    column19.setModel("WAREH.AST_ADOPTED");
    Column column20 = new Column();
    column20.setVisible(0);
    column20.setModel("WAREH.BST_ADOPTED");
    Column column21 = new Column();
    column21.setModel("PKN.TTL_ALLOC_QTY");
    Column column22 = new Column();
    column22.setModel("PKN.TTL_ALLOC_BOX");
    Column column23 = new Column();
    column23.setModel("PKN.TTL_ACT_QTY");
    Column column24 = new Column();
    column24.setModel("PKN.TTL_ACT_BOX");
    Column column25 = new Column();
    column25.setVisible(0);
    column25.setModel("PKN.PICKER_ID");
    Column column26 = new Column();
    column26.addColumnChangeListener(new MasterDataSetPickerNumColumnChangeListener());
    column26.addColumnCustomEditListener(new MasterDataSetPickerNumColumnCustomEditListener());
    column26.setModel("PICKER.PICKER_NUM");
    Column column27 = new Column();
    column27.setModel("PICKER.PICKER_NAME");
    Column column28 = new Column();
    column28.setVisible(0);
    column28.setModel("PKN.OPR_ID");
    Column column29 = new Column();
    column29.setModel("OPR.OPR_NUM");
    Column column30 = new Column();
    column30.setModel("OPR.OPR_NAME");
    Column column31 = new Column();
    column31.setModel("PKN.OP_TIME");
    Column column32 = new Column();
    column32.setVisible(0);
    column32.setModel("PKN.PROGRESS");
    Column column33 = new Column();
    column33.setPickList(new com.borland.dx.dataset.PickListDescriptor(progCodes,
        new String[] {"CODE"}, new String[] {"DESCRIPTION"},
        new String[] {"PROGRESS"}, "DESCRIPTION", true));
    column33.setModel("SYS_CODE_DESC.PROGRESS_DESC");
    Column column34 = new Column();
    column34.setVisible(0);
    column34.setModel("PKN.SUSPENDED");
    Column column35 = new Column();
    column35.setPickList(new com.borland.dx.dataset.PickListDescriptor(
        booleanCodes, new String[] {"CODE"}, new String[] {"DESCRIPTION"},
        new String[] {"SUSPENDED"}, "DESCRIPTION", true));
    column35.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
    Column column36 = new Column();
    column36.setModel("PKN.REMARKS");
    Column column37 = new Column();
    column37.setModel("PKN.TTL_ALLOC_QTY");
    column37.setColumnName("TTL_ALLOC_QTY_SUM");
    // These four aggregates sum the note totals over every loaded header row and feed the footer
    // labels.
    column37.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "TTL_ALLOC_QTY"
        , new com.borland.dx.dataset.SumAggOperator()));
    column37.setCalcType(2);
    Column column38 = new Column();
    column38.setModel("PKN.TTL_ALLOC_BOX");
    column38.setColumnName("TTL_ALLOC_BOX_SUM");
    column38.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "TTL_ALLOC_BOX"
        , new com.borland.dx.dataset.SumAggOperator()));
    column38.setCalcType(2);
    Column column39 = new Column();
    column39.setModel("PKN.TTL_ACT_QTY");
    column39.setColumnName("TTL_ACT_QTY_SUM");
    column39.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "TTL_ACT_QTY"
        , new com.borland.dx.dataset.SumAggOperator()));
    column39.setCalcType(2);
    Column column40 = new Column();
    column40.setModel("PKN.TTL_ACT_BOX");
    column40.setColumnName("TTL_ACT_BOX_SUM");
    column40.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "TTL_ACT_BOX"
        , new com.borland.dx.dataset.SumAggOperator()));
    column40.setCalcType(2);
    // Header edit listener that fills owner and delivery-note defaults into inserted rows.
    masterDataSet.addEditListener(new MasterDataSetEditListener());
    masterDataSet.setColumns(new Column[] {
                             column1, column2, column3, column4, column5, column6,
        column21, column22, column7, column8, column9, column10, column11, column12,
        column13, column17, column16, column15, column14, column18, column19,
        column20, column23, column24, column28, column29, column30, column31,
        column25, column26, column27, column32, column33, column34, column35,
        column36, column37, column38, column39, column40});
    masterDataSet.open();
    colorDataSet = new StorageDataSet();
    specDataSet = new StorageDataSet();
    // Product-line columns. PROD_CODE drives the product lookup; class, color, spec and edition
    // columns are hidden here and reached through the spread two-dimensional view.
    Column column41 = new Column();
    column41.setVisible(0);
    column41.setModel("PKN_DTL.PROD_ID");
    Column column42 = new Column();
    column42.setCustomEditable(true);
    column42.addColumnCustomEditListener(new DetailDataSetProdCodeColumnCustomEditListener());
    column42.addColumnChangeListener(new DetailDataSetProdCodeColumnChangeListener());
    column42.setModel("PRODUCT.PROD_CODE");
    Column column43 = new Column();
    column43.setVisible(0);
    column43.setModel("PROD_CLS.PROD_CLS_ID");
    Column column44 = new Column();
    column44.setCustomEditable(true);
    column44.addColumnCustomEditListener(new DetailDataSetProdClsCodeColumnCustomEditListener());
    column44.addColumnChangeListener(new DetailDataSetProdClsCodeColumnChangeListener());
    column44.setVisible(0);
    column44.setModel("PROD_CLS.PROD_CLS_CODE");
    Column column45 = new Column();
    column45.setEditable(false);
    column45.setModel("PROD_CLS.PROD_NAME");
    Column column46 = new Column();
    column46.setModel("PROD_CLS.UID_ADOPTED");
    column46.setEditable(false);
    column46.setVisible(0);
    Column column47 = new Column();
    column47.setVisible(0);
    column47.setModel("PROD_CLS.SPEC_GRP_ID");
    Column column48 = new Column();
    column48.setVisible(0);
    column48.setModel("PROD_CLS.QTY_DIGIT");
    Column column49 = new Column();
    column49.addColumnChangeListener(new DetailDataSetColorIdColumnChangeListener());
    column49.setVisible(0);
    column49.setModel("PRODUCT.COLOR_ID");
    Column column50 = new Column();
    column50.setCustomEditable(true);
    column50.addColumnCustomEditListener(new DetailDataSetColorCodeColumnCustomEditListener());
    column50.setVisible(0);
    column50.setPickList(new com.borland.dx.dataset.PickListDescriptor(
        colorDataSet, new String[] {"COLOR_ID"}, new String[] {"COLOR_CODE"},
        new String[] {"COLOR_ID"}, "COLOR_CODE", true));
    column50.setModel("COLOR.COLOR_CODE");
    Column column51 = new Column();
    column51.setPickList(new com.borland.dx.dataset.PickListDescriptor(
        colorDataSet, new String[] {"COLOR_ID"}, new String[] {"COLOR_NAME"},
        new String[] {"COLOR_ID"}, "COLOR_NAME", true));
    column51.setModel("COLOR.COLOR_NAME");
    column51.setEditable(false);
    Column column52 = new Column();
    column52.setScale(0);
    column52.setVisible(0);
    column52.setModel("PRODUCT.SPEC_ID");
    Column column53 = new Column();
    column53.setPickList(new com.borland.dx.dataset.PickListDescriptor(specDataSet,
        new String[] {"SPEC_ID"}, new String[] {"SPEC_CODE"},
        new String[] {"SPEC_ID"}, "SPEC_CODE", true));
    column53.setVisible(0);
    column53.setModel("SPEC.SPEC_CODE");
    Column column54 = new Column();
    column54.setPickList(new com.borland.dx.dataset.PickListDescriptor(specDataSet,
        new String[] {"SPEC_ID"}, new String[] {"SPEC_NUM"},
        new String[] {"SPEC_ID"}, "SPEC_NUM", true));
    column54.setWidth(6);
    column54.setVisible(0);
    column54.setModel("SPEC.SPEC_NUM");
    Column column55 = new Column();
    column55.setPickList(new com.borland.dx.dataset.PickListDescriptor(specDataSet,
        new String[] {"SPEC_ID"}, new String[] {"SPEC_NAME"},
        new String[] {"SPEC_ID"}, "SPEC_NAME", true));
    column55.setModel("SPEC.SPEC_NAME");
    column55.setEditable(false);
    Column column56 = new Column();
    column56.setModel("PRODUCT.EDITION");
    column56.setCustomEditable(true);
    column56.addColumnCustomEditListener(new DetailDataSetEditionColumnCustomEditListener());
    column56.setVisible(0);
    Column column57 = new Column();
    column57.setModel("SYS_CODE_DESC.EDITION_DESC");
    column57.setEditable(false);
    column57.setPickList(new com.borland.dx.dataset.PickListDescriptor(editionCodes,
        new String[] {"CODE"}, new String[] {"DESCRIPTION"},
        new String[] {"EDITION"}, "DESCRIPTION", true));
    Column column58 = new Column();
    column58.setVisible(0);
    column58.setModel("PKN_DTL.LINE_NUM");
    Column column59 = new Column();
    column59.setModel("PKN_DTL.ROW_NUM");
    column59.setVisible(0);
    Column column60 = new Column();
    column60.setEditable(false);
    column60.setModel("PKN_DTL.ALLOC_QTY");
    Column column61 = new Column();
    column61.addColumnChangeListener(new DetailDataSetActQtyColumnChangeListener());
    column61.setModel("PKN_DTL.ACT_QTY");
    Column column62 = new Column();
    column62.setVisible(0);
    column62.setModel("PKN_DTL.LOC_ID");
    Column column63 = new Column();
    column63.setCustomEditable(true);
    column63.addColumnChangeListener(new DetailDataSetLocNumColumnChangeListener());
    column63.addColumnCustomEditListener(new DetailDataSetLocNumColumnCustomEditListener());    
    column63.setModel("WAREH_LOC.LOC_NUM");
    Column column64 = new Column();
    column64.setModel("PKN_DTL.REMARKS");
    Column column65 = new Column();
    column65.setVisible(0);
    // MAX_LINE_NUM and MAX_ROW_NUM are max aggregates that validateDetail reads to number new
    // rows; ACT_QTY_SUM and ALLOC_QTY_SUM feed the detail summary labels.
    column65.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "LINE_NUM",
                                                             new com.borland.dx.dataset.MaxAggOperator()));
    column65.setCalcType(2);
    column65.setScale(0);
    column65.setPrecision(6);
    column65.setDataType(10);
    column65.setColumnName("MAX_LINE_NUM");
    Column column66 = new Column();
    column66.setVisible(0);
    column66.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "ROW_NUM",
                                                             new com.borland.dx.dataset.MaxAggOperator()));
    column66.setCalcType(2);
    column66.setScale(0);
    column66.setPrecision(6);
    column66.setDataType(10);
    column66.setColumnName("MAX_ROW_NUM");
    Column column67 = new Column();
    column67.setModel("PKN_DTL.ACT_QTY");
    column67.setColumnName("ACT_QTY_SUM");
    column67.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "ACT_QTY",
                                                             new com.borland.dx.dataset.SumAggOperator()));
    column67.setCalcType(2);
    Column column68 = new Column();
    column68.setModel("PKN_DTL.ALLOC_QTY");
    column68.setColumnName("ALLOC_QTY_SUM");
    column68.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "ALLOC_QTY",
                                                             new com.borland.dx.dataset.SumAggOperator()));
    column68.setCalcType(2);
    detailDataSet.setColumns(new Column[] {
                             column41, column42, column43, column44, column45, column46,
        column47, column48, column49, column50, column51, column52, column53,
        column54, column55, column56, column57, column58, column59, column60,
        column61, column62, column63, column64, column65, column66, column67,
        column68});
    detailDataSet.open();
    // Navigation on product lines feeds the stock info panel and refreshes detail status.
    detailDataSet.addNavigationListener(new DetailDataSetNavigationListener());
    // bxiDataSet2 stores assorted lines flat, one row per line with its EGN_STR; users see it
    // through the TdDataSet bxiDataSet created below, which spreads spec quantities into QTY
    // columns.
    bxiDataSet2 = new StorageDataSet();
    Column column69 = new Column();
    column69.setVisible(0);
    column69.setModel("PKN_DTL.PROD_ID");
    Column column70 = new Column();
    column70.addColumnChangeListener(new BxiDataSetProdCodeColumnChangeListener());
    column70.setCustomEditable(true);    
    column70.setModel("PRODUCT.PROD_CODE");
    Column column71 = new Column();
    column71.setVisible(0);
    column71.setModel("PKN_BXI.PROD_CLS_ID");
    Column column72 = new Column();
    column72.setCustomEditable(true); 
    column72.addColumnCustomEditListener(new BxiDataSetProdClsCodeColumnCustomEditListener());
    column72.addColumnChangeListener(new BxiDataSetProdClsCodeColumnChangeListener());
    column72.setModel("PROD_CLS.PROD_CLS_CODE");
    Column column73 = new Column();
    column73.setEditable(false);
    column73.setModel("PROD_CLS.PROD_NAME");
    Column column74 = new Column();
    column74.setModel("PROD_CLS.UID_ADOPTED");
    column74.setEditable(false);
    column74.setVisible(0);
    Column column75 = new Column();
    column75.setVisible(0);
    column75.setModel("PROD_CLS.SPEC_GRP_ID");
    Column column76 = new Column();
    column76.setVisible(0);
    column76.setModel("PROD_CLS.QTY_DIGIT");
    Column column77 = new Column();
    column77.addColumnChangeListener(new BxiDataSetColorIdColumnChangeListener());
    column77.setModel("PKN_BXI.COLOR_ID");
    column77.setVisible(0); 
    Column column78 = new Column();
    column78.setCustomEditable(true);
    column78.addColumnCustomEditListener(new BxiDataSetColorCodeColumnCustomEditListener());
    column78.setVisible(0);
    column78.setPickList(new com.borland.dx.dataset.PickListDescriptor(
        colorDataSet, new String[] {"COLOR_ID"}, new String[] {"COLOR_CODE"},
        new String[] {"COLOR_ID"}, "COLOR_CODE", true));
    column78.setModel("COLOR.COLOR_CODE");
    Column column79 = new Column();
    column79.setPickList(new com.borland.dx.dataset.PickListDescriptor(
        colorDataSet, new String[] {"COLOR_ID"}, new String[] {"COLOR_NAME"},
        new String[] {"COLOR_ID"}, "COLOR_NAME", true));
    column79.setModel("COLOR.COLOR_NAME");
    column79.setEditable(false);
    Column column80 = new Column();
    column80.setModel("PRODUCT.EDITION");
    column80.setCustomEditable(true);
    column80.addColumnCustomEditListener(new BxiDataSetEditionColumnCustomEditListener());
    column80.setVisible(0);
    Column column81 = new Column();
    column81.setModel("SYS_CODE_DESC.EDITION_DESC");
    column81.setEditable(false);
    column81.setPickList(new com.borland.dx.dataset.PickListDescriptor(editionCodes,
        new String[] {"CODE"}, new String[] {"DESCRIPTION"},
        new String[] {"EDITION"}, "DESCRIPTION", true));
    Column column82 = new Column();
    column82.setVisible(0);
    column82.setModel("PKN_BXI.EGN_STR");
    Column column83 = new Column();
    column83.setVisible(0);
    column83.setModel("PKN_BXI.LINE_NUM");
    Column column84 = new Column();
    column84.setVisible(0);
    column84.setModel("PKN_BXI.SAT_ID");
    Column column85 = new Column();
    column85.setModel("SAT.SAT_NUM");
    Column column86 = new Column();
    column86.setModel("SAT.SAT_NAME");
    column86.setPickList(new com.borland.dx.dataset.PickListDescriptor(satDataSet,
        new String[] {"SAT_ID"}, new String[] {"SAT_NAME"},
        new String[] {"SAT_ID"}, "SAT_NAME", true));
    column86.setEditable(false);
    column86.setVisible(0);
    Column column87 = new Column();
    column87.setModel("SPEC.SPEC_ID");
    column87.setColumnName("BLK_SPEC_ID");
    column87.setVisible(0);
    Column column88 = new Column();
    column88.setModel("SPEC.SPEC_NUM");
    column88.setColumnName("BLK_SPEC_NUM");
    column88.setCustomEditable(true);
    column88.addColumnCustomEditListener(new BxiDataSetBlkSpecNumColumnCustomEditListener());
    column88.setVisible(0);
    Column column89 = new Column();
    column89.setModel("SPEC.SPEC_NAME");
    column89.setColumnName("BLK_SPEC_NAME");
    column89.setEditable(false);
    column89.setPickList(new com.borland.dx.dataset.PickListDescriptor(
        specDataSet, new String[] {"SPEC_ID"}, new String[] {"SPEC_NAME"},
        new String[] {"BLK_SPEC_ID"}, "SPEC_NAME", true));
    column89.setVisible(0);
    Column column90 = new Column();
    column90.setEditable(false);
    column90.setModel("BXI_UNIT.BXI_UNIT_CODE");
    Column column91 = new Column();
    column91.setEditable(false);
    column91.setModel("BXI_UNIT.BXI_UNIT_NAME");
    Column column92 = new Column();
    column92.setVisible(0);
    column92.setModel("PKN_BXI.UNIT_QTY");
    Column column93 = new Column();
    column93.setVisible(0);
    column93.setModel("PKN_BXI.LOC_ID");
    Column column94 = new Column();
    column94.setCustomEditable(true);
    column94.addColumnChangeListener(new BxiDataSetLocNumColumnChangeListener());
    column94.addColumnCustomEditListener(new BxiDataSetLocNumColumnCustomEditListener());    
    column94.setModel("WAREH_LOC.LOC_NUM");
    Column column95 = new Column();
    column95.setEditable(false);
    column95.setModel("PKN_BXI.ALLOC_BOX");
    Column column96 = new Column();
    column96.setModel("PKN_DTL.ALLOC_QTY");
    column96.setColumnName("ALLOC_BOX_QTY");    
    column96.setEditable(false);    
    // ALLOC_BOX_QTY and ACT_BOX_QTY are filled by the calc listener installed in prepared, as box
    // count times QTY$SUM.
    column96.setCalcType(1);
    Column column97 = new Column();
    column97.setModel("PKN_BXI.ACT_BOX");
    Column column98 = new Column();
    column98.setModel("PKN_DTL.ACT_QTY");
    column98.setColumnName("ACT_BOX_QTY");    
    column98.setEditable(false);    
    column98.setCalcType(1);
    Column column99 = new Column();
    column99.setVisible(0);
    column99.setModel("PRODUCT.SPEC_ID");
    Column column100 = new Column();
    column100.setPickList(new com.borland.dx.dataset.PickListDescriptor(
        specDataSet, new String[] {"SPEC_ID"}, new String[] {"SPEC_NUM"},
        new String[] {"SPEC_ID"}, "SPEC_NUM", true));
    column100.setVisible(0);
    column100.setModel("SPEC.SPEC_NUM");
    Column column101 = new Column();
    // Spec quantities on assorted lines are rounded by the QTY listener to the class's decimals.
    column101.addColumnChangeListener(new BxiDataSetQtyColumnChangeListener());
    column101.setModel("EGN_TBL_DTL.QTY");
    Column column102 = new Column();
    column102.setModel("PKN_BXI.REMARKS");
    Column column103 = new Column();
    column103.setVisible(0);
    column103.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "LINE_NUM",
                                                              new com.borland.dx.dataset.MaxAggOperator()));
    column103.setCalcType(2);
    column103.setScale(0);
    column103.setPrecision(6);
    column103.setDataType(10);
    column103.setColumnName("MAX_LINE_NUM");
    Column column104 = new Column();
    column104.setVisible(0);
    column104.setModel("PKN_BXI.ALLOC_BOX");
    column104.setColumnName("ALLOC_BOX_SUM");
    column104.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "ALLOC_BOX",
        new com.borland.dx.dataset.SumAggOperator()));
    column104.setCalcType(2);
    Column column105 = new Column();
    column105.setVisible(0);
    column105.setModel("PKN_DTL.ALLOC_QTY");
    column105.setColumnName("ALLOC_BOX_QTY_SUM");
    column105.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "ALLOC_BOX_QTY",
        new com.borland.dx.dataset.SumAggOperator()));
    column105.setCalcType(2);
    Column column106 = new Column();
    column106.setVisible(0);
    column106.setModel("PKN_BXI.ACT_BOX");
    column106.setColumnName("ACT_BOX_SUM");
    column106.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "ACT_BOX",
                                                             new com.borland.dx.dataset.SumAggOperator()));
    column106.setCalcType(2);
    Column column107 = new Column();
    column107.setVisible(0);
    column107.setModel("PKN_DTL.ACT_QTY");
    column107.setColumnName("ACT_BOX_QTY_SUM");
    column107.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "ACT_BOX_QTY",
        new com.borland.dx.dataset.SumAggOperator()));
    column107.setCalcType(2);
    bxiDataSet2.setColumns(new Column[] {column69, column70, column71, column72,
                           column73, column74, column75, column76, column77, column78,
                           column79, column80, column81, column83, column84, column85,
                           column86, column92, column82, column87, column88,
                           column89, column99, column100, column90, column91,
                           column101, column93, column94, column95, column96,
                           column97, column98, column102, column103, column104,
                           column105, column106, column107});
    bxiDataSet2.open();
    // Box lines: BOX_CODE triggers the remote box load, ACT_BOX is clamped to -1..1, and the
    // hidden BOX columns hold what validateDetail and the delete listener need about the box.
    boxDataSet = new StorageDataSet();
    boxDataSet.addEditListener(new BoxDataSetEditListener());
    boxDataSet.addNavigationListener(new BoxDataSetNavigationListener());
    Column column108 = new Column();
    column108.addColumnChangeListener(new BoxDataSetBoxCodeColumnChangeListener());
    column108.setModel("PKN_BOX.BOX_CODE");
    Column column109 = new Column();
    column109.setVisible(0);
    column109.setModel("PKN_BOX.LOC_ID");
    Column column110 = new Column();
    column110.setCustomEditable(true);
    column110.addColumnChangeListener(new BoxDataSetLocNumColumnChangeListener());
    column110.addColumnCustomEditListener(new BoxDataSetLocNumColumnCustomEditListener());    
    column110.setModel("WAREH_LOC.LOC_NUM");
    Column column111 = new Column();
    column111.setEditable(false);
    column111.setModel("PKN_BOX.ALLOC_BOX");
    Column column112 = new Column();
    column112.addColumnChangeListener(new BoxDataSetActBoxColumnChangeListener());
    column112.setModel("PKN_BOX.ACT_BOX");
    Column column113 = new Column();
    column113.setVisible(0);
    column113.setModel("BOX.BXI_ENABLED");
    Column column114 = new Column();
    column114.setVisible(0);
    column114.setModel("BOX.PROD_CLS_ID");
    Column column115 = new Column();
    column115.setModel("BOX.COLOR_ID");
    column115.setVisible(0);
    Column column116 = new Column();
    column116.setVisible(0);
    column116.setModel("BOX.EGN_STR");
    Column column117 = new Column();
    column117.setVisible(0);
    column117.setModel("BOX.SAT_ID");
    Column column118 = new Column();
    column118.setVisible(0);
    column118.setModel("PKN_BOX.LINE_NUM");
    Column column119 = new Column();
    column119.setVisible(0);
    column119.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "LINE_NUM",
                                                              new com.borland.dx.dataset.MaxAggOperator()));
    column119.setCalcType(2);
    column119.setScale(0);
    column119.setPrecision(6);
    column119.setDataType(10);
    column119.setColumnName("MAX_LINE_NUM");
    boxDataSet.setColumns(new Column[] {column108, column109, column110, column111,
                          column112, column113, column114, column115, column116, column117,
                          column118, column119});
    boxDataSet.open();
    // Insert and update are disabled on the UID set; LINE_NUM links each UID to its product line.
    uidDataSet = new StorageDataSet();
    uidDataSet.addEditListener(new UidDataSetEditListener());
    uidDataSet.setEnableInsert(false);
    uidDataSet.setEnableUpdate(false);
    Column column120 = new Column();
    column120.setModel("PKN_UID.PROD_UID");
    Column column121 = new Column();
    column121.setModel("PKN_UID.PROD_ID");
    column121.setVisible(0);
    Column column122 = new Column();
    column122.setModel("RLB_UID.LINE_NUM");
    column122.setVisible(0);
    uidDataSet.setColumns(new Column[] {column120, column121, column122});
    uidDataSet.open();
    this.setTitle(DataModel.getDefault().getCaption("PKN"));
    formFooterPanel.setLayout(new BorderLayout());
    GridBagLayout gridBagLayout13 = new GridBagLayout();
    gridBagLayout13.rowHeights = new int[] {5, 5, 5};
    gridBagLayout13.columnWidths = new int[] {5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
    detailSummaryExtendedPanel.setLayout(gridBagLayout13);
    formPane.setResizeWeight(0);
    GridBagLayout gridBagLayout11 = new GridBagLayout();
    gridBagLayout11.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    gridBagLayout11.rowHeights = new int[] {5, 5, 5, 5};
    masterPanel.setLayout(gridBagLayout11);
    // Preferred sizes are given in row heights, so they follow the table font.
    listTablePane.setPreferredSize(new Dimension(12 * listTable.getRowHeight(), 10 * listTable.getRowHeight()));
    GridBagLayout gridBagLayout1 = new GridBagLayout();
    gridBagLayout1.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    footerExtendedPanel.setLayout(gridBagLayout1);
    // Footer: the four note totals summed over the listed notes.
    labelBoxNo = new JLabel();
    labelBoxNo.setText(DataModel.getDefault().getLabel("PAN.TTL_ALLOC_QTY"));
    footerExtendedPanel.add(labelBoxNo,
                            new GridBagConstraints(1, 0, 1, 1, 0, 0, 10, 0,
                                                   new Insets(0, 0, 0, 0), 0, 0));
    labelBoxQty = new JdbLabel();
    labelBoxQty.setDataSet(masterDataSet);
    labelBoxQty.setColumnName("TTL_ALLOC_QTY_SUM");
    labelBoxQty.setText("0");
    footerExtendedPanel.add(labelBoxQty,
                            new GridBagConstraints(2, 0, 1, 1, 0, 0, 10, 0,
                                                   new Insets(0, 0, 0, 0), 0, 0));
    fourthLabel = new JLabel();
    fourthLabel.setText(DataModel.getDefault().getLabel("PAN.TTL_ALLOC_BOX"));
    footerExtendedPanel.add(fourthLabel,
                            new GridBagConstraints(4, 0, 1, 1, 0, 0, 10, 0,
                                                   new Insets(0, 0, 0, 0), 0, 0));
    labelBoxVolume = new JdbLabel();
    labelBoxVolume.setDataSet(masterDataSet);
    labelBoxVolume.setColumnName("TTL_ALLOC_BOX_SUM");
    labelBoxVolume.setText("0");
    footerExtendedPanel.add(labelBoxVolume,
                            new GridBagConstraints(5, 0, 1, 1, 0, 0, 10, 0,
                                                   new Insets(0, 0, 0, 0), 0, 0));
    labelBoxType = new JLabel();
    labelBoxType.setText(DataModel.getDefault().getLabel("STT.TTL_ACT_QTY"));
    footerExtendedPanel.add(labelBoxType,
                            new GridBagConstraints(7, 0, 1, 1, 0, 0, 10, 0,
                                                   new Insets(0, 0, 0, 0), 0, 0));
    labelBoxCode = new JdbLabel();
    labelBoxCode.setDataSet(masterDataSet);
    labelBoxCode.setColumnName("TTL_ACT_QTY_SUM");
    labelBoxCode.setText("0");
    footerExtendedPanel.add(labelBoxCode,
                            new GridBagConstraints(8, 0, 1, 1, 0, 0, 10, 0,
                                                   new Insets(0, 0, 0, 0), 0, 0));
    labelBoxName = new JLabel();
    labelBoxName.setText(DataModel.getDefault().getLabel("STT.TTL_ACT_BOX"));
    footerExtendedPanel.add(labelBoxName,
                            new GridBagConstraints(10, 0, 1, 1, 0, 0, 10, 0,
                                                   new Insets(0, 0, 0, 0), 0, 0));
    labelBoxStatus = new JdbLabel();
    labelBoxStatus.setDataSet(masterDataSet);
    labelBoxStatus.setText("0");
    labelBoxStatus.setColumnName("TTL_ACT_BOX_SUM");
    footerExtendedPanel.add(labelBoxStatus,
                            new GridBagConstraints(11, 0, 1, 1, 0, 0, 10, 0,
                                                   new Insets(0, 0, 0, 0), 0, 0));
    panelBoxBottom = new JPanel();
    footerExtendedPanel.add(panelBoxBottom,
                            new GridBagConstraints(12, 0, 1, 1, 1.0, 0.0, 10, 0,
                                                   new Insets(0, 0, 0, 0), 0, 0));
    detailTablePane.setPreferredSize(new Dimension(32 * detailTable.getRowHeight(), 13 * detailTable.getRowHeight()));
    labelDate = new JLabel();
    labelDate.setText(DataModel.getDefault().getLabel("PKN.PKN_NUM"));
    masterPanel.add(labelDate,
                    new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, 17, 0,
                                           new Insets(0, 0, 0, 0), 0, 0));
    docNumberField = new JdbTextField();
    docNumberField.setDataSet(masterDataSet);
    docNumberField.setEditable(false);
    docNumberField.setColumnName("PKN_NUM");
    docNumberField.setColumns(8);
    masterPanel.add(docNumberField,
                    new GridBagConstraints(2, 0, 1, 1, 0.3, 0.0, 10, 2,
                                           new Insets(0, 0, 0, 0), 0, 0));
    infoLabel = new JLabel();
    infoLabel.setText(DataModel.getDefault().getLabel("PKN.DOC_DATE"));
    masterPanel.add(infoLabel,
                    new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, 17, 0,
                                           new Insets(0, 0, 0, 0), 0, 0));
    textFieldDocDate = new JdbTextField();
    textFieldDocDate.setColumns(8);
    textFieldDocDate.setDataSet(masterDataSet);
    textFieldDocDate.setColumnName("DOC_DATE");
    textFieldDocDate.setEditable(false);
    masterPanel.add(textFieldDocDate,
                    new GridBagConstraints(5, 0, 1, 1, 0.3, 0.0, 10, 2,
                                           new Insets(0, 0, 0, 0), 0, 0));
    // Delivery-note caption drawn as a hyperlink; double-clicking the field beside it opens that
    // note.
    hyperlinkLabel = new JLabel();
    hyperlinkLabel.setForeground(SystemColor.activeCaption);
    hyperlinkLabel.setText(DataModel.getDefault().getLabel("PKN.GDN_NUM"));
    masterPanel.add(hyperlinkLabel,
                    new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0, 17, 3,
                                           new Insets(0, 0, 0, 0), 0, 0));
    panelInfo = new JPanel();
    panelInfo.setLayout(new BorderLayout());
    masterPanel.add(panelInfo,
                    new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0, 10, 2,
                                           new Insets(0, 0, 0, 0), 0, 0));
    gdnNumField = new JdbTextField();
    gdnNumField.setColumns(8);
    gdnNumField.setDataSet(masterDataSet);
    gdnNumField.setColumnName("GDN_NUM");
    gdnNumField.addMouseListener(new GdnNumMouseListener());
    panelInfo.add(gdnNumField);
    buttonSearch = new JdbButton();
    buttonSearch.setDataSet(masterDataSet);
    buttonSearch.setColumnName("GDN_NUM");
    buttonSearch.setMargin(new Insets(0, 0, 0, 0));
    buttonSearch.setIcon(new ImageIcon(getClass().getClassLoader()
                                       .getResource("com/jalratro/workbench/resources/buttons/find.png")));
    panelInfo.add(buttonSearch, BorderLayout.EAST);
    labelProduct = new JLabel();
    labelProduct.setText(DataModel.getDefault().getLabel("PICKER.PICKER_NUM"));
    masterPanel.add(labelProduct,
                    new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, 17, 3,
                                           new Insets(0, 0, 0, 0), 0, 0));
    panelProduct = new JPanel();
    panelProduct.setLayout(new BorderLayout());
    masterPanel.add(panelProduct,
                    new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, 10, 2,
                                           new Insets(0, 0, 0, 0), 0, 0));
    labelDept = new JLabel();
    labelDept.setText(DataModel.getDefault().getLabel("PICKER.PICKER_NAME"));
    masterPanel.add(labelDept,
                    new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0, 17, 0,
                                           new Insets(0, 0, 0, 0), 0, 0));
    textFieldDocNo = new JdbTextField();
    textFieldDocNo.setDataSet(masterDataSet);
    textFieldDocNo.setColumnName("PICKER_NAME");
    textFieldDocNo.setEditable(false);
    masterPanel.add(textFieldDocNo,
                    new GridBagConstraints(5, 2, 1, 1, 0.0, 0.0, 10, 2,
                                           new Insets(0, 0, 0, 0), 0, 0));
    textFieldSupplier = new JdbTextField();
    textFieldSupplier.setDataSet(masterDataSet);
    textFieldSupplier.setColumnName("PICKER_NUM");
    panelProduct.add(textFieldSupplier);
    buttonPick = new JdbButton();
    buttonPick.setDataSet(masterDataSet);
    buttonPick.setColumnName("PICKER_NUM");
    buttonPick.setMargin(new Insets(0, 0, 0, 0));
    buttonPick.setIcon(new ImageIcon(getClass().getClassLoader()
                                     .getResource("com/jalratro/workbench/resources/buttons/find.png")));
    panelProduct.add(buttonPick, BorderLayout.EAST);
    // Extra product-line tools: split, change, import, then the assistance info, assistance input
    // and spread-out check boxes.
    detailToolBar.addSeparator();
    buttonUidDelete = new JButton();
    buttonUidDelete.setAction(dtlSplitAction);
    buttonUidDelete.setText("");
    detailToolBar.add(buttonUidDelete);
    actionButton = new JButton();
    actionButton.setAction(dtlChangeAction);
    actionButton.setText("");
    detailToolBar.add(actionButton);
    detailToolBar.addSeparator();
    buttonUidNew = new JButton();
    buttonUidNew.setAction(detailImportFromDcAction);
    buttonUidNew.setText("");
    detailToolBar.add(buttonUidNew);
    detailToolBar.addSeparator();
    checkBoxFinal = new JCheckBox();
    checkBoxFinal.addItemListener(new DetailAssisInfoCheckItemListener());
    checkBoxFinal.setText(DataModel.getDefault().getCaption("ASSISTANCE_INFO"));
    detailToolBar.add(checkBoxFinal);
    checkBoxHold = new JCheckBox();
    checkBoxHold.addItemListener(new DetailAssisInputCheckItemListener());
    checkBoxHold.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
    detailToolBar.add(checkBoxHold);
    checkBoxUrgent = new JCheckBox();
    checkBoxUrgent.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
    checkBoxUrgent.addActionListener(new DetailSpreadedCheckActionListener());
    detailToolBar.add(checkBoxUrgent);
    // Under the product table: the stock info panel, and the location plus product input panel,
    // both hidden until their check boxes are ticked.
    firstPanel = new JPanel();
    firstPanel.setLayout(new BorderLayout());
    detailFooterPanel.add(firstPanel, BorderLayout.NORTH);
    pssInfoPanel = new PssInfoPanel();
    firstPanel.add(pssInfoPanel, BorderLayout.NORTH);
    pssInfoPanel.setVisible(false);
    inputAssistPanel = new JPanel();
    inputAssistPanel.setVisible(false);
    inputAssistPanel.setLayout(new BorderLayout());
    firstPanel.add(inputAssistPanel, BorderLayout.SOUTH);
    adoptedLocationPanel = new LocationInputPanel();
    adoptedLocationPanel.setVisible(false);
    inputAssistPanel.add(adoptedLocationPanel, BorderLayout.BEFORE_LINE_BEGINS);
    productInputPanel = new ProductInputPanel();
    inputAssistPanel.add(productInputPanel, BorderLayout.CENTER);
    fifthLabel = new JLabel();
    detailSummaryExtendedPanel.add(fifthLabel,
                                   new GridBagConstraints(1, 1, 1, 1, 0, 0, 10, 0,
                                                          new Insets(0, 0, 0, 0), 0, 0));
    fifthLabel.setText(DataModel.getDefault().getLabel("PKN.TTL_ALLOC_QTY"));
    labelBoxRemark = new JdbLabel();
    labelBoxRemark.setDataSet(detailDataSet);
    labelBoxRemark.setColumnName("ALLOC_QTY_SUM");
    detailSummaryExtendedPanel.add(labelBoxRemark,
                                   new GridBagConstraints(2, 1, 1, 1, 0, 0, 10, 0,
                                                          new Insets(0, 0, 0, 0), 0, 0));
    labelBoxSum = new JLabel();
    detailSummaryExtendedPanel.add(labelBoxSum,
                                   new GridBagConstraints(4, 1, 1, 1, 0, 0, 10, 0,
                                                          new Insets(0, 0, 0, 0), 0, 0));
    labelBoxSum.setText(DataModel.getDefault().getLabel("PKN.TTL_ACT_QTY"));
    labelBoxOther = new JdbLabel();
    labelBoxOther.setDataSet(detailDataSet);
    labelBoxOther.setColumnName("ACT_QTY_SUM");
    detailSummaryExtendedPanel.add(labelBoxOther,
                                   new GridBagConstraints(5, 1, 1, 1, 0, 0, 10, 0,
                                                          new Insets(0, 0, 0, 0), 0, 0));
    panelBoxDetail = new JPanel();
    detailSummaryExtendedPanel.add(panelBoxDetail,
                                   new GridBagConstraints(7, 1, 1, 1, 1.0, 0.0, 10,
                                                          0, new Insets(0, 0, 0, 0), 0, 0));
    panelSummary = new JPanel();
    formFooterPanel.add(panelSummary, BorderLayout.WEST);
    labelWeight = new JdbLabel();
    panelSummary.add(labelWeight);
    labelWeight.setDataSet(masterDataSet);
    labelWeight.setColumnName("PROGRESS_DESC");
    hiddenLabel = new JLabel();
    hiddenLabel.setForeground(SystemColor.RED);
    panelSummary.add(hiddenLabel);
    hiddenLabel.setText(DataModel.getDefault().getCaption("SUSPENDED"));
    operatorPanel = new JPanel();
    GridBagLayout gridBagLayout12 = new GridBagLayout();
    gridBagLayout12.rowHeights = new int[] {5, 5, 5};
    gridBagLayout12.columnWidths = new int[] {5, 5, 5, 5, 5, 5};
    operatorPanel.setLayout(gridBagLayout12);
    formFooterPanel.add(operatorPanel, BorderLayout.EAST);
    oprLabel = new JLabel();
    operatorPanel.add(oprLabel,
                      new GridBagConstraints(1, 1, 1, 1, 0, 0, 10, 0,
                                             new Insets(0, 0, 0, 0), 0, 0));
    oprLabel.setText(DataModel.getDefault().getLabel("OPR"));
    labelTotalQty = new JdbLabel();
    labelTotalQty.setDataSet(masterDataSet);
    labelTotalQty.setColumnName("OPR_NUM");
    operatorPanel.add(labelTotalQty,
                      new GridBagConstraints(2, 1, 1, 1, 0, 0, 10, 0,
                                             new Insets(0, 0, 0, 0), 0, 0));
    labelTotalAmt = new JdbLabel();
    operatorPanel.add(labelTotalAmt,
                      new GridBagConstraints(4, 1, 1, 1, 0, 0, 10, 0,
                                             new Insets(0, 0, 0, 0), 0, 0));
    labelTotalAmt.setDataSet(masterDataSet);
    labelTotalAmt.setColumnName("OPR_NAME");
    assortedPanel = new JPanel();
    assortedPanel.setLayout(new BorderLayout());
    // Assorted tab: toolbar, table over the TdDataSet view, sum labels, line count and the hidden
    // assistance panel.
    detailPane.addTab(DataModel.getDefault().getCaption("BXI_INFO"), null,
                      assortedPanel, null);
    toolBarBox = new JToolBar(MessageFormat.format(DataModel.getDefault().
        getCaption("TOOL_BAR_OF"), DataModel.getDefault().getCaption("BXI")));
    assortedPanel.add(toolBarBox, BorderLayout.NORTH);
    buttonBoxClear = new JButton();
    buttonBoxClear.setAction(bxiNewAction);
    buttonBoxClear.setText("");
    toolBarBox.add(buttonBoxClear);
    buttonBoxImport = new JButton();
    buttonBoxImport.setAction(bxiBatchAction);
    buttonBoxImport.setText("");
    toolBarBox.add(buttonBoxImport);
    buttonBoxDelete = new JButton();
    buttonBoxDelete.setAction(bxiDeleteAction);
    buttonBoxDelete.setText("");
    toolBarBox.add(buttonBoxDelete);
    buttonBoxNew = new JButton();
    buttonBoxNew.setAction(bxiClearAction);
    buttonBoxNew.setText("");
    toolBarBox.add(buttonBoxNew);
    toolBarBox.addSeparator();
    buttonAbolish = new JButton();
    buttonAbolish.setAction(bxiSplitAction);
    buttonAbolish.setText("");
    toolBarBox.add(buttonAbolish);
    buttonBxiChange = new JButton();
    buttonBxiChange.setAction(bxiChangeAction);
    buttonBxiChange.setText("");
    toolBarBox.add(buttonBxiChange);
    toolBarBox.addSeparator();
    buttonConfirm = new JButton();
    buttonConfirm.setAction(bxiImportFromDcAction);
    buttonConfirm.setText("");
    toolBarBox.add(buttonConfirm);
    toolBarBox.addSeparator();
    bxiAssisCheck = new JCheckBox();
    bxiAssisCheck.addItemListener(new BxiAssisInputCheckItemListener());
    bxiAssisCheck.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
    toolBarBox.add(bxiAssisCheck);
    scrollBxi = new TableScrollPane();
    assortedPanel.add(scrollBxi);
    bxiTable = new JdbTable();
    bxiTable.setName("bxiTable");
    // boxDataSet2 spreads product lines by spec; DetailSpreadedCheckActionListener attaches it to
    // detailDataSet only while the spread check box is ticked.
    boxDataSet2 = new TdDataSet();
    boxDataSet2.addKeysValidateListener(new DetailTdDataSetTdKeysValidateListener());
    boxDataSet2.addNavigationListener(new DetailTdDataSetNavigationListener());
    // bxiDataSet is the two-dimensional view over bxiDataSet2; assorted edits, actions and most
    // listeners work on it, and its store and load-row listeners reset bxiDataSet2.
    bxiDataSet = new TdDataSet();
    bxiDataSet.addNavigationListener(new BxiTdDataSetNavigationListener());
    bxiDataSet.addColumnChangeListener(new BxiTdDataSetColumnChangeListener());
    bxiDataSet.addKeysValidateListener(new BxiTdDataSetTdKeysValidateListener());
    bxiDataSet.addLoadRowListener(new BxiTdDataSetLoadRowListener());
    bxiDataSet.addStoreListener(new BxiTdDataSetStoreListener());
    bxiDataSet.setDataSet(bxiDataSet2);
    scrollBxi.setViewportView(bxiTable);
    scrollBxi.setPreferredSize(new Dimension(32 * bxiTable.getRowHeight(), 13 * bxiTable.getRowHeight()));
    bxiTable.setDataSet(bxiDataSet);
    panelBxiBottom = new JPanel();
    panelBxiBottom.setLayout(new BorderLayout());
    assortedPanel.add(panelBxiBottom, BorderLayout.SOUTH);
    bxiSumPanel = new JPanel();
    GridBagLayout gridBagLayout4 = new GridBagLayout();
    gridBagLayout4.rowHeights = new int[] {5, 5, 5};
    gridBagLayout4.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    bxiSumPanel.setLayout(gridBagLayout4);
    panelBxiBottom.add(bxiSumPanel, BorderLayout.WEST);
    labelBxiQty = new JLabel();
    bxiSumPanel.add(labelBxiQty,
                    new GridBagConstraints(1, 1, 1, 1, 0, 0, 10, 0,
                                           new Insets(0, 0, 0, 0), 0, 0));
    labelBxiQty.setText(DataModel.getDefault().getLabel("PKN.TTL_ALLOC_BOX"));
    // The sum labels get their column names in prepared, after the view's key and value columns
    // are set up.
    allocBoxSumLabel = new JdbLabel();
    allocBoxSumLabel.setDataSet(bxiDataSet);
    bxiSumPanel.add(allocBoxSumLabel,
                    new GridBagConstraints(2, 1, 1, 1, 0, 0, 10, 0,
                                           new Insets(0, 0, 0, 0), 0, 0));
    allocBoxSumLabel.setText("0");
    labelBxiExpiry = new JLabel();
    labelBxiExpiry.setText(DataModel.getDefault().getLabel("PKN.TTL_ALLOC_QTY"));
    bxiSumPanel.add(labelBxiExpiry,
                    new GridBagConstraints(4, 1, 1, 1, 0, 0, 10, 0,
                                           new Insets(0, 0, 0, 0), 0, 0));
    allocBoxQtySumLabel = new JdbLabel();
    allocBoxQtySumLabel.setDataSet(bxiDataSet);
    bxiSumPanel.add(allocBoxQtySumLabel,
                    new GridBagConstraints(5, 1, 1, 1, 0, 0, 10, 0,
                                           new Insets(0, 0, 0, 0), 0, 0));
    allocBoxQtySumLabel.setText("0");
    labelBxiLot = new JLabel();
    bxiSumPanel.add(labelBxiLot,
                    new GridBagConstraints(7, 1, 1, 1, 0, 0, 10, 0,
                                           new Insets(0, 0, 0, 0), 0, 0));
    labelBxiLot.setText(DataModel.getDefault().getLabel("PKN.TTL_ACT_BOX"));
    actBoxSumLabel = new JdbLabel();
    actBoxSumLabel.setDataSet(bxiDataSet);
    bxiSumPanel.add(actBoxSumLabel,
                    new GridBagConstraints(8, 1, 1, 1, 0, 0, 10, 0,
                                           new Insets(0, 0, 0, 0), 0, 0));
    actBoxSumLabel.setText("0");
    labelBxiRemark = new JLabel();
    labelBxiRemark.setText(DataModel.getDefault().getLabel("PKN.TTL_ACT_QTY"));
    bxiSumPanel.add(labelBxiRemark,
                    new GridBagConstraints(10, 1, 1, 1, 0, 0, 10, 0,
                                           new Insets(0, 0, 0, 0), 0, 0));
    actBoxQtySumLabel = new JdbLabel();
    actBoxQtySumLabel.setDataSet(bxiDataSet);
    bxiSumPanel.add(actBoxQtySumLabel,
                    new GridBagConstraints(11, 1, 1, 1, 0, 0, 10, 0,
                                           new Insets(0, 0, 0, 0), 0, 0));
    actBoxQtySumLabel.setText("0");
    panelBxiTop = new JPanel();
    GridBagLayout gridBagLayout5 = new GridBagLayout();
    gridBagLayout5.rowHeights = new int[] {5, 5, 5};
    gridBagLayout5.columnWidths = new int[] {5, 5, 5, 5};
    panelBxiTop.setLayout(gridBagLayout5);
    panelBxiBottom.add(panelBxiTop, BorderLayout.EAST);
    labelBxiDate = new JLabel();
    labelBxiDate.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
    panelBxiTop.add(labelBxiDate,
                    new GridBagConstraints(1, 1, 1, 1, 0, 0, 10, 0,
                                           new Insets(0, 0, 0, 0), 0, 0));
    bxiRowCountLabel = new JLabel();
    bxiRowCountLabel.setText("0");
    panelBxiTop.add(bxiRowCountLabel,
                    new GridBagConstraints(2, 1, 1, 1, 0, 0, 10, 0,
                                           new Insets(0, 0, 0, 0), 0, 0));
    // Box tab: toolbar, box table, line count and the hidden box assistance panel.
    boxPanel = new JPanel();
    boxPanel.setLayout(new BorderLayout());
    detailPane.addTab(DataModel.getDefault().getCaption("BOX_INFO"), null,
                      boxPanel, null);
    toolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().
                                                getCaption("TOOL_BAR_OF"),
                                                DataModel.getDefault().getCaption("BOX")));
    boxPanel.add(toolBar, BorderLayout.PAGE_START);
    buttonBxiDelete = new JButton();
    buttonBxiDelete.setAction(boxNewAction);
    buttonBxiDelete.setText("");
    toolBar.add(buttonBxiDelete);
    buttonBxiClear = new JButton();
    buttonBxiClear.setAction(boxDeleteAction);
    buttonBxiClear.setText("");
    toolBar.add(buttonBxiClear);
    buttonBxiNew = new JButton();
    buttonBxiNew.setAction(boxClearAction);
    buttonBxiNew.setText("");
    toolBar.add(buttonBxiNew);
    toolBar.addSeparator();
    buttonRedo = new JButton();
    buttonRedo.setAction(boxImportFromDcAction);
    buttonRedo.setText("");
    toolBar.add(buttonRedo);
    toolBar.addSeparator();
    secondCheckBox = new JCheckBox();
    secondCheckBox.addItemListener(new BoxAssisInputCheckItemListener());
    secondCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
    toolBar.add(secondCheckBox);
    panelBxiFooter = new JPanel();
    panelBxiFooter.setLayout(new BorderLayout());
    boxPanel.add(panelBxiFooter, BorderLayout.PAGE_END);
    panelBxiBody = new JPanel();
    panelBxiFooter.add(panelBxiBody);
    panelBxiTools = new JPanel();
    panelBxiFooter.add(panelBxiTools, BorderLayout.EAST);
    labelBxiCount = new JLabel();
    labelBxiCount.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
    panelBxiTools.add(labelBxiCount);
    boxRowCountLabel = new JLabel();
    boxRowCountLabel.setText("0");
    panelBxiTools.add(boxRowCountLabel);
    scrollBox = new TableScrollPane();
    boxPanel.add(scrollBox, BorderLayout.CENTER);
    boxTable = new JdbTable();
    boxTable.setName("boxTable");
    boxTable.setDataSet(boxDataSet);
    scrollBox.setViewportView(boxTable);
    scrollBox.setPreferredSize(new Dimension(30 * boxTable.getRowHeight(), 13 * boxTable.getRowHeight()));
    panelPss = new JPanel();
    panelPss.setLayout(new BorderLayout());
    panelBxiBottom.add(panelPss, BorderLayout.NORTH);
    bxiAssisPanel = new JPanel();
    bxiAssisPanel.setVisible(false);
    bxiAssisPanel.setLayout(new BorderLayout());
    panelPss.add(bxiAssisPanel, BorderLayout.SOUTH);
    bxiLocationInputPanel = new LocationInputPanel();
    bxiAssisPanel.add(bxiLocationInputPanel, BorderLayout.BEFORE_LINE_BEGINS);
    productBxiInputPanel = new ProductBxiInputPanel();
    bxiAssisPanel.add(productBxiInputPanel, BorderLayout.CENTER);
    panelCheck = new JPanel();
    panelCheck.setLayout(new BorderLayout());
    panelBxiFooter.add(panelCheck, BorderLayout.NORTH);
    boxAssisPanel = new JPanel();
    boxAssisPanel.setVisible(false);
    boxAssisPanel.setLayout(new BorderLayout());
    panelCheck.add(boxAssisPanel, BorderLayout.SOUTH);
    boxLocationInputPanel = new LocationInputPanel();
    boxAssisPanel.add(boxLocationInputPanel, BorderLayout.BEFORE_LINE_BEGINS);
    boxInputPanel = new BoxInputPanel();
    boxAssisPanel.add(boxInputPanel, BorderLayout.CENTER);
    panelBoxTop = new JPanel();
    panelBoxTop.setLayout(new BorderLayout());
    // UID tab with delete and clear tools and a row count.
    detailPane.addTab(MessageFormat.format(DataModel.getDefault().getCaption(
        "INFO_OF"), DataModel.getDefault().getCaption("UID")), null, panelBoxTop,
                      null);
    toolBarDetail = new JToolBar();
    panelBoxTop.add(toolBarDetail, BorderLayout.NORTH);
    buttonDetailDelete = new JButton();
    buttonDetailDelete.setAction(uidDeleteAction);
    buttonDetailDelete.setText("");
    toolBarDetail.add(buttonDetailDelete);
    buttonDetailNew = new JButton();
    buttonDetailNew.setAction(uidClearAction);
    buttonDetailNew.setText("");
    toolBarDetail.add(buttonDetailNew);
    scrollDetail = new TableScrollPane();
    panelBoxTop.add(scrollDetail, BorderLayout.CENTER);
    dataTable = new JdbTable();
    dataTable.setName("uidTable");
    dataTable.setDataSet(uidDataSet);
    scrollDetail.setViewportView(dataTable);
    scrollDetail.setPreferredSize(new Dimension(32 * dataTable.getRowHeight(), 13 * dataTable.getRowHeight()));
    panelDetailBottom = new JPanel();
    panelDetailBottom.setLayout(new BorderLayout());
    panelBoxTop.add(panelDetailBottom, BorderLayout.PAGE_END);
    panelDetailTop = new JPanel();
    GridBagLayout gridBagLayout3 = new GridBagLayout();
    gridBagLayout3.rowHeights = new int[] {5, 0, 5};
    gridBagLayout3.columnWidths = new int[] {5, 0, 0, 5};
    panelDetailTop.setLayout(gridBagLayout3);
    panelDetailBottom.add(panelDetailTop, BorderLayout.EAST);
    labelExtra = new JLabel();
    labelExtra.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
    panelDetailTop.add(labelExtra,
                       new GridBagConstraints(1, 1, 1, 1, 0, 0, 10, 0,
                                              new Insets(0, 0, 0, 0), 0, 0));
    labelCount = new JLabel();
    labelCount.setText("0");
    panelDetailTop.add(labelCount,
                       new GridBagConstraints(2, 1, 1, 1, 0, 0, 10, 0,
                                              new Insets(0, 0, 0, 0), 0, 0));
    // Basic info tab: read-only note totals and operation time.
    panelUidTop = new JPanel();
    GridBagLayout gridBagLayout71 = new GridBagLayout();
    gridBagLayout71.rowHeights = new int[] {5, 5, 5, 5, 5, 5, 5};
    gridBagLayout71.columnWidths = new int[] {5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
    panelUidTop.setLayout(gridBagLayout71);
    detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null,
                      panelUidTop, null);
    labelUidNo = new JLabel();
    labelUidNo.setText(DataModel.getDefault().getLabel("PKN.TTL_ALLOC_QTY"));
    panelUidTop.add(labelUidNo,
                    new GridBagConstraints(1, 1, 1, 1, 0, 0, 17, 0,
                                           new Insets(0, 0, 0, 0), 0, 0));
    textFieldUidNo = new JdbTextField();
    textFieldUidNo.setDataSet(masterDataSet);
    textFieldUidNo.setEditable(false);
    textFieldUidNo.setColumnName("TTL_ALLOC_QTY");
    panelUidTop.add(textFieldUidNo,
                    new GridBagConstraints(2, 1, 1, 1, 0.4, 0, 10, 2,
                                           new Insets(0, 0, 0, 0), 0, 0));
    labelUidQty = new JLabel();
    labelUidQty.setText(DataModel.getDefault().getLabel("PKN.TTL_ALLOC_BOX"));
    panelUidTop.add(labelUidQty,
                    new GridBagConstraints(4, 1, 1, 1, 0, 0, 17, 0,
                                           new Insets(0, 0, 0, 0), 0, 0));
    textFieldUidQty = new JdbTextField();
    textFieldUidQty.setColumns(8);
    textFieldUidQty.setDataSet(masterDataSet);
    textFieldUidQty.setEditable(false);
    textFieldUidQty.setColumnName("TTL_ALLOC_BOX");
    panelUidTop.add(textFieldUidQty,
                    new GridBagConstraints(5, 1, 1, 1, 0.6, 0, 10, 2,
                                           new Insets(0, 0, 0, 0), 0, 0));
    labelUidLocation = new JLabel();
    labelUidLocation.setText(DataModel.getDefault().getLabel("PKN.TTL_ACT_QTY"));
    panelUidTop.add(labelUidLocation,
                    new GridBagConstraints(1, 3, 1, 1, 0, 0, 17, 0, new Insets(0,
        0, 0, 0), 0, 0));
    textFieldUidLocation = new JdbTextField();
    textFieldUidLocation.setDataSet(masterDataSet);
    textFieldUidLocation.setEditable(false);
    textFieldUidLocation.setColumnName("TTL_ACT_QTY");
    panelUidTop.add(textFieldUidLocation,
                    new GridBagConstraints(2, 3, 1, 1, 0.4, 0, 10, 2,
                                           new Insets(0, 0, 0, 0), 0, 0));
    labelUidLot = new JLabel();
    labelUidLot.setText(DataModel.getDefault().getLabel("PKN.TTL_ACT_BOX"));
    panelUidTop.add(labelUidLot,
                    new GridBagConstraints(4, 3, 1, 1, 0, 0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    textFieldUidLot = new JdbTextField();
    textFieldUidLot.setDataSet(masterDataSet);
    textFieldUidLot.setEditable(false);
    textFieldUidLot.setColumnName("TTL_ACT_BOX");
    panelUidTop.add(textFieldUidLot,
                    new GridBagConstraints(5, 3, 1, 1, 0.6, 0, 10, 2,
                                           new Insets(0, 0, 0, 0), 0, 0));
    labelRate = new JLabel();
    labelRate.setText(DataModel.getDefault().getLabel("PKN.OP_TIME"));
    panelUidTop.add(labelRate,
                    new GridBagConstraints(1, 5, 1, 1, 0, 0, 17, 2, new Insets(0, 0, 0, 0), 0, 0));
    textFieldCurrency = new JdbTextField();
    textFieldCurrency.setEditable(false);
    textFieldCurrency.setDataSet(masterDataSet);
    textFieldCurrency.setColumns(12);
    textFieldCurrency.setColumnName("OP_TIME");
    panelUidTop.add(textFieldCurrency,
                    new GridBagConstraints(2, 5, 1, 1, 0, 0, 10, 2,
                                           new Insets(0, 0, 0, 0), 0, 0));
    panelUidMiddle = new JPanel();
    panelUidTop.add(panelUidMiddle,
                    new GridBagConstraints(7, 1, 2, 1, 1.0, 0.0, 10, 2,
                                           new Insets(0, 0, 0, 0), 0, 0));
    panelUidBottom = new JPanel();
    panelUidTop.add(panelUidBottom,
                    new GridBagConstraints(1, 6, 5, 1, 0, 1, 10, 1,
                                           new Insets(0, 0, 0, 0), 0, 0));
    // Control info tab with the allocated and actual stock form combos.
    panelSearch = new JPanel();
    GridBagLayout gridBagLayout7 = new GridBagLayout();
    gridBagLayout7.rowHeights = new int[] {5, 0, 5};
    gridBagLayout7.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
    panelSearch.setLayout(gridBagLayout7);
    detailPane.addTab(DataModel.getDefault().getCaption("CONTROL_INFO"), null,
                      panelSearch, null);
    labelType = new JLabel();
    panelSearch.add(labelType,
                    new GridBagConstraints(1, 1, 1, 1, 0, 0, 17, 0,
                                           new Insets(0, 0, 0, 0), 0, 0));
    labelType.setForeground(SystemColor.activeCaption);
    labelType.setText(DataModel.getDefault().getLabel("PKN.ALLOC_STK_FORM"));
    allocStkFormCombo = new JdbComboBox();
    allocStkFormCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',
        10));
    panelSearch.add(allocStkFormCombo,
                    new GridBagConstraints(2, 1, 1, 1, 0, 0, 10, 2,
                                           new Insets(0, 0, 0, 0), 0, 0));
    allocStkFormCombo.setDataSet(masterDataSet);
    allocStkFormCombo.setColumnName("ALLOC_STK_FORM_DESC");
    firstLabel = new JLabel();
    panelSearch.add(firstLabel,
                    new GridBagConstraints(4, 1, 1, 1, 0, 0, 17, 0,
                                           new Insets(0, 0, 0, 0), 0, 0));
    firstLabel.setForeground(SystemColor.activeCaption);
    firstLabel.setText(DataModel.getDefault().getLabel("PAN.ACT_STK_FORM"));
    actStkFormCombo = new JdbComboBox();
    actStkFormCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',
        10));
    panelSearch.add(actStkFormCombo,
                    new GridBagConstraints(5, 1, 1, 1, 0, 0, 10, 2,
                                           new Insets(0, 0, 0, 0), 0, 0));
    actStkFormCombo.setDataSet(masterDataSet);
    actStkFormCombo.setColumnName("ACT_STK_FORM_DESC");
    panelHeader = new JPanel();
    panelHeader.setLayout(new BorderLayout());
    panelSearch.add(panelHeader,
                    new GridBagConstraints(6, 2, 1, 1, 1.0, 1.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    // Remarks tab bound to the header REMARKS column.
    panelOther = new JPanel();
    panelOther.setLayout(new BorderLayout());
    detailPane.addTab(DataModel.getDefault().getCaption("PKN.REMARKS"), null,
                      panelOther, null);
    scrollRemark = new JScrollPane();
    panelOther.add(scrollRemark);
    textAreaRemark = new JdbTextArea();
    textAreaRemark.setDataSet(masterDataSet);
    textAreaRemark.setColumnName("REMARKS");
    scrollRemark.setViewportView(textAreaRemark);
    // Only confirm, redo, suspend and resume are placed on the extra operations menu.
    menuItemImport = new JMenuItem();
    menuItemImport.setAction(confirmAction);
    extOpMenu.add(menuItemImport);
    menuItemNew = new JMenuItem();
    menuItemNew.setAction(redoAction);
    extOpMenu.add(menuItemNew);
    menuItemClear = new JMenuItem();
    menuItemClear.setAction(suspendAction);
    extOpMenu.add(menuItemClear);
    menuItemDelete = new JMenuItem();
    menuItemDelete.setAction(resumeAction);
    extOpMenu.add(menuItemDelete);
    GridBagLayout gridBagLayout8 = new GridBagLayout();
    gridBagLayout8.rowHeights = new int[] {0, 5};
    gridBagLayout8.columnWidths = new int[] {5, 0, 0, 5};
    // Search panel: picking note number field with a button opening PknNumSearchButtonAction's
    // selection.
    searchPanel.setLayout(gridBagLayout8);
    labelUidExpiry = new JLabel();
    labelUidExpiry.setText(DataModel.getDefault().getLabel("PKN.PKN_NUM"));
    searchPanel.add(labelUidExpiry,
                    new GridBagConstraints(1, 0, 1, 1, 0, 0, 10, 0,
                                           new Insets(0, 0, 0, 0), 0, 0));
    searchFieldPanel = new JPanel();
    searchFieldPanel.setLayout(new BorderLayout());
    searchPanel.add(searchFieldPanel,
                    new GridBagConstraints(2, 0, 1, 1, 0, 0, 10, 0,
                                           new Insets(0, 0, 0, 0), 0, 0));
    searchField = new JTextField();
    searchField.setColumns(10);
    searchFieldPanel.add(searchField);
    buttonSuspend = new JButton();
    buttonSuspend.addActionListener(new PknNumSearchButtonAction());
    buttonSuspend.setMargin(new Insets(0, 0, 0, 0));
    buttonSuspend.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
        "com/jalratro/workbench/resources/buttons/find.png")));
    searchFieldPanel.add(buttonSuspend, BorderLayout.EAST);
    panelMenu = new JPanel();
    panelMenu.setLayout(new BorderLayout());
    searchPanel.add(panelMenu,
                    new GridBagConstraints(3, 0, 1, 1, 1.0, 0, 10, 0,
                                           new Insets(0, 0, 0, 0), 0, 0));
  }
  private JButton buttonUidNew;
  private JButton buttonUidDelete;
  private JButton actionButton;
  private JButton buttonAbolish;
  private JButton buttonCheck;
  private JButton buttonConfirm;
  private JButton buttonRedo;
  private JPanel panelButtons;
  private JButton buttonSuspend;
  private StorageDataSet editionCodes;
  private StorageDataSet satDataSet;
  private StorageDataSet bxiDataSet2;
  private StorageDataSet boxDataSet;
  private StorageDataSet specDataSet;
  private StorageDataSet colorDataSet;
  private TdDataSet bxiDataSet;
  private TdDataSet boxDataSet2;

  /**
   * Data-collector device name read in prepareData; null or empty keeps all three import actions
   * off in showDetailStatus.
   */
  private String dataCollectorDocDtl = null;
  /**
   * Personnel record handed from the picker selection dialog to the picker number listener, so a
   * chosen picker is not looked up again.
   */
  private Record recordMaster = null;
  /**
   * Product record in transit to DetailDataSetProdCodeColumnChangeListener, which uses it instead
   * of a remote lookup and then clears it. While set, the color id listener returns at once.
   */
  private Record assistRecord = null;

  /**
   * Shows or hides the product assistance panel; on showing, updateScope refreshes its stock
   * scope.
   */
  private class DetailAssisInputCheckItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent event) {
      inputAssistPanel.setVisible(checkBoxHold.isSelected());
      if (inputAssistPanel.isVisible()) {
        updateScope();
      }
    }

  }

    /**
     * Without a product class any product color can be picked, with one only that class's colors.
     * The chosen record goes to colorRecord, where the color id listener and the class listener
     * look for it.
     */
    private class DetailDataSetColorCodeColumnCustomEditListener implements ColumnCustomEditListener {
      public Variant customEdit(DataSet dataSet,Column column) {
        RecordSet recordSet = null;
        if(dataSet.isNull("PROD_CLS_ID")){
          recordSet = ProductColorSelectDialog.select(PickingNoteFrame.this, null, false, false);
          }
        else{
          recordSet = ColorInProductSelectDialog.select(
              PickingNoteFrame.this,
              dataSet.getBigDecimal("PROD_CLS_ID"),
              false);
        }
        if(recordSet != null){
          colorRecord = recordSet.getRecord(0);
          Variant variant = new Variant(Variant.STRING);
          variant.setString(colorRecord.getField("COLOR_CODE").getString());
          return variant;
        }
        return null;
      }
    }

    /**
     * When a color id is set by hand, fills the product class from the color record if the row has
     * none and applies the color's single edition. It returns at once while a product or class
     * record is being applied, since those paths set class and edition themselves.
     */
    private class DetailDataSetColorIdColumnChangeListener extends ColumnChangeAdapter {
      public void validate(DataSet dataSet, Column column, Variant newColorCode) throws
        RemoteException {
        if(assistRecord != null || currentBxiRecord != null || newColorCode.isNull()) {
          return;
        }
        // Without a record from the dialog the row must already have a class, and the class and
        // color pair is fetched remotely; so the class fill-in below only happens for colors
        // picked through ProductColorSelectDialog without a class.
        if (colorRecord == null) {
          Record record = null;
          if(dataSet.isNull("PROD_CLS_ID"))
            throw new ColumnRequiredException(dataSet.getColumn("PROD_CLS_CODE"));
          VariantHolder rsh = new VariantHolder();
          VariantHolder mh = new VariantHolder();
          boolean success = ProductColorHelper.get(
            new Object[]{dataSet.getBigDecimal("PROD_CLS_ID"), newColorCode.getBigDecimal()},
            rsh,
            mh);
          if (!success) {
            throw new RuntimeException((String) mh.value);
          }
          record = ((RecordSet) rsh.value).getRecord(0);
          colorRecord = record; //the colorRecord must not be null if the above execution can be success.
        }
        try {
          if(dataSet.isNull("PROD_CLS_ID")){
            dataSet.setBigDecimal("PROD_CLS_ID", colorRecord.getField("PROD_CLS_ID").getNumber());
            dataSet.setString("PROD_CLS_CODE", colorRecord.getField("PROD_CLS_CODE").getString());
            dataSet.setString("PROD_NAME", colorRecord.getField("PROD_NAME").getString());
            dataSet.setString("UID_ADOPTED",colorRecord.getField("UID_ADOPTED").getString());
            dataSet.setString("SPEC_GRP_ID",colorRecord.getField("SPEC_GRP_ID").getString());
            dataSet.setBigDecimal("QTY_DIGIT",colorRecord.getField("QTY_DIGIT").getNumber());
          }
          // Edition is forced only when the class is not multi-edition, has an edition, and it
          // differs from the row's; e.g. single edition B on a row showing A sets B.
          String edition = (! BoolStr.getBoolean(colorRecord.getField("MULTI_EDITION").getString()) && !colorRecord.getField("EDITION").isNull()
              && !colorRecord.getField("EDITION").getString().equals(dataSet.getString("EDITION")))? colorRecord.getField("EDITION").getString() : null;
          if(edition != null) {
            dataSet.setString("EDITION", edition);
           }
        } finally {
          // Cleared in finally so a stale dialog choice cannot apply to the next color change.
          colorRecord = null;
        }

      }
    }

   /**
    * Offers editions only when the row has a class; the returned code is stored in EDITION, which
    * the EDITION_DESC pick list describes.
    */
   private class DetailDataSetEditionColumnCustomEditListener implements ColumnCustomEditListener {
     public Variant customEdit(DataSet dataSet,Column column) {
       RecordSet recordSet = null;
       if(dataSet.isNull("PROD_CLS_ID"))
          return null;
       else
          recordSet = EditionInProductSelectDialog.select(
              PickingNoteFrame.this,
              dataSet.getBigDecimal("PROD_CLS_ID"),
              false);
       if(recordSet != null){
         editionRecord = recordSet.getRecord(0);
         Variant variant = new Variant(Variant.STRING);
         variant.setString(editionRecord.getField("EDITION").getString());
         return variant;
       }
       return null;
     }
   }

   /**
    * Rejects a negative picked quantity unless negative quantities are allowed for PKN; null and
    * zero pass.
    */
   private class DetailDataSetActQtyColumnChangeListener extends ColumnChangeAdapter{
    public void validate(DataSet dataSet, Column column,
               Variant newValue) {
      if(newValue.isNull()) {return;}
      if(allowNegative==false && newValue.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
        throw new DataSetException(
            MessageFormat.format(
                DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
                DataModel.getDefault().getCaption("PKN_DTL.ACT_QTY"),
                0));

      }
    }
   }

   /**
    * Resolves a location number to LOC_ID within the note's warehouse. Skipped during box filling
    * and for notes without location adoption; an empty number clears LOC_ID.
    */
   private class DetailDataSetLocNumColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column,Variant newValue) {
      if (boxFilling == true) {
        return;
      }
      if (BoolStr.getBoolean(masterDataSet.getString("LOC_ADOPTED"))==false) {
        return;
      }
      if (newValue.getString().length() == 0) {
        newValue.setNull(1);
        dataSet.setAssignedNull("LOC_ID");
        return;
      }

      // locationRecord, left by the selection dialog or by validateDetail, spares the remote call
      // when its number matches; on success it is cleared after use.
      if (locationRecord == null
          || !locationRecord.getField("LOC_NUM").getString()
              .equals(newValue.getString())) {
        Location location = new RMIProxy(
            Consumer.getDefaultConsumer().getSession()).newStub(Location.class);
        VariantHolder rsh = new VariantHolder();
        rsh.value = new TransientRecordSet();
        VariantHolder mh = new VariantHolder();
        try {
          if (location.get(masterDataSet.getBigDecimal("WAREH_ID"),
              newValue.getString(), rsh, mh) == false) {
            throw new Exception((String) mh.value);
          } else {
            locationRecord = ((RecordSet) rsh.value).getRecord(0);
          }
        } catch (Exception e) {
          // Any lookup failure becomes a DataAwareException tied to the column and the product
          // table.
          throw new DataAwareException(1004, e.getMessage(), column, detailTable);
        }
      }
      dataSet.setBigDecimal("LOC_ID", locationRecord
          .getField("LOC_ID").getNumber());
      locationRecord = null;
    }

  }

   /**
    * Picks a location from the note's warehouse and keeps the record in locationRecord for the
    * change listener.
    */
   private class DetailDataSetLocNumColumnCustomEditListener implements ColumnCustomEditListener {
     public Variant customEdit(DataSet dataSet,Column column) {
       RecordSet recordSet = null;
       recordSet = LocationSelectDialog.select(
           PickingNoteFrame.this,
           masterDataSet.getBigDecimal("WAREH_ID"),
           null, false, false);

       if(recordSet != null){
         locationRecord = recordSet.getRecord(0);
         Variant variant = new Variant(Variant.STRING);
         variant.setString(recordSet.getRecord(0).getField("LOC_NUM").getString());
         return variant;
       }
       return null;
     }
   }
  /**
   * Product class or assortment record in transit to the class-code listener, set by dialogs,
   * batch input and the assistance listener; while set, the color id listener returns at once.
   */
  private Record currentBxiRecord = null;

  /**
   * When a product line is deleted, removes up to ACT_QTY unique-ID rows with its LINE_NUM, e.g.
   * ACT_QTY 2 with three matching UIDs deletes two. Skipped during box filling and while the
   * product set is loading.
   */
  private class DetailDataSetEditListener
      extends EditAdapter {
    @Override
    public void deleting(DataSet dataSet) {
      if (boxFilling == true || detailLoadings.get(detailDataSet) == true) {
        return;
      }
      try {
        boxFilling = true;
        DataRow row = new DataRow(uidDataSet, "LINE_NUM");
        row.setBigDecimal("LINE_NUM",
            dataSet.getBigDecimal("LINE_NUM"));
        // intValue truncates, so ACT_QTY 2.7 removes at most two UIDs, and zero or a negative
        // quantity removes none.
        int count = dataSet.getBigDecimal("ACT_QTY").intValue();
        while (uidDataSet.locate(row, Locate.FIRST) ==true && count>0) {
          uidDataSet.deleteRow();
          count--;
        }
      } finally {
        boxFilling = false;
      }
    }
  }

  /**
   * New headers get the session owner's id, code and name, plus GDN_NUM from externalOptions when
   * present; setting it runs the delivery-note listener.
   */
  private class MasterDataSetEditListener
      extends EditAdapter {
    public void inserted(DataSet dataSet) {
      dataSet.setBigDecimal("UNIT_ID", ownerId);
      dataSet.setString("UNIT_CODE", (String)Consumer.getDefaultConsumer().getEnv("OWNER_CODE"));
      dataSet.setString("UNIT_NAME", (String)Consumer.getDefaultConsumer().getEnv("OWNER_NAME"));

      if (externalOptions != null) {
        String gdnNum = (String)externalOptions.get("GDN_NUM");

        if (gdnNum != null && gdnNum.length() > 0) {
          dataSet.setString("GDN_NUM", gdnNum);
        }
      }
    }
  }

  /**
   * Validates the delivery-note number. Empty clears the note link and warehouse columns.
   * Otherwise the note is fetched, unless the selection dialog already supplied it, and is refused
   * when PICK_REQD is F or progress is not FI; its warehouse and flags are then copied and all
   * four detail sets are emptied.
   */
  private class MasterDataSetGdnNumColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant old) {
      if (old.getString().length() == 0) {
        old.setNull(1);
        dataSet.setAssignedNull("GDN_NUM");
        dataSet.setAssignedNull("WAREH_ID");
        dataSet.setAssignedNull("UID_ADOPTED");
        dataSet.setAssignedNull("PICK_UID_REQD");
        PickingNoteFrame.this.gdnRecordSet = null;
      } else {
        if (PickingNoteFrame.this.recordCurrent == null
            || !PickingNoteFrame.this.recordCurrent.getField(
                "GDN_NUM").getString().equals(old.getString())) {
          GoodsDeliveryNote gdnEntry = new RMIProxy(
              Consumer.getDefaultConsumer().getSession())
              .newStub(GoodsDeliveryNote.class);
          VariantHolder recordSets = new VariantHolder();
          TransientRecordSet[] sets = new TransientRecordSet[4];
          sets[0] = new TransientRecordSet();
          sets[1] = new TransientRecordSet();
          recordSets.value = sets;
          VariantHolder errMsg = new VariantHolder();

          try {
            BigDecimal unitId = dataSet.getBigDecimal("UNIT_ID");

            if (!gdnEntry.get(new Object[] { unitId, old.getString() },
                recordSets, errMsg))
              throw new RemoteException(
                  (String) errMsg.value);

            // Slot 1 holds the note's product lines, cached in gdnRecordSet for
            // verifyProductInNote.
            PickingNoteFrame.this.recordCurrent = ((RecordSet[]) recordSets.value)[0]
                .getRecord(0);
            PickingNoteFrame.this.gdnRecordSet = ((RecordSet[]) recordSets.value)[1];

            if (PickingNoteFrame.this.recordCurrent.getField(
                "PICK_REQD").getString().equals("F")
                || !PickingNoteFrame.this.recordCurrent
                    .getField("PROGRESS").getString()
                    .equals("FI"))
              throw new Exception(MessageFormat.format(DataModel
                  .getDefault().getSentence(
                      "MSG_DOC_IS_NOT_VALID"), DataModel
                  .getDefault().getCaption("GDN"), old
                  .getString()));
          } catch (Exception e) {
            PickingNoteFrame.this.recordCurrent = null;
            throw new DataAwareException(
                1004, e.getMessage(),
                column,
                PickingNoteFrame.this.gdnNumField);
          }
        }

        dataSet.setBigDecimal("WAREH_ID",
            PickingNoteFrame.this.recordCurrent.getField("WAREH_ID")
                .getNumber());
        dataSet
            .setString("LOC_ADOPTED",
                PickingNoteFrame.this.recordCurrent.getField(
                    "LOC_ADOPTED").toString());
        dataSet.setString("UID_ADOPTED",
            PickingNoteFrame.this.recordCurrent.getField(
                "UID_ADOPTED").getString());
        dataSet
            .setString("PICK_UID_REQD",
                PickingNoteFrame.this.recordCurrent.getField(
                    "PICK_UID_REQD").getString());
        // Both input panels take the new warehouse as their unit.
        PickingNoteFrame.this.productInputPanel
            .setUnitId(dataSet.getBigDecimal("WAREH_ID"));
        PickingNoteFrame.this.productBxiInputPanel
            .setUnitId(dataSet.getBigDecimal("WAREH_ID"));

        // Changing the note empties every detail set, since lines of the previous note no longer
        // apply.
        PickingNoteFrame.this.detailDataSet.deleteAllRows();
        PickingNoteFrame.this.uidDataSet.deleteAllRows();
        PickingNoteFrame.this.bxiDataSet.deleteAllRows();
        PickingNoteFrame.this.boxDataSet.deleteAllRows();
        // recordCurrent is cleared so the next validation fetches again.
        PickingNoteFrame.this.recordCurrent = null;
        PickingNoteFrame.this.showRowStatus();
      }
    }
  }

  /**
   * Opens the delivery-note selection filtered to the header's owner, PICK_REQD T and progress FI,
   * the same conditions the change listener enforces, and keeps the chosen record so the listener
   * skips its remote fetch.
   */
  private class MasterDataSetGdnNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      PickingNoteFrame.this.filterTree.clear();
      PickingNoteFrame.this.filterTree.setRoot(new ConditionJointNode(
          "AND"));

      ConditionLeafNode unitIdNode = new ConditionLeafNode("UNIT_ID",
          RecordFieldFormat.NUMBER,
          "=");

      unitIdNode.setNumber(dataSet.getBigDecimal("UNIT_ID"));
      PickingNoteFrame.this.filterTree.addChildLast(
          PickingNoteFrame.this.filterTree.getRoot(), unitIdNode);

      ConditionLeafNode pickReqdNode = new ConditionLeafNode(
          "PICK_REQD", RecordFieldFormat.STRING,
          "=");

      pickReqdNode.setString("T");
      PickingNoteFrame.this.filterTree.addChildLast(
          PickingNoteFrame.this.filterTree.getRoot(), pickReqdNode);

      ConditionLeafNode progressNode = new ConditionLeafNode("PROGRESS",
          RecordFieldFormat.STRING,
          "=");

      progressNode.setString("FI");
      PickingNoteFrame.this.filterTree.addChildLast(
          PickingNoteFrame.this.filterTree.getRoot(), progressNode);

      RecordSet rs = DocHelper.select(PickingNoteFrame.this, "GDN",
          PickingNoteFrame.this.filterTree, false, true);

      if (rs != null) {
        Variant old = new Variant(16);

        PickingNoteFrame.this.recordCurrent = rs.getRecord(0);
        old.setString(PickingNoteFrame.this.recordCurrent.getField(
            "GDN_NUM").getString());
        return old;
      }

      return null;
    }
  }

  /**
   * Resolves the picker number among employees (EM) of the owner; the stored PRSNL_NUM replaces
   * the typed text, then PICKER_ID and PICKER_NAME are filled and recordMaster cleared. Empty text
   * clears both.
   */
  private class MasterDataSetPickerNumColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant old) {
      if (old.getString().length() == 0) {
        old.setNull(1);
        dataSet.setAssignedNull("PICKER_ID");
        dataSet.setAssignedNull("PICKER_NAME");
      } else {
        if (PickingNoteFrame.this.recordMaster == null
            || !PickingNoteFrame.this.recordMaster.getField(
                "PRSNL_NUM").getString().equals(old.getString())) {
          VariantHolder recordSet = new VariantHolder();

          recordSet.value = new TransientRecordSet();

          VariantHolder errMsg = new VariantHolder();

          try {
            if (!SysPersonnelHelper.get(dataSet
                .getBigDecimal("UNIT_ID"), old.toString(),
                "EM", true, PickingNoteFrame.this, recordSet,
                errMsg))
              throw new Exception((String) errMsg.value);

            PickingNoteFrame.this.recordMaster = ((RecordSet) recordSet.value)
                .getRecord(0);
            old
                .setString(PickingNoteFrame.this.recordMaster
                    .getField("PRSNL_NUM").getString());
          } catch (Exception e) {
            throw new DataAwareException(
                1004, e.getMessage(),
                column,
                PickingNoteFrame.this.textFieldSupplier);
          }
        }

        dataSet.setBigDecimal("PICKER_ID",
            PickingNoteFrame.this.recordMaster.getField("PRSNL_ID")
                .getNumber());
        dataSet.setString("PICKER_NAME",
            PickingNoteFrame.this.recordMaster.getField("FULL_NAME")
                .getString());
        PickingNoteFrame.this.recordMaster = null;
      }
    }
  }

  /**
   * Picks an employee of the header's owner and keeps the record in recordMaster for the change
   * listener.
   */
  private class MasterDataSetPickerNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet rs = SysOwnerPersonnelSelectDialog.select(
          PickingNoteFrame.this, dataSet.getBigDecimal("UNIT_ID"),
          "EM", null, false, true);

      if (rs != null) {
        PickingNoteFrame.this.recordMaster = rs.getRecord(0);

        Variant old = new Variant(16);

        old.setString(PickingNoteFrame.this.recordMaster.getField(
            "PRSNL_NUM").getString());
        return old;
      }

      return null;
    }
  }

  /**
   * Fills the search field from a picking-note selection limited by four fixed conditions; select
   * is called on a new frame instance, whose construction also runs initLayout.
   */
  private class PknNumSearchButtonAction implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      ConditionTree filterTree = new ConditionTree();

      filterTree.setRoot(new ConditionJointNode("AND"));

      ConditionLeafNode drTypeNode = new ConditionLeafNode("DR_TYPE",
          RecordFieldFormat.STRING,
          "=");

      drTypeNode.setString("D");
      filterTree.addChildLast(filterTree.getRoot(), drTypeNode);

      ConditionLeafNode pickReqdNode = new ConditionLeafNode(
          "PICK_REQD", RecordFieldFormat.STRING,
          "=");

      pickReqdNode.setString("T");
      filterTree.addChildLast(filterTree.getRoot(), pickReqdNode);

      ConditionLeafNode cancelledNode = new ConditionLeafNode("CANCELLED",
          RecordFieldFormat.STRING,
          "=");

      cancelledNode.setString("F");
      filterTree.addChildLast(filterTree.getRoot(), cancelledNode);

      ConditionLeafNode gdnProgressNode = new ConditionLeafNode(
          "GDN_PROGRESS", RecordFieldFormat.STRING,
          "=");

      gdnProgressNode.setString("FI");
      filterTree.addChildLast(filterTree.getRoot(), gdnProgressNode);

      RecordSet rs = new PickingNoteFrame().select(
          PickingNoteFrame.this, filterTree, false);

      if (rs != null)
        PickingNoteFrame.this.searchField.setText(rs.getRecord(0)
            .getField("PKN_NUM").getString());
    }
  }

  /**
   * Builds the layout, then wires editability rules, assistance panels and their listeners; an
   * initLayout failure is printed and construction goes on.
   */
  public PickingNoteFrame() {
    setBounds(0, 0, 800, 660);

    try {
      initLayout();
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    pack();

    // The nested condition reduces to: editable only when PICK_UID_REQD is off and the actual form
    // is neither assorted nor boxed.
    detailTable.addEditableChecker(new JdbTable.EditableChecker() {
      public boolean isEditable(int row, String columnId) {
        if (masterDataSet.isOpen()) {
          String stkForm = masterDataSet.getString("ACT_STK_FORM");
          // "是否拆包发料"
          boolean openPack = stkForm.equals(StockForm.ASSORTED_BOXED) ||
              stkForm.equals(StockForm.ASSORTED);
          boolean usePackingSys = stkForm.equals(StockForm.ASSORTED_BOXED) ||
              stkForm.equals(StockForm.BULK_BOXED);
          boolean pureEditable = !(
              BoolStr.getBoolean(masterDataSet.getString("PICK_UID_REQD")) &&
              !openPack
              && !usePackingSys)
              && !usePackingSys
              && !openPack;

          return pureEditable;
        } else {
          return false;
        }
      }
    });

    // Reduces to: editable only when the actual form is ASSORTED, since ASSORTED_BOXED counts as
    // both assorted and boxed.
    bxiTable.addEditableChecker(new JdbTable.EditableChecker() {
      public boolean isEditable(int row, String columnId) {
        if (masterDataSet.isOpen()) {
          String stkForm = masterDataSet.getString("ACT_STK_FORM");
          // "是否拆包发料"
          boolean openPack = stkForm.equals(StockForm.ASSORTED_BOXED) ||
              stkForm.equals(StockForm.ASSORTED);
          boolean usePackingSys = stkForm.equals(StockForm.ASSORTED_BOXED) ||
              stkForm.equals(StockForm.BULK_BOXED);
          boolean pureEditable = !(
              BoolStr.getBoolean(masterDataSet.getString("PICK_UID_REQD")) &&
              !openPack
              && !usePackingSys);

          return pureEditable && !usePackingSys && openPack;
        } else {
          return false;
        }
      }
    });

    // 启用超链接
    UIHelper.enableHyperlink(hyperlinkLabel, true);

    // 控制连续输入
    adoptedLocationPanel.setNextComponent(productInputPanel);
    bxiLocationInputPanel.setNextComponent(productBxiInputPanel);
    boxLocationInputPanel.setNextComponent(boxInputPanel);

    // 为masterDataSet注册监听器
    masterDataSet.addEditListener(new MasterDataSetEditListener());

    // Cascades product line deletions into the UID set.
    detailDataSet.addEditListener(new DetailDataSetEditListener());

    // productInputPanel
    productInputPanel.quantityLoader = new ProductInputPanel.DefaultQuantityLoader(
      detailDataSet, null, "ACT_QTY",
      new ProductInputPanel.QuantityRowFilterable() {
        // Rows counted for the panel's quantity display: all rows without location adoption, none
        // while no location is chosen, otherwise rows whose LOC_ID equals the chosen location's.
        public boolean match(int row) {
          if (!BoolStr.getBoolean(masterDataSet.getString("LOC_ADOPTED"))) {
            return true; // 未设置货位管理, 则提取全部detailDataSet的记录
          }

          if (adoptedLocationPanel.getLocationData() == null) {
            return false;
          }

          BigDecimal locId = adoptedLocationPanel.getLocationData()
              .getField("LOC_ID").getNumber();
          Variant v = new Variant();

          detailDataSet.getVariant("LOC_ID", row, v);

          if (v.getBigDecimal().compareTo(locId) == 0) {
            return true;
          } else {
            return false;
          }
        }
      });

    // Applies scanned or typed product codes to product lines. Runs only when the table is
    // editable or the panel is in UID mode; with location adoption a chosen location is required.
    productInputPanel.listener = new ProductInputListener() {
      public void input(RecordSet records) {
        if (!detailTable.isEditable() && !productInputPanel.isUIDOpen()) {
          return;
        }

        boolean adpoted = BoolStr.getBoolean(masterDataSet.getString("LOC_ADOPTED"));
        String locNum = null;

        if (adpoted) {
          if (adoptedLocationPanel.getLocationData() == null) {
            JOptionPane.showMessageDialog(PickingNoteFrame.this,
                                          MessageFormat.format(DataModel.getDefault()
                .getSentence("MSG_FIELD_IS_REQUIRED"),
                DataModel.getDefault()
                .getCaption("WAREH_LOC.LOC_NUM")),
                                          getTitle(),
                                          JOptionPane.ERROR_MESSAGE);
            return;
          }

          locNum = adoptedLocationPanel.getLocationData().getField("LOC_NUM")
              .getString();
        }
        // 结束批录入前的修改编辑
        if (detailTable.isEditing()) {
          // An open cell editor is stopped so its value reaches the row before the post below.
          detailTable.getCellEditor().stopCellEditing();
        }

        // Posting first stores any half-edited row, so locate and insertRow start from a stored
        // cursor.
        detailTable.getDataSet().post();

        DataRow locator;

        if (adpoted) {
          locator = new DataRow(detailDataSet, new String[] {"PROD_CODE", "LOC_NUM"});
        } else {
          locator = new DataRow(detailDataSet, new String[] {"PROD_CODE"});
        }

        boolean accumulative = productInputPanel.isAccumulative();
        boolean overwrite = productInputPanel.isOverwrite();

        for (int i = 0; i < records.recordCount(); i++) {
          assistRecord = records.getRecord(i);

          String code = assistRecord.getField("PROD_CODE").getString();
          BigDecimal quantity = assistRecord.getField("QTY").getNumber();
          boolean found = false;

          locator.setString("PROD_CODE", code);
          if (adpoted) {
            locator.setString("LOC_NUM", locNum);
          }

          // Existing line: accumulate adds, e.g. 3 + 2 = 5; overwrite sets 2; with neither, a
          // repeated code throws, which ends the rest of the batch.
          if (detailDataSet.locate(locator, Locate.FIRST)) {
            if (accumulative || overwrite) {
              found = true;
              detailDataSet.editRow();
              // Accumulate or overwrite the quantity.
              detailDataSet.setBigDecimal("ACT_QTY", accumulative ? detailDataSet.getBigDecimal("ACT_QTY").
                                          add(quantity) : quantity);
              detailDataSet.post();
              // Cleared because an ACT_QTY change does not consume it; left set, it would make the
              // next PROD_CODE change skip its lookup.
              assistRecord = null;
              detailDataSet.goToRow(detailDataSet.getRow());
            } else {
              throw new DataSetException(MessageFormat.format(DataModel.getDefault().
                  getSentence("MSG_OBJECT_HAS_EXISTED"),
                  DataModel.getDefault().getCaption("PRODUCT.PROD_CODE"), code));
            }
          }

          if (!found) {
            detailDataSet.insertRow(false);
            // Assigned again after insertRow so the PROD_CODE listener copies this record instead
            // of looking it up, then clears it.
            assistRecord = records.getRecord(i);

            detailDataSet.setString("PROD_CODE", code);
            detailDataSet.setBigDecimal("ACT_QTY", quantity);
            if (adpoted) {
              detailDataSet.setString("LOC_NUM", locNum);
            }
            detailDataSet.post();
          }
        }
      }
    };

    // UID scans are checked against and written into uidDataSet's PROD_UID column.
    productInputPanel.uidValidator = new ProductUIDDataSetValidator(uidDataSet, "PROD_UID");
    productInputPanel.uidRegister = new ProductUIDDataSetRegister(uidDataSet, "PROD_UID", "");
    productInputPanel.setUIDOpen(false);
    productInputPanel.setUIDOnly(false);

    // productBxiInputPanel
    productBxiInputPanel.quantityLoader = new ProductBxiInputPanel.DefaultQuantityLoader(
      bxiDataSet, null, null, null, null, "ACT_BOX",
      new ProductBxiInputPanel.QuantityRowFilterable() {
        // Same row filter for the assorted panel, by the location chosen in its own location
        // panel.
        public boolean match(int row) {
          if (!BoolStr.getBoolean(masterDataSet.getString("LOC_ADOPTED"))) {
            return true; // 未设置货位管理, 则提取全部bxiDataSet的记录
          }

          if (bxiLocationInputPanel.getLocationData() == null) {
            return false;
          }

          BigDecimal locId = bxiLocationInputPanel.getLocationData()
              .getField("LOC_ID").getNumber();
          Variant v = new Variant();

          bxiDataSet.getVariant("LOC_ID", row, v);

          if (v.getBigDecimal().compareTo(locId) == 0) {
            return true;
          } else {
            return false;
          }
        }
      });

    // Same scheme for assorted lines, keyed on class, color, edition and eigen string plus
    // location; quantities are box counts from the record's BOX field.
    productBxiInputPanel.listener = new ProductBxiInputListener() {
      public void input(RecordSet records) {
        if (!bxiTable.isEditable()) {
          return;
        }

        boolean adpoted = BoolStr.getBoolean(masterDataSet.getString("LOC_ADOPTED"));
        String locNum = null;

        if (adpoted) {
          if (bxiLocationInputPanel.getLocationData() == null) {
            JOptionPane.showMessageDialog(PickingNoteFrame.this,
                                          MessageFormat.format(DataModel.getDefault()
                .getSentence("MSG_FIELD_IS_REQUIRED"),
                DataModel.getDefault()
                .getCaption("WAREH_LOC.LOC_NUM")),
                                          getTitle(),
                                          JOptionPane.ERROR_MESSAGE);
            return;
          }

          locNum = bxiLocationInputPanel.getLocationData().getField("LOC_NUM")
              .getString();
        }

        bxiDataSet.post();

        DataRow locator;

        if (adpoted) {
          locator = new DataRow(bxiDataSet,
                                new String[] {
                                "PROD_CLS_CODE", "COLOR_ID", "EDITION",
                                "EGN_STR", "LOC_NUM"});
        } else {
          locator = new DataRow(bxiDataSet,
                                new String[] {
                                "PROD_CLS_CODE", "COLOR_ID", "EDITION",
                                "EGN_STR"});
        }

        boolean accumulative = productBxiInputPanel.isAccumulative();
        boolean overwrite = productBxiInputPanel.isOverwrite();

        for (int i = 0; i < records.recordCount(); i++) {
          currentBxiRecord = records.getRecord(i);

          String prodClsCode = currentBxiRecord.getField("PROD_CLS_CODE").getString();
          BigDecimal colorId = currentBxiRecord.getField("COLOR_ID").getNumber();
          String colorCode = currentBxiRecord.getField("COLOR_CODE").getString();
          String edition = currentBxiRecord.getField("EDITION").getString();
          String egnStr = currentBxiRecord.getField("EGN_STR").getString();
          String satNum = currentBxiRecord.getField("SAT_NUM").getString();
          String blkSpecNum = currentBxiRecord.getField("BLK_SPEC_NUM").getString();
          BigDecimal quantity = currentBxiRecord.getField("BOX").getNumber();

          boolean found = false;

          locator.setString("PROD_CLS_CODE", prodClsCode);
          locator.setBigDecimal("COLOR_ID", colorId);
          locator.setString("EDITION", edition);
          locator.setString("EGN_STR", egnStr);

          if (adpoted) {
            locator.setString("LOC_NUM", locNum);
          }

          // Existing line: accumulate adds boxes, overwrite replaces them, and neither throws,
          // naming the line by class, color, edition and eigen string.
          if (bxiDataSet.locate(locator, Locate.FIRST)) {
            if (accumulative || overwrite) {
              found = true;
              bxiDataSet.editRow();
              // Accumulate or overwrite the box count.
              bxiDataSet.setBigDecimal("ACT_BOX", accumulative ? bxiDataSet.getBigDecimal("ACT_BOX").
                                       add(quantity) : quantity);
              bxiDataSet.post();
              bxiDataSet.goToRow(bxiDataSet.getRow());
            } else {
              throw new DataSetException(MessageFormat.format(DataModel.getDefault().
                  getSentence("MSG_OBJECT_HAS_EXISTED"),
                  DataModel.getDefault().getCaption("BXI"),
                  prodClsCode + colorCode + edition + egnStr));
            }
          }

          if (!found) {
            bxiDataSet.insertRow(false);
            bxiDataSet.setString("PROD_CLS_CODE", prodClsCode);
            currentBxiRecord = records.getRecord(i);

            bxiDataSet.setString("PROD_CLS_CODE", prodClsCode);
            bxiDataSet.setBigDecimal("COLOR_ID", colorId);
            bxiDataSet.setString("EDITION", edition);
            bxiDataSet.setString("EGN_STR", egnStr);

            // Assortment number, then bulk spec number, then plain quantities, the same precedence
            // as BxiBatchAction.
            if (satNum.length() > 0) {
              bxiDataSet.setString("SAT_NUM", satNum);
            } else if (blkSpecNum.length() > 0) {
              bxiDataSet.setString("BLK_SPEC_NUM", blkSpecNum);
            } else {
              SpecHelper.fillInEigenString(egnStr, bxiDataSet, "QTY", true);
            }

            bxiDataSet.setBigDecimal("ACT_BOX", quantity);

            if (adpoted) {
              bxiDataSet.setString("LOC_NUM", locNum);
            }

            bxiDataSet.post();
          }
        }
      }
    };

    // Adds or finds box lines by code, plus location with adoption, and sets ACT_BOX to the
    // scanned BOX value without accumulating. The ACT_BOX listener clamps it, so a scanned 5 is
    // stored as 1.
    boxInputPanel.listener = new BoxInputListener() {
      public void input(RecordSet records) {
        if (!boxTable.isEditable()) {
          // 列表不可编辑, 则不可做批录入
          return;
        }

        boolean adpoted = BoolStr.getBoolean(masterDataSet.getString("LOC_ADOPTED"));
        String locNum = null;

        if (adpoted) {
          if (boxLocationInputPanel.getLocationData() == null) {
            JOptionPane.showMessageDialog(PickingNoteFrame.this,
                                          MessageFormat.format(DataModel.getDefault()
                .getSentence("MSG_FIELD_IS_REQUIRED"),
                DataModel.getDefault()
                .getCaption("WAREH_LOC.LOC_NUM")),
                                          getTitle(),
                                          JOptionPane.ERROR_MESSAGE);
            return;
          }

          locNum = boxLocationInputPanel.getLocationData().getField("LOC_NUM")
              .getString();
        }

        DataRow locator;

        if (adpoted) {
          locator = new DataRow(boxDataSet, new String[] {"BOX_CODE", "LOC_NUM"});
        } else {
          locator = new DataRow(boxDataSet, new String[] {"BOX_CODE"});
        }

        boxDataSet.post();

        for (int i = 0; i < records.recordCount(); i++) {
          String boxCode = records.getRecord(i).getField("BOX_CODE").getString();
          BigDecimal quantity = records.getRecord(i).getField("BOX").getNumber();

          locator.setString("BOX_CODE", boxCode);
          if (adpoted) {
            locator.setString("LOC_NUM", locNum);
          }

          if (!boxDataSet.locate(locator, Locate.FIRST)) {
            boxDataSet.insertRow(false);
            boxDataSet.setString("BOX_CODE", boxCode);
            if (adpoted) {
              boxDataSet.setString("LOC_NUM", locNum);
            }
          }
          boxDataSet.setBigDecimal("ACT_BOX", quantity);
        }
      }
    };
  }

  /**
   * Registers the three extra detail sets with the base frame, with the actions and row-count
   * labels it manages for each; the UID set gets no new or batch action, and the box set no batch
   * action.
   */
  @Override
  protected void linkDetailDataSets() {
    super.linkDetailDataSets();

    detailDataSets.add(bxiDataSet);
    detailNewActions.put(bxiDataSet, bxiNewAction);
    detailBatchActions.put(bxiDataSet, bxiBatchAction);
    detailDeleteActions.put(bxiDataSet, bxiDeleteAction);
    detailClearActions.put(bxiDataSet, bxiClearAction);
    detailRowCountLabels.put(bxiDataSet, bxiRowCountLabel);

    detailDataSets.add(boxDataSet);
    detailNewActions.put(boxDataSet, boxNewAction);
    detailDeleteActions.put(boxDataSet, boxDeleteAction);
    detailClearActions.put(boxDataSet, boxClearAction);
    detailRowCountLabels.put(boxDataSet, boxRowCountLabel);

    detailDataSets.add(uidDataSet);
    detailDeleteActions.put(uidDataSet, uidDeleteAction);
    detailClearActions.put(uidDataSet, uidClearAction);
    detailRowCountLabels.put(uidDataSet, labelCount);
  }
  private Record colorRecord = null;
  private Record editionRecord = null;
  private Record recordPss = null;
  private Record locationRecord = null;
  private RecordSet boxRecordSet = null;
  private Record boxRecord = null;

  /**
   * Set while validateDetail or the UID and product delete listeners make automatic changes;
   * listeners that check it stand aside so those changes are not looked up, validated or cascaded
   * again.
   */
  private boolean boxFilling = false;

  /**
   * Column logic of the assorted view, idle during box filling. SAT_NUM loads an assortment and
   * its quantities, BLK_SPEC_NUM turns a bulk spec into a one-piece eigen string, a changed QTY$
   * cell detaches the line from its assortment, and ACT_BOX may not go negative unless allowed.
   */
  private class BxiTdDataSetColumnChangeListener extends ColumnChangeAdapter {
     @Override
     public void validate(DataSet dataSet, Column column,
                Variant newValue) {
       if (boxFilling) { return; }
       if (column.getColumnName().equals("SAT_NUM")) {
         // SAT_ID is cleared first, so an empty number leaves the line without an assortment.
         dataSet.setAssignedNull("SAT_ID");
         if (newValue.getString().length() == 0) {return;}
         if (!dataSet.isNull("BLK_SPEC_ID") ) {
           dataSet.setAssignedNull("BLK_SPEC_NUM");
         }
         // The assortment is looked up within the line's spec group; its eigen string is spread
         // into the QTY cells and stored together with its SAT_ID.
         Record satRecord =
           SatHelper.getBySatNumber(dataSet.getString("SPEC_GRP_ID"),
                        newValue.getString());
         String eigenString = satRecord.getField(
                "EGN_STR").getString();
         SpecHelper.fillInEigenString(eigenString, dataSet,
                        "QTY", true);
         dataSet.setBigDecimal("SAT_ID",
                     satRecord.getField("SAT_ID").
                     getNumber());
         dataSet.setString("EGN_STR", eigenString);
       } else if (column.getColumnName().equals("BLK_SPEC_NUM")) {
         // Clearing the bulk spec also clears SAT_ID when it holds UNKNOWN_ID, the marker bulk
         // lines carry.
         if (newValue.isNull() || newValue.getString().length() <= 0) {
           dataSet.setAssignedNull("BLK_SPEC_ID");
           if(!dataSet.isNull("SAT_ID") && dataSet.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) ==0) {
             dataSet.setAssignedNull("SAT_ID");
           }
          return;
         }
         // recordPss from the spec dialog spares the remote lookup; otherwise the product is found
         // by class, color, '#' plus the spec number, and edition.
         if(recordPss ==null){
           VariantHolder rsh = new VariantHolder();
           rsh.value = new TransientRecordSet();
           VariantHolder mh = new VariantHolder();
           boolean success = true;
           try {
             Object[] params = {
                dataSet.getString("PROD_CLS_CODE"),
                dataSet.getString("COLOR_CODE"),
                "#" + newValue.getString(),
               dataSet.getString("EDITION"),
             };
             success = ProductHelper.getByNumber(params, false, null, rsh, mh);
             if(success) {
               recordPss = ((RecordSet) rsh.value).getRecord(0);
             }else {
                 throw new Exception((String) mh.value);
             }
           } catch (Exception ex) {
             throw new DataSetException(ex.getMessage());
           }
         }
                 
         BigDecimal blkSpecId = recordPss.getField("SPEC_ID").getNumber();
         recordPss = null;
         dataSet.setAssignedNull("SAT_NUM");
         dataSet.setAssignedNull("BLK_SPEC_ID");
         // A bulk line's eigen string is the spec id with quantity one, e.g. spec 42 gives "42=1";
         // SAT_ID is set to UNKNOWN_ID so the load-row listener later restores BLK_SPEC_ID from
         // the text.
         String eigenString = blkSpecId + "=1";
         SpecHelper.fillInEigenString(eigenString, dataSet,
                        "QTY", true);
         dataSet.setBigDecimal("SAT_ID", Global.UNKNOWN_ID);
         dataSet.setString("EGN_STR", eigenString);
         dataSet.setBigDecimal("BLK_SPEC_ID",blkSpecId);

       } else if (column.getColumnName().startsWith("QTY$")) {
         // Detaches the assortment only on a real change, including null to a value and back; e.g.
         // 2 to 2 keeps SAT_ID, 2 to 3 clears SAT_ID, SAT_NUM and any bulk spec number.
         if(!dataSet.isNull("SAT_ID")) {
           if( (!newValue.isNull() && !dataSet.isNull(column.getColumnName()) && newValue.getBigDecimal().compareTo(dataSet.getBigDecimal(column.getColumnName())) !=0)
               || (newValue.isNull() != dataSet.isNull(column.getColumnName())) ) {
             //SHOULD CLEAR SAT_ID IF SOME QUTYS COLUMN CHANGED!!
             dataSet.setAssignedNull("SAT_ID");
             dataSet.setAssignedNull("SAT_NUM");
             if (!dataSet.isNull("BLK_SPEC_ID")) {
               dataSet.setAssignedNull("BLK_SPEC_NUM");
             }
           }
           }
       }
       else if(column.getColumnName().equals("ACT_BOX") && newValue.isNull() != true) {
         // Negative picked boxes are refused unless negative quantities are allowed for PKN.
         if(!allowNegative && newValue.getBigDecimal().compareTo(BigDecimal.ZERO) <0) {
           throw new DataSetException(
               MessageFormat.format(
                   DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
                   DataModel.getDefault().getCaption("PKN_BXI.ACT_BOX"),
                   0));
         }
       }
     }
  }

  /**
   * After the view stores its rows, bxiDataSet2 is reset with its events off; they are switched
   * back on in finally even if reset fails.
   */
  private class BxiTdDataSetStoreListener implements StoreListener {
    public void dataStored(StoreEvent event) {
      bxiDataSet2.enableDataSetEvents(false);
      try {
        bxiDataSet2.reset();
      } finally{
        bxiDataSet2.enableDataSetEvents(true);
      }
    }
  }

  /**
   * For each assorted row loaded into the view: COLOR_CODE is filled from the color id, with
   * lookup failures ignored; the eigen string is spread into QTY cells; and bulk lines, marked by
   * SAT_ID equal to UNKNOWN_ID, get BLK_SPEC_ID from the text before the first '=' (e.g. "42=1"
   * gives 42) and its spec number, while other rows have both cleared.
   */
  private class BxiTdDataSetLoadRowListener implements LoadRowListener {
    public void loadRow(int row, ReadWriteRow readWriteRow) {
      try {
          readWriteRow.setString("COLOR_CODE",
                       ColorHelper.getByColorId(readWriteRow.getBigDecimal("COLOR_ID")).getField("COLOR_CODE").getString());
        } catch (Exception ex) {
          // ignored
        }
      String eigenString = readWriteRow.getString("EGN_STR");
      SpecHelper.fillInEigenString(eigenString, readWriteRow,
                     "QTY", true);
      if(!readWriteRow.isNull("SAT_ID") && readWriteRow.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) {
        BigDecimal blkSpecId = new BigDecimal(eigenString.split("=")[0]);
        readWriteRow.setBigDecimal("BLK_SPEC_ID", blkSpecId);
        readWriteRow.setString("BLK_SPEC_NUM", SpecHelper.getBySpecId(blkSpecId).getField("SPEC_NUM").getString());
      }else {
         readWriteRow.setAssignedNull("BLK_SPEC_ID");
         readWriteRow.setAssignedNull("BLK_SPEC_NUM");
      }
      bxiDataSet2.enableDataSetEvents(false);
      try {
        bxiDataSet2.reset();
      } finally{
        bxiDataSet2.enableDataSetEvents(true);
      }
    }  
        	
   }

  /**
   * Moving between assorted lines refreshes the detail status.
   */
  private class BxiTdDataSetNavigationListener implements NavigationListener {
    public void navigated(NavigationEvent event) {
      showDetailStatus();
    }
  }

  /**
   * Key changes in the assorted view go through boxDataSet2's keys listener, i.e. the product
   * resolution used by the spread product view.
   */
  private class BxiTdDataSetTdKeysValidateListener implements TdKeysValidateListener {
    public void validate(TdDataSet dataSet, ReadWriteRow row) {
      boxDataSet2.getKeysValidateListener().validate(dataSet, row);
    }
  }
  private boolean flagSearching = false;
  private Record recordCurrent = null;
  private RecordSet gdnRecordSet = null;
  private String lastDocNumber = null;
  private String dataCollectorFormat = null;
  private String docBxiLocation = null;
  private String docBoxLocation = null;
  /**
   * Compiled from BOX_CODE_MATCHING_RULE in prepareData; the imports treat a matching code as a
   * possible box.
   */
  private Pattern barcodePattern = null;
  /**
   * Read from DOC_NEGATIVE_QUANTITY_ALLOWED for PKN; governs the ACT_QTY and ACT_BOX checks.
   */
  private boolean allowNegative = false;

  /**
   * In the flat view, moving between product lines sends the current product to the stock info
   * panel; in the spread view DetailTdDataSetNavigationListener does so instead.
   */
  private class DetailDataSetNavigationListener implements NavigationListener {
    public void navigated(NavigationEvent event) {
      if (!checkBoxUrgent.isSelected()) {
        sendScopeEvent();
      }
      showDetailStatus();
    }
  }

  /**
   * Shows or hides the stock info panel; on showing, it refreshes the scope and sends the current
   * product.
   */
  private class DetailAssisInfoCheckItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent event) {
      pssInfoPanel.setVisible(checkBoxFinal.isSelected());
      if (pssInfoPanel.isVisible()) {
        updateScope();
        sendScopeEvent();
      }
    }
  }
  /**
   * Stock limit settings for the product and assorted input panels, applied in prepared.
   */
  private String pendingAction;
  private String pendingTarget;
  /**
   * Read from PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA and passed to the product input panel as its
   * freeze flag.
   */
  private boolean editable;
  private boolean productBxiFreezeAtWrong;
  private boolean boxFreezeAtWrong;
  private boolean bxiUnitVisible = false;
  private boolean bxiUnitBindingFixed = false;
  private boolean bindFreeOwner = false;
  /**
   * Read from FREE_PRODUCT_BXI_ENABLED; when false, validateDetail requires an assortment on every
   * assorted line.
   */
  private boolean flagAutoPrint = true;
  private boolean bulkBxiEnabled = true;
  private String bxiDisplayMode = "";
  /**
   * Raw ASSORTED_STOCK_UNIT_UNBINDING value; validateDetail compares it with N and S, ignoring
   * case.
   */
  private String assortedUnitUnbinding = null;
  /**
   * Warehouse used for the last scope update; starts as UNKNOWN_ID so the first warehouse counts
   * as a change.
   */
  private BigDecimal lastWarehId = Global.UNKNOWN_ID;
  /**
   * The scope type for warehouse stock search, "C" when not configured.
   */
  private String scopeType = "";

  /**
   * Throws unless the product code appears among the delivery note's lines. The lines are fetched
   * once and cached in gdnRecordSet, which afterNavigate and the delivery-note listener reset.
   */
  private void verifyProductInNote(String productCode)
                throws Exception
  {
    if (this.gdnRecordSet == null) {
      // Without a note number the GDN field gets focus and a required-field error is raised.
      if (this.masterDataSet.isNull("GDN_NUM")) {
        this.gdnNumField.requestFocusInWindow();
        throw new Exception(MessageFormat.format(DataModel.getDefault()
                      .getSentence("MSG_FIELD_IS_REQUIRED"),
                             new Object[] {
                               DataModel.getDefault()
                                 .getCaption("PKN.GDN_NUM")}));
      }

      GoodsDeliveryNote goodsDeliveryNote = new RMIProxy(
        Consumer.getDefaultConsumer().getSession()).newStub(GoodsDeliveryNote.class);
      VariantHolder dtlHolder = new VariantHolder();

      // Only slot 1, the note's lines, is asked for and read back.
      dtlHolder.value = (new TransientRecordSet[] {
                null, new TransientRecordSet(), null, null});
      VariantHolder stmtHolder = new VariantHolder();

      if (goodsDeliveryNote.get(new Object[] {
                  this.masterDataSet.getBigDecimal("UNIT_ID"),
                  this.masterDataSet.getString("GDN_NUM")},
                    dtlHolder, stmtHolder)) {
        this.gdnRecordSet = ((RecordSet[])dtlHolder.value)[1];
      }

    }

    // locate returns a negative index when the code is absent from the note's lines.
    if (this.gdnRecordSet.locate(0,
                   "PROD_CODE",
                   productCode, 0) < 0) {
      throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_PRODUCT_NOT_FOUND_IN_DOC"),
                           new Object[] {
                             DataModel.getDefault()
                               .getCaption("GDN"),
                             this.masterDataSet.
                               getString("GDN_NUM"),
                             productCode}));
    }

  }

  /**
   * When the info panel is on, sends it the current product: class, color and edition from the
   * spread view, or the product id from the flat list.
   */
  private void sendScopeEvent() {
    if (this.checkBoxFinal.isSelected()) {
      HashMap map = new HashMap();

      if (this.checkBoxUrgent.isSelected()) {
        map.put("PROD_CLS_ID", this.boxDataSet2.getBigDecimal(
          "PROD_CLS_ID"));
        map.put("COLOR_ID", this.boxDataSet2.getBigDecimal("COLOR_ID"));
        map.put("EDITION", this.boxDataSet2.getString("EDITION"));

      } else {
        map.put("PROD_ID", this.detailDataSet.getBigDecimal("PROD_ID"));
      }

      this.pssInfoPanel.sendEvent(map);
    }
  }

  /**
   * Rebuilds the warehouse scope shared by the info panel and both input panels. It runs when the
   * scope is still empty, adding the company first, or when the warehouse changed and the scope
   * type is not C. With type W, or D on a note that has a warehouse, only that warehouse is added;
   * otherwise all of the owner's.
   */
  private void updateScope() {
    BigDecimal warehId = Global.UNKNOWN_ID;

    if (!this.masterDataSet.isNull("WAREH_ID")) {
      warehId = this.masterDataSet.getBigDecimal("WAREH_ID");
    }

    BigDecimal userId = (BigDecimal)Consumer.getDefaultConsumer().getEnv(
      "OWNER_ID");
    boolean requireUpdate = false;

    if (this.pssInfoPanel.getUnitScope().recordCount() == 0) {
      this.pssInfoPanel.addCompany(userId);
      requireUpdate = true;

    } else if ((warehId.compareTo(this.lastWarehId) != 0) &&
             !this.scopeType.equals("C")) {
      requireUpdate = true;
    }

    if (requireUpdate) {
      this.pssInfoPanel.removeWarehouses(userId);

      if (this.scopeType.equals("W") ||
          this.scopeType.equals("D") &&
            !this.masterDataSet.isNull("WAREH_ID")) {
        this.pssInfoPanel.addWarehouses(new BigDecimal[] {
                        this.masterDataSet.
                          getBigDecimal("WAREH_ID")});

      } else {
        this.pssInfoPanel.addWarehouses(userId);
      }

      this.pssInfoPanel.refreshUnitScope();
      this.productInputPanel.setUnitScope(this.pssInfoPanel.
                        getUnitScope());
      this.productInputPanel.refreshUnitScope();
      this.productBxiInputPanel.setUnitScope(this.pssInfoPanel.
        getUnitScope());
      this.productBxiInputPanel.refreshUnitScope();

      // The note's warehouse becomes the panels' unit once there is a current or new header that
      // has one.
      if ((!this.masterDataSet.isEmpty() ||
         this.masterDataSet.isEditingNewRow()) &&
          !this.masterDataSet.isNull("WAREH_ID")) {
        this.pssInfoPanel.setUnitId(this.masterDataSet.getBigDecimal(
                      "WAREH_ID"));
        this.productInputPanel.setUnitId(this.masterDataSet.
                         getBigDecimal("WAREH_ID"));
        this.productBxiInputPanel.setUnitId(this.masterDataSet.
          getBigDecimal("WAREH_ID"));
      }

    }

    // Recorded even when nothing was rebuilt, so only an actual warehouse change triggers the next
    // rebuild.
    this.lastWarehId = warehId;
  }

  /**
   * Drops the cached delivery-note lines so verifyProductInNote fetches them again for the newly
   * current note.
   */
  @Override
  protected void afterNavigate() {
    super.afterNavigate();
    this.gdnRecordSet = null;
  }
  /**
   * Formula from DocProductClassColumnsExtender for PKN naming the extra product-class columns
   * filled and cleared along with the product.
   */
  private String pickingNumber;

  /**
   * An empty code clears product, class, color, spec, edition and extended columns. A non-empty
   * code must be on the delivery note, checked even during box filling; outside box filling the
   * product's data is copied from assistRecord or from a remote lookup, which also replaces the
   * typed text with the stored code.
   */
  private class DetailDataSetProdCodeColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant value)
        throws Exception {
      String productNumber = value.getString();
      if (productNumber.length() == 0) {
        dataSet.setAssignedNull("PROD_ID");
        dataSet.setAssignedNull("PROD_CLS_ID");
        dataSet.setAssignedNull("PROD_CLS_CODE");
        dataSet.setAssignedNull("PROD_NAME");
        dataSet.setAssignedNull("UID_ADOPTED");
        dataSet.setAssignedNull("SPEC_GRP_ID");
        dataSet.setAssignedNull("QTY_DIGIT");
        DocProductClassColumnsExtender.clearExtendedColumnValues(
            pickingNumber, (StorageDataSet) dataSet);
        dataSet.setAssignedNull("COLOR_ID");
        dataSet.setAssignedNull("SPEC_ID");
        dataSet.setAssignedNull("EDITION");
      } else {
        verifyProductInNote(productNumber);
        if (!boxFilling) {
          if (assistRecord == null) {
            VariantHolder products = new VariantHolder();
            products.value = new TransientRecordSet();
            VariantHolder message = new VariantHolder();
            if (!ProductHelper.getByNumber(productNumber, true,
                PickingNoteFrame.this, products, message)) {
              throw new Exception((String) message.value);
            }
            assistRecord = ((RecordSet) products.value)
                .getRecord(0);
            value.setString(assistRecord.getField("PROD_CODE")
                .getString());
          }
          // assistRecord is cleared in finally so a failed fill cannot leak the record into the
          // next code change.
          try {
            dataSet.setBigDecimal("PROD_ID", assistRecord.getField(
                "PROD_ID").getNumber());
            dataSet.setBigDecimal("PROD_CLS_ID", assistRecord
                .getField("PROD_CLS_ID").getNumber());
            dataSet.setString("PROD_CLS_CODE", assistRecord
                .getField("PROD_CLS_CODE").getString());
            dataSet.setString("PROD_NAME", assistRecord.getField(
                "PROD_NAME").getString());
            dataSet.setString("UID_ADOPTED", assistRecord.getField(
                "UID_ADOPTED").getString());
            dataSet.setBigDecimal("QTY_DIGIT", assistRecord.getField(
                "QTY_DIGIT").getNumber());
            dataSet.setString("SPEC_GRP_ID", assistRecord.getField(
                "SPEC_GRP_ID").getString());
            DocProductClassColumnsExtender
                .fillInExtendedColumnValues(pickingNumber,
                    (StorageDataSet) dataSet, assistRecord);
            dataSet.setBigDecimal("COLOR_ID", assistRecord
                .getField("COLOR_ID").getNumber());
            dataSet.setBigDecimal("SPEC_ID", assistRecord.getField(
                "SPEC_ID").getNumber());
            dataSet.setString("EDITION", assistRecord.getField(
                "EDITION").getString());
          } finally {
            assistRecord = null;
          }
        }
      }
    }
  }

  /**
   * Picks a product and keeps it in assistRecord so the change listener skips its lookup.
   */
  private class DetailDataSetProdCodeColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet selected = ProductSelectDialog.select(
          PickingNoteFrame.this, null, false, false);
      if (selected != null) {
        assistRecord = selected.getRecord(0);
        Variant value = new Variant(Variant.STRING);
        value.setString(assistRecord.getField("PROD_CODE").getString());
        return value;
      }
      return null;
    }
  }

  /**
   * Product-line version of the data-collector import. Each code is a box, whose contents become
   * products with the per-box QTY times the scanned QTY, or a single product with the scanned QTY.
   * Threading, retries and postedCount follow the assorted import.
   */
  private class DetailImportFromDcAction extends AbstractAction {
    DetailImportFromDcAction() {
      super(DataModel.getDefault().getCaption("IMPORT"), null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(this.getClass()
          .getClassLoader().getResource(
            "com/jalratro/workbench/resources/"
                + "buttons/import.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("IMPORT"));
    }

    public void actionPerformed(ActionEvent evt) {
      if (detailDataSet.isEditing()) {
        detailDataSet.post();
      }
      final boolean locAdopted = BoolStr.getBoolean(masterDataSet
          .getString("LOC_ADOPTED"));
      // 0 while running; the processing dialog sets 2 to retry, 3 to skip, anything else stops
      final ObjectHolder state = new ObjectHolder();
      state.object = 0;
      final ProcessingDialog dialog = new ProcessingDialog();
      Thread thread = new Thread(new Runnable() {
        public void run() {
          String errorMessage = null;
          try {
            // The format resource comes from DC_DOC_DTL_LOC, read into dataCollectorFormat in
            // prepareData.
            String fileName = DataCollectorFactory.getDevice(
                dataCollectorDocDtl).uploadFile();
            InputStream formatArchive = ResourceLocater
                .loadStream(dataCollectorFormat + ".format");
            FormattedData formattedData = new FormattedData(
                formatArchive);
            formatArchive.close();
            FileInputStream fileInput = new FileInputStream(
                fileName);
            formattedData.load(fileInput);
            fileInput.close();
            final RecordSet dcData = formattedData.getData();
            if (locAdopted
                && dcData.getFormat().getField("LOC_NUM") == null
                && adoptedLocationPanel
                    .getLocationData() == null) {
              throw new Exception(resourceBundle
                  .getString("MSG_LOC_NUM_IS_REQUIRED"
                      + "_IN_DATA_COLLECTOR"));
            }

            final VariantHolder message = new VariantHolder();
            final VariantHolder singleProduct = new VariantHolder();
            singleProduct.value = new TransientRecordSet();
            RMIProxy proxy = new RMIProxy(Consumer
                .getDefaultConsumer().getSession());
            final Box boxRef = proxy
                .newStub(Box.class);
            final VariantHolder products = new VariantHolder();
            // Box contents are read from slot 1 here, whereas the assorted import reads slot 2.
            products.value = new TransientRecordSet[] { null,
                new TransientRecordSet(), null };

            final DataRow detailKey = locAdopted ? new DataRow(
                detailDataSet, new String[] { "PROD_CODE",
                    "LOC_NUM" }) : new DataRow(
                detailDataSet, "PROD_CODE");
            int i = 0;
            final int[] postedCount = new int[1];
            while (i < dcData.recordCount()
                && ((Integer) state.object).intValue() == 0) {
              final ObjectHolder succeeded = new ObjectHolder();
              succeeded.object = Boolean.TRUE;
              final Record record = dcData.getRecord(i);
              SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                  try {
                    String productNumber = record.getField(
                        "PROD_CODE").getString();
                    String locationNumber = null;
                    if (locAdopted) {
                      if (dcData
                          .getFormat().getField(
                              "LOC_NUM") != null) {
                        locationNumber = record
                            .getField("LOC_NUM")
                            .getString();
                      } else {
                        locationNumber = adoptedLocationPanel
                            .getLocationData()
                            .getField("LOC_NUM")
                            .getString();
                      }
                    }
                    RecordSet seriesOfProducts = null;
                    boolean convert = false;
                    BigDecimal boxQty = record.getField(
                        "QTY").getNumber();
                    // Example: a box holding 4 of a product, scanned with QTY 2, adds 8 to that
                    // product's line.
                    if (barcodePattern.matcher(
                        productNumber).matches()
                        && boxRef.get(productNumber,
                            products, message)) {
                      seriesOfProducts = ((RecordSet[]) products.value)[1];
                      convert = true;
                    } else {
                      if (!ProductHelper.getByNumber(
                          productNumber, false, null,
                          singleProduct, message)) {
                        throw new Exception(
                            (String) message.value);
                      }
                      seriesOfProducts = (RecordSet) singleProduct.value;
                    }
                    for (int j = postedCount[0]; j < seriesOfProducts
                        .recordCount(); j++) {
                      Record aProduct = seriesOfProducts
                          .getRecord(j);
                      String productCode = aProduct.getField(
                          "PROD_CODE").getString();

                      detailKey.setString("PROD_CODE",
                          productCode);
                      if (locAdopted) {
                        detailKey.setString("LOC_NUM",
                            locationNumber);
                      }
                      if (detailDataSet.locate(detailKey,
                          Locate.FIRST)) {
                        detailDataSet.editRow();
                        detailDataSet
                            .setBigDecimal(
                                "ACT_QTY",
                                detailDataSet
                                    .getBigDecimal(
                                        "ACT_QTY")
                                    .add(
                                        convert ? aProduct
                                            .getField(
                                                "QTY")
                                            .getNumber()
                                            .multiply(
                                                boxQty)
                                            : boxQty));
                      } else {
                        detailDataSet.insertRow(false);
                        detailDataSet.setString(
                            "PROD_CODE", productCode);
                        if (locAdopted) {
                          detailDataSet.setString(
                              "LOC_NUM",
                              locationNumber);
                        }
                        detailDataSet
                            .setBigDecimal(
                                "ACT_QTY",
                                convert ? aProduct
                                    .getField(
                                        "QTY")
                                    .getNumber()
                                    .multiply(
                                        boxQty)
                                    : boxQty);
                      }
                      detailDataSet.post();
                      postedCount[0]++;
                    }
                  } catch (Exception e) {
                    detailDataSet.cancel();
                    dialog.request(e.getMessage());
                    succeeded.object = Boolean.FALSE;
                  }
                }
              });
              // Same answers as the other imports: 2 retries and keeps postedCount, 3 skips and
              // clears it, anything else becomes 4 and ends the import.
              if (!((Boolean) succeeded.object).booleanValue()) {
                synchronized (state) {
                  while (((Integer) state.object).intValue() == 0) {
                    try {
                      state.wait();
                    } catch (InterruptedException e) {
                      break;
                    }
                  }
                }
                if (((Integer) state.object).intValue() == 2) {
                  state.object = 0;
                } else if (((Integer) state.object).intValue() == 3) {
                  state.object = 0;
                  postedCount[0] = 0;
                  i++;
                } else {
                  state.object = 4;
                  break;
                }
              } else {
                postedCount[0] = 0;
                i++;
              }
            }
          } catch (Exception e) {
            if (!(e instanceof InterruptedException)) {
              errorMessage = ExceptionFormat.format(e);
            }
          }
          try {
            SwingUtilities.invokeAndWait(new Runnable() {
              public void run() {
                dialog.close();
                detailDataSet.goToRow(detailDataSet
                    .getRow());
              }
            });
          } catch (Exception e) {
          }
          if (errorMessage != null) {
            final String message = errorMessage;
            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                JOptionPane.showMessageDialog(
                    PickingNoteFrame.this, message,
                    getTitle(), JOptionPane.ERROR_MESSAGE);
              }
            });
          }
        }
      });
      dialog.start(PickingNoteFrame.this, state, resourceBundle
          .getString("MSG_LOADING_FROM_DATA_COLLECTOR"), thread);
    }
  }

  /**
   * Serves product lines and, by delegation, assorted lines. Does nothing while a product or color
   * record is being applied or during box filling. An empty code clears class-dependent columns;
   * otherwise the class comes from currentBxiRecord or a remote lookup, its data is copied, and
   * color and edition are set only when the class has a single one.
   */
  private class DetailDataSetProdClsCodeColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant value)
        throws Exception {
      if (assistRecord == null && colorRecord == null && !boxFilling) {
        String productClassNumber = value.getString();
        if (productClassNumber.length() == 0) {
          dataSet.setAssignedNull("PROD_CLS_ID");
          dataSet.setAssignedNull("PROD_NAME");
          dataSet.setAssignedNull("UID_ADOPTED");
          dataSet.setAssignedNull("SPEC_GRP_ID");
          dataSet.setAssignedNull("QTY_DIGIT");
          DocProductClassColumnsExtender.clearExtendedColumnValues(
              pickingNumber, (StorageDataSet) dataSet);
          dataSet.setAssignedNull("COLOR_ID");
          dataSet.setAssignedNull("EDITION");
        } else {
          if (currentBxiRecord == null) {
            VariantHolder productClasses = new VariantHolder();
            productClasses.value = new TransientRecordSet[] { new TransientRecordSet(), null };
            VariantHolder message = new VariantHolder();
            if (!ProductClassHelper.get(productClassNumber, true,
                PickingNoteFrame.this, productClasses, message)) {
              throw new Exception((String) message.value);
            }
            currentBxiRecord = ((RecordSet[]) productClasses.value)[0]
                .getRecord(0);
            value.setString(currentBxiRecord
                .getField("PROD_CLS_CODE").getString());
          }
          try {
            dataSet.setBigDecimal("PROD_CLS_ID", currentBxiRecord
                .getField("PROD_CLS_ID").getNumber());
            dataSet.setString("PROD_NAME", currentBxiRecord
                .getField("PROD_NAME").getString());
            dataSet.setString("UID_ADOPTED", currentBxiRecord
                .getField("UID_ADOPTED").getString());
            dataSet.setString("SPEC_GRP_ID", currentBxiRecord
                .getField("SPEC_GRP_ID").getString());
            dataSet.setBigDecimal("QTY_DIGIT", currentBxiRecord
                .getField("QTY_DIGIT").getNumber());
            DocProductClassColumnsExtender
                .fillInExtendedColumnValues(pickingNumber,
                    (StorageDataSet) dataSet,
                    currentBxiRecord);
            // Example: a class with MULTI_COLOR false and a COLOR_ID sets that color on the row; a
            // multi-color class leaves the row's color alone.
            BigDecimal colorId = !BoolStr.getBoolean(
                currentBxiRecord.getField("MULTI_COLOR")
                    .getString())
                && !currentBxiRecord.getField("COLOR_ID")
                    .isNull() ? currentBxiRecord.getField(
                "COLOR_ID").getNumber() : null;
            String edition = !BoolStr.getBoolean(currentBxiRecord.getField(
                "MULTI_EDITION").getString())
                && !currentBxiRecord.getField("EDITION")
                    .isNull() ? currentBxiRecord.getField(
                "EDITION").getString() : null;
            if (colorId != null) {
              dataSet.setBigDecimal("COLOR_ID", colorId);
            }
            if (edition != null) {
              dataSet.setString("EDITION", edition);
            }
          } finally {
            // Cleared in finally, so every caller that supplies currentBxiRecord must set it again
            // for the next row.
            currentBxiRecord = null;
          }
        }
      }
    }
  }

  /**
   * Picks a product class and keeps it in currentBxiRecord for the change listener.
   */
  private class DetailDataSetProdClsCodeColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet productClasses = ProductClassSelectDialog.
          select(PickingNoteFrame.this, null, false, false);
      if (productClasses != null) {
        currentBxiRecord = productClasses.getRecord(0);
        Variant value = new Variant(Variant.STRING);
        value.setString(currentBxiRecord.getField(
            "PROD_CLS_CODE").getString());
        return value;
      }
      return null;
    }
  }

  /**
   * Navigation in the spread product view sends scope events while spread, and refreshes detail
   * status only for notes with UID_ADOPTED set.
   */
  private class DetailTdDataSetNavigationListener implements
      NavigationListener {
    public void navigated(NavigationEvent evt) {
      if (checkBoxUrgent.isSelected()) {
        sendScopeEvent();
      }
      if (BoolStr.getBoolean(masterDataSet
          .getString("UID_ADOPTED"))) {
        showDetailStatus();
      }
    }
  }

  /**
   * Switches the product table between flat and spread views. Pending edits are posted first; on
   * failure the check box is flipped back and the error reported. Spread attaches boxDataSet2 to
   * detailDataSet and registers it in detailTdDataSets; flat detaches and unregisters it.
   */
  private class DetailSpreadedCheckActionListener implements ActionListener {
    public void actionPerformed(ActionEvent evt) {
      try {
        detailTable.getDataSet().post();
      } catch (DataSetException e) {
        checkBoxUrgent.setSelected(!checkBoxUrgent.isSelected());
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(
              new ExceptionEvent(detailDataSet, detailTable, e));
          return;
        } else {
          throw e;
        }
      }
      if (checkBoxUrgent.isSelected()) {
        boxDataSet2.setDataSet(detailDataSet);
        detailTable.setDataSet(boxDataSet2);
        detailTdDataSets.put(detailDataSet, boxDataSet2);
      } else {
        boxDataSet2.setDataSet(null);
        detailTable.setDataSet(detailDataSet);
        detailTdDataSets.remove(detailDataSet);
      }
      pssInfoPanel.setDetailVisible(checkBoxUrgent.isSelected());
      // Moving to the current row after the swap refreshes the table's cursor; the status calls
      // then redo columns and actions for the new view.
      detailTable.getDataSet().goToRow(
          detailTable.getDataSet().getRow());
      showRowStatus();
      showDetailStatus();
    }
  }

  /**
   * When spread-view keys change, resolves class, color, spec number and edition to one product
   * and writes its code into the underlying row, which runs the PROD_CODE listener with
   * assistRecord already set. Without a class or spec number the code is nulled.
   */
  private class DetailTdDataSetTdKeysValidateListener implements
      TdKeysValidateListener {
    public void validate(TdDataSet tdDataSet, ReadWriteRow keys) {
      if (tdDataSet.getString("PROD_CLS_CODE").length() != 0
          && keys.getString("SPEC_NUM").length() != 0) {
        VariantHolder products = new VariantHolder();
        products.value = new TransientRecordSet();
        VariantHolder message = new VariantHolder();
        try {
          if (!ProductHelper.getByNumber(new Object[] {
              tdDataSet.getString("PROD_CLS_CODE"),
              tdDataSet.getString("COLOR_CODE"),
              "#" + keys.getString("SPEC_NUM"),
              keys.getString("EDITION") }, false,
              null, products, message)) {
            throw new Exception((String) message.value);
          }
          assistRecord = ((RecordSet) products.value)
              .getRecord(0);
          tdDataSet.getDataSet().setString("PROD_CODE",
              assistRecord.getField("PROD_CODE").getString());
        } catch (Exception e) {
          throw new DataSetException(e.getMessage());
        }
      } else {
        tdDataSet.getDataSet().setAssignedNull("PROD_CODE");
      }
    }
  }
  /**
   * Record formats for copying product and assorted rows, each built on first use by the split and
   * change actions.
   */
  private RecordFormat formatMaster;
  private RecordFormat recordFormat;

  /**
   * Moves the current assorted line's picked boxes to a new line: the original's ACT_BOX becomes 0
   * and a copy keeps the old ACT_BOX with no location and zero allocation. Example: 5 boxes at one
   * location leave 0 there and a new line with 5 awaiting a location.
   */
  private class BxiChangeAction extends AbstractAction {

    BxiChangeAction() {
      super(DataModel.getDefault().getCaption("CHANGE"), null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/change.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CHANGE"));
    }

    public void actionPerformed(ActionEvent e) {
      if (bxiTable.getSelectedRowCount() <= 0) {
        return;
      }

      if (recordFormat == null) {
        recordFormat = new RecordFormat("@");
        DataSetHelper.saveMetaToRecordFormat(bxiDataSet, recordFormat);
      }
      Record record = new Record(recordFormat);
      DataRow row = new DataRow(bxiDataSet);
      bxiDataSet.getDataRow(row);
      DataSetHelper.saveRowToRecord(row, record);

      record.getField("LOC_NUM").clear();
      record.getField("ALLOC_BOX").setNumber(BigDecimal.ZERO);
      bxiDataSet.setBigDecimal("ACT_BOX", BigDecimal.ZERO);

      bxiDataSet.insertRow(false);

      for (int i = 0; i < bxiDataSet.getColumnCount(); i++) {
        if (bxiDataSet.getColumn(i).getCalcType() == 0) {
          if (!bxiDataSet.getColumn(i).getColumnName().equals("WAREH_ID") && !bxiDataSet.getColumn(i).getColumnName().equals("LOC_NAME")) {
            Variant variant = new Variant();
            DataSetHelper.loadValueFromField(0, variant, record.getField(bxiDataSet.getColumn(i).getColumnName()));
            bxiDataSet.setVariant(i, variant);
          }
        }
      }
    }
  }
  /**
   * Days covered by the default date filter, from DEFAULT_DAYS_IN_DOC_FILTER; -1 turns the default
   * off.
   */
  private int defaultDaysInFilter = -1;

  /**
   * Adjusts the form to the current header: tabs by stock form and PICK_UID_REQD, the stock-form
   * combos and choices, the suspended label, GDN editing only while modified, workflow actions by
   * progress, suspension and user rights, and location columns and panels by LOC_ADOPTED.
   */
  @Override
  protected void showRowStatus() {

    String actStkForm = masterDataSet.getString("ACT_STK_FORM");

    boolean bBoxed = actStkForm.equals(StockForm.ASSORTED_BOXED)
        || actStkForm.equals(StockForm.BULK_BOXED);

    boolean bAssorted = actStkForm.equals(StockForm.ASSORTED_BOXED)
        || actStkForm.equals(StockForm.ASSORTED);

    boolean bLocAdopted = BoolStr.getBoolean(masterDataSet
        .getString("LOC_ADOPTED"));

    BigDecimal warehId = masterDataSet.getBigDecimal("WAREH_ID");

    // A tab about to be disabled is left for the product tab first, so the user is not left on a
    // disabled tab.
    if (!bAssorted && (detailPane.getSelectedComponent() == assortedPanel)) {
      detailPane.setSelectedComponent(detailPanel);
    }
    detailPane.setEnabledAt(detailPane.indexOfComponent(assortedPanel),
        bAssorted);
    if (!bBoxed && (detailPane.getSelectedComponent() == boxPanel)) {
      detailPane.setSelectedComponent(detailPanel);
    }
    detailPane.setEnabledAt(detailPane.indexOfComponent(boxPanel), bBoxed);

    boolean editable = true;
    if (masterDataSet.getBigDecimal("TTL_ACT_QTY").compareTo(
        BigDecimal.ZERO) != 0) {
      editable = true;
    }

    allocStkFormCombo
        .setEnabled(editable && masterDataSet.isEnableUpdate());
    actStkFormCombo.setEnabled(editable && masterDataSet.isEnableUpdate());

    // Narrows the actual-form choices to those compatible with the allocated form.
    filterByStockForm(masterDataSet.getString("ALLOC_STK_FORM"));

    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(masterDataSet
        .getString("SUSPENDED"));

    hiddenLabel.setVisible(suspended);

    gdnNumField.setEditable(isModified());
    buttonSearch.setEnabled(isModified());

    // Allowed actions
    boolean allowConfirm = false;
    boolean allowRedo = false;
    boolean allowSuspend = false;
    boolean allowResume = false;

    VariantHolder resultHolder = new VariantHolder();

    BigDecimal warehouseId = masterDataSet.getBigDecimal("WAREH_ID");

    // Workflow actions are only evaluated for an unmodified note; during an edit all four stay
    // off.
    if (!isModified()) {
      if (listTable.getSelectedRowCount() > 1) {
        boolean oldLoading = masterLoading;
        masterLoading = true;
        masterDataSet.enableDataSetEvents(false);
        int oldRow = masterDataSet.getRow();
        try {
          int[] selectedRows = listTable.getSelectedRows();
          // An action is allowed only when every selected row allows it
          allowConfirm = true;
          // Rules: confirm needs progress PG and not suspended, redo CN and not suspended, suspend
          // any progress but EX and not suspended, resume a suspended note, each also needing the
          // user's right. The right is checked against the warehouse of the note current before
          // the loop.
          allowRedo = true;
          allowSuspend = true;
          allowResume = true;
          for (int row : selectedRows) {
            masterDataSet.goToRow(row);
            progress = masterDataSet.getString("PROGRESS");
            suspended = BoolStr.getBoolean(masterDataSet
                .getString("SUSPENDED"));
            allowConfirm = allowConfirm
                && progress.equals("PG")
                && !suspended
                && SysUserPaHelper.validate(null,
                    "PICKING_NOTE_CONFIRM", warehouseId,
                    resultHolder);
            allowRedo = allowRedo
                && progress.equals("CN")
                && !suspended
                && SysUserPaHelper.validate(null,
                    "PICKING_NOTE_REDO", warehouseId,
                    resultHolder);
            allowSuspend = allowSuspend
                && !suspended
                && !progress.equals("EX")
                && SysUserPaHelper.validate(null,
                    "PICKING_NOTE_SUSPEND", warehouseId,
                    resultHolder);
            allowResume = allowResume
                && suspended
                && SysUserPaHelper.validate(null,
                    "PICKING_NOTE_RESUME", warehouseId,
                    resultHolder);
          }
        } finally {
          // The original row, events and loading flag are restored in finally.
          masterDataSet.goToRow(oldRow);
          masterDataSet.enableDataSetEvents(true);
          masterLoading = oldLoading;
        }
      } else {
        allowConfirm = progress.equals("PG")
            && !suspended
            && SysUserPaHelper.validate(null,
                "PICKING_NOTE_CONFIRM", warehouseId,
                resultHolder);
        allowRedo = progress.equals("CN")
            && !suspended
            && SysUserPaHelper.validate(null, "PICKING_NOTE_REDO",
                warehouseId, resultHolder);
        allowSuspend = !suspended
            && !progress.equals("EX")
            && SysUserPaHelper.validate(null,
                "PICKING_NOTE_SUSPEND", warehouseId,
                resultHolder);
        allowResume = suspended
            && SysUserPaHelper.validate(null, "PICKING_NOTE_RESUME",
                warehouseId, resultHolder);
      }
    }
    confirmAction.setEnabled(!allowConfirm);
    confirmAction.setEnabled(allowConfirm);
    redoAction.setEnabled(!allowRedo);
    redoAction.setEnabled(allowRedo);
    suspendAction.setEnabled(!allowSuspend);
    suspendAction.setEnabled(allowSuspend);
    resumeAction.setEnabled(!allowResume);
    resumeAction.setEnabled(allowResume);
    // LOC_NUM is hidden or shown in whichever view the product table uses, spread or flat, and in
    // the assorted and box sets when their forms apply; with adoption the location panels also get
    // the warehouse.
    if (!bLocAdopted) {
      if (this.checkBoxUrgent.isSelected()) {
        boxDataSet2.getColumn("LOC_NUM").setVisible(0);
      } else {
        detailDataSet.getColumn("LOC_NUM").setVisible(0);
      }

      if (bAssorted) {
        bxiDataSet.getColumn("LOC_NUM").setVisible(0);
      }
      if (bBoxed) {
        boxDataSet.getColumn("LOC_NUM").setVisible(0);
      }
    } else {
      if (this.checkBoxUrgent.isSelected()) {
        boxDataSet2.getColumn("LOC_NUM").setVisible(1);
      } else {
        detailDataSet.getColumn("LOC_NUM").setVisible(1);
      }
      if (bAssorted) {
        bxiDataSet.getColumn("LOC_NUM").setVisible(1);
      }
      if (bBoxed) {
        boxDataSet.getColumn("LOC_NUM").setVisible(1);
      }
      adoptedLocationPanel.setWarehouseId(warehId);
      bxiLocationInputPanel.setWarehouseId(warehId);
      boxLocationInputPanel.setWarehouseId(warehId);
    }

    adoptedLocationPanel.setVisible(bLocAdopted);
    bxiLocationInputPanel.setVisible(bLocAdopted);
    boxLocationInputPanel.setVisible(bLocAdopted);

    boolean pickUidReqd = BoolStr.getBoolean(masterDataSet
        .getString("PICK_UID_REQD"));

    // The UID tab is enabled only when the note requires picking UIDs.
    if (!pickUidReqd && (detailPane.getSelectedComponent() == panelBoxTop)) {
      detailPane.setSelectedComponent(detailPanel);
    }
    detailPane.setEnabledAt(detailPane.indexOfComponent(panelBoxTop),
        pickUidReqd);
  }

  /**
   * Picks the editable detail set from the stock form: boxed forms edit box lines, ASSORTED edits
   * assorted lines, other forms edit product lines unless PICK_UID_REQD makes UIDs the editable
   * set. The base class applies these; allocation locks and the split, change and import actions
   * follow.
   */
  @Override
  protected void showDetailStatus() {

    String actStkForm = masterDataSet.getString("ACT_STK_FORM");
    boolean bAssorted = actStkForm.equals(StockForm.ASSORTED_BOXED)
        || actStkForm.equals(StockForm.ASSORTED);
    boolean bBoxed = actStkForm.equals(StockForm.ASSORTED_BOXED)
        || actStkForm.equals(StockForm.BULK_BOXED);
    boolean uidEditable = BoolStr.getBoolean(masterDataSet
        .getString("PICK_UID_REQD"))
        && !bAssorted && !bBoxed;
    boolean boxEditable = bBoxed;
    // Example: ASSORTED_BOXED makes bBoxed and bAssorted true, so only box lines are editable;
    // ASSORTED gives assorted lines; BULK_BOXED gives box lines.
    boolean xxxEditable = !uidEditable && !boxEditable && bAssorted;
    boolean prodEditable = !uidEditable && !boxEditable && !bAssorted;

    detailEditables.put(detailDataSet, prodEditable);
    detailEditables.put(bxiDataSet, xxxEditable);
    detailEditables.put(boxDataSet, boxEditable);
    detailEditables.put(uidDataSet, uidEditable);

    super.showDetailStatus();

    if (boxDataSet.rowCount() > 0 || bxiDataSet.rowCount() > 0
        || detailDataSet.rowCount() > 0) {
      int index = 0;
      if (bBoxed) {

        // compareTo(0) < 1 means zero or less. A line with positive allocation has its code and
        // location locked, keeps only ACT_BOX editable and cannot be deleted; other lines, or an
        // empty box set, are the reverse. Clear-all is off in all three cases.
        boolean b = boxDataSet.rowCount() == 0 || boxDataSet.getBigDecimal("ALLOC_BOX").compareTo(
            BigDecimal.valueOf(0)) < 1;

        boxDataSet.getColumn("LOC_NUM").setEditable(b);

        boxDataSet.getColumn("BOX_CODE").setEditable(b);
        boxDataSet.getColumn("ACT_BOX").setEditable(!b);
        boxDeleteAction.setEnabled(b && masterDataSet.isEnableUpdate());
        boxClearAction.setEnabled(false);
      } else if (bAssorted) {

        boolean b = bxiDataSet2.getBigDecimal("ALLOC_BOX").compareTo(
            BigDecimal.valueOf(0)) < 1;
        bxiDataSet2.getColumn("LOC_NUM").setEditable(b);
        bxiDeleteAction.setEnabled(b && masterDataSet.isEnableUpdate());
        bxiClearAction.setEnabled(false);
      } else {

        boolean b = detailDataSet.getBigDecimal("ALLOC_QTY").compareTo(
            BigDecimal.valueOf(0)) < 1;
        detailDataSet.getColumn("LOC_NUM").setEditable(b);
        detailDeleteAction.setEnabled(b
            && masterDataSet.isEnableUpdate());
        detailClearAction.setEnabled(false);
      }
    }

    // Split and change need the editable set, exactly one selected row and location adoption.
    boolean bb = prodEditable
        && detailTable.getSelectedRowCount() == 1
        && BoolStr.getBoolean(masterDataSet.getString("LOC_ADOPTED"));
    boolean bbb = xxxEditable
        && bxiTable.getSelectedRowCount() == 1
        && BoolStr.getBoolean(masterDataSet.getString("LOC_ADOPTED"));
    dtlSplitAction.setEnabled(!bb);
    dtlSplitAction.setEnabled(bb);
    dtlChangeAction.setEnabled(!bb);
    dtlChangeAction.setEnabled(bb);
    bxiSplitAction.setEnabled(!bbb);
    bxiSplitAction.setEnabled(bbb);
    bxiChangeAction.setEnabled(!bbb);
    bxiChangeAction.setEnabled(bbb);

    productInputPanel.setUIDOpen(uidEditable);
    productInputPanel.setUIDOnly(uidEditable);
    // In UID mode the base delete and clear actions are switched on for the product table when it
    // has rows, so product lines can still be removed.
    if (uidEditable && !prodEditable
        && detailTable.getDataSet().getRowCount() > 0
        && masterDataSet.isEnableUpdate()) {
      detailDeleteAction.setEnabled(true);
      detailClearAction.setEnabled(true);
    }

    // Each import needs its tab's new-line action enabled, a device and the format resource for
    // that tab.
    boolean find = detailNewAction.isEnabled()
        && dataCollectorDocDtl != null
        && dataCollectorDocDtl.length() > 0
        && dataCollectorFormat != null
        && dataCollectorFormat.length() > 0 ? true : false;
    detailImportFromDcAction.setEnabled(!find);
    detailImportFromDcAction.setEnabled(find);

    boolean bbbb = bxiNewAction.isEnabled()
        && dataCollectorDocDtl != null
        && dataCollectorDocDtl.length() > 0
        && docBxiLocation != null
        && docBxiLocation.length() > 0 ? true : false;

    bxiImportFromDcAction.setEnabled(!bbbb);
    bxiImportFromDcAction.setEnabled(bbbb);

    boolean bbbbb = boxNewAction.isEnabled()
        && dataCollectorDocDtl != null
        && dataCollectorDocDtl.length() > 0
        && docBoxLocation != null
        && docBoxLocation.length() > 0 ? true : false;

    boxImportFromDcAction.setEnabled(!bbbbb);
    boxImportFromDcAction.setEnabled(bbbbb);
  }

  /**
   * With DEFAULT_DAYS_IN_DOC_FILTER set, the filter covers that many days ending today, e.g. 7
   * gives six days ago through today; date columns missing from the filter are skipped.
   */
  protected void initializeFilter(DataSet filter) {
    if (defaultDaysInFilter > 0) {
      Calendar calendar = Calendar.getInstance();
      String key = "DOC_DATE#TO_DATE";
      if (filter.hasColumn(key) != null) {
        filter.setDate(key, new Date(calendar.getTimeInMillis()));
      }
      key = "DOC_DATE#FROM_DATE";
      if (filter.hasColumn(key) != null) {
        calendar.add(Calendar.DAY_OF_MONTH, -(defaultDaysInFilter - 1));
        filter.setDate(key, new Date(calendar.getTimeInMillis()));
      }
    }
  }

  /**
   * Adds one product line per selected product with ALLOC_QTY and ACT_QTY 1; assistRecord lets the
   * PROD_CODE listener reuse each selected record.
   */
  protected void detailBatch() {

    RecordSet recordSet;

    if ((recordSet = ProductSelectDialog.select(this, null, true, false)) != null) {
      // A blank new row is cancelled rather than posted, so it does not fail validateDetail's
      // product check.
      if (detailDataSet.isEditingNewRow()
          && detailDataSet.isNull("PROD_ID")) {
        detailDataSet.cancel();
      } else {
        detailDataSet.post();
      }

      for (int i = 0; i < recordSet.recordCount(); i++) {
        assistRecord = recordSet.getRecord(i);
        detailDataSet.insertRow(false);

        detailDataSet.setString("PROD_CODE", assistRecord.getField(
            "PROD_CODE").getString());

        detailDataSet.setBigDecimal("ALLOC_QTY", BigDecimal.ONE);
        detailDataSet.setBigDecimal("ACT_QTY", BigDecimal.ONE);
        detailDataSet.post();
      }
    }

  }

  /**
   * Registers the print of this note with DocPrintHelper; a refusal throws with the server's
   * message.
   */
  protected void prepareReport() {
    VariantHolder resultHolder = new VariantHolder();

    if (DocPrintHelper.register("PKN", masterDataSet
        .getBigDecimal("UNIT_ID"), masterDataSet.getString("PKN_NUM"),
        resultHolder)) {
      ;
    } else {
      throw new RuntimeException((String) resultHolder.value);
    }
  }

  /**
   * The report property detailIndex is 1-based into detailDataSets, e.g. 2 selects the second
   * registered detail set.
   */
  protected Object buildReportDataSource(String reportName) {

    return detailDataSets.get(Integer.parseInt(ReportBuilder.getProperty(
        "PKN", reportName, "detailIndex")) - 1);
  }

  /**
   * A header needs a delivery note and both stock forms before it can be stored.
   */
  @Override
  protected void validateMaster(ReadWriteRow rowChanged, ReadRow rowModified)
      throws Exception {
    if (rowChanged.getString("GDN_NUM").length() == 0) {
      throw new ColumnRequiredException(rowChanged.getColumn("GDN_NUM"),
          gdnNumField);
    }
    if (rowChanged.getString("ALLOC_STK_FORM").length() == 0) {
      throw new ColumnRequiredException(rowChanged
          .getColumn("ALLOC_STK_FORM"), allocStkFormCombo);
    }
    if (rowChanged.getString("ACT_STK_FORM").length() == 0) {
      throw new ColumnRequiredException(rowChanged
          .getColumn("ACT_STK_FORM"), actStkFormCombo);
    }
  }

  //Service Methods

  /**
   * Database access
   *
   * @return Object
   * @throws Exception
   */
  protected Object prepareData() throws Exception {
    // Sets the remote entity and key columns, loads code tables and spec data into an array
    // indexed as marked for prepared, and reads per-document settings from system parameters, most
    // of them looked up under the PKN key.
    entityClass = PickingNote.class;

    keyColumns = new String[] {
        "UNIT_ID", "PKN_NUM"};
    detailKeyColumns.put(detailDataSet, new String[] {
                         "LINE_NUM"});
    detailKeyColumns.put(bxiDataSet, new String[] {
                         "LINE_NUM"});
    detailKeyColumns.put(boxDataSet, new String[] {
                         "LINE_NUM"});
    // A missing or non-numeric DEFAULT_DAYS_IN_DOC_FILTER is ignored, leaving -1 and no default
    // date range.
    try {
    	defaultDaysInFilter = new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
    } catch (Exception e) {
    }
    
    Object[] result = new Object[] {
        SysCodeHelper.getRecordSet("BOOLEAN"), //0
        SysCodeHelper.getRecordSet("PKN_PROG"), //1
        SysCodeHelper.getRecordSet("STK_FORM"), //2
        ColorHelper.getRecordSet(), //3
        SpecHelper.getRecordSet(), //4
        SpecHelper.getSpecValues(), //5
        SpecHelper.getSpecCaptions(), //6
        SpecHelper.getDefaultSpecNumber(), //7
        SysCodeHelper.getRecordSet("EDITION"), //8
        SatHelper.getRecordSet() //9
    };

    // Each multi-valued parameter is read as a PatternedCodeTable and queried with a key list,
    // here DOC_DTL for the device.
    dataCollectorDocDtl = new PatternedCodeTable(SysParameterHelper.getValue("DATA_COLLECTOR_DEVICE"))
        .get(new String[] {"DOC_DTL"}, null);
    PatternedCodeTable formatTable =
        new PatternedCodeTable(SysParameterHelper.getValue("DATA_COLLECTOR_FORMAT_FILE"));
    dataCollectorFormat = formatTable.get(new String[] {"DC_DOC_DTL_LOC"}, null);
    docBxiLocation = formatTable.get(new String[] {"DC_DOC_BXI_LOC"}, null);
    docBoxLocation = formatTable.get(new String[] {"DC_DOC_BOX_LOC"}, null);
    // Pattern.compile throws on a null or invalid rule, which fails prepareData.
    barcodePattern = Pattern.compile(SysParameterHelper.getValue("BOX_CODE_MATCHING_RULE"));
    allowNegative = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("DOC_NEGATIVE_QUANTITY_ALLOWED"))
        .get(new String[] {"PKN"}, null));
    pendingAction = new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_INPUT_STOCK_LIMIT"))
        .get(new String[] {"PKN"}, null);
    pendingTarget = new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_BXI_INPUT_STOCK_LIMIT"))
        .get(new String[] {"PKN"}, null);
    editable = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA"))
        .get(new String[] {"PKN"}, null));
    productBxiFreezeAtWrong = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_BXI_INPUT_LOCKED_AT_WRONG_FORMULA"))
        .get(new String[] {"PKN"}, null));
    boxFreezeAtWrong = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("BOX_INPUT_LOCKED_AT_WRONG_FORMULA"))
        .get(new String[] {"PKN"}, null));
    bxiUnitVisible = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("DOC_BXI_UNIT_VISIBLE"))
        .get(new String[] {"PKN"}, null));
    PatternedCodeTable bindingTable =
        new PatternedCodeTable(SysParameterHelper.getValue("DOC_BXI_UNIT_BINDING"));
    // Keys F and V of DOC_BXI_UNIT_BINDING control owner binding for assortment lines and free
    // lines in validateDetail.
    bxiUnitBindingFixed = BoolStr.getBoolean(bindingTable.get(new String[] {"PKN", "F"}, null));
    bindFreeOwner = BoolStr.getBoolean(bindingTable.get(new String[] {"PKN", "V"}, null));
    flagAutoPrint = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("FREE_PRODUCT_BXI_ENABLED"))
        .get(new String[] {"PKN"}, null));
    bulkBxiEnabled = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("BULK_PRODUCT_BXI_ENABLED"))
        .get(new String[] {"PKN"}, null));
    bxiDisplayMode = new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_BXI_DISPLAY_MODE"))
        .get(new String[] {"PKN"}, null);
    if (bxiDisplayMode == null) {
      bxiDisplayMode = "";
    }
    // Whether the picking note number field is editable comes from DOC_NUMBER_EDITABLE.
    masterComponents.put(docNumberField,
        BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("DOC_NUMBER_EDITABLE"))
        .get(new String[] {"PKN"}, null)));
    pickingNumber = DocProductClassColumnsExtender.getFormula("PKN");
    assortedUnitUnbinding = SysParameterHelper.getValue("ASSORTED_STOCK_UNIT_UNBINDING");
    scopeType = new PatternedCodeTable(SysParameterHelper.getValue("PSS_WAREHOUSE_SCOPE"))
        .get(new String[] {"PKN"}, null);
    // An unset scope type falls back to C, which updateScope treats as not following warehouse
    // changes.
    if (scopeType == null || scopeType.length() == 0) {
      scopeType = "C";
    }
    return result;
  }

  /**
   * Display page data
   *
   * @param object Object
   */
  protected void prepared(Object object) {
    // Fills lookup sets from the prepareData array, extends the product and assorted sets with
    // class columns, configures both TdDataSet views, installs the box-quantity calculation and
    // applies default visibility settings.
    Object[] result = (Object[]) object;
    
    DataSetHelper.loadFromRecordSet(booleanCodes, (RecordSet) result[0]);
    DataSetHelper.loadFromRecordSet(progCodes, (RecordSet) result[1]);
    DataSetHelper.loadFromRecordSet(stockFormCodes, (RecordSet) result[2]);
    // The same stock-form codes fill two sets: one for allocated-form descriptions and one that
    // filterByStockForm trims.
    DataSetHelper.loadFromRecordSet(stockFormSet, (RecordSet) result[2]);
    DataSetHelper.loadFromRecordSet(colorDataSet, (RecordSet) result[3]);
    DataSetHelper.loadFromRecordSet(specDataSet, (RecordSet) result[4]);
    DataSetHelper.loadFromRecordSet(satDataSet, (RecordSet) result[9]);

    StringBuffer formulaBuffer =
        new StringBuffer("PROD_CLS_ID;PROD_NAME;UID_ADOPTED;QTY_DIGIT;SPEC_GRP_ID");
    // extend appends extra class columns to the formula used in the key column specs below.
    DocProductClassColumnsExtender.extend(pickingNumber,
                                          detailDataSet, formulaBuffer, null);
    detailTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    detailTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
    detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");

    bxiTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    bxiTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
    bxiTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    bxiTable.setHeaderGroupColumnName("SPEC_GRP_ID");

    // Key layout of the spread product view: class with its columns, location, color, spec number
    // as the expanded key, edition, and pass-through columns; ALLOC_QTY and ACT_QTY become
    // per-spec value columns.
    boxDataSet2.setKeyColumns(new String[] {
                              "PROD_CLS_CODE:*=" + formulaBuffer.toString(),
                              "LOC_NUM:#*=LOC_ID",
                              "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
                              "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
                              "EDITION:#*=EDITION_DESC",
                              "*=REMARKS;ROW_NUM;MAX_ROW_NUM"});
    boxDataSet2.setValueColumns(new String[] {
                                "ALLOC_QTY=#S", "ACT_QTY=#S"});
    boxDataSet2.setEnabledValueColumns(new String[] {
                                       "ALLOC_QTY", "ACT_QTY"});
    boxDataSet2.setExpandedKeyValues((ArrayList) result[5]);
    boxDataSet2.setExpandedKeyCaptions((HashMap) result[6]);
    boxDataSet2.setExpandedKeyName("SPEC_NUM");
    boxDataSet2.setArrangeType(TdArrangeType.byColumn);
    boxDataSet2.setDefaultExpandedKeyValue( (Variant)
                                           result[7]);

    formulaBuffer =
        new StringBuffer("PROD_CLS_ID;PROD_NAME;QTY_DIGIT;UID_ADOPTED;SPEC_GRP_ID;BXI_UNIT_CODE;BXI_UNIT_NAME");
    DocProductClassColumnsExtender.extend(pickingNumber,
                                          bxiDataSet2, formulaBuffer, null);

    // Bulk spec columns are shown and the bxi input panel accepts bulk specs only when
    // BULK_PRODUCT_BXI_ENABLED is set for PKN.
    if (bulkBxiEnabled) {
    	bxiDataSet2.getColumn("BLK_SPEC_NUM").setVisible(1);
    	bxiDataSet2.getColumn("BLK_SPEC_NAME").setVisible(1);    	
    	productBxiInputPanel.setBulkBxiEnabled(true);
    }
    boolean assortDataDisplayFlag = bxiDisplayMode.equalsIgnoreCase("N") || bxiDisplayMode.equalsIgnoreCase("B");
    if (assortDataDisplayFlag) {
    	bxiDataSet2.getColumn("SAT_NAME").setVisible(1);
    }
    // prodBxiDetail is true when free lines are enabled or the display mode is not N; it sets the
    // input panel's detail visibility and the QTY value-column spec.
    boolean prodBxiDetail = flagAutoPrint || !bxiDisplayMode.equalsIgnoreCase("N");
    productBxiInputPanel.setBxiDetailVisible(prodBxiDetail);
    bxiDataSet2.getColumn("QTY").setReadOnly(!flagAutoPrint);
    bxiDataSet.setKeyColumns(new String[] {
                             "PROD_CLS_CODE:*=" + formulaBuffer.toString(),
                             "LOC_NUM:#*=LOC_ID",
                             "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
                             "EDITION:#*=EDITION_DESC",
                             "EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME",
                             "SPEC_NUM::SPEC_GRP_ID=SPEC_ID",
                             "*=ALLOC_BOX;ALLOC_BOX_QTY;ACT_BOX;ACT_BOX_QTY;REMARKS;LINE_NUM;MAX_LINE_NUM;ALLOC_BOX_SUM;ALLOC_BOX_QTY_SUM;ACT_BOX_SUM;ACT_BOX_QTY_SUM"});
    bxiDataSet.setValueColumns(new String[] {
                               "QTY=" + (prodBxiDetail ? "#" : "") + "S"});
    bxiDataSet.setEnabledValueColumns(new String[] {
                                      "QTY"});
    bxiDataSet.setExpandedKeyValues((ArrayList) result[5]);
    bxiDataSet.setExpandedKeyCaptions((HashMap) result[6]);
    bxiDataSet.setExpandedKeyName("SPEC_NUM");
    bxiDataSet.setDefaultExpandedKeyValue( (Variant)
                                          result[7]);

    try {
      // Box quantities are the box counts times the summed quantity of the row
      final CalcFieldsListener previousListener = bxiDataSet.getCalcFieldsListener();
      // An existing calc listener is removed and chained so both run. Example: ACT_BOX 3 with
      // QTY$SUM 12 gives ACT_BOX_QTY 36.
      if (previousListener != null) {
        bxiDataSet.removeCalcFieldsListener(previousListener);
      }
      bxiDataSet.addCalcFieldsListener(new CalcFieldsListener() {
        public void calcFields(ReadRow readRow, DataRow dataRow, boolean setAll) {
          if (previousListener != null) {
            previousListener.calcFields(readRow, dataRow, setAll);
          }
          if (readRow.isNull("ALLOC_BOX")) {
            dataRow.setAssignedNull("ALLOC_BOX_QTY");
          } else {
            dataRow.setBigDecimal("ALLOC_BOX_QTY",
                                  readRow.getBigDecimal("ALLOC_BOX").
                                  multiply(dataRow.getBigDecimal("QTY$SUM")));
          }
          if (readRow.isNull("ACT_BOX")) {
            dataRow.setAssignedNull("ACT_BOX_QTY");
          } else {
            dataRow.setBigDecimal("ACT_BOX_QTY",
                                  readRow.getBigDecimal("ACT_BOX").
                                  multiply(dataRow.getBigDecimal("QTY$SUM")));
          }
        }
      });
    } catch (Exception e) {
    }

    // The sum labels bind to aggregate columns that exist in the view once its key and value
    // columns are set.
    allocBoxQtySumLabel.setColumnName("ALLOC_BOX_QTY_SUM");
    allocBoxSumLabel.setColumnName("ALLOC_BOX_SUM");
    actBoxQtySumLabel.setColumnName("ACT_BOX_QTY_SUM");
    actBoxSumLabel.setColumnName("ACT_BOX_SUM");
    bxiDataSet2.getColumn("QTY").setReadOnly(false);
    
    DataSetHelper.loadFromRecordSet(editionCodes, (RecordSet) result[8]);
    hiddenLabel.setVisible(false);

    // doClick runs the same listeners as a user click, so the defaults open the spread view and
    // assistance panels through their normal code paths.
    if (BoolStr.getBoolean(SysParameterHelper.getValue("DEFAULT_SPREADED"))) {
      checkBoxUrgent.doClick();
    } 
    if (BoolStr.getBoolean(SysParameterHelper.getValue("PRODUCT_INPUT_DEFAULT_VISIBLE"))) {
      checkBoxHold.doClick();
    }  
    if (BoolStr.getBoolean(SysParameterHelper.getValue("PRODUCT_BXI_INPUT_DEFAULT_VISIBLE"))) {
      bxiAssisCheck.doClick();
    }  
    if (BoolStr.getBoolean(SysParameterHelper.getValue("BOX_INPUT_DEFAULT_VISIBLE"))) {
      secondCheckBox.doClick();
    }
    productInputPanel.setStockLimit(pendingAction);
    productBxiInputPanel.setStockLimit(pendingTarget);
    productInputPanel.setFreezeAtWrong(editable);
    productBxiInputPanel.setFreezeAtWrong(productBxiFreezeAtWrong);
    boxInputPanel.setFreezeAtWrong(boxFreezeAtWrong);
    // The bxi unit columns are hidden unless DOC_BXI_UNIT_VISIBLE is set for PKN.
    if (!bxiUnitVisible) {
      bxiDataSet.getColumn("BXI_UNIT_CODE").setVisible(0);
      bxiDataSet.getColumn("BXI_UNIT_NAME").setVisible(0);
    }
  }

  /**
   * Things done before commit
   *
   * @return boolean
   */
  protected boolean beforeSave() {
    // For ASSORTED notes the product lines are rebuilt from the assorted lines before saving:
    // reset when the original header was already ASSORTED, emptied otherwise, then
    // mergeTdDeltaToDataSet spreads assorted quantities into product lines by location, class,
    // color, spec and edition, mapping LINE_NUM to ROW_NUM.
    if (masterDataSet.getString("ACT_STK_FORM").equals(StockForm.ASSORTED)) {
      boolean notNeedUnbinding = true;

      if ( (masterDataSet.getStatus() & 2) != 0) {
        DataRow oldMaster = new DataRow(masterDataSet);

        masterDataSet.getOriginalRow(masterDataSet, oldMaster);
        notNeedUnbinding = oldMaster.getString("ACT_STK_FORM").equals(StockForm.
            ASSORTED);
      }
      if (notNeedUnbinding) {
        detailDataSet.reset();
      } else {
        detailDataSet.deleteAllRows();
      }

      HashMap nomap = new HashMap();
      nomap.put("LINE_NUM", "ROW_NUM");
      DataSetHelper.mergeTdDeltaToDataSet(bxiDataSet,
                                          new String[] {
                                          "QTY"},
                                          new String[] {"ALLOC_BOX", "ACT_BOX"},
                                          detailDataSet,
                                          new String[] {
                                          "LOC_ID", "PROD_CLS_ID", "COLOR_ID",
                                          "SPEC_ID", "EDITION"},
                                          new String[] {
                                          "PROD_ID", "PROD_CODE"},
                                          new String[] {
                                          "ALLOC_QTY", "ACT_QTY"}, nomap);

      // Prints each product line's id with allocated and picked quantities to standard output.
      detailDataSet.first();
      for (int i = 0; i < detailDataSet.rowCount(); i++) {
        System.out.println(detailDataSet.getBigDecimal("PROD_ID") + " = ["
                           +
                           (detailDataSet.isNull("ALLOC_QTY") ? null :
                            detailDataSet.getBigDecimal("ALLOC_QTY")) + "，"
                           +
                           (detailDataSet.isNull("ACT_QTY") ? null :
                            detailDataSet.getBigDecimal("ACT_QTY")) + "]");
        detailDataSet.next();
      }
    }
    return true;
  }

  //Internal Methods

  /**
   * Filter data set by stock form type
   *
   * @param actStkForm String
   */
  private void filterByStockForm(String actStkForm) {
    // Restores stockFormSet, then keeps only forms compatible with the given one: ASSORTED keeps
    // ASSORTED and ASSORTED_BOXED, any other form keeps only itself. Kept rows advance the cursor
    // and deleted rows bring the next row under it, so n iterations visit every row.
    stockFormSet.reset();
    int n = stockFormSet.rowCount();

    stockFormSet.first();
    for (int i = 0; i < n; i++) {
      String code = stockFormSet.getString("CODE");
      if (actStkForm.equals(StockForm.ASSORTED)) {
        if (code.equals(StockForm.ASSORTED)
            || code.equals(StockForm.ASSORTED_BOXED)) {
          stockFormSet.next();
        } else {
          stockFormSet.deleteRow();
        }
      } else {
        if (code.equals(actStkForm)) {
          stockFormSet.next();
        } else {
          stockFormSet.deleteRow();
        }
      }
    }
  }

  /**
   * Check permission
   *
   * @throws Exception
   */
  protected void checkPrivileges() throws Exception {
    // Reads the four picking-note rights without a warehouse restriction; the message holder is
    // shared and not inspected.
    VariantHolder msg = new VariantHolder();
    canView = SysUserPaHelper.validate(null,
                                       "PICKING_NOTE_VIEW",
                                       Global.UNKNOWN_ID,
                                       msg);
    canInsert = SysUserPaHelper.validate(null,
                                         "PICKING_NOTE_ADD",
                                         Global.UNKNOWN_ID,
                                         msg);
    canModify = SysUserPaHelper.validate(null,
                                         "PICKING_NOTE_MODIFY",
                                         Global.UNKNOWN_ID,
                                         msg);
    canDelete = SysUserPaHelper.validate(null,
                                         "PICKING_NOTE_DELETE",
                                         Global.UNKNOWN_ID,
                                         msg);
  }

  /**
   * With no headers and no new row, all four workflow actions are switched off after the base
   * status.
   */
  @Override
  protected void showStatus() {
    super.showStatus();

    if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
      confirmAction.setEnabled(false);
      redoAction.setEnabled(false);
      suspendAction.setEnabled(false);
      resumeAction.setEnabled(false);
    }
  }

  /**
   * Only notes at progress PG that are not suspended can be modified.
   */
  @Override
  protected boolean canModifyRow() {
    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.
        getBoolean(masterDataSet.getString("SUSPENDED"));

    if (progress.equals("PG") &&
        !suspended) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Notes at progress PG or CN that are not suspended can be deleted.
   */
  protected boolean canDeleteRow() {
    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.
        getBoolean(masterDataSet.getString("SUSPENDED"));

    if ( (progress.equals("PG") ||
          progress.equals("CN")) &&
        !suspended) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Owner id from the session, read when the frame is built; used for defaults, search keys,
   * pickers and owner binding.
   */
  private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");

  /**
   * Binds a personnel picker to the OPR_NUM and PICKER_NUM filter items; several chosen people
   * give a String array, one gives a String, and a cancelled dialog leaves the value unset and
   * returns false.
   */
  protected void prepareConditions() {
    ConditionItemsHelper.bindPicker(this.conditionItems, new String[] {"OPR_NUM", "PICKER_NUM"},
                                    new ConditionValuePickable() {
      public boolean pick(ConditionItem conditionItem,
                          VariantHolder<Object> resultValue) {
        Object value = null;
        RecordSet recordSet = null;
        if (conditionItem.name.equals("OPR_NUM") ||
            conditionItem.name.equals("PICKER_NUM")) {
          // Operators are picked from users, pickers from employees
          if ( (recordSet = SysOwnerPersonnelSelectDialog.select(
              PickingNoteFrame.this,
              ownerId,
              conditionItem.name.equals("OPR_NUM") ? "US" : "EM", null, true,
              true)) != null) {
            if (recordSet.recordCount() > 1) {
              value = new String[recordSet.recordCount()];
              for (
                  int i = 0;
                  i < recordSet.recordCount(); i++) {
                ( (String[]) value)[i] = recordSet.getRecord(i).getField(
                    "PRSNL_NUM").getString();
              }
            } else {
              value = recordSet.getRecord(0).getField(
                  "PRSNL_NUM").getString();
            }
          }
        }

        if (value != null) {
          resultValue.value = value;
        }
        return value != null;
      }
    });
  }

  /**
   * Shows the frame through show(null, true).
   */
  public void register(String _tableName) {
      this.show(null, true);
  }

  /**
   * Product-line counterpart of BxiChangeAction: the original ACT_QTY becomes 0 and a copy with
   * the previous ACT_QTY, no location and zero allocation is inserted, every stored column being
   * copied.
   */
  private class DtlChangeAction extends AbstractAction {

    DtlChangeAction() {
      super(DataModel.getDefault().getCaption("CHANGE"), null);

      if (!Beans.isDesignTime())
        this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
            .getClassLoader().getResource(
                "com/jalratro/workbench/resources/"
                    + "buttons/change.png")));

      this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("CHANGE"));
    }

    public void actionPerformed(ActionEvent e) {
      if (PickingNoteFrame.this.detailTable.getSelectedRowCount() <= 0)
        return;

      if (PickingNoteFrame.this.formatMaster == null) {
        PickingNoteFrame.this.formatMaster = new RecordFormat("@");
        DataSetHelper.saveMetaToRecordFormat(
            PickingNoteFrame.this.detailDataSet,
            PickingNoteFrame.this.formatMaster);
      }
      Record copy = new Record(PickingNoteFrame.this.formatMaster);
      DataRow dr = new DataRow(PickingNoteFrame.this.detailDataSet);
      PickingNoteFrame.this.detailDataSet.getDataRow(dr);
      DataSetHelper.saveRowToRecord(dr, copy);

      copy.getField("LOC_NUM").clear();
      copy.getField("ALLOC_QTY").setNumber(BigDecimal.ZERO);
      // ACT_QTY is zeroed on the original after the copy was taken, so the copy keeps the old
      // quantity.
      PickingNoteFrame.this.detailDataSet.setBigDecimal("ACT_QTY",
          BigDecimal.ZERO);
      PickingNoteFrame.this.detailDataSet.insertRow(false);
      // Copy the stored (non-calculated) columns into the new row
      for (int i = 0; i < PickingNoteFrame.this.detailDataSet
          .getColumnCount(); i++) {
        if (PickingNoteFrame.this.detailDataSet.getColumn(i)
            .getCalcType() == 0) {
          Variant v = new Variant();
          DataSetHelper.loadValueFromField(
              0, v,
              copy.getField(PickingNoteFrame.this.detailDataSet
                  .getColumn(i).getColumnName()));
          PickingNoteFrame.this.detailDataSet.setVariant(i, v);
        }
      }
    }

  }

  /**
   * Inserts a copy of the current product line with no location, no picked quantity and zero
   * allocation, leaving the original untouched.
   */
  private class DtlSplitAction extends AbstractAction {

    DtlSplitAction() {
      super(DataModel.getDefault().getCaption("SPLITTED"), null);

      if (!Beans.isDesignTime())
        this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
            .getClassLoader().getResource(
                "com/jalratro/workbench/resources/"
                    + "buttons/split.png")));

      this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("SPLITTED"));
    }

    public void actionPerformed(ActionEvent e) {
      if (PickingNoteFrame.this.detailTable.getSelectedRowCount() <= 0)
        return;

      if (PickingNoteFrame.this.formatMaster == null) {
        PickingNoteFrame.this.formatMaster = new RecordFormat("@");
        DataSetHelper.saveMetaToRecordFormat(
            PickingNoteFrame.this.detailDataSet,
            PickingNoteFrame.this.formatMaster);
      }
      Record copy = new Record(PickingNoteFrame.this.formatMaster);
      DataRow dr = new DataRow(PickingNoteFrame.this.detailDataSet);
      PickingNoteFrame.this.detailDataSet.getDataRow(dr);
      DataSetHelper.saveRowToRecord(dr, copy);

      copy.getField("LOC_NUM").clear();
      copy.getField("ACT_QTY").clear();
      copy.getField("ALLOC_QTY").setNumber(BigDecimal.ZERO);
      PickingNoteFrame.this.detailDataSet.insertRow(false);
      // Copy the stored (non-calculated) columns into the new row
      for (int i = 0; i < PickingNoteFrame.this.detailDataSet
          .getColumnCount(); i++) {
        if (PickingNoteFrame.this.detailDataSet.getColumn(i)
            .getCalcType() == 0) {
          Variant v = new Variant();
          DataSetHelper.loadValueFromField(
              0, v,
              copy.getField(PickingNoteFrame.this.detailDataSet
                  .getColumn(i).getColumnName()));
          PickingNoteFrame.this.detailDataSet.setVariant(i, v);
        }
      }
    }

  }

  /**
   * A double-click on a filled GDN field, with headers loaded, opens that delivery note by owner
   * and number.
   */
  private class GdnNumMouseListener extends MouseAdapter {
    @Override
    public void mouseClicked(MouseEvent e) {
      if (e.getClickCount() >= 2
          && PickingNoteFrame.this.masterDataSet.getRowCount() > 0) {
        if (PickingNoteFrame.this.gdnNumField.getText().trim().length() > 0) {
          DocHelper.showByKey(
              PickingNoteFrame.this,
              "GDN",
              new Object[] {
                  PickingNoteFrame.this.masterDataSet
                      .getBigDecimal("UNIT_ID"),
                  PickingNoteFrame.this.gdnNumField
                      .getText().trim() });
        }
      }
    }
  }

  /**
   * A new actual stock form re-runs row and detail status, switching tabs, editable sets and
   * location columns.
   */
  private class MasterDataSetActStkFormColumnChangeListener extends
      ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant old) {
      PickingNoteFrame.this.showRowStatus();
      PickingNoteFrame.this.showDetailStatus();
    }
  }

  /**
   * Narrows the actual-form choices to the new allocated form and copies that value into
   * ACT_STK_FORM, which runs the listener above; in changed the Variant holds the value just set.
   */
  private class MasterDataSetAllocStkFormColumnChangeListener extends
      ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant old) {
      PickingNoteFrame.this.filterByStockForm(old.toString());
      dataSet.setString("ACT_STK_FORM", old.toString());
    }
  }

}
