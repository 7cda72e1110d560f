package com.jalratro.crosslink.logistics.delivering.client;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.logistics.document.intf.DeliveryMode;
import com.jalratro.crosslink.logistics.document.intf.Warehouse;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.dataformat.DataException;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import javax.swing.JLabel;

/**
 * Goods Delivery Note frame.
 */
public class GoodsDeliveryNoteFrame extends MasterDetailFrame {
    private JLabel statusLabel2;

    private JLabel infoLabel;

    /** Warehouse number */
    private JdbTextField warehNumField;

    /** Source document type */
    private JdbComboBox srcDocTypeComboBox;

    /** Product input panel */
    private ProductInputPanel productInputPanel;

    private ProductBxiInputPanel productBxiInputPanel;

    /** PSS information panel */
    private PssInfoPanel pssInfoPanel;

    private StorageDataSet lineDataSet;

    /** Delivery mode data set */
    private StorageDataSet delivModeDataSet;

    private RecordSet deliveryModeLookup;

    /** Selected unit record */
    private Record selectedUnitRecord = null;

    private Record locRecord = null;

    /** Price value */
    private PriceValue priceValue = new PriceValue();

    private String cachedKey = null;

    private boolean limitedAddRights = false;

    private HashMap<String, ArrayList<String>> actionRights = new HashMap<String, ArrayList<String>>();

    private class MasterDataSetSrcDocNumColumnCustomEditListener implements ColumnCustomEditListener {
        @Override
		public Variant customEdit(DataSet dataSet, Column column) {
            // When clearDetailIfChanged returns false the edit is dropped, and returning null
            // leaves the source document number as it was.
            if (!clearDetailIfChanged(DataModel.getDefault().getCaption(
                    "STB.SRC_DOC_NUM"))) {
                return null;
            }

            String srcDocType = dataSet.getString("SRC_DOC_TYPE");
            String delivMode = masterDataSet.getString("DELIV_MODE");

            // A source document type is required before searching, because it decides both the
            // document list to search and the column the number is read from.
            if (srcDocType.length() == 0) {
                JOptionPane.showMessageDialog(GoodsDeliveryNoteFrame.this,
                        MessageFormat.format(DataModel.getDefault().getSentence(
                                "MSG_FIELD_IS_REQUIRED"),
                                DataModel.getDefault().getCaption(
                                        "STB.SRC_DOC_TYPE")),
                        GoodsDeliveryNoteFrame.this.getTitle(),
                        0);
                srcDocTypeComboBox.requestFocusInWindow();
                return null;
            }
            String cn = "";

            // The filter is rebuilt from scratch on every edit, so no conditions carry over from
            // an earlier search. All leaves are joined under one AND root.
            filterTree.clear();
            filterTree.setRoot(new ConditionJointNode("AND"));

            ConditionLeafNode l = new ConditionLeafNode("UNIT_ID",
                    1, "=");

            l.setNumber(dataSet.getBigDecimal("UNIT_ID"));
            filterTree.addChildLast(filterTree.getRoot(), l);

            // CMSL and CDPR limit the search to documents with IS_CMS = T, and SELL and PURT limit
            // it to IS_CMS = F. Any other delivery mode adds no IS_CMS condition.
            boolean isCms = delivMode.equals("CMSL") || delivMode.equals("CDPR");
            boolean isSell = delivMode.equals("SELL") || delivMode.equals("PURT");

            if (isCms || isSell) {
                l = new ConditionLeafNode("IS_CMS", 22, "=");
                if (isCms) {
                    l.setString("T");
                } else if (isSell) {
                    l.setString("F");
                }
                filterTree.addChildLast(filterTree.getRoot(), l);
            }

            // Cancelled source documents are always excluded.
            l = new ConditionLeafNode("CANCELLED", 22, "=");
            l.setString("F");
            filterTree.addChildLast(filterTree.getRoot(), l);

            // Each recognised source type adds PROGRESS = CK and chooses cn, the column whose
            // value becomes the returned number. SLC and IBC also require IMPL_BY_INS = F.
            if (srcDocType.equals("ALO")) {
                l = new ConditionLeafNode("PROGRESS", 22, "=");
                l.setString("CK");
                filterTree.addChildLast(filterTree.getRoot(), l);

                cn = "ALO_NUM";
            } else if (srcDocType.equals("MRO")) {
                l = new ConditionLeafNode("PROGRESS", 22, "=");
                l.setString("CK");
                filterTree.addChildLast(filterTree.getRoot(), l);

                cn = "MRO_NUM";
            } else if (srcDocType.equals("MRQ")) {
                l = new ConditionLeafNode("PROGRESS", 22, "=");
                l.setString("CK");
                filterTree.addChildLast(filterTree.getRoot(), l);

                cn = "MRQ_NUM";
            } else if (srcDocType.equals("MGB")) {
                l = new ConditionLeafNode("PROGRESS", 22, "=");
                l.setString("CK");
                filterTree.addChildLast(filterTree.getRoot(), l);

                cn = "MGB_NUM";
            } else if (srcDocType.equals("CPR")) {
                l = new ConditionLeafNode("PROGRESS", 22, "=");
                l.setString("CK");
                filterTree.addChildLast(filterTree.getRoot(), l);

                cn = "CPR_NUM";
            } else if (srcDocType.equals("PRC")) {
                l = new ConditionLeafNode("PROGRESS", 22, "=");
                l.setString("CK");
                filterTree.addChildLast(filterTree.getRoot(), l);

                cn = "PRC_NUM";
            } else if (srcDocType.equals("SLO")) {
                l = new ConditionLeafNode("PROGRESS", 22, "=");
                l.setString("CK");
                filterTree.addChildLast(filterTree.getRoot(), l);

                cn = "SLO_NUM";
            } else if (srcDocType.equals("SLC")) {
                l = new ConditionLeafNode("PROGRESS", 22, "=");
                l.setString("CK");
                filterTree.addChildLast(filterTree.getRoot(), l);

                l = new ConditionLeafNode("IMPL_BY_INS", 22, "=");
                l.setString("F");
                filterTree.addChildLast(filterTree.getRoot(), l);

                cn = "SLC_NUM";
            } else if (srcDocType.equals("IBO")) {
                l = new ConditionLeafNode("PROGRESS", 22, "=");
                l.setString("CK");
                filterTree.addChildLast(filterTree.getRoot(), l);

                cn = "IBO_NUM";
            } else if (srcDocType.equals("IBC")) {
                l = new ConditionLeafNode("PROGRESS", 22, "=");
                l.setString("CK");
                filterTree.addChildLast(filterTree.getRoot(), l);

                l = new ConditionLeafNode("IMPL_BY_INS", 22, "=");
                l.setString("F");
                filterTree.addChildLast(filterTree.getRoot(), l);

                cn = "IBC_NUM";
            } else if (srcDocType.equals("IRC")) {
                l = new ConditionLeafNode("PROGRESS", 22, "=");
                l.setString("CK");
                filterTree.addChildLast(filterTree.getRoot(), l);

                cn = "IRC_NUM";
            } else if (srcDocType.equals("TFN")) {
                l = new ConditionLeafNode("PROGRESS", 22, "=");
                l.setString("CK");
                filterTree.addChildLast(filterTree.getRoot(), l);

                cn = "TFN_NUM";
            } else if (srcDocType.equals("SDO")) {
                l = new ConditionLeafNode("PROGRESS", 22, "=");
                l.setString("CK");
                l = new ConditionLeafNode("DELIV_MODE", 22, "=");
                l.setString(dataSet.getString("DELIV_MODE"));
                filterTree.addChildLast(filterTree.getRoot(), l);

                cn = "SDO_NUM";
            }

            RecordSet rs = null;

            // A null result from DocHelper.select means nothing was picked, and the field is left
            // unchanged. Otherwise only the first returned record is used.
            if ((rs = DocHelper.select(GoodsDeliveryNoteFrame.this,
                    srcDocType, filterTree, false, true)) != null) {
                Variant value = new Variant(16);

                value.setString(rs.getRecord(0).getField(cn).getString());

                return value;
            } else
                return null;
        }
    }

    private class MasterDataSetSrcDocTypeColumnChangeListener
            extends
                ColumnChangeAdapter {
        @Override
		public void changed(DataSet dataSet, Column column, Variant oldValue) {
            showRowStatus();
        }

        @Override
		public void validate(DataSet dataSet, Column column, Variant value)
                throws Exception {
            // An empty type skips the pairing check but still falls through to clear SRC_DOC_NUM.
            if (value.toString().length() > 0) {
                if (!clearDetailIfChanged(DataModel.getDefault().getCaption(
                        "STB.SRC_DOC_TYPE"))) {
                    // Writing the current value back into value cancels the change when the user
                    // declines to clear the detail lines.
                    value.setString(dataSet.getString("SRC_DOC_TYPE"));
                    return;
                }

                // Check validation
                if (dataSet.isNull("DELIV_MODE")) {
                    throw new Exception(MessageFormat.format(DataModel.getDefault()
                                    .getSentence("MSG_FIELD_IS_REQUIRED"),
                            DataModel.getDefault().getCaption("GDN.DELIV_MODE")));
                }

                String delivMode = dataSet.getString("DELIV_MODE");
                String srcDocType = value.toString();
                boolean valid = false;

                // Each delivery mode accepts only the source types listed here. A delivery mode
                // not listed makes every source type invalid. For example, SELL accepts SLO or
                // SLC, and OTHR, DIPR and DISL accept only SDO.
                if (delivMode.equals("ATAP")) {
                    valid = srcDocType.equals("GDN");
                } else if (delivMode.equals("ATLD")) {
                    valid = srcDocType.equals("ALO");
                } else if (delivMode.equals("MFRT")) {
                    valid = srcDocType.equals("MRO");
                } else if (delivMode.equals("MTAP")) {
                    valid = srcDocType.equals("MRQ");
                } else if (delivMode.equals("MTGB")) {
                    valid = srcDocType.equals("MGB");
                } else if (delivMode.equals("PRES")) {
                    valid = srcDocType.equals("CPR");
                } else if (delivMode.equals("PURT") || delivMode.equals("CDPR")) {
                    valid = srcDocType.equals("PRC");
                } else if (delivMode.equals("SELL") || delivMode.equals("CMSL")) {
                    valid = srcDocType.equals("SLO") || srcDocType.equals("SLC");
                } else if (delivMode.equals("ITOD")) {
                    valid = srcDocType.equals("IBC") || srcDocType.equals("IBO");
                } else if (delivMode.equals("ITRT")) {
                    valid = srcDocType.equals("IRC");
                } else if (delivMode.equals("TRAN")) {
                    valid = srcDocType.equals("TFN");
                } else if (delivMode.equals("OTHR")) {
                    valid = srcDocType.equals("SDO");
                } else if (delivMode.equals("DIPR")) {
                    valid = srcDocType.equals("SDO");
                } else if (delivMode.equals("DISL")) {
                    valid = srcDocType.equals("SDO");
                }

                if (!valid) {
                    // The type's description is looked up in lineDataSet by CODE for the error
                    // message. If no row matches, the message shows an empty description.
                    DataRow row = new DataRow(lineDataSet, new String[] { "CODE" });

                    row.setString("CODE", srcDocType);

                    String description = "";

                    if (lineDataSet.locate(row, 32)) {
                        description = lineDataSet.getString("DESCRIPTION");
                    }
                    throw new Exception(MessageFormat.format(DataModel.getDefault()
                                    .getSentence("MSG_OBJECT_IS_NOT_VALID"),
                            DataModel.getDefault().getCaption("STB.SRC_DOC_TYPE"),
                            description));
                }
            }
            // A number chosen for the previous type no longer applies, so it is cleared after
            // every accepted or emptied type.
            dataSet.setAssignedNull("SRC_DOC_NUM");
        }
    }

    private class MasterDataSetWarehNumColumnChangeListener
            extends
                ColumnChangeAdapter {
        @Override
		public void changed(DataSet dataSet, Column column, Variant oldValue) {
            // The info panels are refreshed only while one of them is shown, which avoids server
            // calls for hidden panels.
            if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
                refreshInfoPanels();
            }
            showRowStatus();
        }

        @Override
		public void validate(DataSet dataSet, Column column, Variant value)
                throws DataException, RemoteException, Exception {

            // Declining to clear the detail lines restores the current warehouse number and stops
            // the rest of the validation.
            if (!clearDetailIfChanged(DataModel.getDefault().getCaption(
                    "WAREH.WAREH_NUM"))) {
                value.setString(dataSet.getString("WAREH_NUM"));
                return;
            }
            
            // locRecord is reset whenever the warehouse is validated, so nothing from the previous
            // warehouse remains.
            locRecord = null;

            if (value.getString().length() != 0) {
                // If selectedUnitRecord already holds the typed UNIT_NUM, the unit lookup is
                // skipped. Otherwise SysUnitHelper resolves the typed text to a WH unit of the
                // document's UNIT_ID and replaces value with the canonical UNIT_NUM.
                if (selectedUnitRecord == null
                        || !selectedUnitRecord.getField("UNIT_NUM").getString().equals(
                                value.getString())) {
                    // Check references
                    VariantHolder vh1 = new VariantHolder();
                    vh1.value = new TransientRecordSet();
                    VariantHolder vh2 = new VariantHolder();
                    
                    try {
						if (SysUnitHelper.get(dataSet.getBigDecimal("UNIT_ID"),
						        value.toString(), "WH", true,
						        GoodsDeliveryNoteFrame.this, vh1, vh2)) {
						    selectedUnitRecord = ((RecordSet) vh1.value).getRecord(0);
						    value.setString(selectedUnitRecord.getField("UNIT_NUM").getString());
						} else {
						    throw (Exception) new Exception(((String) vh2.value));
						}
					} catch (Exception ce){
						// Any lookup failure is rethrown as a DataAwareException bound to the
						// column and warehNumField, so the error is reported against the warehouse
						// field.
						throw new DataAwareException(
                                1004,
                                ce.getMessage(), column, warehNumField);
					}
                }

                Warehouse session = (Warehouse) new RMIProxy(
                        Consumer.getDefaultConsumer().getSession())
                        .newStub(Warehouse.class);
                VariantHolder vh1 = new VariantHolder();
                vh1.value = new TransientRecordSet();
                VariantHolder vh2 = new VariantHolder();

                // Location, stock and fiscal settings are copied from the warehouse master record
                // fetched here.
                if (!session.get(selectedUnitRecord.getField("UNIT_ID").getNumber(), vh1, vh2)) {
                    throw new Exception((String) vh2.value);
                }

                Record warehRec = ((RecordSet) vh1.value).getRecord(0);
                boolean locAdopted = BoolStr.getBoolean(
                        warehRec.getField("LOC_ADOPTED").getString());

                dataSet.setString("LOC_ADOPTED", BoolStr.getString(locAdopted));
                // LOC_ID and LOC_NUM are filled only when the warehouse adopts locations and has a
                // delivery location. Otherwise both are set to null.
                dataSet.setBigDecimal("LOC_ID", locAdopted
                        && !warehRec.getField("DELIV_LOC_ID").isNull()
                        ? warehRec.getField("DELIV_LOC_ID").getNumber()
                        : null);
                dataSet.setString("LOC_NUM", locAdopted
                        && !warehRec.getField("DELIV_LOC_ID").isNull()
                        ? warehRec.getField("DELIV_LOC_NUM").getString()
                        : null);
                dataSet.setString("BST_ADOPTED", warehRec.getField("BST_ADOPTED").getString());
                dataSet.setString("AST_ADOPTED", warehRec.getField("AST_ADOPTED").getString());

                // A warehouse without its own fiscal unit uses the document's unit as the fiscal
                // unit.
                if (warehRec.getField("FSCL_UNIT_ID").isNull()) {
                    dataSet.setBigDecimal("FSCL_UNIT_ID",
                            dataSet.getBigDecimal("UNIT_ID"));
                    dataSet.setString("FSCL_UNIT_CODE",
                            dataSet.getString("UNIT_CODE"));
                    dataSet.setString("FSCL_UNIT_NAME",
                            dataSet.getString("UNIT_NAME"));
                } else {
                    dataSet.setBigDecimal("FSCL_UNIT_ID",
                            warehRec.getField("FSCL_UNIT_ID").getNumber());
                    dataSet.setString("FSCL_UNIT_CODE",
                            warehRec.getField("FSCL_UNIT_CODE").getString());
                    dataSet.setString("FSCL_UNIT_NAME",
                            warehRec.getField("FSCL_UNIT_NAME").getString());
                }

                dataSet.setString("UID_ADOPTED", warehRec.getField("UID_ADOPTED").getString());
                      
                DataSet saleDlModesByDefDs = null;

                // WAREH_ID and WAREH_NAME come from the resolved unit record, not from the typed
                // text.
                dataSet.setBigDecimal("WAREH_ID",
                        selectedUnitRecord.getField("UNIT_ID").getNumber());
                dataSet.setString("WAREH_NAME",
                        selectedUnitRecord.getField("UNIT_NAME").getString());
                
                BigDecimal unitId = selectedUnitRecord.getField("UNIT_ID").getNumber();
                vh1 = new VariantHolder();
                vh1.value = new TransientRecordSet();
                vh2 = new VariantHolder();

                DeliveryMode deliveryMode = (DeliveryMode) new RMIProxy(
                		Consumer.getDefaultConsumer().getSession())
                		.newStub(DeliveryMode.class);
                
                // Only the delivery modes defined for this warehouse are offered, and a failed
                // list call aborts the validation with the server's message.
                if (!deliveryMode.list(unitId, null, vh1, vh2)) {
                    throw new Exception((String) vh2.value);
                }

                RecordSet allDeliveryModeSet = (RecordSet) vh1.value;
                RecordFormat recordFormat = new RecordFormat("@");
                RecordSet filteredDeliveryModeSet;
                
				// filteredDeliveryModeSet takes its record format from delivModeDataSet, so it can
				// be loaded back into that data set directly.
				DataSetHelper.saveMetaToRecordFormat(delivModeDataSet, recordFormat);
				filteredDeliveryModeSet = new RecordSet(recordFormat);
                // 获取可加操作权限
                ArrayList<String> ownAddRights = actionRights.get("GOODS_DELIVERY_NOTE_ADD");
                // A mode is kept only if it exists in deliveryModeLookup. When limitedAddRights is
                // set, it must also appear in the GOODS_DELIVERY_NOTE_ADD rights, where "*" grants
                // every mode. Code and description are taken from the lookup record.
                for (int i = 0; i < allDeliveryModeSet.recordCount(); i++) {
                	String allDeliveryMode = allDeliveryModeSet.getRecord(i)
                			.getField("DELIV_MODE").getString();
                	int n = deliveryModeLookup.locate(0, "CODE", 
                			allDeliveryMode, 0);
                	
                	if (n < 0) {
                		continue;
                	}
                	
                	if (!limitedAddRights || ownAddRights.contains("*")
                			|| ownAddRights.contains(allDeliveryMode)) {
                		Record rec = filteredDeliveryModeSet.append();
                		rec.getField("CODE").setString(deliveryModeLookup.getRecord(n)
                				.getField("CODE").getString());
                		rec.getField("DESCRIPTION").setString(deliveryModeLookup.getRecord(n)
                				.getField("DESCRIPTION").getString());
                		rec.post();
                	}
                }

                // The previous warehouse's delivery modes are removed before the filtered list is
                // loaded.
                delivModeDataSet.empty();
                DataSetHelper.loadFromRecordSet(delivModeDataSet, filteredDeliveryModeSet);
                delivModeDataSet.post();                

                // The cached unit is cleared after use, so the next validation always resolves the
                // typed number again.
                selectedUnitRecord = null;

                // Both product input panels are limited to the newly set warehouse.
                productInputPanel.setUnitId(dataSet.getBigDecimal("WAREH_ID"));
                productBxiInputPanel.setUnitId(dataSet.getBigDecimal("WAREH_ID"));
            } else {
                // An empty warehouse number stores null and clears every field derived from the
                // warehouse. The delivery mode list and the product panels keep their previous
                // state.
                value.setNull(1);
                dataSet.setAssignedNull("WAREH_ID");
                dataSet.setAssignedNull("WAREH_NAME");
                dataSet.setAssignedNull("LOC_ADOPTED");
                dataSet.setAssignedNull("LOC_ID");
                dataSet.setAssignedNull("LOC_NUM");
                dataSet.setAssignedNull("AST_ADOPTED");
                dataSet.setAssignedNull("BST_ADOPTED");
                dataSet.setAssignedNull("FSCL_UNIT_ID");
                dataSet.setAssignedNull("FSCL_UNIT_CODE");
                dataSet.setAssignedNull("FSCL_UNIT_NAME");
                dataSet.setAssignedNull("UID_ADOPTED");
            }
            // The cached product class is reset on every warehouse validation, whether a warehouse
            // was set or cleared.
            priceValue.prodClsId = null;
        }
    }
}
