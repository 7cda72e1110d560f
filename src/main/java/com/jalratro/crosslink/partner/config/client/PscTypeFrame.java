/*
 * Edits PSC_TYPE records in a single-table frame. jbInit builds the columns of the inherited
 * dataSet. prepareData fetches six code tables and prepared loads them, in the same order, into
 * local StorageDataSets that back the pick lists. checkPrivileges sets the four access flags, and
 * validateData rejects rows with empty required codes. Most settings are a pair: a code column and
 * a SYS_CODE_DESC description column whose pick list copies the chosen CODE into the code column.
 * The product category id instead uses a selection dialog, with prodCatRecord handing the chosen
 * record to the column's change listener.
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
import com.jalratro.crosslink.partner.config.intf.PscType;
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
 * None of the four protected overrides (prepareData, prepared, checkPrivileges, validateData) is
 * called from this class; it only assigns inherited fields such as entityClass, keyColumns,
 * refreshWhenOpened and the can* flags, and fills the inherited dataSet, listTable and
 * listTablePane.
 */
public class PscTypeFrame extends SingleDataSetFrame {

  /**
   * Lookup rows for the PRC_SITE code table: created empty in jbInit, the pick list source of
   * PRC_SITE_DESC, and loaded in prepared from the fifth record set.
   */
  private StorageDataSet prcSiteSet;

  /**
   * Lookup rows for the PS_MFZ_SITE code table: the pick list source of PS_MFZ_SITE_DESC, loaded
   * in prepared from the sixth and last record set.
   */
  private StorageDataSet psMfzSiteSet;

  /**
   * Lookup rows for the PS_STL_MTHD code table: the pick list source of PS_STL_MTHD_DESC, loaded
   * in prepared from the fourth record set.
   */
  private StorageDataSet psStlMthdSet;

  /**
   * Lookup rows for the RQD_CTRL code table: the pick list source of RQD_CTRL_DESC, loaded in
   * prepared from the third record set.
   */
  private StorageDataSet rqdCtrlSet;

  /**
   * Lookup rows for the DR_ROLE code table: the pick list source of DR_DIFF_JGD_DESC only, loaded
   * in prepared from the second record set.
   */
  private StorageDataSet drRoleSet;

  /**
   * Lookup rows for the BOOLEAN code table, loaded in prepared from the first record set; it is
   * the source of most pick lists, including every _ALT description column.
   */
  private StorageDataSet booleanSet;

  /**
   * Hands the category chosen in the selection dialog from customEdit to the change listener, so
   * the listener can skip a second lookup; the listener sets it back to null after each non-empty
   * change.
   */
  private Record prodCatRecord = null;

  public PscTypeFrame() {
    // Any exception from jbInit is printed and swallowed, so the frame is still built and packed,
    // possibly with only part of its columns set up.
    try {
      jbInit();
    } catch (Exception e) {
      e.printStackTrace();
    }

    advancedFilterModeEnabled = false;

    // pack sizes the window from the preferred sizes of its parts, including the list pane size
    // set at the end of jbInit, so it must come after jbInit.
    pack();
  }

  /**
   * Each block below makes a fresh Column, sets its header colour or pick list and its model name,
   * and keeps it in its own local; col is reused for every block, so those locals are what
   * setColumns finally receives, in display order.
   */
  private void jbInit() throws Exception {
    // The six lookup sets are created before any column because the pick list descriptors below
    // take them as sources; they stay empty until prepared loads them.
    booleanSet = new StorageDataSet();
    prcSiteSet = new StorageDataSet();
    drRoleSet = new StorageDataSet();
    rqdCtrlSet = new StorageDataSet();
    psStlMthdSet = new StorageDataSet();
    psMfzSiteSet = new StorageDataSet();

    Column col;

    // PSC_TYPE.PSC_TYPE

    col = new Column();
    // The activeCaption header colour marks exactly the columns that validateData requires: the
    // key, the description and each required code's description column; columns without it, such
    // as the rates, PS_MFZ_SITE_DESC and the product category, may be left empty.
    col.setHeaderForeground(SystemColor.activeCaption);
    // The model is given as table.column; elsewhere in this class columns are looked up by the
    // part after the dot, as in row.getString("PSC_TYPE").
    col.setModel("PSC_TYPE.PSC_TYPE");

    Column pscType = col;

    // PSC_TYPE.DESCRIPTION

    col = new Column();
    col.setHeaderForeground(SystemColor.activeCaption);
    col.setModel("PSC_TYPE.DESCRIPTION");

    Column description = col;

    // PSC_TYPE.RCV_WAREH_REQD

    col = new Column();
    col.setVisible(0);
    col.setModel("PSC_TYPE.RCV_WAREH_REQD");

    Column rcvWarehReqd = col;

    // SYS_CODE_DESC.RCV_WAREH_REQD_DESC

    col = new Column();
    col.setHeaderForeground(SystemColor.activeCaption);
    // The pick list lists booleanSet's DESCRIPTION, and on a choice copies that row's CODE into
    // this set's RCV_WAREH_REQD column; the last argument asks for integrity to be enforced.
    // Choosing a row therefore fills RCV_WAREH_REQD, which validateData then finds non-empty.
    col
        .setPickList(new PickListDescriptor(booleanSet, new String[] { "CODE" },
            new String[] { "DESCRIPTION" }, new String[] { "RCV_WAREH_REQD" },
            "DESCRIPTION", true));

    col.setModel("SYS_CODE_DESC.RCV_WAREH_REQD_DESC");

    Column rcvWarehReqdDesc = col;

    // PSC_TYPE.PUC_AUTO_GEN

    col = new Column();
    col.setVisible(0);
    col.setModel("PSC_TYPE.PUC_AUTO_GEN");

    Column pucAutoGen = col;

    // SYS_CODE_DESC.PUC_AUTO_GEN_DESC

    col = new Column();
    col.setHeaderForeground(SystemColor.activeCaption);
    col
        .setPickList(new PickListDescriptor(booleanSet, new String[] { "CODE" },
            new String[] { "DESCRIPTION" }, new String[] { "PUC_AUTO_GEN" },
            "DESCRIPTION", true));

    col.setModel("SYS_CODE_DESC.PUC_AUTO_GEN_DESC");

    Column pucAutoGenDesc = col;

    // PSC_TYPE.PUC_AUTO_CHK

    col = new Column();
    col.setVisible(0);
    col.setModel("PSC_TYPE.PUC_AUTO_CHK");

    Column pucAutoChk = col;

    // SYS_CODE_DESC.PUC_AUTO_CHK_DESC

    col = new Column();
    col.setHeaderForeground(SystemColor.activeCaption);
    col
        .setPickList(new PickListDescriptor(booleanSet, new String[] { "CODE" },
            new String[] { "DESCRIPTION" }, new String[] { "PUC_AUTO_CHK" },
            "DESCRIPTION", true));

    col.setModel("SYS_CODE_DESC.PUC_AUTO_CHK_DESC");

    Column pucAutoChkDesc = col;

    // PSC_TYPE.IS_PU_ITMD

    col = new Column();
    col.setVisible(0);
    col.setModel("PSC_TYPE.IS_PU_ITMD");

    Column isPuItmd = col;

    // SYS_CODE_DESC.IS_PU_ITMD_DESC

    col = new Column();
    col.setHeaderForeground(SystemColor.activeCaption);
    col.setPickList(new PickListDescriptor(booleanSet, new String[] { "CODE" },
        new String[] { "DESCRIPTION" }, new String[] { "IS_PU_ITMD" },
        "DESCRIPTION", true));

    col.setModel("SYS_CODE_DESC.IS_PU_ITMD_DESC");

    Column isPuItmdDesc = col;

    // PSC_TYPE.IS_PU_ITMD_ALT

    col = new Column();
    col.setVisible(0);
    col.setModel("PSC_TYPE.IS_PU_ITMD_ALT");

    Column isPuItmdAlt = col;

    // SYS_CODE_DESC.IS_PU_ITMD_ALT_DESC

    col = new Column();
    col.setHeaderForeground(SystemColor.activeCaption);
    col
        .setPickList(new PickListDescriptor(booleanSet, new String[] { "CODE" },
            new String[] { "DESCRIPTION" }, new String[] { "IS_PU_ITMD_ALT" },
            "DESCRIPTION", true));

    col.setModel("SYS_CODE_DESC.IS_PU_ITMD_ALT_DESC");

    Column isPuItmdAltDesc = col;

    // PSC_TYPE.DELIV_WAREH_REQD

    col = new Column();
    col.setVisible(0);
    col.setModel("PSC_TYPE.DELIV_WAREH_REQD");

    Column delivWarehReqd = col;

    // SYS_CODE_DESC.DELIV_WAREH_REQD_DESC

    col = new Column();
    col.setHeaderForeground(SystemColor.activeCaption);
    col
        .setPickList(new PickListDescriptor(booleanSet, new String[] { "CODE" },
            new String[] { "DESCRIPTION" }, new String[] { "DELIV_WAREH_REQD" },
            "DESCRIPTION", true));

    col.setModel("SYS_CODE_DESC.DELIV_WAREH_REQD_DESC");

    Column delivWarehReqdDesc = col;

    // PSC_TYPE.SLC_AUTO_GEN

    col = new Column();
    col.setVisible(0);
    col.setModel("PSC_TYPE.SLC_AUTO_GEN");

    Column slcAutoGen = col;

    // SYS_CODE_DESC.SLC_AUTO_GEN_DESC

    col = new Column();
    col.setHeaderForeground(SystemColor.activeCaption);
    col
        .setPickList(new PickListDescriptor(booleanSet, new String[] { "CODE" },
            new String[] { "DESCRIPTION" }, new String[] { "SLC_AUTO_GEN" },
            "DESCRIPTION", true));

    col.setModel("SYS_CODE_DESC.SLC_AUTO_GEN_DESC");

    Column slcAutoGenDesc = col;

    // PSC_TYPE.SLC_AUTO_CHK

    col = new Column();
    col.setVisible(0);
    col.setModel("PSC_TYPE.SLC_AUTO_CHK");

    Column slcAutoChk = col;

    // SYS_CODE_DESC.SLC_AUTO_CHK_DESC

    col = new Column();
    col.setHeaderForeground(SystemColor.activeCaption);
    col
        .setPickList(new PickListDescriptor(booleanSet, new String[] { "CODE" },
            new String[] { "DESCRIPTION" }, new String[] { "SLC_AUTO_CHK" },
            "DESCRIPTION", true));

    col.setModel("SYS_CODE_DESC.SLC_AUTO_CHK_DESC");

    Column slcAutoChkDesc = col;

    // PSC_TYPE.IS_SL_ITMD

    col = new Column();
    col.setVisible(0);
    col.setModel("PSC_TYPE.IS_SL_ITMD");

    Column isSlItmd = col;

    // SYS_CODE_DESC.IS_SL_ITMD_DESC

    col = new Column();
    col.setHeaderForeground(SystemColor.activeCaption);
    col.setPickList(new PickListDescriptor(booleanSet, new String[] { "CODE" },
        new String[] { "DESCRIPTION" }, new String[] { "IS_SL_ITMD" },
        "DESCRIPTION", true));

    col.setModel("SYS_CODE_DESC.IS_SL_ITMD_DESC");

    Column isSlItmdDesc = col;

    // PSC_TYPE.IS_SL_ITMD_ALT

    col = new Column();
    col.setVisible(0);
    col.setModel("PSC_TYPE.IS_SL_ITMD_ALT");

    Column isSlItmdAlt = col;

    // SYS_CODE_DESC.IS_SL_ITMD_ALT_DESC

    col = new Column();
    col.setHeaderForeground(SystemColor.activeCaption);
    col
        .setPickList(new PickListDescriptor(booleanSet, new String[] { "CODE" },
            new String[] { "DESCRIPTION" }, new String[] { "IS_SL_ITMD_ALT" },
            "DESCRIPTION", true));

    col.setModel("SYS_CODE_DESC.IS_SL_ITMD_ALT_DESC");

    Column isSlItmdAltDesc = col;

    // PSC_TYPE.TRAN_UNIT_REQD

    col = new Column();
    col.setVisible(0);
    col.setModel("PSC_TYPE.TRAN_UNIT_REQD");

    Column tranUnitReqd = col;

    // SYS_CODE_DESC.TRAN_UNIT_REQD_DESC

    col = new Column();
    col.setHeaderForeground(SystemColor.activeCaption);
    col
        .setPickList(new PickListDescriptor(booleanSet, new String[] { "CODE" },
            new String[] { "DESCRIPTION" }, new String[] { "TRAN_UNIT_REQD" },
            "DESCRIPTION", true));

    col.setModel("SYS_CODE_DESC.TRAN_UNIT_REQD_DESC");

    Column tranUnitReqdDesc = col;

    // PSC_TYPE.DR_DIFF_JGD

    col = new Column();
    col.setVisible(0);
    col.setModel("PSC_TYPE.DR_DIFF_JGD");

    Column drDiffJgd = col;

    // SYS_CODE_DESC.DR_DIFF_JGD_DESC

    col = new Column();
    col.setHeaderForeground(SystemColor.activeCaption);
    // The only pick list fed by drRoleSet, so DR_DIFF_JGD takes its codes from the DR_ROLE table
    // instead of BOOLEAN.
    col.setPickList(new PickListDescriptor(drRoleSet, new String[] { "CODE" },
        new String[] { "DESCRIPTION" }, new String[] { "DR_DIFF_JGD" },
        "DESCRIPTION", true));

    col.setModel("SYS_CODE_DESC.DR_DIFF_JGD_DESC");

    Column drDiffJgdDesc = col;

    // PSC_TYPE.DR_DIFF_JGD_ALT

    col = new Column();
    col.setVisible(0);
    col.setModel("PSC_TYPE.DR_DIFF_JGD_ALT");

    Column drDiffJgdAlt = col;

    // SYS_CODE_DESC.DR_DIFF_JGD_ALT_DESC

    col = new Column();
    col.setHeaderForeground(SystemColor.activeCaption);
    // The _ALT partner draws from booleanSet rather than drRoleSet, the same pattern every _ALT
    // description column in this method follows.
    col.setPickList(new PickListDescriptor(booleanSet, new String[] { "CODE" },
        new String[] { "DESCRIPTION" }, new String[] { "DR_DIFF_JGD_ALT" },
        "DESCRIPTION", true));

    col.setModel("SYS_CODE_DESC.DR_DIFF_JGD_ALT_DESC");

    Column drDiffJgdAltDesc = col;

    // PSC_TYPE.MULTI_IMPL

    col = new Column();
    col.setVisible(0);
    col.setModel("PSC_TYPE.MULTI_IMPL");

    Column multiImpl = col;

    // SYS_CODE_DESC.MULTI_IMPL_DESC

    col = new Column();
    col.setHeaderForeground(SystemColor.activeCaption);
    col.setPickList(new PickListDescriptor(booleanSet, new String[] { "CODE" },
        new String[] { "DESCRIPTION" }, new String[] { "MULTI_IMPL" },
        "DESCRIPTION", true));

    col.setModel("SYS_CODE_DESC.MULTI_IMPL_DESC");

    Column multiImplDesc = col;

    // PSC_TYPE.MULTI_IMPL_ALT

    col = new Column();
    col.setVisible(0);
    col.setModel("PSC_TYPE.MULTI_IMPL_ALT");

    Column multiImplAlt = col;

    // SYS_CODE_DESC.MULTI_IMPL_ALT_DESC

    col = new Column();
    col.setHeaderForeground(SystemColor.activeCaption);
    col
        .setPickList(new PickListDescriptor(booleanSet, new String[] { "CODE" },
            new String[] { "DESCRIPTION" }, new String[] { "MULTI_IMPL_ALT" },
            "DESCRIPTION", true));

    col.setModel("SYS_CODE_DESC.MULTI_IMPL_ALT_DESC");

    Column multiImplAltDesc = col;

    // PSC_TYPE.IMPL_BY_INS

    col = new Column();
    col.setVisible(0);
    col.setModel("PSC_TYPE.IMPL_BY_INS");

    Column implByIns = col;

    // SYS_CODE_DESC.IMPL_BY_INS_DESC

    col = new Column();
    col.setHeaderForeground(SystemColor.activeCaption);
    col
        .setPickList(new PickListDescriptor(booleanSet, new String[] { "CODE" },
            new String[] { "DESCRIPTION" }, new String[] { "IMPL_BY_INS" },
            "DESCRIPTION", true));

    col.setModel("SYS_CODE_DESC.IMPL_BY_INS_DESC");

    Column implByInsDesc = col;

    // PSC_TYPE.IMPL_BY_INS_ALT

    col = new Column();
    col.setVisible(0);
    col.setModel("PSC_TYPE.IMPL_BY_INS_ALT");

    Column implByInsAlt = col;

    // SYS_CODE_DESC.IMPL_BY_INS_ALT_DESC

    col = new Column();
    col.setHeaderForeground(SystemColor.activeCaption);
    col
        .setPickList(new PickListDescriptor(booleanSet, new String[] { "CODE" },
            new String[] { "DESCRIPTION" }, new String[] { "IMPL_BY_INS_ALT" },
            "DESCRIPTION", true));

    col.setModel("SYS_CODE_DESC.IMPL_BY_INS_ALT_DESC");

    Column implByInsAltDesc = col;

    // PSC_TYPE.IS_SPOT

    col = new Column();
    col.setVisible(0);
    col.setModel("PSC_TYPE.IS_SPOT");

    Column isSpot = col;

    // SYS_CODE_DESC.IS_SPOT_DESC

    col = new Column();
    col.setHeaderForeground(SystemColor.activeCaption);
    col.setPickList(new PickListDescriptor(booleanSet, new String[] { "CODE" },
        new String[] { "DESCRIPTION" }, new String[] { "IS_SPOT" },
        "DESCRIPTION", true));

    col.setModel("SYS_CODE_DESC.IS_SPOT_DESC");

    Column isSpotDesc = col;

    // PSC_TYPE.IS_SPOT_ALT

    col = new Column();
    col.setVisible(0);
    col.setModel("PSC_TYPE.IS_SPOT_ALT");

    Column isSpotAlt = col;

    // SYS_CODE_DESC.IS_SPOT_ALT_DESC

    col = new Column();
    col.setHeaderForeground(SystemColor.activeCaption);
    col
        .setPickList(new PickListDescriptor(booleanSet, new String[] { "CODE" },
            new String[] { "DESCRIPTION" }, new String[] { "IS_SPOT_ALT" },
            "DESCRIPTION", true));

    col.setModel("SYS_CODE_DESC.IS_SPOT_ALT_DESC");

    Column isSpotAltDesc = col;

    // PSC_TYPE.PRC_SITE

    col = new Column();
    col.setVisible(0);
    col.setModel("PSC_TYPE.PRC_SITE");

    Column prcSite = col;

    // SYS_CODE_DESC.PRC_SITE_DESC

    col = new Column();
    col.setHeaderForeground(SystemColor.activeCaption);
    // Fed by prcSiteSet, so PRC_SITE codes come from the PRC_SITE table, while PRC_SITE_ALT_DESC
    // below uses booleanSet.
    col.setPickList(new PickListDescriptor(prcSiteSet, new String[] { "CODE" },
        new String[] { "DESCRIPTION" }, new String[] { "PRC_SITE" },
        "DESCRIPTION", true));

    col.setModel("SYS_CODE_DESC.PRC_SITE_DESC");

    Column prcSiteDesc = col;

    // PSC_TYPE.PRC_SITE_ALT

    col = new Column();
    col.setVisible(0);
    col.setModel("PSC_TYPE.PRC_SITE_ALT");

    Column prcSiteAlt = col;

    // SYS_CODE_DESC.PRC_SITE_ALT_DESC

    col = new Column();
    col.setHeaderForeground(SystemColor.activeCaption);
    col
        .setPickList(new PickListDescriptor(booleanSet, new String[] { "CODE" },
            new String[] { "DESCRIPTION" }, new String[] { "PRC_SITE_ALT" },
            "DESCRIPTION", true));

    col.setModel("SYS_CODE_DESC.PRC_SITE_ALT_DESC");

    Column prcSiteAltDesc = col;

    // PSC_TYPE.FIXED_UNIT_PRICE

    col = new Column();
    col.setVisible(0);
    col.setModel("PSC_TYPE.FIXED_UNIT_PRICE");

    Column fixedUnitPrice = col;

    // SYS_CODE_DESC.FIXED_UNIT_PRICE_DESC

    col = new Column();
    col.setHeaderForeground(SystemColor.activeCaption);
    col
        .setPickList(new PickListDescriptor(booleanSet, new String[] { "CODE" },
            new String[] { "DESCRIPTION" }, new String[] { "FIXED_UNIT_PRICE" },
            "DESCRIPTION", true));

    col.setModel("SYS_CODE_DESC.FIXED_UNIT_PRICE_DESC");

    Column fixedUnitPriceDesc = col;

    // PSC_TYPE.RQD_CTRL

    col = new Column();
    col.setVisible(0);
    col.setModel("PSC_TYPE.RQD_CTRL");

    Column rqdCtrl = col;

    // SYS_CODE_DESC.RQD_CTRL_DESC

    col = new Column();
    col.setHeaderForeground(SystemColor.activeCaption);
    // Fed by rqdCtrlSet, the RQD_CTRL table; RQD_CTRL_ALT_DESC below again uses booleanSet.
    col.setPickList(new PickListDescriptor(rqdCtrlSet, new String[] { "CODE" },
        new String[] { "DESCRIPTION" }, new String[] { "RQD_CTRL" },
        "DESCRIPTION", true));

    col.setModel("SYS_CODE_DESC.RQD_CTRL_DESC");

    Column rqdCtrlDesc = col;

    // PSC_TYPE.RQD_CTRL_ALT

    col = new Column();
    col.setVisible(0);
    col.setModel("PSC_TYPE.RQD_CTRL_ALT");

    Column rqdCtrlAlt = col;

    // SYS_CODE_DESC.RQD_CTRL_ALT_DESC

    col = new Column();
    col.setHeaderForeground(SystemColor.activeCaption);
    col.setPickList(new PickListDescriptor(booleanSet, new String[] { "CODE" },
        new String[] { "DESCRIPTION" }, new String[] { "RQD_CTRL_ALT" },
        "DESCRIPTION", true));

    col.setModel("SYS_CODE_DESC.RQD_CTRL_ALT_DESC");

    Column rqdCtrlAltDesc = col;

    // PSC_TYPE.SPL_ENABLED

    col = new Column();
    col.setVisible(0);
    col.setModel("PSC_TYPE.SPL_ENABLED");

    Column splEnabled = col;

    // SYS_CODE_DESC.SPL_ENABLED_DESC

    col = new Column();
    col.setHeaderForeground(SystemColor.activeCaption);
    col
        .setPickList(new PickListDescriptor(booleanSet, new String[] { "CODE" },
            new String[] { "DESCRIPTION" }, new String[] { "SPL_ENABLED" },
            "DESCRIPTION", true));

    col.setModel("SYS_CODE_DESC.SPL_ENABLED_DESC");

    Column splEnabledDesc = col;

    // PSC_TYPE.SPL_ENABLED_ALT

    col = new Column();
    col.setVisible(0);
    col.setModel("PSC_TYPE.SPL_ENABLED_ALT");

    Column splEnabledAlt = col;

    // SYS_CODE_DESC.SPL_ENABLED_ALT_DESC

    col = new Column();
    col.setHeaderForeground(SystemColor.activeCaption);
    col
        .setPickList(new PickListDescriptor(booleanSet, new String[] { "CODE" },
            new String[] { "DESCRIPTION" }, new String[] { "SPL_ENABLED_ALT" },
            "DESCRIPTION", true));

    col.setModel("SYS_CODE_DESC.SPL_ENABLED_ALT_DESC");

    Column splEnabledAltDesc = col;

    // PSC_TYPE.EXBL_RATE

    col = new Column();
    // No pick list and no description partner: the rate is entered directly, and validateData
    // places no requirement on it, as with DPST_RATE and GM_RATE.
    col.setModel("PSC_TYPE.EXBL_RATE");

    Column exblRate = col;

    // PSC_TYPE.IS_CMS

    col = new Column();
    col.setVisible(0);
    col.setModel("PSC_TYPE.IS_CMS");

    Column isCms = col;

    // SYS_CODE_DESC.IS_CMS_DESC

    col = new Column();
    col.setHeaderForeground(SystemColor.activeCaption);
    col.setPickList(new PickListDescriptor(booleanSet, new String[] { "CODE" },
        new String[] { "DESCRIPTION" }, new String[] { "IS_CMS" },
        "DESCRIPTION", true));

    col.setModel("SYS_CODE_DESC.IS_CMS_DESC");

    Column isCmsDesc = col;

    // PSC_TYPE.IS_CMS_ALT

    col = new Column();
    col.setVisible(0);
    col.setModel("PSC_TYPE.IS_CMS_ALT");

    Column isCmsAlt = col;

    // SYS_CODE_DESC.IS_CMS_ALT_DESC

    col = new Column();
    col.setHeaderForeground(SystemColor.activeCaption);
    col
        .setPickList(new PickListDescriptor(booleanSet, new String[] { "CODE" },
            new String[] { "DESCRIPTION" }, new String[] { "IS_CMS_ALT" },
            "DESCRIPTION", true));

    col.setModel("SYS_CODE_DESC.IS_CMS_ALT_DESC");

    Column isCmsAltDesc = col;

    // PSC_TYPE.PS_STL_MTHD

    col = new Column();
    col.setVisible(0);
    col.setModel("PSC_TYPE.PS_STL_MTHD");

    Column psStlMthd = col;

    // SYS_CODE_DESC.PS_STL_MTHD_DESC

    col = new Column();
    col.setHeaderForeground(SystemColor.activeCaption);
    // Fed by psStlMthdSet, the PS_STL_MTHD table; its _ALT partner uses booleanSet.
    col.setPickList(new PickListDescriptor(psStlMthdSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "PS_STL_MTHD" }, "DESCRIPTION", true));

    col.setModel("SYS_CODE_DESC.PS_STL_MTHD_DESC");

    Column psStlMthdDesc = col;

    // PSC_TYPE.PS_STL_MTHD_ALT

    col = new Column();
    col.setVisible(0);
    col.setModel("PSC_TYPE.PS_STL_MTHD_ALT");

    Column psStlMthdAlt = col;

    // SYS_CODE_DESC.PS_STL_MTHD_ALT_DESC

    col = new Column();
    col.setHeaderForeground(SystemColor.activeCaption);
    col
        .setPickList(new PickListDescriptor(booleanSet, new String[] { "CODE" },
            new String[] { "DESCRIPTION" }, new String[] { "PS_STL_MTHD_ALT" },
            "DESCRIPTION", true));

    col.setModel("SYS_CODE_DESC.PS_STL_MTHD_ALT_DESC");

    Column psStlMthdAltDesc = col;

    // PSC_TYPE.MFZ_ENABLED

    col = new Column();
    col.setVisible(0);
    col.setModel("PSC_TYPE.MFZ_ENABLED");

    Column mfzEnabled = col;

    // SYS_CODE_DESC.MFZ_ENABLED_DESC

    col = new Column();
    col.setHeaderForeground(SystemColor.activeCaption);
    col
        .setPickList(new PickListDescriptor(booleanSet, new String[] { "CODE" },
            new String[] { "DESCRIPTION" }, new String[] { "MFZ_ENABLED" },
            "DESCRIPTION", true));

    col.setModel("SYS_CODE_DESC.MFZ_ENABLED_DESC");

    Column mfzEnabledDesc = col;

    // PSC_TYPE.MFZ_ENABLED_ALT

    col = new Column();
    col.setVisible(0);
    col.setModel("PSC_TYPE.MFZ_ENABLED_ALT");

    Column mfzEnabledAlt = col;

    // SYS_CODE_DESC.MFZ_ENABLED_ALT_DESC

    col = new Column();
    col.setHeaderForeground(SystemColor.activeCaption);
    col
        .setPickList(new PickListDescriptor(booleanSet, new String[] { "CODE" },
            new String[] { "DESCRIPTION" }, new String[] { "MFZ_ENABLED_ALT" },
            "DESCRIPTION", true));

    col.setModel("SYS_CODE_DESC.MFZ_ENABLED_ALT_DESC");

    Column mfzEnabledAltDesc = col;

    // PSC_TYPE.PS_MFZ_SITE

    col = new Column();
    col.setVisible(0);
    col.setModel("PSC_TYPE.PS_MFZ_SITE");

    Column psMfzSite = col;

    // SYS_CODE_DESC.PS_MFZ_SITE_DESC

    col = new Column();
    // Fed by psMfzSiteSet; this pair and its _ALT partner keep the default header colour, and
    // validateData checks neither PS_MFZ_SITE nor PS_MFZ_SITE_ALT, so both may be saved empty.
    col.setPickList(new PickListDescriptor(psMfzSiteSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "PS_MFZ_SITE" }, "DESCRIPTION", true));

    col.setModel("SYS_CODE_DESC.PS_MFZ_SITE_DESC");

    Column psMfzSiteDesc = col;

    // PSC_TYPE.PS_MFZ_SITE_ALT

    col = new Column();
    col.setVisible(0);
    col.setModel("PSC_TYPE.PS_MFZ_SITE_ALT");

    Column psMfzSiteAlt = col;

    // SYS_CODE_DESC.PS_MFZ_SITE_ALT_DESC

    col = new Column();
    col.setPickList(new PickListDescriptor(booleanSet, new String[] { "CODE" },
        new String[] { "DESCRIPTION" }, new String[] { "PS_MFZ_SITE_ALT" },
        "DESCRIPTION", true));

    col.setModel("SYS_CODE_DESC.PS_MFZ_SITE_ALT_DESC");

    Column psMfzSiteAltDesc = col;

    // PSC_TYPE.DPST_RATE

    col = new Column();
    col.setModel("PSC_TYPE.DPST_RATE");

    Column dpstRate = col;

    // PSC_TYPE.GM_ENABLED

    col = new Column();
    col.setVisible(0);
    col.setModel("PSC_TYPE.GM_ENABLED");

    Column gmEnabled = col;

    // SYS_CODE_DESC.GM_ENABLED_DESC

    col = new Column();
    col.setHeaderForeground(SystemColor.activeCaption);
    col
        .setPickList(new PickListDescriptor(booleanSet, new String[] { "CODE" },
            new String[] { "DESCRIPTION" }, new String[] { "GM_ENABLED" },
            "DESCRIPTION", true));

    col.setModel("SYS_CODE_DESC.GM_ENABLED_DESC");

    Column gmEnabledDesc = col;

    // PSC_TYPE.GM_ENABLED_ALT

    col = new Column();
    col.setVisible(0);
    col.setModel("PSC_TYPE.GM_ENABLED_ALT");

    Column gmEnabledAlt = col;

    // SYS_CODE_DESC.GM_ENABLED_ALT_DESC

    col = new Column();
    col.setHeaderForeground(SystemColor.activeCaption);
    col
        .setPickList(new PickListDescriptor(booleanSet, new String[] { "CODE" },
            new String[] { "DESCRIPTION" }, new String[] { "GM_ENABLED_ALT" },
            "DESCRIPTION", true));

    col.setModel("SYS_CODE_DESC.GM_ENABLED_ALT_DESC");

    Column gmEnabledAltDesc = col;

    // PSC_TYPE.GM_RATE

    col = new Column();
    col.setModel("PSC_TYPE.GM_RATE");

    Column gmRate = col;

    // IBC_TYPE.PLAN_CTRL

    col = new Column();
    col.setVisible(0);
    // The model names the IBC_TYPE table, yet the column sits in this same dataSet and
    // validateData requires PLAN_CTRL and PLAN_CTRL_ALT like the PSC_TYPE codes.
    col.setModel("IBC_TYPE.PLAN_CTRL");

    Column planCtrl = col;

    // SYS_CODE_DESC.PLAN_CTRL_DESC

    col = new Column();
    col.setHeaderForeground(SystemColor.activeCaption);
    col.setPickList(new PickListDescriptor(booleanSet, new String[] { "CODE" },
        new String[] { "DESCRIPTION" }, new String[] { "PLAN_CTRL" },
        "DESCRIPTION", true));

    col.setModel("SYS_CODE_DESC.PLAN_CTRL_DESC");

    Column planCtrlDesc = col;

    // IBC_TYPE.PLAN_CTRL_ALT

    col = new Column();
    col.setVisible(0);
    col.setModel("IBC_TYPE.PLAN_CTRL_ALT");

    Column planCtrlAlt = col;

    // SYS_CODE_DESC.PLAN_CTRL_ALT_DESC

    col = new Column();
    col.setHeaderForeground(SystemColor.activeCaption);
    col
        .setPickList(new PickListDescriptor(booleanSet, new String[] { "CODE" },
            new String[] { "DESCRIPTION" }, new String[] { "PLAN_CTRL_ALT" },
            "DESCRIPTION", true));

    col.setModel("SYS_CODE_DESC.PLAN_CTRL_ALT_DESC");

    Column planCtrlAltDesc = col;

    // PSC_TYPE.BXI_ENABLED

    col = new Column();
    col.setVisible(0);
    col.setModel("PSC_TYPE.BXI_ENABLED");

    Column bxiEnabled = col;

    // SYS_CODE_DESC.BXI_ENABLED_DESC

    col = new Column();
    col.setHeaderForeground(SystemColor.activeCaption);
    col
        .setPickList(new PickListDescriptor(booleanSet, new String[] { "CODE" },
            new String[] { "DESCRIPTION" }, new String[] { "BXI_ENABLED" },
            "DESCRIPTION", true));

    col.setModel("SYS_CODE_DESC.BXI_ENABLED_DESC");

    Column bxiEnabledDesc = col;

    // PSC_TYPE.BXI_ENABLED_ALT

    col = new Column();
    col.setVisible(0);
    col.setModel("PSC_TYPE.BXI_ENABLED_ALT");

    Column bxiEnabledAlt = col;

    // SYS_CODE_DESC.BXI_ENABLED_ALT_DESC

    col = new Column();
    col.setHeaderForeground(SystemColor.activeCaption);
    col
        .setPickList(new PickListDescriptor(booleanSet, new String[] { "CODE" },
            new String[] { "DESCRIPTION" }, new String[] { "BXI_ENABLED_ALT" },
            "DESCRIPTION", true));

    col.setModel("SYS_CODE_DESC.BXI_ENABLED_ALT_DESC");

    Column bxiEnabledAltDesc = col;

    // PSC_TYPE.PROD_CAT_ID

    col = new Column();
    // Editing goes through the custom edit listener's selection dialog, and any new value passes
    // the change listener's validate, which also writes PROD_CAT_NAME.
    col.setCustomEditable(true);
    col.addColumnCustomEditListener(new DataSetProdCatIdColumnCustomEditListener());
    col.addColumnChangeListener(new DataSetProdCatIdColumnChangeListener());
    col.setModel("PSC_TYPE.PROD_CAT_ID");

    Column prodCatId = col;

    // PROD_CAT.PROD_CAT_NAME

    col = new Column();
    // Read-only for the user; it is written only by the change listener, from the category record
    // or as null when the id is empty.
    col.setEditable(false);
    col.setModel("PROD_CAT.PROD_CAT_NAME");

    Column prodCatName = col;

    // This order is the column order of the data set. Every destination named in a pick list and
    // every name used in validateData must match a column listed here.
    dataSet.setColumns(new Column[] { pscType, description, rcvWarehReqd,
        rcvWarehReqdDesc, pucAutoGen, pucAutoGenDesc, pucAutoChk, pucAutoChkDesc,
        isPuItmd, isPuItmdDesc, isPuItmdAlt, isPuItmdAltDesc, delivWarehReqd,
        delivWarehReqdDesc, slcAutoGen, slcAutoGenDesc, slcAutoChk, slcAutoChkDesc,
        isSlItmd, isSlItmdDesc, isSlItmdAlt, isSlItmdAltDesc, tranUnitReqd,
        tranUnitReqdDesc, drDiffJgd, drDiffJgdDesc, drDiffJgdAlt, drDiffJgdAltDesc,
        multiImpl, multiImplDesc, multiImplAlt, multiImplAltDesc, implByIns,
        implByInsDesc, implByInsAlt, implByInsAltDesc, isSpot, isSpotDesc, isSpotAlt,
        isSpotAltDesc, prcSite, prcSiteDesc, prcSiteAlt, prcSiteAltDesc,
        fixedUnitPrice, fixedUnitPriceDesc, rqdCtrl, rqdCtrlDesc, rqdCtrlAlt,
        rqdCtrlAltDesc, splEnabled, splEnabledDesc, splEnabledAlt, splEnabledAltDesc,
        exblRate, isCms, isCmsDesc, isCmsAlt, isCmsAltDesc, psStlMthd, psStlMthdDesc,
        psStlMthdAlt, psStlMthdAltDesc, mfzEnabled, mfzEnabledDesc, mfzEnabledAlt,
        mfzEnabledAltDesc, psMfzSite, psMfzSiteDesc, psMfzSiteAlt, psMfzSiteAltDesc,
        dpstRate, gmEnabled, gmEnabledDesc, gmEnabledAlt, gmEnabledAltDesc, gmRate,
        planCtrl, planCtrlDesc, planCtrlAlt, planCtrlAltDesc, bxiEnabled,
        bxiEnabledDesc, bxiEnabledAlt, bxiEnabledAltDesc, prodCatId, prodCatName });

    // Frame

    setTitle(DataModel.getDefault().getCaption("PSC_TYPE")); //$NON-NLS-1$

    // listTablePane

    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 30,
        listTable.getRowHeight() * 15));
  }

  /**
   * Sets the entity class and key column, asks for a refresh when the frame opens, and fetches the
   * six code tables the pick lists need, returned as one Object so prepared can receive them.
   */
  protected Object prepareData() throws Exception {
    entityClass = PscType.class;
    // PSC_TYPE is the single key column, and validateData requires it before any other field.
    keyColumns = new String[] { "PSC_TYPE" }; //$NON-NLS-1$

    refreshWhenOpened = true;

    // Code tables backing the pick lists, in the order prepared() reads them.

    RecordSet[] rsets = new RecordSet[6];
    // npos walks the array so each fetch lands in the next slot: BOOLEAN at 0, DR_ROLE at 1 and so
    // on up to PS_MFZ_SITE at 5. The array size must match the number of fetches, or a seventh
    // would throw ArrayIndexOutOfBoundsException.
    int npos = 0;

    // The string names the code table; its slot, not its name, decides which lookup set prepared
    // loads it into.
    rsets[npos++] = SysCodeHelper.getRecordSet("BOOLEAN");
    rsets[npos++] = SysCodeHelper.getRecordSet("DR_ROLE");
    rsets[npos++] = SysCodeHelper.getRecordSet("RQD_CTRL");
    rsets[npos++] = SysCodeHelper.getRecordSet("PS_STL_MTHD");
    rsets[npos++] = SysCodeHelper.getRecordSet("PRC_SITE");
    rsets[npos++] = SysCodeHelper.getRecordSet("PS_MFZ_SITE");

    return rsets;
  }

  /**
   * Loads each record set into the lookup set at the same position. Swapping two lines here or in
   * prepareData, say BOOLEAN and DR_ROLE, would fill drRoleSet with boolean codes, so
   * DR_DIFF_JGD_DESC would offer the wrong choices without any error.
   */
  protected void prepared(Object obj) {
    // The cast assumes obj is the array prepareData returned; any other object raises
    // ClassCastException before any lookup set is loaded.
    RecordSet[] rsets = (RecordSet[]) obj;
    int npos = 0;

    DataSetHelper.loadFromRecordSet(booleanSet, rsets[npos++]);
    DataSetHelper.loadFromRecordSet(drRoleSet, rsets[npos++]);
    DataSetHelper.loadFromRecordSet(rqdCtrlSet, rsets[npos++]);
    DataSetHelper.loadFromRecordSet(psStlMthdSet, rsets[npos++]);
    DataSetHelper.loadFromRecordSet(prcSiteSet, rsets[npos++]);
    DataSetHelper.loadFromRecordSet(psMfzSiteSet, rsets[npos++]);
  }

  /**
   * Each flag is the result of one permission code, from view to delete; every call passes null
   * and Global.UNKNOWN_ID the same way and shares one VariantHolder, so whatever a call stores
   * there may be replaced by the next.
   */
  protected void checkPrivileges() throws Exception {
    VariantHolder vh = new VariantHolder();

    canView = SysUserPaHelper.validate(null, "PSC_TYPE_VIEW", //$NON-NLS-1$
        Global.UNKNOWN_ID, vh);
    canInsert = SysUserPaHelper.validate(null, "PSC_TYPE_ADD", //$NON-NLS-1$
        Global.UNKNOWN_ID, vh);
    canModify = SysUserPaHelper.validate(null, "PSC_TYPE_MODIFY", //$NON-NLS-1$
        Global.UNKNOWN_ID, vh);
    canDelete = SysUserPaHelper.validate(null, "PSC_TYPE_DELETE", //$NON-NLS-1$
        Global.UNKNOWN_ID, vh);
  }

  /**
   * Checks the required codes in a fixed order and throws at the first empty one, so only one
   * missing field is reported per save. For a pick-list field the exception names the description
   * column the user edits, not the code column that was tested.
   */
  protected void validateData(ReadWriteRow row, ReadRow oldRow)
      throws Exception {
    // getString().length() == 0 is the test for missing throughout; the product category id and
    // the rates are never tested.
    if (row.getString("PSC_TYPE").length() == 0) //$NON-NLS-1$
      throw new ColumnRequiredException(row.getColumn("PSC_TYPE"), listTable); //$NON-NLS-1$

    if (row.getString("DESCRIPTION").length() == 0) //$NON-NLS-1$
      throw new ColumnRequiredException(row.getColumn("DESCRIPTION"), listTable); //$NON-NLS-1$

    // Example: if no choice was made in RCV_WAREH_REQD_DESC, RCV_WAREH_REQD is empty, so the
    // exception names RCV_WAREH_REQD_DESC and the later checks are not reached.
    if (row.getString("RCV_WAREH_REQD").length() == 0) //$NON-NLS-1$
      throw new ColumnRequiredException(row
          .getColumn("RCV_WAREH_REQD_DESC"), listTable); //$NON-NLS-1$

    if (row.getString("PUC_AUTO_GEN").length() == 0) //$NON-NLS-1$
      throw new ColumnRequiredException(row.getColumn("PUC_AUTO_GEN_DESC"), listTable); //$NON-NLS-1$

    if (row.getString("PUC_AUTO_CHK").length() == 0) //$NON-NLS-1$
      throw new ColumnRequiredException(row.getColumn("PUC_AUTO_CHK_DESC"), listTable); //$NON-NLS-1$

    if (row.getString("IS_PU_ITMD").length() == 0) //$NON-NLS-1$
      throw new ColumnRequiredException(row.getColumn("IS_PU_ITMD"), listTable); //$NON-NLS-1$

    if (row.getString("IS_PU_ITMD_ALT").length() == 0) //$NON-NLS-1$
      throw new ColumnRequiredException(row.getColumn("IS_PU_ITMD_ALT"), listTable); //$NON-NLS-1$

    if (row.getString("DELIV_WAREH_REQD").length() == 0) //$NON-NLS-1$
      throw new ColumnRequiredException(row
          .getColumn("DELIV_WAREH_REQD_DESC"), listTable); //$NON-NLS-1$

    if (row.getString("SLC_AUTO_GEN").length() == 0) //$NON-NLS-1$
      throw new ColumnRequiredException(row.getColumn("SLC_AUTO_GEN_DESC"), listTable); //$NON-NLS-1$

    if (row.getString("SLC_AUTO_CHK").length() == 0) //$NON-NLS-1$
      throw new ColumnRequiredException(row.getColumn("SLC_AUTO_CHK_DESC"), listTable); //$NON-NLS-1$

    if (row.getString("IS_SL_ITMD").length() == 0) //$NON-NLS-1$
      throw new ColumnRequiredException(row.getColumn("IS_SL_ITMD"), listTable); //$NON-NLS-1$

    if (row.getString("IS_SL_ITMD_ALT").length() == 0) //$NON-NLS-1$
      throw new ColumnRequiredException(row.getColumn("IS_SL_ITMD_ALT"), listTable); //$NON-NLS-1$

    if (row.getString("TRAN_UNIT_REQD").length() == 0) //$NON-NLS-1$
      throw new ColumnRequiredException(row
          .getColumn("TRAN_UNIT_REQD_DESC"), listTable); //$NON-NLS-1$

    // DR_DIFF_JGD holds a DR_ROLE code, but the test is the same: only emptiness is checked, not
    // membership in drRoleSet.
    if (row.getString("DR_DIFF_JGD").length() == 0) //$NON-NLS-1$
      throw new ColumnRequiredException(row.getColumn("DR_DIFF_JGD_DESC"), listTable); //$NON-NLS-1$

    if (row.getString("DR_DIFF_JGD_ALT").length() == 0) //$NON-NLS-1$
      throw new ColumnRequiredException(row.getColumn("DR_DIFF_JGD_ALT_DESC"), listTable); //$NON-NLS-1$

    if (row.getString("MULTI_IMPL").length() == 0) //$NON-NLS-1$
      throw new ColumnRequiredException(row.getColumn("MULTI_IMPL_DESC"), listTable); //$NON-NLS-1$

    if (row.getString("MULTI_IMPL_ALT").length() == 0) //$NON-NLS-1$
      throw new ColumnRequiredException(row.getColumn("MULTI_IMPL_ALT_DESC"), listTable); //$NON-NLS-1$

    if (row.getString("IMPL_BY_INS").length() == 0) //$NON-NLS-1$
      throw new ColumnRequiredException(row.getColumn("IMPL_BY_INS_DESC"), listTable); //$NON-NLS-1$

    if (row.getString("IMPL_BY_INS_ALT").length() == 0) //$NON-NLS-1$
      throw new ColumnRequiredException(row.getColumn("IMPL_BY_INS_ALT_DESC"), listTable); //$NON-NLS-1$

    if (row.getString("IS_SPOT").length() == 0) //$NON-NLS-1$
      throw new ColumnRequiredException(row.getColumn("IS_SPOT_DESC"), listTable); //$NON-NLS-1$

    if (row.getString("IS_SPOT_ALT").length() == 0) //$NON-NLS-1$
      throw new ColumnRequiredException(row.getColumn("IS_SPOT_ALT_DESC"), listTable); //$NON-NLS-1$

    if (row.getString("PRC_SITE").length() == 0) //$NON-NLS-1$
      throw new ColumnRequiredException(row.getColumn("PRC_SITE_DESC"), listTable); //$NON-NLS-1$

    if (row.getString("PRC_SITE_ALT").length() == 0) //$NON-NLS-1$
      throw new ColumnRequiredException(row.getColumn("PRC_SITE_ALT_DESC"), listTable); //$NON-NLS-1$

    if (row.getString("FIXED_UNIT_PRICE").length() == 0) //$NON-NLS-1$
      throw new ColumnRequiredException(row
          .getColumn("FIXED_UNIT_PRICE_DESC"), listTable); //$NON-NLS-1$

    if (row.getString("RQD_CTRL").length() == 0) //$NON-NLS-1$
      throw new ColumnRequiredException(row.getColumn("RQD_CTRL_DESC"), listTable); //$NON-NLS-1$

    if (row.getString("RQD_CTRL_ALT").length() == 0) //$NON-NLS-1$
      throw new ColumnRequiredException(row.getColumn("RQD_CTRL_ALT_DESC"), listTable); //$NON-NLS-1$

    if (row.getString("SPL_ENABLED").length() == 0) //$NON-NLS-1$
      throw new ColumnRequiredException(row.getColumn("SPL_ENABLED_DESC"), listTable); //$NON-NLS-1$

    if (row.getString("SPL_ENABLED_ALT").length() == 0) //$NON-NLS-1$
      throw new ColumnRequiredException(row.getColumn("SPL_ENABLED_ALT_DESC"), listTable); //$NON-NLS-1$

    if (row.getString("IS_CMS").length() == 0) //$NON-NLS-1$
      throw new ColumnRequiredException(row.getColumn("IS_CMS_DESC"), listTable); //$NON-NLS-1$

    if (row.getString("IS_CMS_ALT").length() == 0) //$NON-NLS-1$
      throw new ColumnRequiredException(row.getColumn("IS_CMS_ALT_DESC"), listTable); //$NON-NLS-1$

    if (row.getString("PS_STL_MTHD").length() == 0) //$NON-NLS-1$
      throw new ColumnRequiredException(row.getColumn("PS_STL_MTHD_DESC"), listTable); //$NON-NLS-1$

    if (row.getString("PS_STL_MTHD_ALT").length() == 0) //$NON-NLS-1$
      throw new ColumnRequiredException(row
          .getColumn("PS_STL_MTHD_ALT_DESC"), listTable); //$NON-NLS-1$

    if (row.getString("MFZ_ENABLED").length() == 0) //$NON-NLS-1$
      throw new ColumnRequiredException(row.getColumn("MFZ_ENABLED_DESC"), listTable); //$NON-NLS-1$

    if (row.getString("MFZ_ENABLED_ALT").length() == 0) //$NON-NLS-1$
      throw new ColumnRequiredException(row.getColumn("MFZ_ENABLED_ALT_DESC"), listTable); //$NON-NLS-1$

    if (row.getString("GM_ENABLED").length() == 0) //$NON-NLS-1$
      throw new ColumnRequiredException(row.getColumn("GM_ENABLED_DESC"), listTable); //$NON-NLS-1$

    if (row.getString("GM_ENABLED_ALT").length() == 0) //$NON-NLS-1$
      throw new ColumnRequiredException(row.getColumn("GM_ENABLED_ALT_DESC"), listTable); //$NON-NLS-1$

    // PLAN_CTRL is modelled on IBC_TYPE, but it is read from this row like every other field.
    if (row.getString("PLAN_CTRL").length() == 0) //$NON-NLS-1$
      throw new ColumnRequiredException(row.getColumn("PLAN_CTRL_DESC"), listTable); //$NON-NLS-1$

    if (row.getString("PLAN_CTRL_ALT").length() == 0) //$NON-NLS-1$
      throw new ColumnRequiredException(row.getColumn("PLAN_CTRL_ALT_DESC"), listTable); //$NON-NLS-1$

    if (row.getString("BXI_ENABLED").length() == 0) //$NON-NLS-1$
      throw new ColumnRequiredException(row.getColumn("BXI_ENABLED_DESC"), listTable); //$NON-NLS-1$

    if (row.getString("BXI_ENABLED_ALT").length() == 0) //$NON-NLS-1$
      throw new ColumnRequiredException(row.getColumn("BXI_ENABLED_ALT_DESC"), listTable); //$NON-NLS-1$
  }

  /**
   * Runs whenever PROD_CAT_ID changes, whether the value came from the dialog or otherwise, and
   * keeps PROD_CAT_NAME in step with the id.
   */
  private class DataSetProdCatIdColumnChangeListener extends
      ColumnChangeAdapter {

    /**
     * Gets its result by writing both the id and the name into the current row from one category
     * record, reused from the dialog when it matches and fetched otherwise.
     */
    public void validate(DataSet set, Column col, Variant val) throws Exception {
      // An empty id clears the name to null and leaves prodCatRecord untouched.
      if (val.getString().toString().length() == 0) {
        set.setAssignedNull("PROD_CAT_NAME"); //$NON-NLS-1$
      } else {
        // Reuses the dialog's record only if its PROD_CAT_ID equals the new value. Example:
        // picking category A1 in the dialog stores A1's record, so validate sees A1 and skips the
        // fetch; if B2 arrives with no record held, ProductCategoryHelper.get("B2") is called.
        if (prodCatRecord == null
            || !prodCatRecord.getField("PROD_CAT_ID").getString().equals( //$NON-NLS-1$
                val.getString())) {
          prodCatRecord = ProductCategoryHelper.get(val.getString());
        }

        // The id is written back from the record, so the stored value is the record's own
        // PROD_CAT_ID, not the raw value that came in.
        set.setString("PROD_CAT_ID", prodCatRecord.getField("PROD_CAT_ID") //$NON-NLS-1$ //$NON-NLS-2$
            .getString());
        set.setString("PROD_CAT_NAME", prodCatRecord.getField("PROD_CAT_NAME") //$NON-NLS-1$ //$NON-NLS-2$
            .getString());

        // Clearing the record means the next change fetches again unless customEdit has just
        // stored a new selection.
        prodCatRecord = null;
      }
    }
  }

  /**
   * Replaces direct editing of PROD_CAT_ID with a category selection dialog and passes the chosen
   * record on through prodCatRecord.
   */
  private class DataSetProdCatIdColumnCustomEditListener implements ColumnCustomEditListener {

    /**
     * Returns the chosen category's id as the new column value, or null when the dialog gives no
     * selection.
     */
    public Variant customEdit(DataSet data, Column column) {
      RecordSet rset;

      // The dialog is owned by this frame; only a non-null result is used, and from it only the
      // first record.
      if ((rset = new ProductCategoryFrame().select(PscTypeFrame.this, false, false)) != null) {
        // Stored so the change listener that follows can fill PROD_CAT_NAME without another
        // lookup.
        prodCatRecord = rset.getRecord(0);

        // A STRING Variant carrying the id; the data set then applies it to PROD_CAT_ID, which
        // fires the change listener.
        Variant newValue = new Variant(Variant.STRING);
        newValue.setString(rset.getRecord(0).getField("PROD_CAT_ID").getString()); //$NON-NLS-1$

        return newValue;
      }

      // No selection: null is returned and prodCatRecord is left as it was.
      return null;
    }
  }

}
