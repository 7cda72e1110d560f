/*
 * Lists customer orders waiting for warehouse allocation in one selected RCC. The user can
 * allocate them automatically in a background worker or hand a single order to an allocating
 * frame. prepareData fetches the lookup and RCC record sets, prepared loads them into local
 * datasets and fills the RCC combo, and loadWarehouses builds and caches the warehouse choices for
 * the selected RCC. Before each refresh, beforeRefresh rewrites the filter tree so the query
 * covers only that RCC and skips order numbers held in pendingDocNums, and listEntity runs the
 * query through a remote stub. The child allocating frames and the pending-number map are shared
 * with those frames, and closing this frame first asks each child to close.
 */
package com.jalratro.crosslink.logistics.admeasure.client;

import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.logistics.admeasure.intf.ScatteredOrderAdmeasure;
import com.jalratro.crosslink.retail.document.client.RetailCircleFrame;
import com.jalratro.crosslink.retail.document.client.RetailCircleHelper;
import com.jalratro.crosslink.retail.document.intf.RetailCircle;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.swing.JMultiValuePicker;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.document.intf.SysUnitHierarchy;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.Global;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.math.BigDecimal;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * Read-only list frame: checkPrivileges turns off insert, modify and delete, and the matching
 * toolbar buttons are hidden. Rows leave the list only through the two allocate actions, which
 * enable deletion briefly.
 */
public class ScatteredOrderAdmeasureFrame extends SingleDataSetFrame {
  private static java.util.ResourceBundle resourceBundle = java.util.ResourceBundle
      .getBundle(ScatteredOrderAdmeasureFrame.class.getPackage().getName() + ".Res");
  private javax.swing.JPanel footerFillerPanel;
  private com.borland.dbswing.JdbLabel ttlValLabel;
  private javax.swing.JLabel ttlValCaptionLabel;
  private com.borland.dbswing.JdbLabel ttlQtyLabel;
  private javax.swing.JLabel ttlQtyCaptionLabel;
  private javax.swing.JLabel scopeLabel;
  private javax.swing.JButton detailButton;
  private javax.swing.JButton autoAllocateButton;
  private javax.swing.JButton allocateButton;
  private javax.swing.JLabel rccLabel;
  private javax.swing.JComboBox rccCombo;
  private javax.swing.JButton rccFindButton;
  private javax.swing.JPanel rccPanel;
  private com.jalratro.swing.JMultiValuePicker warehPicker;
  private javax.swing.ButtonGroup scopeGroup;
  private javax.swing.JRadioButton defaultScopeRadio;
  private javax.swing.JRadioButton relatedScopeRadio;
  private javax.swing.JLabel fstFtrLabel;
  private javax.swing.JComboBox fstFtrCombo;
  private javax.swing.JCheckBox meetBySingleWarehCheck;
  private javax.swing.JCheckBox meetAllCheck;
  /**
   * booleanDataSet through exSysDataSet are lookup datasets filled in prepared; all but
   * booleanDataSet back a pick-list column declared in buildComponents, so descriptions stay blank
   * until prepared has run.
   */
  private com.borland.dx.dataset.StorageDataSet booleanDataSet;
  private com.borland.dx.dataset.StorageDataSet rccDataSet;
  private com.borland.dx.dataset.StorageDataSet progressDataSet;
  private com.borland.dx.dataset.StorageDataSet delivWayDataSet;
  private com.borland.dx.dataset.StorageDataSet docTypeDataSet;
  private com.borland.dx.dataset.StorageDataSet exSysDataSet;
  /**
   * RCC rows from prepareData, set in prepared. loadWarehouses reads a circle's ORD_ALLOC_FML and
   * UNIT_HIER_ID from here, so it must be set before any warehouse load.
   */
  private RecordSet rccRecordSet = null;
  /**
   * Filtered warehouse set per RCC id. loadWarehouses builds it on the first load of that RCC and
   * reuses it afterward, and each allocating frame receives it; it is not rebuilt for the rest of
   * this frame's life.
   */
  private HashMap<String, RecordSet> warehRecordSets = new HashMap<String, RecordSet>();
  /**
   * Per unit hierarchy id, the fiscal unit ids already found related to ownerId, so later
   * warehouses with the same fiscal unit skip the remote hierarchy check; only positive results
   * are stored.
   */
  private HashMap<String, ArrayList<BigDecimal>> unitsByHier = new HashMap<String, ArrayList<BigDecimal>>();
  private DetailAction detailAction = new DetailAction();
  private AllocateAction allocateAction = new AllocateAction();
  private AutoAllocateAction autoAllocateAction = new AutoAllocateAction();
  /**
   * Owner id from the consumer environment, read once when the frame is created; loadWarehouses
   * compares it with each warehouse's OWNER_ID and FSCL_UNIT_ID.
   */
  private java.math.BigDecimal ownerId = (java.math.BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
  /**
   * Set by checkPrivileges; while it is false, showStatus keeps every toolbar action of this frame
   * disabled.
   */
  private boolean hasPrivilege = false;
  /**
   * Allocating frames opened from this one, passed to them through bindParent; the closing
   * listener walks this list.
   */
  private ArrayList<JInternalFrame> childFrames = new ArrayList<JInternalFrame>();
  /**
   * Order numbers by document type that beforeRefresh leaves out of the query; the map itself is
   * shared with each allocating frame.
   */
  private HashMap<String, ArrayList<String>> pendingDocNums = new HashMap<String, ArrayList<String>>();
  /**
   * Number of days covered by the default date filter; -1 leaves the filter dates untouched until
   * prepared reads a positive system parameter.
   */
  private int defaultDaysInFilter = -1;

  public ScatteredOrderAdmeasureFrame() {
    setBounds(0, 0, 720, 540);
    try {
      buildComponents();
      // Seeds the CUO entry, so one list instance is passed to allocating frames and read by
      // beforeRefresh. If buildComponents throws, the error is printed and this line is skipped,
      // while the frame is still packed and given its closing listener.
      this.pendingDocNums.put("CUO", new ArrayList<String>());
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    pack();
    addInternalFrameListener(new ThisInternalFrameListener());
  }

  /**
   * Fills the filter's date range only when defaultDaysInFilter is positive, and only for the
   * columns the filter has. The to-date is set from the calendar before the calendar is moved
   * back, so the order of the two blocks matters. Example: with 7 days and today the 10th, the
   * to-date is the 10th and the from-date is the 10th minus 6, the 4th, giving seven calendar days
   * inclusive.
   */
  protected void initializeFilter(com.borland.dx.dataset.DataSet filter) {
    if (defaultDaysInFilter > 0) {
      java.util.Calendar cldr = java.util.Calendar.getInstance();
      String column = "DOC_DATE#TO_DATE";
      Column toDateCol = filter.hasColumn(column);
      if (toDateCol != null)
        filter.setDate(column, new Date(cldr.getTimeInMillis()));

      column = "DOC_DATE#FROM_DATE";
      Column fromDateCol = filter.hasColumn(column);
      if (fromDateCol != null) {
        cldr.add(Calendar.DATE, -(defaultDaysInFilter - 1));
        filter.setDate(column, new Date(cldr.getTimeInMillis()));
      }
    }
  }

  /**
   * Rebuilds filterTree around the selected RCC before the base refresh runs; returning false when
   * no RCC is selected stops the refresh. Any conditions already in the tree are first copied into
   * oTree, because the root is replaced next; they are grafted back under the new AND root at the
   * end.
   */
  @Override
  protected boolean beforeRefresh() {
    if (rccCombo.getSelectedItem() == null)
      return false;
    
    ConditionTree oTree = null;
    if (!filterTree.isEmpty()) {
      oTree = filterTree.derive(filterTree.getRoot());
    }
    
    filterTree.setRoot(new ConditionJointNode("AND"));
    String rccId = ((CodeValue)rccCombo.getSelectedItem()).code.toString();
    ConditionLeafNode rccNode = new ConditionLeafNode("RCC_ID",
        22, "=");
    rccNode.setString(rccId);
    filterTree.addChildLast(filterTree.getRoot(), rccNode);

    // Orders pending in allocating frames are excluded without hiding other document types,
    // because the OR keeps any row whose type is not CUO. Example: pending A1 and A2 give RCC_ID =
    // rcc AND (DOC_TYPE != CUO OR (DOC_NUM != A1 AND DOC_NUM != A2)) AND the earlier conditions.
    ArrayList<String> cuoList = pendingDocNums.get("CUO");
    if (cuoList != null && cuoList.size() > 0) {
      ConditionJointNode orNode = new ConditionJointNode("OR");
      filterTree.addChildLast(filterTree.getRoot(), orNode);
      ConditionLeafNode docTypeNode = new ConditionLeafNode("DOC_TYPE",
          22, "!=");
      docTypeNode.setString("CUO");
      filterTree.addChildLast(orNode, docTypeNode);
      String[] docArray = cuoList.toArray(new String[] {});
      // With a single pending number, the inequality goes straight under the OR and no AND node is
      // created.
      if (docArray.length > 1) {
        ConditionJointNode notInNode = new ConditionJointNode("AND");
        filterTree.addChildLast(orNode, notInNode);
        for (String doc : docArray) {
          ConditionLeafNode docNode = new ConditionLeafNode("DOC_NUM",
              22, "!=");
          docNode.setString(doc);
          filterTree.addChildLast(notInNode, docNode);
        }
      } else {
        ConditionLeafNode docNode = new ConditionLeafNode("DOC_NUM",
            22, "!=");
        docNode.setString(docArray[0]);
        filterTree.addChildLast(orNode, docNode);
      }
    }

    if (oTree != null) {
      filterTree.addChildLast(filterTree.getRoot(), oTree, oTree.getRoot());
    }
    
    filterTree.shear();

    return super.beforeRefresh();
  }

  /**
   * Only viewing depends on the SCATTERED_ORDER_ADMEASURE privilege; insert, modify and delete are
   * off regardless. The privilege result is also kept in hasPrivilege for showStatus.
   */
  protected void checkPrivileges() throws Exception {
    VariantHolder message_holder = new VariantHolder();
    hasPrivilege = SysUserPaHelper.validate(null, "SCATTERED_ORDER_ADMEASURE",
        Global.UNKNOWN_ID, message_holder);
    canView = hasPrivilege;
    canInsert = false;
    canModify = false;
    canDelete = false;
  }

  /**
   * Declares the list columns, then lays out the option panel, toolbar and footer. Several hidden
   * id columns are followed by columns bound to the matching code, number, name or description
   * fields. Description columns use pick lists that map a code in this row to a text in the lookup
   * datasets that prepared fills.
   */
  private void buildComponents() throws Exception {
    booleanDataSet = new StorageDataSet();
    rccDataSet = new StorageDataSet();
    progressDataSet = new StorageDataSet();
    delivWayDataSet = new StorageDataSet();
    docTypeDataSet = new StorageDataSet();
    exSysDataSet = new StorageDataSet();

    Column CUO_DOC_TYPE = new com.borland.dx.dataset.Column();
    CUO_DOC_TYPE.setVisible(0);
    CUO_DOC_TYPE.setModel("DOC.DOC_TYPE");

    Column CUO_DOC_TYPE$DESC = new com.borland.dx.dataset.Column();
    // The pick list matches CODE in docTypeDataSet to this row's DOC_TYPE and shows its
    // DESCRIPTION; the RCC, external system, delivery way and progress columns below follow the
    // same pattern.
    CUO_DOC_TYPE$DESC.setPickList(new PickListDescriptor(docTypeDataSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "DOC_TYPE" }, "DESCRIPTION", true));
    CUO_DOC_TYPE$DESC.setModel("SYS_CODE_DESC.DOC_TYPE_DESC");

    Column CUO_DOC_NUM = new com.borland.dx.dataset.Column();
    CUO_DOC_NUM.setModel("DOC.DOC_NUM");
    Column CUO_DOC_DATE = new com.borland.dx.dataset.Column();
    CUO_DOC_DATE.setModel("CUO.DOC_DATE");

    Column CUO_DOC_UNIT_ID = new com.borland.dx.dataset.Column();
    CUO_DOC_UNIT_ID.setModel("DOC.DOC_UNIT_ID");
    CUO_DOC_UNIT_ID.setVisible(0);

    Column CUO_DOC_UNIT_ID$DOC_UNIT_CODE = new com.borland.dx.dataset.Column();
    CUO_DOC_UNIT_ID$DOC_UNIT_CODE.setModel("SYS_UNIT.UNIT_CODE");
    CUO_DOC_UNIT_ID$DOC_UNIT_CODE.setVisible(0);
    Column CUO_DOC_UNIT_ID$DOC_UNIT_NAME = new com.borland.dx.dataset.Column();
    CUO_DOC_UNIT_ID$DOC_UNIT_NAME.setModel("SYS_UNIT.UNIT_NAME");
    CUO_DOC_UNIT_ID$DOC_UNIT_NAME.setVisible(0);

    Column ORDER_SHOP_ID = new com.borland.dx.dataset.Column();
    ORDER_SHOP_ID.setModel("CUO.SHOP_ID");
    ORDER_SHOP_ID.setVisible(0);
    Column ORDER_SHOP_ID$ORDER_SHOP_NUM = new com.borland.dx.dataset.Column();
    ORDER_SHOP_ID$ORDER_SHOP_NUM.setModel("SHOP.SHOP_NUM");
    Column ORDER_SHOP_ID$ORDER_SHOP_NAME = new com.borland.dx.dataset.Column();
    ORDER_SHOP_ID$ORDER_SHOP_NAME.setModel("SHOP.SHOP_NAME");

    Column CUO_RCC_ID = new com.borland.dx.dataset.Column();
    CUO_RCC_ID.setModel("CUO.RCC_ID");
    CUO_RCC_ID.setVisible(0);
    Column CUO_RCC_ID$RCC_NAME = new com.borland.dx.dataset.Column();
    CUO_RCC_ID$RCC_NAME.setPickList(new PickListDescriptor(rccDataSet,
        new String[] { "RCC_ID" }, new String[] { "RCC_NAME" },
        new String[] { "RCC_ID" }, "RCC_NAME", true));
    CUO_RCC_ID$RCC_NAME.setModel("RCC.RCC_NAME");

    Column CUO_EX_SYS_ID = new com.borland.dx.dataset.Column();
    CUO_EX_SYS_ID.setModel("CUO.EX_SYS_ID");
    CUO_EX_SYS_ID.setVisible(0);
    Column CUO_EX_SYS_ID$DESCRIPTION = new com.borland.dx.dataset.Column();
    CUO_EX_SYS_ID$DESCRIPTION
        .setPickList(new PickListDescriptor(exSysDataSet,
            new String[] { "CODE" }, new String[] { "DESCRIPTION" },
            new String[] { "EX_SYS_ID" }, "DESCRIPTION", true));
    CUO_EX_SYS_ID$DESCRIPTION
        .setModel("SYS_CODE_DESC.EX_SYS_DESC");

    Column CUO_EX_CUO_NUM = new com.borland.dx.dataset.Column();
    CUO_EX_CUO_NUM.setModel("CUO.EX_CUO_NUM");
    CUO_EX_CUO_NUM.setWidth(25);
    Column CUO_SRC_DOC_NUM = new com.borland.dx.dataset.Column();
    CUO_SRC_DOC_NUM.setModel("CUO.SRC_DOC_NUM");

    Column CUO_CUST_ID = new com.borland.dx.dataset.Column();
    CUO_CUST_ID.setModel("CUO.CUST_ID");
    CUO_CUST_ID.setVisible(0);
    Column CUO_CUST_ID$CUST_CODE = new com.borland.dx.dataset.Column();
    CUO_CUST_ID$CUST_CODE.setModel("CUST.CUST_CODE");
    Column CUO_CUST_ID$CUST_NUM = new com.borland.dx.dataset.Column();
    CUO_CUST_ID$CUST_NUM.setModel("CUST.CUST_NUM");
    Column CUO_CUST_NAME = new com.borland.dx.dataset.Column();
    CUO_CUST_NAME.setModel("CUO.CUST_NAME");
    Column CUO_CUST_MBL_NUM = new com.borland.dx.dataset.Column();
    CUO_CUST_MBL_NUM.setModel("CUO.CUST_MBL_NUM");
    Column CUO_CUST_OWNER_ID = new com.borland.dx.dataset.Column();
    CUO_CUST_OWNER_ID.setModel("CUO.CUST_OWNER_ID");
    CUO_CUST_OWNER_ID.setVisible(0);

    Column CUO_DELIV_WAY = new com.borland.dx.dataset.Column();
    CUO_DELIV_WAY.setModel("CUO.DELIV_WAY");
    CUO_DELIV_WAY.setVisible(0);

    Column CUO_DELIV_WAY$DELIV_WAY_DESC = new com.borland.dx.dataset.Column();
    CUO_DELIV_WAY$DELIV_WAY_DESC.setModel("SYS_CODE_DESC.DELIV_WAY_DESC");
    CUO_DELIV_WAY$DELIV_WAY_DESC.setPickList(new PickListDescriptor(
        delivWayDataSet, new String[] { "CODE" },
        new String[] { "DESCRIPTION" }, new String[] { "DELIV_WAY" },
        "DESCRIPTION", true));

    Column CUO_FCH_UNIT_ID = new com.borland.dx.dataset.Column();
    CUO_FCH_UNIT_ID.setVisible(0);
    CUO_FCH_UNIT_ID.setModel("CUO.FCH_UNIT_ID");
    Column CUO_FCH_UNIT_ID$FCH_UNIT_CODE = new com.borland.dx.dataset.Column();
    CUO_FCH_UNIT_ID$FCH_UNIT_CODE.setModel("FCH_UNIT.FCH_UNIT_CODE");
    Column CUO_FCH_UNIT_ID$FCH_UNIT_NAME = new com.borland.dx.dataset.Column();
    CUO_FCH_UNIT_ID$FCH_UNIT_NAME.setModel("FCH_UNIT.FCH_UNIT_NAME");

    Column CUO_FCH_SHOP_ID = new com.borland.dx.dataset.Column();
    CUO_FCH_SHOP_ID.setVisible(0);
    CUO_FCH_SHOP_ID.setModel("CUO.FCH_SHOP_ID");
    Column CUO_FCH_SHOP_ID$FCH_SHOP_NUM = new com.borland.dx.dataset.Column();
    CUO_FCH_SHOP_ID$FCH_SHOP_NUM.setModel("FCH_SHOP.FCH_SHOP_NUM");
    Column CUO_FCH_SHOP_ID$FCH_SHOP_NAME = new com.borland.dx.dataset.Column();
    CUO_FCH_SHOP_ID$FCH_SHOP_NAME.setModel("FCH_SHOP.FCH_SHOP_NAME");

    Column CUO_TTL_QTY = new com.borland.dx.dataset.Column();
    CUO_TTL_QTY.setModel("CUO.TTL_QTY");
    Column CUO_TTL_VAL = new com.borland.dx.dataset.Column();
    CUO_TTL_VAL.setModel("CUO.TTL_VAL");
    Column CUO_TTL_DELIV_QTY = new com.borland.dx.dataset.Column();
    CUO_TTL_DELIV_QTY.setModel("CUO.TTL_DELIV_QTY");
    Column CUO_TTL_DELIV_VAL = new com.borland.dx.dataset.Column();
    CUO_TTL_DELIV_VAL.setModel("CUO.TTL_DELIV_VAL");
    Column CUO_TTL_RPL_QTY = new com.borland.dx.dataset.Column();
    CUO_TTL_RPL_QTY.setModel("CUO.TTL_RPL_QTY");
    Column CUO_TTL_RPL_VAL = new com.borland.dx.dataset.Column();
    CUO_TTL_RPL_VAL.setModel("CUO.TTL_RPL_VAL");

    Column CUO_OPR_ID = new com.borland.dx.dataset.Column();
    CUO_OPR_ID.setModel("CUO.OPR_ID");
    CUO_OPR_ID.setVisible(0);
    Column CUO_OPR_ID$OPR_NUM = new com.borland.dx.dataset.Column();
    CUO_OPR_ID$OPR_NUM.setModel("OPR.OPR_NUM");
    Column CUO_OPR_ID$OPR_NAME = new com.borland.dx.dataset.Column();
    CUO_OPR_ID$OPR_NAME.setModel("OPR.OPR_NAME");
    Column CUO_OP_TIME = new com.borland.dx.dataset.Column();
    CUO_OP_TIME.setModel("CUO.OP_TIME");

    Column CUO_PROGRESS = new com.borland.dx.dataset.Column();
    CUO_PROGRESS.setModel("CUO.PROGRESS");
    CUO_PROGRESS.setVisible(0);
    Column CUO_PROGRESS$DESCRIPTION = new com.borland.dx.dataset.Column();
    CUO_PROGRESS$DESCRIPTION.setModel("SYS_CODE_DESC.PROGRESS_DESC");
    CUO_PROGRESS$DESCRIPTION.setPickList(new PickListDescriptor(
        progressDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "PROGRESS" }, "DESCRIPTION", true));

    Column CUO_BYR_MSG = new com.borland.dx.dataset.Column();
    CUO_BYR_MSG.setModel("CUO.BYR_MSG");
    Column CUO_REMARKS = new com.borland.dx.dataset.Column();
    CUO_REMARKS.setModel("CUO.REMARKS");

    // Two aggregate columns sum TTL_QTY and TTL_VAL with no grouping columns. The footer labels
    // bind to their names, TTL_QTY_SUM and TTL_VAL_SUM, so renaming them here breaks the totals
    // display.
    Column CUO_TTL_QTY$SUM = new com.borland.dx.dataset.Column();
    CUO_TTL_QTY$SUM.setModel("CUO.TTL_QTY");
    CUO_TTL_QTY$SUM.setColumnName("TTL_QTY_SUM");
    CUO_TTL_QTY$SUM.setAgg(new AggDescriptor(null, "TTL_QTY",
        new SumAggOperator()));
    CUO_TTL_QTY$SUM.setCalcType(2);

    Column CUO_TTL_VAL$SUM = new com.borland.dx.dataset.Column();
    CUO_TTL_VAL$SUM.setModel("CUO.TTL_VAL");
    CUO_TTL_VAL$SUM.setColumnName("TTL_VAL_SUM");
    CUO_TTL_VAL$SUM.setAgg(new AggDescriptor(null, "TTL_VAL",
        new SumAggOperator()));
    CUO_TTL_VAL$SUM.setCalcType(2);

    // The order of this array is the table's column order. The aggregate columns must be in it for
    // the footer labels, which bind by column name, to find them.
    dataSet.setColumns(
        new com.borland.dx.dataset.Column[] { CUO_DOC_TYPE, CUO_DOC_TYPE$DESC,
            CUO_DOC_NUM, CUO_DOC_DATE, CUO_DOC_UNIT_ID,
            CUO_DOC_UNIT_ID$DOC_UNIT_CODE, CUO_DOC_UNIT_ID$DOC_UNIT_NAME,
            ORDER_SHOP_ID, ORDER_SHOP_ID$ORDER_SHOP_NUM,
            ORDER_SHOP_ID$ORDER_SHOP_NAME, CUO_RCC_ID, CUO_RCC_ID$RCC_NAME,
            CUO_EX_SYS_ID, CUO_EX_SYS_ID$DESCRIPTION, CUO_EX_CUO_NUM,
            CUO_SRC_DOC_NUM, CUO_CUST_ID, CUO_CUST_ID$CUST_CODE,
            CUO_CUST_ID$CUST_NUM, CUO_CUST_NAME, CUO_CUST_MBL_NUM,
            CUO_CUST_OWNER_ID,
            
            CUO_OPR_ID, CUO_OPR_ID$OPR_NUM, CUO_OPR_ID$OPR_NAME, CUO_OP_TIME,

            CUO_DELIV_WAY, CUO_DELIV_WAY$DELIV_WAY_DESC, CUO_FCH_UNIT_ID,
CUO_FCH_UNIT_ID$FCH_UNIT_CODE, CUO_FCH_UNIT_ID$FCH_UNIT_NAME,
CUO_FCH_SHOP_ID, CUO_FCH_SHOP_ID$FCH_SHOP_NUM,
CUO_FCH_SHOP_ID$FCH_SHOP_NAME,

CUO_TTL_QTY, CUO_TTL_VAL, CUO_TTL_DELIV_QTY, CUO_TTL_DELIV_VAL,
CUO_TTL_RPL_QTY, CUO_TTL_RPL_VAL,

CUO_PROGRESS, CUO_PROGRESS$DESCRIPTION,

CUO_BYR_MSG, CUO_REMARKS,

CUO_TTL_QTY$SUM, CUO_TTL_VAL$SUM });

    setTitle(resourceBundle.getString("SCATTERED_ORDER_ADMEASURE"));
    GridBagLayout gridBagLayout = new GridBagLayout();
    // Footer grid: 5-pixel spacer rows and columns surround the quantity caption and value in
    // columns 1 and 2, the value caption and value in columns 4 and 5, and a filler in column 6.
    gridBagLayout.rowHeights = new int[] { 5, 0, 5 };
    gridBagLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
    footerExtendedPanel.setLayout(gridBagLayout);
    // Sizes the list to about 35 by 16 row heights, so it scales with the table's row height.
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 35, listTable
        .getRowHeight() * 16));
    listTable.setEditable(false);

    // Double-clicking a row opens the clicked order; see DocNumMouseListerner.
    listTable.addMouseListener(new DocNumMouseListerner());

    titlePanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("OPTION"),
        TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    GridBagLayout gridBagLayout2 = new GridBagLayout();
    titlePanel.setLayout(gridBagLayout2);

    scopeLabel = new JLabel();
    scopeLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("SCOPE_OF"),
        DataModel.getDefault().getCaption("WAREH")));
    titlePanel.add(scopeLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));

    scopeGroup = new ButtonGroup();
    defaultScopeRadio = new JRadioButton();
    // The default scope is preselected, so the warehouse picker starts disabled;
    // RelatedWarehCheckItemListener enables it only while the related-scope radio is chosen.
    defaultScopeRadio.setSelected(true);
    defaultScopeRadio.setText(DataModel.getDefault().getCaption("DEFAULT"));
    scopeGroup.add(defaultScopeRadio);
    titlePanel.add(defaultScopeRadio, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));

    relatedScopeRadio = new JRadioButton();
    scopeGroup.add(relatedScopeRadio);
    relatedScopeRadio.setText(MessageFormat.format(
        DataModel.getDefault().getCaption("RELATED_OBJECT"),
        DataModel.getDefault().getCaption("WAREH")));
    relatedScopeRadio.addItemListener(new RelatedWarehCheckItemListener());
    titlePanel.add(relatedScopeRadio, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));

    warehPicker = new JMultiValuePicker();
    warehPicker.setEnabled(false);
    titlePanel.add(warehPicker, new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));

    fstFtrLabel = new JLabel();
    fstFtrLabel.setText(resourceBundle.getString("FST_FTR"));
    titlePanel.add(fstFtrLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));

    fstFtrCombo = new JComboBox();
    // The prototype value sizes the combo from an eight-letter string instead of from its widest
    // item.
    fstFtrCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
    titlePanel.add(fstFtrCombo, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));

    meetBySingleWarehCheck = new JCheckBox();
    meetBySingleWarehCheck.setText(resourceBundle.getString("MEET_BY_SINGLE_WAREH"));
    titlePanel.add(meetBySingleWarehCheck, new GridBagConstraints(6, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));

    meetAllCheck = new JCheckBox();
    meetAllCheck.setText(resourceBundle.getString("MEET_ALL_REQUIRED"));
    titlePanel.add(meetAllCheck, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));

    // Row editing is not offered, so the edit buttons and the toolbar component that follows the
    // cancel button are hidden.
    this.newButton.setVisible(false);
    this.saveButton.setVisible(false);
    this.deleteButton.setVisible(false);
    this.cancelButton.setVisible(false);
    this.mainToolBar.getComponent(this.mainToolBar.getComponentIndex(this.cancelButton) + 1)
        .setVisible(false);

    // The buttons take their icon, tooltip and enabled state from their actions; the text is
    // cleared so only the icon shows.
    detailButton = new JButton();
    detailButton.setAction(detailAction);
    detailButton.setText("");
    mainToolBar.add(detailButton);

    mainToolBar.addSeparator();

    autoAllocateButton = new JButton();
    autoAllocateButton.setAction(autoAllocateAction);
    autoAllocateButton.setText("");
    mainToolBar.add(autoAllocateButton);

    allocateButton = new JButton();
    allocateButton.setAction(allocateAction);
    allocateButton.setText("");
    mainToolBar.add(allocateButton);

    mainToolBar.addSeparator();

    rccLabel = new JLabel();
    rccLabel.setText(DataModel.getDefault().getLabel("RCC"));
    mainToolBar.add(rccLabel);

    rccPanel = new JPanel();
    rccPanel.setLayout(new BorderLayout());
    mainToolBar.add(rccPanel);

    // The RCC combo drives the frame: its listener empties the list and reloads warehouses, and
    // beforeRefresh and listEntity do nothing without a selection.
    rccCombo = new JComboBox();
    rccLabel.setLabelFor(rccCombo);
    rccCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
    rccCombo.addItemListener(new RccIdComboItemListner());
    rccPanel.add(rccCombo);

    // Opens a retail-circle chooser as an alternative to picking from the combo.
    rccFindButton = new JButton();
    rccFindButton.setIcon(new ImageIcon(ScatteredOrderAdmeasureFrame.class.getClassLoader()
        .getResource("com/jalratro/workbench/resources/buttons/find.png")));
    rccFindButton.setMargin(new Insets(0, 0, 0, 0));
    rccFindButton.addActionListener(new RccIdComboCustomEditListener());
    rccPanel.add(rccFindButton, BorderLayout.EAST);

    ttlQtyCaptionLabel = new JLabel();
    ttlQtyCaptionLabel.setText(DataModel.getDefault().getLabel("WAREH_DELIV_TASK.TTL_QTY"));
    footerExtendedPanel.add(ttlQtyCaptionLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    // Bound to the aggregate column, so the label follows the dataset total; "0" shows until the
    // dataset supplies a value.
    ttlQtyLabel = new com.borland.dbswing.JdbLabel();
    ttlQtyLabel.setDataSet(dataSet);
    ttlQtyLabel.setColumnName("TTL_QTY_SUM");
    ttlQtyLabel.setText("0");
    footerExtendedPanel.add(ttlQtyLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    ttlValCaptionLabel = new JLabel();
    ttlValCaptionLabel.setText(DataModel.getDefault().getLabel("WAREH_DELIV_TASK.TTL_VAL"));
    footerExtendedPanel.add(ttlValCaptionLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    ttlValLabel = new com.borland.dbswing.JdbLabel();
    ttlValLabel.setDataSet(dataSet);
    ttlValLabel.setColumnName("TTL_VAL_SUM");
    ttlValLabel.setText("0");
    footerExtendedPanel.add(ttlValLabel, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    // The filler takes the spare horizontal space, keeping the totals on the left.
    footerFillerPanel = new JPanel();
    footerExtendedPanel.add(footerFillerPanel, new GridBagConstraints(6, 1, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
  }

  /**
   * Returns null when no RCC is selected. Otherwise the remote listTask fills vh1, which starts as
   * an empty TransientRecordSet, with the rows. When listTask reports false, vh2 carries the
   * message used for the RemoteException.
   */
  protected Object listEntity(Object options) throws Exception {
    if (rccCombo.getSelectedItem() == null)
      return null;
    VariantHolder vh1 = new VariantHolder();
    vh1.value = new TransientRecordSet();
    VariantHolder vh2 = new VariantHolder();
    ScatteredOrderAdmeasure entity = new RMIProxy(Consumer
        .getDefaultConsumer().getSession()).newStub(ScatteredOrderAdmeasure.class);
    if (entity.listTask(options, vh1, vh2))
      return vh1.value;
    throw new RemoteException((String) vh2.value);
  }

  /**
   * Rebuilds the warehouse picker for an RCC; a null rccId means the combo's current selection. It
   * reads the circle's ORD_ALLOC_FML first. On the first load of that RCC it fetches the circle's
   * warehouses remotely, drops those not related to ownerId and caches the result in
   * warehRecordSets; later loads reuse the cache.
   */
  private void loadWarehouses(String rccId) {
    if (rccId == null)
      rccId = ((CodeValue)rccCombo.getSelectedItem()).code.toString();
    // Assumes rccId is present in rccRecordSet; the located record supplies both the allocation
    // formula and the unit hierarchy id.
    int recordNo = rccRecordSet.locate(0, "RCC_ID", rccId,
        32);
    Record rc_record = rccRecordSet.getRecord(recordNo);
    String allocFml = rc_record.getField("ORD_ALLOC_FML").getString();
    boolean singleWareh = false;
    // The formula is a semicolon-separated list of key=value pairs, and only the first SPL_PNT
    // entry counts. Example: "A=1;SPL_PNT=N" gives splValue N, so single-warehouse fulfilment is
    // forced on and its check box is locked. Any other value, or no entry, unlocks the box and
    // keeps its current state.
    if (allocFml != null && allocFml.length() > 0) {
      String[] items = allocFml.split(";");
      String splValue = null;
      for (String item : items) {
        String[] itemDetails = item.split("=");
        if (itemDetails.length >= 2) {
          if (itemDetails[0].equals("SPL_PNT")) {
            splValue = itemDetails[1];
            break;
          }
        }
      }
      if (splValue != null && splValue.equals("N"))
        singleWareh = true;
    }
    if (singleWareh == true) {
      meetBySingleWarehCheck.setSelected(true);
      meetBySingleWarehCheck.setEnabled(false);
    } else {
      meetBySingleWarehCheck.setEnabled(true);
    }
    
    // Clears the picker before loading, so an early return on a remote error leaves it empty
    // rather than showing the previous circle's warehouses.
    warehPicker.setSelectableItems(null);
    
    RecordSet warehRecordSet;
    if (!warehRecordSets.containsKey(rccId)) {
      RetailCircle retailCircleStub = new RMIProxy(Consumer
          .getDefaultConsumer().getSession()).newStub(RetailCircle.class);
      VariantHolder rcc_holder = new VariantHolder();
      // get fills an array of record sets; the third slot, prepared here as an empty set, holds
      // the circle's warehouses and is the only slot used.
      rcc_holder.value = new TransientRecordSet[] { null, null, new TransientRecordSet() };
      VariantHolder message_holder = new VariantHolder();
      warehRecordSet = new RecordSet();

      try {
        // If get returns false, the empty RecordSet created above stays in place and is cached, so
        // this circle offers no warehouses for the rest of this frame's life.
        if (retailCircleStub.get(rccId, rcc_holder, message_holder)) {
          RecordSet[] rccRecordSets = (RecordSet[]) rcc_holder.value;

          warehRecordSet = rccRecordSets[2];
        }
      } catch (Exception e) {
        JOptionPane.showMessageDialog(this, ExceptionFormat.format(e), getTitle(),
            javax.swing.JOptionPane.ERROR_MESSAGE);
        return;
      }

      // The hierarchy stub is created on first need, only when a warehouse has to be checked
      // against a hierarchy.
      SysUnitHierarchy sysUnitHierarchyStub = null;
      String unitHierId = rc_record.getField("UNIT_HIER_ID").getString();
      // hierUnits is created only when the circle has a hierarchy, and it starts from the cached
      // list so units confirmed earlier are not checked again.
      ArrayList<BigDecimal> hierUnits = null;
      if (unitHierId != null && unitHierId.length() > 0) {
        if (unitsByHier.containsKey(unitHierId)) {
          hierUnits = unitsByHier.get(unitHierId);
        } else {
          hierUnits = new ArrayList<BigDecimal>();
        }
      }
      
      boolean isRelatedScope = false;
      // Walks backwards so that deleting record i does not shift the records still to be visited.
      // Warehouses whose OWNER_ID equals ownerId are kept without further checks.
      for(int i = warehRecordSet.recordCount() - 1; i >= 0; i--){
        Record wr_record = warehRecordSet.getRecord(i);
        
        if(wr_record.getField("OWNER_ID").getNumber().compareTo(ownerId) == 0)
          continue;
        
        isRelatedScope = false;
        try{
          BigDecimal curFsclUnitId = wr_record.getField("FSCL_UNIT_ID").isNull() ? null : wr_record.getField("FSCL_UNIT_ID").getNumber();
          // Without a hierarchy, a warehouse is related only when its fiscal unit is ownerId
          // itself.
          if(unitHierId == null || unitHierId.length() == 0){
            isRelatedScope = curFsclUnitId != null && (curFsclUnitId.compareTo(ownerId) == 0);
          } else {
            if (sysUnitHierarchyStub == null)
              sysUnitHierarchyStub = new RMIProxy(Consumer
                  .getDefaultConsumer().getSession()).newStub(SysUnitHierarchy.class);
            // With a hierarchy, a fiscal unit counts as related when it is cached, equals ownerId,
            // or passes the remote isSubordinate check for ownerId, and new positives are added to
            // hierUnits. If the fiscal unit does not qualify or is null, the warehouse id itself
            // is checked with isSubordinate.
            if (curFsclUnitId != null) {
              isRelatedScope = hierUnits.contains(curFsclUnitId);
              if (!isRelatedScope) {
                isRelatedScope = curFsclUnitId.compareTo(ownerId) == 0
                    || sysUnitHierarchyStub.isSubordinate(unitHierId,
                        ownerId, curFsclUnitId);
                if(isRelatedScope)
                  hierUnits.add(curFsclUnitId);
              }
            }
            if(!isRelatedScope)
              isRelatedScope = sysUnitHierarchyStub.isSubordinate(unitHierId,
                  ownerId, wr_record.getField("WAREH_ID").getNumber());
          }
          // An exception from the remote checks is printed and the warehouse is kept, because the
          // delete is skipped.
          if(!isRelatedScope)
            warehRecordSet.delete(i);
        }catch(Exception ex){
          ex.printStackTrace();
        }
      }
      // The list is stored even when it is new, so units confirmed here carry over to other
      // circles that share the hierarchy.
      if (hierUnits != null)
        unitsByHier.put(unitHierId, hierUnits);
      warehRecordSets.put(rccId, warehRecordSet);
    } else {
      warehRecordSet = warehRecordSets.get(rccId);
    }
    // Picker items pair the warehouse id as code with its name as text; AutoAllocateAction sends
    // those codes.
    ArrayList<CodeValue> items = new ArrayList<CodeValue>();
    for (int i = 0; i < warehRecordSet.recordCount(); i++) {

      items.add(new CodeValue(warehRecordSet.getRecord(i).getField("WAREH_ID")
          .getNumber(), warehRecordSet.getRecord(i).getField("WAREH_NAME").getString()));
    }
    this.warehPicker.setSelectableItems(items.toArray(new CodeValue[] {}));
  }

  /**
   * Unpacks the array built by prepareData by position: 0 boolean codes, 1 RCC rows, 2 progress, 3
   * delivery ways, 4 document types, 5 external systems. The lookup datasets are loaded first so
   * the pick-list columns resolve. Then the RCC combo, warehouse picker, first-filter combo and
   * filter panel are set up, and showStatus sets the actions.
   */
  protected void prepared(Object preparedData) throws RemoteException {
    Object[] dataObjects = (Object[]) preparedData;
    RecordSet booleanRecordSet = (RecordSet) dataObjects[0];
    rccRecordSet = (RecordSet) dataObjects[1];
    RecordSet deliv_way_recordset = (RecordSet) dataObjects[3];
    RecordSet doc_type_recordset = (RecordSet) dataObjects[4];
    RecordSet ex_sys_id_recordset = (RecordSet) dataObjects[5];
    
    DataSetHelper.loadFromRecordSet(exSysDataSet, ex_sys_id_recordset);
    DataSetHelper.loadFromRecordSet(docTypeDataSet, doc_type_recordset);
    DataSetHelper.loadFromRecordSet(booleanDataSet, booleanRecordSet);
    DataSetHelper.loadFromRecordSet(rccDataSet, rccRecordSet);
    DataSetHelper.loadFromRecordSet(progressDataSet, (RecordSet) dataObjects[2]);
    DataSetHelper.loadFromRecordSet(delivWayDataSet, deliv_way_recordset);

    try {
      // A missing or non-numeric DEFAULT_DAYS_IN_DOC_FILTER leaves defaultDaysInFilter at its
      // current value; at first that is -1, which turns the default date range off.
      defaultDaysInFilter = new Integer(
          SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
    } catch (Exception e) {
      // keep the current value when the parameter is missing or invalid
    }

    // Combo items carry RCC_ID as code and RCC_NAME as text; beforeRefresh, loadWarehouses and
    // AllocateAction read the code back.
    Vector<CodeValue> model = new Vector<CodeValue>();
    for (int i = 0; i < rccRecordSet.recordCount(); i++) {
      model.add(new CodeValue(
          rccRecordSet.getRecord(i).getField("RCC_ID").getString(), rccRecordSet
              .getRecord(i).getField("RCC_NAME").getString()));
    }
    rccCombo.setModel(new DefaultComboBoxModel<CodeValue>(model));
    // The first circle is selected and its warehouses are loaded directly here.
    if (rccRecordSet.recordCount() > 0) {
      rccCombo.setSelectedIndex(0);
      loadWarehouses(rccRecordSet.getRecord(0).getField("RCC_ID").getString());
    }

    Vector<CodeValue> warehModel = new Vector<CodeValue>();
    // The first-filter choices send WAREH or STK as the FST_FTR option during automatic
    // allocation.
    warehModel.add(new CodeValue("WAREH", DataModel.getDefault().getCaption("WAREH")));
    warehModel.add(new CodeValue("STK", DataModel.getDefault().getCaption("STOCK")));
    this.fstFtrCombo.setModel(new DefaultComboBoxModel<CodeValue>(warehModel));
    this.fstFtrCombo.setSelectedIndex(0);

    // Multiple selection lets automatic allocation handle several orders at once; showStatus
    // limits the other actions to one row.
    listTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

    dataSetFilterPanel.getVariables().put("PRIV_SHOP", "CUSTOMER_ORDER_VIEW");

    // Trims the filter's document-type pick list down to the CUO row, walking backwards so that
    // deleting a row does not skip the next one.
    dataSetFilterPanel.adjuster = new com.jalratro.workbench.panelbase.DataSetFilterPanel.Adjuster() {
      public void adjust(DataSet filter) {
        Column column = filter.hasColumn("DOC_TYPE$DESC");
        if (column != null) {
          DataSet pickList = column.getPickList().getPickListDataSet();
          int row = pickList.rowCount() - 1;
          while (row >= 0) {
            pickList.goToRow(row);
            if (!pickList.getString("CODE").equals("CUO"))
              pickList.deleteRow();
            row--;
          }
          return;
        }
      }
    };
    
    dataSetFilterPanel.adjustFilter();
    
    showStatus();
  }

  /**
   * Returns its data in a fixed six-slot array whose positions must match those read in prepared.
   * An empty RCC list fails preparation with a message naming the CUO.RCC_ID field, because
   * queries and warehouse loads need a circle.
   */
  protected Object prepareData() throws Exception {
    entityClass = ScatteredOrderAdmeasure.class;
    Object[] dataObjects = new Object[6];
    dataObjects[0] = SysCodeHelper.getRecordSet("BOOLEAN");
    dataObjects[1] = RetailCircleHelper.getJoinedRecordSet();
    dataObjects[2] = SysCodeHelper.getRecordSet("CUO_PROG");
    dataObjects[3] = SysCodeHelper.getRecordSet("CUO_DELIV_WAY");
    dataObjects[4] = SysCodeHelper.getRecordSet("DOC_TYPE");
    dataObjects[5] = SysCodeHelper.getRecordSet("EX_SYS_ID");
    RecordSet rccRecordSet = (RecordSet) dataObjects[1];
    if (rccRecordSet.recordCount() == 0) {
      throw new Exception(MessageFormat.format(
          DataModel.getDefault().getSentence("MSG_ITEM_HAS_NOT_BEEN_SET"),
          DataModel.getDefault().getCaption("CUO.RCC_ID")));
    }
    return dataObjects;
  }

  @Override
  protected void showStatus() {
    super.showStatus();
    int[] selRows = listTable.getSelectedRows();
    // Automatic allocation needs the privilege and at least one selected row; manual allocation
    // and detail need the privilege and exactly one row. The detail action's enabled state also
    // gates the double-click in DocNumMouseListerner.
    autoAllocateAction.setEnabled(selRows.length > 0 && hasPrivilege);
    allocateAction.setEnabled(hasPrivilege && selRows.length == 1);
    detailAction.setEnabled(hasPrivilege && selRows.length == 1);
  }

  /**
   * Allocates the selected orders one by one on the remote side inside the frame's worker.
   * Afterwards it removes the allocated rows from the list and reports the outcome.
   */
  private class AutoAllocateAction extends AbstractAction {
    AutoAllocateAction() {
      super(MessageFormat.format(DataModel.getDefault().getPopUp("AUTO_ACTION"), DataModel
          .getDefault().getCaption("ALLOCATE")), null);

      if (!java.beans.Beans.isDesignTime()) {
        putValue("SmallIcon", new ImageIcon(getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/complete.png")));
      }
      putValue("ShortDescription", MessageFormat.format(DataModel.getDefault().getCaption(
          "AUTO_ACTION"), DataModel.getDefault().getCaption("ALLOCATE")));
    }

    public void actionPerformed(java.awt.event.ActionEvent e) {
      // Ignores the click while the worker is busy with another job.
      if (!worker.isIdle())
        return;

      final ArrayList<Long> rowIds = new ArrayList<Long>();
      final ArrayList<String> docNumList = new ArrayList<String>();
      final ArrayList<String> failedDocNums = new ArrayList<String>();

      int[] selRows = listTable.getSelectedRows();

      if (selRows.length == 0)
        return;

      // Document numbers and internal row ids are captured on the event thread before the worker
      // starts. The hook later finds the rows again by internal id instead of by position.
      for (int row : selRows) {
        dataSet.goToRow(row);
        docNumList.add(dataSet.getString("DOC_NUM"));
        rowIds.add(dataSet.getInternalRow());
      }

      // Option map for the server. WAREH_SCP is RELATED or DEFAULT. WAREH_LIST is set only for
      // related scope with a non-empty picker and joins the warehouse codes with semicolons; for
      // example, 11 and 12 give "11;12". The two check boxes go as Booleans and FST_FTR as WAREH
      // or STK.
      final HashMap<String, Object> options = new HashMap<String, Object>();
      options.put("WAREH_SCP", relatedScopeRadio.isSelected() ? "RELATED" : "DEFAULT");
      if (relatedScopeRadio.isSelected()) {
        String warehList = "";
        Object[] selItems = warehPicker.getSelectedItems();
        if (selItems != null && selItems.length != 0) {
          for (Object obj_item : selItems) {
            if (warehList.length() > 0)
              warehList += ';';
            CodeValue item = (CodeValue) obj_item;
            warehList += item.code.toString();
          }
          options.put("WAREH_LIST", warehList);
        }
      }
      options.put("MEET_BY_SGL_WAREH", meetBySingleWarehCheck.isSelected());
      options.put("MEET_ALL", meetAllCheck.isSelected());
      options.put("FST_FTR", ((CodeValue)fstFtrCombo.getSelectedItem()).code.toString());

      final String[] docNumArr = docNumList.toArray(new String[] {});

      worker.setWorker(new WireWorker.Worker() {
        // Runs off the event thread with one stub for all orders. A false return from
        // autoAdmeasure stops the run with the message in resultsHld, while a null per-order
        // result only marks that order as failed. An interrupt is checked after each order, so
        // cancelling takes effect between orders.
        public Object work() throws Throwable {
          VariantHolder resultsHld = new VariantHolder();
          VariantHolder errsHld = new VariantHolder();

          ScatteredOrderAdmeasure stub = new RMIProxy(Consumer
              .getDefaultConsumer().getSession()).newStub(ScatteredOrderAdmeasure.class);

          for (int i = 0; i < docNumArr.length; i++) {
            worker.stepInto(MessageFormat.format(resourceBundle
                .getString("MSG_ALLOCATING_DOC"), DataModel.getDefault().getCaption(
                "CUO"), docNumArr[i]));
            VariantHolder resultHld = new VariantHolder();
            boolean isSuccess = stub.autoAdmeasure("CUO", Global.GLOBAL_ID,
                docNumArr[i], options, errsHld, resultHld, resultsHld);
            if (!isSuccess)
              throw new Exception((String) resultsHld.value);

            if (resultHld.value == null)
              failedDocNums.add(docNumArr[i]);

            if (Thread.interrupted()) {
              throw new InterruptedException();
            }
          }
          return null;
        }
      });
      worker.setHook(new WireWorker.Hook() {
        public void hook(Object workerResult) {
          // Clears its own hook and the worker's corrector and resumer, so the next job starts
          // without them.
          worker.setHook(null);
          worker.setCorrector(null);
          worker.setResumer(null);
          
          // Deletion is enabled only for this loop, and loading stays true meanwhile; the finally
          // block resets loading even if a delete throws.
          loading = true;
          try {
            dataSet.setEnableDelete(true);
            // Rows of failed orders stay in the list; every other selected row is removed.
            for (Long rowId : rowIds) {
              dataSet.goToInternalRow(rowId);
              if (!failedDocNums.contains(dataSet.getString("DOC_NUM")))
                dataSet.deleteRow();
            }
            dataSet.setEnableDelete(false);
          } finally {
            loading = false;
          }

          // The message pattern gets three arguments: total selected, succeeded and failed; for
          // example, 3 failures out of 12 give 12, 9 and 3. The failed numbers follow, ten per
          // line: a line break goes before items 0, 10, 20 and so on, and a comma before the
          // others.
          if (failedDocNums.size() != 0) {
            StringBuffer sBuf = new StringBuffer(resourceBundle
                .getString("MSG_ACCOMPLISHED_AUTO_ADM"));
            String[] failedDocNumArr = failedDocNums.toArray(new String[] {});

            for (int i = 0; i < failedDocNumArr.length; i++) {
              if (i % 10 == 0)
                sBuf.append(System.getProperty("line.separator"));
              else if (i % 10 != 0)
                sBuf.append(", ");
              sBuf.append(failedDocNumArr[i]);
            }

            JOptionPane.showMessageDialog(ScatteredOrderAdmeasureFrame.this, MessageFormat
                .format(sBuf.toString(), rowIds.size(), rowIds.size() - failedDocNums.size(),
                    failedDocNums.size()), getTitle(),
                javax.swing.JOptionPane.INFORMATION_MESSAGE);
          } else {
            JOptionPane
                .showMessageDialog(ScatteredOrderAdmeasureFrame.this, DataModel.getDefault()
                    .getSentence("MSG_DONE"), getTitle(),
                    javax.swing.JOptionPane.INFORMATION_MESSAGE);
          }
          showStatus();
        }
      });

      worker.start();
    }
  }

  /**
   * Hands exactly one selected order to a new ScatteredOrderAllocatingFrame and takes the order
   * off this list.
   */
  private class AllocateAction extends AbstractAction {
    AllocateAction() {
      super(DataModel.getDefault().getPopUp("ALLOCATE"), null);

      if (!java.beans.Beans.isDesignTime()) {
        putValue("SmallIcon", new ImageIcon(getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/allocate.png")));
      }
      putValue("ShortDescription", DataModel.getDefault().getCaption("ALLOCATE"));
    }

    public void actionPerformed(java.awt.event.ActionEvent e) {
      if (listTable.getSelectedRowCount() <= 0 || listTable.getSelectedRowCount() > 1)
        return;
      String docNum = dataSet.getString("DOC_NUM");
      try {
        String rccId = ((CodeValue)rccCombo.getSelectedItem()).code.toString();
        // bindParent receives the shared childFrames list and pendingDocNums map, the cached
        // warehouse set of the selected RCC, the type CUO and the order number.
        ScatteredOrderAllocatingFrame frame = new ScatteredOrderAllocatingFrame();
        frame.bindParent(childFrames, pendingDocNums, 
            warehRecordSets.get(rccId), "CUO", docNum);
        // The row is only removed locally; on refresh, beforeRefresh leaves out whatever numbers
        // pendingDocNums holds under CUO. The finally block turns deletion off again and clears
        // the modified flag, even when opening the frame fails.
        if(!dataSet.isEnableDelete())
          dataSet.setEnableDelete(true);
        dataSet.deleteRow();
      } finally {
        dataSet.setEnableDelete(false);
        setModified(false);
      }
    }
  }

  /**
   * Double-clicking a row with a non-blank DOC_NUM opens that document by the row's own DOC_TYPE,
   * and only while the detail action is enabled. In single-task mode this frame is the parent,
   * otherwise the work area.
   */
  private class DocNumMouseListerner extends MouseAdapter {
    public void mouseClicked(java.awt.event.MouseEvent e) {
      if (e.getClickCount() >= 2 && dataSet.getRowCount() > 0
          && dataSet.getString("DOC_NUM").trim().length() > 0 && detailAction.isEnabled()) {
        DocHelper.showByKey(Workbench.singleTask ? ScatteredOrderAdmeasureFrame.this
            : Workbench.workArea, dataSet.getString("DOC_TYPE"), dataSet.getString("DOC_NUM"));
      }

    }
  }
  
  /**
   * Opens the current row's order as a CUO document; an empty list or a blank number does nothing.
   */
  private class DetailAction extends AbstractAction {
    DetailAction() {
      super(DataModel.getDefault().getPopUp("DETAIL"), null);

      if (!java.beans.Beans.isDesignTime()) {
        putValue("SmallIcon", new ImageIcon(getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/detail.png")));
      }
      putValue("ShortDescription", DataModel.getDefault().getCaption("DETAIL"));
    }

    public void actionPerformed(java.awt.event.ActionEvent e) {
      if(dataSet.isEmpty())
        return;
      String docNum = dataSet.getString("DOC_NUM");
      if(docNum.length() == 0)
        return;
      DocHelper.showByKey(Workbench.singleTask ? ScatteredOrderAdmeasureFrame.this
          : Workbench.workArea, "CUO", docNum);
    }
  }

  /**
   * Shows the retail-circle chooser and puts the first returned record into the combo; a null
   * result leaves the selection alone. When the selection changes, RccIdComboItemListner reloads
   * the warehouses.
   */
  private class RccIdComboCustomEditListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      RecordSet recordSet = new RetailCircleFrame().select(
          ScatteredOrderAdmeasureFrame.this, null, false);
      if (recordSet != null)
        rccCombo.setSelectedItem(new CodeValue(recordSet.getRecord(0)
            .getField("RCC_ID").getString(), recordSet.getRecord(0).getField("RCC_NAME")
            .getString()));
    }
  }

  /**
   * Keeps the picker usable only under related scope and clears its selection when leaving that
   * scope, so a return to related scope starts with no warehouses chosen.
   */
  private class RelatedWarehCheckItemListener implements ItemListener {
    public void itemStateChanged(java.awt.event.ItemEvent e) {
      if (!relatedScopeRadio.isSelected() && warehPicker.getSelectedItems() != null
          && warehPicker.getSelectedItems().length > 0) {
        warehPicker.setSelectedItems(new Object[] {});
      }
      warehPicker.setEnabled(relatedScopeRadio.isSelected());
    }
  }

  /**
   * On a new RCC selection, the list is emptied because its rows belong to the previous circle,
   * and the modified flag is cleared. loadWarehouses is queued with invokeLater and a null id, so
   * it reads the combo after the selection event finishes.
   */
  private class RccIdComboItemListner implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      if (e.getStateChange() == ItemEvent.SELECTED) {
        dataSet.empty();
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            loadWarehouses(null);
          }
        });
        setModified(false);
      }
    }
  }

  /**
   * On closing, asks each child allocating frame to run its default close action. The first child
   * still visible afterwards is brought to the front and stops the loop, and the event's source is
   * then set to null; errors from a child are ignored.
   */
  private class ThisInternalFrameListener extends javax.swing.event.InternalFrameAdapter {
    public void internalFrameClosing(javax.swing.event.InternalFrameEvent e) {
      boolean bClose = true;
      if (childFrames.size() != 0) {
        for (int i = 0; i < childFrames.size(); i++) {
          JInternalFrame frame = childFrames.get(i);
          try {
            frame.doDefaultCloseAction();
            if (frame.isVisible()) {
              frame.toFront();
              bClose = false;
              break;
            }
          } catch (Exception ex) {

          }
        }
      }
      if (!bClose)
        e.setSource(null);
      setModified(false);
    }
  }
}
