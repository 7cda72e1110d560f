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

public class InternalContractBatchAdjustFrame extends FunctionFrame {
  private static ResourceBundle resourceBundle = ResourceBundle
      .getBundle(InternalContractBatchAdjustFrame.class.getPackage().getName()
          + ".Res");

  private JSplitPane mainSplitPane;

  private JTabbedPane itemTabs;

  private JPanel southPanel;

  private JPanel southWestPanel;

  private JPanel southCenterPanel;

  private JPanel mainPanel;

  private JPanel sourceSouthPanel;

  private JPanel resultPanel;

  private JdbLabel boxQtySumLabel;

  private JLabel bxiLabel4;

  private JLabel plainLabel4;

  private JdbLabel plainLabel3;

  private JLabel plainLabel2;

  private JdbLabel plainLabel1;

  private JLabel bxiLabel6;

  private JdbLabel boxValSumLabel;

  private JdbLabel bxiLabel3;

  private JLabel bxiLabel2;

  private JLabel sourceRowCountCaption;

  private JdbLabel sourceCountLabel;

  private JPanel itemPanel;

  private JToolBar resultToolBar;

  private JPanel resultListPanel;

  private TableScrollPane resultTableScroll;

  private JdbTable resultTable;

  private DataSetFilterPanel filterPanel;

  private JPanel resultSouthPanel;

  private JPanel resultRowCountPanel;

  private JdbLabel bxiLabel7;

  private JLabel bxiLabel8;

  private JdbLabel bxiLabel9;

  private JLabel bxiLabel10;

  private JLabel plainLabel8;

  private JdbLabel plainLabel7;

  private JLabel plainLabel6;

  private JdbLabel plainLabel5;

  private JLabel bxiLabel12;

  private JdbLabel bxiLabel11;

  private JLabel resultRowCountCaption;

  private JdbLabel resultCountLabel;

  private JButton resultNewButton;

  private JButton resultDeleteButton;

  private JButton resultClearButton;

  private JCheckBox resultShieldCheckBox;

  private JCheckBox option2CheckBox;

  private JToolBar mainToolBar;

  private JButton closeButton;

  private JButton executeButton;

  private boolean applying = false;

  private JPanel sourceToolBarNorthPanel;

  private JToolBar sourceToolBar;

  private DataSetFilterPanel filterPanel2;

  private JPanel sourceListPanel;

  private TableScrollPane sourceTableScroll;

  private JdbTable sourceTable;

  private JButton sourceRefreshButton;

  private JButton sourceApplyButton;

  private JButton sourceDiscardButton;

  private JCheckBox sourceReplaceCheckBox;

  private JCheckBox sourceEliminateCheckBox;

  private JCheckBox bindingCheckBox;

  private JCheckBox autoActionCheckBox;

  private JCheckBox bxiEnabledCheckBox;

  private JCheckBox option3CheckBox;

  private JPanel sourceToolBarPanel;

  private JPanel resultToolBarPanel;

  private JPanel resultTotalsPanel;

  private JPanel buttonPanel;

  private JLabel statusLabel;

  private JPanel prodClsCodePanel;

  private JdbTextField prodClsCodeField;

  private JdbButton prodClsCodeFindButton;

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

  private VisibleWireWorker wireWorker = new VisibleWireWorker();

  boolean firstOpen = true;

  private boolean privilegeGranted = true;

  private StorageDataSet businessTypeDataSet;

  private StorageDataSet auxStorageDataSet;

  private StorageDataSet colorCodeDataSet;

  private StorageDataSet colorDataSet;

  private StorageDataSet editionSelectDataSet;

  private StorageDataSet specDataSet;

  private StorageDataSet editionDataSet;

  private ConditionTree conditionTree = new ConditionTree();

  private StorageDataSet sourceDataSet;

  private TdDataSet batchTdDataSet;

  private StorageDataSet sourceDetailDataSet;

  private TdDataSet boxDataSet;

  private StorageDataSet resultDataSet;

  private TdDataSet resultTdDataSet;

  private StorageDataSet bxiResultDataSet;

  private TdDataSet boxDataSet2;

  private Record ibcRecord = null;

  private Record defaultRecord = null;

  private Record editingRecord = null;

  private String pendingKey = null;

  private boolean ignoreMissingPrice = false;

  private BigDecimal defaultTaxRate;

  private Record colorRecord2 = null;

  private boolean fixedUnitBinding = false;

  private boolean freeBxiOwnerBinding = false;

  private boolean freeProductBxiEnabled = true;

  private String assortedUnitUnbinding = null;

  private String currentColumnName = null;

  private Record pendingRecord = null;

  private Record productClassRecord = null;

  private Record colorRecord = null;

  private StorageDataSet searchDataSet;

  private String privilegeField;

  private String deliverWarehouseTypes;

  private String receiveWarehouseTypes;

  private BigDecimal[] priceValues = new BigDecimal[4];

  private BigDecimal lastDelivWarehId = null;

  private BigDecimal lastRcvWarehId = null;

  private BigDecimal lastProdClsId = null;

  private PriceValue currentPrice = null;

  private PriceValue retailPrice = null;

  private HashMap<JToolBar, Container> toolBarParents = new HashMap<JToolBar, Container>();

  private HashMap<String, RecordSet[]> ibcCache = new HashMap<String, RecordSet[]>();

  private boolean bxiUnitVisible = false;

  private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
      .getEnv("OWNER_ID");

  private int defaultDaysInFilter = -1;

  private CloseAction closeAction = new CloseAction();

  private ExecutAction executAction = new ExecutAction();

  private SourceRefreshButtonAction sourceRefreshButtonAction = new SourceRefreshButtonAction();

  private SourceApplyButtonAction sourceApplyButtonAction = new SourceApplyButtonAction();

  private SourceDiscardButtonAction sourceDiscardButtonAction = new SourceDiscardButtonAction();

  private SourceReplaceButtonAction sourceReplaceButtonAction = new SourceReplaceButtonAction();

  private ResulNewButtonAction resultNewButtonAction = new ResulNewButtonAction();

  private ResultDeleteButtonAction resultDeleteButtonAction = new ResultDeleteButtonAction();

  private ResultClearButtonAction resultClearButtonAction = new ResultClearButtonAction();

  public InternalContractBatchAdjustFrame() {
    try {
      initComponents();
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
    // The filter layout is stored under the class name with slashes plus "#" and the panel name.
    // Each filter panel of this frame therefore keeps its own saved configuration.
    filterPanel2.loadConfig(sourceDataSet,
        this.getClass().getName().replace('.', '/') + "#"
            + filterPanel2.getName());

    filterPanel.loadConfig(resultDataSet,
        (InternalContractBatchAdjustFrame.class).getName().replace('.', '/')
            + "#" + filterPanel.getName());

    filterPanel
        .addFilterListener(new DataSetFilterPanel.FilterListener() {
          public void filter(ReadRow entry) {
            // The result table is refiltered only while resultShieldCheckBox is selected.
            // Otherwise a filter change leaves the visible rows as they are.
            if (resultShieldCheckBox.isSelected()) {
              resultTable.getDataSet().refilter();
            }
          }
        });

    resultTable
        .addEditableChecker(new JdbTable.EditableChecker() {
          public boolean isEditable(int rowIndex, String columnName) {
            // IBC_NUM is part of the key used to match rows in copyRowDelta. It can be typed only
            // on a row still being inserted, so an existing row never changes which destination
            // row it maps to.
            if (columnName.equals("IBC_NUM")
                && !resultTable.getDataSet().isEditingNewRow())
              return false;
            return true;
          }
        });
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
        // While applying is set, rows are written in bulk and validateRow is skipped for them. It
        // runs only for edits made one at a time.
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
    // Totals follow boxDataSet2 as rows are added, deleted or updated. Updates made while applying
    // do not recalculate them.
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
        // Lookup loading and the privilege check run once per frame. Later open events return
        // here.
        if (!firstOpen)
          return;

        // The worker shows its progress in southWestPanel and blocks the toolbar and split pane
        // while it runs.
        wireWorker.attachDesktop(getTitle(), 3,
            southWestPanel,
                new Component[] { mainToolBar, mainSplitPane });

        wireWorker
            .setWorker(new WireWorker.Worker() {
              public Object work() throws Throwable {
                // This runs on the worker, not the event thread. The lookup data it returns is
                // applied to the UI later in the hook.
                Object param = loadLookupData();
                checkPrivilege();
                return param;
              }
            });

        wireWorker
            .setHook(new WireWorker.Hook() {
              public void hook(Object param) {
                // Hook, corrector and resumer are cleared first, so a later start of the same
                // worker does not rerun this first-open handling.
                wireWorker.setHook(null);
                wireWorker.setCorrector(null);
                wireWorker.setResumer(null);

                firstOpen = false;

                boolean ok = true;

                try {
                  applyLookupData(param);
                  // The initializer is set before initializeFilter so the source filter starts
                  // with the default document dates.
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
                          .format(ex), getTitle(), 0);
                }

                // Missing privilege or a failure while applying lookup data closes the frame.
                // refreshButtonStates is then never reached.
                if (!privilegeGranted || !ok) {
                  fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
                  return;
                }

                refreshButtonStates();
              }
            });

        wireWorker
            .setCorrector(new WireWorker.Corrector() {
              public void correct(Throwable thrown) {
                // A failed or cancelled initial load also closes the frame, because it cannot work
                // without its lookup data.
                wireWorker.setHook(null);
                wireWorker.setCorrector(null);
                wireWorker.setResumer(null);

                fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
              }
            });

        wireWorker
            .setResumer(new WireWorker.Resumer() {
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
        // Closing events without a source are ignored. Only a real close stops the background
        // worker and disposes the frame.
        if (e.getSource() == null)
          return;
        wireWorker.interrupt();
        dispose();
      }

      @Override
      public void internalFrameClosed(InternalFrameEvent e) {
        // A toolbar whose parent is no longer the container recorded at construction has been
        // floated into its own window. That window is not owned by the frame, so it is disposed
        // here or it would stay open.
        for (JToolBar toolBar : toolBarParents.keySet())
          if (toolBar.getParent() != toolBarParents.get(toolBar)) {
            Container topLevel = toolBar.getTopLevelAncestor();
            if (topLevel instanceof Window)
              ((Window) topLevel).dispose();
          }
      }
    });

    pack();

    // Toolbar parents are recorded after pack(), while every toolbar is still docked.
    // internalFrameClosed compares against these recorded parents to detect floating toolbars.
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
    // With bxiEnabledCheckBox selected, deltas are taken in boxes (NEW_BOX - BOX). Otherwise they
    // are taken in quantity and value (NEW_QTY - QTY, NEW_VAL - VAL).
    if (bxiEnabledCheckBox.isSelected()) {
      DataRow newDataRow = new DataRow(srcDataSet);
      DataRow delDataRow = new DataRow(destDataSet);
      // An empty source leaves the destination untouched, but both data sets are still posted.
      if (srcDataSet.getRowCount() > 0) {
        srcDataSet.getDataRow(newDataRow);
        newDataRow.copyTo(delDataRow);
        BigDecimal newQty = newDataRow.getBigDecimal("NEW_BOX");
        BigDecimal qty = newDataRow.getBigDecimal("BOX");
        // A zero delta adds nothing. No destination row is created for a source row whose count
        // did not change.
        if (newQty.subtract(qty).compareTo(BigDecimal.ZERO) != 0) {
          // A destination row is identified by IBC_NUM, product class, color, edition and EGN_STR
          // together. Source rows sharing all five accumulate into one row.
          DataRow findDataRow = new DataRow(destDataSet, new String[] {
                                            "IBC_NUM", "PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR" });
          findDataRow.setString("IBC_NUM", newDataRow.getString("IBC_NUM"));
          findDataRow.setBigDecimal("PROD_CLS_ID",
              newDataRow.getBigDecimal("PROD_CLS_ID"));
          findDataRow.setBigDecimal("COLOR_ID",
              newDataRow.getBigDecimal("COLOR_ID"));
          findDataRow.setString("EDITION", newDataRow.getString("EDITION"));
          findDataRow.setString("EGN_STR", newDataRow.getString("EGN_STR"));
          if(!destDataSet.locate(findDataRow, 32)){
              // BOX is cleared before addRow so the new row does not carry over the source BOX.
              // The delta is then written as its first value. Example: NEW_BOX 5, BOX 3 gives a
              // new row with BOX 2.
              delDataRow.setAssignedNull("BOX");
              destDataSet.addRow(delDataRow);
              try {
                destDataSet.setBigDecimal("BOX", newQty.subtract(qty));
              }
              catch (Exception ex1) {
                JOptionPane.showMessageDialog(this,ExceptionFormat.format(ex1),getTitle(), 0);
                destDataSet.setBigDecimal("BOX", newQty.subtract(qty));
              }
            }
            else {
              // For a matching row the delta is added to what is there. Example: existing BOX 4,
              // NEW_BOX 5, BOX 3 gives 4 + 2 = 6.
              destDataSet.setBigDecimal("BOX", destDataSet.getBigDecimal("BOX").add(newQty.subtract(qty)));

            }
            // The cursor is moved to the last destination row after each change.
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
        BigDecimal newQty = newDataRow.getBigDecimal("NEW_QTY");
        BigDecimal qty = newDataRow.getBigDecimal("QTY");
        BigDecimal newVal = newDataRow.getBigDecimal("NEW_VAL");
        BigDecimal val = newDataRow.getBigDecimal("VAL");
        if (newQty.subtract(qty).compareTo(BigDecimal.ZERO) != 0) {
          // Without box mode a destination row is matched on IBC_NUM and PROD_CODE only.
          DataRow findDataRow = new DataRow(destDataSet, new String[] {
                                            "IBC_NUM", "PROD_CODE" });
          findDataRow.setString("IBC_NUM", newDataRow.getString("IBC_NUM"));
          findDataRow.setString("PROD_CODE", newDataRow.getString("PROD_CODE"));
          if(!destDataSet.locate(findDataRow, 32)){
              // QTY and VAL are cleared before adding, so the new row holds only the deltas.
              // Example: NEW_QTY 10, QTY 7, NEW_VAL 100, VAL 70 gives QTY 3 and VAL 30.
              delDataRow.setAssignedNull("QTY");
              delDataRow.setAssignedNull("VAL");
              destDataSet.addRow(delDataRow);
              destDataSet.setBigDecimal("QTY", newQty.subtract(qty));
              destDataSet.setBigDecimal("VAL", newVal.subtract(val));
            }
            else {
              // Matching rows accumulate both deltas. Example: an existing QTY 2 and VAL 20 plus
              // the deltas above become QTY 5 and VAL 50.
              destDataSet.setBigDecimal("QTY", destDataSet.getBigDecimal("QTY").add(newQty.subtract(qty)));
              destDataSet.setBigDecimal("VAL", destDataSet.getBigDecimal("VAL").add(newVal.subtract(val)));
            }
            destDataSet.last();
        }
      }
      srcDataSet.post();
      destDataSet.post();
    }
  }

  private void recalcNewValue(Column recalcColumn) {

    // currentColumnName guards against re-entry. Setting NEW_VAL fires column change handling
    // again, and that nested call returns here at once. Nothing is recalculated while applying.
    if (currentColumnName != null || applying)
      return;

    DataSet dataSet = recalcColumn.getDataSet();

    // An empty NEW_QTY empties NEW_VAL, whatever column changed.
    if (dataSet.isNull("NEW_QTY")) {
      dataSet.setAssignedNull("NEW_VAL");
      return;
    }

    try {
      currentColumnName = recalcColumn.getColumnName();

      // Only changes to NEW_QTY or FNL_PRICE recompute NEW_VAL. Example: FNL_PRICE 12.5 and
      // NEW_QTY 4 give NEW_VAL 50.
      if (currentColumnName.equals("NEW_QTY")
          || currentColumnName.equals("FNL_PRICE")) {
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
      // Reset in finally so an exception while setting the value cannot leave recalculation
      // blocked for good.
      currentColumnName = null;
    }
  }

  /**
   * Same rule as recalcNewValue but for QTY and VAL. Example: FNL_PRICE 3 and QTY 7 give VAL 21.
   * Unlike recalcNewValue, the row is posted after the change.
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
      dataSet.post();
    }
    finally {
      // Reset in finally so a failed post does not leave later recalculations suppressed.
      currentColumnName = null;
    }
  }

  private class CloseAction extends AbstractAction {
    public CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);
      // The icon is loaded only at run time, so a visual designer can build the action without the
      // resource.
      if (!Beans.isDesignTime())
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/close.png")));

      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLOSE"));
    }

    public void actionPerformed(ActionEvent e) {
      // Closing goes through the same closing event as the window controls, so the worker is
      // interrupted and the frame disposed in one place.
      fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
    }
  }
}
