package com.jalratro.crosslink.logistics.receiving.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.BoxInputPanel;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.logistics.box.client.ReceiveBoxUpFrame;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JToolBar;

/**
 * Master-detail frame for goods receipt notes; its actions hand the current master row to
 * runAction or to other frames.
 */
public class GoodsReceiptNoteFrame extends MasterDetailFrame {

    /**
     * Abolish GRN (Cancel GRN)
     */
    private class AbolishAction extends AbstractAction {
        AbolishAction() {
            super(DataModel.getDefault().getCaption("ABOLISH"),
                    null); //$NON-NLS-1$
        }

        public void actionPerformed(ActionEvent e) {
            // Only a result of 0 from the dialog goes on to abolish; any other result returns
            // without running the action.
            if (JOptionPane.showConfirmDialog(GoodsReceiptNoteFrame.this,
                    MessageFormat.format(DataModel.getDefault().getSentence(
                            "MSG_ABOLISH_OBJECT_PROMPT"),
                            DataModel.getDefault().getCaption("GRN")),
                    getTitle(), 0, 3) != 0) {
                return;
            }

            // The action object itself is passed, so runAction receives the same instance that is
            // bound to the menu or button.
            runAction(abolishAction);
        }
    }

    /**
     * Confirm GRN
     */
    private class ConfirmAction extends AbstractAction {
        ConfirmAction() {
            super(DataModel.getDefault().getCaption("CONFIRM"),
                    null); //$NON-NLS-1$
        }

        public void actionPerformed(ActionEvent e) {
            runAction(confirmAction);
        }
    }

    /**
     * Opens a receive box-up frame for the note's number.
     */
    private class DeliverScanAction extends AbstractAction {
        DeliverScanAction() {
            super(resourceBundle.getString("RECEIVE_SCAN"), null);
        }

        public void actionPerformed(ActionEvent e) {
            // Each click opens a new frame in the work area for the current master row.
            ReceiveBoxUpFrame rbuf = new ReceiveBoxUpFrame();
            Workbench.workArea.add(rbuf);
            // Builds a "KEY=VALUE;KEY=VALUE" parameter string, e.g. GRN_NUM "G001" gives
            // "DOC_TYPE=GRN;DOC_NUM=G001". A null GRN_NUM is written as the text "null" by string
            // concatenation.
            rbuf.open("DOC_TYPE=" + "GRN".concat(";") //$NON-NLS-1$ //$NON-NLS-2$
                    .concat("DOC_NUM=" + masterDataSet.getString("GRN_NUM"))); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * Opens a receiving report frame for the note's unit, number and progress.
     */
    private class ReceiveRcrAction extends AbstractAction {
        ReceiveRcrAction() {
            super(resourceBundle.getString("RECEIVE_REPORT"), null);
        }

        public void actionPerformed(ActionEvent e) {
            // Each click opens a new report frame for the current master row.
            ReceivingReportFrame rrf = new ReceivingReportFrame();
            Workbench.workArea.add(rrf);
            // Builds "DOC_TYPE=GRN;UNIT_ID=...;DOC_NUM=...;PROGRESS=...", e.g. unit 12, number
            // "G001", progress "A" gives "DOC_TYPE=GRN;UNIT_ID=12;DOC_NUM=G001;PROGRESS=A". The
            // current master row must have UNIT_ID and PROGRESS set: toString on a null UNIT_ID
            // and concat with a null PROGRESS both throw NullPointerException.
            rrf.register("DOC_TYPE=".concat("GRN").concat(";") //$NON-NLS-1$ //$NON-NLS-2$
                    .concat("UNIT_ID=" +
                            masterDataSet.getBigDecimal("UNIT_ID").toString()) //$NON-NLS-1$ //$NON-NLS-2$
                    .concat(";") //$NON-NLS-1$
                    .concat("DOC_NUM=" +
                            masterDataSet.getString("GRN_NUM")).concat(";") //$NON-NLS-1$ //$NON-NLS-2$
                    .concat("PROGRESS=").concat(
                            masterDataSet.getString("PROGRESS"))); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * Redo GRN
     */
    private class RedoAction extends AbstractAction {
        RedoAction() {
            super(DataModel.getDefault().getCaption("REDO"), null); //$NON-NLS-1$
        }

        public void actionPerformed(ActionEvent e) {
            runAction(redoAction);
        }
    }

    /**
     * Resume GRN
     */
    private class ResumeAction extends AbstractAction {
        ResumeAction() {
            super(DataModel.getDefault().getCaption("RESUME"),
                    null); //$NON-NLS-1$
        }

        public void actionPerformed(ActionEvent e) {
            runAction(resumeAction);
        }
    }

    /**
     * Reverses the take-over step without asking first.
     */
    private class ReverseAcceptAction extends AbstractAction {
        ReverseAcceptAction() {
            // The caption is the REVERSE_ACTION pattern with the TAKE_OVER caption filled in as
            // its first argument.
            super(MessageFormat.format(DataModel.getDefault().getCaption(
                    "REVERSE_ACTION"), DataModel.getDefault()
                    .getCaption("TAKE_OVER")), null); //$NON-NLS-1$
        }

        public void actionPerformed(ActionEvent e) {
            runAction(reverseAcceptAction);
        }
    }

    /**
     * Stops take-over after the user confirms.
     */
    private class StopAcceptAction extends AbstractAction {
        StopAcceptAction() {
            // The caption is the STOP_ACTION pattern with the TAKE_OVER caption filled in as its
            // first argument.
            super(MessageFormat.format(DataModel.getDefault().getCaption(
                    "STOP_ACTION"), DataModel.getDefault()
                    .getCaption("TAKE_OVER")), null); //$NON-NLS-1$
        }

        public void actionPerformed(ActionEvent e) {
            // Stopping take-over runs only when the dialog returns 0; any other answer does
            // nothing.
            if (JOptionPane.showConfirmDialog(GoodsReceiptNoteFrame.this,
                    resourceBundle.getString("MSG_GRN_STOP_TAKE_OVER"), //$NON-NLS-1$
                    title, 0, 3) == 0) {
                runAction(stopAcceptAction);
            }
        }
    }

    /**
     * Suspend GRN
     */
    private class SuspendAction extends AbstractAction {
        SuspendAction() {
            super(DataModel.getDefault().getCaption("SUSPEND"),
                    null); //$NON-NLS-1$
        }

        public void actionPerformed(ActionEvent e) {
            runAction(suspendAction);
        }
    }

    private JdbLabel jdbLabel1;
    private JLabel jLabel1;
    private JdbTextField jdbTextField1;
    private JdbTextField jdbTextField2;
    private JdbTextField jdbTextField3;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JdbTextField jdbTextField4;
    private JdbTextField jdbTextField5;
    private JdbTextField jdbTextField6;
    private JdbTextField jdbTextField7;
    private JdbTextField jdbTextField8;
    private JdbTextField jdbTextField9;
    private JdbTextField jdbTextField10;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel6;
    private JLabel jLabel7;
    private JLabel jLabel8;
    private JLabel jLabel9;
    private JLabel jLabel10;
    private JLabel jLabel11;
    private JdbLabel jdbLabel2;
    private JLabel jLabel12;
    private JLabel jLabel13;
    private JdbLabel jdbLabel3;
    private JLabel jLabel14;
    private JdbLabel jdbLabel4;
    private JLabel jLabel15;
    private JdbLabel jdbLabel5;
    private JLabel jLabel16;
    private JdbLabel jdbLabel6;
    private TdDataSet tdDataSet1;
    private JdbTextArea jdbTextArea1;
    private JPanel jPanel1;
    private JdbTextField jdbTextField11;
    private JdbTextField jdbTextField12;
    private JdbTextField jdbTextField13;
    private JdbTextField jdbTextField14;
    private JdbTextField jdbTextField15;
    private JdbTextField jdbTextField16;
    private JdbTextField jdbTextField17;
    private JdbTextField jdbTextField18;
    private JdbTextField jdbTextField19;
    private JdbTextField jdbTextField20;
    private JdbTextField jdbTextField21;
    private JLabel jLabel17;
    private JLabel jLabel18;
    private JLabel jLabel19;
    private JLabel jLabel20;
    private JLabel jLabel21;
    private JLabel jLabel22;
    private JLabel jLabel23;
    private JLabel jLabel24;
    private JLabel jLabel25;
    private JLabel jLabel26;
    private JdbTextField jdbTextField22;
    private JdbTextField jdbTextField23;
    private JdbTextField jdbTextField24;
    private JdbButton jdbButton1;
    private JdbTextField jdbTextField25;
    private JButton jButton1;
    private JLabel jLabel27;
    private JLabel jLabel28;
    private JLabel jLabel29;
    private JLabel jLabel30;
    private JPanel jPanel2;
    private JLabel jLabel31;
    private JLabel jLabel32;
    private JdbTextField jdbTextField26;
    private JdbButton jdbButton2;
    private JdbTextField jdbTextField27;
    private JPanel jPanel3;
    private JLabel jLabel33;
    private JPanel jPanel4;
    private JPanel jPanel5;
    private JPanel jPanel6;
    private JdbTextField jdbTextField28;
    private JLabel jLabel34;
    private JdbTextField jdbTextField29;
    private JdbComboBox jdbComboBox1;
    private JLabel jLabel35;
    private JLabel jLabel36;
    private JdbTextField jdbTextField30;
    private JdbTextField jdbTextField31;
    private JLabel jLabel37;
    private JLabel jLabel38;
    private JdbTextField jdbTextField32;
    private JdbButton jdbButton3;
    private JPanel jPanel7;
    private JLabel jLabel39;
    private JdbTextField jdbTextField33;
    private JdbComboBox jdbComboBox2;
    private JLabel jLabel40;
    private JdbComboBox jdbComboBox3;
    private JLabel jLabel41;
    private JLabel jLabel42;
    private JdbDatePicker jdbDatePicker1;
    private JLabel jLabel43;
    private JButton jButton2;
    private JPanel jPanel8;
    private JdbTable jdbTable1;
    private TableScrollPane tableScrollPane1;
    private JLabel jLabel44;
    private JLabel jLabel45;
    private JLabel jLabel46;
    private JdbTextField jdbTextField34;
    private JLabel jLabel47;
    private JdbTextField jdbTextField35;
    private JdbTextField jdbTextField36;
    private JLabel jLabel48;
    private JdbButton jdbButton4;
    private JPanel jPanel9;
    private JLabel jLabel49;
    private JdbTextField jdbTextField37;
    private JdbLabel jdbLabel7;
    private JLabel jLabel50;
    private JPanel jPanel10;
    private JPanel jPanel11;
    private JPanel jPanel12;
    private JButton jButton3;
    private JButton jButton4;
    private JToolBar jToolBar1;
    private JPanel jPanel13;
    private JLabel jLabel51;
    private JLabel jLabel52;
    private JPanel jPanel14;
    private JPanel jPanel15;
    private JPanel jPanel16;
    private JdbTable jdbTable2;
    private TableScrollPane tableScrollPane2;
    private JButton jButton5;
    private JButton jButton6;
    private JButton jButton7;
    private JButton jButton8;
    private JToolBar jToolBar2;
    private JPanel jPanel17;
    private JCheckBox jCheckBox1;
    private JCheckBox jCheckBox2;
    private JdbComboBox jdbComboBox4;
    private JLabel jLabel53;
    private JdbComboBox jdbComboBox5;
    private JdbComboBox jdbComboBox6;
    private JdbComboBox jdbComboBox7;
    private JdbComboBox jdbComboBox8;
    private JdbTextField jdbTextField38;
    private JLabel jLabel54;
    private JLabel jLabel55;
    private JLabel jLabel56;
    private JLabel jLabel57;
    private JLabel jLabel58;
    private JdbButton jdbButton5;
    private JdbTextField jdbTextField39;
    private JPanel jPanel18;
    private JLabel jLabel59;
    private JdbTextField jdbTextField40;
    private JdbComboBox jdbComboBox9;
    private JdbTextField jdbTextField41;
    private JdbTextField jdbTextField42;
    private JLabel jLabel60;
    private JLabel jLabel61;
    private JLabel jLabel62;
    private JdbTextField jdbTextField43;
    private JLabel jLabel63;
    private JdbButton jdbButton6;
    private JdbTextField jdbTextField44;
    private JPanel jPanel19;
    private JLabel jLabel64;
    private JdbTextField jdbTextField45;
    private JLabel jLabel65;
    private JdbButton jdbButton7;
    private JdbTextField jdbTextField46;
    private JPanel jPanel20;
    private JLabel jLabel66;
    private JLabel jLabel67;
    private JMenuItem jMenuItem1;
    private JMenuItem jMenuItem2;
    private JMenuItem jMenuItem3;
    private JMenuItem jMenuItem4;
    private JMenuItem jMenuItem5;
    private JMenuItem jMenuItem6;
    private JMenuItem jMenuItem7;
    private JMenuItem jMenuItem8;
    private JMenuItem jMenuItem9;
    private JMenuItem jMenuItem10;
    private JMenuItem jMenuItem11;
    private JMenuItem jMenuItem12;
    private JMenuItem jMenuItem13;
    private JMenuItem jMenuItem14;
    private JMenuItem jMenuItem15;
    private JMenuItem jMenuItem16;
    private JMenuItem jMenuItem17;
    private JMenuItem jMenuItem18;
    private JLabel jLabel68;
    private JLabel jLabel69;
    private JPanel jPanel21;
    private JPanel jPanel22;
    private JdbTable jdbTable3;
    private TableScrollPane tableScrollPane3;
    private JButton jButton9;
    private JButton jButton10;
    private JToolBar jToolBar3;
    private JPanel jPanel23;
    private JMenuItem jMenuItem19;
    private JMenuItem jMenuItem20;
    private JLabel jLabel70;
    private JLabel jLabel71;
    private JdbLabel jdbLabel8;
    private JPanel jPanel24;
    private JdbLabel jdbLabel9;
    private JdbLabel jdbLabel10;
    private JLabel jLabel72;
    private JPanel jPanel25;
    private JPanel jPanel26;
    private JdbLabel jdbLabel11;
    private JLabel jLabel73;
    private ProductInputPanel productInputPanel;
    private ProductBxiInputPanel productBxiInputPanel;
    private BoxInputPanel boxInputPanel;
    private PssInfoPanel pssInfoPanel;
    private JPanel jPanel27;
    private JPanel jPanel28;
    private JPanel jPanel29;
    private JCheckBox jCheckBox3;
    private JCheckBox jCheckBox4;
    private JCheckBox jCheckBox5;
    private JPanel jPanel30;
    private JdbLabel jdbLabel12;
    private JLabel jLabel74;
    private JdbLabel jdbLabel13;
    private JLabel jLabel75;
    private JPanel jPanel31;
    private JPanel jPanel32;
    private JPanel jPanel33;
    private JPanel jPanel34;
    private JLabel jLabel76;
    private JPanel jPanel35;
    private JdbTextField jdbTextField47;
    private JdbButton jdbButton8;
    private JLabel jLabel77;
    private JdbTextField jdbTextField48;
    private JButton jButton11;
    private JButton jButton12;
    private StorageDataSet storageDataSet1;
    private StorageDataSet storageDataSet2;
    private StorageDataSet storageDataSet3;
    private StorageDataSet storageDataSet4;
    private StorageDataSet storageDataSet5;
    private StorageDataSet storageDataSet6;
    private StorageDataSet storageDataSet7;
    private StorageDataSet storageDataSet8;
    private StorageDataSet storageDataSet9;
    private StorageDataSet storageDataSet10;
    private StorageDataSet storageDataSet11;
    private StorageDataSet storageDataSet12;
    private StorageDataSet storageDataSet13;
    private RecordSet recordSet1;
    private JLabel jLabel78;
    private JPanel jPanel36;
    private JdbTextField jdbTextField49;
    private JdbButton jdbButton9;
    private JLabel jLabel79;
    private JdbTextField jdbTextField50;
    private StorageDataSet storageDataSet14;
    private StorageDataSet storageDataSet15;
    private TdDataSet tdDataSet2;

    private Record grnRecord = null;
    
    private Record cachedProductRecord = null;
    
    /**
     * True only while syncGrnControl is writing the master record.
     */
    private boolean boxFilling = false;

    private RecordSet boxRecordSet = null;

    private Record boxRecord = null;

    private Record stWarehRecord = null;

    private Record selectedUnitRecord = null;

    private Record locChangeRecord = null;

    private Record lgcWarehRecord = null;

    private Record locRecord = null;

    private Record delivUnitRecord = null;

    private Record delivWarehRecord = null;

    private Record productRecord = null;

    private Record bxiRecord = null;
    
    private String priceEditColumn = null;

    private String currentStatus = null;

    private RecordSet detailRecordSet = null;
    
    private RecordSet appCostRecords = null;
    
    private Record pendingRecord = null;
    
    private boolean splEnabled = false;

    private boolean delivSite = false;
    
    /**
     * Created with the frame, so this value is never null at start, unlike marketPrice.
     */
    private PriceValue priceValue
        = new PriceValue();
    
    private PriceValue marketPrice = null;
    
    private BigDecimal defaultTaxRate = null;
    
    private String dataCollectorId = null;
    
    private String currentPoNo = null;
    
    private String bxiCollectorFormat = null;
    
    private String boxCollectorFormat = null;
    
    private String boxCodeMatchingRule = null;
    
    private Pattern boxCodePattern = null;
    
    private boolean allowNegativeBox = false;
    

    private String retailPriceUnit;

    private String productStockLimit;

    private String bxiStockLimit;

    private boolean productFreezeAtWrong;

    private boolean bxiFreezeAtWrong;

    private boolean boxFreezeAtWrong;
    
    private boolean bxiUnitColumnsVisible = false;
    
    private boolean bindOnSat = false;
    
    private boolean bindOnFree = false;
    
    private boolean freeProductBxiEnabled = true;
    
    private boolean bulkBxiEnabled = true;
    
    private boolean detailStatusVisible = true;
    
    /**
     * Starts empty, not null, so string comparisons on it need no null check.
     */
    private String bxiDisplayMode = "";
    
    private String assortedStockUnitUnbinding = null;

    private boolean taxAllowedFlag = false;

    private boolean taxRateEditableByUnitPrice = false;

    private String docClassCode;
    
    private String stockBillPrivilegeField = "";
    
    /**
     * Read from the default consumer's environment when the frame is constructed; a value that is
     * not a BigDecimal fails here with ClassCastException.
     */
    private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
            .getEnv("OWNER_ID");

    /**
     * -1 is the starting value before any filter length is set.
     */
    private int defaultDaysInDocFilter = -1;
    
    private static ResourceBundle resourceBundle;
    static {
        // The bundle is named after this class's package plus ".Res"; if it cannot be found,
        // loading the class fails with MissingResourceException. It must be loaded before any
        // instance exists, because the action fields below read it in their constructors.
        resourceBundle = ResourceBundle.getBundle(GoodsReceiptNoteFrame.class
                .getPackage().getName()
                + ".Res");
    }

    private GrnControl grnControl = new GrnControl();

    /**
     * These actions are built during field initialisation, so their captions come from DataModel
     * and the resource bundle once per frame and do not change afterwards.
     */
    private ConfirmAction confirmAction = new ConfirmAction();
    private RedoAction redoAction = new RedoAction();
    private SuspendAction suspendAction = new SuspendAction();
    private ResumeAction resumeAction = new ResumeAction();
    private AbolishAction abolishAction = new AbolishAction();
    private DeliverScanAction deliverScanAction = new DeliverScanAction();
    private ReceiveRcrAction receiveRcrAction = new ReceiveRcrAction();
    private StartAcceptAction startAcceptAction = new StartAcceptAction();
    private StopAcceptAction stopAcceptAction = new StopAcceptAction();
    private AcceptAction acceptAction = new AcceptAction();
    private ReverseAcceptAction reverseAcceptAction = new ReverseAcceptAction();
    private ReceiveAction receiveAction = new ReceiveAction();
    private ReverseReceiveAction reverseReceiveAction = new ReverseReceiveAction();
    private StartStoreAction startStoreAction = new StartStoreAction();
    private StopStoreAction stopStoreAction = new StopStoreAction();
    private StoreAction storeAction = new StoreAction();
    private ReverseStoreAction reverseStoreAction = new ReverseStoreAction();
    private ReceivingReportListAction receivingReportListAction = new ReceivingReportListAction();
    private PutAwayNoteListAction putAwayNoteListAction = new PutAwayNoteListAction();
    private BoxListAction boxListAction = new BoxListAction();
    private BoxClearAction boxClearAction = new BoxClearAction();
    private BoxDeleteAction boxDeleteAction = new BoxDeleteAction();
    private BoxNewAction boxNewAction = new BoxNewAction();
    private BxiNewAction bxiNewAction = new BxiNewAction();
    private BxiBatchAction bxiBatchAction = new BxiBatchAction();
    private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();
    private BxiClearAction bxiClearAction = new BxiClearAction();
    private DetailImportFromDcAction detailImportFromDcAction = new DetailImportFromDcAction();
    private BxiImportFromDcAction bxiImportFromDcAction = new BxiImportFromDcAction();
    private BoxImportFromDcAction boxImportFromDcAction = new BoxImportFromDcAction();
    private UIDDeleteAction uidDeleteAction = new UIDDeleteAction();
    private UIDClearAction uidClearAction = new UIDClearAction();
    
    /**
     * Starts at Global.UNKNOWN_ID until another id is assigned.
     */
    private BigDecimal defaultId = Global.UNKNOWN_ID;
    
    // Copies the GRN control flags into the master record.
    private void syncGrnControl() {
        // Raised while these fields are written, so code that checks boxFilling can tell these
        // writes apart from user edits; the finally block lowers it again even if a write throws.
        boxFilling = true;
        try {
            // Each flag is stored as the string form BoolStr gives for the boolean, not as a
            // boolean column.
            masterDataSet.setString("PA_REQD",
                    BoolStr.getString(grnControl.paReqd));
            masterDataSet.setString("ACPT_REQD",
                    BoolStr.getString(grnControl.acptReqd));
            masterDataSet.setString("BOX_REQD",
                    BoolStr.getString(grnControl.boxReqd));
            masterDataSet.setString("BOX_SCHD",
                    BoolStr.getString(grnControl.boxSchd));
            masterDataSet.setString("INST_STL",
                    BoolStr.getString(grnControl.instStl));
            // TTL_RWD is cleared to an assigned null each time the control flags are copied,
            // rather than being left at its previous value.
            masterDataSet.setAssignedNull("TTL_RWD");
        } finally {
            boxFilling = false;
        }
    }
}
