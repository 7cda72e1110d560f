package com.jalratro.crosslink.sales.regulation.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.intf.SysDomain;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class RegulationApplicationFrame extends MasterDetailFrame {
    private class MasterDataSetEditListener extends EditAdapter {
        public void inserted(final DataSet dataSet) {
            dataSet.setBigDecimal("UNIT_ID", ownerId);
            dataSet.setString("UNIT_CODE", (String) Consumer.getDefaultConsumer().getEnv("OWNER_CODE"));
            dataSet.setString("UNIT_NAME", (String) Consumer.getDefaultConsumer().getEnv("OWNER_NAME"));
            // The default transit warehouse is copied only when the company has a default transit
            // warehouse ID. Only its number is set, and setting the number runs the
            // transit-warehouse validator.
            if (companyRecord != null && !companyRecord.getField("DFLT_TRAN_WAREH_ID").isNull()) {
                dataSet.setString("TRAN_WAREH_NUM", companyRecord.getField("DFLT_TRAN_WAREH_NUM").getString());
            }

            // The preselect is deferred with invokeLater so that it runs after the insert event
            // has finished.
            if (rgaTypeDataSet.rowCount() == 1) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        //*Only one RGA_TYPE available, preselect it
                        dataSet.setString("RGA_TYPE", rgaTypeDataSet.getString("RGA_TYPE"));
                    }
                });
            }
        }
    }

    private class MasterDataSetRcvWarehNumColumnChangeListener
            extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant newValue) {
            BigDecimal destUnitId = dataSet.getBigDecimal("DEST_UNIT_ID");

            // The receiving warehouse is looked up under the destination unit. A null or zero
            // DEST_UNIT_ID means there is nothing to look it up under, so the user is sent back to
            // that field and newValue is left as it is.
            if (destUnitId == null || destUnitId.intValue() == 0) {
                //*DEST_UNIT_NUM must be filled out first
                JOptionPane.showMessageDialog(RegulationApplicationFrame.this,
                		MessageFormat.format(
                				DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
                				DataModel.getDefault().getCaption("DEST_UNIT.DEST_UNIT_NUM")),
                		getTitle(), JOptionPane.ERROR_MESSAGE);

                destUnitNumField.requestFocusInWindow();
            } else {
                // An empty value clears the column and its linked ID and name together, so no
                // stale warehouse is left behind.
                if (newValue.getString().length() == 0) {
                	newValue.setNull(1);

                	dataSet.setAssignedNull("RCV_WAREH_ID");
                	dataSet.setAssignedNull("RCV_WAREH_NAME");
                } else {
                    // A confirmRecord set by the selection dialog is reused when its UNIT_NUM
                    // matches the value, which avoids a second lookup.
                    if (confirmRecord == null ||
                    		!confirmRecord.getField("UNIT_NUM").getString().equals(
                                    newValue.getString())) {
                        VariantHolder unitHolder = new VariantHolder();
                        unitHolder.value = new TransientRecordSet();
                        VariantHolder messageHolder = new VariantHolder();

                        try {
                            if (!SysUnitHelper.get(dataSet.getBigDecimal("DEST_UNIT_ID"),
                            		newValue.toString(),
                                    "WH", true,
                                    RegulationApplicationFrame.this, unitHolder,
                                    messageHolder)) {
    							throw new Exception((String) messageHolder.value);
                            }

                            confirmRecord = ((RecordSet) unitHolder.value).getRecord(0);
                            newValue.setString(confirmRecord.getField("UNIT_NUM").getString());
                        } catch (Exception e) {
                            // Any lookup failure becomes a DataAwareException. It carries the
                            // server message and points at destUnitNumField rather than at the
                            // receiving warehouse field.
                            throw new DataAwareException(1004,
                            		e.getMessage(), column, destUnitNumField);
                        }
                    }

                    dataSet.setBigDecimal("RCV_WAREH_ID",
                    		confirmRecord.getField("UNIT_ID").getNumber());
                    dataSet.setString("RCV_WAREH_NAME",
                    		confirmRecord.getField("UNIT_NAME").getString());

                    //*Make sure attached information is reset, in order to refresh next time
                    confirmRecord = null;
                }
            }
        }
    }

    private class MasterDataSetRcvWarehNumColumnCustomEditListener
            implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            Variant result = null;
            BigDecimal destUnitId = dataSet.getBigDecimal("DEST_UNIT_ID");

            // Same guard as the receiving-warehouse validator. Returning null leaves the column
            // unchanged.
            if (destUnitId == null || destUnitId.intValue() == 0) {
                //*DEST_UNIT_NUM must be filled out first
                JOptionPane.showMessageDialog(RegulationApplicationFrame.this,
                		MessageFormat.format(
                				DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
                				DataModel.getDefault().getCaption("DEST_UNIT.DEST_UNIT_NUM")),
                		getTitle(), JOptionPane.ERROR_MESSAGE);

                destUnitNumField.requestFocusInWindow();
            } else {
            	String sbcId = "";

            	// A selection context is passed only in the two receiver delivery modes, and it
            	// differs for new and existing rows. In every other mode it is an empty string.
            	if (deliveryMode.equals("RECEIVER") ||
            			deliveryMode.equals("DELIVER AND RECEIVER"))
            		sbcId = dataSet.isEditingNewRow() ?
    						"REGULATION_APPLICATION_ADD" : "REGULATION_APPLICATION_MODIFY";

            	RecordSet unitSet = SysOwnerUnitSelectDialog.select(
            			RegulationApplicationFrame.this, destUnitId, "WH", null, false, true, sbcId);

                if (unitSet != null) {
                    // Only the first selected record is used. It is cached so that the validator,
                    // which fires next, can skip the server lookup.
                    confirmRecord = unitSet.getRecord(0);

                    result = new Variant(Variant.STRING);
					result.setString(confirmRecord.getField("UNIT_NUM").getString());
                }
            }

            return result;
        }
    }

    private class MasterDataSetRgaTypeColumnChangeListener
            extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant newValue) {
            // If the user declines to discard the detail rows, the old value is written back into
            // newValue and the RGA type settings are not reloaded. The old value read here is
            // RGA_NUM, not RGA_TYPE.
            if (!confirmDiscardDetail(DataModel.getDefault().getCaption("RGA.RGA_NUM"))) {
            	newValue.setString(dataSet.getString("RGA_NUM"));

                return;
            }

            rgaTypeControl.loadRgaType(newValue.getString(), rgaTypeDataSet);

            // The dirty flag stays set while the derived columns below are written, and the
            // finally block clears it even if one of the setString calls throws.
            dirty = true;

            try {
            	//*Change it when RGA_TYPE is changed
                dataSet.setString("GBA_TYPE", rgaTypeControl.gbaType);
                //*Change it when RGA_TYPE is changed
                dataSet.setString("BXI_ENABLED", BoolStr.getString(
                		rgaTypeControl.bxiEnabled));
                //*Change it when RGA_TYPE is changed
                dataSet.setString("RIA_AUTO_CHK", BoolStr.getString(
                		rgaTypeControl.riaAutoChk));
                dataSet.setString("RIA_AUTO_GEN", BoolStr.getString(
                		rgaTypeControl.riaAutoGen));
                //*Change it when RGA_TYPE is changed
                dataSet.setString("RIQ_BND", BoolStr.getString(
                		rgaTypeControl.riqBnd));
                //*Change it when RGA_TYPE is changed
                dataSet.setString("ROQ_BND", BoolStr.getString(
                		rgaTypeControl.roqBnd));
                dataSet.setString("ROA_AUTO_GEN", BoolStr.getString(
                		rgaTypeControl.roaAutoGen));
                dataSet.setString("ROA_AUTO_CHK", BoolStr.getString(
                		rgaTypeControl.roaAutoChk));
            } finally {
                dirty = false;
            }
        }
    }

    private class MasterDataSetSrcUnitNumColumnChangeListener
            extends ColumnChangeAdapter {
    	public void changed(DataSet dataSet, Column column,
  			  Variant value) {
    		// Unit scope is synced only while a detail information panel is visible.
    		if (pssInfoPanel.isVisible() || productInputPanel.isVisible())
                //*Sync with child table's information panels
                syncUnitScope();

    		showRowStatus();
  	  	}

        public void validate(DataSet dataSet, Column column, Variant newValue) {
            if (!confirmDiscardDetail(DataModel.getDefault().getCaption("SRC_UNIT.SRC_UNIT_NUM"))) {
            	newValue.setString(dataSet.getString("SRC_UNIT_NUM"));

                return;
            }

            if (newValue.getString().length() == 0) {
            	newValue.setNull(1);

            	dataSet.setAssignedNull("SRC_UNIT_ID");
            	dataSet.setAssignedNull("SRC_UNIT_NAME");
            } else {
                // A lineRecord already chosen in the custom-edit dialog with the same UNIT_NUM is
                // reused without another server lookup. Any other value is resolved under UNIT_ID
                // with unit type "VE".
                if (lineRecord == null ||
                		!lineRecord.getField("UNIT_NUM").getString().equals(newValue.getString())) {
                    VariantHolder unitHolder = new VariantHolder();
                    unitHolder.value = new TransientRecordSet();
                    VariantHolder messageHolder = new VariantHolder();

                    try {
                        if (!SysUnitHelper.get(dataSet.getBigDecimal("UNIT_ID"),
                        		newValue.toString(),
                                "VE", true, RegulationApplicationFrame.this,
                                unitHolder, messageHolder)) {
                            throw new Exception((String) messageHolder.value);
                        }

                        lineRecord = ((RecordSet) unitHolder.value).getRecord(0);
                        // The typed text is replaced by the UNIT_NUM returned from the lookup, so
                        // the column holds the stored form of the number.
                        newValue.setString(lineRecord.getField("UNIT_NUM").getString());
                	} catch (Exception e) {
                        throw new DataAwareException(1004,
                        		e.getMessage(), column, srcUnitNumField);
                    }
                }

                dataSet.setBigDecimal("SRC_UNIT_ID", lineRecord.getField("UNIT_ID").getNumber());
                dataSet.setString("SRC_UNIT_NAME", lineRecord.getField("UNIT_NAME").getString());

                //*make sure attached information is reset, in order to refresh next time
                lineRecord = null;

                // A new source unit voids any delivery warehouse chosen for the previous one.
                dataSet.setAssignedNull("DELIV_WAREH_ID");
                dataSet.setAssignedNull("DELIV_WAREH_NUM");
                dataSet.setAssignedNull("DELIV_WAREH_NAME");

                // The domain record is fetched only when none is cached or the cached one belongs
                // to another unit. If the server reports no domain, abolishRecord becomes null.
                if (abolishRecord == null ||
            		abolishRecord.getField("UNIT_ID").getNumber().compareTo(
            				dataSet.getBigDecimal("SRC_UNIT_ID")) != 0) {
                    VariantHolder unitHolder = new VariantHolder();
                    unitHolder.value = new TransientRecordSet();
                    VariantHolder messageHolder = new VariantHolder();

                	SysDomain sysDomainStub = (SysDomain) new RMIProxy(
                			Consumer.getDefaultConsumer().getSession()).newStub(
                					SysDomain.class);
            		try {
            			if (sysDomainStub.get(dataSet.getBigDecimal("SRC_UNIT_ID"), unitHolder,
            					messageHolder))
            				abolishRecord = ((RecordSet) unitHolder.value).getRecord(0);
            			else
            				abolishRecord = null;
            		} catch (Exception e) {
            			// No field is given for focus here, because the failure concerns the
            			// domain of the unit, not the typed text.
            			throw new DataAwareException(1004,
            					e.getMessage(), column, null);
            		}
                }
            }
        }
    }

    private class MasterDataSetSrcUnitNumColumnCustomEditListener
            implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            Variant result = null;

            RecordSet unitSet = SysOwnerUnitSelectDialog.select(
            		RegulationApplicationFrame.this, dataSet.getBigDecimal("UNIT_ID"), "VE",
                    null, false, true, "REGULATION_APPLICATION_VIEW");

            if (unitSet != null) {
                // The chosen record is cached in lineRecord for the SRC_UNIT_NUM validator that
                // fires next.
                lineRecord = unitSet.getRecord(0);

                result = new Variant(Variant.STRING);
				result.setString(lineRecord.getField("UNIT_NUM").getString());
            }

            return result;
        }
    }

    private class MasterDataSetTranWarehNumColumnChangeListener
    		extends ColumnChangeAdapter {
    	public void validate(DataSet dataSet, Column column, Variant newValue) {
    		// An empty value clears the transit warehouse along with its ID and name.
    		if (newValue.getString().length() == 0) {
            	newValue.setNull(1);

            	dataSet.setAssignedNull("TRAN_WAREH_ID");
            	dataSet.setAssignedNull("TRAN_WAREH_NAME");
            } else {
                if (checkRecord == null ||
                		!checkRecord.getField("UNIT_NUM").getString().equals(
                				newValue.getString())) {
                    VariantHolder unitHolder = new VariantHolder();
                    unitHolder.value = new TransientRecordSet();
                    VariantHolder messageHolder = new VariantHolder();

                    try {
                        // Transit warehouses are always resolved under the owner unit, not under
                        // the source or destination unit.
                        if (!SysUnitHelper.get(ownerId,
                        		newValue.toString(),
                                "WH", true,
                                RegulationApplicationFrame.this, unitHolder,
                                messageHolder)) {
                            throw new Exception((String) messageHolder.value);
                        }

                        checkRecord = ((RecordSet) unitHolder.value).getRecord(0);
                        newValue.setString(checkRecord.getField("UNIT_NUM").getString());
                    } catch (Exception e) {
                        throw new DataAwareException(1004,
                        		e.getMessage(), column, tranWarehNumField);
                    }
                }

        		dataSet.setBigDecimal("TRAN_WAREH_ID",
                		checkRecord.getField("UNIT_ID").getNumber());
        		dataSet.setString("TRAN_WAREH_NAME",
                		checkRecord.getField("UNIT_NAME").getString());

                //*Make sure attached information is reset, in order to refresh next time
        		checkRecord = null;
            }
    	}
    }

    private class MasterDataSetTranWarehNumColumnCustomEditListener
    		implements ColumnCustomEditListener {
    	public Variant customEdit(DataSet dataSet, Column column) {
            Variant result = null;

            RecordSet unitSet = SysOwnerUnitSelectDialog.select(
            		RegulationApplicationFrame.this, ownerId, "WH", null, false, true);

            if (unitSet != null) {
            	// The chosen record is cached in checkRecord for the TRAN_WAREH_NUM validator that
            	// fires next.
            	checkRecord = unitSet.getRecord(0);

                result = new Variant(Variant.STRING);
				result.setString(checkRecord.getField("UNIT_NUM").getString());
            }

            return result;
        }
    }

    private class RedoAction extends AbstractAction {
        RedoAction() {
            super(DataModel.getDefault().getCaption("REDO"), null);
        }

        public void actionPerformed(ActionEvent actionevent) {
            // Each of these actions only forwards its own instance to runActionOnServer. The
            // caption key names the server action.
            runActionOnServer(redoAction);
        }
    }

    private class ResumeAction extends AbstractAction {
    	ResumeAction() {
            super(DataModel.getDefault().getCaption("RESUME"), null);
        }

        public void actionPerformed(ActionEvent actionevent) {
            runActionOnServer(resumeAction);
        }
    }

    private class ReuseAction extends AbstractAction {
        ReuseAction() {
            super(DataModel.getDefault().getCaption("REUSE"), null);
        }

        public void actionPerformed(ActionEvent actionevent) {
            runActionOnServer(reuseAction);
        }
    }

    private class SuspendAction extends AbstractAction {
    	SuspendAction() {
            super(DataModel.getDefault().getCaption("SUSPEND"), null);
        }

        public void actionPerformed(ActionEvent actionevent) {
            runActionOnServer(suspendAction);
        }
    }

    private class UncheckAction extends AbstractAction {
        UncheckAction() {
            super(DataModel.getDefault().getCaption("UNCHECK"), null);
        }

        public void actionPerformed(ActionEvent actionevent) {
            runActionOnServer(uncheckAction);
        }
    }

    /**
     * Holds the flags of the RGA type currently selected, loaded from rgaTypeDataSet and then
     * narrowed by the domains of the source and destination units.
     */
    class RgaTypeControl {
        String rgaType;

        String gbaType;

        String rgaDescription;

        boolean bxiEnabled;

        boolean bxiEnabledAlt;

        boolean tranWarehReqd;

        boolean delivWarehReqd;

        boolean rcvWarehReqd;

        boolean roqBnd;

        boolean roqBndAlt;

        boolean roaAutoGen;

        boolean roaAutoChk;

        boolean riqBnd;

        boolean riqBndAlt;

        boolean riaAutoGen;

        boolean riaAutoChk;

        RgaTypeControl() {
            resetDefaults();
        }

        void resetDefaults() {
            bxiEnabled = false;
            // The *Alt flags default to true and the main flags to false; an RGA type not found in
            // the lookup keeps these values.
            bxiEnabledAlt = true;
            tranWarehReqd = false;
            delivWarehReqd = false;
            rcvWarehReqd = false;
            roqBnd = false;
            roqBndAlt = true;
            roaAutoGen = false;
            roaAutoChk = false;
            riqBnd = false;
            riqBndAlt = true;
            riaAutoGen = false;
            riaAutoChk = false;
            gbaType = null;
        }

        void loadRgaType(String rgaType, DataSet dataSet) {
            this.rgaType = rgaType;

            // Defaults are restored first, so an RGA type missing from dataSet leaves every flag
            // at its default value.
            resetDefaults();

            DataRow keyRow = new DataRow(dataSet, new String[] {"RGA_TYPE"});
            keyRow.setString("RGA_TYPE", rgaType);

            // If the key row is found, the cursor of dataSet moves to the matching RGA type row,
            // and the values below are read from that row.
            if (dataSet.locate(keyRow, 32)) {
            	gbaType = dataSet.getString("GBA_TYPE");
                bxiEnabled = BoolStr.getBoolean(dataSet.getString("BXI_ENABLED"));
                bxiEnabledAlt = BoolStr.getBoolean(
                		dataSet.getString("BXI_ENABLED_ALT"));
                riqBnd = BoolStr.getBoolean(dataSet.getString("RIQ_BND"));
                riqBndAlt = BoolStr.getBoolean(dataSet.getString("RIQ_BND_ALT"));
                roqBnd = BoolStr.getBoolean(dataSet.getString("ROQ_BND"));
                roqBndAlt = BoolStr.getBoolean(dataSet.getString("ROQ_BND_ALT"));

                tranWarehReqd = BoolStr.getBoolean(dataSet.getString("TRAN_WAREH_REQD"));
                delivWarehReqd = BoolStr.getBoolean(dataSet.getString("DELIV_WAREH_REQD"));
                rcvWarehReqd = BoolStr.getBoolean(dataSet.getString("RCV_WAREH_REQD"));

                roaAutoGen = BoolStr.getBoolean(dataSet.getString("ROA_AUTO_GEN"));
                roaAutoChk = BoolStr.getBoolean(dataSet.getString("ROA_AUTO_CHK"));
                riaAutoGen = BoolStr.getBoolean(dataSet.getString("RIA_AUTO_GEN"));
                riaAutoChk = BoolStr.getBoolean(dataSet.getString("RIA_AUTO_CHK"));
            }

            // The domain checks below run only when the row can be modified. They can lower
            // delivWarehReqd and rcvWarehReqd, but never raise them.
            if (canModifyRow()) {
            	//*Retrieve the source unit's domain record
            	if (delivWarehReqd && !masterDataSet.isNull("SRC_UNIT_ID")) {
            		if (abolishRecord == null ||
                    		abolishRecord.getField("UNIT_ID").getNumber().compareTo(
                    				masterDataSet.getBigDecimal("SRC_UNIT_ID")) != 0) {
                        VariantHolder unitHolder = new VariantHolder();
                        unitHolder.value = new TransientRecordSet();
                        VariantHolder messageHolder = new VariantHolder();

                		SysDomain sysDomainStub = (SysDomain) new RMIProxy(
                				Consumer.getDefaultConsumer().getSession()).newStub(
                            			SysDomain.class);
                    	try {
                    		if (sysDomainStub.get(masterDataSet.getBigDecimal("SRC_UNIT_ID"), unitHolder,
                    				messageHolder))
                    			abolishRecord = ((RecordSet) unitHolder.value).getRecord(0);
                    		else
                    			abolishRecord = null;
                    	} catch (Exception e) {
                    		throw new DataAwareException(e.getMessage());
                    	}
                    }

            		//*Delivery warehouse is only required when the source unit has a domain
            		delivWarehReqd = (abolishRecord == null) ? false : delivWarehReqd;
            	}

            	//*Retrieve the destination unit's domain record
            	if (rcvWarehReqd && !masterDataSet.isNull("DEST_UNIT_ID")) {
		            if (destDomainRecord == null ||
		            		destDomainRecord.getField("UNIT_ID").getNumber().compareTo(
		            				masterDataSet.getBigDecimal("DEST_UNIT_ID")) != 0) {
		                VariantHolder unitHolder = new VariantHolder();
                        unitHolder.value = new TransientRecordSet();
                        VariantHolder messageHolder = new VariantHolder();

                		SysDomain sysDomainStub = (SysDomain) new RMIProxy(
                				Consumer.getDefaultConsumer().getSession()).newStub(
                            			SysDomain.class);
                    	try {
                    		if (sysDomainStub.get(masterDataSet.getBigDecimal("DEST_UNIT_ID"), unitHolder,
                    				messageHolder))
                    			destDomainRecord = ((RecordSet) unitHolder.value).getRecord(0);
                    		else
                    			destDomainRecord = null;
                    	} catch (Exception e) {
                    		throw new DataAwareException(e.getMessage());
                    	}
		            }

		            //*Receiving warehouse is only required when the destination unit has a domain
            		rcvWarehReqd = (destDomainRecord == null) ? false : rcvWarehReqd;
            	}
            }
        }
    }

	/**
	 * Read once from the consumer environment when the frame is created, so a later change of
	 * owner is not seen by this frame.
	 */
	private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().
	        getEnv("OWNER_ID");

	private JPanel contentPanel;

    private JPanel basicInfoPanel;

    private JLabel destUnitNumLabel;

    private JLabel infoLabel;

    private JdbTextField srcUnitNumField;

    private JPanel detailFooterNorthPanel;

    private JdbButton destUnitFindButton;

    private JdbTextField tranWarehNumField;

    private JdbTextField destUnitNumField;

    private JMenuItem exportMenuItem;

	private StorageDataSet auxDataSet;

	private RgaTypeControl rgaTypeControl = new RgaTypeControl();
    private boolean dirty = false;

    /**
     * Each record below is a one-row cache shared between a custom-edit dialog and the validator
     * of the same column. The validators clear them after use; abolishRecord and destDomainRecord
     * are kept and checked by UNIT_ID.
     */
    private Record companyRecord = null;
    private Record lineRecord = null;
    private Record confirmRecord = null;
	private Record checkRecord = null;
	private Record abolishRecord = null;
	private Record destDomainRecord = null;

	private StorageDataSet rgaTypeDataSet;
	private String deliveryMode;

	private ProductInputPanel productInputPanel;

	private PssInfoPanel pssInfoPanel;

	private JCheckBox allCheckBox;
	private RedoAction redoAction= new RedoAction();
	private UncheckAction uncheckAction=new UncheckAction();
	private ReuseAction reuseAction= new ReuseAction();
	private SuspendAction suspendAction=new SuspendAction();
	private ResumeAction resumeAction=new ResumeAction();

}
