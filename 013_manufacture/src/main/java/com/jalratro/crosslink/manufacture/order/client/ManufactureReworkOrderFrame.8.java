package com.jalratro.crosslink.manufacture.order.client;

import com.borland.dbswing.JdbTextField;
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
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.manufacture.document.client.WorkshopFrame;
import com.jalratro.crosslink.manufacture.document.intf.Workshop;
import com.jalratro.crosslink.manufacture.order.intf.ManufactureOrder;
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
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;

@SuppressWarnings("serial")
public class ManufactureReworkOrderFrame extends MasterDetailFrame {
  private JCheckBox bxiAssisInputCheckBox;

  private UncheckAction uncheckAction = new UncheckAction();

  private RedoAction redoAction = new RedoAction();

  private SuspendAction suspendAction = new SuspendAction();

  private ResumeAction resumeAction = new ResumeAction();

  private JdbTextField wsNumField;

  private JdbTextField dmdUnitNumField;

  private JdbTextField dmdWarehNumField;

  private JdbTextField mfoNumField;

  private Record mfoRecord = null;

  private Record personnelRecord = null;

  private Record dmdUnitRecord = null;

  private Record dmdWarehRecord = null;

  private ProductInputPanel productInputPanel;

  private PssInfoPanel pssInfoPanel;

  private StorageDataSet mroTypeDataSet;

  private MroTypeControl mroTypeControl = new MroTypeControl();

  // Holds the requirement flags of the currently selected rework order type.
  class MroTypeControl {
    String mroType;

    boolean mfoRequired;

    boolean delivWarehRequired;

    boolean wsRequired;

    boolean dmdUnitRequired;

    boolean dmdWarehRequired;

    boolean bxiEnabled;

    boolean bxiEnabledAlt;

    MroTypeControl() {
      this.reset();
    }

    /**
     * Defaults used when no type is chosen or the type is not found: nothing required, bxiEnabled
     * off, bxiEnabledAlt on.
     */
    void reset() {
      this.mfoRequired = false;
      this.delivWarehRequired = false;
      this.wsRequired = false;
      this.dmdUnitRequired = false;
      this.dmdWarehRequired = false;
      this.bxiEnabled = false;
      this.bxiEnabledAlt = true;
    }

    void loadMroType(String mroType, DataSet mroTypeDataSet) {
      this.mroType = mroType;
      // Clears the flags before the lookup so no requirement from the previously selected type
      // carries over.
      this.reset();

      // Looks up the row whose MRO_TYPE equals the given type. If none matches, the flags keep the
      // defaults from reset(), so everything is optional and only bxiEnabledAlt is true.
      DataRow tmpRow = new DataRow(mroTypeDataSet, new String[] {"MRO_TYPE"});
      tmpRow.setString("MRO_TYPE", mroType);

      if (mroTypeDataSet.locate(tmpRow, 32)) {
        this.mfoRequired = BoolStr.getBoolean(mroTypeDataSet
            .getString("MFO_REQD"));
        this.delivWarehRequired = BoolStr.getBoolean(mroTypeDataSet
            .getString("DELIV_WAREH_REQD"));
        this.wsRequired = BoolStr.getBoolean(mroTypeDataSet
            .getString("WS_REQD"));
        this.dmdUnitRequired = BoolStr.getBoolean(mroTypeDataSet
            .getString("DMD_UNIT_REQD"));
        this.dmdWarehRequired = BoolStr.getBoolean(mroTypeDataSet
            .getString("DMD_WAREH_REQD"));
        this.bxiEnabled = BoolStr.getBoolean(mroTypeDataSet
            .getString("BXI_ENABLED"));
        this.bxiEnabledAlt = BoolStr.getBoolean(mroTypeDataSet
            .getString("BXI_ENABLED_ALT"));
      }
    }
  }

  private StorageDataSet auxDataSet2;

  private class MasterDataSetEditListener extends EditAdapter {
    /**
     * Every new order starts as belonging to the logged-in owner unit, taken from the consumer
     * environment.
     */
    public void inserted(DataSet set) {
      set.setBigDecimal("UNIT_ID", (BigDecimal) Consumer.getDefaultConsumer()
          .getEnv("OWNER_ID"));
      set.setString("UNIT_CODE", (String) Consumer.getDefaultConsumer()
          .getEnv("OWNER_CODE"));
      set.setString("UNIT_NAME", (String) Consumer.getDefaultConsumer()
          .getEnv("OWNER_NAME"));

      // When exactly one rework order type exists, it is filled in automatically. The assignment
      // is queued with invokeLater, so it runs after this insert notification has returned;
      // setting MRO_TYPE then fires the type change listener, which loads that type's flags.
      if (mroTypeDataSet.rowCount() == 1) {
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            set.setString("MRO_TYPE", mroTypeDataSet.getString("MRO_TYPE"));
          }
        });
      }
    }
  }

  private class MasterDataSetMfoNumColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet set, Column column, Variant newValue) {
      // An empty order number is stored as null, and the workshop, demand unit and demand
      // warehouse it had filled in are cleared with it.
      if (newValue.getString().length() == 0) {
        newValue.setNull(1);
        set.setAssignedNull("WS_ID");
        set.setAssignedNull("WS_NUM");
        set.setAssignedNull("WS_NAME");
        set.setAssignedNull("DMD_UNIT_ID");
        set.setAssignedNull("DMD_UNIT_NUM");
        set.setAssignedNull("DMD_UNIT_NAME");
        set.setAssignedNull("DMD_WAREH_ID");
        set.setAssignedNull("DMD_WAREH_NUM");
        set.setAssignedNull("DMD_WAREH_NAME");
      } else {
        // mfoRecord is reused only if it was just picked in the lookup dialog for this same
        // number. Otherwise the order is fetched remotely using the row's UNIT_ID and the typed
        // number.
        if (mfoRecord == null
            || !mfoRecord.getField("MFO_NUM").getString()
                .equals(newValue.getString())) {
          ManufactureOrder mfo = (ManufactureOrder) new RMIProxy(Consumer
              .getDefaultConsumer().getSession()).newStub(ManufactureOrder.class);

          VariantHolder recordSet = new VariantHolder();

          // Only the first of the two result sets is prepared and read; the order header is taken
          // from its first record.
          RecordSet[] recordSet2 = new RecordSet[2];
          recordSet2[0] = new TransientRecordSet();
          recordSet.value = recordSet2;

          VariantHolder errorMessage = new VariantHolder();

          try {
            BigDecimal unitId = set.getBigDecimal("UNIT_ID");
            String mfoNum = newValue.getString();

            if (!mfo.get(new Object[] {unitId, mfoNum}, recordSet,
                errorMessage)) {
              throw new Exception((String) errorMessage.value);
            }

            mfoRecord = ((RecordSet[]) recordSet.value)[0].getRecord(0);
          } catch (Exception e) {
            // Any lookup failure, including a false return with its server message, is rethrown
            // tied to the column and field, so the new value is rejected.
            throw new DataAwareException(1004,
                e.getMessage(), column, mfoNumField);
          }
        }

        // The order's workshop, demand unit and demand warehouse overwrite whatever the row held,
        // including null values.
        set.setBigDecimal("WS_ID", mfoRecord.getField("WS_ID").getNumber());
        set.setString("WS_NUM", mfoRecord.getField("WS_NUM").getString());
        set.setString("WS_NAME", mfoRecord.getField("WS_NAME").getString());

        set.setBigDecimal("DMD_UNIT_ID", mfoRecord.getField("DMD_UNIT_ID")
            .getNumber());
        set.setString("DMD_UNIT_NUM", mfoRecord.getField("DMD_UNIT_NUM")
            .getString());
        set.setString("DMD_UNIT_NAME", mfoRecord.getField("DMD_UNIT_NAME")
            .getString());

        set.setBigDecimal("DMD_WAREH_ID", mfoRecord.getField("DMD_WAREH_ID")
            .getNumber());
        set.setString("DMD_WAREH_NUM", mfoRecord.getField("DMD_WAREH_NUM")
            .getString());
        set.setString("DMD_WAREH_NAME", mfoRecord.getField("DMD_WAREH_NAME")
            .getString());

        // Cleared after use so the next typed number always triggers a fresh lookup instead of
        // reusing a stale record.
        mfoRecord = null;
      }
    }
  }

  private class MasterDataSetMroTypeColumnChangeListener extends
      ColumnChangeAdapter {
    public void changed(DataSet set, Column column, Variant newValue) {
      mroTypeControl.loadMroType(newValue.getString(), mroTypeDataSet);
      set.setString("BXI_ENABLED", BoolStr
          .getString(mroTypeControl.bxiEnabled));
    }
  }

  private class MasterDataSetWsNumColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet set, Column column, Variant newValue) {
      if (newValue.getString().length() == 0) {
        newValue.setNull(1);
        set.setAssignedNull("WS_ID");
        set.setAssignedNull("WS_NUM");
        set.setAssignedNull("WS_NAME");
      } else {
        // Same pattern as the order number: a record chosen in the workshop dialog skips the
        // remote lookup when its WS_NUM matches. personnelRecord is reset to null afterwards.
        if (personnelRecord == null
            || !personnelRecord.getField("WS_NUM").getString()
                .equals(newValue.getString())) {
          Workshop personnel = (Workshop) new RMIProxy(Consumer.getDefaultConsumer()
              .getSession()).newStub(Workshop.class);

          VariantHolder recordSet = new VariantHolder();
          recordSet.value = new TransientRecordSet();

          VariantHolder errorMessage = new VariantHolder();

          try {
            BigDecimal unitId = set.getBigDecimal("UNIT_ID");
            String wsNum = newValue.getString();

            if (!personnel.get(new Object[] {unitId, wsNum},
                recordSet, errorMessage)) {
              throw new Exception((String) errorMessage.value);
            }

            personnelRecord = ((RecordSet) recordSet.value).getRecord(0);
          } catch (Exception e) {
            throw new DataAwareException(1004,
                e.getMessage(), column, wsNumField);
          }
        }

        set.setBigDecimal("WS_ID", personnelRecord.getField("WS_ID")
            .getNumber());
        set.setString("WS_NUM", personnelRecord.getField("WS_NUM").getString());
        set.setString("WS_NAME", personnelRecord.getField("WS_NAME").getString());

        personnelRecord = null;
      }
    }
  }

  private class MasterDataSetWsNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet set, Column column) {
      // Stores the picked workshop in personnelRecord so that the validate step triggered by the
      // returned number can use it directly. Cancelling returns null and leaves the value
      // unchanged.
      RecordSet recordSet = new WorkshopFrame().select(ManufactureReworkOrderFrame.this, null,
          true);

      if (recordSet != null) {
        personnelRecord = recordSet.getRecord(0);

        Variant v = new Variant(16);

        v.setString(personnelRecord.getField("WS_NUM").getString());

        return v;
      } else {
        return null;
      }
    }
  }

  private class MasterDataSetDmdUnitNumColumnChangeListener extends
      ColumnChangeAdapter {
    public void changed(DataSet set, Column column, Variant newValue) {
      // The warehouse scope is refreshed only while one of the panels that depend on it is
      // showing.
      if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
        refreshWarehouseScope();
      }
    }

    public void validate(DataSet set, Column column, Variant newValue) {
      if (newValue.getString().length() == 0) {
        newValue.setNull(1);
        set.setAssignedNull("DMD_UNIT_ID");
        set.setAssignedNull("DMD_UNIT_NUM");
        set.setAssignedNull("DMD_UNIT_NAME");
      } else {
        if (dmdUnitRecord == null
            || !dmdUnitRecord.getField("UNIT_NUM").getString()
                .equals(newValue.getString())) {
          VariantHolder recordSet = new VariantHolder();
          recordSet.value = new TransientRecordSet();

          VariantHolder errorMessage = new VariantHolder();

          try {
            // Demand units are looked up among the owner's units of kind "VE". The value is then
            // replaced with the UNIT_NUM the lookup returns, so the column holds that form and not
            // the raw typed text.
            if (!SysUnitHelper.get(
                (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
                newValue.toString(), "VE", true, ManufactureReworkOrderFrame.this, recordSet, errorMessage)) {
              throw new Exception((String) errorMessage.value);
            }

            dmdUnitRecord = ((RecordSet) recordSet.value).getRecord(0);
            newValue.setString(dmdUnitRecord.getField("UNIT_NUM").getString());
          } catch (Exception e) {
            throw new DataAwareException(1004,
                e.getMessage(), column, dmdUnitNumField);
          }
        }

        set.setBigDecimal("DMD_UNIT_ID", dmdUnitRecord.getField("UNIT_ID")
            .getNumber());
        set.setString("DMD_UNIT_NUM", dmdUnitRecord.getField("UNIT_NUM")
            .getString());
        set.setString("DMD_UNIT_NAME", dmdUnitRecord.getField("UNIT_NAME")
            .getString());

        dmdUnitRecord = null;
      }
      
      // Runs on both the clearing path and the lookup path, so the row status reflects the new
      // demand unit either way.
      showRowStatus();
    }
  }

  private class MasterDataSetDmdUnitNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet set, Column column) {
      // Lists the owner's units of kind "VE". The selection is kept in dmdUnitRecord for the
      // validate step that follows.
      RecordSet recordSet = SysOwnerUnitSelectDialog.select(ManufactureReworkOrderFrame.this,
          (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), "VE",
          null, false, true);

      if (recordSet != null) {
        dmdUnitRecord = recordSet.getRecord(0);

        Variant v = new Variant(16);

        v.setString(dmdUnitRecord.getField("UNIT_NUM").getString());

        return v;
      } else {
        return null;
      }
    }
  }

  private class MasterDataSetDmdWarehNumColumnChangeListener extends
      ColumnChangeAdapter {
    public void changed(DataSet set, Column column, Variant newValue) {
      if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
        refreshWarehouseScope();
      }
    }

    public void validate(DataSet set, Column column, Variant newValue)
        throws Exception {
      if (newValue.getString().length() == 0) {
        newValue.setNull(1);
        set.setAssignedNull("DMD_WAREH_ID");
        set.setAssignedNull("DMD_WAREH_NUM");
        set.setAssignedNull("DMD_WAREH_NAME");
      } else {
        BigDecimal dmdUnitId;

        // A warehouse can only be resolved inside a demand unit. A null or zero DMD_UNIT_ID
        // rejects the value and moves focus to the demand unit field.
        if ((dmdUnitId = set.getBigDecimal("DMD_UNIT_ID")) == null
            || dmdUnitId.intValue() == 0) {
          dmdUnitNumField.requestFocusInWindow();
          throw new Exception(MessageFormat.format(DataModel.getDefault()
              .getSentence("MSG_FIELD_IS_REQUIRED"), DataModel.getDefault()
              .getCaption("DMD_UNIT.DMD_UNIT_NUM")));
        }

        // dmdWarehRecord is reused when it came from the dialog for this same UNIT_NUM, and is
        // cleared after its fields are copied.
        if (dmdWarehRecord == null
            || !dmdWarehRecord.getField("UNIT_NUM").getString()
                .equals(newValue.getString())) {
          VariantHolder recordSet = new VariantHolder();
          recordSet.value = new TransientRecordSet();

          VariantHolder errorMessage = new VariantHolder();

          try {
            // The warehouse lookup uses kind "WH" and is scoped to the row's demand unit, not the
            // owner.
            if (!SysUnitHelper.get(dmdUnitId, newValue.toString(), "WH", true, ManufactureReworkOrderFrame.this, recordSet, errorMessage)) {
              throw new Exception((String) errorMessage.value);
            }

            dmdWarehRecord = ((RecordSet) recordSet.value).getRecord(0);
            newValue.setString(dmdWarehRecord.getField("UNIT_NUM").getString());
          } catch (Exception e) {
            throw new DataAwareException(1004,
                e.getMessage(), column, dmdWarehNumField);
          }
        }

        set.setBigDecimal("DMD_WAREH_ID", dmdWarehRecord.getField("UNIT_ID")
            .getNumber());
        set.setString("DMD_WAREH_NUM", dmdWarehRecord.getField("UNIT_NUM")
            .getString());
        set.setString("DMD_WAREH_NAME", dmdWarehRecord.getField("UNIT_NAME")
            .getString());

        dmdWarehRecord = null;
      }
    }
  }

  private class MasterDataSetDmdWarehNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet set, Column column) {
      // The dialog is not opened until a demand unit is set, because the warehouse list is scoped
      // to it. The user gets the same required-field message as in validate.
      if (set.isNull("DMD_UNIT_ID")) {
        JOptionPane.showMessageDialog(
            ManufactureReworkOrderFrame.this,
            MessageFormat.format(DataModel.getDefault().getSentence(
                "MSG_FIELD_IS_REQUIRED"), DataModel.getDefault().getCaption(
                "DMD_UNIT.DMD_UNIT_NUM")), getTitle(),
            0);

        dmdUnitNumField.requestFocusInWindow();

        return null;
      }

      RecordSet recordSet = SysOwnerUnitSelectDialog.select(ManufactureReworkOrderFrame.this, set
          .getBigDecimal("DMD_UNIT_ID"), "WH", null, false, true);

      if (recordSet != null) {
        dmdWarehRecord = recordSet.getRecord(0);

        Variant v = new Variant(16);

        v.setString(dmdWarehRecord.getField("UNIT_NUM").getString());

        return v;
      } else {
        return null;
      }
    }
  }

  /**
   * Each of these actions passes itself to runAction, which dispatches on the action instance.
   */
  private class RedoAction extends AbstractAction {
    RedoAction() {
      super(DataModel.getDefault().getCaption("REDO"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(redoAction);
    }
  }

  private class UncheckAction extends AbstractAction {
    UncheckAction() {
      super(DataModel.getDefault().getCaption("UNCHECK"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(uncheckAction);
    }
  }

  private class SuspendAction extends AbstractAction {
    SuspendAction() {
      super(DataModel.getDefault().getCaption("SUSPEND"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(suspendAction);
    }
  }

  private class ResumeAction extends AbstractAction {
    ResumeAction() {
      super(DataModel.getDefault().getCaption("RESUME"), null);
    }

    public void actionPerformed(ActionEvent e) {
      runAction(resumeAction);
    }
  }

  private class MasterDataSetMfoNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet set, Column column) {
      // The picker offers only orders matching all four conditions: progress CK, effective, not
      // suspended and not cancelled.
      ConditionTree conditionTree = new ConditionTree();
      conditionTree.setRoot(new ConditionJointNode("AND"));

      ConditionLeafNode leafNode;

      leafNode = new ConditionLeafNode("PROGRESS", 22, "=");
      leafNode.setString("CK");
      conditionTree.addChildLast(conditionTree.getRoot(), leafNode);

      leafNode = new ConditionLeafNode("EFFECTIVE", 22, "=");
      leafNode.setString("T");
      conditionTree.addChildLast(conditionTree.getRoot(), leafNode);

      leafNode = new ConditionLeafNode("SUSPENDED", 22, "=");
      leafNode.setString("F");
      conditionTree.addChildLast(conditionTree.getRoot(), leafNode);

      leafNode = new ConditionLeafNode("CANCELLED", 22, "=");
      leafNode.setString("F");
      conditionTree.addChildLast(conditionTree.getRoot(), leafNode);

      RecordSet recordSet = DocHelper.select(ManufactureReworkOrderFrame.this, "MFO", conditionTree,
          false, true);

      if (recordSet != null) {
        // Kept so that validating the returned number reuses this record instead of querying
        // again.
        mfoRecord = recordSet.getRecord(0);

        Variant v = new Variant(16);
        v.setString(mfoRecord.getField("MFO_NUM").getString());

        return v;
      } else {
        return null;
      }
    }
  }

  private class MfoNumFieldMouseListener extends MouseAdapter {
    @Override
    public void mouseClicked(MouseEvent e) {
      // A double-click opens the referenced manufacture order, but only when a row exists and both
      // UNIT_ID and MFO_NUM are non-empty.
      if (e.getClickCount() >= 2
          && masterDataSet.getRowCount() > 0
          && !masterDataSet.getBigDecimal("UNIT_ID").toString()
              .equals("")
          && !masterDataSet.getString("MFO_NUM").equals("")) {
        DocHelper.showByKey(
            ManufactureReworkOrderFrame.this,
            "MFO",
            new Object[] {masterDataSet.getBigDecimal("UNIT_ID"),
                masterDataSet.getString("MFO_NUM")});
      }
    }
  }
}
