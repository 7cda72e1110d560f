/*
 * Shows a read-only list of the waves of one purchase fair, under a header holding the fair's
 * number and name. A caller opens it through bindParent, which copies number, name and SW flag
 * from a parent row and joins a shared frame list, or through showByNumber, which fetches the fair
 * remotely. prepareData fetches participant groups, prepared keeps the "WV" ones as the pick list
 * for the group name column, and listEntity loads the waves. Every remote call passes fairNumber,
 * so one of the two entry points must set it before data is prepared or listed.
 */
package com.jalratro.crosslink.purchase.fair.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.purchase.fair.intf.PurchaseFair;
import com.jalratro.crosslink.sales.fair.intf.SalesFair;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class PurchaseFairWaveFrame
    extends SingleDataSetFrame {
  private JTextField tfrNumField;
  private JLabel tfrNumLabel;
  private JTextField tfrNameField;
  private JLabel tfrNameLabel;
  private StorageDataSet participantGroupSet;
  /**
   * Set only after showByNumber succeeds; afterRefresh then reloads the header fields from the
   * server.
   */
  private boolean shownByNumber = false;
  private String fairNumber;
  /**
   * Decides in prepared whether the SW_NUM column is visible.
   */
  private boolean swEnabled = false;
  /**
   * List shared with the opener; stays null when the frame was opened through showByNumber.
   */
  private ArrayList<JInternalFrame> frameList;

  public PurchaseFairWaveFrame() {
    setBounds(0, 0, 500, 375);
    try {
      jbInit();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    // On close, removes this frame from the shared list so the opener does not keep a closed frame
    // in it.
    addInternalFrameListener(new InternalFrameAdapter() {
      public void internalFrameClosed(InternalFrameEvent e) {
        super.internalFrameClosed(e);
        if (frameList != null) {
          frameList.remove(PurchaseFairWaveFrame.this);
        }
      }
    });
    pack();
    UIHelper.enableHyperlink(tfrNumLabel, true);
  }

  private void jbInit() {
    participantGroupSet = new StorageDataSet();
    // 建立列模型
    Column waveNumColumn = new Column();
    waveNumColumn.setModel("TFR_WAVE.WAVE_NUM");
    Column pgpNumColumn = new Column();
    pgpNumColumn.setModel("TFR_WAVE.WAVE_PGP_NUM");
    // The group number stays hidden; users see the name resolved through the pick list below.
    pgpNumColumn.setVisible(0);
    Column pgpNameColumn = new Column();
    // Looks up PGP_NAME in participantGroupSet where PGP_NUM equals the row's WAVE_PGP_NUM; the
    // lookup set is empty until prepared fills it.
    pgpNameColumn.setPickList(new PickListDescriptor(participantGroupSet, new String[] {"PGP_NUM"}, new String[] {"PGP_NAME"}, new String[] {"WAVE_PGP_NUM"}, "PGP_NAME", true));
    pgpNameColumn.setModel("TFR_WAVE_PGP.WAVE_PGP_NAME");
    Column swNumColumn = new Column();
    swNumColumn.setModel("TFR_WAVE.SW_NUM");
    Column fromDateColumn = new Column();
    fromDateColumn.setModel("TFR_WAVE.FROM_DATE");
    Column toDateColumn = new Column();
    toDateColumn.setModel("TFR_WAVE.TO_DATE");
    dataSet.setColumns(new Column[] {waveNumColumn,
                       pgpNumColumn,
                       pgpNameColumn,
                       swNumColumn,
                       fromDateColumn,
                       toDateColumn});

    // 设置标题
    this.setTitle(DataModel.getDefault().getCaption("TFR_WAVE"));

    // Sized in row heights, so a 20-pixel row gives a 600 by 300 pane.
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 30,
        listTable.getRowHeight() * 15));

    // 屏蔽按钮
    newButton.setVisible(false);
    deleteButton.setVisible(false);
    saveButton.setVisible(false);
    cancelButton.setVisible(false);
    // Hides the toolbar item right after cancelButton, so this relies on the toolbar keeping that
    // order.
    mainToolBar.getComponent(mainToolBar.getComponentIndex(cancelButton) + 1).
        setVisible(false);
    // 新组件
    titlePanel.setBorder(new TitledBorder(null,
        DataModel.getDefault().getCaption("INFO"), TitledBorder.DEFAULT_JUSTIFICATION,
        TitledBorder.DEFAULT_POSITION, null, null));
    GridBagLayout titlePanelLayout = new GridBagLayout();
    titlePanelLayout.rowHeights = new int[] {0, 5};
    // The 5-pixel columns 0, 3 and 6 space out the two label-field pairs placed in columns 1-2 and
    // 4-5.
    titlePanelLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
    titlePanel.setLayout(titlePanelLayout);
    tfrNumLabel = new JLabel();
    tfrNumLabel.setText(DataModel.getDefault().getLabel("TFR.TFR_NUM"));
    titlePanel.add(tfrNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    tfrNumField = new JTextField();
    tfrNumField.setColumns(10);
    tfrNumField.setEditable(false);
    tfrNumField.addMouseListener(new TfrNumFieldMouseListener());
    titlePanel.add(tfrNumField, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    tfrNameLabel = new JLabel();
    tfrNameLabel.setText(DataModel.getDefault().getLabel("TFR.TFR_NAME"));
    titlePanel.add(tfrNameLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    tfrNameField = new JTextField();
    tfrNameField.setEditable(false);
    // Only the name field has horizontal weight, so it takes all extra width.
    titlePanel.add(tfrNameField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
  }

  /**
   * Only the view right is checked; insert, modify and delete are always off, which keeps the
   * frame read-only.
   */
  protected void checkPrivileges() throws Exception {
    VariantHolder rights = new VariantHolder();
    canView = SysUserPaHelper.
        validate(null, "PURCHASE_FAIR_VIEW",
                 Global.UNKNOWN_ID, rights);

    canInsert = false;
    canModify = false;
    canDelete = false;
  }

  /**
   * Returns a one-element array that prepared unpacks; a failed call throws with the server's
   * message.
   */
  protected Object prepareData() throws Exception {
    //每次打开都准备数据
    refreshWhenOpened = true;

    RecordSet[] initData = new RecordSet[1];
    VariantHolder refData = new VariantHolder();
    refData.value = new TransientRecordSet();
    VariantHolder message = new VariantHolder();
    if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SalesFair.class)
        .listParticipantGroup(fairNumber, null, refData, message)) {
      throw new Exception((String)message.value);
    }
    initData[0] = (RecordSet)refData.value;
    return initData;
  }

  protected void prepared(Object param) {
    RecordSet[] initData = (RecordSet[])param;
    RecordSet participantGroup = initData[0];
    // below for data init
    DataSetHelper.loadMetaFromRecordFormat(participantGroupSet,
        participantGroup.getFormat());
    participantGroupSet.open();
    for (int f = 0; f < participantGroup.recordCount(); f++) {
      // Only groups of type "WV" are copied, so groups of other types never appear in the pick
      // list.
      if (participantGroup.getRecord(f).getField("PGP_TYPE").getString().equals(
          "WV")) {
        // Each kept row is inserted, filled from the record, then posted before the next one.
        participantGroupSet.insertRow(false);
        DataSetHelper.loadRowFromRecord(participantGroupSet,
                                        participantGroup.getRecord(f));
        participantGroupSet.post();
      }
    }

    // The column is shown only when the fair has SW_ENABLED true, using 1 and 0 for visible and
    // hidden.
    dataSet.getColumn("SW_NUM").setVisible(swEnabled ? 1 : 0);
  }

  /**
   * Passes the criteria through unchanged and returns the record set the server filled for
   * fairNumber.
   */
  protected Object listEntity(Object criteria) throws Exception {
    VariantHolder refData = new VariantHolder();
    refData.value = new TransientRecordSet();
    VariantHolder message = new VariantHolder();
    if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(PurchaseFair.class)
        .listWave(fairNumber, criteria, refData, message)) {
      throw new RemoteException( (String) message.value);
    }
    return refData.value;
  }

  protected void afterRefresh() {
    if (shownByNumber) {
      VariantHolder refData = new VariantHolder();
      refData.value = new TransientRecordSet();
      VariantHolder message = new VariantHolder();
      // A failed call is only printed; the header is still set from whatever refData holds, and an
      // empty result sets both fields to null.
      try {
        if (!new RMIProxy(Consumer.getDefaultConsumer().getSession())
            .newStub(PurchaseFair.class).get(fairNumber, refData, message)) {
          throw new RemoteException( (String) message.value);
        }
      } catch (RemoteException ex) {
        ex.printStackTrace();
      }
      RecordSet refInfo = (RecordSet) refData.value;
      tfrNumField.setText(refInfo.recordCount() > 0 ?
                          refInfo.getRecord(0).getField("TFR_NUM").getString() : null);
      tfrNameField.setText(refInfo.recordCount() > 0 ?
                           refInfo.getRecord(0).getField("TFR_NAME").getString() : null);
    }
  }

  /**
   * Reads TFR_NUM, TFR_NAME and SW_ENABLED from the parent's current row; shownByNumber stays
   * false, so later refreshes do not reload the header.
   */
  public void bindParent(ArrayList<JInternalFrame> parentFrameList, StorageDataSet parent) {
    fairNumber = parent.getString("TFR_NUM");
    tfrNumField.setText(fairNumber);
    tfrNameField.setText(parent.getString("TFR_NAME"));
    swEnabled = BoolStr.getBoolean(parent.getString("SW_ENABLED"));
    parentFrameList.add(this);
    frameList = parentFrameList;
    Workbench.workArea.add(this);
    this.show();
  }

  public void showByNumber(String tfrNumber) {
    // "@" 表示默认的订货会编号
    if (tfrNumber.equals("@")) {
      // "@" is replaced by the configured default fair number; any other value is used as given.
      fairNumber = SysParameterHelper.getValue("DEFAULT_PURCHASE_FAIR_NUMBER");
    }
    else {
      fairNumber = tfrNumber;
    }
    VariantHolder refData = new VariantHolder();
    refData.value = new TransientRecordSet();
    VariantHolder message = new VariantHolder();
    SalesFair inte = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SalesFair.class);
    try {
      // Both the number and the name come from the first record returned by the sales fair
      // service.
      if (!inte.get(fairNumber, refData, message)) {
        throw new Exception( (String) message.value);
      }
      RecordSet fair = (RecordSet) refData.value;
      tfrNumField.setText(fair.getRecord(0).getField("TFR_NUM").getString());
      tfrNameField.setText(fair.getRecord(0).getField("TFR_NAME").getString());
      swEnabled = BoolStr.getBoolean(fair.getRecord(0).getField("SW_ENABLED").getString());

      Workbench.workArea.add(this);
      this.show();
    }
    catch (Exception ex) {
      // Any failure returns silently, with no message and shownByNumber left false.
      return;
    }
    // Set only on success, so that later refreshes reload the header from the server.
    shownByNumber = true;
    show(this, null);
  }

  /**
   * A double click on a non-blank number field opens the purchase fair frame for the trimmed
   * number.
   */
  private class TfrNumFieldMouseListener
      extends MouseAdapter {
    public TfrNumFieldMouseListener() {
    }

    public void mouseClicked(MouseEvent e) {
      // Uses ">= 2", so triple and later clicks open it too.
      if (e.getClickCount() >= 2) {
        if (tfrNumField.getText().trim().length() != 0) {
          new PurchaseFairFrame().
              showByKey(PurchaseFairWaveFrame.this, tfrNumField.getText().trim());
        }
      }
    }
  }
}
