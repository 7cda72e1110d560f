package com.jalratro.crosslink.logistics.admeasure.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.CaInfoPanel;
import com.jalratro.crosslink.logistics.admeasure.intf.AdmeasurePlan;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.swing.JOptionPane;
import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;

@SuppressWarnings("serial")
public class RestockAdmeasureFrame extends FunctionFrame {
  private JCheckBox detailCheckBox;

  private JRadioButton dynamicModeRadio;

  private JRadioButton staticModeRadio;

  private ButtonGroup buttonGroup;

  private JdbComboBox modeComboBox;

  private JButton perspectiveButton;

  private JPopupMenu perspectivePopupMenu;

  private JMenuItem firstPerspectiveMenuItem;

  private JMenuItem menuItem;

  private JTabbedPane tabbedPane;

  private JPanel cardPanel;

  private JPanel secondPerspectivePanel;

  private TableScrollPane tableScrollPane;

  private JPanel optionCardPanel;

  private CardLayout optionCardLayout;

  private JComboBox docTypeComboBox;

  private JPanel resultTabPanel;

  private CaInfoPanel caInfoPanel;

  private JCheckBox caSendBox;

  private StorageDataSet vendeeDataSet;

  private StorageDataSet allocDataSet2;

  private StorageDataSet resultDataSet;

  private StorageDataSet suggestionDataSet;

  private StorageDataSet tempDataSet;

  private StorageDataSet shopDataSet;

  private StorageDataSet masterDataSet;

  private VisibleWireWorker worker = new VisibleWireWorker();

  /**
   * Set by local edits and cleared after each server round trip; updateButtonStates reads it.
   */
  private boolean modified = false;

  private Record currentRecord = null;

  private boolean allowUnitEdit = false;

  /**
   * Read once when the frame is created and sent as the first argument to every plan call.
   */
  private final BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
      .getEnv("OWNER_ID");

  private class NewAction extends AbstractAction {

    public NewAction() {
      super(DataModel.getDefault().getCaption("NEW"), null);

      if (!Beans.isDesignTime())
        this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
            .getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/add.png")));

      this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("NEW"));
    }

    @Override
    public void actionPerformed(final ActionEvent event) {
      // Does nothing until the master data set is open; otherwise it resets the mode to the first
      // entry and marks the frame modified.
      if (!RestockAdmeasureFrame.this.masterDataSet.isOpen())
        return;

      // Index 0 is the "no plan" position that remove and refresh ignore.
      RestockAdmeasureFrame.this.modeComboBox.setSelectedIndex(0);

      RestockAdmeasureFrame.this.modified = true;
      RestockAdmeasureFrame.this.updateButtonStates();
    }
  }

  private class GenerateAction extends AbstractAction {

    public GenerateAction() {
      super(DataModel.getDefault().getCaption("GENERATE"), null);

      if (!Beans.isDesignTime())
        this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
            .getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/generate.png")));

      this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("GENERATE"));
    }

    @Override
    public void actionPerformed(final ActionEvent event) {
      class GenerateWorker implements WireWorker.Worker {

        @Override
        public Object work() throws Throwable {
          Map<Object, Object> progressFlag = new HashMap<Object, Object>();

          RestockAdmeasureFrame.this.putProgressFlag(progressFlag);

          VariantHolder messageHolder = new VariantHolder();
          AdmeasurePlan admeasurePlan = (AdmeasurePlan) new RMIProxy(
              Consumer.getDefaultConsumer().getSession())
              .newStub(AdmeasurePlan.class);

          // generate and then remove are called with the same owner and mode arguments. Either
          // call returning false ends the work with the server message, so remove is not reached
          // when generate fails.
          if (!admeasurePlan.generate(
              new Object[] {
                  RestockAdmeasureFrame.this.ownerId,
                  RestockAdmeasureFrame.this.modeComboBox.getSelectedItem()
                      .toString() }, progressFlag, messageHolder)) {
            // The server message is in messageHolder only when the call returns false, and it is
            // carried into a RemoteException for the worker to report.
            throw new RemoteException((String) messageHolder.value);
          }

          if (!admeasurePlan.remove(
              new Object[] {
                  RestockAdmeasureFrame.this.ownerId,
                  RestockAdmeasureFrame.this.modeComboBox.getSelectedItem()
                      .toString() }, messageHolder)) {
            throw new RemoteException((String) messageHolder.value);
          }

          return null;
        }
      }

      RestockAdmeasureFrame.this.worker.setWorker(new GenerateWorker());

      class GenerateHook implements WireWorker.Hook {

        @Override
        public void hook(final Object result) {
          // The hook, corrector and resumer are cleared first, because the single shared worker is
          // reused by each action, and leftover handlers would otherwise run on a later job.
          RestockAdmeasureFrame.this.worker.setHook(null);
          RestockAdmeasureFrame.this.worker.setCorrector(null);
          RestockAdmeasureFrame.this.worker.setResumer(null);

          // Reloads the plan list after the server change and then marks the frame unmodified.
          RestockAdmeasureFrame.this.selectAdmeasurePlan((byte) 3, "");

          RestockAdmeasureFrame.this.modified = false;
          RestockAdmeasureFrame.this.updateButtonStates();
        }
      }

      RestockAdmeasureFrame.this.worker.setHook(new GenerateHook());
      RestockAdmeasureFrame.this.worker.start();
    }
  }

  private class RemoveAction extends AbstractAction {

    public RemoveAction() {
      super(DataModel.getDefault().getCaption("DELETE"), null);

      if (!Beans.isDesignTime())
        this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
            .getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/delete.png")));

      this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("DELETE"));
    }

    @Override
    public void actionPerformed(final ActionEvent event) {
      // Index 0 of the mode combo is treated as no plan selected, so there is nothing to remove.
      if (RestockAdmeasureFrame.this.modeComboBox.getSelectedIndex() <= 0)
        return;

      class RemoveWorker implements WireWorker.Worker {

        @Override
        public Object work() throws Throwable {
          Object[] args = new Object[] {
              RestockAdmeasureFrame.this.ownerId,
              RestockAdmeasureFrame.this.modeComboBox.getSelectedItem()
                  .toString() };
          VariantHolder messageHolder = new VariantHolder();
          AdmeasurePlan admeasurePlan = (AdmeasurePlan) new RMIProxy(
              Consumer.getDefaultConsumer().getSession())
              .newStub(AdmeasurePlan.class);

          if (!admeasurePlan.remove(args, messageHolder)) {
            throw new RemoteException((String) messageHolder.value);
          }

          return null;
        }
      }

      RestockAdmeasureFrame.this.worker.setWorker(new RemoveWorker());

      class RemoveHook implements WireWorker.Hook {

        @Override
        public void hook(final Object result) {
          RestockAdmeasureFrame.this.worker.setHook(null);
          RestockAdmeasureFrame.this.worker.setCorrector(null);
          RestockAdmeasureFrame.this.worker.setResumer(null);

          RestockAdmeasureFrame.this.selectAdmeasurePlan((byte) 3, "");

          RestockAdmeasureFrame.this.modified = false;
          RestockAdmeasureFrame.this.updateButtonStates();
        }
      }

      RestockAdmeasureFrame.this.worker.setHook(new RemoveHook());
      RestockAdmeasureFrame.this.worker.start();
    }
  }

  private class RefreshAction extends AbstractAction {

    public RefreshAction() {
      super(DataModel.getDefault().getCaption("REFRESH"), null);

      if (!Beans.isDesignTime())
        this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
            .getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/refresh.png")));

      this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("REFRESH"));
    }

    @Override
    public void actionPerformed(final ActionEvent event) {
      // All five grids are cleared even when no plan is selected, so the view never shows data
      // from a previously loaded plan.
      RestockAdmeasureFrame.this.masterDataSet.empty();
      RestockAdmeasureFrame.this.masterDataSet.reset();
      RestockAdmeasureFrame.this.vendeeDataSet.empty();
      RestockAdmeasureFrame.this.vendeeDataSet.reset();
      RestockAdmeasureFrame.this.shopDataSet.empty();
      RestockAdmeasureFrame.this.shopDataSet.reset();
      RestockAdmeasureFrame.this.allocDataSet2.empty();
      RestockAdmeasureFrame.this.allocDataSet2.reset();
      RestockAdmeasureFrame.this.resultDataSet.empty();
      RestockAdmeasureFrame.this.resultDataSet.reset();

      // Nothing is fetched for index 0. The grids stay empty.
      if (RestockAdmeasureFrame.this.modeComboBox.getSelectedIndex() <= 0)
        return;

      class RefreshWorker implements WireWorker.Worker {

        @Override
        public Object work() throws Throwable {
          Object[] args = new Object[] {
              RestockAdmeasureFrame.this.ownerId,
              RestockAdmeasureFrame.this.modeComboBox.getSelectedItem()
                  .toString() };
          VariantHolder messageHolder = new VariantHolder();
          VariantHolder resultHolder = new VariantHolder();

          // The holder is pre-filled with five record sets that get fills. The hook reads them by
          // position: 0 master, 1 vendee, 2 shop, 3 allocDataSet2, 4 result, so this order must
          // match the load order below.
          resultHolder.value = new TransientRecordSet[] {
              new TransientRecordSet(), new TransientRecordSet(),
              new TransientRecordSet(), new TransientRecordSet(),
              new TransientRecordSet() };

          AdmeasurePlan admeasurePlan = (AdmeasurePlan) new RMIProxy(
              Consumer.getDefaultConsumer().getSession())
              .newStub(AdmeasurePlan.class);

          if (!admeasurePlan.get(args, resultHolder, messageHolder)) {
            throw new RemoteException((String) messageHolder.value);
          }

          return resultHolder.value;
        }
      }

      RestockAdmeasureFrame.this.worker.setWorker(new RefreshWorker());

      class RefreshHook implements WireWorker.Hook {

        @Override
        public void hook(final Object result) {
          RestockAdmeasureFrame.this.worker.setHook(null);
          RestockAdmeasureFrame.this.worker.setCorrector(null);
          RestockAdmeasureFrame.this.worker.setResumer(null);

          DataSetHelper.loadFromRecordSet(
              RestockAdmeasureFrame.this.masterDataSet, ((RecordSet[]) result)[0]);
          DataSetHelper.loadFromRecordSet(
              RestockAdmeasureFrame.this.vendeeDataSet, ((RecordSet[]) result)[1]);
          DataSetHelper.loadFromRecordSet(
              RestockAdmeasureFrame.this.shopDataSet, ((RecordSet[]) result)[2]);
          DataSetHelper.loadFromRecordSet(
              RestockAdmeasureFrame.this.allocDataSet2, ((RecordSet[]) result)[3]);
          DataSetHelper.loadFromRecordSet(
              RestockAdmeasureFrame.this.resultDataSet, ((RecordSet[]) result)[4]);

          // A null IBC_TYPE on the master row selects the first document type, and any value
          // selects the second.
          RestockAdmeasureFrame.this.docTypeComboBox
              .setSelectedIndex(RestockAdmeasureFrame.this.masterDataSet.isNull("IBC_TYPE") ? 0
                  : 1);

          RestockAdmeasureFrame.this.modified = false;
          RestockAdmeasureFrame.this.updateButtonStates();
        }
      }

      RestockAdmeasureFrame.this.worker.setHook(new RefreshHook());
      RestockAdmeasureFrame.this.worker.start();
    }
  }

  private class PerspectiveAction extends AbstractAction {

    public PerspectiveAction() {
      super(DataModel.getDefault().getCaption("PERSPECTIVE"), null);

      if (!Beans.isDesignTime())
        this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
            .getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/functions.png")));

      this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("PERSPECTIVE"));
    }

    @Override
    public void actionPerformed(final ActionEvent event) {
      RestockAdmeasureFrame.this.perspectivePopupMenu.show(
          RestockAdmeasureFrame.this.perspectiveButton, 0,
          RestockAdmeasureFrame.this.perspectiveButton.getHeight());
    }
  }

  private class ResultClearAction extends AbstractAction {

    public ResultClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);

      if (!Beans.isDesignTime())
        this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
            .getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/clearDetail.png")));

      this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("CLEAR_LINES"));
    }

    @Override
    public void actionPerformed(final ActionEvent event) {
      // Returns when the result grid is closed or has no rows, unless a new row is still being
      // edited, which still counts as something to clear.
      if (!RestockAdmeasureFrame.this.resultDataSet.isOpen()
          || RestockAdmeasureFrame.this.resultDataSet.isEmpty()
          && !RestockAdmeasureFrame.this.resultDataSet.isEditingNewRow())
        return;

      RestockAdmeasureFrame.this.resultDataSet.deleteAllRows();

      RestockAdmeasureFrame.this.modified = true;
      RestockAdmeasureFrame.this.updateButtonStates();
    }
  }

  private class ResultDeleteAction extends AbstractAction {

    public ResultDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE_LINE"), null);

      if (!Beans.isDesignTime())
        this.putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
            .getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/deleteDetail.png")));

      this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
          .getCaption("DELETE_LINE"));
    }

    @Override
    public void actionPerformed(final ActionEvent event) {
      if (!RestockAdmeasureFrame.this.resultDataSet.isOpen()
          || RestockAdmeasureFrame.this.resultDataSet.isEmpty()
          && !RestockAdmeasureFrame.this.resultDataSet.isEditingNewRow())
        return;

      RestockAdmeasureFrame.this.resultDataSet.deleteRow();

      RestockAdmeasureFrame.this.modified = true;
      RestockAdmeasureFrame.this.updateButtonStates();
    }
  }

  private class ResultCaCheckItemListener implements ItemListener {

    @Override
    public void itemStateChanged(final ItemEvent event) {
      // The CA info panel follows the check box, and the CA event is sent only when the panel
      // becomes visible.
      RestockAdmeasureFrame.this.caInfoPanel.setVisible(RestockAdmeasureFrame.this.caSendBox
          .isSelected());

      if (RestockAdmeasureFrame.this.caInfoPanel.isVisible()) {
        RestockAdmeasureFrame.this.sendCaEvent();
      }
    }
  }

  private class PerspectiveMenuItemActionListener implements ActionListener {

    @Override
    public void actionPerformed(final ActionEvent event) {
      // The first menu item selects cardPanel and menuItem selects secondPerspectivePanel; any
      // other source falls through to the result tab.
      RestockAdmeasureFrame.this.tabbedPane
          .setSelectedComponent(event.getSource() == RestockAdmeasureFrame.this.firstPerspectiveMenuItem ? RestockAdmeasureFrame.this.cardPanel
              : event.getSource() == RestockAdmeasureFrame.this.menuItem ? RestockAdmeasureFrame.this.secondPerspectivePanel
                  : RestockAdmeasureFrame.this.resultTabPanel);
    }
  }

  private class ModeItemListener implements ItemListener {

    @Override
    public void itemStateChanged(final ItemEvent event) {
      // Changing mode only switches the option card and drops the current suggestions. If neither
      // radio is selected, nothing happens.
      if (RestockAdmeasureFrame.this.buttonGroup.getSelection() == RestockAdmeasureFrame.this.dynamicModeRadio
          .getModel()) {
        RestockAdmeasureFrame.this.optionCardLayout.show(
            RestockAdmeasureFrame.this.optionCardPanel, "dynamicOptionPanel");

        RestockAdmeasureFrame.this.suggestionDataSet.empty();
      } else if (RestockAdmeasureFrame.this.buttonGroup.getSelection() == RestockAdmeasureFrame.this.staticModeRadio
          .getModel()) {
        RestockAdmeasureFrame.this.optionCardLayout.show(
            RestockAdmeasureFrame.this.optionCardPanel, "staticOptionPanel");

        RestockAdmeasureFrame.this.suggestionDataSet.empty();
      }
    }
  }

  /**
   * Checks and then spreads edits of RCMD_QTY on an allocation line into resultDataSet.
   */
  private class DtlAllocDataSetRcmdQtyColumnChangeListener extends ColumnChangeAdapter {

    @Override
    public void validate(final DataSet dataSet, final Column column, final Variant newValue)
        throws Exception, DataSetException {
      // An empty entry is taken as zero, and the RCMD_QTY column itself is also set to zero.
      if (newValue.toString().trim().length() == 0) {
        newValue.setBigDecimal(BigDecimal.ZERO);
        dataSet.setBigDecimal("RCMD_QTY", BigDecimal.ZERO);
      } else if (newValue.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
        JOptionPane.showMessageDialog(
            RestockAdmeasureFrame.this,
            MessageFormat.format(
                DataModel.getDefault().getSentence(
                    "MSG_VALUE1_MUST_BE_GREATER_THAN_VALUE2"),
                DataModel.getDefault().getCaption("RCMD_QTY"), "0"),
            RestockAdmeasureFrame.this.getTitle(), 0);

        // Writes back the stored RCMD_QTY so the rejected value does not stay shown; the same is
        // done for the upper-bound case below.
        dataSet.setBigDecimal("RCMD_QTY", dataSet.getBigDecimal("RCMD_QTY"));
      } else if (newValue.getBigDecimal().compareTo(dataSet.getBigDecimal("QTY_ACBL")) > 0) {
        JOptionPane.showMessageDialog(
            RestockAdmeasureFrame.this,
            MessageFormat.format(
                DataModel.getDefault().getSentence(
                    "MSG_VALUE1_MUST_BE_LESS_THAN_VALUE2"),
                DataModel.getDefault().getCaption("ADP_DTL_ALLOC.QTY"),
                DataModel.getDefault().getCaption("WAREH_STK.QTY_ACBL")),
            RestockAdmeasureFrame.this.getTitle(), 0);

        dataSet.setBigDecimal("RCMD_QTY", dataSet.getBigDecimal("RCMD_QTY"));
      }
    }

    @Override
    public void changed(final DataSet dataSet, final Column column, final Variant newValue) {
      // For each result row, a row matching on both PROD_CODE and RCV_UNIT_NUM gets its QTY
      // overwritten, and every non-matching row adds another copy of the edited allocation line.
      // With 3 result rows and one match, that is one update and two adds.
      if (RestockAdmeasureFrame.this.resultDataSet.rowCount() != 0) {
        //
        // 如果同一个产品，同一配送单位下已经有数据，那么就修改此数据的值为此时的规划数
        //
        for (int i = 0, rowCount = RestockAdmeasureFrame.this.resultDataSet.rowCount(); i < rowCount; i++) {
          RestockAdmeasureFrame.this.resultDataSet.goToRow(i);
          if (RestockAdmeasureFrame.this.resultDataSet.getString("PROD_CODE").equals(
              dataSet.getString("PROD_CODE"))
              && RestockAdmeasureFrame.this.resultDataSet.getString("RCV_UNIT_NUM").equals(
                  dataSet.getString("RCV_UNIT_NUM"))) {
            RestockAdmeasureFrame.this.resultDataSet.setBigDecimal("QTY",
                newValue.getBigDecimal());
          } else {
            RestockAdmeasureFrame.this.addAdpDetailAlloc(dataSet);
          }
        }

        return;
      }
      //
      // 列表尚为空，则加入行
      //
      RestockAdmeasureFrame.this.addAdpDetailAlloc(dataSet);
    }
  }

  /**
   * Checks QTY edits in resultDataSet: it must be greater than 0 and not above RCMD_QTY, and a
   * zero value removes the row.
   */
  private class ResultDataSetQtyColumnChangeListener extends ColumnChangeAdapter {

    @Override
    public void validate(final DataSet dataSet, final Column column, final Variant newValue)
        throws Exception, DataSetException {
      // While allowUnitEdit is set, every check below is skipped, including the delete-on-zero
      // step, so quantities pass through unchecked.
      if (RestockAdmeasureFrame.this.allowUnitEdit)
        return;

      // A cleared quantity defaults to 1 rather than 0, so clearing the cell keeps the row instead
      // of deleting it.
      if (newValue.isNull()) {
        newValue.setBigDecimal(BigDecimal.ONE);
      } else {
        BigDecimal qty = newValue.getBigDecimal();

        if (qty.compareTo(BigDecimal.ZERO) <= 0) {
          JOptionPane.showMessageDialog(
              RestockAdmeasureFrame.this,
              MessageFormat.format(
                  DataModel.getDefault().getSentence(
                      "MSG_VALUE1_MUST_BE_GREATER_THAN_VALUE2"),
                  DataModel.getDefault().getCaption("ADP_DTL_ALLOC.QTY"),
                  BigDecimal.ZERO), RestockAdmeasureFrame.this.getTitle(),
              0);

          // Rejecting puts back the row's current QTY, so the stored value is unchanged after the
          // message.
          newValue.setBigDecimal(dataSet.getBigDecimal("QTY"));
        } else if (!dataSet.isNull("RCMD_QTY")
            && qty.compareTo(dataSet.getBigDecimal("RCMD_QTY")) > 0) {
          JOptionPane.showMessageDialog(
              RestockAdmeasureFrame.this,
              MessageFormat.format(
                  DataModel.getDefault().getSentence(
                      "MSG_VALUE1_MUST_BE_LESS_THAN_VALUE2"),
                  DataModel.getDefault().getCaption("ADP_DTL_ALLOC.QTY"),
                  DataModel.getDefault().getCaption("RCMD_QTY")),
              RestockAdmeasureFrame.this.getTitle(), 0);

          newValue.setBigDecimal(dataSet.getBigDecimal("QTY"));
        }
      }

      //
      // 数量改为零，执行删除操作
      //
      if (newValue.getBigDecimal().compareTo(BigDecimal.ZERO) == 0) {
        dataSet.deleteRow();
      }
    }
  }

}
