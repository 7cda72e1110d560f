/*
 * Builds a read-only window for browsing product records, with one grid column per field, and
 * links each hidden code column to a pick list that shows its description. The constructor creates
 * the columns and binds the pick lists to lookup datasets that are still empty. prepareData then
 * checks the user's price-view rights, fetches 23 lookup record sets and two parameter strings,
 * and returns the record sets as an array. prepared unpacks that array by position into the lookup
 * datasets. prepared also hides price columns the user may not see, switches off the editing
 * actions, and shows the property description columns named by the parameters. checkPrivileges
 * grants at most viewing, and prepareConditions attaches selection dialogs to four query condition
 * fields.
 */
package com.jalratro.crosslink.product.document.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecGroupHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.intf.Product;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Dimension;
import java.math.BigDecimal;

/**
 * Product browse frame whose columns come from PRODUCT, PROD_CLS and several related tables;
 * inserting, modifying and deleting are all switched off, so it only queries and displays.
 */
public class ProductFrame extends SingleDataSetFrame {
	public ProductFrame() {
		super();
		// initColumns runs before pack so the packed frame size takes in the list pane's preferred
		// size, which is set at the end of initColumns.
		this.initColumns();
		this.pack();
	}

	/**
	 * Creates all 23 lookup datasets first, because each PickListDescriptor below keeps the
	 * dataset reference it is given. Moving these lines after the columns would bind the pick
	 * lists to null fields. The datasets stay empty here and are filled only in prepared.
	 */
	private void initColumns() {
		this.boolCodes = new StorageDataSet();
		this.brands = new StorageDataSet();
		this.colors = new StorageDataSet();
		this.specGroups = new StorageDataSet();
		this.specs = new StorageDataSet();
		this.editions = new StorageDataSet();
		this.salesChnls = new StorageDataSet();
		this.prcLvls = new StorageDataSet();
		this.mfrBrands = new StorageDataSet();
		this.prodStyles = new StorageDataSet();
		this.prodLines = new StorageDataSet();
		this.storyLines = new StorageDataSet();
		this.mainStyles = new StorageDataSet();
		this.assisStyles = new StorageDataSet();
		this.subStyles = new StorageDataSet();
		this.seasons = new StorageDataSet();
		this.genders = new StorageDataSet();
		this.innerPcks = new StorageDataSet();
		this.pdDtlProp1s = new StorageDataSet();
		this.pdDtlProp2s = new StorageDataSet();
		this.prodProp1s = new StorageDataSet();
		this.prodProp2s = new StorageDataSet();
		this.pckTypes = new StorageDataSet();

		// Each model string has the form TABLE.COLUMN. prepared later looks columns up by the part
		// after the dot, for example getColumn("RT_UNIT_PRICE"), so changing that part also
		// changes those lookups. ID columns like this one get visibility 0, while their code or
		// name columns stay shown.
		Column ProdId = new Column();
		ProdId.setVisible(0);
		ProdId.setModel("PRODUCT.PROD_ID");

		Column ProdCode = new Column();
		ProdCode.setModel("PRODUCT.PROD_CODE");

		Column ProdClsId = new Column();
		ProdClsId.setVisible(0);
		ProdClsId.setModel("PROD_CLS.PROD_CLS_ID");

		Column ProdClsCode = new Column();
		ProdClsCode.setModel("PROD_CLS.PROD_CLS_CODE");

		Column ProdName = new Column();
		ProdName.setModel("PROD_CLS.PROD_NAME");

		Column ProdCatId = new Column();
		ProdCatId.setVisible(0);
		ProdCatId.setModel("PROD_CLS.PROD_CAT_ID");

		Column ProdCatName = new Column();
		ProdCatName.setModel("PROD_CAT.PROD_CAT_NAME");

		Column BrandId = new Column();
		BrandId.setVisible(0);
		BrandId.setModel("PROD_CLS.BRAND_ID");

		Column BrandName = new Column();
		// Shows BRAND_NAME from the brands row whose BRAND_ID matches. Picking a brand copies that
		// BRAND_ID into this dataset's BRAND_ID column, and the final true makes the pick list
		// enforce its values.
		BrandName.setPickList(new PickListDescriptor(this.brands, new String[] {"BRAND_ID" }, new String[] {"BRAND_NAME" }, new String[] {"BRAND_ID" }, "BRAND_NAME", true));
		BrandName.setModel("BRAND.BRAND_NAME");

		Column MultiEdition = new Column();
		// This starts the pattern used for most coded fields: a hidden raw code column, followed
		// by a description column whose pick list matches CODE in a lookup dataset and shows
		// DESCRIPTION.
		MultiEdition.setVisible(0);
		MultiEdition.setModel("PROD_CLS.MULTI_EDITION");
		
		Column MultiEditionDesc = new Column();
		// Reads boolCodes, which is shared by eight description columns (MULTI_EDITION, SELF_MADE,
		// END_OF_PDN, IS_SAMPLE, MULTI_COLOR, MULTI_SPEC, STK_ADOPTED, UID_ADOPTED). All eight
		// therefore show the descriptions of the single BOOLEAN code set.
		MultiEditionDesc.setPickList(new PickListDescriptor(this.boolCodes, new String[] {"CODE" }, new String[] {"DESCRIPTION" }, new String[] {"MULTI_EDITION" }, "DESCRIPTION", true));
		MultiEditionDesc.setModel("SYS_CODE_DESC.MULTI_EDITION_DESC");

		Column Edition = new Column();
		Edition.setVisible(0);
		Edition.setModel("PRODUCT.EDITION");
		
		Column EditionDesc = new Column();
		// Editions come from the EDITION code set loaded at index 5. Picking a description copies
		// its CODE into the hidden EDITION column.
		EditionDesc.setPickList(new PickListDescriptor(this.editions, new String[] {"CODE" }, new String[] {"DESCRIPTION" }, new String[] {"EDITION" }, "DESCRIPTION", true));
		EditionDesc.setModel("SYS_CODE_DESC.EDITION_DESC");

		Column EditionCmt = new Column();
		EditionCmt.setModel("PRODUCT.EDITION_CMT");

		Column Gender = new Column();
		Gender.setVisible(0);
		Gender.setModel("PROD_CLS.GENDER");
		
		Column GenderDesc = new Column();
		GenderDesc.setPickList(new PickListDescriptor(this.genders, new String[] {"CODE" }, new String[] {"DESCRIPTION" }, new String[] {"GENDER" }, "DESCRIPTION", true));
		GenderDesc.setModel("SYS_CODE_DESC.GENDER_DESC");

		Column Model = new Column();
		Model.setModel("PROD_CLS.MODEL");

		Column SubModel = new Column();
		SubModel.setModel("PROD_CLS.SUB_MODEL");
		
		Column MainStyle = new Column();
		MainStyle.setModel("PROD_CLS.MAIN_STYLE");
		MainStyle.setVisible(0);
		
		Column MainStyleDesc = new Column();
		// The three style descriptions (main, assistant, sub) each use their own code set. In the
		// setColumns array they are listed after ProdProp2Desc, not next to their code columns.
		MainStyleDesc.setPickList(new PickListDescriptor(this.mainStyles, new String[] {"CODE" }, new String[] {"DESCRIPTION" }, new String[] {"MAIN_STYLE" }, "DESCRIPTION", true));
		MainStyleDesc.setModel("SYS_CODE_DESC.MAIN_STYLE_DESC");

		Column AssisStyle = new Column();
		AssisStyle.setModel("PROD_CLS.ASSIS_STYLE");
		AssisStyle.setVisible(0);
		
		Column AssisStyleDesc = new Column();
		AssisStyleDesc.setPickList(new PickListDescriptor(this.assisStyles, new String[] {"CODE" }, new String[] {"DESCRIPTION" }, new String[] {"ASSIS_STYLE" }, "DESCRIPTION", true));
		AssisStyleDesc.setModel("SYS_CODE_DESC.ASSIS_STYLE_DESC");

		Column SubStyle = new Column();
		SubStyle.setModel("PROD_CLS.SUB_STYLE");
		SubStyle.setVisible(0);
		
		Column SubStyleDesc = new Column();
		SubStyleDesc.setPickList(new PickListDescriptor(this.subStyles, new String[] {"CODE" }, new String[] {"DESCRIPTION" }, new String[] {"SUB_STYLE" }, "DESCRIPTION", true));
		SubStyleDesc.setModel("SYS_CODE_DESC.SUB_STYLE_DESC");

		Column Uom = new Column();
		Uom.setVisible(0);
		Uom.setModel("PROD_CLS.UOM");

		Column QtyDigit = new Column();
		QtyDigit.setModel("PROD_CLS.QTY_DIGIT");

		Column YearVal = new Column();
		YearVal.setModel("PROD_CLS.YEAR_VAL");

		Column Season = new Column();
		Season.setVisible(0);
		Season.setModel("PROD_CLS.SEASON");
		
		Column SeasonDesc = new Column();
		// Season descriptions come from the SEASON code set at index 12 of the prepared array.
		SeasonDesc.setPickList(new PickListDescriptor(this.seasons, new String[] {"CODE" }, new String[] {"DESCRIPTION" }, new String[] {"SEASON" }, "DESCRIPTION", true));
		SeasonDesc.setModel("SYS_CODE_DESC.SEASON_DESC");

		Column SalesDate = new Column();
		SalesDate.setModel("PROD_CLS.SALES_DATE");

		Column ExpdDate = new Column();
		ExpdDate.setModel("PROD_CLS.EXPD_DATE");

		Column BatchNum = new Column();
		BatchNum.setModel("PROD_CLS.BATCH_NUM");

		Column MktSort = new Column();
		MktSort.setVisible(0);
		MktSort.setModel("PROD_CLS.MKT_SORT");

		Column MktType = new Column();
		MktType.setVisible(0);
		MktType.setModel("PROD_CLS.MKT_TYPE");

		Column SalesChnl = new Column();
		SalesChnl.setVisible(0);
		SalesChnl.setModel("PROD_CLS.SALES_CHNL");
		
		Column SalesChnlDesc = new Column();
		// SalesChnlDesc and PrcLvlDesc follow the same code-to-description pattern; their lookups
		// are loaded last, at indexes 20 and 21.
		SalesChnlDesc.setPickList(new PickListDescriptor(this.salesChnls, new String[] {"CODE" }, new String[] {"DESCRIPTION" }, new String[] {"SALES_CHNL" }, "DESCRIPTION", true));
		SalesChnlDesc.setModel("SYS_CODE_DESC.SALES_CHNL_DESC");

		Column PrcLvl = new Column();
		PrcLvl.setVisible(0);
		PrcLvl.setModel("PROD_CLS.PRC_LVL");
		
		Column PrcLvlDesc = new Column();
		PrcLvlDesc.setPickList(new PickListDescriptor(this.prcLvls, new String[] {"CODE" }, new String[] {"DESCRIPTION" }, new String[] {"PRC_LVL" }, "DESCRIPTION", true));
		PrcLvlDesc.setModel("SYS_CODE_DESC.PRC_LVL_DESC");

		Column LstPrice = new Column();
		LstPrice.setModel("PROD_CLS.LST_PRICE");

		Column OutMtrl = new Column();
		OutMtrl.setModel("PROD_CLS.OUT_MTRL");

		Column InMtrl = new Column();
		InMtrl.setModel("PROD_CLS.IN_MTRL");

		Column Technology = new Column();
		Technology.setModel("PROD_CLS.TECHNOLOGY");

		Column DsgnDesc = new Column();
		DsgnDesc.setModel("PROD_CLS.DSGN_DESC");

		Column SelfMade = new Column();
		SelfMade.setVisible(0);
		SelfMade.setModel("PROD_CLS.SELF_MADE");
		
		Column SelfMadeDesc = new Column();
		// SelfMade is one of the eight boolCodes columns, so its description follows the same
		// BOOLEAN code set as the other yes/no fields.
		SelfMadeDesc.setPickList(new PickListDescriptor(this.boolCodes, new String[] {"CODE" }, new String[] {"DESCRIPTION" }, new String[] {"SELF_MADE" }, "DESCRIPTION", true));
		SelfMadeDesc.setModel("SYS_CODE_DESC.SELF_MADE_DESC");

		Column MtrlPerd = new Column();
		MtrlPerd.setModel("PROD_CLS.MTRL_PERD");

		Column PdnPerd = new Column();
		PdnPerd.setModel("PROD_CLS.PDN_PERD");

		Column AdoPerd = new Column();
		AdoPerd.setModel("PROD_CLS.ADO_PERD");

		Column MinPdnQty = new Column();
		MinPdnQty.setModel("PROD_CLS.MIN_PDN_QTY");

		Column MinAdoQty = new Column();
		MinAdoQty.setModel("PROD_CLS.MIN_ADO_QTY");

		Column PdnCost = new Column();
		PdnCost.setModel("PROD_CLS.PDN_COST");

		Column EndOfPdn = new Column();
		EndOfPdn.setVisible(0);
		EndOfPdn.setModel("PROD_CLS.END_OF_PDN");
		
		Column EndOfPdnDesc = new Column();
		EndOfPdnDesc.setPickList(new PickListDescriptor(this.boolCodes, new String[] {"CODE" }, new String[] {"DESCRIPTION" }, new String[] {"END_OF_PDN" }, "DESCRIPTION", true));
		EndOfPdnDesc.setModel("SYS_CODE_DESC.END_OF_PDN_DESC");

		Column Origin = new Column();
		Origin.setModel("PROD_CLS.ORIGIN");

		Column MfrBrand = new Column();
		MfrBrand.setVisible(0);
		MfrBrand.setModel("PROD_CLS.MFR_BRAND_ID");
		
		Column MfrBrandDesc = new Column();
		// The manufacturer brand lookup is the MFR_BRAND_ID code set, not the brands dataset. Its
		// CODE is copied into MFR_BRAND_ID.
		MfrBrandDesc.setPickList(new PickListDescriptor(this.mfrBrands, new String[] {"CODE" }, new String[] {"DESCRIPTION" }, new String[] {"MFR_BRAND_ID" }, "DESCRIPTION", true));
		MfrBrandDesc.setModel("SYS_CODE_DESC.MFR_BRAND_DESC");

		Column ProdStd = new Column();
		// ProdStd and ProdGrd are hidden code columns with no matching description column, so
		// their values are never shown through a pick list.
		ProdStd.setVisible(0);
		ProdStd.setModel("PROD_CLS.PROD_STD");

		Column ProdGrd = new Column();
		ProdGrd.setVisible(0);
		ProdGrd.setModel("PROD_CLS.PROD_GRD");

		Column DsgnUnitId = new Column();
		DsgnUnitId.setVisible(0);
		DsgnUnitId.setModel("PROD_CLS.DSGN_UNIT_ID");

		Column DsgnUnitCode = new Column();
		DsgnUnitCode.setModel("DSGN_UNIT.DSGN_UNIT_CODE");

		Column DsgnUnitName = new Column();
		DsgnUnitName.setModel("DSGN_UNIT.DSGN_UNIT_NAME");

		Column StylistId = new Column();
		StylistId.setVisible(0);
		StylistId.setModel("PROD_CLS.STYLIST_ID");

		Column StylistCode = new Column();
		StylistCode.setModel("STYLIST.STYLIST_CODE");

		Column StylistName = new Column();
		StylistName.setModel("STYLIST.STYLIST_NAME");

		Column PbpNum = new Column();
		PbpNum.setModel("PROD_CLS.PBP_NUM");

		Column ProdStyle = new Column();
		ProdStyle.setVisible(0);
		ProdStyle.setModel("PROD_CLS.PROD_STYLE");
		
		Column ProdStyleDesc = new Column();
		// Product style, line and story line each pair a hidden code with a description, filled
		// from indexes 9, 10 and 11.
		ProdStyleDesc.setPickList(new PickListDescriptor(this.prodStyles, new String[] {"CODE" }, new String[] {"DESCRIPTION" }, new String[] {"PROD_STYLE" }, "DESCRIPTION", true));
		ProdStyleDesc.setModel("SYS_CODE_DESC.PROD_STYLE_DESC");

		Column ProdLine = new Column();
		ProdLine.setVisible(0);
		ProdLine.setModel("PROD_CLS.PROD_LINE");
		
		Column ProdLineDesc = new Column();
		ProdLineDesc.setPickList(new PickListDescriptor(this.prodLines, new String[] {"CODE" }, new String[] {"DESCRIPTION" }, new String[] {"PROD_LINE" }, "DESCRIPTION", true));
		ProdLineDesc.setModel("SYS_CODE_DESC.PROD_LINE_DESC");

		Column StoryLine = new Column();
		StoryLine.setVisible(0);
		StoryLine.setModel("PROD_CLS.STORY_LINE");
		
		Column StoryLineDesc = new Column();
		StoryLineDesc.setPickList(new PickListDescriptor(this.storyLines, new String[] {"CODE" }, new String[] {"DESCRIPTION" }, new String[] {"STORY_LINE" }, "DESCRIPTION", true));
		StoryLineDesc.setModel("SYS_CODE_DESC.STORY_LINE_DESC");

		Column IsSample = new Column();
		IsSample.setVisible(0);
		IsSample.setModel("PROD_CLS.IS_SAMPLE");

		Column IsSampleDesc = new Column();
		IsSampleDesc.setPickList(new PickListDescriptor(this.boolCodes, new String[] {"CODE" }, new String[] {"DESCRIPTION" }, new String[] {"IS_SAMPLE" }, "DESCRIPTION", true));
		IsSampleDesc.setModel("SYS_CODE_DESC.IS_SAMPLE_DESC");

		Column SampleNum = new Column();
		SampleNum.setModel("PROD_CLS.SAMPLE_NUM");

		Column ProdLink = new Column();
		ProdLink.setModel("PROD_CLS.PROD_LINK");

		Column InputCode = new Column();
		InputCode.setModel("PROD_CLS.INPUT_CODE");
		
		Column PckType = new Column();
		PckType.setVisible(0);
		PckType.setModel("PROD_CLS.PCK_TYPE");
		
		Column PckTypeDesc = new Column();
		PckTypeDesc.setPickList(new PickListDescriptor(this.pckTypes, new String[] {"CODE" }, new String[] {"DESCRIPTION" }, new String[] {"PCK_TYPE" }, "DESCRIPTION", true));
		PckTypeDesc.setModel("SYS_CODE_DESC.PCK_TYPE_DESC");
		
		Column InnerPck = new Column();
		InnerPck.setVisible(0);
		InnerPck.setModel("PROD_CLS.INNER_PCK");

		Column InnerPckDesc = new Column();
		InnerPckDesc.setPickList(new PickListDescriptor(this.innerPcks, new String[] {"CODE" }, new String[] {"DESCRIPTION" }, new String[] {"INNER_PCK" }, "DESCRIPTION", true));
		InnerPckDesc.setModel("SYS_CODE_DESC.INNER_PCK_DESC");
		
		Column LblBc = new Column();
		LblBc.setModel("PROD_CLS.LBL_BC");
		
		Column Shared = new Column();
		// Shared is hidden and has no description column.
		Shared.setVisible(0);
		Shared.setModel("PROD_CLS.SHARED");

		Column CtrlUnitId = new Column();
		CtrlUnitId.setVisible(0);
		CtrlUnitId.setModel("PROD_CLS.CTRL_UNIT_ID");

		Column CtrlUnitCode = new Column();
		CtrlUnitCode.setModel("CTRL_UNIT.CTRL_UNIT_CODE");

		Column CtrlUnitName = new Column();
		CtrlUnitName.setModel("CTRL_UNIT.CTRL_UNIT_NAME");

		Column SeqNum = new Column();
		SeqNum.setModel("PROD_CLS.SEQ_NUM");

		Column Description = new Column();
		Description.setVisible(0);
		Description.setModel("PROD_CLS.DESCRIPTION");

		Column Detail = new Column();
		Detail.setVisible(0);
		Detail.setModel("PROD_CLS.DETAIL");
		
		Column ProdProp1 = new Column();
		ProdProp1.setVisible(0);
		ProdProp1.setModel("PROD_CLS.PROD_PROP_1");
		
		// Unlike the other descriptions, ProdProp1Desc and ProdProp2Desc start with visibility 0.
		// prepared switches on only those named in the PRODUCT_PROPERTIES parameter.
		Column ProdProp1Desc = new Column();
		ProdProp1Desc.setPickList(new PickListDescriptor(this.prodProp1s, new String[] {"CODE" }, new String[] {"DESCRIPTION" }, new String[] {"PROD_PROP_1" }, "DESCRIPTION", true));
		ProdProp1Desc.setModel("SYS_CODE_DESC.PROD_PROP_1_DESC");
		ProdProp1Desc.setVisible(0);
		
		Column ProdProp2 = new Column();
		ProdProp2.setVisible(0);
		ProdProp2.setModel("PROD_CLS.PROD_PROP_2");
		
		Column ProdProp2Desc = new Column();
		ProdProp2Desc.setPickList(new PickListDescriptor(this.prodProp2s, new String[] {"CODE" }, new String[] {"DESCRIPTION" }, new String[] {"PROD_PROP_2" }, "DESCRIPTION", true));
		ProdProp2Desc.setModel("SYS_CODE_DESC.PROD_PROP_2_DESC");
		ProdProp2Desc.setVisible(0);
		
		Column MultiColor = new Column();
		MultiColor.setVisible(0);
		MultiColor.setModel("PROD_CLS.MULTI_COLOR");
		
		Column MultiColorDesc = new Column();
		MultiColorDesc.setPickList(new PickListDescriptor(this.boolCodes, new String[] {"CODE" }, new String[] {"DESCRIPTION" }, new String[] {"MULTI_COLOR" }, "DESCRIPTION", true));
		MultiColorDesc.setModel("SYS_CODE_DESC.MULTI_COLOR_DESC");
		
		Column ColorId = new Column();
		ColorId.setVisible(0);
		ColorId.setModel("COLOR.COLOR_ID");

		Column ColorCode = new Column();
		// ColorCode and ColorName both read from colors and are both keyed by COLOR_ID. Choosing
		// either a code or a name writes the same COLOR_ID, and the other column then shows the
		// matching value.
		ColorCode.setPickList(new PickListDescriptor(this.colors, new String[] {"COLOR_ID" }, new String[] {"COLOR_CODE" }, new String[] {"COLOR_ID" }, "COLOR_CODE", true));
		ColorCode.setModel("COLOR.COLOR_CODE");

		Column ColorName = new Column();
		ColorName.setPickList(new PickListDescriptor(this.colors, new String[] {"COLOR_ID" }, new String[] {"COLOR_NAME" }, new String[] {"COLOR_ID" }, "COLOR_NAME", true));
		ColorName.setModel("COLOR.COLOR_NAME");
		
		Column ColorCmt = new Column();
		ColorCmt.setModel("PRODUCT.COLOR_CMT");
		
		Column MultiSpec = new Column();
		MultiSpec.setVisible(0);
		MultiSpec.setModel("PROD_CLS.MULTI_SPEC");
		
		Column MultiSpecDesc = new Column();
		MultiSpecDesc.setPickList(new PickListDescriptor(this.boolCodes, new String[] {"CODE" }, new String[] {"DESCRIPTION" }, new String[] {"MULTI_SPEC" }, "DESCRIPTION", true));
		MultiSpecDesc.setModel("SYS_CODE_DESC.MULTI_SPEC_DESC");

		Column SpecGrpId = new Column();
		SpecGrpId.setVisible(0);
		SpecGrpId.setModel("PROD_CLS.SPEC_GRP_ID");

		Column SpecGrpName = new Column();
		SpecGrpName.setPickList(new PickListDescriptor(this.specGroups, new String[] {"SPEC_GRP_ID" }, new String[] {"SPEC_GRP_NAME" }, new String[] {"SPEC_GRP_ID" }, "SPEC_GRP_NAME", true));
		SpecGrpName.setModel("SPEC_GRP.SPEC_GRP_NAME");

		Column SpecId = new Column();
		SpecId.setVisible(0);
		SpecId.setModel("SPEC.SPEC_ID");

		Column SpecCode = new Column();
		// The three spec pick lists share the specs dataset and the SPEC_ID key. SpecCode and
		// SpecNum are hidden, so SpecName is the one that shows.
		SpecCode.setPickList(new PickListDescriptor(this.specs, new String[] {"SPEC_ID" }, new String[] {"SPEC_CODE" }, new String[] {"SPEC_ID" }, "SPEC_CODE", true));
		SpecCode.setVisible(0);
		SpecCode.setModel("SPEC.SPEC_CODE");

		Column SpecNum = new Column();
		SpecNum.setPickList(new PickListDescriptor(this.specs, new String[] {"SPEC_ID" }, new String[] {"SPEC_NUM" }, new String[] {"SPEC_ID" }, "SPEC_NUM", true));
		SpecNum.setVisible(0);
		SpecNum.setModel("SPEC.SPEC_NUM");
		
		Column SpecName = new Column();
		SpecName.setPickList(new PickListDescriptor(this.specs, new String[] {"SPEC_ID" }, new String[] {"SPEC_NAME" }, new String[] {"SPEC_ID" }, "SPEC_NAME", true));
		SpecName.setModel("SPEC.SPEC_NAME");
		
		Column SpecCmt = new Column();
		SpecCmt.setModel("PRODUCT.SPEC_CMT");

		Column StkAdopted = new Column();
		StkAdopted.setVisible(0);
		StkAdopted.setModel("PROD_CLS.STK_ADOPTED");
		
		Column StkAdoptedDesc = new Column();
		StkAdoptedDesc.setPickList(new PickListDescriptor(this.boolCodes, new String[] {"CODE" }, new String[] {"DESCRIPTION" }, new String[] {"STK_ADOPTED" }, "DESCRIPTION", true));
		StkAdoptedDesc.setModel("SYS_CODE_DESC.STK_ADOPTED_DESC");
		
		Column UidAdopted = new Column();
		UidAdopted.setVisible(0);
		UidAdopted.setModel("PROD_CLS.UID_ADOPTED");
		
		Column UidAdoptedDesc = new Column();
		UidAdoptedDesc.setPickList(new PickListDescriptor(this.boolCodes, new String[] {"CODE" }, new String[] {"DESCRIPTION" }, new String[] {"UID_ADOPTED" }, "DESCRIPTION", true));
		UidAdoptedDesc.setModel("SYS_CODE_DESC.UID_ADOPTED_DESC");

		Column ProdStatus = new Column();
		ProdStatus.setVisible(0);
		ProdStatus.setModel("PROD_CLS.PROD_STATUS");

		Column OprId = new Column();
		OprId.setVisible(0);
		OprId.setModel("PROD_CLS.OPR_ID");

		Column OprCode = new Column();
		OprCode.setModel("OPR.OPR_CODE");

		Column OprName = new Column();
		OprName.setModel("OPR.OPR_NAME");

		Column UpdTime = new Column();
		UpdTime.setModel("PROD_CLS.UPD_TIME");

		Column UpdDate = new Column();
		UpdDate.setModel("PROD_CLS.UPD_DATE");
		UpdDate.setVisible(0);

		Column SalesMode = new Column();
		SalesMode.setVisible(0);
		// These UNIT_PROD_CLS columns carry sales mode and prices. Of them, only RT_UNIT_PRICE,
		// WS_UNIT_PRICE and PU_UNIT_PRICE can be hidden by prepared according to the user's
		// rights; the two tax rate columns are never hidden there.
		SalesMode.setModel("UNIT_PROD_CLS.SALES_MODE");

		Column RtUnitPrice = new Column();
		RtUnitPrice.setModel("UNIT_PROD_CLS.RT_UNIT_PRICE");

		Column WsUnitPrice = new Column();
		WsUnitPrice.setModel("UNIT_PROD_CLS.WS_UNIT_PRICE");

		Column WsTaxRate = new Column();
		WsTaxRate.setModel("UNIT_PROD_CLS.WS_TAX_RATE");

		Column PuUnitPrice = new Column();
		PuUnitPrice.setModel("UNIT_PROD_CLS.PU_UNIT_PRICE");

		Column PuTaxRate = new Column();
		PuTaxRate.setModel("UNIT_PROD_CLS.PU_TAX_RATE");
		
		Column VenderId = new Column();
		VenderId.setVisible(0);
		VenderId.setModel("VENDER.VENDER_ID");
		
		Column VenderCode = new Column();
		VenderCode.setModel("VENDER.VENDER_CODE");
		
		Column VenderName = new Column();
		VenderName.setModel("VENDER.VENDER_NAME");

		Column Proportion = new Column();
		Proportion.setModel("PRODUCT.PROPORTION");

		Column InnerBc = new Column();
		InnerBc.setModel("PRODUCT.INNER_BC");

		Column IntlBc = new Column();
		IntlBc.setModel("PRODUCT.INTL_BC");

		Column MaxSn = new Column();
		MaxSn.setModel("PRODUCT.MAX_SN");

		Column PdDtlProp1 = new Column();
		PdDtlProp1.setVisible(0);
		PdDtlProp1.setModel("PRODUCT.PD_DTL_PROP_1");
		
		Column PdDtlProp1Desc = new Column();
		// The product detail property descriptions start with visibility 0 and are switched on in
		// prepared from the PRODUCT_DETAIL_PROPERTIES parameter.
		PdDtlProp1Desc.setPickList(new PickListDescriptor(this.pdDtlProp1s, new String[] {"CODE" }, new String[] {"DESCRIPTION" }, new String[] {"PD_DTL_PROP_1" }, "DESCRIPTION", true));
		PdDtlProp1Desc.setModel("SYS_CODE_DESC.PD_DTL_PROP_1_DESC");
		PdDtlProp1Desc.setVisible(0);

		Column PdDtlProp2 = new Column();
		PdDtlProp2.setVisible(0);
		PdDtlProp2.setModel("PRODUCT.PD_DTL_PROP_2");
		
		Column PdDtlProp2Desc = new Column();
		PdDtlProp2Desc.setPickList(new PickListDescriptor(this.pdDtlProp2s, new String[] {"CODE" }, new String[] {"DESCRIPTION" }, new String[] {"PD_DTL_PROP_2" }, "DESCRIPTION", true));
		PdDtlProp2Desc.setModel("SYS_CODE_DESC.PD_DTL_PROP_2_DESC");
		PdDtlProp2Desc.setVisible(0);

		Column PdDtlDesc = new Column();
		PdDtlDesc.setModel("PRODUCT.PD_DTL_DESC");
		PdDtlDesc.setVisible(0);

		Column Deleted = new Column();
		Deleted.setVisible(0);
		Deleted.setModel("PRODUCT.DELETED");

		// The dataset's column order is set by this array, not by the order of declaration above.
		// Every Column built above is passed here; a new column that is built but left out of this
		// array never becomes part of the dataset.
		this.dataSet.setColumns(new Column[] {
			ProdId,
			ProdCode,
			ProdClsId,
			ProdClsCode,
			ProdName,
			BrandId,
			BrandName,
			ProdCatId,
			ProdCatName,
			Gender,
			GenderDesc,
			Model,
			SubModel,
			MainStyle,
			AssisStyle,
			SubStyle,
			Uom,
			QtyDigit,
			YearVal,
			Season,
			SeasonDesc,
			SalesDate,
			ExpdDate,
			BatchNum,
			MktSort,
			MktType,
			SalesChnl,
			SalesChnlDesc,
			PrcLvl,
			PrcLvlDesc,
			LstPrice,
			OutMtrl,
			InMtrl,
			Technology,
			DsgnDesc,
			SelfMade,
			SelfMadeDesc,
			MtrlPerd,
			PdnPerd,
			AdoPerd,
			MinPdnQty,
			MinAdoQty,
			PdnCost,
			EndOfPdn,
			EndOfPdnDesc,
			Origin,
			MfrBrand,
			MfrBrandDesc,
			ProdStd,
			ProdGrd,
			DsgnUnitId,
			DsgnUnitCode,
			DsgnUnitName,
			StylistId,
			StylistCode,
			StylistName,
			PbpNum,
			ProdStyle,
			ProdStyleDesc,
			ProdLine,
			ProdLineDesc,
			StoryLine,
			StoryLineDesc,
			IsSample,
			SampleNum,
			ProdLink,
			InputCode,
			InnerPck,
			InnerPckDesc,
			PckType,
			PckTypeDesc,
			LblBc,
			Shared,
			CtrlUnitId,
			CtrlUnitCode,
			CtrlUnitName,
			SeqNum,
			Description,
			Detail,
			ProdProp1,
			ProdProp1Desc,
			ProdProp2,
			ProdProp2Desc,
			MainStyleDesc,
			AssisStyleDesc,
			SubStyleDesc,
			MultiColor,
			MultiColorDesc,
			ColorId,
			ColorCode,
			ColorName,
			ColorCmt,
			MultiSpec,
			MultiSpecDesc,
			SpecGrpId,
			SpecGrpName,
			SpecId,
			SpecCode,
			SpecNum,
			SpecName,
			SpecCmt,
			MultiEdition,
			MultiEditionDesc,
			Edition,
			EditionDesc,
			EditionCmt,
			StkAdopted,
			StkAdoptedDesc,
			UidAdopted,
			UidAdoptedDesc,
			ProdStatus,
			OprId,
			OprCode,
			OprName,
			UpdTime,
			UpdDate,
			SalesMode,
			RtUnitPrice,
			WsUnitPrice,
			WsTaxRate,
			PuUnitPrice,
			PuTaxRate,
			VenderId,
			VenderCode,
			VenderName,
			Proportion,
			InnerBc,
			IntlBc,
			MaxSn,
			PdDtlProp1,
			PdDtlProp1Desc,
			PdDtlProp2,
			PdDtlProp2Desc,
			PdDtlDesc,
			Deleted,
		});

		// Applies resize weight 1 to mainPane.
		this.mainPane.setResizeWeight(1);
		// Sizes the list pane in multiples of the table's row height, 35 wide by 13 tall. With a
		// 16-pixel row, for example, that is 560 by 208 pixels.
		this.listTablePane.setPreferredSize(new Dimension(this.listTable.getRowHeight() * 35, this.listTable.getRowHeight() * 13));

		// The frame title is the caption the default DataModel holds for PRODUCT.
		this.setTitle(DataModel.getDefault().getCaption("PRODUCT"));
	}

	/**
	 * Gathers what the frame needs before it is shown: the three price-view rights, the entity
	 * settings and every lookup record set. The result is returned as an array that prepared casts
	 * back and unpacks by index.
	 */
	protected Object prepareData() throws Exception {
		VariantHolder holder = new VariantHolder();

		// One holder is reused for all three validate calls, and nothing reads it here. Each
		// boolean result is kept in a field because prepared reads it later.
		this.canViewRetailPrice = SysUserPaHelper.validate(null, "RETAIL_PRICE_VIEW", Global.UNKNOWN_ID, holder);
		this.canViewSalesPrice = SysUserPaHelper.validate(null, "SALES_PRICE_VIEW", Global.UNKNOWN_ID, holder);
		this.canViewPurchasePrice = SysUserPaHelper.validate(null, "PURCHASE_PRICE_VIEW", Global.UNKNOWN_ID, holder);

		this.entityClass = Product.class;
		// PROD_CODE and PROD_ID name columns defined in initColumns. They are given as key columns
		// and as unique columns of the Product entity.
		this.keyColumns = new String[] { "PROD_CODE" };
		this.uniqueColumns = new String[] { "PROD_ID" };

		// The BOOLEAN code set backs all eight yes/no description columns through boolCodes.
		RecordSet boolCodeRs = SysCodeHelper.getRecordSet("BOOLEAN");
		RecordSet colorRs = ColorHelper.getRecordSet();
		RecordSet specGroupRs = SpecGroupHelper.getRecordSet();
		RecordSet specRs = SpecHelper.getRecordSet();
		RecordSet brandRs = BrandHelper.getRecordSet();
		RecordSet editionRs = SysCodeHelper.getRecordSet("EDITION");
		RecordSet mainStyleRs = SysCodeHelper.getRecordSet("MAIN_STYLE");
		RecordSet assisStyleRs = SysCodeHelper.getRecordSet("ASSIS_STYLE");
		RecordSet subStyleRs = SysCodeHelper.getRecordSet("SUB_STYLE");
		RecordSet prodStyleRs = SysCodeHelper.getRecordSet("PROD_STYLE");
		RecordSet prodLineRs = SysCodeHelper.getRecordSet("PROD_LINE");
		RecordSet storyLineRs = SysCodeHelper.getRecordSet("STORY_LINE");
		RecordSet seasonRs = SysCodeHelper.getRecordSet("SEASON");
		RecordSet genderRs = SysCodeHelper.getRecordSet("GENDER");
		RecordSet pckTypeRs = SysCodeHelper.getRecordSet("PCK_TYPE");
		RecordSet innerPckRs = SysCodeHelper.getRecordSet("INNER_PCK");
		RecordSet prodProp1Rs = SysCodeHelper.getRecordSet("PROD_PROP_1");
		RecordSet prodProp2Rs = SysCodeHelper.getRecordSet("PROD_PROP_2");
		RecordSet pdDtlProp1Rs = SysCodeHelper.getRecordSet("PD_DTL_PROP_1");
		RecordSet pdDtlProp2Rs = SysCodeHelper.getRecordSet("PD_DTL_PROP_2");
		RecordSet salesChnlRs = SysCodeHelper.getRecordSet("SALES_CHNL");
		RecordSet prcLvlRs = SysCodeHelper.getRecordSet("PRC_LVL");
		RecordSet mfrBrandRs = SysCodeHelper.getRecordSet("MFR_BRAND_ID");

        // Both parameters are read as semicolon-separated lists of column name stems, which
        // prepared turns into _DESC column names. Either one may be null or empty.
        this.productProperties = SysParameterHelper.getValue("PRODUCT_PROPERTIES");
        this.productDetailProperties = SysParameterHelper.getValue("PRODUCT_DETAIL_PROPERTIES");
		
		// Each entry's position in this array is the contract with prepared: index 0 is boolCodes
		// and index 22 is mfrBrands. Adding or reordering a record set here means shifting every
		// later index in prepared as well.
		return new RecordSet[] { boolCodeRs, colorRs, specGroupRs, specRs, brandRs, editionRs, mainStyleRs, assisStyleRs, subStyleRs, prodStyleRs, prodLineRs, storyLineRs, seasonRs, genderRs, pckTypeRs, innerPckRs, prodProp1Rs, prodProp2Rs, pdDtlProp1Rs, pdDtlProp2Rs, salesChnlRs, prcLvlRs, mfrBrandRs };
	}

	protected void prepared(Object data) throws Exception {
		// Price columns are hidden here rather than in initColumns because the rights are known
		// only after prepareData has run. A false flag sets the column's visibility to 0.
		if (!this.canViewRetailPrice) {
			this.dataSet.getColumn("RT_UNIT_PRICE").setVisible(0);
		}
		
		if (!this.canViewSalesPrice) {
			this.dataSet.getColumn("WS_UNIT_PRICE").setVisible(0);
		}

		if (!this.canViewPurchasePrice) {
			this.dataSet.getColumn("PU_UNIT_PRICE").setVisible(0);
		}

		// This cast holds only because prepareData returns a RecordSet array of length 23.
		RecordSet rsz[] = (RecordSet[]) data;

		// checkPrivileges already sets canInsert, canModify and canDelete to false. In addition,
		// the actions are disabled and their buttons hidden, so the toolbar offers no editing.
		this.newAction.setEnabled(false);
		this.newButton.setVisible(false);

		this.saveAction.setEnabled(false);
		this.saveButton.setVisible(false);
		
		this.cancelAction.setEnabled(false);
		this.cancelButton.setVisible(false);
		// Also hides the toolbar component placed right after cancelButton. Which component that
		// is depends on cancelButton's index in mainToolBar, so reordering the toolbar changes
		// what gets hidden.
		this.mainToolBar.getComponent(this.mainToolBar.getComponentIndex(this.cancelButton) + 1).setVisible(false);
		
		this.deleteAction.setEnabled(false);
		this.deleteButton.setVisible(false);

		// Each call fills a dataset that initColumns already bound to pick lists, so descriptions
		// can resolve only after these loads. Each index must match its position in prepareData's
		// returned array.
		DataSetHelper.loadFromRecordSet(this.boolCodes, rsz[0]);
		DataSetHelper.loadFromRecordSet(this.colors, rsz[1]);
		DataSetHelper.loadFromRecordSet(this.specGroups, rsz[2]);
		DataSetHelper.loadFromRecordSet(this.specs, rsz[3]);
		DataSetHelper.loadFromRecordSet(this.brands, rsz[4]);
		DataSetHelper.loadFromRecordSet(this.editions, rsz[5]);
		DataSetHelper.loadFromRecordSet(this.mainStyles, rsz[6]);
		DataSetHelper.loadFromRecordSet(this.assisStyles, rsz[7]);
		DataSetHelper.loadFromRecordSet(this.subStyles, rsz[8]);
		DataSetHelper.loadFromRecordSet(this.prodStyles, rsz[9]);
		DataSetHelper.loadFromRecordSet(this.prodLines, rsz[10]);
		DataSetHelper.loadFromRecordSet(this.storyLines, rsz[11]);
		DataSetHelper.loadFromRecordSet(this.seasons, rsz[12]);
		DataSetHelper.loadFromRecordSet(this.genders, rsz[13]);
		DataSetHelper.loadFromRecordSet(this.pckTypes, rsz[14]);
		DataSetHelper.loadFromRecordSet(this.innerPcks, rsz[15]);
		DataSetHelper.loadFromRecordSet(this.prodProp1s, rsz[16]);
		DataSetHelper.loadFromRecordSet(this.prodProp2s, rsz[17]);
		DataSetHelper.loadFromRecordSet(this.pdDtlProp1s, rsz[18]);
		DataSetHelper.loadFromRecordSet(this.pdDtlProp2s, rsz[19]);
		DataSetHelper.loadFromRecordSet(this.salesChnls, rsz[20]);
		DataSetHelper.loadFromRecordSet(this.prcLvls, rsz[21]);
		DataSetHelper.loadFromRecordSet(this.mfrBrands, rsz[22]);
		
		// Show the description columns of the configured properties
        if (this.productProperties != null && this.productProperties.length() > 0) {
            // For example, "PROD_PROP_1;PROD_PROP_2" splits into two names and shows
            // PROD_PROP_1_DESC and PROD_PROP_2_DESC. A trailing semicolon adds no entry, because
            // String.split drops trailing empty strings. A null or empty parameter skips the loop,
            // so both descriptions stay hidden.
            String[] propArray = this.productProperties.split(";");
            for (String prop: propArray) {
                this.dataSet.getColumn(prop + "_DESC").setVisible(1);
            }
        }
		
        if (this.productDetailProperties != null && this.productDetailProperties.length() > 0) {
            // Works the same way for detail properties: "PD_DTL_PROP_1" makes PD_DTL_PROP_1_DESC
            // visible. Each entry must match a column name built in initColumns once _DESC is
            // appended.
            String[] propArray = this.productDetailProperties.split(";");
            for (String prop: propArray) {
                this.dataSet.getColumn(prop + "_DESC").setVisible(1);
            }
        }
	}

	/**
	 * Viewing depends on the PRODUCT_VIEW right alone. Insert, modify and delete are forced to
	 * false whatever rights the user holds.
	 */
	protected void checkPrivileges() throws Exception {
		VariantHolder holder = new VariantHolder();

		this.canView = SysUserPaHelper.validate(null, "PRODUCT_VIEW", Global.UNKNOWN_ID, holder);
		this.canInsert = false;
		this.canModify = false;
		this.canDelete = false;
	}

	protected void prepareConditions() {
		// Binds one shared picker to four condition names. pick branches on the condition's name,
		// and any other name leaves value null and returns false.
		ConditionItemsHelper.bindPicker(this.conditionItems, new String[] { "OPR_CODE", "STYLIST_CODE", "CTRL_UNIT_CODE", "PROD_CODE" }, new ConditionValuePickable() {
			public boolean pick(ConditionItem conditionItem, VariantHolder<Object> valueHolder) {
				Object value = null;

				String token = conditionItem.name;
				// OWNER_ID is read from the default consumer's environment on every pick and cast
				// to BigDecimal. It is passed to the unit and personnel dialogs but not to the
				// product dialog.
				BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");

				if (token.equals("CTRL_UNIT_CODE")) {
					RecordSet rs;

					// A null result from the dialog is treated as nothing chosen: value stays
					// null, and pick returns false.
					if ((rs = SysOwnerUnitSelectDialog.select(ProductFrame.this, ownerId, null, null, true, true)) != null) {
						// When several units are chosen, value becomes a String array of their
						// UNIT_CODE values in record order; choosing three units gives an array of
						// length 3. When one is chosen, value is that single String.
						if (rs.recordCount() > 1) {
							String[] codes = new String[rs.recordCount()];

							for (int i = 0; i < codes.length; ++i) {
								codes[i] = rs.getRecord(i).getField("UNIT_CODE").getString();
							}

							value = codes;
						}
						else {
							value = rs.getRecord(0).getField("UNIT_CODE").getString();
						}
					}
				}
				else if (token.equals("OPR_CODE") || token.equals("STYLIST_CODE")) {
					RecordSet rs;

					// OPR_CODE and STYLIST_CODE share this personnel dialog. Both fill the
					// condition from PRSNL_CODE, with the same rule of an array for several picks
					// and a String for one.
					if ((rs = SysOwnerPersonnelSelectDialog.select(ProductFrame.this, ownerId, "US", null, true, true)) != null) {
						if (rs.recordCount() > 1) {
							String[] codes = new String[rs.recordCount()];

							for (int i = 0; i < codes.length; ++i) {
								codes[i] = rs.getRecord(i).getField("PRSNL_CODE").getString();
							}

							value = codes;
						}
						else {
							value = rs.getRecord(0).getField("PRSNL_CODE").getString();
						}
					}
				}
				else if (token.equals("PROD_CODE")) {
					RecordSet rs;

					// The product dialog takes no owner ID. The selected PROD_CODE values fill the
					// condition under the same array-or-String rule.
					if ((rs = ProductSelectDialog.select(ProductFrame.this, null, true, true)) != null) {
						if (rs.recordCount() > 1) {
							String[] codes = new String[rs.recordCount()];

							for (int i = 0; i < codes.length; ++i) {
								codes[i] = rs.getRecord(i).getField("PROD_CODE").getString();
							}

							value = codes;
						}
						else {
							value = rs.getRecord(0).getField("PROD_CODE").getString();
						}
					}
				}

				// The holder is written only when something was picked, so a cancelled pick leaves
				// its previous value untouched.
				if (value != null) {
					valueHolder.value = value;
				}

				// The result is true exactly when a String or String array was stored in
				// valueHolder.
				return value != null ? true : false;
			}
		});
	}

	/**
	 * Each lookup dataset is created in initColumns, bound there to one or more pick lists, and
	 * loaded in prepared from the matching index of prepareData's array.
	 */
	private StorageDataSet boolCodes;
	private StorageDataSet specs;
	private StorageDataSet specGroups;
	private StorageDataSet brands;
	private StorageDataSet colors;
	private StorageDataSet seasons;
	private StorageDataSet genders;
	private StorageDataSet editions;
	private StorageDataSet salesChnls;
	private StorageDataSet prcLvls;
	private StorageDataSet mfrBrands;
	private StorageDataSet prodStyles;
	private StorageDataSet prodLines;
	private StorageDataSet storyLines;
	private StorageDataSet mainStyles;
	private StorageDataSet assisStyles;
	private StorageDataSet subStyles;
	private StorageDataSet pdDtlProp1s;
	private StorageDataSet pdDtlProp2s;
	private StorageDataSet prodProp1s;
	private StorageDataSet prodProp2s;
	private StorageDataSet innerPcks;
	private StorageDataSet pckTypes;
	/**
	 * Both parameter strings are set in prepareData and read only in prepared, to choose which
	 * _DESC columns become visible. Either may be null.
	 */
	private String productProperties;
	private String productDetailProperties;
	/**
	 * The three price rights start false and are set in prepareData. prepared hides RT_UNIT_PRICE,
	 * WS_UNIT_PRICE or PU_UNIT_PRICE for each flag that is false.
	 */
	private boolean canViewRetailPrice = false;
	private boolean canViewSalesPrice = false;
	private boolean canViewPurchasePrice = false;
}
