package com.jalratro.crosslink.customer.document.client;

import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.customer.config.client.CustomerGradeHelper;
import com.jalratro.crosslink.customer.document.intf.Customer;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.retail.document.intf.CashRegister;
import com.jalratro.crosslink.retail.document.intf.Shop;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.config.client.SysPhraseHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.awt.Component;
import java.math.BigDecimal;
import java.text.MessageFormat;
import javax.swing.JLabel;

/**
 * Customer master/detail editor. prepareData fills the combo record sets by index, and
 * linkDetailDataSets registers the detail sets with their actions and row count labels.
 */
public class CustomerFrame extends MasterDetailFrame {
    // Cards data set
    private StorageDataSet cardDataSet;

    // Customer Interest Item data set
    private StorageDataSet custItemDataSet;

    // Customer Brands data set
    private StorageDataSet brandDataSet;

    private StorageDataSet portraitDataSet;

    private StorageDataSet attributeDataSet;

    private StorageDataSet auxDataSet;

    // External accounts data set
    private StorageDataSet eaDataSet;

    // Row count label of external accounts
    private JLabel custEaLineCountValue;

    // Row count label of customer brands
    private JLabel brandLineCountValue;

    private boolean canEditGrade = false;

    private boolean brandControlEnabled = false;

    private String defaultUnitHierId = null;

    private String filterText = "";

    private String mobileNumPattern = "";

    private boolean autoNumbering = false;

    private String currentCustNum;

    private String highlightFields;

    private String criticalFields;

    private String custCodeRegex = "";

    private boolean addressManualEditingDisabled = false;

    private boolean autoSaveEnabled = false;

    private String addressPrivilege = null;

    private Record shopRecord = null;

    private BrandNewAction brandNewAction = new BrandNewAction();

    private BrandDeleteAction brandDeleteAction = new BrandDeleteAction();

    private EaNewAction eaNewAction = new EaNewAction();

    private EaDeleteAction eaDeleteAction = new EaDeleteAction();

    private EaClearAction eaClearAction = new EaClearAction();

    /**
     * Opens the frame for registering a customer. The task name is read as "name=value" pairs
     * joined by ';', for example "layout=Simple;x=1" gives the layout "Simple".
     */
    public void register(String taskName) {
        String layoutName = null;

        // Parse task name
        if (taskName != null) {
            String[] nvs = taskName.split(";");

            for (String nv : nvs) {
                String[] na = nv.split("=");

                // Pairs without '=' are skipped. Only the first two parts are used, so
                // "layout=a=b" gives "a".
                if (na.length >= 2) {
                    if (na[0].equalsIgnoreCase("layout")) {
                        layoutName = na[1];
                    }
                }
            }
        }

        // Load layout
        if ((layoutName == null) || (layoutName.length() == 0)) {
            // An explicit layout in the task name takes precedence over this system parameter.
            layoutName = SysParameterHelper.getValue("CUSTOMER_REGISTER_LAYOUT");
        }

        // If neither source names a layout, the default layout is kept.
        if ((layoutName != null) && (layoutName.length() > 0)) {
            loadLayout(layoutName);
        }

        // Register
        show(null, true);
        // The title is set after show, so it replaces whatever title show applied.
        setTitle(MessageFormat.format(DataModel.getDefault().getCaption("REGISTER_OF"), DataModel.getDefault().getCaption("CUST")));
    }

    /**
     * Applies the same configured layout as register before delegating creation to the superclass.
     */
    @Override
    public Record create(Component parent) {
        String layoutName = null;

        // Load layout
        layoutName = SysParameterHelper.getValue("CUSTOMER_REGISTER_LAYOUT");

        if ((layoutName != null) && (layoutName.length() > 0)) {
            loadLayout(layoutName);
        }

        return super.create(parent);
    }

    @Override
    protected void linkDetailDataSets() {
        // Link detail data sets
        detailDataSets.add(custItemDataSet);
        // auxDataSet is never added here, so it is not handled as a detail set.
        detailDataSets.add(cardDataSet);
        detailDataSets.add(brandDataSet);
        detailDataSets.add(portraitDataSet);
        detailDataSets.add(attributeDataSet);
        detailDataSets.add(eaDataSet);

        // Only the brand and external account details get their own new, delete and row count
        // bindings. Only external accounts get a clear action.
        detailNewActions.put(brandDataSet, brandNewAction);
        detailDeleteActions.put(brandDataSet, brandDeleteAction);
        detailRowCountLabels.put(brandDataSet, brandLineCountValue);

        detailNewActions.put(eaDataSet, eaNewAction);
        detailDeleteActions.put(eaDataSet, eaDeleteAction);
        detailClearActions.put(eaDataSet, eaClearAction);
        detailRowCountLabels.put(eaDataSet, custEaLineCountValue);
    }

    /**
     * Builds the combo sources as a 25-slot array whose indexes are fixed positions. Slots 22 and
     * any unfilled ones stay null. It also caches the configuration flags and patterns used by the
     * frame.
     */
    protected Object prepareData() throws Exception {
        entityClass = Customer.class;

        // A customer is identified by its ID together with the owner.
        keyColumns = new String[] {"CUST_ID", "OWNER_ID"};

        detailKeyColumns.put(custItemDataSet, new String[] {"ITEM_TYPE", "ITEM_CODE"});

        detailKeyColumns.put(cardDataSet, new String[] {"CARD_NUM"});

        detailKeyColumns.put(eaDataSet, new String[] {"EA_TYPE", "EA_ID"});

        detailKeyColumns.put(brandDataSet, new String[] {"BRAND_ID"});

        // Initialize combo contents
        RecordSet[] rsa = new RecordSet[25];

        // Slot order matters because each index is a fixed position in the array. Renumbering a
        // slot moves the data it holds.
        rsa[0] = SysCodeHelper.getRecordSet("BOOLEAN");

        // Personnel status
        rsa[1] = SysCodeHelper.getRecordSet("PRSNL_STATUS");

        // ID type
        rsa[2] = SysCodeHelper.getRecordSet("ID_TYPE");

        // Gender
        rsa[3] = SysCodeHelper.getRecordSet("GENDER");

        // Customer Status
        rsa[4] = SysCodeHelper.getRecordSet("CUST_STATUS");

        // Customer Level
        rsa[5] = SysCodeHelper.getRecordSet("CST_LVL");

        // Credit rating
        rsa[6] = SysCodeHelper.getRecordSet("CCR_LVL");

        // Income Level
        rsa[7] = SysCodeHelper.getRecordSet("INC_LVL");

        // Academic degree
        rsa[8] = SysCodeHelper.getRecordSet("ACAD_DEG");

        // Occupation
        rsa[9] = SysCodeHelper.getRecordSet("OCCUPATION");

        // Station
        rsa[10] = SysPhraseHelper.getRecordSet("STATION");

        // Job Positions
        rsa[11] = SysPhraseHelper.getRecordSet("JOB_POS");

        // Customer Grade RecordSet
        rsa[12] = CustomerGradeHelper.getRecordSet();

        // Customer Interest Item RecordSet
        RecordFormat rf = new RecordFormat("@");

        // One flat list holds both item types and their items. Type rows leave ITEM_CODE empty and
        // item rows carry their parent type.
        rf.appendField(new RecordFieldFormat("CUST_ITEM.ITEM_TYPE"));
        rf.appendField(new RecordFieldFormat("CUST_ITEM.ITEM_CODE"));
        rf.appendField(new RecordFieldFormat("SYS_CODE_DTL.DESCRIPTION"));

        RecordSet rs = new RecordSet(rf);
        RecordSet crs = SysCodeHelper.getRecordSet("CUST_ITEM_TYPE"); // Customer Interest Item Type

        // Each type row comes immediately before its items. For example, type A with codes A1 and
        // A2 yields A, then A/A1, then A/A2.
        for (int i = 0; i < crs.recordCount(); i++) {
            Record r = rs.append();

            r.getField("ITEM_TYPE").setString(crs.getRecord(i).getField("CODE").getString());
            r.getField("DESCRIPTION").setString(crs.getRecord(i).getField("DESCRIPTION").getString());
            r.post();

            // The type's CODE value is itself used as the system code category that lists its
            // items.
            RecordSet crs1 = SysCodeHelper.getRecordSet(crs.getRecord(i).getField("CODE").getString());

            for (int j = 0; j < crs1.recordCount(); j++) {
                Record r1 = rs.append();

                r1.getField("ITEM_TYPE").setString(crs.getRecord(i).getField("CODE").getString());
                r1.getField("ITEM_CODE").setString(crs1.getRecord(j).getField("CODE").getString());
                r1.getField("DESCRIPTION").setString(crs1.getRecord(j).getField("DESCRIPTION").getString());
                r1.post();
            }
        }

        rsa[13] = rs;

        // Customer service scope
        rsa[14] = CustomerServiceScopeHelper.getRecordSet(null, CustomerServiceScopeHelper.BUSINESS_CUSTOMER);

        // Card Status
        rsa[15] = SysCodeHelper.getRecordSet("CARD_STATUS");

        // Card Type
        rsa[16] = SysCodeHelper.getRecordSet("CARD_TYPE");

        // Personnel Area
        rsa[17] = SysPhraseHelper.getRecordSet("CUST_AREA_1");
        // Slot 19 is filled further down, after the parameters are read.
        rsa[18] = SysPhraseHelper.getRecordSet("CUST_AREA_2");

        rsa[21] = SysCodeHelper.getRecordSet("CAL_TYPE");

        // External customer types
        rsa[23] = SysCodeHelper.getRecordSet("EX_CUST_TYPE");

        // External customer types
        rsa[23] = SysCodeHelper.getRecordSet("EX_CUST_TYPE");
        // The external customer type lookup appears twice for slot 23; the second one replaces the
        // first.
        rsa[24] = SysCodeHelper.getRecordSet("CUST_EA_TYPE");

        // trim() throws if this parameter comes back null.
        defaultUnitHierId = SysParameterHelper.getValue("DEFAULT_UNIT_HIERARCHY_ID").trim();

        // The default hierarchy is kept only if it appears among the service scope rows. Otherwise
        // it is cleared to null.
        if (rsa[14].locate(0, "UNIT_HIER_ID", defaultUnitHierId, 0) < 0) {
            defaultUnitHierId = null;
        }

        filterText = SysParameterHelper.getValue("TELEPHONE_NUMBER_MATCHING_RULE");
        mobileNumPattern = SysParameterHelper.getValue("MOBILE_PHONE_NUMBER_MATCHING_RULE");

        // The unique-fields parameter is stored in currentCustNum.
        currentCustNum = SysParameterHelper.getValue("CUSTOMER_UNIQUE_FIELDS");
        autoNumbering = BoolStr.getBoolean(SysParameterHelper.getValue("CUSTOMER_NUMBER_AUTO_GENERATE"));

        // Can edit grade
        canEditGrade = BoolStr.getBoolean(SysParameterHelper.getValue("CUSTOMER_MANUAL_RANKING_ALLOWED"));

        // Brand control enabled
        brandControlEnabled = BoolStr.getBoolean(SysParameterHelper.getValue("CUSTOMER_BRAND_CONTROL"));

        // Brand list
        rsa[19] = BrandHelper.getValidRecordSet();

        // Customer Type
        rsa[20] = SysCodeHelper.getRecordSet("CUST_TYPE");

        // Shop of this machine's cash register
        CashRegister cashRegister = (CashRegister) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(CashRegister.class);
        // result is first a record set for the cash register and is then reused as an array for
        // the shop lookup.
        VariantHolder ex = new VariantHolder();
        VariantHolder result = new VariantHolder();

        result.value = new TransientRecordSet();

        // When a register is found for this machine and owner, its shop is looked up. If either
        // lookup fails, shopRecord stays null.
        if (cashRegister.get(new Object[] {(String) Consumer.getDefaultConsumer().getEnv("MACHINE_ID"), (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID")}, result, ex)) {
            // Only the first returned register row is used.
            BigDecimal shopId = ((RecordSet) result.value).getRecord(0).getField("SHOP_ID").getNumber();

            Shop shopStub = (Shop) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(Shop.class);
            // Only slot 0 of the shop result is given a record set. The other six are left null.
            RecordSet[] rsp = new RecordSet[7];

            rsp[0] = new TransientRecordSet();

            result.value = rsp;

            if (shopStub.get(shopId, result, ex)) {
                shopRecord = ((RecordSet[]) result.value)[0].getRecord(0);
            }
        }

        highlightFields = SysParameterHelper.getValue("CUSTOMER_MANDATORY_FIELDS");
        criticalFields = SysParameterHelper.getValue("CUSTOMER_CRITICAL_FIELDS");

        custCodeRegex = SysParameterHelper.getValue("PERSONNEL_CODE_MATCHING_RULE");

        // Each of these three parameters is a pattern table looked up with the key "CUST". The
        // flags become false and addressPrivilege becomes null when nothing matches.
        addressManualEditingDisabled = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("ADDRESS_MANUAL_EDITING_DISABLED")).get(new String[] {"CUST"}, null));
        autoSaveEnabled = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("PERSONNEL_MULTI_ADDRESS_ENABLED")).get(new String[] {"CUST"}, null));
        addressPrivilege = new PatternedCodeTable(SysParameterHelper.getValue("PERSONNEL_ADDRESS_PRIVILEGE")).get(new String[] {"CUST"}, null);

        return rsa;
    }
}
