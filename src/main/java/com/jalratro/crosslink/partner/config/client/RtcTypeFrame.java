/*
 * Builds an editing frame for RTC_TYPE records in which most settings are codes picked from lists.
 * The constructor runs initColumns, which creates four empty code datasets, defines the grid as
 * pairs of hidden code column and visible description column, and attaches a custom editor and a
 * change listener to the product category column. prepareData later fetches four code tables, and
 * prepared loads them by array index into those same dataset objects, so the picklists bound
 * during setup only get their choices then. checkPrivileges sets the view, add, modify and delete
 * flags from named rights, and validateData blocks saving a row with an empty key, description or
 * flag code. The two inner listeners share selectedProdCat, so a category picked in the dialog
 * fills PROD_CAT_NAME without a second lookup.
 */
package com.jalratro.crosslink.partner.config.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.partner.config.intf.RtcType;
import com.jalratro.crosslink.product.config.client.ProductCategoryFrame;
import com.jalratro.crosslink.product.config.client.ProductCategoryHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Dimension;
import java.awt.SystemColor;

/**
 * The fields assigned here without being declared (dataSet, listTable, listTablePane, entityClass,
 * keyColumns, refreshWhenOpened, advancedFilterModeEnabled and the can* flags) come from
 * SingleDataSetFrame; this class only fills them in and supplies the hook methods below.
 */
public class RtcTypeFrame extends SingleDataSetFrame {

	// App Block Start: Variable Declaration

	private StorageDataSet prcSiteDataSet;

	/**
	 * Picklist source for RTN_ACC_SITE_DESC, loaded from index 2 of the array built in
	 * prepareData; prcSiteDataSet above plays the same part for PRC_SITE_DESC with index 3.
	 */
	private StorageDataSet rtnAccSiteDataSet;

	/**
	 * Picklist source for DR_DIFF_JGD_DESC alone, loaded from index 1 of the prepared array.
	 */
	private StorageDataSet drRoleDataSet;

	/**
	 * Shared picklist source for every flag column except DR_DIFF_JGD, PRC_SITE and RTN_ACC_SITE,
	 * all *_ALT columns included; loaded from index 0.
	 */
	private StorageDataSet boolDataSet;

	// App Block Stop

	public RtcTypeFrame() {
		// An exception during column setup is only printed, so the frame still packs and opens,
		// possibly with incomplete columns.
		try {
			// App Block Start: Column Initialization
			initColumns();
			// App Block Stop
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Assigned after the try block, so it is set even when column setup threw.
		advancedFilterModeEnabled = false;
		// pack sizes the window from its components' preferred sizes, so it has to come after
		// initColumns, whose last step sets the list pane's preferred size.
		pack();
	}

	/**
	 * Creates every column in turn and hands them to dataSet in one setColumns call, then sets the
	 * title and list pane size. The picklists reference the four code datasets created first,
	 * which stay empty here; their rows arrive only when prepared() runs, so a picklist opened
	 * before then would offer no choices.
	 */
	private void initColumns() throws Exception {
		// App Block Start: init column
		boolDataSet = new StorageDataSet();
		// All four datasets must exist before any PickListDescriptor is built, because each
		// descriptor is handed the object itself; prepared() fills these same instances, so
		// replacing one with a new StorageDataSet later would leave its picklist pointing at the
		// old, empty one.
		drRoleDataSet = new StorageDataSet();
		rtnAccSiteDataSet = new StorageDataSet();
		prcSiteDataSet = new StorageDataSet();

		// The activeCaption header colour goes to RTC_TYPE, DESCRIPTION and each description
		// column, which are exactly the fields validateData insists on; EXBL_RATE, ACC_RATE and
		// the two category columns get no colour and no check.
		Column rtcTypeColumn = new Column();
		rtcTypeColumn.setHeaderForeground(SystemColor.activeCaption);
		rtcTypeColumn.setModel("RTC_TYPE.RTC_TYPE");
		Column descriptionColumn = new Column();
		descriptionColumn.setHeaderForeground(SystemColor.activeCaption);
		descriptionColumn.setModel("RTC_TYPE.DESCRIPTION");
		Column pscReqdColumn = new Column();
		pscReqdColumn.setVisible(0);
		pscReqdColumn.setModel("RTC_TYPE.PSC_REQD");
		Column pscReqdDescColumn = new Column();
		pscReqdDescColumn.setHeaderForeground(SystemColor.activeCaption);
		// Each flag is a pair: a hidden RTC_TYPE code column and a visible description column. The
		// picklist looks up CODE in the boolean set and writes it into the hidden column named in
		// the third array, showing DESCRIPTION in the grid.
		pscReqdDescColumn.setPickList(new PickListDescriptor(boolDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "PSC_REQD" }, "DESCRIPTION", true));
		// Description columns are modelled under SYS_CODE_DESC as the code name plus _DESC. The
		// names validateData passes to getColumn match the part after the dot, e.g. PSC_REQD_DESC
		// here, so renaming a model means changing the matching check too.
		pscReqdDescColumn.setModel("SYS_CODE_DESC.PSC_REQD_DESC");
		Column rcvWarehReqdColumn = new Column();
		rcvWarehReqdColumn.setVisible(0);
		rcvWarehReqdColumn.setModel("RTC_TYPE.RCV_WAREH_REQD");
		Column rcvWarehReqdDescColumn = new Column();
		rcvWarehReqdDescColumn.setHeaderForeground(SystemColor.activeCaption);
		rcvWarehReqdDescColumn
				.setPickList(new PickListDescriptor(boolDataSet,
						new String[] { "CODE" }, new String[] { "DESCRIPTION" },
						new String[] { "RCV_WAREH_REQD" }, "DESCRIPTION", true));
		rcvWarehReqdDescColumn
				.setModel("SYS_CODE_DESC.RCV_WAREH_REQD_DESC");
		Column prcAutoGenColumn = new Column();
		prcAutoGenColumn.setVisible(0);
		prcAutoGenColumn.setModel("RTC_TYPE.PRC_AUTO_GEN");
		Column prcAutoGenDescColumn = new Column();
		prcAutoGenDescColumn.setHeaderForeground(SystemColor.activeCaption);
		prcAutoGenDescColumn.setPickList(new PickListDescriptor(boolDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "PRC_AUTO_GEN" }, "DESCRIPTION", true));
		prcAutoGenDescColumn.setModel("SYS_CODE_DESC.PRC_AUTO_GEN_DESC");
		Column prcAutoChkColumn = new Column();
		prcAutoChkColumn.setVisible(0);
		prcAutoChkColumn.setModel("RTC_TYPE.PRC_AUTO_CHK");
		Column prcAutoChkDescColumn = new Column();
		prcAutoChkDescColumn.setHeaderForeground(SystemColor.activeCaption);
		prcAutoChkDescColumn.setPickList(new PickListDescriptor(
				boolDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "PRC_AUTO_CHK" },
				"DESCRIPTION", true));
		prcAutoChkDescColumn.setModel("SYS_CODE_DESC.PRC_AUTO_CHK_DESC");
		// Same pairing as the other flags, yet validateData reports this hidden code column, not
		// IS_PR_ITMD_DESC, when the value is missing.
		Column isPrItmdColumn = new Column();
		isPrItmdColumn.setVisible(0);
		isPrItmdColumn.setModel("RTC_TYPE.IS_PR_ITMD");
		Column isPrItmdDescColumn = new Column();
		isPrItmdDescColumn.setHeaderForeground(SystemColor.activeCaption);
		isPrItmdDescColumn.setPickList(new PickListDescriptor(boolDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "IS_PR_ITMD" }, "DESCRIPTION", true));
		isPrItmdDescColumn.setModel("SYS_CODE_DESC.IS_PR_ITMD_DESC");
		// Each *_ALT flag is an independent pair with its own hidden column and its own required
		// check, not a variant of its base flag's picklist.
		Column isPrItmdAltColumn = new Column();
		isPrItmdAltColumn.setVisible(0);
		isPrItmdAltColumn.setModel("RTC_TYPE.IS_PR_ITMD_ALT");
		Column isPrItmdAltDescColumn = new Column();
		isPrItmdAltDescColumn.setHeaderForeground(SystemColor.activeCaption);
		isPrItmdAltDescColumn.setPickList(new PickListDescriptor(boolDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "IS_PR_ITMD_ALT" }, "DESCRIPTION", true));
		isPrItmdAltDescColumn.setModel("SYS_CODE_DESC.IS_PR_ITMD_ALT_DESC");
		Column delivWarehReqdColumn = new Column();
		delivWarehReqdColumn.setVisible(0);
		delivWarehReqdColumn.setModel("RTC_TYPE.DELIV_WAREH_REQD");
		Column delivWarehReqdDescColumn = new Column();
		delivWarehReqdDescColumn.setHeaderForeground(SystemColor.activeCaption);
		delivWarehReqdDescColumn.setPickList(new PickListDescriptor(
				boolDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "DELIV_WAREH_REQD" }, "DESCRIPTION", true));
		delivWarehReqdDescColumn
				.setModel("SYS_CODE_DESC.DELIV_WAREH_REQD_DESC");
		Column srcAutoGenColumn = new Column();
		srcAutoGenColumn.setVisible(0);
		srcAutoGenColumn.setModel("RTC_TYPE.SRC_AUTO_GEN");
		Column srcAutoGenDescColumn = new Column();
		srcAutoGenDescColumn.setHeaderForeground(SystemColor.activeCaption);
		srcAutoGenDescColumn.setPickList(new PickListDescriptor(boolDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "SRC_AUTO_GEN" }, "DESCRIPTION", true));
		srcAutoGenDescColumn.setModel("SYS_CODE_DESC.SRC_AUTO_GEN_DESC");
		Column srcAutoChkColumn = new Column();
		srcAutoChkColumn.setVisible(0);
		srcAutoChkColumn.setModel("RTC_TYPE.SRC_AUTO_CHK");
		Column srcAutoChkDescColumn = new Column();
		srcAutoChkDescColumn.setHeaderForeground(SystemColor.activeCaption);
		srcAutoChkDescColumn.setPickList(new PickListDescriptor(
				boolDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "SRC_AUTO_CHK" },
				"DESCRIPTION", true));
		srcAutoChkDescColumn.setModel("SYS_CODE_DESC.SRC_AUTO_CHK_DESC");
		Column isSrItmdColumn = new Column();
		isSrItmdColumn.setVisible(0);
		isSrItmdColumn.setModel("RTC_TYPE.IS_SR_ITMD");
		Column isSrItmdDescColumn = new Column();
		isSrItmdDescColumn.setHeaderForeground(SystemColor.activeCaption);
		isSrItmdDescColumn.setPickList(new PickListDescriptor(boolDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "IS_SR_ITMD" }, "DESCRIPTION", true));
		isSrItmdDescColumn.setModel("SYS_CODE_DESC.IS_SR_ITMD_DESC");
		Column isSrItmdAltColumn = new Column();
		isSrItmdAltColumn.setVisible(0);
		isSrItmdAltColumn.setModel("RTC_TYPE.IS_SR_ITMD_ALT");
		Column isSrItmdAltDescColumn = new Column();
		isSrItmdAltDescColumn.setHeaderForeground(SystemColor.activeCaption);
		isSrItmdAltDescColumn.setPickList(new PickListDescriptor(boolDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "IS_SR_ITMD_ALT" }, "DESCRIPTION", true));
		isSrItmdAltDescColumn.setModel("SYS_CODE_DESC.IS_SR_ITMD_ALT_DESC");
		Column tranUnitReqdColumn = new Column();
		tranUnitReqdColumn.setVisible(0);
		tranUnitReqdColumn.setModel("RTC_TYPE.TRAN_UNIT_REQD");
		Column tranUnitReqdDescColumn = new Column();
		tranUnitReqdDescColumn.setHeaderForeground(SystemColor.activeCaption);
		tranUnitReqdDescColumn.setPickList(new PickListDescriptor(
				boolDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "TRAN_UNIT_REQD" }, "DESCRIPTION", true));
		tranUnitReqdDescColumn
				.setModel("SYS_CODE_DESC.TRAN_UNIT_REQD_DESC");
		Column drDiffJgdColumn = new Column();
		drDiffJgdColumn.setVisible(0);
		drDiffJgdColumn.setModel("RTC_TYPE.DR_DIFF_JGD");
		Column drDiffJgdDescColumn = new Column();
		drDiffJgdDescColumn.setHeaderForeground(SystemColor.activeCaption);
		// DR_DIFF_JGD is the only flag here whose choices come from the DR_ROLE code table instead
		// of the boolean one.
		drDiffJgdDescColumn.setPickList(new PickListDescriptor(drRoleDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "DR_DIFF_JGD" }, "DESCRIPTION", true));
		drDiffJgdDescColumn.setModel("SYS_CODE_DESC.DR_DIFF_JGD_DESC");
		Column drDiffJgdAltColumn = new Column();
		drDiffJgdAltColumn.setVisible(0);
		drDiffJgdAltColumn.setModel("RTC_TYPE.DR_DIFF_JGD_ALT");
		Column drDiffJgdAltDescColumn = new Column();
		drDiffJgdAltDescColumn.setHeaderForeground(SystemColor.activeCaption);
		// Although its base flag picks from DR_ROLE, this _ALT column picks from the boolean set,
		// so the two columns hold codes from different tables.
		drDiffJgdAltDescColumn.setPickList(new PickListDescriptor(
				boolDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "DR_DIFF_JGD_ALT" }, "DESCRIPTION", true));
		drDiffJgdAltDescColumn
				.setModel("SYS_CODE_DESC.DR_DIFF_JGD_ALT_DESC");
		Column multiImplColumn = new Column();
		multiImplColumn.setVisible(0);
		multiImplColumn.setModel("RTC_TYPE.MULTI_IMPL");
		Column multiImplDescColumn = new Column();
		multiImplDescColumn.setHeaderForeground(SystemColor.activeCaption);
		multiImplDescColumn.setPickList(new PickListDescriptor(boolDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "MULTI_IMPL" }, "DESCRIPTION", true));
		multiImplDescColumn.setModel("SYS_CODE_DESC.MULTI_IMPL_DESC");
		Column multiImplAltColumn = new Column();
		multiImplAltColumn.setVisible(0);
		multiImplAltColumn.setModel("RTC_TYPE.MULTI_IMPL_ALT");
		Column multiImplAltDescColumn = new Column();
		multiImplAltDescColumn
				.setHeaderForeground(SystemColor.activeCaption);
		multiImplAltDescColumn.setPickList(new PickListDescriptor(
				boolDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "MULTI_IMPL_ALT" }, "DESCRIPTION", true));
		multiImplAltDescColumn.setModel("SYS_CODE_DESC.MULTI_IMPL_ALT_DESC");
		Column prcSiteColumn = new Column();
		prcSiteColumn.setVisible(0);
		prcSiteColumn.setModel("RTC_TYPE.PRC_SITE");
		Column prcSiteDescColumn = new Column();
		prcSiteDescColumn.setHeaderForeground(SystemColor.activeCaption);
		// PRC_SITE and RTN_ACC_SITE draw from their own code tables; their *_ALT companions still
		// use the boolean list.
		prcSiteDescColumn.setPickList(new PickListDescriptor(prcSiteDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "PRC_SITE" }, "DESCRIPTION", true));
		prcSiteDescColumn.setModel("SYS_CODE_DESC.PRC_SITE_DESC");
		Column prcSiteAltColumn = new Column();
		prcSiteAltColumn.setVisible(0);
		prcSiteAltColumn.setModel("RTC_TYPE.PRC_SITE_ALT");
		Column prcSiteAltDescColumn = new Column();
		prcSiteAltDescColumn.setHeaderForeground(SystemColor.activeCaption);
		prcSiteAltDescColumn.setPickList(new PickListDescriptor(boolDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "PRC_SITE_ALT" }, "DESCRIPTION", true));
		prcSiteAltDescColumn.setModel("SYS_CODE_DESC.PRC_SITE_ALT_DESC");
		Column fixedUnitPriceColumn = new Column();
		fixedUnitPriceColumn.setVisible(0);
		fixedUnitPriceColumn.setModel("RTC_TYPE.FIXED_UNIT_PRICE");
		Column fixedUnitPriceDescColumn = new Column();
		fixedUnitPriceDescColumn
				.setHeaderForeground(SystemColor.activeCaption);
		fixedUnitPriceDescColumn
				.setPickList(new PickListDescriptor(boolDataSet,
						new String[] { "CODE" }, new String[] { "DESCRIPTION" },
						new String[] { "FIXED_UNIT_PRICE" }, "DESCRIPTION",
						true));
		fixedUnitPriceDescColumn
				.setModel("SYS_CODE_DESC.FIXED_UNIT_PRICE_DESC");
		Column splEnabledColumn = new Column();
		splEnabledColumn.setVisible(0);
		splEnabledColumn.setModel("RTC_TYPE.SPL_ENABLED");
		Column splEnabledDescColumn = new Column();
		splEnabledDescColumn.setHeaderForeground(SystemColor.activeCaption);
		splEnabledDescColumn.setPickList(new PickListDescriptor(boolDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "SPL_ENABLED" }, "DESCRIPTION", true));
		splEnabledDescColumn.setModel("SYS_CODE_DESC.SPL_ENABLED_DESC");
		Column splEnabledAltColumn = new Column();
		splEnabledAltColumn.setVisible(0);
		splEnabledAltColumn.setModel("RTC_TYPE.SPL_ENABLED_ALT");
		Column splEnabledAltDescColumn = new Column();
		splEnabledAltDescColumn
				.setHeaderForeground(SystemColor.activeCaption);
		splEnabledAltDescColumn.setPickList(new PickListDescriptor(
				boolDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "SPL_ENABLED_ALT" }, "DESCRIPTION", true));
		splEnabledAltDescColumn
				.setModel("SYS_CODE_DESC.SPL_ENABLED_ALT_DESC");
		// A plain editable column with no picklist or hidden partner; validateData never checks
		// it, so a row can be saved with it blank.
		Column exblRateColumn = new Column();
		exblRateColumn.setModel("RTC_TYPE.EXBL_RATE");
		Column isCmsColumn = new Column();
		isCmsColumn.setVisible(0);
		isCmsColumn.setModel("RTC_TYPE.IS_CMS");
		Column isCmsDescColumn = new Column();
		isCmsDescColumn.setHeaderForeground(SystemColor.activeCaption);
		isCmsDescColumn.setPickList(new PickListDescriptor(boolDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "IS_CMS" }, "DESCRIPTION", true));
		isCmsDescColumn.setModel("SYS_CODE_DESC.IS_CMS_DESC");
		Column isCmsAltColumn = new Column();
		isCmsAltColumn.setVisible(0);
		isCmsAltColumn.setModel("RTC_TYPE.IS_CMS_ALT");
		Column isCmsAltDescColumn = new Column();
		isCmsAltDescColumn.setHeaderForeground(SystemColor.activeCaption);
		isCmsAltDescColumn.setPickList(new PickListDescriptor(boolDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "IS_CMS_ALT" }, "DESCRIPTION", true));
		isCmsAltDescColumn.setModel("SYS_CODE_DESC.IS_CMS_ALT_DESC");
		Column rtnaInvdColumn = new Column();
		rtnaInvdColumn.setVisible(0);
		rtnaInvdColumn.setModel("RTC_TYPE.RTNA_INVD");
		Column rtnaInvdDescColumn = new Column();
		rtnaInvdDescColumn.setHeaderForeground(SystemColor.activeCaption);
		rtnaInvdDescColumn.setPickList(new PickListDescriptor(boolDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "RTNA_INVD" }, "DESCRIPTION", true));
		rtnaInvdDescColumn.setModel("SYS_CODE_DESC.RTNA_INVD_DESC");
		Column rtnaInvdAltColumn = new Column();
		rtnaInvdAltColumn.setVisible(0);
		rtnaInvdAltColumn.setModel("RTC_TYPE.RTNA_INVD_ALT");
		Column rtnaInvdAltDescColumn = new Column();
		rtnaInvdAltDescColumn.setHeaderForeground(SystemColor.activeCaption);
		rtnaInvdAltDescColumn.setPickList(new PickListDescriptor(
				boolDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "RTNA_INVD_ALT" }, "DESCRIPTION", true));
		rtnaInvdAltDescColumn.setModel("SYS_CODE_DESC.RTNA_INVD_ALT_DESC");
		Column accEnabledColumn = new Column();
		accEnabledColumn.setVisible(0);
		accEnabledColumn.setModel("RTC_TYPE.ACC_ENABLED");
		Column accEnabledDescColumn = new Column();
		accEnabledDescColumn.setHeaderForeground(SystemColor.activeCaption);
		accEnabledDescColumn.setPickList(new PickListDescriptor(boolDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "ACC_ENABLED" }, "DESCRIPTION", true));
		accEnabledDescColumn.setModel("SYS_CODE_DESC.ACC_ENABLED_DESC");
		Column accEnabledAltColumn = new Column();
		accEnabledAltColumn.setVisible(0);
		accEnabledAltColumn.setModel("RTC_TYPE.ACC_ENABLED_ALT");
		Column accEnabledAltDescColumn = new Column();
		accEnabledAltDescColumn.setHeaderForeground(SystemColor.activeCaption);
		accEnabledAltDescColumn.setPickList(new PickListDescriptor(
				boolDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "ACC_ENABLED_ALT" }, "DESCRIPTION", true));
		accEnabledAltDescColumn
				.setModel("SYS_CODE_DESC.ACC_ENABLED_ALT_DESC");
		Column rtnAccSiteColumn = new Column();
		rtnAccSiteColumn.setVisible(0);
		rtnAccSiteColumn.setModel("RTC_TYPE.RTN_ACC_SITE");
		Column rtnAccSiteDescColumn = new Column();
		// Here the picklist is set before the header colour, the reverse of the other description
		// columns; the two calls configure independent properties.
		rtnAccSiteDescColumn.setPickList(new PickListDescriptor(
				rtnAccSiteDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "RTN_ACC_SITE" },
				"DESCRIPTION", true));
		rtnAccSiteDescColumn.setHeaderForeground(SystemColor.activeCaption);
		rtnAccSiteDescColumn.setModel("SYS_CODE_DESC.RTN_ACC_SITE_DESC");
		Column rtnAccSiteAltColumn = new Column();
		rtnAccSiteAltColumn.setVisible(0);
		rtnAccSiteAltColumn.setModel("RTC_TYPE.RTN_ACC_SITE_ALT");
		Column rtnAccSiteAltDescColumn = new Column();
		rtnAccSiteAltDescColumn.setHeaderForeground(SystemColor.activeCaption);
		rtnAccSiteAltDescColumn.setPickList(new PickListDescriptor(
				boolDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "RTN_ACC_SITE_ALT" }, "DESCRIPTION", true));
		rtnAccSiteAltDescColumn
				.setModel("SYS_CODE_DESC.RTN_ACC_SITE_ALT_DESC");
		// Built after the RTN_ACC_SITE pair but listed before it in setColumns, so in the grid it
		// sits between ACC_ENABLED_ALT and RTN_ACC_SITE; like EXBL_RATE it is not checked on save.
		Column accRateColumn = new Column();
		accRateColumn.setModel("RTC_TYPE.ACC_RATE");
		Column bxiEnabledColumn = new Column();
		bxiEnabledColumn.setVisible(0);
		bxiEnabledColumn.setModel("RTC_TYPE.BXI_ENABLED");
		Column bxiEnabledDescColumn = new Column();
		bxiEnabledDescColumn.setHeaderForeground(SystemColor.activeCaption);
		bxiEnabledDescColumn.setPickList(new PickListDescriptor(boolDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "BXI_ENABLED" }, "DESCRIPTION", true));
		bxiEnabledDescColumn.setModel("SYS_CODE_DESC.BXI_ENABLED_DESC");
		Column bxiEnabledAltColumn = new Column();
		bxiEnabledAltColumn.setVisible(0);
		bxiEnabledAltColumn.setModel("RTC_TYPE.BXI_ENABLED_ALT");
		Column bxiEnabledAltDescColumn = new Column();
		bxiEnabledAltDescColumn
				.setHeaderForeground(SystemColor.activeCaption);
		bxiEnabledAltDescColumn.setPickList(new PickListDescriptor(
				boolDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "BXI_ENABLED_ALT" }, "DESCRIPTION", true));
		bxiEnabledAltDescColumn
				.setModel("SYS_CODE_DESC.BXI_ENABLED_ALT_DESC");
		Column prodCatIdColumn = new Column();
		// Custom editing is switched on so that the listener added next is the one used to edit
		// this cell.
		prodCatIdColumn.setCustomEditable(true);
		prodCatIdColumn
				.addColumnCustomEditListener(new DataSetProdCatIdColumnCustomEditListener());
		// The change listener sees every assignment to PROD_CAT_ID, whether it comes back from the
		// dialog via customEdit or is typed straight into the cell.
		prodCatIdColumn
				.addColumnChangeListener(new DataSetProdCatIdColumnChangeListener());
		// This column's model lives under IBI_TYPE, not RTC_TYPE; its edits go through the custom
		// editor and change listener attached above.
		prodCatIdColumn.setModel("IBI_TYPE.PROD_CAT_ID");
		Column prodCatNameColumn = new Column();
		// Read-only because its value is set only by the PROD_CAT_ID change listener.
		prodCatNameColumn.setEditable(false);
		// Display column for the chosen category's name, taken from the PROD_CAT model rather than
		// RTC_TYPE.
		prodCatNameColumn.setModel("PROD_CAT.PROD_CAT_NAME");

		// Column order here sets the grid order, and each description column sits directly after
		// its code column.
		dataSet.setColumns(new Column[] { rtcTypeColumn, descriptionColumn,
				pscReqdColumn, pscReqdDescColumn, rcvWarehReqdColumn,
				rcvWarehReqdDescColumn, prcAutoGenColumn,
				prcAutoGenDescColumn, prcAutoChkColumn, prcAutoChkDescColumn,
				isPrItmdColumn, isPrItmdDescColumn, isPrItmdAltColumn,
				isPrItmdAltDescColumn, delivWarehReqdColumn,
				delivWarehReqdDescColumn, srcAutoGenColumn,
				srcAutoGenDescColumn, srcAutoChkColumn, srcAutoChkDescColumn,
				isSrItmdColumn, isSrItmdDescColumn, isSrItmdAltColumn,
				isSrItmdAltDescColumn, tranUnitReqdColumn,
				tranUnitReqdDescColumn, drDiffJgdColumn, drDiffJgdDescColumn,
				drDiffJgdAltColumn, drDiffJgdAltDescColumn, multiImplColumn,
				multiImplDescColumn, multiImplAltColumn,
				multiImplAltDescColumn, prcSiteColumn, prcSiteDescColumn,
				prcSiteAltColumn, prcSiteAltDescColumn, fixedUnitPriceColumn,
				fixedUnitPriceDescColumn, splEnabledColumn,
				splEnabledDescColumn, splEnabledAltColumn,
				splEnabledAltDescColumn, exblRateColumn, isCmsColumn,
				isCmsDescColumn, isCmsAltColumn, isCmsAltDescColumn,
				rtnaInvdColumn, rtnaInvdDescColumn, rtnaInvdAltColumn,
				rtnaInvdAltDescColumn, accEnabledColumn, accEnabledDescColumn,
				accEnabledAltColumn, accEnabledAltDescColumn, accRateColumn,
				rtnAccSiteColumn, rtnAccSiteDescColumn, rtnAccSiteAltColumn,
				rtnAccSiteAltDescColumn, bxiEnabledColumn,
				bxiEnabledDescColumn, bxiEnabledAltColumn,
				bxiEnabledAltDescColumn, prodCatIdColumn, prodCatNameColumn });

		// The caption is looked up with the same RTC_TYPE key that prefixes the column models and
		// the privilege names.
		setTitle(DataModel.getDefault().getCaption("RTC_TYPE"));

		// The list pane is sized in rows so it scales with the table font: 30 row heights wide by
		// 15 tall, e.g. 20-pixel rows give 600 by 300.
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight()
				* 30, listTable.getRowHeight() * 15));
		// App Block Stop
	}

	/**
	 * Runs before the frame is shown: it sets the entity class and key, then loads the code tables
	 * that feed the picklists. The array order is a contract with prepared(): 0 boolean, 1
	 * DR_ROLE, 2 RTN_ACC_SITE, 3 PRC_SITE.
	 */
	protected Object prepareData() throws Exception {
		// RTC_TYPE as the single key column matches the first grid column and the first check in
		// validateData.
		entityClass = RtcType.class;
		keyColumns = new String[] { "RTC_TYPE" };
		refreshWhenOpened = true;
		// App Block Start: Folowing is for preparing preset data.
		RecordSet[] sets = new RecordSet[4];
		// Four separate fetches, one per code table; an exception from any of them leaves
		// prepareData through its throws clause, so prepared() is never given a partial array.
		sets[0] = SysCodeHelper.getRecordSet("BOOLEAN");
		sets[1] = SysCodeHelper.getRecordSet("DR_ROLE");
		sets[2] = SysCodeHelper.getRecordSet("RTN_ACC_SITE");
		sets[3] = SysCodeHelper.getRecordSet("PRC_SITE");
		// Returned as a plain Object; prepared casts it back to RecordSet[], so the return type
		// here and the cast there must change together.
		return sets;
		// App Block Stop
	}

	/**
	 * Receives the array from prepareData and fills each picklist source by index; reordering
	 * either method without the other would load the wrong codes into the picklists.
	 */
	protected void prepared(Object data) {
		// App Block Start: Use preset data.
		DataSetHelper.loadFromRecordSet(boolDataSet, ((RecordSet[]) data)[0]);
		// The cast assumes the value returned by prepareData; anything other than a RecordSet[]
		// would raise ClassCastException. DR_ROLE codes reach only the DR_DIFF_JGD picklist.
		DataSetHelper.loadFromRecordSet(drRoleDataSet,
				((RecordSet[]) data)[1]);
		// RTN_ACC_SITE codes reach only RTN_ACC_SITE_DESC; its _ALT column picks from the boolean
		// set loaded above.
		DataSetHelper.loadFromRecordSet(rtnAccSiteDataSet,
				((RecordSet[]) data)[2]);
		// PRC_SITE codes reach only PRC_SITE_DESC, the last of the four picklist sources to be
		// filled.
		DataSetHelper.loadFromRecordSet(prcSiteDataSet,
				((RecordSet[]) data)[3]);
		// App Block Stop
	}

	/**
	 * Each right is checked against UNKNOWN_ID with no unit scope; one VariantHolder is reused
	 * across the four calls.
	 */
	protected void checkPrivileges() throws Exception {
		// The holder is passed to each call but never read afterwards in this method.
		VariantHolder rightHolder = new VariantHolder();
		// Right names are RTC_TYPE_ plus VIEW, ADD, MODIFY or DELETE; note that canInsert is
		// driven by the ADD right, not one called INSERT.
		canView = SysUserPaHelper.validate(null, "RTC_TYPE_VIEW",
				Global.UNKNOWN_ID, rightHolder);
		canInsert = SysUserPaHelper.validate(null, "RTC_TYPE_ADD",
				Global.UNKNOWN_ID, rightHolder);
		canModify = SysUserPaHelper.validate(null, "RTC_TYPE_MODIFY",
				Global.UNKNOWN_ID, rightHolder);
		canDelete = SysUserPaHelper.validate(null, "RTC_TYPE_DELETE",
				Global.UNKNOWN_ID, rightHolder);
	}

	/**
	 * Every flag column must hold a code before the row is saved. The check reads the hidden code
	 * column but, for most flags, reports the visible description column, so focus lands on the
	 * picklist cell the user can actually edit.
	 */
	protected void validateData(ReadWriteRow row, ReadRow oldRow)
			throws Exception {
		// RTC_TYPE is the key column set in prepareData, so an empty value here would leave the
		// record without a key.
		if (row.getString("RTC_TYPE").length() == 0) {
			// Checks run in grid order and stop at the first empty value, so one save attempt
			// reports one column. If PSC_REQD and MULTI_IMPL are both empty, only PSC_REQD_DESC is
			// reported; MULTI_IMPL surfaces on the next attempt.
			throw new ColumnRequiredException(row.getColumn("RTC_TYPE"),
					listTable);
		}
		// DESCRIPTION is itself visible, so it is reported directly, as RTC_TYPE is.
		if (row.getString("DESCRIPTION").length() == 0) {
			throw new ColumnRequiredException(row.getColumn("DESCRIPTION"),
					listTable);
		}
		// The hidden PSC_REQD column is tested because it holds the code the picklist writes; the
		// description column beside it is what gets reported.
		if (row.getString("PSC_REQD").length() == 0) {
			throw new ColumnRequiredException(row.getColumn("PSC_REQD_DESC"),
					listTable);
		}
		if (row.getString("RCV_WAREH_REQD").length() == 0) {
			throw new ColumnRequiredException(row
					.getColumn("RCV_WAREH_REQD_DESC"), listTable);
		}
		if (row.getString("PRC_AUTO_GEN").length() == 0) {
			throw new ColumnRequiredException(row
					.getColumn("PRC_AUTO_GEN_DESC"), listTable);
		}
		if (row.getString("PRC_AUTO_CHK").length() == 0) {
			throw new ColumnRequiredException(row
					.getColumn("PRC_AUTO_CHK_DESC"), listTable);
		}
		// These four checks (IS_PR_ITMD, IS_PR_ITMD_ALT, IS_SR_ITMD, IS_SR_ITMD_ALT) report the
		// hidden code column itself rather than its description column.
		if (row.getString("IS_PR_ITMD").length() == 0) {
			throw new ColumnRequiredException(row.getColumn("IS_PR_ITMD"),
					listTable);
		}
		if (row.getString("IS_PR_ITMD_ALT").length() == 0) {
			throw new ColumnRequiredException(row.getColumn("IS_PR_ITMD_ALT"),
					listTable);
		}
		// DELIV_WAREH_REQD is tested only after both IS_PR_ITMD checks pass, following the grid
		// order rather than grouping the warehouse flags together.
		if (row.getString("DELIV_WAREH_REQD").length() == 0) {
			throw new ColumnRequiredException(row
					.getColumn("DELIV_WAREH_REQD_DESC"), listTable);
		}
		if (row.getString("SRC_AUTO_GEN").length() == 0) {
			throw new ColumnRequiredException(row
					.getColumn("SRC_AUTO_GEN_DESC"), listTable);
		}
		if (row.getString("SRC_AUTO_CHK").length() == 0) {
			throw new ColumnRequiredException(row
					.getColumn("SRC_AUTO_CHK_DESC"), listTable);
		}
		if (row.getString("IS_SR_ITMD").length() == 0) {
			throw new ColumnRequiredException(row.getColumn("IS_SR_ITMD"),
					listTable);
		}
		if (row.getString("IS_SR_ITMD_ALT").length() == 0) {
			throw new ColumnRequiredException(row.getColumn("IS_SR_ITMD_ALT"),
					listTable);
		}
		if (row.getString("TRAN_UNIT_REQD").length() == 0) {
			throw new ColumnRequiredException(row
					.getColumn("TRAN_UNIT_REQD_DESC"), listTable);
		}
		// For this flag an empty value means no DR_ROLE code was chosen, since its picklist draws
		// from that table and not the boolean one.
		if (row.getString("DR_DIFF_JGD").length() == 0) {
			throw new ColumnRequiredException(row
					.getColumn("DR_DIFF_JGD_DESC"), listTable);
		}
		// Required on its own even when DR_DIFF_JGD is set; the two columns are checked
		// independently and from different code tables.
		if (row.getString("DR_DIFF_JGD_ALT").length() == 0) {
			throw new ColumnRequiredException(row
					.getColumn("DR_DIFF_JGD_ALT_DESC"), listTable);
		}
		if (row.getString("MULTI_IMPL").length() == 0) {
			throw new ColumnRequiredException(row
					.getColumn("MULTI_IMPL_DESC"), listTable);
		}
		if (row.getString("MULTI_IMPL_ALT").length() == 0) {
			throw new ColumnRequiredException(row
					.getColumn("MULTI_IMPL_ALT_DESC"), listTable);
		}
		// PRC_SITE is filled from the PRC_SITE code table; an empty value means no site was
		// picked.
		if (row.getString("PRC_SITE").length() == 0) {
			throw new ColumnRequiredException(row.getColumn("PRC_SITE_DESC"),
					listTable);
		}
		if (row.getString("PRC_SITE_ALT").length() == 0) {
			throw new ColumnRequiredException(row.getColumn("PRC_SITE_ALT_DESC"),
					listTable);
		}
		if (row.getString("FIXED_UNIT_PRICE").length() == 0) {
			throw new ColumnRequiredException(row
					.getColumn("FIXED_UNIT_PRICE_DESC"), listTable);
		}
		if (row.getString("SPL_ENABLED").length() == 0) {
			throw new ColumnRequiredException(row
					.getColumn("SPL_ENABLED_DESC"), listTable);
		}
		if (row.getString("SPL_ENABLED_ALT").length() == 0) {
			throw new ColumnRequiredException(row
					.getColumn("SPL_ENABLED_ALT_DESC"), listTable);
		}
		if (row.getString("IS_CMS").length() == 0) {
			throw new ColumnRequiredException(row.getColumn("IS_CMS_DESC"),
					listTable);
		}
		if (row.getString("IS_CMS_ALT").length() == 0) {
			throw new ColumnRequiredException(row.getColumn("IS_CMS_ALT_DESC"),
					listTable);
		}
		if (row.getString("RTNA_INVD").length() == 0) {
			throw new ColumnRequiredException(row.getColumn("RTNA_INVD_DESC"),
					listTable);
		}
		if (row.getString("RTNA_INVD_ALT").length() == 0) {
			throw new ColumnRequiredException(row
					.getColumn("RTNA_INVD_ALT_DESC"), listTable);
		}
		// ACC_ENABLED and ACC_ENABLED_ALT are required, but the ACC_RATE column that follows them
		// in the grid is not.
		if (row.getString("ACC_ENABLED").length() == 0) {
			throw new ColumnRequiredException(row
					.getColumn("ACC_ENABLED_DESC"), listTable);
		}
		if (row.getString("ACC_ENABLED_ALT").length() == 0) {
			throw new ColumnRequiredException(row
					.getColumn("ACC_ENABLED_ALT_DESC"), listTable);
		}
		// RTN_ACC_SITE draws its codes from the table loaded at index 2 in prepared().
		if (row.getString("RTN_ACC_SITE").length() == 0) {
			throw new ColumnRequiredException(row
					.getColumn("RTN_ACC_SITE_DESC"), listTable);
		}
		if (row.getString("RTN_ACC_SITE_ALT").length() == 0) {
			throw new ColumnRequiredException(row
					.getColumn("RTN_ACC_SITE_ALT_DESC"), listTable);
		}
		if (row.getString("BXI_ENABLED").length() == 0) {
			throw new ColumnRequiredException(row
					.getColumn("BXI_ENABLED_DESC"), listTable);
		}
		// The last check; EXBL_RATE, ACC_RATE and PROD_CAT_ID are never tested, so a row passes
		// with any of them blank.
		if (row.getString("BXI_ENABLED_ALT").length() == 0) {
			throw new ColumnRequiredException(row
					.getColumn("BXI_ENABLED_ALT_DESC"), listTable);
		}
	}

	// Category picked in the selection dialog, reused by the change listener
	private Record selectedProdCat = null;

	/**
	 * Custom editor for PROD_CAT_ID: opens the category selector and hands back the picked id as a
	 * string Variant, which then passes through the change listener below.
	 */
	private class DataSetProdCatIdColumnCustomEditListener implements
			ColumnCustomEditListener {
		/**
		 * Opens the category selector owned by this frame. Only the first record of the returned
		 * set is used, so if the selector hands back several rows the rest are ignored.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet rs;
			if ((rs = new ProductCategoryFrame().select(RtcTypeFrame.this,
					false, false)) != null) {
				// Stored so the change listener can fill PROD_CAT_NAME from this record instead of
				// fetching the same category again.
				selectedProdCat = rs.getRecord(0);
				// The id is returned as a STRING Variant, the same type the change listener reads
				// through value.getString().
				Variant v = new Variant(Variant.STRING);
				v
						.setString(rs.getRecord(0).getField("PROD_CAT_ID")
								.getString());
				// Returning this Variant makes the column assign it, which triggers the change
				// listener below with this id.
				return v;
			}
			// Returning null leaves the column value unchanged when the dialog is cancelled.
			return null;
		}
	}

	/**
	 * Change listener for PROD_CAT_ID: on an empty value it nulls PROD_CAT_NAME; otherwise it
	 * fills PROD_CAT_NAME from the chosen category record and consumes the cached selection so a
	 * later typed entry forces a fresh lookup.
	 */
	private class DataSetProdCatIdColumnChangeListener extends
			ColumnChangeAdapter {
		/**
		 * Worked case: picking category A1 in the dialog caches its record and returns A1; this
		 * method finds the cache id equal to A1, skips the helper call, copies the name and clears
		 * the cache. If the user then types B2, the cache is null, so B2 is fetched through
		 * ProductCategoryHelper instead.
		 */
		public void validate(DataSet dataSet, Column column, Variant value)
				throws Exception {
			// On an empty id PROD_CAT_ID keeps the empty value while the name is nulled, and
			// selectedProdCat is left as it was.
			if (value.getString().toString().length() == 0) {
				dataSet.setAssignedNull("PROD_CAT_NAME");
			} else {
				// The cached record from the dialog is reused only when its id equals the new
				// value; a hand-typed or different id falls through to a helper lookup, so typing
				// an id and picking it from the dialog give the same result.
				if (selectedProdCat == null
						|| !selectedProdCat.getField("PROD_CAT_ID").getString()
								.equals(value.getString())) {
					// A fresh lookup replaces the cache, so from here on selectedProdCat is the
					// record for the new value whichever path set it.
					selectedProdCat = ProductCategoryHelper.get(value.getString());
				}
				// Writing PROD_CAT_ID from the record into the incoming value normalises it to the
				// one stored on the category, which may differ in form from what was typed.
				value.setString(selectedProdCat.getField("PROD_CAT_ID").getString());
				// The name is written to the row being edited in the same step, so PROD_CAT_ID and
				// PROD_CAT_NAME change together before the new id is committed.
				dataSet.setString("PROD_CAT_NAME", selectedProdCat.getField(
						"PROD_CAT_NAME").getString());
				// Clearing the cache after each use means a stale dialog pick can never be matched
				// against a later, unrelated edit of the column.
				selectedProdCat = null;
			}
		}
	}
}
