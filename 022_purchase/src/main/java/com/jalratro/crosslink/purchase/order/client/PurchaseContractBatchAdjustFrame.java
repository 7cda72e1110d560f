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

public class PurchaseContractBatchAdjustFrame extends FunctionFrame {

  private class CloseAction extends AbstractAction {
    public CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);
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

  private static ResourceBundle bundle =
    ResourceBundle.getBundle(PurchaseContractBatchAdjustFrame.class.
                             getPackage().getName() + ".Res");

  private JSplitPane mainSplitPane;
  private JTabbedPane tabbedPane;
  private JPanel bottomPanel2;
  private JPanel bottomWestPanel;
  private JPanel bottomCenterPanel;
  private JPanel filterHostPanel;
  private JPanel buttonPanel3;
  private JPanel headerPanel;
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
  private JdbLabel colorLabel;
  private JPanel detailPanel;
  private JToolBar resultToolBar;
  private JPanel sourcePanel;
  private TableScrollPane resultScrollPane;
  private JdbTable resultTable;
  private DataSetFilterPanel checkItemFilterPanel;
  private JPanel buttonPanel2;
  private JPanel resultContentPanel;
  private JdbLabel bxiQtyLabel;
  private JLabel bxiQtyCaption;
  private JdbLabel bxiAmountLabel;
  private JLabel bxiAmountCaption;
  private JLabel clsLabel;
  private JdbLabel resultQtyValue;
  private JLabel unitCaption;
  private JdbLabel ownerLabel;
  private JLabel mfgLabel;
  private JdbLabel bxiVendorLabel;
  private JLabel resultRowCountLabel;
  private JdbLabel currencyLabel;
  private JButton applyButton;
  private JButton discardButton;
  private JButton refreshButton;
  private JCheckBox filterCheckBox;
  private JCheckBox autoBoxCheckBox;
  private JToolBar sourceToolBar;
  private JButton closeToolButton;
  private JButton clearButton;

  private boolean suppressEvents = false;

  private JPanel resultHeaderPanel;
  private JToolBar resultHeaderToolBar;
  private DataSetFilterPanel filterPanel;
  private JPanel resultFilterHostPanel;
  private TableScrollPane sourceScrollPane;
  private JdbTable sourceTable;
  private JButton newButton;
  private JButton deleteButton;
  private JButton resultClearButton;

  private JCheckBox boxCheckBox;
  private JCheckBox qtyCheckBox;
  private JCheckBox bxiSubCheckBox2;
  private JCheckBox autoActionCheckBox;
  private JCheckBox bxiCheckBox;
  private JCheckBox autoCheckBox;
  private JPanel sourceButtonPanel;
  private JPanel sourceOptionPanel;
  private JPanel sourceCheckPanel;
  private JPanel prodClsPanel;

  private JLabel descLabel;
  private JPanel prodClsCodeFieldPanel;
  private JdbTextField codeField;
  private JdbButton actionButton;
  private JLabel colorCaptionLabel;

  private JPanel colorFieldPanel;
  private JdbComboBox colorCombo;
  private JdbButton colorButton;
  private JLabel editionLabel;
  private JdbComboBox bxiCombo;
  private JButton replaceButton;
  private JPanel optionPanel;
  private JPanel sourceRowCountPanel;
  private JPanel replacePanel;

  private VisibleWireWorker wireWorker = new VisibleWireWorker();
  boolean initialOpenPending = true;

  private boolean privileged = true;

  private StorageDataSet businessTypeDataSet;
  private StorageDataSet booleanCodeDataSet;
  private StorageDataSet colorDataSet;
  private StorageDataSet colorCodeDataSet;
  private StorageDataSet boxDataSet;
  private StorageDataSet specDataSet;
  private StorageDataSet editionDataSet;

  private ConditionTree conditions = new ConditionTree();

  private StorageDataSet sourceDataSet;
  private TdDataSet spreadDataSet;
  private StorageDataSet adjustDataSet;
  private TdDataSet adjustTdDataSet;
  private StorageDataSet resultDataSet;
  private TdDataSet resultBxiTdDataSet;
  private StorageDataSet bxiResultDataSet;
  private TdDataSet bxiResultTdDataSet;

  private Record contractRecord = null;
  private Record selectedProduct = null;
  private Record productRecord = null;
  private String billType = null;
  private boolean allowMissingPrice = false;
  private BigDecimal defaultTaxRate;

  private Record selectedOrder = null;

  private boolean busy = false;
  private boolean loaded = false;
  private boolean autoRefresh = true;

  private String assortedUnbinding = null;

  private String editingColumn = null;
  private Record cachedRecord = null;
  private Record productClassRecord = null;
  private Record colorRecord = null;

  private StorageDataSet prodClsDataSet;
  private BigDecimal lastBox = null;
  private BigDecimal lastQty = null;
  private BigDecimal lastVal = null;
  private String lastPscType = null;
  private String lastProdCode = null;
  private BigDecimal lastPrice = null;

  private PriceValue cachedPrice = null;
  private BigDecimal cachedRate = null;
  private PriceValue currentPrice = null;
  private HashMap<JToolBar, Container> toolBarParents = new HashMap<JToolBar, Container>();

  private HashMap<String, RecordSet[]> contractCache =
    new HashMap<String, RecordSet[]>();

  private boolean bxiUnitVisible = false;

  private BigDecimal ownerId =
      (BigDecimal)
      Consumer.getDefaultConsumer().
      getEnv("OWNER_ID")
      ;

  private int defaultDaysInFilter = -1;

  private CloseAction closeAction = new CloseAction();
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

  public PurchaseContractBatchAdjustFrame() {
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

    // The filter layout is saved and loaded under the class path plus the panel name, so each
    // filter panel of this frame keeps its own settings.
    filterPanel.loadConfig(sourceDataSet,
                           getClass().getName().replace('.', '/') + "#" +
                           filterPanel.getName());
    checkItemFilterPanel.loadConfig(resultDataSet,
                                    PurchaseContractBatchAdjustFrame.class.
                                    getName().
                                    replace('.', '/') + "#" +
                                    checkItemFilterPanel.getName());

    checkItemFilterPanel.addFilterListener(new DataSetFilterPanel.FilterListener() {
      public void filter(ReadRow condition) {
        // Refiltering only happens while the filter check box is on; otherwise filter changes
        // leave the result table as it is.
        if (filterCheckBox.isSelected()) {
          resultTable.getDataSet().refilter();
        }
      }
    });

    resultTable.addEditableChecker(new JdbTable.EditableChecker() {
      public boolean isEditable(int row, String columnName) {
        // PUC_NUM can only be typed on a row still being inserted; once a row exists its contract
        // number is fixed.
        if (columnName.equals("PUC_NUM") &&
            ! (resultTable.getDataSet().isEditingNewRow() )) {
          return false;
        }
        return true;
      }

    });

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
        // Validation is skipped while suppressEvents is set so rows added or changed by code are
        // not rejected midway.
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

      // Totals are not recomputed during suppressed updates; the code that sets suppressEvents
      // must refresh them itself.
      public void updated(DataSet dataSet) {
        if (suppressEvents) {
          return;
        }
        refreshTotals();
      }

    });

    addInternalFrameListener(new InternalFrameAdapter() {
      public void internalFrameOpened(InternalFrameEvent e) {
        // The loading below runs only on the first open of the frame.
        if (!initialOpenPending) {
          return;
        }

        wireWorker.attachDesktop(getTitle(), 3, bottomWestPanel,
                                 new Component[] {
                                 sourceToolBar, mainSplitPane});

        // Parameters and lookups are loaded and privileges checked on the worker thread; the hook
        // then applies the result on the UI side.
        wireWorker.setWorker(new WireWorker.Worker() {
          public Object work() throws Throwable {
            Object object = loadParametersAndLookups();
            checkPrivilege();
            return object;
          }
        });
        wireWorker.setHook(new WireWorker.Hook() {
          public void hook(Object resolved) {
            // Each callback clears all three so this setup cannot fire again on a later use of the
            // shared worker.
            wireWorker.setHook(null);
            wireWorker.setCorrector(null);
            wireWorker.setResumer(null);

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
                0);
            }

            // The frame closes itself when the user lacks the privilege or setup failed; event
            // 25550 is the same one the close action fires.
            if (!privileged || !done) {
              fireInternalFrameEvent(25550);
            }
            else {
              refreshButtonStates();
            }
          }
        });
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

      public void internalFrameClosing(InternalFrameEvent e) {
        // A closing event with no source is ignored, so it neither interrupts the worker nor
        // disposes the frame.
        if (e.getSource() == null) {
          return;
        }
        wireWorker.interrupt();
        dispose();
      }

      public void internalFrameClosed(InternalFrameEvent e) {
        // Dispose toolbars that were dragged out into their own windows
        for (JToolBar toolBar : toolBarParents.keySet()) {
          // A toolbar whose parent differs from the one recorded at construction has been moved
          // elsewhere, and its top-level window is disposed here.
          if (toolBar.getParent() != toolBarParents.get(toolBar)) {
            Container c = toolBar.getTopLevelAncestor();
            if (c instanceof Window) {
              ( (Window) c).dispose();
            }
          }
        }
      }

    });

    pack();
    // Each toolbar's parent is recorded after pack so the closed handler can tell which toolbars
    // were moved.
    ArrayList<Component> al = new ArrayList<Component>();
    ContainerHelper.listComponents(this.getContentPane(), al,
                                   JToolBar.class);
    for (Component c : al) {
      toolBarParents.put( (JToolBar) c, c.getParent());
    }
  }

  /**
   * Folds the current row of src into dest as a delta (new minus old), so dest accumulates only
   * the net change per key. With the box option on, the key is contract number, product class,
   * color, edition and EGN_STR and the delta is NEW_BOX minus BOX; otherwise the key is contract
   * number and product code and the deltas are on QTY and VAL.
   */
  private void mergeAdjustments(DataSet src, DataSet dest) {
    if( bxiCheckBox.isSelected() ) {
      DataRow row = new DataRow(src);
      DataRow adjRow = new DataRow(dest);

      if (src.getRowCount() > 0) {
        src.getDataRow(row);
        row.copyTo(adjRow);

        BigDecimal newBox = row.getBigDecimal("NEW_BOX");
        BigDecimal box = row.getBigDecimal("BOX");
        // A zero delta adds nothing, so no dest row is created or touched. NEW_BOX and BOX must
        // both be non-null here or subtract throws.
        if( newBox.subtract(box).compareTo(BigDecimal.ZERO)!=0 ) {
          DataRow mergeRow = new DataRow(
              dest, new String[] {"PUC_NUM", "PROD_CLS_ID", "COLOR_ID","EDITION", "EGN_STR"});
          mergeRow.setString("PUC_NUM", row.getString("PUC_NUM"));
          mergeRow.setBigDecimal("PROD_CLS_ID", row.getBigDecimal("PROD_CLS_ID"));
          mergeRow.setBigDecimal("COLOR_ID", row.getBigDecimal("COLOR_ID"));
          mergeRow.setString("EDITION", row.getString("EDITION"));
          mergeRow.setString("EGN_STR", row.getString("EGN_STR"));
          // Option 32 on locate finds the first match; if a row with the same key already exists
          // its BOX is increased instead of adding a duplicate. Example: two edits of +3 and -1 on
          // the same key leave one dest row with BOX 2.
          if (!dest.locate(mergeRow, 32)) {
            // BOX is cleared before addRow so the copied source BOX is not stored as the delta;
            // the real delta is set on the new current row just after.
            adjRow.setAssignedNull("BOX");
            dest.addRow(adjRow);
            try {
              dest.setBigDecimal("BOX", newBox.subtract(box));
            } catch(Exception e) {
            	JOptionPane.showMessageDialog(this, ExceptionFormat.format(e),
                        this.getTitle(),
                        0);
              // The same assignment is retried after the error dialog, so a failure from
              // validation on the first try surfaces to the caller on the second.
              dest.setBigDecimal("BOX", newBox.subtract(box));
            }
          } else {
            dest.setBigDecimal("BOX",
                               dest.getBigDecimal("BOX").add(newBox.subtract(box)));
          }

          // Leaves dest positioned on its last row after each merge.
          dest.last();

        }
      }
      // Both sets are posted even when src is empty or the delta is zero, so any pending edit in
      // either is committed.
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
        // Only the quantity delta decides whether to merge; a value change with an unchanged
        // quantity is dropped. NEW_QTY, QTY, NEW_VAL and VAL must be non-null.
        if( newQty.subtract(qty).compareTo(BigDecimal.ZERO)!=0 ) {
          DataRow mergeRow = new DataRow(
              dest, new String[] {"PUC_NUM", "PROD_CODE"});
          mergeRow.setString("PUC_NUM", row.getString("PUC_NUM"));
          mergeRow.setString("PROD_CODE", row.getString("PROD_CODE"));
          if (!dest.locate(mergeRow, 32)) {
            // QTY and VAL are cleared before addRow so the copied source amounts are not kept; the
            // deltas replace them on the new row.
            adjRow.setAssignedNull("QTY");
            adjRow.setAssignedNull("VAL");
            dest.addRow(adjRow);
            dest.setBigDecimal("QTY", newQty.subtract(qty));
            dest.setBigDecimal("VAL", newVal.subtract(val));
          } else {
            // An existing row for the same contract number and product code accumulates both
            // deltas. Example: QTY 10 to 12 and later 12 to 15 leave QTY +5 on one row.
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
   * Recomputes NEW_VAL as FNL_PRICE times NEW_QTY when either column changes. editingColumn guards
   * against re-entry from the change this method makes itself, and suppressEvents skips it during
   * bulk loads.
   */
  private void recalcNewValue(Column col) {
    if (editingColumn != null || suppressEvents) return;
    DataSet ds = col.getDataSet();
    // A null NEW_QTY clears NEW_VAL whatever column changed.
    if (ds.isNull("NEW_QTY")) {
      ds.setAssignedNull("NEW_VAL");
    }
    else {
      try {
        editingColumn = col.getColumnName();
        // Changes to other columns leave NEW_VAL as it is.
        if (editingColumn.equals("NEW_QTY") || editingColumn.equals("FNL_PRICE")) {
          if (ds.isNull("FNL_PRICE")) {
            ds.setAssignedNull("NEW_VAL");
          }
          else {
            // The product is taken through double, so the stored value can carry binary rounding
            // noise; for example 0.1 times 3 gives 0.30000000000000004 rather than 0.3.
            ds.setBigDecimal("NEW_VAL",
                     new BigDecimal(ds.getBigDecimal("FNL_PRICE").doubleValue()*
                                    ds.getBigDecimal("NEW_QTY").doubleValue()));
          }

        }
      }
      finally {
        // Always reset so a failed assignment does not block later recalculations.
        editingColumn = null;
      }
    }
  }

  /**
   * Same as recalcNewValue for QTY and VAL, except the row is posted afterwards, which commits the
   * edit and can fire the row's updating validation.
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
            // The product is taken through double, so VAL can carry binary rounding noise as with
            // NEW_VAL.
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

}
