package com.jalratro.crosslink.logistics.box.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.SysPersonnelHelper;
import com.jalratro.crosslink.internalbusiness.order.intf.InternalContract;
import com.jalratro.crosslink.internalbusiness.order.intf.InternalReturnContract;
import com.jalratro.crosslink.logistics.delivering.intf.GoodsDeliveryNote;
import com.jalratro.crosslink.logistics.receiving.intf.GoodsReceiptNote;
import com.jalratro.crosslink.logistics.transfer.intf.TransferNote;
import com.jalratro.crosslink.purchase.order.intf.PurchaseReturnContract;
import com.jalratro.crosslink.sales.order.intf.SalesContract;
import com.jalratro.crosslink.sales.order.intf.VenderComplimentaryNote;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import java.text.MessageFormat;

// Column listeners that look up the picker and the related document of a box note
// and fill in the note's fields from the selected record.
public class BoxNoteFrame extends MasterDetailFrame {
  /**
   * Box item rows, cleared together with the detail rows whenever the related document number
   * changes.
   */
  private StorageDataSet bxiDataSet;
  private JdbTextField pckrNumField;
  private JdbTextField warehNumField;
  private JdbComboBox relDocTypeComboBox;
  private JdbTextField relDocNumField;
  /**
   * Set by the picker dialog and consumed by the next picker validation; null forces a server
   * lookup.
   */
  private Record personnelRecord = null;
  private Record relDocRecord = null;
  private RecordSet recordSet = null;

  /**
   * Checks a new related-document number against the document of the selected type, clears the
   * note's detail rows, and copies the document's unit onto the note.
   */
  private class MasterDataSetRelDocNumColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column,
                         Variant newValue) throws Exception {
      // An empty number clears the copied unit fields and the cached rows, and no lookup is made.
      if (newValue.toString().length() == 0) {
        dataSet.setAssignedNull("REL_DOC_UNIT_ID");
        dataSet.setAssignedNull("REL_DOC_UNIT_CODE");
        dataSet.setAssignedNull("REL_DOC_UNIT_NAME");
        recordSet = null;
      }
      else {
        // The warehouse is required before a document number is accepted, because GDN and GRN are
        // checked against WAREH_ID. Focus moves to that field before the error is raised.
        if (dataSet.getString("WAREH_NUM").length() == 0) {
          warehNumField.requestFocusInWindow();
          throw new Exception(MessageFormat.format(
              DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
              DataModel.getDefault().getCaption("WAREH.WAREH_NUM")));
        }
        String relDocType = dataSet.getString("REL_DOC_TYPE");
        // The document type chooses the remote service below, so it must be set first. Focus moves
        // to the combo box before the error is raised.
        if (relDocType.length() == 0) {
          relDocTypeComboBox.requestFocusInWindow();
          throw new Exception(MessageFormat.format(
              DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
              DataModel.getDefault().getCaption("BXN.REL_DOC_TYPE")));
        }
        // Detail rows and box items are cleared and the document is fetched again only when the
        // number actually changes; re-entering the same number keeps the existing rows and
        // REL_DOC_UNIT fields.
        if (! dataSet.getString("REL_DOC_NUM").
            equals(newValue.toString())) {
          // Both detail sets are emptied before the remote lookup, so they stay empty even if the
          // lookup or the checks below fail.
          detailDataSet.deleteAllRows();
          bxiDataSet.deleteAllRows();
          VariantHolder keyValuesHolder = new VariantHolder();
          keyValuesHolder.value = new TransientRecordSet();
          // The lookup key is the note's own UNIT_ID plus the entered number, so documents are
          // looked up within the current unit.
          Object[] keys = {dataSet.getBigDecimal("UNIT_ID"),
                           newValue.toString()};
          VariantHolder exceptionHolder = new VariantHolder();
          try {
            if (relDocType.equals("GDN")) {
              GoodsDeliveryNote gdn =
                  (GoodsDeliveryNote) new RMIProxy(Consumer.
                  getDefaultConsumer().getSession()).newStub(GoodsDeliveryNote.
                  class);
              // The result array is sized for the service's detail sets, but only slots 0 and 1
              // are filled; this listener reads only slot 0 (header) and slot 1 (rows).
              TransientRecordSet[] detailRecordSets = new TransientRecordSet[4];
              detailRecordSets[0] = new TransientRecordSet();
              detailRecordSets[1] = new TransientRecordSet();
              keyValuesHolder.value = detailRecordSets;
              if (! gdn.get(keys, keyValuesHolder, exceptionHolder)) {
                throw new Exception( (String) exceptionHolder.value);
              }
              // The header is taken from row 0 of slot 0, so the lookup assumes the service
              // returned one header record for the key.
              relDocRecord = ((RecordSet[]) keyValuesHolder.value)[0].getRecord(0);
              // The fetched rows are kept in the frame-level recordSet for later use; an empty
              // number sets it back to null.
              recordSet = ((RecordSet[]) keyValuesHolder.value)[1];
              // A GDN is accepted only when PROGRESS is "FI", CANCELLED is not "T", and its
              // WAREH_ID equals this note's warehouse; any other combination is rejected.
              if (! (relDocRecord.getField("PROGRESS").toString().equals("FI")
                     &&
                     ! relDocRecord.getField("CANCELLED").toString().
                     equals("T")) ||
                  ! relDocRecord.getField("WAREH_ID").getNumber().
                  equals(dataSet.getBigDecimal("WAREH_ID")))
                throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(
                                                                "MSG_DOC_IS_NOT_VALID"),
                              DataModel.getDefault().getCaption("GDN"),
                              newValue.toString()));
              // The related document's unit ID, code and name are copied to the master row. These
              // are the fields an empty number clears.
              masterDataSet.setBigDecimal("REL_DOC_UNIT_ID",
                                          relDocRecord.getField("UNIT_ID").
                                          getNumber());
              masterDataSet.setString("REL_DOC_UNIT_CODE",
                                      relDocRecord.getField("UNIT_CODE").
                                      getString());
              masterDataSet.setString("REL_DOC_UNIT_NAME",
                                      relDocRecord.getField("UNIT_NAME").
                                      getString());
            } else if (relDocType.equals("GRN")) {
              GoodsReceiptNote grn = (GoodsReceiptNote) new RMIProxy(Consumer.
                  getDefaultConsumer().getSession()).newStub(GoodsReceiptNote.
                  class);
              TransientRecordSet[] detailRecordSets = new TransientRecordSet[4];
              detailRecordSets[0] = new TransientRecordSet();
              detailRecordSets[1] = new TransientRecordSet();
              keyValuesHolder.value = detailRecordSets;
              if (! grn.get(keys, keyValuesHolder, exceptionHolder)) {
                throw new Exception( (String) exceptionHolder.value);
              }
              relDocRecord = ((RecordSet[]) keyValuesHolder.value)[0].getRecord(0);
              recordSet = ((RecordSet[]) keyValuesHolder.value)[1];
              // Same rule as for GDN, except that a GRN must have PROGRESS "TI"; the warehouse
              // must still match.
              if (! (relDocRecord.getField("PROGRESS").toString().equals("TI")
                     &&
                     ! relDocRecord.getField("CANCELLED").toString().
                     equals("T")) ||
                  ! relDocRecord.getField("WAREH_ID").getNumber().
                  equals(dataSet.getBigDecimal("WAREH_ID")))
                throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(
                                                                "MSG_DOC_IS_NOT_VALID"),
                              DataModel.getDefault().getCaption("GRN"),
                              newValue.toString()));
              masterDataSet.setBigDecimal("REL_DOC_UNIT_ID",
                                          relDocRecord.getField("UNIT_ID").
                                          getNumber());
              masterDataSet.setString("REL_DOC_UNIT_CODE",
                                      relDocRecord.getField("UNIT_CODE").
                                      getString());
              masterDataSet.setString("REL_DOC_UNIT_NAME",
                                      relDocRecord.getField("UNIT_NAME").
                                      getString());
            } else if (relDocType.equals("SLC")) {
              SalesContract slc = (SalesContract) new RMIProxy(Consumer.
                  getDefaultConsumer().getSession()).newStub(SalesContract.
                  class);
              TransientRecordSet[] detailRecordSets = new TransientRecordSet[4];
              detailRecordSets[0] = new TransientRecordSet();
              detailRecordSets[1] = new TransientRecordSet();
              keyValuesHolder.value = detailRecordSets;
              if (! slc.get(keys, keyValuesHolder, exceptionHolder)) {
                throw new Exception( (String) exceptionHolder.value);
              }
              relDocRecord = ((RecordSet[]) keyValuesHolder.value)[0].getRecord(0);
              recordSet = ((RecordSet[]) keyValuesHolder.value)[1];
              // For SLC and the remaining contract and note types, only PROGRESS "CK" and not
              // cancelled are required; the warehouse is not compared.
              if (! (relDocRecord.getField("PROGRESS").toString().equals("CK") &&
                     ! relDocRecord.getField("CANCELLED").toString().
                     equals("T")))
                throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(
                                                                "MSG_DOC_IS_NOT_VALID"),
                              DataModel.getDefault().getCaption("SLC"),
                              newValue.toString()));
              masterDataSet.setBigDecimal("REL_DOC_UNIT_ID",
                                          relDocRecord.getField("UNIT_ID").
                                          getNumber());
              masterDataSet.setString("REL_DOC_UNIT_CODE",
                                      relDocRecord.getField("UNIT_CODE").
                                      getString());
              masterDataSet.setString("REL_DOC_UNIT_NAME",
                                      relDocRecord.getField("UNIT_NAME").
                                      getString());
            } else if (relDocType.equals("PRC")) {
              PurchaseReturnContract prc = (PurchaseReturnContract) new
                  RMIProxy(Consumer.getDefaultConsumer().getSession()).
                  newStub(
                  PurchaseReturnContract.class);
              TransientRecordSet[] detailRecordSets = new TransientRecordSet[4];
              detailRecordSets[0] = new TransientRecordSet();
              detailRecordSets[1] = new TransientRecordSet();
              keyValuesHolder.value = detailRecordSets;
              if (! prc.get(keys, keyValuesHolder, exceptionHolder)) {
                throw new Exception( (String) exceptionHolder.value);
              }
              relDocRecord = ((RecordSet[]) keyValuesHolder.value)[0].getRecord(0);
              recordSet = ((RecordSet[]) keyValuesHolder.value)[1];
              if (! (relDocRecord.getField("PROGRESS").toString().equals("CK") &&
                     ! relDocRecord.getField("CANCELLED").toString().
                     equals("T")))
                throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(
                                                                "MSG_DOC_IS_NOT_VALID"),
                              DataModel.getDefault().getCaption("PRC"),
                              newValue.toString()));
              masterDataSet.setBigDecimal("REL_DOC_UNIT_ID",
                                          relDocRecord.getField("UNIT_ID").
                                          getNumber());
              masterDataSet.setString("REL_DOC_UNIT_CODE",
                                      relDocRecord.getField("UNIT_CODE").
                                      getString());
              masterDataSet.setString("REL_DOC_UNIT_NAME",
                                      relDocRecord.getField("UNIT_NAME").
                                      getString());
            } else if (relDocType.equals("CPR")) {
              VenderComplimentaryNote cpn = (VenderComplimentaryNote) new
                  RMIProxy(Consumer.getDefaultConsumer().getSession()).
                  newStub(
                  VenderComplimentaryNote.class);
              // This service is given a three-slot array instead of four; only slots 0 and 1 are
              // filled and read.
              TransientRecordSet[] detailRecordSets = new TransientRecordSet[3];
              detailRecordSets[0] = new TransientRecordSet();
              detailRecordSets[1] = new TransientRecordSet();
              keyValuesHolder.value = detailRecordSets;
              if (! cpn.get(keys, keyValuesHolder, exceptionHolder)) {
                throw new Exception( (String) exceptionHolder.value);
              }
              relDocRecord = ((RecordSet[]) keyValuesHolder.value)[0].getRecord(0);
              recordSet = ((RecordSet[]) keyValuesHolder.value)[1];
              if (! (relDocRecord.getField("PROGRESS").toString().equals("CK") &&
                     ! relDocRecord.getField("CANCELLED").toString().
                     equals("T")))
                throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(
                                                                "MSG_DOC_IS_NOT_VALID"),
                              DataModel.getDefault().getCaption("CPR"),
                              newValue.toString()));
              masterDataSet.setBigDecimal("REL_DOC_UNIT_ID",
                                          relDocRecord.getField("UNIT_ID").
                                          getNumber());
              masterDataSet.setString("REL_DOC_UNIT_CODE",
                                      relDocRecord.getField("UNIT_CODE").
                                      getString());
              masterDataSet.setString("REL_DOC_UNIT_NAME",
                                      relDocRecord.getField("UNIT_NAME").
                                      getString());
            } else if (relDocType.equals("IBC")) {
              InternalContract ibc = (InternalContract) new RMIProxy(Consumer.
                  getDefaultConsumer().getSession()).newStub(InternalContract.
                  class);
              TransientRecordSet[] detailRecordSets = new TransientRecordSet[4];
              detailRecordSets[0] = new TransientRecordSet();
              detailRecordSets[1] = new TransientRecordSet();
              keyValuesHolder.value = detailRecordSets;
              if (! ibc.get(keys, keyValuesHolder, exceptionHolder)) {
                throw new Exception( (String) exceptionHolder.value);
              }
              relDocRecord = ((RecordSet[]) keyValuesHolder.value)[0].getRecord(0);
              recordSet = ((RecordSet[]) keyValuesHolder.value)[1];
              if (! (relDocRecord.getField("PROGRESS").toString().equals("CK") &&
                     ! relDocRecord.getField("CANCELLED").toString().
                     equals("T")))
                throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(
                                                                "MSG_DOC_IS_NOT_VALID"),
                              DataModel.getDefault().getCaption("IBC"),
                              newValue.toString()));
              masterDataSet.setBigDecimal("REL_DOC_UNIT_ID",
                                          relDocRecord.getField("UNIT_ID").
                                          getNumber());
              masterDataSet.setString("REL_DOC_UNIT_CODE",
                                      relDocRecord.getField("UNIT_CODE").
                                      getString());
              masterDataSet.setString("REL_DOC_UNIT_NAME",
                                      relDocRecord.getField("UNIT_NAME").
                                      getString());
            } else if (relDocType.equals("IRC")) {
              InternalReturnContract irc = (InternalReturnContract) new
                  RMIProxy(Consumer.getDefaultConsumer().getSession()).
                  newStub(
                  InternalReturnContract.class);
              TransientRecordSet[] detailRecordSets = new TransientRecordSet[3];
              detailRecordSets[0] = new TransientRecordSet();
              detailRecordSets[1] = new TransientRecordSet();
              keyValuesHolder.value = detailRecordSets;
              if (! irc.get(keys, keyValuesHolder, exceptionHolder)) {
                throw new Exception( (String) exceptionHolder.value);
              }
              relDocRecord = ((RecordSet[]) keyValuesHolder.value)[0].getRecord(0);
              recordSet = ((RecordSet[]) keyValuesHolder.value)[1];
              if (! (relDocRecord.getField("PROGRESS").toString().equals("CK") &&
                     ! relDocRecord.getField("CANCELLED").toString().
                     equals("T")))
                throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(
                                                                "MSG_DOC_IS_NOT_VALID"),
                              DataModel.getDefault().getCaption("IRC"),
                              newValue.toString()));
              masterDataSet.setBigDecimal("REL_DOC_UNIT_ID",
                                          relDocRecord.getField("UNIT_ID").
                                          getNumber());
              masterDataSet.setString("REL_DOC_UNIT_CODE",
                                      relDocRecord.getField("UNIT_CODE").
                                      getString());
              masterDataSet.setString("REL_DOC_UNIT_NAME",
                                      relDocRecord.getField("UNIT_NAME").
                                      getString());
            } else if (relDocType.equals("TFN")) {
              TransferNote trn = (TransferNote) new RMIProxy(Consumer.
                  getDefaultConsumer().getSession()).
                  newStub(TransferNote.class);
              TransientRecordSet[] detailRecordSets = new TransientRecordSet[3];
              detailRecordSets[0] = new TransientRecordSet();
              detailRecordSets[1] = new TransientRecordSet();
              keyValuesHolder.value = detailRecordSets;
              if (! trn.get(keys, keyValuesHolder, exceptionHolder)) {
                throw new Exception( (String) exceptionHolder.value);
              }
              relDocRecord = ((RecordSet[]) keyValuesHolder.value)[0].getRecord(0);
              recordSet = ((RecordSet[]) keyValuesHolder.value)[1];
              if (! (relDocRecord.getField("PROGRESS").toString().equals("CK") &&
                     ! relDocRecord.getField("CANCELLED").toString().
                     equals("T")))
                throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(
                                                                "MSG_DOC_IS_NOT_VALID"),
                              DataModel.getDefault().getCaption("TFN"),
                              newValue.toString()));
              masterDataSet.setBigDecimal("REL_DOC_UNIT_ID",
                                          relDocRecord.getField("UNIT_ID").
                                          getNumber());
              masterDataSet.setString("REL_DOC_UNIT_CODE",
                                      relDocRecord.getField("UNIT_CODE").
                                      getString());
              masterDataSet.setString("REL_DOC_UNIT_NAME",
                                      relDocRecord.getField("UNIT_NAME").
                                      getString());
            }
          }
          catch (Exception ex) {
            throw new DataAwareException(1004,
                                         ex.getMessage(), column, relDocNumField);
          }
          // The header is dropped once its unit fields are copied; only the detail rows in
          // recordSet are kept.
          relDocRecord = null;
        }
      }
    }
  }

  /**
   * Opens the personnel picker for the note's unit and returns the chosen person's number as the
   * new field value.
   */
  private class MasterDataSetPckrNumColumnCustomEditListener implements
      ColumnCustomEditListener
  {
    public Variant customEdit(DataSet dataSet,Column column)
    {
      // The picker is limited to the note's UNIT_ID and to type "EM".
      RecordSet recordSet = SysOwnerPersonnelSelectDialog.select(BoxNoteFrame.this, dataSet.getBigDecimal("UNIT_ID"), "EM", null, false, true);
      if(recordSet != null)
      {
        // The picked record is cached so the change listener can use it without a second server
        // lookup, provided the number still matches.
        personnelRecord = recordSet.getRecord(0);
        Variant newValue = new Variant(Variant.STRING);
        newValue.setString(personnelRecord.getField("PRSNL_NUM").getString());
        return newValue;
      }
      // Returning null when the dialog yields nothing leaves the field unchanged.
      return null;
    }
  }

  /**
   * Checks the picker number and fills PCKR_ID and PCKR_NAME from the matching personnel record.
   */
  private class MasterDataSetPckrNumColumnChangeListener extends
      ColumnChangeAdapter
  {
    public void validate(DataSet dataSet,Column column,Variant newValue) throws Exception
    {
      // An empty number is stored as null and clears the picker's ID and name.
      if (newValue.getString().length() == 0)
      {
        newValue.setNull(1);
        dataSet.setAssignedNull("PCKR_ID");
        dataSet.setAssignedNull("PCKR_NAME");
      }
      else
      {
        // A cached record from the picker dialog is reused only when its PRSNL_NUM still matches
        // the typed value; otherwise the number is looked up on the server, so typing over a
        // picked value never keeps the old picker's ID and name.
        if(personnelRecord == null || !personnelRecord.getField("PRSNL_NUM").getString().equals(newValue.getString()))
        {
          VariantHolder keyValuesHolder = new VariantHolder();
          keyValuesHolder.value = new TransientRecordSet();
          VariantHolder exceptionHolder = new VariantHolder();
          try
          {
            // The server lookup uses the same unit and "EM" type as the picker dialog, so typed
            // and picked values follow the same rule.
            if(!SysPersonnelHelper.get(dataSet.getBigDecimal("UNIT_ID"),newValue.toString(),"EM",true,BoxNoteFrame.this,keyValuesHolder,exceptionHolder))
              throw new Exception((String)exceptionHolder.value);
            personnelRecord = ((RecordSet)keyValuesHolder.value).getRecord(0);
            // The value is replaced with the number stored on the record, so the field holds the
            // record's form of the number rather than the raw typed text.
            newValue.setString(personnelRecord.getField("PRSNL_NUM").getString());
          }
          catch(Exception e)
          {
            throw new DataAwareException(1004, e.getMessage(),column,pckrNumField);
          }
        }
        dataSet.setBigDecimal("PCKR_ID",personnelRecord.getField("PRSNL_ID").getNumber());
        dataSet.setString("PCKR_NAME",personnelRecord.getField("FULL_NAME").getString());
        // The cache is cleared after each use, so a later edit never matches a stale record.
        personnelRecord = null;
      }
    }
  }

}
