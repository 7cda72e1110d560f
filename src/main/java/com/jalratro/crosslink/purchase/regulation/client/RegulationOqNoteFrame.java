/*
 * Drives a Swing master-detail editor for a document whose header lives in masterDataSet, its
 * product lines in detailDataSet and its box lines in bxiDataSet, which bxiTdDataSet pivots into
 * one QTY column per spec. prepareData fetches lookups and parameter switches, and prepared loads
 * them into pick-list sets and configures both pivots. Column listeners resolve typed or picked
 * codes through server helpers, handing picked records over in the shared current*Record fields so
 * nested listener calls skip a second lookup. beforeSave rebuilds product lines from box lines
 * when box entry is on, and workflow actions call a remote method chosen by name, then reload.
 */
package com.jalratro.crosslink.purchase.regulation.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.StoreEvent;
import com.borland.dx.dataset.StoreListener;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductBxiInputListener;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputListener;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.client.SysUnitHelper;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.config.client.BusinessTypeHelper;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductBxiSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.product.document.client.SpecInProductSelectDialog;
import com.jalratro.crosslink.purchase.regulation.intf.RegulationOqNote;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.awt.Dimension;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;

public class RegulationOqNoteFrame extends MasterDetailFrame {

    /**
     * Resource bundle named after this class's package with the suffix ".Res". It is loaded once,
     * when the class is initialised, so a missing bundle makes class initialisation fail before
     * any frame is built.
     */
    private static ResourceBundle bundle = ResourceBundle
            .getBundle(RegulationOqNoteFrame.class.getPackage().getName() + ".Res");

    /**
     * Note types, filled from datum[0] in prepared. This set backs the ROQ_TYPE_DESC pick list,
     * the default type given to a new note when exactly one type exists, and every
     * RiqTypeControl.apply lookup of required fields and box entry defaults.
     */
    private StorageDataSet roqTypeDataSet;

    /**
     * BOOLEAN system codes from datum[1]. One set serves four description pick lists, for
     * BXI_ENABLED, EFFECTIVE, SUSPENDED and CANCELLED, each mapping its CODE onto the matching
     * master column.
     */
    private StorageDataSet sysCodeDataSet;

    /**
     * RIQ_PROG codes from datum[2]. The PROGRESS_DESC pick list maps CODE onto PROGRESS, and the
     * footer label shows that description.
     */
    private StorageDataSet progressCodeDataSet;

    /**
     * Colors from datum[3]. The color code and color name columns of both detail and box lines
     * look their text up here by COLOR_ID.
     */
    private StorageDataSet colorDataSet;

    /**
     * Specs from datum[4]. Detail spec code, number and name, the box spec number and the bulk
     * spec name (looked up by BLK_SPEC_ID) all resolve through this set.
     */
    private StorageDataSet specDataSet;

    /**
     * EDITION system codes from datum[5], giving the EDITION_DESC text of detail and box lines.
     */
    private StorageDataSet editionDataSet;

    /**
     * Assortments from datum[9], the last entry of the prepareData array; box lines take SAT_NAME
     * from here by SAT_ID.
     */
    private StorageDataSet satDataSet;

    /**
     * Flat storage for box lines. bxiTable is bound to bxiTdDataSet, which pivots this set; the
     * pivot's store and load listeners reset it with data set events switched off.
     */
    private StorageDataSet bxiDataSet;

    private JLabel roqNumLabel;
    private JdbTextField roqNumField;
    private JLabel docDateLabel;
    private JdbTextField docDateField;
    private JLabel roqTypeLabel;
    private JdbComboBox roqTypeCombo;
    private JLabel effDateLabel;
    private JLabel expdDateLabel;
    private JLabel summaryTtlQtyLabel;
    private JdbLabel summaryQtySumLabel;
    private JCheckBox assisInputCheck;
    private JCheckBox spreadCheck;
    private JPanel bxiPanel;
    private JToolBar bxiToolBar;
    private JButton bxiNewButton;
    private JButton bxiBatchButton;
    private JButton bxiDeleteButton;
    private JButton bxiClearButton;
    private JCheckBox bxiAssisInputCheck;
    private JCheckBox assisInfoCheck;
    private TableScrollPane bxiScrollPane;
    /**
     * Pivot view of detailDataSet used in spread mode. It has no source until the spread checkbox
     * attaches detailDataSet, and its key validation resolves PROD_CODE from class, color, spec
     * and edition.
     */
    private TdDataSet tdDataSet;
    private JdbTable bxiTable;
    /**
     * Pivot view of bxiDataSet, bound to bxiTable for the life of the frame. linkDetailDataSets
     * registers it as a second detail set, and its column listener keeps the assortment, bulk spec
     * and eigen string columns consistent with each other.
     */
    private TdDataSet bxiTdDataSet;
    private JPanel bxiSouthPanel;
    private JPanel bxiTotalPanel;
    private JLabel bxiTtlBoxLabel;
    private JdbLabel boxSumLabel;
    private JPanel bxiCountPanel;
    private JLabel rowCountLabel;
    private JLabel rowCountValueLabel;
    private JPanel basicPanel;
    private JLabel basicTtlQtyLabel;
    private JdbTextField basicTtlQtyField;
    private JLabel ttlBoxLabel;
    private JdbTextField ttlBoxField;
    private JLabel ttlFrzQtyLabel;
    private JdbTextField ttlFrzQtyField;
    private JLabel ttlFrzBoxLabel;
    private JdbTextField ttlFrzBoxField;
    private JLabel opTimeLabel;
    private JdbTextField opTimeField;
    private JLabel chkTimeLabel;
    private JdbTextField chkTimeField;
    private JPanel basicFillerPanel;
    private JLabel bxiEnabledLabel;
    private JdbComboBox bxiEnabledCombo;
    private JPanel remarksPanel;
    private JScrollPane remarksScroll;
    private JdbTextArea remarksArea;

    private JPanel productInputHolder;
    private PssInfoPanel pssInfoPanel;
    private ProductInputPanel productInputPanel;

    private JPanel bxiInputHolder;
    private ProductBxiInputPanel productBxiInputPanel;

    private ConfirmAction confirmAction;
    private RedoAction redoAction;
    private CheckAction checkAction;
    private UncheckAction uncheckAction;
    private ReuseAction reuseAction;
    private CloseDocAction closeAction;
    private SuspendAction suspendAction;
    private ResumeAction resumeAction;
    private AbolishAction abolishAction;
    private BxiNewAction bxiNewAction;
    private BxiBatchAction bxiBatchAction;
    private BxiDeleteAction bxiDeleteAction;
    private BxiClearAction bxiClearAction;
    private JMenuItem confirmMenuItem;
    private JMenuItem redoMenuItem;
    private JMenuItem checkMenuItem;
    private JMenuItem uncheckMenuItem;
    private JMenuItem reuseMenuItem;
    private JMenuItem closeMenuItem;
    private JMenuItem suspendMenuItem;
    private JMenuItem resumeMenuItem;
    private JMenuItem abolishMenuItem;
    private JPanel footerWestPanel;
    private JdbLabel progressDescLabel;
    private JLabel suspendedLabel;
    private JLabel cancelledLabel;
    private JPanel footerEastPanel;
    private JLabel oprLabel;
    private JdbLabel oprNumLabel;
    private JdbLabel oprNameLabel;
    private JLabel chkrLabel;
    private JdbLabel chkrNameLabel;
    private JPanel summaryFillerPanel;
    private JLabel footerTtlQtyLabel;
    private JdbLabel footerTtlQtyValueLabel;
    private JPanel footerFillerPanel;
    private JPanel controlPanel;
    private JPanel controlFillerPanel;
    private JdbDatePicker effDatePicker;
    private JdbDatePicker expdDatePicker;
    private JLabel ttlAllocQtyLabel;
    private JdbTextField ttlAllocQtyField;
    private JLabel ttlAllocBoxLabel;
    private JdbTextField ttlAllocBoxField;
    private JdbTextField deliverWarehNameField;
    private JLabel deliverWarehNameLabel;
    private JdbButton deliverWarehFindButton;
    private JdbTextField deliverWarehNumField;
    private JPanel deliverWarehPanel;
    private JLabel deliverWarehNumLabel;
    private JLabel summaryTtlBoxLabel;
    private JdbLabel summaryBoxQtySumLabel;

    /**
     * Read in prepareData from a pattern table keyed by "ROQ". When false, the detail QTY
     * validator and the BOX branch of the box column listener reject any value below zero.
     */
    private boolean negativeQtyAllowed = false;
    /**
     * Both freeze switches are only forwarded to the input panels in prepared; nothing else in the
     * frame reads them.
     */
    private boolean productInputFreezeAtWrong;
    private boolean productBxiFreezeAtWrong;

    /**
     * Hand-off slot for a product record. Pickers, the input panel, detailBatch and the pivot key
     * validator set it just before PROD_CODE is assigned; the PROD_CODE listener consumes it and
     * clears it in a finally block. While it is non-null, the class code and color id listeners
     * skip their own lookups, because the product path fills those columns itself.
     */
    private Record currentProductRecord = null;
    /**
     * Color record chosen in a color picker. The COLOR_ID listener reads it instead of looking the
     * color up and clears it in a finally block; while it is set, the class code listener skips,
     * since the color path writes the class columns itself.
     */
    private Record currentColorRecord = null;
    /**
     * Spec record from the bulk spec picker. The BLK_SPEC_NUM branch of the box column listener
     * uses it instead of a server lookup and then clears it.
     */
    private Record currentSpecRecord = null;
    /**
     * Product class record from the class picker, the box input panel or the box batch dialog. The
     * class code listener uses it in place of a lookup and clears it; while it is non-null, the
     * color id listener skips.
     */
    private Record currentProdClsRecord = null;
    /**
     * Warehouse unit record from the warehouse picker. The warehouse number listener trusts it
     * only when its UNIT_NUM equals the new value, and clears it after copying the id and name.
     */
    private Record currentUnitRecord = null;

    /**
     * When false, prepared hides BXI_UNIT_CODE and BXI_UNIT_NAME on the box pivot.
     */
    private boolean bxiUnitVisible = false;
    /**
     * Free assortments are box lines with neither an assortment nor a bulk spec. This switch
     * decides whether box QTY is read-only while the columns are extended, whether validateDetail
     * demands SAT_ID, and feeds bxiDetailVisible in prepared.
     */
    private boolean freeProductBxiEnabled = true;
    private boolean bulkBxiEnabled = true;
    /**
     * Box display mode from a pattern table. "N" and "B" show SAT_NAME, and "N" without free
     * assortments turns the per-spec detail off. It starts empty and prepareData turns a missing
     * value into "" again.
     */
    private String bxiDisplayMode = "";
    /**
     * Raw ASSORTED_STOCK_UNIT_UNBINDING value, possibly null. validateDetail reads it to decide
     * whether the owner of the old eigen string is bound into the new one.
     */
    private String assortedStockUnitUnbinding = null;
    /**
     * Formula name returned by DocProductClassColumnsExtender for "ROQ". Every extend, fill and
     * clear call for the extended class columns passes it back, so it must be set before prepared
     * runs.
     */
    private String formula;
    /**
     * Stock limit strings for the two input panels, handed over unparsed in prepared.
     */
    private String productInputStockLimit;
    private String productBxiStockLimit;
    /**
     * Days covered by the default document-date filter. The default of -1, or any value up to
     * zero, makes initializeFilter leave the filter untouched.
     */
    private int defaultDaysInFilter = -1;

    /**
     * Owner id read from the client environment when the frame is constructed. It is stamped on
     * new notes, scopes warehouse lookups and the warehouse and personnel pickers, loads the unit
     * scope, and is compared with the eigen string owner in validateDetail.
     */
    private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv(
            "OWNER_ID");

    /**
     * Per-type rules for the current note type. showRowStatus and the ROQ_TYPE listener refresh it
     * from roqTypeDataSet; validateMaster and showRowStatus read its flags.
     */
    private RiqTypeControl riqTypeControl = new RiqTypeControl();

    /**
     * Actions are created before buildComponents because the box toolbar buttons and the extra
     * menu items built there bind to them. The input panel loaders and listeners are attached
     * afterwards, because the panels only exist once buildComponents has created them.
     */
    public RegulationOqNoteFrame() {
        confirmAction = new ConfirmAction();
        redoAction = new RedoAction();
        checkAction = new CheckAction();
        uncheckAction = new UncheckAction();
        reuseAction = new ReuseAction();
        closeAction = new CloseDocAction();
        suspendAction = new SuspendAction();
        resumeAction = new ResumeAction();
        abolishAction = new AbolishAction();
        bxiNewAction = new BxiNewAction();
        bxiBatchAction = new BxiBatchAction();
        bxiDeleteAction = new BxiDeleteAction();
        bxiClearAction = new BxiClearAction();

        // Component setup failures are only printed. The frame is still packed and listeners are
        // attached to whatever was built.
        try {
            buildComponents();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // pack sizes the frame from the preferred sizes given to the list, detail and box panes
        // during buildComponents.
        pack();

        // Stamps the owner's unit and, when only one note type exists, that type on every master
        // row inserted from now on.
        masterDataSet.addEditListener(new MasterDataSetEditListener());

        // Gives the product input panel access to detailDataSet for loading quantities; the
        // remaining arguments are left null.
        productInputPanel.quantityLoader = new ProductInputPanel.DefaultQuantityLoader(
                detailDataSet, null, null);
        // Called by the product input panel with the chosen products, each record carrying
        // PROD_CODE and QTY. Products are processed in order, so when a duplicate raises an error
        // the products before it are already applied.
        productInputPanel.listener = new ProductInputListener() {

            @Override
            public void input(RecordSet products) {
            	// A read-only detail table ignores panel input entirely.
            	if(detailTable.isEditable()==false){
            		return;
            	}
                // The row being edited is posted first, so the locate below sees committed values
                // and does not leave a half-entered row.
                detailDataSet.post();
                // Locate key holding only PROD_CODE, the same column registered as the detail key
                // in prepareData.
                DataRow keys = new DataRow(detailDataSet, "PROD_CODE");
                // The merge mode is read once per call, so every product of one input shares it.
                boolean accumulative = productInputPanel.isAccumulative();
                boolean overwrite = productInputPanel.isOverwrite();

                for (int i = 0; i < products.recordCount(); i++) {
                    currentProductRecord = products.getRecord(i);

                    boolean found = false;
                    String code = currentProductRecord.getField("PROD_CODE").getString();
                    BigDecimal qty = currentProductRecord.getField("QTY").getNumber();

                    keys.setString("PROD_CODE", code);
                    // A product already on the note is merged. Accumulative adds, for example 5
                    // plus an input of 3 gives 8. Overwrite replaces the quantity with 3. With
                    // neither mode, a duplicate raises an error and stops the remaining input.
                    if (detailDataSet.locate(keys, Locate.FIRST)) {
                        if (!accumulative && !overwrite)
                            throw new DataSetException(MessageFormat.format(DataModel
                                    .getDefault().getSentence("MSG_OBJECT_HAS_EXISTED"),
                                    DataModel.getDefault().getCaption(
                                            "PRODUCT.PROD_CODE"), code));

                        found = true;
                        detailDataSet.editRow();
                        detailDataSet.setBigDecimal("QTY", accumulative ? detailDataSet
                                .getBigDecimal("QTY").add(qty) : qty);
                        detailDataSet.post();
                        // The product record is cleared before repositioning, so no later edit
                        // reuses it and skips its own lookup.
                        currentProductRecord = null;
                        detailDataSet.goToRow(detailDataSet.getRow());
                    }

                    if (!found) {
                        // insertRow(false) adds the new line after the current row rather than
                        // before it.
                        detailDataSet.insertRow(false);
                        // The record is set again just before PROD_CODE is assigned. The product
                        // code change listener then uses it instead of calling the server.
                        currentProductRecord = products.getRecord(i);
                        // PROD_CODE goes in before QTY because its listener fills QTY_DIGIT, which
                        // the QTY validator needs for rounding.
                        detailDataSet.setString("PROD_CODE", code);
                        detailDataSet.setBigDecimal("QTY", qty);
                        detailDataSet.post();
                    }
                }
            }

        };

        // Gives the box input panel access to bxiTdDataSet for loading quantities; the other
        // arguments are left null.
        productBxiInputPanel.quantityLoader = new ProductBxiInputPanel.DefaultQuantityLoader(
                bxiTdDataSet, null, null, null, null, null);

        // Called by the box input panel. Each record carries class code, color id and code,
        // edition, eigen string, assortment number, bulk spec number and a box count.
        productBxiInputPanel.listener = new ProductBxiInputListener() {

            @Override
            public void input(RecordSet products) {
            	if(bxiTable.isEditable()==false){
            		return;
            	}
            	// Same merge rules as the detail panel above, keyed by class, color, edition and
            	// eigen string. Each new row takes its spec quantities from, in order of
            	// preference: the assortment number, the bulk spec number, or the eigen string
            	// itself.
            	bxiTdDataSet.post();
                // The four locate columns match the box key registered in prepareData and the
                // first four key columns of the box pivot.
                DataRow keys = new DataRow(bxiTdDataSet, new String[] { "PROD_CLS_CODE",
                        "COLOR_ID", "EDITION", "EGN_STR" });
                boolean accumulative = productBxiInputPanel.isAccumulative();
                boolean overwrite = productBxiInputPanel.isOverwrite();

                for (int i = 0; i < products.recordCount(); i++) {
                    currentProdClsRecord = products.getRecord(i);

                    boolean found = false;
                    String prodClsCode = currentProdClsRecord.getField("PROD_CLS_CODE")
                            .getString();
                    BigDecimal colorId = currentProdClsRecord.getField("COLOR_ID")
                            .getNumber();
                    String colorCode = currentProdClsRecord.getField("COLOR_CODE")
                            .getString();
                    String edition = currentProdClsRecord.getField("EDITION").getString();
                    String egnStr = currentProdClsRecord.getField("EGN_STR").getString();
                    String satNum = currentProdClsRecord.getField("SAT_NUM").getString();
                    String blkSpecNum = currentProdClsRecord.getField("BLK_SPEC_NUM")
                            .getString();
                    BigDecimal box = currentProdClsRecord.getField("BOX").getNumber();

                    keys.setString("PROD_CLS_CODE", prodClsCode);
                    keys.setBigDecimal("COLOR_ID", colorId);
                    keys.setString("EDITION", edition);
                    keys.setString("EGN_STR", egnStr);
                    if (bxiTdDataSet.locate(keys, Locate.FIRST)) {
                        if (!accumulative && !overwrite) {
                            throw new DataSetException(
                                    MessageFormat.format(DataModel.getDefault()
                                            .getSentence("MSG_OBJECT_HAS_EXISTED"),
                                            DataModel.getDefault().getCaption("BXI"),
                                            prodClsCode + colorCode + edition + egnStr));
                        } else {
                            found = true;
                        }
                        bxiTdDataSet.editRow();
                        // Accumulative mode adds boxes, for example 2 existing boxes plus an input
                        // of 3 gives 5; overwrite sets the count to 3.
                        bxiTdDataSet.setBigDecimal("BOX", accumulative ? bxiTdDataSet
                                .getBigDecimal("BOX").add(box) : box);
                        bxiTdDataSet.post();
                        // The class record is cleared so the class code listener does a fresh
                        // lookup on later edits.
                        currentProdClsRecord = null;
                        bxiTdDataSet.goToRow(bxiTdDataSet.getRow());
                    }

                    if (!found) {
                        bxiTdDataSet.insertRow(false);
                        // This record is picked up by the class code change listener when
                        // PROD_CLS_CODE is set on the next line, avoiding a second lookup.
                        currentProdClsRecord = products.getRecord(i);
                        bxiTdDataSet.setString("PROD_CLS_CODE", prodClsCode);
                        bxiTdDataSet.setBigDecimal("COLOR_ID", colorId);
                        bxiTdDataSet.setString("EDITION", edition);
                        bxiTdDataSet.setString("EGN_STR", egnStr);
                        // Setting SAT_NUM or BLK_SPEC_NUM triggers the bxi column listener, which
                        // fills in the spec quantities. Only a free row fills them directly.
                        if (satNum.length() > 0) {
                            bxiTdDataSet.setString("SAT_NUM", satNum);
                        } else if (blkSpecNum.length() > 0) {
                            bxiTdDataSet.setString("BLK_SPEC_NUM", blkSpecNum);
                        } else {
                            SpecHelper.fillInEigenString(egnStr, bxiTdDataSet, "QTY", true);
                        }
                        // BOX is set after the spec columns; the BOX branch of the box column
                        // listener rejects a negative count here unless negative quantities are
                        // allowed.
                        bxiTdDataSet.setBigDecimal("BOX", box);
                        bxiTdDataSet.post();
                    }
                }
            }

        };
    }

    /**
     * Builds the shared unit scope once: the information panel loads the owner's warehouses, and
     * both input panels are then given that scope. It runs each time the information panel or the
     * box input panel is shown, returning early after the first build.
     */
    private void setupUnitScope() {
        // The unit scope is built only once. Later calls return early as soon as any scope row
        // exists.
        if (pssInfoPanel.getUnitScope().recordCount() > 0)
            return;

        pssInfoPanel.addWarehouses(ownerId);
        pssInfoPanel.refreshUnitScope();

        // Both input panels are given the scope the information panel has just loaded and
        // refreshed.
        productInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
        productInputPanel.refreshUnitScope();

        productBxiInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
        productBxiInputPanel.refreshUnitScope();

        // The delivery warehouse is pushed to the panels only when there is a current or new
        // master row with a warehouse set.
        if ((!masterDataSet.isEmpty() || masterDataSet.isEditingNewRow())
                && !masterDataSet.isNull("DELIV_WAREH_ID")) {
            pssInfoPanel.setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
            productInputPanel.setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
            productBxiInputPanel.setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
        }
    }

    /**
     * Tells the information panel which item the cursor is on. In spread mode the keys come from
     * the pivot row, which stands for a class, color and edition rather than for one product.
     */
    private void sendAssistEvent() {
        // Assistance events are sent only while the information panel is shown. In spread mode
        // they are keyed by class, color and edition; otherwise by product id.
        if (assisInfoCheck.isSelected()) {
            HashMap assistantKeys = new HashMap();

            if (spreadCheck.isSelected()) {
                assistantKeys.put("PROD_CLS_ID", tdDataSet
                        .getBigDecimal("PROD_CLS_ID"));
                assistantKeys.put("COLOR_ID", tdDataSet
                        .getBigDecimal("COLOR_ID"));
                assistantKeys.put("EDITION", tdDataSet.getString("EDITION"));
            } else {
                assistantKeys.put("PROD_ID", detailDataSet
                        .getBigDecimal("PROD_ID"));
            }

            pssInfoPanel.sendEvent(assistantKeys);
        }
    }

    /**
     * Defines the master, detail and box columns, opening each set once its columns are in place,
     * and then lays out the form. The order of each column array is the order of that set's
     * columns. Most columns are described by a data model name through setModel; setColumnName
     * gives a different name to those that reuse another column's model, such as the sum columns
     * and the bulk spec columns.
     */
    private void buildComponents() throws Exception {
        roqTypeDataSet = new StorageDataSet();
        sysCodeDataSet = new StorageDataSet();
        progressCodeDataSet = new StorageDataSet();
        satDataSet = new StorageDataSet();

        // Unit id, code and name are hidden; the master edit listener fills them from the client
        // environment on insert.
        Column masterUnitIdColumn = new Column();
        masterUnitIdColumn.setVisible(0);
        masterUnitIdColumn.setModel("ROQ.UNIT_ID");

        Column masterUnitCodeColumn = new Column();
        masterUnitCodeColumn.setVisible(0);
        masterUnitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");

        Column masterUnitNameColumn = new Column();
        masterUnitNameColumn.setVisible(0);
        masterUnitNameColumn.setModel("SYS_UNIT.UNIT_NAME");

        Column masterRoqNumColumn = new Column();
        masterRoqNumColumn.setModel("ROQ.ROQ_NUM");

        Column masterDocDateColumn = new Column();
        masterDocDateColumn.setModel("ROQ.DOC_DATE");

        // ROQ_TYPE itself is hidden. Users pick ROQ_TYPE_DESC, whose pick list writes the chosen
        // type back into ROQ_TYPE and so runs this change listener.
        Column masterRoqTypeColumn = new Column();
        masterRoqTypeColumn.setVisible(0);
        masterRoqTypeColumn
                .addColumnChangeListener(new MasterDataSetRiqTypeColumnChangeListener());
        masterRoqTypeColumn.setModel("ROQ.ROQ_TYPE");

        Column masterRoqTypeDescColumn = new Column();
        // Pick list: look in roqTypeDataSet by ROQ_TYPE, show DESCRIPTION, write the match into
        // this set's ROQ_TYPE, and display DESCRIPTION in this column.
        masterRoqTypeDescColumn.setPickList(new PickListDescriptor(roqTypeDataSet,
                new String[] { "ROQ_TYPE" }, new String[] { "DESCRIPTION" },
                new String[] { "ROQ_TYPE" }, "DESCRIPTION", true));
        masterRoqTypeDescColumn.setModel("ROQ_TYPE.ROQ_TYPE_DESC");

        Column masterDelivWarehIdColumn = new Column();
        masterDelivWarehIdColumn.setVisible(0);
        masterDelivWarehIdColumn.setModel("ROQ.DELIV_WAREH_ID");

        // The warehouse number is typed or picked. The custom edit listener opens the warehouse
        // picker, and the change listener resolves the number into DELIV_WAREH_ID and
        // DELIV_WAREH_NAME.
        Column masterDelivWarehNumColumn = new Column();
        masterDelivWarehNumColumn.setCustomEditable(true);
        masterDelivWarehNumColumn
                .addColumnChangeListener(new MasterDataSetDelivWarehNumColumnChangeListener());
        masterDelivWarehNumColumn
                .addColumnCustomEditListener(new MasterDataSetDelivWarehNumColumnCustomEditListener());
        masterDelivWarehNumColumn.setModel("DELIV_WAREH.DELIV_WAREH_NUM");

        Column masterDelivWarehNameColumn = new Column();
        masterDelivWarehNameColumn.setModel("DELIV_WAREH.DELIV_WAREH_NAME");

        Column masterEffDateColumn = new Column();
        masterEffDateColumn.setModel("ROQ.EFF_DATE");

        Column masterExpdDateColumn = new Column();
        masterExpdDateColumn.setModel("ROQ.EXPD_DATE");

        // BXI_ENABLED is hidden and chosen through BXI_ENABLED_DESC on the control tab; its change
        // listener empties one of the two line sets.
        Column masterBxiEnabledColumn = new Column();
        masterBxiEnabledColumn.setVisible(0);
        masterBxiEnabledColumn
                .addColumnChangeListener(new MasterDataSetBxiEnabledColumnChangeListener());
        masterBxiEnabledColumn.setModel("ROQ.BXI_ENABLED");

        Column masterBxiEnabledDescColumn = new Column();
        masterBxiEnabledDescColumn.setPickList(new PickListDescriptor(sysCodeDataSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "BXI_ENABLED" }, "DESCRIPTION", true));
        masterBxiEnabledDescColumn.setModel("SYS_CODE_DESC.BXI_ENABLED_DESC");

        // Totals and frozen and allocated amounts are shown read-only on the basic tab; no code in
        // this class writes them.
        Column masterTtlQtyColumn = new Column();
        masterTtlQtyColumn.setModel("ROQ.TTL_QTY");

        Column masterTtlBoxColumn = new Column();
        masterTtlBoxColumn.setModel("ROQ.TTL_BOX");

        Column masterTtlFrzQtyColumn = new Column();
        masterTtlFrzQtyColumn.setModel("ROQ.TTL_FRZ_QTY");

        Column masterTtlFrzBoxColumn = new Column();
        masterTtlFrzBoxColumn.setModel("ROQ.TTL_FRZ_BOX");

        Column masterTtlAllocQtyColumn = new Column();
        masterTtlAllocQtyColumn.setModel("ROQ.TTL_ALLOC_QTY");

        Column masterTtlAllocBoxColumn = new Column();
        masterTtlAllocBoxColumn.setModel("ROQ.TTL_ALLOC_BOX");

        // Operator and checker ids are hidden; their numbers and names appear in the footer.
        Column masterOprIdColumn = new Column();
        masterOprIdColumn.setVisible(0);
        masterOprIdColumn.setModel("ROQ.OPR_ID");

        Column masterOprNumColumn = new Column();
        masterOprNumColumn.setModel("OPR.OPR_NUM");

        Column masterOprNameColumn = new Column();
        masterOprNameColumn.setModel("OPR.OPR_NAME");

        Column masterOpTimeColumn = new Column();
        masterOpTimeColumn.setModel("ROQ.OP_TIME");

        Column masterChkrIdColumn = new Column();
        masterChkrIdColumn.setVisible(0);
        masterChkrIdColumn.setModel("ROQ.CHKR_ID");

        Column masterChkrNumColumn = new Column();
        masterChkrNumColumn.setModel("CHKR.CHKR_NUM");

        Column masterChkrNameColumn = new Column();
        masterChkrNameColumn.setModel("CHKR.CHKR_NAME");

        Column masterChkTimeColumn = new Column();
        masterChkTimeColumn.setModel("ROQ.CHK_TIME");

        // PROGRESS holds the workflow code tested by canModifyRow, canDeleteRow and showRowStatus,
        // one of PG, CN, CK or CL in those tests.
        Column masterProgressColumn = new Column();
        masterProgressColumn.setVisible(0);
        masterProgressColumn.setModel("ROQ.PROGRESS");

        Column masterProgressDescColumn = new Column();
        masterProgressDescColumn.setPickList(new PickListDescriptor(progressCodeDataSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "PROGRESS" }, "DESCRIPTION", true));
        masterProgressDescColumn.setModel("SYS_CODE_DESC.PROGRESS_DESC");

        // EFFECTIVE, SUSPENDED and CANCELLED are hidden flags, each paired with a description
        // column from the BOOLEAN codes. SUSPENDED and CANCELLED gate editing, deletion and every
        // workflow action.
        Column masterEffectiveColumn = new Column();
        masterEffectiveColumn.setVisible(0);
        masterEffectiveColumn.setModel("ROQ.EFFECTIVE");

        Column masterEffectiveDescColumn = new Column();
        masterEffectiveDescColumn.setPickList(new PickListDescriptor(sysCodeDataSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "EFFECTIVE" }, "DESCRIPTION", true));
        masterEffectiveDescColumn.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");

        Column masterSuspendedColumn = new Column();
        masterSuspendedColumn.setVisible(0);
        masterSuspendedColumn.setModel("ROQ.SUSPENDED");

        Column masterSuspendedDescColumn = new Column();
        masterSuspendedDescColumn.setPickList(new PickListDescriptor(sysCodeDataSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "SUSPENDED" }, "DESCRIPTION", true));
        masterSuspendedDescColumn.setModel("SYS_CODE_DESC.SUSPENDED_DESC");

        Column masterCancelledColumn = new Column();
        masterCancelledColumn.setVisible(0);
        masterCancelledColumn.setModel("ROQ.CANCELLED");

        Column masterCancelledDescColumn = new Column();
        masterCancelledDescColumn.setPickList(new PickListDescriptor(sysCodeDataSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "CANCELLED" }, "DESCRIPTION", true));
        masterCancelledDescColumn.setModel("SYS_CODE_DESC.CANCELLED_DESC");

        Column masterRemarksColumn = new Column();
        masterRemarksColumn.setModel("ROQ.REMARKS");

        // Footer total: TTL_QTY summed across all master rows in the list, named TTL_QTY_SUM so it
        // does not clash with TTL_QTY itself.
        Column masterTtlQtySumColumn = new Column();
        masterTtlQtySumColumn.setModel("ROQ.TTL_QTY");
        masterTtlQtySumColumn.setColumnName("TTL_QTY_SUM");
        masterTtlQtySumColumn.setAgg(new AggDescriptor(null, "TTL_QTY",
                new SumAggOperator()));
        masterTtlQtySumColumn.setCalcType(2);

        // This array order is the column order of masterDataSet.
        masterDataSet.setColumns(new com.borland.dx.dataset.Column[] {
                masterUnitIdColumn, masterUnitCodeColumn, masterUnitNameColumn,
                masterDocDateColumn, masterRoqNumColumn, masterRoqTypeColumn,
                masterRoqTypeDescColumn, masterDelivWarehIdColumn,
                masterDelivWarehNumColumn, masterDelivWarehNameColumn, masterEffDateColumn,
                masterExpdDateColumn, masterBxiEnabledColumn, masterBxiEnabledDescColumn,
                masterTtlQtyColumn, masterTtlBoxColumn, masterTtlFrzQtyColumn,
                masterTtlFrzBoxColumn, masterTtlAllocQtyColumn, masterTtlAllocBoxColumn,
                masterOprIdColumn, masterOprNumColumn, masterOprNameColumn,
                masterOpTimeColumn, masterChkrIdColumn, masterChkrNumColumn,
                masterChkrNameColumn, masterChkTimeColumn, masterProgressColumn,
                masterProgressDescColumn, masterEffectiveColumn, masterEffectiveDescColumn,
                masterSuspendedColumn, masterSuspendedDescColumn, masterCancelledColumn,
                masterCancelledDescColumn, masterRemarksColumn, masterTtlQtySumColumn });

        masterDataSet.open();

        colorDataSet = new StorageDataSet();
        specDataSet = new StorageDataSet();
        editionDataSet = new StorageDataSet();

        Column detailProdIdColumn = new Column();
        detailProdIdColumn.setVisible(0);
        detailProdIdColumn.setModel("ROQ_DTL.PROD_ID");

        // PROD_CODE is the detail column users type into. Its listener fills the product, class,
        // color, spec and edition columns, and its custom editor opens the product picker.
        Column detailProdCodeColumn = new Column();
        detailProdCodeColumn
                .addColumnChangeListener(new DetailDataSetProdCodeColumnChangeListener());
        detailProdCodeColumn
                .addColumnCustomEditListener(new DetailDataSetProdCodeColumnCustomEditListener());
        detailProdCodeColumn.setCustomEditable(true);
        detailProdCodeColumn.setModel("PRODUCT.PROD_CODE");

        Column detailProdNameColumn = new Column();
        detailProdNameColumn.setEditable(false);
        detailProdNameColumn.setModel("PROD_CLS.PROD_NAME");

        Column detailProdClsIdColumn = new Column();
        detailProdClsIdColumn.setVisible(0);
        detailProdClsIdColumn.setModel("PROD_CLS.PROD_CLS_ID");

        // PROD_CLS_CODE is hidden in the flat table but is the first key of the spread pivot,
        // where its listener and class picker are used.
        Column detailProdClsCodeColumn = new Column();
        detailProdClsCodeColumn.setCustomEditable(true);
        detailProdClsCodeColumn
                .addColumnChangeListener(new DetailDataSetProdClsCodeColumnChangeListener());
        detailProdClsCodeColumn
                .addColumnCustomEditListener(new DetailDataSetProdClsCodeColumnCustomEditListener());
        detailProdClsCodeColumn.setVisible(0);
        detailProdClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");

        Column detailSpecGrpIdColumn = new Column();
        detailSpecGrpIdColumn.setVisible(0);
        detailSpecGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");

        Column detailQtyDigitColumn = new Column();
        detailQtyDigitColumn.setVisible(0);
        detailQtyDigitColumn.setModel("PROD_CLS.QTY_DIGIT");

        // COLOR_ID is hidden. It is written by the color code pick list or by product and class
        // filling, and its listener resolves the class when a color is chosen before one.
        Column detailColorIdColumn = new Column();
        detailColorIdColumn
                .addColumnChangeListener(new DetailDataSetColorIdColumnChangeListener());
        detailColorIdColumn.setVisible(0);
        detailColorIdColumn.setModel("COLOR.COLOR_ID");

        // COLOR_CODE maps to COLOR_ID through the pick list; its custom editor opens a color
        // picker limited to the row's class when one is set.
        Column detailColorCodeColumn = new Column();
        detailColorCodeColumn.setCustomEditable(true);
        detailColorCodeColumn
                .addColumnCustomEditListener(new DetailDataSetColorCodeColumnCustomEditListener());
        detailColorCodeColumn.setPickList(new PickListDescriptor(colorDataSet,
                new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
                new String[] { "COLOR_ID" }, "COLOR_CODE", true));
        detailColorCodeColumn.setVisible(0);
        detailColorCodeColumn.setModel("COLOR.COLOR_CODE");

        Column detailColorNameColumn = new Column();
        detailColorNameColumn.setEditable(false);
        detailColorNameColumn.setPickList(new PickListDescriptor(colorDataSet,
                new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
                new String[] { "COLOR_ID" }, "COLOR_NAME", true));
        detailColorNameColumn.setModel("COLOR.COLOR_NAME");

        // Spec id, code and number are hidden in the flat table; the spread pivot turns SPEC_NUM
        // into one column per spec.
        Column detailSpecIdColumn = new Column();
        detailSpecIdColumn.setVisible(0);
        detailSpecIdColumn.setModel("PRODUCT.SPEC_ID");

        Column detailSpecCodeColumn = new Column();
        detailSpecCodeColumn.setPickList(new PickListDescriptor(specDataSet,
                new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" },
                new String[] { "SPEC_ID" }, "SPEC_CODE", true));
        detailSpecCodeColumn.setVisible(0);
        detailSpecCodeColumn.setModel("SPEC.SPEC_CODE");

        Column detailSpecNumColumn = new Column();
        detailSpecNumColumn.setPickList(new PickListDescriptor(specDataSet,
                new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
                new String[] { "SPEC_ID" }, "SPEC_NUM", true));
        detailSpecNumColumn.setVisible(0);
        detailSpecNumColumn.setModel("SPEC.SPEC_NUM");

        Column detailSpecNameColumn = new Column();
        detailSpecNameColumn.setEditable(false);
        detailSpecNameColumn.setPickList(new PickListDescriptor(specDataSet,
                new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
                new String[] { "SPEC_ID" }, "SPEC_NAME", true));
        detailSpecNameColumn.setModel("SPEC.SPEC_NAME");

        Column detailEditionColumn = new Column();
        detailEditionColumn.setModel("PRODUCT.EDITION");
        detailEditionColumn.setVisible(0);

        Column detailEditionDescColumn = new Column();
        detailEditionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
        detailEditionDescColumn.setEditable(false);
        detailEditionDescColumn.setPickList(new PickListDescriptor(editionDataSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "EDITION" }, "DESCRIPTION", true));

        // LINE_NUM and ROW_NUM are hidden and are assigned in validateDetail from MAX_LINE_NUM and
        // MAX_ROW_NUM while still null.
        Column detailLineNumColumn = new Column();
        detailLineNumColumn.setVisible(0);
        detailLineNumColumn.setModel("ROQ_DTL.LINE_NUM");

        Column detailRowNumColumn = new Column();
        detailRowNumColumn.setVisible(0);
        detailRowNumColumn.setModel("ROQ_DTL.ROW_NUM");

        // The QTY listener rounds to the class's QTY_DIGIT and applies the sign rule.
        Column detailQtyColumn = new Column();
        detailQtyColumn
                .addColumnChangeListener(new DetailDataSetQtyColumnChangeListener());
        detailQtyColumn.setModel("ROQ_DTL.QTY");

        Column detailFrzQtyColumn = new Column();
        detailFrzQtyColumn.setModel("ROQ_DTL.FRZ_QTY");

        Column detailAllocQtyColumn = new Column();
        detailAllocQtyColumn.setModel("ROQ_DTL.ALLOC_QTY");

        Column detailRemarksColumn = new Column();
        detailRemarksColumn.setModel("ROQ_DTL.REMARKS");

        // Highest LINE_NUM over all detail rows, a whole number of up to six digits;
        // validateDetail adds one to it for each new line.
        Column detailMaxLineNumColumn = new Column();
        detailMaxLineNumColumn.setVisible(0);
        detailMaxLineNumColumn.setAgg(new AggDescriptor(null, "LINE_NUM",
                new MaxAggOperator()));
        detailMaxLineNumColumn.setCalcType(2);
        detailMaxLineNumColumn.setScale(0);
        detailMaxLineNumColumn.setPrecision(6);
        detailMaxLineNumColumn.setDataType(Variant.BIGDECIMAL);
        detailMaxLineNumColumn.setColumnName("MAX_LINE_NUM");

        Column detailMaxRowNumColumn = new Column();
        detailMaxRowNumColumn.setVisible(0);
        detailMaxRowNumColumn.setAgg(new AggDescriptor(null, "ROW_NUM",
                new MaxAggOperator()));
        detailMaxRowNumColumn.setCalcType(2);
        detailMaxRowNumColumn.setScale(0);
        detailMaxRowNumColumn.setPrecision(6);
        detailMaxRowNumColumn.setDataType(Variant.BIGDECIMAL);
        detailMaxRowNumColumn.setColumnName("MAX_ROW_NUM");

        // Sum of QTY over all detail rows, shown by summaryQtySumLabel.
        Column detailQtySumColumn = new Column();
        detailQtySumColumn.setModel("ROQ_DTL.QTY");
        detailQtySumColumn.setColumnName("QTY_SUM");
        detailQtySumColumn.setAgg(new AggDescriptor(null, "QTY", new SumAggOperator()));
        detailQtySumColumn.setCalcType(2);

        detailDataSet.setColumns(new com.borland.dx.dataset.Column[] {
                detailProdIdColumn, detailProdCodeColumn, detailProdNameColumn,
                detailProdClsIdColumn, detailProdClsCodeColumn, detailSpecGrpIdColumn,
                detailQtyDigitColumn, detailColorIdColumn, detailColorCodeColumn,
                detailColorNameColumn, detailSpecIdColumn, detailSpecCodeColumn,
                detailSpecNumColumn, detailSpecNameColumn, detailEditionColumn,
                detailEditionDescColumn, detailLineNumColumn, detailRowNumColumn,
                detailQtyColumn, detailFrzQtyColumn, detailAllocQtyColumn,
                detailRemarksColumn, detailMaxLineNumColumn, detailMaxRowNumColumn,
                detailQtySumColumn });
        detailDataSet.open();

        bxiDataSet = new StorageDataSet();

        // Several box columns share names with the detail columns that beforeSave uses as merge
        // keys and fill columns: PROD_CLS_ID, COLOR_ID, SPEC_ID, EDITION, PROD_ID and PROD_CODE.
        Column bxiProdIdColumn = new Column();
        bxiProdIdColumn.setVisible(0);
        bxiProdIdColumn.setModel("PRODUCT.PROD_ID");

        // Box PROD_CODE runs the detail PROD_CODE listener through a delegating listener.
        Column bxiProdCodeColumn = new Column();
        bxiProdCodeColumn
                .addColumnChangeListener(new BxiDataSetProdCodeColumnChangeListener());
        bxiProdCodeColumn.setModel("PRODUCT.PROD_CODE");

        Column bxiProdClsIdColumn = new Column();
        bxiProdClsIdColumn.setVisible(0);
        bxiProdClsIdColumn.setModel("ROQ_BXI.PROD_CLS_ID");

        // Both the class picker and the change listener of this column delegate to the matching
        // detail column listeners.
        Column bxiProdClsCodeColumn = new Column();
        bxiProdClsCodeColumn
                .addColumnCustomEditListener(new BxiDataSetProdClsCodeColumnCustomEditListener());
        bxiProdClsCodeColumn
                .addColumnChangeListener(new BxiDataSetProdClsCodeColumnChangeListener());
        bxiProdClsCodeColumn.setCustomEditable(true);
        bxiProdClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");

        Column bxiProdNameColumn = new Column();
        bxiProdNameColumn.setEditable(false);
        bxiProdNameColumn.setModel("PROD_CLS.PROD_NAME");

        Column bxiSpecGrpIdColumn = new Column();
        bxiSpecGrpIdColumn.setVisible(0);
        bxiSpecGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");

        Column bxiQtyDigitColumn = new Column();
        bxiQtyDigitColumn.setVisible(0);
        bxiQtyDigitColumn.setModel("PROD_CLS.QTY_DIGIT");

        // Box COLOR_ID runs the detail COLOR_ID listener.
        Column bxiColorIdColumn = new Column();
        bxiColorIdColumn
                .addColumnChangeListener(new BxiDataSetColorIdColumnChangeListener());
        bxiColorIdColumn.setVisible(0);
        bxiColorIdColumn.setModel("ROQ_BXI.COLOR_ID");

        Column bxiColorCodeColumn = new Column();
        bxiColorCodeColumn.setCustomEditable(true);
        bxiColorCodeColumn
                .addColumnCustomEditListener(new BxiDataSetColorCodeColumnCustomEditListener());
        bxiColorCodeColumn.setVisible(0);
        bxiColorCodeColumn.setPickList(new PickListDescriptor(colorDataSet,
                new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
                new String[] { "COLOR_ID" }, "COLOR_CODE", true));
        bxiColorCodeColumn.setModel("COLOR.COLOR_CODE");

        Column bxiColorNameColumn = new Column();
        bxiColorNameColumn.setPickList(new PickListDescriptor(colorDataSet,
                new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
                new String[] { "COLOR_ID" }, "COLOR_NAME", true));
        bxiColorNameColumn.setModel("COLOR.COLOR_NAME");
        bxiColorNameColumn.setEditable(false);

        Column bxiEditionColumn = new Column();
        bxiEditionColumn.setModel("ROQ_BXI.EDITION");
        bxiEditionColumn.setVisible(0);

        Column bxiEditionDescColumn = new Column();
        bxiEditionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
        bxiEditionDescColumn.setEditable(false);
        bxiEditionDescColumn.setPickList(new PickListDescriptor(editionDataSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "EDITION" }, "DESCRIPTION", true));

        // EGN_STR is a hidden pivot key that stores the spec composition of one box, so box lines
        // that differ only in it stay separate lines.
        Column bxiEgnStrColumn = new Column();
        bxiEgnStrColumn.setVisible(0);
        bxiEgnStrColumn.setModel("ROQ_BXI.EGN_STR");

        Column bxiLineNumColumn = new Column();
        bxiLineNumColumn.setVisible(0);
        bxiLineNumColumn.setModel("ROQ_BXI.LINE_NUM");

        // SAT_ID holds the assortment id, Global.UNKNOWN_ID on bulk rows, or null on free rows.
        Column bxiSatIdColumn = new Column();
        bxiSatIdColumn.setVisible(0);
        bxiSatIdColumn.setModel("ROQ_BXI.SAT_ID");

        Column bxiSatNumColumn = new Column();
        bxiSatNumColumn.setModel("SAT.SAT_NUM");

        Column bxiSatNameColumn = new Column();
        bxiSatNameColumn.setModel("SAT.SAT_NAME");
        bxiSatNameColumn.setPickList(new PickListDescriptor(satDataSet,
                new String[] { "SAT_ID" }, new String[] { "SAT_NAME" },
                new String[] { "SAT_ID" }, "SAT_NAME", true));
        bxiSatNameColumn.setEditable(false);
        bxiSatNameColumn.setVisible(0);

        // Bulk spec columns reuse the SPEC models under BLK_ names so they do not clash with
        // SPEC_ID and SPEC_NUM; prepared shows the number and name only when bulk boxes are
        // enabled.
        Column bxiBlkSpecIdColumn = new Column();
        bxiBlkSpecIdColumn.setModel("SPEC.SPEC_ID");
        bxiBlkSpecIdColumn.setColumnName("BLK_SPEC_ID");
        bxiBlkSpecIdColumn.setVisible(0);

        Column bxiBlkSpecNumColumn = new Column();
        bxiBlkSpecNumColumn.setModel("SPEC.SPEC_NUM");
        bxiBlkSpecNumColumn.setColumnName("BLK_SPEC_NUM");
        bxiBlkSpecNumColumn.setCustomEditable(true);
        bxiBlkSpecNumColumn
                .addColumnCustomEditListener(new BxiDataSetBlkSpecNumColumnCustomEditListener());
        bxiBlkSpecNumColumn.setVisible(0);

        Column bxiBlkSpecNameColumn = new Column();
        bxiBlkSpecNameColumn.setModel("SPEC.SPEC_NAME");
        bxiBlkSpecNameColumn.setColumnName("BLK_SPEC_NAME");
        bxiBlkSpecNameColumn.setEditable(false);
        bxiBlkSpecNameColumn.setPickList(new PickListDescriptor(specDataSet,
                new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
                new String[] { "BLK_SPEC_ID" }, "SPEC_NAME", true));
        bxiBlkSpecNameColumn.setVisible(0);

        // Box unit code and name are read-only; prepared hides them unless DOC_BXI_UNIT_VISIBLE is
        // set.
        Column bxiUnitCodeColumn = new Column();
        bxiUnitCodeColumn.setEditable(false);
        bxiUnitCodeColumn.setModel("BXI_UNIT.BXI_UNIT_CODE");

        Column bxiUnitNameColumn = new Column();
        bxiUnitNameColumn.setEditable(false);
        bxiUnitNameColumn.setModel("BXI_UNIT.BXI_UNIT_NAME");

        // UNIT_QTY, the units in one box, is written by validateDetail from QTY$SUM.
        Column bxiUnitQtyColumn = new Column();
        bxiUnitQtyColumn.setVisible(0);
        bxiUnitQtyColumn.setModel("ROQ_BXI.UNIT_QTY");

        Column bxiBoxColumn = new Column();
        bxiBoxColumn.setModel("ROQ_BXI.BOX");

        // BOX_QTY, FRZ_BOX_QTY and ALLOC_BOX_QTY are read-only computed columns; the calc listener
        // installed in prepared multiplies each count by QTY$SUM.
        Column boxQtyColumn = new Column();
        boxQtyColumn.setModel("ROQ_DTL.QTY");
        boxQtyColumn.setColumnName("BOX_QTY");
        boxQtyColumn.setEditable(false);
        boxQtyColumn.setCalcType(1);

        Column bxiFrzBoxColumn = new Column();
        bxiFrzBoxColumn.setEditable(false);
        bxiFrzBoxColumn.setModel("ROQ_BXI.FRZ_BOX");

        Column frzBoxQtyColumn = new Column();
        frzBoxQtyColumn.setModel("ROQ_DTL.FRZ_QTY");
        frzBoxQtyColumn.setColumnName("FRZ_BOX_QTY");
        frzBoxQtyColumn.setEditable(false);
        frzBoxQtyColumn.setCalcType(1);

        Column bxiAllocBoxColumn = new Column();
        bxiAllocBoxColumn.setEditable(false);
        bxiAllocBoxColumn.setModel("ROQ_BXI.ALLOC_BOX");

        Column allocBoxQtyColumn = new Column();
        allocBoxQtyColumn.setModel("ROQ_DTL.ALLOC_QTY");
        allocBoxQtyColumn.setColumnName("ALLOC_BOX_QTY");
        allocBoxQtyColumn.setEditable(false);
        allocBoxQtyColumn.setCalcType(1);

        Column bxiSpecIdColumn = new Column();
        bxiSpecIdColumn.setVisible(0);
        bxiSpecIdColumn.setModel("PRODUCT.SPEC_ID");

        Column bxiSpecNumColumn = new Column();
        bxiSpecNumColumn.setPickList(new PickListDescriptor(specDataSet,
                new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
                new String[] { "SPEC_ID" }, "SPEC_NUM", true));
        bxiSpecNumColumn.setVisible(0);
        bxiSpecNumColumn.setModel("SPEC.SPEC_NUM");

        // QTY is the per-spec quantity inside one box. The pivot spreads it into QTY$ columns by
        // SPEC_NUM, and its listener rounds it.
        Column bxiQtyColumn = new Column();
        bxiQtyColumn.addColumnChangeListener(new BxiDataSetQtyColumnChangeListener());
        bxiQtyColumn.setModel("EGN_TBL_DTL.QTY");

        Column bxiRemarksColumn = new Column();
        bxiRemarksColumn.setModel("ROQ_BXI.REMARKS");

        // Highest box LINE_NUM, declared the same way as the detail maximum.
        Column bxiMaxLineNumColumn = new Column();
        bxiMaxLineNumColumn.setVisible(0);
        bxiMaxLineNumColumn.setAgg(new AggDescriptor(null, "LINE_NUM",
                new MaxAggOperator()));
        bxiMaxLineNumColumn.setCalcType(2);
        bxiMaxLineNumColumn.setScale(0);
        bxiMaxLineNumColumn.setPrecision(6);
        bxiMaxLineNumColumn.setDataType(Variant.BIGDECIMAL);
        bxiMaxLineNumColumn.setColumnName("MAX_LINE_NUM");

        // BOX_SUM and BOX_QTY_SUM total box counts and box quantities for the two labels under the
        // box table.
        Column boxSumColumn = new Column();
        boxSumColumn.setVisible(0);
        boxSumColumn.setModel("ROQ_BXI.BOX");
        boxSumColumn.setColumnName("BOX_SUM");
        boxSumColumn.setAgg(new AggDescriptor(null, "BOX", new SumAggOperator()));
        boxSumColumn.setCalcType(2);

        Column boxQtySumColumn = new Column();
        boxQtySumColumn.setVisible(0);
        boxQtySumColumn.setModel("ROQ_DTL.QTY");
        boxQtySumColumn.setColumnName("BOX_QTY_SUM");
        boxQtySumColumn.setAgg(new AggDescriptor(null, "BOX_QTY", new SumAggOperator()));
        boxQtySumColumn.setCalcType(2);

        bxiDataSet.setColumns(new com.borland.dx.dataset.Column[] { bxiProdIdColumn,
                bxiProdCodeColumn, bxiProdClsIdColumn, bxiProdClsCodeColumn,
                bxiProdNameColumn, bxiSpecGrpIdColumn, bxiQtyDigitColumn,
                bxiColorIdColumn, bxiColorCodeColumn, bxiColorNameColumn,
                bxiEditionColumn, bxiEditionDescColumn, bxiEgnStrColumn,
                bxiLineNumColumn, bxiBlkSpecIdColumn, bxiBlkSpecNumColumn,
                bxiBlkSpecNameColumn, bxiUnitCodeColumn, bxiUnitNameColumn,
                bxiUnitQtyColumn, bxiSatIdColumn, bxiSatNumColumn, bxiSatNameColumn,
                bxiSpecIdColumn, bxiSpecNumColumn, bxiQtyColumn, bxiBoxColumn,
                boxQtyColumn, bxiFrzBoxColumn, frzBoxQtyColumn, bxiAllocBoxColumn,
                allocBoxQtyColumn, bxiRemarksColumn, bxiMaxLineNumColumn, boxSumColumn,
                boxQtySumColumn });

        bxiDataSet.open();

        // Layout starts here. Every caption comes from the data model by column or caption name.
        setTitle(DataModel.getDefault().getCaption("ROQ"));
        // Pane sizes are given in table row heights: the list 10 by 10 rows, the detail 25 by 12.
        listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 10,
                listTable.getRowHeight() * 10));
        detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 25,
                detailTable.getRowHeight() * 12));
        java.awt.GridBagLayout gridBagLayout2 = new java.awt.GridBagLayout();
        gridBagLayout2.rowHeights = new int[] { 5, 0, 5 };
        gridBagLayout2.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 0 };
        detailSummaryExtendedPanel.setLayout(gridBagLayout2);
        formFooterPanel.setLayout(new java.awt.BorderLayout());
        formPane.setResizeWeight(0.0D);
        java.awt.GridBagLayout masterLayout = new java.awt.GridBagLayout();
        // Master grid: columns 0, 3, 6 and 9 and rows 1, 3 and 5 are 5-pixel spacers, so label and
        // field pairs sit in columns 1–2, 4–5 and 7–8 of rows 0, 2 and 4.
        masterLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
        masterLayout.rowHeights = new int[] { 0, 5, 0, 5, 0, 5 };
        masterPanel.setLayout(masterLayout);
        roqNumLabel = new JLabel();
        roqNumLabel.setText(DataModel.getDefault().getLabel("ROQ.ROQ_NUM"));
        masterPanel.add(roqNumLabel, new java.awt.GridBagConstraints(1, 0, 1, 1, 0.0D,
                0.0D, java.awt.GridBagConstraints.WEST,
                java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
        roqNumField = new JdbTextField();
        // The field starts read-only; prepareData registers roqNumField in masterComponents with
        // the DOC_NUMBER_EDITABLE switch.
        roqNumField.setDataSet(this.masterDataSet);
        roqNumField.setEditable(false);
        roqNumField.setColumnName("ROQ_NUM");
        roqNumField.setColumns(8);
        masterPanel.add(roqNumField, new java.awt.GridBagConstraints(2, 0, 1, 1, 1.0D,
                0.0D, java.awt.GridBagConstraints.CENTER,
                java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0),
                0, 0));
        docDateLabel = new JLabel();
        docDateLabel.setText(DataModel.getDefault().getLabel("ROQ.DOC_DATE"));
        masterPanel.add(docDateLabel, new java.awt.GridBagConstraints(4, 0, 1, 1, 0.0D,
                0.0D, java.awt.GridBagConstraints.WEST,
                java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
        docDateField = new JdbTextField();
        docDateField.setDataSet(this.masterDataSet);
        docDateField.setColumnName("DOC_DATE");
        docDateField.setColumns(8);
        docDateField.setEditable(false);
        masterPanel.add(docDateField, new java.awt.GridBagConstraints(5, 0, 1, 1, 1.0D,
                0.0D, java.awt.GridBagConstraints.CENTER,
                java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0),
                0, 0));
        roqTypeLabel = new JLabel();
        // The type label is always drawn in activeCaption, the colour showRowStatus uses to mark
        // required fields, matching validateMaster's unconditional check of ROQ_TYPE.
        roqTypeLabel.setForeground(java.awt.SystemColor.activeCaption);
        roqTypeLabel.setText(DataModel.getDefault().getLabel("ROQ.ROQ_TYPE"));
        masterPanel.add(roqTypeLabel, new java.awt.GridBagConstraints(7, 0, 1, 1, 0.0D,
                0.0D, java.awt.GridBagConstraints.WEST,
                java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
        roqTypeCombo = new JdbComboBox();
        roqTypeCombo.setDataSet(this.masterDataSet);
        roqTypeCombo.setColumnName("ROQ_TYPE_DESC");
        // An eight-character prototype value sets the combo's preferred width regardless of its
        // items.
        roqTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
        masterPanel.add(roqTypeCombo, new java.awt.GridBagConstraints(8, 0, 1, 1, 1.0D,
                0.0D, java.awt.GridBagConstraints.CENTER,
                java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0),
                0, 0));
        deliverWarehNumLabel = new JLabel();
        deliverWarehNumLabel.setText(DataModel.getDefault().getLabel(
                "DELIV_WAREH.DELIV_WAREH_NUM"));
        masterPanel.add(deliverWarehNumLabel, new java.awt.GridBagConstraints(1, 2, 1, 1,
                0.0D, 0.0D, java.awt.GridBagConstraints.WEST,
                java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
        deliverWarehPanel = new JPanel();
        deliverWarehPanel.setLayout(new java.awt.BorderLayout());
        masterPanel.add(deliverWarehPanel, new java.awt.GridBagConstraints(2, 2, 1, 1,
                0.0D, 0.0D, java.awt.GridBagConstraints.CENTER,
                java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0),
                0, 0));
        deliverWarehNumField = new JdbTextField();
        deliverWarehNumField.setDataSet(this.masterDataSet);
        deliverWarehNumField.setColumnName("DELIV_WAREH_NUM");
        deliverWarehPanel.add(deliverWarehNumField);
        // The find button is bound to the same DELIV_WAREH_NUM column as the text field and shows
        // the find.png icon loaded from the classpath.
        deliverWarehFindButton = new JdbButton();
        deliverWarehFindButton.setDataSet(this.masterDataSet);
        deliverWarehFindButton.setColumnName("DELIV_WAREH_NUM");
        deliverWarehFindButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        deliverWarehFindButton.setIcon(new javax.swing.ImageIcon(this.getClass()
                .getClassLoader().getResource(
                        "com/jalratro/workbench/resources/buttons/find.png")));
        deliverWarehPanel.add(deliverWarehFindButton, "East");
        deliverWarehNameLabel = new JLabel();
        deliverWarehNameLabel.setText(DataModel.getDefault().getLabel(
                "DELIV_WAREH.DELIV_WAREH_NAME"));
        masterPanel.add(deliverWarehNameLabel, new java.awt.GridBagConstraints(4, 2, 1, 1,
                0.0D, 0.0D, java.awt.GridBagConstraints.WEST,
                java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
        deliverWarehNameField = new JdbTextField();
        deliverWarehNameField.setDataSet(this.masterDataSet);
        deliverWarehNameField.setColumnName("DELIV_WAREH_NAME");
        deliverWarehNameField.setEditable(false);
        // The warehouse name is read-only; the number listener fills it.
        masterPanel.add(deliverWarehNameField, new java.awt.GridBagConstraints(5, 2, 4, 1,
                0.0D, 0.0D, java.awt.GridBagConstraints.CENTER,
                java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0),
                0, 0));
        effDateLabel = new JLabel();
        effDateLabel.setText(DataModel.getDefault().getLabel("ROQ.EFF_DATE"));
        masterPanel.add(effDateLabel, new java.awt.GridBagConstraints(1, 4, 1, 1, 0.0D,
                0.0D, java.awt.GridBagConstraints.WEST,
                java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
        effDatePicker = new JdbDatePicker();
        effDatePicker.setDataSet(this.masterDataSet);
        effDatePicker.setColumnName("EFF_DATE");
        masterPanel.add(effDatePicker, new java.awt.GridBagConstraints(2, 4, 1, 1, 1.0D,
                0.0D, java.awt.GridBagConstraints.CENTER,
                java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0),
                0, 0));
        expdDateLabel = new JLabel();
        expdDateLabel.setText(DataModel.getDefault().getLabel("ROQ.EXPD_DATE"));
        masterPanel.add(expdDateLabel, new java.awt.GridBagConstraints(4, 4, 1, 1, 0.0D,
                0.0D, java.awt.GridBagConstraints.WEST,
                java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
        expdDatePicker = new JdbDatePicker();
        expdDatePicker.setDataSet(this.masterDataSet);
        expdDatePicker.setColumnName("EXPD_DATE");
        masterPanel.add(expdDatePicker, new java.awt.GridBagConstraints(5, 4, 4, 1, 1.0D,
                0.0D, java.awt.GridBagConstraints.WEST,
                java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
        // Quantity total under the detail table, bound to the QTY_SUM aggregate.
        summaryTtlQtyLabel = new JLabel();
        detailSummaryExtendedPanel.add(summaryTtlQtyLabel,
                new java.awt.GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D,
                        java.awt.GridBagConstraints.CENTER,
                        java.awt.GridBagConstraints.NONE,
                        new java.awt.Insets(0, 0, 0, 0), 0, 0));
        summaryTtlQtyLabel.setText(DataModel.getDefault().getLabel("ROQ.TTL_QTY"));
        summaryQtySumLabel = new JdbLabel();
        summaryQtySumLabel.setDataSet(this.detailDataSet);
        summaryQtySumLabel.setColumnName("QTY_SUM");
        detailSummaryExtendedPanel.add(summaryQtySumLabel,
                new java.awt.GridBagConstraints(2, 1, 1, 1, 0.0D, 0.0D,
                        java.awt.GridBagConstraints.CENTER,
                        java.awt.GridBagConstraints.NONE,
                        new java.awt.Insets(0, 0, 0, 0), 0, 0));
        detailToolBar.addSeparator();
        // The three toolbar checkboxes toggle the information panel, the product input panel and
        // spread mode.
        assisInfoCheck = new JCheckBox();
        assisInfoCheck.addItemListener(new DetailAssisInfoCheckItemListener());
        assisInfoCheck.setText(DataModel.getDefault().getCaption("ASSISTANCE_INFO"));
        detailToolBar.add(assisInfoCheck);
        assisInputCheck = new JCheckBox();
        assisInputCheck.addItemListener(new DetailAssisInputCheckItemListener());
        assisInputCheck.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
        detailToolBar.add(assisInputCheck);
        spreadCheck = new JCheckBox();
        spreadCheck.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
        // Spread mode uses an ActionListener: setSelected in its error branch fires no
        // ActionEvent, so reverting the box does not run the switch again, while doClick in
        // prepared does run it.
        spreadCheck.addActionListener(new DetailSpreadedCheckActionListener());
        detailToolBar.add(spreadCheck);
        bxiPanel = new JPanel();
        bxiPanel.setLayout(new java.awt.BorderLayout());
        // The box tab comes before the basic, control and remarks tabs; showRowStatus enables it
        // only when BXI_ENABLED is true.
        detailPane.addTab(DataModel.getDefault().getCaption("BXI_INFO"), null, bxiPanel,
                null);
        bxiToolBar = new javax.swing.JToolBar(MessageFormat.format(DataModel
                .getDefault().getCaption("TOOL_BAR_OF"), DataModel.getDefault()
                .getCaption("BXI")));
        bxiPanel.add(bxiToolBar, "North");
        bxiNewButton = new JButton();
        bxiNewButton.setAction(bxiNewAction);
        // Empty text leaves only the icon; the action still supplies the tooltip through
        // SHORT_DESCRIPTION.
        bxiNewButton.setText("");
        bxiToolBar.add(bxiNewButton);
        bxiBatchButton = new JButton();
        bxiBatchButton.setAction(bxiBatchAction);
        bxiBatchButton.setText("");
        bxiToolBar.add(bxiBatchButton);
        bxiDeleteButton = new JButton();
        bxiDeleteButton.setAction(bxiDeleteAction);
        bxiDeleteButton.setText("");
        bxiToolBar.add(bxiDeleteButton);
        bxiClearButton = new JButton();
        bxiClearButton.setAction(bxiClearAction);
        bxiClearButton.setText("");
        bxiToolBar.add(bxiClearButton);
        bxiToolBar.addSeparator();
        bxiAssisInputCheck = new JCheckBox();
        bxiAssisInputCheck.addItemListener(new BxiAssisInputCheckItemListener());
        bxiAssisInputCheck.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
        bxiToolBar.add(bxiAssisInputCheck);
        bxiScrollPane = new TableScrollPane();
        bxiPanel.add(bxiScrollPane);
        // tdDataSet gets no source here; spread mode attaches detailDataSet to it.
        tdDataSet = new TdDataSet();
        tdDataSet.addKeysValidateListener(new DetailTdDataSetTdKeysValidateListener());
        bxiTable = new JdbTable();
        bxiTable.setName("bxiTable");
        bxiTdDataSet = new TdDataSet();
        // All four listeners are attached before the pivot is given bxiDataSet as its source.
        bxiTdDataSet
                .addColumnChangeListener(new BxiTdDataSetColumnChangeListener());
        bxiTdDataSet
                .addKeysValidateListener(new BxiTdDataSetTdKeysValidateListener());
        bxiTdDataSet.addLoadRowListener(new BxiTdDataSetLoadRowListener());
        bxiTdDataSet.addStoreListener(new BxiTdDataSetStoreListener());
        bxiTdDataSet.setDataSet(bxiDataSet);
        bxiScrollPane.setViewportView(bxiTable);
        bxiScrollPane.setPreferredSize(new Dimension(bxiTable.getRowHeight() * 25,
                bxiTable.getRowHeight() * 12));

        bxiTable.setDataSet(bxiTdDataSet);
        bxiSouthPanel = new JPanel();
        bxiSouthPanel.setLayout(new java.awt.BorderLayout());
        bxiPanel.add(bxiSouthPanel, "South");
        bxiTotalPanel = new JPanel();
        java.awt.GridBagLayout gridBagLayout = new java.awt.GridBagLayout();
        gridBagLayout.rowHeights = new int[] { 5, 0, 5 };
        gridBagLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
        bxiTotalPanel.setLayout(gridBagLayout);
        bxiSouthPanel.add(bxiTotalPanel, "West");
        bxiTtlBoxLabel = new JLabel();
        bxiTotalPanel.add(bxiTtlBoxLabel, new java.awt.GridBagConstraints(1, 1, 1, 1,
                0.0D, 0.0D, java.awt.GridBagConstraints.CENTER,
                java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
        bxiTtlBoxLabel.setText(DataModel.getDefault().getLabel("ROQ.TTL_BOX"));
        // The column names of the two box total labels are set in prepared, once the pivot carries
        // BOX_SUM and BOX_QTY_SUM; until then they show "0".
        boxSumLabel = new JdbLabel();
        boxSumLabel.setDataSet(bxiTdDataSet);
        bxiTotalPanel.add(boxSumLabel,
                new java.awt.GridBagConstraints(2, 1, 1, 1, 0.0D, 0.0D,
                        java.awt.GridBagConstraints.CENTER,
                        java.awt.GridBagConstraints.NONE,
                        new java.awt.Insets(0, 0, 0, 0), 0, 0));
        boxSumLabel.setText("0");
        summaryTtlBoxLabel = new JLabel();
        summaryTtlBoxLabel.setText(DataModel.getDefault().getLabel("ROQ.TTL_QTY"));
        bxiTotalPanel.add(summaryTtlBoxLabel, new java.awt.GridBagConstraints(4, 1, 1, 1,
                0.0D, 0.0D, java.awt.GridBagConstraints.CENTER,
                java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
        summaryBoxQtySumLabel = new JdbLabel();
        summaryBoxQtySumLabel.setDataSet(bxiTdDataSet);
        bxiTotalPanel.add(summaryBoxQtySumLabel, new java.awt.GridBagConstraints(5, 1, 1,
                1, 0.0D, 0.0D, java.awt.GridBagConstraints.CENTER,
                java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
        summaryBoxQtySumLabel.setText("0");
        bxiCountPanel = new JPanel();
        java.awt.GridBagLayout gridBagLayout1 = new java.awt.GridBagLayout();
        gridBagLayout1.rowHeights = new int[] { 5, 0, 5 };
        gridBagLayout1.columnWidths = new int[] { 5, 0, 0, 5 };
        bxiCountPanel.setLayout(gridBagLayout1);
        bxiSouthPanel.add(bxiCountPanel, "East");
        rowCountLabel = new JLabel();
        rowCountLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
        bxiCountPanel.add(rowCountLabel, new java.awt.GridBagConstraints(1, 1, 1, 1, 0.0D,
                0.0D, java.awt.GridBagConstraints.CENTER,
                java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
        // Row count of box lines; linkDetailDataSets registers this label for bxiTdDataSet.
        rowCountValueLabel = new JLabel();
        rowCountValueLabel.setText("0");
        bxiCountPanel.add(rowCountValueLabel, new java.awt.GridBagConstraints(2, 1, 1, 1,
                0.0D, 0.0D, java.awt.GridBagConstraints.CENTER,
                java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
        // Basic tab: read-only header totals in three label and field pairs over rows 1, 3 and 5,
        // with a filler in row 6 taking the spare space.
        basicPanel = new JPanel();
        java.awt.GridBagLayout gridBagLayout3 = new java.awt.GridBagLayout();
        gridBagLayout3.rowHeights = new int[] { 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0,
                5, 0, 5 };
        gridBagLayout3.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
        basicPanel.setLayout(gridBagLayout3);
        detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null,
                basicPanel, null);
        basicTtlQtyLabel = new JLabel();
        basicTtlQtyLabel.setText(DataModel.getDefault().getLabel("ROQ.TTL_QTY"));
        basicPanel.add(basicTtlQtyLabel, new java.awt.GridBagConstraints(1, 1, 1, 1,
                0.0D, 0.0D, java.awt.GridBagConstraints.WEST,
                java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
        basicTtlQtyField = new JdbTextField();
        basicTtlQtyField.setDataSet(this.masterDataSet);
        basicTtlQtyField.setColumnName("TTL_QTY");
        basicTtlQtyField.setEditable(false);
        basicTtlQtyField.setColumns(8);
        basicPanel.add(basicTtlQtyField, new java.awt.GridBagConstraints(2, 1, 1, 1, 1.0D,
                0.0D, java.awt.GridBagConstraints.CENTER,
                java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0),
                0, 0));
        ttlBoxLabel = new JLabel();
        ttlBoxLabel.setText(DataModel.getDefault().getLabel("ROQ.TTL_BOX"));
        basicPanel.add(ttlBoxLabel, new java.awt.GridBagConstraints(4, 1, 1, 1, 0.0D,
                0.0D, java.awt.GridBagConstraints.WEST,
                java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
        ttlBoxField = new JdbTextField();
        ttlBoxField.setDataSet(this.masterDataSet);
        ttlBoxField.setColumnName("TTL_BOX");
        ttlBoxField.setEditable(false);
        ttlBoxField.setColumns(8);
        basicPanel.add(ttlBoxField, new java.awt.GridBagConstraints(5, 1, 1, 1, 1.0D,
                0.0D, java.awt.GridBagConstraints.CENTER,
                java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0),
                0, 0));
        ttlFrzQtyLabel = new JLabel();
        ttlFrzQtyLabel.setText(DataModel.getDefault().getLabel("ROQ.TTL_FRZ_QTY"));
        basicPanel.add(ttlFrzQtyLabel, new java.awt.GridBagConstraints(7, 1, 1, 1, 0.0D,
                0.0D, java.awt.GridBagConstraints.WEST,
                java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
        ttlFrzQtyField = new JdbTextField();
        ttlFrzQtyField.setColumns(8);
        ttlFrzQtyField.setDataSet(this.masterDataSet);
        ttlFrzQtyField.setColumnName("TTL_FRZ_QTY");
        ttlFrzQtyField.setEditable(false);
        basicPanel.add(ttlFrzQtyField, new java.awt.GridBagConstraints(8, 1, 1, 1, 1.0D,
                0.0D, java.awt.GridBagConstraints.CENTER,
                java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0),
                0, 0));
        ttlFrzBoxLabel = new JLabel();
        ttlFrzBoxLabel.setText(DataModel.getDefault().getLabel("ROQ.TTL_FRZ_BOX"));
        basicPanel.add(ttlFrzBoxLabel, new java.awt.GridBagConstraints(1, 3, 1, 1, 0.0D,
                0.0D, java.awt.GridBagConstraints.WEST,
                java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
        ttlFrzBoxField = new JdbTextField();
        ttlFrzBoxField.setColumns(8);
        ttlFrzBoxField.setDataSet(this.masterDataSet);
        ttlFrzBoxField.setColumnName("TTL_FRZ_BOX");
        ttlFrzBoxField.setEditable(false);
        basicPanel.add(ttlFrzBoxField, new java.awt.GridBagConstraints(2, 3, 1, 1, 1.0D,
                0.0D, java.awt.GridBagConstraints.CENTER,
                java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0),
                0, 0));
        ttlAllocQtyLabel = new JLabel();
        ttlAllocQtyLabel.setText(DataModel.getDefault().getLabel(
                "ROQ.TTL_ALLOC_QTY"));
        basicPanel.add(ttlAllocQtyLabel, new java.awt.GridBagConstraints(4, 3, 1, 1, 0.0D,
                0.0D, java.awt.GridBagConstraints.WEST,
                java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
        ttlAllocQtyField = new JdbTextField();
        ttlAllocQtyField.setColumns(8);
        ttlAllocQtyField.setDataSet(this.masterDataSet);
        ttlAllocQtyField.setColumnName("TTL_ALLOC_QTY");
        ttlAllocQtyField.setEditable(false);
        basicPanel.add(ttlAllocQtyField, new java.awt.GridBagConstraints(5, 3, 1, 1, 1.0D,
                0.0D, java.awt.GridBagConstraints.CENTER,
                java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0),
                0, 0));
        ttlAllocBoxLabel = new JLabel();
        ttlAllocBoxLabel.setText(DataModel.getDefault().getLabel("ROQ.TTL_ALLOC_BOX"));
        basicPanel.add(ttlAllocBoxLabel, new java.awt.GridBagConstraints(7, 3, 1, 1, 0.0D,
                0.0D, java.awt.GridBagConstraints.WEST,
                java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
        ttlAllocBoxField = new JdbTextField();
        ttlAllocBoxField.setColumns(8);
        ttlAllocBoxField.setDataSet(this.masterDataSet);
        ttlAllocBoxField.setColumnName("TTL_ALLOC_BOX");
        ttlAllocBoxField.setEditable(false);
        basicPanel.add(ttlAllocBoxField, new java.awt.GridBagConstraints(8, 3, 1, 1, 1.0D,
                0.0D, java.awt.GridBagConstraints.CENTER,
                java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0),
                0, 0));
        opTimeLabel = new JLabel();
        opTimeLabel.setText(DataModel.getDefault().getLabel("ROQ.OP_TIME"));
        basicPanel.add(opTimeLabel, new java.awt.GridBagConstraints(1, 5, 1, 1, 0.0D,
                0.0D, java.awt.GridBagConstraints.WEST,
                java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
        opTimeField = new JdbTextField();
        opTimeField.setDataSet(this.masterDataSet);
        opTimeField.setEditable(false);
        opTimeField.setColumns(8);
        opTimeField.setColumnName("OP_TIME");
        basicPanel.add(opTimeField, new java.awt.GridBagConstraints(2, 5, 1, 1, 1.0D,
                0.0D, java.awt.GridBagConstraints.CENTER,
                java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0),
                0, 0));
        chkTimeLabel = new JLabel();
        chkTimeLabel.setText(DataModel.getDefault().getLabel("ROQ.CHK_TIME"));
        basicPanel.add(chkTimeLabel, new java.awt.GridBagConstraints(4, 5, 1, 1, 0.0D,
                0.0D, java.awt.GridBagConstraints.WEST,
                java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
        chkTimeField = new JdbTextField();
        chkTimeField.setColumns(8);
        chkTimeField.setDataSet(this.masterDataSet);
        chkTimeField.setEditable(false);
        chkTimeField.setColumnName("CHK_TIME");
        basicPanel.add(chkTimeField, new java.awt.GridBagConstraints(5, 5, 4, 1, 1.0D,
                0.0D, java.awt.GridBagConstraints.CENTER,
                java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0),
                0, 0));
        basicFillerPanel = new JPanel();
        // The filler carries all the weight, which pushes the fields to the top of the tab.
        basicPanel.add(basicFillerPanel, new java.awt.GridBagConstraints(1, 6, 10, 1,
                1.0D, 1.0D, java.awt.GridBagConstraints.CENTER,
                java.awt.GridBagConstraints.BOTH, new java.awt.Insets(0, 0, 0, 0), 0,
                0));
        // Control tab, holding the box entry switch.
        controlPanel = new JPanel();
        java.awt.GridBagLayout gridBagLayout4 = new java.awt.GridBagLayout();
        gridBagLayout4.rowHeights = new int[] { 5, 5, 5, 5, 5, 5, 5, 5 };
        gridBagLayout4.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
        controlPanel.setLayout(gridBagLayout4);
        detailPane.addTab(DataModel.getDefault().getCaption("CONTROL_INFO"), null,
                controlPanel, null);
        bxiEnabledLabel = new JLabel();
        bxiEnabledLabel.setForeground(java.awt.SystemColor.activeCaption);
        bxiEnabledLabel.setText(DataModel.getDefault().getLabel("ROQ.BXI_ENABLED"));
        controlPanel.add(bxiEnabledLabel, new java.awt.GridBagConstraints(1, 1, 1, 1,
                0.0D, 0.0D, java.awt.GridBagConstraints.WEST,
                java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
        // showRowStatus enables this combo only when the master row can be updated and the note
        // type allows changing box entry.
        bxiEnabledCombo = new JdbComboBox();
        bxiEnabledCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
        bxiEnabledCombo.setDataSet(this.masterDataSet);
        bxiEnabledCombo.setColumnName("BXI_ENABLED_DESC");
        controlPanel.add(bxiEnabledCombo, new java.awt.GridBagConstraints(2, 1, 1, 1,
                0.0D, 0.0D, java.awt.GridBagConstraints.CENTER,
                java.awt.GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0),
                0, 0));
        controlFillerPanel = new JPanel();
        controlPanel.add(controlFillerPanel, new java.awt.GridBagConstraints(1, 2, 10, 1,
                1.0D, 1.0D, java.awt.GridBagConstraints.CENTER,
                java.awt.GridBagConstraints.BOTH, new java.awt.Insets(0, 0, 0, 0), 0,
                0));
        // Remarks tab, bound to the master REMARKS column.
        remarksPanel = new JPanel();
        remarksPanel.setLayout(new java.awt.BorderLayout());
        detailPane.addTab(DataModel.getDefault().getCaption("ROQ.REMARKS"), null,
                remarksPanel, null);
        remarksScroll = new JScrollPane();
        remarksPanel.add(remarksScroll);
        remarksArea = new JdbTextArea();
        remarksArea.setDataSet(masterDataSet);
        remarksArea.setColumnName("REMARKS");
        remarksScroll.setViewportView(remarksArea);
        // The information and product input panels sit above the detail footer, hidden until their
        // checkboxes are ticked.
        productInputHolder = new JPanel();
        productInputHolder.setLayout(new java.awt.BorderLayout());
        detailFooterPanel.add(productInputHolder, "North");
        pssInfoPanel = new PssInfoPanel();
        productInputHolder.add(pssInfoPanel, "North");
        pssInfoPanel.setVisible(false);
        productInputPanel = new ProductInputPanel();
        productInputHolder.add(productInputPanel, "South");
        productInputPanel.setVisible(false);
        bxiInputHolder = new JPanel();
        bxiInputHolder.setLayout(new java.awt.BorderLayout());
        bxiSouthPanel.add(bxiInputHolder, "North");
        // The box input panel sits above the box totals, hidden until bxiAssisInputCheck is
        // ticked.
        productBxiInputPanel = new ProductBxiInputPanel();
        bxiInputHolder.add(productBxiInputPanel, "South");
        productBxiInputPanel.setVisible(false);
        // Workflow menu entries in the order confirm, redo, check, uncheck, reuse, close, suspend,
        // resume and abolish, with separators between groups.
        confirmMenuItem = new JMenuItem();
        confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
        confirmMenuItem.setAction(confirmAction);
        extOpMenu.add(confirmMenuItem);
        redoMenuItem = new JMenuItem();
        redoMenuItem.setText(DataModel.getDefault().getCaption("REDO"));
        redoMenuItem.setAction(redoAction);
        extOpMenu.add(redoMenuItem);
        extOpMenu.addSeparator();
        checkMenuItem = new JMenuItem();
        checkMenuItem.setText(DataModel.getDefault().getCaption("CHECK"));
        checkMenuItem.setAction(checkAction);
        extOpMenu.add(checkMenuItem);
        uncheckMenuItem = new JMenuItem();
        uncheckMenuItem.setText(DataModel.getDefault().getCaption("UNCHECK"));
        uncheckMenuItem.setAction(uncheckAction);
        extOpMenu.add(uncheckMenuItem);
        extOpMenu.addSeparator();
        reuseMenuItem = new JMenuItem();
        reuseMenuItem.setText(DataModel.getDefault().getCaption("REUSE"));
        reuseMenuItem.setAction(reuseAction);
        extOpMenu.add(reuseMenuItem);
        closeMenuItem = new JMenuItem();
        closeMenuItem.setText(DataModel.getDefault().getCaption("CLOSE"));
        closeMenuItem.setAction(closeAction);
        extOpMenu.add(closeMenuItem);
        extOpMenu.addSeparator();
        suspendMenuItem = new JMenuItem();
        suspendMenuItem.setText(DataModel.getDefault().getCaption("SUSPEND"));
        suspendMenuItem.setAction(suspendAction);
        extOpMenu.add(suspendMenuItem);
        resumeMenuItem = new JMenuItem();
        resumeMenuItem.setAction(resumeAction);
        resumeMenuItem.setText(DataModel.getDefault().getCaption("RESUME"));
        extOpMenu.add(resumeMenuItem);
        extOpMenu.addSeparator();
        abolishMenuItem = new JMenuItem();
        abolishMenuItem.setAction(abolishAction);
        abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
        extOpMenu.add(abolishMenuItem);
        footerWestPanel = new JPanel();
        formFooterPanel.add(footerWestPanel, "West");
        // Footer: progress text and red suspended and cancelled markers on the left, operator and
        // checker on the right. prepared hides both markers and showRowStatus shows them from the
        // row's flags.
        progressDescLabel = new JdbLabel();
        footerWestPanel.add(progressDescLabel);
        progressDescLabel.setDataSet(this.masterDataSet);
        progressDescLabel.setColumnName("PROGRESS_DESC");
        suspendedLabel = new JLabel();
        suspendedLabel.setForeground(java.awt.SystemColor.RED);
        footerWestPanel.add(suspendedLabel);
        suspendedLabel.setText(DataModel.getDefault().getCaption("SUSPEND"));
        cancelledLabel = new JLabel();
        cancelledLabel.setForeground(java.awt.SystemColor.RED);
        footerWestPanel.add(cancelledLabel);
        cancelledLabel.setText(DataModel.getDefault().getCaption("CANCEL"));
        footerEastPanel = new JPanel();
        java.awt.GridBagLayout gridBagLayout5 = new java.awt.GridBagLayout();
        gridBagLayout5.rowHeights = new int[] { 5, 0, 5 };
        gridBagLayout5.columnWidths = new int[] { 5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5 };
        footerEastPanel.setLayout(gridBagLayout5);
        formFooterPanel.add(footerEastPanel, "East");
        oprLabel = new JLabel();
        footerEastPanel.add(oprLabel, new java.awt.GridBagConstraints(1, 1, 1, 1, 0.0D,
                0.0D, java.awt.GridBagConstraints.CENTER,
                java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
        oprLabel.setText(DataModel.getDefault().getLabel("OPR"));
        oprNumLabel = new JdbLabel();
        oprNumLabel.setDataSet(this.masterDataSet);
        oprNumLabel.setColumnName("OPR_NUM");
        footerEastPanel.add(oprNumLabel, new java.awt.GridBagConstraints(2, 1, 1, 1, 0.0D,
                0.0D, java.awt.GridBagConstraints.CENTER,
                java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
        oprNameLabel = new JdbLabel();
        footerEastPanel
                .add(oprNameLabel, new java.awt.GridBagConstraints(4, 1, 1, 1, 0.0D, 0.0D,
                        java.awt.GridBagConstraints.CENTER,
                        java.awt.GridBagConstraints.NONE,
                        new java.awt.Insets(0, 0, 0, 0), 0, 0));
        oprNameLabel.setDataSet(masterDataSet);
        oprNameLabel.setColumnName("OPR_NAME");
        chkrLabel = new JLabel();
        footerEastPanel.add(chkrLabel, new java.awt.GridBagConstraints(6, 1, 1, 1, 0.0D,
                0.0D, java.awt.GridBagConstraints.CENTER,
                java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
        chkrLabel.setText(DataModel.getDefault().getLabel("CHKR"));
        JdbLabel chkrNumLabel = new JdbLabel();
        chkrNumLabel.setDataSet(this.masterDataSet);
        chkrNumLabel.setColumnName("CHKR_NUM");
        footerEastPanel.add(chkrNumLabel, new java.awt.GridBagConstraints(7, 1, 1, 1,
                0.0D, 0.0D, java.awt.GridBagConstraints.CENTER,
                java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
        chkrNameLabel = new JdbLabel();
        footerEastPanel.add(chkrNameLabel, new java.awt.GridBagConstraints(9, 1, 1, 1,
                0.0D, 0.0D, java.awt.GridBagConstraints.CENTER,
                java.awt.GridBagConstraints.NONE, new java.awt.Insets(0, 0, 0, 0), 0, 0));
        chkrNameLabel.setDataSet(this.masterDataSet);
        chkrNameLabel.setColumnName("CHKR_NAME");
        summaryFillerPanel = new JPanel();
        detailSummaryExtendedPanel.add(summaryFillerPanel,
                new java.awt.GridBagConstraints(11, 1, 1, 1, 1.0D, 0.0D,
                        java.awt.GridBagConstraints.CENTER,
                        java.awt.GridBagConstraints.BOTH,
                        new java.awt.Insets(0, 0, 0, 0), 0, 0));
        java.awt.GridBagLayout gridBagLayout6 = new java.awt.GridBagLayout();
        gridBagLayout6.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
        footerExtendedPanel.setLayout(gridBagLayout6);
        footerTtlQtyLabel = new JLabel();
        footerTtlQtyLabel.setText(DataModel.getDefault().getLabel("TTL_QTY"));
        footerExtendedPanel.add(footerTtlQtyLabel,
                new java.awt.GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D,
                        java.awt.GridBagConstraints.CENTER,
                        java.awt.GridBagConstraints.NONE,
                        new java.awt.Insets(0, 0, 0, 0), 0, 0));
        // Bound to TTL_QTY_SUM, the sum over all master rows.
        footerTtlQtyValueLabel = new JdbLabel();
        footerTtlQtyValueLabel.setText("0");
        footerTtlQtyValueLabel.setDataSet(this.masterDataSet);
        footerTtlQtyValueLabel.setColumnName("TTL_QTY_SUM");
        footerExtendedPanel.add(footerTtlQtyValueLabel,
                new java.awt.GridBagConstraints(2, 0, 1, 1, 0.0D, 0.0D,
                        java.awt.GridBagConstraints.CENTER,
                        java.awt.GridBagConstraints.NONE,
                        new java.awt.Insets(0, 0, 0, 0), 0, 0));
        footerFillerPanel = new JPanel();
        footerExtendedPanel.add(footerFillerPanel,
                new java.awt.GridBagConstraints(3, 0, 1, 1, 1.0D, 0.0D,
                        java.awt.GridBagConstraints.CENTER,
                        java.awt.GridBagConstraints.NONE,
                        new java.awt.Insets(0, 0, 0, 0), 0, 0));
    }

    @Override
    protected void linkDetailDataSets() {
        super.linkDetailDataSets();

        // The box pivot is registered as a second detail set, with its own line actions and row
        // count label.
        detailDataSets.add(bxiTdDataSet);
        detailNewActions.put(bxiTdDataSet, bxiNewAction);
        detailBatchActions.put(bxiTdDataSet, bxiBatchAction);
        detailDeleteActions.put(bxiTdDataSet, bxiDeleteAction);
        detailClearActions.put(bxiTdDataSet, bxiClearAction);

        detailRowCountLabels.put(bxiTdDataSet, rowCountValueLabel);
    }

    /**
     * Gathers lookups and parameter switches. The record sets go into the returned array, which
     * prepared reads by index; the switches are stored in fields.
     */
    @Override
    protected Object prepareData() throws Exception {
        // The remote interface whose methods runWorkerAction later calls by name.
        entityClass = RegulationOqNote.class;
        // A note is identified by its unit and note number. Detail lines are unique per PROD_CODE
        // and box lines per class/color/edition/eigen-string.
        keyColumns = new String[] { "UNIT_ID", "ROQ_NUM" };
        detailKeyColumns.put(detailDataSet, new String[] { "PROD_CODE" });
        detailKeyColumns.put(bxiTdDataSet, new String[] { "PROD_CLS_CODE", "COLOR_ID",
                "EDITION", "EGN_STR" });

        // This array order is relied on by index in prepared. Reordering entries requires the same
        // change there.
        Object[] data = new Object[] {
                BusinessTypeHelper.getByUserDocType(null, "ROQ"),
                SysCodeHelper.getRecordSet("BOOLEAN"),
                SysCodeHelper.getRecordSet("RIQ_PROG"),
                ColorHelper.getRecordSet(),
                SpecHelper.getRecordSet(),
                SysCodeHelper.getRecordSet("EDITION"),
                SpecHelper.getSpecValues(),
                SpecHelper.getSpecCaptions(),
                SpecHelper.getDefaultSpecNumber(),
                SatHelper.getRecordSet() };

        // Each switch is read from a pattern table keyed by the document type "ROQ". Null falls
        // through to BoolStr.getBoolean.
        negativeQtyAllowed = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper
                .getValue("DOC_NEGATIVE_QUANTITY_ALLOWED")).get(
                new String[] { "ROQ" }, null));

        // The same pattern-table read repeats for each switch below; BoolStr turns the matched
        // text into a boolean.
        productInputFreezeAtWrong = BoolStr.getBoolean(new PatternedCodeTable(
                SysParameterHelper.getValue("PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA"))
                .get(new String[] { "ROQ" }, null));

        productBxiFreezeAtWrong = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper
                .getValue("PRODUCT_BXI_INPUT_LOCKED_AT_WRONG_FORMULA")).get(
                new String[] { "ROQ" }, null));

        bxiUnitVisible = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper
                .getValue("DOC_BXI_UNIT_VISIBLE")).get(new String[] { "ROQ" }, null));

        freeProductBxiEnabled = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper
                .getValue("FREE_PRODUCT_BXI_ENABLED")).get(new String[] { "ROQ" }, null));

        // Whether the note number field is editable is registered with the base frame rather than
        // set on the field.
        masterComponents.put(roqNumField, BoolStr
                .getBoolean(new PatternedCodeTable(SysParameterHelper
                        .getValue("DOC_NUMBER_EDITABLE")).get(new String[] { "ROQ" },
                        null)));

        // The formula has to be known before prepared extends the detail and box sets with class
        // columns.
        formula = DocProductClassColumnsExtender.getFormula("ROQ");

        bulkBxiEnabled = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper
                .getValue("BULK_PRODUCT_BXI_ENABLED")).get(new String[] { "ROQ" }, null));

        bxiDisplayMode = new PatternedCodeTable(SysParameterHelper
                .getValue("PRODUCT_BXI_DISPLAY_MODE")).get(new String[] { "ROQ" }, null);
        // A missing display mode becomes "" so that the equalsIgnoreCase tests in prepared never
        // see null.
        if (bxiDisplayMode == null)
            bxiDisplayMode = "";

        // Read directly rather than through a pattern table, so one value applies regardless of
        // document type.
        assortedStockUnitUnbinding = SysParameterHelper
                .getValue("ASSORTED_STOCK_UNIT_UNBINDING");

        // Stock limits are kept as text and handed to the input panels unparsed.
        productInputStockLimit = new PatternedCodeTable(SysParameterHelper
                .getValue("PRODUCT_INPUT_STOCK_LIMIT"))
                .get(new String[] { "ROQ" }, null);

        productBxiStockLimit = new PatternedCodeTable(SysParameterHelper
                .getValue("PRODUCT_BXI_INPUT_STOCK_LIMIT"))
                .get(new String[] { "ROQ" }, null);

        try {
            // A missing or non-numeric parameter is ignored and leaves the default of -1.
            defaultDaysInFilter = new Integer(SysParameterHelper
                    .getValue("DEFAULT_DAYS_IN_DOC_FILTER")).intValue();
        } catch (Exception e) {
            // IGNORE
        }

        return data;
    }

    @Override
    protected void prepared(Object data) throws Exception {
        // Entries 0 to 5 and 9 load the pick-list sets; entries 6 to 8 configure the two pivots.
        Object[] datum = (Object[]) data;

        DataSetHelper.loadFromRecordSet(roqTypeDataSet, (RecordSet) datum[0]);
        DataSetHelper.loadFromRecordSet(sysCodeDataSet, (RecordSet) datum[1]);
        DataSetHelper.loadFromRecordSet(progressCodeDataSet, (RecordSet) datum[2]);
        DataSetHelper.loadFromRecordSet(colorDataSet, (RecordSet) datum[3]);
        DataSetHelper.loadFromRecordSet(specDataSet, (RecordSet) datum[4]);
        DataSetHelper.loadFromRecordSet(editionDataSet, (RecordSet) datum[5]);
        // Index 9 is the assortment record set, the last entry of the prepareData array. Indices 6
        // to 8 are used later for the pivot setup.
        DataSetHelper.loadFromRecordSet(satDataSet, (RecordSet) datum[9]);

        // Class columns carried with the class key of the spread pivot. The buffer is passed to
        // extend before it is read into the key spec.
        StringBuffer extProdClsColumns = new StringBuffer(
                "PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;REQD_DATE;UNIT_PRICE;DISC_RATE;FNL_PRICE;MK_UNIT_PRICE");

        DocProductClassColumnsExtender.extend(formula, detailDataSet, extProdClsColumns,
                null);

        // Both tables group their spec columns under headers by SPEC_GRP_ID.
        detailTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
        detailTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
        detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
        detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");

        bxiTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
        bxiTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
        bxiTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
        bxiTable.setHeaderGroupColumnName("SPEC_GRP_ID");

        // The spread-out detail pivots on SPEC_NUM. Each spec of a product class/color/edition
        // becomes its own QTY column.
        tdDataSet.setKeyColumns(new String[] {
                "PROD_CLS_CODE:*=" + extProdClsColumns.toString(),
                "COLOR_CODE:#*=COLOR_ID;COLOR_NAME", "EDITION:#*=EDITION_DESC",
                "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
                "*=REMARKS;ROW_NUM;MAX_ROW_NUM" });
        tdDataSet.setValueColumns(new String[] { "QTY=#S" });
        // Only QTY may be edited through the spread pivot.
        tdDataSet.setEnabledValueColumns(new String[] { "QTY" });
        // Datum indices 6, 7 and 8 are the spec values, spec captions and default spec number.
        // They must stay in step with the array order built in prepareData.
        tdDataSet.setExpandedKeyValues((ArrayList) datum[6]);
        tdDataSet.setExpandedKeyCaptions((HashMap) datum[7]);
        tdDataSet.setExpandedKeyName("SPEC_NUM");
        tdDataSet.setDefaultExpandedKeyValue((Variant) datum[8]);

        // Whether QTY is editable depends on the free-assortment switch while the columns are
        // extended.
        bxiDataSet.getColumn("QTY").setReadOnly(!freeProductBxiEnabled);

        // Box class columns also carry the box unit code and name.
        StringBuffer extBxiProdClsColumns = new StringBuffer(
                "PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;REQD_DATE;UNIT_PRICE;DISC_RATE;FNL_PRICE;MK_UNIT_PRICE;BXI_UNIT_CODE;BXI_UNIT_NAME");

        // Box columns are extended with the same formula as detail columns.
        DocProductClassColumnsExtender.extend(formula, bxiDataSet, extBxiProdClsColumns,
                null);

        // Bulk spec columns and panel support appear only when bulk boxes are enabled.
        if (bulkBxiEnabled) {
            bxiDataSet.getColumn("BLK_SPEC_NUM").setVisible(1);
            bxiDataSet.getColumn("BLK_SPEC_NAME").setVisible(1);
            productBxiInputPanel.setBulkBxiEnabled(true);
        }

        // SAT_NAME is shown for display modes N and B, compared without regard to case.
        if (bxiDisplayMode.equalsIgnoreCase("N") || bxiDisplayMode.equalsIgnoreCase("B")) {
            bxiDataSet.getColumn("SAT_NAME").setVisible(1);
        }

        // The per-spec detail stays visible when free assortments are allowed or when the display
        // mode is not "N". This flag picks the QTY value column format below and is also passed to
        // the input panel.
        final boolean bxiDetailVisible = freeProductBxiEnabled
                || !bxiDisplayMode.equalsIgnoreCase("N");
        // The bxi pivot keys are product class, color, edition and eigen string. This matches the
        // detail key columns registered for bxiTdDataSet in prepareData and the locate keys used
        // by the input listener.
        bxiTdDataSet.setKeyColumns(new String[] {
                "PROD_CLS_CODE:*=" + extBxiProdClsColumns.toString(),
                "COLOR_CODE:#*=COLOR_ID;COLOR_NAME", "EDITION:#*=EDITION_DESC",
                "EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME",
                "SPEC_NUM::SPEC_GRP_ID=SPEC_ID",
                "*=BOX;BOX_QTY;FRZ_BOX;FRZ_BOX_QTY;ALLOC_BOX;ALLOC_BOX_QTY;REMARKS;LINE_NUM;MAX_LINE_NUM;BOX_SUM;BOX_QTY_SUM" });
        // The value column format is "QTY=#S" when the detail is visible and "QTY=S" when it is
        // not.
        bxiTdDataSet.setValueColumns(new String[] { "QTY=" + (bxiDetailVisible ? "#" : "")
                + "S" });
        // The box pivot's expanded-key settings repeat those of the detail pivot, from the same
        // datum entries.
        bxiTdDataSet.setEnabledValueColumns(new String[] { "QTY" });
        bxiTdDataSet.setExpandedKeyValues((ArrayList) datum[6]);
        bxiTdDataSet.setExpandedKeyCaptions((HashMap) datum[7]);
        bxiTdDataSet.setExpandedKeyName("SPEC_NUM");
        bxiTdDataSet.setDefaultExpandedKeyValue((Variant) datum[8]);

        // Any failure while installing the calc listener is ignored. If it fails, the box quantity
        // columns are not computed.
        try {
            // Any calc listener already installed is kept and called first. The box quantity
            // columns depend on QTY$SUM, which may come from that listener.
            final CalcFieldsListener previousListener = bxiTdDataSet
                    .getCalcFieldsListener();

            if (previousListener != null)
                bxiTdDataSet.removeCalcFieldsListener(previousListener);

            bxiTdDataSet.addCalcFieldsListener(new CalcFieldsListener() {

                @Override
                public void calcFields(ReadRow source, DataRow target,
                        boolean fixup) {
                    if (previousListener != null)
                        previousListener.calcFields(source, target, fixup);

                    // Box quantity is the number of boxes times the units per box (QTY$SUM). For
                    // example, 3 boxes of a 12-unit assortment give 36. A null BOX gives a null
                    // result, not zero.
                    if (source.isNull("BOX"))
                        target.setAssignedNull("BOX_QTY");
                    else
                        target.setBigDecimal("BOX_QTY", source.getBigDecimal("BOX")
                                .multiply(target.getBigDecimal("QTY$SUM")));

                    // Frozen box quantity follows the same rule as BOX_QTY: FRZ_BOX times QTY$SUM,
                    // or null when FRZ_BOX is null.
                    if (source.isNull("FRZ_BOX"))
                        target.setAssignedNull("FRZ_BOX_QTY");
                    else
                        target.setBigDecimal("FRZ_BOX_QTY", source
                                .getBigDecimal("FRZ_BOX").multiply(
                                        target.getBigDecimal("QTY$SUM")));

                    // Allocated box quantity follows the same rule as BOX_QTY: ALLOC_BOX times
                    // QTY$SUM, or null when ALLOC_BOX is null.
                    if (source.isNull("ALLOC_BOX"))
                        target.setAssignedNull("ALLOC_BOX_QTY");
                    else
                        target.setBigDecimal("ALLOC_BOX_QTY", source.getBigDecimal(
                                "ALLOC_BOX").multiply(target.getBigDecimal("QTY$SUM")));
                }

            });
        } catch (Exception ex) {
            // IGNORE
        }

        // Bound only now, because BOX_SUM and BOX_QTY_SUM are carried by the pivot key spec set
        // above.
        boxSumLabel.setColumnName("BOX_SUM");
        summaryBoxQtySumLabel.setColumnName("BOX_QTY_SUM");

        bxiDataSet.getColumn("QTY").setReadOnly(false);

        // Both markers start hidden; showRowStatus shows them per row.
        suspendedLabel.setVisible(false);
        cancelledLabel.setVisible(false);

        // doClick runs the same listeners as a user click, so default-on modes go through the
        // normal switching code.
        if (BoolStr.getBoolean(SysParameterHelper.getValue("DEFAULT_SPREADED")))
            spreadCheck.doClick();

        if (BoolStr.getBoolean(SysParameterHelper
                .getValue("PRODUCT_INPUT_DEFAULT_VISIBLE")))
            assisInputCheck.doClick();

        if (BoolStr.getBoolean(SysParameterHelper
                .getValue("PRODUCT_BXI_INPUT_DEFAULT_VISIBLE")))
            bxiAssisInputCheck.doClick();

        productBxiInputPanel.setBxiDetailVisible(bxiDetailVisible);

        // Stock limits and freeze switches read in prepareData reach the panels here.
        productInputPanel.setStockLimit(productInputStockLimit);
        productBxiInputPanel.setStockLimit(productBxiStockLimit);

        productInputPanel.setFreezeAtWrong(productInputFreezeAtWrong);
        productBxiInputPanel.setFreezeAtWrong(productBxiFreezeAtWrong);

        // The box unit columns are hidden unless the parameter makes them visible.
        if (!bxiUnitVisible) {
            bxiTdDataSet.getColumn("BXI_UNIT_CODE").setVisible(0);
            bxiTdDataSet.getColumn("BXI_UNIT_NAME").setVisible(0);
        }
    }

    /**
     * Sets the four base flags from separate privileges, each validated against Global.UNKNOWN_ID
     * with one shared deny-reason holder.
     */
    @Override
    protected void checkPrivileges() throws Exception {
        VariantHolder denyReason = new VariantHolder();

        canView = SysUserPaHelper.validate(null, "REGULATION_OQ_NOTE_VIEW",
                Global.UNKNOWN_ID, denyReason);
        canInsert = SysUserPaHelper.validate(null, "REGULATION_OQ_NOTE_ADD",
                Global.UNKNOWN_ID, denyReason);
        canModify = SysUserPaHelper.validate(null, "REGULATION_OQ_NOTE_MODIFY",
                Global.UNKNOWN_ID, denyReason);
        canDelete = SysUserPaHelper.validate(null, "REGULATION_OQ_NOTE_DELETE",
                Global.UNKNOWN_ID, denyReason);
    }

    /**
     * Adds to the base status: with no current or new master row, the nine document actions are
     * switched off.
     */
    @Override
    protected void showStatus() {
        super.showStatus();

        // When there is no master row and none is being added, every document action is disabled.
        if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
            confirmAction.setEnabled(false);
            redoAction.setEnabled(false);
            checkAction.setEnabled(false);
            uncheckAction.setEnabled(false);
            reuseAction.setEnabled(false);
            closeAction.setEnabled(false);
            suspendAction.setEnabled(false);
            resumeAction.setEnabled(false);
            abolishAction.setEnabled(false);
        }
    }

    @Override
    protected void showDetailStatus() {
        // Plain detail lines are editable only while box entry is off. With box entry on, they are
        // rebuilt from box lines at save time.
        boolean bxiEnabled = BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"));
        detailEditables.put(detailDataSet, !bxiEnabled);

        // The flag is stored before super.showDetailStatus so the base frame applies it in the
        // same pass.
        super.showDetailStatus();
    }

    /**
     * Editing is tied to the PG progress code; suspended or cancelled notes are locked in every
     * state.
     */
    @Override
    protected boolean canModifyRow() {
        String progress = masterDataSet.getString("PROGRESS");
        boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
        boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));

        // Only a PG note that is neither suspended nor cancelled may be edited.
        if (progress.equals("PG") && !suspended && !cancelled)
            return true;

        return false;
    }

    @Override
    protected boolean canDeleteRow() {
        String progress = masterDataSet.getString("PROGRESS");
        boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
        boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));

        // Deletion is also allowed in CN, under the same suspension and cancellation rules.
        if ((progress.equals("PG") || progress.equals("CN")) && !suspended && !cancelled)
            return true;

        return false;
    }

    /**
     * Refreshes per-row UI: type rules and required-label colours, the box combo and tab, the
     * suspended and cancelled markers, and the enabled state of the nine workflow actions. The
     * BXI_ENABLED and ROQ_TYPE listeners also call it directly.
     */
    @Override
    protected void showRowStatus() {
        riqTypeControl.apply(masterDataSet.getString("ROQ_TYPE"), roqTypeDataSet);

        // activeCaption marks a required field; null returns the label to its default foreground.
        deliverWarehNumLabel
                .setForeground(riqTypeControl.deliverWarehReqd ? SystemColor.activeCaption
                        : null);
        effDateLabel
                .setForeground(riqTypeControl.effDateReqd ? SystemColor.activeCaption
                        : null);
        expdDateLabel
                .setForeground(riqTypeControl.expdDateReqd ? SystemColor.activeCaption
                        : null);

        // The box entry combo is usable only when the master row is updatable and the note type
        // allows changing box entry.
        bxiEnabledCombo.setEnabled(masterDataSet.isEnableUpdate()
                && riqTypeControl.bxiEnabledAlt);
        // The box tab follows the row's own BXI_ENABLED value, not the type default held by
        // riqTypeControl.
        boolean bxiEnabled = BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"));

        // When box entry is turned off while its tab is shown, the plain detail tab is selected
        // before the box tab is disabled.
        if (!bxiEnabled && detailPane.getSelectedComponent() == bxiPanel)
            detailPane.setSelectedComponent(detailPanel);
        // The tab is disabled by its index, found from bxiPanel each time.
        detailPane.setEnabledAt(detailPane.indexOfComponent(bxiPanel), bxiEnabled);

        String progress = masterDataSet.getString("PROGRESS");
        boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
        boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));

        suspendedLabel.setVisible(suspended);
        cancelledLabel.setVisible(cancelled);

        // Every flag starts false and stays false while the form has unsaved changes.
        boolean confirmable = false;
        boolean redoable = false;
        boolean checkable = false;
        boolean uncheckable = false;
        boolean reusable = false;
        boolean closable = false;
        boolean suspendable = false;
        boolean resumable = false;
        boolean abolishable = false;

        VariantHolder denyReason = new VariantHolder();

        // Action states are computed only while the form holds no unsaved changes. Otherwise every
        // flag stays false and all document actions are disabled.
        if ((!isModified())){
            // With several list rows selected, an action is enabled only if it is allowed for
            // every selected row. Each flag starts true and is ANDed over the rows.
            if (listTable.getSelectedRowCount() > 1) {
        // The caller's masterLoading value is saved so the finally block can restore it.
        boolean masterLoading = this.masterLoading;

        // While walking the selection, master loading is flagged and data set events are off, so
        // moving the cursor does not reload details or refire this method.
        this.masterLoading = true;
        masterDataSet.enableDataSetEvents(false);

                // Position of the current master row, restored after the loop.
                int originRow = masterDataSet.getRow();

        try {
            // Positions of the selected list rows, visited one by one.
            int[] rows = listTable.getSelectedRows();

                    confirmable = true;
                    redoable = true;
                    checkable = true;
                    uncheckable = true;
                    reusable = true;
                    closable = true;
                    suspendable = true;
                    resumable = true;
                    abolishable = true;

                    // Example: with one PG row and one CN row selected, confirmable and redoable
                    // both end false, because each needs every row in its own state, while
                    // suspendable can stay true since it only excludes CL.
                    for (int row : rows) {
                        masterDataSet.goToRow(row);

                        // Progress and flags are re-read from each selected row, replacing the
                        // values read from the current row above.
                        progress = masterDataSet.getString("PROGRESS");
                        suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
            cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));

                        // Confirm requires the PG state, a note neither suspended nor cancelled,
                        // and the confirm privilege.
                        confirmable = confirmable
                                && progress.equals("PG")
                                && !suspended
                                && !cancelled
                                && SysUserPaHelper.validate(null,
                                        "REGULATION_OQ_NOTE_CONFIRM",
                                        Global.UNKNOWN_ID, denyReason);

                        // Redo and check both require the CN state. Uncheck and close require CK.
                        // Reuse requires CL.
                        redoable = redoable
                                && progress.equals("CN")
                                && !suspended
                                && !cancelled
                                && SysUserPaHelper.validate(null,
                                        "REGULATION_OQ_NOTE_REDO",
                                        Global.UNKNOWN_ID, denyReason);

                        checkable = checkable
                                && progress.equals("CN")
                                && !suspended
                                && !cancelled
                                && SysUserPaHelper.validate(null,
                                        "REGULATION_OQ_NOTE_CHECK",
                                        Global.UNKNOWN_ID, denyReason);

                        uncheckable = uncheckable
                                && progress.equals("CK")
                                && !suspended
                                && !cancelled
                                && SysUserPaHelper.validate(null,
                                        "REGULATION_OQ_NOTE_UNCHECK",
                                        Global.UNKNOWN_ID, denyReason);

                        reusable = reusable
                                && progress.equals("CL")
                                && !suspended
                                && !cancelled
                                && SysUserPaHelper.validate(null,
                                        "REGULATION_OQ_NOTE_REUSE",
                                        Global.UNKNOWN_ID, denyReason);

                        closable = closable
                                && progress.equals("CK")
                                && !suspended
                                && !cancelled
                                && SysUserPaHelper.validate(null,
                                        "REGULATION_OQ_NOTE_CLOSE",
                                        Global.UNKNOWN_ID, denyReason);

                        // Suspend is allowed in any state except CL, provided the note is neither
                        // suspended nor cancelled.
                        suspendable = suspendable
                                && !suspended
                                && !cancelled
                                && !progress.equals("CL")
                                && SysUserPaHelper.validate(null,
                                        "REGULATION_OQ_NOTE_SUSPEND",
                                        Global.UNKNOWN_ID, denyReason);

                        // Resume requires a suspended note that is not cancelled, in any progress
                        // state.
                        resumable = resumable
                                && suspended
                                && !cancelled
                                && SysUserPaHelper.validate(null,
                                        "REGULATION_OQ_NOTE_RESUME",
                                        Global.UNKNOWN_ID, denyReason);

                        // Abolish is allowed in PG, CN or CK for any note not already cancelled,
                        // including suspended ones.
                        abolishable = abolishable
                                && !cancelled
                                && (progress.equals("PG") || progress.equals("CN") || progress
                                        .equals("CK"))
                                && SysUserPaHelper.validate(null,
                                        "REGULATION_OQ_NOTE_ABOLISH",
                                        Global.UNKNOWN_ID, denyReason);
        }
            } finally {
                // The cursor, events and loading flag are restored even if a check throws.
                // Otherwise the current master row would be left on the last selected row.
                masterDataSet.goToRow(originRow);
                masterDataSet.enableDataSetEvents(true);

                this.masterLoading = masterLoading;
            }
        } else {
                // Single-row path: these are the same rules as the multi-row loop, applied to the
                // current master row only.
                confirmable = progress.equals("PG") && !suspended && !cancelled
                        && SysUserPaHelper.validate(null, "REGULATION_OQ_NOTE_CONFIRM",
                                Global.UNKNOWN_ID, denyReason);

                redoable = progress.equals("CN") && !suspended && !cancelled
                        && SysUserPaHelper.validate(null, "REGULATION_OQ_NOTE_REDO",
                                Global.UNKNOWN_ID, denyReason);

                checkable = progress.equals("CN") && !suspended && !cancelled
                        && SysUserPaHelper.validate(null, "REGULATION_OQ_NOTE_CHECK",
                                Global.UNKNOWN_ID, denyReason);

                uncheckable = progress.equals("CK") && !suspended && !cancelled
                        && SysUserPaHelper.validate(null, "REGULATION_OQ_NOTE_UNCHECK",
                                Global.UNKNOWN_ID, denyReason);

                reusable = progress.equals("CL") && !suspended && !cancelled
                        && SysUserPaHelper.validate(null, "REGULATION_OQ_NOTE_REUSE",
                                Global.UNKNOWN_ID, denyReason);

                closable = progress.equals("CK") && !suspended && !cancelled
                        && SysUserPaHelper.validate(null, "REGULATION_OQ_NOTE_CLOSE",
                                Global.UNKNOWN_ID, denyReason);

                suspendable = !suspended && !cancelled && !progress.equals("CL")
                        && SysUserPaHelper.validate(null, "REGULATION_OQ_NOTE_SUSPEND",
                                Global.UNKNOWN_ID, denyReason);

                resumable = suspended && !cancelled
                        && SysUserPaHelper.validate(null, "REGULATION_OQ_NOTE_RESUME",
                                Global.UNKNOWN_ID, denyReason);

                abolishable = !cancelled
                        && (progress.equals("PG") || progress.equals("CN") || progress
                                .equals("CK"))
                        && SysUserPaHelper.validate(null, "REGULATION_OQ_NOTE_ABOLISH",
                                Global.UNKNOWN_ID, denyReason);
            }
        }
        // Each action is first set to the opposite state and then to the wanted one.
        // AbstractAction only fires a property change when the enabled value changes, so this
        // makes bound menu items and buttons always receive an event.
        confirmAction.setEnabled(!confirmable);
        confirmAction.setEnabled(confirmable);
        redoAction.setEnabled(!redoable);
        redoAction.setEnabled(redoable);
        checkAction.setEnabled(!checkable);
        checkAction.setEnabled(checkable);
        uncheckAction.setEnabled(!uncheckable);
        uncheckAction.setEnabled(uncheckable);
        reuseAction.setEnabled(!reusable);
        reuseAction.setEnabled(reusable);
        closeAction.setEnabled(!closable);
        closeAction.setEnabled(closable);
        suspendAction.setEnabled(!suspendable);
        suspendAction.setEnabled(suspendable);
        resumeAction.setEnabled(!resumable);
        resumeAction.setEnabled(resumable);
        abolishAction.setEnabled(!abolishable);
        abolishAction.setEnabled(abolishable);
    }

    /**
     * Presets the document-date range of the filter when a positive day count is configured; each
     * bound is set only if the filter set has that column.
     */
    protected void initializeFilter(DataSet filterDataSet) {
        // The default of -1, kept when the parameter is missing or not a number, leaves the filter
        // dates untouched.
        if (defaultDaysInFilter > 0) {
            Calendar c = Calendar.getInstance();
            String columnName;

            // TO_DATE is written before the calendar is moved back, so it gets today.
            if (filterDataSet.hasColumn(columnName = "DOC_DATE#TO_DATE") != null)
                filterDataSet.setDate(columnName, new Date(c.getTimeInMillis()));

            if (filterDataSet.hasColumn(columnName = "DOC_DATE#FROM_DATE") != null) {
                // The from-date goes back days minus one. For example, 7 gives today and the six
                // days before, a seven-day range that includes today.
                c.add(Calendar.DAY_OF_MONTH, -(defaultDaysInFilter - 1));

                filterDataSet.setDate(columnName, new Date(c.getTimeInMillis()));
            }
        }
    }

    /**
     * Adds lines for the products picked in the product dialog.
     */
    @Override
    protected void detailBatch() {
        RecordSet records;

        if ((records = ProductSelectDialog.select(this, null, true, false)) != null) {
            // An empty new row is dropped rather than posted. Each selected product is added with
            // quantity 1 and is not merged with existing lines.
            if (detailDataSet.isEditingNewRow() && detailDataSet.isNull("PROD_ID"))
                detailDataSet.cancel();
            else
            detailDataSet.post();

            for (int i = 0; i < records.recordCount(); i++) {
                // The record is handed over before PROD_CODE is set, so the PROD_CODE listener
                // fills the line from it instead of looking it up.
                currentProductRecord = records.getRecord(i);
                detailDataSet.insertRow(false);
                detailDataSet.setString("PROD_CODE", currentProductRecord.getField(
                        "PROD_CODE").getString());
                // Quantity 1 is set after PROD_CODE, when QTY_DIGIT is already filled for
                // rounding.
                detailDataSet.setBigDecimal("QTY", BigDecimal.ONE);
                detailDataSet.post();
            }
        }
    }

    /**
     * Rejects a master row without a type or a box-entry choice, and one without a warehouse
     * number when the current type requires it; each error names the field to focus.
     */
    @Override
    protected void validateMaster(ReadWriteRow row, ReadRow oldRow) throws Exception {
        if (row.getString("ROQ_TYPE").length() == 0)
            throw new ColumnRequiredException(row.getColumn("ROQ_TYPE"), roqTypeCombo);

        if (row.getString("BXI_ENABLED").length() == 0)
            throw new ColumnRequiredException(row.getColumn("BXI_ENABLED"),
                    bxiEnabledCombo);

        // The delivery warehouse is required only for note types that demand it.
        if (riqTypeControl.deliverWarehReqd
                && row.getString("DELIV_WAREH_NUM").length() == 0)
            throw new ColumnRequiredException(row.getColumn("DELIV_WAREH_NUM"),
                    deliverWarehNumField);
    }

    /**
     * Checks a detail or box line before it is stored and fills derived columns; each
     * required-field failure names the table to focus.
     */
    @Override
    protected void validateDetail(DataSet dataSet, ReadWriteRow row, ReadRow oldRow)
            throws Exception {
        // Product lines need a code and a quantity; new ones are numbered here.
        if (dataSet == detailDataSet) {
            if (row.getString("PROD_CODE").length() == 0) {
                // Before failing a required check, the tab holding the offending table is brought
                // forward so the error is shown in context.
                if (detailPane.getSelectedComponent() != detailPanel)
                    detailPane.setSelectedComponent(detailPanel);

                throw new ColumnRequiredException(row.getColumn("PROD_CODE"),
                        detailTable);
            }

            if (row.isNull("QTY")) {
                if (detailPane.getSelectedComponent() != detailPanel)
                    detailPane.setSelectedComponent(detailPanel);

                throw new ColumnRequiredException(row.getColumn("QTY"), detailTable);
            }

            // New lines are numbered one past the current maximum. For example, a highest LINE_NUM
            // of 7 gives 8; ROW_NUM below follows the same rule.
            if (row.isNull("LINE_NUM"))
                row.setBigDecimal("LINE_NUM", dataSet.getBigDecimal("MAX_LINE_NUM")
                        .add(new BigDecimal(1)));

            if (row.isNull("ROW_NUM"))
                row.setBigDecimal("ROW_NUM", dataSet.getBigDecimal("MAX_ROW_NUM").add(
                        BigDecimal.ONE));
        }

        // Box lines need a class, a color, a box count and, unless free assortments are enabled,
        // an assortment; then the eigen string and UNIT_QTY are settled.
        if (dataSet == bxiTdDataSet) {
            if (row.getString("PROD_CLS_CODE").length() == 0) {
                if (detailPane.getSelectedComponent() != bxiPanel)
                    detailPane.setSelectedComponent(bxiPanel);

                throw new ColumnRequiredException(row.getColumn("PROD_CLS_CODE"),
                        bxiTable);
            }

            if (row.isNull("COLOR_ID")) {
                if (detailPane.getSelectedComponent() != bxiPanel)
                    detailPane.setSelectedComponent(bxiPanel);

                throw new ColumnRequiredException(row.getColumn("COLOR_CODE"), bxiTable);
            }

            if (row.isNull("BOX")) {
                if (detailPane.getSelectedComponent() != bxiPanel)
                    detailPane.setSelectedComponent(bxiPanel);

                throw new ColumnRequiredException(row.getColumn("BOX"), bxiTable);
            }

            // When free assortments are disabled, every box line must name an assortment.
            if (!freeProductBxiEnabled && row.isNull("SAT_ID")) {
                if (detailPane.getSelectedComponent() != bxiPanel)
                    detailPane.setSelectedComponent(bxiPanel);

                throw new ColumnRequiredException(row.getColumn("SAT_NUM"), bxiTable);
            }

            // The stored eigen string is read before it is rewritten, because its owner part is
            // needed further down.
            String egnStr = row.getString("EGN_STR");

            // Free rows (no SAT_ID) get their eigen string computed from the per-spec QTY columns.
            // Assortment and bulk rows keep the stored string with its owner part stripped, so it
            // can be re-bound below.
            String newEgnStr = row.isNull("SAT_ID") ? SpecHelper.calculateEigenString(row,
                    "SPEC_GRP_ID", "QTY") : SpecHelper.stripEigenStringOwner(row
                    .getString("EGN_STR"));

            // An empty eigen string means no spec carries a quantity. The row is rejected because
            // it would define an empty box.
            if (newEgnStr.length() == 0) {
                if (detailPane.getSelectedComponent() != bxiPanel)
                    detailPane.setSelectedComponent(bxiPanel);

                throw new ColumnRequiredException(row.getColumn("EGN_STR"), bxiTable);
            }

            // UNIT_QTY records the units in one box, taken from the sum of the per-spec
            // quantities.
            row.setBigDecimal("UNIT_QTY", row.getBigDecimal("QTY$SUM"));

            // Only free assortments, with neither a bulk spec nor a SAT_ID, go through
            // checkFreeBxi on their unit quantity.
            if (row.isNull("BLK_SPEC_ID") && row.isNull("SAT_ID"))
                SpecHelper.checkFreeBxi(row.getBigDecimal("UNIT_QTY"));

            // Null when the old string carries no owner, in which case nothing is bound.
            BigDecimal assortedStockOwner = SpecHelper.getEigenStringOwner(egnStr);

            // The owner encoded in the old eigen string is bound into the new one unless unbinding
            // applies. It is bound when the parameter is missing or "N", or when it is "S" and the
            // owner differs from the current owner id. Any other parameter value drops the
            // binding.
            if (assortedStockOwner != null
                    && (assortedStockUnitUnbinding == null
                            || assortedStockUnitUnbinding.equalsIgnoreCase("N") || (assortedStockUnitUnbinding
                            .equalsIgnoreCase("S") && assortedStockOwner.compareTo(ownerId) != 0)))
                newEgnStr = SpecHelper.bindEigenStringOwner(newEgnStr, assortedStockOwner);

            row.setString("EGN_STR", newEgnStr);
        }
    }

    /**
     * Runs one workflow action for the selected notes. The worker part calls the remote method
     * once per note and returns the record sets; the hook part loads them into the matching master
     * rows and refreshes the status.
     */
    private void runWorkerAction(final Action action) {
        // The selection and the current row are captured when the action is clicked; the worker
        // and hook both use these copies.
        final int[] rows = listTable.getSelectedRows();
        final long originRow = masterDataSet.getInternalRow();
        // Internal row ids are collected only for a multi-row run. Visible positions can shift
        // once the reloaded rows are written back, so the hook finds rows again by internal id.
        final long[] multiRows = rows.length > 1 ? new long[rows.length] : null;

        worker.setWorker(new WireWorker.Worker() {

            @Override
            public Object work() throws Throwable {
                // The action class selects the remote method by name. Every one of them must
                // accept (Object key, VariantHolder result, VariantHolder denyReason) and return
                // Boolean.
                String methodName = "";

                if (action instanceof ConfirmAction)
                    methodName = "confirm";
                else if (action instanceof RedoAction)
                    methodName = "redo";
                else if (action instanceof CheckAction)
                    methodName = "check";
                else if (action instanceof UncheckAction)
                    methodName = "uncheck";
                else if (action instanceof ReuseAction)
                    methodName = "reuse";
                else if (action instanceof CloseDocAction)
                    methodName = "close";
                else if (action instanceof SuspendAction)
                    methodName = "suspend";
                else if (action instanceof ResumeAction)
                    methodName = "resume";
                else if (action instanceof AbolishAction)
                    methodName = "abolish";

                Method method = RegulationOqNote.class.getMethod(methodName, new Class[] {
                        Object.class, VariantHolder.class, VariantHolder.class });
                VariantHolder denyReason = new VariantHolder();
                VariantHolder retValue = new VariantHolder();
                // A new remote stub is created for each run from the default consumer's session.
                RegulationOqNote note = new RMIProxy(Consumer
                        .getDefaultConsumer().getSession())
                        .newStub(RegulationOqNote.class);

                if (multiRows != null) {
                    // The caller's loading flag is saved, and data set events stay off while the
                    // cursor walks the selection.
                    boolean masterLoading = RegulationOqNoteFrame.this.masterLoading;

                    RegulationOqNoteFrame.this.masterLoading = true;
                    masterDataSet.enableDataSetEvents(false);

                    Object[] retValues = new Object[multiRows.length];

                    try {
                        for (int i = 0; i < multiRows.length; i++) {
                            // The key is built from the master row at the cursor, so the cursor is
                            // moved to each selected row before buildKey is called.
                            masterDataSet.goToRow(rows[i]);
                            // The internal id is recorded during the work so the hook can find the
                            // same row after reloading.
                            multiRows[i] = masterDataSet.getInternalRow();
                            // Each call's result holder is primed with a transient record set
                            // followed by two nulls. The returned record sets are later handed to
                            // loadEntity.
                            retValue.value = new RecordSet[] { new TransientRecordSet(), null, null };

                            // A false return aborts the whole batch with the server's deny reason.
                            // Rows processed before the failure have already been changed on the
                            // server.
                            if (!((Boolean) method.invoke(note, new Object[] { buildKey(),
                                    retValue, denyReason })).booleanValue())
                                throw new RemoteException((String) denyReason.value);

                            // Each pass assigns a new array to retValue.value, so every stored
                            // entry stays distinct even though the holder is reused.
                            retValues[i] = retValue.value;
                        }

                        // The per-row results, in selection order, become the hook's argument.
                        return retValues;
                    } finally {
                        // The original row is restored by internal id, with the loading flag and
                        // events, whatever the outcome of the remote calls.
                        masterDataSet.goToInternalRow(originRow);

                        RegulationOqNoteFrame.this.masterLoading = masterLoading;
                        masterDataSet.enableDataSetEvents(true);
                    }
                } else {
                    retValue.value = new RecordSet[] { new TransientRecordSet(), null, null };

                    if (!((Boolean) method.invoke(note, new Object[] { buildKey(),
                            retValue, denyReason })).booleanValue())
                        throw new RemoteException((String) denyReason.value);

                    // Single-row result: the record set array for the current note.
                    return retValue.value;
                }
            }

        });

        worker.setHook(new WireWorker.Hook() {

            @Override
            public void hook(Object result) {
                // The hook removes itself first so that a later worker run does not reuse it.
                worker.setHook(null);

                // The hook tests multiRows the same way as the work did, so it reads the result as
                // an array of per-row results only after a multi-row run.
                if (multiRows != null) {
                    boolean masterLoading = RegulationOqNoteFrame.this.masterLoading;

                    RegulationOqNoteFrame.this.masterLoading = true;
                    masterDataSet.enableDataSetEvents(false);

                    try {
                        for (int i = 0; i < multiRows.length; i++) {
                            // Each result is loaded into the master row it was produced for. The
                            // array order matches multiRows.
                            masterDataSet.goToInternalRow(multiRows[i]);
                            loadEntity(((RecordSet[]) ((Object[]) result)[i]));
                        }
                    } finally {
                        masterDataSet.goToInternalRow(originRow);

                        RegulationOqNoteFrame.this.masterLoading = masterLoading;
                        masterDataSet.enableDataSetEvents(true);
                    }
                } else
                    loadEntity(((RecordSet[]) result));

                // showStatus is called again after reloading, so that action states reflect the
                // new progress and suspension values.
                showStatus();
            }

        });

        worker.start();
    }

    /**
     * Always returns true, letting the save go on; the merge runs only when the note has box entry
     * on.
     */
    @Override
    protected boolean beforeSave() {
        if (BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"))) {
            boolean originBxiEnabled = true;

            // The master row's original BXI_ENABLED is read only when this status bit is set;
            // otherwise the row is taken as having been box-enabled already.
            if ((masterDataSet.getStatus() & 2) != 0) {
                // Copy of the master row's original values, taken through getOriginalRow.
                DataRow originRow = new DataRow(masterDataSet);
                masterDataSet.getOriginalRow(masterDataSet, originRow);
                originBxiEnabled = BoolStr
                        .getBoolean(originRow.getString("BXI_ENABLED"));
            }

            // If the note was already box-enabled, the detail lines are reset before the merge. If
            // box entry has just been turned on, all old detail lines are deleted so that only
            // merged lines remain.
            if (originBxiEnabled)
                detailDataSet.reset();
            else
                detailDataSet.deleteAllRows();

            // Before saving, the detail lines are rebuilt from the box lines. Each line's per-spec
            // QTY is multiplied by BOX and merged into detailDataSet by class, color, spec and
            // edition; PROD_ID and PROD_CODE are filled in and QTY is written.
            DataSetHelper.mergeTdDeltaToDataSet(bxiTdDataSet, new String[] { "QTY" },
                    new String[] { "BOX" }, detailDataSet, new String[] { "PROD_CLS_ID",
                            "COLOR_ID", "SPEC_ID", "EDITION" }, new String[] { "PROD_ID",
                            "PROD_CODE" }, new String[] { "QTY" });
        }

        // Notes without box entry are saved with their detail lines as they stand.
        return true;
    }

    /**
     * Attaches a personnel picker to the OPR_NUM and CHKR_NUM filter conditions.
     */
    @Override
    protected void prepareConditions() {
        ConditionItemsHelper.bindPicker(conditionItems, new String[] { "OPR_NUM",
                "CHKR_NUM" }, new ConditionValuePickable() {

            @Override
            public boolean pick(ConditionItem item, VariantHolder<Object> newValue) {
                Object value = null;

                String columnNames = item.name;
                RecordSet persons = null;

                // The operator and checker conditions share one personnel picker. Several picks
                // give an array of numbers, a single pick gives one number, and a cancelled picker
                // leaves the condition unchanged.
                if ((columnNames.equals("OPR_NUM") || columnNames.equals("CHKR_NUM"))
                        && (persons = SysOwnerPersonnelSelectDialog.select(
                                RegulationOqNoteFrame.this, ownerId, "US", null, true,
                                true)) != null) {
                    // Example: picking three people stores an array of three PRSNL_NUM strings;
                    // picking one stores a single string.
                    int recordCount = persons.recordCount();

                    if (recordCount > 1) {
                        String[] nums = new String[recordCount];

                        for (int i = 0; i < recordCount; i++)
                            nums[i] = persons.getRecord(i).getField("PRSNL_NUM")
                                    .getString();

                        value = nums;
                    } else {
                        value = persons.getRecord(0).getField("PRSNL_NUM").getString();
                    }
                }

                // The return value reports whether newValue was set.
                if (value != null)
                    newValue.value = value;

                return value != null;
            }

        });
    }

    /**
     * Calls the remote redo method for the selected notes; showRowStatus enables it only for CN
     * notes that are neither suspended nor cancelled.
     */
    private class RedoAction extends AbstractAction {

        RedoAction() {
            super(DataModel.getDefault().getCaption("REDO"), null);
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            runWorkerAction(redoAction);
        }

    }

    /**
     * Asks for confirmation, then calls the remote abolish method; enabled for PG, CN or CK notes
     * not yet cancelled.
     */
    private class AbolishAction extends AbstractAction {

        AbolishAction() {
            super(DataModel.getDefault().getCaption("ABOLISH"), null);
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            // option type 0 (yes/no), message type 3 (question); 0 means yes
            if (JOptionPane.showConfirmDialog(RegulationOqNoteFrame.this, MessageFormat
                    .format(DataModel.getDefault().getSentence(
                            "MSG_ABOLISH_OBJECT_PROMPT"), DataModel.getDefault()
                            .getCaption("ROQ")), getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)
                return;

            runWorkerAction(abolishAction);
        }

    }

    /**
     * Calls the remote close method; enabled for CK notes that are neither suspended nor
     * cancelled.
     */
    private class CloseDocAction extends AbstractAction {

        CloseDocAction() {
            super(DataModel.getDefault().getCaption("CLOSE"), null);
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            runWorkerAction(closeAction);
        }

    }

    /**
     * Calls the remote confirm method; enabled for PG notes that are neither suspended nor
     * cancelled.
     */
    private class ConfirmAction extends AbstractAction {

        ConfirmAction() {
            super(DataModel.getDefault().getCaption("CONFIRM"), null);
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            runWorkerAction(confirmAction);
        }

    }

    /**
     * Calls the remote check method; enabled for CN notes that are neither suspended nor
     * cancelled.
     */
    private class CheckAction extends AbstractAction {

        CheckAction() {
            super(DataModel.getDefault().getCaption("CHECK"), null);
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            runWorkerAction(checkAction);
        }

    }

    /**
     * Calls the remote uncheck method; enabled for CK notes that are neither suspended nor
     * cancelled.
     */
    private class UncheckAction extends AbstractAction {

        UncheckAction() {
            super(DataModel.getDefault().getCaption("UNCHECK"), null);
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            runWorkerAction(uncheckAction);
        }

    }

    /**
     * Calls the remote reuse method; enabled for CL notes that are neither suspended nor
     * cancelled.
     */
    private class ReuseAction extends AbstractAction {

        ReuseAction() {
            super(DataModel.getDefault().getCaption("REUSE"), null);
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            runWorkerAction(reuseAction);
        }

    }

    /**
     * Calls the remote suspend method; enabled for any note outside CL that is neither suspended
     * nor cancelled.
     */
    private class SuspendAction extends AbstractAction {

        SuspendAction() {
            super(DataModel.getDefault().getCaption("SUSPEND"), null);
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            runWorkerAction(suspendAction);
        }

    }

    /**
     * Calls the remote resume method; enabled for suspended notes that are not cancelled.
     */
    private class ResumeAction extends AbstractAction {

        ResumeAction() {
            super(DataModel.getDefault().getCaption("RESUME"), null);
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            runWorkerAction(resumeAction);
        }

    }

    /**
     * Inserts an empty box line after the current one.
     */
    private class BxiNewAction extends AbstractAction {

        BxiNewAction() {
            super(DataModel.getDefault().getCaption("NEW_LINE"), null);

            // Icons are loaded only outside design time, as reported by java.beans.Beans.
            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
                        "com/jalratro/workbench/resources/buttons/addDetail.png")));
            }
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            try {
                bxiTdDataSet.insertRow(false);
            } catch (DataSetException ex) {
                // Insert failures go to the registered exception listeners and are shown against
                // the box table. They are rethrown only when no listener is registered.
                if (DataSetException.getExceptionListeners() != null)
                    DataSetException.getExceptionListeners().dispatch(
                            new ExceptionEvent(bxiTdDataSet, bxiTable, ex));
                else
                    throw ex;
            }
        }

    }

    /**
     * Adds one box line per item picked in the box dialog.
     */
    private class BxiBatchAction extends AbstractAction {

        BxiBatchAction() {
            super(DataModel.getDefault().getCaption("NEW_LINES"), null);

            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
                        "com/jalratro/workbench/resources/buttons/batchDetail.png")));
            }
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINES"));
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            RecordSet records;
            HashMap hiddenColumns = new HashMap();

            // The batch picker is told whether bulk spec selection is allowed.
            hiddenColumns.put("BULK_BXI_ENABLED", bulkBxiEnabled);

            if ((records = ProductBxiSelectDialog.select(RegulationOqNoteFrame.this, null,
                    hiddenColumns, true, false)) != null) {
                // An untouched new row with no class is discarded rather than posted, so it does
                // not fail validation. Each picked item is added as a new line of one box.
                if (bxiTdDataSet.isEditingNewRow() && bxiTdDataSet.isNull("PROD_CLS_ID"))
                    bxiTdDataSet.cancel();
                else
                bxiTdDataSet.post();
                // Moving to the last row first makes each insertRow(false) append after the
                // existing lines, keeping picked items in order.
                bxiTdDataSet.last();

                for (int i = 0; i < records.recordCount(); i++) {
                    currentProdClsRecord = records.getRecord(i);
                    String prodClsCode = currentProdClsRecord.getField("PROD_CLS_CODE")
                            .getString();
                    BigDecimal colorId = currentProdClsRecord.getField("COLOR_ID")
                            .getNumber();
                    String edition = currentProdClsRecord.getField("EDITION").getString();
                    String egnStr = currentProdClsRecord.getField("EGN_STR").getString();
                    String satNum = currentProdClsRecord.getField("SAT_NUM").getString();
                    String blkSpecNum = currentProdClsRecord.getField("BLK_SPEC_NUM")
                            .getString();

                    bxiTdDataSet.insertRow(false);
                    currentProdClsRecord = records.getRecord(i);
                    bxiTdDataSet.setString("PROD_CLS_CODE", prodClsCode);
                    bxiTdDataSet.setBigDecimal("COLOR_ID", colorId);
                    bxiTdDataSet.setString("EDITION", edition);
                    bxiTdDataSet.setString("EGN_STR", egnStr);
                    if (satNum.length() > 0) {
                        bxiTdDataSet.setString("SAT_NUM", satNum);
                    } else if (blkSpecNum.length() > 0) {
                        bxiTdDataSet.setString("BLK_SPEC_NUM", blkSpecNum);
                    } else {
                        SpecHelper.fillInEigenString(egnStr, bxiTdDataSet, "QTY", true);
                    }
                    // Each picked item starts with one box.
                    bxiTdDataSet.setBigDecimal("BOX", BigDecimal.ONE);
                    bxiTdDataSet.post();
                }
            }
        }

    }

    /**
     * Deletes the selected box lines, or the current one when at most one is selected.
     */
    private class BxiDeleteAction extends AbstractAction {

        BxiDeleteAction() {
            super(DataModel.getDefault().getCaption("DELETE_LINE"), null);

            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
                        "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
            }
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE_LINE"));
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            if (bxiTable.getSelectedRowCount() > 1) {
                int[] rows = bxiTable.getSelectedRows();
                long[] internalRows = new long[rows.length];

                // Internal row ids are gathered before deleting, because each delete shifts the
                // visible row positions of the remaining selection.
                for (int i = 0; i < rows.length; i++) {
                    bxiTdDataSet.goToRow(rows[i]);
                    internalRows[i] = bxiTdDataSet.getInternalRow();
                }
                long[] rowsToDelete = internalRows;
                int count = rowsToDelete.length;
                for (int j = 0; j < count; j++) {
                    long internalRow = rowsToDelete[j];
                    bxiTdDataSet.goToInternalRow(internalRow);
                    bxiTdDataSet.deleteRow();
                }
            } else {
                bxiTdDataSet.deleteRow();
            }
        }

    }

    /**
     * Removes every box line at once.
     */
    private class BxiClearAction extends AbstractAction {

        BxiClearAction() {
            super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);

            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
                        "com/jalratro/workbench/resources/buttons/clearDetail.png")));
            }
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            bxiTdDataSet.deleteAllRows();
        }

    }

    /**
     * Validates a new PROD_CODE before it is stored and fills the product's columns on the same
     * row. The box PROD_CODE listener delegates here, so dataSet may be either set.
     */
    private class DetailDataSetProdCodeColumnChangeListener extends ColumnChangeAdapter {

        @Override
        public void validate(DataSet dataSet, Column column, Variant newValue)
                throws Exception {
            String prodCode = newValue.getString();

            // An empty product code clears every column derived from the product, including the
            // extended class columns.
            if (prodCode.length() == 0) {
                dataSet.setAssignedNull("PROD_ID");
                dataSet.setAssignedNull("PROD_CLS_ID");
                dataSet.setAssignedNull("PROD_CLS_CODE");
                dataSet.setAssignedNull("PROD_NAME");
                dataSet.setAssignedNull("SPEC_GRP_ID");
                dataSet.setAssignedNull("QTY_DIGIT");
                DocProductClassColumnsExtender.clearExtendedColumnValues(formula,
                        (StorageDataSet) dataSet);
                dataSet.setAssignedNull("COLOR_ID");
                dataSet.setAssignedNull("SPEC_ID");
                dataSet.setAssignedNull("EDITION");
            } else {
                // A product record supplied by a picker or panel is trusted only when its code
                // matches the new value. Otherwise the product is looked up, and the value is
                // replaced with the server's canonical code.
                if (currentProductRecord == null
                        || !currentProductRecord.getField("PROD_CODE").getString()
                                .equals(prodCode)) {
                    VariantHolder retValue = new VariantHolder();
                    retValue.value = new TransientRecordSet();
                    VariantHolder denyReason = new VariantHolder();

                    // The lookup fills retValue with a record set; on false the reason comes back
                    // in denyReason.
                    if (!ProductHelper.getByNumber(prodCode, true,
                            RegulationOqNoteFrame.this, retValue, denyReason))
                        throw new Exception((String) denyReason.value);

                    // Only the first returned record is used.
                    currentProductRecord = ((RecordSet) retValue.value).getRecord(0);
                    newValue.setString(currentProductRecord.getField("PROD_CODE")
                            .getString());
                }

                // The record is cleared in finally, so a failure while filling does not leave it
                // for the next edit.
                try {
                    dataSet.setBigDecimal("PROD_ID", currentProductRecord.getField(
                            "PROD_ID").getNumber());
                    dataSet.setBigDecimal("PROD_CLS_ID", currentProductRecord.getField(
                            "PROD_CLS_ID").getNumber());
                    // PROD_CLS_CODE is written while currentProductRecord is non-null, so the
                    // class code listener skips its own lookup.
                    dataSet.setString("PROD_CLS_CODE", currentProductRecord.getField(
                            "PROD_CLS_CODE").getString());
                    dataSet.setString("PROD_NAME", currentProductRecord.getField(
                            "PROD_NAME").getString());
                    dataSet.setBigDecimal("QTY_DIGIT", currentProductRecord.getField(
                            "QTY_DIGIT").getNumber());
                    dataSet.setString("SPEC_GRP_ID", currentProductRecord.getField(
                            "SPEC_GRP_ID").getString());

                    DocProductClassColumnsExtender.fillInExtendedColumnValues(formula,
                            (StorageDataSet) dataSet, currentProductRecord);

                    // COLOR_ID is likewise written while currentProductRecord is non-null, so the
                    // color id listener skips.
                    dataSet.setBigDecimal("COLOR_ID", currentProductRecord.getField(
                            "COLOR_ID").getNumber());
                    dataSet.setBigDecimal("SPEC_ID", currentProductRecord.getField(
                            "SPEC_ID").getNumber());
                    dataSet.setString("EDITION", currentProductRecord.getField("EDITION")
                            .getString());
                } finally {
                    currentProductRecord = null;
                }
            }
        }

    }

    /**
     * Opens the product picker; the first picked record is kept for the change listener, and null
     * comes back when the picker returns nothing.
     */
    private class DetailDataSetProdCodeColumnCustomEditListener implements
            ColumnCustomEditListener {

        @Override
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet records;

            if ((records = ProductSelectDialog.select(RegulationOqNoteFrame.this, null,
                    false, false)) != null) {
                currentProductRecord = records.getRecord(0);

                Variant retValue = new Variant(Variant.STRING);

                retValue.setString(currentProductRecord.getField("PROD_CODE").getString());

                return retValue;
            } else
                return null;
        }

    }

    /**
     * Resolves a class code into the class columns; the box class code listener delegates here
     * too.
     */
    private class DetailDataSetProdClsCodeColumnChangeListener extends
            ColumnChangeAdapter {

        @Override
        public void validate(DataSet dataSet, Column column, Variant newValue)
                throws Exception {
            // Class code changes made while filling from a product or color record are skipped.
            // Those paths set the class columns themselves.
            if (currentProductRecord == null && currentColorRecord == null) {
                String prodClsCode = newValue.getString();

                if (prodClsCode.length() == 0) {
                    dataSet.setAssignedNull("PROD_CLS_ID");
                    dataSet.setAssignedNull("PROD_NAME");
                    dataSet.setAssignedNull("SPEC_GRP_ID");
                    dataSet.setAssignedNull("QTY_DIGIT");
                    DocProductClassColumnsExtender.clearExtendedColumnValues(formula,
                            (StorageDataSet) dataSet);
                    dataSet.setAssignedNull("COLOR_ID");
                    dataSet.setAssignedNull("EDITION");
                } else {
                    if (currentProdClsRecord == null) {
                        VariantHolder retValue = new VariantHolder();
                        // The result holder is primed with a two-slot array whose first entry
                        // receives the class record set.
                        retValue.value = new TransientRecordSet[] { new TransientRecordSet(), null };
                        VariantHolder denyReason = new VariantHolder();

                        if (!ProductClassHelper.get(prodClsCode, true,
                                RegulationOqNoteFrame.this, retValue, denyReason))
                            throw new Exception((String) denyReason.value);

                        currentProdClsRecord = ((RecordSet[]) retValue.value)[0]
                                .getRecord(0);
                        newValue.setString(currentProdClsRecord.getField("PROD_CLS_CODE")
                                .getString());
                    }

                    try {
                        dataSet.setBigDecimal("PROD_CLS_ID", currentProdClsRecord
                                .getField("PROD_CLS_ID").getNumber());
                        dataSet.setString("PROD_NAME", currentProdClsRecord.getField(
                                "PROD_NAME").getString());
                        dataSet.setString("SPEC_GRP_ID", currentProdClsRecord.getField(
                                "SPEC_GRP_ID").getString());
                        dataSet.setBigDecimal("QTY_DIGIT", currentProdClsRecord.getField(
                                "QTY_DIGIT").getNumber());

                        DocProductClassColumnsExtender.fillInExtendedColumnValues(
                                formula, (StorageDataSet) dataSet, currentProdClsRecord);

                        // A multi-color or multi-edition class leaves color and edition for the
                        // user. A single value is copied onto the row.
                        BigDecimal colorId = BoolStr.getBoolean(currentProdClsRecord
                                .getField("MULTI_COLOR").getString())
                                || currentProdClsRecord.getField("COLOR_ID").isNull() ? null
                                : currentProdClsRecord.getField("COLOR_ID").getNumber();
                        String edition = BoolStr.getBoolean(currentProdClsRecord
                                .getField("MULTI_EDITION").getString())
                                || currentProdClsRecord.getField("EDITION").isNull() ? null
                                : currentProdClsRecord.getField("EDITION").getString();

                        // COLOR_ID is written while currentProdClsRecord is still non-null, so the
                        // color listener does not look it up again.
                        if (colorId != null)
                            dataSet.setBigDecimal("COLOR_ID", colorId);

                        if (edition != null)
                            dataSet.setString("EDITION", edition);
                    } finally {
                        currentProdClsRecord = null;
                    }
                }
            }
        }

    }

    /**
     * Opens the class picker and keeps the first record for the class code listener.
     */
    private class DetailDataSetProdClsCodeColumnCustomEditListener implements
            ColumnCustomEditListener {

        @Override
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet records;

            if ((records = ProductClassSelectDialog.select(RegulationOqNoteFrame.this,
                    null, false, false)) != null) {
                currentProdClsRecord = records.getRecord(0);

                Variant retValue = new Variant(Variant.STRING);

                retValue.setString(currentProdClsRecord.getField("PROD_CLS_CODE")
                        .getString());

                return retValue;
            } else
                return null;
        }

    }

    /**
     * Resolves a chosen color to its product color record and fills the class columns when the row
     * has none yet.
     */
    private class DetailDataSetColorIdColumnChangeListener extends ColumnChangeAdapter {

        @Override
        public void validate(DataSet dataSet, Column column, Variant newValue)
                throws RemoteException {
            // Color changes that come from product or class filling, or that set color to null,
            // are not looked up.
            if (currentProductRecord == null && currentProdClsRecord == null
                    && !newValue.isNull()) {
                try {
                    if (currentColorRecord == null) {
                        // A typed color needs a product class to be resolved against. A color
                        // chosen from the picker without a class supplies the class instead.
                        if (dataSet.isNull("PROD_CLS_ID"))
                            throw new ColumnRequiredException(dataSet.getColumn("PROD_CLS_CODE"));

                        VariantHolder retValue = new VariantHolder();
                        VariantHolder denyReason = new VariantHolder();

                        // Looked up by class id and color id; the first returned record is used.
                        if (!ProductColorHelper.get(new Object[] {
                                dataSet.getBigDecimal("PROD_CLS_ID"),
                                newValue.getBigDecimal() }, retValue, denyReason)) {
                            throw new RuntimeException((String) denyReason.value);
                        }

                        currentColorRecord = ((RecordSet) retValue.value).getRecord(0);
                    }

                    // The class columns are written while currentColorRecord is set, so the class
                    // code listener skips them.
                    if (dataSet.isNull("PROD_CLS_ID")) {
                        dataSet.setBigDecimal("PROD_CLS_ID", currentColorRecord.getField(
                                "PROD_CLS_ID").getNumber());
                        dataSet.setString("PROD_CLS_CODE", currentColorRecord.getField(
                                "PROD_CLS_CODE").getString());
                        dataSet.setString("PROD_NAME", currentColorRecord.getField(
                                "PROD_NAME").getString());
                        dataSet.setString("SPEC_GRP_ID", currentColorRecord.getField(
                                "SPEC_GRP_ID").getString());
                        dataSet.setBigDecimal("QTY_DIGIT", currentColorRecord.getField(
                                "QTY_DIGIT").getNumber());
                    }

                    // Edition is overwritten only when the product color has a single edition that
                    // differs from the row's current one.
                    String edition = BoolStr.getBoolean(currentColorRecord.getField(
                            "MULTI_EDITION").getString())
                            || currentColorRecord.getField("EDITION").isNull()
                                    || currentColorRecord.getField("EDITION").getString()
                                            .equals(dataSet.getString("EDITION")) ? null
                                    : currentColorRecord.getField("EDITION").getString();

                    if (edition != null)
                        dataSet.setString("EDITION", edition);
                } finally {
                    currentColorRecord = null;
                }
            }
        }

    }

    /**
     * Opens a color picker and keeps the first record for the COLOR_ID listener.
     */
    private class DetailDataSetColorCodeColumnCustomEditListener implements
            ColumnCustomEditListener {

        @Override
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet records;

            // Without a class the picker lists all product colors; with one it lists only that
            // class's colors.
            if (dataSet.isNull("PROD_CLS_ID")) {
                if ((records = ProductColorSelectDialog.select(RegulationOqNoteFrame.this,
                        null, false, false)) != null) {
                    currentColorRecord = records.getRecord(0);

                    Variant retValue = new Variant(Variant.STRING);

                    retValue.setString(currentColorRecord.getField("COLOR_CODE")
                            .getString());

                    return retValue;
                } else
                    return null;
            } else {
                if ((records = ColorInProductSelectDialog
                        .select(RegulationOqNoteFrame.this, dataSet
                                .getBigDecimal("PROD_CLS_ID"), false)) != null) {
                    currentColorRecord = records.getRecord(0);

                    Variant retValue = new Variant(Variant.STRING);

                    retValue.setString(currentColorRecord.getField("COLOR_CODE")
                            .getString());

                    return retValue;
                } else
                    return null;
            }
        }

    }

    /**
     * Rounds and sign-checks product line quantities before they are stored.
     */
    private class DetailDataSetQtyColumnChangeListener extends ColumnChangeAdapter {

        @Override
        public void changed(DataSet dataSet, Column column, Variant newValue) {
        }

        @Override
        public void validate(DataSet dataSet, Column column, Variant newValue) {
            if (!newValue.isNull()) {
                // Quantity is rounded half-up to the class's QTY_DIGIT decimals. For example, with
                // 0 digits, 2.5 becomes 3. Negative values are rejected unless the document
                // parameter allows them.
                newValue.setBigDecimal(newValue.getBigDecimal().setScale(
                        dataSet.getBigDecimal("QTY_DIGIT").intValue(),
                        BigDecimal.ROUND_HALF_UP));

                if (!negativeQtyAllowed
                        && newValue.getBigDecimal().compareTo(BigDecimal.ZERO) < 0)
                    throw new DataSetException(MessageFormat.format(DataModel.getDefault()
                            .getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
                            DataModel.getDefault().getCaption("ROQ_DTL.QTY"), new Integer(
                                    0)));
            }
        }

    }

    /**
     * Runs after BXI_ENABLED changes, whether from the combo or from a note type change.
     */
    private class MasterDataSetBxiEnabledColumnChangeListener extends
            ColumnChangeAdapter {

        @Override
        public void changed(DataSet dataSet, Column column, Variant newValue) {
            // Turning box entry on discards the plain detail lines; turning it off discards the
            // box lines. The two sets are never kept side by side.
            if (BoolStr.getBoolean(newValue.getString()))
                detailDataSet.deleteAllRows();
            else
                bxiTdDataSet.deleteAllRows();

            // Turning box entry on while the plain tab is shown moves to the box tab.
            if (BoolStr.getBoolean(newValue.getString())
                    && detailPane.getSelectedComponent() == detailPanel)
                detailPane.setSelectedComponent(bxiPanel);

            // showRowStatus then enables or disables the box tab to match.
            showRowStatus();
        }

    }

    /**
     * Resolves the delivery warehouse number before it is stored.
     */
    private class MasterDataSetDelivWarehNumColumnChangeListener extends
            ColumnChangeAdapter {

        @Override
        public void validate(DataSet dataSet, Column column, Variant newValue) {
            // An empty warehouse number clears the id and name. Otherwise the number is looked up
            // among the owner's "WH" units unless the picker already supplied a matching record.
            if (newValue.getString().length() == 0) {
                newValue.setNull(1);
                dataSet.setAssignedNull("DELIV_WAREH_ID");
                dataSet.setAssignedNull("DELIV_WAREH_NAME");
            } else {
                if (currentUnitRecord == null
                        || !currentUnitRecord.getField("UNIT_NUM").getString()
                                .equals(newValue.getString())) {
                    VariantHolder retValue = new VariantHolder();
                    retValue.value = new TransientRecordSet();
                    VariantHolder denyReason = new VariantHolder();

                    try {
                        if (!SysUnitHelper.get(ownerId, newValue.getString(), "WH", true,
                                RegulationOqNoteFrame.this, retValue, denyReason))
                            throw new Exception((String) denyReason.value);

                        currentUnitRecord = ((RecordSet) retValue.value).getRecord(0);
                        newValue.setString(currentUnitRecord.getField("UNIT_NUM")
                                .getString());
                    } catch (Exception e) {
                        // Lookup failures are rethrown tied to the warehouse field so the error is
                        // shown against it.
                        throw new DataAwareException(1004, e.getMessage(), column,
                                deliverWarehNumField);
                    }
                }

                dataSet.setBigDecimal("DELIV_WAREH_ID", currentUnitRecord.getField(
                        "UNIT_ID").getNumber());
                dataSet.setString("DELIV_WAREH_NAME", currentUnitRecord.getField(
                        "UNIT_NAME").getString());
                // The record is cleared after use, so a later typed number is looked up.
                currentUnitRecord = null;

                // The assistance input panels follow the newly chosen warehouse.
                productInputPanel.setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
                productBxiInputPanel.setUnitId(masterDataSet
                        .getBigDecimal("DELIV_WAREH_ID"));
            }
        }

    }

    /**
     * Opens the owner's "WH" unit picker and keeps the first record for the number listener.
     */
    private class MasterDataSetDelivWarehNumColumnCustomEditListener implements
            ColumnCustomEditListener {

        @Override
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet records;

            if ((records = SysOwnerUnitSelectDialog.select(RegulationOqNoteFrame.this,
                    ownerId, "WH", null, false, true)) != null) {
                currentUnitRecord = records.getRecord(0);

                Variant retValue = new Variant(Variant.STRING);

                retValue.setString(currentUnitRecord.getField("UNIT_NUM").getString());

                return retValue;
            } else
                return null;
        }

    }

    /**
     * Runs when the keys of a spread pivot row are validated.
     */
    private class DetailTdDataSetTdKeysValidateListener implements
            TdKeysValidateListener {

        @Override
        public void validate(TdDataSet dataSet, ReadWriteRow variantRow) {
            // A pivot row resolves to a product only once both class and spec are present. Until
            // then PROD_CODE is nulled.
            if (variantRow.getString("PROD_CLS_CODE").length() == 0
                    || variantRow.getString("SPEC_NUM").length() == 0) {
                dataSet.getDataSet().setAssignedNull("PROD_CODE");
            } else {
                VariantHolder retValue = new VariantHolder();
                retValue.value = new TransientRecordSet();
                VariantHolder denyReason = new VariantHolder();

                try {
                    // The product is resolved from class code, color code, "#" plus spec number,
                    // and edition. The result is stored in currentProductRecord so the product
                    // code listener skips its own lookup.
                    if (!ProductHelper.getByNumber(new Object[] {
                            variantRow.getString("PROD_CLS_CODE"),
                            variantRow.getString("COLOR_CODE"),
                            "#" + variantRow.getString("SPEC_NUM"),
                            variantRow.getString("EDITION") }, false, null, retValue,
                            denyReason)) {
                        throw new Exception((String) denyReason.value);
                    }

                    currentProductRecord = ((RecordSet) retValue.value).getRecord(0);
                    // Writing PROD_CODE into the underlying set runs the PROD_CODE listener, which
                    // consumes currentProductRecord.
                    dataSet.getDataSet().setString("PROD_CODE",
                            currentProductRecord.getField("PROD_CODE").getString());
                } catch (Exception e) {
                    // Any lookup failure is rethrown as a DataSetException with the same message.
                    throw new DataSetException(e.getMessage());
                }
            }

        }

    }

    /**
     * Delegates to the detail COLOR_CODE editor.
     */
    private class BxiDataSetColorCodeColumnCustomEditListener implements
            ColumnCustomEditListener {

        @Override
        public Variant customEdit(DataSet dataSet, Column column) {
            // Box-line color picking reuses the detail color picker, so both obey the same class
            // rule.
            return detailDataSet.getColumn("COLOR_CODE").getColumnCustomEditListener()
                    .customEdit(dataSet, column);
        }

    }

    /**
     * Opens the spec picker for the row's class and returns the picked spec number.
     */
    private class BxiDataSetBlkSpecNumColumnCustomEditListener implements
            ColumnCustomEditListener {

        @Override
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet records;

            if ((records = SpecInProductSelectDialog.select(RegulationOqNoteFrame.this,
                    dataSet.getBigDecimal("PROD_CLS_ID"), false)) != null) {
                currentSpecRecord = records.getRecord(0);

                Variant retValue = new Variant(Variant.STRING);

                // The picked spec record is kept so the BLK_SPEC_NUM change can skip the product
                // lookup.
                retValue.setString(records.getRecord(0).getField("SPEC_NUM").getString());

                return retValue;
            } else
                return null;
        }

    }

    /**
     * Delegating listener; the detail listener reads and clears the same shared current records.
     */
    private class BxiDataSetProdCodeColumnChangeListener extends ColumnChangeAdapter {

        @Override
        public void validate(DataSet dataSet, Column column, Variant newValue)
                throws Exception {
            // Box lines delegate to the detail listeners, so both sets share the same lookups and
            // shared current records.
            detailDataSet.getColumn("PROD_CODE").getColumnChangeListener()
                    .validate(dataSet, column, newValue);
        }

    }

    /**
     * Box class code changes go through the detail class listener.
     */
    private class BxiDataSetProdClsCodeColumnChangeListener extends ColumnChangeAdapter {

        @Override
        public void validate(DataSet dataSet, Column column, Variant newValue)
                throws Exception {
            detailDataSet.getColumn("PROD_CLS_CODE").getColumnChangeListener()
                    .validate(dataSet, column, newValue);
        }

    }

    /**
     * Box class picking reuses the detail class picker.
     */
    private class BxiDataSetProdClsCodeColumnCustomEditListener implements
            ColumnCustomEditListener {

        @Override
        public Variant customEdit(DataSet dataSet, Column column) {
            return detailDataSet.getColumn("PROD_CLS_CODE").getColumnCustomEditListener()
                    .customEdit(dataSet, column);
        }

    }

    /**
     * Box color id changes go through the detail color listener.
     */
    private class BxiDataSetColorIdColumnChangeListener extends ColumnChangeAdapter {

        @Override
        public void validate(DataSet dataSet, Column column, Variant newValue)
                throws DataSetException, Exception {
            detailDataSet.getColumn("COLOR_ID").getColumnChangeListener()
                    .validate(dataSet, column, newValue);
        }

    }

    /**
     * Rounds box per-spec quantities to the class's QTY_DIGIT.
     */
    private class BxiDataSetQtyColumnChangeListener extends ColumnChangeAdapter {

        @Override
        public void changed(DataSet dataSet, Column column, Variant newValue) {

        }

        @Override
        public void validate(DataSet dataSet, Column column, Variant newValue) {
            // Same rounding as detail quantity, but no sign check here. Negative box counts are
            // checked on BOX instead.
            if (!newValue.isNull())
                newValue.setBigDecimal(newValue.getBigDecimal().setScale(
                        dataSet.getBigDecimal("QTY_DIGIT").intValue(),
                        BigDecimal.ROUND_HALF_UP));
        }

    }

    /**
     * Applies the chosen type's rules as soon as ROQ_TYPE changes.
     */
    private class MasterDataSetRiqTypeColumnChangeListener extends ColumnChangeAdapter {

        @Override
        public void changed(DataSet dataSet, Column column, Variant newValue) {
            riqTypeControl.apply(newValue.getString(), roqTypeDataSet);
            // Choosing a note type resets BXI_ENABLED to that type's default. The BXI_ENABLED
            // listener then clears the other line set.
            dataSet.setString("BXI_ENABLED", BoolStr.getString(riqTypeControl.bxiEnabled));
            showRowStatus();
        }

    }

    /**
     * Switches the detail table between the flat detail set and the spread pivot.
     */
    private class DetailSpreadedCheckActionListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent ae) {
            try {
                // The current row is posted before the table is switched. On failure the checkbox
                // is reverted, so the view and the box never disagree.
                detailTable.getDataSet().post();
            } catch (DataSetException ex) {
                spreadCheck.setSelected(!spreadCheck.isSelected());
                if (DataSetException.getExceptionListeners() != null) {
                    DataSetException.getExceptionListeners().dispatch(
                            new ExceptionEvent(detailDataSet, detailTable, ex));
                    return;
                } else
                    throw ex;
            }

            if (spreadCheck.isSelected()) {
                // Spread mode shows the detail through the pivot data set and registers it with
                // the base frame. Leaving spread mode detaches the pivot.
                tdDataSet.setDataSet(detailDataSet);
                detailTable.setDataSet(tdDataSet);
                detailTdDataSets.put(detailDataSet, tdDataSet);
            } else {
                tdDataSet.setDataSet(null);
                detailTable.setDataSet(detailDataSet);
                detailTdDataSets.remove(detailDataSet);
            }

            // The information panel is told whether the detail is spread.
            pssInfoPanel.setDetailVisible(spreadCheck.isSelected());
            detailTable.getDataSet().goToRow(
                    detailTable.getDataSet().getRow());

            // Detail editability is recomputed for the set now bound to the table.
            showDetailStatus();
        }

    }

    /**
     * Shows or hides the information panel.
     */
    private class DetailAssisInfoCheckItemListener implements ItemListener {

        @Override
        public void itemStateChanged(ItemEvent ie) {
            pssInfoPanel.setVisible(assisInfoCheck.isSelected());

            // Showing the information panel loads the unit scope on first use and sends the
            // current row's keys.
            if (pssInfoPanel.isVisible()) {
                setupUnitScope();
                sendAssistEvent();
            }
        }

    }

    /**
     * Shows or hides the product input panel; the unit scope is not loaded here.
     */
    private class DetailAssisInputCheckItemListener implements ItemListener {

        @Override
        public void itemStateChanged(ItemEvent ie) {
            productInputPanel.setVisible(assisInputCheck.isSelected());
        }

    }

    private class BxiAssisInputCheckItemListener implements ItemListener {

        @Override
        public void itemStateChanged(ItemEvent ie) {
            productBxiInputPanel.setVisible(bxiAssisInputCheck.isSelected());

            // The box input panel needs the unit scope, which is loaded on first show.
            if (productBxiInputPanel.isVisible())
                setupUnitScope();
        }

    }

    /**
     * Fills owner columns on new master rows.
     */
    private class MasterDataSetEditListener extends EditAdapter {

        @Override
        public void inserted(DataSet dataSet) {
            // Owner id, code and name come from the client environment.
            dataSet.setBigDecimal("UNIT_ID", ownerId);
            dataSet.setString("UNIT_CODE", (String) Consumer.getDefaultConsumer().getEnv(
                    "OWNER_CODE"));
            dataSet.setString("UNIT_NAME", (String) Consumer.getDefaultConsumer().getEnv(
                    "OWNER_NAME"));

        // A new note gets the note type by default only when exactly one type exists.
        if (roqTypeDataSet.rowCount() == 1)
                dataSet.setString("ROQ_TYPE", roqTypeDataSet.getString("ROQ_TYPE"));
        }

    }

    /**
     * Validates box pivot column changes by column name: assortment number, bulk spec number,
     * per-spec quantities and box count.
     */
    private class BxiTdDataSetColumnChangeListener extends ColumnChangeAdapter {

        @Override
        public void validate(DataSet dataSet, Column column, Variant newValue) {
            // Typing or picking an assortment number replaces the row's spec quantities with the
            // assortment's.
            if (column.getColumnName().equals("SAT_NUM")) {
                // SAT_ID is cleared first, so an empty assortment number leaves the row free.
                dataSet.setAssignedNull("SAT_ID");

                if (newValue.getString().length() == 0)

                    return;

                // Clearing BLK_SPEC_NUM also drops the bulk binding through the BLK_SPEC_NUM
                // branch below, which sees an empty value.
                if (!dataSet.isNull("BLK_SPEC_ID"))
                    dataSet.setAssignedNull("BLK_SPEC_NUM");

                // The assortment is looked up within the row's spec group. Its eigen string fills
                // the per-spec QTY columns and is stored on the row.
                Record satRecord = SatHelper.getBySatNumber(dataSet
                        .getString("SPEC_GRP_ID"), newValue.getString());
                String egnStr = satRecord.getField("EGN_STR").getString();
                SpecHelper.fillInEigenString(egnStr, dataSet, "QTY", true);
                // SAT_ID was cleared at the top of this branch and is set only after the
                // quantities are filled, so if filling runs the QTY$ branch below it finds no
                // assortment to unlink.
                dataSet.setBigDecimal("SAT_ID", satRecord.getField("SAT_ID").getNumber());
                dataSet.setString("EGN_STR", egnStr);
            } else if (column.getColumnName().equals("BLK_SPEC_NUM")) {
                // An empty bulk spec number removes the bulk binding and returns without touching
                // the quantities.
                if (newValue.isNull() || newValue.getString().length() <= 0)
            {
                dataSet.setAssignedNull("BLK_SPEC_ID");
                // SAT_ID is cleared only when it holds the bulk marker, so clearing the bulk spec
                // leaves a real assortment id in place.
                if (!dataSet.isNull("SAT_ID") && dataSet.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0)
                    dataSet.setAssignedNull("SAT_ID");

                    return;
                }

                // A record left by the BLK_SPEC_NUM picker skips the server lookup. Typed input is
                // resolved as a product by class code, color code, "#" plus the spec number, and
                // edition.
                if (currentSpecRecord == null) {
                    VariantHolder retValue = new VariantHolder();
                    retValue.value = new TransientRecordSet();
                    VariantHolder denyReason = new VariantHolder();

                    try {
                    if (!ProductHelper.getByNumber(new Object[] {
                                dataSet.getString("PROD_CLS_CODE"),
                                dataSet.getString("COLOR_CODE"),
                                "#" + newValue.getString(), dataSet.getString("EDITION") },
                                false, null, retValue, denyReason)) {
                        throw new Exception((String) denyReason.value);
                    }
                        currentSpecRecord = ((RecordSet) retValue.value).getRecord(0);
                    } catch (Exception e) {
                        throw new DataSetException(e.getMessage());
                    }
                }

                // The record is taken either from the spec picker or from the lookup just above.
                // It is cleared at once so that the next edit looks the spec up again.
                BigDecimal blkSpecId = currentSpecRecord.getField("SPEC_ID").getNumber();

                currentSpecRecord = null;

                // Choosing a bulk spec replaces any assortment. SAT_NUM is cleared so the row
                // carries only one of the two kinds.
                dataSet.setAssignedNull("SAT_NUM");

                // BLK_SPEC_ID is nulled before the eigen string is filled in and is set again only
                // at the end, after SAT_ID and EGN_STR hold their final values.
                dataSet.setAssignedNull("BLK_SPEC_ID");
                // A bulk row stores a one-entry eigen string of the bulk spec id and a count of
                // one. For example, spec id 15 gives "15=1". The load listener recovers the id by
                // splitting this text on "=", so the two formats must change together.
                String egnStr = blkSpecId + "=1";

                SpecHelper.fillInEigenString(egnStr, dataSet, "QTY", true);
                // SAT_ID is set to Global.UNKNOWN_ID as the marker of a bulk row, not left null.
                // The load listener and the BLK_SPEC_NUM clearing branch both test for this exact
                // value to tell a bulk row from an assortment row.
                dataSet.setBigDecimal("SAT_ID", Global.UNKNOWN_ID);
                dataSet.setString("EGN_STR", egnStr);
                dataSet.setBigDecimal("BLK_SPEC_ID", blkSpecId);
            } else if (column.getColumnName().startsWith("QTY$")) {
                // Hand-editing one spec quantity of an assortment row breaks the link. The row is
                // turned into a free row by clearing SAT_ID and SAT_NUM, and the bulk spec number
                // too when one is set.
                if (!dataSet.isNull("SAT_ID")
                        && (newValue.getBigDecimal().compareTo(
                                dataSet.getBigDecimal(column.getColumnName())) != 0 || !newValue
                                .isNull() != !dataSet.isNull(column.getColumnName()))) {
                    dataSet.setAssignedNull("SAT_ID");
                    dataSet.setAssignedNull("SAT_NUM");

                    if (!dataSet.isNull("BLK_SPEC_ID"))
                        dataSet.setAssignedNull("BLK_SPEC_NUM");
                }
            } else if (column.getColumnName().equals("BOX")) {
                // Negative box counts are refused unless negative quantities are allowed for this
                // document type.
                if (!newValue.isNull()
                        && !negativeQtyAllowed
                        && newValue.getBigDecimal().compareTo(BigDecimal.ZERO) < 0)
                    throw new DataSetException(MessageFormat.format(DataModel.getDefault()
                            .getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
                            DataModel.getDefault().getCaption("ROQ_BXI.BOX"), new Integer(
                                    0)));
            }
        }

    }

    /**
     * Runs for each pivot row loaded from bxiDataSet, rebuilding values that are not stored
     * directly: COLOR_CODE, the per-spec quantities and the bulk spec columns.
     */
    private class BxiTdDataSetLoadRowListener implements LoadRowListener {

        @Override
        public void loadRow(int row, ReadWriteRow variantRow) {
            try {
                // A color id with no color record leaves COLOR_CODE unset rather than failing the
                // row load.
                variantRow.setString(
                        "COLOR_CODE",
                        ColorHelper.getByColorId(variantRow.getBigDecimal("COLOR_ID"))
                                .getField("COLOR_CODE").getString());
            } catch (Exception ex) {
                // IGNORE
            }

            // The eigen string is kept in a local because the bulk branch below parses it.
            String egnStr = variantRow.getString("EGN_STR");

            // This spreads the stored eigen string back into the per-spec QTY$ columns of the
            // variant row as it is loaded.
            SpecHelper.fillInEigenString(variantRow.getString("EGN_STR"), variantRow,
                    "QTY", true);

            // Only bulk rows carry the Global.UNKNOWN_ID marker in SAT_ID. For those, the spec id
            // is the text before the first "=" of the eigen string; for example, "15=1" gives 15.
            // Any other row has its bulk columns nulled.
            if (!variantRow.isNull("SAT_ID")
                    && variantRow.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) {
                // split("=")[0] takes the text before the first "="; a string without "=" is taken
                // whole.
                BigDecimal blkSpecId = new BigDecimal(egnStr.split("=")[0]);
                variantRow.setBigDecimal("BLK_SPEC_ID", blkSpecId);
                variantRow.setString("BLK_SPEC_NUM", SpecHelper.getBySpecId(blkSpecId)
                        .getField("SPEC_NUM").getString());
            } else {
                variantRow.setAssignedNull("BLK_SPEC_ID");
                variantRow.setAssignedNull("BLK_SPEC_NUM");
        }

            // The reset runs with data set events off, so it triggers no listeners or
            // recalculation while rows are still being loaded.
            bxiDataSet.enableDataSetEvents(false);

        try {
                bxiDataSet.reset();
        } finally {
                bxiDataSet.enableDataSetEvents(true);
            }
                }

            }

    /**
     * Runs after the pivot writes its rows back to bxiDataSet.
     */
    private class BxiTdDataSetStoreListener implements StoreListener {

        @Override
        public void dataStored(StoreEvent storeEvent) {
            // After the variant data set writes back to bxiDataSet, the underlying set is reset
            // with its events off so it raises no events during the reset.
            bxiDataSet.enableDataSetEvents(false);

            try {
                bxiDataSet.reset();
            } finally {
                bxiDataSet.enableDataSetEvents(true);
                }

            }

        }

    /**
     * Delegates to tdDataSet's key listener with this pivot as the argument, so the product code
     * lands in bxiDataSet.
     */
    private class BxiTdDataSetTdKeysValidateListener implements TdKeysValidateListener {

        @Override
        public void validate(TdDataSet dataSet, ReadWriteRow variantRow) {
            // Box pivot rows resolve their product the same way as the spread detail.
            tdDataSet.getKeysValidateListener().validate(dataSet, variantRow);
                }

            }

    /**
     * Holds the per-type rules read from the note type table: which fields are required, whether
     * box entry is on, and whether it may be changed.
     */
    class RiqTypeControl {
        String roqType;
        /**
         * True when the type requires a delivery warehouse; validateMaster enforces it and
         * showRowStatus colours its label.
         */
        boolean deliverWarehReqd;
        /**
         * showRowStatus colours the date labels from these two flags; validateMaster does not test
         * them.
         */
        boolean effDateReqd;
        boolean expdDateReqd;
        /**
         * The type's default for BXI_ENABLED, written by the ROQ_TYPE listener.
         */
        boolean bxiEnabled;
        /**
         * Whether the box entry combo may be used for this type.
         */
        boolean bxiEnabledAlt;

        /**
         * Starts with every flag off.
         */
        RiqTypeControl() {
            reset();
        }

        void reset() {
            roqType = null;
            deliverWarehReqd = false;
            effDateReqd = false;
            expdDateReqd = false;
            bxiEnabled = false;
            bxiEnabledAlt = false;
        }

        /**
         * The type flags are reset before the lookup, so an unknown or empty type leaves every
         * requirement off.
         */
        void apply(String roqType, DataSet roqTypes) {
            this.roqType = roqType;
            reset();
            // One-column locate key on ROQ_TYPE; the first matching type row supplies the flags.
            DataRow keys = new DataRow(roqTypes, new String[] { "ROQ_TYPE" });
            keys.setString("ROQ_TYPE", roqType);
            // locate moves roqTypes to the found row, so the reads below come from it.
            if (roqTypes.locate(keys, Locate.FIRST)) {
                deliverWarehReqd = BoolStr.getBoolean(roqTypes.getString("DELIV_WAREH_REQD"));
                effDateReqd = BoolStr.getBoolean(roqTypes.getString("EFF_DATE_REQD"));
                expdDateReqd = BoolStr.getBoolean(roqTypes.getString("EXPD_DATE_REQD"));
                bxiEnabled = BoolStr.getBoolean(roqTypes.getString("BXI_ENABLED"));
                bxiEnabledAlt = BoolStr.getBoolean(roqTypes.getString("BXI_ENABLED_ALT"));
            }
        }
    }

}
