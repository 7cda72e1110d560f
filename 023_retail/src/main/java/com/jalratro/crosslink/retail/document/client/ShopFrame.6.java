package com.jalratro.crosslink.retail.document.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.SysPersonnelHelper;
import com.jalratro.crosslink.product.config.client.BrandFrame;
import com.jalratro.crosslink.retail.document.intf.DepartmentStore;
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
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class ShopFrame extends MasterDetailFrame {
    private JdbTextField cmsUnitNumField;
    private JdbTable empTable;
    private JdbTextField lmCodeField;
    private JLabel captionLabel;
    private JLabel infoLabel;
    private StorageDataSet empDataSet;
    private StorageDataSet gpFmlDataSet;
    private JdbTable gpFmlTable;
    private JdbTextField parnShopNumField;
    private JdbComboBox shopTypeComboBox;

    private Record lmRecord = null;
    private Record copyRecord = null;

    private Record dpsRecord = null;

    private boolean lookupInProgress = false;

    private Record emplRecord = null;

    private class EmpDtlDataSetEmplNumColumnChangeListener extends
            ColumnChangeAdapter {

        public void validate(DataSet dataSet, Column column, Variant newValue)
                throws Exception {
            // Skipped while the master row is loading or while another lookup in this frame is
            // rewriting columns, so stored values are not looked up again and the set calls below
            // do not re-enter a lookup.
            if (masterLoading || lookupInProgress)
                return;

            // A blank or all-space number is stored as null and clears the derived ID and name, so
            // no stale employee stays attached.
            if (newValue.getString().trim().length() == 0) {
                newValue.setNull(1);
                dataSet.setAssignedNull("EMPL_ID");
                dataSet.setAssignedNull("EMPL_NAME");
            } else {
                // A record already picked in the select dialog is used as is; only a typed number
                // goes to the personnel lookup, which is limited to the current owner and type
                // "EM".
                if (emplRecord == null) {
                    BigDecimal ownerId = (BigDecimal)Consumer
                            .getDefaultConsumer().getEnv("OWNER_ID");

                    VariantHolder recordSet = new VariantHolder();

                    recordSet.value = new TransientRecordSet();

                    VariantHolder message = new VariantHolder();

                    if (!SysPersonnelHelper.get(ownerId, newValue.toString(),
                            "EM", true, ShopFrame.this, recordSet, message)) {

                        // A failed lookup rejects the new value and shows the helper's message.
                        throw new Exception((String)message.value);
                    } else {
                        emplRecord = ((RecordSet)recordSet.value).getRecord(0);
                    }
                }
                try {
                    dataSet.setBigDecimal("EMPL_ID", emplRecord.getField(
                            "PRSNL_ID").getNumber());
                    dataSet.setString("EMPL_NAME", emplRecord.getField(
                            "FULL_NAME").getString());
                } catch (Exception ex) {
                    throw new DataAwareException(1004, ex
                                    .getMessage(), column);
                } finally {
                    // Cleared whether or not the copy worked, so a later typed number is always
                    // looked up again instead of reusing this record.
                    emplRecord = null;
                }
            }
        }
    }

    private class EmpDtlDataSetEmplNumColumnCustomEditListener implements
            ColumnCustomEditListener {

        /**
         * Hands the picked record to the validator through emplRecord and returns only its number,
         * so the validator fills ID and name without a second lookup.
         */
        public Variant customEdit(DataSet dataSet, Column column) {
            BigDecimal ownerId = (BigDecimal)Consumer.getDefaultConsumer()
                    .getEnv("OWNER_ID");

            RecordSet recordSet = SysOwnerPersonnelSelectDialog.select(
                    ShopFrame.this, ownerId, "EM", null, false, false);

            if (recordSet != null) {
                emplRecord = recordSet.getRecord(0);
                Variant result = new Variant(Variant.STRING);
                result.setString(emplRecord.getField("PRSNL_NUM").getString());
                return result;
            }

            return null;
        }
    }

    private class MasterDataSetLmCodeColumnChangeListener extends
            ColumnChangeAdapter {

        public void validate(DataSet dataSet, Column column, Variant newValue) {
            // Unlike the employee and CMS validators this one does not check masterLoading, so it
            // also runs for values set while a row loads.
            if (lookupInProgress)
                return;

            // Only an empty string counts as blank here; spaces are not trimmed and go to the
            // lookup.
            if (newValue.getString().length() == 0) {
                newValue.setNull(1);
                dataSet.setAssignedNull("LM_ID");
                dataSet.setAssignedNull("LM_NAME");
            } else {
                // The cached record is reused only when its code equals the entered text; any
                // other text means a new lookup with no owner or type filter.
                if (lmRecord == null
                        || !lmRecord.getField("PRSNL_CODE").getString().equals(
                                newValue.getString())) {

                    VariantHolder recordSet = new VariantHolder();

                    recordSet.value = new TransientRecordSet();

                    VariantHolder message = new VariantHolder();

                    try {
                        if (!SysPersonnelHelper.get(null, newValue.toString(),
                                null, true, ShopFrame.this, recordSet, message)) {

                            throw new Exception((String)message.value);
                        } else {
                            lmRecord = ((RecordSet)recordSet.value).getRecord(0);
                            // The entered value is replaced by the code as stored on the personnel
                            // record.
                            newValue.setString(lmRecord.getField("PRSNL_CODE")
                                    .getString());
                        }
                    } catch (Exception ex) {
                        throw new DataAwareException(1004, ex
                                        .getMessage(), column, lmCodeField);
                    }
                }
                dataSet.setBigDecimal("LM_ID", lmRecord.getField("PRSNL_ID")
                        .getNumber());
                dataSet.setString("LM_NAME", lmRecord.getField("FULL_NAME")
                        .getString());

                // Cleared after each use, so the cache only carries one dialog pick into the next
                // validation.
                lmRecord = null;
            }
        }
    }

    private class MasterDataSetLmCodeColumnCustomEditListener implements
            ColumnCustomEditListener {

        /**
         * The chosen record is kept in lmRecord so the validator that follows sees a matching code
         * and skips the remote lookup.
         */
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet recordSet = SysPersonnelSelectDialog.select(
                    ShopFrame.this, null, false, true);
            if (recordSet != null) {
                lmRecord = recordSet.getRecord(0);
                Variant result = new Variant(Variant.STRING);
                result.setString(lmRecord.getField("PRSNL_CODE").getString());
                return result;
            }

            return null;
        }
    }

    private class MasterDataSetAddressColumnCustomEditListener implements
            ColumnCustomEditListener {

        /**
         * The five address columns are edited together, separated by semicolons, and all are
         * written back at once.
         */
        public Variant customEdit(DataSet dataSet, Column column) {
            String addressColumns = "POSTCODE;PROVINCE;CITY;DISTRICT;ADDRESS";

            HashMap newAddress = AddressEditor.defaultEditor.edit(
                    ShopFrame.this,
                    "SYS_UNIT.ADDRESS", //$NON-NLS-1$
                    AddressEditor.getAddress(dataSet, addressColumns));

            if (newAddress != null) {
                AddressEditor.setAddress(dataSet, addressColumns, newAddress);

                Variant result = new Variant();
                // The edited column's own value is returned after setAddress, because the dialog
                // may have changed it along with the others.
                result.setString(dataSet.getString(column.getColumnName()));
                return result;
            }

            return null;
        }
    }

    private class MasterDataSetDpsIdCustomerEditListener implements
            ColumnCustomEditListener {

        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet recordSet = new DepartmentStoreFrame().select(
                    ShopFrame.this, null, false);
            if (recordSet != null) {
                Variant result = new Variant(Variant.STRING);
                result.setString(recordSet.getRecord(0).getField("DPS_ID")
                        .getString());
                return result;
            }

            return null;
        }
    }

    private class MasterDataSetAdsIdColumnChangeListener extends
            ColumnChangeAdapter {

        public void validate(DataSet dataSet, Column column, Variant newValue) {
        }
    }

    private class MasterDataSetAdsIdColumnCustomEditListener implements
            ColumnCustomEditListener {

        public Variant customEdit(DataSet dataSet, Column column) {
            return null;
        }
    }

    private class MasterDataSetDpsIdColumnChangeListener extends
            ColumnChangeAdapter {

        public void validate(DataSet dataSet, Column column, Variant newValue) {
            if (newValue.getString().length() == 0) {
                newValue.setNull(1);
                dataSet.setAssignedNull("DPS_NAME");
            } else {
                // As with the manager code, a cached record whose DPS_ID matches skips the remote
                // call; nothing in this frame fills dpsRecord before validation, so in practice
                // each non-empty value is looked up.
                if (dpsRecord == null
                        || !dpsRecord.getField("DPS_ID").getString().equals(
                                newValue.getString())) {

                    DepartmentStore dps = (DepartmentStore)new RMIProxy(
                            Consumer.getDefaultConsumer().getSession())
                            .newStub(DepartmentStore.class);

                    VariantHolder recordSet = new VariantHolder();

                    recordSet.value = new TransientRecordSet();

                    VariantHolder message = new VariantHolder();

                    try {
                        if (!dps.get(newValue.toString(), recordSet, message)) {
                            throw new Exception((String)message.value);
                        } else {
                            dpsRecord = ((RecordSet)recordSet.value)
                                    .getRecord(0);
                        }
                    } catch (Exception ex) {
                        // Lookup failures surface as a plain runtime exception with the server
                        // message, not a DataAwareException tied to a field.
                        throw new RuntimeException(ex.getMessage());
                    }
                }
                dataSet.setString("DPS_NAME", dpsRecord.getField("DPS_NAME")
                        .getString());
                dpsRecord = null;
            }
        }
    }

    private class MasterDataSetBrandIdColumnCustomEditListener implements
            ColumnCustomEditListener {

        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet recordSet = new BrandFrame().select(ShopFrame.this,
                    null, false);
            if (recordSet != null) {
                Variant result = new Variant(Variant.STRING);
                result.setString(recordSet.getRecord(0).getField("BRAND_ID")
                        .getString());
                return result;
            }

            return null;
        }
    }

    private class MasterDataSetIsCmsColumnChangeListener extends
            ColumnChangeAdapter {

        public void changed(DataSet dataSet, Column column, Variant newValue) {
            // Turning IS_CMS off clears the whole CMS unit reference (ID, number, name), so a
            // non-CMS shop never keeps one; the row status is refreshed either way.
            if (!BoolStr.getBoolean(newValue.getString())) {
                dataSet.setAssignedNull("CMS_UNIT_ID");
                dataSet.setAssignedNull("CMS_UNIT_NUM");
                dataSet.setAssignedNull("CMS_UNIT_NAME");
            }
            showRowStatus();
        }
    }

    private class MasterDataSetEditListener extends EditAdapter {

        @Override
        public void inserted(DataSet dataSet) {
            dataSet.setString("SHOP_TYPE", "SS");
            dataSet.setString("IS_CMS", "F");
            dataSet.setString("CT_DEP", "T");
            dataSet.setString("VIP_ACPT", "T");
            dataSet.setString("DEP_ACPT", "T");
            dataSet.setString("CC_ENABLED", "F");
            dataSet.setString("SV_ENABLED", "T");
            dataSet.setString("UNIV_RENT_VAL", "T");
            dataSet.setString("UNIV_SP_FML", "T");
            dataSet.setString("SHOP_STATUS", "A");
            dataSet.setString("UNIT_STATUS", "A");
            dataSet.setString("SHARED", "T");
            dataSet.setString("RECRUITABLE", "T");
            if (copyRecord != null) {
                for (int i = 0; i < copyRecord.fieldCount(); i++) {
                    String name = ((RecordFieldFormat)copyRecord.getFormat()
                            .getFields().get(i)).getName();
                    // Identity, operator, update time, fiscal date and control-unit fields are
                    // never copied, so the new row gets its own key, number and audit values;
                    // fields with no matching column are skipped.
                    if (!name.equals("SHOP_ID")
                            && !name.equals("SHOP_CODE")
                            && !name.equals("SHOP_NUM")
                            && !name.equals("SHOP_NAME")
                            && !name.equals("OPR_ID")
                            && !name.equals("OPR_CODE")
                            && !name.equals("OPR_NAME")
                            && !name.equals("UPD_TIME")
                            && !name.equals("FSCL_DATE")
                            && !name.equals("CTRL_UNIT_ID")
                            && !name.equals("CTRL_UNIT_CODE")
                            && !name.equals("CTRL_UNIT_NAME")
                            && (dataSet.hasColumn(name) != null)) {

                        // Each copied field is converted to the target column's data type before
                        // it is set.
                        dataSet.setVariant(name, DataSetHelper
                                .getValueFromField(dataSet.getColumn(name)
                                        .getDataType(), copyRecord
                                        .getField(name)));
                    }
                }
            }
        }
    }

    private class MasterDataSetCmsUnitNumColumnChangeListener extends
            ColumnChangeAdapter {

        public void validate(DataSet dataSet, Column column, Variant newValue) {
            if (lookupInProgress || masterLoading)
                return;
            if (newValue.getString().trim().length() == 0) {
                newValue.setNull(1);
                dataSet.setAssignedNull("CMS_UNIT_ID");
                dataSet.setAssignedNull("CMS_UNIT_NAME");
            } else {
                BigDecimal ownerId = (BigDecimal)Consumer
                        .getDefaultConsumer().getEnv("OWNER_ID");

                VariantHolder recordSet = new VariantHolder();
                recordSet.value = new TransientRecordSet();
                VariantHolder message = new VariantHolder();

                // Set before the lookup because setting CMS_UNIT_ID, CMS_UNIT_NAME and the
                // normalised number would otherwise trigger validators again; reset in finally so
                // a failed lookup never leaves lookups switched off.
                lookupInProgress = true;
                try {
                    // Only units of type "VE" under the current owner are accepted; anything else
                    // rejects the value.
                    if (!SysUnitHelper.get(ownerId, newValue.toString(), "VE",
                            true, ShopFrame.this, recordSet, message))
                        throw new Exception((String)message.value);

                    Record wareh = ((RecordSet)recordSet.value).getRecord(0);
                    dataSet.setBigDecimal("CMS_UNIT_ID", wareh
                            .getField("UNIT_ID").getNumber());
                    dataSet.setString("CMS_UNIT_NAME", wareh
                            .getField("UNIT_NAME").getString());
                    // The typed number is replaced by the number stored on the unit.
                    newValue.setString(wareh.getField("UNIT_NUM").getString());
                } catch (Exception ex) {
                    throw new DataAwareException(1004, ex
                                    .getMessage(), column, cmsUnitNumField);

                } finally {
                    lookupInProgress = false;
                }
            }
        }
    }

    private class MasterDataSetCmsUnitNumColumnCustomEditListener implements
            ColumnCustomEditListener {

        public Variant customEdit(DataSet dataSet, Column column) {

            BigDecimal ownerId = (BigDecimal)Consumer.getDefaultConsumer()
                    .getEnv("OWNER_ID");

            RecordSet recordSet = SysOwnerUnitSelectDialog.select(
                    ShopFrame.this, ownerId, "VE", null, false, true);

            if (recordSet != null) {
                Variant result = new Variant(Variant.STRING);
                Record wareh = recordSet.getRecord(0);
                result.setString(wareh.getField("UNIT_NUM").getString());
                return result;
            }

            return null;
        }
    }

    private class MasterDataSetDfltSvWarhNumColumnChangeListener extends
            ColumnChangeAdapter {

        public void validate(DataSet dataSet, Column column, Variant newValue) {
            if (lookupInProgress || masterLoading)
                return;
            if (newValue.getString().trim().length() == 0) {
                newValue.setNull(1);
                dataSet.setAssignedNull("DFLT_SV_WAREH_ID");
                dataSet.setAssignedNull("DFLT_SV_WAREH_NAME");
            } else {
                BigDecimal ownerId = (BigDecimal)Consumer
                        .getDefaultConsumer().getEnv("OWNER_ID");

                VariantHolder recordSet = new VariantHolder();
                recordSet.value = new TransientRecordSet();
                VariantHolder message = new VariantHolder();

                lookupInProgress = true;
                try {
                    // Units of type "WH" under the current owner; when none is found the ID and
                    // name are cleared but the entered number is kept rather than rejected.
                    if (SysUnitHelper.get(ownerId, newValue.toString(), "WH",
                            true, ShopFrame.this, recordSet, message)) {
                        Record wareh = ((RecordSet)recordSet.value)
                                .getRecord(0);
                        dataSet.setBigDecimal("DFLT_SV_WAREH_ID", wareh
                                .getField("UNIT_ID").getNumber());
                        dataSet.setString("DFLT_SV_WAREH_NAME", wareh
                                .getField("UNIT_NAME").getString());
                        newValue.setString(wareh.getField("UNIT_NUM")
                                .getString());
                    } else {
                        dataSet.setAssignedNull("DFLT_SV_WAREH_ID");
                        dataSet.setAssignedNull("DFLT_SV_WAREH_NAME");
                    }
                } catch (Exception ex) {
                    throw new DataAwareException(1004, ex
                                    .getMessage(), column, parnShopNumField);

                } finally {
                    lookupInProgress = false;
                }
            }
        }
    }

    private class MasterDataSetDfltSvWarhNumColumnCustomEditListener implements
            ColumnCustomEditListener {

        public Variant customEdit(DataSet dataSet, Column column) {

            BigDecimal ownerId = (BigDecimal)Consumer.getDefaultConsumer()
                    .getEnv("OWNER_ID");

            RecordSet recordSet = SysOwnerUnitSelectDialog.select(
                    ShopFrame.this, ownerId, "WH", null, false, true);

            if (recordSet != null) {
                Variant result = new Variant(Variant.STRING);
                Record wareh = recordSet.getRecord(0);
                result.setString(wareh.getField("UNIT_NUM").getString());
                return result;
            }

            return null;
        }
    }

    private class GpFmlNewAction extends AbstractAction {

        GpFmlNewAction() {
            super(DataModel.getDefault().getCaption("NEW_LINE"), null);
            // Icons are loaded only at run time, so a visual designer does not need the image
            // resources on its class path.
            if (!Beans.isDesignTime())
                putValue(Action.SMALL_ICON, new ImageIcon(getClass()
                        .getClassLoader().getResource(
                                "com/jalratro/workbench/resources"
                                        + "/buttons/addDetail.png")));
            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
                    .getCaption("NEW_LINE"));
        }

        public void actionPerformed(ActionEvent e) {
            // Does nothing until the detail data set is open.
            if (!gpFmlDataSet.isOpen())
                return;

            try {
                gpFmlDataSet.insertRow(false);
            } catch (DataSetException ex) {
                // Insert errors go to the registered data set exception listeners, tied to the
                // table, so they are reported like other data errors; with no listeners they are
                // thrown on.
                if (DataSetException.getExceptionListeners() != null) {
                    DataSetException.getExceptionListeners().dispatch(
                            new ExceptionEvent(gpFmlDataSet, gpFmlTable, ex));
                } else
                    throw ex;
            }
        }
    }

    private class GpFmlDeleteAction extends AbstractAction {

        GpFmlDeleteAction() {
            super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
            if (!Beans.isDesignTime())
                putValue(Action.SMALL_ICON, new ImageIcon(getClass()
                        .getClassLoader().getResource(
                                "com/jalratro/workbench/resources"
                                        + "/buttons/deleteDetail.png")));
            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
                    .getCaption("DELETE_LINE"));
        }

        public void actionPerformed(ActionEvent e) {
            if (!gpFmlDataSet.isOpen())
                return;

            // Nothing to delete when the set is empty, except when an unsaved new row is being
            // edited, which can still be removed.
            if (gpFmlDataSet.isEmpty() && !gpFmlDataSet.isEditingNewRow())
                return;

            if (gpFmlTable.getSelectedRowCount() > 1) {
                int[] selRows = gpFmlTable.getSelectedRows();

                // Internal row IDs are collected before any delete, because each delete shifts the
                // positions that the table's selected row indexes refer to.
                long[] internalRows = new long[selRows.length];

                for (int i = 0; i < selRows.length; i++) {
                    gpFmlDataSet.goToRow(selRows[i]);
                    internalRows[i] = gpFmlDataSet.getInternalRow();
                }

                // Deleting by internal row ID removes exactly the selected rows whatever order the
                // deletions shift the others in.
                for (long internalRow : internalRows) {
                    gpFmlDataSet.goToInternalRow(internalRow);
                    gpFmlDataSet.deleteRow();
                }
            } else
                gpFmlDataSet.deleteRow();
        }
    }

    private class GpFmlClearAction extends AbstractAction {

        GpFmlClearAction() {
            super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
            if (!Beans.isDesignTime())
                putValue(Action.SMALL_ICON, new ImageIcon(getClass()
                        .getClassLoader().getResource(
                                "com/jalratro/workbench/resources"
                                        + "/buttons/clearDetail.png")));
            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
                    .getCaption("CLEAR_LINES"));
        }

        public void actionPerformed(ActionEvent e) {
            if (!gpFmlDataSet.isOpen())
                return;

            // Same guard as delete: an empty set is left alone unless a new row is in progress.
            if (gpFmlDataSet.isEmpty() && !gpFmlDataSet.isEditingNewRow())
                return;

            gpFmlDataSet.deleteAllRows();
        }
    }

    private class EmpNewAction extends AbstractAction {

        EmpNewAction() {
            super(DataModel.getDefault().getCaption("NEW_LINE"), null);
            if (!Beans.isDesignTime())
                putValue(Action.SMALL_ICON, new ImageIcon(getClass()
                        .getClassLoader().getResource(
                                "com/jalratro/workbench/resources"
                                        + "/buttons/addDetail.png")));
            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
                    .getCaption("NEW_LINE"));
        }

        public void actionPerformed(ActionEvent e) {
            if (!empDataSet.isOpen())
                return;

            try {
                // Same error routing as the price formula table, reported against the employee
                // table.
                empDataSet.insertRow(false);
            } catch (DataSetException ex) {
                if (DataSetException.getExceptionListeners() != null) {
                    DataSetException.getExceptionListeners().dispatch(
                            new ExceptionEvent(empDataSet, empTable, ex));
                } else
                    throw ex;
            }
        }
    }
}
