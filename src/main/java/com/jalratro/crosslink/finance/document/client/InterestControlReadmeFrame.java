/*
 * An internal frame that shows and edits one interest-control record: debit and credit daily rates
 * and periods, read-only last dates, and the operator and time of the last change. The first open
 * runs a background permission check; without the right the frame closes itself, otherwise it
 * clicks Refresh. Refresh loads the record through a remote InterestControlReadme stub. Edits set
 * the shared modified flag through the dataset's edit listener, which switches the toolbar
 * actions. Save checks the rates, posts, and sends a delta to the same stub, while Cancel rolls
 * back. One shared worker runs every remote job, and each job sets its own worker and hook before
 * start.
 */
package com.jalratro.crosslink.finance.document.client;

import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetAware;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.finance.document.intf.InterestControlReadme;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * 计息控制工作台
 */
public class InterestControlReadmeFrame extends FunctionFrame {

    /**
     * The single in-memory table behind every bound field and label; Refresh empties and reloads
     * it, and Save posts and merges it.
     */
    private StorageDataSet dataSet;

    /**
     * Set by the edit listener when an edit starts and cleared after a refresh, a completed store
     * or a cancel; it decides which actions are enabled and whether closing asks first.
     */
    private boolean modified = false;
    
    /**
     * True until the first load hook runs, so the permission check and first refresh happen only
     * once even if the opened event arrives again.
     */
    private boolean initialLoad = true;
    
    /**
     * Written by checkViewPermission on the worker's background thread and read afterwards in the
     * load hook.
     */
    private boolean hasViewPermission = false;

    /**
     * One background runner shared by the first load, Refresh and Save; setWorker and setHook
     * replace the previous job's settings, so each action sets both before calling start.
     */
    private VisibleWireWorker worker = new VisibleWireWorker();

    /**
     * Filled when the frame opens by scanning the content pane for components bound to dataSet;
     * updateActionStates enables or disables them all together.
     */
    private HashMap<DataSetAware, Boolean>
            dataAwareComponents = new HashMap<DataSetAware, Boolean>();

    private JdbTextField crDailyIrField;
    
    private JdbTextField dbDailyIrField;
    
    private JdbTextField crIrPeriodField;
    
    private JdbTextField dbIrPeriodField;
    
    /**
     * Like dbLastDateField, this field is made read-only in initComponents, so its date changes
     * only when data is loaded or backfilled.
     */
    private JdbTextField crLastDateField;
    
    private JdbTextField dbLastDateField;

    private JPanel southWestPanel;

    private JButton refreshButton;

    private JButton closeButton;

    private JdbLabel oprNameLabel;

    private JdbLabel opTimeLabel;

    private JButton cancelButton;

    private JButton saveButton;

    private JToolBar toolBar;

    private JLabel oprTitleLabel;

    private JPanel oprInfoPanel;

    private JPanel southPanel;
    
    private JLabel opTimeTitleLabel;

    private JdbLabel oprNumLabel;

    private JPanel fillerPanel;

    private JPanel infoPanel;

    private JLabel dbLastIbDateLabel;

    private JLabel dbDailyIrLabel;

    private JLabel crLastIbDateLabel;

    private JLabel crDailyIrLabel;

    private JLabel dbLastIsDateLabel;
    
    private JLabel crIrPeriodLabel;
    
    private JLabel dbIrPeriodLabel;

    private CloseAction closeAction = new CloseAction();

    private RefreshAction refreshAction = new RefreshAction();

    private SaveAction saveAction = new SaveAction();

    private CancelAction cancelAction = new CancelAction();
    
    private JPanel unusedPanel;
    private JdbTextField crLastIsDateField;
    private JdbTextField dbLastIsDateField;
    private JLabel crLastIsDateLabel;
    
        /**
         * Builds the components and packs the frame; an exception from initComponents is printed
         * and pack still runs on whatever was built.
         */
        public InterestControlReadmeFrame() {
            try {
                initComponents();
            } catch (Exception e) {
                e.printStackTrace();
            }

            pack();
    }

    /**
     * Fills slot 1 of a two-slot array with an empty TransientRecordSet and returns a new one-slot
     * array holding that same set; no remote call is made here, and the load hook does not read
     * this result.
     */
    private Object getRecordSets() throws Exception {
        VariantHolder resultHolder = new VariantHolder();
        RecordSet[] rsa = new RecordSet[2];
        rsa[1] = new TransientRecordSet();
        resultHolder.value = rsa;

        RecordSet[] rsa1 = new RecordSet[1];
        rsa1[0] = ((RecordSet[]) resultHolder.value)[1];
        return rsa1;
    }

    /**
     * Checks the INTEREST_CONTROL_README_VIEW right with Global.UNKNOWN_ID and stores the boolean
     * result; the reason text is not kept. It runs inside the worker's work method, off the event
     * thread.
     */
    private void checkViewPermission() throws Exception {
        VariantHolder reasonHolder = new VariantHolder();
        hasViewPermission = SysUserPaHelper.validate(null,
            "INTEREST_CONTROL_README_VIEW", Global.UNKNOWN_ID, reasonHolder);
    }

    /**
     * Called by the edit listener before a row is added or updated. Throwing
     * ColumnRequiredException stops the post and hands over both the column and the field that
     * should get focus. Rates are tested for null and periods for an empty string, in the order
     * debit rate, credit rate, debit period, credit period, so only the first gap found is
     * reported.
     */
    private void checkRequiredColumns(ReadWriteRow row, ReadRow oldRow)
            throws Exception {
        if (row.isNull("DB_DAILY_IR")) {
            throw new ColumnRequiredException(dataSet.getColumn("DB_DAILY_IR"),
                dbDailyIrField);
        }
        if (row.isNull("CR_DAILY_IR")) {
            throw new ColumnRequiredException(dataSet.getColumn("CR_DAILY_IR"),
                crDailyIrField);
        }
        if (row.getString("DB_IR_PERD").length() == 0) {
            throw new ColumnRequiredException(dataSet.getColumn("DB_IR_PERD"),
                dbIrPeriodField);
        }
        if (row.getString("CR_IR_PERD").length() == 0) {
            throw new ColumnRequiredException(dataSet.getColumn("CR_IR_PERD"),
                crIrPeriodField);
        }
    }

    /**
     * Bound components are enabled only when the dataset has a row or is editing a new one.
     * Refresh is enabled only while nothing is modified, and Save and Cancel only while something
     * is. For example, after the first keystroke modified is true, so Refresh turns off and Save
     * and Cancel turn on.
     */
    private void updateActionStates() {
        boolean state = ! dataSet.isEmpty() || dataSet.isEditingNewRow();

        DataSetHelper.enableDataAwareComponents(dataAwareComponents, state);

        refreshAction.setEnabled(! refreshAction.isEnabled());
        refreshAction.setEnabled(! modified);

        saveAction.setEnabled(! saveAction.isEnabled());
        saveAction.setEnabled(modified);

        cancelAction.setEnabled(! cancelAction.isEnabled());
        cancelAction.setEnabled(modified);
    }

    /**
     * Sets the frame flags, builds and opens the dataset, and lays out the south strip, the
     * toolbar and the central field grid. Labels and captions come from the shared data model.
     */
    private void initComponents() throws Exception {
        this.setClosable(true);
        // The close box does nothing by itself; internalFrameClosing decides whether to prompt,
        // save or dispose.
        this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        this.setIconifiable(true);
        this.setResizable(true);
        this.setMaximizable(true);
        this.setTitle(DataModel.getDefault().getCaption("INTEREST_CONTROL"));

        {
            // Each column takes its type and metadata from a data-model key, such as IN_CTRL.* for
            // the record and OPR.* for the operator's number and name.
            dataSet = new StorageDataSet();

            Column column0 = new Column();
            column0.setModel("IN_CTRL.DB_DAILY_IR");

            Column column1 = new Column();
            column1.setModel("IN_CTRL.CR_DAILY_IR");

            Column column2 = new Column();
            column2.setModel("IN_CTRL.DB_IR_PERD");

            Column column3 = new Column();
            column3.setModel("IN_CTRL.CR_IR_PERD");

            Column column4 = new Column();
            column4.setModel("IN_CTRL.CR_LAST_IB_DATE");

            Column column5 = new Column();
            column5.setModel("IN_CTRL.DB_LAST_IB_DATE");

            Column column6 = new Column();
            column6.setModel("IN_CTRL.DB_LAST_IS_DATE");

            Column column7 = new Column();
            column7.setModel("IN_CTRL.CR_LAST_IS_DATE");

            Column column8 = new Column();
            column8.setModel("IN_CTRL.OPR_ID");

            Column column9 = new Column();
            column9.setModel("OPR.OPR_NUM");

            Column column10 = new Column();
            column10.setModel("OPR.OPR_NAME");

            Column column11 = new Column();
            column11.setModel("IN_CTRL.OP_TIME");

            Column column12 = new Column();
            column12.setModel("IN_CTRL.REMARKS");

            // The dataset's column order comes from this array, not from the variable numbers:
            // credit rate, credit period, debit period, debit rate, the four dates, the operator
            // id, operator number and name, time and remarks.
            dataSet.setColumns(new Column[] {column1, column3, column2, column0,
                               column7, column6, column4, column5, column8,
                               column9, column10, column11, column12});
        }

        // Opened before the edit listener is added and before any component is bound to it.
        dataSet.open();
        // Lets post() write the current row even when it was put into edit without any value
        // changing.
        dataSet.setPostUnmodifiedRow(true);
        dataSet.addEditListener(new MasterDataSetEditListener());

        this.addInternalFrameListener(new ThisInternalFrameListener());    
        
        {
            // The south strip: its west part is handed to the worker in internalFrameOpened, and
            // its east part shows who last changed the record and when.
            southPanel =  new JPanel();
            southPanel.setLayout(new BorderLayout());
            this.getContentPane().add(southPanel, BorderLayout.SOUTH);

            {
                southWestPanel = new JPanel();
                southWestPanel.setLayout(new BorderLayout());
                southPanel.add(southWestPanel, BorderLayout.WEST);
            }

            {
                oprInfoPanel = new JPanel();
                GridBagLayout layout = new GridBagLayout();
                // The 5-pixel rows and columns act as spacers: the operator title and number sit
                // in columns 1 and 2, the name in column 4, and the time title and value in
                // columns 6 and 7, all in row 1.
                layout.rowHeights = new int[] {5, 0, 5};
                layout.columnWidths = new int[] {5, 0, 0, 5, 0, 5, 0, 0, 5};
                oprInfoPanel.setLayout(layout);
                southPanel.add(oprInfoPanel, BorderLayout.EAST);

                {
                    oprTitleLabel = new JLabel();
                    oprTitleLabel.setText(DataModel.getDefault().getLabel("OPR"));
                    oprInfoPanel.add(oprTitleLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }

                {
                    // This label and the two below are bound to the dataset, so they show the
                    // current row's operator and time without extra code.
                    oprNumLabel = new JdbLabel();
                    oprNumLabel.setDataSet(dataSet);
                    oprNumLabel.setColumnName("OPR_NUM");
                    oprInfoPanel.add(oprNumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }

                {
                    oprNameLabel = new JdbLabel();
                    oprNameLabel.setDataSet(dataSet);
                    oprNameLabel.setColumnName("OPR_NAME");
                    oprInfoPanel.add(oprNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }

                {
                    opTimeTitleLabel = new JLabel();
                    opTimeTitleLabel.setText(DataModel.getDefault().getLabel("IN_CTRL.OP_TIME"));
                    oprInfoPanel.add(opTimeTitleLabel, new GridBagConstraints(6, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }

                {
                    opTimeLabel = new JdbLabel();
                    opTimeLabel.setDataSet(dataSet);
                    opTimeLabel.setColumnName("OP_TIME");
                    oprInfoPanel.add(opTimeLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                }
            }
        }

        {
            // Each button below takes its icon, tooltip and enabled state from its Action; the
            // text is cleared afterwards because setAction also copies the Action's name into the
            // button text.
            toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
            this.getContentPane().add(toolBar, BorderLayout.NORTH);

            {
                closeButton = new JButton();
                closeButton.setAction(closeAction);
                closeButton.setText("");
                toolBar.add(closeButton);
            }

            toolBar.addSeparator();

            {
                refreshButton = new JButton();
                refreshButton.setAction(refreshAction);
                refreshButton.setText("");
                toolBar.add(refreshButton);
            }

            toolBar.addSeparator();

            {
                saveButton = new JButton();
                saveButton.setAction(saveAction);
                saveButton.setText("");
                toolBar.add(saveButton);
            }

            {
                cancelButton = new JButton();
                cancelButton.setAction(cancelAction);
                cancelButton.setText("");
                toolBar.add(cancelButton);
            }
        }

        {
            // Added without a constraint, so it goes to the center of the content pane's
            // BorderLayout and takes the space left by the toolbar and the south strip.
            infoPanel = new JPanel();
            infoPanel.setBorder(new TitledBorder(null, "\u4fe1\u606f", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
            this.getContentPane().add(infoPanel);
            GridBagLayout layout = new GridBagLayout();
            // Fields sit in rows 0, 2, 4 and 6 with 5-pixel gaps between them, and row 7 holds the
            // filler. Debit items use columns 1 and 2, credit items use columns 4 and 5, and
            // columns 0, 3 and 6 are 5-pixel gutters.
            layout.rowHeights = new int[] {0, 5, 0, 5, 0, 5, 0, 5};
            layout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
            infoPanel.setLayout(layout);

            {
                dbDailyIrLabel = new JLabel();
                // The activeCaption color marks the four columns that checkRequiredColumns
                // requires; the date labels keep the default color.
                dbDailyIrLabel.setForeground(SystemColor.activeCaption);
                dbDailyIrLabel.setText(DataModel.getDefault().getLabel("IN_CTRL.DB_DAILY_IR"));
                infoPanel.add(dbDailyIrLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            }

            {
                dbDailyIrField = new JdbTextField();
                // Ten columns give the rate field its base width, and weightx 1.0 lets both rate
                // columns share any extra width.
                dbDailyIrField.setColumns(10);
                dbDailyIrField.setDataSet(dataSet);
                dbDailyIrField.setColumnName("DB_DAILY_IR");
                infoPanel.add(dbDailyIrField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            }

            {
                crDailyIrLabel = new JLabel();
                crDailyIrLabel.setForeground(SystemColor.activeCaption);
                crDailyIrLabel.setText(DataModel.getDefault().getLabel("IN_CTRL.CR_DAILY_IR"));
                infoPanel.add(crDailyIrLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            }

            {
                crDailyIrField = new JdbTextField();
                crDailyIrField.setColumns(10);
                crDailyIrField.setDataSet(dataSet);
                crDailyIrField.setColumnName("CR_DAILY_IR");
                infoPanel.add(crDailyIrField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            }

            {
                dbIrPeriodLabel = new JLabel();
                dbIrPeriodLabel.setForeground(SystemColor.activeCaption);
                dbIrPeriodLabel.setText(DataModel.getDefault().getLabel("IN_CTRL.DB_IR_PERD"));
                infoPanel.add(dbIrPeriodLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            }

            {
                dbIrPeriodField = new JdbTextField();
                dbIrPeriodField.setDataSet(dataSet);
                dbIrPeriodField.setColumnName("DB_IR_PERD");
                infoPanel.add(dbIrPeriodField, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            }

            {
                crIrPeriodLabel = new JLabel();
                crIrPeriodLabel.setForeground(SystemColor.activeCaption);
                crIrPeriodLabel.setText(DataModel.getDefault().getLabel("IN_CTRL.CR_IR_PERD"));
                infoPanel.add(crIrPeriodLabel, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            }

            {
                crIrPeriodField = new JdbTextField();
                crIrPeriodField.setDataSet(dataSet);
                crIrPeriodField.setColumnName("CR_IR_PERD");
                infoPanel.add(crIrPeriodField, new GridBagConstraints(5, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            }

            {
                dbLastIbDateLabel = new JLabel();
                dbLastIbDateLabel.setText(DataModel.getDefault().getLabel("IN_CTRL.DB_LAST_IB_DATE"));
                infoPanel.add(dbLastIbDateLabel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            }

            {
                dbLastDateField = new JdbTextField();
                dbLastDateField.setDataSet(dataSet);
                // The last-date fields are read-only; their values come only from loaded or
                // backfilled data.
                dbLastDateField.setEditable(false);
                dbLastDateField.setColumnName("DB_LAST_IB_DATE");
                infoPanel.add(dbLastDateField, new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            }

            {
                crLastIbDateLabel = new JLabel();
                crLastIbDateLabel.setText(DataModel.getDefault().getLabel("IN_CTRL.CR_LAST_IB_DATE"));
                infoPanel.add(crLastIbDateLabel, new GridBagConstraints(4, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            }

            {
                crLastDateField = new JdbTextField();
                crLastDateField.setDataSet(dataSet);
                crLastDateField.setEditable(false);
                crLastDateField.setColumnName("CR_LAST_IB_DATE");
                infoPanel.add(crLastDateField, new GridBagConstraints(5, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            }

            {
                dbLastIsDateLabel = new JLabel();
                dbLastIsDateLabel.setText(DataModel.getDefault().getLabel("IN_CTRL.DB_LAST_IS_DATE"));
                infoPanel.add(dbLastIsDateLabel, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            }

            {
                dbLastIsDateField = new JdbTextField();
                dbLastIsDateField.setEditable(false);
                dbLastIsDateField.setDataSet(dataSet);
                dbLastIsDateField.setColumnName("DB_LAST_IS_DATE");
                
                unusedPanel = new JPanel();
                GridBagLayout layout1 = new GridBagLayout();
                unusedPanel.setLayout(layout1);
                infoPanel.add(dbLastIsDateField, new GridBagConstraints(2, 6, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            }

            {
                crLastIsDateLabel = new JLabel();
                crLastIsDateLabel.setText(DataModel.getDefault().getLabel("IN_CTRL.CR_LAST_IS_DATE"));
                infoPanel.add(crLastIsDateLabel, new GridBagConstraints(4, 6, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            }

            {
                crLastIsDateField = new JdbTextField();
                crLastIsDateField.setEditable(false);
                crLastIsDateField.setDataSet(dataSet);
                crLastIsDateField.setColumnName("CR_LAST_IS_DATE");
                infoPanel.add(crLastIsDateField, new GridBagConstraints(5, 6, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            }


            {
                fillerPanel = new JPanel();
                // Its preferred height is taken from the debit rate label's preferred width, and
                // weighty 1.0 lets it absorb extra height so the field rows stay at the top.
                fillerPanel.setPreferredSize(new Dimension(0, dbDailyIrLabel.getPreferredSize().width));
                fillerPanel.setLayout(new BorderLayout());
                infoPanel.add(fillerPanel, new GridBagConstraints(1, 7, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 0, 0, 0), 0, 0));
            }
        }
    }

    /**
     * Fires INTERNAL_FRAME_CLOSING instead of disposing, so the toolbar button goes through the
     * same save prompt as the frame's close box.
     */
    private class CloseAction extends AbstractAction {
        CloseAction() {
            super(DataModel.getDefault().getCaption("CLOSE"), null);

            // The icon is loaded from the classpath only at run time, so a GUI builder can create
            // the action without the resource.
            if (! Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON, 
                    new ImageIcon(getClass().getClassLoader().getResource(
                        "com/jalratro/workbench/resources/buttons/close.png")));
            }
            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
                     .getCaption("CLOSE"));
        }

        public void actionPerformed(ActionEvent e) {
            fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
        }
    }
    
    /**
     * Handles the three frame events this class depends on: closing with unsaved-change handling,
     * the one-time first load when opened, and cleanup after close.
     */
    private class ThisInternalFrameListener extends InternalFrameAdapter {

            @Override
            public void internalFrameClosing(InternalFrameEvent e) {
                // With unsaved edits the user chooses Yes to save and then close, No to close and
                // discard, or Cancel to stay; with no edits the frame closes at once.
                if (modified) {
                    switch (JOptionPane.showConfirmDialog(InterestControlReadmeFrame.this, 
                            DataModel.getDefault().getSentence("MSG_EXIT_WITHOUT_SAVING_PROMPT"),
                            getTitle(), 
                            JOptionPane.YES_NO_CANCEL_OPTION, 
                            JOptionPane.QUESTION_MESSAGE))
                    {
                        case JOptionPane.YES_OPTION:
                            // The cleaner runs when the save job finishes. It first removes itself
                            // so later jobs cannot close the frame, then disposes only if the
                            // store hook cleared modified, so a failed store leaves the frame open
                            // with the edits.
                            worker.setCleaner(new WireWorker.Cleaner() {
                                public void clean() {
                                    worker.setCleaner(null);
                                    
                                    if (! modified) {
                                        dispose();
                                    }
                                }
                            });
                            // Runs the save logic directly with a synthetic event, including its
                            // rate checks, which can return before any job starts.
                            saveAction.actionPerformed(
                                new ActionEvent(saveAction, 0,
                                    (String)saveAction.getValue(
                                        Action.ACTION_COMMAND_KEY))
                            );
                            break;
                        
                        case JOptionPane.NO_OPTION:
                            dispose();
                            break;
                        
                        case JOptionPane.CANCEL_OPTION:
                            break;
                            
                        // Any other answer, such as dismissing the dialog, keeps the frame open,
                        // the same as Cancel.
                        default :
                            break;
                    }                    
                } else {
                    dispose();
                }                   
            }        
            
            @Override
            public void internalFrameOpened(InternalFrameEvent e) {
                // After the first load hook has run, initialLoad is false and later opened events
                // do nothing.
                if (! initialLoad) {
                    return;
                }
                
                worker.attachDesktop(getTitle(), 3,
                    southWestPanel, new Component[] {toolBar, infoPanel});
                
                // Maps dataSet to this frame's component map; listDataAwareComponents walks the
                // content pane and fills that map for updateActionStates.
                HashMap map = new HashMap();
                map.put(dataSet, dataAwareComponents);
                
                DataSetHelper.listDataAwareComponents(
                        InterestControlReadmeFrame.this.getContentPane(), map);
                // Runs on the worker's thread: the permission check first, so hasViewPermission is
                // set before the hook reads it.
                worker.setWorker(new WireWorker.Worker() {
                    public Object work() throws Throwable {                        
                        checkViewPermission();
                        
                        return getRecordSets();
                    }
                });
                worker.setHook(new WireWorker.Hook() {
                    public void hook(Object result) {
                        // Without the view right, a closing event is fired; modified is still
                        // false at this point, so internalFrameClosing disposes at once without a
                        // prompt.
                        initialLoad = false;
                        
                        if (! hasViewPermission) {
                            fireInternalFrameEvent(
                                    InternalFrameEvent.INTERNAL_FRAME_CLOSING);
                            
                            return;
                        }
                        
                        // The refresh click is deferred to a later event so that Refresh's
                        // setWorker, setHook and start happen after this hook has returned.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                refreshButton.doClick();
                            }
                        });
                    }
                });
                
                worker.start();
            }
        
            @Override
            public void internalFrameClosed(InternalFrameEvent e) {
                // After the frame closes, the toolbar's top-level ancestor is disposed as well if
                // it is a Window.
                Container con = toolBar.getTopLevelAncestor();
                
                if (con instanceof Window) {
                    ((Window)con).dispose();
                }
            }
        }

    /**
     * modifying fires when an edit of the row begins, and that marks the frame dirty. adding and
     * updating run before a row is posted; throwing from them stops the post.
     */
    private class MasterDataSetEditListener extends EditAdapter {
        public void modifying(DataSet dataSet) {
            modified = true;

            updateActionStates();
        }

        public void adding(DataSet dataSet, ReadWriteRow row) throws Exception {
            checkRequiredColumns(row, null);
        }

        public void updating(DataSet dataSet, ReadWriteRow row, ReadRow oldRow)
                throws Exception {
            checkRequiredColumns(row, oldRow);
        }
    }
    
    private class RefreshAction extends AbstractAction {
        RefreshAction() {
            super(DataModel.getDefault().getCaption("REFRESH"), null);

            if (! Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON, 
                    new ImageIcon(getClass().getClassLoader().getResource(
                        "com/jalratro/workbench/resources/buttons/refresh.png")));
            }
            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
                     .getCaption("REFRESH"));
        }

        /**
         * The remote refresh runs on the worker thread through an RMI stub built on the default
         * consumer's session. A false return becomes an exception carrying the server's reason
         * text. On success the hook replaces the dataset's contents with the returned record set.
         */
        public void actionPerformed(ActionEvent e) {
            worker.setWorker(new WireWorker.Worker() {
                public Object work() throws Throwable {
                    VariantHolder infosHolder = new VariantHolder();
                    // The holder starts with an empty TransientRecordSet; the stub's refresh call
                    // receives it, and whatever value it holds afterwards is returned to the hook.
                    infosHolder.value = new TransientRecordSet();

                    VariantHolder reasonHolder = new VariantHolder();
                    InterestControlReadme proxy = 
                        new RMIProxy(Consumer.getDefaultConsumer().getSession())
                            .newStub(InterestControlReadme.class);
                    if (! proxy.refresh(infosHolder, reasonHolder)) {
                        throw new Exception((String)reasonHolder.value);
                    }

                    return infosHolder.value;
                }
            });
            worker.setHook(new WireWorker.Hook() {
                public void hook(Object result) {
                    // The hook removes itself so that a later start without a new hook does not
                    // reload the dataset again.
                    worker.setHook(null);

                    // Emptying first keeps rows from adding up across refreshes; loadFromRecordSet
                    // then fills the dataset from the result.
                    dataSet.empty();
                    DataSetHelper.loadFromRecordSet(dataSet, (RecordSet)result);

                    modified = false;

                    updateActionStates();
                }
            });
            worker.start();
        }
    }
    
    private class SaveAction extends AbstractAction {        
        SaveAction() {
            super(DataModel.getDefault().getCaption("SAVE"), null);

            if (! Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON, 
                    new ImageIcon(getClass().getClassLoader().getResource(
                        "com/jalratro/workbench/resources/buttons/save.png")));
            }
            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
                     .getCaption("SAVE"));
        }

        /**
         * Stops at once if the dataset is closed or unmodified. It then checks each rate, posts
         * the row, builds a delta, and stores it in the background; the store hook merges the
         * result.
         */
        public void actionPerformed(ActionEvent e) {
            if (! dataSet.isOpen()) {
                return;
            }
                
            if (! modified) {
                return;
            }
            // Each rate must lie strictly between -1 and 1. For example, 1 fails the first test
            // because compareTo returns 0, -1 fails the second, and 0.9999 passes both. A null
            // rate skips both tests and is left to the required-column check at post time. A
            // failure shows a message, focuses the field and returns before posting.
            BigDecimal dcDDailyIr = dataSet.getBigDecimal("DB_DAILY_IR");
            if (dcDDailyIr != null && dcDDailyIr.compareTo(BigDecimal.ONE) >= 0)
            {
                JOptionPane.showMessageDialog(InterestControlReadmeFrame.this, 
                        MessageFormat.format(
                            DataModel.getDefault()
                                .getSentence(
                                    "MSG_VALUE1_MUST_BE_LESS_THAN_VALUE2"),
                            DataModel.getDefault().getCaption("IN_CTRL.DB_DAILY_IR"),
                            BigDecimal.ONE),
                        getTitle(), JOptionPane.ERROR_MESSAGE);
                dbDailyIrField.requestFocusInWindow();
                return;
            } else if (dcDDailyIr != null && dcDDailyIr.compareTo(BigDecimal.ONE.negate()) <= 0) {
                JOptionPane.showMessageDialog(InterestControlReadmeFrame.this,
                        MessageFormat.format(
                            DataModel.getDefault().getSentence(
                                    "MSG_VALUE1_MUST_BE_GREATER_THAN_VALUE2"),
                            DataModel.getDefault()
                                .getCaption("IN_CTRL.DB_DAILY_IR"),
                            BigDecimal.ONE.negate()), 
                        getTitle(), JOptionPane.ERROR_MESSAGE);
                dbDailyIrField.requestFocusInWindow();
                return;
            }
            
            // The same strict range check as above, for the credit daily rate.
            BigDecimal dcCDailyIr = dataSet.getBigDecimal("CR_DAILY_IR");
            if (dcCDailyIr != null && dcCDailyIr.compareTo(BigDecimal.ONE) >= 0)
            {
                JOptionPane.showMessageDialog(InterestControlReadmeFrame.this, 
                        MessageFormat.format(
                            DataModel.getDefault()
                                .getSentence(
                                    "MSG_VALUE1_MUST_BE_LESS_THAN_VALUE2"),
                            DataModel.getDefault().getCaption(
                                    "IN_CTRL.CR_DAILY_IR"), BigDecimal.ONE),
                        getTitle(), JOptionPane.ERROR_MESSAGE);
                crDailyIrField.requestFocusInWindow();
                return;
            }
            else if (dcCDailyIr != null && dcCDailyIr.compareTo(BigDecimal.ONE.negate()) <= 0) {
                JOptionPane.showMessageDialog(InterestControlReadmeFrame.this, 
                        MessageFormat.format(
                            DataModel.getDefault()
                                .getSentence(
                                    "MSG_VALUE1_MUST_BE_GREATER_THAN_VALUE2"),
                            DataModel.getDefault().getCaption(
                                    "IN_CTRL.CR_DAILY_IR"), BigDecimal.ONE.negate()),
                        getTitle(), JOptionPane.ERROR_MESSAGE);
                crDailyIrField.requestFocusInWindow();
                return;
            }

            // post() triggers the updating listener and checkRequiredColumns. A DataSetException
            // goes to the registered exception listeners if there are any, and is rethrown
            // otherwise; either way nothing is sent to the server.
            try {
                dataSet.post();
            } catch (DataSetException ex) {
                if (DataSetException.getExceptionListeners() != null) {
                    DataSetException.getExceptionListeners().dispatch(
                        new ExceptionEvent(dataSet, null, ex));
                } else {
                    throw ex;
                }
                return;
            }

            // Collects the changed rows from the dataset into a delta record set for the store
            // call.
            DeltaRecordSet rs = new DeltaRecordSet();
           
            DataSetHelper.saveToDeltaRecordSet(dataSet, rs, false, false);
           
            // Nothing changed: send the current row anyway, marked as modified
            if (rs.recordCount() == 0) { 
                rs.setTrace(false);

                // The manual record is built from a DataRow copy of the current row and appended
                // with that row's internal index and a clone of itself, so its old and new values
                // are the same.
                Record r = new Record(rs.getFormat());

                DataRow row = new DataRow(dataSet);
                dataSet.getDataRow(row);
                DataSetHelper.saveRowToRecord(row, r);
                rs.append((int) dataSet.getInternalRow(), 2, r,
                    (Record) r.clone()); 
                rs.setTrace(true);
            }
            
            // Carries the delta into the background thread and calls the remote store. A false
            // return becomes an exception with the server's reason text. On success countHolder's
            // value is returned, and the hook reads it as a DeltaRecordSet.
            class StoreWorker implements WireWorker.Worker {
                private Object payload;

                public StoreWorker(Object rs) {
                    payload = rs;
                }

                public Object work() throws Throwable {
                    VariantHolder countHolder = new VariantHolder();
                    VariantHolder reasonHolder = new VariantHolder();

                    InterestControlReadme proxy = 
                        new RMIProxy(Consumer.getDefaultConsumer().getSession())
                            .newStub(InterestControlReadme.class);
                    if (! proxy.store(payload, countHolder, reasonHolder)) {
                        throw new Exception((String)reasonHolder.value);
                    }

                    return countHolder.value;
                }
            }

            worker.setWorker(new StoreWorker(rs));

            class StoreHook implements WireWorker.Hook
             {
                /**
                 * A non-null result is copied back into the dataset. mergeChanges(true) then makes
                 * the current values the new baseline, so a later Cancel reverts to the saved
                 * state. Clearing modified here is also what lets the close prompt's Yes path
                 * dispose the frame.
                 */
                public void hook(Object deltas) {
                    worker.setHook(null);

                    if (deltas != null) {
                        DataSetHelper.backfillFromDeltaRecordSet(dataSet,
                            (DeltaRecordSet)deltas);
                    }

                    dataSet.mergeChanges(true);

                    modified = false;

                    updateActionStates();
                }
            }

            worker.setHook(new StoreHook());

            worker.start();
        }
    }

    private class CancelAction extends AbstractAction {
        CancelAction() {
            super(DataModel.getDefault().getCaption("CANCEL"), null);

            if (! Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON, 
                    new ImageIcon(getClass().getClassLoader().getResource(
                        "com/jalratro/workbench/resources/buttons/cancel.png")));
            }
            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CANCEL"));
        }

        /**
         * Does nothing when the dataset is closed or unmodified. cancel() drops the pending edit
         * and reset() returns to the last merged state. If the current row index then lies past
         * the end, for example index 1 with only one row, it moves to the last row, index 0.
         */
        public void actionPerformed(ActionEvent e) {
            if (! dataSet.isOpen()) {
                return;
            }

            if (! modified) {
                return;
            }

            dataSet.cancel();
            dataSet.reset();

            if (dataSet.getLongRow() >= dataSet.getRowCount()) {
                dataSet.goToRow(dataSet.getRowCount() - 1);
            }

            modified = false;

            updateActionStates();
        }

    }

}
