/*
 * Swing list frame for editing basic salary rows, each an employee, a salary item and an amount.
 * The user types or picks an employee number and a salary item number, and column listeners
 * resolve them into the hidden ID columns and read-only name columns. A record chosen in a picker
 * dialog is cached so that the following validate call can use it instead of querying again.
 * prepareData loads all salary items from the server, and prepared uses them to configure a spread
 * view. The toolbar check box switches the table between that spread view and the plain data set.
 */
package com.jalratro.crosslink.humanresource.salary.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.SysPersonnelHelper;
import com.jalratro.crosslink.humanresource.config.client.SalaryItemFrame;
import com.jalratro.crosslink.humanresource.config.intf.SalaryItem;
import com.jalratro.crosslink.humanresource.salary.intf.BasicSalary;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JCheckBox;

public class BasicSalaryFrame
    extends SingleDataSetFrame {

    /**
     * Toggles the table between the plain data set and spreadDataSet. Its state is reverted when
     * pending edits cannot be posted.
     */
    private JCheckBox spreadCheckBox;
    /**
     * Spread view that wraps dataSet while the check box is selected. It is configured in prepared
     * from the salary item list.
     */
    private TdDataSet spreadDataSet;
    /**
     * Handoff from the employee picker to the employee-number validate call. It is cleared after
     * its values are copied, so a later typed number triggers a fresh lookup.
     */
    private Record cachedEmployee = null;
    /**
     * Same handoff as cachedEmployee, for salary items: set by the salary item picker and cleared
     * after validate copies its values.
     */
    private Record cachedSalaryItem = null;
    /**
     * Complete salary item list loaded in prepareData, used to build the spread view's column
     * values and captions.
     */
    private RecordSet salaryItemRecords = null;

    /**
     * If column setup fails, the stack trace is printed and the frame is still packed and
     * returned.
     */
    public BasicSalaryFrame() {
        try {
            initComponents();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        pack();
    }

    private void initComponents() throws Exception {

        // Hidden key column. It is filled only by the employee-number listener, never typed
        // directly.
        Column emplIDColumn = new Column();
        emplIDColumn.setVisible(0);
        emplIDColumn.setModel("BAS_SAL.EMPL_ID");

        Column emplNumColumn = new Column();
        // Custom editing opens the personnel picker. The typed or picked number then passes
        // through the change listener, which resolves EMPL_ID and EMPL_NAME.
        emplNumColumn.setCustomEditable(true);
        emplNumColumn.addColumnChangeListener(new
                                              DataSetEmplNumColumnChangeListener());
        emplNumColumn.addColumnCustomEditListener(new
                DataSetEmplNumColumnCustomEditListener());
        emplNumColumn.setModel("EMPLOYEE.EMPL_NUM");

        Column emplNameColumn = new Column();
        // Read-only, because the employee-number listener writes it.
        emplNameColumn.setEditable(false);
        emplNameColumn.setModel("EMPLOYEE.EMPL_NAME");

        Column salItemIdColumn = new Column();
        salItemIdColumn.setVisible(0);
        salItemIdColumn.setModel("BAS_SAL.SAL_ITEM_ID");

        Column salItemNumColumn = new Column();
        salItemNumColumn.setCustomEditable(true);
        salItemNumColumn.addColumnChangeListener(new
                                                 DataSetSalItemNumColumnChangeListener());
        salItemNumColumn.addColumnCustomEditListener(new
                DataSetSalItemNumColumnCustomEditListener());
        salItemNumColumn.setModel("SAL_ITEM.SAL_ITEM_NUM");

        Column salItemNameColumn = new Column();
        salItemNameColumn.setEditable(false);
        salItemNameColumn.setModel("SAL_ITEM.SAL_ITEM_NAME");

        Column salItemSalColumn = new Column();
        salItemSalColumn.setModel("BAS_SAL.SAL_ITEM_SAL");

        dataSet.setColumns(new Column[] {emplIDColumn, emplNumColumn,
                           emplNameColumn, salItemIdColumn, salItemNumColumn,
                           salItemNameColumn, salItemSalColumn});

        dataSet.open();

        setTitle(DataModel.getDefault().getCaption("BAS_SAL"));

        // Size is expressed in row heights. With a row height of 20, the preferred pane size is
        // 600 by 300 pixels.
        listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() *
                30, listTable.getRowHeight() * 15));

        spreadCheckBox = new JCheckBox();
        spreadCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
        spreadCheckBox.addActionListener(new SalItemSpreadedCheckActionListener());

        mainToolBar.add(spreadCheckBox);

        // Created empty here and configured only in prepared, after the salary item list has been
        // loaded.
        spreadDataSet = new TdDataSet();

    }

    /**
     * Declares the entity and its composite key of employee and salary item, then loads every
     * salary item. Returns a two-element array: distinct salary item numbers and a map from each
     * number to its caption. prepared reads both in that order.
     */
    protected Object prepareData() throws Exception {
        entityClass = BasicSalary.class;
        keyColumns = new String[] {"EMPL_ID", "SAL_ITEM_ID"};
        refreshWhenOpened = true;

        Object[] data = new Object[2];
        SalaryItem salaryItem = new RMIProxy(Consumer.getDefaultConsumer().
            getSession()).
            newStub(SalaryItem.class);
        VariantHolder holder = new VariantHolder();
        holder.value = new RecordSet();
        VariantHolder message = new VariantHolder();
        // An empty success branch. On failure the server message is thrown, which stops the
        // frame's data preparation.
        if (salaryItem.list(null, holder, message)) {

        }
        else {
            throw new Exception(((String)message.value));
        }

        salaryItemRecords = (RecordSet)holder.value;

        // Distinct salary item numbers in list order. indexOf relies on Variant's equals to detect
        // a number that was already added.
        ArrayList salaryItemNums = new ArrayList();
        HashMap salaryItemNames = new HashMap();
        for (int i = 0; i < salaryItemRecords.recordCount(); i++) {
            Variant salItemNum = new Variant();
            salItemNum.setString(salaryItemRecords.getRecord(i).getField(
                "SAL_ITEM_NUM").getString());
            if (salaryItemNums.indexOf(salItemNum) < 0) {
                salaryItemNums.add(salItemNum);
            }
        }

        for (Object obj: salaryItemNums) {
            Variant salItemNum = (Variant)obj;
            String captions = "";
            if (captions.length() > 0) {
                captions += System.getProperty("line.separator");
            }
            // Each caption is the SAL_ITEM_NAME of the row that locate finds for the number. When
            // no row matches, the caption stays an empty string.
            int row = salaryItemRecords.locate(0, new String[] {"SAL_ITEM_NUM"},
                                               new Object[] {salItemNum.getString()}, 0);
            if (row >= 0) {
                captions += salaryItemRecords.getRecord(row).getField(
                    "SAL_ITEM_NAME").getString();
            }
            salaryItemNames.put(salItemNum, captions);
        }

        data[0] = salaryItemNums;
        data[1] = salaryItemNames;

        return data;
    }

    protected void prepared(Object data) throws Exception {
        Object[] resultSet = (Object[])data;

        // The spread view treats SAL_ITEM_NUM as its expanded key. It takes the key values and
        // captions from the array built in prepareData, and only SAL_ITEM_SAL stays editable.
        spreadDataSet.setKeyColumns(new String[] {"EMPL_NUM:*=EMPL_ID;EMPL_NAME",
                                    "SAL_ITEM_NUM:*=SAL_ITEM_ID;SAL_ITEM_NAME"});
        spreadDataSet.setValueColumns(new String[] {"SAL_ITEM_SAL=#S"});
        spreadDataSet.setEnabledValueColumns(new String[] {"SAL_ITEM_SAL"});
        spreadDataSet.setExpandedKeyValues((ArrayList)resultSet[0]);
        spreadDataSet.setExpandedKeyCaptions((HashMap)resultSet[1]);
        spreadDataSet.setExpandedKeyName("SAL_ITEM_NUM");

    }

    /**
     * Each of the four flags is checked separately, so a user may view without adding, and so on.
     * The message holder is shared, so after the calls it holds only what the last call wrote.
     */
    protected void checkPrivileges() throws Exception {
        VariantHolder vhMessage = new VariantHolder();
        canView = SysUserPaHelper.validate(null, "BASIC_SALARY_VIEW",
                                           Global.UNKNOWN_ID, vhMessage);
        canInsert = SysUserPaHelper.validate(null, "BASIC_SALARY_ADD",
                                             Global.UNKNOWN_ID, vhMessage);
        canModify = SysUserPaHelper.validate(null, "BASIC_SALARY_MODIFY",
                                             Global.UNKNOWN_ID, vhMessage);
        canDelete = SysUserPaHelper.validate(null, "BASIC_SALARY_DELETE",
                                             Global.UNKNOWN_ID, vhMessage);
    }

    protected void initializeFilter(DataSet filter) {
        super.initializeFilter(filter);

    }

    /**
     * Checks run in the order employee, salary item, amount, and only the first missing one is
     * reported. The two IDs are set only by the lookup listeners, so a number that never resolved
     * leaves its ID null and fails here.
     */
    protected void validateData(ReadWriteRow row, ReadRow originalRow) throws
        Exception {
        // 檢查必填項目
        if (row.isNull("EMPL_ID")) {
            throw new ColumnRequiredException(
                row.getColumn("EMPL_ID"),
                listTable);
        }

        if (row.isNull("SAL_ITEM_ID")) {
            throw new ColumnRequiredException(
                row.getColumn("SAL_ITEM_ID"),
                listTable);
        }

        if (row.isNull("SAL_ITEM_SAL")) {
            throw new ColumnRequiredException(
                row.getColumn("SAL_ITEM_SAL"),
                listTable);
        }

    }

    /**
     * Resolves a typed or picked employee number into EMPL_ID and EMPL_NAME on the current row.
     */
    private class DataSetEmplNumColumnChangeListener
        extends ColumnChangeAdapter {
        public void validate(DataSet set, Column column, Variant value) {
            // An empty entry clears both the ID and the name, so the row then fails the EMPL_ID
            // required check.
            if (value.getString().length() == 0) {
                value.setNull(1); // 把空字串統一成真空值
                set.setAssignedNull("EMPL_ID");
                set.setAssignedNull("EMPL_NAME");
            }
            else {
                // A lookup is skipped only when the picker has just cached an employee with
                // exactly this number.
                if (cachedEmployee == null
                    || cachedEmployee.getField("PRSNL_NUM").getString().
                    equals(value.getString()) ==
                    false) { // 如果使用者沒有通過選擇鈕選擇員工而是直接輸入員工編碼，就需要查出該員工的資料
                    VariantHolder prsnlsVH = new VariantHolder();
                    prsnlsVH.value = new TransientRecordSet();
                    VariantHolder messageVH = new VariantHolder();
                    BigDecimal ownerId = (BigDecimal) (Consumer.getDefaultConsumer().
                        getEnv("OWNER_ID"));
                    try {
                        // On success the first returned record is cached, and the entered value is
                        // replaced with that record's PRSNL_NUM.
                        if (SysPersonnelHelper.get(ownerId, value.toString(),
                                                   "EM", true,
                                                   BasicSalaryFrame.this,
                                                   prsnlsVH, messageVH)) {
                            cachedEmployee = ( (RecordSet) prsnlsVH.value).
                                getRecord(0);
                            value.setString(cachedEmployee.getField("PRSNL_NUM").
                                            getString());
                        }
                        else {
                            throw new Exception( (String) messageVH.value);
                        }
                    }
                    catch (Exception e) {
                        // Any lookup failure is rethrown as a DataAwareException that carries the
                        // column and table, so the edit is rejected.
                        throw new DataAwareException(1004,
                                                     e.getMessage(),
                                                     column, listTable);
                    }
                }

                // Copies the resolved employee onto the row, then clears the cache so it cannot be
                // reused for the next edit.
                set.setBigDecimal("EMPL_ID",
                                  cachedEmployee.getField("PRSNL_ID").
                                  getNumber());
                set.setString("EMPL_NAME",
                              cachedEmployee.getField("FULL_NAME").getString());
                cachedEmployee = null;
            }
            showRowStatus();
        }
    }

    private class DataSetEmplNumColumnCustomEditListener
        implements ColumnCustomEditListener {
        /**
         * Opens the personnel picker for the session's OWNER_ID and caches the first selected
         * record. The returned number then goes through validate, where the cache matches and no
         * second lookup is made.
         */
        public Variant customEdit(DataSet set, Column column) {
            BigDecimal ownerId = (BigDecimal) (Consumer.getDefaultConsumer().
                                               getEnv(
                "OWNER_ID"));
            RecordSet result = null;
            if ( (result = SysOwnerPersonnelSelectDialog.select(
                BasicSalaryFrame.this, ownerId,
                "EM", null, false,
                true)) != null) {
                cachedEmployee = result.getRecord(0);
                Variant v = new Variant(Variant.STRING);
                v.setString(cachedEmployee.getField("PRSNL_NUM").
                            getString());
                return v;
            }
            else { // 使用者什麼也沒有選擇就是取消、關閉或者按了「確定」鈕而沒有選擇記錄，都return null
                // Null leaves the cell unchanged.
                return null;
            }
        }
    }

    private class DataSetSalItemNumColumnChangeListener
        extends ColumnChangeAdapter {

        /**
         * Resolves a salary item number into SAL_ITEM_ID and SAL_ITEM_NAME, using the same
         * empty-value, cache and error rules as the employee listener.
         */
        public void validate(DataSet set, Column column, Variant value) {
            if (value.getString().length() == 0) {
                value.setNull(1); // 把空字串統一成真空值
                set.setAssignedNull("SAL_ITEM_ID");
                set.setAssignedNull("SAL_ITEM_NAME");
            }
            else {
                if (cachedSalaryItem == null || cachedSalaryItem.getField(
                    "SAL_ITEM_NUM").getString().equals(value.getString()) ==
                    false) { // 如果使用者沒有通過選擇鈕選擇薪資項目而是直接輸入薪資項目編碼，就需要查出該薪資項目的資料
                    SalaryItem salaryItem = new RMIProxy(Consumer.
                        getDefaultConsumer().getSession()).newStub(
                        SalaryItem.class);
                    VariantHolder salItemRecordsVH = new VariantHolder();
                    salItemRecordsVH.value = new TransientRecordSet();
                    VariantHolder messageVH = new VariantHolder();

                    try {
                        BigDecimal ownerId = (BigDecimal) (Consumer.
                            getDefaultConsumer().getEnv("OWNER_ID"));
                        String salItemNum = value.getString();
                        // Looks the item up by the session's OWNER_ID together with the entered
                        // number, and caches the first returned record.
                        if (salaryItem.get(new Object[] {ownerId, salItemNum},
                                           salItemRecordsVH, messageVH)) {
                            cachedSalaryItem = ( (RecordSet) salItemRecordsVH.
                                                value).getRecord(0);
                        }
                        else {
                            throw new Exception( (String) messageVH.value);
                        }
                    }
                    catch (Exception e) {
                        throw new DataAwareException(1004,
                                                     e.getMessage(),
                                                     column, listTable);
                    }
                }

                // Copies the resolved item onto the row and clears the cache so the next edit must
                // resolve again.
                set.setBigDecimal("SAL_ITEM_ID",
                                  cachedSalaryItem.getField("SAL_ITEM_ID").getNumber());
                set.setString("SAL_ITEM_NAME",
                              cachedSalaryItem.getField("SAL_ITEM_NAME").
                              getString());
                cachedSalaryItem = null;
            }

        }
    }

    private class DataSetSalItemNumColumnCustomEditListener
        implements
        ColumnCustomEditListener {
        /**
         * Opens the salary item selection frame and caches the first selected record. The returned
         * number goes through validate, where the cache already matches.
         */
        public Variant customEdit(DataSet set, Column column) {
            RecordSet result = null;
            if ( (result = (new SalaryItemFrame()).select(BasicSalaryFrame.this,
                null, false)) != null) {
                cachedSalaryItem = result.getRecord(0);
                Variant v = new Variant(Variant.STRING);
                v.setString(cachedSalaryItem.getField("SAL_ITEM_NUM").getString());
                return v;
            }
            else { // 使用者什麼也沒有選擇就是取消、關閉或者按了「確定」鈕而沒有選擇記錄，都return null
                return null;
            }
        }
    }

    private class SalItemSpreadedCheckActionListener
        implements ActionListener {
        /**
         * Pending edits are posted before switching views. If posting fails, the check box is set
         * back, the error goes to the registered exception listeners or is rethrown, and the view
         * is not changed.
         */
        public void actionPerformed(ActionEvent e) {

            try {
                listTable.getDataSet().post();
            }
            catch (DataSetException ex) {
                spreadCheckBox.setSelected(!spreadCheckBox.isSelected());
                if (DataSetException.getExceptionListeners() != null) {
                    DataSetException.getExceptionListeners().dispatch(
                        new ExceptionEvent(dataSet, listTable, ex));
                }
                else {
                    throw ex;
                }

                return;
            }

            // The selected state wraps dataSet in the spread view and makes it the frame's
            // tdDataSet. The cleared state unwraps it and sets tdDataSet to null.
            if (spreadCheckBox.isSelected()) {
                spreadDataSet.setDataSet(dataSet);
                listTable.setDataSet(spreadDataSet);
                tdDataSet = spreadDataSet;
            }
            else {
                spreadDataSet.setDataSet(null);
                listTable.setDataSet(dataSet);
                tdDataSet = null;
            }
            // Moving to the current row again keeps the cursor position in the newly attached data
            // set, and the status bar is then refreshed.
            listTable.getDataSet().goToRow(listTable.getDataSet().getRow());
            showStatus();
        }
    }



}
