package com.jalratro.crosslink.purchase.regulation.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.intf.SysDomain;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class RegulationOutgoApplicationFrame extends MasterDetailFrame {
  private JPanel basicInfoPanel;

  private JLabel statusLabel;

  private JdbTextField codeField;

  private ProductInputPanel productInputPanel;

  private PssInfoPanel pssInfoPanel;

  private TableScrollPane tableScrollPane;

  private JdbButton actionButton;

  private JdbTextField tranUnitNumField;

  private StorageDataSet roaTypeDataSet;

  private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
      .getEnv("OWNER_ID");

  private Record companyRecord = null;

  private Record checkRecord = null;

  private Record destUnitRecord = null;

  private Record rcvWarehRecord = null;

  private Record abolishRecord = null;

  private Record cachedDestUnitRecord = null;

  private JdbTextField tranWarehNumField;

  /**
   * Opens the destination-unit picker only after a transfer unit is chosen, because the picker is
   * scoped to TRAN_UNIT_ID.
   */
  private class MasterDataSetDestUnitNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet set, Column column) {
      if (masterDataSet.isNull("TRAN_UNIT_NUM")
          || masterDataSet.getString("TRAN_UNIT_NUM").length() == 0) {
        JOptionPane.showMessageDialog(
            RegulationOutgoApplicationFrame.this,
            MessageFormat.format(DataModel.getDefault().getSentence(
                "MSG_FIELD_IS_REQUIRED"), DataModel.getDefault().getCaption(
                "TRAN_UNIT.TRAN_UNIT_NUM")), getTitle(),
            0);
        tranUnitNumField.requestFocusInWindow();
      } else {
        // The filter UNIT_ID != ownerId keeps the current owner unit out of the destination list.
        ConditionTree tree = new ConditionTree(new ConditionJointNode("AND"));
        ConditionLeafNode node = new ConditionLeafNode("UNIT_ID",
            1, "!=");
        node.setNumber(ownerId);
        tree.addChildLast(tree.getRoot(), node);
        RecordSet destSet = SysOwnerUnitSelectDialog.select(
            RegulationOutgoApplicationFrame.this, set
                .getBigDecimal("TRAN_UNIT_ID"), "VE", tree, false,
            true, "REGULATION_OUTGO_APPLICATION_VIEW");
        // A null result means the picker was cancelled, so the column keeps its value. The chosen
        // record is cached so that the validate step for this column can reuse it.
        if (destSet != null) {
          destUnitRecord = destSet.getRecord(0);
          Variant v = new Variant(16);
          v.setString(destUnitRecord.getField("UNIT_NUM").getString());
          return v;
        }
      }
      return null;
    }
  }

  /**
   * Fills a new master row with the owner unit from the session environment. It also adds the
   * company's default transfer warehouse and the only ROA type, where they exist.
   */
  private class MasterDataSetEditListener extends EditAdapter {
    public void inserted(final DataSet set) {
      set.setBigDecimal("UNIT_ID", ownerId);
      set.setString("UNIT_CODE", (String) Consumer.getDefaultConsumer()
          .getEnv("OWNER_CODE"));
      set.setString("UNIT_NAME", (String) Consumer.getDefaultConsumer()
          .getEnv("OWNER_NAME"));
      // set tran warehouse
      if (companyRecord != null
          && !companyRecord.getField("DFLT_TRAN_WAREH_ID").isNull())
        set.setString("TRAN_WAREH_NUM", companyRecord.getField(
            "DFLT_TRAN_WAREH_NUM").getString());
      // default the ROA type when only one is available
      if (roaTypeDataSet.rowCount() == 1)
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            set.setString("ROA_TYPE", roaTypeDataSet.getString("ROA_TYPE"));
          }
        });
    }
  }

  /**
   * Resolves a typed receiving-warehouse number against the destination unit. A destination unit
   * is required first. An empty string clears the number, id and name together.
   */
  private class MasterDataSetRcvWarehNumColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet set, Column column, Variant value) {
      BigDecimal destUnitId = set.getBigDecimal("DEST_UNIT_ID");
      // A null or zero DEST_UNIT_ID both count as no destination unit.
      if (destUnitId == null || destUnitId.intValue() == 0) {
        JOptionPane.showMessageDialog(
            RegulationOutgoApplicationFrame.this,
            MessageFormat.format(DataModel.getDefault().getSentence(
                "MSG_FIELD_IS_REQUIRED"), DataModel.getDefault().getCaption(
                "DEST_UNIT.DEST_UNIT_NUM")), getTitle(),
            0);
        codeField.requestFocusInWindow();
      } else if (value.getString().length() == 0) {
        value.setNull(1);
        set.setAssignedNull("RCV_WAREH_ID");
        set.setAssignedNull("RCV_WAREH_NAME");
      } else {
        // When the number matches the record cached by the picker, the server lookup is skipped.
        // Any other number is looked up under the destination unit with type "WH". A failed lookup
        // becomes a DataAwareException, which rejects the edit.
        if (rcvWarehRecord == null
            || !rcvWarehRecord.getField("UNIT_NUM").getString().equals(
                value.getString())) {
          VariantHolder record = new VariantHolder();
          record.value = new TransientRecordSet();
          VariantHolder reason = new VariantHolder();
          try {
            if (!SysUnitHelper.get(destUnitId, value.toString(), "WH",
                true, RegulationOutgoApplicationFrame.this, record, reason)) {
              throw new Exception((String) reason.value);
            } else {
              rcvWarehRecord = ((RecordSet) record.value).getRecord(0);
              // Replaces the typed text with the canonical UNIT_NUM from the server.
              value.setString(rcvWarehRecord.getField("UNIT_NUM").getString());
            }
          } catch (Exception e) {
            throw new DataAwareException(1004, e
                .getMessage(), column, codeField);
          }
        }
        set.setBigDecimal("RCV_WAREH_ID", rcvWarehRecord
            .getField("UNIT_ID").getNumber());
        set.setString("RCV_WAREH_NAME", rcvWarehRecord
            .getField("UNIT_NAME").getString());
        // The cache is cleared once used, so a later edit with the same text is looked up again
        // and not trusted from an old pick.
        rcvWarehRecord = null;
      }
    }
  }

  /**
   * The warehouse picker is scoped to the destination unit. A null return means cancelled, and the
   * current value is kept.
   */
  private class MasterDataSetRcvWarehNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet set, Column column) {
      BigDecimal destUnitId = set.getBigDecimal("DEST_UNIT_ID");
      if (destUnitId == null || destUnitId.intValue() == 0) {
        JOptionPane.showMessageDialog(
            RegulationOutgoApplicationFrame.this,
            MessageFormat.format(DataModel.getDefault().getSentence(
                "MSG_FIELD_IS_REQUIRED"), DataModel.getDefault().getCaption(
                "DEST_UNIT.DEST_UNIT_NUM")), getTitle(),
            0);
        codeField.requestFocusInWindow();
      } else {
        RecordSet warehSet = SysOwnerUnitSelectDialog.select(
            RegulationOutgoApplicationFrame.this, destUnitId, "WH",
            null, false, true, "");
        if (warehSet != null) {
          rcvWarehRecord = warehSet.getRecord(0);
          Variant v = new Variant(16);
          v.setString(rcvWarehRecord.getField("UNIT_NUM").getString());
          return v;
        }
      }
      return null;
    }
  }

  /**
   * Changing the ROA type may discard detail lines. If clearDetailsIfChanged refuses, the previous
   * type is written back into value, which cancels the change.
   */
  private class MasterDataSetRoaTypeColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet set, Column column, Variant value) {
      if (!clearDetailsIfChanged(DataModel.getDefault().getCaption(
          "ROA.ROA_NUM"))) {
        value.setString(set.getString("ROA_TYPE"));
        return;
      }
      // The type's flags must be loaded before they are copied into the row below.
      roaTypeControl.loadRoaType(value.getString(), roaTypeDataSet);
      // The changed flag is raised only while the derived columns are written, and the finally
      // block always lowers it again, even when a set fails.
      changed = true;
      try {
        set.setString("GBA_TYPE", roaTypeControl.gbaType);
        set.setString("BXI_ENABLED", BoolStr.getString(roaTypeControl.bxiEnabled));
        set.setString("RIA_AUTO_CHK", BoolStr.getString(roaTypeControl.riaAutoChk));
        set.setString("RIA_AUTO_GEN", BoolStr.getString(roaTypeControl.riaAutoGen));
        set.setString("RIQ_BND", BoolStr.getString(roaTypeControl.riqBnd));
        set.setString("ROQ_BND", BoolStr.getString(roaTypeControl.roqBnd));
        set.setString("RGA_AUTO_GEN", BoolStr.getString(roaTypeControl.rgaAutoGen));
        set.setString("RGA_AUTO_CHK", BoolStr.getString(roaTypeControl.rgaAutoChk));
      } finally {
        changed = false;
      }
    }
  }

  /**
   * Resolves the transfer unit, which has type "VD" under UNIT_ID. After the change, the unit
   * scope is refreshed only when a panel that depends on it is visible.
   */
  private class MasterDataSetTranUnitNumColumnChangeListener extends
      ColumnChangeAdapter {
    public void changed(DataSet set, Column column, Variant value) {
      if (pssInfoPanel.isVisible() || productInputPanel.isVisible())
        updateUnitScope();
      showRowStatus();
    }

    /**
     * The same guard as for ROA type applies: if the details are not cleared, the old unit number
     * is restored and nothing else changes.
     */
    public void validate(DataSet set, Column column, Variant value) {
      if (!clearDetailsIfChanged(DataModel.getDefault().getCaption(
          "TRAN_UNIT.TRAN_UNIT_NUM"))) {
        value.setString(set.getString("TRAN_UNIT_NUM"));
        return;
      }
      if (value.getString().length() == 0) {
        // empty input meaning to clear the field
        value.setNull(1);
        set.setAssignedNull("TRAN_UNIT_ID");
        set.setAssignedNull("TRAN_UNIT_NAME");
      } else {
        // This step reuses the record from the picker when the numbers match, otherwise it looks
        // the number up on the server. The cache is reset after use.
        if (checkRecord == null
            || !checkRecord.getField("UNIT_NUM").getString().equals(
                value.getString())) {
          VariantHolder record = new VariantHolder();
          record.value = new TransientRecordSet();
          VariantHolder reason = new VariantHolder();
          try {
            if (!SysUnitHelper.get(set.getBigDecimal("UNIT_ID"), value
                .toString(), "VD", true,
                RegulationOutgoApplicationFrame.this, record, reason)) {
              throw new Exception((String) reason.value);
            } else {
              checkRecord = ((RecordSet) record.value).getRecord(0);
              value.setString(checkRecord.getField("UNIT_NUM").getString());
            }
          } catch (Exception e) {
            throw new DataAwareException(1004, e
                .getMessage(), column, tranUnitNumField);
          }
        }
        set.setBigDecimal("TRAN_UNIT_ID", checkRecord.getField("UNIT_ID")
            .getNumber());
        set.setString("TRAN_UNIT_NAME", checkRecord.getField("UNIT_NAME")
            .getString());
        checkRecord = null;
        // clear tran wareh
        set.setAssignedNull("TRAN_WAREH_ID");
        set.setAssignedNull("TRAN_WAREH_NUM");
        set.setAssignedNull("TRAN_WAREH_NAME");
      }
    }
  }

  /**
   * The picker is scoped to the owner UNIT_ID. The selected record is cached for the validate step
   * that follows.
   */
  private class MasterDataSetTranUnitNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet set, Column column) {
      RecordSet checkSet = SysOwnerUnitSelectDialog.select(
          RegulationOutgoApplicationFrame.this, set.getBigDecimal("UNIT_ID"),
          "VD", null, false, true,
          "REGULATION_OUTGO_APPLICATION_VIEW");
      if (checkSet != null) {
        checkRecord = checkSet.getRecord(0);
        Variant v = new Variant(16);
        v.setString(checkRecord.getField("UNIT_NUM").getString());
        return v;
      }
      return null;
    }
  }

  /**
   * Resolves the transfer warehouse under TRAN_UNIT_ID, following the same cache, lookup and reset
   * pattern as the receiving warehouse.
   */
  private class MasterDataSetTranWarehNumColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet set, Column column, Variant value) {
      BigDecimal transUnitId = set.getBigDecimal("TRAN_UNIT_ID");
      // A null or zero TRAN_UNIT_ID both count as no transfer unit.
      if (transUnitId == null || transUnitId.intValue() == 0) {
        JOptionPane.showMessageDialog(RegulationOutgoApplicationFrame.this,
            MessageFormat.format(DataModel.getDefault().getSentence(
                "MSG_FIELD_IS_REQUIRED"), DataModel.getDefault().getCaption(
                "TRAN_UNIT_NUM")), getTitle(), 0);
        tranWarehNumField.requestFocusInWindow();
      } else if (value.getString().length() == 0) {
        value.setNull(1);
        set.setAssignedNull("TRAN_WAREH_ID");
        set.setAssignedNull("TRAN_WAREH_NAME");
      } else {
        if (abolishRecord == null
            || !abolishRecord.getField("UNIT_NUM").getString().equals(
                value.getString())) {
          VariantHolder record = new VariantHolder();
          record.value = new TransientRecordSet();
          VariantHolder reason = new VariantHolder();
          try {
            if (!SysUnitHelper.get(transUnitId, value.toString(),
                "WH", true, RegulationOutgoApplicationFrame.this, record,
                reason)) {
              throw new Exception((String) reason.value);
            } else {
              abolishRecord = ((RecordSet) record.value).getRecord(0);
              value.setString(abolishRecord.getField("UNIT_NUM").getString());
            }
          } catch (Exception e) {
            throw new DataAwareException(1004, e
                .getMessage(), column, tranWarehNumField);
          }
        }
        set.setBigDecimal("TRAN_WAREH_ID", abolishRecord
            .getField("UNIT_ID").getNumber());
        set.setString("TRAN_WAREH_NAME", abolishRecord.getField(
            "UNIT_NAME").getString());
        // The cached record is cleared so the next validation looks the number up again.
        abolishRecord = null;
      }
    }
  }

  /**
   * The warehouse picker is scoped to the transfer unit and is refused until a unit is set.
   */
  private class MasterDataSetTranWarehNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet set, Column column) {
      BigDecimal transUnitId = set.getBigDecimal("TRAN_UNIT_ID");
      if (transUnitId == null || transUnitId.intValue() == 0) {
        JOptionPane.showMessageDialog(RegulationOutgoApplicationFrame.this,
            MessageFormat.format(DataModel.getDefault().getSentence(
                "MSG_FIELD_IS_REQUIRED"), DataModel.getDefault().getCaption(
                "TRAN_UNIT_NUM")), getTitle(), 0);
        tranWarehNumField.requestFocusInWindow();
      } else {
        RecordSet warehSet = SysOwnerUnitSelectDialog.select(
            RegulationOutgoApplicationFrame.this, transUnitId, "WH",
            null, false, true);
        if (warehSet != null) {
          abolishRecord = warehSet.getRecord(0);
          Variant v = new Variant(16);
          v.setString(abolishRecord.getField("UNIT_NUM").getString());
          return v;
        }
      }
      return null;
    }
  }

  private RoaTypeControl roaTypeControl = new RoaTypeControl();

  private boolean changed = false;

  private RedoAction redoAction = new RedoAction();

  private UncheckAction uncheckAction = new UncheckAction();

  private SuspendAction suspendAction = new SuspendAction();

  private ResumeAction resumeAction = new ResumeAction();

  private JCheckBox bxiAssisCheckBox;

  /**
   * Holds the flags of the selected ROA type. The defaults from reset apply whenever the type is
   * not found in roaTypeSet.
   */
  class RoaTypeControl {
    String roaType, gbaType, roaNum;

    boolean bxiEnabled, bxiEnabledAlt, tranWarehReqd, delivWarehReqd, rcvWarehReqd,
        roqBnd, roqBndAlt, rgaAutoGen, rgaAutoChk, riqBnd, riqBndAlt,
        riaAutoGen, riaAutoChk;

    RoaTypeControl() {
      reset();
    }

    void reset() {
      bxiEnabled = false;
      // The *Alt flags default to true, while every other flag defaults to false.
      bxiEnabledAlt = true;
      tranWarehReqd = false;
      delivWarehReqd = false;
      rcvWarehReqd = false;
      roqBnd = false;
      roqBndAlt = true;
      rgaAutoGen = false;
      rgaAutoChk = false;
      riqBnd = false;
      riqBndAlt = true;
      riaAutoGen = false;
      riaAutoChk = false;
      gbaType = null;
    }

    /**
     * Calling reset before locate means an unknown or null code leaves the default flags and a
     * null gbaType, not the values of the previous type.
     */
    void loadRoaType(String roaTypeCode, DataSet roaTypeSet) {
      roaType = roaTypeCode;
      reset();
      DataRow row = new DataRow(roaTypeSet, new String[] { "ROA_TYPE" });
      row.setString("ROA_TYPE", roaTypeCode);
      if (roaTypeSet.locate(row, 32)) {
        gbaType = roaTypeSet.getString("GBA_TYPE");
        bxiEnabled = BoolStr.getBoolean(roaTypeSet.getString("BXI_ENABLED"));
        bxiEnabledAlt = BoolStr.getBoolean(roaTypeSet.getString("BXI_ENABLED_ALT"));
        riqBnd = BoolStr.getBoolean(roaTypeSet.getString("RIQ_BND"));
        riqBndAlt = BoolStr.getBoolean(roaTypeSet.getString("RIQ_BND_ALT"));
        roqBnd = BoolStr.getBoolean(roaTypeSet.getString("ROQ_BND"));
        roqBndAlt = BoolStr.getBoolean(roaTypeSet.getString("ROQ_BND_ALT"));
        tranWarehReqd = BoolStr.getBoolean(roaTypeSet.getString("TRAN_WAREH_REQD"));
        delivWarehReqd = BoolStr.getBoolean(roaTypeSet.getString("DELIV_WAREH_REQD"));
        rcvWarehReqd = BoolStr.getBoolean(roaTypeSet.getString("RCV_WAREH_REQD"));
        rgaAutoGen = BoolStr.getBoolean(roaTypeSet.getString("RGA_AUTO_GEN"));
        rgaAutoChk = BoolStr.getBoolean(roaTypeSet.getString("RGA_AUTO_CHK"));
        riaAutoGen = BoolStr.getBoolean(roaTypeSet.getString("RIA_AUTO_GEN"));
        riaAutoChk = BoolStr.getBoolean(roaTypeSet.getString("RIA_AUTO_CHK"));
      }
      // When a receiving warehouse is required and the row is editable, the requirement is kept
      // only if the destination unit has a domain record.
      if (rcvWarehReqd && canModifyRow() && !masterDataSet.isNull("DEST_UNIT_ID")) {
        // has dest unit, check its domain
        if (cachedDestUnitRecord == null
            || cachedDestUnitRecord.getField("UNIT_ID").getNumber().compareTo(
                masterDataSet.getBigDecimal("DEST_UNIT_ID")) != 0) {
          // missing or stale cached dest unit, load new
          VariantHolder vh = new VariantHolder();
          vh.value = new TransientRecordSet();
          VariantHolder unit = new VariantHolder();
          SysDomain sysDomain = (SysDomain) new RMIProxy(Consumer
              .getDefaultConsumer().getSession()).newStub(SysDomain.class);
          try {
            if (sysDomain.get(masterDataSet.getBigDecimal("DEST_UNIT_ID"),
                vh, unit))
              cachedDestUnitRecord = ((RecordSet) vh.value).getRecord(0);
            else
              cachedDestUnitRecord = null;
          } catch (Exception e) {
            // A lookup failure is raised as a DataAwareException, so the type change fails rather
            // than continuing with an unknown requirement.
            throw new DataAwareException(e.getMessage());
          }
        }
        // receiving warehouse is only required when the dest unit has a domain
        rcvWarehReqd = (cachedDestUnitRecord == null ? false : rcvWarehReqd);
      }
    }
  }

  /**
   * Each action passes itself to runWorkerAction, so the action instance identifies which
   * operation to run.
   */
  private class SuspendAction extends AbstractAction {
    SuspendAction() {
      super(DataModel.getDefault().getCaption("SUSPEND"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runWorkerAction(suspendAction);
    }
  }

  private class RedoAction extends AbstractAction {
    RedoAction() {
      super(DataModel.getDefault().getCaption("REDO"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runWorkerAction(redoAction);
    }
  }

  private class ResumeAction extends AbstractAction {
    ResumeAction() {
      super(DataModel.getDefault().getCaption("RESUME"), null);
    }

    public void actionPerformed(ActionEvent ae) {
      runWorkerAction(resumeAction);
    }
  }

  private class UncheckAction extends AbstractAction {
    UncheckAction() {
      super(DataModel.getDefault().getCaption("UNCHECK"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runWorkerAction(uncheckAction);
    }
  }
}
