/*
 * Read-only balance sheet screen built on SingleDataSetFrame, with four asset columns followed by
 * four liability columns, all bound by model key. The constructor lays out those columns and a
 * to-date picker in the toolbar, then removes the editing controls. When the base frame asks
 * listEntity for rows, it sends only the picked date to the BalanceSheet service over RMI and
 * returns the record set the service fills. checkPrivileges allows viewing through the
 * BALANCE_SHEET check and refuses insert, modify and delete.
 */
package com.jalratro.crosslink.finance.report.client;

import com.borland.dx.dataset.Column;
import com.jalratro.crosslink.finance.report.intf.BalanceSheet;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.swing.JDatePicker;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Balance Sheet Frame
 */
public class BalanceSheetFrame extends SingleDataSetFrame {

    public BalanceSheetFrame() {
        setBounds(0, 0, 800, 600);
        try {
            // A failure while building the view is printed, and the frame is still set up.
            initBalanceSheetView();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Turns off the base frame's advanced filter mode; the date picker is the only input
        // listEntity reads.
        advancedFilterModeEnabled = false;

        // The report cannot be edited, so new, save, cancel and delete are each disabled and their
        // buttons hidden.
        newAction.setEnabled(false);
        newButton.setVisible(false);
        saveAction.setEnabled(false);
        saveButton.setVisible(false);
        cancelAction.setEnabled(false);
        cancelButton.setVisible(false);
        deleteAction.setEnabled(false);
        deleteButton.setVisible(false);

        // Also hides the toolbar component that sits right after the cancel button.
        mainToolBar.getComponentAtIndex(mainToolBar.
                                        getComponentIndex(cancelButton) + 1).
                setVisible(false);
        maxRowsLabel.setVisible(false);
        maxRowsSpinner.setVisible(false);

        // Sorting stays off so rows keep the order the service returned them in.
        listTable.setColumnSortEnabled(false);

        pack();
    }

    private void initBalanceSheetView() {
        Column c;
        //资产列
        c = new Column();
        c.setModel("BAL_SHT.ASST_DESC");
        Column c1 = new Column();
        c1.setModel("BAL_SHT.ASST_SEQ_NUM");
        Column c2 = new Column();
        c2.setModel("BAL_SHT.ASST_BGN_BAL");
        Column c3 = new Column();
        c3.setModel("BAL_SHT.ASST_END_BAL");
        //负债列
        Column c4 = new Column();
        c4.setModel("BAL_SHT.DEBT_DESC");
        Column c5 = new Column();
        c5.setModel("BAL_SHT.DEBT_SEQ_NUM");
        Column c6 = new Column();
        c6.setModel("BAL_SHT.DEBT_BGN_BAL");
        Column c7 = new Column();
        c7.setModel("BAL_SHT.DEBT_END_BAL");
        // Asset group first, then liability group, so each row carries one asset line and one
        // liability line.
        dataSet.setColumns(new Column[]{
                c, c1, c2, c3, c4, c5, c6,c7});
        dataSet.setEditable(false);

        setTitle(DataModel.getDefault().getCaption("BAL_SHT"));

        // Sized in row heights: 16-pixel rows give 720 by 352 pixels.
        listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() *
                45,
                listTable.getRowHeight() * 22));//设置表格中的内容大小，写进子类里。

        datePanel = new JPanel();
        GridBagLayout gridBagLayout1 = new GridBagLayout();
        // Column 2 holds no component but has a 5-pixel minimum width, leaving a gap between
        // picker and filler.
        gridBagLayout1.columnWidths = new int[]{
                0, 0, 5};
        datePanel.setLayout(gridBagLayout1);
        mainToolBar.add(datePanel);
        toDateLabel = new JLabel();
        toDateLabel.setText(DataModel.getDefault().getLabel("TO_DATE"));
        datePanel.add(toDateLabel, new GridBagConstraints(0, 0, 1,
                1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        toDatePicker = new JDatePicker();
        datePanel.add(toDatePicker, new GridBagConstraints(1, 0, 1,
                1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 5), 0, 0));
        fillerPanel = new JPanel();
        // The filler in column 3 takes all spare width (weightx 1), so the label and picker stay
        // packed to the left.
        datePanel.add(fillerPanel, new GridBagConstraints(3, 0, 1,
                1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
    }

    protected void checkPrivileges() throws Exception {
        VariantHolder message = new VariantHolder();
        // View right comes from the BALANCE_SHEET check with Global.UNKNOWN_ID; the message holder
        // is filled but not read here.
        canView = SysUserPaHelper.validate(null, "BALANCE_SHEET",
                                           Global.UNKNOWN_ID, message);

        // Fixed to false whatever the user's rights, in line with the hidden edit buttons.
        canInsert = false;
        canModify = false;
        canDelete = false;
    }

    /**
     * Ignores the filter argument; the picker's date under the TO_DATE key is the whole query.
     */
    protected Object listEntity(Object filter) throws Exception {
        Map clause = new HashMap();
        clause.put("TO_DATE", toDatePicker.getDate());

        VariantHolder serviceData = new VariantHolder();
        // Preloaded with an empty TransientRecordSet for the service to fill.
        serviceData.value = new TransientRecordSet();
        VariantHolder message = new VariantHolder();

        // A false return carries its reason in message, which is rethrown as the exception text.
        if (!new RMIProxy(Consumer.getDefaultConsumer().getSession())
            .newStub(BalanceSheet.class).report(
            clause, serviceData, message)) {
            throw new Exception((String) message.value);
        }

        return serviceData.value;
    }

    private JLabel toDateLabel;
    /**
     * Read on each listEntity call, so a changed date takes effect on the next load.
     */
    private JDatePicker toDatePicker;
    private JPanel datePanel;
    private JPanel fillerPanel;
}
