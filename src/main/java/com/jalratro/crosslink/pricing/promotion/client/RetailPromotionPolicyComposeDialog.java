/*
 * Runs a modal editor for one retail promotion policy: a type code plus a parameter string of
 * ID=VALUE pairs joined by '|', returned from compose on confirm, or null on cancel. When the
 * window opens, a wire worker fetches system-code record sets; applyRecordSets fills the type
 * combo and lookup datasets, and refreshParamTable builds the parameter rows for the chosen type.
 * Each value lives twice, as a dsParam row on the advanced tab and as a column of the single
 * dsFormula row behind the simple tab; column-change listeners copy edits across, with updatingSet
 * stopping echoes. PROD_CODE is also split on '+' into dsProdDetail rows and joined back.
 */
package com.jalratro.crosslink.pricing.promotion.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnAware;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataChangeAdapter;
import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.pricing.promotion.types.RetailPromotionPolicyType;
import com.jalratro.crosslink.product.document.client.ProductScopeFormulaDialog;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;

/**
 * 促销政策编辑主对话框
 * <p>
 * 标题: RetailPromotionPolicyComposeDialog
 * </p>
 * <p>
 * 说明: 进行促销政策的维护
 * </p>
 */
public class RetailPromotionPolicyComposeDialog extends JDialog {

    private javax.swing.JLabel lblBfCode;

    private JPanel panelBfCode;

    private com.borland.dbswing.JdbTextField fieldBfCode;

    private com.borland.dbswing.JdbButton buttonBfCodeFind;

    private javax.swing.JLabel lblExBfCode;

    private JPanel panelExBfCode;

    private com.borland.dbswing.JdbTextField fieldExBfCode;

    private com.borland.dbswing.JdbButton buttonExBfCodeFind;

    /**
     * Bound to the PS_WAY_DESC display column, not to PS_WAY; the pick list on that column maps
     * the chosen description back to the PS_WAY code in dsFormula. The other code combos work the
     * same way through their own _DESC columns.
     */
    private com.borland.dbswing.JdbComboBox comboPsWay;

    private javax.swing.JLabel lblPsWay;

    /**
     * Holds the single-line PROD_CODE field and its find button; shown in the product-class and
     * none group modes and hidden in favour of panelScope in scope mode.
     */
    private JPanel panelProdCode;

    /**
     * Empty cell at the bottom of the simple tab that shares spare vertical space with panelScope,
     * so the form rows stay packed toward the top.
     */
    private JPanel panelFiller;

    private JPanel panelExProdCode;

    private JPanel panelPsCode;

    private JPanel panelMain;

    /**
     * Two tabs, simple and advanced; ConfirmAction checks which one is selected to decide which
     * dataset to post first.
     */
    private javax.swing.JTabbedPane tabbedPane;

    private JPanel panelSimple;

    /**
     * Titled box with a toolbar and tableProd for editing PROD_CODE one code per row; visible only
     * in the scope group mode.
     */
    private JPanel panelScope;

    private JPanel panelAdvanced;

    private com.borland.dbswing.TableScrollPane scrollAdvanced;

    /**
     * Grid over dsParam: one row per parameter of the current type, where only PARM_VAL can be
     * edited.
     */
    private com.borland.dbswing.JdbTable tableAdvanced;

    private JPanel panelAdvancedTop;

    private JPanel panelButtons;

    private JPanel panelConfirmButtons;

    /**
     * Makes the three group-mode radio buttons mutually exclusive; each button's listener writes
     * PROD_CLS_QTY and switches which product-code panel is shown.
     */
    private ButtonGroup groupBy = new ButtonGroup();

    private javax.swing.JRadioButton radioByProdCls;

    private javax.swing.JRadioButton radioByScope;

    private javax.swing.JRadioButton radioNone;

    private javax.swing.JLabel lblProdCode;

    private com.borland.dbswing.JdbTextField fieldProdCode;

    private com.borland.dbswing.JdbButton buttonProdCodeFind;

    private com.borland.dbswing.JdbButton buttonExProdCodeFind;

    private com.borland.dbswing.JdbButton buttonPsCodeFind;

    private javax.swing.JLabel lblPuQty;

    private com.borland.dbswing.JdbTextField fieldPuQty;

    private javax.swing.JLabel lblPuVal;

    private com.borland.dbswing.JdbTextField fieldPuVal;

    private javax.swing.JLabel lblPsIncld;

    private com.borland.dbswing.JdbComboBox comboPsIncld;

    private javax.swing.JLabel lblDrLm;

    private com.borland.dbswing.JdbTextField fieldDrLm;

    private javax.swing.JLabel lblExProdCode;

    private com.borland.dbswing.JdbTextField fieldExProdCode;

    private javax.swing.JLabel lblExProdCodeDesc;

    private com.borland.dbswing.JdbTextField fieldExProdCodeDesc;

    private javax.swing.JLabel lblSpecOfr;

    private com.borland.dbswing.JdbComboBox comboSpecOfr;

    private javax.swing.JLabel lblBfSpecOfr;

    private com.borland.dbswing.JdbComboBox comboBfSpecOfr;

    private javax.swing.JLabel lblDiscRate;

    private com.borland.dbswing.JdbTextField fieldDiscRate;

    private javax.swing.JLabel lblPrsvDisc;

    private com.borland.dbswing.JdbComboBox comboPrsvDisc;

    private javax.swing.JLabel lblBdPrc;

    private com.borland.dbswing.JdbTextField fieldBdPrc;

    private javax.swing.JLabel lblAdtVal;

    private com.borland.dbswing.JdbTextField fieldAdtVal;

    private javax.swing.JLabel lblAdtDiscRate;

    private com.borland.dbswing.JdbTextField fieldAdtDiscRate;

    private javax.swing.JLabel lblPsQty;

    private com.borland.dbswing.JdbTextField fieldPsQty;

    private javax.swing.JLabel lblPsVal;

    private com.borland.dbswing.JdbTextField fieldPsVal;

    private javax.swing.JLabel lblPsCb;

    private com.borland.dbswing.JdbComboBox comboPsCb;

    private javax.swing.JLabel lblPsCode;

    private com.borland.dbswing.JdbTextField fieldPsCode;

    private javax.swing.JLabel lblPsCodeDesc;

    private com.borland.dbswing.JdbTextField fieldPsCodeDesc;

    private javax.swing.JLabel lblPsPrc;

    private com.borland.dbswing.JdbTextField fieldPsPrc;

    private javax.swing.JLabel lblPsPrcCtrl;

    private com.borland.dbswing.JdbComboBox comboPsPrcCtrl;

    private javax.swing.JLabel lblPsSum;

    private com.borland.dbswing.JdbTextField fieldPsSum;

    private javax.swing.JLabel lblTppType;

    /**
     * Lists type codes as CodeValue items; its item listener rebuilds the parameter set when the
     * selection changes, and buildParamString reads the chosen code from it on confirm.
     */
    private javax.swing.JComboBox<CodeValue> comboTppType;

    private javax.swing.JButton buttonConfirm;

    private javax.swing.JButton buttonCancel;

    private javax.swing.JLabel lblGroupMode;

    private JPanel panelGroupMode;

    private com.borland.dbswing.TableScrollPane scrollProd;

    /**
     * Grid over dsProdDetail; whether it can be edited follows fieldProdCode, set at the end of
     * refreshParamTable.
     */
    private com.borland.dbswing.JdbTable tableProd;

    private javax.swing.JToolBar toolBar;

    private javax.swing.JButton buttonProdNew;

    private javax.swing.JButton buttonProdDelete;

    private javax.swing.JButton buttonProdClear;

    private javax.swing.JLabel lblProdCodeDesc;

    private com.borland.dbswing.JdbTextField fieldProdCodeDesc;

    /**
     * Parameter definitions (CODE, DESCRIPTION) from the TPP_PARM record set; feeds the pick list
     * that shows PARM_NAME beside each PARM_ID in dsParam.
     */
    private StorageDataSet dsPrmDef;

    /**
     * Lookup rows from the PS_PRC_CTRL record set behind the PS_PRC_CTRL_DESC pick list.
     */
    private StorageDataSet dsPrcCtrl;

    /**
     * Lookup rows from the PS_WAY record set behind the PS_WAY_DESC pick list.
     */
    private StorageDataSet dsPsWay;

    /**
     * Loaded from the BOOLEAN record set, as are dsSpecOfr, dsPrsvDisc and dsPsCb, and given one
     * extra blank row so its combo can clear the value.
     */
    private StorageDataSet dsIncld;

    /**
     * Serves two pick lists, SPEC_OFR_DESC and BF_SPEC_OFR_DESC.
     */
    private StorageDataSet dsSpecOfr;

    private StorageDataSet dsPrsvDisc;

    private StorageDataSet dsPsCb;

    /**
     * One PROD_CODE per row; the rows joined with '+' separators are what dsFormula holds in its
     * PROD_CODE column.
     */
    private StorageDataSet dsProdDetail;

    /**
     * Single-row dataset whose columns are named after parameter IDs; every simple-tab control
     * binds to it. Its row is inserted in applyRecordSets, so the controls have no row to edit
     * until the worker's hook has run.
     */
    private StorageDataSet dsFormula;

    /**
     * Rows of PARM_ID, PARM_NAME and PARM_VAL rebuilt by refreshParamTable for the current type;
     * it is the source buildParamString reads on confirm.
     */
    private StorageDataSet dsParam;

    /**
     * Runs loadRecordSets and hands its result to applyRecordSets; the three table row actions do
     * nothing while it is not idle.
     */
    private VisibleWireWorker wireWorker = new VisibleWireWorker();

    /**
     * Type code in and out of compose; rewritten by the type combo listener and by
     * buildParamString.
     */
    private String tppType = null;

    /**
     * Parameter string passed to compose; refreshParamTable parses it on every type change, and it
     * is only rebuilt on confirm.
     */
    private String paramString = null;

    /**
     * Parsed form of paramString, cleared and refilled by each refreshParamTable call.
     */
    private HashMap<String, String> paramMap = new HashMap<String, String>();

    /**
     * When true, dsParam values and the type combo cannot be changed once loading is done.
     */
    private boolean readOnly = false;

    /**
     * Dataset whose change is being copied into the other view; a listener called for a different
     * dataset returns early while this is set, which stops dsParam and dsFormula from copying each
     * edit back and forth.
     */
    private DataSet updatingSet = null;

    /**
     * True while collectProdCodes walks dsProdDetail, so the data-change listener does not write
     * PROD_CODE back in the middle of the walk.
     */
    private boolean collectingProdCodes = false;

    /**
     * True while loadProdCodes refills dsProdDetail; without it each inserted row would write a
     * partial PROD_CODE back into dsFormula, which would reload the table again.
     */
    private boolean loadingProdCodes = false;

    /**
     * Set by ConfirmAction and read by compose after the modal setVisible call returns.
     */
    private boolean confirmed = false;

    /**
     * Messages from the Res bundle in this class's package; used for the confirm-time validation
     * error.
     */
    private static java.util.ResourceBundle bundle = java.util.ResourceBundle
            .getBundle(RetailPromotionPolicyComposeDialog.class.getPackage()
                    .getName() + ".Res");

    /**
     * construction dialog
     */
    public RetailPromotionPolicyComposeDialog() {
        // Builds with no owner; compose falls back to this when no owning Dialog or Frame is
        // found.
        initialize();
    }

    /**
     * 
     * @param owner
     *            Dialog
     */
    public RetailPromotionPolicyComposeDialog(java.awt.Dialog owner) {
        // The owner is passed to the superclass before any component is built.
        super(owner);
        initialize();
    }

    /**
     * 
     * @param owner
     *            Frame
     */
    public RetailPromotionPolicyComposeDialog(java.awt.Frame owner) {
        super(owner);
        initialize();
    }

    /**
     * 初始化组件
     */
    private void initialize() {
        // Errors from building the components are printed and not rethrown, so construction
        // carries on to pack and listener setup.
        try {
            buildComponents();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Packs after the components exist, so the window size follows their preferred sizes.
        this.pack();

        // Row adds, inserts and deletes in the product table re-evaluate whether the delete and
        // clear actions are available.
        dsProdDetail.addEditListener(new EditAdapter() {
            @Override
            public void added(DataSet set) {
                updateActionStates();
            }

            @Override
            public void deleted(DataSet set) {
                updateActionStates();
            }

            @Override
            public void inserted(DataSet set) {
                updateActionStates();
            }
        });
        // Keeps dsFormula.PROD_CODE equal to the '+'-joined table rows after each data change.
        // Skipped while a new row is still being edited, so a blank line is not joined in, and
        // while loading or collecting, because loadProdCodes is itself triggered by a PROD_CODE
        // change and collecting moves through the table.
        dsProdDetail.addDataChangeListener(new DataChangeAdapter() {
            @Override
            public void dataChanged(DataChangeEvent event) {
                if (dsProdDetail.isEditingNewRow()
                        || loadingProdCodes
                        || collectingProdCodes) {
                    return;
                }
                // Writing PROD_CODE fires PlainDataSetColumnChangeListener, which reloads the
                // table from the joined string through loadProdCodes; the loading flag keeps that
                // reload from coming back into this listener.
                dsFormula.setString("PROD_CODE",
                        collectProdCodes());
            }
        });

        // Registers help for the root pane under this class's full name.
        HelpManager.getDefault().registerHelpKey(this.getRootPane(),
                this.getClass().getName());
    }

    /**
     * 
     * @throws Exception
     *             组件布局和初始化
     */
    private void buildComponents() throws Exception {
        // Modal, so setVisible in compose blocks until ConfirmAction or CancelAction disposes the
        // dialog.
        this.setModal(true);
        // The window adapter starts the record-set load on first open, after compose has set
        // tppType, paramString and readOnly.
        this.addWindowListener(new RetailPromotionPolicyComposeDialog_this_windowAdapter(
                this));
        // Initialize DataSets

        Column column;
        // Lookup datasets stay empty here; applyRecordSets loads them from the worker's record
        // sets.
        dsPrmDef = new StorageDataSet();
        dsPrcCtrl = new StorageDataSet();
        dsPsWay = new StorageDataSet();
        dsIncld = new StorageDataSet();
        dsSpecOfr = new StorageDataSet();
        dsPrsvDisc = new StorageDataSet();
        dsPsCb = new StorageDataSet();

        // Table dataset with a single PROD_CODE column whose custom edit opens the product scope
        // dialog for the current row.
        dsProdDetail = new StorageDataSet();
        column = new Column();
        column.addColumnCustomEditListener(new ProdDataSetProdCodeColumnCustomEditListener());
        column.setCustomEditable(true);
        column.setModel("TPP_DTL.PROD_CODE");
        dsProdDetail.setColumns(new Column[] { column });
        dsProdDetail.open();

        // Advanced-tab dataset: PARM_ID is read-only, PARM_NAME is a read-only description looked
        // up in dsPrmDef by PARM_ID, and PARM_VAL is the editable value whose changes are copied
        // into dsFormula.
        dsParam = new StorageDataSet();
        Column column1 = new Column();
        column1.setEditable(false);
        column1.setModel("TPP_PARM.PARM_ID");
        Column column2 = new Column();
        column2.setModel("TPP_PARM.PARM_NAME");
        column2.setCalcType(3);
        // Pick list: matches dsPrmDef.CODE to this row's PARM_ID and shows dsPrmDef.DESCRIPTION.
        column2.setPickList(new PickListDescriptor(dsPrmDef,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "PARM_ID" }, "DESCRIPTION", true));
        column2.setEditable(false);
        Column column3 = new Column();
        column3.addColumnChangeListener(new AdvancedDataSetParmValColumnChangeListener());
        column3.setModel("TPP_PARM.PARM_VAL");
        dsParam.setColumns(new Column[] { column1, column2, column3 });
        dsParam.open();

        // Simple-tab dataset. The same listener class is added to the whole dataset and again to
        // most columns; it copies values into dsParam and ties paired fields together. The _DESC
        // columns map a lookup DESCRIPTION back to a code column, and the combo boxes bind to
        // those.
        dsFormula = new StorageDataSet();
        dsFormula.addColumnChangeListener(new PlainDataSetColumnChangeListener());
        Column column4 = new Column();
        column4.addColumnChangeListener(new PlainDataSetColumnChangeListener());
        column4.setModel("TPP_DTL.PROD_CLS_QTY");
        Column column5 = new Column();
        column5.addColumnChangeListener(new PlainDataSetColumnChangeListener());
        // PROD_CODE, like BF_CODE, EX_BF_CODE, EX_PROD_CODE and PS_CODE, gets a custom editor that
        // opens the product scope dialog.
        column5.addColumnCustomEditListener(new PlainDataSetProdCodeColumnCustomEditListener());
        column5.setModel("TPP_DTL.PROD_CODE");
        Column column6 = new Column();
        column6.setModel("TPP_DTL.PROD_CODE_DESC");
        column6.addColumnChangeListener(new PlainDataSetColumnChangeListener());
        Column column7 = new Column();
        column7.addColumnChangeListener(new PlainDataSetColumnChangeListener());
        column7.addColumnCustomEditListener(new PlainDataSetBfCodeColumnCustomEditListener());
        column7.setModel("TPP_DTL.BF_CODE");
        Column column8 = new Column();
        column8.addColumnChangeListener(new PlainDataSetColumnChangeListener());
        column8.addColumnCustomEditListener(new PlainDataSetExBfCodeColumnCustomEditListener());
        column8.setModel("TPP_DTL.EX_BF_CODE");
        Column column9 = new Column();
        column9.addColumnChangeListener(new PlainDataSetColumnChangeListener());
        column9.setModel("TPP_DTL.PU_QTY");
        Column column10 = new Column();
        column10.addColumnChangeListener(new PlainDataSetColumnChangeListener());
        column10.setModel("TPP_DTL.PU_VAL");
        Column column11 = new Column();
        column11.addColumnChangeListener(new PlainDataSetColumnChangeListener());
        column11.setModel("TPP_DTL.PS_INCLD");
        Column column12 = new Column();
        column12.setModel("SYS_CODE_DESC.PS_INCLD_DESC");
        column12.setCalcType(3);
        // Shows dsIncld.DESCRIPTION for the PS_INCLD code and writes the chosen row's CODE into
        // PS_INCLD; the blank row added in applyRecordSets lets the combo set a null code.
        column12.setPickList(new PickListDescriptor(dsIncld,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "PS_INCLD" }, "DESCRIPTION", true));
        Column column13 = new Column();
        column13.addColumnChangeListener(new PlainDataSetColumnChangeListener());
        column13.setModel("TPP_DTL.SPEC_OFR");
        Column column14 = new Column();
        column14.setModel("SYS_CODE_DESC.SPEC_OFR_DESC");
        column14.setCalcType(3);
        column14.setPickList(new PickListDescriptor(dsSpecOfr,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "SPEC_OFR" }, "DESCRIPTION", true));
        Column column15 = new Column();
        column15.addColumnChangeListener(new PlainDataSetColumnChangeListener());
        column15.setModel("TPP_DTL.BF_SPEC_OFR");
        Column column16 = new Column();
        column16.setModel("SYS_CODE_DESC.BF_SPEC_OFR_DESC");
        column16.setCalcType(3);
        // BF_SPEC_OFR shares the dsSpecOfr lookup with SPEC_OFR.
        column16.setPickList(new PickListDescriptor(dsSpecOfr,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "BF_SPEC_OFR" }, "DESCRIPTION",
                true));
        Column column17 = new Column();
        column17.addColumnChangeListener(new PlainDataSetColumnChangeListener());
        column17.setModel("TPP_DTL.DR_LM");
        Column column18 = new Column();
        column18.addColumnCustomEditListener(new PlainDataSetExProdCodeColumnCustomEditListener());
        column18.addColumnChangeListener(new PlainDataSetColumnChangeListener());
        column18.setModel("TPP_DTL.EX_PROD_CODE");
        Column column19 = new Column();
        column19.setModel("TPP_DTL.EX_PROD_CODE_DESC");
        column19.addColumnChangeListener(new PlainDataSetColumnChangeListener());
        Column column20 = new Column();
        column20.addColumnChangeListener(new PlainDataSetColumnChangeListener());
        column20.setModel("TPP_DTL.ADT_VAL");
        Column column21 = new Column();
        column21.addColumnChangeListener(new PlainDataSetColumnChangeListener());
        column21.setModel("TPP_DTL.ADT_DISC_RATE");
        Column column22 = new Column();
        column22.addColumnChangeListener(new PlainDataSetColumnChangeListener());
        column22.setModel("TPP_DTL.DISC_RATE");
        Column column23 = new Column();
        column23.setModel("TPP_DTL.PRSV_DISC");
        Column column24 = new Column();
        column24.setModel("SYS_CODE_DESC.PRSV_DISC_DESC");
        column24.setCalcType(3);
        column24.setPickList(new PickListDescriptor(dsPrsvDisc,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "PRSV_DISC" }, "DESCRIPTION",
                true));
        Column column25 = new Column();
        column25.addColumnChangeListener(new PlainDataSetColumnChangeListener());
        column25.setModel("TPP_DTL.PS_QTY");
        Column column26 = new Column();
        column26.addColumnChangeListener(new PlainDataSetColumnChangeListener());
        column26.setModel("TPP_DTL.PS_SUM");
        Column column27 = new Column();
        column27.addColumnChangeListener(new PlainDataSetColumnChangeListener());
        column27.setModel("TPP_DTL.PS_VAL");
        Column column28 = new Column();
        column28.setModel("TPP_DTL.PS_CB");
        Column column29 = new Column();
        column29.setModel("SYS_CODE_DESC.PS_CB_DESC");
        column29.setCalcType(3);
        column29.setPickList(new PickListDescriptor(dsPsCb,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "PS_CB" }, "DESCRIPTION", true));
        Column column30 = new Column();
        column30.addColumnChangeListener(new PlainDataSetColumnChangeListener());
        column30.setModel("TPP_DTL.PS_WAY");
        Column column31 = new Column();
        column31.setModel("SYS_CODE_DESC.PS_WAY_DESC");
        column31.setCalcType(3);
        column31.setPickList(new PickListDescriptor(dsPsWay,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "PS_WAY" }, "DESCRIPTION", true));
        Column column32 = new Column();
        column32.addColumnChangeListener(new PlainDataSetColumnChangeListener());
        column32.addColumnCustomEditListener(new PlainDataSetPsCodeColumnCustomEditListener());
        column32.setModel("TPP_DTL.PS_CODE");
        Column column33 = new Column();
        column33.setModel("TPP_DTL.PS_CODE_DESC");
        column33.addColumnChangeListener(new PlainDataSetColumnChangeListener());
        Column column34 = new Column();
        column34.addColumnChangeListener(new PlainDataSetColumnChangeListener());
        column34.setModel("TPP_DTL.BD_PRC");
        Column column35 = new Column();
        column35.addColumnChangeListener(new PlainDataSetColumnChangeListener());
        column35.setModel("TPP_DTL.PS_PRC");
        Column column36 = new Column();
        column36.addColumnChangeListener(new PlainDataSetColumnChangeListener());
        column36.setModel("TPP_DTL.PS_PRC_CTRL");
        Column column37 = new Column();
        column37.setModel("SYS_CODE_DESC.PS_PRC_CTRL_DESC");
        column37.setCalcType(3);
        column37.setPickList(new PickListDescriptor(dsPrcCtrl,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "PS_PRC_CTRL" }, "DESCRIPTION",
                true));
        // Column order in dsFormula follows this array, not the numbering of the column variables.
        dsFormula.setColumns(new Column[] { column5, column6, column4, column18,
                column19, column7, column8, column13, column14, column15,
                column16, column17, column9, column10, column11,
                column12, column20, column21, column22, column23, column24,
                column25, column26, column27, column28, column29, column30,
                column31, column32, column33, column34, column35, column36,
                column37 });
        dsFormula.open();

        // Title built from two captions, with TPP placed into the FORMULA_OF pattern.
        this.setTitle(MessageFormat.format(
                DataModel.getDefault().getCaption("FORMULA_OF"),
                DataModel.getDefault().getCaption("TPP")));

        this.panelMain = new JPanel();
        panelMain.setLayout(new java.awt.BorderLayout());
        this.getContentPane().add(panelMain);
        this.tabbedPane = new JTabbedPane();
        this.panelMain.add(tabbedPane);
        this.panelSimple = new JPanel();
        java.awt.GridBagLayout layout = new java.awt.GridBagLayout();
        // Zero-height content rows alternate with 5-pixel spacer rows; components sit at grid rows
        // 1, 3, 4, 6, 8 and on up to 30, with the filler at 31, so each form line gets a 5-pixel
        // gap above it.
        layout.rowHeights = new int[] { 5, 0, 5, 0, 0, 5, 0, 5, 0, 5, 0, 5, 0,
                5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5 };
        // Columns 0, 3, 6 and 9 are 5-pixel gutters; label and field pairs take columns 1-2, 4-5
        // and 7-8, giving three pairs per row, while wide fields start at column 2 and span 7
        // cells.
        layout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
        this.panelSimple.setLayout(layout);
        this.tabbedPane.addTab(DataModel.getDefault().getCaption("SIMPLE_MODE"), null, panelSimple,
                null);
        this.lblGroupMode = new javax.swing.JLabel();
        this.lblGroupMode.setText(DataModel.getDefault().getLabel("GROUP_MODE"));
        this.panelSimple
                .add(lblGroupMode,
                        new java.awt.GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.WEST,
                                java.awt.GridBagConstraints.NONE, new Insets(
                                        0, 0, 0, 0), 0, 0));
        // Holds the three group-mode radio buttons in one grid row.
        this.panelGroupMode = new JPanel();
        this.panelSimple
                .add(panelGroupMode,
                        new java.awt.GridBagConstraints(2, 1, 7, 1, 0.0, 0.0, java.awt.GridBagConstraints.WEST,
                                java.awt.GridBagConstraints.VERTICAL, new Insets(
                                        0, 0, 0, 0), 0, 0));
        java.awt.GridBagLayout layout1 = new java.awt.GridBagLayout();
        this.panelGroupMode.setLayout(layout1);
        this.radioByProdCls = new javax.swing.JRadioButton();
        this.panelGroupMode
                .add(radioByProdCls,
                        new java.awt.GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.NORTHWEST,
                                java.awt.GridBagConstraints.NONE, new Insets(
                                        0, 0, 0, 0), 0, 0));
        // Selecting product-class mode sets PROD_CLS_QTY to 1 and shows the single-line product
        // code field.
        this.radioByProdCls
                .addItemListener(new GroupByProdClsRadioItemListener());
        this.groupBy.add(radioByProdCls);
        // Caption BY_OBJECT filled with PROD_CLS; the scope button below fills the same pattern
        // with SCOPE.
        this.radioByProdCls.setText(MessageFormat.format(
                DataModel.getDefault().getCaption("BY_OBJECT"),
                DataModel.getDefault().getCaption("PROD_CLS")));
        this.groupBy.add(radioByProdCls);
        this.radioByScope = new javax.swing.JRadioButton();
        this.panelGroupMode
                .add(radioByScope,
                        new java.awt.GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.NORTHWEST,
                                java.awt.GridBagConstraints.NONE, new Insets(
                                        0, 0, 0, 0), 0, 0));
        this.radioByScope
                .addItemListener(new GroupByScopeRadioItemListener());
        this.groupBy.add(radioByScope);
        this.radioByScope.setText(MessageFormat.format(
                DataModel.getDefault().getCaption("BY_OBJECT"),
                DataModel.getDefault().getCaption("SCOPE")));
        this.groupBy.add(radioByScope);
        this.radioNone = new javax.swing.JRadioButton();
        // None mode sets PROD_CLS_QTY to 0 and also uses the single-line field.
        this.radioNone
                .addItemListener(new GroupByNoneRadioItemListener());
        this.groupBy.add(radioNone);
        this.radioNone.setText(DataModel.getDefault().getCaption("EMPTY"));
        this.panelGroupMode
                .add(radioNone,
                        new java.awt.GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER,
                                java.awt.GridBagConstraints.NONE, new Insets(
                                        0, 0, 0, 0), 0, 0));
        this.lblProdCode = new javax.swing.JLabel();
        this.panelSimple
                .add(lblProdCode,
                        new java.awt.GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.WEST,
                                java.awt.GridBagConstraints.NONE, new Insets(
                                        0, 0, 0, 0), 0, 0));
        this.lblProdCode.setText(DataModel.getDefault().getLabel("TPP_DTL.PROD_CODE"));
        this.panelProdCode = new JPanel();
        this.panelSimple
                .add(panelProdCode,
                        new java.awt.GridBagConstraints(2, 3, 7, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER,
                                java.awt.GridBagConstraints.HORIZONTAL, new Insets(
                                        0, 0, 0, 0), 0, 0));
        this.panelProdCode.setLayout(new java.awt.BorderLayout());
        // Bound to dsFormula.PROD_CODE; whether it can be edited follows whether PROD_CODE is a
        // parameter of the current type.
        this.fieldProdCode = new com.borland.dbswing.JdbTextField();
        this.fieldProdCode.setColumns(70);
        this.fieldProdCode.setColumnName("PROD_CODE");
        this.fieldProdCode.setDataSet(dsFormula);
        this.panelProdCode.add(fieldProdCode, java.awt.BorderLayout.CENTER);
        // Bound to the same dataset column as the field beside it.
        this.buttonProdCodeFind = new com.borland.dbswing.JdbButton();
        this.buttonProdCodeFind.setColumnName("PROD_CODE");
        this.buttonProdCodeFind.setDataSet(dsFormula);
        this.buttonProdCodeFind.setMargin(new Insets(0, 0, 0, 0));
        this.buttonProdCodeFind
                .setIcon(new ImageIcon(
                        this.getClass().getClassLoader()
                                .getResource(
                                        "com/jalratro/workbench/resources/buttons/find.png")));
        this.panelProdCode.add(buttonProdCodeFind, java.awt.BorderLayout.EAST);
        this.panelScope = new JPanel();
        this.panelScope
                .setBorder(new javax.swing.border.TitledBorder(
                        null,
                        MessageFormat
                                .format(DataModel.getDefault()
                                        .getCaption("SCOPE_OF"),
                                        DataModel.getDefault()
                                                .getCaption("PRODUCT")),
                        javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION,
                        javax.swing.border.TitledBorder.DEFAULT_POSITION,
                        null, null));
        // Weighty 1.0 lets this panel grow with the dialog, sharing spare height with the filler
        // at row 31.
        this.panelSimple
                .add(panelScope,
                        new java.awt.GridBagConstraints(1, 4, 8, 1, 0.0, 1.0, java.awt.GridBagConstraints.CENTER,
                                java.awt.GridBagConstraints.BOTH, new Insets(
                                        0, 0, 0, 0), 0, 0));
        this.panelScope.setLayout(new java.awt.BorderLayout(0, 0));
        this.toolBar = new javax.swing.JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
        this.panelScope.add(toolBar, java.awt.BorderLayout.NORTH);
        this.buttonProdNew = new javax.swing.JButton();
        this.buttonProdNew
                .setVerticalTextPosition(SwingConstants.BOTTOM);
        this.buttonProdNew
                .setHorizontalTextPosition(SwingConstants.CENTER);
        // Text is cleared after setAction so the toolbar shows only the action's icon; the caption
        // stays in the tooltip through SHORT_DESCRIPTION.
        this.buttonProdNew.setAction(prodNewAction);
        this.buttonProdNew.setText("");
        this.toolBar.add(buttonProdNew);
        this.buttonProdDelete = new javax.swing.JButton();
        this.buttonProdDelete.setAction(deleteLineAction);
        this.buttonProdDelete.setText("");
        this.toolBar.add(this.buttonProdDelete);
        this.buttonProdClear = new javax.swing.JButton();
        this.buttonProdClear.setAction(clearLinesAction);
        this.buttonProdClear.setText("");
        this.toolBar.add(buttonProdClear);
        this.scrollProd = new com.borland.dbswing.TableScrollPane();
        this.panelScope.add(scrollProd, java.awt.BorderLayout.CENTER);
        this.tableProd = new com.borland.dbswing.JdbTable();
        this.tableProd.setDataSet(dsProdDetail);
        this.scrollProd.setViewportView(tableProd);
        // Preferred size of ten row heights wide by three tall, so the table's size does not
        // depend on how many rows it holds.
        scrollProd.setPreferredSize(new java.awt.Dimension(tableProd
                .getRowHeight() * 10, tableProd.getRowHeight() * 3));
        this.lblProdCodeDesc = new javax.swing.JLabel();
        this.lblProdCodeDesc.setText(DataModel.getDefault().getLabel("TPP_DTL.PROD_CODE_DESC"));
        this.panelSimple
                .add(lblProdCodeDesc,
                        new java.awt.GridBagConstraints(1, 6, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.WEST,
                                java.awt.GridBagConstraints.NONE, new Insets(
                                        0, 0, 0, 0), 0, 0));
        this.fieldProdCodeDesc = new com.borland.dbswing.JdbTextField();
        this.fieldProdCodeDesc.setColumnName("PROD_CODE_DESC");
        this.fieldProdCodeDesc.setDataSet(dsFormula);
        this.panelSimple
                .add(fieldProdCodeDesc,
                        new java.awt.GridBagConstraints(2, 6, 7, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER,
                                java.awt.GridBagConstraints.HORIZONTAL, new Insets(
                                        0, 0, 0, 0), 0, 0));
        this.lblExProdCode = new javax.swing.JLabel();
        this.lblExProdCode.setText(DataModel.getDefault().getLabel("TPP_DTL.EX_PROD_CODE"));
        this.panelSimple
                .add(lblExProdCode,
                        new java.awt.GridBagConstraints(1, 8, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.WEST,
                                java.awt.GridBagConstraints.NONE, new Insets(
                                        0, 0, 0, 0), 0, 0));
        this.panelExProdCode = new JPanel();
        this.panelExProdCode.setLayout(new java.awt.BorderLayout());
        this.panelSimple
                .add(panelExProdCode,
                        new java.awt.GridBagConstraints(2, 8, 7, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER,
                                java.awt.GridBagConstraints.HORIZONTAL, new Insets(
                                        0, 0, 0, 0), 0, 0));
        this.fieldExProdCode = new com.borland.dbswing.JdbTextField();
        this.fieldExProdCode.setColumnName("EX_PROD_CODE");
        this.fieldExProdCode.setDataSet(dsFormula);
        this.panelExProdCode.add(fieldExProdCode);
        this.buttonExProdCodeFind = new com.borland.dbswing.JdbButton();
        this.buttonExProdCodeFind.setColumnName("EX_PROD_CODE");
        this.buttonExProdCodeFind.setDataSet(dsFormula);
        this.buttonExProdCodeFind.setMargin(new Insets(0, 0, 0, 0));
        this.buttonExProdCodeFind
                .setIcon(new ImageIcon(
                        this.getClass().getClassLoader()
                                .getResource(
                                        "com/jalratro/workbench/resources/buttons/find.png")));
        this.panelExProdCode.add(buttonExProdCodeFind,
                java.awt.BorderLayout.EAST);
        this.lblExProdCodeDesc = new javax.swing.JLabel();
        this.lblExProdCodeDesc.setText(DataModel.getDefault().getLabel("TPP_DTL.EX_PROD_CODE_DESC"));
        this.panelSimple
                .add(lblExProdCodeDesc,
                        new java.awt.GridBagConstraints(1, 10, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.WEST,
                                java.awt.GridBagConstraints.NONE, new Insets(
                                        0, 0, 0, 0), 0, 0));
        this.fieldExProdCodeDesc = new com.borland.dbswing.JdbTextField();
        this.fieldExProdCodeDesc.setColumnName("EX_PROD_CODE_DESC");
        this.fieldExProdCodeDesc.setDataSet(dsFormula);
        this.panelSimple
                .add(fieldExProdCodeDesc,
                        new java.awt.GridBagConstraints(2, 10, 7, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER,
                                java.awt.GridBagConstraints.HORIZONTAL, new Insets(
                                        0, 0, 0, 0), 0, 0));
        this.lblBfCode = new javax.swing.JLabel();
        this.lblBfCode.setText(DataModel.getDefault().getLabel("TPP_DTL.BF_CODE"));
        this.panelSimple
                .add(lblBfCode,
                        new java.awt.GridBagConstraints(1, 12, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.WEST,
                                java.awt.GridBagConstraints.NONE, new Insets(
                                        0, 0, 0, 0), 0, 0));
        this.panelBfCode = new JPanel();
        this.panelSimple
                .add(panelBfCode,
                        new java.awt.GridBagConstraints(2, 12, 7, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER,
                                java.awt.GridBagConstraints.HORIZONTAL, new Insets(
                                        0, 0, 0, 0), 0, 0));
        this.panelBfCode.setLayout(new java.awt.BorderLayout());
        this.fieldBfCode = new com.borland.dbswing.JdbTextField();
        this.fieldBfCode.setDataSet(dsFormula);
        this.fieldBfCode.setColumnName("BF_CODE");
        this.panelBfCode.add(fieldBfCode, java.awt.BorderLayout.CENTER);
        this.buttonBfCodeFind = new com.borland.dbswing.JdbButton();
        this.buttonBfCodeFind.setColumnName("BF_CODE");
        this.buttonBfCodeFind.setDataSet(dsFormula);
        this.buttonBfCodeFind.setMargin(new Insets(0, 0, 0, 0));
        this.buttonBfCodeFind
                .setIcon(new ImageIcon(
                        this.getClass().getClassLoader()
                                .getResource(
                                        "com/jalratro/workbench/resources/buttons/find.png")));
        this.panelBfCode.add(buttonBfCodeFind, java.awt.BorderLayout.EAST);
        this.lblExBfCode = new javax.swing.JLabel();
        this.lblExBfCode.setText(DataModel.getDefault().getLabel("TPP_DTL.EX_BF_CODE"));
        this.panelSimple
                .add(lblExBfCode,
                        new java.awt.GridBagConstraints(1, 14, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.WEST,
                                java.awt.GridBagConstraints.NONE, new Insets(
                                        0, 0, 0, 0), 0, 0));
        this.panelExBfCode = new JPanel();
        this.panelSimple
                .add(panelExBfCode,
                        new java.awt.GridBagConstraints(2, 14, 7, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER,
                                java.awt.GridBagConstraints.BOTH, new Insets(
                                        0, 0, 0, 0), 0, 0));
        this.panelExBfCode.setLayout(new java.awt.BorderLayout());
        this.fieldExBfCode = new com.borland.dbswing.JdbTextField();
        this.fieldExBfCode.setDataSet(dsFormula);
        this.fieldExBfCode.setColumnName("EX_BF_CODE");
        this.panelExBfCode.add(fieldExBfCode, java.awt.BorderLayout.CENTER);
        this.buttonExBfCodeFind = new com.borland.dbswing.JdbButton();
        this.buttonExBfCodeFind.setColumnName("EX_BF_CODE");
        this.buttonExBfCodeFind.setDataSet(dsFormula);
        this.buttonExBfCodeFind.setMargin(new Insets(0, 0, 0, 0));
        this.buttonExBfCodeFind
                .setIcon(new ImageIcon(
                        this.getClass().getClassLoader()
                                .getResource(
                                        "com/jalratro/workbench/resources/buttons/find.png")));
        this.panelExBfCode.add(buttonExBfCodeFind, java.awt.BorderLayout.EAST);
        this.lblPuQty = new javax.swing.JLabel();
        this.lblPuQty.setText(DataModel.getDefault().getLabel("TPP_DTL.PU_QTY"));
        this.panelSimple
                .add(lblPuQty,
                        new java.awt.GridBagConstraints(1, 16, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.WEST,
                                java.awt.GridBagConstraints.NONE, new Insets(
                                        0, 0, 0, 0), 0, 0));
        this.fieldPuQty = new com.borland.dbswing.JdbTextField();
        this.fieldPuQty.setColumnName("PU_QTY");
        this.fieldPuQty.setDataSet(dsFormula);
        // Weightx 1.0 on the fields at columns 2, 5 and 8 of this row spreads extra width across
        // all three pairs.
        this.panelSimple
                .add(fieldPuQty,
                        new java.awt.GridBagConstraints(2, 16, 1, 1, 1.0, 0.0, java.awt.GridBagConstraints.CENTER,
                                java.awt.GridBagConstraints.HORIZONTAL, new Insets(
                                        0, 0, 0, 0), 0, 0));
        this.lblPuVal = new javax.swing.JLabel();
        this.lblPuVal.setText(DataModel.getDefault().getLabel("TPP_DTL.PU_VAL"));
        this.panelSimple
                .add(lblPuVal,
                        new java.awt.GridBagConstraints(4, 16, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.WEST,
                                java.awt.GridBagConstraints.NONE, new Insets(
                                        0, 0, 0, 0), 0, 0));
        this.fieldPuVal = new com.borland.dbswing.JdbTextField();
        this.fieldPuVal.setColumnName("PU_VAL");
        this.fieldPuVal.setDataSet(dsFormula);
        this.panelSimple
                .add(fieldPuVal,
                        new java.awt.GridBagConstraints(5, 16, 1, 1, 1.0, 0.0, java.awt.GridBagConstraints.CENTER,
                                java.awt.GridBagConstraints.HORIZONTAL, new Insets(
                                        0, 0, 0, 0), 0, 0));
        this.lblPsIncld = new javax.swing.JLabel();
        this.lblPsIncld.setText(DataModel.getDefault().getLabel("TPP_DTL.PS_INCLD"));
        this.panelSimple
                .add(lblPsIncld,
                        new java.awt.GridBagConstraints(7, 16, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.EAST,
                                java.awt.GridBagConstraints.NONE, new Insets(
                                        0, 0, 0, 0), 0, 0));
        this.comboPsIncld = new com.borland.dbswing.JdbComboBox();
        this.comboPsIncld.setColumnName("PS_INCLD_DESC");
        this.comboPsIncld.setDataSet(dsFormula);
        this.panelSimple
                .add(comboPsIncld,
                        new java.awt.GridBagConstraints(8, 16, 1, 1, 1.0, 0.0, java.awt.GridBagConstraints.CENTER,
                                java.awt.GridBagConstraints.HORIZONTAL, new Insets(
                                        0, 0, 0, 0), 0, 0));
        // An empty prototype gives the combo its preferred width from that string instead of
        // measuring the lookup items.
        this.comboPsIncld.setPrototypeDisplayValue("");
        this.lblDrLm = new javax.swing.JLabel();
        this.lblDrLm.setText(DataModel.getDefault().getLabel("TPP_DTL.DR_LM"));
        this.panelSimple
                .add(lblDrLm,
                        new java.awt.GridBagConstraints(1, 18, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.WEST,
                                java.awt.GridBagConstraints.NONE, new Insets(
                                        0, 0, 0, 0), 0, 0));
        this.fieldDrLm = new com.borland.dbswing.JdbTextField();
        this.fieldDrLm.setColumnName("DR_LM");
        this.fieldDrLm.setDataSet(dsFormula);
        this.panelSimple
                .add(fieldDrLm,
                        new java.awt.GridBagConstraints(2, 18, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER,
                                java.awt.GridBagConstraints.HORIZONTAL, new Insets(
                                        0, 0, 0, 0), 0, 0));
        this.lblSpecOfr = new javax.swing.JLabel();
        this.lblSpecOfr.setText(DataModel.getDefault().getLabel("TPP_DTL.SPEC_OFR"));
        this.panelSimple
                .add(lblSpecOfr,
                        new java.awt.GridBagConstraints(4, 18, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.WEST,
                                java.awt.GridBagConstraints.NONE, new Insets(
                                        0, 0, 0, 0), 0, 0));
        this.comboSpecOfr = new com.borland.dbswing.JdbComboBox();
        this.comboSpecOfr.setColumnName("SPEC_OFR_DESC");
        this.comboSpecOfr.setDataSet(dsFormula);
        this.panelSimple
                .add(comboSpecOfr,
                        new java.awt.GridBagConstraints(5, 18, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER,
                                java.awt.GridBagConstraints.HORIZONTAL, new Insets(
                                        0, 0, 0, 0), 0, 0));
        this.comboSpecOfr.setPrototypeDisplayValue("");
        this.lblBfSpecOfr = new javax.swing.JLabel();
        this.lblBfSpecOfr
                .setText(DataModel.getDefault().getLabel("TPP_DTL.BF_SPEC_OFR"));
        this.panelSimple
                .add(lblBfSpecOfr,
                        new java.awt.GridBagConstraints(7, 18, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.WEST,
                                java.awt.GridBagConstraints.NONE, new Insets(
                                        0, 0, 0, 0), 0, 0));
        this.comboBfSpecOfr = new com.borland.dbswing.JdbComboBox();
        this.comboBfSpecOfr.setColumnName("BF_SPEC_OFR_DESC");
        this.comboBfSpecOfr.setDataSet(dsFormula);
        this.panelSimple
                .add(comboBfSpecOfr,
                        new java.awt.GridBagConstraints(8, 18, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER,
                                java.awt.GridBagConstraints.HORIZONTAL, new Insets(
                                        0, 0, 0, 0), 0, 0));
        this.comboBfSpecOfr.setPrototypeDisplayValue("");
        this.lblDiscRate = new javax.swing.JLabel();
        this.lblDiscRate.setText(DataModel.getDefault().getLabel("TPP_DTL.DISC_RATE"));
        this.panelSimple
                .add(lblDiscRate,
                        new java.awt.GridBagConstraints(1, 20, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.WEST,
                                java.awt.GridBagConstraints.NONE, new Insets(
                                        0, 0, 0, 0), 0, 0));
        this.fieldDiscRate = new com.borland.dbswing.JdbTextField();
        this.fieldDiscRate.setColumnName("DISC_RATE");
        this.fieldDiscRate.setDataSet(dsFormula);
        this.panelSimple
                .add(fieldDiscRate,
                        new java.awt.GridBagConstraints(2, 20, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER,
                                java.awt.GridBagConstraints.HORIZONTAL, new Insets(
                                        0, 0, 0, 0), 0, 0));
        this.lblPrsvDisc = new javax.swing.JLabel();
        this.lblPrsvDisc.setText(DataModel.getDefault().getLabel("TPP_DTL.PRSV_DISC"));
        this.panelSimple
                .add(lblPrsvDisc,
                        new java.awt.GridBagConstraints(4, 20, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.WEST,
                                java.awt.GridBagConstraints.NONE, new Insets(
                                        0, 0, 0, 0), 0, 0));
        this.comboPrsvDisc = new com.borland.dbswing.JdbComboBox();
        this.comboPrsvDisc.setDataSet(dsFormula);
        this.comboPrsvDisc.setColumnName("PRSV_DISC_DESC");
        this.panelSimple
                .add(comboPrsvDisc,
                        new java.awt.GridBagConstraints(5, 20, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER,
                                java.awt.GridBagConstraints.HORIZONTAL, new Insets(
                                        0, 0, 0, 0), 0, 0));
        this.lblBdPrc = new javax.swing.JLabel();
        this.lblBdPrc.setText(DataModel.getDefault().getLabel("TPP_DTL.BD_PRC"));
        this.panelSimple
                .add(lblBdPrc,
                        new java.awt.GridBagConstraints(7, 20, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.WEST,
                                java.awt.GridBagConstraints.NONE, new Insets(
                                        0, 0, 0, 0), 0, 0));
        this.fieldBdPrc = new com.borland.dbswing.JdbTextField();
        this.fieldBdPrc.setColumnName("BD_PRC");
        this.fieldBdPrc.setDataSet(dsFormula);
        this.panelSimple
                .add(fieldBdPrc,
                        new java.awt.GridBagConstraints(8, 20, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER,
                                java.awt.GridBagConstraints.HORIZONTAL, new Insets(
                                        0, 0, 0, 0), 0, 0));
        this.lblAdtVal = new javax.swing.JLabel();
        this.lblAdtVal.setText(DataModel.getDefault().getLabel("TPP_DTL.ADT_VAL"));
        this.panelSimple
                .add(lblAdtVal,
                        new java.awt.GridBagConstraints(1, 22, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.WEST,
                                java.awt.GridBagConstraints.NONE, new Insets(
                                        0, 0, 0, 0), 0, 0));
        this.fieldAdtVal = new com.borland.dbswing.JdbTextField();
        this.fieldAdtVal.setColumnName("ADT_VAL");
        this.fieldAdtVal.setDataSet(dsFormula);
        this.panelSimple
                .add(fieldAdtVal,
                        new java.awt.GridBagConstraints(2, 22, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER,
                                java.awt.GridBagConstraints.HORIZONTAL, new Insets(
                                        0, 0, 0, 0), 0, 0));
        this.lblAdtDiscRate = new javax.swing.JLabel();
        this.lblAdtDiscRate.setText(DataModel.getDefault().getLabel("TPP_DTL.ADT_DISC_RATE"));
        this.panelSimple
                .add(lblAdtDiscRate,
                        new java.awt.GridBagConstraints(4, 22, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.WEST,
                                java.awt.GridBagConstraints.NONE, new Insets(
                                        0, 0, 0, 0), 0, 0));
        this.fieldAdtDiscRate = new com.borland.dbswing.JdbTextField();
        this.fieldAdtDiscRate.setColumnName("ADT_DISC_RATE");
        this.fieldAdtDiscRate.setDataSet(dsFormula);
        this.panelSimple
                .add(fieldAdtDiscRate,
                        new java.awt.GridBagConstraints(5, 22, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER,
                                java.awt.GridBagConstraints.HORIZONTAL, new Insets(
                                        0, 0, 0, 0), 0, 0));
        this.lblPsQty = new javax.swing.JLabel();
        this.lblPsQty.setText(DataModel.getDefault().getLabel("TPP_DTL.PS_QTY"));
        this.panelSimple
                .add(lblPsQty,
                        new java.awt.GridBagConstraints(7, 22, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.WEST,
                                java.awt.GridBagConstraints.NONE, new Insets(
                                        0, 0, 0, 0), 0, 0));
        this.fieldPsQty = new com.borland.dbswing.JdbTextField();
        this.fieldPsQty.setColumnName("PS_QTY");
        this.fieldPsQty.setDataSet(dsFormula);
        this.panelSimple
                .add(fieldPsQty,
                        new java.awt.GridBagConstraints(8, 22, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER,
                                java.awt.GridBagConstraints.HORIZONTAL, new Insets(
                                        0, 0, 0, 0), 0, 0));
        this.lblPsVal = new javax.swing.JLabel();
        this.lblPsVal.setText(DataModel.getDefault().getLabel("TPP_DTL.PS_VAL"));
        this.panelSimple
                .add(lblPsVal,
                        new java.awt.GridBagConstraints(1, 24, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.WEST,
                                java.awt.GridBagConstraints.NONE, new Insets(
                                        0, 0, 0, 0), 0, 0));
        this.fieldPsVal = new com.borland.dbswing.JdbTextField();
        this.fieldPsVal.setColumnName("PS_VAL");
        this.fieldPsVal.setDataSet(dsFormula);
        this.panelSimple
                .add(fieldPsVal,
                        new java.awt.GridBagConstraints(2, 24, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER,
                                java.awt.GridBagConstraints.HORIZONTAL, new Insets(
                                        0, 0, 0, 0), 0, 0));
        this.lblPsCb = new javax.swing.JLabel();
        this.lblPsCb.setText(DataModel.getDefault().getLabel("TPP_DTL.PS_CB"));
        this.panelSimple
                .add(lblPsCb,
                        new java.awt.GridBagConstraints(4, 24, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.WEST,
                                java.awt.GridBagConstraints.NONE, new Insets(
                                        0, 0, 0, 0), 0, 0));
        this.comboPsCb = new com.borland.dbswing.JdbComboBox();
        this.comboPsCb.setColumnName("PS_CB_DESC");
        this.comboPsCb.setDataSet(dsFormula);
        this.panelSimple
                .add(comboPsCb,
                        new java.awt.GridBagConstraints(5, 24, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER,
                                java.awt.GridBagConstraints.HORIZONTAL, new Insets(
                                        0, 0, 0, 0), 0, 0));
        this.lblPsWay = new javax.swing.JLabel();
        this.lblPsWay.setText(DataModel.getDefault().getLabel("TPP_DTL.PS_WAY"));
        this.panelSimple
                .add(lblPsWay,
                        new java.awt.GridBagConstraints(7, 24, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.WEST,
                                java.awt.GridBagConstraints.NONE, new Insets(
                                        0, 0, 0, 0), 0, 0));
        this.comboPsWay = new com.borland.dbswing.JdbComboBox();
        this.comboPsWay.setDataSet(dsFormula);
        this.comboPsWay.setColumnName("PS_WAY_DESC");
        this.comboPsWay.setPrototypeDisplayValue("");
        this.panelSimple
                .add(comboPsWay,
                        new java.awt.GridBagConstraints(8, 24, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER,
                                java.awt.GridBagConstraints.HORIZONTAL, new Insets(
                                        0, 0, 0, 0), 0, 0));
        this.lblPsCode = new javax.swing.JLabel();
        this.lblPsCode.setText(DataModel.getDefault().getLabel("TPP_DTL.PS_CODE"));
        this.panelSimple
                .add(lblPsCode,
                        new java.awt.GridBagConstraints(1, 26, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.WEST,
                                java.awt.GridBagConstraints.NONE, new Insets(
                                        0, 0, 0, 0), 0, 0));
        this.panelPsCode = new JPanel();
        this.panelPsCode.setLayout(new java.awt.BorderLayout());
        this.panelSimple
                .add(panelPsCode,
                        new java.awt.GridBagConstraints(2, 26, 7, 1, 1.0, 0.0, java.awt.GridBagConstraints.CENTER,
                                java.awt.GridBagConstraints.HORIZONTAL, new Insets(
                                        0, 0, 0, 0), 0, 0));
        this.fieldPsCode = new com.borland.dbswing.JdbTextField();
        this.fieldPsCode.setColumnName("PS_CODE");
        this.fieldPsCode.setDataSet(dsFormula);
        this.panelPsCode.add(fieldPsCode);
        this.buttonPsCodeFind = new com.borland.dbswing.JdbButton();
        this.buttonPsCodeFind.setColumnName("PS_CODE");
        this.buttonPsCodeFind.setDataSet(dsFormula);
        this.buttonPsCodeFind.setMargin(new Insets(0, 0, 0, 0));
        this.buttonPsCodeFind
                .setIcon(new ImageIcon(
                        this.getClass().getClassLoader()
                                .getResource(
                                        "com/jalratro/workbench/resources/buttons/find.png")));
        this.panelPsCode.add(buttonPsCodeFind, java.awt.BorderLayout.EAST);
        this.lblPsCodeDesc = new javax.swing.JLabel();
        this.lblPsCodeDesc.setText(DataModel.getDefault().getLabel("TPP_DTL.PS_CODE_DESC"));
        this.panelSimple
                .add(lblPsCodeDesc,
                        new java.awt.GridBagConstraints(1, 28, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.WEST,
                                java.awt.GridBagConstraints.NONE, new Insets(
                                        0, 0, 0, 0), 0, 0));
        this.fieldPsCodeDesc = new com.borland.dbswing.JdbTextField();
        this.fieldPsCodeDesc.setColumnName("PS_CODE_DESC");
        this.fieldPsCodeDesc.setDataSet(dsFormula);
        this.panelSimple
                .add(fieldPsCodeDesc,
                        new java.awt.GridBagConstraints(2, 28, 7, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER,
                                java.awt.GridBagConstraints.HORIZONTAL, new Insets(
                                        0, 0, 0, 0), 0, 0));
        this.lblPsPrc = new javax.swing.JLabel();
        this.lblPsPrc.setText(DataModel.getDefault().getLabel("TPP_DTL.PS_PRC"));
        this.panelSimple
                .add(lblPsPrc,
                        new java.awt.GridBagConstraints(1, 30, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.WEST,
                                java.awt.GridBagConstraints.NONE, new Insets(
                                        0, 0, 0, 0), 0, 0));
        this.fieldPsPrc = new com.borland.dbswing.JdbTextField();
        this.fieldPsPrc.setColumnName("PS_PRC");
        this.fieldPsPrc.setDataSet(dsFormula);
        this.panelSimple
                .add(fieldPsPrc,
                        new java.awt.GridBagConstraints(2, 30, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER,
                                java.awt.GridBagConstraints.HORIZONTAL, new Insets(
                                        0, 0, 0, 0), 0, 0));
        this.lblPsPrcCtrl = new javax.swing.JLabel();
        this.lblPsPrcCtrl.setText(DataModel.getDefault().getLabel("TPP_DTL.PS_PRC_CTRL"));
        this.panelSimple
                .add(lblPsPrcCtrl,
                        new java.awt.GridBagConstraints(4, 30, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.WEST,
                                java.awt.GridBagConstraints.NONE, new Insets(
                                        0, 0, 0, 0), 0, 0));
        this.comboPsPrcCtrl = new com.borland.dbswing.JdbComboBox();
        this.comboPsPrcCtrl
                .setColumnName("PS_PRC_CTRL_DESC");
        this.comboPsPrcCtrl.setDataSet(dsFormula);
        this.comboPsPrcCtrl.setPrototypeDisplayValue("");
        this.panelSimple
                .add(comboPsPrcCtrl,
                        new java.awt.GridBagConstraints(5, 30, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER,
                                java.awt.GridBagConstraints.HORIZONTAL, new Insets(
                                        0, 0, 0, 0), 0, 0));
        this.lblPsSum = new javax.swing.JLabel();
        this.lblPsSum.setText(DataModel.getDefault().getLabel("TPP_DTL.PS_SUM"));
        this.panelSimple
                .add(lblPsSum,
                        new java.awt.GridBagConstraints(7, 30, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.EAST,
                                java.awt.GridBagConstraints.NONE, new Insets(
                                        0, 0, 0, 0), 0, 0));
        this.fieldPsSum = new com.borland.dbswing.JdbTextField();
        this.fieldPsSum.setColumnName("PS_SUM");
        this.fieldPsSum.setDataSet(dsFormula);
        this.panelSimple.add(fieldPsSum, new java.awt.GridBagConstraints(8, 30,
                1, 1, 0.0, 0.0, java.awt.GridBagConstraints.CENTER,
                java.awt.GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
                0, 0));
        this.panelFiller = new JPanel();
        this.panelSimple.add(panelFiller, new java.awt.GridBagConstraints(1, 31,
                1, 1, 0.0, 1.0, java.awt.GridBagConstraints.CENTER,
                java.awt.GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        // Advanced tab: a plain grid over dsParam.
        this.panelAdvanced = new JPanel();
        this.panelAdvanced.setLayout(new java.awt.BorderLayout());
        this.tabbedPane.addTab(DataModel.getDefault().getCaption("ADVANCED_MODE"), null, panelAdvanced,
                null);
        this.scrollAdvanced = new com.borland.dbswing.TableScrollPane();
        this.panelAdvanced.add(scrollAdvanced);
        this.tableAdvanced = new com.borland.dbswing.JdbTable();
        this.tableAdvanced.setName("advancedTable");
        this.tableAdvanced.setDataSet(dsParam);
        this.scrollAdvanced.setViewportView(tableAdvanced);
        // Twenty row heights wide by ten tall.
        scrollAdvanced.setPreferredSize(new java.awt.Dimension(tableAdvanced
                .getRowHeight() * 20, tableAdvanced.getRowHeight() * 10));
        this.panelAdvancedTop = new JPanel();
        java.awt.GridBagLayout layout2 = new java.awt.GridBagLayout();
        layout2.rowHeights = new int[] { 5, 0, 5 };
        layout2.columnWidths = new int[] { 5, 0, 0, 5 };
        this.panelAdvancedTop.setLayout(layout2);
        // Placed north of the tabs, so the one type combo serves both views.
        this.panelMain.add(panelAdvancedTop, java.awt.BorderLayout.NORTH);
        this.lblTppType = new javax.swing.JLabel();
        this.panelAdvancedTop
                .add(lblTppType,
                        new java.awt.GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, java.awt.GridBagConstraints.WEST,
                                java.awt.GridBagConstraints.NONE, new Insets(
                                        0, 0, 0, 0), 0, 0));
        this.lblTppType.setText(DataModel.getDefault().getLabel("TPP_DTL.TPP_TYPE"));
        comboTppType = new JComboBox<CodeValue>();
        // The listener is attached before any model is set; the items arrive later in
        // applyRecordSets.
        comboTppType.addItemListener(new DataSetTppTypeItemListener());
        this.panelAdvancedTop
                .add(comboTppType,
                        new java.awt.GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, java.awt.GridBagConstraints.CENTER,
                                java.awt.GridBagConstraints.HORIZONTAL, new Insets(
                                        0, 0, 0, 0), 0, 0));
        // Confirm and Cancel sit right-aligned along the bottom edge.
        this.panelButtons = new JPanel();
        this.panelButtons.setLayout(new java.awt.BorderLayout());
        this.getContentPane().add(panelButtons, java.awt.BorderLayout.SOUTH);
        this.panelConfirmButtons = new JPanel();
        java.awt.FlowLayout layout3 = new java.awt.FlowLayout();
        layout3.setAlignment(FlowLayout.RIGHT);
        this.panelConfirmButtons.setLayout(layout3);
        this.panelButtons.add(panelConfirmButtons, java.awt.BorderLayout.EAST);
        this.buttonConfirm = new javax.swing.JButton();
        this.buttonConfirm.setAction(confirmAction);
        this.panelConfirmButtons.add(buttonConfirm);
        this.buttonCancel = new javax.swing.JButton();
        this.buttonCancel.setAction(cancelAction);
        this.panelConfirmButtons.add(buttonCancel);
    }

    /**
     * 显示对话框，处理促销政策的编辑和维护
     * @param parent Component 
     * @param tppType String
     * @param paramString String
     * @param readOnly boolean
     * @return Object[] 如果是确定，返回tppType，paramString；
     *                  如果是取消，返回null
     */
    public static Object[] compose(java.awt.Component parent,
            String tppType, String paramString, boolean readOnly) {
        RetailPromotionPolicyComposeDialog dialog;
        // Owner resolution: use parent directly when it is a Dialog or Frame, otherwise walk up
        // its containers to the first Dialog or Frame, and fall back to an unowned dialog when
        // there is none.
        if (parent instanceof Dialog) {
            dialog = new RetailPromotionPolicyComposeDialog((Dialog) parent);
        } else if (parent instanceof Frame) {
            dialog = new RetailPromotionPolicyComposeDialog((Frame) parent);
        } else {
            java.awt.Container container = parent.getParent();
            while (container != null && !(container instanceof Dialog)
                    && !(container instanceof Frame))
                container = container.getParent();
            if (container != null) {
                if (container instanceof Dialog)
                    dialog = new RetailPromotionPolicyComposeDialog((Dialog) container);
                else
                    dialog = new RetailPromotionPolicyComposeDialog((Frame) container);
            } else {
                dialog = new RetailPromotionPolicyComposeDialog();
            }
        }
        // Centres the dialog over the calling component.
        dialog.setLocationRelativeTo(parent);
        // Set after construction but before setVisible, because the record-set load that reads
        // these fields starts only when the window opens.
        dialog.tppType = tppType;
        dialog.paramString = paramString;
        dialog.readOnly = readOnly;
        // Blocks here, since the dialog is modal, until an action calls dispose.
        dialog.setVisible(true);
        // On confirm, tppType and paramString hold what buildParamString produced; cancel, or
        // closing the window, leaves confirmed false.
        if (dialog.confirmed) {
            return new Object[] { dialog.tppType, dialog.paramString };
        }
        return null;
    }

    /**
     * 
     * @return Object
     * @throws Exception
     *             获取相关RecordSet
     */
    private Object loadRecordSets() throws Exception {
        // Run through the wire worker; applyRecordSets reads this array by position, so the order
        // here (type, parameter definitions, price control, way, boolean) must stay in step with
        // it.
        RecordSet[] _params = new RecordSet[5];
        _params[0] = SysCodeHelper.getRecordSet("TPP_TYPE");
        _params[1] = SysCodeHelper.getRecordSet("TPP_PARM");
        _params[2] = SysCodeHelper.getRecordSet("PS_PRC_CTRL");
        _params[3] = SysCodeHelper.getRecordSet("PS_WAY");
        _params[4] = SysCodeHelper.getRecordSet("BOOLEAN");
        return _params;
    }

    /**
     * 
     * @param records
     *            Object
     *            根据RecordSet内容填充CombBox和DataSet
     */
    private void applyRecordSets(Object records) {
        // Runs as the worker's hook with the array returned by loadRecordSets.
        RecordSet _rs = ((RecordSet[]) records)[0];
        // Index of the incoming tppType among the type codes; stays -1 when tppType is null or not
        // listed, which later clears the combo's selection.
        int _pos = -1;
        Vector vector = new Vector();
        for (int _i = 0; _i < _rs.recordCount(); _i++) {
            vector.add(new CodeValue(_rs.getRecord(_i).getField("CODE")
                    .getString(), _rs.getRecord(_i).getField("DESCRIPTION")
                    .getString()));
            // When a code repeats, the last match wins.
            if (tppType != null && _rs.getRecord(_i).getField("CODE").getString().equals(tppType)) {
                _pos = _i;
            }
        }
        comboTppType.setModel(new javax.swing.DefaultComboBoxModel<CodeValue>(vector));
        // The boolean record set at index 4 fills four lookups.
        DataSetHelper.loadFromRecordSet(dsPrmDef, ((RecordSet[]) records)[1]);
        DataSetHelper.loadFromRecordSet(dsPrcCtrl, ((RecordSet[]) records)[2]);
        DataSetHelper.loadFromRecordSet(dsPsWay, ((RecordSet[]) records)[3]);
        DataSetHelper.loadFromRecordSet(dsIncld, ((RecordSet[]) records)[4]);
        DataSetHelper.loadFromRecordSet(dsPrsvDisc, ((RecordSet[]) records)[4]);
        DataSetHelper.loadFromRecordSet(dsPsCb, ((RecordSet[]) records)[4]);
        DataSetHelper.loadFromRecordSet(dsSpecOfr, ((RecordSet[]) records)[4]);
        // Each boolean lookup gets one extra row with a null CODE and an empty description, so its
        // combo offers a blank choice that clears the column.
        for (StorageDataSet temp : new StorageDataSet[] { dsIncld, dsPrsvDisc,
                dsPsCb, dsSpecOfr }) {
            temp.insertRow(true);
            temp.setAssignedNull("CODE");
            temp.setString("DESCRIPTION", "");
            temp.post();
        }
        // The single dsFormula row must exist before the radio selection below, whose listener
        // writes PROD_CLS_QTY into it, and before refreshParamTable copies parameter values in.
        dsFormula.insertRow(false);

        // Rows are fixed by the type; the user may only edit values, and only when not read-only.
        dsParam.setEnableInsert(false);
        dsParam.setEnableUpdate(!readOnly);
        dsParam.setEnableDelete(false);

        comboTppType.setEnabled(!readOnly);

        // Default group mode; refreshParamTable may switch it from the PROD_CLS_QTY parameter.
        radioByProdCls.setSelected(true);

        // The new DefaultComboBoxModel already selects its first item, so for _pos 0 no item event
        // fires and only the explicit refresh below rebuilds the rows. With _pos -1 the selection
        // is cleared and the listener sets tppType to an empty string. For other positions the
        // listener rebuilds too, so the rebuild may run more than once.
        comboTppType.setSelectedIndex(_pos);

        refreshParamTable();
    }

    /**
     * updateActionStates
     */
    private void updateActionStates() {
        // Delete and clear are enabled only when the product table has rows; the new-line action
        // is not touched.
        deleteLineAction.setEnabled(dsProdDetail.rowCount() > 0);
        clearLinesAction.setEnabled(dsProdDetail.rowCount() > 0);
    }

    /**
     * 根据类型来将参数填入对应CombBox
     */
    private void refreshParamTable() {
        // Parses paramString again on every call, so values come from the string passed to
        // compose, not from edits made before a type change. For example 'PU_QTY=3|PS_WAY=R' maps
        // PU_QTY to 3 and PS_WAY to R; empty segments are skipped.
        paramMap.clear();
        // The pipe is escaped because split takes a regular expression.
        String[] pStrs = paramString.split("\\|");
        for (int i = 0; i < pStrs.length; i++) {
            String[] evals = pStrs[i].split("=");
            if (evals.length > 0 && evals[0].length() > 0) {
                paramMap.put(evals[0], evals[1]);
            }
        }
        // Editing is opened up so the rows can be rebuilt in code, then restricted again at the
        // end.
        dsParam.setEnableInsert(true);
        dsParam.setEnableUpdate(true);
        dsParam.setEnableDelete(true);
        dsParam.deleteAllRows();
        String[] myPP = null;
        // PP_MAP pairs a type code with its parameter IDs; if several entries match, the last one
        // is used, and with no match dsParam stays empty and every simple-tab control is disabled.
        for (Object[] ppGroup : RetailPromotionPolicyType.PP_MAP) {
            if (ppGroup[0].equals(tppType))
                myPP = (String[]) ppGroup[1];
        }
        if (myPP != null) {
            for (String parmId : myPP) {
                // Setting PARM_VAL fires the PARM_VAL change listener, which copies the value into
                // the dsFormula column of the same name; this is how the simple tab gets its
                // values.
                dsParam.insertRow(false);
                dsParam.setString("PARM_ID", parmId);
                dsParam.setString("PARM_VAL", paramMap.get(parmId));
                dsParam.post();
            }
        }

        // Group-mode buttons start disabled and are enabled below only if the type has a
        // PROD_CLS_QTY parameter.
        radioByProdCls.setEnabled(false);
        radioByScope.setEnabled(false);
        radioNone.setEnabled(false);
        // Lookup row keyed on PARM_ID, reused for every control in the loop below.
        DataRow lookupRow = new DataRow(dsParam, "PARM_ID");

        // For each simple-tab control, its column is valid when dsParam has a row whose PARM_ID
        // equals the column name; invalid columns are nulled in dsFormula so values from the
        // previous type do not linger, and the control is made read-only or disabled.
        for (ColumnAware aware : new ColumnAware[] { fieldProdCode,
                buttonProdCodeFind, fieldProdCodeDesc, fieldExProdCode,
                buttonExProdCodeFind, fieldExProdCodeDesc, fieldBfCode,
                buttonBfCodeFind, fieldExBfCode, buttonExBfCodeFind,
                fieldPuQty, fieldPuVal, comboPsIncld, fieldDrLm, comboSpecOfr,
                comboBfSpecOfr, fieldAdtVal, fieldAdtDiscRate, fieldDiscRate,
                comboPrsvDisc, fieldBdPrc, fieldPsQty, fieldPsVal, comboPsCb,
                comboPsWay, fieldPsCode, buttonPsCodeFind, fieldPsCodeDesc,
                fieldPsPrc, comboPsPrcCtrl }) {
            // Combos bind to display columns, so PS_WAY_DESC becomes PS_WAY before the lookup;
            // find buttons report the same column as their field.
            String _columnName = aware.getColumnName();
            //some columns with "_DESC" is only used for display
            if (_columnName.equals("PS_INCLD_DESC")
                    || _columnName.equals("PRSV_DISC_DESC")
                    || _columnName.equals("PS_CB_DESC")
                    || _columnName.equals("SPEC_OFR_DESC")
                    || _columnName.equals("BF_SPEC_OFR_DESC")
                    || _columnName.equals("PS_PRC_CTRL_DESC")
                    || _columnName.equals("PS_WAY_DESC")) {
                _columnName = _columnName
                        .substring(0, _columnName.length()
                                - "_DESC".length());
            }
            lookupRow.setString("PARM_ID", _columnName);
            // Uses the same locate option as every other PARM_ID lookup in this class.
            boolean valid = (dsParam.locate(lookupRow,
                    32));
            if (!valid) {
                dsFormula.setAssignedNull(_columnName);
            }
            // Text fields become non-editable rather than disabled; combos and buttons are
            // disabled.
            if (aware instanceof javax.swing.text.JTextComponent)
                ((javax.swing.text.JTextComponent) aware).setEditable(valid);
            else if (aware instanceof javax.swing.JComponent)
                ((javax.swing.JComponent) aware).setEnabled(valid);
        }

        // The group mode follows PROD_CLS_QTY: 0 selects none, 1 selects product class, anything
        // higher selects scope. A non-numeric value is rewritten to '1' in dsParam; a negative one
        // counts as 0 without changing the stored value. For example '3' selects scope, and 'x'
        // becomes '1' with product class.
        lookupRow.setString("PARM_ID", "PROD_CLS_QTY");
        if (dsParam
                .locate(lookupRow, 32)) {
            int _qty = 1;
            try {
                _qty = Integer.parseInt(dsParam.getString("PARM_VAL"));
            } catch (Exception ex) {
                dsParam.setString("PARM_VAL", "1");
            }
            _qty = Math.max(_qty, 0);
            if (_qty == 0)
                radioNone.setSelected(true);
            else if (_qty == 1)
                radioByProdCls.setSelected(true);
            else
                radioByScope.setSelected(true);
            radioByProdCls.setEnabled(true);
            radioByScope.setEnabled(true);
            radioNone.setEnabled(true);
        }
        // The product table can be edited exactly when the single-line PROD_CODE field can.
        tableProd.setEditable(fieldProdCode.isEditable());

        dsParam.setEnableInsert(false);
        dsParam.setEnableUpdate(!readOnly);
        dsParam.setEnableDelete(false);
        // Leaves the advanced grid on its first parameter.
        dsParam.first();
    }

    /**
     * 编译参数字符串
     */
    private void buildParamString() {
        // Reads the code from the combo's current item; ConfirmAction is the only caller.
        tppType = ((CodeValue) comboTppType.getSelectedItem()).code
                .toString();
        paramString = "";
        // Rows with an empty value are left out. Rows A=1, B empty, C=2 give 'A=1|C=2'. The
        // separator is added whenever the row is not the last row, so an empty last row leaves a
        // trailing '|', which the split in refreshParamTable drops.
        for (int _i = 0; _i < dsParam.rowCount(); _i++) {
            // goToRow moves the dsParam cursor, so the loop ends with it on the last row.
            dsParam.goToRow(_i);
            if (dsParam.getString("PARM_VAL").length() > 0) {
                paramString = paramString + dsParam.getString("PARM_ID") + "="
                        + dsParam.getString("PARM_VAL");
                if (_i < dsParam.rowCount() - 1)
                    paramString += "|";
            }
        }
    }

    /**
     * @return String
     *         收集数据通
     */
    private String collectProdCodes() {
        // Joins the non-empty PROD_CODE values of all table rows with '+'; rows 'A', empty, 'B'
        // give 'A+B'. The walk moves the table cursor to the end, and the flag keeps the
        // data-change listener quiet meanwhile.
        collectingProdCodes = true;
        try {
            dsProdDetail.first();
            String prodCode = "";
            while (dsProdDetail.inBounds()) {
                String _s = dsProdDetail.getString("PROD_CODE");
                if (_s.length() > 0) {
                    if (prodCode.length() > 0)
                        prodCode += "+";
                    prodCode += _s;
                }
                dsProdDetail.next();
            }
            return prodCode;
        } finally {
            collectingProdCodes = false;
        }
    }

    /**
     * @param prodCode
     *            String
     *            导入数据
     */
    private void loadProdCodes(String prodCode) {
        // Replaces the table rows with the '+'-separated parts of prodCode: 'A+B' makes two rows,
        // an empty string makes none.
        loadingProdCodes = true;
        try {
            // Emptied first, so loading the same string again does not duplicate rows.
            dsProdDetail.empty();
            if (prodCode.length() > 0) {
                for (String _s : prodCode.split("\\+")) {
                    dsProdDetail.insertRow(false);
                    dsProdDetail.setString("PROD_CODE", _s);
                    dsProdDetail.post();
                }
            }
        } finally {
            loadingProdCodes = false;
        }
    }

    private Action confirmAction = new ConfirmAction();

    /**
     * Commits the current tab, checks that the group count matches the product codes, builds the
     * result and closes.
     */
    private class ConfirmAction extends AbstractAction {
        ConfirmAction() {
            super(DataModel.getDefault().getCaption("CONFIRM"), null);
        }

        public void actionPerformed(java.awt.event.ActionEvent e) {
            // The visible tab is posted first so its pending edit is copied into the other dataset
            // before that one is posted. On the simple tab in scope mode the table rows are first
            // joined into PROD_CODE, so lines typed into the table are included.
            if (tabbedPane.getSelectedComponent() == panelSimple) {
                if (panelScope.isVisible())
                    dsFormula.setString("PROD_CODE", collectProdCodes());
                dsFormula.post();
                dsParam.post();
            } else {
                dsParam.post();
                dsFormula.post();
            }
            //validation
            DataRow lookupRow = new DataRow(dsParam, "PARM_ID");
            lookupRow.setString("PARM_ID", "PROD_CLS_QTY");
            // A missing PROD_CLS_QTY parameter counts as 0.
            int prodClsQty = 0;
            if (dsParam.locate(lookupRow, 32))
                prodClsQty = new Integer(dsParam
                        .getString("PARM_VAL"));
            // Counts '+'-separated product codes. With 'A+B+C' and PROD_CLS_QTY 2 the error is
            // shown and the dialog stays open; with 3 it passes. A single code is never checked,
            // since the count must exceed one.
            int prodCodeCount = 0;
            lookupRow.setString("PARM_ID", "PROD_CODE");
            if (dsParam.locate(lookupRow, 32))
                prodCodeCount = dsParam.getString(
                        "PARM_VAL").split(
                        "\\+").length;
            if (prodCodeCount > 1 && prodClsQty != prodCodeCount) {
                JOptionPane
                        .showMessageDialog(
                                RetailPromotionPolicyComposeDialog.this,
                                bundle
                                        .getString("MSG_ERROR_IN_TPP_GROUP_DEFINITION"),
                                getTitle(), 0);
                return;
            }

            // Only reached after validation passes; builds the result, marks the confirmation and
            // lets compose return.
            buildParamString();
            confirmed = true;
            dispose();
        }
    }

    private Action cancelAction = new CancelAction();

    private class CancelAction extends AbstractAction {
        CancelAction() {
            super(DataModel.getDefault().getCaption("CANCEL"), null);
        }

        /**
         * Discards edits; compose then returns null.
         */
        public void actionPerformed(java.awt.event.ActionEvent e) {
            confirmed = false;
            dispose();
        }
    }

    private Action prodNewAction = new ProdNewAction();

    private class ProdNewAction extends AbstractAction {
        public ProdNewAction() {
            super(DataModel.getDefault().getCaption("NEW_LINE"), null);
            // Icons are skipped in a design-time environment; the image is loaded through
            // ProductScopeFormulaDialog's class loader.
            if (!java.beans.Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(ProductScopeFormulaDialog.class
                        .getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/addDetail.png")));
            }
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
        }

        /**
         * Ignored while the table is closed or records are still loading. Focus moves to the
         * toolbar before inserting; the cursor goes to the last row and insertRow(false) adds the
         * new line after it, at the bottom.
         */
        public void actionPerformed(java.awt.event.ActionEvent e) {
            if (!dsProdDetail.isOpen() || !wireWorker.isIdle())
                return;
            toolBar.requestFocusInWindow();
            if (!dsProdDetail.atLast())
                dsProdDetail.last();
            dsProdDetail.insertRow(false);
        }
    }

    private Action deleteLineAction = new ProdDeleteAction();

    private class ProdDeleteAction extends AbstractAction {
        public ProdDeleteAction() {
            super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
            if (!java.beans.Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(ProductScopeFormulaDialog.class
                        .getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
            }
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE_LINE"));
        }

        /**
         * Ignored while loading, when the table is closed, or when there is nothing to delete: no
         * rows and no new row being edited.
         */
        public void actionPerformed(java.awt.event.ActionEvent e) {
            if (!wireWorker.isIdle() || !dsProdDetail.isOpen()
                    || (dsProdDetail.isEmpty() && !dsProdDetail.isEditingNewRow()))
                return;
            // Table indices shift after each delete, so the selected rows are first turned into
            // internal row IDs and then deleted by ID. With rows 1 and 3 selected, deleting row 1
            // first would move the old row 3 to index 2.
            if (tableProd.getSelectedRowCount() > 1) {
                int[] selectedRows = tableProd.getSelectedRows();
                long[] internalRows = new long[selectedRows.length];
                for (int i = 0; i < selectedRows.length; i++) {
                    // goToRow moves the dataset cursor to each selected table row only to read its
                    // internal ID.
                    dsProdDetail.goToRow(selectedRows[i]);
                    internalRows[i] = dsProdDetail.getInternalRow();
                }
                for (long internalRow : internalRows) {
                    dsProdDetail.goToInternalRow(internalRow);
                    dsProdDetail.deleteRow();
                }
            } else {
                // With one row or none selected, the current row is deleted.
                dsProdDetail.deleteRow();
            }
        }
    }

    private Action clearLinesAction = new ProdClearAction();

    private class ProdClearAction extends AbstractAction {
        public ProdClearAction() {
            super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
            if (!java.beans.Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(ProductScopeFormulaDialog.class
                        .getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/clearDetail.png")));
            }
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
        }

        /**
         * Clears every row, including an unposted new row, but only once loading is finished.
         */
        public void actionPerformed(java.awt.event.ActionEvent e) {
            if (!wireWorker.isIdle())
                return;
            if (dsProdDetail.isOpen()
                    && (!dsProdDetail.isEmpty() || dsProdDetail
                            .isEditingNewRow())) {
                dsProdDetail.deleteAllRows();
            }
        }
    }

    /**
     * Starts the record-set load when the window first opens.
     */
    private class RetailPromotionPolicyComposeDialog_this_windowAdapter extends
            WindowAdapter {
        private RetailPromotionPolicyComposeDialog adaptee;

        RetailPromotionPolicyComposeDialog_this_windowAdapter(
                RetailPromotionPolicyComposeDialog adaptee) {
            this.adaptee = adaptee;
        }

        @Override
        public void windowOpened(WindowEvent e) {
            // The worker fetches the record sets and the hook applies them to the controls.
            wireWorker.setWorker(new WireWorker.Worker() {
                public Object work() throws Throwable {
                    return adaptee.loadRecordSets();
                }
            });
            wireWorker.setHook(new WireWorker.Hook() {
                public void hook(Object _records) {
                    adaptee.applyRecordSets(_records);
                }
            });
            wireWorker.start();

            // Sets the delete and clear actions from the table's current row count.
            adaptee.updateActionStates();
        }
    }

    private class AdvancedDataSetParmValColumnChangeListener extends
            ColumnChangeAdapter {
        /**
         * Copies a PARM_VAL edit into the dsFormula column named by the row's PARM_ID, before the
         * value is stored in dsParam.
         */
        public void validate(DataSet set, Column column, Variant value) {
            // Skipped when the change came from copying dsFormula into dsParam, so the copy does
            // not bounce back.
            if (updatingSet != null && updatingSet != set) {
                return;
            }
            // Marks dsParam as the source for the length of the copy; the finally block clears it
            // even when parsing fails.
            updatingSet = set;
            try {
                String _sc = set.getString("PARM_ID");
                // An empty value nulls the formula column; otherwise it is stored as a string or,
                // for a BigDecimal column, parsed, so '12.5' becomes 12.5. Columns of other data
                // types are not copied. The lookup expects PARM_ID to name a dsFormula column.
                if (value.getString().length() == 0) {
                    dsFormula.setAssignedNull(_sc);
                } else {
                    switch (dsFormula.getColumn(_sc).getDataType()) {
                    case com.borland.dx.dataset.Variant.STRING:
                        dsFormula.setString(_sc, value.getString());
                        break;
                    case com.borland.dx.dataset.Variant.BIGDECIMAL:
                        dsFormula.setBigDecimal(_sc, new BigDecimal(value
                                .getString()));
                        break;
                    }
                }
            } finally {
                updatingSet = null;
            }
        }
    }

    private class DataSetTppTypeItemListener implements ItemListener {
        /**
         * Runs for both the deselect and the select event of a change; both read the combo's
         * current item, so the rebuild repeats with the same type. With no selection the type
         * becomes an empty string.
         */
        public void itemStateChanged(ItemEvent e) {
            if (comboTppType.getSelectedItem() != null)
                tppType = ((CodeValue) comboTppType.getSelectedItem()).code
                        .toString();
            else
                tppType = "";
            refreshParamTable();
        }
    }

    private class GroupByNoneRadioItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            // Only the SELECTED event acts; the event for the button being deselected is ignored.
            if (e.getStateChange() == ItemEvent.SELECTED) {
                // Writing PROD_CLS_QTY goes through the dsFormula listener, which copies it into
                // dsParam when the type has that parameter.
                dsFormula.setBigDecimal("PROD_CLS_QTY", BigDecimal.ZERO);
                lblProdCode.setVisible(true);
                panelProdCode.setVisible(true);
                panelScope.setVisible(false);
            }
        }
    }

    private class GroupByProdClsRadioItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                // One product group; uses the same single-line field as none mode.
                dsFormula.setBigDecimal("PROD_CLS_QTY", BigDecimal.ONE);
                lblProdCode.setVisible(true);
                panelProdCode.setVisible(true);
                panelScope.setVisible(false);
            }
        }
    }

    private class GroupByScopeRadioItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                // With more than one code, for example 'A+B', PROD_CLS_QTY becomes 2; with one
                // code the count is left as it was.
                String[] pcs = dsFormula.getString("PROD_CODE").split("\\+");
                if (pcs.length > 1)
                    dsFormula.setBigDecimal("PROD_CLS_QTY", new BigDecimal(pcs.length));
                // Swaps the single-line field for the table.
                lblProdCode.setVisible(false);
                panelProdCode.setVisible(false);
                panelScope.setVisible(true);
            }
        }
    }

    private class ProdDataSetProdCodeColumnCustomEditListener implements
            ColumnCustomEditListener {
        /**
         * Opens the product scope dialog with the row's current PROD_CODE; on confirmation the
         * holder's string becomes the new value, otherwise null is returned.
         */
        public Variant customEdit(DataSet set, Column column) {
            VariantHolder holder = new VariantHolder();
            if (ProductScopeFormulaDialog.compose(
                    RetailPromotionPolicyComposeDialog.this, set
                            .getString("PROD_CODE"), holder)) {
                Variant variant = new Variant(Variant.STRING);
                variant.setString((String) holder.value);
                return variant;
            } else {
                return null;
            }
        }
    }

    private class PlainDataSetBfCodeColumnCustomEditListener implements
            ColumnCustomEditListener {
        /**
         * Same scope-dialog editor, applied to BF_CODE.
         */
        public Variant customEdit(DataSet set, Column column) {
            VariantHolder holder = new VariantHolder();
            if (ProductScopeFormulaDialog.compose(
                    RetailPromotionPolicyComposeDialog.this, set
                            .getString("BF_CODE"), holder)) {
                Variant variant = new Variant(Variant.STRING);
                variant.setString((String) holder.value);
                return variant;
            } else {
                return null;
            }
        }
    }

    private class PlainDataSetColumnChangeListener extends ColumnChangeAdapter {
        /**
         * Runs before a dsFormula value is stored.
         */
        public void validate(DataSet set, Column column, Variant value) {
            // A PROD_CODE change reloads the table before the echo guard, so the reload also
            // happens when the change was copied in from dsParam.
            if (column.getColumnName().equalsIgnoreCase("PROD_CODE"))
                loadProdCodes(value.getString());

            // Returns when dsParam started this change.
            if (updatingSet != null && updatingSet != set) {
                return;
            }
            updatingSet = set;
            try {
                String _sc = column.getColumnName();
                // Copies the new value into the dsParam row with the same PARM_ID, if the current
                // type has one; a null value nulls PARM_VAL.
                DataRow lookupRow = new DataRow(dsParam, "PARM_ID");
                lookupRow.setString("PARM_ID", _sc);
                if (dsParam.locate(
                        lookupRow, 32)) {
                    if (value.isNull())
                        dsParam.setAssignedNull("PARM_VAL");
                    else
                        dsParam.setString("PARM_VAL", value
                                .toString());
                }
                if (column.getColumnName().equals("PROD_CODE")) {
                    // Derives the group count from PROD_CODE: 'A+B+C' gives 3; a single code gives
                    // 1, or 0 in none mode. PROD_CLS_QTY is rewritten only when it is null or
                    // differs, and more than one code forces scope mode.
                    String[] pcs = value.getString().split("\\+");
                    int cnt = pcs.length > 1 ? pcs.length : (radioNone
                            .isSelected() ? 0 : 1);
                    if (set.isNull("PROD_CLS_QTY")
                            || cnt != set.getBigDecimal("PROD_CLS_QTY")
                                    .intValue()) {
                        // This nested write passes the guard, because updatingSet is this same
                        // dataset, and so copies the new count into dsParam.
                        set.setBigDecimal("PROD_CLS_QTY", new BigDecimal(cnt));
                    }
                    if (cnt > 1 && !radioByScope.isSelected()) {
                        // Selecting scope fires its radio listener, which hides the single-line
                        // field and shows the table.
                        radioByScope.setSelected(true);
                    }
                }
            } finally {
                updatingSet = null;
            }
        }

        /**
         * Runs after a value is stored and keeps paired fields exclusive: a non-null PU_QTY nulls
         * PU_VAL and the reverse, and PS_QTY and PS_SUM work the same way. Entering PU_QTY 5
         * clears any PU_VAL.
         */
        public void changed(DataSet set, Column column, Variant value) {
            if (column.getColumnName().equals(
                    "PU_QTY")
                    && !value.isNull()) {
                set
                        .setAssignedNull("PU_VAL");
            } else if (column.getColumnName().equals(
                    "PU_VAL")
                    && !value.isNull()) {
                set
                        .setAssignedNull("PU_QTY");
            } else if (column.getColumnName().equals(
                    "PS_QTY")
                    && !value.isNull()) {
                set
                        .setAssignedNull("PS_SUM");
            } else if (column.getColumnName().equals(
                    "PS_SUM")
                    && !value.isNull()) {
                set
                        .setAssignedNull("PS_QTY");
            } else if (column.getColumnName().equals(
                    "PS_WAY")) {
                // PS_WAY depends on PS_VAL and PS_QTY: a zero PS_VAL clears it; otherwise a
                // non-zero PS_QTY or an empty PS_WAY sets it to 'R'. With PS_VAL 10 and PS_QTY 2,
                // any choice becomes 'R'.
                if (set.getBigDecimal("PS_VAL").compareTo(
                        BigDecimal.ZERO) == 0) {
                    set.setAssignedNull("PS_WAY");
                } else if (set
                        .getBigDecimal("PS_QTY").compareTo(
                                BigDecimal.ZERO) != 0
                        || set.isNull("PS_WAY")) {
                    set.setString("PS_WAY", "R");
                }
            }
        }
    }

    private class PlainDataSetExBfCodeColumnCustomEditListener implements
            ColumnCustomEditListener {
        /**
         * Same scope-dialog editor, applied to EX_BF_CODE.
         */
        public Variant customEdit(DataSet set, Column column) {
            VariantHolder holder = new VariantHolder();
            if (ProductScopeFormulaDialog.compose(
                    RetailPromotionPolicyComposeDialog.this, set
                            .getString("EX_BF_CODE"), holder)) {
                Variant variant = new Variant(Variant.STRING);
                variant.setString((String) holder.value);
                return variant;
            } else {
                return null;
            }
        }
    }

    private class PlainDataSetExProdCodeColumnCustomEditListener implements
            ColumnCustomEditListener {
        /**
         * Same scope-dialog editor, applied to EX_PROD_CODE.
         */
        public Variant customEdit(DataSet set, Column column) {
            VariantHolder holder = new VariantHolder();
            if (ProductScopeFormulaDialog.compose(
                    RetailPromotionPolicyComposeDialog.this, set
                            .getString("EX_PROD_CODE"), holder)) {
                Variant variant = new Variant(Variant.STRING);
                variant.setString((String) holder.value);
                return variant;
            } else {
                return null;
            }
        }
    }

    private class PlainDataSetProdCodeColumnCustomEditListener implements
            ColumnCustomEditListener {
        /**
         * Editor for the single-line PROD_CODE field; the returned string then passes through the
         * dsFormula listener, which reloads the product table.
         */
        public Variant customEdit(DataSet set, Column column) {
            VariantHolder holder = new VariantHolder();
            if (ProductScopeFormulaDialog.compose(
                    RetailPromotionPolicyComposeDialog.this, set
                            .getString("PROD_CODE"), holder)) {
                Variant variant = new Variant(Variant.STRING);
                variant.setString((String) holder.value);
                return variant;
            } else {
                return null;
            }
        }
    }

    private class PlainDataSetPsCodeColumnCustomEditListener implements
            ColumnCustomEditListener {
        /**
         * Same scope-dialog editor, applied to PS_CODE.
         */
        public Variant customEdit(DataSet set, Column column) {
            VariantHolder holder = new VariantHolder();
            if (ProductScopeFormulaDialog.compose(
                    RetailPromotionPolicyComposeDialog.this, set
                            .getString("PS_CODE"), holder)) {
                Variant variant = new Variant(Variant.STRING);
                variant.setString((String) holder.value);
                return variant;
            } else {
                return null;
            }
        }
    }

}
