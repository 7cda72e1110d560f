package com.jalratro.crosslink.logistics.admeasure.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.BoxInputPanel;
import com.jalratro.crosslink.logistics.admeasure.intf.AdmeasurePlan;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

public class BoxAllocateFrame extends FunctionFrame {

  private ReclaimAction reclaimAction = new ReclaimAction();
  private JButton clearFilterButton;
  private JComboBox planComboBox;
  private JButton perspectiveButton;
  private JPopupMenu perspectiveMenu;
  private JMenuItem cardPanelMenuItem;
  private JdbButton filterButton;
  private JLabel slcTypeLabel;
  private JdbComboBox slcTypeCombo;
  private JComboBox contractTypeCombo;
  private JLabel ibcTypeLabel;
  private JdbComboBox ibcTypeCombo;
  private JCheckBox bxiEnabledCheck;
  private JTabbedPane mainTabbedPane;
  private CardLayout cardLayout;
  private JPanel cardPanel;
  private JButton actionButton;
  private JButton queryButton;
  private JButton ibcTypeButton;
  private JPanel shopPanel;
  private JPanel resultPanel;
  private JdbTable resultTable;
  private JdbTable detailTable;
  private boolean initialized = false;
  private String allocateMode = "";
  private JMenuItem shopPanelMenuItem;
  private JComboBox shopNumCombo;
  private JCheckBox allocateCheckBox;
  private BoxInputPanel boxInputPanel;
  private StorageDataSet adpDataSet;
  private StorageDataSet vendeeDataSet;
  private StorageDataSet shopDataSet;
  private StorageDataSet stockDataSet;
  private StorageDataSet adpBoxDataSet;
  private StorageDataSet allocDataSet;
  private StorageDataSet slcTypeDataSet;
  private StorageDataSet ibcTypeDataSet;
  private VisibleWireWorker wireWorker = new VisibleWireWorker();
  private boolean changed = false;
  private boolean suppressEvents = false;
  private boolean boxCountFlag = false;// 是否考虑裸箱数量
  private boolean allocating = false;
  private boolean slcMode;
  private final BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
      .getEnv("OWNER_ID");
  private ShopDeleteAction shopDeleteAction = new ShopDeleteAction();
  private StockSelectAction stockSelectAction = new StockSelectAction();

  private String unitType;

  private class AdpVendeeDataSetEditListener extends EditAdapter {

    @Override
    public void adding(DataSet dataSet, ReadWriteRow buffer) throws Exception {

      if (suppressEvents)
        return;

      validateRowUnits(buffer, null);
      shopNumCombo.removeAllItems();
      RecordSet rcdSet = new RecordSet();
      DataSetHelper
          .saveToRecordSet(vendeeDataSet, rcdSet, true, null);
      Vector vec = new Vector();
      for (int i = 0; i < rcdSet.recordCount(); i++) {
        vec.add(new CodeValue(rcdSet.getRecord(i).getField(
            "VENDEE_NUM").getString(), rcdSet.getRecord(i)
            .getField("VENDEE_NAME").getString()));
      }
      shopNumCombo.setModel(new DefaultComboBoxModel(vec));
    }

    @Override
    public void updating(DataSet dataSet, ReadWriteRow buffer,
        ReadRow oldBuffer) throws Exception {

      if (suppressEvents)
        return;

      validateRowUnits(buffer, oldBuffer);
      shopNumCombo.removeAllItems();
      RecordSet rcdSet = new RecordSet();
      DataSetHelper
          .saveToRecordSet(vendeeDataSet, rcdSet, true, null);
      Vector vec = new Vector();
      for (int i = 0; i < rcdSet.recordCount(); i++) {
        vec.add(new CodeValue(rcdSet.getRecord(i).getField(
            "VENDEE_NUM").getString(), rcdSet.getRecord(i)
            .getField("VENDEE_NAME").getString()));
      }
      shopNumCombo.setModel(new DefaultComboBoxModel(vec));
    }

    @Override
    public void deleting(DataSet dataSet) throws Exception {

      // Nothing cascades for a row that was never saved or that has no VENDEE_ID, and no rows are
      // removed while events are suppressed during bulk work.
      if (suppressEvents || dataSet.isEditingNewRow()
          || dataSet.isNull("VENDEE_ID"))
        return;

      try {
        // Row removal runs with the mode filter switched on, and the finally block switches it off
        // again even if removal throws, so the view is never left filtered.
        refilterByMode(true);
        removeRowsByRcvUnit(dataSet.getBigDecimal("VENDEE_ID"));
      } finally {
        refilterByMode(false);
      }
      shopNumCombo.removeAllItems();
      RecordSet rcdSet = new RecordSet();
      DataSetHelper
          .saveToRecordSet(vendeeDataSet, rcdSet, true, null);
      Vector vec = new Vector();
      for (int i = 0; i < rcdSet.recordCount(); i++) {
        vec.add(new CodeValue(rcdSet.getRecord(i).getField(
            "VENDEE_NUM").getString(), rcdSet.getRecord(i)
            .getField("VENDEE_NAME").getString()));
      }
      shopNumCombo.setModel(new DefaultComboBoxModel(vec));
    }
  }

  private class AdpVdeDataSetVendeeNumColumnCustomEditListener
      implements ColumnCustomEditListener {

    public Variant customEdit(DataSet dataSet, Column column) {
      boolean oneUnitOnly = false;
      // Both VENDEE modes allow only one unit per pick and pass the "BOX_ALLOCATE" tag to the
      // select dialog. The other modes pass null.
      if (allocateMode.equals("VENDEE")
          || allocateMode.equals("VENDEE AND WAREHOUSE"))
        oneUnitOnly = true;

      RecordSet rcdSet = SysOwnerUnitSelectDialog.select(
          BoxAllocateFrame.this, ownerId, "VE", null, false,
          true, oneUnitOnly ? "BOX_ALLOCATE" : null);
      if (rcdSet != null) {
        // Variant type 16 is the one set here with setString for UNIT_NUM.
        Variant value = new Variant(16);
        // Only the first record of the selection is used. A null return means the dialog was
        // cancelled and the column value stays unchanged.
        value.setString(rcdSet.getRecord(0).getField("UNIT_NUM").getString());
        return value;
      }
      return null;
    }
  }

  private class AllocAction extends AbstractAction {

    AllocAction() {
      super(DataModel.getDefault().getCaption("ALLOCATE"), null);
      if (!Beans.isDesignTime())
        putValue("SmallIcon", new ImageIcon(getClass()
            .getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/allocate.png")));
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "ALLOCATE"));
    }

    public void actionPerformed(ActionEvent ae) {// 分仓
      // 提交之前，需做进行校验
      if (shopNumCombo.getSelectedItem() == null
          || ((CodeValue)shopNumCombo.getSelectedItem()).code.toString().length() == 0) {
        JOptionPane
            .showMessageDialog(
                BoxAllocateFrame.this,
                MessageFormat
                    .format(
                        DataModel.getDefault().getSentence(
                            "MSG_FIELD_IS_REQUIRED"),
                        DataModel.getDefault().getCaption(
                            "RCV_UNIT.RCV_UNIT_NUM")),
                BoxAllocateFrame.this.getTitle(),
                JOptionPane.ERROR_MESSAGE);
        shopNumCombo.requestFocusInWindow();
        return;
      }
      String unitNum = ((CodeValue)shopNumCombo.getSelectedItem()).code.toString();
      int selectedRows[] = resultTable.getSelectedRows();

      if (selectedRows.length > 0) {
        // Both flags are set so that the per-row RCV_UNIT_NUM writes do not fire the edit
        // listeners; the finally block clears them even if a write fails.
        allocating = true;
        suppressEvents = true;
        try {
          // Each selected table index is taken as a row position in adpBoxDataSet, which only
          // holds while resultTable shows that data set in the same order.
          for (int i = 0; i < selectedRows.length; i++) {
            adpBoxDataSet.goToRow(selectedRows[i]);
            adpBoxDataSet.setString("RCV_UNIT_NUM", unitNum);
          }
        } finally {
          allocating = false;
          suppressEvents = false;
        }
        changed = true;
        // The changes are reloaded only once, after the loop, not once per row.
        loadData();
      }
    }
  }

  private class BoxAssisInputCheckItemListener implements ItemListener {

    public void itemStateChanged(ItemEvent ie) {

      boxInputPanel.setVisible(allocateCheckBox.isSelected());
    }
  }

  private class BxiEnabledCheckActionListener implements ActionListener {

    public void actionPerformed(ActionEvent ae) {
      stockDataSet.empty();
      stockDataSet.reset();
      adpBoxDataSet.empty();
      adpBoxDataSet.reset();
      allocDataSet.empty();
      // This uses the old boxCountFlag, because the flag is only updated from the check box a few
      // lines down. updateColumnVisibility() then runs with the new value.
      allocDataSet.getColumn("RCV_BOX_SUM").setVisible(
          boxCountFlag ? 1 : 0);
      // Setting the data set to null and back makes the table rebuild its columns, so the
      // visibility change shows.
      detailTable.setDataSet(null);
      detailTable.setDataSet(allocDataSet);
      if (bxiEnabledCheck.isSelected()) {
        boxCountFlag = true;
      } else {
        boxCountFlag = false;
      }
      updateColumnVisibility();
      try {
        loadSlcList();
        // The type lists are reloaded and the query buttons are clicked in order, SLC first and
        // then IBC, before loadData() runs.
        queryButton.doClick();
        loadIbcList();
        ibcTypeButton.doClick();
        // A type is chosen automatically only when no plan is picked (index 0 or none) and exactly
        // one type is on offer for the current mode.
        if (planComboBox.getSelectedIndex() <= 0) {
          if (slcMode && slcTypeCombo.getItemCount() == 1) {
            slcTypeCombo.setSelectedIndex(0);
          } else if (!slcMode && ibcTypeCombo.getItemCount() == 1) {
            ibcTypeCombo.setSelectedIndex(0);
          }
        }
        loadData();
      } catch (Exception ex) {
        JOptionPane.showMessageDialog(
            BoxAllocateFrame.this, ExceptionFormat.format(ex),
            BoxAllocateFrame.this.getTitle(),
            JOptionPane.ERROR_MESSAGE);
      }
    }
  }

  private class CancelAction extends AbstractAction {

    public CancelAction() {
      super(DataModel.getDefault().getCaption("CANCEL"), null);
      if (!Beans.isDesignTime())
        putValue("SmallIcon", new ImageIcon(getClass().getClassLoader()
            .getResource("com/jalratro/workbench/resources/buttons/cancel.png")));
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "CANCEL"));
    }

    public void actionPerformed(ActionEvent ae) {

      try {
        // While the data sets are cancelled and reset, events stay suppressed so the vendee
        // listener does not cascade removals or rebuild the combo. loadData() runs in the finally
        // block, so the screen reloads even if a cancel throws.
        suppressEvents = true;

        adpDataSet.cancel();
        adpDataSet.reset();
        vendeeDataSet.cancel();
        vendeeDataSet.reset();
        shopDataSet.cancel();
        shopDataSet.reset();
        stockDataSet.empty();
        allocDataSet.cancel();
        allocDataSet.reset();
        adpBoxDataSet.cancel();
        adpBoxDataSet.reset();
      } finally {
        suppressEvents = false;
        changed = false;

        loadData();
      }
    }
  }

  private class CloseAction extends AbstractAction {

    public CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);
      if (!Beans.isDesignTime())
        putValue("SmallIcon", new ImageIcon(getClass().getClassLoader()
            .getResource("com/jalratro/workbench/resources/buttons/close.png")));
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "CLOSE"));
    }

    public void actionPerformed(ActionEvent ae) {

      // Raises frame event id 25550 through FunctionFrame, which takes care of closing.
      fireInternalFrameEvent(25550);
    }
  }

  private enum ContractType {
    SLC_TYPE, IBC_TYPE;
  }

  private enum DataSetType {
    ADP_VDE, ADP_SHOP, ADP_DTL, ADP_TD_DTL, ADP_BXI, ADP_DTL_ALLOC, ADP_BXI_ALLOC,
    DTL_ALLOC, DTL_TD_ALLOC, BXI_ALLOC, ADP_BOX;
  }

  class DocTypeControl {

    private boolean cmsFlag = false;
    private boolean spotFlag = false;
    private String pscType;
    private boolean warehouseRequired = false;

    void loadDocType() {
      clearDocType();
      if (slcMode) {
        // In SLC mode, the matching SLC type row supplies the warehouse-required, CMS, spot and
        // PSC settings.
        String slcType = adpDataSet.getString("SLC_TYPE");
        Variant field = new Variant();
        for (int i = 0; i < slcTypeDataSet.getRowCount(); i++) {
          slcTypeDataSet.getVariant("SLC_TYPE", i, field);
          // field.getString() is compared first, so a null type on adpDataSet matches no row and
          // every flag keeps the value clearDocType() gave it.
          if (field.getString().equals(slcType)) {
            slcTypeDataSet.getVariant("RCV_WAREH_REQD", i, field);
            warehouseRequired = BoolStr.getBoolean(field
                .getString());
            slcTypeDataSet.getVariant("IS_CMS", i, field);
            cmsFlag = BoolStr.getBoolean(field.getString());
            slcTypeDataSet.getVariant("IS_SPOT", i, field);
            spotFlag = BoolStr.getBoolean(field.getString());
            slcTypeDataSet.getVariant("PSC_TYPE", i, field);
            pscType = field.getString();
            break;
          }
        }
      } else {
        // In IBC mode only the spot flag is read. The other settings keep their cleared values.
        String ibcType = adpDataSet.getString("IBC_TYPE");
        Variant field = new Variant();
        for (int j = 0; j < ibcTypeDataSet.getRowCount(); j++) {
          ibcTypeDataSet.getVariant("IBC_TYPE", j, field);
          if (field.getString().equals(ibcType)) {
            ibcTypeDataSet.getVariant("IS_SPOT", j, field);
            spotFlag = BoolStr.getBoolean(field.getString());
            break;
          }
        }
      }
    }

    void clearDocType() {
      pscType = null;
      cmsFlag = false;
      spotFlag = false;
      warehouseRequired = false;
    }
  }

  private class GenerateAction extends AbstractAction {

    public GenerateAction() {
      super(DataModel.getDefault().getCaption("GENERATE"), null);
      if (!Beans.isDesignTime())
        putValue("SmallIcon", new ImageIcon(getClass().getClassLoader()
            .getResource("com/jalratro/workbench/resources/buttons/generate.png")));
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "GENERATE"));
    }

    public void actionPerformed(ActionEvent ae) {

      class GenerateWorker implements WireWorker.Worker {

        public Object work() throws Throwable {
          // The progress parameters are passed along so the server can report back to the wire
          // worker.
          HashMap inputParams = new HashMap();
          putProgressParams(inputParams);
          VariantHolder xMessage = new VariantHolder();
          AdmeasurePlan stub = (AdmeasurePlan) new RMIProxy(
              Consumer.getDefaultConsumer().getSession())
              .newStub(AdmeasurePlan.class);
          if (!stub.generate(new Object[] {
              ownerId,
              planComboBox.getSelectedItem().toString() },
              inputParams, xMessage))
            throw new RemoteException((String) xMessage.value);

          // Once generate succeeds, the same owner and plan key is passed to remove. A false
          // result from either call raises the server's message as a RemoteException.
          if (!stub.remove(new Object[] {
              ownerId,
              planComboBox.getSelectedItem().toString() },
              xMessage))
            throw new RemoteException((String) xMessage.value);
          return null;
        }
      }
      wireWorker.setWorker(new GenerateWorker());

      class GenerateHook implements WireWorker.Hook {

        public void hook(Object o) {
          // The hook clears itself and the corrector and resumer, so the next use of the shared
          // wireWorker starts without them.
          wireWorker.setHook(null);
          wireWorker.setCorrector(null);
          wireWorker.setResumer(null);
          JOptionPane.showMessageDialog(BoxAllocateFrame.this, DataModel
              .getDefault().getSentence("MSG_DONE"),
              BoxAllocateFrame.this.getTitle(),
              JOptionPane.INFORMATION_MESSAGE);
          // The plan list refresh is posted to run later on the event thread, so it happens after
          // the message dialog is dismissed and after loadData() below.
          SwingUtilities.invokeLater(new Runnable() {

            public void run() {
              refreshPlanList((byte) 3, "");
            }
          });
          changed = false;
          loadData();
        }
      }
      wireWorker.setHook(new GenerateHook());
      wireWorker.start();
    }
  }

  private class NewAction extends AbstractAction {

    public NewAction() {
      super(DataModel.getDefault().getCaption("NEW"), null);
      if (!Beans.isDesignTime())
        putValue("SmallIcon", new ImageIcon(getClass().getClassLoader()
            .getResource("com/jalratro/workbench/resources/buttons/add.png")));
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "NEW"));
    }

    public void actionPerformed(ActionEvent ae) {

      // Nothing happens before the plan data set has been opened.
      if (!adpDataSet.isOpen())
        return;
      // Index 0 stands for no plan, which puts the frame into new-plan state.
      planComboBox.setSelectedIndex(0);
      changed = true;
      loadData();
    }
  }

  private class PerspectiveAction extends AbstractAction {

    public PerspectiveAction() {
      super(DataModel.getDefault().getCaption("PERSPECTIVE"), null);
      if (!Beans.isDesignTime())
        putValue("SmallIcon", new ImageIcon(getClass().getClassLoader()
            .getResource("com/jalratro/workbench/resources/buttons/functions.png")));
      putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
          "PERSPECTIVE"));
    }

    public void actionPerformed(ActionEvent ae) {
      perspectiveMenu.show(perspectiveButton, 0, perspectiveButton
          .getHeight());
    }
  }

  private class PerspectiveMenuItemActionListener implements ActionListener {

    public void actionPerformed(ActionEvent ae) {

      // Menu items that are neither card nor shop fall through to the result panel.
      mainTabbedPane
          .setSelectedComponent(ae.getSource() == cardPanelMenuItem ? cardPanel
              : ae.getSource() == shopPanelMenuItem ? shopPanel : resultPanel);
    }
  }

  private class RcvUnitTypeComboItemListener implements ItemListener {

    public void itemStateChanged(ItemEvent ie) {

      // Only SELECTED events are handled, so a single switch is not processed twice because of the
      // paired DESELECTED event.
      if (ie.getStateChange() == ItemEvent.SELECTED) {
        String ownContractType = ((CodeValue) contractTypeCombo
            .getSelectedItem()).code.toString();

        // Any contract type code other than "SLC_TYPE" puts the frame into IBC mode.
        slcMode = ownContractType.equals("SLC_TYPE");
        cardLayout.show(cardPanel, slcMode ? "vendeePanel"
            : "shopPanel");
        updateContractType();

        slcTypeCombo.setVisible(slcMode);
        slcTypeLabel.setVisible(slcMode);
        ibcTypeCombo.setVisible(!slcMode);
        ibcTypeLabel.setVisible(!slcMode);

        // The UI always follows the mode, but data edits are skipped while events are suppressed.
        if (suppressEvents) {
          return;
        }
        // Only on a new row is the other mode's type field cleared, so the record never carries
        // both an SLC and an IBC type.
        if (adpDataSet.isEditingNewRow()//新增才有意义
            && !adpDataSet.isNull(slcMode ? "IBC_TYPE" : "SLC_TYPE")) {
          adpDataSet.setAssignedNull(slcMode ? "IBC_TYPE" : "SLC_TYPE");
        }
        // When the new mode offers just one type, it is selected automatically.
        if (slcMode && slcTypeCombo.getItemCount() == 1) {
          slcTypeCombo.setSelectedIndex(0);
        } else if (!slcMode && ibcTypeCombo.getItemCount() == 1) {
          ibcTypeCombo.setSelectedIndex(0);
        }

      }
    }
  }

}
