package com.jalratro.crosslink.retail.document.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.ColumnAware;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetAware;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.retail.ad.intf.AdSchedule;
import com.jalratro.crosslink.retail.document.intf.Shop;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.intf.SysUnit;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.intf.SysDomain;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Master-detail editor for the Shop entity; keyed by SHOP_ID, with SHOP_NUM unique, and seven
 * detail data sets linked to the master.
 */
public class ShopFrame extends MasterDetailFrame {
	private JdbButton cmsButton;

	private JdbTextField cmsUnitNumField;

	private JLabel empRowCountLabel;

	private JTabbedPane tabbedPane;

	private JdbTextField parnOwnerCodeField;

	private JdbButton ctButton;

	private JLabel noteLabel;

	private JLabel infoLabel;

	private JLabel extendObjectLabel;

	private StorageDataSet rentValDataSet;

	private StorageDataSet empDataSet;

	private StorageDataSet spFmlDataSet;

	private StorageDataSet gpFmlDataSet;

	private JLabel bankLabel;

	private JLabel ratioLabel;

	private JLabel feeLabel;

	private JdbButton ctButton2;

	private JdbTextField parnShopNumField;

	private JdbTextField fsclDateField;

	private JPanel rentValPanel;

	private JPanel spFmlPanel;

	private StorageDataSet cptrDataSet2;

	private JLabel competitorCaption;

	private StorageDataSet payModeDataSet;

	private JLabel payModeRowCountLabel;

	private StorageDataSet attrSet;

	private Record copyRecord = null;

	private boolean loading = false;

	private String highlightFields;

	private String criticalFields;

	private HashMap<String, Boolean> fieldPermissions = new HashMap<>();

	private HashMap<String, JdbTable> detailTables = new HashMap<>();

	private String areaType;

	private String filterText = "";

	private String namePrefix = "";

	private boolean addressManualDisabled = false;

	private boolean allowCopy = false;

	private String accessCode = null;

	private boolean adEnabled = true;

	private EmpNewAction empNewAction = new EmpNewAction();

	protected EmpBatchAction empBatchAction = new EmpBatchAction();

	private EmpDeleteAction empDeleteAction = new EmpDeleteAction();

	private EmpClearAction empClearAction = new EmpClearAction();

	SpFmlNewAction spFmlNewAction = new SpFmlNewAction();

	private SpFmlDeleteAction spFmlDeleteAction = new SpFmlDeleteAction();

	private SpFmlClearAction spFmlClearAction = new SpFmlClearAction();

	private GpFmlNewAction gpFmlNewAction = new GpFmlNewAction();

	private GpFmlDeleteAction gpFmlDeleteAction = new GpFmlDeleteAction();

	private GpFmlClearAction gpFmlClearAction = new GpFmlClearAction();

	private RentValNewAction rentValNewAction = new RentValNewAction();

	private RentValDeleteAction rentValDeleteAction = new RentValDeleteAction();

	private RentValClearAction rentValClearAction = new RentValClearAction();

	private CptrNewAction cptrNewAction = new CptrNewAction();

	private CptrDeleteAction cptrDeleteAction = new CptrDeleteAction();

	private CptrClearAction cptrClearAction = new CptrClearAction();

	private PayModeNewAction payModeNewAction = new PayModeNewAction();

	private PayModeDeleteAction payModeDeleteAction = new PayModeDeleteAction();

	private PayModeClearAction payModeClearAction = new PayModeClearAction();

	/**
	 * Refreshes master editability from the current row; runs on each row change, so every branch
	 * must set state for both outcomes or leave the base access from updateComponentAccess in
	 * place.
	 */
	protected void showRowStatus() {
		// Status bit 4 is tested here and below; access is recomputed for a non-empty updatable
		// set, or whenever that bit is set even if the set is empty.
		if ((!masterDataSet.isEmpty() && masterDataSet.isEnableUpdate())
				|| (masterDataSet.getStatus() & 4) != 0) {
			updateComponentAccess();
		}
		// Once a fiscal date is stored it stays read-only; a null date leaves the field as
		// updateComponentAccess set it.
		if (!masterDataSet.isNull("FSCL_DATE")) {
			fsclDateField.setEditable(false);
		}
		// Exactly one of the two labels shows while bit 4 is set: the extend label when SHOP_ID
		// already has a value, the info label otherwise.
		if ((masterDataSet.getStatus() & 4) != 0) {
			extendObjectLabel.setVisible(!masterDataSet.isNull("SHOP_ID"));
			infoLabel.setVisible(!extendObjectLabel.isVisible());
		} else {
			extendObjectLabel.setVisible(false);
			infoLabel.setVisible(false);
		}
		// Partner owner and partner shop fields only apply to the CT shop type; a null SHOP_TYPE
		// would throw here.
		if (!masterDataSet.getString("SHOP_TYPE").equals("CT")) {
			parnOwnerCodeField.setEditable(false);
			ctButton.setEnabled(false);
			parnShopNumField.setEditable(false);
			ctButton2.setEnabled(false);
		}
		if (!BoolStr.getBoolean(masterDataSet.getString("IS_CMS"))) {
			cmsUnitNumField.setEditable(false);
			cmsButton.setEnabled(false);
		}
		// A tab is disabled when its universal flag is true, since the shop then has no rows of
		// its own there.
		tabbedPane.setEnabledAt(tabbedPane.indexOfComponent(spFmlPanel),
				!BoolStr.getBoolean(masterDataSet.getString("UNIV_SP_FML")));
		tabbedPane.setEnabledAt(tabbedPane.indexOfComponent(rentValPanel),
				!BoolStr.getBoolean(masterDataSet.getString("UNIV_RENT_VAL")));
		// Falls back to the first tab so the selection never rests on a tab just disabled; tab 0
		// is assumed always enabled.
		if (!tabbedPane.isEnabledAt(tabbedPane.getSelectedIndex())) {
			tabbedPane.setSelectedIndex(0);
		}
		// Fields named in fieldPermissions are locked after the general access pass, so they stay
		// read-only whatever updateComponentAccess decided.
		if (fieldPermissions.size() > 0) {
			for (Iterator i = fieldPermissions.keySet().iterator(); i.hasNext();) {
				String field = (String) i.next();
				// a description column calculated from the field stands for it on screen
				if (masterDataSet.hasColumn(field + "_DESC") != null && masterDataSet.getColumn(field + "_DESC")
						.getCalcType() == 3) {
					field = field.concat("_DESC");
				}
				// Matching ignores case; every bound component on the same column is disabled, not
				// just the first.
				for (Iterator j = masterComponents.keySet().iterator(); j.hasNext();) {
					DataSetAware dataAwareComponent = (DataSetAware) j.next();
					if (dataAwareComponent instanceof ColumnAware) {
						String columnName = ((ColumnAware) dataAwareComponent).getColumnName();
						if (columnName != null && columnName.equalsIgnoreCase(field)) {
							DataSetHelper.enableDataAwareComponent(dataAwareComponent, false);
						}
					}
				}
			}
		}
	}

	@Override
	protected void showDetailStatus() {
		super.showDetailStatus();
		if (detailTables.size() > 0) {
			for (Iterator i = detailTables.values().iterator(); i.hasNext();) {
				JdbTable table = (JdbTable) i.next();
				table.setEditable(false);
				DataSet detailDataSet = table.getDataSet();
				AbstractAction detailAction = (AbstractAction) detailNewActions.get(detailDataSet);
				// Enabling before disabling makes the action fire a state change even when the
				// base class left it in an inconsistent state; actions that are null or already
				// disabled are skipped.
				if (detailAction != null && detailAction.isEnabled()) {
					detailAction.setEnabled(true);
					detailAction.setEnabled(false);
				}
				detailAction = (AbstractAction) detailBatchActions.get(detailDataSet);
				if (detailAction != null && detailAction.isEnabled()) {
					detailAction.setEnabled(true);
					detailAction.setEnabled(false);
				}
				detailAction = (AbstractAction) detailDeleteActions.get(detailDataSet);
				if (detailAction != null && detailAction.isEnabled()) {
					detailAction.setEnabled(true);
					detailAction.setEnabled(false);
				}
				detailAction = (AbstractAction) detailClearActions.get(detailDataSet);
				if (detailAction != null && detailAction.isEnabled()) {
					detailAction.setEnabled(true);
					detailAction.setEnabled(false);
				}
			}
		}
	}

	@Override
	protected void linkDetailDataSets() {
		detailDataSets.add(empDataSet);
		detailNewActions.put(empDataSet, empNewAction);
		detailBatchActions.put(empDataSet, empBatchAction);
		detailDeleteActions.put(empDataSet, empDeleteAction);
		detailClearActions.put(empDataSet, empClearAction);
		detailRowCountLabels.put(empDataSet, empRowCountLabel);

		detailDataSets.add(spFmlDataSet);
		detailNewActions.put(spFmlDataSet, spFmlNewAction);
		detailDeleteActions.put(spFmlDataSet, spFmlDeleteAction);
		detailClearActions.put(spFmlDataSet, spFmlClearAction);
		detailRowCountLabels.put(spFmlDataSet, ratioLabel);

		detailDataSets.add(rentValDataSet);
		detailNewActions.put(rentValDataSet, rentValNewAction);
		detailDeleteActions.put(rentValDataSet, rentValDeleteAction);
		detailClearActions.put(rentValDataSet, rentValClearAction);
		detailRowCountLabels.put(rentValDataSet, bankLabel);

		detailDataSets.add(cptrDataSet2);
		detailNewActions.put(cptrDataSet2, cptrNewAction);
		detailDeleteActions.put(cptrDataSet2, cptrDeleteAction);
		detailClearActions.put(cptrDataSet2, cptrClearAction);
		detailRowCountLabels.put(cptrDataSet2, competitorCaption);

		detailDataSets.add(payModeDataSet);
		detailNewActions.put(payModeDataSet, payModeNewAction);
		detailDeleteActions.put(payModeDataSet, payModeDeleteAction);
		detailClearActions.put(payModeDataSet, payModeClearAction);
		detailRowCountLabels.put(payModeDataSet, payModeRowCountLabel);

		detailDataSets.add(gpFmlDataSet);
		detailNewActions.put(gpFmlDataSet, gpFmlNewAction);
		detailDeleteActions.put(gpFmlDataSet, gpFmlDeleteAction);
		detailClearActions.put(gpFmlDataSet, gpFmlClearAction);
		detailRowCountLabels.put(gpFmlDataSet, feeLabel);

		detailDataSets.add(attrSet);

	}

	/**
	 * Loads lookup code sets and settings before the frame is built; the returned array is indexed
	 * by position, so indices 0 to 14 must keep their order.
	 */
	protected Object prepareData() throws Exception {
		entityClass = Shop.class;
		keyColumns = new String[] { "SHOP_ID" };
		uniqueColumns = new String[] { "SHOP_NUM" };

		// The employee key is registered under detailDataSet, not empDataSet.
		detailKeyColumns.put(detailDataSet, new String[] { "EMPL_ID" });
		// Formula and rent rows are unique by date range; split formulas add the pay mode, so the
		// same range may repeat once per pay mode.
		detailKeyColumns.put(spFmlDataSet, new String[] { "FROM_DATE", "TO_DATE", "PAY_MODE_ID" });
		detailKeyColumns.put(gpFmlDataSet, new String[] { "FROM_DATE", "TO_DATE" });
		detailKeyColumns.put(rentValDataSet, new String[] { "FROM_DATE", "TO_DATE" });

		detailKeyColumns.put(cptrDataSet2, new String[] { "CPTR_ID" });
		detailKeyColumns.put(payModeDataSet, new String[] { "PAY_MODE_ID" });
		VariantHolder holder = new VariantHolder();
		RecordSet[] rs = new RecordSet[15];
		rs[0] = SysCodeHelper.getRecordSet("BOOLEAN");
		rs[1] = SysCodeHelper.getRecordSet("UNIT_STATUS");
		rs[2] = SysCodeHelper.getRecordSet("LIC_TYPE");
		rs[3] = SysCodeHelper.getRecordSet("SHOP_STATUS");
		rs[4] = SysCodeHelper.getRecordSet("SHOP_TYPE");
		rs[5] = SysCodeHelper.getRecordSet("SHOP_PROP");
		rs[6] = SysCodeHelper.getRecordSet("ACR_LVL");
		rs[7] = SysCodeHelper.getRecordSet("SALES_LVL");
		rs[8] = SysCodeHelper.getRecordSet("SHOP_MODE");
		VariantHolder collection = new VariantHolder();
		// Slot 9 stays null when ads are disabled; the array put in collection.value here is
		// replaced before the ad call.
		TransientRecordSet[] adScheduleSets = new TransientRecordSet[2];
		adScheduleSets[1] = new TransientRecordSet();
		collection.value = adScheduleSets;
		if (adEnabled) {
			RMIProxy proxy = new RMIProxy(Consumer.getDefaultConsumer().getSession());
			AdSchedule adSchedule = (AdSchedule) proxy.newStub(AdSchedule.class);
			collection.value = new TransientRecordSet();
			// A failed ad schedule listing aborts the whole load with the server message from
			// holder.
			if (!adSchedule.list(null, collection, holder)) {
				throw new Exception((String) holder.value);
			}
			rs[9] = (RecordSet) collection.value;
		}
		rs[10] = SysCodeHelper.getRecordSet("SHOP_STL_MODE");
		rs[11] = BrandHelper.getValidRecordSet();
		// 平台商户代码模板
		String templetShopCode = SysParameterHelper.getValue("TEMPLET_SHOP_CODE");
		// A template shop is copied only when TEMPLET_SHOP_CODE is set; if any lookup fails,
		// copyRecord stays null and no error is raised.
		if (templetShopCode.length() > 0) {
			VariantHolder templetCollection = new VariantHolder();
			BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
			String domainId = SysParameterHelper.getValue("TEMPLET_DOMAIN_ID");
			// The template domain's unit, when it is found, replaces the current OWNER_ID as owner
			// for the template lookup.
			if (domainId.length() > 0) {
				SysDomain domainProxy = (SysDomain) new RMIProxy(Consumer.getDefaultConsumer().getSession())
						.newStub(SysDomain.class);
				templetCollection.value = new TransientRecordSet();
				if (domainProxy.get(domainId, templetCollection, holder)) {
					ownerId = ((RecordSet) templetCollection.value).getRecord(0).getField("UNIT_ID").getNumber();
				}
			}
			templetCollection.value = new TransientRecordSet();
			if (((SysUnit) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SysUnit.class))
					.get(templetShopCode, templetCollection, holder)) {
				BigDecimal shopId = ((RecordSet) templetCollection.value).getRecord(0).getField("UNIT_ID").getNumber();
				Shop shopProxy = (Shop) new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(Shop.class);
				// Shop.get fills an array of six sets; only the first is pre-allocated and read,
				// taking its first row as the master template.
				TransientRecordSet[] shopSets = new TransientRecordSet[6];
				shopSets[0] = new TransientRecordSet();
				templetCollection.value = shopSets;
				if (shopProxy.get(new Object[] { shopId, ownerId }, templetCollection, holder)) {
					copyRecord = ((RecordSet[]) templetCollection.value)[0].getRecord(0);
				}
			}
		}

		rs[12] = ShopAttributeDefinitionHelper.getRecordSet();
		rs[13] = RetailCircleHelper.getJoinedRecordSet();
		rs[14] = SysCodeHelper.getRecordSet("EX_SYS_ID");
		// The loading flag holds the SHOP_PAY_MODE_CONTROL setting.
		loading = BoolStr.getBoolean(SysParameterHelper.getValue("SHOP_PAY_MODE_CONTROL"));
		highlightFields = SysParameterHelper.getValue("SHOP_MANDATORY_FIELDS");
		criticalFields = SysParameterHelper.getValue("SHOP_CRITICAL_FIELDS");// 重要字段
		areaType = SysParameterHelper.getValue("SHOP_AREA_TYPE");// 店铺地址类型
		// An empty SHOP_AREA_TYPE setting defaults to SHOP_AREA_CODE.
		if (areaType.length() == 0) {
			areaType = "SHOP_AREA_CODE";
		}

		filterText = SysParameterHelper.getValue("UNIT_CODE_MATCHING_RULE");// 过滤
		// Pattern tables are looked up with the key SH for numbering and SHOP for the address
		// settings; an unmatched key passes null to the later reads.
		namePrefix = new PatternedCodeTable(SysParameterHelper.getValue("UNIT_NUMBER_MATCHING_RULE"))
				.get(new String[] { "SH" }, null);// 过滤
		addressManualDisabled = BoolStr.getBoolean(
				new PatternedCodeTable(SysParameterHelper.getValue("ADDRESS_MANUAL_EDITING_DISABLED"))
						.get(new String[] { "SHOP" }, null));
		allowCopy = BoolStr.getBoolean(
				new PatternedCodeTable(SysParameterHelper.getValue("UNIT_MULTI_ADDRESS_ENABLED"))
						.get(new String[] { "SHOP" }, null));
		accessCode = new PatternedCodeTable(SysParameterHelper.getValue("UNIT_ADDRESS_PRIVILEGE"))
				.get(new String[] { "SHOP" }, null);

		return rs;
	}

}
