package com.jalratro.crosslink.retail.document.client;

import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.DataSetAware;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.Global;
import java.awt.Component;
import java.awt.SystemColor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import javax.swing.JLabel;

public class ShopFrame extends MasterDetailFrame {
	private javax.swing.JLabel vipDiscFmlLabel;
	
	private javax.swing.JLabel pntEncFmlLabel;
	
	private javax.swing.JLabel cmsUnitIdLabel;
	
	private com.borland.dbswing.JdbTable empTable;
	
	private javax.swing.JTabbedPane tabbedPane;
	
	private javax.swing.JLabel minRtDiscRateLabel;
	
	private com.borland.dbswing.JdbComboBox isCmsCombo;
	
	private javax.swing.JLabel isCmsLabel;
	
	private com.borland.dbswing.JdbButton detailButton;
	
	private com.borland.dbswing.JdbTextField lmCodeField;
	
	private javax.swing.JLabel shopStlModeLabel;
	
	private javax.swing.JLabel shopModeLabel;
	
	private javax.swing.JLabel captionLabel;

	private com.borland.dbswing.JdbComboBox recruitableCombo;
	
	private javax.swing.JLabel infoLabel;
	
	private StorageDataSet ledgerDataSet;

	private StorageDataSet brandDataSet;

	private StorageDataSet cptrDataSet;
	
	private StorageDataSet exSysDataSet;

	private StorageDataSet cycleDataSet;

	private StorageDataSet acrLvlDataSet;

	private StorageDataSet feeDataSet;
	
	private StorageDataSet adsDataSet;

	private StorageDataSet loadedSet4;

	private StorageDataSet loadedSet8;

	private StorageDataSet hourDataSet;

	private StorageDataSet rentValDataSet;
	
	private StorageDataSet spFmlDataSet;
	
	private StorageDataSet gpFmlDataSet;

	private javax.swing.JLabel lmCodeLabel;
	
	private StorageDataSet licTypeDataSet;

	private StorageDataSet isCmsDataSet;
	
	private StorageDataSet bankDataSet;
	
	private com.borland.dbswing.JdbTable rentValTable;
	
	private com.borland.dbswing.JdbTable spFmlTable;
	
	private com.borland.dbswing.JdbTable gpFmlTable;

	private javax.swing.JLabel gcFmlLabel;
	
	private javax.swing.JLabel dfltSvWarehIdLabel;
	
	private javax.swing.JLabel adsNameLabel;
	
	private javax.swing.JLabel spFmlLabel;

	private com.borland.dbswing.JdbComboBox periodCombo;
	
	private javax.swing.JLabel vipAcptLabel;
	
	private com.borland.dbswing.JdbComboBox currencyCombo;

	private javax.swing.JLabel depAcptLabel;
	
	private javax.swing.JLabel univSpFmlLabel;
	
	private javax.swing.JLabel rentValLabel2;
	
	private javax.swing.JLabel univRentValLabel;

	private com.borland.dbswing.JdbComboBox cycleCombo;

	private javax.swing.JLabel shopStatusLabel;
	
	private javax.swing.JLabel salesLvlLabel;

	private javax.swing.JLabel admWgtLabel;

	private javax.swing.JLabel abeValLabel;

	private javax.swing.JLabel shopPropLabel;
	
	private javax.swing.JLabel acrLvlLabel;
	
	private com.borland.dbswing.JdbComboBox ctDepCombo;

	private javax.swing.JLabel ctDepLabel;
	
	private javax.swing.JLabel parnShopNumLabel;
	
	private javax.swing.JLabel contactLabel;
	
	private javax.swing.JLabel acreageLabel;
	
	private javax.swing.JLabel clsDateLabel;
	
	private javax.swing.JLabel endDateLabel;
	
	private javax.swing.JLabel manNumLabel;

	private com.borland.dbswing.JdbComboBox shopTypeComboBox;

	private javax.swing.JLabel ccEnabledLabel;
	
	private com.borland.dbswing.JdbComboBox svEnabledComboBox;

	private javax.swing.JLabel svEnabledLabel;
	
	private com.borland.dbswing.JdbComboBox shopTypeComboBox2;
	
	private javax.swing.JLabel shopTypeLabel;

	private javax.swing.JPanel rentValPanel;
	
	private javax.swing.JPanel spFmlPanel;
	
	private javax.swing.JPanel gpFmlPanel;

	private com.borland.dbswing.JdbTextField masterField1;
	
	private javax.swing.JLabel postcodeLabel;
	
	private com.borland.dbswing.JdbTextField longNameField;
	
	private javax.swing.JLabel addressLabel;
	
	private javax.swing.JLabel openDateLabel;
	
	private javax.swing.JLabel closeDateLabel;
	
	private javax.swing.JLabel faxNumLabel;
	
	private javax.swing.JLabel mobileLabel;

	private com.borland.dbswing.JdbComboBox ledgerCombo;

	private com.borland.dbswing.JdbComboBox bankCombo;
	
	private javax.swing.JLabel licNumLabel;
	
	private javax.swing.JLabel branchLabel;
	
	private javax.swing.JLabel holderLabel;
	
	private javax.swing.JLabel inputCodeLabel;

	private com.borland.dbswing.JdbTextField shopCodeField;

	private com.borland.dbswing.JdbTextField licenseField;

	private com.borland.dbswing.JdbTextField shopNumField;
	
	private javax.swing.JLabel shopAreaCodeLabel;
	
	private javax.swing.JLabel creditCaption;
	
	private javax.swing.JLabel atFlrLabel;
	
	private StorageDataSet cptrDataSet2;

	private com.borland.dbswing.JdbTable cptrTable;

	private javax.swing.JPanel competitorPanel;
	
	private StorageDataSet payModeDataSet;
	
	private com.borland.dbswing.JdbTable payModeTable;
	
	private javax.swing.JPanel competitorTablePanel;

	private javax.swing.JLabel hourLabel;

	private javax.swing.JLabel egcPsFmlLabel;
	
	private com.borland.dbswing.JdbButton attrButton;
	
	private StorageDataSet attrSet;
	
	private javax.swing.JPanel attrPanel;
	
	private com.jalratro.workbench.panelbase.PropertyListPanel attrListPanel;

	private javax.swing.JLabel propertyLabel;

	private com.borland.dbswing.JdbTextField masterField2;

	private javax.swing.JLabel cityLabel;

	private com.borland.dbswing.JdbTextField altNameField;

	private javax.swing.JLabel altNameLabel;

	private com.borland.dbswing.JdbTextField altCodeField;

	private javax.swing.JButton altButton;

	private boolean loading = false;

	private String highlightFields;

	private String criticalFields;
	
	private HashMap<String, Boolean> fieldPermissions = new HashMap<String, Boolean>();
	
	private HashMap<String, JdbTable> detailTables = new HashMap<String, JdbTable>();

	private boolean addressManualDisabled = false;

	private boolean allowCopy = false;
	
	private String accessCode = null;
	
	private boolean addressModifiable;
	
	private RecordSet attrRecordSet = new RecordSet();
	
	private ArrayList<DataSetAware> awareComponents = new ArrayList<DataSetAware>();

	private boolean adEnabled = true;
	
    /**
     * Loads the fifteen lookup result sets in a fixed slot order, so every index here must match
     * the order the preparing step fills the array; slot 9 is skipped when adEnabled is false and
     * slot 12 holds attribute types rather than a data set.
     */
    protected void prepared(Object output) {
       	DataSetHelper.loadFromRecordSet(isCmsDataSet, ((RecordSet[])output)[0]);
       	DataSetHelper.loadFromRecordSet(bankDataSet, ((RecordSet[])output)[1]);
		DataSetHelper.loadFromRecordSet(licTypeDataSet, ((RecordSet[])output)[2]);
		DataSetHelper.loadFromRecordSet(ledgerDataSet, ((RecordSet[])output)[3]);
       	DataSetHelper.loadFromRecordSet(loadedSet4, ((RecordSet[])output)[4]);
		DataSetHelper.loadFromRecordSet(feeDataSet, ((RecordSet[])output)[5]);
		DataSetHelper.loadFromRecordSet(acrLvlDataSet, ((RecordSet[])output)[6]);
		DataSetHelper.loadFromRecordSet(cycleDataSet, ((RecordSet[])output)[7]);
		DataSetHelper.loadFromRecordSet(loadedSet8, ((RecordSet[])output)[8]);
		if (adEnabled) {
			DataSetHelper.loadFromRecordSet(adsDataSet, ((RecordSet[])output)[9]);
		}
		DataSetHelper.loadFromRecordSet(hourDataSet, ((RecordSet[])output)[10]);
		DataSetHelper.loadFromRecordSet(brandDataSet, ((RecordSet[])output)[11]);
		RecordSet attrTypeSet = ((RecordSet[])output)[12];
		DataSetHelper.loadFromRecordSet(cptrDataSet, ((RecordSet[])output)[13]);
		DataSetHelper.loadFromRecordSet(exSysDataSet, ((RecordSet[])output)[14]);

    	// Adds a blank competitor row with a null RCC_ID and an empty name, so the lookup always
    	// offers an empty choice ahead of the loaded rows.
    	cptrDataSet.first();
		cptrDataSet.insertRow(true);
		cptrDataSet.setAssignedNull("RCC_ID");
		cptrDataSet.setString("RCC_NAME", "");
		cptrDataSet.post();

		// With no attribute types the attribute tab is removed; indexOfComponent returns -1 when
		// the panel is already gone, hence the check.
		if (attrTypeSet.recordCount() == 0) {
			int i = tabbedPane.indexOfComponent(attrPanel);
			if (i >= 0)
				tabbedPane.removeTabAt(i);
		} else {
			// A failure while building the attribute panel is swallowed, so the frame still opens
			// with whatever the panel managed to build.
			try {
		    	attrListPanel.build(attrTypeSet);
	    	} catch (Exception e) {

	    	}
	    	// Snapshots attrSet into attrRecordSet; afterCancel reloads the panel from this copy
	    	// and beforeSave rebuilds it, so it must be taken after the panel is built.
	    	DataSetHelper.saveToRecordSet(attrSet, attrRecordSet, true, null);
		}
		
		// Collects the data-aware editors the attribute panel created, so they can be treated like
		// the other bound components.
		for (int i=0; i<attrListPanel.getComponentCount(); i++) {
			if (attrListPanel.getComponent(i) instanceof com.borland.dx.dataset.DataSetAware) {
				awareComponents.add((com.borland.dx.dataset.DataSetAware)(attrListPanel.getComponent(i)));
			}
		}
		
		// Appends a brand row with a null BRAND_ID, giving the brand lookup an empty entry.
		brandDataSet.insertRow(true);
		brandDataSet.setAssignedNull("BRAND_ID");
		brandDataSet.post();

		if (!loading)
	       	tabbedPane.remove(competitorTablePanel);
		
		//修改使用状态
		if (addressManualDisabled || allowCopy || !addressModifiable) {
			DataSetAware[] fieldList = {masterField1, masterField2, altNameField, altCodeField, longNameField};
			for (DataSetAware component : fieldList) {
				masterComponents.put(component, false);
			}
			if (allowCopy || !addressModifiable) {
				masterComponents.put(attrButton, false);
				masterComponents.put(lmCodeField, false);
				masterComponents.put(detailButton, false);
			}
		}

		//非复制情况下不保留等同按钮
		if (!allowCopy) {
			// The component just before altButton on the toolbar is hidden with it, so altButton
			// must never be the first toolbar item or copyIndex - 1 is out of range.
			int copyIndex = mainToolBar.getComponentIndex(altButton);
			mainToolBar.getComponentAtIndex(copyIndex - 1).setVisible(false);
			altButton.setVisible(false);
		}
				
		//加亮重点字段
		if (highlightFields != null && highlightFields.length() > 0) {
			// Maps master column names to their caption labels; a column listed in highlightFields
			// but absent here gets no colouring, though validateMaster still treats it as
			// required.
			Object[][] labelList = {
					{"SHOP_TYPE", shopTypeLabel},
					{"PARN_SHOP_NUM", parnShopNumLabel},
					{"IS_CMS", isCmsLabel},
					{"CMS_UNIT_ID", cmsUnitIdLabel},
					{"SHOP_PROP", shopPropLabel},
					{"SHOP_MODE", shopModeLabel},
					{"SHOP_AREA_CODE", shopAreaCodeLabel},
					{"OPEN_DATE", endDateLabel},
					{"DPS_ID", creditCaption},
					{"CLS_DATE", clsDateLabel},
					{"AT_FLR", atFlrLabel},
					{"ACREAGE", acreageLabel},
					{"ACR_LVL", acrLvlLabel},
					{"SP_FML", spFmlLabel},
					{"SALES_LVL", salesLvlLabel},
					{"VIP_ACPT", vipAcptLabel},
					{"ADM_WGT", admWgtLabel},
					{"DEP_ACPT", depAcptLabel},
					{"ABE_VAL", abeValLabel},
					{"CT_DEP", ctDepLabel},
					{"MIN_RT_DISC_RATE", minRtDiscRateLabel},
					{"CC_ENABLED", ccEnabledLabel},
					{"GC_FML", gcFmlLabel},
					{"VIP_DISC_FML", vipDiscFmlLabel},
					{"PNT_ACC_FML", hourLabel},
					{"PNT_ENC_FML", pntEncFmlLabel},
					{"EGC_PS_FML", egcPsFmlLabel},
					{"UNIV_RENT_VAL", univRentValLabel},
					{"RENT_VAL", rentValLabel2},
					{"UNIV_SP_FML", univSpFmlLabel},
					{"SV_ENABLED", svEnabledLabel},
					{"DFLT_SV_WAREH_ID", dfltSvWarehIdLabel},
					{"ADS_NAME", adsNameLabel},
					{"MAN_NUM", manNumLabel},
					{"FSCL_DATE", contactLabel},
					{"SHOP_STATUS", shopStatusLabel},
					{"LIC_TYPE", branchLabel},
					{"LIC_NUM", licNumLabel},
					{"INPUT_CODE", inputCodeLabel},
					{"SEQ_NUM", holderLabel},
					{"TEL_NUM", mobileLabel},
					{"FAX_NUM", faxNumLabel},
					{"EMAIL_ADDR", closeDateLabel},
					{"WEBSITE", openDateLabel},
					{"POSTCODE", postcodeLabel},
					{"PROVINCE", propertyLabel},
					{"CITY", cityLabel},
					{"DISTRICT", altNameLabel},
					{"ADDRESS", addressLabel},
					{"LM_CODE", lmCodeLabel},
					{"SHOP_STL_MODE", shopStlModeLabel},
			};			
			
			HashMap<String, JLabel> labelMap = new HashMap<String, JLabel>();
			for (int i=0; i<labelList.length; i++) {
				labelMap.put(labelList[i][0].toString(), (JLabel)labelList[i][1]);
			}

			// highlightFields is a semicolon separated list, for example "SHOP_TYPE;ACREAGE";
			// empty entries from doubled separators are ignored.
			for (String fieldName : highlightFields.split(";")) {
				if (fieldName.length() != 0 && labelMap.containsKey(fieldName)) {
					labelMap.get(fieldName).setForeground(SystemColor.activeCaption);
				}
			}
		}

		//处理授权字段
		if (criticalFields != null && criticalFields.length() > 0) {
			// Each entry has the form "names=privilege", where names are joined by '+', for
			// example "SHOP_EMP+ACREAGE=P1"; an entry without '=' makes nameList[1] throw.
			String[] fieldList = criticalFields.split(";");
			VariantHolder outHolder = new VariantHolder();
			for (String fields : fieldList) {
				String[] nameList = fields.split("=");
				String[] fArr = nameList[0].split("\\+");
				// Only when the user lacks the privilege are the names recorded: detail table
				// names go to detailTables and anything else is marked not editable in
				// fieldPermissions.
				if (SysUserPaHelper.validate(null, nameList[1], Global.GLOBAL_ID, outHolder) == false) {
					for (String name : fArr) {
						if (name.equalsIgnoreCase("SHOP_EMP")) {
							detailTables.put(name, empTable);
						} else if (name.equalsIgnoreCase("SHOP_CPTR")) {
							detailTables.put(name, cptrTable);
						} else if (name.equalsIgnoreCase("SHOP_RENT_VAL")) {
							detailTables.put(name, rentValTable);
						} else if (name.equalsIgnoreCase("SHOP_SP_FML")) {
							detailTables.put(name, spFmlTable);
						} else if (name.equalsIgnoreCase("SHOP_GP_FML")) {
							detailTables.put(name, gpFmlTable);
						} else {
							fieldPermissions.put(name, false);
						}
					}
				}
			}
		}
    }

    /**
     * Sets the four basic shop rights, and addressModifiable, which is true whenever no access
     * code is configured.
     */
    protected void checkPrivileges() throws Exception {
    	VariantHolder outHolder = new VariantHolder();

    	canView = SysUserPaHelper.validate(null, "SHOP_VIEW", Global.UNKNOWN_ID, outHolder);
    	canInsert = SysUserPaHelper.validate(null, "SHOP_ADD", Global.UNKNOWN_ID, outHolder);
    	canModify = SysUserPaHelper.validate(null, "SHOP_MODIFY", Global.UNKNOWN_ID, outHolder);
    	canDelete = SysUserPaHelper.validate(null, "SHOP_DELETE", Global.UNKNOWN_ID, outHolder);
    	addressModifiable = accessCode == null || accessCode.length() == 0 || 
    			SysUserPaHelper.validate(null, accessCode, Global.UNKNOWN_ID, outHolder);
    }
    
    /**
     * Rejects the master row on the first missing required value, focusing the matching control;
     * the order of checks decides which error the user sees first.
     */
    protected void validateMaster(ReadWriteRow masterRow, ReadRow puf) throws Exception {
		// getString is trimmed, so a value of only spaces counts as missing for the shop number,
		// code and name.
		if(masterRow.getString("SHOP_NUM").trim().length()==0){
			throw new ColumnRequiredException(masterRow.getColumn("SHOP_NUM"), shopNumField);
		}
		if(masterRow.getString("SHOP_CODE").trim().length()==0){
			throw new ColumnRequiredException(masterRow.getColumn("SHOP_CODE"), shopCodeField);
		}
		if(masterRow.getString("SHOP_NAME").trim().length()==0){
			throw new ColumnRequiredException(masterRow.getColumn("SHOP_NAME"), licenseField);
		}
		
		// The check is on the code column, but the error names the matching _DESC column, since
		// that is the one the combo box shows.
		if (masterRow.isNull("SHARED")){
			bankCombo.requestFocusInWindow();
			throw new ColumnRequiredException(masterRow.getColumn("SHARED_DESC"), bankCombo);
        }
		if (masterRow.isNull("RECRUITABLE")) {
			recruitableCombo.requestFocusInWindow();
			throw new ColumnRequiredException(masterRow.getColumn("RECRUITABLE_DESC"),
					recruitableCombo);
		}
		if (masterRow.isNull("UNIT_STATUS")){
			ledgerCombo.requestFocusInWindow();
			throw new ColumnRequiredException(masterRow.getColumn("UNIT_STATUS_DESC"), ledgerCombo);
		}
		if (masterRow.isNull("SHOP_TYPE")){
			shopTypeComboBox2.requestFocusInWindow();
			throw new ColumnRequiredException(masterRow.getColumn("SHOP_TYPE_DESC"), shopTypeComboBox2);
		}
		if (masterRow.isNull("IS_CMS")){
			isCmsCombo.requestFocusInWindow();
			throw new ColumnRequiredException(masterRow.getColumn("IS_CMS_DESC"), isCmsCombo);
		}
		if (masterRow.isNull("VIP_ACPT")){
			periodCombo.requestFocusInWindow();
			throw new ColumnRequiredException(masterRow.getColumn("VIP_ACPT_DESC"), periodCombo);
		}
		if (masterRow.isNull("DEP_ACPT")){
			currencyCombo.requestFocusInWindow();
			throw new ColumnRequiredException(masterRow.getColumn("DEP_ACPT_DESC"), currencyCombo);
		}
		if (masterRow.isNull("CT_DEP")){
			ctDepCombo.requestFocusInWindow();
			throw new ColumnRequiredException(masterRow.getColumn("CT_DEP_DESC"), ctDepCombo);
		}
		if (masterRow.isNull("CC_ENABLED")){
			shopTypeComboBox.requestFocusInWindow();
			throw new ColumnRequiredException(masterRow.getColumn("CC_ENABLED_DESC"), shopTypeComboBox);
		}
		if (masterRow.isNull("SV_ENABLED")){
			svEnabledComboBox.requestFocusInWindow();
			throw new ColumnRequiredException(masterRow.getColumn("SV_ENABLED_DESC"), svEnabledComboBox);
		}
		if (masterRow.isNull("SHOP_STATUS")){
			cycleCombo.requestFocusInWindow();
			throw new ColumnRequiredException(masterRow.getColumn("SHOP_STATUS_DESC"), cycleCombo);
		}

		//必录
		if (highlightFields != null && highlightFields.length() > 0) {
			for (String fieldName : highlightFields.split(";")) {
				// Names with no matching master column are skipped instead of failing.
				if (fieldName.length() != 0 && masterDataSet.hasColumn(fieldName) != null) {
					if (masterDataSet.isNull(fieldName)) {
						//找到控件
						Component c = null;
						// Looks for the bound control on this column, then selects the tab holding
						// it so the error points at a visible field; if none is found, c stays
						// null and the exception carries no control.
						for (com.borland.dx.dataset.DataSetAware component : (Set<DataSetAware>) (Set) masterComponents.keySet()) {
							if (component instanceof com.borland.dx.dataset.ColumnAware &&
									((com.borland.dx.dataset.ColumnAware)component).getColumnName() != null &&
									((com.borland.dx.dataset.ColumnAware)component).getColumnName().equals(fieldName)) {
								if (component instanceof Component) {
									c = (Component)component;
									break;
								}
							}
						}
						if (c != null) {
							//找到控件所在选项卡
							for (Component t : tabbedPane.getComponents()) {
								if (t instanceof java.awt.Container) {
									if (((java.awt.Container)t).isAncestorOf(c)) {
										tabbedPane.setSelectedComponent(t);
										break;
									}
								}
							}
						}
						throw new ColumnRequiredException(masterRow.getColumn(fieldName), c);
					} else if (masterDataSet.getColumn(fieldName).getDataType() == com.borland.dx.dataset.Variant.STRING) {
						if (masterDataSet.getString(fieldName).trim().equals("")) {
							//找到控件
							Component c = null;
							for (com.borland.dx.dataset.DataSetAware component : (Set<DataSetAware>) (Set) masterComponents.keySet()) {
								if (component instanceof com.borland.dx.dataset.ColumnAware &&
										((com.borland.dx.dataset.ColumnAware)component).getColumnName() != null &&
										((com.borland.dx.dataset.ColumnAware)component).getColumnName().equals(fieldName)) {
									if (component instanceof Component) {
										c = (Component)component;
										break;
									}
								}
							}
							if (c != null) {
								//找到控件所在选项卡
								for (Component t : tabbedPane.getComponents()) {
									if (t instanceof java.awt.Container) {
										if (((java.awt.Container)t).isAncestorOf(c)) {
											tabbedPane.setSelectedComponent(t);
											break;
										}
									}
								}
							}
				    		throw new ColumnRequiredException(masterRow.getColumn(fieldName), c);
						}
					}
				}
			}
		}
    }
    
    /**
     * Checks required columns of the detail row being posted and switches to that detail's tab
     * before raising the error.
     */
    protected void validateDetail(com.borland.dx.dataset.DataSet currentDataset,
    								ReadWriteRow dtlRow, 
									ReadRow puf) throws Exception {
		if (currentDataset == spFmlDataSet) {
			if (dtlRow.isNull("FROM_DATE")) {
				if (tabbedPane.getSelectedComponent() != spFmlPanel) {
					tabbedPane.setSelectedComponent(spFmlPanel);
				}
				throw new ColumnRequiredException(dtlRow.getColumn("FROM_DATE"), spFmlTable);
			}
			if (dtlRow.isNull("TO_DATE")) {
				if (tabbedPane.getSelectedComponent() != spFmlPanel) {
					tabbedPane.setSelectedComponent(spFmlPanel);
				}
				throw new ColumnRequiredException(dtlRow.getColumn("TO_DATE"), spFmlTable);
			}
			// SP_FML is checked for being empty rather than null, so this column must never be
			// null here or getString fails.
			if (dtlRow.getString("SP_FML").length() == 0) {
				if (tabbedPane.getSelectedComponent() != spFmlPanel) {
					tabbedPane.setSelectedComponent(spFmlPanel);
				}
				throw new ColumnRequiredException(dtlRow.getColumn("SP_FML"), spFmlTable);
			}
			if (dtlRow.isNull("PAY_MODE_ID")) {
				if (tabbedPane.getSelectedComponent() != spFmlPanel) {
					tabbedPane.setSelectedComponent(spFmlPanel);
				}
				throw new ColumnRequiredException(dtlRow.getColumn("PAY_MODE_ID"), spFmlTable);
			}
		} else if (currentDataset == gpFmlDataSet) {
			if (dtlRow.isNull("FROM_DATE")) {
				if (tabbedPane.getSelectedComponent() != gpFmlPanel) {
					tabbedPane.setSelectedComponent(gpFmlPanel);
				}
				throw new ColumnRequiredException(dtlRow.getColumn("FROM_DATE"), gpFmlTable);
			}
			if (dtlRow.isNull("TO_DATE")) {
				if (tabbedPane.getSelectedComponent() != gpFmlPanel) {
					tabbedPane.setSelectedComponent(gpFmlPanel);
				}
				throw new ColumnRequiredException(dtlRow.getColumn("TO_DATE"), gpFmlTable);
			}
		} else if (currentDataset == rentValDataSet) {
			if (dtlRow.isNull("FROM_DATE")) {
				if (tabbedPane.getSelectedComponent() != rentValPanel) {
					tabbedPane.setSelectedComponent(rentValPanel);
				}
				throw new ColumnRequiredException(dtlRow.getColumn("FROM_DATE"), rentValTable);
			}
			if (dtlRow.isNull("TO_DATE")) {
				if (tabbedPane.getSelectedComponent() != rentValPanel) {
					tabbedPane.setSelectedComponent(rentValPanel);
				}
				throw new ColumnRequiredException(dtlRow.getColumn("TO_DATE"), rentValTable);
			}
			if (dtlRow.isNull("RENT_VAL")) {
				if (tabbedPane.getSelectedComponent() != rentValPanel) {
					tabbedPane.setSelectedComponent(rentValPanel);
				}
				throw new ColumnRequiredException(dtlRow.getColumn("RENT_VAL"), rentValTable);
			}
		} else if (currentDataset == cptrDataSet2) {
			if (dtlRow.isNull("CPTR_ID")) {
				if (tabbedPane.getSelectedComponent() != competitorPanel) {
					tabbedPane.setSelectedComponent(competitorPanel);
				}
				throw new ColumnRequiredException(dtlRow.getColumn("CPTR_ID"), cptrTable);
			}			
		} else if (currentDataset == payModeDataSet) {
			if (dtlRow.isNull("PAY_MODE_ID")) {
				if (tabbedPane.getSelectedComponent() != competitorTablePanel) {
					tabbedPane.setSelectedComponent(competitorTablePanel);
				}
				throw new ColumnRequiredException(dtlRow.getColumn("PAY_MODE_ID"), payModeTable);
			}			
			
			// An empty payment alias falls back to the payment mode name rather than being
			// rejected.
			if (dtlRow.getString("PAY_MODE_ALIAS").length() == 0) {
				payModeDataSet.setString("PAY_MODE_ALIAS", payModeDataSet.getString("PAY_MODE_NAME"));
			}
		}
    }

	/**
	 * Merges the attribute panel's edits into attrSet: matched rows are updated or deleted when
	 * their value becomes empty, unmatched rows are deleted, and the remaining panel entries with
	 * a value become new rows.
	 */
	@Override
	protected boolean beforeSave() {
		try {
			if (attrListPanel.isModified()) {
				attrRecordSet.clear();
				attrListPanel.store(attrRecordSet);
				int rowCnt = attrSet.rowCount();
				int index;
				// Walks backwards so deleteRow does not shift the rows still to be visited.
				for (int i=rowCnt-1; i>=0; i--) {
					attrSet.goToRow(i);
					if ((index = attrRecordSet.locate(0, "ATTR_TYPE", attrSet.getString("ATTR_TYPE"), 0)) >= 0) {
						String attrVal = (String)attrRecordSet.getRecord(index).getField("ATTR_VAL").getString();
						if (attrVal.length() > 0) {
							if (!attrSet.getString("ATTR_VAL").equals(attrVal)) {
								attrSet.setString("ATTR_VAL", attrVal);
							}
						} else {
							attrSet.deleteRow();
						}
						// Removing each matched record leaves only the new attribute types for the
						// insert loop below.
						attrRecordSet.delete(index);
					} else {
						attrSet.deleteRow();
					}
				}

				for (int i=0; i<attrRecordSet.recordCount(); i++) {
					String attrVal = (String)attrRecordSet.getRecord(i).getField("ATTR_VAL").getString();
					if (attrVal.length() > 0) {
						attrSet.insertRow(false);
						attrSet.setString("ATTR_TYPE", attrRecordSet.getRecord(i).getField("ATTR_TYPE").getString());
						attrSet.setString("ATTR_VAL", attrVal);
						attrSet.post();
					}
				}
			} else {
				// When nothing changed, the panel is still verified so invalid values block
				// saving.
				attrListPanel.verify();
			}
		} catch (Exception e) {
			// Any failure shows the attribute tab and is rethrown unchecked, aborting the save
			// with the original message.
			tabbedPane.setSelectedComponent(attrPanel);
			throw new RuntimeException(e.getMessage());
		}
    	return true;
	}
	
	@Override
	protected void afterCancel() {
		try {
			if (attrListPanel.isModified()) {
				attrListPanel.load(attrRecordSet);
			}
		} catch (Exception e) {
			
		}
	}
}
