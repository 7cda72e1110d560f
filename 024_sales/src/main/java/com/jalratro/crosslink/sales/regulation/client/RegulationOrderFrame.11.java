package com.jalratro.crosslink.sales.regulation.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.sales.regulation.intf.RegulationApplication;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityReadable;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.intf.SysDomain;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import java.math.BigDecimal;
import java.text.MessageFormat;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Master-detail entry frame for a regulation order; the listener classes keep unit, warehouse and
 * source-document columns in step and clear the detail rows when a header key changes.
 */
public class RegulationOrderFrame extends MasterDetailFrame {
    private JLabel destFsclUnitNameLabel;
    private JdbTextField chkTimeField;
    private JdbTextField rcvWarehNumField;
    private ProductInputPanel productInputPanel;
    private PssInfoPanel pssInfoPanel;
    private JPanel detailPanel;
    private TableScrollPane tableScrollPane;
    private JdbTextField destUnitNumField;
    private JdbTextField destUnitNameField;
    private JdbTextField srcDocNumField;
    private JdbComboBox srcDocTypeCombo;
    private JCheckBox bxiEnabledCheckBox;
    private StorageDataSet rgoTypeDataSet;
    private TdDataSet bxiDataSet;

    /**
     * True while the detail and bxi rows are being deleted because the source document changed, so
     * other handlers can tell these deletes apart from user edits.
     */
    private boolean clearingDetail = false;
    private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
            .getEnv("OWNER_ID");

    private RecordSet docRecords;
    private RecordSet bxiRecords;

    private RgoTypeControl rgoTypeControl = new RgoTypeControl();
    /**
     * Set only while the rgo type validator copies the type's defaults into the flag columns, so
     * any listeners on those columns can ignore the cascaded writes.
     */
    private boolean rgoTypeChanging = false;

    private Record companyRecord = null;
    private Record destUnitRecord = null;
    private Record prodRecord = null;
    private Record copyRecord = null;
    /**
     * Caches a record chosen in the picker dialog so the following validate call can reuse it
     * instead of looking it up again; each validate step clears its own cache after copying the
     * fields out.
     */
    private Record settledRecord = null; // selected source document record

    private String ownerText;
    private String dataPrivilegeField;

    private RedoAction redoAction = new RedoAction();

    private class MasterDataSetDestUnitNumColumnChangeListener extends
            ColumnChangeAdapter {
        public void changed(DataSet dataSet,
                Column column, Variant newValue) {
            if (pssInfoPanel.isVisible()
                    || productInputPanel.isVisible()) {
                syncUnitScope();
            }
            showRowStatus();
        }

        public void validate(DataSet dataSet, Column column,
                Variant newValue) {
            // If the user declines to clear the detail, the old number is put back and no lookup
            // runs.
            if (!confirmClearDetail(DataModel.getDefault().getCaption(
                    "DEST_UNIT.DEST_UNIT_NUM"))) {
                newValue.setString(dataSet.getString("DEST_UNIT_NUM"));
            } else if (newValue.getString().length() == 0) {
                // An empty entry clears the unit and its id and name together, leaving no half-set
                // destination.
                newValue.setNull(1);
                dataSet.setAssignedNull("DEST_UNIT_ID");
                dataSet.setAssignedNull("DEST_UNIT_NAME");
            } else {
                // When the value came from the picker, destUnitRecord already matches and the
                // remote lookup is skipped; otherwise the typed number is looked up on the server.
                if (destUnitRecord == null
                        || !destUnitRecord.getField("UNIT_NUM").getString()
                                .equals(newValue.getString())) {
                    VariantHolder result = new VariantHolder();
                    result.value = new TransientRecordSet();
                    VariantHolder errorCode = new VariantHolder();
                    try {
                        if (!SysUnitHelper.get(dataSet
                                .getBigDecimal("UNIT_ID"), newValue.toString(),
                                "VE", true, RegulationOrderFrame.this, result,
                                errorCode)) {
                            throw new Exception((String) errorCode.value);
                        } else {
                            destUnitRecord = ((RecordSet) result.value)
                                    .getRecord(0);
                            // The lookup's own unit number is written back, so the column holds
                            // the server's form of the number.
                            newValue.setString(destUnitRecord.getField(
                                    "UNIT_NUM").getString());
                        }
                    } catch (Exception e) {
                        throw new DataAwareException(1004,
                                e.getMessage(), column, destUnitNumField);
                    }
                }
                dataSet.setBigDecimal("DEST_UNIT_ID", destUnitRecord.getField(
                        "UNIT_ID").getNumber());
                dataSet.setString("DEST_UNIT_NAME", destUnitRecord.getField(
                        "UNIT_NAME").getString());
                // The cache is cleared after use, so a later typed value is never matched against
                // a stale pick.
                destUnitRecord = null;

                // Clear warehouse
                dataSet.setAssignedNull("RCV_WAREH_ID");
                dataSet.setAssignedNull("RCV_WAREH_NUM");
                dataSet.setAssignedNull("RCV_WAREH_NAME");

                // copyRecord is fetched again only when the destination unit id differs from the
                // one it was loaded for; if the domain get returns false it is set to null.
                if (copyRecord == null
                        || copyRecord.getField("UNIT_ID").getNumber().compareTo(
                                dataSet.getBigDecimal("DEST_UNIT_ID")) != 0) {
                    VariantHolder result = new VariantHolder();
                    result.value = new TransientRecordSet();
                    VariantHolder errorCode = new VariantHolder();
                    SysDomain sd = (SysDomain) new RMIProxy(Consumer
                            .getDefaultConsumer().getSession())
                            .newStub(SysDomain.class);
                    try {
                        if (sd.get(
                                dataSet.getBigDecimal("DEST_UNIT_ID"),
                                result, errorCode)) {
                            copyRecord = ((RecordSet) result.value).getRecord(0);
                        } else {
                            copyRecord = null;
                        }
                    } catch (Exception e) {
                        throw new DataAwareException(1004, e
                                .getMessage(), column, null);
                    }
                }
            }
        }
    }

    private class MasterDataSetDestUnitNumColumnCustomEditListener implements
            ColumnCustomEditListener {

        public Variant customEdit(DataSet dataSet,
                Column column) {
            RecordSet result;
            if ((result = SysOwnerUnitSelectDialog.select(
                    RegulationOrderFrame.this, dataSet.getBigDecimal("UNIT_ID"),
                    "VE", null, false, true, "REGULATION_ORDER_VIEW")) != null) {
                // The picked record is kept for the validate call, which compares its UNIT_NUM
                // with the returned value.
                destUnitRecord = result.getRecord(0);
                Variant value = new Variant(Variant.STRING);
                value.setString(destUnitRecord.getField("UNIT_NUM").getString());
                return value;
            } else {
                return null;
            }
        }
    }

    private class MasterDataSetEditListener extends EditAdapter {

        @Override
        public void inserted(DataSet dataSet) {
            // A new row always starts with the owner from the consumer environment; the transfer
            // warehouse number is defaulted only when companyRecord has a default transfer
            // warehouse id.
            dataSet.setBigDecimal("UNIT_ID", ownerId);
            dataSet.setString("UNIT_CODE", (String) Consumer.getDefaultConsumer()
                    .getEnv("OWNER_CODE"));
            dataSet.setString("UNIT_NAME", (String) Consumer.getDefaultConsumer()
                    .getEnv("OWNER_NAME"));

            // Set default transfer warehouse
            if (companyRecord != null
                    && !companyRecord.getField("DFLT_TRAN_WAREH_ID").isNull()) {
                dataSet.setString("TRAN_WAREH_NUM", companyRecord.getField(
                        "DFLT_TRAN_WAREH_NUM").getString());
            }
        }
    }

    private class MasterDataSetRcvWarehNumColumnChangeListener extends
            ColumnChangeAdapter {

        public void validate(DataSet dataSet, Column column,
                Variant newValue) {
            BigDecimal destUnitId = dataSet.getBigDecimal("DEST_UNIT_ID");
            // A receiving warehouse cannot be resolved without a destination unit; a null or zero
            // id shows the required-field message and leaves the entered value as it is.
            if (destUnitId == null || destUnitId.intValue() == 0) {
                JOptionPane.showMessageDialog(RegulationOrderFrame.this,MessageFormat
                        .format(DataModel.getDefault().getSentence(
                                "MSG_FIELD_IS_REQUIRED"),
                                DataModel.getDefault().getCaption("DEST_UNIT.DEST_UNIT_NUM")),
                                getTitle(), 0);
                rcvWarehNumField.requestFocusInWindow();
                return;
            }

            if (newValue.getString().length() == 0) {
                newValue.setNull(1);
                dataSet.setAssignedNull("RCV_WAREH_ID");
                dataSet.setAssignedNull("RCV_WAREH_NAME");
            } else {
                if (prodRecord == null
                        || !prodRecord.getField("UNIT_NUM").getString().equals(
                                newValue.getString())) {
                    VariantHolder result = new VariantHolder();
                    result.value = new TransientRecordSet();
                    VariantHolder errorCode = new VariantHolder();
                    try {
                        // The warehouse is looked up within the destination unit, using ownerText
                        // as the unit kind filter.
                        if (!SysUnitHelper.get(dataSet
                                .getBigDecimal("DEST_UNIT_ID"), newValue
                                .toString(), ownerText, true, RegulationOrderFrame.this,
                                result, errorCode)) {
                            throw new Exception((String) errorCode.value);
                        } else {
                            prodRecord = ((RecordSet) result.value).getRecord(0);
                            newValue.setString(prodRecord.getField("UNIT_NUM")
                                    .getString());
                        }
                    } catch (Exception e) {
                        throw new DataAwareException(1004, e
                                .getMessage(), column, rcvWarehNumField);
                    }
                }
                dataSet.setBigDecimal("RCV_WAREH_ID", prodRecord.getField(
                        "UNIT_ID").getNumber());
                dataSet.setString("RCV_WAREH_NAME", prodRecord.getField(
                        "UNIT_NAME").getString());
                // The warehouse cache is reset in the same way as the destination unit cache.
                prodRecord = null;
            }
        }

    }

    private class MasterDataSetRcvWarehNumColumnCustomEditListener implements
            ColumnCustomEditListener {

        public Variant customEdit(DataSet dataSet,
                Column column) {
            BigDecimal destUnitId = dataSet.getBigDecimal("DEST_UNIT_ID");
            if (destUnitId == null || destUnitId.intValue() == 0) {
                JOptionPane.showMessageDialog(RegulationOrderFrame.this,MessageFormat
                        .format(DataModel.getDefault().getSentence(
                                "MSG_FIELD_IS_REQUIRED"),
                                DataModel.getDefault().getCaption("DEST_UNIT.DEST_UNIT_NUM")),
                                getTitle(), 0);
                rcvWarehNumField.requestFocusInWindow();
                return null;
            }
            // Mode 1 applies when the data privilege covers the receiver side; the picker then
            // checks the add privilege on a new row or the modify privilege on an existing one,
            // and with mode 0 no privilege name is passed.
            int modifyMode = 0;
            if (dataPrivilegeField.equals("RECEIVER")||dataPrivilegeField.equals("DELIVER AND RECEIVER")){
                modifyMode = 1;
            }
            RecordSet result;
            if ((result = SysOwnerUnitSelectDialog.select(
                    RegulationOrderFrame.this, destUnitId, ownerText,
                    "WAREH_OF_RCV_MODE", "PURC;CDPU", null, false, true,modifyMode ==1 ? 
                    		dataSet.isEditingNewRow() ? "REGULATION_ORDER_ADD" : "REGULATION_ORDER_MODIFY" : "")) != null) {
                prodRecord = result.getRecord(0);
                Variant value = new Variant(Variant.STRING);
                value.setString(prodRecord.getField("UNIT_NUM").getString());
                return value;
            } else {
                return null;
            }
        }
    }

    private class MasterDataSetRgoTypeColumnChangeListener extends
            ColumnChangeAdapter {

        public void validate(DataSet dataSet, Column column,
                Variant newValue) {
            // Changing the order type can invalidate the detail, so the user must agree to clear
            // it first or the old type is restored.
            if (!confirmClearDetail(DataModel.getDefault().getCaption(
                    "RGO.RGO_TYPE"))) {
                newValue.setString(dataSet.getString("RGO_TYPE"));
                return;
            }
            // The type's defaults are loaded from rgoTypeDataSet and then copied into the header
            // flags; the finally block resets rgoTypeChanging even when a write throws.
            rgoTypeControl.load(newValue.getString(), rgoTypeDataSet);
            rgoTypeChanging = true;
            try {
                dataSet.setString("DR_DIFF_JGD", rgoTypeControl.drDiffJgd);
                dataSet.setString("PRC_AUTO_GEN",
                        BoolStr.getString(rgoTypeControl.prcAutoGen));
                dataSet.setString("PRC_AUTO_CHK",
                        BoolStr.getString(rgoTypeControl.prcAutoChk));
                dataSet.setString("PUC_AUTO_GEN",
                        BoolStr.getString(rgoTypeControl.pucAutoGen));
                dataSet.setString("PUC_AUTO_CHK",
                        BoolStr.getString(rgoTypeControl.pucAutoChk));
                dataSet.setString("BXI_ENABLED",
                        BoolStr.getString(rgoTypeControl.bxiEnabled));
            } finally {
                rgoTypeChanging = false;
            }
        }
    }

    private class MasterDataSetSrcDocNumColumnChangeListener extends
            ColumnChangeAdapter {

        public void validate(DataSet dataSet, Column column,
                Variant newValue) throws Exception {
            // The trimmed entry is what is sent as the document key, not the raw value.
            String oldNum = newValue.getString().trim();
            if (!confirmClearDetail(DataModel.getDefault().getCaption("RGA.RGA_NUM"))) {
                newValue.setString(dataSet.getString("SRC_DOC_NUM"));
                return;
            }

            // An empty source number clears every header field that a source document would fill,
            // along with the cached detail and bxi record sets.
            if (oldNum.trim().length() == 0) {
                dataSet.setAssignedNull("SRC_DOC_UNIT_ID");
                dataSet.setAssignedNull("SRC_DOC_NUM");
                dataSet.setAssignedNull("SRC_UNIT_NUM");
                dataSet.setAssignedNull("DEST_UNIT_NUM");
                dataSet.setAssignedNull("TRAN_WAREH_NUM");
                dataSet.setAssignedNull("DELIV_WAREH_NUM");
                dataSet.setAssignedNull("RCV_WAREH_NUM");
                docRecords = null;
                bxiRecords = null;
            } else {
              
                String srcDocType = masterDataSet.getString("SRC_DOC_TYPE");
                // The type must be chosen before a number, because the type selects both the
                // number field and the remote service.
                if (srcDocType.length() == 0) {
                    srcDocTypeCombo.requestFocusInWindow();
                    throw new Exception(MessageFormat.format(DataModel
                            .getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
                            DataModel.getDefault().getCaption(
                                    "RGO.SRC_DOC_TYPE")));
                }

                String numFieldName = null;

                // Only RGA is handled; for any other type numFieldName and er stay null.
                if (srcDocType.equals("RGA")) {
                    numFieldName = "RGA_NUM";
                }

                // A record already set by the picker whose number equals the entry skips the
                // remote fetch.
                if (settledRecord == null
                        || !settledRecord.getField(numFieldName).getString()
                                .equals(newValue.getString())) {
                    EntityReadable er = null;

                    if (srcDocType.equals("RGA")) {
                        er = (RegulationApplication) new RMIProxy(Consumer
                                .getDefaultConsumer().getSession())
                                .newStub(RegulationApplication.class);
                    }

                    VariantHolder result = new VariantHolder();
                    // The get call fills three record sets: the header record, the document rows
                    // and the bxi rows, in that order.
                    result.value = new TransientRecordSet[] {
                            new TransientRecordSet(), new TransientRecordSet(),
                            new TransientRecordSet() };
                    // The document key is the current owner id together with the trimmed number.
                    Object[] prk = new Object[] { ownerId, oldNum };
                    VariantHolder errorCode = new VariantHolder();
                    try {
                        if (!er.get(prk, result, errorCode)) {
                            throw new Exception((String) errorCode.value);
                        }

                        settledRecord = ((RecordSet[]) result.value)[0]
                                .getRecord(0);
                        docRecords = ((RecordSet[]) result.value)[1];
                        bxiRecords = ((RecordSet[]) result.value)[2];
                        //若查询单据为无效单据则不允许根据该未生效单据录入
                        BigDecimal effective = settledRecord.getField("EFFECTIVE").getString()
                        		.equals("F") == true ? BigDecimal.ZERO : BigDecimal.ONE;
                        // A record whose EFFECTIVE is "F" is rejected, and all cached source data
                        // is dropped first so it cannot be reused later.
                        if(effective.intValue() == 0){
                        	settledRecord = null;
                            docRecords = null;
                            bxiRecords = null;                        
							throw new Exception(MessageFormat.format(DataModel
	                            .getDefault().getSentence("MSG_OBJECT_IS_NOT_VALID"),
	                            DataModel.getDefault().getCaption("RGA"), newValue
	                                    .toString()));
						}

                    } catch (Exception e) {
                        throw new DataAwareException(1004, e
                                .getMessage(), column, srcDocNumField);
                    }
                }
                // The source document's units and warehouses replace the header values, ids as
                // well as numbers, so they always stay in pairs.
                dataSet.setBigDecimal("SRC_DOC_UNIT_ID", settledRecord.getField(
                        "UNIT_ID").getNumber());
                dataSet.setString("SRC_DOC_NUM", settledRecord.getField(
                        numFieldName).getString());
                dataSet.setString("SRC_UNIT_NUM", settledRecord.getField(
                        "SRC_UNIT_NUM").getString());
                dataSet.setString("DEST_UNIT_NUM", settledRecord.getField(
                        "DEST_UNIT_NUM").getString());
                dataSet.setString("TRAN_WAREH_NUM", settledRecord.getField(
                        "TRAN_WAREH_NUM").getString());
                dataSet.setString("RCV_WAREH_NUM", settledRecord.getField(
                        "RCV_WAREH_NUM").getString());
                dataSet.setString("DELIV_WAREH_NUM", settledRecord.getField(
                        "DELIV_WAREH_NUM").getString());
                dataSet.setBigDecimal("SRC_UNIT_ID", settledRecord.getField(
                        "SRC_UNIT_ID").getNumber());
                dataSet.setBigDecimal("DEST_UNIT_ID", settledRecord.getField(
                        "DEST_UNIT_ID").getNumber());
                dataSet.setBigDecimal("TRAN_WAREH_ID", settledRecord.getField(
                        "TRAN_WAREH_ID").getNumber());
                dataSet.setBigDecimal("RCV_WAREH_ID", settledRecord.getField(
                        "RCV_WAREH_ID").getNumber());
                dataSet.setBigDecimal("DELIV_WAREH_ID", settledRecord.getField(
                        "DELIV_WAREH_ID").getNumber());              
                dataSet.setString("BXI_ENABLED", settledRecord.getField(
                        "BXI_ENABLED").getString());
                
                // Detail and bxi rows from an earlier source are deleted; the flag is reset in
                // finally even when a delete throws.
                try {
                    clearingDetail = true;
                    detailDataSet.deleteAllRows();
                    bxiDataSet.deleteAllRows();
                } finally {
                    clearingDetail = false;
                }
            }
            showRowStatus();
        }
    }

    private class MasterDataSetSrcDocNumColumnCustomEditListener implements
            ColumnCustomEditListener {

        public Variant customEdit(DataSet dataSet,
                Column column) {
            String srcDocNumFieldName = masterDataSet.getString("SRC_DOC_TYPE");
            String srcDocNumFieldName2 = null;
            if (srcDocNumFieldName.equals("RGA")) {
                srcDocNumFieldName2 = "RGA_NUM";
            }
            // With no source type there is nothing to search, so the picker is not opened.
            if (srcDocNumFieldName == null || srcDocNumFieldName.length() == 0) {
                return null;
            }

            ConditionTree pssConditionTree = new ConditionTree();
            pssConditionTree.setRoot(new ConditionJointNode("AND"));
            ConditionJointNode orNode = null;
            ConditionLeafNode node;
            // The picker lists only effective documents (EFFECTIVE = "T"), matching the check made
            // when a number is typed.
            node = new ConditionLeafNode("EFFECTIVE", 22, "=");
            node.setString("T");
            pssConditionTree.addChildLast(pssConditionTree.getRoot(), node);
            RecordSet result = null;
            if ((result = DocHelper.select(RegulationOrderFrame.this,srcDocNumFieldName,
                    pssConditionTree, false, true)) != null) {
                Variant value = new Variant(Variant.STRING);
                // The chosen record is cached so the validate step that follows accepts it without
                // another fetch.
                settledRecord = result.getRecord(0);
                value.setString(result.getRecord(0).getField(srcDocNumFieldName2)
                        .getString());

                return value;
            } else {
                return null;
            }
        }
    }

    private class MasterDataSetSrcDocTypeColumnListener extends
            ColumnChangeAdapter {

        public void changed(DataSet dataSet,
                Column column, Variant newValue) {
            // A change of source type clears the source document number unless that number already
            // equals the new value.
            if (!masterDataSet.getString("SRC_DOC_NUM").equals(
                    newValue.getString())) {
                dataSet.setAssignedNull("SRC_DOC_NUM");
                masterDataSet.setString("SRC_DOC_NUM", "");
            }
        }
    }

}
