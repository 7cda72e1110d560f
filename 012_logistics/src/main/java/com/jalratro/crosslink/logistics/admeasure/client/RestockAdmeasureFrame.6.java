package com.jalratro.crosslink.logistics.admeasure.client;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.retail.document.intf.Shop;
import com.jalratro.crosslink.sales.document.intf.Vendee;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.swing.JOptionPane;
import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.event.InternalFrameEvent;

@SuppressWarnings({"PMD.ExcessiveClassLength", "PMD.TooManyMethods"})
public class RestockAdmeasureFrame extends FunctionFrame {

    //~ Static fields/initializers -----------------------------------------------------------------

    private static enum DataSetType {
        ADP_VDE, ADP_SHOP, DTL_ALLOC, ADP_DTL, ADP_TD_DTL, ADP_DTL_ALLOC, DTL_TD_ALLOC,
    }

    private static enum ContractType {
        SLC_TYPE, IBC_TYPE,
    }

    private static ResourceBundle resourceBundle = ResourceBundle.getBundle(RestockAdmeasureFrame.class.getPackage().getName() + ".Res");

    //~ Instance fields ----------------------------------------------------------------------------

    private JMenuItem                menuItem;
    private JdbTextField             warehNumField;
    private JLabel                   shopLabel;
    private JdbComboBox              codeComboBox;
    private JLabel                   codeLabel;
    private JdbComboBox              ibcTypeBox;
    private JComboBox                docTypeComboBox;
    private JdbTextField             textField;
    private CardLayout               cardLayout;
    private JPanel                   cardPanel;
    private JPanel                   contentPanel;
    private TableScrollPane          tableScrollPane;
    private JSplitPane               splitPane;
    private StorageDataSet           masterDataSet;
    private StorageDataSet           vendeeDataSet;
    private StorageDataSet           shopDataSet;
    private StorageDataSet           allocDataSet2;
    private StorageDataSet           resultDataSet;
    private TdDataSet                groupedDataSet;
    private StorageDataSet           suggestionDataSet;
    private TdDataSet                adpDtlTdDataSet;
    private StorageDataSet           tempDataSet;
    private TdDataSet                adpDetailTd;
    private boolean                  modified       = false;
    private Record                   currentRecord2 = null; //单位记录
    private Record                   lastRecord     = null; //单位记录
    private Record                   currentRecord  = null; //单位记录
    private String                   allocType      = "";
    private boolean                  batchMode;
    private boolean                  ignoreEvents   = false; //为真时合同类型变更不清理类型字段

    private final BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");

    //~ Inner Classes ------------------------------------------------------------------------------

    // 增补店铺记录时主表记录校验变更监听器
    private class AdpShopDataSetEditListener extends EditAdapter {
        /**
         * Inserting a shop row first runs addShopDetail on the master data set, so the master
         * record is checked before any detail row exists.
         */
        public void inserting(DataSet dataset) throws Exception {
            addShopDetail(masterDataSet, null);
        }

        public void modifying(DataSet dataset) throws Exception {
            modified = true;
            updateButtonStates();
        }
    }

    // 店铺编号的校验变更监听器
    private class AdpShopNumColumnChangeListener
        extends ColumnChangeAdapter {
        public void changed(DataSet set,
                            Column col,
                            Variant v) {

            // A blank shop number clears the number and every field derived from it, so no ID,
            // name or weight outlives the number it came from.
            if (v.getString().trim().length() == 0) {
                v.setNull(1);
                set.setAssignedNull("SHOP_ID");
                set.setAssignedNull("SHOP_NAME");
                set.setAssignedNull("WEIGHT");
            } else {
            	// The receiving shop may not equal the delivering warehouse shown in
            	// warehNumField; on a match the row's shop is cleared and no lookup is made.
            	if(v.getString().trim().equals(warehNumField.getText().trim())){
					JOptionPane
							.showMessageDialog(
									RestockAdmeasureFrame.this,
									MessageFormat.format(DataModel.getDefault()
											.getSentence(
													"MSG_VALUE1_MUST_BE_UNEQUAL_TO_VALUE2"),
											DataModel.getDefault().getCaption(
													"RCV_WAREH"), DataModel
													.getDefault().getCaption(
															"DELIV_WAREH")),
									getTitle(),
									0);
					set.setAssignedNull("SHOP_ID");
					set.setAssignedNull("SHOP_NUM");
					return;
				}
				
                VariantHolder vh1 = new VariantHolder();
                VariantHolder vh2 = new VariantHolder();

                vh2.value = new TransientRecordSet();

                try {
                    // Note the argument order here: vh2 is the result holder and vh1 the message
                    // holder, the reverse of the vendee and warehouse lookups.
                    if (!SysUnitHelper.get(ownerId, v.toString(), "SH",
                                       true, RestockAdmeasureFrame.this, vh2, vh1)) {
                        throw new Exception((String) vh1.value);
                    }

                    RestockAdmeasureFrame.this.currentRecord = ((RecordSet) vh2.value).getRecord(0);
                    // The value is replaced with the unit number as the server returns it, so the
                    // column holds the canonical number rather than the typed text.
                    v.setString(RestockAdmeasureFrame.this.currentRecord.getField("UNIT_NUM").getString());
                } catch (Exception e) {
                    // Lookup failures are rethrown against the column so the data set reports them
                    // on this field.
                    throw new DataAwareException(1004,
                                                 e.getMessage(), col);
                }
                set.setBigDecimal("SHOP_ID",
                                  RestockAdmeasureFrame.this.currentRecord.getField("UNIT_ID").getNumber()); //单位ID
                set.setString("SHOP_NAME",
                              RestockAdmeasureFrame.this.currentRecord.getField("UNIT_NAME").getString()); //单位名
                //权重
                Shop shop = (Shop) new RMIProxy(Consumer.getDefaultConsumer()
                                                        .getSession())
                                    .newStub(Shop.class);
                // Shop.get is handed an array of seven record sets, of which only the first is
                // filled in and read back below.
                TransientRecordSet[] rs = new TransientRecordSet[7];
                rs[0] = new TransientRecordSet();
                vh2.value = rs;

                Object[] param1 = { RestockAdmeasureFrame.this.currentRecord.getField("UNIT_ID")
                                                 .getNumber(),
                                    RestockAdmeasureFrame.this.ownerId, };

                try {
                    if (!shop.get(param1, vh2, vh1)) {
                        throw new RemoteException((String) vh1.value);
                    }

                    Record sr = ((RecordSet[]) vh2.value)[0].getRecord(0);
                    // A null ADM_WGT becomes zero, so WEIGHT is never left null once a shop is
                    // resolved.
                    set.setBigDecimal("WEIGHT",
                                      (sr.getField("ADM_WGT").isNull() ? BigDecimal.ZERO
                                                                        : sr.getField("ADM_WGT")
                                                                                   .getNumber()));
                } catch (Exception e) {
                    throw new DataAwareException(1004,
                                                 e.getMessage(), col);
                }

                // currentRecord is shared with the custom-edit listener and cleared here so a
                // later change cannot reuse this shop.
                RestockAdmeasureFrame.this.currentRecord = null;
            } //end of else
        } //end of method
    }

    // 店铺编号的自定义输入内容列监听器
    private class AdpShopNumColumnCustomEditListener
        implements ColumnCustomEditListener {
        public Variant customEdit(DataSet ds,
                                  Column column) {
            RecordSet rs;
            Variant v2 = null;

            if ((rs = SysOwnerUnitSelectDialog.select(RestockAdmeasureFrame.this, ownerId,
                                                      "SH", null, false, true)) != null) {
                RestockAdmeasureFrame.this.currentRecord = rs.getRecord(0);
                v2 = new Variant(16);
                
                // A picked shop equal to the delivering warehouse keeps the row's current
                // SHOP_NUM, so the change listener sees the old value instead of the rejected one.
                if(RestockAdmeasureFrame.this.currentRecord.getField("UNIT_NUM").getString().equals(warehNumField.getText().trim())){
					JOptionPane
							.showMessageDialog(
									RestockAdmeasureFrame.this,
									MessageFormat.format(DataModel.getDefault()
											.getSentence(
													"MSG_VALUE1_MUST_BE_UNEQUAL_TO_VALUE2"),
											DataModel.getDefault().getCaption(
													"RCV_WAREH"), DataModel
													.getDefault().getCaption(
															"DELIV_WAREH")),
									getTitle(),
									0);
					v2.setString(ds.getString("SHOP_NUM"));
                } else {
                    v2.setString(RestockAdmeasureFrame.this.currentRecord.getField("UNIT_NUM").getString());
                }
            }

            // Null means the dialog was cancelled and the column stays unchanged.
            return v2;
        }
    }

    // 权重的校验监听器
    private class AdpVdeDataSetAdmWgtColumnChangeListener
        extends ColumnChangeAdapter {
        public void validate(DataSet ds,
                             Column col,
                             Variant v) throws Exception,
                                               DataSetException {
            // Negative weights are answered with a message and replaced by zero; zero itself is
            // accepted.
            if (v.getBigDecimal().compareTo(new BigDecimal(0)) < 0) {
                JOptionPane.showMessageDialog(RestockAdmeasureFrame.this,
                                              resourceBundle.getString("WEIGHT_MUST_BE_GREATE_THAN_ZERO"),
                                              getTitle(),
                                              0);
                ds.setBigDecimal("WEIGHT", new BigDecimal(0));
            }
        }
    }

    // 增补实体记录时主表记录校验变更监听器
    private class AdpVdeDataSetEditListener extends EditAdapter {
        /**
         * Inserting a vendee row likewise runs addVendeeDetail on the master data set before the
         * row is added.
         */
        public void inserting(DataSet dataset) throws Exception {
            addVendeeDetail(masterDataSet, null);
        }

		public void modifying(DataSet dataset) throws Exception {
			modified = true;
			updateButtonStates();
		}
    }

    //仓库校验变更监听器
    private class AdpVdeDataSetVdeWarehNumColumnChangeListener
        extends ColumnChangeAdapter {
        public void validate(DataSet set,
                             Column col,
                             Variant v) throws Exception {

            // Unlike the shop number, the warehouse number is not trimmed, so blanks-only input
            // goes on to the lookup.
            if (v.getString().length() == 0) {
                v.setNull(1);
                set.setAssignedNull("VDE_WAREH_ID");
                set.setAssignedNull("VDE_WAREH_NAME");
            } else {
                BigDecimal id = set.getBigDecimal("VENDEE_ID");

                // Warehouses are looked up under the vendee's own ID, so a vendee must be set
                // first; null or zero means none is chosen.
                if ((id == null) || (id.intValue() == 0)) {
                    set.setAssignedNull("VDE_WAREH_ID");
                    set.setAssignedNull("VDE_WAREH_NAME");
                    throw new Exception(MessageFormat.format(
                                            DataModel.getDefault()
                                                     .getSentence("MSG_FIELD_IS_REQUIRED"),
                                            DataModel.getDefault()
                                                     .getCaption("VENDEE.VENDEE_NUM")));
                }

                // The server lookup is skipped when lastRecord already holds the chosen unit
                // number, which is the case right after the custom-edit dialog set it; a typed
                // number always goes to the server.
                if ((lastRecord == null) ||
                        (!(lastRecord.getField("UNIT_NUM").getString().equals(
                                                v.getString())))) {
                    VariantHolder vh1 = new VariantHolder();
                    VariantHolder vh2 = new VariantHolder();
                    vh1.value = new TransientRecordSet();

                    try {
                        if (!SysUnitHelper.get(id, v.toString(), "WH", true,
                                           RestockAdmeasureFrame.this, vh1, vh2)) {
                            throw new Exception((String) vh2.value);
                        }

                        lastRecord = ((RecordSet) vh1.value).getRecord(0);
                        v.setString(lastRecord.getField("UNIT_NUM").getString());
                    } catch (Exception e) {
                        throw new DataAwareException(1004,
                                                     e.getMessage(), col);
                    }
                } //end of if

                set.setBigDecimal("VDE_WAREH_ID", lastRecord.getField("UNIT_ID").getNumber());
                set.setString("VDE_WAREH_NAME", lastRecord.getField("UNIT_NAME").getString());

                // lastRecord is cleared after use so the next validation cannot reuse a stale
                // warehouse record for a different vendee.
                lastRecord = null;
                modified = true;
                updateButtonStates();
            } //end of else
        }
    }

    // 仓库的自定义输入内容监听器
    private class AdpVdeDataSetVdeWarehNumColumnCustomEditListener
        implements ColumnCustomEditListener {
        public Variant customEdit(DataSet ds,
                                  Column column) {
            Variant v2 = null;
            BigDecimal id = ds.getBigDecimal("VENDEE_ID");

            // Without a vendee no warehouse dialog opens; returning null leaves the column
            // unchanged.
            if ((id == null) || (id.intValue() == 0)) {
                ds.setAssignedNull("VDE_WAREH_ID");
                ds.setAssignedNull("VDE_WAREH_NAME");
                JOptionPane.showMessageDialog(RestockAdmeasureFrame.this,
                                              MessageFormat.format(DataModel.getDefault()
                                                                            .getSentence("MSG_FIELD_IS_REQUIRED"),
                                                                   DataModel.getDefault()
                                                                            .getCaption("VENDEE.VENDEE_NUM")),
                                              getTitle(),
                                              0);

                return null;
            }

            RecordSet rs;

            if ((rs = SysOwnerUnitSelectDialog.select(RestockAdmeasureFrame.this, id, "WH",
                                                      null, false, true)) != null) {
                // The picked warehouse is kept in lastRecord so validate can fill ID and name
                // without a second server call.
                lastRecord = rs.getRecord(0);
                v2 = new Variant(16);
                v2.setString(lastRecord.getField("UNIT_NUM").getString());
            }

            return v2;
        }
    }

    // 客户编号的校验变更监听器
    private class AdpVdeDataSetVendeeNumColumnChangeListener
        extends ColumnChangeAdapter {
        public void changed(DataSet set,
                            Column col,
                            Variant v) {

            // Clearing the vendee number also clears its ID, name and weight, so an old weight
            // cannot stay with an empty vendee.
            if (v.getString().length() == 0) {
                v.setNull(1);
                set.setAssignedNull("VENDEE_ID");
                set.setAssignedNull("VENDEE_NAME");
                set.setAssignedNull("WEIGHT");
            } else {
                VariantHolder vh1 = new VariantHolder();
                VariantHolder vh2 = new VariantHolder();

                vh1.value = new TransientRecordSet();

                try {
                    if (!SysUnitHelper.get(ownerId, v.toString(), "VE", true,
                                       RestockAdmeasureFrame.this, vh1, vh2)) {
                        throw new Exception((String) vh2.value);
                    }

                    currentRecord2 = ((RecordSet) vh1.value).getRecord(0);
                    v.setString(currentRecord2.getField("UNIT_NUM").getString());
                } catch (Exception e) {
                    throw new DataAwareException(1004,
                                                 e.getMessage(), col);
                }
                set.setBigDecimal("VENDEE_ID", currentRecord2.getField("UNIT_ID").getNumber());
                set.setString("VENDEE_NAME", currentRecord2.getField("UNIT_NAME").getString());

                Vendee vendee = (Vendee) new RMIProxy(Consumer.getDefaultConsumer()
                                                              .getSession())
                                    .newStub(Vendee.class);
                // The result holder is reset so the vendee lookup does not read the unit record
                // set of the previous call.
                vh1.value = new TransientRecordSet();

                Object[] param1 = { currentRecord2.getField("UNIT_ID").getNumber(), ownerId, };

                try {
                    if (!vendee.get(param1, vh1, vh2)) {
                        throw new Exception((String) vh2.value);
                    }

                    Record sr = ((RecordSet) vh1.value).getRecord(0);
                    // As for shops, a missing ADM_WGT becomes zero.
                    set.setBigDecimal("WEIGHT",
                                      (sr.getField("ADM_WGT").isNull() ? BigDecimal.ZERO
                                                                        : sr.getField("ADM_WGT")
                                                                                   .getNumber()));
                } catch (Exception e) {
                    throw new DataAwareException(1004,
                                                 e.getMessage(), col);
                }

                // currentRecord2 is also set by the custom-edit dialog, so it is cleared here to
                // keep that pick from leaking into the next edit.
                currentRecord2 = null;
                modified = true;
                updateButtonStates();
            }
        }
    }

    // 客户编号的自定义输入内容监听器
    private class AdpVdeDataSetVendeeNumColumnCustomEditListener
        implements ColumnCustomEditListener {
        public Variant customEdit(DataSet ds,
                                  Column column) {
            RecordSet rs;
            Variant v2 = null;
            // 按客户分配时只按补货分配的范围选择客户
            boolean onlyOwnerSubordinates = false;

            // For "VENDEE" and "VENDEE AND WAREHOUSE" allocation the dialog limits the choice to
            // units under the "RESTOCK_ADMEASURE" scope; any other allocType, including the empty
            // default, lists all vendees.
            if (allocType.equals("VENDEE") || allocType.equals("VENDEE AND WAREHOUSE")) {
                onlyOwnerSubordinates = true;
            }

            if ((rs = SysOwnerUnitSelectDialog.select(RestockAdmeasureFrame.this, ownerId,
                                                      "VE", null, false, true,
                                                      onlyOwnerSubordinates ? "RESTOCK_ADMEASURE" : null)) != null) {
                currentRecord2 = rs.getRecord(0);
                v2 = new Variant(16);
                v2.setString(currentRecord2.getField("UNIT_NUM").getString());
            }

            return v2;
        }
    }
    
    private class CancelAction extends AbstractAction {
        //~ Constructors ---------------------------------------------------------------------------

        public CancelAction() {
            super(DataModel.getDefault().getCaption("CANCEL"), null);

            // Icons are loaded only at run time, since the resource may not be on the class path
            // in a designer.
            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON,
                         new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/cancel.png")));
            }

            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CANCEL"));
        }

        //~ Methods --------------------------------------------------------------------------------

        public void actionPerformed(ActionEvent e) {

        	// Every data set is cancelled before reset so a pending edit is dropped rather than
        	// posted; modified is cleared only after all are reset.
        	masterDataSet.cancel();
            masterDataSet.reset();
            vendeeDataSet.cancel();
            vendeeDataSet.reset();
            shopDataSet.cancel();
            shopDataSet.reset();
            
            // Deletion is enabled only for the time empty() needs, and disabled again so the grid
            // cannot delete suggestion rows.
            suggestionDataSet.setEnableDelete(true);
            suggestionDataSet.empty();
            suggestionDataSet.cancel();
            suggestionDataSet.reset();
            suggestionDataSet.setEnableDelete(false);

            adpDtlTdDataSet.cancel();
            adpDtlTdDataSet.reset();
            // The same enable, empty, disable steps apply to tempDataSet, which otherwise refuses
            // deletes.
            tempDataSet.setEnableDelete(true);
            tempDataSet.empty();
            tempDataSet.cancel();
            tempDataSet.reset();
            tempDataSet.setEnableDelete(false);
            adpDetailTd.cancel();
            adpDetailTd.reset();
            allocDataSet2.cancel();
            allocDataSet2.reset();
            resultDataSet.cancel();
            resultDataSet.reset();
            groupedDataSet.cancel();
            groupedDataSet.reset();

            modified = false;
            updateButtonStates();
        }
    }

    private class CloseAction extends AbstractAction {
        //~ Constructors ---------------------------------------------------------------------------

        public CloseAction() {
            super(DataModel.getDefault().getCaption("CLOSE"), null);

            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON,
                         new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/close.png")));
            }

            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLOSE"));
        }

        //~ Methods --------------------------------------------------------------------------------

        public void actionPerformed(ActionEvent e) {
            // Closing goes through the frame's closing event, so the usual close handling runs
            // rather than the frame being disposed here.
            fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
        }
    }

    // 合同类型变更监听器
    private class DocTypeComboItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
          	String contractType = ((CodeValue) docTypeComboBox.getSelectedItem()).code.toString();

            // Only "SLC_TYPE" switches to batch mode with the vendee panel; every other code,
            // including "IBC_TYPE", shows the shop panel.
            batchMode = contractType.equals("SLC_TYPE");

            cardLayout.show(cardPanel, batchMode ? "vendeePanel"
            										: "shopPanel");
            updateCaPanels();

            codeComboBox.setVisible(batchMode);
            shopLabel.setVisible(batchMode);
            ibcTypeBox.setVisible(!batchMode);
            codeLabel.setVisible(!batchMode);
            

            // Panel, card and combo visibility must still follow the selection while ignoreEvents
            // is set; only clearing the type field and preselecting a default are skipped.
            if (ignoreEvents) {
                return;
            }

            // On a new row only the contract-type field of the other mode is cleared, so a row
            // never carries both SLC_TYPE and IBC_TYPE; existing rows keep what they have.
            if (masterDataSet.isEditingNewRow() && !masterDataSet.isNull(batchMode ? "IBC_TYPE" : "SLC_TYPE")) {
                masterDataSet.setAssignedNull(batchMode ? "IBC_TYPE" : "SLC_TYPE");
            }

            // When the visible type list has exactly one entry it is selected automatically; with
            // zero or several entries the user must pick.
            if (batchMode && (codeComboBox.getItemCount() == 1)) {
                codeComboBox.setSelectedIndex(0);
            } else if (!batchMode && (ibcTypeBox.getItemCount() == 1)) {
                ibcTypeBox.setSelectedIndex(0);
            }
        }
    }
}
