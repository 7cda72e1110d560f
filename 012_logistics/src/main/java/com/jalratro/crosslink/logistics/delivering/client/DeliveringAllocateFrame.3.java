package com.jalratro.crosslink.logistics.delivering.client;
import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdArrangeType;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.logistics.delivering.intf.DeliverPlan;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Pattern;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;

/**
 * Allocation.<br>
 * 分货
 */
public class DeliveringAllocateFrame extends FunctionFrame {

	private JComboBox dlpComboBox;
	private JComboBox gdnComboBox;
	private JCheckBox filterCheckBox;
	private ProductInputPanel productInputPanel;
	private ProductBxiInputPanel productBxiInputPanel;
	private JCheckBox slcCheckBox;
	private JCheckBox sloCheckBox;
	private JCheckBox prcCheckBox;
	private JCheckBox ibcCheckBox;
	private JCheckBox iboCheckBox;
	private JCheckBox ircCheckBox;
	private JCheckBox pucCheckBox;
	private JdbTable destinationTable;
	private JdbTable allocTable;
	private JButton button;
	private JdbTable resultTable;
	private JComboBox typeComboBox;
	private JdbTable sourceTable;
	private StorageDataSet prodDataSet;
	private TdDataSet allocDetailDataSet;
	private TdDataSet boxDataSet;
	private TdDataSet dlpDtlAssisTdDataSet;
	private TdDataSet allocView;
	private TdDataSet destinationGroupDataSet;
	private TdDataSet bxiAllocRcvTdDataSet;
	private TdDataSet clsColorDataSet;
	private TdDataSet boxAllocDetailDataSet;
	private StorageDataSet colorDataSet;
	private StorageDataSet specDataSet;
	private StorageDataSet batchDataSet;
	private StorageDataSet brandDataSet;
	private StorageDataSet seasonDataSet;
	private StorageDataSet headerDataSet;
	private StorageDataSet docTypeDataSet;
	private boolean hasPermission = false;
	private RecordSet recordSet = null;
	private String dataCollectorDevice = null;
	private String collectorFormatFile = null;
	private String boxCodeMatchingRule = null;
	private Pattern boxCodePattern = null;
	private String defaultRelatedDocTypes = null;
	private boolean importingDc;
	private boolean batchMode;


    /**
     * Loads everything the frame needs in one pass and returns it as an 11-slot array;
     * applyInitData reads the slots by position, so both methods must keep the same order. It also
     * sets the device, format-file, box-code and related-doc-type fields as a side effect.
     */
    private Object fetchInitData() throws Exception {
        // The slots are 0 GDN_PROG codes, 1 colors, 2 specs, 3 editions, 4 spec values, 5 spec
        // captions, 6 default spec number, 7 doc types, 8 deliver plans, 9 seasons and 10 brands.
        Object[] result = new Object[11];

        result[0] = SysCodeHelper.getRecordSet("GDN_PROG");
        result[1] = ColorHelper.getRecordSet();
        result[2] = SpecHelper.getRecordSet();
        result[3] = SysCodeHelper.getRecordSet("EDITION");
        result[4] = SpecHelper.getSpecValues();
        result[5] = SpecHelper.getSpecCaptions();
        result[6] = SpecHelper.getDefaultSpecNumber();
        result[7] = SysCodeHelper.getRecordSet("DOC_TYPE");
        result[8] = this.listDeliverPlans();
        result[9] = SysCodeHelper.getRecordSet("SEASON");
        result[10] = BrandHelper.getRecordSet();

        String componentName = "DOC_DTL";
        PatternedCodeTable pct;

        pct = new PatternedCodeTable(SysParameterHelper
                .getValue("DATA_COLLECTOR_DEVICE"));
        // The device and format file are looked up under the "DOC_DTL" component key, and either
        // one can come back null when the table has no match.
        this.dataCollectorDevice = pct.get(new String[] { componentName }, null);
        
        pct = new PatternedCodeTable(SysParameterHelper
                .getValue("DATA_COLLECTOR_FORMAT_FILE"));
        this.collectorFormatFile = pct.get(new String[] { componentName }, null);
        
        this.boxCodeMatchingRule = SysParameterHelper
                .getValue("BOX_CODE_MATCHING_RULE");
        // Pattern.compile throws on a malformed rule and on a null value, so a missing or invalid
        // BOX_CODE_MATCHING_RULE makes the whole fetch fail.
        this.boxCodePattern = Pattern.compile(this.boxCodeMatchingRule);
        this.defaultRelatedDocTypes = SysParameterHelper
                .getValue("DELIVER_ALLOCATION_DEFAULT_RELATED_DOC_TYPES");

        // Both flags are looked up under the "$DLA" key in their tables. They are applied to the
        // input panels only at the end of applyInitData.
        this.importingDc = BoolStr.getBoolean(new PatternedCodeTable(
                SysParameterHelper
                        .getValue("PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA"))
                .get(new String[] { "$DLA" }, null));
        this.batchMode = BoolStr.getBoolean(new PatternedCodeTable(
                SysParameterHelper
                        .getValue("PRODUCT_BXI_INPUT_LOCKED_AT_WRONG_FORMULA"))
                .get(new String[] { "$DLA" }, null));
        
        return result;
    }

    /**
     * Applies the array built by fetchInitData to the datasets and controls. It expects every slot
     * to be filled and to have the type it is cast to here.
     */
    private void applyInitData(Object initData) throws Exception {
        Object[] result = (Object[]) initData;

        DataSetHelper.loadFromRecordSet(this.headerDataSet,
                (RecordSet) result[0]);
        
        Vector types = new Vector();
        int defaultSelectedIndex = -1;
        int currentSelectedIndex = -1;

        // Only the PG, CN and DD codes go into the combo box, in the order the record set gives
        // them. currentSelectedIndex counts only the entries that were added, so it matches their
        // index in the combo box model.
        for (int i = 0; i < ((RecordSet) result[0]).recordCount(); i++) {
            String value = ((RecordSet) result[0]).getRecord(i)
            		.getField("CODE").getString();

            if (value.equals("PG") 
            		|| value.equals("CN")
            		|| value.equals("DD")) {
                types.add(new CodeValue(value,
                		((RecordSet) result[0]).getRecord(i)
                				.getField("DESCRIPTION").getString()));
                currentSelectedIndex++;

                if (value.equals("CN")) {
                    defaultSelectedIndex = currentSelectedIndex;
                }
            }
        }

        this.gdnComboBox.setModel(new DefaultComboBoxModel(types));

        // If CN is not among the codes, nothing is selected explicitly and the combo box keeps the
        // default selection of its model.
        if (defaultSelectedIndex >= 0) {
            this.gdnComboBox.setSelectedIndex(defaultSelectedIndex);
        }

        DataSetHelper.loadFromRecordSet(this.colorDataSet,
                (RecordSet) result[1]);
        DataSetHelper
                .loadFromRecordSet(this.specDataSet, (RecordSet) result[2]);
        DataSetHelper.loadFromRecordSet(this.batchDataSet, (RecordSet) result[3]);
        DataSetHelper.loadFromRecordSet(this.docTypeDataSet,
                (RecordSet) result[7]);

        RecordSet match = (RecordSet) result[8];
        Vector dlp = new Vector();

        // The leading empty entry lets the user pick no plan. Because of it, the first real plan
        // sits at index 1.
        dlp.add("");

        for (int i = 0; i < match.recordCount(); i++) {
            dlp.add(match.getRecord(i).getField("DLP_NUM").getString());
        }

        this.dlpComboBox.setModel(new DefaultComboBoxModel(dlp));

        // All four tables get the same spec header settings and group on SPEC_GRP_ID, so that
        // their spec columns line up.
        this.allocTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
        this.allocTable.setHeaderFixedLineCount(SpecHelper
                .getSpecHeaderFixedLineCount());
        this.allocTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
        this.allocTable.setHeaderGroupColumnName("SPEC_GRP_ID");
        this.sourceTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
        this.sourceTable.setHeaderFixedLineCount(SpecHelper
                .getSpecHeaderFixedLineCount());
        this.sourceTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
        this.sourceTable.setHeaderGroupColumnName("SPEC_GRP_ID");
        this.destinationTable.setMultiLineHeaderMode(SpecHelper
                .getSpecHeaderMode());
        this.destinationTable.setHeaderFixedLineCount(SpecHelper
                .getSpecHeaderFixedLineCount());
        this.destinationTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
        this.destinationTable.setHeaderGroupColumnName("SPEC_GRP_ID");
        this.resultTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
        this.resultTable.setHeaderFixedLineCount(SpecHelper
                .getSpecHeaderFixedLineCount());
        this.resultTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
        this.resultTable.setHeaderGroupColumnName("SPEC_GRP_ID");

        // Each key column entry lists the columns grouped with that key. Every dataset expands on
        // SPEC_NUM using the spec values and captions from slots 4 and 5, with slot 6 as the
        // default spec number.
        this.allocDetailDataSet.setKeyColumns(new String[] {
                "PROD_CLS_CODE:*="
                        + "PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID",
                "COLOR_CODE:#*=" + "COLOR_ID;COLOR_NAME", "EDITION:#*=EDITION_DESC",
                "SPEC_NUM::SPEC_GRP_ID=" + "SPEC_ID;SPEC_CODE;SPEC_NAME",
                "*=REMARKS" });
        this.allocDetailDataSet.setValueColumns(new String[] { "QTY_ACBL=#S",
                "DELIV_QTY=#S", "ALLOC_QTY=#S" });
        this.allocDetailDataSet.setEnabledValueColumns(new String[] {
                "QTY_ACBL", "DELIV_QTY", "ALLOC_QTY" });
        this.allocDetailDataSet.setExpandedKeyValues(
                (ArrayList) result[4]);
        this.allocDetailDataSet.setExpandedKeyCaptions(
                (HashMap) result[5]);
        this.allocDetailDataSet.setExpandedKeyName("SPEC_NUM");
        this.allocDetailDataSet.setDefaultExpandedKeyValue(
                (Variant) result[6]);

        this.destinationGroupDataSet.setKeyColumns(new String[] {
                "SRC_DOC_UNIT_ID", "SRC_DOC_TYPE=SRC_DOC_TYPE_DESC",
                "SRC_DOC_NUM", "RCV_UNIT_NUM", "RCV_UNIT_NAME", "RCV_WAREH_ID",
                "RCV_WAREH_NUM", "RCV_WAREH_NAME", "REQD_DATE",
                "PROD_CLS_CODE:*=" + "PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID",
                "COLOR_CODE:*=" + "COLOR_ID;COLOR_NAME", "EDITION:*=EDITION_DESC",
                "SPEC_NUM::SPEC_GRP_ID=" + "SPEC_ID;SPEC_CODE;SPEC_NAME" });
        this.destinationGroupDataSet.setValueColumns(new String[] { "QTY=#S",
                "ALLOC_QTY=#S" });
        this.destinationGroupDataSet.setEnabledValueColumns(new String[] {
                "QTY", "ALLOC_QTY" });
        this.destinationGroupDataSet.setExpandedKeyValues(
                (ArrayList) result[4]);
        this.destinationGroupDataSet.setExpandedKeyCaptions(
                (HashMap) result[5]);
        this.destinationGroupDataSet.setExpandedKeyName("SPEC_NUM");
        // Of these datasets, only this one has its arrangement set to by column.
        this.destinationGroupDataSet.setArrangeType(TdArrangeType.byColumn);
        this.destinationGroupDataSet.setDefaultExpandedKeyValue(
                (Variant) result[6]);

        this.clsColorDataSet.setKeyColumns(new String[] { "SRC_DOC_UNIT_ID",
                "SRC_DOC_TYPE=SRC_DOC_TYPE_DESC", "SRC_DOC_NUM",
                "PROD_CLS_CODE:*=" + "PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID",
                "COLOR_CODE:*=COLOR_ID;COLOR_NAME", "EDITION:*=EDITION_DESC",
                "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME" });
        this.clsColorDataSet.setValueColumns(new String[] { "QTY=#S" });
        this.clsColorDataSet.setEnabledValueColumns(new String[] { "QTY" });
        this.clsColorDataSet.setExpandedKeyValues(
                (ArrayList) result[4]);
        this.clsColorDataSet.setExpandedKeyCaptions(
                (HashMap) result[5]);
        this.clsColorDataSet.setExpandedKeyName("SPEC_NUM");
        this.clsColorDataSet.setDefaultExpandedKeyValue(
                (Variant) result[6]);

        this.dlpDtlAssisTdDataSet.setKeyColumns(new String[] {
                "PROD_CLS_CODE:*="
                        + "PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID",
                "COLOR_CODE:#*=COLOR_ID;COLOR_NAME", "EDITION:#*=EDITION_DESC",
                "SPEC_NUM::SPEC_GRP_ID=" + "SPEC_ID;SPEC_CODE;SPEC_NAME" });
        this.dlpDtlAssisTdDataSet.setValueColumns(new String[] { "QTY_ACBL=#S" });
        this.dlpDtlAssisTdDataSet
                .setEnabledValueColumns(new String[] { "QTY_ACBL" });
        this.dlpDtlAssisTdDataSet.setExpandedKeyValues(
                (ArrayList) result[4]);
        this.dlpDtlAssisTdDataSet.setExpandedKeyCaptions(
                (HashMap) result[5]);
        this.dlpDtlAssisTdDataSet.setExpandedKeyName("SPEC_NUM");
        this.dlpDtlAssisTdDataSet.setDefaultExpandedKeyValue(
                (Variant) result[6]);
        
        // EGN_STR carries the box identity (SAT_ID, SAT_NUM, UNIT_QTY), so rows for the same
        // product, color and edition stay apart when they belong to different boxes.
        this.boxDataSet.setKeyColumns(new String[] {
                "PROD_CLS_CODE:*=" + "PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID",
                "COLOR_CODE:#*=" + "COLOR_ID;COLOR_NAME", "EDITION:#*=EDITION_DESC",
                "EGN_STR=SAT_ID;SAT_NUM;UNIT_QTY", 
                "SPEC_NUM::SPEC_GRP_ID=" + "SPEC_ID;SPEC_CODE;SPEC_NAME",
                "*=DELIV_BOX;ALLOC_BOX;REMARKS;;STK_ON_HAND;QTY_CMTD;QTY_ACBL;TTL_DELIV_BOX;TTL_ALLOC_BOX" });
        this.boxDataSet.setValueColumns(new String[] { "QTY=#S" });
        this.boxDataSet.setEnabledValueColumns(new String[] {
                "QTY" });
        this.boxDataSet.setExpandedKeyValues(
                (ArrayList) result[4]);
        this.boxDataSet.setExpandedKeyCaptions(
                (HashMap) result[5]);
        this.boxDataSet.setExpandedKeyName("SPEC_NUM");
        this.boxDataSet.setDefaultExpandedKeyValue(
                (Variant) result[6]);
        
        this.allocView.setKeyColumns(new String[] {
                "PROD_CLS_CODE:*=" + "PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID",
                "COLOR_CODE:#*=" + "COLOR_ID;COLOR_NAME", "EDITION:#*=EDITION_DESC",
                "EGN_STR=SAT_ID;SAT_NUM;UNIT_QTY", 
                "SPEC_NUM::SPEC_GRP_ID=" + "SPEC_ID;SPEC_CODE;SPEC_NAME",
                "*=REMARKS;QTY_ACBL" });
        this.allocView.setValueColumns(new String[] { "QTY=#S" });
        this.allocView.setEnabledValueColumns(new String[] {
                "QTY" });
        this.allocView.setExpandedKeyValues(
                (ArrayList) result[4]);
        this.allocView.setExpandedKeyCaptions(
                (HashMap) result[5]);
        this.allocView.setExpandedKeyName("SPEC_NUM");
        this.allocView.setDefaultExpandedKeyValue(
                (Variant) result[6]);
        
        this.bxiAllocRcvTdDataSet.setKeyColumns(new String[] { 
        		"SRC_DOC_UNIT_ID", "SRC_DOC_TYPE=SRC_DOC_TYPE_DESC", 
        		"SRC_DOC_NUM", 
        		"RCV_UNIT_NUM", "RCV_UNIT_NAME", "RCV_WAREH_ID", 
        		"RCV_WAREH_NUM", "RCV_WAREH_NAME", "REQD_DATE", 
        		"PROD_CLS_CODE:*=" + "PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID", 
        		"COLOR_CODE:*=" + "COLOR_ID;COLOR_NAME", "EDITION:*=EDITION_DESC", 
        		"EGN_STR=SAT_ID;SAT_NUM;UNIT_QTY",
                "SPEC_NUM::SPEC_GRP_ID=" + "SPEC_ID;SPEC_CODE;SPEC_NAME",
                "*=BOX;ALLOC_BOX" });
        this.bxiAllocRcvTdDataSet.setValueColumns(new String[] { 
        		"QTY=#S" });
        this.bxiAllocRcvTdDataSet.setEnabledValueColumns(new String[] { 
        		"QTY" });
        this.bxiAllocRcvTdDataSet.setExpandedKeyValues(
                (ArrayList) result[4]);
        this.bxiAllocRcvTdDataSet.setExpandedKeyCaptions(
                (HashMap) result[5]);
        this.bxiAllocRcvTdDataSet.setExpandedKeyName("SPEC_NUM");
        this.bxiAllocRcvTdDataSet.setDefaultExpandedKeyValue(
                (Variant) result[6]);
        
        this.boxAllocDetailDataSet.setKeyColumns(new String[] { 
        		"SRC_DOC_UNIT_ID", "SRC_DOC_TYPE=SRC_DOC_TYPE_DESC", 
        		"SRC_DOC_NUM", 
        		"PROD_CLS_CODE:*=" + "PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID", 
        		"COLOR_CODE:*=" + "COLOR_ID;COLOR_NAME", "EDITION:*=EDITION_DESC", 
        		"EGN_STR=SAT_ID;SAT_NUM;UNIT_QTY",
                "SPEC_NUM::SPEC_GRP_ID=" + "SPEC_ID;SPEC_CODE;SPEC_NAME",
                "*=BOX" });
        this.boxAllocDetailDataSet.setValueColumns(new String[] { 
        		"QTY=#S" });
        this.boxAllocDetailDataSet.setEnabledValueColumns(new String[] { 
        		"QTY" });
        this.boxAllocDetailDataSet.setExpandedKeyValues(
                (ArrayList) result[4]);
        this.boxAllocDetailDataSet.setExpandedKeyCaptions(
                (HashMap) result[5]);
        this.boxAllocDetailDataSet.setExpandedKeyName("SPEC_NUM");
        this.boxAllocDetailDataSet.setDefaultExpandedKeyValue(
                (Variant) result[6]);
        
        // Both indexes are named "UIDX$". boxDataSet is indexed on the same four columns that
        // identify a box row, product class, color, edition and EGN_STR. The boolean arrays are
        // left all false.
        this.prodDataSet.addIndex(new SortDescriptor("UIDX$",
                new String[] { "PROD_CODE" }, new boolean[1], Locale
                        .getDefault().toString(), 3), null);
        this.boxDataSet
        		.addIndex(new SortDescriptor("UIDX$", new String[] {
        				"PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR"}, 
                new boolean[3], Locale.getDefault().toString(), 3), null);

        // Picks the first real plan, skipping the leading empty entry, when at least one plan was
        // returned.
        if (this.dlpComboBox.getItemCount() > 1) {
            this.dlpComboBox.setSelectedIndex(1);
        }

        DataSetHelper.loadFromRecordSet(this.seasonDataSet,
                (RecordSet) result[9]);
        DataSetHelper
                .loadFromRecordSet(this.brandDataSet, (RecordSet) result[10]);

        Vector dest = new Vector();

        // The destination type offers only the single "S" (stock) entry, which is then selected.
        dest.add(new CodeValue("S", DataModel.getDefault().getCaption("STOCK")));

        this.typeComboBox.setModel(new DefaultComboBoxModel(dest));
        this.typeComboBox.setSelectedIndex(0);
        this.filterCheckBox.setSelected(true);
        
        // Pre-select the related document types listed in the system parameter
        String[] tokens = this.defaultRelatedDocTypes.split(";");
        
        // Each token is matched exactly and by case, and unknown tokens are ignored. This step
        // never clears a checkbox. A null parameter value would throw on split before any checkbox
        // is reached.
        for (String token : tokens) {
        	if (token.equals("SLC")) {
        		this.slcCheckBox.setSelected(true);
        	} else if (token.equals("SLO")) {
	    		this.sloCheckBox.setSelected(true);
	    	} else if (token.equals("IBC")) {
	    		this.ibcCheckBox.setSelected(true);
	    	} else if (token.equals("IBO")) {
	    		this.iboCheckBox.setSelected(true);
	    	} else if (token.equals("PRC")) {
	    		this.prcCheckBox.setSelected(true);
	    	} else if (token.equals("IRC")) {
	    		this.ircCheckBox.setSelected(true);
	    	} else if (token.equals("PUC")) {
	    		this.pucCheckBox.setSelected(true);
	    	}
        }
        
        this.productInputPanel.setFreezeAtWrong(this.importingDc);
        this.productBxiInputPanel.setFreezeAtWrong(this.batchMode);
    }

    /**
     * Lists the deliver plans. When plans are not shared between users, the list is limited to
     * plans whose OPR_ID equals the current user's USER_ID.
     */
    private RecordSet listDeliverPlans() throws Exception {
        ConditionTree tree = new ConditionTree();

        // With no filter leaf added, the AND root has no children, and every plan the service
        // returns is listed.
        tree.setRoot(new ConditionJointNode("AND"));

        if (!BoolStr.getBoolean(SysParameterHelper
                .getValue("DELIVER_PLAN_SHARED_BETWEEN_USERS"))) {
            ConditionLeafNode filterLeaf = new ConditionLeafNode("OPR_ID",
                    1, "=");

            filterLeaf.setNumber((BigDecimal) Consumer.getDefaultConsumer()
                    .getEnv("USER_ID"));
            tree.addChildLast(tree.getRoot(), filterLeaf);
        }

        HashMap params = new HashMap();

        params.put("filter", tree);

        VariantHolder match = new VariantHolder();

        // The holder starts with an empty record set, which the list call fills.
        match.value = new TransientRecordSet();

        VariantHolder msgTextHolder = new VariantHolder();
        DeliverPlan planManager = (DeliverPlan) new RMIProxy(Consumer
                .getDefaultConsumer().getSession())
                .newStub(DeliverPlan.class);

        // A false result becomes an Exception carrying the service's message text.
        if (!planManager.list(params, match, msgTextHolder)) {
            throw new Exception((String) msgTextHolder.value);
        }

        return (RecordSet) match.value;
    }

    /**
     * Sets hasPermission from the DELIVERING_ALLOCATE check. The message text returned by the
     * check is not used.
     */
    private void checkPermission() throws Exception {
        VariantHolder msgTextHolder = new VariantHolder();

        this.hasPermission = SysUserPaHelper.validate(null,
                "DELIVERING_ALLOCATE", Global.UNKNOWN_ID, msgTextHolder);
    }


}
