/*
 * Maintains SBV_TYPE rows in a single-data-set list frame. initColumns pairs each coded SBV_TYPE
 * column with a SYS_CODE_DESC column whose pick list writes the chosen CODE back. prepareData sets
 * the entity class, key and unique column and fetches the BOOLEAN, SB_TYPE and SBV_FORM system
 * codes, and prepared loads them into the three lookup data sets. checkPrivileges sets the four
 * access flags from SBV_TYPE privilege codes. validateData requires every SBV_TYPE column except
 * ACTIVE, which it sets to T when blank.
 */
package com.jalratro.crosslink.finance.config.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.finance.config.intf.SbvType;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Dimension;
import java.awt.SystemColor;

public class SbvTypeFrame extends SingleDataSetFrame {
  /**
   * Shared by five pick lists (IS_MEMO, IS_MEMO_ALT, SB_TYPE_ALT, SBV_FORM_ALT and ACTIVE), all
   * fed by the BOOLEAN codes that prepared loads.
   */
  private StorageDataSet booleanCodes;

  /**
   * Used only by the SB_TYPE pick list; SB_TYPE_ALT draws on booleanCodes instead.
   */
  private StorageDataSet sbTypeCodes;

  /**
   * Used only by the SBV_FORM pick list; SBV_FORM_ALT draws on booleanCodes instead.
   */
  private StorageDataSet sbvFormCodes;

  public SbvTypeFrame() {
    // refreshWhenOpened is set to true here and again in prepareData.
    advancedFilterModeEnabled = false;

    refreshWhenOpened = true;

    setBounds(0, 0, 500, 375);

    initColumns();

    pack();
  }

  private void initColumns() {
    booleanCodes = new StorageDataSet();
    sbTypeCodes = new StorageDataSet();
    sbvFormCodes = new StorageDataSet();

    // The key column and every description column get the activeCaption header colour. DESCRIPTION
    // and the code columns are not given one.
    Column cSbvType = new Column();
    cSbvType.setHeaderForeground(SystemColor.activeCaption);
    cSbvType.setModel("SBV_TYPE.SBV_TYPE");

    Column cDescription = new Column();
    cDescription.setModel("SBV_TYPE.DESCRIPTION");

    Column cIsMemo = new Column();
    cIsMemo.setVisible(0);
    cIsMemo.setModel("SBV_TYPE.IS_MEMO");

    Column cIsMemoDesc = new Column();
    // Picking a BOOLEAN code fills IS_MEMO with its CODE and shows its DESCRIPTION. The final true
    // enforces that the value comes from the list.
    cIsMemoDesc.setPickList(new PickListDescriptor(booleanCodes,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "IS_MEMO" }, "DESCRIPTION", true));
    cIsMemoDesc.setHeaderForeground(SystemColor.activeCaption);
    cIsMemoDesc.setModel("SYS_CODE_DESC.IS_MEMO_DESC");

    Column cIsMemoAlt = new Column();
    cIsMemoAlt.setVisible(0);
    cIsMemoAlt.setModel("SBV_TYPE.IS_MEMO_ALT");

    Column cIsMemoAltDesc = new Column();
    cIsMemoAltDesc.setPickList(new PickListDescriptor(booleanCodes,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "IS_MEMO_ALT" }, "DESCRIPTION", true));
    cIsMemoAltDesc.setHeaderForeground(SystemColor.activeCaption);
    cIsMemoAltDesc.setModel("SYS_CODE_DESC.IS_MEMO_ALT_DESC");

    Column cSbType = new Column();
    cSbType.setVisible(0);
    cSbType.setModel("SBV_TYPE.SB_TYPE");

    Column cSbTypeDesc = new Column();
    cSbTypeDesc.setPickList(new PickListDescriptor(sbTypeCodes,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "SB_TYPE" }, "DESCRIPTION", true));
    cSbTypeDesc.setHeaderForeground(SystemColor.activeCaption);
    cSbTypeDesc.setModel("SYS_CODE_DESC.SB_TYPE_DESC");

    Column cSbTypeAlt = new Column();
    cSbTypeAlt.setVisible(0);
    cSbTypeAlt.setModel("SBV_TYPE.SB_TYPE_ALT");

    Column cSbTypeAltDesc = new Column();
    // SB_TYPE_ALT takes its values from the BOOLEAN codes, not from sbTypeCodes as SB_TYPE above
    // does. SBV_FORM_ALT below follows the same pattern.
    cSbTypeAltDesc.setPickList(new PickListDescriptor(booleanCodes,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "SB_TYPE_ALT" }, "DESCRIPTION", true));
    cSbTypeAltDesc.setHeaderForeground(SystemColor.activeCaption);
    cSbTypeAltDesc.setModel("SYS_CODE_DESC.SB_TYPE_ALT_DESC");

    Column cSbvForm = new Column();
    cSbvForm.setVisible(0);
    cSbvForm.setModel("SBV_TYPE.SBV_FORM");

    Column cSbvFormDesc = new Column();
    cSbvFormDesc.setPickList(new PickListDescriptor(sbvFormCodes,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "SBV_FORM" }, "DESCRIPTION", true));
    cSbvFormDesc.setHeaderForeground(SystemColor.activeCaption);
    cSbvFormDesc.setModel("SYS_CODE_DESC.SBV_FORM_DESC");

    Column cSbvFormAlt = new Column();
    cSbvFormAlt.setVisible(0);
    cSbvFormAlt.setModel("SBV_TYPE.SBV_FORM_ALT");

    Column cSbvFormAltDesc = new Column();
    cSbvFormAltDesc.setHeaderForeground(SystemColor.activeCaption);
    cSbvFormAltDesc.setPickList(new PickListDescriptor(booleanCodes,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "SBV_FORM_ALT" }, "DESCRIPTION", true));
    cSbvFormAltDesc.setModel("SYS_CODE_DESC.SBV_FORM_ALT_DESC");

    Column cActive = new Column();
    cActive.setVisible(0);
    cActive.setModel("SBV_TYPE.ACTIVE");

    Column cActiveDesc = new Column();
    cActiveDesc.setPickList(new PickListDescriptor(booleanCodes,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "ACTIVE" }, "DESCRIPTION", true));
    cActiveDesc.setHeaderForeground(SystemColor.activeCaption);
    cActiveDesc.setModel("SYS_CODE_DESC.ACTIVE_DESC");

    // Sixteen columns: the key and DESCRIPTION, then seven pairs in which each code column is
    // followed by the description column that writes to it.
    dataSet.setColumns(new Column[] { cSbvType, cDescription, cIsMemo,
        cIsMemoDesc, cIsMemoAlt, cIsMemoAltDesc, cSbType, cSbTypeDesc,
        cSbTypeAlt, cSbTypeAltDesc, cSbvForm, cSbvFormDesc, cSbvFormAlt,
        cSbvFormAltDesc, cActive, cActiveDesc });

    // The pane is 25 by 15 row heights, so an 18-pixel row gives a preferred size of 450 by 270
    // pixels.
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 25,
        listTable.getRowHeight() * 15));

    setTitle(DataModel.getDefault().getCaption("SBV_TYPE"));
  }

  /**
   * prepared casts slot 0 as BOOLEAN, slot 1 as SB_TYPE and slot 2 as SBV_FORM, so the order here
   * must match the order there.
   */
  protected Object prepareData() throws Exception {
    entityClass = SbvType.class;

    keyColumns = new String[] { "SBV_TYPE" };

    uniqueColumns = new String[] { "SBV_TYPE" };

    refreshWhenOpened = true;

    Object[] data = new Object[3];

    data[0] = SysCodeHelper.getRecordSet("BOOLEAN");

    data[1] = SysCodeHelper.getRecordSet("SB_TYPE");

    data[2] = SysCodeHelper.getRecordSet("SBV_FORM");

    return data;
  }

  /**
   * Fills the lookup sets bound in initColumns. Before this runs, the pick lists have no rows.
   */
  protected void prepared(Object data) {
    Object[] sets = (Object[]) data;

    DataSetHelper.loadFromRecordSet(booleanCodes, (RecordSet) sets[0]);

    DataSetHelper.loadFromRecordSet(sbTypeCodes, (RecordSet) sets[1]);

    DataSetHelper.loadFromRecordSet(sbvFormCodes, (RecordSet) sets[2]);
  }

  /**
   * Each flag is checked against its own SBV_TYPE privilege code, and one reason holder is shared
   * by all four calls.
   */
  protected void checkPrivileges() throws Exception {
    VariantHolder reason = new VariantHolder();

    canView = SysUserPaHelper.validate(null, "SBV_TYPE_VIEW",
        Global.UNKNOWN_ID, reason);

    canInsert = SysUserPaHelper.validate(null, "SBV_TYPE_ADD",
        Global.UNKNOWN_ID, reason);

    canModify = SysUserPaHelper.validate(null, "SBV_TYPE_MODIFY",
        Global.UNKNOWN_ID, reason);

    canDelete = SysUserPaHelper.validate(null, "SBV_TYPE_DELETE",
        Global.UNKNOWN_ID, reason);
  }

  protected void validateData(ReadWriteRow data, ReadRow dataBackup)
      throws Exception {
    // No value is trimmed, so only a zero-length string fails, and a single space passes. The
    // first blank column throws, so one missing field is reported per attempt.
    if (data.getString("SBV_TYPE").length() == 0) {
      throw new ColumnRequiredException(data.getColumn("SBV_TYPE"), listTable);
    }

    if (data.getString("DESCRIPTION").length() == 0) {
      throw new ColumnRequiredException(data.getColumn("DESCRIPTION"),
          listTable);
    }

    if (data.getString("IS_MEMO").length() == 0) {
      throw new ColumnRequiredException(data.getColumn("IS_MEMO"), listTable);
    }

    if (data.getString("IS_MEMO_ALT").length() == 0) {
      throw new ColumnRequiredException(data.getColumn("IS_MEMO_ALT"),
          listTable);
    }

    if (data.getString("SB_TYPE").length() == 0) {
      throw new ColumnRequiredException(data.getColumn("SB_TYPE"), listTable);
    }

    if (data.getString("SB_TYPE_ALT").length() == 0) {
      throw new ColumnRequiredException(data.getColumn("SB_TYPE_ALT"),
          listTable);
    }

    if (data.getString("SBV_FORM").length() == 0) {
      throw new ColumnRequiredException(data.getColumn("SBV_FORM"), listTable);
    }

    if (data.getString("SBV_FORM_ALT").length() == 0) {
      throw new ColumnRequiredException(data.getColumn("SBV_FORM_ALT"),
          listTable);
    }

    // ACTIVE alone is defaulted instead of required: an empty value becomes T in the row itself.
    if (data.getString("ACTIVE").length() == 0) {
      data.setString("ACTIVE", "T");
    }
  }
}
