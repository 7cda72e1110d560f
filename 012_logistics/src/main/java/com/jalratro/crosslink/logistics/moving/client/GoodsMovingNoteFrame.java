package com.jalratro.crosslink.logistics.moving.client;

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
import com.jalratro.crosslink.assistant.client.LocationInputPanel;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;

/**
 * Master-detail editing frame for a goods moving note. The toolbar and menu actions are all
 * created as field initializers, so they exist before any constructor code runs and can be bound
 * to buttons and menu items as soon as the frame is built.
 */
public class GoodsMovingNoteFrame extends MasterDetailFrame {

    /**
     * Every workflow action only delegates to runAction with its own instance, so the workflow
     * step is selected by which action object is passed. Captions come from the shared DataModel,
     * so the label text depends on the loaded caption resources.
     */
    private class ConfirmAction extends AbstractAction {
        ConfirmAction() {
            super (DataModel.getDefault().getCaption("CONFIRM"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runAction(confirmAction);
        }
    }

    private class RedoAction extends AbstractAction {
        RedoAction() {
            super (DataModel.getDefault().getCaption("REDO"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runAction(redoAction);
        }
    }

    private class SuspendAction extends AbstractAction {
        SuspendAction() {
            super (DataModel.getDefault().getCaption("SUSPEND"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runAction(suspendAction);
        }
    }

    private class ResumeAction extends AbstractAction {
        ResumeAction() {
            super (DataModel.getDefault().getCaption("RESUME"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runAction(resumeAction);
        }
    }

    private class AbolishAction extends AbstractAction {
        AbolishAction() {
            super (DataModel.getDefault().getCaption("ABOLISH"), null);
        }

        /**
         * The prompt uses option type 0 and message type 3, and any answer other than 0 returns
         * without running the action. Closing the dialog therefore counts as a refusal, and the
         * note is abolished only on an explicit first-option answer.
         */
        public void actionPerformed(ActionEvent e) {
            // Ask for confirmation (yes/no, question) before abolishing
            if (JOptionPane.showConfirmDialog(
                    GoodsMovingNoteFrame.this,
                    MessageFormat.format(DataModel.getDefault().getSentence(
                            "MSG_ABOLISH_OBJECT_PROMPT"),
                            DataModel.getDefault().getCaption("GMN")),
                            getTitle(), 0,
                            3
                    ) != 0)
                return;
            // This is reached only after the user has confirmed, unlike the other workflow
            // actions, which run at once.
            runAction(abolishAction);
        }
    }

    private class ExecuteAction extends AbstractAction {
        ExecuteAction() {
            super (DataModel.getDefault().getCaption("RUN"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runAction(executeAction);
        }
    }

    /**
     * The caption is built by formatting the REVERSE_ACTION pattern with the RUN caption, so the
     * reverse label always follows whatever text RUN has.
     */
    private class ReverseExecuteAction extends AbstractAction {
        ReverseExecuteAction() {
            super (
                    MessageFormat.format(DataModel.getDefault().getCaption("REVERSE_ACTION"),
                            DataModel.getDefault().getCaption("RUN")), null);
        }

        public void actionPerformed(ActionEvent e) {
            runAction(reverseExecuteAction);
        }
    }

    /**
     * Adds a blank row to bxiDataSet. The icon is loaded only outside design time, so a GUI
     * builder can instantiate the action without the resource on its classpath.
     */
    private class BxiNewAction extends AbstractAction {
        BxiNewAction() {
            super (DataModel.getDefault().getCaption("NEW_LINE"), null);
            if (!Beans.isDesignTime())
                putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().
                        getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
        }

        public void actionPerformed(ActionEvent e) {
            try {
                // The argument false is passed to insertRow on bxiDataSet.
                bxiDataSet.insertRow(false);
            } catch (DataSetException ex) {
                // When global DataSetException listeners are registered, the failure is dispatched
                // to them with bxiDataSet and bxiTable as the source, and is not rethrown. It
                // reaches the caller as an exception only when no listeners are present.
                if (DataSetException.getExceptionListeners() != null)
                    DataSetException.getExceptionListeners().
                            dispatch(new ExceptionEvent(bxiDataSet, bxiTable, ex));
                else
                    throw ex;
            }
        }
    }

    /**
     * Removes every row of bxiDataSet with no confirmation. On an empty data set, nothing changes.
     */
    private class BxiClearAction extends AbstractAction {
        BxiClearAction() {
            super (DataModel.getDefault().getCaption("CLEAR_LINES"), null);
            if (!Beans.isDesignTime())
                putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().
                        getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
        }

        public void actionPerformed(ActionEvent e) {
            bxiDataSet.deleteAllRows();
        }
    }

    /**
     * Removes every row of boxDataSet with no confirmation. It shares the caption and icon with
     * BxiClearAction, so the two buttons can be told apart only by where they are placed.
     */
    private class BoxClearAction extends AbstractAction {
        BoxClearAction() {
            super (DataModel.getDefault().getCaption("CLEAR_LINES"), null);
            if (!Beans.isDesignTime())
                putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().
                        getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
        }

        public void actionPerformed(ActionEvent e) {
            boxDataSet.deleteAllRows();
        }
    }
    private JPanel controlFillerPanel;
    private JPanel controlInfoPanel;
    private JLabel searchLabel;
    private JdbTextField docNumberField;
    private JLabel statusLabel;
    private JdbTextField dateField;
    private JLabel gmnTypeLabel;
    private JdbComboBox gmnTypeCombo;
    private JLabel gmaNumLabel;
    private JdbTextField gmaNumField;
    private JLabel moverNameLabel;
    private JdbTextField moverNameField;
    private JdbButton lookupButton;
    private JdbTextField moverNumField;
    private JPanel linePanel;
    private JLabel moverNumLabel;    
    private JdbTextField productField;
    private JLabel quantityLabel;
    private JdbButton clearButton;
    private JdbTextField warehNumField;
    private JPanel buttonPanel;
    private JLabel fromLabel;   
    private JLabel allocStkFormLabel;
    private JdbComboBox allocStkFormCombo;
    private JLabel destStkFormLabel;
    private JdbComboBox destStkFormCombo;
    private JLabel actStkFormLabel;
    private JdbComboBox actStkFormCombo;
    private JdbLabel amountLabel;
    private JdbLabel oprNumLabel;
    private JLabel extrLabel;
    private JdbLabel noteValueLabel;
    private JdbLabel oprNameLabel;
    private JLabel operatorLabel;
    private JPanel bottomPanel;
    private JdbLabel signLabel;
    private JLabel auditLabel;
    private ProductInputPanel productInputPanel;
    private LocationInputPanel fromLocationPanel;
    private LocationInputPanel toLocationPanel;
    private ProductBxiInputPanel productBxiInputPanel;
    private JdbLabel descriptionLabel;
    private JLabel noteLabel;
    private JPanel centerPanel;
    private JPanel assistInputPanel;
    private JCheckBox autoCheckBox;
    private JPanel footerEastPanel;
    private JPanel footerWestPanel;
    private JdbLabel lengthLabel;
    private JLabel bxiHintLabel;
    private JLabel infoLabel;
    private JdbLabel allocBoxSumLabel;
    private JLabel batchLabel;
    private JdbLabel actBoxSumLabel;
    private JLabel bxiActBoxCaption;   
    private JLabel bxiTtlAllocQtyCaption;
    private JdbLabel allocBoxQtySumLabel;
    private JLabel bxiTtlActQtyCaption;
    private JdbLabel actBoxQtySumLabel;
    private JLabel bxiLineCountValue;
    private JLabel bxiLineCountLabel;
    private JPanel bxiSummaryEastPanel;
    private JPanel bxiSummaryPanel;
    private JPanel bxiSouthPanel;
    private JPanel assortedPanel;
    private JdbTable bxiTable;
    private TableScrollPane bxiTableScrollPane;
    private JButton addButton;
    private JButton bxiDeleteButton;
    private JButton bxiBatchButton;
    private JButton batchButton;
    private JToolBar bxiToolBar;
    private JPanel boxPanel;
    private JdbTable boxTable;
    private TableScrollPane boxScrollPane;
    private JLabel boxLabel;
    private JLabel boxLineCountLabel;
    private JPanel boxLineCountPanel;
    private JPanel boxCenterPanel;
    private JPanel boxSidePanel;
    private JButton boxClearButton;
    private JButton boxBatchButton;
    private JButton boxDeleteButton;
    private JToolBar boxToolBar;
    private JPanel boxPanel2;
    private JdbTextField noteField;
    private JLabel noteCaption;
    private JPanel basicInfoPanel;
    private JPanel basicInfoFillerPanel;
    private JPanel basicInfoEastPanel;
    private JLabel extraLabel;
    private JdbTextField extraField;
    private JLabel basicTtlActQtyLabel;
    private JdbTextField ownerField;
    private JLabel ownerLabel;
    private JdbTextField dueField;
    private JLabel contactLabel;
    private JdbTextField contactField;
    private JLabel execTimeLabel;
    private JdbTextField boxCodeField;
    private JdbTextArea memoArea;
    private JScrollPane memoScrollPane;
    private JPanel memoPanel;
    private JMenuItem abolishMenuItem;
    private JMenuItem confirmMenuItem2;
    private JMenuItem redoMenuItem;
    private JMenuItem resumeMenuItem;
    private JMenuItem resumeMenuItem2;
    private JMenuItem executeMenuItem;
    private JMenuItem confirmMenuItem;
    private JLabel exportLabel;
    private JTextField searchField;
    private JPanel searchFillerPanel;
    private StorageDataSet booleanDataSet;
    private StorageDataSet gmnProgDataSet;
    private StorageDataSet stkFormDataSet;
    private StorageDataSet editionDataSet;
    private StorageDataSet satDataSet;
    private StorageDataSet bxiDataSet2;
    private StorageDataSet boxDataSet;
    private StorageDataSet specDataSet;
    private StorageDataSet colorDataSet;
    private StorageDataSet gmnTypeDataSet;
    private TdDataSet bxiDataSet;
    private TdDataSet boxDetailDataSet;
    /**
     * Cached records for the current selection. Each one starts as null, so code that reads it
     * must handle the state where nothing has been chosen yet.
     */
    private Record currentProductRecord = null;
    private Record currentBxiRecord = null;
    private Record productRecord = null;
    private Record locationRecord = null;
    private Record fromLocRecord = null;
    private Record toLocRecord = null;
    private Record boxRecord = null;
    private Record bxiRecord = null;
    private Record specRecord = null;
    private RecordSet boxDetailRecords = null;
    private Record batchRecord = null;
    /**
     * boxFilling, loading and editing act as state flags for the frame. Only their declarations
     * appear here, so any change to how they are set or cleared must keep their readers
     * consistent.
     */
    private boolean boxFilling = false;
    private boolean allowNegative = false;
    private GmnTypeControl typeControl = new GmnTypeControl();
    private boolean editing;
    private boolean loading;
    /**
     * The dirty flags start false, so a freshly opened frame is treated as unchanged until one of
     * them is set.
     */
    private boolean bxiDirty = false;
    private boolean boxDirty = false;
    /**
     * autoLocate and autoFill default to true, so the automatic behaviour they control is on
     * unless it is switched off.
     */
    private boolean autoLocate = true;
    private boolean autoFill = true;
    /**
     * lastGmnType starts as an empty string instead of null, so any comparison against the current
     * type can be made without a null check.
     */
    private String lastGmnType = "";
    private String currentNoteNum;
    /**
     * A value of -1 means no row is selected. Any valid row index is 0 or greater.
     */
    private int selectedRow = -1;
    /**
     * The action instances are created before the components that use them. The inner action
     * classes read these fields only when actionPerformed runs, not in their constructors, so the
     * order of declaration does not matter to them.
     */
    private ConfirmAction confirmAction = new ConfirmAction();
    private RedoAction redoAction = new RedoAction();
    private SuspendAction suspendAction = new SuspendAction();
    private ResumeAction resumeAction = new ResumeAction();
    private AbolishAction abolishAction = new AbolishAction();
    private ExecuteAction executeAction = new ExecuteAction();
    private ReverseExecuteAction reverseExecuteAction = new ReverseExecuteAction();
    private BxiNewAction bxiNewAction = new BxiNewAction();
    private BxiBatchAction bxiBatchAction = new BxiBatchAction();
    private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();
    private BxiClearAction bxiClearAction = new BxiClearAction();
    private BoxClearAction boxClearAction = new BoxClearAction();
    private BoxDeleteAction boxDeleteAction = new BoxDeleteAction();
    private BoxNewAction boxNewAction = new BoxNewAction();
    private JCheckBox assistInputCheckBox;
    private JPanel detailInputSouthPanel;
    private JPanel detailLocPanel;
    private JCheckBox activeCheckBox;
    private JPanel boxLocPanel;
    private JPanel boxAssisPanel;
    private BoxInputPanel boxInputPanel;
    private LocationInputPanel allocLocationPanel;
    private Record auditRecord;
    private Record checkRecord;
    private JPanel contentPanel;
    private JPanel bxiLocPanel;
    private JCheckBox bxiAssisCheck;
    private LocationInputPanel bxiFromLocInputPanel;
    private LocationInputPanel bxiToLocInputPanel;
    private Record boxToLocRecord;
    private Record boxToLocData;

}
