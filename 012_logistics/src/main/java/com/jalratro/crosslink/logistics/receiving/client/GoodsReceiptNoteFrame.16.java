package com.jalratro.crosslink.logistics.receiving.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.logistics.document.client.LocationSelectDialog;
import com.jalratro.crosslink.logistics.document.intf.Location;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.DataException;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import java.awt.SystemColor;
import java.math.BigDecimal;
import java.text.MessageFormat;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

/**
 * 收货单的用户界面类。
 */
public class GoodsReceiptNoteFrame extends MasterDetailFrame {
    private JLabel delivUnitCodeLabel;
    private JdbButton actionButton;
    private JLabel statusLabel;
    private JCheckBox checkBox;
    private JdbTextField lgcWarehNumField;
    private StorageDataSet bufferDataSet;
    private JdbTextField locNumField;
    private Record locChangeRecord = null;
    private Record lgcWarehRecord = null;
    private Record locRecord = null;
    private Record delivUnitRecord = null;
    private Record delivWarehRecord = null;
    private PriceValue priceValue = new PriceValue();
    private String currentCode;
    private String stockBillPrivilegeField = "";
    private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
    private GrnControl grnControl = new GrnControl();
    private ReceiveRcrAction receiveRcrAction = new ReceiveRcrAction();

    /**
     * Fills a new master row with defaults. The owner unit comes from the consumer environment,
     * every flag starts as "F", and any buffered rows and the product class from the previous row
     * are cleared.
     */
    private class MasterDataSetEditListener extends EditAdapter {
        public void inserted(DataSet ds) {

            ds.setBigDecimal("UNIT_ID", ownerId);
            ds.setString("UNIT_CODE",
                    (String) Consumer.getDefaultConsumer().getEnv("OWNER_CODE"));
            ds.setString("UNIT_NAME",
                    (String) Consumer.getDefaultConsumer().getEnv("OWNER_NAME"));

            ds.setString("BXI_ENABLED", "F");
            ds.setString("BOX_REQD", "F");
            ds.setString("BOX_SCHD", "F");
            ds.setString("ACPT_REQD", "F");
            ds.setString("PA_REQD", "F");
            ds.setString("FSCL_DATE_APTD", "F");
            ds.setString("INST_STL", "F");
            ds.setString("BRDG_MODE", "D");

            // Emptying the buffer and resetting the product class keeps data cached for an earlier
            // row from leaking into the new one.
            bufferDataSet.empty();
            priceValue.prodClsId = null;
        }
    }

    private class MasterDataSetFsclDateAptdColumnChangeListener extends ColumnChangeAdapter {
        public void changed(DataSet ds, Column col, Variant newVal) {
            showRowStatus();
        }
    }

    private class MasterDataSetRcvModeColumnChangeListener extends ColumnChangeAdapter {
        public void changed(DataSet ds, Column col, Variant newVal) {
            showRowStatus();
        }

        /**
         * Runs before the receiving mode is stored. If the user refuses to clear the details, the
         * old mode is written back into newVal so the change has no effect.
         */
        public void validate(DataSet ds, Column col, Variant newVal) throws Exception {
            String value = newVal.toString();

            // The mode is restored by overwriting newVal with the current column value. Returning
            // without an exception accepts the unchanged value.
            if (!confirmClearDetails(DataModel.getDefault().getCaption("GRN.RCV_MODE"))) {
                newVal.setString(ds.getString("RCV_MODE"));
                return;
            }

            // These receiving modes cannot be chosen by hand
            if (value.equals("ADJS") || value.equals("ASMB") || value.equals("DSAM") ||
                value.equals("RTRT")) {
                // The rejected mode's description is looked up in bufferDataSet by CODE only to
                // build the message. If no row matches, the message shows an empty description.
                DataRow dr = new DataRow(bufferDataSet, new String[] { "CODE" });
                dr.setString("CODE", value);
                String desc = "";
                if (bufferDataSet.locate(dr, Locate.FIRST)) {
                    desc = bufferDataSet.getString("DESCRIPTION");
                }
                throw new Exception(MessageFormat.format(DataModel.getDefault().
                        getSentence("MSG_OBJECT_IS_NOT_VALID"),
                                                         DataModel.getDefault().getCaption(
                        "GRN.RCV_MODE"), desc));
            }

            // A new mode makes the earlier source document type and delivering unit invalid, so
            // both are reset to assigned null.
            ds.setAssignedNull("SRC_DOC_TYPE");
            ds.setAssignedNull("DELIV_UNIT_CODE");

            // Receiving controls can only be loaded once a warehouse is set. Without WAREH_ID the
            // mode is stored but the controls are not refreshed.
            if (!ds.isNull("WAREH_ID")) {
                grnControl.loadReceivingMode(ds.getBigDecimal("WAREH_ID"), value);
                refreshReceivingControls();
                if (grnControl.delivUnitReqd) {
                    delivUnitCodeLabel.setForeground(SystemColor.activeCaption);
                }
            }
        }
    }

    private class MasterDataSetDelivUnitCodeColumnCustomEditListener implements
            ColumnCustomEditListener {
        /**
         * The unit kind passed to the selector depends on the receiving mode: OTHR gives "PT",
         * DISR gives "VE", and every other mode gives "VD".
         */
        public Variant customEdit(DataSet ds, Column col) {
            boolean confirm = false;
            // The "GOODS_RECEIPT_NOTE_ADD" privilege is passed to the selector only when the
            // privilege field names a unit restriction. Otherwise null is passed.
            if (stockBillPrivilegeField.equals("CPD_UNIT") ||
                stockBillPrivilegeField.equals("CPD_UNIT AND WAREHOUSE")) {
                confirm = true;
            }
            RecordSet result;
            String string = ds.getString("RCV_MODE");
            String borgUnitKidIn;
            if (string.equals("OTHR")) {
                borgUnitKidIn = "PT";
            }
            else if (string.equals("DISR")) {
                borgUnitKidIn = "VE";
            }
            else {
                borgUnitKidIn = "VD";
            }
            if ( (result = SysOwnerUnitSelectDialog.select(GoodsReceiptNoteFrame.this,
                    ds.getBigDecimal("UNIT_ID"),
                    borgUnitKidIn, null,
                    false, true,
                    confirm ? "GOODS_RECEIPT_NOTE_ADD" : null)) != null) {
                // The chosen record is kept so later validation of the typed code can reuse it
                // instead of fetching it again.
                delivUnitRecord = result.getRecord(0);
                Variant answer = new Variant(Variant.STRING);
                answer.setString(result.getRecord(0).getField("UNIT_CODE").getString());
                return answer;
            }

            return null;
        }
    }

    private class MasterDataSetDelivWarehCodeColumnChangeListener extends ColumnChangeAdapter {
        /**
         * An empty code clears the delivering warehouse and its fiscal unit fields. A non-empty
         * code is resolved under DELIV_UNIT_ID with the "WH" kind.
         */
        public void validate(DataSet ds, Column col, Variant newVal) throws
                Exception, DataSetException {
            if (newVal.getString().toString().length() == 0) {
                newVal.setNull(Variant.ASSIGNED_NULL);
                ds.setAssignedNull("DELIV_WAREH_ID");
                ds.setAssignedNull("DELIV_WAREH_NAME");

                ds.setAssignedNull("DELIV_FSCL_UNIT_ID");
                ds.setAssignedNull("DELIV_FSCL_UNIT_CODE");
                ds.setAssignedNull("DELIV_FSCL_UNIT_NAME");

            }
            else {
                // A remote lookup happens only when no record was cached by the selector, or when
                // the cached UNIT_CODE differs from the typed value.
                if (delivWarehRecord == null ||
                    !delivWarehRecord.getField("UNIT_CODE").getString().equals(newVal.
                        getString())) {
                    VariantHolder fileRecords = new VariantHolder();
                    fileRecords.value = new TransientRecordSet();
                    VariantHolder message = new VariantHolder();
                    if (!SysUnitHelper.get(ds.getBigDecimal("DELIV_UNIT_ID"),
                                           newVal.toString(),
                                           "WH",
                                           true,
                                           GoodsReceiptNoteFrame.this,
                                           fileRecords, message)) {
                        throw new Exception( (String) message.value);
                    }

                    delivWarehRecord = ( (RecordSet) fileRecords.value).getRecord(0);
                    // The stored value is replaced with the record's UNIT_NUM, even though the
                    // cache is matched on UNIT_CODE.
                    newVal.setString(delivWarehRecord.getField("UNIT_NUM").getString());
                }
                ds.setBigDecimal("DELIV_WAREH_ID", delivWarehRecord.getField("UNIT_ID").getNumber());
                ds.setString("DELIV_WAREH_NAME", delivWarehRecord.getField("UNIT_NAME").getString());
                // The cache is cleared after use, so the next validation must either come from the
                // selector again or do a fresh lookup.
                delivWarehRecord = null;
            }
        }

    }

    private class MasterDataSetDelivWarehCodeColumnCustomEditListener implements
            ColumnCustomEditListener {
        public Variant customEdit(DataSet ds, Column col) {
            RecordSet result;
            if ( (result = SysOwnerUnitSelectDialog.select(GoodsReceiptNoteFrame.this,
                    ds.getBigDecimal(
                            "DELIV_UNIT_ID"),
                    "WH", null, false, true)) != null) {
                delivWarehRecord = result.getRecord(0);
                Variant answer = new Variant(Variant.STRING);
                answer.setString(result.getRecord(0).getField("UNIT_CODE").getString());
                return answer;
            }
            else {
                return null;
            }
        }
    }

    private class MasterDataSetLgcWarehNumColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet ds, Column col, Variant newVal) throws
                DataException, RemoteException, Exception {
            // An empty number clears the logical warehouse id and name. Other values are resolved
            // within the owner UNIT_ID with the "WH" kind.
            if (newVal.getString().length() == 0) {
                newVal.setNull(Variant.ASSIGNED_NULL);
                ds.setAssignedNull("LGC_WAREH_ID");
                ds.setAssignedNull("LGC_WAREH_NAME");
            }
            else {
                // The selector caches its record under UNIT_NUM, so a matching typed value skips
                // the remote lookup.
                if (lgcWarehRecord == null ||
                    !lgcWarehRecord.getField("UNIT_NUM").getString().equals(newVal.getString())) {
                    VariantHolder fileRecords = new VariantHolder();
                    fileRecords.value = new TransientRecordSet();
                    VariantHolder message = new VariantHolder();
                    try {
                        if (!SysUnitHelper.get(ds.getBigDecimal("UNIT_ID"), newVal.toString(),
                                               "WH", true, GoodsReceiptNoteFrame.this,
                                               fileRecords,
                                               message)) {
                            throw new Exception( (String) message.value);
                        }
                        lgcWarehRecord = ( (RecordSet) fileRecords.value).getRecord(0);
                        newVal.setString(lgcWarehRecord.getField("UNIT_NUM").getString());
                    }
                    catch (Exception e) {
                        // Any failure, including "not found", is rethrown as DataAwareException
                        // code 1004 tied to lgcWarehNumField, so focus can return to that field.
                        throw new DataAwareException(1004,
                                                     e.getMessage(), col, lgcWarehNumField);
                    }
                }
                ds.setBigDecimal("LGC_WAREH_ID", lgcWarehRecord.getField("UNIT_ID").getNumber());
                ds.setString("LGC_WAREH_NAME", lgcWarehRecord.getField("UNIT_NAME").getString());
                // Clearing the cache stops a stale selection from being applied to a later,
                // different value.
                lgcWarehRecord = null;
            }
        }
    }

    private class MasterDataSetLgcWarehNumColumnCustomEditListener implements ColumnCustomEditListener {
        public Variant customEdit(DataSet ds, Column col) {
            RecordSet result;
            if ( (result = SysOwnerUnitSelectDialog.select(GoodsReceiptNoteFrame.this,
                    ds.getBigDecimal(
                            "UNIT_ID"),
                    "WH", null, false, true)) != null) {
                lgcWarehRecord = result.getRecord(0);
                Variant answer = new Variant(Variant.STRING);
                answer.setString(lgcWarehRecord.getField("UNIT_NUM").getString());
                return answer;
            }
            else {
                return null;
            }
        }
    }

    private class MasterDataSetLocNumColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet ds, Column col, Variant newVal) throws
                DataException, RemoteException, Exception {
            // An empty location number clears LOC_ID only.
            if (newVal.getString().length() == 0) {
                newVal.setNull(Variant.ASSIGNED_NULL);
                ds.setAssignedNull("LOC_ID");
            }
            else {
                // When locChangeRecord is set, the whole lookup is skipped and LOC_ID is left
                // unchanged.
                if (locChangeRecord == null) {
                    if (locRecord == null ||
                        !locRecord.getField("LOC_NUM").getString().equals(newVal.getString())) {
                        // The location is resolved through a remote Location stub scoped to
                        // WAREH_ID. A selector-cached record with an equal LOC_NUM avoids this
                        // call.
                        Location location = (Location)
                            new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(
                                Location.class);
                        VariantHolder fileRecords = new VariantHolder();
                        fileRecords.value = new TransientRecordSet();
                        VariantHolder message = new VariantHolder();
                        try {
                            if (!location.get(ds.getBigDecimal("WAREH_ID"), newVal.getString(),
                                              fileRecords,
                                              message)) {
                                throw new Exception( (String) message.value);
                            }
                            locRecord = ( (RecordSet) fileRecords.value).getRecord(0);
                        }
                        catch (Exception e) {
                            // Lookup errors are rethrown as code 1004 tied to locNumField.
                            throw new DataAwareException(1004,
                                                         e.getMessage(), col, locNumField);
                        }
                    }
                    ds.setBigDecimal("LOC_ID", locRecord.getField("LOC_ID").getNumber());
                    // The cache is reset so the next typed number is looked up again unless it was
                    // picked from the dialog.
                    locRecord = null;
                }
            }
        }
    }

    private class MasterDataSetLocNumColumnCustomEditListener implements ColumnCustomEditListener {
        public Variant customEdit(DataSet ds, Column col) {
            RecordSet result;
            // Locations are offered only for the row's current WAREH_ID. The picked record is
            // cached for the validate step above.
            if ( (result = LocationSelectDialog.select(GoodsReceiptNoteFrame.this,
                    ds.getBigDecimal(
                            "WAREH_ID"), null, false, false)) != null) {
                locRecord = result.getRecord(0);
                Variant answer = new Variant(Variant.STRING);
                answer.setString(locRecord.getField("LOC_NUM").getString());
                return answer;
            }
            else {
                return null;
            }
        }
    }

}
