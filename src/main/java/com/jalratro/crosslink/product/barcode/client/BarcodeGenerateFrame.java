/*
 * Builds a list of products and generates barcodes for them in an internal frame. Rows enter the
 * shared productDataSet by typing or picking a product code, by a multi-select dialog, or from the
 * detail lines of a chosen sales order, purchase order, contract or goods receipt note. Each time
 * a PROD_CODE is set, a column validator fills in the product's id, colour, spec, edition and
 * stored barcodes. On first open, one background worker fetches the colour, spec and edition
 * tables that back the grid's pick lists, prepares the builder panel and checks permission; the
 * frame closes if loading fails or the user is not permitted. Generation sends the PROD_ID and
 * BARCODE of the selected rows to the builder panel on the same worker. The results are then
 * written into the barcode column that the panel's BC_FIELD selects.
 */
package com.jalratro.crosslink.product.barcode.client;

import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataChangeAdapter;
import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.logistics.receiving.intf.GoodsReceiptNote;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.purchase.order.intf.PurchaseContract;
import com.jalratro.crosslink.purchase.order.intf.PurchaseOrder;
import com.jalratro.crosslink.sales.order.intf.SalesContract;
import com.jalratro.crosslink.sales.order.intf.SalesOrder;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientdataset.DataSetExceptionAdapter;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.Global;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class BarcodeGenerateFrame extends FunctionFrame {
  private JPanel centerPanel;

  private JButton generateAllButton;

  private JButton generateButton;

  private JButton clearButton;

  private JButton removeButton;

  private JButton batchButton;

  private JButton newButton;

  private JButton closeButton;

  private JToolBar toolBar;

  private StorageDataSet specDataSet;

  private StorageDataSet colorDataSet;

  private StorageDataSet productDataSet;

  private JPanel leftStatusPanel;

  private JLabel rowCountCaptionLabel;

  private JdbLabel rowCountLabel;

  private JPanel rowCountPanel;

  private JdbTable table;

  private TableScrollPane tableScrollPane;

  private JPanel southPanel;

  private JPanel tablePanel;

  private StorageDataSet editionDataSet;

  private JButton importButton;

  private JPopupMenu importPopupMenu;

  private JMenuItem salesOrderItem;

  private JMenuItem purchaseOrderItem;

  private JMenuItem salesContractItem;

  private JMenuItem purchaseContractItem;

  private JMenuItem goodsReceiptItem;

  private BarcodeBuilderPanel builderPanel;

  private CloseAction closeAction = new CloseAction();

  private NewAction newAction = new NewAction();

  private BatchAction batchAction = new BatchAction();

  private ImportAction importAction = new ImportAction();

  private ImportSalesOrderAction importSalesOrderAction = new ImportSalesOrderAction();

  private ImportPurchaseOrderAction importPurchaseOrderAction = new ImportPurchaseOrderAction();

  private ImportSalesContractAction importSalesContractAction = new ImportSalesContractAction();

  private ImportPurchaseContractAction importPurchaseContractAction = new ImportPurchaseContractAction();

  private ImportGoodsReceiptNoteAction importGoodsReceiptAction = new ImportGoodsReceiptNoteAction();

  private RemoveAction removeAction = new RemoveAction();

  private ClearAction clearAction = new ClearAction();

  private GenerateAction generateAction = new GenerateAction();

  private GenerateAllAction generateAllAction = new GenerateAllAction();

  /**
   * Set by checkPermission on the worker thread and read in the load hook; it stays false unless
   * the check passes, so the hook closes the frame.
   */
  private boolean permitted = false;

  /**
   * One worker serves both the initial load and each generation run, so every run installs its own
   * worker and hook, and resetWorkerHooks clears the hooks when a run ends.
   */
  private VisibleWireWorker wireWorker = new VisibleWireWorker();

  /**
   * Stays true until the load hook runs, so internalFrameOpened does the load only once even if
   * the open event fires again.
   */
  private boolean needsLoad = true;

  /**
   * Product record handed from the product dialog or the batch loop to the PROD_CODE validator,
   * which can then skip a server lookup when the codes match; the validator sets it back to null
   * after copying its fields.
   */
  private Record currentRecord = null;

  /**
   * Called on the worker thread after fetchInitialData; the answer for the "BARCODE_GENERATE"
   * function is kept in permitted for the load hook to act on.
   */
  private void checkPermission() throws Exception {
    VariantHolder vhExecutable = new VariantHolder();

    permitted = SysUserPaHelper.validate(null, "BARCODE_GENERATE",
        Global.UNKNOWN_ID, vhExecutable);
  }

  /**
   * Does nothing until productDataSet is open. The user picks one document of the given type. Its
   * full content is fetched through a remote entity stub, and one row is appended per detail line.
   * Setting PROD_CODE on each new row fires the column validator, which fills the rest of the row.
   */
  private void importDocument(String docType) {
    if (!productDataSet.isOpen()) {
      return;
    }

    Object dialog = null;

    // Limits the document selection dialog to documents whose EFFECTIVE field equals "T".
    ConditionTree c = new ConditionTree();

    c.setRoot(new ConditionJointNode("AND"));

    ConditionLeafNode n = new ConditionLeafNode("EFFECTIVE", 22, "=");

    n.setString("T");

    c.addChildLast(c.getRoot(), n);

    try {
      RecordSet rsSelectedDocument;

      // A null result means the dialog was cancelled and nothing changes; otherwise only the first
      // selected record is used as the document header.
      if ((rsSelectedDocument = DocHelper.select(this, docType, c, false, false)) != null) {
        // A blank new row with no PROD_ID, such as one left by the append button, is cancelled
        // rather than posted, so it never becomes an empty product line; any other pending edit is
        // posted first.
        if (productDataSet.isEditingNewRow()
            && productDataSet.isNull("PROD_ID")) {
          productDataSet.cancel();
        } else {
          productDataSet.post();
        }

        EntityWaiter waiter = null;

        Class clazz = null;

        Object[] id = null;

        VariantHolder vhDocument = new VariantHolder();

        vhDocument.value = null;

        VariantHolder vhError = new VariantHolder();

        // index of the detail record set within the fetched document
        int detailIndex = -1;

        // Each branch picks the remote interface and builds the key from UNIT_ID plus that type's
        // number field (STB_NUM for GRN). It sizes the result array at 4 for SLC, PUC and GRN and
        // 3 for SLO and PUO, and presets slot 1 as the detail holder that is read below.
        if (docType.equals("SLC")) {
          clazz = SalesContract.class;

          id = new Object[] { rsSelectedDocument.getRecord(0).getField("UNIT_ID").getNumber(),
              rsSelectedDocument.getRecord(0).getField("SLC_NUM").getString() };

          vhDocument.value = new RecordSet[4];
          ((RecordSet[]) vhDocument.value)[1] = new RecordSet();

          detailIndex = 1;
        } else if (docType.equals("SLO")) {
          clazz = SalesOrder.class;

          id = new Object[] { rsSelectedDocument.getRecord(0).getField("UNIT_ID").getNumber(),
              rsSelectedDocument.getRecord(0).getField("SLO_NUM").getString() };

          vhDocument.value = new RecordSet[3];
          ((RecordSet[]) vhDocument.value)[1] = new RecordSet();

          detailIndex = 1;
        } else if (docType.equals("PUC")) {
          clazz = PurchaseContract.class;

          id = new Object[] { rsSelectedDocument.getRecord(0).getField("UNIT_ID").getNumber(),
              rsSelectedDocument.getRecord(0).getField("PUC_NUM").getString() };

          vhDocument.value = new RecordSet[4];
          ((RecordSet[]) vhDocument.value)[1] = new RecordSet();

          detailIndex = 1;
        } else if (docType.equals("PUO")) {
          clazz = PurchaseOrder.class;

          id = new Object[] { rsSelectedDocument.getRecord(0).getField("UNIT_ID").getNumber(),
              rsSelectedDocument.getRecord(0).getField("PUO_NUM").getString() };

          vhDocument.value = new RecordSet[3];
          ((RecordSet[]) vhDocument.value)[1] = new RecordSet();

          detailIndex = 1;
        } else if (docType.equals("GRN")) {
          clazz = GoodsReceiptNote.class;

          id = new Object[] { rsSelectedDocument.getRecord(0).getField("UNIT_ID").getNumber(),
              rsSelectedDocument.getRecord(0).getField("STB_NUM").getString() };

          vhDocument.value = new RecordSet[4];
          ((RecordSet[]) vhDocument.value)[1] = new RecordSet();

          detailIndex = 1;
        }

        // The stub is created for the chosen interface on the default consumer's session; get
        // fills vhDocument on success and vhError on failure.
        waiter = (EntityWaiter) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(clazz);

        // When get returns false, no rows are appended.
        if (waiter.get(id, vhDocument, vhError)) {
          RecordSet rsDetail = ((RecordSet[]) vhDocument.value)[detailIndex];

          // Detail lines are appended without checking for codes already in the list, so one
          // product can end up on several rows.
          for (int i = 0 ; i < rsDetail.recordCount() ; ++i) {
            Record rDetail = rsDetail.getRecord(i);

            productDataSet.insertRow(false);

            productDataSet.setString("PROD_CODE", rDetail.getField("PROD_CODE")
                .getString());

            // Posting each row commits it, so the next insertRow starts a fresh line and the
            // validator's results stay on the row they belong to.
            productDataSet.post();
          }
        }
      }
    } catch (Exception e) {
      // Any failure, including a validator exception for an unknown product code, is rethrown
      // unchecked with only its message; rows posted before the failure remain in the list.
      throw new RuntimeException(e.getMessage());
    }
  }

  /**
   * Runs on the worker thread. The colour, spec and edition record sets go into slots 0, 1 and 2
   * of the result, and applyInitialData reads them back by those positions. The builder panel's
   * own data is prepared in the same background pass.
   */
  private Object fetchInitialData() throws Exception {
    RecordSet[] result = new RecordSet[3];

    result[0] = ColorHelper.getRecordSet();

    result[1] = SpecHelper.getRecordSet();

    result[2] = SysCodeHelper.getRecordSet("EDITION");

    builderPanel.prepareData();

    return result;
  }

  /**
   * Runs from the load hook. It fills the lookup datasets behind the colour, spec and edition
   * pick-list columns, then calls builderPanel.prepared to pair with the earlier prepareData.
   * Last, it refreshes the toolbar actions for the now-loaded list.
   */
  private void applyInitialData(Object data) throws Exception {
    RecordSet rsColor = ((RecordSet[]) data)[0];

    RecordSet rsSpec = ((RecordSet[]) data)[1];

    DataSetHelper.loadFromRecordSet(colorDataSet, rsColor);

    DataSetHelper.loadFromRecordSet(specDataSet, rsSpec);

    DataSetHelper.loadFromRecordSet(editionDataSet, ((RecordSet[]) data)[2]);

    builderPanel.prepared();

    refreshControls();
  }

  /**
   * Clears the hook, corrector and resumer so a later start does not fire the previous run's
   * callbacks, such as the load hook's frame-closing path; the worker itself is replaced by each
   * caller before starting.
   */
  private void resetWorkerHooks() {
    wireWorker.setHook(null);

    wireWorker.setCorrector(null);

    wireWorker.setResumer(null);
  }

  /**
   * Does nothing when called off the event dispatch thread. A new unposted row counts as content,
   * so Delete, Clear and both Generate actions are enabled as soon as a row is appended to an
   * empty list.
   */
  private void refreshControls() {
    if (!SwingUtilities.isEventDispatchThread()) {
      return;
    }

    boolean notEmpty = !productDataSet.isEmpty()
        || productDataSet.isEditingNewRow();

    removeAction.setEnabled(notEmpty);

    clearAction.setEnabled(notEmpty);

    generateAction.setEnabled(notEmpty);

    generateAllAction.setEnabled(notEmpty);

    rowCountLabel.setText(Integer.toString(productDataSet.getRowCount()));
  }

  /**
   * DO_NOTHING_ON_CLOSE routes every close through internalFrameClosing, which interrupts the
   * worker before disposing. The data-change listener is added after initComponents has created
   * productDataSet, and from then on every edit, insert or delete refreshes the actions and row
   * count.
   */
  public BarcodeGenerateFrame() {
    super();

    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

    setBounds(0, 0, 540, 400);

    try {
      initComponents();
    } catch (Exception e) {
      e.printStackTrace();
    }

    pack();

    productDataSet.addDataChangeListener(new DataChangeAdapter() {
      public void dataChanged(DataChangeEvent e) {
        refreshControls();
      }
    });
  }

  private void initComponents() throws Exception {
    colorDataSet = new StorageDataSet();

    specDataSet = new StorageDataSet();

    editionDataSet = new StorageDataSet();

    productDataSet = new StorageDataSet();

    // Key columns (PROD_ID, COLOR_ID, SPEC_ID, EDITION) are hidden; the read-only columns next to
    // them show codes and names by looking the key up in the lookup datasets through pick lists.
    Column column1 = new Column();

    column1.setVisible(0);

    column1.setModel("PRODUCT.PROD_ID");

    // PROD_CODE is the one key the user enters. Its custom editor opens the product dialog, and
    // its change listener validates the code and fills the other product columns.
    Column column2 = new Column();

    column2.setCustomEditable(true);

    column2.addColumnCustomEditListener(new DataSetProdCodeColumnCustomEditListener());

    column2.addColumnChangeListener(new DataSetProdCodeColumnChangeListener());

    column2.setModel("PRODUCT.PROD_CODE");

    Column column3 = new Column();

    column3.setEditable(false);

    column3.setModel("PROD_CLS.PROD_NAME");

    Column column4 = new Column();

    column4.setVisible(0);

    column4.setModel("PRODUCT.COLOR_ID");

    Column column5 = new Column();

    column5.setEditable(false);

    column5.setVisible(0);

    // Finds the colorDataSet row whose COLOR_ID equals this row's COLOR_ID and shows its
    // COLOR_CODE; the last argument turns on pick-list integrity enforcement.
    PickListDescriptor pickListDescriptor1 = new PickListDescriptor(
        colorDataSet, new String[] { "COLOR_ID" },
        new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" },
        "COLOR_CODE", true);

    column5.setPickList(pickListDescriptor1);

    column5.setModel("COLOR.COLOR_CODE");

    Column column6 = new Column();

    column6.setEditable(false);

    PickListDescriptor pickListDescriptor2 = new PickListDescriptor(
        colorDataSet, new String[] { "COLOR_ID" },
        new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" },
        "COLOR_NAME", true);

    column6.setPickList(pickListDescriptor2);

    column6.setModel("COLOR.COLOR_NAME");

    Column column7 = new Column();

    column7.setVisible(0);

    column7.setModel("SPEC.SPEC_ID");

    Column column8 = new Column();

    column8.setEditable(false);

    column8.setVisible(0);

    PickListDescriptor pickListDescriptor3 = new PickListDescriptor(specDataSet,
        new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
        new String[] { "SPEC_ID" }, "SPEC_NUM", true);

    column8.setPickList(pickListDescriptor3);

    column8.setModel("SPEC.SPEC_NUM");

    Column column9 = new Column();

    column9.setEditable(false);

    PickListDescriptor pickListDescriptor4 = new PickListDescriptor(specDataSet,
        new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
        new String[] { "SPEC_ID" }, "SPEC_NAME", true);

    column9.setPickList(pickListDescriptor4);

    column9.setModel("SPEC.SPEC_NAME");

    Column column10 = new Column();

    column10.setModel("PRODUCT.EDITION");

    column10.setVisible(0);

    Column column11 = new Column();

    column11.setModel("SYS_CODE_DESC.EDITION_DESC");

    column11.setEditable(false);

    // For edition, the lookup's CODE column is matched against this row's EDITION column, and its
    // DESCRIPTION is shown.
    PickListDescriptor pickListDescriptor11 = new PickListDescriptor(
        editionDataSet, new String[] { "CODE" },
        new String[] { "DESCRIPTION" }, new String[] { "EDITION" }, "DESCRIPTION",
        true);

    column11.setPickList(pickListDescriptor11);

    // BARCODE stays editable; together with PROD_ID it is the pair sent to the builder panel for
    // each selected row.
    Column column12 = new Column();

    column12.setModel("PRODUCT.BARCODE");

    // INNER_BC, INTL_BC and LBL_BC are read-only in the grid. Only code sets them: the validator
    // copies them from the product record, and the generate hook writes the one chosen by
    // BC_FIELD.
    Column column13 = new Column();

    column13.setEditable(false);

    column13.setModel("PRODUCT.INNER_BC");

    Column column14 = new Column();

    column14.setEditable(false);

    column14.setModel("PRODUCT.INTL_BC");

    Column column15 = new Column();

    column15.setEditable(false);

    column15.setModel("PROD_CLS.LBL_BC");

    productDataSet.setColumns(new Column[] { column1, column2, column3,
        column4, column5, column6, column7, column8, column9, column10,
        column11, column12, column13, column14, column15 });

    // The BARCODE caption is passed as the argument that MessageFormat substitutes into the
    // GENERATOR_OF caption.
    setTitle(MessageFormat.format(
        DataModel.getDefault().getCaption("GENERATOR_OF"), DataModel
            .getDefault().getCaption("BARCODE")));

    addInternalFrameListener(new ThisInternalFrameListener());

    setClosable(true);

    setResizable(true);

    setMaximizable(true);

    setIconifiable(true);

    toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));

    getContentPane().add(toolBar, BorderLayout.NORTH);

    closeButton = new JButton();

    closeButton.setAction(closeAction);

    // Clearing the text leaves an icon-only toolbar button; the action's SHORT_DESCRIPTION still
    // supplies the tooltip.
    closeButton.setText("");

    toolBar.add(closeButton);

    toolBar.addSeparator();

    newButton = new JButton();

    newButton.setAction(newAction);

    newButton.setText("");

    toolBar.add(newButton);

    batchButton = new JButton();

    batchButton.setAction(batchAction);

    batchButton.setText("");

    toolBar.add(batchButton);

    importButton = new JButton();

    importButton.setAction(importAction);

    importButton.setText("");

    toolBar.add(importButton);

    importPopupMenu = new JPopupMenu();

    bindPopupMenu(importButton, importPopupMenu);

    salesOrderItem = new JMenuItem();

    // The action set on the next line also supplies its name as the item text, and that name is
    // the same caption.
    salesOrderItem.setText(DataModel.getDefault().getCaption("SLO"));

    salesOrderItem.setAction(importSalesOrderAction);

    importPopupMenu.add(salesOrderItem);

    purchaseOrderItem = new JMenuItem();

    purchaseOrderItem.setText(DataModel.getDefault().getCaption("PUO"));

    purchaseOrderItem.setAction(importPurchaseOrderAction);

    importPopupMenu.add(purchaseOrderItem);

    importPopupMenu.addSeparator();

    salesContractItem = new JMenuItem();

    salesContractItem.setText(DataModel.getDefault().getCaption("SLC"));

    salesContractItem.setAction(importSalesContractAction);

    importPopupMenu.add(salesContractItem);

    purchaseContractItem = new JMenuItem();

    purchaseContractItem.setText(DataModel.getDefault().getCaption("PUC"));

    purchaseContractItem.setAction(importPurchaseContractAction);

    importPopupMenu.add(purchaseContractItem);

    importPopupMenu.addSeparator();

    goodsReceiptItem = new JMenuItem();

    goodsReceiptItem.setText(DataModel.getDefault().getCaption("GRN"));

    goodsReceiptItem.setAction(importGoodsReceiptAction);

    importPopupMenu.add(goodsReceiptItem);

    toolBar.addSeparator();

    removeButton = new JButton();

    removeButton.setAction(removeAction);

    removeButton.setText("");

    toolBar.add(removeButton);

    clearButton = new JButton();

    clearButton.setAction(clearAction);

    clearButton.setText("");

    toolBar.add(clearButton);

    toolBar.addSeparator();

    generateButton = new JButton();

    generateButton.setAction(generateAction);

    generateButton.setText("");

    toolBar.add(generateButton);

    generateAllButton = new JButton();

    generateAllButton.setAction(generateAllAction);

    generateAllButton.setText("");

    toolBar.add(generateAllButton);

    centerPanel = new JPanel();

    centerPanel.setLayout(new BorderLayout());

    getContentPane().add(centerPanel);

    tablePanel = new JPanel();

    centerPanel.add(tablePanel);

    tablePanel.setLayout(new BorderLayout());

    tablePanel.setBorder(new TitledBorder(null, DataModel.getDefault()
        .getCaption("LIST"), TitledBorder.DEFAULT_JUSTIFICATION,
        TitledBorder.DEFAULT_POSITION, null, null));

    tableScrollPane = new TableScrollPane();

    tablePanel.add(tableScrollPane);

    table = new JdbTable();

    table.setName("listTable");

    table.setDataSet(productDataSet);

    // Sized in row heights, 30 wide by 16 high, so rows 16 pixels high give a 480 by 256 pixel
    // viewport.
    tableScrollPane.setPreferredSize(new Dimension(table.getRowHeight() * 30,
        table.getRowHeight() * 16));

    tableScrollPane.setViewportView(table);

    // The builder panel sits above the list; its dataSet holds the BC_FIELD choice that the
    // generate hook reads.
    builderPanel = new BarcodeBuilderPanel();

    centerPanel.add(builderPanel, BorderLayout.NORTH);

    southPanel = new JPanel();

    getContentPane().add(southPanel, BorderLayout.SOUTH);

    southPanel.setLayout(new BorderLayout());

    leftStatusPanel = new JPanel();

    leftStatusPanel.setLayout(new BorderLayout());

    southPanel.add(leftStatusPanel);

    rowCountPanel = new JPanel();

    GridBagLayout gridBagLayout = new GridBagLayout();

    // Zero-filled sizes for one row and two columns; the caption goes in column 0 and the count in
    // column 1.
    gridBagLayout.rowHeights = new int[1];

    gridBagLayout.columnWidths = new int[2];

    rowCountPanel.setLayout(gridBagLayout);

    southPanel.add(rowCountPanel, BorderLayout.LINE_END);

    rowCountCaptionLabel = new JLabel();

    rowCountCaptionLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));

    rowCountPanel.add(rowCountCaptionLabel, new GridBagConstraints(0, 0, 1, 1,
        0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(
            5, 5, 5, 0), 0, 0));

    rowCountLabel = new JdbLabel();

    // Starts at "0"; refreshControls replaces it with the dataset's row count on each change.
    rowCountLabel.setText("0");

    rowCountPanel.add(rowCountLabel, new GridBagConstraints(1, 0, 1, 1, 0.0,
        0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 0,
            5, 5), 0, 0));
  }

  private void bindPopupMenu(final JButton button, final JPopupMenu menu) {

  }

  /**
   * Fires the closing event instead of disposing directly, so the listener's interrupt of any
   * running worker comes first.
   */
  private class CloseAction extends AbstractAction {
    CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);

      // Icons are loaded from the class path only at run time, not in a design tool.
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/close.png")));
      }

      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "CLOSE"));
    }

    public void actionPerformed(ActionEvent e) {
      fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
    }
  }

  /**
   * Drives the frame's lifecycle: the first open starts the load, closing stops the worker, and
   * the closed event releases the window and the dataset registration.
   */
  private class ThisInternalFrameListener extends InternalFrameAdapter {
    @Override
    public void internalFrameOpened(InternalFrameEvent e) {
      if (!needsLoad) {
        return;
      }

      // Hands the worker the frame title, the left status panel and the toolbar, centre and south
      // panels to work with while it runs.
      wireWorker.attachDesktop(getTitle(), 3,
          leftStatusPanel, new Component[] { toolBar, centerPanel, southPanel });

      // Errors raised by productDataSet are reported against this frame until internalFrameClosed
      // deregisters it.
      DataSetExceptionAdapter.getDefaultAdapter().registerDataSets(new DataSet[] { productDataSet }, BarcodeGenerateFrame.this);

      // Fetching runs before the permission check, so a failure in either one reaches the
      // corrector instead of the hook.
      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          Object data = fetchInitialData();

          checkPermission();

          return data;
        }
      });

      // The corrector and the resumer both clear the hooks and close the frame, so loading ends
      // with the frame open only through the hook.
      wireWorker.setCorrector(new WireWorker.Corrector() {
        public void correct(Throwable cause) {
          resetWorkerHooks();

          fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
        }
      });

      wireWorker.setResumer(new WireWorker.Resumer() {
        public void resume() {
          resetWorkerHooks();

          fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
        }
      });

      // Clears the hooks first, so later generation runs do not inherit this frame-closing logic.
      // It sets needsLoad to false even if applying the data fails, which stops another load. The
      // frame stays open only when the data loaded and permission was granted.
      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          resetWorkerHooks();

          needsLoad = false;

          boolean initialized = true;

          try {
            applyInitialData(result);
          } catch (Exception error) {
            initialized = false;

            JOptionPane.showMessageDialog(BarcodeGenerateFrame.this, ExceptionFormat.format(error),
                getTitle(), JOptionPane.ERROR_MESSAGE);
          }

          if (permitted && initialized) {
            // Keeps the list sorted by PROD_CODE in ascending order using the default locale's
            // collation; the remaining arguments are passed through as they are.
            productDataSet.setSort(new SortDescriptor("UIDX$",
                new String[] { "PROD_CODE" }, new boolean[] { false },
                Locale.getDefault().toString(), 3));
          } else {
            fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
          }
        }
      });

      wireWorker.start();
    }

    @Override
    public void internalFrameClosing(InternalFrameEvent e) {
      wireWorker.interrupt();

      dispose();
    }

    @Override
    public void internalFrameClosed(InternalFrameEvent e) {
      // The frame's top-level ancestor is disposed when it is a Window.
      Container top = toolBar.getTopLevelAncestor();

      if (top instanceof Window) {
        ((Window) top).dispose();
      }

      DataSetExceptionAdapter.getDefaultAdapter().deregisterDataSets(new DataSet[] { productDataSet });
    }
  }

  private class NewAction extends AbstractAction {
    NewAction() {
      super(DataModel.getDefault().getCaption("APPEND"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/add.png")));
      }

      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "APPEND"));
    }

    /**
     * The blank row is inserted after the current one. A DataSetException goes to the registered
     * exception listeners when there are any, and is rethrown otherwise.
     */
    public void actionPerformed(ActionEvent e) {
      try {
        productDataSet.insertRow(false);
      } catch (DataSetException error) {
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(productDataSet, table, error));
        } else {
          throw error;
        }
      }
    }
  }

  private class RemoveAction extends AbstractAction {
    RemoveAction() {
      super(DataModel.getDefault().getCaption("DELETE"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/delete.png")));
      }

      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "DELETE"));
    }

    /**
     * Asks for confirmation, then deletes only the current row.
     */
    public void actionPerformed(ActionEvent e) {
      if (JOptionPane.showConfirmDialog(BarcodeGenerateFrame.this, DataModel.getDefault()
          .getSentence("MSG_DELETE_PROMPT"), getTitle(),
          JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
        return;
      }

      productDataSet.deleteRow();

      refreshControls();
    }
  }

  private class ClearAction extends AbstractAction {
    ClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/clear.png")));
      }

      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "CLEAR"));
    }

    /**
     * Shows the same confirmation prompt as single delete, then removes every row in the list.
     */
    public void actionPerformed(ActionEvent e) {
      if (JOptionPane.showConfirmDialog(BarcodeGenerateFrame.this, DataModel.getDefault()
          .getSentence("MSG_DELETE_PROMPT"), getTitle(),
          JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
        return;
      }

      productDataSet.deleteAllRows();

      refreshControls();
    }
  }

  private class GenerateAction extends AbstractAction {
    GenerateAction() {
      super(DataModel.getDefault().getCaption("GENERATE_SINGLE"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/generate.png")));
      }

      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "GENERATE_SINGLE"));
    }

    /**
     * A pending edit is posted first so the row being typed in is included. It then collects a
     * PROD_ID and BARCODE pair for each selected row and runs builderPanel.generate on the worker
     * with that holder. After the run, the hook writes each pair's second element back into the
     * barcode column chosen by BC_FIELD.
     */
    public void actionPerformed(ActionEvent e) {
      if (productDataSet.isEditing()) {
        productDataSet.post();
      }

      if (productDataSet.isEmpty()) {
        return;
      }

      // Selected grid indexes are used directly as row numbers for goToRow; for example, selecting
      // rows 0 and 2 produces two pairs, and an empty selection passes zero pairs.
      final int[] rowIndices = table.getSelectedRows();

      final VariantHolder vhProduct = new VariantHolder();

      vhProduct.value = new Object[rowIndices.length][];

      for (int i = 0 ; i < rowIndices.length; ++i) {
        productDataSet.goToRow(rowIndices[i]);

        ((Object[][]) vhProduct.value)[i] = new Object[] { productDataSet.getBigDecimal("PROD_ID"),
            productDataSet.getString("BARCODE") };
      }

      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          builderPanel.generate(vhProduct);

          return null;
        }
      });

      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          resetWorkerHooks();

          String fieldNameSuffix = "";

          // BC_FIELD maps to a column: "IN" to INNER_BC, "IT" to INTL_BC and "LB" to LBL_BC.
          if (builderPanel.dataSet.getString("BC_FIELD").equals("IN")) {
            fieldNameSuffix = "INNER_BC";
          } else if (builderPanel.dataSet.getString("BC_FIELD").equals("IT")) {
            fieldNameSuffix = "INTL_BC";
          } else if (builderPanel.dataSet.getString("BC_FIELD").equals("LB")) {
            fieldNameSuffix = "LBL_BC";
          }

          // Rows are found again by PROD_ID because the cursor moved while collecting. A pair
          // whose product is no longer in the list is skipped, and with Locate.FIRST only the
          // first row holding a product is updated.
          DataRow keyRow = new DataRow(productDataSet, "PROD_ID");

          for (int i = 0 ; i < ((Object[][]) vhProduct.value).length; ++i) {
            keyRow.setBigDecimal("PROD_ID", (BigDecimal) ((Object[][]) vhProduct.value)[i][0]);

            if (!productDataSet.locate(keyRow, Locate.FIRST)) {
              continue;
            }

            productDataSet.editRow();

            productDataSet.setString(fieldNameSuffix,
                (String) ((Object[][]) vhProduct.value)[i][1]);

            productDataSet.post();
          }

          if (productDataSet.getRowCount() > 0) {
            productDataSet.goToRow(productDataSet.getRow());
          }

          refreshControls();
        }
      });

      wireWorker.start();
    }
  }

  private class GenerateAllAction extends AbstractAction {
    GenerateAllAction() {
      super(DataModel.getDefault().getCaption("GENERATE_ALL"), null);

      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/generateAll.png")));
      }

      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "GENERATE_ALL"));
    }

    /**
     * Selects every row and clicks the generate button, so the whole list goes through
     * GenerateAction's path, including its posting and empty check.
     */
    public void actionPerformed(ActionEvent e) {
      table.selectAll();

      generateButton.doClick();
    }
  }

  /**
   * Runs whenever PROD_CODE changes. An empty code clears every dependent column. Otherwise it
   * uses currentRecord when that record's code matches, or looks the code up on the server; a
   * failed lookup throws with the server's message, which rejects the value. The record's fields
   * are then copied into the row.
   */
  private class DataSetProdCodeColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant value)
        throws Exception {
      String prodCode = value.getString();

      if (prodCode.length() == 0) {
        dataSet.setAssignedNull("PROD_ID");

        dataSet.setAssignedNull("PROD_NAME");

        dataSet.setAssignedNull("COLOR_ID");

        dataSet.setAssignedNull("SPEC_ID");

        dataSet.setAssignedNull("INNER_BC");
        dataSet.setAssignedNull("INTL_BC");
        dataSet.setAssignedNull("LBL_BC");

        dataSet.setAssignedNull("EDITION");
      } else {
        if (currentRecord == null
            || !currentRecord.getField("PROD_CODE").getString().equals(prodCode)) {
          VariantHolder vhProduct = new VariantHolder();

          vhProduct.value = new TransientRecordSet();

          VariantHolder vhError = new VariantHolder();

          ProductHelper.clear();

          if (ProductHelper.getByNumber(prodCode, true,
              BarcodeGenerateFrame.this, vhProduct, vhError)) {
            currentRecord = ((RecordSet) vhProduct.value).getRecord(0);

            // The entered value is replaced with the code as stored on the found record, so the
            // row shows the product's own spelling of the code.
            value.setString(currentRecord.getField("PROD_CODE").getString());
          } else {
            throw new Exception((String) vhError.value);
          }
        }

        dataSet.setBigDecimal("PROD_ID", currentRecord.getField("PROD_ID")
            .getNumber());

        dataSet.setString("PROD_NAME", currentRecord.getField("PROD_NAME")
            .getString());

        dataSet.setBigDecimal("COLOR_ID", currentRecord.getField("COLOR_ID")
            .getNumber());

        dataSet.setBigDecimal("SPEC_ID", currentRecord.getField("SPEC_ID")
            .getNumber());

        dataSet.setString("INNER_BC", currentRecord.getField("INNER_BC")
            .getString());

        dataSet.setString("INTL_BC", currentRecord.getField("INTL_BC")
            .getString());

        dataSet.setString("LBL_BC", currentRecord.getField("LBL_BC")
            .getString());

        dataSet.setString("EDITION", currentRecord.getField("EDITION")
            .getString());

        // Reset so the next typed code is looked up again, unless the dialog or batch loop
        // supplies a record first.
        currentRecord = null;
      }
    }
  }

  private class DataSetProdCodeColumnCustomEditListener implements
      ColumnCustomEditListener {
    /**
     * Opens a single-select product dialog and returns the chosen code as the new cell value, or
     * null when cancelled. The chosen record is cached in currentRecord so the validator does not
     * have to look it up again.
     */
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet rs = null;

      if ((rs = ProductSelectDialog.select(BarcodeGenerateFrame.this, null, false, false)) != null) {
        currentRecord = rs.getRecord(0);

        Variant result = new Variant(Variant.STRING);

        result.setString(currentRecord.getField("PROD_CODE").getString());

        return result;
      }

      return null;
    }

  }

  private class BatchAction extends AbstractAction {
    BatchAction() {
      super(DataModel.getDefault().getCaption("APPEND_LINES"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/batch.png")));
      }

      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "APPEND_LINES"));
    }

    /**
     * Opens a multi-select product dialog and appends each chosen product whose PROD_CODE is not
     * already in the list. currentRecord is set before each code is assigned so the validator can
     * reuse it. For example, choosing A and B when A is already listed adds only B.
     */
    public void actionPerformed(ActionEvent e) {
      RecordSet rs = null;

      if ((rs = ProductSelectDialog.select(BarcodeGenerateFrame.this, null, true, false)) != null) {
        productDataSet.post();

        DataRow keyRow = new DataRow(productDataSet, "PROD_CODE");

        String prodCode = null;

        for (int i = 0 ; i < rs.recordCount(); ++i) {
          currentRecord = rs.getRecord(i);

          prodCode = currentRecord.getField("PROD_CODE").getString();

          keyRow.setString("PROD_CODE", prodCode);

          if (!productDataSet.locate(keyRow, Locate.FIRST)) {
            productDataSet.insertRow(false);

            productDataSet.setString("PROD_CODE", prodCode);

            productDataSet.post();
          }
        }
      }

      // Refreshes even when the dialog was cancelled.
      refreshControls();
    }
  }

  private class ImportAction extends AbstractAction {
    ImportAction() {
      super(DataModel.getDefault().getCaption("IMPORT"), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/import.png")));
      }

      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "IMPORT"));
    }

    public void actionPerformed(ActionEvent e) {
      // Shows the import menu just below the import button.
      importPopupMenu.show(importButton, 0, importButton.getHeight());
    }
  }

  /**
   * Each import action binds one menu item to importDocument with its document type code.
   */
  private class ImportSalesOrderAction extends AbstractAction {
    ImportSalesOrderAction() {
      super(DataModel.getDefault().getCaption("SLO"), null);
    }

    public void actionPerformed(ActionEvent e) {
      importDocument("SLO");
    }
  }

  private class ImportPurchaseOrderAction extends AbstractAction {
    ImportPurchaseOrderAction() {
      super(DataModel.getDefault().getCaption("PUO"), null);
    }

    public void actionPerformed(ActionEvent e) {
      importDocument("PUO");
    }
  }

  private class ImportSalesContractAction extends AbstractAction {
    ImportSalesContractAction() {
      super(DataModel.getDefault().getCaption("SLC"), null);
    }

    public void actionPerformed(ActionEvent e) {
      importDocument("SLC");
    }
  }

  private class ImportPurchaseContractAction extends AbstractAction {
    ImportPurchaseContractAction() {
      super(DataModel.getDefault().getCaption("PUC"), null);
    }

    public void actionPerformed(ActionEvent e) {
      importDocument("PUC");
    }
  }

  private class ImportGoodsReceiptNoteAction extends AbstractAction {
    ImportGoodsReceiptNoteAction() {
      super(DataModel.getDefault().getCaption("GRN"), null);
    }

    public void actionPerformed(ActionEvent e) {
      importDocument("GRN");
    }
  }

}
