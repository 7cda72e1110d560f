/*
 * Shows and edits the list of personnel following one document, which is identified by document
 * type, unit id and number. execute packs those three values into a "NAME=value;" string and hands
 * it to Workbench with the method name "show". show parses the string back into fields that
 * listEntity and flushEntity send to the remote DocFollower service, and that prepareData uses to
 * fetch the type description. In the personnel code column, a picker dialog or typed text resolves
 * to a personnel record. selectedPersonnel carries the picker's record to the change listener,
 * which copies its id and full name into the row.
 */
package com.jalratro.crosslink.assistant.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.intf.DocFollower;
import com.jalratro.crosslink.client.SysPersonnelHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigDecimal;
import java.text.MessageFormat;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public class DocFollowerFrame extends SingleDataSetFrame {
  private String docType = null;
  private BigDecimal docUnitId = null;
  private String docNum = null;
  private String docTypeDescription = null;
  private JLabel docTypeLabel;
  private JTextField docTypeField;
  private JLabel docNumLabel;
  private JTextField docNumField;
  private Record selectedPersonnel;

  public static void execute(Component parent, Object parameter) {
    // The parameter must be an Object[] of at least three elements in the order type, unit id,
    // number; for example {"SO", 12, "A001"} gives "DOC_TYPE=SO;DOC_UNIT_ID=12;DOC_NUM=A001;".
    // Values must not contain ';' or '=', because show splits on both.
    String param = "DOC_TYPE="
        + ((Object[])parameter)[0] + ';'
        + "DOC_UNIT_ID="
        + ((Object[])parameter)[1] + ';'
        + "DOC_NUM="
        + ((Object[])parameter)[2] + ';';
    Workbench.launchFunction(DocFollowerFrame.class.getName(), "show", param);
  }

  public DocFollowerFrame() {
    try {
      buildUi();
    } catch (Exception e) {
      e.printStackTrace();
    }

    advancedFilterModeEnabled = false;
    pack();
  }

  public void show(String param) {
    // The trailing ';' yields no empty last segment because split drops trailing empties. A
    // segment is used only when it splits into exactly two parts, so "DOC_NUM=" (one part) or
    // "a=b=c" (three parts) leaves that field at its previous value.
    String[] paramSegments = param.split(Character.toString(';'));

    for (String segment : paramSegments) {
      String[] nameValuePair = segment.split("=");

      if (nameValuePair.length == 2) {
        if (nameValuePair[0].equals("DOC_TYPE")) {
          docType = new String(nameValuePair[1]);
        } else if (nameValuePair[0].equals("DOC_UNIT_ID")) {
          // A non-numeric unit id, including the text "null" that execute produces for a null
          // element, throws NumberFormatException here.
          docUnitId = new BigDecimal(nameValuePair[1]);
        } else if (nameValuePair[0].equals("DOC_NUM")) {
          docNum = new String(nameValuePair[1]);
        }
      }
    }

    // The key is assigned before the frame is made visible.
    foreignKey = new Object[] { docType, docUnitId, docNum };
    setVisible(true);
  }

  protected void checkPrivileges() throws Exception {
    // One holder is shared by all four checks, so after this method it holds only what the last
    // validate call left in it.
    VariantHolder errorCodeHolder = new VariantHolder();

    canView = SysUserPaHelper.validate(null, "DOC_FOLLOWER_VIEW",
        Global.UNKNOWN_ID, errorCodeHolder);
    canInsert = SysUserPaHelper.validate(null, "DOC_FOLLOWER_ADD",
        Global.UNKNOWN_ID, errorCodeHolder);
    canModify = SysUserPaHelper.validate(null, "DOC_FOLLOWER_MODIFY",
        Global.UNKNOWN_ID, errorCodeHolder);
    canDelete = SysUserPaHelper.validate(null, "DOC_FOLLOWER_DELETE",
        Global.UNKNOWN_ID, errorCodeHolder);
  }

  @Override
  protected Object listEntity(Object foreignKey) throws Exception {
    VariantHolder errorHolder = new VariantHolder();
    VariantHolder resultHolder = new VariantHolder();
    // The holder is pre-filled with an empty record set for the remote call to fill. A false
    // return becomes a RemoteException carrying the service's error text.
    resultHolder.value = new TransientRecordSet();

    // The fields parsed in show select the rows, not the foreignKey argument.
    if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(DocFollower.class).listByDoc(
        docType, docUnitId, docNum, null, resultHolder, errorHolder
        )) {
      throw new RemoteException((String)errorHolder.value);
    }

    return resultHolder.value;
  }

  @Override
  protected boolean isEntityFlushable() {
    return true;
  }

  @Override
  protected Object flushEntity(Object entity) throws Exception {
    VariantHolder resultHolder = new VariantHolder();
    VariantHolder errorHolder = new VariantHolder();

    // Sends the edited entity together with the document key and returns whatever the service
    // placed in resultHolder.
    if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(DocFollower.class).flush(
        docType, docUnitId, docNum, entity, resultHolder, errorHolder
        )) {
      throw new RemoteException((String)errorHolder.value);
    }

    return resultHolder.value;
  }

  @Override
  protected Object prepareData() throws Exception {
    refreshWhenOpened = true;
    // Looks up the description of docType in the DOC_TYPE code table so the header can show text
    // instead of the raw code.
    docTypeDescription = SysCodeHelper
        .getByCode("DOC_TYPE", docType).getField("DESCRIPTION").getString();

    return null;
  }

  @Override
  protected void prepared(Object preparedData) {
    // Reads docTypeDescription from the field set in prepareData, since prepareData returns null.
    docTypeField.setText(docTypeDescription);
    docNumField.setText(docNum);
  }

  @Override
  protected void validateData(ReadWriteRow row, ReadRow oldRow)
      throws Exception {
    // A blank personnel code rejects the row and points the error at the PRSNL_CODE column.
    if (row.getString("PRSNL_CODE").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("PRSNL_CODE"));
    }
  }

  private void buildUi() throws Exception {
    // Column order is hidden PRSNL_ID, then the editable code, then the read-only full name.
    // PRSNL_ID and FULL_NAME are filled only by the code column's change listener.
    Column column = new Column();
    column.setVisible(0);
    column.setModel("DOC_FLWR.PRSNL_ID");
    Column prsnlCodeColumn = new Column();
    prsnlCodeColumn.setModel("SYS_PRSNL_OWNER.PRSNL_CODE");
    prsnlCodeColumn.setCustomEditable(true);
    prsnlCodeColumn
        .addColumnCustomEditListener(new DataSetPrsnlCodeColumnCustomEditListener());
    prsnlCodeColumn
        .addColumnChangeListener(new DataSetPrsnlCodeColumnChangeListener());
    Column fullNameColumn = new Column();
    fullNameColumn.setEditable(false);
    fullNameColumn.setModel("SYS_PRSNL.FULL_NAME");
    dataSet.setColumns(new Column[] { column, prsnlCodeColumn, fullNameColumn });
    setTitle(DataModel.getDefault().getCaption("DOC_FLWR"));
    titlePanel.setBorder(new TitledBorder(null, MessageFormat
        .format(DataModel.getDefault().getCaption("INFO_OF"),
            DataModel.getDefault().getCaption("DOC")),
        TitledBorder.LEADING, TitledBorder.TOP, null, null));
    GridBagLayout gridbaglayout = new GridBagLayout();
    // columnWidths leave 5-pixel gutters at columns 0, 3 and 6 around the label/field pairs in
    // columns 1–2 and 4–5. Row 1 is a 5-pixel bottom spacer.
    gridbaglayout.rowHeights = new int[] { 0, 5 };
    gridbaglayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
    titlePanel.setLayout(gridbaglayout);
    docTypeLabel = new JLabel();
    docTypeLabel.setText(DataModel.getDefault().getLabel("DOC_FLWR.DOC_TYPE"));
    titlePanel
        .add(docTypeLabel, new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    docTypeField = new JTextField();
    docTypeField.setEditable(false);
    // Only the type field is also disabled; the number field stays enabled but read-only.
    docTypeField.setEnabled(false);
    titlePanel
        .add(docTypeField, new GridBagConstraints(2, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));
    docNumLabel = new JLabel();
    docNumLabel.setText(DataModel.getDefault().getLabel("DOC_FLWR.DOC_NUM"));
    titlePanel
        .add(docNumLabel, new GridBagConstraints(4, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));
    docNumField = new JTextField();
    docNumField.setEditable(false);
    titlePanel
        .add(docNumField, new GridBagConstraints(5, 0, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));
    // The preferred size scales with row height: at a row height of 20 the pane asks for 300 by
    // 200.
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 15, listTable.getRowHeight() * 10));
  }

  private class DataSetPrsnlCodeColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column column) {
      // Lets the user pick from the owner's personnel. The first picked record is kept in
      // selectedPersonnel so the change listener can use it without another lookup. A null result
      // (nothing picked) leaves the cell unchanged.
      RecordSet result = SysOwnerPersonnelSelectDialog.select(
          DocFollowerFrame.this, (BigDecimal)Consumer.getDefaultConsumer()
              .getEnv("OWNER_ID"), "EM", null, false, true
          );
      Variant actualValue = null;

      if (result != null) {
        selectedPersonnel = result.getRecord(0);
        actualValue = new Variant(Variant.STRING);
        actualValue.setString(selectedPersonnel.getField("PRSNL_CODE")
            .getString());
      }

      return actualValue;
    }
  }

  private class DataSetPrsnlCodeColumnChangeListener
      extends ColumnChangeAdapter {
    @Override
    public void validate(DataSet dataSet, Column column, final Variant value) {
      // Skipped while rows are loading, so stored values are not looked up again.
      if (loading)
        return;

      // Clearing the code nulls the value and both dependent columns.
      if (value.getString().length() == 0) {
        value.setNull(1);
        dataSet.setAssignedNull("PRSNL_ID");
        dataSet.setAssignedNull("FULL_NAME");
      } else {
        // The picker's record is reused only when its code equals the value being validated.
        // Otherwise the code is looked up on the server, the first returned record is used, and
        // the value is replaced by that record's code.
        if ((selectedPersonnel == null)
            || (!selectedPersonnel.getField("PRSNL_CODE").getString()
                .equals(value.getString()))) {
          VariantHolder personnel = new VariantHolder();
          personnel.value = new TransientRecordSet();
          VariantHolder errorCode = new VariantHolder();

          try {
            if (!SysPersonnelHelper.get(null, value.toString(), null, true,
                DocFollowerFrame.this, personnel, errorCode)) {
              throw new Exception((String)errorCode.value);
            }

            selectedPersonnel = ((RecordSet)personnel.value).getRecord(0);
            value.setString(selectedPersonnel.getField("PRSNL_CODE")
                .getString());
          } catch (Exception e) {
            // Any lookup failure becomes a DataAwareException tied to this column, which rejects
            // the edit.
            throw new DataAwareException(1004,
                e.getMessage(), column);
          }
        }

        // Both dependent columns come from the same resolved record, so id, name and code stay
        // consistent.
        dataSet.setBigDecimal("PRSNL_ID", selectedPersonnel.getField("PRSNL_ID")
            .getNumber());
        dataSet.setString("FULL_NAME", selectedPersonnel.getField("FULL_NAME")
            .getString());
        selectedPersonnel = null; // 避免重复
      }
    }
  }
}
