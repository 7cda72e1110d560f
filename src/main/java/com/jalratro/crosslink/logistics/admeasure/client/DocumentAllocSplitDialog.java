/*
 * Lets a user spread one document line's allocation over the other editions of the same product
 * class, color and spec held in one warehouse, then writes the result back into the caller's
 * document dataset. split builds a modal dialog under the invoker's window and blocks until it
 * closes. On the first open, the window listener fetches spec, color and edition lookups through
 * the shared wireWorker, and populate copies the document's current row. A deferred refresh then
 * lists warehouse stock and merges the document's sibling-edition rows into detailDataSet.
 * ALLOC_QTY edits pass through a column listener that rounds, caps and prices them, except while
 * the syncing flag is set during the merge. Confirm checks the total, updates, deletes or inserts
 * document rows and restores the caller's cursor, while Cancel and window closing restore the
 * cursor and dispose without writing anything back.
 */
package com.jalratro.crosslink.logistics.admeasure.client;

import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.logistics.stock.intf.Stock;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * A modal dialog that keeps its working rows in its own detailDataSet and touches the caller's
 * docDataSet only by moving its cursor, by the refresh scan and by the confirm write-back.
 */
public class DocumentAllocSplitDialog extends JDialog {
  private JToolBar toolBar;
  private JButton refreshButton;
  private JPanel listPanel;
  private TableScrollPane tableScrollPane;
  private JdbTable table;  
  private JPanel bottomPanel;
  private JButton confirmButton;
  private JButton cancelButton;
  private JPanel westPanel;
  private JTextField prodNameField;
  private JLabel prodNameLabel;
  private JTextField prodClsCodeField;
  private JLabel prodClsCodeLabel;
  private JTextField colorNameField;
  private JLabel colorNameLabel;
  private JTextField specCodeField;
  private JLabel specCodeLabel;
  private JTextField taskQtyField;
  private JLabel taskQtyLabel;
  private JTextField cntrQtyField;
  private JLabel cntrQtyLabel;  
  private JTextField lstPriceField;
  private JLabel lstPriceLabel;
  private JTextField fnlPriceField;
  private JLabel fnlPriceLabel;
  private JdbLabel taskQtySumLabel;
  private JLabel taskQtyCaption;
  private JdbLabel taskValSumLabel;
  private JLabel taskValCaption;
  private JdbLabel allocQtySumLabel;
  private JLabel allocQtyCaption;
  private JdbLabel allocValSumLabel;
  private JLabel allocValCaption;
  
  /**
   * Grid rows: the stock rows returned by Stock.list plus merged sibling document rows. It also
   * carries the aggregate columns that the bottom labels display.
   */
  private StorageDataSet detailDataSet;
  /**
   * The caller's dataset, handed in by split. Its current row at populate time is the line being
   * split; refresh scans all its rows, and confirm edits, deletes and inserts rows in it.
   */
  private com.borland.dx.dataset.StorageDataSet docDataSet;
  /**
   * Lookup source for the SPEC_CODE, SPEC_NUM and SPEC_NAME pick lists, loaded once by populate
   * from the first slot of the fetched array.
   */
  private com.borland.dx.dataset.StorageDataSet specDataSet;
  /**
   * Lookup source for the COLOR_CODE and COLOR_NAME pick lists, loaded by populate from the second
   * slot.
   */
  private com.borland.dx.dataset.StorageDataSet colorDataSet;
  /**
   * Lookup source for EDITION_DESC, loaded by populate from the third slot, which holds the
   * EDITION system codes.
   */
  private com.borland.dx.dataset.StorageDataSet editionDataSet;
  
  /**
   * Used only as the WAREH_ID value in the refresh condition, so the listed stock comes from this
   * one warehouse.
   */
  private BigDecimal warehId;
  /**
   * Stays empty until populate sets it to the split row's edition. Refresh, the validator and both
   * confirm loops compare against it.
   */
  private String excludedEdition = "";
  /**
   * When true, confirm skips the total check against the split row's TASK_QTY. The per-row
   * QTY_ACBL check in the validator still applies.
   */
  private boolean bypassCheck = false;
  /**
   * Read by split after setVisible returns. Only ConfirmAction sets it to true, and only after the
   * write-back has finished.
   */
  private boolean confirmed = false;
  /**
   * Guards windowOpened so the lookup fetch runs once. It is cleared inside the fetch hook, not
   * when the fetch starts.
   */
  private boolean firstOpen = true;
  /**
   * Set only around the refresh merge loops. While it is true, the ALLOC_QTY validator returns at
   * once.
   */
  private boolean syncing = false;  
  /**
   * Internal row id of the caller's current row, taken in populate. Cancel and confirm move
   * docDataSet back to it.
   */
  private long docInternalRow;
  /**
   * A detached copy of the split row's values. Refresh and confirm read it after docDataSet's
   * cursor has moved elsewhere.
   */
  private DataRow docRow;
  
  /**
   * One worker shared by the lookup fetch and by every refresh. Each run replaces the worker and
   * hook it holds, so two runs must not overlap.
   */
  private VisibleWireWorker wireWorker = new VisibleWireWorker();
  private RefreshAction refreshAction = new RefreshAction();
  private ConfirmAction confirmAction = new ConfirmAction();
  private CancelAction cancelAction = new CancelAction();
 
  /**
   * Opens the modal split dialog, owned by the nearest Dialog or Frame above the invoker. The
   * dialog works on docDataSet's current row. It returns true only when Confirm completed.
   * setVisible blocks until dispose, so the return reads the final state.
   */
  public static boolean split(Component invoker, BigDecimal warehId, boolean bypassCheck, com.borland.dx.dataset.StorageDataSet docDataSet) {
    // The owner is chosen so the modal dialog stays above the window that holds the invoker.
    DocumentAllocSplitDialog dialog;
    
    if (invoker == null) {
      dialog = new DocumentAllocSplitDialog();
    } else if (invoker instanceof Dialog) {
      dialog = new DocumentAllocSplitDialog((Dialog)invoker);
    } else if (invoker instanceof Frame) {
      dialog = new DocumentAllocSplitDialog((Frame)invoker);
    } else {
      // A plain component is not a window, so the parent chain is walked up to the first Dialog or
      // Frame.
      Container parent = invoker.getParent();
      
      while (parent != null && !(parent instanceof Dialog) && !(parent instanceof Frame)) {
        parent = parent.getParent();
      }
      
      if (parent != null) {
        if (parent instanceof Dialog) {
          dialog = new DocumentAllocSplitDialog((Dialog)parent);
        } else {
          dialog = new DocumentAllocSplitDialog((Frame)parent);
        }
      } else {
        // No window ancestor was found, so the dialog is created without an owner.
        dialog = new DocumentAllocSplitDialog();
      }
    }  
        
  	// The fields are set after construction, but before the window opens. windowOpened reads
  	// docDataSet.
  	dialog.setLocationRelativeTo(dialog.getParent());
      
  	// The state is reset before showing. Everything assigned here must be in place before
  	// setVisible, because the window listener reads it as the window opens.
  	dialog.confirmed = false; 
  	dialog.docDataSet = docDataSet;
  	dialog.warehId = warehId; 
  	dialog.bypassCheck = bypassCheck;   
    // The dialog is modal, so this call returns only after dispose from confirm, cancel or window
    // closing.
    dialog.setVisible(true);
        
    return dialog.confirmed;
  }
  
  /**
   * Each constructor runs initialize, so the components and the detailDataSet columns exist before
   * split assigns any fields.
   */
  public DocumentAllocSplitDialog() {
    super();
    initialize();
  }
  
  /**
   * This form is not owned by the component. It only centers the dialog on it after layout.
   */
  public DocumentAllocSplitDialog(Component component) {
    super();
    initialize();
    setLocationRelativeTo(component);
  }
  
  public DocumentAllocSplitDialog(Dialog owner) {
    super(owner);
    initialize();
  }
  
  public DocumentAllocSplitDialog(Frame owner) {
    super(owner);
    initialize();  
  }
  
  /**
   * Builds the layout, sizes the window and registers help under the class name.
   */
  private void initialize() {    
    try {
      buildComponents();
    } catch (Exception exception) {
      // A failure while building is printed only, and pack still runs on whatever components were
      // created.
      exception.printStackTrace();
    }
    
    pack();
    // Centering happens after pack, so it uses the packed size.
    setLocationRelativeTo(getParent());
    
    // Set help
    HelpManager.getDefault().registerHelpKey(getRootPane(), getClass().getName());
  }
  
  /**
   * Builds the toolbar, the read-only header fields, the grid and the bottom totals and buttons.
   * The window listener it adds drives the first load.
   */
  private void buildComponents() throws Exception {
    // Set window
  	addWindowListener(new ThisWindowListener());

    // The title joins the two captions with no separator.
    setTitle(DataModel.getDefault().getCaption("DOCUMENT_ALLOCATING").concat(DataModel.getDefault().getCaption("SPLIT")));
    
    // Modality is what makes split block until the dialog is disposed.
    setModal(true);
    setResizable(true);
    
    getContentPane().setLayout(new BorderLayout());
    
    // detailDataSet is created inside createColumns, so this call must come before the table and
    // the sum labels are bound to it.
    createColumns();
    
    // Tool bar
    toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
    
    getContentPane().add(toolBar, BorderLayout.NORTH);
    
    refreshButton = new JButton();
    refreshButton.setAction(refreshAction);
    // Clearing the text leaves only the action's icon on the button. The action's caption remains
    // as its tooltip.
    refreshButton.setText("");
    
    toolBar.add(refreshButton);

    // Center Panel
    JPanel centerPanel = new JPanel();
    
    centerPanel.setLayout(new BorderLayout());
    
    getContentPane().add(centerPanel, BorderLayout.CENTER);
    
    JPanel contentPanel = new JPanel();
    
    contentPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("CONTENT"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    
    GridBagLayout gridBagLayout = new GridBagLayout();
    
    // Rows 1 and 3 are 5-pixel spacers, so the fields sit in rows 0 and 2.
    gridBagLayout.rowHeights = new int[] {0, 5, 0, 5};
    // Columns 0, 3, 6, 9 and 12 are 5-pixel gaps. Labels go in columns 1, 4, 7 and 10, and the
    // fields beside them in columns 2, 5, 8 and 11.
    gridBagLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    
    contentPanel.setLayout(gridBagLayout);
    
    centerPanel.add(contentPanel, BorderLayout.NORTH);
    
    prodClsCodeLabel = new JLabel();
    
    prodClsCodeLabel.setText(DataModel.getDefault().getLabel("PROD_CLS.PROD_CLS_CODE"));
    
    // Row 0 shows the class code, name, color and spec of the split row. populate fills these
    // fields from docRow.
    contentPanel.add(prodClsCodeLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    
    prodClsCodeField = new JTextField();
    
    prodClsCodeField.setEditable(false);
    
    contentPanel.add(prodClsCodeField, new GridBagConstraints(2, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    
    prodNameLabel = new JLabel();
    
    prodNameLabel.setText(DataModel.getDefault().getLabel("PROD_CLS.PROD_NAME"));
    
    contentPanel.add(prodNameLabel, new GridBagConstraints(4, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    prodNameField = new JTextField();
    
    prodNameField.setEditable(false);
    
    contentPanel.add(prodNameField, new GridBagConstraints(5, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    
    colorNameLabel = new JLabel();
    
    colorNameLabel.setText(DataModel.getDefault().getLabel("COLOR.COLOR_NAME"));
    
    contentPanel.add(colorNameLabel, new GridBagConstraints(7, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    colorNameField = new JTextField();
    
    colorNameField.setEditable(false);
    
    contentPanel.add(colorNameField, new GridBagConstraints(8, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    
    specCodeLabel = new JLabel();
    
    specCodeLabel.setText(DataModel.getDefault().getLabel("SPEC.SPEC_CODE"));
    
    contentPanel.add(specCodeLabel, new GridBagConstraints(10, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    specCodeField = new JTextField();
    
    specCodeField.setEditable(false);
    
    contentPanel.add(specCodeField, new GridBagConstraints(11, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));    

    lstPriceLabel = new JLabel();
    
    lstPriceLabel.setText(DataModel.getDefault().getLabel("PROD_CLS.LST_PRICE"));
    
    // Row 2 shows list price, final price, task quantity and contract quantity. populate fills
    // them as BigDecimal text, so the scale shows, for example 5.00.
    contentPanel.add(lstPriceLabel, new GridBagConstraints(1, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    lstPriceField = new JTextField();
    
    lstPriceField.setEditable(false);
    
    contentPanel.add(lstPriceField, new GridBagConstraints(2, 2, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    fnlPriceLabel = new JLabel();
    
    fnlPriceLabel.setText(DataModel.getDefault().getLabel("ADM_UNIT.FNL_PRICE"));
    
    contentPanel.add(fnlPriceLabel, new GridBagConstraints(4, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    fnlPriceField = new JTextField();
    
    fnlPriceField.setEditable(false);
    
    contentPanel.add(fnlPriceField, new GridBagConstraints(5, 2, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    
    taskQtyLabel = new JLabel();
    
    taskQtyLabel.setText(DataModel.getDefault().getLabel("ADM_UNIT.TASK_QTY"));
    
    contentPanel.add(taskQtyLabel, new GridBagConstraints(7, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    taskQtyField = new JTextField();
    
    taskQtyField.setEditable(false);
    
    contentPanel.add(taskQtyField, new GridBagConstraints(8, 2, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));  
    
    cntrQtyLabel = new JLabel();
    
    cntrQtyLabel.setText(DataModel.getDefault().getLabel("ADM_UNIT.CNTR_QTY"));
    
    contentPanel.add(cntrQtyLabel, new GridBagConstraints(10, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    cntrQtyField = new JTextField();
    
    cntrQtyField.setEditable(false);
    
    contentPanel.add(cntrQtyField, new GridBagConstraints(11, 2, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));    

    // The list panel fills the center of centerPanel below the header panel, so it takes the extra
    // height when the dialog is resized.
    listPanel = new JPanel();
    
    listPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("LIST"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    
    listPanel.setLayout(new BorderLayout());
    
    centerPanel.add(listPanel);
    
    tableScrollPane = new TableScrollPane();
    
    listPanel.add(tableScrollPane, BorderLayout.CENTER);
	
    table = new JdbTable();
    table.setName("mainTable");
    // The table shows detailDataSet's columns in the order set by setColumns.
    table.setDataSet(detailDataSet);
    
    tableScrollPane.setViewportView(table);
    
    // The preferred size is measured in row heights: 35 rows wide and 12 rows tall. For example, a
    // 16-pixel row gives 560 by 192.
    tableScrollPane.setPreferredSize(new Dimension(table.getRowHeight() * 35, table.getRowHeight() * 12));    
    
    // Bottom Panel
    bottomPanel = new JPanel();
    
    bottomPanel.setLayout(new BorderLayout());
    
    getContentPane().add(bottomPanel, BorderLayout.SOUTH);
    
    JPanel bottomNorthPanel = new JPanel();
    
    bottomPanel.add(bottomNorthPanel, BorderLayout.NORTH);
    
    GridBagLayout gridBagLayout1 = new GridBagLayout();
    
    // This uses the same gap pattern as the header grid, with captions in columns 1, 4, 7 and 10
    // and sums in columns 2, 5, 8 and 11.
    gridBagLayout1.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    
    bottomNorthPanel.setLayout(gridBagLayout1);
    
    taskQtyCaption = new JLabel();
    
    taskQtyCaption.setText(DataModel.getDefault().getLabel("ADM_UNIT.TASK_QTY"));
    
    bottomNorthPanel.add(taskQtyCaption,  new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
    
    taskQtySumLabel = new JdbLabel();
    
    taskQtySumLabel.setText("0");
    // The label shows TASK_QTY_SUM, an aggregate over every detail row. It updates as rows are
    // loaded or edited.
    taskQtySumLabel.setDataSet(detailDataSet);
    taskQtySumLabel.setColumnName("TASK_QTY_SUM");
    
    bottomNorthPanel.add(taskQtySumLabel,  new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    
    taskValCaption = new JLabel();
    
    taskValCaption.setText(DataModel.getDefault().getLabel("ADM_UNIT.TASK_VAL"));
    
    bottomNorthPanel.add(taskValCaption,  new GridBagConstraints(4, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
    
    taskValSumLabel = new JdbLabel();
    
    taskValSumLabel.setText("0");
    // The value and allocation labels below bind in the same way, to TASK_VAL_SUM, ALLOC_QTY_SUM
    // and ALLOC_VAL_SUM.
    taskValSumLabel.setColumnName("TASK_VAL_SUM");
    taskValSumLabel.setDataSet(detailDataSet);
    
    bottomNorthPanel.add(taskValSumLabel,  new GridBagConstraints(5, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    allocQtyCaption = new JLabel();
    
    allocQtyCaption.setText(DataModel.getDefault().getLabel("ADM_UNIT.ALLOC_QTY"));
    
    bottomNorthPanel.add(allocQtyCaption,  new GridBagConstraints(7, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    
    allocQtySumLabel = new JdbLabel();
    
    allocQtySumLabel.setText("0");
    allocQtySumLabel.setColumnName("ALLOC_QTY_SUM");
    allocQtySumLabel.setDataSet(detailDataSet);
    
    bottomNorthPanel.add(allocQtySumLabel,  new GridBagConstraints(8, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));        

    allocValCaption = new JLabel();
    
    allocValCaption.setText(DataModel.getDefault().getLabel("ADM_UNIT.ALLOC_VAL"));
    
    bottomNorthPanel.add(allocValCaption,  new GridBagConstraints(10, 1, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    
    allocValSumLabel = new JdbLabel();
    
    allocValSumLabel.setText("0");
    allocValSumLabel.setColumnName("ALLOC_VAL_SUM");
    allocValSumLabel.setDataSet(detailDataSet);
    
    bottomNorthPanel.add(allocValSumLabel,  new GridBagConstraints(11, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    JPanel bottomNorthFillPanel = new JPanel();
    
    // The filler is the only cell with horizontal weight, so it takes the spare width and the sums
    // stay at their natural sizes.
    bottomNorthPanel.add(bottomNorthFillPanel,  new GridBagConstraints(12, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    
    
    // westPanel is handed to wireWorker.attachDesktop in windowOpened, together with the toolbar,
    // list and bottom panels.
    westPanel = new JPanel();
    
    westPanel.setLayout(new BorderLayout());
    
    bottomPanel.add(westPanel, BorderLayout.WEST);
    
    JPanel bottomCenterPanel = new JPanel();
    
    bottomPanel.add(bottomCenterPanel);
    
    JPanel bottomButtonPanel = new JPanel();
    
    GridBagLayout gridBagLayout2 = new GridBagLayout();
    
    // A single zero row height and two zero column widths give the two button cells no minimum
    // size.
    gridBagLayout2.rowHeights = new int[1];
    gridBagLayout2.columnWidths = new int[2];
    
    bottomButtonPanel.setLayout(gridBagLayout2);
    
    bottomPanel.add(bottomButtonPanel, BorderLayout.EAST);
    
    // OK Button
    confirmButton = new JButton();
    confirmButton.setAction(confirmAction);
    
    // A Swing component has only one parent, so the later add to bottomButtonPanel moves this
    // button out of bottomPanel.
    bottomPanel.add(confirmButton);
    
    bottomButtonPanel.add(confirmButton, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));

    // Cancel Button
    cancelButton = new JButton();
    cancelButton.setAction(cancelAction);
    
    // As with confirm, the following add places the cancel button in the button panel instead.
    bottomPanel.add(cancelButton);
    
    bottomButtonPanel.add(cancelButton, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
  }
  
  /**
   * Creates the lookup datasets and the detail columns. Each column takes its type and caption
   * from its model key, and the name other code uses is the part after the dot unless
   * setColumnName overrides it.
   */
  private void createColumns() throws Exception {
    specDataSet = new com.borland.dx.dataset.StorageDataSet();    
    editionDataSet = new com.borland.dx.dataset.StorageDataSet();
    colorDataSet = new com.borland.dx.dataset.StorageDataSet();
    detailDataSet = new StorageDataSet();
    
    // PROD_ID
    Column column = new Column();    
    column.setVisible(0);    
    column.setModel("PRODUCT.PROD_ID");    
    Column prodIdColumn = column;
      
    // PROD_CODE
    column = new Column();    
    column.setModel("PRODUCT.PROD_CODE");
    column.setEditable(false);
    Column prodCodeColumn = column;
    
    // PROD_CLS_ID
    column = new Column();    
    column.setVisible(0);    
    column.setModel("PROD_CLS.PROD_CLS_ID");    
    Column prodClsIdColumn = column;    
    
    // PROD_CLS_CODE
    column = new Column();    
    column.setVisible(0);    
    column.setModel("PROD_CLS.PROD_CLS_CODE");
    column.setEditable(false);
    Column prodClsCodeColumn = column;
    
    // PROD_NAME
    column = new Column();    
    column.setModel("PROD_CLS.PROD_NAME");    
    column.setEditable(false);
    column.setVisible(0);
    Column prodNameColumn = column;
    
    // PROD_CAT_ID
    column = new Column();    
    column.setModel("PROD_CLS.PROD_CAT_ID");    
    column.setVisible(0);
    Column prodCatIdColumn = column;   

    // PROD_CAT_NAME
    column = new Column();    
    column.setModel("PROD_CAT.PROD_CAT_NAME");    
    column.setEditable(false);
    column.setVisible(0);    
    Column prodCatNameColumn = column;
    
    // MKT_GRD
    column = new Column();    
    column.setVisible(0);
    column.setModel("PROD_CLS.MKT_GRD");    
    Column mktGrdColumn = column;
    
    // SPEC_GRP_ID
    column = new Column();    
    column.setVisible(0);
    column.setModel("PROD_CLS.SPEC_GRP_ID");    
    Column specGrpIdColumn = column;
    
    // QTY_DIGIT
    column = new Column();    
    column.setVisible(0);
    column.setModel("PROD_CLS.QTY_DIGIT");    
    Column qtyDigitColumn = column;
    
    // COLOR_ID
    column = new Column();    
    column.setVisible(0);
    column.setModel("PRODUCT.COLOR_ID");    
    Column colorIdColumn = column;
     
    // COLOR_CODE    
    column = new Column();    
    // Calc type 3 is paired with the pick list, so the code is filled from colorDataSet by
    // COLOR_ID.
    column.setCalcType(3);
    column.setVisible(0);
    // The pick list matches this row's COLOR_ID against colorDataSet's COLOR_ID and takes
    // COLOR_CODE from the match.
    column.setPickList(new PickListDescriptor(colorDataSet, new String[]{"COLOR_ID"}, new String[]{"COLOR_CODE"}, new String[]{"COLOR_ID"}, "COLOR_CODE", true));
    column.setModel("COLOR.COLOR_CODE");
    column.setEditable(false);
    Column colorCodeColumn = column;
    
    // COLOR_NAME
    column = new Column();
    // The same COLOR_ID lookup supplies COLOR_NAME, so both color columns stay in step with one
    // id.
    column.setPickList(new PickListDescriptor(colorDataSet, new String[]{"COLOR_ID"}, new String[]{"COLOR_NAME"}, new String[]{"COLOR_ID"}, "COLOR_NAME", true));
    column.setModel("COLOR.COLOR_NAME");
    column.setVisible(0);
    column.setEditable(false);
    Column colorNameColumn = column;
    
    // EDITION
    column = new Column();    
    column.setVisible(0);
    column.setModel("PRODUCT.EDITION");    
    Column editionColumn = column;
    
    // EDITION_DESC     
    column = new Column();    
    // Matches this row's EDITION against the CODE column of editionDataSet and shows the
    // DESCRIPTION. The lookup uses the edition codes loaded by populate.
    column.setPickList(new PickListDescriptor(editionDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"EDITION"}, "DESCRIPTION", true));
    column.setModel("SYS_CODE_DESC.EDITION_DESC");    
    column.setEditable(false);
    Column editionDescColumn = column;
    
    // SPEC_ID
    column = new Column();    
    column.setVisible(0);
    column.setModel("PRODUCT.SPEC_ID");    
    Column specIdColumn = column;
    
    // SPEC_CODE    
    column = new Column();    
    // The three spec columns each look up specDataSet by SPEC_ID, and show code, number and name
    // respectively.
    column.setPickList(new PickListDescriptor(specDataSet, new String[]{"SPEC_ID"}, new String[]{"SPEC_CODE"}, new String[]{"SPEC_ID"}, "SPEC_CODE", true));
    column.setVisible(0);
    column.setModel("SPEC.SPEC_CODE");    
    column.setEditable(false);
    Column specCodeColumn = column;
    
    // SPEC_NUM
    column = new Column();
    column.setPickList(new PickListDescriptor(specDataSet, new String[]{"SPEC_ID"}, new String[]{"SPEC_NUM"}, new String[]{"SPEC_ID"}, "SPEC_NUM", true));
    column.setVisible(0);
    column.setModel("SPEC.SPEC_NUM");
    column.setEditable(false);
    Column specNumColumn = column;
    
    // SPEC_NAME
    column = new Column();
    column.setPickList(new PickListDescriptor(specDataSet, new String[]{"SPEC_ID"}, new String[]{"SPEC_NAME"}, new String[]{"SPEC_ID"}, "SPEC_NAME", true));
    column.setModel("SPEC.SPEC_NAME");
    column.setEditable(false);
    column.setVisible(0);
    Column specNameColumn = column;
       
    // STK_ON_HAND
    column = new Column();    
    // The three stock columns are filled by the Stock.list result. QTY_ACBL is the ceiling the
    // validator checks each allocation against.
    column.setEditable(false);
    column.setModel("B$WAREH_STK.STK_ON_HAND");    
    Column stkOnHandColumn = column;
    
    // QTY_CMTD
    column = new Column();    
    column.setEditable(false);
    column.setModel("B$WAREH_STK.QTY_CMTD");    
    Column qtyCmtdColumn = column;
    
    // QTY_ACBL
    column = new Column();    
    column.setEditable(false);
    column.setModel("B$WAREH_STK.QTY_ACBL");    
    Column qtyAcblColumn = column;
    
    // CNTR_QTY
    column = new Column();    
    // Contract and task figures come from the document through the refresh merge, or are
    // zero-filled there for stock-only rows.
    column.setEditable(false);
    column.setModel("ADM_UNIT.CNTR_QTY");    
    Column cntrQtyColumn = column;
    
    // CNTR_VAL
    column = new Column();    
    column.setEditable(false);
    column.setModel("ADM_UNIT.CNTR_VAL");    
    Column cntrValColumn = column;
    
    // TASK_QTY
    column = new Column();    
    column.setEditable(false);
    column.setModel("ADM_UNIT.TASK_QTY");    
    Column taskQtyColumn = column;
    
    // TASK_VAL
    column = new Column();    
    column.setEditable(false);
    column.setModel("ADM_UNIT.TASK_VAL");    
    Column taskValColumn = column;
    
    // ALLOC_QTY
    column = new Column();
    column.setModel("ADM_UNIT.ALLOC_QTY");
    // The listener validates, rounds and prices every ALLOC_QTY change, except while syncing is
    // set.
    column.addColumnChangeListener(new MainDataSetAllocQtyColumnChangeListner());
    Column allocQtyColumn = column;
    
    // ALLOC_VAL
    column = new Column();
    column.setModel("ADM_UNIT.ALLOC_VAL");
    // ALLOC_VAL is never typed in. The validator computes it, and the change handler clears it.
    column.setEditable(false);
    Column allocValColumn = column;
    
    // UNIT_PRICE
    column = new Column();
    column.setModel("ADM_UNIT.UNIT_PRICE");
    column.setVisible(0);
    Column unitPriceColumn = column;
    
    // DISC_RATE
    column = new Column();
    column.setModel("ADM_UNIT.DISC_RATE");
    column.setVisible(0);
    Column discRateColumn = column;

    // FNL_PRICE
    column = new Column();
    column.setModel("ADM_UNIT.FNL_PRICE");
    column.setVisible(0);
    column.setEditable(false);
    Column fnlPriceColumn = column;

    // LST_PRICE
    column = new Column();
    column.setModel("PROD_CLS.LST_PRICE");
    column.setVisible(0);
    column.setEditable(false);
    Column lstPriceColumn = column;

    // TAX_RATE
    column = new Column();
    column.setModel("ADM_UNIT.TAX_RATE");
    column.setVisible(0);
    Column taxRateColumn = column;
    
    // MK_UNIT_PRICE
    column = new Column();
    column.setModel("ADM_UNIT.MK_UNIT_PRICE");
    column.setVisible(0);
    Column mkUnitPriceColumn = column;

    // REMARKS
    column = new Column();
    column.setModel("ADM_UNIT.REMARKS");
    // Renamed to DTL_RMK, the name confirm reads here and writes into docDataSet.
    column.setColumnName("DTL_RMK");
    Column remarksColumn = column;     
    
    // TTL_TASK_QTY
    column = new Column();
    column.setModel("COL_MDL.DEC_QTY");
    column.setColumnName("TTL_TASK_QTY");
    column.setVisible(0);
    // Sums per PROD_ID. The four columns below with a null group sum over all rows for the bottom
    // totals.
    column.setAgg(new AggDescriptor(new String[]{"PROD_ID"}, "TASK_QTY", new SumAggOperator()));
    column.setCalcType(2);
    Column ttlTaskQtyColumn = column;
    
    // TTL_ALLOC_QTY
    column = new Column();
    column.setModel("COL_MDL.DEC_QTY");
    column.setColumnName("TTL_ALLOC_QTY");
    column.setVisible(0);
    // Like TTL_TASK_QTY, this sums per PROD_ID group, here over ALLOC_QTY.
    column.setAgg(new AggDescriptor(new String[]{"PROD_ID"}, "ALLOC_QTY", new SumAggOperator()));
    column.setCalcType(2);
    Column ttlAllocQtyColumn = column;

    // ALLOC_QTY_SUM
    column = new Column();
    column.setModel("PSC.TTL_QTY");
    column.setColumnName("ALLOC_QTY_SUM");
    column.setVisible(0);
    // A null group sums ALLOC_QTY over all detail rows. allocQtySumLabel shows the result.
    column.setAgg(new AggDescriptor(null, "ALLOC_QTY", new SumAggOperator()));
    column.setCalcType(2);
    Column allocQtySumColumn = column;    

    // ALLOC_VAL_SUM
    column = new Column();
    column.setModel("PSC.TTL_VAL");
    column.setColumnName("ALLOC_VAL_SUM");
    column.setVisible(0);
    // This is the total of ALLOC_VAL over all rows, which the change handler keeps free of zero
    // allocations.
    column.setAgg(new AggDescriptor(null, "ALLOC_VAL", new SumAggOperator()));
    column.setCalcType(2);
    Column allocValSumColumn = column;    

    // TASK_QTY_SUM
    column = new Column();
    column.setModel("ADM_UNIT.TASK_QTY");
    column.setColumnName("TASK_QTY_SUM");
    column.setVisible(0);
    column.setAgg(new AggDescriptor(null, "TASK_QTY", new SumAggOperator()));
    column.setCalcType(2);
    Column taskQtySumColumn = column;    

    // TASK_VAL_SUM
    column = new Column();
    column.setModel("ADM_UNIT.TASK_VAL");
    column.setColumnName("TASK_VAL_SUM");
    column.setVisible(0);
    column.setAgg(new AggDescriptor(null, "TASK_VAL", new SumAggOperator()));
    column.setCalcType(2);
    Column taskValSumColumn = column;    
          
    // The array order sets the dataset's column order, which the table follows for its visible
    // columns.
    detailDataSet.setColumns(new Column[] {
        prodIdColumn,
        prodCodeColumn,
        prodClsIdColumn,
        prodClsCodeColumn,
        prodCatIdColumn,
        prodCatNameColumn,
        mktGrdColumn,
        specGrpIdColumn,
        prodNameColumn,
        qtyDigitColumn,
        colorIdColumn,
        colorCodeColumn,
        colorNameColumn,
        editionColumn,
        editionDescColumn,
        specIdColumn,
        specCodeColumn,
        specNumColumn,
        specNameColumn,
        fnlPriceColumn,
        lstPriceColumn,
        stkOnHandColumn,
        qtyCmtdColumn,
        qtyAcblColumn, 
        cntrQtyColumn,
        cntrValColumn,
        taskQtyColumn,
        taskValColumn,
        allocQtyColumn,
        allocValColumn,
        unitPriceColumn,
        discRateColumn,
        taxRateColumn,
        mkUnitPriceColumn,
        remarksColumn,
        ttlTaskQtyColumn,
        ttlAllocQtyColumn,
        allocQtySumColumn,
        allocValSumColumn,
        taskQtySumColumn,
        taskValSumColumn
      });
       
    // The dataset is opened now so the table and labels can bind to it, and so refresh can empty
    // and reload it later.
    detailDataSet.open();
  }
  
  private class RefreshAction extends AbstractAction {
    RefreshAction() {
      super(DataModel.getDefault().getCaption("REFRESH"), null);
      
      // The icon is loaded only at run time, so a visual designer can build the action without the
      // resource.
      if  (!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/refresh.png")));
      }
      
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("REFRESH")); //$NON-NLS-1$
    }

    public void actionPerformed(ActionEvent e) {
      // Clearing first stops each refresh from appending to the rows of the previous one.
      detailDataSet.empty();
      
      // The condition tree is passed under the key "bound" as the condition argument of
      // Stock.list.
      HashMap bound = new HashMap();
      ConditionTree conditionTree = new ConditionTree();
      // Every leaf below hangs from this AND node, so a stock row must match all five conditions.
      conditionTree.setRoot(new ConditionJointNode("AND"));
      
      ConditionLeafNode warehIdConditionLeafNode = new ConditionLeafNode("WAREH_ID", 1, "=");
      warehIdConditionLeafNode.setNumber(warehId);
      conditionTree.addChildLast(conditionTree.getRoot(), warehIdConditionLeafNode);
      
      ConditionLeafNode prodClsIdConditionLeafNode = new ConditionLeafNode("PROD_CLS_ID", 1, "=");
      // docRow is null until populate runs, so refresh has to start after the lookup hook.
      prodClsIdConditionLeafNode.setNumber(docRow.getBigDecimal("PROD_CLS_ID"));
      conditionTree.addChildLast(conditionTree.getRoot(), prodClsIdConditionLeafNode);
      
      ConditionLeafNode colorIdConditionLeafNode = new ConditionLeafNode("COLOR_ID", 1, "=");
      colorIdConditionLeafNode.setNumber(docRow.getBigDecimal("COLOR_ID"));
      conditionTree.addChildLast(conditionTree.getRoot(), colorIdConditionLeafNode);
      
      ConditionLeafNode specIdConditionLeafNode = new ConditionLeafNode("SPEC_ID", 1, "=");
      specIdConditionLeafNode.setNumber(docRow.getBigDecimal("SPEC_ID"));
      conditionTree.addChildLast(conditionTree.getRoot(), specIdConditionLeafNode);

      // Stock is listed for every edition of this class, color and spec in the warehouse except
      // the one being split.
      ConditionLeafNode editionConditionLeafNode = new ConditionLeafNode("EDITION", 22, "!=");
      // excludedEdition holds the split row's edition, which keeps that row out of the listed
      // stock.
      editionConditionLeafNode.setString(excludedEdition);
      conditionTree.addChildLast(conditionTree.getRoot(), editionConditionLeafNode);     
      
      bound.put("bound", conditionTree);
      
      class ListWorker implements WireWorker.Worker {
        private Object condition;
        
        public ListWorker(Object condition) {
          this.condition = condition;
        }
        
        /**
         * Runs inside wireWorker and returns the stock record set, which is handed to the hook
         * below.
         */
        public Object work() throws Throwable {
          // Option flags passed to Stock.list. The extent map adds the warehouse and product
          // details.
          int options = 1 | 4; 
          // The stub writes its result into the holder's value. The TransientRecordSet is the
          // value until then.
          VariantHolder resultHolder = new VariantHolder();
          resultHolder.value = new TransientRecordSet();
          VariantHolder errorMessageHolder = new VariantHolder();
          HashMap extent = new HashMap();
          extent.put("WAREHOUSE", "WAREHOUSE");
          extent.put("PRODUCT", "PRODUCT");          
          
          RMIProxy rmiProxy = new RMIProxy(Consumer.getDefaultConsumer().getSession()); 
          Stock stock = rmiProxy.newStub(Stock.class);
          // A false result carries no rows, so the server's message is raised as a RemoteException
          // and the hook below does not get a result.
          if (!stock.list(options, extent, condition, resultHolder, errorMessageHolder)) {
            throw new RemoteException((String)errorMessageHolder.value);
          }
                
          return (RecordSet)resultHolder.value;
        }
      }
      
      // This replaces the lookup worker set on first open. The same replacement happens on every
      // refresh.
      wireWorker.setWorker(new ListWorker(bound));
      
      class ListHook implements WireWorker.Hook {
        public void hook(Object result) {
          // The hook, corrector and resumer set on first open are cleared. Otherwise they would
          // fire again after this list.
          wireWorker.setHook(null);
          wireWorker.setCorrector(null);
          wireWorker.setResumer(null);
          
          // Stock rows are loaded first, so the merge below can match document rows against them.
          DataSetHelper.loadFromRecordSet(detailDataSet, (RecordSet)result);          

          // A DataRow scoped to the EDITION column only. It serves as the locate key against
          // detailDataSet, so matching ignores every other column.
          DataRow docDataRow = new DataRow(detailDataSet, "EDITION");
          
          try {
            // Set before any copied ALLOC_QTY is written, so the validator neither rounds nor caps
            // those values.
            syncing = true;
                      
            // The loop moves docDataSet's cursor. All comparisons use the docRow copy, so they
            // still refer to the split row.
            for (int i = 0; i < docDataSet.getRowCount(); i++) {
              docDataSet.goToRow(i);
              
              // Scans the caller's document for rows of the same class, color and spec but a
              // different edition, and merges them into the stock rows just loaded. This lets the
              // split view show what is already allocated on sibling editions. It runs under the
              // syncing flag, so ALLOC_QTY validation does not round or reject these copied
              // values.
              if (!docDataSet.getString("EDITION").equals(docRow.getString("EDITION")) &&
                  docRow.getBigDecimal("PROD_CLS_ID").compareTo(docDataSet.getBigDecimal("PROD_CLS_ID")) == 0 &&
                  docRow.getBigDecimal("COLOR_ID").compareTo(docDataSet.getBigDecimal("COLOR_ID")) == 0 &&
                  docRow.getBigDecimal("SPEC_ID").compareTo(docDataSet.getBigDecimal("SPEC_ID")) == 0) {         		
              	// Ids are compared with compareTo, so scale is ignored: 5.0 and 5.00 count as the
              	// same class. EDITION is matched by string equality.
              	docDataRow.setString("EDITION", docDataSet.getString("EDITION"));
                         
                // Option 32 is passed to locate to find the stock row whose EDITION equals the
                // sibling's. If none is found, the document row is inserted into the list, so
                // editions with no stock record in this warehouse still appear.
                if (detailDataSet.locate(docDataRow, Locate.FIRST)) {
                  // The document's quantities and prices overwrite the stock row's, while the
                  // stock columns from Stock.list are kept.
                  detailDataSet.setBigDecimal("CNTR_QTY", docDataSet.getBigDecimal("CNTR_QTY"));
                  detailDataSet.setBigDecimal("CNTR_VAL", docDataSet.getBigDecimal("CNTR_VAL"));
                  detailDataSet.setBigDecimal("TASK_QTY", docDataSet.getBigDecimal("TASK_QTY"));
                  detailDataSet.setBigDecimal("TASK_VAL", docDataSet.getBigDecimal("TASK_VAL"));
                  detailDataSet.setBigDecimal("ALLOC_QTY", docDataSet.getBigDecimal("ALLOC_QTY"));
                  detailDataSet.setBigDecimal("ALLOC_VAL", docDataSet.getBigDecimal("ALLOC_VAL"));
                  detailDataSet.setBigDecimal("FNL_PRICE", docDataSet.getBigDecimal("FNL_PRICE"));
                  detailDataSet.setBigDecimal("UNIT_PRICE", docDataSet.getBigDecimal("UNIT_PRICE"));
                  detailDataSet.setBigDecimal("LST_PRICE", docDataSet.getBigDecimal("LST_PRICE"));
                  detailDataSet.setBigDecimal("DISC_RATE", docDataSet.getBigDecimal("DISC_RATE"));
                } else {
                  // The row is inserted after the current one, and copyTo fills it from the
                  // document row through the columns the two datasets share.
                  detailDataSet.insertRow(false);
                  docDataSet.copyTo(detailDataSet);
                }
                
                // Posting commits either the updated stock row or the inserted copy before the
                // next document row is read.
                detailDataSet.post();
              }
            }          
            
            // Second pass over every row, including plain stock rows with no document counterpart.
            // Null task figures become zero so the sums and the confirm check can compare without
            // null handling. A missing price is inherited from the row being split.
            for (int i = 0; i < detailDataSet.getRowCount(); i++) {
              // TASK_QTY decides the zero fill. For example, a stock-only row with a null TASK_QTY
              // gets 0 in all four contract and task fields.
              detailDataSet.goToRow(i);
              
              // Only CNTR and TASK are zeroed here. ALLOC_QTY stays null on stock-only rows, and
              // the confirm loop reads null as zero.
              if (detailDataSet.isNull("TASK_QTY")) {
                detailDataSet.setBigDecimal("CNTR_QTY", BigDecimal.ZERO);
                detailDataSet.setBigDecimal("CNTR_VAL", BigDecimal.ZERO);
                detailDataSet.setBigDecimal("TASK_QTY", BigDecimal.ZERO);
                detailDataSet.setBigDecimal("TASK_VAL", BigDecimal.ZERO); 
              }
              
              // Pricing is taken from docRow as a group, keyed on FNL_PRICE alone. A row that has
              // FNL_PRICE but lacks other price fields keeps those fields null.
              if (detailDataSet.isNull("FNL_PRICE")) {
              	// Every price field inherits from the split row. For example, a stock-only row
              	// with a null FNL_PRICE takes docRow's final price, so ALLOC_VAL can be computed
              	// on edit.
              	detailDataSet.setBigDecimal("FNL_PRICE", docRow.getBigDecimal("FNL_PRICE"));
                detailDataSet.setBigDecimal("UNIT_PRICE", docRow.getBigDecimal("UNIT_PRICE"));
                detailDataSet.setBigDecimal("LST_PRICE", docRow.getBigDecimal("LST_PRICE"));
                detailDataSet.setBigDecimal("DISC_RATE", docRow.getBigDecimal("DISC_RATE"));       
                detailDataSet.setBigDecimal("MK_UNIT_PRICE", docRow.getBigDecimal("MK_UNIT_PRICE"));     
                detailDataSet.setBigDecimal("TAX_RATE", docRow.getBigDecimal("TAX_RATE"));
              }
            }
          } finally {
            // Reset in finally, so user edits are validated again even if the merge throws.
            syncing = false;
          }
        }
      }
      
      // The hook is set before start, so the result reaches the merge code.
      wireWorker.setHook(new ListHook());
      wireWorker.start();      
    }
  }
  
  private class ConfirmAction extends AbstractAction {
    ConfirmAction() {
      super(DataModel.getDefault().getCaption("CONFIRM"), null);
    }
    
    /**
     * Validates the allocations, then writes them into docDataSet and closes with confirmed set to
     * true.
     */
    public void actionPerformed(ActionEvent e) {
      // Posts any pending cell edit so its validation runs before totals are read.
      detailDataSet.post();
      
      // The check sums only the increase of each non-excluded edition above its own task quantity.
      // That total must not exceed the task quantity of the row being split. Example: tasks 5 and
      // 0 with allocations 7 and 4 give increases of 2 and 4, so 6 is checked against the split
      // row's TASK_QTY.
      if (!bypassCheck) {
        // Running total of the increases above task quantity, as in the example above.
        BigDecimal ttlAllocQty = BigDecimal.ZERO;
      
        for (int i = 0; i < detailDataSet.getRowCount(); i++) {
          detailDataSet.goToRow(i);
          
          // The excluded edition is the row being split. It is skipped here and when writing back,
          // so its own document row is never changed by this dialog.
          if (!detailDataSet.getString("EDITION").equals(excludedEdition)) {
          	// TASK_QTY was zero-filled by refresh, so it is not null here.
          	BigDecimal taskQty = detailDataSet.getBigDecimal("TASK_QTY");
            BigDecimal allocQty = detailDataSet.isNull("ALLOC_QTY") ? BigDecimal.ZERO : detailDataSet.getBigDecimal("ALLOC_QTY");
            
            if (allocQty.compareTo(taskQty) > 0) {
              ttlAllocQty = ttlAllocQty.add(allocQty.subtract(taskQty));
            }
          }
        }            
        
        // The total is compared with the snapshot's TASK_QTY, the quantity of the line being
        // split. For example, an increase of 6 against a task of 5 fails.
        if (ttlAllocQty.compareTo(docRow.getBigDecimal("TASK_QTY")) > 0) {
          // The throw ends the action before the write-back loop, so docDataSet is unchanged and
          // the dialog stays open.
          throw new DataSetException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_NO_MORE_THAN_VALUE2"), DataModel.getDefault().getCaption("ADM_UNIT.ALLOC_QTY"), DataModel.getDefault().getCaption("ADM_UNIT.TASK_QTY")));
        }      	
      }
      
      for (int i = 0; i < detailDataSet.getRowCount(); i++) {
        detailDataSet.goToRow(i);
        
        if (!detailDataSet.getString("EDITION").equals(excludedEdition)) {
          // A key row scoped to four columns, so locate matches class, color, spec and edition and
          // ignores everything else.
          DataRow docDateRow = new DataRow(docDataSet, new String[] {
          	  "PROD_CLS_ID",
        	    "COLOR_ID",
              "SPEC_ID",
              "EDITION"
            });
              
          docDateRow.setBigDecimal("PROD_CLS_ID", detailDataSet.getBigDecimal("PROD_CLS_ID"));
          docDateRow.setBigDecimal("COLOR_ID", detailDataSet.getBigDecimal("COLOR_ID"));
          docDateRow.setBigDecimal("SPEC_ID", detailDataSet.getBigDecimal("SPEC_ID")); 
          docDateRow.setString("EDITION", detailDataSet.getString("EDITION"));
          
          BigDecimal taskQty = detailDataSet.getBigDecimal("TASK_QTY");
          // Null allocations become zero, so they meet the zero rules below.
          BigDecimal allocQty = detailDataSet.isNull("ALLOC_QTY") ? BigDecimal.ZERO : detailDataSet.getBigDecimal("ALLOC_QTY");
              
          // Write-back matches document rows on class, color, spec and edition. A row whose
          // allocation and task are both zero is deleted. Any other match gets only its ALLOC_QTY
          // and, when present, its remark updated.
          if (docDataSet.locate(docDateRow, Locate.FIRST)) {
            // For example, a sibling document row with task 0 whose allocation was cleared or set
            // to 0 is removed from the document.
            if (allocQty.compareTo(BigDecimal.ZERO) == 0 && taskQty.compareTo(BigDecimal.ZERO) == 0) {
              docDataSet.deleteRow();
            } else {
            	docDataSet.setBigDecimal("ALLOC_QTY", allocQty);
                          
              // A null remark leaves the document's remark as it was.
              if (!detailDataSet.isNull("DTL_RMK")) {
                docDataSet.setString("DTL_RMK", detailDataSet.getString("DTL_RMK"));
              }              
              
              // Posting commits the edit before the next locate moves the cursor.
              docDataSet.post();
            }
          } else {
            // A new document row is added only for a nonzero allocation. Header fields are copied
            // from docRow, because detail rows carry no document identity.
            if (allocQty.compareTo(BigDecimal.ZERO) != 0) {
              docDataSet.insertRow(false);
              
              // The copy carries the detail row's shared columns, including its prices and
              // ALLOC_QTY, into the new document row.
              detailDataSet.copyTo(docDataSet);
               
              docDataSet.setString("DOC_TYPE", docRow.getString("DOC_TYPE"));
              docDataSet.setString("DOC_NUM", docRow.getString("DOC_NUM"));
              docDataSet.setString("JOB_DOC_TYPE", docRow.getString("JOB_DOC_TYPE"));
              docDataSet.setString("JOB_DOC_NUM", docRow.getString("JOB_DOC_NUM"));
              // PROD_CAT_ID and MKT_GRD are taken from the split row, so the new line shares its
              // category and grade.
              docDataSet.setString("PROD_CAT_ID", docRow.getString("PROD_CAT_ID"));
              docDataSet.setString("MKT_GRD", docRow.getString("MKT_GRD")); 
				      docDataSet.post();
            }
          }
        }
      }
      
      // Deleting, inserting and locating move the cursor. The caller's original row is restored by
      // its internal row id, which stays stable while row positions shift.
      if (docDataSet.getInternalRow() != docInternalRow) {
        // Restoring the row leaves docDataSet on the line the caller was on when the dialog
        // opened.
        docDataSet.goToInternalRow(docInternalRow);
      }
      
      // Set only after the write-back completes, so split returns true only when docDataSet was
      // updated.
      confirmed = true;
      // dispose ends the modal wait in split.
      dispose();
    }
  }
  
  private class CancelAction extends AbstractAction {
    CancelAction() {
      super(DataModel.getDefault().getCaption("CANCEL"), null);
    }
    
    /**
     * Discards the dialog's edits. docDataSet is left without any write-back, apart from the
     * cursor position.
     */
    public void actionPerformed(ActionEvent e) {
      confirmed = false;
      
      // Cancelling also restores the cursor, because the refresh loop already moved docDataSet
      // through goToRow.
      if (docDataSet.getInternalRow() != docInternalRow) {
        docDataSet.goToInternalRow(docInternalRow);
      }
          
      // Disposing returns control to split, which then returns false.
      dispose();
    }
  }
  
  /**
   * Runs for ALLOC_QTY only. validate checks, rounds and prices the new value, and changed then
   * clears ALLOC_VAL for null or zero entries.
   */
  private class MainDataSetAllocQtyColumnChangeListner extends ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant changedTo) {
      // A cleared or zero allocation also clears the value, so ALLOC_VAL_SUM drops that row
      // instead of holding a stale amount.
      if (changedTo.isNull() || changedTo.getBigDecimal().compareTo(BigDecimal.ZERO) == 0) {
        // For a zero entry, validate first sets ALLOC_VAL to 0 times FNL_PRICE, and this handler
        // then replaces that 0 with null.
        dataSet.setAssignedNull("ALLOC_VAL");
      }
    }
    
    /**
     * Runs before the value is stored. Changing newVal here changes what is stored, and throwing
     * rejects the edit.
     */
    public void validate(DataSet dataSet, Column column, Variant newVal) throws Exception, DataSetException {
    	// Skipped while the refresh hook copies document values in. Otherwise stored quantities
    	// would be rounded, zeroed or rejected against current availability.
    	if (syncing) {
        return;  
      }
      
      // The rounding runs before the excluded-edition and availability checks, so those checks see
      // the rounded value.
      if (!newVal.isNull()) {
        // Rounds half-up to the product's quantity digits. For example, with QTY_DIGIT 0, 2.5
        // becomes 3. This needs QTY_DIGIT to be non-null on the row.
        newVal.setBigDecimal(newVal.getBigDecimal().setScale(dataSet.getBigDecimal("QTY_DIGIT").intValue(), BigDecimal.ROUND_HALF_UP));
      }
      
      // The edition being split off cannot receive an allocation here, so any entry is forced to
      // zero along with its value.
      if (dataSet.getString("EDITION").equals(excludedEdition)) {
      	// Forcing zero here means that, after changed runs, the excluded row's ALLOC_VAL ends up
      	// null.
      	newVal.setBigDecimal(BigDecimal.ZERO);
        dataSet.setBigDecimal("ALLOC_VAL", BigDecimal.ZERO);
        return;
      }
      
      // Allocation may not exceed the quantity available in this warehouse. A null entry is
      // accepted without this comparison.
      if (newVal.isNull()) {
        return;
      }
      
      // For example, with QTY_ACBL 10, an entry of 12 is rejected and the cell keeps its old
      // value.
      if (newVal.getBigDecimal().compareTo(dataSet.getBigDecimal("QTY_ACBL")) > 0) {
      	throw new DataSetException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_NO_MORE_THAN_VALUE2"), DataModel.getDefault().getCaption("ADM_UNIT.ALLOC_QTY"), DataModel.getDefault().getCaption("B$WAREH_STK.QTY_ACBL")));
      }
      
      // The value is the quantity times the final price. For example, 3 × 12.50 gives 37.50, with
      // no rounding applied to the product.
      dataSet.setBigDecimal("ALLOC_VAL", newVal.getBigDecimal().multiply(dataSet.getBigDecimal("FNL_PRICE")));
    }
  }
  
  /**
   * Closing forwards to Cancel, and the first open starts the lookup fetch that leads to populate
   * and refresh.
   */
  private class ThisWindowListener extends WindowAdapter {
    public void windowClosing(WindowEvent e) {
      // Closing the window goes through Cancel, so the cursor is restored and confirmed stays
      // false.
      cancelButton.doClick();
    }
    
    /**
     * Lookup loading runs only on the first open. The hook clears firstOpen only after a
     * successful fetch.
     */
    public void windowOpened(WindowEvent e) {
      // Later opens return here, so the lookups, the docRow copy and the stock list are not
      // reloaded.
      if (!firstOpen) {
        return;
      }
      
      // The title, the 3, westPanel and the three panels are passed to attachDesktop unchanged.
      wireWorker.attachDesktop(getTitle(), 3, westPanel, new Component[] {toolBar, listPanel, bottomPanel});

      // onWorkDone has no body, so a failed fetch leaves firstOpen true and starts no refresh.
      wireWorker.setCorrector(
          new WireWorker.Corrector() {
            public void correct(Throwable e){
              onWorkDone();
            }
          }
        );
      
      wireWorker.setResumer(
          new WireWorker.Resumer() {
            public void resume(){
              onWorkDone();
            }
          }
        );
      
      wireWorker.setHook(
          new WireWorker.Hook() {
            public void hook(Object result) {
              // Cleared before populate, so a failure inside populate still stops later opens from
              // fetching again.
              firstOpen = false;
              
              try {
                // populate captures the document's current row, so it must run before refresh.
                // Refresh reads docRow and excludedEdition.
                populate(result);
              } catch (Exception ex) {
                // After the message, the refresh below is still scheduled.
                JOptionPane.showMessageDialog(DocumentAllocSplitDialog.this, ExceptionFormat.format(ex), getTitle(), 0);    
              }
              
              // Refresh is deferred to a later event so it starts after this worker's hook has
              // finished. The two share one wireWorker.
              SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                  // Calls the refresh action directly with a synthetic event, as a toolbar click
                  // would.
                  refreshAction.actionPerformed(new ActionEvent((Object)refreshAction, 0, (String)refreshAction.getValue(Action.ACTION_COMMAND_KEY)));
                }
              });
              
              onWorkDone();
            }
          }
        );
      
      wireWorker.setWorker(
          new WireWorker.Worker() {
            public Object work() throws Throwable {
              // Runs through wireWorker, and the returned array reaches the hook above as its
              // result.
              return fetchLookupData();
            }
          }
      );  
      
      wireWorker.start();
    }
  }
   
  /**
   * Takes the array from fetchLookupData, fills the three lookup datasets, then copies the split
   * row and shows it in the header fields.
   */
  private void populate(Object result) throws Exception {
    Object[] collection = ((Object[])result);
    
    // The casts follow the slot order fetchLookupData fills: 0 spec, 1 color, 2 edition.
    DataSetHelper.loadFromRecordSet(specDataSet, (RecordSet)collection[0]);
    DataSetHelper.loadFromRecordSet(colorDataSet, (RecordSet)collection[1]);
    DataSetHelper.loadFromRecordSet(editionDataSet, (RecordSet)collection[2]);
    
    // The internal row id and a copy of the current row are saved before any loop moves the
    // cursor. Cancel and confirm return to this id.
    docInternalRow = docDataSet.getInternalRow();
    // The current row's edition becomes the one excluded from the stock query and from allocation
    // edits.
    excludedEdition = docDataSet.getString("EDITION");
    // A DataRow over all of docDataSet's columns, which getDataRow fills with the current row's
    // values. Later cursor moves do not change it.
    docRow = new DataRow(docDataSet);
    docDataSet.getDataRow(docRow);
    
    prodClsCodeField.setText(docRow.getString("PROD_CLS_CODE"));
    prodNameField.setText(docRow.getString("PROD_NAME"));
    colorNameField.setText(docRow.getString("COLOR_NAME"));
    specCodeField.setText(docRow.getString("SPEC_CODE"));
    // The price and quantity fields show BigDecimal text, scale included.
    taskQtyField.setText(docRow.getBigDecimal("TASK_QTY").toString());
    cntrQtyField.setText(docRow.getBigDecimal("CNTR_QTY").toString());
    fnlPriceField.setText(docRow.getBigDecimal("FNL_PRICE").toString());
    lstPriceField.setText(docRow.getBigDecimal("LST_PRICE").toString());
  }
  
  /**
   * Fetches the three lookup record sets in the worker, so that populate can load them.
   */
  private Object fetchLookupData() throws Exception {
    // Only the first three slots are filled. populate reads indices 0 to 2 in this order: spec,
    // color, edition.
    Object[] collection = new Object[11];
       
    // Lookup Spec
    collection[0] = SpecHelper.getRecordSet();
  	
  	// Lookup Color
    collection[1] = ColorHelper.getRecordSet();
  	
  	// Lookup Edition
    collection[2] = SysCodeHelper.getRecordSet("EDITION");
  	
    // The array returned here becomes the hook's result, which populate casts back to Object[].
    return collection;
  }
  
  /**
   * Called by the corrector, the resumer and the lookup hook. It has no body.
   */
  private void onWorkDone() {
  }
}
