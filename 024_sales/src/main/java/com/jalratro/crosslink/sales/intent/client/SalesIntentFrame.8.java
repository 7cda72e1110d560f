package com.jalratro.crosslink.sales.intent.client;

import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.StoreEvent;
import com.borland.dx.dataset.StoreListener;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.EditionInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JMenuItem;

public class SalesIntentFrame extends MasterDetailFrame {

  private JdbTable bxiTable;
  private TableScrollPane tableScrollPane;

  private JMenuItem fifthMenuItem;

  private ProductInputPanel productInputPanel;
  private PssInfoPanel pssInfoPanel;
  private JCheckBox spreadCheckBox;
  private JCheckBox assistInputCheckBox;
  private JCheckBox assistInfoCheckBox;
  private JdbLabel infoLabel;
  private StorageDataSet auxDataSet8;
  private TdDataSet detailTdDataSet;
  private TdDataSet bxiTdDataSet;

  private boolean auxFlag1 = false;
  private Record auxRecord7 = null;
  private Record auxRecord8 = null;
  private Record auxRecord9 = null;
  private Record auxRecord10 = null;
  private Record auxRecord11 = null;
  private ConfirmAction confirmAction = new ConfirmAction();
  private CheckAction checkAction = new CheckAction();

private class BxiNewAction
    extends AbstractAction {

  BxiNewAction() {
    super(DataModel.getDefault().getCaption("NEW_LINE"), null);
    if (!Beans.isDesignTime()) {
      putValue("SmallIcon",
               new ImageIcon(this.getClass().getClassLoader().getResource(
          "com/jalratro/workbench/resources/buttons/addDetail.png")));
    }
    putValue("ShortDescription",
             DataModel.getDefault().getCaption("NEW_LINE"));
  }

  public void actionPerformed(ActionEvent e) {
    try {
      bxiTdDataSet.insertRow(false);
    }
    catch (DataSetException ex) {
      // When exception listeners are registered, the failure goes to them with the table as the
      // source, so the usual error display shows it. When none are registered, the exception is
      // thrown again.
      if (DataSetException.getExceptionListeners() != null) {
        DataSetException.getExceptionListeners().dispatch(
            new com.borland.dx.dataset.ExceptionEvent(
                bxiTdDataSet, bxiTable, ex));
      }
      else {
        throw ex;
      }
    }
  }
}

private class BxiDeleteAction
    extends AbstractAction {

  BxiDeleteAction() {
    super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
    if (!Beans.isDesignTime()) {
      putValue("SmallIcon", new ImageIcon(this.getClass().
                                          getClassLoader().getResource(
          "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
    }
    putValue("ShortDescription",
             DataModel.getDefault().getCaption("DELETE_LINE"));
  }

  /**
   * With several rows selected, each selected view row is first mapped to its internal row id, and
   * only then are the rows deleted. If rows were deleted while still walking view indexes, each
   * deletion would shift later rows up, so the wrong rows would be removed.
   */
  public void actionPerformed(ActionEvent e) {
    if (bxiTable.getSelectedRowCount() > 1) {
        int[] selectedRows = bxiTable.getSelectedRows();
        long[] rows = new long[selectedRows.length];
        for (int i = 0; i < selectedRows.length; i++) {
            bxiTdDataSet.goToRow(selectedRows[i]);
            rows[i] = bxiTdDataSet.getInternalRow();
        }
        for (long row : rows) {
            bxiTdDataSet.goToInternalRow(row);
            bxiTdDataSet.deleteRow();
        }
    } else {
        // With one row or none selected, only the current row is deleted.
        bxiTdDataSet.deleteRow();
    }
  }
}

private class BxiTdDataSetTdKeysValidateListener
    implements TdKeysValidateListener {

  /**
   * Key validation is handed to the detail dataset's own validator, so both datasets apply the
   * same key rule.
   */
  public void validate(TdDataSet tdDataSet, ReadWriteRow row) {
    detailTdDataSet.getKeysValidateListener().
        validate(tdDataSet, row);
  }
}

private class BxiTdDataSetLoadRowListener
    implements LoadRowListener {

  public void loadRow(int rowNo, ReadWriteRow row) {

    // A missing or unresolvable color leaves COLOR_CODE unset instead of failing the row load.
    try {
      row.setString("COLOR_CODE",
                    ColorHelper.getByColorId(row.getBigDecimal(
          "COLOR_ID")).getField("COLOR_CODE").getString());
    }
    catch (Exception ex) {
    }

    String egnStr = row.getString("EGN_STR");
    SpecHelper.fillInEigenString(row.getString("EGN_STR"), row,
                                 "QTY", true);

    // SAT_ID equal to Global.UNKNOWN_ID marks a row entered by a single spec number rather than a
    // size assortment. Only those rows get BLK_SPEC_ID and BLK_SPEC_NUM filled in.
    if (row.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) {
      // A blank-spec row stores its spec in EGN_STR as "specId=1", built in the BLK_SPEC_NUM
      // branch below. The text before the first "=" is the spec id, so "12=1" gives spec 12.
      BigDecimal specId = new BigDecimal(egnStr.split("=")[0]);
      row.setBigDecimal("BLK_SPEC_ID",
                        specId);
      row.setString("BLK_SPEC_NUM",
                    SpecHelper.getBySpecId(specId).
                    getField("SPEC_NUM").getString());
    }
    else {
      row.setAssignedNull("BLK_SPEC_ID");
      row.setAssignedNull("BLK_SPEC_NUM");
    }

    // Dataset events stay off during the reset so the reset fires no listeners. The finally block
    // turns them back on even when the reset throws.
    auxDataSet8.enableDataSetEvents(false);
    try {
      auxDataSet8.reset();
    }
    finally {
      auxDataSet8.enableDataSetEvents(true);
    }
  }
}

private class BxiTdDataSetStoreListener
    implements StoreListener {

  /**
   * Storing a row resets auxDataSet8 the same way loading a row does.
   */
  public void dataStored(StoreEvent e) {
    auxDataSet8.enableDataSetEvents(false);
    try {
      auxDataSet8.reset();
    }
    finally {
      auxDataSet8.enableDataSetEvents(true);
    }
  }
}

private class CheckAction
    extends AbstractAction {

  CheckAction() {
    super(DataModel.getDefault().getCaption("CHECK"), null);
  }

  public void actionPerformed(ActionEvent e) {
    runIntentAction(checkAction);
  }
}

private class ConfirmAction
    extends AbstractAction {

  ConfirmAction() {
    super(DataModel.getDefault().getCaption("CONFIRM"), null);
  }

  public void actionPerformed(ActionEvent e) {
    runIntentAction(confirmAction);
  }
}

private class BxiTdDataSetColumnChangeListener
    extends ColumnChangeAdapter {

public void validate(DataSet dataSet, Column column,
                         Variant variant) {
    // Changing SAT_NUM first clears SAT_ID. An empty number leaves the row with no assortment.
    if (column.getColumnName().equals("SAT_NUM")) {
      dataSet.setAssignedNull("SAT_ID");

      if (variant.getString().length() == 0) {
        return;
      }

      // A number typed into SAT_NUM replaces a blank-spec entry, so the old BLK_SPEC_NUM is
      // cleared.
      if (!dataSet.isNull("BLK_SPEC_ID")) {
        dataSet.setAssignedNull("BLK_SPEC_NUM");
      }

      Record sat = SatHelper.getBySatNumber(dataSet.getString("SPEC_GRP_ID"),
          variant.getString());
      String egnStr = sat.getField("EGN_STR").getString();
      // The quantity columns are filled from the assortment's eigen string before SAT_ID and
      // EGN_STR are set. The QTY$ branch below only clears SAT_ID when a value differs from the
      // stored one, so values filled to match keep the assortment.
      SpecHelper.fillInEigenString(egnStr,
                                   dataSet,
                                   "QTY",
                                   true);
      dataSet.setBigDecimal("SAT_ID", sat.getField("SAT_ID").getNumber());
      dataSet.setString("EGN_STR",
                        egnStr);
    }
    else if (column.getColumnName().equals("BLK_SPEC_NUM")) {
      // Clearing the blank-spec number also drops SAT_ID, but only when the row was a blank-spec
      // row (UNKNOWN_ID). A real assortment is left as it is.
      if (variant.isNull() || variant.getString().length() <= 0) {
        dataSet.setAssignedNull("BLK_SPEC_ID");
        if (dataSet.getBigDecimal("SAT_ID").
            compareTo(Global.UNKNOWN_ID) == 0) {
          dataSet.setAssignedNull("SAT_ID");
        }
        return;
      }

      // auxRecord10 may already hold a product record. When it does, the lookup is skipped. It is
      // set back to null after one use, so it applies to one edit only.
      if (auxRecord10 == null) {
        VariantHolder rs = new VariantHolder();
        rs.value = new TransientRecordSet();
        VariantHolder reason = new VariantHolder();

        try {
          // The spec number is looked up with a leading "#", together with the row's class code,
          // color code and edition.
          if (!ProductHelper.getByNumber(
              new Object[] {
              dataSet.getString("PROD_CLS_CODE"),
              dataSet.getString("COLOR_CODE"),
              "#" + variant.getString(),
              dataSet.getString("EDITION")},
              false, null, rs, reason)) {
            throw new Exception( (String) reason.value);
          }

          auxRecord10 = ( (RecordSet) rs.value).getRecord(0);
        }
        catch (Exception e) {

          // Any lookup failure, including an unknown number, is raised as a DataSetException
          // carrying the lookup's reason text.
          throw new DataSetException(e.getMessage());
        }
      }

      BigDecimal specId = auxRecord10.getField("SPEC_ID").getNumber();
      auxRecord10 = null;
      // BLK_SPEC_ID is cleared before the quantities are filled and set again last. While the
      // quantities are filled, the QTY$ branch therefore sees SAT_ID in whatever state it had at
      // that point.
      dataSet.setAssignedNull("SAT_NUM");
      dataSet.setAssignedNull("BLK_SPEC_ID");
      // The spec is stored as a one-piece eigen string, for example "12=1" for spec 12.
      String egnStr = specId + "=1";
      SpecHelper.fillInEigenString(egnStr,
                                   dataSet,
                                   "QTY",
                                   true);
      dataSet.setBigDecimal("SAT_ID",
                            Global.UNKNOWN_ID);
      dataSet.setString("EGN_STR",
                        egnStr);
      dataSet.setBigDecimal("BLK_SPEC_ID", specId);
    }
    else if (column.getColumnName().startsWith("QTY$")) {
      // Editing any QTY$ column on a row tied to an assortment or blank spec breaks that tie, but
      // only when the value or its null state actually changes.
      if (!dataSet.isNull("SAT_ID")) {
        if (variant.getBigDecimal().compareTo(
                    dataSet.getBigDecimal(column.getColumnName())) != 0
            || variant.isNull() != dataSet.isNull(column.getColumnName())) {
          dataSet.setAssignedNull("SAT_ID");
          dataSet.setAssignedNull("SAT_NUM");
          if (!dataSet.isNull("BLK_SPEC_ID")) {
            dataSet.setAssignedNull("BLK_SPEC_NUM");
          }
        }
      }
    }
    else if (column.getColumnName().equals("BOX")) {
      // A negative BOX value is rejected unless auxFlag1 is set. A null value is always accepted.
      if (!variant.isNull()
          && ! auxFlag1
          && variant.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
        throw new DataSetException(MessageFormat.format
                                   (DataModel.getDefault().getSentence(
                                       "MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
                                    DataModel.getDefault().getCaption(
                                        "PSI_BXI.BOX"), 0));
      }
    }
  }

}

private class DetailDataSetNavigationListener
    implements NavigationListener {

  public void navigated(NavigationEvent e) {
    // Product events are sent on navigation only while the spread check box is off.
    if (!spreadCheckBox.isSelected()) {
      sendProductEvent();
    }
  }

}

private class DetailDataSetColorCodeColumnCustomEditListener
    implements ColumnCustomEditListener {

  public Variant customEdit(DataSet dataSet, Column column) {
    RecordSet rs = null;
    // With no product class chosen yet, the color picker lists colors of all products. Otherwise
    // it lists only colors of the chosen class.
    if (dataSet.isNull("PROD_CLS_ID")) {
      rs = ProductColorSelectDialog.select(SalesIntentFrame.this,
                                           null, false, false);
    }
    else {
      rs = ColorInProductSelectDialog.select(SalesIntentFrame.this,
          dataSet.getBigDecimal("PROD_CLS_ID"), false);
    }

    if (rs != null) {
      // The picked record is kept in auxRecord8, so the color-id validator can use it without a
      // second lookup.
      auxRecord8 = rs.getRecord(0);
      Variant tem = new Variant(Variant.STRING);
      tem.setString(auxRecord8.getField("COLOR_CODE").getString());
      return tem;
    }
    else {
      return null;
    }
  }
}

private class DetailDataSetEditionColumnCustomEditListener
    implements ColumnCustomEditListener {

  public Variant customEdit(DataSet dataSet, Column column) {
    // Editions can only be picked once a product class is set. With no class set, the edit is
    // cancelled.
    if (dataSet.isNull("PROD_CLS_ID")) {
      return null;
    }

    RecordSet rs = EditionInProductSelectDialog.select(SalesIntentFrame.this,
        dataSet.getBigDecimal("PROD_CLS_ID"), false);
    if (rs != null) {
      auxRecord9 = rs.getRecord(0);
      Variant tem = new Variant(Variant.STRING);
      tem.setString(auxRecord9.getField("EDITION").getString());
      return tem;
    }
    else {
      return null;
    }
  }
}

private class DetailDataSetColorIdColumnChangeListener
    extends ColumnChangeAdapter {

  public void validate(DataSet dataSet, Column column,
                       Variant variant) throws RemoteException {

    // The check is skipped while auxRecord7 or auxRecord11 holds a record. A null color is
    // accepted without any lookup.
    if (auxRecord7 == null
        && auxRecord11 == null) {
      if (!variant.isNull()) {
        if (auxRecord8 == null) {
          // Without a preselected record, the product class must be known to resolve the color.
          if (dataSet.isNull("PROD_CLS_ID")) {
            throw new ColumnRequiredException(
                dataSet.getColumn("PROD_CLS_CODE"));
          }

          VariantHolder rs = new VariantHolder();
          VariantHolder reason = new VariantHolder();

          if (!ProductColorHelper.get(new Object[] {
                                      dataSet.getBigDecimal("PROD_CLS_ID"),
                                      variant.getBigDecimal()},
                                      rs, reason)) {
            throw new RuntimeException( (String) reason.value);
          }

          auxRecord8 = ( (RecordSet) rs.value).getRecord(0);
        }

        try {
          // An empty product class is filled in from the record that matched the color.
          if (dataSet.isNull("PROD_CLS_ID")) {
            dataSet.setBigDecimal("PROD_CLS_ID",
                                  auxRecord8.getField("PROD_CLS_ID").getNumber());
            dataSet.setString("PROD_CLS_CODE",
                              auxRecord8.getField("PROD_CLS_CODE").getString());
            dataSet.setString("PROD_NAME",
                              auxRecord8.getField("PROD_NAME").getString());
            dataSet.setString("SPEC_GRP_ID",
                              auxRecord8.getField("SPEC_GRP_ID").getString());
            dataSet.setBigDecimal("QTY_DIGIT",
                                  auxRecord8.getField("QTY_DIGIT").
                                  getNumber());
          }

          String edition = null;
          // The edition is forced only for products with a single edition that have an edition set
          // and differ from the row's current one.
          if (!BoolStr.getBoolean(auxRecord8.getField("MULTI_EDITION").
                                  getString())
              && !auxRecord8.getField("EDITION").isNull()
              && !auxRecord8.getField("EDITION").getString().equals(dataSet.
              getString("EDITION"))) {
            edition = auxRecord8.getField("EDITION").getString();
          }

          if (edition != null) {
            dataSet.setString("EDITION", edition);
          }
        }
        finally {
          // auxRecord8 is cleared even when a setter throws, so a stale pick never carries over to
          // the next edit.
          auxRecord8 = null;
        }
      }
    }
  }
}

private class DetailDataSetDiscRateColumnChangeListener
    extends ColumnChangeAdapter {

  public void changed(DataSet dataSet, Column column,
                      Variant variant) {
      
    recalculatePrice(column);
  }
}//end. class DetailDataSetDiscRateColumnChangeListener

private class DetailDataSetFnlPriceColumnChangeListener
    extends ColumnChangeAdapter {

 

/**
 * A final-price change recalculates the price first, then the amounts. The amounts depend on the
 * updated price.
 */
public void changed(DataSet dataSet, Column column,
                      Variant variant) {
    recalculatePrice(column);
    recalculateAmounts(column);
  }
}//end. class  DetailDataSetFnlPriceColumnChangeListener

private class DetailDataSetMkUnitPriceColumnChangeListener
    extends ColumnChangeAdapter {

  public void changed(DataSet dataSet, Column column,
                      Variant variant) {
    recalculateAmounts(column);
  }
}//end. class DetailDataSetMkUnitPriceColumnChangeListener

private class DetailAssisInputCheckItemListener
	implements ItemListener {
	public void itemStateChanged(ItemEvent e) {
		    // Showing the input panel resyncs the unit scope. Hiding it does nothing more.
		    productInputPanel.setVisible(assistInputCheckBox.isSelected());
		    if (productInputPanel.isVisible()) {
		        syncUnitScope();
		    }	
	}
}//end. class DetailAssisInputCheckItemListener

private class DetailAssisInfoCheckItemListener
	implements ItemListener {
	
	public void itemStateChanged(ItemEvent e) {
	    pssInfoPanel.setVisible(assistInfoCheckBox.isSelected());
	    // Showing the info panel resyncs the unit scope before sending the product event, so the
	    // panel shows data in the current scope.
	    if (pssInfoPanel.isVisible()) {
	    	syncUnitScope();
	    	sendProductEvent();
	    }
	}
}//end. class DetailAssisInfoCheckItemListener
}
