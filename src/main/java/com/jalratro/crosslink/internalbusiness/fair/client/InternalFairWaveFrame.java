/*
 * Shows a read-only list of the waves of one fair, with the fair's number and name above it.
 * bindParent or showByNumber sets fairNumber and swEnabled, fills the header and shows the frame.
 * prepareData and prepared use fairNumber to load the fair's participant groups and keep those of
 * type WV in waveDataSet, and listEntity uses it to fetch the wave rows. waveDataSet feeds the
 * lookup that turns each wave row's participant number into a name, and swEnabled decides whether
 * SW_NUM is shown. Double-clicking the fair number opens the fair itself.
 */
package com.jalratro.crosslink.internalbusiness.fair.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.internalbusiness.fair.intf.InternalFair;
import com.jalratro.crosslink.sales.fair.intf.SalesFair;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class InternalFairWaveFrame extends SingleDataSetFrame {

    private JTextField tfrNumField;
    private JLabel tfrNumLabel;
    private JTextField tfrNameField;
    private JLabel tfrNameLabel;
    /**
     * Holds only participant groups of type WV, filled in prepared; it is the pick-list source for
     * the participant name column, so names stay blank until it is loaded.
     */
    private StorageDataSet waveDataSet;
    /**
     * Shared list of open frames handed in by bindParent; this frame adds itself there and the
     * close listener removes it. It stays null when the frame is opened through showByNumber.
     */
    private ArrayList<JInternalFrame> parentFrames;
    /**
     * Key of the fair whose waves are listed; sent to both the participant-group query and the
     * wave query.
     */
    private String fairNumber;
    /**
     * Taken from the fair's SW_ENABLED flag; false until bindParent or showByNumber sets it, so
     * SW_NUM stays hidden by default.
     */
    private boolean swEnabled = false;

    public InternalFairWaveFrame() {
        // These bounds are provisional: pack() at the end resizes the frame to its preferred size.
        this.setBounds(0, 0, 500, 375);
        try {
            buildFormLayout();
        }
        catch (Exception ex) {
            // A failure while building is only printed, so construction goes on with whatever was
            // built.
            ex.printStackTrace();
        }
        this.addInternalFrameListener(new InternalFrameAdapter() {
            public void internalFrameClosed(InternalFrameEvent e) {
                super.internalFrameClosed(e);
                // Null when the frame was opened through showByNumber, which never registers it in
                // a list.
                if (parentFrames != null) {
                    parentFrames.remove(InternalFairWaveFrame.this);
                }
            }
        });
        pack();
        UIHelper.enableHyperlink(tfrNumLabel, true);
    }

    private void buildFormLayout() {
        waveDataSet = new StorageDataSet();

        Column waveNumColumn = new Column();
        waveNumColumn.setModel("TFR_WAVE.WAVE_NUM");

        Column waveParticipantNumColumn = new Column();
        waveParticipantNumColumn.setModel("TFR_WAVE.WAVE_PGP_NUM");
        waveParticipantNumColumn.setVisible(0);

        Column waveParticipantNameColumn = new Column();
        // Lookup column: for each wave row it finds the waveDataSet row whose PGP_NUM equals this
        // row's WAVE_PGP_NUM and shows that row's PGP_NAME; the hidden column above carries the
        // key.
        waveParticipantNameColumn.setPickList(new PickListDescriptor(waveDataSet,
                new String[]{"PGP_NUM"},
                new String[]{"PGP_NAME"},
                new String[]{"WAVE_PGP_NUM"},
                "PGP_NAME", true));
        waveParticipantNameColumn.setModel("TFR_WAVE_PGP.WAVE_PGP_NAME");
        waveParticipantNameColumn.setHeaderForeground(SystemColor.activeCaption);

        Column swNumColumn = new Column();
        swNumColumn.setModel("TFR_WAVE.SW_NUM");

        Column fromDateColumn = new Column();
        fromDateColumn.setModel("TFR_WAVE.FROM_DATE");

        Column toDateColumn = new Column();
        toDateColumn.setModel("TFR_WAVE.TO_DATE");

        dataSet.setColumns(new Column[]{waveNumColumn, waveParticipantNumColumn,
                waveParticipantNameColumn,
                swNumColumn, fromDateColumn, toDateColumn});

        setTitle(DataModel.getDefault().getCaption("TFR_WAVE"));

        // Sized in rows so it follows the font: with a row height of 16 it asks for 480 by 240
        // pixels.
        listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() *
                30, listTable.getRowHeight() * 15));

        /* 隐藏增删改按钮 */
        this.newButton.setVisible(false);
        this.deleteButton.setVisible(false);
        this.saveButton.setVisible(false);
        this.cancelButton.setVisible(false);
        // Also hides the component right after cancelButton in the toolbar; getComponent fails if
        // cancelButton is the last one.
        mainToolBar.getComponent(mainToolBar.getComponentIndex(cancelButton) +
                                 1).
                setVisible(false);

        titlePanel.setBorder(new TitledBorder(null,
                                              DataModel.getDefault().getCaption(
                "INFO"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        GridBagLayout gridBagLayout = new GridBagLayout();
        // Columns 0, 3 and 6 are 5-pixel gaps around the label and field pairs in columns 1-2 and
        // 4-5; row 1 is a 5-pixel strip under the single content row.
        gridBagLayout.rowHeights = new int[] {0, 5};
        gridBagLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
        titlePanel.setLayout(gridBagLayout);

        // tfr_num_label
        tfrNumLabel = new JLabel();
        tfrNumLabel.setText(DataModel.getDefault().getLabel("TFR.TFR_NUM"));
        titlePanel.add(tfrNumLabel,
                       new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));

        // tfr_num
        tfrNumField = new JTextField();
        tfrNumField.setColumns(10);
        tfrNumField.setEditable(false);
        tfrNumField.addMouseListener(new TfrNumFieldMouseListener());
        titlePanel.add(tfrNumField,
                       new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));

        // tfr_name_label
        tfrNameLabel = new JLabel();
        tfrNameLabel.setText(DataModel.getDefault().getLabel("TFR.TFR_NAME"));
        titlePanel.add(tfrNameLabel,
                       new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                                              GridBagConstraints.WEST,
                                              GridBagConstraints.NONE,
                                              new Insets(0, 0, 0, 0), 0, 0));

        // tfr_name
        tfrNameField = new JTextField();
        tfrNameField.setEditable(false);
        // Only the name field has horizontal weight, so it takes all extra width while the number
        // field keeps its 10 columns.
        titlePanel.add(tfrNameField,
                       new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
                                              GridBagConstraints.CENTER,
                                              GridBagConstraints.HORIZONTAL,
                                              new Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     * View rights come from the INTERNAL_FAIR_VIEW privilege; insert, modify and delete are always
     * off, matching the hidden edit buttons.
     */
    protected void checkPrivileges() throws Exception {
        VariantHolder eh = new VariantHolder();
        canView = SysUserPaHelper.validate(null, "INTERNAL_FAIR_VIEW",
                                           Global.UNKNOWN_ID, eh);
        canInsert = false;
        canModify = false;
        canDelete = false;
    }

    /**
     * Loads every participant group of the fair through the SalesFair service; a false return
     * becomes a RemoteException carrying the server's message, and the result goes back in a
     * one-element array for prepared.
     */
    protected Object prepareData() throws Exception {
        refreshWhenOpened = true;
        RecordSet[] rss = new RecordSet[1];
        VariantHolder resultHolder = new VariantHolder();
        resultHolder.value = new TransientRecordSet();
        VariantHolder eh = new VariantHolder();
        SalesFair fair = (new RMIProxy(
                Consumer.getDefaultConsumer().getSession()
                )).newStub(SalesFair.class);
        if (!fair.listParticipantGroup(fairNumber, null, resultHolder, eh)) {
            throw new RemoteException((String) eh.value);
        }
        rss[0] = (RecordSet) resultHolder.value;
        return rss;
    }

    protected void prepared(Object data) {
        RecordSet rs = ((RecordSet[]) data)[0];
        // waveDataSet takes its columns from the result's record format, so the lookup works only
        // if that format has PGP_NUM and PGP_NAME.
        DataSetHelper.loadMetaFromRecordFormat(waveDataSet, rs.getFormat());
        waveDataSet.open();
        for (int i = 0; i < rs.recordCount(); i++) {
            // Keeps only groups whose PGP_TYPE is exactly WV: of three groups typed WV, another
            // type and WV, two rows reach waveDataSet, each posted before the next is read.
            if (rs.getRecord(i).getField("PGP_TYPE").getString().equals("WV")) {
                waveDataSet.insertRow(false);
                DataSetHelper.loadRowFromRecord(waveDataSet, rs.getRecord(i));
                waveDataSet.post();
            }
        }

        // 1 shows the column and 0 hides it, as in the column setup; swEnabled must already be
        // set, which bindParent and showByNumber do before show().
        dataSet.getColumn("SW_NUM").setVisible(swEnabled ? 1 : 0);
    }

    /**
     * Passes the list criteria to InternalFair.listWave for the current fairNumber and returns the
     * holder's value as is; a false return becomes a RemoteException with the server's message.
     */
    protected Object listEntity(Object criteria) throws Exception {
        VariantHolder resultHolder = new VariantHolder();

        resultHolder.value = new TransientRecordSet();
        VariantHolder eh = new VariantHolder();

        InternalFair fair = (new RMIProxy(Consumer.
                getDefaultConsumer().getSession())).
                                           newStub(InternalFair.class);

        if (!fair.listWave(fairNumber, criteria, resultHolder, eh)) {
            throw new RemoteException((String) eh.value);
        }

        return resultHolder.value;
    }

    /**
     * masterDataSet must be positioned on the fair's row, since TFR_NUM, TFR_NAME and SW_ENABLED
     * are read from its current row. The frame joins parentFrames before it is shown, and the
     * close listener takes it out again.
     */
    public void bindParent(ArrayList<JInternalFrame> parentFrames,
                           StorageDataSet masterDataSet) {
        this.fairNumber = masterDataSet.getString("TFR_NUM");
        tfrNumField.setText(fairNumber);
        tfrNameField.setText(masterDataSet.getString("TFR_NAME"));
        swEnabled = BoolStr.getBoolean(masterDataSet.getString("SW_ENABLED"));
        parentFrames.add(this);
        this.parentFrames = parentFrames;
        Workbench.workArea.add(this);
        show();
    }

    public void showByNumber(String tfrNum) {
        // tfrNum must not be null; the value @ stands for the fair named by the
        // DEFAULT_INTERNAL_FAIR_NUMBER system parameter.
        if (tfrNum.equals("@")) {
            this.fairNumber = SysParameterHelper.getValue(
                    "DEFAULT_INTERNAL_FAIR_NUMBER");
        } else {
            this.fairNumber = tfrNum;
        }

        VariantHolder resultHolder = new VariantHolder();
        resultHolder.value = new TransientRecordSet();
        VariantHolder eh = new VariantHolder();

        SalesFair fair = (new RMIProxy(
                Consumer.getDefaultConsumer().getSession()
                )).newStub(SalesFair.class);
        try {
            // fairNumber is already set at this point, even if this lookup fails.
            if (!fair.get(fairNumber, resultHolder, eh)) {
                throw new Exception((String) eh.value);
            }
            RecordSet rs = (RecordSet) resultHolder.value;
            // Only the first record is read; an empty result throws and is reported below, so the
            // frame is never shown.
            tfrNumField.setText(rs.getRecord(0).getField("TFR_NUM").getString());
            tfrNameField.setText(rs.getRecord(0).getField("TFR_NAME").
                                 getString());
            swEnabled = BoolStr.getBoolean(rs.getRecord(0).getField(
                    "SW_ENABLED").
                                           getString());
            // Shown only after the fair loads; any failure above leaves it unshown and is
            // reported below.
            Workbench.workArea.add(this);
            show();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            // Falls back to the exception's own text when it has no message, so the dialog still
            // says something.
            JOptionPane.showMessageDialog(null, ex.getMessage() != null ? ex.getMessage() : ex.toString(),
                                          getTitle(), JOptionPane.ERROR_MESSAGE);
        }
    }

    private class TfrNumFieldMouseListener extends MouseAdapter {
        public void mouseClicked(MouseEvent e) {
            // Needs at least two clicks and a non-blank number; the trimmed number is the key
            // passed to InternalFairFrame along with this frame.
            if ((e.getClickCount() >= 2) &&
                (tfrNumField.getText().trim().length() != 0)) {
                new InternalFairFrame().showByKey(InternalFairWaveFrame.this,
                                                  tfrNumField.getText().trim());
            }
        }
    }

}
