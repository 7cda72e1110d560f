package com.jalratro.crosslink.purchase.order.client;
import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.types.BoolStr;
import java.math.BigDecimal;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class PurchaseContractGenerateFrame extends FunctionFrame {
  private JRadioButton sdbModeRadio;
  private JdbTable resultTable;
  private JPanel resultToolPanel;
  private JPanel boxTotalsPanel;
  private boolean clearing = false;
  private JLabel statusLabel;
  private DataSetFilterPanel filterPanel;
  private JdbTable sourceTable;
  private JCheckBox allocateCheckBox;
  private JCheckBox elGenerateCheckBox;
  private JComboBox docTypeCombo;
  private JButton actionButton;
  private JdbTable destinationTable;
  private JCheckBox autoAllocateCheckBox;
  private JdbTable demandTable;
  private StorageDataSet configSet;
  private StorageDataSet businessTypeDataSet;
  private StorageDataSet demandSet;
  private StorageDataSet demandDetailSet;
  private Record contextRecord;
  private StorageDataSet destinationDataSet;
  private StorageDataSet allocationSet;
  private StorageDataSet bxiDemandSet;
  private TdDataSet bxiView;
  private StorageDataSet demandBxiDataSet;
  private TdDataSet demandBxiSet;
  private StorageDataSet destinationBxiDataSet;
  private TdDataSet destinationBxiView;
  private TdDataSet allocTdDataSet;
  private JCheckBox spreadedCheckBox;
  private boolean bxiMode = false;

  private class OptionDataSetBxiEnabledColumnChangeListener extends
      ColumnChangeAdapter {
    /**
     * Switches the frame between box (BXI) mode and plain mode. Each branch picks a filter schema,
     * sets the allocation check boxes, empties every demand, destination and allocation set, and
     * rebinds the tables. Any listener on these sets will see empty data while this runs.
     */
    public void changed(DataSet dataset, Column column, Variant variant) {
      // The field is set before any panel or table work, so later calls such as updateView and
      // updateControlStates read the new mode.
      bxiMode = BoolStr.getBoolean(variant.getString());
      resultToolPanel.setVisible(!bxiMode);
      boxTotalsPanel.setVisible(bxiMode);
      if (bxiMode) {
        if(sdbModeRadio.isSelected()) {
          // With no document type selected, an empty string is stored as DOC_TYPE instead of
          // failing on a null item.
          String sDocType = (docTypeCombo.getSelectedItem() != null? ((CodeValue)
                                    docTypeCombo.getSelectedItem()).code.toString()
                                              : "");
          // The bound is an AND of PROGRESS = "CK" and SUSPENDED = "F". It is the same in all four
          // schema branches, and only the schema name and the PRIV_PCG variable differ. A change
          // to the bound must be made in every branch.
          ConditionTree ctBound = new ConditionTree();
          ConditionJointNode cnJoint = new ConditionJointNode("AND");
          ctBound.setRoot(cnJoint);
          ConditionLeafNode cnLeaf = new ConditionLeafNode("PROGRESS",
              22,
              "=");
          cnLeaf.setString("CK");
          ctBound.addChildLast(ctBound.getRoot(), cnLeaf);
          cnLeaf = new ConditionLeafNode("SUSPENDED",
                                         22,
                                         "=");
          cnLeaf.setString("F");
          ctBound.addChildLast(ctBound.getRoot(), cnLeaf);
          // These variables go in before setSchema, so they are already present when the new
          // schema is applied.
          filterPanel.getVariables().put("DOC_TYPE", sDocType);
          filterPanel.getVariables().put("BOUND", ctBound); 
          filterPanel.setSchema("SDB_BXI");
        } else {
          String sDocType = (docTypeCombo.getSelectedItem() != null? ((CodeValue)
                                    docTypeCombo.getSelectedItem()).code.toString()
                                              : "");
          ConditionTree ctBound = new ConditionTree();
          ConditionJointNode cnJoint = new ConditionJointNode("AND");
          ctBound.setRoot(cnJoint);
          ConditionLeafNode cnLeaf = new ConditionLeafNode("PROGRESS",
              22,
              "=");
          cnLeaf.setString("CK");
          ctBound.addChildLast(ctBound.getRoot(), cnLeaf);
          cnLeaf = new ConditionLeafNode("SUSPENDED",
                                         22,
                                         "=");
          cnLeaf.setString("F");
          ctBound.addChildLast(ctBound.getRoot(), cnLeaf);
          // Only the DOC and DOC_BXI schemas get PRIV_PCG. The SDB branches never set it, so a
          // value left by an earlier DOC switch stays in the map.
          filterPanel.getVariables().put(
              "PRIV_PCG",
              "PURCHASE_CONTRACT_GENERATE");
          filterPanel.getVariables().put("DOC_TYPE", sDocType);
          filterPanel.getVariables().put("BOUND", ctBound); 
          filterPanel.setSchema("DOC_BXI");
        }
        // In box mode, allocation, auto allocation and spreading are cleared and disabled. The
        // else branch clears them again but leaves them enabled.
        allocateCheckBox.setSelected(false);
        allocateCheckBox.setEnabled(false);
        autoAllocateCheckBox.setSelected(false);
        autoAllocateCheckBox.setEnabled(false);
        spreadedCheckBox.setSelected(false);
        spreadedCheckBox.setEnabled(false);
        demandSet.empty();
        demandSet.reset();
        bxiDemandSet.empty();
        // The view is emptied before being bound to its base set, so the source table never shows
        // rows left from the previous mode.
        bxiView.empty();
        bxiView.setDataSet(bxiDemandSet);
        sourceTable.setDataSet(bxiView);
        demandDetailSet.empty();
        demandDetailSet.reset();
        demandBxiDataSet.empty();
        demandBxiDataSet.reset();
        demandBxiSet.empty();
        demandBxiSet.reset();
        demandBxiSet.setDataSet(demandBxiDataSet);
        demandTable.setDataSet(demandBxiSet);
        destinationDataSet.empty();
        destinationDataSet.reset();
        destinationBxiDataSet.empty();
        destinationBxiDataSet.reset();
        destinationBxiView.empty();
        destinationBxiView.reset();
        destinationBxiView.setDataSet(destinationBxiDataSet);
        destinationTable.setDataSet(destinationBxiView);
        allocationSet.empty();
        allocationSet.reset();
        // The allocation view is cleared row by row rather than reset like the other sets.
        allocTdDataSet.deleteAllRows();
        // The result table is detached first, so binding the data set again makes it reattach and
        // rebuild its columns.
        resultTable.setDataSet(null);
        resultTable.setDataSet(allocTdDataSet);
      } else {
        if(sdbModeRadio.isSelected()) {
          String sDocType = (docTypeCombo.getSelectedItem() != null? ((CodeValue)
                                    docTypeCombo.getSelectedItem()).code.toString()
                                              : "");
          ConditionTree ctBound = new ConditionTree();
          ConditionJointNode cnJoint = new ConditionJointNode("AND");
          ctBound.setRoot(cnJoint);
          ConditionLeafNode cnLeaf = new ConditionLeafNode("PROGRESS",
              22,
              "=");
          cnLeaf.setString("CK");
          ctBound.addChildLast(ctBound.getRoot(), cnLeaf);
          cnLeaf = new ConditionLeafNode("SUSPENDED",
                                         22,
                                         "=");
          cnLeaf.setString("F");
          ctBound.addChildLast(ctBound.getRoot(), cnLeaf);
          filterPanel.getVariables().put("DOC_TYPE", sDocType);
          filterPanel.getVariables().put("BOUND", ctBound); 
          filterPanel.setSchema("SDB");
        } else {
          String sDocType = (docTypeCombo.getSelectedItem() != null? ((CodeValue)
                                    docTypeCombo.getSelectedItem()).code.toString()
                                              : "");
          ConditionTree ctBound = new ConditionTree();
          ConditionJointNode cnJoint = new ConditionJointNode("AND");
          ctBound.setRoot(cnJoint);
          ConditionLeafNode cnLeaf = new ConditionLeafNode("PROGRESS",
              22,
              "=");
          cnLeaf.setString("CK");
          ctBound.addChildLast(ctBound.getRoot(), cnLeaf);
          cnLeaf = new ConditionLeafNode("SUSPENDED",
                                         22,
                                         "=");
          cnLeaf.setString("F");
          ctBound.addChildLast(ctBound.getRoot(), cnLeaf);
          filterPanel.getVariables().put(
              "PRIV_PCG",
              "PURCHASE_CONTRACT_GENERATE");
          filterPanel.getVariables().put("DOC_TYPE", sDocType);
          filterPanel.getVariables().put("BOUND", ctBound);
          
          filterPanel.setSchema("DOC");
        }
        // Plain mode mirrors the box branch: the BXI views are emptied and unbound with
        // setDataSet(null), and the tables are rebound to the plain sets.
        allocateCheckBox.setSelected(false);
        allocateCheckBox.setEnabled(true);
        autoAllocateCheckBox.setSelected(false);
        autoAllocateCheckBox.setEnabled(true);
        spreadedCheckBox.setSelected(false);
        spreadedCheckBox.setEnabled(true);
        demandSet.empty();
        demandSet.reset();
        bxiDemandSet.empty();
        bxiView.empty();
        bxiView.setDataSet(null);
        sourceTable.setDataSet(demandSet);
        demandDetailSet.empty();
        demandDetailSet.reset();
        demandBxiDataSet.empty();
        demandBxiDataSet.reset();
        demandBxiSet.empty();
        demandBxiSet.reset();
        demandBxiSet.setDataSet(null);
        demandTable.setDataSet(demandDetailSet);
        destinationDataSet.empty();
        destinationDataSet.reset();
        destinationBxiDataSet.empty();
        destinationBxiDataSet.reset();
        destinationBxiView.empty();
        destinationBxiView.reset();
        destinationBxiView.setDataSet(null);
        destinationTable.setDataSet(destinationDataSet);
        allocationSet.empty();
        allocationSet.reset();
        allocTdDataSet.deleteAllRows();
        resultTable.setDataSet(null);
        // In plain mode the result table shows allocationSet directly; allocTdDataSet is still
        // emptied but not shown.
        resultTable.setDataSet(allocationSet);
      }
      // Runs after all bindings are final, so the view and control states reflect the new mode's
      // data sets.
      updateView();
      updateControlStates();
    }
  }

  /**
   * Reacts to the purchase type option. validate loads the type settings; changed only refreshes
   * the controls.
   */
  private class OptionDataSetPucTypeColumnChangeListener extends
      ColumnChangeAdapter {
    public void changed(DataSet dataset, Column column, Variant variant) {
      updateControlStates();
    }

    /**
     * Runs before the new PUC_TYPE is stored, so the type control is reloaded and BXI_ENABLED is
     * pushed into the option row as part of validating the change. Writing BXI_ENABLED there fires
     * the BXI listener, which rebuilds every data set and table binding.
     */
    public void validate(DataSet dataset, Column column, Variant variant) {
      pucTypeControl.load(variant.getString(), businessTypeDataSet);
      // The flag is raised only around the BXI_ENABLED write, and the finally block lowers it
      // again even if setString throws. Code elsewhere that reads the flag can tell this
      // programmatic write apart from a user edit.
      clearing = true;
      try {
        configSet.setString("BXI_ENABLED",
            BoolStr.getString(pucTypeControl.bxiEnabled));
      } finally {
        clearing = false;
      }
      updateControlStates();
    }
  }

  /**
   * Holds the settings row of one purchase type. A field with the Alt suffix is read from the
   * matching _ALT column next to the base value.
   */
  class PucTypeControl {
    String pucType;
    String pscType;
    boolean delivWarehReqd;
    boolean rcvWarehReqd;
    boolean slcAutoGen;
    boolean slcAutoChk;
    boolean pucAutoGen;
    boolean pucAutoChk;
    boolean bxiEnabled;
    boolean bxiEnabledAlt;
    String rqdCtrl;
    boolean rqdCtrlAlt;
    boolean acReqd;
    boolean acReqdAlt;
    String drDiffJgd;
    boolean drDiffJgdAlt;
    boolean multiImpl;
    boolean multiImplAlt;
    boolean implByIns;
    boolean implByInsAlt;
    boolean isSpot;
    boolean isSpotAlt;
    String psStlMthd;
    boolean psStlMthdAlt;
    String prcSite;
    boolean prcSiteAlt;
    String puBrdgMode;
    boolean puBrdgModeAlt;
    boolean isPuItmd;
    boolean isPuItmdAlt;
    boolean isSlItmd;
    boolean isCms;
    boolean isCmsAlt;
    boolean splEnabled;
    boolean splEnabledAlt;
    BigDecimal exblRate;
    boolean mfzEnabled;
    boolean mfzEnabledAlt;
    String psMfzSite;
    boolean psMfzSiteAlt;
    boolean gmEnabled;
    boolean gmEnabledAlt;
    boolean fixedUnitPrice;
    BigDecimal dpstRate;
    BigDecimal gmRate;
    boolean tranUnitReqd;
    boolean planCtrl;
    boolean planCtrlAlt;

    PucTypeControl() {
      reset();
    }

    /**
     * Always resets first. If the type is not found in pucTDS, every field stays at its default:
     * null strings and rates, false flags. Only pucType keeps the value passed in.
     */
    void load(String pucType, DataSet pucTDS) {
      reset();
      this.pucType = pucType;
      // The lookup row carries only PUC_TYPE, so locate matches on that column alone. Option 32 is
      // passed through unchanged.
      DataRow dr = new DataRow(pucTDS, new String[] {"PUC_TYPE"});
      dr.setString("PUC_TYPE", pucType);
      if (pucTDS.locate(dr, 32)) {
        this.pscType = pucTDS.getString("PSC_TYPE");
        this.delivWarehReqd = BoolStr.getBoolean(pucTDS.getString(
            "DELIV_WAREH_REQD"));
        this.rcvWarehReqd = BoolStr.getBoolean(pucTDS.getString("RCV_WAREH_REQD"));
        this.slcAutoGen = BoolStr.getBoolean(pucTDS.getString("SLC_AUTO_GEN"));
        this.slcAutoChk = BoolStr.getBoolean(pucTDS.getString("SLC_AUTO_CHK"));
        this.pucAutoGen = BoolStr.getBoolean(pucTDS.getString("PUC_AUTO_GEN"));
        this.pucAutoChk = BoolStr.getBoolean(pucTDS.getString("PUC_AUTO_CHK"));
        this.rqdCtrl = pucTDS.getString("RQD_CTRL");
        this.rqdCtrlAlt = BoolStr.getBoolean(pucTDS.getString("RQD_CTRL_ALT"));
        // When the type is not found, bxiEnabled stays false, which turns box mode off through the
        // BXI_ENABLED write in validate.
        this.bxiEnabled = BoolStr.getBoolean(pucTDS.getString("BXI_ENABLED"));
        this.bxiEnabledAlt = BoolStr.getBoolean(pucTDS.getString(
            "BXI_ENABLED_ALT"));
        this.acReqd = BoolStr.getBoolean(pucTDS.getString("AC_REQD"));
        this.acReqdAlt = BoolStr.getBoolean(pucTDS.getString("AC_REQD_ALT"));
        this.drDiffJgd = pucTDS.getString("DR_DIFF_JGD");
        this.drDiffJgdAlt = BoolStr.getBoolean(pucTDS.getString(
            "DR_DIFF_JGD_ALT"));
        this.multiImpl = BoolStr.getBoolean(pucTDS.getString("MULTI_IMPL"));
        this.multiImplAlt = BoolStr.getBoolean(pucTDS.getString("MULTI_IMPL_ALT"));
        this.implByIns = BoolStr.getBoolean(pucTDS.getString("IMPL_BY_INS"));
        this.implByInsAlt = BoolStr.getBoolean(pucTDS.getString(
            "IMPL_BY_INS_ALT"));
        this.isSpot = BoolStr.getBoolean(pucTDS.getString("IS_SPOT"));
        this.isSpotAlt = BoolStr.getBoolean(pucTDS.getString("IS_SPOT_ALT"));
        this.psStlMthd = pucTDS.getString("PS_STL_MTHD");
        this.psStlMthdAlt = BoolStr.getBoolean(pucTDS.getString(
            "PS_STL_MTHD_ALT"));
        this.prcSite = pucTDS.getString("PRC_SITE");
        this.prcSiteAlt = BoolStr.getBoolean(pucTDS.getString("PRC_SITE_ALT"));
        this.puBrdgMode = pucTDS.getString("PU_BRDG_MODE");
        this.puBrdgModeAlt = BoolStr.getBoolean(pucTDS.getString(
            "PU_BRDG_MODE_ALT"));
        this.isPuItmd = BoolStr.getBoolean(pucTDS.getString("IS_PU_ITMD"));
        this.isPuItmdAlt = BoolStr.getBoolean(pucTDS.getString("IS_PU_ITMD_ALT"));
        this.isSlItmd = BoolStr.getBoolean(pucTDS.getString("IS_SL_ITMD"));
        // the loaded value is always overridden: selling intermediary stays off
        this.isSlItmd = false;
        this.isCms = BoolStr.getBoolean(pucTDS.getString("IS_CMS"));
        this.isCmsAlt = BoolStr.getBoolean(pucTDS.getString("IS_CMS_ALT"));
        this.splEnabled = BoolStr.getBoolean(pucTDS.getString("SPL_ENABLED"));
        this.splEnabledAlt = BoolStr.getBoolean(pucTDS.getString(
            "SPL_ENABLED_ALT"));
        // Rate columns are read as BigDecimal and may be null. Callers must check for null before
        // doing arithmetic on them.
        this.exblRate = pucTDS.getBigDecimal("EXBL_RATE");
        this.mfzEnabled = BoolStr.getBoolean(pucTDS.getString("MFZ_ENABLED"));
        this.mfzEnabledAlt = BoolStr.getBoolean(pucTDS.getString(
            "MFZ_ENABLED_ALT"));
        this.psMfzSite = pucTDS.getString("PS_MFZ_SITE");
        this.psMfzSiteAlt = BoolStr.getBoolean(pucTDS.getString(
            "PS_MFZ_SITE_ALT"));
        this.gmEnabled = BoolStr.getBoolean(pucTDS.getString("GM_ENABLED"));
        this.gmEnabledAlt = BoolStr.getBoolean(pucTDS.getString("GM_ENABLED_ALT"));
        this.fixedUnitPrice = BoolStr.getBoolean(pucTDS.getString(
            "FIXED_UNIT_PRICE"));
        this.dpstRate = pucTDS.getBigDecimal("DPST_RATE");
        this.gmRate = pucTDS.getBigDecimal("GM_RATE");
        this.tranUnitReqd = BoolStr.getBoolean(pucTDS.getString("TRAN_UNIT_REQD"));
        this.planCtrl = BoolStr.getBoolean(pucTDS.getString("PLAN_CTRL"));
        this.planCtrlAlt = BoolStr.getBoolean(pucTDS.getString("PLAN_CTRL_ALT"));
      }
    }

    /**
     * Gives every field its default: null for strings and BigDecimal, false for booleans. Any
     * field added to the class must also be cleared here, or a stale value will survive a failed
     * load.
     */
    void reset() {
      this.pucType = null;
      this.pscType = null;
      this.delivWarehReqd = false;
      this.rcvWarehReqd = false;
      this.slcAutoGen = false;
      this.slcAutoChk = false;
      this.pucAutoGen = false;
      this.pucAutoChk = false;
      this.rqdCtrl = null;
      this.rqdCtrlAlt = false;
      this.bxiEnabled = false;
      this.bxiEnabledAlt = false;
      this.acReqd = false;
      this.acReqdAlt = false;
      this.drDiffJgd = null;
      this.drDiffJgdAlt = false;
      this.multiImpl = false;
      this.multiImplAlt = false;
      this.implByIns = false;
      this.implByInsAlt = false;
      this.isSpot = false;
      this.isSpotAlt = false;
      this.psStlMthd = null;
      this.psStlMthdAlt = false;
      this.prcSite = null;
      this.prcSiteAlt = false;
      this.puBrdgMode = null;
      this.puBrdgModeAlt = false;
      this.isPuItmd = false;
      this.isPuItmdAlt = false;
      this.isSlItmd = false;
      this.isCms = false;
      this.isCmsAlt = false;
      this.splEnabled = false;
      this.splEnabledAlt = false;
      this.exblRate = null;
      this.mfzEnabled = false;
      this.mfzEnabledAlt = false;
      this.psMfzSite = null;
      this.psMfzSiteAlt = false;
      this.gmEnabled = false;
      this.gmEnabledAlt = false;
      this.fixedUnitPrice = false;
      this.dpstRate = null;
      this.gmRate = null;
      this.tranUnitReqd = false;
      this.planCtrl = false;
      this.planCtrlAlt = false;
    }
  }

  /**
   * One shared instance, reloaded on each purchase type validation. The last type that was
   * validated always decides its fields.
   */
  private PucTypeControl pucTypeControl = new PucTypeControl();

}
