/*
 * Provides an internal window for a cashier to file a market feedback note for the shop bound to
 * this register machine. On first open, a background worker checks the add permission and calls
 * loadData for three code tables plus the shop record. Its hook then runs applyData to fill the
 * lookup datasets and the shop fields, and closes the window if permission is missing or applying
 * fails. The type, title, content and detail editors all bind to one in-memory row in feedbackSet.
 * Submitting stamps the owner and shop ids, sends the row as a delta to the remote add and then
 * confirm calls, and empties the row for the next note.
 */
package com.jalratro.crosslink.retail.information.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.retail.document.intf.CashRegister;
import com.jalratro.crosslink.retail.information.intf.MarketFeedbackNote;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.WindowConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class MarketFeedbackFrame extends FunctionFrame {
    private JButton submitButton;
    private JButton closeButton;
    private JToolBar toolBar;
    private JPanel centerPanel;
    private JPanel shopPanel;
    private JLabel shopNumLabel;
    private JTextField shopNumField;
    private JLabel shopNameLabel;
    private JTextField shopNameField;
    private JPanel feedbackPanel;
    private JdbComboBox miTypeCombo;
    private JLabel miTypeLabel;
    private JdbTextField titleField;
    private JLabel titleLabel;
    private JLabel contentLabel;
    private JdbTextArea detailArea;
    private JScrollPane contentScrollPane;
    private JScrollPane detailScrollPane;
    private JdbTextArea contentArea;
    private JLabel detailLabel;
    private JPanel southPanel;
    /**
     * The single editable feedback row that every data-aware editor binds to; its 27 columns are
     * defined in buildUi and it is emptied after each successful submit.
     */
    private StorageDataSet feedbackSet;
    /**
     * Holds the shop record returned by CashRegister.get; applyData reads its first record for the
     * shop fields, and submit reads SHOP_ID, SHOP_NUM and SHOP_NAME from its current row.
     */
    private StorageDataSet shopSet;
    /**
     * Lookup source for the MI_TYPE pick list, filled from the MI_TYPE code table.
     */
    private StorageDataSet miTypeSet;
    /**
     * Lookup source for the PROGRESS pick list, filled from the MKF_PROG code table.
     */
    private StorageDataSet progressSet;
    /**
     * Lookup source for the EFFECTIVE pick list, filled from the BOOLEAN code table.
     */
    private StorageDataSet effectiveSet;
    private CloseAction closeAction = new CloseAction();
    private FeedbackAction feedbackAction = new FeedbackAction();

    /**
     * One worker serves both the initial load and every submit; each use replaces its worker and
     * hook before start is called.
     */
    private VisibleWireWorker wireWorker = new VisibleWireWorker();
    /**
     * Makes internalFrameOpened load data only once; the load hook sets it to false before
     * applying results.
     */
    private boolean needsInit = true;
    
    /**
     * Stays false until checkPermission runs; if it is still false when the load hook finishes,
     * the window closes itself.
     */
    private boolean canAddNote = false;
    /**
     * Built in loadData from the DETAIL_TEXT_MAX_SIZE parameter and queried in applyData for the
     * MKF.DETAIL length limit.
     */
    private PatternedCodeTable detailCodeTable;

    /**
     * Runs on the worker thread ahead of loadData, so canAddNote is set before the load hook reads
     * it.
     */
    private void checkPermission() throws Exception{
        VariantHolder filter = new VariantHolder();
        canAddNote = SysUserPaHelper.validate(null, "MARKET_FEEDBACK_NOTE_ADD", Global.UNKNOWN_ID, filter);
    }

    /**
     * Runs on the worker thread and returns an array whose index order applyData depends on: 0
     * BOOLEAN codes, 1 MKF_PROG codes, 2 MI_TYPE codes, 3 the shop record.
     */
    private Object loadData() throws Exception {
        Object[] restults = new Object[4];
        // get boole code
        restults[0] = SysCodeHelper.getRecordSet("BOOLEAN");
        restults[1] = SysCodeHelper.getRecordSet("MKF_PROG");
        restults[2] = SysCodeHelper.getRecordSet("MI_TYPE");
        CashRegister dataModule = new RMIProxy(
            Consumer.getDefaultConsumer().getSession()).newStub(CashRegister.class);
        VariantHolder data = new VariantHolder();
        VariantHolder errorMessage = new VariantHolder();
        data.value = new TransientRecordSet();
        // When the binding parameter is true, the current USER_ID goes as the third lookup key;
        // otherwise that key is null.
        boolean bindShop = BoolStr.getBoolean(SysParameterHelper.getValue("CASHIER_SHOP_EMPLOYEE_BINDING"));
        // The remote call reports failure as false plus a message; throwing here makes the whole
        // load fail, so no partial array is returned.
        if (!dataModule.get(new Object[] {
            (String) Consumer.getDefaultConsumer().getEnv("MACHINE_ID"),
            (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
            (bindShop ? Consumer.getDefaultConsumer().getEnv("USER_ID"): null)
        }, data, errorMessage)) {
          throw new RemoteException((String) errorMessage.value);
        }
        restults[3] = (RecordSet)data.value;
        // Only the table is built here; its value is parsed on the event thread in applyData.
        detailCodeTable = new PatternedCodeTable(SysParameterHelper.getValue(
            "DETAIL_TEXT_MAX_SIZE"));
        return restults;
    }

    /**
     * Called from the load hook on the event thread; it casts each element of the array from
     * loadData in that fixed order.
     */
    private void applyData(Object data) {
        Object[] results = (Object[]) data;
        DataSetHelper.loadFromRecordSet(effectiveSet, (RecordSet) results[0]);
        DataSetHelper.loadFromRecordSet(progressSet, (RecordSet) results[1]);
        DataSetHelper.loadFromRecordSet(miTypeSet, (RecordSet) results[2]);
        DataSetHelper.loadFromRecordSet(shopSet, (RecordSet) results[3]);
        // A missing or unparsable MKF.DETAIL entry is swallowed and leaves 0, so the detail area
        // keeps its default document.
        int detailSize = 0;
        try{
            detailSize =
                Integer.parseInt(detailCodeTable.get(
                    new String[] {"MKF.DETAIL"}, null));
        }catch(Exception e){}
        // Only a positive size installs a capped document; for example "500" limits the detail
        // text to 500 characters, while "0" or "-1" changes nothing.
        if(detailSize > 0){
            detailArea.setDocument(new DBPlainDocument(
                CharacterCase.normal, detailSize));
        }
        // Reads record 0 of the shop result; if this throws, the hook's catch shows the error and
        // closes the window.
        shopNumField.setText(((RecordSet) results[3]).getRecord(0).getField("SHOP_NUM").getString());
        shopNameField.setText(((RecordSet) results[3]).getRecord(0).getField("SHOP_NAME").getString());
    }

    /**
     * Builds the whole layout eagerly; a failure in buildUi is only printed, so the window is
     * still created. pack then resizes it to its preferred size, replacing the 600 by 400 size
     * while keeping the 0,0 origin.
     */
    public MarketFeedbackFrame() {
        super();
        setBounds(0, 0, 600, 400);
        try {
            buildUi();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        pack();
    }

    /**
     * Creates every dataset, defines and opens the feedback row's columns, and lays out the
     * toolbar, shop panel and feedback panel. No data is loaded here; that waits for the opened
     * event.
     */
    private void buildUi() throws Exception {
        shopSet = new StorageDataSet();
        effectiveSet = new StorageDataSet();
        progressSet = new StorageDataSet();
        miTypeSet = new StorageDataSet();
        feedbackSet = new StorageDataSet();
        Column column1 = new Column();
        column1.setModel("MKF.SHOP_ID");
        column1.setVisible(0);
        Column column2 = new Column();
        column2.setModel("SHOP.SHOP_NUM");
        Column column3 = new Column();
        column3.setModel("SHOP.SHOP_NAME");
        Column column4 = new Column();
        column4.setModel("MKF.MKF_NUM");
        Column column5 = new Column();
        column5.setModel("MKF.DOC_DATE");
        Column column6 = new Column();
        column6.setModel("MKF.UNIT_ID");
        column6.setVisible(0);
        Column column7 = new Column();
        column7.setModel("SYS_UNIT.UNIT_CODE");
        column7.setVisible(0);
        Column column8 = new Column();
        column8.setModel("SYS_UNIT.UNIT_NAME");
        column8.setVisible(0);
        Column column9 = new Column();
        column9.setModel("MKF.MI_TYPE");
        column9.setVisible(0);
        Column column10 = new Column();
        column10.setModel("SYS_CODE_DESC.MI_TYPE_DESC");
        // Choosing a DESCRIPTION from miTypeSet writes the matching CODE into the MI_TYPE column,
        // so the combo shows text while the row stores the code.
        column10.setPickList(new PickListDescriptor(miTypeSet,
            new String[] {"CODE"}, new String[] {"DESCRIPTION"},
            new String[] {"MI_TYPE"}, "DESCRIPTION", true));
        Column column11 = new Column();
        column11.setModel("MKF.TITLE");
        Column column12 = new Column();
        column12.setModel("MKF.CONTENT");
        column12.setEditable(true);
        Column column13 = new Column();
        column13.setModel("MKF.DETAIL");
        column13.setEditable(true);
        Column column14 = new Column();
        column14.setModel("MKF.OPR_ID");
        column14.setVisible(0);
        Column column15 = new Column();
        column15.setModel("OPR.OPR_NUM");
        Column column16 = new Column();
        column16.setModel("OPR.OPR_NAME");
        Column column17 = new Column();
        column17.setModel("MKF.OP_TIME");
        Column column18 = new Column();
        column18.setModel("MKF.SMTR_ID");
        column18.setVisible(0);
        Column column19 = new Column();
        column19.setModel("SMTR.SMTR_NUM");
        Column column20 = new Column();
        column20.setModel("SMTR.SMTR_NAME");
        Column column21 = new Column();
        column21.setModel("MKF.SMT_TIME");
        Column column22 = new Column();
        column22.setModel("MKF.EFFECTIVE");
        column22.setVisible(0);
        Column column23 = new Column();
        column23.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
        // Same pick-list pattern: an EFFECTIVE_DESC choice stores the matching BOOLEAN code in
        // EFFECTIVE.
        column23.setPickList( new PickListDescriptor(effectiveSet,
            new String[] {"CODE"}, new String[] {"DESCRIPTION"},
            new String[] {"EFFECTIVE"}, "DESCRIPTION", true));
        Column column24 = new Column();
        column24.setModel("MKF.PROGRESS");
        column24.setVisible(0);
        Column column25 = new Column();
        column25.setModel("SYS_CODE_DESC.PROGRESS_DESC");
        // Same pick-list pattern: a PROGRESS_DESC choice stores the matching MKF_PROG code in
        // PROGRESS.
        column25.setPickList(new PickListDescriptor(progressSet,
            new String[] {"CODE"}, new String[] {"DESCRIPTION"},
            new String[] {"PROGRESS"}, "DESCRIPTION", true));
        Column column26 = new Column();
        column26.setModel("MKF.REMARKS");
        Column column27 = new Column();
        column27.setModel("MKF.SYN_SN");
        feedbackSet.setColumns(new Column[] {column1, column2, column3, column4,
            column5, column6, column7, column8, column9, column10, column11,
            column12, column13, column14, column15, column16, column17,
            column18, column19, column20, column21, column22, column23,
            column24, column25, column26, column27});
        // Opened before any editor binds to it, so setBigDecimal, post and empty work on it later.
        feedbackSet.open();
        getContentPane().setLayout(new BorderLayout());
        // Close requests are not handled by Swing directly; they reach internalFrameClosing, which
        // interrupts the worker before disposing.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addInternalFrameListener(new ThisInternalFrameListener());
        setResizable(true);
        setMaximizable(true);
        setIconifiable(true);
        setClosable(true);
        setTitle("市场反馈");
        toolBar = new JToolBar(
            DataModel.getDefault().getCaption("TOOL_BAR"));
        getContentPane().add(toolBar, BorderLayout.NORTH);
        closeButton = new JButton();
        closeButton.setAction(closeAction);
        // The action supplies the icon and tooltip; clearing the text afterwards leaves an
        // icon-only button.
        closeButton.setText("");
        toolBar.add(closeButton);
        toolBar.addSeparator();
        submitButton = new JButton();
        submitButton.setAction(feedbackAction);
        submitButton.setText("");
        toolBar.add(submitButton);
        centerPanel = new JPanel();
        centerPanel.setLayout(new BorderLayout());
        getContentPane().add(centerPanel, BorderLayout.CENTER);
        shopPanel = new JPanel();
        GridBagLayout shopPanelGridbag = new GridBagLayout();
        // The 5-pixel entries act as spacers: columns 0, 3 and 6 are margins, labels sit in
        // columns 1 and 4, fields in 2 and 5, and row 1 is a bottom gap.
        shopPanelGridbag.rowHeights = new int[] {0,5};
        shopPanelGridbag.columnWidths = new int[] {5,0,0,5,0,0,5};
        shopPanel.setLayout(shopPanelGridbag);
        shopPanel.setBorder(new TitledBorder(null, MessageFormat.format(
            DataModel.getDefault().getCaption("INFO_OF"), new Object[] {
                DataModel.getDefault().getCaption("SHOP")}),
            TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null,
            null));
        centerPanel.add(shopPanel, BorderLayout.NORTH);
        shopNumLabel = new JLabel();
        shopNumLabel.setText(
            DataModel.getDefault().getLabel("SHOP.SHOP_NUM"));
        shopPanel.add(shopNumLabel, new GridBagConstraints(1, 0, 1, 1,
            0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
            0, 0, 0, 0), 0, 0));
        shopNumField = new JTextField();
        shopNumField.setEditable(false);
        shopNumField.setColumns(10);
        shopPanel.add(shopNumField, new GridBagConstraints(2, 0, 1, 1,
            0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));
        shopNameLabel = new JLabel();
        shopNameLabel.setText(
            DataModel.getDefault().getLabel("SHOP.SHOP_NAME"));
        shopPanel.add(shopNameLabel, new GridBagConstraints(4, 0, 1, 1,
            0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
            0, 0, 0, 0), 0, 0));
        shopNameField = new JTextField();
        shopNameField.setEditable(false);
        shopNameField.setColumns(20);
        // Only the shop name field has horizontal weight, so it absorbs any extra width in this
        // row.
        shopPanel.add(shopNameField, new GridBagConstraints(5, 0, 1, 1,
            1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));
        feedbackPanel = new JPanel();
        GridBagLayout feedbackPanelGridbag = new GridBagLayout();
        // Rows 0, 2, 4 and 7 hold the type, title, content and detail; content spans rows 4 to 5,
        // detail spans 7 to 8, and the 5-pixel rows separate them.
        feedbackPanelGridbag.rowHeights = new int[] {0,5,0,5,0,5,5,0,5};
        feedbackPanelGridbag.columnWidths = new int[] {5,0,0,5};
        feedbackPanel.setLayout(feedbackPanelGridbag);
        feedbackPanel.setBorder(new TitledBorder(null, "反馈信息",
            TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,
            null, null));
        centerPanel.add(feedbackPanel, BorderLayout.CENTER);
        miTypeLabel = new JLabel();
        miTypeLabel.setText(
            DataModel.getDefault().getLabel("MKF.MI_TYPE"));
        feedbackPanel.add(miTypeLabel, new GridBagConstraints(1, 0, 1, 1,
            0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
            0, 0, 0, 0), 0, 0));
        miTypeCombo = new JdbComboBox();
        miTypeCombo.setDataSet(feedbackSet);
        miTypeCombo.setColumnName("MI_TYPE_DESC");
        // A prototype of eight 'A' characters fixes the combo's preferred width regardless of how
        // long the descriptions are.
        miTypeCombo.setPrototypeDisplayValue(StringUtilities
            .stringOfChar('A', 8));
        feedbackPanel.add(miTypeCombo, new GridBagConstraints(2, 0, 1, 1,
            1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));
        titleLabel = new JLabel();
        feedbackPanel.add(titleLabel, new GridBagConstraints(1, 2, 1, 1,
            0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));
        titleLabel.setText(
            DataModel.getDefault().getLabel("MKF.TITLE"));
        titleField = new JdbTextField();
        feedbackPanel.add(titleField, new GridBagConstraints(2, 2, 8, 1,
            0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));
        titleField.setDataSet(feedbackSet);
        titleField.setColumnName("TITLE");
        contentLabel = new JLabel();
        feedbackPanel.add(contentLabel, new GridBagConstraints(1, 4, 1, 1,
            0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));
        contentLabel.setText(
            DataModel.getDefault().getLabel("MKF.CONTENT"));
        contentScrollPane = new JScrollPane();
        contentScrollPane.setBorder(new EtchedBorder(
            EtchedBorder.LOWERED));
        // The ipady of 40 adds height to the content area's minimum; the detail area below gets 60
        // and the only vertical weight, so it takes any extra height.
        feedbackPanel.add(contentScrollPane, new GridBagConstraints(2, 4, 8,
            2, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 40));
        contentArea = new JdbTextArea();
        contentArea.setDataSet(feedbackSet);
        contentArea.setColumnName("CONTENT");
        contentScrollPane.setViewportView(contentArea);
        detailLabel = new JLabel();
        feedbackPanel.add(detailLabel, new GridBagConstraints(1, 7, 1, 1,
            0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));
        detailLabel.setText(
            DataModel.getDefault().getLabel("MKF.DETAIL"));
        detailScrollPane = new JScrollPane();
        detailScrollPane.setBorder(new EtchedBorder(
            EtchedBorder.LOWERED));
        feedbackPanel.add(detailScrollPane, new GridBagConstraints(2, 7, 8, 2,
            0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 0), 0, 60));
        detailArea = new JdbTextArea();
        detailArea.setDataSet(feedbackSet);
        detailArea.setColumnName("DETAIL");
        detailScrollPane.setViewportView(detailArea);
        southPanel = new JPanel();
        southPanel.setLayout(new BorderLayout());
        // Left empty here; the opened listener passes it to attachDesktop together with the
        // toolbar and center panel.
        getContentPane().add(southPanel, BorderLayout.SOUTH);
    }

    /**
     * Routes the toolbar close through doDefaultCloseAction, which fires the closing event that
     * the listener handles.
     */
    private class CloseAction extends AbstractAction {
        CloseAction() {
            super(DataModel.getDefault().getCaption("CLOSE"),
                  null);
            // Icon resources are loaded only at run time, so a visual designer can build the
            // action without them.
            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON,
                         new ImageIcon(getClass().getClassLoader().getResource(
                    "com/jalratro/workbench/resources/buttons/close.png")));
            }
            putValue(SHORT_DESCRIPTION,
                     DataModel.getDefault().getCaption("CLOSE"));
        }

        public void actionPerformed(ActionEvent e) {
            doDefaultCloseAction();
        }
    }

    /**
     * Drives a submit: posts the row, sends it as a delta, then adds and confirms the note
     * remotely, all on the shared worker.
     */
    private class FeedbackAction extends AbstractAction {
        FeedbackAction() {
            super(DataModel.getDefault().getCaption("SUBMIT"),
                  null);
            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON,
                         new ImageIcon(getClass().getClassLoader().getResource(
                    "com/jalratro/workbench/resources/buttons/run.png")));
            }
            putValue(SHORT_DESCRIPTION,
                     DataModel.getDefault().getCaption("SUBMIT"));
        }

        /**
         * By the time submit runs, the load callbacks have cleared the corrector and resumer, so
         * only the worker and hook set here are active.
         */
        public void actionPerformed(ActionEvent e) {
            wireWorker.setWorker(new WireWorker.Worker() {
                public Object work() throws Throwable {
                    // The owner unit and shop ids are not edited by the user; they are stamped
                    // just before post from the session and the current row of shopSet.
                    feedbackSet.setBigDecimal("UNIT_ID",
                        (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
                    feedbackSet.setBigDecimal("SHOP_ID",
                        shopSet.getBigDecimal("SHOP_ID"));
                    // Post commits pending edits from the bound editors, so the delta built next
                    // includes them.
                    feedbackSet.post();
                    DeltaRecordSet delta = new DeltaRecordSet();
                    DataSetHelper.saveToDeltaRecordSet(
                        feedbackSet, delta, false, false);
                    VariantHolder marketFeedbackNoteId = new VariantHolder();
                    VariantHolder realNum = new VariantHolder();
                    VariantHolder errorMessage = new VariantHolder();
                    MarketFeedbackNote dataModule =
                        new RMIProxy(
                            Consumer.getDefaultConsumer().getSession()).
                        newStub(MarketFeedbackNote.class);
                    // The note id filled in by add is the key passed to confirm; a false from
                    // either call becomes a RemoteException carrying the server message.
                    if (!dataModule.add(null, delta, marketFeedbackNoteId,
                                        realNum, errorMessage)) {
                        throw new RemoteException((String) errorMessage.value);
                    }
                    if (!dataModule.confirm(marketFeedbackNoteId.value, null,
                                            errorMessage)) {
                        throw new RemoteException((String) errorMessage.value);
                    }
                    return new Object[] {marketFeedbackNoteId.value,
                                        realNum.value};
                }
            });
            wireWorker.setHook(new WireWorker.Hook() {
                public void hook(Object data) {
                    JOptionPane.showMessageDialog(MarketFeedbackFrame.this,
                                                  DataModel.getDefault().
                                                  getSentence("MSG_DONE"),
                                                  getTitle(),
                                                  JOptionPane.
                                                  INFORMATION_MESSAGE);
                    // After the success message, emptying the row clears the editors for a new
                    // note, and the shop fields are set again from the current row of shopSet.
                    feedbackSet.empty();
                    shopNumField.setText(shopSet.getString("SHOP_NUM"));
                    shopNameField.setText(shopSet.getString("SHOP_NAME"));
                }
            });
            wireWorker.start();
        }
    }

    /**
     * Owns the window lifecycle: it starts the one-time load on open, interrupts work on closing,
     * and disposes the enclosing window once closed.
     */
    private class ThisInternalFrameListener extends InternalFrameAdapter {
        public void internalFrameOpened(InternalFrameEvent e) {
            // Guards against reloading if the opened event is delivered again after a successful
            // load.
            if (!needsInit) {
                return;
            }
            wireWorker.attachDesktop(getTitle(),
                                     3,
                                     southPanel, new Component[] {
                                     toolBar,centerPanel});
            // Permission is checked before loading, both on the worker thread, so a denial still
            // loads data but the hook then closes the window.
            wireWorker.setWorker(new WireWorker.Worker() {
                public Object work() throws Throwable {
                    checkPermission();
                    return loadData();
                }
            });
            wireWorker.setHook(new WireWorker.Hook() {
                public void hook(Object data) {
                    // The init callbacks clear themselves, so a later submit does not inherit this
                    // load's corrector or resumer.
                    wireWorker.setHook(null);
                    wireWorker.setCorrector(null);
                    wireWorker.setResumer(null);
                    needsInit = false;
                    boolean status = true;
                    try {
                        applyData(data);
                    } catch (Exception ex) {
                        status = false;
                        JOptionPane.showMessageDialog(MarketFeedbackFrame.this,
                                                      ExceptionFormat.format(
                            ex),
                                                      getTitle(),
                                                      JOptionPane.
                                                      ERROR_MESSAGE);
                    }
                    // Closes without a message when the permission is missing; when applyData
                    // failed, the error dialog has already been shown.
                    if(!canAddNote || !status)
                        fireInternalFrameEvent(InternalFrameEvent.
                                            INTERNAL_FRAME_CLOSING);
                }
            });
            // A failed load clears the callbacks and closes the window instead of leaving a
            // half-filled form.
            wireWorker.setCorrector(new WireWorker.Corrector() {
                public void correct(Throwable ex) {
                    wireWorker.setHook(null);
                    wireWorker.setCorrector(null);
                    wireWorker.setResumer(null);
                    fireInternalFrameEvent(InternalFrameEvent.
                                           INTERNAL_FRAME_CLOSING);
                }
            });
            // The resume path also clears the callbacks and closes the window, the same as a
            // failure.
            wireWorker.setResumer(new WireWorker.Resumer() {
                public void resume() {
                    wireWorker.setHook(null);
                    wireWorker.setCorrector(null);
                    wireWorker.setResumer(null);
                    fireInternalFrameEvent(InternalFrameEvent.
                                           INTERNAL_FRAME_CLOSING);
                }
            });
            wireWorker.start();
        }

        /**
         * The worker is interrupted before dispose, so a load or submit that is still running is
         * stopped with the window.
         */
        public void internalFrameClosing(InternalFrameEvent e) {
            wireWorker.interrupt();
            dispose();
        }

        /**
         * After this frame closes, any top-level Window still holding the toolbar is disposed too;
         * with no ancestor the instanceof check fails and nothing happens.
         */
        public void internalFrameClosed(InternalFrameEvent e) {
            Container frame = toolBar.getTopLevelAncestor();
            if (frame instanceof Window) {
                ((Window) frame).dispose();
            }
        }
    }
}
