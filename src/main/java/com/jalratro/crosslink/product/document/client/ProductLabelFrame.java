/*
 * Keeps an in-memory list of label rows, keyed by product or by product class according to the
 * grouping combo, and prints them through a report. Rows come from typed codes, pick dialogs,
 * multi-select batches or the lines of a chosen business document. Setting a code makes a column
 * listener load the full record and a retail price into the row. On first open a worker job
 * fetches lookup lists and permissions, and then applyLookupData and applyGroupBy set up the
 * columns and the print listener. Printing runs printLabels, an optional job for barcodes and
 * UIDs, and then the report controller, which repeats each selected row by its COPIES.
 */
package com.jalratro.crosslink.product.document.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataChangeAdapter;
import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.logistics.delivering.intf.GoodsDeliveryNote;
import com.jalratro.crosslink.logistics.receiving.intf.GoodsReceiptNote;
import com.jalratro.crosslink.logistics.transfer.intf.TransferNote;
import com.jalratro.crosslink.pricing.retail.intf.RetailPrice;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.barcode.client.BarcodeBuilderPanel;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecGroupHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.config.client.SpecScopeHelper;
import com.jalratro.crosslink.product.uid.intf.ProductUIDFile;
import com.jalratro.crosslink.purchase.order.intf.PurchaseContract;
import com.jalratro.crosslink.purchase.order.intf.PurchaseOrder;
import com.jalratro.crosslink.sales.order.intf.SalesContract;
import com.jalratro.crosslink.sales.order.intf.SalesOrder;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityWaiter;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.econnect.util.UnitManager;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.Report;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.config.client.SysPhraseHelper;
import com.jalratro.workbench.document.client.SysHierarchyUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHierarchyHelper;
import com.jalratro.workbench.document.intf.SysUnitHierarchy;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.SpinnerNumberModel;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * 产品标签（ProductLabelFrame）。
 */
public class ProductLabelFrame extends FunctionFrame {
    /**
     * The actions are built with the frame, before buildUi runs, so the toolbar buttons and menu
     * items created there can bind to them. refreshState later switches their enabled flags to
     * follow the list, the grouping and the current row.
     */
    private CloseAction closeAction = new CloseAction();
    private NewAction newAction = new NewAction();
    private BatchAction batchAction = new BatchAction();
    private ImportAction importAction = new ImportAction();
    /**
     * Each import action calls importFromDocument with one fixed document type code. The entries
     * of importMenu are bound to these actions in buildUi, and the toolbar's import button only
     * opens that menu.
     */
    private ImportSalesOrderAction importSalesOrderAction = new ImportSalesOrderAction();
    private ImportPurchaseOrderAction importPurchaseOrderAction = new ImportPurchaseOrderAction();
    private ImportSalesContractAction importSalesContractAction = new ImportSalesContractAction();
    private ImportPurchaseContractAction importPurchaseContractAction = new ImportPurchaseContractAction();
    private ImportGoodsReceiptNoteAction importGoodsReceiptNoteAction = new ImportGoodsReceiptNoteAction();
    private ImportGoodsDeliveryNoteAction importGoodsDeliveryNoteAction = new ImportGoodsDeliveryNoteAction();
    private ImportTransferNoteImportAction importTransferNoteAction = new ImportTransferNoteImportAction();
    private RemoveAction removeAction = new RemoveAction();
    private ClearAction clearAction = new ClearAction();
    /**
     * Both print actions start with a null printListener. applyGroupBy replaces it with the report
     * listener for the current grouping, and printLabels receives it as the callback to run once
     * any generation work is done.
     */
    private PrintAction printAction = new PrintAction();
    private PrintAllAction printAllAction = new PrintAllAction();
    private JPanel westPanel;
    private JButton printButton;
    private JButton closeButton;
    private JToolBar toolBar;
    /**
     * The working list of labels. listTable and every detail field are bound to it. Its column
     * listeners turn codes into full rows, its data change listener calls refreshState, and its
     * edit listener runs checkRequiredCode when a row is added.
     */
    private StorageDataSet labelDataSet;
    private StorageDataSet salesModeSet;
    private TableScrollPane listScrollPane;
    private JPanel listPanel;
    private JdbTable listTable;
    private JButton newButton;
    private JButton removeButton;
    private JButton clearButton;
    private JPanel optionPanel;
    /**
     * Supplies COPIES for a newly resolved product or class row that has none yet. Its model
     * starts at 1, has a minimum of 1 and no maximum, so the default it gives is always at least
     * one label.
     */
    private JSpinner defaultCopiesSpinner;
    private JLabel defaultCopiesLabel;
    /**
     * Upper bound on the labels sent to the report in one run by the print controller.
     * applyLookupData sets it from a system parameter, and the model's minimum of 1 keeps the
     * batch size above zero.
     */
    private JSpinner batchCopiesSpinner;
    private JLabel batchCopiesLabel;
    /**
     * This set and the lookup sets below it start empty in buildUi and are filled once by
     * applyLookupData from the slots of fetchLookupData. The description columns of labelDataSet
     * resolve their text through pick lists tied to these sets.
     */
    private StorageDataSet labelStyleSet;
    private StorageDataSet prodStatusSet;
    private StorageDataSet specSet;
    private StorageDataSet specGroupSet;
    private StorageDataSet specScopeSet;
    private StorageDataSet colorSet;
    private StorageDataSet booleanSet;
    private StorageDataSet prodGradeSet;
    private StorageDataSet prodStdSet;
    private StorageDataSet mktSortSet;
    private StorageDataSet seasonSet;
    private StorageDataSet uomSet;
    private StorageDataSet editionSet;
    private StorageDataSet subStyleSet;
    private StorageDataSet assisStyleSet;
    private StorageDataSet mainStyleSet;
    private StorageDataSet genderSet;
    private StorageDataSet brandSet;
    private StorageDataSet suitePropSet;
    private StorageDataSet mktTypeSet;
    private StorageDataSet salesChnlSet;
    private StorageDataSet prcLvlSet;
    private StorageDataSet mfrBrandSet;
    private StorageDataSet productStyleSet;
    private StorageDataSet productLineSet;
    private StorageDataSet storyLineSet;
    private StorageDataSet pckTypeSet;
    private StorageDataSet stkGrdSet;
    /**
     * Holds the hierarchy list from lookup slot 32 plus one blank row with a null UNIT_HIER_ID,
     * which applyLookupData inserts ahead of the loaded rows so the set lines up with the blank
     * first entry of sysUnitHierCombo.
     */
    private StorageDataSet unitHierSet;
    private StorageDataSet mktGrdSet;
    private JButton batchButton;
    private JButton importButton;
    private JButton printAllButton;
    private JPanel contentPanel;
    private JLabel groupByLabel;
    /**
     * Holds two CodeValue items whose codes are PRODUCT and PRODUCT_CLASS. applyGroupBy,
     * refreshState, checkRequiredCode, the batch action and importFromDocument all read the
     * selected code, so the model set in applyLookupData has to be in place before any of them
     * runs.
     */
    private JComboBox groupByCombo;
    private JPanel groupByFiller;
    private JSplitPane splitPane;
    private JLabel copiesLabel;
    private JdbTextField copiesField;
    private JLabel clsCodeLabel;
    private JdbTextField clsCodeField;
    private JLabel prodNameLabel;
    private JdbTextField prodNameField;
    private JLabel prodCodeLabel;
    private JdbTextField prodCodeField;
    private JLabel colorCodeLabel;
    private JdbTextField colorCodeField;
    private JLabel colorNameLabel;
    private JdbTextField colorNameField;
    private JLabel colorCmtLabel;
    private JdbTextField colorCmtField;
    private JLabel specNumLabel;
    private JdbTextField specNumField;
    private JLabel specCodeLabel;
    private JdbTextField specCodeField;
    private JLabel specNameLabel;
    private JdbTextField specNameField;
    private JLabel specCmtLabel;
    private JdbTextField specCmtField;
    private JLabel editionLabel;
    private JdbTextField editionDescField;
    private JLabel editionCmtLabel;
    private JdbTextField editionCmtField;
    private JLabel innerBcLabel;
    private JdbTextField innerBcField;
    private JLabel intlBcLabel;
    private JdbTextField intlBcField;
    private JLabel brandNameLabel;
    private JdbTextField brandNameField;
    private JLabel genderLabel;
    private JdbTextField genderField;
    private JLabel proportionLabel;
    private JdbTextField proportionField;
    private JLabel modelLabel;
    private JdbTextField modelField;
    private JLabel subModelLabel;
    private JdbTextField subModelField;
    private JLabel yearValLabel;
    private JdbTextField yearValField;
    private JLabel mainStyleLabel;
    private JdbTextField mainStyleField;
    private JLabel assisStyleLabel;
    private JdbTextField assisStyleField;
    private JLabel subStyleLabel;
    private JdbTextField subStyleField;
    private JLabel outMtrlLabel;
    private JdbTextField outMtrlField;
    private JLabel inMtrlLabel;
    private JdbTextField inMtrlField;
    private JLabel prodStdLabel;
    private JdbTextField prodStdField;
    private JLabel prodGradeLabel;
    private JdbTextField prodGradeField;
    private JLabel isSampleLabel;
    private JdbTextField isSampleField;
    private JLabel sampleNumLabel;
    private JdbTextField sampleNumField;
    private JLabel lstPriceLabel;
    private JdbTextField lstPriceField;
    private JLabel stylistCodeLabel;
    private JdbTextField stylistCodeField;
    private JLabel stylistNameLabel;
    private JdbTextField stylistNameField;
    private JLabel technologyLabel;
    private JdbTextField technologyField;
    private JLabel lblBcLabel;
    private JdbTextField lblBcField;
    private JPanel bottomPanel;
    private JPanel totalPanel;
    private JPanel totalSpacerPanel;
    private JLabel totalLabel;
    private JdbLabel copiesSumLabel;
    private JLabel rowCountCaptionLabel;
    private JdbLabel rowCountLabel;
    private JPopupMenu importMenu;
    private JMenuItem salesOrderMenuItem;
    private JMenuItem purchaseOrderMenuItem;
    private JMenuItem salesContractMenuItem;
    private JMenuItem purchaseContractMenuItem;
    private JMenuItem goodsReceiptMenuItem;
    private JMenuItem goodsDeliveryMenuItem;
    private JMenuItem transferNoteMenuItem;
    /**
     * Hidden until generateBcCheck is ticked. The BC_FIELD code in its data set tells printLabels
     * which barcode column of the label rows to fill, and its generate call does the barcode work
     * inside the print job.
     */
    private BarcodeBuilderPanel barcodeBuilderPanel;
    /**
     * Barcode and UID generation can be used only in product grouping, as refreshState enforces.
     * The archive box follows the UID box, and the retail price box shows or hides the retailer
     * option panel.
     */
    private JCheckBox generateBcCheck;
    private JCheckBox generateUidCheck;
    private JCheckBox archiveCheck;
    private JCheckBox retailPriceSourceCheck;
    private JPanel optionSpacerPanel;
    private JPanel retailPricePanel;
    private JLabel sysUnitHierLabel;
    private JComboBox sysUnitHierCombo;
    private JLabel retailerNumLabel;
    private JPanel retailerNumPanel;
    private JdbTextField retailerNumField;
    private JdbButton retailerFindButton;
    private JPanel retailPriceFiller;
    private JPanel contentFiller;
    /**
     * Option row for the retail price source. Its RETAILER_NUM column is edited through
     * retailerNumField and the find button. Its change listener writes the hidden RETAILER_ID,
     * which both code listeners read when they fetch a price.
     */
    private StorageDataSet retailerDataSet;
    /**
     * Created on the first print from the structure of labelDataSet and then kept for later
     * prints. The report builder hands this same object to the report as its data source for every
     * batch.
     */
    private StorageDataSet reportDataSet = null;
    /**
     * Permission flags, all false until loadPermissions runs in the opening job. refreshState
     * reads the barcode and UID flags, the UID box listener reads the UID file flag, and the
     * opening hook reads the label flag.
     */
    private boolean productLabelAllowed = false;
    private boolean barcodeAllowed = false;
    private boolean uidAllowed = false;
    private boolean uidFileAddAllowed = false;
    /**
     * System parameter read during the opening job. Only the value V makes the UID box listener
     * tick archiving by default, and a null value is treated like any other non-V value.
     */
    private String uidValidationMode = null;
    /**
     * Hand-off from the product pickers to the PROD_CODE change listener. A non-null record spares
     * the server lookup, and the listener always resets it to null when done. While it is set, the
     * class code listener does nothing.
     */
    private Record currentProduct = null;
    /**
     * Codes from the latest import that could not be resolved. importFromDocument clears the list
     * before each run, adds each failing code once, and builds its error message from the sorted
     * list.
     */
    private ArrayList<String> invalidProdCodes = new ArrayList<String>();
    /**
     * Same hand-off as currentProduct, but for the class pickers and the PROD_CLS_CODE change
     * listener, which resets it to null in a finally block once the row is loaded or the load
     * fails.
     */
    private Record currentProductClass = null;
    /**
     * UID queues from the most recent generation, one list per product ID. printLabels rebuilds
     * the map after each successful generation, and the print controller drains the lists as it
     * assigns one UID to each printed label.
     */
    private HashMap<BigDecimal, ArrayList<String>> uidsByProdId = new HashMap<BigDecimal, ArrayList<String>>();
    /**
     * Unit chosen in the retailer pick dialog. The retailer number listener reuses it when the
     * typed number equals its UNIT_NUM, which spares a server lookup, and clears it once
     * RETAILER_ID has been set.
     */
    private Record currentRetailerUnit = null;
    /**
     * Stays true until the opening job's hook runs, so a second opened event does not start the
     * lookup load again.
     */
    private boolean firstOpen = true;
    /**
     * One worker shared by the opening load and by every print. Each use sets its own worker and
     * hook before calling start, which is why the hooks clear themselves when a later job must not
     * rerun them.
     */
    private VisibleWireWorker wireWorker = new VisibleWireWorker();
    /**
     * Price cache shared by both code listeners: the class ID priced last and its result. The
     * result is null when that lookup failed or found nothing, and a row of the same class then
     * reuses the null.
     */
    private BigDecimal lastPriceProdClsId = null;
    private PriceValue currentPrice = null;

    /**
     * Resource bundle named Res in this class's package. It supplies the heading of the invalid
     * products message built in importFromDocument.
     */
    private static ResourceBundle resources = ResourceBundle.getBundle(
            ProductLabelFrame.class.getPackage().getName() + ".Res");

    /**
     * Constructor of <code>ProductLabelFrame</code>.
     */
    public ProductLabelFrame() {
        // The bounds give the frame a starting origin and size, and the pack call at the end of
        // the constructor then resizes it to the preferred size of the laid-out content.
        this.setBounds(0, 0, 800, 600);

        // An exception from buildUi is only printed, so the frame is still constructed even if
        // part of its interface was not built.
        try {
            this.buildUi();
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.pack();
    }

    /**
     * Resets the list to the grouping chosen in groupByCombo. It detaches the table, drops all
     * rows, rebuilds the index, swaps which columns are visible, and builds the print listener for
     * the matching report layout. It runs at the end of applyLookupData and whenever the combo
     * reports a newly selected item.
     */
    private void applyGroupBy() {
        // The table is detached while rows are removed and columns are reconfigured, then attached
        // again so it picks up the new visibility. Switching the grouping always discards every
        // label row.
        this.listTable.setDataSet(null);
        this.labelDataSet.deleteAllRows();

        // The selected item is a CodeValue whose code is PRODUCT or PRODUCT_CLASS; every branch in
        // this method compares against those two strings.
        String groupBy = ((CodeValue) this.groupByCombo.getSelectedItem()).code.toString();

        // The index is named UIDX$ and sorts on the key of the current grouping. Dropping it first
        // lets the same name be re-created with the other key when the grouping changes.
        SortDescriptor sort = new SortDescriptor("UIDX$",
                new String[] {groupBy.equals("PRODUCT_CLASS") ? "PROD_CLS_ID" : "PROD_ID"},
                new boolean[1], Locale.getDefault().toString(), 3);
        // The descriptor's new boolean[1] holds one descending flag with the default false, so the
        // index sorts its single key ascending. Rows of the same product or class therefore sit
        // next to each other in the table.
        this.labelDataSet.dropIndex(sort, null);
        this.labelDataSet.addIndex(sort, null);

        // In product mode the product, colour and spec columns are shown. In product class mode
        // the category, class code, name, edition and brand columns are shown instead.
        int flag = groupBy.equals("PRODUCT") ? 1 : 0;

        // A flag of 1 shows a column and 0 hides it. Only the ten columns listed here change, and
        // every other column keeps the visibility it was given in buildUi.
        this.labelDataSet.getColumn("PROD_CODE").setVisible(flag);
        this.labelDataSet.getColumn("COLOR_CODE").setVisible(flag);
        this.labelDataSet.getColumn("COLOR_NAME").setVisible(flag);
        this.labelDataSet.getColumn("SPEC_NUM").setVisible(flag);
        this.labelDataSet.getColumn("SPEC_NAME").setVisible(flag);

        flag = groupBy.equals("PRODUCT") ? 0 : 1;

        this.labelDataSet.getColumn("PROD_CAT_NAME").setVisible(flag);
        this.labelDataSet.getColumn("PROD_CLS_CODE").setVisible(flag);
        this.labelDataSet.getColumn("PROD_NAME").setVisible(flag);
        this.labelDataSet.getColumn("EDITION_DESC").setVisible(flag);
        this.labelDataSet.getColumn("BRAND_NAME").setVisible(flag);
        // The class code is editable only when grouping by product class. In product mode it is
        // filled from the chosen product.
        this.labelDataSet.getColumn("PROD_CLS_CODE").setEditable(groupBy.equals("PRODUCT_CLASS"));

        this.listTable.setDataSet(this.labelDataSet);

        // The report layout follows the grouping. Both print actions share one listener, so Print
        // All differs only in selecting every row first.
        this.printAction.printListener = Report.buildReportAction(this.printButton,
                groupBy.equals("PRODUCT") ? "com/jalratro/crosslink/product/document/client/reports/ProductLabel" :
                    "com/jalratro/crosslink/product/document/client/reports/ProductClassLabel",
                new Report.Builder() {
                    // Called by the report for each run. It returns the same reportDataSet object
                    // every time, whose rows the controller has just refilled for the current
                    // batch.
                    public void build(String identifier, VariantHolder<HashMap<String, Object>> parameters,
                            VariantHolder<Object> dataSource) {
                        dataSource.value = ProductLabelFrame.this.reportDataSet;
                    }
                },
                new Report.Controller() {
                    // Prints the selected rows, each repeated by its copies, in batches of the configured size.
                    public void execute(final Report.Executor executor) {
                        // The report data set is built once from the label data set's structure
                        // and then reused. Later prints only empty it, so its columns stay in step
                        // with the label columns as they were at the first print.
                        if (ProductLabelFrame.this.reportDataSet == null) {
                            ProductLabelFrame.this.reportDataSet = ProductLabelFrame.this.labelDataSet.cloneDataSetStructure();

                            // Column change listeners are removed from the copy. Rows copied into
                            // it must not start the product or class lookups that the label
                            // columns run when their code changes.
                            for (int i = 0; i < ProductLabelFrame.this.reportDataSet.getColumnCount(); i++) {
                                ProductLabelFrame.this.reportDataSet.getColumn(i).removeColumnChangeListener(
                                        ProductLabelFrame.this.reportDataSet.getColumn(i).getColumnChangeListener());
                            }

                            ProductLabelFrame.this.reportDataSet.open();
                        } else {
                            ProductLabelFrame.this.reportDataSet.empty();
                        }

                        ProductLabelDataHandle dataHandle = null;

                        try {
                            dataHandle = (ProductLabelDataHandle) UnitManager.getUnit(ProductLabelDataHandle.class);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The spinner model's minimum is 1, so the batch size is never zero and
                        // the batch check below always lets a row through after a flush.
                        int batchCopies = ((Integer) ProductLabelFrame.this.batchCopiesSpinner.getValue()).intValue();
                        // Counts the labels in the batch being built. Example with a batch size of
                        // 3 and one selected row with COPIES 7: runs fire before labels 4 and 7
                        // with three rows each, and the run after the loop prints the last one.
                        int copies = 0;
                        // The product of the previous label and its UID queue. They are kept
                        // across selected rows, so consecutive labels of one product share a
                        // single map lookup.
                        BigDecimal prodId = null;
                        ArrayList<String> uids = null;

                        // Rows are visited in the order the table reports as selected. The UID
                        // queue below is consumed in that same order.
                        for (int i : ProductLabelFrame.this.listTable.getSelectedRows()) {
                            // goToRow moves the cursor of labelDataSet to the selected table row,
                            // so the DataRow and the getters below read that row's values.
                            ProductLabelFrame.this.labelDataSet.goToRow(i);

                            // A fresh DataRow for each selected row receives the row's values. The
                            // handler and the report copy work on this DataRow, not on
                            // labelDataSet, so printing leaves the label list itself as it was.
                            DataRow row = new DataRow(ProductLabelFrame.this.labelDataSet);

                            ProductLabelFrame.this.labelDataSet.getDataRow(row);

                            // A COPIES value of zero or less adds nothing for that row, because
                            // the inner loop does not run.
                            int rowCopies =
                                    ProductLabelFrame.this.labelDataSet.getBigDecimal("COPIES").intValue();
                            // When PROD_ID is null, the check below keeps prodId null, so the UID
                            // map is queried again for every label with a null key.
                            BigDecimal rowProdId =
                                    ProductLabelFrame.this.labelDataSet.getBigDecimal("PROD_ID");

                            // One report row is added per copy. For example, a row with COPIES 3
                            // yields three rows that are the same apart from the UID each one may
                            // take from the queue.
                            for (int j = 0; j < rowCopies; j++) {
                                // The flush happens before a row is added, not after. A batch is
                                // therefore only sent once a further label is waiting, and the
                                // last partial batch is left for the run after the loop.
                                if (copies >= batchCopies) {
                                    executor.execute();
                                    ProductLabelFrame.this.reportDataSet.empty();
                                    copies = 0;
                                }

                                // The data handle is looked up once per print. If the lookup or a
                                // single call fails, the row is still printed without whatever the
                                // handle would have set.
                                if (dataHandle != null) {
                                    try {
                                        // The handler receives the same DataRow on every copy of a
                                        // selected row, so whatever it changed for the first copy
                                        // is already present when it is called for the next ones.
                                        dataHandle.handle(row);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                DataRow reportRow = new DataRow(ProductLabelFrame.this.reportDataSet);
                                // copyTo fills the report row from the handled row. PROD_UID is
                                // then set on this copy only, never on labelDataSet, so the list
                                // keeps showing no UID.
                                row.copyTo(reportRow);

                                // The UID list is looked up again only when the product changes
                                // from the previous label. With the index on PROD_ID or
                                // PROD_CLS_ID, rows of one product tend to sit together, so the
                                // list is looked up once per run of rows.
                                if (prodId == null || rowProdId.compareTo(prodId) != 0) {
                                    prodId = rowProdId;
                                    uids = ProductLabelFrame.this.uidsByProdId.get(prodId);
                                }

                                if (uids != null) {
                                    // Each label takes the next UID and removes it from the shared
                                    // list. The map is therefore used up by printing, and a second
                                    // print of the same rows finds no UIDs left and leaves
                                    // PROD_UID unchanged.
                                    if (uids.size() > 0) {
                                        reportRow.setString("PROD_UID", uids.get(0));
                                        uids.remove(0);
                                    }
                                }

                                // Each label is added and posted as its own row, so the report
                                // sees one row per printed copy and the batch counter matches the
                                // row count.
                                ProductLabelFrame.this.reportDataSet.addRow(reportRow);
                                ProductLabelFrame.this.reportDataSet.post();
                                copies++;
                            }
                        }

                        // Runs the final, possibly partial batch. It also runs when nothing is
                        // selected or every selected row has COPIES of zero or less, and then the
                        // report gets an empty reportDataSet.
                        executor.execute();
                    }
                });

        // Print All reuses the listener built for Print, so it always prints with the same layout
        // and batching.
        this.printAllAction.printListener = this.printAction.printListener;
        // refreshState reads the new grouping, resets the barcode and UID boxes for it, and
        // recomputes the print actions against the row now current.
        this.refreshState();
    }

    /**
     * Brings the option check boxes and the action states in line with the grouping, the
     * permissions and the current row. It runs after every data change except one event kind, and
     * after the grouping changes.
     */
    private void refreshState() {
        String groupBy = ((CodeValue) this.groupByCombo.getSelectedItem()).code.toString();

        // Barcode and UID generation apply only to product rows. They are unchecked with doClick
        // rather than setSelected so that their item listeners also hide the barcode panel and the
        // archive box.
        if (groupBy.equals("PRODUCT_CLASS") && this.generateBcCheck.isSelected()) {
            this.generateBcCheck.doClick();
        }

        // Barcode generation also needs the BARCODE_GENERATE permission from loadPermissions.
        // Without it the box stays disabled in both groupings.
        this.generateBcCheck.setEnabled(this.barcodeAllowed && groupBy.equals("PRODUCT"));
        // Without the UID permission the box is hidden outright, not just disabled, and it stays
        // hidden in both groupings.
        this.generateUidCheck.setVisible(this.uidAllowed);

        if (groupBy.equals("PRODUCT_CLASS") && this.generateUidCheck.isSelected()) {
            this.generateUidCheck.doClick();
        }

        this.generateUidCheck.setEnabled(this.uidAllowed && groupBy.equals("PRODUCT"));
        // The archive option is shown only while UID generation is checked.
        this.archiveCheck.setVisible(this.generateUidCheck.isSelected());

        // New and Batch are enabled here in every state of the list. Only Remove, Clear and the
        // two print actions depend on the data.
        this.newAction.setEnabled(true);
        this.batchAction.setEnabled(true);
        // A new row that is being edited counts as content, so Remove and Clear stay enabled
        // before the first post.
        this.removeAction.setEnabled(this.labelDataSet.getRowCount() > 0 ||
                this.labelDataSet.isEditingNewRow());
        this.clearAction.setEnabled(this.removeAction.isEnabled());
        // Printing needs the current row to carry the ID for the grouping, meaning a product or
        // class that has been resolved, not just typed.
        this.printAction.setEnabled(this.removeAction.isEnabled() && !this.labelDataSet.isNull(
                groupBy.equals("PRODUCT_CLASS") ? "PROD_CLS_ID" : "PROD_ID"));
        // Print All copies the Print state, so it also depends only on the current row having an
        // ID, not on every row of the list.
        this.printAllAction.setEnabled(this.printAction.isEnabled());
        // The row count is plain text set here on each refresh. The copies total beside it comes
        // from the bound COPIES_SUM column instead.
        this.rowCountLabel.setText(Integer.toString(this.labelDataSet.getRowCount()));
    }

    /**
     * Called when a new row is added. It rejects the row when the code for the current grouping is
     * blank or only spaces.
     */
    private void checkRequiredCode(DataSet dataSet, ReadWriteRow row) {
        String fieldName = ((CodeValue) this.groupByCombo.getSelectedItem()).code.toString().equals("PRODUCT") ?
                "PROD_CODE" : "PROD_CLS_CODE";

        if (row.getString(fieldName).trim().length() == 0) {
            // Throwing from the adding callback stops the new row from being added. The exception
            // carries the column and the table, so the failure can be shown against that column.
            throw new ColumnRequiredException(row.getColumn(fieldName), this.listTable);
        }
    }

    /**
     * Before printing, this creates any barcodes and UIDs the options ask for, on a worker thread,
     * and then calls onDone, which is the report listener. When neither is needed, onDone runs at
     * once on the calling thread.
     */
    private void printLabels(final ActionListener onDone) {
        // The selection is captured now because the hook later restores it. Updating rows in the
        // hook can move the table's selection.
        final int[] selectedRows = this.listTable.getSelectedRows();
        // Will hold an Object[][] of {PROD_ID, barcode} pairs. barcodeBuilderPanel.generate
        // receives this holder in the job, and the hook reads the same holder back.
        final VariantHolder barcodeHolder = new VariantHolder();
        // Staging list for the pairs. It is copied into the holder's array below and then emptied,
        // because only the array is used from then on.
        ArrayList<Object> barcodeRows = new ArrayList<Object>();

        if (this.generateBcCheck.isSelected()) {
            // The field to fill comes from the barcode builder's BC_FIELD code: IN maps to
            // INNER_BC, IT to INTL_BC and LB to LBL_BC. Any other code leaves the name empty.
            String bcField = "";

            if (this.barcodeBuilderPanel.dataSet.getString("BC_FIELD").equals("IN")) {
                bcField = "INNER_BC";
            } else if (this.barcodeBuilderPanel.dataSet.getString("BC_FIELD").equals("IT")) {
                bcField = "INTL_BC";
            } else if (this.barcodeBuilderPanel.dataSet.getString("BC_FIELD").equals("LB")) {
                bcField = "LBL_BC";
            }

            // Moves the cursor of labelDataSet across the captured selection. After the loop the
            // cursor rests on the last selected row, not on the row that was current before.
            for (int i : selectedRows) {
                this.labelDataSet.goToRow(i);

                // Only rows whose barcode field starts with '@' are sent for generation. An empty
                // field value is skipped.
                if (this.labelDataSet.getString(bcField).startsWith("@")) {
                    // Each request is a pair of product ID and a placeholder string. The generator
                    // fills the second slot, and the hook writes that slot back into the matching
                    // row.
                    barcodeRows.add(new Object[] {this.labelDataSet.getBigDecimal("PROD_ID"), ""});
                }
            }
        }

        // The holder's array has one slot per qualifying row. Example: with rows 0 and 2 selected
        // and only row 2's barcode field starting with @, the array has length 1.
        barcodeHolder.value = new Object[barcodeRows.size()][];

        for (int i = 0; i < barcodeRows.size(); i++) {
            ((Object[][]) barcodeHolder.value)[i] = (Object[]) barcodeRows.get(i);
        }

        barcodeRows.clear();

        // Both arrays are indexed like selectedRows, so entry i belongs to the i-th selected row.
        // The server's UID reply is paired back to the products by the same index.
        final BigDecimal[] prodIds = new BigDecimal[selectedRows.length];
        final int[] copies = new int[selectedRows.length];

        // Product IDs and copy counts are collected only for UID generation. Otherwise both arrays
        // keep their nulls and zeros and are not sent.
        if (this.generateUidCheck.isSelected()) {
            for (int i = 0; i < selectedRows.length; i++) {
                this.labelDataSet.goToRow(selectedRows[i]);

                prodIds[i] = this.labelDataSet.getBigDecimal("PROD_ID");
                // intValue drops any fraction of COPIES, so for example a value of 2.7 asks for 2
                // UIDs.
                copies[i] = this.labelDataSet.getBigDecimal("COPIES").intValue();
            }
        }

        // Counts only rows that asked for a barcode. A ticked barcode box with no @ rows in the
        // selection starts no barcode work.
        final boolean hasBarcodes = ((Object[][]) barcodeHolder.value).length != 0;

        // With nothing to generate, the report listener runs at once on the thread that called
        // printLabels, and no worker job is started.
        if (!hasBarcodes && !this.generateUidCheck.isSelected()) {
            if (onDone != null) {
                // onDone stays null until applyGroupBy has set the print listeners, and in that
                // case nothing prints.
                onDone.actionPerformed(null);
            }
        } else {
            // The work runs off the event thread. Barcodes are generated first, then UIDs are
            // requested from the server, and a server refusal is raised as an exception with the
            // server's message.
            this.wireWorker.setWorker(new WireWorker.Worker() {
                public Object work() throws Throwable {
                    // Stays null unless UIDs are requested. The hook then leaves the UID map from
                    // any earlier generation untouched.
                    Object uidsByProdId = null;

                    if (hasBarcodes) {
                        ProductLabelFrame.this.barcodeBuilderPanel.generate(barcodeHolder);
                    }

                    // The UID box is read again inside the job rather than captured beforehand.
                    // The hook reads it once more when deciding whether to rebuild the UID map.
                    if (ProductLabelFrame.this.generateUidCheck.isSelected()) {
                        // The archive choice is sent along with the UID request.
                        boolean archive = ProductLabelFrame.this.archiveCheck.isSelected();
                        VariantHolder errorMsg = new VariantHolder();
                        VariantHolder uids = new VariantHolder();

                        // One UID array per selected row is expected back, in the order of
                        // prodIds, so that the hook can pair them by index.
                        uids.value = new String[prodIds.length][];

                        // prodIds and copies go out in selection order. A product selected in two
                        // rows gets two entries and two UID arrays in the reply.
                        if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(
                                ProductUIDFile.class).generate(prodIds, copies, archive, uids, errorMsg)) {
                            throw new Exception((String) errorMsg.value);
                        }

                        uidsByProdId = uids.value;
                    }

                    return uidsByProdId;
                }
            });

            this.wireWorker.setHook(new WireWorker.Hook() {
                public void hook(Object workResult) {
                    if (hasBarcodes) {
                        // The hook clears itself so that a later use of the shared worker, such as
                        // the next print, does not run this write-back again.
                        ProductLabelFrame.this.wireWorker.setHook(null);

                        // BC_FIELD is read again when the job ends, so the column filled is the
                        // one the builder panel names at that point.
                        String bcField = "";

                        if (ProductLabelFrame.this.barcodeBuilderPanel.dataSet.getString("BC_FIELD").equals("IN")) {
                            bcField = "INNER_BC";
                        } else if (ProductLabelFrame.this.barcodeBuilderPanel.dataSet.getString("BC_FIELD").equals("IT")) {
                            bcField = "INTL_BC";
                        } else if (ProductLabelFrame.this.barcodeBuilderPanel.dataSet.getString("BC_FIELD").equals("LB")) {
                            bcField = "LBL_BC";
                        }

                        // Rows are found by PROD_ID. If the same product is selected twice, only
                        // the row that locate finds gets the generated barcode.
                        DataRow row = new DataRow(ProductLabelFrame.this.labelDataSet, "PROD_ID");

                        for (int i = 0; i < ((Object[][]) barcodeHolder.value).length; i++) {
                            // The pair's PROD_ID goes into the search row, and locate starts from
                            // the first row of the list.
                            row.setBigDecimal("PROD_ID", (BigDecimal) ((Object[][]) barcodeHolder.value)[i][0]);

                            if (ProductLabelFrame.this.labelDataSet.locate(row, Locate.FIRST)) {
                                // editRow and post write the generated barcode into the label row,
                                // replacing the value that started with @.
                                ProductLabelFrame.this.labelDataSet.editRow();
                                ProductLabelFrame.this.labelDataSet.setString(bcField,
                                        (String) ((Object[][]) barcodeHolder.value)[i][1]);
                                ProductLabelFrame.this.labelDataSet.post();
                            }
                        }
                    }

                    // workResult is null when the job did not request UIDs. The map from an
                    // earlier generation then stays as it was.
                    if (ProductLabelFrame.this.generateUidCheck.isSelected() && workResult != null) {
                        String[][] uids = (String[][]) workResult;

                        // The UID map is rebuilt on each generation. When a product appears in
                        // several selected rows, the later row's list replaces the earlier one in
                        // the map.
                        ProductLabelFrame.this.uidsByProdId.clear();

                        for (int i = 0; i < prodIds.length; i++) {
                            // Arrays.asList is wrapped in a new ArrayList because the print
                            // controller removes UIDs from these lists, which the fixed-size list
                            // from Arrays.asList does not allow.
                            ProductLabelFrame.this.uidsByProdId.put(prodIds[i], new ArrayList<String>(Arrays.asList(uids[i])));
                        }
                    }

                    // The original selection is restored in ascending order before the report
                    // reads it, because the print loop works from the table selection.
                    Arrays.sort(selectedRows);

                    for (int i : selectedRows) {
                        // addSelectionInterval adds each row to the current selection rather than
                        // replacing it, so any rows still selected stay selected.
                        ProductLabelFrame.this.listTable.getSelectionModel().addSelectionInterval(i, i);
                    }

                    if (onDone != null) {
                        // The report listener runs only after the write-backs above, so the
                        // barcodes and UID queues are in place before the controller copies the
                        // rows.
                        onDone.actionPerformed(null);
                    }
                }
            });

            this.wireWorker.start();
        }
    }

    /**
     * Creates the lookup sets and defines every column of the retailer and label data sets with
     * their models, pick lists and listeners. It then opens the label set and lays out the
     * toolbar, the option panels, the split list and detail area, and the totals. The constructor
     * calls it first, because every listener and action depends on these fields.
     */
    private void buildUi() throws Exception {
        // The lookup sets start empty. applyLookupData fills them after the opening job, and the
        // description columns of the label set are tied to them through pick lists below.
        this.brandSet = new com.borland.dx.dataset.StorageDataSet();
        this.genderSet = new com.borland.dx.dataset.StorageDataSet();
        this.mainStyleSet = new com.borland.dx.dataset.StorageDataSet();
        this.assisStyleSet = new com.borland.dx.dataset.StorageDataSet();
        this.subStyleSet = new com.borland.dx.dataset.StorageDataSet();
        this.editionSet = new com.borland.dx.dataset.StorageDataSet();
        this.uomSet = new com.borland.dx.dataset.StorageDataSet();
        this.seasonSet = new com.borland.dx.dataset.StorageDataSet();
        this.mktSortSet = new com.borland.dx.dataset.StorageDataSet();
        this.prodStdSet = new com.borland.dx.dataset.StorageDataSet();
        this.prodGradeSet = new com.borland.dx.dataset.StorageDataSet();
        this.booleanSet = new com.borland.dx.dataset.StorageDataSet();
        this.colorSet = new com.borland.dx.dataset.StorageDataSet();
        this.specGroupSet = new com.borland.dx.dataset.StorageDataSet();
        this.specSet = new com.borland.dx.dataset.StorageDataSet();
        this.prodStatusSet = new com.borland.dx.dataset.StorageDataSet();
        this.salesModeSet = new com.borland.dx.dataset.StorageDataSet();
        this.suitePropSet = new com.borland.dx.dataset.StorageDataSet();
        this.labelStyleSet = new com.borland.dx.dataset.StorageDataSet();
        this.mktTypeSet = new com.borland.dx.dataset.StorageDataSet();
        this.specScopeSet = new com.borland.dx.dataset.StorageDataSet();
        this.mktGrdSet = new com.borland.dx.dataset.StorageDataSet();
        this.salesChnlSet = new com.borland.dx.dataset.StorageDataSet();
        this.prcLvlSet = new com.borland.dx.dataset.StorageDataSet();
        this.mfrBrandSet = new com.borland.dx.dataset.StorageDataSet();
        this.productStyleSet = new com.borland.dx.dataset.StorageDataSet();
        this.productLineSet = new com.borland.dx.dataset.StorageDataSet();
        this.storyLineSet = new com.borland.dx.dataset.StorageDataSet();
        this.pckTypeSet = new com.borland.dx.dataset.StorageDataSet();
        this.stkGrdSet = new com.borland.dx.dataset.StorageDataSet();
        this.unitHierSet = new com.borland.dx.dataset.StorageDataSet();
        this.retailerDataSet = new com.borland.dx.dataset.StorageDataSet();

        // The retailer option set has two columns: a hidden ID and an editable retailer number
        // whose listeners pick and check the retailer.
        Column retailerUnitIdColumn = new Column();

        retailerUnitIdColumn.setVisible(0);
        retailerUnitIdColumn.setModel("TPL.RETAILER_ID");

        Column retailerUnitNumColumn = new Column();

        // The retailer number column is custom editable, and its custom edit listener opens the
        // unit dialog for a value. The change listener then checks whichever number arrives, typed
        // or picked.
        retailerUnitNumColumn.setCustomEditable(true);
        retailerUnitNumColumn.addColumnCustomEditListener(
                new OptionDataSetRetailerNumColumnCustomEditListener());
        retailerUnitNumColumn.addColumnChangeListener(
                new OptionDataSetRetailerNumColumnChangeListener());
        retailerUnitNumColumn.setModel("RETAILER.RETAILER_NUM");
        this.retailerDataSet.setColumns(new Column[] {
                retailerUnitIdColumn, retailerUnitNumColumn});
        // The data change listener calls refreshState on each change, and the edit listener runs
        // checkRequiredCode when a row is added.
        this.labelDataSet = new com.borland.dx.dataset.StorageDataSet();
        this.labelDataSet.addDataChangeListener(new DataSetDataChangeListener());
        this.labelDataSet.addEditListener(new DataSetEditListener());

        // Hidden and read-only here. It is filled only on the report copies, from the UID queues.
        Column prodUidColumn = new Column();

        prodUidColumn.setEditable(false);
        prodUidColumn.setModel("PROD_UID_FILE.PROD_UID");
        prodUidColumn.setVisible(0);

        // The column takes the INT_QTY model and then a name and caption of its own, so the rest
        // of the code can address it as COPIES.
        Column copiesColumn = new Column();

        copiesColumn.setModel("COL_MDL.INT_QTY");
        copiesColumn.setColumnName("COPIES");
        copiesColumn.setCaption(DataModel.getDefault().getCaption("COPIES"));

        // The hidden product key. The product index, the barcode write-back, imports in product
        // mode, the print enable check and the UID map all use it.
        Column prodIdColumn = new Column();

        prodIdColumn.setVisible(0);
        prodIdColumn.setModel("PRODUCT.PROD_ID");

        // The code column shown in product mode. Its custom edit listener opens the product
        // dialog, and its change listener loads the whole product row.
        Column prodCodeColumn = new Column();

        prodCodeColumn.setVisible(1);
        prodCodeColumn.setCustomEditable(true);
        prodCodeColumn.addColumnCustomEditListener(
                new DataSetProdCodeColumnCustomEditListener());
        prodCodeColumn.addColumnChangeListener(new DataSetProdCodeColumnChangeListener());
        prodCodeColumn.setModel("PRODUCT.PROD_CODE");

        // Read-only product values below, such as proportion and the two barcodes, are filled only
        // by loading a product record. printLabels can later replace a barcode that starts with @.
        Column proportionColumn = new Column();

        proportionColumn.setEditable(false);
        proportionColumn.setModel("PRODUCT.PROPORTION");

        Column innerBcColumn = new Column();

        innerBcColumn.setEditable(false);
        innerBcColumn.setModel("PRODUCT.INNER_BC");

        Column intlBcColumn = new Column();

        intlBcColumn.setEditable(false);
        intlBcColumn.setModel("PRODUCT.INTL_BC");

        // The hidden class key. It is used by the class grouping's index, by locate during class
        // imports and by the print enable check in class mode.
        Column prodClsIdColumn = new Column();

        prodClsIdColumn.setVisible(0);
        prodClsIdColumn.setModel("PROD_CLS.PROD_CLS_ID");

        // Editable only in class grouping, as set by applyGroupBy. Its custom edit listener and
        // change listener load the whole class row.
        Column prodClsCodeColumn = new Column();

        prodClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
        prodClsCodeColumn.setCustomEditable(true);
        prodClsCodeColumn.addColumnCustomEditListener(
                new DataSetProdClsCodeColumnCustomEditListener());
        prodClsCodeColumn.addColumnChangeListener(
                new DataSetProdClsCodeColumnChangeListener());

        // The name column is read-only and shown in class mode. In product mode the same value
        // arrives with the product record.
        Column prodNameColumn = new Column();

        prodNameColumn.setEditable(false);
        prodNameColumn.setModel("PRODUCT.PROD_NAME");

        // Category ID stays hidden. Its name column is one of those applyGroupBy shows only in
        // class mode.
        Column prodCatIdColumn = new Column();

        prodCatIdColumn.setVisible(0);
        prodCatIdColumn.setModel("PROD_CLS.PROD_CAT_ID");

        Column prodCatNameColumn = new Column();

        prodCatNameColumn.setModel("PROD_CAT.PROD_CAT_NAME");
        prodCatNameColumn.setEditable(false);

        Column brandIdColumn = new Column();

        brandIdColumn.setVisible(0);
        brandIdColumn.setModel("PROD_CLS.BRAND_ID");

        Column brandNameColumn = new Column();

        // The brand name is resolved through brandSet: the row's BRAND_ID is matched with the
        // set's BRAND_ID, and the set's BRAND_NAME is shown.
        brandNameColumn.setPickList(new PickListDescriptor(brandSet,
                new String[] {"BRAND_ID"}, new String[] {"BRAND_NAME"},
                new String[] {"BRAND_ID"}, "BRAND_NAME", true));
        brandNameColumn.setEditable(false);
        brandNameColumn.setModel("BRAND.BRAND_NAME");

        Column genderColumn = new Column();

        genderColumn.setVisible(0);
        genderColumn.setModel("PROD_CLS.GENDER");

        Column genderDescColumn = new Column();

        // Most description columns below follow this pattern: a hidden code column on the row,
        // here GENDER, is matched with the lookup set's CODE, and the set's DESCRIPTION fills the
        // column. All of them are read-only.
        genderDescColumn.setPickList(new PickListDescriptor(genderSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"GENDER"}, "DESCRIPTION", true));
        genderDescColumn.setEditable(false);
        genderDescColumn.setModel("SYS_CODE_DESC.GENDER_DESC");

        Column suitePropColumn = new Column();

        suitePropColumn.setVisible(0);
        suitePropColumn.setModel("PROD_CLS.SUITE_PROP");

        Column suitePropDescColumn = new Column();

        suitePropDescColumn.setPickList(new PickListDescriptor(suitePropSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"SUITE_PROP"}, "DESCRIPTION", true));
        suitePropDescColumn.setEditable(false);
        suitePropDescColumn.setModel("SYS_CODE_DESC.SUITE_PROP_DESC");

        // The suite class ID stays hidden, and its code and name columns are read-only values from
        // the loaded record.
        Column suiteClsIdColumn = new Column();

        suiteClsIdColumn.setModel("PROD_CLS.SUITE_CLS_ID");
        suiteClsIdColumn.setVisible(0);

        Column suiteClsCodeColumn = new Column();

        suiteClsCodeColumn.setModel("SUITE.SUITE_CLS_CODE");
        suiteClsCodeColumn.setEditable(false);

        Column suiteClsNameColumn = new Column();

        suiteClsNameColumn.setModel("SUITE.SUITE_CLS_NAME");
        suiteClsNameColumn.setEditable(false);

        Column modelColumn = new Column();

        modelColumn.setEditable(false);
        modelColumn.setModel("PROD_CLS.MODEL");

        Column subModelColumn = new Column();

        subModelColumn.setEditable(false);
        subModelColumn.setModel("PROD_CLS.SUB_MODEL");

        Column mainStyleColumn = new Column();

        mainStyleColumn.setVisible(0);
        mainStyleColumn.setModel("PROD_CLS.MAIN_STYLE");

        Column mainStyleDescColumn = new Column();

        mainStyleDescColumn.setPickList(new PickListDescriptor(mainStyleSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"MAIN_STYLE"}, "DESCRIPTION", true));
        mainStyleDescColumn.setEditable(false);
        mainStyleDescColumn.setModel("SYS_CODE_DESC.MAIN_STYLE_DESC");

        Column assisStyleColumn = new Column();

        assisStyleColumn.setVisible(0);
        assisStyleColumn.setModel("PROD_CLS.ASSIS_STYLE");

        Column assisStyleDescColumn = new Column();

        assisStyleDescColumn.setPickList(new PickListDescriptor(assisStyleSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"ASSIS_STYLE"}, "DESCRIPTION", true));
        assisStyleDescColumn.setEditable(false);
        assisStyleDescColumn.setModel("SYS_CODE_DESC.ASSIS_STYLE_DESC");

        Column subStyleColumn = new Column();

        subStyleColumn.setVisible(0);
        subStyleColumn.setModel("PROD_CLS.SUB_STYLE");

        Column subStyleDescColumn = new Column();

        subStyleDescColumn.setPickList(new PickListDescriptor(subStyleSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"SUB_STYLE"}, "DESCRIPTION", true));
        subStyleDescColumn.setEditable(false);
        subStyleDescColumn.setModel("SYS_CODE_DESC.SUB_STYLE_DESC");

        Column multiEditionColumn = new Column();

        multiEditionColumn.setVisible(0);
        multiEditionColumn.setModel("PROD_CLS.MULTI_EDITION");

        Column multiEditionDescColumn = new Column();

        // booleanSet serves several yes or no columns. Each one matches its own row column with
        // the set's CODE.
        multiEditionDescColumn.setPickList(new PickListDescriptor(booleanSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"MULTI_EDITION"}, "DESCRIPTION", true));
        multiEditionDescColumn.setEditable(false);
        multiEditionDescColumn.setModel("SYS_CODE_DESC.MULTI_EDITION_DESC");

        Column editionColumn = new Column();

        editionColumn.setVisible(0);
        editionColumn.setModel("PROD_CLS.EDITION");

        Column editionDescColumn = new Column();

        editionDescColumn.setPickList(new PickListDescriptor(editionSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"EDITION"}, "DESCRIPTION", true));
        editionDescColumn.setEditable(false);
        editionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");

        // The edition comment, like the colour and spec comments, is left editable at column
        // level, but its detail field is read-only.
        Column editionCmtColumn = new Column();

        editionCmtColumn.setModel("PRODUCT.EDITION_CMT");

        Column uomColumn = new Column();

        uomColumn.setVisible(0);
        uomColumn.setModel("PROD_CLS.UOM");

        Column uomDescColumn = new Column();

        uomDescColumn.setPickList(new PickListDescriptor(uomSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"UOM"}, "DESCRIPTION", true));
        uomDescColumn.setEditable(false);
        uomDescColumn.setModel("SYS_CODE_DESC.UOM_DESC");

        // The remaining read-only class attributes are carried only so the report can print them
        // from the cloned structure.
        Column qtyDigitColumn = new Column();

        qtyDigitColumn.setEditable(false);
        qtyDigitColumn.setModel("PROD_CLS.QTY_DIGIT");

        Column yearValColumn = new Column();

        yearValColumn.setEditable(false);
        yearValColumn.setModel("PROD_CLS.YEAR_VAL");

        Column seasonColumn = new Column();

        seasonColumn.setVisible(0);
        seasonColumn.setModel("PROD_CLS.SEASON");

        Column seasonDescColumn = new Column();

        seasonDescColumn.setPickList(new PickListDescriptor(seasonSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"SEASON"}, "DESCRIPTION", true));
        seasonDescColumn.setEditable(false);
        seasonDescColumn.setModel("SYS_CODE_DESC.SEASON_DESC");

        Column salesDateColumn = new Column();

        salesDateColumn.setEditable(false);
        salesDateColumn.setModel("PROD_CLS.SALES_DATE");

        Column expdDateColumn = new Column();

        expdDateColumn.setEditable(false);
        expdDateColumn.setModel("PROD_CLS.EXPD_DATE");

        Column batchNumColumn = new Column();

        batchNumColumn.setEditable(false);
        batchNumColumn.setModel("PROD_CLS.BATCH_NUM");

        Column mktSortColumn = new Column();

        mktSortColumn.setVisible(0);
        mktSortColumn.setModel("PROD_CLS.MKT_SORT");

        Column mktSortDescColumn = new Column();

        mktSortDescColumn.setPickList(new PickListDescriptor(mktSortSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"MKT_SORT"}, "DESCRIPTION", true));
        mktSortDescColumn.setEditable(false);
        mktSortDescColumn.setModel("SYS_CODE_DESC.MKT_SORT_DESC");

        Column mktTypeColumn = new Column();

        mktTypeColumn.setVisible(0);
        mktTypeColumn.setModel("PROD_CLS.MKT_TYPE");

        Column mktTypeDescColumn = new Column();

        mktTypeDescColumn.setPickList(new PickListDescriptor(mktTypeSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"MKT_TYPE"}, "DESCRIPTION", true));
        mktTypeDescColumn.setEditable(false);
        mktTypeDescColumn.setModel("SYS_CODE_DESC.MKT_TYPE_DESC");

        Column salesChnlColumn = new Column();

        salesChnlColumn.setVisible(0);
        salesChnlColumn.setModel("PROD_CLS.SALES_CHNL");

        Column salesChnlDescColumn = new Column();

        salesChnlDescColumn.setPickList(new PickListDescriptor(salesChnlSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"SALES_CHNL"}, "DESCRIPTION", true));
        salesChnlDescColumn.setEditable(false);
        salesChnlDescColumn.setModel("SYS_CODE_DESC.SALES_CHNL_DESC");

        Column prcLvlColumn = new Column();

        prcLvlColumn.setVisible(0);
        prcLvlColumn.setModel("PROD_CLS.PRC_LVL");

        Column prcLvlDescColumn = new Column();

        prcLvlDescColumn.setPickList(new PickListDescriptor(prcLvlSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"PRC_LVL"}, "DESCRIPTION", true));
        prcLvlDescColumn.setEditable(false);
        prcLvlDescColumn.setModel("SYS_CODE_DESC.PRC_LVL_DESC");

        // The list price comes straight from the loaded record and is not touched by the retail
        // price lookup.
        Column lstPriceColumn = new Column();

        lstPriceColumn.setEditable(false);
        lstPriceColumn.setModel("PROD_CLS.LST_PRICE");

        Column outMtrlColumn = new Column();

        outMtrlColumn.setEditable(false);
        outMtrlColumn.setModel("PROD_CLS.OUT_MTRL");

        Column inMtrlColumn = new Column();

        inMtrlColumn.setEditable(false);
        inMtrlColumn.setModel("PROD_CLS.IN_MTRL");

        Column stuffingColumn = new Column();

        stuffingColumn.setEditable(false);
        stuffingColumn.setModel("PROD_CLS.STUFFING");

        Column originColumn = new Column();

        originColumn.setEditable(false);
        originColumn.setModel("PROD_CLS.ORIGIN");

        Column mfrBrandIdColumn = new Column();

        mfrBrandIdColumn.setVisible(0);
        mfrBrandIdColumn.setModel("PROD_CLS.MFR_BRAND_ID");

        Column mfrBrandDescColumn = new Column();

        mfrBrandDescColumn.setEditable(false);
        mfrBrandDescColumn.setPickList(new PickListDescriptor(mfrBrandSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"MFR_BRAND_ID"}, "DESCRIPTION", true));
        mfrBrandDescColumn.setModel("SYS_CODE_DESC.MFR_BRAND_DESC");

        Column prodStdColumn = new Column();

        prodStdColumn.setVisible(0);
        prodStdColumn.setModel("PROD_CLS.PROD_STD");

        Column prodStdDescColumn = new Column();

        prodStdDescColumn.setEditable(false);
        prodStdDescColumn.setPickList(new PickListDescriptor(prodStdSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"PROD_STD"}, "DESCRIPTION", true));
        prodStdDescColumn.setModel("SYS_CODE_DESC.PROD_STD_DESC");

        Column prodGrdColumn = new Column();

        prodGrdColumn.setVisible(0);
        prodGrdColumn.setModel("PROD_CLS.PROD_GRD");

        Column prodGrdDescColumn = new Column();

        prodGrdDescColumn.setPickList(new PickListDescriptor(prodGradeSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"PROD_GRD"}, "DESCRIPTION", true));
        prodGrdDescColumn.setEditable(false);
        prodGrdDescColumn.setModel("SYS_CODE_DESC.PROD_GRD_DESC");

        // Design unit, stylist and operator each follow the same shape: a hidden ID plus read-only
        // code and name columns filled from the record.
        Column dsgnUnitIdColumn = new Column();

        dsgnUnitIdColumn.setVisible(0);
        dsgnUnitIdColumn.setModel("PROD_CLS.DSGN_UNIT_ID");

        Column dsgnUnitCodeColumn = new Column();

        dsgnUnitCodeColumn.setEditable(false);
        dsgnUnitCodeColumn.setModel("DSGN_UNIT.DSGN_UNIT_CODE");

        Column dsgnUnitNameColumn = new Column();

        dsgnUnitNameColumn.setEditable(false);
        dsgnUnitNameColumn.setModel("DSGN_UNIT.DSGN_UNIT_NAME");

        Column stylistIdColumn = new Column();

        stylistIdColumn.setVisible(0);
        stylistIdColumn.setModel("PROD_CLS.STYLIST_ID");

        Column stylistCodeColumn = new Column();

        stylistCodeColumn.setEditable(false);
        stylistCodeColumn.setModel("STYLIST.STYLIST_CODE");

        Column stylistNameColumn = new Column();

        stylistNameColumn.setEditable(false);
        stylistNameColumn.setModel("STYLIST.STYLIST_NAME");

        Column pbpNumColumn = new Column();

        pbpNumColumn.setEditable(false);
        pbpNumColumn.setModel("PROD_CLS.PBP_NUM");

        Column prodStyleColumn = new Column();

        prodStyleColumn.setVisible(0);
        prodStyleColumn.setModel("PROD_CLS.PROD_STYLE");

        Column prodStyleDescColumn = new Column();

        prodStyleDescColumn.setEditable(false);
        prodStyleDescColumn.setPickList(new PickListDescriptor(productStyleSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"PROD_STYLE"}, "DESCRIPTION", true));
        prodStyleDescColumn.setModel("SYS_CODE_DESC.PROD_STYLE_DESC");

        Column prodLineColumn = new Column();

        prodLineColumn.setVisible(0);
        prodLineColumn.setModel("PROD_CLS.PROD_LINE");

        Column prodLineDescColumn = new Column();

        prodLineDescColumn.setEditable(false);
        prodLineDescColumn.setPickList(new PickListDescriptor(productLineSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"PROD_LINE"}, "DESCRIPTION", true));
        prodLineDescColumn.setModel("SYS_CODE_DESC.PROD_LINE_DESC");

        Column storyLineColumn = new Column();

        storyLineColumn.setVisible(0);
        storyLineColumn.setModel("PROD_CLS.STORY_LINE");

        Column storyLineDescColumn = new Column();

        storyLineDescColumn.setEditable(false);
        storyLineDescColumn.setPickList(new PickListDescriptor(storyLineSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"STORY_LINE"}, "DESCRIPTION", true));
        storyLineDescColumn.setModel("SYS_CODE_DESC.STORY_LINE_DESC");

        Column isSampleColumn = new Column();

        isSampleColumn.setVisible(0);
        isSampleColumn.setModel("PROD_CLS.IS_SAMPLE");

        Column isSampleDescColumn = new Column();

        isSampleDescColumn.setPickList(new PickListDescriptor(booleanSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"IS_SAMPLE"}, "DESCRIPTION", true));
        isSampleDescColumn.setEditable(false);
        isSampleDescColumn.setModel("SYS_CODE_DESC.IS_SAMPLE_DESC");

        Column sampleNumColumn = new Column();

        sampleNumColumn.setEditable(false);
        sampleNumColumn.setModel("PROD_CLS.SAMPLE_NUM");

        Column prodLinkColumn = new Column();

        prodLinkColumn.setEditable(false);
        prodLinkColumn.setModel("PROD_CLS.PROD_LINK");

        Column inputCodeColumn = new Column();

        inputCodeColumn.setEditable(false);
        inputCodeColumn.setModel("PROD_CLS.INPUT_CODE");

        Column sharedColumn = new Column();

        sharedColumn.setVisible(0);
        sharedColumn.setModel("PROD_CLS.SHARED");

        Column sharedDescColumn = new Column();

        sharedDescColumn.setPickList(new PickListDescriptor(booleanSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"SHARED"}, "DESCRIPTION", true));
        sharedDescColumn.setEditable(false);
        sharedDescColumn.setModel("SYS_CODE_DESC.SHARED_DESC");

        Column ctrlUnitIdColumn = new Column();

        ctrlUnitIdColumn.setVisible(0);
        ctrlUnitIdColumn.setModel("PROD_CLS.CTRL_UNIT_ID");

        Column ctrlUnitCodeColumn = new Column();

        ctrlUnitCodeColumn.setEditable(false);
        ctrlUnitCodeColumn.setModel("CTRL_UNIT.CTRL_UNIT_CODE");

        Column ctrlUnitNameColumn = new Column();

        ctrlUnitNameColumn.setEditable(false);
        ctrlUnitNameColumn.setModel("CTRL_UNIT.CTRL_UNIT_NAME");

        Column seqNumColumn = new Column();

        seqNumColumn.setEditable(false);
        seqNumColumn.setModel("PROD_CLS.SEQ_NUM");

        // Both description columns take the same model and stay hidden and read-only.
        Column descriptionColumn = new Column();

        descriptionColumn.setVisible(0);
        descriptionColumn.setEditable(false);
        descriptionColumn.setModel("PROD_CLS.DESCRIPTION");

        Column descriptionCopyColumn = new Column();

        descriptionCopyColumn.setVisible(0);
        descriptionCopyColumn.setEditable(false);
        descriptionCopyColumn.setModel("PROD_CLS.DESCRIPTION");

        Column multiColorColumn = new Column();

        multiColorColumn.setVisible(0);
        multiColorColumn.setModel("PROD_CLS.MULTI_COLOR");

        Column multiColorDescColumn = new Column();

        multiColorDescColumn.setPickList(new PickListDescriptor(booleanSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"MULTI_COLOR"}, "DESCRIPTION", true));
        multiColorDescColumn.setEditable(false);
        multiColorDescColumn.setModel("SYS_CODE_DESC.MULTI_COLOR_DESC");

        Column colorIdColumn = new Column();

        colorIdColumn.setVisible(0);
        colorIdColumn.setModel("PROD_CLS.COLOR_ID");

        Column colorCodeColumn = new Column();

        // Colour code and colour name both resolve through colorSet on COLOR_ID, so one colour ID
        // on the row fills both columns.
        colorCodeColumn.setPickList(new PickListDescriptor(colorSet,
                new String[] {"COLOR_ID"}, new String[] {"COLOR_CODE"},
                new String[] {"COLOR_ID"}, "COLOR_CODE", true));
        colorCodeColumn.setEditable(false);
        colorCodeColumn.setModel("COLOR.COLOR_CODE");

        Column colorNameColumn = new Column();

        colorNameColumn.setPickList(new PickListDescriptor(colorSet,
                new String[] {"COLOR_ID"}, new String[] {"COLOR_NAME"},
                new String[] {"COLOR_ID"}, "COLOR_NAME", true));
        colorNameColumn.setEditable(false);
        colorNameColumn.setModel("COLOR.COLOR_NAME");

        Column colorCmtColumn = new Column();

        colorCmtColumn.setModel("PRODUCT.COLOR_CMT");

        Column multiSpecColumn = new Column();

        multiSpecColumn.setVisible(0);
        multiSpecColumn.setModel("PROD_CLS.MULTI_SPEC");

        Column multiSpecDescColumn = new Column();

        multiSpecDescColumn.setPickList(new PickListDescriptor(booleanSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"MULTI_SPEC"}, "DESCRIPTION", true));
        multiSpecDescColumn.setEditable(false);
        multiSpecDescColumn.setModel("SYS_CODE_DESC.MULTI_SPEC_DESC");

        // Spec group and spec scope resolve their names through their own lookup sets on the
        // matching ID.
        Column specGrpIdColumn = new Column();

        specGrpIdColumn.setVisible(0);
        specGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");

        Column specGrpNameColumn = new Column();

        specGrpNameColumn.setPickList(new PickListDescriptor(specGroupSet,
                new String[] {"SPEC_GRP_ID"}, new String[] {"SPEC_GRP_NAME"},
                new String[] {"SPEC_GRP_ID"}, "SPEC_GRP_NAME", true));
        specGrpNameColumn.setEditable(false);
        specGrpNameColumn.setModel("SPEC_GRP.SPEC_GRP_NAME");

        Column specScpIdColumn = new Column();

        specScpIdColumn.setModel("PROD_CLS.SPEC_SCP_ID");
        specScpIdColumn.setVisible(0);

        Column specScpNameColumn = new Column();

        specScpNameColumn.setModel("SPEC_SCP.SPEC_SCP_NAME");
        specScpNameColumn.setPickList(new PickListDescriptor(specScopeSet,
                new String[] {"SPEC_SCP_ID"}, new String[] {"SPEC_SCP_NAME"},
                new String[] {"SPEC_SCP_ID"}, "SPEC_SCP_NAME", true));
        specScpNameColumn.setEditable(false);

        Column specIdColumn = new Column();

        specIdColumn.setVisible(0);
        specIdColumn.setModel("PROD_CLS.SPEC_ID");

        Column specCodeColumn = new Column();

        // Spec code, number, name and description all resolve through specSet on SPEC_ID. Spec
        // code and number start hidden, and applyGroupBy shows only the number in product mode.
        specCodeColumn.setPickList(new PickListDescriptor(specSet,
                new String[] {"SPEC_ID"}, new String[] {"SPEC_CODE"},
                new String[] {"SPEC_ID"}, "SPEC_CODE", true));
        specCodeColumn.setVisible(0);
        specCodeColumn.setEditable(false);
        specCodeColumn.setModel("SPEC.SPEC_CODE");

        Column specNumColumn = new Column();

        specNumColumn.setPickList(new PickListDescriptor(specSet,
                new String[] {"SPEC_ID"}, new String[] {"SPEC_NUM"},
                new String[] {"SPEC_ID"}, "SPEC_NUM", true));
        specNumColumn.setVisible(0);
        specNumColumn.setEditable(false);
        specNumColumn.setModel("SPEC.SPEC_NUM");

        Column specNameColumn = new Column();

        specNameColumn.setPickList(new PickListDescriptor(specSet,
                new String[] {"SPEC_ID"}, new String[] {"SPEC_NAME"},
                new String[] {"SPEC_ID"}, "SPEC_NAME", true));
        specNameColumn.setEditable(false);
        specNameColumn.setModel("SPEC.SPEC_NAME");

        Column specDescColumn = new Column();

        specDescColumn.setPickList(new PickListDescriptor(specSet,
                new String[] {"SPEC_ID"}, new String[] {"DESCRIPTION"},
                new String[] {"SPEC_ID"}, "DESCRIPTION", true));
        specDescColumn.setEditable(false);
        specDescColumn.setModel("SPEC.DESCRIPTION");
        // Renamed to SPEC_DESC and captioned by joining the SPEC and SPEC.DESCRIPTION captions
        // without a separator.
        specDescColumn.setColumnName("SPEC_DESC");
        specDescColumn.setCaption(DataModel.getDefault().getCaption("SPEC") +
                DataModel.getDefault().getCaption("SPEC.DESCRIPTION"));

        Column specCmtColumn = new Column();

        specCmtColumn.setModel("PRODUCT.SPEC_CMT");

        Column stkAdoptedColumn = new Column();

        stkAdoptedColumn.setVisible(0);
        stkAdoptedColumn.setModel("PROD_CLS.STK_ADOPTED");

        Column stkAdoptedDescColumn = new Column();

        stkAdoptedDescColumn.setPickList(new PickListDescriptor(booleanSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"STK_ADOPTED"}, "DESCRIPTION", true));
        stkAdoptedDescColumn.setEditable(false);
        stkAdoptedDescColumn.setModel("SYS_CODE_DESC.STK_ADOPTED_DESC");

        Column uidAdoptedColumn = new Column();

        uidAdoptedColumn.setVisible(0);
        uidAdoptedColumn.setModel("PROD_CLS.UID_ADOPTED");

        Column uidAdoptedDescColumn = new Column();

        uidAdoptedDescColumn.setEditable(false);
        uidAdoptedDescColumn.setPickList(new PickListDescriptor(booleanSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"UID_ADOPTED"}, "DESCRIPTION", true));
        uidAdoptedDescColumn.setModel("SYS_CODE_DESC.UID_ADOPTED_DESC");

        Column stkGrdColumn = new Column();

        stkGrdColumn.setVisible(0);
        stkGrdColumn.setModel("PROD_CLS.STK_GRD");

        Column stkGrdDescColumn = new Column();

        stkGrdDescColumn.setEditable(false);
        stkGrdDescColumn.setPickList(new PickListDescriptor(stkGrdSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"STK_GRD"}, "DESCRIPTION", true));
        stkGrdDescColumn.setModel("SYS_CODE_DESC.STK_GRD_DESC");

        Column qcPctColumn = new Column();

        qcPctColumn.setEditable(false);
        qcPctColumn.setModel("PROD_CLS.QC_PCT");

        Column unitWgtColumn = new Column();

        unitWgtColumn.setEditable(false);
        unitWgtColumn.setModel("PROD_CLS.UNIT_WGT");

        Column unitVolColumn = new Column();

        unitVolColumn.setEditable(false);
        unitVolColumn.setModel("PROD_CLS.UNIT_VOL");

        Column unitLenColumn = new Column();

        unitLenColumn.setEditable(false);
        unitLenColumn.setModel("PROD_CLS.UNIT_LEN");

        Column unitWdColumn = new Column();

        unitWdColumn.setEditable(false);
        unitWdColumn.setModel("PROD_CLS.UNIT_WD");

        Column unitHtColumn = new Column();

        unitHtColumn.setEditable(false);
        unitHtColumn.setModel("PROD_CLS.UNIT_HT");

        Column stdPackQtyColumn = new Column();

        stdPackQtyColumn.setEditable(false);
        stdPackQtyColumn.setModel("PROD_CLS.STD_PACK_QTY");

        Column stdPackWgtColumn = new Column();

        stdPackWgtColumn.setEditable(false);
        stdPackWgtColumn.setModel("PROD_CLS.STD_PACK_WGT");

        Column stdPackVolColumn = new Column();

        stdPackVolColumn.setEditable(false);
        stdPackVolColumn.setModel("PROD_CLS.STD_PACK_VOL");

        Column stdPackLenColumn = new Column();

        stdPackLenColumn.setEditable(false);
        stdPackLenColumn.setModel("PROD_CLS.STD_PACK_LEN");

        Column stdPackWdColumn = new Column();

        stdPackWdColumn.setEditable(false);
        stdPackWdColumn.setModel("PROD_CLS.STD_PACK_WD");

        Column stdPackHtColumn = new Column();

        stdPackHtColumn.setEditable(false);
        stdPackHtColumn.setModel("PROD_CLS.STD_PACK_HT");

        Column pckTypeColumn = new Column();

        pckTypeColumn.setVisible(0);
        pckTypeColumn.setModel("PROD_CLS.PCK_TYPE");

        Column pckTypeDescColumn = new Column();

        pckTypeDescColumn.setEditable(false);
        pckTypeDescColumn.setPickList(new PickListDescriptor(pckTypeSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"PCK_TYPE"}, "DESCRIPTION", true));
        pckTypeDescColumn.setModel("SYS_CODE_DESC.PCK_TYPE_DESC");

        Column isPgbColumn = new Column();

        isPgbColumn.setVisible(0);
        isPgbColumn.setModel("PROD_CLS.IS_PGB");

        Column isPgbDescColumn = new Column();

        isPgbDescColumn.setEditable(false);
        isPgbDescColumn.setPickList(new PickListDescriptor(booleanSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"IS_PGB"}, "DESCRIPTION", true));
        isPgbDescColumn.setModel("SYS_CODE_DESC.IS_PGB_DESC");

        // Picture and thumbnail columns stay hidden, but they are part of the structure the report
        // copy inherits.
        Column prodPictColumn = new Column();

        prodPictColumn.setModel("PROD_CLS.PROD_PICT");
        prodPictColumn.setVisible(0);

        Column prodThumbColumn = new Column();

        prodThumbColumn.setModel("PROD_CLS.PROD_THUMB");
        prodThumbColumn.setVisible(0);

        Column prodStatusColumn = new Column();

        prodStatusColumn.setVisible(0);
        prodStatusColumn.setModel("PROD_CLS.PROD_STATUS");

        Column prodStatusDescColumn = new Column();

        prodStatusDescColumn.setPickList(new PickListDescriptor(prodStatusSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"PROD_STATUS"}, "DESCRIPTION", true));
        prodStatusDescColumn.setEditable(false);
        prodStatusDescColumn.setModel("SYS_CODE_DESC.PROD_STATUS_DESC");

        Column oprIdColumn = new Column();

        oprIdColumn.setVisible(0);
        oprIdColumn.setModel("PROD_CLS.OPR_ID");

        Column oprCodeColumn = new Column();

        oprCodeColumn.setEditable(false);
        oprCodeColumn.setModel("OPR.OPR_CODE");

        Column oprNameColumn = new Column();

        oprNameColumn.setEditable(false);
        oprNameColumn.setModel("OPR.OPR_NAME");

        Column updTimeColumn = new Column();

        updTimeColumn.setEditable(false);
        updTimeColumn.setModel("PROD_CLS.UPD_TIME");

        Column mktGrdColumn = new Column();

        mktGrdColumn.setEditable(false);
        mktGrdColumn.setModel("PROD_CLS.MKT_GRD");

        Column mktGrdDescColumn = new Column();

        mktGrdDescColumn.setPickList(new PickListDescriptor(mktGrdSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"MKT_GRD"}, "DESCRIPTION", true));
        mktGrdDescColumn.setEditable(false);
        mktGrdDescColumn.setModel("SYS_CODE_DESC.MKT_GRD_DESC");

        Column wsUnitPriceColumn = new Column();

        wsUnitPriceColumn.setEditable(false);
        // Wholesale and retail unit prices come from the loaded record. RT_UNIT_PRICE is then
        // overwritten by the retail price lookup whenever that lookup finds a price.
        wsUnitPriceColumn.setModel("UNIT_PROD_CLS.WS_UNIT_PRICE");

        Column rtUnitPriceColumn = new Column();

        rtUnitPriceColumn.setEditable(false);
        rtUnitPriceColumn.setModel("UNIT_PROD_CLS.RT_UNIT_PRICE");

        Column technologyColumn = new Column();

        technologyColumn.setEditable(false);
        technologyColumn.setModel("PROD_CLS.TECHNOLOGY");

        Column lblBcColumn = new Column();

        lblBcColumn.setEditable(false);
        lblBcColumn.setModel("PROD_CLS.LBL_BC");

        // An aggregated column summing COPIES over all rows. copiesSumLabel displays it as the
        // total in the bottom panel.
        Column copiesSumColumn = new Column();

        copiesSumColumn.setModel("COL_MDL.INT_QTY");
        copiesSumColumn.setColumnName("COPIES_SUM");
        copiesSumColumn.setCalcType(2);
        copiesSumColumn.setAgg(new AggDescriptor(null, "COPIES",
                new SumAggOperator()));

        // The hidden SYN_SN column is carried from the record like the other class fields.
        Column synSnColumn = new Column();

        synSnColumn.setModel("PROD_CLS.SYN_SN");
        synSnColumn.setVisible(0);
        // This array sets the column order of labelDataSet and of the report copy cloned from it
        // at the first print.
        this.labelDataSet.setColumns(new Column[] {
                prodUidColumn, copiesColumn, prodIdColumn, prodCodeColumn,
                prodClsIdColumn, prodClsCodeColumn, prodNameColumn,
                prodCatIdColumn, prodCatNameColumn,
                multiColorColumn, multiColorDescColumn, colorIdColumn,
                colorCodeColumn, colorNameColumn, colorCmtColumn,
                multiSpecColumn, multiSpecDescColumn, specGrpIdColumn,
                specGrpNameColumn, specScpIdColumn, specScpNameColumn,
                specIdColumn, specCodeColumn, specNumColumn, specNameColumn,
                specDescColumn, specCmtColumn, proportionColumn, innerBcColumn,
                intlBcColumn, brandIdColumn, brandNameColumn,
                genderColumn, genderDescColumn, suitePropColumn,
                suitePropDescColumn, suiteClsCodeColumn, suiteClsNameColumn,
                modelColumn, subModelColumn, mainStyleColumn,
                mainStyleDescColumn, assisStyleColumn, assisStyleDescColumn,
                subStyleColumn, subStyleDescColumn, multiEditionColumn,
                multiEditionDescColumn, editionColumn, editionDescColumn,
                editionCmtColumn, uomColumn, uomDescColumn, qtyDigitColumn,
                yearValColumn, seasonColumn, seasonDescColumn,
                salesDateColumn, expdDateColumn, batchNumColumn,
                mktSortColumn, mktSortDescColumn, mktTypeColumn,
                mktTypeDescColumn, salesChnlColumn, salesChnlDescColumn,
                prcLvlColumn, prcLvlDescColumn, lstPriceColumn,
                outMtrlColumn, inMtrlColumn, stuffingColumn, originColumn,
                mfrBrandIdColumn, mfrBrandDescColumn, prodStdColumn,
                prodStdDescColumn, prodGrdColumn, prodGrdDescColumn,
                dsgnUnitIdColumn, dsgnUnitCodeColumn, dsgnUnitNameColumn,
                stylistIdColumn, stylistCodeColumn, stylistNameColumn,
                pbpNumColumn, prodStyleColumn, prodStyleDescColumn,
                prodLineColumn, prodLineDescColumn,
                storyLineColumn, storyLineDescColumn, isSampleColumn,
                isSampleDescColumn, sampleNumColumn, prodLinkColumn,
                sharedColumn, sharedDescColumn,
                ctrlUnitIdColumn, ctrlUnitCodeColumn, ctrlUnitNameColumn,
                stkAdoptedColumn, stkAdoptedDescColumn, inputCodeColumn, seqNumColumn,
                descriptionColumn, descriptionCopyColumn, uidAdoptedColumn,
                uidAdoptedDescColumn, stkGrdColumn, stkGrdDescColumn,
                qcPctColumn, unitWgtColumn, unitVolColumn, unitLenColumn,
                unitWdColumn, unitHtColumn, stdPackQtyColumn,
                stdPackWgtColumn, stdPackVolColumn, stdPackLenColumn,
                stdPackWdColumn, stdPackHtColumn, pckTypeColumn,
                pckTypeDescColumn, isPgbColumn, isPgbDescColumn,
                prodPictColumn, prodThumbColumn, prodStatusColumn,
                prodStatusDescColumn, oprIdColumn, oprCodeColumn,
                oprNameColumn, updTimeColumn, mktGrdColumn,
                mktGrdDescColumn, wsUnitPriceColumn, rtUnitPriceColumn,
                technologyColumn, lblBcColumn, synSnColumn, copiesSumColumn
        });

        // The set is opened before the table binds to it, and before applyGroupBy deletes rows and
        // rebuilds the index.
        this.labelDataSet.open();
        // With no default close action, closing goes through ThisInternalFrameListener, which
        // stops the worker and disposes the frame.
        this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        this.addInternalFrameListener(this.new ThisInternalFrameListener());
        this.setResizable(true);
        this.setMaximizable(true);
        this.setIconifiable(true);
        this.setClosable(true);
        this.setTitle(DataModel.getDefault().getCaption("PRODUCT_LABEL"));

        GridBagLayout thisLayout = new GridBagLayout();

        // The content pane stacks in GridBag rows: toolbar 0, options 1, barcode builder 2, retail
        // price options 3, the split list and detail area 4, and totals 5. Only the split pane
        // takes extra height.
        this.getContentPane().setLayout(thisLayout);
        this.toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
        this.getContentPane().add(
                this.toolBar,
                new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0,
                                0, 0, 0), 0, 0));
        this.closeButton = new JButton();
        this.closeButton.setAction(this.closeAction);
        // Clearing the text leaves only the action's icon on the button, with the action's short
        // description as its tooltip. The same is done for each toolbar button.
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
        this.setupImportButton(this.importButton, this.importMenu);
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
        this.printButton = new JButton();
        this.printButton.setAction(this.printAction);
        this.printButton.setText("");
        this.toolBar.add(this.printButton);
        this.printAllButton = new JButton();
        this.printAllButton.setAction(this.printAllAction);
        this.printAllButton.setText("");
        this.toolBar.add(this.printAllButton);
        this.groupByFiller = new JPanel();
        // The filler sits between the print buttons and the grouping controls in the toolbar.
        this.toolBar.add(this.groupByFiller);
        this.groupByLabel = new JLabel();
        this.toolBar.add(this.groupByLabel);
        // The label text is the GROUP_BY pattern formatted with the PRODUCT caption.
        this.groupByLabel.setText(MessageFormat.format(
                DataModel.getDefault().getLabel("GROUP_BY"),
                DataModel.getDefault().getCaption("PRODUCT")));
        this.groupByCombo = new JComboBox();
        // The eight-letter prototype fixes the combo's width instead of letting it size itself to
        // its items.
        this.groupByCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
        // The listener calls applyGroupBy whenever a new grouping is selected, which also clears
        // the list.
        this.groupByCombo.addItemListener(new ProductGroupByComboItemListener());
        this.toolBar.add(this.groupByCombo);
        this.optionPanel = new JPanel();
        this.getContentPane().add(
                this.optionPanel,
                new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));

        GridBagLayout optionPanelLayout = new GridBagLayout();

        optionPanelLayout.rowHeights = new int[] {0, 5};
        // The 5-pixel columns are gaps between the label and control pairs of the option row; the
        // other columns size to their content.
        optionPanelLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 5, 0, 5, 0, 5};
        this.optionPanel.setLayout(optionPanelLayout);
        this.optionPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption(
                "OPTION"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        this.defaultCopiesLabel = new JLabel();
        this.optionPanel.add(
                this.defaultCopiesLabel,
                new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.defaultCopiesLabel.setText(DataModel.getDefault().getLabel("DEFAULT_COPIES"));
        // Initial value 1, minimum 1, no maximum, step 1, so the spinner never offers zero copies.
        this.defaultCopiesSpinner = new JSpinner(new SpinnerNumberModel(
                new Integer(1), new Integer(1), null, new Integer(1)));
        ((JSpinner.NumberEditor) this.defaultCopiesSpinner.getEditor()).getTextField().setColumns(5);
        this.optionPanel.add(
                this.defaultCopiesSpinner,
                new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.batchCopiesLabel = new JLabel();
        this.optionPanel.add(
                this.batchCopiesLabel,
                new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.batchCopiesLabel.setText(DataModel.getDefault().getLabel("COPIES_PER_BATCH"));
        // Same model shape as the default copies spinner. applyLookupData later replaces the
        // initial value from a system parameter.
        this.batchCopiesSpinner = new JSpinner(new SpinnerNumberModel(
                new Integer(1), new Integer(1), null, new Integer(1)));
        ((JSpinner.NumberEditor) this.batchCopiesSpinner.getEditor()).getTextField().setColumns(5);
        this.optionPanel.add(
                this.batchCopiesSpinner,
                new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.generateBcCheck = new JCheckBox(MessageFormat.format(DataModel.getDefault().getCaption(
                "GENERATE_OBJECT"),
                DataModel.getDefault().getCaption("BARCODE")));
        // Ticking shows the barcode builder panel and unticking hides it.
        this.generateBcCheck.addItemListener(new GenerateBcCheckItemListener());
        this.optionPanel.add(
                this.generateBcCheck,
                new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
                        0, 0));
        this.generateUidCheck = new JCheckBox(MessageFormat.format(DataModel.getDefault().getCaption(
                "GENERATE_OBJECT"),
                DataModel.getDefault().getCaption("UID")));
        // Ticking shows the archive box and sets its default from the UID file permission and the
        // validation mode.
        this.generateUidCheck.addItemListener(new GenerateUIDCheckItemListener());
        this.optionPanel.add(
                this.generateUidCheck,
                new GridBagConstraints(8, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));
        // Its visibility and selection are driven by refreshState and by the UID box listener.
        this.archiveCheck = new JCheckBox(DataModel.getDefault().getCaption("ARCHIVE"));
        this.optionPanel.add(
                this.archiveCheck,
                new GridBagConstraints(9, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
                        0, 0));
        this.retailPriceSourceCheck = new JCheckBox(MessageFormat.format(
                DataModel.getDefault().getCaption(
                        "SOURCE_OF"),
                DataModel.getDefault().getCaption(
                        "RETAIL_PRICE")));
        // Ticking shows the retail price panel. The class code listener also reads this box before
        // it uses the chosen retailer.
        this.retailPriceSourceCheck.addItemListener(new RetailPriceSourceCheckItemListener());
        this.optionPanel.add(
                this.retailPriceSourceCheck,
                new GridBagConstraints(10, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
                        0, 0));
        this.optionSpacerPanel = new JPanel();
        this.optionPanel.add(
                this.optionSpacerPanel,
                new GridBagConstraints(11, 0, 1, 1, 1.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.barcodeBuilderPanel = new BarcodeBuilderPanel();
        this.getContentPane().add(
                this.barcodeBuilderPanel,
                new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.barcodeBuilderPanel.setVisible(false);
        this.retailPricePanel = new JPanel();
        this.getContentPane().add(
                this.retailPricePanel,
                new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.retailPricePanel.setVisible(false);

        GridBagLayout retailPricePanelLayout = new GridBagLayout();

        retailPricePanelLayout.rowHeights = new int[] {0, 5};
        retailPricePanelLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
        this.retailPricePanel.setLayout(retailPricePanelLayout);
        this.retailPricePanel.setBorder(new TitledBorder(null, MessageFormat.format(
                DataModel.getDefault().getCaption(
                        "OPTION_OF"),
                DataModel.getDefault().getCaption(
                        "RETAIL_PRICE")), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        this.sysUnitHierLabel = new JLabel();
        this.sysUnitHierLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT_HIER"));
        this.retailPricePanel.add(
                this.sysUnitHierLabel,
                new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        // Its model, a blank entry followed by one CodeValue per hierarchy, is set in
        // applyLookupData. Both retailer listeners read the selected code.
        this.sysUnitHierCombo = new JComboBox();
        this.retailPricePanel.add(
                this.sysUnitHierCombo,
                new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.retailerNumLabel = new JLabel();
        this.retailerNumLabel.setText(DataModel.getDefault().getLabel("RETAILER.RETAILER_NUM"));
        this.retailPricePanel.add(
                this.retailerNumLabel,
                new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.retailerNumPanel = new JPanel();
        this.retailerNumPanel.setLayout(new BorderLayout());
        this.retailPricePanel.add(
                this.retailerNumPanel,
                new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));
        // Bound to retailerDataSet, so an entered number goes through the RETAILER_NUM change
        // listener.
        this.retailerNumField = new JdbTextField();
        this.retailerNumField.setDataSet(this.retailerDataSet);
        this.retailerNumField.setColumnName("RETAILER_NUM");
        this.retailerNumField.setColumns(8);
        this.retailerNumPanel.add(this.retailerNumField);
        this.retailerFindButton = new JdbButton();
        this.retailerFindButton.setMargin(new Insets(0, 0, 0, 0));
        this.retailerFindButton.setDataSet(this.retailerDataSet);
        this.retailerFindButton.setColumnName("RETAILER_NUM");
        this.retailerFindButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/find.png")));
        this.retailerNumPanel.add(this.retailerFindButton, BorderLayout.EAST);
        this.retailPriceFiller = new JPanel();
        this.retailPricePanel.add(
                this.retailPriceFiller,
                new GridBagConstraints(6, 0, 1, 1, 1.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.splitPane = new JSplitPane();
        this.getContentPane().add(
                this.splitPane,
                new GridBagConstraints(0, 4, 1, 1, 1.0, 1.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0),
                        0, 0));
        this.splitPane.setOneTouchExpandable(true);
        // A resize weight of 0.5 splits extra width evenly between the list and the detail panel.
        this.splitPane.setResizeWeight(0.5);
        this.listPanel = new JPanel();
        this.listPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("LIST"),
                TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        this.listPanel.setLayout(new BorderLayout());
        this.splitPane.setLeftComponent(this.listPanel);
        this.listScrollPane = new TableScrollPane();
        this.listPanel.add(this.listScrollPane);
        this.listTable = new JdbTable();
        this.listTable.setName("listTable");
        this.listTable.setDataSet(this.labelDataSet);
        this.listScrollPane.setViewportView(this.listTable);
        // The preferred size is 10 row heights wide and 20 tall. With a 16-pixel row height that
        // gives 160 by 320 pixels.
        this.listScrollPane.setPreferredSize(new Dimension(
                this.listTable.getRowHeight() * 10, this.listTable.getRowHeight() * 20));
        this.contentPanel = new JPanel();
        this.contentPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption(
                "CONTENT"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));

        GridBagLayout contentPanelLayout = new GridBagLayout();

        // Rows alternate between 5-pixel gaps and content rows 1, 3 and so on up to 25, which hold
        // the label and field pairs.
        contentPanelLayout.rowHeights = new int[] {5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5,
                0, 5, 0, 5, 0, 5, 0, 5, 0, 5};
        contentPanelLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
        this.contentPanel.setLayout(contentPanelLayout);
        this.splitPane.setRightComponent(this.contentPanel);
        this.copiesLabel = new JLabel();
        this.copiesLabel.setText(DataModel.getDefault().getLabel("COPIES"));
        this.contentPanel.add(
                this.copiesLabel,
                new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        // COPIES is the only detail field left editable. The others show values loaded by the code
        // listeners.
        this.copiesField = new JdbTextField();
        this.copiesField.setDataSet(this.labelDataSet);
        this.copiesField.setColumns(8);
        this.copiesField.setColumnName("COPIES");
        this.contentPanel.add(
                this.copiesField,
                new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.prodCodeLabel = new JLabel();
        this.prodCodeLabel.setText(DataModel.getDefault().getLabel("PRODUCT.PROD_CODE"));
        this.contentPanel.add(
                this.prodCodeLabel,
                new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        // Read-only here. Codes are typed or picked in the table, where the column listeners run.
        this.prodCodeField = new JdbTextField();
        this.prodCodeField.setEditable(false);
        this.prodCodeField.setDataSet(this.labelDataSet);
        this.prodCodeField.setColumns(15);
        this.prodCodeField.setColumnName("PROD_CODE");
        this.contentPanel.add(
                this.prodCodeField,
                new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));
        // Row 3 of the detail grid: the product code sits at columns 1 and 2, and the name starts
        // at column 5 and spans four columns.
        this.prodNameLabel = new JLabel();
        this.prodNameLabel.setText(DataModel.getDefault().getLabel("PROD_CLS.PROD_NAME"));
        this.contentPanel.add(
                this.prodNameLabel,
                new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.prodNameLabel.setLabelFor(this.prodNameField);
        this.prodNameField = new JdbTextField();
        this.prodNameField.setEditable(false);
        this.prodNameField.setDataSet(this.labelDataSet);
        this.prodNameField.setColumnName("PROD_NAME");
        this.contentPanel.add(
                this.prodNameField,
                new GridBagConstraints(5, 3, 4, 1, 1.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));
        // Row 5 holds the class code and the colour code and name. Row 7 holds the colour comment,
        // the spec number and the spec code.
        this.clsCodeLabel = new JLabel();
        this.clsCodeLabel.setText(DataModel.getDefault().getLabel("PROD_CLS.PROD_CLS_CODE"));
        this.contentPanel.add(
                this.clsCodeLabel,
                new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.clsCodeField = new JdbTextField();
        this.clsCodeField.setEditable(false);
        this.clsCodeField.setDataSet(this.labelDataSet);
        this.clsCodeField.setColumnName("PROD_CLS_CODE");
        this.contentPanel.add(
                this.clsCodeField,
                new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.colorCodeLabel = new JLabel();
        this.colorCodeLabel.setText(DataModel.getDefault().getLabel("COLOR.COLOR_CODE"));
        this.contentPanel.add(
                this.colorCodeLabel,
                new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.colorCodeField = new JdbTextField();
        this.colorCodeField.setEditable(false);
        this.colorCodeField.setColumns(10);
        this.colorCodeField.setDataSet(this.labelDataSet);
        this.colorCodeField.setColumnName("COLOR_CODE");
        this.contentPanel.add(
                this.colorCodeField,
                new GridBagConstraints(5, 5, 1, 1, 1.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.colorNameLabel = new JLabel();
        this.colorNameLabel.setText(DataModel.getDefault().getLabel("COLOR.COLOR_NAME"));
        this.contentPanel.add(
                this.colorNameLabel,
                new GridBagConstraints(7, 5, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.colorNameField = new JdbTextField();
        this.colorNameField.setEditable(false);
        this.colorNameField.setDataSet(this.labelDataSet);
        this.colorNameField.setColumns(10);
        this.colorNameField.setColumnName("COLOR_NAME");
        this.contentPanel.add(
                this.colorNameField,
                new GridBagConstraints(8, 5, 1, 1, 1.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.colorCmtLabel = new JLabel();
        this.colorCmtLabel.setText(DataModel.getDefault().getLabel("PRODUCT.COLOR_CMT"));
        this.contentPanel.add(
                this.colorCmtLabel,
                new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.colorCmtField = new JdbTextField();
        this.colorCmtField.setEditable(false);
        this.colorCmtField.setDataSet(this.labelDataSet);
        this.colorCmtField.setColumnName("COLOR_CMT");
        this.contentPanel.add(
                this.colorCmtField,
                new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.specNumLabel = new JLabel();
        this.specNumLabel.setText(DataModel.getDefault().getLabel("SPEC.SPEC_NUM"));
        this.contentPanel.add(
                this.specNumLabel,
                new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.specNumField = new JdbTextField();
        this.specNumField.setEditable(false);
        this.specNumField.setDataSet(this.labelDataSet);
        this.specNumField.setColumnName("SPEC_NUM");
        this.contentPanel.add(
                this.specNumField,
                new GridBagConstraints(5, 7, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.specCodeLabel = new JLabel();
        this.specCodeLabel.setText(DataModel.getDefault().getLabel("SPEC.SPEC_CODE"));
        this.contentPanel.add(
                this.specCodeLabel,
                new GridBagConstraints(7, 7, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.specCodeField = new JdbTextField();
        this.specCodeField.setEditable(false);
        this.specCodeField.setDataSet(this.labelDataSet);
        this.specCodeField.setColumnName("SPEC_CODE");
        this.contentPanel.add(
                this.specCodeField,
                new GridBagConstraints(8, 7, 1, 1, 1.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.specNameLabel = new JLabel();
        this.specNameLabel.setText(DataModel.getDefault().getLabel("SPEC.SPEC_NAME"));
        this.contentPanel.add(
                this.specNameLabel,
                new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.specNameField = new JdbTextField();
        this.specNameField.setEditable(false);
        this.specNameField.setDataSet(this.labelDataSet);
        this.specNameField.setColumnName("SPEC_NAME");
        this.contentPanel.add(
                this.specNameField,
                new GridBagConstraints(2, 9, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.specCmtLabel = new JLabel();
        this.specCmtLabel.setText(DataModel.getDefault().getLabel("PRODUCT.SPEC_CMT"));
        this.contentPanel.add(
                this.specCmtLabel,
                new GridBagConstraints(4, 9, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.specCmtField = new JdbTextField();
        this.specCmtField.setEditable(false);
        this.specCmtField.setDataSet(this.labelDataSet);
        this.specCmtField.setColumnName("SPEC_CMT");
        this.contentPanel.add(
                this.specCmtField,
                new GridBagConstraints(5, 9, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));
        // The edition description shares row 9 with the spec name and spec comment.
        this.editionLabel = new JLabel();
        this.editionLabel.setText(DataModel.getDefault().getLabel("PROD_CLS.EDITION"));
        this.contentPanel.add(
                this.editionLabel,
                new GridBagConstraints(7, 9, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.editionLabel.setLabelFor(this.editionDescField);
        this.editionDescField = new JdbTextField();
        this.editionDescField.setEditable(false);
        this.editionDescField.setDataSet(this.labelDataSet);
        this.editionDescField.setColumnName("EDITION_DESC");
        this.contentPanel.add(
                this.editionDescField,
                new GridBagConstraints(8, 9, 1, 1, 1.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.editionCmtLabel = new JLabel();
        this.editionCmtLabel.setText(DataModel.getDefault().getLabel("PRODUCT.EDITION_CMT"));
        this.contentPanel.add(
                this.editionCmtLabel,
                new GridBagConstraints(1, 11, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.editionCmtLabel.setLabelFor(this.editionCmtField);
        this.editionCmtField = new JdbTextField();
        this.editionCmtField.setEditable(false);
        this.editionCmtField.setDataSet(this.labelDataSet);
        this.editionCmtField.setColumnName("EDITION_CMT");
        this.contentPanel.add(
                this.editionCmtField,
                new GridBagConstraints(2, 11, 1, 1, 1.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));
        // Row 11 holds the edition comment and the inner and international barcodes. printLabels
        // may overwrite either barcode.
        this.innerBcLabel = new JLabel();
        this.innerBcLabel.setText(DataModel.getDefault().getLabel("PRODUCT.INNER_BC"));
        this.contentPanel.add(
                this.innerBcLabel,
                new GridBagConstraints(4, 11, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.innerBcField = new JdbTextField();
        this.innerBcField.setEditable(false);
        this.innerBcField.setDataSet(this.labelDataSet);
        this.innerBcField.setColumnName("INNER_BC");
        this.contentPanel.add(
                this.innerBcField,
                new GridBagConstraints(5, 11, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.intlBcLabel = new JLabel();
        this.intlBcLabel.setText(DataModel.getDefault().getLabel("PRODUCT.INTL_BC"));
        this.contentPanel.add(
                this.intlBcLabel,
                new GridBagConstraints(7, 11, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.intlBcField = new JdbTextField();
        this.intlBcField.setEditable(false);
        this.intlBcField.setDataSet(this.labelDataSet);
        this.intlBcField.setColumnName("INTL_BC");
        this.contentPanel.add(
                this.intlBcField,
                new GridBagConstraints(8, 11, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));
        // Rows 13 to 23 continue the same three-pair layout for brand, gender, style, material,
        // grade, price and stylist values.
        this.brandNameLabel = new JLabel();
        this.brandNameLabel.setText(DataModel.getDefault().getLabel("BRAND.BRAND_NAME"));
        this.contentPanel.add(
                this.brandNameLabel,
                new GridBagConstraints(1, 13, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.brandNameField = new JdbTextField();
        this.brandNameField.setEditable(false);
        this.brandNameLabel.setLabelFor(this.brandNameField);
        this.brandNameField.setDataSet(this.labelDataSet);
        this.brandNameField.setColumnName("BRAND_NAME");
        this.contentPanel.add(
                this.brandNameField,
                new GridBagConstraints(2, 13, 1, 1, 1.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.genderLabel = new JLabel();
        this.genderLabel.setText(DataModel.getDefault().getLabel("PROD_CLS.GENDER"));
        this.contentPanel.add(
                this.genderLabel,
                new GridBagConstraints(4, 13, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.genderField = new JdbTextField();
        this.genderField.setEditable(false);
        this.genderLabel.setLabelFor(this.genderField);
        this.genderField.setDataSet(this.labelDataSet);
        this.genderField.setColumnName("GENDER_DESC");
        this.contentPanel.add(
                this.genderField,
                new GridBagConstraints(5, 13, 1, 1, 1.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.proportionLabel = new JLabel();
        this.proportionLabel.setText(DataModel.getDefault().getLabel("PRODUCT.PROPORTION"));
        this.contentPanel.add(
                this.proportionLabel,
                new GridBagConstraints(7, 13, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.proportionField = new JdbTextField();
        this.proportionField.setEditable(false);
        this.proportionField.setDataSet(this.labelDataSet);
        this.proportionField.setColumnName("PROPORTION");
        this.contentPanel.add(
                this.proportionField,
                new GridBagConstraints(8, 13, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.modelLabel = new JLabel();
        this.modelLabel.setText(DataModel.getDefault().getLabel("PROD_CLS.MODEL"));
        this.contentPanel.add(
                this.modelLabel,
                new GridBagConstraints(1, 15, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.modelField = new JdbTextField();
        this.modelField.setEditable(false);
        this.modelLabel.setLabelFor(this.modelField);
        this.modelField.setDataSet(this.labelDataSet);
        this.modelField.setColumnName("MODEL");
        this.contentPanel.add(
                this.modelField,
                new GridBagConstraints(2, 15, 1, 1, 1.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.subModelLabel = new JLabel();
        this.subModelLabel.setText(DataModel.getDefault().getLabel("PROD_CLS.SUB_MODEL"));
        this.contentPanel.add(
                this.subModelLabel,
                new GridBagConstraints(4, 15, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.subModelField = new JdbTextField();
        this.subModelField.setEditable(false);
        this.subModelLabel.setLabelFor(this.subModelField);
        this.subModelField.setDataSet(this.labelDataSet);
        this.subModelField.setColumnName("SUB_MODEL");
        this.contentPanel.add(
                this.subModelField,
                new GridBagConstraints(5, 15, 1, 1, 1.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.yearValLabel = new JLabel();
        this.yearValLabel.setText(DataModel.getDefault().getLabel("PROD_CLS.YEAR_VAL"));
        this.contentPanel.add(
                this.yearValLabel,
                new GridBagConstraints(7, 15, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.yearValLabel.setLabelFor(this.yearValField);
        this.yearValField = new JdbTextField();
        this.yearValField.setEditable(false);
        this.yearValField.setDataSet(this.labelDataSet);
        this.yearValField.setColumnName("YEAR_VAL");
        this.contentPanel.add(
                this.yearValField,
                new GridBagConstraints(8, 15, 1, 1, 1.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.mainStyleLabel = new JLabel();
        this.mainStyleLabel.setText(DataModel.getDefault().getLabel("PROD_CLS.MAIN_STYLE"));
        this.contentPanel.add(
                this.mainStyleLabel,
                new GridBagConstraints(1, 17, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.mainStyleField = new JdbTextField();
        this.mainStyleField.setEditable(false);
        this.mainStyleLabel.setLabelFor(this.mainStyleField);
        this.mainStyleField.setDataSet(this.labelDataSet);
        this.mainStyleField.setColumnName("MAIN_STYLE_DESC");
        this.contentPanel.add(
                this.mainStyleField,
                new GridBagConstraints(2, 17, 1, 1, 1.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.assisStyleLabel = new JLabel();
        this.assisStyleLabel.setText(DataModel.getDefault().getLabel("PROD_CLS.ASSIS_STYLE"));
        this.contentPanel.add(
                this.assisStyleLabel,
                new GridBagConstraints(4, 17, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.assisStyleField = new JdbTextField();
        this.assisStyleField.setEditable(false);
        this.assisStyleLabel.setLabelFor(this.assisStyleField);
        this.assisStyleField.setDataSet(this.labelDataSet);
        this.assisStyleField.setColumnName("ASSIS_STYLE_DESC");
        this.contentPanel.add(
                this.assisStyleField,
                new GridBagConstraints(5, 17, 1, 1, 1.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.subStyleLabel = new JLabel();
        this.subStyleLabel.setText(DataModel.getDefault().getLabel("PROD_CLS.SUB_STYLE"));
        this.contentPanel.add(
                this.subStyleLabel,
                new GridBagConstraints(7, 17, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.subStyleField = new JdbTextField();
        this.subStyleField.setEditable(false);
        this.subStyleLabel.setLabelFor(this.subStyleField);
        this.subStyleField.setDataSet(this.labelDataSet);
        this.subStyleField.setColumnName("SUB_STYLE_DESC");
        this.contentPanel.add(
                this.subStyleField,
                new GridBagConstraints(8, 17, 1, 1, 1.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.outMtrlLabel = new JLabel();
        this.outMtrlLabel.setText(DataModel.getDefault().getLabel("PROD_CLS.OUT_MTRL"));
        this.contentPanel.add(
                this.outMtrlLabel,
                new GridBagConstraints(1, 19, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.outMtrlField = new JdbTextField();
        this.outMtrlField.setEditable(false);
        this.outMtrlLabel.setLabelFor(this.outMtrlField);
        this.outMtrlField.setDataSet(this.labelDataSet);
        this.outMtrlField.setColumnName("OUT_MTRL");
        this.contentPanel.add(
                this.outMtrlField,
                new GridBagConstraints(2, 19, 1, 1, 1.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.inMtrlLabel = new JLabel();
        this.inMtrlLabel.setText(DataModel.getDefault().getLabel("PROD_CLS.IN_MTRL"));
        this.contentPanel.add(
                this.inMtrlLabel,
                new GridBagConstraints(4, 19, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.inMtrlField = new JdbTextField();
        this.inMtrlField.setEditable(false);
        this.inMtrlLabel.setLabelFor(this.inMtrlField);
        this.inMtrlField.setDataSet(this.labelDataSet);
        this.inMtrlField.setColumnName("IN_MTRL");
        this.contentPanel.add(
                this.inMtrlField,
                new GridBagConstraints(5, 19, 1, 1, 1.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.prodStdLabel = new JLabel();
        this.prodStdLabel.setText(DataModel.getDefault().getLabel("PROD_CLS.PROD_STD"));
        this.contentPanel.add(
                this.prodStdLabel,
                new GridBagConstraints(7, 19, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.prodStdField = new JdbTextField();
        this.prodStdField.setEditable(false);
        this.prodStdLabel.setLabelFor(this.prodStdField);
        this.prodStdField.setDataSet(this.labelDataSet);
        this.prodStdField.setColumnName("PROD_STD_DESC");
        this.contentPanel.add(
                this.prodStdField,
                new GridBagConstraints(8, 19, 1, 1, 1.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.prodGradeLabel = new JLabel();
        this.prodGradeLabel.setText(DataModel.getDefault().getLabel("PROD_CLS.PROD_GRD"));
        this.contentPanel.add(
                this.prodGradeLabel,
                new GridBagConstraints(1, 21, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.prodGradeField = new JdbTextField();
        this.prodGradeField.setEditable(false);
        this.prodGradeLabel.setLabelFor(this.prodGradeField);
        this.prodGradeField.setDataSet(this.labelDataSet);
        this.prodGradeField.setColumnName("PROD_GRD_DESC");
        this.contentPanel.add(
                this.prodGradeField,
                new GridBagConstraints(2, 21, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.isSampleLabel = new JLabel();
        this.isSampleLabel.setText(DataModel.getDefault().getLabel("PROD_CLS.IS_SAMPLE"));
        this.contentPanel.add(
                this.isSampleLabel,
                new GridBagConstraints(4, 21, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.isSampleLabel.setLabelFor(this.isSampleField);
        this.isSampleField = new JdbTextField();
        this.isSampleField.setEditable(false);
        this.isSampleField.setDataSet(this.labelDataSet);
        this.isSampleField.setColumnName("IS_SAMPLE_DESC");
        this.contentPanel.add(
                this.isSampleField,
                new GridBagConstraints(5, 21, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.sampleNumLabel = new JLabel();
        this.sampleNumLabel.setText(DataModel.getDefault().getLabel("PROD_CLS.SAMPLE_NUM"));
        this.contentPanel.add(
                this.sampleNumLabel,
                new GridBagConstraints(7, 21, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.sampleNumLabel.setLabelFor(this.sampleNumField);
        this.sampleNumField = new JdbTextField();
        this.sampleNumField.setEditable(false);
        this.sampleNumField.setDataSet(this.labelDataSet);
        this.sampleNumField.setColumnName("SAMPLE_NUM");
        this.contentPanel.add(
                this.sampleNumField,
                new GridBagConstraints(8, 21, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.lstPriceLabel = new JLabel();
        this.lstPriceLabel.setText(DataModel.getDefault().getLabel("PROD_CLS.LST_PRICE"));
        this.contentPanel.add(
                this.lstPriceLabel,
                new GridBagConstraints(1, 23, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.lstPriceField = new JdbTextField();
        this.lstPriceField.setEditable(false);
        this.lstPriceLabel.setLabelFor(this.lstPriceField);
        this.lstPriceField.setDataSet(this.labelDataSet);
        this.lstPriceField.setColumnName("LST_PRICE");
        this.contentPanel.add(
                this.lstPriceField,
                new GridBagConstraints(2, 23, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.stylistCodeLabel = new JLabel();
        this.stylistCodeLabel.setText(DataModel.getDefault().getLabel("STYLIST.STYLIST_CODE"));
        this.contentPanel.add(
                this.stylistCodeLabel,
                new GridBagConstraints(4, 23, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.stylistCodeField = new JdbTextField();
        this.stylistCodeField.setEditable(false);
        this.stylistCodeLabel.setLabelFor(this.stylistCodeField);
        this.stylistCodeField.setDataSet(this.labelDataSet);
        this.stylistCodeField.setColumnName("STYLIST_CODE");
        this.contentPanel.add(
                this.stylistCodeField,
                new GridBagConstraints(5, 23, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.stylistNameLabel = new JLabel();
        this.stylistNameLabel.setText(DataModel.getDefault().getLabel("STYLIST.STYLIST_NAME"));
        this.contentPanel.add(
                this.stylistNameLabel,
                new GridBagConstraints(7, 23, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.stylistNameField = new JdbTextField();
        this.stylistNameField.setEditable(false);
        this.stylistNameLabel.setLabelFor(this.stylistNameField);
        this.stylistNameField.setEditable(false);
        this.stylistNameField.setDataSet(this.labelDataSet);
        this.stylistNameField.setColumnName("STYLIST_NAME");
        this.contentPanel.add(
                this.stylistNameField,
                new GridBagConstraints(8, 23, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));
        // Row 25 holds technology and the label barcode. LBL_BC is the third column that
        // printLabels can fill.
        this.technologyLabel = new JLabel();
        this.technologyLabel.setText(DataModel.getDefault().getLabel("PROD_CLS.TECHNOLOGY"));
        this.contentPanel.add(
                this.technologyLabel,
                new GridBagConstraints(1, 25, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.technologyField = new JdbTextField();
        this.technologyField.setEditable(false);
        this.technologyLabel.setLabelFor(this.technologyField);
        this.technologyField.setDataSet(this.labelDataSet);
        this.technologyField.setColumnName("TECHNOLOGY");
        this.contentPanel.add(
                this.technologyField,
                new GridBagConstraints(2, 25, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.lblBcLabel = new JLabel();
        this.lblBcLabel.setText(DataModel.getDefault().getLabel("PROD_CLS.LBL_BC"));
        this.contentPanel.add(
                this.lblBcLabel,
                new GridBagConstraints(4, 25, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.lblBcField = new JdbTextField();
        this.lblBcField.setEditable(false);
        this.lblBcLabel.setLabelFor(this.lblBcField);
        this.lblBcField.setDataSet(this.labelDataSet);
        this.lblBcField.setColumnName("LBL_BC");
        this.contentPanel.add(
                this.lblBcField,
                new GridBagConstraints(5, 25, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));
        // The filler takes all spare height in the detail panel, so the fields stay packed at the
        // top.
        this.contentFiller = new JPanel();
        this.contentPanel.add(
                this.contentFiller,
                new GridBagConstraints(1, 26, 5, 1, 0.0, 1.0,
                        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
                        0, 0));
        // The bottom panel holds the worker's progress area on its west side and the totals in its
        // centre.
        this.bottomPanel = new JPanel();
        this.getContentPane().add(
                this.bottomPanel,
                new GridBagConstraints(0, 5, 1, 1, 1.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.bottomPanel.setLayout(new BorderLayout(0, 0));
        this.westPanel = new JPanel();
        this.bottomPanel.add(this.westPanel, BorderLayout.WEST);
        this.westPanel.setLayout(new BorderLayout());
        this.totalPanel = new JPanel();
        this.bottomPanel.add(this.totalPanel, BorderLayout.CENTER);

        GridBagLayout totalPanelLayout = new GridBagLayout();

        totalPanelLayout.rowHeights = new int[] {5, 0, 5};
        totalPanelLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
        this.totalPanel.setLayout(totalPanelLayout);
        this.totalSpacerPanel = new JPanel();
        this.totalPanel.add(
                this.totalSpacerPanel,
                new GridBagConstraints(3, 1, 1, 1, 1.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));

        this.totalLabel = new JLabel();
        this.totalLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("TOTAL_VALUE"),
                DataModel.getDefault().getCaption(
                        "COPIES")));
        this.totalPanel.add(
                this.totalLabel,
                new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        // Bound to the aggregated COPIES_SUM column, so it shows the total copies of all rows.
        this.copiesSumLabel = new JdbLabel();
        this.copiesSumLabel.setDataSet(this.labelDataSet);
        this.copiesSumLabel.setColumnName("COPIES_SUM");
        this.totalPanel.add(
                this.copiesSumLabel,
                new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0));
        this.copiesSumLabel.setText("0");
        this.rowCountCaptionLabel = new JLabel();
        this.rowCountCaptionLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
        this.totalPanel.add(
                this.rowCountCaptionLabel,
                new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        // Not bound to any column. refreshState sets its text to the row count.
        this.rowCountLabel = new JdbLabel();
        this.rowCountLabel.setText("0");
        this.totalPanel.add(
                this.rowCountLabel,
                new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE,
                        new Insets(0, 0, 0, 0), 0, 0));
        // The popup lists the seven document types in three separated groups, and ImportAction
        // shows it below the import button.
        this.importMenu = new JPopupMenu();
        this.salesOrderMenuItem = new JMenuItem();
        this.salesOrderMenuItem.setText(DataModel.getDefault().getCaption("SLO"));
        // setAction replaces the item text with the action's name, which here is the same caption.
        // The same holds for each item below.
        this.salesOrderMenuItem.setAction(this.importSalesOrderAction);
        this.importMenu.add(this.salesOrderMenuItem);
        this.purchaseOrderMenuItem = new JMenuItem();
        this.purchaseOrderMenuItem.setText(DataModel.getDefault().getCaption("PUO"));
        this.purchaseOrderMenuItem.setAction(this.importPurchaseOrderAction);
        this.importMenu.add(this.purchaseOrderMenuItem);
        this.importMenu.addSeparator();
        this.salesContractMenuItem = new JMenuItem();
        this.salesContractMenuItem.setText(DataModel.getDefault().getCaption("SLC"));
        this.salesContractMenuItem.setAction(this.importSalesContractAction);
        this.importMenu.add(this.salesContractMenuItem);
        this.purchaseContractMenuItem = new JMenuItem();
        this.purchaseContractMenuItem.setText(DataModel.getDefault().getCaption("PUC"));
        this.purchaseContractMenuItem.setAction(this.importPurchaseContractAction);
        this.importMenu.add(this.purchaseContractMenuItem);
        this.importMenu.addSeparator();
        this.goodsReceiptMenuItem = new JMenuItem();
        this.goodsReceiptMenuItem.setText(DataModel.getDefault().getCaption("GRN"));
        this.goodsReceiptMenuItem.setAction(this.importGoodsReceiptNoteAction);
        this.importMenu.add(this.goodsReceiptMenuItem);
        this.goodsDeliveryMenuItem = new JMenuItem();
        this.goodsDeliveryMenuItem.setText(DataModel.getDefault().getCaption("GDN"));
        this.goodsDeliveryMenuItem.setAction(this.importGoodsDeliveryNoteAction);
        this.importMenu.add(this.goodsDeliveryMenuItem);
        this.importMenu.addSeparator();
        this.transferNoteMenuItem = new JMenuItem();
        this.transferNoteMenuItem.setText(DataModel.getDefault().getCaption("TFN"));
        this.transferNoteMenuItem.setAction(this.importTransferNoteAction);
        this.importMenu.add(this.transferNoteMenuItem);
    }

    private void setupImportButton(JButton button, final JPopupMenu menu) {
    }

    /**
     * Runs on the worker thread when the frame first opens. It fetches every lookup list in a
     * fixed slot order that applyLookupData reads back by index, so the two methods must change
     * together.
     */
    private Object fetchLookupData() throws Exception {
        // The slots are indexed 0 to 32, matching the indexes applyLookupData reads.
        RecordSet[] recordSets = new RecordSet[33];

        recordSets[0] = BrandHelper.getRecordSet();
        recordSets[1] = SysCodeHelper.getRecordSet("GENDER");
        recordSets[2] = SysCodeHelper.getRecordSet("MAIN_STYLE");
        recordSets[3] = SysCodeHelper.getRecordSet("ASSIS_STYLE");
        recordSets[4] = SysCodeHelper.getRecordSet("SUB_STYLE");
        recordSets[5] = SysCodeHelper.getRecordSet("EDITION");
        recordSets[6] = SysCodeHelper.getRecordSet("UOM");
        recordSets[7] = SysCodeHelper.getRecordSet("SEASON");
        recordSets[8] = SysCodeHelper.getRecordSet("MKT_SORT");
        recordSets[9] = SysCodeHelper.getRecordSet("PROD_STD");
        recordSets[10] = SysCodeHelper.getRecordSet("PROD_GRD");
        recordSets[11] = SysCodeHelper.getRecordSet("BOOLEAN");
        recordSets[12] = ColorHelper.getRecordSet();
        recordSets[13] = SpecGroupHelper.getRecordSet();
        recordSets[14] = SpecHelper.getRecordSet();
        recordSets[15] = SysCodeHelper.getRecordSet("PROD_STATUS");
        // Slots 16 and 17 are fetched but are not loaded into any data set.
        recordSets[16] = SysPhraseHelper.getRecordSet("OUT_MTRL");
        recordSets[17] = SysPhraseHelper.getRecordSet("IN_MTRL");
        recordSets[18] = SysCodeHelper.getRecordSet("SALES_MODE");
        recordSets[19] = SysCodeHelper.getRecordSet("SUITE_PROP");
        recordSets[20] = SysCodeHelper.getRecordSet("PROD_LBL_STYLE");
        recordSets[21] = SysCodeHelper.getRecordSet("MKT_TYPE");
        recordSets[22] = SpecScopeHelper.getRecordSet();
        recordSets[23] = SysCodeHelper.getRecordSet("MKT_GRD");
        recordSets[24] = SysCodeHelper.getRecordSet("SALES_CHNL");
        recordSets[25] = SysCodeHelper.getRecordSet("PRC_LVL");
        recordSets[26] = SysCodeHelper.getRecordSet("MFR_BRAND_ID");
        recordSets[27] = SysCodeHelper.getRecordSet("PROD_STYLE");
        recordSets[28] = SysCodeHelper.getRecordSet("PROD_LINE");
        recordSets[29] = SysCodeHelper.getRecordSet("STORY_LINE");
        recordSets[30] = SysCodeHelper.getRecordSet("PCK_TYPE");
        recordSets[31] = SysCodeHelper.getRecordSet("STK_GRD");
        recordSets[32] = SysUnitHierarchyHelper.getJoinedRecordSet();
        // The barcode panel prepares its data in this same job, and applyLookupData later calls
        // prepared on it.
        this.barcodeBuilderPanel.prepareData();
        this.uidValidationMode = SysParameterHelper.getValue("PRODUCT_UID_VALIDATION_MODE");

        return recordSets;
    }

    /**
     * Runs on the event thread with the result of fetchLookupData. It fills the pick lists, the
     * grouping and hierarchy combos, and the batch size, and finally applies the grouping, which
     * also builds the print listeners.
     */
    private void applyLookupData(Object lookupData) {
        DataSetHelper.loadFromRecordSet(this.brandSet, ((RecordSet[]) lookupData)[0]);
        DataSetHelper.loadFromRecordSet(this.genderSet, ((RecordSet[]) lookupData)[1]);
        DataSetHelper.loadFromRecordSet(this.mainStyleSet, ((RecordSet[]) lookupData)[2]);
        DataSetHelper.loadFromRecordSet(this.assisStyleSet, ((RecordSet[]) lookupData)[3]);
        DataSetHelper.loadFromRecordSet(this.subStyleSet, ((RecordSet[]) lookupData)[4]);
        DataSetHelper.loadFromRecordSet(this.editionSet, ((RecordSet[]) lookupData)[5]);
        DataSetHelper.loadFromRecordSet(this.uomSet, ((RecordSet[]) lookupData)[6]);
        DataSetHelper.loadFromRecordSet(this.seasonSet, ((RecordSet[]) lookupData)[7]);
        DataSetHelper.loadFromRecordSet(this.mktSortSet, ((RecordSet[]) lookupData)[8]);
        DataSetHelper.loadFromRecordSet(this.prodStdSet, ((RecordSet[]) lookupData)[9]);
        DataSetHelper.loadFromRecordSet(this.prodGradeSet, ((RecordSet[]) lookupData)[10]);
        DataSetHelper.loadFromRecordSet(this.booleanSet, ((RecordSet[]) lookupData)[11]);
        DataSetHelper.loadFromRecordSet(this.colorSet, ((RecordSet[]) lookupData)[12]);
        DataSetHelper.loadFromRecordSet(this.specGroupSet, ((RecordSet[]) lookupData)[13]);
        DataSetHelper.loadFromRecordSet(this.specSet, ((RecordSet[]) lookupData)[14]);
        DataSetHelper.loadFromRecordSet(this.prodStatusSet, ((RecordSet[]) lookupData)[15]);
        DataSetHelper.loadFromRecordSet(this.salesModeSet, ((RecordSet[]) lookupData)[18]);
        DataSetHelper.loadFromRecordSet(this.suitePropSet, ((RecordSet[]) lookupData)[19]);
        DataSetHelper.loadFromRecordSet(this.labelStyleSet, ((RecordSet[]) lookupData)[20]);
        DataSetHelper.loadFromRecordSet(this.mktTypeSet, ((RecordSet[]) lookupData)[21]);
        DataSetHelper.loadFromRecordSet(this.specScopeSet, ((RecordSet[]) lookupData)[22]);
        DataSetHelper.loadFromRecordSet(this.mktGrdSet, ((RecordSet[]) lookupData)[23]);
        DataSetHelper.loadFromRecordSet(this.salesChnlSet, ((RecordSet[]) lookupData)[24]);
        DataSetHelper.loadFromRecordSet(this.prcLvlSet, ((RecordSet[]) lookupData)[25]);
        DataSetHelper.loadFromRecordSet(this.mfrBrandSet, ((RecordSet[]) lookupData)[26]);
        DataSetHelper.loadFromRecordSet(this.productStyleSet, ((RecordSet[]) lookupData)[27]);
        DataSetHelper.loadFromRecordSet(this.productLineSet, ((RecordSet[]) lookupData)[28]);
        DataSetHelper.loadFromRecordSet(this.storyLineSet, ((RecordSet[]) lookupData)[29]);
        DataSetHelper.loadFromRecordSet(this.pckTypeSet, ((RecordSet[]) lookupData)[30]);
        DataSetHelper.loadFromRecordSet(this.stkGrdSet, ((RecordSet[]) lookupData)[31]);

        RecordSet unitHierRecordSet = ((RecordSet[]) lookupData)[32];

        DataSetHelper.loadFromRecordSet(this.unitHierSet, unitHierRecordSet);
        // Setting the model selects PRODUCT, so product grouping is the starting mode.
        this.groupByCombo.setModel(new DefaultComboBoxModel<CodeValue>(new Vector<CodeValue>(
                Arrays.asList(new CodeValue[] {
                        new CodeValue("PRODUCT", DataModel.getDefault().getCaption(
                                "PRODUCT")),
                        new CodeValue("PRODUCT_CLASS", DataModel.getDefault().getCaption(
                                "PROD_CLS"))
                        }))));

        Vector<CodeValue> codeValues = new Vector<CodeValue>();

        // A leading blank entry means no hierarchy is chosen. With it selected, the retailer
        // number falls back to the current owner.
        codeValues.add(new CodeValue("", ""));

        // Each hierarchy adds a CodeValue made of its UNIT_HIER_ID and UNIT_HIER_NAME, in the
        // order the record set returns them.
        for (int i = 0; i < unitHierRecordSet.recordCount(); i++) {
            codeValues.add(new CodeValue(
                    unitHierRecordSet.getRecord(i).getField("UNIT_HIER_ID").getString(),
                    unitHierRecordSet.getRecord(i).getField("UNIT_HIER_NAME").getString()));
        }

        this.sysUnitHierCombo.setModel(new DefaultComboBoxModel<CodeValue>(codeValues));
        // Moving to the first row before insertRow(true) places the blank row ahead of the loaded
        // rows, in line with the combo's order.
        this.unitHierSet.first();
        // A blank row with a null ID is inserted into the hierarchy set to match the blank combo
        // entry.
        this.unitHierSet.insertRow(true);
        this.unitHierSet.setAssignedNull("UNIT_HIER_ID");
        this.unitHierSet.setString("UNIT_HIER_NAME", "");
        this.unitHierSet.post();

        // The batch size defaults to 1 when the system parameter is missing or is not an integer.
        Integer batchCopies = new Integer(1);

        // The Integer constructor throws NumberFormatException for a null or non-numeric value,
        // and the empty catch then keeps the default.
        try {
            batchCopies = new Integer(
                    SysParameterHelper.getValue("PRODUCT_LABEL_COPIES_PER_BATCH_WHEN_PRINTING"));
        } catch (Exception e) {
        }

        this.batchCopiesSpinner.setValue(batchCopies);
        // prepared pairs with the prepareData call made in the opening job.
        this.barcodeBuilderPanel.prepared();
        // applyGroupBy runs last, so the columns and print listeners match the combo model set up
        // just above.
        this.applyGroupBy();
    }

    /**
     * Reads the four function permissions for the current user. If the label permission is
     * missing, the frame closes itself after loading.
     */
    private void loadPermissions() throws Exception {
        // One error holder is shared by all four checks, and its text is not read, so a refusal
        // only leaves the flag false.
        VariantHolder errorMsg = new VariantHolder();

        // Each check passes a null first argument and Global.UNKNOWN_ID as the unit, and the
        // boolean result is stored as it is.
        this.productLabelAllowed = SysUserPaHelper.validate(null, "PRODUCT_LABEL",
                Global.UNKNOWN_ID, errorMsg);
        this.barcodeAllowed = SysUserPaHelper.validate(null, "BARCODE_GENERATE",
                Global.UNKNOWN_ID, errorMsg);
        this.uidAllowed = SysUserPaHelper.validate(null, "PRODUCT_UID_GENERATE",
                Global.UNKNOWN_ID, errorMsg);
        this.uidFileAddAllowed = SysUserPaHelper.validate(null, "PRODUCT_UID_FILE_ADD",
                Global.UNKNOWN_ID, errorMsg);
    }

    /**
     * Adds the lines of one chosen document to the label list. Lines for a product or class
     * already listed add their QTY to that row's COPIES instead of adding a row.
     */
    private void importFromDocument(String docType) {
        // A closed label set makes the import do nothing.
        if (!this.labelDataSet.isOpen()) {
            return;
        }

        RecordSet rs = null;
        ConditionTree conditionTree = new ConditionTree();
        ConditionJointNode root = null;

        // Only documents whose EFFECTIVE flag is T are offered.
        conditionTree.setRoot(root = new ConditionJointNode("AND"));

        ConditionLeafNode node = new ConditionLeafNode("EFFECTIVE", 22, "=");

        node.setString("T");
        conditionTree.addChildLast(root, node);

        // Every failure inside, including the invalid codes message, ends in the catch at the
        // bottom of the method.
        try {
            // A null result from the selection dialog ends the method with the list unchanged.
            if ((rs = DocHelper.select(this, docType, conditionTree, false, false)) != null) {
                // An empty new row is dropped rather than posted, because posting it would fail
                // the required code check.
                if (this.labelDataSet.isEditingNewRow() && this.labelDataSet.isNull("PROD_ID")) {
                    this.labelDataSet.cancel();
                } else {
                    // Otherwise any pending edit is posted before document lines are matched or
                    // added.
                    this.labelDataSet.post();
                }

                RecordSet returnRS = null;
                Class entityClass = null;
                Object[] parameters = null;
                VariantHolder bodySetHolder = new VariantHolder();

                bodySetHolder.value = null;

                VariantHolder errorMsg = new VariantHolder();
                int returnIndex = -1;

                if (docType.equals("SLC")) {
                    entityClass = SalesContract.class;
                    // Only the first chosen document is imported. Each document type is fetched by
                    // unit ID and its own number field, and its lines come back in slot 1 of the
                    // body array.
                    parameters = new Object[] {rs.getRecord(0).getField("UNIT_ID").getNumber(), rs.getRecord(0).getField("SLC_NUM").getString()};
                    bodySetHolder.value = new RecordSet[4];
                    ((RecordSet[]) bodySetHolder.value)[1] = new RecordSet();
                    returnIndex = 1;
                } else if (docType.equals("SLO")) {
                    // Sales orders use a three-slot body array, and purchase orders below do the
                    // same. The contract and note types use four slots.
                    entityClass = SalesOrder.class;
                    parameters = new Object[] {rs.getRecord(0).getField("UNIT_ID").getNumber(), rs.getRecord(0).getField("SLO_NUM").getString()};
                    bodySetHolder.value = new RecordSet[3];
                    ((RecordSet[]) bodySetHolder.value)[1] = new RecordSet();
                    returnIndex = 1;
                } else if (docType.equals("PUC")) {
                    entityClass = PurchaseContract.class;
                    parameters = new Object[] {rs.getRecord(0).getField("UNIT_ID").getNumber(), rs.getRecord(0).getField("PUC_NUM").getString()};
                    bodySetHolder.value = new RecordSet[4];
                    ((RecordSet[]) bodySetHolder.value)[1] = new RecordSet();
                    returnIndex = 1;
                } else if (docType.equals("PUO")) {
                    entityClass = PurchaseOrder.class;
                    parameters = new Object[] {rs.getRecord(0).getField("UNIT_ID").getNumber(), rs.getRecord(0).getField("PUO_NUM").getString()};
                    bodySetHolder.value = new RecordSet[3];
                    ((RecordSet[]) bodySetHolder.value)[1] = new RecordSet();
                    returnIndex = 1;
                } else if (docType.equals("GRN")) {
                    entityClass = GoodsReceiptNote.class;
                    // Receipt and delivery notes are both fetched by the STB_NUM field of the
                    // chosen record.
                    parameters = new Object[] {rs.getRecord(0).getField("UNIT_ID").getNumber(), rs.getRecord(0).getField("STB_NUM").getString()};
                    bodySetHolder.value = new RecordSet[4];
                    ((RecordSet[]) bodySetHolder.value)[1] = new RecordSet();
                    returnIndex = 1;
                } else if (docType.equals("GDN")) {
                    entityClass = GoodsDeliveryNote.class;
                    parameters = new Object[] {rs.getRecord(0).getField("UNIT_ID").getNumber(), rs.getRecord(0).getField("STB_NUM").getString()};
                    bodySetHolder.value = new RecordSet[4];
                    ((RecordSet[]) bodySetHolder.value)[1] = new RecordSet();
                    returnIndex = 1;
                } else if (docType.equals("TFN")) {
                    // Transfer notes use their TFN_NUM field and a four-slot body array like the
                    // contracts.
                    entityClass = TransferNote.class;
                    parameters = new Object[] {rs.getRecord(0).getField("UNIT_ID").getNumber(), rs.getRecord(0).getField("TFN_NUM").getString()};
                    bodySetHolder.value = new RecordSet[4];
                    ((RecordSet[]) bodySetHolder.value)[1] = new RecordSet();
                    returnIndex = 1;
                }

                // The stub is cast to EntityWaiter for the shared get call. returnRS is read only
                // when get reports success.
                if (((EntityWaiter) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(entityClass)).get(parameters, bodySetHolder, errorMsg)) {
                    returnRS = ((RecordSet[]) bodySetHolder.value)[returnIndex];

                    String productCodeName = ((CodeValue) this.groupByCombo.getSelectedItem()).code.toString();
                    // The ID and code columns follow the grouping, so document lines are matched
                    // by product ID in product mode and by class ID in class mode.
                    String productIdName = productCodeName.equals("PRODUCT") ? "PROD_ID" : "PROD_CLS_ID";
                    String productCodeName2 = productCodeName.equals("PRODUCT") ? "PROD_CODE" : "PROD_CLS_CODE";
                    // A search row holding only the ID column, reused for every document line.
                    DataRow row = new DataRow(this.labelDataSet, productIdName);
                    BigDecimal totalQty = BigDecimal.ZERO;
                    String prodCode = "";

                    try {
                        this.invalidProdCodes.clear();

                        for (int i = 0; i < returnRS.recordCount(); i++) {
                            Record returnRecord = returnRS.getRecord(i);

                            row.setBigDecimal(productIdName, returnRecord.getField(productIdName).getNumber());

                            // In this frame's data sets, 32 is the option value passed to locate
                            // when looking for a row with the given ID.
                            if (this.labelDataSet.locate(row, Locate.FIRST)) {
                                // Example: a listed row with COPIES 5 and a line with QTY 3 ends
                                // with COPIES 8.
                                totalQty = this.labelDataSet.getBigDecimal("COPIES");

                                this.labelDataSet.setBigDecimal("COPIES",
                                        returnRecord.getField("QTY").getNumber().add(totalQty));
                                this.labelDataSet.post();
                            } else {
                                // Setting the code starts the column's lookup. A code that cannot
                                // be resolved throws, the half-made row is deleted, and the code
                                // is reported once.
                                this.labelDataSet.insertRow(false);

                                try {
                                    prodCode = returnRecord.getField(productCodeName2).getString();
                                    // Setting the code runs the column's change listener, which
                                    // resolves the code and loads the rest of the row.
                                    this.labelDataSet.setString(productCodeName2, prodCode);
                                    // totalQty is zeroed so that a new row's COPIES equals the
                                    // line's QTY, replacing any default copies the listener put
                                    // in.
                                    totalQty = BigDecimal.ZERO;
                                    this.labelDataSet.setBigDecimal("COPIES",
                                            returnRecord.getField("QTY").getNumber().add(totalQty));
                                    this.labelDataSet.post();
                                } catch (Exception e) {
                                    // prodCode holds the code of the failing line, so each bad
                                    // code is listed once however many lines carry it.
                                    if (!this.invalidProdCodes.contains(prodCode)) {
                                        this.invalidProdCodes.add(prodCode);
                                    }

                                    // The failed insert is deleted so the loop can carry on with
                                    // the next line.
                                    this.labelDataSet.deleteRow();
                                }
                            }
                        }
                    } catch (Throwable e) {
                        // If the loop stops on an error after collecting invalid codes, the
                        // invalid-code message is raised instead of the original error.
                        if (this.invalidProdCodes != null && this.invalidProdCodes.size() > 0) {
                            StringBuffer msg = new StringBuffer(resources.getString(
                                    "MSG_THE_FOLLOWING_PRODUCTS_ARE_INVALID"));
                            String[] invalidProdCodesArray = this.invalidProdCodes.toArray(new String[0]);

                            Arrays.sort(invalidProdCodesArray);

                            for (int i = 0; i < invalidProdCodesArray.length; i++) {
                                // Codes are listed sorted, ten to a line. For example, 12 codes
                                // give one line of 10 and one line of 2, separated by commas
                                // within a line.
                                if (i % 10 == 0) {
                                    msg.append(System.getProperty("line.separator"));
                                }

                                if (i % 10 != 0) {
                                    msg.append(", ");
                                }

                                msg.append(invalidProdCodesArray[i]);
                            }

                            throw new IllogicException(msg.toString());
                        }

                        // Without collected codes, the original error is rethrown unchanged to the
                        // outer catch.
                        throw e;
                    }

                    // After a loop that finishes, bad codes are still reported, and the lines that
                    // resolved stay added.
                    if (this.invalidProdCodes != null && this.invalidProdCodes.size() > 0) {
                        StringBuffer msg = new StringBuffer(resources.getString(
                                "MSG_THE_FOLLOWING_PRODUCTS_ARE_INVALID"));
                        String[] invalidProdCodesArray = this.invalidProdCodes.toArray(new String[0]);

                        Arrays.sort(invalidProdCodesArray);

                        for (int i = 0; i < invalidProdCodesArray.length; i++) {
                            if (i % 10 == 0) {
                                msg.append(System.getProperty("line.separator"));
                            }

                            if (i % 10 != 0) {
                                msg.append(", ");
                            }

                            msg.append(invalidProdCodesArray[i]);
                        }

                        throw new IllogicException(msg.toString());
                    }
                }
            }
        } catch (Exception e) {
            // Every failure is rethrown unchecked with only its message kept, so the action's
            // caller sees it.
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Toolbar action that closes the frame through its default close handling.
     */
    private class CloseAction extends AbstractAction {
        CloseAction() {
            super(DataModel.getDefault().getCaption("CLOSE"), null);

            // Outside design time the icon is loaded from the class path. At design time it is
            // left out.
            if (!Beans.isDesignTime()) {
                this.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
                        "com/jalratro/workbench/resources/buttons/close.png")));
            }

            this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLOSE"));
        }

        public void actionPerformed(ActionEvent event) {
            // doDefaultCloseAction raises the closing event, which ThisInternalFrameListener
            // handles by stopping the worker and disposing the frame.
            ProductLabelFrame.this.doDefaultCloseAction();
        }
    }

    /**
     * Starts a new empty row. checkRequiredCode runs when the row is added, so a row without a
     * code is refused.
     */
    private class NewAction extends AbstractAction {
        NewAction() {
            super(DataModel.getDefault().getCaption("APPEND"), null);

            if (!Beans.isDesignTime()) {
                this.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
                        "com/jalratro/workbench/resources/buttons/add.png")));
            }

            this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("APPEND"));
        }

        public void actionPerformed(ActionEvent event) {
            ProductLabelFrame.this.labelDataSet.insertRow(false);
        }
    }

    /**
     * Shows the document type menu instead of importing directly.
     */
    private class ImportAction extends AbstractAction {
        ImportAction() {
            super(DataModel.getDefault().getCaption("IMPORT"), null);

            if (!Beans.isDesignTime()) {
                this.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
                        "com/jalratro/workbench/resources/buttons/import.png")));
            }

            this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("IMPORT"));
        }

        public void actionPerformed(ActionEvent event) {
            // The menu opens just below the button, at its left edge.
            importMenu.show(importButton, 0, importButton.getHeight());
        }
    }

    /**
     * Adds several rows at once from a multi-select product or class dialog, matching the current
     * grouping.
     */
    private class BatchAction extends AbstractAction {
        BatchAction() {
            super(DataModel.getDefault().getCaption("APPEND_LINES"), null);

            if (!Beans.isDesignTime()) {
                this.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
                        "com/jalratro/workbench/resources/buttons/batch.png")));
            }

            this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
                    "APPEND_LINES"));
        }

        public void actionPerformed(ActionEvent event) {
            if (!ProductLabelFrame.this.labelDataSet.isOpen()) {
                return;
            }

            RecordSet rs = null;

            // Adds one row per chosen class or product by setting its code. The column listeners
            // then load the rest of the row.
            if (((CodeValue) ProductLabelFrame.this.groupByCombo.getSelectedItem()).code.toString().equals(
                    "PRODUCT_CLASS")) {
                // A null return from the dialog ends the action with the list unchanged.
                if ((rs = ProductClassSelectDialog.select(ProductLabelFrame.this, null, true,
                        false)) != null) {
                    if (ProductLabelFrame.this.labelDataSet.isEditingNewRow()
                            && ProductLabelFrame.this.labelDataSet.isNull("PROD_CLS_ID")) {
                        ProductLabelFrame.this.labelDataSet.cancel();
                    } else {
                        ProductLabelFrame.this.labelDataSet.post();
                    }

                    for (int i = 0; i < rs.recordCount(); i++) {
                        // The chosen record is left in place so that the column listener skips a
                        // second server lookup for it.
                        ProductLabelFrame.this.currentProductClass = rs.getRecord(i);
                        // Each pick becomes its own inserted row. Setting the code runs the class
                        // listener with the stored record.
                        ProductLabelFrame.this.labelDataSet.insertRow(false);
                        ProductLabelFrame.this.labelDataSet.setString("PROD_CLS_CODE",
                                ProductLabelFrame.this.currentProductClass.getField(
                                        "PROD_CLS_CODE").getString());
                        ProductLabelFrame.this.labelDataSet.post();
                    }

                    return;
                }
            } else {
                // The product branch mirrors the class branch, using PROD_CODE and currentProduct.
                if ((rs = ProductSelectDialog.select(ProductLabelFrame.this, null, true, false)) != null) {
                    if (ProductLabelFrame.this.labelDataSet.isEditingNewRow()
                            && ProductLabelFrame.this.labelDataSet.isNull("PROD_ID")) {
                        ProductLabelFrame.this.labelDataSet.cancel();
                    } else {
                        ProductLabelFrame.this.labelDataSet.post();
                    }

                    for (int i = 0; i < rs.recordCount(); i++) {
                        ProductLabelFrame.this.currentProduct = rs.getRecord(i);
                        ProductLabelFrame.this.labelDataSet.insertRow(false);
                        ProductLabelFrame.this.labelDataSet.setString("PROD_CODE",
                                ProductLabelFrame.this.currentProduct.getField("PROD_CODE").getString());
                        ProductLabelFrame.this.labelDataSet.post();
                    }

                    return;
                }
            }
        }
    }

    /**
     * Menu action for sales orders. The other document actions below differ only in the type code
     * they pass.
     */
    private class ImportSalesOrderAction extends AbstractAction {
        ImportSalesOrderAction() {
            super(DataModel.getDefault().getCaption("SLO"), null);
        }

        public void actionPerformed(ActionEvent event) {
            importFromDocument("SLO");
        }
    }

    /**
     * Purchase order import, passing the PUO type code.
     */
    private class ImportPurchaseOrderAction extends AbstractAction {
        ImportPurchaseOrderAction() {
            super(DataModel.getDefault().getCaption("PUO"), null);
        }

        public void actionPerformed(ActionEvent event) {
            importFromDocument("PUO");
        }
    }

    /**
     * Sales contract import, passing the SLC type code.
     */
    private class ImportSalesContractAction extends AbstractAction {
        ImportSalesContractAction() {
            super(DataModel.getDefault().getCaption("SLC"), null);
        }

        public void actionPerformed(ActionEvent event) {
            importFromDocument("SLC");
        }
    }

    /**
     * Purchase contract import, passing the PUC type code.
     */
    private class ImportPurchaseContractAction extends AbstractAction {
        ImportPurchaseContractAction() {
            super(DataModel.getDefault().getCaption("PUC"), null);
        }

        public void actionPerformed(ActionEvent event) {
            importFromDocument("PUC");
        }
    }

    /**
     * Goods receipt note import, passing the GRN type code.
     */
    private class ImportGoodsReceiptNoteAction extends AbstractAction {
        ImportGoodsReceiptNoteAction() {
            super(DataModel.getDefault().getCaption("GRN"), null);
        }

        public void actionPerformed(ActionEvent event) {
            importFromDocument("GRN");
        }
    }

    /**
     * Goods delivery note import, passing the GDN type code.
     */
    private class ImportGoodsDeliveryNoteAction extends AbstractAction {
        ImportGoodsDeliveryNoteAction() {
            super(DataModel.getDefault().getCaption("GDN"), null);
        }

        public void actionPerformed(ActionEvent event) {
            importFromDocument("GDN");
        }
    }

    /**
     * Transfer note import, passing the TFN type code.
     */
    private class ImportTransferNoteImportAction extends AbstractAction {
        ImportTransferNoteImportAction() {
            super(DataModel.getDefault().getCaption("TFN"), null);
        }

        public void actionPerformed(ActionEvent event) {
            importFromDocument("TFN");
        }
    }

    /**
     * Deletes the current row of the label set. The data change listener then refreshes the
     * actions and the count.
     */
    private class RemoveAction extends AbstractAction {
        RemoveAction() {
            super(DataModel.getDefault().getCaption("REMOVE"), null);

            if (!Beans.isDesignTime()) {
                this.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
                        "com/jalratro/workbench/resources/buttons/delete.png")));
            }

            this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("REMOVE"));
        }

        public void actionPerformed(ActionEvent event) {
            ProductLabelFrame.this.labelDataSet.deleteRow();
        }
    }

    /**
     * Deletes every row of the label set. The UID map and the price cache are not touched.
     */
    private class ClearAction extends AbstractAction {
        ClearAction() {
            super(DataModel.getDefault().getCaption("CLEAR"), null);

            if (!Beans.isDesignTime()) {
                this.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
                        "com/jalratro/workbench/resources/buttons/clear.png")));
            }

            this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR"));
        }

        public void actionPerformed(ActionEvent event) {
            ProductLabelFrame.this.labelDataSet.deleteAllRows();
        }
    }

    /**
     * Prints the selected rows. printLabels first does any barcode or UID generation and then
     * calls printListener.
     */
    private class PrintAction extends AbstractAction {
        private ActionListener printListener = null;

        PrintAction() {
            super(DataModel.getDefault().getCaption("PRINT_SINGLE"), null);

            if (!Beans.isDesignTime()) {
                this.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
                        "com/jalratro/workbench/resources/buttons/print.png")));
            }

            this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
                    "PRINT_SINGLE"));
        }

        public void actionPerformed(ActionEvent event) {
            ProductLabelFrame.this.printLabels(printListener);
        }
    }

    private class PrintAllAction extends AbstractAction {
        private ActionListener printListener = null;

        PrintAllAction() {
            super(DataModel.getDefault().getCaption("PRINT_ALL"), null);

            if (!Beans.isDesignTime()) {
                this.putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
                        "com/jalratro/workbench/resources/buttons/printAll.png")));
            }

            this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("PRINT_ALL"));
        }

        public void actionPerformed(ActionEvent event) {
            // Print All prints every row by selecting them all first, because printing works from
            // the selection.
            ProductLabelFrame.this.listTable.selectAll();
            ProductLabelFrame.this.printLabels(printListener);
        }
    }

    /**
     * Shows the archive box while UIDs are to be generated and sets its default selection.
     */
    private class GenerateUIDCheckItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent event) {
            // Without the UID file permission, archiving is forced off and disabled.
            ProductLabelFrame.this.archiveCheck.setVisible(event.getStateChange() == ItemEvent.SELECTED);

            if (!ProductLabelFrame.this.uidFileAddAllowed) {
                ProductLabelFrame.this.archiveCheck.setSelected(false);
                ProductLabelFrame.this.archiveCheck.setEnabled(false);
            }

            // Archiving is checked by default only when the validation mode parameter is V and the
            // box can be used.
            if (ProductLabelFrame.this.archiveCheck.isVisible()
                    && ProductLabelFrame.this.archiveCheck.isEnabled()
                    && ProductLabelFrame.this.uidValidationMode != null
                    && ProductLabelFrame.this.uidValidationMode.equals("V")) {
                ProductLabelFrame.this.archiveCheck.setSelected(true);
            } else {
                ProductLabelFrame.this.archiveCheck.setSelected(false);
            }
        }
    }

    /**
     * Keeps the barcode builder panel's visibility in step with the barcode box.
     */
    private class GenerateBcCheckItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent event) {
            ProductLabelFrame.this.barcodeBuilderPanel.setVisible(event.getStateChange() == ItemEvent.SELECTED);
        }
    }

    /**
     * Keeps the retail price option panel's visibility in step with its box.
     */
    private class RetailPriceSourceCheckItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent event) {
            ProductLabelFrame.this.retailPricePanel.setVisible(event.getStateChange() == ItemEvent.SELECTED);
        }
    }

    /**
     * Reacts to grouping changes made in the toolbar combo.
     */
    private class ProductGroupByComboItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent event) {
            // JComboBox reports both the deselected and the selected item. Handling only SELECTED
            // runs applyGroupBy once per switch.
            if (event.getStateChange() != ItemEvent.SELECTED) {
                return;
            }

            applyGroupBy();
        }
    }

    /**
     * Keeps the toolbar actions and the row count in step with the label set.
     */
    private class DataSetDataChangeListener extends DataChangeAdapter {
        public void dataChanged(DataChangeEvent event) {
            // Events of this kind are ignored. Every other data change refreshes the actions and
            // the row count.
            if (event.getID() == 3) {
                return;
            }

            ProductLabelFrame.this.refreshState();
        }
    }

    /**
     * Runs the required code check whenever a row is added.
     */
    private class DataSetEditListener extends EditAdapter {
        public void adding(DataSet dataSet, ReadWriteRow row) {
            checkRequiredCode(dataSet, row);
        }
    }

    /**
     * Custom editor for PROD_CODE that picks one product from the dialog.
     */
    private class DataSetProdCodeColumnCustomEditListener implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet rs = null;

            // Picking from the dialog stores the record so that validate can use it without a
            // lookup.
            if ((rs = ProductSelectDialog.select(ProductLabelFrame.this, null, false, false)) != null) {
                ProductLabelFrame.this.currentProduct = rs.getRecord(0);

                Variant newValue = new Variant(Variant.STRING);

                newValue.setString(ProductLabelFrame.this.currentProduct.getField("PROD_CODE").getString());

                return newValue;
            }

            // A cancelled dialog returns null, and currentProduct is left as it was.
            return null;
        }
    }

    /**
     * Resolves a new PROD_CODE into a full product row with default copies and a retail price.
     */
    private class DataSetProdCodeColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
            String prodCode = newValue.getString();

            // Clearing the code wipes the row but keeps the copy count the user entered.
            if (prodCode.length() == 0) {
                // Example: COPIES 4 survives the clear. A null COPIES is put back as null.
                BigDecimal copies = null;

                if (!dataSet.isNull("COPIES")) {
                    copies = dataSet.getBigDecimal("COPIES");
                }

                // clearValues empties every column of the current row before COPIES is put back.
                dataSet.clearValues();
                dataSet.setBigDecimal("COPIES", copies);
            } else {
                VariantHolder result = new VariantHolder();

                // A typed code, with no record from the dialog, is resolved on the server. The
                // stored code is replaced by the server's spelling.
                if (ProductLabelFrame.this.currentProduct == null) {
                    // getByNumber fills result with the matching product. A false return throws
                    // with the server message, which rejects the typed code.
                    result.value = new TransientRecordSet();

                    VariantHolder errorMsg = new VariantHolder();

                    if (!ProductHelper.getByNumber(prodCode, true, ProductLabelFrame.this, result, errorMsg)) {
                        throw new Exception((String) errorMsg.value);
                    }

                    ProductLabelFrame.this.currentProduct = ((RecordSet) result.value).getRecord(0);
                    newValue.setString(ProductLabelFrame.this.currentProduct.getField("PROD_CODE").getString());
                }

                try {
                    // Copies the product record's fields onto the row being edited.
                    DataSetHelper.loadRowFromRecord(dataSet, ProductLabelFrame.this.currentProduct,
                            true);

                    // A COPIES value already present, such as one kept when the code was cleared,
                    // is left as it is.
                    if (dataSet.isNull("COPIES")) {
                        dataSet.setBigDecimal(
                                "COPIES",
                                new BigDecimal(
                                        ((Integer) ProductLabelFrame.this.defaultCopiesSpinner.getValue()).intValue()));
                    }

                    // The price comes from the current owner unless a positive retailer ID has
                    // been chosen. Unlike the class listener, this does not check the retail price
                    // option box.
                    BigDecimal retailerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");

                    if (!ProductLabelFrame.this.retailerDataSet.isNull("RETAILER_ID") &&
                            ProductLabelFrame.this.retailerDataSet.getBigDecimal("RETAILER_ID").
                            compareTo(BigDecimal.ZERO) > 0) {
                        retailerId = ProductLabelFrame.this.retailerDataSet.getBigDecimal("RETAILER_ID");
                    }

                    BigDecimal prodClsId = ProductLabelFrame.this.currentProduct.getField(
                            "PROD_CLS_ID").getNumber();

                    // The price is fetched only when the class differs from the last priced one.
                    // Products of the same class reuse currentPrice, even if the retailer has
                    // changed since.
                    if (!prodClsId.equals(ProductLabelFrame.this.lastPriceProdClsId)) {
                        RetailPrice priceUnit = new RMIProxy(
                                Consumer.getDefaultConsumer().getSession()).newStub(
                                RetailPrice.class);
                        VariantHolder priceHolder = new VariantHolder();
                        VariantHolder errorHolder = new VariantHolder();

                        // The lookup passes the chosen or owner ID, Global.GLOBAL_ID, the code PB
                        // and the class ID. A false result stores null.
                        if (priceUnit.get(retailerId, Global.GLOBAL_ID, "PB", prodClsId,
                                priceHolder, errorHolder)) {
                            ProductLabelFrame.this.currentPrice = (PriceValue) priceHolder.value;
                        } else {
                            ProductLabelFrame.this.currentPrice = null;
                        }
                    }

                    // The class is recorded even after a failed lookup, so the next row of the
                    // same class reuses the null price without asking again.
                    ProductLabelFrame.this.lastPriceProdClsId = prodClsId;

                    // When no price is found, RT_UNIT_PRICE keeps whatever the loaded record put
                    // there.
                    if (ProductLabelFrame.this.currentPrice != null) {
                        dataSet.setBigDecimal("RT_UNIT_PRICE",
                                ProductLabelFrame.this.currentPrice.finalPrice);
                    }

                    dataSet.post();
                } catch (Exception e) {
                    // A failure while loading or pricing is only printed, and the new code is
                    // still accepted.
                    e.printStackTrace();
                } finally {
                    // The stored product is always cleared, so the next edit of the code does a
                    // fresh lookup unless a dialog sets it again.
                    ProductLabelFrame.this.currentProduct = null;
                }

                // Refreshes the actions now that the row may carry a PROD_ID.
                ProductLabelFrame.this.refreshState();
            }
        }
    }

    /**
     * Custom editor for PROD_CLS_CODE that picks one class from the dialog, mirroring the product
     * editor.
     */
    private class DataSetProdClsCodeColumnCustomEditListener implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet rs = null;

            if ((rs = ProductClassSelectDialog.select(ProductLabelFrame.this, null, false, false)) != null) {
                ProductLabelFrame.this.currentProductClass = rs.getRecord(0);

                Variant newValue = new Variant(Variant.STRING);

                newValue.setString(ProductLabelFrame.this.currentProductClass.getField(
                        "PROD_CLS_CODE").getString());

                return newValue;
            }

            return null;
        }
    }

    /**
     * Resolves a new PROD_CLS_CODE into a full class row. It works like the product listener but
     * has its own retailer and error rules.
     */
    private class DataSetProdClsCodeColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
            // Skipped while a product record is being applied, because loading that product also
            // sets the class code.
            if (ProductLabelFrame.this.currentProduct == null) {
                String prodClsCode = newValue.getString();

                // Clearing the class code nulls only the key columns. The other loaded values stay
                // on the row.
                if (prodClsCode.length() == 0) {
                    dataSet.setAssignedNull("PROD_CLS_ID");
                    dataSet.setAssignedNull("PROD_NAME");
                    dataSet.setAssignedNull("SPEC_GRP_ID");
                    dataSet.setAssignedNull("QTY_DIGIT");
                    dataSet.setAssignedNull("COLOR_ID");
                    dataSet.setAssignedNull("EDITION");
                } else {
                    VariantHolder result = null;

                    // A typed code with no picked record is looked up by ProductClassHelper, which
                    // returns the class in slot 0 of a two-slot array.
                    if (ProductLabelFrame.this.currentProductClass == null) {
                        result = new VariantHolder();

                        TransientRecordSet[] trs = new TransientRecordSet[2];

                        trs[0] = new TransientRecordSet();
                        result.value = trs;

                        VariantHolder errorMsg = new VariantHolder();

                        if (!ProductClassHelper.get(prodClsCode, true, ProductLabelFrame.this,
                                result, errorMsg)) {
                            throw new Exception((String) errorMsg.value);
                        }

                        ProductLabelFrame.this.currentProductClass = ((RecordSet[]) result.value)[0].getRecord(0);
                        // The stored code takes the server's spelling of the class code.
                        newValue.setString(ProductLabelFrame.this.currentProductClass.getField(
                                "PROD_CLS_CODE").getString());
                    }

                    try {
                        DataSetHelper.loadRowFromRecord(dataSet,
                                ProductLabelFrame.this.currentProductClass, true);

                        if (dataSet.isNull("COPIES")) {
                            dataSet.setBigDecimal(
                                    "COPIES",
                                    new BigDecimal(
                                            ((Integer) ProductLabelFrame.this.defaultCopiesSpinner.getValue()).intValue()));
                        }

                        BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv(
                                "OWNER_ID");
                        // Here the chosen retailer is used only while the retail price option is
                        // checked and its ID is positive.
                        if (ProductLabelFrame.this.retailPriceSourceCheck.isSelected() &&
                                !ProductLabelFrame.this.retailerDataSet.isNull("RETAILER_ID") &&
                                ProductLabelFrame.this.retailerDataSet.getBigDecimal("RETAILER_ID").
                                compareTo(BigDecimal.ZERO) > 0) {
                            ownerId = ProductLabelFrame.this.retailerDataSet.getBigDecimal(
                                    "RETAILER_ID");
                        }
                        BigDecimal retailerId = ownerId;
                        BigDecimal prodClsId = ProductLabelFrame.this.currentProductClass.getField(
                                "PROD_CLS_ID").getNumber();

                        if (!prodClsId.equals(ProductLabelFrame.this.lastPriceProdClsId)) {
                            RetailPrice priceUnit = new RMIProxy(
                                    Consumer.getDefaultConsumer().getSession()).newStub(
                                    RetailPrice.class);

                            result = new VariantHolder();

                            VariantHolder errorHolder = new VariantHolder();

                            if (priceUnit.get(retailerId, Global.GLOBAL_ID, "PB", prodClsId,
                                    result, errorHolder)) {
                                ProductLabelFrame.this.currentPrice = (PriceValue) result.value;
                            } else {
                                ProductLabelFrame.this.currentPrice = null;
                            }
                        }

                        // Recorded even after a failed lookup, as in the product listener.
                        ProductLabelFrame.this.lastPriceProdClsId = prodClsId;

                        if (ProductLabelFrame.this.currentPrice != null) {
                            dataSet.setBigDecimal("RT_UNIT_PRICE",
                                    ProductLabelFrame.this.currentPrice.finalPrice);
                        }

                        // Unlike the product listener, errors here are not caught, so a failed
                        // load or price lookup rejects the new code.
                        dataSet.post();
                    } finally {
                        // Cleared in finally, so the next code edit looks the class up again
                        // unless a picker sets it.
                        ProductLabelFrame.this.currentProductClass = null;
                    }
                }

                ProductLabelFrame.this.refreshState();
            }
        }
    }

    /**
     * Frame lifecycle: loads data on the first open, stops work and disposes on closing, and
     * disposes the hosting window once closed.
     */
    private class ThisInternalFrameListener extends InternalFrameAdapter {
        @Override
        public void internalFrameOpened(InternalFrameEvent event) {
            // Lookup data and permissions are loaded only on the first open. The worker shows its
            // progress in the west panel and blocks the listed components meanwhile.
            if (!ProductLabelFrame.this.firstOpen) {
                return;
            }

            ProductLabelFrame.this.wireWorker.attachDesktop(
                    ProductLabelFrame.this.getTitle(),
                    3,
                    ProductLabelFrame.this.westPanel,
                    new Component[] {
                            ProductLabelFrame.this.toolBar, ProductLabelFrame.this.optionPanel,
                            ProductLabelFrame.this.barcodeBuilderPanel,
                            ProductLabelFrame.this.splitPane
                            });
            // The opening job fetches all lookups first and then the permissions, and it returns
            // only the lookup slots.
            ProductLabelFrame.this.wireWorker.setWorker(new WireWorker.Worker() {
                public Object work() throws Throwable {
                    Object lookupData = fetchLookupData();

                    loadPermissions();

                    return lookupData;
                }
            });
            ProductLabelFrame.this.wireWorker.setHook(new WireWorker.Hook() {
                public void hook(Object workResult) {
                    // The hook clears itself so that later jobs on the shared worker, such as
                    // printing, do not reload the lookups.
                    ProductLabelFrame.this.wireWorker.setHook(null);
                    // firstOpen turns false as soon as the hook starts, before the data is
                    // applied.
                    ProductLabelFrame.this.firstOpen = false;
                    // applyLookupData runs before the permission check, so the grouping and print
                    // listeners exist even when the frame then closes.
                    applyLookupData(workResult);

                    if (!ProductLabelFrame.this.productLabelAllowed) {
                        // Without the label permission, the frame fires its own closing event,
                        // which stops the worker and disposes the frame.
                        ProductLabelFrame.this.fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
                    } else {
                        // With the label permission granted, the toolbar is brought in line with
                        // the loaded permissions.
                        refreshState();
                    }
                }
            });
            ProductLabelFrame.this.wireWorker.start();
        }

        @Override
        public void internalFrameClosing(InternalFrameEvent event) {
            // Closing stops any running lookup or print job before disposing.
            ProductLabelFrame.this.wireWorker.interrupt();
            ProductLabelFrame.this.dispose();
        }

        @Override
        public void internalFrameClosed(InternalFrameEvent event) {
            // After closing, the top-level container holding the toolbar is disposed as well, but
            // only when it is a Window.
            Container topLevelAncestor = ProductLabelFrame.this.toolBar.getTopLevelAncestor();

            if (topLevelAncestor instanceof Window) {
                ((Window) topLevelAncestor).dispose();
            }
        }
    }

    /**
     * Turns a typed retailer number into RETAILER_ID within the chosen hierarchy.
     */
    private class OptionDataSetRetailerNumColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
            // The hierarchy code is a String, and for the blank entry it is the empty string.
            String unitHierId = (String) ((CodeValue) ProductLabelFrame.this.sysUnitHierCombo.getSelectedItem()).code;
            BigDecimal retailerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");

            // With no hierarchy chosen, the retailer is always the current owner, whatever number
            // was typed.
            if (unitHierId.length() == 0) {
                dataSet.setBigDecimal("RETAILER_ID", retailerId);
            } else {
                String retailerNum = newValue.getString();

                if (retailerNum.length() == 0) {
                    // An empty number clears both the value and RETAILER_ID.
                    newValue.setNull(1);
                    dataSet.setAssignedNull("RETAILER_ID");
                } else {
                    // A unit already picked in the dialog with the same number is reused.
                    // Otherwise the number is resolved on the server within the chosen hierarchy.
                    if (ProductLabelFrame.this.currentRetailerUnit == null ||
                            !ProductLabelFrame.this.currentRetailerUnit.
                            getField("UNIT_NUM").
                            getString().equals(retailerNum)) {
                        SysUnitHierarchy sysUnitHierUnit = new RMIProxy(Consumer.
                                getDefaultConsumer().
                                getSession()).
                                newStub(SysUnitHierarchy.class);
                        VariantHolder result = new VariantHolder();

                        result.value = new TransientRecordSet();

                        VariantHolder errorHolder = new VariantHolder();

                        try {
                            // getNode receives the hierarchy, the owner ID, the number and a
                            // one-entry type list. A false result throws with the server message.
                            if (!sysUnitHierUnit.getNode(unitHierId, retailerId, retailerNum,
                                    new String[] {"VE"}, result, errorHolder)) {
                                throw new Exception((String) errorHolder.value);
                            }

                            ProductLabelFrame.this.currentRetailerUnit = ((RecordSet) result.value).getRecord(0);
                        } catch (Exception e) {
                            // Any failure, including the one thrown just above, is rethrown as a
                            // data-aware error tied to the column, so the number is rejected.
                            throw new DataAwareException(1004,
                                    e.getMessage(), column, null);
                        }
                    }

                    VariantHolder errorMsg = new VariantHolder();

                    // The label permission is checked against the chosen unit, and a failure
                    // rejects the number with the permission message.
                    if (!SysUserPaHelper.validate(null, "PRODUCT_LABEL",
                            ProductLabelFrame.this.currentRetailerUnit.getField(
                                    "UNIT_ID").getNumber(), errorMsg)) {
                        throw new DataAwareException(1004,
                                (String) errorMsg.value, column, null);
                    }

                    dataSet.setBigDecimal(
                            "RETAILER_ID",
                            ProductLabelFrame.this.currentRetailerUnit.getField("UNIT_ID").
                            getNumber());

                    // The stored unit is cleared so that the next number entered is resolved
                    // again.
                    ProductLabelFrame.this.currentRetailerUnit = null;
                }
            }
        }
    }

    /**
     * Opens the hierarchy unit picker for the retailer number. With no hierarchy chosen it does
     * nothing.
     */
    private class OptionDataSetRetailerNumColumnCustomEditListener implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            String unitHierId = (String) ((CodeValue) ProductLabelFrame.this.sysUnitHierCombo.getSelectedItem()).code;

            // Returns null at once when the blank hierarchy or no code is selected.
            if (unitHierId == null || unitHierId.length() == 0) {
                return null;
            }

            BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
            RecordSet rs = null;

            // The picker is scoped to the owner and the chosen hierarchy, with VE type lists and
            // the PRODUCT_LABEL permission name passed along. A null result makes this method
            // return null.
            if ((rs = SysHierarchyUnitSelectDialog.select(ProductLabelFrame.this, ownerId,
                    unitHierId, new String[] {"VE"}, new String[] {"VE"},
                    false, "PRODUCT_LABEL", false, new String[] {"VE"})) != null) {
                Variant newValue = new Variant(Variant.STRING);

                // A dialog that returns no records clears the retailer number.
                if (rs.recordCount() > 0) {
                    // The picked unit is kept so the change listener can reuse it without a server
                    // lookup when the numbers match.
                    ProductLabelFrame.this.currentRetailerUnit = rs.getRecord(0);
                    newValue.setString(ProductLabelFrame.this.currentRetailerUnit.getField(
                            "UNIT_NUM").getString());
                } else {
                    newValue.setString("");
                }

                return newValue;
            }

            return null;
        }
    }
}
