/*
 * Shows product-color rows in a read-only list frame. The constructor builds the dataset columns,
 * several of which resolve names through picklists over five lookup datasets. prepareData fetches
 * the lookup record sets, and prepared, which casts its argument to RecordSet[], loads them into
 * those datasets by the same index order and hides the editing controls. checkPrivileges grants
 * view rights from the user's PRODUCT_COLOR_VIEW privilege and denies insert, modify and delete.
 * prepareConditions attaches selection dialogs that let the user pick operator and control-unit
 * codes for query conditions.
 */
package com.jalratro.crosslink.product.document.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecGroupHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.intf.ProductColor;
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
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Dimension;
import java.math.BigDecimal;

/**
 * <p>Description: 产品颜色一览（只读）</p>
 */
public class ProductColorFrame extends SingleDataSetFrame {
  /**
   * Lookup datasets that back the picklist columns. They are created empty in initColumns so the
   * picklists can hold them, and prepared fills them later. Until then every picklist lookup finds
   * no match. sysCodeSet serves every *_DESC column.
   */
  private StorageDataSet sysCodeSet;
  private StorageDataSet brandSet;
  private StorageDataSet colorSet;
  private StorageDataSet specGroupSet;
  private StorageDataSet specSet;

  /**
   * initColumns must run before pack, because it sets the list pane's preferred size and pack
   * sizes the window from preferred sizes.
   */
  public ProductColorFrame() {
    initColumns();
    pack();
  }

  private void initColumns(){
    // These must exist before the PickListDescriptor calls below, which receive the dataset
    // objects themselves. Reassigning the fields later would leave the picklists pointing at the
    // old, empty sets.
    sysCodeSet = new StorageDataSet();
    brandSet = new StorageDataSet();
    colorSet = new StorageDataSet();
    specGroupSet = new StorageDataSet();
    specSet = new StorageDataSet();

    // Each column takes its definition from the model field named in setModel, in TABLE.FIELD
    // form. Many identifier and raw flag columns get setVisible(0), while a code, name or
    // description column beside them keeps the default.
    Column prodClsId = new Column();
    prodClsId.setVisible(0);
    prodClsId.setModel("PROD_CLS.PROD_CLS_ID");
    
    Column prodClsCode = new Column();
    prodClsCode.setModel("PROD_CLS.PROD_CLS_CODE");
    
    Column prodName = new Column();
    prodName.setModel("PROD_CLS.PROD_NAME");
    
    Column prodCatId = new Column();
    prodCatId.setVisible(0);
    prodCatId.setModel("PROD_CLS.PROD_CAT_ID");
    
    Column brandId = new Column();
    brandId.setVisible(0);
    brandId.setModel("PROD_CLS.BRAND_ID");
    
    Column brandName = new Column();
    // Lookup column: this row's BRAND_ID is matched against BRAND_ID in brandSet, and the matching
    // row's BRAND_NAME is shown. If no brand row has that id, nothing is shown.
    brandName.setPickList(new PickListDescriptor(brandSet,
                                                 new String[] {"BRAND_ID"},
                                                 new String[] {"BRAND_NAME"},
                                                 new String[] {"BRAND_ID"},
                                                 "BRAND_NAME", true));
    brandName.setModel("BRAND.BRAND_NAME");
    
    Column gender = new Column();
    gender.setVisible(0);
    gender.setModel("PROD_CLS.GENDER");
    
    Column model = new Column();
    model.setModel("PROD_CLS.MODEL");
    
    Column subModel = new Column();
    subModel.setModel("PROD_CLS.SUB_MODEL");
    
    Column mainStyle = new Column();
    mainStyle.setVisible(0);
    mainStyle.setModel("PROD_CLS.MAIN_STYLE");
    
    Column assisStyle = new Column();
    assisStyle.setVisible(0);
    assisStyle.setModel("PROD_CLS.ASSIS_STYLE");
    
    Column subStyle = new Column();
    subStyle.setVisible(0);
    subStyle.setModel("PROD_CLS.SUB_STYLE");
    
    Column multiEdition = new Column();
    multiEdition.setVisible(0);
    multiEdition.setModel("PROD_CLS.MULTI_EDITION");
    
    Column multiEditionDesc = new Column();
    // Matches this row's MULTI_EDITION value against CODE in sysCodeSet and shows that code's
    // DESCRIPTION. sysCodeSet holds the "BOOLEAN" system codes, so the flag appears as text. The
    // IS_SAMPLE, MULTI_COLOR, MULTI_SPEC and STK_ADOPTED description columns follow the same
    // pattern.
    multiEditionDesc.setPickList(new PickListDescriptor(sysCodeSet,
                                                        new String[] {"CODE"},
                                                        new String[] {
                                                        "DESCRIPTION"},
                                                        new String[] {
                                                        "MULTI_EDITION"},
                                                        "DESCRIPTION", true));
    multiEditionDesc.setModel("SYS_CODE_DESC.MULTI_EDITION_DESC");
    
    Column edition = new Column();
    edition.setVisible(0);
    edition.setModel("PROD_CLS.EDITION");
    
    Column uom = new Column();
    uom.setVisible(0);
    uom.setModel("PROD_CLS.UOM");
    
    Column qtyDigit = new Column();
    qtyDigit.setModel("PROD_CLS.QTY_DIGIT");
    
    Column yearVal = new Column();
    yearVal.setModel("PROD_CLS.YEAR_VAL");

    Column season = new Column();
    season.setVisible(0);
    season.setModel("PROD_CLS.SEASON");

    Column salesDate = new Column();
    salesDate.setModel("PROD_CLS.SALES_DATE");
    
    Column expdDate = new Column();
    expdDate.setModel("PROD_CLS.EXPD_DATE");
    
    Column mktSort = new Column();
    mktSort.setVisible(0);
    mktSort.setModel("PROD_CLS.MKT_SORT");
    
    Column mktType = new Column();
    mktType.setVisible(0);
    mktType.setModel("PROD_CLS.MKT_TYPE");
    
    Column lstPrice = new Column();
    lstPrice.setModel("PROD_CLS.LST_PRICE");
    
    Column outMtrl = new Column();
    outMtrl.setVisible(0);
    outMtrl.setModel("PROD_CLS.OUT_MTRL");
    
    Column inMtrl = new Column();
    inMtrl.setVisible(0);
    inMtrl.setModel("PROD_CLS.IN_MTRL");
    
    Column prodStd = new Column();
    prodStd.setVisible(0);
    prodStd.setModel("PROD_CLS.PROD_STD");
    
    Column prodGrd = new Column();
    prodGrd.setVisible(0);
    prodGrd.setModel("PROD_CLS.PROD_GRD");
    
    Column stylistId = new Column();
    stylistId.setVisible(0);
    stylistId.setModel("PROD_CLS.STYLIST_ID");
    
    Column stylistCode = new Column();
    stylistCode.setVisible(0);
    stylistCode.setModel("STYLIST.STYLIST_CODE");
    
    Column stylistName = new Column();
    stylistName.setVisible(0);
    stylistName.setModel("STYLIST.STYLIST_NAME");
    
    Column isSample = new Column();
    isSample.setVisible(0);
    isSample.setModel("PROD_CLS.IS_SAMPLE");
    
    Column isSampleDesc = new Column();
    isSampleDesc.setPickList(new PickListDescriptor(sysCodeSet,
                                                    new String[] {"CODE"},
                                                    new String[] {"DESCRIPTION"},
                                                    new String[] {"IS_SAMPLE"},
                                                    "DESCRIPTION", true));
    isSampleDesc.setVisible(0);
    isSampleDesc.setModel("SYS_CODE_DESC.IS_SAMPLE_DESC");
    
    Column sampleNum = new Column();
    sampleNum.setVisible(0);
    sampleNum.setModel("PROD_CLS.SAMPLE_NUM");
    
    Column prodLink = new Column();
    prodLink.setVisible(0);
    prodLink.setModel("PROD_CLS.PROD_LINK");
    
    Column inputCode = new Column();
    inputCode.setModel("PROD_CLS.INPUT_CODE");
      
    Column shared = new Column();
    shared.setVisible(0);
    shared.setModel("PROD_CLS.SHARED");

    Column ctrlUnitId = new Column();
    ctrlUnitId.setVisible(0);
    ctrlUnitId.setModel("PROD_CLS.CTRL_UNIT_ID");
    
    Column ctrlUnitCode = new Column();
    ctrlUnitCode.setModel("CTRL_UNIT.CTRL_UNIT_CODE");
    
    Column ctrlUnitName = new Column();
    ctrlUnitName.setModel("CTRL_UNIT.CTRL_UNIT_NAME");
    
    Column seqNum = new Column();
    seqNum.setVisible(0);
    seqNum.setModel("PROD_CLS.SEQ_NUM");
    
    Column description = new Column();
    description.setVisible(0);
    description.setModel("PROD_CLS.DESCRIPTION");
    
    Column multiColor = new Column();
    multiColor.setVisible(0);
    multiColor.setModel("PROD_CLS.MULTI_COLOR");
    
    Column multiColorDesc = new Column();
    multiColorDesc.setPickList(new PickListDescriptor(sysCodeSet,
                                                      new String[] {"CODE"},
                                                      new String[] {"DESCRIPTION"},
                                                      new String[] {
                                                      "MULTI_COLOR"},
                                                      "DESCRIPTION", true));
    multiColorDesc.setModel("SYS_CODE_DESC.MULTI_COLOR_DESC");
    
    Column colorId = new Column();
    colorId.setVisible(0);
    colorId.setModel("COLOR.COLOR_ID");
    
    Column colorCode = new Column();
    // colorCode and colorName both key on COLOR_ID in colorSet, so one colorId value drives both
    // displayed fields.
    colorCode.setPickList(new PickListDescriptor(colorSet,
                                                 new String[] {"COLOR_ID"},
                                                 new String[] {"COLOR_CODE"},
                                                 new String[] {"COLOR_ID"},
                                                 "COLOR_CODE", true));
    colorCode.setModel("COLOR.COLOR_CODE");
    
    Column colorName = new Column();
    colorName.setPickList(new PickListDescriptor(colorSet,
                                                 new String[] {"COLOR_ID"},
                                                 new String[] {"COLOR_NAME"},
                                                 new String[] {"COLOR_ID"},
                                                 "COLOR_NAME", true));
    colorName.setModel("COLOR.COLOR_NAME");
    
    Column multiSpec = new Column();
    multiSpec.setVisible(0);
    multiSpec.setModel("PROD_CLS.MULTI_SPEC");
    
    Column multiSpecDesc = new Column();
    multiSpecDesc.setPickList(new PickListDescriptor(sysCodeSet,
                                                     new String[] {"CODE"},
                                                     new String[] {
                                                     "DESCRIPTION"},
                                                     new String[] {
                                                     "MULTI_SPEC"},
                                                     "DESCRIPTION", true));
    multiSpecDesc.setModel("SYS_CODE_DESC.MULTI_SPEC_DESC");
    
    Column specGrpId = new Column();
    specGrpId.setVisible(0);
    specGrpId.setModel("PROD_CLS.SPEC_GRP_ID");
    
    Column specGrpName = new Column();
    // Shows SPEC_GRP_NAME from the specGroupSet row whose SPEC_GRP_ID equals this row's
    // SPEC_GRP_ID.
    specGrpName.setPickList(new PickListDescriptor(specGroupSet,
                                                   new String[] {"SPEC_GRP_ID"},
                                                   new String[] {
                                                   "SPEC_GRP_NAME"},
                                                   new String[] {
                                                   "SPEC_GRP_ID"},
                                                   "SPEC_GRP_NAME", true));
    specGrpName.setModel("SPEC_GRP.SPEC_GRP_NAME");
    
    Column specId = new Column();
    specId.setVisible(0);
    specId.setModel("SPEC.SPEC_ID");
    
    Column specCode = new Column();
    // Spec code, number and name are three lookups on the same SPEC_ID in specSet. All three are
    // given setVisible(0).
    specCode.setPickList(new PickListDescriptor(specSet,
                                                new String[] {"SPEC_ID"}, new String[] {"SPEC_CODE"},
                                                new String[] {"SPEC_ID"},
                                                "SPEC_CODE", true));
    specCode.setVisible(0);
    specCode.setModel("SPEC.SPEC_CODE");
    
    Column specNum = new Column();
    specNum.setPickList(new PickListDescriptor(specSet,
                                               new String[] {"SPEC_ID"}, new String[] {"SPEC_NUM"},
                                               new String[] {"SPEC_ID"},
                                               "SPEC_NUM", true));
    specNum.setVisible(0);
    specNum.setModel("SPEC.SPEC_NUM");
    
    Column specName = new Column();
    specName.setPickList(new PickListDescriptor(specSet,
                                                new String[] {"SPEC_ID"}, new String[] {"SPEC_NAME"},
                                                new String[] {"SPEC_ID"},
                                                "SPEC_NAME", true));
    specName.setVisible(0);
    specName.setModel("SPEC.SPEC_NAME");
    
    Column stkAdopted = new Column();
    stkAdopted.setVisible(0);
    stkAdopted.setModel("PROD_CLS.STK_ADOPTED");
    
    Column stkAdoptedDesc = new Column();
    stkAdoptedDesc.setPickList(new PickListDescriptor(sysCodeSet,
                                                      new String[] {"CODE"},
                                                      new String[] {"DESCRIPTION"},
                                                      new String[] {
                                                      "STK_ADOPTED"},
                                                      "DESCRIPTION", true));
    stkAdoptedDesc.setVisible(0);
    stkAdoptedDesc.setModel("SYS_CODE_DESC.STK_ADOPTED_DESC");
    
    Column prodStatus = new Column();
    prodStatus.setVisible(0);
    prodStatus.setModel("PROD_CLS.PROD_STATUS");
    
    Column oprId = new Column();
    oprId.setVisible(0);
    oprId.setModel("PROD_CLS.OPR_ID");
    
    Column oprCode = new Column();
    oprCode.setModel("OPR.OPR_CODE");
    
    Column oprName = new Column();
    oprName.setModel("OPR.OPR_NAME");
    
    Column updTime = new Column();
    updTime.setModel("PROD_CLS.UPD_TIME");
    
    Column salesMode = new Column();
    salesMode.setVisible(0);
    salesMode.setModel("UNIT_PROD_CLS.SALES_MODE");
    
    Column rtUnitPrice = new Column();
    rtUnitPrice.setVisible(0);
    rtUnitPrice.setModel("UNIT_PROD_CLS.RT_UNIT_PRICE");
    
    Column wsUnitPrice = new Column();
    wsUnitPrice.setVisible(0);
    wsUnitPrice.setModel("UNIT_PROD_CLS.WS_UNIT_PRICE");
    
    Column puUnitPrice = new Column();
    puUnitPrice.setVisible(0);
    puUnitPrice.setModel("UNIT_PROD_CLS.PU_UNIT_PRICE");
    
    Column venderId = new Column();
    venderId.setVisible(0);
    venderId.setModel("VENDER.VENDER_ID");
    
    Column venderCode = new Column();
    venderCode.setVisible(0);
    venderCode.setModel("VENDER.VENDER_CODE");
    
    Column venderName = new Column();
    venderName.setVisible(0);
    venderName.setModel("VENDER.VENDER_NAME");
    
    // This array fixes which columns the dataset holds and in what order. A new column has to be
    // added here as well as built above.
    dataSet.setColumns(new Column[] {prodClsId, prodClsCode, prodName,prodCatId, brandId,
               gender, model, subModel, mainStyle,assisStyle, subStyle,uom, qtyDigit, yearVal,
               season, salesDate, expdDate,mktSort, mktType, lstPrice,outMtrl, inMtrl, prodStd,
               prodGrd, stylistId, stylistCode,stylistName, isSample, sampleNum,prodLink,
               inputCode, shared,brandName, ctrlUnitId, ctrlUnitCode,ctrlUnitName, seqNum, 
               description,multiEdition,multiEditionDesc,
               edition,multiColor,multiColorDesc,colorId,colorCode,
               colorName,multiSpec,multiSpecDesc,specGrpId,specGrpName,
               specId,specCode,specNum,specName,stkAdopted,
               prodStatus,oprId,oprCode,oprName,updTime,salesMode,rtUnitPrice,
               wsUnitPrice,puUnitPrice,venderId,venderCode,venderName});
    mainPane.setResizeWeight(1d);
    // The preferred size is counted in table rows, so it scales with the row height: at a row
    // height of 16 the pane asks for 35*16 = 560 wide by 15*16 = 240 high.
    listTablePane.setPreferredSize(new Dimension(
      35 * listTable.getRowHeight(), 15 * listTable.getRowHeight()));
    // The title comes from the data model's caption for the PRODUCT_COLOR key, not from a literal
    // string.
    setTitle(DataModel.getDefault().getCaption("PRODUCT_COLOR"));
  }
  
  /**
   * Sets the entity class and two column pairs naming each row's product class and color: codes as
   * keyColumns, ids as uniqueColumns. The returned array order is fixed: 0 BOOLEAN system codes, 1
   * colors, 2 spec groups, 3 specs, 4 brands.
   */
  protected Object prepareData() throws Exception {
    entityClass = ProductColor.class;
    keyColumns = new String[] { "PROD_CLS_CODE", "COLOR_CODE"};
    uniqueColumns = new String[] { "PROD_CLS_ID", "COLOR_ID"};
    return new RecordSet[]
        {
        SysCodeHelper.getRecordSet("BOOLEAN")
        , ColorHelper.getRecordSet()
        , SpecGroupHelper.getRecordSet()
        , SpecHelper.getRecordSet()
        , BrandHelper.getRecordSet()
    };
  }
  
  /**
   * Disables the new, save, cancel and delete actions and hides their buttons, in line with
   * checkPrivileges denying insert, modify and delete. Then it fills the lookup datasets.
   */
  protected void prepared(Object data) throws Exception {
    newAction.setEnabled(false);
    newButton.setVisible(false);
    saveAction.setEnabled(false);
    saveButton.setVisible(false);
    cancelAction.setEnabled(false);
    cancelButton.setVisible(false);
    // Also hides the toolbar component directly after cancelButton, found at cancelButton's index
    // plus one. The lookup still works here because hiding a button leaves it in the toolbar.
    mainToolBar.getComponent(mainToolBar.getComponentIndex(
        cancelButton) + 1).setVisible(false);
    deleteAction.setEnabled(false);
    deleteButton.setVisible(false);
    // Indexes must match the order prepareData builds. Swapping two would load, for example,
    // colors into sysCodeSet, and the picklists would then show wrong text or none.
    DataSetHelper.loadFromRecordSet(sysCodeSet, ( (RecordSet[]) data)[0]);
    DataSetHelper.loadFromRecordSet(colorSet, ( (RecordSet[]) data)[1]);
    DataSetHelper.loadFromRecordSet(specGroupSet, ( (RecordSet[]) data)[2]);
    DataSetHelper.loadFromRecordSet(specSet, ( (RecordSet[]) data)[3]);
    DataSetHelper.loadFromRecordSet(brandSet, ( (RecordSet[]) data)[4]);
  }
  
  /**
   * Only the view right is checked against the server. The other three flags are set to false
   * whatever privileges the user holds.
   */
  protected void checkPrivileges() throws Exception {
    VariantHolder privilegeHolder = new VariantHolder();
    canView = SysUserPaHelper.validate(null, "PRODUCT_COLOR_VIEW",
                                       Global.UNKNOWN_ID, privilegeHolder);
    canInsert = false;
    canModify = false;
    canDelete = false;
  }
  
  /**
   * One picker serves both the OPR_CODE and the CTRL_UNIT_CODE condition items and branches on the
   * item name. The unit branch reads UNIT_CODE from the dialog result, and the personnel branch
   * reads PRSNL_CODE.
   */
  protected void prepareConditions() {
    ConditionItemsHelper.bindPicker(conditionItems, new String[] {"OPR_CODE",
                                    "CTRL_UNIT_CODE"},
                                    new ConditionValuePickable() {
          public boolean pick(ConditionItem item, VariantHolder<Object> valueHolder) {
            Object value = null;
            String itemName = item.name;
            // Read on every pick and passed to whichever dialog opens, so the choices follow the
            // current OWNER_ID in the consumer environment.
            BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
            if (itemName.equals("CTRL_UNIT_CODE")) {
              RecordSet rs;
              if ( (rs = SysOwnerUnitSelectDialog.select(ProductColorFrame.this,
                  ownerId, null, null, true, true)) != null) {
                int size = rs.recordCount();
                // With several records the value becomes an array, and with one it is a plain
                // string. Picking units with codes A, B and C gives {"A","B","C"}, while picking
                // only A gives "A".
                if (size > 1) {
                  String[] values = new String[size];
                  for (int i = 0; i < size; i++) {
                    values[i] = rs.getRecord(i).getField("UNIT_CODE").
                        getString();
                  }
                  value = values;
                }
                else {
                  value = rs.getRecord(0).getField("UNIT_CODE").getString();
                }
              }
            }
            else if (itemName.equals("OPR_CODE")) {
              RecordSet rs;
              if ( (rs = SysOwnerPersonnelSelectDialog.select(ProductColorFrame.this,
                  ownerId, "US", null, true, true)) != null) {
                int size = rs.recordCount();
                if (size > 1) {
                  String[] values = new String[size];
                  for (int i = 0; i < size; i++) {
                    values[i] = rs.getRecord(i).getField("PRSNL_CODE").
                        getString();
                  }
                  value = values;
                }
                else {
                  value = rs.getRecord(0).getField("PRSNL_CODE").getString();
                }
              }
            }
            // A cancelled dialog (null result) or any other item name leaves value null. Then
            // valueHolder is left as it was and false is returned.
            if (value != null) {
              valueHolder.value = value;
            }
            return value != null;
          }
        });
  }
}
