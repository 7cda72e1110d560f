/*
 * Lets the user batch-adjust the lines of checked internal contracts. The source tab loads
 * contract lines from the server, and the user enters new quantities or new box counts and may
 * swap the product class, color or edition. The adjust step moves each difference into the result
 * tab, and the run action sends that tab to the server's batch adjust service. The box check box
 * switches every step between plain lines (sourceDataSet to resultDataSet) and box lines
 * (boxDataSet to boxDataSet2). Server calls run on wireWorker and finish in hooks on the event
 * thread. Column listeners pass dialog picks through shared record fields, the applying flag
 * silences validation during bulk copies, and ibcCache and the last* fields cache lookups.
 */
package com.jalratro.crosslink.internalbusiness.order.client;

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
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractAction;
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
import com.jalratro.crosslink.finance.costing.intf.StockCost;
import com.jalratro.crosslink.internalbusiness.order.intf.InternalContract;
import com.jalratro.crosslink.internalbusiness.order.intf.InternalContractBatchAdjust;
import com.jalratro.crosslink.partner.document.intf.PsAgreement;
import com.jalratro.crosslink.pricing.purchase.intf.PurchasePrice;
import com.jalratro.crosslink.pricing.retail.intf.RetailPrice;
import com.jalratro.crosslink.pricing.sales.intf.SalesPrice;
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
import java.math.RoundingMode;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.Calendar;
import javax.swing.Action;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * Closing is handled by this frame's own listener rather than by the default close operation. The
 * inner actions and listeners all read and write the frame's fields directly, so the fields below
 * are shared state across every step of the screen, not state owned by one listener.
 */
public class InternalContractBatchAdjustFrame extends FunctionFrame {
  /**
   * Messages and captions for this screen come from the Res bundle of this package. Examples are
   * MSG_PRODUCT_HAS_CEASED_PRODUCTION, MSG_UNMATCH_PROD_CAT_ID, REPLACED_PROD_CODE and the
   * NEW_QTY, NEW_VAL and NEW_BOX column captions.
   */
  private static ResourceBundle resourceBundle = ResourceBundle
      .getBundle(InternalContractBatchAdjustFrame.class.getPackage().getName()
          + ".Res");

  private JPanel contentPanel;

  private JSplitPane mainSplitPane;

  private JTabbedPane itemTabs;

  private JPanel southPanel;

  private JPanel southWestPanel;

  private JPanel southCenterPanel;

  //待替换情况页
  private JPanel mainPanel;

  private JPanel sourceSouthPanel;

  private JPanel sourceTotalsPanel;

  //结果页
  private JPanel resultPanel;

  /* --- UI Resources --- */

  /* UI Components */
  private JdbLabel boxQtySumLabel;

  private JLabel boxQtySumCaption;

  private JLabel sourceQtyCaption;

  private JdbLabel sourceQtySumLabel;

  private JLabel sourceValCaption;

  private JdbLabel sourceValSumLabel;

  private JLabel boxValSumCaption;

  /**
   * Same object as boxQtySumCaption. The bxiLabel fields are second names for the box-mode total
   * labels, so the box check box listener can show or hide them as a group.
   */
  private JLabel bxiLabel4;

  /**
   * Same object as sourceQtyCaption. plainLabel1 to plainLabel4 are the plain-mode source totals
   * and are shown only while box mode is off.
   */
  private JLabel plainLabel4;

  /**
   * Same object as sourceQtySumLabel. applyLookupData binds it to the QTY_SUM aggregate of
   * sourceDataSet, which sums NEW_QTY.
   */
  private JdbLabel plainLabel3;

  private JLabel plainLabel2;

  /**
   * Same object as sourceValSumLabel. It is bound later to the VAL_SUM aggregate, which sums
   * NEW_VAL.
   */
  private JdbLabel plainLabel1;

  /**
   * Same object as boxValSumCaption, which shares grid cell (6,0) with sourceValCaption. The box
   * check box listener shows one of the pair and hides the other.
   */
  private JLabel bxiLabel6;

  private JdbLabel boxValSumLabel;

  private JdbLabel boxTotalLabel;

  private JLabel boxTotalCaption;

  /**
   * Same object as boxTotalLabel. It is bound later to the BOX_SUM aggregate of the box source
   * view.
   */
  private JdbLabel bxiLabel3;

  /**
   * Same object as boxTotalCaption, shown only in box mode.
   */
  private JLabel bxiLabel2;

  private JLabel sourceRowCountCaption;

  private JdbLabel sourceCountLabel;

  /**
   * Assigned the same panel as mainPanel, the source tab. validateRow selects this tab before it
   * reports a missing column.
   */
  private JPanel itemPanel;

  private JToolBar resultToolBar;

  private JPanel resultListPanel;

  private TableScrollPane resultTableScroll;

  private JdbTable resultTable;

  /**
   * Same object as filterPanel. Its conditions decide which result rows
   * ResultDataSetRowFilterListener keeps.
   */
  private DataSetFilterPanel resultShieldPanel;

  private DataSetFilterPanel filterPanel;

  private JPanel resultSouthPanel;

  private JPanel resultRowCountPanel;

  private JdbLabel resultBoxTotalLabel;

  private JLabel resultBoxTotalCaption;

  private JdbLabel resultBoxQtyLabel;

  private JLabel resultBoxQtyCaption;

  private JLabel resultQtyCaption;

  private JdbLabel resultQtySumLabel;

  private JLabel resultValCaption;

  private JdbLabel resultValSumLabel;

  private JLabel resultBoxValCaption;

  private JdbLabel resultBoxValLabel;

  /**
   * Same object as resultBoxTotalLabel, bound to BOX_SUM of the box result view.
   */
  private JdbLabel bxiLabel7;

  private JLabel bxiLabel8;

  /**
   * Same object as resultBoxQtyLabel. It has no data set, and only updateTotals writes its text.
   */
  private JdbLabel bxiLabel9;

  private JLabel bxiLabel10;

  private JLabel plainLabel8;

  private JdbLabel plainLabel7;

  private JLabel plainLabel6;

  private JdbLabel plainLabel5;

  private JLabel bxiLabel12;

  /**
   * Same object as resultBoxValLabel. It is also written only by updateTotals.
   */
  private JdbLabel bxiLabel11;

  private JLabel resultRowCountCaption;

  private JdbLabel resultRowCountLabel;

  /**
   * Same object as resultRowCountLabel. refreshButtonStates writes the result row count into it.
   */
  private JdbLabel resultCountLabel;

  private JButton resultNewButton;

  private JButton resultDeleteButton;

  private JButton resultClearButton;

  private JCheckBox resultShieldCheckBox;

  private JCheckBox resultSpreadedCheckBox;

  private JCheckBox resultSpreadCheckBox;

  /**
   * One check box has three names here: option2CheckBox, includeAllProdCheckBox and
   * allProductCheckBox. Selecting it sends INCL_ALL_PROD on refresh and lets plain result lines
   * have no product code.
   */
  private JCheckBox option2CheckBox;

  //工具条
  private JToolBar mainToolBar;

  private JButton closeButton;

  private JButton executeButton;

  /**
   * Set while rows are copied or cleared in bulk. Column validators, edit listeners,
   * recalcNewValue, recalcValue and updateTotals return early while it is true, so writes made by
   * the code skip the checks and lookups meant for typed input. Every place that sets it resets it
   * in a finally block.
   */
  private boolean applying = false;

  private JPanel sourceToolBarNorthPanel;

  private JToolBar sourceToolBar;

  // 过滤器
  private DataSetFilterPanel sourceFilterPanel;

  /**
   * Same object as sourceFilterPanel. Its filter tree is sent with every source refresh.
   */
  private DataSetFilterPanel filterPanel2;

  // 待替换情况
  private JPanel sourceListPanel;

  private TableScrollPane sourceTableScroll;

  private JdbTable sourceTable;

  //待替换情况按钮
  private JButton sourceRefreshButton;

  private JButton sourceApplyButton;

  private JButton sourceDiscardButton;

  private JCheckBox sourceReplaceCheckBox;

  private JCheckBox sourceEliminateCheckBox;

  private JCheckBox sourceSpreadCheckBox;

  /**
   * Same object as sourceSpreadCheckBox. When it is selected the source grid shows sourceDataSet
   * through batchTdDataSet, and the discard action zeroes the NEW_QTY$ columns instead of NEW_QTY.
   */
  private JCheckBox bindingCheckBox;

  /**
   * Selected by default. When it is selected the run action sends PROGRESS CK; otherwise it sends
   * an empty progress.
   */
  private JCheckBox autoActionCheckBox;

  /**
   * Switches the whole frame between plain mode and box mode. Most actions read it at the moment
   * they run, and so do the worker threads.
   */
  private JCheckBox bxiEnabledCheckBox;

  private JCheckBox includeAllProdCheckBox;

  private JPanel summaryPanel;

  private JLabel sourceSummaryLabel;

  private JLabel resultSummaryLabel;

  private JCheckBox allProductCheckBox;

  /**
   * Same object as resultSpreadedCheckBox and resultSpreadCheckBox. It is hidden in box mode.
   */
  private JCheckBox option3CheckBox;

  private JPanel sourceToolBarPanel;

  private JPanel resultToolBarPanel;

  private JPanel resultTotalsPanel;

  private JPanel buttonPanel;

  private JLabel messageLabel;

  private JLabel prodClsCodeLabel;

  private JLabel statusLabel;

  private JPanel prodClsCodePanel;

  private JdbTextField prodClsCodeField;

  private JdbButton prodClsCodeFindButton;

  private JLabel colorLabel;

  private JLabel statusLabel2;

  private JPanel colorPanel;

  private JdbComboBox colorComboBox;

  private JdbButton colorButton;

  private JLabel editionCaption;

  private JdbComboBox editionComboBox;

  private JButton sourceReplaceButton;

  private JPanel replaceButtonPanel;

  private JPanel mainToolBarPanel;

  private JPanel sourceRowCountPanel;

  /* --- Non UI Resources --- */

  private VisibleWireWorker wireWorker = new VisibleWireWorker();

  /**
   * True until the first open has started its lookup load; the opening hook sets it false, so
   * later open events do not load again.
   */
  boolean firstOpen = true;

  /**
   * Written by checkPrivilege in the opening worker. False makes the opening hook close the frame.
   */
  private boolean privilegeGranted = true;

  /**
   * Lookup data sets are filled by applyLookupData from the record sets that loadLookupData
   * fetches. They feed the pick lists of the source, result and search columns.
   */
  private StorageDataSet businessTypeDataSet;

  private StorageDataSet auxStorageDataSet;

  private StorageDataSet colorCodeDataSet;

  /**
   * Holds the same colors as colorCodeDataSet plus one appended row with an empty COLOR_CODE, for
   * the replace panel's pick lists.
   */
  private StorageDataSet colorDataSet;

  private StorageDataSet editionSelectDataSet;

  private StorageDataSet specDataSet;

  private StorageDataSet editionDataSet;

  /**
   * Cleared on each source refresh.
   */
  private ConditionTree conditionTree = new ConditionTree();

  /**
   * Plain-mode source lines. NEW_QTY is the column the user types. Insert is disabled except while
   * the spread view is shown or while the replace step appends rows.
   */
  private StorageDataSet sourceDataSet;

  //待替换情况
  private TdDataSet batchTdDataSet;

  /**
   * Box-mode source storage. The user sees it only through sourceBxiTdDataSet, which is also named
   * boxDataSet.
   */
  private StorageDataSet sourceDetailDataSet;

  /**
   * Same object as boxDataSet, created over sourceDetailDataSet in jbInit.
   */
  private TdDataSet sourceBxiTdDataSet;

  /**
   * Box-mode source as shown in the grid. The adjust step copies the difference between its
   * NEW_BOX and BOX.
   */
  private TdDataSet boxDataSet;

  //结果页
  private StorageDataSet resultDataSet;

  /**
   * Spread view over resultDataSet, attached only while the result spread check box is selected.
   * Its keys validator resolves a product from class, color, spec number and edition.
   */
  private TdDataSet resultTdDataSet;

  /**
   * Box-mode result storage behind boxDataSet2. Its column listeners delegate to the listeners on
   * resultDataSet.
   */
  private StorageDataSet bxiResultDataSet;

  private TdDataSet resultBxiTdDataSet;

  /**
   * Same object as resultBxiTdDataSet. It is the result set that the run action saves in box mode.
   */
  private TdDataSet boxDataSet2;

  /**
   * Holds the class picked in the PROD_CLS_CODE dialog of a result line.
   */
  private Record editingClassRecord = null;

  /* --- UI Event Listeners --- */
  /* -- Swing Events -- */
  private class ExecutAction extends AbstractAction {
    /**
     * Sends the result rows of the current mode to the server's batch adjust execute in the
     * background. On success all source and result data sets are emptied.
     */
    public ExecutAction() {
      super(DataModel.getDefault().getCaption("RUN"), null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(
            this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/run.png")
        ));
        putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("RUN"));
      }
    }

    public void actionPerformed(ActionEvent ev) {
      // Posts any pending edit of the current mode's result view first, so the row being typed is
      // part of what saveToRecordSet serializes.
      if (bxiEnabledCheckBox.isSelected()) {
        boxDataSet2.post();
      } else {
        resultDataSet.post();
      }

      // The hook removes itself first, so a later worker started on the same wireWorker does not
      // run it again.
      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object handbackObject) {
          wireWorker.setHook(null);

          // Empties all six data sets, including the storage behind each TdDataSet, then reports
          // completion and refreshes the buttons.
          sourceDataSet.deleteAllRows();
          sourceDetailDataSet.deleteAllRows();
          boxDataSet.deleteAllRows();
          resultDataSet.deleteAllRows();
          bxiResultDataSet.deleteAllRows();
          boxDataSet2.deleteAllRows();

          JOptionPane.showMessageDialog(InternalContractBatchAdjustFrame.this,
              DataModel.getDefault().getSentence("MSG_DONE"), getTitle(), JOptionPane.INFORMATION_MESSAGE);

          refreshButtonStates();
        }
      });

      // Runs on the worker thread. It reads the check boxes there and builds the request from the
      // current mode's result set.
      class ExecuteWorker implements WireWorker.Worker {
        @Override
        public Object work() throws Throwable {
          HashMap pars = new HashMap();

          pars.put("BXI_ENABLED", BoolStr.getString(bxiEnabledCheckBox.isSelected()));

          // PROGRESS is CK when the auto-action check box is selected, and empty otherwise.
          if (autoActionCheckBox.isSelected()) {
            pars.put("PROGRESS", "CK");
          } else {
            pars.put("PROGRESS", "");
          }

          // A new stub is made for each run, bound to the session of the default consumer.
          InternalContractBatchAdjust batchAdjust = new RMIProxy(
              Consumer.getDefaultConsumer().getSession()
          ).newStub(InternalContractBatchAdjust.class);

          RecordSet rs = new RecordSet();

          // In box mode the TdDataSet view is saved rather than bxiResultDataSet, so the records
          // carry the view's columns.
          if (bxiEnabledCheckBox.isSelected()) {
            DataSetHelper.saveToRecordSet(boxDataSet2, rs, true, null);
          } else {
            DataSetHelper.saveToRecordSet(resultDataSet, rs, true, null);
          }

          VariantHolder msg = new VariantHolder();

          // A false return becomes an exception that carries the server's message text.
          if (!batchAdjust.execute(pars, rs, msg)) {
            throw new Exception((String) msg.value);
          }

          return rs;
        }
      }

      wireWorker.setWorker(new ExecuteWorker());
      wireWorker.start();
    }
  }

  /**
   * Appends a blank line at the end of the result grid for manual entry.
   */
  private class ResulNewButtonAction extends AbstractAction {
    public ResulNewButtonAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(
            this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/addDetail.png")
        ));
        putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
      }
    }

    public void actionPerformed(ActionEvent ev) {
      // Ignored while the result set is closed or a worker is running.
      if (resultDataSet.isOpen() && wireWorker.isIdle()) {
        try {
          // The grid's data set may be resultTdDataSet when the result is spread, so the row is
          // inserted in the set the user sees.
          DataSet activeDS = resultTable.getDataSet();

          if (activeDS == null) {
            activeDS = resultDataSet;
          }

          // Moving to the last row first makes the new row land at the end.
          activeDS.last();
          activeDS.insertRow(false);

          refreshButtonStates();
        } catch (DataSetException eDS) {
          // Data set errors go to the registered exception listeners, with the result grid as the
          // source component. They are rethrown only when no listeners are registered.
          if (DataSetException.getExceptionListeners() != null) {
            DataSetException.getExceptionListeners().dispatch(
                new ExceptionEvent(resultDataSet, resultTable, eDS)
            );
          } else {
            throw eDS;
          }
        }
      }
    }
  }

  /**
   * Value of INTERNAL_BUSINESS_PRICE_SOURCE. When both fiscal units match, applyPrice branches on
   * PP, SP, UC and TP, and any other value takes the retail price.
   */
  private String priceSource = null;

  /**
   * Contract header last accepted or picked for IBC_NUM. A validate for the same number returns at
   * once without asking the server.
   */
  private Record ibcRecord = null;

  /**
   * Product class record passed from the class lookup to the price and color steps of the same
   * edit. The result class code listener clears it in a finally block. The color id listener skips
   * its work while it is set, and applyPrice's TP branch reads it.
   */
  private Record defaultRecord = null;

  /**
   * Product record passed from the product dialog or a key lookup to the listener that fills the
   * row. It is cleared in finally blocks, and the class code and color listeners skip their work
   * while it is set.
   */
  private Record editingRecord = null;

  /**
   * Moves the difference between new and old amount of every source line into the result, then
   * empties the source, in either mode.
   */
  private class SourceApplyButtonAction
      extends AbstractAction {
    public SourceApplyButtonAction() {
      super(DataModel.getDefault().getCaption("ADJUST"), null);
      if (!Beans.isDesignTime()) {
        this.putValue(AbstractAction.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/adjust.png")));
        this.putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("ADJUST"));
      }
    }

    public void actionPerformed(ActionEvent e) {
      int i;
      if (bxiEnabledCheckBox.isSelected()) {
        // Validators and total updates stay quiet while rows are copied.
        applying = true;
        try {
          // Rows are visited with first and next. copyRowDelta posts the row but adds none, so
          // getRowCount does not change during the loop.
          boxDataSet.first();
          for (i = 0; i < boxDataSet.getRowCount(); ++i) {
            copyRowDelta(boxDataSet, boxDataSet2);
            boxDataSet.next();
          }
          // Emptied only after every row was copied. An exception in copyRowDelta skips this step
          // and leaves the source rows in place.
          boxDataSet.empty();
        }
        finally {
          applying = false;
        }
      }
      else {
        applying = true;
        try {
          for (i = 0; i < sourceDataSet.getRowCount(); i++) {
            sourceDataSet.goToRow(i);
            // Example: a line with QTY 10 and NEW_QTY 7 adds a result line of QTY -3 for the same
            // contract and product code.
            copyRowDelta(sourceDataSet, resultDataSet);
          }
          sourceDataSet.empty();
        }
        finally {
          applying = false;
        }
      }
      // Called after applying is reset, since updateTotals returns early while the flag is set.
      updateTotals();
      refreshButtonStates();
    }
  }

  /**
   * Sets the new amount of the selected source lines to zero, so the next adjust subtracts their
   * whole original amount.
   */
  private class SourceDiscardButtonAction
      extends AbstractAction {
    public SourceDiscardButtonAction() {
      super(DataModel.getDefault().getCaption("DISCLAIM"), null);
      if (!Beans.isDesignTime()) {
        this.putValue(AbstractAction.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/complete.png")));
        this.putValue(AbstractAction.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DISCLAIM"));
      }
    }

    public void actionPerformed(ActionEvent e) {
      if (!wireWorker.isIdle()){
        return;
      }

      // Falls back to the data set of the current mode when the grid has none.
      DataSet ds = sourceTable.getDataSet();
      if (ds == null) {
        if (bxiEnabledCheckBox.isSelected()) {
          ds = boxDataSet;
        }
        else if (bindingCheckBox.isSelected()){
          ds = batchTdDataSet;
        }
        else {
          ds =sourceDataSet;
        }
      }

      // Nothing to do on a closed set, or on an empty one that is not inserting a row.
      if (!ds.isOpen() || ds.isEmpty() && ! ds.isEditingNewRow()) {
    	  return;
      }
      
      // For several selected rows, internal row ids are collected before any change. Each selected
      // row is then reached by its id even after earlier rows were edited and posted.
      if (sourceTable.getSelectedRowCount() > 1){
    	  int [] selectedRows = sourceTable.getSelectedRows();
    	  long [] bookmarks = new long[selectedRows.length];
    	  for(int i =0; i< selectedRows.length; i++){
    		  ds.goToRow(selectedRows[i]);
    		  bookmarks[i] = ds.getInternalRow();
    	  }
    	  for (long bookmark : bookmarks){
    		  ds.goToInternalRow(bookmark);
    	  
    		  // Box mode zeroes NEW_BOX, the spread view zeroes each NEW_QTY$ column, and the
    		  // plain view zeroes NEW_QTY.
    		  if (bxiEnabledCheckBox.isSelected()){
    			  ds.setBigDecimal("NEW_BOX", BigDecimal.ZERO);
    		  }
    		  else if (bindingCheckBox.isSelected()){
    			  for (int i = 0; i < ds.columnCount(); ++i) {
    				  String fieldName = ds.getColumn(i).getColumnName();
    				  // Only spec columns that already hold a value are set to zero; empty ones
    				  // stay null.
    				  if (fieldName.startsWith("NEW_QTY$") && !ds.isNull(fieldName)) {
    					  ds.setBigDecimal(fieldName, BigDecimal.ZERO);
    				  }
    			  }
    		  }
    		  else {
    			  ds.setBigDecimal("NEW_QTY", BigDecimal.ZERO);
    		  }
    		  // Each row is posted before the next stored id is visited.
    		  ds.post();
    	  }
    	  return;
      }

      // Single row: the same zeroing is applied to the current row and posted.
      if (bxiEnabledCheckBox.isSelected()) {
        ds.setBigDecimal("NEW_BOX", BigDecimal.ZERO);
      }
      else if (bindingCheckBox.isSelected()){
          for (int i = 0; i < ds.columnCount(); ++i) {
            String fieldName = ds.getColumn(i).getColumnName();
            if (fieldName.startsWith("NEW_QTY$") && !ds.isNull(fieldName)) {
              ds.setBigDecimal(fieldName, BigDecimal.ZERO);
            }
          }
      }
      else {
        ds.setBigDecimal("NEW_QTY", BigDecimal.ZERO);
      }
      ds.post();
    }
  }

  /**
   * Fills the derived columns of each row as the box source view loads it.
   */
  private class SourceBxiTdDataSetLoadRowListener
      implements LoadRowListener {
    public void loadRow(int rowIndex, ReadWriteRow row) {
      try {
        // COLOR_CODE is looked up from COLOR_ID. Any failure is ignored and leaves the code as
        // loaded.
        row.setString("COLOR_CODE",
                      ColorHelper.getByColorId(row.getBigDecimal("COLOR_ID")).
                      getField("COLOR_CODE").getString());
      }
      catch (Exception ex) {
      }
      // Spreads the row's EGN_STR into the QTY spec columns of the view.
      SpecHelper.fillInEigenString(row.getString("EGN_STR"), row, "QTY", true);
    }
  }

  /**
   * Listener on NEW_QTY of sourceDataSet. It keeps NEW_VAL and the line's prices in step with the
   * typed quantity.
   */
  private class SourceDtlDataSetNewQtyColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant newValue) {
      // After the change, recalcNewValue works NEW_VAL out again from FNL_PRICE.
      recalcNewValue(column);
    }

    public void validate(DataSet dataSet, Column column, Variant value) throws
        Exception, DataSetException {
      // Skipped for writes made during bulk copies.
      if (applying) {
        return;
      }

      if (value.getBigDecimal() != null) {
        // A line with no unit price takes its prices from lookupProdRecord. That is the contract's
        // line for the same product, or a freshly priced product when the contract has none.
        if (dataSet.isNull("UNIT_PRICE")) {
          Record record = lookupProdRecord(dataSet.getString("IBC_NUM"),
                                           dataSet.
                                           getBigDecimal("PROD_ID"),
                                           false);
          dataSet.setBigDecimal("UNIT_PRICE", record.getField("UNIT_PRICE").getNumber());
          dataSet.setBigDecimal("DISC_RATE", record.getField("DISC_RATE").getNumber());
          dataSet.setBigDecimal("FNL_PRICE", record.getField("FNL_PRICE").getNumber());
          dataSet.setBigDecimal("TAX_RATE", record.getField("TAX_RATE").getNumber());
          // MK_UNIT_PRICE is copied only when the looked-up record has one; otherwise the line
          // keeps its current value.
          if (!record.getField("MK_UNIT_PRICE").isNull()){
              dataSet.setBigDecimal("MK_UNIT_PRICE", record.getField("MK_UNIT_PRICE").getNumber());
          }
        }
        // NEW_VAL is the new quantity times FNL_PRICE, for example 5 × 12.50 = 62.50.
        dataSet.setBigDecimal("NEW_VAL",
                              value.getBigDecimal().multiply(dataSet.getBigDecimal("FNL_PRICE")));
      }
    }
  }

  /**
   * Opens the product class dialog for PROD_CLS_CODE of a result line. It returns the first picked
   * code, or null when the dialog returns nothing.
   */
  private class ResultDtlDataSetProdClsCodeColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet rs;
      if ( (rs = ProductClassSelectDialog.select(InternalContractBatchAdjustFrame.this, null, false, false)) != null) {
        editingClassRecord = rs.getRecord(0);
        Variant cellValue = new Variant(16);
        cellValue.setString(editingClassRecord.getField("PROD_CLS_CODE").getString());
        return cellValue;
      }
      else {
        return null;
      }
    }
  }

  /**
   * Product dialog for PROD_CODE. The picked record is left in editingRecord, so the change
   * listener can use it without another server lookup.
   */
  private class ResultDtlDataSetProdCodeColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet rs;
      if ( (rs = ProductSelectDialog.select(InternalContractBatchAdjustFrame.this, null, false, false)) != null) {
        editingRecord = rs.getRecord(0);
        Variant cellValue = new Variant(16);
        cellValue.setString(editingRecord.getField("PROD_CODE").getString());
        return cellValue;
      }
      else {
        return null;
      }
    }
  }

  /**
   * Validates a typed or picked product code on a result line and fills the product columns from
   * it.
   */
  private class ResultDtlDataSetProdCodeColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue) throws
        Exception {
      if (applying) {
        return;
      }

      String prodCode = newValue.getString();
      // An empty code clears every product-derived column of the line.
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
      }
      else {
        // A server lookup is made unless editingRecord already holds this code with an END_OF_PDN
        // field. After a lookup, the value is replaced by the code the server returned.
        if (editingRecord == null || !editingRecord.getField("PROD_CODE").getString().equals(prodCode) || editingRecord.getField("END_OF_PDN") == null) {
          VariantHolder result = new VariantHolder();
          result.value = new TransientRecordSet();
          VariantHolder errorMsg = new VariantHolder();
          if (!ProductHelper.getByNumber(prodCode, true,
              InternalContractBatchAdjustFrame.this, result, errorMsg)) {
            throw new Exception( (String) errorMsg.value);
          }
          editingRecord = ( (RecordSet) result.value).getRecord(0);
          newValue.setString(editingRecord.getField("PROD_CODE").getString());
        }

        try {
          // 如果新产品已停产，并且停产前的所属工厂也是新产品的所属工厂，则不允许选取该产品
          if (BoolStr.getBoolean(editingRecord.getField("END_OF_PDN").getString()) &&
              dataSet.getBigDecimal("VENDER_ID").compareTo(editingRecord.getField("MFR_ID").getNumber()) == 0) {
            throw new Exception(MessageFormat.format(resourceBundle.getString("MSG_PRODUCT_HAS_CEASED_PRODUCTION"),
                dataSet.getString("VENDER_NUM"),
                newValue.toString()));
          }

          // 如果已经指定了新产品的物料分类号前缀，则新产品的物料分类号必须和前缀匹配
          String prodCatId = dataSet.getString("PROD_CAT_ID");
          // A contract category prefix limits the products. With PROD_CAT_ID 12, a product in
          // category 1203 passes and one in 1302 fails.
          if (prodCatId.length() != 0 &&
              !editingRecord.getField("PROD_CAT_ID").getString().
              startsWith(prodCatId)) {
            throw new Exception(MessageFormat.format(resourceBundle.getString("MSG_UNMATCH_PROD_CAT_ID"),
                                                     newValue.getString(),
                                                     prodCatId));
          }

          // The product columns are written only after both checks pass.
          dataSet.setBigDecimal("PROD_ID",
                                editingRecord.getField("PROD_ID").getNumber());
          dataSet.setBigDecimal("PROD_CLS_ID",
                                editingRecord.getField("PROD_CLS_ID").getNumber());
          dataSet.setString("PROD_CLS_CODE",
                            editingRecord.getField("PROD_CLS_CODE").getString());
          dataSet.setString("PROD_CODE",
                            editingRecord.getField("PROD_CODE").getString());
          dataSet.setString("PROD_NAME",
                            editingRecord.getField("PROD_NAME").getString());
          dataSet.setBigDecimal("QTY_DIGIT",
                                editingRecord.getField("QTY_DIGIT").getNumber());
          dataSet.setBigDecimal("COLOR_ID",
                                editingRecord.getField("COLOR_ID").getNumber());
          dataSet.setString("SPEC_GRP_ID",
                            editingRecord.getField("SPEC_GRP_ID").getString());
          dataSet.setBigDecimal("SPEC_ID",
                                editingRecord.getField("SPEC_ID").getNumber());
          dataSet.setString("EDITION",
                            editingRecord.getField("EDITION").getString());

          // 要在获取了新产品信息之后才填入价格信息
          if (dataSet == resultDataSet && resultTable.getDataSet() == resultDataSet) {
            // Prices are filled here only when the plain result grid shows resultDataSet itself.
            // In the spread view the class code listener prices the line instead.
            Record record = lookupProdRecord(dataSet.getString("IBC_NUM"),
                                             editingRecord.getField("PROD_ID").
                                             getNumber(),
                                             false);
            dataSet.setBigDecimal("UNIT_PRICE", record.getField("UNIT_PRICE").getNumber());
            dataSet.setBigDecimal("DISC_RATE", record.getField("DISC_RATE").getNumber());
            dataSet.setBigDecimal("FNL_PRICE", record.getField("FNL_PRICE").getNumber());
            dataSet.setBigDecimal("TAX_RATE", record.getField("TAX_RATE").getNumber());
            dataSet.setBigDecimal("MK_UNIT_PRICE", record.getField("MK_UNIT_PRICE").getNumber());
          }
        }
        finally {
          // Cleared whether or not the checks passed, so the next edit looks the product up again.
          editingRecord = null;
        }
      }
    }
  }

  /**
   * Listener on QTY of resultDataSet. It rounds the entered quantity and keeps VAL in step.
   */
  private class ResultDtlDataSetQtyColumnChangeListener
      extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant newValue) {
      // recalcValue recomputes VAL and posts the row, which runs validateRow.
      recalcValue(column);
    }

    public void validate(DataSet dataSet, Column column, Variant newValue) {
      // Rounds half up to the line's QTY_DIGIT places. With 0 places 2.5 becomes 3, and with 2
      // places 1.005 becomes 1.01.
      if (!newValue.isNull()) {
        newValue.setBigDecimal(newValue.getBigDecimal().setScale(dataSet.getBigDecimal(
        "QTY_DIGIT").intValue(),
        BigDecimal.ROUND_HALF_UP));
      }
    }
  }

  /**
   * Shows the shield conditions only while the shield check box is selected.
   */
  private class ResultShieldCheckItemListener
      implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      if (resultShieldCheckBox.isSelected()) {
        filterPanel.setVisible(true);
      }
      else {
        filterPanel.setVisible(false);
      }
    }
  }

  /**
   * Switches the result grid between resultDataSet and its spread view, resultTdDataSet.
   */
  private class ResultSpreadedCheckItemListener
      implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      try {
        // The pending edit is posted first. If it cannot be posted, the check box is flipped back
        // and the grid keeps its current data set.
        resultTable.getDataSet().post();
      }
      catch (DataSetException ex) {
        // Revert the check box when the pending edit cannot be posted
        resultSpreadedCheckBox.setSelected(!resultSpreadedCheckBox.isSelected());
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(
              new ExceptionEvent(resultDataSet, resultTable, ex));
          return;
        }
        throw ex;
      }
      if (resultSpreadedCheckBox.isSelected()) {
        // The spread view is attached to resultDataSet before the grid is pointed at it, and
        // detached when the plain view returns.
        resultTdDataSet.setDataSet(resultDataSet);
        resultTable.setDataSet(resultTdDataSet);
      }
      else {
        resultTdDataSet.setDataSet(null);
        resultTable.setDataSet(resultDataSet);
      }
      resultTable.getDataSet().goToRow(resultTable.getDataSet().getRow());
      refreshButtonStates();
    }
  }

  /**
   * Resolves the product of a spread result line from its key cells. It writes PROD_ID and
   * PROD_CODE to the underlying data set.
   */
  private class ResultTdDataSetKeysValidateListener
      implements TdKeysValidateListener {
    public void validate(TdDataSet tdDataSet, ReadWriteRow row) {
      // A lookup is made only when both class code and spec number are filled. Otherwise PROD_CODE
      // is set to null.
      if (row.getString("PROD_CLS_CODE").length() != 0 && row.getString("SPEC_NUM").length() != 0) {
        VariantHolder result = new VariantHolder();
        result.value = new TransientRecordSet();
        VariantHolder errorMsg = new VariantHolder();
        Object[] keys = new Object[4];
        keys[0] = row.getString("PROD_CLS_CODE");
        keys[1] = row.getString("COLOR_CODE");
        // The spec number is passed with a leading '#', so SPEC_NUM 03 is sent as #03.
        keys[2] = new StringBuilder("#").append(row.getString("SPEC_NUM")).toString();
        keys[3] = row.getString("EDITION");
        try {
          // Any failure, including a server refusal, is rethrown as a DataSetException with the
          // same message.
          if (!ProductHelper.getByNumber(keys, false, null, result, errorMsg)) {
            throw new Exception( (String) errorMsg.value);
          }
          editingRecord = ( (RecordSet) result.value).getRecord(0);
          tdDataSet.getDataSet().setBigDecimal("PROD_ID",
                                               editingRecord.getField("PROD_ID").getNumber());
          tdDataSet.getDataSet().setString("PROD_CODE",
                                           editingRecord.getField("PROD_CODE").getString());
        }
        catch (Exception ex) {
          throw new DataSetException(ex.getMessage());
        }
        finally {
          // editingRecord is cleared whatever the outcome.
          editingRecord = null;
        }
      }
      else {
        tdDataSet.getDataSet().setAssignedNull("PROD_CODE");
      }
    }
  }

  private String pendingKey = null;

  /**
   * From INTERNAL_BUSINESS_PRICE_ABSENTABLE. When true, a missing price becomes a zero price
   * instead of an error.
   */
  private boolean ignoreMissingPrice = false;

  /**
   * From DEFAULT_TAX_RATE, or zero when the parameter is not a number. It is the tax rate of
   * prices that were not found.
   */
  private BigDecimal defaultTaxRate;

  private Record colorRecord2 = null;

  /**
   * From DOC_BXI_UNIT_BINDING under IBC and F. In validateRow it binds new fixed-unit eigen
   * strings to ownerId.
   */
  private boolean fixedUnitBinding = false;

  /**
   * From DOC_BXI_UNIT_BINDING under IBC and V. In validateRow it binds new free eigen strings to
   * ownerId.
   */
  private boolean freeBxiOwnerBinding = false;

  /**
   * From FREE_PRODUCT_BXI_ENABLED. When false, validateRow requires a SAT_NUM on every box result
   * line.
   */
  private boolean freeProductBxiEnabled = true;

  /**
   * From ASSORTED_STOCK_UNIT_UNBINDING. In validateRow, null, N, or S with a foreign owner keep an
   * eigen string's existing owner.
   */
  private String assortedUnitUnbinding = null;

  /**
   * Price key cache for applyPrice. Slots 0 and 1 hold the delivering and receiving fiscal units
   * last looked up, and slots 2 and 3 hold the vender and vendee used for the sales price.
   */
  private BigDecimal[] priceKeyUnits = new BigDecimal[4];

  /**
   * Non-null while recalcNewValue or recalcValue runs, so the writes they trigger do not start
   * another recalculation.
   */
  private String currentColumnName = null;

  /**
   * Holds the product record of the current row in the replace loop. It is cleared once the row's
   * product id has been read.
   */
  private Record pendingRecord = null;

  /**
   * Class picked in the replace panel's class dialog. The class code listener uses it in place of
   * a server lookup and then clears it.
   */
  private Record productClassRecord = null;

  /**
   * Color picked in a color dialog. The color id listeners use it in place of a server lookup and
   * then clear it.
   */
  private Record colorRecord = null;

  /**
   * Switches the source grid between sourceDataSet and the spread view, batchTdDataSet.
   */
  private class SourceSpreadedCheckItemListener
      implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      try {
        // The pending edit is posted first. On failure bindingCheckBox is flipped back and the
        // error is dispatched or rethrown.
        sourceTable.getDataSet().post();
      }
      catch (DataSetException ex) {
        // Revert the checkbox when the pending edit cannot be posted
        bindingCheckBox.setSelected(!bindingCheckBox.isSelected());
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(
              new ExceptionEvent(sourceDataSet, sourceTable, ex));
        }
        else
          throw ex;
        return;
      }

      if (bindingCheckBox.isSelected()) {
        // Insert is enabled on sourceDataSet only while the spread view is shown, and is disabled
        // again when the plain view returns.
        sourceDataSet.setEnableInsert(true);
        batchTdDataSet.setDataSet(sourceDataSet);
        sourceTable.setDataSet(batchTdDataSet);
      }
      else {
        batchTdDataSet.setDataSet(null);
        sourceTable.setDataSet(sourceDataSet);
        sourceDataSet.setEnableInsert(false);
      }
      sourceTable.getDataSet().goToRow(sourceTable.getDataSet().getRow());
      refreshButtonStates();
    }
  }

  /**
   * Validates the class code typed or picked in the replace panel and fills searchDataSet's class,
   * color and edition defaults.
   */
  private class SourceRplDataSetProdClsCodeColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant value)
        throws Exception {
      // Does nothing while the replace loop holds pendingRecord.
      if (pendingRecord == null) {
        String code = value.getString();
        // An empty code clears class, color and edition.
        if (code.length() == 0) {
          dataSet.setAssignedNull("PROD_CLS_ID");
          dataSet.setAssignedNull("COLOR_ID");
          dataSet.setAssignedNull("EDITION");
        }
        else {
          // The server is asked only when no dialog pick matches the code. After a lookup, the
          // value is replaced by the returned code.
          if (productClassRecord == null || !productClassRecord
              .getField("PROD_CLS_CODE").getString().equals(
                  code))
          {
            VariantHolder response = new VariantHolder();
            TransientRecordSet[] arguments = new TransientRecordSet[2];
            arguments[0] = new TransientRecordSet();
            response.value = arguments;
            VariantHolder errorMessage = new VariantHolder();
            if (!ProductClassHelper.get(code, true,
                InternalContractBatchAdjustFrame.this,
                response, errorMessage))
              throw new Exception((String) errorMessage.value);
            productClassRecord = ((RecordSet[]) response.value)[0]
                .getRecord(0);
            value.setString(productClassRecord
                .getField("PROD_CLS_CODE").getString());
          }
          try {
            // A class that has ended production is refused when VENDER_ID equals its manufacturer.
            if (BoolStr.getBoolean(productClassRecord.getField(
                "END_OF_PDN").getString())) {
              if (dataSet.getBigDecimal("VENDER_ID").compareTo(
                  productClassRecord.getField("MFR_ID")
                      .getNumber()) == 0)
                throw new Exception(MessageFormat.format(
                    resourceBundle
                        .getString("MSG_PRODUCT_HAS_CEASED_PRODUCTION"),
                    new Object[] {
                        dataSet.getString("VENDER_NUM"),
                        value.toString() }));
            }

            dataSet.setBigDecimal("PROD_CLS_ID",
                productClassRecord.getField("PROD_CLS_ID")
                    .getNumber());

            boolean multiColor = BoolStr.getBoolean(productClassRecord
                .getField("MULTI_COLOR").getString());
            boolean multiEdition = BoolStr.getBoolean(productClassRecord
                .getField("MULTI_EDITION").getString());
            // A single-color class with a color presets that color, and a multi-color class gets
            // Global.UNKNOWN_ID until a color is chosen. Edition follows the same rule, with '#'
            // for multi-edition classes.
            BigDecimal defaultColor = !multiColor
                && !productClassRecord.getField("COLOR_ID")
                    .isNull() ? productClassRecord.getField(
                "COLOR_ID").getNumber() : null;
            String defaultEdition = !multiEdition
                && !productClassRecord.getField("EDITION")
                    .isNull() ? productClassRecord
                .getField("EDITION").getString() : null;

            if (defaultColor != null) {
              dataSet.setBigDecimal("COLOR_ID", defaultColor);
            }
            else if (multiColor) {
              dataSet.setBigDecimal("COLOR_ID",
                  Global.UNKNOWN_ID);
            }

            if (defaultEdition != null) {
              dataSet.setString("EDITION",
                  defaultEdition);
            }
            else if (multiEdition) {
              dataSet.setString("EDITION",
                  "#");
            }

            // The color and edition inputs are enabled only for multi-color and multi-edition
            // classes.
            editionComboBox.setEnabled(multiEdition);
            colorComboBox.setEnabled(multiColor);
            colorButton.setEnabled(multiColor);
          }
          finally {
            // Both hand-over records are cleared whatever the outcome.
            pendingRecord = null;
            productClassRecord = null;
          }
        }
      }
    }
  }

  /**
   * Opens the product class dialog for the replace panel and leaves the pick in productClassRecord
   * for the change listener.
   */
  private class SourceRplDataSetProdClsCodeColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet result = ProductClassSelectDialog.select(
          InternalContractBatchAdjustFrame.this, null, false, false);

      if (result != null) {
        productClassRecord = result.getRecord(0);
        Variant value = new Variant(Variant.STRING);
        value.setString(productClassRecord
            .getField("PROD_CLS_CODE").getString());
        return value;
      }
      else
        return null;
    }
  }

  /**
   * Validates a COLOR_ID set on searchDataSet and fills in the class and edition that go with it.
   */
  private class SourceRplDataSetColorIdColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant value)
        throws RemoteException {
      // Skipped for null values and while the class listener or the replace loop holds its record,
      // so colors those steps set are not checked again.
      if (pendingRecord == null && productClassRecord == null && !value.isNull()) {

        if (colorRecord == null) {
          // Without a picked colorRecord, a class must be set first, and the color is looked up
          // within that class.
          if (dataSet.isNull("PROD_CLS_ID"))
            throw new ColumnRequiredException(
                dataSet.getColumn("PROD_CLS_CODE"));
          VariantHolder result = new VariantHolder();
          VariantHolder errorMessage = new VariantHolder();
          if (!ProductColorHelper.get(new Object[] {
              dataSet.getBigDecimal("PROD_CLS_ID"),
              value.getBigDecimal() }, result, errorMessage))
            throw new RuntimeException((String) errorMessage.value);
          colorRecord = ((RecordSet) result.value).getRecord(0);
        }

        try {
          if (dataSet.isNull("PROD_CLS_ID")) {
            dataSet.setBigDecimal("PROD_CLS_ID", colorRecord
                .getField("PROD_CLS_ID").getNumber());
            dataSet.setString("PROD_CLS_CODE", colorRecord
                .getField("PROD_CLS_CODE").getString());
          }

          // The color's edition is applied only for a single-edition class whose edition differs
          // from the current one.
          String edition = BoolStr.getBoolean(colorRecord.getField(
              "MULTI_EDITION").getString())
              || colorRecord.getField("EDITION").isNull()
              || colorRecord.getField("EDITION").getString()
                  .equals(dataSet.getString("EDITION")) ? null
              : colorRecord.getField("EDITION").getString();

          if (edition != null)
            dataSet.setString("EDITION", edition);
          dataSet.setBigDecimal("COLOR_ID", colorRecord
              .getField("COLOR_ID").getNumber());
        }
        finally {
          // Cleared whatever the outcome.
          colorRecord = null;
        }
      }
    }
  }

  /**
   * Color dialog for the replace panel. It offers all product colors when no class is set, and
   * otherwise the colors of that class.
   */
  private class SourceRplDataSetColorNameColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet result;
      if (dataSet.isNull("PROD_CLS_ID"))
        result = ProductColorSelectDialog.select(
            InternalContractBatchAdjustFrame.this, null, false,
            false);
      else
        result = ColorInProductSelectDialog.select(
            InternalContractBatchAdjustFrame.this, dataSet
                .getBigDecimal("PROD_CLS_ID"), false);
      if (result != null) {
        colorRecord = result.getRecord(0);
        Variant value = new Variant(Variant.STRING);
        value.setString(colorRecord.getField("COLOR_NAME").getString());
        // Setting COLOR_ID here runs the color id listener with colorRecord already set, so that
        // listener makes no lookup of its own.
        dataSet.setBigDecimal("COLOR_ID", colorRecord.getField(
            "COLOR_ID").getNumber());
        return value;
      }
      else
        return null;
    }
  }

  /**
   * One-row form behind the replace panel's class, color and edition inputs. The replace action
   * reads its values as overrides.
   */
  private StorageDataSet searchDataSet;

/**
 * 查询原始行项目动作
 */
  private class SourceRefreshButtonAction
      extends AbstractAction {
    /**
     * Reloads the source lines of the current mode from the server, using the filter panel's
     * conditions.
     */
    public SourceRefreshButtonAction() {
      super(DataModel.getDefault().getCaption("REFRESH"), null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().
                                           getResource(
            "com/jalratro/workbench/resources/buttons/refresh.png")));
        putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("REFRESH"));
      }
    }

    public void actionPerformed(ActionEvent e) {
      if (!wireWorker.isIdle()) {
        return;
      }

      // The current mode's source is emptied before the request is sent, so a failed request
      // leaves it empty.
      if (bxiEnabledCheckBox.isSelected()) {
        boxDataSet.deleteAllRows();
      }
      else {
        sourceDataSet.empty();
      }

      conditionTree.clear();

      class ListSourceWorker
          implements WireWorker.Worker {
        public Object work() throws Throwable {
          HashMap tagData = new HashMap();
          // The flags are sent as BoolStr strings, except ELIMINATE_THE_DELIVERED, which is put as
          // a Boolean object.
          tagData.put("BXI_ENABLED", BoolStr.getString(bxiEnabledCheckBox.isSelected()));
          tagData.put("INCL_ALL_PROD", BoolStr.getString(includeAllProdCheckBox.isSelected()));
          tagData.put("ELIMINATE_THE_DELIVERED", sourceEliminateCheckBox.isSelected());

          HashMap optionData = new HashMap();
          // The filter tree is built on the worker thread from filterPanel2.
          optionData.put("filter", filterPanel2.buildFilterTree());

          InternalContractBatchAdjust internalContractBatchAdjust
              = new RMIProxy(Consumer.getDefaultConsumer().
              getSession()).newStub(
                  InternalContractBatchAdjust.class);
          VariantHolder recordSet = new VariantHolder();
          recordSet.value = new TransientRecordSet();
          VariantHolder errMsg = new VariantHolder();
          // A false return becomes an exception with the server's message.
          if (!internalContractBatchAdjust.listSource(tagData, optionData,
              recordSet, errMsg)) {
            throw new Exception( (String) errMsg.value);
          }

          return recordSet.value;
        }
      }

      wireWorker.setWorker(new ListSourceWorker());

      class ListSourceHook
          implements WireWorker.Hook {
        public void hook(Object result) {
          wireWorker.setHook(null);

          // The mode is read again when the result arrives, and it decides which source set is
          // loaded.
          if (bxiEnabledCheckBox.isSelected()) {
            DataSetHelper.loadFromRecordSet(boxDataSet, (RecordSet) result, false, null);
            if (!boxDataSet.isEmpty()) {
              // Moving to the first row and refreshing the buttons is queued with invokeLater, so
              // it runs after the current event has finished.
              SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                  if (!boxDataSet.atFirst()) {
                    boxDataSet.first();
                  }
                  refreshButtonStates();
                }
              });
            }
            else {
              refreshButtonStates();
            }
          }
          else {
            DataSetHelper.loadFromRecordSet(sourceDataSet, (RecordSet) result, false, null);
            if (!sourceDataSet.isEmpty()) {
              SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                  if (!sourceDataSet.atFirst()) {
                    sourceDataSet.first();
                  }
                  refreshButtonStates();
                }
              });
            }
            else {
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
   * Replaces the product class, color or edition of every source line that has a quantity. Lines
   * that end on the same replacement are summed, and the old lines' new amounts are set to zero.
   */
  private class SourceReplaceButtonAction
      extends AbstractAction {

    public SourceReplaceButtonAction() {
      super(DataModel.getDefault().getCaption("REPLACE"), null);
    }

    public void actionPerformed(ActionEvent e) {
      // Ignored while another worker is running.
      if (!wireWorker.isIdle()) {
        return;
      }

      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          // The search fields override each source row only when they are filled. Any field left
          // blank is taken from each row that qualifies.
          String pProdClsCode = searchDataSet.getString("PROD_CLS_CODE");
          BigDecimal pColorId = null;
          // The search color counts only when COLOR_ID and a non-empty COLOR_CODE are both set.
          // The search edition counts only when EDITION_DESC is set too.
          if (!searchDataSet.isNull("COLOR_ID") &&
              !searchDataSet.isNull("COLOR_CODE") &&
              searchDataSet.getString("COLOR_CODE").length() > 0) {
            pColorId = searchDataSet.getBigDecimal("COLOR_ID");
          }
          String pEdition = "";
          if (!searchDataSet.isNull("EDITION") && !searchDataSet.isNull("EDITION_DESC")) {
            pEdition = searchDataSet.getString("EDITION");
          }
          final String searchProdClsCode = pProdClsCode;
          final BigDecimal searchColorId = pColorId;
          final String searchEdition = pEdition;
          TransientRecordSet trs = null;
          VariantHolder responseData = new VariantHolder();
          VariantHolder message = new VariantHolder();
          if (!bxiEnabledCheckBox.isSelected()) {
            // The pending record set takes sourceDataSet's column layout, so its records can later
            // be loaded into new source rows.
            RecordFormat rf = new RecordFormat("@");
            DataSetHelper.saveMetaToRecordFormat(sourceDataSet, rf);
            final RecordSet sourcePendingRecordSet = new RecordSet(rf);

            // A cloned view is walked, so sourceDataSet's own cursor is not moved until the
            // event-thread step below.
            DataSetView dsv = sourceDataSet.cloneDataSetView();
            for (dsv.first(); dsv.inBounds(); ) {

              // Lines with no original QTY or a zero QTY are skipped, both here and in the zeroing
              // step.
              if (dsv.isNull("QTY") ||
                  dsv.getBigDecimal("QTY").compareTo(BigDecimal.ZERO) == 0) {
                dsv.next();
                continue;
              }

              // The line's contract number, spec id and new quantity are kept for the pending
              // record.
              String pProdNum = dsv.getString("IBC_NUM");
              BigDecimal pSpecId = dsv.getBigDecimal("SPEC_ID");
              BigDecimal newDetailQty = dsv.getBigDecimal("NEW_QTY");

              pProdClsCode = searchProdClsCode;
              pColorId = searchColorId;
              pEdition = searchEdition;
              if (pProdClsCode.length() == 0) {
                pProdClsCode = dsv.getString("PROD_CLS_CODE");
              }
              if (pColorId == null) {
                pColorId = dsv.getBigDecimal("COLOR_ID");
              }
              if (pEdition.length() == 0) {
                pEdition = dsv.getString("EDITION");
              }

              // The replacement product is found by class code, color id, the line's spec id and
              // edition. Any of class, color or edition not given in the search comes from the
              // line itself.
              Object key[] = new Object[] {pProdClsCode, pColorId, pSpecId, pEdition};
              trs = new TransientRecordSet();
              responseData.value = trs;

              try {
                if (!ProductHelper.getByNumber(key, false, null, responseData, message)) {
                  throw new Exception( (String) message.value);
                }
              }
              catch (Exception ex) {
                throw new DataSetException(ex.getMessage());
              }

              // pendingRecord holds the found product only while its id is read. While it is set,
              // the replace panel's class and color listeners return early.
              pendingRecord = ( (RecordSet) responseData.value).getRecord(0);
              BigDecimal pProdId = pendingRecord.getField("PROD_ID").getNumber();
              pendingRecord = null;

              // Lines of one contract that map to the same replacement product share one pending
              // record. Lines with NEW_QTY 3 and 4 that both map to product Q give one record with
              // NEW_QTY 7.
              int loc = sourcePendingRecordSet.locate(0, new String[] {"IBC_NUM", "PROD_ID"},
                  new Object[] {pProdNum, pProdId}, 0);

              if (loc >= 0) { // 相当于汇总 new_qty
                sourcePendingRecordSet.getRecord(loc).getField("NEW_QTY").setNumber(
                    sourcePendingRecordSet.getRecord(loc).getField("NEW_QTY").getNumber().add(
                    dsv.getBigDecimal("NEW_QTY")));
              }
              else {
                // A new pending record starts from the contract's line for that product, or from
                // the product priced by applyPrice when the contract has none.
                Record firstRecord = lookupProdRecord(pProdNum, pProdId, false);
                Record newRecord = sourcePendingRecordSet.append();
                String oProdCode = dsv.getString("PROD_CODE");
                newRecord.copyFrom(firstRecord, null);
                newRecord.getField("IBC_NUM").setString(pProdNum);
                newRecord.getField("NEW_QTY").setNumber(newDetailQty);
                // REMARKS gets the REPLACED_PROD_CODE text followed by the old product code.
                newRecord.getField("REMARKS").setString(resourceBundle.getString(
                    "REPLACED_PROD_CODE") + oProdCode);
                newRecord.post();
              }
              dsv.next();
            }
            // 原始数据集的行被更改，对于选择要替换的行，置 NEW_QTY 为 0
            runOnEventThread(new Callable<Object>() {
            // The data set changes run on the event thread while the worker waits. An exception
            // thrown here fails the worker.
            public Object call() throws Exception {
            sourceDataSet.first();
            while (sourceDataSet.inBounds()) {
              if (sourceDataSet.isNull("QTY") ||
                  sourceDataSet.getBigDecimal("QTY").compareTo(BigDecimal.ZERO) == 0) {
                sourceDataSet.next();
                continue;
              }
              // Every line with a quantity first gets NEW_QTY zero, so lines moved to another
              // product end up fully cut.
              sourceDataSet.setBigDecimal("NEW_QTY", BigDecimal.ZERO);
              sourceDataSet.next();
            }

            // 可能会新增替换行
            DataRow dr = null;

            for (int i = 0; i < sourcePendingRecordSet.recordCount(); i++) {

              String pProdNum = sourcePendingRecordSet.getRecord(i).getField("IBC_NUM").getString();
              BigDecimal pProdId = sourcePendingRecordSet.getRecord(i).getField("PROD_ID").
                  getNumber();

              BigDecimal pNewQty = sourcePendingRecordSet.getRecord(i).getField("NEW_QTY").getNumber();

              dr = new DataRow(sourceDataSet, new String[] {"IBC_NUM", "PROD_ID"});
              dr.setString("IBC_NUM", pProdNum);
              dr.setBigDecimal("PROD_ID", pProdId);
              // A replacement already present as a line of the same contract takes the summed
              // NEW_QTY. When the replacement is the line's own product, this puts its quantity
              // back.
              if (sourceDataSet.locate(dr, 32)) {
                sourceDataSet.setBigDecimal("NEW_QTY", pNewQty);
              }
              else {
                // Otherwise a new line is appended, with update and insert enabled just for this
                // step, and both flags are restored afterwards.
                boolean bEnableUpdate = sourceDataSet.isEnableUpdate();
                boolean bEnableInsert = sourceDataSet.isEnableInsert();
                sourceDataSet.setEnableUpdate(true);
                sourceDataSet.setEnableInsert(true);
                try {
                  sourceDataSet.last();
                  sourceDataSet.insertRow(false);
                  DataSetHelper.loadRowFromRecord(sourceDataSet, sourcePendingRecordSet.getRecord(i),
                                                  true);
                }
                finally {
                  sourceDataSet.setEnableUpdate(bEnableUpdate);
                  sourceDataSet.setEnableInsert(bEnableInsert);
                }
              }
            }
            return null;
            }
            });

          }
          else {// 盒入离状态
            // Box mode groups lines by contract, class id, color, edition and eigen string rather
            // than by product.
            RecordFormat rf = new RecordFormat("@");
            DataSetHelper.saveMetaToRecordFormat(boxDataSet, rf);
            final RecordSet sourceRecordSet = new RecordSet(rf);

            // The eigen string service parses each EGN_STR into spec and quantity pairs.
            EigenString eigenString = new RMIProxy(Consumer.getDefaultConsumer().
                getSession()).newStub(
                EigenString.class);
            Object key[] = new Object[4];
            DataSetView dsv = boxDataSet.cloneDataSetView();
            for (dsv.first(); dsv.inBounds(); ) {

              // The line's set unit, unit quantity, new box count and eigen string are kept as
              // they are; only class, color and edition can change.
              String pProdNum = dsv.getString("IBC_NUM");
              String pEgnStr = dsv.getString("EGN_STR");
              BigDecimal pSatId = dsv.getBigDecimal("SAT_ID");
              String pSatNum = dsv.getString("SAT_NUM");
              BigDecimal pUnitQty = dsv.getBigDecimal("UNIT_QTY");
              BigDecimal newBox = dsv.getBigDecimal("NEW_BOX");
              pProdClsCode = searchProdClsCode;
              pColorId = searchColorId;
              pEdition = searchEdition;
              if (pProdClsCode.length() == 0) {
                pProdClsCode = dsv.getString("PROD_CLS_CODE");
              }
              if (pColorId == null) {
                pColorId = dsv.getBigDecimal("COLOR_ID");
              }
              if (pEdition.length() == 0) {
                pEdition = dsv.getString("EDITION");
              }

              TransientRecordSet[] clsTrs = new TransientRecordSet[2];
              clsTrs[0] = new TransientRecordSet();
              responseData.value = clsTrs;

              try {
                // The replacement class code is resolved to its PROD_CLS_ID. A class that cannot
                // be found stops the whole replace.
                if (!ProductClassHelper.get(pProdClsCode, false, InternalContractBatchAdjustFrame.this,
                    responseData, message)) {
                  throw new Exception( (String) message.value);
                }
              }
              catch (Exception ex) {
                throw new DataSetException(ex.getMessage());
              }
              BigDecimal pProdClsId = ( (RecordSet[]) responseData.value)[0].getRecord(0).getField(
                  "PROD_CLS_ID").getNumber();

              // The old class code goes into REMARKS of a new record.
              String oProdClsCode = dsv.getString("PROD_CLS_CODE");

              int loc = sourceRecordSet.locate(0,
                                               new String[] {
                                               "IBC_NUM", "PROD_CLS_ID",
                                               "COLOR_ID", "EDITION", "EGN_STR"},
                                               new Object[] {
                                               pProdNum, pProdClsId, pColorId, pEdition, pEgnStr},
                                               0);

              // Same grouping as in plain mode, but summing NEW_BOX.
              if (loc >= 0) { // 相当于汇总 new_box
                sourceRecordSet.getRecord(loc).getField("NEW_BOX").setNumber(
                    sourceRecordSet.getRecord(loc).getField("NEW_BOX").getNumber().add(
                    dsv.getBigDecimal("NEW_BOX")));
              }
              else {
                // The new record starts from the contract's record for that class, color and
                // edition, or from the priced class when the contract has none.
                Record firstRecord = lookupColorRecord(pProdNum, pProdClsId,
                    pColorId, pEdition);
                // A line with a SAT_NUM has that number looked up under the new class's spec
                // group, so a set unit missing there stops the replace.
                if (pSatNum != null && pSatNum.length() > 0) {
                  SatHelper.getBySatNumber(firstRecord.getField("SPEC_GRP_ID").
                      getString(), pSatNum);
                }

                BigDecimal sourceNewQty[][] = eigenString.parse(pEgnStr);
                // 检查有没有相同规格的
                key[0] = pProdClsCode;
                key[1] = pColorId;
                key[3] = pEdition;
                try {
                  // Every spec in the eigen string must exist as a product of the new class, color
                  // and edition. The first missing one stops the replace with the server's
                  // message.
                  for (int i = 0; i < sourceNewQty.length; i++) {
                    key[2] = sourceNewQty[i][0];
                    trs = new TransientRecordSet();
                    responseData.value = trs;
                    if (!ProductHelper.getByNumber(key, false, null, null, message)) {
                      throw new Exception( (String) message.value);
                    }
                  }
                }

                catch (Exception ex) {
                  throw new DataSetException(ex.getMessage());
                }

                Record newRecord = sourceRecordSet.append();

                newRecord.copyFrom(firstRecord, null);
                newRecord.getField("IBC_NUM").setString(pProdNum);
                newRecord.getField("EGN_STR").setString(pEgnStr);

                // Color, edition, the set unit fields and NEW_BOX come from the line and the
                // search overrides rather than from the contract record.
                newRecord.getField("COLOR_ID").setNumber(pColorId);
                newRecord.getField("COLOR_CODE").setString(ColorHelper.getByColorId(pColorId).
                                                           getField("COLOR_CODE").getString());
                newRecord.getField("EDITION").setString(pEdition);

                newRecord.getField("SAT_ID").setNumber(pSatId);
                newRecord.getField("SAT_NUM").setString(pSatNum);
                newRecord.getField("UNIT_QTY").setNumber(pUnitQty);
                newRecord.getField("NEW_BOX").setNumber(newBox);
                newRecord.getField("REMARKS").setString(resourceBundle.getString(
                    "REPLACED_PROD_CODE") + oProdClsCode);

                // The QTY spec columns of the new record are filled from the kept eigen string.
                SpecHelper.fillInEigenString(pEgnStr, newRecord, "QTY", true);

                newRecord.post();
              }
              dsv.next();
            }

            // 原有行的 NEW_QTY$ 列与 NEW_BOX 清零
            runOnEventThread(new Callable<Object>() {
            // On the event thread, every box line first has its NEW_QTY$ columns and NEW_BOX set
            // to zero, and then the summed records are applied.
            public Object call() throws Exception {
            boxDataSet.first();
            while (boxDataSet.inBounds()) {
              for (int i = 0; i < boxDataSet.columnCount(); i++) {
                String colName = boxDataSet.getColumn(i).getColumnName();
                if (colName.startsWith("NEW_QTY$")) {
                  boxDataSet.setBigDecimal(colName, BigDecimal.ZERO);
                }
              }
              boxDataSet.setBigDecimal("NEW_BOX", BigDecimal.ZERO);
              boxDataSet.next();
            }

            DataRow dr = null;

            for (int i = 0; i < sourceRecordSet.recordCount(); i++) {
              String pProdNum = sourceRecordSet.getRecord(i).getField("IBC_NUM").getString();
              BigDecimal pProdClsId = sourceRecordSet.getRecord(i).getField("PROD_CLS_ID").
                  getNumber();

              BigDecimal tmpColorId = sourceRecordSet.getRecord(i).getField("COLOR_ID").getNumber();
              String tmpEdition = sourceRecordSet.getRecord(i).getField("EDITION").getString();
              String tmpEigenStr = sourceRecordSet.getRecord(i).getField("EGN_STR").getString();

              BigDecimal pNewQty = sourceRecordSet.getRecord(i).getField("NEW_BOX").getNumber();

              // The five grouping columns form the search key in boxDataSet.
              dr = new DataRow(boxDataSet,
                               new String[] {
                               "IBC_NUM", "PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR"});
              dr.setString("IBC_NUM", pProdNum);
              dr.setBigDecimal("PROD_CLS_ID", pProdClsId);
              dr.setBigDecimal("COLOR_ID", tmpColorId);
              dr.setString("EDITION", tmpEdition);
              dr.setString("EGN_STR", tmpEigenStr);

              // A matching box line takes the summed NEW_BOX; otherwise a new line is appended.
              if (boxDataSet.locate(dr, 32)) {
                boxDataSet.setBigDecimal("NEW_BOX", pNewQty);

              }
              else {
                int counter = 0;
                boolean bEnableUpdate = boxDataSet.isEnableUpdate();
                boxDataSet.setEnableUpdate(true);
                try {
                  boxDataSet.last();
                  boxDataSet.insertRow(false);
                  DataSetHelper.loadRowFromRecord(boxDataSet, sourceRecordSet.getRecord(i), true);
                }
                catch (Exception ex) {
                  boxDataSet.deleteRow();
                  throw (new Exception(ex.getMessage()));
                }
                finally {
                  boxDataSet.setEnableUpdate(bEnableUpdate);
                }
              }
            }
            return null;
            }
            });

          }
          // The buttons are refreshed on the event thread once the rows are in place.
          runOnEventThread(new Callable<Object>() {
            public Object call() throws Exception {
              refreshButtonStates();
              return null;
            }
          });

          return null;
        }
      });
      wireWorker.start();
    }
  }

  /**
   * 显示隐藏按钮面板
   */
  private class SourceReplaceCheckItemListener
      implements ItemListener {
    /**
     * Shows the replace panel only while the replace check box is selected.
     */
    public void itemStateChanged(ItemEvent e) {
      buttonPanel.setVisible(sourceReplaceCheckBox.isSelected());
    }
  }

  /**
   * From INTERNAL_BUSINESS_DATA_PRIVILEGE_FIELD. DELIVER or RECEIVER chooses which warehouse side
   * the source filter checks privilege on.
   */
  private String privilegeField;

  /**
   * Warehouse types from DELIVERABLE_WAREHOUSE_TYPES for IBC, separated by ';', or WH when none
   * are set.
   */
  private String deliverWarehouseTypes;

  /**
   * Same as deliverWarehouseTypes but read from RECEIVABLE_WAREHOUSE_TYPES.
   */
  private String receiveWarehouseTypes;

  private BigDecimal[] priceValues = new BigDecimal[4];

  /**
   * Price keys of the last applyPrice call. applyPrice reuses currentPrice and retailPrice while
   * all of them match.
   */
  private BigDecimal lastDelivWarehId = null;

  private BigDecimal lastRcvWarehId = null;

  private BigDecimal lastProdClsId = null;

  private BigDecimal lastDelivFsclUnitId = null;

  private BigDecimal lastRcvFsclUnitId = null;

  private Boolean lastSpot = null;

  /**
   * Price found by the last lookup in applyPrice.
   */
  private PriceValue currentPrice = null;

  /**
   * Retail price of the last lookup, used for MK_UNIT_PRICE. It is null when none was found.
   */
  private PriceValue retailPrice = null;

  /**
   * Each toolbar's parent at construction time. On close, any toolbar found under another parent
   * has its top-level window disposed.
   */
  private HashMap<JToolBar, Container> toolBarParents = new HashMap<JToolBar, Container>();

  /**
   * Maps a contract number to the record sets InternalContract.get returned. Slot 0 holds the
   * header, slot 1 the lines searched by lookupProdRecord, and slot 2 the records searched by
   * lookupColorRecord.
   */
  private HashMap<String, RecordSet[]> ibcCache = new HashMap<String, RecordSet[]>();

  /**
   * From DOC_BXI_UNIT_VISIBLE for IBC. When false, the BXI_UNIT columns of both box views are
   * hidden.
   */
  private boolean bxiUnitVisible = false;

  /**
   * OWNER_ID of the session environment. It is part of every contract lookup key and is the owner
   * that new eigen strings may be bound to.
   */
  private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
      .getEnv("OWNER_ID");

  /**
   * Color dialog for COLOR_CODE of a result line. The pick goes to colorRecord for the color id
   * listener.
   */
  private class ResultDtlDataSetColorCodeColumnCustomEditListener implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet result = null;

      if (dataSet.isNull("PROD_CLS_ID")) {
        result = ProductColorSelectDialog.select(InternalContractBatchAdjustFrame.this, null, false, false);
      } else {
        result = ColorInProductSelectDialog.select(InternalContractBatchAdjustFrame.this, dataSet.getBigDecimal("PROD_CLS_ID"), false);

      }

      if (result != null) {
        colorRecord = result.getRecord(0);

        Variant variant = new Variant(Variant.STRING);

        variant.setString(colorRecord.getField("COLOR_CODE").getString());

        return variant;
      } else {
        return null;
      }
    }
  }

  /**
   * Checks the contract number of a result line against the server and caches the contracts that
   * pass.
   */
  private class ResultDtlDataSetIbcNumColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant value) throws Exception {
      if (applying) {
        return;
      }

      // The value is trimmed, and an empty number clears the column.
      String ibcNum = value.getString().trim();

      if (ibcNum.length() == 0) {
        dataSet.setAssignedNull("IBC_NUM");
      } else {
        // The contract just picked or accepted is not checked again.
        if (ibcRecord != null && ibcRecord.getField("IBC_NUM").getString().equals(value.getString())) {
          return;
        }

        // Contracts already validated are cached by number.
        RecordSet[] recordSets = ibcCache.get(ibcNum);

        // A cached contract is taken as is.
        if (recordSets != null) {
          ibcRecord = recordSets[0].getRecord(0);
        } else {
          InternalContract queryServer = new RMIProxy(Consumer.getDefaultConsumer().getSession()).
              newStub(InternalContract.class);
          VariantHolder resultHolder = new VariantHolder();
          VariantHolder messageHolder = new VariantHolder();

          // The holder is sized for the four record sets of a contract, with the last one left
          // null.
          resultHolder.value = new TransientRecordSet[] {
              new TransientRecordSet(),
              new TransientRecordSet(),
              new TransientRecordSet(),
              null
          };

          Object[] keyValues = {
              ownerId,
              ibcNum
          };

          try {
            if (!queryServer.get(keyValues, resultHolder, messageHolder)) {
              throw new Exception( (String) messageHolder.value);
            }

            ibcRecord = ( (RecordSet[]) resultHolder.value)[0].getRecord(0);

            // Only an effective contract in progress CK, neither suspended nor cancelled, whose
            // box flag matches the current mode passes. Otherwise ibcRecord is cleared and the
            // error names the number.
            if (!ibcRecord.getField("EFFECTIVE").getString().equals("T") ||
                !ibcRecord.getField("PROGRESS").getString().equals("CK") ||
                !ibcRecord.getField("SUSPENDED").getString().equals("F") ||
                !ibcRecord.getField("CANCELLED").getString().equals("F") ||
                !ibcRecord.getField("BXI_ENABLED").getString().equals(BoolStr.getString(bxiEnabledCheckBox.isSelected()))
                ) {
              ibcRecord = null;

              throw new Exception(MessageFormat.format(DataModel.getDefault().
                  getSentence("MSG_OBJECT_IS_NOT_VALID"
                  ),
                  DataModel.getDefault().getCaption("IBC"),
                  value.toString()));
            }

            ibcCache.put(ibcNum, (RecordSet[]) resultHolder.value);
          } catch (Exception ex) {
            // Every failure is reported as a DataAwareException tied to this column.
            throw new DataAwareException(1004,
                                         ex.getMessage(), column);
          }
        }
      }
    }
  }

  /**
   * Opens the contract selection with the same conditions the validator enforces, limited to the
   * owner's contracts, and leaves the pick in ibcRecord.
   */
  private class ResultDtlDataSetIbcNumColumnCustomEditListener implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      ConditionTree queryCondition = new ConditionTree();

      queryCondition.setRoot(new ConditionJointNode("AND"));

      ConditionLeafNode leafNode = new ConditionLeafNode("UNIT_ID", 1, "=");

      leafNode.setNumber(ownerId);
      queryCondition.addChildLast(queryCondition.getRoot(), leafNode);

      leafNode = new ConditionLeafNode("EFFECTIVE", 22, "=");
      leafNode.setString("T");
      queryCondition.addChildLast(queryCondition.getRoot(), leafNode);

      leafNode = new ConditionLeafNode("PROGRESS", 22, "=");
      leafNode.setString("CK");
      queryCondition.addChildLast(queryCondition.getRoot(), leafNode);

      leafNode = new ConditionLeafNode("SUSPENDED", 22, "=");
      leafNode.setString("F");
      queryCondition.addChildLast(queryCondition.getRoot(), leafNode);

      leafNode = new ConditionLeafNode("CANCELLED", 22, "=");
      leafNode.setString("F");
      queryCondition.addChildLast(queryCondition.getRoot(), leafNode);

      leafNode = new ConditionLeafNode("BXI_ENABLED", 22, "=");
      leafNode.setString(BoolStr.getString(bxiEnabledCheckBox.isSelected()));
      queryCondition.addChildLast(queryCondition.getRoot(), leafNode);

      RecordSet result = null;

      result = new InternalContractFrame().select(InternalContractBatchAdjustFrame.this, queryCondition, false);

      if (result != null) {
        ibcRecord = result.getRecord(0);

        Variant variant = new Variant(Variant.STRING);

        variant.setString(ibcRecord.getField("IBC_NUM").getString());

        return variant;
      } else {
        return null;
      }
    }
  }

  /**
   * Validates a class code on a result line in either mode, and fills the class columns and
   * prices.
   */
  private class ResultDtlDataSetProdClsCodeColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant value) throws Exception {
      if (applying) {
        return;
      }

      // Skipped while editingRecord is set, since the product code listener is then writing this
      // column itself.
      if (editingRecord != null) {
        return;
      }

      String prodClsCode = value.getString();

      // An empty code clears the class columns as well as the unit price and discount.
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
        // The server is asked unless defaultRecord already holds this code. After a lookup, the
        // value is replaced by the returned code.
        if (defaultRecord == null ||
            !defaultRecord.getField("PROD_CLS_CODE").getString().equals(prodClsCode)) {
          VariantHolder dsHolder = new VariantHolder();

          dsHolder.value = new TransientRecordSet[] {
              new TransientRecordSet(),
              null
          };

          VariantHolder messageHolder = new VariantHolder();

          if (!ProductClassHelper.get(prodClsCode, true, InternalContractBatchAdjustFrame.this, dsHolder, messageHolder)) {
            throw new Exception( (String) messageHolder.value);
          }

          defaultRecord = ( (RecordSet[]) dsHolder.value)[0].getRecord(0);

          value.setString(defaultRecord.getField("PROD_CLS_CODE").getString());
        }

        try {
          // Same ceased-production check and category prefix check as for a product code.
          if (BoolStr.getBoolean(defaultRecord.getField("END_OF_PDN").getString()) &&
              dataSet.getBigDecimal("VENDER_ID").compareTo(defaultRecord.getField("MFR_ID").getNumber()) == 0) {
            throw new Exception(MessageFormat.format(resourceBundle.getString("MSG_PRODUCT_HAS_CEASED_PRODUCTION"),
                                                   dataSet.getString("VENDER_NUM"),
                                                   value.toString()));
          }

          String prodCatId = dataSet.getString("PROD_CAT_ID");

          if (prodCatId.length() != 0 &&
              !defaultRecord.getField("PROD_CAT_ID").getString().startsWith(prodCatId)) {
            throw new Exception(MessageFormat.format(resourceBundle.getString("MSG_UNMATCH_PROD_CAT_ID"),
                                                   value.getString(),
                                                   prodCatId));
          }

          dataSet.setBigDecimal("PROD_CLS_ID", defaultRecord.getField("PROD_CLS_ID").getNumber());

          // In the plain spread view, prices come from the contract's line for this class, or from
          // a priced fallback, through lookupProdRecord with pick set to true.
          if (dataSet == resultDataSet && resultTable.getDataSet() == resultTdDataSet) {
            Record prodRecord = lookupProdRecord(resultDataSet.getString("IBC_NUM"),
                                                 defaultRecord.getField("PROD_CLS_ID").getNumber(),
                                                 true);

            dataSet.setBigDecimal("UNIT_PRICE", prodRecord.getField("UNIT_PRICE").getNumber());
            dataSet.setBigDecimal("DISC_RATE", prodRecord.getField("DISC_RATE").getNumber());
            dataSet.setBigDecimal("FNL_PRICE", prodRecord.getField("FNL_PRICE").getNumber());
            dataSet.setBigDecimal("TAX_RATE", prodRecord.getField("TAX_RATE").getNumber());

            dataSet.setBigDecimal("MK_UNIT_PRICE", prodRecord.getField("MK_UNIT_PRICE").getNumber());
          }

          // For box lines shown through boxDataSet2, prices and BOX come from the contract's
          // record for this class, color and edition. A null color is matched as
          // Global.UNKNOWN_ID.
          if (dataSet == bxiResultDataSet && resultTable.getDataSet() == boxDataSet2) {
            Record colorRecord = lookupColorRecord(boxDataSet2.getString("IBC_NUM"),
                                                 defaultRecord.getField("PROD_CLS_ID").getNumber(),
                                                 boxDataSet2.getBigDecimal("COLOR_ID"),
                                                 boxDataSet2.getString("EDITION")
                                                 );

            dataSet.setBigDecimal("UNIT_PRICE", colorRecord.getField("UNIT_PRICE").getNumber());
            dataSet.setBigDecimal("DISC_RATE", colorRecord.getField("DISC_RATE").getNumber());
            dataSet.setBigDecimal("FNL_PRICE", colorRecord.getField("FNL_PRICE").getNumber());
            dataSet.setBigDecimal("TAX_RATE", colorRecord.getField("TAX_RATE").getNumber());

            dataSet.setBigDecimal("MK_UNIT_PRICE", colorRecord.getField("MK_UNIT_PRICE").getNumber());
            dataSet.setBigDecimal("BOX", colorRecord.getField("BOX").getNumber());
          }

          dataSet.setString("PROD_NAME", defaultRecord.getField("PROD_NAME").getString());
          dataSet.setString("SPEC_GRP_ID", defaultRecord.getField("SPEC_GRP_ID").getString());
          dataSet.setBigDecimal("QTY_DIGIT", defaultRecord.getField("QTY_DIGIT").getNumber());

          // Single-color and single-edition classes preset their own color and edition. Multi
          // classes leave the current values unchanged.
          BigDecimal colorId = !BoolStr.getBoolean(defaultRecord.getField("MULTI_COLOR").getString()) &&
                               !defaultRecord.getField("COLOR_ID").isNull() ?
              defaultRecord.getField("COLOR_ID").getNumber() : null;
          String edition = !BoolStr.getBoolean(defaultRecord.getField("MULTI_EDITION").getString()) &&
                           !defaultRecord.getField("EDITION").isNull() ? defaultRecord.getField("EDITION").getString() : null;

          if (colorId != null) {
            dataSet.setBigDecimal("COLOR_ID", colorId);
          }

          if (edition != null) {
            dataSet.setString("EDITION", edition);
          }
        } finally {
          // Cleared whatever the outcome.
          defaultRecord = null;
        }
      }
    }
  }

  /**
   * Validates a color id on a result line and fills the class and edition that go with it.
   */
  private class ResultDtlDataSetColorIdColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet currentDataSet, Column column, Variant value) throws RemoteException {
      if (applying) {
        return;
      }

      // Skipped while the product or class listeners are writing the row, and for null values.
      if (editingRecord != null || defaultRecord != null) {
        return;
      }

      if (value.isNull()) {
        return;
      }

      // Without a dialog pick, a class must already be set, and the color is looked up within it.
      if (colorRecord == null) {
        if (currentDataSet.isNull("PROD_CLS_ID")) {
          throw new ColumnRequiredException(currentDataSet.getColumn("PROD_CLS_CODE"));
        }

        VariantHolder dsHolder = new VariantHolder();
        VariantHolder messageHolder = new VariantHolder();

        if (!ProductColorHelper.get(new Object[] {
                                    currentDataSet.getBigDecimal("PROD_CLS_ID"),
                                    value.getBigDecimal()
        }, dsHolder, messageHolder)) {
          throw new RuntimeException( (String) messageHolder.value);
        }

        colorRecord = ( (RecordSet) dsHolder.value).getRecord(0);
      }

      try {
        // A line without a class takes its class, name, spec group and digits from the color
        // record.
        if (currentDataSet.isNull("PROD_CLS_ID")) {
          currentDataSet.setBigDecimal("PROD_CLS_ID", colorRecord.getField("PROD_CLS_ID").getNumber());
          currentDataSet.setString("PROD_CLS_CODE", colorRecord.getField("PROD_CLS_CODE").getString());
          currentDataSet.setString("PROD_NAME", colorRecord.getField("PROD_NAME").getString());
          currentDataSet.setString("SPEC_GRP_ID", colorRecord.getField("SPEC_GRP_ID").getString());
          currentDataSet.setBigDecimal("QTY_DIGIT", colorRecord.getField("QTY_DIGIT").getNumber());
        }

        // The color's edition is applied only for a single-edition class whose edition differs
        // from the row's.
        String edition = !BoolStr.getBoolean(colorRecord.getField("MULTI_EDITION").getString()) &&
                         !colorRecord.getField("EDITION").isNull() &&
                         !colorRecord.getField("EDITION").getString().equals(currentDataSet.getString("EDITION")) ?
                         colorRecord.getField("EDITION").getString() : null;

        if (edition != null) {
          currentDataSet.setString("EDITION", edition);
        }
      } finally {
        colorRecord = null;
      }
    }
  }

  /**
   * Deletes the selected result lines of the current mode.
   */
  private class ResultDeleteButtonAction extends AbstractAction {
    public ResultDeleteButtonAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);

      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().
            getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
        putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE_LINE"));
      }
    }

    public void actionPerformed(ActionEvent event) {
      if (!wireWorker.isIdle()) {
        return;
      }

      if (bxiEnabledCheckBox.isSelected()) {
        // Nothing to delete on a closed set, or on an empty one that is not inserting a row.
        if (!boxDataSet2.isOpen() || boxDataSet2.isEmpty() && !boxDataSet2.isEditingNewRow()) {
          return;
        }

        // Internal row ids are gathered before any deletion, because each deletion shifts the grid
        // positions of the later rows.
        if (resultTable.getSelectedRowCount() > 1) {
          int[] selectedRows = resultTable.getSelectedRows();
          long[] internalRows = new long[selectedRows.length];

          for (int i = 0; i < selectedRows.length; i++) {
            boxDataSet2.goToRow(selectedRows[i]);
            internalRows[i] = boxDataSet2.getInternalRow();
          }

          for (long internalRow : internalRows) {
            boxDataSet2.goToInternalRow(internalRow);
            boxDataSet2.deleteRow();
          }
        } else {
          boxDataSet2.deleteRow();
        }
      } else {
        if (!resultDataSet.isOpen() || resultDataSet.isEmpty() && !resultDataSet.isEditingNewRow()) {
          return;
        }

        // The plain branch deletes through the grid's data set, so the spread view deletes its own
        // lines.
        DataSet gridDataSet = resultTable.getDataSet();

        if (resultTable.getSelectedRowCount() > 1) {
          int[] selectedRows = resultTable.getSelectedRows();
          long[] internalRows = new long[selectedRows.length];

          for (int i = 0; i < selectedRows.length; i++) {
            gridDataSet.goToRow(selectedRows[i]);
            internalRows[i] = gridDataSet.getInternalRow();
          }

          for (long internalRow : internalRows) {
            gridDataSet.goToInternalRow(internalRow);
            gridDataSet.deleteRow();
          }
        } else {
          gridDataSet.deleteRow();
        }
      }

      refreshButtonStates();
    }
  }

  /**
   * Deletes every result line of the current mode.
   */
  private class ResultClearButtonAction extends AbstractAction {
    public ResultClearButtonAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);

      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().
            getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
        putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
      }
    }

    public void actionPerformed(ActionEvent event) {
      if (!wireWorker.isIdle()) {
        return;
      }

      if (bxiEnabledCheckBox.isSelected()) {
        if (!boxDataSet2.isOpen() || boxDataSet2.isEmpty() && !boxDataSet2.isEditingNewRow()) {
          return;
        }

        // Box mode empties both the storage and its view.
        bxiResultDataSet.deleteAllRows();
        boxDataSet2.deleteAllRows();
      } else {
        if (!resultDataSet.isOpen() || resultDataSet.isEmpty() && !resultDataSet.isEditingNewRow()) {
          return;
        }

        resultDataSet.deleteAllRows();
      }

      refreshButtonStates();
    }
  }

  /**
   * Keeps a result row only when the shield panel's conditions match it. While shield is on, the
   * filter listener in the constructor refilters.
   */
  private class ResultDataSetRowFilterListener implements RowFilterListener {
    public void filterRow(ReadRow readRow, RowFilterResponse response) {
      if (filterPanel.match(readRow)) {
        response.add();
      } else {
        response.ignore();
      }
    }
  }

  /**
   * Called from the add and update listeners of the result sets unless applying is set. Each
   * failure selects itemPanel and throws a ColumnRequiredException aimed at the result grid.
   */
  private void validateRow(DataSet dataSet, ReadWriteRow row,
			   ReadRow insertedRow) throws Exception {
    if (dataSet == resultDataSet) {
      // PROD_CODE may stay empty only while the all-product check box is selected.
      if (!option2CheckBox.isSelected() &&
          row.getString("PROD_CODE").length() == 0) {
        if (itemTabs.getSelectedComponent() != itemPanel) {
          itemTabs.setSelectedComponent(itemPanel);
        }
        throw new ColumnRequiredException(row.
                                          getColumn("PROD_CODE"),
                                          resultTable);
      }
      if (row.isNull("UNIT_PRICE")) {
        if (itemTabs.getSelectedComponent() != itemPanel) {
          itemTabs.setSelectedComponent(itemPanel);
        }
        throw new ColumnRequiredException(row.
                                          getColumn("UNIT_PRICE"),
                                          resultTable);
      }
      if (row.isNull("DISC_RATE")) {
        if (itemTabs.getSelectedComponent() != itemPanel) {
          itemTabs.setSelectedComponent(itemPanel);
        }
        throw new ColumnRequiredException(row.
                                          getColumn("DISC_RATE"),
                                          resultTable);
      }
      // A missing tax rate becomes zero on plain lines, but is required on box lines below.
      if (row.isNull("TAX_RATE")) {
        row.setBigDecimal("TAX_RATE", BigDecimal.ZERO);
      }
      if (row.isNull("QTY")) {
        if (itemTabs.getSelectedComponent() != itemPanel) {
          itemTabs.setSelectedComponent(itemPanel);
        }
        throw new ColumnRequiredException(row.
                                          getColumn("QTY"),
                                          resultTable);
      }
    }
    // Box lines need class, color, prices, BOX and tax rate.
    if (dataSet == boxDataSet2) {
      if (row.getString("PROD_CLS_CODE").length() == 0) {
        if (itemTabs.getSelectedComponent() != itemPanel) {
          itemTabs.setSelectedComponent(itemPanel);
        }
        throw new ColumnRequiredException(row.
                                          getColumn("PROD_CLS_CODE"),
                                          resultTable);
      }
      if (row.isNull("COLOR_ID")) {
        if (itemTabs.getSelectedComponent() != itemPanel) {
          itemTabs.setSelectedComponent(itemPanel);
        }
        throw new ColumnRequiredException(row.
                                          getColumn("COLOR_CODE"),
                                          resultTable);
      }
      if (row.isNull("UNIT_PRICE")) {
        if (itemTabs.getSelectedComponent() != itemPanel) {
          itemTabs.setSelectedComponent(itemPanel);
        }
        throw new ColumnRequiredException(row.
                                          getColumn("UNIT_PRICE"),
                                          resultTable);
      }
      if (row.isNull("DISC_RATE")) {
        if (itemTabs.getSelectedComponent() != itemPanel) {
          itemTabs.setSelectedComponent(itemPanel);
        }
        throw new ColumnRequiredException(row.
                                          getColumn("DISC_RATE"),
                                          resultTable);
      }
      if (row.isNull("BOX")) {
        if (itemTabs.getSelectedComponent() != itemPanel) {
          itemTabs.setSelectedComponent(itemPanel);
        }
        throw new ColumnRequiredException(row.
                                          getColumn("BOX"),
                                          resultTable);
      }
      if (row.isNull("TAX_RATE")) {
        if (itemTabs.getSelectedComponent() != itemPanel) {
          itemTabs.setSelectedComponent(itemPanel);
        }
        throw new ColumnRequiredException(row.
                                          getColumn("TAX_RATE"),
                                          resultTable);
      }
      // A SAT_NUM is required only when free product units are disabled.
      if (!freeProductBxiEnabled && row.isNull("SAT_ID")) {
        throw new ColumnRequiredException(row.
                                          getColumn("SAT_NUM"),
                                          resultTable);
      }
      String egnStr = row.getString("EGN_STR");
      // Without a SAT_ID, the eigen string is built from the QTY spec columns. With one, the
      // stored EGN_STR is used with its owner stripped.
      String eigenStr = row.isNull("SAT_ID") ?
          SpecHelper.calculateEigenString(row,
                                          "SPEC_GRP_ID",
                                          "QTY") :
          SpecHelper.stripEigenStringOwner(egnStr);
      if (eigenStr.length() == 0) {
        if (itemTabs.getSelectedComponent() != itemPanel) {
          itemTabs.setSelectedComponent(itemPanel);
        }
        throw new ColumnRequiredException(row.
                                          getColumn("EGN_STR"),
                                          resultTable);
      }
      // UNIT_QTY becomes the total of the spec quantities, read from QTY$SUM.
      row.setBigDecimal("UNIT_QTY",
                        row.getBigDecimal("QTY$SUM"));
      BigDecimal eigenStrOwner = SpecHelper.getEigenStringOwner(egnStr);
      if (eigenStrOwner != null) {
        // An existing owner is kept when the unbinding parameter is null or N, or when it is S and
        // the owner is not ownerId. With S, owner 5 and ownerId 7, the string stays bound to 5;
        // with owner 7 it takes the new-owner path.
        if (assortedUnitUnbinding == null ||
            assortedUnitUnbinding.equalsIgnoreCase("N") ||
            (assortedUnitUnbinding.equalsIgnoreCase("S") &&
             eigenStrOwner.compareTo(ownerId) != 0)) {
          // Retain the original owner.
          eigenStr = SpecHelper.bindEigenStringOwner(eigenStr, eigenStrOwner);
        } else {
          // New eigen string owner.
          if (row.isNull("SAT_ID")) {
            // Free units are checked against their unit quantity, and are bound to ownerId only
            // under free-unit binding.
            SpecHelper.checkFreeBxi(row.getBigDecimal("UNIT_QTY"));
            if (freeBxiOwnerBinding) {
              eigenStr = SpecHelper.bindEigenStringOwner(eigenStr, ownerId);
            }
          } else {
            // Fixed units are bound to ownerId only under fixed-unit binding.
            if (fixedUnitBinding) {
              eigenStr = SpecHelper.bindEigenStringOwner(eigenStr, ownerId);
            }
          }
        }
      } else {
        // New eigen string owner.
        if (row.isNull("SAT_ID")) {
          SpecHelper.checkFreeBxi(row.getBigDecimal("UNIT_QTY"));
          if (freeBxiOwnerBinding) {
            eigenStr = SpecHelper.bindEigenStringOwner(eigenStr, ownerId);
          }
        } else {
          if (fixedUnitBinding) {
            eigenStr = SpecHelper.bindEigenStringOwner(eigenStr, ownerId);
          }
        }
      }
      // The eigen string, after any binding, is written back to the row.
      row.setString("EGN_STR", eigenStr);
    }
  }

  /**
   * Returns a contract line for a contract number and a product id, or a class id when pick is
   * true. If the contract has no such line, it returns a new line priced for that product or
   * class.
   */
  private Record lookupProdRecord(String unitCodes, BigDecimal prodId,
                                  boolean pick) throws Exception {
    RecordSet[] rsa = ibcCache.get(unitCodes);
    Record r = null;
    // A cache hit is searched directly. On a miss the contract is fetched, cached without the
    // validity checks of the IBC_NUM listener, and searched the same way.
    if (rsa != null) {
      RecordSet recSet9 = rsa[1];
      for (int i = 0; i < recSet9.recordCount(); i++) {
        if ( (pick ?
              recSet9.getRecord(i).getField("PROD_CLS_ID").getNumber() :
              recSet9.getRecord(i).getField("PROD_ID").getNumber()).
            compareTo(prodId) == 0) {
          // A clone of the matching record is returned.
          r = (Record) recSet9.getRecord(i).clone();
          break;
        }
      }
    }
    else {
      InternalContract internalContract2 = new RMIProxy(
          Consumer.
          getDefaultConsumer().
          getSession()).newStub(InternalContract.class);
      VariantHolder vh2 = new VariantHolder();
      vh2.value = new TransientRecordSet[] {
          new TransientRecordSet(), new TransientRecordSet(),
          new TransientRecordSet(), new TransientRecordSet()};
      VariantHolder vhError2 = new VariantHolder();
      // The holder is sized for all four record sets of the contract.
      if (internalContract2.get(new Object[] {
                                ownerId, unitCodes}, vh2, vhError2)) {
        ibcCache.put(unitCodes, (RecordSet[]) vh2.value);
      }
      else {
        throw new Exception( (String) vhError2.value);
      }
      RecordSet recSet9 = ( (RecordSet[]) vh2.value)[1];
      for (int i = 0; i < recSet9.recordCount(); i++) {
        if ( (pick ?
              recSet9.getRecord(i).getField("PROD_CLS_ID").getNumber() :
              recSet9.getRecord(i).getField("PROD_ID").getNumber()).
            compareTo(prodId) == 0) {
          r = (Record) recSet9.getRecord(i).clone();
          break;
        }
      }
    }
    // No matching line: an empty record in the lines' format is filled from the product or the
    // class, priced from the contract header, and given QTY and VAL zero.
    if (r == null) {
      rsa = ibcCache.get(unitCodes);
      Record r2 = rsa[0].getRecord(0);
      // The format is cloned from the first record of slot 1.
      RecordFormat rf = (RecordFormat) rsa[1].getRecord(0).getFormat().clone();
      r = new Record(rf);
      VariantHolder vhError2 = new VariantHolder();
      vhError2.value = null;
      if (pick) {
        ProductClass productClass2 = new RMIProxy(Consumer.
            getDefaultConsumer().
            getSession()).newStub(ProductClass.class);
        VariantHolder vh1 = new VariantHolder();
        VariantHolder vh2 = new VariantHolder();
        vh1.value = new TransientRecordSet[] {
            new TransientRecordSet(), new TransientRecordSet(), null, null};
        if (productClass2.get(prodId, vh1, vhError2)) {
          vh2 = vh1;
        }
        else {
          throw new Exception( (String) vhError2.value);
        }
        r.copyFrom( ( (RecordSet[]) vh2.value)[0].getRecord(0), null);
      }
      else {
        Product product2 = new RMIProxy(Consumer.getDefaultConsumer().
                                                  getSession()).
            newStub(Product.class);
        VariantHolder vh1 = new VariantHolder();
        VariantHolder vh2 = new VariantHolder();
        vh1.value = new TransientRecordSet();
        if (product2.get(prodId, vh1, vhError2)) {
          vh2 = vh1;
        }
        else {
          throw new Exception( (String) vhError2.value);
        }
        r.copyFrom( ( (RecordSet) vh2.value).getRecord(0), null);
      }
      // applyPrice reads warehouses, fiscal units and the spot flag from the header record r2.
      applyPrice(r2, r);
      r.getField("QTY").setNumber(BigDecimal.ZERO);
      r.getField("VAL").setNumber(BigDecimal.ZERO);
    }
    return r;
  }

  /**
   * Like lookupProdRecord, but for box lines: it matches slot 2 of the contract on class id, color
   * id and edition.
   */
  private Record lookupColorRecord(String unitCodes, BigDecimal prodClsId,
                                   BigDecimal colorId, String edition) throws
      Exception {
    // A null color is matched as Global.UNKNOWN_ID.
    if (colorId == null) {
      colorId = Global.UNKNOWN_ID;
    }
    RecordSet[] ss = ibcCache.get(unitCodes);
    Record r = null;
    if (ss != null) {
      RecordSet recSet9 = ss[2];
      for (int i = 0; i < recSet9.recordCount(); i++) {
        BigDecimal prodClsId2 = recSet9.getRecord(i).getField(
            "PROD_CLS_ID").getNumber();
        BigDecimal colorId2 = recSet9.getRecord(i).getField("COLOR_ID").
            getNumber();
        String edition2 = recSet9.getRecord(i).getField("EDITION").
            getString();
        if (prodClsId2.compareTo(prodClsId) == 0 &&
            colorId2.compareTo(colorId) == 0 &&
            edition2.equals(edition)) {
          r = (Record) recSet9.getRecord(i).clone();
          break;
        }
      }
    }
    else {
      InternalContract internalContract2 = new RMIProxy(
          Consumer.
          getDefaultConsumer().
          getSession()).newStub(InternalContract.class);
      VariantHolder vh2 = new VariantHolder();
      vh2.value = new TransientRecordSet[] {
          new TransientRecordSet(), new TransientRecordSet(),
          new TransientRecordSet(), new TransientRecordSet()};
      VariantHolder vhError2 = new VariantHolder();
      if (internalContract2.get(new Object[] {
                                ownerId, unitCodes}, vh2, vhError2)) {
        ibcCache.put(unitCodes, (RecordSet[]) vh2.value);
      }
      else {
        throw new Exception( (String) vhError2.value);
      }
      RecordSet recSet9 = ( (RecordSet[]) vh2.value)[2];
      for (int i = 0; i < recSet9.recordCount(); i++) {
        BigDecimal prodClsId2 = recSet9.getRecord(i).getField(
            "PROD_CLS_ID").getNumber();
        BigDecimal colorId2 = recSet9.getRecord(i).getField("COLOR_ID").
            getNumber();
        String edition2 = recSet9.getRecord(i).getField("EDITION").
            getString();
        if (prodClsId2.compareTo(prodClsId) == 0 &&
            colorId2.compareTo(colorId) == 0 &&
            edition2.equals(edition)) {
          r = (Record) recSet9.getRecord(i).clone();
          break;
        }
      }
    }
    // No match: a record in slot 2's format is filled from the class, priced from the header, and
    // given BOX zero.
    if (r == null) {
      ss = ibcCache.get(unitCodes);
      Record r2 = ss[0].getRecord(0);
      RecordFormat rf = (RecordFormat) ss[2].getRecord(0).getFormat().clone();
      r = new Record(rf);
      VariantHolder vhError2 = new VariantHolder();
      vhError2.value = null;
      ProductClass productClass2 = new RMIProxy(Consumer.
          getDefaultConsumer().
          getSession()).newStub(ProductClass.class);
      VariantHolder vh1 = new VariantHolder();
      VariantHolder vh2 = new VariantHolder();
      vh1.value = new TransientRecordSet[] {new TransientRecordSet(), null};
      if (productClass2.get(prodClsId, vh1, vhError2)) {
        vh2 = vh1;
      }
      else {
        throw new Exception( (String) vhError2.value);
      }
      r.copyFrom( ( (RecordSet[]) vh2.value)[0].getRecord(0), null);
      applyPrice(r2, r);
      r.getField("BOX").setNumber(BigDecimal.ZERO);
    }
    return r;
  }

  /**
   * Prices r2 for the contract header r1. It chooses the price list from the fiscal units and
   * priceSource, then writes UNIT_PRICE, DISC_RATE, FNL_PRICE, TAX_RATE and, when a retail price
   * exists, MK_UNIT_PRICE.
   */
  private void applyPrice(Record r1, Record r2) throws Exception {
    BigDecimal unitId = r1.getField("UNIT_ID").
        getNumber();
    // Missing warehouses fall back to Global.GLOBAL_ID, and missing fiscal units fall back to the
    // header's UNIT_ID.
    BigDecimal delivWarehId = r1.getField("DELIV_WAREH_ID").
        isNull() ?
        Global.GLOBAL_ID :
        r1.getField("DELIV_WAREH_ID").getNumber();
    BigDecimal delivFsclUnitId = r1.getField(
        "DELIV_FSCL_UNIT_ID").isNull() ? unitId :
        r1.getField("DELIV_FSCL_UNIT_ID").
        getNumber();
    BigDecimal rcvWarehId = r1.getField("RCV_WAREH_ID").isNull() ?
        Global.GLOBAL_ID :
        r1.getField("RCV_WAREH_ID").getNumber();
    BigDecimal rcvFsclUnitId = r1.getField("RCV_FSCL_UNIT_ID").
        isNull() ? unitId :
        r1.getField("RCV_FSCL_UNIT_ID").getNumber();
    // IS_SPOT selects price type SP; otherwise the type is FT.
    boolean spot = BoolStr.getBoolean(r1.getField("IS_SPOT")
                                      .getString());
    BigDecimal prodClsId = r2.getField("PROD_CLS_ID").
        getNumber();
    String prodClsCode = r2.getField("PROD_CLS_CODE").getString();
    VariantHolder vhError2 = new VariantHolder();
    // Prices are reused while the warehouses, fiscal units, spot flag and product class all
    // match the previous call, so a run of rows for one class costs one server lookup. Any change
    // in these keys, or no price yet, forces a fresh lookup.
    if (!delivWarehId.equals(lastDelivWarehId) ||
        !delivFsclUnitId.equals(lastDelivFsclUnitId) ||
        !rcvFsclUnitId.equals(lastRcvFsclUnitId) ||
        !Boolean.valueOf(spot).equals(lastSpot) ||
        !rcvWarehId.equals(lastRcvWarehId) ||
        !prodClsId.equals(lastProdClsId) || currentPrice == null) {
      // A new PriceValue receives the lookup result. retailPrice is reset, so only this lookup can
      // set it.
      VariantHolder vhResult2 = new VariantHolder();
      vhResult2.value = new PriceValue();
      retailPrice = null;
      // Different fiscal units take the sales price. For a header with UNIT_ID 100, no delivering
      // fiscal unit and receiving unit 200, the units 100 and 200 differ. With both fiscal units
      // missing, both are 100 and priceSource decides.
      if (!delivFsclUnitId.equals(rcvFsclUnitId)) {
        // The agreement for the unit pair is fetched only when the pair changed since the last
        // fetch.
        if (priceKeyUnits[0] == null ||
            priceKeyUnits[0].compareTo(delivFsclUnitId) != 0 ||
            priceKeyUnits[1] == null ||
            priceKeyUnits[1].compareTo(rcvFsclUnitId) != 0) {
          priceKeyUnits[0] = delivFsclUnitId;
          priceKeyUnits[1] = rcvFsclUnitId;
          VariantHolder vhResultSet2 = new VariantHolder();
          vhResultSet2.value = new TransientRecordSet();
          if (PsAgreement.class.cast(new RMIProxy(Consumer
                                                  .getDefaultConsumer()
                                                  .getSession()).
                                     newStub(PsAgreement.class)).
              listByPair(delivFsclUnitId,
                         rcvFsclUnitId, vhResultSet2, vhError2)) {
            // The first agreement gives the vender and vendee. Without an agreement, the two
            // fiscal units are used directly.
            if ( ( (RecordSet) vhResultSet2.value).recordCount() > 0) {
              Record r3 = ( (RecordSet) vhResultSet2.value).getRecord(0);
              priceKeyUnits[2] = r3.getField("VENDER_ID").
                  getNumber();
              priceKeyUnits[3] = r3.getField("VENDEE_ID").
                  getNumber();
            }
            else {
              priceKeyUnits[2] = delivFsclUnitId;
              priceKeyUnits[3] = rcvFsclUnitId;
            }
          }
          else {
            // A failed fetch clears slot 0, so the next call fetches again.
            priceKeyUnits[0] = null;
            throw new Exception( (String) vhError2.value);
          }
        }
        // The sales price is asked for the vender and vendee pair and the class.
        if (SalesPrice.class.cast(new RMIProxy(Consumer
                                               .getDefaultConsumer().
                                               getSession()).
                                  newStub(SalesPrice.class)).
            get(priceKeyUnits[2],
                priceKeyUnits[3], spot ? "SP" : "FT", null,
                prodClsId,
                vhResult2, vhError2)) {
          currentPrice = (PriceValue) vhResult2.value;
        }
        else {
          // With ignoreMissingPrice, a missing price becomes unit price zero, discount one, final
          // price zero and the default tax rate. Otherwise the server's message is thrown.
          if (ignoreMissingPrice) {
            ( (PriceValue) vhResult2.value).prodClsId = prodClsId;
            ( (PriceValue) vhResult2.value).unitPrice = BigDecimal.ZERO;
            ( (PriceValue) vhResult2.value).discountRate = BigDecimal.ONE;
            ( (PriceValue) vhResult2.value).finalPrice = BigDecimal.ZERO;
            ( (PriceValue) vhResult2.value).taxRate = defaultTaxRate;
            currentPrice = (PriceValue) vhResult2.value;
          }
          else {
            throw new Exception( (String) vhError2.value);
          }
        }
      }
      else {
        // Same fiscal unit: PP takes the purchase price, SP the sales price, UC the stock cost, TP
        // the class list price, and any other value the retail price at the receiving warehouse.
        if (priceSource.trim().equals("PP")) {
          if (PurchasePrice.class.cast(new RMIProxy(Consumer
                                                    .getDefaultConsumer()
                                                    .
                                                    getSession()).
                                       newStub(PurchasePrice.class)).
              get(unitId, Global.GLOBAL_ID, spot ? "SP" : "FT",
                  null, prodClsId, vhResult2, vhError2)) {
            currentPrice = (PriceValue) vhResult2.value;
          }
          else {
            if (ignoreMissingPrice) {
              ( (PriceValue) vhResult2.value).prodClsId = prodClsId;
              ( (PriceValue) vhResult2.value).unitPrice = BigDecimal.ZERO;
              ( (PriceValue) vhResult2.value).discountRate = BigDecimal.ONE;
              ( (PriceValue) vhResult2.value).finalPrice = BigDecimal.ZERO;
              ( (PriceValue) vhResult2.value).taxRate = defaultTaxRate;
              currentPrice = (PriceValue) vhResult2.value;
            }
            else {
              throw new Exception( (String) vhError2.value);
            }
          }
        }
        else if (priceSource.trim().equals("SP")) {
          if (SalesPrice.class.cast(new RMIProxy(Consumer
                                                 .getDefaultConsumer().
                                                 getSession()).
                                    newStub(SalesPrice.class)).
              get(unitId, Global.GLOBAL_ID, spot ? "SP" : "FT",
                  null, prodClsId, vhResult2, vhError2)) {
            currentPrice = (PriceValue) vhResult2.value;
          }
          else {
            if (ignoreMissingPrice) {
              ( (PriceValue) vhResult2.value).prodClsId = prodClsId;
              ( (PriceValue) vhResult2.value).unitPrice = BigDecimal.ZERO;
              ( (PriceValue) vhResult2.value).discountRate = BigDecimal.ONE;
              ( (PriceValue) vhResult2.value).finalPrice = BigDecimal.ZERO;
              ( (PriceValue) vhResult2.value).taxRate = defaultTaxRate;
              currentPrice = (PriceValue) vhResult2.value;
            }
            else {
              throw new Exception( (String) vhError2.value);
            }
          }
        }
        else if (priceSource.trim().equals("UC")) {
          StockCost stockCost2 = new RMIProxy(Consumer.
              getDefaultConsumer().
              getSession()).
              newStub(StockCost.class);
          VariantHolder vhCost2 = new VariantHolder();
          // The stock cost is both unit price and final price, with discount one.
          if (stockCost2.getByUnit(unitId, Global.GLOBAL_ID, prodClsId,
                                   vhCost2, vhError2)) {
            currentPrice = new PriceValue();
            currentPrice.unitPrice = (BigDecimal) vhCost2.value;
            currentPrice.discountRate = BigDecimal.ONE;
            currentPrice.finalPrice = (BigDecimal) vhCost2.value;
          }
          else {
            if (ignoreMissingPrice) {
              ( (PriceValue) vhResult2.value).prodClsId = prodClsId;
              ( (PriceValue) vhResult2.value).unitPrice = BigDecimal.ZERO;
              ( (PriceValue) vhResult2.value).discountRate = BigDecimal.ONE;
              ( (PriceValue) vhResult2.value).finalPrice = BigDecimal.ZERO;
              ( (PriceValue) vhResult2.value).taxRate = defaultTaxRate;
              currentPrice = (PriceValue) vhResult2.value;
            }
            else {
              throw new Exception( (String) vhError2.value);
            }
          }
        }
        else if (priceSource.trim().equals("TP")) {
          // TP uses the class record already in hand from editingRecord or defaultRecord, and
          // fetches it by class code only when neither is set.
          Record r1_1 = (editingRecord != null ?
                         editingRecord : defaultRecord);
          try {
            if (r1_1 == null) {
              VariantHolder vh2 = new VariantHolder();
              vh2.value = new TransientRecordSet[] {
                  new TransientRecordSet(), null};
              if (!ProductClassHelper.get(prodClsCode, true, this, vh2,
                                          vhError2)) {
                throw new Exception( (String) vhError2.value);
              }
              r1_1 = ( (RecordSet[]) vh2.value)[0].getRecord(0);
            }
            currentPrice = new PriceValue();
            currentPrice.unitPrice = r1_1.getField("LST_PRICE").
                getNumber();
            currentPrice.discountRate = BigDecimal.ONE;
            currentPrice.finalPrice = r1_1.getField("LST_PRICE").
                getNumber();
          }
          finally {
            r1_1 = null;
          }
        }
        else {
          // The retail price is also kept in retailPrice, so no second retail lookup is made
          // below.
          if (RetailPrice.class.cast(new RMIProxy(Consumer
                                                  .getDefaultConsumer()
                                                  .getSession()).
                                     newStub(RetailPrice.class)).
              get(unitId, rcvWarehId, "PB", prodClsId, vhResult2,
                  vhError2)) {
            currentPrice = (PriceValue) vhResult2.value;
            retailPrice = currentPrice;
          }
          else {
            if (ignoreMissingPrice) {
              ( (PriceValue) vhResult2.value).prodClsId = prodClsId;
              ( (PriceValue) vhResult2.value).unitPrice = BigDecimal.ZERO;
              ( (PriceValue) vhResult2.value).discountRate = BigDecimal.ONE;
              ( (PriceValue) vhResult2.value).finalPrice = BigDecimal.ZERO;
              ( (PriceValue) vhResult2.value).taxRate = defaultTaxRate;
              currentPrice = (PriceValue) vhResult2.value;
            }
            else {
              throw new Exception( (String) vhError2.value);
            }
          }
        }
        // Prices within one fiscal unit get tax rate zero, including the zero price of the
        // missing-price case.
        currentPrice.taxRate = BigDecimal.ZERO;
      }
      // When no retail price came with the lookup, one is fetched. A failure is ignored, and
      // MK_UNIT_PRICE is then left unchanged.
      if (retailPrice == null) {
        if (RetailPrice.class.cast(new RMIProxy(Consumer.getDefaultConsumer().
                                                getSession()).
                                   newStub(RetailPrice.class)).
            get(unitId, rcvWarehId, "PB", prodClsId, vhResult2,
                vhError2)) {
          retailPrice = (PriceValue) vhResult2.value;
        }
      }
    }
    // The keys are stored after every call, whether the price was reused or fetched.
    lastDelivWarehId = delivWarehId;
    lastRcvWarehId = rcvWarehId;
    lastProdClsId = prodClsId;
    lastDelivFsclUnitId = delivFsclUnitId;
    lastRcvFsclUnitId = rcvFsclUnitId;
    lastSpot = Boolean.valueOf(spot);
    // r2 takes the cached or fresh price.
    r2.getField("UNIT_PRICE").setNumber(currentPrice.
        unitPrice);
    r2.getField("DISC_RATE").setNumber(currentPrice.
        discountRate);
    r2.getField("FNL_PRICE").setNumber(currentPrice.
        finalPrice);
    r2.getField("TAX_RATE").setNumber(currentPrice.
        taxRate);
    if (retailPrice != null) {
      r2.getField("MK_UNIT_PRICE").setNumber(retailPrice.
          finalPrice);
    }
  }

  /**
   * From DEFAULT_DAYS_IN_DOC_FILTER, or -1 when it cannot be read. Only a positive value presets
   * the filter dates.
   */
  private int defaultDaysInFilter = -1;

  /**
   * These initializers run before the constructor body, so jbInit can bind the buttons to these
   * actions.
   */
  private CloseAction closeAction = new CloseAction();

  private ExecutAction executAction = new ExecutAction();

  private SourceRefreshButtonAction sourceRefreshAction = new SourceRefreshButtonAction();

  private SourceApplyButtonAction sourceApplyAction = new SourceApplyButtonAction();

  private SourceDiscardButtonAction sourceDiscardAction = new SourceDiscardButtonAction();

  private SourceReplaceButtonAction sourceReplaceAction = new SourceReplaceButtonAction();

  private ResulNewButtonAction resultNewAction = new ResulNewButtonAction();

  private ResultDeleteButtonAction resultDeleteAction = new ResultDeleteButtonAction();

  private ResultClearButtonAction resultClearAction = new ResultClearButtonAction();

  /**
   * Runs on the worker thread at first open. It fetches lookup record sets into an array for
   * applyLookupData and reads the system parameters into fields.
   */
  private Object loadLookupData() throws Exception {

    final Object[] os = new Object[10];

    // Slot 0 holds BOOLEAN codes, 1 the business types of IBC documents, 3 colors, 4 specs and 5
    // edition codes. Slots 6 to 8 hold the spec values, captions and default spec number for the
    // spread views. applyLookupData reads slots 0, 1 and 3 to 8.
    os[0] = SysCodeHelper.getRecordSet("BOOLEAN");
    os[1] = BusinessTypeHelper.getByUserDocType(null,"IBC");
    os[3] = ColorHelper.getRecordSet();
    os[4] = SpecHelper.getRecordSet();
    os[5] = SysCodeHelper.getRecordSet("EDITION");
    os[6] = SpecHelper.getSpecValues();
    os[7] = SpecHelper.getSpecCaptions();
    os[8] = SpecHelper.getDefaultSpecNumber();
    os[9] = BrandHelper.getRecordSet();

    // Read in the parameter of default price source
    priceSource = SysParameterHelper.getValue(
        "INTERNAL_BUSINESS_PRICE_SOURCE");
    // Read in the parameter that indicate to ignore missing price
    ignoreMissingPrice = BoolStr.getBoolean(
        SysParameterHelper.getValue(
        "INTERNAL_BUSINESS_PRICE_ABSENTABLE"));
    // Read in the parameter of product privilege validation field
    privilegeField = SysParameterHelper.getValue(
        "INTERNAL_BUSINESS_DATA_PRIVILEGE_FIELD");
    // Read in the parameter of default tax rate
    try {
      // A parameter that is not a number falls back to zero.
      defaultTaxRate = new BigDecimal(SysParameterHelper
          .getValue("DEFAULT_TAX_RATE"));
    } catch (Exception e) {
      defaultTaxRate = BigDecimal.ZERO;
    }
    // Read in the parameter that indicate which types of warehause can be delivered
    deliverWarehouseTypes = new PatternedCodeTable(SysParameterHelper
        .getValue("DELIVERABLE_WAREHOUSE_TYPES"))
        .get(new String[] { "IBC" }, null);
    // No types means WH; otherwise '|' separators become ';', so WH|SH is read as WH;SH.
    if (deliverWarehouseTypes == null || deliverWarehouseTypes.length() <= 0) {
      deliverWarehouseTypes = "WH";
    } else {
      deliverWarehouseTypes = deliverWarehouseTypes.replaceAll("\\|", ";");
    }
    // Read in the parameter that indicate which types of warehause can be received
    receiveWarehouseTypes = new PatternedCodeTable(SysParameterHelper
        .getValue("RECEIVABLE_WAREHOUSE_TYPES"))
        .get(new String[] { "IBC" }, null);
    if (receiveWarehouseTypes == null || receiveWarehouseTypes.length() <= 0) {
      receiveWarehouseTypes = "WH";
    } else {
      receiveWarehouseTypes = receiveWarehouseTypes.replaceAll("\\|", ";");
    }
    // Read in the parameter that indicate whether product unit is visible or not
    bxiUnitVisible = BoolStr.getBoolean(new PatternedCodeTable(
        SysParameterHelper.getValue("DOC_BXI_UNIT_VISIBLE"))
        .get(new String[] { "IBC" }, null));
    // Read in the parameter of fixed or free unit binding schema
    PatternedCodeTable table = new PatternedCodeTable(
        SysParameterHelper.getValue("DOC_BXI_UNIT_BINDING"));
    // Fixed units use key F and free units use key V, both under IBC.
    fixedUnitBinding = BoolStr.getBoolean(table.get(
        new String[] { "IBC", "F" }, null));
    freeBxiOwnerBinding = BoolStr.getBoolean(table.get(
        new String[] { "IBC", "V" }, null));
    // Read in the parameter that indicate to allow disable free product unit
    freeProductBxiEnabled = BoolStr.getBoolean(SysParameterHelper.getValue(
        "FREE_PRODUCT_BXI_ENABLED"));
    // Read in the parameter that indicate to not bind assorted unit to specific product
    assortedUnitUnbinding = SysParameterHelper.getValue(
        "ASSORTED_STOCK_UNIT_UNBINDING");
    // Read in the parameter of default days in doc filter
    try {
      // A missing or non-numeric value leaves -1.
      defaultDaysInFilter = new Integer(SysParameterHelper.getValue(
          "DEFAULT_DAYS_IN_DOC_FILTER"));
    } catch (Exception e) { }

    // Return the data that had read in
    return os;
  }

  /**
   * Runs in the first-open hook on the event thread. It loads the lookups, configures the four
   * TdDataSet views and the grid headers, and sets the source filter's bound conditions.
   */
  private void applyLookupData(final Object data) {

    final Object[] os = (Object[]) data;

    // Set the lookup data to the corresponding dataSet
    DataSetHelper.loadFromRecordSet(auxStorageDataSet,
        (RecordSet) os[0]);
    DataSetHelper.loadFromRecordSet(businessTypeDataSet,
        (RecordSet) os[1]);
    DataSetHelper.loadFromRecordSet(colorCodeDataSet,
        (RecordSet) os[3]);
    DataSetHelper.loadFromRecordSet(specDataSet,
        (RecordSet) os[4]);
    DataSetHelper.loadFromRecordSet(editionDataSet,
        (RecordSet) os[5]);
    // The color and edition lookups are loaded twice: once for the grids, and once for the replace
    // panel, whose copies get a blank row.
    DataSetHelper.loadFromRecordSet(colorDataSet,
        (RecordSet) os[3]);
    DataSetHelper.loadFromRecordSet(editionSelectDataSet,
        (RecordSet) os[5]);
    // Append an empty row to the Color data set
    colorDataSet.insertRow(false);
    // The blank row gives the replace panel's color and edition pick lists an entry with an empty
    // code.
    colorDataSet.setString("COLOR_CODE", "");
    colorDataSet.post();
    // Append an empty row to the Edition data set
    editionSelectDataSet.insertRow(false);
    editionSelectDataSet.setString("CODE", "");
    editionSelectDataSet.post();

    // Set properties for Table Component
    sourceTable.setMultiLineHeaderMode(SpecHelper
        .getSpecHeaderMode());
    // The source and result grids both take the spec header mode, fixed line count and group map,
    // grouped by SPEC_GRP_ID.
    sourceTable.setHeaderFixedLineCount(SpecHelper
        .getSpecHeaderFixedLineCount());
    sourceTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    sourceTable.setHeaderGroupColumnName("SPEC_GRP_ID");

    // Set properties for TdDataSet Component of Batch Adjust
    batchTdDataSet.setKeyColumns(new String[] {
        "IBC_NUM",
        "PROD_CLS_CODE"
        + ":*=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE",
        "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
        "EDITION:#*=EDITION_DESC",
        "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
        "*=DOC_DATE;REMARKS" });
    // QTY, RCV_QTY and NEW_QTY are the spread value columns. Spec values, captions and the default
    // come from slots 6 to 8, with SPEC_NUM as the expanded key name.
    batchTdDataSet.setValueColumns(new String[] {
        "QTY=#S", "RCV_QTY=#S", "NEW_QTY=#S" });
    batchTdDataSet.setEnabledValueColumns(new String[] {
        "QTY", "RCV_QTY", "NEW_QTY" });
    batchTdDataSet.setExpandedKeyValues(
        (ArrayList) os[6]);
    batchTdDataSet.setExpandedKeyCaptions((HashMap) os[7]);
    batchTdDataSet.setExpandedKeyName("SPEC_NUM");
    batchTdDataSet.setDefaultExpandedKeyValue(
        (Variant) os[8]);

    // Set properties for TdDataSet Component of Box Adjust
    boxDataSet.setKeyColumns(new String[] {
        "IBC_NUM",
        "PROD_CLS_CODE"
        + ":*=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;" +
        "MK_UNIT_PRICE;BXI_UNIT_CODE;BXI_UNIT_NAME",
        "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
        "EDITION:#*=EDITION_DESC",
        "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
        "EGN_STR=SAT_ID;SAT_NUM;UNIT_QTY",
        "*=BOX;RCV_BOX;NEW_BOX;BOX_QTY;BOX_VAL;BOX_SUM;BOX_QTY_SUM;BOX_VAL_SUM;DOC_DATE;REMARKS"});
    // The box source view spreads only QTY, and the box columns are listed as keys.
    boxDataSet.setValueColumns(new String[] { "QTY=#S" });
    boxDataSet.setEnabledValueColumns(new String[] { "QTY" });
    boxDataSet.setExpandedKeyValues((ArrayList) os[6]);
    boxDataSet.setExpandedKeyCaptions((HashMap) os[7]);
    boxDataSet.setExpandedKeyName("SPEC_NUM");
    boxDataSet.setDefaultExpandedKeyValue((Variant) os[8]);

    // Chain a listener computing box quantity and value onto the box data set
    try {
      // Any calc listener already on the box source is kept and called first, then BOX_QTY and
      // BOX_VAL are added. NEW_BOX 4 with QTY$SUM 12 gives BOX_QTY 48, and at FNL_PRICE 2.50 that
      // gives BOX_VAL 120.
      final CalcFieldsListener oldListener =
        boxDataSet.getCalcFieldsListener();
      if (oldListener != null) {
        boxDataSet.removeCalcFieldsListener(oldListener);
      }

      boxDataSet.addCalcFieldsListener(new CalcFieldsListener() {
        @Override
        public void calcFields(final ReadRow row, final DataRow target,
            final boolean updating) {
          if (oldListener != null) {
            oldListener.calcFields(row, target, updating);
          }

          // A null NEW_BOX leaves both calculated columns null.
          if (row.isNull("NEW_BOX")) {
            target.setAssignedNull("BOX_QTY");
            target.setAssignedNull("BOX_VAL");
          } else {
            target.setBigDecimal("BOX_QTY", row.getBigDecimal("NEW_BOX").
                multiply(target.getBigDecimal("QTY$SUM")));
            target.setBigDecimal("BOX_VAL", row.getBigDecimal("FNL_PRICE").
                multiply(target.getBigDecimal("BOX_QTY")));
          }
        }
      });
    } catch (final Exception e) { }

    // Set columnNames in the model of StatusBarLabel
    bxiLabel3.setColumnName("BOX_SUM");
    // The source total labels get their aggregate columns here.
    boxQtySumLabel.setColumnName("BOX_QTY_SUM");
    boxValSumLabel.setColumnName("BOX_VAL_SUM");
    plainLabel1.setColumnName("VAL_SUM");
    plainLabel3.setColumnName("QTY_SUM");

    // Set properties for Table Component Of Result
    resultTable.setMultiLineHeaderMode(SpecHelper
        .getSpecHeaderMode());
    resultTable.setHeaderFixedLineCount(SpecHelper
        .getSpecHeaderFixedLineCount());
    resultTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    resultTable.setHeaderGroupColumnName("SPEC_GRP_ID");

    // Set properties for TdDataSet Component of Batch Adjust Result
    resultTdDataSet.setKeyColumns(new String[] {
        "IBC_NUM",
        "PROD_CLS_CODE"
        + ":*=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE",
        "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
        "EDITION:#*=EDITION_DESC",
        "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
        "*=REMARKS" });
    // The spread result view spreads only QTY.
    resultTdDataSet.setValueColumns(new String[] { "QTY=#S" });
    resultTdDataSet.setEnabledValueColumns(new String[] { "QTY" });
    resultTdDataSet.setExpandedKeyValues(
        (ArrayList) os[6]);
    resultTdDataSet.setExpandedKeyCaptions((HashMap) os[7]);
    resultTdDataSet.setExpandedKeyName("SPEC_NUM");
    resultTdDataSet.setDefaultExpandedKeyValue(
        (Variant) os[8]);

    // Set properties for TdDataSet Component of Box Adjust Result
    boxDataSet2.setKeyColumns(new String[] {
        "IBC_NUM",
        "PROD_CLS_CODE"
        + ":*=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;SPEC_ID;UNIT_PRICE;"+
        "DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE;BXI_UNIT_CODE;BXI_UNIT_NAME",
        "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
        "EDITION:#*=EDITION_DESC",
        "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
        "EGN_STR=SAT_ID;SAT_NUM;UNIT_QTY",
        "*=BOX;BOX_SUM;REMARKS" });
    // The box result view keeps BOX and BOX_SUM among its keys and spreads QTY.
    boxDataSet2.setValueColumns(new String[] { "QTY=#S" });
    boxDataSet2.setEnabledValueColumns(new String[] { "QTY" });
    boxDataSet2.setExpandedKeyValues((ArrayList) os[6]);
    boxDataSet2.setExpandedKeyCaptions((HashMap) os[7]);
    boxDataSet2.setExpandedKeyName("SPEC_NUM");
    boxDataSet2.setDefaultExpandedKeyValue((Variant) os[8]);

    // Set columnNames in the model of StatusBarLabel2
    bxiLabel7.setColumnName("BOX_SUM");
    plainLabel5.setColumnName("VAL_SUM");
    plainLabel7.setColumnName("QTY_SUM");

    // Set visible or invisible of bxi unit column
    if (!bxiUnitVisible) {
      // Hidden in both the source and the result box views.
      boxDataSet.getColumn("BXI_UNIT_CODE").setVisible(0);
      boxDataSet.getColumn("BXI_UNIT_NAME").setVisible(0);
      boxDataSet2.getColumn("BXI_UNIT_CODE").setVisible(0);
      boxDataSet2.getColumn("BXI_UNIT_NAME").setVisible(0);
    }

    // Set the bound condition for the filter panel
    final ConditionTree tree = new ConditionTree();
    // Bound conditions for the source filter: the owner's effective contracts in progress CK,
    // neither suspended nor cancelled, with the box flag as selected when this runs.
    tree.setRoot(new ConditionJointNode("AND"));

    ConditionLeafNode node = new ConditionLeafNode("UNIT_ID", 1, "=");
    node.setNumber(ownerId);
    tree.addChildLast(tree.getRoot(), node);

    node = new ConditionLeafNode("EFFECTIVE", 22, "=");
    node.setString("T");
    tree.addChildLast(tree.getRoot(), node);

    node = new ConditionLeafNode("PROGRESS", 22, "=");
    node.setString("CK");
    tree.addChildLast(tree.getRoot(), node);

    node = new ConditionLeafNode("SUSPENDED", 22, "=");
    node.setString("F");
    tree.addChildLast(tree.getRoot(), node);

    node = new ConditionLeafNode("CANCELLED", 22, "=");
    node.setString("F");
    tree.addChildLast(tree.getRoot(), node);

    node = new ConditionLeafNode("BXI_ENABLED", 22, "=");
    node.setString(BoolStr.getString(bxiEnabledCheckBox.isSelected()));
    tree.addChildLast(tree.getRoot(), node);

    // The filter receives these conditions as its BOUND variable.
    filterPanel2.getVariables().put("BOUND", tree);
    // The privilege variable is set only for the side named by privilegeField; the other side gets
    // null.
    filterPanel2.getVariables().put("PRIV_VDR_WAREH",
        privilegeField.equals("DELIVER") ? "INTERNAL_CONTRACT_VIEW" : null);
    filterPanel2.getVariables().put("PRIV_RCV_WAREH",
        privilegeField.equals("RECEIVER") ? "INTERNAL_CONTRACT_VIEW" : null);

    // The warehouse type lists as read by loadLookupData.
    filterPanel2.getVariables().put("DELIV_WAREH_TYPES", deliverWarehouseTypes);
    filterPanel2.getVariables().put("RCV_WAREH_TYPES", receiveWarehouseTypes);
  }

  /**
   * Presets the filter's date range to the last defaultDaysInFilter days, counting today. With 7,
   * TO is today and FROM is six days earlier. Only the date columns the filter row has are set.
   */
  private void setDefaultDocDates(DataSet set) {
    if (defaultDaysInFilter > 0) {
      Calendar calendar = Calendar.getInstance();
      String key = "DOC_DATE#TO_DATE";
      if (set.hasColumn(key) != null)
        set.setDate(key, new Date(calendar.getTimeInMillis()));
      key = "DOC_DATE#FROM_DATE";
      if (set.hasColumn(key) != null) {
        calendar.add(Calendar.DATE, -(defaultDaysInFilter - 1));
        set.setDate(key, new Date(calendar.getTimeInMillis()));
      }
    }
  }

  // Runs the task on the event thread and waits for it, rethrowing whatever the task threw.
  private void runOnEventThread(Callable<Object> task) throws Throwable {
    // Must be called off the event thread, since SwingUtilities.invokeAndWait refuses to run
    // there.
    FutureTask<Object> future = new FutureTask<Object>(task);
    SwingUtilities.invokeAndWait(future);
    try {
      future.get();
    } catch (ExecutionException ex) {
      // The task's own exception is rethrown instead of the ExecutionException wrapper.
      throw ex.getCause();
    }
  }

  /**
   * Enables the actions and writes the row counts from whatever data set each grid shows now.
   * Every change of a grid's data set or row count needs a call here.
   */
  private void refreshButtonStates() {
    // Set states for buttons in MainPanel
    sourceApplyAction.setEnabled(
        sourceTable.getDataSet().getRowCount() > 0);
    sourceDiscardAction.setEnabled(
        sourceTable.getDataSet().getRowCount() > 0);
    sourceCountLabel.setText(""+sourceTable.getDataSet().getRowCount());
    // The spread and all-product options are hidden in box mode.
    bindingCheckBox.setVisible(!bxiEnabledCheckBox.isSelected());
    option2CheckBox.setVisible(!bxiEnabledCheckBox.isSelected());
    option3CheckBox.setVisible(!bxiEnabledCheckBox.isSelected());

    // Set states for buttons in MainPanel Of Result
    resultDeleteAction.setEnabled(
        resultTable.getDataSet().getRowCount() > 0);
    resultClearAction.setEnabled(
        resultTable.getDataSet().getRowCount() > 0);
    resultCountLabel.setText(""+resultTable.getDataSet().getRowCount());

    // Set states for buttons in ActionButtonPanel
    executAction.setEnabled(
        resultTable.getDataSet().getRowCount() > 0);
  }

  /**
   * Box mode only: writes the box result's total quantity and value into the two labels that have
   * no data set.
   */
  private void updateTotals() {
    if (applying) {
      return;
    }
    if (bxiEnabledCheckBox.isSelected() && !boxDataSet2.isEmpty() && boxDataSet2.rowCount() > 0) {
      BigDecimal boxQty = BigDecimal.ZERO;
      BigDecimal boxVal = BigDecimal.ZERO;
      final RecordSet recordSet = new RecordSet();
      try {
        // The pending edit is posted with applying set, so the updated listener does not call back
        // into this method.
        applying = true;
        boxDataSet2.post();
      } finally {
        applying = false;
      }
      // The sums run over a record set saved from boxDataSet2.
      DataSetHelper.saveToRecordSet(boxDataSet2, recordSet, true, null);
      for (int i = 0; i < recordSet.recordCount(); i ++) {
        BigDecimal unitQty = recordSet.getRecord(i).getField("UNIT_QTY").getNumber();
        BigDecimal box =  recordSet.getRecord(i).getField("BOX").getNumber();
        BigDecimal price =  recordSet.getRecord(i).getField("FNL_PRICE").getNumber();
        // Each line adds UNIT_QTY × BOX, using the whole-number parts from intValue, and its value
        // adds FNL_PRICE times that product. UNIT_QTY 12, BOX 3 and price 2.00 add 36 and 72.00.
        boxQty = boxQty.add(new BigDecimal(unitQty.intValue() * box.intValue()));
        boxVal = boxVal.add(price.multiply(new BigDecimal(unitQty.intValue() * box.intValue())));
      }
      bxiLabel9.setText(boxQty + "");
      bxiLabel11.setText(boxVal + "");
    }
  }

  /**
   * Runs in the opening worker. A denied INTERNAL_CONTRACT_BATCH_ADJUST privilege makes the
   * opening hook close the frame.
   */
  private void checkPrivilege() throws Exception {
    final VariantHolder holder = new VariantHolder();
    privilegeGranted = SysUserPaHelper.validate(null,
        "INTERNAL_CONTRACT_BATCH_ADJUST", Global.UNKNOWN_ID, holder);
  }

  /**
   * 结果情况中列IBC_NUM的自定义编辑动作，委托给结果明细数据集同名列的监听器
   */
  private class ResultBxiDataSetIbcNumColumnCustomEditListener implements
      ColumnCustomEditListener {

    /**
     * The box data set and column are passed through, so the shared dialog listener works on the
     * box row.
     */
    @Override
    public Variant customEdit(DataSet source, Column column) {
      return resultDataSet.getColumn("IBC_NUM")
          .getColumnCustomEditListener().customEdit(source, column);
    }
  }

  /**
   * 结果情况中列IBC_NUM的校验动作，委托给结果明细数据集同名列的监听器
   */
  private class ResultBxiDataSetIbcNumColumnChangeListener extends
      ColumnChangeAdapter {
    @Override
    public void validate(DataSet source, Column column, Variant value)
        throws Exception {
      // The shared validation also shares ibcRecord and ibcCache with the plain result.
      resultDataSet.getColumn("IBC_NUM").getColumnChangeListener()
          .validate(source, column, value);
    }
  }

  /**
   * 结果情况中列COLOR_ID的校验动作，委托给结果明细数据集同名列的监听器
   */
  private class ResultBxiDataSetColorIdColumnChangeListener extends
      ColumnChangeAdapter {
    @Override
    public void validate(DataSet source, Column column, Variant value)
        throws Exception {
      // The plain listener's early returns for applying, editingRecord and defaultRecord apply
      // here too.
      resultDataSet.getColumn("COLOR_ID").getColumnChangeListener()
          .validate(source, column, value);
    }
  }

  /**
   * 结果情况中列COLOR_CODE的自定义编辑动作，委托给结果明细数据集同名列的监听器
   */
  private class ResultBxiDataSetColorCodeColumnCustomEditListener implements
      ColumnCustomEditListener {
    @Override
    public Variant customEdit(DataSet source, Column column) {
      // colorRecord set by the shared dialog is then used by the box row's color id validation.
      return resultDataSet.getColumn("COLOR_CODE")
          .getColumnCustomEditListener().customEdit(source, column);
    }
  }

  /**
   * Listener on the QTY column of the box result. It keeps VAL in step and rounds entries like the
   * plain result's QTY listener.
   */
  private class ResultBxiDataSetQtyColumnChangeListener
      extends ColumnChangeAdapter {
    @Override
    public void changed(DataSet source, Column column, Variant newValue) { // NOPMD
      recalcValue(column);
    }

    @Override
    public void validate(DataSet source, Column column, Variant newValue) { // NOPMD
      if (newValue.isNull()) {
        return;
      }

      // Rounds half up to QTY_DIGIT places.
      newValue.setBigDecimal(newValue.getBigDecimal().setScale(
          source.getBigDecimal("QTY_DIGIT").intValue(),
          RoundingMode.HALF_UP
      ));
    }
  }

  /**
   * Settings of one contract type, read from a type data set row. reset returns every field to
   * null or false.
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
      reset();
    }

    void reset() {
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
     * Resets, then copies the row whose PUC_TYPE matches. When no row matches, only pucType is
     * set.
     */
    void loadFromDataSet(String pucType, DataSet src) {
      reset();
      this.pucType = pucType;

      // A one-column key row is used to locate the type.
      DataRow key = new DataRow(src, new String[]{"PUC_TYPE"});

      key.setString("PUC_TYPE", pucType);

      if (src.locate(key, 32)) {
        pscType = src.getString("PSC_TYPE");
        delivWarehReqd = BoolStr.getBoolean(src.getString("DELIV_WAREH_REQD"));
        rcvWarehReqd = BoolStr.getBoolean(src.getString("RCV_WAREH_REQD"));
        slcAutoGen = BoolStr.getBoolean(src.getString("SLC_AUTO_GEN"));
        slcAutoChk = BoolStr.getBoolean(src.getString("SLC_AUTO_CHK"));
        pucAutoGen = BoolStr.getBoolean(src.getString("PUC_AUTO_GEN"));
        pucAutoChk = BoolStr.getBoolean(src.getString("PUC_AUTO_CHK"));

        rqdCtrl = src.getString("RQD_CTRL");
        rqdCtrlAlt = BoolStr.getBoolean(src.getString("RQD_CTRL_ALT"));

        bxiEnabled = BoolStr.getBoolean(src.getString("BXI_ENABLED"));
        bxiEnabledAlt = BoolStr.getBoolean(src.getString("BXI_ENABLED_ALT"));

        afReqd = BoolStr.getBoolean(src.getString("AF_REQD"));
        afReqdAlt = BoolStr.getBoolean(src.getString("AF_REQD_ALT"));

        drDiffJgd = src.getString("DR_DIFF_JGD");
        drDiffJgdAlt = BoolStr.getBoolean(src.getString("DR_DIFF_JGD_ALT"));

        multiImpl = BoolStr.getBoolean(src.getString("MULTI_IMPL"));
        multiImplAlt = BoolStr.getBoolean(src.getString("MULTI_IMPL_ALT"));

        implByIns = BoolStr.getBoolean(src.getString("IMPL_BY_INS"));
        implByInsAlt = BoolStr.getBoolean(src.getString("IMPL_BY_INS_ALT"));

        isSpot = BoolStr.getBoolean(src.getString("IS_SPOT"));
        isSpotAlt = BoolStr.getBoolean(src.getString("IS_SPOT_ALT"));

        psStlMthd = src.getString("PS_STL_MTHD");
        psStlMthdAlt = BoolStr.getBoolean(src.getString("PS_STL_MTHD_ALT"));

        prcSite = src.getString("PRC_SITE");
        prcSiteAlt = BoolStr.getBoolean(src.getString("PRC_SITE_ALT"));

        slBrdgMode = src.getString("SL_BRDG_MODE");
        slBrdgModeAlt = BoolStr.getBoolean(src.getString("SL_BRDG_MODE_ALT"));

        isPuItmd = BoolStr.getBoolean(src.getString("IS_PU_ITMD"));
        isPuItmdAlt = BoolStr.getBoolean(src.getString("IS_PU_ITMD_ALT"));

        isSlItmd = BoolStr.getBoolean(src.getString("IS_SL_ITMD"));
        // isSlItmd is always false after loading, whatever the column holds.
        isSlItmd = false;

        isCms = BoolStr.getBoolean(src.getString("IS_CMS"));
        isCmsAlt = BoolStr.getBoolean(src.getString("IS_CMS_ALT"));

        splEnabled = BoolStr.getBoolean(src.getString("SPL_ENABLED"));
        splEnabledAlt = BoolStr.getBoolean(src.getString("SPL_ENABLED_ALT"));

        exblRate = src.getBigDecimal("EXBL_RATE");

        mfzEnabled = BoolStr.getBoolean(src.getString("MFZ_ENABLED"));
        mfzEnabledAlt = BoolStr.getBoolean(src.getString("MFZ_ENABLED_ALT"));

        psMfzSite = src.getString("PS_MFZ_SITE");
        psMfzSiteAlt = BoolStr.getBoolean(src.getString("PS_MFZ_SITE_ALT"));

        gmEnabled = BoolStr.getBoolean(src.getString("GM_ENABLED"));
        gmEnabledAlt = BoolStr.getBoolean(src.getString("GM_ENABLED_ALT"));

        fixedUnitPrice = BoolStr.getBoolean(src.getString("FIXED_UNIT_PRICE"));

        dpstRate = src.getBigDecimal("DPST_RATE");
        gmRate = src.getBigDecimal("GM_RATE");

        tranUnitReqd = BoolStr.getBoolean(src.getString("TRAN_UNIT_REQD"));

        planCtrl = BoolStr.getBoolean(src.getString("PLAN_CTRL"));
        planCtrlAlt = BoolStr.getBoolean(src.getString("PLAN_CTRL_ALT"));
      }
    }
  }

  /**
   * Builds every data set and the component tree. Lookups, spread keys and filter bounds are added
   * later by applyLookupData, once the server data arrives.
   */
  private void jbInit() throws Exception {

    businessTypeDataSet = new StorageDataSet();
    auxStorageDataSet = new StorageDataSet();
    sourceDataSet = new StorageDataSet();
    colorCodeDataSet = new StorageDataSet();
    specDataSet = new StorageDataSet();
    editionDataSet = new StorageDataSet();
    resultDataSet = new StorageDataSet();
    sourceDetailDataSet = new StorageDataSet();
    bxiResultDataSet = new StorageDataSet();
    colorDataSet = new StorageDataSet();
    editionSelectDataSet = new StorageDataSet();
    searchDataSet = new StorageDataSet();
    {
      // 初始化searchDataSet
      //  设置searchDataSet列
      Column column0 = new Column();
      // searchDataSet columns: hidden ids sit behind the visible class code, color and edition
      // inputs.
      column0.setVisible(0);
      column0.setModel("PROD_CLS.PROD_CLS_ID");

      Column column1 = new Column();
      // The class code column accepts typing, which the change listener checks, and also opens the
      // class dialog.
      column1.setModel("PROD_CLS.PROD_CLS_CODE");
      column1.setCustomEditable(true);
      column1.addColumnChangeListener(new SourceRplDataSetProdClsCodeColumnChangeListener());
      column1.addColumnCustomEditListener(new SourceRplDataSetProdClsCodeColumnCustomEditListener());

      Column column2 = new Column();
      column2.addColumnChangeListener(new SourceRplDataSetColorIdColumnChangeListener());
      column2.setVisible(0);
      column2.setModel("PRODUCT.COLOR_ID");

      Column column3 = new Column();
      // Color code and name pick from colorDataSet, which includes the blank row.
      column3.setPickList(new PickListDescriptor(colorDataSet,
          new String[] { "COLOR_ID" },
          new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" },
          "COLOR_CODE", true));
      column3.setModel("COLOR.COLOR_CODE");
      column3.setEditable(false);

      Column column4 = new Column();
      column4.setCustomEditable(true);
      column4.addColumnCustomEditListener(new SourceRplDataSetColorNameColumnCustomEditListener());
      column4.setPickList(new PickListDescriptor(colorDataSet,
          new String[] { "COLOR_ID" },
          new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" },
          "COLOR_NAME", true));
      column4.setModel("COLOR.COLOR_NAME");

      Column column5 = new Column();
      column5.setModel("PRODUCT.EDITION");
      column5.setVisible(0);
      column5.setEditable(false);

      Column column6 = new Column();
      column6.setModel("SYS_CODE_DESC.EDITION_DESC");
      // Edition descriptions pick from editionSelectDataSet and write the chosen CODE into
      // EDITION.
      column6.setPickList(new PickListDescriptor(editionSelectDataSet,
          new String[] { "CODE" }, new String[] { "DESCRIPTION" },
          new String[] { "EDITION" }, "DESCRIPTION", true));

      searchDataSet.setColumns(new Column[] { column0, column1, column2,
          column3, column4, column5, column6});
      searchDataSet.isOpen();
    }
    // 初始化sourceDataSet
    {
      // 设置sourceDataSet列
      Column column0 = new Column();
      // Plain source lines. Most columns are read-only, and NEW_QTY and NEW_VAL are added after
      // the contract columns.
      column0.setModel("IBC.IBC_NUM");
      column0.setEditable(false);

      Column column1 = new Column();
      column1.setModel("IBC.IBC_TYPE");
      column1.setVisible(0);

      Column column2 = new Column();
      column2.setModel("IBC.DOC_DATE");
      column2.setEditable(false);

      Column column3 = new Column();
      column3.setVisible(0);
      column3.setModel("IBC.DELIV_WAREH_ID");

      Column column4 = new Column();
      column4.setEditable(false);
      column4.setModel("DELIV_WAREH.DELIV_WAREH_NUM");

      Column column5 = new Column();
      column5.setEditable(false);
      column5.setModel("DELIV_WAREH.DELIV_WAREH_NAME");

      Column column6 = new Column();
      column6.setVisible(0);
      column6.setModel("IBC.RCV_WAREH_ID");

      Column column7 = new Column();
      column7.setEditable(false);
      column7.setModel("RCV_WAREH.RCV_WAREH_NUM");

      Column column8 = new Column();
      column8.setEditable(false);
      column8.setModel("RCV_WAREH.RCV_WAREH_NAME");

      Column column9 = new Column();
      column9.setModel("IBC.PROD_CAT_ID");
      column9.setVisible(0);

      Column column10 = new Column();
      column10.setVisible(0);
      column10.setModel("IBC_DTL.PROD_ID");

      Column column11 = new Column();
      column11.setModel("PRODUCT.PROD_CODE");
      column11.setEditable(false);

      Column column12 = new Column();
      column12.setEditable(false);
      column12.setModel("PROD_CLS.PROD_NAME");

      Column column13 = new Column();
      column13.setVisible(0);
      column13.setModel("PROD_CLS.SPEC_GRP_ID");

      Column column14 = new Column();
      column14.setVisible(0);
      column14.setModel("PROD_CLS.QTY_DIGIT");

      Column column15 = new Column();
      column15.setVisible(0);
      column15.setModel("PROD_CLS.PROD_CLS_ID");

      Column column16 = new Column();
      column16.setModel("PROD_CLS.PROD_CLS_CODE");
      column16.setEditable(false);

      Column column17 = new Column();
      column17.setVisible(0);
      column17.setModel("PRODUCT.COLOR_ID");
      column17.setEditable(false);

      Column column18 = new Column();
      column18
          .setPickList(new PickListDescriptor(
              colorCodeDataSet,
              new String[] { "COLOR_ID" },
              new String[] { "COLOR_CODE" },
              new String[] { "COLOR_ID" }, "COLOR_CODE", true));
      column18.setVisible(0);
      column18.setModel("COLOR.COLOR_CODE");
      column18.setEditable(false);

      Column column19 = new Column();
      column19.setEditable(false);
      column19
          .setPickList(new PickListDescriptor(
              colorCodeDataSet,
              new String[] { "COLOR_ID" },
              new String[] { "COLOR_NAME" },
              new String[] { "COLOR_ID" }, "COLOR_NAME", true));
      column19.setModel("COLOR.COLOR_NAME");

      Column column20 = new Column();
      column20.setModel("PRODUCT.EDITION");
      column20.setVisible(0);
      column20.setEditable(false);

      Column column21 = new Column();
      column21.setModel("SYS_CODE_DESC.EDITION_DESC");
      column21.setPickList(new PickListDescriptor(editionDataSet,
          new String[] { "CODE" }, new String[] { "DESCRIPTION" },
          new String[] { "EDITION" }, "DESCRIPTION", true));
      column21.setEditable(false);

      Column column22 = new Column();
      column22.setVisible(0);
      column22.setModel("PRODUCT.SPEC_ID");

      Column column23 = new Column();
      column23.setPickList(new PickListDescriptor(specDataSet,
          new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" },
          new String[] { "SPEC_ID" }, "SPEC_CODE", true));
      column23.setVisible(0);
      column23.setModel("SPEC.SPEC_CODE");

      Column column24 = new Column();
      column24.setPickList(new PickListDescriptor(specDataSet,
          new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
          new String[] { "SPEC_ID" }, "SPEC_NUM", true));
      column24.setWidth(6);
      column24.setVisible(0);
      column24.setModel("SPEC.SPEC_NUM");

      Column column25 = new Column();
      column25.setEditable(false);
      column25.setVisible(0);
      column25.setPickList(new PickListDescriptor(specDataSet,
          new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
          new String[] { "SPEC_ID" }, "SPEC_NAME", true));
      column25.setModel("SPEC.SPEC_NAME");

      Column column26 = new Column();
      column26.setModel("IBC_DTL.UNIT_PRICE");
      column26.setEditable(false);

      Column column27 = new Column();
      column27.setModel("IBC_DTL.DISC_RATE");
      column27.setEditable(false);

      Column column28 = new Column();
      column28.setModel("IBC_DTL.FNL_PRICE");
      column28.setEditable(false);

      Column column29 = new Column();
      column29.setModel("IBC_DTL.TAX_RATE");
      column29.setEditable(false);

      Column column30 = new Column();
      column30.setModel("IBC_DTL.MK_UNIT_PRICE");
      column30.setEditable(false);

      Column column31 = new Column();
      column31.setModel("IBC_DTL.QTY");
      column31.setEditable(false);

      Column column32 = new Column();
      column32.setModel("IBC_DTL.VAL");
      column32.setEditable(false);

      Column column33 = new Column();
      column33.setEditable(false);
      column33.setModel("IBC_DTL.RCV_QTY");

      Column column34 = new Column();
      column34.addColumnChangeListener(new SourceDtlDataSetNewQtyColumnChangeListener());
      column34.setModel("IBC_DTL.QTY");
      // NEW_QTY reuses IBC_DTL.QTY's model under its own name, with the listener that prices the
      // line and fills NEW_VAL.
      column34.setColumnName("NEW_QTY");
      column34.setCaption(resourceBundle.getString("NEW_QTY"));
      column34.setWidth(8);

      Column column35 = new Column();
      column35.setModel("IBC_DTL.VAL");
      column35.setEditable(false);
      column35.setColumnName("NEW_VAL");
      column35.setCaption(resourceBundle.getString("NEW_VAL"));
      column35.setWidth(8);

      Column column36 = new Column();
      column36.setModel("IBC_DTL.QTY");
      column36.setColumnName("QTY_SUM");
      // QTY_SUM and VAL_SUM sum NEW_QTY and NEW_VAL rather than the original columns, and they
      // feed the plain source total labels.
      column36.setAgg(new AggDescriptor(null, "NEW_QTY",
          new SumAggOperator()));
      column36.setCalcType(2);

      Column column37 = new Column();
      column37.setAgg(new AggDescriptor(null, "NEW_VAL",
          new SumAggOperator()));
      column37.setCalcType(2);
      column37.setModel("IBC_DTL.VAL");
      column37.setColumnName("VAL_SUM");

      Column column38 = new Column();
      column38.setModel("IBC_DTL.REMARKS");
      column38.setEditable(false);

      sourceDataSet.setColumns(new Column[] { column0, column1, column2,
          column3, column4, column5, column6, column7, column8,
          column9, column10, column11, column12, column13, column14,
          column15, column16, column17, column18, column19, column20,
          column21, column22, column23, column24, column25, column26,
          column27, column28, column29, column30, column31, column32,
          column33, column34, column35, column36, column37, column38 });
      sourceDataSet.open();
      // Insert stays off, so the plain source grid cannot add rows. Only the spread view and the
      // replace step turn it on for a time.
      sourceDataSet.setEnableInsert(false);
    }
    //初始化batchTdDataSet
    batchTdDataSet = new TdDataSet();

    // 初始化sourceDetailDataSet

    {
      // 设置sourceDetailDataSet列
      Column column0 = new Column();
      // Box source storage columns: contract, product, set unit and box columns, followed by the
      // added new and calculated ones.
      column0.setModel("IBC.IBC_NUM");
      column0.setEditable(false);

      Column column1 = new Column();
      column1.setModel("IBC.DOC_DATE");
      column1.setEditable(false);

      Column column2 = new Column();
      column2.setVisible(0);
      column2.setModel("IBC.DELIV_WAREH_ID");

      Column column3 = new Column();
      column3.setEditable(false);
      column3.setModel("DELIV_WAREH.DELIV_WAREH_NUM");

      Column column4 = new Column();
      column4.setEditable(false);
      column4.setModel("DELIV_WAREH.DELIV_WAREH_NAME");

      Column column5 = new Column();
      column5.setVisible(0);
      column5.setModel("IBC.RCV_WAREH_ID");

      Column column6 = new Column();
      column6.setEditable(false);
      column6.setModel("RCV_WAREH.RCV_WAREH_NUM");

      Column column7 = new Column();
      column7.setEditable(false);
      column7.setModel("RCV_WAREH.RCV_WAREH_NAME");

      Column column8 = new Column();
      column8.setModel("IBC.PROD_CAT_ID");
      column8.setVisible(0);

      Column column9 = new Column();
      column9.setVisible(0);
      column9.setModel("IBC_DTL.PROD_ID");

      Column column10 = new Column();
      column10.setModel("PRODUCT.PROD_CODE");
      column10.setEditable(false);

      Column column11 = new Column();
      column11.setEditable(false);
      column11.setModel("PROD_CLS.PROD_NAME");

      Column column12 = new Column();
      column12.setVisible(0);
      column12.setModel("PROD_CLS.SPEC_GRP_ID");

      Column column13 = new Column();
      column13.setVisible(0);
      column13.setModel("PROD_CLS.QTY_DIGIT");

      Column column14 = new Column();
      column14.setVisible(0);
      column14.setModel("PROD_CLS.PROD_CLS_ID");

      Column column15 = new Column();
      column15.setModel("PROD_CLS.PROD_CLS_CODE");
      column15.setEditable(false);

      Column column16 = new Column();
      column16.setVisible(0);
      column16.setModel("PRODUCT.COLOR_ID");

      Column column17 = new Column();
      column17
          .setPickList(new PickListDescriptor(
              colorCodeDataSet,
              new String[] { "COLOR_ID" },
              new String[] { "COLOR_CODE" },
              new String[] { "COLOR_ID" }, "COLOR_CODE", true));
      column17.setVisible(0);
      column17.setModel("COLOR.COLOR_CODE");
      column17.setEditable(false);

      Column column18 = new Column();
      column18.setEditable(false);
      column18
          .setPickList(new PickListDescriptor(
              colorCodeDataSet,
              new String[] { "COLOR_ID" },
              new String[] { "COLOR_NAME" },
              new String[] { "COLOR_ID" }, "COLOR_NAME", true));
      column18.setModel("COLOR.COLOR_NAME");

      Column column19 = new Column();
      column19.setModel("PRODUCT.EDITION");
      column19.setVisible(0);
      column19.setEditable(false);

      Column column20 = new Column();
      column20.setModel("SYS_CODE_DESC.EDITION_DESC");
      column20.setPickList(new PickListDescriptor(editionDataSet,
          new String[] { "CODE" }, new String[] { "DESCRIPTION" },
          new String[] { "EDITION" }, "DESCRIPTION", true));
      column20.setEditable(false);

      Column column21 = new Column();
      column21.setVisible(0);
      column21.setModel("PRODUCT.SPEC_ID");

      Column column22 = new Column();
      column22.setPickList(new PickListDescriptor(specDataSet,
          new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" },
          new String[] { "SPEC_ID" }, "SPEC_CODE", true));
      column22.setVisible(0);
      column22.setModel("SPEC.SPEC_CODE");

      Column column23 = new Column();
      column23.setPickList(new PickListDescriptor(specDataSet,
          new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
          new String[] { "SPEC_ID" }, "SPEC_NUM", true));
      column23.setWidth(6);
      column23.setVisible(0);
      column23.setModel("SPEC.SPEC_NUM");

      Column column24 = new Column();
      column24.setEditable(false);
      column24.setPickList(new PickListDescriptor(specDataSet,
          new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
          new String[] { "SPEC_ID" }, "SPEC_NAME", true));
      column24.setModel("SPEC.SPEC_NAME");

      Column column25 = new Column();
      column25.setVisible(0);
      column25.setModel("IBC_BXI.EGN_STR");

      Column column26 = new Column();
      column26.setModel("IBC_BXI.SAT_ID");
      column26.setVisible(0);

      Column column27 = new Column();
      column27.setModel("SAT.SAT_NUM");
      column27.setEditable(false);

      Column column28 = new Column();
      column28.setModel("IBC_DTL.UNIT_PRICE");
      column28.setEditable(false);

      Column column29 = new Column();
      column29.setModel("IBC_DTL.DISC_RATE");
      column29.setEditable(false);

      Column column30 = new Column();
      column30.setModel("IBC_DTL.FNL_PRICE");
      column30.setEditable(false);

      Column column31 = new Column();
      column31.setModel("IBC_DTL.TAX_RATE");
      column31.setEditable(false);

      Column column32 = new Column();
      column32.setEditable(false);
      column32.setVisible(0);
      column32.setModel("IBC_DTL.TAX");

      Column column33 = new Column();
      column33.setModel("IBC_DTL.MK_UNIT_PRICE");
      column33.setEditable(false);

      Column column34 = new Column();
      column34.setEditable(false);
      column34.setVisible(0);
      column34.setModel("IBC_DTL.MKV");

      Column column35 = new Column();
      column35.setEditable(false);
      column35.setModel("BXI_UNIT.BXI_UNIT_CODE");

      Column column36 = new Column();
      column36.setEditable(false);
      column36.setModel("BXI_UNIT.BXI_UNIT_NAME");

      Column column37 = new Column();
      column37.setModel("IBC_BXI.UNIT_QTY");
      column37.setEditable(false);

      Column column38 = new Column();
      column38.setModel("IBC_BXI.BOX");
      column38.setEditable(false);

      Column column39 = new Column();
      column39.setEditable(false);
      column39.setModel("IBC_BXI.RCV_BOX");

      Column column40 = new Column();
      column40.setModel("IBC_DTL.QTY");
      column40.setEditable(false);

      // 追加新列
      Column column41 = new Column();
      // NEW_BOX, the editable box count, reuses IBC_BXI.BOX's model.
      column41.setModel("IBC_BXI.BOX");
      column41.setColumnName("NEW_BOX");
      column41.setCaption(resourceBundle.getString("NEW_BOX"));
      column41.setWidth(8);

      Column column42 = new Column();
      column42.setModel("IBC_DTL.QTY");
      column42.setColumnName("BOX_QTY");
      column42.setEditable(false);
      // BOX_QTY and BOX_VAL are filled by the calc listener that applyLookupData chains onto the
      // box view.
      column42.setCalcType(1);

      Column column43 = new Column();
      column43.setModel("IBC_DTL.VAL");
      column43.setColumnName("BOX_VAL");
      column43.setEditable(false);
      column43.setCalcType(1);

      Column column44 = new Column();
      column44.setModel("IBC_BXI.BOX");
      column44.setColumnName("BOX_SUM");
      // BOX_SUM, BOX_QTY_SUM and BOX_VAL_SUM sum the new box count and the two calculated columns
      // for the box total labels.
      column44.setAgg(new AggDescriptor(null, "NEW_BOX",
          new SumAggOperator()));
      column44.setCalcType(2);

      Column column45 = new Column();
      column45.setVisible(0);
      column45.setModel("IBC_DTL.QTY");
      column45.setColumnName("BOX_QTY_SUM");
      column45.setAgg(new AggDescriptor(null, "BOX_QTY",
          new SumAggOperator()));
      column45.setCalcType(2);

      Column column46 = new Column();
      column46.setVisible(0);
      column46.setModel("IBC_DTL.VAL");
      column46.setColumnName("BOX_VAL_SUM");
      column46.setAgg(new AggDescriptor(null, "BOX_VAL",
          new SumAggOperator()));
      column46.setCalcType(2);

      Column column47 = new Column();
      column47.setModel("IBC_BXI.REMARKS");

      sourceDetailDataSet.setColumns(new Column[] { column0, column1,
          column2, column3, column4, column5, column6, column7,
          column8, column9, column10, column11, column12, column13,
          column14, column15, column16, column17, column18, column19,
          column20, column21, column22, column23, column24, column25,
          column26, column27, column28, column29, column30, column31,
          column32, column33, column34, column35, column36, column37,
          column38, column39, column40, column41, column42, column43,
          column44, column45, column46, column47 });
      sourceDetailDataSet.open();
    }
    // 初始化sourceBxiTdDataSet
    {
      // boxDataSet and sourceBxiTdDataSet are one object over sourceDetailDataSet.
      boxDataSet = sourceBxiTdDataSet = new TdDataSet();
      sourceBxiTdDataSet.addLoadRowListener(new SourceBxiTdDataSetLoadRowListener());
      sourceBxiTdDataSet.setDataSet(sourceDetailDataSet);
      sourceBxiTdDataSet.open();
    }
    // 初始化resultDataSet
    {
      // Plain result lines. Contract number, class code, product code and color code can be typed
      // or picked, and their listeners fill the dependent columns.
      Column column0 = new Column();
      column0.setCustomEditable(true);
      column0
          .addColumnCustomEditListener(new ResultDtlDataSetIbcNumColumnCustomEditListener());
      column0
          .addColumnChangeListener(new ResultDtlDataSetIbcNumColumnChangeListener());
      column0.setModel("IBC.IBC_NUM");

      Column column1 = new Column();
      column1.setVisible(0);
      column1.setModel("IBC.DELIV_WAREH_ID");

      Column column2 = new Column();
      column2.setEditable(false);
      column2.setModel("DELIV_WAREH.DELIV_WAREH_NUM");
      column2.setVisible(0);

      Column column3 = new Column();
      column3.setEditable(false);
      column3.setModel("DELIV_WAREH.DELIV_WAREH_NAME");
      column3.setVisible(0);

      Column column4 = new Column();
      column4.setVisible(0);
      column4.setModel("IBC.RCV_WAREH_ID");

      Column column5 = new Column();
      column5.setEditable(false);
      column5.setModel("RCV_WAREH.RCV_WAREH_NUM");
      column5.setVisible(0);

      Column column6 = new Column();
      column6.setEditable(false);
      column6.setModel("RCV_WAREH.RCV_WAREH_NAME");
      column6.setVisible(0);

      Column column7 = new Column();
      column7.setModel("IBC.PROD_CAT_ID");
      column7.setVisible(0);

      Column column8 = new Column();
      column8.setVisible(0);
      column8.setModel("PROD_CLS.PROD_CLS_ID");

      Column column9 = new Column();
      column9.setVisible(0);
      column9.setCustomEditable(true);
      column9
          .addColumnCustomEditListener(new ResultDtlDataSetProdClsCodeColumnCustomEditListener());
      column9
          .addColumnChangeListener(new ResultDtlDataSetProdClsCodeColumnChangeListener());
      column9.setModel("PROD_CLS.PROD_CLS_CODE");

      Column column10 = new Column();
      column10.setVisible(0);
      column10.setModel("IBC_DTL.PROD_ID");

      Column column11 = new Column();
      column11.setCustomEditable(true);
      column11
          .addColumnCustomEditListener(new ResultDtlDataSetProdCodeColumnCustomEditListener());
      column11
          .addColumnChangeListener(new ResultDtlDataSetProdCodeColumnChangeListener());
      column11.setModel("PRODUCT.PROD_CODE");

      Column column12 = new Column();
      column12.setEditable(false);
      column12.setModel("PROD_CLS.PROD_NAME");

      Column column13 = new Column();
      column13.setVisible(0);
      column13.setModel("PROD_CLS.SPEC_GRP_ID");

      Column column14 = new Column();
      column14.setVisible(0);
      column14.setModel("PROD_CLS.QTY_DIGIT");

      Column column15 = new Column();
      column15.setVisible(0);
      column15
          .addColumnChangeListener(new ResultDtlDataSetColorIdColumnChangeListener());
      column15.setModel("PRODUCT.COLOR_ID");

      Column column16 = new Column();
      column16.setCustomEditable(true);
      column16
          .addColumnCustomEditListener(new ResultDtlDataSetColorCodeColumnCustomEditListener());
      column16.setPickList(new PickListDescriptor(colorCodeDataSet,
          new String[] { "COLOR_ID" },
          new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" },
          "COLOR_CODE", true));
      column16.setVisible(0);
      column16.setModel("COLOR.COLOR_CODE");

      Column column17 = new Column();
      column17.setEditable(false);
      column17.setPickList(new PickListDescriptor(colorCodeDataSet,
          new String[] { "COLOR_ID" },
          new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" },
          "COLOR_NAME", true));
      column17.setModel("COLOR.COLOR_NAME");

      Column column18 = new Column();
      column18.setModel("PRODUCT.EDITION");
      column18.setVisible(0);

      Column column19 = new Column();
      column19.setModel("SYS_CODE_DESC.EDITION_DESC");
      column19.setPickList(new PickListDescriptor(editionDataSet,
          new String[] { "CODE" }, new String[] { "DESCRIPTION" },
          new String[] { "EDITION" }, "DESCRIPTION", true));
      column19.setEditable(false);

      Column column20 = new Column();
      column20.setVisible(0);
      column20.setModel("PRODUCT.SPEC_ID");

      Column column21 = new Column();
      column21.setPickList(new PickListDescriptor(specDataSet,
          new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" },
          new String[] { "SPEC_ID" }, "SPEC_CODE", true));
      column21.setVisible(0);
      column21.setModel("SPEC.SPEC_CODE");

      Column column22 = new Column();
      column22.setPickList(new PickListDescriptor(specDataSet,
          new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
          new String[] { "SPEC_ID" }, "SPEC_NUM", true));
      column22.setWidth(6);
      column22.setVisible(0);
      column22.setModel("SPEC.SPEC_NUM");

      Column column23 = new Column();
      column23.setEditable(false);
      column23.setPickList(new PickListDescriptor(specDataSet,
          new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
          new String[] { "SPEC_ID" }, "SPEC_NAME", true));
      column23.setModel("SPEC.SPEC_NAME");

      Column column24 = new Column();
      column24.setModel("IBC_DTL.UNIT_PRICE");
      column24.setEditable(false);

      Column column25 = new Column();
      column25.setModel("IBC_DTL.DISC_RATE");
      column25.setEditable(false);

      Column column26 = new Column();
      column26.setModel("IBC_DTL.FNL_PRICE");
      column26.setEditable(false);

      Column column27 = new Column();
      column27.setModel("IBC_DTL.TAX_RATE");
      column27.setEditable(false);

      Column column28 = new Column();
      column28.setModel("IBC_DTL.MK_UNIT_PRICE");
      column28.setEditable(false);

      Column column29 = new Column();
      // The QTY listener rounds the value and recalculates VAL. QTY_SUM and VAL_SUM sum the
      // result's own QTY and VAL.
      column29.addColumnChangeListener(new ResultDtlDataSetQtyColumnChangeListener());
      column29.setModel("IBC_DTL.QTY");

      Column column30 = new Column();
      column30.setModel("IBC_DTL.VAL");
      column30.setEditable(false);

      Column column31 = new Column();
      column31.setCalcType(2);
      column31.setModel("IBC_DTL.QTY");
      column31.setColumnName("QTY_SUM");
      column31.setAgg(new AggDescriptor(null, "QTY", new SumAggOperator()));

      Column column32 = new Column();
      column32.setCalcType(2);
      column32.setAgg(new AggDescriptor(null, "VAL", new SumAggOperator()));
      column32.setModel("IBC_DTL.VAL");
      column32.setColumnName("VAL_SUM");

      Column column33 = new Column();
      column33.setModel("IBC_DTL.REMARKS");
      column33.setEditable(false);

      resultDataSet.setColumns(new Column[] { column0, column1, column2,
          column3, column4, column5, column6, column7, column8,
          column9, column10, column11, column12, column13, column14,
          column15, column16, column17, column18, column19, column20,
          column21, column22, column23, column24, column25, column26,
          column27, column28, column29, column30, column31, column32,
          column33 });
      // Rows are filtered by the shield panel's conditions.
      resultDataSet.addRowFilterListener(new ResultDataSetRowFilterListener());
    }
    // 初始化resultTdDataSet
    {
      resultTdDataSet = new TdDataSet();
      // The spread result view resolves products from its key cells.
      resultTdDataSet
          .addKeysValidateListener(new ResultTdDataSetKeysValidateListener());
    }
    // 初始化bxiResultDataSet
    {
      // 设置bxiResultDataSet列
      Column column0 = new Column();
      // Box result lines. The IBC_NUM, PROD_CLS_CODE, COLOR_ID and COLOR_CODE listeners delegate
      // to resultDataSet's, while SAT_NUM and BOX are left editable.
      column0.setCustomEditable(true);
      column0
          .addColumnCustomEditListener(new ResultBxiDataSetIbcNumColumnCustomEditListener());
      column0
          .addColumnChangeListener(new ResultBxiDataSetIbcNumColumnChangeListener());
      column0.setModel("IBC.IBC_NUM");

      Column column1 = new Column();
      column1.setVisible(0);
      column1.setModel("IBC.DELIV_WAREH_ID");

      Column column2 = new Column();
      column2.setEditable(false);
      column2.setModel("DELIV_WAREH.DELIV_WAREH_NUM");

      Column column3 = new Column();
      column3.setEditable(false);
      column3.setModel("DELIV_WAREH.DELIV_WAREH_NAME");

      Column column4 = new Column();
      column4.setVisible(0);
      column4.setModel("IBC.RCV_WAREH_ID");

      Column column5 = new Column();
      column5.setEditable(false);
      column5.setModel("RCV_WAREH.RCV_WAREH_NUM");

      Column column6 = new Column();
      column6.setEditable(false);
      column6.setModel("RCV_WAREH.RCV_WAREH_NAME");

      Column column7 = new Column();
      column7.setModel("IBC.PROD_CAT_ID");
      column7.setVisible(0);

      Column column8 = new Column();
      column8.setVisible(0);
      column8.setModel("PROD_CLS.PROD_CLS_ID");

      Column column9 = new Column();
      column9.setCustomEditable(true);
      column9
          .addColumnCustomEditListener(new ResultBxiDataSetProdClsCodeColumnCustomEditListener());
      column9
          .addColumnChangeListener(new ResultBxiDataSetProdClsCodeColumnChangeListener());
      column9.setModel("PROD_CLS.PROD_CLS_CODE");

      Column column10 = new Column();
      column10.setVisible(0);
      column10.setModel("SUP.PROD_ID");

      Column column11 = new Column();
      column11.setModel("PRODUCT.PROD_CODE");
      column11.setEditable(false);

      Column column12 = new Column();
      column12.setEditable(false);
      column12.setModel("PROD_CLS.PROD_NAME");

      Column column13 = new Column();
      column13.setVisible(0);
      column13.setModel("PROD_CLS.SPEC_GRP_ID");

      Column column14 = new Column();
      column14.setVisible(0);
      column14.setModel("PROD_CLS.QTY_DIGIT");

      Column column15 = new Column();
      column15.setVisible(0);
      column15
          .addColumnChangeListener(new ResultBxiDataSetColorIdColumnChangeListener());
      column15.setModel("PRODUCT.COLOR_ID");

      Column column16 = new Column();
      column16.setPickList(new PickListDescriptor(colorCodeDataSet,
          new String[] { "COLOR_ID" },
          new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" },
          "COLOR_CODE", true));
      column16.setVisible(0);
      column16.setCustomEditable(true);
      column16
          .addColumnCustomEditListener(new ResultBxiDataSetColorCodeColumnCustomEditListener());
      column16.setModel("COLOR.COLOR_CODE");

      Column column17 = new Column();
      column17.setEditable(false);
      column17.setPickList(new PickListDescriptor(colorCodeDataSet,
          new String[] { "COLOR_ID" },
          new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" },
          "COLOR_NAME", true));
      column17.setModel("COLOR.COLOR_NAME");

      Column column18 = new Column();
      column18.setModel("PRODUCT.EDITION");
      column18.setVisible(0);

      Column column19 = new Column();
      column19.setModel("SYS_CODE_DESC.EDITION_DESC");
      column19.setPickList(new PickListDescriptor(editionDataSet,
          new String[] { "CODE" }, new String[] { "DESCRIPTION" },
          new String[] { "EDITION" }, "DESCRIPTION", true));
      column19.setEditable(false);

      Column column20 = new Column();
      column20.setVisible(0);
      column20.setModel("PRODUCT.SPEC_ID");

      Column column21 = new Column();
      column21.setPickList(new PickListDescriptor(specDataSet,
          new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" },
          new String[] { "SPEC_ID" }, "SPEC_CODE", true));
      column21.setVisible(0);
      column21.setModel("SPEC.SPEC_CODE");

      Column column22 = new Column();
      column22.setPickList(new PickListDescriptor(specDataSet,
          new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
          new String[] { "SPEC_ID" }, "SPEC_NUM", true));
      column22.setWidth(6);
      column22.setVisible(0);
      column22.setModel("SPEC.SPEC_NUM");

      Column column23 = new Column();
      column23.setEditable(false);
      column23.setPickList(new PickListDescriptor(specDataSet,
          new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
          new String[] { "SPEC_ID" }, "SPEC_NAME", true));
      column23.setModel("SPEC.SPEC_NAME");

      Column column24 = new Column();
      column24.setVisible(0);
      column24.setModel("IBC_BXI.EGN_STR");

      Column column25 = new Column();
      column25.setModel("IBC_BXI.SAT_ID");
      column25.setVisible(0);

      Column column26 = new Column();
      column26.setModel("SAT.SAT_NUM");

      Column column27 = new Column();
      column27.setModel("IBC_DTL.UNIT_PRICE");
      column27.setEditable(false);

      Column column28 = new Column();
      column28.setModel("IBC_DTL.DISC_RATE");
      column28.setEditable(false);

      Column column29 = new Column();
      column29.setModel("IBC_DTL.FNL_PRICE");
      column29.setEditable(false);

      Column column30 = new Column();
      column30.setModel("IBC_DTL.TAX_RATE");
      column30.setEditable(false);

      Column column31 = new Column();
      column31.setEditable(false);
      column31.setVisible(0);
      column31.setModel("IBC_DTL.TAX");

      Column column32 = new Column();
      column32.setModel("IBC_DTL.MK_UNIT_PRICE");
      column32.setEditable(false);

      Column column33 = new Column();
      column33.setEditable(false);
      column33.setVisible(0);
      column33.setModel("IBC_DTL.MKV");

      Column column34 = new Column();
      column34.setEditable(false);
      column34.setModel("BXI_UNIT.BXI_UNIT_CODE");

      Column column35 = new Column();
      column35.setEditable(false);
      column35.setModel("BXI_UNIT.BXI_UNIT_NAME");

      Column column36 = new Column();
      column36.setModel("IBC_BXI.UNIT_QTY");
      column36.setEditable(false);

      Column column37 = new Column();
      column37.setModel("IBC_BXI.BOX");

      Column column38 = new Column();
      // QTY follows EGN_TBL_DTL.QTY's model and rounds like the plain result's QTY.
      column38.setModel("EGN_TBL_DTL.QTY");
      column38.addColumnChangeListener(new ResultBxiDataSetQtyColumnChangeListener());

      Column column39 = new Column();
      column39.setEditable(false);
      column39.setModel("IBC_DTL.VAL");

      Column column40 = new Column();
      column40.setModel("IBC_BXI.BOX");
      column40.setColumnName("BOX_SUM");
      column40.setAgg(new AggDescriptor(null, "BOX",
          new SumAggOperator()));
      column40.setCalcType(2);

      Column column41 = new Column();
      column41.setModel("IBC_BXI.REMARKS");

      bxiResultDataSet.setColumns(new Column[] { column0, column1,
          column2, column3, column4, column5, column6, column7,
          column8, column9, column10, column11, column12, column13,
          column14, column15, column16, column17, column18, column19,
          column20, column21, column22, column23, column24, column25,
          column26, column27, column28, column29, column30, column31,
          column32, column33, column34, column35, column36, column37,
          column38, column39, column40, column41 });
      bxiResultDataSet.open();
    }
    // 初始化resultBxiTdDataSet
    {
      // boxDataSet2 and resultBxiTdDataSet are one object over bxiResultDataSet.
      boxDataSet2 = resultBxiTdDataSet = new TdDataSet();
      resultBxiTdDataSet
          .addKeysValidateListener(new ResultBxiTdDataSetTdKeysValidateListener());
      resultBxiTdDataSet.addLoadRowListener(new ResultBxiTdDataSetLoadRowListener());
      // The view's column listener clears or fills the set unit as SAT_NUM and the spec quantities
      // change.
      resultBxiTdDataSet.addColumnChangeListener(new ResultBxiTdDataSetColumnChangeListener());
      resultBxiTdDataSet.setDataSet(bxiResultDataSet);
      resultBxiTdDataSet.open();
    }

    setTitle(resourceBundle.getString("INTERNAL_CONTRACT_BATCH_ADJUST"));
    // Closing does nothing by itself; the internalFrameClosing listener interrupts the worker and
    // disposes the frame.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    setResizable(true);
    setIconifiable(true);
    setMaximizable(true);
    setClosable(true);

    {
      mainToolBar = new JToolBar(DataModel.getDefault().getCaption(
          "TOOL_BAR"));
      getContentPane().add(mainToolBar, BorderLayout.NORTH);

      closeButton = new JButton();
      closeButton.setAction(closeAction);
      closeButton.setText("");
      mainToolBar.add(closeButton);
      mainToolBar.addSeparator();

      executeButton = new JButton();
      executeButton.setAction(executAction);
      executeButton.setText("");
      mainToolBar.add(executeButton);
      mainToolBar.addSeparator();

      autoActionCheckBox = new JCheckBox();
      autoActionCheckBox.setText(MessageFormat.format(DataModel
          .getDefault().getCaption("AUTO_ACTION"), DataModel
          .getDefault().getCaption("CHECK")));
      // Selected by default, so the run action sends PROGRESS CK unless the user clears it.
      autoActionCheckBox.setSelected(true);
      mainToolBar.add(autoActionCheckBox);

      mainToolBarPanel = new JPanel();
      mainToolBar.add(mainToolBarPanel);

      bxiEnabledCheckBox = new JCheckBox();
      bxiEnabledCheckBox.setText(DataModel.getDefault().getCaption(
          "IBC.BXI_ENABLED"));
      // Switching mode empties all source and result lines and swaps the grids' data sets.
      bxiEnabledCheckBox
          .addItemListener(new BxiEnabledCheckBoxItemListener());
      mainToolBar.add(bxiEnabledCheckBox);

    }

    {

      mainSplitPane = new JSplitPane();
      mainSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
      mainSplitPane.setOneTouchExpandable(true);
      getContentPane().add(mainSplitPane, BorderLayout.CENTER);

      // The split pane has no top component; the tabs fill its bottom part.
      mainSplitPane.setTopComponent(null);

      itemTabs = new JTabbedPane();
      mainSplitPane.setBottomComponent(itemTabs);

      //待替换情况页
      itemPanel = mainPanel = new JPanel();
      mainPanel.setLayout(new BorderLayout());
      itemTabs.addTab(DataModel.getDefault().getCaption("SOURCE"), mainPanel);
      //待替换情况页工具条
      sourceToolBarNorthPanel = new JPanel();
      sourceToolBarNorthPanel.setLayout(new BorderLayout());
      mainPanel.add(sourceToolBarNorthPanel, BorderLayout.NORTH);
      sourceToolBar = new JToolBar(DataModel.getDefault().getCaption(
          "TOOL_BAR"));
      sourceToolBarNorthPanel.add(sourceToolBar, BorderLayout.NORTH);

      sourceRefreshButton = new JButton();
      sourceRefreshButton.setAction(sourceRefreshAction);
      sourceRefreshButton.setText("");
      sourceToolBar.add(sourceRefreshButton);
      sourceToolBar.addSeparator();

      sourceApplyButton = new JButton();
      sourceApplyButton.setAction(sourceApplyAction);
      sourceApplyButton.setText("");
      sourceToolBar.add(sourceApplyButton);
      sourceToolBar.addSeparator();

      sourceDiscardButton = new JButton();
      sourceDiscardButton.setAction(sourceDiscardAction);
      sourceDiscardButton.setText("");
      sourceToolBar.add(sourceDiscardButton);
      sourceToolBar.addSeparator();

      sourceReplaceCheckBox = new JCheckBox();
      sourceReplaceCheckBox.setText(DataModel.getDefault().getCaption(
          "REPLACE"));
      sourceReplaceCheckBox
          .addItemListener(new SourceReplaceCheckItemListener());
      sourceToolBar.add(sourceReplaceCheckBox);
      sourceToolBar.addSeparator();

      sourceEliminateCheckBox = new JCheckBox();
      sourceEliminateCheckBox.setText(resourceBundle
          .getString("ELIMINATE_THE_DELIVERED"));
      sourceToolBar.add(sourceEliminateCheckBox);

      sourceToolBarPanel = new JPanel();
      sourceToolBar.add(sourceToolBarPanel);

      // One check box under three names. It is sent as INCL_ALL_PROD on refresh and lets plain
      // result lines go without a product code.
      option2CheckBox = includeAllProdCheckBox = allProductCheckBox = new JCheckBox();
      allProductCheckBox.setText(resourceBundle.getString("ALL_PRODUCT"));
      sourceToolBar.add(allProductCheckBox);

      // bindingCheckBox and sourceSpreadCheckBox are one check box.
      bindingCheckBox = sourceSpreadCheckBox = new JCheckBox();
      sourceSpreadCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
      sourceSpreadCheckBox.addItemListener(new SourceSpreadedCheckItemListener());
      sourceToolBar.add(sourceSpreadCheckBox);


      // Source filter panel. Its configuration is loaded in the constructor, and
      // setDefaultDocDates presets its date range.
      filterPanel2 = sourceFilterPanel = new DataSetFilterPanel();
      sourceFilterPanel.setName("dataSetFilterPanel");
      sourceFilterPanel.setBorder(new TitledBorder(null, DataModel
          .getDefault().getCaption("FILTER_CONDITIONS"),
          TitledBorder.DEFAULT_JUSTIFICATION,
          TitledBorder.DEFAULT_POSITION, null, null));
      sourceToolBarNorthPanel.add(sourceFilterPanel, BorderLayout.CENTER);

      sourceListPanel = new JPanel();
      sourceListPanel.setBorder(new TitledBorder(
          null,
          MessageFormat.format(DataModel.getDefault().getCaption(
              "LIST_OF"), DataModel.getDefault().getCaption(
              "SOURCE")), TitledBorder.DEFAULT_JUSTIFICATION,
          TitledBorder.DEFAULT_POSITION, null, null));
      sourceListPanel.setLayout(new BorderLayout());
      mainPanel.add(sourceListPanel, BorderLayout.CENTER);

      sourceTableScroll = new TableScrollPane();
      sourceListPanel.add(sourceTableScroll, BorderLayout.CENTER);

      sourceTable = new JdbTable();
      sourceTable.setName("sourceTable");
      // Starts on plain mode's sourceDataSet; the box and spread check boxes swap it.
      sourceTable.setDataSet(sourceDataSet);
      sourceTableScroll.setViewportView(sourceTable);
      sourceTableScroll.setPreferredSize(new Dimension(sourceTable
          .getRowHeight() * 45,
          sourceTable.getRowHeight() * 15));
      sourceSouthPanel = new JPanel();
      sourceSouthPanel.setLayout(new BorderLayout());
      mainPanel.add(sourceSouthPanel, BorderLayout.SOUTH);

      sourceTotalsPanel = new JPanel();
      GridBagLayout sourceTotalsPanelLayout = new GridBagLayout();
      sourceTotalsPanelLayout.rowHeights = new int[] { 0 };
      sourceTotalsPanelLayout.columnWidths = new int[] { 0, 0, 0, 0, 0,
          0, 0, 0, 0, 0, 5 };
      sourceTotalsPanel.setLayout(sourceTotalsPanelLayout);
      sourceSouthPanel.add(sourceTotalsPanel, BorderLayout.WEST);

      bxiLabel2 = boxTotalCaption = new JLabel();
      boxTotalCaption.setText(
          DataModel.getDefault().getLabel("IBC.TTL_BOX"));
      boxTotalCaption.setVisible(false);
      sourceTotalsPanel.add(boxTotalCaption, new GridBagConstraints(0, 0,
          1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
          GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));

      bxiLabel3 = boxTotalLabel = new JdbLabel();
      boxTotalLabel.setText("0");
      // The box total labels read aggregates of the box source view, and applyLookupData names
      // their columns.
      boxTotalLabel.setDataSet(sourceBxiTdDataSet);
      boxTotalLabel.setVisible(false);
      sourceTotalsPanel.add(boxTotalLabel, new GridBagConstraints(1, 0, 1,
          1, 0.0, 0.0, GridBagConstraints.CENTER,
          GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

      bxiLabel4 = boxQtySumCaption = new JLabel();
      boxQtySumCaption.setText(DataModel.getDefault().getLabel("TTL_QTY"));
      boxQtySumCaption.setVisible(false);
      sourceTotalsPanel.add(boxQtySumCaption, new GridBagConstraints(2, 0, 1,
          1, 0.0, 0.0, GridBagConstraints.CENTER,
          GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));

      boxQtySumLabel = new JdbLabel();
      boxQtySumLabel.setDataSet(sourceBxiTdDataSet);
      boxQtySumLabel.setVisible(false);
      boxQtySumLabel.setText("0");
      sourceTotalsPanel.add(boxQtySumLabel, new GridBagConstraints(3, 0,
          1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
          GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

      plainLabel4 = sourceQtyCaption = new JLabel();
      sourceQtyCaption.setText(DataModel.getDefault().getLabel("TTL_QTY"));
      sourceTotalsPanel.add(sourceQtyCaption, new GridBagConstraints(4,
          0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
          GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));

      plainLabel3 = sourceQtySumLabel = new JdbLabel();
      sourceQtySumLabel.setDataSet(sourceDataSet);
      sourceQtySumLabel.setText("0");
      sourceTotalsPanel.add(sourceQtySumLabel, new GridBagConstraints(5, 0, 1,
          1, 0.0, 0.0, GridBagConstraints.CENTER,
          GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

      plainLabel2 = sourceValCaption = new JLabel();
      sourceValCaption.setText(DataModel.getDefault().getLabel("TTL_VAL"));
      sourceTotalsPanel.add(sourceValCaption, new GridBagConstraints(6, 0, 1,
          1, 0.0, 0.0, GridBagConstraints.CENTER,
          GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));

      plainLabel1 = sourceValSumLabel = new JdbLabel();
      sourceValSumLabel.setDataSet(sourceDataSet);
      sourceValSumLabel.setText("0");
      sourceTotalsPanel.add(sourceValSumLabel, new GridBagConstraints(7, 0, 1,
          1, 0.0, 0.0, GridBagConstraints.CENTER,
          GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

      bxiLabel6 = boxValSumCaption = new JLabel();
      boxValSumCaption
          .setText(DataModel.getDefault().getLabel("TTL_VAL"));
      // Shares cell (6,0) with sourceValCaption, as boxValSumLabel shares (7,0) with
      // sourceValSumLabel. The box check box shows one of each pair and hides the other.
      sourceTotalsPanel.add(boxValSumCaption, new GridBagConstraints(6,
          0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
          GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));

      boxValSumLabel = new JdbLabel();
      boxValSumLabel.setDataSet(sourceBxiTdDataSet);
      boxValSumLabel.setText("0");
      boxValSumLabel.setVisible(false);
      sourceTotalsPanel.add(boxValSumLabel, new GridBagConstraints(7, 0,
          1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
          GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

      sourceRowCountPanel = new JPanel();
      GridBagLayout sourceRowCountPanelLayout = new GridBagLayout();
      sourceRowCountPanelLayout.rowHeights = new int[] { 0 };
      sourceRowCountPanelLayout.columnWidths = new int[] { 0, 0 };
      sourceRowCountPanel.setLayout(sourceRowCountPanelLayout);
      sourceSouthPanel.add(sourceRowCountPanel, BorderLayout.EAST);

      sourceRowCountCaption = new JLabel();
      sourceRowCountCaption.setText(DataModel.getDefault().getLabel(
          "ROW_COUNT"));
      sourceRowCountPanel.add(sourceRowCountCaption,
          new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
              GridBagConstraints.CENTER, GridBagConstraints.NONE,
              new Insets(5, 5, 5, 0), 0, 0));

      sourceCountLabel = new JdbLabel();
      sourceCountLabel.setText("0");
      sourceRowCountPanel.add(sourceCountLabel, new GridBagConstraints(1,
          0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
          GridBagConstraints.NONE, new Insets(5, 0, 5, 5), 0, 0));


      buttonPanel = new JPanel();
      sourceSouthPanel.add(buttonPanel, BorderLayout.NORTH);
      buttonPanel.setBorder(new TitledBorder(null,
          DataModel.getDefault().getCaption("REPLACE"),
          TitledBorder.DEFAULT_JUSTIFICATION,
          TitledBorder.DEFAULT_POSITION, null, null));
      GridBagLayout buttonPanelLayout = new GridBagLayout();
      buttonPanelLayout.rowHeights = new int[] { 0, 5 };
      buttonPanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0,
          0, 5, 0, 5 };
      buttonPanel.setLayout(buttonPanelLayout);

      prodClsCodeLabel = new JLabel();
      prodClsCodeLabel.setText(DataModel.getDefault().getLabel(
          "PROD_CLS.PROD_CLS_CODE"));
      buttonPanel.add(prodClsCodeLabel,
          new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
              GridBagConstraints.WEST, GridBagConstraints.NONE,
              new Insets(0, 0, 0, 0), 0, 0));

      prodClsCodePanel = new JPanel();
      prodClsCodePanel.setLayout(new BorderLayout());
      buttonPanel.add(prodClsCodePanel, new GridBagConstraints(2, 0, 1, 1,
          1.0, 0.0, GridBagConstraints.CENTER,
          GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

      prodClsCodeField = new JdbTextField();
      prodClsCodeField.setColumns(10);
      // The replace panel's fields edit searchDataSet directly, so its column listeners run as the
      // fields change.
      prodClsCodeField.setDataSet(searchDataSet);
      prodClsCodeField.setColumnName("PROD_CLS_CODE");
      prodClsCodePanel.add(prodClsCodeField);

      prodClsCodeFindButton = new JdbButton();
      prodClsCodeFindButton.setDataSet(searchDataSet);
      prodClsCodeFindButton.setColumnName("PROD_CLS_CODE");
      prodClsCodeFindButton.setMargin(new Insets(0, 0, 0, 0));
      prodClsCodeFindButton.setIcon(new ImageIcon(getClass()
          .getClassLoader().getResource(
              "com/jalratro/workbench/resources/buttons/find.png")));
      prodClsCodePanel.add(prodClsCodeFindButton, BorderLayout.EAST);
      colorLabel = new JLabel();
      colorLabel.setText(DataModel.getDefault().getLabel("COLOR"));
      buttonPanel.add(colorLabel, new GridBagConstraints(4, 0, 1, 1, 0.0,
          0.0, GridBagConstraints.WEST,
          GridBagConstraints.NONE, new Insets(0, 0, 0,
              0), 0, 0));

      colorPanel = new JPanel();
      colorPanel.setLayout(new BorderLayout());
      buttonPanel.add(colorPanel, new GridBagConstraints(5, 0, 1, 1,
          1.0, 0.0, GridBagConstraints.CENTER,
          GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

      colorComboBox = new JdbComboBox();
      colorComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar(
          'A', 10));
      colorComboBox.setDataSet(searchDataSet);
      colorComboBox.setColumnName("COLOR_NAME");
      colorPanel.add(colorComboBox);

      colorButton = new JdbButton();
      colorButton.setDataSet(searchDataSet);
      colorButton.setColumnName("COLOR_NAME");
      colorButton.setMargin(new Insets(0, 0, 0, 0));
      colorButton.setIcon(new ImageIcon(getClass().getClassLoader()
          .getResource(
              "com/jalratro/workbench/resources/buttons/find.png")));
      colorPanel.add(colorButton, BorderLayout.EAST);

      editionCaption = new JLabel();
      editionCaption.setText(DataModel.getDefault().getLabel("PROD_CLS.EDITION"));
      buttonPanel.add(editionCaption, new GridBagConstraints(7, 0, 1, 1,
          0.0, 0.0, GridBagConstraints.WEST,
          GridBagConstraints.NONE, new Insets(0, 0, 0,
              0), 0, 0));

      editionComboBox = new JdbComboBox();
      editionComboBox.setPrototypeDisplayValue(StringUtilities.stringOfChar(
          'A', 10));
      editionComboBox.setDataSet(searchDataSet);
      editionComboBox.setColumnName("EDITION_DESC");
      buttonPanel.add(editionComboBox, new GridBagConstraints(8, 0, 1, 1,
          1.0, 0.0, GridBagConstraints.CENTER,
          GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

      replaceButtonPanel = new JPanel();
      buttonPanel.add(replaceButtonPanel, new GridBagConstraints(9, 0, 1, 1, 1.0, 0.0,
          GridBagConstraints.CENTER, GridBagConstraints.NONE,
          new Insets(0, 0, 0, 0), 0, 0));
      replaceButtonPanel.setLayout(new BorderLayout(0, 0));

      sourceReplaceButton = new JButton();
      sourceReplaceButton.setAction(sourceReplaceAction);
      sourceReplaceButton.setText(DataModel.getDefault().getCaption("REPLACE"));
      buttonPanel.add(sourceReplaceButton, new GridBagConstraints(10, 0, 1, 1, 0.0, 0.0,
          GridBagConstraints.CENTER, GridBagConstraints.NONE,
          new Insets(0, 0, 0, 0), 0, 0));

      // Hidden until the replace check box is selected.
      buttonPanel.setVisible(false);

      //结果页
      resultPanel = new JPanel();
      resultPanel.setLayout(new BorderLayout());
      itemTabs.addTab(DataModel.getDefault().getCaption("RESULT"), resultPanel);

      resultToolBar = new JToolBar(DataModel.getDefault().getCaption(
          "TOOL_BAR"));
      resultPanel.add(resultToolBar, BorderLayout.NORTH);

      resultNewButton = new JButton();
      resultNewButton.setAction(resultNewAction);
      resultNewButton.setText("");
      resultToolBar.add(resultNewButton);

      resultDeleteButton = new JButton();
      resultDeleteButton.setAction(resultDeleteAction);
      resultDeleteButton.setText("");
      resultToolBar.add(resultDeleteButton);

      resultClearButton = new JButton();
      resultClearButton.setAction(resultClearAction);
      resultClearButton.setText("");
      resultToolBar.add(resultClearButton);
      resultToolBar.addSeparator();

      resultShieldCheckBox = new JCheckBox();
      resultShieldCheckBox
          .addItemListener(new ResultShieldCheckItemListener());
      resultShieldCheckBox.setText(DataModel.getDefault().getCaption(
          "SHIELD"));
      resultToolBar.add(resultShieldCheckBox);

      resultToolBarPanel = new JPanel();
      resultToolBar.add(resultToolBarPanel);

      // option3CheckBox, resultSpreadedCheckBox and resultSpreadCheckBox are one check box.
      option3CheckBox = resultSpreadedCheckBox = resultSpreadCheckBox = new JCheckBox();
      resultSpreadCheckBox.setText(DataModel.getDefault().getCaption(
          "SPREAD_OUT"));
      resultSpreadCheckBox.addItemListener(new ResultSpreadedCheckItemListener());
      resultToolBar.add(resultSpreadCheckBox);

      resultListPanel = new JPanel();
      resultListPanel.setLayout(new BorderLayout());
      resultPanel.add(resultListPanel, BorderLayout.CENTER);
      resultListPanel.setBorder(new TitledBorder(
          null,
          MessageFormat.format(DataModel.getDefault().getCaption(
              "LIST_OF"), DataModel.getDefault().getCaption(
              "RESULT")), TitledBorder.DEFAULT_JUSTIFICATION,
          TitledBorder.DEFAULT_POSITION, null, null));

      resultTableScroll = new TableScrollPane();
      resultListPanel.add(resultTableScroll, BorderLayout.CENTER);

      resultTable = new JdbTable();
      resultTable.setName("resultTable");
      // Starts on plain mode's resultDataSet.
      resultTable.setDataSet(resultDataSet);
      resultTableScroll.setViewportView(resultTable);
      resultTableScroll.setPreferredSize(new Dimension(resultTable
          .getRowHeight() * 30,
          resultTable.getRowHeight() * 12));

      // filterPanel and resultShieldPanel are one panel, hidden until shield is selected.
      filterPanel = resultShieldPanel = new DataSetFilterPanel();
      resultShieldPanel.setName("resultShieldPanel");
      resultShieldPanel.setVisible(false);
      resultShieldPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
          .getCaption("SHIELD_CONDITIONS"),
          TitledBorder.DEFAULT_JUSTIFICATION,
          TitledBorder.DEFAULT_POSITION, null, null));
      resultListPanel.add(resultShieldPanel, BorderLayout.SOUTH);


      resultSouthPanel = new JPanel();
      resultSouthPanel.setLayout(new BorderLayout());
      resultPanel.add(resultSouthPanel, BorderLayout.SOUTH);

      resultTotalsPanel = new JPanel();
      GridBagLayout resultTotalsPanelLayout = new GridBagLayout();
      resultTotalsPanelLayout.rowHeights = new int[] { 5, 0, 5 };
      resultTotalsPanelLayout.columnWidths = new int[] { 0, 0, 0, 0, 0, 0,
          0, 0, 0, 5 };
      resultTotalsPanel.setLayout(resultTotalsPanelLayout);
      resultSouthPanel.add(resultTotalsPanel, BorderLayout.WEST);

      bxiLabel8 = resultBoxTotalCaption = new JLabel();
      resultBoxTotalCaption.setText(
          DataModel.getDefault().getLabel("IBC.TTL_BOX"));
      resultBoxTotalCaption.setVisible(false);
      resultTotalsPanel.add(resultBoxTotalCaption, new GridBagConstraints(0, 0,
          1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
          GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));

      bxiLabel7 = resultBoxTotalLabel = new JdbLabel();
      resultBoxTotalLabel.setDataSet(resultBxiTdDataSet);
      resultBoxTotalLabel.setText("0");
      resultBoxTotalLabel.setVisible(false);
      resultTotalsPanel.add(resultBoxTotalLabel, new GridBagConstraints(1, 0, 1,
          1, 0.0, 0.0, GridBagConstraints.CENTER,
          GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

      bxiLabel10 = resultBoxQtyCaption = new JLabel();
      resultBoxQtyCaption.setText(DataModel.getDefault().getLabel("TTL_QTY"));
      resultBoxQtyCaption.setVisible(false);
      resultTotalsPanel.add(resultBoxQtyCaption, new GridBagConstraints(2, 0, 1, 1,
          0.0, 0.0, GridBagConstraints.WEST,
          GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));

      // No data set: updateTotals sets the box total quantity text directly.
      bxiLabel9 = resultBoxQtyLabel = new JdbLabel();
      resultBoxQtyLabel.setText("0");
      resultBoxQtyLabel.setVisible(false);
      resultTotalsPanel.add(resultBoxQtyLabel, new GridBagConstraints(3, 0, 1, 1,
          0.0, 0.0, GridBagConstraints.WEST,
          GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

      plainLabel8 = resultQtyCaption = new JLabel();
      resultQtyCaption.setText(DataModel.getDefault().getLabel("TTL_QTY"));
      resultTotalsPanel.add(resultQtyCaption, new GridBagConstraints(4, 0, 1, 1,
          0.0, 0.0, GridBagConstraints.WEST,
          GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));


      plainLabel7 = resultQtySumLabel = new JdbLabel();
      resultQtySumLabel.setDataSet(resultDataSet);
      resultQtySumLabel.setText("0");
      resultTotalsPanel.add(resultQtySumLabel, new GridBagConstraints(5, 0, 1, 1,
          0.0, 0.0, GridBagConstraints.WEST,
          GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

      plainLabel6 = resultValCaption = new JLabel();
      resultValCaption.setText(DataModel.getDefault().getLabel("TTL_VAL"));
      resultTotalsPanel.add(resultValCaption, new GridBagConstraints(6, 0, 1, 1,
          0.0, 0.0, GridBagConstraints.WEST,
          GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));

      plainLabel5 = resultValSumLabel = new JdbLabel();
      resultValSumLabel.setDataSet(resultDataSet);
      resultValSumLabel.setText("0");
      resultTotalsPanel.add(resultValSumLabel, new GridBagConstraints(7, 0, 1, 1, 0.0,
          0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
          new Insets(0, 0, 0, 0), 0, 0));

      bxiLabel12 = resultBoxValCaption = new JLabel();
      resultBoxValCaption.setText(
          DataModel.getDefault().getLabel("TTL_VAL"));
      resultBoxValCaption.setVisible(false);
      resultTotalsPanel.add(resultBoxValCaption, new GridBagConstraints(6, 0, 1,
          1, 0.0, 0.0, GridBagConstraints.WEST,
          GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));

      bxiLabel11 = resultBoxValLabel = new JdbLabel();
      resultBoxValLabel.setText("0");
      resultBoxValLabel.setVisible(false);
      resultTotalsPanel.add(resultBoxValLabel, new GridBagConstraints(7, 0, 1, 1,
          0.0, 0.0, GridBagConstraints.WEST,
          GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));


      resultRowCountPanel = new JPanel();
      GridBagLayout resultRowCountPanelLayout = new GridBagLayout();
      resultRowCountPanelLayout.rowHeights = new int[] { 0 };
      resultRowCountPanelLayout.columnWidths = new int[] { 0, 0 };
      resultRowCountPanel.setLayout(resultRowCountPanelLayout);
      resultSouthPanel.add(resultRowCountPanel, BorderLayout.EAST);

      resultRowCountCaption = new JLabel();
      resultRowCountCaption.setText(DataModel.getDefault().getLabel(
          "ROW_COUNT"));
      resultRowCountPanel.add(resultRowCountCaption,
          new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
              GridBagConstraints.CENTER, GridBagConstraints.NONE,
              new Insets(5, 5, 5, 0), 0, 0));

      // resultCountLabel and resultRowCountLabel are one label, written by refreshButtonStates.
      resultCountLabel = resultRowCountLabel = new JdbLabel();
      resultRowCountLabel.setText("0");
      resultRowCountPanel.add(resultRowCountLabel, new GridBagConstraints(1,
          0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
          GridBagConstraints.NONE, new Insets(5, 0, 5, 5), 0, 0));


      southPanel = new JPanel();
      southPanel.setLayout(new BorderLayout());
      // southWestPanel is handed to wireWorker.attachDesktop at first open.
      getContentPane().add(southPanel, BorderLayout.SOUTH);

      southWestPanel = new JPanel();
      southWestPanel.setLayout(new BorderLayout());
      southPanel.add(southWestPanel, BorderLayout.WEST);

      southCenterPanel = new JPanel();
      southCenterPanel.setLayout(new BorderLayout());
      southPanel.add(southCenterPanel, BorderLayout.CENTER);


    }
  }

  private SourceRefreshButtonAction sourceRefreshButtonAction = new SourceRefreshButtonAction();

  private SourceApplyButtonAction sourceApplyButtonAction = new SourceApplyButtonAction();

  private SourceDiscardButtonAction sourceDiscardButtonAction = new SourceDiscardButtonAction();

  private SourceReplaceButtonAction sourceReplaceButtonAction = new SourceReplaceButtonAction();

  private ResulNewButtonAction resultNewButtonAction = new ResulNewButtonAction();

  private ResultDeleteButtonAction resultDeleteButtonAction = new ResultDeleteButtonAction();

  private ResultClearButtonAction resultClearButtonAction = new ResultClearButtonAction();

  /**
   * Builds the UI and wires the listeners that tie the data sets together. All server loading
   * waits for the first open of the frame.
   */
  public InternalContractBatchAdjustFrame() {
    try {
      // A jbInit failure is only printed, and the calls below then run on whatever was built.
      jbInit();
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    filterPanel2.topGap = 0;
    filterPanel2.bottomGap = 1;
    filterPanel2.leftGap = 1;
    filterPanel2.rightGap = 1;

    filterPanel2.addLayoutListener(new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent e) {
      }
    });
    // Filter settings are stored under the class name with dots turned into slashes, followed by
    // '#' and the panel's name.
    filterPanel2.loadConfig(sourceDataSet,
        this.getClass().getName().replace('.', '/') + "#"
            + filterPanel2.getName());

    filterPanel.loadConfig(resultDataSet,
        (InternalContractBatchAdjustFrame.class).getName().replace('.', '/')
            + "#" + filterPanel.getName());

    // While shield is on, each filter change refilters the result grid.
    filterPanel
        .addFilterListener(new DataSetFilterPanel.FilterListener() {
          public void filter(ReadRow entry) {
            if (resultShieldCheckBox.isSelected()) {
              resultTable.getDataSet().refilter();
            }
          }
        });

    resultTable
        .addEditableChecker(new JdbTable.EditableChecker() {
          // IBC_NUM can be edited only on a row being inserted, so existing lines keep their
          // contract.
          public boolean isEditable(int rowIndex, String columnName) {
            if (columnName.equals("IBC_NUM")
                && !resultTable.getDataSet().isEditingNewRow())
              return false;
            return true;
          }
        });
    // Plain result: row counts and buttons are refreshed after row changes, and validateRow runs
    // before each add or update unless applying is set.
    resultDataSet.addEditListener(new EditAdapter() {
      @Override
      public void added(DataSet dataset) {
        refreshButtonStates();
      }

      @Override
      public void deleted(DataSet dataset) {
        refreshButtonStates();
      }

      @Override
      public void inserted(DataSet dataset) {
        refreshButtonStates();
      }

      @Override
      public void adding(DataSet dataset, ReadWriteRow entry) throws Exception {
        if (applying)
          return;
        validateRow(dataset, entry, null);
      }

      @Override
      public void updating(DataSet dataset, ReadWriteRow entry,
          ReadRow oldEntry) throws Exception {
        if (applying)
          return;
        validateRow(dataset, entry, oldEntry);
      }
    });
    // Box result: the same checks, plus totals recomputed after adds and deletes, and after
    // updates outside bulk copies.
    boxDataSet2.addEditListener(new EditAdapter() {
      @Override
      public void added(DataSet dataset) {
        updateTotals();
        refreshButtonStates();
      }

      @Override
      public void deleted(DataSet dataset) {
        updateTotals();
        refreshButtonStates();
      }

      @Override
      public void adding(DataSet dataset, ReadWriteRow entry) throws Exception {
        if (applying)
          return;
        validateRow(dataset, entry, null);
      }

      @Override
      public void updating(DataSet dataset, ReadWriteRow entry,
          ReadRow oldEntry) throws Exception {
        if (applying)
          return;
        validateRow(dataset, entry,oldEntry);
      }

      @Override
      public void updated(DataSet dataset) {
        if (applying)
          return;
        updateTotals();
      }
    });

    addInternalFrameListener(new InternalFrameAdapter() {
      @Override
      public void internalFrameOpened(InternalFrameEvent e) {
        // Only the first open loads data; later open events return here.
        if (!firstOpen)
          return;

        wireWorker.attachDesktop(getTitle(), 3,
            southWestPanel,
                new Component[] { mainToolBar, mainSplitPane });

        wireWorker
            .setWorker(new WireWorker.Worker() {
              // Lookup data and the privilege check run off the event thread, in that order.
              public Object work() throws Throwable {
                Object param = loadLookupData();
                checkPrivilege();
                return param;
              }
            });

        wireWorker
            .setHook(new WireWorker.Hook() {
              // The hook, corrector and resumer each clear all three, so none of them fires again
              // for later workers.
              public void hook(Object param) {
                wireWorker.setHook(null);
                wireWorker.setCorrector(null);
                wireWorker.setResumer(null);

                firstOpen = false;

                boolean ok = true;

                try {
                  applyLookupData(param);
                  // The initializer is installed before initializeFilter, so the initialized
                  // filter gets the default date range.
                  filterPanel2.initializer = new DataSetFilterPanel.Initializer() {
                    public void initialize(DataSet ds) {
                      setDefaultDocDates(ds);
                    }
                  };
                  filterPanel2.initializeFilter();
                } catch (Throwable ex) {
                  ok = false;
                  JOptionPane.showMessageDialog(
                      InternalContractBatchAdjustFrame.this, ExceptionFormat
                          .format(ex), getTitle(), JOptionPane.ERROR_MESSAGE);
                }

                // A missing privilege or a failed setup closes the frame.
                if (!privilegeGranted || !ok) {
                  fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
                  return;
                }

                refreshButtonStates();
              }
            });

        wireWorker
            .setCorrector(new WireWorker.Corrector() {
              // A failing opening worker closes the frame.
              public void correct(Throwable thrown) {
                wireWorker.setHook(null);
                wireWorker.setCorrector(null);
                wireWorker.setResumer(null);

                fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
              }
            });

        wireWorker
            .setResumer(new WireWorker.Resumer() {
              // The resumer also closes the frame.
              public void resume() {
                wireWorker.setHook(null);
                wireWorker.setCorrector(null);
                wireWorker.setResumer(null);

                fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
              }
            });

        wireWorker.start();
      }

      @Override
      public void internalFrameClosing(InternalFrameEvent e) {
        // An event with no source is ignored.
        if (e.getSource() == null)
          return;
        // Any running worker is interrupted before the frame is disposed.
        wireWorker.interrupt();
        dispose();
      }

      @Override
      public void internalFrameClosed(InternalFrameEvent e) {
        // A toolbar no longer under its recorded parent has its top-level window disposed.
        for (JToolBar toolBar : toolBarParents.keySet())
          if (toolBar.getParent() != toolBarParents.get(toolBar)) {
            Container topLevel = toolBar.getTopLevelAncestor();
            if (topLevel instanceof Window)
              ((Window) topLevel).dispose();
          }
      }
    });

    pack();

    // Toolbar parents are recorded after pack, once the component tree is complete.
    ArrayList<Component> foundComps = new ArrayList<Component>();
    ContainerHelper.listComponents(this.getContentPane(),
        foundComps, JToolBar.class);
    for (Component comp : foundComps)
      toolBarParents.put((JToolBar) comp, comp.getParent());
  }

  /**
   * Adds the difference between the new and the old amount of the current
   * source row to the matching row of the destination data set.
   */
  private void copyRowDelta(DataSet srcDataSet, DataSet destDataSet) {
    // Box mode: the delta is NEW_BOX − BOX, and lines are matched on contract, class id, color,
    // edition and eigen string.
    if (bxiEnabledCheckBox.isSelected()) {
      DataRow newDataRow = new DataRow(srcDataSet);
      DataRow delDataRow = new DataRow(destDataSet);
      if (srcDataSet.getRowCount() > 0) {
        srcDataSet.getDataRow(newDataRow);
        // The whole source row is copied into the template, so a new destination row starts with
        // all of its columns.
        newDataRow.copyTo(delDataRow);
        BigDecimal newQty = newDataRow.getBigDecimal("NEW_BOX");
        BigDecimal qty = newDataRow.getBigDecimal("BOX");
        // A zero delta adds nothing, but both sets are still posted.
        if (newQty.subtract(qty).compareTo(BigDecimal.ZERO) != 0) {
          DataRow findDataRow = new DataRow(destDataSet, new String[] {
                                            "IBC_NUM", "PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR" });
          findDataRow.setString("IBC_NUM", newDataRow.getString("IBC_NUM"));
          findDataRow.setBigDecimal("PROD_CLS_ID",
              newDataRow.getBigDecimal("PROD_CLS_ID"));
          findDataRow.setBigDecimal("COLOR_ID",
              newDataRow.getBigDecimal("COLOR_ID"));
          findDataRow.setString("EDITION", newDataRow.getString("EDITION"));
          findDataRow.setString("EGN_STR", newDataRow.getString("EGN_STR"));
          // No match: the template is added with BOX set to the delta. A match adds the delta to
          // its BOX.
          if(!destDataSet.locate(findDataRow, 32)){
              delDataRow.setAssignedNull("BOX");
              destDataSet.addRow(delDataRow);
              try {
                destDataSet.setBigDecimal("BOX", newQty.subtract(qty));
              }
              catch (Exception ex1) {
                // After showing the error, the same value is set again, so a second failure
                // propagates to the caller.
                JOptionPane.showMessageDialog(this,ExceptionFormat.format(ex1),getTitle(), JOptionPane.ERROR_MESSAGE);
                destDataSet.setBigDecimal("BOX", newQty.subtract(qty));
              }
            }
            else {
              destDataSet.setBigDecimal("BOX", destDataSet.getBigDecimal("BOX").add(newQty.subtract(qty)));

            }
            destDataSet.last();
        }
      }
      srcDataSet.post();
      destDataSet.post();
    }
    else {
      DataRow newDataRow = new DataRow(srcDataSet);
      DataRow delDataRow = new DataRow(destDataSet);
      if (srcDataSet.getRowCount() > 0) {
        srcDataSet.getDataRow(newDataRow);
        newDataRow.copyTo(delDataRow);
        // Plain mode: deltas of QTY and VAL, matched on contract number and product code. QTY 10,
        // NEW_QTY 6, VAL 100 and NEW_VAL 60 give a new line with QTY -4 and VAL -40, and a later
        // source line with the same key adds to it.
        BigDecimal newQty = newDataRow.getBigDecimal("NEW_QTY");
        BigDecimal qty = newDataRow.getBigDecimal("QTY");
        BigDecimal newVal = newDataRow.getBigDecimal("NEW_VAL");
        BigDecimal val = newDataRow.getBigDecimal("VAL");
        if (newQty.subtract(qty).compareTo(BigDecimal.ZERO) != 0) {
          DataRow findDataRow = new DataRow(destDataSet, new String[] {
                                            "IBC_NUM", "PROD_CODE" });
          findDataRow.setString("IBC_NUM", newDataRow.getString("IBC_NUM"));
          findDataRow.setString("PROD_CODE", newDataRow.getString("PROD_CODE"));
          if(!destDataSet.locate(findDataRow, 32)){
              delDataRow.setAssignedNull("QTY");
              delDataRow.setAssignedNull("VAL");
              destDataSet.addRow(delDataRow);
              destDataSet.setBigDecimal("QTY", newQty.subtract(qty));
              destDataSet.setBigDecimal("VAL", newVal.subtract(val));
            }
            else {
              destDataSet.setBigDecimal("QTY", destDataSet.getBigDecimal("QTY").add(newQty.subtract(qty)));
              destDataSet.setBigDecimal("VAL", destDataSet.getBigDecimal("VAL").add(newVal.subtract(val)));
            }
            // The destination is left on its last row.
            destDataSet.last();
        }
      }
      srcDataSet.post();
      destDataSet.post();
    }
  }

  /**
   * Works NEW_VAL out as FNL_PRICE × NEW_QTY, for example 4 × 2.5 = 10. A null quantity or price
   * gives a null NEW_VAL.
   */
  private void recalcNewValue(Column recalcColumn) {

    // Returns during bulk copies and while a recalculation is already running.
    if (currentColumnName != null || applying)
      return;

    DataSet dataSet = recalcColumn.getDataSet();

    if (dataSet.isNull("NEW_QTY")) {
      dataSet.setAssignedNull("NEW_VAL");
      return;
    }

    try {
      currentColumnName = recalcColumn.getColumnName();

      if (currentColumnName.equals("NEW_QTY")
          || currentColumnName.equals("FNL_PRICE")) {
        // The product is formed from double values and wrapped in a new BigDecimal.
        if (dataSet.isNull("FNL_PRICE"))
          dataSet.setAssignedNull("NEW_VAL");
        else
          dataSet
              .setBigDecimal("NEW_VAL", new BigDecimal(dataSet
                  .getBigDecimal("FNL_PRICE").doubleValue()
                  * dataSet.getBigDecimal("NEW_QTY").doubleValue()));
      }
    }
    finally {
      currentColumnName = null;
    }
  }

  /**
   * Same as recalcNewValue, but for QTY and VAL on result lines, and it posts the row afterwards.
   */
  private void recalcValue(Column recalcColumn) {

    if (currentColumnName != null || applying)
      return;

    DataSet dataSet = recalcColumn.getDataSet();

    if (dataSet.isNull("QTY")) {
      dataSet.setAssignedNull("VAL");
      return;
    }

    try {
      currentColumnName = recalcColumn.getColumnName();

      if (currentColumnName.equals("QTY")
          || currentColumnName.equals("FNL_PRICE")) {
        if (dataSet.isNull("FNL_PRICE"))
          dataSet.setAssignedNull("VAL");
        else
          dataSet.setBigDecimal("VAL", new BigDecimal(dataSet.getBigDecimal(
              "FNL_PRICE").doubleValue()
              * dataSet.getBigDecimal("QTY").doubleValue()));
      }
      // Posting here runs the result sets' update listeners and validateRow.
      dataSet.post();
    }
    finally {
      currentColumnName = null;
    }
  }

  /**
   * Closing from the toolbar takes the same path as the frame's close button.
   */
  private class CloseAction extends AbstractAction {
    public CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);
      if (!Beans.isDesignTime())
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/close.png")));

      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLOSE"));
    }

    public void actionPerformed(ActionEvent e) {
      fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
    }
  }

  /* -- Swing Event Delegation -- */
  private class BxiEnabledCheckBoxItemListener implements ItemListener {
    /**
     * Shows the total labels of the new mode and clears the spread and all-product options. It
     * empties both modes' source and result sets with applying set, then points both grids at the
     * new mode's sets.
     */
    @Override
    public void itemStateChanged(ItemEvent ev) {
      boolean bxiEnabled = bxiEnabledCheckBox.isSelected();

      bxiLabel3.setVisible(bxiEnabled);
      bxiLabel2.setVisible(bxiEnabled);
      boxQtySumLabel.setVisible(bxiEnabled);
      bxiLabel4.setVisible(bxiEnabled);
      boxValSumLabel.setVisible(bxiEnabled);
      bxiLabel6.setVisible(bxiEnabled);

      plainLabel1.setVisible(!bxiEnabled);
      plainLabel2.setVisible(!bxiEnabled);
      plainLabel3.setVisible(!bxiEnabled);
      plainLabel4.setVisible(!bxiEnabled);

      bxiLabel7.setVisible(bxiEnabled);
      bxiLabel8.setVisible(bxiEnabled);
      bxiLabel9.setVisible(bxiEnabled);
      bxiLabel10.setVisible(bxiEnabled);
      bxiLabel11.setVisible(bxiEnabled);
      bxiLabel12.setVisible(bxiEnabled);

      plainLabel5.setVisible(!bxiEnabled);
      plainLabel6.setVisible(!bxiEnabled);
      plainLabel7.setVisible(!bxiEnabled);
      plainLabel8.setVisible(!bxiEnabled);

      // Box mode: each grid is set to null before it gets its box view.
      if (bxiEnabled) { // NOSONAR
        bindingCheckBox.setSelected(false);
        option2CheckBox.setSelected(false);
        option3CheckBox.setSelected(false);

        applying = true;

        try {
          sourceDataSet.deleteAllRows();
          boxDataSet.deleteAllRows();
          sourceTable.setDataSet(null);
          sourceTable.setDataSet(boxDataSet);
          resultDataSet.deleteAllRows();
          boxDataSet2.deleteAllRows();
          resultTable.setDataSet(null);
          resultTable.setDataSet(boxDataSet2);
        } finally {
          applying = false;
        }
      } else {
        // Plain mode: the same clearing, with the grids back on the plain sets.
        bindingCheckBox.setSelected(false);
        option2CheckBox.setSelected(false);
        option3CheckBox.setSelected(false);

        applying = true;

        try {
          sourceDataSet.deleteAllRows();
          boxDataSet.deleteAllRows();
          sourceTable.setDataSet(sourceDataSet);
          resultDataSet.deleteAllRows();
          boxDataSet2.deleteAllRows();
          resultTable.setDataSet(resultDataSet);
        } finally {
          applying = false;
        }
      }

      refreshButtonStates();
    }
  }

  /* -- DataSet Events -- */
  private class ResultBxiTdDataSetTdKeysValidateListener
      implements TdKeysValidateListener {
    /**
     * The box view's key cells resolve products through resultTdDataSet's validator, which writes
     * into this view's underlying set.
     */
    @Override
    public void validate(TdDataSet source, ReadWriteRow changedRow) { // NOPMD
      resultTdDataSet.getKeysValidateListener().validate(source, changedRow);
    }
  }

  /**
   * Column listener on the box result view for SAT_NUM and the spec quantity columns.
   */
  private class ResultBxiTdDataSetColumnChangeListener
      extends ColumnChangeAdapter {
    @Override
    public void changed(DataSet source, Column column, Variant oldValue) { // NOPMD
      if (applying) {
        return;
      }

      // A change of BOX or any QTY$ column updates the box totals.
      if (column.getColumnName().equals("BOX") || column.getColumnName().startsWith("QTY$")) {
        updateTotals();
      }
    }

    @Override
    public void validate(DataSet source, Column column, Variant newValue) { // NOPMD
      if (applying) {
        return;
      }

      // A new SAT_NUM replaces the line's spec quantities with the set unit's eigen string and
      // sets SAT_ID, EGN_STR and UNIT_QTY. An empty SAT_NUM leaves the line without a set unit.
      if (column.getColumnName().equals("SAT_NUM")) {
        source.setAssignedNull("SAT_ID");

        if (newValue.getString().length() == 0) {
          return;
        }

        Record satRecord = SatHelper.getBySatNumber(
            source.getString("SPEC_GRP_ID"), newValue.getString()
        );
        String egnString = satRecord.getField("EGN_STR").getString();

        SpecHelper.fillInEigenString(
            egnString, source, "QTY", true
        );

        source.setBigDecimal("SAT_ID", satRecord.getField("SAT_ID").getNumber());
        source.setString("EGN_STR", egnString);
        source.setBigDecimal("UNIT_QTY", source.getBigDecimal("QTY$SUM"));
      } else if (column.getColumnName().startsWith("QTY$")) {
        if (source.isNull("SAT_ID")) {
          return;
        }

        // Changing a spec quantity on a line with a set unit drops SAT_ID and SAT_NUM, which makes
        // it a free line. A change from 2 to 3 drops them; a change from 2 to 2.00 does not, since
        // compareTo finds them equal.
        if (newValue.isNull() != source.isNull(column.getColumnName()) || !newValue.isNull() &&
            newValue.getBigDecimal().compareTo(
            source.getBigDecimal(column.getColumnName())
        ) != 0) {
          source.setAssignedNull("SAT_ID");
          source.setAssignedNull("SAT_NUM");
        }
      }
    }
  }

  /**
   * Fills COLOR_CODE and the QTY spec columns of each box result row as it loads, ignoring color
   * lookup errors.
   */
  private class ResultBxiTdDataSetLoadRowListener
      implements LoadRowListener {
    @Override
    public void loadRow(int row, ReadWriteRow loadRowBuffer) { // NOPMD
      try {
        Record colorRecord = ColorHelper.getByColorId(
            loadRowBuffer.getBigDecimal("COLOR_ID")
        );

        loadRowBuffer.setString("COLOR_CODE", colorRecord.getField("COLOR_CODE").getString());
      } catch (Exception ex) { // NOPMD
        // Ignored
      }

      SpecHelper.fillInEigenString(
          loadRowBuffer.getString("EGN_STR"), loadRowBuffer,
          "QTY", true
      );
    }
  }

  /**
   * The box class code reuses the plain result's listener. That listener prices through
   * lookupColorRecord while this set is shown through boxDataSet2.
   */
  private class ResultBxiDataSetProdClsCodeColumnChangeListener
      extends ColumnChangeAdapter {
    @Override
    public void validate(DataSet source, Column column, Variant newValue) throws Exception { // NOPMD
      resultDataSet.getColumn("PROD_CLS_CODE").getColumnChangeListener().validate(
          source, column, newValue
      );
    }
  }

  /**
   * The box class code dialog is the plain result's class dialog.
   */
  private class ResultBxiDataSetProdClsCodeColumnCustomEditListener
      implements ColumnCustomEditListener {
    @Override
    public Variant customEdit(DataSet source, Column column) {
      return resultDataSet.getColumn("PROD_CLS_CODE").getColumnCustomEditListener().customEdit(
          source, column
      );
    }
  }
}
