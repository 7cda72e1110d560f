/*
 * A read-only Swing query window that lists the retail promotion policies valid for one shop on
 * one transaction date. The constructor builds the list columns and a shop-and-date option panel
 * through initComponents, hides the editing buttons, and installs a calc listener that fills
 * TPP_DESC for each row. prepareData fetches code tables, and prepared loads them into the
 * pick-list datasets that turn stored codes into names. A separate shopDataSet holds the shop
 * choice: its SHOP_NUM column opens a selection dialog and, when changed, looks the shop up
 * remotely to fill SHOP_ID and SHOP_NAME. listEntity requires that resolved shop and a date before
 * calling the remote listValidPolicy.
 */
package com.jalratro.crosslink.pricing.promotion.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.borland.dx.text.InvalidFormatException;
import com.borland.dx.text.VariantFormatter;
import com.jalratro.crosslink.customer.config.client.CustomerGradeHelper;
import com.jalratro.crosslink.pricing.promotion.intf.RetailPromotionPolicy;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.retail.document.intf.Shop;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.swing.JDatePicker;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.TooManyListenersException;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class RetailPromotionPolicyQueryFrame extends SingleDataSetFrame {


    private JPanel shopNumPanel;
    private JLabel shopNumLabel;
    private JdbTextField shopNumField;
    private JdbButton shopNumFindButton;
    private JLabel shopNameLabel;
    private JdbTextField shopNameField;
    private JLabel txDateLabel;
    private JDatePicker txDatePicker;
    /**
     * Pick-list sources for brand, customer scope, customer limit and customer grade names; they
     * stay empty until prepared loads them.
     */
    private StorageDataSet brandDataSet;
    private StorageDataSet custScpDataSet;
    private StorageDataSet custLmtDataSet;
    private StorageDataSet custGrdDataSet;
    /**
     * Holds the shop filter rather than policy rows; the option panel's shop fields bind to it,
     * and listEntity reads SHOP_ID and SHOP_NUM from it.
     */
    private StorageDataSet shopDataSet;
    
    /**
     * Any exception from initComponents is printed and swallowed, so the frame is still built,
     * though columns or panel parts may be missing.
     */
    public RetailPromotionPolicyQueryFrame() {
        setBounds(0, 0, 600, 400);
        try {
            initComponents();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The frame only views policies, so the filter, insert, save, cancel and delete actions
        // are hidden.
        filterButton.setVisible(false);
        newButton.setVisible(false);
        saveButton.setVisible(false);
        cancelButton.setVisible(false);
        // Also hides the toolbar component that directly follows cancelButton; this relies on that
        // component's position in the toolbar.
        mainToolBar.getComponentAtIndex(mainToolBar.getComponentIndex(cancelButton) + 1).setVisible(false);
        deleteButton.setVisible(false);
        advancedFilterModeEnabled = false;

        pack();
        try {
            // Each row's description is derived from its hidden TPP_TYPE and TPP_PARM values and
            // cut to MAX_VALUE_LENGTH. A DataSet accepts only one calc listener, so if one is
            // already registered the exception is ignored and TPP_DESC stays unfilled.
            dataSet.addCalcFieldsListener(new CalcFieldsListener() {

                public void calcFields(ReadRow readRow, DataRow dataRow, boolean after) {
                    dataRow.setString("TPP_DESC", RetailPromotionPolicyUtil.describePolicy(readRow.getString("TPP_TYPE"),
                                                                                           readRow.getString("TPP_PARM"),
                                                                                           RetailPromotionPolicyUtil.
                                                                                           MAX_VALUE_LENGTH));
                }
            });
        } catch (TooManyListenersException ex1) {
        }
    }

    private void initComponents() throws Exception {
    	
        this.brandDataSet = new com.borland.dx.dataset.StorageDataSet();
        this.custScpDataSet = new com.borland.dx.dataset.StorageDataSet();
        this.custGrdDataSet = new com.borland.dx.dataset.StorageDataSet();
        this.custLmtDataSet = new com.borland.dx.dataset.StorageDataSet();
        this.shopDataSet = new com.borland.dx.dataset.StorageDataSet();
        
        // Columns take their type and caption from the named data model entries, such as
        // SHOP.SHOP_ID.
        Column column54 = new Column();
        column54.setModel("SHOP.SHOP_ID");
        
        Column column55 = new Column();
        column55.setModel("SHOP.SHOP_NUM");
        // SHOP_NUM has two hooks: the custom edit listener offers a selection dialog, and the
        // change listener resolves the entered number into SHOP_ID and SHOP_NAME.
        column55.addColumnCustomEditListener(
        		new OptionShopNumColumnCustomEditListener());
        column55.addColumnChangeListener(
        		new OptionShopNumColumnChangeListener());
        
        Column column56 = new Column();
        column56.setModel("SHOP.SHOP_NAME");

        Column column57 = new Column();
        column57.setModel("WAREH.WAREH_NAME");

        shopDataSet.setColumns(new Column[] {
                column54,
                column55,
                column56,
        });
        // Opened here so that the shop text fields bound below have a live row to edit.
        this.shopDataSet.open();  
        
        Column column8 = new Column();
        column8.setModel("TPP.TPP_NUM");

        Column column9 = new Column();
        column9.setModel("TPP.TPP_NAME");

        Column column10 = new Column();
        // Raw codes and ids are hidden; each is shown through a paired name column whose pick list
        // maps the code to its display text.
        column10.setVisible(0);
        column10.setModel("TPP_DTL.TPP_TYPE");

        Column column11 = new Column();
        column11.setVisible(0);
        column11.setModel("TPP_DTL.TPP_PARM");

        Column column12 = new Column();
        // TPP_DESC has no model field; its value comes only from the calc listener installed in
        // the constructor, with room for 50 characters.
        column12.setCalcType(1);
        column12.setWidth(40);
        column12.setPrecision(50);
        column12.setColumnName("TPP_DESC");
        column12.setCaption(DataModel.getDefault().getCaption("DESCRIPTION"));
        column12.setDataType(com.borland.dx.dataset.Variant.STRING);

        Column column13 = new Column();
        column13.setVisible(0);
        column13.setModel("TPP.BRAND_ID");

        Column column14 = new Column();
        // Pick list: the row's BRAND_ID is matched against BRAND_ID in brandDataSet, and that
        // entry's BRAND_NAME is shown. The other pick lists below follow the same pattern with
        // CODE/DESCRIPTION or CUST_GRD/CUST_GRD_NAME.
        column14.setPickList(new com.borland.dx.dataset.PickListDescriptor(
                this.brandDataSet, new String[] {"BRAND_ID"},
                new String[] {"BRAND_NAME"}, new String[] {"BRAND_ID"},
                "BRAND_NAME", true));
        column14.setModel("BRAND.BRAND_NAME");

        Column column15 = new Column();
        column15.setVisible(0);
        column15.setModel("TPP.CUST_SCP");

        Column column16 = new Column();
        column16.setPickList(new com.borland.dx.dataset.PickListDescriptor(
                this.custScpDataSet, new String[] {"CODE"},
                new String[] {"DESCRIPTION"}, new String[] {"CUST_SCP"},
                "DESCRIPTION", true));
        column16.setModel("SYS_CODE_DESC.CUST_SCP_DESC");

        Column column17 = new Column();
        column17.setVisible(0);
        column17.setModel("TPP.CUST_LMT");

        Column column18 = new Column();
        column18.setPickList(new com.borland.dx.dataset.PickListDescriptor(
                this.custLmtDataSet, new String[] {"CODE"},
                new String[] {"DESCRIPTION"}, new String[] {"CUST_LMT"},
                "DESCRIPTION", true));
        column18.setModel("SYS_CODE_DESC.CUST_LMT_DESC");

        Column column19 = new Column();
        column19.setModel("TPP.CUST_GR_TIMES");

        Column column20 = new Column();
        column20.setVisible(0);
        column20.setModel("TPP_CGD.CUST_GRD");

        Column column21 = new Column();
        column21.setPickList(new com.borland.dx.dataset.PickListDescriptor(
                this.custGrdDataSet, new String[] {"CUST_GRD"},
                new String[] {"CUST_GRD_NAME"}, new String[] {"CUST_GRD"},
                "CUST_GRD_NAME", true));
        column21.setModel("CUST_GRD.CUST_GRD_NAME");

        Column column22 = new Column();
        column22.setModel("TPP.ACT_FML");
        // Masks ACT_FML in display: one asterisk per character, so a five-character value shows as
        // "*****" and a null value shows as an empty string. parse stores typed text unchanged.
        column22.setFormatter(new VariantFormatter() {
            public String format(Variant var) {
                return StringUtilities.stringOfChar('*', var.isNull()? 0:
                                                    var.getString().length());
            }

            public int getVariantType() {
                return Variant.STRING;
            }

            public void parse(String text, Variant result) throws
                    InvalidFormatException {
                result.setString(text);
            }
        });

        Column column23 = new Column();
        column23.setModel("TPP.FROM_TIME");

        Column column24 = new Column();
        column24.setModel("TPP.TO_TIME");

        // CUST_GR_TIMES (column19) is placed ahead of the customer limit name column (column18),
        // so the array order rather than the variable numbering sets the display order.
        this.dataSet.setColumns(new Column[] {column8, column9, column10,
                                column11, column12, column13, column14,
                                column15, column16, column17, column19, column18,
                                column20, column21, column22, column23, column24});
        this.dataSet.open();

        setTitle(MessageFormat.format(DataModel.getDefault().getCaption(
                "EXHIBITION_OF"),
                                      DataModel.getDefault().getCaption("TPP")));

        // The standard filter conditions are hidden, and filterModePanel is reused to hold the
        // shop and date inputs under an option title.
        filterConditionsPanel.setVisible(false);
        filterModePanel.setBorder(new TitledBorder(null,
                DataModel.getDefault().getCaption("OPTION"),
                TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, null, null));
        GridBagLayout gridBagLayout1 = new GridBagLayout();
        gridBagLayout1.rowHeights = new int[] {0, 5};
        // Columns 0, 3, 6 and 9 are 5-pixel spacers separating the label/field pairs placed at
        // columns 1–2, 4–5 and 7–8.
        gridBagLayout1.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
        filterModePanel.setLayout(gridBagLayout1);

        this.shopNumLabel = new javax.swing.JLabel();
        shopNumLabel.setForeground(java.awt.SystemColor.activeCaption);
        filterModePanel.
        add(shopNumLabel,
            new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                   GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.shopNumLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_NUM"));
        
        this.shopNumPanel = new JPanel();
        shopNumPanel.setLayout(new BorderLayout());
        filterModePanel.add(shopNumPanel,
        		new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        
        
        // The text field and the find button are both bound to SHOP_NUM of shopDataSet, so a
        // dialog pick and a typed number pass through the same column listeners.
        this.shopNumField = new JdbTextField();
        this.shopNumField.setDataSet(this.shopDataSet);
        this.shopNumField.setColumnName("SHOP_NUM");
        this.shopNumField.setColumns(10);
        shopNumPanel.add(shopNumField);
        
        this.shopNumFindButton = new JdbButton();
        this.shopNumFindButton.setDataSet(this.shopDataSet);
        this.shopNumFindButton.setColumnName("SHOP_NUM");
        this.shopNumFindButton.setMargin(new Insets(0, 0, 0, 0));
        this.shopNumFindButton.setIcon(new ImageIcon(this.getClass().
        		getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        shopNumPanel.add(shopNumFindButton,BorderLayout.EAST);

        this.shopNameLabel = new JLabel();
        shopNameLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_NAME"));
        filterModePanel.
        add(shopNameLabel,
            new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                   GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
                                   0, 0));
        
        this.shopNameField = new JdbTextField();
        // Read-only display; its value is written only by the SHOP_NUM change listener.
        this.shopNameField.setEditable(false);
        this.shopNameField.setDataSet(this.shopDataSet);
        this.shopNameField.setColumnName("SHOP_NAME");
        this.shopNameField.setColumns(15);
        
        // The only component with horizontal weight 1.0, so extra panel width goes to the shop
        // name.
        filterModePanel.
        add(shopNameField,
            new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                   GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
                                   0, 0));
        
        this.txDateLabel = new JLabel();
        this.txDateLabel.setText(DataModel.getDefault().getLabel("TX_DATE"));
        filterModePanel.
        add(this.txDateLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        
        this.txDatePicker = new JDatePicker();
        filterModePanel.
        add(txDatePicker, new GridBagConstraints(8, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0,0));

        // Sized in row-height units: with a row height of 16 this requests 560 by 240 pixels.
        listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() *
                35, listTable.getRowHeight() * 15));
        
    }

    /**
     * The array order is a contract with prepared, which reads the same positions: scope codes,
     * limit codes, customer grades, brands.
     */
    protected Object prepareData() throws Exception {
        return new Object[] {
                SysCodeHelper.getRecordSet("CUST_SCP"),
                SysCodeHelper.getRecordSet("CUST_LMT"),
                CustomerGradeHelper.getRecordSet(),
                BrandHelper.getRecordSet()
        };
    }

    /**
     * Casts by position, so a reordered prepareData array would load code tables into the wrong
     * pick lists.
     */
    protected void prepared(Object data) {
        Object[] array = (Object[]) data;
        com.jalratro.workbench.clientdataset.DataSetHelper.loadFromRecordSet(this.
                custScpDataSet, (RecordSet) array[0]);
        com.jalratro.workbench.clientdataset.DataSetHelper.loadFromRecordSet(this.
                custLmtDataSet, (RecordSet) array[1]);
        com.jalratro.workbench.clientdataset.DataSetHelper.loadFromRecordSet(this.
                custGrdDataSet, (RecordSet) array[2]);
        com.jalratro.workbench.clientdataset.DataSetHelper.loadFromRecordSet(this.
                brandDataSet, (RecordSet) array[3]);
    }

    /**
     * Insert, modify and delete are always refused; only view depends on the
     * RETAIL_PROMOTION_QUERY privilege, checked against Global.UNKNOWN_ID, with extra output
     * placed in priv.
     */
    protected void checkPrivileges() throws Exception {
        canInsert = false;
        canModify = false;
        canDelete = false;

        VariantHolder priv = new VariantHolder();

        canView = SysUserPaHelper.validate(null, "RETAIL_PROMOTION_QUERY",
                Global.
                UNKNOWN_ID,
                priv);
    }


    @Override
	protected Object listEntity(Object filterCondition) throws Exception {
        
    	// The shop must be fully resolved: text present, SHOP_ID set, and the text equal to the
    	// stored SHOP_NUM. If a user types a new number that failed lookup, the text and SHOP_NUM
    	// differ, so the query is refused and focus returns to the field.
    	if (this.shopNumField.getText().length() == 0 || this.shopDataSet.isNull("SHOP_ID")
    			|| !this.shopNumField.getText().equals(this.shopDataSet.getString("SHOP_NUM"))) {
    		this.shopNumField.requestFocusInWindow();
    		throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(
    				"MSG_FIELD_IS_REQUIRED"),
    				DataModel.getDefault().getCaption("SHOP.SHOP_NUM")));
    	}
    	// A transaction date is required because the remote call selects policies valid on that
    	// date.
    	if (this.txDatePicker.getDate() == null) {
    		throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(
    				"MSG_FIELD_IS_REQUIRED"),
    				DataModel.getDefault().getCaption("TX_DATE")));
    	}
    	
        RetailPromotionPolicy proxy = new RMIProxy(Consumer.getDefaultConsumer().
                                          getSession()).
                newStub(RetailPromotionPolicy.class);

        VariantHolder result = new VariantHolder();

        VariantHolder mesStr = new VariantHolder();
        
        // Preset to an empty record set for the remote call to fill; that set becomes the frame's
        // list data.
        result.value = new TransientRecordSet();
        
        // A false return means the server refused; its message is rethrown as a RemoteException
        // for the frame to report.
        if (!proxy.listValidPolicy(this.shopDataSet.getBigDecimal("SHOP_ID"),
        		this.txDatePicker.getDate(), result, mesStr)) {         
            throw new RemoteException( (String) mesStr.value);
        }

        
        return result.value;
    }    
    private class OptionShopNumColumnCustomEditListener
        implements ColumnCustomEditListener {
        /**
         * Opens the owner-unit selection dialog limited to the session's OWNER_ID, unit kind "SH"
         * and the RETAIL_PROMOTION_QUERY privilege. The first selected record's UNIT_NUM becomes
         * the new SHOP_NUM; null is returned when the dialog yields nothing.
         */
        public Variant customEdit(DataSet dataset, Column column) {
            RecordSet recordSet = null;
            if ( (recordSet = SysOwnerUnitSelectDialog.select(
            		RetailPromotionPolicyQueryFrame.this,
                    (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
                    "SH", null, false, true,
                    "RETAIL_PROMOTION_QUERY")) != null) {
                Variant v = new Variant(Variant.STRING);
                v.setString(recordSet.getRecord(0).getField("UNIT_NUM").
                            getString());
                return v;
            }
            return null;
        }
    }
    
    private class OptionShopNumColumnChangeListener
        extends ColumnChangeAdapter {
        public void validate(DataSet dataset, Column column, Variant value) {
            // An empty number clears the selection: the value becomes null and SHOP_ID and
            // SHOP_NAME are nulled, which later makes listEntity refuse to run. Whitespace-only
            // text matches neither branch, so it is kept without a lookup.
            if (value.getString().length() == 0) {
                value.setNull(1);
                dataset.setAssignedNull("SHOP_ID");
                dataset.setAssignedNull(("SHOP_NAME"));
            }
            else if (value.toString().trim().length() > 0) {
                Shop proxy = new RMIProxy(Consumer.
                                                 getDefaultConsumer().
                                                 getSession()).newStub(Shop.class);
                VariantHolder shopRs = new VariantHolder();
                // The stub expects an array of result sets; only slot 0 is preset, and only slot 0
                // is read back.
                TransientRecordSet[] shopSets = new TransientRecordSet[6];
                shopSets[0] = new TransientRecordSet();
                shopRs.value = shopSets;
                VariantHolder mesStr = new VariantHolder();
                try {
                    // The shop is looked up by its number within the session's owner.
                    if (!proxy.get(
                            new Object[] {
                            value.toString(),
                            (BigDecimal) Consumer.getDefaultConsumer().getEnv(
                                    "OWNER_ID")
                    }, shopRs, mesStr)) {
                        throw new Exception( (String) mesStr.value);
                    }
                    shopRecord = ( (RecordSet[]) shopRs.value)[0].getRecord(0);
                }
                catch (Exception ex) {
                    // Any failure, including a server refusal or an empty result, is rethrown as a
                    // DataAwareException tied to this column, which rejects the edit so SHOP_ID
                    // and SHOP_NAME keep their previous values.
                    throw new DataAwareException(1004,
                                                 ex.getMessage(), column);
                }
                // Copies the resolved id and name into the shop row; listEntity later sends this
                // SHOP_ID to the server.
                shopDataSet.setBigDecimal("SHOP_ID",
                		RetailPromotionPolicyQueryFrame.this.shopRecord.getField(
                        "SHOP_ID").getNumber());
                shopDataSet.setString(("SHOP_NAME"),
                		RetailPromotionPolicyQueryFrame.this.shopRecord.getField(
                		"SHOP_NAME").getString());
            }
        }

    }
    /**
     * Holds the most recent shop record found by the change listener, which fills it just before
     * reading it.
     */
    private Record shopRecord = null;

   
}
