package com.jalratro.crosslink.humanresource.document.client;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.LoadEvent;
import com.borland.dx.dataset.LoadListener;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.SysPersonnelHelper;
import com.jalratro.crosslink.humanresource.document.intf.Department;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.AddressEditor;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysPersonnelSelectDialog;
import com.jalratro.workbench.document.intf.SysPersonnelOwner;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.panelbase.PropertyListPanel;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.regex.Pattern;
import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

public class EmployeeFrame extends MasterDetailFrame {
    private JdbTextField deptNumField;
    private JdbTextField codeField;
    private PropertyListPanel propertyListPanel;
    private StorageDataSet attrDataSet;
    private RecordSet attributeRecords = new RecordSet();
    private String emplCodeRegex = "";
    private Pattern emplCodePattern;
    private String emplNumRegex = "";
    private Pattern emplNumPattern;
    private PersonnelAddressAction personnelAddressAction = new PersonnelAddressAction();
    private StorageDataSet evalDataSet;
    private StorageDataSet eduhDataSet;
    private StorageDataSet famMemDataSet;
    private JdbTable chgTable;
    private JdbTable educationTable;
    private JdbTable famMemDetailTable;
    private JPanel contentPanel;
    private JdbTextField emplCodeField;
    private Record copyRecord = null;
    private boolean emplUpdating = false;

    private class EvalDetailDataSetAssrNumColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant newValue) {
            // An empty number clears the assessor fields and stores null rather than an empty
            // string.
            if(newValue.getString().length() == 0) {
                newValue.setNull(1);
                dataSet.setAssignedNull("ASSR_ID");
                dataSet.setAssignedNull("ASSR_NAME");
            } else {
                VariantHolder rsHolder = new VariantHolder();
                rsHolder.value = new TransientRecordSet();
                VariantHolder errorMessageVH = new VariantHolder();

                try {
                    if(!SysPersonnelHelper.get((BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"), newValue.toString(), "EM", true, EmployeeFrame.this, rsHolder, errorMessageVH)) {
                        throw new Exception((String)errorMessageVH.value);
                    }

                    RecordSet rs = (RecordSet)rsHolder.value;
                    dataSet.setBigDecimal("ASSR_ID", rs.getRecord(0).getField("PRSNL_ID").getNumber());
                    dataSet.setString("ASSR_NAME", rs.getRecord(0).getField("FULL_NAME").getString());
                    // The typed value is replaced with the PRSNL_NUM returned by the lookup, so
                    // the column holds the canonical number; only the first record of the result
                    // is used.
                    newValue.setString(rs.getRecord(0).getField("PRSNL_NUM").getString());
                } catch (Exception e) {
                    // Any lookup failure rejects the edit with the lookup's message, and focus is
                    // sent to the department number field.
                    throw new DataAwareException(1004, e.getMessage(), column, EmployeeFrame.this.deptNumField);
                }
            }

        }
    }

    private class EvalDetailDataSetAssrNumColumnCustomEditListener implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            BigDecimal ownerId = (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID");
            RecordSet rs;
            if((rs = SysOwnerPersonnelSelectDialog.select(EmployeeFrame.this, ownerId, "EM", (String)null, false, true)) != null) {
                Variant v = new Variant(16);
                v.setString(rs.getRecord(0).getField("PRSNL_NUM").getString());
                return v;
            } else {
                return null;
            }
        }
    }

    private class EvalDetailDeleteAction extends AbstractAction {
        EvalDetailDeleteAction() {
            super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
            if(!Beans.isDesignTime()) {
                this.putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
            }

            this.putValue("ShortDescription", DataModel.getDefault().getCaption("DELETE_LINE"));
        }

        public void actionPerformed(ActionEvent event) {
            // A delete also runs when the only row is an unposted new row, so a just-inserted line
            // can be discarded.
            if(EmployeeFrame.this.evalDataSet.isOpen() && (!EmployeeFrame.this.evalDataSet.isEmpty() || EmployeeFrame.this.evalDataSet.isEditingNewRow())) {
                if(EmployeeFrame.this.chgTable.getSelectedRowCount() > 1) {
                    int[] selectedRows = EmployeeFrame.this.chgTable.getSelectedRows();
                    long[] internalRows = new long[selectedRows.length];

                    long ir;
                    // Selected view rows are translated to internal row ids first, because each
                    // deleteRow shifts the view positions and deleting by the original indexes
                    // would remove the wrong rows.
                    for(int r = 0; r < selectedRows.length; ++r) {
                        EmployeeFrame.this.evalDataSet.goToRow(selectedRows[r]);
                        ir = EmployeeFrame.this.evalDataSet.getInternalRow();
                        internalRows[r] = ir;
                    }

                    long[] rows = internalRows;
                    int count = internalRows.length;

                    for(int index = 0; index < count; ++index) {
                        ir = rows[index];
                        EmployeeFrame.this.evalDataSet.goToInternalRow(ir);
                        EmployeeFrame.this.evalDataSet.deleteRow();
                    }
                } else {
                    EmployeeFrame.this.evalDataSet.deleteRow();
                }

            }
        }
    }

    private class EvalDetailClearAction extends AbstractAction {
        EvalDetailClearAction() {
            super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
            if(!Beans.isDesignTime()) {
                this.putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/clear.png")));
            }

            this.putValue("ShortDescription", DataModel.getDefault().getCaption("CLEAR_LINES"));
        }

        public void actionPerformed(ActionEvent event) {
            if(EmployeeFrame.this.evalDataSet.isOpen() && (!EmployeeFrame.this.evalDataSet.isEmpty() || EmployeeFrame.this.evalDataSet.isEditingNewRow())) {
                EmployeeFrame.this.evalDataSet.deleteAllRows();
            }
        }
    }

    private class EvalDetailNewAction extends AbstractAction {
        EvalDetailNewAction() {
            super(DataModel.getDefault().getCaption("NEW_LINE"), null);
            if(!Beans.isDesignTime()) {
                this.putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));
            }

            this.putValue("ShortDescription", DataModel.getDefault().getCaption("NEW_LINE"));
        }

        public void actionPerformed(ActionEvent event) {
            if(EmployeeFrame.this.evalDataSet.isOpen()) {
                try {
                    EmployeeFrame.this.evalDataSet.insertRow(false);
                    // The new line number is one more than MAX_LINE_NUM, for example 3 becomes 4;
                    // MAX_LINE_NUM is read from the data set after the insert.
                    EmployeeFrame.this.evalDataSet.setBigDecimal("LINE_NUM", EmployeeFrame.this.evalDataSet.getBigDecimal("MAX_LINE_NUM").add(new BigDecimal(1)));
                } catch (DataSetException e) {
                    // Errors go to the registered DataSetException listeners when there are any,
                    // so they show against the detail table; otherwise they are rethrown.
                    if(DataSetException.getExceptionListeners() != null) {
                        DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(EmployeeFrame.this.evalDataSet, EmployeeFrame.this.chgTable, e));
                    } else {
                        throw e;
                    }
                }

            }
        }
    }

    private class EduhDetailNewAction extends AbstractAction {
        EduhDetailNewAction() {
            super(DataModel.getDefault().getCaption("NEW_LINE"), null);
            if(!Beans.isDesignTime()) {
                this.putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));
            }

            this.putValue("ShortDescription", DataModel.getDefault().getCaption("NEW_LINE"));
        }

        public void actionPerformed(ActionEvent event) {
            if(EmployeeFrame.this.eduhDataSet.isOpen()) {
                try {
                    EmployeeFrame.this.eduhDataSet.insertRow(false);
                    EmployeeFrame.this.eduhDataSet.setBigDecimal("LINE_NUM", EmployeeFrame.this.eduhDataSet.getBigDecimal("MAX_LINE_NUM").add(new BigDecimal(1)));
                } catch (DataSetException e) {
                    if(DataSetException.getExceptionListeners() != null) {
                        DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(EmployeeFrame.this.eduhDataSet, EmployeeFrame.this.educationTable, e));
                    } else {
                        throw e;
                    }
                }

            }
        }
    }

    private class FamMemDetailNewAction extends AbstractAction {
        FamMemDetailNewAction() {
            super(DataModel.getDefault().getCaption("NEW_LINE"), null);
            if(!Beans.isDesignTime()) {
                this.putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));
            }

            this.putValue("ShortDescription", DataModel.getDefault().getCaption("NEW_LINE"));
        }

        public void actionPerformed(ActionEvent event) {
            if(EmployeeFrame.this.famMemDataSet.isOpen()) {
                try {
                    EmployeeFrame.this.famMemDataSet.insertRow(false);
                    EmployeeFrame.this.famMemDataSet.setBigDecimal("LINE_NUM", EmployeeFrame.this.famMemDataSet.getBigDecimal("MAX_LINE_NUM").add(new BigDecimal(1)));
                } catch (DataSetException e) {
                    if(DataSetException.getExceptionListeners() != null) {
                        DataSetException.getExceptionListeners().dispatch(new ExceptionEvent(EmployeeFrame.this.famMemDataSet, EmployeeFrame.this.famMemDetailTable, e));
                    } else {
                        throw e;
                    }
                }

            }
        }
    }

    private class FamMemDetailClearAction extends AbstractAction {
        FamMemDetailClearAction() {
            super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
            if(!Beans.isDesignTime()) {
                this.putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/clear.png")));
            }

            this.putValue("ShortDescription", DataModel.getDefault().getCaption("CLEAR_LINES"));
        }

        public void actionPerformed(ActionEvent event) {
            if(EmployeeFrame.this.famMemDataSet.isOpen() && (!EmployeeFrame.this.famMemDataSet.isEmpty() || EmployeeFrame.this.famMemDataSet.isEditingNewRow())) {
                EmployeeFrame.this.famMemDataSet.deleteAllRows();
            }
        }
    }

    private class FamMemDetailDeleteAction extends AbstractAction {
        FamMemDetailDeleteAction() {
            super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
            if(!Beans.isDesignTime()) {
                this.putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
            }

            this.putValue("ShortDescription", DataModel.getDefault().getCaption("DELETE_LINE"));
        }

        public void actionPerformed(ActionEvent event) {
            if(EmployeeFrame.this.famMemDataSet.isOpen() && (!EmployeeFrame.this.famMemDataSet.isEmpty() || EmployeeFrame.this.famMemDataSet.isEditingNewRow())) {
                if(EmployeeFrame.this.famMemDetailTable.getSelectedRowCount() > 1) {
                    int[] selectedRows = EmployeeFrame.this.famMemDetailTable.getSelectedRows();
                    long[] internalRows = new long[selectedRows.length];

                    long ir;
                    // Selected view rows are translated to internal row ids before any deletion,
                    // because each deleteRow renumbers the remaining view rows and the original
                    // indexes would then point at the wrong lines.
                    for(int r = 0; r < selectedRows.length; ++r) {
                        EmployeeFrame.this.famMemDataSet.goToRow(selectedRows[r]);
                        ir = EmployeeFrame.this.famMemDataSet.getInternalRow();
                        internalRows[r] = ir;
                    }

                    long[] rows = internalRows;
                    int count = internalRows.length;

                    for(int index = 0; index < count; ++index) {
                        ir = rows[index];
                        EmployeeFrame.this.famMemDataSet.goToInternalRow(ir);
                        EmployeeFrame.this.famMemDataSet.deleteRow();
                    }
                } else {
                    EmployeeFrame.this.famMemDataSet.deleteRow();
                }

            }
        }
    }

    private class MasterDataSetAddressColumnCustomEditListener implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            // The semicolon-separated list names the address columns that AddressEditor reads and
            // writes as one group.
            String colPrefix = "POSTCODE;PROVINCE;CITY;DISTRICT;ADDRESS";
            HashMap addressMap;
            if((addressMap = AddressEditor.defaultEditor.edit(EmployeeFrame.this, "SYS_UNIT.ADDRESS", AddressEditor.getAddress(dataSet, colPrefix))) != null) {
                AddressEditor.setAddress(dataSet, colPrefix, addressMap);
                Variant v = new Variant();
                // All address columns are already set from the editor; the returned value only
                // carries the edited column's new string, and null means the dialog was cancelled
                // and nothing changes.
                v.setString(dataSet.getString(column.getColumnName()));
                return v;
            } else {
                return null;
            }
        }
    }

    private class EmplAttrDataSetLoadListener implements LoadListener {
        public void dataLoaded(LoadEvent event) {
            // The attribute data set is flagged as loading while the property panel is rebuilt, so
            // changes made while filling the panel are not treated as user edits; the finally
            // block always clears the flag.
            EmployeeFrame.this.detailLoadings.put(EmployeeFrame.this.attrDataSet, true);

            try {
                if(EmployeeFrame.this.attrDataSet.getRowCount() > 0) {
                    // Records are cleared first so rows from the previous employee do not build
                    // up; an empty load clears the panel with null.
                    EmployeeFrame.this.attributeRecords.clear();
                    DataSetHelper.saveToRecordSet(EmployeeFrame.this.attrDataSet, EmployeeFrame.this.attributeRecords, true, null);
                    EmployeeFrame.this.propertyListPanel.load(EmployeeFrame.this.attributeRecords);
                } else {
                    EmployeeFrame.this.propertyListPanel.load((RecordSet)null);
                }
            } catch (Exception e) {
                // A failure while filling the panel is ignored and leaves the panel as it was.
                return;
            } finally {
                EmployeeFrame.this.detailLoadings.put(EmployeeFrame.this.attrDataSet, false);
            }

        }
    }

    private class MasterDataSetDeptNumColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant newValue) {
            // An empty department number stores null and clears the linked id and name.
            if(newValue.getString().length() == 0) {
                newValue.setNull(1);
                dataSet.setAssignedNull("DEPT_ID");
                dataSet.setAssignedNull("DEPT_NAME");
            } else {
                Department department = (Department)(new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(Department.class);
                VariantHolder deptRsVH = new VariantHolder();
                deptRsVH.value = new TransientRecordSet[]{new TransientRecordSet(), new TransientRecordSet()};
                VariantHolder errorMessageVH = new VariantHolder();

                try {
                    if(!department.get(new Object[]{newValue.getString(), (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID")}, deptRsVH, errorMessageVH)) {
                        throw new Exception((String)errorMessageVH.value);
                    }

                    // The department call fills two record sets; only the first one, the header,
                    // is read, and its first record supplies the id and name.
                    RecordSet rs = ((RecordSet[])deptRsVH.value)[0];
                    dataSet.setBigDecimal("DEPT_ID", rs.getRecord(0).getField("DEPT_ID").getNumber());
                    dataSet.setString("DEPT_NAME", rs.getRecord(0).getField("DEPT_NAME").getString());
                } catch (Exception e) {
                    throw new DataAwareException(1004, e.getMessage(), column, EmployeeFrame.this.deptNumField);
                }
            }

        }
    }

    private class MasterDataSetDeptNumColumnCustomEditListener implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            DepartmentFrame deptFrm = new DepartmentFrame();
            RecordSet rs;
            if((rs = deptFrm.select(EmployeeFrame.this, false, false)) != null) {
                Variant v = new Variant(16);
                v.setString(rs.getRecord(0).getField("DEPT_NUM").getString());
                return v;
            } else {
                return null;
            }
        }
    }

    private class MasterDataSetEditListener extends EditAdapter {
        public void inserted(DataSet dataSet) {
            // New employees start with status "A" and SHARED "T"; a copied record applied below
            // can overwrite these defaults.
            dataSet.setString("EMPL_STATUS", "A");
            dataSet.setString("PRSNL_STATUS", "A");
            dataSet.setString("SHARED", "T");
            try {
                EmployeeFrame.this.propertyListPanel.load((RecordSet)null);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Fill the new row from the copied record, except identity and audit fields
            if(EmployeeFrame.this.copyRecord != null) {
                for(int i = 0; i < EmployeeFrame.this.copyRecord.fieldCount(); ++i) {
                    String col = ((RecordFieldFormat)EmployeeFrame.this.copyRecord.getFormat().getFields().get(i)).getName();
                    // Identity and audit columns are left out so the copy gets its own employee
                    // identity, operator and update time; columns the data set lacks are skipped,
                    // so a copied record with extra fields does not fail.
                    if(!col.equals("EMPL_ID") && !col.equals("EMPL_CODE") && !col.equals("EMPL_NUM") && !col.equals("EMPL_NAME") && !col.equals("OPR_ID") && !col.equals("OPR_CODE") && !col.equals("OPR_NUM") && !col.equals("OPR_NAME") && !col.equals("UPD_TIME") && dataSet.hasColumn(col) != null) {
                        dataSet.setVariant(col, DataSetHelper.getValueFromField(dataSet.getColumn(col).getDataType(), EmployeeFrame.this.copyRecord.getField(col)));
                    }
                }
            }
        }
    }

    private class MasterDataSetEmplNumColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant emplNum) throws Exception {
            // The pattern is checked only when a non-empty regex is configured and the trimmed
            // value differs from the stored EMPL_NUM, so re-entering the current number is
            // accepted even if it no longer matches.
            if(EmployeeFrame.this.emplNumRegex != null && EmployeeFrame.this.emplNumRegex.length() > 0 && !EmployeeFrame.this.masterDataSet.getString("EMPL_NUM").equals(emplNum.getString().trim())) {
                EmployeeFrame.this.emplNumPattern = Pattern.compile(EmployeeFrame.this.emplNumRegex);
                if(!EmployeeFrame.this.emplNumPattern.matcher(emplNum.getString().trim()).matches()) {
                    throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_INVALID"), new Object[]{DataModel.getDefault().getCaption("EMPLOYEE.EMPL_NUM")}));
                }
            }

            // The trimmed value is always written back, so stored numbers never carry surrounding
            // blanks whether or not a pattern check ran.
            emplNum.setString(emplNum.getString().trim());
        }
    }

    private class MasterDataSetEmplCodeColumnCustomEditListener implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet rs;
            if((rs = SysPersonnelSelectDialog.select(EmployeeFrame.this, (String)null, (String)null, false, true)) != null) {
                Variant v = new Variant(16);
                v.setString(rs.getRecord(0).getField("PRSNL_CODE").getString());
                return v;
            } else {
                return null;
            }
        }
    }

    private class MasterDataSetEmplCodeColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant emplCode) throws Exception {
            // Trimming happens before the emplUpdating check, so values set during the bulk copy
            // are trimmed too.
            emplCode.setString(emplCode.getString().trim());
            // Skip while the row is being filled from the personnel record
            if(!EmployeeFrame.this.emplUpdating) {
                // As with EMPL_NUM, an unchanged code skips the regex check, and an empty or null
                // regex disables it.
                if(EmployeeFrame.this.emplCodeRegex != null && EmployeeFrame.this.emplCodeRegex.length() > 0 && !EmployeeFrame.this.masterDataSet.getString("EMPL_CODE").equals(emplCode.getString().trim())) {
                    EmployeeFrame.this.emplCodePattern = Pattern.compile(EmployeeFrame.this.emplCodeRegex);
                    if(!EmployeeFrame.this.emplCodePattern.matcher(emplCode.getString().trim()).matches()) {
                        throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_INVALID"), new Object[]{DataModel.getDefault().getCaption("EMPLOYEE.EMPL_CODE")}));
                    }
                }

                // Personnel lookup and filling only happen on a new row; editing the code of an
                // existing row just validates the format.
                if(dataSet.isEditingNewRow()) {
                    if(emplCode.getString().length() == 0) {
                        emplCode.setNull(1);
                        dataSet.setAssignedNull("EMPL_ID");
                    } else {
                        try {
                            VariantHolder rsHolder = new VariantHolder();
                            rsHolder.value = new TransientRecordSet();
                            VariantHolder errorMessageVH = new VariantHolder();
                            // A null owner id and null type are passed here, unlike the assessor
                            // lookup, so the code is looked up across all personnel.
                            if(SysPersonnelHelper.get((BigDecimal)null, emplCode.toString(), (String)null, true, EmployeeFrame.this, rsHolder, errorMessageVH)) {
                                Record r = ((RecordSet)rsHolder.value).getRecord(0);
                                // The code is replaced with the canonical PRSNL_CODE from the
                                // lookup result, so a partial or differently cased entry is stored
                                // as found.
                                emplCode.setString(r.getField("PRSNL_CODE").getString());
                                EmployeeFrame.this.emplUpdating = true;

                                try {
                                    dataSet.setBigDecimal("EMPL_ID", r.getField("PRSNL_ID").getNumber());
                                    dataSet.setString("EMPL_NAME", r.getField("FULL_NAME").getString());

                                    for(int i = 0; i < r.fieldCount(); ++i) {
                                        String col = ((RecordFieldFormat)r.getFormat().getFields().get(i)).getName();
                                        // The personnel record's own identity, name and audit
                                        // columns are excluded because EMPL_ID and EMPL_NAME were
                                        // already set from them above; other shared column names
                                        // are copied across as-is.
                                        if(!col.equals("PRSNL_ID") && !col.equals("PRSNL_CODE") && !col.equals("FULL_NAME") && !col.equals("OPR_ID") && !col.equals("OPR_CODE") && !col.equals("OPR_NAME") && !col.equals("UPD_TIME") && dataSet.hasColumn(col) != null) {
                                            dataSet.setVariant(col, DataSetHelper.getValueFromField(dataSet.getColumn(col).getDataType(), r.getField(col)));
                                        }
                                    }
                                } finally {
                                    EmployeeFrame.this.emplUpdating = false;
                                }

                                SysPersonnelOwner owner = (SysPersonnelOwner)(new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(SysPersonnelOwner.class);
                                VariantHolder emplNumVH = new VariantHolder();
                                // The employee number is filled only when the owner-specific
                                // number lookup succeeds; a failure leaves EMPL_NUM as it was
                                // without raising an error.
                                if(owner.getNumber(dataSet.getBigDecimal("EMPL_ID"), (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"), emplNumVH, errorMessageVH)) {
                                    dataSet.setString("EMPL_NUM", (String)emplNumVH.value);
                                }
                            } else {
                                // A failed lookup is not an error here: the typed code is kept and
                                // the linked id and name are cleared.
                                dataSet.setAssignedNull("EMPL_ID");
                                dataSet.setAssignedNull("EMPL_NAME");
                            }
                        } catch (Exception e) {
                            throw new DataAwareException(1004, e.getMessage(), column, EmployeeFrame.this.emplCodeField);
                        }
                    }

                    EmployeeFrame.this.showRowStatus();
                }

            }
        }
    }
}
