/*
 * Edits the participant groups of one sales fair in a list frame, reading rows from the remote
 * SalesFair service and writing changes back through a flush call. The fair comes either from
 * bindParent, which copies the number, the name and the checked/closed flags from a parent's
 * current row, or from showByNumber, which fetches the fair record. fairNumber must be set before
 * listEntity or flushEntity runs, because both send it. prepareData and prepared load the
 * group-type codes into pgpTypeDataSet, which feeds the picklist for the type column. showStatus
 * shows the edit buttons and makes the rows editable only when the fair is open and either
 * unchecked or listed as updatable.
 */
package com.jalratro.crosslink.sales.fair.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.sales.fair.intf.SalesFair;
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
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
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
 * <p>Title: CROSSLINK SALES FAIR PARTICIPANT GROUP Frame</p>
 * <p>Description: SALES FAIR Participant Group Edit</p>
 */

public class SalesFairParticipantGroupFrame extends SingleDataSetFrame {
  private JTextField tfrNameField;
  private JLabel tfrNameLabel;
  private JTextField tfrNumField;
  private JLabel tfrNumLabel;

  /**
   * Lookup rows with CODE and DESCRIPTION columns, filled in prepared and used only by the
   * picklist on the type description column.
   */
  private StorageDataSet pgpTypeDataSet;

  /**
   * Flags of the bound fair, parsed with BoolStr and read by showStatus to decide whether editing
   * is allowed.
   */
  private boolean checked = false;
  private boolean closed = false;

  /**
   * Semicolon-separated list of table names from a system parameter. A checked but still open fair
   * stays editable here only if the list contains TFR_PGP.
   */
  private String updatableData;

  /**
   * Sent with every list and flush call; null until bindParent or showByNumber sets it.
   */
  private String fairNumber;
  /**
   * The caller's list of open child frames, shared with the caller. This frame adds itself in
   * bindParent and removes itself on close.
   */
  private ArrayList<JInternalFrame> parentFrames;

  public SalesFairParticipantGroupFrame() {
    setBounds(0, 0, 500, 375);
    try {
      initLayout();
    } catch (Exception e) {
      e.printStackTrace();
    }
    updatableData = SysParameterHelper.getValue("CHECKED_TRADE_FAIR_UPDATABLE_DATA");
    // Removing the frame on close keeps the shared list to open frames only. The null check covers
    // frames opened through showByNumber, which never set parentFrames.
    addInternalFrameListener(new InternalFrameAdapter(){
      public void internalFrameClosed(InternalFrameEvent e){
        super.internalFrameClosed(e);
        if (parentFrames != null){
          parentFrames.remove(SalesFairParticipantGroupFrame.this);
        }
      }
    });
    pack();
    // Only the look of the label changes here; the double-click action is handled by the mouse
    // listener on the number field.
    UIHelper.enableHyperlink(tfrNumLabel, true);
  }

  private void initLayout() {
    pgpTypeDataSet = new StorageDataSet();
    
    Column tfrPgpPgpNum = new Column();
    tfrPgpPgpNum.setModel("TFR_PGP.PGP_NUM");
    tfrPgpPgpNum.setHeaderForeground(SystemColor.activeCaption);
    
    Column tfrPgpPgpName = new Column();
    tfrPgpPgpName.setModel("TFR_PGP.PGP_NAME");
    tfrPgpPgpName.setHeaderForeground(SystemColor.activeCaption);
    
    Column tfrPgpPgpType = new Column();
    tfrPgpPgpType.setModel("TFR_PGP.PGP_TYPE");
    // The raw type code stays hidden; the user picks from the description column, which writes the
    // code back.
    tfrPgpPgpType.setVisible(0);
    
    Column sysCodeDescPgpTypeDesc = new Column();
    // Matches pgpTypeDataSet rows on CODE, shows DESCRIPTION and copies the chosen CODE into
    // PGP_TYPE. The final true makes the value come from the list.
    sysCodeDescPgpTypeDesc.setPickList(new PickListDescriptor(pgpTypeDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
    		new String[]{"PGP_TYPE"}, "DESCRIPTION", true));
    sysCodeDescPgpTypeDesc.setModel("SYS_CODE_DESC.PGP_TYPE_DESC");
    sysCodeDescPgpTypeDesc.setHeaderForeground(SystemColor.activeCaption);
    
    dataSet.setColumns(new Column[]{tfrPgpPgpNum, tfrPgpPgpName, tfrPgpPgpType, sysCodeDescPgpTypeDesc});
    setTitle(DataModel.getDefault().getCaption("TFR_PGP"));
    // Sized in table rows, 30 wide by 15 high; with 20-pixel rows that gives 600 by 300 pixels.
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 30, listTable.getRowHeight() * 15));
    
    titlePanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("INFO"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    GridBagLayout layout = new GridBagLayout();
    layout.rowHeights = new int[]{0, 5};
    // Columns 0, 3 and 6 are 5-pixel spacers; the label and field pairs sit in columns 1-2 and
    // 4-5.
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
    // Only the name field has weightx 1.0, so it takes all extra width when the frame grows.
    titlePanel.add(tfrNameField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
  }

  /**
   * Runs before a row is saved. The first empty required column raises ColumnRequiredException
   * against the list table, and later checks are skipped.
   */
  protected void validateData(ReadWriteRow recordBuffer, ReadRow backup)throws Exception {
    if (recordBuffer.getString("PGP_NUM").length() == 0) {
      throw new ColumnRequiredException(recordBuffer.getColumn("PGP_NUM"), listTable);
    }
    if (recordBuffer.getString("PGP_NAME").length() == 0) {
      throw new ColumnRequiredException(recordBuffer.getColumn("PGP_NAME"), listTable);
    }
    if (recordBuffer.getString("PGP_TYPE").length() == 0) {
      // An empty type is reported against PGP_TYPE_DESC because that visible picklist column is
      // where the user sets it.
      throw new ColumnRequiredException(recordBuffer.getColumn("PGP_TYPE_DESC"), listTable);
    }
  }

  protected Object prepareData() throws Exception {
    // PGP_NUM is both the row key and the unique column for this list.
    keyColumns = new String[]{"PGP_NUM"};
    uniqueColumns = new String[]{"PGP_NUM"};
    refreshWhenOpened = true;
    RecordSet[] recordSets = new RecordSet[2];
    //PGP_TYPE
    recordSets[0] = SysCodeHelper.getRecordSet("PGP_TYPE");
    return recordSets;
  }

  /**
   * Receives the array returned by prepareData; slot 0 holds the group-type codes.
   */
  protected void prepared(Object data) throws Exception {
    RecordSet[] recordSets = (RecordSet[])data;
  //PGP_TYPE
    DataSetHelper.loadFromRecordSet(pgpTypeDataSet, recordSets[0]);
  }

  /**
   * The filter goes to the server unchanged. The holder starts as an empty TransientRecordSet and
   * returns the fair's groups. A false result becomes a RemoteException carrying the server's
   * message.
   */
  protected Object listEntity(Object filter) throws Exception {
    VariantHolder variantHolder = new VariantHolder();
    variantHolder.value = new TransientRecordSet();
    VariantHolder errorHolder = new VariantHolder();
    if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).
         newStub(SalesFair.class).listParticipantGroup(fairNumber, filter,
         variantHolder, errorHolder)) {
      throw new RemoteException((String) errorHolder.value);
    }
    return variantHolder.value;
  }

  protected boolean isEntityFlushable() {
    return true;
  }

  /**
   * Sends the changed rows for this fair and returns the server's reply from the holder. A false
   * result raises RemoteException with the server's error text.
   */
  protected Object flushEntity(Object dataSelected) throws Exception {
    VariantHolder variantHolder = new VariantHolder();
    VariantHolder errorHolder = new VariantHolder();
    if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).
          newStub(SalesFair.class).flushParticipantGroup(fairNumber, dataSelected,
          variantHolder, errorHolder)) {
      throw new RemoteException((String) errorHolder.value);
    }
    return variantHolder.value;
  }

  /**
   * The frame registers in the parent's list and is shown before the fair number, name and flags
   * are copied from the parent's current row.
   */
  public void bindParent(ArrayList<JInternalFrame> parentFrames, StorageDataSet dataSet) {
    parentFrames.add(this);
    this.parentFrames = parentFrames;
    Workbench.workArea.add(this);
    this.show();
    this.fairNumber = dataSet.getString("TFR_NUM");
    tfrNumField.setText(this.fairNumber);
    tfrNameField.setText(dataSet.getString("TFR_NAME"));
    this.checked = BoolStr.getBoolean(dataSet.getString("CHECKED"));
    this.closed = BoolStr.getBoolean(dataSet.getString("CLOSED"));
  }
  
  protected void showStatus() {
	  super.showStatus();

	  // Example: "TFR_PGP;TFR_WAVE" gives the entries TFR_PGP and TFR_WAVE.
	  String[] array = this.updatableData.split(";");
	  java.util.List<String> upData = new ArrayList<String>();
	  for (String str : array) {
		upData.add(str);
	  }

	  boolean updatable = false;
	  // Traces: checked, open and TFR_PGP listed gives true; unchecked and open gives true;
	  // checked but not listed gives false; closed gives false.
	  if(checked && !closed && upData.contains("TFR_PGP")){
		  updatable = true;
	  }
	  else{
		  updatable = (!checked && !closed) || updatable;
	  }
	  
	  // The same flag shows or hides all four edit buttons and locks or unlocks the data set.
	  newButton.setVisible(updatable);
      deleteButton.setVisible(updatable);
      saveButton.setVisible(updatable);
      cancelButton.setVisible(updatable);
      dataSet.setEditable(updatable);
  }
  
  /**
   * "@" is replaced by the DEFAULT_SALES_FAIR_NUMBER parameter. tfrNum must not be null because
   * equals is called on it. The frame is not added to any parent list.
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
        // The frame is added to the work area and shown only after get succeeds. Any exception
        // leaves it hidden and shows the error message. Record 0 is taken as the fair.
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
	    e.printStackTrace();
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
            sfFrame.showByKey(SalesFairParticipantGroupFrame.this, tfrNumField.getText().trim());
		  }
	  }
  }
}
