/*
 * Allocates the goods received under a receive plan to open requirements, either per product
 * quantity or per box line keyed by product class, color, edition and EGN_STR, as chosen by the
 * header's BXI_ENABLED flag. On first open a worker loads lookup data, permissions and the plan
 * list. Picking a plan loads it through the ReceivePlan stub, Preprocess fetches requirements into
 * index1, and the allocate actions fill the destination and result grids from that index. Many
 * fields name the same object, and all listeners share the suppressEvents guard and the dirty
 * flag. updateControls rebinds the three grids and enables actions after each change, and Save
 * sends delta record sets and merges the returned keys.
 */
package com.jalratro.crosslink.logistics.receiving.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbCheckBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.ProductBxiInputListener;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputListener;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Index;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.event.InternalFrameEvent;
import com.borland.dbswing.ProcessingDialog;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataChangeAdapter;
import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowFilterResponse;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.TdArrangeType;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.borland.jb.util.ObjectHolder;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.logistics.box.intf.Box;
import com.jalratro.crosslink.logistics.receiving.intf.ReceivePlan;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.ResourceLocater;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.device.DataCollectorFactory;
import com.jalratro.workbench.document.client.SysHierarchyUnitSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.util.FormattedData;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JInternalFrame;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;

/**
 * jbInit assigns several objects to more than one field in chained assignments, so rcpBxiTdDataSet
 * and allocTdDataSet, dtlAllocDataSet and allocQtyDataSet, or rcpDtlAllocDataSet, allocDataSet2
 * and resultDataSet are the same data set under different names. A change made through one name is
 * visible through every other name. The same holds for receiveTable and jdbTable1,
 * destinationTable, dtlAllocTable and jdbTable3, and resultTable, allocTable and jdbTable2.
 */
public class ReceivingAllocateFrame extends FunctionFrame {
  private JToolBar mainToolBar;
  private JButton closeButton;
  private JButton lookupButton;

  private JButton saveButton;
  private JButton allocateButton;

  private JButton allocateAllButton;
  private JButton cancelButton2;
  private JButton mainButton5;
  private JButton cancelButton;

  private JButton newButton;

  private JButton removeButton;

  private JButton preprocessButton;
  private JButton mainButton7;
  private JButton generateButton;
  private JLabel grnProgressLabel;
  /**
   * Filled by loadResult with CodeValue items for the GRN_PROG codes PG, CN and RD, with CN
   * preselected when present. GenerateAction sends the selected code only while the GRN check box
   * is selected; otherwise it sends null.
   */
  private JComboBox progressCombo;

  /**
   * Same combo as rcpNumCombo, receivePlanCombo and comboBox2. Entry 0 is the empty string that
   * stands for a new, unsaved plan, and the later entries are plan numbers. Remove, Preprocess and
   * Generate therefore require an index above 0.
   */
  private JComboBox planNumCombo;

  private JPanel rcpLookupPanel;

  private JLabel rcpNumLabel;

  private JComboBox rcpNumCombo;

  private JComboBox receivePlanCombo;

  /**
   * Same check box as generateGrnCheckBox. loadResult selects it after reference data has loaded,
   * and its item listener then enables the progress combo and the PUO and SRC options.
   */
  private JCheckBox optionCheckBox;
  private JPanel panel1;
  private JLabel label1;
  private JComboBox comboBox2;
  private JButton perspectiveButton;
  private JPopupMenu perspectivePopupMenu;
  private JMenuItem allocatingMenuItem;

  private JMenuItem resultMenuItem;

  private JPanel rcpLookupFillerPanel;
  private JMenuItem menuItem2;
  private JPanel panel2;
  private JSplitPane mainSplitPane;
  private JPanel headerPanel;

  private JLabel warehNumLabel;

  private JPanel warehNumPanel;
  private JLabel label3;
  private JPanel panel4;
  private JdbTextField warehNumField;

  private JdbButton warehNumButton;

  private JLabel warehNameLabel;

  private JdbTextField warehNameField;

  private JLabel headerLabel;
  private JdbButton button1;
  private JLabel label4;
  private JdbTextField textField2;
  private JLabel delivUnitNumLabel;
  private JPanel delivUnitNumPanel;
  private JdbTextField delivUnitNumField;

  private JdbButton delivUnitNumButton;
  private JdbButton button2;
  private JLabel delivUnitNameLabel;
  private JdbTextField delivUnitNameField;
  private JdbTextField delivWarehNameField;

  private JLabel delivWarehNameLabel;

  private JdbButton delivWarehNumButton;
  private JLabel infoLabel;
  private JdbButton button3;
  private JdbTextField delivWarehField;

  private JPanel delivWarehNumPanel;
  private JPanel panel3;
  private JLabel delivWarehNumLabel;
  private JdbCheckBox bxiEnabledCheckBox;

  private JCheckBox generateGrnCheckBox;
  private JCheckBox checkBox2;
  private JTabbedPane mainTabbedPane;

  private JSplitPane allocatingSplitPane;
  private JSplitPane splitPane;

  /**
   * Same check box as receiveSpreadedCheckBox, receiveTdCheckBox and checkBox4. reloadAllocations
   * therefore matches requirements by class, color and edition exactly when the receive grid shows
   * the spread view, and by PROD_ID when it shows the flat one.
   */
  private JCheckBox matchByClassCheckBox;

  private JButton receiveQtyButton;

  private JCheckBox extraCheckBox;

  private JCheckBox receiveTdCheckBox;
  private JPanel contentPanel;

  private JPanel footerFillerPanel;

  private JPanel planPanel;
  private JPanel panel8;
  private JPanel panel9;
  private JToolBar detailToolBar;

  private JButton receiveNewButton;

  private JButton receiveBatchButton;

  private JButton receiveDeleteButton;

  private JButton receiveClearButton;

  private JButton receiveAllocateButton;

  private JButton receiveAllocateAllButton;

  private JButton receiveImportFromDcButton;
  private JButton button4;
  private JButton button5;
  private JButton button6;
  private JButton button7;
  private JButton button8;
  private JButton button9;
  private JButton button10;
  private JCheckBox assisInputCheckBox;

  private JCheckBox receiveSpreadedCheckBox;

  private JCheckBox receiveFooterCheckBox;
  private JCheckBox checkBox4;
  private JCheckBox checkBox5;
  private TableScrollPane receiveScrollPane;
  private JdbTable receiveTable;

  private JLabel detailLabel;
  private JPanel assisInputPanel;
  /**
   * The card layout of assisInputPanel. Cards are named after the panels' own names, and the
   * BXI_ENABLED flag decides whether the product card or the box card is shown.
   */
  private CardLayout cardLayout;
  private ProductInputPanel productInputPanel;
  private ProductBxiInputPanel productBxiInputPanel;

  private JPanel receiveSouthPanel;

  private JLabel totalRcvQtyCaptionLabel;

  private JdbLabel totalRcvQtyLabel;

  private JLabel totalAllocQtyCaptionLabel;

  private JdbLabel totalAllocQtyLabel;

  private JdbLabel totalReceiveLabel;

  private JdbLabel totalAllocateLabel;

  private JLabel receiveCountLabel;
  private JPanel panel11;
  private JLabel label9;
  private JdbLabel label10;
  private JLabel countLabel;
  private JdbLabel label12;
  private JPanel footerPanel;

  private JLabel lineCountCaptionLabel;

  private JLabel lineCountLabel;
  private JLabel label13;
  private JLabel label14;
  private JPanel destinationPanel;
  private JToolBar destinationToolBar;

  private JButton destinationButton;

  private JButton dtlAllocDeleteButton;

  private JButton dtlAllocClearButton;

  private JCheckBox destinationSpreadedCheckBox;
  private JButton button11;
  private JButton button12;
  /**
   * Same check box as destinationSpreadedCheckBox and xxButton. It decides between the flat and
   * spread destination views, and it decides how a deleted receive line is matched against result
   * rows.
   */
  private JCheckBox allocateCheckBox;
  private JCheckBox pucCheckBox;
  private JCheckBox puoCheckBox;
  private JCheckBox srcCheckBox;

  private JdbTable dtlAllocTable;
  private JPanel destinationTablePanel;
  private TableScrollPane destinationScrollPane;
  private JdbTable destinationTable;

  private JPanel resultPanel;

  private JToolBar resultToolBar;

  private JButton resultDeleteButton;

  private JButton resultClearButton;

  private JCheckBox resultShieldCheckBox;

  private JCheckBox resultSpreadedCheckBox;

  private JPanel resultListPanel;

  private JCheckBox resultTdCheckBox;
  private JPanel allocPanel;
  private JToolBar filterToolBar;
  private JButton button13;
  private JButton button14;
  /**
   * Same check box as resultShieldCheckBox and filterButton. Deleting listeners click it off
   * before they locate rows, so that locate searches every result row instead of only the rows the
   * shield lets through.
   */
  private JCheckBox filterCheckBox;
  private JCheckBox checkBox11;
  private JPanel panel16;
  private TableScrollPane resultScrollPane;

  private JdbTable resultTable;

  private DataSetFilterPanel resultShieldPanel;

  private JPanel resultBottomPanel;

  private JPanel resultBottomFillerPanel;

  private JPanel rowCountPanel;

  private JLabel rowCountCaptionLabel;

  private JLabel rowCountLabel;
  private JdbTable allocTable;

  private JLabel resultCountLabel;
  private DataSetFilterPanel filterPanel;
  private JPanel panel10;
  private JPanel panel18;
  private JPanel panel19;
  private JLabel label15;
  private JLabel label16;
  /**
   * One-row header of the plan: warehouse, delivery unit, delivery warehouse and the BXI_ENABLED
   * mode flag. Save always sends this row as the first delta record set.
   */
  private StorageDataSet masterDataSet;
  /**
   * Product lines of the quantity mode. RCV_QTY is entered by the user, while ALLOC_QTY is
   * maintained by the allocation code and listeners as the running total of the line's result
   * rows.
   */
  private StorageDataSet rcpDtlDataSet;
  /**
   * Spread view over rcpDtlDataSet. It is attached only while the receive spread check box is
   * selected; otherwise its source is null. loadResult sets its key and value columns.
   */
  private TdDataSet rcpDtlTdDataSet;

  /**
   * Same object as boxStorageDataSet. It holds the box lines of the BXI mode, and rcpBxiTdDataSet
   * shows them.
   */
  private StorageDataSet rcpBxiDataSet;

  /**
   * Same object as allocTdDataSet. It is the spread view over rcpBxiDataSet, and updateControls
   * binds it to the receive grid whenever BXI_ENABLED is true. Save sends it as the fourth delta
   * record set.
   */
  private TdDataSet rcpBxiTdDataSet;

  /**
   * Same object as allocQtyDataSet. reloadAllocations rebuilds these candidate requirement rows of
   * the quantity mode for the current receive line, and its row filter hides rows without a
   * positive QTY.
   */
  private StorageDataSet dtlAllocDataSet;

  /**
   * Same object as allocQtyTdDataSet. It is the spread view over the destination rows and gets a
   * source only while the destination spread check box is selected.
   */
  private TdDataSet dtlAllocTdDataSet;

  /**
   * Same object as allocQtyDataSet2 and allocBoxDataSet. It holds the candidate requirement rows
   * of the box mode, and its row filter hides rows whose BOX is not positive.
   */
  private StorageDataSet bxiAllocDataSet;

  /**
   * Same object as srcDocTdDataSet and allocBoxTdDataSet. It is the view over bxiAllocDataSet that
   * the destination grid shows in box mode, and its ALLOC_BOX edits create result allocations.
   */
  private TdDataSet bxiAllocTdDataSet;

  /**
   * Same object as allocDataSet2 and resultDataSet. It holds the quantity allocations, one row per
   * source document and PROD_ID, with QTY allocated. The data set itself is not editable and
   * refuses inserts, so only the allocation code changes it, enabling inserts around each change.
   */
  private StorageDataSet rcpDtlAllocDataSet;

  /**
   * Same object as allocView. It is the spread view of the quantity allocations, attached to
   * allocDataSet2 only while the result spread check box is selected.
   */
  private TdDataSet rcpDtlAllocTdDataSet;

  /**
   * Same object as allocDataSet. It stores the box allocations, one row per source document and
   * class, color, edition and EGN_STR, with BOX allocated. New rows are inserted here and then
   * edited through allocTdDataSet2.
   */
  private StorageDataSet rcpBxiAllocDataSet;

  /**
   * Same object as resultBoxTdDataSet and allocTdDataSet2. It is the view over rcpBxiAllocDataSet
   * that the result grid shows in box mode. Save sends it as the fifth delta record set.
   */
  private TdDataSet rcpBxiAllocTdDataSet;
  private StorageDataSet boxStorageDataSet;
  private TdDataSet allocTdDataSet;

  private TdDataSet srcDocTdDataSet;
  private StorageDataSet allocQtyDataSet;

  private StorageDataSet allocQtyDataSet2;
  private TdDataSet allocQtyTdDataSet;
  private StorageDataSet allocBoxDataSet;
  private TdDataSet allocBoxTdDataSet;

  private StorageDataSet resultDataSet;
  private StorageDataSet allocDataSet2;
  private TdDataSet allocView;

  private StorageDataSet workDataSet;

  private StorageDataSet resultBoxDataSet;

  private TdDataSet resultBoxTdDataSet;
  private StorageDataSet allocDataSet;
  private TdDataSet allocTdDataSet2;

  /**
   * The opened handler loads reference data only while this is true, and its hook clears it, so
   * reopening or reactivating the frame does not reload.
   */
  private boolean firstOpen = true;
  /**
   * Pick-list source for the COLOR_CODE and COLOR_NAME columns of every data set. loadResult fills
   * it from the second reference record set.
   */
  private StorageDataSet colorLookupDataSet;

  /**
   * Same object as secondaryLookupDataSet. It is the pick-list source for the SPEC_CODE, SPEC_NUM
   * and SPEC_NAME columns, filled from the third reference record set.
   */
  private StorageDataSet specLookupDataSet;

  /**
   * Same object as tertiaryLookupDataSet. It maps EDITION codes to EDITION_DESC through the CODE
   * and DESCRIPTION columns, filled from the EDITION system codes.
   */
  private StorageDataSet editionLookupDataSet;

  private StorageDataSet secondaryLookupDataSet;

  private StorageDataSet tertiaryLookupDataSet;
  private StorageDataSet dataSet7;
  private StorageDataSet dataSet8;
  /**
   * Receives the GRN_PROG code set in loadResult, the same records that also feed the progress
   * combo.
   */
  private StorageDataSet auxLookupDataSet;

  /**
   * Same object as extraLookupDataSet. It maps SRC_DOC_TYPE to SRC_DOC_TYPE_DESC through the
   * DOC_TYPE system codes loaded in loadResult.
   */
  private StorageDataSet srcDocTypeLookupDataSet;

  private StorageDataSet extraLookupDataSet;

  /**
   * Set by checkPermission inside the opening worker. When it is false, the opening hook fires the
   * frame event 25550 instead of enabling the controls.
   */
  private boolean allocatePermitted = false;

  /**
   * True while the header, lines or allocations hold changes that have not been saved. Save and
   * Cancel are enabled only while it is set, New, Refresh and the plan combo only while it is
   * clear, and closing the frame asks before discarding.
   */
  private boolean dirty = false;

  /**
   * Reentrancy guard shared by every listener in the frame. Code that changes several data sets
   * sets it first and clears it in a finally block, so the listeners do not react to changes they
   * caused themselves, which would recurse or double-count allocations.
   */
  private boolean suppressEvents = false;

  /**
   * The unit picked in the warehouse dialog. The WAREH_NUM change listener uses it instead of a
   * server lookup when its UNIT_NUM equals the typed value, and it clears the field after use.
   */
  private Record warehRecord = null;

  /**
   * Handoff from the delivery-unit dialog to the DELIV_UNIT_NUM change listener, following the
   * same pattern as warehRecord.
   */
  private Record delivUnitRecord = null;

  /**
   * The requirement records that the last Preprocess returned; requirementIndex is built over
   * them.
   */
  private RecordSet requirementRecordSet;

  /**
   * Same object as index1. The allocation methods read candidate records from it. It is null until
   * the first Preprocess succeeds.
   */
  private Index requirementIndex;

  /**
   * Handoff from the delivery-warehouse dialog to the DELIV_WAREH_NUM change listener.
   */
  private Record warehouseRecord = null;

  /**
   * True from a successful Preprocess until the header, lines or box lines change, or a plan is
   * loaded. While it is set, the allocate actions are enabled and moving in the receive grid
   * reloads the candidates; while it is clear, updateControls empties the destination grid.
   */
  private boolean allocateAllMode = false;
  private StorageDataSet dataSet10;

  private boolean flag1 = true;
  private boolean flag2 = false;
  private boolean flag3 = false;
  private boolean flag4 = false;
  private boolean flag5 = false;

  private RecordSet recordSet1;
  private Index index1;

  private String currentKey = null;

  private Record lookupRecord = null;
  private Record currentRecord = null;
  private Record record1 = null;
  /**
   * Product record passed from a product dialog, the batch action, the assist input panel or the
   * spread keys listener to the PROD_CODE change listener. That listener then fills the line from
   * the record without a server lookup, and clears the field afterwards.
   */
  private Record prodRecord = null;
  /**
   * Product-class record passed from the class dialog or the box input panel to the PROD_CLS_CODE
   * change listener; the listener clears it in a finally block.
   */
  private Record pendingRecord = null;
  /**
   * Color record passed from the color dialogs to the COLOR_ID change listener, which clears it in
   * a finally block.
   */
  private Record colorRecord = null;

  /**
   * Data collector device id for the document key DOC_DTL, read from the DATA_COLLECTOR_DEVICE
   * parameter. Together with docDtlFormatFile it decides whether the import action is enabled.
   */
  private String deviceId = null;
  private String docDtlFormatFile = null;
  /**
   * Runs the remote calls of opening, saving, removing, preprocessing, generating and loading.
   * Each caller installs a worker and a hook, and every hook resets its own hook before doing its
   * work, so a later action starts from a clean worker.
   */
  private VisibleWireWorker worker = new VisibleWireWorker();
  /**
   * Owner unit read from the consumer environment when the frame is constructed. It is the first
   * part of every plan key and the unit under which warehouses and delivery units are looked up.
   */
  private final BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");

  private class RcpBxiAllocTdDataSetDataChangeListener extends DataChangeAdapter {
    /**
     * Registered on rcpBxiAllocTdDataSet. A change to a box allocation outside a suppressed block
     * marks the plan dirty, and allocateAllMode stays as it is because the received box lines did
     * not change.
     */
    public void dataChanged(DataChangeEvent e) {
      if (suppressEvents) {
        return;
      }

      dirty = true;
      updateControls();
    }
  }

  private class RcpBxiAllocTdDataSetEditListener extends EditAdapter {
    @Override
    public void deleting(DataSet dataSet) throws Exception {
      if (suppressEvents) {
        return;
      }

      suppressEvents = true;
      // ALLOC_BOX of the box lines is normally read-only, so it is made editable only for this
      // update and set back to read-only in the finally block.
      allocTdDataSet.getColumn("ALLOC_BOX").setEditable(true);
      try {
        DataRow keyDataRow = new DataRow(allocTdDataSet,
                                         new String[] {"PROD_CLS_ID", "COLOR_ID",
                                         "EDITION", "EGN_STR"});
        keyDataRow.setBigDecimal("PROD_CLS_ID", dataSet.getBigDecimal("PROD_CLS_ID"));
        keyDataRow.setBigDecimal("COLOR_ID", dataSet.getBigDecimal("COLOR_ID"));
        keyDataRow.setString("EDITION", dataSet.getString("EDITION"));
        keyDataRow.setString("EGN_STR", dataSet.getString("EGN_STR"));

        if (allocTdDataSet.locate(keyDataRow, Locate.FIRST)) {
          allocTdDataSet.setBigDecimal("ALLOC_BOX",
              allocTdDataSet.getBigDecimal("ALLOC_BOX").subtract(dataSet.getBigDecimal("BOX")));
          allocTdDataSet.post();
        }

        // The candidate row is matched on the source document as well, because one box line can
        // have candidates from several documents. When the destination grid does not hold that
        // candidate, for example because another line is selected, only the box line is changed.
        DataRow srcDocDataRow = new DataRow(srcDocTdDataSet,
                                            new String[] {"SRC_DOC_UNIT_ID", "SRC_DOC_TYPE",
                                            "SRC_DOC_NUM", "PROD_CLS_ID", "COLOR_ID",
                                            "EDITION", "EGN_STR"});
        srcDocDataRow.setBigDecimal("SRC_DOC_UNIT_ID", dataSet.getBigDecimal("SRC_DOC_UNIT_ID"));
        srcDocDataRow.setString("SRC_DOC_TYPE", dataSet.getString("SRC_DOC_TYPE"));
        srcDocDataRow.setString("SRC_DOC_NUM", dataSet.getString("SRC_DOC_NUM"));
        srcDocDataRow.setBigDecimal("PROD_CLS_ID", dataSet.getBigDecimal("PROD_CLS_ID"));
        srcDocDataRow.setBigDecimal("COLOR_ID", dataSet.getBigDecimal("COLOR_ID"));
        srcDocDataRow.setString("EDITION", dataSet.getString("EDITION"));
        srcDocDataRow.setString("EGN_STR", dataSet.getString("EGN_STR"));

        if (srcDocTdDataSet.locate(srcDocDataRow, Locate.FIRST)) {
          srcDocTdDataSet.setBigDecimal("ALLOC_BOX", BigDecimal.ZERO);
          srcDocTdDataSet.post();
        }
      } finally {
        suppressEvents = false;
        allocTdDataSet.getColumn("ALLOC_BOX").setEditable(false);
      }
    }
  }

  private class RcpBxiAllocTdDataSetLoadRowListener implements LoadRowListener {
    public void loadRow(int rowIndex, ReadWriteRow row) {
      // Passes the stored EGN_STR to SpecHelper.fillInEigenString, so each loaded allocation row
      // shows its per-spec QTY columns.
      SpecHelper.fillInEigenString(row.getString("EGN_STR"), row, "QTY", true);
    }
  }

  private class RcpBxiAllocTdDataSetRowFilterListener implements RowFilterListener {
    public void filterRow(ReadRow row, RowFilterResponse response) {
      // A row passes when the shield check box is off or filterPanel.match accepts it. A hidden
      // filter panel also admits the row.
      if (filterCheckBox.isSelected() && !filterPanel.match(row)) {
        response.ignore();
      } else {
        response.add();
      }

      if (!filterPanel.isVisible()) {
        response.add();
      }
    }
  }

  private class RcpBxiTdDataSetNavigationListener implements
      com.borland.dx.dataset.NavigationListener {
    public void navigated(com.borland.dx.dataset.NavigationEvent e) {
      if (suppressEvents) {
        return;
      }

      // Only the box view of the receive grid reloads here, and only after Preprocess. The guard
      // keeps reloadAllocations, which navigates the destination set, from re-entering this
      // listener.
      if (receiveTable.getDataSet() == allocTdDataSet && allocateAllMode) {
        suppressEvents = true;
        try {
          reloadAllocations();
        } finally {
          suppressEvents = false;
        }
      }
    }
  }

  private class RcpBxiTdDataSetColumnChangeListener extends
      com.borland.dx.dataset.ColumnChangeAdapter {
    public void validate(com.borland.dx.dataset.DataSet dataSet,
        com.borland.dx.dataset.Column column,
        com.borland.dx.dataset.Variant value) {

      if (suppressEvents) {
        return;
      }

      // Entering a SAT number replaces the row's quantities with the SAT's. The SAT is looked up
      // in the row's SPEC_GRP_ID, its EGN_STR fills the QTY columns, and SAT_ID, UNIT_QTY and
      // EGN_STR are copied onto the row.
      if (column.getColumnName().equals("SAT_NUM")) {
        // SAT_ID is cleared first, so an emptied SAT_NUM leaves the row without a SAT and with its
        // quantities unchanged.
        dataSet.setAssignedNull("SAT_ID");

        if (value.getString().length() == 0) {
          return;
        }

        Record satRecord = SatHelper.getBySatNumber(dataSet.getString(
            "SPEC_GRP_ID"), value.getString());
        String eigenString = satRecord.getField("EGN_STR").getString();

        SpecHelper.fillInEigenString(eigenString, dataSet, "QTY", true);
        dataSet.setBigDecimal("SAT_ID", satRecord.getField("SAT_ID").getNumber());
        // UNIT_QTY takes QTY$SUM only after fillInEigenString has written the quantities, so it
        // reflects the SAT just entered.
        dataSet.setBigDecimal("UNIT_QTY", dataSet.getBigDecimal("QTY$SUM"));
        dataSet.setString("EGN_STR", eigenString);
      } else {
        // A hand-edited quantity column breaks the link to the SAT, so SAT_ID and SAT_NUM are
        // cleared whenever the new value differs from the stored one.
        if (column.getColumnName().startsWith("QTY$")) {
          if (!dataSet.isNull("SAT_ID")) {
            // The value counts as changed when exactly one of the two values is null, or when both
            // are set and compareTo differs, so 2 and 2.00 count as equal.
            if ((value.isNull() != dataSet.isNull(column.getColumnName())) ||
                (!value.isNull() && value.getBigDecimal().compareTo(dataSet.getBigDecimal(column.
                getColumnName())) != 0)) {
              dataSet.setAssignedNull("SAT_ID");
              dataSet.setAssignedNull("SAT_NUM");
            }
          }
        }
      }
    }
  }

  private class RcpBxiDataSetColorIdColumnChangeListener extends
      com.borland.dx.dataset.ColumnChangeAdapter {
    public void validate(com.borland.dx.dataset.DataSet dataSet,
        com.borland.dx.dataset.Column column,
        com.borland.dx.dataset.Variant value) throws DataSetException, Exception {
      // Box lines reuse the COLOR_ID validation registered on rcpDtlDataSet, which reads and
      // writes the data set it is given, so the class-and-color checks are the same in both modes.
      rcpDtlDataSet.getColumn("COLOR_ID").getColumnChangeListener().validate(
          dataSet, column, value);
    }
  }

  private class RcpBxiDataSetColorCodeColumnCustomEditListener implements
      com.borland.dx.dataset.ColumnCustomEditListener {
    public com.borland.dx.dataset.Variant customEdit(
        com.borland.dx.dataset.DataSet dataSet,
        com.borland.dx.dataset.Column column) {
      // Reuses the color dialog of the quantity lines; that listener only opens a dialog for rows
      // still being inserted.
      return rcpDtlDataSet.getColumn("COLOR_CODE").getColumnCustomEditListener().
          customEdit(dataSet, column);
    }
  }

  private class RcpBxiDataSetProdClsCodeColumnChangeListener extends
      com.borland.dx.dataset.ColumnChangeAdapter {
    public void validate(com.borland.dx.dataset.DataSet dataSet,
        com.borland.dx.dataset.Column column,
        com.borland.dx.dataset.Variant value) throws Exception {

      // Reuses the PROD_CLS_CODE lookup of the quantity lines, which fills the class, name, digit
      // count, spec group and, for single-color or single-edition classes, color and edition.
      rcpDtlDataSet.getColumn("PROD_CLS_CODE").
          getColumnChangeListener().validate(dataSet, column, value);
    }
  }

  private class RcpBxiDataSetProdClsCodeColumnCustomEditListener implements
      com.borland.dx.dataset.ColumnCustomEditListener {
    public com.borland.dx.dataset.Variant customEdit(
        com.borland.dx.dataset.DataSet dataSet,
        com.borland.dx.dataset.Column column) {

      // Reuses the product class dialog of the quantity lines, which stores the chosen record in
      // pendingRecord for the change listener.
      return rcpDtlDataSet.getColumn("PROD_CLS_CODE").
          getColumnCustomEditListener().customEdit(dataSet, column);
    }
  }

  private class RcpBxiDataSetQtyColumnChangeListener extends
      com.borland.dx.dataset.ColumnChangeAdapter {
    public void validate(com.borland.dx.dataset.DataSet dataSet,
        com.borland.dx.dataset.Column column,
        com.borland.dx.dataset.Variant value) {

      if (suppressEvents) {
        return;
      }

      // Rounds a non-null quantity half up to the row's QTY_DIGIT decimal places: with QTY_DIGIT
      // 0, 2.5 becomes 3, and with 2, 1.234 becomes 1.23. QTY_DIGIT must already be set by the
      // class lookup.
      if (!value.isNull()) {
        value.setBigDecimal(value.getBigDecimal().setScale(dataSet.getBigDecimal(
            "QTY_DIGIT").intValue(), BigDecimal.ROUND_HALF_UP));
      }
    }
  }

  private class RcpBxiDataSetProdCodeColumnChangeListener extends
      com.borland.dx.dataset.ColumnChangeAdapter {
    public void validate(com.borland.dx.dataset.DataSet dataSet,
        com.borland.dx.dataset.Column column,
        com.borland.dx.dataset.Variant value) throws Exception, DataSetException {
      // Delegates to the PROD_CODE listener of rcpDtlDataSet. Because this data set is not
      // rcpDtlDataSet, the rule that keeps the code of existing rows unchanged does not apply
      // here.
      rcpDtlDataSet.getColumn("PROD_CODE").getColumnChangeListener().validate(
          dataSet, column, value);
    }
  }

  private class RcpBxiTdDataSetTdKeysValidateListener implements
      com.borland.dx.dataset.TdKeysValidateListener {
    public void validate(com.borland.dx.dataset.TdDataSet dataSet,
                         com.borland.dx.dataset.ReadWriteRow row) {
      // Uses the keys listener of the spread quantity view, which resolves PROD_CODE from class
      // code, color code, spec number and edition.
      rcpDtlTdDataSet.getKeysValidateListener().validate(dataSet, row);
    }
  }

  private class RcpBxiTdDataSetDataChangeListener extends
      com.borland.dx.dataset.DataChangeAdapter {
    public void dataChanged(com.borland.dx.dataset.DataChangeEvent e) {
      if (suppressEvents) {
        return;
      }

      // A change to a received box line ends allocateAllMode, because the requirement index was
      // built for the earlier lines; the user must preprocess again before allocating.
      dirty = true;
      allocateAllMode = false;
      updateControls();
    }
  }

  private class RcpBxiTdDataSetLoadRowListener implements
      com.borland.dx.dataset.LoadRowListener {
    public void loadRow(int rowIndex, com.borland.dx.dataset.ReadWriteRow row) {
      // Fills COLOR_CODE for display from ColorHelper. Any failure of the lookup is swallowed, so
      // the row still loads, with its code left unset.
      try {
        row.setString("COLOR_CODE", ColorHelper.getByColorId(row.getBigDecimal("COLOR_ID")).
                      getField("COLOR_CODE").getString());
      } catch (Exception e) {
			}
      SpecHelper.fillInEigenString(row.getString("EGN_STR"), row, "QTY", true);
    }
  }

  private class RcpBxiTdDataSetEditListener extends
      com.borland.dx.dataset.EditAdapter {
    public void modifying(com.borland.dx.dataset.DataSet dataSet) {
      if (suppressEvents) {
        return;
      }

      // Only the first modification after a save or load needs to refresh the controls; later ones
      // find dirty already set.
      if (!dirty) {
        dirty = true;
        updateControls();
      }
    }

    public void adding(com.borland.dx.dataset.DataSet dataSet,
                       com.borland.dx.dataset.ReadWriteRow row) {
      // Inserted and updated box lines are checked and completed by validateBoxRow before they are
      // posted.
      validateBoxRow(dataSet, row);
    }

    public void updating(com.borland.dx.dataset.DataSet dataSet,
                         com.borland.dx.dataset.ReadWriteRow insertRow,
                         com.borland.dx.dataset.ReadRow deleteRow) {
      validateBoxRow(dataSet, insertRow);
    }

    @Override
    public void deleting(com.borland.dx.dataset.DataSet dataSet) {
      if (suppressEvents) {
        return;
      }

      // The shield is turned off first, so that locate can find result rows hidden by the filter.
      if (filterCheckBox.isSelected()) {
        filterCheckBox.doClick();
      }

      suppressEvents = true;
      try {
        // Deleting a box line removes every result allocation with the same class, color, edition
        // and EGN_STR, whatever its source document.
        DataRow keyDataRow = new DataRow(allocTdDataSet2,
                                         new String[] {"PROD_CLS_ID", "COLOR_ID",
                                         "EDITION", "EGN_STR"});
        keyDataRow.setBigDecimal("PROD_CLS_ID", dataSet.getBigDecimal("PROD_CLS_ID"));
        keyDataRow.setBigDecimal("COLOR_ID", dataSet.getBigDecimal("COLOR_ID"));
        keyDataRow.setString("EDITION", dataSet.getString("EDITION"));
        keyDataRow.setString("EGN_STR", dataSet.getString("EGN_STR"));

        // Each locate from the first row finds one remaining match, and the loop ends when none is
        // left.
        while (allocTable.getDataSet().locate(keyDataRow, Locate.FIRST)) {
          allocTable.getDataSet().deleteRow();
        }
      } finally {
        suppressEvents = false;
      }
    }
  }

  // Begin Command Methods

  private class NewAction
      extends AbstractAction {
    public NewAction() {
      super(DataModel.getDefault().getCaption("NEW"), null);

      if (!java.beans.Beans.isDesignTime()) {
        putValue(SMALL_ICON,
                 new ImageIcon(getClass().getClassLoader().getResource(
                     "com/jalratro/workbench/resources/buttons/add.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW"));
    }

    public void actionPerformed(ActionEvent e) {
      // Before the first open has created the master set there is nothing to reset.
      if (!masterDataSet.isOpen()) {
        return;
      }

      // Selecting the empty plan entry may fire the combo's item listener, which clicks the lookup
      // button. A refresh with index 0 only empties the data sets.
      comboBox2.setSelectedIndex(0);
      // Every data set of both modes is emptied and reset, so no row or pending change of the
      // previous plan survives into the new one.
      masterDataSet.empty();
      masterDataSet.reset();
      rcpDtlDataSet.empty();
      rcpDtlDataSet.reset();
      rcpDtlTdDataSet.empty();
      rcpDtlTdDataSet.reset();
      boxStorageDataSet.empty();
      boxStorageDataSet.reset();
      allocTdDataSet.empty();
      allocTdDataSet.reset();
      allocDataSet2.empty();
      allocDataSet2.reset();
      allocView.empty();
      allocView.reset();
      allocDataSet.empty();
      allocDataSet.reset();
      allocTdDataSet2.empty();
      allocTdDataSet2.reset();

      // Inserting the blank header runs RcpDataSetEditListener.inserted, which fills WAREH_NUM
      // from lastKey and sets BXI_ENABLED to F.
      masterDataSet.insertRow(false);
      dirty = true;
      updateControls();
    }
  }
  /**
   * The warehouse number most recently validated or loaded. New header rows start with it.
   */
  private String lastKey = null;

  private class RcpDataSetBxiEnabledColumnChangeListener extends ColumnChangeAdapter {
    /**
     * Switching BXI_ENABLED makes the lines and allocations of the old mode meaningless, so all of
     * them are discarded. Pending edits are cancelled first, so deleteAllRows does not post
     * half-entered rows.
     */
    public void changed(DataSet dataSet, Column column, Variant value) {
      if (suppressEvents) {
        return;
      }
      suppressEvents = true;
      try {
        rcpDtlDataSet.cancel();
        allocTdDataSet.cancel();
        allocDataSet2.cancel();
        allocTdDataSet2.cancel();
        allocQtyDataSet.cancel();
        allocQtyDataSet2.cancel();
        rcpDtlDataSet.deleteAllRows();
        allocTdDataSet.deleteAllRows();
        allocDataSet2.deleteAllRows();
        allocTdDataSet2.deleteAllRows();
        // The candidate grids of both modes are emptied as well, because they were built for lines
        // that no longer exist.
        allocQtyDataSet.empty();
        allocBoxTdDataSet.empty();
        // When assisted input is on, the card matching the new mode is shown.
        if (assisInputCheckBox.isSelected()) {
          assisInputPanel.setVisible(true);
          if (BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"))) {
            cardLayout.show(assisInputPanel,
                productBxiInputPanel.getName());
          } else {
            cardLayout.show(assisInputPanel,
                productInputPanel.getName());
          }
        }
      } finally {
        suppressEvents = false;
      }
      updateControls();
    }
  }

  private class RcpDataSetDataChangeListener extends DataChangeAdapter {
    public void dataChanged(DataChangeEvent event) {
      if (suppressEvents) {
        return;
      }
      dirty = true;
      allocateAllMode = false;
      updateControls();
    }
  }

  private class RcpDataSetDelivUnitNumColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant value) {
      // An empty delivery unit number clears the unit id and name and sets the visibility of the
      // delivery unit columns in both destination sets to 1.
      if (value.getString().length() == 0) {
        value.setNull(1);
        dataSet.setAssignedNull("DELIV_UNIT_ID");
        dataSet.setAssignedNull("DELIV_UNIT_NAME");
        allocQtyDataSet.getColumn("DELIV_UNIT_NUM").setVisible(1);
        allocQtyDataSet.getColumn("DELIV_UNIT_NAME").setVisible(1);
        allocQtyDataSet2.getColumn("DELIV_UNIT_NUM").setVisible(1);
        allocQtyDataSet2.getColumn("DELIV_UNIT_NAME").setVisible(1);
      } else {
        // The code "*" stands for the owner unit itself, whose id and name come from the consumer
        // environment instead of a lookup.
        if (value.getString().equals("*")) {
          dataSet.setBigDecimal("DELIV_UNIT_ID", ownerId);
          dataSet.setString("DELIV_UNIT_NAME",
              (String) Consumer.getDefaultConsumer().getEnv(
                  "OWNER_NAME"));
        } else {
          // The server lookup of a unit of type PT is skipped when the dialog already delivered a
          // record with the same number. A lookup also normalises the typed value to the stored
          // UNIT_NUM.
          if (delivUnitRecord == null
              || !delivUnitRecord.getField("UNIT_NUM").getString()
                  .equals(value.getString())) {
            VariantHolder dataSetHolder = new VariantHolder();
            dataSetHolder.value = new TransientRecordSet();
            VariantHolder errorMessageHolder = new VariantHolder();
            try {
              if (!SysUnitHelper.get(ownerId, value.toString(),
                  "PT", true,
                  ReceivingAllocateFrame.this,
                  dataSetHolder, errorMessageHolder))
                throw new Exception(
                    (String) errorMessageHolder.value);
              delivUnitRecord = ((RecordSet) dataSetHolder.value)
                  .getRecord(0);
              value.setString(delivUnitRecord.getField("UNIT_NUM")
                  .getString());
            } catch (Exception e) {
              // A failed lookup becomes a DataAwareException that carries the column and
              // delivUnitNumField, so the error is tied to that field.
              throw new DataAwareException(1004,
                  e.getMessage(),column,delivUnitNumField);
            }
          }
          dataSet.setBigDecimal("DELIV_UNIT_ID", delivUnitRecord
              .getField("UNIT_ID").getNumber());
          dataSet.setString("DELIV_UNIT_NAME", delivUnitRecord
              .getField("UNIT_NAME").getString());
          // The handoff record is cleared after use, so the next typed value is looked up again.
          delivUnitRecord = null;
        }
        // With a delivery unit set on the header, the delivery unit columns of both destination
        // sets get visibility 0.
        allocQtyDataSet.getColumn("DELIV_UNIT_NUM").setVisible(0);
        allocQtyDataSet.getColumn("DELIV_UNIT_NAME").setVisible(0);
        allocQtyDataSet2.getColumn("DELIV_UNIT_NUM").setVisible(0);
        allocQtyDataSet2.getColumn("DELIV_UNIT_NAME").setVisible(0);
      }
    }
  }

  private class RcpDataSetDelivUnitNumColumnCustomEditListener implements ColumnCustomEditListener {
    public com.borland.dx.dataset.Variant customEdit(
        com.borland.dx.dataset.DataSet dataSet,
        com.borland.dx.dataset.Column column) {
      // Opens the hierarchy dialog limited to units of type PT under the owner, and stores the
      // pick for the change listener.
      RecordSet recordSet = SysHierarchyUnitSelectDialog.select(
          ReceivingAllocateFrame.this, (BigDecimal) Consumer
              .getDefaultConsumer().getEnv("OWNER_ID"), null,
          new String[] { "PT" }, new String[] { "PT" }, false, null,
          false, new String[] { "PT" });
      if (recordSet != null) {
        delivUnitRecord = recordSet.getRecord(0);
        com.borland.dx.dataset.Variant result = new com.borland.dx.dataset.Variant(
            com.borland.dx.dataset.Variant.STRING);
        // The owner itself is shown as "*".
        if (delivUnitRecord.getField("UNIT_ID").getNumber().compareTo(
            ownerId) == 0) {
          result.setString("*");
        } else {
          result.setString(delivUnitRecord.getField("UNIT_NUM")
              .getString());
        }
        return result;
      }
      return null;
    }
  }

  private class RcpDataSetEditListener extends EditAdapter {
    public void inserted(DataSet dataSet) {
      if (suppressEvents) {
        return;
      }
      // New header rows take the last warehouse used, when there is one.
      if (lastKey != null) {
        dataSet.setString("WAREH_NUM", lastKey);
      }
      // BXI_ENABLED is set under the guard, so the mode listener does not wipe the lines of a row
      // that is just being created.
      suppressEvents = true;
      try {
        dataSet.setString("BXI_ENABLED", "F");
      } finally {
        suppressEvents = false;
      }

    }

    public void modifying(DataSet dataSet) {
      if (suppressEvents) {
        return;
      }
      if (!dirty) {
        dirty = true;
        updateControls();
      }
    }

    public void adding(DataSet dataSet, ReadWriteRow row) {
      // A header can only be posted with a resolved WAREH_ID.
      validateWarehouse(dataSet, row);
    }

    public void updating(DataSet dataSet, ReadWriteRow row, ReadRow oldRow) {
      validateWarehouse(dataSet, row);
    }
  }

  private class RcpDataSetWarehNumColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant value) {
      // An empty warehouse number clears the warehouse id and name.
      if (value.getString().length() == 0) {
        value.setNull(1);
        dataSet.setAssignedNull("WAREH_ID");
        dataSet.setAssignedNull("WAREH_NAME");
      } else {
        // The typed number is looked up as a unit of type WH under the owner unless the dialog
        // already delivered the same number. The value is replaced by the stored UNIT_NUM.
        if (warehRecord == null
            || !warehRecord.getField("UNIT_NUM").getString().equals(
                value.getString())) {
          VariantHolder dataSetHolder = new VariantHolder();
          dataSetHolder.value = new TransientRecordSet();
          VariantHolder errorMessageHolder = new VariantHolder();
          try {
            if (!SysUnitHelper.get(ownerId, value.toString(), "WH",
                true, ReceivingAllocateFrame.this,
                dataSetHolder, errorMessageHolder))
              throw new Exception((String) errorMessageHolder.value);
            warehRecord = ((RecordSet) dataSetHolder.value).getRecord(0);
            value.setString(warehRecord.getField("UNIT_NUM").getString());
          } catch (Exception e) {
             throw new DataAwareException(1004,
                 e.getMessage(),column,warehNumField);
          }
        }
        dataSet.setBigDecimal("WAREH_ID", warehRecord.getField(
                  "UNIT_ID").getNumber());
        dataSet.setString("WAREH_NAME", warehRecord.getField("UNIT_NAME")
                  .getString());
        // Remembered so that the next new header starts with this warehouse.
        lastKey = value.getString();
        warehRecord = null;
      }
    }
  }

  private class RcpDataSetWarehNumColumnCustomEditListener implements ColumnCustomEditListener {
    public com.borland.dx.dataset.Variant customEdit(
        com.borland.dx.dataset.DataSet dataSet,
        com.borland.dx.dataset.Column column) {
      // Opens the owner-unit dialog for units of type WH; the picked record is passed on through
      // warehRecord.
      RecordSet recordSet = SysOwnerUnitSelectDialog.select(
              ReceivingAllocateFrame.this,
          ownerId,
          "WH",
          null,
          false,
          true);
      if (recordSet != null) {
        warehRecord = recordSet.getRecord(0);
        com.borland.dx.dataset.Variant result = new com.borland.dx.dataset.Variant(
            com.borland.dx.dataset.Variant.STRING);
        result.setString(warehRecord.getField("UNIT_NUM").getString());
        return result;
      }

      return null;
    }
  }

  private class RcpDtlAllocDataSetDataChangeListener extends
      DataChangeAdapter {
    public void dataChanged(DataChangeEvent event) {
      if (suppressEvents) {
        return;
      }
      // Any change to the quantity allocations outside a suppressed block marks the plan dirty.
      dirty = true;
      updateControls();
    }
  }

  private class RcpDtlAllocDataSetEditListener extends EditAdapter {
    /**
     * Runs before a quantity allocation row is removed from the result grid. It gives the quantity
     * back: the line with the same PROD_ID loses the row's QTY from ALLOC_QTY, and the matching
     * candidate row gets ALLOC_QTY 0. Example: ALLOC_QTY 10 with a deleted QTY of 4 leaves 6.
     */
    public void deleting(DataSet dataSet) throws Exception {
      if (suppressEvents) {
        return;
      }
      suppressEvents = true;
      // ALLOC_QTY of the lines is read-only, so it is editable only inside this update.
      rcpDtlDataSet.getColumn("ALLOC_QTY").setEditable(true);
      try {
        DataRow dataRow = new DataRow(rcpDtlDataSet, "PROD_ID");
        dataRow.setBigDecimal("PROD_ID", dataSet.getBigDecimal("PROD_ID"));
        if (rcpDtlDataSet.locate(dataRow, Locate.FIRST)) {
          rcpDtlDataSet.setBigDecimal("ALLOC_QTY", rcpDtlDataSet
              .getBigDecimal("ALLOC_QTY").subtract(
                  dataSet.getBigDecimal("QTY")));

          rcpDtlDataSet.post();
        }
        // The candidate is matched on source document and product. When the destination grid shows
        // another line's candidates, locate fails and only the line total changes.
        dataRow = new DataRow(allocQtyDataSet, new String[] {
            "SRC_DOC_UNIT_ID", "SRC_DOC_TYPE", "SRC_DOC_NUM",
            "PROD_ID", });
        dataRow.setBigDecimal("SRC_DOC_UNIT_ID", dataSet
            .getBigDecimal("SRC_DOC_UNIT_ID"));
        dataRow.setString("SRC_DOC_TYPE", dataSet
            .getString("SRC_DOC_TYPE"));
        dataRow.setString("SRC_DOC_NUM", dataSet
            .getString("SRC_DOC_NUM"));
        dataRow.setBigDecimal("PROD_ID", dataSet
            .getBigDecimal("PROD_ID"));
        if (allocQtyDataSet.locate(dataRow, Locate.FIRST)) {
          allocQtyDataSet.setBigDecimal("ALLOC_QTY", BigDecimal.ZERO);

          allocQtyDataSet.post();
        }
      } finally {
        suppressEvents = false;
        rcpDtlDataSet.getColumn("ALLOC_QTY").setEditable(false);
      }
    }
  }

  private class RcpDtlAllocDataSetRowFilterListener implements RowFilterListener {
    public void filterRow(ReadRow row, RowFilterResponse response) {
      // Rows pass when the shield is off or the filter panel accepts them.
      if (!filterCheckBox.isSelected() || filterPanel.match(row)) {
        response.add();
      } else {
        response.ignore();
      }
    }
  }

  private class RcpDtlDataSetColorCodeColumnCustomEditListener implements ColumnCustomEditListener {
    public com.borland.dx.dataset.Variant customEdit(
        com.borland.dx.dataset.DataSet dataSet,
        com.borland.dx.dataset.Column column) {
      // Only rows being inserted can pick a color, because color is part of the line's identity.
      if (!dataSet.isEditingNewRow()) {
        return null;
      }
      RecordSet recordSet;
      // Without a class, the dialog offers all product colors. With a class, it offers only the
      // colors of that class.
      if (dataSet.isNull("PROD_CLS_ID")) {
        recordSet = ProductColorSelectDialog.select(
            ReceivingAllocateFrame.this,
            null,
            false,
            false);
      } else {
        recordSet = ColorInProductSelectDialog.select(
            ReceivingAllocateFrame.this,
            dataSet.getBigDecimal("PROD_CLS_ID"),
            false);
      }
      if (recordSet != null) {
        colorRecord = recordSet.getRecord(0);
        com.borland.dx.dataset.Variant result = new com.borland.dx.dataset.Variant(
            com.borland.dx.dataset.Variant.STRING);
        result
            .setString(colorRecord.getField("COLOR_CODE")
                .getString());
        return result;
      }

      return null;
    }
  }

  private class RcpDtlDataSetColorIdColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant value)
        throws RemoteException {
      if (suppressEvents) {
        return;
      }
      // Skipped while a product or class record is being applied, because those listeners set
      // COLOR_ID themselves, and skipped for a null value.
      if (prodRecord == null && pendingRecord == null && !value.isNull()) {
        // A typed color without a dialog record must belong to the line's class. A missing class
        // raises ColumnRequiredException on PROD_CLS_CODE, and an unknown pair raises the helper's
        // message.
        if (colorRecord == null) {
          if (dataSet.isNull("PROD_CLS_ID")) {
            throw new ColumnRequiredException(dataSet
                .getColumn("PROD_CLS_CODE"));
          }
          VariantHolder dataSetHolder = new VariantHolder();
          if (!ProductColorHelper.get(new Object[] {
      dataSet.getBigDecimal("PROD_CLS_ID"),
            value.getBigDecimal(),
      },
              null,
              dataSetHolder
          )) {
            throw new RuntimeException((String) dataSetHolder.value);
          }
        }
        try {
          // Only a dialog pick can reach this branch with an empty class, since the lookup branch
          // throws first; the class fields are then taken from the picked color record.
          if (dataSet.isNull("PROD_CLS_ID")) {
            dataSet.setBigDecimal("PROD_CLS_ID", colorRecord.getField(
                "PROD_CLS_ID").getNumber());
            dataSet.setString("PROD_CLS_CODE", colorRecord.getField(
                "PROD_CLS_CODE").getString());
            dataSet.setString("PROD_NAME", colorRecord.getField(
                "PROD_NAME").getString());
            dataSet.setBigDecimal("QTY_DIGIT", colorRecord.getField(
                "QTY_DIGIT").getNumber());
            dataSet.setString("SPEC_GRP_ID", colorRecord.getField(
                "SPEC_GRP_ID").getString());
          }
        } finally {
          colorRecord = null;
        }
      }

    }
  }

  private class RcpDtlDataSetDataChangeListener extends DataChangeAdapter {
    public void dataChanged(DataChangeEvent event) {
      if (suppressEvents) {
        return;
      }
      dirty = true;
      // A changed product line ends allocateAllMode, so allocating waits for a fresh Preprocess.
      allocateAllMode = false;
      updateControls();
    }
  }

  private class RcpDtlDataSetEditListener extends EditAdapter {
    public void deleting(DataSet dataSet) {
      if (suppressEvents) {
        return;
      }
      // The shield is turned off so that locate sees every result row.
      if (filterCheckBox.isSelected()) {
        filterCheckBox.doClick();
      }
      suppressEvents = true;
      try {
        DataRow dataRow;
        // With the spread destination view selected, the line's allocations are matched by class,
        // color and edition in allocView. Otherwise they are matched by PROD_ID in allocDataSet2.
        if (allocateCheckBox.isSelected()) {
          dataRow = new DataRow(allocView, new String[] {
              "PROD_CLS_ID", "COLOR_ID", "EDITION", });
          dataRow.setBigDecimal("PROD_CLS_ID", dataSet
              .getBigDecimal("PROD_CLS_ID"));
          dataRow.setBigDecimal("COLOR_ID", dataSet
              .getBigDecimal("COLOR_ID"));
          dataRow.setString("EDITION", dataSet.getString("EDITION"));
        } else {
          dataRow = new DataRow(allocDataSet2, "PROD_ID");
          dataRow.setBigDecimal("PROD_ID", dataSet.getBigDecimal(
              "PROD_ID"));
        }
        // Deletes every matching allocation of the result grid, one locate per row, until none is
        // left.
        while (allocTable.getDataSet().locate(dataRow, Locate.FIRST)) {
          allocTable.getDataSet().deleteRow();
        }
      } finally {
        suppressEvents = false;
      }
    }

    public void modifying(DataSet dataSet) throws Exception {
      if (suppressEvents) {
        return;
      }
      if (!dirty) {
        dirty = true;
        updateControls();
      }
    }

    public void adding(DataSet dataSet, ReadWriteRow row) {
      // Inserted and updated lines are checked by validateQtyRow before posting.
      validateQtyRow(dataSet, row);
    }

    public void updating(DataSet dataSet, ReadWriteRow row, ReadRow oldRow) {
      validateQtyRow(dataSet, row);
    }
  }

  private class RcpDtlDataSetNavigationListener implements NavigationListener {
    public void navigated(NavigationEvent event) {
      // Only the flat quantity grid reloads here, and only after Preprocess. The guard stops the
      // reload's own navigation from re-entering.
      if (!suppressEvents
    && receiveTable.getDataSet() == rcpDtlDataSet
        && allocateAllMode) {
        suppressEvents = true;
        try {
          reloadAllocations();
        } finally {
          suppressEvents = false;
        }
      }
    }
  }
  /**
   * Regular expression from the BOX_CODE_MATCHING_RULE parameter. boxCodePattern is compiled from
   * it and decides during import whether a scanned code is tried as a box code.
   */
  private String boxCodeRule = null;
  private Pattern boxCodePattern = null;
  /**
   * Semicolon-separated list from DELIVER_ALLOCATION_DEFAULT_RELATED_DOC_TYPES. The entries PUC,
   * PUO and SRC preselect the matching check boxes in loadResult.
   */
  private String printOptions = null;

  /**
   * freezeAtWrong and bxiFreezeAtWrong come from the PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA
   * parameters and are passed to the two input panels by loadResult.
   */
  private boolean freezeAtWrong;
  private boolean productInputLocked;
  private boolean bxiFreezeAtWrong;

  /**
   * Message bundle named Res in this package, used for the allocation limit messages and the
   * import progress text.
   */
  private static ResourceBundle resourceBundle = java.util.ResourceBundle
      .getBundle(ReceivingAllocateFrame.class.getPackage().getName() + ".Res");

  private class BxiAllocDataSetEditListener
      extends EditAdapter {
    @Override
    public void deleting(DataSet dataSet) {
      // Runs before a candidate row is deleted from the box destination grid. It removes the
      // result allocations of the same source document and box key, and subtracts the row's
      // ALLOC_BOX from the box line.
      if (suppressEvents) {
        return;
      }
      // The shield is turned off so that locate reaches every result row.
      if (filterButton.isSelected()) {
        filterButton.doClick(); // toggle filter
      }
      suppressEvents = true;
      try {
        // Delete the matching allocations
        DataRow row = new DataRow(allocTdDataSet2,
                                  new String[] {
                                  "SRC_DOC_UNIT_ID", "SRC_DOC_TYPE",
                                  "SRC_DOC_NUM", "PROD_CLS_ID", "COLOR_ID",
                                  "EDITION", "EGN_STR"});
        row.setBigDecimal("SRC_DOC_UNIT_ID",
                          dataSet.getBigDecimal("SRC_DOC_UNIT_ID"));
        row.setString("SRC_DOC_TYPE", dataSet.getString("SRC_DOC_TYPE"));
        row.setString("SRC_DOC_NUM", dataSet.getString("SRC_DOC_NUM"));
        row.setBigDecimal("PROD_CLS_ID", dataSet.getBigDecimal("PROD_CLS_ID"));
        row.setBigDecimal("COLOR_ID", dataSet.getBigDecimal("COLOR_ID"));
        row.setString("EDITION", dataSet.getString("EDITION"));
        row.setString("EGN_STR", dataSet.getString("EGN_STR"));
        while (jdbTable2.getDataSet().locate(row, Locate.FIRST)) {
          jdbTable2.getDataSet().deleteRow();
        }
        // Give the deleted boxes back to the box line
        DataRow boxRow = new DataRow(allocTdDataSet,
                                     new String[] {
                                     "PROD_CLS_ID", "COLOR_ID",
                                     "EDITION", "EGN_STR"});
        boxRow.setBigDecimal("PROD_CLS_ID", dataSet.getBigDecimal("PROD_CLS_ID"));
        boxRow.setBigDecimal("COLOR_ID", dataSet.getBigDecimal("COLOR_ID"));
        boxRow.setString("EDITION", dataSet.getString("EDITION"));
        boxRow.setString("EGN_STR", dataSet.getString("EGN_STR"));
        if (allocTdDataSet.locate(boxRow, Locate.FIRST)) {
          // Example: a box line with ALLOC_BOX 6 loses a candidate that had ALLOC_BOX 2 and keeps
          // 4.
          allocTdDataSet.setBigDecimal("ALLOC_BOX", allocTdDataSet.getBigDecimal("ALLOC_BOX").subtract(dataSet.getBigDecimal("ALLOC_BOX")));
          allocTdDataSet.post();
        }
      }
      finally {
        suppressEvents = false;
      }
    }
  }

  private class DlpBxiDataSetRcvBoxColumnChangeListener
      extends ColumnChangeAdapter {
    /**
     * A new received box count invalidates the line's allocations. All result allocations with the
     * same class, color, edition and EGN_STR are deleted, and ALLOC_BOX restarts at zero.
     */
    public void changed(DataSet dataSet, Column column, Variant value) {
      suppressEvents = true;
      try {
        // Delete allocations;
        DataRow row = new DataRow(allocTdDataSet2,
                                  new String[] {
                                  "PROD_CLS_ID", "COLOR_ID",
                                  "EDITION", "EGN_STR"});
        row.setBigDecimal("PROD_CLS_ID", dataSet.getBigDecimal("PROD_CLS_ID"));
        row.setBigDecimal("COLOR_ID", dataSet.getBigDecimal("COLOR_ID"));
        row.setString("EDITION", dataSet.getString("EDITION"));
        row.setString("EGN_STR", dataSet.getString("EGN_STR"));
        while (allocTdDataSet2.locate(row, Locate.FIRST)) {
          allocTdDataSet2.deleteRow();
        }
        dataSet.setBigDecimal("ALLOC_BOX", BigDecimal.ZERO);
      }
      finally {
        suppressEvents = false;
      }
    }
  }

  private class BxiAllocTdDataSetColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant value) throws
        Exception, DataSetException {
      // Checks an ALLOC_BOX edit on a box candidate. Negative values are rejected. Zero gives the
      // row's previous ALLOC_BOX back to the current box line. A positive value is allowed only
      // when the increase fits the line's remaining boxes and the value does not exceed the
      // requirement's BOX.
      if (!suppressEvents && column.getColumnName().equals("ALLOC_BOX")) {
        if (value.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
          throw new DataSetException(MessageFormat.format(DataModel.getDefault().
              getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
                                                          DataModel.getDefault().
              getCaption("RCP_BOX.ALLOC_BOX"), BigDecimal.ZERO));
        } else if (value.getBigDecimal().compareTo(BigDecimal.ZERO) == 0) {
          try {
            suppressEvents = true;
            allocTdDataSet.setBigDecimal("ALLOC_BOX", allocTdDataSet.getBigDecimal("ALLOC_BOX").subtract(dataSet.getBigDecimal("ALLOC_BOX")));
          }
          finally {
            suppressEvents = false;
          }
        } else {
          // Example: the box line has RCV_BOX 10 and ALLOC_BOX 6, so 4 remain. Raising a candidate
          // from 1 to 4 is an increase of 3, which is allowed when the candidate's BOX is at least
          // 4. The line then holds ALLOC_BOX 9.
          BigDecimal unrevBox = BigDecimal.ZERO,
              remainBox = allocTdDataSet.getBigDecimal("RCV_BOX").subtract(
              allocTdDataSet.getBigDecimal("ALLOC_BOX")),
              modAllocBox = value.getBigDecimal().subtract(dataSet.getBigDecimal("ALLOC_BOX"));
          if (modAllocBox.compareTo(remainBox) > 0 ||
              value.getBigDecimal().compareTo(dataSet.getBigDecimal("BOX")) > 0) {
            throw new DataSetException(resourceBundle.getString(
                "MSG_ALLOC_BOX_EXCEEDS_LIMIT"));
          }
          else {
            try {
              suppressEvents = true;
              allocTdDataSet.setBigDecimal("ALLOC_BOX", allocTdDataSet.getBigDecimal("ALLOC_BOX").add(modAllocBox));
            }
            finally {
              suppressEvents = false;
            }
          }
        }
      }
    }

    public void changed(DataSet dataSet, Column column, Variant value) {
      // After an accepted ALLOC_BOX edit, the result grid is brought in line. A zero value deletes
      // the allocation for this source and box key; any other value creates it when missing and
      // sets its BOX.
      if (!suppressEvents && column.getColumnName().equals("ALLOC_BOX")) {
        if (filterButton.isSelected()) {
          filterButton.doClick(); // toggle filter
        }
        suppressEvents = true;
        // Inserts are enabled on the result sets only inside this block and disabled again in the
        // finally block.
        allocDataSet.setEnableInsert(true);
        allocTdDataSet2.setEnableInsert(true);
        try {
          DataRow row = new DataRow(allocTdDataSet2,
                                    new String[] {
                                    "SRC_DOC_UNIT_ID", "SRC_DOC_TYPE",
                                    "SRC_DOC_NUM", "PROD_CLS_ID", "COLOR_ID",
                                    "EDITION", "EGN_STR"});
          row.setBigDecimal("SRC_DOC_UNIT_ID",
                            dataSet.getBigDecimal("SRC_DOC_UNIT_ID"));
          row.setString("SRC_DOC_TYPE", dataSet.getString("SRC_DOC_TYPE"));
          row.setString("SRC_DOC_NUM", dataSet.getString("SRC_DOC_NUM"));
          row.setBigDecimal("PROD_CLS_ID", dataSet.getBigDecimal("PROD_CLS_ID"));
          row.setBigDecimal("COLOR_ID", dataSet.getBigDecimal("COLOR_ID"));
          row.setString("EDITION", dataSet.getString("EDITION"));
          row.setString("EGN_STR", dataSet.getString("EGN_STR"));
          boolean b = allocTdDataSet2.locate(row, Locate.FIRST);
          if (value.getBigDecimal().compareTo(BigDecimal.ZERO) == 0) { // BOX of allocation is zero
            if (b) { // then delete allocation
              allocTdDataSet2.deleteRow();
            }
          }
          else { // BOX of allocation is not zero
            if (!b) { // then insert allocation
              // A missing allocation is inserted into allocDataSet, the storage behind
              // allocTdDataSet2, and filled from the candidate row with copyTo before BOX is
              // written through the view.
              allocDataSet.insertRow(false);
              dataSet.copyTo(allocDataSet);
            }
            allocTdDataSet2.setBigDecimal("BOX", value.getBigDecimal());
          }
        }
        finally {
          suppressEvents = false;
          allocDataSet.setEnableInsert(false);
          allocTdDataSet2.setEnableInsert(false);
        }
        dirty = true;
        updateControls();
      }
    }
  }

  /**
   * The actions are created during field initialisation, before the constructor calls jbInit, so
   * the buttons built there can bind to them. Their constructors read only captions and icons.
   */
  private CloseAction closeAction = new CloseAction();
  private RefreshAction refreshAction = new RefreshAction();
  private NewAction newAction = new NewAction();
  private SaveAction saveAction = new SaveAction();
  private CancelAction cancelAction = new CancelAction();
  private RemoveAction removeAction = new RemoveAction();
  private PreprocessAction preprocessAction = new PreprocessAction();
  private GenerateAction generateAction = new GenerateAction();

  private ReceiveNewNewAction receiveNewAction = new ReceiveNewNewAction();

  private class RemoveAction extends AbstractAction {

    public RemoveAction() {
      super(DataModel.getDefault().getCaption("DELETE"), null);
      if (!Beans.isDesignTime()) {
        this.putValue(AbstractAction.SMALL_ICON,
            new ImageIcon(getClass().getClassLoader()
                .getResource("com/jalratro/workbench/resources/buttons/delete.png")));
      }
      this.putValue(AbstractAction.SHORT_DESCRIPTION,
          DataModel.getDefault().getCaption("DELETE"));
    }

    public void actionPerformed(ActionEvent e) {
      // Entry 0 is the unsaved plan, so there is nothing on the server to remove.
      if (comboBox2.getSelectedIndex() <= 0) {
        return;
      }

      worker.setWorker(new WireWorker.Worker() {

        @SuppressWarnings({"synthetic-access"})
        public Object work() throws Throwable {
          boolean result = false;

          // Only a Yes answer calls the server. Any other answer returns false, and the hook then
          // leaves everything as it is.
          switch (JOptionPane.showConfirmDialog(
              ReceivingAllocateFrame.this, DataModel.getDefault().getSentence(
                  "MSG_DELETE_PROMPT"), getTitle(),
              javax.swing.JOptionPane.YES_NO_OPTION,
              javax.swing.JOptionPane.QUESTION_MESSAGE)) {
          case javax.swing.JOptionPane.YES_OPTION:
            // A plan is identified by the owner id and its plan number.
            Object[] locator = new Object[] {ownerId,
                comboBox2.getSelectedItem().toString()};
            VariantHolder errorHolder = new VariantHolder();
            ReceivePlan stub = (new RMIProxy(Consumer
                .getDefaultConsumer().getSession()))
                .newStub(ReceivePlan.class);
            result = stub.remove(locator, errorHolder);

            if (!result) {
              // A false result from the server is turned into an exception instead of a normal
              // result.
              throw new Exception();
            }
            break;
          default:
            break;
          }
          return result;
        }
      });

      worker.setHook(new WireWorker.Hook() {

        @SuppressWarnings({"synthetic-access"})
        public void hook(Object result) {
          worker.setHook(null);

          if ((Boolean) result) {
            try {
              // button7 is newButton, so the frame is reset to a blank plan as New would do. dirty
              // is cleared in the finally block even if that reset fails.
              button7.doClick();
            } finally {
              dirty = false;
              updateControls();
            }
            // Example: with entries "", A, B and C, removing B at index 2 leaves "", A and C, and
            // index 2 (C) is selected. Removing C at index 3 selects index 2 (B).
            int index = comboBox2.getSelectedIndex();
            ((DefaultComboBoxModel) comboBox2.getModel())
                .removeElementAt(index);
            if (comboBox2.getItemCount() > 1) {
              // Stay on the same position, or on the last entry when the last one was removed.
              comboBox2.setSelectedIndex(Math.min(index, comboBox2.getItemCount() - 1));
            }
          }
        }
      });
      worker.start();
    }
  }

  private class ResultClearAction extends AbstractAction {

    ResultClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
      if (!Beans.isDesignTime()) {
        this.putValue(AbstractAction.SMALL_ICON,
            new ImageIcon(getClass().getClassLoader()
                .getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }
      this.putValue(AbstractAction.SHORT_DESCRIPTION,
          DataModel.getDefault().getCaption("CLEAR_LINES"));
    }

    public void actionPerformed(ActionEvent e) {
      // Zeroing many rows would fire a change event per row; events are suppressed and the
      // allocations are reloaded once at the end when preprocessing has built the index.
      suppressEvents = true;
      try {
        // The loops below move the receive cursor, so the visible row is remembered and restored
        // afterwards.
        int row = receiveTable.getDataSet().getRow();
        // Box mode zeroes ALLOC_BOX of every box line, and quantity mode zeroes ALLOC_QTY of every
        // product line.
        if (BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"))) {
          allocTdDataSet.first();
          while (allocTdDataSet.inBounds()) {
            allocTdDataSet.setBigDecimal("ALLOC_BOX", BigDecimal.ZERO);
            allocTdDataSet.next();
          }
        } else {
          rcpDtlDataSet.first();
          while (rcpDtlDataSet.inBounds()) {
            rcpDtlDataSet.setBigDecimal("ALLOC_QTY", BigDecimal.ZERO);
            rcpDtlDataSet.next();
          }
        }
        if (row >= 0) {
          receiveTable.getDataSet().goToRow(row);
        }
        // The result rows are deleted under the guard, so their deleting listeners do not subtract
        // again from totals that are already zero.
        allocTable.getDataSet().deleteAllRows();
        if (index1 != null) {
          reloadAllocations();
        }
      } finally {
        suppressEvents = false;
      }
      dirty = true;
      updateControls();
    }
  }

  private class ResultDeleteAction extends AbstractAction {

    ResultDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
      if (!Beans.isDesignTime()) {
        this.putValue(AbstractAction.SMALL_ICON,
            new ImageIcon(getClass().getClassLoader()
                .getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      }
      this.putValue(AbstractAction.SHORT_DESCRIPTION,
          DataModel.getDefault().getCaption("DELETE_LINE"));
    }

    public void actionPerformed(ActionEvent e) {

      // Visible row numbers change as rows are deleted, so every selected row is turned into an
      // internal row id first and deleted by id.
      if (allocTable.getSelectedRowCount() > 1) {
        int[] am = allocTable.getSelectedRows();
        long[] dm = new long[am.length];
        for (int i = 0; i < am.length; i++) {
          allocTable.getDataSet().goToRow(am[i]);
          dm[i] = allocTable.getDataSet().getInternalRow();
        }
        for (long k : dm) {
          if (allocTable.getDataSet().getInternalRow() != k) {
            allocTable.getDataSet().goToInternalRow(k);
          }
          // Each deletion runs the result set's deleting listener, which gives the allocated
          // quantity or boxes back to the receive line and the candidate.
          allocTable.getDataSet().deleteRow();
        }
      } else {
        long m = allocTable.getDataSet().getInternalRow();
        if (allocTable.getDataSet().getInternalRow() != m) {
          allocTable.getDataSet().goToInternalRow(m);
        }
        allocTable.getDataSet().deleteRow();
      }
    }
  }

  private class ResultShieldItemListener implements ItemListener {

    public void itemStateChanged(ItemEvent e) {
      // Shows or hides the filter panel and reapplies the result set's row filter.
      filterPanel.setVisible(filterCheckBox.isSelected());
      allocTable.getDataSet().refilter();
    }
  }

  private class ResultSpreadedCheckItemListener implements ItemListener {

    public void itemStateChanged(ItemEvent e) {
      try {
        // Pending edits are posted before the view changes. If the post fails, the check box is
        // flipped back and the error is dispatched to the exception listeners, or rethrown when
        // there are none.
        allocTable.getDataSet().post();
      } catch (DataSetException ex) {
        checkBox11.setSelected(!checkBox11.isSelected());
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(
              new ExceptionEvent(allocateCheckBox.isSelected() ? allocBoxTdDataSet : allocQtyDataSet, destinationTable, ex));
        } else {
          throw ex;
        }
        return;
      }

      suppressEvents = true;
      try {
        // Spread attaches allocView to allocDataSet2 and shows it; flat detaches allocView and
        // shows allocDataSet2 directly.
        if (checkBox11.isSelected()) {
          allocView.setDataSet(allocDataSet2);
          allocTable.setDataSet(allocView);
        } else {
          allocView.setDataSet(null);
          allocTable.setDataSet(allocDataSet2);
        }
      } finally {
        suppressEvents = false;
      }

      // Moving to the current row makes the grid and its navigation listeners show the data of the
      // new view.
      if (allocTable.getDataSet().rowCount() > 0) {
        allocTable.getDataSet().goToRow(allocTable.getDataSet().getRow());
      }
    }
  }

  private class SaveAction extends AbstractAction {

    public SaveAction() {
      super(DataModel.getDefault().getCaption("SAVE"), null);
      if (!Beans.isDesignTime()) {
        this.putValue(AbstractAction.SMALL_ICON,
            new ImageIcon(getClass().getClassLoader()
                .getResource("com/jalratro/workbench/resources/buttons/save.png")));
      }
      this.putValue(AbstractAction.SHORT_DESCRIPTION,
          DataModel.getDefault().getCaption("SAVE"));
    }

    public void actionPerformed(ActionEvent e) {
      // The receive grid's set is posted first because it can be a spread view that writes through
      // to its source. The other sets are posted afterwards.
      receiveTable.getDataSet().post();
      masterDataSet.post();
      rcpDtlDataSet.post();
      allocTdDataSet.post();
      allocDataSet2.post();
      allocTdDataSet2.post();

      // The order of the record sets is master, product lines, quantity allocations, box lines and
      // box allocations. The server gets them in this order, and the hook backfills the returned
      // sets by the same indexes.
      final DeltaRecordSet[] dsm = new DeltaRecordSet[5];
      for (int i = 0; i < dsm.length; i++) {
        dsm[i] = new DeltaRecordSet();
      }
      // Each data set is written as a delta of its pending changes only.
      DataSetHelper.saveToDeltaRecordSet(masterDataSet, dsm[0], false, false);
      DataSetHelper.saveToDeltaRecordSet(rcpDtlDataSet, dsm[1], false, false);
      DataSetHelper.saveToDeltaRecordSet(allocDataSet2, dsm[2], false, false);
      DataSetHelper.saveToDeltaRecordSet(allocTdDataSet, dsm[3], false, false);
      DataSetHelper.saveToDeltaRecordSet(allocTdDataSet2, dsm[4], false, false);

      // Always send the master row, even when it has no changes of its own.
      if (dsm[0].recordCount() == 0) {
        Record r;

        // Tracing is turned off while the current master values are appended as both the old and
        // the new record under the row's internal id, and turned on again afterwards.
        dsm[0].setTrace(false);
        r = new Record(dsm[0].getFormat());

        DataRow dr = new DataRow(masterDataSet);
        masterDataSet.getDataRow(dr);
        DataSetHelper.saveRowToRecord(dr, r);

        dsm[0].append((int) masterDataSet.getInternalRow(), 2,
            r, (Record) r.clone());
        dsm[0].setTrace(true);
      }
      worker.setWorker(new WireWorker.Worker() {

        public Object work() throws Throwable {
          VariantHolder newKeyHolder = new VariantHolder();
          VariantHolder deltaHolder = new VariantHolder();
          VariantHolder errorHolder = new VariantHolder();

          ReceivePlan stub = (new RMIProxy(Consumer
              .getDefaultConsumer().getSession()))
              .newStub(ReceivePlan.class);

          // The empty combo entry means the plan has no number yet, so it is added; otherwise the
          // existing plan, keyed by owner and plan number, is modified.
          if (comboBox2.getSelectedItem().toString().length() == 0) {
            if (!stub.add(null, dsm, newKeyHolder, deltaHolder,
                errorHolder)) {
              throw new Exception((String) errorHolder.value);
            }
          } else if (!stub.modify(new Object[] {ownerId,
              comboBox2.getSelectedItem().toString()}, dsm, newKeyHolder,
              deltaHolder, errorHolder)) {
            throw new Exception((String) errorHolder.value);
          }

          // The hook receives the new key in slot 0 and the returned deltas in slot 1.
          return new Object[] {newKeyHolder.value, deltaHolder.value};
        }
      });
      worker.setHook(new WireWorker.Hook() {

        @SuppressWarnings({"synthetic-access"})
        public void hook(Object result) {
          worker.setHook(null);
          worker.setCorrector(null);
          ReceivingAllocateFrame.this.worker.setResumer(null);

          // Slot 0 of the key is the unit id and slot 1 the plan number, as they are written into
          // the header below.
          Object[] rt = (Object[]) ((Object[]) result)[0];
          DeltaRecordSet[] dsm = (DeltaRecordSet[]) ((Object[]) result)[1];

          suppressEvents = true;
          try {
            // Each data set is backfilled only when the server returned a delta for it.
            if (dsm[0] != null) {
              DataSetHelper.backfillFromDeltaRecordSet(masterDataSet, dsm[0]);
            }
            if (dsm[1] != null) {
              DataSetHelper.backfillFromDeltaRecordSet(rcpDtlDataSet, dsm[1]);
            }
            if (dsm[2] != null) {
              DataSetHelper.backfillFromDeltaRecordSet(allocDataSet2, dsm[2]);
            }
            if (dsm[3] != null) {
              DataSetHelper.backfillFromDeltaRecordSet(allocTdDataSet, dsm[3]);
            }
            if (dsm[4] != null) {
              DataSetHelper.backfillFromDeltaRecordSet(allocTdDataSet2, dsm[4]);
            }
            masterDataSet.setBigDecimal("UNIT_ID",
                (BigDecimal) rt[0]);
            masterDataSet.setString("RCP_NUM",
                (String) rt[1]);
            masterDataSet.post();

            // mergeChanges makes the saved state the new baseline of each set, so a later Cancel
            // resets to it and the next Save sends only newer changes.
            masterDataSet.mergeChanges(false);
            rcpDtlDataSet.mergeChanges(false);
            allocDataSet2.mergeChanges(false);
            allocTdDataSet.mergeChanges(false);
            allocTdDataSet2.mergeChanges(false);

            // A newly added plan gets its number appended to the combo and selected.
            if (comboBox2.getSelectedItem().toString().length() == 0) {
              String item = masterDataSet.getString("RCP_NUM");
              ((DefaultComboBoxModel) comboBox2.getModel()).addElement(item);
              comboBox2.setSelectedItem(item);
            }
          } finally {
            suppressEvents = false;
          }
          dirty = false;
          updateControls();
        }
      });
      worker.start();
    }
  }

  private class ThisInternalFrameListener extends InternalFrameAdapter {

    @Override
    public void internalFrameOpened(InternalFrameEvent e) {
      // Only the first opening loads reference data.
      if (!firstOpen) {
        return;
      }
      // The worker is attached to contentPanel together with the main tool bar and the main split
      // pane.
      worker.attachDesktop(getTitle(), 3, contentPanel,
          new Component[] {mainToolBar, mainSplitPane});
      worker.setWorker(new WireWorker.Worker() {

        public Object work() throws Throwable {
          // Reference data and the permission check run together in the worker; their combined
          // result goes to loadResult in the hook.
          Object result = loadReferenceData();
          checkPermission();
          return result;
        }
      });
      worker.setHook(new WireWorker.Hook() {

        public void hook(Object result) {
          worker.setHook(null);
          worker.setCorrector(null);
          worker.setResumer(null);
          firstOpen = false;
          boolean loaded = true;
          try {
            loadResult(result);
          } catch (Exception ex) {
            ex.printStackTrace();
            loaded = false;
            JOptionPane.showMessageDialog(ReceivingAllocateFrame.this,
                ExceptionFormat.format(ex), getTitle(),
                javax.swing.JOptionPane.ERROR_MESSAGE);
          }
          // Controls are enabled only when loading succeeded and allocation is permitted. In every
          // other case, and in the corrector and resumer, the frame event 25550 is fired.
          if (allocatePermitted && loaded) {
            updateControls();
            return;
          }
          fireInternalFrameEvent(25550);
        }
      });
      worker.setCorrector(new WireWorker.Corrector() {

        public void correct(Throwable ex) {
          worker.setHook(null);
          worker.setCorrector(null);
          worker.setResumer(null);
          fireInternalFrameEvent(25550);
        }
      });
      worker.setResumer(new WireWorker.Resumer() {

        public void resume() {
          worker.setHook(null);
          worker.setCorrector(null);
          worker.setResumer(null);
          fireInternalFrameEvent(25550);
        }
      });
      worker.start();
    }

    @Override
    public void internalFrameClosing(InternalFrameEvent e) {
      // A closing event without a source is ignored.
      if (e.getSource() == null) {
        return;
      }
      // With unsaved changes, Yes starts a save and keeps the frame open; No stops the worker and
      // disposes the frame; Cancel or closing the dialog keeps it open.
      if (dirty) {
        switch (JOptionPane.showConfirmDialog(ReceivingAllocateFrame.this,
            DataModel.getDefault().getSentence("MSG_EXIT_WITHOUT_SAVING_PROMPT"),
            getTitle(), javax.swing.JOptionPane.YES_NO_CANCEL_OPTION,
            javax.swing.JOptionPane.QUESTION_MESSAGE)) {
        case javax.swing.JOptionPane.YES_OPTION:
          saveAction.actionPerformed(new ActionEvent(saveAction, 0,
              (String) saveAction.getValue(AbstractAction.ACTION_COMMAND_KEY)));
          break;
        case javax.swing.JOptionPane.NO_OPTION:
          worker.interrupt();
          dispose();
          break;
        case javax.swing.JOptionPane.CANCEL_OPTION:
          break;
        default:
          break;
        }
      } else {
        worker.interrupt();
        dispose();
      }
    }

    @Override
    public void internalFrameClosed(InternalFrameEvent e) {
      // Dispose the windows of toolbars that were dragged out of the frame.
      JToolBar[] bars = {mainToolBar, detailToolBar, destinationToolBar,
          filterToolBar};
      for (JToolBar bar : bars) {
        Container topLevelAncestor = bar.getTopLevelAncestor();
        if (topLevelAncestor instanceof Window) {
          ((Window) topLevelAncestor).dispose();
        }
      }
    }
  }

  private class RcpDtlDataSetProdClsCodeColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue)
        throws Exception {

      // Skipped while a product or color record is being applied, because those listeners fill the
      // class fields themselves.
      if (suppressEvents)
        return;

      if (prodRecord == null && colorRecord == null) {
        String pcCode = newValue.getString();

        // An emptied class code clears the class-dependent fields.
        if (pcCode.length() == 0) {
          dataSet.setAssignedNull("PROD_CLS_ID");
          dataSet.setAssignedNull("PROD_NAME");
          dataSet.setAssignedNull("QTY_DIGIT");
          dataSet.setAssignedNull("SPEC_GRP_ID");
        } else {
          // Without a record from the dialog, the code is looked up on the server and replaced by
          // the stored PROD_CLS_CODE.
          if (pendingRecord == null) {
            VariantHolder vh = new VariantHolder();
            vh.value = new TransientRecordSet[] {new TransientRecordSet(), null};
            VariantHolder vhm = new VariantHolder();

            if (!ProductClassHelper.get(pcCode, true,
                                        ReceivingAllocateFrame.this, vh, vhm))
              throw new Exception((String)vhm.value);

            pendingRecord = ( (RecordSet[]) vh.value)[0].getRecord(0);
            newValue.setString(pendingRecord.getField("PROD_CLS_CODE").getString());
          }

          try {
            dataSet.setBigDecimal("PROD_CLS_ID",
                                  pendingRecord.getField("PROD_CLS_ID").
                                  getNumber());

            dataSet.setString("PROD_NAME",
                              pendingRecord.getField("PROD_NAME").getString());

            dataSet.setBigDecimal("QTY_DIGIT",
                                  pendingRecord.getField("QTY_DIGIT").
                                  getNumber());

            dataSet.setString("SPEC_GRP_ID",
                              pendingRecord.getField("SPEC_GRP_ID").getString());

            // A class that is not multi-color and has a COLOR_ID fixes the line's color, and
            // EDITION works the same way. Example: MULTI_COLOR false and COLOR_ID 7 set the line's
            // COLOR_ID to 7, while a multi-color class leaves the color to the user.
            BigDecimal colorId = !BoolStr.getBoolean(pendingRecord.
                getField("MULTI_COLOR").getString()) &&
                !pendingRecord.getField("COLOR_ID").isNull() ?
                pendingRecord.getField("COLOR_ID").getNumber() : null;

            String edition = !BoolStr.getBoolean(pendingRecord.
                getField("MULTI_EDITION").getString()) &&
                !pendingRecord.getField("EDITION").isNull() ?
                pendingRecord.getField("EDITION").getString() : null;

            if (colorId != null)
              dataSet.setBigDecimal("COLOR_ID", colorId);

            if (edition != null)
              dataSet.setString("EDITION", edition);
          } finally {
            // The handoff record is cleared even when a field copy throws, so it cannot leak into
            // a later edit.
            pendingRecord = null;
          }
        }
      }
    }
  }

  private class RcpDtlDataSetProdClsCodeColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      // Only rows being inserted can choose a class.
      if (!dataSet.isEditingNewRow())
        return null;

      RecordSet records = null;

      if ( (records = ProductClassSelectDialog.select(
          ReceivingAllocateFrame.this, null, false, false)) != null) {
        pendingRecord = records.getRecord(0);

        Variant result = new Variant(Variant.STRING);
        result.setString(pendingRecord.getField("PROD_CLS_CODE").getString());

        return result;
      }

      return null;
    }
  }

  private class RcpDtlDataSetProdCodeColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue)
        throws Exception {

      if (suppressEvents)
        return;

      // An existing line of rcpDtlDataSet keeps its product: the edit is replaced by the stored
      // PROD_CODE. Box lines that delegate here are not affected, because their data set is a
      // different one.
      if (!dataSet.isEditingNewRow() && dataSet == rcpDtlDataSet) {
        newValue.setString(dataSet.getString("PROD_CODE"));
        return;
      }

      String pCode = newValue.getString();

      // An emptied code clears every product-derived field of the line.
      if (pCode.length() == 0) {
        dataSet.setAssignedNull("PROD_ID");
        dataSet.setAssignedNull("PROD_CLS_ID");
        dataSet.setAssignedNull("PROD_CLS_CODE");
        dataSet.setAssignedNull("PROD_NAME");
        dataSet.setAssignedNull("COLOR_ID");
        dataSet.setAssignedNull("QTY_DIGIT");
        dataSet.setAssignedNull("SPEC_GRP_ID");
        dataSet.setAssignedNull("SPEC_ID");
        dataSet.setAssignedNull("EDITION");
      } else {
        // Without a handoff record, the code is looked up with ProductHelper.getByNumber and
        // replaced by the stored PROD_CODE.
        if (prodRecord == null) {
          VariantHolder vh = new VariantHolder();
          vh.value = new TransientRecordSet();
          VariantHolder vhm = new VariantHolder();

          if (!ProductHelper.getByNumber(pCode, true,
                                         ReceivingAllocateFrame.this, vh, vhm))
            throw new Exception((String)vhm.value);

          prodRecord = ( (RecordSet) vh.value).getRecord(0);
          newValue.setString(prodRecord.getField("PROD_CODE").getString());
        }

        try {
          // Every product field is copied from the record, and the record is then cleared in the
          // finally block.
          dataSet.setBigDecimal("PROD_ID",
                                prodRecord.getField("PROD_ID").getNumber());
          dataSet.setBigDecimal("PROD_CLS_ID",
                                prodRecord.getField("PROD_CLS_ID").getNumber());
          dataSet.setString("PROD_CLS_CODE",
                            prodRecord.getField("PROD_CLS_CODE").getString());
          dataSet.setString("PROD_NAME",
                            prodRecord.getField("PROD_NAME").getString());
          dataSet.setBigDecimal("COLOR_ID",
                                prodRecord.getField("COLOR_ID").getNumber());
          dataSet.setBigDecimal("QTY_DIGIT",
                                prodRecord.getField("QTY_DIGIT").getNumber());
          dataSet.setString("SPEC_GRP_ID",
                            prodRecord.getField("SPEC_GRP_ID").getString());
          dataSet.setBigDecimal("SPEC_ID",
                                prodRecord.getField("SPEC_ID").getNumber());
          dataSet.setString("EDITION",
                            prodRecord.getField("EDITION").getString());
        } finally {
          prodRecord = null;
        }
      }
    }
  }

  private class RcpDtlDataSetProdCodeColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      // Only rows being inserted can choose a product.
      if (!dataSet.isEditingNewRow())
        return null;

      RecordSet records = null;

      if ( (records = ProductSelectDialog.select(
          ReceivingAllocateFrame.this, null, false, false)) != null) {
        prodRecord = records.getRecord(0);

        Variant result = new Variant(Variant.STRING);
        result.setString(prodRecord.getField("PROD_CODE").getString());

        return result;
      }

      return null;
    }
  }

  private class RcpDtlDataSetRcvQtyColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue) {
      // Rounds the received quantity half up to QTY_DIGIT decimal places; with QTY_DIGIT 2, 3.456
      // becomes 3.46.
      if (!newValue.isNull())
        newValue.setBigDecimal(newValue.getBigDecimal().setScale(dataSet.
            getBigDecimal("QTY_DIGIT").intValue(), BigDecimal.ROUND_HALF_UP));
    }

    public void changed(DataSet dataSet, Column column, Variant oldValue) {
      // A changed received quantity invalidates the line's allocations. Every allocation with the
      // same PROD_ID is deleted, and ALLOC_QTY is reset to 0 under the guard.
      suppressEvents = true;

      try {
        // A changed receive quantity discards the product's existing allocations.
        DataRow row = new DataRow(allocDataSet2, new String[] { "PROD_ID"});
        row.setBigDecimal("PROD_ID",
                          dataSet.getBigDecimal("PROD_ID"));

        while (allocDataSet2.locate(row, Locate.FIRST))
          allocDataSet2.deleteRow();

        dataSet.setBigDecimal("ALLOC_QTY",
                              BigDecimal.ZERO);
      } finally {
        suppressEvents = false;
      }
    }
  }

  private class RcpDtlTdDataSetColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant newValue) {
      if (suppressEvents)
        return;

      // New rows may still set their key columns; only existing rows are protected.
      if (dataSet.isEditingNewRow())
        return;

      // Key columns of an existing row keep their stored value.
      if (column.getColumnName().equals("PROD_CLS_CODE") ||
          column.getColumnName().equals("COLOR_CODE") ||
          column.getColumnName().equals("EDITION") ||
          column.getColumnName().equals("SAT_NUM") ||
          column.getColumnName().equals("QTY")) {
        // The edited value is replaced by the stored one, so the edit has no effect.
        Variant oldValue = new Variant();
        dataSet.getVariant(column.getColumnName(), oldValue);
        newValue.setVariant(oldValue);
      }
    }
  }

  private class RcpDtlTdDataSetDataChangeListener extends DataChangeAdapter {
    public void dataChanged(DataChangeEvent e) {
      if (suppressEvents)
        return;

      dirty = true;
      allocateAllMode = false;
      updateControls();
    }
  }

  private class RcpDtlTdDataSetNavigationListener implements NavigationListener {
    public void navigated(NavigationEvent navigationEvent) {
      // Only the spread quantity grid reloads here, and only after Preprocess. The guard stops
      // reloadAllocations from re-entering through its own navigation.
      if (suppressEvents)
        return;

      if (receiveTable.getDataSet() != rcpDtlTdDataSet)
        return;

      if (allocateAllMode) {
        suppressEvents = true;

        try {
          reloadAllocations();
        } finally {
          suppressEvents = false;
        }
      }
    }
  }

  private class RcpDtlTdDataSetTdKeysValidateListener implements
      TdKeysValidateListener {
    public void validate(TdDataSet dataSet, ReadWriteRow keys) {
      // Without both a class code and a spec number no product can be resolved, so PROD_CODE is
      // cleared.
      if (keys.getString("PROD_CLS_CODE").length() == 0 ||
          keys.getString("SPEC_NUM").length() == 0) {
        dataSet.getDataSet().setAssignedNull("PROD_CODE");
        return;
      }

      VariantHolder vh = new VariantHolder();
      vh.value = new TransientRecordSet();
      VariantHolder vhm = new VariantHolder();

      try {
        // The product is found by class code, color code, the spec number prefixed with "#", and
        // edition.
        if (!ProductHelper.getByNumber(new Object[] {
                                       keys.getString("PROD_CLS_CODE"),
                                       keys.getString("COLOR_CODE"),
                                       "#" + keys.getString("SPEC_NUM"),
                                       keys.getString("EDITION")
                                       }, false, null,
                                       vh, vhm))
          throw new Exception( (String) vhm.value);

        // The record is handed to the PROD_CODE change listener through prodRecord, so setting
        // PROD_CODE does not look the product up again.
        prodRecord = ( (RecordSet) vh.value).getRecord(0);
        dataSet.getDataSet().setString("PROD_CODE",
                                       prodRecord.getField("PROD_CODE").
                                       getString());
      } catch (Exception ex) {
        // Any failure of the lookup surfaces as a DataSetException with the helper's message.
        throw new DataSetException(ex.getMessage());
      }
    }
  }

  private class DtlAllocDataSetEditListener extends EditAdapter {

    @Override
    public void deleting(DataSet set) {
      if (suppressEvents)
        return;

      // The shield is turned off so that locate sees every result row.
      if (filterCheckBox.isSelected()) {
        filterCheckBox.doClick();
      }

      suppressEvents = true;

      try {
        DataRow locator_ = null;

        // With the spread destination view, the result row is looked up in allocView by source
        // document, class, color and edition. Otherwise it is looked up in dtlAllocDataSet by
        // source document and PROD_ID.
        if (allocateCheckBox.isSelected()) {
          locator_ = new DataRow(allocView, new String[] {
              "SRC_DOC_UNIT_ID", "SRC_DOC_TYPE", "SRC_DOC_NUM",
              "PROD_CLS_ID", "COLOR_ID", "EDITION" });
          locator_.setBigDecimal("PROD_CLS_ID",
              set.getBigDecimal("PROD_CLS_ID"));
          locator_.setBigDecimal("COLOR_ID",
              set.getBigDecimal("COLOR_ID"));
          locator_.setString("EDITION",
              set.getString("EDITION"));
        } else {
          locator_ = new DataRow(dtlAllocDataSet, new String[] {
              "SRC_DOC_UNIT_ID", "SRC_DOC_TYPE", "SRC_DOC_NUM",
              "PROD_ID" });
          locator_.setBigDecimal("PROD_ID",
              set.getBigDecimal("PROD_ID"));
        }

        locator_.setBigDecimal("SRC_DOC_UNIT_ID",
            set.getBigDecimal("SRC_DOC_UNIT_ID"));
        locator_.setString("SRC_DOC_TYPE",
            set.getString("SRC_DOC_TYPE"));
        locator_.setString("SRC_DOC_NUM",
            set.getString("SRC_DOC_NUM"));

        // A missing row leaves the allocation grid unchanged.
        if (allocTable.getDataSet().locate(locator_, Locate.FIRST))
          allocTable.getDataSet().deleteRow();

        locator_ = new DataRow(rcpDtlDataSet, new String[] { "PROD_ID" });
        locator_.setBigDecimal("PROD_ID",
            set.getBigDecimal("PROD_ID"));

        // Example: a line with ALLOC_QTY 9 loses a candidate with ALLOC_QTY 3 and keeps 6.
        if (rcpDtlDataSet.locate(locator_, Locate.FIRST)) {
          rcpDtlDataSet.setBigDecimal("ALLOC_QTY", rcpDtlDataSet
              .getBigDecimal("ALLOC_QTY")
              .subtract(set.getBigDecimal("ALLOC_QTY")));

          rcpDtlDataSet.post();
        }
      } finally {
        suppressEvents = false;
      }
    }

  }

  private class DtlAllocDataSetRowFilterListener implements
      RowFilterListener {

    public void filterRow(ReadRow row, RowFilterResponse response) {

      // Only requirements with an open positive quantity are offered as candidates.
      if (row.getBigDecimal("QTY").compareTo(BigDecimal.ZERO) > 0)
        response.add();
      else
        response.ignore();
    }

  }

  private class DtlAllocDataSetAllocQtyColumnChangeListener extends
      ColumnChangeAdapter {

    public void validate(DataSet set, Column column,
        Variant newval) throws Exception, DataSetException {
      if (suppressEvents)
        return;

      // The entered value is rounded half up to QTY_DIGIT places before it is checked.
      if (!newval.isNull())
        newval.setBigDecimal(newval.getBigDecimal().setScale(
            set.getBigDecimal("QTY_DIGIT").intValue(),
            BigDecimal.ROUND_HALF_UP));

      if (newval.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
        throw new DataSetException(MessageFormat.format(DataModel
            .getDefault().getSentence(
                "MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
            DataModel.getDefault().getCaption("RCP_DTL.ALLOC_QTY"),
            BigDecimal.ZERO));
      }
			
      // Setting a candidate to zero gives its previous ALLOC_QTY back to the current product line,
      // and the value is then accepted.
      if (newval.getBigDecimal().compareTo(BigDecimal.ZERO) == 0) {

        try {
          suppressEvents = true;

          rcpDtlDataSet.setBigDecimal("ALLOC_QTY", rcpDtlDataSet
              .getBigDecimal("ALLOC_QTY")
              .subtract(set.getBigDecimal("ALLOC_QTY")));

        } finally {
          suppressEvents = false;
        }

        return;
      }
			
      BigDecimal maxRemainAllocQty = BigDecimal.ZERO;
      boolean isSynced = false;

      // In the flat view the receipt detail is already on the row; in the spread view it is
      // moved to the matching product when needed.
      if (receiveTable.getDataSet() == rcpDtlDataSet) {
        isSynced = true;
      } else if (receiveTable.getDataSet() == rcpDtlTdDataSet) {
        isSynced = rcpDtlDataSet
            .getBigDecimal("PROD_ID").equals(
                set.getBigDecimal("PROD_ID"));

        if (!isSynced) {
          DataRow findRow = new DataRow(rcpDtlDataSet, "PROD_ID");
          findRow.setBigDecimal("PROD_ID",
              set.getBigDecimal("PROD_ID"));

          isSynced = rcpDtlDataSet.locate(findRow, Locate.FIRST);
        }
      }

      if (isSynced) {
        BigDecimal rcvQty = rcpDtlDataSet
            .getBigDecimal("RCV_QTY");
        BigDecimal allocQty = rcpDtlDataSet
            .getBigDecimal("ALLOC_QTY");

        // Example: RCV_QTY 10 and ALLOC_QTY 7 leave 3. Raising a candidate from 2 to 5 is a change
        // of 3 and passes, raising it to 6 is a change of 4 and fails, and a candidate with QTY 4
        // also rejects 5.
        maxRemainAllocQty = rcvQty.subtract(allocQty);
      }

      BigDecimal change = newval
          .getBigDecimal()
          .subtract(set.getBigDecimal("ALLOC_QTY"));

      if (change.compareTo(maxRemainAllocQty) <= 0
          && newval.getBigDecimal().compareTo(
              set.getBigDecimal("QTY")) <= 0) {

        try {
          suppressEvents = true;

          // The accepted change, which is negative for decreases, is added to the line total under
          // the guard.
          rcpDtlDataSet.setBigDecimal("ALLOC_QTY", rcpDtlDataSet
              .getBigDecimal("ALLOC_QTY").add(change));

        } finally {
          suppressEvents = false;
        }
				
      } else
        throw new DataSetException(resourceBundle.getString("MSG_ALLOC_QTY_EXCEEDS_LIMIT"));
    }

    public void changed(DataSet set, Column column,
        Variant newval) {
      if (suppressEvents)
        return;

      // Once an edit is accepted, the shield is turned off and the row with the same source
      // document and PROD_ID is synchronised: a zero value deletes it, and any other value inserts
      // it when missing, copied from the edited row, and sets its QTY.
      if (filterCheckBox.isSelected()) {
        filterCheckBox.doClick();
				
      }
			
      suppressEvents = true;

      dtlAllocDataSet.setEnableInsert(true);
			
      try {
        DataRow locator_ = new DataRow(dtlAllocDataSet, new String[] {
            "SRC_DOC_UNIT_ID", "SRC_DOC_TYPE", "SRC_DOC_NUM",
            "PROD_ID" });
				
        locator_.setBigDecimal("SRC_DOC_UNIT_ID",
            set.getBigDecimal("SRC_DOC_UNIT_ID"));
        locator_.setString("SRC_DOC_TYPE",
            set.getString("SRC_DOC_TYPE"));
        locator_.setString("SRC_DOC_NUM",
            set.getString("SRC_DOC_NUM"));
        locator_.setBigDecimal("PROD_ID",
            set.getBigDecimal("PROD_ID"));
				
        boolean isLocated = dtlAllocDataSet.locate(locator_, Locate.FIRST);
				
        if (newval.getBigDecimal().compareTo(BigDecimal.ZERO) == 0) {
					
          if (isLocated)
            dtlAllocDataSet.deleteRow();
        } else {
          if (!isLocated) {
            dtlAllocDataSet.insertRow(false);
            set.copyTo(dtlAllocDataSet);
          }
					
          dtlAllocDataSet.setBigDecimal("QTY", newval.getBigDecimal());
        }
				
      } finally {
        // The located or inserted row is posted, and inserts are disabled again, even when the
        // update throws.
        dtlAllocDataSet.post();
				
        suppressEvents = false;
				
        dtlAllocDataSet.setEnableInsert(false);
      }

      // The edit counts as an unsaved change of the plan.
      dirty = true;

      updateControls();
    }

  }

  private class DtlAllocDeleteAction extends AbstractAction {

    DtlAllocDeleteAction() {
      super(DataModel.getDefault().getPopUp("DELETE_LINE"), null);

      if (!Beans.isDesignTime())
        putValue(SMALL_ICON, new ImageIcon(getClass()
            .getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/deleteDetail.png")));

      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "DELETE_LINE"));
    }

    public void actionPerformed(ActionEvent e) {
      long[] rows;

      // Selected rows are turned into internal ids before deleting, because visible indexes shift
      // with each deletion. Each deletion runs the destination set's deleting listener.
      if (dtlAllocTable.getSelectedRowCount() > 1) {
        int[] selectedRows = dtlAllocTable.getSelectedRows();

        rows = new long[selectedRows.length];

        for (int i = 0; i < selectedRows.length; i++) {
          dtlAllocTable.getDataSet().goToRow(selectedRows[i]);

          rows[i] = dtlAllocTable.getDataSet().getInternalRow();
        }
      } else
        rows = new long[] { dtlAllocTable.getDataSet()
            .getInternalRow() };

      for (long row : rows) {
        if (dtlAllocTable.getDataSet().getInternalRow() != row)
          dtlAllocTable.getDataSet().goToInternalRow(row);

        dtlAllocTable.getDataSet().deleteRow();
      }

      dtlAllocTable.getDataSet().post();
    }

  }

  private class MasterDataSetDelivWarehNumColumnChangeListener extends
      ColumnChangeAdapter {

    public void validate(DataSet set, Column c,
        Variant newval) throws Exception {
      // An empty delivery warehouse number clears its id and name.
      if (newval.getString().length() == 0) {

        newval.setNull(1);

        set.setAssignedNull("DELIV_WAREH_ID");
        set.setAssignedNull("DELIV_WAREH_NAME");
      } else {
        BigDecimal deliv_unit_id = set.getBigDecimal("DELIV_UNIT_ID");

        // A delivery warehouse can only be resolved inside a delivery unit, so the unit must be
        // set first. An id whose intValue is 0 counts as missing, and focus moves to the delivery
        // unit field.
        if (deliv_unit_id == null || deliv_unit_id.intValue() == 0) {
          delivUnitNumField.requestFocusInWindow();

          throw new Exception(
              MessageFormat.format(DataModel.getDefault()
                  .getSentence("MSG_FIELD_IS_REQUIRED"),
                  DataModel.getDefault().getCaption(
                      "DELIV_UNIT.DELIV_UNIT_NUM")));
        }

        // Unless the dialog delivered the same number, the value is looked up as a unit of type WH
        // under the delivery unit and replaced by the stored UNIT_NUM.
        if (warehouseRecord == null
            || !warehouseRecord.getField("UNIT_NUM").getString()
                .equals(newval.getString())) {
          VariantHolder ret_set = new VariantHolder();
          ret_set.value = new TransientRecordSet();
          VariantHolder errtext = new VariantHolder();

          try {
            if (!SysUnitHelper.get(deliv_unit_id, newval
                .toString(), "WH", true, ReceivingAllocateFrame.this,
                ret_set, errtext)) {
              throw new Exception((String) errtext.value);
            }

            warehouseRecord = ((RecordSet) ret_set.value).getRecord(0);

            newval.setString(warehouseRecord.getField("UNIT_NUM")
                .getString());
          } catch (Exception e) {
            throw new DataAwareException(
                1004,
                e.getMessage(), c, delivWarehField);
          }
        }

        set.setBigDecimal("DELIV_WAREH_ID", warehouseRecord.getField("UNIT_ID")
            .getNumber());
        set.setString("DELIV_WAREH_NAME", warehouseRecord.getField("UNIT_NAME")
            .getString());

        // The handoff record is cleared so that the next value is looked up again.
        warehouseRecord = null;
      }
    }

  }

  private class MasterDataSetDelivWarehNumColumnCustomEditListener implements
      ColumnCustomEditListener {

    public Variant customEdit(DataSet set, Column c) {
      BigDecimal deliv_unit_id = set.getBigDecimal("DELIV_UNIT_ID");

      // Without a delivery unit the dialog cannot be scoped. DELIV_UNIT_ID and DELIV_WAREH_NAME
      // are cleared, a required-field message is shown, focus moves to the delivery unit field,
      // and no value is returned.
      if (deliv_unit_id == null || deliv_unit_id.intValue() == 0) {
        set.setAssignedNull("DELIV_UNIT_ID");
        set.setAssignedNull("DELIV_WAREH_NAME");

        JOptionPane.showMessageDialog(ReceivingAllocateFrame.this, MessageFormat
            .format(DataModel.getDefault().getSentence(
                "MSG_FIELD_IS_REQUIRED"), DataModel.getDefault()
                .getCaption("DELIV_UNIT.DELIV_UNIT_NUM")),
            ReceivingAllocateFrame.this.getTitle(),
            JOptionPane.ERROR_MESSAGE);

        delivUnitNumField.requestFocusInWindow();

        return null;
      }

      RecordSet rcd_set;

      // The picked warehouse is stored for the change listener and its number returned as the new
      // value.
      if ((rcd_set = SysOwnerUnitSelectDialog.select(ReceivingAllocateFrame.this, deliv_unit_id,
          "WH", null, false, true)) != null) {
        warehouseRecord = rcd_set.getRecord(0);

        Variant varian = new Variant(16);
        varian.setString(warehouseRecord.getField("UNIT_NUM").getString());
        return varian;
      } else {
        return null;
      }
    }

  }

  private class GenerateAction extends AbstractAction {

    public GenerateAction() {
      super(DataModel.getDefault().getCaption("GENERATE"), null);

      if (!Beans.isDesignTime())
        putValue(SMALL_ICON, new ImageIcon(getClass()
            .getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/generate.png")));

      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "GENERATE"));
    }

    public void actionPerformed(ActionEvent e) {
      worker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          // PROGRESS carries the selected GRN progress code, or null when no GRN is to be
          // generated.
          HashMap hints = new HashMap();
          hints
              .put("PROGRESS",
                  (generateGrnCheckBox.isSelected() ? 
                      ((CodeValue) progressCombo.getSelectedItem()).code
                          .toString() : null));

          VariantHolder info = new VariantHolder();
          VariantHolder ret_set = new VariantHolder();
          ReceivePlan receivePlan = new RMIProxy(Consumer
              .getDefaultConsumer().getSession())
              .newStub(ReceivePlan.class);
					
          // The plan is identified by owner and plan number. A false result becomes an exception
          // carrying the server's message.
          if (!receivePlan.generate(new Object[] {
              ownerId,
              planNumCombo.getSelectedItem()
                  .toString() },
              hints, ret_set, info)) {
            throw new Exception((String) info.value);
          }

          return ret_set.value;
        }

      });

      worker.setHook(new WireWorker.Hook() {
        public void hook(Object ret) {
          worker.setHook(null);
          // The worker returns the list of generated GRN numbers.
          ArrayList<String> grns = (ArrayList<String>) ret;
					
          if (grns.size() > 0) {
            // Builds one OR condition with an AND branch per GRN. Example: for G1 and G2 the
            // condition is (UNIT_ID = owner AND GRN_NUM = G1) OR (UNIT_ID = owner AND GRN_NUM =
            // G2), and DocHelper opens the GRN documents matching it.
            ConditionTree conditionTree = new ConditionTree();
            conditionTree
                .setRoot(new ConditionJointNode(
                    "OR"));
            for (int i = 0; i < grns.size(); i++) {
              ConditionJointNode jointNode = new ConditionJointNode(
                  "AND");
              conditionTree.addChildLast(conditionTree.getRoot(),
                  jointNode);
              ConditionLeafNode leafNode = new ConditionLeafNode(
                  "UNIT_ID",
                  RecordFieldFormat.NUMBER,
                  "=");
              leafNode.setNumber(ownerId);
              conditionTree.addChildLast(jointNode, leafNode);
              leafNode = new ConditionLeafNode(
                  "GRN_NUM",
                  RecordFieldFormat.STRING,
                  "=");
              leafNode.setString(grns.get(i));
              conditionTree.addChildLast(jointNode, leafNode);
            }

            DocHelper.show(ReceivingAllocateFrame.this, "GRN", conditionTree);
          }

          // The processed plan is removed from the combo, and its neighbour is selected by the
          // same rule as in RemoveAction.
          int index = planNumCombo.getSelectedIndex();
          DefaultComboBoxModel model = (DefaultComboBoxModel) planNumCombo
              .getModel();
          model.removeElementAt(index);
				
          if (planNumCombo.getItemCount() > 1)
            planNumCombo.setSelectedIndex(Math.min(index, planNumCombo.getItemCount() - 1));
        }

      });

      worker.start();
    }

  }

  private class GenerateGrnCheckItemListener implements ItemListener {

    public void itemStateChanged(ItemEvent e) {
      // The progress combo and the PUO and SRC options only apply while GRNs are generated.
      // Turning the option off also clears PUO and SRC, and leaves PUC as it is.
      if (e.getStateChange() == ItemEvent.SELECTED) {
        progressCombo.setEnabled(true);
        puoCheckBox.setEnabled(true);
        srcCheckBox.setEnabled(true);
      } else {
        progressCombo.setEnabled(false);
        puoCheckBox.setEnabled(false);
        srcCheckBox.setEnabled(false);
        puoCheckBox.setSelected(false);
        srcCheckBox.setSelected(false);
      }
    }

  }
  private PerspectiveAction perspectiveAction = new PerspectiveAction();
  private ReceiveNewNewAction receiveNewNewAction = new ReceiveNewNewAction();

  private void reloadAllocations() {
    // With no receive lines there is nothing to match.
    if (receiveTable.getDataSet().getRowCount() == 0) {
      return;
    }

    // The shield is turned off so that the candidate sets are rebuilt without a filter.
    if (filterCheckBox.isSelected()) {
      filterCheckBox.doClick();
    }

    // Candidates of both modes are discarded and rebuilt below from index1, which must already be
    // built by Preprocess. Every caller runs only after that: the navigation listeners check
    // allocateAllMode, and the clear action checks index1.
    allocQtyDataSet.empty();
    allocQtyTdDataSet.empty();
    allocBoxDataSet.empty();
    allocBoxTdDataSet.empty();

    // Quantity mode: the flat grid uses the current line, and the spread grid uses every product
    // line with the spread row's class, color and edition, found by locateMatchingRows.
    if (receiveTable.getDataSet() == rcpDtlDataSet
        || receiveTable.getDataSet() == rcpDtlTdDataSet) {
      allocQtyDataSet.setEnableInsert(true);
      allocQtyTdDataSet.setEnableInsert(true);

      try {
        DataRow row2 = new DataRow(allocDataSet2,
            new String[] { "SRC_DOC_UNIT_ID", "SRC_DOC_TYPE", "SRC_DOC_NUM", "PROD_ID" });
        long[] rows;

        if (receiveTable.getDataSet() == rcpDtlDataSet) {
          rows = new long[] { rcpDtlDataSet.getInternalRow() };
        } else {
          rows = locateMatchingRows();
        }

        for (long row : rows) {
          if (rcpDtlDataSet.getInternalRow() != row) {
            rcpDtlDataSet.goToInternalRow(row);
          }

          com.jalratro.econnect.dataformat.Record[] records = index1.list();

          if (records != null) {
            for (com.jalratro.econnect.dataformat.Record r2 : records) {
              // With the spread check box selected, requirements match by class, color and
              // edition; otherwise they match by PROD_ID.
              if (matchByClassCheckBox.isSelected() ? (r2.getField("PROD_CLS_ID").getNumber()
                  .compareTo(rcpDtlDataSet.getBigDecimal("PROD_CLS_ID")) == 0)
                      && (r2.getField("COLOR_ID").getNumber()
                          .compareTo(rcpDtlDataSet.getBigDecimal("COLOR_ID")) == 0)
                      && r2.getField("EDITION").getString()
                          .equals(rcpDtlDataSet.getString("EDITION"))
                  : r2.getField("PROD_ID").getNumber()
                      .compareTo(rcpDtlDataSet.getBigDecimal("PROD_ID")) == 0) {
                // Exclude zero and negative allocations
                if (r2.getField("QTY").getNumber().compareTo(BigDecimal.ZERO) > 0) {
                  allocQtyDataSet.insertRow(false);
                  DataSetHelper
                      .loadRowFromRecord(allocQtyDataSet, r2);

                  row2.setBigDecimal("SRC_DOC_UNIT_ID",
                      allocQtyDataSet.getBigDecimal("SRC_DOC_UNIT_ID"));
                  row2.setString("SRC_DOC_TYPE",
                      allocQtyDataSet.getString("SRC_DOC_TYPE"));
                  row2.setString("SRC_DOC_NUM",
                      allocQtyDataSet.getString("SRC_DOC_NUM"));
                  row2.setBigDecimal("PROD_ID",
                      allocQtyDataSet.getBigDecimal("PROD_ID"));

                  // A candidate shows the quantity already allocated to it as ALLOC_QTY, taken
                  // from the result row with the same source document and PROD_ID.
                  if (allocDataSet2.locate(row2, Locate.FIRST)) {
                    allocQtyDataSet.setBigDecimal("ALLOC_QTY",
                        allocDataSet2.getBigDecimal("QTY"));
                  }

                  allocQtyDataSet.post();
                }
              }
            }
          }
        }
      } finally {
        allocQtyDataSet.setEnableInsert(false);
        allocQtyTdDataSet.setEnableInsert(false);
      }
    } else if (receiveTable.getDataSet() == allocTdDataSet) {
      allocBoxDataSet.setEnableInsert(true);
      allocBoxTdDataSet.setEnableInsert(true);

      try {
        DataRow row2 = new DataRow(allocTdDataSet2,
            new String[] { "SRC_DOC_UNIT_ID", "SRC_DOC_TYPE", "SRC_DOC_NUM", "PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR" });
        com.jalratro.econnect.dataformat.Record[] records = index1.list();

        if (records != null) {
          for (com.jalratro.econnect.dataformat.Record r2 : records) {
            if (r2.getField("PROD_CLS_ID").getNumber()
                .compareTo(allocTdDataSet.getBigDecimal("PROD_CLS_ID")) == 0 &&
                r2.getField("COLOR_ID").getNumber()
                    .compareTo(allocTdDataSet.getBigDecimal("COLOR_ID")) == 0 &&
                r2.getField("EDITION").getString()
                    .equals(allocTdDataSet.getString("EDITION")) &&
                r2.getField("EGN_STR").getString()
                    .equals(allocTdDataSet.getString("EGN_STR"))) {
              allocBoxTdDataSet.insertRow(false);
              DataSetHelper.loadRowFromRecord(allocBoxTdDataSet, r2);
              // Fill in quantity from EIGEN_STRING
              SpecHelper.fillInEigenString(allocBoxTdDataSet.getString("EGN_STR"),
                  allocBoxTdDataSet, "QTY", true);

              row2.setBigDecimal("SRC_DOC_UNIT_ID",
                  allocBoxTdDataSet.getBigDecimal("SRC_DOC_UNIT_ID"));
              row2.setString("SRC_DOC_TYPE",
                  allocBoxTdDataSet.getString("SRC_DOC_TYPE"));
              row2.setString("SRC_DOC_NUM",
                  allocBoxTdDataSet.getString("SRC_DOC_NUM"));
              row2.setBigDecimal("PROD_CLS_ID",
                  allocBoxTdDataSet.getBigDecimal("PROD_CLS_ID"));
              row2.setBigDecimal("COLOR_ID",
                  allocBoxTdDataSet.getBigDecimal("COLOR_ID"));
              row2.setString("EDITION",
                  allocBoxTdDataSet.getString("EDITION"));
              row2.setString("EGN_STR",
                  allocBoxTdDataSet.getString("EGN_STR"));

              if (allocTdDataSet2.locate(row2, Locate.FIRST)) {
                allocBoxTdDataSet.setBigDecimal("ALLOC_BOX",
                    allocTdDataSet2.getBigDecimal("BOX"));
              }

              allocBoxDataSet.post();
              allocBoxTdDataSet.post();
            }
          }
        }
      } finally {
        allocBoxDataSet.setEnableInsert(false);
        allocBoxTdDataSet.setEnableInsert(false);
      }
    }

    // The destination grid starts at its first candidate.
    destinationTable.getDataSet().first();
  }

  private void allocateRows() {
    // Allocates greedily, taking requirements in the order index1.list returns them. The quantity
    // index is built on PROD_ID, REQD_DATE, DOC_DATE, SRC_DOC_TYPE and SRC_DOC_NUM, and the box
    // index on the box key followed by the same date and document columns. The shield is turned
    // off first so that every result row can be located.
    if (filterCheckBox.isSelected()) {
      filterCheckBox.doClick();
    }

    if (receiveTable.getDataSet() == rcpDtlDataSet
        || receiveTable.getDataSet() == rcpDtlTdDataSet) {
      allocDataSet2.setEnableInsert(true);
      allocView.setEnableInsert(true);
      // Inserts into the result sets and edits of ALLOC_QTY are allowed only inside this method
      // and switched off again in the finally block.
      rcpDtlDataSet.getColumn("ALLOC_QTY").setEditable(true);

      try {
        long[] rows;

        if (receiveTable.getDataSet() == rcpDtlDataSet) {
          rows = new long[] { rcpDtlDataSet.getInternalRow() };
        } else {
          rows = locateMatchingRows();
        }

        DataRow row2 = new DataRow(allocDataSet2,
            new String[] { "SRC_DOC_UNIT_ID", "SRC_DOC_TYPE", "SRC_DOC_NUM", "PROD_ID" });

        for (long row : rows) {
          if (rcpDtlDataSet.getInternalRow() != row) {
            rcpDtlDataSet.goToInternalRow(row);
          }

          // The quantity still to allocate is RCV_QTY minus ALLOC_QTY. The loop stops at the first
          // matching requirement once it reaches zero.
          BigDecimal rqtyRemains =
              rcpDtlDataSet.getBigDecimal("RCV_QTY").subtract(
                  rcpDtlDataSet.getBigDecimal("ALLOC_QTY"));
          com.jalratro.econnect.dataformat.Record[] records = index1.list();

          if (records != null) {
            for (com.jalratro.econnect.dataformat.Record r2 : records) {
              // In quantity mode requirements match by PROD_ID only, whichever view is shown.
              if (r2.getField("PROD_ID").getNumber()
                  .compareTo(rcpDtlDataSet.getBigDecimal("PROD_ID")) == 0) {
                if (rqtyRemains.compareTo(BigDecimal.ZERO) <= 0) {
                  break;
                }

                BigDecimal inventQty = r2.getField("QTY").getNumber();

                // Exclude zero and negative inventory
                if (inventQty.compareTo(BigDecimal.ZERO) > 0) {
                  BigDecimal allocated = BigDecimal.ZERO;

                  row2.setBigDecimal("SRC_DOC_UNIT_ID",
                      r2.getField("SRC_DOC_UNIT_ID").getNumber());
                  row2.setString("SRC_DOC_TYPE", r2.getField("SRC_DOC_TYPE")
                      .getString());
                  row2.setString("SRC_DOC_NUM", r2.getField("SRC_DOC_NUM")
                      .getString());
                  row2.setBigDecimal("PROD_ID",
                      r2.getField("PROD_ID").getNumber());

                  // When an allocation row already exists for this source, it is
                  // raised towards the full inventory quantity, capped by
                  // rqtyRemains like the new-row branch.
                  if (allocDataSet2.locate(row2, Locate.FIRST)) {
                    // Just set quantity if existing allocation record
                    allocated =
                        inventQty.subtract(allocDataSet2
                            .getBigDecimal("QTY"));
                    if (allocated.compareTo(rqtyRemains) > 0) {
                      allocated = rqtyRemains;
                    }

                    if (allocated.compareTo(BigDecimal.ZERO) > 0) {
                      allocDataSet2.setBigDecimal("QTY",
                          allocDataSet2.getBigDecimal("QTY").add(
                              allocated));
                      allocDataSet2.post();
                    } else {
                      allocated = BigDecimal.ZERO;
                    }
                  } else {
                    // A new allocation takes the smaller of the remaining quantity and the
                    // requirement. Example: RCV_QTY 10 against requirements 4, 3 and 5 allocates
                    // 4, 3 and 3 and leaves 0.
                    allocated =
                        (rqtyRemains.compareTo(inventQty) > 0 ? inventQty
                            : rqtyRemains);

                    // Make a new allocation if not existing one
                    allocDataSet2.insertRow(false);
                    DataSetHelper.loadRowFromRecord(allocDataSet2, r2);
                    allocDataSet2.setBigDecimal("QTY", allocated);
                    allocDataSet2.post();
                  }

                  rqtyRemains = rqtyRemains.subtract(allocated);
                }
              }
            }
          }

          // ALLOC_QTY is written only when something was allocated; it becomes RCV_QTY minus what
          // remains, 10 in the example above.
          if (rqtyRemains.compareTo(rcpDtlDataSet.getBigDecimal("RCV_QTY").subtract(
              rcpDtlDataSet.getBigDecimal("ALLOC_QTY"))) != 0) {
            rcpDtlDataSet.setBigDecimal("ALLOC_QTY",
                rcpDtlDataSet.getBigDecimal("RCV_QTY").subtract(rqtyRemains));
            rcpDtlDataSet.post();
          }
        }
      } finally {
        allocDataSet2.setEnableInsert(false);
        allocView.setEnableInsert(false);
        rcpDtlDataSet.getColumn("ALLOC_QTY").setEditable(false);
      }
    } else if (receiveTable.getDataSet() == allocTdDataSet) {
      allocDataSet.setEnableInsert(true);
      allocTdDataSet2.setEnableInsert(true);
      boxStorageDataSet.getColumn("ALLOC_BOX").setEditable(true);
      allocTdDataSet.getColumn("ALLOC_BOX").setEditable(true);

      try {
        DataRow row2 = new DataRow(allocTdDataSet2,
            new String[] { "SRC_DOC_UNIT_ID", "SRC_DOC_TYPE", "SRC_DOC_NUM", "PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR" });
        // Box mode works the same way with boxes: the remaining boxes are RCV_BOX minus ALLOC_BOX
        // of the current box line.
        BigDecimal boxRemains =
            allocTdDataSet.getBigDecimal("RCV_BOX").subtract(
                allocTdDataSet.getBigDecimal("ALLOC_BOX"));
        com.jalratro.econnect.dataformat.Record[] records = index1.list();

        if (records != null) {
          for (com.jalratro.econnect.dataformat.Record r2 : records) {
            if (r2.getField("PROD_CLS_ID").getNumber()
                .compareTo(allocTdDataSet.getBigDecimal("PROD_CLS_ID")) == 0 &&
                r2.getField("COLOR_ID").getNumber()
                    .compareTo(allocTdDataSet.getBigDecimal("COLOR_ID")) == 0 &&
                r2.getField("EDITION").getString()
                    .equals(allocTdDataSet.getString("EDITION")) &&
                r2.getField("EGN_STR").getString()
                    .equals(allocTdDataSet.getString("EGN_STR"))) {
              if (boxRemains.compareTo(BigDecimal.ZERO) <= 0) {
                break;
              }

              BigDecimal invBox = r2.getField("BOX").getNumber();

              // Exclude zero and negative inventory
              if (invBox.compareTo(BigDecimal.ZERO) > 0) {
                BigDecimal allocated = BigDecimal.ZERO;

                row2.setBigDecimal("SRC_DOC_UNIT_ID",
                    r2.getField("SRC_DOC_UNIT_ID").getNumber());
                row2.setString("SRC_DOC_TYPE", r2.getField("SRC_DOC_TYPE")
                    .getString());
                row2.setString("SRC_DOC_NUM", r2.getField("SRC_DOC_NUM")
                    .getString());
                row2.setBigDecimal("PROD_CLS_ID",
                    r2.getField("PROD_CLS_ID").getNumber());
                row2.setBigDecimal("COLOR_ID",
                    r2.getField("COLOR_ID").getNumber());
                row2.setString("EDITION",
                    r2.getField("EDITION").getString());
                row2.setString("EGN_STR",
                    r2.getField("EGN_STR").getString());

                // As in the quantity mode, an existing allocation is raised towards the
                // full invBox, capped by boxRemains like the new-row branch.
                if (allocTdDataSet2.locate(row2, Locate.FIRST)) {
                  // Just set box if existing allocation record
                  allocated =
                      invBox.subtract(allocTdDataSet2
                          .getBigDecimal("BOX"));
                  if (allocated.compareTo(boxRemains) > 0) {
                    allocated = boxRemains;
                  }

                  if (allocated.compareTo(BigDecimal.ZERO) > 0) {
                    allocTdDataSet2.setBigDecimal("BOX",
                        allocTdDataSet2.getBigDecimal("BOX")
                            .add(allocated));
                    allocDataSet.post();
                    allocTdDataSet2.post();
                  } else {
                    allocated = BigDecimal.ZERO;
                  }
                } else {
                  // A new box allocation takes the smaller of the remaining boxes and the
                  // requirement's BOX, and its QTY columns are filled from EGN_STR.
                  allocated =
                      (boxRemains.compareTo(invBox) > 0 ? invBox
                          : boxRemains);

                  // Make a new allocation if not existing one
                  allocTdDataSet2.insertRow(false);
                  DataSetHelper.loadRowFromRecord(allocTdDataSet2, r2);
                  // Fill in quantity from EIGEN_STRING
                  SpecHelper.fillInEigenString(
                      allocTdDataSet2.getString("EGN_STR"),
                      allocTdDataSet2, "QTY", true);

                  allocTdDataSet2.setBigDecimal("BOX", allocated);
                  allocDataSet.post();
                  allocTdDataSet2.post();
                }

                boxRemains = boxRemains.subtract(allocated);
              }
            }
          }

          // ALLOC_BOX of the box line becomes RCV_BOX minus the boxes left, and is written only
          // when it changed.
          if (boxRemains.compareTo(allocTdDataSet.getBigDecimal("RCV_BOX")
              .subtract(allocTdDataSet.getBigDecimal("ALLOC_BOX"))) != 0) {
            allocTdDataSet.setBigDecimal("ALLOC_BOX",
                allocTdDataSet.getBigDecimal("RCV_BOX").subtract(boxRemains));
            allocTdDataSet.post();
          }
        }
      } finally {
        allocDataSet.setEnableInsert(false);
        allocTdDataSet2.setEnableInsert(false);
        boxStorageDataSet.getColumn("ALLOC_BOX").setEditable(false);
        allocTdDataSet.getColumn("ALLOC_BOX").setEditable(false);
      }
    }
  }

  private void validateWarehouse(DataSet dataSet, ReadWriteRow row) {
    // The header cannot be posted without a resolved warehouse; the error points at warehNumField.
    if (masterDataSet.isNull("WAREH_ID")) {
      throw new ColumnRequiredException(masterDataSet.getColumn("WAREH_NUM"), warehNumField);
    }
  }

  private void validateQtyRow(DataSet dataSet, ReadWriteRow row) {
    // A line needs a product code and a received quantity. A missing ALLOC_QTY defaults to 0 so
    // that the totals and the allocation arithmetic work.
    if (row.getString("PROD_CODE").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("PROD_CODE"), receiveTable);
    }
    if (row.isNull("RCV_QTY")) {
      throw new ColumnRequiredException(rcpDtlDataSet.getColumn("RCV_QTY"), receiveTable);
    }
    if (row.isNull("ALLOC_QTY")) {
      row.setBigDecimal("ALLOC_QTY", BigDecimal.ZERO);
    }
  }

  private void validateBoxRow(DataSet dataSet, ReadWriteRow row) {
    // A box line needs a class and a color, and the current row of allocTdDataSet needs RCV_BOX. A
    // missing ALLOC_BOX defaults to 0.
    if (row.getString("PROD_CLS_CODE").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("PROD_CLS_CODE"), receiveTable);
    }
    if (row.isNull("COLOR_ID")) {
      throw new ColumnRequiredException(row.getColumn("COLOR_CODE"), receiveTable);
    }

    if (allocTdDataSet.isNull("RCV_BOX")) {
      throw new ColumnRequiredException(allocTdDataSet.getColumn("RCV_BOX"), receiveTable);
    }
    if (allocTdDataSet.isNull("ALLOC_BOX")) {
      allocTdDataSet.setBigDecimal("ALLOC_BOX", BigDecimal.ZERO);
    }

    String eigenString;
    // Without a SAT, EGN_STR is computed from the row's quantities within its spec group. With a
    // SAT, the stored EGN_STR is passed through SpecHelper.stripEigenStringOwner.
    if (row.isNull("SAT_ID")) {
      // Calculate the eigen string when no SAT_ID is set
      eigenString =
          SpecHelper.calculateEigenString(row, "SPEC_GRP_ID", "QTY");
    } else {
      eigenString =
          SpecHelper.stripEigenStringOwner(row
              .getString("EGN_STR"));
    }

    // An empty result means the line has no usable spec quantities, so it is rejected with EGN_STR
    // named as the required column.
    if (eigenString.length() == 0) {
      throw new ColumnRequiredException(row.getColumn("EGN_STR"),
          receiveTable);
    }

    // Copy quantity summary to unit quantity
    row.setBigDecimal("UNIT_QTY", row.getBigDecimal("QTY$SUM"));
    row.setString("EGN_STR", eigenString);
  }
  private ReceiveBatchAction receiveBatchAction = new ReceiveBatchAction();
  private ReceiveDeleteAction receiveDeleteAction = new ReceiveDeleteAction();
  private ReceiveClearAction receiveClearAction = new ReceiveClearAction();
  private ReceiveAllocateAction receiveAllocateAction = new ReceiveAllocateAction();
  private ReceiveImportFromDcAction receiveImportFromDcAction = new ReceiveImportFromDcAction();
  private ReceiveAllocateAllAction receiveAllocateAllAction = new ReceiveAllocateAllAction();
  private DtlAllocDeleteAction dtlAllocDeleteAction = new DtlAllocDeleteAction();
  private DtlAllocClearAction dtlAllocClearAction = new DtlAllocClearAction();
  private ResultDeleteAction resultDeleteAction = new ResultDeleteAction();
  private ResultClearAction resultClearAction = new ResultClearAction();

  /**
   * Shows only the box allocation rows that have a positive box count.
   */
  private class BxiAllocDataSetRowFilterListener implements RowFilterListener {
    /**
     * Registered on bxiAllocDataSet, so box candidates whose BOX is zero or negative stay out of
     * the destination grid.
     */
    public void filterRow(ReadRow row, RowFilterResponse response) {
      if (row.getBigDecimal("BOX").compareTo(BigDecimal.ZERO) > 0) {
        response.add();
      } else {
        response.ignore();
      }
    }
  }

  private class DtlAllocClearAction
      extends AbstractAction {
    DtlAllocClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().
                                           getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
    }

    public void actionPerformed(ActionEvent e) {
      // Clears every allocation at once. ALLOC_BOX or ALLOC_QTY of all receive lines is zeroed,
      // and both the result and the destination grid are emptied. jdbTable1 is the receive grid,
      // jdbTable2 the result grid and jdbTable3 the destination grid.
      suppressEvents = true;
      try {
        int rcpDtlRow = jdbTable1.getDataSet().getRow();
        if (BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"))) {
          allocTdDataSet.first();
          while (allocTdDataSet.inBounds()) {
            allocTdDataSet.setBigDecimal("ALLOC_BOX", BigDecimal.ZERO);
            allocTdDataSet.next();
          }
        } else {
          rcpDtlDataSet.first();
          while (rcpDtlDataSet.inBounds()) {
            rcpDtlDataSet.setBigDecimal("ALLOC_QTY", BigDecimal.ZERO);
            rcpDtlDataSet.next();
          }
        }
        // The receive cursor is restored after the zeroing loop moved it.
        if (rcpDtlRow >= 0) {
          jdbTable1.getDataSet().goToRow(rcpDtlRow);
        }
        // The rows are deleted under the guard, so their deleting listeners do not subtract from
        // the totals just zeroed.
        jdbTable2.getDataSet().deleteAllRows();
        jdbTable3.getDataSet().deleteAllRows();
      }
      finally {
        suppressEvents = false;
      }
      dirty = true;
      updateControls();
    }
  }

  /**
   * rcp lookup combo
   */
  private class RcpLookupComboItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent event) {
      // Any item change of the plan combo clicks the lookup button, which runs RefreshAction when
      // it is enabled.
      lookupButton.doClick();
    }
  }

  private class ReceiveAllocateAction extends AbstractAction {
    ReceiveAllocateAction() {
      super(DataModel.getDefault().getCaption("ALLOCATE"), null);

      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().
            getResource("com/jalratro/workbench/resources/buttons/allocate.png")));
      }

      putValue(Action.SHORT_DESCRIPTION,
               DataModel.getDefault().getCaption("ALLOCATE"));
    }

    public void actionPerformed(ActionEvent e) {
      long[] rows;

      // Selected rows become internal ids first, because allocating moves the cursor of the
      // receive grid's set.
      if (receiveTable.getSelectedRowCount() > 1) {
        int[] ss = receiveTable.getSelectedRows();
        rows = new long[ss.length];

        for (int i = 0; i < ss.length; i++) {
          receiveTable.getDataSet().goToRow(ss[i]);
          rows[i] = receiveTable.getDataSet().getInternalRow();
        }
      } else
        rows = new long[] {receiveTable.getDataSet().getInternalRow()};

      // The guard keeps the navigation listeners from reloading candidates for each row that
      // allocateRows visits.
      suppressEvents = true;

      try {
        for (long row : rows) {
          if (receiveTable.getDataSet().getInternalRow() != row)
            receiveTable.getDataSet().goToInternalRow(row);

          allocateRows();
        }
      } finally {
        suppressEvents = false;
      }

      // Moving to the current row with the guard cleared fires the navigation listeners once,
      // which rebuild the candidates for that line.
      receiveTable.getDataSet().goToRow(receiveTable.getDataSet().getRow());
      dirty = true;
      updateControls();
    }
  }

  private class ReceiveAllocateAllAction extends AbstractAction {
    ReceiveAllocateAllAction() {
      super(DataModel.getDefault().getCaption("ALLOCATE_ALL"), null);

      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().
            getResource("com/jalratro/workbench/resources/buttons/selectAll.png")));
      }

      putValue(Action.SHORT_DESCRIPTION,
               DataModel.getDefault().getCaption("ALLOCATE_ALL"));
    }

    public void actionPerformed(ActionEvent e) {
      // Allocates every receive line from first to last under the guard, then moves to the current
      // row once so that the candidates are rebuilt.
      suppressEvents = true;

      try {
        receiveTable.getDataSet().first();

        while (receiveTable.getDataSet().inBounds()) {
          allocateRows();
          receiveTable.getDataSet().next();
        }
      } finally {
        suppressEvents = false;
      }

      receiveTable.getDataSet().goToRow(receiveTable.getDataSet().getRow());
      dirty = true;
      updateControls();
    }
  }

  private class ReceiveAssisInputCheckItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      // Hides the assist panel, or shows it with the card that matches BXI_ENABLED.
      if (!assisInputCheckBox.isSelected())
        assisInputPanel.setVisible(false);
      else {
        assisInputPanel.setVisible(true);

        if (BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED")))
          cardLayout.show(assisInputPanel, productBxiInputPanel.getName());
        else
          cardLayout.show(assisInputPanel, productInputPanel.getName());
      }
    }
  }

  private class ReceiveBatchAction extends AbstractAction {
    public ReceiveBatchAction() {
      super(DataModel.getDefault().getCaption("NEW_LINES"), null);

      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().
            getResource("com/jalratro/workbench/resources/buttons/batchDetail.png")));
      }

      putValue(Action.SHORT_DESCRIPTION,
               DataModel.getDefault().getCaption("NEW_LINES"));
    }

    public void actionPerformed(ActionEvent e) {
      // The batch action works only on the flat quantity grid, and updateControls hides its button
      // in box mode.
      if (receiveTable.getDataSet() != rcpDtlDataSet)
        return;

      try {
        RecordSet records;

        if ( (records = ProductSelectDialog.select(ReceivingAllocateFrame.this,
            null, true, false)) != null) {
          // A blank new row is cancelled and any other pending row is posted before the batch rows
          // are inserted.
          if (rcpDtlDataSet.isEditingNewRow() &&
              rcpDtlDataSet.isNull("PROD_ID"))
            rcpDtlDataSet.cancel();
          else
            rcpDtlDataSet.post();

          int c = records.recordCount();

          for (int i = 0; i < c; i++) {
            // Each picked product goes through prodRecord to the PROD_CODE listener, and gets
            // RCV_QTY 1 and ALLOC_QTY 0.
            prodRecord = records.getRecord(i);
            rcpDtlDataSet.insertRow(false);
            rcpDtlDataSet.setString("PROD_CODE",
                                    prodRecord.getField("PROD_CODE").
                                    getString());
            rcpDtlDataSet.setBigDecimal("RCV_QTY",
                                        BigDecimal.ONE);
            rcpDtlDataSet.setBigDecimal("ALLOC_QTY",
                                        BigDecimal.ZERO);
            rcpDtlDataSet.post();
          }
        }
      } catch (DataSetException ex) {
        // A DataSetException goes to the registered exception listeners when there are any, and is
        // rethrown otherwise.
        if (DataSetException.getExceptionListeners() != null)
          DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(receiveTable.
              getDataSet(), receiveTable, ex));
        else
          throw ex;
      }
    }
  }

  /**
   * initialize ui
   */
  private void jbInit() throws Exception {
    // The pick-list sources are shared by all data sets. The chained assignments make each spec,
    // edition and document-type lookup set a single object under two names.
    colorLookupDataSet = new StorageDataSet();
    specLookupDataSet = secondaryLookupDataSet = new StorageDataSet();
    editionLookupDataSet = tertiaryLookupDataSet = new StorageDataSet();
    auxLookupDataSet = new StorageDataSet();
    srcDocTypeLookupDataSet = extraLookupDataSet = new StorageDataSet();
    {
      //
      // masterDataSet
      //
      {
        // The header set gets its listeners before its columns. Each column takes its properties
        // from the named data model entry through setModel.
        masterDataSet = new StorageDataSet();
        masterDataSet.addDataChangeListener(new RcpDataSetDataChangeListener());
        masterDataSet.addEditListener(new RcpDataSetEditListener());
        {
          Column column;
          Column[] columns = new Column[15];

          //
          // masterDataSet.UNIT_ID
          //
          {
            column = new Column();
            column.setModel("RCP.UNIT_ID");
            columns[0] = column;
          }

          //
          // masterDataSet.RCP_NUM
          //
          {
            column = new Column();
            column.setModel("RCP.RCP_NUM");
            columns[1] = column;
          }

          //
          // masterDataSet.WAREH_ID
          //
          {
            column = new Column();
            column.setModel("RCP.WAREH_ID");
            columns[2] = column;
          }

          //
          // masterDataSet.WAREH_NUM
          //
          {
            column = new Column();
            // WAREH_NUM gets a dialog through the custom edit listener and a server check through
            // the change listener; the two pass the picked record through warehRecord.
            column.addColumnCustomEditListener(new RcpDataSetWarehNumColumnCustomEditListener());
            column.addColumnChangeListener(new RcpDataSetWarehNumColumnChangeListener());
            column.setModel("WAREH.WAREH_NUM");
            columns[3] = column;
          }

          //
          // masterDataSet.WAREH_NAME
          //
          {
            column = new Column();
            column.setModel("WAREH.WAREH_NAME");
            columns[4] = column;
          }

          //
          // masterDataSet.DELIV_UNIT_ID
          //
          {
            column = new Column();
            column.setModel("RCP.DELIV_UNIT_ID");
            columns[5] = column;
          }

          //
          // masterDataSet.DELIV_UNIT_NUM
          //
          {
            column = new Column();
            // Delivery unit numbers are stored in upper case.
            column.setCharacterCase(CharacterCase.upperCase);
            column.addColumnCustomEditListener(new RcpDataSetDelivUnitNumColumnCustomEditListener());
            column.addColumnChangeListener(new RcpDataSetDelivUnitNumColumnChangeListener());
            column.setModel("DELIV_UNIT.DELIV_UNIT_NUM");
            columns[6] = column;
          }

          //
          // masterDataSet.DELIV_UNIT_NAME
          //
          {
            column = new Column();
            column.setModel("DELIV_UNIT.DELIV_UNIT_NAME");
            columns[7] = column;
          }

          //
          // masterDataSet.DELIV_WAREH_ID
          //
          {
            column = new Column();
            column.setModel("TFN.DELIV_WAREH_ID");
            column.setVisible(0);
            columns[8] = column;
          }

          //
          // masterDataSet.DELIV_WAREH_NUM
          //
          {
            column = new Column();
            column.setModel("DELIV_WAREH.DELIV_WAREH_NUM");
            column.addColumnChangeListener(new MasterDataSetDelivWarehNumColumnChangeListener());
            column.addColumnCustomEditListener(new MasterDataSetDelivWarehNumColumnCustomEditListener());
            columns[9] = column;
          }

          //
          // masterDataSet.DELIV_WAREH_NAME
          //
          {
            column = new Column();
            column.setModel("DELIV_WAREH.DELIV_WAREH_NAME");
            columns[10] = column;
          }

          //
          // masterDataSet.BXI_ENABLED
          //
          {
            column = new Column();
            // Changing BXI_ENABLED runs the mode switch that discards all lines and allocations.
            column.addColumnChangeListener(new RcpDataSetBxiEnabledColumnChangeListener());
            column.setModel("RCP.BXI_ENABLED");
            columns[11] = column;
          }

          //
          // masterDataSet.OPR_ID
          //
          {
            column = new Column();
            column.setModel("RCP.OPR_ID");
            columns[12] = column;
          }

          //
          // masterDataSet.OP_TIME
          //
          {
            column = new Column();
            column.setModel("RCP.OP_TIME");
            columns[13] = column;
          }

          //
          // masterDataSet.REMARKS
          //
          {
            column = new Column();
            column.setModel("RCP.REMARKS");
            columns[14] = column;
          }
          masterDataSet.setColumns(columns);
        }
        masterDataSet.open();
      }

      //
      // rcpDtlDataSet
      //
      {
        // Holds 21 columns: hidden id columns, code columns with dialogs, read-only names, the
        // quantities and two aggregate totals.
        rcpDtlDataSet = new StorageDataSet();
        rcpDtlDataSet.addDataChangeListener(new RcpDtlDataSetDataChangeListener());
        {
          Column column;
          Column[] columns = new Column[21];

          //
          // rcpDtlDataSet.PROD_ID
          //
          {
            column = new Column();
            column.setVisible(0);
            column.setModel("RCP_DTL.PROD_ID");
            columns[0] = column;
          }

          //
          // rcpDtlDataSet.PROD_CODE
          //
          {
            column = new Column();
            column.setModel("PRODUCT.PROD_CODE");
            // Custom-editable code columns open their selection dialog from the grid; the change
            // listener then consumes the record the dialog picked.
            column.setCustomEditable(true);
            column.addColumnCustomEditListener(new RcpDtlDataSetProdCodeColumnCustomEditListener());
            column.addColumnChangeListener(new RcpDtlDataSetProdCodeColumnChangeListener());
            columns[1] = column;
          }

          //
          // rcpDtlDataSet.PROD_CLS_ID
          //
          {
            column = new Column();
            column.setVisible(0);
            column.setModel("PROD_CLS.PROD_CLS_ID");
            columns[2] = column;
          }

          //
          // rcpDtlDataSet.PROD_CLS_CODE
          //
          {
            column = new Column();
            column.setModel("PROD_CLS.PROD_CLS_CODE");
            column.setCustomEditable(true);
            column.addColumnCustomEditListener(new RcpDtlDataSetProdClsCodeColumnCustomEditListener());
            column.addColumnChangeListener(new RcpDtlDataSetProdClsCodeColumnChangeListener());
            column.setVisible(0);
            columns[3] = column;
          }

          //
          // rcpDtlDataSet.PROD_NAME
          //
          {
            column = new Column();
            column.setModel("PROD_CLS.PROD_NAME");
            column.setEditable(false);
            columns[4] = column;
          }

          //
          // rcpDtlDataSet.QTY_DIGIT
          //
          {
            column = new Column();
            column.setModel("PROD_CLS.QTY_DIGIT");
            column.setVisible(0);
            columns[5] = column;
          }

          //
          // rcpDtlDataSet.SPEC_GRP_ID
          //
          {
            column = new Column();
            column.setModel("PROD_CLS.SPEC_GRP_ID");
            column.setVisible(0);
            columns[6] = column;
          }

          //
          // rcpDtlDataSet.COLOR_ID
          //
          {
            column = new Column();
            column.setModel("PRODUCT.COLOR_ID");
            column.addColumnChangeListener(new RcpDtlDataSetColorIdColumnChangeListener());
            column.setVisible(0);
            columns[7] = column;
          }

          //
          // rcpDtlDataSet.COLOR_CODE
          //
          {
            column = new Column();
            column.setModel("COLOR.COLOR_CODE");
            column.setCustomEditable(true);
            column.addColumnCustomEditListener(new RcpDtlDataSetColorCodeColumnCustomEditListener());
            // COLOR_CODE is looked up from colorLookupDataSet through the row's COLOR_ID.
            column.setPickList(new PickListDescriptor(colorLookupDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" }, "COLOR_CODE", true));
            column.setVisible(0);
            columns[8] = column;
          }

          //
          // rcpDtlDataSet.COLOR_NAME
          //
          {
            column = new Column();
            column.setModel("COLOR.COLOR_NAME");
            column.setEditable(false);
            column.setPickList(new PickListDescriptor(colorLookupDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" }, "COLOR_NAME", true));
            columns[9] = column;
          }

          //
          // rcpDtlDataSet.SPEC_ID
          //
          {
            column = new Column();
            column.setModel("PRODUCT.SPEC_ID");
            column.setVisible(0);
            columns[10] = column;
          }

          //
          // rcpDtlDataSet.SPEC_CODE
          //
          {
            column = new Column();
            column.setModel("SPEC.SPEC_CODE");
            column.setPickList(new PickListDescriptor(specLookupDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" }, new String[] { "SPEC_ID" }, "SPEC_CODE", true));
            column.setVisible(0);
            columns[11] = column;
          }

          //
          // rcpDtlDataSet.SPEC_NUM
          //
          {
            column = new Column();
            column.setModel("SPEC.SPEC_NUM");
            column.setPickList(new PickListDescriptor(specLookupDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" }, new String[] { "SPEC_ID" }, "SPEC_NUM", true));
            column.setVisible(0);
            columns[12] = column;
          }

          //
          // rcpDtlDataSet.SPEC_NAME
          //
          {
            column = new Column();
            column.setModel("SPEC.SPEC_NAME");
            column.setEditable(false);
            column.setPickList(new PickListDescriptor(specLookupDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" }, new String[] { "SPEC_ID" }, "SPEC_NAME", true));
            columns[13] = column;
          }

          //
          // rcpDtlDataSet.EDITION
          //
          {
            column = new Column();
            column.setModel("PRODUCT.EDITION");
            column.setVisible(0);
            columns[14] = column;
          }

          //
          // rcpDtlDataSet.EDITION_DESC
          //
          {
            column = new Column();
            column.setModel("SYS_CODE_DESC.EDITION_DESC");
            column.setEditable(false);
            // EDITION_DESC is the DESCRIPTION of the EDITION code in editionLookupDataSet.
            column.setPickList(new PickListDescriptor(editionLookupDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "EDITION" }, "DESCRIPTION", true));
            columns[15] = column;
          }

          //
          // rcpDtlDataSet.RCV_QTY
          //
          {
            column = new Column();
            // RCV_QTY is rounded to the product's digits, and a change drops the line's
            // allocations.
            column.addColumnChangeListener(new RcpDtlDataSetRcvQtyColumnChangeListener());
            column.setModel("RCP_DTL.RCV_QTY");
            columns[16] = column;
          }

          //
          // rcpDtlDataSet.ALLOC_QTY
          //
          {
            column = new Column();
            column.setModel("RCP_DTL.ALLOC_QTY");
            // ALLOC_QTY is maintained by the allocation code, so users cannot edit it.
            column.setEditable(false);
            columns[17] = column;
          }

          //
          // rcpDtlDataSet.REMARKS
          //
          {
            column = new Column();
            column.setModel("RCP_DTL.REMARKS");
            columns[18] = column;
          }

          //
          // rcpDtlDataSet.TTL_ALLOC_QTY
          //
          {
            // TTL_ALLOC_QTY and TTL_RCV_QTY are SumAggOperator aggregates over all lines, shown in
            // the footer labels in quantity mode.
            column = new Column();
            column.setModel("RCP_DTL.ALLOC_QTY");
            column.setColumnName("TTL_ALLOC_QTY");
            column.setAgg(new AggDescriptor(null, "ALLOC_QTY", new SumAggOperator()));
            column.setCalcType(2);
            columns[19] = column;
          }

          //
          // rcpDtlDataSet.TTL_RCV_QTY
          //
          {
            column = new Column();
            column.setModel("RCP_DTL.RCV_QTY");
            column.setColumnName("TTL_RCV_QTY");
            column.setAgg(new AggDescriptor(null, "RCV_QTY", new SumAggOperator()));
            column.setCalcType(2);
            columns[20] = column;
          }
          rcpDtlDataSet.setColumns(columns);
        }
        rcpDtlDataSet.open();
        // The navigation and edit listeners are added only after the set is open.
        rcpDtlDataSet.addNavigationListener(new RcpDtlDataSetNavigationListener());
        rcpDtlDataSet.addEditListener(new RcpDtlDataSetEditListener());
      }

      //
      // rcpDtlTdDataSet
      //
      {
        // The spread quantity view has no source yet; the spread check box attaches rcpDtlDataSet,
        // and loadResult sets its keys.
        rcpDtlTdDataSet = new TdDataSet();
        rcpDtlTdDataSet.addDataChangeListener(new RcpDtlTdDataSetDataChangeListener());
        rcpDtlTdDataSet.addColumnChangeListener(new RcpDtlTdDataSetColumnChangeListener());
        rcpDtlTdDataSet.addNavigationListener(new RcpDtlTdDataSetNavigationListener());
        rcpDtlTdDataSet.addKeysValidateListener(new RcpDtlTdDataSetTdKeysValidateListener());
        rcpDtlTdDataSet.open();
      }

      //
      // rcpBxiDataSet
      //
      {
        // Box lines use their own column listeners, most of them delegating to those of
        // rcpDtlDataSet.
        rcpBxiDataSet = boxStorageDataSet = new StorageDataSet();
        {
          Column column;
          Column[] columns = new Column[26];

          //
          // rcpBxiDataSet.PROD_ID
          //
          {
            column = new Column();
            column.setModel("PRODUCT.PROD_ID");
            column.setVisible(0);
            columns[0] = column;
          }

          //
          // rcpBxiDataSet.PROD_CODE
          //
          {
            column = new Column();
            column.setModel("PRODUCT.PROD_CODE");
            column.setCustomEditable(true);
            column.addColumnChangeListener(new RcpBxiDataSetProdCodeColumnChangeListener());
            columns[1] = column;
          }

          //
          // rcpBxiDataSet.PROD_CLS_ID
          //
          {
            column = new Column();
            column.setModel("RCP_BXI.PROD_CLS_ID");
            column.setVisible(0);
            columns[2] = column;
          }

          //
          // rcpBxiDataSet.PROD_CLS_CODE
          //
          {
            column = new Column();
            column.setModel("PROD_CLS.PROD_CLS_CODE");
            column.setCustomEditable(true);
            column.addColumnCustomEditListener(new RcpBxiDataSetProdClsCodeColumnCustomEditListener());
            column.addColumnChangeListener(new RcpBxiDataSetProdClsCodeColumnChangeListener());
            columns[3] = column;
          }

          //
          // rcpBxiDataSet.PROD_NAME
          //
          {
            column = new Column();
            column.setModel("PROD_CLS.PROD_NAME");
            column.setEditable(false);
            columns[4] = column;
          }

          //
          // rcpBxiDataSet.QTY_DIGIT
          //
          {
            column = new Column();
            column.setModel("PROD_CLS.QTY_DIGIT");
            column.setVisible(0);
            columns[5] = column;
          }

          //
          // rcpBxiDataSet.SPEC_GRP_ID
          //
          {
            column = new Column();
            column.setModel("PROD_CLS.SPEC_GRP_ID");
            column.setVisible(0);
            columns[6] = column;
          }

          //
          // rcpBxiDataSet.COLOR_ID
          //
          {
            column = new Column();
            column.setModel("RCP_BXI.COLOR_ID");
            column.addColumnChangeListener(new RcpBxiDataSetColorIdColumnChangeListener());
            column.setVisible(0);
            columns[7] = column;
          }

          //
          // rcpBxiDataSet.COLOR_CODE
          //
          {
            column = new Column();
            column.setCustomEditable(true);
            column.addColumnCustomEditListener(new RcpBxiDataSetColorCodeColumnCustomEditListener());
            column.setPickList(new PickListDescriptor(colorLookupDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" }, "COLOR_CODE", true));
            column.setModel("COLOR.COLOR_CODE");
            columns[8] = column;
          }

          //
          // rcpBxiDataSet.COLOR_NAME
          //
          {
            column = new Column();
            column.setPickList(new PickListDescriptor(colorLookupDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" }, "COLOR_NAME", true));
            column.setModel("COLOR.COLOR_NAME");
            column.setEditable(false);
            columns[9] = column;
          }

          //
          // rcpBxiDataSet.EDITION
          //
          {
            column = new Column();
            column.setModel("RCP_BXI.EDITION");
            column.setVisible(0);
            columns[10] = column;
          }

          //
          // rcpBxiDataSet.EDITION_DESC
          //
          {
            column = new Column();
            column.setModel("SYS_CODE_DESC.EDITION_DESC");
            column.setEditable(false);
            column.setPickList(new PickListDescriptor(editionLookupDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "EDITION" }, "DESCRIPTION", true));
            columns[11] = column;
          }

          //
          // rcpBxiDataSet.SPEC_ID
          //
          {
            column = new Column();
            column.setModel("PRODUCT.SPEC_ID");
            column.setVisible(0);
            columns[12] = column;
          }

          //
          // rcpBxiDataSet.SPEC_CODE
          //
          {
            column = new Column();
            column.setVisible(0);
            column.setPickList(new PickListDescriptor(specLookupDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" }, new String[] { "SPEC_ID" }, "SPEC_CODE", true));
            column.setModel("SPEC.SPEC_CODE");
            columns[13] = column;
          }

          //
          // rcpBxiDataSet.SPEC_NUM
          //
          {
            column = new Column();
            column.setVisible(0);
            column.setPickList(new PickListDescriptor(specLookupDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" }, new String[] { "SPEC_ID" }, "SPEC_NUM", true));
            column.setModel("SPEC.SPEC_NUM");
            columns[14] = column;
          }

          //
          // rcpBxiDataSet.SPEC_NAME
          //
          {
            column = new Column();
            column.setEditable(false);
            column.setPickList(new PickListDescriptor(specLookupDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" }, new String[] { "SPEC_ID" }, "SPEC_NAME", true));
            column.setModel("SPEC.SPEC_NAME");
            columns[15] = column;
          }

          //
          // rcpBxiDataSet.EGN_STR
          //
          {
            column = new Column();
            column.setModel("RCP_BXI.EGN_STR");
            column.setVisible(0);
            columns[16] = column;
          }

          //
          // rcpBxiDataSet.SAT_ID
          //
          {
            column = new Column();
            column.setModel("RCP_BXI.SAT_ID");
            column.setVisible(0);
            columns[17] = column;
          }

          //
          // rcpBxiDataSet.SAT_NUM
          //
          {
            column = new Column();
            column.setModel("SAT.SAT_NUM");
            columns[18] = column;
          }

          //
          // rcpBxiDataSet.QTY
          //
          {
            column = new Column();
            column.setModel("EGN_TBL_DTL.QTY");
            column.addColumnChangeListener(new RcpBxiDataSetQtyColumnChangeListener());
            columns[19] = column;
          }

          //
          // rcpBxiDataSet.UNIT_QTY
          //
          {
            column = new Column();
            column.setModel("RCP_BXI.UNIT_QTY");
            column.setVisible(0);
            columns[20] = column;
          }

          //
          // rcpBxiDataSet.RCV_BOX
          //
          {
            column = new Column();
            column.setModel("RCP_BXI.RCV_BOX");
            // Changing RCV_BOX drops the box line's allocations.
            column.addColumnChangeListener(new DlpBxiDataSetRcvBoxColumnChangeListener());
            columns[21] = column;
          }

          //
          // rcpBxiDataSet.ALLOC_BOX
          //
          {
            column = new Column();
            column.setModel("RCP_BXI.ALLOC_BOX");
            column.setEditable(false);
            columns[22] = column;
          }

          //
          // rcpBxiDataSet.REMARKS
          //
          {
            column = new Column();
            column.setModel("RCP_BXI.REMARKS");
            columns[23] = column;
          }

          //
          // rcpBxiDataSet.TTL_ALLOC_BOX (placed after TTL_RCV_BOX)
          //
          {
            column = new Column();
            column.setModel("RCP_BXI.ALLOC_BOX");
            column.setColumnName("TTL_ALLOC_BOX");
            column.setAgg(new AggDescriptor(null, "ALLOC_BOX", new SumAggOperator()));
            column.setCalcType(2);
            columns[25] = column;
          }

          //
          // rcpBxiDataSet.TTL_RCV_BOX
          //
          {
            column = new Column();
            column.setModel("RCP_BXI.RCV_BOX");
            column.setColumnName("TTL_RCV_BOX");
            column.setAgg(new AggDescriptor(null, "RCV_BOX", new SumAggOperator()));
            column.setCalcType(2);
            columns[24] = column;
          }
          rcpBxiDataSet.setColumns(columns);
        }
        rcpBxiDataSet.open();
      }

      //
      // rcpBxiTdDataSet
      //
      {
        // The box view is attached to rcpBxiDataSet at once, because updateControls always shows
        // it in box mode.
        rcpBxiTdDataSet = allocTdDataSet = new TdDataSet();
        rcpBxiTdDataSet.addDataChangeListener(new RcpBxiTdDataSetDataChangeListener());
        rcpBxiTdDataSet.addEditListener(new RcpBxiTdDataSetEditListener());
        rcpBxiTdDataSet.addNavigationListener(new RcpBxiTdDataSetNavigationListener());
        rcpBxiTdDataSet.addColumnChangeListener(new RcpBxiTdDataSetColumnChangeListener());
        rcpBxiTdDataSet.addKeysValidateListener(new RcpBxiTdDataSetTdKeysValidateListener());
        rcpBxiTdDataSet.addLoadRowListener(new RcpBxiTdDataSetLoadRowListener());
        rcpBxiTdDataSet.setDataSet(rcpBxiDataSet);
        rcpBxiTdDataSet.open();
      }

      //
      // dtlAllocDataSet
      //
      {
        // The quantity candidates hide non-positive requirements, and they refuse inserts except
        // while reloadAllocations or the ALLOC_QTY listener enable them.
        dtlAllocDataSet = allocQtyDataSet = new StorageDataSet();
        dtlAllocDataSet.addRowFilterListener(new DtlAllocDataSetRowFilterListener());
        {
          Column column;
          Column[] columns = new Column[28];

          //
          // dtlAllocDataSet.SRC_DOC_UNIT_ID
          //
          {
            column = new Column();
            column.setModel("RCP_DTL_ALLOC.SRC_DOC_UNIT_ID");
            column.setVisible(0);
            columns[0] = column;
          }

          //
          // dtlAllocDataSet.SRC_DOC_TYPE
          //
          {
            column = new Column();
            column.setEditable(false);
            column.setModel("RCP_DTL_ALLOC.SRC_DOC_TYPE");
            column.setVisible(0);
            columns[1] = column;
          }

          //
          // dtlAllocDataSet.SRC_DOC_TYPE_DESC
          //
          {
            column = new Column();
            column.setModel("SYS_CODE_DESC.SRC_DOC_TYPE_DESC");
            column.setDataType(16);
            column.setEditable(false);
            column.setPickList(new PickListDescriptor(srcDocTypeLookupDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "SRC_DOC_TYPE" }, "DESCRIPTION", true));
            columns[2] = column;
          }

          //
          // dtlAllocDataSet.SRC_DOC_NUM
          //
          {
            column = new Column();
            column.setEditable(false);
            column.setModel("RCP_DTL_ALLOC.SRC_DOC_NUM");
            columns[3] = column;
          }

          //
          // dtlAllocDataSet.DELIV_UNIT_NUM
          //
          {
            column = new Column();
            column.setCharacterCase(CharacterCase.upperCase);
            column.setModel("DELIV_UNIT.DELIV_UNIT_NUM");
            column.setEditable(false);
            columns[4] = column;
          }

          //
          // dtlAllocDataSet.DELIV_UNIT_NAME
          //
          {
            column = new Column();
            column.setModel("DELIV_UNIT.DELIV_UNIT_NAME");
            column.setEditable(false);
            columns[5] = column;
          }

          //
          // dtlAllocDataSet.DELIV_WAREH_ID
          //
          {
            column = new Column();
            column.setVisible(0);
            column.setModel("RCP.DELIV_WAREH_ID");
            columns[6] = column;
          }

          //
          // dtlAllocDataSet.DELIV_WAREH_NUM
          //
          {
            column = new Column();
            column.setEditable(false);
            column.setModel("DELIV_WAREH.DELIV_WAREH_NUM");
            columns[7] = column;
          }

          //
          // dtlAllocDataSet.DELIV_WAREH_NAME
          //
          {
            column = new Column();
            column.setEditable(false);
            column.setModel("DELIV_WAREH.DELIV_WAREH_NAME");
            columns[8] = column;
          }

          //
          // dtlAllocDataSet.REQD_DATE
          //
          {
            column = new Column();
            column.setDataType(13);
            column.setModel("PSC.REQD_DATE");
            column.setEditable(false);
            columns[9] = column;
          }

          //
          // dtlAllocDataSet.PROD_ID
          //
          {
            column = new Column();
            column.setVisible(0);
            column.setModel("RCP_DTL_ALLOC.PROD_ID");
            columns[10] = column;
          }

          //
          // dtlAllocDataSet.PROD_CODE
          //
          {
            column = new Column();
            column.setEditable(false);
            column.setModel("PRODUCT.PROD_CODE");
            columns[11] = column;
          }

          //
          // dtlAllocDataSet.PROD_CLS_ID
          //
          {
            column = new Column();
            column.setVisible(0);
            column.setModel("PROD_CLS.PROD_CLS_ID");
            columns[12] = column;
          }

          //
          // dtlAllocDataSet.PROD_CLS_CODE
          //
          {
            column = new Column();
            column.setModel("PROD_CLS.PROD_CLS_CODE");
            column.setVisible(0);
            columns[13] = column;
          }

          //
          // dtlAllocDataSet.PROD_NAME
          //
          {
            column = new Column();
            column.setEditable(false);
            column.setModel("PROD_CLS.PROD_NAME");
            columns[14] = column;
          }

          //
          // dtlAllocDataSet.QTY_DIGIT
          //
          {
            column = new Column();
            column.setModel("PROD_CLS.QTY_DIGIT");
            column.setVisible(0);
            columns[15] = column;
          }

          //
          // dtlAllocDataSet.SPEC_GRP_ID
          //
          {
            column = new Column();
            column.setModel("PROD_CLS.SPEC_GRP_ID");
            column.setVisible(0);
            columns[16] = column;
          }

          //
          // dtlAllocDataSet.COLOR_ID
          //
          {
            column = new Column();
            column.setModel("PRODUCT.COLOR_ID");
            column.setVisible(0);
            columns[17] = column;
          }

          //
          // dtlAllocDataSet.COLOR_CODE
          //
          {
            column = new Column();
            column.setModel("COLOR.COLOR_CODE");
            column.setPickList(new PickListDescriptor(colorLookupDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" }, "COLOR_CODE", true));
            column.setVisible(0);
            columns[18] = column;
          }

          //
          // dtlAllocDataSet.COLOR_NAME
          //
          {
            column = new Column();
            column.setEditable(false);
            column.setModel("COLOR.COLOR_NAME");
            column.setPickList(new PickListDescriptor(colorLookupDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" }, "COLOR_NAME", true));
            columns[19] = column;
          }

          //
          // dtlAllocDataSet.SPEC_ID
          //
          {
            column = new Column();
            column.setModel("PRODUCT.SPEC_ID");
            column.setVisible(0);
            columns[20] = column;
          }

          //
          // dtlAllocDataSet.SPEC_CODE
          //
          {
            column = new Column();
            column.setModel("SPEC.SPEC_CODE");
            column.setPickList(new PickListDescriptor(specLookupDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" }, new String[] { "SPEC_ID" }, "SPEC_CODE", true));
            column.setVisible(0);
            columns[21] = column;
          }

          //
          // dtlAllocDataSet.SPEC_NUM
          //
          {
            column = new Column();
            column.setModel("SPEC.SPEC_NUM");
            column.setPickList(new PickListDescriptor(specLookupDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" }, new String[] { "SPEC_ID" }, "SPEC_NUM", true));
            column.setVisible(0);
            columns[22] = column;
          }

          //
          // dtlAllocDataSet.SPEC_NAME
          //
          {
            column = new Column();
            column.setEditable(false);
            column.setModel("SPEC.SPEC_NAME");
            column.setPickList(new PickListDescriptor(specLookupDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" }, new String[] { "SPEC_ID" }, "SPEC_NAME", true));
            columns[23] = column;
          }

          //
          // dtlAllocDataSet.EDITION
          //
          {
            column = new Column();
            column.setModel("PRODUCT.EDITION");
            column.setVisible(0);
            columns[24] = column;
          }

          //
          // dtlAllocDataSet.EDITION_DESC
          //
          {
            column = new Column();
            column.setEditable(false);
            column.setModel("SYS_CODE_DESC.EDITION_DESC");
            column.setPickList(new PickListDescriptor(editionLookupDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "EDITION" }, "DESCRIPTION", true));
            columns[25] = column;
          }

          //
          // dtlAllocDataSet.QTY
          //
          {
            column = new Column();
            column.setModel("RCP_DTL_ALLOC.QTY");
            column.setEditable(false);
            columns[26] = column;
          }

          //
          // dtlAllocDataSet.ALLOC_QTY
          //
          {
            column = new Column();
            column.setModel("RCP_DTL.ALLOC_QTY");
            // ALLOC_QTY is the only editable quantity of a candidate, and its listener keeps the
            // line totals and the result rows in step.
            column.addColumnChangeListener(new DtlAllocDataSetAllocQtyColumnChangeListener());
            column.setCustomEditable(true);
            columns[27] = column;
          }
          dtlAllocDataSet.setColumns(columns);
        }
        dtlAllocDataSet.open();
        dtlAllocDataSet.setEnableInsert(false);
        dtlAllocDataSet.addEditListener(new DtlAllocDataSetEditListener());
      }

      //
      // dtlAllocTdDataSet
      //
      {
        // The spread candidate view gets its source only from the destination spread check box.
        dtlAllocTdDataSet = allocQtyTdDataSet = new TdDataSet();
      }

      //
      // bxiAllocDataSet
      //
      {
        // The box candidates hide rows whose BOX is not positive, and they refuse inserts outside
        // reloadAllocations.
        bxiAllocDataSet = allocQtyDataSet2 = allocBoxDataSet = new StorageDataSet();
        bxiAllocDataSet.addRowFilterListener(new BxiAllocDataSetRowFilterListener());
        {
          Column column;
          Column[] columns = new Column[33];

          //
          // bxiAllocDataSet.SRC_DOC_UNIT_ID
          //
          {
            column = new Column();
            column.setModel("RCP_BXI_ALLOC.SRC_DOC_UNIT_ID");
            column.setVisible(0);
            columns[0] = column;
          }

          //
          // bxiAllocDataSet.SRC_DOC_TYPE
          //
          {
            column = new Column();
            column.setEditable(false);
            column.setVisible(0);
            column.setModel("RCP_BXI_ALLOC.SRC_DOC_TYPE");
            columns[1] = column;
          }

          //
          // bxiAllocDataSet.SRC_DOC_TYPE_DESC
          //
          {
            column = new Column();
            column.setModel("SYS_CODE_DESC.SRC_DOC_TYPE_DESC");
            column.setDataType(16);
            column.setEditable(false);
            column.setPickList(new PickListDescriptor(srcDocTypeLookupDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "SRC_DOC_TYPE" }, "DESCRIPTION", true));
            columns[2] = column;
          }

          //
          // bxiAllocDataSet.SRC_DOC_NUM
          //
          {
            column = new Column();
            column.setEditable(false);
            column.setModel("RCP_BXI_ALLOC.SRC_DOC_NUM");
            columns[3] = column;
          }

          //
          // bxiAllocDataSet.DELIV_UNIT_NUM
          //
          {
            column = new Column();
            column.setCharacterCase(CharacterCase.upperCase);
            column.setModel("DELIV_UNIT.DELIV_UNIT_NUM");
            column.setEditable(false);
            columns[4] = column;
          }

          //
          // bxiAllocDataSet.DELIV_UNIT_NAME
          //
          {
            column = new Column();
            column.setModel("DELIV_UNIT.DELIV_UNIT_NAME");
            column.setEditable(false);
            columns[5] = column;
          }

          //
          // bxiAllocDataSet.DELIV_WAREH_ID
          //
          {
            column = new Column();
            column.setVisible(0);
            column.setModel("RCP.DELIV_WAREH_ID");
            columns[6] = column;
          }

          //
          // bxiAllocDataSet.DELIV_WAREH_NUM
          //
          {
            column = new Column();
            column.setEditable(false);
            column.setModel("DELIV_WAREH.DELIV_WAREH_NUM");
            columns[7] = column;
          }

          //
          // bxiAllocDataSet.DELIV_WAREH_NAME
          //
          {
            column = new Column();
            column.setEditable(false);
            column.setModel("DELIV_WAREH.DELIV_WAREH_NAME");
            columns[8] = column;
          }

          //
          // bxiAllocDataSet.REQD_DATE
          //
          {
            column = new Column();
            column.setDataType(13);
            column.setModel("PSC.REQD_DATE");
            column.setEditable(false);
            columns[9] = column;
          }

          //
          // bxiAllocDataSet.PROD_ID
          //
          {
            column = new Column();
            column.setModel("PRODUCT.PROD_ID");
            column.setVisible(0);
            columns[10] = column;
          }

          //
          // bxiAllocDataSet.PROD_CODE
          //
          {
            column = new Column();
            column.setModel("PRODUCT.PROD_CODE");
            column.setEditable(false);
            columns[11] = column;
          }

          //
          // bxiAllocDataSet.PROD_CLS_ID
          //
          {
            column = new Column();
            column.setModel("RCP_BXI_ALLOC.PROD_CLS_ID");
            column.setVisible(0);
            columns[12] = column;
          }

          //
          // bxiAllocDataSet.PROD_CLS_CODE
          //
          {
            column = new Column();
            column.setModel("PROD_CLS.PROD_CLS_CODE");
            column.setEditable(false);
            columns[13] = column;
          }

          //
          // bxiAllocDataSet.PROD_NAME
          //
          {
            column = new Column();
            column.setModel("PROD_CLS.PROD_NAME");
            column.setEditable(false);
            columns[14] = column;
          }

          //
          // bxiAllocDataSet.QTY_DIGIT
          //
          {
            column = new Column();
            column.setModel("PROD_CLS.QTY_DIGIT");
            column.setVisible(0);
            columns[15] = column;
          }

          //
          // bxiAllocDataSet.SPEC_GRP_ID
          //
          {
            column = new Column();
            column.setModel("PROD_CLS.SPEC_GRP_ID");
            column.setVisible(0);
            columns[16] = column;
          }

          //
          // bxiAllocDataSet.COLOR_ID
          //
          {
            column = new Column();
            column.setModel("RCP_BXI_ALLOC.COLOR_ID");
            column.setVisible(0);
            columns[17] = column;
          }

          //
          // bxiAllocDataSet.COLOR_CODE
          //
          {
            column = new Column();
            column.setCalcType(3);
            column.setPickList(new PickListDescriptor(colorLookupDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" }, "COLOR_CODE", true));
            column.setModel("COLOR.COLOR_CODE");
            column.setEditable(false);
            columns[18] = column;
          }

          //
          // bxiAllocDataSet.COLOR_NAME
          //
          {
            column = new Column();
            column.setPickList(new PickListDescriptor(colorLookupDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" }, "COLOR_NAME", true));
            column.setModel("COLOR.COLOR_NAME");
            column.setEditable(false);
            columns[19] = column;
          }

          //
          // bxiAllocDataSet.EDITION
          //
          {
            column = new Column();
            column.setModel("RCP_BXI_ALLOC.EDITION");
            column.setEditable(false);
            columns[20] = column;
          }

          //
          // bxiAllocDataSet.EDITION_DESC
          //
          {
            column = new Column();
            column.setModel("SYS_CODE_DESC.EDITION_DESC");
            column.setPickList(new PickListDescriptor(editionLookupDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "EDITION" }, "DESCRIPTION", true));
            column.setEditable(false);
            columns[21] = column;
          }

          //
          // bxiAllocDataSet.SPEC_ID
          //
          {
            column = new Column();
            column.setModel("PRODUCT.SPEC_ID");
            column.setVisible(0);
            columns[22] = column;
          }

          //
          // bxiAllocDataSet.SPEC_CODE
          //
          {
            column = new Column();
            column.setPickList(new PickListDescriptor(specLookupDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" }, new String[] { "SPEC_ID" }, "SPEC_CODE", true));
            column.setModel("SPEC.SPEC_CODE");
            columns[23] = column;
          }

          //
          // bxiAllocDataSet.SPEC_NUM
          //
          {
            column = new Column();
            column.setPickList(new PickListDescriptor(specLookupDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" }, new String[] { "SPEC_ID" }, "SPEC_NUM", true));
            column.setModel("SPEC.SPEC_NUM");
            columns[24] = column;
          }

          //
          // bxiAllocDataSet.SPEC_NAME
          //
          {
            column = new Column();
            column.setPickList(new PickListDescriptor(specLookupDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" }, new String[] { "SPEC_ID" }, "SPEC_NAME", true));
            column.setModel("SPEC.SPEC_NAME");
            columns[25] = column;
          }

          //
          // bxiAllocDataSet.EGN_STR
          //
          {
            column = new Column();
            column.setModel("RCP_BXI_ALLOC.EGN_STR");
            column.setVisible(0);
            columns[26] = column;
          }

          //
          // bxiAllocDataSet.SAT_ID
          //
          {
            column = new Column();
            column.setModel("RCP_BXI.SAT_ID");
            column.setVisible(0);
            columns[27] = column;
          }

          //
          // bxiAllocDataSet.SAT_NUM
          //
          {
            column = new Column();
            column.setModel("SAT.SAT_NUM");
            column.setEditable(false);
            columns[28] = column;
          }

          //
          // bxiAllocDataSet.QTY
          //
          {
            column = new Column();
            column.setModel("EGN_TBL_DTL.QTY");
            column.setEditable(false);
            columns[29] = column;
          }

          //
          // bxiAllocDataSet.UNIT_QTY
          //
          {
            column = new Column();
            column.setModel("RCP_BXI.UNIT_QTY");
            column.setVisible(0);
            columns[30] = column;
          }

          //
          // bxiAllocDataSet.BOX
          //
          {
            column = new Column();
            column.setModel("RCP_BXI_ALLOC.BOX");
            column.setEditable(false);
            columns[31] = column;
          }

          //
          // bxiAllocDataSet.ALLOC_BOX
          //
          {
            column = new Column();
            column.setModel("RCP_BXI.ALLOC_BOX");
            columns[32] = column;
          }
          bxiAllocDataSet.setColumns(columns);
        }
        bxiAllocDataSet.open();
        bxiAllocDataSet.setEnableInsert(false);
      }

      //
      // bxiAllocTdDataSet
      //
      {
        // All box candidate edits go through this view, whose listeners maintain ALLOC_BOX and the
        // result allocations.
        bxiAllocTdDataSet = srcDocTdDataSet = allocBoxTdDataSet = new TdDataSet();
        bxiAllocTdDataSet.setDataSet(bxiAllocDataSet);
        bxiAllocTdDataSet.addEditListener(new BxiAllocDataSetEditListener());
        bxiAllocTdDataSet.addColumnChangeListener(new BxiAllocTdDataSetColumnChangeListener());
        bxiAllocTdDataSet.open();
      }

      //
      // rcpDtlAllocDataSet
      //
      {
        // Quantity allocations cannot be edited in the grid and refuse inserts. They change only
        // through allocation code that enables inserts for the duration.
        rcpDtlAllocDataSet = allocDataSet2 = resultDataSet = new StorageDataSet();
        rcpDtlAllocDataSet.addDataChangeListener(new RcpDtlAllocDataSetDataChangeListener());
        {
          Column column;
          Column[] columns = new Column[21];

          //
          // rcpDtlAllocDataSet.SRC_DOC_UNIT_ID
          //
          {
            column = new Column();
            column.setModel("RCP_DTL_ALLOC.SRC_DOC_UNIT_ID");
            column.setVisible(0);
            columns[0] = column;
          }

          //
          // rcpDtlAllocDataSet.SRC_DOC_TYPE
          //
          {
            column = new Column();
            column.setEditable(false);
            column.setVisible(0);
            column.setModel("RCP_DTL_ALLOC.SRC_DOC_TYPE");
            columns[1] = column;
          }

          //
          // rcpDtlAllocDataSet.SRC_DOC_TYPE_DESC
          //
          {
            column = new Column();
            column.setModel("SYS_CODE_DESC.SRC_DOC_TYPE_DESC");
            column.setDataType(16);
            column.setEditable(false);
            column.setPickList(new PickListDescriptor(srcDocTypeLookupDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "SRC_DOC_TYPE" }, "DESCRIPTION", true));
            columns[2] = column;
          }

          //
          // rcpDtlAllocDataSet.SRC_DOC_NUM
          //
          {
            column = new Column();
            column.setEditable(false);
            column.setModel("RCP_DTL_ALLOC.SRC_DOC_NUM");
            columns[3] = column;
          }

          //
          // rcpDtlAllocDataSet.PROD_ID
          //
          {
            column = new Column();
            column.setVisible(0);
            column.setModel("RCP_DTL_ALLOC.PROD_ID");
            columns[4] = column;
          }

          //
          // rcpDtlAllocDataSet.PROD_CODE
          //
          {
            column = new Column();
            column.setModel("PRODUCT.PROD_CODE");
            columns[5] = column;
          }

          //
          // rcpDtlAllocDataSet.PROD_CLS_ID
          //
          {
            column = new Column();
            column.setVisible(0);
            column.setModel("PROD_CLS.PROD_CLS_ID");
            columns[6] = column;
          }

          //
          // rcpDtlAllocDataSet.PROD_CLS_CODE
          //
          {
            column = new Column();
            column.setModel("PROD_CLS.PROD_CLS_CODE");
            column.setVisible(0);
            columns[7] = column;
          }

          //
          // rcpDtlAllocDataSet.PROD_NAME
          //
          {
            column = new Column();
            column.setModel("PROD_CLS.PROD_NAME");
            columns[8] = column;
          }

          //
          // rcpDtlAllocDataSet.QTY_DIGIT
          //
          {
            column = new Column();
            column.setModel("PROD_CLS.QTY_DIGIT");
            column.setVisible(0);
            columns[9] = column;
          }

          //
          // rcpDtlAllocDataSet.SPEC_GRP_ID
          //
          {
            column = new Column();
            column.setModel("PROD_CLS.SPEC_GRP_ID");
            column.setVisible(0);
            columns[10] = column;
          }

          //
          // rcpDtlAllocDataSet.COLOR_ID
          //
          {
            column = new Column();
            column.setModel("PRODUCT.COLOR_ID");
            column.setVisible(0);
            columns[11] = column;
          }

          //
          // rcpDtlAllocDataSet.COLOR_CODE
          //
          {
            column = new Column();
            column.setModel("COLOR.COLOR_CODE");
            column.setPickList(new PickListDescriptor(colorLookupDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" }, "COLOR_CODE", true));
            column.setVisible(0);
            columns[12] = column;
          }

          //
          // rcpDtlAllocDataSet.COLOR_NAME
          //
          {
            column = new Column();
            column.setModel("COLOR.COLOR_NAME");
            column.setPickList(new PickListDescriptor(colorLookupDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" }, "COLOR_NAME", true));
            columns[13] = column;
          }

          //
          // rcpDtlAllocDataSet.SPEC_ID
          //
          {
            column = new Column();
            column.setModel("PRODUCT.SPEC_ID");
            column.setVisible(0);
            columns[14] = column;
          }

          //
          // rcpDtlAllocDataSet.SPEC_CODE
          //
          {
            column = new Column();
            column.setModel("SPEC.SPEC_CODE");
            column.setPickList(new PickListDescriptor(specLookupDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" }, new String[] { "SPEC_ID" }, "SPEC_CODE", true));
            column.setVisible(0);
            columns[15] = column;
          }

          //
          // rcpDtlAllocDataSet.SPEC_NUM
          //
          {
            column = new Column();
            column.setModel("SPEC.SPEC_NUM");
            column.setPickList(new PickListDescriptor(specLookupDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" }, new String[] { "SPEC_ID" }, "SPEC_NUM", true));
            column.setVisible(0);
            columns[16] = column;
          }

          //
          // rcpDtlAllocDataSet.SPEC_NAME
          //
          {
            column = new Column();
            column.setModel("SPEC.SPEC_NAME");
            column.setPickList(new PickListDescriptor(specLookupDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" }, new String[] { "SPEC_ID" }, "SPEC_NAME", true));
            columns[17] = column;
          }

          //
          // rcpDtlAllocDataSet.EDITION
          //
          {
            column = new Column();
            column.setModel("PRODUCT.EDITION");
            column.setVisible(0);
            columns[18] = column;
          }

          //
          // rcpDtlAllocDataSet.EDITION_DESC
          //
          {
            column = new Column();
            column.setModel("SYS_CODE_DESC.EDITION_DESC");
            column.setPickList(new PickListDescriptor(editionLookupDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "EDITION" }, "DESCRIPTION", true));
            columns[19] = column;
          }

          //
          // rcpDtlAllocDataSet.QTY
          //
          {
            column = new Column();
            column.setModel("RCP_DTL_ALLOC.QTY");
            columns[20] = column;
          }
          rcpDtlAllocDataSet.setColumns(columns);
        }
        rcpDtlAllocDataSet.open();
        rcpDtlAllocDataSet.setEditable(false);
        rcpDtlAllocDataSet.setEnableInsert(false);
        rcpDtlAllocDataSet.addRowFilterListener(new RcpDtlAllocDataSetRowFilterListener());
        rcpDtlAllocDataSet.addEditListener(new RcpDtlAllocDataSetEditListener());
      }

      //
      // rcpDtlAllocTdDataSet
      //
      {
        // The spread result view refuses inserts and gets its source from the result spread check
        // box.
        rcpDtlAllocTdDataSet = allocView = new TdDataSet();
        rcpDtlAllocTdDataSet.setEnableInsert(false);
        rcpDtlAllocTdDataSet.open();
      }

      //
      // rcpBxiAllocDataSet
      //
      {
        // Box allocations are likewise read-only and refuse inserts unless the allocation code
        // enables them.
        rcpBxiAllocDataSet = allocDataSet = new StorageDataSet();
        {
          Column column;
          // the source document columns (indexes 0 to 3) come first in the data set
          Column[] columns = new Column[26];

          //
          // rcpBxiAllocDataSet.PROD_ID
          //
          {
            column = new Column();
            column.setModel("PRODUCT.PROD_ID");
            column.setVisible(0);
            columns[4] = column;
          }

          //
          // rcpBxiAllocDataSet.PROD_CODE
          //
          {
            column = new Column();
            column.setModel("PRODUCT.PROD_CODE");
            columns[5] = column;
          }

          //
          // rcpBxiAllocDataSet.PROD_CLS_ID
          //
          {
            column = new Column();
            column.setModel("RCP_BXI_ALLOC.PROD_CLS_ID");
            column.setVisible(0);
            columns[6] = column;
          }

          //
          // rcpBxiAllocDataSet.PROD_CLS_CODE
          //
          {
            column = new Column();
            column.setModel("PROD_CLS.PROD_CLS_CODE");
            column.setEditable(false);
            columns[7] = column;
          }

          //
          // rcpBxiAllocDataSet.PROD_NAME
          //
          {
            column = new Column();
            column.setModel("PROD_CLS.PROD_NAME");
            column.setEditable(false);
            columns[8] = column;
          }

          //
          // rcpBxiAllocDataSet.QTY_DIGIT
          //
          {
            column = new Column();
            column.setModel("PROD_CLS.QTY_DIGIT");
            column.setVisible(0);
            columns[9] = column;
          }

          //
          // rcpBxiAllocDataSet.SPEC_GRP_ID
          //
          {
            column = new Column();
            column.setModel("PROD_CLS.SPEC_GRP_ID");
            column.setVisible(0);
            columns[10] = column;
          }

          //
          // rcpBxiAllocDataSet.COLOR_ID
          //
          {
            column = new Column();
            column.setModel("RCP_BXI_ALLOC.COLOR_ID");
            column.setVisible(0);
            columns[11] = column;
          }

          //
          // rcpBxiAllocDataSet.COLOR_CODE
          //
          {
            column = new Column();
            column.setCalcType(3);
            column.setPickList(new PickListDescriptor(colorLookupDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" }, "COLOR_CODE", true));
            column.setModel("COLOR.COLOR_CODE");
            column.setEditable(false);
            columns[12] = column;
          }

          //
          // rcpBxiAllocDataSet.COLOR_NAME
          //
          {
            column = new Column();
            column.setPickList(new PickListDescriptor(colorLookupDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" }, "COLOR_NAME", true));
            column.setModel("COLOR.COLOR_NAME");
            column.setEditable(false);
            columns[13] = column;
          }

          //
          // rcpBxiAllocDataSet.EDITION
          //
          {
            column = new Column();
            column.setModel("RCP_BXI_ALLOC.EDITION");
            column.setEditable(false);
            columns[14] = column;
          }

          //
          // rcpBxiAllocDataSet.EDITION_DESC
          //
          {
            column = new Column();
            column.setModel("SYS_CODE_DESC.EDITION_DESC");
            column.setPickList(new PickListDescriptor(editionLookupDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "EDITION" }, "DESCRIPTION", true));
            column.setEditable(false);
            columns[15] = column;
          }

          //
          // rcpBxiAllocDataSet.SPEC_ID
          //
          {
            column = new Column();
            column.setModel("PRODUCT.SPEC_ID");
            column.setVisible(0);
            columns[16] = column;
          }

          //
          // rcpBxiAllocDataSet.SPEC_CODE
          //
          {
            column = new Column();
            column.setPickList(new PickListDescriptor(specLookupDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" }, new String[] { "SPEC_ID" }, "SPEC_CODE", true));
            column.setModel("SPEC.SPEC_CODE");
            columns[17] = column;
          }

          //
          // rcpBxiAllocDataSet.SPEC_NUM
          //
          {
            column = new Column();
            column.setPickList(new PickListDescriptor(specLookupDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" }, new String[] { "SPEC_ID" }, "SPEC_NUM", true));
            column.setModel("SPEC.SPEC_NUM");
            columns[18] = column;
          }

          //
          // rcpBxiAllocDataSet.SPEC_NAME
          //
          {
            column = new Column();
            column.setPickList(new PickListDescriptor(specLookupDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" }, new String[] { "SPEC_ID" }, "SPEC_NAME", true));
            column.setModel("SPEC.SPEC_NAME");
            columns[19] = column;
          }

          //
          // rcpBxiAllocDataSet.EGN_STR
          //
          {
            column = new Column();
            column.setModel("RCP_BXI_ALLOC.EGN_STR");
            column.setVisible(0);
            columns[20] = column;
          }

          //
          // rcpBxiAllocDataSet.SAT_ID
          //
          {
            column = new Column();
            column.setModel("SAT.SAT_ID");
            column.setVisible(0);
            columns[21] = column;
          }

          //
          // rcpBxiAllocDataSet.SAT_NUM
          //
          {
            column = new Column();
            column.setModel("SAT.SAT_NUM");
            column.setEditable(false);
            columns[22] = column;
          }

          //
          // rcpBxiAllocDataSet.QTY
          //
          {
            column = new Column();
            column.setModel("EGN_TBL_DTL.QTY");
            column.addColumnChangeListener(new RcpBxiDataSetQtyColumnChangeListener());
            column.setEditable(false);
            columns[23] = column;
          }

          //
          // rcpBxiAllocDataSet.UNIT_QTY
          //
          {
            column = new Column();
            column.setModel("RCP_BXI.UNIT_QTY");
            column.setVisible(0);
            columns[24] = column;
          }

          //
          // rcpBxiAllocDataSet.SRC_DOC_UNIT_ID
          //
          {
            column = new Column();
            column.setModel("RCP_BXI_ALLOC.SRC_DOC_UNIT_ID");
            column.setVisible(0);
            columns[0] = column;
          }

          //
          // rcpBxiAllocDataSet.SRC_DOC_TYPE
          //
          {
            column = new Column();
            column.setEditable(false);
            column.setVisible(0);
            column.setModel("RCP_BXI_ALLOC.SRC_DOC_TYPE");
            columns[1] = column;
          }

          //
          // rcpBxiAllocDataSet.SRC_DOC_TYPE_DESC
          //
          {
            column = new Column();
            column.setModel("SYS_CODE_DESC.SRC_DOC_TYPE_DESC");
            column.setDataType(16);
            column.setEditable(false);
            column.setPickList(new PickListDescriptor(srcDocTypeLookupDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "SRC_DOC_TYPE" }, "DESCRIPTION", true));
            columns[2] = column;
          }

          //
          // rcpBxiAllocDataSet.SRC_DOC_NUM
          //
          {
            column = new Column();
            column.setEditable(false);
            column.setModel("RCP_BXI_ALLOC.SRC_DOC_NUM");
            columns[3] = column;
          }

          //
          // rcpBxiAllocDataSet.BOX
          //
          {
            column = new Column();
            column.setModel("RCP_BXI_ALLOC.BOX");
            column.setEditable(false);
            columns[25] = column;
          }
          rcpBxiAllocDataSet.setColumns(columns);
        }
        rcpBxiAllocDataSet.open();
        rcpBxiAllocDataSet.setEditable(false);
        rcpBxiAllocDataSet.setEnableInsert(false);
      }

      //
      // rcpBxiAllocTdDataSet
      //
      {
        // The box result view is attached to rcpBxiAllocDataSet at once, because updateControls
        // shows it in box mode.
        rcpBxiAllocTdDataSet = resultBoxTdDataSet = allocTdDataSet2 = new TdDataSet();
        rcpBxiAllocTdDataSet.addDataChangeListener(new RcpBxiAllocTdDataSetDataChangeListener());
        rcpBxiAllocTdDataSet.setEnableInsert(false);
        rcpBxiAllocTdDataSet.addRowFilterListener(new RcpBxiAllocTdDataSetRowFilterListener());
        rcpBxiAllocTdDataSet.setDataSet(rcpBxiAllocDataSet);
        rcpBxiAllocTdDataSet.addEditListener(new RcpBxiAllocTdDataSetEditListener());
        rcpBxiAllocTdDataSet.addLoadRowListener(new RcpBxiAllocTdDataSetLoadRowListener());
        rcpBxiAllocTdDataSet.open();
      }
    }

    //
    // this
    //
    {
      setTitle(DataModel.getDefault().getCaption("RECEIVING_ALLOCATE"));
      setResizable(true);
      setIconifiable(true);
      setMaximizable(true);
      setClosable(true);
      // Closing does nothing by itself; internalFrameClosing decides whether to save, dispose or
      // stay open.
      setDefaultCloseOperation(JInternalFrame.DO_NOTHING_ON_CLOSE);
      addInternalFrameListener(new ThisInternalFrameListener());
    }

    //
    // mainToolBar
    //
    {
      mainToolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
      getContentPane().add(mainToolBar, BorderLayout.NORTH);
      {
        //
        // closeButton
        //
        {
          closeButton = new JButton();
          closeButton.setAction(closeAction);
          closeButton.setText("");
          mainToolBar.add(closeButton);
        }

        mainToolBar.addSeparator();

        //
        // lookupButton
        //
        {
          lookupButton = new JButton();
          lookupButton.setAction(refreshAction);
          lookupButton.setText("");
          mainToolBar.add(lookupButton);
        }

        mainToolBar.addSeparator();

        //
        // newButton
        //
        {
          // newButton is also button7, which RemoveAction clicks after a successful removal.
          newButton = button7 = new JButton();
          newButton.setAction(newAction);
          newButton.setText("");
          mainToolBar.add(newButton);
        }

        //
        // saveButton
        //
        {
          saveButton = new JButton();
          saveButton.setAction(saveAction);
          saveButton.setText("");
          mainToolBar.add(saveButton);
        }

        //
        // cancelButton
        //
        {
          cancelButton = new JButton();
          cancelButton.setAction(cancelAction);
          cancelButton.setText("");
          mainToolBar.add(cancelButton);
        }

        mainToolBar.addSeparator();

        //
        // removeButton
        //
        {
          removeButton = new JButton();
          removeButton.setAction(removeAction);
          removeButton.setText("");
          mainToolBar.add(removeButton);
        }

        mainToolBar.addSeparator();

        //
        // preprocessButton
        //
        {
          preprocessButton = new JButton();
          preprocessButton.setAction(preprocessAction);
          preprocessButton.setText("");
          mainToolBar.add(preprocessButton);
        }

        mainToolBar.addSeparator();

        //
        // generateButton
        //
        {
          generateButton = new JButton();
          generateButton.setAction(generateAction);
          generateButton.setText("");
          mainToolBar.add(generateButton);
        }

        mainToolBar.addSeparator();

        //
        // generateGrnCheckBox
        //
        {
          // The GRN option is also optionCheckBox; its listener enables the progress combo and the
          // PUO and SRC options.
          generateGrnCheckBox = optionCheckBox = new JCheckBox(MessageFormat.format(DataModel.getDefault().getCaption("GENERATE_OBJECT"),
              DataModel.getDefault().getCaption("GRN")));
          generateGrnCheckBox.addItemListener(new GenerateGrnCheckItemListener());
          mainToolBar.add(generateGrnCheckBox);
        }

        //
        // grnProgressLabel
        //
        {
          grnProgressLabel = new JLabel();
          grnProgressLabel.setText(DataModel.getDefault().getLabel("GRN.PROGRESS"));
          mainToolBar.add(grnProgressLabel);
        }

        //
        // progressCombo
        //
        {
          progressCombo = new JComboBox();
          mainToolBar.add(progressCombo);
        }

        mainToolBar.addSeparator();

        //
        // rcpLookupPanel
        //
        {
          rcpLookupPanel = new JPanel();
          GridBagLayout gbl_rcpLookupPanel = new GridBagLayout();
          gbl_rcpLookupPanel.columnWidths = new int[] { 5, 0, 0 };
          rcpLookupPanel.setLayout(gbl_rcpLookupPanel);
          mainToolBar.add(rcpLookupPanel);
          {
            //
            // rcpLookupFillerPanel
            //
            {
              rcpLookupFillerPanel = new JPanel();
              rcpLookupFillerPanel.setLayout(new BorderLayout());
              rcpLookupPanel.add(rcpLookupFillerPanel, new GridBagConstraints(0, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
                  GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            }

            //
            // rcpNumLabel
            //
            {
              rcpNumLabel = new JLabel();
              rcpNumLabel.setText(DataModel.getDefault().getLabel("RCP.RCP_NUM"));
              rcpLookupPanel.add(rcpNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER,
                  GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            }

            //
            // rcpNumCombo
            //
            {
              // One combo is reachable under four names. Its listener reloads the selected plan,
              // and its prototype value of ten 'A' characters sets its width.
              rcpNumCombo = receivePlanCombo = planNumCombo = comboBox2 = new JComboBox();
              rcpNumCombo.addItemListener(new RcpLookupComboItemListener());
              rcpNumCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
              rcpLookupPanel.add(rcpNumCombo, new GridBagConstraints(2, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER,
                  GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            }
          }
        }

        //
        // perspectiveButton
        //
        {
          perspectiveButton = new JButton();
          mainToolBar.add(perspectiveButton);
          perspectiveButton.setAction(perspectiveAction);
          perspectiveButton.setText("");
        }

        //
        // perspectivePopupMenu
        //
        {
          perspectivePopupMenu = new JPopupMenu();
          {
            //
            // allocatingMenuItem
            //
            {
              allocatingMenuItem = new JMenuItem();
              allocatingMenuItem.setText(DataModel.getDefault().getCaption("ALLOCATING"));
              perspectivePopupMenu.add(allocatingMenuItem);
              // Both menu items use the same listener, which picks the tab from the event source.
              allocatingMenuItem.addActionListener(new PerspectiveMenuItemActionListener());
            }

            //
            // resultMenuItem
            //
            {
              resultMenuItem = new JMenuItem();
              resultMenuItem.setText(DataModel.getDefault().getCaption("RESULT"));
              perspectivePopupMenu.add(resultMenuItem);
              resultMenuItem.addActionListener(new PerspectiveMenuItemActionListener());
            }
          }
        }
      }
    }

    //
    // mainSplitPane
    //
    {
      mainSplitPane = new JSplitPane();
      mainSplitPane.setOneTouchExpandable(true);
      mainSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
      getContentPane().add(mainSplitPane, BorderLayout.CENTER);
      {
        //
        // headerPanel
        //
        {
          headerPanel = new JPanel();
          headerPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("CONTENT"),
              TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
          mainSplitPane.setTopComponent(headerPanel);
          {
            GridBagLayout gbl_headerPanel = new GridBagLayout();
            gbl_headerPanel.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 5 };
            gbl_headerPanel.rowHeights = new int[] { 0, 5, 0, 5 };
            headerPanel.setLayout(gbl_headerPanel);
            {
              //
              // warehNumLabel
              //
              {
                warehNumLabel = new JLabel();
                warehNumLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NUM"));
                warehNumLabel.setForeground(SystemColor.activeCaption);
                headerPanel.add(warehNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
              }

              //
              // warehNumPanel
              //
              {
                warehNumPanel = new JPanel();
                warehNumPanel.setLayout(new BorderLayout());
                headerPanel.add(warehNumPanel, new GridBagConstraints(2, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                {
                  //
                  // warehNumField
                  //
                  {
                    warehNumField = new JdbTextField();
                    warehNumField.setColumns(8);
                    warehNumField.setDataSet(masterDataSet);
                    warehNumField.setColumnName("WAREH_NUM");
                    warehNumPanel.add(warehNumField);
                  }

                  //
                  // warehNumButton
                  //
                  {
                    warehNumButton = new JdbButton();
                    warehNumButton.setDataSet(masterDataSet);
                    warehNumButton.setColumnName("WAREH_NUM");
                    warehNumButton.setMargin(new Insets(0, 0, 0, 0));
                    warehNumButton.setIcon(new ImageIcon(
                        getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
                    warehNumPanel.add(warehNumButton, BorderLayout.EAST);
                  }
                }
              }

              //
              // warehNameLabel
              //
              {
                warehNameLabel = new JLabel();
                warehNameLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NAME"));
                headerPanel.add(warehNameLabel, new GridBagConstraints(4, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
              }

              //
              // warehNameField
              //
              {
                warehNameField = new JdbTextField();
                warehNameField.setDataSet(masterDataSet);
                warehNameField.setColumnName("WAREH_NAME");
                warehNameField.setColumns(16);
                warehNameField.setEditable(false);
                headerPanel.add(warehNameField, new GridBagConstraints(5, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
              }

              //
              // delivUnitNumLabel
              //
              {
                delivUnitNumLabel = new JLabel();
                delivUnitNumLabel.setText(DataModel.getDefault().getLabel("DELIV_UNIT.DELIV_UNIT_NUM"));
                headerPanel.add(delivUnitNumLabel, new GridBagConstraints(7, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
              }

              //
              // delivUnitNumPanel
              //
              {
                delivUnitNumPanel = new JPanel();
                delivUnitNumPanel.setLayout(new BorderLayout());
                headerPanel.add(delivUnitNumPanel, new GridBagConstraints(8, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                {
                  //
                  // delivUnitNumField
                  //
                  {
                    delivUnitNumField = new JdbTextField();
                    delivUnitNumField.setColumns(10);
                    delivUnitNumField.setDataSet(masterDataSet);
                    delivUnitNumField.setColumnName("DELIV_UNIT_NUM");
                    delivUnitNumPanel.add(delivUnitNumField);
                  }

                  //
                  // delivUnitNumButton
                  //
                  {
                    delivUnitNumButton = new JdbButton();
                    delivUnitNumButton.setMargin(new Insets(0, 0, 0, 0));
                    delivUnitNumButton.setDataSet(masterDataSet);
                    delivUnitNumButton.setColumnName("DELIV_UNIT_NUM");
                    delivUnitNumButton.setIcon(new ImageIcon(
                        getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
                    delivUnitNumPanel.add(delivUnitNumButton, BorderLayout.EAST);
                  }
                }
              }

              //
              // delivUnitNameLabel
              //
              {
                delivUnitNameLabel = new JLabel();
                delivUnitNameLabel.setText(DataModel.getDefault().getLabel("DELIV_UNIT.DELIV_UNIT_NAME"));
                headerPanel.add(delivUnitNameLabel, new GridBagConstraints(10, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
              }

              //
              // delivUnitNameField
              //
              {
                delivUnitNameField = new JdbTextField();
                delivUnitNameField.setDataSet(masterDataSet);
                delivUnitNameField.setColumnName("DELIV_UNIT_NAME");
                delivUnitNameField.setColumns(16);
                delivUnitNameField.setEditable(false);
                headerPanel.add(delivUnitNameField, new GridBagConstraints(11, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
              }

              //
              // bxiEnabledCheckBox
              //
              {
                bxiEnabledCheckBox = new JdbCheckBox();
                bxiEnabledCheckBox.setColumnName("BXI_ENABLED");
                bxiEnabledCheckBox.setDataSet(masterDataSet);
                bxiEnabledCheckBox.setText(DataModel.getDefault().getCaption("RCP.BXI_ENABLED"));
                // The check box stores T and F in BXI_ENABLED, the same values
                // RcpDataSetEditListener writes for new rows.
                bxiEnabledCheckBox.setSelectedDataValue("T");
                bxiEnabledCheckBox.setUnselectedDataValue("F");
                headerPanel.add(bxiEnabledCheckBox, new GridBagConstraints(13, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
              }

              //
              // delivWarehNumLabel
              //
              {
                delivWarehNumLabel = new JLabel();
                delivWarehNumLabel.setText(DataModel.getDefault().getLabel("DELIV_WAREH.DELIV_WAREH_NUM"));
                headerPanel.add(delivWarehNumLabel, new GridBagConstraints(1, 2, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
                    GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
              }

              //
              // delivWarehNumPanel
              //
              {
                delivWarehNumPanel = new JPanel();
                delivWarehNumPanel.setLayout(new BorderLayout());
                headerPanel.add(delivWarehNumPanel, new GridBagConstraints(2, 2, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                {
                  //
                  // delivWarehField
                  //
                  {
                    delivWarehField = new JdbTextField();
                    delivWarehField.setDataSet(masterDataSet);
                    delivWarehField.setColumnName("DELIV_WAREH_NUM");
                    delivWarehNumPanel.add(delivWarehField);
                  }

                  //
                  // delivWarehNumButton
                  //
                  {
                    delivWarehNumButton = new JdbButton();
                    delivWarehNumButton.setDataSet(masterDataSet);
                    delivWarehNumButton.setColumnName("DELIV_WAREH_NUM");
                    delivWarehNumButton.setMargin(new Insets(0, 0, 0, 0));
                    delivWarehNumButton.setIcon(new ImageIcon(
                        getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
                    delivWarehNumPanel.add(delivWarehNumButton, BorderLayout.EAST);
                  }
                }
              }

              //
              // delivWarehNameLabel
              //
              {
                delivWarehNameLabel = new JLabel();
                delivWarehNameLabel.setText(DataModel.getDefault().getLabel("DELIV_WAREH.DELIV_WAREH_NAME"));
                headerPanel.add(delivWarehNameLabel, new GridBagConstraints(4, 2, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
              }

              //
              // delivWarehNameField
              //
              {
                delivWarehNameField = new JdbTextField();
                delivWarehNameField.setDataSet(masterDataSet);
                delivWarehNameField.setColumnName("DELIV_WAREH_NAME");
                delivWarehNameField.setEditable(false);
                headerPanel.add(delivWarehNameField, new GridBagConstraints(5, 2, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
              }
            }
          }
        }

        //
        // mainTabbedPane
        //
        {
          mainTabbedPane = new JTabbedPane();
          mainSplitPane.setBottomComponent(mainTabbedPane);

          //
          // allocatingSplitPane
          //
          {
            // The allocating tab is also splitPane, which the perspective menu selects.
            allocatingSplitPane = splitPane = new JSplitPane();
            allocatingSplitPane.setOneTouchExpandable(true);
            allocatingSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
            mainTabbedPane.addTab(DataModel.getDefault().getCaption("ALLOCATING"), null, allocatingSplitPane, null);
            {
              //
              // planPanel
              //
              planPanel = new JPanel();
              planPanel.setLayout(new BorderLayout());
              planPanel.setBorder(
                  new TitledBorder(null, DataModel.getDefault().getCaption("PLAN"), TitledBorder.DEFAULT_JUSTIFICATION,
                      TitledBorder.DEFAULT_POSITION, null, null));
              allocatingSplitPane.setTopComponent(planPanel);
              {
                //
                // detailToolBar
                //
                {
                  detailToolBar = new JToolBar(DataModel.getDefault().getCaption("SOURCE"));
                  planPanel.add(detailToolBar, BorderLayout.NORTH);
                  {
                    //
                    // receiveNewButton
                    //
                    {
                      receiveNewButton = new JButton();
                      detailToolBar.add(receiveNewButton);
                      receiveNewButton.setAction(receiveNewAction);
                      receiveNewButton.setText("");
                    }

                    //
                    // receiveBatchButton
                    //
                    {
                      // This button is also receiveQtyButton, which updateControls hides in box
                      // mode.
                      receiveBatchButton = receiveQtyButton = new JButton();
                      detailToolBar.add(receiveBatchButton);
                      receiveBatchButton.setAction(receiveBatchAction);
                      receiveBatchButton.setText("");
                    }

                    //
                    // receiveDeleteButton
                    //
                    {
                      receiveDeleteButton = new JButton();
                      detailToolBar.add(receiveDeleteButton);
                      receiveDeleteButton.setAction(receiveDeleteAction);
                      receiveDeleteButton.setText("");
                    }

                    //
                    // receiveClearButton
                    //
                    {
                      receiveClearButton = new JButton();
                      detailToolBar.add(receiveClearButton);
                      receiveClearButton.setAction(receiveClearAction);
                      receiveClearButton.setText("");
                    }

                    detailToolBar.addSeparator();

                    //
                    // receiveAllocateButton
                    //
                    {
                      receiveAllocateButton = new JButton();
                      detailToolBar.add(receiveAllocateButton);
                      receiveAllocateButton.setAction(receiveAllocateAction);
                      receiveAllocateButton.setText("");
                    }

                    //
                    // receiveAllocateAllButton
                    //
                    {
                      receiveAllocateAllButton = new JButton();
                      detailToolBar.add(receiveAllocateAllButton);
                      receiveAllocateAllButton.setAction(receiveAllocateAllAction);
                      receiveAllocateAllButton.setText("");
                    }

                    detailToolBar.addSeparator();

                    //
                    // receiveImportFromDcButton
                    //
                    {
                      receiveImportFromDcButton = new JButton();
                      receiveImportFromDcButton.setAction(receiveImportFromDcAction);
                      receiveImportFromDcButton.setText("");
                      detailToolBar.add(receiveImportFromDcButton);
                    }

                    detailToolBar.addSeparator();

                    //
                    // assisInputCheckBox
                    //
                    {
                      assisInputCheckBox = new JCheckBox();
                      assisInputCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
                      assisInputCheckBox.addItemListener(new ReceiveAssisInputCheckItemListener());
                      detailToolBar.add(assisInputCheckBox);
                    }

                    //
                    // receiveSpreadedCheckBox
                    //
                    {
                      // The receive spread check box also serves as matchByClassCheckBox,
                      // receiveTdCheckBox and checkBox4.
                      receiveSpreadedCheckBox = matchByClassCheckBox = receiveTdCheckBox = checkBox4 = new JCheckBox();
                      receiveSpreadedCheckBox.addItemListener(new ReceiveSpreadedCheckItemListener());
                      receiveSpreadedCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
                      detailToolBar.add(receiveSpreadedCheckBox);
                    }

                    //
                    // receiveFooterCheckBox
                    //
                    {
                      receiveFooterCheckBox = checkBox5 = new JCheckBox();
                      receiveFooterCheckBox.addItemListener(new ReceiveDataFooterCheckItemListener());
                      receiveFooterCheckBox.setText(DataModel.getDefault().getCaption("FOOTER"));
                      detailToolBar.add(receiveFooterCheckBox);
                    }
                  }
                }

                //
                // receiveScrollPane
                //
                {
                  receiveScrollPane = new TableScrollPane();
                  planPanel.add(receiveScrollPane);
                  {
                    //
                    // receiveTable
                    //
                    receiveTable = jdbTable1 = new JdbTable();
                    receiveTable.setName("receiveTable");
                    // The receive grid starts on the flat quantity lines, and updateControls
                    // rebinds it when the mode or the spread choice changes.
                    receiveTable.setDataSet(rcpDtlDataSet);
                    receiveScrollPane.setViewportView(receiveTable);
                    receiveScrollPane.setPreferredSize(new Dimension(receiveTable.getRowHeight() * 30, receiveTable.getRowHeight() * 8));
                  }
                }

                //
                // receiveSouthPanel
                //
                {
                  receiveSouthPanel = new JPanel();
                  receiveSouthPanel.setLayout(new BorderLayout());
                  planPanel.add(receiveSouthPanel, BorderLayout.SOUTH);
                  {
                    //
                    // assisInputPanel
                    //
                    {
                      assisInputPanel = new JPanel();
                      // Both input panels are cards of one panel, and the mode decides which card
                      // is shown.
                      assisInputPanel.setLayout(cardLayout = new CardLayout());
                      receiveSouthPanel.add(assisInputPanel, BorderLayout.NORTH);
                      {
                        //
                        // productInputPanel
                        //
                        productInputPanel = new ProductInputPanel();
                        productInputPanel.setName("receiveProductInputPanel");
                        assisInputPanel.add(productInputPanel, productInputPanel.getName());
                      }

                      {
                        //
                        // productBxiInputPanel
                        //
                        productBxiInputPanel = new ProductBxiInputPanel();
                        productBxiInputPanel.setName("receiveProductBxiInputPanel");
                        assisInputPanel.add(productBxiInputPanel, productBxiInputPanel.getName());
                      }
                      assisInputPanel.setVisible(false);
                    }

                    //
                    // footerPanel
                    //
                    {
                      footerPanel = new JPanel();
                      GridBagLayout gbl_footerPanel = new GridBagLayout();
                      gbl_footerPanel.rowHeights = new int[] { 5, 0, 5 };
                      gbl_footerPanel.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
                      footerPanel.setLayout(gbl_footerPanel);
                      receiveSouthPanel.add(footerPanel, BorderLayout.CENTER);

                      // The totals footer stays hidden until the footer check box is selected.
                      footerPanel.setVisible(false);
                      {
                        //
                        // totalRcvQtyCaptionLabel
                        //
                        {
                          totalRcvQtyCaptionLabel = new JLabel();
                          footerPanel.add(totalRcvQtyCaptionLabel, new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D,
                              GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                          totalRcvQtyCaptionLabel.setText(MessageFormat
                              .format(DataModel.getDefault().getCaption("TOTAL_VALUE"),
                                  DataModel.getDefault().getLabel("RCP_DTL.RCV_QTY")));
                        }

                        //
                        // totalRcvQtyLabel
                        //
                        {
                          // These totals labels are also totalReceiveLabel and totalAllocateLabel;
                          // updateControls points them at the box totals in box mode.
                          totalRcvQtyLabel = totalReceiveLabel = new JdbLabel();
                          totalRcvQtyLabel.setDataSet(rcpDtlDataSet);
                          totalRcvQtyLabel.setColumnName("TTL_RCV_QTY");
                          footerPanel.add(totalRcvQtyLabel, new GridBagConstraints(2, 1, 1, 1, 0.0D, 0.0D,
                              GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                          totalRcvQtyLabel.setText("0");
                        }

                        //
                        // totalAllocQtyCaptionLabel
                        //
                        {
                          totalAllocQtyCaptionLabel = new JLabel();
                          footerPanel.add(totalAllocQtyCaptionLabel, new GridBagConstraints(4, 1, 1, 1, 0.0D, 0.0D,
                              GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                          totalAllocQtyCaptionLabel.setText(MessageFormat
                              .format(DataModel.getDefault().getCaption("TOTAL_VALUE"),
                                  DataModel.getDefault().getLabel("RCP_DTL.ALLOC_QTY")));
                        }

                        //
                        // totalAllocQtyLabel
                        //
                        {
                          totalAllocQtyLabel = totalAllocateLabel = new JdbLabel();
                          totalAllocQtyLabel.setDataSet(rcpDtlDataSet);
                          totalAllocQtyLabel.setColumnName("TTL_ALLOC_QTY");
                          footerPanel.add(totalAllocQtyLabel, new GridBagConstraints(5, 1, 1, 1, 0.0D, 0.0D,
                              GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                          totalAllocQtyLabel.setText("0");
                        }

                        //
                        // footerFillerPanel
                        //
                        {
                          footerFillerPanel = new JPanel();
                          footerPanel.add(footerFillerPanel, new GridBagConstraints(6, 1, 1, 1, 1.0D, 0.0D,
                              GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                        }

                        //
                        // lineCountCaptionLabel
                        //
                        {
                          lineCountCaptionLabel = new JLabel();
                          footerPanel.add(lineCountCaptionLabel, new GridBagConstraints(7, 1, 1, 1, 0.0D, 0.0D,
                              GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                          lineCountCaptionLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
                        }

                        //
                        // lineCountLabel
                        //
                        {
                          lineCountLabel = receiveCountLabel = new JLabel();
                          footerPanel.add(lineCountLabel, new GridBagConstraints(8, 1, 1, 1, 0.0D, 0.0D,
                              GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                          lineCountLabel.setText("0");
                        }
                      }
                    }
                  }
                }
              }
            }

            //
            // destinationPanel
            //
            {
              destinationPanel = new JPanel();
              GridBagLayout gbl_destinationPanel = new GridBagLayout();
              destinationPanel.setLayout(gbl_destinationPanel);
              destinationPanel.setBorder(new TitledBorder(null,
                  DataModel.getDefault().getCaption("DESTINATION").substring(0, 2), TitledBorder.DEFAULT_JUSTIFICATION,
                  TitledBorder.DEFAULT_POSITION, null, null));
              allocatingSplitPane.setBottomComponent(destinationPanel);
              {
                //
                // destinationToolBar
                //
                {
                  destinationToolBar = new JToolBar(DataModel.getDefault().getCaption("DESTINATION"));
                  destinationPanel.add(destinationToolBar, new GridBagConstraints(0, 0, 1, 1, 1.0D, 0.0D,
                      GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                  {
                    //
                    // dtlAllocDeleteButton
                    //
                    {
                      dtlAllocDeleteButton = new JButton();
                      destinationToolBar.add(dtlAllocDeleteButton);
                      dtlAllocDeleteButton.setAction(dtlAllocDeleteAction);
                      dtlAllocDeleteButton.setText("");
                    }

                    //
                    // dtlAllocClearButton
                    //
                    {
                      dtlAllocClearButton = new JButton();
                      destinationToolBar.add(dtlAllocClearButton);
                      dtlAllocClearButton.setAction(dtlAllocClearAction);
                      dtlAllocClearButton.setText("");
                    }

                    destinationToolBar.addSeparator();

                    //
                    // pucCheckBox
                    //
                    {
                      pucCheckBox = new JCheckBox();
                      destinationToolBar.add(pucCheckBox);
                      pucCheckBox.setSelected(false);
                      pucCheckBox.setText(DataModel.getDefault().getCaption("PUC"));
                    }

                    //
                    // puoCheckBox
                    //
                    {
                      puoCheckBox = new JCheckBox();
                      destinationToolBar.add(puoCheckBox);
                      puoCheckBox.setSelected(false);
                      puoCheckBox.setText(DataModel.getDefault().getCaption("PUO"));
                    }

                    //
                    // srcCheckBox
                    //
                    {
                      srcCheckBox = new JCheckBox();
                      destinationToolBar.add(srcCheckBox);
                      srcCheckBox.setSelected(false);
                      srcCheckBox.setText(DataModel.getDefault().getCaption("SRC"));
                    }

                    destinationToolBar.addSeparator();

                    //
                    // destinationSpreadedCheckBox
                    //
                    {
                      // The destination spread check box is also allocateCheckBox and xxButton.
                      destinationSpreadedCheckBox = allocateCheckBox = xxButton = new JCheckBox();
                      destinationSpreadedCheckBox.addItemListener(new DestinationSpreadedCheckItemListener());
                      destinationSpreadedCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
                      destinationToolBar.add(destinationSpreadedCheckBox);
                    }
                  }
                }

                //
                // destinationTablePanel
                //
                {
                  destinationTablePanel = new JPanel();
                  destinationTablePanel.setLayout(new BorderLayout());
                  destinationPanel.add(destinationTablePanel, new GridBagConstraints(0, 1, 1, 1, 1.0D, 1.0D,
                      GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
                  {
                    //
                    // destinationScrollPane
                    //
                    {
                      destinationScrollPane = new TableScrollPane();
                      destinationTablePanel.add(destinationScrollPane, BorderLayout.CENTER);
                      {
                        //
                        // destinationTable
                        //
                        destinationTable = dtlAllocTable = jdbTable3 = new JdbTable();
                        destinationTable.setName("destinationTable");
                        // The destination grid starts on the flat quantity candidates.
                        destinationTable.setDataSet(dtlAllocDataSet);
                        destinationScrollPane.setViewportView(destinationTable);
                        destinationScrollPane.setPreferredSize(new Dimension(destinationTable.getRowHeight() * 30,
                            destinationTable.getRowHeight() * 6));
                      }
                    }
                  }
                }
              }
            }
          }

          //
          // resultPanel
          //
          {
            resultPanel = allocPanel = new JPanel();
            GridBagLayout gbl_resultPanel = new GridBagLayout();
            resultPanel.setLayout(gbl_resultPanel);
            mainTabbedPane.addTab(
                MessageFormat.format(DataModel.getDefault().getCaption("RESULT_OF"),
                    DataModel.getDefault().getCaption("ALLOCATE")),
                null, resultPanel, null);
            {
              //
              // resultToolBar
              //
              {
                resultToolBar = filterToolBar = new JToolBar(DataModel.getDefault().getCaption("RESULT"));
                resultPanel.add(resultToolBar, new GridBagConstraints(0, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                {
                  //
                  // resultDeleteButton
                  //
                  {
                    resultDeleteButton = new JButton();
                    resultToolBar.add(resultDeleteButton);
                    resultDeleteButton.setAction(resultDeleteAction);
                    resultDeleteButton.setText("");
                  }

                  //
                  // resultClearButton
                  //
                  {
                    resultClearButton = new JButton();
                    resultToolBar.add(resultClearButton);
                    resultClearButton.setAction(resultClearAction);
                    resultClearButton.setText("");
                  }

                  resultToolBar.addSeparator();

                  //
                  // resultShieldCheckBox
                  //
                  {
                    // The shield check box is also filterCheckBox and filterButton, which the
                    // deleting listeners click off.
                    resultShieldCheckBox = filterCheckBox = filterButton = new JCheckBox();
                    resultShieldCheckBox.setText(DataModel.getDefault().getCaption("SHIELD"));
                    resultShieldCheckBox.addItemListener(new ResultShieldItemListener());
                    resultToolBar.add(resultShieldCheckBox);
                  }

                  //
                  // resultSpreadedCheckBox
                  //
                  {
                    resultSpreadedCheckBox = resultTdCheckBox = checkBox11 = new JCheckBox();
                    resultSpreadedCheckBox.addItemListener(new ResultSpreadedCheckItemListener());
                    resultSpreadedCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
                    resultToolBar.add(resultSpreadedCheckBox);
                  }
                }
              }

              //
              // resultListPanel
              //
              {
                resultListPanel = new JPanel();
                resultListPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("LIST"),
                    TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
                resultListPanel.setLayout(new BorderLayout());
                resultPanel.add(resultListPanel, new GridBagConstraints(0, 1, 1, 1, 0.0D, 1.0D, GridBagConstraints.CENTER,
                    GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
                {
                  //
                  // resultScrollPane
                  //
                  {
                    resultScrollPane = new TableScrollPane();
                    resultListPanel.add(resultScrollPane, BorderLayout.CENTER);
                    {
                      //
                      // resultTable
                      //
                      resultTable = allocTable = jdbTable2 = new JdbTable();
                      resultTable.setName("resultTable");
                      // The result grid starts on the flat quantity allocations.
                      resultTable.setDataSet(rcpDtlAllocDataSet);
                      resultScrollPane.setViewportView(resultTable);
                      resultScrollPane.setPreferredSize(new Dimension(resultTable.getRowHeight() * 30, resultTable.getRowHeight() * 15));
                    }
                  }
                }
              }

              //
              // resultShieldPanel
              //
              {
                // The shield panel is also filterPanel; the constructor loads its saved
                // conditions.
                resultShieldPanel = filterPanel = new DataSetFilterPanel();
                resultShieldPanel.setName("resultShieldPanel");
                resultPanel.add(resultShieldPanel, new GridBagConstraints(0, 3, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                resultShieldPanel.setBorder(new TitledBorder(null,
                    DataModel.getDefault().getCaption("SHIELD_CONDITIONS"),
                    TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
                resultShieldPanel.setVisible(false);
              }

              //
              // resultBottomPanel
              //
              {
                resultBottomPanel = new JPanel();
                resultPanel.add(resultBottomPanel, new GridBagConstraints(0, 4, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                resultBottomPanel.setLayout(new BorderLayout());
                {
                  //
                  // resultBottomFillerPanel
                  //
                  {
                    resultBottomFillerPanel = new JPanel();
                    resultBottomPanel.add(resultBottomFillerPanel);
                  }

                  //
                  // rowCountPanel
                  //
                  {
                    rowCountPanel = new JPanel();
                    resultBottomPanel.add(rowCountPanel, BorderLayout.EAST);
                    {
                      GridBagLayout gbl_rowCountPanel = new GridBagLayout();
                      gbl_rowCountPanel.columnWidths = new int[] { 5, 0, 0, 5 };
                      gbl_rowCountPanel.rowHeights = new int[] { 5, 0, 5 };
                      rowCountPanel.setLayout(gbl_rowCountPanel);
                      {
                        //
                        // rowCountCaptionLabel
                        //
                        {
                          rowCountCaptionLabel = new JLabel();
                          rowCountCaptionLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
                          rowCountPanel.add(rowCountCaptionLabel, new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER,
                              GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                        }

                        //
                        // rowCountLabel
                        //
                        {
                          // This label is also resultCountLabel, which updateControls sets to the
                          // result row count.
                          rowCountLabel = resultCountLabel = new JdbLabel();
                          rowCountLabel.setText("0");
                          rowCountPanel.add(rowCountLabel, new GridBagConstraints(2, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.CENTER,
                              GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
    }

    //
    // contentPanel
    //
    {
      // The worker is attached to this panel in the opened handler.
      contentPanel = new JPanel();
      contentPanel.setLayout(new BorderLayout());
      getContentPane().add(contentPanel, BorderLayout.SOUTH);
    }
  }

  private void loadResult(Object resultO) throws Exception {
    // Slots of the result, as built by loadReferenceData: 0 GRN_PROG codes, 1 colors, 2 specs, 3
    // EDITION codes, 4 spec values, 5 spec captions, 6 default spec number, 7 DOC_TYPE codes, 8
    // receive plans.
    Object[] result = (Object[]) resultO;

    DataSetHelper.loadFromRecordSet(this.auxLookupDataSet,
        (RecordSet) result[0]);

    Vector v = new Vector();
    int temp = -1;
    int index = -1;
    // Only the codes PG, CN and RD are offered, in server order, with CN preselected. Example:
    // codes RD, PG and CN give the combo RD, PG, CN with index 2 selected.
    for (int i = 0; i < ((RecordSet) result[0]).recordCount(); i++) {
      String code = ((RecordSet) result[0]).getRecord(i).getField(
          "CODE").getString();
      if (code.equals("PG") || code.equals("CN") || code.equals("RD")) {
        v.add(new CodeValue(code, ((RecordSet) result[0]).getRecord(i)
            .getField("DESCRIPTION").getString()));
        temp++;
        if (code.equals("CN")) {
          index = temp;
        }
      }
    }
    progressCombo.setModel(new DefaultComboBoxModel(v));
    if (index >= 0) {
      progressCombo.setSelectedIndex(index);
    }

    DataSetHelper.loadFromRecordSet(this.colorLookupDataSet,
        (RecordSet) result[1]);
    DataSetHelper.loadFromRecordSet(this.secondaryLookupDataSet, (RecordSet) result[2]);
    DataSetHelper.loadFromRecordSet(this.tertiaryLookupDataSet, (RecordSet) result[3]);

    DataSetHelper.loadFromRecordSet(this.extraLookupDataSet,
        (RecordSet) result[7]);

    RecordSet rcps = (RecordSet) result[8];
    v = new Vector();
    // The empty first entry stands for a new plan.
    v.add("");
    for (int i = 0; i < rcps.recordCount(); i++) {
      v.add(rcps.getRecord(i).getField("RCP_NUM").getString());
    }
    receivePlanCombo.setModel(new DefaultComboBoxModel(v));

    // All three grids use multi-line spec headers grouped by SPEC_GRP_ID.
    receiveTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    receiveTable.setHeaderFixedLineCount(SpecHelper
        .getSpecHeaderFixedLineCount());
    receiveTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    receiveTable.setHeaderGroupColumnName("SPEC_GRP_ID");
    destinationTable
        .setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    destinationTable.setHeaderFixedLineCount(SpecHelper
        .getSpecHeaderFixedLineCount());
    destinationTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    destinationTable.setHeaderGroupColumnName("SPEC_GRP_ID");
    allocTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    allocTable.setHeaderFixedLineCount(SpecHelper
        .getSpecHeaderFixedLineCount());
    allocTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    allocTable.setHeaderGroupColumnName("SPEC_GRP_ID");

    // The key and value specifications are passed to the TdDataSet as they are. SPEC_NUM is the
    // expanded key whose values, captions and default come from slots 4, 5 and 6.
    this.rcpDtlTdDataSet
        .setKeyColumns(new String[] {
            "PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID",
            "COLOR_CODE:#*=COLOR_ID;COLOR_NAME", "EDITION:#*=EDITION_DESC",
            "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
            "*=REMARKS" });
    this.rcpDtlTdDataSet
        .setValueColumns(new String[] { "RCV_QTY=#S", "ALLOC_QTY=#S" });
    this.rcpDtlTdDataSet
        .setEnabledValueColumns(new String[] { "RCV_QTY", "ALLOC_QTY" });
    this.rcpDtlTdDataSet.setExpandedKeyValues((ArrayList) result[4]);
    this.rcpDtlTdDataSet
        .setExpandedKeyCaptions((HashMap) result[5]);
    this.rcpDtlTdDataSet.setExpandedKeyName("SPEC_NUM");
    this.rcpDtlTdDataSet.setDefaultExpandedKeyValue((Variant) result[6]);
    this.allocQtyTdDataSet
        .setKeyColumns(new String[] {
            "SRC_DOC_UNIT_ID",
            "SRC_DOC_TYPE=SRC_DOC_TYPE_DESC",
            "SRC_DOC_NUM",
            "DELIV_UNIT_NUM",
            "DELIV_UNIT_NAME",
            "DELIV_WAREH_ID",
            "DELIV_WAREH_NUM",
            "DELIV_WAREH_NAME",
            "REQD_DATE",
            "PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID",
            "COLOR_CODE:*=COLOR_ID;COLOR_NAME",
            "EDITION:*=EDITION_DESC",
            "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME" });
    this.allocQtyTdDataSet
        .setValueColumns(new String[] { "QTY=#S", "ALLOC_QTY=#S" });
    this.allocQtyTdDataSet
        .setEnabledValueColumns(new String[] { "QTY", "ALLOC_QTY" });
    this.allocQtyTdDataSet.setExpandedKeyValues((ArrayList) result[4]);
    this.allocQtyTdDataSet
        .setExpandedKeyCaptions((HashMap) result[5]);
    this.allocQtyTdDataSet.setExpandedKeyName("SPEC_NUM");
    this.allocQtyTdDataSet.setArrangeType(TdArrangeType.byColumn);
    this.allocQtyTdDataSet.setDefaultExpandedKeyValue((Variant) result[6]);
    this.allocView
        .setKeyColumns(new String[] {
            "SRC_DOC_UNIT_ID",
            "SRC_DOC_TYPE=SRC_DOC_TYPE_DESC",
            "SRC_DOC_NUM",
            "PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID",
            "COLOR_CODE:*=COLOR_ID;COLOR_NAME",
            "EDITION:*=EDITION_DESC",
            "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME" });
    this.allocView.setValueColumns(new String[] { "QTY=#S" });
    this.allocView.setEnabledValueColumns(new String[] { "QTY" });
    this.allocView.setExpandedKeyValues((ArrayList) result[4]);
    this.allocView.setExpandedKeyCaptions((HashMap) result[5]);
    this.allocView.setExpandedKeyName("SPEC_NUM");
    this.allocView.setDefaultExpandedKeyValue((Variant) result[6]);
    this.allocTdDataSet
        .setKeyColumns(new String[] {
            "PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID",
            "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
            "EDITION:#*=EDITION_DESC",
            "EGN_STR=SAT_ID;SAT_NUM;UNIT_QTY",
            "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
            "*=RCV_BOX;ALLOC_BOX;REMARKS;TTL_RCV_BOX;TTL_ALLOC_BOX" });
    this.allocTdDataSet.setValueColumns(new String[] { "QTY=#S" });
    this.allocTdDataSet.setEnabledValueColumns(new String[] { "QTY" });
    this.allocTdDataSet.setExpandedKeyValues((ArrayList) result[4]);
    this.allocTdDataSet.setExpandedKeyCaptions((HashMap) result[5]);
    this.allocTdDataSet.setExpandedKeyName("SPEC_NUM");
    this.allocTdDataSet.setDefaultExpandedKeyValue((Variant) result[6]);
    this.allocBoxTdDataSet
        .setKeyColumns(new String[] {
            "SRC_DOC_UNIT_ID",
            "SRC_DOC_TYPE=SRC_DOC_TYPE_DESC", "SRC_DOC_NUM",
            "DELIV_UNIT_NUM", "DELIV_UNIT_NAME", "DELIV_WAREH_ID",
            "DELIV_WAREH_NUM", "DELIV_WAREH_NAME",
            "REQD_DATE",
            "PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID",
            "COLOR_CODE:*=COLOR_ID;COLOR_NAME",
            "EDITION:*=EDITION_DESC",
            "EGN_STR=SAT_ID;SAT_NUM;UNIT_QTY",
            "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
            "*=BOX;ALLOC_BOX" });
    this.allocBoxTdDataSet.setValueColumns(new String[] { "QTY=#S" });
    this.allocBoxTdDataSet.setEnabledValueColumns(new String[] { "QTY" });
    this.allocBoxTdDataSet.setExpandedKeyValues((ArrayList) result[4]);
    this.allocBoxTdDataSet
        .setExpandedKeyCaptions((HashMap) result[5]);
    this.allocBoxTdDataSet.setExpandedKeyName("SPEC_NUM");
    this.allocBoxTdDataSet.setDefaultExpandedKeyValue((Variant) result[6]);
    this.resultBoxTdDataSet
        .setKeyColumns(new String[] {
            "SRC_DOC_UNIT_ID",
            "SRC_DOC_TYPE=SRC_DOC_TYPE_DESC",
            "SRC_DOC_NUM",
            "PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID",
            "COLOR_CODE:*=COLOR_ID;COLOR_NAME",
            "EDITION:*=EDITION_DESC",
            "EGN_STR=SAT_ID;SAT_NUM;UNIT_QTY",
            "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
            "*=BOX" });
    this.resultBoxTdDataSet.setValueColumns(new String[] { "QTY=#S" });
    this.resultBoxTdDataSet.setEnabledValueColumns(new String[] { "QTY" });
    this.resultBoxTdDataSet.setExpandedKeyValues((ArrayList) result[4]);
    this.resultBoxTdDataSet.setExpandedKeyCaptions((HashMap) result[5]);
    this.resultBoxTdDataSet.setExpandedKeyName("SPEC_NUM");
    this.resultBoxTdDataSet.setDefaultExpandedKeyValue((Variant) result[6]);

    // Indexes named UIDX$ are added on PROD_CODE of the lines and on class code, color, edition
    // and EGN_STR of the box lines.
    this.rcpDtlDataSet.addIndex(new SortDescriptor("UIDX$",
        new String[] { "PROD_CODE" }, new boolean[] { false }, Locale
            .getDefault().toString(), 3),
        null);
    this.allocTdDataSet.addIndex(new SortDescriptor("UIDX$", new String[] {
        "PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR" },
        new boolean[] { false, false, false, false }, Locale.getDefault()
            .toString(), 3), null);

    // When saved plans exist, the first one is selected, which fires the combo listener.
    if (receivePlanCombo.getItemCount() > 1) {
      receivePlanCombo.setSelectedIndex(1);
    }

    // Generating a GRN is on by default.
    optionCheckBox.setSelected(true);

    // Example: the options "PUC;SRC" preselect PUC and SRC.
    String[] options = printOptions.split(";");
    for (String option : options) {
      if (option.equals("PUC")) {
        pucCheckBox.setSelected(true);
      } else if (option.equals("PUO")) {
        puoCheckBox.setSelected(true);
      } else if (option.equals("SRC")) {
        srcCheckBox.setSelected(true);
      }
    }

    productInputPanel.setFreezeAtWrong(freezeAtWrong);
    productBxiInputPanel.setFreezeAtWrong(bxiFreezeAtWrong);
  }

  private void checkPermission() throws Exception {
    VariantHolder permit = new VariantHolder();
    // The permission RECEIVING_ALLOCATE is checked for the current user.
    this.allocatePermitted = SysUserPaHelper.validate(null,
        "RECEIVING_ALLOCATE", Global.UNKNOWN_ID, permit);
  }

  private void updateControls() {
    // Listeners fired off the event dispatch thread change nothing here.
    if (!SwingUtilities.isEventDispatchThread()) {
      return;
    }

    // New and Refresh need no unsaved changes, and Save and Cancel need some. Remove, Preprocess
    // and Generate need a saved plan, that is an index above 0, and Preprocess and Generate also
    // need no unsaved changes.
    this.newAction.setEnabled(!this.dirty);
    this.refreshAction.setEnabled(receivePlanCombo.getSelectedIndex() >= 0
        && !this.dirty);
    this.saveAction.setEnabled(this.dirty);
    this.cancelAction.setEnabled(this.dirty);
    this.removeAction.setEnabled(receivePlanCombo.getSelectedIndex() > 0);
    this.preprocessAction.setEnabled(receivePlanCombo.getSelectedIndex() > 0
        && !this.dirty);
    this.generateAction.setEnabled(receivePlanCombo.getSelectedIndex() > 0
        && !this.dirty);

    boolean bxiEnabled = this.masterDataSet.isOpen()
        && BoolStr.getBoolean(this.masterDataSet
            .getString("BXI_ENABLED"));

    // The footer totals follow the mode: box totals of allocTdDataSet or quantity totals of
    // rcpDtlDataSet. The column name is cleared before the data set changes.
    if (bxiEnabled) {
      totalReceiveLabel.setColumnName(null);
      totalReceiveLabel.setDataSet(allocTdDataSet);
      totalReceiveLabel.setColumnName("TTL_RCV_BOX");
      totalAllocateLabel.setColumnName(null);
      totalAllocateLabel.setDataSet(allocTdDataSet);
      totalAllocateLabel.setColumnName("TTL_ALLOC_BOX");
    } else {
      totalReceiveLabel.setColumnName(null);
      totalReceiveLabel.setDataSet(rcpDtlDataSet);
      totalReceiveLabel.setColumnName("TTL_RCV_QTY");
      totalAllocateLabel.setColumnName(null);
      totalAllocateLabel.setDataSet(rcpDtlDataSet);
      totalAllocateLabel.setColumnName("TTL_ALLOC_QTY");
    }

    // A grid is rebound only when its current binding disagrees with the mode, so the user's
    // spread or flat choice survives repeated calls.
    if (bxiEnabled ^ (this.receiveTable.getDataSet() == this.allocTdDataSet)) {
      if (bxiEnabled) {
        this.receiveTable.setDataSet(this.allocTdDataSet);
        this.receiveTable.setName("receiveBxiTable");
        receiveTdCheckBox.setVisible(false);
        receiveQtyButton.setVisible(false);
      } else {
        if (receiveTdCheckBox.isSelected()) {
          this.receiveTable.setDataSet(this.rcpDtlTdDataSet);
        } else {
          this.receiveTable.setDataSet(this.rcpDtlDataSet);
        }
        this.receiveTable.setName("receiveTable");
        receiveTdCheckBox.setVisible(true);
        receiveQtyButton.setVisible(true);
      }
    }

    if (bxiEnabled
        ^ (this.destinationTable.getDataSet() == this.allocBoxTdDataSet)) {
      if (bxiEnabled) {
        this.destinationTable.setDataSet(this.allocBoxTdDataSet);
        this.destinationTable.setName("destinationBxiTable");
        allocateCheckBox.setVisible(false);
      } else {
        if (allocateCheckBox.isSelected()) {
          this.destinationTable.setDataSet(this.allocQtyTdDataSet);
        } else {
          this.destinationTable.setDataSet(this.allocQtyDataSet);
        }
        this.destinationTable.setName("destinationTable");
        allocateCheckBox.setVisible(true);
      }
    }

    if (bxiEnabled ^ (this.allocTable.getDataSet() == this.resultBoxTdDataSet)) {
      if (bxiEnabled) {
        this.allocTable.setDataSet(this.resultBoxTdDataSet);
        this.allocTable.setName("resultBxiTable");
        resultTdCheckBox.setVisible(false);
      } else {
        if (resultTdCheckBox.isSelected()) {
          this.allocTable.setDataSet(this.allocView);
        } else {
          this.allocTable.setDataSet(this.resultDataSet);
        }
        this.allocTable.setName("resultTable");
        resultTdCheckBox.setVisible(true);
      }
    }

    // Outside allocateAllMode the candidates are stale, so all candidate sets are emptied.
    if (!allocateAllMode && this.destinationTable.getDataSet().getRowCount() > 0) {
      this.allocQtyDataSet.empty();
      this.allocQtyTdDataSet.empty();
      this.allocBoxDataSet.empty();
      this.allocBoxTdDataSet.empty();
    }

    if (this.receiveTable.getDataSet().getRowCount() > 0) {
      this.receiveDeleteAction.setEnabled(true);
      this.receiveClearAction.setEnabled(true);
    } else {
      this.receiveDeleteAction.setEnabled(false);
      this.receiveClearAction.setEnabled(false);
    }

    // Allocating requires lines and a requirement index from Preprocess.
    if (this.receiveTable.getDataSet().getRowCount() > 0
        && allocateAllMode) {
      this.receiveAllocateAction.setEnabled(true);
      this.receiveAllocateAllAction.setEnabled(true);
     } else {
      this.receiveAllocateAction.setEnabled(false);
      this.receiveAllocateAllAction.setEnabled(false);
    }

    if (this.destinationTable.getDataSet().getRowCount() > 0) {
      this.dtlAllocDeleteAction.setEnabled(true);
      this.dtlAllocClearAction.setEnabled(true);
    } else {
      this.dtlAllocDeleteAction.setEnabled(false);
      this.dtlAllocClearAction.setEnabled(false);
    }

    if (this.allocTable.getDataSet().getRowCount() > 0) {
      this.resultDeleteAction.setEnabled(true);
      this.resultClearAction.setEnabled(true);
    } else {
      this.resultDeleteAction.setEnabled(false);
      this.resultClearAction.setEnabled(false);
    }

    if (this.allocTable.getDataSet().isOpen()) {
      resultCountLabel.setText(Integer.toString(this.allocTable.getDataSet()
          .getRowCount()));
    } else {
      resultCountLabel.setText("0");
    }

    // The plan combo is locked while there are unsaved changes.
    receivePlanCombo.setEnabled(!this.dirty);

    // The import is linked to a data collector only in quantity mode, and only when both a device
    // id and a format file are configured.
    boolean isWmsLinked = !bxiEnabled
        && this.deviceId != null && this.deviceId.length() > 0
        && this.docDtlFormatFile != null
        && this.docDtlFormatFile.length() > 0;

    this.receiveImportFromDcAction.setEnabled(!isWmsLinked);
    this.receiveImportFromDcAction.setEnabled(isWmsLinked);

    if (this.receiveTable.getDataSet() != null
        && this.receiveTable.getDataSet().isOpen()) {
      receiveCountLabel.setText(Integer.toString(this.receiveTable.getDataSet()
          .getRowCount()));
    } else {
      receiveCountLabel.setText("0");
    }
  }

  private RecordSet listReceivePlans() throws Exception {
    ConditionTree filter = new ConditionTree();
    filter.setRoot(new ConditionJointNode("AND"));
    // Unless plans are shared between users, only plans whose OPR_ID is the current user are
    // listed; with sharing, the AND root has no children.
    if (!BoolStr.getBoolean(SysParameterHelper.getValue("RECEIVE_PLAN_SHARED_BETWEEN_USERS"))) {
      ConditionLeafNode node = new ConditionLeafNode("OPR_ID", RecordFieldFormat.NUMBER, "=");
      node.setNumber((BigDecimal)Consumer.getDefaultConsumer().getEnv("USER_ID"));
      filter.addChildLast(filter.getRoot(), node);
    }

    java.util.Map params = new HashMap();
    params.put("filter", filter);

    VariantHolder records = new VariantHolder();
    records.value = new TransientRecordSet();
    VariantHolder msg = new VariantHolder();
    if (!(new RMIProxy(
        Consumer.getDefaultConsumer()
            .getSession()).newStub(ReceivePlan.class)).list(
        params, records, msg)) {
      throw new Exception((String) msg.value);
    }
    return (RecordSet) records.value;
  }

  /**
   * Returns the internal ids of every product line with the spread row's class, color and edition,
   * in locate order, or an empty array when there is none. The cursor of rcpDtlDataSet is moved.
   */
  private long[] locateMatchingRows() {
    ArrayList<Long> rows = new ArrayList<Long>();

    DataRow lookupKey = new DataRow(this.rcpDtlDataSet,
        new String[] { "PROD_CLS_ID", "COLOR_ID", "EDITION" });
    lookupKey.setBigDecimal("PROD_CLS_ID", this.rcpDtlTdDataSet
        .getBigDecimal("PROD_CLS_ID"));
    lookupKey.setBigDecimal("COLOR_ID", this.rcpDtlTdDataSet
        .getBigDecimal("COLOR_ID"));
    lookupKey.setString("EDITION", this.rcpDtlTdDataSet
        .getString("EDITION"));

    // first match, then every following match
    if (rcpDtlDataSet.locate(lookupKey, Locate.FIRST)) {
      rows.add(rcpDtlDataSet.getInternalRow());
      while (rcpDtlDataSet.locate(lookupKey, Locate.NEXT)) {
        rows.add(rcpDtlDataSet.getInternalRow());
      }
    }

    long[] ret = new long[rows.size()];
    for (int i = 0; i < rows.size(); i++) {
      ret[i] = rows.get(i);
    }

    return ret;
  }

  private JButton extraButton;

  private JButton actionButton;

  private JButton clearButton;

  /**
   * jdbTable1, jdbTable2 and jdbTable3 are the receive, result and destination grids.
   */
  private JdbTable jdbTable1;

  private JCheckBox xxButton;

  private JdbTable jdbTable3;

  private JCheckBox filterButton;

  private JdbTable jdbTable2;

  private JButton primaryButton;

  private JButton secondaryButton;

  public ReceivingAllocateFrame() {
    // Errors in jbInit are only printed, so the frame still opens.
    this.setBounds(0, 0, 800, 600);
    try {
      jbInit();
    } catch (Exception e) {
      e.printStackTrace();
    }

    // The shield conditions are stored under the class path plus "#" plus the panel name, for
    // example
    // com/jalratro/crosslink/logistics/receiving/client/ReceivingAllocateFrame#resultShieldPanel.
    this.filterPanel.loadConfig(allocQtyDataSet,
        ReceivingAllocateFrame.class.getName().replace('.', '/') + "#"
            + filterPanel.getName());
    // Changed conditions refilter the result grid only while the shield is on.
    this.filterPanel.addFilterListener(new DataSetFilterPanel.FilterListener() {
      public void filter(ReadRow row) {
        if (ReceivingAllocateFrame.this.filterCheckBox.isSelected()) {
          ReceivingAllocateFrame.this.allocTable.getDataSet().refilter();
        }

      }
    });
    this.productInputPanel.quantityLoader = new ProductInputPanel.DefaultQuantityLoader(rcpDtlDataSet, null, "RCV_QTY");
    this.productInputPanel.listener = new ProductInputListener() {
      public void input(RecordSet set) {
        // Scanned products are merged into the lines. An existing code raises an error unless the
        // panel is accumulative or overwriting. Example: RCV_QTY 5 and an input of 3 give 8 when
        // accumulative and 3 when overwriting.
        ReceivingAllocateFrame.this.rcpDtlDataSet.post();
        DataRow locateRow = new DataRow(ReceivingAllocateFrame.this.rcpDtlDataSet, "PROD_CODE");
        boolean accumulative = ReceivingAllocateFrame.this.productInputPanel.isAccumulative();
        boolean overwrite = ReceivingAllocateFrame.this.productInputPanel.isOverwrite();

        for (int index = 0; index < set.recordCount(); ++index) {
          ReceivingAllocateFrame.this.prodRecord = set.getRecord(index);
          String prodCode = ReceivingAllocateFrame.this.prodRecord.getField("PROD_CODE").getString();
          BigDecimal qty = ReceivingAllocateFrame.this.prodRecord.getField("QTY").getNumber();
          boolean found = false;
          locateRow.setString("PROD_CODE", prodCode);
          if (ReceivingAllocateFrame.this.rcpDtlDataSet.locate(locateRow, Locate.FIRST)) {
            if (!accumulative && !overwrite) {
              throw new DataSetException(MessageFormat.format(
                  DataModel.getDefault().getSentence("MSG_OBJECT_HAS_EXISTED"),
                  DataModel.getDefault().getCaption("PRODUCT.PROD_CODE"),
                  prodCode));
            }

            found = true;
            ReceivingAllocateFrame.this.rcpDtlDataSet.editRow();
            ReceivingAllocateFrame.this.rcpDtlDataSet.setBigDecimal("RCV_QTY",
                accumulative ? ReceivingAllocateFrame.this.rcpDtlDataSet.getBigDecimal("RCV_QTY").add(qty) : qty);
            ReceivingAllocateFrame.this.rcpDtlDataSet.post();
            // The record was only needed for a new row, so it is cleared when an existing row was
            // updated.
            ReceivingAllocateFrame.this.prodRecord = null;
          }

          if (!found) {
            ReceivingAllocateFrame.this.rcpDtlDataSet.insertRow(false);
            // The record is set again after insertRow, so the PROD_CODE listener fills the new row
            // from it.
            ReceivingAllocateFrame.this.prodRecord = set.getRecord(index);
            ReceivingAllocateFrame.this.rcpDtlDataSet.setString("PROD_CODE", prodCode);
            ReceivingAllocateFrame.this.rcpDtlDataSet.setBigDecimal("RCV_QTY", qty);
            ReceivingAllocateFrame.this.rcpDtlDataSet.post();
          }

          // Moving to the current row refreshes the grid and fires the navigation listeners.
          ReceivingAllocateFrame.this.receiveTable.getDataSet().goToRow(
              ReceivingAllocateFrame.this.receiveTable.getDataSet().getRow());
        }

      }
    };
    // The box panel's quantity loader works on allocTdDataSet and its RCV_BOX column.
    this.productBxiInputPanel.quantityLoader = new ProductBxiInputPanel.DefaultQuantityLoader(allocTdDataSet, null, null,
        null,
        null, "RCV_BOX");
    this.productBxiInputPanel.listener = new ProductBxiInputListener() {
      public void input(RecordSet set) {
        // Box input is applied only while the receive grid is editable. Lines are matched by class
        // code, color code, edition and EGN_STR, and the boxes are added or replaced by the same
        // rules as products.
        if (ReceivingAllocateFrame.this.receiveTable.isEditable()) {
          ReceivingAllocateFrame.this.allocTdDataSet.post();
          DataRow locateRow = new DataRow(ReceivingAllocateFrame.this.allocTdDataSet,
              new String[]{"PROD_CLS_CODE", "COLOR_CODE", "EDITION", "EGN_STR"});
          boolean accumulative = ReceivingAllocateFrame.this.productBxiInputPanel.isAccumulative();
          boolean overwrite = ReceivingAllocateFrame.this.productBxiInputPanel.isOverwrite();

          for (int index = 0; index < set.recordCount(); ++index) {
            // New box lines receive their class fields from this record through the PROD_CLS_CODE
            // listener.
            ReceivingAllocateFrame.this.pendingRecord = set.getRecord(index);
            String prodClsCode = ReceivingAllocateFrame.this.pendingRecord.getField("PROD_CLS_CODE").getString();
            String colorCode = ReceivingAllocateFrame.this.pendingRecord.getField("COLOR_CODE").getString();
            String edition = ReceivingAllocateFrame.this.pendingRecord.getField("EDITION").getString();
            String egnStr = ReceivingAllocateFrame.this.pendingRecord.getField("EGN_STR").getString();
            String satNum = ReceivingAllocateFrame.this.pendingRecord.getField("SAT_NUM").getString();
            BigDecimal box = ReceivingAllocateFrame.this.pendingRecord.getField("BOX").getNumber();
            boolean found = false;
            locateRow.setString("PROD_CLS_CODE", prodClsCode);
            locateRow.setString("COLOR_CODE", colorCode);
            locateRow.setString("EDITION", edition);
            locateRow.setString("EGN_STR", egnStr);
            if (ReceivingAllocateFrame.this.allocTdDataSet.locate(locateRow, Locate.FIRST)) {
              if (!accumulative && !overwrite) {
                throw new DataSetException(MessageFormat.format(
                    DataModel.getDefault().getSentence(
                        "MSG_OBJECT_HAS_EXISTED"),
                    DataModel.getDefault().getCaption("BXI"), prodClsCode + colorCode + edition + egnStr));
              }

              found = true;
              ReceivingAllocateFrame.this.allocTdDataSet.editRow();
              ReceivingAllocateFrame.this.allocTdDataSet.setBigDecimal("RCV_BOX",
                  accumulative ? ReceivingAllocateFrame.this.allocTdDataSet.getBigDecimal("RCV_BOX").add(box) : box);
              ReceivingAllocateFrame.this.allocTdDataSet.post();
            }

            if (!found) {
              ReceivingAllocateFrame.this.allocTdDataSet.insertRow(false);
              ReceivingAllocateFrame.this.allocTdDataSet.setString("PROD_CLS_CODE", prodClsCode);
              ReceivingAllocateFrame.this.allocTdDataSet.setString("COLOR_CODE", colorCode);
              ReceivingAllocateFrame.this.allocTdDataSet.setString("EDITION", edition);
              ReceivingAllocateFrame.this.allocTdDataSet.setString("EGN_STR", egnStr);
              ReceivingAllocateFrame.this.allocTdDataSet.setString("SAT_NUM", satNum);
              ReceivingAllocateFrame.this.allocTdDataSet.setBigDecimal("RCV_BOX", box);
              ReceivingAllocateFrame.this.allocTdDataSet.post();
            }

            ReceivingAllocateFrame.this.allocTdDataSet.goToRow(ReceivingAllocateFrame.this.allocTdDataSet.getRow());
          }

        }
      }
    };
    // Ctrl+R, Ctrl+S, Ctrl+Z and Ctrl+D shortcuts
    InputMap inputMap = this.getInputMap(1);
    inputMap.put(KeyStroke.getKeyStroke(82, 2), "REFRESH");
    inputMap.put(KeyStroke.getKeyStroke(83, 2), "SAVE");
    inputMap.put(KeyStroke.getKeyStroke(90, 2), "CANCEL");
    inputMap.put(KeyStroke.getKeyStroke(68, 2), "DELETE");
    ActionMap actionMap = this.getActionMap();
    actionMap.put("REFRESH", this.refreshAction);
    actionMap.put("SAVE", this.saveAction);
    actionMap.put("CANCEL", this.cancelAction);
    actionMap.put("DELETE", this.removeAction);


    // The frame is sized to its contents after setup.
    this.pack();
  }

  private Object loadReferenceData() throws Exception {
    // The order of these values is the slot layout that loadResult reads.
    Object[] result = new Object[]{
        SysCodeHelper.getRecordSet("GRN_PROG"),
        ColorHelper.getRecordSet(),
        SpecHelper.getRecordSet(),
        SysCodeHelper.getRecordSet("EDITION"),
        SpecHelper.getSpecValues(),
        SpecHelper.getSpecCaptions(),
        SpecHelper.getDefaultSpecNumber(),
        SysCodeHelper.getRecordSet("DOC_TYPE"),
        this.listReceivePlans()
    };
    String docKey = "DOC_DTL";
    // Device and format file are looked up for the document key DOC_DTL in patterned code tables
    // from system parameters.
    PatternedCodeTable deviceTable = new PatternedCodeTable(
        SysParameterHelper.getValue("DATA_COLLECTOR_DEVICE"));
    this.deviceId = deviceTable.get(new String[]{docKey}, null);
    PatternedCodeTable formatFileTable = new PatternedCodeTable(
        SysParameterHelper.getValue("DATA_COLLECTOR_FORMAT_FILE"));
    this.docDtlFormatFile = formatFileTable.get(new String[]{docKey}, null);
    this.boxCodeRule = SysParameterHelper.getValue("BOX_CODE_MATCHING_RULE");
    this.boxCodePattern = Pattern.compile(this.boxCodeRule);
    this.printOptions = SysParameterHelper.getValue(
        "DELIVER_ALLOCATION_DEFAULT_RELATED_DOC_TYPES");
    PatternedCodeTable inputLockTable = new PatternedCodeTable(
        SysParameterHelper.getValue("PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA"));
    // The input lock flags are looked up under the key "$" + "RCA".
    this.freezeAtWrong = BoolStr.getBoolean(inputLockTable.get(new String[]{
        "$" + "RCA"}, null));
    PatternedCodeTable bxiInputLockTable = new PatternedCodeTable(
        SysParameterHelper.getValue("PRODUCT_BXI_INPUT_LOCKED_AT_WRONG_FORMULA"));
    this.bxiFreezeAtWrong = BoolStr.getBoolean(bxiInputLockTable.get(new String[]{
        "$" + "RCA"}, null));
    return result;
  }


  private class CloseAction extends AbstractAction {
    public CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);
      if (!Beans.isDesignTime()) {
        this.putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/close.png")));
      }

      this.putValue("ShortDescription", DataModel.getDefault().getCaption("CLOSE"));
    }

    public void actionPerformed(ActionEvent event) {
      // Fires INTERNAL_FRAME_CLOSING, so the close button runs the same unsaved-changes prompt as
      // the title bar.
      ReceivingAllocateFrame.this.fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
    }
  }

  private class DestinationSpreadedCheckItemListener
      implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      try {
        // Pending candidate edits are posted before the view changes. On failure the check box is
        // flipped back and the error is dispatched, or rethrown when no listeners exist.
        jdbTable3.getDataSet().post();
      }
      catch (DataSetException ex) {
        xxButton.setSelected(!xxButton.isSelected());
        if (DataSetException.getExceptionListeners() == null)
          throw ex;

        DataSetException.getExceptionListeners().
            dispatch(new ExceptionEvent(xxButton.isSelected() ?
                                        allocBoxTdDataSet : allocQtyDataSet,
                                        jdbTable3, ex));
        return;
      }

      // Spread attaches allocQtyTdDataSet to the candidates and shows it; flat detaches it and
      // shows allocQtyDataSet.
      if (xxButton.isSelected()) {
        allocQtyTdDataSet.setDataSet(allocQtyDataSet);
        jdbTable3.setDataSet(allocQtyTdDataSet);
      }
      else {
        allocQtyTdDataSet.setDataSet(null);
        jdbTable3.setDataSet(allocQtyDataSet);
      }
      if (jdbTable3.getDataSet().rowCount() > 0) {
        jdbTable3.getDataSet().goToRow(jdbTable3.getDataSet().getRow());
      }
    }
  }

  private class CancelAction
      extends AbstractAction {
    public CancelAction() {
      super(
          DataModel.getDefault().getCaption("CANCEL"), null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/cancel.png")));
      }
      putValue(SHORT_DESCRIPTION,
               DataModel.getDefault().getCaption("CANCEL"));
    }

    public void actionPerformed(ActionEvent ae) {
      // Cancels pending edits and resets every data set to its last loaded or saved state under
      // the guard.
      suppressEvents = true;
      try {
        masterDataSet.cancel();
        rcpDtlDataSet.cancel();
        rcpDtlTdDataSet.cancel();
        boxStorageDataSet.cancel();
        allocTdDataSet.cancel();
        allocDataSet2.cancel();
        allocView.cancel();
        allocDataSet.cancel();
        allocTdDataSet2.cancel();
        masterDataSet.reset();
        rcpDtlDataSet.reset();
        rcpDtlTdDataSet.reset();
        boxStorageDataSet.reset();
        allocTdDataSet.reset();
        // The four allocation sets refuse inserts, so inserts are enabled only around their reset
        // calls.
        allocDataSet2.setEnableInsert(true);
        allocView.setEnableInsert(true);
        allocDataSet.setEnableInsert(true);
        allocTdDataSet2.setEnableInsert(true);
        try {
          allocDataSet2.reset();
          allocView.reset();
          allocDataSet.reset();
          allocTdDataSet2.reset();
        }
        finally {
          allocDataSet2.setEnableInsert(false);
          allocView.setEnableInsert(false);
          allocDataSet.setEnableInsert(false);
          allocTdDataSet2.setEnableInsert(false);
        }
        // Attached spread views are rebuilt from their reset sources.
        if (rcpDtlTdDataSet.getDataSet() != null) {
          rcpDtlTdDataSet.build();
        }
        if (allocView.getDataSet() != null) {
          allocView.build();
        }
      }
      finally {
        suppressEvents = false;
      }
      // With lines left, the first one is selected, which fires the navigation listeners; without
      // lines, the candidate sets are emptied.
      if (jdbTable1.getDataSet().getRowCount() > 0) {
        jdbTable1.getDataSet().goToRow(0);
      }
      else {
        allocQtyDataSet.empty();
        allocQtyTdDataSet.empty();
        allocBoxDataSet.empty();
        allocBoxTdDataSet.empty();
      }
      dirty = false;
      updateControls();
    }
  }

  private class PerspectiveAction extends AbstractAction {
    public PerspectiveAction() {
      super(DataModel.getDefault().getCaption("PERSPECTIVE"), null);
      if (!Beans.isDesignTime()) {
        this.putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/functions.png")));
      }

      this.putValue("ShortDescription", DataModel.getDefault().getCaption("PERSPECTIVE"));
    }

    public void actionPerformed(ActionEvent event) {
      // Shows the perspective menu directly under its button.
      ReceivingAllocateFrame.this.perspectivePopupMenu.show(ReceivingAllocateFrame.this.perspectiveButton, 0,
          ReceivingAllocateFrame.this.perspectiveButton.getHeight());
    }
  }

  private class PreprocessAction
      extends AbstractAction {
    public PreprocessAction() {
      super(DataModel.getDefault().getCaption("PREPROCESS"), null);

      if (!java.beans.Beans.isDesignTime()) {
        putValue(SMALL_ICON,
                 new ImageIcon(getClass().getClassLoader().getResource(
                     "com/jalratro/workbench/resources/buttons/apply.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("PREPROCESS"));
    }

    public void actionPerformed(ActionEvent e) {
      // Only a saved plan can be preprocessed.
      if (comboBox2.getSelectedIndex() <= 0) {
        return;
      }

      worker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          ReceivePlan plan = new RMIProxy(Consumer.
              getDefaultConsumer().getSession()).newStub(ReceivePlan.class);

          Object[] refKey = new Object[] {
              ownerId,
              comboBox2.getSelectedItem().toString()};

          // The flags of the PUC, PUO and SRC check boxes go to the server with the requirement
          // query.
          HashMap params = new HashMap();
          params.put("PUC", pucCheckBox.isSelected());
          params.put("PUO", puoCheckBox.isSelected());
          params.put("SRC", srcCheckBox.isSelected());

          VariantHolder outputRecordSet = new VariantHolder();
          outputRecordSet.value = new TransientRecordSet();
          VariantHolder message = new VariantHolder();

          if (!plan.listRequirement(refKey, params, null, outputRecordSet,
                                    message)) {
            throw new Exception((String) message.value);
          }

          requirementRecordSet = (RecordSet) outputRecordSet.value;

          // The requirement index uses the box key (class, color, edition, EGN_STR) in box mode
          // and PROD_ID in quantity mode, followed by required date, document date, type and
          // number.
          if (BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"))) {
            requirementIndex = index1 = new Index(new String[] {
                "PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR", "REQD_DATE",
                "DOC_DATE", "SRC_DOC_TYPE", "SRC_DOC_NUM"});
          } else {
            requirementIndex = index1 = new Index(new String[] {
                "PROD_ID", "REQD_DATE", "DOC_DATE", "SRC_DOC_TYPE",
                "SRC_DOC_NUM"});
          }

          requirementIndex.build(requirementRecordSet);

          return null;
        }
      });
      worker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          worker.setHook(null);

          // With requirements indexed, allocating and candidate reloading are enabled.
          allocateAllMode = true;

          // Moving to the current row triggers the navigation listener, which loads the candidates
          // of that line.
          if (receiveTable.getDataSet().getRowCount() > 0) {
            receiveTable.getDataSet().goToRow(receiveTable.getDataSet().getRow());
          }

          updateControls();
        }
      });
      worker.start();
    }
  }

  private class PerspectiveMenuItemActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      // The allocating item selects the allocating split pane; any other source selects the result
      // panel.
      mainTabbedPane.setSelectedComponent(
          (e.getSource() == allocatingMenuItem) ? splitPane :
          allocPanel);
    }
  }

  private class ReceiveClearAction extends AbstractAction {
    ReceiveClearAction() {
      super(
        DataModel.getDefault().getCaption("CLEAR_LINES"),
        null);

      if (!Beans.isDesignTime()) {
        putValue(
          SMALL_ICON,
          new ImageIcon(
            getClass().getClassLoader()
                .getResource(
                    "com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }

      putValue(
        SHORT_DESCRIPTION,
        DataModel.getDefault().getCaption("CLEAR_LINES"));
    }

    public void actionPerformed(ActionEvent e) {
      // Deletes all lines and allocations of both modes and empties the candidates under the
      // guard, so no deleting listener runs.
      suppressEvents = true;

      try {
        rcpDtlDataSet.deleteAllRows();
        rcpDtlTdDataSet.deleteAllRows();
        boxStorageDataSet.deleteAllRows();
        allocTdDataSet.deleteAllRows();
        allocDataSet2.deleteAllRows();

        allocView.deleteAllRows();
        allocDataSet.deleteAllRows();
        allocTdDataSet2.deleteAllRows();

        allocQtyDataSet.empty();
        allocQtyTdDataSet.empty();
        allocBoxDataSet.empty();
        allocBoxTdDataSet.empty();
      } finally {
        suppressEvents = false;
      }

      dirty = true;
      updateControls();
    }
  }

  private class ReceiveDataFooterCheckItemListener implements
      ItemListener {
    public void itemStateChanged(ItemEvent e) {
      // Shows the totals footer exactly while the footer check box is selected.
      footerPanel.setVisible(checkBox5.isSelected());
    }
  }

  private class ReceiveDeleteAction extends AbstractAction {
    ReceiveDeleteAction() {
      super(
        DataModel.getDefault().getCaption("DELETE_LINE"),
        null);

      if (!Beans.isDesignTime()) {
        putValue(
          SMALL_ICON,
          new ImageIcon(
            getClass().getClassLoader()
                .getResource(
                    "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      }

      putValue(
        SHORT_DESCRIPTION,
        DataModel.getDefault().getCaption("DELETE_LINE"));
    }

    public void actionPerformed(ActionEvent e) {
      long[] ids;

      // Selected rows become internal ids before deleting. Each deletion runs the line's deleting
      // listener, which also removes its allocations.
      if (receiveTable.getSelectedRowCount() > 1) {
        int[] rows = receiveTable.getSelectedRows();

        ids = new long[rows.length];

        for (int i = 0; i < rows.length; i++) {
          receiveTable.getDataSet().goToRow(rows[i]);

          ids[i] = receiveTable.getDataSet().getInternalRow();
        }
      } else {
        ids = new long[] {receiveTable.getDataSet().getInternalRow()};
      }

      for (long id : ids) {
        if (receiveTable.getDataSet().getInternalRow() != id) {
          receiveTable.getDataSet().goToInternalRow(id);
        }

        receiveTable.getDataSet().deleteRow();
      }
    }
  }

  private class ReceiveImportFromDcAction extends AbstractAction {
    ReceiveImportFromDcAction() {
      super(DataModel.getDefault().getCaption("IMPORT"), null);

      if (!Beans.isDesignTime()) {
        putValue(
          SMALL_ICON,
          new ImageIcon(
            getClass().getClassLoader()
                .getResource(
                    "com/jalratro/workbench/resources/buttons/import.png")));
      }

      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("IMPORT"));
    }

    public void actionPerformed(ActionEvent e) {
      // A pending line is posted before the import adds to the lines.
      if (rcpDtlDataSet.isEditing()) {
        rcpDtlDataSet.post();
      }

      final ObjectHolder stateHolder = new ObjectHolder();

      // The state is shared with the processing dialog: 0 while running, 2 to retry a failed
      // record, 3 to skip it, and any other value to abort; the loop marks an abort with 4.
      stateHolder.object = 0;

      final ProcessingDialog dialog = new ProcessingDialog();
      Thread t = new Thread(
        new Runnable() {
          public void run() {
            String error = null;

            try {
              // The device uploads its file, which is then parsed with the format file named
              // docDtlFormatFile plus ".format".
              String fname = DataCollectorFactory.getDevice(deviceId).uploadFile();
              InputStream in = ResourceLocater.loadStream(docDtlFormatFile + ".format");
              FormattedData fd = new FormattedData(in);
              in.close();

              FileInputStream fin = new FileInputStream(fname);

              fd.load(fin);
              fin.close();

              RecordSet records = fd.getData();
              final VariantHolder errorHolder = new VariantHolder();
              final VariantHolder productHolder = new VariantHolder();

              productHolder.value = new TransientRecordSet();

              final Box box = new RMIProxy(Consumer.getDefaultConsumer().getSession())
                  .newStub(Box.class);
              final VariantHolder bh = new VariantHolder();

              bh.value = new TransientRecordSet[3];
              ((RecordSet[]) bh.value)[1] = new TransientRecordSet();

              final DataRow searcher = new DataRow(rcpDtlDataSet, "PROD_CODE");

              int i = 0;
              // Counts the child rows of the current record already posted, so that a retry
              // resumes after them. Example: a box of three products failing on the third retries
              // from the third, without adding the first two again.
              final int[] postedCount = new int[1];
              while (i < records.recordCount()) {
                // Any non-zero state before a record stops the import.
                if ((Integer) stateHolder.object != 0) {
                  break;
                }

                final ObjectHolder successfulHolder = new ObjectHolder();

                successfulHolder.object = true;

                final Record record = records.getRecord(i);

                // Data set changes run on the event dispatch thread while the import thread waits.
                SwingUtilities.invokeAndWait(
                  new Runnable() {
                    public void run() {
                      try {
                        String code = record.getField("PROD_CODE").getString();
                        BigDecimal qty = record.getField("QTY").getNumber();

                        RecordSet childRecords = null;
                        boolean boxed = false;

                        // Codes matching the box rule and known to the Box service expand into
                        // their contents; other codes must be products.
                        if (boxCodePattern.matcher(code).matches()
                            && box.get(code, bh, errorHolder)) {
                          childRecords = ((RecordSet[]) bh.value)[1];
                          boxed = true;
                        } else if (ProductHelper.getByNumber(
                          code,
                          false,
                          null,
                          productHolder,
                          errorHolder)) {
                          childRecords = (RecordSet) productHolder.value;
                        } else {
                          throw new Exception((String) errorHolder.value);
                        }

                        for (int j = postedCount[0]; j < childRecords.recordCount(); j++) {
                          Record childRecord = childRecords.getRecord(j);
                          String childCode = childRecord.getField("PROD_CODE")
                              .getString();

                          searcher.setString("PROD_CODE", childCode);

                          if (rcpDtlDataSet.locate(searcher, Locate.FIRST)) {
                            rcpDtlDataSet.editRow();
                            // Box contents add child QTY times the scanned quantity. Example: 6
                            // per box and 2 boxes add 12, while a plain product adds the scanned
                            // quantity.
                            rcpDtlDataSet.setBigDecimal(
                              "RCV_QTY",
                              rcpDtlDataSet.getBigDecimal("RCV_QTY")
                                  .add(
                                    (boxed) ?
                                        childRecord.getField("QTY")
                                            .getNumber().multiply(qty) :
                                          qty));
                          } else {
                            rcpDtlDataSet.insertRow(false);
                            rcpDtlDataSet.setString("PROD_CODE", childCode);
                            rcpDtlDataSet.setBigDecimal(
                              "RCV_QTY",
                              (boxed) ?
                                  childRecord.getField("QTY").getNumber()
                                      .multiply(qty) :
                                qty);
                          }

                          rcpDtlDataSet.post();
                          postedCount[0]++;
                        }
                      } catch (Exception e) {
                        // The failed row's pending edit is discarded, and the dialog is asked to
                        // show the error.
                        rcpDtlDataSet.cancel();

                        dialog.request(e.getMessage());
                        successfulHolder.object = false;
                      }
                    }
                  });

                // After a success, the next record starts with no child rows posted.
                if ((Boolean) successfulHolder.object) {
                  postedCount[0] = 0;
                  i++;
                  continue;
                }

                // After a failure the import waits until the dialog sets a non-zero state; an
                // interrupt ends the wait.
                synchronized (stateHolder) {
                  while ((Integer) stateHolder.object == 0) {
                    try {
                      stateHolder.wait();
                    } catch (InterruptedException e) {
                      break;
                    }
                  }
                }

                if ((Integer) stateHolder.object == 2) { // Retry the same record
                  stateHolder.object = 0;

                  continue;
                } else if ((Integer) stateHolder.object == 3) { // Ignore and go on
                  stateHolder.object = 0;
                  postedCount[0] = 0;
                  i++;
                } else { // Abort
                  stateHolder.object = 4;

                  break;
                }
              }
            } catch (Exception e) {
              if (!(e instanceof InterruptedException)) {
                error = ExceptionFormat.format(e);
              }
            }

            try {
              // The dialog is closed and the lines refreshed on the event dispatch thread,
              // whatever the outcome.
              SwingUtilities.invokeAndWait(
                new Runnable() {
                  public void run() {
                    dialog.close();
                    rcpDtlDataSet.goToRow(rcpDtlDataSet.getRow());
                  }
                });
            } catch (Exception e1) {
              // Empty
            }

            // An error other than an interrupt is shown after the dialog has closed.
            if (error != null) {
              final String message = error;

              SwingUtilities.invokeLater(
                new Runnable() {
                  public void run() {
                    JOptionPane.showMessageDialog(
                      ReceivingAllocateFrame.this,
                      message,
                      getTitle(),
                      JOptionPane.ERROR_MESSAGE);
                  }
                });
            }
          }
        });

      // The dialog receives the state holder and the import thread.
      dialog.start(
        ReceivingAllocateFrame.this,
        stateHolder,
        resourceBundle.getString("MSG_LOADING_FROM_DATA_COLLECTOR"),
        t);
    }
  }

  private class ReceiveNewNewAction extends AbstractAction {
    ReceiveNewNewAction() {
      super(
        DataModel.getDefault().getCaption("NEW_LINE"),
        null);

      if (!Beans.isDesignTime()) {
        putValue(
          SMALL_ICON,
          new ImageIcon(
            getClass().getClassLoader()
                .getResource(
                    "com/jalratro/workbench/resources/buttons/addDetail.png")));
      }

      putValue(
        SHORT_DESCRIPTION,
        DataModel.getDefault().getCaption("NEW_LINE"));
    }

    public void actionPerformed(ActionEvent e) {
      try {
        // Inserts into whatever set the receive grid shows: flat lines, spread lines or box lines.
        receiveTable.getDataSet().insertRow(false);
      } catch (DataSetException exception) {
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(
            new ExceptionEvent(
              receiveTable.getDataSet(),
              receiveTable,
              exception));
        } else {
          throw exception;
        }
      }
    }
  }

  private class ReceiveSpreadedCheckItemListener implements
      ItemListener {
    public void itemStateChanged(ItemEvent e) {
      try {
        // Pending line edits are posted before the view changes. On failure the check box is
        // flipped back and the error is dispatched, or rethrown without listeners.
        receiveTable.getDataSet().post();
      } catch (DataSetException exception) {
        checkBox4.setSelected(!checkBox4.isSelected());

        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(
            new ExceptionEvent(
              (checkBox4.isSelected()) ? boxStorageDataSet : rcpDtlDataSet,
              receiveTable,
              exception));

          return;
        } else {
          throw exception;
        }
      }

      suppressEvents = true;

      try {
        // Spread attaches rcpDtlTdDataSet to the lines and shows it; flat detaches it and shows
        // rcpDtlDataSet.
        if (checkBox4.isSelected()) {
          rcpDtlTdDataSet.setDataSet(rcpDtlDataSet);
          receiveTable.setDataSet(rcpDtlTdDataSet);
        } else {
          rcpDtlTdDataSet.setDataSet(null);
          receiveTable.setDataSet(rcpDtlDataSet);
        }
      } finally {
        suppressEvents = false;
      }

      if (receiveTable.getDataSet().getRowCount() > 0) {
        receiveTable.getDataSet().goToRow(receiveTable.getDataSet().getRow());
      }
    }
  }

  private class RefreshAction extends AbstractAction {
    RefreshAction() {
      super(DataModel.getDefault().getCaption("REFRESH"), null);

      if (!Beans.isDesignTime()) {
        putValue(
          SMALL_ICON,
          new ImageIcon(
            getClass().getClassLoader()
                .getResource(
                    "com/jalratro/workbench/resources/buttons/refresh.png")));
      }

      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("REFRESH"));
    }

    public void actionPerformed(ActionEvent e) {
      // -----------------------------------------------------------
      // Clear all data
      // -----------------------------------------------------------
      masterDataSet.empty();
      masterDataSet.reset();

      rcpDtlDataSet.empty();
      rcpDtlDataSet.reset();

      rcpDtlTdDataSet.empty();
      rcpDtlTdDataSet.reset();

      boxStorageDataSet.empty();
      boxStorageDataSet.reset();

      allocTdDataSet.empty();
      allocTdDataSet.reset();

      allocDataSet2.empty();
      allocDataSet2.reset();

      allocView.empty();
      allocView.reset();

      allocDataSet.empty();
      allocDataSet.reset();

      allocTdDataSet2.empty();
      allocTdDataSet2.reset();

      // With no saved plan selected, only the cleared state remains.
      if (comboBox2.getSelectedIndex() <= 0) {
        dirty = false;
        updateControls();

        return;
      }

      // -----------------------------------------------------------
      // Retrieve new data
      // -----------------------------------------------------------
      class LoadPlanWorker implements WireWorker.Worker {
        public Object work() throws Throwable {
          Object args[] = new Object[] {
            ownerId,
            (String) comboBox2.getSelectedItem()};
          VariantHolder dataSetsHolder = new VariantHolder();

          // The server fills seven record sets. The hook loads the first five into the header,
          // product lines, quantity allocations, box lines and box allocations.
          dataSetsHolder.value = new TransientRecordSet[] {
            new TransientRecordSet(),
            new TransientRecordSet(),
            new TransientRecordSet(),
            new TransientRecordSet(),
            new TransientRecordSet(),
            new TransientRecordSet(),
            new TransientRecordSet()};

          VariantHolder errorHolder = new VariantHolder();

          if (!(new RMIProxy(Consumer.getDefaultConsumer().getSession()))
                .newStub(ReceivePlan.class).get(args, dataSetsHolder, errorHolder)) {
            throw new Exception((String) errorHolder.value);
          }

          return dataSetsHolder.value;
        }
      }

      worker.setWorker(new LoadPlanWorker());
      worker.setHook(
        new WireWorker.Hook() {
          public void hook(Object result) {
            worker.setHook(null);

            if (((RecordSet[]) result)[0] != null) {
              DataSetHelper.loadFromRecordSet(masterDataSet, ((RecordSet[]) result)[0]);
            }

            if (((RecordSet[]) result)[1] != null) {
              DataSetHelper.loadFromRecordSet(rcpDtlDataSet, ((RecordSet[]) result)[1]);
            }

            if (((RecordSet[]) result)[2] != null) {
              DataSetHelper.loadFromRecordSet(allocDataSet2, ((RecordSet[]) result)[2]);
            }

            if (((RecordSet[]) result)[3] != null) {
              DataSetHelper.loadFromRecordSet(allocTdDataSet, ((RecordSet[]) result)[3]);
            }

            if (((RecordSet[]) result)[4] != null) {
              DataSetHelper.loadFromRecordSet(allocTdDataSet2, ((RecordSet[]) result)[4]);
            }

            // A freshly loaded plan has no unsaved changes and no requirement index yet.
            dirty = false;
            allocateAllMode = false;

            updateControls();

            // The first receive and result rows are selected once the grids are bound.
            if (receiveTable.getDataSet().getRowCount() > 0) {
              receiveTable.getDataSet().goToRow(0);
            }

            if (allocTable.getDataSet().getRowCount() > 0) {
              allocTable.getDataSet().goToRow(0);
            }

            // The loaded plan's warehouse becomes the default for the next new header.
            lastKey = masterDataSet.getString("WAREH_NUM");
          }
        });
      worker.start();
    }
  }




  // End Command Methods
}
