/*
 * Runs a Swing internal frame where a user builds a list of products and asks a remote
 * ProductUIDFile service to generate UIDs for them. Rows come from typing a product code, from the
 * product picker, from a multi-select batch dialog, or from the item lines of a chosen sales
 * order, purchase order, contract, goods receipt note or goods delivery note. Every PROD_CODE
 * change passes through a column validator, which resolves the product and fills in its id, name,
 * colour, spec and edition. The currentProduct field lets a record already picked in a dialog
 * reach that validator without a second server lookup. A single VisibleWireWorker is reused for
 * two jobs. On first open it loads colour, spec and edition reference data, a validation parameter
 * and the user's permission, then closes the frame if the load fails or access is denied. On
 * Generate it sends the selected rows' product ids and quantities to the server and writes the
 * returned UIDs back into the grid.
 */
package com.jalratro.crosslink.product.uid.client;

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
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.logistics.delivering.intf.GoodsDeliveryNote;
import com.jalratro.crosslink.logistics.receiving.intf.GoodsReceiptNote;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.product.uid.intf.ProductUIDFile;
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
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.Global;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Closing never disposes the frame directly: every path fires INTERNAL_FRAME_CLOSING, so the
 * listener can interrupt the worker first.
 */
public class ProductUIDGenerateFrame extends FunctionFrame {
  private JPanel centerPanel;

  private JCheckBox archiveCheckBox;

  private JButton generateAllButton;

  private JButton generateButton;

  private JButton clearButton;

  private JButton removeButton;

  private JButton batchButton;

  private JButton newButton;

  private JButton closeButton;

  private JToolBar toolBar;

  /**
   * Pick-list source for the spec lookup columns. It stays empty until applyReferenceData loads it
   * after the first open.
   */
  private StorageDataSet specDataSet;

  /**
   * Pick-list source for the colour code and colour name columns, keyed on COLOR_ID.
   */
  private StorageDataSet colorDataSet;

  /**
   * Pick-list source that maps a row's EDITION value to a description through its CODE and
   * DESCRIPTION columns.
   */
  private StorageDataSet editionDataSet;

  /**
   * Working grid holding the product rows, their quantities and the generated UID lists. All
   * actions and the row-count label read this dataset.
   */
  private StorageDataSet listDataSet;

  private JPanel statusLeftPanel;

  private JLabel rowCountCaption;

  /**
   * Shows listDataSet.getRowCount(); only refreshState updates it.
   */
  private JdbLabel rowCountValue;

  private JPanel statusRightPanel;

  private JdbTable listTable;

  private TableScrollPane tableScrollPane;

  private JPanel southPanel;

  private JPanel listPanel;

  private JButton importButton;

  /**
   * Popup with the six source document types. ImportAction shows it under the import button.
   */
  private JPopupMenu importMenu;

  private JMenuItem salesOrderItem;

  private JMenuItem purchaseOrderItem;

  private JMenuItem salesContractItem;

  private JMenuItem purchaseContractItem;

  private JMenuItem goodsReceiptItem;

  private JMenuItem goodsDeliveryItem;

  private CloseAction closeAction = new CloseAction();

  private NewAction newAction = new NewAction();

  private BatchAction batchAction = new BatchAction();

  private ImportAction importAction = new ImportAction();

  private ImportSalesOrderAction importSalesOrderAction = new ImportSalesOrderAction();

  private ImportPurchaseOrderAction importPurchaseOrderAction = new ImportPurchaseOrderAction();

  private ImportSalesContractAction importSalesContractAction = new ImportSalesContractAction();

  private ImportPurchaseContractAction importPurchaseContractAction = new ImportPurchaseContractAction();

  private ImportGoodsReceiptNoteAction importGoodsReceiptNoteAction = new ImportGoodsReceiptNoteAction();

  private ImportGoodsDeliveryNoteAction importGoodsDeliveryNoteAction = new ImportGoodsDeliveryNoteAction();

  /**
   * Remove, Clear, Generate and Generate All are enabled and disabled together by refreshState,
   * according to whether the grid has content.
   */
  private RemoveAction removeAction = new RemoveAction();

  private ClearAction clearAction = new ClearAction();

  private GenerateAction generateAction = new GenerateAction();

  private GenerateAllAction generateAllAction = new GenerateAllAction();

  /**
   * Written by checkPermission on the worker thread and read by the load hook. Because it defaults
   * to false, the frame closes unless the permission check succeeds.
   */
  private boolean accessGranted = false;

  /**
   * Shared by the initial load and every Generate run. Each run replaces the worker and hook
   * callbacks, so only one job can be configured at a time.
   */
  private VisibleWireWorker worker = new VisibleWireWorker();

  /**
   * Guards the one-time load in internalFrameOpened. Only the load hook clears it.
   */
  private boolean firstOpen = true;

  /**
   * Carries a product record from a selection dialog to the PROD_CODE validator. When the codes
   * match, the validator copies the fields without calling the server, then resets this field to
   * null.
   */
  private Record currentProduct = null;

  /**
   * Read off the EDT in loadReferenceData and applied in applyReferenceData. A value of "V"
   * preselects the archive checkbox, subject to the archive permission.
   */
  private String validationMode = null;

  public ProductUIDGenerateFrame() {
    super();
    // The close button therefore only raises a CLOSING event.
    // ThisInternalFrameListener.internalFrameClosing then interrupts the worker and disposes the
    // frame.
    this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    this.setBounds(0, 0, 550, 450);

    // A failure while building components is only printed. Construction continues, and later code
    // may then meet null fields.
    try {
      this.initComponents();
    } catch (Exception e) {
      e.printStackTrace();
    }

    // pack replaces the 550x450 size with the layout's preferred size, which comes mostly from the
    // scroll pane's 30 by 16 row-height sizing.
    this.pack();
    // The listener is added here because listDataSet only exists once initComponents has run. Each
    // data change re-evaluates the button states and the row count.
    this.listDataSet.addDataChangeListener(new DataChangeAdapter() {
      @Override
      public void dataChanged(DataChangeEvent e) {
        ProductUIDGenerateFrame.this.refreshState();
      }
    });
  }

  /**
   * Called from the load worker, off the EDT, after loadReferenceData. The result of the
   * PRODUCT_UID_GENERATE check is kept in accessGranted for the load hook to act on.
   */
  private void checkPermission() throws Exception {
    VariantHolder errorMsgHolder = new VariantHolder();

    this.accessGranted = SysUserPaHelper.validate(null,
        "PRODUCT_UID_GENERATE",
        Global.UNKNOWN_ID,
        errorMsgHolder
    );
  }

  /**
   * Appends the item lines of one source document. A selector returns the chosen header, docType
   * picks the entity interface, key field and output array shape, and the remote get fills the
   * item RecordSet. Each item's PROD_CODE is then inserted as a new row. Unlike BatchAction, codes
   * already in the grid are not skipped, so importing the same document twice adds its lines
   * twice.
   */
  private void importFromDocument(String docType) {
    // Returns without doing anything while the grid's dataset is not open.
    if (!this.listDataSet.isOpen()) {
      return;
    }

    RecordSet sourceDocHdrRS = null;
    // The selector is limited by an AND condition with a single leaf requiring EFFECTIVE = "T".
    ConditionTree condition = new ConditionTree();

    condition.setRoot(new ConditionJointNode("AND"));

    ConditionLeafNode node = new ConditionLeafNode("EFFECTIVE", 22, "=");

    node.setString("T");
    condition.addChildLast(condition.getRoot(), node);

    try {
      // A null result from the selector leaves the grid unchanged. Only the first record of the
      // returned set is used as the document header.
      if ((sourceDocHdrRS = DocHelper.select(this, docType, condition, false,
          false)) != null) {
        // A new row without a product is cancelled so it does not remain as a blank line. Any
        // other pending edit is posted before items are inserted after it.
        if (this.listDataSet.isEditingNewRow()
            && this.listDataSet.isNull("PROD_ID")) {
          this.listDataSet.cancel();
        } else {
          this.listDataSet.post();
        }

        java.lang.Class docEntityClass = null;
        Object[] docKey = null;
        VariantHolder paramsHolder = new VariantHolder();

        paramsHolder.value = null;

        VariantHolder errorMsgHolder = new VariantHolder();
        // Each branch below sets this to 1, the slot where the entity's get places the item lines.
        int docItemIndex = -1;

        // Each branch builds the key from UNIT_ID plus that document's number field, and sizes the
        // output array the entity expects. Contracts and notes use four slots and orders use
        // three. GRN and GDN both read STB_NUM.
        if (docType.equals("SLC")) {
          docEntityClass = SalesContract.class;
          docKey = new Object[] {
              sourceDocHdrRS.getRecord(0).getField("UNIT_ID").getNumber(),
              sourceDocHdrRS.getRecord(0).getField("SLC_NUM").getString() };
          paramsHolder.value = new RecordSet[] { null, new RecordSet(), null,
              null };
          docItemIndex = 1;
        } else if (docType.equals("SLO")) {
          docEntityClass = SalesOrder.class;
          docKey = new Object[] {
              sourceDocHdrRS.getRecord(0).getField("UNIT_ID").getNumber(),
              sourceDocHdrRS.getRecord(0).getField("SLO_NUM").getString() };
          paramsHolder.value = new RecordSet[] { null, new RecordSet(), null };
          docItemIndex = 1;
        } else if (docType.equals("PUC")) {
          docEntityClass = PurchaseContract.class;
          docKey = new Object[] {
              sourceDocHdrRS.getRecord(0).getField("UNIT_ID").getNumber(),
              sourceDocHdrRS.getRecord(0).getField("PUC_NUM").getString() };
          paramsHolder.value = new RecordSet[] { null, new RecordSet(), null,
              null };
          docItemIndex = 1;
        } else if (docType.equals("PUO")) {
          docEntityClass = PurchaseOrder.class;
          docKey = new Object[] {
              sourceDocHdrRS.getRecord(0).getField("UNIT_ID").getNumber(),
              sourceDocHdrRS.getRecord(0).getField("PUO_NUM").getString() };
          paramsHolder.value = new RecordSet[] { null, new RecordSet(), null };
          docItemIndex = 1;
        } else if (docType.equals("GRN")) {
          docEntityClass = GoodsReceiptNote.class;
          docKey = new Object[] {
              sourceDocHdrRS.getRecord(0).getField("UNIT_ID").getNumber(),
              sourceDocHdrRS.getRecord(0).getField("STB_NUM").getString() };
          paramsHolder.value = new RecordSet[] { null, new RecordSet(), null,
              null };
          docItemIndex = 1;
        } else if (docType.equals("GDN")) {
          docEntityClass = GoodsDeliveryNote.class;
          docKey = new Object[] {
              sourceDocHdrRS.getRecord(0).getField("UNIT_ID").getNumber(),
              sourceDocHdrRS.getRecord(0).getField("STB_NUM").getString() };
          paramsHolder.value = new RecordSet[] { null, new RecordSet(), null,
              null };
          docItemIndex = 1;
        }

        // The stub is created per import from the default consumer's session, so the call runs on
        // the EDT while the dialog-driven import waits.
        EntityWaiter waiter = (EntityWaiter) new RMIProxy(Consumer
            .getDefaultConsumer().getSession()).newStub(docEntityClass);

        // When get returns false, no rows are inserted.
        if (waiter.get(docKey, paramsHolder, errorMsgHolder)) {
          RecordSet docItemRS = ((RecordSet[]) paramsHolder.value)[docItemIndex];

          for (int i = 0; i < docItemRS.recordCount(); i++) {
            Record docItemRec = docItemRS.getRecord(i);

            // Setting PROD_CODE fires the column validator. Since currentProduct will not match,
            // the validator looks each code up by number and fills the product's id, name, colour,
            // spec and edition.
            this.listDataSet.insertRow(false);

            this.listDataSet.setString("PROD_CODE", docItemRec.getField(
                "PROD_CODE").getString());

            this.listDataSet.post();
          }
        }
      }
    } catch (Exception e) {
      // Any failure, including a validator rejecting an unknown code, is rethrown carrying only
      // the message. Rows posted before the failure remain in the grid.
      throw new RuntimeException(e.getMessage());
    }
  }

  /**
   * Runs on the worker thread. The three record sets are packed in the fixed order colour, spec,
   * edition, because applyReferenceData reads them back by index 0, 1 and 2.
   */
  private Object loadReferenceData() throws Exception {
    Object obj = new RecordSet[] { ColorHelper.getRecordSet(),
        SpecHelper.getRecordSet(),
        SysCodeHelper.getRecordSet("EDITION") };
    
    this.validationMode = SysParameterHelper.getValue("PRODUCT_UID_VALIDATION_MODE");

    return obj;
  }

  /**
   * Runs in the load hook. Filling the three lookup datasets lets the colour, spec and edition
   * name columns display values for their ids.
   */
  private void applyReferenceData(Object obj) throws Exception {
    DataSetHelper.loadFromRecordSet(this.colorDataSet, ((RecordSet[]) obj)[0]);
    DataSetHelper.loadFromRecordSet(this.specDataSet, ((RecordSet[]) obj)[1]);
    DataSetHelper.loadFromRecordSet(this.editionDataSet, ((RecordSet[]) obj)[2]);
    
    // The null check covers an unset parameter, which leaves the checkbox in its default unchecked
    // state.
    if (validationMode != null && validationMode.equals("V")) {
      archiveCheckBox.setSelected(true);
    }
    
    VariantHolder errorMsgHolder = new VariantHolder();
    
    //-- 检查当前用户是否允许归档生成的UID
    if (!SysUserPaHelper.validate(null,
        "PRODUCT_UID_FILE_ADD",
        Global.UNKNOWN_ID,
        errorMsgHolder
    )) {
      // The permission overrides the parameter. For example, with mode "V" and no
      // PRODUCT_UID_FILE_ADD right, the checkbox ends up unchecked and disabled.
      archiveCheckBox.setSelected(false);
      archiveCheckBox.setEnabled(false);
    }

    this.refreshState();
  }

  /**
   * Called once the load job finishes or fails. Without it, the load's corrector and resumer,
   * which close the frame, would still be set when GenerateAction reuses the worker and replaces
   * only the worker and hook.
   */
  private void resetWorker() {
    this.worker.setHook(null);
    this.worker.setCorrector(null);
    this.worker.setResumer(null);
  }

  private void refreshState() {
    // Change events raised off the EDT are ignored so that Swing components are touched only on
    // the EDT. The displayed state then catches up on the next call made from the EDT.
    if (!SwingUtilities.isEventDispatchThread()) {
      return;
    }

    // A new row still being edited counts as content. For example, pressing New on an empty grid
    // already enables Remove, Clear and both Generate actions.
    boolean mainIsNotEmpty = !this.listDataSet.isEmpty()
        || this.listDataSet.isEditingNewRow();

    this.removeAction.setEnabled(mainIsNotEmpty);
    this.clearAction.setEnabled(mainIsNotEmpty);
    this.generateAction.setEnabled(mainIsNotEmpty);
    this.generateAllAction.setEnabled(mainIsNotEmpty);

    this.rowCountValue.setText(Integer.toString(this.listDataSet.getRowCount()));
  }

  /**
   * Builds thirteen columns, in this order: hidden key columns that the validator fills, read-only
   * display columns resolved from those keys through pick lists over the reference datasets, the
   * UID list, and QTY. It then assembles the toolbar, the import popup, the table and the status
   * bar.
   */
  private void initComponents() throws Exception {
    this.specDataSet = new StorageDataSet();
    this.colorDataSet = new StorageDataSet();
    this.editionDataSet = new StorageDataSet();
    this.listDataSet = new StorageDataSet();
    final com.borland.dx.dataset.Column prodIdColumn = new com.borland.dx.dataset.Column();

    prodIdColumn.setVisible(0);
    prodIdColumn.setModel("PRODUCT.PROD_ID");

    final com.borland.dx.dataset.Column prodCodeColumn = new com.borland.dx.dataset.Column();

    // Custom editing routes the cell's editor to the product selection dialog. The change listener
    // validates every new code, whether typed or picked.
    prodCodeColumn.setCustomEditable(true);
    prodCodeColumn
        .addColumnCustomEditListener(new ProductUIDGenerateFrame.DataSetProdCodeColumnCustomEditListener());
    prodCodeColumn
        .addColumnChangeListener(new ProductUIDGenerateFrame.DataSetProdCodeColumnChangeListener());
    prodCodeColumn.setModel("PRODUCT.PROD_CODE");

    final com.borland.dx.dataset.Column prodNameColumn = new com.borland.dx.dataset.Column();

    // Filled by the PROD_CODE validator from the resolved product, so the user cannot edit it.
    prodNameColumn.setEditable(false);
    prodNameColumn.setModel("PROD_CLS.PROD_NAME");

    final com.borland.dx.dataset.Column colorIdColumn = new com.borland.dx.dataset.Column();

    colorIdColumn.setVisible(0);
    colorIdColumn.setModel("PRODUCT.COLOR_ID");

    final com.borland.dx.dataset.Column colorCodeColumn = new com.borland.dx.dataset.Column();

    colorCodeColumn.setEditable(false);
    colorCodeColumn.setVisible(0);
    // Looks up the row's COLOR_ID in colorDataSet and shows COLOR_CODE. It stays blank until the
    // reference data has been applied.
    colorCodeColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
        this.colorDataSet, new String[] { "COLOR_ID" },
        new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" },
        "COLOR_CODE", true));
    colorCodeColumn.setModel("COLOR.COLOR_CODE");

    final com.borland.dx.dataset.Column colorNameColumn = new com.borland.dx.dataset.Column();

    colorNameColumn.setEditable(false);
    colorNameColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
        this.colorDataSet, new String[] { "COLOR_ID" },
        new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" },
        "COLOR_NAME", true));
    colorNameColumn.setModel("COLOR.COLOR_NAME");

    final com.borland.dx.dataset.Column specIdColumn = new com.borland.dx.dataset.Column();

    specIdColumn.setVisible(0);
    specIdColumn.setModel("SPEC.SPEC_ID");

    final com.borland.dx.dataset.Column specNumColumn = new com.borland.dx.dataset.Column();

    specNumColumn.setEditable(false);
    specNumColumn.setVisible(0);
    specNumColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
        this.specDataSet, new String[] { "SPEC_ID" },
        new String[] { "SPEC_NUM" }, new String[] { "SPEC_ID" }, "SPEC_NUM",
        true));
    specNumColumn.setModel("SPEC.SPEC_NUM");

    final com.borland.dx.dataset.Column specNameColumn = new com.borland.dx.dataset.Column();

    specNameColumn.setEditable(false);
    // The spec name column uses a SPEC_NAME lookup keyed on SPEC_ID, like specNumColumn.
    specNameColumn.setPickList(new com.borland.dx.dataset.PickListDescriptor(
        this.specDataSet, new String[] { "SPEC_ID" },
        new String[] { "SPEC_NAME" }, new String[] { "SPEC_ID" }, "SPEC_NAME",
        true));
    specNameColumn.setModel("SPEC.SPEC_NAME");

    final com.borland.dx.dataset.Column editionColumn = new com.borland.dx.dataset.Column();

    editionColumn.setModel("PRODUCT.EDITION");
    editionColumn.setVisible(0);

    final com.borland.dx.dataset.Column editionDescColumn = new com.borland.dx.dataset.Column();

    editionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
    editionDescColumn.setEditable(false);
    // The pick list matches the row's EDITION to the CODE column of the edition codes and displays
    // DESCRIPTION.
    editionDescColumn
        .setPickList(new com.borland.dx.dataset.PickListDescriptor(
            this.editionDataSet, new String[] { "CODE" },
            new String[] { "DESCRIPTION" }, new String[] { "EDITION" },
            "DESCRIPTION", true));

    // This is the only column with no model binding, so its type, name and caption are set
    // directly. The caption fills the LIST_OF template with the UID caption. The generate hook
    // writes the joined UIDs here.
    final com.borland.dx.dataset.Column uidListColumn = new com.borland.dx.dataset.Column();

    uidListColumn.setDataType(com.borland.dx.dataset.Variant.STRING);
    uidListColumn.setColumnName("PROD_UID_LIST");
    uidListColumn.setWidth(20);
    uidListColumn.setEditable(false);
    uidListColumn.setCaption(MessageFormat.format(DataModel.getDefault()
        .getCaption("LIST_OF"), DataModel.getDefault().getCaption(
        "PROD_UID_FILE.PROD_UID"), null));

    final com.borland.dx.dataset.Column qtyColumn = new com.borland.dx.dataset.Column();

    // QTY supplies the number of UIDs requested per row. GenerateAction truncates it to an int and
    // resets it to zero after a successful run.
    qtyColumn.setModel("PROD_UID_CNFL.QTY");
    this.listDataSet.setColumns(new com.borland.dx.dataset.Column[] {
        prodIdColumn, prodCodeColumn, prodNameColumn, colorIdColumn,
        colorCodeColumn, colorNameColumn, specIdColumn, specNumColumn,
        specNameColumn, editionColumn, editionDescColumn, uidListColumn,
        qtyColumn });
    this.setTitle(MessageFormat.format(DataModel.getDefault()
        .getCaption("GENERATOR_OF"), DataModel.getDefault().getCaption("UID")));
    // The listener runs the one-time load on first open and handles the shutdown order on close.
    this.addInternalFrameListener(new ThisInternalFrameListener());
    this.setClosable(true);
    this.setResizable(true);
    this.setMaximizable(true);
    this.setIconifiable(true);
    this.toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
    this.getContentPane().add(this.toolBar, BorderLayout.NORTH);
    this.closeButton = new JButton();
    this.closeButton.setAction(this.closeAction);
    // Each button takes its icon, tooltip and handler from its action. Clearing the text leaves
    // only the icon on the toolbar.
    this.closeButton.setText("");
    this.toolBar.add(this.closeButton);
    this.toolBar.addSeparator();
    this.newButton = new JButton();
    this.newButton.setAction(this.newAction);
    this.newButton.setText("");
    this.toolBar.add(this.newButton);
    this.batchButton = new JButton();
    this.batchButton.setAction(this.batchAction);
    this.batchButton.setText("");
    this.toolBar.add(this.batchButton);
    this.importButton = new JButton();
    this.importButton.setAction(this.importAction);
    this.importButton.setText("");
    this.toolBar.add(this.importButton);
    this.importMenu = new JPopupMenu();
    this.bindPopupMenu(this.importButton, this.importMenu);
    this.salesOrderItem = new JMenuItem();
    // setAction afterwards resets the item text from the action's name, which uses the same
    // caption key.
    this.salesOrderItem.setText(DataModel.getDefault().getCaption("SLO"));
    this.salesOrderItem.setAction(this.importSalesOrderAction);
    this.importMenu.add(this.salesOrderItem);
    this.purchaseOrderItem = new JMenuItem();
    this.purchaseOrderItem.setText(DataModel.getDefault().getCaption("PUO"));
    this.purchaseOrderItem.setAction(this.importPurchaseOrderAction);
    this.importMenu.add(this.purchaseOrderItem);
    this.importMenu.addSeparator();
    this.salesContractItem = new JMenuItem();
    this.salesContractItem.setText(DataModel.getDefault().getCaption("SLC"));
    this.salesContractItem.setAction(this.importSalesContractAction);
    this.importMenu.add(this.salesContractItem);
    this.purchaseContractItem = new JMenuItem();
    this.purchaseContractItem.setText(DataModel.getDefault().getCaption("PUC"));
    this.purchaseContractItem.setAction(this.importPurchaseContractAction);
    this.importMenu.add(this.purchaseContractItem);
    this.importMenu.addSeparator();
    this.goodsReceiptItem = new JMenuItem();
    this.goodsReceiptItem.setText(DataModel.getDefault().getCaption("GRN"));
    this.goodsReceiptItem.setAction(this.importGoodsReceiptNoteAction);
    this.importMenu.add(this.goodsReceiptItem);
    this.goodsDeliveryItem = new JMenuItem();
    this.goodsDeliveryItem.setText(DataModel.getDefault().getCaption("GDN"));
    this.goodsDeliveryItem.setAction(this.importGoodsDeliveryNoteAction);
    this.importMenu.add(this.goodsDeliveryItem);
    this.toolBar.addSeparator();
    this.removeButton = new JButton();
    this.removeButton.setAction(this.removeAction);
    this.removeButton.setText("");
    this.toolBar.add(this.removeButton);
    this.clearButton = new JButton();
    this.clearButton.setAction(this.clearAction);
    this.clearButton.setText("");
    this.toolBar.add(this.clearButton);
    this.toolBar.addSeparator();
    this.generateButton = new JButton();
    this.generateButton.setAction(this.generateAction);
    this.generateButton.setText("");
    this.toolBar.add(this.generateButton);
    this.generateAllButton = new JButton();
    this.generateAllButton.setAction(this.generateAllAction);
    this.generateAllButton.setText("");
    this.toolBar.add(this.generateAllButton);
    this.toolBar.addSeparator();
    // GenerateAction reads this checkbox only at click time. applyReferenceData may preselect or
    // disable it after loading.
    this.archiveCheckBox = new JCheckBox();
    this.archiveCheckBox.setText(DataModel.getDefault().getCaption("ARCHIVE"));
    this.toolBar.add(this.archiveCheckBox);
    this.centerPanel = new JPanel();
    this.centerPanel.setLayout(new BorderLayout());
    this.getContentPane().add(this.centerPanel);
    this.listPanel = new JPanel();
    this.centerPanel.add(this.listPanel);
    this.listPanel.setLayout(new BorderLayout());
    this.listPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
        .getCaption("LIST"), TitledBorder.DEFAULT_JUSTIFICATION,
        TitledBorder.DEFAULT_POSITION, null, null));
    this.tableScrollPane = new TableScrollPane();
    this.listPanel.add(this.tableScrollPane);
    this.listTable = new JdbTable();
    this.listTable.setName("listTable");
    this.listTable.setDataSet(this.listDataSet);
    // The preferred size is derived from the row height. For example, a 16-pixel row height gives
    // 480 by 256 pixels.
    this.tableScrollPane.setPreferredSize(new Dimension(this.listTable
        .getRowHeight() * 30, this.listTable.getRowHeight() * 16));
    this.tableScrollPane.setViewportView(this.listTable);
    this.southPanel = new JPanel();
    this.getContentPane().add(this.southPanel, BorderLayout.SOUTH);
    this.southPanel.setLayout(new BorderLayout());
    // The worker receives this panel in attachDesktop on first open.
    this.statusLeftPanel = new JPanel();
    this.statusLeftPanel.setLayout(new BorderLayout());
    this.southPanel.add(this.statusLeftPanel);
    this.statusRightPanel = new JPanel();

    final java.awt.GridBagLayout gridBagLayout = new java.awt.GridBagLayout();

    // One row and two columns hold the row-count caption and its value label side by side.
    gridBagLayout.rowHeights = new int[1];
    gridBagLayout.columnWidths = new int[2];
    this.statusRightPanel.setLayout(gridBagLayout);
    this.southPanel.add(this.statusRightPanel, BorderLayout.LINE_END);
    this.rowCountCaption = new JLabel();
    this.rowCountCaption.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
    this.statusRightPanel.add(this.rowCountCaption, new GridBagConstraints(0,
        0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(5, 5, 5, 0), 0, 0));
    this.rowCountValue = new JdbLabel();
    this.rowCountValue.setText("0");
    this.statusRightPanel.add(this.rowCountValue, new GridBagConstraints(1, 0,
        1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(5, 0, 5, 5), 0, 0));
  }

  private void bindPopupMenu(JButton button, JPopupMenu popupMenu) {
  }

  /**
   * Appends every product chosen in a multi-select product dialog, but skips any code already
   * present in the grid.
   */
  private class BatchAction extends AbstractAction {
    BatchAction() {
      super(DataModel.getDefault().getCaption("APPEND_LINES"), null);

      if (!Beans.isDesignTime()) {
        this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
            .getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/batch.png")));
      }

      this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("APPEND_LINES"));
    }

    public void actionPerformed(ActionEvent e) {
      RecordSet selectedRS = null;

      if ((selectedRS = ProductSelectDialog.select(
          ProductUIDGenerateFrame.this, null, true, false)) != null) {
        // Any pending edit is posted first so that the locate below searches settled rows.
        ProductUIDGenerateFrame.this.listDataSet.post();

        // A one-column key row is reused for each lookup, so duplicates are matched on PROD_CODE
        // alone.
        DataRow row = new DataRow(ProductUIDGenerateFrame.this.listDataSet,
            "PROD_CODE");
        String productCode;

        for (int i = 0; i < selectedRS.recordCount(); i++) {
          // The selected record is stored before the insert so the validator, seeing a matching
          // code, copies its fields without a server lookup. For example, picking P1 and P2 when
          // P1 is already listed inserts only P2.
          ProductUIDGenerateFrame.this.currentProduct = selectedRS.getRecord(i);
          productCode = ProductUIDGenerateFrame.this.currentProduct.getField(
              "PROD_CODE").getString();

          row.setString("PROD_CODE", productCode);

          if (!ProductUIDGenerateFrame.this.listDataSet.locate(row, Locate.FIRST)) {
            ProductUIDGenerateFrame.this.listDataSet.insertRow(false);

            ProductUIDGenerateFrame.this.listDataSet.setString("PROD_CODE",
                productCode);

            ProductUIDGenerateFrame.this.listDataSet.post();
          }
        }
      }

      ProductUIDGenerateFrame.this.refreshState();
    }
  }

  /**
   * Deletes every grid row after a yes/no confirmation. Any other answer leaves the grid
   * unchanged.
   */
  private class ClearAction extends AbstractAction {
    ClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR"), null);

      if (!Beans.isDesignTime()) {
        this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
            .getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/clear.png")));
      }

      this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("CLEAR"));
    }

    public void actionPerformed(ActionEvent e) {
      if (JOptionPane.showConfirmDialog(ProductUIDGenerateFrame.this, DataModel
          .getDefault().getSentence("MSG_DELETE_PROMPT"),
          ProductUIDGenerateFrame.this.getTitle(), JOptionPane.YES_NO_OPTION,
          JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
        return;
      }

      ProductUIDGenerateFrame.this.listDataSet.deleteAllRows();
      ProductUIDGenerateFrame.this.refreshState();
    }
  }

  private class CloseAction extends AbstractAction {
    CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);

      if (!Beans.isDesignTime()) {
        this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
            .getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/close.png")));
      }

      this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("CLOSE"));
    }

    /**
     * Raising the CLOSING event rather than disposing here makes the listener interrupt the worker
     * before disposal.
     */
    public void actionPerformed(ActionEvent e) {
      ProductUIDGenerateFrame.this
          .fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
    }
  }

  /**
   * DataExpress calls validate before accepting a new PROD_CODE value, and an exception thrown
   * here rejects it. An empty code clears the dependent keys. Any other code is resolved either
   * from currentProduct or by a server lookup, then copied into the row.
   */
  private class DataSetProdCodeColumnChangeListener extends
      ColumnChangeAdapter {
    @Override
    public void validate(DataSet dataSet, Column column, Variant currentValue)
        throws Exception {
      String newProdCode = currentValue.getString();

      // An empty code leaves the row without a product, so GenerateAction would send a null
      // PROD_ID for it.
      if (newProdCode.length() == 0) {
        dataSet.setAssignedNull("PROD_ID");
        dataSet.setAssignedNull("PROD_NAME");
        dataSet.setAssignedNull("COLOR_ID");
        dataSet.setAssignedNull("SPEC_ID");
        dataSet.setAssignedNull("EDITION");
      } else {
        // The server is called only when no record was handed over or the handed-over code differs
        // from the new value.
        if ((ProductUIDGenerateFrame.this.currentProduct == null)
            || !ProductUIDGenerateFrame.this.currentProduct
                .getField("PROD_CODE").getString().equals(newProdCode)) {
          VariantHolder recordSetHolder = new VariantHolder();

          recordSetHolder.value = new TransientRecordSet();

          VariantHolder errorMsgHolder = new VariantHolder();

          ProductHelper.clear();

          if (ProductHelper.getByNumber(newProdCode, true,
              ProductUIDGenerateFrame.this, recordSetHolder, errorMsgHolder)) {
            ProductUIDGenerateFrame.this.currentProduct = ((RecordSet) recordSetHolder.value)
                .getRecord(0);
            // The stored code becomes the code from the found record rather than the text as
            // typed.
            currentValue.setString(ProductUIDGenerateFrame.this.currentProduct
                .getField("PROD_CODE").getString());
          } else {
            // A failed lookup rejects the new code with the server's message, and the row keeps
            // its previous values.
            throw new Exception((String) errorMsgHolder.value);
          }
        }

        // Only keys and the name are copied. The colour, spec and edition text then comes from the
        // pick lists over these ids.
        dataSet.setBigDecimal("PROD_ID",
            ProductUIDGenerateFrame.this.currentProduct.getField("PROD_ID")
                .getNumber());
        dataSet.setString("PROD_NAME",
            ProductUIDGenerateFrame.this.currentProduct.getField("PROD_NAME")
                .getString());
        dataSet.setBigDecimal("COLOR_ID",
            ProductUIDGenerateFrame.this.currentProduct.getField("COLOR_ID")
                .getNumber());
        dataSet.setBigDecimal("SPEC_ID",
            ProductUIDGenerateFrame.this.currentProduct.getField("SPEC_ID")
                .getNumber());
        dataSet.setString("EDITION",
            ProductUIDGenerateFrame.this.currentProduct.getField("EDITION")
                .getString());
        // Cleared so that a later typed code cannot reuse a stale dialog selection.
        ProductUIDGenerateFrame.this.currentProduct = null;
      }
    }
  }

  private class DataSetProdCodeColumnCustomEditListener implements
      ColumnCustomEditListener {
    /**
     * Opens a single-selection product dialog and returns its code as a string Variant, or null
     * when the dialog returns nothing. The record is kept in currentProduct so the validator can
     * skip the lookup.
     */
    public Variant customEdit(DataSet dataSet, Column column) {
      Variant v = null;
      RecordSet selectedRS = null;

      if ((selectedRS = ProductSelectDialog.select(
          ProductUIDGenerateFrame.this, null, false, false)) != null) {
        ProductUIDGenerateFrame.this.currentProduct = selectedRS.getRecord(0);
        v = new Variant(Variant.STRING);
        v.setString(ProductUIDGenerateFrame.this.currentProduct.getField(
            "PROD_CODE").getString());
      }

      return v;
    }
  }

  private class GenerateAction extends AbstractAction {
    GenerateAction() {
      super(DataModel.getDefault().getCaption("GENERATE_SINGLE"), null);

      if (!Beans.isDesignTime()) {
        this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
            .getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/generate.png")));
      }

      this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("GENERATE_SINGLE"));
    }

    public void actionPerformed(ActionEvent e) {
      // A pending edit is posted so that a just-typed product or quantity is part of the request.
      if (ProductUIDGenerateFrame.this.listDataSet.isEditing()) {
        ProductUIDGenerateFrame.this.listDataSet.post();
      }

      if (ProductUIDGenerateFrame.this.listDataSet.isEmpty()) {
        return;
      }

      // The table's selected rows are mapped to dataset rows with goToRow. For example, selecting
      // rows 0 and 2 with QTY 3 and 1 sends both rows' ids with quantities [3, 1].
      final int[] selectedRows = ProductUIDGenerateFrame.this.listTable
          .getSelectedRows();
      final BigDecimal[] productIds = new BigDecimal[selectedRows.length];
      final int[] quantities = new int[selectedRows.length];
      int index = 0;

      for (int r : selectedRows) {
        ProductUIDGenerateFrame.this.listDataSet.goToRow(r);
        productIds[index] = ProductUIDGenerateFrame.this.listDataSet
            .getBigDecimal("PROD_ID");
        // intValue truncates any fraction, so a QTY of 2.7 requests 2 UIDs.
        quantities[index] = ProductUIDGenerateFrame.this.listDataSet.getBigDecimal(
            "QTY").intValue();
        index++;
      }

      // The checkbox is read here on the EDT, before the background job starts.
      final boolean archive = ProductUIDGenerateFrame.this.archiveCheckBox
          .isSelected();

      ProductUIDGenerateFrame.this.worker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          VariantHolder errorMsgHolder = new VariantHolder();
          VariantHolder uidsHolder = new VariantHolder();

          // The holder is preallocated with one slot per product. The service fills each slot with
          // that product's UIDs.
          uidsHolder.value = new String[productIds.length][];

          if (!new RMIProxy(Consumer.getDefaultConsumer()
              .getSession()).newStub(ProductUIDFile.class).generate(
              productIds, quantities, archive, uidsHolder, errorMsgHolder)) {
            // A false return becomes an exception carrying the server's message, so the hook does
            // not run.
            throw new Exception((String) errorMsgHolder.value);
          }

          return uidsHolder.value;
        }
      });

      ProductUIDGenerateFrame.this.worker.setHook(new WireWorker.Hook() {
        public void hook(Object results) {
          String[][] uids = (String[][]) results;
          int i = 0;

          // Results are matched to rows by the selected row index at position i, so each row gets
          // its own result. For example, UIDs A and B become the text "A;B;", with a trailing
          // separator.
          for (String[] s : uids) {
            String uidList = "";

            for (String u : s) {
              uidList += u + ';';
            }

            // A row that no longer exists at that index is skipped, and the counter still
            // advances.
            if (ProductUIDGenerateFrame.this.listDataSet.goToRow(selectedRows[i])) {
              ProductUIDGenerateFrame.this.listDataSet.editRow();
              ProductUIDGenerateFrame.this.listDataSet.setString(
                  "PROD_UID_LIST", uidList);
              // Setting QTY to zero means a repeated Generate on the same row requests no further
              // UIDs unless the user enters a new quantity.
              ProductUIDGenerateFrame.this.listDataSet.setBigDecimal("QTY",
                  BigDecimal.ZERO);
              ProductUIDGenerateFrame.this.listDataSet.post();
            }

            i++;
          }

          if (ProductUIDGenerateFrame.this.listDataSet.getRowCount() > 0) {
            ProductUIDGenerateFrame.this.listDataSet
                .goToRow(ProductUIDGenerateFrame.this.listDataSet.getRow());
          }

          ProductUIDGenerateFrame.this.refreshState();
        }
      });

      ProductUIDGenerateFrame.this.worker.start();
    }
  }

  private class GenerateAllAction extends AbstractAction {
    GenerateAllAction() {
      super(DataModel.getDefault().getCaption("GENERATE_ALL"), null);

      if (!Beans.isDesignTime()) {
        this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
            .getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/generateAll.png")));
      }

      this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("GENERATE_ALL"));
    }

    public void actionPerformed(ActionEvent e) {
      // Selecting every row and clicking the Generate button reuses GenerateAction's path,
      // including its empty-grid check.
      ProductUIDGenerateFrame.this.listTable.selectAll();
      ProductUIDGenerateFrame.this.generateButton.doClick();
    }
  }

  private class ImportAction extends AbstractAction {
    ImportAction() {
      super(DataModel.getDefault().getCaption("IMPORT"), null);

      if (!Beans.isDesignTime()) {
        this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
            .getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/import.png")));
      }

      this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("IMPORT"));
    }

    /**
     * The popup opens at the button's left edge, just below it, at a y offset equal to the
     * button's height.
     */
    public void actionPerformed(ActionEvent e) {
      ProductUIDGenerateFrame.this.importMenu.show(
          ProductUIDGenerateFrame.this.importButton, 0,
          ProductUIDGenerateFrame.this.importButton.getHeight());
    }
  }

  /**
   * The six import actions differ only in the code they pass. Each code must match a branch in
   * importFromDocument, which picks the entity class and number field from it.
   */
  private class ImportGoodsDeliveryNoteAction extends AbstractAction {
    ImportGoodsDeliveryNoteAction() {
      super(DataModel.getDefault().getCaption("GDN"), null);
    }

    public void actionPerformed(ActionEvent e) {
      ProductUIDGenerateFrame.this.importFromDocument("GDN");
    }
  }

  /**
   * GRN and GDN both key their documents on STB_NUM, but resolve through different entity
   * interfaces.
   */
  private class ImportGoodsReceiptNoteAction extends AbstractAction {
    ImportGoodsReceiptNoteAction() {
      super(DataModel.getDefault().getCaption("GRN"), null);
    }

    public void actionPerformed(ActionEvent e) {
      ProductUIDGenerateFrame.this.importFromDocument("GRN");
    }
  }

  private class ImportPurchaseContractAction extends AbstractAction {
    ImportPurchaseContractAction() {
      super(DataModel.getDefault().getCaption("PUC"), null);
    }

    public void actionPerformed(ActionEvent e) {
      ProductUIDGenerateFrame.this.importFromDocument("PUC");
    }
  }

  private class ImportPurchaseOrderAction extends AbstractAction {
    ImportPurchaseOrderAction() {
      super(DataModel.getDefault().getCaption("PUO"), null);
    }

    public void actionPerformed(ActionEvent e) {
      ProductUIDGenerateFrame.this.importFromDocument("PUO");
    }
  }

  private class ImportSalesContractAction extends AbstractAction {
    ImportSalesContractAction() {
      super(DataModel.getDefault().getCaption("SLC"), null);
    }

    public void actionPerformed(ActionEvent e) {
      ProductUIDGenerateFrame.this.importFromDocument("SLC");
    }
  }

  private class ImportSalesOrderAction extends AbstractAction {
    ImportSalesOrderAction() {
      super(DataModel.getDefault().getCaption("SLO"), null);
    }

    public void actionPerformed(ActionEvent e) {
      ProductUIDGenerateFrame.this.importFromDocument("SLO");
    }
  }

  private class NewAction extends AbstractAction {
    NewAction() {
      super(DataModel.getDefault().getCaption("APPEND"), null);

      if (!Beans.isDesignTime()) {
        this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
            .getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/add.png")));
      }

      this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("APPEND"));
    }

    public void actionPerformed(ActionEvent e) {
      try {
        // Starts a blank row. PROD_CODE is then entered through typing or the custom editor, both
        // of which pass through the validator.
        ProductUIDGenerateFrame.this.listDataSet.insertRow(false);
      } catch (DataSetException ex) {
        // Insert failures go to the globally registered DataSetException listeners, with the table
        // as the component. They are rethrown only when no listeners exist.
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(
              new ExceptionEvent(ProductUIDGenerateFrame.this.listDataSet,
                  ProductUIDGenerateFrame.this.listTable, ex));
        } else {
          throw ex;
        }
      }
    }
  }

  private class RemoveAction extends AbstractAction {
    RemoveAction() {
      super(DataModel.getDefault().getCaption("DELETE"), null);

      if (!Beans.isDesignTime()) {
        this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
            .getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/delete.png")));
      }

      this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("DELETE"));
    }

    /**
     * After confirmation, deletes the dataset's current row only, even when several table rows are
     * selected.
     */
    public void actionPerformed(ActionEvent e) {
      if (JOptionPane.showConfirmDialog(ProductUIDGenerateFrame.this, DataModel
          .getDefault().getSentence("MSG_DELETE_PROMPT"),
          ProductUIDGenerateFrame.this.getTitle(), JOptionPane.YES_NO_OPTION,
          JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
        return;
      }

      ProductUIDGenerateFrame.this.listDataSet.deleteRow();
      ProductUIDGenerateFrame.this.refreshState();
    }
  }

  private class ThisInternalFrameListener extends InternalFrameAdapter {
    @Override
    public void internalFrameOpened(InternalFrameEvent e) {
      // Reopening after a successful load does not repeat it, because the load hook clears
      // firstOpen.
      if (!ProductUIDGenerateFrame.this.firstOpen) {
        return;
      }

      ProductUIDGenerateFrame.this.worker.attachDesktop(
          ProductUIDGenerateFrame.this.getTitle(), 3,
          ProductUIDGenerateFrame.this.statusLeftPanel, new Component[] {
              ProductUIDGenerateFrame.this.toolBar,
              ProductUIDGenerateFrame.this.centerPanel,
              ProductUIDGenerateFrame.this.southPanel });
      // Registers the grid with the shared exception adapter for this frame. internalFrameClosed
      // pairs it with deregisterDataSets.
      DataSetExceptionAdapter.getDefaultAdapter().registerDataSets(
          new DataSet[] { ProductUIDGenerateFrame.this.listDataSet },
          ProductUIDGenerateFrame.this);
      ProductUIDGenerateFrame.this.worker
          .setWorker(new WireWorker.Worker() {
            public Object work() throws Throwable {
              // Reference data is fetched before the permission check, on the worker thread. An
              // exception from either step goes to the corrector.
              Object refData = ProductUIDGenerateFrame.this.loadReferenceData();

              ProductUIDGenerateFrame.this.checkPermission();

              return refData;
            }
          });
      ProductUIDGenerateFrame.this.worker
          .setCorrector(new WireWorker.Corrector() {
            // Both the corrector and the resumer clear the callbacks and close the frame. Only the
            // hook path can leave the frame open.
            public void correct(Throwable e) {
              ProductUIDGenerateFrame.this.resetWorker();
              ProductUIDGenerateFrame.this
                  .fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
            }
          });
      ProductUIDGenerateFrame.this.worker
          .setResumer(new WireWorker.Resumer() {
            public void resume() {
              ProductUIDGenerateFrame.this.resetWorker();
              ProductUIDGenerateFrame.this
                  .fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
            }
          });
      ProductUIDGenerateFrame.this.worker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          ProductUIDGenerateFrame.this.resetWorker();
          // firstOpen is cleared before applying the data. When applying fails, the frame is
          // closed below anyway.
          ProductUIDGenerateFrame.this.firstOpen = false;

          boolean applySucceeded = true;

          try {
            ProductUIDGenerateFrame.this.applyReferenceData(result);
          } catch (Exception e) {
            applySucceeded = false;
            JOptionPane.showMessageDialog(ProductUIDGenerateFrame.this,
                ExceptionFormat.format(e), ProductUIDGenerateFrame.this
                    .getTitle(), JOptionPane.ERROR_MESSAGE);
          }

          // The frame closes when the permission was refused or the reference data could not be
          // applied. Otherwise the grid becomes usable.
          if (!ProductUIDGenerateFrame.this.accessGranted || !applySucceeded) {
            ProductUIDGenerateFrame.this
                .fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
          } else {
            // Sorting is installed only after a successful load and orders the rows by PROD_CODE,
            // ascending because the descending flag is false.
            ProductUIDGenerateFrame.this.listDataSet
                .setSort(new SortDescriptor("UIDX$", new String[] { "PROD_CODE" },
                    new boolean[] { false }, Locale.getDefault().toString(),
                    3));
          }
        }
      });
      ProductUIDGenerateFrame.this.worker.start();
    }

    @Override
    public void internalFrameClosing(InternalFrameEvent e) {
      // Any job still running is interrupted before the frame is disposed.
      ProductUIDGenerateFrame.this.worker.interrupt();
      ProductUIDGenerateFrame.this.dispose();
    }

    @Override
    public void internalFrameClosed(InternalFrameEvent e) {
      // The toolbar serves only as a handle to reach the frame's top-level container, which is
      // disposed as well when it is a Window.
      java.awt.Container ancestor = ProductUIDGenerateFrame.this.toolBar
          .getTopLevelAncestor();

      if (ancestor instanceof java.awt.Window) {
        ((java.awt.Window) ancestor).dispose();
      }

      DataSetExceptionAdapter.getDefaultAdapter().deregisterDataSets(
          new DataSet[] { ProductUIDGenerateFrame.this.listDataSet });
    }
  }
}
