/*
 * Client form for keeping deposit accounts, built on MasterDetailFrame. prepareData fetches code
 * lists, the deposit service scope hierarchies, system parameters and this machine's shop.
 * prepared then loads them into lookup datasets, fills the filter and search combos and works out
 * which columns the user may not edit. initComponents defines the master and coupon columns,
 * attaches listeners that turn typed or picked codes into ids and names through server stubs, and
 * lays out the form, filter, search and coupon panels. Moving the master cursor reloads the
 * account's coupons, which the radio buttons filter. The bind and unbind actions run server calls
 * in the shared worker, write the server's values back into the row without leaving it modified,
 * and showStatus enables them from the flags set in checkPrivileges.
 */
package com.jalratro.crosslink.customer.document.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnAware;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetAware;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowFilterResponse;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.CustomerValidateDialog;
import com.jalratro.crosslink.customer.card.client.CardSelectDialog;
import com.jalratro.crosslink.customer.document.intf.Customer;
import com.jalratro.crosslink.customer.document.intf.DepositAccount;
import com.jalratro.crosslink.customer.document.intf.ElectronicGiftCoupon;
import com.jalratro.crosslink.retail.document.client.ShopEmployeeSelectDialog;
import com.jalratro.crosslink.retail.document.intf.CashRegister;
import com.jalratro.crosslink.retail.document.intf.Shop;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysPersonnelSelectDialog;
import com.jalratro.workbench.document.intf.SysPersonnelOfType;
import com.jalratro.workbench.document.intf.SysUnitOfType;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.TooManyListenersException;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

/**
 * Maintenance frame for deposit accounts: the list and master form come from MasterDetailFrame,
 * and a toggleable side panel lists the electronic gift coupons of the current account. Accounts
 * can be bound to or unbound from a customer.
 */
public class DepositAccountFrame extends MasterDetailFrame {
    private JdbDatePicker expdDatePicker;
    private JLabel expdDateLabel;
    private JdbTextField openDateField;
    private JLabel openDateLabel;
    private JdbTextField cardNumField;
    private JLabel cardNumLabel;
    private JdbTextField egcBalField;
    private JLabel egcBalLabel;
    private JPanel searchActionPanel;
    /**
     * Free-text search key returned by buildSearchKey. prepared replaces its document so typed
     * text follows the case and length of the CUST_NUM column.
     */
    private JTextField searchCardNumField;
    private JLabel searchCardNumLabel;
    private JdbLabel updTimeLabel;
    private JLabel updTimeCaptionLabel;
    private JdbLabel oprNameLabel;
    private JdbLabel oprCodeLabel;
    private JLabel oprLabel;
    private JPanel footerInfoPanel;
    private JdbComboBox daStatusCombo;
    private JLabel daStatusLabel;
    private JdbTextField lastTxDateField;
    private JLabel lastTxDateLabel;
    private JdbTextField waiterNameField;
    private JLabel waiterNameLabel;
    private JdbButton waiterCodeButton;
    private JdbTextField waiterCodeField;
    private JPanel waiterCodePanel;
    private JLabel waiterCodeLabel;
    private JdbTextField svUnitNameField;
    private JLabel svUnitNameLabel;
    private JdbButton svUnitCodeButton;
    private JdbTextField svUnitCodeField;
    private JPanel svUnitCodePanel;
    private JLabel svUnitCodeLabel;
    private JdbTextField bookerNameField;
    private JLabel bookerNameLabel;
    private JdbButton bookerCodeButton;
    private JdbTextField bookerCodeField;
    private JPanel bookerCodePanel;
    private JLabel bookerCodeLabel;
    private JdbTextField regUnitNameField;
    private JLabel regUnitNameLabel;
    private JdbTextField regUnitCodeField;
    private JLabel regUnitCodeLabel;
    private JdbTextField payCntField;
    private JLabel payCntLabel;
    private JdbTextField depCntField;
    private JLabel depCntLabel;
    private JdbTextField maxPayCntField;
    private JLabel maxPayCntLabel;
    private JdbTextField maxDepCntField;
    private JLabel maxDepCntLabel;
    private JdbTextField balanceField;
    private JLabel balanceLabel;
    private JdbTextField initBalField;
    private JLabel initBalLabel;
    private JdbTextField daSnField;
    private JLabel daSnLabel;
    private JdbTextField custNameField;
    private JLabel custNameLabel;
    private JdbButton custNumButton;
    private JdbTextField custNumField;
    private JPanel custNumPanel;
    private JLabel custNumLabel;
    /**
     * Code list for DA_STATUS, loaded in prepared. It backs the pick list that shows the status
     * description in daStatusCombo.
     */
    private StorageDataSet daStatusDataSet;
    /**
     * Deposit service scope hierarchies, read for UNIT_HIER_ID, UNIT_HIER_NAME and ROOT_UNIT_ID.
     * It feeds the hierarchy pick list, the insert default and the OWNER_ID lookup in the
     * hierarchy change listener.
     */
    private StorageDataSet unitHierDataSet;
    /**
     * Code list for DA_TYPE, backing the pick list of the account type combo.
     */
    private StorageDataSet daTypeDataSet;
    private JPanel inletFooterPanel;
    private JLabel rowCountLabel;
    private JLabel rowCountValueLabel;
    private TableScrollPane egcTableScrollPane;
    private JdbTable egcTable;
    private JRadioButton allEgcRadio;
    private JRadioButton usableEgcRadio;
    private JPanel egcOptionsPanel;
    private JPanel egcOptionsFillerPanel;
    /**
     * Coupons of the current account. The navigation listener reloads it on each move, and the row
     * filter hides unusable rows unless the "all" radio is chosen.
     */
    private StorageDataSet egcDataSet;
    /**
     * DOC_TYPE code list shared by both document type pick lists of the coupon grid.
     */
    private StorageDataSet docTypeDataSet;
    private JButton bindButton;
    private JButton unbindButton;
    private JToggleButton egcToggleButton;
    private JLabel unitHierLabel;
    private JdbComboBox unitHierCombo;
    private JLabel searchUnitHierLabel;
    /**
     * Hierarchy choice for search. validateSearch checks the found account against it, and an
     * entry with an empty code stands for the user's own owner with no hierarchy.
     */
    private JComboBox searchUnitHierCombo;
    private JLabel maxBalLabel;
    private JdbTextField maxBalField;
    private JLabel minBalLabel;
    private JdbTextField minBalField;
    private JLabel daTypeLabel;
    private JdbComboBox daTypeCombo;
    private JdbTextArea remarksArea;
    private JScrollPane remarksScrollPane;
    private JPanel remarksPanel;
    private JLabel filterUnitHierLabel;
    /**
     * Hierarchy choice for the list filter. beforeRefresh turns it into the first condition of
     * filterTree on every refresh.
     */
    private JComboBox filterUnitHierCombo;
    private JLabel thValLabel;
    private JdbTextField thValField;
    private JLabel thRateLabel;
    private JdbTextField thRateField;

    /**
     * Read from VIP_NON_CARD_VALIDATION in prepareData and passed to CustomerValidateDialog when
     * binding.
     */
    private boolean vipNonCardValidation = true;
    /**
     * Stays null unless the DEFAULT_UNIT_HIERARCHY_ID parameter names a hierarchy that is in the
     * deposit service scope list.
     */
    private String defaultUnitHierId = null;
    /**
     * Customer picked in the lookup dialog, kept so the CUST_NUM change listener can skip a second
     * server lookup. That listener clears it after each use.
     */
    private Record custRecord;
    /**
     * Shop of this machine's cash register, or null when the register or shop lookup fails. Used
     * to default the service unit on new rows.
     */
    private Record shopRecord = null;
    /**
     * Set in checkPrivileges from DEPOSIT_ACCOUNT_BIND. showStatus enables bindAction only when
     * this is true and the current row has no customer.
     */
    private boolean canBind = true;
    /**
     * Set in checkPrivileges from DEPOSIT_ACCOUNT_UNBIND. showStatus enables unbindAction only
     * when this is true and the current row has a customer.
     */
    private boolean canUnbind = true;
    /**
     * Raw DEPOSIT_ACCOUNT_CRITICAL_FIELDS parameter, in the form "COL1+COL2=GROUP;COL3=GROUP2".
     */
    private String criticalFields;
    /**
     * Columns the user may not edit, because the user fails the privilege check for the column's
     * group. Only false values are ever stored, so holding a key is what counts.
     */
    private HashMap<String,Boolean> criticalFieldMap = new HashMap<String,Boolean>();
    /**
     * While true, the booker and service unit change listeners return at once. This lets the
     * insert defaults set codes, ids and names together without a server lookup for each one.
     */
    private boolean applyingDefaults = false;
    /**
     * Only "F" (case and spaces ignored) lets the customer lookup show customers from every unit
     * hierarchy. Any other value, including null, limits it to the row's hierarchy.
     */
    private String customerScope = "S";

    /**
     * Messages for this package, loaded from the Res bundle named after the package of this class.
     * It supplies the search mismatch text and the unbind prompt.
     */
    private static ResourceBundle resources =
			ResourceBundle.getBundle(
			    DepositAccountFrame.class.getPackage().getName() + "." + "Res"
	);

    /**
     * The three actions are created as field initializers, which run before the constructor body,
     * so initComponents can attach them to toolbar buttons and showStatus can enable them.
     */
    private BindAction  bindAction = new BindAction();
    private UnbindAction  unbindAction = new UnbindAction();
    private EgcAction egcAction = new EgcAction();

    /**
     * Builds the form and adds the defaults that are filled in when a new master row is inserted.
     */
    public DepositAccountFrame() {
        // Starting bounds only. The pack call below resizes the frame to the preferred sizes set
        // in initComponents.
        setBounds(0, 0, 800, 500);
        // The bottom part of the form pane is not used, so an empty hidden panel takes its place.
        formPane.setBottomComponent(new JPanel());
        formPane.getBottomComponent().setVisible(false);
        formPane.setBorder(new EmptyBorder(0, 0, 0, 0));
        try {
            // An exception from building the columns and components is printed, and the
            // constructor then goes on to pack the frame and add the edit listener.
            initComponents();
        } catch (Exception e) {
            e.printStackTrace();
        }
        pack();
        // Added after initComponents has opened masterDataSet. Its inserted method runs each time
        // a new master row is started.
        masterDataSet.addEditListener(new EditAdapter() {
            // Defaults for a new row: the unit hierarchy is the configured default if there is
            // one, else the first hierarchy in the list. It is left unset when the list is empty.
            // MIN_BAL is set to 0, the status to "A", the booker to the logged-in user, and the
            // service unit to the register's shop.
            public void inserted(DataSet dataSet) {
                if (!unitHierDataSet.isEmpty()) {
                    if (defaultUnitHierId != null && defaultUnitHierId.trim().length() > 0) {
                        // Set without a further check, because prepareData keeps defaultUnitHierId
                        // only when it is found in the scope list.
                        dataSet.setString("UNIT_HIER_ID", defaultUnitHierId);
                    } else {
                        // Moves the cursor of unitHierDataSet to its first row. That dataset is
                        // only used for lookups, so moving its cursor does not change the master
                        // row.
                        unitHierDataSet.first();
                        dataSet.setString("UNIT_HIER_ID", unitHierDataSet.getString("UNIT_HIER_ID"));
                    }
                }
                // MIN_BAL starts at zero because validateMaster requires it to be present and not
                // negative.
                dataSet.setBigDecimal("MIN_BAL", BigDecimal.ZERO);
                // The code "A" goes into DA_STATUS. The status combo then shows its description
                // through the pick list of DA_STATUS_DESC, which maps CODE to DA_STATUS.
                dataSet.setString("DA_STATUS", "A");
                try {
                    // suppress the booker and service unit lookups while defaults are filled in
                    applyingDefaults = true;
                    // USER_ID, USER_CODE and USER_NAME come from the consumer environment and are
                    // cast to the column types they are written to.
                    dataSet.setBigDecimal("BOOKER_ID", (BigDecimal) Consumer.getDefaultConsumer().getEnv("USER_ID"));
                    dataSet.setString("BOOKER_CODE", (String) Consumer.getDefaultConsumer().getEnv("USER_CODE"));
                    dataSet.setString("BOOKER_NAME", (String) Consumer.getDefaultConsumer().getEnv("USER_NAME"));
                    // Without a shop record the service unit columns stay empty on the new row,
                    // and the user can pick a unit through the code field.
                    if (shopRecord != null) {
                        dataSet.setBigDecimal("SV_UNIT_ID", shopRecord.getField("SHOP_ID").getNumber());
                        dataSet.setString("SV_UNIT_CODE", shopRecord.getField("SHOP_NUM").getString());
                        dataSet.setString("SV_UNIT_NAME", shopRecord.getField("SHOP_NAME").getString());
                    }
                } finally {
                    // Reset in finally, so a failing setter cannot leave the booker and service
                    // unit lookups switched off for later edits.
                    applyingDefaults = false;
                }
            }
        });
    }

    /**
     * Opens the frame and retitles it as a registration form. socialId is not used here.
     */
    public void register(String socialId) {
    	// The null argument and the true flag are passed unchanged to MasterDetailFrame.show.
    	super.show(null, true);
    	// REGISTER_OF is a MessageFormat pattern, and the DA caption fills its placeholder. The
    	// result replaces the title set in initComponents.
    	setTitle(MessageFormat.format(DataModel.getDefault().getCaption("REGISTER_OF"),DataModel.getDefault().getCaption("DA")));
    }
    /* (non-Javadoc)
     * @see com.jalratro.workbench.framebase.MasterDetailFrame#linkDetailDataSets()
     */
    protected void linkDetailDataSets() {

    }
    /* (non-Javadoc)
     * @see com.jalratro.workbench.framebase.MasterDetailFrame#prepareData()
     */
    protected Object prepareData() throws Exception {
		// entityClass and keyColumns are base class fields. This frame uses DepositAccount as the
		// entity and DA_ID as its single key column.
		entityClass = DepositAccount.class;

		keyColumns = new String[] { "DA_ID"};

    	// The index order here must match the loadFromRecordSet calls in prepared().
    	RecordSet[] lookups = new RecordSet[4];
		// prepared casts the returned object back to RecordSet[] and reads these four slots, so
		// each slot keeps the meaning given here.
		lookups[0] = SysCodeHelper.getRecordSet("DA_STATUS");
		lookups[1] = SysCodeHelper.getRecordSet("DOC_TYPE");
		// Only hierarchies in the deposit business scope are listed. The null first argument is
		// passed as it stands.
		lookups[2] = CustomerServiceScopeHelper.getRecordSet(
			null,CustomerServiceScopeHelper.BUSINESS_DEPOSIT
		);
		lookups[3] = SysCodeHelper.getRecordSet("DA_TYPE");
		// BoolStr turns the parameter text into the boolean later handed to CustomerValidateDialog
		// by the bind action.
		vipNonCardValidation = BoolStr.getBoolean(
				SysParameterHelper.getValue("VIP_NON_CARD_VALIDATION"));

		// Trimmed so that spaces around the parameter value do not stop the locate below from
		// matching.
		defaultUnitHierId =
			SysParameterHelper.getValue("DEFAULT_UNIT_HIERARCHY_ID").trim();
		// A configured hierarchy that is not in the deposit service scope list is ignored, and new
		// rows then fall back to the first hierarchy in the list.
		if(lookups[2].locate(0, "UNIT_HIER_ID", defaultUnitHierId, 0) < 0) {
			defaultUnitHierId = null;
		}

		// A remote stub for the CashRegister service over the current session. Every server stub
		// in this class is made the same way.
		CashRegister register = new RMIProxy(
				Consumer.getDefaultConsumer().getSession()).newStub(CashRegister.class);
		// Out-parameters for the register lookup: vhResult receives the record set, and vhOK is
		// not read afterwards.
		VariantHolder vhOK = new VariantHolder();
		VariantHolder vhResult = new VariantHolder();
		vhResult.value = new TransientRecordSet();
		// Finds the register for this machine and owner. When it is found, the shop is loaded and
		// used as the default service unit. Otherwise shopRecord stays null and new rows get no
		// service unit.
		if(register.get(
				new Object[]{(String)Consumer.getDefaultConsumer().getEnv("MACHINE_ID"),
				(BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID")}, vhResult, vhOK)) {
			// The SHOP_ID of the first register record links this machine's register to its shop.
			BigDecimal shopId = ((RecordSet)vhResult.value).getRecord(0).getField("SHOP_ID").getNumber();
			Shop shop = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(Shop.class);
			// Shop.get fills an array of record sets. Only element 0, the shop header, is set up
			// and read here.
			vhResult.value = new RecordSet[7];
			((RecordSet[])vhResult.value)[0] = new TransientRecordSet();
			if(shop.get(shopId,vhResult, vhOK)){
				// Row 0 of the header set is the shop. Its SHOP_ID, SHOP_NUM and SHOP_NAME are
				// copied into each new row by the inserted listener.
				shopRecord = ((RecordSet[])vhResult.value)[0].getRecord(0);
			}
		}

		// Only stored here. prepared splits it into criticalFieldMap after the lookups are loaded.
		criticalFields = SysParameterHelper.getValue("DEPOSIT_ACCOUNT_CRITICAL_FIELDS");
		customerScope = SysParameterHelper.getValue("DEPOSIT_ACCOUNT_CUSTOMER_SCOPE");

		// The slot order (status, document types, hierarchies, account types) is what prepared
		// relies on.
		return lookups;
    }
    /* (non-Javadoc)
	 * @see com.jalratro.workbench.framebase.MasterDetailFrame#prepared(java.lang.Object)
	 */
	protected void prepared(Object data) {
		// Each call fills one lookup dataset from its record set. The pick lists on the master and
		// coupon columns read these datasets to show descriptions.
		DataSetHelper.loadFromRecordSet(daStatusDataSet,((RecordSet[])data)[0]);
		DataSetHelper.loadFromRecordSet(docTypeDataSet,((RecordSet[])data)[1]);
		DataSetHelper.loadFromRecordSet(unitHierDataSet,((RecordSet[])data)[2]);
		DataSetHelper.loadFromRecordSet(daTypeDataSet,((RecordSet[])data)[3]);

    	// The filter and search combos get the same hierarchy list. Each builds its own model, but
    	// both use the same Vector of entries.
    	Vector<CodeValue> codes = new Vector<CodeValue>();

    	// One CodeValue per hierarchy, holding the id as code and the name as value. For example a
    	// record with id H1 and name North gives CodeValue("H1", "North").
    	for(int i = 0; i < ((RecordSet[])data)[2].recordCount(); i++) {
    		String code = ((RecordSet[])data)[2].getRecord(i).getField("UNIT_HIER_ID").getString();
    		String value = ((RecordSet[])data)[2].getRecord(i).getField("UNIT_HIER_NAME").getString();
    		codes.add(new CodeValue(code,value));
    	}

    	// Each combo gets its own DefaultComboBoxModel, so their selections are independent. A
    	// non-empty model starts on its first entry, so getSelectedItem is null only when the list
    	// is empty.
    	filterUnitHierCombo.setModel(new DefaultComboBoxModel<CodeValue>(codes));
    	searchUnitHierCombo.setModel(new DefaultComboBoxModel<CodeValue>(codes));

    	// The search field uses the same character case and maximum length as the CUST_NUM column,
    	// so typed values follow that column's format even though the field is labeled as a card
    	// number.
    	searchCardNumField.setDocument(new DBPlainDocument(masterDataSet.getColumn("CUST_NUM").getCharacterCase(),masterDataSet.getColumn("CUST_NUM").getPrecision()));
    	// Receives error text from each privilege check below. It is not read afterwards.
    	VariantHolder vhError = new VariantHolder();
    	// Each ";"-separated entry "A+B=GROUP" locks columns A and B when the user has no GROUP
    	// privilege. For example, "MAX_BAL+MIN_BAL=G1" locks both balance limits for users without
    	// G1.
    	if(criticalFields != null && criticalFields.length() > 0) {
        	// For example "REMARKS=G2;DA_TYPE+EXPD_DATE=G3" splits into two entries, and each
        	// entry is checked against its own group.
        	String[] masterFieldsArray =  criticalFields.split(";");
        	for (String masterFields: masterFieldsArray) {
	    		// An entry with no "=" makes temp[1] throw an ArrayIndexOutOfBoundsException.
	    		String[] temp = masterFields.split("=");
	    		// The plus sign is escaped because split takes a regular expression.
	    		// "DA_TYPE+EXPD_DATE" gives the two names DA_TYPE and EXPD_DATE.
	    		String[] columns = temp[0].split("\\+");
	    		String groupCode = temp[1];
	    		// The group is checked against GLOBAL_ID with a null first argument. Only a failed
	    		// check records the entry's columns.
	    		if(SysUserPaHelper.validate(null, groupCode, Global.GLOBAL_ID, vhError) == false) {
	            	for(String column: columns) {
	                    // A column listed under several failing groups is stored once, since the
	                    // column name is the map key.
	                    criticalFieldMap.put(column,false);
	    			}
	    		}
	    	}
    	}
	}

    /* (non-Javadoc)
	 * @see com.jalratro.workbench.framebase.MasterDetailFrame#beforeRefresh()
	 */
	protected boolean beforeRefresh() {
        // The previous tree is copied before the root is replaced, because setRoot removes the old
        // conditions from filterTree.
        ConditionTree oldTree = filterTree.isEmpty() ? null :
	        filterTree.derive(filterTree.getRoot());

        // A new AND root means the hierarchy condition and the conditions carried over from the
        // old tree must all match.
        filterTree.setRoot(new ConditionJointNode("AND"));
        // With an empty combo no hierarchy condition is added, and only the conditions from the
        // old tree remain.
        if(filterUnitHierCombo.getSelectedItem() != null) {
    		String filterUnitHierId = (String)((CodeValue)
    			filterUnitHierCombo.getSelectedItem()).code;
        	ConditionLeafNode leafNode;
            // An entry with an empty code means "no hierarchy", so it matches rows where
            // UNIT_HIER_ID is null ("ISN").
            if(filterUnitHierId == null || filterUnitHierId.length() == 0) {
            	// The leaf nodes take the same second argument as the customer lookup filter.
            	// "ISN" needs no value, while "=" takes the id set just below.
            	leafNode = new ConditionLeafNode("UNIT_HIER_ID",
            		22, "ISN");
            } else {
            	leafNode = new ConditionLeafNode("UNIT_HIER_ID",
            		22, "=");
            	leafNode.setString(filterUnitHierId);
            }
            // The hierarchy condition goes first, so it is always ANDed in front of the user's own
            // conditions.
            filterTree.addChildFirst(filterTree.getRoot(), leafNode);
    	}

		// oldTree is null when filterTree was empty, and then the tree holds only the hierarchy
		// condition.
		if (oldTree != null)
			filterTree.addChildLast(
				filterTree.getRoot(),
				oldTree,
				oldTree.getRoot());
		// Called after the nodes are combined, to tidy up the tree.
		filterTree.shear();

        // Always returns true.
        return true;
	}
    /* (non-Javadoc)
     * @see com.jalratro.workbench.framebase.MasterDetailFrame#prepareConditions()
     */
    protected void prepareConditions() {
        // Attaches one picker to the CUST_NUM, OPR_CODE and CARD_NUM condition items. The picker
        // branches on the item name.
        ConditionItemsHelper.bindPicker(conditionItems,
                new String[] { "CUST_NUM", "OPR_CODE", "CARD_NUM"},
                new ConditionValuePickable() {
            public boolean pick(ConditionItem item, VariantHolder<Object> vhValue) {
            	// value stays null when the user cancels the dialog, and also for any item name
            	// other than the three handled below.
            	Object value = null;
            	RecordSet selected;

            	// The customer picker gets no filter tree here, so every customer can be picked,
            	// unlike the form's own customer lookup, which limits by hierarchy unless the
            	// scope is F.
            	if(item.name.equals("CUST_NUM")) {

                    if ((selected =
            			CustomerSelectDialog.select(
            				DepositAccountFrame.this,
            				null,
            				false,
            				false)) != null) {
						// A multi-row pick becomes a String[] of customer numbers. For example
						// three picked customers give a three-element array, while one row gives a
						// plain String.
						if(selected.recordCount() > 1) {
                			String[] list = new String[selected.recordCount()];
                			for(int i = 0; i < selected.recordCount(); i++) {
                				list[i] = selected.getRecord(i).getField("CUST_NUM").getString();
                			}
                			value = list;
            			} else {
            				value = selected.getRecord(0).getField("CUST_NUM").getString();
            			}
                    }

                } else if(item.name.equals("CARD_NUM")) {

                    // The card picker gets true as its third argument where the customer picker
                    // gets false. The picked CARD_NUM values are collected the same way, as an
                    // array or a single string.
                    if ((selected =
                    	CardSelectDialog.select(
                    		DepositAccountFrame.this,
                    		null,
                    		true,
                    		false)) != null) {

                		if(selected.recordCount() > 1) {
                			String[] list = new String[selected.recordCount()];
                			for(int i = 0; i < selected.recordCount(); i++) {
                				list[i] = selected.getRecord(i).getField("CARD_NUM").getString();
                			}
                			value = list;
            			} else {
            				value = selected.getRecord(0).getField("CARD_NUM").getString();
            			}
            		}

                } else if(item.name.equals("OPR_CODE")) {

			    	// "US" is the personnel type passed to the selector. The picked PRSNL_CODE
			    	// fills the OPR_CODE condition.
			    	if ((selected = SysPersonnelSelectDialog.select(
			    			DepositAccountFrame.this,
			    			"US",
			    			null,
			    			true,
			    			true)) != null) {

						if(selected.recordCount() > 1) {
				    		String[] list = new String[selected.recordCount()];
				    		for(int i = 0; i < selected.recordCount(); i++) {
				    			list[i] = selected.getRecord(i).getField("PRSNL_CODE").getString();
				    		}
				    		value = list;
						} else {
							value = selected.getRecord(0).getField("PRSNL_CODE").getString();
						}
					}
                }

                // A cancelled dialog leaves vhValue as it was and returns false.
                if(value != null) {
                	vhValue.value = value;
                }

                if(value != null) {
                	return true;
                } else {
                	return false;
                }
            }
        }
        );
    }

	/*
	 * (non-Javadoc)
	 *
	 * @see com.jalratro.workbench.framebase.MasterDetailFrame#checkPrivileges()
	 */
	protected void checkPrivileges() throws Exception {
		// Each check sets one of the can* flags. vhOK is reused and its value is never read.
		VariantHolder vhOK = new VariantHolder();

		// canView, canInsert, canModify and canDelete are base class flags. Each comes from its
		// own DEPOSIT_ACCOUNT privilege, checked against UNKNOWN_ID.
		canView = SysUserPaHelper.validate(
			null, "DEPOSIT_ACCOUNT_VIEW", Global.UNKNOWN_ID, vhOK);

		canInsert = SysUserPaHelper.validate(
			null, "DEPOSIT_ACCOUNT_ADD", Global.UNKNOWN_ID, vhOK);

		canModify = SysUserPaHelper.validate(
			null, "DEPOSIT_ACCOUNT_MODIFY", Global.UNKNOWN_ID, vhOK);

		canDelete = SysUserPaHelper.validate(
			null, "DEPOSIT_ACCOUNT_DELETE", Global.UNKNOWN_ID, vhOK);

		// The bind and unbind rights are kept here. showStatus combines them with the row's
		// customer state to enable the two actions.
		canBind = SysUserPaHelper.validate(
			    null, "DEPOSIT_ACCOUNT_BIND", Global.UNKNOWN_ID, vhOK);

		canUnbind = SysUserPaHelper.validate(
			    null, "DEPOSIT_ACCOUNT_UNBIND", Global.UNKNOWN_ID, vhOK);

	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.jalratro.workbench.framebase.MasterDetailFrame#showStatus()
	 */
	protected void showStatus() {
		// The base class sets the general state first. The checks below override part of that
		// state, so they must run after it.
		super.showStatus();
		// Changing the customer or hierarchy of an account that is already saved must go through
		// bind and unbind, so these controls are disabled. They are not re-enabled here, so they
		// stay disabled until the base class enables them again.
		if(masterDataSet.isEditingNewRow() != true) {
			custNumField.setEditable(false);
			custNumButton.setEnabled(false);
			unitHierCombo.setEnabled(false);
		}

		// Binding works on a saved row that is not being edited, so both actions are off while
		// editing or when there is no row.
		if(masterDataSet.isEmpty() || masterDataSet.isEditing()) {
			bindAction.setEnabled(false);
			unbindAction.setEnabled(false);
		} else {
			// A customer id or owner id that is null or equal to GLOBAL_ID counts as "no
			// customer". Only then is Bind offered; otherwise only Unbind.
			if((masterDataSet.isNull("CUST_ID") || masterDataSet.getBigDecimal("CUST_ID").equals(Global.GLOBAL_ID)) &&
			   (masterDataSet.isNull("CUST_OWNER_ID") || masterDataSet.getBigDecimal("CUST_OWNER_ID").equals(Global.GLOBAL_ID))) {
				// For example a null CUST_ID with CUST_OWNER_ID equal to GLOBAL_ID still counts as
				// unbound, so Bind follows canBind and Unbind is off.
				bindAction.setEnabled(canBind);
				unbindAction.setEnabled(false);
			} else {
				bindAction.setEnabled(false);
				unbindAction.setEnabled(canUnbind);
			}
		}

		// criticalFieldMap is filled once in prepared, so the same columns are disabled again on
		// every status update.
		if(criticalFieldMap.size() > 0 ) {
	    	for(String column : criticalFieldMap.keySet()) {
	    		// A column whose _DESC partner is a lookup column (calc type 3) is edited through
	    		// the _DESC combo, so that combo is the control that gets disabled.
	    		if(masterDataSet
	    			.hasColumn(column + "_DESC") != null &&
	    			masterDataSet.getColumn(column + "_DESC")
	    				.getCalcType() == 3) {
	    			// For example an entry DA_TYPE becomes DA_TYPE_DESC when that column's calc
	    			// type is 3, so daTypeCombo is the control disabled.
	    			column = column.concat("_DESC");
	    		}
	    		// Compares with equalsIgnoreCase, so the names in the parameter may use any case.
	    		for(Object obj : masterComponents.keySet()) {
	    			// Only keys that are ColumnAware carry a column name that can be compared.
	    			if(obj instanceof ColumnAware) {
	    				if(((ColumnAware)obj).getColumnName() != null &&
	    					((ColumnAware)obj).getColumnName().equalsIgnoreCase(column)) {
	    					// The same key is cast to DataSetAware, so every ColumnAware key
	    					// reached here must also implement DataSetAware.
	    					DataSetHelper.enableDataAwareComponent(
	    						(DataSetAware)obj, false);
	    				}
	    			}
	    		}
	    	}
    	}
	}
	/* (non-Javadoc)
	 * @see com.jalratro.workbench.framebase.MasterDetailFrame#buildSearchKey()
	 */
	protected Object buildSearchKey() throws Exception {
		// The trimmed text is written back, so the message in validateSearch shows exactly the key
		// that was used. For example " 123 " becomes "123".
		searchCardNumField.setText(searchCardNumField.getText().trim());
        return searchCardNumField.getText();
	}
	/* (non-Javadoc)
	 * @see com.jalratro.workbench.framebase.MasterDetailFrame#validateSearch(java.lang.Object)
	 */
	protected void validateSearch(Object result) throws Exception {
		// Only the first record of the result is checked, so the result must hold at least one
		// record.
		Record tempRecord = ((RecordSet)result).getRecord(0);
		// When no hierarchy is selected, every result is rejected.
		boolean pass = searchUnitHierCombo.getSelectedItem() != null;

		if(pass) {
			String searchUnitHierId = (String)((CodeValue)searchUnitHierCombo.getSelectedItem()).code;
			// The empty code is the "no hierarchy" entry: the account must have no hierarchy and
			// belong to the user's owner. compareTo is used, so ids such as 5 and 5.0 still match.
			if(searchUnitHierId.length() == 0) {
				pass =
				tempRecord.getField("OWNER_ID").getNumber()
				.compareTo((BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID")) == 0 &&
				tempRecord.getField("UNIT_HIER_ID").getString().length() == 0;
			} else {
				// For example with H1 selected, an account in H1 passes and an account in H2 is
				// rejected.
				pass = tempRecord.getField("UNIT_HIER_ID").getString().equals(searchUnitHierId);
			}
		}

    	if(pass == false) {
    		// The message takes the trimmed search text as its placeholder.
    		throw new Exception(MessageFormat.format(resources.getString("MSG_DEPOSIT_ACCOUNT_DOES_NOT_BELONG_TO_CURRENT_RANGE"),
    									searchCardNumField.getText()));
    	}
	}
	/* (non-Javadoc)
	 * @see com.jalratro.workbench.framebase.MasterDetailFrame#validateMaster(com.borland.dx.dataset.ReadWriteRow, com.borland.dx.dataset.ReadRow)
	 */
	protected void validateMaster(ReadWriteRow row, ReadRow readRow) throws Exception {
        // OWNER_ID is set by the hierarchy change listener, so the error is reported on the
        // hierarchy combo.
        if (row.isNull("OWNER_ID")) {
        	unitHierCombo.requestFocusInWindow();
            throw new ColumnRequiredException(
               row.getColumn("UNIT_HIER_NAME"),unitHierCombo);
        }

        // Each check focuses its control before throwing, so only the first failing column is
        // reported, in the order hierarchy, minimum balance, status.
        if (row.isNull("MIN_BAL")) {
        	minBalField.requestFocusInWindow();
            throw new ColumnRequiredException(
               row.getColumn("MIN_BAL"),minBalField);
        }
        // Reads masterDataSet, not row. The value 0 is inserted into the "must be no less than"
        // message.
        if (masterDataSet.getBigDecimal("MIN_BAL").compareTo(new BigDecimal(0)) < 0)
        {
            // For example -10 is rejected, while 0 and any positive amount pass.
            minBalField.requestFocusInWindow();
            throw new Exception(
            		MessageFormat.format(DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
        		    		DataModel.getDefault().getCaption("DA.MIN_BAL"),0));
        }
		
		// DA_STATUS is set to "A" when a row is inserted, so this check fails only when the status
		// has been cleared.
		if (row.isNull("DA_STATUS")) {
			daStatusCombo.requestFocusInWindow();
		    throw new ColumnRequiredException(
               row.getColumn("DA_STATUS"),daStatusCombo);
		}
	}

    /**
     * Defines the columns of the master and coupon datasets, in the order the layout expects, then
     * builds the toolbar, form, filter, search and coupon panels.
     */
    private void initComponents() throws
            DataSetException, TooManyListenersException {
        // The lookup datasets are created before the columns whose pick lists point at them. They
        // stay empty until prepared loads them.
        this.daStatusDataSet = new StorageDataSet();
        this.unitHierDataSet = new StorageDataSet();
        this.daTypeDataSet = new StorageDataSet();
        // The navigation listener reloads the coupon list each time the master cursor moves.
        this.masterDataSet.addNavigationListener(new MasterDataSetNavigationListener());
        // No column names are set on these columns. The names used elsewhere, such as DA_ID and
        // CUST_NUM, are the part after the dot in each model string.
        Column col1 = new Column();
        col1.setVisible(0);
        col1.setModel("DA.DA_ID");
        Column col2 = new Column();
        col2.setVisible(0);
        col2.setModel("DA.OWNER_ID");
        Column col3 = new Column();
        col3.setVisible(0);
        col3.setModel("CUST.UNIT_HIER_ID");
        // Changing the hierarchy resets OWNER_ID and clears the chosen customer (see
        // MasterDataSetUnitHierColumnChangeListener).
        col3.addColumnChangeListener(new MasterDataSetUnitHierColumnChangeListener());
        Column col4 = new Column();
        // The hierarchy name shown in the combo is looked up from UNIT_HIER_ID in unitHierDataSet,
        // and picking a name writes the id back.
        col4.setPickList(new PickListDescriptor(unitHierDataSet,
                                                new String[] {"UNIT_HIER_ID"},
                                                new String[] {"UNIT_HIER_NAME"},
                                                new String[] {"UNIT_HIER_ID"},
                                                "UNIT_HIER_NAME", true));
        col4.setModel("SYS_UNIT_HIER.UNIT_HIER_NAME");
        Column col5 = new Column();
        col5.setVisible(0);
        // CUST_ID and CUST_OWNER_ID together mark whether the account is bound. showStatus reads
        // them, and the bind hooks and customer listeners write them.
        col5.setModel("DA.CUST_ID");
        Column col6 = new Column();
        col6.setVisible(0);
        col6.setModel("DA.CUST_OWNER_ID");
        Column col7 = new Column();
        // CUST_NUM has both a lookup dialog (custom edit) and validation when typed (change
        // listener). The dialog leaves its choice in custRecord for the validator to use.
        col7.addColumnCustomEditListener(new MasterDataSetCustNumColumnCustomEditListener());
        col7.addColumnChangeListener(new MasterDataSetCustNumColumnChangeListener());
        col7.setModel("CUST.CUST_NUM");
        Column col8 = new Column();
        // CUST_NAME is filled by the CUST_NUM change listener and shown in a read-only field.
        col8.setModel("CUST.CUST_NAME");
        Column col9 = new Column();
        col9.setModel("DA.DA_SN");
        Column col10 = new Column();
        col10.setModel("CARD.CARD_NUM");
        Column col11 = new Column();
        col11.setVisible(0);
        col11.setModel("DA.DA_TYPE");

        Column col11_1 = new Column();
        // Same pick list pattern as the hierarchy: the description column is shown and chosen, and
        // the picked CODE is written back to DA_TYPE.
        col11_1.setPickList(new PickListDescriptor(daTypeDataSet,
                                             new String[] {"CODE"},
                                                   new String[] {"DESCRIPTION"},
                                           new String[] {"DA_TYPE"},
                                           "DESCRIPTION", true));
        col11_1.setModel("SYS_CODE_DESC.DA_TYPE_DESC");

        Column col12 = new Column();
        col12.setModel("DA.OPEN_DATE");
        Column col13 = new Column();
        col13.setModel("DA.EXPD_DATE");
        Column col14 = new Column();
        col14.setModel("DA.INIT_BAL");
        Column col15 = new Column();
        col15.setModel("DA.BALANCE");
        Column col16 = new Column();
        col16.setModel("DA.EGC_BAL");
        Column col17 = new Column();
        col17.setModel("DA.MAX_BAL");
        Column col18 = new Column();
        col18.setModel("DA.MIN_BAL");
        Column col19 = new Column();
        col19.setModel("DA.MAX_DEP_CNT");
        Column col20 = new Column();
        col20.setModel("DA.MAX_PAY_CNT");
        Column col21 = new Column();
        col21.setModel("DA.DEP_CNT");
        Column col22 = new Column();
        col22.setModel("DA.PAY_CNT");
        Column col22_1 = new Column();
        col22_1.setModel("DA.TH_VAL");
        Column col22_2 = new Column();
        col22_2.setModel("DA.TH_RATE");
        Column col23 = new Column();
        col23.setModel("DA.LAST_TX_DATE");
        Column col24 = new Column();
        col24.setVisible(0);
        col24.setModel("CUST.REG_UNIT_ID");
        Column col25 = new Column();
        col25.setModel("REG_UNIT.REG_UNIT_CODE");
        Column col26 = new Column();
        col26.setModel("REG_UNIT.REG_UNIT_NAME");
        Column col27 = new Column();
        col27.setVisible(0);
        col27.setModel("CUST.BOOKER_ID");
        Column col28 = new Column();
        // Booker code: typed values are checked by the change listener, and the custom edit
        // listener offers a personnel dialog. applyingDefaults lets the insert defaults skip the
        // check.
        col28.addColumnChangeListener(new MasterDataSetBookerCodeColumnChangeListener());
        col28.addColumnCustomEditListener(new MasterDataSetBookerCodeColumnCustomEditListener());
        col28.setModel("BOOKER.BOOKER_CODE");
        Column col29 = new Column();
        col29.setModel("BOOKER.BOOKER_NAME");
        Column col30 = new Column();
        col30.setVisible(0);
        col30.setModel("CUST.SV_UNIT_ID");
        Column col31 = new Column();
        // The service unit code uses the same pair of listeners, looking the code up as a unit of
        // type SH.
        col31.addColumnChangeListener(new MasterDataSetSvUnitCodeColumnChangeListener());
        col31.addColumnCustomEditListener(new MasterDataSetSvUnitCodeColumnCustomEditListener());
        col31.setModel("SV_UNIT.SV_UNIT_CODE");
        Column col32 = new Column();
        col32.setModel("SV_UNIT.SV_UNIT_NAME");
        Column col33 = new Column();
        col33.setVisible(0);
        col33.setModel("CUST.WAITER_ID");
        Column col34 = new Column();
        // Only the waiter code sets customEditable explicitly. The other code columns rely on
        // their custom edit listeners.
        col34.setCustomEditable(true);
        // The waiter code uses the same listener pair. Its dialog depends on whether SV_UNIT_ID is
        // set on the row.
        col34.addColumnChangeListener(new MasterDataSetWaiterCodeColumnChangeListener());
        col34.addColumnCustomEditListener(new MasterDataSetWaiterCodeCustomEditListener());
        col34.setModel("WAITER.WAITER_CODE");
        Column col35 = new Column();
        col35.setModel("WAITER.WAITER_NAME");
        Column col36 = new Column();
        col36.setVisible(0);
        col36.setModel("DA.DA_STATUS");
        Column col37 = new Column();
        // The status pick list maps CODE to DA_STATUS, so choosing a description in the combo on
        // DA_STATUS_DESC sets DA_STATUS.
        col37.setPickList(new PickListDescriptor(daStatusDataSet,
                                                 new String[] {"CODE"},
                                                 new String[] {"DESCRIPTION"},
                                                 new String[] {"DA_STATUS"},
                                                 "DESCRIPTION", true));
        col37.setModel("SYS_CODE_DESC.DA_STATUS_DESC");
        Column col38 = new Column();
        col38.setVisible(0);
        col38.setModel("DA.OPR_ID");
        Column col39 = new Column();
        // OPR_CODE, OPR_NAME and UPD_TIME feed the read-only labels in the form footer.
        col39.setModel("OPR.OPR_CODE");
        Column col40 = new Column();
        col40.setModel("OPR.OPR_NAME");
        Column col41 = new Column();
        col41.setModel("DA.UPD_TIME");
        Column col42 = new Column();
        col42.setModel("DA.REMARKS");

        // masterDataSet is given its columns before it is opened. The combos, fields and pick
        // lists below refer to these columns by name.
        this.masterDataSet.setColumns(new Column[] {col1, col2, col3, col4, col5, col6,
                                      col7, col8, col9, col10, col11, col11_1, col12,
                                      col13, col14, col15, col16, col17, col18, col19,
                                      col20, col21, col22, col22_1, col22_2, col23, col24, col25, col26, col27, col28, col29,
                                      col30, col31, col32, col33, col34, col35, col36, col37, col38, col39, col40, col41, col42});
        // Opened once all master columns are set. Every control created below binds to it by
        // column name.
        this.masterDataSet.open();

        // Created here, and only given rows in prepared from the DOC_TYPE code list.
        this.docTypeDataSet = new StorageDataSet();

        this.egcDataSet = new StorageDataSet();

        // The row filter shows either every coupon or only the usable ones, depending on the radio
        // buttons.
        this.egcDataSet.addRowFilterListener(new EgcDataSetRowFilterListener());

        // The col variables are reused for the coupon dataset's columns. These Column objects are
        // new and do not affect the master dataset.
        col1 = new Column();
        col1.setVisible(0);
        // EGC.DA_ID ties each coupon to its account. It is loaded with the rest of the coupon row.
        col1.setModel("EGC.DA_ID");
        col2 = new Column();
        col2.setEditable(false);
        col2.setModel("EGC.EGC_SN");
        col3 = new Column();
        col3.setEditable(false);
        col3.setModel("EGC.OPEN_DATE");
        col4 = new Column();
        col4.setEditable(false);
        col4.setModel("EGC.EXPD_DATE");
        col5 = new Column();
        col5.setEditable(false);
        col5.setModel("EGC.PAR_VAL");
        col17 = new Column();
        col17.setVisible(0);
        // USABLE is the column the row filter reads for each coupon.
        col17.setModel("EGC.USABLE");
        col18 = new Column();
        col18.setVisible(0);
        col18.setModel("EGC.PS_DOC_TYPE");
        col19 = new Column();
        // PS_DOC_TYPE and CS_DOC_TYPE both map through docTypeDataSet, so the grid shows a
        // description for each document type code.
        col19.setPickList(new PickListDescriptor(docTypeDataSet,
                                                 new String[] {"CODE"},
                                                 new String[] {"DESCRIPTION"},
                                                 new String[] {"PS_DOC_TYPE"},
                                                 "DESCRIPTION", true));
        col19.setEditable(false);
        col19.setModel("SYS_CODE_DESC.PS_DOC_TYPE_DESC");
        col20 = new Column();
        col20.setVisible(0);
        col20.setModel("EGC.PS_DOC_UNIT_ID");
        col21 = new Column();
        col21.setEditable(false);
        col21.setModel("EGC.PS_DOC_NUM");
        col22 = new Column();
        col22.setVisible(0);
        col22.setModel("EGC.CS_DOC_TYPE");
        col23 = new Column();
        col23.setPickList(new PickListDescriptor(docTypeDataSet,
                                                 new String[] {"CODE"},
                                                 new String[] {"DESCRIPTION"},
                                                 new String[] {"CS_DOC_TYPE"},
                                                 "DESCRIPTION", true));
        col23.setEditable(false);
        col23.setModel("SYS_CODE_DESC.CS_DOC_TYPE_DESC");
        col24 = new Column();
        col24.setVisible(0);
        col24.setModel("EGC.CS_DOC_UNIT_ID");
        col25 = new Column();
        col25.setEditable(false);
        col25.setModel("EGC.CS_DOC_NUM");

        // The coupon grid is read-only: every visible column has editable set to false.
        this.egcDataSet.setColumns(new Column[] {col1, col2, col3, col4, col5, col17,
                                   col18, col19, col20, col21, col22, col23, col24, col25});

        // Opened empty. The navigation listener fills it once a saved account is current.
        this.egcDataSet.open();

        // Two separators set the bind and unbind buttons apart from the base toolbar buttons.
        this.mainToolBar.addSeparator();
        this.mainToolBar.addSeparator();

        this.bindButton = new JButton();
        this.bindButton.setAction(this.bindAction);
        // setAction copies the action name into the button text, so the text is cleared afterwards
        // and only the icon shows. The tooltip still comes from SHORT_DESCRIPTION.
        this.bindButton.setText("");

        this.mainToolBar.add(this.bindButton);

        this.unbindButton = new JButton();
        this.unbindButton.setAction(this.unbindAction);
        this.unbindButton.setText("");

        this.mainToolBar.add(this.unbindButton);

        // A resize weight of 1.0 gives all extra height to the top part, and a zero-size divider
        // hides the split with the empty bottom panel.
        this.formPane.setResizeWeight(1.0);
        this.formPane.setDividerSize(0);

        // Extra width goes to the left part of contentPane, so the coupon panel on the right keeps
        // its preferred size.
        this.contentPane.setResizeWeight(1.0);

        // Base title. register replaces it with the registration caption.
        this.setTitle(DataModel.getDefault().getCaption("DA"));
        // The sizes are in row heights, so they follow the font size: 10x15 rows for the list and
        // 20x15 for the detail.
        this.listTablePane.setPreferredSize(new Dimension (this.listTable.getRowHeight() * 10, this.listTable.getRowHeight() * 15));
        this.detailTablePane.setPreferredSize(new Dimension(this.detailTable.getRowHeight() * 20, this.detailTable.getRowHeight() * 15));

        // Columns are a 5-pixel gap, the label, the combo and another 5-pixel gap, and the combo's
        // column takes all extra width.
        GridBagLayout filterModePanelLayout = new GridBagLayout();
        filterModePanelLayout.rowHeights = new int[] {0, 5};
        filterModePanelLayout.columnWidths = new int[] {5, 0, 0, 5};
        filterModePanelLayout.rowWeights = new double[] {0.0, 1.0};
        filterModePanelLayout.columnWeights = new double[] {0.0, 0.0, 1.0, 0.0};
        this.filterModePanel.setLayout(filterModePanelLayout);

        this.filterUnitHierLabel = new JLabel();
        this.filterModePanel.add(this.filterUnitHierLabel,
                                 new GridBagConstraints (1, 0, 1, 1, 0.0, 0.0,
                                                         GridBagConstraints.WEST,
                                                         GridBagConstraints.NONE,
                                                         new Insets (0, 0, 0,
                                 0), 0, 0));
        this.filterUnitHierLabel.setText(DataModel.getDefault().
                                    getLabel("SYS_UNIT_HIER"));

        this.filterUnitHierCombo = new JComboBox();
        this.filterModePanel.add(this.filterUnitHierCombo,
                                 new GridBagConstraints (2, 0, 1, 1, 0.0, 0.0,
                                                         GridBagConstraints.NORTHWEST,
                                                         GridBagConstraints.NONE,
                                                         new Insets (0, 0, 0,
                                 0), 0, 0));
        // A prototype of 12 letters A fixes the combo width instead of measuring the hierarchy
        // names.
        this.filterUnitHierCombo.setPrototypeDisplayValue(StringUtilities.
                stringOfChar('A', 12));

        GridBagLayout masterPanelLayout = new GridBagLayout();
        // Rows alternate between 0 (content) and 5 (gap). Each field row in the form uses an even
        // index: 0, 2 and so on up to 30.
        masterPanelLayout.rowHeights = new int[] {0, 5, 0, 5, 0, 5, 0, 5,
                0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0,
                5};
        // Columns 1 and 2 hold the left label and field and columns 4 and 5 the right pair, with
        // 5-pixel gaps at 0, 3 and 6.
        masterPanelLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
        this.masterPanel.setLayout(masterPanelLayout);

        this.unitHierLabel = new JLabel();
        this.unitHierLabel.setText(DataModel.getDefault().
                                   getLabel("SYS_UNIT_HIER"));
        this.masterPanel.add(this.unitHierLabel,
                             new GridBagConstraints (1, 0, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.WEST,
                                                     GridBagConstraints.NONE,
                                                     new Insets (0, 0, 0,
                0), 0, 0));

        // Bound to UNIT_HIER_NAME. A choice goes through the pick list into UNIT_HIER_ID, which
        // fires the hierarchy change listener.
        this.unitHierCombo = new JdbComboBox();
        this.unitHierCombo.setDataSet(masterDataSet);
        this.unitHierCombo.setColumnName("UNIT_HIER_NAME");
        // An empty prototype stops the combo from sizing itself to its longest entry, so the grid
        // weight sets its width.
        this.unitHierCombo.setPrototypeDisplayValue("");
        this.masterPanel.add(this.unitHierCombo,
                             new GridBagConstraints (2, 0, 1, 1, 1.0, 0.0,
                                                     GridBagConstraints.CENTER,
                                                     GridBagConstraints.HORIZONTAL,
                                                     new Insets (0, 0, 0,
                0), 0, 0));

        this.custNumLabel = new JLabel();
        this.custNumLabel.setText(DataModel.getDefault().getLabel("CUST.CUST_NUM"));
        this.masterPanel.add(this.custNumLabel,
                             new GridBagConstraints (1, 2, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.WEST,
                                                     GridBagConstraints.NONE,
                                                     new Insets (0, 0, 0,
                0), 0, 0));

        // The panel keeps the text field and its find button together in one grid cell.
        this.custNumPanel = new JPanel();
        this.custNumPanel.setLayout(new BorderLayout());
        this.masterPanel.add(this.custNumPanel,
                             new GridBagConstraints (2, 2, 1, 1, 1.0, 0.0,
                                                     GridBagConstraints.CENTER,
                                                     GridBagConstraints.HORIZONTAL,
                                                     new Insets (0, 0, 0,
                0), 0, 0));

        this.custNumField = new JdbTextField();
        this.custNumField.setColumnName("CUST_NUM");
        this.custNumField.setDataSet(masterDataSet);
        this.custNumField.setColumns(10);
        this.custNumPanel.add(this.custNumField);

        // Bound to CUST_NUM like the field. showStatus disables it together with the field on rows
        // that are already saved.
        this.custNumButton = new JdbButton();
        this.custNumButton.setColumnName("CUST_NUM");
        this.custNumButton.setDataSet(masterDataSet);
        this.custNumButton.setMargin(new Insets (0, 0, 0, 0));
        this.custNumButton.setIcon(new ImageIcon(this.getClass().
                getClassLoader().getResource(
                        "com/jalratro/workbench/resources/buttons/find.png")));
        // "After" is the BorderLayout constraint for the line end, so the button sits to the right
        // of the field in a left-to-right layout.
        this.custNumPanel.add(this.custNumButton, "After");

        this.custNameLabel = new JLabel();
        this.custNameLabel.setText(DataModel.getDefault().getLabel("CUST.CUST_NAME"));
        this.masterPanel.add(this.custNameLabel,
                             new GridBagConstraints (4, 2, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.WEST,
                                                     GridBagConstraints.NONE,
                                                     new Insets (0, 0, 0,
                0), 0, 0));

        // Read-only, because the name is only filled by the customer lookup.
        this.custNameField = new JdbTextField();
        this.custNameField.setColumns(15);
        this.custNameField.setEditable(false);
        this.custNameField.setColumnName("CUST_NAME");
        this.custNameField.setDataSet(masterDataSet);
        this.masterPanel.add(this.custNameField,
                             new GridBagConstraints (5, 2, 1, 1, 1.0, 0.0,
                                                     GridBagConstraints.CENTER,
                                                     GridBagConstraints.HORIZONTAL,
                                                     new Insets (0, 0, 0,
                0), 0, 0));

        this.daSnLabel = new JLabel();
        this.daSnLabel.setText(DataModel.getDefault().getLabel("DA.DA_SN"));
        this.masterPanel.add(this.daSnLabel,
                             new GridBagConstraints (1, 4, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.WEST,
                                                     GridBagConstraints.NONE,
                                                     new Insets (0, 0, 0,
                0), 0, 0));

        // Read-only. The bind and unbind hooks copy DA_SN from the server into this column.
        this.daSnField = new JdbTextField();
        this.daSnField.setEditable(false);
        this.daSnField.setColumnName("DA_SN");
        this.daSnField.setDataSet(masterDataSet);
        this.masterPanel.add(this.daSnField,
                             new GridBagConstraints (2, 4, 1, 1, 1.0, 0.0,
                                                     GridBagConstraints.CENTER,
                                                     GridBagConstraints.HORIZONTAL,
                                                     new Insets (0, 0, 0,
                0), 0, 0));

        this.cardNumLabel = new JLabel();
        this.cardNumLabel.setText(DataModel.getDefault().getLabel("CARD.CARD_NUM"));
        this.masterPanel.add(this.cardNumLabel,
                             new GridBagConstraints (4, 4, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.WEST,
                                                     GridBagConstraints.NONE,
                                                     new Insets (0, 0, 0,
                0), 0, 0));

        // The card number is shown read-only in the form.
        this.cardNumField = new JdbTextField();
        this.cardNumField.setDataSet(masterDataSet);
        this.cardNumField.setEditable(false);
        this.cardNumField.setColumnName("CARD_NUM");
        this.masterPanel.add(this.cardNumField,
                             new GridBagConstraints (5, 4, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.CENTER,
                                                     GridBagConstraints.HORIZONTAL,
                                                     new Insets (0, 0, 0,
                0), 0, 0));

        this.openDateLabel = new JLabel();
        this.openDateLabel.setText(DataModel.getDefault().getLabel("DA.OPEN_DATE"));
        this.masterPanel.add(this.openDateLabel,
                             new GridBagConstraints (1, 6, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.WEST,
                                                     GridBagConstraints.NONE,
                                                     new Insets (0, 0, 0,
                0), 0, 0));

        // The open date is read-only, while the expiry date next to it is edited with a date
        // picker.
        this.openDateField = new JdbTextField();
        this.openDateField.setEditable(false);
        this.openDateField.setDataSet(masterDataSet);
        this.openDateField.setColumnName("OPEN_DATE");
        this.masterPanel.add(this.openDateField,
                             new GridBagConstraints (2, 6, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.CENTER,
                                                     GridBagConstraints.HORIZONTAL,
                                                     new Insets (0, 0, 0,
                0), 0, 0));

        this.expdDateLabel = new JLabel();
        this.expdDateLabel.setText(DataModel.getDefault().getLabel("DA.EXPD_DATE"));
        this.masterPanel.add(this.expdDateLabel,
                             new GridBagConstraints (4, 6, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.WEST,
                                                     GridBagConstraints.NONE,
                                                     new Insets (0, 0, 0,
                0), 0, 0));

        this.expdDatePicker = new JdbDatePicker();
        this.expdDatePicker.setDataSet(masterDataSet);
        this.expdDatePicker.setColumnName("EXPD_DATE");
        this.masterPanel.add(this.expdDatePicker,
                             new GridBagConstraints (5, 6, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.CENTER,
                                                     GridBagConstraints.HORIZONTAL,
                                                     new Insets (0, 0, 0,
                0), 0, 0));

        this.initBalLabel = new JLabel();
        this.initBalLabel.setText(DataModel.getDefault().getLabel("DA.INIT_BAL"));
        this.masterPanel.add(this.initBalLabel,
                             new GridBagConstraints (1, 8, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.WEST,
                                                     GridBagConstraints.NONE,
                                                     new Insets (0, 0, 0,
                0), 0, 0));

        // Initial balance, balance and coupon balance are all read-only in the form.
        this.initBalField = new JdbTextField();
        this.initBalField.setEditable(false);
        this.initBalField.setColumnName("INIT_BAL");
        this.initBalField.setDataSet(masterDataSet);
        this.masterPanel.add(this.initBalField,
                             new GridBagConstraints (2, 8, 1, 1, 1.0, 0.0,
                                                     GridBagConstraints.CENTER,
                                                     GridBagConstraints.HORIZONTAL,
                                                     new Insets (0, 0, 0,
                0), 0, 0));

        this.balanceLabel = new JLabel();
        this.balanceLabel.setText(DataModel.getDefault().getLabel("DA.BALANCE"));
        this.masterPanel.add(this.balanceLabel,
                             new GridBagConstraints (4, 8, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.WEST,
                                                     GridBagConstraints.NONE,
                                                     new Insets (0, 0, 0,
                0), 0, 0));

        this.balanceField = new JdbTextField();
        this.balanceField.setEditable(false);
        this.balanceField.setColumnName("BALANCE");
        this.balanceField.setDataSet(masterDataSet);
        this.masterPanel.add(this.balanceField,
                             new GridBagConstraints (5, 8, 1, 1, 1.0, 0.0,
                                                     GridBagConstraints.CENTER,
                                                     GridBagConstraints.HORIZONTAL,
                                                     new Insets (0, 0, 0,
                0), 0, 0));

        this.egcBalLabel = new JLabel();
        this.egcBalLabel.setText(DataModel.getDefault().getLabel("DA.EGC_BAL"));
        this.masterPanel.add(this.egcBalLabel,
                             new GridBagConstraints (1, 10, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.WEST,
                                                     GridBagConstraints.NONE,
                                                     new Insets (0, 0, 0,
                0), 0, 0));

        this.egcBalField = new JdbTextField();
        this.egcBalField.setEditable(false);
        this.egcBalField.setColumnName("EGC_BAL");
        this.egcBalField.setDataSet(masterDataSet);
        this.masterPanel.add(this.egcBalField,
                             new GridBagConstraints (2, 10, 1, 1, 1.0, 0.0,
                                                     GridBagConstraints.CENTER,
                                                     GridBagConstraints.HORIZONTAL,
                                                     new Insets (0, 0, 0,
                0), 0, 0));

        this.daTypeLabel = new JLabel();
        this.daTypeLabel.setText(DataModel.getDefault().getLabel("DA.DA_TYPE"));
        this.masterPanel.add(this.daTypeLabel,
                             new GridBagConstraints (4, 0, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.WEST,
                                                     GridBagConstraints.NONE,
                                                     new Insets (0, 0, 0,
                                                                 0), 0, 0));

        // The type combo sits on row 0 beside the hierarchy. It is bound to DA_TYPE_DESC, so its
        // pick list writes DA_TYPE.
        this.daTypeCombo = new JdbComboBox();
        this.daTypeCombo.setColumnName("DA_TYPE_DESC");
        this.daTypeCombo.setDataSet(masterDataSet);
        this.masterPanel.add(this.daTypeCombo,
                             new GridBagConstraints (5, 0, 1, 1, 1.0, 0.0,
                                                     GridBagConstraints.CENTER,
                                                     GridBagConstraints.HORIZONTAL,
                                                     new Insets (0, 0, 0,
                                                                 0), 0, 0));

        this.maxBalLabel = new JLabel();
        this.maxBalLabel.setText(DataModel.getDefault().getLabel("DA.MAX_BAL"));
        this.masterPanel.add(this.maxBalLabel,
                             new GridBagConstraints (1, 12, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.WEST,
                                                     GridBagConstraints.NONE,
                                                     new Insets (0, 0, 0,
                0), 0, 0));

        // MAX_BAL is editable and validateMaster does not check it, while MIN_BAL next to it must
        // be present and not negative.
        this.maxBalField = new JdbTextField();
        this.maxBalField.setColumnName("MAX_BAL");
        this.maxBalField.setDataSet(masterDataSet);
        this.masterPanel.add(this.maxBalField,
                             new GridBagConstraints (2, 12, 1, 1, 1.0, 0.0,
                                                     GridBagConstraints.CENTER,
                                                     GridBagConstraints.HORIZONTAL,
                                                     new Insets (0, 0, 0,
                0), 0, 0));

        this.minBalLabel = new JLabel();
        this.minBalLabel.setText(DataModel.getDefault().getLabel("DA.MIN_BAL"));
        this.masterPanel.add(this.minBalLabel,
                             new GridBagConstraints (4, 12, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.WEST,
                                                     GridBagConstraints.NONE,
                                                     new Insets (0, 0, 0,
                0), 0, 0));

        this.minBalField = new JdbTextField();
        this.minBalField.setColumnName("MIN_BAL");
        this.minBalField.setDataSet(masterDataSet);
        this.masterPanel.add(this.minBalField,
                             new GridBagConstraints (5, 12, 1, 1, 1.0, 0.0,
                                                     GridBagConstraints.CENTER,
                                                     GridBagConstraints.HORIZONTAL,
                                                     new Insets (0, 0, 0,
                0), 0, 0));

        this.maxDepCntLabel = new JLabel();
        this.maxDepCntLabel.setText(DataModel.getDefault().getLabel("DA.MAX_DEP_CNT"));
        this.masterPanel.add(this.maxDepCntLabel,
                             new GridBagConstraints (1, 14, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.WEST,
                                                     GridBagConstraints.NONE,
                                                     new Insets (0, 0, 0,
                0), 0, 0));

        // The two maximum counts are editable, while the matching counters on the next row are
        // read-only.
        this.maxDepCntField = new JdbTextField();
        this.maxDepCntField.setColumnName("MAX_DEP_CNT");
        this.maxDepCntField.setDataSet(masterDataSet);
        this.masterPanel.add(this.maxDepCntField,
                             new GridBagConstraints (2, 14, 1, 1, 1.0, 0.0,
                                                     GridBagConstraints.CENTER,
                                                     GridBagConstraints.HORIZONTAL,
                                                     new Insets (0, 0, 0,
                0), 0, 0));

        this.maxPayCntLabel = new JLabel();
        this.maxPayCntLabel.setText(DataModel.getDefault().getLabel("DA.MAX_PAY_CNT"));
        this.masterPanel.add(this.maxPayCntLabel,
                             new GridBagConstraints (4, 14, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.WEST,
                                                     GridBagConstraints.NONE,
                                                     new Insets (0, 0, 0,
                0), 0, 0));

        this.maxPayCntField = new JdbTextField();
        this.maxPayCntField.setColumnName("MAX_PAY_CNT");
        this.maxPayCntField.setDataSet(masterDataSet);
        this.masterPanel.add(this.maxPayCntField,
                             new GridBagConstraints (5, 14, 1, 1, 1.0, 0.0,
                                                     GridBagConstraints.CENTER,
                                                     GridBagConstraints.HORIZONTAL,
                                                     new Insets (0, 0, 0,
                0), 0, 0));

        this.depCntLabel = new JLabel();
        this.depCntLabel.setText(DataModel.getDefault().getLabel("DA.DEP_CNT"));
        this.masterPanel.add(this.depCntLabel,
                             new GridBagConstraints (1, 16, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.WEST,
                                                     GridBagConstraints.NONE,
                                                     new Insets (0, 0, 0,
                0), 0, 0));

        this.depCntField = new JdbTextField();
        this.depCntField.setEditable(false);
        this.depCntField.setColumnName("DEP_CNT");
        this.depCntField.setDataSet(masterDataSet);
        this.masterPanel.add(this.depCntField,
                             new GridBagConstraints (2, 16, 1, 1, 1.0, 0.0,
                                                     GridBagConstraints.CENTER,
                                                     GridBagConstraints.HORIZONTAL,
                                                     new Insets (0, 0, 0,
                0), 0, 0));

        this.payCntLabel = new JLabel();
        this.payCntLabel.setText(DataModel.getDefault().getLabel("DA.PAY_CNT"));
        this.masterPanel.add(this.payCntLabel,
                             new GridBagConstraints (4, 16, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.WEST,
                                                     GridBagConstraints.NONE,
                                                     new Insets (0, 0, 0,
                0), 0, 0));

        this.payCntField = new JdbTextField();
        this.payCntField.setEditable(false);
        this.payCntField.setColumnName("PAY_CNT");
        this.payCntField.setDataSet(masterDataSet);
        this.masterPanel.add(this.payCntField,
                             new GridBagConstraints (5, 16, 1, 1, 1.0, 0.0,
                                                     GridBagConstraints.CENTER,
                                                     GridBagConstraints.HORIZONTAL,
                                                     new Insets (0, 0, 0,
                0), 0, 0));

        // TH_VAL and TH_RATE are shown read-only on row 18.
        this.thValLabel = new JLabel();
        this.thValLabel.setText(DataModel.getDefault().getLabel("DA.TH_VAL"));
        this.masterPanel.add(this.thValLabel,
                             new GridBagConstraints (1, 18, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.WEST,
                                                     GridBagConstraints.NONE,
                                                     new Insets (0, 0, 0,
                0), 0, 0));

        this.thValField = new JdbTextField();
        this.thValField.setEditable(false);
        this.thValField.setColumnName("TH_VAL");
        this.thValField.setDataSet(masterDataSet);
        this.masterPanel.add(this.thValField,
                             new GridBagConstraints (2, 18, 1, 1, 1.0, 0.0,
                                                     GridBagConstraints.CENTER,
                                                     GridBagConstraints.HORIZONTAL,
                                                     new Insets (0, 0, 0,
                0), 0, 0));

        this.thRateLabel = new JLabel();
        this.thRateLabel.setText(DataModel.getDefault().getLabel("DA.TH_RATE"));
        this.masterPanel.add(this.thRateLabel,
                             new GridBagConstraints (4, 18, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.WEST,
                                                     GridBagConstraints.NONE,
                                                     new Insets (0, 0, 0,
                0), 0, 0));

        this.thRateField = new JdbTextField();
        this.thRateField.setEditable(false);
        this.thRateField.setColumnName("TH_RATE");
        this.thRateField.setDataSet(masterDataSet);
        this.masterPanel.add(this.thRateField,
                             new GridBagConstraints (5, 18, 1, 1, 1.0, 0.0,
                                                     GridBagConstraints.CENTER,
                                                     GridBagConstraints.HORIZONTAL,
                                                     new Insets (0, 0, 0,
                0), 0, 0));
        
        // The registration unit code and name are read-only, and no listener in this class writes
        // the REG_UNIT columns.
        this.regUnitCodeLabel = new JLabel();
        this.regUnitCodeLabel.setName("regUnitCodeLabel");
        this.regUnitCodeLabel.setText(DataModel.getDefault().
                                      getLabel("REG_UNIT.REG_UNIT_CODE"));
        this.masterPanel.add(this.regUnitCodeLabel,
                             new GridBagConstraints (1, 20, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.WEST,
                                                     GridBagConstraints.NONE,
                                                     new Insets (0, 0, 0,
                0), 0, 0));

        this.regUnitCodeField = new JdbTextField();
        this.regUnitCodeField.setColumns(10);
        this.regUnitCodeField.setName("regUnitCodeField");
        this.regUnitCodeField.setEditable(false);
        this.regUnitCodeField.setDataSet(masterDataSet);
        this.regUnitCodeField.setColumnName("REG_UNIT_CODE");
        this.masterPanel.add(this.regUnitCodeField,
                             new GridBagConstraints (2, 20, 1, 1, 1.0, 0.0,
                                                     GridBagConstraints.WEST,
                                                     GridBagConstraints.HORIZONTAL,
                                                     new Insets (0, 0, 0,
                0), 0, 0));

        this.regUnitNameLabel = new JLabel();
        this.regUnitNameLabel.setName("regUnitNameLabel");
        this.regUnitNameLabel.setText(DataModel.getDefault().
                                      getLabel("REG_UNIT.REG_UNIT_NAME"));
        this.masterPanel.add(this.regUnitNameLabel,
                             new GridBagConstraints (4, 20, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.WEST,
                                                     GridBagConstraints.NONE,
                                                     new Insets (0, 0, 0,
                0), 0, 0));

        this.regUnitNameField = new JdbTextField();
        this.regUnitNameField.setColumns(10);
        this.regUnitNameField.setName("regUnitNameField");
        this.regUnitNameField.setEditable(false);
        this.regUnitNameField.setDataSet(masterDataSet);
        this.regUnitNameField.setColumnName("REG_UNIT_NAME");
        this.masterPanel.add(this.regUnitNameField,
                             new GridBagConstraints (5, 20, 1, 1, 1.0, 0.0,
                                                     GridBagConstraints.WEST,
                                                     GridBagConstraints.HORIZONTAL,
                                                     new Insets (0, 0, 0,
                0), 0, 0));

        this.bookerCodeLabel = new JLabel();
        this.bookerCodeLabel.setName("bookerCodeLabel");
        this.bookerCodeLabel.setText(DataModel.getDefault().
                                     getLabel("BOOKER.BOOKER_CODE"));
        this.masterPanel.add(this.bookerCodeLabel,
                             new GridBagConstraints (1, 22, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.WEST,
                                                     GridBagConstraints.NONE,
                                                     new Insets (0, 0, 0,
                0), 0, 0));

        // The booker panel fills its whole cell and holds the code field with its find button at
        // the East edge.
        this.bookerCodePanel = new JPanel();
        this.bookerCodePanel.setName("bookerCodePanel");
        this.bookerCodePanel.setLayout(new BorderLayout());
        this.masterPanel.add(this.bookerCodePanel,
                             new GridBagConstraints (2, 22, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.WEST,
                                                     GridBagConstraints.BOTH,
                                                     new Insets (0, 0, 0,
                0), 0, 0));

        // Editable. Typed codes go through the booker change listener, and new rows get the
        // logged-in user's code.
        this.bookerCodeField = new JdbTextField();
        this.bookerCodeField.setColumns(10);
        this.bookerCodeField.setDataSet(masterDataSet);
        this.bookerCodeField.setColumnName("BOOKER_CODE");
        this.bookerCodePanel.add(this.bookerCodeField);

        this.bookerCodeButton = new JdbButton();
        this.bookerCodeButton.setDataSet(masterDataSet);
        this.bookerCodeButton.setColumnName("BOOKER_CODE");
        this.bookerCodeButton.setMargin(new Insets (0, 0, 0, 0));
        this.bookerCodeButton.setIcon(new ImageIcon(this.getClass().
                                                    getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/find.png")));
        this.bookerCodePanel.add(this.bookerCodeButton, "East");

        this.bookerNameLabel = new JLabel();
        this.bookerNameLabel.setName("bookerNameLabel");
        this.bookerNameLabel.setText(DataModel.getDefault().
                                     getLabel("BOOKER.BOOKER_NAME"));
        this.masterPanel.add(this.bookerNameLabel,
                             new GridBagConstraints (4, 22, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.WEST,
                                                     GridBagConstraints.NONE,
                                                     new Insets (0, 0, 0,
                0), 0, 0));

        this.bookerNameField = new JdbTextField();
        this.bookerNameField.setColumns(10);
        this.bookerNameField.setName("bookerNameField");
        this.bookerNameField.setEditable(false);
        this.bookerNameField.setDataSet(masterDataSet);
        this.bookerNameField.setColumnName("BOOKER_NAME");
        this.masterPanel.add(this.bookerNameField,
                             new GridBagConstraints (5, 22, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.WEST,
                                                     GridBagConstraints.HORIZONTAL,
                                                     new Insets (0, 0, 0,
                0), 0, 0));

        this.svUnitCodeLabel = new JLabel();
        this.svUnitCodeLabel.setName("svUnitCodeLabel");
        this.svUnitCodeLabel.setText(DataModel.getDefault().
                                     getLabel("SV_UNIT.SV_UNIT_CODE"));
        this.masterPanel.add(this.svUnitCodeLabel,
                             new GridBagConstraints (1, 24, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.WEST,
                                                     GridBagConstraints.NONE,
                                                     new Insets (0, 0, 0,
                0), 0, 0));

        this.svUnitCodePanel = new JPanel();
        this.svUnitCodePanel.setName("svUnitCodePanel");
        this.svUnitCodePanel.setLayout(new BorderLayout());
        this.masterPanel.add(this.svUnitCodePanel,
                             new GridBagConstraints (2, 24, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.WEST,
                                                     GridBagConstraints.BOTH,
                                                     new Insets (0, 0, 0,
                0), 0, 0));

        // Editable code. The name next to it is filled by the change listener from the unit
        // lookup.
        this.svUnitCodeField = new JdbTextField();
        this.svUnitCodeField.setColumns(10);
        this.svUnitCodeField.setDataSet(masterDataSet);
        this.svUnitCodeField.setColumnName("SV_UNIT_CODE");
        this.svUnitCodePanel.add(this.svUnitCodeField, "Center");

        this.svUnitCodeButton = new JdbButton();
        this.svUnitCodeButton.setMargin(new Insets (0, 0, 0, 0));
        this.svUnitCodeButton.setIcon(new ImageIcon(this.getClass().
                                                    getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/find.png")));
        this.svUnitCodeButton.setDataSet(masterDataSet);
        this.svUnitCodeButton.setColumnName("SV_UNIT_CODE");
        this.svUnitCodePanel.add(this.svUnitCodeButton, "East");

        this.svUnitNameLabel = new JLabel();
        this.svUnitNameLabel.setName("svUnitNameLabel");
        this.svUnitNameLabel.setText(DataModel.getDefault().
                                     getLabel("SV_UNIT.SV_UNIT_NAME"));
        this.masterPanel.add(this.svUnitNameLabel,
                             new GridBagConstraints (4, 24, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.WEST,
                                                     GridBagConstraints.NONE,
                                                     new Insets (0, 0, 0,
                0), 0, 0));

        this.svUnitNameField = new JdbTextField();
        this.svUnitNameField.setColumns(10);
        this.svUnitNameField.setName("svUnitNameField");
        this.svUnitNameField.setEditable(false);
        this.svUnitNameField.setDataSet(masterDataSet);
        this.svUnitNameField.setColumnName("SV_UNIT_NAME");
        this.masterPanel.add(this.svUnitNameField,
                             new GridBagConstraints (5, 24, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.WEST,
                                                     GridBagConstraints.HORIZONTAL,
                                                     new Insets (0, 0, 0,
                0), 0, 0));

        this.waiterCodeLabel = new JLabel();
        this.waiterCodeLabel.setName("waiterCodeLabel");
        this.waiterCodeLabel.setText(DataModel.getDefault().
                                     getLabel("WAITER.WAITER_CODE"));
        this.masterPanel.add(this.waiterCodeLabel,
                             new GridBagConstraints (1, 26, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.WEST,
                                                     GridBagConstraints.NONE,
                                                     new Insets (0, 0, 0,
                0), 0, 0));

        this.waiterCodePanel = new JPanel();
        this.waiterCodePanel.setName("waiterCodePanel");
        this.waiterCodePanel.setLayout(new BorderLayout());
        this.masterPanel.add(this.waiterCodePanel,
                             new GridBagConstraints (2, 26, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.WEST,
                                                     GridBagConstraints.BOTH,
                                                     new Insets (0, 0, 0,
                0), 0, 0));

        this.waiterCodeField = new JdbTextField();
        this.waiterCodeField.setColumns(10);
        this.waiterCodeField.setDataSet(masterDataSet);
        this.waiterCodeField.setColumnName("WAITER_CODE");
        this.waiterCodePanel.add(this.waiterCodeField);

        this.waiterCodeButton = new JdbButton();
        this.waiterCodeButton.setDataSet(masterDataSet);
        this.waiterCodeButton.setColumnName("WAITER_CODE");
        this.waiterCodeButton.setMargin(new Insets (0, 0, 0, 0));
        this.waiterCodeButton.setIcon(new ImageIcon(this.getClass().
                                                    getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/find.png")));
        this.waiterCodePanel.add(this.waiterCodeButton, "East");

        this.waiterNameLabel = new JLabel();
        this.waiterNameLabel.setName("waiterNameLabel");
        this.waiterNameLabel.setText(DataModel.getDefault().
                                     getLabel("WAITER.WAITER_NAME"));
        this.masterPanel.add(this.waiterNameLabel,
                             new GridBagConstraints (4, 26, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.WEST,
                                                     GridBagConstraints.NONE,
                                                     new Insets (0, 0, 0,
                0), 0, 0));

        // Read-only. The waiter change listener fills it from FULL_NAME.
        this.waiterNameField = new JdbTextField();
        this.waiterNameField.setColumns(10);
        this.waiterNameField.setName("waiterNameField");
        this.waiterNameField.setEditable(false);
        this.waiterNameField.setDataSet(masterDataSet);
        this.waiterNameField.setColumnName("WAITER_NAME");
        this.masterPanel.add(this.waiterNameField,
                             new GridBagConstraints (5, 26, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.WEST,
                                                     GridBagConstraints.BOTH,
                                                     new Insets (0, 0, 0,
                0), 0, 0));

        this.lastTxDateLabel = new JLabel();
        this.lastTxDateLabel.setText(DataModel.getDefault().
                                     getLabel("DA.LAST_TX_DATE"));
        this.masterPanel.add(this.lastTxDateLabel,
                             new GridBagConstraints (1, 28, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.WEST,
                                                     GridBagConstraints.NONE,
                                                     new Insets (0, 0, 0,
                0), 0, 0));

        this.lastTxDateField = new JdbTextField();
        this.lastTxDateField.setEditable(false);
        this.lastTxDateField.setColumnName("LAST_TX_DATE");
        this.lastTxDateField.setDataSet(masterDataSet);
        this.masterPanel.add(this.lastTxDateField,
                             new GridBagConstraints (2, 28, 1, 1, 1.0, 0.0,
                                                     GridBagConstraints.CENTER,
                                                     GridBagConstraints.HORIZONTAL,
                                                     new Insets (0, 0, 0,
                0), 0, 0));

        this.daStatusLabel = new JLabel();
        // The status label is shown in the caption color to mark it as required, matching the
        // DA_STATUS check in validateMaster.
        this.daStatusLabel.setForeground(SystemColor.activeCaption);
        this.daStatusLabel.setText(DataModel.getDefault().
                                   getLabel("DA.DA_STATUS"));
        this.masterPanel.add(this.daStatusLabel,
                             new GridBagConstraints (4, 28, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.WEST,
                                                     GridBagConstraints.NONE,
                                                     new Insets (0, 0, 0,
                0), 0, 0));

        // An empty prototype, as for the hierarchy combo, lets the grid weight set the width.
        this.daStatusCombo = new JdbComboBox();
        this.daStatusCombo.setColumnName("DA_STATUS_DESC");
        this.daStatusCombo.setDataSet(masterDataSet);
        this.daStatusCombo.setPrototypeDisplayValue("");
        this.masterPanel.add(this.daStatusCombo,
                             new GridBagConstraints (5, 28, 1, 1, 1.0, 0.0,
                                                     GridBagConstraints.CENTER,
                                                     GridBagConstraints.HORIZONTAL,
                                                     new Insets (0, 0, 0,
                0), 0, 0));

        // Remarks span five columns from column 1 and take all extra height, because their weighty
        // is 1.0.
        this.remarksPanel = new JPanel();
        this.remarksPanel.setBorder(new TitledBorder(null,
                DataModel.getDefault().getCaption("REMARKS"),
                TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, null, null));
        this.remarksPanel.setLayout(new BorderLayout());
        this.remarksScrollPane = new JScrollPane();
        this.remarksPanel.add(this.remarksScrollPane);
        this.remarksArea = new JdbTextArea();
        // Two visible rows, and the scroll pane around the area handles longer text.
        this.remarksArea.setRows(2);
        this.remarksArea.setDataSet(masterDataSet);
        this.remarksArea.setColumnName("REMARKS");
        this.remarksScrollPane.setViewportView(this.remarksArea);
        this.masterPanel.add(this.remarksPanel,
                             new GridBagConstraints (1, 30, 5, 1, 1.0, 1.0,
                                                     GridBagConstraints.CENTER,
                                                     GridBagConstraints.BOTH,
                                                     new Insets (0, 0, 0,
                0), 0, 0));

        // The footer shows the operator code and name and the update time, and is placed at the
        // East side of formFooterPanel.
        this.footerInfoPanel = new JPanel();
        GridBagLayout footerInfoPanelLayout = new GridBagLayout();
        footerInfoPanelLayout.rowHeights = new int[] {5, 0, 5};
        footerInfoPanelLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 5, 0, 0, 5};
        this.footerInfoPanel.setLayout(footerInfoPanelLayout);
        this.formFooterPanel.add(this.footerInfoPanel, "East");

        this.oprLabel = new JLabel();
        this.oprLabel.setText(DataModel.getDefault().getLabel("OPR"));
        this.footerInfoPanel.add(this.oprLabel,
                                 new GridBagConstraints (1, 1, 1, 1, 0.0, 0.0,
                                                         GridBagConstraints.CENTER,
                                                         GridBagConstraints.NONE,
                                                         new Insets (0, 0, 0,
                                                                     0), 0,
                0));

        this.oprCodeLabel = new JdbLabel();
        this.oprCodeLabel.setDataSet(masterDataSet);
        this.oprCodeLabel.setColumnName("OPR_CODE");
        this.footerInfoPanel.add(this.oprCodeLabel,
                                 new GridBagConstraints (2, 1, 1, 1, 0.0, 0.0,
                                                         GridBagConstraints.CENTER,
                                                         GridBagConstraints.NONE,
                                                         new Insets (0, 0, 0,
                                                                     0), 0,
                0));

        this.oprNameLabel = new JdbLabel();
        this.oprNameLabel.setDataSet(masterDataSet);
        this.oprNameLabel.setColumnName("OPR_NAME");
        this.footerInfoPanel.add(this.oprNameLabel,
                                 new GridBagConstraints (4, 1, 1, 1, 0.0, 0.0,
                                                         GridBagConstraints.CENTER,
                                                         GridBagConstraints.NONE,
                                                         new Insets (0, 0, 0,
                0), 0, 0));

        this.updTimeCaptionLabel = new JLabel();
        this.updTimeCaptionLabel.setText(DataModel.getDefault().getLabel("DA.UPD_TIME"));
        this.footerInfoPanel.add(this.updTimeCaptionLabel,
                                 new GridBagConstraints (6, 1, 1, 1, 0.0, 0.0,
                                                         GridBagConstraints.CENTER,
                                                         GridBagConstraints.NONE,
                                                         new Insets (0, 0, 0,
                                                                     0), 0,
                0));

        this.updTimeLabel = new JdbLabel();
        this.updTimeLabel.setDataSet(masterDataSet);
        this.updTimeLabel.setColumnName("UPD_TIME");
        this.footerInfoPanel.add(this.updTimeLabel,
                                 new GridBagConstraints (7, 1, 1, 1, 0.0, 0.0,
                                                         GridBagConstraints.CENTER,
                                                         GridBagConstraints.NONE,
                                                         new Insets (0, 0, 0,
                                                                     0), 0,
                0));

        // The search row holds the hierarchy combo, the search text field and a filler panel that
        // takes the spare width.
        GridBagLayout searchPanelLayout = new GridBagLayout();
        searchPanelLayout.rowHeights = new int[] {0, 5};
        searchPanelLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
        this.searchPanel.setLayout(searchPanelLayout);

        this.searchUnitHierLabel = new JLabel();
        this.searchUnitHierLabel.setText(DataModel.getDefault().
                                         getLabel("SYS_UNIT_HIER"));
        this.searchPanel.add(this.searchUnitHierLabel,
                             new GridBagConstraints (1, 0, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.CENTER,
                                                     GridBagConstraints.NONE,
                                                     new Insets (0, 0, 0,
                0), 0, 0));

        this.searchUnitHierCombo = new JComboBox();
        // A prototype of 8 letters A makes this combo narrower than the filter combo, which uses
        // 12.
        this.searchUnitHierCombo.setPrototypeDisplayValue(StringUtilities.
                stringOfChar('A', 8));
        this.searchPanel.add(this.searchUnitHierCombo,
                             new GridBagConstraints (2, 0, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.CENTER,
                                                     GridBagConstraints.NONE,
                                                     new Insets (0, 0, 0,
                0), 0, 0));

        this.searchCardNumLabel = new JLabel();
        this.searchCardNumLabel.setText(DataModel.getDefault().
                                        getLabel("CARD.CARD_NUM"));
        this.searchPanel.add(this.searchCardNumLabel,
                             new GridBagConstraints (4, 0, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.CENTER,
                                                     GridBagConstraints.NONE,
                                                     new Insets (0, 0, 0,
                0), 0, 0));

        // A plain JTextField that is not bound to any dataset. prepared replaces its document with
        // a DBPlainDocument.
        this.searchCardNumField = new JTextField();
        this.searchCardNumField.setColumns(20);
        this.searchPanel.add(this.searchCardNumField,
                             new GridBagConstraints (5, 0, 1, 1, 0.0, 0.0,
                                                     GridBagConstraints.CENTER,
                                                     GridBagConstraints.NONE,
                                                     new Insets (0, 0, 0,
                0), 0, 0));

        // searchActionPanel holds nothing. Its weightx of 1.0 takes the spare width, so the other
        // search controls stay to the left.
        this.searchActionPanel = new JPanel();
        this.searchActionPanel.setLayout(new BorderLayout());
        this.searchPanel.add(this.searchActionPanel,
                             new GridBagConstraints (6, 0, 1, 1, 1.0, 0.0,
                                                     GridBagConstraints.CENTER,
                                                     GridBagConstraints.NONE,
                                                     new Insets (0, 0, 0,
                0), 0, 0));

        // inletPanel is the coupon panel that EgcAction shows on the right, with the options at
        // North, the grid in the center and the row count at South.
        this.inletPanel.setLayout(new BorderLayout());

        this.inletPanel.setBorder(new TitledBorder(null,
                MessageFormat.format(
                		DataModel.getDefault().getCaption("LIST_OF"),
                            DataModel.getDefault().getCaption("EGC")),
                            TitledBorder.DEFAULT_JUSTIFICATION,
                            TitledBorder.DEFAULT_POSITION, null, null));

        // The group makes the two radios exclusive, so exactly one filter mode is active once one
        // is selected.
        ButtonGroup egcSelectorBtnGroup = new ButtonGroup();

        this.egcOptionsPanel = new JPanel();
        GridBagLayout egcOptionsPanelLayout = new GridBagLayout();
        egcOptionsPanelLayout.rowHeights = new int[] {0, 5};
        egcOptionsPanelLayout.columnWidths = new int[] {5, 5, 5};
        this.egcOptionsPanel.setLayout(egcOptionsPanelLayout);
        this.inletPanel.add(this.egcOptionsPanel, "North");

        this.allEgcRadio = new JRadioButton();
        // Listeners are added before setSelected below, so selecting the usable radio already
        // refilters egcDataSet at startup.
        this.allEgcRadio.addItemListener(new AllEgcRadioItemListener());
        this.egcOptionsPanel.add(this.allEgcRadio,
                                 new GridBagConstraints (0, 0, 1, 1, 0.0, 0.0,
                                                         GridBagConstraints.CENTER,
                                                         GridBagConstraints.NONE,
                                                         new Insets (0, 0, 0,
                                                                     0), 0,
                0));
        egcSelectorBtnGroup.add(this.allEgcRadio);
        this.allEgcRadio.setText(MessageFormat.format(DataModel.getDefault().getCaption("ALL_OF"),
        		DataModel.getDefault().getCaption("EGC")));

        this.usableEgcRadio = new JRadioButton();
        this.usableEgcRadio.addItemListener(new UsableRadioItemListener());
        this.egcOptionsPanel.add(this.usableEgcRadio,
                                 new GridBagConstraints (1, 0, 1, 1, 0.0, 0.0,
                                                         GridBagConstraints.CENTER,
                                                         GridBagConstraints.NONE,
                                                         new Insets (0, 0, 0,
                                                                     0), 0,
                0));

        egcSelectorBtnGroup.add(this.usableEgcRadio);
        this.usableEgcRadio.setText(MessageFormat.format(DataModel.getDefault().getCaption("USABLE_OF"),
        		DataModel.getDefault().getCaption("EGC")));
        // Usable coupons are shown by default, and the row filter reads this selection.
        this.usableEgcRadio.setSelected(true);

        this.egcOptionsFillerPanel = new JPanel();
        // The filler takes the spare width, so the radios stay at the left.
        this.egcOptionsPanel.add(this.egcOptionsFillerPanel,
                                 new GridBagConstraints (2, 0, 1, 1, 1.0, 0.0,
                                                         GridBagConstraints.CENTER,
                                                         GridBagConstraints.NONE,
                                                         new Insets (0, 0, 0,
                                                                     0), 0,
        0));

        this.inletFooterPanel = new JPanel();
        this.inletPanel.add(this.inletFooterPanel, "South");

        FlowLayout inletFooterPanelLayout = new FlowLayout();
        // Right alignment puts the row count at the bottom right of the coupon panel.
        inletFooterPanelLayout.setAlignment(FlowLayout.RIGHT);
        this.inletFooterPanel.setLayout(inletFooterPanelLayout);

        this.rowCountLabel = new JLabel();
        this.rowCountLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
        this.inletFooterPanel.add(this.rowCountLabel);

        this.rowCountValueLabel = new JLabel();
        // rowCountValueLabel is set to "0" here and nothing in this class changes it afterwards.
        this.rowCountValueLabel.setText("0");
        this.inletFooterPanel.add(this.rowCountValueLabel);

        // Added without a constraint, so the BorderLayout puts the grid in the center and gives it
        // the remaining space.
        this.egcTableScrollPane = new TableScrollPane();
        this.inletPanel.add(this.egcTableScrollPane);

        this.egcTable = new JdbTable();
        this.egcTable.setName("egcTable");
        this.egcTable.setDataSet(egcDataSet);
        this.egcTableScrollPane.setViewportView(this.egcTable);

        // The preferred size is five rows on each side. For example a row height of 16 gives 80 by
        // 80 pixels.
        this.egcTableScrollPane.setPreferredSize(new Dimension(this.egcTable.getRowHeight() * 5, this.egcTable.getRowHeight() * 5));

        this.mainToolBar.addSeparator();

        // A toggle button, so its pressed state can show whether the coupon panel is open.
        // EgcAction keeps it in step with the panel.
        this.egcToggleButton = new JToggleButton();
        this.egcToggleButton.setAction(this.egcAction);
        this.egcToggleButton.setText("");

        this.mainToolBar.add(this.egcToggleButton);
    }

    /**
     * Turns a typed shop code (unit type "SH") into SV_UNIT_ID and SV_UNIT_NAME. A blank code
     * clears all three columns.
     */
    private class MasterDataSetSvUnitCodeColumnChangeListener extends
	        ColumnChangeAdapter {
	    /**
	     * Runs as the column validator for SV_UNIT_CODE. Throwing rejects the typed code.
	     */
	    public void validate(
	        DataSet dataSet,
	        Column col,
	        Variant objVal) {
	    	// While insert defaults are being applied, the id and name are already filled from the
	    	// register's shop.
	    	if(applyingDefaults) return;

	        // A value of only spaces counts as blank. For example "  " clears the unit code, id
	        // and name.
	        if(objVal.getString().trim().length() == 0) {
	            // Blank input is stored as null rather than as an empty string.
	            objVal.setNull(1);
	            // setAssignedNull marks the id and name as explicitly null, not just unset.
	            dataSet.setAssignedNull("SV_UNIT_ID");
	            dataSet.setAssignedNull("SV_UNIT_NAME");
	        } else {
	            // A new stub is created for each lookup.
	            SysUnitOfType suot = new RMIProxy(
	                    Consumer.getDefaultConsumer().getSession())
	                    .newStub(SysUnitOfType.class);
	            VariantHolder vhResult = new VariantHolder();
	            vhResult.value = new TransientRecordSet();
	            VariantHolder vhError = new VariantHolder();
	            try {
	                // The code and unit type SH go to the server. On success the first record
	                // supplies UNIT_ID and UNIT_NAME.
	                if(suot.get(objVal.getString(), "SH", vhResult, vhError)) {
	                    Record tempRecord =
	                        ((RecordSet)vhResult.value).getRecord(0);
	                    dataSet.setBigDecimal(
	                        "SV_UNIT_ID",tempRecord.getField("UNIT_ID").getNumber());
	                    dataSet.setString(
	                        "SV_UNIT_NAME", tempRecord.getField("UNIT_NAME").getString());
	                } else {
	                    // The server's error text becomes the message for the rejected code.
	                    throw new Exception((String)vhError.value);
	                }
	            } catch(Exception e) {
	                // Any lookup failure is reported against the code field with code 1004, which
	                // rejects the proposed value.
	                throw new DataAwareException(1004,
	                    e.getMessage(),col,svUnitCodeField);
	            }
	        }
	    }
		}

	    /**
	     * Turns a typed employee code into WAITER_ID and WAITER_NAME. Unlike the booker and shop
	     * listeners, it does not check applyingDefaults, since no insert defaults set the waiter.
	     */
	    private class MasterDataSetWaiterCodeColumnChangeListener extends ColumnChangeAdapter {
	        public void validate(DataSet ds, Column columnModified, Variant proposedValue) {
	            // Follows the same blank and lookup rules as the service unit, but looks up
	            // personnel of type EM and reads PRSNL_ID and FULL_NAME.
	            if (proposedValue.getString().trim().equals("")) {
	                proposedValue.setNull(1);
	                ds.setAssignedNull("WAITER_ID");
	                ds.setAssignedNull("WAITER_NAME");
	            } else {
	                VariantHolder vhResult;
	                VariantHolder vhError;
	                SysPersonnelOfType spot = new RMIProxy(
	                    Consumer.getDefaultConsumer().getSession())
	                    .newStub(SysPersonnelOfType.class);
	                vhResult = new VariantHolder();
	                vhResult.value = new TransientRecordSet();
	                vhError = new VariantHolder();
	                try
	                {
	                    if (spot.get(
	                        proposedValue.getString(),
	                        "EM",
	                        vhResult,
	                        vhError))
	                    {
	                        RecordSet recordSet = (RecordSet)vhResult.value;
	                        ds.setBigDecimal(
	                            "WAITER_ID",
	                            recordSet.getRecord(0).getField("PRSNL_ID").getNumber());
	                        ds.setString(
	                            "WAITER_NAME", recordSet.getRecord(0).getField("FULL_NAME").getString());

	                    } else {
	                        throw new Exception((String)vhError.value);
	                    }
	                } catch (Exception e) {
	                    // The error is tied to waiterCodeField, so that field is the one reported.
	                    throw new DataAwareException(
	                        1004,
	                        e.getMessage(),
	                        columnModified,
	                        waiterCodeField);
	                }
	            }
	        }
	    }

	    /**
	     * Turns a typed employee code into BOOKER_ID and BOOKER_NAME. It is skipped during insert
	     * defaults, which set all three booker columns from the logged-in user.
	     */
	    private class MasterDataSetBookerCodeColumnChangeListener extends ColumnChangeAdapter {
	        public void validate(DataSet ds, Column columnModified, Variant proposedValue) {
	            // Returns before touching the value while defaults are applied, since BOOKER_ID
	            // and BOOKER_NAME are set together with the code.
	            if (applyingDefaults) return;
	            if (proposedValue.getString().trim().equals("")) {
	                proposedValue.setNull(1);
	                ds.setAssignedNull("BOOKER_ID");
	                ds.setAssignedNull("BOOKER_NAME");
	            } else {
	                VariantHolder vhResult;
	                VariantHolder vhError;
	                SysPersonnelOfType spot = new RMIProxy(
	                    Consumer.getDefaultConsumer().getSession())
	                    .newStub(SysPersonnelOfType.class);
	                vhResult = new VariantHolder();
	                vhResult.value = new TransientRecordSet();
	                vhError = new VariantHolder();
	                try
	                {
	                    // The same EM lookup as the waiter. Only the target columns and the error
	                    // field differ.
	                    if (spot.get(
	                        proposedValue.getString(),
	                        "EM",
	                        vhResult,
	                        vhError))
	                    {
	                        RecordSet recordSet = (RecordSet)vhResult.value;
	                        ds.setBigDecimal(
	                            "BOOKER_ID",
	                            recordSet.getRecord(0).getField("PRSNL_ID").getNumber());
	                        ds.setString(
	                            "BOOKER_NAME", recordSet.getRecord(0).getField("FULL_NAME").getString());

	                    } else {
	                        throw new Exception((String)vhError.value);
	                    }
	                } catch (Exception e) {
	                    throw new DataAwareException(
	                        1004,
	                        e.getMessage(),
	                        columnModified,
	                        bookerCodeField);
	                }
	            }
	        }
	    }

	    /**
	     * Custom editor registered on the SV_UNIT_CODE column.
	     */
	    private class MasterDataSetSvUnitCodeColumnCustomEditListener implements
	            ColumnCustomEditListener {
	        /**
	         * Shop picker for the current owner. The picked UNIT_CODE is returned as the new
	         * value, which is then validated by the change listener. Cancelling returns null and
	         * the value stays as it was.
	         */
	        public Variant customEdit(DataSet dataSet, Column column) {
				Variant vtVal = null;
				BigDecimal ownerId = (BigDecimal)Consumer.
				    				getDefaultConsumer().getEnv("OWNER_ID");

				// The dialog is limited to units of type SH under the user's owner. Only the first
				// picked row is used.
				RecordSet selectedUnit = SysOwnerUnitSelectDialog.select(
					DepositAccountFrame.this,
					ownerId,
					"SH",
					null,
					false,
					true);

				if(selectedUnit != null) {
					// Variant type 16 is a string, matching the setString that follows.
					vtVal = new Variant(Variant.STRING);
					vtVal.setString(selectedUnit.getRecord(0)
					    .getField("UNIT_CODE").getString());
				}

				return vtVal;
	        }
	    }

	    /**
	     * Custom editor for WAITER_CODE. Which list it offers depends on the current row's service
	     * unit.
	     */
	    private class MasterDataSetWaiterCodeCustomEditListener implements ColumnCustomEditListener {
	        /**
	         * With a service unit set, only employees of that shop are offered and EMPL_CODE is
	         * returned. Otherwise any owner personnel of type "EM" is offered and PRSNL_CODE is
	         * returned. In both cases the change listener then checks the code.
	         */
	        public Variant customEdit(DataSet ds, Column columnModified) {
				Variant vtVal;
				RecordSet selectedPRSNL;
				if (!masterDataSet.isNull("SV_UNIT_ID")){

					// Employees come from the service unit's shop. Their EMPL_CODE is then passed
					// to the change listener, which looks it up as EM personnel.
					selectedPRSNL = ShopEmployeeSelectDialog.select(
							DepositAccountFrame.this,
							masterDataSet.getBigDecimal("SV_UNIT_ID"),
							null,
							false,
							true);

					if(selectedPRSNL != null) {
						vtVal = new Variant(Variant.STRING);
						vtVal.setString(selectedPRSNL.getRecord(0)
						    .getField("EMPL_CODE").getString());
						return vtVal;
					}
	                // A cancelled dialog leaves the waiter code as it was.
	                return null;
				}
				else
				{
					BigDecimal ownerId = (BigDecimal)Consumer.
				    				getDefaultConsumer().getEnv("OWNER_ID");

					// Without a service unit, the list covers all EM personnel of the user's
					// owner, and PRSNL_CODE is returned.
					selectedPRSNL = SysOwnerPersonnelSelectDialog.select(
					    DepositAccountFrame.this,
						ownerId,
						"EM",
						null,
						false,
						false);

					if(selectedPRSNL != null) {
						vtVal = new Variant(Variant.STRING);
						vtVal.setString(selectedPRSNL.getRecord(0)
						    .getField("PRSNL_CODE").getString());
						return vtVal;
					}

	                return null;
				}
	        }
	    }

	    /**
	     * Custom editor for BOOKER_CODE. It opens the same owner personnel dialog as the waiter
	     * fallback and returns PRSNL_CODE for the change listener to check.
	     */
	    private class MasterDataSetBookerCodeColumnCustomEditListener implements ColumnCustomEditListener {
	        public Variant customEdit(DataSet ds, Column columnModified) {
	            Variant vtVal;
				RecordSet selectedPRSNL;
				BigDecimal ownerId = (BigDecimal)Consumer.
				    				getDefaultConsumer().getEnv("OWNER_ID");

				selectedPRSNL = SysOwnerPersonnelSelectDialog.select(
				    DepositAccountFrame.this,
					ownerId,
					"EM",
					null,
					false,
					false);

				// Only the first selected row is used, and a cancelled dialog returns null.
				if(selectedPRSNL != null) {
					vtVal = new Variant(Variant.STRING);
					vtVal.setString(selectedPRSNL.getRecord(0)
					    .getField("PRSNL_CODE").getString());
					return vtVal;
				}

	            return null;
	        }
	    }

    /**
     * Removes the customer link of the current account on the server, then copies the cleared
     * customer and the new DA_SN into the row without marking it as modified.
     */
    private class UnbindAction extends AbstractAction {
        /**
         * The name and tooltip both come from the UNBIND_OBJECT pattern, filled with the CUSTOMER
         * caption.
         */
        public UnbindAction() {
            super(
        		MessageFormat.format(
            	    DataModel.getDefault().getCaption("UNBIND_OBJECT"),
            	    DataModel.getDefault().getCaption("CUSTOMER")
            		),
            	    null);

        	// The icon is only loaded outside design time.
        	if (!Beans.isDesignTime()) {
                   putValue(SMALL_ICON, new ImageIcon(
                      this.getClass().getClassLoader().getResource(
                      "com/jalratro/workbench/resources/buttons/unlink.png")));

	            putValue(SHORT_DESCRIPTION, MessageFormat.format(
	                    DataModel.getDefault().getCaption("UNBIND_OBJECT"),
	                    DataModel.getDefault().getCaption("CUSTOMER")));
              }
       }

		public void actionPerformed(ActionEvent e) {
			// Continues only when the YES option (0) is chosen in a YES/NO dialog with a question
			// icon (3).
			if (JOptionPane.showConfirmDialog(
				DepositAccountFrame.this,
				resources.getString("MSG_DEPOSIT_ACCOUNT_UNBIND_PROMPT"),
				DepositAccountFrame.this.getTitle(),
				0,
				3) == 0) {

				// The server calls run in the worker, and the hook applies the result to the
				// dataset after the work finishes.
				worker.setWorker(new WireWorker.Worker() {
					// The server part: unbind, then a fresh read of the account so the hook can
					// copy DA_SN.
					public Object work() throws Throwable {
						DepositAccount daProxy = new RMIProxy(
								Consumer.getDefaultConsumer().getSession())
								.newStub(DepositAccount.class);

						VariantHolder vhError = new VariantHolder();

						// DA_ID is read from the current master row when the work runs.
						BigDecimal daId = masterDataSet.getBigDecimal("DA_ID");

						// A false result is turned into an exception that carries the server's
						// message.
						if (!daProxy.unbind(daId,vhError)) {
							throw new Exception((String) vhError.value);
						}

						//reload the deposit account
						VariantHolder vhResult = new VariantHolder();
						// A plain RecordSet receives the reloaded account, and the hook reads its
						// first record.
						vhResult.value = new RecordSet();
						// A failed reload is thrown as RemoteException, while a failed unbind is
						// thrown as a plain Exception.
						if (!daProxy.get(daId, vhResult, vhError)) {
							throw new RemoteException((String) vhError.value);
						}
						// The returned record set is what the hook receives as its result.
						return vhResult.value;
					}
				});
				worker.setHook(new WireWorker.Hook() {
					public void hook(Object result) {
						// masterLoading is set while the server values are copied in, and reset in
						// finally. mergeChanges(false) then makes the new values the row's
						// original values, so nothing is left to save.
						masterLoading = true;
						try {
							RecordSet registeredDA = (RecordSet)result;
							// The customer id, owner and number are cleared in the local row
							// rather than copied from the reloaded record.
							masterDataSet.setAssignedNull("CUST_ID");
							masterDataSet.setAssignedNull("CUST_OWNER_ID");
							masterDataSet.setAssignedNull("CUST_NUM");
							// DA_SN is the only value taken from the reloaded record.
							masterDataSet.setBigDecimal("DA_SN", registeredDA.getRecord(0).getField("DA_SN").getNumber());
							masterDataSet.mergeChanges(false);
						} finally {
							masterLoading = false;
						}
						setModified(false);
						// Going back to the same row triggers navigation again, which reloads the
						// coupon list. showStatus then switches the action from Unbind to Bind.
						masterDataSet.goToRow(masterDataSet.getLongRow());
						showStatus();
					}
				});
				// The work and hook set above only run once start is called.
				worker.start();
			}
		}
    }

    /**
     * Links the current account to a customer chosen and checked through CustomerValidateDialog,
     * then copies the customer and DA_SN back from the server without marking the row as modified.
     */
    private class BindAction extends AbstractAction {
 	       public BindAction() {
            super(
        		MessageFormat.format(
            	    DataModel.getDefault().getCaption("BIND_OBJECT"),
            	    DataModel.getDefault().getCaption("CUSTOMER")
            		),
            	    null);

            if (!Beans.isDesignTime()) {
                   putValue(SMALL_ICON, new ImageIcon(
                      this.getClass().getClassLoader().getResource(
                      "com/jalratro/workbench/resources/buttons/link.png")));

	           putValue(SHORT_DESCRIPTION, MessageFormat.format(
	                    DataModel.getDefault().getCaption("BIND_OBJECT"),
	                    DataModel.getDefault().getCaption("CUSTOMER")));

              }
           }

           /**
            * The dialog returns the validated customer record, or null when cancelled.
            * vipNonCardValidation is passed through from the system parameter.
            */
           public void actionPerformed(ActionEvent event) {
               final Record cust;

               // Cancelling the validation dialog ends the action with no server call.
               if ((cust =
                   CustomerValidateDialog
                       .validate(DepositAccountFrame.this, null,
                    		   vipNonCardValidation, false, true))==
                           null){
                               return;
                           }

           // Both ids are read before the worker starts, so the work does not depend on the
           // dialog's record.
           final BigDecimal custId = cust.getField("CUST_ID").getNumber();
           final BigDecimal custOwnerId = cust.getField("CUST_OWNER_ID").getNumber();

           // bind takes the account id with the customer and its owner, and the account is then
           // read again to get the values that were stored.
           worker.setWorker(new WireWorker.Worker(){
        	   public Object work() throws Throwable{
        		   DepositAccount daProxy = new RMIProxy(
   								Consumer.getDefaultConsumer().getSession())
   								.newStub(DepositAccount.class);

   						VariantHolder vhError = new VariantHolder();

   						// As in unbind, DA_ID is read from the master row when the work runs.
   						BigDecimal daId = masterDataSet.getBigDecimal("DA_ID");
   						// For example account 10 bound to customer 55 of owner 3 sends 10, 55 and
   						// 3.
   						if (!daProxy.bind(daId, custId, custOwnerId,vhError)) {
   							throw new Exception((String) vhError.value);
   						}

   						//reload the deposit account
   						VariantHolder vhResult = new VariantHolder();
   						vhResult.value = new RecordSet();
   						if (!daProxy.get(daId, vhResult, vhError)) {
   							throw new RemoteException((String) vhError.value);
   						}
   						return vhResult.value;
        	   }});

           worker.setHook(new WireWorker.Hook() {
						public void hook(Object result) {
							masterLoading = true;
							try {
								RecordSet registeredDA = (RecordSet)result;
								// All four values come from the server's record rather than the
								// dialog's, so the row shows what was stored.
								masterDataSet.setBigDecimal("CUST_ID",registeredDA.getRecord(0).getField(
										"CUST_ID").getNumber());
								masterDataSet.setBigDecimal("CUST_OWNER_ID", registeredDA.getRecord(0).getField(
										"CUST_OWNER_ID").getNumber());
								masterDataSet.setString("CUST_NUM", registeredDA.getRecord(0).getField(
										"CUST_NUM").getString());
								masterDataSet.setBigDecimal("DA_SN", registeredDA.getRecord(0).getField(
										"DA_SN").getNumber());
								masterDataSet.mergeChanges(false);
								// Unlike unbind, setModified is called inside the try block. Both
								// hooks end with the row marked as not modified.
								setModified(false);
							} finally {
								masterLoading = false;
							}
							// The same refresh as unbind: the coupons reload and showStatus makes
							// Unbind the available action.
							masterDataSet.goToRow(masterDataSet.getLongRow());
							showStatus();
						}
						});
						worker.start();
	           }
    }

    /**
     * Runs only on new rows, where it sets OWNER_ID from the chosen hierarchy and clears the
     * customer, since the customer belongs to the previous hierarchy.
     */
    private class MasterDataSetUnitHierColumnChangeListener extends ColumnChangeAdapter {
		public void validate(
			DataSet dataSet,
			Column col,
			Variant objVal) {
			if(!dataSet.isEditingNewRow()) {
				return;
			}

			// The empty string is the blank choice, and it is stored as null.
			if(objVal.getString().length() == 0) {
				// With no hierarchy, the account belongs to the user's own owner.
				objVal.setNull(1);
				dataSet.setBigDecimal("OWNER_ID",
					(BigDecimal)Consumer.getDefaultConsumer()
						.getEnv("OWNER_ID"));
			} else {
				// A DataRow keyed on UNIT_HIER_ID serves as the search pattern for locate.
				DataRow dataRow =
					new DataRow(unitHierDataSet,"UNIT_HIER_ID");
				dataRow.setString("UNIT_HIER_ID", objVal.getString());
				// The owner is the root unit of the hierarchy. If locate does not find the row,
				// the cursor stays where it is and that row's root unit is used.
				unitHierDataSet.locate(dataRow, Locate.FIRST);
				// For example choosing H1, whose ROOT_UNIT_ID is 7, sets OWNER_ID to 7.
				dataSet.setBigDecimal("OWNER_ID",
					unitHierDataSet.getBigDecimal("ROOT_UNIT_ID"));
			}

			// CUST_OWNER_ID is not cleared here, so the next customer lookup still uses the
			// previous customer's owner.
			dataSet.setAssignedNull("CUST_ID");
			dataSet.setAssignedNull("CUST_NUM");
			dataSet.setAssignedNull("CUST_NAME");
		}
	}

    /**
     * Turns a customer number into CUST_ID, CUST_OWNER_ID and CUST_NAME. It searches within the
     * owner of the customer already linked, or else within the user's owner.
     */
    private class MasterDataSetCustNumColumnChangeListener extends ColumnChangeAdapter {
		public void validate(
			DataSet dataSet,
			Column col,
			Variant objVal) {
			// The user's owner is the default scope of the lookup.
			BigDecimal ownerId = (BigDecimal)Consumer.getDefaultConsumer()
				.getEnv("OWNER_ID");

			// Once a customer is set, its owner becomes the scope for the next typed number.
			if(!dataSet.isNull("CUST_OWNER_ID")) {
				ownerId = dataSet.getBigDecimal("CUST_OWNER_ID");
			}

			// Only the empty string counts as blank here, so a value of spaces is sent to the
			// server lookup.
			if(objVal.getString().length() == 0) {
				objVal.setNull(1);
				dataSet.setAssignedNull("CUST_ID");
	            dataSet.setAssignedNull("CUST_OWNER_ID");
				dataSet.setAssignedNull("CUST_NAME");
			} else {
				// When custRecord already holds this number, because the dialog just picked it,
				// the server call is skipped.
				if(custRecord == null ||
					!custRecord.getField("CUST_NUM").getString().equals(objVal.getString())) {
					Customer custProxy = new RMIProxy(
						Consumer.getDefaultConsumer().getSession())
						.newStub(Customer.class);

					VariantHolder vhArgs = new VariantHolder();
					// Four result slots are passed, but only slot 0, the customer header, is set
					// up and read.
					RecordSet[] custSets = new RecordSet[4];
					custSets[0] = new TransientRecordSet();
					vhArgs.value = custSets;

					VariantHolder vhError = new VariantHolder();

					try {
						// The arguments are the typed number and the owner id, for example "1001"
						// with owner 3.
						if(custProxy.get(
							new Object[]{objVal.getString(),ownerId},
							vhArgs,
							vhError)) {
							custRecord = ((RecordSet[])vhArgs.value)[0]
									.getRecord(0);
						} else {
							throw new Exception((String)vhError.value);
						}
					} catch(Exception e) {
						// Any failure, including a number with no match, rejects the value on
						// custNumField with code 1004.
						throw new DataAwareException(1004,
									e.getMessage(),col,custNumField);
					}
				}

				// custRecord is either the dialog's pick or the record just fetched. The
				// customer's own OWNER_ID goes into CUST_OWNER_ID.
				dataSet.setBigDecimal("CUST_ID",
					custRecord.getField("CUST_ID").getNumber());
				dataSet.setBigDecimal("CUST_OWNER_ID",
					custRecord.getField("OWNER_ID").getNumber());
				dataSet.setString("CUST_NAME",
					custRecord.getField("CUST_NAME").getString());

				// Cleared after each use, so a later typed number is always looked up on the
				// server.
				custRecord = null;
			}
		}
	}

    /**
     * Custom editor for CUST_NUM. The dialog's pick is handed to the change listener through
     * custRecord.
     */
    private class MasterDataSetCustNumColumnCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			/*
			 * Unless the customer scope is "F", only customers of the
			 * account's unit hierarchy are offered.
			 */
			RecordSet selectedCust = null;

			// A local tree, so this does not change the frame's filterTree. When it stays null,
			// the dialog shows every customer.
			ConditionTree filterTree = null;

			// For example a scope of "f " becomes F, so filterTree stays null. "S" or null adds
			// the hierarchy condition.
			if (customerScope == null ||
				!customerScope.trim().toUpperCase().equals("F")) {
				filterTree = new ConditionTree();
				filterTree.setRoot(new ConditionJointNode("AND"));

				ConditionLeafNode leafNode;
				// A row without a hierarchy only offers customers that have none.
				if (dataSet.isNull("UNIT_HIER_ID")) {
					leafNode =
						new ConditionLeafNode("UNIT_HIER_ID", 22, "ISN");
				} else {
					leafNode = new ConditionLeafNode("UNIT_HIER_ID", 22, "=");
					leafNode.setString(dataSet.getString("UNIT_HIER_ID"));
				}

				filterTree.addChildLast(filterTree.getRoot(), leafNode);
			}

			// The last two flags are false, as in the condition picker for CUST_NUM.
			selectedCust =
				CustomerSelectDialog.select(DepositAccountFrame.this, filterTree,
					false, false);
			if (selectedCust != null) {
				// Kept so the CUST_NUM change listener that runs next can skip its server lookup.
				custRecord = selectedCust.getRecord(0);
				Variant vtVal = new Variant(Variant.STRING);
				vtVal.setString(custRecord.getField("CUST_NUM").getString());
				return vtVal;
			}
			// A cancelled dialog returns null and leaves custRecord unchanged.
			return null;
		}

	}

    private class EgcDataSetRowFilterListener implements RowFilterListener {
		/**
		 * The "all" radio button lets every row through. Otherwise only rows where USABLE is a
		 * true BoolStr value are shown.
		 */
		public void filterRow(ReadRow readRow, RowFilterResponse filterResponse) {
			// The radio state is read for each row, so a change of radio only takes effect after
			// refilter, which the radio listeners call.
			if(allEgcRadio.isSelected()) {
				filterResponse.add();
			} else {
				// USABLE is read as a string and converted by BoolStr.
				if(BoolStr.getBoolean(readRow.getString("USABLE"))) {
					filterResponse.add();
				} else {
					filterResponse.ignore();
				}
			}
		}
    }

    private class MasterDataSetNavigationListener implements NavigationListener {
		/**
		 * Reloads the coupons of the current account on every move. A new row keeps the coupons
		 * already loaded, and a row filter is always applied again at the end.
		 */
		public void navigated(NavigationEvent navigationEvent) {
			// With no account, the coupon list is emptied.
			if (masterDataSet.isEmpty()) {
				egcDataSet.empty();
			} else {
				if (!masterDataSet.isEditingNewRow()) {
					try {
						VariantHolder vhArgs = new VariantHolder();
						vhArgs.value = new TransientRecordSet();
						VariantHolder vhErrorMessage = new VariantHolder();
						// One server call per move, keyed by the current DA_ID.
						if (!new RMIProxy(Consumer.getDefaultConsumer()
								.getSession()).newStub(ElectronicGiftCoupon.class).listByDepositAccount(
								masterDataSet.getBigDecimal("DA_ID"), vhArgs, vhErrorMessage)) {
							// Wrapped in a RuntimeException, so the catch for RemoteException
							// below does not catch it.
							throw new RuntimeException((String) vhErrorMessage.value);
						}
						// The list is emptied only after a successful call, so a failed call
						// leaves the previous coupons in place.
						egcDataSet.empty();
						DataSetHelper.loadFromRecordSet(egcDataSet, (RecordSet)vhArgs.value);
					} catch (RemoteException e) {
						// A RemoteException is printed, and the list stays as it was.
						e.printStackTrace();
					}
				}
			}
			// Runs on every path, so the current radio choice applies to whatever is loaded.
			egcDataSet.refilter();
		}
	}

    private class AllEgcRadioItemListener implements ItemListener {
		/**
		 * Refilters egcDataSet when "all" becomes selected, and the filter then lets every row
		 * through.
		 */
		public void itemStateChanged(ItemEvent itemEvent) {
			// Both the deselect and the select events fire. Acting only on SELECTED refilters once
			// for each change of radio button.
			if(itemEvent.getStateChange() != ItemEvent.SELECTED) {
				return;
			}
			egcDataSet.refilter();
		}
    }

    private class UsableRadioItemListener implements ItemListener {
		/**
		 * Refilters when "usable" becomes selected, with the same SELECTED check as the other
		 * radio.
		 */
		public void itemStateChanged(ItemEvent itemEvent) {
			if(itemEvent.getStateChange() != ItemEvent.SELECTED) {
				return;
			}
			egcDataSet.refilter();
		}
    }

    private class EgcAction extends AbstractAction {
       EgcAction() {
		// The name and tooltip are both the EGC caption. initComponents clears the button text, so
		// only the icon shows.
		super(DataModel.getDefault().getCaption("EGC"),null);
		if(!Beans.isDesignTime()) {
			this.putValue(SMALL_ICON,new ImageIcon(
				this.getClass().getClassLoader().getResource(
				   "com/jalratro/workbench/resources/buttons/log.png")));
		}
		this.putValue(SHORT_DESCRIPTION,DataModel.getDefault().getCaption("EGC"));
       }

       /**
        * Shows or hides the coupon panel as the right-hand part of contentPane. The toggle button
        * follows the panel's visibility, then the frame is re-packed to the new size.
        */
       public void actionPerformed(ActionEvent evt) {
		    // Flips the panel's visibility. For example a hidden panel becomes visible and the
		    // toggle is then selected.
		    inletPanel.setVisible(!inletPanel.isVisible());
	    	egcToggleButton.setSelected(inletPanel.isVisible());

			// Cleared first so the panel is only attached while it is visible.
			contentPane.setRightComponent(null);
			if(inletPanel.isVisible()) {
				contentPane.setRightComponent(inletPanel);
			}

		    // pack recomputes the frame size with or without the coupon panel's preferred width.
		    pack();
       }
    }
}
