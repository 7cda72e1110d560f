package com.jalratro.crosslink.logistics.receiving.client;
import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.BoxInputPanel;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Index;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.table.TableColumn;

public class ReceivingReportFrame extends MasterDetailFrame {
    private static ResourceBundle resourceBundle;
    private DetailImportFromDcAction detailImportFromDcAction = new DetailImportFromDcAction();
    private BxiImportFromDcAction bxiImportFromDcAction = new BxiImportFromDcAction();
    private BoxImportFromDcAction boxImportFromDcAction = new BoxImportFromDcAction();
    private JLabel rcrNumLabel;
    private JdbTextField docNumberField;
    private JLabel docDateLabel;
    private JdbTextField docDateField;
    private JdbButton grnNumButton;
    private JLabel bxiEnabledLabel;
    private JLabel boxSchdLabel;
    private JdbComboBox boxSchdCombo;
    private JdbComboBox bxiEnabledCombo;
    private JdbTextField grnNumField;
    private JPanel grnNumPanel;
    private JLabel acceptanceFlowLabel;
    private JPanel footerSpacerPanel;
    private JdbLabel ttlQtySumLabel;
    private JLabel ttlQtyLabel;
    private JLabel acptrNameLabel;
    private JdbTextField acptrNameField;
    private JdbButton acptrNumButton;
    private JdbTextField acptrNumField;
    private JPanel acptrNumPanel;
    private JPanel detailToolBarPanel;
    private JPanel bxiToolBarPanel;
    private JLabel acptrNumLabel;
    private ProductInputPanel productInputPanel;
    private ProductBxiInputPanel productBxiInputPanel;
    private ProductInputPanel damagedProductInputPanel;
    private ProductBxiInputPanel bxiProcProductInputPanel;
    private BoxInputPanel boxInputPanel;
    private PssInfoPanel pssInfoPanel;
    private JPanel boxInputContainer;
    private JPanel buttonPanel;
    private JCheckBox assistInputCheckBox;
    private JCheckBox boxAssisInputCheck;
    private JdbTextArea remarksTextArea;
    private JScrollPane remarksScrollPane;
    private JPanel remarksPanel;
    private JCheckBox spreadCheckBox;
    private JCheckBox extraCheckBox;
    private JCheckBox detailAssisInfoCheckBox;
    private JPanel assistInputPanel;
    private JPanel footerLeftPanel;
    private JdbLabel oprNumLabel;
    private JdbLabel oprNameLabel;
    private JLabel oprLabel;
    private JdbTextField basicOpTimeField;
    private JLabel basicOpTimeLabel;
    private JdbLabel progressDescLabel;
    private JLabel infoLabel2;
    private JdbLabel detailRcvQtySumLabel;
    private JLabel detailTtlRcvQtyLabel;
    private JdbLabel detailAcptQtySumLabel;
    private JLabel detailTtlAcptQtyLabel;
    private JCheckBox detailLineProcCheckBox;
    private JCheckBox bxiLineProcCheckBox;
    private JPanel boxPanel;
    private JPanel bxiLinePanel;
    private JPanel detailSummarySpacerPanel;
    private JLabel bxiLineCountValue;
    private JLabel bxiLineCountLabel;
    private JPanel bxiSummaryPanel;
    private JPanel bxiTotalsPanel;
    private JPanel bxiFooterPanel;
    private JPanel bxiProcFooterPanel;
    private JPanel bxiInputContainer;
    private JPanel bxiProcInputPanel;
    private JComboBox bxiComboBox;
    private JLabel bxiProcReceivedLabel;
    private JLabel bxiProcDmgTypeLabel;
    private JLabel bxiDmgRsnLabel;
    private JdbButton bxiProcDmgTypeButton;
    private JTextField bxiDamageTypeField;
    private JPanel bxiProcDmgTypePanel;
    private JdbButton bxiProcDmgRsnButton;
    private JTextField bxiDamageReasonField;
    private JPanel bxiProcDmgRsnPanel;
    private JdbTable bxiTable;
    private TableScrollPane bxiTableScrollPane;
    private JButton bxiRefreshButton;
    private JButton bxiEditButton;
    private JButton bxiNewButton;
    private JButton bxiDeleteButton;
    private JToolBar bxiToolBar;
    private JPanel bxiPanel;
    private JdbLabel infoLabel;
    private JLabel bxiTtlRcvBoxLabel;
    private JdbLabel acptBoxSumLabel;
    private JLabel bxiTtlAcptBoxLabel;
    private JLabel bxiProcTtlQtyLabel;
    private JdbLabel boxQtySumLabel;
    private JLabel bxiProcTtlBoxLabel;
    private JdbLabel boxSumLabel;
    private JdbTable boxTable;
    private TableScrollPane boxTableScrollPane;
    private JLabel boxLineCountValue;
    private JLabel boxLineCountLabel;
    private JPanel boxLineCountPanel;
    private JPanel boxFooterCenterPanel;
    private JPanel boxFooterPanel;
    private JButton boxDeleteButton;
    private JButton boxNewButton;
    private JPanel dtlProcFooterPanel;
    private JPanel damagedPanel;
    private JComboBox acceptedComboBox;
    private JLabel dtlProcReceivedLabel;
    private JLabel dtlProcDmgTypeLabel;
    private JLabel dtlProcDmgRsnLabel;
    private JdbButton dtlProcDmgTypeButton;
    private JTextField damageTypeField;
    private JPanel dtlProcDmgTypePanel;
    private JdbButton dtlProcDmgRsnButton;
    private JTextField damageReasonField;
    private JPanel dtlProcDmgRsnPanel;
    private JButton boxEditButton;
    private JToolBar boxToolBar;
    private JPanel boxPanel3;
    private JdbTable dtlRejectTable;
    private TableScrollPane dtlRejectTableScrollPane;
    private JPanel boxPanel2;
    private JdbTable damageTable;
    private TableScrollPane dtlProcTableScrollPane;
    private JButton dtlProcDeleteButton;
    private JButton dtlProcAddButton;
    private JToolBar dtlProcToolBar;
    private JLabel detailProcRowCountLabel;
    private JLabel statusLabel;
    private JPanel dtlProcCountPanel;
    private JPanel dtlProcTotalsPanel;
    private JdbLabel dtlProcTtlQtyValue;
    private JLabel dtlProcTtlQtyLabel;
    private JdbTable bxiRejectTable;
    private TableScrollPane bxiRejectTableScrollPane;
    private JdbTable bxiProcTable;
    private TableScrollPane bxiProcTableScrollPane;
    private JLabel bxiProcLineCountValue;
    private JLabel bxiProcLineCountLabel;
    private JPanel bxiProcCountPanel;
    private JPanel bxiProcTotalsPanel;
    private JPanel boxSpreadPanel;
    private JButton bxiProcDeleteButton;
    private JButton bxiProcAddButton;
    private JToolBar bxiProcToolBar;
    private JPanel basicInfoPanel;
    private JPanel basicInfoFillPanel;
    private JPanel basicInfoSidePanel;
    private JLabel basicTtlRcvQtyLabel;
    private JdbTextField basicTtlRcvQtyField;
    private JLabel basicTtlRcvBoxLabel;
    private JdbTextField basicTtlRcvBoxField;
    private JLabel basicTtlAcptQtyLabel;
    private JdbTextField basicTtlAcptQtyField;
    private JLabel basicTtlAcptBoxLabel;
    private JdbTextField basicTtlAcptBoxField;
    private JLabel bxiTtlRcvQtyLabel;
    private JdbLabel bxiTtlRcvQtyValue;
    private JLabel bxiTtlAcptQtyLabel;
    private JdbLabel acptBoxQtySumLabel;
    private JMenuItem extOpMenuItemB;
    private JMenuItem extOpMenuItemD;
    private JMenuItem extOpMenuItemC;
    private JMenuItem extOpMenuItemA;
    private TdDataSet bxiDataSet;
    private TdDataSet spareDataSet;
    private JLabel rcrNumSearchLabel;
    private JTextField rcrNumField;
    private JPanel searchFillPanel;
    private JLabel uidRowCountLabel;
    private JLabel uidCaptionLabel;
    private JPanel uidToolPanel;
    private JPanel uidFooterPanel;
    private JdbTable uidTable;
    private TableScrollPane uidTableScrollPane;
    private JButton uidDeleteButton;
    private JButton uidClearButton;
    private JToolBar uidToolBar;
    private JPanel uidPanel;
    private JPanel controlFillPanel;
    private JPanel controlInfoPanel;
    private JButton actionButton;
    private JButton boxButton;
    private JButton acceptRecordButton;
    private JButton acceptButton;
    private JButton confirmButton;
    private JButton cancelButton;
    private JPanel rcrNumSearchPanel;
    private JButton rcrNumSearchButton;
    private JCheckBox uidEnabledCheckBox;
    private StorageDataSet productClassDataSet;
    private StorageDataSet colorDataSet;
    private StorageDataSet unitDataSet;
    private StorageDataSet editionDataSet;
    private StorageDataSet qtyBoxDataSet;
    private StorageDataSet cacheDataSet;
    private TdDataSet boxDataSet3;
    private StorageDataSet dialogDataSet;
    private StorageDataSet acceptMetaDataSet;
    private StorageDataSet boxDataSet2;
    private StorageDataSet satDataSet;
    private StorageDataSet tempDataSet;
    private StorageDataSet dmgDataSet;
    private StorageDataSet rsnDataSet;
    private StorageDataSet filterDataSet;
    private StorageDataSet assisDataSet;
    private StorageDataSet boxDataSet;
    private Record currentRecord = null;
    private RecordSet grnRecordSet = null;
    private RecordSet grnItems = null;
    private RecordSet boxRecordSet2 = null;
    private RecordSet cachedRecordSet1 = null;
    private RecordSet bxiRecords = null;
    private RecordSet boxRecords = null;
    private Record acptrRecord = null;
    private Record prodRecord = null;
    private Record bxiRecord = null;
    private Record editionRecord = null;
    private Record dmgTypeRecord = null;
    private Record dmgRsnRecord = null;
    private Record colorRecord = null;
    private Record cachedSpecRecord = null;
    private RecordSet boxRecordSet = null;
    private Record boxRecord = null;
    private RecordSet acceptRecordSet;
    private RecordSet boxRecordSet3;
    private boolean clearing = false;
    private StorageDataSet uidDataSet;
    private boolean acptBoxOverrideAllowed = false;
    private boolean acceptanceFirstReturnFlowEnabled = false;
    private boolean showAllLines = false;
    private boolean allowNegative = false;
    private String productInputStockLimit;
    private String bxiStockLimit;
    private boolean productFreezeAtWrong;
    private boolean bxiFreezeAtWrong;
    private boolean boxFreezeAtWrong;
    private String mandatoryFields;
    private boolean boxCheckEnabled;
    private boolean acceptEnabled;
    private String changingColumnName = null;
    private Vector<Component> enabledComponents;
    private String boxCodeMatchingRule = null;
    private Pattern boxCodeMatchingPattern = null;
    private String dataCollectorDevice = null;
    private String dataCollectorDetailFormat = null;
    private String dataCollectorBxiFormat = null;
    private String dataCollectorBoxFormat = null;
    private boolean bxiUnitColumnsVisible = false;
    private boolean failureRateVisible = false;
    private boolean bindOwnerWhenSat = false;
    private boolean bindOwnerWhenFree = false;
    private boolean freeProductBxiEnabled = true;
    private boolean bulkBxiEnabled = true;
    private String productBxiDisplayMode = "";
    private String assortedStockUnitUnbinding = null;
    private boolean autoAccept = false;
    private boolean keepZeroRows = false;
    private String documentType;
    private TableColumn dmgTypeColumn = null;
    /**
     * -1 means the damage-type column index has not been resolved yet. The same applies to
     * dmgReasonIndex.
     */
    private int dmgTypeIndex = -1;
    private TableColumn dmgReasonColumn = null;
    private int dmgReasonIndex = -1;
    /**
     * The owner ID is read once from the default consumer's environment when the frame is created.
     * A later change to that environment does not reach an open frame.
     */
    private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
    /**
     * -1 means no date range has been set.
     */
    private int dateRangeDays = -1;
    private ConfirmAction confirmAction = new ConfirmAction();
    private RedoAction redoAction = new RedoAction();
    private SuspendAction suspendAction = new SuspendAction();
    private ResumeAction resumeAction = new ResumeAction();
    private DetailProcDeleteAction detailProcDeleteAction = new DetailProcDeleteAction();
    private DetailProcClearAction detailProcClearAction = new DetailProcClearAction();
    private BxiNewAction bxiNewAction = new BxiNewAction();
    private BxiBatchAction bxiBatchAction = new BxiBatchAction();
    private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();
    private BxiClearAction clearAction = new BxiClearAction();
    private BxiProcDeleteAction bxiProcDeleteAction = new BxiProcDeleteAction();
    private BxiProcClearAction bxiProcClearAction = new BxiProcClearAction();
    private BoxClearAction boxClearAction = new BoxClearAction();
    private BoxDeleteAction boxDeleteAction = new BoxDeleteAction();
    private BoxNewAction boxNewAction = new BoxNewAction();
    private UIDDeleteAction uidDeleteAction = new UIDDeleteAction();
    private UIDClearAction uidClearAction = new UIDClearAction();

    /**
     * Opens the damage dialog for the current row of bxiDataSet, passing a snapshot of the row and
     * the shared rejected-box record set. When editable and something changed, the line's
     * rejected-box count is recomputed from boxRecordSet3.
     */
    private void editBxiLine(boolean editable) {
        // The record format is copied from the live data set's metadata, so the dialog sees every
        // column of the current row, including ones added at run time.
        RecordFormat detailRecordFormat = new RecordFormat("@");
        DataSetHelper.saveMetaToRecordFormat(this.bxiDataSet, detailRecordFormat);
        // The line number is read before the dialog opens, while the cursor is still on the row
        // being edited. It is the key used afterwards to find this line's rejected entries.
        BigDecimal detailLineNum = this.bxiDataSet.getBigDecimal("LINE_NUM");
        Record detailRecord = new Record(detailRecordFormat);
        DataSetHelper.saveRowToRecord(this.bxiDataSet, detailRecord);
        boolean changed = ReceivingReportBxiDmgDialog.show(this, editable, detailRecord,
                this.boxRecordSet3);
        // Nothing is written back when the dialog reports no change or the frame is read-only, so
        // viewing a line never touches REJ_BOX or the dialog data set.
        if (changed && editable) {
            // Count the distinct boxes among the rejected entries of this line
            Index indexByLn = new Index(new String[]{"LINE_NUM"});
            // The index is rebuilt on every edit because the dialog may have added or removed
            // rejected entries in boxRecordSet3.
            indexByLn.build(this.boxRecordSet3);
            ArrayList<BigDecimal> boxNumArr = new ArrayList<>();
            // The index is keyed on LINE_NUM captured before the dialog opened, so the count
            // covers exactly the line being edited. A null list means this line has no rejected
            // entries and REJ_BOX becomes 0.
            Record[] rl = indexByLn.list(detailLineNum);
            if (rl != null) {
                for (int i = 0; i < rl.length; ++i) {
                    // A box is counted once however many rejected entries share its ITEM_NUM. For
                    // example, entries with ITEM_NUM 5, 5 and 7 give REJ_BOX 2. The contains check
                    // is a linear scan, so the cost grows with the square of the entries for the
                    // line.
                    if (!boxNumArr.contains(rl[i].getField("ITEM_NUM").getNumber())) {
                        boxNumArr.add(rl[i].getField("ITEM_NUM").getNumber());
                    }
                }
            }
            this.bxiDataSet.setBigDecimal("REJ_BOX", new BigDecimal(boxNumArr.size()));
            // The dialog data set is refilled from boxRecordSet3 only after REJ_BOX is set, so
            // both views reflect the edited rejected entries.
            this.fillDataSet(this.dialogDataSet, this.boxRecordSet3);
        }
    }

    static {
        // The bundle is named after this class's package plus ".Res", so the resource files must
        // stay in the same package as the frame.
        resourceBundle = ResourceBundle.getBundle(ReceivingReportFrame.class.getPackage()
                .getName() + ".Res");
    }

    private class BxiClearAction extends AbstractAction {
        BxiClearAction() {
            super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
            // The icon is loaded only at run time. At design time the resource may not be on the
            // class path, and the action keeps its text caption.
            if (!Beans.isDesignTime()) {
                this.putValue(SMALL_ICON, new ImageIcon(getClass()
                        .getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/clearDetail.png")));
            }
            this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
        }

        public void actionPerformed(ActionEvent e) {
            // This clears only the box-item lines. Unlike the processing clear action, it does not
            // set the clearing flag.
            ReceivingReportFrame.this.bxiDataSet.deleteAllRows();
        }
    }

    private class BxiNewAction extends AbstractAction {
        BxiNewAction() {
            super(DataModel.getDefault().getCaption("NEW_LINE"), null);
            if (!Beans.isDesignTime()) {
                this.putValue(SMALL_ICON, new ImageIcon(getClass()
                        .getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/addDetail.png")));
            }
            this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
        }

        public void actionPerformed(ActionEvent e) {
            try {
                // insertRow(false) inserts a new row at the cursor position rather than appending
                // it at the end.
                ReceivingReportFrame.this.bxiDataSet.insertRow(false);
            } catch (DataSetException ex) {
                // When exception listeners are registered, the error is routed to them with the
                // table as the source component. Otherwise it is rethrown to the caller.
                if (DataSetException.getExceptionListeners() != null) {
                    DataSetException.getExceptionListeners().dispatch(
                            new ExceptionEvent(ReceivingReportFrame.this.bxiDataSet,
                                    ReceivingReportFrame.this.bxiTable, ex));
                } else {
                    throw ex;
                }
            }
        }
    }

    private class BxiProcClearAction extends AbstractAction {
        BxiProcClearAction() {
            super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
            if (!Beans.isDesignTime()) {
                this.putValue(SMALL_ICON, new ImageIcon(getClass()
                        .getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/clearDetail.png")));
            }
            this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
        }

        public void actionPerformed(ActionEvent e) {
            try {
                // The clearing flag stays set while rows are being deleted so other handlers can
                // tell a bulk clear from a single-row delete. The finally block resets it even if
                // a delete throws, so the flag never stays on.
                ReceivingReportFrame.this.clearing = true;
                // The data sets are emptied from boxDataSet3 back to detailDataSet. Keep this
                // order when adding data sets, because listeners may look at related rows while
                // each one is being cleared.
                ReceivingReportFrame.this.boxDataSet3.deleteAllRows();
                ReceivingReportFrame.this.bxiDataSet.deleteAllRows();
                ReceivingReportFrame.this.boxDataSet2.deleteAllRows();
                ReceivingReportFrame.this.detailDataSet.deleteAllRows();
            } finally {
                ReceivingReportFrame.this.clearing = false;
            }
        }
    }

    private class ConfirmAction extends AbstractAction {
        ConfirmAction() {
            super(DataModel.getDefault().getCaption("CONFIRM"), null);
        }

        public void actionPerformed(ActionEvent e) {
            // The cached record sets are dropped before confirming, so the next read after the
            // remote action loads fresh data rather than what was cached before confirmation.
            ReceivingReportFrame.this.cachedRecordSet1 = null;
            ReceivingReportFrame.this.bxiRecords = null;
            ReceivingReportFrame.this.boxRecords = null;
            ReceivingReportFrame.this.executeRemoteAction(ReceivingReportFrame.this.confirmAction);
        }
    }

    private class RedoAction extends AbstractAction {
        RedoAction() {
            super(DataModel.getDefault().getCaption("REDO"), null);
        }

        public void actionPerformed(ActionEvent e) {
            ReceivingReportFrame.this.executeRemoteAction(ReceivingReportFrame.this.redoAction);
        }
    }

    private class SuspendAction extends AbstractAction {
        SuspendAction() {
            super(DataModel.getDefault().getCaption("SUSPEND"), null);
        }

        public void actionPerformed(ActionEvent e) {
            ReceivingReportFrame.this.executeRemoteAction(ReceivingReportFrame.this.suspendAction);
        }
    }

    private class ResumeAction extends AbstractAction {
        ResumeAction() {
            super(DataModel.getDefault().getCaption("RESUME"), null);
        }

        public void actionPerformed(ActionEvent e) {
            ReceivingReportFrame.this.executeRemoteAction(ReceivingReportFrame.this.resumeAction);
        }
    }

    private class DetailProcClearAction extends AbstractAction {
        DetailProcClearAction() {
            super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
            if (!Beans.isDesignTime()) {
                this.putValue(SMALL_ICON, new ImageIcon(getClass()
                        .getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/clearDetail.png")));
            }
            this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
        }

        public void actionPerformed(ActionEvent e) {
            try {
                // The same clearing guard as the box clear action, limited to the processing-box
                // and detail data sets.
                ReceivingReportFrame.this.clearing = true;
                ReceivingReportFrame.this.boxDataSet2.deleteAllRows();
                ReceivingReportFrame.this.detailDataSet.deleteAllRows();
            } finally {
                ReceivingReportFrame.this.clearing = false;
            }
        }
    }
}
