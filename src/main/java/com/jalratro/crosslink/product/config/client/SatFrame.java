/*
 * Client form for editing SAT master rows and their detail rows, where each detail row is a spec
 * with a quantity. prepareData fetches the spec and spec group lists over the remote session, and
 * prepared loads them into two local data sets that feed the group and spec pick lists. The spec
 * data set is filtered to the group of the current master row. It is refiltered when that group
 * changes or when the row status is shown, and changing the group also empties the detail rows. A
 * toolbar action runs a remote description build on the frame's worker and reports when it is
 * done.
 */
package com.jalratro.crosslink.product.config.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowFilterResponse;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.product.config.intf.EigenString;
import com.jalratro.crosslink.product.config.intf.Sat;
import com.jalratro.crosslink.product.config.intf.Spec;
import com.jalratro.crosslink.product.config.intf.SpecGroup;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class SatFrame extends MasterDetailFrame {
  private JButton calculateButton;
  private StorageDataSet specGroupDataSet;
  private StorageDataSet specDataSet;
  private JdbComboBox specGroupComboBox;
  private JLabel specGroupLabel;
  private JdbTextField ttlQtyField;
  private JLabel ttlQtyLabel;
  private JdbTextField satNameField;
  private JLabel satNameLabel;
  private JdbTextField satNumField;
  private JLabel satNumLabel;
  private JdbTextArea descriptionArea;
  private JScrollPane descriptionScrollPane;
  private JPanel descriptionPanel;

  /**
   * Created with the frame and shared with the toolbar button; prepared enables it only when the
   * user may modify.
   */
  private BuildEgnStrDescAction buildEgnStrDescAction = new BuildEgnStrDescAction();

  /**
   * Listens on the master SPEC_GRP_ID column, which the group pick list writes when a group name
   * is chosen.
   */
  private class MasterDataSetSpecGrpIdColumnChangeListener extends
      ColumnChangeAdapter {
    public void changed(DataSet dataSet, Column column, Variant oldValue) {
      specDataSet.refilter();

      // Detail rows hold specs picked under the previous group, which the refiltered pick list no
      // longer offers, so they are all removed; the checks skip a closed or empty set.
      if (detailDataSet.isOpen() && detailDataSet.getRowCount() > 0) {
        detailDataSet.deleteAllRows();
      }
    }
  };

  private class BuildEgnStrDescAction extends AbstractAction {
    BuildEgnStrDescAction() {
      super(DataModel.getDefault().getCaption("CALCULATE"), null);

      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource("com/jalratro/workbench/resources/"
                + "buttons/calculate.png")));
      }

      putValue(SHORT_DESCRIPTION, resourceBundle
          .getString("BTN_BUILD_EGN_STR_DESC"));
    }

    /**
     * Runs the remote build off the event thread through the frame's shared worker: the work and
     * the hook are both set before start.
     */
    public void actionPerformed(ActionEvent e) {
      worker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          EigenString eigenString = (new RMIProxy(
              Consumer.getDefaultConsumer().getSession()))
              .newStub(EigenString.class);
          VariantHolder errorH = new VariantHolder();

          // A false return carries the server's message in errorH, which is rethrown as the
          // failure of this work.
          if (!eigenString.buildDescription(errorH)) {
            throw new Exception((String) errorH.value);
          }

          return null;
        }
      });

      worker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          // The worker is shared by the frame, so the hook removes itself before use and does not
          // carry over to a later job on the same worker.
          worker.setHook(null);
          JOptionPane.showMessageDialog(SatFrame.this, DataModel.getDefault()
              .getSentence("MSG_DONE"), getTitle(), 1);
        }
      });

      worker.start();
    }
  }

  /**
   * Decides which specs the detail SPEC_NUM and SPEC_NAME pick lists offer.
   */
  private class SpecDataSetRowFilterListener implements RowFilterListener {
    public void filterRow(ReadRow row, RowFilterResponse response) {
      // Reads the group of whichever master row is current at filter time, so the result goes
      // stale when the current row or its group changes; hence the refilter calls elsewhere in the
      // frame.
      if (row.getString("SPEC_GRP_ID").equals(
          masterDataSet.getString("SPEC_GRP_ID"))) {
        response.add();
      } else {
        response.ignore();
      }
    }
  };

  /**
   * Loaded once per class from the Res bundle in this package; the action's constructor reads its
   * tooltip from it, and static initialization makes it ready before any frame is built.
   */
  private static ResourceBundle resourceBundle = ResourceBundle
      .getBundle(SatFrame.class.getPackage().getName() + ".Res");

  /**
   * Setup failures are only printed, so the frame is still packed and returned with whatever
   * components were built.
   */
  public SatFrame() {
    try {
      initComponents();
    } catch (Exception e) {
      e.printStackTrace();
    }

    pack();
  }

  /**
   * Sets the entity, key, unique and detail key columns for the base frame, then fetches the spec
   * and spec group lists; the returned array holds specs at index 0 and groups at index 1, the
   * order prepared reads.
   */
  protected Object prepareData() throws Exception {
    entityClass = Sat.class;

    keyColumns = new String[] { "SAT_ID" };

    uniqueColumns = new String[] { "SAT_NUM" };

    detailKeyColumns.put(detailDataSet, new String[] { "SPEC_ID" });

    RecordSet[] ret = new RecordSet[2];
    VariantHolder errorH = new VariantHolder();
    VariantHolder recordH = new VariantHolder();

    // The same holder is reused for both list calls. It is given a fresh record set before each
    // call, so the group call does not fill the spec record set.
    recordH.value = new TransientRecordSet();

    if (!(new RMIProxy(Consumer.getDefaultConsumer().getSession()))
        .newStub(Spec.class).list(null, recordH, errorH)) {
      // A failed spec call stops here, so the group call is not made; errorH is shared by both
      // calls but only read right after a failure.
      throw new RemoteException((String) errorH.value);
    } else {
      ret[0] = (RecordSet) recordH.value;
    }

    recordH.value = new TransientRecordSet();

    if (!(new RMIProxy(Consumer.getDefaultConsumer().getSession()))
        .newStub(SpecGroup.class).list(null, recordH, errorH)) {
      throw new RemoteException((String) errorH.value);
    } else {
      ret[1] = (RecordSet) recordH.value;
    }

    return ret;
  }

  /**
   * Loads the spec and group lists into the local data sets behind the pick lists, then enables
   * the calculate action from canModify, which checkPrivileges sets.
   */
  protected void prepared(Object data) {
    RecordSet recordSet = ((RecordSet[]) data)[0];

    DataSetHelper.loadFromRecordSet(specDataSet, recordSet);

    recordSet = ((RecordSet[]) data)[1];
    DataSetHelper.loadFromRecordSet(specGroupDataSet, recordSet);

    buildEgnStrDescAction.setEnabled(canModify);
  }

  /**
   * Each flag is checked on its own privilege name; msgH is reused and its message is not read.
   */
  protected void checkPrivileges() throws Exception {
    VariantHolder msgH = new VariantHolder();

    canView = SysUserPaHelper.validate(null, "SAT_VIEW",
        Global.UNKNOWN_ID, msgH);
    canInsert = SysUserPaHelper.validate(null, "SAT_ADD",
        Global.UNKNOWN_ID, msgH);
    canModify = SysUserPaHelper.validate(null, "SAT_MODIFY",
        Global.UNKNOWN_ID, msgH);
    canDelete = SysUserPaHelper.validate(null, "SAT_DELETE",
        Global.UNKNOWN_ID, msgH);
  }

  /**
   * The group id is hidden and chosen through its name, so a missing group is reported on the
   * SPEC_GRP_NAME column and its combo box. SAT_NUM must be non-empty; the other master fields are
   * not checked here.
   */
  @Override
  protected void validateMaster(ReadWriteRow row, ReadRow oldRow)
      throws Exception {
    if (row.isNull("SPEC_GRP_ID")) {
      throw new ColumnRequiredException(row.getColumn("SPEC_GRP_NAME"),
          specGroupComboBox);
    }

    if (row.getString("SAT_NUM").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("SAT_NUM"), satNumField);
    }
  }

  /**
   * Applies only to this frame's detail set. A missing spec is reported on the visible SPEC_NUM
   * column since SPEC_ID is hidden, and the spec check comes first, so a row lacking both reports
   * the spec.
   */
  protected void validateDetail(DataSet detailDataSet, ReadWriteRow newRow,
      ReadRow oldRow) throws Exception {
    if (detailDataSet == this.detailDataSet) {
      if (newRow.isNull("SPEC_ID")) {
        throw new ColumnRequiredException(newRow.getColumn("SPEC_NUM"),
            detailTable);
      } else if (newRow.isNull("QTY")) {
        throw new ColumnRequiredException(newRow.getColumn("QTY"), detailTable);
      }
    }
  }

  /**
   * Refilters after the base status update so the spec pick list follows the group of the master
   * row now current.
   */
  @Override
  protected void showRowStatus() {
    super.showRowStatus();

    specDataSet.refilter();
  }

  /**
   * The spec and group data sets must exist before the pick list columns that point at them are
   * built, so they are created first, with the spec filter attached at once.
   */
  private void initComponents() throws Exception {
    specDataSet = new StorageDataSet();
    specDataSet.addRowFilterListener(new SpecDataSetRowFilterListener());

    specGroupDataSet = new StorageDataSet();

    // --- masterDataSet columns ---

    Column column = new Column();

    column.setVisible(0);
    column.setModel("SAT.SAT_ID");

    Column column2 = new Column();

    column2.setModel("SAT.SPEC_GRP_ID");
    column2.setVisible(0);
    // Choosing a group through the name pick list writes this column, which fires the listener to
    // refilter specs and clear details.
    column2.addColumnChangeListener(new MasterDataSetSpecGrpIdColumnChangeListener());

    Column column3 = new Column();

    column3.setCalcType(3);
    // Looks SPEC_GRP_ID up in the group data set, shows SPEC_GRP_NAME, and copies the chosen
    // group's id back into the master SPEC_GRP_ID.
    column3.setPickList(new PickListDescriptor(specGroupDataSet,
        new String[] { "SPEC_GRP_ID" }, new String[] { "SPEC_GRP_NAME" },
        new String[] { "SPEC_GRP_ID" }, "SPEC_GRP_NAME", true));
    column3.setModel("SPEC_GRP.SPEC_GRP_NAME");

    Column column4 = new Column();

    column4.setModel("SAT.SAT_NUM");

    Column column5 = new Column();

    column5.setModel("SAT.SAT_NAME");

    Column column6 = new Column();

    column6.setModel("SAT.TTL_QTY");

    Column column7 = new Column();

    column7.setModel("SAT.DESCRIPTION");
    masterDataSet.setColumns(new Column[] { column, column2, column3, column4,
        column5, column6, column7 });

    // --- detailDataSet columns ---

    Column column8 = new Column();

    column8.setVisible(0);
    column8.setModel("SPEC.SPEC_ID");

    Column column9 = new Column();

    column9.setCalcType(3);
    // SPEC_NUM and SPEC_NAME both resolve through the filtered spec set on SPEC_ID, so choosing
    // either one sets the row's spec id and the other column shows the same spec.
    column9.setPickList(new PickListDescriptor(specDataSet,
        new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
        new String[] { "SPEC_ID" }, "SPEC_NUM", true));
    column9.setModel("SPEC.SPEC_NUM");

    Column column10 = new Column();

    column10.setCalcType(3);
    column10.setPickList(new PickListDescriptor(specDataSet,
        new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
        new String[] { "SPEC_ID" }, "SPEC_NAME", true));
    column10.setModel("SPEC.SPEC_NAME");

    Column column11 = new Column();

    column11.setModel("SAT_DTL.QTY");
    detailDataSet.setColumns(new Column[] { column8, column9, column10,
        column11 });
    setTitle(DataModel.getDefault()
        .getCaption("SAT"));

    // --- main tool bar ---

    mainToolBar.addSeparator();

    calculateButton = new JButton();
    calculateButton.setAction(buildEgnStrDescAction);
    // The action's caption would otherwise show as button text; clearing it leaves the icon and
    // tooltip.
    calculateButton.setText("");
    mainToolBar.add(calculateButton);
    // Sizes follow the table row height: with rows 16 pixels high the list is 160 by 240 and the
    // detail table 160 by 80.
    listTablePane.setPreferredSize(new Dimension(
        listTable.getRowHeight() * 10, listTable.getRowHeight() * 15));
    detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight()
        * 10, detailTable.getRowHeight() * 5));

    GridBagLayout masterPanelLayout = new GridBagLayout();

    // Rows 1 and 3 and columns 0, 3 and 6 are 5 pixel spacers; the labels and fields sit in rows 0
    // and 2, in the column pairs 1 and 2 and 4 and 5.
    masterPanelLayout.rowHeights = new int[4];
    masterPanelLayout.rowHeights[1] = 5;
    masterPanelLayout.rowHeights[3] = 5;

    masterPanelLayout.columnWidths = new int[7];
    masterPanelLayout.columnWidths[0] = 5;
    masterPanelLayout.columnWidths[3] = 5;
    masterPanelLayout.columnWidths[6] = 5;
    masterPanel.setLayout(masterPanelLayout);

    descriptionPanel = new JPanel();
    descriptionPanel.setLayout(new BorderLayout());
    // The description gets its own tab in the detail pane, bound to the master DESCRIPTION column.
    detailPane.addTab(DataModel.getDefault()
        .getCaption("SAT.DESCRIPTION"), null,
        descriptionPanel, null);

    descriptionScrollPane = new JScrollPane();
    descriptionPanel.add(descriptionScrollPane, "Center");

    descriptionArea = new JdbTextArea();
    descriptionArea.setDataSet(masterDataSet);
    descriptionArea.setColumnName("DESCRIPTION");
    descriptionScrollPane.setViewportView(descriptionArea);

    satNumLabel = new JLabel();
    satNumLabel.setForeground(SystemColor.activeCaption);
    satNumLabel.setText(DataModel.getDefault()
        .getLabel("SAT.SAT_NUM"));
    masterPanel.add(satNumLabel, new GridBagConstraints(4, 0, 1, 1, 0.0D, 0.0D,
        17, 0, new Insets(0, 0, 0, 0), 0, 0));

    satNumField = new JdbTextField();
    satNumField.setColumns(10);
    satNumField.setDataSet(masterDataSet);
    satNumField.setColumnName("SAT_NUM");
    // A weightx of 1.0 lets the number field, and the name field below, take the spare width; the
    // combo box and total field have none.
    masterPanel.add(satNumField, new GridBagConstraints(5, 0, 1, 1, 1.0D, 0.0D,
        10, 2, new Insets(0, 0, 0, 0), 0, 0));

    satNameLabel = new JLabel();
    satNameLabel.setForeground(SystemColor.activeCaption);
    satNameLabel.setText(DataModel.getDefault()
        .getLabel("SAT.SAT_NAME"));
    masterPanel.add(satNameLabel, new GridBagConstraints(1, 2, 1, 1, 0.0D, 0.0D,
        17, 0, new Insets(0, 0, 0, 0), 0, 0));

    satNameField = new JdbTextField();
    satNameField.setColumns(10);
    satNameField.setDataSet(masterDataSet);
    satNameField.setColumnName("SAT_NAME");
    masterPanel.add(satNameField, new GridBagConstraints(2, 2, 1, 1, 1.0D, 0.0D,
        10, 2, new Insets(0, 0, 0, 0), 0, 0));

    specGroupLabel = new JLabel();
    specGroupLabel.setText(DataModel.getDefault().getLabel("SPEC_GRP.SPEC_GRP_NAME"));
    masterPanel.add(specGroupLabel, new GridBagConstraints(1, 0, 1, 1, 0.0D,
        0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

    specGroupComboBox = new JdbComboBox();
    specGroupComboBox.setPrototypeDisplayValue("");
    specGroupComboBox.setDataSet(masterDataSet);
    specGroupComboBox.setColumnName("SPEC_GRP_NAME");
    specGroupComboBox.setEditable(false);
    masterPanel.add(specGroupComboBox, new GridBagConstraints(2, 0, 1, 1, 0.0D,
        0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));

    ttlQtyLabel = new JLabel();
    ttlQtyLabel.setText(DataModel.getDefault().getLabel("SAT.TTL_QTY"));
    masterPanel.add(ttlQtyLabel, new GridBagConstraints(4, 2, 1, 1, 0.0D, 0.0D,
        17, 0, new Insets(0, 0, 0, 0), 0, 0));

    ttlQtyField = new JdbTextField();
    // The total quantity is shown but cannot be typed into, and validateMaster does not check it.
    ttlQtyField.setEditable(false);
    ttlQtyField.setDataSet(masterDataSet);
    ttlQtyField.setColumnName("TTL_QTY");
    masterPanel.add(ttlQtyField, new GridBagConstraints(5, 2, 1, 1, 0.0D, 0.0D,
        10, 2, new Insets(0, 0, 0, 0), 0, 0));
  }
}
