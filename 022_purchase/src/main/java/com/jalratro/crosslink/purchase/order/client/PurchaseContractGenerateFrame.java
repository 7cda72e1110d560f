package com.jalratro.crosslink.purchase.order.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.swing.JDatePicker;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;

public class PurchaseContractGenerateFrame extends FunctionFrame {
  /**
   * Closes this frame through the internal frame closing event.
   */
  private class CloseAction extends AbstractAction {
    public CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);
      // At design time the class loader may not find the icon resource, so the icon is only loaded
      // at run time; the caption alone is used by the designer.
      if (!Beans.isDesignTime()) {
        putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader()
            .getResource("com/jalratro/workbench/resources/buttons/close.png")));
      }
      // Unlike the other actions, the tooltip is set here even at design time, outside the
      // design-time check.
      putValue("ShortDescription", DataModel.getDefault().getCaption("CLOSE"));
    }

    public void actionPerformed(ActionEvent e) {
      // 25550: internal frame closing event
      PurchaseContractGenerateFrame.this.fireInternalFrameEvent(25550);
    }
  }

  /**
   * Removes the current row of the vendor data set.
   */
  private class VenderDeleteButtonAction extends AbstractAction {
    public VenderDeleteButtonAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
      if (!Beans.isDesignTime()) {
        putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader()
            .getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
        putValue("ShortDescription", DataModel.getDefault().getCaption("DELETE_LINE"));
      }
    }

    public void actionPerformed(ActionEvent e) {
      // Deleting is refused while the wire worker is busy, so a row is never removed from under a
      // background load or generation that is still reading the data set.
      if (wireWorker.isIdle()) {
        if (venderDataSet.isOpen()) {
          // An empty data set can still hold an unposted new row; checking isEditingNewRow as well
          // lets that row be discarded instead of the click doing nothing.
          if (!venderDataSet.isEmpty() || venderDataSet.isEditingNewRow()) {
            venderDataSet.deleteRow();
          }

        }
      }
    }
  }

  /**
   * Empties the allocation result list.
   */
  private class ResultClearButtonAction extends AbstractAction {
    public ResultClearButtonAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
      if (!Beans.isDesignTime()) {
        putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader()
            .getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
        putValue("ShortDescription", DataModel.getDefault().getCaption("CLEAR_LINES"));
      }
    }

    /**
     * Clear acts on the box-item view when bxiMode is set, otherwise on the plain allocation set;
     * the two are kept apart, so clearing one never touches the other.
     */
    public void actionPerformed(ActionEvent e) {
      if (wireWorker.isIdle()) {

        // bxiMode is read at click time, not at construction, so switching mode between clicks
        // changes which data set a clear empties.
        DataSet ds = bxiMode ? allocTdDataSet : allocationSet;
        if (ds.isOpen()) {
          // Same guard as the vendor delete: deleteAllRows runs only when there is a posted row or
          // a new row being edited, and is skipped on a closed data set.
          if (!ds.isEmpty() || ds.isEditingNewRow()) {
            ds.deleteAllRows();
          }
        }
      }
    }
  }

  /**
   * The bundle is looked up by this class's package name plus ".Res", so a Res bundle must sit in
   * the same package or class loading fails when the class is first used.
   */
  private static ResourceBundle resourceBundle = java.util.ResourceBundle.getBundle(PurchaseContractGenerateFrame.class.
      getPackage().getName() + ".Res");

  private JSplitPane mainSplitPane;
  private JPanel optionPanel;
  private JPanel headerPanel;
  private JTabbedPane tabbedPane;
  private JPanel contractPanel;
  private JPanel demandPanel;
  private JPanel southCenterPanel;
  private JPanel contentPanel;
  private JSplitPane allocateSplitPane;
  private JPanel destinationPanel2;
  private JToolBar demandToolBar;
  private JPanel resultListPanel;
  private TableScrollPane resultScrollPane2;
  private JdbTable resultTable;
  private DataSetFilterPanel allocationFilterPanel;
  private JPanel resultBottomPanel;
  private JPanel conditionPanel;
  private JdbLabel boxTotalLabel2;
  private JLabel boxTotalLabel;
  private JdbLabel boxQtyTotalValue;
  private JLabel boxQtyTotalLabel;
  private JdbLabel qtyTotalValue;
  private JLabel resultQtyTotalLabel;
  private JPanel resultToolPanel;
  private JPanel boxTotalsPanel;
  private JPanel destinationBarPanel;
  private JLabel contractLabel;
  private JdbLabel contractNoLabel;
  private JButton generateButton;
  private JButton closeButton;
  private JCheckBox allocationFilterCheckBox;
  private JCheckBox spreadedCheckBox;
  private JToolBar optionToolBar;
  private JButton closeButton2;
  private JButton generateButton2;
  /**
   * Guard flags like clearing, allocating, deletingRow and reloading let listeners tell a change
   * made by the frame itself from one made by the user.
   */
  private boolean clearing = false;
  private JLabel modeLabel;
  private JRadioButton sdbModeRadio;
  private ButtonGroup modeButtonGroup;
  private JRadioButton docModeRadio;
  private JLabel groupLabel;
  private JdbComboBox pucTypeCombo;
  private JLabel statusLabel;
  private JdbComboBox bxiEnabledCombo;
  private JPanel lowerPanel;
  private JToolBar resultToolBar;
  private JPanel resultContentPanel;
  private DataSetFilterPanel filterPanel;
  private JPanel demandButtonPanel;
  private TableScrollPane demandScrollPane2;
  private JdbTable sourceTable;
  private JButton demandDeleteButton2;
  private JButton demandClearButton2;
  private JButton demandAllocateButton2;
  private JCheckBox autoCheck;
  private JCheckBox elGenerateCheckBox;
  private JLabel docTypeLabel;
  private JComboBox docTypeCombo;
  private JLabel businessTypeLabel;
  private JComboBox bizTypeCombo;
  private JLabel fromDateLabel;
  private JDatePicker fromDatePicker;
  private JLabel toDateLabel;
  private JDatePicker toDatePicker;
  private JPanel datePanel;
  private JPanel sourceRowCountPanel;
  private JLabel contractDateLabel;
  private JdbLabel sourceCountLabel;
  private JPanel purchaseTypePanel;
  private JSplitPane demandSplitPane;
  private JPanel destinationPanel;
  private JToolBar destinationToolBar;
  private JButton actionButton;
  private JButton destinationClearButton;
  private TableScrollPane destinationScrollPane;
  private JdbTable destinationTable;
  private JPanel deliveryPanel;
  private JToolBar demandToolBar2;
  private JButton demandDeleteButton;
  private JButton demandClearButton;
  private JButton demandAllocateButton;
  private JButton demandAllocateAllButton;
  private JCheckBox defaultVenderCheck;
  private JCheckBox demandSelectedOnlyCheckBox;
  private JCheckBox autoAllocateCheckBox;
  private TableScrollPane demandScrollPane;
  private JdbTable demandTable;
  private DataSetFilterPanel demandFilterPanel;
  private JPanel destinationBodyPanel;
  private JToolBar contractToolBar;
  private JButton contractNewButton;
  private JButton contractDeleteButton;
  private TableScrollPane resultScrollPane;
  private JdbTable venderTable;
  private JCheckBox autoActionCheck;
  private JCheckBox docTypeOptionCheck;
  private JButton resultRefreshButton;
  private JCheckBox autoSplitCheckBox;
  //------------------------------Variables and Constances
  private VisibleWireWorker wireWorker = new VisibleWireWorker();
  boolean active = true;
  private boolean canGenerate = true;
  private boolean bxiEnabled = true;
  private boolean autoCheckEnabled = false;
  private StorageDataSet configSet;
  private StorageDataSet businessTypeDataSet;
  private StorageDataSet booleanDataSet;
  private StorageDataSet demandSet;
  private StorageDataSet docTypeDataSet;
  private StorageDataSet colorDataSet;
  private StorageDataSet specDataSet;
  private StorageDataSet editionDataSet;
  private StorageDataSet satDataSet;
  private ConditionTree conditionTree = new ConditionTree();
  private RecordSet docTypeRecordSet;
  private Record pendingRecord;
  private StorageDataSet demandDetailSet;
  private StorageDataSet venderDataSet; //供应商数据集
  private Record contextRecord;

  private Record sourceRecord;
  private Record resultRecord;
  private StorageDataSet destinationDataSet;
  private StorageDataSet allocationSet;
  private TdDataSet demandDataSet;
  private TdDataSet demandTdDataSet;
  private TdDataSet destinationTdDataSet;
  private TdDataSet resultTdDataSet;

  private StorageDataSet bxiDemandSet;
  private TdDataSet bxiView;
  private StorageDataSet demandBxiDataSet;
  private TdDataSet demandBxiSet;
  private StorageDataSet destinationBxiDataSet;
  private TdDataSet allocateBoxDataSet;

  private StorageDataSet allocDataSet;
  private TdDataSet allocTdDataSet;

  private String rcvUnitCode;
  private String currencyCode;
  private boolean docBxiUnitFinFlag = false;
  private boolean docBxiUnitVendorFlag = false;
  private boolean changed = false;

  private boolean freeProductBxiEnabled = true;
  private boolean bulkProductBxiEnabled = true;

  private String filterText = "";
  private String assortedStockUnitUnbinding = null;

  private boolean allocating3 = false;
  private boolean allocating = false;
  private boolean allocating2 = false;
  private boolean dirty = false;
  private boolean deleteInProgress = false;
  private boolean autoAllocate = false;

  /**
   * -1 means no row is selected.
   */
  private int selectedRow = -1;
  private boolean deletingRow = false;
  private boolean reloading = false;
  private boolean bxiMode = false;
  private String statusMessage = "";
  /**
   * The owner id is read once from the default consumer's environment when the frame is built; a
   * later change to the environment is not seen by this frame.
   */
  private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
  /**
   * Remembers the container each tool bar belongs to, keyed by the tool bar itself.
   */
  private HashMap<JToolBar, Container> toolBarContainers = new HashMap<>();
  //inner object definitions
  private PucTypeControl pucTypeControl = new PucTypeControl();

  //Begin Actions
  private CloseAction closeAction = new CloseAction();
  /**
   * Actions are created as fields, after the data set fields above are declared, and each handler
   * reads those fields only when it fires, so it may be built before the data sets exist.
   */
  private GenerateAction generateAction = new GenerateAction();
  private SourceRefreshButtonAction sourceRefreshAction = new SourceRefreshButtonAction();
  private SourceSelectButtonAction sourceSelectAction = new SourceSelectButtonAction();
  private SourceSelectAllButtonAction sourceSelectAllAction = new SourceSelectAllButtonAction();

  private DemandDeleteButtonAction demandDeleteAction = new DemandDeleteButtonAction();
  private DemandClearButtonAction demandClearAction = new DemandClearButtonAction();
  private DemandAllocateButtonAction demandAllocateAction = new DemandAllocateButtonAction();
  private DemandAllocateAllButtonAction demandAllocateAllAction = new DemandAllocateAllButtonAction();
  private VenderNewButtonAction venderNewAction = new VenderNewButtonAction();
  private VenderDeleteButtonAction venderDeleteAction = new VenderDeleteButtonAction();
  private VenderClearButtonAction venderClearAction = new VenderClearButtonAction();
  private DestinationDeleteButtonAction destinationDeleteAction = new DestinationDeleteButtonAction();
  private DestinationClearButtonAction destinationClearAction = new DestinationClearButtonAction();
  private ResultDeleteButtonAction resultDeleteAction = new ResultDeleteButtonAction();
  private ResultClearButtonAction resultClearAction = new ResultClearButtonAction();

  private static int[] dataSetTypeMap;
}
