/*
 * Edits the waves of one sales fair in a list frame, loading them with listWave and saving with
 * flushWave on the remote SalesFair service. Each wave refers to a participant group through
 * WAVE_PGP_NUM, picked from participantGroupDataSet, which prepared fills with only the fair's
 * groups of type "WV". The fair number and flags come from bindParent or showByNumber and must be
 * set before prepareData, which asks the server for the groups of that fair. checkPrivileges
 * combines the fair's checked/closed state with the user's view and modify privileges. The SW_NUM
 * column is shown only when the bound fair has SW_ENABLED set.
 */
package com.jalratro.crosslink.sales.fair.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.sales.fair.intf.SalesFair;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * <p>Title: CROSSLINK SALES FAIR Wave Frame</p>
 * <p>Description: SALES FAIR Wave Edit</p>
 */

public class SalesFairWaveFrame extends SingleDataSetFrame {
  private JTextField tfrNameField;
  private JLabel tfrNameLabel;
  private JTextField tfrNumField;
  private JLabel tfrNumLabel;

  /**
   * Picklist source for the wave's group. It holds only "WV" groups and copies the server's column
   * layout.
   */
  private StorageDataSet participantGroupDataSet;

  /**
   * Set only by bindParent from SW_ENABLED; showByNumber leaves it false, so SW_NUM stays hidden
   * there.
   */
  private boolean swEnabled = false;
  private boolean checked = false;
  private boolean closed = false;

  /**
   * Semicolon-separated table names from a system parameter. TFR_WAVE in this list keeps a checked
   * but open fair editable.
   */
  private String updatableData;
  
  /**
   * Passed to every service call in this frame; null until bindParent or showByNumber sets it.
   */
  private String fairNumber;
  private ArrayList<JInternalFrame> parentFrames;

  public SalesFairWaveFrame() {
    setBounds(0, 0, 500, 375);
    try {
      initLayout();
    } catch (Exception e) {
      e.printStackTrace();
    }
    updatableData = SysParameterHelper.getValue("CHECKED_TRADE_FAIR_UPDATABLE_DATA");
    // Removes this frame from the caller's shared list on close. parentFrames stays null for
    // frames opened through showByNumber.
    addInternalFrameListener(new InternalFrameAdapter(){
      public void internalFrameClosed(InternalFrameEvent e){
        super.internalFrameClosed(e);
        if (parentFrames != null){
          parentFrames.remove(SalesFairWaveFrame.this);
        }
      }
    });
    pack();
    UIHelper.enableHyperlink(tfrNumLabel, true);
  }

  private void initLayout() {
    participantGroupDataSet = new StorageDataSet();

    Column tfrWaveWaveNum = new Column();
    tfrWaveWaveNum.setModel("TFR_WAVE.WAVE_NUM");
    tfrWaveWaveNum.setHeaderForeground(SystemColor.activeCaption);
    Column tfrWavePgpPgpNum = new Column();
    tfrWavePgpPgpNum.setModel("TFR_WAVE.WAVE_PGP_NUM");
    // The group number stays hidden; the user edits the group name column, and its picklist fills
    // this value.
    tfrWavePgpPgpNum.setVisible(0);
    Column tfrWavePgpPgpName = new Column();
    // Matches participantGroupDataSet rows on PGP_NUM, shows PGP_NAME and copies the chosen
    // PGP_NUM into WAVE_PGP_NUM. The final true makes the value come from the list.
    tfrWavePgpPgpName.setPickList(new PickListDescriptor(participantGroupDataSet, new String[]{"PGP_NUM"}, new String[]{"PGP_NAME"},
    		new String[]{"WAVE_PGP_NUM"}, "PGP_NAME", true));
    tfrWavePgpPgpName.setModel("TFR_WAVE_PGP.WAVE_PGP_NAME");
    tfrWavePgpPgpName.setHeaderForeground(SystemColor.activeCaption);
    Column tfrWaveSwNum = new Column();
    tfrWaveSwNum.setModel("TFR_WAVE.SW_NUM");
    tfrWaveSwNum.setHeaderForeground(SystemColor.activeCaption);
    Column tfrWaveFromDate = new Column();
    tfrWaveFromDate.setModel("TFR_WAVE.FROM_DATE");
    Column tfrWaveToDate = new Column();
    tfrWaveToDate.setModel("TFR_WAVE.TO_DATE");
    dataSet.setColumns(new Column[] {tfrWaveWaveNum, tfrWavePgpPgpNum, tfrWavePgpPgpName,
        tfrWaveSwNum, tfrWaveFromDate, tfrWaveToDate});
    setTitle(DataModel.getDefault().getCaption("TFR_WAVE"));

    // Preferred size of 30 by 15 row heights; for example, 20-pixel rows give 600 by 300 pixels.
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 30, listTable.getRowHeight() * 15));
    
    titlePanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("INFO"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    GridBagLayout layout = new GridBagLayout();
    layout.rowHeights = new int[]{0, 5};
    // Columns 0, 3 and 6 are 5-pixel spacers around the two label and field pairs.
    layout.columnWidths = new int[]{5, 0, 0, 5, 0, 0, 5};
    titlePanel.setLayout(layout);

    tfrNumLabel = new JLabel();
    tfrNumLabel.setText(DataModel.getDefault().getLabel("TFR.TFR_NUM"));
    titlePanel.add(tfrNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    tfrNumField = new JTextField();
    tfrNumField.setColumns(10);
    tfrNumField.setEditable(false);
    tfrNumField.addMouseListener(new TfrNumFieldMouseListener());
    titlePanel.add(tfrNumField, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    tfrNameLabel = new JLabel();
    tfrNameLabel.setText(DataModel.getDefault().getLabel("TFR.TFR_NAME"));
    titlePanel.add(tfrNameLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    tfrNameField = new JTextField();
    tfrNameField.setEditable(false);
    titlePanel.add(tfrNameField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
  }

  /**
   * Checked before save; the first empty required value raises ColumnRequiredException on the list
   * table.
   */
  protected void validateData(ReadWriteRow recordBuffer, ReadRow backup)throws Exception {
    if (recordBuffer.getString("WAVE_NUM").length() == 0) {
      throw new ColumnRequiredException(recordBuffer.getColumn("WAVE_NUM"), listTable);
    }
    if (recordBuffer.getString("WAVE_PGP_NUM").length() == 0) {
      // A missing group number is reported on WAVE_PGP_NAME, the visible picklist column the user
      // actually edits.
      throw new ColumnRequiredException(recordBuffer.getColumn("WAVE_PGP_NAME"), listTable);
    }
    // A null SW_NUM is filled with Global.GLOBAL_ID, so rows saved while the column is hidden
    // still carry a value.
    if (recordBuffer.isNull("SW_NUM")) {
      recordBuffer.setBigDecimal("SW_NUM", Global.GLOBAL_ID);
    }
  }
  
  /**
   * updatable is true only for an open fair that is either unchecked or checked with TFR_WAVE
   * listed. For example, "TFR_WAVE" plus checked and open gives true, checked without the entry
   * gives false, and closed always gives false. Viewing depends only on SALES_FAIR_VIEW. Insert,
   * modify and delete all need both updatable and SALES_FAIR_MODIFY.
   */
  protected void checkPrivileges() throws Exception {
	    String[] array = this.updatableData.split(";");
	    java.util.List<String> upData = new ArrayList<String>();
	    for (String str : array) {
		    upData.add(str);
	    }
	    boolean updatable = false;
	    if(upData != null && upData.contains("TFR_WAVE")){
	    	if(this.checked){
	    		updatable = this.checked && !this.closed &&  upData.contains("TFR_WAVE");
	    	}
	    	else{
	    		updatable = !this.checked && !this.closed;
	    	}
	    }
	    else{
    		updatable = !this.checked && !this.closed;
	    }

	    VariantHolder variantHolder = new VariantHolder();
	    canView = SysUserPaHelper.validate(null, "SALES_FAIR_VIEW", Global.UNKNOWN_ID, variantHolder);
	    canInsert = updatable && SysUserPaHelper.validate(null, "SALES_FAIR_MODIFY", Global.UNKNOWN_ID, variantHolder);
	    canModify = canInsert;
	    canDelete = canInsert;
  }

  protected Object prepareData() throws Exception {
    // A wave is unique by its number, group and SW_NUM together; no key columns are set here.
    uniqueColumns = new String[]{"WAVE_NUM", "WAVE_PGP_NUM", "SW_NUM"};
    refreshWhenOpened = true;
    RecordSet[] recordSets = new RecordSet[1];
    VariantHolder variantHolder = new VariantHolder();
    variantHolder.value = new TransientRecordSet();
    VariantHolder errorHolder = new VariantHolder();
    // A null filter asks for every participant group of the fair; prepared then keeps only the
    // "WV" ones.
    if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).
         newStub(SalesFair.class).listParticipantGroup(fairNumber, null,
         variantHolder, errorHolder)) {
      throw new RemoteException((String) errorHolder.value);
    }
    recordSets[0] = (RecordSet)variantHolder.value;
    return recordSets;
  }

  protected void prepared(Object data) throws Exception {
    RecordSet[] recordSets = (RecordSet[])data;
    RecordSet pgpRs = recordSets[0];
    // The column layout comes from the returned record format, so the "PGP_NUM" and "PGP_NAME"
    // picklist names must exist in the server's result.
    DataSetHelper.loadMetaFromRecordFormat(participantGroupDataSet, pgpRs.getFormat());
    participantGroupDataSet.open();

	for(int i=0;i<pgpRs.recordCount();i++){
		   // Each "WV" record is added as a new row, filled from the record and posted. Groups of
		   // other types never reach the picklist.
		   if(pgpRs.getRecord(i).getField("PGP_TYPE").getString().equals("WV")){
               participantGroupDataSet.insertRow(false);
               DataSetHelper.loadRowFromRecord(participantGroupDataSet, pgpRs.getRecord(i));
	           participantGroupDataSet.post();
		   }
	}
	// Column visibility takes 1 or 0, taken from SW_ENABLED of the bound fair.
	dataSet.getColumn("SW_NUM").setVisible(this.swEnabled ? 1 : 0);
  }

  /**
   * The filter is passed through unchanged. The holder is preset to an empty TransientRecordSet
   * and returns the fair's waves. A false result raises RemoteException with the server's message.
   */
  protected Object listEntity(Object filter) throws Exception {
    VariantHolder variantHolder = new VariantHolder();
    variantHolder.value = new TransientRecordSet();
    VariantHolder errorHolder = new VariantHolder();
    if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).
         newStub(SalesFair.class).listWave(fairNumber, filter, variantHolder, errorHolder)) {
      throw new RemoteException((String) errorHolder.value);
    }
    return variantHolder.value;
  }

  protected boolean isEntityFlushable() {
    return true;
  }

  /**
   * Sends the changed wave rows for fairNumber and returns the server's reply. On a false result
   * the server's error text becomes a RemoteException.
   */
  protected Object flushEntity(Object dataSelected) throws Exception {
    VariantHolder variantHolder = new VariantHolder();
    VariantHolder errorHolder = new VariantHolder();
    if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).
          newStub(SalesFair.class).flushWave(fairNumber, dataSelected, variantHolder, errorHolder)) {
      throw new RemoteException((String) errorHolder.value);
    }
    return variantHolder.value;
  }

  /**
   * The fair number, name and the SW_ENABLED, CHECKED and CLOSED flags are copied from the
   * parent's current row before the frame registers in the shared list and is shown.
   */
  public void bindParent(ArrayList<JInternalFrame> parentFrames, StorageDataSet dataSet) {
    this.fairNumber = dataSet.getString("TFR_NUM");
    tfrNumField.setText(this.fairNumber);
    tfrNameField.setText(dataSet.getString("TFR_NAME"));
    this.swEnabled = BoolStr.getBoolean(dataSet.getString("SW_ENABLED"));
    this.checked = BoolStr.getBoolean(dataSet.getString("CHECKED"));
    this.closed = BoolStr.getBoolean(dataSet.getString("CLOSED"));
    parentFrames.add(this);
    this.parentFrames = parentFrames;
    Workbench.workArea.add(this);
    this.show();
  }
  
  /**
   * "@" means the fair named by the DEFAULT_SALES_FAIR_NUMBER parameter; tfrNum must not be null.
   * swEnabled is not read from the fetched record, and the frame joins no parent list.
   */
  public void showByNumber(String tfrNum){
	  if(tfrNum.equals("@"))
	    this.fairNumber = SysParameterHelper.getValue("DEFAULT_SALES_FAIR_NUMBER");
	  else
	    this.fairNumber = tfrNum;
	  
	  VariantHolder variantHolder = new VariantHolder();
	  variantHolder.value = new TransientRecordSet();
	  VariantHolder errorHolder = new VariantHolder();
	  SalesFair sfBean = new RMIProxy(Consumer.getDefaultConsumer().getSession())
	                     .newStub(SalesFair.class);
	  try{
        // The frame is shown only after get succeeds. Any exception leaves it hidden and shows
        // the error message. Record 0 is taken as the fair.
        if (!sfBean.get(this.fairNumber, variantHolder, errorHolder)) {
          throw new Exception((String) errorHolder.value);
        }
          RecordSet rs = (RecordSet)variantHolder.value;
          this.checked = BoolStr.getBoolean(rs.getRecord(0).getField("CHECKED").getString());
          this.closed = BoolStr.getBoolean(rs.getRecord(0).getField("CLOSED").getString());
          tfrNumField.setText(rs.getRecord(0).getField("TFR_NUM").getString());
          tfrNameField.setText(rs.getRecord(0).getField("TFR_NAME").getString());
	      Workbench.workArea.add(this);
	      this.show();
	  }catch (Exception e){
	    // The failure is reported only through the dialog, titled with the frame's title.
	    JOptionPane.showMessageDialog(null, e.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
	  }
  }

  /**
   * A double click or more on a non-blank fair number opens SalesFairFrame for the trimmed number,
   * with this frame passed as the caller.
   */
  private class TfrNumFieldMouseListener extends MouseAdapter{
	  public void mouseClicked(MouseEvent e){
		  if((e.getClickCount() >= 2) && (tfrNumField.getText().trim().length() != 0)){
            SalesFairFrame sfFrame = new SalesFairFrame();
            sfFrame.showByKey(SalesFairWaveFrame.this, tfrNumField.getText().trim());
		  }
	  }
  }
}
