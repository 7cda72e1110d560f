package com.jalratro.crosslink.sales.order.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.sales.fair.client.SalesFairFrame;
import com.jalratro.crosslink.sales.fair.intf.SalesFair;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import java.math.BigDecimal;

public class SalesContractFrame extends MasterDetailFrame {
   private JdbTextField tfrNumField;
   private JdbButton tfrNumButton;
   private JdbTextField vendeeNumField;

   private ProductInputPanel productInputPanel;
   private ProductBxiInputPanel productBxiInputPanel;

   private PssInfoPanel pssInfoPanel;

   private JdbTextField endUnitField2;
   private JdbTextField stUnitNumField;
   private JdbTextField stUnitField2;
   private JdbTextField vdrWarehNumField;

   private JdbTextField tranUnitNumField;
   private JdbTextField codeField;

   private Record tranUnitRecord;

   private String delivWarehTypes;
   private String rcvWarehTypes;

   private BigDecimal ownerId = (BigDecimal)Consumer.getDefaultConsumer()
         .getEnv("OWNER_ID");
   private boolean suppressStatus = false;
   private Record stWarehRecord = null;
   private Record stUnitRecord = null;
   private Record tfrRecord = null;
   private Record vdeWarehRecord = null;
   private Record vdrWarehRecord = null;
   private Record srcDocRecord = null;

   /**
    * Validates the vendee warehouse number. An empty entry is stored as null and clears the
    * warehouse together with the delivery address and receiver fields. A non-empty entry is
    * resolved to a unit, and that unit's address and contact fields are copied into the row.
    */
   private class MasterDataSetVdeWarehNumColumnChangeListener
         extends com.borland.dx.dataset.ColumnChangeAdapter {
      public void validate(DataSet ds, Column column, Variant newValue)
            throws Exception {
         Variant value = newValue;

         if (value.getString().length() == 0) {
            value.setNull(1);
            ds.setAssignedNull("VDE_WAREH_ID");
            ds.setAssignedNull("VDE_WAREH_NAME");
            ds.setAssignedNull("DELIV_PSTD");
            ds.setAssignedNull("DELIV_PVN");
            ds.setAssignedNull("DELIV_CTY");
            ds.setAssignedNull("DELIV_DIST");
            ds.setAssignedNull("DELIV_ADDR");
            ds.setAssignedNull("RCVR_NAME");
            ds.setAssignedNull("RCVR_TEL_NUM");
         } else { // field has value
            BigDecimal ownerId = ds.getBigDecimal("VENDEE_ID");

            // A warehouse can be resolved only within a vendee. A null or zero VENDEE_ID clears
            // the warehouse id and name and rejects the value. The delivery address fields keep
            // their values.
            if (ownerId != null && ownerId.intValue() != 0) {
               // A record left by the custom-edit dialog is reused when its UNIT_NUM matches the
               // typed value, so a pick from the dialog needs no second lookup. Any other value is
               // looked up under the vendee, limited to rcvWarehTypes.
               if (vdeWarehRecord == null
                     || !vdeWarehRecord.getField("UNIT_NUM").getString()
                           .equals(value.getString())) {
                  VariantHolder record = new VariantHolder();

                  record.value = new TransientRecordSet();

                  VariantHolder errorInfo = new VariantHolder();

                  try {
                     if (!SysUnitHelper.get(ownerId, value.toString(),
                           rcvWarehTypes, true, SalesContractFrame.this,
                           record, errorInfo)) {
                        throw new Exception((String)errorInfo.value);
                     }

                     vdeWarehRecord = ((RecordSet)record.value).getRecord(0);
                     // The value is rewritten with the UNIT_NUM from the record SysUnitHelper
                     // returns, so the column stores that form of the number rather than the text
                     // as typed.
                     value.setString(vdeWarehRecord.getField("UNIT_NUM")
                           .getString());
                  } catch (Exception e) {
                     // Any lookup failure, including an exception thrown by SysUnitHelper itself,
                     // is raised as a DataAwareException with code 1004, and focus goes to
                     // endUnitField2.
                     throw new com.jalratro.workbench.clientdataset.DataAwareException(
                           1004, e.getMessage(), column, endUnitField2);
                  }
               }

               ds.setBigDecimal("VDE_WAREH_ID", vdeWarehRecord.getField(
                     "UNIT_ID").getNumber());
               ds.setString("VDE_WAREH_NAME", vdeWarehRecord.getField(
                     "UNIT_NAME").getString());
               ds.setString("DELIV_PSTD", vdeWarehRecord.getField("POSTCODE")
                     .getString());
               ds.setString("DELIV_PVN", vdeWarehRecord.getField("PROVINCE")
                     .getString());
               ds.setString("DELIV_CTY", vdeWarehRecord.getField("CITY")
                     .getString());
               ds.setString("DELIV_DIST", vdeWarehRecord.getField("DISTRICT")
                     .getString());
               ds.setString("DELIV_ADDR", vdeWarehRecord.getField("ADDRESS")
                     .getString());
               ds.setString("RCVR_NAME", vdeWarehRecord.getField("LM_NAME")
                     .getString());
               ds.setString("RCVR_TEL_NUM", vdeWarehRecord.getField("TEL_NUM")
                     .getString());

               // The cached record is consumed here: clearing it means the next validation looks
               // the number up again unless a dialog pick has just set it.
               vdeWarehRecord = null;
            } else { // vendee id required
               ds.setAssignedNull("VDE_WAREH_ID");
               ds.setAssignedNull("VDE_WAREH_NAME");

               vendeeNumField.requestFocusInWindow();

               throw new Exception(java.text.MessageFormat.format(
                     com.jalratro.econnect.DataModel.getDefault()
                           .getSentence("MSG_FIELD_IS_REQUIRED"),
                     com.jalratro.econnect.DataModel.getDefault()
                           .getCaption("VENDEE.VENDEE_NUM")));
            }
         }
      }
   }

   /**
    * Opens the unit picker for warehouses owned by the current vendee. The chosen record is stored
    * in vdeWarehRecord, so the validate listener above can accept the returned number without
    * looking it up again.
    */
   private class MasterDataSetVdeWarehNumColumnCustomEditListener
         implements com.borland.dx.dataset.ColumnCustomEditListener {
      public Variant customEdit(DataSet ds, Column column) {
         BigDecimal ownerId = ds.getBigDecimal("VENDEE_ID");

         // Without a vendee there is nothing to choose from. The warehouse is cleared, an error is
         // shown, focus moves to the vendee field, and null is returned to leave the column as it
         // was.
         if (ownerId != null && ownerId.intValue() != 0) {
            RecordSet rs;

            if ((rs = SysOwnerUnitSelectDialog.select(SalesContractFrame.this,
                  ownerId, rcvWarehTypes, "WAREH_OF_RCV_MODE",
                  "PURC;CDPU",
                  null, false, true, null)) != null) {
               vdeWarehRecord = rs.getRecord(0);

               Variant value = new Variant(16);

               value.setString(vdeWarehRecord.getField("UNIT_NUM").getString());

               return value;
            }
         } else {
            ds.setAssignedNull("VDE_WAREH_ID");
            ds.setAssignedNull("VDE_WAREH_NAME");

            JOptionPane.showMessageDialog(SalesContractFrame.this,
                  java.text.MessageFormat.format(DataModel.getDefault()
                        .getSentence("MSG_FIELD_IS_REQUIRED"),
                        DataModel.getDefault().getCaption(
                              "VENDEE.VENDEE_NUM")), SalesContractFrame.this
                        .getTitle(), javax.swing.JOptionPane.ERROR_MESSAGE);

            vendeeNumField.requestFocusInWindow();
         }

         return null;
      }
   }

   /**
    * Picks a unit of type "VE" under the logged-in owner and caches it in tranUnitRecord for the
    * matching validate listener.
    */
   private class MasterDataSetTranUnitNumColumnCustomEditListener
         implements com.borland.dx.dataset.ColumnCustomEditListener {
      public Variant customEdit(DataSet ds, Column column) {
         RecordSet rs;

         if ((rs = SysOwnerUnitSelectDialog.select(SalesContractFrame.this,
               ownerId, "VE", null, false, true)) != null) {
            tranUnitRecord = rs.getRecord(0);

            Variant value = new Variant(16);

            value.setString(tranUnitRecord.getField("UNIT_NUM").getString());

            return value;
         }

         return null;
      }
   }

   /**
    * Warehouse choices are limited to those owned by the shipping unit already set in ST_UNIT_ID.
    */
   private class MasterDataSetStWarehNumColumnCustomEditListener
         implements com.borland.dx.dataset.ColumnCustomEditListener {
      public Variant customEdit(DataSet ds, Column column) {
         BigDecimal ownerId = ds.getBigDecimal("ST_UNIT_ID");

         if (ownerId != null && ownerId.intValue() != 0) {
            RecordSet rs;

            if ((rs = SysOwnerUnitSelectDialog.select(SalesContractFrame.this,
                  ownerId, delivWarehTypes, null,
                  false, true)) != null) {
               stWarehRecord = rs.getRecord(0);

               Variant value = new Variant(16);

               value.setString(stWarehRecord.getField("UNIT_NUM").getString());

               return value;
            }
         } else {
            JOptionPane.showMessageDialog(SalesContractFrame.this,
                  java.text.MessageFormat.format(DataModel.getDefault()
                        .getSentence("MSG_FIELD_IS_REQUIRED"),
                        DataModel.getDefault().getCaption(
                              "ST_UNIT.ST_UNIT_NUM")), SalesContractFrame.this
                        .getTitle(), javax.swing.JOptionPane.ERROR_MESSAGE);

            stUnitNumField.requestFocusInWindow();
         }

         return null;
      }
   }

   /**
    * Any change to the shipping unit nulls the shipping warehouse, since a warehouse chosen
    * earlier may belong to the previous unit.
    */
   private class MasterDataSetStUnitNumColumnChangeListener
         extends com.borland.dx.dataset.ColumnChangeAdapter {
      /**
       * Refreshes the row status display after every committed change to this column.
       */
      public void changed(DataSet arg0, Column arg1, Variant arg2) {
         showRowStatus();
      }

      public void validate(DataSet ds, Column column, Variant newValue) {
         Variant value = newValue;

         if (value.getString().length() == 0) {
            value.setNull(1);
            ds.setAssignedNull("ST_UNIT_ID");
            ds.setAssignedNull("ST_UNIT_NAME");
            ds.setAssignedNull("ST_WAREH_ID");
            ds.setAssignedNull("ST_WAREH_NUM");
            ds.setAssignedNull("ST_WAREH_NAME");
         } else {
            // Reuses a record cached by the picker when its UNIT_NUM matches; any other value is
            // looked up as a "VD" unit under ownerId.
            if (stUnitRecord == null
                  || !stUnitRecord.getField("UNIT_NUM").getString().equals(
                        value.getString())) {
               VariantHolder record = new VariantHolder();

               record.value = new TransientRecordSet();

               VariantHolder errorInfo = new VariantHolder();

               try {
                  if (!SysUnitHelper.get(ownerId, value.toString(), "VD", true,
                        SalesContractFrame.this, record, errorInfo)) {
                     throw new Exception((String)errorInfo.value);
                  }

                  stUnitRecord = ((RecordSet)record.value).getRecord(0);
                  value.setString(stUnitRecord.getField("UNIT_NUM").getString());
               } catch (Exception e) {
                  throw new com.jalratro.workbench.clientdataset.DataAwareException(
                        1004, e.getMessage(), column, stUnitNumField);
               }
            }

            ds.setBigDecimal("ST_UNIT_ID", stUnitRecord.getField("UNIT_ID")
                  .getNumber());
            ds.setString("ST_UNIT_NAME", stUnitRecord.getField("UNIT_NAME")
                  .getString());

            ds.setAssignedNull("ST_WAREH_ID");
            ds.setAssignedNull("ST_WAREH_NUM");
            ds.setAssignedNull("ST_WAREH_NAME");

            // Cleared after use, so a stale pick cannot stand in for a later entry.
            stUnitRecord = null;
         }
      }
   }

   private class MasterDataSetStUnitNumColumnCustomEditListener
         implements com.borland.dx.dataset.ColumnCustomEditListener {
      public Variant customEdit(DataSet ds, Column column) {
         RecordSet rs;

         if ((rs = SysOwnerUnitSelectDialog.select(SalesContractFrame.this,
               ownerId, "VD", null, false, true)) != null) {
            stUnitRecord = rs.getRecord(0);

            Variant value = new Variant(16);

            value.setString(stUnitRecord.getField("UNIT_NUM").getString());

            return value;
         }

         return null;
      }
   }

   /**
    * Validates the shipping warehouse. The shipping unit must be set first, because it is the
    * owner the lookup runs under.
    */
   private class MasterDataSetStWarehNumColumnChangeListener
         extends com.borland.dx.dataset.ColumnChangeAdapter {
      public void validate(DataSet ds, Column column, Variant newValue)
            throws Exception {
         Variant value = newValue;

         if (value.getString().length() == 0) {
            value.setNull(1);
            ds.setAssignedNull("ST_WAREH_ID");
            ds.setAssignedNull("ST_WAREH_NAME");
         } else {
            if (ds.isNull("ST_UNIT_ID")) {
               stUnitNumField.requestFocusInWindow();

               throw new Exception(java.text.MessageFormat.format(
                     com.jalratro.econnect.DataModel.getDefault()
                           .getSentence("MSG_FIELD_IS_REQUIRED"),
                     com.jalratro.econnect.DataModel.getDefault()
                           .getCaption("ST_UNIT.ST_UNIT_NUM")));
            }

            BigDecimal ownerId = ds.getBigDecimal("ST_UNIT_ID");

            if (stWarehRecord == null
                  || !stWarehRecord.getField("UNIT_NUM").getString().equals(
                        value.getString())) {
               VariantHolder record = new VariantHolder();

               record.value = new TransientRecordSet();

               VariantHolder errorInfo = new VariantHolder();

               try {
                  if (!SysUnitHelper.get(ownerId, value.toString(),
                        delivWarehTypes, true, SalesContractFrame.this, record,
                        errorInfo)) {
                     throw new Exception((String)errorInfo.value);
                  }

                  stWarehRecord = ((RecordSet)record.value).getRecord(0);
                  value.setString(stWarehRecord.getField("UNIT_NUM")
                        .getString());
               } catch (Exception e) {
                  // Lookup errors are reported against stUnitField2.
                  throw new com.jalratro.workbench.clientdataset.DataAwareException(
                        1004, e.getMessage(), column, stUnitField2);
               }
            }

            ds.setBigDecimal("ST_WAREH_ID", stWarehRecord.getField("UNIT_ID")
                  .getNumber());
            ds.setString("ST_WAREH_NAME", stWarehRecord.getField("UNIT_NAME")
                  .getString());

            stWarehRecord = null;
         }
      }
   }

   /**
    * Validates the transfer unit, resolving it as a "VE" unit under the logged-in owner.
    */
   private class MasterDataSetTranUnitNumColumnChangeListener
         extends com.borland.dx.dataset.ColumnChangeAdapter {
      public void validate(DataSet ds, Column column, Variant newValue) {
         // While suppressStatus is set, every value is accepted unchecked and the id and name
         // columns are left unchanged.
         if (suppressStatus) {
            return;
         }

         Variant value = newValue;

         if (value.getString().length() == 0) {
            value.setNull(1);
            ds.setAssignedNull("TRAN_UNIT_ID");
            ds.setAssignedNull("TRAN_UNIT_NAME");
         } else {
            if (tranUnitRecord == null
                  || !tranUnitRecord.getField("UNIT_NUM").getString().equals(
                        value.getString())) {
               VariantHolder record = new VariantHolder();

               record.value = new TransientRecordSet();

               VariantHolder errorInfo = new VariantHolder();

               try {
                  if (!SysUnitHelper.get(ownerId, value.toString(), "VE", true,
                        SalesContractFrame.this, record, errorInfo)) {
                     throw new Exception((String)errorInfo.value);
                  }

                  tranUnitRecord = ((RecordSet)record.value).getRecord(0);
                  value.setString(tranUnitRecord.getField("UNIT_NUM").getString());
               } catch (Exception e) {
                  throw new com.jalratro.workbench.clientdataset.DataAwareException(
                        1004, e.getMessage(), column, tranUnitNumField);
               }
            }

            ds.setBigDecimal("TRAN_UNIT_ID", tranUnitRecord.getField("UNIT_ID")
                  .getNumber());
            ds.setString("TRAN_UNIT_NAME", tranUnitRecord.getField("UNIT_NAME")
                  .getString());

            tranUnitRecord = null;
         }
      }
   }

   /**
    * Opens the document picker for the current SRC_DOC_TYPE and returns the chosen document's
    * number. Only the types SLI, PUC, SLA and IRC map to a number column. Any other non-empty type
    * leaves docNumField null, and reading the chosen record would then fail.
    */
   private class MasterDataSetSrcDocNumColumnCustomEditListener
         implements com.borland.dx.dataset.ColumnCustomEditListener {
      public Variant customEdit(DataSet ds, Column column) {

         String docType = masterDataSet.getString("SRC_DOC_TYPE");
         String docNumField = null;

         // Since the comparisons here run before the emptiness check below, a null SRC_DOC_TYPE
         // raises an exception at this point rather than returning null.
         if (docType.equals("SLI")) {
            docNumField = "SLI_NUM";
         } else if (docType.equals("PUC")) {
            docNumField = "PUC_NUM";
         } else if (docType.equals("SLA")) {
            docNumField = "SLA_NUM";
         } else if (docType.equals("IRC")) {
            docNumField = "IRC_NUM";
         }

         if (docType == null || docType.length() == 0)
            return null;

         ConditionTree condTree = new ConditionTree();

         condTree.setRoot(new ConditionJointNode("AND"));

         ConditionLeafNode leafNode;

         // Only documents with EFFECTIVE = "T" are offered, whatever the type.
         leafNode = new ConditionLeafNode("EFFECTIVE", 22, "=");
         leafNode.setString("T");
         condTree.addChildLast(condTree.getRoot(), leafNode);

         String tfrNum = masterDataSet.getString("TFR_NUM");

         // SLI documents are further narrowed to the current vendee, to the selected transfer
         // number when one is set, and to the vendee warehouse as the receiving warehouse when one
         // is set.
         if (docType.equals("SLI")) {
            if (tfrNum != null && tfrNum.length() > 0) {
               leafNode = new ConditionLeafNode("TFR_NUM", 22, "=");
               leafNode.setString(tfrNum);
               condTree.addChildLast(condTree.getRoot(),
                     leafNode);
            }

            leafNode = new ConditionLeafNode("VENDEE_ID", 1, "=");
            leafNode.setNumber(masterDataSet.getBigDecimal("VENDEE_ID"));
            condTree.addChildLast(condTree.getRoot(),
                  leafNode);

            if (!masterDataSet.isNull("VDE_WAREH_ID")) {
               leafNode = new ConditionLeafNode("RCV_WAREH_ID", 1,
                     "=");
               leafNode.setNumber(masterDataSet.getBigDecimal("VDE_WAREH_ID"));
               condTree.addChildLast(condTree.getRoot(),
                     leafNode);
            }
         }

         RecordSet rs;

         if ((rs = DocHelper.select(SalesContractFrame.this, docType, condTree,
               false, true)) != null) {
            Variant value = new Variant(16);

            // The whole source record is kept in srcDocRecord alongside the number returned to the
            // column.
            srcDocRecord = rs.getRecord(0);
            value.setString(rs.getRecord(0).getField(docNumField).getString());

            return value;
         }

         return null;
      }
   }

   /**
    * When the source document type changes, the document number and transfer number are cleared,
    * because both were selected under the old type. The transfer number controls are enabled only
    * for "SLI", the only type whose picker filters on TFR_NUM.
    */
   private class MasterDataSetSrcDocTypeColumnListener
         extends com.borland.dx.dataset.ColumnChangeAdapter {
      public void validate(DataSet ds, Column column, Variant newValue) {

         String oldValue = masterDataSet.getString("SRC_DOC_TYPE");

         if (!oldValue.equals(newValue.getString())) {
            ds.setAssignedNull("SRC_DOC_NUM");
            ds.setAssignedNull("TFR_NUM");

            tfrNumButton.setEnabled(newValue.getString().equals("SLI"));
            tfrNumField.setEnabled(newValue.getString().equals("SLI"));
         }
      }
   }

   /**
    * Validates the vendor warehouse as a unit of delivWarehTypes owned by UNIT_ID. A resolved
    * warehouse is also passed to the stock info and product input panels, so their data follows
    * this warehouse. Clearing the column does not reset those panels.
    */
   private class MasterDataSetVdrWarehNumColumnChangeListener
         extends com.borland.dx.dataset.ColumnChangeAdapter {
      public void validate(DataSet ds, Column column, Variant newValue) {
         BigDecimal ownerId = ds.getBigDecimal("UNIT_ID");
         Variant value = newValue;

         if (value.getString().length() == 0) {
            value.setNull(1);
            ds.setAssignedNull("VDR_WAREH_ID");
            ds.setAssignedNull("VDR_WAREH_NAME");
         } else { // field has value
            if (vdrWarehRecord == null
                  || !vdrWarehRecord.getField("UNIT_NUM").getString().equals(
                        value.getString())) {
               VariantHolder record = new VariantHolder();

               record.value = new TransientRecordSet();

               VariantHolder errorInfo = new VariantHolder();

               try {
                  if (!SysUnitHelper.get(ownerId, value.toString(),
                        delivWarehTypes, true, SalesContractFrame.this, record,
                        errorInfo)) {
                     throw new Exception((String)errorInfo.value);
                  }

                  vdrWarehRecord = ((RecordSet)record.value).getRecord(0);
                  value.setString(vdrWarehRecord.getField("UNIT_NUM")
                        .getString());
               } catch (Exception e) {
                  throw new com.jalratro.workbench.clientdataset.DataAwareException(
                        1004, e.getMessage(), column, vdrWarehNumField);
               }
            }

            ds.setBigDecimal("VDR_WAREH_ID", vdrWarehRecord.getField("UNIT_ID")
                  .getNumber());
            ds.setString("VDR_WAREH_NAME", vdrWarehRecord.getField("UNIT_NAME")
                  .getString());
            vdrWarehRecord = null;

            pssInfoPanel.setUnitId(masterDataSet.getBigDecimal("VDR_WAREH_ID"));
            productInputPanel.setUnitId(masterDataSet
                  .getBigDecimal("VDR_WAREH_ID"));
            productBxiInputPanel.setUnitId(masterDataSet
                  .getBigDecimal("VDR_WAREH_ID"));
         }
      }
   }

   /**
    * Checks that a non-empty transfer number exists through a remote SalesFair stub. No column is
    * filled from the record, so this step only accepts or rejects the value. An empty value is
    * stored as null.
    */
   private class MasterDataSetTfrNumColumnChangeListener
         extends com.borland.dx.dataset.ColumnChangeAdapter {
      public void validate(DataSet ds, Column column, Variant newValue) {
         Variant value = newValue;

         if (value.getString().length() == 0) {
            value.setNull(1);
         } else {
            // When the number matches the one just chosen in the picker, no remote call is made.
            if (tfrRecord == null
                  || !tfrRecord.getField("TFR_NUM").getString().equals(
                        value.getString())) {
               SalesFair sf = (SalesFair)new com.jalratro.econnect.rmi.RMIProxy(
                     Consumer.getDefaultConsumer().getSession())
                     .newStub(SalesFair.class);
               VariantHolder transRecordSet = new VariantHolder();

               transRecordSet.value = new TransientRecordSet();

               VariantHolder messageDescription = new VariantHolder();

               try {
                  if (!sf.get(value.getString(), transRecordSet,
                        messageDescription)) {
                     throw new Exception((String)messageDescription.value);
                  }

                  tfrRecord = ((RecordSet)transRecordSet.value).getRecord(0);
               } catch (Exception e) {
                  throw new com.jalratro.workbench.clientdataset.DataAwareException(
                        1004, e.getMessage(), column, tfrNumField);
               }
            }

            tfrRecord = null;
         }
      }
   }

   /**
    * Offers only sales fairs that are checked ("T") and not closed ("F"). The chosen record is
    * cached so validation can skip the remote check.
    */
   private class MasterDataSetTfrNumColumnCustomEditListener
         implements com.borland.dx.dataset.ColumnCustomEditListener {
      public Variant customEdit(DataSet ds, Column column) {
         ConditionTree condTree = new ConditionTree();

         condTree.setRoot(new ConditionJointNode("AND"));

         ConditionLeafNode leafNode;

         leafNode = new ConditionLeafNode("CHECKED", 22, "=");
         leafNode.setString("T");
         condTree.addChildLast(condTree.getRoot(), leafNode);

         leafNode = new ConditionLeafNode("CLOSED", 22, "=");
         leafNode.setString("F");
         condTree.addChildLast(condTree.getRoot(), leafNode);

         RecordSet rs;

         if ((rs = (new SalesFairFrame()).select(SalesContractFrame.this,
               condTree, false)) != null) {
            tfrRecord = rs.getRecord(0);

            Variant value = new Variant(16);

            value.setString(tfrRecord.getField("TFR_NUM").getString());

            return value;
         }

         return null;
      }
   }
}
