/*
 * Builds a master-detail editing frame for spec groups. The master data set holds one group's id,
 * name and description, bound to three text fields, and the detail data set lists the group's
 * specs in the detail table. The constructor runs jbInit to define the columns and lay out the
 * master panel, then packs the window. Overridden base-frame hooks supply the rest:
 * checkPrivileges sets the four can-flags from permission codes, prepareData names the SpecGroup
 * entity and each data set's key columns, and the validate methods reject rows whose key column is
 * empty.
 */
package com.jalratro.crosslink.product.config.client;

import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.jalratro.crosslink.product.config.intf.SpecGroup;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;

import javax.swing.JLabel;

public class SpecGroupFrame extends MasterDetailFrame {

  public SpecGroupFrame() {
    // An exception from jbInit is only printed, so the frame is still packed and returned even if
    // setup stopped part way.
    try {
      jbInit();
    } catch (Exception e) {
      e.printStackTrace();
    }
    pack();
  }

  private void jbInit() throws Exception {
    // Each column is tied by setModel to a TABLE.COLUMN name in the data model, and the master set
    // takes only the three SPEC_GRP columns.
    Column groupIdColumn = new Column();
    groupIdColumn.setModel("SPEC_GRP.SPEC_GRP_ID");
    
    Column groupNameColumn = new Column();
    groupNameColumn.setModel("SPEC_GRP.SPEC_GRP_NAME");

    Column groupDescriptionColumn = new Column();
    groupDescriptionColumn.setModel("SPEC_GRP.DESCRIPTION");
    
    masterDataSet.setColumns(new Column[] {
            groupIdColumn, groupNameColumn, groupDescriptionColumn,
    });

    // SPEC_ID and DELETED are hidden with setVisible(0) but remain among the detail set's columns.
    Column specIdColumn = new Column();
    specIdColumn.setVisible(0);
    specIdColumn.setModel("SPEC.SPEC_ID");
    Column specCodeColumn = new Column();
    // The spec code header gets the same activeCaption color as the group id label, marking the
    // two key columns that validation requires.
    specCodeColumn.setHeaderForeground(SystemColor.activeCaption);
    specCodeColumn.setModel("SPEC.SPEC_CODE");
    
    Column specNumColumn = new Column();
    // Values entered for SPEC_NUM are forced to upper case.
    specNumColumn.setCharacterCase(CharacterCase.upperCase);
    specNumColumn.setModel("SPEC.SPEC_NUM");
    
    Column specNameColumn = new Column();
    specNameColumn.setModel("SPEC.SPEC_NAME");

    Column proportionColumn = new Column();
    proportionColumn.setModel("SPEC.PROPORTION");
    
    Column specDescriptionColumn = new Column();
    specDescriptionColumn.setModel("SPEC.DESCRIPTION");

    Column deletedColumn = new Column();
    deletedColumn.setVisible(0);
    deletedColumn.setModel("SPEC.DELETED");
    
    detailDataSet.setColumns(new Column[] {
            specIdColumn, specCodeColumn, specNumColumn, specNameColumn,
            proportionColumn, specDescriptionColumn, deletedColumn,
    });

    this.mainPane.setResizeWeight(0.50);
    this.contentPane.setResizeWeight(1);
    
    this.setTitle(DataModel.getDefault().getCaption("SPEC_GRP"));
  
    // Sizes are in row-height units, so they follow the table font: with a row height of 16 the
    // list pane asks for 160 by 240 pixels.
    listTablePane.setPreferredSize(new Dimension(
        listTable.getRowHeight() * 10,
        listTable.getRowHeight() * 15));

    // Twice as wide as tall, so with a row height of 16 this is 320 by 160 pixels.
    this.detailTablePane.setPreferredSize(new Dimension(
        this.detailTable.getRowHeight() * 20,
        this.detailTable.getRowHeight() * 10));
    
    this.formPane.setResizeWeight(0);
    
    // 5-pixel spacer rows/columns between the label/field cells
    GridBagLayout grid = new GridBagLayout();
    // Row 0 holds id and name and row 2 the description; columns 1-2 and 4-5 are label/field
    // pairs, with columns 0, 3 and 6 as gaps.
    grid.rowHeights = new int[] {0, 5, 0, 5};
    grid.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
    masterPanel.setLayout(grid);

    this.mainPane.setResizeWeight(0.5);
    this.formPane.setResizeWeight(0);

    groupIdLabel = new JLabel();
    groupIdLabel.setText(DataModel.getDefault().getLabel("SPEC_GRP.SPEC_GRP_ID"));
    groupIdLabel.setForeground(SystemColor.activeCaption);
    // Colored like the spec code header to mark the required key field.
    masterPanel.add(groupIdLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0,
                    0, 0), 0, 0));
    
    groupIdField = new JdbTextField();
    groupIdField.setColumns(10);
    groupIdField.setDataSet(masterDataSet);
    groupIdField.setColumnName("SPEC_GRP_ID");

    // The id and name fields both have weightx 1 while the labels have 0, so any extra width is
    // split evenly between the two fields.
    masterPanel.add(groupIdField, new GridBagConstraints(2, 0, 1, 1, 1, 0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));
    
    nameLabel = new JLabel();
    nameLabel.setText(DataModel.getDefault().getLabel("SPEC_GRP.SPEC_GRP_NAME"));
    masterPanel.add(nameLabel, new GridBagConstraints(4, 0, 1, 1, 0, 0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
    
    nameField = new JdbTextField();
    nameField.setColumns(10);
    nameField.setDataSet(masterDataSet);
    nameField.setColumnName("SPEC_GRP_NAME");
    masterPanel.add(nameField, new GridBagConstraints(5, 0, 1, 1, 1, 0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));

    
    descriptionLabel = new JLabel();
    descriptionLabel.setText(DataModel.getDefault().getLabel("SPEC_GRP.DESCRIPTION"));
    masterPanel.add(descriptionLabel, new GridBagConstraints(1, 2, 1, 1, 0, 0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
    
    descriptionField = new JdbTextField();
    descriptionField.setDataSet(masterDataSet);
    descriptionField.setColumnName("DESCRIPTION");
    
    // A gridwidth of 4 starting at column 2 stretches the description across columns 2 to 5, under
    // both the id and name fields.
    masterPanel.add(descriptionField, new GridBagConstraints(2, 2, 4, 1, 0, 0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));
  }

  @Override
  protected void checkPrivileges() throws Exception {
    VariantHolder holder = new VariantHolder();
    // All four checks share one holder, a null first argument and Global.UNKNOWN_ID, and differ
    // only in the permission code.
    canView = SysUserPaHelper.validate(null, "SPEC_GROUP_VIEW",
            Global.UNKNOWN_ID, holder);
    canInsert = SysUserPaHelper.validate(null, "SPEC_GROUP_ADD",
            Global.UNKNOWN_ID, holder);
    canModify = SysUserPaHelper.validate(null,
            "SPEC_GROUP_MODIFY", Global.UNKNOWN_ID, holder);
    canDelete = SysUserPaHelper.validate(null,
            "SPEC_GROUP_DELETE", Global.UNKNOWN_ID, holder);
}

  @Override
  protected Object prepareData() throws Exception {
    this.entityClass = SpecGroup.class;
    // SPEC_GRP_ID keys the master and SPEC_CODE keys the detail rows, the same columns the
    // validate methods insist on.
    this.keyColumns=new String[]{
            "SPEC_GRP_ID",};
    this.detailKeyColumns.put(detailDataSet,new String[]{
            "SPEC_CODE",});
    return null;
  }

  @Override
  protected void validateMaster(ReadWriteRow row,ReadRow refRow) throws Exception{
    // An empty group id is rejected, and the exception carries groupIdField as well as the column.
    if (row.getString("SPEC_GRP_ID").length() == 0){
      throw new ColumnRequiredException(row.getColumn("SPEC_GRP_ID"),groupIdField);
    }
  }
  protected void validateDetail(DataSet dataSet,ReadWriteRow row,ReadRow refRow) throws Exception{
    // Only rows of detailDataSet are checked; rows of any other data set pass without a check.
    if (dataSet==detailDataSet){
      if (row.getString("SPEC_CODE").length() == 0){
        throw new ColumnRequiredException(row.getColumn("SPEC_CODE"),this.detailTable);
      }
    }else if(dataSet == this.detailDataSet){
      if (row.getString("SPEC_NUM").length() == 0){
        throw new ColumnRequiredException(row.getColumn("SPEC_NUM"),this.detailTable);
      } 
    }
  }

  /**
   * Created in jbInit; groupIdField is also used by validateMaster as the component named in its
   * exception.
   */
  private JdbTextField groupIdField;
  private JLabel groupIdLabel;
  private JLabel descriptionLabel;
  private JdbTextField descriptionField;
  private JdbTextField nameField;
  private JLabel nameLabel;
  
}
