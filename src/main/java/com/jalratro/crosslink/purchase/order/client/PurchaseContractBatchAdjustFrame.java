/*
 * Adjusts many purchase-contract lines at once. The Source tab loads lines from the server through
 * filterPanel, and the user enters new quantities, or box counts when bxiCheckBox is on. Adjust
 * adds each new-minus-current difference to a Result line, and Run sends the Result set to
 * PurchaseContractBatchAdjust.execute. Plain mode moves rows from sourceDataSet to resultDataSet;
 * box mode moves them from adjustTdDataSet to bxiResultTdDataSet, TdDataSet views that expand QTY
 * per spec number. Column listeners fill product, colour and price data through loadProductRecord
 * and loadColorRecord, which cache contracts in contractCache, and server calls run through
 * wireWorker.
 */
package com.jalratro.crosslink.purchase.order.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientutil.ContainerHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.swing.JOptionPane;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.DataSetView;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowFilterResponse;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.config.client.BusinessTypeHelper;
import com.jalratro.crosslink.partner.returnable.intf.PsRtRate;
import com.jalratro.crosslink.pricing.purchase.intf.PurchasePrice;
import com.jalratro.crosslink.pricing.retail.intf.RetailPrice;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.config.intf.EigenString;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.product.document.intf.Product;
import com.jalratro.crosslink.product.document.intf.ProductClass;
import com.jalratro.crosslink.purchase.order.intf.PurchaseContract;
import com.jalratro.crosslink.purchase.order.intf.PurchaseContractBatchAdjust;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.Calendar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;

/**
 * The constructor builds widgets, data sets and listeners at once, but lookups, system parameters
 * and the TdDataSet key layouts arrive later, when the first-open worker's hook calls
 * applyLookupData. Code that depends on those layouts or on the pricing parameters (billType,
 * allowMissingPrice, defaultTaxRate) only works after that hook has run. Many fields are second or
 * third names for one object, assigned together in buildComponents; suppressEvents makes the
 * listeners that check it return early during bulk moves.
 */
public class PurchaseContractBatchAdjustFrame extends FunctionFrame {

  /**
   * Toolbar close action. It fires event id 25550 on the frame, the same id the open hook,
   * corrector and resumer fire when the frame must not stay open after loading.
   */
  private class CloseAction extends AbstractAction {
    public CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);
      // Under Beans.isDesignTime() the icon is not loaded, so the action carries only its caption
      // and tooltip text there.
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().
          getResource(
          "com/jalratro/workbench/resources/buttons/close.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLOSE"));
    }

    public void actionPerformed(ActionEvent ae) {
      fireInternalFrameEvent(25550);
    }
  }

  /**
   * Switches the frame between plain and box mode. It swaps which totals labels are visible,
   * unchecks the two spread checkboxes and the all-products checkbox, empties every source and
   * result set, and rebinds both tables. The label names used here are aliases from
   * buildComponents; bxiPriceLabel is sourceBoxLabel and ownerLabel is resultValLabel, for
   * instance. Read those assignments to see which widget each name reaches.
   */
  private class BxiEnabledCheckBoxItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      boolean isBxiEnabled = bxiCheckBox.isSelected();
      // Box-mode source totals: the labels bound in applyLookupData to BOX_SUM, BOX_QTY_SUM and
      // BOX_VAL_SUM, together with their captions.
      bxiPriceLabel.setVisible(isBxiEnabled);
      bxiPriceCaption.setVisible(isBxiEnabled);
      batchNoLabel.setVisible(isBxiEnabled);
      batchNoCaption.setVisible(isBxiEnabled);
      newQtyLabel.setVisible(isBxiEnabled);
      editionLabel2.setVisible(isBxiEnabled);

      // Plain-mode source totals: sourceValLabel, bound to VAL_SUM, and sourceQtyLabel, bound to
      // QTY_SUM, together with their captions.
      qtyLabel.setVisible(!isBxiEnabled);
      qtyCaption.setVisible(!isBxiEnabled);
      boxLabel.setVisible(!isBxiEnabled);
      resultTitleLabel.setVisible(!isBxiEnabled);

      // Box-mode result totals. bxiQtyLabel is bound to BOX_SUM, while bxiAmountLabel and
      // bxiVendorLabel show the quantity and amount that refreshTotals computes row by row.
      bxiQtyLabel.setVisible(isBxiEnabled);
      bxiQtyCaption.setVisible(isBxiEnabled);
      bxiAmountLabel.setVisible(isBxiEnabled);
      bxiTitleLabel.setVisible(isBxiEnabled);
      bxiVendorLabel.setVisible(isBxiEnabled);
      mfgLabel.setVisible(isBxiEnabled);

      // Plain-mode result totals, bound to VAL_SUM and QTY_SUM of resultDataSet.
      ownerLabel.setVisible(!isBxiEnabled);
      ownerCaption.setVisible(!isBxiEnabled);
      resultQtyValue.setVisible(!isBxiEnabled);
      clsLabel.setVisible(!isBxiEnabled);

      // bxiSubCheckBox2 is sourceSpreadCheckBox and autoBoxCheckBox is resultSpreadCheckBox.
      // Unchecking either fires its item listener, which rebinds its table to the plain set before
      // this method rebinds it for the chosen mode. autoCheckBox is allProductCheckBox, a refresh
      // option that is hidden in box mode.
      if (isBxiEnabled) {
        if (bxiSubCheckBox2.isSelected()) {
          bxiSubCheckBox2.setSelected(false);
        }
        if (autoBoxCheckBox.isSelected()) {
          autoBoxCheckBox.setSelected(false);
        }
        if (autoCheckBox.isSelected()) {
          autoCheckBox.setSelected(false);
        }
        // Set while rows are deleted and tables rebound, so validators and edit listeners that
        // check the flag skip their work and refreshTotals returns at once. The finally block
        // restores the flag even when a delete throws.
        suppressEvents = true;
        try {
          sourceDataSet.deleteAllRows();
          adjustTdDataSet.deleteAllRows();
          // The source table is first unbound and then bound to adjustTdDataSet; the result table
          // likewise ends on bxiResultTdDataSet, whatever view either table showed before.
          sourceTable.setDataSet(null);
          sourceTable.setDataSet(adjustTdDataSet);
          resultDataSet.deleteAllRows();
          bxiResultTdDataSet.deleteAllRows();
          resultTable.setDataSet(null);
          resultTable.setDataSet(bxiResultTdDataSet);
        } finally {
          suppressEvents = false;
        }
      } else {
        if (bxiSubCheckBox2.isSelected()) {
          bxiSubCheckBox2.setSelected(false);
        }
        if (autoBoxCheckBox.isSelected()) {
          autoBoxCheckBox.setSelected(false);
        }
        if (autoCheckBox.isSelected()) {
          autoCheckBox.setSelected(false);
        }
        suppressEvents = true;
        try {
          sourceDataSet.deleteAllRows();
          adjustTdDataSet.deleteAllRows();
          sourceTable.setDataSet(sourceDataSet);
          resultDataSet.deleteAllRows();
          bxiResultTdDataSet.deleteAllRows();
          resultTable.setDataSet(resultDataSet);
        } finally {
          suppressEvents = false;
        }
      }
      // Apply, Discard, Delete, Clear and Run are enabled by the row counts of the sets the tables
      // now show, so this runs only after the rebinding.
      refreshButtonStates();
    }
  }

  /**
   * Loaded once for the class from the package's Res bundle. The static resources field loads the
   * same bundle name; message keys in this file are read from either field.
   */
  private static ResourceBundle bundle =
    ResourceBundle.getBundle(PurchaseContractBatchAdjustFrame.class.
                             getPackage().getName() + ".Res");

  private DataSetFilterPanel detailFilterPanel;

  private JSplitPane mainSplitPane;
  private JTabbedPane tabbedPane;

  private JPanel bottomPanel;
  private JPanel bottomPanel2;
  private JPanel bottomWestPanel;
  private JPanel bottomCenterPanel;
  private JPanel filterHostPanel;
  private JPanel buttonPanel3;
  private JPanel headerPanel;
  /**
   * Many widget fields from here on are second names for components created in buildComponents;
   * batchNoLabel = sourceBxiQtyLabel and bxiQtyCaption = resultBoxCaption are two examples. The
   * mode switch, totals and button code use these second names.
   */
  private JdbLabel batchNoLabel;
  private JLabel batchNoCaption;
  private JLabel resultTitleLabel;
  private JdbLabel boxLabel;
  private JLabel qtyCaption;
  private JdbLabel qtyLabel;
  private JLabel editionLabel2;
  private JdbLabel newQtyLabel;
  private JdbLabel bxiPriceLabel;
  private JLabel bxiPriceCaption;
  private JLabel newBoxLabel;
  private JLabel colorLabel;
  private JPanel detailPanel;
  private JToolBar resultToolBar;

  private JPanel resultTablePanel;
  private JPanel sourcePanel;

  private JPanel sourceSouthPanel;

  private JPanel sourceTotalsPanel;

  private JdbLabel sourceBxiQtyLabel;

  private JLabel sourceBxiQtyCaption;

  private JLabel sourceQtyCaption;

  private JdbLabel sourceQtyLabel;

  private JLabel sourceValCaption;

  private JdbLabel sourceValLabel;

  private JLabel sourceBxiValCaption;

  private JdbLabel sourceBxiValLabel;

  private JdbLabel sourceBoxLabel;

  private JLabel sourceBoxCaption;

  private JLabel sourceRowCountCaption;

  private JdbLabel sourceRowCountLabel;

  private JPanel resultPanel;
  private TableScrollPane resultScrollPane;
  private JdbTable resultTable;

  private DataSetFilterPanel resultFilterPanel;

  private JPanel contentPanel;

  private DataSetFilterPanel resultShieldPanel;

  private JPanel resultSouthPanel;

  private JPanel resultRowCountPanel;

  private JdbLabel resultBoxLabel;

  private JLabel resultBoxCaption;

  private JdbLabel resultBxiQtyLabel;

  private JLabel resultBxiQtyCaption;

  private JLabel resultQtyCaption;

  private JdbLabel resultQtyLabel;

  private JLabel resultValCaption;

  private JdbLabel resultValLabel;

  private JLabel resultBxiValCaption;

  private JdbLabel resultBxiValLabel;

  private JLabel resultRowCountCaption;
  private DataSetFilterPanel checkItemFilterPanel;
  private JPanel buttonPanel2;
  private JPanel resultContentPanel;
  private JdbLabel bxiQtyLabel;
  private JLabel bxiQtyCaption;
  private JdbLabel bxiAmountLabel;

  private JLabel bxiTitleLabel;
  private JLabel bxiAmountCaption;
  private JLabel clsLabel;
  private JdbLabel resultQtyValue;

  private JLabel ownerCaption;
  private JLabel unitCaption;
  private JdbLabel ownerLabel;
  private JLabel mfgLabel;
  private JdbLabel bxiVendorLabel;
  private JdbLabel resultRowCountLabel;

  private JButton resultNewButton;

  private JButton resultDeleteButton;
  private JdbLabel currencyLabel;
  private JButton applyButton;
  private JButton discardButton;
  private JButton refreshButton;
  private JCheckBox filterCheckBox;
  private JCheckBox autoBoxCheckBox;
  private JToolBar sourceToolBar;

  private DataSetFilterPanel sourceFilterPanel;

  private JPanel sourceTablePanel;
  private JButton closeToolButton;
  private JButton clearButton;

  // When set, the column listeners skip their lookups and checks.
  private boolean suppressEvents = false;

  private JPanel resultHeaderPanel;
  private JToolBar resultHeaderToolBar;
  private DataSetFilterPanel filterPanel;

  private JCheckBox dataSetboxCheckBox;
  private JPanel resultFilterHostPanel;
  private TableScrollPane sourceScrollPane;
  private JdbTable sourceTable;

  private JButton sourceRefreshButton;

  private JButton sourceApplyButton;

  private JButton sourceDiscardButton;

  private JCheckBox sourceReplaceCheckBox;

  private JCheckBox eliminateArrivedCheckBox;

  private JCheckBox sourceSpreadCheckBox;
  private JButton newButton;
  private JButton deleteButton;
  private JButton resultClearButton;

  private JCheckBox resultShieldCheckBox;

  private JCheckBox resultSpreadedCheckBox;

  private JCheckBox resultSpreadCheckBox;

  private JToolBar toolBar;

  private JButton closeButton;

  private JButton executeButton;

  private JPanel sourceHeaderPanel;

  private JCheckBox boxCheckBox;
  private JCheckBox qtyCheckBox;
  private JCheckBox bxiSubCheckBox2;
  private JCheckBox autoActionCheckBox;
  private JCheckBox bxiCheckBox;

  private JCheckBox sourceShieldCheckBox;

  private JPanel statusPanel;

  private JCheckBox allProductCheckBox;

  private JPanel sourceToolBarSpacer;

  private JPanel resultToolBarSpacer;

  private JPanel resultTotalsPanel;
  private JCheckBox autoCheckBox;

  private JPanel buttonPanel;

  private JLabel infoLabel;

  private JLabel messageLabel;
  private JPanel sourceButtonPanel;
  private JPanel sourceOptionPanel;
  private JPanel sourceCheckPanel;
  private JPanel prodClsPanel;

  private JLabel descLabel;
  private JPanel prodClsCodeFieldPanel;

  private JdbTextField prodClsCodeField;

  private JdbButton prodClsCodeButton;
  private JdbTextField codeField;
  private JdbButton actionButton;

  private JLabel statusLabel;
  private JLabel colorCaptionLabel;

  private JPanel colorFieldPanel;
  private JdbComboBox colorCombo;
  private JdbButton colorButton;
  private JLabel editionLabel;

  private JdbComboBox editionCombo;
  private JdbComboBox bxiCombo;
  private JButton replaceButton;

  private JPanel spacePanel;

  private JPanel toolBarSpacer;
  private JPanel optionPanel;
  private JPanel sourceRowCountPanel;
  private JPanel replacePanel;

  private JLabel prodClsCodeLabel;

  /**
   * Runs one server job at a time. A caller sets a Worker whose work() makes the call, optionally
   * a Hook that receives its result, and possibly a Corrector and Resumer, then calls start().
   * Most actions return at once unless isIdle() is true.
   */
  private VisibleWireWorker wireWorker = new VisibleWireWorker();
  /**
   * True until the first-open hook runs, so the parameter and lookup load starts on the first
   * internalFrameOpened event only.
   */
  boolean initialOpenPending = true;

  /**
   * Filled by checkPrivilege in the open worker. When it is false, the open hook fires event 25550
   * instead of enabling the buttons.
   */
  private boolean privileged = true;

  // Data Sets
  private StorageDataSet businessTypeDataSet;

  /**
   * Lookup sets filled by applyLookupData. booleanCodeDataSet is this same object.
   * colorCodeDataSet (actionColorDataSet) and boxDataSet (actionEditionDataSet) feed the replace
   * panel's colour and edition pick lists, and each gets an extra blank row.
   */
  private StorageDataSet genericBooleanYNDataSet;
  private StorageDataSet booleanCodeDataSet;
  private StorageDataSet colorDataSet;

  private StorageDataSet actionColorDataSet;

  private StorageDataSet actionEditionDataSet;
  private StorageDataSet colorCodeDataSet;
  private StorageDataSet boxDataSet;
  private StorageDataSet specDataSet;
  private StorageDataSet editionDataSet;

  /**
   * Cleared by the source refresh action before each load; nothing else in this class fills it.
   */
  private ConditionTree conditions = new ConditionTree();

  /**
   * Plain-mode source lines loaded from the server. NEW_QTY is the editable column and NEW_VAL
   * follows it. Inserts are off except while the replace worker appends a row or the spread view
   * is attached.
   */
  private StorageDataSet sourceDataSet;

  /**
   * sourceTdDataSet and spreadDataSet are one TdDataSet. It is attached to sourceDataSet only
   * while the source Spread checkbox is checked, and it shows one quantity column per spec number.
   */
  private TdDataSet sourceTdDataSet;

  /**
   * Box-mode source storage; adjustDataSet names the same object, and the Run hook clears it under
   * that name.
   */
  private StorageDataSet sourceBxiDataSet;

  private TdDataSet sourceBxiTdDataSet;
  private TdDataSet spreadDataSet;
  private StorageDataSet adjustDataSet;
  /**
   * Box-mode source view over sourceBxiDataSet, also named sourceBxiTdDataSet. Refresh loads into
   * it, Adjust reads NEW_BOX from it, and Replace rewrites it.
   */
  private TdDataSet adjustTdDataSet;
  /**
   * Plain-mode result lines. Each holds QTY and VAL deltas keyed by PUC_NUM and PROD_CODE, and
   * these lines are what Run sends when box mode is off.
   */
  private StorageDataSet resultDataSet;

  /**
   * resultSpreadDataSet and resultTdDataSet are one TdDataSet, attached to resultDataSet only
   * while the result Spread checkbox is checked.
   */
  private TdDataSet resultSpreadDataSet;

  private TdDataSet resultTdDataSet;

  /**
   * Box-mode result storage, also named bxiResultDataSet. The Clear action and the Run hook delete
   * its rows together with the rows of its view.
   */
  private StorageDataSet resultBxiDataSet;
  /**
   * Box-mode result view over resultBxiDataSet, also named bxiResultTdDataSet. Its rows are
   * checked by validateRow, totalled by refreshTotals and sent by Run in box mode.
   */
  private TdDataSet resultBxiTdDataSet;

  /**
   * One-row editing set behind the replace panel's class, colour and edition fields;
   * prodClsDataSet is the same object, read by the replace worker.
   */
  private StorageDataSet actionDataSet;
  private StorageDataSet bxiResultDataSet;
  private TdDataSet bxiResultTdDataSet;

  /**
   * Contract chosen in the PUC_NUM dialog. The PUC_NUM validator skips its lookup when the entered
   * number equals this record's PUC_NUM.
   */
  private Record contractRecord = null;
  /**
   * Product class record handed from the class dialog, or from a lookup, to the PROD_CLS_CODE
   * validator, which clears it in finally. While it is set, the COLOR_ID validator does nothing.
   */
  private Record selectedProduct = null;
  /**
   * Product record handed from the product dialog, or from the spread key check, to the PROD_CODE
   * validator, which clears it in finally. While it is set, the class and colour validators return
   * at once, so the columns that the product validator writes trigger no lookups of their own.
   */
  private Record productRecord = null;
  private String billType = null;
  private boolean allowMissingPrice = false;
  private BigDecimal defaultTaxRate;

  /**
   * Holds the colour record picked in a colour dialog. The COLOR_ID validator uses it instead of
   * fetching the colour, then clears it.
   */
  private Record selectedOrder = null;

  private BigDecimal decimalValue = null;

  /**
   * Deletes the selected result lines from the set of the current mode, or only the current line
   * when one or no row is selected.
   */
  private class ResultDeleteButtonAction extends AbstractAction {
    public ResultDeleteButtonAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
      if (!Beans.isDesignTime()) {
        putValue("SmallIcon", new ImageIcon(getClass()
            .getClassLoader().getResource(
                "com/jalratro/workbench/resources/"
                    + "buttons/deleteDetail.png")));
        putValue("ShortDescription", DataModel.getDefault().getCaption(
            "DELETE_LINE"));
      }
    }

    public void actionPerformed(ActionEvent e) {
      if (!wireWorker.isIdle()) {
        return;
      }
      if (bxiCheckBox.isSelected()) {
        // && binds tighter than ||, so this returns when the set is closed, or when it is empty
        // with no new row being edited. A pending new row in an otherwise empty set can still be
        // deleted.
        if (!bxiResultTdDataSet.isOpen()
            || bxiResultTdDataSet.isEmpty()
            && !bxiResultTdDataSet.isEditingNewRow()) {
          return;
        }
        // Selected table indexes are turned into internal row ids before anything is deleted.
        // Deleting by index would shift later rows up, so the second selected index would then
        // reach a different row.
        if (resultTable.getSelectedRowCount() > 1) {
          int[] rows = resultTable.getSelectedRows();
          long[] internalRows = new long[rows.length];
          for (int i = 0; i < rows.length; i++) {
            bxiResultTdDataSet.goToRow(rows[i]);
            internalRows[i] = bxiResultTdDataSet.getInternalRow();
          }
          for (long internalRow : internalRows) {
            bxiResultTdDataSet.goToInternalRow(internalRow);
            bxiResultTdDataSet.deleteRow();
          }
        } else {
          bxiResultTdDataSet.deleteRow();
        }
      } else {
        if (!resultDataSet.isOpen() || resultDataSet.isEmpty()
            && !resultDataSet.isEditingNewRow()) {
          return;
        }
        // Uses the set the table shows: resultSpreadDataSet while the result Spread checkbox is
        // checked, and resultDataSet otherwise. Row indexes from the table match that set.
        DataSet resultTableDataSet = resultTable.getDataSet();
        if (resultTable.getSelectedRowCount() > 1) {
          int[] rows = resultTable.getSelectedRows();
          long[] internalRows = new long[rows.length];
          for (int i = 0; i < rows.length; i++) {
            resultTableDataSet.goToRow(rows[i]);
            internalRows[i] = resultTableDataSet.getInternalRow();
          }
          for (long internalRow : internalRows) {
            resultTableDataSet.goToInternalRow(internalRow);
            resultTableDataSet.deleteRow();
          }
        } else {
          resultTableDataSet.deleteRow();
        }
      }
      refreshButtonStates();
    }
  }

  /**
   * Validates a typed or picked PROD_CODE on a result line and fills the product columns from the
   * product record. On resultDataSet shown directly in the table, it also fills prices and zero
   * QTY and VAL from the contract line.
   */
  private class ResultDtlDataSetProdCodeColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue)
        throws Exception {
      if (suppressEvents) {
        return;
      }
      // An empty code clears every product-derived column instead of looking anything up.
      String prodCode = newValue.getString();
      if (prodCode.length() == 0) {
        dataSet.setAssignedNull("PROD_ID");
        dataSet.setAssignedNull("PROD_CLS_ID");
        dataSet.setAssignedNull("PROD_CLS_CODE");
        dataSet.setAssignedNull("PROD_NAME");
        dataSet.setAssignedNull("COLOR_ID");
        dataSet.setAssignedNull("SPEC_GRP_ID");
        dataSet.setAssignedNull("QTY_DIGIT");
        dataSet.setAssignedNull("SPEC_ID");
        dataSet.setAssignedNull("EDITION");
      } else {
        // A lookup runs unless the dialog already supplied this exact product with a non-null
        // END_OF_PDN field. The returned code replaces the entered value, so the column holds the
        // product's own PROD_CODE.
        if ((productRecord == null
            || !productRecord.getField("PROD_CODE").getString()
                .equals(prodCode) || (productRecord
              .getField("END_OF_PDN") == null))) {
          VariantHolder outvh = new VariantHolder();
          outvh.value = new TransientRecordSet();
          VariantHolder dispMsgvh = new VariantHolder();
          if (!ProductHelper.getByNumber(prodCode, true,
              PurchaseContractBatchAdjustFrame.this, outvh,
              dispMsgvh)) {
            // The helper's message becomes the validation error, which rejects the new value.
            throw new Exception((String) dispMsgvh.value);
          }
          productRecord = ((RecordSet) outvh.value).getRecord(0);
          newValue.setString(productRecord.getField("PROD_CODE")
              .getString());
        }
        try {
          // Refuses a product with END_OF_PDN set when its MFR_ID equals the line's VENDER_ID;
          // compareTo ignores scale, so 7 and 7.0 count as equal. A ceased product with a
          // different maker passes.
          if (BoolStr.getBoolean(productRecord.getField(
              "END_OF_PDN").getString())
              && dataSet.getBigDecimal("VENDER_ID").compareTo(
                  productRecord.getField("MFR_ID")
                      .getNumber()) == 0) {
            throw new Exception(MessageFormat.format(bundle
                .getString("MSG_PRODUCT_HAS_CEASED_PRODUCTION"),
                dataSet.getString("VENDER_NUM"), newValue
                    .toString()));
          }
          // When the line has a category, the product's PROD_CAT_ID must start with it: line
          // category 01 accepts 0103 but rejects 0201. An empty line category accepts any product.
          String prodCatId = dataSet.getString("PROD_CAT_ID");
          if (prodCatId.length() != 0
              && !productRecord.getField("PROD_CAT_ID")
                  .getString().startsWith(prodCatId)) {
            throw new Exception(MessageFormat.format(bundle
                .getString("MSG_UNMATCH_PROD_CAT_ID"),
                newValue.getString(), prodCatId));
          }
          // These assignments run while productRecord is still set. The class and colour
          // validators therefore return at once instead of looking up again.
          dataSet.setBigDecimal("PROD_ID", productRecord.getField(
              "PROD_ID").getNumber());
          dataSet.setBigDecimal("PROD_CLS_ID", productRecord.getField(
              "PROD_CLS_ID").getNumber());
          dataSet.setString("PROD_CLS_CODE", productRecord.getField(
              "PROD_CLS_CODE").getString());
          dataSet
              .setString("PROD_CODE", productRecord.getField(
                  "PROD_CODE").getString());
          dataSet.setString("PROD_NAME", productRecord.getField(
              "PROD_NAME").getString());
          dataSet.setBigDecimal("QTY_DIGIT", productRecord.getField(
              "QTY_DIGIT").getNumber());
          dataSet.setBigDecimal("COLOR_ID", productRecord.getField(
              "COLOR_ID").getNumber());
          dataSet.setString("SPEC_GRP_ID", productRecord.getField(
              "SPEC_GRP_ID").getString());
          dataSet.setBigDecimal("SPEC_ID", productRecord.getField(
              "SPEC_ID").getNumber());
          dataSet.setString("EDITION", productRecord.getField(
              "EDITION").getString());

          // Prices are filled only when the change comes through resultDataSet and the table is
          // bound to it directly, not through the spread view.
          if (dataSet == resultDataSet
              && resultTable.getDataSet() == resultDataSet) {
            // Returns the contract's existing line for this product. When the contract has no such
            // line, it returns a new line priced for the contract's vendor, with QTY and VAL 0.
            Record rec = loadProductRecord(dataSet
                .getString("PUC_NUM"), productRecord.getField(
                "PROD_ID").getNumber(), false);
            dataSet.setBigDecimal("RTNA_RATE", rec.getField(
                "RTNA_RATE").getNumber());
            dataSet.setBigDecimal("UNIT_PRICE", rec.getField(
                "UNIT_PRICE").getNumber());
            dataSet.setBigDecimal("DISC_RATE", rec.getField(
                "DISC_RATE").getNumber());
            dataSet.setBigDecimal("FNL_PRICE", rec
                .getField("FNL_PRICE").getNumber());
            dataSet.setBigDecimal("TAX_RATE", rec.getField(
                "TAX_RATE").getNumber());
            dataSet.setBigDecimal("MK_UNIT_PRICE", rec.getField(
                "MK_UNIT_PRICE").getNumber());
            dataSet.setBigDecimal("QTY", rec.getField("QTY")
                .getNumber());
            dataSet.setBigDecimal("VAL", rec.getField("VAL")
                .getNumber());
          }
        } finally {
          // Cleared even when a check throws, so the next edit of the column performs its own
          // lookup.
          productRecord = null;
        }
      }
    }
  }

  /**
   * Opens the product class dialog for PROD_CLS_CODE. The first chosen record is kept in
   * selectedProduct, so the validator then finds a matching code and does not fetch it again.
   */
  private class ResultDtlDataSetProdClsCodeColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column col) {
      RecordSet selections;
      if ((selections = ProductClassSelectDialog.select(
          PurchaseContractBatchAdjustFrame.this, null, false, false)) != null) {
        selectedProduct = selections.getRecord(0);

        Variant v = new Variant(Variant.STRING);
        v.setString(selectedProduct.getField("PROD_CLS_CODE")
            .getString());

        return v;
      } else {
        return null;
      }
    }
  }

  /**
   * Validates PROD_CLS_CODE on resultDataSet, and on the box result set through
   * ResultBxiDataSetProdClsCodeColumnChangeListener. It fills class data, plus prices from
   * loadProductRecord or loadColorRecord depending on which set and view is active.
   */
  private class ResultDtlDataSetProdClsCodeColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue)
        throws Exception {
      if (suppressEvents) {
        return;
      }
      // Skipped while productRecord is set, because the PROD_CODE validator writes PROD_CLS_CODE
      // itself.
      if (productRecord == null) {
        String prodClsCode = newValue.getString();
        // A blank class clears the class-derived and price columns.
        if (prodClsCode.length() == 0) {
          dataSet.setAssignedNull("PROD_CLS_ID");
          dataSet.setAssignedNull("PROD_NAME");
          dataSet.setAssignedNull("SPEC_GRP_ID");
          dataSet.setAssignedNull("QTY_DIGIT");
          dataSet.setAssignedNull("COLOR_ID");
          dataSet.setAssignedNull("EDITION");
          dataSet.setAssignedNull("UNIT_PRICE");
          dataSet.setAssignedNull("DISC_RATE");
        } else {
          if (selectedProduct == null
              || !selectedProduct.getField("PROD_CLS_CODE")
                  .getString().equals(prodClsCode)) {
            // ProductClassHelper.get fills an array of record sets; only element 0, holding the
            // class record, is read here.
            VariantHolder output_recs = new VariantHolder();
            TransientRecordSet[] output_recs_ref = new TransientRecordSet[2];
            output_recs_ref[0] = new TransientRecordSet();
            output_recs.value = output_recs_ref;
            VariantHolder display_error_msg = new VariantHolder();
            if (!ProductClassHelper.get(prodClsCode, true,
                PurchaseContractBatchAdjustFrame.this,
                output_recs, display_error_msg)) {
              throw new Exception((String) display_error_msg.value);
            }

            selectedProduct = ((RecordSet[]) output_recs.value)[0]
                .getRecord(0);
            newValue
                .setString(selectedProduct.getField(
                    "PROD_CLS_CODE").getString());
          }
          try {
            // Applies the same ceased-production and category-prefix checks as the PROD_CODE
            // validator, this time to the class record.
            if (BoolStr
                .getBoolean(selectedProduct.getField("END_OF_PDN")
                    .getString())
                && dataSet.getBigDecimal("VENDER_ID").compareTo(
                    selectedProduct.getField("MFR_ID")
                        .getNumber()) == 0) {
              throw new Exception(
                  MessageFormat
                      .format(
                          bundle
                              .getString("MSG_PRODUCT_HAS_CEASED_PRODUCTION"),
                          dataSet.getString("VENDER_NUM"),
                          newValue.toString()));
            }
            String prodCatId = dataSet.getString("PROD_CAT_ID");
            if (prodCatId.length() != 0
                && !selectedProduct.getField("PROD_CAT_ID")
                    .getString().startsWith(prodCatId)) {
              throw new Exception(
                  MessageFormat.format(bundle
                      .getString("MSG_UNMATCH_PROD_CAT_ID"),
                      newValue.getString(), prodCatId));
            }

            dataSet.setBigDecimal("PROD_CLS_ID", selectedProduct
                .getField("PROD_CLS_ID").getNumber());

            // Plain result set bound directly to the table: the contract line is matched on
            // PROD_CLS_ID (isClass is true) and its prices, QTY and VAL are copied in.
            if (dataSet == resultDataSet
                && resultTable.getDataSet() == resultDataSet) {
              Record rec = loadProductRecord(dataSet
                  .getString("PUC_NUM"), selectedProduct
                  .getField("PROD_CLS_ID").getNumber(), true);
              dataSet.setBigDecimal("RTNA_RATE", rec.getField(
                  "RTNA_RATE").getNumber());
              dataSet.setBigDecimal("UNIT_PRICE", rec.getField(
                  "UNIT_PRICE").getNumber());
              dataSet.setBigDecimal("DISC_RATE", rec.getField(
                  "DISC_RATE").getNumber());
              dataSet.setBigDecimal("FNL_PRICE", rec
                  .getField("FNL_PRICE").getNumber());
              dataSet.setBigDecimal("TAX_RATE", rec.getField(
                  "TAX_RATE").getNumber());
              dataSet.setBigDecimal("MK_UNIT_PRICE", rec.getField(
                  "MK_UNIT_PRICE").getNumber());
              dataSet.setBigDecimal("QTY", rec.getField("QTY")
                  .getNumber());
              dataSet.setBigDecimal("VAL", rec.getField("VAL")
                  .getNumber());
            }

            // Box result view: the contract line is matched on the class together with the row's
            // current COLOR_ID and EDITION, and BOX is copied instead of QTY and VAL.
            if (dataSet == bxiResultDataSet
                && resultTable.getDataSet() == bxiResultTdDataSet) {
              Record rec = loadColorRecord(bxiResultTdDataSet
                  .getString("PUC_NUM"), selectedProduct
                  .getField("PROD_CLS_ID").getNumber(),
                  bxiResultTdDataSet.getBigDecimal("COLOR_ID"),
                  bxiResultTdDataSet.getString("EDITION"));
              dataSet.setBigDecimal("RTNA_RATE", rec.getField(
                  "RTNA_RATE").getNumber());
              dataSet.setBigDecimal("UNIT_PRICE", rec.getField(
                  "UNIT_PRICE").getNumber());
              dataSet.setBigDecimal("DISC_RATE", rec.getField(
                  "DISC_RATE").getNumber());
              dataSet.setBigDecimal("FNL_PRICE", rec
                  .getField("FNL_PRICE").getNumber());
              dataSet.setBigDecimal("TAX_RATE", rec.getField(
                  "TAX_RATE").getNumber());
              dataSet.setBigDecimal("MK_UNIT_PRICE", rec.getField(
                  "MK_UNIT_PRICE").getNumber());
              dataSet.setBigDecimal("BOX", rec.getField("BOX")
                  .getNumber());
            }

            dataSet.setString("PROD_NAME", selectedProduct
                .getField("PROD_NAME").getString());
            dataSet.setString("SPEC_GRP_ID", selectedProduct
                .getField("SPEC_GRP_ID").getString());
            dataSet.setBigDecimal("QTY_DIGIT", selectedProduct
                .getField("QTY_DIGIT").getNumber());
            // Colour and edition are filled only for a class with a single colour or edition that
            // has a value. A class with MULTI_COLOR true leaves COLOR_ID as the user had it.
            BigDecimal colorId = !BoolStr
                .getBoolean(selectedProduct.getField("MULTI_COLOR")
                    .getString())
                && !selectedProduct.getField("COLOR_ID").isNull() ? selectedProduct
                .getField("COLOR_ID").getNumber()
                : null;
            String edition = !BoolStr
                .getBoolean(selectedProduct.getField(
                    "MULTI_EDITION").getString())
                && !selectedProduct.getField("EDITION")
                    .isNull() ? selectedProduct.getField(
                "EDITION").getString() : null;
            if (colorId != null) {
              dataSet.setBigDecimal("COLOR_ID", colorId);
            }
            if (edition != null) {
              dataSet.setString("EDITION", edition);
            }
          } finally {
            // Cleared even on error, so the COLOR_ID validator, which acts only while
            // selectedProduct is null, works again.
            selectedProduct = null;
          }
        }
      }
    }
  }

  /**
   * Validates a COLOR_ID change made by the user. Changes written by the product or class
   * validators are skipped, because those validators hold productRecord or selectedProduct while
   * they write.
   */
  private class ResultDtlDataSetColorIdColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue)
        throws RemoteException {
      if (suppressEvents) {
        return;
      }
      if (productRecord == null
          && selectedProduct == null
          && !newValue.isNull()) {
        // No colour came from a dialog, so the colour is checked against the line's class. A class
        // must be chosen first, otherwise PROD_CLS_CODE is reported as required.
        if (selectedOrder == null) {
          if (dataSet.isNull("PROD_CLS_ID")) {
            throw new ColumnRequiredException(dataSet
                .getColumn("PROD_CLS_CODE"));
          }
          VariantHolder rs = new VariantHolder();
          VariantHolder err = new VariantHolder();
          // The key is the pair (class id, colour id); a colour that the class does not have fails
          // here with the helper's message.
          if (!ProductColorHelper
              .get(new Object[] {
                  dataSet.getBigDecimal("PROD_CLS_ID"),
                  newValue.getBigDecimal() }, rs, err)) {
            throw new RuntimeException((String) err.value);
          }

          selectedOrder = (((RecordSet) rs.value).getRecord(0));
        }
        try {
          // Reached with an empty class only when the colour came from the general colour dialog.
          // That dialog's record also carries class data, which fills the empty class columns.
          if (dataSet.isNull("PROD_CLS_ID")) {
            dataSet.setBigDecimal("PROD_CLS_ID", selectedOrder
                .getField("PROD_CLS_ID").getNumber());
            dataSet.setString("PROD_CLS_CODE", selectedOrder
                .getField("PROD_CLS_CODE").getString());
            dataSet.setString("PROD_NAME", selectedOrder.getField(
                "PROD_NAME").getString());
            dataSet.setString("SPEC_GRP_ID", selectedOrder.getField(
                "SPEC_GRP_ID").getString());

            dataSet.setBigDecimal("QTY_DIGIT", selectedOrder.getField(
                "QTY_DIGIT").getNumber());
          }
          // Edition is copied only when the colour's product is single-edition, has an edition,
          // and that edition differs from the line's current one.
          String edition = !BoolStr
              .getBoolean(selectedOrder
                  .getField("MULTI_EDITION").getString())
              && !selectedOrder.getField("EDITION").isNull()
              && !(selectedOrder.getField("EDITION").getString())
                  .equals(dataSet.getString("EDITION")) ? selectedOrder
              .getField("EDITION").getString()
              : null;
          if (edition != null) {
            dataSet.setString("EDITION", edition);
          }
        } finally {
          selectedOrder = null;
        }
      }
    }
  }

  /**
   * Chooses the colour dialog: every product colour when the line has no class yet, otherwise only
   * the colours of that class. The first pick is kept in selectedOrder for the COLOR_ID validator.
   */
  private class ResultDtlDataSetColorCodeColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column col) {
      RecordSet colors;
      if (dataSet.isNull("PROD_CLS_ID")) {
        colors = ProductColorSelectDialog.select(
          PurchaseContractBatchAdjustFrame.this, null, false, false);
      } else {
        colors = ColorInProductSelectDialog
            .select(PurchaseContractBatchAdjustFrame.this, dataSet
                .getBigDecimal("PROD_CLS_ID"), false);
      }
      if (colors != null) {
        selectedOrder = colors.getRecord(0);
        Variant v = new Variant(Variant.STRING);
        v.setString(selectedOrder.getField("COLOR_CODE").getString());
        return v;
      } else {
        return null;
      }
    }
  }

  /**
   * Set from the DOC_BXI_UNIT_BINDING table with key (PUC, F). validateRow binds ownerId into the
   * EGN_STR of a box line that has an SAT_ID when this is true and no existing owner is kept.
   */
  private boolean busy = false;
  /**
   * Set from DOC_BXI_UNIT_BINDING with key (PUC, V). validateRow binds ownerId into the EGN_STR of
   * a box line without an SAT_ID when this is true.
   */
  private boolean loaded = false;
  /**
   * Set from FREE_PRODUCT_BXI_ENABLED. When false, validateRow requires SAT_NUM on every box
   * result line.
   */
  private boolean autoRefresh = true;

  /**
   * Value of ASSORTED_STOCK_UNIT_UNBINDING. Null or N keeps an owner already in EGN_STR; S keeps
   * it only when it differs from ownerId; any other value falls through to the busy and loaded
   * rules.
   */
  private String assortedUnbinding = null;

  /**
   * Name of the column whose change recalcNewValue or recalcValue is handling. While it is set
   * both return at once, so the value they write does not start another recalculation.
   */
  private String editingColumn = null;
  /**
   * Non-null only between fetching a replacement product in the replace worker and reading it. The
   * replace panel's class and colour validators return at once while it is set.
   */
  private Record cachedRecord = null;
  // for product class exist validate
  private Record productClassRecord = null;
  // for color exist validate
  private Record colorRecord = null;

  /**
   * Opens the class dialog for the replace panel's PROD_CLS_CODE field and keeps the first pick in
   * productClassRecord for the validator.
   */
  private class SourceRplDataSetProdClsCodeColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet recordSet = ProductClassSelectDialog.select(
          PurchaseContractBatchAdjustFrame.this, null, false, false);

      if (recordSet != null) {
        productClassRecord = recordSet.getRecord(0);

        Variant var = new Variant(Variant.STRING);

        var
            .setString(productClassRecord.getField("PROD_CLS_CODE")
                .getString());

        return var;
      }

      return null;
    }
  }

  /**
   * Validates the replace panel's class code. It looks the class up, applies the ceased-production
   * check, sets the class id and a default colour and edition, and enables the colour and edition
   * controls only for classes with several colours or editions.
   */
  private class SourceRplDataSetProdClsCodeColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant var)
        throws Exception {
      if (cachedRecord != null) {
        return;
      }

      String value = var.getString();

      // A blank class also blanks colour and edition, which the replace worker reads as keeping
      // each row's own values.
      if (value.length() == 0) {
        dataSet.setAssignedNull("PROD_CLS_ID");
        dataSet.setAssignedNull("COLOR_ID");
        dataSet.setAssignedNull("EDITION");

        return;
      }

      if ((productClassRecord == null)
          || !productClassRecord.getField("PROD_CLS_CODE").getString()
              .equals(value)) {
        VariantHolder vh = new VariantHolder();

        vh.value = new TransientRecordSet[2];
        ((TransientRecordSet[]) vh.value)[0] = new TransientRecordSet();

        VariantHolder msg = new VariantHolder();

        if (!ProductClassHelper
            .get(value, true, PurchaseContractBatchAdjustFrame.this, vh, msg)) {
          throw new Exception((String) msg.value);
        }

        productClassRecord = ((RecordSet[]) vh.value)[0].getRecord(0);
        var.setString(productClassRecord.getField("PROD_CLS_CODE")
            .getString());
      }

      try {
        // a ceased product class of this vender is refused
        if (BoolStr.getBoolean(productClassRecord.getField("END_OF_PDN")
            .getString())
            && dataSet
                .getBigDecimal("VENDER_ID")
                .compareTo(
                    productClassRecord.getField("MFR_ID")
                        .getNumber()) == 0) {
          throw new Exception(MessageFormat
              .format(
                  bundle
                      .getString("MSG_PRODUCT_HAS_CEASED_PRODUCTION"),
                  new Object[] { dataSet.getString("VENDER_NUM"),
                      var.toString() }));
        }

        dataSet.setBigDecimal("PROD_CLS_ID", productClassRecord
                .getField("PROD_CLS_ID").getNumber());

        boolean multiColor = BoolStr.getBoolean(productClassRecord
                .getField("MULTI_COLOR").getString());
        boolean multiEdition = BoolStr.getBoolean(productClassRecord
                .getField("MULTI_EDITION").getString());
        // A single-colour class with a colour gives that colour, and a multi-colour class gets
        // Global.UNKNOWN_ID. Edition works alike, with # for a multi-edition class. A single class
        // lacking a value leaves the field as it was.
        BigDecimal colorId = (multiColor || productClassRecord
            .getField("COLOR_ID").isNull()) ? null
            : productClassRecord.getField("COLOR_ID").getNumber();
        String edition = (multiEdition || productClassRecord.getField(
            "EDITION").isNull()) ? null : productClassRecord
            .getField("EDITION").getString();

        if (colorId != null) {
          // Setting COLOR_ID here fires the replace panel's COLOR_ID validator, which returns
          // because productClassRecord is still set.
          dataSet.setBigDecimal("COLOR_ID", colorId);
        } else if (multiColor) {
          dataSet.setBigDecimal("COLOR_ID", Global.UNKNOWN_ID);
        }

        if (edition != null) {
          dataSet.setString("EDITION", edition);
        } else if (multiEdition) {
          dataSet.setString("EDITION", "#");
        }

        // Controls of single-colour or single-edition classes are disabled, since their values
        // were filled above.
        editionCombo.setEnabled(multiEdition);
        colorCombo.setEnabled(multiColor);
        colorButton.setEnabled(multiColor);
      } finally {
        productClassRecord = null;
      }
    }
  }

  /**
   * Colour dialog for the replace panel. Without a class it offers every product colour, otherwise
   * those of the chosen class. The first pick goes to colorRecord.
   */
  private class SourceRplDataSetColorNameColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet recordSet;

      if (dataSet.isNull("PROD_CLS_ID")) {
        recordSet = ProductColorSelectDialog.select(
            PurchaseContractBatchAdjustFrame.this, null, false,
            false);
      } else {
        recordSet = ColorInProductSelectDialog.select(
            PurchaseContractBatchAdjustFrame.this, dataSet
                .getBigDecimal("PROD_CLS_ID"), false);
      }

      if (recordSet != null) {
        colorRecord = recordSet.getRecord(0);

        Variant var = new Variant(Variant.STRING);

        var.setString(colorRecord.getField("COLOR_NAME").getString());

        return var;
      }

      return null;
    }
  }

  /**
   * Validates a colour chosen in the replace panel. It checks the colour against the class and may
   * take an edition from the colour record.
   */
  private class SourceRplDataSetColorIdColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant var)
        throws RemoteException {
      if (cachedRecord != null) {
        return;
      }

      // Returns when the class validator is the one writing COLOR_ID, or when the colour was
      // cleared.
      if ((productClassRecord != null) || var.isNull()) {
        return;
      }

      // The colour came from the pick list rather than the dialog, so it is fetched by (class id,
      // colour id). A class must be set first.
      if (colorRecord == null) {
        if (dataSet.isNull("PROD_CLS_ID")) {
          throw new ColumnRequiredException(dataSet
              .getColumn("PROD_CLS_CODE"));
        }

        VariantHolder vhRecordSet = new VariantHolder();
        VariantHolder vhMessage = new VariantHolder();

        if (!ProductColorHelper.get(
            new Object[] {
                dataSet.getBigDecimal("PROD_CLS_ID"),
                var.getBigDecimal() }, vhRecordSet, vhMessage)) {
          throw new RuntimeException((String) vhMessage.value);
        }

        colorRecord = ((RecordSet) vhRecordSet.value).getRecord(0);
      }

      try {
        if (dataSet.isNull("PROD_CLS_ID")) {
          dataSet.setBigDecimal("PROD_CLS_ID", colorRecord.getField(
              "PROD_CLS_ID").getNumber());
          dataSet.setString("PROD_CLS_CODE", colorRecord.getField(
              "PROD_CLS_CODE").getString());
        }

        // Edition is taken from the colour only when the colour is single-edition, its edition is
        // non-null, and it differs from the current one. In every other case the ternary yields
        // null and EDITION is left alone.
        String edition = BoolStr.getBoolean(colorRecord.getField(
            "MULTI_EDITION").getString())
            || colorRecord.getField("EDITION").isNull()
            || colorRecord.getField("EDITION").getString().equals(
                dataSet.getString("EDITION")) ? null
            : colorRecord.getField("EDITION").getString();

        if (edition != null) {
          dataSet.setString("EDITION", edition);
        }
      } finally {
        colorRecord = null;
      }
    }
  }

  /**
   * Switches the source table between sourceDataSet and the per-spec spread view spreadDataSet.
   */
  private class SourceSpreadedCheckItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent event) {
      try {
        // Pending edits are posted before views are switched. If that fails, the checkbox is
        // flipped back, which fires this listener again, and the error goes to the registered
        // DataSetException listeners or is rethrown.
        sourceTable.getDataSet().post();
      } catch (DataSetException e) {
        bxiSubCheckBox2.setSelected(!bxiSubCheckBox2.isSelected());

        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(
              new ExceptionEvent(sourceDataSet, sourceTable, e));
        } else {
          throw e;
        }

        return;
      }

      if (bxiSubCheckBox2.isSelected()) {
        // Inserts on sourceDataSet are allowed only while the spread view is attached; they are
        // turned off again when plain rows come back.
        sourceDataSet.setEnableInsert(true);
        spreadDataSet.setDataSet(sourceDataSet);
        sourceTable.setDataSet(spreadDataSet);
      } else {
        spreadDataSet.setDataSet(null);
        sourceTable.setDataSet(sourceDataSet);
        sourceDataSet.setEnableInsert(false);
      }

      // Moves to the current row index of whichever set is now bound, then refreshes the buttons
      // for its row count.
      sourceTable.getDataSet().goToRow(
          sourceTable.getDataSet().getRow());
      refreshButtonStates();
    }
  }

  /**
   * Same object as actionDataSet, the replace panel's one-row set. The replace worker reads the
   * class code, colour and edition from it.
   */
  private StorageDataSet prodClsDataSet;

  /**
   * Reloads the source tab from the server, using the filter panel's conditions and the mode and
   * option checkboxes.
   */
  private class SourceRefreshButtonAction extends AbstractAction {
    public SourceRefreshButtonAction() {
      super(DataModel.getDefault().getCaption("REFRESH"),
          Beans.isDesignTime() ? null : new ImageIcon(PurchaseContractBatchAdjustFrame.class
              .getClassLoader()
              .getResource(
                  "com/jalratro/workbench/resources/buttons/refresh.png")));
      if (!Beans.isDesignTime()) {
        putValue(AbstractAction.SHORT_DESCRIPTION, DataModel
            .getDefault().getCaption("REFRESH"));
      }
    }

    public void actionPerformed(ActionEvent event) {
      if (!wireWorker.isIdle())
        return;

      // Only the current mode's source set is emptied before the load.
      if (bxiCheckBox.isSelected()) {
        adjustTdDataSet.deleteAllRows();
      } else {
        sourceDataSet.empty();
      }
      conditions.clear();

      // Loads the source rows from the server with the current filter
      class ListSourceWorker implements WireWorker.Worker {
        /**
         * Runs the listSource call. The parameter map carries BXI_ENABLED and INCL_ALL_PROD as
         * BoolStr strings and ELIMINATE_THE_ARRIVED as a Boolean. The filter map carries the tree
         * built by filterPanel, and the record set comes back in recordsetHolder.
         */
        @SuppressWarnings("unchecked")
        public Object work() throws Throwable {
          HashMap retParamMap = new HashMap();
          retParamMap.put("BXI_ENABLED", BoolStr
              .getString(bxiCheckBox.isSelected()));
          retParamMap.put("INCL_ALL_PROD", BoolStr
              .getString(autoCheckBox.isSelected()));
          retParamMap.put("ELIMINATE_THE_ARRIVED", qtyCheckBox
              .isSelected());

          HashMap filterMap = new HashMap();

          filterMap.put("filter", filterPanel.buildFilterTree());
          PurchaseContractBatchAdjust stub = new RMIProxy(
              Consumer.getDefaultConsumer().getSession())
              .newStub(PurchaseContractBatchAdjust.class);

          VariantHolder recordsetHolder = new VariantHolder();
          recordsetHolder.value = new TransientRecordSet();
          VariantHolder errorMessageHolder = new VariantHolder();

          boolean result = stub.listSource(retParamMap, filterMap,
              recordsetHolder, errorMessageHolder);

          // A false return throws the server's message from work().
          if (!result)
            throw new Exception((String) errorMessageHolder.value);

          return recordsetHolder.value;
        }
      }

      wireWorker.setWorker(new ListSourceWorker());

      // Receives the record set from work(). It clears itself first, so a later job started
      // without setting a hook does not run it again.
      class ListSourceHook implements WireWorker.Hook {
        public void hook(Object response) {
          wireWorker.setHook(null);
          // The mode is read again when the response arrives, and the rows go into that mode's
          // source set.
          if (bxiCheckBox.isSelected()) {
            DataSetHelper.loadFromRecordSet(adjustTdDataSet,
                (RecordSet) response, false, null);

            if (!adjustTdDataSet.isEmpty()) {
              // Moving to the first row and refreshing the buttons is deferred with invokeLater,
              // so it runs after the current event has finished.
              SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                  if (!adjustTdDataSet.atFirst()) {
                    adjustTdDataSet.first();
                  }
                  refreshButtonStates();
                }
              });
            } else {
              refreshButtonStates();
            }
          } else {
            DataSetHelper.loadFromRecordSet(sourceDataSet,
                (RecordSet) response, false, null);

            if (!sourceDataSet.isEmpty()) {
              SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                  if (!sourceDataSet.atFirst()) {
                    sourceDataSet.first();
                  }
                  refreshButtonStates();
                }
              });
            } else {
              refreshButtonStates();
            }
          }
        }
      }

      wireWorker.setHook(new ListSourceHook());

      wireWorker.start();
    }
  }

  /**
   * Replaces products in the source lines with products built from the replace panel's class,
   * colour and edition. Each row's new quantity, or new box count, is moved onto the replacement
   * line, and rows with a contracted quantity are zeroed before the merged values are written.
   */
  private class SourceReplaceButtonAction extends AbstractAction {
    public SourceReplaceButtonAction() {
      super(DataModel.getDefault().getCaption("REPLACE"), null);
    }

    public void actionPerformed(ActionEvent event) {
      if (!wireWorker.isIdle())
        return;

      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {

          // Blank panel values mean each row keeps its own. A colour counts only when both
          // COLOR_ID and a non-empty COLOR_CODE are set, and an edition only when both EDITION and
          // EDITION_DESC are set.
          String prodClsCode = prodClsDataSet
              .getString("PROD_CLS_CODE");

          BigDecimal colorId = null;
          String edition = "";

          if (!prodClsDataSet.isNull("COLOR_ID")
              && !prodClsDataSet.isNull("COLOR_CODE")
              && prodClsDataSet.getString("COLOR_CODE").length() > 0) {
            colorId = prodClsDataSet.getBigDecimal("COLOR_ID");
          }

          if (!prodClsDataSet.isNull("EDITION")
              && !prodClsDataSet.isNull("EDITION_DESC")) {
            edition = prodClsDataSet.getString("EDITION");
          }
          final String rplProdClsCode = prodClsCode;
          final BigDecimal rplColorId = colorId;
          final String rplEdition = edition;

          VariantHolder recordsetHolder = new VariantHolder();
          VariantHolder errorMessageHolder = new VariantHolder();

          // Plain mode: rows are grouped by contract and replacement product in newRecordset, then
          // written back into sourceDataSet.
          if (!bxiCheckBox.isSelected()) {
            RecordFormat format = new RecordFormat("@");
            DataSetHelper
                .saveMetaToRecordFormat(sourceDataSet, format);
            RecordSet newRecordset = new RecordSet(format);

            {
              // A cloned view walks the rows, so sourceDataSet's own cursor stays put while the
              // records are built.
              DataSetView dsv = sourceDataSet
                  .cloneDataSetView();
              dsv.first();
              int index = -1;

              while (dsv.inBounds()) {
                // Rows without a contracted QTY, whether null or zero, take no part in the
                // replacement.
                if (dsv.isNull("QTY")
                    || BigDecimal.ZERO.compareTo(dsv
                        .getBigDecimal("QTY")) == 0) {
                  dsv.next();
                  continue;
                }

                final String pucNum = dsv.getString("PUC_NUM");
                final BigDecimal specId = dsv
                    .getBigDecimal("SPEC_ID");
                final BigDecimal newQty = dsv
                    .getBigDecimal("NEW_QTY");

                // Blank class, colour and edition taken from prodClsDataSet are
                // filled from the current row's own values.
                prodClsCode = rplProdClsCode.length() == 0 ? dsv
                    .getString("PROD_CLS_CODE") : rplProdClsCode;

                colorId = rplColorId == null ? dsv
                    .getBigDecimal("COLOR_ID") : rplColorId;

                edition = rplEdition.length() == 0 ? dsv
                    .getString("EDITION") : rplEdition;

                Record record;
                final BigDecimal prodId;
                // The lookup key is ordered class code, colour id, spec id,
                // edition.
                final Object[] prodFilter = new Object[] {
                    prodClsCode, colorId, specId, edition };

                recordsetHolder.value = new TransientRecordSet();
                // A helper failure is rethrown as DataSetException with the same message, which
                // aborts the whole replace.
                try {

                  if (!ProductHelper.getByNumber(prodFilter,
                      false, null, recordsetHolder,
                      errorMessageHolder))
                    throw new Exception(
                        (String) errorMessageHolder.value);

                } catch (Exception ex) {
                  throw new DataSetException(ex.getMessage());
                }

                // Only the first product returned for the key is used;
                // cachedRecord holds it only until it is read below.
                cachedRecord = ((RecordSet) recordsetHolder.value)
                    .getRecord(0);

                record = cachedRecord;
                cachedRecord = null;
                prodId = record.getField("PROD_ID").getNumber();

                // Rows mapping to the same contract and product are merged. Two rows of one
                // contract with NEW_QTY 3 and 5 that resolve to the same replacement give one
                // record with NEW_QTY 8.
                index = newRecordset.locate(0, new String[] {
                    "PUC_NUM", "PROD_ID" }, new Object[] {
                    pucNum, prodId }, 0);

                if (index >= 0) {
                  newRecordset.getRecord(index)
                      .getField("NEW_QTY")
                      .setNumber(
                          newRecordset
                              .getRecord(index)
                              .getField(
                                  "NEW_QTY")
                              .getNumber().add(
                                  dsv
                                      .getBigDecimal("NEW_QTY")));
                } else {

                  // The first row for a key starts from the contract's line for that product, or
                  // from a newly priced line with QTY 0 when the contract has none.
                  record = loadProductRecord(pucNum, prodId,
                      false);

                  Record dum = newRecordset.append();

                  String replacedProdCode = dsv
                      .getString("PROD_CODE");

                  dum.copyFrom(record, null);

                  dum.getField("PUC_NUM").setString(pucNum);
                  dum.getField("NEW_QTY").setNumber(newQty);
                  // REMARKS records the replaced product code after the REPLACED_PROD_CODE text.
                  dum.getField("REMARKS")
                      .setString(
                          bundle
                              .getString("REPLACED_PROD_CODE")
                              + replacedProdCode);

                  dum.post();
                }

                dsv.next();
              } // end while

            }

            // Every row with a contracted QTY gets NEW_QTY 0, so the quantity leaves the original
            // products before the merged records are written back.
            sourceDataSet.first();

            while (sourceDataSet.inBounds()) {

              if (sourceDataSet.isNull("QTY")
                  || BigDecimal.ZERO.compareTo(sourceDataSet
                      .getBigDecimal("QTY")) == 0) {
                sourceDataSet.next();
                continue;
              }

              sourceDataSet.setBigDecimal("NEW_QTY",
                  BigDecimal.ZERO);
              sourceDataSet.next();
            }

            int row = -1;

            // Each merged record updates the row with the same PUC_NUM and PROD_ID, or is appended
            // as a new row.
            for (int i = 0; i < newRecordset.recordCount(); i++) {

              final String pucNum = newRecordset.getRecord(i)
                  .getField("PUC_NUM").getString();
              final BigDecimal prodId = newRecordset
                  .getRecord(i).getField("PROD_ID")
                  .getNumber();
              final BigDecimal adjustedQty = newRecordset
                  .getRecord(i).getField("NEW_QTY")
                  .getNumber();

              boolean test = false;

              DataRow dataRow = new DataRow(
                  sourceDataSet, new String[] { "PUC_NUM",
                      "PROD_ID" });
              dataRow.setString("PUC_NUM", pucNum);
              dataRow.setBigDecimal("PROD_ID", prodId);
              test = sourceDataSet.locate(dataRow, 32);

              if (test) {
                sourceDataSet.setBigDecimal("NEW_QTY",
                    adjustedQty);
              } else {

                // Update and insert are enabled just for the append. The previous flags are
                // restored in finally, even when loading the row fails.
                boolean flag = sourceDataSet.isEnableUpdate();
                boolean flag2 = sourceDataSet.isEnableInsert();
                sourceDataSet.setEnableUpdate(true);
                sourceDataSet.setEnableInsert(true);

                try {
                  sourceDataSet.last();
                  sourceDataSet.insertRow(false);
                  DataSetHelper.loadRowFromRecord(
                      sourceDataSet,
                      newRecordset.getRecord(i), true);

                } finally {
                  sourceDataSet.setEnableUpdate(flag);
                  sourceDataSet.setEnableInsert(flag2);
                }
              }

            }

          } else {
            // Box mode: rows are grouped by contract, class, colour, edition and EGN_STR, summing
            // NEW_BOX.
            RecordFormat format = new RecordFormat("@");
            DataSetHelper.saveMetaToRecordFormat(adjustTdDataSet,
                format);
            RecordSet newRecordset = new RecordSet(format);

            {
              // Server stub used to split each EGN_STR into its per-spec entries.
              EigenString eigenString = new RMIProxy(
                  Consumer.getDefaultConsumer().getSession())
                  .newStub(EigenString.class);

              // Reused for every row: slots 0, 1 and 3 hold class code, colour and edition, and
              // slot 2 takes each spec value in turn.
              final Object[] prodFilter = new Object[4];

              DataSetView dsv = adjustTdDataSet
                  .cloneDataSetView();
              dsv.first();
              int index = -1;
              while (dsv.inBounds()) {

                final String pucNum = dsv.getString("PUC_NUM");
                final String egnStr = dsv.getString("EGN_STR");
                final BigDecimal satId = dsv
                    .getBigDecimal("SAT_ID");
                final String satNum = dsv.getString("SAT_NUM");
                final BigDecimal unitQty = dsv
                    .getBigDecimal("UNIT_QTY");
                final BigDecimal newBox = dsv
                    .getBigDecimal("NEW_BOX");

                prodClsCode = rplProdClsCode.length() == 0 ? dsv
                    .getString("PROD_CLS_CODE") : rplProdClsCode;

                colorId = rplColorId == null ? dsv
                    .getBigDecimal("COLOR_ID") : rplColorId;

                edition = rplEdition.length() == 0 ? dsv
                    .getString("EDITION") : rplEdition;

                Record record;
                BigDecimal prodClassId;
                // Unlike plain mode, box rows are not skipped for a zero quantity. The class is
                // fetched by code to get its id for the grouping key.
                recordsetHolder.value = new TransientRecordSet[] {
                    new TransientRecordSet(), null };

                try {
                  if (!ProductClassHelper.get(prodClsCode,
                      false, PurchaseContractBatchAdjustFrame.this,
                      recordsetHolder,
                      errorMessageHolder))
                    throw new Exception(
                        (String) errorMessageHolder.value);
                } catch (Exception ex) {
                  throw new DataSetException(ex.getMessage());
                }
                record = ((RecordSet[]) recordsetHolder.value)[0]
                    .getRecord(0);
                prodClassId = record
                    .getField("PROD_CLS_ID")
                    .getNumber();
                String productClassCode = dsv
                    .getString("PROD_CLS_CODE");

                // The grouping key includes EGN_STR, so rows of the same class and colour but with
                // different spec mixes stay separate.
                index = newRecordset.locate(0, new String[] {
                    "PUC_NUM", "PROD_CLS_ID", "COLOR_ID",
                    "EDITION", "EGN_STR" }, new Object[] {
                    pucNum, prodClassId, colorId, edition,
                    egnStr }, 0);

                if (index >= 0) {

                  newRecordset
                      .getRecord(index)
                      .getField("NEW_BOX")
                      .setNumber(
                          newRecordset
                              .getRecord(index)
                              .getField(
                                  "NEW_BOX")
                              .getNumber()
                              .add(
                                  dsv
                                      .getBigDecimal("NEW_BOX")));
                } else {

                  // Base record: the contract's line for this class, colour and edition, or a
                  // newly priced line with BOX 0.
                  record = loadColorRecord(pucNum,
                      prodClassId, colorId, edition);

                  if (satNum != null && satNum.length() > 0) {
                    SatHelper.getBySatNumber(record
                        .getField("SPEC_GRP_ID")
                        .getString(), satNum);
                  }

                  // The first value of each parsed entry is placed in the spec slot of the product
                  // key. Every entry must resolve to an existing product, and the first that does
                  // not aborts the replace with the helper's message.
                  final BigDecimal[][] specQty = eigenString
                      .parse(egnStr);

                  prodFilter[0] = prodClsCode;
                  prodFilter[1] = colorId;
                  prodFilter[3] = edition;

                  try {
                    for (int i = 0; i < specQty.length; i++) {
                      prodFilter[2] = specQty[i][0];
                      recordsetHolder.value = new TransientRecordSet();
                      if (!ProductHelper
                          .getByNumber(
                              prodFilter,
                              false,
                              null,
                              null,
                              errorMessageHolder))
                        throw new Exception(
                            (String) errorMessageHolder.value);
                    }
                  } catch (Exception e) {
                    throw new DataSetException(e
                        .getMessage());
                  }

                  // The new record takes the row's contract, spec mix, SAT id and number, unit
                  // quantity and new box count. It also gets the chosen colour with its code, and
                  // REMARKS naming the replaced class code.
                  final Record dum = newRecordset.append();

                  dum.copyFrom(record, null);

                  dum.getField("PUC_NUM").setString(pucNum);
                  dum.getField("EGN_STR").setString(egnStr);
                  dum.getField("COLOR_ID").setNumber(colorId);
                  dum.getField("COLOR_CODE")
                      .setString(
                          ColorHelper
                              .getByColorId(
                                  colorId)
                              .getField(
                                  "COLOR_CODE")
                              .getString());
                  dum.getField("EDITION").setString(edition);
                  dum.getField("SAT_ID").setNumber(satId);
                  dum.getField("SAT_NUM").setString(satNum);
                  dum.getField("UNIT_QTY")
                      .setNumber(unitQty);
                  dum.getField("NEW_BOX").setNumber(newBox);

                  dum.getField("REMARKS")
                      .setString(
                          bundle
                              .getString("REPLACED_PROD_CODE")
                              + productClassCode);

                  // Spreads EGN_STR into the record's per-spec QTY fields.
                  SpecHelper.fillInEigenString(egnStr, dum,
                      "QTY", true);

                  dum.post();
                }

                dsv.next();
              } // end while

            }

            // Every per-spec NEW_QTY$ column and NEW_BOX is zeroed on every box row before the
            // merged records are written back.
            adjustTdDataSet.first();

            while (adjustTdDataSet.inBounds()) {
              for (int i = 0; i < adjustTdDataSet.columnCount(); i++) {
                String columnName = adjustTdDataSet.getColumn(
                    i).getColumnName();
                if (!columnName.startsWith("NEW_QTY$"))
                  continue;
                adjustTdDataSet.setBigDecimal(columnName,
                    BigDecimal.ZERO);
              }
              adjustTdDataSet.setBigDecimal("NEW_BOX",
                  BigDecimal.ZERO);

              adjustTdDataSet.next();
            }

            int row = -1;

            for (int i = 0; i < newRecordset.recordCount(); i++) {

              final String pucNum = newRecordset.getRecord(i)
                  .getField("PUC_NUM").getString();
              final BigDecimal prodClsId = newRecordset
                  .getRecord(i).getField("PROD_CLS_ID")
                  .getNumber();
              final BigDecimal prodColor = newRecordset
                  .getRecord(i).getField("COLOR_ID")
                  .getNumber();
              final String prodEdition = newRecordset
                  .getRecord(i).getField("EDITION")
                  .getString();
              final String egnStr = newRecordset.getRecord(i)
                  .getField("EGN_STR").getString();
              final BigDecimal newBox = newRecordset
                  .getRecord(i).getField("NEW_BOX")
                  .getNumber();


              boolean test = false;

              DataRow dataRow = new DataRow(
                  adjustTdDataSet, new String[] { "PUC_NUM",
                      "PROD_CLS_ID", "COLOR_ID",
                      "EDITION", "EGN_STR" });
              dataRow.setString("PUC_NUM", pucNum);
              dataRow.setBigDecimal("PROD_CLS_ID", prodClsId);
              dataRow.setBigDecimal("COLOR_ID", prodColor);
              dataRow.setString("EDITION", prodEdition);
              dataRow.setString("EGN_STR", egnStr);
              test = adjustTdDataSet.locate(dataRow, 32);

              // A matching row gets the summed NEW_BOX. Otherwise a row is appended; if loading it
              // fails, the half-built row is deleted before the error is rethrown.
              if (test) {
                adjustTdDataSet.setBigDecimal("NEW_BOX",
                    newBox);
              } else {
                int columnToHilite = 0;

                boolean flag = adjustTdDataSet.isEnableUpdate();
                adjustTdDataSet.setEnableUpdate(true);

                try {
                  adjustTdDataSet.last();
                  adjustTdDataSet.insertRow(false);
                  DataSetHelper.loadRowFromRecord(
                      adjustTdDataSet,
                      newRecordset.getRecord(i), true);
									
                } catch (Exception e) {
                  adjustTdDataSet.deleteRow();
                  throw new Exception(e.getMessage());
                } finally {
                  adjustTdDataSet.setEnableUpdate(flag);
                }
              }

            }

          }

          // This action sets no hook, so button states are refreshed at the end of work() itself.
          refreshButtonStates();

          return null;
        }

      });

      wireWorker.start();
    }
  }

  /**
   * dataSetboxCheckBox is sourceReplaceCheckBox and buttonPanel is replacePanel, so checking the
   * box shows the replace panel and unchecking it hides the panel.
   */
  private class SourceReplaceCheckItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent event) {
      buttonPanel.setVisible(dataSetboxCheckBox.isSelected());
    }
  }
  /**
   * Keys of the last new line priced by loadProductRecord: lastBox holds the vendor id, lastPrice
   * the class id, lastQty the sale org id, lastVal the warehouse id, lastProdCode the CM/SP/FT
   * code and lastPscType the PSC type. Each price is fetched again only when the keys it depends
   * on change.
   */
  private BigDecimal lastBox = null;
  private BigDecimal lastQty = null;
  private BigDecimal lastVal = null;
  private String lastPscType = null;
  private String lastProdCode = null;
  private BigDecimal lastPrice = null;

  /**
   * Cached purchase price, return rate and retail price for those keys. cachedRate and
   * currentPrice keep the values of an earlier call while their own keys are unchanged.
   */
  private PriceValue cachedPrice = null;
  private BigDecimal cachedRate = null;
  private PriceValue currentPrice = null;
  /**
   * Each toolbar's parent as laid out at construction. A toolbar with a different parent at close
   * time has been dragged into a window of its own, which internalFrameClosed disposes.
   */
  private HashMap<JToolBar, Container> toolBarParents = new HashMap<JToolBar, Container>();

  /**
   * Results of the contract get call, keyed by contract number. Element 0 holds the header record,
   * element 1 the lines searched by product or class id, and element 2 the lines searched by
   * class, colour and edition.
   */
  private HashMap<String, RecordSet[]> contractCache =
    new HashMap<String, RecordSet[]>();

  /**
   * From DOC_BXI_UNIT_VISIBLE for PUC. When false, the BXI unit code and name columns are hidden
   * in both box views.
   */
  private boolean bxiUnitVisible = false;

  /**
   * Read once when the frame is constructed. It is the unit in every contract key and contract
   * filter.
   */
  private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
      .getEnv("OWNER_ID");

  /**
   * Keeps NEW_VAL in step with NEW_QTY on plain source rows, and fills missing prices from the
   * contract.
   */
  private class SourceDtlDataSetNewQtyColumnChangeListener extends ColumnChangeAdapter {

    public void validate(DataSet dataSet, Column column, Variant newValue) throws
        Exception, DataSetException {
      if (suppressEvents) {
        return;
      }
      // A cleared NEW_QTY skips pricing and NEW_VAL here; the changed callback then sets NEW_VAL
      // to null.
      if (newValue.getBigDecimal() != null) {

        // A row without UNIT_PRICE is priced from the contract line for the row's product.
        if (dataSet.isNull("UNIT_PRICE")) {
            // Load the contract line price information
            Record productRecord = loadProductRecord(dataSet.getString("PUC_NUM"),
                      dataSet.getBigDecimal("PROD_ID"), false);

            // Fill in the price information
            dataSet.setBigDecimal(
                "UNIT_PRICE", productRecord.getField("UNIT_PRICE").getNumber());
            dataSet.setBigDecimal(
                "DISC_RATE", productRecord.getField("DISC_RATE").getNumber());
            dataSet.setBigDecimal(
                "FNL_PRICE", productRecord.getField("FNL_PRICE").getNumber());
            dataSet.setBigDecimal(
                "TAX_RATE", productRecord.getField("TAX_RATE").getNumber());
            // MK_UNIT_PRICE is set only when the contract line has one; a missing RTNA_RATE
            // becomes 1.
            if (!productRecord.getField("MK_UNIT_PRICE").isNull()) {
              dataSet.setBigDecimal(
                  "MK_UNIT_PRICE",
                  productRecord.getField("MK_UNIT_PRICE").getNumber());
            }
            if (!productRecord.getField("RTNA_RATE").isNull()) {
              dataSet.setBigDecimal(
                  "RTNA_RATE",
                  productRecord.getField("RTNA_RATE").getNumber());
            } else {
              dataSet.setBigDecimal("RTNA_RATE", BigDecimal.ONE);
            }
          }
        // NEW_VAL is the new quantity times FNL_PRICE: 4 × 12.50 gives 50.00.
        dataSet.setBigDecimal("NEW_VAL",
                                          newValue.getBigDecimal().multiply(
              dataSet.getBigDecimal("FNL_PRICE")));
        }
    }

    /**
     * After the value is stored, recalcNewValue recomputes NEW_VAL; it acts only on NEW_QTY or
     * FNL_PRICE changes.
     */
    public void changed(DataSet dataSet, Column sourceColumn, Variant fromValue) {
      recalcNewValue(sourceColumn);
    }
  }

  /**
   * Product dialog for a result line's PROD_CODE. The first pick is kept in productRecord, so the
   * validator reuses it.
   */
  private class ResultDtlDataSetProdCodeColumnCustomEditListener
      implements ColumnCustomEditListener {

    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet selectedRecordSet = ProductSelectDialog.select(
          PurchaseContractBatchAdjustFrame.this,
          null,
          false,
          false);
      if (selectedRecordSet != null) {
        productRecord = selectedRecordSet.getRecord(0);
        Variant item = new Variant(Variant.STRING);
        item.setString(productRecord.getField("PROD_CODE").getString());
        return item;
      } else {
        return null;
      }
    }
  }

  /**
   * Moves the difference between the new and current quantities of every source row into the
   * result set, then empties the source set.
   */
  private class SourceApplyButtonAction
      extends AbstractAction {

    public SourceApplyButtonAction() {
      super(DataModel.getDefault().getCaption("ADJUST"), null);

      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
                                           .getResource(
            "com/jalratro/workbench/resources/buttons/adjust.png")));
        putValue(SHORT_DESCRIPTION,
                 DataModel.getDefault().getCaption("ADJUST"));
      }
    }

    public void actionPerformed(ActionEvent e) {
       // Box mode walks adjustTdDataSet from its first row, calling mergeAdjustments once per row
       // and stepping with next().
       if (bxiCheckBox.isSelected()) {
         // With suppressEvents on, the result set's validators and edit listeners return at once,
         // so copied rows are not checked by validateRow.
         suppressEvents=true;
         try{
            adjustTdDataSet.first();
         for (int jk = 0; jk < adjustTdDataSet.getRowCount(); jk++) {
                   mergeAdjustments(adjustTdDataSet,bxiResultTdDataSet);
             adjustTdDataSet.next();
         }
           adjustTdDataSet.empty();
         } finally
         {
           suppressEvents=false;
         }
       }else{
         suppressEvents = true;
         try {
           // Plain mode visits each source row by index; mergeAdjustments reads the current row.
           for (int i = 0; i < sourceDataSet.getRowCount(); i++) {
             sourceDataSet.goToRow(i);
             mergeAdjustments(sourceDataSet, resultDataSet);
           }
           sourceDataSet.empty();
         }
         finally {
           suppressEvents = false;
         }
       }
       // Totals and buttons are refreshed once, after suppressEvents is off; refreshTotals returns
       // at once while the flag is on.
       refreshTotals();
       refreshButtonStates();
   }
}

  /**
   * Sets the new quantity, or new box count, of the selected source rows to zero, keeping the rows
   * themselves.
   */
  private class SourceDiscardButtonAction
      extends AbstractAction {

    public SourceDiscardButtonAction() {
      super(DataModel.getDefault().getCaption("DISCLAIM"), null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
                                           .getResource(
            "com/jalratro/workbench/resources/buttons/complete.png")));
        putValue(SHORT_DESCRIPTION,
                 DataModel.getDefault().getCaption("DISCLAIM"));
      }
    }

    public void actionPerformed(ActionEvent e) {
      if (!wireWorker.isIdle()) {
        return;
      }
       DataSet sds = null;
       // With no table binding, the set is chosen by mode: adjustTdDataSet in box mode,
       // spreadDataSet in spread mode, else sourceDataSet.
       if(sourceTable.getDataSet()== null){
            if(bxiCheckBox.isSelected())
             sds = adjustTdDataSet;
           else if(bxiSubCheckBox2.isSelected())
             sds = spreadDataSet;
           else
             sds = sourceDataSet;
       }else{
         sds = sourceTable.getDataSet();
       }
      if (!sds.isOpen() || (sds.isEmpty() && !sds.isEditingNewRow())) {
        return;
      }
      // Selected indexes are turned into internal row ids first, so each later move reaches the
      // row that was selected.
      if (sourceTable.getSelectedRowCount() > 1) {
        int[] rowNumbers = sourceTable.getSelectedRows();
        long[] internalRows = new long[rowNumbers.length];
        for (int k = 0; k < rowNumbers.length; ++k) {
          sds.goToRow(rowNumbers[k]);
          internalRows[k] = sds.getInternalRow();
        }

        for (long k : internalRows) {
          sds.goToInternalRow(k);
          // Box mode zeroes NEW_BOX, spread mode zeroes each non-null NEW_QTY$ column, and plain
          // mode zeroes NEW_QTY. Each row is posted before moving on.
          if(bxiCheckBox.isSelected())
           sds.setBigDecimal("NEW_BOX", BigDecimal.ZERO);
           else if(bxiSubCheckBox2.isSelected()){
             for(int si=0;si<sds.columnCount();si++){
               String colName = sds.getColumn(si).getColumnName();
               if(colName.startsWith("NEW_QTY$")){
                 if(!sds.isNull(colName)){
                       sds.setBigDecimal(colName, BigDecimal.ZERO);
                 }
               }
             }
           }else{
          sds.setBigDecimal("NEW_QTY", BigDecimal.ZERO);
          }
          sds.post();
        }

      }
      else {
          if(bxiCheckBox.isSelected())
           sds.setBigDecimal("NEW_BOX", BigDecimal.ZERO);
          else if(bxiSubCheckBox2.isSelected()){
            for(int i=0;i<sds.columnCount();i++){
              String colName = sds.getColumn(i).getColumnName();
              if(colName.startsWith("NEW_QTY$")){
                if(!sds.isNull(colName)){
                      sds.setBigDecimal(colName, BigDecimal.ZERO);
                }
              }
            }
          }else{
                sds.setBigDecimal("NEW_QTY", BigDecimal.ZERO);
          }
          sds.post();
      }
    }
  }

  /**
   * As each box source row loads, COLOR_CODE is resolved from COLOR_ID and left unset if that
   * fails. The per-spec QTY columns are then filled from EGN_STR.
   */
  private class SourceBxiTdDataSetLoadRowListener implements LoadRowListener {

    public void loadRow(int _row, ReadWriteRow rowToLoad) {
      try {
        rowToLoad.setString("COLOR_CODE",ColorHelper.getByColorId(rowToLoad.getBigDecimal("COLOR_ID")).getField("COLOR_CODE").getString());
      }catch (Exception e){

      }
      SpecHelper.fillInEigenString(rowToLoad.getString("EGN_STR"),
            rowToLoad, "QTY", true);
    }

  }

  /**
   * Resolves the product of a spread result row when its key columns change, writing PROD_ID and
   * PROD_CODE to the underlying set. A row missing its class code or spec number gets PROD_CODE
   * set to null instead.
   */
  private class ResultTdDataSetKeysValidateListener implements
      TdKeysValidateListener {

    public void validate(TdDataSet tds, ReadWriteRow rowToAdd) {
      if (rowToAdd.getString("PROD_CLS_CODE").length() == 0 ||
            rowToAdd.getString("SPEC_NUM").length() == 0) {
        tds.getDataSet().setAssignedNull("PROD_CODE");
        return;
      }

      VariantHolder vh = new VariantHolder();
      vh.value = new TransientRecordSet();
      VariantHolder vhe = new VariantHolder();

      // The product key is class code, colour code, spec number prefixed with #, and edition; spec
      // number 3 becomes #3.
      Object[] p = new Object[] {
          rowToAdd.getString("PROD_CLS_CODE"),
          rowToAdd.getString("COLOR_CODE"),
          "#" + rowToAdd.getString("SPEC_NUM"),
          rowToAdd.getString("EDITION")};
      try {
        if (!ProductHelper.getByNumber(p, false, null, vh, vhe)) {
          throw new Exception( (String) vhe.value);
        }
        // productRecord is set while PROD_CODE is written, so a PROD_CODE validator on the
        // underlying set can reuse the record. It is cleared in finally.
        productRecord = ( (RecordSet) vh.value).getRecord(0);

        tds.getDataSet().setBigDecimal("PROD_ID",
                                       productRecord.getField("PROD_ID").getNumber());
        tds.getDataSet().setString("PROD_CODE",
                                   productRecord.getField("PROD_CODE").getString());
      }
      catch (Exception ex) {
        // Any failure, including a helper message, is rethrown as DataSetException.
        throw new DataSetException(ex.getMessage());
      }
      finally {
        productRecord = null;
      }
    }
  }

  /**
   * Contract picker for PUC_NUM. It lists the owner's contracts that are effective, at progress
   * CK, not suspended or cancelled, with IS_PU_ITMD and IS_SL_ITMD false, and whose BXI_ENABLED
   * matches the current mode.
   */
  private class ResultDtlDataSetPucNumColumnCustomEditListener
      implements ColumnCustomEditListener {

    public Variant customEdit(DataSet dataSet, Column column) {
      ConditionTree conditionTree = new ConditionTree();
      conditionTree.setRoot(new ConditionJointNode("AND"));

      ConditionLeafNode clnUnitId = new ConditionLeafNode("UNIT_ID",
          1, "=");
      clnUnitId.setNumber(ownerId);
      conditionTree.addChildLast(conditionTree.getRoot(), clnUnitId);

      ConditionLeafNode clnEffective = new ConditionLeafNode("EFFECTIVE",
          22, "=");
      clnEffective.setString("T");
      conditionTree.addChildLast(conditionTree.getRoot(), clnEffective);

      ConditionLeafNode clnProgress = new ConditionLeafNode("PROGRESS",
          22, "=");
      clnProgress.setString("CK");
      conditionTree.addChildLast(conditionTree.getRoot(), clnProgress);

      ConditionLeafNode clnSuspended = new ConditionLeafNode("SUSPENDED",
          22, "=");
      clnSuspended.setString("F");
      conditionTree.addChildLast(conditionTree.getRoot(), clnSuspended);

      ConditionLeafNode clnCancelled = new ConditionLeafNode("CANCELLED",
          22, "=");
      clnCancelled.setString("F");
      conditionTree.addChildLast(conditionTree.getRoot(), clnCancelled);

      ConditionLeafNode clnIsInspect = new ConditionLeafNode("IS_PU_ITMD",
          22, "=");
      clnIsInspect.setString("F");
      conditionTree.addChildLast(conditionTree.getRoot(), clnIsInspect);

      ConditionLeafNode clnIsVerify = new ConditionLeafNode("IS_SL_ITMD",
          22, "=");
      clnIsVerify.setString("F");
      conditionTree.addChildLast(conditionTree.getRoot(), clnIsVerify);
      // Only contracts whose box mode matches the current selection
      ConditionLeafNode clnBxi = new ConditionLeafNode("BXI_ENABLED",
          22, "=");
      clnBxi.setString(BoolStr.getString(bxiCheckBox.isSelected()));
      conditionTree.addChildLast(conditionTree.getRoot(), clnBxi);

      // A new PurchaseContractFrame is used for its select dialog. The first chosen contract is
      // kept in contractRecord, so the validator skips its lookup.
      RecordSet selectedRecordSet = new PurchaseContractFrame().select(
          PurchaseContractBatchAdjustFrame.this, conditionTree, false);
      if (selectedRecordSet != null) {
        contractRecord = selectedRecordSet.getRecord(0);
        Variant item = new Variant(Variant.STRING);
        item.setString(contractRecord.getField("PUC_NUM").getString());
        return item;
      }
      else {
        return null;
      }
    }
  }

  /**
   * Validates PUC_NUM on result lines, both directly and through the box result delegate.
   */
  private class ResultDtlDataSetPucNumColumnChangeListener
          extends ColumnChangeAdapter {

    public void validate(DataSet dataSet, Column column, Variant newValue) throws
        Exception {
      if (suppressEvents) {
        return;
      }

      // The trimmed number is the cache key; a blank entry is stored as null.
      String pucNum = newValue.getString().trim();
      if (pucNum.length() == 0) {
        dataSet.setAssignedNull("PUC_NUM");
      }
      else if (contractRecord == null ||
               !contractRecord.getField("PUC_NUM").getString().equals(newValue.
          getString())) {
        // A contract found in the cache is reused without another server call or state check;
        // contracts fetched below enter the cache only after passing those checks.
        RecordSet[] rss = contractCache.get(pucNum);
        if (rss != null) {
          contractRecord = rss[0].getRecord(0);

        }
        else {
          PurchaseContract purchaseContract = new RMIProxy(Consumer.
              getDefaultConsumer().getSession()).newStub(PurchaseContract.class);
          VariantHolder presult = new VariantHolder();
          VariantHolder pexception = new VariantHolder();
          presult.value = new TransientRecordSet[] {
              new TransientRecordSet(), new TransientRecordSet(), new TransientRecordSet(),
              null};
          Object[] pucKey = new Object[] {
              ownerId,
              pucNum};
          // A fetched contract must be in the same state as the picker filter, including the
          // current box mode. A mismatch clears contractRecord and rejects the number.
          try {
            if (!purchaseContract.get(pucKey, presult, pexception)) {
              throw new Exception( (String) pexception.value);
            }
            contractRecord = ( (RecordSet[])presult.value)[0].getRecord(0);
            // 类型/状态检查
            if (!contractRecord.getField("EFFECTIVE").getString().equals("T") ||
                !contractRecord.getField("PROGRESS").getString().equals("CK") ||
                !contractRecord.getField("SUSPENDED").getString().equals("F") ||
                !contractRecord.getField("CANCELLED").getString().equals("F") ||
                !contractRecord.getField("IS_PU_ITMD").getString().equals("F") ||
                !contractRecord.getField("IS_SL_ITMD").getString().equals("F")||
                !contractRecord.getField("BXI_ENABLED").getString().equals(BoolStr.getString(bxiCheckBox.isSelected()))
                   ) {
              contractRecord = null;
              throw new Exception(MessageFormat.format(DataModel.getDefault().
                  getSentence("MSG_OBJECT_IS_NOT_VALID"),
                  DataModel.getDefault().getCaption("PUC"), newValue.toString()));
            }
            else {
              // 添加至缓存
              contractCache.put(pucNum, (RecordSet[])presult.value);
            }
          }
          catch (Exception ex) {
            // Every failure is reported against this column as a DataAwareException with code
            // 1004.
            throw new DataAwareException(1004,
                                         ex.getMessage(), column);
          }
        }
      }
    }
  }

  /**
   * Rounds QTY to the product's QTY_DIGIT places, half up: with 0 digits 2.5 becomes 3, and with 2
   * digits 1.005 becomes 1.01.
   */
  private class ResultDtlDataSetQtyColumnChangeListener
          extends ColumnChangeAdapter {

    public void validate(DataSet dataSet, Column column, Variant newValue) {
      if (!newValue.isNull()) {
        newValue.setBigDecimal(newValue.getBigDecimal().setScale(
            dataSet.getBigDecimal("QTY_DIGIT").intValue(), BigDecimal.ROUND_HALF_UP));
      }
    }

    /**
     * VAL is recomputed and the row posted after each QTY change.
     */
    public void changed(DataSet dataSet, Column sourceColumn, Variant fromValue) {
      recalcValue(sourceColumn);
    }
  }

  /**
   * Switches the result table between resultDataSet and the spread view resultSpreadDataSet.
   * Pending edits are posted first, and the checkbox is flipped back when posting fails.
   */
  private class ResultSpreadedCheckItemListener implements ItemListener {
          public void itemStateChanged(ItemEvent ie) {
            try{
              resultTable.getDataSet().post();
             }catch (DataSetException ex) {
                     resultSpreadedCheckBox.setSelected(!resultSpreadedCheckBox.isSelected());
                     if (DataSetException.getExceptionListeners() != null) {
                       DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(resultDataSet, resultTable, ex));
                       return;
                     }
                     throw ex;
                   }
               if(resultSpreadedCheckBox.isSelected()){
                 resultSpreadDataSet.setDataSet(resultDataSet);
                 resultTable.setDataSet(resultSpreadDataSet);
               }else{
                 resultSpreadDataSet.setDataSet(null);
                 resultTable.setDataSet(resultDataSet);
               }
              resultTable.getDataSet().goToRow(resultTable.getDataSet().getRow());
            refreshButtonStates();
          }
  }

  /**
   * Shows or hides the shield panel under the result table. The rows are filtered by the
   * constructor's filter listener while this box is checked.
   */
  private class ResultShieldCheckItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent ie) {
      if (resultShieldCheckBox.isSelected()) {
        resultFilterPanel.setVisible(true);
      } else {
        resultFilterPanel.setVisible(false);
      }
    }
  }

  // Finds the contract's product line (by class or by product); builds a
  // priced blank line when the contract has none.
  private Record loadProductRecord(String billId, BigDecimal prodId,
      boolean isClass) throws Exception {
    RecordSet pdRecord, rtnRecord, pcRecord;
    // A cached contract is searched first; otherwise the contract is fetched and cached below.
    RecordSet[] resultSets = contractCache.get(billId);
    Record resultRecord = null;
    if (resultSets != null) {
      pdRecord = resultSets[1];
      // Element 1 lines are matched by PROD_CLS_ID when isClass is true, else by PROD_ID, using
      // compareTo, so 5 and 5.00 match. The match is cloned, so callers can change it without
      // touching the cache.
      for (int i = 0; i < pdRecord.recordCount(); i++) {
        BigDecimal tempId, sId;
        if (isClass) {
          tempId = pdRecord.getRecord(i).getField("PROD_CLS_ID")
              .getNumber();
        } else {
          tempId = pdRecord.getRecord(i).getField("PROD_ID")
              .getNumber();
        }
        sId = prodId;
        if (tempId.compareTo(sId) == 0) {
          resultRecord = (Record) pdRecord.getRecord(i).clone();
          break;
        }
      }
    } else {
      try {
        PurchaseContract purchaseContract = new RMIProxy(
            Consumer.getDefaultConsumer().getSession())
            .newStub(PurchaseContract.class);
        VariantHolder getResultSetsH = new VariantHolder();
        VariantHolder getExceptionH = new VariantHolder();
        // Six slots are passed, and slots 0 to 3 hold empty record sets for the call to fill.
        getResultSetsH.value = new TransientRecordSet[] {
            new TransientRecordSet(), new TransientRecordSet(),
            new TransientRecordSet(), new TransientRecordSet(),
            null, null, };
        if (purchaseContract.get(new Object[] { ownerId, billId },
            getResultSetsH, getExceptionH)) {
          resultSets = (RecordSet[]) getResultSetsH.value;
          contractCache.put(billId, resultSets);
          pdRecord = resultSets[1];
          for (int i = 0; i < pdRecord.recordCount(); i++) {
            BigDecimal tempId, sId;
            if (isClass) {
              tempId = pdRecord.getRecord(i)
                  .getField("PROD_CLS_ID").getNumber();
            } else {
              tempId = pdRecord.getRecord(i)
                  .getField("PROD_ID").getNumber();
            }
            sId = prodId;
            if (tempId.compareTo(sId) == 0) {
              resultRecord = (Record) pdRecord.getRecord(i)
                  .clone();
              break;
            }
          }
        } else {
          throw new Exception((String) getExceptionH.value);
        }
      } catch (Exception e) {
        throw e;
      }
    }
    // No contract line matches. A new line is built in the format of the contract's first element
    // 1 line, so the contract must have at least one such line.
    if (resultRecord == null) {
      resultSets = contractCache.get(billId);
      pdRecord = resultSets[0];
      Record pdBillRecord = pdRecord.getRecord(0);
      rtnRecord = resultSets[1];
      RecordFormat pdForamt = (RecordFormat) rtnRecord.getRecord(0)
          .getFormat().clone();
      resultRecord = new Record(pdForamt);
      BigDecimal vendId = pdBillRecord.getField("VENDER_ID")
          .getNumber();
      // Pricing code: CM when the contract has IS_CMS, else SP when it has IS_SPOT, else FT.
      // IS_CMS wins when both are set.
      String prodCode = BoolStr.getBoolean(pdBillRecord.getField(
          "IS_CMS").getString()) ? "CM" : BoolStr
          .getBoolean(pdBillRecord.getField("IS_SPOT").getString()) ? "SP"
          : "FT";
      String pscType = pdBillRecord.getField("PSC_TYPE").getString();
      VariantHolder getRateAndTaxRateH = new VariantHolder();
      PurchasePrice purchasePrice;
      VariantHolder getPriceH = new VariantHolder();
      VariantHolder getRateH = new VariantHolder();
      PsRtRate psRtRate;
      // The base record comes from the product class or from the product. Either way prodId is
      // replaced by the class id, so every price below is looked up per class.
      if (isClass) {
        ProductClass productClass = new RMIProxy(
            Consumer.getDefaultConsumer().getSession())
            .newStub(ProductClass.class);
        VariantHolder getProductClassH = new VariantHolder();

        getProductClassH.value = new TransientRecordSet[] {
            new TransientRecordSet(), new TransientRecordSet(),
            null, null, };
        if (productClass.get(prodId, getProductClassH,
            getRateAndTaxRateH)) {
          resultSets = (RecordSet[]) getProductClassH.value;
          pcRecord = resultSets[0];
          Record ProdClassRecord = pcRecord.getRecord(0);
          prodId = ProdClassRecord.getField("PROD_CLS_ID")
              .getNumber();
          resultRecord.copyFrom(ProdClassRecord, null);
        } else {
          throw new Exception((String) getRateAndTaxRateH.value);
        }
      } else {
        Product product = new RMIProxy(Consumer
            .getDefaultConsumer().getSession())
            .newStub(Product.class);
        VariantHolder getProductH = new VariantHolder();

        getProductH.value = new TransientRecordSet();
        if (product.get(prodId, getProductH, getRateAndTaxRateH)) {
          pcRecord = (RecordSet) getProductH.value;

          prodId = pcRecord.getRecord(0)
              .getField("PROD_CLS_ID").getNumber();
          resultRecord.copyFrom(pcRecord.getRecord(0),
              null);
        } else {
          throw new Exception((String) getRateAndTaxRateH.value);
        }
      }
      // The purchase price is fetched again only when vendor, pricing code, PSC type or class
      // differ from the last call, or when none is cached. BigDecimal.equals also compares scale,
      // so 5 and 5.00 count as different and cause an extra fetch.
      if (!vendId.equals(lastBox) || !prodCode.equals(lastProdCode)
          || !pscType.equals(lastPscType)
          || !prodId.equals(lastPrice) || cachedPrice == null) {
        purchasePrice = new RMIProxy(Consumer
            .getDefaultConsumer().getSession())
            .newStub(PurchasePrice.class);
        getPriceH.value = new PriceValue();
        if (!purchasePrice.get(null, vendId, prodCode, pscType, prodId,
            getPriceH, getRateAndTaxRateH)) {
          // When PURCHASE_PRICE_ABSENTABLE allows a missing price, it becomes unit and final price
          // 0, discount rate 1 and the DEFAULT_TAX_RATE value.
          if (!allowMissingPrice) {
            throw new Exception((String) getRateAndTaxRateH.value);
          }
          ((PriceValue) getPriceH.value).prodClsId = prodId;
          ((PriceValue) getPriceH.value).unitPrice = BigDecimal.ZERO;
          ((PriceValue) getPriceH.value).discountRate = BigDecimal.ONE;
          ((PriceValue) getPriceH.value).finalPrice = BigDecimal.ZERO;
          ((PriceValue) getPriceH.value).taxRate = defaultTaxRate;
        }
        cachedPrice = (PriceValue) getPriceH.value;
      }
      // The return rate depends only on vendor, PSC type and class; when those are unchanged, the
      // cachedRate of an earlier call is used.
      if (!vendId.equals(lastBox) || !pscType.equals(lastPscType)
          || !prodId.equals(lastPrice)) {
        psRtRate = new RMIProxy(Consumer
            .getDefaultConsumer().getSession())
            .newStub(PsRtRate.class);
        getRateH.value = null;
        if (psRtRate.getByVendee(null, vendId, pscType, prodId, getRateH,
            getRateAndTaxRateH)) {
          cachedRate = (BigDecimal) getRateH.value;
        } else {
          throw new Exception((String) getRateAndTaxRateH.value);
        }
      }
      BigDecimal saleOrgId, vWareId;
      // With PSC_RETAIL_PRICE_SOURCE set to R, the retail price is looked up for the vendor and
      // VDR_WAREH_ID. Otherwise it uses the contract's UNIT_ID and VDE_WAREH_ID. A missing
      // warehouse becomes Global.GLOBAL_ID.
      if (billType.equals("R")) {
        saleOrgId = vendId;
        vWareId = pdBillRecord.getField("VDR_WAREH_ID").isNull() ? Global.GLOBAL_ID
            : pdBillRecord.getField("VDR_WAREH_ID").getNumber();
      } else {
        saleOrgId = pdBillRecord.getField("UNIT_ID")
            .getNumber();
        vWareId = pdBillRecord.getField("VDE_WAREH_ID")
            .isNull() ? Global.GLOBAL_ID : pdBillRecord.getField(
            "VDE_WAREH_ID").getNumber();
      }
      if (!saleOrgId.equals(lastQty) || !vWareId.equals(lastVal)
          || !prodId.equals(lastPrice)) {
        RetailPrice retailPrice = new RMIProxy(Consumer
            .getDefaultConsumer().getSession()).newStub(RetailPrice.class);
        VariantHolder getRetailPriceH = new VariantHolder();
        // A failed retail lookup leaves currentPrice null, so MK_UNIT_PRICE stays unset.
        if (retailPrice.get(saleOrgId, vWareId, "PB", prodId, getRetailPriceH,
            getRateAndTaxRateH)) {
          currentPrice = (PriceValue) getRetailPriceH.value;
        } else {
          currentPrice = null;
        }
      }
      // The keys are stored only after every fetch succeeds; if one throws, the next call compares
      // against the older keys and fetches again.
      lastBox = vendId;
      lastPscType = pscType;
      lastProdCode = prodCode;
      lastPrice = prodId;
      lastQty = saleOrgId;
      lastVal = vWareId;
      // A null return rate is stored as 1.
      if ((cachedRate == null)) {
        resultRecord.getField("RTNA_RATE").setNumber(BigDecimal.ONE);
      } else {
        resultRecord.getField("RTNA_RATE").setNumber(cachedRate);
      }
      resultRecord.getField("UNIT_PRICE").setNumber(
          cachedPrice.unitPrice);
      resultRecord.getField("DISC_RATE").setNumber(
          cachedPrice.discountRate);
      resultRecord.getField("FNL_PRICE").setNumber(
          cachedPrice.finalPrice);
      resultRecord.getField("TAX_RATE").setNumber(cachedPrice.taxRate);
      if (currentPrice != null) {
        resultRecord.getField("MK_UNIT_PRICE").setNumber(
            currentPrice.finalPrice);
      }

      // The built line starts with QTY and VAL 0, as no quantity is contracted for it yet.
      resultRecord.getField("QTY").setNumber(
          BigDecimal.ZERO);
      resultRecord.getField(
          "VAL").setNumber(
          BigDecimal.ZERO);
    }
    return resultRecord;
  }

  // Finds the contract's line for a product class, colour and edition;
  // builds a priced blank line when the contract has none.
  private Record loadColorRecord(String billId, BigDecimal prodClsId,
      BigDecimal colorId, String edition) throws Exception {
    RecordSet pdRecord, rtnRecord, pcRecord;
    RecordSet[] resultSets;
    // A null colour is searched as Global.UNKNOWN_ID.
    if (colorId == null) {
      colorId = Global.UNKNOWN_ID;
    }
    resultSets = contractCache.get(billId);
    Record resultRecord = null;
    if (resultSets != null) {
      pcRecord = resultSets[2];
      // Element 2 lines match on class id and colour id by compareTo and on edition by equals; a
      // null edition never matches.
      for (int i = 0; i < pcRecord.recordCount(); i++) {
        BigDecimal tempId = pcRecord.getRecord(i)
            .getField("PROD_CLS_ID")
            .getNumber();
        BigDecimal tempColorId = pcRecord.getRecord(i)
            .getField("COLOR_ID")
            .getNumber();
        String tempEdition = pcRecord.getRecord(i)
            .getField("EDITION")
            .getString();
        BigDecimal sId = prodClsId;
        if ((tempId.compareTo(sId) == 0)
            && (tempColorId.compareTo(colorId) == 0)
            && tempEdition.equals(edition)) {
          resultRecord = (Record) pcRecord.getRecord(i).clone();
          break;
        }
      }
    } else {
      try {
        PurchaseContract purchaseContract = new RMIProxy(
            Consumer.getDefaultConsumer().getSession())
            .newStub(PurchaseContract.class);
        VariantHolder getResultSetsH = new VariantHolder();
        VariantHolder getExceptionH = new VariantHolder();
        getResultSetsH.value = new TransientRecordSet[] {
            new TransientRecordSet(), new TransientRecordSet(),
            new TransientRecordSet(), new TransientRecordSet(),
            null, null, };
        if (purchaseContract.get(new Object[] { ownerId, billId },
            getResultSetsH, getExceptionH)) {
          resultSets = (RecordSet[]) getResultSetsH.value;
          contractCache.put(billId, resultSets);
          pcRecord = resultSets[2];
          for (int i = 0; i < pcRecord.recordCount(); i++) {
            BigDecimal tempId = pcRecord
                .getRecord(i)
                .getField("PROD_CLS_ID")
                .getNumber();
            BigDecimal tempColorId = pcRecord
                .getRecord(i)
                .getField("COLOR_ID")
                .getNumber();
            String tempEdition = pcRecord.getRecord(i).getField(
                "EDITION")
                .getString();
            BigDecimal sId = prodClsId;
            if ((tempId.compareTo(sId) == 0)
                && (tempColorId.compareTo(colorId) == 0)
                && tempEdition.equals(edition)) {
              resultRecord = (Record) pcRecord.getRecord(i)
                  .clone();
              break;
            }
          }
        } else {
          throw new Exception((String) getExceptionH.value);
        }
      } catch (Exception e) {
        throw e;
      }
    }
    // No matching line: a new line is built in the format of the first element 2 line. Unlike
    // loadProductRecord, the class, prices and rates are fetched on every such call and nothing is
    // kept between calls.
    if (resultRecord == null) {
      resultSets = contractCache.get(billId);
      pdRecord = resultSets[0];
      Record pdBillRecord = pdRecord.getRecord(0);
      rtnRecord = resultSets[2];
      RecordFormat pdForamt = (RecordFormat) rtnRecord.getRecord(0)
          .getFormat().clone();
      resultRecord = new Record(pdForamt);
      BigDecimal vendId = pdBillRecord.getField("VENDER_ID")
          .getNumber();
      String prodCode = BoolStr.getBoolean(pdBillRecord.getField(
          "IS_CMS").getString()) ? "CM" : BoolStr
          .getBoolean(pdBillRecord.getField("IS_SPOT").getString()) ? "SP"
          : "FT";
      String pscType = pdBillRecord.getField("PSC_TYPE").getString();
      VariantHolder getRateAndTaxRateH = new VariantHolder();
      ProductClass productClass = new RMIProxy(
          Consumer.getDefaultConsumer().getSession())
          .newStub(ProductClass.class);
      VariantHolder getProductClassH = new VariantHolder();
      getProductClassH.value = new TransientRecordSet[] {
          new TransientRecordSet(), null, };
      // The class id is used as given, and the class record supplies the base values.
      if (productClass.get(prodClsId, getProductClassH,
          getRateAndTaxRateH)) {
        resultSets = (RecordSet[]) getProductClassH.value;
        pcRecord = resultSets[0];
        Record ProdClassRecord = pcRecord.getRecord(0);
        resultRecord.copyFrom(ProdClassRecord, null);
      } else {
        throw new Exception((String) getRateAndTaxRateH.value);
      }
      PurchasePrice purchasePrice = new RMIProxy(
          Consumer.getDefaultConsumer().getSession())
          .newStub(PurchasePrice.class);
      VariantHolder getPriceH = new VariantHolder();
      getPriceH.value = new PriceValue();
      // Applies the same missing-price rule as loadProductRecord.
      if (!purchasePrice.get(null, vendId, prodCode, pscType, prodClsId,
          getPriceH, getRateAndTaxRateH)) {
        if (!allowMissingPrice) {
          throw new Exception((String) getRateAndTaxRateH.value);
        }
        ((PriceValue) getPriceH.value).prodClsId = prodClsId;
        ((PriceValue) getPriceH.value).unitPrice = BigDecimal.ZERO;
        ((PriceValue) getPriceH.value).discountRate = BigDecimal.ONE;
        ((PriceValue) getPriceH.value).finalPrice = BigDecimal.ZERO;
        ((PriceValue) getPriceH.value).taxRate = defaultTaxRate;
      }
      PsRtRate psRtRate = new RMIProxy(Consumer
          .getDefaultConsumer().getSession()).newStub(PsRtRate.class);
      VariantHolder getRateHTemp = new VariantHolder();
      // A failed rate lookup aborts; a null rate is stored as 1 below.
      if (!psRtRate.getByVendee(null, vendId, pscType, prodClsId,
          getRateHTemp, getRateAndTaxRateH)) {
        throw new Exception((String) getRateAndTaxRateH.value);
      }
      BigDecimal saleOrgId, vWareId;
      if (billType.equals("R")) {
        saleOrgId = vendId;
        vWareId = pdBillRecord.getField("VDR_WAREH_ID").isNull() ? Global.GLOBAL_ID
            : pdBillRecord.getField("VDR_WAREH_ID").getNumber();
      } else {
        saleOrgId = pdBillRecord.getField("UNIT_ID")
            .getNumber();
        vWareId = pdBillRecord.getField("VDE_WAREH_ID")
            .isNull() ? Global.GLOBAL_ID : pdBillRecord.getField(
            "VDE_WAREH_ID").getNumber();
      }
      VariantHolder getPriceTemp = new VariantHolder();
      RetailPrice retailPrice = new RMIProxy(Consumer
          .getDefaultConsumer().getSession()).newStub(RetailPrice.class);
      // MK_UNIT_PRICE is set only when the retail call leaves a price object in getPriceTemp.
      retailPrice.get(saleOrgId, vWareId, "PB",
          prodClsId, getPriceTemp, getRateAndTaxRateH);
      if ((getRateHTemp.value == null)) {
        resultRecord.getField("RTNA_RATE").setNumber(BigDecimal.ONE);
      } else {
        resultRecord.getField("RTNA_RATE").setNumber(
            (BigDecimal) getRateHTemp.value);
      }
      resultRecord.getField("UNIT_PRICE").setNumber(
          ((PriceValue) getPriceH.value).unitPrice);
      resultRecord.getField("DISC_RATE").setNumber(
          ((PriceValue) getPriceH.value).discountRate);
      resultRecord.getField("FNL_PRICE").setNumber(
          ((PriceValue) getPriceH.value).finalPrice);
      resultRecord.getField("TAX_RATE").setNumber(
          ((PriceValue) getPriceH.value).taxRate);
      if (getPriceTemp.value != null) {
        resultRecord.getField("MK_UNIT_PRICE").setNumber(
            ((PriceValue) getPriceTemp.value).finalPrice);
      }
      // New box lines start with BOX 0.
      resultRecord.getField("BOX").setNumber(
          BigDecimal.ZERO);
    }
    return resultRecord;
  }

  /**
   * Number of days the default document date filter covers. It stays -1, which turns the defaults
   * off, when DEFAULT_DAYS_IN_DOC_FILTER is missing or not a number.
   */
  private int daysInFilter = -1;

  private int defaultDaysInFilter = -1;

  // Actions
  private CloseAction closeAction = new CloseAction();
  /**
   * Actions are created as field initialisers, which run before the constructor body. They
   * therefore exist when buildComponents binds them to buttons and when refreshButtonStates
   * enables them.
   */
  private ExecutAction executAction = new ExecutAction();
  private SourceRefreshButtonAction sourceRefreshAction = new
      SourceRefreshButtonAction();
  private SourceApplyButtonAction sourceApplyAction = new
      SourceApplyButtonAction();
  private SourceDiscardButtonAction sourceDiscardAction = new
      SourceDiscardButtonAction();
  private SourceReplaceButtonAction sourceReplaceAction = new
      SourceReplaceButtonAction();
  private ResulNewButtonAction resultNewAction = new ResulNewButtonAction();
  private ResultDeleteButtonAction resultDeleteAction = new
      ResultDeleteButtonAction();
  private ResultClearButtonAction resultClearAction = new
      ResultClearButtonAction();

  /**
   * Runs inside the open worker. It fetches the lookup record sets and reads system parameters
   * into fields. applyLookupData reads the returned array by index: 0 boolean codes, 1 business
   * types, 3 colours, 4 specs, 5 editions, 6 spec values, 7 spec captions, 8 default spec number.
   */
  private Object loadParametersAndLookups() throws Exception {
    Object[] values = new Object[10];
    values[0] = SysCodeHelper.getRecordSet("BOOLEAN");
    values[1] = BusinessTypeHelper.getByUserDocType(null, "PUC");
    values[3] = ColorHelper.getRecordSet();
    values[4] = SpecHelper.getRecordSet();
    values[5] = SysCodeHelper.getRecordSet("EDITION");
    values[6] = SpecHelper.getSpecValues();
    values[7] = SpecHelper.getSpecCaptions();
    values[8] = SpecHelper.getDefaultSpecNumber();
    values[9] = BrandHelper.getRecordSet();

    // Compared with R when loadProductRecord and loadColorRecord choose where the retail price is
    // taken.
    billType = SysParameterHelper.getValue("PSC_RETAIL_PRICE_SOURCE");
    allowMissingPrice = BoolStr.getBoolean(SysParameterHelper
        .getValue("PURCHASE_PRICE_ABSENTABLE"));
    // A missing or malformed DEFAULT_TAX_RATE becomes 0.
    try {
      defaultTaxRate = new BigDecimal(SysParameterHelper
          .getValue("DEFAULT_TAX_RATE"));
    } catch (Exception e) {
      defaultTaxRate = BigDecimal.ZERO;
    }
    // DOC_BXI_UNIT_VISIBLE and DOC_BXI_UNIT_BINDING are pattern tables looked up by document type
    // PUC; the binding table also takes F or V (see the busy and loaded fields).
    bxiUnitVisible = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper
        .getValue("DOC_BXI_UNIT_VISIBLE")).get(
        new String[] { "PUC" }, null));
    PatternedCodeTable binding = new PatternedCodeTable(SysParameterHelper
        .getValue("DOC_BXI_UNIT_BINDING"));
    busy = BoolStr.getBoolean(binding.get(new String[] {
        "PUC", "F" }, null));
    loaded = BoolStr.getBoolean(binding.get(new String[] {
        "PUC", "V" }, null));
    autoRefresh = BoolStr.getBoolean(SysParameterHelper
        .getValue("FREE_PRODUCT_BXI_ENABLED"));
    assortedUnbinding = SysParameterHelper
        .getValue("ASSORTED_STOCK_UNIT_UNBINDING");
    // A failure here leaves daysInFilter at -1.
    try {
      daysInFilter = new Integer(SysParameterHelper
          .getValue("DEFAULT_DAYS_IN_DOC_FILTER")).intValue();
    } catch (Exception e) {
    }

    return values;
  }

  /**
   * Runs in the open hook. It loads the lookup sets, sets the TdDataSet key and value layouts,
   * binds the totals labels to their aggregate columns, and gives the filter panel its fixed
   * contract conditions.
   */
  private void applyLookupData(Object value) {
    Object[] values = (Object[]) value;
    DataSetHelper.loadFromRecordSet(booleanCodeDataSet, (RecordSet) values[0]);
    DataSetHelper.loadFromRecordSet(businessTypeDataSet, (RecordSet) values[1]);
    DataSetHelper.loadFromRecordSet(colorDataSet, (RecordSet) values[3]);
    DataSetHelper.loadFromRecordSet(specDataSet, (RecordSet) values[4]);
    DataSetHelper.loadFromRecordSet(editionDataSet, (RecordSet) values[5]);

    // Colours and editions are loaded a second time into the replace panel's pick-list sets. Each
    // gets an extra blank row, so the user can choose no colour or edition, which the replace
    // worker reads as keeping each row's own.
    DataSetHelper.loadFromRecordSet(colorCodeDataSet, (RecordSet) values[3]);
    DataSetHelper.loadFromRecordSet(boxDataSet, (RecordSet) values[5]);
    colorCodeDataSet.insertRow(false);
    colorCodeDataSet.setString("COLOR_CODE", "");
    colorCodeDataSet.post();
    boxDataSet.insertRow(false);
    boxDataSet.setString("CODE", "");
    boxDataSet.post();

    // Spec header layout for the source table, grouped by SPEC_GRP_ID.
    sourceTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    sourceTable.setHeaderFixedLineCount(SpecHelper
        .getSpecHeaderFixedLineCount());
    sourceTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    sourceTable.setHeaderGroupColumnName("SPEC_GRP_ID");
    // Keys of the source spread view start with PUC_NUM and PROD_CLS_CODE. The value columns QTY,
    // RCV_QTY and NEW_QTY are expanded by SPEC_NUM, using the spec values and captions the worker
    // loaded.
    spreadDataSet
        .setKeyColumns(new String[] {
            "PUC_NUM",
            "PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;RTNA_RATE;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE",
            "COLOR_CODE:#*=COLOR_ID;COLOR_NAME", "EDITION:#*=EDITION_DESC",
            "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
            "*=DOC_DATE;REMARKS" });
    spreadDataSet.setValueColumns(new String[] { "QTY=#S", "RCV_QTY=#S",
        "NEW_QTY=#S" });
    spreadDataSet
        .setEnabledValueColumns(new String[] { "QTY", "RCV_QTY", "NEW_QTY" });
    spreadDataSet.setExpandedKeyValues((ArrayList) values[6]);
    spreadDataSet.setExpandedKeyCaptions((HashMap) values[7]);
    spreadDataSet.setExpandedKeyName("SPEC_NUM");

    spreadDataSet.setDefaultExpandedKeyValue((Variant) values[8]);

    // Box source view: the same keys, plus EGN_STR with its assortment columns and the box columns
    // carried along; only QTY is expanded by SPEC_NUM.
    adjustTdDataSet
        .setKeyColumns(new String[] {
            "PUC_NUM",
            "PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;RTNA_RATE;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE;BXI_UNIT_CODE;BXI_UNIT_NAME",
            "COLOR_CODE:#*=COLOR_ID;COLOR_NAME", "EDITION:#*=EDITION_DESC",
            "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
            "EGN_STR=SAT_ID;SAT_NUM;UNIT_QTY",
            "*=BOX;RCV_BOX;NEW_BOX;BOX_QTY;BOX_VAL;BOX_SUM;BOX_QTY_SUM;BOX_VAL_SUM;DOC_DATE;REMARKS" });
    adjustTdDataSet.setValueColumns(new String[] { "QTY=#S" });
    adjustTdDataSet.setEnabledValueColumns(new String[] { "QTY" });
    adjustTdDataSet.setExpandedKeyValues((ArrayList) values[6]);
    adjustTdDataSet.setExpandedKeyCaptions((HashMap) values[7]);
    adjustTdDataSet.setExpandedKeyName("SPEC_NUM");

    adjustTdDataSet.setDefaultExpandedKeyValue((Variant) values[8]);

    // Replaces any existing calc listener with one that calls it first and then adds the box
    // calculations. Failures while installing are ignored.
    try {
      final CalcFieldsListener existingListener = adjustTdDataSet
          .getCalcFieldsListener();
      if (existingListener != null) {
        adjustTdDataSet.removeCalcFieldsListener(existingListener);
      }
      adjustTdDataSet.addCalcFieldsListener(new CalcFieldsListener() {
        public void calcFields(ReadRow readRow, DataRow dataRow,
            boolean isFetchPart) {
          if (existingListener != null)
            existingListener.calcFields(readRow, dataRow, isFetchPart);

          // BOX_QTY is NEW_BOX times QTY$SUM, and BOX_VAL is FNL_PRICE times BOX_QTY; 3 boxes of
          // 12 at 2.50 give 36 and 90.00. A null NEW_BOX sets both to null.
          if (readRow.isNull("NEW_BOX")) {
            dataRow.setAssignedNull("BOX_QTY");
            dataRow.setAssignedNull("BOX_VAL");
          } else {
            dataRow.setBigDecimal("BOX_QTY", readRow.getBigDecimal(
                "NEW_BOX").multiply(
                dataRow.getBigDecimal("QTY$SUM")));
            dataRow.setBigDecimal("BOX_VAL", readRow.getBigDecimal(
                "FNL_PRICE").multiply(
                dataRow.getBigDecimal("BOX_QTY")));
          }
        }
      });
    } catch (Exception e) {
    }

    // Source totals: sourceBoxLabel shows BOX_SUM, sourceBxiQtyLabel BOX_QTY_SUM,
    // sourceBxiValLabel BOX_VAL_SUM, sourceValLabel VAL_SUM and sourceQtyLabel QTY_SUM.
    bxiPriceLabel.setColumnName("BOX_SUM");
    batchNoLabel.setColumnName("BOX_QTY_SUM");
    newQtyLabel.setColumnName("BOX_VAL_SUM");
    qtyLabel.setColumnName("VAL_SUM");
    boxLabel.setColumnName("QTY_SUM");

    // The result table uses the same spec header layout.
    resultTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    resultTable.setHeaderFixedLineCount(SpecHelper
        .getSpecHeaderFixedLineCount());
    resultTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    resultTable.setHeaderGroupColumnName("SPEC_GRP_ID");
    // resultBxiTdDataSet and bxiResultTdDataSet are one object. The layout set just below, which
    // adds SPEC_ID, EGN_STR and box columns, is the one that stays in effect.
    resultBxiTdDataSet
        .setKeyColumns(new String[] {
            "PUC_NUM",
            "PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;RTNA_RATE;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE",
            "COLOR_CODE:#*=COLOR_ID;COLOR_NAME", "EDITION:#*=EDITION_DESC",
            "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
            "*=REMARKS" });
    resultBxiTdDataSet.setValueColumns(new String[] { "QTY=#S" });
    resultBxiTdDataSet.setEnabledValueColumns(new String[] { "QTY" });
    resultBxiTdDataSet.setExpandedKeyValues((ArrayList) values[6]);
    resultBxiTdDataSet.setExpandedKeyCaptions((HashMap) values[7]);
    resultBxiTdDataSet.setExpandedKeyName("SPEC_NUM");
    resultBxiTdDataSet.setDefaultExpandedKeyValue((Variant) values[8]);

    bxiResultTdDataSet
        .setKeyColumns(new String[] {
            "PUC_NUM",
            "PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;SPEC_ID;RTNA_RATE;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE;BXI_UNIT_CODE;BXI_UNIT_NAME",
            "COLOR_CODE:#*=COLOR_ID;COLOR_NAME", "EDITION:#*=EDITION_DESC",
            "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
            "EGN_STR=SAT_ID;SAT_NUM;UNIT_QTY",
            "*=BOX;BOX_SUM;REMARKS" });
    bxiResultTdDataSet.setValueColumns(new String[] { "QTY=#S" });
    bxiResultTdDataSet.setEnabledValueColumns(new String[] { "QTY" });
    bxiResultTdDataSet.setExpandedKeyValues((ArrayList) values[6]);
    bxiResultTdDataSet.setExpandedKeyCaptions((HashMap) values[7]);
    bxiResultTdDataSet.setExpandedKeyName("SPEC_NUM");
    bxiResultTdDataSet.setDefaultExpandedKeyValue((Variant) values[8]);

    // Result totals: resultBoxLabel shows BOX_SUM, resultValLabel VAL_SUM and resultQtyLabel
    // QTY_SUM.
    bxiQtyLabel.setColumnName("BOX_SUM");
    ownerLabel.setColumnName("VAL_SUM");
    resultQtyValue.setColumnName("QTY_SUM");

    // Unit columns are hidden in both box views when DOC_BXI_UNIT_VISIBLE is off for PUC.
    if (!bxiUnitVisible) {
      adjustTdDataSet.getColumn("BXI_UNIT_CODE").setVisible(0);
      adjustTdDataSet.getColumn("BXI_UNIT_NAME").setVisible(0);
      bxiResultTdDataSet.getColumn("BXI_UNIT_CODE").setVisible(0);
      bxiResultTdDataSet.getColumn("BXI_UNIT_NAME").setVisible(0);
    }

    // Fixed contract conditions for the source filter, the same as the PUC_NUM picker's.
    // BXI_ENABLED is taken from the checkbox as it stands when this runs.
    ConditionTree bound = new ConditionTree();
    bound.setRoot(new ConditionJointNode("AND"));
    // prepare filter criteria
    ConditionLeafNode node1 = new ConditionLeafNode("UNIT_ID", 1, "=");
    node1.setNumber(ownerId);
    bound.addChildLast(bound.getRoot(), node1);
    ConditionLeafNode node2 = new ConditionLeafNode("EFFECTIVE", 22, "=");
    node2.setString("T");
    bound.addChildLast(bound.getRoot(), node2);
    ConditionLeafNode node3 = new ConditionLeafNode("PROGRESS", 22, "=");
    node3.setString("CK");
    bound.addChildLast(bound.getRoot(), node3);
    ConditionLeafNode node4 = new ConditionLeafNode("SUSPENDED", 22, "=");
    node4.setString("F");
    bound.addChildLast(bound.getRoot(), node4);
    ConditionLeafNode node5 = new ConditionLeafNode("CANCELLED", 22, "=");
    node5.setString("F");
    bound.addChildLast(bound.getRoot(), node5);
    ConditionLeafNode node6 = new ConditionLeafNode("IS_PU_ITMD", 22, "=");
    node6.setString("F");
    bound.addChildLast(bound.getRoot(), node6);
    ConditionLeafNode node7 = new ConditionLeafNode("IS_SL_ITMD", 22, "=");
    node7.setString("F");
    bound.addChildLast(bound.getRoot(), node7);
    ConditionLeafNode node8 = new ConditionLeafNode("BXI_ENABLED", 22, "=");
    node8.setString(BoolStr.getString(bxiCheckBox.isSelected()));
    bound.addChildLast(bound.getRoot(), node8);
    // Passed to the filter panel as its BOUND and PRIV_PCB variables.
    filterPanel.getVariables().put("BOUND", bound);
    filterPanel.getVariables().put("PRIV_PCB",
        "PURCHASE_CONTRACT_BATCH_ADJUST");
  }

  /**
   * Fills the filter's DOC_DATE range when daysInFilter is positive. TO is today and FROM is
   * daysInFilter - 1 days earlier, so 7 gives a seven-day range that includes today. Columns the
   * filter lacks are skipped.
   */
  private void setDefaultDocDates(DataSet dataSet) {
    if (daysInFilter > 0) {
      Calendar calendar = Calendar.getInstance();
      String dateKey = "DOC_DATE#TO_DATE";
      if (dataSet.hasColumn(dateKey) != null)
        dataSet.setDate(dateKey, new Date(calendar.getTimeInMillis()));
      dateKey = "DOC_DATE#FROM_DATE";
      if (dataSet.hasColumn(dateKey) != null) {
        calendar.add(Calendar.DAY_OF_MONTH, -(daysInFilter - 1));
        dataSet.setDate(dateKey, new Date(calendar.getTimeInMillis()));
      }
    }
  }

  /**
   * Apply and Discard need source rows, while Delete, Clear and Run need result rows. Row counts
   * come from whatever each table currently shows, and the spread and all-products checkboxes are
   * hidden in box mode.
   */
  private void refreshButtonStates() {
    sourceApplyAction.setEnabled(sourceTable.getDataSet().getRowCount() > 0);
    sourceDiscardAction
        .setEnabled(sourceTable.getDataSet().getRowCount() > 0);
    // Writes the source row count as colorLabel's text; currencyLabel below is
    // resultRowCountLabel, and it gets the result row count.
    colorLabel.setText(sourceTable.getDataSet().getRowCount() + "");
    bxiSubCheckBox2.setVisible(!bxiCheckBox.isSelected());
    autoBoxCheckBox.setVisible(!bxiCheckBox.isSelected());
    autoCheckBox.setVisible(!bxiCheckBox.isSelected());

    resultDeleteAction.setEnabled(resultTable.getDataSet().getRowCount() > 0);
    resultClearAction.setEnabled(resultTable.getDataSet().getRowCount() > 0);
    currencyLabel.setText(resultTable.getDataSet().getRowCount() + "");
    executAction.setEnabled(resultTable.getDataSet().getRowCount() > 0);
  }

  /**
   * Box mode only: recomputes the result quantity and amount row by row and writes them to
   * resultBxiQtyLabel (bxiAmountLabel) and resultBxiValLabel (bxiVendorLabel).
   */
  private void refreshTotals() {
    if (suppressEvents)
      return;

    if (bxiCheckBox.isSelected() && !bxiResultTdDataSet.isEmpty()
        && bxiResultTdDataSet.rowCount() > 0) {
      BigDecimal bxiQty = BigDecimal.ZERO;
      BigDecimal bxiAmount = BigDecimal.ZERO;

      RecordSet resultSet = new RecordSet();

      // The pending edit is posted with suppressEvents on, so both validation and the updated
      // callback that would call this method again are skipped for that post.
      try {
        suppressEvents = true;
        bxiResultTdDataSet.post();
      } finally {
        suppressEvents = false;
      }
      DataSetHelper.saveToRecordSet(bxiResultTdDataSet, resultSet, true, null);
      // Quantity sums UNIT_QTY × BOX, and amount sums FNL_PRICE times that product. Both factors
      // are truncated to int first, so UNIT_QTY 12, BOX 3 and price 2.50 give 36 and 90.00, while
      // a BOX of 2.5 counts as 2.
      for (int i = 0; i < resultSet.recordCount(); i++) {
        BigDecimal buQty = resultSet.getRecord(i).getField("UNIT_QTY").getNumber();
        BigDecimal box = resultSet.getRecord(i).getField("BOX").getNumber();
        BigDecimal price = resultSet.getRecord(i).getField("FNL_PRICE").getNumber();
        bxiQty = bxiQty.add(new BigDecimal(buQty.intValue()
            * box.intValue()));
        bxiAmount = bxiAmount.add(price.multiply(new BigDecimal(buQty
            .intValue()
            * box.intValue())));
      }
      bxiAmountLabel.setText(bxiQty + "");
      bxiVendorLabel.setText(bxiAmount + "");
    }
  }

  /**
   * Asks SysUserPaHelper whether the user may use PURCHASE_CONTRACT_BATCH_ADJUST. It runs in the
   * open worker and leaves the answer in privileged.
   */
  private void checkPrivilege() throws Exception {
    VariantHolder allow = new VariantHolder();
    privileged = SysUserPaHelper.validate(null,
        "PURCHASE_CONTRACT_BATCH_ADJUST", Global.UNKNOWN_ID, allow);
  }

  /**
   * Row checks called by the result sets' adding and updating listeners. A failed check switches
   * to the result tab and throws ColumnRequiredException naming the column.
   */
  private void validateRow(DataSet dataSet, ReadWriteRow readWriteRow,
      ReadRow readRow) throws Exception {
    if (dataSet == resultDataSet) {
      if (readWriteRow.getString("PROD_CODE").length() == 0) {
        if (tabbedPane.getSelectedComponent() != detailPanel)
          tabbedPane.setSelectedComponent(detailPanel);
        throw new ColumnRequiredException(readWriteRow
            .getColumn("PROD_CODE"), resultTable);
      }
      if (readWriteRow.isNull("UNIT_PRICE")) {
        if (tabbedPane.getSelectedComponent() != detailPanel)
          tabbedPane.setSelectedComponent(detailPanel);
        throw new ColumnRequiredException(readWriteRow
            .getColumn("UNIT_PRICE"), resultTable);
      }
      if (readWriteRow.isNull("DISC_RATE")) {
        if (tabbedPane.getSelectedComponent() != detailPanel)
          tabbedPane.setSelectedComponent(detailPanel);
        throw new ColumnRequiredException(readWriteRow
            .getColumn("DISC_RATE"), resultTable);
      }
      // A missing return rate defaults to 1 and a missing tax rate to 0 on plain lines.
      if (readWriteRow.isNull("RTNA_RATE"))
        readWriteRow.setBigDecimal("RTNA_RATE", BigDecimal.ONE);
      if (readWriteRow.isNull("TAX_RATE"))
        readWriteRow.setBigDecimal("TAX_RATE", BigDecimal.ZERO);
      if (readWriteRow.isNull("QTY")) {
        if (tabbedPane.getSelectedComponent() != detailPanel)
          tabbedPane.setSelectedComponent(detailPanel);
        throw new ColumnRequiredException(readWriteRow.getColumn("QTY"),
            resultTable);
      }
    }
    // Box lines need class, colour, unit price, discount rate, BOX and tax rate; a missing
    // RTNA_RATE defaults to 1.
    if (dataSet == bxiResultTdDataSet) {
      if (readWriteRow.getString("PROD_CLS_CODE").length() == 0) {
        if (tabbedPane.getSelectedComponent() != detailPanel)
          tabbedPane.setSelectedComponent(detailPanel);
        throw new ColumnRequiredException(readWriteRow
            .getColumn("PROD_CLS_CODE"), resultTable);
      }
      if (readWriteRow.isNull("COLOR_ID")) {
        if (tabbedPane.getSelectedComponent() != detailPanel)
          tabbedPane.setSelectedComponent(detailPanel);
        throw new ColumnRequiredException(readWriteRow
            .getColumn("COLOR_CODE"), resultTable);
      }
      if (readWriteRow.isNull("UNIT_PRICE")) {
        if (tabbedPane.getSelectedComponent() != detailPanel)
          tabbedPane.setSelectedComponent(detailPanel);
        throw new ColumnRequiredException(readWriteRow
            .getColumn("UNIT_PRICE"), resultTable);
      }
      if (readWriteRow.isNull("DISC_RATE")) {
        if (tabbedPane.getSelectedComponent() != detailPanel)
          tabbedPane.setSelectedComponent(detailPanel);
        throw new ColumnRequiredException(readWriteRow
            .getColumn("DISC_RATE"), resultTable);
      }
      if (readWriteRow.isNull("BOX")) {
        if (tabbedPane.getSelectedComponent() != detailPanel)
          tabbedPane.setSelectedComponent(detailPanel);
        throw new ColumnRequiredException(readWriteRow.getColumn("BOX"),
            resultTable);
      }
      if (readWriteRow.isNull("TAX_RATE")) {
        if (tabbedPane.getSelectedComponent() != detailPanel)
          tabbedPane.setSelectedComponent(detailPanel);
        throw new ColumnRequiredException(readWriteRow
            .getColumn("TAX_RATE"), resultTable);
      }
      if (readWriteRow.isNull("RTNA_RATE"))
        readWriteRow.setBigDecimal("RTNA_RATE", BigDecimal.ONE);

      // Without FREE_PRODUCT_BXI_ENABLED, a box line must have an SAT_NUM.
      if (!autoRefresh && readWriteRow.isNull("SAT_ID"))
        throw new ColumnRequiredException(readWriteRow
            .getColumn("SAT_NUM"), resultTable);

      String eigen = readWriteRow.getString("EGN_STR");
      // Without an SAT_ID, EGN_STR is rebuilt from the per-spec QTY columns. With one, the stored
      // string is kept, minus any owner part.
      if (readWriteRow.isNull("SAT_ID"))
        eigen = SpecHelper.calculateEigenString(readWriteRow,
            "SPEC_GRP_ID", "QTY");
      else
        eigen = SpecHelper.stripEigenStringOwner(eigen);

      // An empty EGN_STR means no spec quantity at all, and is reported as required.
      if (eigen.length() == 0) {
        if (tabbedPane.getSelectedComponent() != detailPanel)
          tabbedPane.setSelectedComponent(detailPanel);
        throw new ColumnRequiredException(readWriteRow.getColumn("EGN_STR"),
            resultTable);
      }

      // check owner binding
      readWriteRow.setBigDecimal("UNIT_QTY", readWriteRow.getBigDecimal("QTY$SUM"));
      // The owner is read from the row's stored EGN_STR. It is kept when
      // ASSORTED_STOCK_UNIT_UNBINDING is unset or N, or is S with an owner other than ownerId.
      // Otherwise a line without SAT_ID passes checkFreeBxi and is bound to ownerId when loaded is
      // set, and a line with SAT_ID is bound when busy is set.
      BigDecimal stockOwner = SpecHelper.getEigenStringOwner(readWriteRow
          .getString("EGN_STR"));
      if (stockOwner != null
          && (assortedUnbinding == null
              || assortedUnbinding.equalsIgnoreCase("N")
              || (assortedUnbinding.equalsIgnoreCase("S") && stockOwner
                  .compareTo(ownerId) != 0)))
        eigen = SpecHelper.bindEigenStringOwner(eigen, stockOwner);
      else if (readWriteRow.isNull("SAT_ID")) {
        SpecHelper.checkFreeBxi(readWriteRow.getBigDecimal("UNIT_QTY"));
        if (loaded)
          eigen = SpecHelper.bindEigenStringOwner(eigen,
              ownerId);
      } else if (busy)
        eigen = SpecHelper.bindEigenStringOwner(eigen, ownerId);
      // The normalised string replaces what the row held.
      readWriteRow.setString("EGN_STR", eigen);
    }
  }

  // The box-item result columns delegate to the listeners of the matching result detail columns.
  private class ResultBxiDataSetColorCodeColumnCustomEditListener implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      return PurchaseContractBatchAdjustFrame.this.resultDataSet.getColumn("COLOR_CODE").getColumnCustomEditListener()
          .customEdit(dataSet, column);
    }
  }

  /**
   * Hands the box row to resultDataSet's COLOR_ID validator, which reads PROD_CLS_ID and EDITION
   * and the shared record fields; the box set has those columns too.
   */
  private class ResultBxiDataSetColorIdColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
      PurchaseContractBatchAdjustFrame.this.resultDataSet.getColumn("COLOR_ID").getColumnChangeListener()
          .validate(dataSet, column, newValue);
    }
  }

  private class ResultBxiDataSetProdClsCodeColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
      PurchaseContractBatchAdjustFrame.this.resultDataSet.getColumn("PROD_CLS_CODE").getColumnChangeListener()
          .validate(dataSet, column, newValue);
    }
  }

  private class ResultBxiDataSetProdClsCodeColumnCustomEditListener implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      return PurchaseContractBatchAdjustFrame.this.resultDataSet.getColumn("PROD_CLS_CODE").getColumnCustomEditListener()
          .customEdit(dataSet, column);
    }
  }

  /**
   * Box PUC_NUM uses the plain result validator, whose state checks include the current box mode.
   */
  private class ResultBxiDataSetPucNumColumnChangeListener extends
      ColumnChangeAdapter {

    @Override
    public void validate(DataSet data, Column column, Variant newValue)
        throws Exception {
      resultDataSet.getColumn("PUC_NUM")
      .getColumnChangeListener().validate(data, column, newValue);
    }

  }

  /**
   * Uses the plain result PUC_NUM picker, so the same contract filter applies.
   */
  private class ResultBxiDataSetPucNumColumnCustomEditListener implements ColumnCustomEditListener {

    @Override
    public Variant customEdit(DataSet data, Column column) {
      return resultDataSet.getColumn("PUC_NUM")
          .getColumnCustomEditListener().customEdit(data, column);
    }

  }

  /**
   * QTY on the box storage set, with the same rounding and VAL recalculation as the plain result
   * QTY listener.
   */
  private class ResultBxiDataSetQtyColumnChangeListener extends
      ColumnChangeAdapter { // 验证

    @Override
    public void changed(DataSet data, Column column, Variant oldValue) { // 修改时操作
      recalcValue(column);
    }

    @Override
    public void validate(DataSet data, Column column, Variant newValue) {
      if (!newValue.isNull()) {
        newValue.setBigDecimal(newValue.getBigDecimal().setScale(
            data.getBigDecimal("QTY_DIGIT").intValue(),
            BigDecimal.ROUND_HALF_UP));
      }
    }

  }

  /**
   * Listens to every column of the box result view. BOX and per-spec QTY$ edits refresh the
   * totals, SAT_NUM edits load an assortment, and changing a per-spec quantity of an assortment
   * line drops the assortment.
   */
  private class ResultBxiTdDataSetColumnChangeListener extends
      ColumnChangeAdapter {

    @Override
    public void changed(DataSet data, Column column, Variant oldValue) {
      if (suppressEvents) {
        return;
      }
      if (column.getColumnName().equals("BOX")
          || column.getColumnName().startsWith("QTY$")) {
        refreshTotals();
      }
    }

    @Override
    public void validate(DataSet data, Column column, Variant newValue) {
      if (suppressEvents) {
        return;
      }
      // A new SAT_NUM clears SAT_ID first, and a blank number stops there. Otherwise the record
      // for the row's spec group is loaded, its EGN_STR spread into the QTY columns, and SAT_ID,
      // EGN_STR and UNIT_QTY (the QTY$SUM total) are set.
      if (column.getColumnName().equals("SAT_NUM")) {
        data.setAssignedNull("SAT_ID");
        if (newValue.getString().length() == 0) {
          return;
        }
        Record spaRecord = SatHelper.getBySatNumber(data
            .getString("SPEC_GRP_ID"), newValue.getString());
        String eigenString = spaRecord.getField("EGN_STR").getString();
        SpecHelper.fillInEigenString(eigenString, data, "QTY", true);
        data.setBigDecimal("SAT_ID", spaRecord.getField("SAT_ID")
            .getNumber());
        data.setString("EGN_STR", eigenString);
        data.setBigDecimal("UNIT_QTY", data.getBigDecimal("QTY$SUM"));
      } else if (column.getColumnName().startsWith("QTY$")
          && !data.isNull("SAT_ID")) {
        // Only a real change drops SAT_ID and SAT_NUM: 2 to 3, null to 1 and 1 to null do, while 2
        // to 2.00 does not, since compareTo ignores scale.
        if (!newValue.isNull() && !data.isNull(column.getColumnName()) && newValue.getBigDecimal().compareTo(
            data.getBigDecimal(column.getColumnName())) != 0
            || newValue.isNull() != data.isNull(column
                .getColumnName())) {
          data.setAssignedNull("SAT_ID");
          data.setAssignedNull("SAT_NUM");
        }
      }
    }

  }

  private class ResultBxiTdDataSetLoadRowListener implements
      LoadRowListener {

    @Override
    public void loadRow(int rowNum, ReadWriteRow row) {
      try {
        row.setString("COLOR_CODE", ColorHelper.getByColorId(
            row.getBigDecimal("COLOR_ID")).getField("COLOR_CODE")
            .getString());
      } catch (Exception e) {
        // color id cannot be resolved; leave the code unset
      }
      SpecHelper.fillInEigenString(row.getString("EGN_STR"), row, "QTY",
          true);
    }

  }

  private class ResultBxiTdDataSetTdKeysValidateListener implements
      TdKeysValidateListener {

    @Override
    public void validate(TdDataSet tdData, ReadWriteRow row) {
      // Key checks are passed on to resultTdDataSet's keys listener.
      resultTdDataSet.getKeysValidateListener().validate(tdData, row);
    }

  }

  /**
   * Deletes every result line of the current mode; in box mode both the storage set and its view
   * are cleared.
   */
  private class ResultClearButtonAction extends AbstractAction {

    public ResultClearButtonAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/clearDetail.png")));
        putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
            "CLEAR_LINES"));
      }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      if (!wireWorker.isIdle()) {
        return;
      }
      if (bxiCheckBox.isSelected()) {
        if (!bxiResultTdDataSet.isOpen()
            || (bxiResultTdDataSet.isEmpty() && !bxiResultTdDataSet
                .isEditingNewRow())) {
          return;
        }
        bxiResultDataSet.deleteAllRows();
        bxiResultTdDataSet.deleteAllRows();
      } else {
        if (!resultDataSet.isOpen()
            || (resultDataSet.isEmpty() && !resultDataSet
                .isEditingNewRow())) {
          return;
        }
        resultDataSet.deleteAllRows();
      }
      refreshButtonStates();
    }

  }

  /**
   * Keeps a result row only when it matches the shield panel's conditions. The constructor
   * refilters when those conditions change while the shield box is checked.
   */
  private class ResultDataSetRowFilterListener implements
      RowFilterListener {

    @Override
    public void filterRow(ReadRow row, RowFilterResponse response) {
      if (checkItemFilterPanel.match(row)) {
        response.add();
      } else {
        response.ignore();
      }
    }

  }

  /**
   * Creates all data sets with their columns and listeners, then the frame's widgets. Chained
   * assignments give an object two or three field names used elsewhere. Columns take their
   * metadata from a data-model name through setModel, and some are renamed to hold new or summed
   * values.
   */
  private void buildComponents() throws Exception {

    // Begin of InitStorageDataSets

    businessTypeDataSet = new StorageDataSet();
    // booleanCodeDataSet and genericBooleanYNDataSet name one set; the chained assignments below
    // pair names the same way.
    booleanCodeDataSet = genericBooleanYNDataSet = new StorageDataSet();
    sourceDataSet = new StorageDataSet();
    colorDataSet = new StorageDataSet();
    specDataSet = new StorageDataSet();
    editionDataSet = new StorageDataSet();
    resultDataSet = new StorageDataSet();
    // adjustDataSet and sourceBxiDataSet, bxiResultDataSet and resultBxiDataSet, colorCodeDataSet
    // and actionColorDataSet, boxDataSet and actionEditionDataSet, and prodClsDataSet and
    // actionDataSet each name one object.
    adjustDataSet = sourceBxiDataSet = new StorageDataSet();
    bxiResultDataSet = resultBxiDataSet = new StorageDataSet();
    colorCodeDataSet = actionColorDataSet = new StorageDataSet();
    boxDataSet = actionEditionDataSet = new StorageDataSet();
    prodClsDataSet = actionDataSet = new StorageDataSet();

    // DataSet column definitions: actionDataSet

    Column actionProdClsIdColumn = new Column();
    actionProdClsIdColumn.setVisible(0);
    actionProdClsIdColumn.setModel("PROD_CLS.PROD_CLS_ID");

    // Replace panel class code: a typed code goes through
    // SourceRplDataSetProdClsCodeColumnChangeListener, and the button opens the class dialog.
    Column actionProdClsCodeColumn = new Column();
    actionProdClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
    actionProdClsCodeColumn.setCustomEditable(true);
    actionProdClsCodeColumn.addColumnChangeListener(new SourceRplDataSetProdClsCodeColumnChangeListener());
    actionProdClsCodeColumn.addColumnCustomEditListener(new SourceRplDataSetProdClsCodeColumnCustomEditListener());

    Column actionColorIdColumn = new Column();
    actionColorIdColumn.addColumnChangeListener(new SourceRplDataSetColorIdColumnChangeListener());
    actionColorIdColumn.setVisible(0);
    actionColorIdColumn.setModel("PRODUCT.COLOR_ID");

    // The colour code and name pick lists read actionColorDataSet, which gets a blank row in
    // applyLookupData.
    Column actionColorCodeColumn = new Column();
    actionColorCodeColumn.setPickList(new PickListDescriptor(actionColorDataSet,
        new java.lang.String[] { "COLOR_ID" },
        new java.lang.String[] { "COLOR_CODE" },
        new java.lang.String[] { "COLOR_ID" }, "COLOR_CODE",
        true));
    actionColorCodeColumn.setModel("COLOR.COLOR_CODE");
    actionColorCodeColumn.setEditable(false);

    Column actionColorNameColumn = new Column();
    actionColorNameColumn.setCustomEditable(true);
    actionColorNameColumn.addColumnCustomEditListener(new SourceRplDataSetColorNameColumnCustomEditListener());
    actionColorNameColumn.setPickList(new PickListDescriptor(actionColorDataSet,
        new java.lang.String[] { "COLOR_ID" },
        new java.lang.String[] { "COLOR_NAME" },
        new java.lang.String[] { "COLOR_ID" },
        "COLOR_NAME", true));
    actionColorNameColumn.setModel("COLOR.COLOR_NAME");

    Column actionEditionColumn = new Column();
    actionEditionColumn.setModel("PRODUCT.EDITION");
    actionEditionColumn.setVisible(0);
    actionEditionColumn.setEditable(false);

    Column actionEditionDescColumn = new Column();
    actionEditionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
    // An edition pick writes the chosen CODE into EDITION; the blank row added in applyLookupData
    // lets the user choose none.
    actionEditionDescColumn.setPickList(new PickListDescriptor(actionEditionDataSet,
        new java.lang.String[] { "CODE" },
        new java.lang.String[] { "DESCRIPTION" },
        new java.lang.String[] { "EDITION" }, "DESCRIPTION",
        true));

    actionDataSet.setColumns(new Column[] { actionProdClsIdColumn, actionProdClsCodeColumn,
        actionColorIdColumn, actionColorCodeColumn, actionColorNameColumn,
        actionEditionColumn, actionEditionDescColumn });
    actionDataSet.isOpen();

    // DataSet column definitions: sourceDataSet

    Column sourcePucNumColumn = new Column();
    sourcePucNumColumn.setModel("PUC.PUC_NUM");
    sourcePucNumColumn.setEditable(false);

    Column sourcePucTypeColumn = new Column();
    sourcePucTypeColumn.setModel("PUC.PUC_TYPE");
    sourcePucTypeColumn.setVisible(0);

    Column sourceDocDateColumn = new Column();
    sourceDocDateColumn.setModel("PSC.DOC_DATE");
    sourceDocDateColumn.setEditable(false);

    Column sourceVenderIdColumn = new Column();
    sourceVenderIdColumn.setVisible(0);
    sourceVenderIdColumn.setModel("VENDER.VENDER_ID");

    Column sourceVenderNumColumn = new Column();
    sourceVenderNumColumn.setModel("VENDER.VENDER_NUM");

    Column sourceVenderNameColumn = new Column();
    sourceVenderNameColumn.setModel("VENDER.VENDER_NAME");

    Column sourceProdCatIdColumn = new Column();
    sourceProdCatIdColumn.setModel("PSC.PROD_CAT_ID");
    sourceProdCatIdColumn.setVisible(0);

    Column sourceProdIdColumn = new Column();
    sourceProdIdColumn.setVisible(0);
    sourceProdIdColumn.setModel("PSC_DTL.PROD_ID");

    Column sourceProdCodeColumn = new Column();
    sourceProdCodeColumn.setModel("PRODUCT.PROD_CODE");
    sourceProdCodeColumn.setEditable(false);

    Column sourceProdNameColumn = new Column();
    sourceProdNameColumn.setEditable(false);
    sourceProdNameColumn.setModel("PROD_CLS.PROD_NAME");

    Column sourceSpecGrpIdColumn = new Column();
    sourceSpecGrpIdColumn.setVisible(0);
    sourceSpecGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");

    Column sourceQtyDigitColumn = new Column();
    sourceQtyDigitColumn.setVisible(0);
    sourceQtyDigitColumn.setModel("PROD_CLS.QTY_DIGIT");

    Column sourceProdClsIdColumn = new Column();
    sourceProdClsIdColumn.setVisible(0);
    sourceProdClsIdColumn.setModel("PROD_CLS.PROD_CLS_ID");

    Column sourceProdClsCodeColumn = new Column();
    sourceProdClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
    sourceProdClsCodeColumn.setEditable(false);

    Column sourceColorIdColumn = new Column();
    sourceColorIdColumn.setVisible(0);
    sourceColorIdColumn.setModel("PRODUCT.COLOR_ID");
    sourceColorIdColumn.setEditable(false);

    Column sourceColorCodeColumn = new Column();
    sourceColorCodeColumn.setPickList(new PickListDescriptor(colorDataSet,
        new java.lang.String[] { "COLOR_ID" },
        new java.lang.String[] { "COLOR_CODE" },
        new java.lang.String[] { "COLOR_ID" }, "COLOR_CODE",
        true));
    sourceColorCodeColumn.setVisible(0);
    sourceColorCodeColumn.setModel("COLOR.COLOR_CODE");
    sourceColorCodeColumn.setEditable(false);

    Column sourceColorNameColumn = new Column();
    sourceColorNameColumn.setEditable(false);
    sourceColorNameColumn.setPickList(new PickListDescriptor(colorDataSet,
        new java.lang.String[] { "COLOR_ID" },
        new java.lang.String[] { "COLOR_NAME" },
        new java.lang.String[] { "COLOR_ID" }, "COLOR_NAME",
        true));
    sourceColorNameColumn.setModel("COLOR.COLOR_NAME");

    Column sourceEditionColumn = new Column();
    sourceEditionColumn.setModel("PRODUCT.EDITION");
    sourceEditionColumn.setVisible(0);
    sourceEditionColumn.setEditable(false);

    Column sourceEditionDescColumn = new Column();
    sourceEditionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
    sourceEditionDescColumn.setPickList(new PickListDescriptor(editionDataSet,
        new java.lang.String[] { "CODE" },
        new java.lang.String[] { "DESCRIPTION" },
        new java.lang.String[] { "EDITION" }, "DESCRIPTION",
        true));
    sourceEditionDescColumn.setEditable(false);

    Column sourceSpecIdColumn = new Column();
    sourceSpecIdColumn.setVisible(0);
    sourceSpecIdColumn.setModel("PRODUCT.SPEC_ID");

    Column sourceSpecCodeColumn = new Column();
    sourceSpecCodeColumn.setPickList(new PickListDescriptor(specDataSet,
        new java.lang.String[] { "SPEC_ID" },
        new java.lang.String[] { "SPEC_CODE" },
        new java.lang.String[] { "SPEC_ID" }, "SPEC_CODE",
        true));
    sourceSpecCodeColumn.setVisible(0);
    sourceSpecCodeColumn.setModel("SPEC.SPEC_CODE");

    Column sourceSpecNumColumn = new Column();
    sourceSpecNumColumn.setPickList(new PickListDescriptor(specDataSet,
        new java.lang.String[] { "SPEC_ID" },
        new java.lang.String[] { "SPEC_NUM" },
        new java.lang.String[] { "SPEC_ID" }, "SPEC_NUM",
        true));
    sourceSpecNumColumn.setWidth(6);
    sourceSpecNumColumn.setVisible(0);
    sourceSpecNumColumn.setModel("SPEC.SPEC_NUM");

    Column sourceSpecNameColumn = new Column();
    sourceSpecNameColumn.setEditable(false);
    sourceSpecNameColumn.setVisible(0);
    sourceSpecNameColumn.setPickList(new PickListDescriptor(specDataSet,
        new java.lang.String[] { "SPEC_ID" },
        new java.lang.String[] { "SPEC_NAME" },
        new java.lang.String[] { "SPEC_ID" }, "SPEC_NAME",
        true));
    sourceSpecNameColumn.setModel("SPEC.SPEC_NAME");

    Column sourceRtnaRateColumn = new Column();
    sourceRtnaRateColumn.setModel("PSC_DTL.RTNA_RATE");
    sourceRtnaRateColumn.setEditable(false);

    Column sourceUnitPriceColumn = new Column();
    sourceUnitPriceColumn.setModel("PSC_DTL.UNIT_PRICE");
    sourceUnitPriceColumn.setEditable(false);

    Column sourceDiscRateColumn = new Column();
    sourceDiscRateColumn.setModel("PSC_DTL.DISC_RATE");
    sourceDiscRateColumn.setEditable(false);

    Column sourceFnlPriceColumn = new Column();
    sourceFnlPriceColumn.setModel("PSC_DTL.FNL_PRICE");
    sourceFnlPriceColumn.setEditable(false);

    Column sourceTaxRateColumn = new Column();
    sourceTaxRateColumn.setModel("PSC_DTL.TAX_RATE");
    sourceTaxRateColumn.setEditable(false);

    Column sourceMkUnitPriceColumn = new Column();
    sourceMkUnitPriceColumn.setModel("PSC_DTL.MK_UNIT_PRICE");
    sourceMkUnitPriceColumn.setEditable(false);

    Column sourceQtyColumn = new Column();
    sourceQtyColumn.setModel("PSC_DTL.QTY");
    sourceQtyColumn.setEditable(false);

    Column sourceValColumn = new Column();
    sourceValColumn.setModel("PSC_DTL.VAL");
    sourceValColumn.setEditable(false);

    Column sourceRcvQtyColumn = new Column();
    sourceRcvQtyColumn.setEditable(false);
    sourceRcvQtyColumn.setModel("PSC_DTL.RCV_QTY");

    // NEW_QTY copies the metadata of PSC_DTL.QTY under a new name and caption; its listener prices
    // the row and keeps NEW_VAL current.
    Column sourceNewQtyColumn = new Column();
    sourceNewQtyColumn.addColumnChangeListener(new SourceDtlDataSetNewQtyColumnChangeListener());
    sourceNewQtyColumn.setModel("PSC_DTL.QTY");
    sourceNewQtyColumn.setColumnName("NEW_QTY");
    sourceNewQtyColumn.setCaption(resources.getString("NEW_QTY"));
    sourceNewQtyColumn.setWidth(8);

    Column sourceNewValColumn = new Column();
    sourceNewValColumn.setModel("PSC_DTL.VAL");
    sourceNewValColumn.setEditable(false);
    sourceNewValColumn.setColumnName("NEW_VAL");
    sourceNewValColumn.setCaption(resources.getString("NEW_VAL"));
    sourceNewValColumn.setWidth(8);

    // Source totals sum the new quantities and new values, not the contracted ones.
    Column sourceQtySumColumn = new Column();
    sourceQtySumColumn.setModel("PSC_DTL.QTY");
    sourceQtySumColumn.setColumnName("QTY_SUM");
    sourceQtySumColumn.setAgg(new AggDescriptor(null, "NEW_QTY",
        new SumAggOperator()));
    sourceQtySumColumn.setCalcType(2);

    Column sourceValSumColumn = new Column();
    sourceValSumColumn.setAgg(new AggDescriptor(null, "NEW_VAL",
        new SumAggOperator()));
    sourceValSumColumn.setCalcType(2);
    sourceValSumColumn.setModel("PSC_DTL.VAL");
    sourceValSumColumn.setColumnName("VAL_SUM");

    Column sourceRemarksColumn = new Column();
    sourceRemarksColumn.setModel("PSC_DTL.REMARKS");
    sourceRemarksColumn.setEditable(false);

    sourceDataSet.setColumns(new Column[] { sourcePucNumColumn, sourcePucTypeColumn,
        sourceDocDateColumn, sourceVenderIdColumn, sourceVenderNumColumn,
        sourceVenderNameColumn, sourceProdCatIdColumn, sourceProdIdColumn,
        sourceProdCodeColumn, sourceProdNameColumn, sourceSpecGrpIdColumn,
        sourceQtyDigitColumn, sourceProdClsIdColumn, sourceProdClsCodeColumn,
        sourceColorIdColumn, sourceColorCodeColumn, sourceColorNameColumn,
        sourceEditionColumn, sourceEditionDescColumn, sourceSpecIdColumn,
        sourceSpecCodeColumn, sourceSpecNumColumn, sourceSpecNameColumn,
        sourceRtnaRateColumn, sourceUnitPriceColumn, sourceDiscRateColumn,
        sourceFnlPriceColumn, sourceTaxRateColumn, sourceMkUnitPriceColumn,
        sourceQtyColumn, sourceValColumn, sourceRcvQtyColumn, sourceNewQtyColumn,
        sourceNewValColumn, sourceQtySumColumn, sourceValSumColumn,
        sourceRemarksColumn });
    // Inserts are off: source rows come from the server, and only the replace worker and the
    // spread view turn inserts on for a while.
    sourceDataSet.open();
    sourceDataSet.setEnableInsert(false);

    // TdDataSet: sourceTdDataSet
    spreadDataSet = sourceTdDataSet = new TdDataSet();

    // DataSet column definitions: sourceBxiDataSet

    Column sourceBxiPucNumColumn = new Column();
    sourceBxiPucNumColumn.setModel("PUC.PUC_NUM");
    sourceBxiPucNumColumn.setEditable(false);

    Column sourceBxiDocDateColumn = new Column();
    sourceBxiDocDateColumn.setModel("PSC.DOC_DATE");
    sourceBxiDocDateColumn.setEditable(false);

    Column sourceBxiVenderIdColumn = new Column();
    sourceBxiVenderIdColumn.setVisible(0);
    sourceBxiVenderIdColumn.setModel("VENDER.VENDER_ID");

    Column sourceBxiVenderNumColumn = new Column();
    sourceBxiVenderNumColumn.setModel("VENDER.VENDER_NUM");

    Column sourceBxiVenderNameColumn = new Column();
    sourceBxiVenderNameColumn.setModel("VENDER.VENDER_NAME");

    Column sourceBxiProdCatIdColumn = new Column();
    sourceBxiProdCatIdColumn.setModel("PSC.PROD_CAT_ID");
    sourceBxiProdCatIdColumn.setVisible(0);

    Column sourceBxiProdIdColumn = new Column();
    sourceBxiProdIdColumn.setVisible(0);
    sourceBxiProdIdColumn.setModel("PSC_DTL.PROD_ID");

    Column sourceBxiProdCodeColumn = new Column();
    sourceBxiProdCodeColumn.setModel("PRODUCT.PROD_CODE");
    sourceBxiProdCodeColumn.setEditable(false);

    Column sourceBxiProdNameColumn = new Column();
    sourceBxiProdNameColumn.setEditable(false);
    sourceBxiProdNameColumn.setModel("PROD_CLS.PROD_NAME");

    Column sourceBxiSpecGrpIdColumn = new Column();
    sourceBxiSpecGrpIdColumn.setVisible(0);
    sourceBxiSpecGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");

    Column sourceBxiQtyDigitColumn = new Column();
    sourceBxiQtyDigitColumn.setVisible(0);
    sourceBxiQtyDigitColumn.setModel("PROD_CLS.QTY_DIGIT");

    Column sourceBxiProdClsIdColumn = new Column();
    sourceBxiProdClsIdColumn.setVisible(0);
    sourceBxiProdClsIdColumn.setModel("PROD_CLS.PROD_CLS_ID");

    Column sourceBxiProdClsCodeColumn = new Column();
    sourceBxiProdClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
    sourceBxiProdClsCodeColumn.setEditable(false);

    Column sourceBxiColorIdColumn = new Column();
    sourceBxiColorIdColumn.setVisible(0);
    sourceBxiColorIdColumn.setModel("PRODUCT.COLOR_ID");

    Column sourceBxiColorCodeColumn = new Column();
    sourceBxiColorCodeColumn.setPickList(new PickListDescriptor(colorDataSet,
        new java.lang.String[] { "COLOR_ID" },
        new java.lang.String[] { "COLOR_CODE" },
        new java.lang.String[] { "COLOR_ID" }, "COLOR_CODE",
        true));
    sourceBxiColorCodeColumn.setVisible(0);
    sourceBxiColorCodeColumn.setModel("COLOR.COLOR_CODE");
    sourceBxiColorCodeColumn.setEditable(false);

    Column sourceBxiColorNameColumn = new Column();
    sourceBxiColorNameColumn.setEditable(false);
    sourceBxiColorNameColumn.setPickList(new PickListDescriptor(colorDataSet,
        new java.lang.String[] { "COLOR_ID" },
        new java.lang.String[] { "COLOR_NAME" },
        new java.lang.String[] { "COLOR_ID" }, "COLOR_NAME",
        true));
    sourceBxiColorNameColumn.setModel("COLOR.COLOR_NAME");

    Column sourceBxiEditionColumn = new Column();
    sourceBxiEditionColumn.setModel("PRODUCT.EDITION");
    sourceBxiEditionColumn.setVisible(0);
    sourceBxiEditionColumn.setEditable(false);

    Column sourceBxiEditionDescColumn = new Column();
    sourceBxiEditionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
    sourceBxiEditionDescColumn.setPickList(new PickListDescriptor(editionDataSet,
        new java.lang.String[] { "CODE" },
        new java.lang.String[] { "DESCRIPTION" },
        new java.lang.String[] { "EDITION" }, "DESCRIPTION",
        true));
    sourceBxiEditionDescColumn.setEditable(false);

    Column sourceBxiSpecIdColumn = new Column();
    sourceBxiSpecIdColumn.setVisible(0);
    sourceBxiSpecIdColumn.setModel("PRODUCT.SPEC_ID");

    Column sourceBxiSpecCodeColumn = new Column();
    sourceBxiSpecCodeColumn.setPickList(new PickListDescriptor(specDataSet,
        new java.lang.String[] { "SPEC_ID" },
        new java.lang.String[] { "SPEC_CODE" },
        new java.lang.String[] { "SPEC_ID" }, "SPEC_CODE",
        true));
    sourceBxiSpecCodeColumn.setVisible(0);
    sourceBxiSpecCodeColumn.setModel("SPEC.SPEC_CODE");

    Column sourceBxiSpecNumColumn = new Column();
    sourceBxiSpecNumColumn.setPickList(new PickListDescriptor(specDataSet,
        new java.lang.String[] { "SPEC_ID" },
        new java.lang.String[] { "SPEC_NUM" },
        new java.lang.String[] { "SPEC_ID" }, "SPEC_NUM",
        true));
    sourceBxiSpecNumColumn.setWidth(6);
    sourceBxiSpecNumColumn.setVisible(0);
    sourceBxiSpecNumColumn.setModel("SPEC.SPEC_NUM");

    Column sourceBxiSpecNameColumn = new Column();
    sourceBxiSpecNameColumn.setEditable(false);
    sourceBxiSpecNameColumn.setPickList(new PickListDescriptor(specDataSet,
        new java.lang.String[] { "SPEC_ID" },
        new java.lang.String[] { "SPEC_NAME" },
        new java.lang.String[] { "SPEC_ID" }, "SPEC_NAME",
        true));
    sourceBxiSpecNameColumn.setModel("SPEC.SPEC_NAME");

    Column sourceBxiEgnStrColumn = new Column();
    sourceBxiEgnStrColumn.setVisible(0);
    sourceBxiEgnStrColumn.setModel("PSC_BXI.EGN_STR");

    Column sourceBxiSatIdColumn = new Column();
    sourceBxiSatIdColumn.setModel("PSC_BXI.SAT_ID");
    sourceBxiSatIdColumn.setVisible(0);

    Column sourceBxiSatNumColumn = new Column();
    sourceBxiSatNumColumn.setModel("SAT.SAT_NUM");
    sourceBxiSatNumColumn.setEditable(false);

    Column sourceBxiRtnaRateColumn = new Column();
    sourceBxiRtnaRateColumn.setModel("PSC_DTL.RTNA_RATE");
    sourceBxiRtnaRateColumn.setEditable(false);

    Column sourceBxiUnitPriceColumn = new Column();
    sourceBxiUnitPriceColumn.setModel("PSC_DTL.UNIT_PRICE");
    sourceBxiUnitPriceColumn.setEditable(false);

    Column sourceBxiDiscRateColumn = new Column();
    sourceBxiDiscRateColumn.setModel("PSC_DTL.DISC_RATE");
    sourceBxiDiscRateColumn.setEditable(false);

    Column sourceBxiFnlPriceColumn = new Column();
    sourceBxiFnlPriceColumn.setModel("PSC_DTL.FNL_PRICE");
    sourceBxiFnlPriceColumn.setEditable(false);

    Column sourceBxiTaxRateColumn = new Column();
    sourceBxiTaxRateColumn.setModel("PSC_DTL.TAX_RATE");
    sourceBxiTaxRateColumn.setEditable(false);

    Column sourceBxiTaxColumn = new Column();
    sourceBxiTaxColumn.setEditable(false);
    sourceBxiTaxColumn.setVisible(0);
    sourceBxiTaxColumn.setModel("PSC_DTL.TAX");

    Column sourceBxiMkUnitPriceColumn = new Column();
    sourceBxiMkUnitPriceColumn.setModel("PSC_DTL.MK_UNIT_PRICE");
    sourceBxiMkUnitPriceColumn.setEditable(false);

    Column sourceBxiMkvColumn = new Column();
    sourceBxiMkvColumn.setEditable(false);
    sourceBxiMkvColumn.setVisible(0);
    sourceBxiMkvColumn.setModel("PSC_DTL.MKV");

    Column sourceBxiUnitCodeColumn = new Column();
    sourceBxiUnitCodeColumn.setEditable(false);
    sourceBxiUnitCodeColumn.setModel("BXI_UNIT.BXI_UNIT_CODE");

    Column sourceBxiUnitNameColumn = new Column();
    sourceBxiUnitNameColumn.setEditable(false);
    sourceBxiUnitNameColumn.setModel("BXI_UNIT.BXI_UNIT_NAME");

    Column sourceBxiUnitQtyColumn = new Column();
    sourceBxiUnitQtyColumn.setModel("PSC_BXI.UNIT_QTY");
    sourceBxiUnitQtyColumn.setEditable(false);

    Column sourceBxiBoxColumn = new Column();
    sourceBxiBoxColumn.setModel("PSC_BXI.BOX");
    sourceBxiBoxColumn.setEditable(false);

    Column sourceBxiRcvBoxColumn = new Column();
    sourceBxiRcvBoxColumn.setEditable(false);
    sourceBxiRcvBoxColumn.setModel("PSC_BXI.RCV_BOX");

    Column sourceBxiQtyColumn = new Column();
    sourceBxiQtyColumn.setModel("PSC_DTL.QTY");
    sourceBxiQtyColumn.setEditable(false);

    // NEW_BOX copies the BOX metadata. BOX_QTY and BOX_VAL are computed per row by the listener
    // that applyLookupData adds to adjustTdDataSet, and the three sums feed the box totals labels.
    Column sourceBxiNewBoxColumn = new Column();
    sourceBxiNewBoxColumn.setModel("PSC_BXI.BOX");
    sourceBxiNewBoxColumn.setColumnName("NEW_BOX");
    sourceBxiNewBoxColumn.setCaption(resources.getString("NEW_BOX"));
    sourceBxiNewBoxColumn.setWidth(8);

    Column sourceBxiBoxQtyColumn = new Column();
    sourceBxiBoxQtyColumn.setModel("PSC_DTL.QTY");
    sourceBxiBoxQtyColumn.setColumnName("BOX_QTY");
    sourceBxiBoxQtyColumn.setEditable(false);
    sourceBxiBoxQtyColumn.setCalcType(1);

    Column sourceBxiBoxValColumn = new Column();
    sourceBxiBoxValColumn.setModel("PSC_DTL.VAL");
    sourceBxiBoxValColumn.setColumnName("BOX_VAL");
    sourceBxiBoxValColumn.setEditable(false);
    sourceBxiBoxValColumn.setCalcType(1);

    Column sourceBxiBoxSumColumn = new Column();
    sourceBxiBoxSumColumn.setModel("PSC_BXI.BOX");
    sourceBxiBoxSumColumn.setColumnName("BOX_SUM");
    sourceBxiBoxSumColumn.setAgg(new AggDescriptor(null, "NEW_BOX",
        new SumAggOperator()));
    sourceBxiBoxSumColumn.setCalcType(2);

    Column sourceBxiBoxQtySumColumn = new Column();
    sourceBxiBoxQtySumColumn.setVisible(0);
    sourceBxiBoxQtySumColumn.setModel("PSC_DTL.QTY");
    sourceBxiBoxQtySumColumn.setColumnName("BOX_QTY_SUM");
    sourceBxiBoxQtySumColumn.setAgg(new AggDescriptor(null, "BOX_QTY",
        new SumAggOperator()));
    sourceBxiBoxQtySumColumn.setCalcType(2);

    Column sourceBxiBoxValSumColumn = new Column();
    sourceBxiBoxValSumColumn.setVisible(0);
    sourceBxiBoxValSumColumn.setModel("PSC_DTL.VAL");
    sourceBxiBoxValSumColumn.setColumnName("BOX_VAL_SUM");
    sourceBxiBoxValSumColumn.setAgg(new AggDescriptor(null, "BOX_VAL",
        new SumAggOperator()));
    sourceBxiBoxValSumColumn.setCalcType(2);

    Column sourceBxiRemarksColumn = new Column();
    sourceBxiRemarksColumn.setModel("PSC_BXI.REMARKS");

    sourceBxiDataSet.setColumns(new Column[] { sourceBxiPucNumColumn, sourceBxiDocDateColumn,
        sourceBxiVenderIdColumn, sourceBxiVenderNumColumn, sourceBxiVenderNameColumn,
        sourceBxiProdCatIdColumn, sourceBxiProdIdColumn, sourceBxiProdCodeColumn,
        sourceBxiProdNameColumn, sourceBxiSpecGrpIdColumn, sourceBxiQtyDigitColumn,
        sourceBxiProdClsIdColumn, sourceBxiProdClsCodeColumn, sourceBxiColorIdColumn,
        sourceBxiColorCodeColumn, sourceBxiColorNameColumn, sourceBxiEditionColumn,
        sourceBxiEditionDescColumn, sourceBxiSpecIdColumn, sourceBxiSpecCodeColumn,
        sourceBxiSpecNumColumn, sourceBxiSpecNameColumn, sourceBxiEgnStrColumn,
        sourceBxiSatIdColumn, sourceBxiSatNumColumn, sourceBxiRtnaRateColumn,
        sourceBxiUnitPriceColumn, sourceBxiDiscRateColumn, sourceBxiFnlPriceColumn,
        sourceBxiTaxRateColumn, sourceBxiTaxColumn, sourceBxiMkUnitPriceColumn,
        sourceBxiMkvColumn, sourceBxiUnitCodeColumn, sourceBxiUnitNameColumn,
        sourceBxiUnitQtyColumn, sourceBxiBoxColumn, sourceBxiRcvBoxColumn,
        sourceBxiQtyColumn, sourceBxiNewBoxColumn, sourceBxiBoxQtyColumn,
        sourceBxiBoxValColumn, sourceBxiBoxSumColumn, sourceBxiBoxQtySumColumn,
        sourceBxiBoxValSumColumn, sourceBxiRemarksColumn });
    sourceBxiDataSet.open();

    // TdDataSet: sourceBxiTdDataSet
    adjustTdDataSet = sourceBxiTdDataSet = new TdDataSet();
    // Box source view with its load-row listener, attached to its storage set and opened now; its
    // key layout comes later, in applyLookupData.
    sourceBxiTdDataSet.addLoadRowListener(new SourceBxiTdDataSetLoadRowListener());
    sourceBxiTdDataSet.setDataSet(sourceBxiDataSet);
    sourceBxiTdDataSet.open();

    // DataSet column definitions: resultDataSet

    Column resultPucNumColumn = new Column();
    // Result PUC_NUM can be typed or picked; the table's editable checker allows it only on a new
    // row.
    resultPucNumColumn.setCustomEditable(true);
    resultPucNumColumn.addColumnCustomEditListener(new ResultDtlDataSetPucNumColumnCustomEditListener());
    resultPucNumColumn.addColumnChangeListener(new ResultDtlDataSetPucNumColumnChangeListener());
    resultPucNumColumn.setModel("PUC.PUC_NUM");

    Column resultVenderIdColumn = new Column();
    resultVenderIdColumn.setVisible(0);
    resultVenderIdColumn.setModel("VENDER.VENDER_ID");

    Column resultVenderNumColumn = new Column();
    resultVenderNumColumn.setModel("VENDER.VENDER_NUM");

    Column resultVenderNameColumn = new Column();
    resultVenderNameColumn.setModel("VENDER.VENDER_NAME");

    Column resultProdCatIdColumn = new Column();
    resultProdCatIdColumn.setModel("PSC.PROD_CAT_ID");
    resultProdCatIdColumn.setVisible(0);

    Column resultProdClsIdColumn = new Column();
    resultProdClsIdColumn.setVisible(0);
    resultProdClsIdColumn.setModel("PROD_CLS.PROD_CLS_ID");

    // Hidden class code that still has its dialog and validator, so class values written into it
    // are checked.
    Column resultProdClsCodeColumn = new Column();
    resultProdClsCodeColumn.setVisible(0);
    resultProdClsCodeColumn.setCustomEditable(true);
    resultProdClsCodeColumn.addColumnCustomEditListener(new ResultDtlDataSetProdClsCodeColumnCustomEditListener());
    resultProdClsCodeColumn.addColumnChangeListener(new ResultDtlDataSetProdClsCodeColumnChangeListener());
    resultProdClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");

    Column resultProdIdColumn = new Column();
    resultProdIdColumn.setVisible(0);
    resultProdIdColumn.setModel("PSC_DTL.PROD_ID");

    // PROD_CODE selects the product on a plain result line, through its dialog or a typed code.
    Column resultProdCodeColumn = new Column();
    resultProdCodeColumn.setCustomEditable(true);
    resultProdCodeColumn.addColumnCustomEditListener(new ResultDtlDataSetProdCodeColumnCustomEditListener());
    resultProdCodeColumn.addColumnChangeListener(new ResultDtlDataSetProdCodeColumnChangeListener());
    resultProdCodeColumn.setModel("PRODUCT.PROD_CODE");

    Column resultProdNameColumn = new Column();
    resultProdNameColumn.setEditable(false);
    resultProdNameColumn.setModel("PROD_CLS.PROD_NAME");

    Column resultSpecGrpIdColumn = new Column();
    resultSpecGrpIdColumn.setVisible(0);
    resultSpecGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");

    Column resultQtyDigitColumn = new Column();
    resultQtyDigitColumn.setVisible(0);
    resultQtyDigitColumn.setModel("PROD_CLS.QTY_DIGIT");

    Column resultColorIdColumn = new Column();
    resultColorIdColumn.setVisible(0);
    resultColorIdColumn.addColumnChangeListener(new ResultDtlDataSetColorIdColumnChangeListener());
    resultColorIdColumn.setModel("PRODUCT.COLOR_ID");

    Column resultColorCodeColumn = new Column();
    resultColorCodeColumn.setCustomEditable(true);
    resultColorCodeColumn.addColumnCustomEditListener(new ResultDtlDataSetColorCodeColumnCustomEditListener());
    resultColorCodeColumn.setPickList(new PickListDescriptor(colorDataSet,
        new java.lang.String[] { "COLOR_ID" },
        new java.lang.String[] { "COLOR_CODE" },
        new java.lang.String[] { "COLOR_ID" }, "COLOR_CODE",
        true));
    resultColorCodeColumn.setVisible(0);
    resultColorCodeColumn.setModel("COLOR.COLOR_CODE");

    Column resultColorNameColumn = new Column();
    resultColorNameColumn.setEditable(false);
    resultColorNameColumn.setPickList(new PickListDescriptor(colorDataSet,
        new java.lang.String[] { "COLOR_ID" },
        new java.lang.String[] { "COLOR_NAME" },
        new java.lang.String[] { "COLOR_ID" }, "COLOR_NAME",
        true));
    resultColorNameColumn.setModel("COLOR.COLOR_NAME");

    Column resultEditionColumn = new Column();
    resultEditionColumn.setModel("PRODUCT.EDITION");
    resultEditionColumn.setVisible(0);

    Column resultEditionDescColumn = new Column();
    resultEditionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
    resultEditionDescColumn.setPickList(new PickListDescriptor(editionDataSet,
        new java.lang.String[] { "CODE" },
        new java.lang.String[] { "DESCRIPTION" },
        new java.lang.String[] { "EDITION" }, "DESCRIPTION",
        true));
    resultEditionDescColumn.setEditable(false);

    Column resultSpecIdColumn = new Column();
    resultSpecIdColumn.setVisible(0);
    resultSpecIdColumn.setModel("PRODUCT.SPEC_ID");

    Column resultSpecCodeColumn = new Column();
    resultSpecCodeColumn.setPickList(new PickListDescriptor(specDataSet,
        new java.lang.String[] { "SPEC_ID" },
        new java.lang.String[] { "SPEC_CODE" },
        new java.lang.String[] { "SPEC_ID" }, "SPEC_CODE",
        true));
    resultSpecCodeColumn.setVisible(0);
    resultSpecCodeColumn.setModel("SPEC.SPEC_CODE");

    Column resultSpecNumColumn = new Column();
    resultSpecNumColumn.setPickList(new PickListDescriptor(specDataSet,
        new java.lang.String[] { "SPEC_ID" },
        new java.lang.String[] { "SPEC_NUM" },
        new java.lang.String[] { "SPEC_ID" }, "SPEC_NUM",
        true));
    resultSpecNumColumn.setWidth(6);
    resultSpecNumColumn.setVisible(0);
    resultSpecNumColumn.setModel("SPEC.SPEC_NUM");

    Column resultSpecNameColumn = new Column();
    resultSpecNameColumn.setEditable(false);
    resultSpecNameColumn.setPickList(new PickListDescriptor(specDataSet,
        new java.lang.String[] { "SPEC_ID" },
        new java.lang.String[] { "SPEC_NAME" },
        new java.lang.String[] { "SPEC_ID" }, "SPEC_NAME",
        true));
    resultSpecNameColumn.setModel("SPEC.SPEC_NAME");

    Column resultRtnaRateColumn = new Column();
    resultRtnaRateColumn.setModel("PSC_DTL.RTNA_RATE");
    resultRtnaRateColumn.setEditable(false);

    Column resultUnitPriceColumn = new Column();
    resultUnitPriceColumn.setModel("PSC_DTL.UNIT_PRICE");
    resultUnitPriceColumn.setEditable(false);

    Column resultDiscRateColumn = new Column();
    resultDiscRateColumn.setModel("PSC_DTL.DISC_RATE");
    resultDiscRateColumn.setEditable(false);

    Column resultFnlPriceColumn = new Column();
    resultFnlPriceColumn.setModel("PSC_DTL.FNL_PRICE");
    resultFnlPriceColumn.setEditable(false);

    Column resultTaxRateColumn = new Column();
    resultTaxRateColumn.setModel("PSC_DTL.TAX_RATE");
    resultTaxRateColumn.setEditable(false);

    Column resultMkUnitPriceColumn = new Column();
    resultMkUnitPriceColumn.setModel("PSC_DTL.MK_UNIT_PRICE");
    resultMkUnitPriceColumn.setEditable(false);

    // Editable QTY on result lines; its listener rounds the value and recomputes VAL.
    Column resultQtyColumn = new Column();
    resultQtyColumn.addColumnChangeListener(new ResultDtlDataSetQtyColumnChangeListener());
    resultQtyColumn.setModel("PSC_DTL.QTY");

    Column resultValColumn = new Column();
    resultValColumn.setModel("PSC_DTL.VAL");
    resultValColumn.setEditable(false);

    // Result totals sum QTY and VAL, which hold deltas once Adjust has run.
    Column resultQtySumColumn = new Column();
    resultQtySumColumn.setCalcType(2);
    resultQtySumColumn.setModel("PSC_DTL.QTY");
    resultQtySumColumn.setColumnName("QTY_SUM");
    resultQtySumColumn.setAgg(new AggDescriptor(null, "QTY",
        new SumAggOperator()));

    Column resultValSumColumn = new Column();
    resultValSumColumn.setCalcType(2);
    resultValSumColumn.setAgg(new AggDescriptor(null, "VAL",
        new SumAggOperator()));
    resultValSumColumn.setModel("PSC_DTL.VAL");
    resultValSumColumn.setColumnName("VAL_SUM");

    Column resultRemarksColumn = new Column();
    resultRemarksColumn.setModel("PSC_DTL.REMARKS");
    resultRemarksColumn.setEditable(false);

    resultDataSet.setColumns(new Column[] { resultPucNumColumn, resultVenderIdColumn,
        resultVenderNumColumn, resultVenderNameColumn, resultProdCatIdColumn,
        resultProdClsIdColumn, resultProdClsCodeColumn, resultProdIdColumn,
        resultProdCodeColumn, resultProdNameColumn, resultSpecGrpIdColumn,
        resultQtyDigitColumn, resultColorIdColumn, resultColorCodeColumn,
        resultColorNameColumn, resultEditionColumn, resultEditionDescColumn,
        resultSpecIdColumn, resultSpecCodeColumn, resultSpecNumColumn,
        resultSpecNameColumn, resultRtnaRateColumn, resultUnitPriceColumn,
        resultDiscRateColumn, resultFnlPriceColumn, resultTaxRateColumn,
        resultMkUnitPriceColumn, resultQtyColumn, resultValColumn,
        resultQtySumColumn, resultValSumColumn, resultRemarksColumn });
    // Rows pass through ResultDataSetRowFilterListener whenever the set is refiltered.
    resultDataSet.addRowFilterListener(new ResultDataSetRowFilterListener());

    // TdDataSet: resultTdDataSet
    resultSpreadDataSet = resultTdDataSet = new TdDataSet();
    // resultTdDataSet and resultSpreadDataSet are one object; its keys listener resolves PROD_CODE
    // for spread rows.
    resultTdDataSet.addKeysValidateListener(new ResultTdDataSetKeysValidateListener());

    // DataSet column definitions: resultBxiDataSet

    Column resultBxiPucNumColumn = new Column();
    // The box result columns for contract, class and colour delegate to the plain result set's
    // listeners.
    resultBxiPucNumColumn.setCustomEditable(true);
    resultBxiPucNumColumn.addColumnCustomEditListener(new ResultBxiDataSetPucNumColumnCustomEditListener());
    resultBxiPucNumColumn.addColumnChangeListener(new ResultBxiDataSetPucNumColumnChangeListener());
    resultBxiPucNumColumn.setModel("PUC.PUC_NUM");

    Column resultBxiVenderIdColumn = new Column();
    resultBxiVenderIdColumn.setVisible(0);
    resultBxiVenderIdColumn.setModel("VENDER.VENDER_ID");

    Column resultBxiVenderNumColumn = new Column();
    resultBxiVenderNumColumn.setModel("VENDER.VENDER_NUM");

    Column resultBxiVenderNameColumn = new Column();
    resultBxiVenderNameColumn.setModel("VENDER.VENDER_NAME");

    Column resultBxiProdCatIdColumn = new Column();
    resultBxiProdCatIdColumn.setModel("PSC.PROD_CAT_ID");
    resultBxiProdCatIdColumn.setVisible(0);

    Column resultBxiProdClsIdColumn = new Column();
    resultBxiProdClsIdColumn.setVisible(0);
    resultBxiProdClsIdColumn.setModel("PROD_CLS.PROD_CLS_ID");

    Column resultBxiProdClsCodeColumn = new Column();
    resultBxiProdClsCodeColumn.setCustomEditable(true);
    resultBxiProdClsCodeColumn.addColumnCustomEditListener(new ResultBxiDataSetProdClsCodeColumnCustomEditListener());
    resultBxiProdClsCodeColumn.addColumnChangeListener(new ResultBxiDataSetProdClsCodeColumnChangeListener());
    resultBxiProdClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");

    Column resultBxiProdIdColumn = new Column();
    resultBxiProdIdColumn.setVisible(0);
    resultBxiProdIdColumn.setModel("SUP.PROD_ID");

    Column resultBxiProdCodeColumn = new Column();
    resultBxiProdCodeColumn.setModel("PRODUCT.PROD_CODE");
    resultBxiProdCodeColumn.setEditable(false);

    Column resultBxiProdNameColumn = new Column();
    resultBxiProdNameColumn.setEditable(false);
    resultBxiProdNameColumn.setModel("PROD_CLS.PROD_NAME");

    Column resultBxiSpecGrpIdColumn = new Column();
    resultBxiSpecGrpIdColumn.setVisible(0);
    resultBxiSpecGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");

    Column resultBxiQtyDigitColumn = new Column();
    resultBxiQtyDigitColumn.setVisible(0);
    resultBxiQtyDigitColumn.setModel("PROD_CLS.QTY_DIGIT");

    Column resultBxiColorIdColumn = new Column();
    resultBxiColorIdColumn.setVisible(0);
    resultBxiColorIdColumn.addColumnChangeListener(new ResultBxiDataSetColorIdColumnChangeListener());
    resultBxiColorIdColumn.setModel("PRODUCT.COLOR_ID");

    Column resultBxiColorCodeColumn = new Column();
    resultBxiColorCodeColumn.setPickList(new PickListDescriptor(colorDataSet,
        new java.lang.String[] { "COLOR_ID" },
        new java.lang.String[] { "COLOR_CODE" },
        new java.lang.String[] { "COLOR_ID" }, "COLOR_CODE",
        true));
    resultBxiColorCodeColumn.setVisible(0);
    resultBxiColorCodeColumn.setCustomEditable(true);
    resultBxiColorCodeColumn.addColumnCustomEditListener(new ResultBxiDataSetColorCodeColumnCustomEditListener());
    resultBxiColorCodeColumn.setModel("COLOR.COLOR_CODE");

    Column resultBxiColorNameColumn = new Column();
    resultBxiColorNameColumn.setEditable(false);
    resultBxiColorNameColumn.setPickList(new PickListDescriptor(colorDataSet,
        new java.lang.String[] { "COLOR_ID" },
        new java.lang.String[] { "COLOR_NAME" },
        new java.lang.String[] { "COLOR_ID" }, "COLOR_NAME",
        true));
    resultBxiColorNameColumn.setModel("COLOR.COLOR_NAME");

    Column resultBxiEditionColumn = new Column();
    resultBxiEditionColumn.setModel("PRODUCT.EDITION");
    resultBxiEditionColumn.setVisible(0);

    Column resultBxiEditionDescColumn = new Column();
    resultBxiEditionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
    resultBxiEditionDescColumn.setPickList(new PickListDescriptor(editionDataSet,
        new java.lang.String[] { "CODE" },
        new java.lang.String[] { "DESCRIPTION" },
        new java.lang.String[] { "EDITION" }, "DESCRIPTION",
        true));
    resultBxiEditionDescColumn.setEditable(false);

    Column resultBxiSpecIdColumn = new Column();
    resultBxiSpecIdColumn.setVisible(0);
    resultBxiSpecIdColumn.setModel("PRODUCT.SPEC_ID");

    Column resultBxiSpecCodeColumn = new Column();
    resultBxiSpecCodeColumn.setPickList(new PickListDescriptor(specDataSet,
        new java.lang.String[] { "SPEC_ID" },
        new java.lang.String[] { "SPEC_CODE" },
        new java.lang.String[] { "SPEC_ID" }, "SPEC_CODE",
        true));
    resultBxiSpecCodeColumn.setVisible(0);
    resultBxiSpecCodeColumn.setModel("SPEC.SPEC_CODE");

    Column resultBxiSpecNumColumn = new Column();
    resultBxiSpecNumColumn.setPickList(new PickListDescriptor(specDataSet,
        new java.lang.String[] { "SPEC_ID" },
        new java.lang.String[] { "SPEC_NUM" },
        new java.lang.String[] { "SPEC_ID" }, "SPEC_NUM",
        true));
    resultBxiSpecNumColumn.setWidth(6);
    resultBxiSpecNumColumn.setVisible(0);
    resultBxiSpecNumColumn.setModel("SPEC.SPEC_NUM");

    Column resultBxiSpecNameColumn = new Column();
    resultBxiSpecNameColumn.setEditable(false);
    resultBxiSpecNameColumn.setPickList(new PickListDescriptor(specDataSet,
        new java.lang.String[] { "SPEC_ID" },
        new java.lang.String[] { "SPEC_NAME" },
        new java.lang.String[] { "SPEC_ID" }, "SPEC_NAME",
        true));
    resultBxiSpecNameColumn.setModel("SPEC.SPEC_NAME");

    Column resultBxiEgnStrColumn = new Column();
    resultBxiEgnStrColumn.setVisible(0);
    resultBxiEgnStrColumn.setModel("PSC_BXI.EGN_STR");

    Column resultBxiSatIdColumn = new Column();
    resultBxiSatIdColumn.setModel("PSC_BXI.SAT_ID");
    resultBxiSatIdColumn.setVisible(0);

    Column resultBxiSatNumColumn = new Column();
    resultBxiSatNumColumn.setModel("SAT.SAT_NUM");

    Column resultBxiRtnaRateColumn = new Column();
    resultBxiRtnaRateColumn.setModel("PSC_DTL.RTNA_RATE");
    resultBxiRtnaRateColumn.setEditable(false);

    Column resultBxiUnitPriceColumn = new Column();
    resultBxiUnitPriceColumn.setModel("PSC_DTL.UNIT_PRICE");
    resultBxiUnitPriceColumn.setEditable(false);

    Column resultBxiDiscRateColumn = new Column();
    resultBxiDiscRateColumn.setModel("PSC_DTL.DISC_RATE");
    resultBxiDiscRateColumn.setEditable(false);

    Column resultBxiFnlPriceColumn = new Column();
    resultBxiFnlPriceColumn.setModel("PSC_DTL.FNL_PRICE");
    resultBxiFnlPriceColumn.setEditable(false);

    Column resultBxiTaxRateColumn = new Column();
    resultBxiTaxRateColumn.setModel("PSC_DTL.TAX_RATE");
    resultBxiTaxRateColumn.setEditable(false);

    Column resultBxiTaxColumn = new Column();
    resultBxiTaxColumn.setEditable(false);
    resultBxiTaxColumn.setVisible(0);
    resultBxiTaxColumn.setModel("PSC_DTL.TAX");

    Column resultBxiMkUnitPriceColumn = new Column();
    resultBxiMkUnitPriceColumn.setModel("PSC_DTL.MK_UNIT_PRICE");
    resultBxiMkUnitPriceColumn.setEditable(false);

    Column resultBxiMkvColumn = new Column();
    resultBxiMkvColumn.setEditable(false);
    resultBxiMkvColumn.setVisible(0);
    resultBxiMkvColumn.setModel("PSC_DTL.MKV");

    Column resultBxiUnitCodeColumn = new Column();
    resultBxiUnitCodeColumn.setEditable(false);
    resultBxiUnitCodeColumn.setModel("BXI_UNIT.BXI_UNIT_CODE");

    Column resultBxiUnitNameColumn = new Column();
    resultBxiUnitNameColumn.setEditable(false);
    resultBxiUnitNameColumn.setModel("BXI_UNIT.BXI_UNIT_NAME");

    Column resultBxiUnitQtyColumn = new Column();
    resultBxiUnitQtyColumn.setModel("PSC_BXI.UNIT_QTY");
    resultBxiUnitQtyColumn.setEditable(false);

    Column resultBxiBoxColumn = new Column();
    resultBxiBoxColumn.setModel("PSC_BXI.BOX");

    Column resultBxiQtyColumn = new Column();
    // Per-spec quantity template; the view expands QTY by SPEC_NUM, and each edit is rounded to
    // QTY_DIGIT.
    resultBxiQtyColumn.setModel("EGN_TBL_DTL.QTY");
    resultBxiQtyColumn.addColumnChangeListener(new ResultBxiDataSetQtyColumnChangeListener());

    Column resultBxiValColumn = new Column();
    resultBxiValColumn.setEditable(false);
    resultBxiValColumn.setModel("PSC_DTL.VAL");

    Column resultBxiBoxSumColumn = new Column();
    resultBxiBoxSumColumn.setModel("PSC_BXI.BOX");
    resultBxiBoxSumColumn.setColumnName("BOX_SUM");
    resultBxiBoxSumColumn.setAgg(new AggDescriptor(null, "BOX",
        new SumAggOperator()));
    resultBxiBoxSumColumn.setCalcType(2);

    Column resultBxiRemarksColumn = new Column();
    resultBxiRemarksColumn.setModel("PSC_BXI.REMARKS");

    resultBxiDataSet.setColumns(new Column[] { resultBxiPucNumColumn, resultBxiVenderIdColumn,
        resultBxiVenderNumColumn, resultBxiVenderNameColumn, resultBxiProdCatIdColumn,
        resultBxiProdClsIdColumn, resultBxiProdClsCodeColumn, resultBxiProdIdColumn,
        resultBxiProdCodeColumn, resultBxiProdNameColumn, resultBxiSpecGrpIdColumn,
        resultBxiQtyDigitColumn, resultBxiColorIdColumn, resultBxiColorCodeColumn,
        resultBxiColorNameColumn, resultBxiEditionColumn, resultBxiEditionDescColumn,
        resultBxiSpecIdColumn, resultBxiSpecCodeColumn, resultBxiSpecNumColumn,
        resultBxiSpecNameColumn, resultBxiEgnStrColumn, resultBxiSatIdColumn,
        resultBxiSatNumColumn, resultBxiRtnaRateColumn, resultBxiUnitPriceColumn,
        resultBxiDiscRateColumn, resultBxiFnlPriceColumn, resultBxiTaxRateColumn,
        resultBxiTaxColumn, resultBxiMkUnitPriceColumn, resultBxiMkvColumn,
        resultBxiUnitCodeColumn, resultBxiUnitNameColumn, resultBxiUnitQtyColumn,
        resultBxiBoxColumn, resultBxiQtyColumn, resultBxiValColumn,
        resultBxiBoxSumColumn, resultBxiRemarksColumn });
    resultBxiDataSet.open();

    // TdDataSet: resultBxiTdDataSet
    bxiResultTdDataSet = resultBxiTdDataSet = new TdDataSet();
    // Box result view: key checks are delegated to resultTdDataSet's listener, plus a load-row
    // listener and a column listener for totals and assortments.
    resultBxiTdDataSet.addKeysValidateListener(new ResultBxiTdDataSetTdKeysValidateListener());
    resultBxiTdDataSet.addLoadRowListener(new ResultBxiTdDataSetLoadRowListener());
    resultBxiTdDataSet.addColumnChangeListener(new ResultBxiTdDataSetColumnChangeListener());
    resultBxiTdDataSet.setDataSet(resultBxiDataSet);
    resultBxiTdDataSet.open();

    // End of InitStorageDataSets

    // Begin of InitFrame

    setTitle(resources.getString("PURCHASE_CONTRACT_BATCH_ADJUST"));
    // Closing does nothing by itself. internalFrameClosing interrupts wireWorker and disposes the
    // frame.
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    setResizable(true);
    setIconifiable(true);
    setMaximizable(true);
    setClosable(true);

    // End of InitFrame

    // Begin of InitComponents

    // InitComponent: toolBar
    toolBar = new JToolBar(DataModel.getDefault().getCaption(
        "TOOL_BAR"));
    getContentPane().add(toolBar, BorderLayout.NORTH);

    // InitComponent: closeButton
    closeButton = new JButton();
    closeButton.setAction(closeAction);
    closeButton.setText("");
    toolBar.add(closeButton);
    toolBar.addSeparator();

    // InitComponent: executeButton
    executeButton = new JButton();
    executeButton.setAction(executAction);
    executeButton.setText("");
    toolBar.add(executeButton);
    toolBar.addSeparator();

    // InitComponent: autoActionCheckBox
    autoActionCheckBox = new JCheckBox();
    // Checked by default; Run then sends PROGRESS CK, and an empty PROGRESS otherwise.
    autoActionCheckBox.setText(MessageFormat.format(DataModel.getDefault()
        .getCaption("AUTO_ACTION"),
        new Object[] { DataModel.getDefault().getCaption("CHECK") }));
    autoActionCheckBox.setSelected(true);
    toolBar.add(autoActionCheckBox);

    // InitComponent: toolBarSpacer
    toolBarSpacer = new JPanel();
    toolBar.add(toolBarSpacer);

    // InitComponent: bxiCheckBox
    bxiCheckBox = new JCheckBox();
    // Mode switch for the whole frame; its listener empties every source and result set.
    bxiCheckBox.setText(DataModel.getDefault().getCaption("PSC.BXI_ENABLED"));
    bxiCheckBox.addItemListener(new BxiEnabledCheckBoxItemListener());
    toolBar.add(bxiCheckBox);

    // InitComponent: mainSplitPane
    mainSplitPane = new JSplitPane();
    mainSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
    mainSplitPane.setOneTouchExpandable(true);
    getContentPane().add(mainSplitPane, BorderLayout.CENTER);

    mainSplitPane.setTopComponent(null);

    // InitComponent: tabbedPane
    tabbedPane = new JTabbedPane();
    mainSplitPane.setBottomComponent(tabbedPane);

    // InitComponent: sourcePanel
    sourcePanel = new JPanel();
    sourcePanel.setLayout(new BorderLayout());
    tabbedPane.addTab(DataModel.getDefault().getCaption("SOURCE"),
        sourcePanel);

    // InitComponent: sourceHeaderPanel
    sourceHeaderPanel = new JPanel();
    sourceHeaderPanel.setLayout(new BorderLayout());
    sourcePanel.add(sourceHeaderPanel, BorderLayout.NORTH);

    // InitComponent: sourceToolBar
    sourceToolBar = new JToolBar(DataModel.getDefault().getCaption(
        "TOOL_BAR"));
    sourceHeaderPanel.add(sourceToolBar, BorderLayout.NORTH);

    // InitComponent: sourceRefreshButton
    sourceRefreshButton = new JButton();
    sourceRefreshButton.setAction(sourceRefreshAction);
    sourceRefreshButton.setText("");
    sourceToolBar.add(sourceRefreshButton);
    sourceToolBar.addSeparator();

    // InitComponent: sourceApplyButton
    sourceApplyButton = new JButton();
    sourceApplyButton.setAction(sourceApplyAction);
    sourceApplyButton.setText("");
    sourceToolBar.add(sourceApplyButton);
    sourceToolBar.addSeparator();

    // InitComponent: sourceDiscardButton
    sourceDiscardButton = new JButton();
    sourceDiscardButton.setAction(sourceDiscardAction);
    sourceDiscardButton.setText("");
    sourceToolBar.add(sourceDiscardButton);
    sourceToolBar.addSeparator();

    // InitComponent: sourceReplaceCheckBox
    dataSetboxCheckBox = sourceReplaceCheckBox = new JCheckBox();
    // Also named dataSetboxCheckBox; checking it shows the replace panel.
    sourceReplaceCheckBox.setText(DataModel.getDefault().getCaption("REPLACE"));
    sourceReplaceCheckBox.addItemListener(new SourceReplaceCheckItemListener());
    sourceToolBar.add(sourceReplaceCheckBox);
    sourceToolBar.addSeparator();

    // InitComponent: eliminateArrivedCheckBox
    qtyCheckBox = eliminateArrivedCheckBox = new JCheckBox();
    // Also named qtyCheckBox; its state is sent to the server as ELIMINATE_THE_ARRIVED.
    eliminateArrivedCheckBox.setText(resources.getString("ELIMINATE_THE_ARRIVED"));
    sourceToolBar.add(eliminateArrivedCheckBox);

    // InitComponent: sourceToolBarSpacer
    sourceToolBarSpacer = new JPanel();
    sourceToolBar.add(sourceToolBarSpacer);

    // InitComponent: allProductCheckBox
    autoCheckBox = allProductCheckBox = new JCheckBox();
    // Also named autoCheckBox; its state is sent as INCL_ALL_PROD.
    allProductCheckBox.setText(resources.getString("ALL_PRODUCT"));
    sourceToolBar.add(allProductCheckBox);

    // InitComponent: sourceSpreadCheckBox
    bxiSubCheckBox2 = sourceSpreadCheckBox = new JCheckBox();
    // Also named bxiSubCheckBox2; it switches the source table to the spread view.
    sourceSpreadCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
    sourceSpreadCheckBox.addItemListener(new SourceSpreadedCheckItemListener());
    sourceToolBar.add(sourceSpreadCheckBox);

    // InitComponent: sourceFilterPanel
    filterPanel = sourceFilterPanel = new DataSetFilterPanel();
    // Also named filterPanel; its name forms part of the config key loaded in the constructor.
    sourceFilterPanel.setName("dataSetFilterPanel");
    sourceFilterPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
        .getCaption("FILTER_CONDITIONS"), TitledBorder.DEFAULT_JUSTIFICATION,
        TitledBorder.DEFAULT_POSITION, null, null));
    sourceHeaderPanel.add(sourceFilterPanel, BorderLayout.CENTER);

    // InitComponent: sourceTablePanel
    sourceTablePanel = new JPanel();
    sourceTablePanel.setBorder(new TitledBorder(null, MessageFormat
        .format(DataModel.getDefault().getCaption("LIST_OF"),
            new Object[] { DataModel.getDefault().getCaption(
                "SOURCE") }),
        TitledBorder.DEFAULT_JUSTIFICATION,
        TitledBorder.DEFAULT_POSITION, null, null));
    sourceTablePanel.setLayout(new BorderLayout());
    sourcePanel.add(sourceTablePanel, BorderLayout.CENTER);

    // InitComponent: sourceScrollPane
    sourceScrollPane = new TableScrollPane();
    sourceTablePanel.add(sourceScrollPane, BorderLayout.CENTER);

    // InitComponent: sourceTable
    sourceTable = new JdbTable();
    sourceTable.setName("sourceTable");
    sourceTable.setDataSet(sourceDataSet);
    sourceScrollPane.setViewportView(sourceTable);
    sourceScrollPane.setPreferredSize(new Dimension(sourceTable
        .getRowHeight() * 45, sourceTable.getRowHeight() * 15));

    // InitComponent: sourceSouthPanel
    sourceSouthPanel = new JPanel();
    sourceSouthPanel.setLayout(new BorderLayout());
    sourcePanel.add(sourceSouthPanel, BorderLayout.SOUTH);

    // InitComponent: sourceTotalsPanel
    sourceTotalsPanel = new JPanel();
    GridBagLayout sourceTotalsLayout = new GridBagLayout();
    sourceTotalsLayout.rowHeights = new int[1];
    sourceTotalsLayout.columnWidths = new int[11];
    sourceTotalsLayout.columnWidths[10] = 5;
    sourceTotalsPanel.setLayout(sourceTotalsLayout);
    sourceSouthPanel.add(sourceTotalsPanel, BorderLayout.WEST);

    // InitComponent: sourceBoxCaption
    bxiPriceCaption = sourceBoxCaption = new JLabel();
    // Box captions and labels start hidden; the mode listener swaps them with the plain ones.
    sourceBoxCaption.setText(DataModel.getDefault().getLabel("PSC.TTL_BOX"));
    sourceBoxCaption.setVisible(false);
    sourceTotalsPanel.add(sourceBoxCaption, new GridBagConstraints(0, 0, 1, 1,
        0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 5, 0, 0), 0, 0));

    // InitComponent: sourceBoxLabel
    bxiPriceLabel = sourceBoxLabel = new JdbLabel();
    sourceBoxLabel.setText("0");
    sourceBoxLabel.setDataSet(sourceBxiTdDataSet);
    sourceBoxLabel.setVisible(false);
    sourceTotalsPanel.add(sourceBoxLabel, new GridBagConstraints(1, 0, 1, 1, 0.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    // InitComponent: sourceBxiQtyCaption
    batchNoCaption = sourceBxiQtyCaption = new JLabel();
    sourceBxiQtyCaption.setText(DataModel.getDefault().getLabel("TTL_QTY"));
    sourceBxiQtyCaption.setVisible(false);
    sourceTotalsPanel.add(sourceBxiQtyCaption, new GridBagConstraints(2, 0, 1, 1,
        0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 5, 0, 0), 0, 0));

    // InitComponent: sourceBxiQtyLabel
    batchNoLabel = sourceBxiQtyLabel = new JdbLabel();
    sourceBxiQtyLabel.setDataSet(sourceBxiTdDataSet);
    sourceBxiQtyLabel.setVisible(false);
    sourceBxiQtyLabel.setText("0");
    sourceTotalsPanel.add(sourceBxiQtyLabel, new GridBagConstraints(3, 0, 1, 1, 0.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    // InitComponent: sourceQtyCaption
    resultTitleLabel = sourceQtyCaption = new JLabel();
    sourceQtyCaption.setText(DataModel.getDefault().getLabel("TTL_QTY"));
    sourceTotalsPanel.add(sourceQtyCaption, new GridBagConstraints(4, 0, 1, 1,
        0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 5, 0, 0), 0, 0));

    // InitComponent: sourceQtyLabel
    boxLabel = sourceQtyLabel = new JdbLabel();
    sourceQtyLabel.setDataSet(sourceDataSet);
    sourceQtyLabel.setText("0");
    sourceTotalsPanel.add(sourceQtyLabel, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    // InitComponent: sourceValCaption
    qtyCaption = sourceValCaption = new JLabel();
    sourceValCaption.setText(DataModel.getDefault().getLabel("TTL_VAL"));
    sourceTotalsPanel.add(sourceValCaption, new GridBagConstraints(6, 0, 1, 1, 0.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 5, 0, 0), 0, 0));

    // InitComponent: sourceValLabel
    qtyLabel = sourceValLabel = new JdbLabel();
    sourceValLabel.setDataSet(sourceDataSet);
    sourceValLabel.setText("0");
    sourceTotalsPanel.add(sourceValLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    // InitComponent: sourceBxiValCaption
    editionLabel2 = sourceBxiValCaption = new JLabel();
    sourceBxiValCaption.setText(DataModel.getDefault().getLabel("TTL_VAL"));
    // Placed in the same grid cells as the plain value caption and label; the mode listener shows
    // one pair and hides the other.
    sourceTotalsPanel.add(sourceBxiValCaption, new GridBagConstraints(6, 0, 1, 1, 0.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 5, 0, 0), 0, 0));

    // InitComponent: sourceBxiValLabel
    newQtyLabel = sourceBxiValLabel = new JdbLabel();
    sourceBxiValLabel.setDataSet(sourceBxiTdDataSet);
    sourceBxiValLabel.setText("0");
    sourceBxiValLabel.setVisible(false);
    sourceTotalsPanel.add(sourceBxiValLabel, new GridBagConstraints(7, 0, 1, 1, 0.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    // InitComponent: sourceRowCountPanel
    sourceRowCountPanel = new JPanel();
    GridBagLayout sourceRowCountLayout = new GridBagLayout();
    sourceRowCountLayout.rowHeights = new int[1];
    sourceRowCountLayout.columnWidths = new int[2];
    sourceRowCountPanel.setLayout(sourceRowCountLayout);
    sourceSouthPanel.add(sourceRowCountPanel, BorderLayout.EAST);

    // InitComponent: sourceRowCountCaption
    sourceRowCountCaption = new JLabel();
    sourceRowCountCaption.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
    sourceRowCountPanel.add(sourceRowCountCaption, new GridBagConstraints(0, 0, 1, 1, 0.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(5, 5, 5, 0), 0, 0));

    // InitComponent: sourceRowCountLabel
    sourceRowCountLabel = new JdbLabel();
    sourceRowCountLabel.setText("0");
    sourceRowCountPanel.add(sourceRowCountLabel, new GridBagConstraints(1, 0, 1, 1, 0.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(5, 0, 5, 5), 0, 0));

    // InitComponent: replacePanel
    buttonPanel = replacePanel = new JPanel();
    // Also named buttonPanel; hidden until the Replace checkbox is checked.
    sourceSouthPanel.add(replacePanel, BorderLayout.NORTH);
    replacePanel.setBorder(new TitledBorder(null, DataModel.getDefault()
        .getCaption("REPLACE"), TitledBorder.DEFAULT_JUSTIFICATION,
        TitledBorder.DEFAULT_POSITION, null, null));
    GridBagLayout replaceLayout = new GridBagLayout();
    replaceLayout.rowHeights = new int[2];
    replaceLayout.rowHeights[1] = 5;
    replaceLayout.columnWidths = new int[12];
    replaceLayout.columnWidths[0] = 5;
    replaceLayout.columnWidths[3] = 5;
    replaceLayout.columnWidths[6] = 5;
    replaceLayout.columnWidths[9] = 5;
    replaceLayout.columnWidths[11] = 5;
    replacePanel.setLayout(replaceLayout);

    // InitComponent: prodClsCodeLabel
    prodClsCodeLabel = new JLabel();
    prodClsCodeLabel.setText(DataModel.getDefault().getLabel("PROD_CLS.PROD_CLS_CODE"));
    replacePanel.add(prodClsCodeLabel, new GridBagConstraints(1, 0, 1, 1, 0.0,
        0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    // InitComponent: prodClsCodeFieldPanel
    prodClsCodeFieldPanel = new JPanel();
    prodClsCodeFieldPanel.setLayout(new BorderLayout());
    replacePanel.add(prodClsCodeFieldPanel, new GridBagConstraints(2, 0, 1,
        1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    // InitComponent: prodClsCodeField
    prodClsCodeField = new JdbTextField();
    // Bound to actionDataSet; a typed code runs the replace panel's class validator.
    prodClsCodeField.setColumns(10);
    prodClsCodeField.setDataSet(actionDataSet);
    prodClsCodeField.setColumnName("PROD_CLS_CODE");
    prodClsCodeFieldPanel.add(prodClsCodeField);

    // InitComponent: prodClsCodeButton
    prodClsCodeButton = new JdbButton();
    prodClsCodeButton.setDataSet(actionDataSet);
    prodClsCodeButton.setColumnName("PROD_CLS_CODE");
    prodClsCodeButton.setMargin(new Insets(0, 0, 0, 0));
    prodClsCodeButton.setIcon(new ImageIcon(this.getClass().getClassLoader()
        .getResource(
            "com/jalratro/workbench/resources/buttons/find.png")));
    prodClsCodeFieldPanel.add(prodClsCodeButton, BorderLayout.EAST);

    // InitComponent: colorLabel
    colorLabel = new JLabel();
    colorLabel.setText(DataModel.getDefault().getLabel("COLOR"));
    replacePanel.add(colorLabel, new GridBagConstraints(4, 0, 1, 1, 0.0,
        0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    // InitComponent: colorFieldPanel
    colorFieldPanel = new JPanel();
    colorFieldPanel.setLayout(new BorderLayout());
    replacePanel.add(colorFieldPanel, new GridBagConstraints(5, 0, 1, 1,
        1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    // InitComponent: colorCombo
    colorCombo = new JdbComboBox();
    colorCombo
        .setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
    colorCombo.setDataSet(actionDataSet);
    colorCombo.setColumnName("COLOR_NAME");
    colorFieldPanel.add(colorCombo);

    // InitComponent: colorButton
    colorButton = new JdbButton();
    colorButton.setDataSet(actionDataSet);
    colorButton.setColumnName("COLOR_NAME");
    colorButton.setMargin(new Insets(0, 0, 0, 0));
    colorButton.setIcon(new ImageIcon(this.getClass().getClassLoader()
        .getResource(
            "com/jalratro/workbench/resources/buttons/find.png")));
    colorFieldPanel.add(colorButton, BorderLayout.EAST);

    // InitComponent: editionLabel
    editionLabel = new JLabel();
    editionLabel.setText(DataModel.getDefault().getLabel("PROD_CLS.EDITION"));
    replacePanel.add(editionLabel, new GridBagConstraints(7, 0, 1, 1, 0.0,
        0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    // InitComponent: editionCombo
    editionCombo = new JdbComboBox();
    editionCombo
        .setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
    editionCombo.setDataSet(actionDataSet);
    editionCombo.setColumnName("EDITION_DESC");
    replacePanel.add(editionCombo, new GridBagConstraints(8, 0, 1, 1, 1.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    // InitComponent: spacePanel
    spacePanel = new JPanel();
    replacePanel.add(spacePanel, new GridBagConstraints(9, 0, 1, 1, 1.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    spacePanel.setLayout(new BorderLayout(0, 0));

    // InitComponent: replaceButton
    replaceButton = new JButton();
    replaceButton.setAction(sourceReplaceAction);
    replaceButton.setText(DataModel.getDefault().getCaption("REPLACE"));
    replacePanel.add(replaceButton, new GridBagConstraints(10, 0, 1, 1,
        0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    replacePanel.setVisible(false);

    // InitComponent: resultPanel
    detailPanel = resultPanel = new JPanel();
    // Also named detailPanel, the tab that validateRow switches to.
    resultPanel.setLayout(new BorderLayout());
    tabbedPane.addTab(DataModel.getDefault().getCaption("RESULT"),
        resultPanel);

    // InitComponent: resultToolBar
    resultToolBar = new JToolBar(DataModel.getDefault().getCaption(
        "TOOL_BAR"));
    resultPanel.add(resultToolBar, BorderLayout.NORTH);

    // InitComponent: resultNewButton
    resultNewButton = new JButton();
    resultNewButton.setAction(resultNewAction);
    resultNewButton.setText("");
    resultToolBar.add(resultNewButton);

    // InitComponent: resultDeleteButton
    resultDeleteButton = new JButton();
    resultDeleteButton.setAction(resultDeleteAction);
    resultDeleteButton.setText("");
    resultToolBar.add(resultDeleteButton);

    // InitComponent: resultClearButton
    resultClearButton = new JButton();
    resultClearButton.setAction(resultClearAction);
    resultClearButton.setText("");
    resultToolBar.add(resultClearButton);
    resultToolBar.addSeparator();

    // InitComponent: resultShieldCheckBox
    filterCheckBox = resultShieldCheckBox = new JCheckBox();
    // Also named filterCheckBox; the constructor's filter listener refilters only while it is
    // checked.
    resultShieldCheckBox.addItemListener(new ResultShieldCheckItemListener());
    resultShieldCheckBox.setText(DataModel.getDefault().getCaption("SHIELD"));
    resultToolBar.add(resultShieldCheckBox);

    // InitComponent: resultToolBarSpacer
    resultToolBarSpacer = new JPanel();
    resultToolBar.add(resultToolBarSpacer);

    // InitComponent: resultSpreadCheckBox
    autoBoxCheckBox = resultSpreadedCheckBox = resultSpreadCheckBox = new JCheckBox();
    // One checkbox under three names: autoBoxCheckBox, resultSpreadedCheckBox and
    // resultSpreadCheckBox.
    resultSpreadCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
    resultSpreadCheckBox.addItemListener(new ResultSpreadedCheckItemListener());
    resultToolBar.add(resultSpreadCheckBox);

    // InitComponent: resultTablePanel
    resultTablePanel = new JPanel();
    resultTablePanel.setLayout(new BorderLayout());
    resultPanel.add(resultTablePanel, BorderLayout.CENTER);
    resultTablePanel.setBorder(new TitledBorder(null, MessageFormat.format(
        DataModel.getDefault().getCaption("LIST_OF"), new Object[] {
            DataModel.getDefault().getCaption("RESULT") }),
            TitledBorder.DEFAULT_JUSTIFICATION,
            TitledBorder.DEFAULT_POSITION, null, null));

    // InitComponent: resultScrollPane
    resultScrollPane = new TableScrollPane();
    resultTablePanel.add(resultScrollPane, BorderLayout.CENTER);

    // InitComponent: resultTable
    resultTable = new JdbTable();
    resultTable.setName("resultTable");
    resultTable.setDataSet(resultDataSet);
    resultScrollPane.setViewportView(resultTable);
    resultScrollPane.setPreferredSize(new Dimension(resultTable
        .getRowHeight() * 30, resultTable.getRowHeight() * 12));

    // InitComponent: resultShieldPanel
    resultFilterPanel = checkItemFilterPanel = resultShieldPanel = new DataSetFilterPanel();
    // One panel under three names: resultFilterPanel, checkItemFilterPanel and resultShieldPanel.
    // It stays hidden until the shield checkbox is checked.
    resultShieldPanel.setName("resultShieldPanel");
    resultShieldPanel.setVisible(false);
    resultShieldPanel.setBorder(new TitledBorder(null, DataModel
        .getDefault().getCaption("SHIELD_CONDITIONS"),
        TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,
        null, null));
    resultTablePanel.add(resultShieldPanel, BorderLayout.SOUTH);

    // InitComponent: resultSouthPanel
    resultSouthPanel = new JPanel();
    resultSouthPanel.setLayout(new BorderLayout());
    resultPanel.add(resultSouthPanel, BorderLayout.SOUTH);

    // InitComponent: resultTotalsPanel
    resultTotalsPanel = new JPanel();
    GridBagLayout resultTotalsLayout = new GridBagLayout();
    resultTotalsLayout.rowHeights = new int[3];
    resultTotalsLayout.rowHeights[0] = 5;
    resultTotalsLayout.rowHeights[2] = 5;
    resultTotalsLayout.columnWidths = new int[10];
    resultTotalsLayout.columnWidths[9] = 5;
    resultTotalsPanel.setLayout(resultTotalsLayout);
    resultSouthPanel.add(resultTotalsPanel, BorderLayout.WEST);

    // InitComponent: resultBoxCaption
    bxiQtyCaption = resultBoxCaption = new JLabel();
    // Box result captions and labels start hidden; resultBxiQtyLabel and resultBxiValLabel get
    // their text from refreshTotals.
    resultBoxCaption.setText(DataModel.getDefault().getLabel("PSC.TTL_BOX"));
    resultBoxCaption.setVisible(false);
    resultTotalsPanel.add(resultBoxCaption, new GridBagConstraints(0, 0, 1, 1, 0.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 5, 0, 0), 0, 0));

    // InitComponent: resultBoxLabel
    bxiQtyLabel = resultBoxLabel = new JdbLabel();
    resultBoxLabel.setDataSet(resultBxiTdDataSet);
    resultBoxLabel.setText("0");
    resultBoxLabel.setVisible(false);
    resultTotalsPanel.add(resultBoxLabel, new GridBagConstraints(1, 0, 1, 1, 0.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    // InitComponent: resultBxiQtyCaption
    bxiTitleLabel = resultBxiQtyCaption = new JLabel();
    resultBxiQtyCaption.setText(DataModel.getDefault().getLabel("TTL_QTY"));
    resultBxiQtyCaption.setVisible(false);
    resultTotalsPanel.add(resultBxiQtyCaption, new GridBagConstraints(2, 0, 1, 1,
        0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 5, 0, 0), 0, 0));

    // InitComponent: resultBxiQtyLabel
    bxiAmountLabel = resultBxiQtyLabel = new JdbLabel();
    resultBxiQtyLabel.setText("0");
    resultBxiQtyLabel.setVisible(false);
    resultTotalsPanel.add(resultBxiQtyLabel, new GridBagConstraints(3, 0, 1, 1, 0.0,
        0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    // InitComponent: resultQtyCaption
    clsLabel = resultQtyCaption = new JLabel();
    resultQtyCaption.setText(DataModel.getDefault().getLabel("TTL_QTY"));
    resultTotalsPanel.add(resultQtyCaption, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 5, 0, 0), 0, 0));

    // InitComponent: resultQtyLabel
    resultQtyValue = resultQtyLabel = new JdbLabel();
    resultQtyLabel.setDataSet(resultDataSet);
    resultQtyLabel.setText("0");
    resultTotalsPanel.add(resultQtyLabel, new GridBagConstraints(5, 0, 1, 1, 0.0,
        0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    // InitComponent: resultValCaption
    ownerCaption = resultValCaption = new JLabel();
    resultValCaption.setText(DataModel.getDefault().getLabel("TTL_VAL"));
    resultTotalsPanel.add(resultValCaption, new GridBagConstraints(6, 0, 1, 1,
        0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 5, 0, 0), 0, 0));

    // InitComponent: resultValLabel
    ownerLabel = resultValLabel = new JdbLabel();
    resultValLabel.setDataSet(resultDataSet);
    resultValLabel.setText("0");
    resultTotalsPanel.add(resultValLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    // InitComponent: resultBxiValCaption
    mfgLabel = resultBxiValCaption = new JLabel();
    resultBxiValCaption.setText(DataModel.getDefault().getLabel("TTL_VAL"));
    resultBxiValCaption.setVisible(false);
    resultTotalsPanel.add(resultBxiValCaption, new GridBagConstraints(6, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 5, 0, 0), 0, 0));

    // InitComponent: resultBxiValLabel
    bxiVendorLabel = resultBxiValLabel = new JdbLabel();
    resultBxiValLabel.setText("0");
    resultBxiValLabel.setVisible(false);
    resultTotalsPanel.add(resultBxiValLabel, new GridBagConstraints(7, 0, 1, 1, 0.0,
        0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    // InitComponent: resultRowCountPanel
    resultRowCountPanel = new JPanel();
    GridBagLayout resultRowCountLayout = new GridBagLayout();
    resultRowCountLayout.rowHeights = new int[1];
    resultRowCountLayout.columnWidths = new int[2];
    resultRowCountPanel.setLayout(resultRowCountLayout);
    resultSouthPanel.add(resultRowCountPanel, BorderLayout.EAST);

    // InitComponent: resultRowCountCaption
    resultRowCountCaption = new JLabel();
    resultRowCountCaption.setText(DataModel.getDefault()
        .getLabel("ROW_COUNT"));
    resultRowCountPanel.add(resultRowCountCaption, new GridBagConstraints(0, 0, 1,
        1, 0.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));

    // InitComponent: resultRowCountLabel
    currencyLabel = resultRowCountLabel = new JdbLabel();
    // Also named currencyLabel; refreshButtonStates writes the result row count into it.
    resultRowCountLabel.setText("0");
    resultRowCountPanel.add(resultRowCountLabel, new GridBagConstraints(1, 0, 1, 1, 0.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(5, 0, 5, 5), 0, 0));

    // InitComponent: bottomPanel
    bottomPanel = new JPanel();
    bottomPanel.setLayout(new BorderLayout());
    getContentPane().add(bottomPanel, BorderLayout.SOUTH);

    // InitComponent: bottomWestPanel
    bottomWestPanel = new JPanel();
    // Passed to wireWorker.attachDesktop when the frame first opens.
    bottomWestPanel.setLayout(new BorderLayout());
    bottomPanel.add(bottomWestPanel, BorderLayout.WEST);

    // InitComponent: bottomCenterPanel
    bottomCenterPanel = new JPanel();
    bottomCenterPanel.setLayout(new BorderLayout());
    bottomPanel.add(bottomCenterPanel, BorderLayout.CENTER);

    // End of InitComponents
  }

  /**
   * The bundle is looked up by package name plus ".Res", e.g.
   * com.jalratro.crosslink.purchase.order.client.Res. If it cannot be found, loading this
   * class fails.
   */
  private static ResourceBundle resources = ResourceBundle.getBundle(PurchaseContractBatchAdjustFrame.class.getPackage().getName() + ".Res");

  /**
   * Builds the widgets, loads saved filter layouts, and installs the table and data set listeners.
   * It also registers the frame listener whose first open event starts the parameter and lookup
   * load.
   */
  public PurchaseContractBatchAdjustFrame() {
    // A failure in buildComponents is printed, and construction continues.
    try {
      buildComponents();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }

    filterPanel.topGap = 0;
    filterPanel.bottomGap = 1;
    filterPanel.leftGap = 1;
    filterPanel.rightGap = 1;

    filterPanel.addLayoutListener(new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent e) {
      }
    });

    // Saved filter settings are keyed by the class path plus # and the panel name, giving
    // com/jalratro/crosslink/purchase/order/client/PurchaseContractBatchAdjustFrame#dataSetFilterPanel
    // here.
    filterPanel.loadConfig(sourceDataSet,
                           getClass().getName().replace('.', '/') + "#" +
                           filterPanel.getName());
    checkItemFilterPanel.loadConfig(resultDataSet,
                                    PurchaseContractBatchAdjustFrame.class.
                                    getName().
                                    replace('.', '/') + "#" +
                                    checkItemFilterPanel.getName());

    // Result rows are refiltered when the shield conditions change, but only while the shield
    // checkbox is checked.
    checkItemFilterPanel.addFilterListener(new DataSetFilterPanel.FilterListener() {
      public void filter(ReadRow condition) {
        if (filterCheckBox.isSelected()) {
          resultTable.getDataSet().refilter();
        }
      }
    });

    // PUC_NUM is read-only on existing result rows and editable only while a new row is being
    // entered.
    resultTable.addEditableChecker(new JdbTable.EditableChecker() {
      public boolean isEditable(int row, String columnName) {
        if (columnName.equals("PUC_NUM") &&
            ! (resultTable.getDataSet().isEditingNewRow() )) {
          return false;
        }
        return true;
      }

    });

    // Row additions and deletions update the buttons. Adding and updating run validateRow unless
    // suppressEvents is set.
    resultDataSet.addEditListener(new EditAdapter() {
      public void added(DataSet dataSet) {
        refreshButtonStates();
      }

      public void deleted(DataSet dataSet) {
        refreshButtonStates();
      }

      public void inserted(DataSet dataSet) {
        refreshButtonStates();
      }

      public void adding(DataSet dataSet, ReadWriteRow row) throws
          Exception {
        if (suppressEvents) {
          return;
        }
        validateRow(dataSet, row, null);
      }

      public void updating(DataSet dataSet, ReadWriteRow row,
                           ReadRow rowOld) throws Exception {
        if (suppressEvents) {
          return;
        }
        validateRow(dataSet, row, rowOld);
      }

    });

    // The box result view also refreshes its hand-computed totals after each add, delete and
    // update.
    bxiResultTdDataSet.addEditListener(new EditAdapter() {
      public void added(DataSet dataSet) {
        refreshTotals();
        refreshButtonStates();
      }

      public void deleted(DataSet dataSet) {
        refreshTotals();
        refreshButtonStates();
      }

      public void adding(DataSet dataSet, ReadWriteRow row) throws
          Exception {
        if (suppressEvents) {
          return;
        }
        validateRow(dataSet, row, null);
      }

      public void updating(DataSet dataSet, ReadWriteRow row,
                           ReadRow rowOld) throws Exception {
        if (suppressEvents) {
          return;
        }
        validateRow(dataSet, row, rowOld);
      }

      public void updated(DataSet dataSet) {
        if (suppressEvents) {
          return;
        }
        refreshTotals();
      }

    });

    // Only the first open event does anything: it runs loadParametersAndLookups and checkPrivilege
    // in the worker.
    addInternalFrameListener(new InternalFrameAdapter() {
      public void internalFrameOpened(InternalFrameEvent e) {
        if (!initialOpenPending) {
          return;
        }

        wireWorker.attachDesktop(getTitle(), 3, bottomWestPanel,
                                 new Component[] {
                                 sourceToolBar, mainSplitPane});

        wireWorker.setWorker(new WireWorker.Worker() {
          public Object work() throws Throwable {
            Object object = loadParametersAndLookups();
            checkPrivilege();
            return object;
          }
        });
        // The hook, corrector and resumer each clear all three before acting, so none of them runs
        // for a later job.
        wireWorker.setHook(new WireWorker.Hook() {
          public void hook(Object resolved) {
            wireWorker.setHook(null);
            wireWorker.setCorrector(null);
            wireWorker.setResumer(null);

            // Marked done before applyLookupData, so a failure below does not let a later open
            // event retry.
            initialOpenPending = false;
            boolean done = true;
            try {
              applyLookupData(resolved);

              filterPanel.initializer = new DataSetFilterPanel.Initializer() {
                public void initialize(DataSet filter) {
                  setDefaultDocDates(filter);
                }
              };
              filterPanel.initializeFilter();

            }
            catch (Throwable ex) {
              done = false;
              JOptionPane.showMessageDialog(
                PurchaseContractBatchAdjustFrame.this, ExceptionFormat.format(ex),
                PurchaseContractBatchAdjustFrame.this.getTitle(),
                JOptionPane.ERROR_MESSAGE);
            }

            // Without privilege, or after a failure shown to the user, the frame fires event 25550
            // instead of enabling its buttons.
            if (!privileged || !done) {
              fireInternalFrameEvent(25550);
            }
            else {
              refreshButtonStates();
            }
          }
        });
        // When the worker fails, the corrector fires 25550; the resumer does the same.
        wireWorker.setCorrector(new WireWorker.Corrector() {
          public void correct(Throwable ex) {
            wireWorker.setHook(null);
            wireWorker.setCorrector(null);
            wireWorker.setResumer(null);

            fireInternalFrameEvent(25550);
          }
        });
        wireWorker.setResumer(new WireWorker.Resumer() {
          public void resume() {
            wireWorker.setHook(null);
            wireWorker.setCorrector(null);
            wireWorker.setResumer(null);

            fireInternalFrameEvent(25550);
          }
        });
        wireWorker.start();
      }

      // Events with no source are ignored; otherwise any running job is interrupted before the
      // frame is disposed.
      public void internalFrameClosing(InternalFrameEvent e) {
        if (e.getSource() == null) {
          return;
        }
        wireWorker.interrupt();
        dispose();
      }

      public void internalFrameClosed(InternalFrameEvent e) {
        // Dispose toolbars that were dragged out into their own windows
        for (JToolBar toolBar : toolBarParents.keySet()) {
          if (toolBar.getParent() != toolBarParents.get(toolBar)) {
            Container c = toolBar.getTopLevelAncestor();
            if (c instanceof Window) {
              ( (Window) c).dispose();
            }
          }
        }
      }

    });

    // After packing, each toolbar's parent is recorded for internalFrameClosed.
    pack();
    ArrayList<Component> al = new ArrayList<Component>();
    ContainerHelper.listComponents(this.getContentPane(), al,
                                   JToolBar.class);
    for (Component c : al) {
      toolBarParents.put( (JToolBar) c, c.getParent());
    }
  }

  /**
   * Adds the current src row's difference onto dest. Box rows add NEW_BOX - BOX, keyed on PUC_NUM,
   * PROD_CLS_ID, COLOR_ID, EDITION and EGN_STR. Plain rows add NEW_QTY - QTY and NEW_VAL - VAL,
   * keyed on PUC_NUM and PROD_CODE. A zero difference adds nothing, and both sets are posted
   * afterwards.
   */
  private void mergeAdjustments(DataSet src, DataSet dest) {
    if( bxiCheckBox.isSelected() ) {
      DataRow row = new DataRow(src);
      DataRow adjRow = new DataRow(dest);

      if (src.getRowCount() > 0) {
        // The source values are copied into a DataRow with dest's columns, which becomes the new
        // dest row when nothing matches.
        src.getDataRow(row);
        row.copyTo(adjRow);

        BigDecimal newBox = row.getBigDecimal("NEW_BOX");
        BigDecimal box = row.getBigDecimal("BOX");
        // BOX 10 with NEW_BOX 7 gives -3. A new line gets BOX -3, while an existing line at -3
        // goes to -6.
        if( newBox.subtract(box).compareTo(BigDecimal.ZERO)!=0 ) {
          DataRow mergeRow = new DataRow(
              dest, new String[] {"PUC_NUM", "PROD_CLS_ID", "COLOR_ID","EDITION", "EGN_STR"});
          mergeRow.setString("PUC_NUM", row.getString("PUC_NUM"));
          mergeRow.setBigDecimal("PROD_CLS_ID", row.getBigDecimal("PROD_CLS_ID"));
          mergeRow.setBigDecimal("COLOR_ID", row.getBigDecimal("COLOR_ID"));
          mergeRow.setString("EDITION", row.getString("EDITION"));
          mergeRow.setString("EGN_STR", row.getString("EGN_STR"));
          if (!dest.locate(mergeRow, 32)) {
            // The copied BOX is the contracted count, so it is nulled, and the difference is set
            // once the row has been added.
            adjRow.setAssignedNull("BOX");
            dest.addRow(adjRow);
            try {
              dest.setBigDecimal("BOX", newBox.subtract(box));
            } catch(Exception e) {
            	JOptionPane.showMessageDialog(this, ExceptionFormat.format(e),
                        this.getTitle(),
                        JOptionPane.ERROR_MESSAGE);
              dest.setBigDecimal("BOX", newBox.subtract(box));
            }
          } else {
            dest.setBigDecimal("BOX",
                               dest.getBigDecimal("BOX").add(newBox.subtract(box)));
          }

          dest.last();

        }
      }
      src.post();
      dest.post();
    } else {
      DataRow row = new DataRow(src);
      DataRow adjRow = new DataRow(dest);

      if (src.getRowCount() > 0) {
        src.getDataRow(row);
        row.copyTo(adjRow);

        BigDecimal newQty = row.getBigDecimal("NEW_QTY");
        BigDecimal qty = row.getBigDecimal("QTY");
        BigDecimal newVal = row.getBigDecimal("NEW_VAL");
        BigDecimal val = row.getBigDecimal("VAL");
        // QTY 10, NEW_QTY 12, VAL 100 and NEW_VAL 120 add +2 and +20 to the line for that contract
        // and product.
        if( newQty.subtract(qty).compareTo(BigDecimal.ZERO)!=0 ) {
          DataRow mergeRow = new DataRow(
              dest, new String[] {"PUC_NUM", "PROD_CODE"});
          mergeRow.setString("PUC_NUM", row.getString("PUC_NUM"));
          mergeRow.setString("PROD_CODE", row.getString("PROD_CODE"));
          // Plain result lines are matched by PROD_CODE, not PROD_ID.
          if (!dest.locate(mergeRow, 32)) {
            adjRow.setAssignedNull("QTY");
            adjRow.setAssignedNull("VAL");
            dest.addRow(adjRow);
            dest.setBigDecimal("QTY", newQty.subtract(qty));
            dest.setBigDecimal("VAL", newVal.subtract(val));
          } else {
            dest.setBigDecimal("QTY",
                               dest.getBigDecimal("QTY").add(newQty.subtract(qty)));
            dest.setBigDecimal("VAL",
                               dest.getBigDecimal("VAL").add(newVal.subtract(val)));
          }

          dest.last();

        }
      }
      src.post();
      dest.post();
    }

  }

  /**
   * Sets NEW_VAL to FNL_PRICE × NEW_QTY after either column changes, and to null when either is
   * null. editingColumn blocks re-entry while NEW_VAL is written.
   */
  private void recalcNewValue(Column col) {
    if (editingColumn != null || suppressEvents) return;
    DataSet ds = col.getDataSet();
    if (ds.isNull("NEW_QTY")) {
      ds.setAssignedNull("NEW_VAL");
    }
    else {
      try {
        editingColumn = col.getColumnName();
        if (editingColumn.equals("NEW_QTY") || editingColumn.equals("FNL_PRICE")) {
          if (ds.isNull("FNL_PRICE")) {
            ds.setAssignedNull("NEW_VAL");
          }
          else {
            // The product is formed in double and converted back, so the stored value carries the
            // double's exact binary value; 0.1 × 3 does not come out as exactly 0.3.
            ds.setBigDecimal("NEW_VAL",
                     new BigDecimal(ds.getBigDecimal("FNL_PRICE").doubleValue()*
                                    ds.getBigDecimal("NEW_QTY").doubleValue()));
          }

        }
      }
      finally {
        editingColumn = null;
      }
    }
  }

  /**
   * The same calculation for VAL = FNL_PRICE × QTY on result lines, followed by a post of the row.
   */
  private void recalcValue(Column col) {
    if (editingColumn != null || suppressEvents) return;
    DataSet ds = col.getDataSet();
    if (ds.isNull("QTY")) {
      ds.setAssignedNull("VAL");
    }
    else {
      try {
        editingColumn = col.getColumnName();
        if (editingColumn.equals("QTY") || editingColumn.equals("FNL_PRICE")) {
          if (ds.isNull("FNL_PRICE")) {
            ds.setAssignedNull("VAL");
          }
          else {
            ds.setBigDecimal("VAL",
                     new BigDecimal(ds.getBigDecimal("FNL_PRICE").doubleValue()*
                                    ds.getBigDecimal("QTY").doubleValue()));
          }

        }
        ds.post();
      }
      finally {
        editingColumn = null;
      }
    }
  }

  /**
   * Run: posts the pending result edit and sends the mode's result lines to
   * PurchaseContractBatchAdjust.execute. On success it clears every source and result set and
   * reports completion.
   */
  private class ExecutAction extends AbstractAction {

    public ExecutAction() {
      super(DataModel.getDefault().getCaption("RUN"), null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/run.png")));
        putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
            "RUN"));
      }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      if (bxiCheckBox.isSelected()) {
        bxiResultTdDataSet.post();
      } else {
        resultDataSet.post();
      }
      // The hook is set before the worker and start(). It empties every source and result set and
      // then refreshes the buttons.
      wireWorker.setHook(new WireWorker.Hook() {

        @Override
        public void hook(Object result) {
          wireWorker.setHook(null);
          sourceDataSet.deleteAllRows();
          adjustDataSet.deleteAllRows();
          adjustTdDataSet.deleteAllRows();
          resultDataSet.deleteAllRows();
          bxiResultDataSet.deleteAllRows();
          bxiResultTdDataSet.deleteAllRows();
          JOptionPane.showMessageDialog(
              PurchaseContractBatchAdjustFrame.this, DataModel
                  .getDefault().getSentence("MSG_DONE"),
              PurchaseContractBatchAdjustFrame.this.getTitle(),
              JOptionPane.INFORMATION_MESSAGE);
          refreshButtonStates();
        }

      });
      wireWorker.setWorker(new WireWorker.Worker() {

        @Override
        public Object work() throws Throwable {
          // BXI_ENABLED tells the server the mode. PROGRESS is CK when autoActionCheckBox is
          // checked, and empty otherwise.
          HashMap conditions = new HashMap<Object, Object>();

          conditions.put("BXI_ENABLED", BoolStr
              .getString(bxiCheckBox.isSelected()));

          if (autoActionCheckBox.isSelected()) {
            conditions.put("PROGRESS", "CK");
          } else {
            conditions.put("PROGRESS", "");
          }

          PurchaseContractBatchAdjust stub = new RMIProxy(
              Consumer.getDefaultConsumer().getSession())
              .newStub(PurchaseContractBatchAdjust.class);

          RecordSet recordSet = new RecordSet();

          if (bxiCheckBox.isSelected()) {
            DataSetHelper.saveToRecordSet(bxiResultTdDataSet,
                recordSet, true, null);
          } else {
            DataSetHelper.saveToRecordSet(resultDataSet,
                recordSet, true, null);
          }

          VariantHolder message = new VariantHolder();

          // Returns the sent record set to the hook; a false result throws the server's message.
          if (stub.execute(conditions, recordSet, message)) {
            return recordSet;
          } else {
            throw new Exception((String) message.value);
          }
        }

      });
      wireWorker.start();
    }

  }

  /**
   * Holds a contract type's settings read from a type data set. These are plain string and number
   * values plus BoolStr flags, many of them with an Alt companion flag.
   */
  class PucTypeControl {

    String pucType;

    String pscType;

    boolean delivWarehReqd;

    boolean rcvWarehReqd;

    boolean slcAutoGen;

    boolean slcAutoChk;

    boolean pucAutoGen;

    boolean pucAutoChk;

    boolean bxiEnabled;

    boolean bxiEnabledAlt;

    String rqdCtrl;

    boolean rqdCtrlAlt;

    boolean afReqd;

    boolean afReqdAlt;

    String drDiffJgd;

    boolean drDiffJgdAlt;

    boolean multiImpl;

    boolean multiImplAlt;

    boolean implByIns;

    boolean implByInsAlt;

    boolean isSpot;

    boolean isSpotAlt;

    String psStlMthd;

    boolean psStlMthdAlt;

    String prcSite;

    boolean prcSiteAlt;

    String slBrdgMode;

    boolean slBrdgModeAlt;

    boolean isPuItmd;

    boolean isPuItmdAlt;

    boolean isSlItmd;

    boolean isCms;

    boolean isCmsAlt;

    boolean splEnabled;

    boolean splEnabledAlt;

    BigDecimal exblRate;

    boolean mfzEnabled;

    boolean mfzEnabledAlt;

    String psMfzSite;

    boolean psMfzSiteAlt;

    boolean gmEnabled;

    boolean gmEnabledAlt;

    boolean fixedUnitPrice;

    BigDecimal dpstRate;

    BigDecimal gmRate;

    boolean tranUnitReqd;

    boolean planCtrl;

    boolean planCtrlAlt;

    PucTypeControl() {
      clear();
    }

    /**
     * Resets every setting to null or false.
     */
    void clear() {
      pucType = null;
      pscType = null;

      delivWarehReqd = false;
      rcvWarehReqd = false;
      slcAutoGen = false;
      slcAutoChk = false;
      pucAutoGen = false;
      pucAutoChk = false;

      rqdCtrl = null;
      rqdCtrlAlt = false;

      bxiEnabled = false;
      bxiEnabledAlt = false;

      afReqd = false;
      afReqdAlt = false;

      drDiffJgd = null;
      drDiffJgdAlt = false;

      multiImpl = false;
      multiImplAlt = false;

      implByIns = false;
      implByInsAlt = false;

      isSpot = false;
      isSpotAlt = false;

      psStlMthd = null;
      psStlMthdAlt = false;

      prcSite = null;
      prcSiteAlt = false;

      slBrdgMode = null;
      slBrdgModeAlt = false;

      isPuItmd = false;
      isPuItmdAlt = false;

      isSlItmd = false;

      isCms = false;
      isCmsAlt = false;

      splEnabled = false;
      splEnabledAlt = false;

      exblRate = null;

      mfzEnabled = false;
      mfzEnabledAlt = false;

      psMfzSite = null;
      psMfzSiteAlt = false;

      gmEnabled = false;
      gmEnabledAlt = false;

      fixedUnitPrice = false;

      dpstRate = null;
      gmRate = null;

      tranUnitReqd = false;

      planCtrl = false;
      planCtrlAlt = false;
    }

    /**
     * Clears first, then copies the settings from the row whose PUC_TYPE matches; the locate moves
     * puTypeDataSet's current row. When no row matches, every value except pucType stays cleared.
     */
    void loadPucType(String pucType, DataSet puTypeDataSet) {
      clear();
      this.pucType = pucType;
      DataRow key = new DataRow(puTypeDataSet, new String[] {
          "PUC_TYPE"
      });
      key.setString("PUC_TYPE", pucType);
      if (puTypeDataSet.locate(key, 32)) {
        pscType = puTypeDataSet.getString("PSC_TYPE");

        delivWarehReqd = BoolStr.getBoolean(puTypeDataSet
            .getString("DELIV_WAREH_REQD"));
        rcvWarehReqd = BoolStr.getBoolean(puTypeDataSet
            .getString("RCV_WAREH_REQD"));
        slcAutoGen = BoolStr.getBoolean(puTypeDataSet
            .getString("SLC_AUTO_GEN"));
        slcAutoChk = BoolStr.getBoolean(puTypeDataSet
            .getString("SLC_AUTO_CHK"));
        pucAutoGen = BoolStr.getBoolean(puTypeDataSet
            .getString("PUC_AUTO_GEN"));
        pucAutoChk = BoolStr.getBoolean(puTypeDataSet
            .getString("PUC_AUTO_CHK"));

        rqdCtrl = puTypeDataSet.getString("RQD_CTRL");
        rqdCtrlAlt = BoolStr.getBoolean(puTypeDataSet
            .getString("RQD_CTRL_ALT"));

        bxiEnabled = BoolStr.getBoolean(puTypeDataSet
            .getString("BXI_ENABLED"));
        bxiEnabledAlt = BoolStr.getBoolean(puTypeDataSet
            .getString("BXI_ENABLED_ALT"));

        afReqd = BoolStr.getBoolean(puTypeDataSet.getString("AF_REQD"));
        afReqdAlt = BoolStr.getBoolean(puTypeDataSet
            .getString("AF_REQD_ALT"));

        drDiffJgd = puTypeDataSet.getString("DR_DIFF_JGD");
        drDiffJgdAlt = BoolStr.getBoolean(puTypeDataSet
            .getString("DR_DIFF_JGD_ALT"));

        multiImpl = BoolStr.getBoolean(puTypeDataSet
            .getString("MULTI_IMPL"));
        multiImplAlt = BoolStr.getBoolean(puTypeDataSet
            .getString("MULTI_IMPL_ALT"));

        implByIns = BoolStr.getBoolean(puTypeDataSet
            .getString("IMPL_BY_INS"));
        implByInsAlt = BoolStr.getBoolean(puTypeDataSet
            .getString("IMPL_BY_INS_ALT"));

        isSpot = BoolStr.getBoolean(puTypeDataSet.getString("IS_SPOT"));
        isSpotAlt = BoolStr.getBoolean(puTypeDataSet
            .getString("IS_SPOT_ALT"));

        psStlMthd = puTypeDataSet.getString("PS_STL_MTHD");
        psStlMthdAlt = BoolStr.getBoolean(puTypeDataSet
            .getString("PS_STL_MTHD_ALT"));

        prcSite = puTypeDataSet.getString("PRC_SITE");
        prcSiteAlt = BoolStr.getBoolean(puTypeDataSet
            .getString("PRC_SITE_ALT"));

        slBrdgMode = puTypeDataSet.getString("SL_BRDG_MODE");
        slBrdgModeAlt = BoolStr.getBoolean(puTypeDataSet
            .getString("SL_BRDG_MODE_ALT"));

        isPuItmd = BoolStr.getBoolean(puTypeDataSet
            .getString("IS_PU_ITMD"));
        isPuItmdAlt = BoolStr.getBoolean(puTypeDataSet
            .getString("IS_PU_ITMD_ALT"));

        isSlItmd = BoolStr.getBoolean(puTypeDataSet
            .getString("IS_SL_ITMD"));

        isSlItmd = false; // always forced off

        isCms = BoolStr.getBoolean(puTypeDataSet.getString("IS_CMS"));
        isCmsAlt = BoolStr.getBoolean(puTypeDataSet
            .getString("IS_CMS_ALT"));

        splEnabled = BoolStr.getBoolean(puTypeDataSet
            .getString("SPL_ENABLED"));
        splEnabledAlt = BoolStr.getBoolean(puTypeDataSet
            .getString("SPL_ENABLED_ALT"));
        exblRate = puTypeDataSet.getBigDecimal("EXBL_RATE");

        mfzEnabled = BoolStr.getBoolean(puTypeDataSet
            .getString("MFZ_ENABLED"));
        mfzEnabledAlt = BoolStr.getBoolean(puTypeDataSet
            .getString("MFZ_ENABLED_ALT"));
        psMfzSite = puTypeDataSet.getString("PS_MFZ_SITE");
        psMfzSiteAlt = BoolStr.getBoolean(puTypeDataSet
            .getString("PS_MFZ_SITE_ALT"));

        gmEnabled = BoolStr.getBoolean(puTypeDataSet
            .getString("GM_ENABLED"));
        gmEnabledAlt = BoolStr.getBoolean(puTypeDataSet
            .getString("GM_ENABLED_ALT"));
        fixedUnitPrice = BoolStr.getBoolean(puTypeDataSet
            .getString("FIXED_UNIT_PRICE"));
        dpstRate = puTypeDataSet.getBigDecimal("DPST_RATE");
        gmRate = puTypeDataSet.getBigDecimal("GM_RATE");

        tranUnitReqd = BoolStr.getBoolean(puTypeDataSet
            .getString("TRAN_UNIT_REQD"));

        planCtrl = BoolStr
            .getBoolean(puTypeDataSet.getString("PLAN_CTRL"));
        planCtrlAlt = BoolStr.getBoolean(puTypeDataSet
            .getString("PLAN_CTRL_ALT"));
      }
    }

  }

  /**
   * Appends an empty row at the end of whatever set the result table shows, falling back to
   * resultDataSet when the table shows none.
   */
  private class ResulNewButtonAction extends AbstractAction {

    public ResulNewButtonAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/addDetail.png")));
        putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
            "NEW_LINE"));
      }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      if (!resultDataSet.isOpen() || !wireWorker.isIdle()) {
        return;
      }
      try {
        DataSet ds = resultTable.getDataSet();
        if (ds == null) {
          ds = resultDataSet;
        }
        ds.last();
        ds.insertRow(false);
        refreshButtonStates();
      } catch (DataSetException ex) {
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(
              new ExceptionEvent(resultDataSet, resultTable, ex));
        } else {
          throw ex;
        }
      }
    }

  }

}
