package com.jalratro.crosslink.logistics.delivering.client;

import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.panelbase.PropertyListPanel;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;

import javax.swing.AbstractAction;
import javax.swing.JPanel;

public class SpecialDeliveryOrderFrame extends MasterDetailFrame {
    private PssInfoPanel pssInfoPanel;
    private ProductInputPanel productInputPanel;
    private JdbTextField relDocNumField;

    private JPanel bottomPanel;

    private PropertyListPanel propertyListPanel;

    private Record delivWarehRecord;
    private Record lastRecord;
    private Record rcvUnitRecord;

    /**
     * Read once when the frame is built; later changes to OWNER_ID are not seen by this frame.
     */
    private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");

    private RedoAction redoAction = new RedoAction();
    private UncheckAction uncheckAction = new UncheckAction();
    private SuspendAction suspendAction = new SuspendAction();
    private ResumeAction resumeAction = new ResumeAction();
    private ReuseAction reuseAction = new ReuseAction();

    /**
     * Each of these actions only passes itself to runAction, which decides what it does.
     */
    private class RedoAction extends AbstractAction {
        RedoAction(){
            super(DataModel.getDefault().getCaption("REDO"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runAction(redoAction);
        }

    }


    private class UncheckAction extends AbstractAction {
        UncheckAction(){
            super(DataModel.getDefault().getCaption("UNCHECK"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runAction(uncheckAction);
        }

    }


    private class SuspendAction extends AbstractAction {
        SuspendAction(){
            super(DataModel.getDefault().getCaption("SUSPEND"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runAction(suspendAction);
        }

    }

    private class ResumeAction extends AbstractAction {
        ResumeAction(){
            super(DataModel.getDefault().getCaption("RESUME"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runAction(resumeAction);
        }

    }

    private class ReuseAction extends AbstractAction {
        ReuseAction(){
            super(DataModel.getDefault().getCaption("REUSE"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runAction(reuseAction);
        }

    }


    /**
     * Each new master row starts owned by the login owner, with BXI_ENABLED and MULTI_IMPL set to
     * F.
     */
    private class MasterDataSetEditListener extends EditAdapter {
        @Override
		public void inserted(DataSet dataSet) {
            dataSet.setBigDecimal("UNIT_ID", ownerId);
            dataSet.setString("UNIT_CODE", (String) Consumer.getDefaultConsumer().getEnv("OWNER_CODE"));
            dataSet.setString("UNIT_NAME", (String) Consumer.getDefaultConsumer().getEnv("OWNER_NAME"));
            dataSet.setString("BXI_ENABLED", "F");
            dataSet.setString("MULTI_IMPL", "F");
            try {
                // Errors from resetting the property list are ignored so an insert is never
                // stopped by it.
                propertyListPanel.load(null);
            } catch (Exception e) { }
        }
    }

    private class RelDocNumMouseListener extends MouseAdapter {
        @Override
		public void mouseClicked(MouseEvent e) {
            // A double click opens the related document only when a master row exists and the
            // number field is not blank.
            if(e.getClickCount() >= 2 && masterDataSet.getRowCount() > 0 && relDocNumField.getText().trim().length() > 0)
                DocHelper.showByKey(SpecialDeliveryOrderFrame.this,
                                    masterDataSet.getString("REL_DOC_TYPE"),
                                    new Object[] { masterDataSet.getBigDecimal("REL_DOC_UNIT_ID"), relDocNumField.getText() });
        }
    }


    private class MasterDataSetRcvUnitCodeColumnCustomEditListener implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet recordSet = null;
            String UNITTYPE_GROUP = null;

            // The unit type to pick from depends on the delivery mode.
            if(dataSet.getString("DELIV_MODE").equals("OTHR")){
                UNITTYPE_GROUP = "PT";
            }else if(dataSet.getString("DELIV_MODE").equals("DISL")){
                UNITTYPE_GROUP = "VE";
            }else
                UNITTYPE_GROUP = "VD";


            // The last argument selects the add or modify scope, depending on whether the row
            // being edited is new.
            if ((recordSet = SysOwnerUnitSelectDialog.select(SpecialDeliveryOrderFrame.this,
                dataSet.getBigDecimal("UNIT_ID"), UNITTYPE_GROUP, null, false, true,
                dataSet.isEditingNewRow() ? "SPECIAL_DELIVERY_ORDER_ADD":"SPECIAL_DELIVERY_ORDER_MODIFY")) != null) {
                // The picked record is cached so validate can fill ID and name without a second
                // lookup when the code is unchanged.
                rcvUnitRecord = recordSet.getRecord(0);
                Variant value = new Variant(16);
                value.setString(recordSet.getRecord(0).getField("UNIT_CODE").getString());
                return value;
            }
            return null;
        }
    }



    private class MasterDataSetRcvUnitCodeColumnChangeListener extends ColumnChangeAdapter {
        @Override
		public void validate(DataSet dataSet, Column column, Variant value) throws Exception,
        DataSetException {

            // If the user declines clearing the details, the column keeps its current code and
            // none of the dependent fields below are changed.
            if(!confirmClearDetail(DataModel.getDefault().getCaption("RCV_UNIT.RCV_UNIT_CODE"))){
                value.setString(dataSet.getString("RCV_UNIT_CODE"));
                return;
            }

            // An empty code is stored as null and also nulls the unit ID and name, so no
            // half-filled unit remains.
            if (value.getString().toString().length() == 0) {
                value.setNull(1);
                dataSet.setAssignedNull("RCV_UNIT_ID");
                dataSet.setAssignedNull("RCV_UNIT_NAME");
            } else {
                // The server lookup is skipped only when the cached picker record matches the
                // entered code; any typed or edited code is resolved again through SysUnitHelper.
                if (rcvUnitRecord == null || !rcvUnitRecord.getField("UNIT_CODE").getString().equals(
                    value.getString())) {
                    VariantHolder data = new VariantHolder();
                    data.value = new TransientRecordSet();
                    VariantHolder message = new VariantHolder();

                    String UNITTYPE_GROUP = null;

                    // This mapping repeats the one in the custom-edit listener; both must change
                    // together or a picked unit can fail validation.
                    if(dataSet.getString("DELIV_MODE").equals("OTHR")){
                        UNITTYPE_GROUP = "PT";
                    }else if(dataSet.getString("DELIV_MODE").equals("DISL")){
                        UNITTYPE_GROUP = "VE";
                    }else
                        UNITTYPE_GROUP = "VD";

                    if (!SysUnitHelper.get(dataSet.getBigDecimal("UNIT_ID"), value.toString(),
                        UNITTYPE_GROUP, true, SpecialDeliveryOrderFrame.this, data, message))
                        throw new Exception((String) message.value);
                    rcvUnitRecord = ((RecordSet) data.value).getRecord(0);
                    // The value is replaced with the resolved UNIT_NUM, so the stored code follows
                    // the server record, not the text typed.
                    value.setString(rcvUnitRecord.getField("UNIT_NUM").getString());
                }

               try {

                    // The cached record is cleared in finally so a stale pick never supplies the
                    // ID or name for a later, typed value, even when a setter throws.
                    dataSet.setBigDecimal("RCV_UNIT_ID", rcvUnitRecord.getField("UNIT_ID").getNumber());                    dataSet.setString("RCV_UNIT_NAME", rcvUnitRecord.getField("UNIT_NAME").getString());
                } finally {
                    rcvUnitRecord = null;
                }
            }
            // A changed receiving unit always clears the receiving warehouse, since a warehouse is
            // looked up under RCV_UNIT_ID and may not belong to the new unit.
            dataSet.setAssignedNull("RCV_WAREH_ID");
            dataSet.setAssignedNull("RCV_WAREH_NUM");
            dataSet.setAssignedNull("RCV_WAREH_NAME");

        }

        @Override
		public void changed(DataSet dataSet, Column column, Variant value) {
            // The unit scope is refreshed only while a panel that uses it is shown.
            if (pssInfoPanel.isVisible() || productInputPanel.isVisible())
                updateUnitScope();
        }
    }



    private class MasterDataSetRcvWarehNumColumnCustomEditListener implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet recordSet = null;
            if ((recordSet = SysOwnerUnitSelectDialog.select(SpecialDeliveryOrderFrame.this,
                dataSet.getBigDecimal("RCV_UNIT_ID"), "WH", null, false, true)) != null) {
                lastRecord = recordSet.getRecord(0);
                Variant value = new Variant(16);
                value.setString(recordSet.getRecord(0).getField("UNIT_CODE").getString());
                return value;
            }
            return null;
        }
    }


   private class MasterDataSetRcvWarehNumColumnChangeListener extends ColumnChangeAdapter {
        @Override
		public void validate(DataSet dataSet, Column column, Variant value) throws Exception,
        DataSetException {

            // Detail clearing is confirmed only in OTHR mode; in other modes the warehouse changes
            // without a prompt.
            if(dataSet.getString("DELIV_MODE").equals("OTHR") && !confirmClearDetail(DataModel.getDefault().getCaption("WAREH.WAREH_NUM"))){
                // On refusal the value is reset from WAREH_NUM, not from RCV_WAREH_NUM.
                value.setString(dataSet.getString("WAREH_NUM"));
                return;
            }
            if (value.getString().toString().length() == 0) {
                value.setNull(1);
                dataSet.setAssignedNull("RCV_WAREH_ID");
                dataSet.setAssignedNull("RCV_WAREH_NAME");
            } else {

                if (lastRecord == null || !lastRecord.getField("UNIT_CODE").getString().equals(
                    value.getString())) {
                    VariantHolder data = new VariantHolder();
                    data.value = new TransientRecordSet();
                    VariantHolder message = new VariantHolder();
                    // Warehouses are searched under the receiving unit, so a null RCV_UNIT_ID
                    // leaves the lookup without a parent unit.
                    if (!SysUnitHelper.get(dataSet.getBigDecimal("RCV_UNIT_ID"),
                        value.toString(), "WH", true, SpecialDeliveryOrderFrame.this, data, message))
                        throw new Exception((String) message.value);
                    lastRecord = ((RecordSet) data.value).getRecord(0);
                    value.setString(lastRecord.getField("UNIT_NUM").getString());
                }
                try {
                    // The cached warehouse record is cleared in finally for the same reason as the
                    // unit record: each validation uses only a record resolved for its own value.
                    dataSet.setBigDecimal("RCV_WAREH_ID", lastRecord.getField("UNIT_ID").getNumber());                    dataSet.setString("RCV_WAREH_NAME", lastRecord.getField("UNIT_NAME").getString());
                } finally {
                    lastRecord = null;
                }
            }
        }

        @Override
		public void changed(DataSet dataSet, Column column, Variant value) {
            if (pssInfoPanel.isVisible() || productInputPanel.isVisible())
                updateUnitScope();
        }
    }


    private class MasterDataSetDelivWarehNumColumnCustomEditListener implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet recordSet = null;
            if ((recordSet = SysOwnerUnitSelectDialog.select(SpecialDeliveryOrderFrame.this,
                dataSet.getBigDecimal("UNIT_ID"), "WH", null, false, true,
                masterDataSet.isEditingNewRow() ? "SPECIAL_DELIVERY_ORDER_ADD":"SPECIAL_DELIVERY_ORDER_MODIFY")) != null) {
                // The picked warehouse is kept in delivWarehRecord, and the returned value is its
                // UNIT_NUM rather than UNIT_CODE.
                delivWarehRecord = recordSet.getRecord(0);
                Variant value = new Variant(16);
                value.setString(delivWarehRecord.getField("UNIT_NUM").getString());
                return value;
            }
            return null;
        }
    }

}
