package com.jalratro.crosslink.logistics.box.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.internalbusiness.order.intf.InternalContract;
import com.jalratro.crosslink.internalbusiness.order.intf.InternalReturnContract;
import com.jalratro.crosslink.logistics.box.intf.BoxUp;
import com.jalratro.crosslink.logistics.delivering.intf.GoodsDeliveryNote;
import com.jalratro.crosslink.logistics.receiving.intf.GoodsReceiptNote;
import com.jalratro.crosslink.logistics.transfer.intf.TransferNote;
import com.jalratro.crosslink.purchase.order.intf.PurchaseReturnContract;
import com.jalratro.crosslink.sales.order.intf.SalesContract;
import com.jalratro.crosslink.sales.order.intf.VenderComplimentaryNote;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.types.BoolStr;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import javax.swing.JRadioButton;

public class BoxUpFrame extends FunctionFrame {
  protected StorageDataSet        detailDataSet;
  protected StorageDataSet        optionsDataSet;
  protected JRadioButton          regularRadio;
  protected JdbTextField          warehNumField;
  protected StorageDataSet        uidDataSet;
  protected JdbComboBox           relDocTypeCombo;
  protected JdbTextField          relDocNumField;


  protected RecordSet             relDocRs          = null;
  protected boolean               loading           = false;
  protected boolean               boxUpDirectlyAllowed = false;
  protected Record relDocRc = null;


  private class OptionsDataSetRelDocNumColumnChangeListener extends
      ColumnChangeAdapter {

    /**
     * Runs when REL_DOC_NUM is about to change. It checks the header, loads the box-up task list
     * for the document and fills in the related and counterpart unit and warehouse. Throwing
     * rejects the new value.
     */
    public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
      // An empty number clears every derived unit and warehouse field and drops the cached task
      // list, so nothing from the previous document stays on screen.
      if (newValue.toString().length() == 0) {
        optionsDataSet.setAssignedNull("REL_DOC_UNIT_ID");
        optionsDataSet.setAssignedNull("REL_DOC_UNIT_CODE");
        optionsDataSet.setAssignedNull("REL_DOC_UNIT_NAME");
        optionsDataSet.setAssignedNull("CPD_UNIT_CODE");
        optionsDataSet.setAssignedNull("CPD_UNIT_NAME");
        optionsDataSet.setAssignedNull("CPD_WAREH_NUM");
        optionsDataSet.setAssignedNull("CPD_WAREH_NAME");

        relDocRs = null;

        return;
      }
      // If the value is the same as the one already stored, nothing is reloaded. This keeps the
      // detail and UID rows from being wiped again.
      if (dataSet.getString("REL_DOC_NUM").equals(newValue.toString())) {
        return;
      }

      // A warehouse and a document type must be chosen before a number. Focus moves to the missing
      // field so the user lands where the error points.
      if (dataSet.getString("WAREH_NUM").length() == 0) {
        warehNumField.requestFocusInWindow();

        throw new Exception(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_FIELD_IS_REQUIRED"),
            DataModel.getDefault().getCaption("WAREH.WAREH_NUM")));
      }

      String relDocType = dataSet.getString("REL_DOC_TYPE");

      if (relDocType.length() == 0) {
        relDocTypeCombo.requestFocusInWindow();

        throw new Exception(MessageFormat.format(DataModel.getDefault()
            .getSentence("MSG_FIELD_IS_REQUIRED"),
            DataModel.getDefault().getCaption("BXN.REL_DOC_TYPE")));
      }

      HashMap filter = new HashMap();
      ConditionTree ct = new ConditionTree();

      // In regular mode only task lines with QTY greater than zero are requested. Otherwise the
      // filter map is sent empty and every line comes back.
      if (regularRadio.isSelected()) {
        ct.setRoot(new ConditionJointNode("AND"));

        ConditionLeafNode cln = new ConditionLeafNode("QTY", 1, ">");

        cln.setNumber(BigDecimal.ZERO);
        ct.addChildLast(ct.getRoot(), cln);

        filter.put("filter", ct);
      }

      HashMap param = new HashMap();

      param.put("WAREH_ID", dataSet.getBigDecimal("WAREH_ID"));
      param.put("REL_DOC_TYPE", relDocType);
      param.put("REL_DOC_UNIT_ID", dataSet.getBigDecimal("UNIT_ID"));
      param.put("REL_DOC_NUM", newValue.toString());

      VariantHolder task_id = new VariantHolder();

      // The service fills task_id with its result. The empty TransientRecordSet gives it a typed
      // container to write into.
      task_id.value = new TransientRecordSet();

      VariantHolder except = new VariantHolder();

      try {
        if (!((BoxUp) (new RMIProxy(Consumer.getDefaultConsumer()
            .getSession())).newStub(BoxUp.class)).listTask(param, filter,
            task_id, except)) {
          throw new Exception((String) except.value);
        }

        relDocRs = (RecordSet) task_id.value;

        // For GDN and GRN with direct box-up allowed, an empty task list is not an error. The note
        // itself is fetched instead, under OWNER_ID, and its header becomes relDocRc.
        if ((relDocType.equals("GDN") || relDocType.equals("GRN"))
            && boxUpDirectlyAllowed && relDocRs.recordCount() == 0) {

          // relDocRc is reused while its STB_NUM still equals the entered number. This avoids a
          // second fetch when the same note is validated again.
          if (relDocRc == null
              || !relDocRc.getField("STB_NUM").getString()
                  .equals(newValue.toString())) {
            String asnNum = newValue.toString();
            BigDecimal ownerId = (BigDecimal) (Consumer.getDefaultConsumer()
                .getEnv("OWNER_ID"));

            // The note service expects an array of record sets. Only slot 0, the header, is read
            // afterwards.
            TransientRecordSet[] noteSets = new TransientRecordSet[4];
            noteSets[0] = new TransientRecordSet();
            task_id.value = noteSets;

            if (relDocType.equals("GDN")) {
              if (!((GoodsDeliveryNote) (new RMIProxy(Consumer
                  .getDefaultConsumer().getSession()))
                  .newStub(GoodsDeliveryNote.class)).get(new Object[] {
                  ownerId, asnNum }, task_id, except)) {
                throw new Exception((String) except.value);
              }
            } else {
              if (!((GoodsReceiptNote) (new RMIProxy(Consumer
                  .getDefaultConsumer().getSession()))
                  .newStub(GoodsReceiptNote.class)).get(new Object[] { ownerId,
                  asnNum }, task_id, except)) {
                throw new Exception((String) except.value);
              }
            }

            // getRecord(0) assumes the note was found with at least one header row.
            relDocRc = ((RecordSet[]) task_id.value)[0].getRecord(0);
          }
        } else {
          // Any other path drops the cached note header, so the unit fields below come from the
          // task list.
          relDocRc = null;

          // No tasks and no direct box-up: newValue is set to empty instead of being rejected. The
          // counterpart fields are cleared, while REL_DOC_UNIT_* keep their current values.
          if (relDocRs.recordCount() <= 0) {
            newValue.setString("");

            optionsDataSet.setAssignedNull("CPD_UNIT_CODE");
            optionsDataSet.setAssignedNull("CPD_UNIT_NAME");
            optionsDataSet.setAssignedNull("CPD_WAREH_NUM");
            optionsDataSet.setAssignedNull("CPD_WAREH_NAME");

            return;
          }
        }

        // The related unit comes from the note header when one was loaded, and otherwise from the
        // first task row. The field names differ between the two: UNIT_ID against REL_DOC_UNIT_ID.
        optionsDataSet.setBigDecimal("REL_DOC_UNIT_ID",
            relDocRc != null ? relDocRc.getField("UNIT_ID").getNumber()
                : relDocRs.getRecord(0).getField("REL_DOC_UNIT_ID")
                    .getNumber());
        optionsDataSet.setString("REL_DOC_UNIT_CODE", relDocRc != null ? relDocRc.getField("UNIT_CODE").getString()
            : relDocRs.getRecord(0).getField("REL_DOC_UNIT_CODE").getString());
        optionsDataSet.setString("REL_DOC_UNIT_NAME", relDocRc != null ? relDocRc.getField("UNIT_NAME").getString()
            : relDocRs.getRecord(0).getField("REL_DOC_UNIT_NAME").getString());

        // This unit id, not OWNER_ID, keys the per-type document lookups below.
        BigDecimal unitId = optionsDataSet.getBigDecimal("REL_DOC_UNIT_ID");
        String relDocNum = newValue.toString();

        // Each document type is fetched from its own service to find the counterpart party. The
        // array size varies by service (5, 4 or 3), but only element 0 is read.
        if (relDocType.equals("GDN")) {
          RecordSet[] results = new RecordSet[5];
          results[0] = new TransientRecordSet();
          task_id.value = results;

          if (!((GoodsDeliveryNote) (new RMIProxy(Consumer
              .getDefaultConsumer().getSession()))
              .newStub(GoodsDeliveryNote.class)).get(new Object[] { unitId,
              relDocNum }, task_id, except)) {
            throw new Exception((String) except.value);
          }

          // For a delivery note the counterpart is the receiving unit and warehouse.
          optionsDataSet.setString("CPD_UNIT_CODE",
              ((RecordSet[]) task_id.value)[0].getRecord(0)
                  .getField("RCV_UNIT_CODE").getString());
          optionsDataSet.setString("CPD_UNIT_NAME",
              ((RecordSet[]) task_id.value)[0].getRecord(0)
                  .getField("RCV_UNIT_NAME").getString());
          optionsDataSet.setString("CPD_WAREH_NUM",
              ((RecordSet[]) task_id.value)[0].getRecord(0)
                  .getField("RCV_WAREH_NUM").getString());
          optionsDataSet.setString("CPD_WAREH_NAME",
              ((RecordSet[]) task_id.value)[0].getRecord(0)
                  .getField("RCV_WAREH_NAME").getString());
        } else if (relDocType.equals("GRN")) {
          RecordSet[] results = new RecordSet[5];
          results[0] = new TransientRecordSet();
          task_id.value = results;

          if (!((GoodsReceiptNote) (new RMIProxy(Consumer
              .getDefaultConsumer().getSession()))
              .newStub(GoodsReceiptNote.class)).get(new Object[] { unitId,
              relDocNum }, task_id, except)) {
            throw new Exception((String) except.value);
          }

          // For a receipt note the counterpart is the delivering unit and warehouse.
          optionsDataSet.setString("CPD_UNIT_CODE",
              ((RecordSet[]) task_id.value)[0].getRecord(0)
                  .getField("DELIV_UNIT_CODE").getString());
          optionsDataSet.setString("CPD_UNIT_NAME",
              ((RecordSet[]) task_id.value)[0].getRecord(0)
                  .getField("DELIV_UNIT_NAME").getString());
          optionsDataSet.setString("CPD_WAREH_NUM",
              ((RecordSet[]) task_id.value)[0].getRecord(0)
                  .getField("DELIV_WAREH_NUM").getString());
          optionsDataSet.setString("CPD_WAREH_NAME",
              ((RecordSet[]) task_id.value)[0].getRecord(0)
                  .getField("DELIV_WAREH_NAME").getString());
        } else if (relDocType.equals("PRC")) {
          RecordSet[] results = new RecordSet[4];
          results[0] = new TransientRecordSet();
          task_id.value = results;

          if (!((PurchaseReturnContract) (new RMIProxy(Consumer
              .getDefaultConsumer().getSession()))
              .newStub(PurchaseReturnContract.class)).get(new Object[] {
              unitId, relDocNum }, task_id, except)) {
            throw new Exception((String) except.value);
          }

          // For a purchase return the counterpart is the vendor and the vendor's warehouse.
          optionsDataSet.setString("CPD_UNIT_CODE",
              ((RecordSet[]) task_id.value)[0].getRecord(0)
                  .getField("VENDER_CODE").getString());
          optionsDataSet.setString("CPD_UNIT_NAME",
              ((RecordSet[]) task_id.value)[0].getRecord(0)
                  .getField("VENDER_NAME").getString());
          optionsDataSet.setString("CPD_WAREH_NUM",
              ((RecordSet[]) task_id.value)[0].getRecord(0)
                  .getField("VDR_WAREH_NUM").getString());
          optionsDataSet.setString("CPD_WAREH_NAME",
              ((RecordSet[]) task_id.value)[0].getRecord(0)
                  .getField("VDR_WAREH_NAME").getString());
        } else if (relDocType.equals("SLC")) {
          RecordSet[] results = new RecordSet[4];
          results[0] = new TransientRecordSet();
          task_id.value = results;

          if (!((SalesContract) (new RMIProxy(Consumer.getDefaultConsumer()
              .getSession())).newStub(SalesContract.class)).get(new Object[] {
              unitId, relDocNum }, task_id, except)) {
            throw new Exception((String) except.value);
          }

          // For a sales contract the counterpart is the vendee and the vendee's warehouse.
          optionsDataSet.setString("CPD_UNIT_CODE",
              ((RecordSet[]) task_id.value)[0].getRecord(0)
                  .getField("VENDEE_CODE").getString());
          optionsDataSet.setString("CPD_UNIT_NAME",
              ((RecordSet[]) task_id.value)[0].getRecord(0)
                  .getField("VENDEE_NAME").getString());
          optionsDataSet.setString("CPD_WAREH_NUM",
              ((RecordSet[]) task_id.value)[0].getRecord(0)
                  .getField("VDE_WAREH_NUM").getString());
          optionsDataSet.setString("CPD_WAREH_NAME",
              ((RecordSet[]) task_id.value)[0].getRecord(0)
                  .getField("VDE_WAREH_NAME").getString());
        } else if (relDocType.equals("CPR")) {
          RecordSet[] results = new RecordSet[3];
          results[0] = new TransientRecordSet();
          task_id.value = results;

          if (!((VenderComplimentaryNote) (new RMIProxy(Consumer
              .getDefaultConsumer().getSession()))
              .newStub(VenderComplimentaryNote.class)).get(new Object[] {
              unitId, relDocNum }, task_id, except)) {
            throw new Exception((String) except.value);
          }

          // The complimentary note keeps the vendee code in VENDEE_NUM and the warehouse code in
          // RCV_WAREH_CODE. Both are mapped onto the same CPD_* fields as the other types.
          optionsDataSet.setString("CPD_UNIT_CODE",
              ((RecordSet[]) task_id.value)[0].getRecord(0)
                  .getField("VENDEE_NUM").getString());
          optionsDataSet.setString("CPD_UNIT_NAME",
              ((RecordSet[]) task_id.value)[0].getRecord(0)
                  .getField("VENDEE_NAME").getString());
          optionsDataSet.setString("CPD_WAREH_NUM",
              ((RecordSet[]) task_id.value)[0].getRecord(0)
                  .getField("RCV_WAREH_CODE").getString());
          optionsDataSet.setString("CPD_WAREH_NAME",
              ((RecordSet[]) task_id.value)[0].getRecord(0)
                  .getField("RCV_WAREH_NAME").getString());
        } else if (relDocType.equals("IBC")) {
          RecordSet[] results = new RecordSet[3];
          results[0] = new TransientRecordSet();
          task_id.value = results;

          if (!((InternalContract) (new RMIProxy(Consumer.getDefaultConsumer()
              .getSession())).newStub(InternalContract.class)).get(new Object[] {
              unitId, relDocNum }, task_id, except)) {
            throw new Exception((String) except.value);
          }

          // For internal documents the counterpart unit is the current owner, taken from the
          // client environment. Only the warehouse comes from the document.
          optionsDataSet.setString("CPD_UNIT_CODE",
              (String) Consumer.getDefaultConsumer().getEnv("OWNER_CODE"));
          optionsDataSet.setString("CPD_UNIT_NAME",
              (String) Consumer.getDefaultConsumer().getEnv("OWNER_NAME"));
          optionsDataSet.setString("CPD_WAREH_NUM",
              ((RecordSet[]) task_id.value)[0].getRecord(0)
                  .getField("RCV_WAREH_NUM").getString());
          optionsDataSet.setString("CPD_WAREH_NAME",
              ((RecordSet[]) task_id.value)[0].getRecord(0)
                  .getField("RCV_WAREH_NAME").getString());
        } else if (relDocType.equals("IRC")) {
          RecordSet[] results = new RecordSet[3];
          results[0] = new TransientRecordSet();
          task_id.value = results;

          if (!((InternalReturnContract) (new RMIProxy(Consumer.getDefaultConsumer()
              .getSession())).newStub(InternalReturnContract.class)).get(new Object[] {
              unitId, relDocNum }, task_id, except)) {
            throw new Exception((String) except.value);
          }

          optionsDataSet.setString("CPD_UNIT_CODE",
              (String) Consumer.getDefaultConsumer().getEnv("OWNER_CODE"));
          optionsDataSet.setString("CPD_UNIT_NAME",
              (String) Consumer.getDefaultConsumer().getEnv("OWNER_NAME"));
          optionsDataSet.setString("CPD_WAREH_NUM",
              ((RecordSet[]) task_id.value)[0].getRecord(0)
                  .getField("RCV_WAREH_NUM").getString());
          optionsDataSet.setString("CPD_WAREH_NAME",
              ((RecordSet[]) task_id.value)[0].getRecord(0)
                  .getField("RCV_WAREH_NAME").getString());
        } else if (relDocType.equals("TFN")) {
          RecordSet[] results = new RecordSet[3];
          results[0] = new TransientRecordSet();
          task_id.value = results;

          if (!((TransferNote) (new RMIProxy(Consumer.getDefaultConsumer()
              .getSession())).newStub(TransferNote.class)).get(new Object[] {
              unitId, relDocNum }, task_id, except)) {
            throw new Exception((String) except.value);
          }

          optionsDataSet.setString("CPD_UNIT_CODE",
              (String) Consumer.getDefaultConsumer().getEnv("OWNER_CODE"));
          optionsDataSet.setString("CPD_UNIT_NAME",
              (String) Consumer.getDefaultConsumer().getEnv("OWNER_NAME"));
          optionsDataSet.setString("CPD_WAREH_NUM",
              ((RecordSet[]) task_id.value)[0].getRecord(0)
                  .getField("RCV_WAREH_NUM").getString());
          optionsDataSet.setString("CPD_WAREH_NAME",
              ((RecordSet[]) task_id.value)[0].getRecord(0)
                  .getField("RCV_WAREH_NAME").getString());
        }
      } catch (Exception e) {
        // Every failure, including service errors carried in except, is rethrown as a
        // DataAwareException tied to the number field. That puts the message and focus on
        // REL_DOC_NUM.
        throw new DataAwareException(1004,
            e.getMessage(), column, relDocNumField);
      }

      // BOX_KIND is set only when the source row has a BXI_ENABLED field. It becomes BA when that
      // field is true and BB otherwise, and is left untouched when the field is absent.
      if ((relDocRc != null ? relDocRc
              : relDocRs.getRecord(0)).getField("BXI_ENABLED") != null) {
        optionsDataSet.setString("BOX_KIND", BoolStr.getBoolean((relDocRc != null ? relDocRc
          : relDocRs.getRecord(0)).getField("BXI_ENABLED").getString())?"BA":"BB");
      }
      
      // The loading flag is raised while the old detail and UID rows are deleted and is always
      // cleared in finally. Code that checks it can then skip its normal handling for these bulk
      // deletions.
      loading = true;

      try {
        // Details from a previous document would not match the new one, so they are discarded
        // whenever the number changes.
        detailDataSet.deleteAllRows();
        uidDataSet.deleteAllRows();
      } finally {
        loading = false;
      }

      showStatus();
    }
  }
}
