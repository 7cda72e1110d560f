/*
 * Builds and runs the form for keeping partner records. One master data set holds partner,
 * company, unit, code-description and lookup columns, and data-aware components bound to it are
 * spread over six tabs and a footer. prepareData fetches the code lists, the policy list, an
 * optional template partner and several system parameters, and returns an array that prepared
 * loads into the pick-list sets; the other results travel through fields that checkPrivileges,
 * prepared and the listeners read later. Column change listeners turn typed codes into ids and
 * names through server lookups. Each is paired with a custom edit listener that opens a picker and
 * caches the chosen record in a shared field, so validation can skip the lookup. The fillingFields
 * flag lets whole records be copied into a new row without those lookups firing, the edit listener
 * fills defaults and template values into inserted rows, and the unit address action writes dialog
 * results straight into the current row.
 */
package com.jalratro.crosslink.partner.document.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetAware;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.SysPersonnelHelper;
import com.jalratro.crosslink.document.intf.Company;
import com.jalratro.crosslink.partner.document.intf.Partner;
import com.jalratro.crosslink.sdbalance.config.intf.SdPolicy;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.AddressEditor;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysUnitAddressDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.document.client.SysUnitSelectDialog;
import com.jalratro.workbench.document.intf.SysUnit;
import com.jalratro.workbench.document.intf.SysUnitOwner;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.security.intf.SysDomain;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

/**
 * <p>
 * Title: 往来单位维护窗口
 * </p>
 */
public class PartnerFrame extends MasterDetailFrame {
    /**
     * Shown on its own tab. It is one of the partner inputs that enableMasterComponents leaves out
     * of the controlling-unit rule, so CTRL_UNIT_ID does not switch its enabled state.
     */
    private JdbTextArea manCondArea;
    private JScrollPane manCondScroll;
    private JPanel manCondPanel;
    private JPanel deliveryFillerPanel;
    /**
     * Bound to PTNR_STATUS_DESC. Its pick list writes the code into the hidden PTNR_STATUS column,
     * which validateMaster requires, and like the other partner-tab inputs it is left out of the
     * controlling-unit rule.
     */
    private JdbComboBox statusCombo;
    private JLabel statusLabel;
    private JdbComboBox delivMthdCombo;
    private JLabel delivMthdLabel;
    private JdbTextField fwdrNameField;
    private JLabel fwdrNameLabel;
    private JdbButton fwdrFindButton;
    private JdbTextField fwdrNumField;
    private JPanel fwdrPanel;
    private JLabel fwdrNumLabel;
    private JPanel partnerPanel;
    /**
     * Shows SD_PLCY_NAME. Choosing an entry writes SD_PLCY_ID through the pick list built over
     * sdPlcySet, which holds the policy list fetched in prepareData.
     */
    private JdbComboBox sdPlcyCombo;
    /**
     * Left out of the controlling-unit rule in enableMasterComponents. Its text is trimmed by the
     * PTNR_NUM listener, and it is filled from the server when a new partner code resolves to an
     * existing company or unit.
     */
    private JdbTextField ptnrNumField;
    private JLabel ptnrNumLabel;
    private JLabel sdPlcyLabel;
    private JdbComboBox licTypeCombo;
    /**
     * Code list for UNIT_STATUS, filled from slot 4 of the array that prepareData returns. It is
     * created empty in buildComponents so the pick list can be attached before any data exists.
     */
    private StorageDataSet unitStatusSet;
    private JdbButton infFindButton;
    private JPanel infPanel;
    private JdbButton rsFindButton;
    private JPanel rsPanel;
    private JdbButton slFindButton;
    private JPanel slPanel;
    private JdbButton rpFindButton;
    private JPanel rpPanel;
    private JdbButton puFindButton;
    private JPanel puPanel;
    private JLabel ctrlUnitNameLabel;
    private JdbTextField ctrlUnitNameField;
    private JdbTextField ctrlUnitCodeField;
    private JLabel ctrlUnitCodeLabel;
    private JLabel recruitableLabel;
    private JPanel contactFillerPanel;
    private JPanel basicFillerPanel;
    private JdbTextField addressField;
    private JLabel addressLabel;
    private JdbTextField websiteField;
    private JLabel websiteLabel;
    private JdbButton lmFindButton;
    private JdbTextField lmCodeField;
    private JPanel lmPanel;
    private JLabel lmCodeLabel;
    private JdbTextField lmNameField;
    private JLabel lmNameLabel;
    private JdbTextField postcodeField;
    private JLabel postcodeLabel;
    private JdbTextField emailField;
    private JLabel emailLabel;
    private JdbTextField faxField;
    private JLabel faxLabel;
    private JdbTextField telField;
    private JLabel telLabel;
    private JdbComboBox unitStatusCombo;
    private JLabel unitStatusLabel;
    private JdbComboBox sharedCombo;
    private JLabel sharedLabel;
    private JdbComboBox recruitableCombo;
    private JdbTextField licNumField;
    private JLabel licNumLabel;
    private JLabel licTypeLabel;
    private JdbTextField seqNumField;
    private JLabel seqNumLabel;
    private JdbTextField inputCodeField;
    private JLabel inputCodeLabel;
    private JPanel basicPanel;
    private JPanel contactPanel;
    private JdbTextArea remarksArea;
    private JScrollPane remarksScroll;
    private JPanel remarksPanel;
    /**
     * enableMasterComponents turns this button on whenever a new row is being entered, even where
     * the controlling-unit rule would disable it, so a new partner's code can always be picked.
     */
    private JdbButton ptnrCodeFindButton;
    private JPanel ptnrCodePanel;
    /**
     * Holds the BOOLEAN code list. It backs two pick lists, RECRUITABLE_DESC and SHARED_DESC, so
     * whatever is loaded here appears in both combo boxes.
     */
    private StorageDataSet yesNoSet;
    private StorageDataSet ptnrStatusSet;
    private StorageDataSet delivMthdSet;
    private StorageDataSet pcrLvlSet;
    /**
     * Holds the policy list fetched remotely in prepareData rather than a system code list. For
     * that reason its pick list keys on SD_PLCY_ID and SD_PLCY_NAME instead of CODE and
     * DESCRIPTION.
     */
    private StorageDataSet sdPlcySet;
    private JLabel extendObjectLabel;
    /**
     * This label and extendObjectLabel sit in newObjectPanel at the footer's leading edge and
     * start hidden. Only showRowStatus and showStatus change their visibility.
     */
    private JLabel newObjectLabel;
    private JPanel newObjectPanel;
    private JLabel updTimeLabel;
    private JdbLabel updTimeValue;
    private JdbLabel oprNameLabel;
    private JLabel oprLabel;
    private JdbLabel oprCodeLabel;
    private JPanel footerPanel;
    private JPanel companyFillerPanel;
    private JdbTextField infNameField;
    private JLabel infNameLabel;
    private JdbTextField rsNameField;
    private JLabel rsNameLabel;
    private JdbTextField slNameField;
    private JLabel slNameLabel;
    private JdbTextField rpNameField;
    private JLabel rpNameLabel;
    private JdbTextField puNameField;
    private JLabel puNameLabel;
    private JdbTextField infNumField;
    private JLabel infNumLabel;
    private JdbTextField rsNumField;
    private JLabel rsNumLabel;
    private JdbTextField slNumField;
    private JLabel slNumLabel;
    private JdbTextField rpNumField;
    private JLabel rpNumLabel;
    private JdbTextField bankAcNumField;
    private JLabel bankAcNumLabel;
    private JdbTextField bankField;
    private JLabel bankLabel;
    private JdbTextField regFundField;
    private JLabel regFundLabel;
    private JdbTextField locTaxNumField;
    private JLabel locTaxNumLabel;
    private JdbTextField natTaxNumField;
    private JLabel natTaxNumLabel;
    private JPanel companyPanel;
    /**
     * Holds six tabs in the order they are added: basic, contact, company, partner, MAN_COND and
     * remarks.
     */
    private JTabbedPane tabbedPane;
    private JdbComboBox pcrLvlCombo;
    private JLabel pcrLvlLabel;
    private JdbTextField ptnrNameField;
    private JLabel ptnrNameLabel;
    private JdbTextField ptnrCodeField;
    private JLabel ptnrCodeLabel;
    private JLabel puNumLabel;
    private JdbTextField puNumField;
    private StorageDataSet licTypeSet;
    private JLabel tranNumLabel;
    private JPanel tranPanel;
    private JdbTextField tranNumField;
    private JdbButton tranFindButton;
    private JLabel tranNameLabel;
    private JdbTextField tranNameField;
    private JLabel repNumLabel;
    private JPanel repPanel;
    private JdbTextField repNumField;
    private JdbButton repFindButton;
    private JLabel repNameLabel;
    private JdbTextField repNameField;
    private JLabel rhdNumLabel;
    private JPanel rhdPanel;
    private JdbTextField rhdNumField;
    private JdbButton rhdFindButton;
    private JLabel rhdNameLabel;
    private JdbTextField rhdNameField;
    private JPanel addressPanel;
    private JdbButton addressFindButton;
    private JLabel provinceLabel;
    private JdbTextField provinceField;
    private JLabel cityLabel;
    private JdbTextField cityField;
    private JLabel districtLabel;
    private JdbTextField districtField;
    /**
     * Added to the main toolbar directly after a separator. prepared finds that separator by
     * taking this button's index minus one, so nothing may be inserted between the two.
     */
    private JButton unitAddressButton;
    /** Set while fields are being copied from an existing unit, so the column listeners skip validation. */
    private boolean fillingFields = false;
    /**
     * Hand-off between the two LM_CODE listeners. The custom edit listener stores the picked
     * person here, and the change listener reads PRSNL_ID and FULL_NAME from it and then sets it
     * back to null.
     */
    private Record lmRecord;
    /**
     * Same hand-off for the default forwarder. customEdit stores the picked unit, and validate
     * compares its UNIT_NUM with the incoming value, copies UNIT_ID and UNIT_NAME, and then clears
     * it.
     */
    private Record fwdrRecord = null;
    /**
     * The warehouse records from here to rhdRecord follow the same pattern, one field per default
     * warehouse column. A pick made for one column is never seen by the validation of another.
     */
    private Record puRecord = null;
    private Record rpRecord = null;
    private Record slRecord = null;
    private Record rsRecord = null;
    private Record infRecord = null;
    private Record tranRecord = null;
    private Record repRecord = null;
    private Record rhdRecord = null;
    /**
     * The partner row used as a template for inserted rows. It stays null unless prepareData finds
     * both the template unit and its partner row, and only the edit listener's inserted method
     * reads it.
     */
    private Record templetRecord = null;
    /**
     * Semicolon-separated list of warehouse types, never null once prepareData has completed. The
     * RP and SL warehouse columns pass it both to their picker and to their lookup.
     */
    private String deliverableWhTypes;
    /**
     * Has the same form as deliverableWhTypes. The PU and RS warehouse columns use it for their
     * picker and their lookup.
     */
    private String receivableWhTypes;
    /**
     * Read from ADDRESS_MANUAL_EDITING_DISABLED. prepared uses it to lock the five address fields,
     * and the unit address action passes it inverted to the address dialog.
     */
    private boolean addressEditingDisabled = false;
    /**
     * Read from UNIT_MULTI_ADDRESS_ENABLED. When it is false, prepared hides the unit address
     * button and its separator. When it is true, the address fields, the address picker and the
     * contact-person inputs are locked.
     */
    private boolean multiAddressEnabled = false;
    /**
     * Name of the privilege required to edit addresses, read in prepareData. A null or empty value
     * means no privilege is needed.
     */
    private String addressPrivilege = null;
    /**
     * Computed in checkPrivileges from addressPrivilege. prepared reads it to lock the address
     * inputs, and the unit address action reads it to decide whether its dialog allows editing.
     */
    private boolean addressPrivileged;
    /**
     * Instance initializers run right after super() and before the constructor body, so this
     * action already exists when buildComponents attaches it to unitAddressButton. showStatus
     * later changes its enabled state.
     */
    private UnitAddressAction unitAddressAction = new UnitAddressAction();

    /** 往来单位维护页面程序类 */
    public PartnerFrame() {
        super();

        // The form's bottom pane is given an empty hidden panel with no divider, so the master
        // panel takes the whole form.
        setBounds(0, 0, 800, 600);
        formPane.setBottomComponent(new JPanel());
        formPane.getBottomComponent().setVisible(false);
        formPane.setBorder(new EmptyBorder(0, 0, 0, 0));
        formPane.setResizeWeight(1.0);
        formPane.setDividerSize(0);

        // A failure while building the components is only printed. The frame is still packed and
        // the edit listener is still attached.
        try {
            buildComponents();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Packing comes after buildComponents so that the frame's size follows the preferred sizes
        // of the components just added, including the list pane sized from the table's row height.
        // It replaces the 800 by 600 bounds set above.
        pack();

        // The edit listener supplies the defaults and template values for inserted rows.
        masterDataSet.addEditListener(new MasterDataSetEditListener());
    }

    /** No master-detail data sets are linked here. */
    @Override
	protected void linkDetailDataSets() {}

    /**
     * Gathers what the form needs from the server and the parameter tables. Along the way it sets
     * entityClass, the key columns, the cached template, the warehouse type lists and the address
     * flags as fields. The returned array is the only value handed directly to prepared. A failed
     * policy list throws a RemoteException, while a missing template or unset parameters fall back
     * to defaults.
     */
    @SuppressWarnings("unchecked")
	protected Object prepareData() throws Exception {
        // entityClass names Partner, the same remote interface used further down to fetch the
        // template partner by its two-part key.
        entityClass = Partner.class;
        // A partner row is identified by PTNR_ID together with OWNER_ID, while PTNR_NUM must be
        // unique.
        keyColumns = new String[] {"PTNR_ID", "OWNER_ID"};
        uniqueColumns = new String[] {"PTNR_NUM"};

        // There are seven slots. The first six are system code lists, and the seventh is the
        // policy list filled below.
        RecordSet[] configureCodeRecordSets = new RecordSet[7];

        // Slots 0 to 5 each hold one system code group. BOOLEAN in slot 3 later feeds both the
        // RECRUITABLE and SHARED pick lists through yesNoSet.
        configureCodeRecordSets[0] = SysCodeHelper.getRecordSet("DELIV_MTHD");
        configureCodeRecordSets[1] = SysCodeHelper.getRecordSet("PCR_LVL");
        configureCodeRecordSets[2] = SysCodeHelper.getRecordSet("PTNR_STATUS");
        configureCodeRecordSets[3] = SysCodeHelper.getRecordSet("BOOLEAN");
        configureCodeRecordSets[4] = SysCodeHelper.getRecordSet("UNIT_STATUS");
        configureCodeRecordSets[5] = SysCodeHelper.getRecordSet("LIC_TYPE");

        // var is reused as the out-parameter of every remote call in this method and gets a fresh
        // TransientRecordSet before each call, so the rows of one call are not mixed into the
        // next. errMsg receives the server message when a call returns false.
        VariantHolder var = new VariantHolder();
    	VariantHolder errMsg = new VariantHolder();

    	// load the SD policies
		var.value = new TransientRecordSet();

		// A failed policy list stops preparation with the server's message. The template and
		// warehouse type loading after it is then never reached.
		if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SdPolicy.class).list(null, var, errMsg))
			throw new RemoteException((String)errMsg.value);

		// The policy records are passed on unchanged. prepared loads them into sdPlcySet, whose
		// pick list reads SD_PLCY_ID and SD_PLCY_NAME.
		configureCodeRecordSets[6] = (RecordSet)var.value;

		// load the partner templet
		String templetPartnerCode = SysParameterHelper.getValue("TEMPLET_PARTNER_CODE");

		// The template is loaded only when TEMPLET_PARTNER_CODE is non-empty. Any lookup failure
		// here is silent, and it only leaves templetRecord null.
		if (templetPartnerCode.length() > 0) {
			// By default the template is read under the session's OWNER_ID. If TEMPLET_DOMAIN_ID
			// is set and that domain is found, the domain's UNIT_ID is used as the owner instead.
			BigDecimal templetOwnerId = (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID");
			// Example: with TEMPLET_DOMAIN_ID empty, the partner key used below is (template
			// UNIT_ID, session OWNER_ID). When the domain is found, its UNIT_ID replaces the
			// second element.
			String templetDomainId = SysParameterHelper.getValue("TEMPLET_DOMAIN_ID");

			if (templetDomainId.length() > 0) {
				// Each remote interface used in this method gets its own proxy built from the
				// default consumer's session.
				SysDomain domain = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SysDomain.class);

				var.value = new TransientRecordSet();

				// If the domain is not found, the false result is ignored and templetOwnerId keeps
				// the session owner. The message left in errMsg is not read.
				if (domain.get(templetDomainId, var, errMsg))
					templetOwnerId = ((RecordSet)var.value).getRecord(0).getField("UNIT_ID").getNumber();
			}

			var.value = new TransientRecordSet();

			// The template code is first resolved to a unit because the partner key needs the
			// numeric UNIT_ID rather than the code. Only record 0 of the result is read.
			if (new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SysUnit.class).get(templetPartnerCode, var, errMsg)) {
				BigDecimal templetPartnerId = ((RecordSet)var.value).getRecord(0).getField("UNIT_ID").getNumber();

				// A failed partner lookup just leaves templetRecord null. A unit that exists but
				// has no partner row for the chosen owner therefore gives no template.
				Partner partner = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(Partner.class);

				var.value = new TransientRecordSet();

				// A partner is keyed by the pair of partner id and owner id, in the same order as
				// keyColumns.
				if (partner.get(new Object[] {templetPartnerId, templetOwnerId}, var, errMsg))
					templetRecord = ((RecordSet)var.value).getRecord(0);
			}
		}

		// load the parameter of DELIVERABLE_WAREHOUSE_TYPES
		deliverableWhTypes = new PatternedCodeTable(SysParameterHelper.getValue("DELIVERABLE_WAREHOUSE_TYPES")).get(new String[] {"*",}, null);

		// Pipes are turned into semicolons, so a value such as "A|B" becomes "A;B". A null or
		// empty value falls back to the single type "WH".
		if (deliverableWhTypes != null && deliverableWhTypes.length() > 0)
			deliverableWhTypes = deliverableWhTypes.replaceAll("\\|", ";");
		else
			deliverableWhTypes = "WH";

		// load the parameter of RECEIVABLE_WAREHOUSE_TYPES
		receivableWhTypes = new PatternedCodeTable(SysParameterHelper.getValue("RECEIVABLE_WAREHOUSE_TYPES")).get(new String[] {"*",}, null);

		// The same rule applies here: pipes become semicolons, and an empty or missing value falls
		// back to "WH".
		if (receivableWhTypes != null && receivableWhTypes.length() > 0)
			receivableWhTypes = receivableWhTypes.replaceAll("\\|", ";");
		else
			receivableWhTypes = "WH";

		// load the parameter of ADDRESS_MANUAL_EDITING_DISABLED
		addressEditingDisabled = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("ADDRESS_MANUAL_EDITING_DISABLED")).get(new String[] {"PARTNER",}, null));

		// load the parameter of UNIT_MULTI_ADDRESS_ENABLED
		multiAddressEnabled = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("UNIT_MULTI_ADDRESS_ENABLED")).get(new String[] {"PARTNER",}, null));

		// load the parameter of UNIT_ADDRESS_PRIVILEGE
		addressPrivilege = new PatternedCodeTable(SysParameterHelper.getValue("UNIT_ADDRESS_PRIVILEGE")).get(new String[] {"PARTNER",}, null);

        // The array is returned to prepared(), which loads its slots by index, 0 through 6, into
        // the matching code sets. Both methods must keep the same order.
        return configureCodeRecordSets;
    }

    /**
     * Runs with the array from prepareData and applies it. It first loads the seven code sets in
     * the same slot order, then sets the address locks and the toolbar visibility from the flags
     * set during preparation and the privilege check. Marking a component false in
     * masterComponents here is what keeps enableMasterComponents from enabling it later.
     */
    @SuppressWarnings("unchecked")
	protected void prepared(Object prepareData) {
        // The cast relies on prepareData returning its RecordSet array. Any other return type
        // would fail at this line.
        final RecordSet[] configureCodeRecordSets = (RecordSet[])prepareData;

        // Loading a set fills the pick list built over it in buildComponents. Until this line
        // runs, the matching combo box offers no entries.
        DataSetHelper.loadFromRecordSet(delivMthdSet, configureCodeRecordSets[0]);
        DataSetHelper.loadFromRecordSet(pcrLvlSet, configureCodeRecordSets[1]);
        DataSetHelper.loadFromRecordSet(ptnrStatusSet, configureCodeRecordSets[2]);
        DataSetHelper.loadFromRecordSet(yesNoSet, configureCodeRecordSets[3]);
        DataSetHelper.loadFromRecordSet(unitStatusSet, configureCodeRecordSets[4]);
        DataSetHelper.loadFromRecordSet(licTypeSet, configureCodeRecordSets[5]);
        DataSetHelper.loadFromRecordSet(sdPlcySet, configureCodeRecordSets[6]);

        // The address fields are marked as never enabled when manual address editing is disabled,
        // when several addresses per unit are enabled, or when the user lacks the address
        // privilege.
        if (addressEditingDisabled || multiAddressEnabled || !addressPrivileged) {
        	// Example: with multiAddressEnabled true and the privilege held, the five address
        	// fields are marked false here, and the address button, the LM_CODE field and its
        	// button are marked false below, eight entries in all.
        	for (DataSetAware field: new DataSetAware[] {postcodeField, provinceField, cityField, districtField, addressField}) {
        		masterComponents.put(field, false);
        	}

        	// When the address is edited through the unit address dialog, or the user lacks the
        	// privilege, the address picker and the contact person inputs are also locked. When
        	// only manual editing is disabled, those inputs stay usable.
        	if (multiAddressEnabled || !addressPrivileged) {
        		masterComponents.put(addressFindButton, false);
        		masterComponents.put(lmCodeField, false);
        		masterComponents.put(lmFindButton, false);
        	}
        }

        if (!multiAddressEnabled) {
        	// The separator added just before unitAddressButton in buildComponents is hidden
        	// together with the button. This relies on the button being placed directly after that
        	// separator.
        	mainToolBar.getComponentAtIndex(mainToolBar.getComponentIndex(unitAddressButton) - 1).setVisible(false);
        	unitAddressButton.setVisible(false);
        }
    }

	/**
	 * Each of the four partner rights is checked separately against Global.UNKNOWN_ID, and every
	 * call may overwrite errMsg, which nothing here reads. addressPrivilege is set in prepareData,
	 * so this method sees the configured privilege only when it runs after prepareData. prepared
	 * and the unit address action then read addressPrivileged.
	 */
	protected void checkPrivileges() throws Exception {
        VariantHolder errMsg = new VariantHolder();

        canView = SysUserPaHelper.validate(null, "PARTNER_VIEW", Global.UNKNOWN_ID, errMsg);
        canInsert = SysUserPaHelper.validate(null, "PARTNER_ADD", Global.UNKNOWN_ID, errMsg);
        canModify = SysUserPaHelper.validate(null, "PARTNER_MODIFY", Global.UNKNOWN_ID, errMsg);
        canDelete = SysUserPaHelper.validate(null, "PARTNER_DELETE", Global.UNKNOWN_ID, errMsg);
        // An empty or missing UNIT_ADDRESS_PRIVILEGE grants address editing to every user.
        // Otherwise the named privilege is checked.
        addressPrivileged = addressPrivilege == null || addressPrivilege.length() == 0 || SysUserPaHelper.validate(null, addressPrivilege, Global.UNKNOWN_ID, errMsg);
    }

    /**
     * Walks masterComponents and applies one enabled flag derived from the row's controlling unit.
     * Example: with CTRL_UNIT_ID 7 and session OWNER_ID 7, enable is true. With CTRL_UNIT_ID 9,
     * the eligible fields are disabled. With CTRL_UNIT_ID null, every eligible field is enabled.
     */
    private void enableMasterComponents() {
        // Most master fields are editable only when the row has no controlling unit, or when its
        // controlling unit is the session's owner.
        boolean enable = masterDataSet.isNull("CTRL_UNIT_ID") || masterDataSet.getBigDecimal("CTRL_UNIT_ID").equals(Consumer.getDefaultConsumer().getEnv("OWNER_ID"));

        // Every key that passes the test below is cast to DataSetAware, so any component put into
        // masterComponents with the value true must implement that interface.
        for (Object field: masterComponents.keySet()) {
            // The partner-specific fields listed here are left out of the controlling-unit rule.
            // Components marked false in masterComponents are never enabled.
            if (field != pcrLvlCombo && field != manCondArea
            		&& field != fwdrNumField && field != fwdrNameField
            		&& field != delivMthdCombo && field != statusCombo
            		&& (field != ptnrNumField) && masterComponents.get(field)) {
                DataSetHelper.enableDataAwareComponent((DataSetAware)field, enable);
            }
        }

        // Keep the partner code editable while a new row is being entered.
        if (masterDataSet.isEditingNewRow()) {
            DataSetHelper.enableDataAwareComponent(ptnrCodeField, true);
            DataSetHelper.enableDataAwareComponent(ptnrCodeFindButton, true);
        }
    }

    /** 显示状态 */
    @Override
	protected void showStatus() {
    	super.showStatus();

    	// The address action depends on whether the row is non-empty, not modified, and
    	// multi-address is enabled.
    	boolean addressProtected = !masterDataSet.isEmpty() && !isModified() && multiAddressEnabled;

    	unitAddressAction.setEnabled(!addressProtected);
    	unitAddressAction.setEnabled(addressProtected);

    	// With no rows there is nothing to describe, so both labels are hidden whatever
    	// showRowStatus last set.
    	if (masterDataSet.isEmpty()) {
            newObjectLabel.setVisible(false);
            extendObjectLabel.setVisible(false);
        }
    }

	/**
	 * Also called at the end of the PTNR_CODE change listener, so the labels follow PTNR_ID as
	 * soon as a code resolves. Example: with the status containing 4 and PTNR_ID null,
	 * extendObjectLabel is shown and newObjectLabel hidden.
	 */
	protected void showRowStatus() {
        // Components are re-evaluated for a non-empty updatable row, or whenever bit 4 of the row
        // status is set.
        if (!masterDataSet.isEmpty() && masterDataSet.isEnableUpdate() || (masterDataSet.getStatus() & 4) != 0)
            enableMasterComponents();

        if ((masterDataSet.getStatus() & 4) != 0) {
            // The new-object label shows when PTNR_ID has been filled from an existing company or
            // unit. Otherwise the extend-object label shows. Outside that status bit, both are
            // hidden.
            newObjectLabel.setVisible(!masterDataSet.isNull("PTNR_ID"));
            extendObjectLabel.setVisible(!newObjectLabel.isVisible());
        } else {
            newObjectLabel.setVisible(false);
            extendObjectLabel.setVisible(false);
        }
    }

	/**
	 * Required fields are checked in this fixed order, and only the first empty one is reported,
	 * with the focus on its component.
	 */
	protected void validateMaster(
        ReadWriteRow row,
        ReadRow originalRow
        ) throws Exception {
        // Each check compares the string length with zero, so an empty string counts as missing.
        // Example: a row with PTNR_CODE "C1" but an empty PTNR_NAME passes here and fails the next
        // check, which names ptnrNameField.
        if (row.getString("PTNR_CODE").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("PTNR_CODE"), ptnrCodeField);
        }

        if (row.getString("PTNR_NAME").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("PTNR_NAME"), ptnrNameField);
        }

        // For the fields filled through combo boxes, the hidden code column is checked, while the
        // exception points at the combo box that writes it.
        if (row.getString("PTNR_STATUS").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("PTNR_STATUS"), statusCombo);
        }

        if (row.getString("RECRUITABLE").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("RECRUITABLE"), recruitableCombo);
        }

        if (row.getString("SHARED").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("SHARED"), sharedCombo);
        }

        if (row.getString("UNIT_STATUS").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("UNIT_STATUS"), unitStatusCombo);
        }

        // PTNR_NUM is also the unique column declared in prepareData. This check only makes sure
        // it is not empty, and the value it sees has been trimmed by its change listener.
        if (row.getString("PTNR_NUM").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("PTNR_NUM"), ptnrNumField);
        }
    }

    /**
     * Creates the empty code sets and defines every master column with its model binding,
     * listeners and pick lists. It registers them all in one setColumns call, then lays out the
     * toolbar button, the header fields, six tabs and the footer. The grid layouts keep content on
     * odd rows, in the columns between 5-pixel gap columns.
     */
    @SuppressWarnings("unchecked")
	private void buildComponents() throws Exception {
        // dataSet and masterDataSet are the same object. The local name is used only for the
        // setColumns call.
        StorageDataSet dataSet = masterDataSet;
        // The code sets are created empty here and filled in prepared() once the server data has
        // arrived.
        sdPlcySet = new StorageDataSet();
        pcrLvlSet = new StorageDataSet();
        delivMthdSet = new StorageDataSet();
        ptnrStatusSet = new StorageDataSet();
        unitStatusSet = new StorageDataSet();
        yesNoSet = new StorageDataSet();
        licTypeSet = new StorageDataSet();

        // OWNER_ID and PTNR_ID together form the key declared in prepareData. Neither column is
        // bound to any component, and other code reads them by name.
        Column ownerIdColumn = new Column();
        ownerIdColumn.setVisible(0);
        ownerIdColumn.setModel("PARTNER.OWNER_ID");

        Column ptnrIdColumn = new Column();
        ptnrIdColumn.setVisible(0);
        ptnrIdColumn.setModel("PARTNER.PTNR_ID");

        // PTNR_CODE carries two listeners. The custom edit listener opens the unit picker and
        // returns a code, and the change listener then resolves that code into a company or unit
        // and copies its fields into a new row.
        Column ptnrCodeColumn = new Column();
        ptnrCodeColumn.addColumnCustomEditListener(new MasterDataSetPtnrCodeColumnCustomEditListener());
        ptnrCodeColumn.addColumnChangeListener(new MasterDataSetPtnrCodeColumnChangeListener());
        ptnrCodeColumn.setModel("PARTNER.PTNR_CODE");

        Column ptnrNameColumn = new Column();
        ptnrNameColumn.setModel("PARTNER.PTNR_NAME");

        // PTNR_NUM gets only a trimming listener. Otherwise its value is typed in or fetched by
        // the PTNR_CODE listener.
        Column ptnrNumColumn = new Column();
        ptnrNumColumn.addColumnChangeListener(new MasterDataSetPtnrNumColumnChangeListener());
        ptnrNumColumn.setModel("PARTNER.PTNR_NUM");

        // Each code-list field is split in two: a hidden code column in its own table, and a
        // description column under SYS_CODE_DESC that the combo box binds to.
        Column pcrLvlColumn = new Column();
        pcrLvlColumn.setVisible(0);
        pcrLvlColumn.setModel("PARTNER.PCR_LVL");

        Column pcrLvlDescColumn = new Column();
        // Each description column is a pick list over its code set. The chosen CODE is written to
        // the hidden code column, and DESCRIPTION is shown.
        pcrLvlDescColumn.setPickList(new PickListDescriptor(pcrLvlSet, new String[] {"CODE",}, new String[] {"DESCRIPTION",}, new String[] {"PCR_LVL",}, "DESCRIPTION", true));
        pcrLvlDescColumn.setModel("SYS_CODE_DESC.PCR_LVL_DESC");

        // The forwarder uses a three-column pattern: a hidden id, a number column with a picker
        // and a lookup, and a name column that the number's listener fills.
        Column dfltFwdrIdColumn = new Column();
        dfltFwdrIdColumn.setVisible(0);
        dfltFwdrIdColumn.setModel("PARTNER.DFLT_FWDR_ID");

        // The custom edit listener stores fwdrRecord before its returned number reaches this
        // column's change listener. That order lets validate find the picked record and skip its
        // lookup.
        Column dfltFwdrNumColumn = new Column();
        dfltFwdrNumColumn.addColumnCustomEditListener(new MasterDataSetDfltFwdrNumColumnCustomEditListener());
        dfltFwdrNumColumn.addColumnChangeListener(new MasterDataSetDfltFwdrNumColumnChangeListener());
        dfltFwdrNumColumn.setModel("DFLT_FWDR.DFLT_FWDR_NUM");

        Column dfltFwdrNameColumn = new Column();
        dfltFwdrNameColumn.setModel("DFLT_FWDR.DFLT_FWDR_NAME");

        Column dfltDelivMthdColumn = new Column();
        dfltDelivMthdColumn.setVisible(0);
        dfltDelivMthdColumn.setModel("PARTNER.DFLT_DELIV_MTHD");

        Column dfltDelivMthdDescColumn = new Column();
        dfltDelivMthdDescColumn.setPickList(new PickListDescriptor(delivMthdSet, new String[] {"CODE",}, new String[] {"DESCRIPTION",}, new String[] {"DFLT_DELIV_MTHD",}, "DESCRIPTION", true));
        dfltDelivMthdDescColumn.setModel("SYS_CODE_DESC.DFLT_DELIV_MTHD_DESC");

        Column ptnrStatusColumn = new Column();
        ptnrStatusColumn.setVisible(0);
        ptnrStatusColumn.setModel("PARTNER.PTNR_STATUS");

        Column ptnrStatusDescColumn = new Column();
        ptnrStatusDescColumn.setPickList(new PickListDescriptor(ptnrStatusSet, new String[] {"CODE",}, new String[] {"DESCRIPTION",}, new String[] {"PTNR_STATUS",}, "DESCRIPTION", true));
        ptnrStatusDescColumn.setModel("SYS_CODE_DESC.PTNR_STATUS_DESC");

        // The columns from here to the warehouses come from COMPANY. They are filled from a
        // company record when a new partner code matches a company.
        Column natTaxNumColumn = new Column();
        natTaxNumColumn.setModel("COMPANY.NAT_TAX_NUM");

        Column locTaxNumColumn = new Column();
        locTaxNumColumn.setModel("COMPANY.LOC_TAX_NUM");

        Column regFundColumn = new Column();
        regFundColumn.setModel("COMPANY.REG_FUND");

        Column bankColumn = new Column();
        bankColumn.setModel("COMPANY.BANK");

        Column bankAcNumColumn = new Column();
        bankAcNumColumn.setModel("COMPANY.BANK_AC_NUM");

        // Each default warehouse repeats the forwarder pattern: a hidden COMPANY id, a number
        // under its own alias with a picker and a lookup, and a display name.
        Column dfltPuWarehIdColumn = new Column();
        dfltPuWarehIdColumn.setVisible(0);
        dfltPuWarehIdColumn.setModel("COMPANY.DFLT_PU_WAREH_ID");

        // The PU and RP number columns also get an explicit column name. It matches the part after
        // the dot in the model, which is the name the rest of the class uses for them.
        Column dfltPuWarehNumColumn = new Column();
        dfltPuWarehNumColumn.setColumnName("DFLT_PU_WAREH_NUM");
        dfltPuWarehNumColumn.addColumnChangeListener(new MasterDataSetDfltPuWarehNumColumnChangeListener());
        dfltPuWarehNumColumn.addColumnCustomEditListener(new MasterDataSetDfltPuWarehNumColumnCustomEditListener());
        dfltPuWarehNumColumn.setModel("DFLT_PU_WAREH.DFLT_PU_WAREH_NUM");

        Column dfltPuWarehNameColumn = new Column();
        dfltPuWarehNameColumn.setModel("DFLT_PU_WAREH.DFLT_PU_WAREH_NAME");

        Column dfltRpWarehIdColumn = new Column();
        dfltRpWarehIdColumn.setVisible(0);
        dfltRpWarehIdColumn.setModel("COMPANY.DFLT_RP_WAREH_ID");

        Column dfltRpWarehNumColumn = new Column();
        dfltRpWarehNumColumn.setColumnName("DFLT_RP_WAREH_NUM");
        dfltRpWarehNumColumn.addColumnChangeListener(new MasterDataSetDfltRpWarehNumColumnChangeListener());
        dfltRpWarehNumColumn.addColumnCustomEditListener(new MasterDataSetDfltRpWarehNumColumnCustomEditListener());
        dfltRpWarehNumColumn.setModel("DFLT_RP_WAREH.DFLT_RP_WAREH_NUM");

        Column dfltRpWarehNameColumn = new Column();
        dfltRpWarehNameColumn.setModel("DFLT_RP_WAREH.DFLT_RP_WAREH_NAME");

        Column dfltSlWarehIdColumn = new Column();
        dfltSlWarehIdColumn.setVisible(0);
        dfltSlWarehIdColumn.setModel("COMPANY.DFLT_SL_WAREH_ID");

        Column dfltSlWarehNumColumn = new Column();
        dfltSlWarehNumColumn.addColumnChangeListener(new MasterDataSetDfltSlWarehNumColumnChangeListener());
        dfltSlWarehNumColumn.addColumnCustomEditListener(new MasterDataSetDfltSlWarehNumColumnCustomEditListener());
        dfltSlWarehNumColumn.setModel("DFLT_SL_WAREH.DFLT_SL_WAREH_NUM");

        Column dfltSlWarehNameColumn = new Column();
        dfltSlWarehNameColumn.setModel("DFLT_SL_WAREH.DFLT_SL_WAREH_NAME");

        Column dfltRsWarehIdColumn = new Column();
        dfltRsWarehIdColumn.setVisible(0);
        dfltRsWarehIdColumn.setModel("COMPANY.DFLT_RS_WAREH_ID");

        Column dfltRsWarehNumColumn = new Column();
        dfltRsWarehNumColumn.addColumnChangeListener(new MasterDataSetDfltRsWarehNumColumnChangeListener());
        dfltRsWarehNumColumn.addColumnCustomEditListener(new MasterDataSetDfltRsWarehNumColumnCustomEditListener());
        dfltRsWarehNumColumn.setModel("DFLT_RS_WAREH.DFLT_RS_WAREH_NUM");

        Column dfltRsWarehNameColumn = new Column();
        dfltRsWarehNameColumn.setModel("DFLT_RS_WAREH.DFLT_RS_WAREH_NAME");

        Column dfltInfWarehIdColumn = new Column();
        dfltInfWarehIdColumn.setVisible(0);
        dfltInfWarehIdColumn.setModel("COMPANY.DFLT_INF_WAREH_ID");

        Column dfltInfWarehNumColumn = new Column();
        dfltInfWarehNumColumn.addColumnChangeListener(new MasterDataSetDfltInfWarehNumColumnChangeListener());
        dfltInfWarehNumColumn.addColumnCustomEditListener(new MasterDataSetDfltInfWarehNumColumnCustomEditListener());
        dfltInfWarehNumColumn.setModel("DFLT_INF_WAREH.DFLT_INF_WAREH_NUM");

        Column dfltInfWarehNameColumn = new Column();
        dfltInfWarehNameColumn.setModel("DFLT_INF_WAREH.DFLT_INF_WAREH_NAME");

        Column dfltTranWarehIdColumn = new Column();
        dfltTranWarehIdColumn.setVisible(0);
        dfltTranWarehIdColumn.setModel("COMPANY.DFLT_TRAN_WAREH_ID");

        Column dfltTranWarehNumColumn = new Column();
        dfltTranWarehNumColumn.addColumnCustomEditListener(new MasterDataSetDfltTranWarehNumColumnCustomEditListener());
        // The number columns marked custom-editable open their picker through the matching custom
        // edit listener.
        dfltTranWarehNumColumn.setCustomEditable(true);
        dfltTranWarehNumColumn.addColumnChangeListener(new MasterDataSetDfltTranWarehNumColumnChangeListener());
        dfltTranWarehNumColumn.setModel("DFLT_TRAN_WAREH.DFLT_TRAN_WAREH_NUM");

        Column dfltTranWarehNameColumn = new Column();
        dfltTranWarehNameColumn.setModel("DFLT_TRAN_WAREH.DFLT_TRAN_WAREH_NAME");

        Column dfltRepWarehIdColumn = new Column();
        dfltRepWarehIdColumn.setVisible(0);
        dfltRepWarehIdColumn.setModel("COMPANY.DFLT_REP_WAREH_ID");

        Column dfltRepWarehNumColumn = new Column();
        dfltRepWarehNumColumn.addColumnCustomEditListener(new MasterDataSetDfltRepWarehNumColumnCustomEditListener());
        dfltRepWarehNumColumn.setCustomEditable(true);
        dfltRepWarehNumColumn.addColumnChangeListener(new MasterDataSetDfltRepWarehNumColumnChangeListener());
        dfltRepWarehNumColumn.setModel("DFLT_REP_WAREH.DFLT_REP_WAREH_NUM");

        Column dfltRepWarehNameColumn = new Column();
        dfltRepWarehNameColumn.setModel("DFLT_REP_WAREH.DFLT_REP_WAREH_NAME");

        Column dfltRhdWarehIdColumn = new Column();
        dfltRhdWarehIdColumn.setVisible(0);
        dfltRhdWarehIdColumn.setModel("COMPANY.DFLT_RHD_WAREH_ID");

        Column dfltRhdWarehNumColumn = new Column();
        dfltRhdWarehNumColumn.addColumnCustomEditListener(new MasterDataSetDfltRhdWarehNumColumnCustomEditListener());
        dfltRhdWarehNumColumn.setCustomEditable(true);
        dfltRhdWarehNumColumn.addColumnChangeListener(new MasterDataSetDfltRhdWarehNumColumnChangeListener());
        dfltRhdWarehNumColumn.setModel("DFLT_RHD_WAREH.DFLT_RHD_WAREH_NUM");

        Column dfltRhdWarehNameColumn = new Column();
        dfltRhdWarehNameColumn.setModel("DFLT_RHD_WAREH.DFLT_RHD_WAREH_NAME");

        Column sdPlcyIdColumn = new Column();
        sdPlcyIdColumn.setVisible(0);
        sdPlcyIdColumn.setModel("COMPANY.SD_PLCY_ID");

        // FSCL_UNIT_ID is defined, but no component binds to it. It can still be filled by company
        // copying and template filling, because both match columns by name.
        Column fsclUnitIdColumn = new Column();
        fsclUnitIdColumn.setVisible(0);
        fsclUnitIdColumn.setModel("COMPANY.FSCL_UNIT_ID");

        Column sdPlcyNameColumn = new Column();
        // The policy pick list writes SD_PLCY_ID and shows SD_PLCY_NAME from the policy list
        // loaded in prepareData.
        sdPlcyNameColumn.setPickList(new PickListDescriptor(sdPlcySet, new String[] {"SD_PLCY_ID",}, new String[] {"SD_PLCY_NAME",}, new String[] {"SD_PLCY_ID",}, "SD_PLCY_NAME", true));
        sdPlcyNameColumn.setModel("SD_PLCY.SD_PLCY_NAME");

        // The columns from here to REMARKS come from SYS_UNIT. A unit record copied by the
        // PTNR_CODE listener fills whichever of them share its field names.
        Column licTypeColumn = new Column();
        licTypeColumn.setVisible(0);
        licTypeColumn.setModel("SYS_UNIT.LIC_TYPE");

        Column licTypeDescColumn = new Column();
        licTypeDescColumn.setPickList(new PickListDescriptor(licTypeSet, new String[] {"CODE",}, new String[] {"DESCRIPTION",}, new String[] {"LIC_TYPE",}, "DESCRIPTION", true));
        licTypeDescColumn.setModel("SYS_CODE_DESC.LIC_TYPE_DESC");

        Column licNumColumn = new Column();
        licNumColumn.setModel("SYS_UNIT.LIC_NUM");

        Column telNumColumn = new Column();
        telNumColumn.setModel("SYS_UNIT.TEL_NUM");

        Column faxNumColumn = new Column();
        faxNumColumn.setModel("SYS_UNIT.FAX_NUM");

        Column emailAddrColumn = new Column();
        emailAddrColumn.setModel("SYS_UNIT.EMAIL_ADDR");

        // POSTCODE, PROVINCE, CITY, DISTRICT and ADDRESS form the address group. The address
        // editor reads and writes them together, and prepared can lock all five fields.
        Column postcodeColumn = new Column();
        postcodeColumn.setModel("SYS_UNIT.POSTCODE");

        Column provinceColumn = new Column();
        provinceColumn.setModel("SYS_UNIT.PROVINCE");

        Column cityColumn = new Column();
        cityColumn.setModel("SYS_UNIT.CITY");

        Column districtColumn = new Column();
        districtColumn.setModel("SYS_UNIT.DISTRICT");

        Column websiteColumn = new Column();
        websiteColumn.setModel("SYS_UNIT.WEBSITE");

        Column addressColumn = new Column();
        addressColumn.addColumnCustomEditListener(new MasterDataSetAddressColumnCustomEditListener());
        // The address column opens the address editor, which fills all five address columns
        // together.
        addressColumn.setCustomEditable(true);
        addressColumn.setModel("SYS_UNIT.ADDRESS");

        // The contact person follows the id, code and name pattern, but its lookup uses personnel
        // records, reading PRSNL_ID, PRSNL_CODE and FULL_NAME.
        Column lmIdColumn = new Column();
        lmIdColumn.setVisible(0);
        lmIdColumn.setModel("SYS_UNIT.LM_ID");

        Column lmCodeColumn = new Column();
        lmCodeColumn.addColumnChangeListener(new MasterDataSetLmCodeColumnChangeListener());
        lmCodeColumn.addColumnCustomEditListener(new MasterDataSetLmCodeColumnCustomEditListener());
        lmCodeColumn.setModel("LM.LM_CODE");

        Column lmNameColumn = new Column();
        lmNameColumn.setModel("LM.LM_NAME");

        // The controlling unit is only displayed: its code and name fields are not editable, and
        // CTRL_UNIT_ID decides in enableMasterComponents whether most of the row can be edited.
        Column ctrlUnitIdColumn = new Column();
        ctrlUnitIdColumn.setVisible(0);
        ctrlUnitIdColumn.setModel("SYS_UNIT.CTRL_UNIT_ID");

        Column ctrlUnitCodeColumn = new Column();
        ctrlUnitCodeColumn.setModel("CTRL_UNIT.CTRL_UNIT_CODE");

        Column ctrlUnitNameColumn = new Column();
        ctrlUnitNameColumn.setModel("CTRL_UNIT.CTRL_UNIT_NAME");

        Column recruitableColumn = new Column();
        recruitableColumn.setVisible(0);
        recruitableColumn.setModel("SYS_UNIT.RECRUITABLE");

        Column recruitableDescColumn = new Column();
        recruitableDescColumn.setPickList(new PickListDescriptor(yesNoSet, new String[] {"CODE",}, new String[] {"DESCRIPTION",}, new String[] {"RECRUITABLE",}, "DESCRIPTION", true));
        recruitableDescColumn.setModel("SYS_CODE_DESC.RECRUITABLE_DESC");

        Column sharedColumn = new Column();
        sharedColumn.setVisible(0);
        sharedColumn.setModel("SYS_UNIT.SHARED");

        Column sharedDescColumn = new Column();
        sharedDescColumn.setPickList(new PickListDescriptor(yesNoSet, new String[] {"CODE",}, new String[] {"DESCRIPTION",}, new String[] {"SHARED",}, "DESCRIPTION", true));
        sharedDescColumn.setModel("SYS_CODE_DESC.SHARED_DESC");

        Column inputCodeColumn = new Column();
        inputCodeColumn.setModel("SYS_UNIT.INPUT_CODE");

        Column seqNumColumn = new Column();
        seqNumColumn.setModel("SYS_UNIT.SEQ_NUM");

        Column unitStatusColumn = new Column();
        unitStatusColumn.setVisible(0);
        unitStatusColumn.setModel("SYS_UNIT.UNIT_STATUS");

        Column unitStatusDescColumn = new Column();
        unitStatusDescColumn.setPickList(new PickListDescriptor(unitStatusSet, new String[] {"CODE",}, new String[] {"DESCRIPTION",}, new String[] {"UNIT_STATUS",}, "DESCRIPTION", true));
        unitStatusDescColumn.setModel("SYS_CODE_DESC.UNIT_STATUS_DESC");

        Column manCondColumn = new Column();
        manCondColumn.setModel("PARTNER.MAN_COND");

        Column remarksColumn = new Column();
        remarksColumn.setModel("SYS_UNIT.REMARKS");

        // The operator and update-time columns are shown in the footer. They are left out of both
        // template filling and unit copying.
        Column oprIdColumn = new Column();
        oprIdColumn.setVisible(0);
        oprIdColumn.setModel("SYS_UNIT.OPR_ID");

        Column oprCodeColumn = new Column();
        oprCodeColumn.setModel("OPR.OPR_CODE");

        Column oprNameColumn = new Column();
        oprNameColumn.setModel("OPR.OPR_NAME");

        Column updTimeColumn = new Column();
        updTimeColumn.setModel("SYS_UNIT.UPD_TIME");
        // Columns are registered only here, so every listener and pick list above must be attached
        // before this call.
        dataSet.setColumns(new Column[] {ownerIdColumn, ptnrIdColumn, ptnrCodeColumn, ptnrNumColumn, ptnrNameColumn, pcrLvlColumn, pcrLvlDescColumn, dfltFwdrIdColumn, dfltFwdrNumColumn, dfltFwdrNameColumn, dfltDelivMthdColumn, dfltDelivMthdDescColumn, ptnrStatusColumn, ptnrStatusDescColumn, natTaxNumColumn, locTaxNumColumn, regFundColumn, bankColumn, bankAcNumColumn, fsclUnitIdColumn, sdPlcyIdColumn, sdPlcyNameColumn, dfltPuWarehIdColumn, dfltPuWarehNumColumn, dfltPuWarehNameColumn, dfltRpWarehIdColumn, dfltRpWarehNumColumn, dfltRpWarehNameColumn, dfltSlWarehIdColumn, dfltSlWarehNumColumn, dfltSlWarehNameColumn, dfltRsWarehIdColumn, dfltRsWarehNumColumn, dfltRsWarehNameColumn, dfltInfWarehIdColumn, dfltInfWarehNumColumn, dfltInfWarehNameColumn, dfltTranWarehIdColumn, dfltTranWarehNumColumn, dfltTranWarehNameColumn, dfltRepWarehIdColumn, dfltRepWarehNumColumn, dfltRepWarehNameColumn, dfltRhdWarehIdColumn, dfltRhdWarehNumColumn, dfltRhdWarehNameColumn, licTypeColumn, licTypeDescColumn, licNumColumn, telNumColumn, faxNumColumn, emailAddrColumn, websiteColumn, postcodeColumn, provinceColumn, cityColumn, districtColumn, addressColumn, lmIdColumn, lmCodeColumn, lmNameColumn, ctrlUnitIdColumn, ctrlUnitCodeColumn, ctrlUnitNameColumn, recruitableColumn, recruitableDescColumn, sharedColumn, sharedDescColumn, inputCodeColumn, seqNumColumn, unitStatusColumn, unitStatusDescColumn, manCondColumn, remarksColumn, oprCodeColumn, oprIdColumn, oprNameColumn, updTimeColumn});
        // The separator added here is the component that prepared() hides together with
        // unitAddressButton.
        mainToolBar.addSeparator();

        // The button takes its text, icon, tooltip and enabled state from unitAddressAction. Its
        // text is then cleared, so only the icon shows.
        unitAddressButton = new JButton();
        unitAddressButton.setAction(unitAddressAction);
        unitAddressButton.setText("");
        mainToolBar.add(unitAddressButton);

        GridBagLayout masterLayout = new GridBagLayout();

        // Rows 1 and 3 are 5-pixel gaps, and rows 0 and 2 hold the header fields and the tab pane.
        int[] masterRowHeights = new int[4];
        masterRowHeights[1] = 5;
        masterRowHeights[3] = 5;
        masterLayout.rowHeights = masterRowHeights;

        // Columns 0, 3, 6 and 9 are 5-pixel gaps between three label-and-field pairs.
        int[] masterColumnWidths = new int[10];
        masterColumnWidths[0] = 5;
        masterColumnWidths[3] = 5;
        masterColumnWidths[6] = 5;
        masterColumnWidths[9] = 5;
        masterLayout.columnWidths = masterColumnWidths;
        masterPanel.setLayout(masterLayout);
        formPane.setResizeWeight(1.0);
        setTitle(DataModel.getDefault().getCaption("PARTNER"));
        // The list pane's preferred size is measured in table rows, 10 rows wide and 15 high. A
        // row height of 18 gives 180 by 270 pixels.
        listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 10, listTable.getRowHeight() * 15));
        ptnrCodeLabel = new JLabel();
        // Label colour marks required input. The seven labels given activeCaption belong to
        // exactly the seven columns that validateMaster checks.
        ptnrCodeLabel.setForeground(SystemColor.activeCaption);
        ptnrCodeLabel.setText(DataModel.getDefault().getLabel("PARTNER.PTNR_CODE"));
        masterPanel.add(ptnrCodeLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        // The field and its find button share a BorderLayout panel, with the field in the center
        // and the button to the east. Every field that has a picker is laid out this way.
        ptnrCodePanel = new JPanel();

        BorderLayout ptnrCodeLayout = new BorderLayout();
        ptnrCodePanel.setLayout(ptnrCodeLayout);
        masterPanel.add(ptnrCodePanel, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        ptnrCodeField = new JdbTextField();
        ptnrCodeField.setColumns(8);
        ptnrCodePanel.add(ptnrCodeField);
        ptnrCodeField.setDataSet(masterDataSet);
        ptnrCodeField.setColumnName("PTNR_CODE");
        ptnrCodeFindButton = new JdbButton();
        ptnrCodeFindButton.setDataSet(masterDataSet);
        ptnrCodeFindButton.setColumnName("PTNR_CODE");
        ptnrCodeFindButton.setMargin(new Insets(0, 0, 0, 0));
        ptnrCodeFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        ptnrCodePanel.add(ptnrCodeFindButton, BorderLayout.EAST);
        ptnrNumLabel = new JLabel();
        ptnrNumLabel.setForeground(SystemColor.activeCaption);
        ptnrNumLabel.setText(DataModel.getDefault().getLabel("PARTNER.PTNR_NUM"));
        masterPanel.add(ptnrNumLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        ptnrNumField = new JdbTextField();
        ptnrNumField.setColumns(8);
        ptnrNumField.setDataSet(masterDataSet);
        ptnrNumField.setColumnName("PTNR_NUM");
        masterPanel.add(ptnrNumField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        ptnrNameLabel = new JLabel();
        ptnrNameLabel.setForeground(SystemColor.activeCaption);
        ptnrNameLabel.setText(DataModel.getDefault().getLabel("PARTNER.PTNR_NAME"));
        masterPanel.add(ptnrNameLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        ptnrNameField = new JdbTextField();
        ptnrNameField.setColumns(16);
        ptnrNameField.setDataSet(masterDataSet);
        ptnrNameField.setColumnName("PTNR_NAME");
        masterPanel.add(ptnrNameField, new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        // The tab pane spans grid columns 1 to 8 on row 2, and its two weights of 1.0 give it all
        // the spare space in the master panel.
        tabbedPane = new JTabbedPane();
        masterPanel.add(tabbedPane, new GridBagConstraints(1, 2, 8, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        basicPanel = new JPanel();

        GridBagLayout basicLayout = new GridBagLayout();

        // Even rows are 5-pixel gaps, and the fields sit on the odd rows 1 to 9.
        int[] basicRowHeights = new int[11];
        basicRowHeights[0] = 5;
        basicRowHeights[2] = 5;
        basicRowHeights[4] = 5;
        basicRowHeights[6] = 5;
        basicRowHeights[8] = 5;
        basicRowHeights[10] = 5;
        basicLayout.rowHeights = basicRowHeights;

        int[] basicColumnWidths = new int[7];
        basicColumnWidths[0] = 5;
        basicColumnWidths[3] = 5;
        basicColumnWidths[6] = 5;
        basicLayout.columnWidths = basicColumnWidths;
        basicPanel.setLayout(basicLayout);
        tabbedPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null, basicPanel, null);
        licTypeLabel = new JLabel();
        licTypeLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.LIC_TYPE"));
        basicPanel.add(licTypeLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        licTypeCombo = new JdbComboBox();
        // An empty prototype display value makes the combo box's preferred width independent of
        // its entries. Its code list is still empty when the layout is built.
        licTypeCombo.setPrototypeDisplayValue("");
        licTypeCombo.setDataSet(masterDataSet);
        licTypeCombo.setColumnName("LIC_TYPE_DESC");
        basicPanel.add(licTypeCombo, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        licNumLabel = new JLabel();
        licNumLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.LIC_NUM"));
        basicPanel.add(licNumLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        licNumField = new JdbTextField();
        licNumField.setDataSet(masterDataSet);
        licNumField.setColumnName("LIC_NUM");
        basicPanel.add(licNumField, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        ctrlUnitCodeLabel = new JLabel();
        ctrlUnitCodeLabel.setText(DataModel.getDefault().getLabel("CTRL_UNIT.CTRL_UNIT_CODE"));
        basicPanel.add(ctrlUnitCodeLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        // The controlling-unit code and name are read-only. This class writes them only through
        // copying that matches columns by name, from a company, a unit or the template.
        ctrlUnitCodeField = new JdbTextField();
        ctrlUnitCodeField.setColumns(15);
        ctrlUnitCodeField.setEditable(false);
        basicPanel.add(ctrlUnitCodeField, new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        ctrlUnitCodeField.setDataSet(masterDataSet);
        ctrlUnitCodeField.setColumnName("CTRL_UNIT_CODE");
        ctrlUnitNameLabel = new JLabel();
        ctrlUnitNameLabel.setText(DataModel.getDefault().getLabel("CTRL_UNIT.CTRL_UNIT_NAME"));
        basicPanel.add(ctrlUnitNameLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        ctrlUnitNameField = new JdbTextField();
        ctrlUnitNameField.setColumns(15);
        ctrlUnitNameField.setEditable(false);
        ctrlUnitNameField.setDataSet(masterDataSet);
        ctrlUnitNameField.setColumnName("CTRL_UNIT_NAME");
        basicPanel.add(ctrlUnitNameField, new GridBagConstraints(5, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        sharedLabel = new JLabel();
        sharedLabel.setForeground(SystemColor.activeCaption);
        sharedLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.SHARED"));
        basicPanel.add(sharedLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        sharedCombo = new JdbComboBox();
        sharedCombo.setPrototypeDisplayValue("");
        sharedCombo.setDataSet(masterDataSet);
        sharedCombo.setColumnName("SHARED_DESC");
        basicPanel.add(sharedCombo, new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        recruitableLabel = new JLabel();
        recruitableLabel.setForeground(SystemColor.activeCaption);
        recruitableLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.RECRUITABLE"));
        basicPanel.add(recruitableLabel, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        recruitableCombo = new JdbComboBox();
        recruitableCombo.setPrototypeDisplayValue("");
        recruitableCombo.setDataSet(masterDataSet);
        recruitableCombo.setColumnName("RECRUITABLE_DESC");
        basicPanel.add(recruitableCombo, new GridBagConstraints(5, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        inputCodeLabel = new JLabel();
        inputCodeLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.INPUT_CODE"));
        basicPanel.add(inputCodeLabel, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        inputCodeField = new JdbTextField();
        inputCodeField.setColumns(8);
        inputCodeField.setDataSet(masterDataSet);
        inputCodeField.setColumnName("INPUT_CODE");
        // The weights 0.4 and 0.6 split the row's spare width between the input code and the
        // sequence number.
        basicPanel.add(inputCodeField, new GridBagConstraints(2, 7, 1, 1, 0.4, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        seqNumLabel = new JLabel();
        seqNumLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.SEQ_NUM"));
        basicPanel.add(seqNumLabel, new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        seqNumField = new JdbTextField();
        seqNumField.setColumns(8);
        seqNumField.setDataSet(masterDataSet);
        seqNumField.setColumnName("SEQ_NUM");
        basicPanel.add(seqNumField, new GridBagConstraints(5, 7, 1, 1, 0.6, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        unitStatusLabel = new JLabel();
        unitStatusLabel.setForeground(SystemColor.activeCaption);
        unitStatusLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.UNIT_STATUS"));
        basicPanel.add(unitStatusLabel, new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        unitStatusCombo = new JdbComboBox();
        unitStatusCombo.setPrototypeDisplayValue("");
        unitStatusCombo.setDataSet(masterDataSet);
        unitStatusCombo.setColumnName("UNIT_STATUS_DESC");
        basicPanel.add(unitStatusCombo, new GridBagConstraints(2, 9, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        basicFillerPanel = new JPanel();
        // The filler in the last gap row takes all the spare height, so the basic fields stay at
        // the top of their tab.
        basicPanel.add(basicFillerPanel, new GridBagConstraints(1, 10, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        contactPanel = new JPanel();

        GridBagLayout contactLayout = new GridBagLayout();

        int[] contactRowHeights = new int[13];
        contactRowHeights[0] = 5;
        contactRowHeights[2] = 5;
        contactRowHeights[4] = 5;
        contactRowHeights[6] = 5;
        contactRowHeights[8] = 5;
        contactRowHeights[10] = 5;
        contactRowHeights[12] = 5;
        contactLayout.rowHeights = contactRowHeights;

        int[] contactColumnWidths = new int[7];
        contactColumnWidths[0] = 5;
        contactColumnWidths[3] = 5;
        contactColumnWidths[6] = 5;
        contactLayout.columnWidths = contactColumnWidths;
        contactPanel.setLayout(contactLayout);
        tabbedPane.addTab(DataModel.getDefault().getCaption("CONTACT_INFO"), null, contactPanel, null);
        telLabel = new JLabel();
        telLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.TEL_NUM"));
        contactPanel.add(telLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        telField = new JdbTextField();
        telField.setDataSet(masterDataSet);
        telField.setColumnName("TEL_NUM");
        contactPanel.add(telField, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        faxLabel = new JLabel();
        faxLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.FAX_NUM"));
        contactPanel.add(faxLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        faxField = new JdbTextField();
        faxField.setDataSet(masterDataSet);
        faxField.setColumnName("FAX_NUM");
        contactPanel.add(faxField, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        emailLabel = new JLabel();
        emailLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.EMAIL_ADDR"));
        contactPanel.add(emailLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        emailField = new JdbTextField();
        emailField.setColumns(15);
        emailField.setDataSet(masterDataSet);
        emailField.setColumnName("EMAIL_ADDR");
        contactPanel.add(emailField, new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        websiteLabel = new JLabel();
        websiteLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.WEBSITE"));
        contactPanel.add(websiteLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        websiteField = new JdbTextField();
        websiteField.setColumns(15);
        websiteField.setDataSet(masterDataSet);
        websiteField.setColumnName("WEBSITE");
        contactPanel.add(websiteField, new GridBagConstraints(5, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        addressLabel = new JLabel();
        addressLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.ADDRESS"));
        contactPanel.add(addressLabel, new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        addressPanel = new JPanel();
        addressPanel.setLayout(new BorderLayout());
        // The address panel spans four grid columns, so the address text field and its button run
        // the full width of the tab.
        contactPanel.add(addressPanel, new GridBagConstraints(2, 9, 4, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        addressField = new JdbTextField();
        addressField.setDataSet(masterDataSet);
        addressField.setColumnName("ADDRESS");
        addressPanel.add(addressField);
        // This button is one of the three inputs that prepared locks when multi-address is enabled
        // or the privilege is missing. The ADDRESS column's custom edit listener opens the address
        // editor.
        addressFindButton = new JdbButton();
        addressFindButton.setDataSet(masterDataSet);
        addressFindButton.setColumnName("ADDRESS");
        addressFindButton.setMargin(new Insets(0, 0, 0, 0));
        addressFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        addressPanel.add(addressFindButton, BorderLayout.EAST);
        postcodeLabel = new JLabel();
        postcodeLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.POSTCODE"));
        contactPanel.add(postcodeLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        postcodeField = new JdbTextField();
        postcodeField.setDataSet(masterDataSet);
        postcodeField.setColumnName("POSTCODE");
        contactPanel.add(postcodeField, new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        provinceLabel = new JLabel();
        provinceLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.PROVINCE"));
        contactPanel.add(provinceLabel, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        provinceField = new JdbTextField();
        provinceField.setDataSet(masterDataSet);
        provinceField.setColumnName("PROVINCE");
        contactPanel.add(provinceField, new GridBagConstraints(5, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        cityLabel = new JLabel();
        cityLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.CITY"));
        contactPanel.add(cityLabel, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        cityField = new JdbTextField();
        cityField.setDataSet(masterDataSet);
        cityField.setColumnName("CITY");
        contactPanel.add(cityField, new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        districtLabel = new JLabel();
        districtLabel.setText(DataModel.getDefault().getLabel("SYS_PRSNL.DISTRICT"));
        contactPanel.add(districtLabel, new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        districtField = new JdbTextField();
        districtField.setDataSet(masterDataSet);
        districtField.setColumnName("DISTRICT");
        contactPanel.add(districtField, new GridBagConstraints(5, 7, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        lmCodeLabel = new JLabel();
        lmCodeLabel.setText(DataModel.getDefault().getLabel("LM.LM_CODE"));
        contactPanel.add(lmCodeLabel, new GridBagConstraints(1, 11, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        lmPanel = new JPanel();

        BorderLayout lmLayout = new BorderLayout();
        lmPanel.setLayout(lmLayout);
        contactPanel.add(lmPanel, new GridBagConstraints(2, 11, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        lmCodeField = new JdbTextField();
        lmCodeField.setDataSet(masterDataSet);
        lmCodeField.setColumnName("LM_CODE");
        lmPanel.add(lmCodeField);
        lmFindButton = new JdbButton();
        lmFindButton.setDataSet(masterDataSet);
        lmFindButton.setColumnName("LM_CODE");
        lmFindButton.setMargin(new Insets(0, 0, 0, 0));
        lmFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        lmPanel.add(lmFindButton, BorderLayout.EAST);
        lmNameLabel = new JLabel();
        lmNameLabel.setText(DataModel.getDefault().getLabel("LM.LM_NAME"));
        contactPanel.add(lmNameLabel, new GridBagConstraints(4, 11, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        lmNameField = new JdbTextField();
        // The contact name is written only by the LM_CODE change listener or by name-matched
        // copying, so the field is read-only.
        lmNameField.setEditable(false);
        lmNameField.setDataSet(masterDataSet);
        lmNameField.setColumnName("LM_NAME");
        contactPanel.add(lmNameField, new GridBagConstraints(5, 11, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        contactFillerPanel = new JPanel();
        // The filler takes the spare vertical space, so the contact fields stay at the top.
        contactPanel.add(contactFillerPanel, new GridBagConstraints(1, 12, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        companyPanel = new JPanel();

        GridBagLayout companyLayout = new GridBagLayout();
        // Every row and column minimum is 5 pixels. Fields use the odd rows, and row 22 holds the
        // filler.
        companyLayout.rowHeights = new int[] {5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
        companyLayout.columnWidths = new int[] {5, 5, 5, 5, 5, 5, 5};
        companyPanel.setLayout(companyLayout);
        // INFO_OF is used as a MessageFormat pattern, and the COMPANY caption is inserted into it
        // to title the tab. The partner tab below is titled the same way with the PARTNER caption.
        tabbedPane.addTab(MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"), DataModel.getDefault().getCaption("COMPANY")), null, companyPanel, null);
        natTaxNumLabel = new JLabel();
        natTaxNumLabel.setText(DataModel.getDefault().getLabel("COMPANY.NAT_TAX_NUM"));
        companyPanel.add(natTaxNumLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        natTaxNumField = new JdbTextField();
        natTaxNumField.setColumns(15);
        natTaxNumField.setDataSet(masterDataSet);
        natTaxNumField.setColumnName("NAT_TAX_NUM");
        companyPanel.add(natTaxNumField, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        locTaxNumLabel = new JLabel();
        locTaxNumLabel.setText(DataModel.getDefault().getLabel("COMPANY.LOC_TAX_NUM"));
        companyPanel.add(locTaxNumLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        locTaxNumField = new JdbTextField();
        locTaxNumField.setColumns(15);
        locTaxNumField.setDataSet(masterDataSet);
        locTaxNumField.setColumnName("LOC_TAX_NUM");
        companyPanel.add(locTaxNumField, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        bankLabel = new JLabel();
        bankLabel.setText(DataModel.getDefault().getLabel("COMPANY.BANK"));
        companyPanel.add(bankLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        bankField = new JdbTextField();
        bankField.setDataSet(masterDataSet);
        bankField.setColumnName("BANK");
        companyPanel.add(bankField, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        bankAcNumLabel = new JLabel();
        bankAcNumLabel.setText(DataModel.getDefault().getLabel("COMPANY.BANK_AC_NUM"));
        companyPanel.add(bankAcNumLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        bankAcNumField = new JdbTextField();
        bankAcNumField.setDataSet(masterDataSet);
        bankAcNumField.setColumnName("BANK_AC_NUM");
        companyPanel.add(bankAcNumField, new GridBagConstraints(5, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        regFundLabel = new JLabel();
        regFundLabel.setText(DataModel.getDefault().getLabel("COMPANY.REG_FUND"));
        companyPanel.add(regFundLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        regFundField = new JdbTextField();
        regFundField.setDataSet(masterDataSet);
        regFundField.setColumnName("REG_FUND");
        companyPanel.add(regFundField, new GridBagConstraints(2, 5, 1, 1, 0.3, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        sdPlcyLabel = new JLabel();
        sdPlcyLabel.setText(DataModel.getDefault().getLabel("SD_PLCY.SD_PLCY_NAME"));
        companyPanel.add(sdPlcyLabel, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        sdPlcyCombo = new JdbComboBox();
        sdPlcyCombo.setPrototypeDisplayValue("");
        sdPlcyCombo.setDataSet(masterDataSet);
        sdPlcyCombo.setColumnName("SD_PLCY_NAME");
        companyPanel.add(sdPlcyCombo, new GridBagConstraints(5, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        puNumLabel = new JLabel();
        puNumLabel.setText(DataModel.getDefault().getLabel("DFLT_PU_WAREH.DFLT_PU_WAREH_NUM"));
        companyPanel.add(puNumLabel, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        puPanel = new JPanel();

        BorderLayout puLayout = new BorderLayout();
        puPanel.setLayout(puLayout);
        companyPanel.add(puPanel, new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        puNumField = new JdbTextField();
        puPanel.add(puNumField);
        puNumField.setDataSet(masterDataSet);
        puNumField.setColumnName("DFLT_PU_WAREH_NUM");
        puFindButton = new JdbButton();
        puFindButton.setDataSet(masterDataSet);
        puFindButton.setColumnName("DFLT_PU_WAREH_NUM");
        puFindButton.setMargin(new Insets(0, 0, 0, 0));
        puFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        puPanel.add(puFindButton, BorderLayout.EAST);
        puNameLabel = new JLabel();
        puNameLabel.setText(DataModel.getDefault().getLabel("DFLT_PU_WAREH.DFLT_PU_WAREH_NAME"));
        companyPanel.add(puNameLabel, new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        puNameField = new JdbTextField();
        // The warehouse name fields are read-only. Each one is set by its number's change
        // listener, or by copying when fields are filled in.
        puNameField.setEditable(false);
        puNameField.setDataSet(masterDataSet);
        puNameField.setColumnName("DFLT_PU_WAREH_NAME");
        companyPanel.add(puNameField, new GridBagConstraints(5, 7, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        rpNumLabel = new JLabel();
        rpNumLabel.setText(DataModel.getDefault().getLabel("DFLT_RP_WAREH.DFLT_RP_WAREH_NUM"));
        companyPanel.add(rpNumLabel, new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        rpPanel = new JPanel();

        BorderLayout rpLayout = new BorderLayout();
        rpPanel.setLayout(rpLayout);
        companyPanel.add(rpPanel, new GridBagConstraints(2, 9, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        rpNumField = new JdbTextField();
        rpPanel.add(rpNumField);
        rpNumField.setDataSet(masterDataSet);
        rpNumField.setColumnName("DFLT_RP_WAREH_NUM");
        rpFindButton = new JdbButton();
        rpFindButton.setDataSet(masterDataSet);
        rpFindButton.setColumnName("DFLT_RP_WAREH_NUM");
        rpFindButton.setMargin(new Insets(0, 0, 0, 0));
        rpFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        rpPanel.add(rpFindButton, BorderLayout.EAST);
        rpNameLabel = new JLabel();
        rpNameLabel.setText(DataModel.getDefault().getLabel("DFLT_RP_WAREH.DFLT_RP_WAREH_NAME"));
        companyPanel.add(rpNameLabel, new GridBagConstraints(4, 9, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        rpNameField = new JdbTextField();
        rpNameField.setEditable(false);
        rpNameField.setDataSet(masterDataSet);
        rpNameField.setColumnName("DFLT_RP_WAREH_NAME");
        companyPanel.add(rpNameField, new GridBagConstraints(5, 9, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        slNumLabel = new JLabel();
        slNumLabel.setText(DataModel.getDefault().getLabel("DFLT_SL_WAREH.DFLT_SL_WAREH_NUM"));
        companyPanel.add(slNumLabel, new GridBagConstraints(1, 11, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        slPanel = new JPanel();

        BorderLayout slLayout = new BorderLayout();
        slPanel.setLayout(slLayout);
        companyPanel.add(slPanel, new GridBagConstraints(2, 11, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        slNumField = new JdbTextField();
        slPanel.add(slNumField);
        slNumField.setDataSet(masterDataSet);
        slNumField.setColumnName("DFLT_SL_WAREH_NUM");
        slFindButton = new JdbButton();
        slFindButton.setDataSet(masterDataSet);
        slFindButton.setColumnName("DFLT_SL_WAREH_NUM");
        slFindButton.setMargin(new Insets(0, 0, 0, 0));
        slFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        slPanel.add(slFindButton, BorderLayout.EAST);
        slNameLabel = new JLabel();
        slNameLabel.setText(DataModel.getDefault().getLabel("DFLT_SL_WAREH.DFLT_SL_WAREH_NAME"));
        companyPanel.add(slNameLabel, new GridBagConstraints(4, 11, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        slNameField = new JdbTextField();
        slNameField.setEditable(false);
        slNameField.setDataSet(masterDataSet);
        slNameField.setColumnName("DFLT_SL_WAREH_NAME");
        companyPanel.add(slNameField, new GridBagConstraints(5, 11, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        rsNumLabel = new JLabel();
        rsNumLabel.setText(DataModel.getDefault().getLabel("DFLT_RS_WAREH.DFLT_RS_WAREH_NUM"));
        companyPanel.add(rsNumLabel, new GridBagConstraints(1, 13, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        rsPanel = new JPanel();

        BorderLayout rsLayout = new BorderLayout();
        rsPanel.setLayout(rsLayout);
        companyPanel.add(rsPanel, new GridBagConstraints(2, 13, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        rsNumField = new JdbTextField();
        rsPanel.add(rsNumField);
        rsNumField.setDataSet(masterDataSet);
        rsNumField.setColumnName("DFLT_RS_WAREH_NUM");
        rsFindButton = new JdbButton();
        rsFindButton.setDataSet(masterDataSet);
        rsFindButton.setColumnName("DFLT_RS_WAREH_NUM");
        rsFindButton.setMargin(new Insets(0, 0, 0, 0));
        rsFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        rsPanel.add(rsFindButton, BorderLayout.EAST);
        rsNameLabel = new JLabel();
        rsNameLabel.setText(DataModel.getDefault().getLabel("DFLT_RS_WAREH.DFLT_RS_WAREH_NAME"));
        companyPanel.add(rsNameLabel, new GridBagConstraints(4, 13, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        rsNameField = new JdbTextField();
        rsNameField.setEditable(false);
        rsNameField.setDataSet(masterDataSet);
        rsNameField.setColumnName("DFLT_RS_WAREH_NAME");
        companyPanel.add(rsNameField, new GridBagConstraints(5, 13, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        infNumLabel = new JLabel();
        infNumLabel.setText(DataModel.getDefault().getLabel("DFLT_INF_WAREH.DFLT_INF_WAREH_NUM"));
        companyPanel.add(infNumLabel, new GridBagConstraints(1, 15, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        infPanel = new JPanel();

        BorderLayout infLayout = new BorderLayout();
        infPanel.setLayout(infLayout);
        companyPanel.add(infPanel, new GridBagConstraints(2, 15, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        infNumField = new JdbTextField();
        infPanel.add(infNumField);
        infNumField.setDataSet(masterDataSet);
        infNumField.setColumnName("DFLT_INF_WAREH_NUM");
        infFindButton = new JdbButton();
        infFindButton.setDataSet(masterDataSet);
        infFindButton.setColumnName("DFLT_INF_WAREH_NUM");
        infFindButton.setMargin(new Insets(0, 0, 0, 0));
        infFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        infPanel.add(infFindButton, BorderLayout.EAST);
        infNameLabel = new JLabel();
        infNameLabel.setText(DataModel.getDefault().getLabel("DFLT_INF_WAREH.DFLT_INF_WAREH_NAME"));
        companyPanel.add(infNameLabel, new GridBagConstraints(4, 15, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        infNameField = new JdbTextField();
        infNameField.setEditable(false);
        infNameField.setDataSet(masterDataSet);
        infNameField.setColumnName("DFLT_INF_WAREH_NAME");
        companyPanel.add(infNameField, new GridBagConstraints(5, 15, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        tranNumLabel = new JLabel();
        tranNumLabel.setText(DataModel.getDefault().getLabel("DFLT_TRAN_WAREH.DFLT_TRAN_WAREH_NUM"));
        companyPanel.add(tranNumLabel, new GridBagConstraints(1, 17, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        tranPanel = new JPanel();
        tranPanel.setLayout(new BorderLayout());
        companyPanel.add(tranPanel, new GridBagConstraints(2, 17, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        tranNumField = new JdbTextField();
        tranNumField.setDataSet(masterDataSet);
        tranNumField.setColumnName("DFLT_TRAN_WAREH_NUM");
        tranPanel.add(tranNumField);
        tranFindButton = new JdbButton();
        tranFindButton.setMargin(new Insets(0, 0, 0, 0));
        tranFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        tranFindButton.setDataSet(masterDataSet);
        tranFindButton.setColumnName("DFLT_TRAN_WAREH_NUM");
        tranPanel.add(tranFindButton, BorderLayout.EAST);
        tranNameLabel = new JLabel();
        tranNameLabel.setText(DataModel.getDefault().getLabel("DFLT_TRAN_WAREH.DFLT_TRAN_WAREH_NAME"));
        companyPanel.add(tranNameLabel, new GridBagConstraints(4, 17, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        tranNameField = new JdbTextField();
        tranNameField.setEditable(false);
        tranNameField.setDataSet(masterDataSet);
        tranNameField.setColumnName("DFLT_TRAN_WAREH_NAME");
        companyPanel.add(tranNameField, new GridBagConstraints(5, 17, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        repNumLabel = new JLabel();
        repNumLabel.setText(DataModel.getDefault().getLabel("DFLT_REP_WAREH.DFLT_REP_WAREH_NUM"));
        companyPanel.add(repNumLabel, new GridBagConstraints(1, 19, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        repPanel = new JPanel();
        repPanel.setLayout(new BorderLayout());
        companyPanel.add(repPanel, new GridBagConstraints(2, 19, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        repNumField = new JdbTextField();
        repNumField.setDataSet(masterDataSet);
        repNumField.setColumnName("DFLT_REP_WAREH_NUM");
        repPanel.add(repNumField);
        repFindButton = new JdbButton();
        repFindButton.setMargin(new Insets(0, 0, 0, 0));
        repFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        repFindButton.setDataSet(masterDataSet);
        repFindButton.setColumnName("DFLT_REP_WAREH_NUM");
        repPanel.add(repFindButton, BorderLayout.EAST);
        repNameLabel = new JLabel();
        repNameLabel.setText(DataModel.getDefault().getLabel("DFLT_REP_WAREH.DFLT_REP_WAREH_NAME"));
        companyPanel.add(repNameLabel, new GridBagConstraints(4, 19, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        repNameField = new JdbTextField();
        repNameField.setEditable(false);
        repNameField.setDataSet(masterDataSet);
        repNameField.setColumnName("DFLT_REP_WAREH_NAME");
        companyPanel.add(repNameField, new GridBagConstraints(5, 19, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        rhdNumLabel = new JLabel();
        rhdNumLabel.setText(DataModel.getDefault().getLabel("DFLT_RHD_WAREH.DFLT_RHD_WAREH_NUM"));
        companyPanel.add(rhdNumLabel, new GridBagConstraints(1, 21, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        rhdPanel = new JPanel();
        rhdPanel.setLayout(new BorderLayout());
        companyPanel.add(rhdPanel, new GridBagConstraints(2, 21, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        rhdNumField = new JdbTextField();
        rhdNumField.setDataSet(masterDataSet);
        rhdNumField.setColumnName("DFLT_RHD_WAREH_NUM");
        rhdPanel.add(rhdNumField);
        rhdFindButton = new JdbButton();
        rhdFindButton.setMargin(new Insets(0, 0, 0, 0));
        rhdFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        rhdFindButton.setDataSet(masterDataSet);
        rhdFindButton.setColumnName("DFLT_RHD_WAREH_NUM");
        rhdPanel.add(rhdFindButton, BorderLayout.EAST);
        rhdNameLabel = new JLabel();
        rhdNameLabel.setText(DataModel.getDefault().getLabel("DFLT_RHD_WAREH.DFLT_RHD_WAREH_NAME"));
        companyPanel.add(rhdNameLabel, new GridBagConstraints(4, 21, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        rhdNameField = new JdbTextField();
        rhdNameField.setEditable(false);
        rhdNameField.setDataSet(masterDataSet);
        rhdNameField.setColumnName("DFLT_RHD_WAREH_NAME");
        companyPanel.add(rhdNameField, new GridBagConstraints(5, 21, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        companyFillerPanel = new JPanel();
        // Row 22 is the only row with vertical weight on the company tab, so all extra height goes
        // to this filler, which spans five columns.
        companyPanel.add(companyFillerPanel, new GridBagConstraints(1, 22, 5, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        partnerPanel = new JPanel();

        GridBagLayout partnerLayout = new GridBagLayout();

        int[] partnerColumnWidths = new int[7];
        partnerColumnWidths[0] = 5;
        partnerColumnWidths[3] = 5;
        partnerColumnWidths[6] = 5;
        partnerLayout.columnWidths = partnerColumnWidths;

        int[] partnerRowHeights = new int[7];
        partnerRowHeights[0] = 5;
        partnerRowHeights[2] = 5;
        partnerRowHeights[4] = 5;
        partnerRowHeights[6] = 5;
        partnerLayout.rowHeights = partnerRowHeights;
        partnerPanel.setLayout(partnerLayout);
        tabbedPane.addTab(MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"), DataModel.getDefault().getCaption("PARTNER")), null, partnerPanel, null);
        statusLabel = new JLabel();
        statusLabel.setForeground(SystemColor.activeCaption);
        statusLabel.setText(DataModel.getDefault().getLabel("PARTNER.PTNR_STATUS"));
        partnerPanel.add(statusLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        statusCombo = new JdbComboBox();
        statusCombo.setPrototypeDisplayValue("");
        statusCombo.setDataSet(masterDataSet);
        statusCombo.setColumnName("PTNR_STATUS_DESC");
        partnerPanel.add(statusCombo, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        pcrLvlLabel = new JLabel();
        partnerPanel.add(pcrLvlLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        pcrLvlLabel.setText(DataModel.getDefault().getLabel("PARTNER.PCR_LVL"));
        pcrLvlCombo = new JdbComboBox();
        pcrLvlCombo.setPrototypeDisplayValue("");
        partnerPanel.add(pcrLvlCombo, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        pcrLvlCombo.setDataSet(masterDataSet);
        pcrLvlCombo.setColumnName("PCR_LVL_DESC");
        fwdrNumLabel = new JLabel();
        fwdrNumLabel.setText(DataModel.getDefault().getLabel("DFLT_FWDR.DFLT_FWDR_NUM"));
        partnerPanel.add(fwdrNumLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        fwdrPanel = new JPanel();
        fwdrPanel.setLayout(new BorderLayout());
        partnerPanel.add(fwdrPanel, new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        fwdrNumField = new JdbTextField();
        fwdrNumField.setColumns(15);
        fwdrNumField.setDataSet(masterDataSet);
        fwdrNumField.setColumnName("DFLT_FWDR_NUM");
        fwdrPanel.add(fwdrNumField);
        fwdrFindButton = new JdbButton();
        fwdrFindButton.setMargin(new Insets(0, 0, 0, 0));
        fwdrFindButton.setColumnName("DFLT_FWDR_NUM");
        fwdrFindButton.setDataSet(masterDataSet);
        fwdrFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        fwdrPanel.add(fwdrFindButton, BorderLayout.EAST);
        fwdrNameLabel = new JLabel();
        fwdrNameLabel.setText(DataModel.getDefault().getLabel("DFLT_FWDR.DFLT_FWDR_NAME"));
        partnerPanel.add(fwdrNameLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        fwdrNameField = new JdbTextField();
        fwdrNameField.setColumns(15);
        fwdrNameField.setEnableClearAll(false);
        // Like the warehouse names, the forwarder name changes only through the DFLT_FWDR_NUM
        // listener or name-matched copying.
        fwdrNameField.setEditable(false);
        fwdrNameField.setDataSet(masterDataSet);
        fwdrNameField.setColumnName("DFLT_FWDR_NAME");
        partnerPanel.add(fwdrNameField, new GridBagConstraints(5, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        delivMthdLabel = new JLabel();
        delivMthdLabel.setText(DataModel.getDefault().getLabel("PARTNER.DFLT_DELIV_MTHD"));
        partnerPanel.add(delivMthdLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        delivMthdCombo = new JdbComboBox();
        delivMthdCombo.setPrototypeDisplayValue("");
        delivMthdCombo.setDataSet(masterDataSet);
        delivMthdCombo.setColumnName("DFLT_DELIV_MTHD_DESC");
        partnerPanel.add(delivMthdCombo, new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        deliveryFillerPanel = new JPanel();
        deliveryFillerPanel.setLayout(new BorderLayout());
        // The filler pushes the partner fields to the top of their tab.
        partnerPanel.add(deliveryFillerPanel, new GridBagConstraints(2, 6, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        manCondPanel = new JPanel();
        manCondPanel.setLayout(new BorderLayout());
        // MAN_COND and REMARKS each get a whole tab, with a scrolling text area that fills it.
        tabbedPane.addTab(DataModel.getDefault().getCaption("PARTNER.MAN_COND"), null, manCondPanel, null);
        manCondScroll = new JScrollPane();
        manCondPanel.add(manCondScroll);
        manCondArea = new JdbTextArea();
        manCondArea.setColumnName("MAN_COND");
        manCondArea.setDataSet(masterDataSet);
        manCondScroll.setViewportView(manCondArea);
        remarksPanel = new JPanel();
        remarksPanel.setLayout(new BorderLayout());
        tabbedPane.addTab(DataModel.getDefault().getCaption("SYS_UNIT.REMARKS"), null, remarksPanel, null);
        remarksScroll = new JScrollPane();
        remarksPanel.add(remarksScroll);
        remarksArea = new JdbTextArea();
        remarksArea.setDataSet(masterDataSet);
        remarksArea.setColumnName("REMARKS");
        remarksScroll.setViewportView(remarksArea);

        GridBagLayout footerLayout = new GridBagLayout();

        // The footer has one content row between two 5-pixel gaps. Gap column 4 separates the
        // operator pair from the update-time pair.
        int[] footerRowHeights = new int[3];
        footerRowHeights[0] = 5;
        footerRowHeights[2] = 5;
        footerLayout.rowHeights = footerRowHeights;

        int[] footerColumnWidths = new int[8];
        footerColumnWidths[0] = 5;
        footerColumnWidths[4] = 5;
        footerColumnWidths[7] = 5;
        footerLayout.columnWidths = footerColumnWidths;
        footerPanel = new JPanel();
        footerPanel.setLayout(footerLayout);
        // The footer panel sits on the east side of the inherited formFooterPanel, and
        // newObjectPanel, added below, sits at its leading edge.
        formFooterPanel.add(footerPanel, BorderLayout.EAST);
        oprLabel = new JLabel();
        oprLabel.setText(DataModel.getDefault().getLabel("OPR"));
        footerPanel.add(oprLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        oprCodeLabel = new JdbLabel();
        oprCodeLabel.setDataSet(masterDataSet);
        oprCodeLabel.setColumnName("OPR_CODE");
        footerPanel.add(oprCodeLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        oprNameLabel = new JdbLabel();
        oprNameLabel.setDataSet(masterDataSet);
        oprNameLabel.setColumnName("OPR_NAME");
        footerPanel.add(oprNameLabel, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        updTimeLabel = new JLabel();
        updTimeLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.UPD_TIME"));
        footerPanel.add(updTimeLabel, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        updTimeValue = new JdbLabel();
        updTimeValue.setDataSet(masterDataSet);
        updTimeValue.setColumnName("UPD_TIME");
        footerPanel.add(updTimeValue, new GridBagConstraints(6, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        newObjectPanel = new JPanel();
        formFooterPanel.add(newObjectPanel, BorderLayout.BEFORE_LINE_BEGINS);
        newObjectLabel = new JLabel();
        // NEW_OBJECT and EXTEND_OBJECT are MessageFormat patterns filled with the COMPANY caption.
        // Both labels start hidden.
        newObjectLabel.setText(MessageFormat.format(DataModel.getDefault().getCaption("NEW_OBJECT"), DataModel.getDefault().getCaption("COMPANY")));
        newObjectLabel.setVisible(false);
        newObjectPanel.add(newObjectLabel);
        extendObjectLabel = new JLabel();
        extendObjectLabel.setText(MessageFormat.format(DataModel.getDefault().getCaption("EXTEND_OBJECT"), DataModel.getDefault().getCaption("COMPANY")));
        extendObjectLabel.setVisible(false);
        newObjectPanel.add(extendObjectLabel);
    }

	/**
	 * Registers one picker for fourteen query conditions. Each pick opens a selection dialog and
	 * writes either one code or an array of codes into the condition value. The picker chooses its
	 * branch by condition name, so a name added to the array but not handled below makes pick
	 * return false.
	 */
	protected void prepareConditions() {
        // The codes picked here fill query conditions only. They do not touch masterDataSet.
        ConditionItemsHelper.bindPicker(
                conditionItems,
                new String[] {
                    "PTNR_CODE", "PTNR_NUM", "DFLT_FWDR_NUM", "DFLT_PU_WAREH_NUM", "DFLT_RP_WAREH_NUM",
                    "DFLT_SL_WAREH_NUM", "DFLT_RS_WAREH_NUM", "DFLT_INF_WAREH_NUM", "DFLT_TRAN_WAREH_NUM",
                    "DFLT_REP_WAREH_NUM", "DFLT_RHD_WAREH_NUM", "LM_CODE", "CTRL_UNIT_CODE", "OPR_CODE"
                },
                new ConditionValuePickable() {
                    // OWNER_ID is read once, when the picker object is created. Every later pick
                    // uses the owner of that moment.
                    private BigDecimal ownerId = (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID");

                    // At most one branch runs per call. rtnValue stays null when the dialog
                    // returns null or the name matches no branch.
                    public boolean pick(ConditionItem conditionItem, VariantHolder<Object> val) {
                        Object rtnValue = null;

                        String str = conditionItem.name;

                        // Example: picking three forwarders numbered F1, F2 and F3 gives the array
                        // {F1, F2, F3}. Picking one gives the plain string F1.
                        if (str.equals("DFLT_FWDR_NUM")) {
                            RecordSet rs = null;

                            // The picker is opened in multiple-selection mode. Several rows become
                            // an array of numbers, and a single row becomes one string.
                            rs = SysOwnerUnitSelectDialog.select(PartnerFrame.this, ownerId, "FW", null, true, true);

                            if (rs != null) {
                                int count = rs.recordCount();

                                // A non-null result is taken to hold at least one record, since
                                // record 0 is read without a count check.
                                if (count > 1) {
                                    String[] values = new String[count];

                                    for (int i = 0; i < count; i++) {
                                        values[i] = rs.getRecord(i).getField("UNIT_NUM").getString();
                                    }

                                    rtnValue = values;
                                } else {
                                    rtnValue = rs.getRecord(0).getField("UNIT_NUM").getString();
                                }
                            }
                        } else if (str.equals("DFLT_PU_WAREH_NUM") || str.equals("DFLT_RP_WAREH_NUM")
                			|| str.equals("DFLT_SL_WAREH_NUM") || str.equals("DFLT_RS_WAREH_NUM")
                			|| str.equals("DFLT_INF_WAREH_NUM") || str.equals("DFLT_TRAN_WAREH_NUM")
                			|| conditionItem.name.equals("DFLT_REP_WAREH_NUM") || conditionItem.name.equals("DFLT_RHD_WAREH_NUM")
                		) {
                            RecordSet rs = null;

        					// All eight default-warehouse conditions share this branch and pass
        					// the unit type "WH", not the deliverable or receivable lists.
        					rs = SysOwnerUnitSelectDialog.select(PartnerFrame.this, ownerId, "WH", null, true, true);

                            if (rs != null) {
                                int count = rs.recordCount();

                                if (count > 1) {
                                    String[] values = new String[count];

                                    for (int i = 0; i < count; i++) {
                                        values[i] = rs.getRecord(i).getField("UNIT_NUM").getString();
                                    }

                                    rtnValue = values;
                                } else {
                                    rtnValue = rs.getRecord(0).getField("UNIT_NUM").getString();
                                }
                            }
                        } else if (str.equals("OPR_CODE")) {
                            RecordSet rs = null;

                            // The operator condition is filled with PRSNL_CODE values from the
                            // owner's personnel, with "US" as the type argument.
                            rs = SysOwnerPersonnelSelectDialog.select(PartnerFrame.this, ownerId, "US", null, true, true);

                            if (rs != null) {
                                int count = rs.recordCount();

                                if (count > 1) {
                                    String[] values = new String[count];

                                    for (int i = 0; i < count; i++) {
                                        values[i] = rs.getRecord(i).getField("PRSNL_CODE").getString();
                                    }

                                    rtnValue = values;
                                } else {
                                    rtnValue =
                                        rs.getRecord(0).getField("PRSNL_CODE").getString();
                                }
                            }
                        } else if (str.equals("CTRL_UNIT_CODE")) {
                            RecordSet rs = null;

                            // The controlling-unit branch passes null where the other unit pickers
                            // pass a type code, and it returns UNIT_CODE values.
                            rs = SysOwnerUnitSelectDialog.select(PartnerFrame.this, ownerId, null, null, true, true);

                            if (rs != null) {
                                int count = rs.recordCount();

                                if (count > 1) {
                                    String[] values = new String[count];

                                    for (int i = 0; i < count; i++) {
                                        values[i] = rs.getRecord(i).getField("UNIT_CODE").getString();
                                    }

                                    rtnValue = values;
                                } else {
                                    rtnValue = rs.getRecord(0).getField("UNIT_CODE").getString();
                                }
                            }
                        } else if (str.equals("LM_CODE")) {
                            RecordSet rs = null;

                            // The contact-person picker is given no owner, just as the LM_CODE
                            // change listener looks people up without an owner.
                            rs = SysPersonnelSelectDialog.select(PartnerFrame.this, null, true, true);

                            if (rs != null) {
                                int count = rs.recordCount();

                                if (count > 1) {
                                    String[] values = new String[count];

                                    for (int i = 0; i < count; i++) {
                                        values[i] = rs.getRecord(i).getField("PRSNL_CODE").getString();
                                    }

                                    rtnValue = values;
                                } else {
                                    rtnValue =
                                        rs.getRecord(0).getField("PRSNL_CODE").getString();
                                }
                            }
                        } else if (str.equals("PTNR_CODE") || str.equals("PTNR_NUM")) {
                            // Partner code and number share one picker, which returns UNIT_CODE or
                            // UNIT_NUM to match the condition.
                            String columnName = "";
                            RecordSet rs = null;

                            if (str.equals("PTNR_CODE")) {
                                columnName = "UNIT_CODE";
                            } else {
                                columnName = "UNIT_NUM";
                            }

                            rs = SysOwnerUnitSelectDialog.select(PartnerFrame.this, ownerId, "PT", null, true, true);

                            if (rs != null) {
                                int count = rs.recordCount();

                                if (count > 1) {
                                    String[] values = new String[count];

                                    for (int i = 0; i < count; i++) {
                                        values[i] = rs.getRecord(i).getField(columnName).getString();
                                    }

                                    rtnValue = values;
                                } else {
                                    rtnValue = rs.getRecord(0).getField(columnName).getString();
                                }
                            }
                        }

                        // pick reports true only when a value was chosen. Cancelling leaves val
                        // unchanged.
                        if (rtnValue != null) {
                            val.value = rtnValue;
                        }

                        if (rtnValue != null) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                });
    }

    /**
     * Backs the ADDRESS column's custom edit. itemCodes lists the five address columns in one
     * semicolon-separated string, the form that AddressEditor's getAddress and setAddress are
     * given here.
     */
    private class MasterDataSetAddressColumnCustomEditListener implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            String itemCodes = "POSTCODE;PROVINCE;CITY;DISTRICT;ADDRESS";

			// The editor gets the current values of the five address columns. A null result means
			// the user cancelled, and the column is left as it was.
			HashMap map = AddressEditor.defaultEditor.edit(PartnerFrame.this, "SYS_UNIT.ADDRESS", AddressEditor.getAddress(dataSet, itemCodes));

			if (map != null) {
                // All five address columns are written from the map before the return value is
                // built, so ADDRESS already holds its new text when it is read back.
                AddressEditor.setAddress(dataSet, itemCodes, map);

                Variant rtn = new Variant();

                // setAddress has already written every address column. The returned value is the
                // column's new content, so the column does not change it again.
                rtn.setString(dataSet.getString(column.getColumnName()));

                return rtn;
            } else {
                return null;
            }
        }
    }

    /**
     * Resolves a typed or picked forwarder number into DFLT_FWDR_ID and DFLT_FWDR_NAME. Example:
     * the picker returns F01 and caches its record, and validate finds F01 equal to the cache,
     * skips the server, copies id and name, and clears the cache. Typing F02 afterwards finds no
     * cache, so SysUnitHelper.get is called for the owner's units.
     */
    private class MasterDataSetDfltFwdrNumColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant val) {
            // While another unit's fields are being copied in, the copied values are taken as they
            // are, with no lookup and no change to the related id or name columns.
            if (fillingFields) return;

            // An empty number is stored as null, and the related id and name are cleared with it.
            // An empty entry therefore removes the default forwarder rather than failing
            // validation.
            if (val.getString().length() == 0) {
                val.setNull(1);
                dataSet.setAssignedNull("DFLT_FWDR_ID");
                dataSet.setAssignedNull("DFLT_FWDR_NAME");
            } else {
                // The custom-edit dialog leaves the picked record in fwdrRecord. If the value
                // being validated matches that record's UNIT_NUM, the remote lookup is skipped;
                // otherwise the typed number is looked up within the owner's units. On lookup
                // failure a DataAwareException is raised, naming fwdrNumField, and the value is
                // refused.
                if ((fwdrRecord == null) ||
                    (!(fwdrRecord.getField("UNIT_NUM").getString().equals(val.getString())))) {

                    VariantHolder rs = new VariantHolder();

                    rs.value = new TransientRecordSet();

                    VariantHolder errMsg = new VariantHolder();

                    try {
                        // The lookup is scoped by the session OWNER_ID with the unit type "FW",
                        // and the typed text, as val.toString(), is the key. The frame is passed
                        // along with the result and message holders.
                        if (!SysUnitHelper.get((BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"), val.toString(),
                                			"FW", true, PartnerFrame.this, rs, errMsg)) {

                            throw new java.lang.Exception((String)errMsg.value);
                        } else {
                            fwdrRecord = ((RecordSet)rs.value).getRecord(0);
                            // The value is replaced with UNIT_NUM from the returned record, so the
                            // column stores the number exactly as the server has it.
                            val.setString(fwdrRecord.getField("UNIT_NUM").getString());
                        }
                    } catch (Exception e) {
                        throw new DataAwareException(1004, e.getMessage(), column, fwdrNumField);
                    }
                }

                // The hidden id and the displayed name are always set from the same record as the
                // number, so the three stay consistent. The cached record is cleared after use, so
                // the next typed value always triggers a fresh lookup.
                dataSet.setBigDecimal("DFLT_FWDR_ID", fwdrRecord.getField("UNIT_ID").getNumber());
                dataSet.setString("DFLT_FWDR_NAME", fwdrRecord.getField("UNIT_NAME").getString());
                fwdrRecord = null;
            }
        }
    }

    /**
     * Opens the owner's unit picker for "FW" with false as the fifth argument, where the condition
     * picker passes true. It returns the first record's UNIT_NUM as the new column value, or null
     * when the dialog returns null.
     */
    private class MasterDataSetDfltFwdrNumColumnCustomEditListener implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet rs = null;

            rs = SysOwnerUnitSelectDialog.select(PartnerFrame.this,
            										(BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
                                            		"FW", null, false, true);

            if (rs != null) {
                // Only the first selected record is used. It is cached so that validate can reuse
                // it when the returned number reaches the column.
                fwdrRecord = rs.getRecord(0);

                Variant rtn = new Variant(Variant.STRING);

                rtn.setString(fwdrRecord.getField("UNIT_NUM").getString());

                return rtn;
            } else {
                return null;
            }
        }
    }

    /**
     * Works like the forwarder listener, but for DFLT_INF_WAREH. The cached infRecord lets a
     * picked number through without a server call.
     */
    private class MasterDataSetDfltInfWarehNumColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant val) {
            if (fillingFields) return;

            // Clearing the number clears the warehouse link. Example: deleting the text in
            // infNumField nulls DFLT_INF_WAREH_NUM, DFLT_INF_WAREH_ID and DFLT_INF_WAREH_NAME
            // together.
            if (val.getString().length() == 0) {
                val.setNull(1);
                dataSet.setAssignedNull("DFLT_INF_WAREH_ID");
                dataSet.setAssignedNull("DFLT_INF_WAREH_NAME");
            } else {
                if ((infRecord == null) ||
                    (!(infRecord.getField("UNIT_NUM").getString().equals(val.getString())))) {

                    VariantHolder rs = new VariantHolder();

                    rs.value = new TransientRecordSet();

                    VariantHolder errMsg = new VariantHolder();

                    try {
                        // Unlike the forwarder, which is looked up within the session's OWNER_ID,
                        // warehouses are looked up within the units of the partner itself, keyed
                        // by the row's PTNR_ID. The unit type passed here is the fixed "WH".
                        if (!SysUnitHelper.get(dataSet.getBigDecimal("PTNR_ID"), val.toString(),
                                			"WH", true, PartnerFrame.this, rs, errMsg)) {

                    		throw new java.lang.Exception((String)errMsg.value);
                        } else {
                            // Record 0 is taken as the match. When get succeeds, its result is
                            // taken to hold at least one record.
                            infRecord = ((RecordSet)rs.value).getRecord(0);
                            val.setString(infRecord.getField("UNIT_NUM").getString());
                        }
                    } catch (Exception e) {
                        throw new DataAwareException(1004, e.getMessage(), column, infNumField);
                    }
                }

                // This runs on both paths, after a fresh lookup or with the cached pick, so
                // infRecord is set at this point in either case.
                dataSet.setBigDecimal("DFLT_INF_WAREH_ID", infRecord.getField("UNIT_ID").getNumber());
                dataSet.setString("DFLT_INF_WAREH_NAME", infRecord.getField("UNIT_NAME").getString());
                infRecord = null;
            }
        }
    }

    /**
     * Picker for the INF warehouse. Only the first record of the selection is used, and it is
     * cached in infRecord for the change listener.
     */
    private class MasterDataSetDfltInfWarehNumColumnCustomEditListener implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet rs = null;

            // The picker is scoped to PTNR_ID, the same scope its validate listener uses. A number
            // chosen here therefore passes validation through the cached infRecord without a
            // second lookup.
            rs = SysOwnerUnitSelectDialog.select(PartnerFrame.this, dataSet.getBigDecimal("PTNR_ID"), "WH", null, false, true);

            if (rs != null) {
                infRecord = rs.getRecord(0);

                Variant rtn = new Variant(Variant.STRING);

                rtn.setString(infRecord.getField("UNIT_NUM").getString());

                return rtn;
            } else {
                return null;
            }
        }
    }

    /**
     * Resolves the PU warehouse number. The lookup is scoped by the row's current PTNR_ID, so the
     * result depends on the partner code having been resolved first; changing the code later does
     * not run this listener again.
     */
    private class MasterDataSetDfltPuWarehNumColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant val) {
            if (fillingFields) return;

            if (val.getString().length() == 0) {
                val.setNull(1);
                dataSet.setAssignedNull("DFLT_PU_WAREH_ID");
                dataSet.setAssignedNull("DFLT_PU_WAREH_NAME");
            } else {
                if ((puRecord == null) ||
                    (!(puRecord.getField("UNIT_NUM").getString().equals(val.getString())))) {

                    VariantHolder rs = new VariantHolder();

                    rs.value = new TransientRecordSet();

                    VariantHolder errMsg = new VariantHolder();

                    try {
                        // The PU warehouse accepts the types listed in receivableWhTypes, so its
                        // lookup honours the RECEIVABLE_WAREHOUSE_TYPES setting.
                        if (!SysUnitHelper.get(dataSet.getBigDecimal("PTNR_ID"), val.toString(),
                                			receivableWhTypes, true, PartnerFrame.this, rs, errMsg)) {

                        	throw new java.lang.Exception((String)errMsg.value);
                        } else {
                            puRecord = ((RecordSet)rs.value).getRecord(0);
                            val.setString(puRecord.getField("UNIT_NUM").getString());
                        }
                    } catch (Exception e) {
                        throw new DataAwareException(1004, e.getMessage(), column, puNumField);
                    }
                }

                // The id and the name are copied before puRecord is cleared. Clearing it means
                // that typing the same number again still goes to the server.
                dataSet.setBigDecimal("DFLT_PU_WAREH_ID", puRecord.getField("UNIT_ID").getNumber());
                dataSet.setString("DFLT_PU_WAREH_NAME", puRecord.getField("UNIT_NAME").getString());
                puRecord = null;
            }
        }
    }

    private class MasterDataSetDfltPuWarehNumColumnCustomEditListener implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet rs = null;

            // The picker is filtered by the same receivable type list that the validate listener
            // checks, so any unit picked here is accepted.
            rs = SysOwnerUnitSelectDialog.select(PartnerFrame.this, dataSet.getBigDecimal("PTNR_ID"), receivableWhTypes, null, false, true);

            // The first selected record is cached for the change listener, which then finds the
            // numbers equal and skips its lookup.
            if (rs != null) {
                puRecord = rs.getRecord(0);

                Variant rtn = new Variant(Variant.STRING);

                rtn.setString(puRecord.getField("UNIT_NUM").getString());

                return rtn;
            } else {
                return null;
            }
        }
    }

    /**
     * Resolves the REP warehouse number with the fixed type "WH" and the PTNR_ID scope. repRecord
     * carries the pick from its custom edit listener.
     */
    private class MasterDataSetDfltRepWarehNumColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant val) {
            if (fillingFields) return;

            if (val.getString().length() == 0) {
                val.setNull(1);
                dataSet.setAssignedNull("DFLT_REP_WAREH_ID");
                dataSet.setAssignedNull("DFLT_REP_WAREH_NAME");
            } else {
                if ((repRecord == null) ||
                    (!(repRecord.getField("UNIT_NUM").getString().equals(val.getString())))) {

                    VariantHolder rs = new VariantHolder();

                    rs.value = new TransientRecordSet();

                    VariantHolder errMsg = new VariantHolder();

                    try {
                        // The matching custom edit listener uses the same scope and type, and a
                        // number picked there skips this call through the cached repRecord.
                        if (!SysUnitHelper.get(dataSet.getBigDecimal("PTNR_ID"), val.toString(),
                                			"WH", true, PartnerFrame.this, rs, errMsg)) {

                    		throw new java.lang.Exception((String)errMsg.value);
                        } else {
                            repRecord = ((RecordSet)rs.value).getRecord(0);
                            val.setString(repRecord.getField("UNIT_NUM").getString());
                        }
                    } catch (Exception e) {
                        // The exception names repNumField and carries the message from the failed
                        // lookup or from errMsg.
                        throw new DataAwareException(1004, e.getMessage(), column, repNumField);
                    }
                }

                dataSet.setBigDecimal("DFLT_REP_WAREH_ID", repRecord.getField("UNIT_ID").getNumber());
                dataSet.setString("DFLT_REP_WAREH_NAME", repRecord.getField("UNIT_NAME").getString());
                repRecord = null;
            }
        }
    }

    /**
     * Returns the chosen REP warehouse number, or null when the dialog returns nothing, and caches
     * the chosen record in repRecord.
     */
    private class MasterDataSetDfltRepWarehNumColumnCustomEditListener implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet rs = null;

            rs = SysOwnerUnitSelectDialog.select(PartnerFrame.this, dataSet.getBigDecimal("PTNR_ID"), "WH", null, false, true);

            if (rs != null) {
                repRecord = rs.getRecord(0);

                Variant rtn = new Variant(Variant.STRING);

                rtn.setString(repRecord.getField("UNIT_NUM").getString());

                return rtn;
            } else {
                return null;
            }
        }
    }

    /**
     * Resolves the RHD warehouse number, in the same way as REP: PTNR_ID scope, type "WH", and a
     * cache in rhdRecord that is cleared after each use.
     */
    private class MasterDataSetDfltRhdWarehNumColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant val) {
            if (fillingFields) return;

            // Example: typing W5 with no cached pick calls SysUnitHelper.get(PTNR_ID, "W5", "WH",
            // ...). On success DFLT_RHD_WAREH_ID and DFLT_RHD_WAREH_NAME come from record 0, and
            // on failure the value is refused.
            if (val.getString().length() == 0) {
                val.setNull(1);
                dataSet.setAssignedNull("DFLT_RHD_WAREH_ID");
                dataSet.setAssignedNull("DFLT_RHD_WAREH_NAME");
            } else {
                if ((rhdRecord == null) ||
                    (!(rhdRecord.getField("UNIT_NUM").getString().equals(val.getString())))) {

                    VariantHolder rs = new VariantHolder();

                    rs.value = new TransientRecordSet();

                    VariantHolder errMsg = new VariantHolder();

                    try {
                        if (!SysUnitHelper.get(dataSet.getBigDecimal("PTNR_ID"), val.toString(),
                                			"WH", true, PartnerFrame.this, rs, errMsg)) {

                    		throw new java.lang.Exception((String)errMsg.value);
                        } else {
                            rhdRecord = ((RecordSet)rs.value).getRecord(0);
                            val.setString(rhdRecord.getField("UNIT_NUM").getString());
                        }
                    } catch (Exception e) {
                        throw new DataAwareException(1004, e.getMessage(), column, rhdNumField);
                    }
                }

                dataSet.setBigDecimal("DFLT_RHD_WAREH_ID", rhdRecord.getField("UNIT_ID").getNumber());
                dataSet.setString("DFLT_RHD_WAREH_NAME", rhdRecord.getField("UNIT_NAME").getString());
                rhdRecord = null;
            }
        }
    }

    /**
     * Single selection under the row's PTNR_ID. The returned UNIT_NUM is then checked against
     * rhdRecord by the change listener.
     */
    private class MasterDataSetDfltRhdWarehNumColumnCustomEditListener implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet rs = null;

            rs = SysOwnerUnitSelectDialog.select(PartnerFrame.this, dataSet.getBigDecimal("PTNR_ID"), "WH", null, false, true);

            if (rs != null) {
                rhdRecord = rs.getRecord(0);

                Variant rtn = new Variant(Variant.STRING);

                rtn.setString(rhdRecord.getField("UNIT_NUM").getString());

                return rtn;
            } else {
                return null;
            }
        }
    }

    /**
     * Resolves the RP warehouse number. The picker and the lookup both use deliverableWhTypes, so
     * DELIVERABLE_WAREHOUSE_TYPES affects both in the same way, and with that parameter empty the
     * list is "WH", as for the fixed-type warehouses.
     */
    private class MasterDataSetDfltRpWarehNumColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant val) {
            if (fillingFields) return;

            if (val.getString().length() == 0) {
                val.setNull(1);
                dataSet.setAssignedNull("DFLT_RP_WAREH_ID");
                dataSet.setAssignedNull("DFLT_RP_WAREH_NAME");
            } else {
                if ((rpRecord == null) ||
                    (!(rpRecord.getField("UNIT_NUM").getString().equals(val.getString())))) {

                    VariantHolder rs = new VariantHolder();

                    rs.value = new TransientRecordSet();

                    VariantHolder errMsg = new VariantHolder();

                    try {
                        // The RP warehouse accepts the types listed in deliverableWhTypes, so its
                        // lookup honours the DELIVERABLE_WAREHOUSE_TYPES setting.
                        if (!SysUnitHelper.get(dataSet.getBigDecimal("PTNR_ID"), val.toString(),
                                			deliverableWhTypes, true, PartnerFrame.this, rs, errMsg)) {

                    		throw new java.lang.Exception((String)errMsg.value);
                        } else {
                            rpRecord = ((RecordSet)rs.value).getRecord(0);
                            val.setString(rpRecord.getField("UNIT_NUM").getString());
                        }
                    } catch (Exception e) {
                        throw new DataAwareException(1004, e.getMessage(), column, rpNumField);
                    }
                }

                dataSet.setBigDecimal("DFLT_RP_WAREH_ID", rpRecord.getField("UNIT_ID").getNumber());
                dataSet.setString("DFLT_RP_WAREH_NAME", rpRecord.getField("UNIT_NAME").getString());
                rpRecord = null;
            }
        }
    }

    /**
     * Returns the chosen RP warehouse number and caches its record in rpRecord for the change
     * listener.
     */
    private class MasterDataSetDfltRpWarehNumColumnCustomEditListener implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet rs = null;

            // The picker is filtered by the same deliverable type list that the validate listener
            // checks.
            rs = SysOwnerUnitSelectDialog.select(PartnerFrame.this, dataSet.getBigDecimal("PTNR_ID"), deliverableWhTypes, null, false, true);

            if (rs != null) {
                rpRecord = rs.getRecord(0);

                Variant rtn = new Variant(Variant.STRING);

                rtn.setString(rpRecord.getField("UNIT_NUM").getString());

                return rtn;
            } else {
                return null;
            }
        }
    }

    /**
     * Resolves the RS warehouse number, filtered by receivableWhTypes like PU. Example: with
     * RECEIVABLE_WAREHOUSE_TYPES giving "A|B", both the lookup and the picker get "A;B".
     */
    private class MasterDataSetDfltRsWarehNumColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant val) {
            if (fillingFields) return;

            if (val.getString().length() == 0) {
                val.setNull(1);
                dataSet.setAssignedNull("DFLT_RS_WAREH_ID");
                dataSet.setAssignedNull("DFLT_RS_WAREH_NAME");
            } else {
                if ((rsRecord == null) ||
                    (!(rsRecord.getField("UNIT_NUM").getString().equals(val.getString())))) {

                    VariantHolder rs = new VariantHolder();

                    rs.value = new TransientRecordSet();

                    VariantHolder errMsg = new VariantHolder();

                    try {
                        // The RS warehouse shares the receivable type list with the PU warehouse.
                        if (!SysUnitHelper.get(dataSet.getBigDecimal("PTNR_ID"), val.toString(),
                                			receivableWhTypes, true, PartnerFrame.this, rs, errMsg)) {

                    		throw new java.lang.Exception((String)errMsg.value);
                        } else {
                            rsRecord = ((RecordSet)rs.value).getRecord(0);
                            val.setString(rsRecord.getField("UNIT_NUM").getString());
                        }
                    } catch (Exception e) {
                        throw new DataAwareException(1004, e.getMessage(), column, rsNumField);
                    }
                }

                // All three columns come from rsRecord: the value from UNIT_NUM, the id from
                // UNIT_ID and the name from UNIT_NAME.
                dataSet.setBigDecimal("DFLT_RS_WAREH_ID", rsRecord.getField("UNIT_ID").getNumber());
                dataSet.setString("DFLT_RS_WAREH_NAME", rsRecord.getField("UNIT_NAME").getString());
                rsRecord = null;
            }
        }
    }

    /**
     * Uses the same scope and type list as the RS change listener, and caches the first selected
     * record in rsRecord.
     */
    private class MasterDataSetDfltRsWarehNumColumnCustomEditListener implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet rs = null;

            rs = SysOwnerUnitSelectDialog.select(PartnerFrame.this, dataSet.getBigDecimal("PTNR_ID"), receivableWhTypes, null, false, true);

            if (rs != null) {
                rsRecord = rs.getRecord(0);

                Variant rtn = new Variant(Variant.STRING);

                rtn.setString(rsRecord.getField("UNIT_NUM").getString());

                return rtn;
            } else {
                return null;
            }
        }
    }

    /**
     * Resolves the SL warehouse number, sharing deliverableWhTypes with RP. slRecord is the
     * hand-off from its picker.
     */
    private class MasterDataSetDfltSlWarehNumColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant val) {
            if (fillingFields) return;

            if (val.getString().length() == 0) {
                val.setNull(1);
                dataSet.setAssignedNull("DFLT_SL_WAREH_ID");
                dataSet.setAssignedNull("DFLT_SL_WAREH_NAME");
            } else {
                if ((slRecord == null) ||
                    (!(slRecord.getField("UNIT_NUM").getString().equals(val.getString())))) {

                    VariantHolder rs = new VariantHolder();

                    rs.value = new TransientRecordSet();

                    VariantHolder errMsg = new VariantHolder();

                    try {
                        // The SL warehouse shares the deliverable type list with the RP warehouse.
                        if (!SysUnitHelper.get(dataSet.getBigDecimal("PTNR_ID"), val.toString(),
                                			deliverableWhTypes, true, PartnerFrame.this, rs, errMsg)) {

                    		throw new java.lang.Exception((String)errMsg.value);
                        } else {
                            slRecord = ((RecordSet)rs.value).getRecord(0);
                            val.setString(slRecord.getField("UNIT_NUM").getString());
                        }
                    } catch (Exception e) {
                        throw new DataAwareException(1004, e.getMessage(), column, slNumField);
                    }
                }

                dataSet.setBigDecimal("DFLT_SL_WAREH_ID", slRecord.getField("UNIT_ID").getNumber());
                dataSet.setString("DFLT_SL_WAREH_NAME", slRecord.getField("UNIT_NAME").getString());
                slRecord = null;
            }
        }
    }

    /**
     * Picker for the SL warehouse under the row's PTNR_ID. Its first record is cached in slRecord
     * and its UNIT_NUM is returned.
     */
    private class MasterDataSetDfltSlWarehNumColumnCustomEditListener implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet rs = null;

            rs = SysOwnerUnitSelectDialog.select(PartnerFrame.this, dataSet.getBigDecimal("PTNR_ID"), deliverableWhTypes, null, false, true);

            if (rs != null) {
                slRecord = rs.getRecord(0);

                Variant rtn = new Variant(Variant.STRING);

                rtn.setString(slRecord.getField("UNIT_NUM").getString());

                return rtn;
            } else {
                return null;
            }
        }
    }

    /**
     * Resolves the TRAN warehouse number with the fixed type "WH" and the PTNR_ID scope, caching
     * through tranRecord.
     */
    private class MasterDataSetDfltTranWarehNumColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant val) {
            if (fillingFields) return;

            if (val.getString().length() == 0) {
                val.setNull(1);
                dataSet.setAssignedNull("DFLT_TRAN_WAREH_ID");
                dataSet.setAssignedNull("DFLT_TRAN_WAREH_NAME");
            } else {
                // The cache check compares exact strings. A typed value that differs from the
                // picked UNIT_NUM in any character, including case or spaces, leads to a server
                // lookup.
                if ((tranRecord == null) ||
                    (!(tranRecord.getField("UNIT_NUM").getString().equals(val.getString())))) {

                    VariantHolder rs = new VariantHolder();

                    rs.value = new TransientRecordSet();

                    VariantHolder errMsg = new VariantHolder();

                    try {
                        if (!SysUnitHelper.get(dataSet.getBigDecimal("PTNR_ID"), val.toString(),
                                			"WH", true, PartnerFrame.this, rs, errMsg)) {

                    		throw new java.lang.Exception((String)errMsg.value);
                        } else {
                            tranRecord = ((RecordSet)rs.value).getRecord(0);
                            val.setString(tranRecord.getField("UNIT_NUM").getString());
                        }
                    } catch (Exception e) {
                        throw new DataAwareException(1004, e.getMessage(), column, tranNumField);
                    }
                }

                dataSet.setBigDecimal("DFLT_TRAN_WAREH_ID", tranRecord.getField("UNIT_ID").getNumber());
                dataSet.setString("DFLT_TRAN_WAREH_NAME", tranRecord.getField("UNIT_NAME").getString());
                tranRecord = null;
            }
        }
    }

    /**
     * Returns the chosen TRAN warehouse number, or null when the dialog returns nothing.
     */
    private class MasterDataSetDfltTranWarehNumColumnCustomEditListener implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet rs = null;

            rs = SysOwnerUnitSelectDialog.select(PartnerFrame.this, dataSet.getBigDecimal("PTNR_ID"), "WH", null, false, true);

            if (rs != null) {
                tranRecord = rs.getRecord(0);

                Variant rtn = new Variant(Variant.STRING);

                rtn.setString(tranRecord.getField("UNIT_NUM").getString());

                return rtn;
            } else {
                return null;
            }
        }
    }

    /**
     * Attached in the constructor after buildComponents. Its only handler fills each newly
     * inserted master row.
     */
    private class MasterDataSetEditListener extends EditAdapter {
        /**
         * Example: with no template, a new row gets PTNR_STATUS and UNIT_STATUS "A" and
         * RECRUITABLE and SHARED "T", and nothing else. These four are among the columns that
         * validateMaster requires.
         */
        public void inserted(DataSet dataSet) {
            // Status, recruitable and shared flags get fixed defaults before the template is
            // applied, so a template record can override them.
            dataSet.setString("PTNR_STATUS", "A");
            dataSet.setString("UNIT_STATUS", "A");
            dataSet.setString("RECRUITABLE", "T");
            dataSet.setString("SHARED", "T");

            // templetRecord is null unless prepareData found a template partner, in which case new
            // rows get only the fixed defaults.
            if (templetRecord != null) {
				// Fields are walked by index and named from the record's format, so the order of
				// the template's fields does not matter.
				for (int i = 0; i < templetRecord.fieldCount(); i++) {
					String columnName = templetRecord.getFormat().getFields().get(i).getName();

					// Identity fields, operator fields, update time and most default warehouse
					// columns are never taken from the template. Fields that have no matching
					// column in the data set are skipped.
					if (columnName.equals("PTNR_ID") || columnName.equals("PTNR_CODE") || columnName.equals("PTNR_NUM") || columnName.equals("PTNR_NAME")
							|| columnName.equals("OPR_ID") || columnName.equals("OPR_CODE") || columnName.equals("OPR_NAME") || columnName.equals("UPD_TIME")
							|| columnName.startsWith("DFLT_PU_WAREH")
							|| columnName.startsWith("DFLT_RP_WAREH")
							|| columnName.startsWith("DFLT_SL_WAREH")
							|| columnName.startsWith("DFLT_RS_WAREH")
							|| columnName.startsWith("DFLT_INF_WAREH")
							|| columnName.startsWith("DFLT_TRAN_WAREH")
							|| columnName.startsWith("DFLT_REP_WAREH")
							|| columnName.startsWith("DFLT_RHD_WAREH")
							|| dataSet.hasColumn(columnName) == null) {

						// The warehouse columns are skipped by prefix, so the ids, numbers and
						// names of all eight default warehouses stay empty. The forwarder, the
						// delivery method and other fields can still come from the template.
						continue;
					}

					// Each template value is converted to the data type of the target column
					// before it is set.
					dataSet.setVariant(columnName,
										DataSetHelper.getValueFromField(dataSet.getColumn(columnName).getDataType(), templetRecord.getField(columnName)));
				}
			}
        }
    }

    /**
     * Resolves LM_CODE into LM_ID and LM_NAME with the same cache hand-off as the unit numbers,
     * but through personnel records.
     */
    private class MasterDataSetLmCodeColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant val) {
            // While fields are being filled in, the contact person code is taken without a lookup.
            if (fillingFields) return;
            // An empty code clears the contact person: LM_CODE becomes null, and LM_ID and LM_NAME
            // are nulled with it.
            if (val.getString().length() == 0) {
                val.setNull(1);
                dataSet.setAssignedNull("LM_ID");
                dataSet.setAssignedNull("LM_NAME");
            } else {
                if ((lmRecord == null) ||
                    (!(lmRecord.getField("PRSNL_CODE").getString().equals(val.getString())))) {
                    VariantHolder rs = new VariantHolder();
                    rs.value = new TransientRecordSet();
                    VariantHolder errMsg = new VariantHolder();
                    try {
                        // The contact person is looked up by code with no owner scope.
                        if (!SysPersonnelHelper.get(null, val.toString(), null, true, PartnerFrame.this, rs, errMsg)) {
                            throw new java.lang.Exception((String)errMsg.value);
                        } else {
                            // Record 0 supplies PRSNL_CODE, which replaces the typed text.
                            lmRecord = ((RecordSet)rs.value).getRecord(0);
                            val.setString(lmRecord.getField("PRSNL_CODE").getString());
                        }
                    } catch (Exception e) {
                        throw new DataAwareException(1004, e.getMessage(), column, lmCodeField);
                    }
                }
                // LM_ID and LM_NAME always come from the same record as the code. The record is
                // then dropped, so the next typed code triggers a fresh lookup.
                dataSet.setBigDecimal("LM_ID", lmRecord.getField("PRSNL_ID").getNumber());
                dataSet.setString("LM_NAME", lmRecord.getField("FULL_NAME").getString());
                lmRecord = null;
            }
        }
    }

    /**
     * Opens the personnel picker with no owner and single selection. It returns the chosen
     * PRSNL_CODE, or null when the dialog returns nothing.
     */
    private class MasterDataSetLmCodeColumnCustomEditListener implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet rs = null;

            rs = SysPersonnelSelectDialog.select(PartnerFrame.this, null, false, true);

            if (rs != null) {
                // The chosen person is cached so that validate can reuse it without a second
                // lookup.
                lmRecord = rs.getRecord(0);

                Variant rtn = new Variant(Variant.STRING);

                rtn.setString(lmRecord.getField("PRSNL_CODE").getString());

                return rtn;
            } else {
                return null;
            }
        }
    }

    /**
     * Trims the code. For a new row it then looks for a company with that code, or else a unit,
     * copies its fields into the row with lookups muted, and fetches PTNR_NUM for the found id.
     * Example: " C01 " becomes "C01"; if company C01 exists, its id and name become PTNR_ID and
     * PTNR_NAME, and PTNR_NUM is fetched for that id and the session owner.
     */
    private class MasterDataSetPtnrCodeColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant val) {
			// For a new row, copy the fields of an existing company (or else an existing unit)
			// with the same code into the partner row.
			val.setString(val.getString().trim());

            // The trim above still applies while fields are being filled; only the lookups and
            // copying are skipped.
            if (fillingFields)
                return;

            // Copying data in from an existing company or unit happens only while a new row is
            // being entered. On an existing row, a change of code only trims it.
            if (!dataSet.isEditingNewRow()) return;

            // An empty code nulls PTNR_ID but leaves PTNR_NAME and any fields copied earlier in
            // place.
            if (val.getString().length() == 0) {
                val.setNull(1);
                dataSet.setAssignedNull("PTNR_ID");
            } else {
                // rs and errMsg serve the company lookup, the unit lookup and the number fetch
                // further down.
                VariantHolder rs = new VariantHolder();
                rs.value = new TransientRecordSet();

                VariantHolder errMsg = new VariantHolder();
                try {
                	// A company with this code is looked for first. Its COMPANY_ID and
                	// COMPANY_NAME become PTNR_ID and PTNR_NAME, and every other field whose name
                	// matches a column is copied. UNIT_ID and COMPANY_CODE are left out.
                	if (new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(Company.class).get(val.getString(), rs, errMsg)) {
	                    // Record 0 of the company result is the one copied.
	                    Record r = ((RecordSet)rs.value).getRecord(0);
	                    // fillingFields is raised so that the listeners on the copied columns take
	                    // the values as they are. The finally block below lowers it again even if
	                    // a copy fails.
	                    fillingFields = true;

	                    try {
	                        // Example: a company record with COMPANY_ID 12, COMPANY_NAME X and
	                        // BANK Y sets PTNR_ID 12, PTNR_NAME X and BANK Y. COMPANY_CODE is
	                        // skipped, and PTNR_CODE keeps the value being validated.
	                        for (int i = 0; i < r.fieldCount(); i++) {
	                            String columnName = r.getFormat().getFields().get(i).getName();
	                            if (columnName.equals("COMPANY_ID")) {
	                                dataSet.setVariant("PTNR_ID", DataSetHelper.getValueFromField(dataSet.getColumn("PTNR_ID").getDataType(), r.getField(columnName)));
	                            } else if (columnName.equals("COMPANY_NAME")) {
	                                dataSet.setVariant("PTNR_NAME", DataSetHelper.getValueFromField(dataSet.getColumn("PTNR_NAME").getDataType(), r.getField(columnName)));
	                            } else {
	                            	if (!columnName.equals("UNIT_ID") && !columnName.equals("COMPANY_CODE") && dataSet.hasColumn(columnName) != null) {
	                                        dataSet.setVariant(columnName, DataSetHelper.getValueFromField(dataSet.getColumn(columnName).getDataType(), r.getField(columnName)));
	                            	}
	                            }
	                        }
	                    } finally {
	                        fillingFields = false;
	                    }
                	} else if (SysUnitHelper.get(null, val.toString(), null, true, PartnerFrame.this, rs, errMsg)) {
                		// no company with this code: copy the fields of the unit instead
	                    Record r = ((RecordSet)rs.value).getRecord(0);
	                    // The code typed by the user is replaced with the unit's own UNIT_CODE as
	                    // returned by the lookup.
	                    val.setString(r.getField("UNIT_CODE").getString());

	                    // Muting covers only the copying loop. The UNIT_CODE substitution into val
	                    // above happens before it.
	                    fillingFields = true;

						try {
	                        for (int i = 0; i < r.fieldCount(); i++) {
	                            String columnName = r.getFormat().getFields().get(i).getName();
	                            // UNIT_ID and UNIT_NAME are mapped onto PTNR_ID and PTNR_NAME, in
	                            // the same way as the company branch.
	                            if (columnName.equals("UNIT_ID")) {
	                                dataSet.setVariant("PTNR_ID", DataSetHelper.getValueFromField(dataSet.getColumn("PTNR_ID").getDataType(), r.getField(columnName)));
	                            } else if (columnName.equals("UNIT_NAME")) {
	                                dataSet.setVariant("PTNR_NAME", DataSetHelper.getValueFromField(dataSet.getColumn("PTNR_NAME").getDataType(), r.getField(columnName)));
	                            } else {
	                            	// UNIT_CODE and the operator and update-time fields are not
	                            	// copied from the unit, so the new row keeps its own values
	                            	// for them.
	                            	if (!columnName.equals("UNIT_CODE") &&
	                            		!columnName.equals("OPR_ID") &&
										!columnName.equals("OPR_CODE") &&
										!columnName.equals("OPR_NAME") &&
										!columnName.equals("UPD_TIME") && dataSet.hasColumn(columnName) != null) {
	                                        dataSet.setVariant(columnName, DataSetHelper.getValueFromField(dataSet.getColumn(columnName).getDataType(), r.getField(columnName)));
	                            	}
	                            }
	                        }
	                    } finally {
	                        fillingFields = false;
	                    }
                	} else {
                		// If neither a company nor a unit matches the code, the row is left as a
                		// fresh partner, with no id or name carried over from an earlier code.
                		dataSet.setAssignedNull("PTNR_ID");
                		dataSet.setAssignedNull("PTNR_NAME");
                	}

            		// When an id was found, PTNR_NUM is fetched from the server for the pair of
            		// partner id and session owner. If that call fails, the whole change is
            		// rejected through the DataAwareException below.
            		BigDecimal ptnrId = dataSet.getBigDecimal("PTNR_ID");

            		// When no company or unit was found, PTNR_ID has just been nulled, so this
            		// block is skipped and PTNR_NUM keeps whatever it held.
            		if (ptnrId != null) {
        				BigDecimal ownerId = (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID");
                        // getNumber is asked for the pair (PTNR_ID, session OWNER_ID) and returns
                        // its result through val2, with errMsg set on failure.
                        SysUnitOwner ptnr = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SysUnitOwner.class);

                        VariantHolder val2 = new VariantHolder();

                        if (!ptnr.getNumber(ptnrId, ownerId, val2, errMsg)) {
                            throw new Exception((String)errMsg.value);
	                    }

	                    // fillingFields is already false here, so this write is not muted, and the
	                    // string from val2 is stored as PTNR_NUM just as it was returned.
	                    dataSet.setString("PTNR_NUM", (String)val2.value);
                	}
                } catch (Exception e) {
                    // Failures from every lookup in this listener are reported against
                    // ptnrCodeField.
                    throw new DataAwareException(10, e.getMessage(), column, ptnrCodeField);
                }
            }

        	// The status is refreshed because PTNR_ID may have changed, which decides whether the
        	// new-object label or the extend-object label is shown.
        	showRowStatus();
        }
    }

    /**
     * Opens the unit picker with no owner and false for both flags. It returns the first record's
     * UNIT_CODE, or null when the dialog returns nothing.
     */
    private class MasterDataSetPtnrCodeColumnCustomEditListener implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet rs = null;

            // Only UNIT_CODE is taken from the selection. Setting it on the column then runs the
            // change listener above, which does the copying.
            rs = SysUnitSelectDialog.select(PartnerFrame.this, null, false, false);

            if (rs != null) {
                Variant rtn = new Variant(Variant.STRING);

                rtn.setString(rs.getRecord(0).getField("UNIT_CODE").getString());

                return rtn;
            } else {
                return null;
            }
        }
    }

    /**
     * This is the only listener on PTNR_NUM. It removes surrounding whitespace and does nothing
     * else, so no lookup happens while the number is typed.
     */
    private class MasterDataSetPtnrNumColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant val) {
	   		// Only surrounding blanks are removed from the partner number. An empty result is
	   		// still caught by validateMaster.
	   		val.setString(val.getString().trim());
        }
    }

    /**
     * Toolbar action that opens the unit address dialog for the current PTNR_ID and loads the
     * returned values into the row without leaving it modified. prepared hides its button unless
     * multi-address is enabled.
     */
    private class UnitAddressAction extends AbstractAction {

    	UnitAddressAction() {
            // The popup text for SYS_UNIT.ADDRESS is used as the action's name and, below, as its
            // tooltip. The button built in buildComponents clears the name again, so only the icon
            // shows.
            super(DataModel.getDefault().getPopUp("SYS_UNIT.ADDRESS"), null);

			// the icon is not loaded at design time
			if (!(Beans.isDesignTime())) {
                // At design time no icon is loaded.
                this.putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/link.png")));
            }

            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getPopUp("SYS_UNIT.ADDRESS"));
        }

        /**
         * Example: the dialog returns {ADDRESS: new text, CITY: same as now, FOO: x}. FOO is
         * skipped because no column has that name, CITY is equal and left alone, ADDRESS is
         * loaded, and the row is then posted and merged once.
         */
        public void actionPerformed(ActionEvent ev) {
        	// The dialog lets the user edit only when the user may modify partners and also holds
        	// the address privilege. Its last argument is the reverse of the
        	// ADDRESS_MANUAL_EDITING_DISABLED setting. A null result means the dialog changed
        	// nothing, and the action returns at once.
        	HashMap map = SysUnitAddressDialog.edit(PartnerFrame.this, masterDataSet.getBigDecimal("PTNR_ID"), canModify && addressPrivileged, !addressEditingDisabled);

        	if (map == null) {
				return;
			}

			// masterLoading is raised and data set events are switched off while the address
			// values are loaded. This keeps the column and edit listeners from firing for each
			// value. The finally block below restores both flags, even if loading or posting
			// throws.
			masterLoading = true;
			masterDataSet.enableDataSetEvents(false);

			try {
				// Both variants are reused on every pass of the loop, with setAsObject and
				// getVariant overwriting them each time.
				Variant newValue = new Variant();
				Variant oldValue = new Variant();
				boolean modified = false;

				// Each key the address dialog returns is applied only if masterDataSet has a
				// column of that name, so keys it does not know are skipped. Each value is
				// converted to the column's data type before it is compared with the current
				// value.
				for (String columnName: (Set<String>)map.keySet()) {
					if (masterDataSet.hasColumn(columnName) == null) {
						continue;
					}

					newValue.setAsObject(map.get(columnName), masterDataSet.getColumn(columnName).getDataType());
					masterDataSet.getVariant(columnName, oldValue);

					// A column is written only when its value actually differs. If nothing
					// differs, modified stays false, and the row is neither posted nor merged, so
					// it keeps its unmodified state.
					if (!newValue.equals(oldValue)) {
				    	masterDataSet.loadValue(columnName, newValue);

				    	// One differing column is enough to set modified, and the row is then
				    	// posted and merged once after the loop, however many columns changed.
				    	modified = true;
					}
				}

				// post() followed by mergeChanges(true) stores the loaded values as the row's
				// accepted state. The frame therefore does not see the address change as a pending
				// edit of its own.
				if (modified) {
					masterDataSet.post();
					masterDataSet.mergeChanges(true);
				}
			} finally {
				masterLoading = false;
				masterDataSet.enableDataSetEvents(true);
			}
        }
    }
}
