/*
 * Builds a master/detail frame for commission warehouse records around one master dataset. Its
 * columns mix warehouse, unit, linkman, control-unit and operator fields with code-description
 * columns whose pick lists read four lookup datasets. prepareData names the entity, key and unique
 * columns and fetches the code record sets, and prepared loads them into those lookup datasets.
 * Column listeners react to edits: a warehouse code typed on a new row is resolved to a system
 * unit whose matching fields are copied in, and a linkman code is resolved to a personnel record.
 * The lmRecord and updatingFields fields carry state between the pickers and the change listeners.
 */
package com.jalratro.crosslink.finance.document.client;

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
import com.jalratro.crosslink.finance.document.intf.CommissionWarehouse;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.math.BigDecimal;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

/**
 * 代储仓库信息窗口
 */
public class CommissionWarehouseFrame extends MasterDetailFrame {
  /**
   * Components created in initComponents; each Jdb component is bound to a masterDataSet column by
   * name, and the plain JLabels carry captions from DataModel.
   */
  private JdbComboBox warehStatusCombo;
  private JLabel warehStatusLabel;
  private JdbButton lmCodeButton;
  private JdbTextField lmCodeField;
  private JPanel lmCodePanel;
  private JLabel lmCodeLabel;
  private JdbComboBox unitStatusCombo;
  private JLabel unitStatusLabel;
  private JdbComboBox sharedCombo;
  private JLabel sharedLabel;
  private JdbComboBox recruitableCombo;
  private JLabel recruitableLabel;
  private JdbTextField ctrlUnitNameField;
  private JLabel ctrlUnitNameLabel;
  private JdbTextField ctrlUnitCodeField;
  private JLabel ctrlUnitCodeLabel;
  private JdbButton warehCodeButton;
  private JPanel warehCodePanel;
  private JLabel newObjectLabel;
  private JLabel extendObjectLabel;
  private JPanel statusPanel;
  private JdbLabel updTimeField;
  private JLabel updTimeLabel;
  private JdbLabel oprNameLabel;
  private JdbLabel oprCodeLabel;
  private JLabel oprLabel;
  private JPanel footerInfoPanel;
  private JPanel infoTabPanel;
  private JPanel contactFillerPanel;
  private JdbComboBox licTypeCombo;
  private JPanel basicFillerPanel;
  private JdbTextArea remarksArea;
  private JScrollPane remarksScrollPane;
  private JdbTextField licNumField;
  private JLabel licNumLabel;
  private JLabel licTypeLabel;
  private JdbTextField seqNumField;
  private JdbTextField lmNameField;
  private JLabel lmNameLabel;
  private JdbTextField faxNumField;
  private JdbTextField telNumField;
  private JdbTextField postcodeField;
  private JdbTextField addressField;
  private JdbTextField websiteField;
  private JdbTextField emailAddrField;
  private JLabel postcodeLabel;
  private JLabel addressLabel;
  private JLabel websiteLabel;
  private JLabel emailAddrLabel;
  private JLabel faxNumLabel;
  private JLabel telNumLabel;
  private JdbTextField inputCodeField;
  private JLabel seqNumLabel;
  private JLabel inputCodeLabel;
  private JPanel contactInfoPanel;
  private JPanel basicInfoPanel;
  private JTabbedPane tabbedPane;
  private JdbTextField warehNameField;
  private JdbTextField warehNumField;
  private JLabel warehNumLabel;
  private JdbTextField warehCodeField;
  private JLabel warehNameLabel;
  private JLabel warehCodeLabel;
  /**
   * Lookup datasets filled in prepared. codeDataSet holds the BOOLEAN codes shared by every yes/no
   * description column, statusDataSet holds UNIT_STATUS codes used by both the warehouse and unit
   * status columns, and the other two hold LIC_TYPE and WAREH_PROP codes.
   */
  private StorageDataSet licTypeDataSet;
  private StorageDataSet statusDataSet;
  private StorageDataSet codeDataSet;
  private StorageDataSet warehPropDataSet;
  private JPanel infoFillerPanel;
  private JdbTextField costGrpNameField;
  private JLabel costGrpNameLabel;
  /**
   * Personnel record chosen in the linkman picker, kept until the linkman change listener uses it
   * so the chosen code is not looked up a second time; the listener resets it to null after each
   * successful use.
   */
  private Record lmRecord = null;
  /**
   * True only while the warehouse code listener copies system unit fields into the row; both code
   * change listeners return at once while it is set, so columns assigned during the copy start no
   * lookups of their own.
   */
  private boolean updatingFields = false;

  /**
   * Attaches one picker to the LM_CODE and OPR_CODE query conditions; the item name chooses which
   * personnel dialog opens, and the chosen person's PRSNL_CODE becomes the condition value.
   */
  protected void prepareConditions() {
    ConditionItemsHelper.bindPicker(this.conditionItems, new String[] { "LM_CODE", "OPR_CODE" }, new ConditionValuePickable() {
      public boolean pick(ConditionItem item, VariantHolder<Object> value) {
        String s = null;

        // LM_CODE uses the general personnel dialog, while OPR_CODE uses the owner-scoped dialog,
        // limited to the OWNER_ID held in the default consumer's environment.
        if (item.name.equals("LM_CODE")) {
          RecordSet rs;
          if ((rs = SysPersonnelSelectDialog.select(CommissionWarehouseFrame.this, null, false, true)) != null) {
            // Only the first record of the selection is used, even if the dialog returns several.
            s = rs.getRecord(0).getField("PRSNL_CODE").getString();
          }
        } else if (item.name.equals("OPR_CODE")) {
          RecordSet rs;
          if ((rs = SysOwnerPersonnelSelectDialog.select(CommissionWarehouseFrame.this, (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"), "US", null, false, true)) != null) {
            s = rs.getRecord(0).getField("PRSNL_CODE").getString();
          }
        }

        // When the dialog was cancelled, or the item matched neither name, s stays null: the
        // holder is not written and false is returned.
        if (s != null) {
          value.value = s;
          return true;
        } else {
          return false;
        }
      }
    });
  }

  /**
   * The 700 by 500 bounds set the position, but the pack call at the end resizes the frame to its
   * preferred size. The empty, hidden bottom panel leaves the form pane showing only its top part.
   * An exception from initComponents is printed and not rethrown, so the frame is still packed and
   * returned with whatever components were built.
   */
  public CommissionWarehouseFrame() {
    this.setBounds(0, 0, 700, 500);
    this.formPane.setBottomComponent(new JPanel());
    this.formPane.getBottomComponent().setVisible(false);
    this.formPane.setBorder(new EmptyBorder(0, 0, 0, 0));

    try {
      this.initComponents();
    } catch (Exception e) {
      e.printStackTrace();
    }

    this.pack();
  }

  /**
   * Defines the master dataset's columns, then builds the form: a header row with warehouse code,
   * number and name, a tabbed pane with basic, contact, warehouse-info and remarks tabs, and
   * footer labels for operator and update time. Layout numbers are GridBagConstraints constants:
   * anchor 17 is WEST, 10 CENTER, 16 SOUTHWEST, 18 NORTHWEST; fill 0 is NONE, 1 BOTH, 2
   * HORIZONTAL.
   */
  private void initComponents() throws Exception {
    // Local alias for the inherited master dataset, used by every binding below.
    StorageDataSet masterDataSet = this.masterDataSet;
    // The lookup datasets are created before any column so that the pick list descriptors below
    // can refer to them.
    this.codeDataSet = new StorageDataSet();
    this.warehPropDataSet = new StorageDataSet();
    this.statusDataSet = new StorageDataSet();
    this.licTypeDataSet = new StorageDataSet();
    Column warehIdColumn = new Column();
    warehIdColumn.setModel("WAREH.WAREH_ID");
    warehIdColumn.setVisible(0);
    Column warehCodeColumn = new Column();
    warehCodeColumn.setModel("WAREH.WAREH_CODE");
    // The warehouse code column gets both a custom editor, which the find button next to the field
    // uses to open the owner unit dialog, and a change listener that resolves the code on new
    // rows.
    warehCodeColumn.addColumnCustomEditListener(new MasterDataSetWarehCodeColumnCustomEditListener());
    warehCodeColumn.addColumnChangeListener(new MasterDataSetWarehCodeColumnChangeListener());
    warehCodeColumn.setVisible(0);
    Column ownerIdColumn = new Column();
    ownerIdColumn.setModel("SYS_UNIT_OWNER.OWNER_ID");
    ownerIdColumn.setVisible(0);
    Column warehNumColumn = new Column();
    // The number column's listener only trims the entered text, so a number of only spaces reaches
    // validateMaster as empty and is rejected there.
    warehNumColumn.addColumnChangeListener(new MasterDataSetWarehNumColumnChangeListener());
    warehNumColumn.setModel("WAREH.WAREH_NUM");
    Column warehNameColumn = new Column();
    warehNameColumn.setModel("WAREH.WAREH_NAME");
    Column warehPropColumn = new Column();
    warehPropColumn.setModel("WAREH.WAREH_PROP");
    warehPropColumn.setVisible(0);
    Column warehPropDescColumn = new Column();
    warehPropDescColumn.setModel("SYS_CODE_DESC.WAREH_PROP_DESC");
    // Pick list pattern used by every description column: the lookup dataset's CODE is copied into
    // the hidden code column named in the fourth argument, and DESCRIPTION is what the column
    // shows. For example, choosing a description in WAREH_PROP_DESC writes the matching CODE into
    // WAREH_PROP. The final true makes the value keep to the list.
    warehPropDescColumn.setPickList(new PickListDescriptor(this.warehPropDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"WAREH_PROP"}, "DESCRIPTION", true));
    warehPropDescColumn.setVisible(0);
    Column stkAdoptedColumn = new Column();
    stkAdoptedColumn.setModel("WAREH.STK_ADOPTED");
    stkAdoptedColumn.setVisible(0);
    Column stkAdoptedDescColumn = new Column();
    stkAdoptedDescColumn.setModel("SYS_CODE_DESC.STK_ADOPTED_DESC");
    // This and the following yes/no description columns share codeDataSet, so each of them offers
    // the same BOOLEAN code list.
    stkAdoptedDescColumn.setPickList(new PickListDescriptor(this.codeDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"STK_ADOPTED"}, "DESCRIPTION", true));
    stkAdoptedDescColumn.setVisible(0);
    Column uidAdoptedColumn = new Column();
    uidAdoptedColumn.setModel("WAREH.UID_ADOPTED");
    uidAdoptedColumn.setVisible(0);
    Column uidAdoptedDescColumn = new Column();
    uidAdoptedDescColumn.setModel("SYS_CODE_DESC.UID_ADOPTED_DESC");
    uidAdoptedDescColumn.setPickList(new PickListDescriptor(this.codeDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"UID_ADOPTED"}, "DESCRIPTION", true));
    uidAdoptedDescColumn.setVisible(0);
    Column negStkColumn = new Column();
    negStkColumn.setModel("WAREH.NEG_STK");
    negStkColumn.setVisible(0);
    Column negStkDescColumn = new Column();
    negStkDescColumn.setModel("SYS_CODE_DESC.NEG_STK_DESC");
    negStkDescColumn.setPickList(new PickListDescriptor(this.codeDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"NEG_STK"}, "DESCRIPTION", true));
    negStkDescColumn.setVisible(0);
    Column negAtkColumn = new Column();
    negAtkColumn.setModel("WAREH.NEG_ATK");
    negAtkColumn.setVisible(0);
    Column negAtkDescColumn = new Column();
    negAtkDescColumn.setModel("SYS_CODE_DESC.NEG_ATK_DESC");
    negAtkDescColumn.setPickList(new PickListDescriptor(this.codeDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"NEG_ATK"}, "DESCRIPTION", true));
    negAtkDescColumn.setVisible(0);
    Column astAdoptedColumn = new Column();
    astAdoptedColumn.setModel("WAREH.AST_ADOPTED");
    astAdoptedColumn.setVisible(0);
    Column astAdoptedDescColumn = new Column();
    astAdoptedDescColumn.setModel("SYS_CODE_DESC.AST_ADOPTED_DESC");
    astAdoptedDescColumn.setPickList(new PickListDescriptor(this.codeDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"AST_ADOPTED"}, "DESCRIPTION", true));
    astAdoptedDescColumn.setVisible(0);
    Column bstAdoptedColumn = new Column();
    bstAdoptedColumn.setModel("WAREH.BST_ADOPTED");
    bstAdoptedColumn.setVisible(0);
    Column bstAdoptedDescColumn = new Column();
    bstAdoptedDescColumn.setModel("SYS_CODE_DESC.BST_ADOPTED_DESC");
    bstAdoptedDescColumn.setPickList(new PickListDescriptor(this.codeDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"BST_ADOPTED"}, "DESCRIPTION", true));
    bstAdoptedDescColumn.setVisible(0);
    Column locAdoptedColumn = new Column();
    locAdoptedColumn.setModel("WAREH.LOC_ADOPTED");
    locAdoptedColumn.setVisible(0);
    Column locAdoptedDescColumn = new Column();
    locAdoptedDescColumn.setModel("SYS_CODE_DESC.LOC_ADOPTED_DESC");
    locAdoptedDescColumn.setPickList(new PickListDescriptor(this.codeDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"LOC_ADOPTED"}, "DESCRIPTION", true));
    locAdoptedDescColumn.setVisible(0);
    Column clnAreaAdoptedColumn = new Column();
    clnAreaAdoptedColumn.setModel("WAREH.CLN_AREA_ADOPTED");
    clnAreaAdoptedColumn.setVisible(0);
    Column clnAreaAdoptedDescColumn = new Column();
    clnAreaAdoptedDescColumn.setModel("SYS_CODE_DESC.CLN_AREA_ADOPTED_DESC");
    clnAreaAdoptedDescColumn.setPickList(new PickListDescriptor(this.codeDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"CLN_AREA_ADOPTED"}, "DESCRIPTION", true));
    Column negLocStkColumn = new Column();
    negLocStkColumn.setModel("WAREH.NEG_LOC_STK");
    negLocStkColumn.setVisible(0);
    Column negLocStkDescColumn = new Column();
    negLocStkDescColumn.setModel("SYS_CODE_DESC.NEG_LOC_STK_DESC");
    negLocStkDescColumn.setPickList(new PickListDescriptor(this.codeDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"NEG_LOC_STK"}, "DESCRIPTION", true));
    negLocStkDescColumn.setVisible(0);
    Column negLocAtkColumn = new Column();
    negLocAtkColumn.setModel("WAREH.NEG_LOC_ATK");
    negLocAtkColumn.setVisible(0);
    Column negLocAtkDescColumn = new Column();
    negLocAtkDescColumn.setModel("SYS_CODE_DESC.NEG_LOC_ATK_DESC");
    negLocAtkDescColumn.setPickList(new PickListDescriptor(this.codeDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"NEG_LOC_ATK"}, "DESCRIPTION", true));
    negLocAtkDescColumn.setVisible(0);
    Column clnRckReqdColumn = new Column();
    clnRckReqdColumn.setVisible(0);
    clnRckReqdColumn.setModel("WAREH.CLN_RCK_REQD");
    Column clnRckReqdDescColumn = new Column();
    clnRckReqdDescColumn.setPickList(new PickListDescriptor(this.codeDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"CLN_RCK_REQD"}, "DESCRIPTION", true));
    clnRckReqdDescColumn.setModel("SYS_CODE_DESC.CLN_RCK_REQD_DESC");
    Column acptUidReqdColumn = new Column();
    acptUidReqdColumn.setVisible(0);
    acptUidReqdColumn.setModel("WAREH.ACPT_UID_REQD");
    Column acptUidReqdDescColumn = new Column();
    acptUidReqdDescColumn.setPickList(new PickListDescriptor(this.codeDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"ACPT_UID_REQD"}, "DESCRIPTION", true));
    acptUidReqdDescColumn.setVisible(0);
    acptUidReqdDescColumn.setModel("SYS_CODE_DESC.ACPT_UID_REQD_DESC");
    Column paUidReqdColumn = new Column();
    paUidReqdColumn.setVisible(0);
    paUidReqdColumn.setModel("WAREH.PA_UID_REQD");
    Column paUidReqdDescColumn = new Column();
    paUidReqdDescColumn.setPickList(new PickListDescriptor(this.codeDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"PA_UID_REQD"}, "DESCRIPTION", true));
    paUidReqdDescColumn.setVisible(0);
    paUidReqdDescColumn.setModel("SYS_CODE_DESC.PA_UID_REQD_DESC");
    Column pickUidReqdColumn = new Column();
    pickUidReqdColumn.setVisible(0);
    pickUidReqdColumn.setModel("WAREH.PICK_UID_REQD");
    Column pickUidReqdDescColumn = new Column();
    pickUidReqdDescColumn.setPickList(new PickListDescriptor(this.codeDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"PICK_UID_REQD"}, "DESCRIPTION", true));
    pickUidReqdDescColumn.setVisible(0);
    pickUidReqdDescColumn.setModel("SYS_CODE_DESC.PICK_UID_REQD_DESC");
    Column rckUidReqdColumn = new Column();
    rckUidReqdColumn.setVisible(0);
    rckUidReqdColumn.setModel("WAREH.RCK_UID_REQD");
    Column rckUidReqdDescColumn = new Column();
    rckUidReqdDescColumn.setPickList(new PickListDescriptor(this.codeDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"RCK_UID_REQD"}, "DESCRIPTION", true));
    rckUidReqdDescColumn.setVisible(0);
    rckUidReqdDescColumn.setModel("SYS_CODE_DESC.RCK_UID_REQD_DESC");
    Column boxUidReqdColumn = new Column();
    boxUidReqdColumn.setVisible(0);
    boxUidReqdColumn.setModel("WAREH.BOX_UID_REQD");
    Column boxUidReqdDescColumn = new Column();
    boxUidReqdDescColumn.setPickList(new PickListDescriptor(this.codeDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"BOX_UID_REQD"}, "DESCRIPTION", true));
    boxUidReqdDescColumn.setVisible(0);
    boxUidReqdDescColumn.setModel("SYS_CODE_DESC.BOX_UID_REQD_DESC");
    Column fsclUnitIdColumn = new Column();
    fsclUnitIdColumn.setModel("WAREH.FSCL_UNIT_ID");
    fsclUnitIdColumn.setVisible(0);
    Column costGrpIdColumn = new Column();
    costGrpIdColumn.setModel("WAREH.COST_GRP_ID");
    costGrpIdColumn.setVisible(0);
    Column costGrpNameColumn = new Column();
    costGrpNameColumn.setModel("COST_GRP.COST_GRP_NAME");
    Column warehStatusColumn = new Column();
    warehStatusColumn.setModel("WAREH.WAREH_STATUS");
    warehStatusColumn.setVisible(0);
    Column warehStatusDescColumn = new Column();
    warehStatusDescColumn.setModel("SYS_CODE_DESC.WAREH_STATUS_DESC");
    warehStatusDescColumn.setVisible(0);
    // Warehouse status reads its choices from statusDataSet, the same UNIT_STATUS code list that
    // the unit status column uses further down.
    warehStatusDescColumn.setPickList(new PickListDescriptor(this.statusDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"WAREH_STATUS"}, "DESCRIPTION", true));
    Column licTypeColumn = new Column();
    licTypeColumn.setModel("SYS_UNIT.LIC_TYPE");
    licTypeColumn.setVisible(0);
    Column licTypeDescColumn = new Column();
    licTypeDescColumn.setModel("SYS_CODE_DESC.LIC_TYPE_DESC");
    // The licence type combo binds to this description column, so the user picks a description and
    // LIC_TYPE receives its code.
    licTypeDescColumn.setPickList(new PickListDescriptor(this.licTypeDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"LIC_TYPE"}, "DESCRIPTION", true));
    Column licNumColumn = new Column();
    licNumColumn.setModel("SYS_UNIT.LIC_NUM");
    licNumColumn.setVisible(0);
    Column telNumColumn = new Column();
    telNumColumn.setModel("SYS_UNIT.TEL_NUM");
    Column faxNumColumn = new Column();
    faxNumColumn.setModel("SYS_UNIT.FAX_NUM");
    Column emailAddrColumn = new Column();
    emailAddrColumn.setModel("SYS_UNIT.EMAIL_ADDR");
    Column websiteColumn = new Column();
    websiteColumn.setModel("SYS_UNIT.WEBSITE");
    Column postcodeColumn = new Column();
    postcodeColumn.setModel("SYS_UNIT.POSTCODE");
    Column addressColumn = new Column();
    addressColumn.setModel("SYS_UNIT.ADDRESS");
    Column lmIdColumn = new Column();
    lmIdColumn.setModel("SYS_UNIT.LM_ID");
    lmIdColumn.setVisible(0);
    Column lmCodeColumn = new Column();
    lmCodeColumn.setModel("LM.LM_CODE");
    // The linkman code column gets a custom editor that opens the personnel dialog and a change
    // listener that fills LM_ID and LM_NAME from the resolved person.
    lmCodeColumn.addColumnCustomEditListener(new MasterDataSetLmCodeColumnCustomEditListener());
    lmCodeColumn.addColumnChangeListener(new MasterDataSetLmCodeColumnChangeListener());
    Column lmNameColumn = new Column();
    lmNameColumn.setModel("LM.LM_NAME");
    Column ctrlUnitIdColumn = new Column();
    ctrlUnitIdColumn.setModel("SYS_UNIT.CTRL_UNIT_ID");
    ctrlUnitIdColumn.setVisible(0);
    Column ctrlUnitCodeColumn = new Column();
    ctrlUnitCodeColumn.setModel("CTRL_UNIT.CTRL_UNIT_CODE");
    // The control unit code is custom-editable at column level, but the form field bound to it is
    // made read-only below.
    ctrlUnitCodeColumn.setCustomEditable(true);
    ctrlUnitCodeColumn.setVisible(0);
    Column ctrlUnitNameColumn = new Column();
    ctrlUnitNameColumn.setModel("CTRL_UNIT.CTRL_UNIT_NAME");
    ctrlUnitNameColumn.setVisible(0);
    Column recruitableColumn = new Column();
    recruitableColumn.setModel("SYS_UNIT.RECRUITABLE");
    recruitableColumn.setVisible(0);
    Column recruitableDescColumn = new Column();
    recruitableDescColumn.setModel("SYS_CODE_DESC.RECRUITABLE_DESC");
    recruitableDescColumn.setVisible(0);
    recruitableDescColumn.setPickList(new PickListDescriptor(this.codeDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"RECRUITABLE"}, "DESCRIPTION", true));
    Column sharedColumn = new Column();
    sharedColumn.setModel("SYS_UNIT.SHARED");
    sharedColumn.setVisible(0);
    Column sharedDescColumn = new Column();
    sharedDescColumn.setModel("SYS_CODE_DESC.SHARED_DESC");
    sharedDescColumn.setVisible(0);
    sharedDescColumn.setPickList(new PickListDescriptor(this.codeDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"SHARED"}, "DESCRIPTION", true));
    Column inputCodeColumn = new Column();
    inputCodeColumn.setModel("SYS_UNIT.INPUT_CODE");
    Column seqNumColumn = new Column();
    seqNumColumn.setModel("SYS_UNIT.SEQ_NUM");
    Column unitTypeColumn = new Column();
    unitTypeColumn.setVisible(0);
    unitTypeColumn.setModel("SYS_UNIT_CLSF.UNIT_TYPE");
    Column unitStatusColumn = new Column();
    unitStatusColumn.setModel("SYS_UNIT.UNIT_STATUS");
    unitStatusColumn.setVisible(0);
    Column unitStatusDescColumn = new Column();
    unitStatusDescColumn.setModel("SYS_CODE_DESC.UNIT_STATUS_DESC");
    unitStatusDescColumn.setVisible(0);
    unitStatusDescColumn.setPickList(new PickListDescriptor(this.statusDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"UNIT_STATUS"}, "DESCRIPTION", true));
    Column remarksColumn = new Column();
    remarksColumn.setModel("SYS_UNIT.REMARKS");
    Column oprIdColumn = new Column();
    oprIdColumn.setModel("OPR.OPR_ID");
    oprIdColumn.setVisible(0);
    Column oprCodeColumn = new Column();
    oprCodeColumn.setModel("OPR.OPR_CODE");
    Column oprNameColumn = new Column();
    oprNameColumn.setModel("OPR.OPR_NAME");
    Column updTimeColumn = new Column();
    updTimeColumn.setModel("SYS_UNIT.UPD_TIME");
    // The array order becomes the dataset's column order. Components and code refer to each column
    // by the part of its model after the dot, for example WAREH.WAREH_CODE as WAREH_CODE.
    masterDataSet.setColumns(new Column[]{warehIdColumn, warehCodeColumn, ownerIdColumn, warehNumColumn, warehNameColumn, warehPropColumn, warehPropDescColumn, stkAdoptedColumn, stkAdoptedDescColumn, uidAdoptedColumn, uidAdoptedDescColumn, negStkColumn, negStkDescColumn, negAtkColumn, negAtkDescColumn, astAdoptedColumn, astAdoptedDescColumn, bstAdoptedColumn, bstAdoptedDescColumn, locAdoptedColumn, locAdoptedDescColumn, clnAreaAdoptedColumn, clnAreaAdoptedDescColumn, negLocStkColumn, negLocStkDescColumn, negLocAtkColumn, negLocAtkDescColumn, clnRckReqdColumn, clnRckReqdDescColumn, acptUidReqdColumn, acptUidReqdDescColumn, paUidReqdColumn, paUidReqdDescColumn, pickUidReqdColumn, pickUidReqdDescColumn, rckUidReqdColumn, rckUidReqdDescColumn, boxUidReqdColumn, boxUidReqdDescColumn, fsclUnitIdColumn, costGrpIdColumn, costGrpNameColumn, warehStatusColumn, warehStatusDescColumn, licTypeColumn, licTypeDescColumn, licNumColumn, telNumColumn, faxNumColumn, emailAddrColumn, websiteColumn, postcodeColumn, addressColumn, lmIdColumn, lmCodeColumn, lmNameColumn, ctrlUnitIdColumn, ctrlUnitCodeColumn, ctrlUnitNameColumn, sharedColumn, sharedDescColumn, recruitableColumn, recruitableDescColumn, inputCodeColumn, seqNumColumn, unitTypeColumn, unitStatusColumn, unitStatusDescColumn, remarksColumn, oprIdColumn, oprCodeColumn, oprNameColumn, updTimeColumn});
    // Gives each inserted row its default status and flag codes.
    masterDataSet.addEditListener(new MasterDataSetEditListener());
    this.setTitle(DataModel.getDefault().getCaption("CMS_WAREH"));
    // The list pane's preferred size is measured in table rows: with a row height of 20 it asks
    // for 200 wide by 300 high.
    this.listTablePane.setPreferredSize(new Dimension(this.listTable.getRowHeight() * 10, this.listTable.getRowHeight() * 15));
    // Resize weight 1 gives all extra space to the top component, and a zero divider hides the
    // split, because the bottom component is an empty hidden panel.
    this.formPane.setResizeWeight(1);
    this.formPane.setDividerSize(0);
    GridBagLayout masterLayout = new GridBagLayout();
    // GridBag minimum sizes: entries left at 0 let the row or column size to its content, and the
    // 5- and 7-pixel entries act as fixed gaps between the labelled cells.
    int[] masterRowHeights = new int[6];
    masterRowHeights[0] = 5;
    masterRowHeights[1] = 5;
    masterRowHeights[4] = 5;
    masterLayout.rowHeights = masterRowHeights;
    int[] masterColumnWidths = new int[11];
    masterColumnWidths[0] = 5;
    masterColumnWidths[3] = 5;
    masterColumnWidths[4] = 7;
    masterColumnWidths[5] = 7;
    masterColumnWidths[6] = 7;
    masterColumnWidths[7] = 7;
    masterColumnWidths[10] = 5;
    masterLayout.columnWidths = masterColumnWidths;
    this.masterPanel.setLayout(masterLayout);
    this.warehCodeLabel = new JLabel();
    this.warehCodeLabel.setForeground(SystemColor.activeCaption);
    // Header row 0 alternates labels in columns 1, 4 and 7 with fields in 2, 5 and 8, leaving the
    // gap columns empty. Labels anchor WEST and do not stretch, and fields fill horizontally with
    // weight 1.
    this.masterPanel.add(this.warehCodeLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    // Labels coloured with activeCaption mark the fields that the form treats as key or status
    // fields; the other labels keep the default colour.
    this.warehCodeLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_CODE"));
    this.warehCodePanel = new JPanel();
    this.warehCodePanel.setLayout(new BorderLayout());
    this.masterPanel.add(this.warehCodePanel, new GridBagConstraints(2, 0, 1, 1, 1, 0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    this.warehCodeField = new JdbTextField();
    this.warehCodePanel.add(this.warehCodeField);
    this.warehCodeField.setColumns(8);
    this.warehCodeField.setDataSet(masterDataSet);
    this.warehCodeField.setColumnName("WAREH_CODE");
    this.warehCodeButton = new JdbButton();
    this.warehCodeButton.setDataSet(masterDataSet);
    this.warehCodeButton.setColumnName("WAREH_CODE");
    this.warehCodeButton.setMargin(new Insets(0, 0, 0, 0));
    // getResource returns null if the image is not on the class path; ImageIcon then fails, and
    // the exception ends initComponents and is printed by the constructor.
    URL iconURL = this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png");
    this.warehCodeButton.setIcon(new ImageIcon(iconURL));
    // The field fills the centre of the BorderLayout panel and the find button sits at its right
    // edge.
    this.warehCodePanel.add(this.warehCodeButton, "East");
    this.warehNumLabel = new JLabel();
    this.warehNumLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NUM"));
    this.warehNumLabel.setForeground(SystemColor.activeCaption);
    this.masterPanel.add(this.warehNumLabel, new GridBagConstraints(4, 0, 1, 1, 0, 0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    this.warehNumField = new JdbTextField();
    this.warehNumField.setColumns(8);
    this.warehNumField.setDataSet(masterDataSet);
    this.warehNumField.setColumnName("WAREH_NUM");
    this.masterPanel.add(this.warehNumField, new GridBagConstraints(5, 0, 1, 1, 1, 0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    this.warehNameLabel = new JLabel();
    this.masterPanel.add(this.warehNameLabel, new GridBagConstraints(7, 0, 1, 1, 0, 0, 17, 2, new Insets(0, 0, 0, 0), 0, 0));
    this.warehNameLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NAME"));
    this.warehNameLabel.setForeground(SystemColor.activeCaption);
    this.warehNameField = new JdbTextField();
    this.warehNameField.setColumns(16);
    this.masterPanel.add(this.warehNameField, new GridBagConstraints(8, 0, 1, 1, 1, 0, 16, 2, new Insets(0, 0, 0, 0), 0, 0));
    this.warehNameField.setDataSet(masterDataSet);
    this.warehNameField.setColumnName("WAREH_NAME");
    this.tabbedPane = new JTabbedPane();
    // The tabbed pane spans columns 1 to 8 of row 3 and, with weight 1 in both directions and fill
    // BOTH, takes all space left over by the header.
    this.masterPanel.add(this.tabbedPane, new GridBagConstraints(1, 3, 8, 1, 1, 1, 17, 1, new Insets(0, 0, 0, 0), 0, 0));
    this.basicInfoPanel = new JPanel();
    GridBagLayout basicInfoPanelLayout = new GridBagLayout();
    int[] basicInfoPanelColumnWidths = new int[7];
    basicInfoPanelColumnWidths[0] = 5;
    basicInfoPanelColumnWidths[3] = 5;
    basicInfoPanelColumnWidths[6] = 5;
    basicInfoPanelLayout.columnWidths = basicInfoPanelColumnWidths;
    // Odd rows hold controls and even rows are 5-pixel gaps, so the five control rows are 1, 3, 5,
    // 7 and 9.
    int[] basicInfoPanelRowHeights = new int[11];
    basicInfoPanelRowHeights[0] = 5;
    basicInfoPanelRowHeights[2] = 5;
    basicInfoPanelRowHeights[4] = 5;
    basicInfoPanelRowHeights[6] = 5;
    basicInfoPanelRowHeights[8] = 5;
    basicInfoPanelRowHeights[10] = 5;
    basicInfoPanelLayout.rowHeights = basicInfoPanelRowHeights;
    this.basicInfoPanel.setLayout(basicInfoPanelLayout);
    this.tabbedPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null, this.basicInfoPanel, null);
    this.licTypeLabel = new JLabel();
    this.basicInfoPanel.add(this.licTypeLabel, new GridBagConstraints(1, 1, 1, 1, 0, 0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    this.licTypeLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.LIC_TYPE"));
    this.licTypeCombo = new JdbComboBox();
    // A prototype of five 'A' characters fixes the combo's preferred width, so it no longer
    // depends on the longest licence description.
    licTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 5));
    this.basicInfoPanel.add(this.licTypeCombo, new GridBagConstraints(2, 1, 1, 1, 0, 0, 17, 2, new Insets(0, 0, 0, 0), 0, 0));
    this.licTypeCombo.setDataSet(masterDataSet);
    this.licTypeCombo.setColumnName("LIC_TYPE_DESC");
    this.licNumLabel = new JLabel();
    this.basicInfoPanel.add(this.licNumLabel, new GridBagConstraints(4, 1, 1, 1, 0, 0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    this.licNumLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.LIC_NUM"));
    this.licNumField = new JdbTextField();
    this.basicInfoPanel.add(this.licNumField, new GridBagConstraints(5, 1, 1, 1, 0, 0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    this.licNumField.setDataSet(masterDataSet);
    this.licNumField.setColumnName("LIC_NUM");
    this.ctrlUnitCodeLabel = new JLabel();
    this.ctrlUnitCodeLabel.setText(DataModel.getDefault().getLabel("CTRL_UNIT.CTRL_UNIT_CODE"));
    this.basicInfoPanel.add(this.ctrlUnitCodeLabel, new GridBagConstraints(1, 3, 1, 1, 0, 0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    this.ctrlUnitCodeField = new JdbTextField();
    // Control unit code and name are shown but cannot be typed into.
    this.ctrlUnitCodeField.setEditable(false);
    this.ctrlUnitCodeField.setColumns(10);
    this.ctrlUnitCodeField.setDataSet(masterDataSet);
    this.ctrlUnitCodeField.setColumnName("CTRL_UNIT_CODE");
    this.basicInfoPanel.add(this.ctrlUnitCodeField, new GridBagConstraints(2, 3, 1, 1, 1, 0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    this.ctrlUnitNameLabel = new JLabel();
    this.ctrlUnitNameLabel.setText(DataModel.getDefault().getLabel("CTRL_UNIT.CTRL_UNIT_NAME"));
    this.basicInfoPanel.add(this.ctrlUnitNameLabel, new GridBagConstraints(4, 3, 1, 1, 0, 0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    this.ctrlUnitNameField = new JdbTextField();
    this.ctrlUnitNameField.setColumns(10);
    this.ctrlUnitNameField.setEditable(false);
    this.ctrlUnitNameField.setColumnName("CTRL_UNIT_NAME");
    this.ctrlUnitNameField.setDataSet(masterDataSet);
    this.basicInfoPanel.add(this.ctrlUnitNameField, new GridBagConstraints(5, 3, 1, 1, 1, 0, 16, 2, new Insets(0, 0, 0, 0), 0, 0));
    this.recruitableLabel = new JLabel();
    this.recruitableLabel.setForeground(SystemColor.activeCaption);
    this.recruitableLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.RECRUITABLE"));
    this.basicInfoPanel.add(this.recruitableLabel, new GridBagConstraints(1, 5, 1, 1, 0, 0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    this.recruitableCombo = new JdbComboBox();
    this.recruitableCombo.setColumnName("RECRUITABLE_DESC");
    this.recruitableCombo.setDataSet(masterDataSet);
    this.basicInfoPanel.add(this.recruitableCombo, new GridBagConstraints(2, 5, 1, 1, 0, 0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    this.sharedLabel = new JLabel();
    this.sharedLabel.setForeground(SystemColor.activeCaption);
    this.sharedLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.SHARED"));
    this.basicInfoPanel.add(this.sharedLabel, new GridBagConstraints(4, 5, 1, 1, 0, 0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    this.sharedCombo = new JdbComboBox();
    this.sharedCombo.setColumnName("SHARED_DESC");
    this.sharedCombo.setDataSet(masterDataSet);
    this.basicInfoPanel.add(this.sharedCombo, new GridBagConstraints(5, 5, 1, 1, 0, 0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    this.inputCodeLabel = new JLabel();
    this.basicInfoPanel.add(this.inputCodeLabel, new GridBagConstraints(1, 7, 1, 1, 0, 0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    this.inputCodeLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.INPUT_CODE"));
    this.inputCodeField = new JdbTextField();
    this.inputCodeField.setColumns(10);
    // Weights 0.3 and 0.7 split the row's extra width between the input code and sequence fields
    // in a 3 to 7 ratio.
    this.basicInfoPanel.add(this.inputCodeField, new GridBagConstraints(2, 7, 1, 1, 0.3, 0, 17, 2, new Insets(0, 0, 0, 0), 0, 0));
    this.inputCodeField.setDataSet(masterDataSet);
    this.inputCodeField.setColumnName("INPUT_CODE");
    this.seqNumLabel = new JLabel();
    this.basicInfoPanel.add(this.seqNumLabel, new GridBagConstraints(4, 7, 1, 1, 0, 0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    this.seqNumLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.SEQ_NUM"));
    this.seqNumField = new JdbTextField();
    this.basicInfoPanel.add(this.seqNumField, new GridBagConstraints(5, 7, 1, 1, 0.7, 0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    this.seqNumField.setDataSet(masterDataSet);
    this.seqNumField.setColumnName("SEQ_NUM");
    this.unitStatusLabel = new JLabel();
    this.unitStatusLabel.setForeground(SystemColor.activeCaption);
    this.unitStatusLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.UNIT_STATUS"));
    this.basicInfoPanel.add(this.unitStatusLabel, new GridBagConstraints(1, 9, 1, 1, 0, 0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    this.unitStatusCombo = new JdbComboBox();
    this.unitStatusCombo.setColumnName("UNIT_STATUS_DESC");
    this.unitStatusCombo.setDataSet(masterDataSet);
    this.basicInfoPanel.add(this.unitStatusCombo, new GridBagConstraints(2, 9, 1, 1, 0, 0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    this.basicFillerPanel = new JPanel();
    // A filler with weighty 1 takes all spare height, keeping the rows above packed against the
    // top of the tab.
    this.basicInfoPanel.add(this.basicFillerPanel, new GridBagConstraints(2, 10, 1, 1, 0, 1, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    this.contactInfoPanel = new JPanel();
    GridBagLayout contactInfoPanelLayout = new GridBagLayout();
    int[] colsContactInfoPanel = new int[7];
    colsContactInfoPanel[0] = 5;
    colsContactInfoPanel[3] = 5;
    colsContactInfoPanel[6] = 5;
    contactInfoPanelLayout.columnWidths = colsContactInfoPanel;
    // Same odd-row pattern as the basic tab: controls in rows 1, 3, 5 and 7, with 5-pixel gaps
    // between them.
    int[] rowsContactInfoPanel = new int[9];
    rowsContactInfoPanel[0] = 5;
    rowsContactInfoPanel[2] = 5;
    rowsContactInfoPanel[4] = 5;
    rowsContactInfoPanel[6] = 5;
    rowsContactInfoPanel[8] = 5;
    contactInfoPanelLayout.rowHeights = rowsContactInfoPanel;
    this.contactInfoPanel.setLayout(contactInfoPanelLayout);
    this.tabbedPane.addTab(DataModel.getDefault().getCaption("CONTACT_INFO"), null, this.contactInfoPanel, null);
    this.telNumLabel = new JLabel();
    this.contactInfoPanel.add(this.telNumLabel, new GridBagConstraints(1, 1, 1, 1, 0, 0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    this.telNumLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.TEL_NUM"));
    this.faxNumLabel = new JLabel();
    this.contactInfoPanel.add(this.faxNumLabel, new GridBagConstraints(4, 1, 1, 1, 0, 0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    this.faxNumLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.FAX_NUM"));
    this.emailAddrLabel = new JLabel();
    this.contactInfoPanel.add(this.emailAddrLabel, new GridBagConstraints(1, 3, 1, 1, 0, 0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    this.emailAddrLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.EMAIL_ADDR"));
    this.websiteLabel = new JLabel();
    this.contactInfoPanel.add(this.websiteLabel, new GridBagConstraints(4, 3, 1, 1, 0, 0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    this.websiteLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.WEBSITE"));
    this.postcodeLabel = new JLabel();
    this.contactInfoPanel.add(this.postcodeLabel, new GridBagConstraints(1, 5, 1, 1, 0, 0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    this.postcodeLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.POSTCODE"));
    this.postcodeField = new JdbTextField();
    this.contactInfoPanel.add(this.postcodeField, new GridBagConstraints(2, 5, 1, 1, 0, 0, 18, 2, new Insets(0, 0, 0, 0), 0, 0));
    this.postcodeField.setDataSet(masterDataSet);
    this.postcodeField.setColumnName("POSTCODE");
    this.addressLabel = new JLabel();
    this.contactInfoPanel.add(this.addressLabel, new GridBagConstraints(4, 5, 1, 1, 0, 0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    this.addressLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.ADDRESS"));
    this.addressField = new JdbTextField();
    this.contactInfoPanel.add(this.addressField, new GridBagConstraints(5, 5, 1, 1, 0, 0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    this.addressField.setDataSet(masterDataSet);
    this.addressField.setColumnName("ADDRESS");
    this.emailAddrField = new JdbTextField();
    this.contactInfoPanel.add(this.emailAddrField, new GridBagConstraints(2, 3, 1, 1, 0, 0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    this.emailAddrField.setDataSet(masterDataSet);
    this.emailAddrField.setColumnName("EMAIL_ADDR");
    this.websiteField = new JdbTextField();
    this.contactInfoPanel.add(this.websiteField, new GridBagConstraints(5, 3, 1, 1, 0, 0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    this.websiteField.setDataSet(masterDataSet);
    this.websiteField.setColumnName("WEBSITE");
    this.telNumField = new JdbTextField();
    this.telNumField.setColumns(10);
    // Telephone and fax fields split extra width 0.3 to 0.7, as the input code and sequence fields
    // do.
    this.contactInfoPanel.add(this.telNumField, new GridBagConstraints(2, 1, 1, 1, 0.3, 0, 17, 2, new Insets(0, 0, 0, 0), 0, 0));
    this.telNumField.setDataSet(masterDataSet);
    this.telNumField.setColumnName("TEL_NUM");
    this.faxNumField = new JdbTextField();
    this.contactInfoPanel.add(this.faxNumField, new GridBagConstraints(5, 1, 1, 1, 0.7, 0, 17, 2, new Insets(0, 0, 0, 0), 0, 0));
    this.faxNumField.setDataSet(masterDataSet);
    this.faxNumField.setColumnName("FAX_NUM");
    this.lmCodeLabel = new JLabel();
    this.lmCodeLabel.setText(DataModel.getDefault().getLabel("LM.LM_CODE"));
    this.contactInfoPanel.add(this.lmCodeLabel, new GridBagConstraints(1, 7, 1, 1, 0, 0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    this.lmCodePanel = new JPanel();
    this.lmCodePanel.setLayout(new BorderLayout());
    this.contactInfoPanel.add(this.lmCodePanel, new GridBagConstraints(2, 7, 1, 1, 0, 0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    this.lmCodeField = new JdbTextField();
    this.lmCodeField.setColumnName("LM_CODE");
    this.lmCodeField.setDataSet(masterDataSet);
    this.lmCodePanel.add(this.lmCodeField);
    this.lmCodeButton = new JdbButton();
    this.lmCodeButton.setMargin(new Insets(0, 0, 0, 0));
    // The same find icon as the warehouse code button; the button, bound to LM_CODE, uses the
    // linkman column's custom editor.
    iconURL = this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png");
    this.lmCodeButton.setIcon(new ImageIcon(iconURL));
    this.lmCodeButton.setColumnName("LM_CODE");
    this.lmCodeButton.setDataSet(masterDataSet);
    this.lmCodePanel.add(this.lmCodeButton, "East");
    this.lmNameLabel = new JLabel();
    this.contactInfoPanel.add(this.lmNameLabel, new GridBagConstraints(4, 7, 1, 1, 0, 0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    this.lmNameLabel.setText(DataModel.getDefault().getLabel("LM.LM_NAME"));
    this.lmNameField = new JdbTextField();
    // The linkman name is read-only because the linkman change listener fills it from the
    // personnel record.
    this.lmNameField.setEditable(false);
    this.contactInfoPanel.add(this.lmNameField, new GridBagConstraints(5, 7, 1, 1, 0, 0, 18, 2, new Insets(0, 0, 0, 0), 0, 0));
    this.lmNameField.setDataSet(masterDataSet);
    this.lmNameField.setColumnName("LM_NAME");
    this.contactFillerPanel = new JPanel();
    // Filler with weighty 1 in the last row keeps the contact fields at the top of the tab.
    this.contactInfoPanel.add(this.contactFillerPanel, new GridBagConstraints(4, 8, 1, 1, 0, 1, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    this.infoTabPanel = new JPanel();
    GridBagLayout infoTabPanelLayout = new GridBagLayout();
    int[] rowsInfoTabPanel = new int[3];
    rowsInfoTabPanel[0] = 5;
    rowsInfoTabPanel[2] = 5;
    infoTabPanelLayout.rowHeights = rowsInfoTabPanel;
    int[] colsInfoTabPanel = new int[7];
    colsInfoTabPanel[0] = 5;
    colsInfoTabPanel[3] = 5;
    colsInfoTabPanel[6] = 5;
    infoTabPanelLayout.columnWidths = colsInfoTabPanel;
    this.infoTabPanel.setLayout(infoTabPanelLayout);
    // The tab title is the INFO_OF caption used as a MessageFormat pattern, with the WAREH caption
    // substituted for its first placeholder.
    this.tabbedPane.addTab(MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"), DataModel.getDefault().getCaption("WAREH")), null, this.infoTabPanel, null);
    this.costGrpNameLabel = new JLabel();
    this.costGrpNameLabel.setText(DataModel.getDefault().getLabel("COST_GRP.COST_GRP_NAME"));
    this.infoTabPanel.add(this.costGrpNameLabel, new GridBagConstraints(1, 1, 1, 1, 0, 0, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
    this.costGrpNameField = new JdbTextField();
    // The cost group name is display-only on this form.
    this.costGrpNameField.setEditable(false);
    this.costGrpNameField.setDataSet(masterDataSet);
    this.costGrpNameField.setColumnName("COST_GRP_NAME");
    this.infoTabPanel.add(this.costGrpNameField, new GridBagConstraints(2, 1, 1, 1, 1, 0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    this.warehStatusLabel = new JLabel();
    this.warehStatusLabel.setForeground(SystemColor.activeCaption);
    this.warehStatusLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_STATUS"));
    this.infoTabPanel.add(this.warehStatusLabel, new GridBagConstraints(4, 1, 1, 1, 0, 0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    this.warehStatusCombo = new JdbComboBox();
    // An empty prototype lets the combo's width come from the layout; its fill HORIZONTAL with
    // weight 1 stretches it across the column.
    this.warehStatusCombo.setPrototypeDisplayValue("");
    this.warehStatusCombo.setDataSet(masterDataSet);
    this.warehStatusCombo.setColumnName("WAREH_STATUS_DESC");
    this.infoTabPanel.add(this.warehStatusCombo, new GridBagConstraints(5, 1, 1, 1, 1, 0, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
    this.infoFillerPanel = new JPanel();
    this.infoTabPanel.add(this.infoFillerPanel, new GridBagConstraints(1, 2, 6, 1, 0, 1, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    this.remarksScrollPane = new JScrollPane();
    // The remarks tab is the scroll pane itself, so the text area fills the whole tab and scrolls
    // when it overflows.
    this.tabbedPane.addTab(DataModel.getDefault().getCaption("SYS_UNIT.REMARKS"), null, this.remarksScrollPane, null);
    this.remarksArea = new JdbTextArea();
    this.remarksArea.setDataSet(masterDataSet);
    this.remarksArea.setColumnName("REMARKS");
    this.remarksScrollPane.setViewportView(this.remarksArea);
    this.footerInfoPanel = new JPanel();
    GridBagLayout footerInfoPanelLayout = new GridBagLayout();
    int[] colsFooterInfoPanel = new int[9];
    colsFooterInfoPanel[0] = 5;
    colsFooterInfoPanel[3] = 5;
    colsFooterInfoPanel[5] = 5;
    colsFooterInfoPanel[8] = 5;
    footerInfoPanelLayout.columnWidths = colsFooterInfoPanel;
    int[] rowsFooterInfoPanel = new int[3];
    rowsFooterInfoPanel[0] = 5;
    rowsFooterInfoPanel[2] = 5;
    footerInfoPanelLayout.rowHeights = rowsFooterInfoPanel;
    this.footerInfoPanel.setLayout(footerInfoPanelLayout);
    // Operator and update-time labels sit at the right end of the inherited footer panel.
    this.formFooterPanel.add(this.footerInfoPanel, "East");
    this.oprLabel = new JLabel();
    this.oprLabel.setText(DataModel.getDefault().getLabel("OPR"));
    this.footerInfoPanel.add(this.oprLabel, new GridBagConstraints(1, 1, 1, 1, 0, 0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    this.oprCodeLabel = new JdbLabel();
    this.oprCodeLabel.setDataSet(masterDataSet);
    this.oprCodeLabel.setColumnName("OPR_CODE");
    this.footerInfoPanel.add(this.oprCodeLabel, new GridBagConstraints(2, 1, 1, 1, 0, 0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    this.oprNameLabel = new JdbLabel();
    this.oprNameLabel.setDataSet(masterDataSet);
    this.oprNameLabel.setColumnName("OPR_NAME");
    this.footerInfoPanel.add(this.oprNameLabel, new GridBagConstraints(4, 1, 1, 1, 0, 0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    this.updTimeLabel = new JLabel();
    this.updTimeLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT.UPD_TIME"));
    this.footerInfoPanel.add(this.updTimeLabel, new GridBagConstraints(6, 1, 1, 1, 0, 0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    this.updTimeField = new JdbLabel();
    this.updTimeField.setDataSet(masterDataSet);
    this.updTimeField.setColumnName("UPD_TIME");
    this.footerInfoPanel.add(this.updTimeField, new GridBagConstraints(7, 1, 1, 1, 0, 0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
    this.statusPanel = new JPanel();
    // BEFORE_LINE_BEGINS places the status labels at the start of the footer, the left side in a
    // left-to-right layout.
    this.formFooterPanel.add(this.statusPanel, "Before");
    this.extendObjectLabel = new JLabel();
    // The two status labels read as a bracketed caption built from the EXTEND_OBJECT or NEW_OBJECT
    // pattern with the SYS_UNIT caption inserted; showRowStatus decides which of them is visible.
    this.extendObjectLabel.setText("[" + MessageFormat.format(DataModel.getDefault().getCaption("EXTEND_OBJECT"), DataModel.getDefault().getCaption("SYS_UNIT")) + "]");
    this.statusPanel.add(this.extendObjectLabel);
    this.newObjectLabel = new JLabel();
    this.newObjectLabel.setText("[" + MessageFormat.format(DataModel.getDefault().getCaption("NEW_OBJECT"), DataModel.getDefault().getCaption("SYS_UNIT")) + "]");
    this.statusPanel.add(this.newObjectLabel);
    this.mainToolBar.addSeparator();
  }

  /**
   * Sets the entity class and the key and unique column names that the base frame works with, and
   * returns the four code record sets. The array order is the order in which prepared reads them:
   * BOOLEAN, UNIT_STATUS, LIC_TYPE, WAREH_PROP.
   */
  protected Object prepareData() throws Exception {
    this.entityClass = CommissionWarehouse.class;
    this.keyColumns = new String[]{"WAREH_ID"};
    this.uniqueColumns = new String[]{"WAREH_NUM"};
    return new Object[]{SysCodeHelper.getRecordSet("BOOLEAN"), SysCodeHelper.getRecordSet("UNIT_STATUS"), SysCodeHelper.getRecordSet("LIC_TYPE"), SysCodeHelper.getRecordSet("WAREH_PROP")};
  }

  /**
   * Reads the array returned by prepareData by index, so the two methods must keep the same order;
   * each record set fills the lookup dataset that its pick lists read.
   */
  protected void prepared(Object data) {
    Object[] dataArray = (Object[])data;
    DataSetHelper.loadFromRecordSet(this.codeDataSet, (RecordSet)dataArray[0]);
    DataSetHelper.loadFromRecordSet(this.statusDataSet, (RecordSet)dataArray[1]);
    DataSetHelper.loadFromRecordSet(this.licTypeDataSet, (RecordSet)dataArray[2]);
    DataSetHelper.loadFromRecordSet(this.warehPropDataSet, (RecordSet)dataArray[3]);
  }

  /**
   * Sets each of the four permission flags from its own privilege code, checked against
   * Global.UNKNOWN_ID. The same reason holder is reused, so after the calls it holds only what the
   * last check wrote, and nothing here reads it.
   */
  protected void checkPrivileges() throws Exception {
    VariantHolder reason = new VariantHolder();
    this.canView = SysUserPaHelper.validate(null, "WAREHOUSE_VIEW", Global.UNKNOWN_ID, reason);
    this.canInsert = SysUserPaHelper.validate(null, "WAREHOUSE_ADD", Global.UNKNOWN_ID, reason);
    this.canModify = SysUserPaHelper.validate(null, "WAREHOUSE_MODIFY", Global.UNKNOWN_ID, reason);
    this.canDelete = SysUserPaHelper.validate(null, "WAREHOUSE_DELETE", Global.UNKNOWN_ID, reason);
  }

  /**
   * No detail datasets are linked; the frame edits only the master row.
   */
  protected void linkDetailDataSets() {
  }

  /**
   * Checks the number, then the code, then the name. The first empty one gets keyboard focus and
   * raises a ColumnRequiredException tied to that column and field, so only one missing value is
   * reported per save attempt.
   */
  protected void validateMaster(ReadWriteRow master, ReadRow detail) throws Exception {
    if (master.getString("WAREH_NUM").length() == 0) {
      this.warehNumField.requestFocusInWindow();
      throw new ColumnRequiredException(master.getColumn("WAREH_NUM"), this.warehNumField);
    }

    if (master.getString("WAREH_CODE").length() == 0) {
      this.warehCodeField.requestFocusInWindow();
      throw new ColumnRequiredException(master.getColumn("WAREH_CODE"), this.warehCodeField);
    }

    if (master.getString("WAREH_NAME").length() == 0) {
      this.warehNameField.requestFocusInWindow();
      throw new ColumnRequiredException(master.getColumn("WAREH_NAME"), this.warehNameField);
    }
  }

  /**
   * Fields may be edited only when the row has no control unit or its control unit is the
   * consumer's OWNER_ID. For example, CTRL_UNIT_ID 12 with OWNER_ID 7 disables every flagged
   * component. BigDecimal.equals also compares scale, so 7 and 7.00 count as different.
   */
  private void updateComponentsEnabled() {
    boolean enabled =
      this.masterDataSet.isNull("CTRL_UNIT_ID") ||
      this.masterDataSet.getBigDecimal("CTRL_UNIT_ID").equals(Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
    // masterComponents maps each bound component to a flag; only components flagged true are
    // switched, and the rest keep their current state.
    for (DataSetAware component : (Set<DataSetAware>) (Set) this.masterComponents.keySet()) {
      if (this.masterComponents.get(component)) {
        DataSetHelper.enableDataAwareComponent(component, enabled);
      }
    }

    // On a new row the warehouse code field and its button are always enabled, whatever the
    // control unit says, so a unit code can still be entered or picked.
    if (this.masterDataSet.isEditingNewRow()) {
      DataSetHelper.enableDataAwareComponent(this.warehCodeField, true);
      DataSetHelper.enableDataAwareComponent(this.warehCodeButton, true);
    }
  }

  /**
   * After the base status display, hides both status labels when there is no row to describe.
   */
  protected void showStatus() {
    super.showStatus();
    if (this.masterDataSet.isEmpty()) {
      this.extendObjectLabel.setVisible(false);
      this.newObjectLabel.setVisible(false);
    }
  }

  protected void showRowStatus() {
    // The && binds tighter than ||, so components are re-evaluated when the dataset has rows and
    // allows updates, or whenever status bit 4 is set.
    if (!this.masterDataSet.isEmpty() && this.masterDataSet.isEnableUpdate() || (this.masterDataSet.getStatus() & 4) != 0) {
      this.updateComponentsEnabled();
    }

    // With status bit 4 set, exactly one label shows: the extend label when WAREH_ID is set, for
    // example after a typed code resolved to an existing unit, and the new-object label when it is
    // null.
    if ((this.masterDataSet.getStatus() & 4) != 0) {
      this.extendObjectLabel.setVisible(!this.masterDataSet.isNull("WAREH_ID"));
      this.newObjectLabel.setVisible(!this.extendObjectLabel.isVisible());
    } else {
      this.extendObjectLabel.setVisible(false);
      this.newObjectLabel.setVisible(false);
    }
  }

  /**
   * Gives each inserted row starting codes for warehouse status, unit status, shared and
   * recruitable; the description columns then show the matching descriptions through their pick
   * lists.
   */
  private class MasterDataSetEditListener extends EditAdapter {
    public void inserted(DataSet dataSet) {
      dataSet.setString("WAREH_STATUS", "A");
      dataSet.setString("UNIT_STATUS", "A");
      dataSet.setString("SHARED", "T");
      dataSet.setString("RECRUITABLE", "T");
    }
  }

  /**
   * Resolves the linkman code to a personnel record and fills LM_ID and LM_NAME from it, or clears
   * both when the code is emptied.
   */
  private class MasterDataSetLmCodeColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant value) {
      // Skips all work while the warehouse code listener is copying unit fields.
      if (CommissionWarehouseFrame.this.updatingFields) {
        return;
      }

      // An empty code becomes null and clears the linkman's id and name, so no half-filled link is
      // left in the row.
      if (value.getString().length() == 0) {
        value.setNull(1);
        dataSet.setAssignedNull("LM_ID");
        dataSet.setAssignedNull("LM_NAME");
      } else {
        // A record picked in the custom editor is reused only if its code still equals the entered
        // value; otherwise, for example when the code was typed or changed after picking, the
        // person is looked up by code.
        if (CommissionWarehouseFrame.this.lmRecord == null ||
            !CommissionWarehouseFrame.this.lmRecord.getField("PRSNL_CODE").
            getString().equals(value.getString())) {
          VariantHolder rsh = new VariantHolder();
          rsh.value = new TransientRecordSet();
          VariantHolder reason = new VariantHolder();

          try {
            if (!SysPersonnelHelper.get(null, value.toString(), null, true,
                                        CommissionWarehouseFrame.this, rsh, reason)) {
              // A failed lookup turns the helper's reason text into an exception. The catch below
              // turns it into a DataAwareException bound to the linkman field, which rejects the
              // entered value.
              throw new Exception( (String) reason.value);
            }
            CommissionWarehouseFrame.this.lmRecord = ( (RecordSet) rsh.value).
                getRecord(0);
            // The entered text is replaced by the code the lookup returned.
            value.setString(CommissionWarehouseFrame.this.lmRecord.getField(
                "PRSNL_CODE").getString());
          } catch (Exception e) {
            throw new DataAwareException(1004, e.getMessage(),
                                         column, CommissionWarehouseFrame.this.lmCodeField);
          }
        }

        // LM_ID and LM_NAME come from the record's PRSNL_ID and FULL_NAME.
        dataSet.setBigDecimal("LM_ID", CommissionWarehouseFrame.this.lmRecord.getField(
            "PRSNL_ID").getNumber());
        dataSet.setString("LM_NAME",
                          CommissionWarehouseFrame.this.lmRecord.getField("FULL_NAME").
                          getString());
        // Cleared so that the next change to the column looks the person up again unless the
        // picker sets a new record.
        CommissionWarehouseFrame.this.lmRecord = null;
      }
    }
  }

  /**
   * Opens the personnel dialog for the linkman column and stores the first chosen record in
   * lmRecord, so the change listener can use it without a second lookup. It returns the chosen
   * PRSNL_CODE, or null when nothing was chosen.
   */
  private class MasterDataSetLmCodeColumnCustomEditListener
      implements ColumnCustomEditListener {
    public com.borland.dx.dataset.Variant customEdit(DataSet dataSet, Column column) {
      RecordSet rs;
      if ( (rs = SysPersonnelSelectDialog.select(CommissionWarehouseFrame.this,
                                                 null, false, true)) != null) {
        CommissionWarehouseFrame.this.lmRecord = rs.getRecord(0);
        com.borland.dx.dataset.Variant value = new com.borland.dx.dataset.Variant(16);
        value.setString(CommissionWarehouseFrame.this.lmRecord.getField("PRSNL_CODE").
                        getString());
        return value;
      } else {
        return null;
      }
    }
  }

  /**
   * Resolves a warehouse code typed on a new row to a system unit. On a match the unit's id and
   * name become WAREH_ID and WAREH_NAME and its other matching fields are copied into the row;
   * with no match the id and name are cleared.
   */
  private class MasterDataSetWarehCodeColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant value) {
      // Trimming happens before the early returns, so the stored code is trimmed in every case,
      // including during a field copy and on existing rows.
      value.setString(value.getString().trim());

      if (CommissionWarehouseFrame.this.updatingFields) {
        return;
      }

      // Codes on rows that are not new are kept without any lookup, so an existing warehouse is
      // never re-linked to another unit here.
      if (!dataSet.isEditingNewRow()) {
        return;
      }

      // An empty code becomes null and clears the warehouse id and name.
      if (value.getString().length() == 0) {
        value.setNull(1);
        dataSet.setAssignedNull("WAREH_ID");
        dataSet.setAssignedNull("WAREH_NAME");
      } else {
        VariantHolder rsh = new VariantHolder();
        rsh.value = new TransientRecordSet();
        VariantHolder reason = new VariantHolder();

        try {
          if (SysUnitHelper.get(null, value.toString(), null, true,
                                CommissionWarehouseFrame.this, rsh, reason)) {
            RecordSet rs = (RecordSet) rsh.value;
            Record sysUnitRecord = ((RecordSet) rsh.value).getRecord(0);
            // The entered text is replaced by the unit's UNIT_CODE as returned.
            value.setString(sysUnitRecord.getField("UNIT_CODE").
                            getString());
            // Set before any column is assigned, so the assignments below start no further lookups
            // in either code listener.
            CommissionWarehouseFrame.this.updatingFields = true;

            try {
              dataSet.setBigDecimal("WAREH_ID", rs.getRecord(0).getField("UNIT_ID").getNumber());
              dataSet.setString("WAREH_NAME",
                                rs.getRecord(0).getField("UNIT_NAME").getString());

              // Copies every other unit field whose name matches a dataset column, converted to
              // that column's type. A TEL_NUM field, for example, lands in TEL_NUM, while fields
              // with no matching column are skipped. UNIT_ID, UNIT_CODE and UNIT_NAME are left out
              // because they were already handled above.
              for (int i = 0; i < sysUnitRecord.fieldCount(); i++) {
                String fieldName = sysUnitRecord.getFormat().getFields().get(i).getName();

                if (!(fieldName.equals("UNIT_ID") ||
                      fieldName.equals("UNIT_CODE") ||
                      fieldName.equals("UNIT_NAME")) &&
                    dataSet.hasColumn(fieldName) != null) {
                  dataSet.setVariant(fieldName, DataSetHelper.getValueFromField(dataSet.getColumn(fieldName).
                      getDataType(), sysUnitRecord.getField(fieldName)));
                }
              }
            } finally {
              // Reset in finally so that a failed copy does not leave the listeners switched off.
              CommissionWarehouseFrame.this.updatingFields = false;
            }
          } else {
            // No unit with this code: the code is kept but the id and name are cleared, so
            // showRowStatus will show the new-object label.
            dataSet.setAssignedNull("WAREH_ID");
            dataSet.setAssignedNull("WAREH_NAME");
          }
        } catch (Exception e) {
          // Any exception from the lookup or the copy is reported against the warehouse code
          // field.
          throw new DataAwareException(1004, e.getMessage(),
                                       column, CommissionWarehouseFrame.this.warehCodeField);
        }
      }

      // Refreshes component enablement and the status labels after the row changed; the early
      // returns above skip this.
      CommissionWarehouseFrame.this.showRowStatus();
    }
  }

  /**
   * Opens the unit dialog limited to the consumer's OWNER_ID and returns the first chosen
   * UNIT_CODE, or null when nothing was chosen. No record is kept, so on a new row the change
   * listener looks the chosen code up again.
   */
  private class MasterDataSetWarehCodeColumnCustomEditListener implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet rs;
      if ((rs = SysOwnerUnitSelectDialog.select(CommissionWarehouseFrame.this, (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"), null, false, true)) != null) {
        Variant value = new Variant(16);
        value.setString(rs.getRecord(0).getField("UNIT_CODE").getString());
        return value;
      } else {
        return null;
      }
    }
  }

  /**
   * Trims the warehouse number so that surrounding spaces are never stored and an all-space number
   * counts as empty in validateMaster.
   */
  private class MasterDataSetWarehNumColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column column, Variant value) {
      value.setString(value.getString().trim());
    }
  }
}
