package com.jalratro.crosslink.generalaffairs.article.client;

import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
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
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.math.BigDecimal;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

public class ArticleRequisitionFrame extends MasterDetailFrame {

  private ConfirmAction r = new ConfirmAction();

  private CheckAction å = new CheckAction();

  private Record è = null;

  private Record ā = null;

  private Record ë = null;

  /**
   * Whether detail rows may carry a negative quantity.
   */
  private boolean Ĝ = false;

  private String Ç;

  private ProductInputPanel È;

  private PssInfoPanel Ħ;

  private JCheckBox į;

  private JCheckBox h;

  private JCheckBox Đ;
  
  private TableScrollPane e;

  private JLabel s;

  private TdDataSet ª;


  private class CheckAction extends AbstractAction {

    CheckAction() {
      super(DataModel.getDefault().getCaption("CHECK"), null);
    }


    public void actionPerformed(ActionEvent e) {
      M(å);
    }
  }


  private class ConfirmAction extends AbstractAction {

    ConfirmAction() {
      super(DataModel.getDefault().getCaption("CONFIRM"), null);
    }


    public void actionPerformed(ActionEvent e) {
      M(r);
    }
  }


  private class DetailAssisInfoCheckItemListener implements ItemListener {

    public void itemStateChanged(ItemEvent e) {
      // The info panel is refreshed only when it becomes visible, since hidden panels need no
      // data.
      Ħ.setVisible(Đ.isSelected());

      if (Ħ.isVisible()) {
        O();
        N();
      }
    }
  }


  private class DetailAssisInputCheckItemListener implements ItemListener {

    public void itemStateChanged(ItemEvent e) {
      // The input panel is refreshed only when it is shown.
      È.setVisible(h.isSelected());

      if (È.isVisible()) {
        O();
      }
    }
  }


  private class DetailDataSetColorCodeColumnCustomEditListener
      implements ColumnCustomEditListener {

    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet rs;

      // Without a class, the full color list is offered. With a class, only that class's colors
      // are offered.
      if (dataSet.isNull("PROD_CLS_ID")) {
        rs = ProductColorSelectDialog.select(ArticleRequisitionFrame.this, null,
            false, false);
      } else {
        rs = ColorInProductSelectDialog.select(ArticleRequisitionFrame.this,
            dataSet.getBigDecimal("PROD_CLS_ID"), false);
      }

      if (rs != null) {
        // The picked record is kept in ë so the COLOR_ID validation can use it without a lookup.
        ë = rs.getRecord(0);

        Variant v = new Variant(16);
        v.setString(ë.getField("COLOR_CODE").getString());

        return v;
      } else {
        return null;
      }
    }
  }


  private class DetailDataSetColorIdColumnChangeListener
      extends ColumnChangeAdapter {

    public void validate(DataSet dataSet, Column column, Variant newValue)
      throws RemoteException {
      // The three pending records è, ā and ë act as hand-offs: when a picker dialog has just
      // chosen a record, validation reuses it instead of looking the code up again. The color-ID
      // lookup only runs when no product or class record is pending, so the product or class
      // fill-in that is setting COLOR_ID is not disturbed.
      if ((è == null) && (ā == null) &&
          !newValue.isNull()) {
        // When no color was picked from a dialog, the color is looked up by class and ID. That
        // lookup needs a class, so a missing class is reported as a required-value error on
        // PROD_CLS_CODE.
        if (ë == null) {
          if (dataSet.isNull("PROD_CLS_ID")) {
            throw new ColumnRequiredException(dataSet.getColumn("PROD_CLS_CODE"));
          }

          //查找颜色
          VariantHolder resultVh = new VariantHolder();
          VariantHolder msgVh = new VariantHolder();

          if (!ProductColorHelper.get(new Object[] {
              dataSet.getBigDecimal("PROD_CLS_ID"), newValue.getBigDecimal()
                  }, resultVh, msgVh)) {
            throw new RuntimeException((String) msgVh.value);
          }

          RecordSet rs = (RecordSet) resultVh.value;

          ë = rs.getRecord(0);
        }

        // ë is cleared in the finally block, so a failed fill-in cannot leak a stale picked color
        // into the next edit.
        try {
          if (dataSet.isNull("PROD_CLS_ID")) {
            dataSet.setBigDecimal("PROD_CLS_ID",
                                  ë.getField("PROD_CLS_ID").getNumber());
            dataSet.setString("PROD_CLS_CODE",
                              ë.getField("PROD_CLS_CODE").getString());
            dataSet.setString("PROD_NAME",
                              ë.getField("PROD_NAME").getString());
            dataSet.setString("SPEC_GRP_ID",
                              ë.getField("SPEC_GRP_ID").getString());
            dataSet.setBigDecimal("QTY_DIGIT",
                                  ë.getField("QTY_DIGIT").getNumber());
          }

          // The edition is copied only when the color record allows a single edition, has one set,
          // and it differs from the row's current value.
          String edition = ((!BoolStr.getBoolean(ë.getField(
              "MULTI_EDITION").getString())) &&
                            (!ë.getField("EDITION").isNull()) &&
                            (!ë.getField("EDITION").getString().equals(
                              dataSet.getString("EDITION")))) ?
              ë.getField("EDITION").getString() : null;

          if (edition != null) {
            dataSet.setString("EDITION", edition);
          }
        } finally {
          ë = null;
        }
      }
    }
  }


  private class DetailDataSetDiscRateColumnChangeListener
      extends ColumnChangeAdapter {

    public void changed(DataSet dataSet, Column column, Variant oldValue) {
      M(column);
    }
  }


  private class DetailDataSetFnlPriceColumnChangeListener
      extends ColumnChangeAdapter {

    public void changed(DataSet dataSet, Column column, Variant oldValue) {
      M(column);
      N(column);
    }
  }


  private class DetailDataSetNavigationListener implements NavigationListener {

    public void navigated(NavigationEvent e) {
      // While the spread view is active, navigation in the plain set is ignored, and the spread
      // set's own listener refreshes the panel instead.
      if (!į.isSelected()) {
        N();
      }
    }
  }


  private class DetailDataSetProdClsCodeColumnChangeListener
      extends ColumnChangeAdapter {

    public void validate(DataSet dataSet, Column column, Variant newValue)
      throws Exception {
      // This is skipped while a product record (è) or a picked color (ë) is being applied, because
      // those paths set the class columns themselves.
      if ((è == null) && (ë == null)) {
        String prodClsCode = newValue.getString();

        // An empty class code clears every value that came from the class, including the color and
        // edition chosen under it.
        if (prodClsCode.length() == 0) {
          dataSet.setAssignedNull("PROD_CLS_ID");
          dataSet.setAssignedNull("PROD_NAME");
          dataSet.setAssignedNull("SPEC_GRP_ID");
          dataSet.setAssignedNull("QTY_DIGIT");
          DocProductClassColumnsExtender.clearExtendedColumnValues(
              Ç, (StorageDataSet) dataSet);
          dataSet.setAssignedNull("COLOR_ID");
          dataSet.setAssignedNull("EDITION");
        } else {
          // A record picked in the class dialog is already in ā; only typed codes need a server
          // lookup.
          if (ā == null) {
            VariantHolder vh = new VariantHolder();
            TransientRecordSet[] rsa = new TransientRecordSet[2];

            rsa[0] = new TransientRecordSet();
            vh.value = rsa;

            VariantHolder msgVh = new VariantHolder();

            if (!ProductClassHelper.get(prodClsCode, true,
                                        ArticleRequisitionFrame.this, vh, msgVh)) {
              throw new Exception((String) msgVh.value);
            }

            ā = ((RecordSet[]) vh.value)[0].getRecord(0);
            // The entered value is replaced by the code the lookup returned, so the stored code
            // matches the found record.
            newValue.setString(ā.getField("PROD_CLS_CODE").
                               getString());
          }

          try {
            dataSet.setBigDecimal("PROD_CLS_ID",
                                  ā.getField("PROD_CLS_ID").
                                  getNumber());
            // This runs right after PROD_CLS_ID is set and before the remaining class columns are
            // filled, so it sees the new class ID on the row.
            M(dataSet);
            dataSet.setString("PROD_NAME",
                              ā.getField("PROD_NAME").
                              getString());
            dataSet.setString("SPEC_GRP_ID",
                              ā.getField("SPEC_GRP_ID").
                              getString());
            dataSet.setBigDecimal("QTY_DIGIT",
                                  ā.getField("QTY_DIGIT").
                                  getNumber());
            DocProductClassColumnsExtender.fillInExtendedColumnValues(
                Ç, (StorageDataSet) dataSet,
                ā);

            // Color and edition are defaulted only when the class is not multi-color or
            // multi-edition and supplies a value. Otherwise the row keeps what it had.
            BigDecimal colorId = ((!BoolStr.getBoolean(ā.
                getField("MULTI_COLOR").getString())) &&
                                  (!ā.getField("COLOR_ID").
                                   isNull())) ?
                ā.getField("COLOR_ID").getNumber() : null;

            String edition = ((!BoolStr.getBoolean(ā.getField(
                "MULTI_EDITION").getString())) &&
                              (!ā.getField("EDITION").isNull())) ?
                ā.getField("EDITION").getString() : null;

            if (colorId != null) {
              dataSet.setBigDecimal("COLOR_ID", colorId);
            }

            if (edition != null) {
              dataSet.setString("EDITION", edition);
            }
          } finally {
            // ā is always cleared, even on failure, so the next validation does its own lookup.
            ā = null;
          }
        }
      }
    }
  }


  private class DetailDataSetProdClsCodeColumnCustomEditListener
      implements ColumnCustomEditListener {

    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet rs;

      // The picked class record is kept in ā so the class-code validation skips its lookup.
      if ((rs = ProductClassSelectDialog.select(ArticleRequisitionFrame.this,
          null, false, false)) != null) {
        ā = rs.getRecord(0);

        Variant v = new Variant(16);
        v.setString(ā.getField("PROD_CLS_CODE").getString());

        return v;
      } else {
        return null;
      }
    }
  }


  private class DetailDataSetProdCodeColumnChangeListener
      extends ColumnChangeAdapter {

    public void validate(DataSet dataSet, Column column, Variant newValue)
      throws Exception {
      String prodCode = newValue.getString();

      // An empty product code clears the product and everything derived from it, including
      // SPEC_ID, which the class path never touches.
      if (prodCode.length() == 0) {
        dataSet.setAssignedNull("PROD_ID");
        dataSet.setAssignedNull("PROD_CLS_ID");
        dataSet.setAssignedNull("PROD_CLS_CODE");
        dataSet.setAssignedNull("PROD_NAME");
        dataSet.setAssignedNull("SPEC_GRP_ID");
        dataSet.setAssignedNull("QTY_DIGIT");
        DocProductClassColumnsExtender.clearExtendedColumnValues(Ç,
            (StorageDataSet) dataSet);
        dataSet.setAssignedNull("COLOR_ID");
        dataSet.setAssignedNull("SPEC_ID");
        dataSet.setAssignedNull("EDITION");
      } else {
        // è holds the record chosen in the product dialog; a typed code is looked up by number
        // instead.
        if (è == null) {
          VariantHolder vhRs = new VariantHolder();

          vhRs.value = new TransientRecordSet();

          VariantHolder msgVh = new VariantHolder();

          if (!ProductHelper.getByNumber(prodCode, true,
                                         ArticleRequisitionFrame.this, vhRs, msgVh)) {
            throw new Exception((String) msgVh.value);
          }

          è = ((RecordSet) vhRs.value).getRecord(0);
          // The typed code is replaced by the code the lookup returned.
          newValue.setString(è.getField("PROD_CODE").getString());
        }

        try {
          dataSet.setBigDecimal("PROD_ID",
                                è.getField("PROD_ID").getNumber());
          dataSet.setBigDecimal("PROD_CLS_ID",
                                è.getField("PROD_CLS_ID").getNumber());
          dataSet.setString("PROD_CLS_CODE",
                            è.getField("PROD_CLS_CODE").getString());
          dataSet.setString("PROD_NAME",
                            è.getField("PROD_NAME").getString());
          dataSet.setString("SPEC_GRP_ID",
                            è.getField("SPEC_GRP_ID").getString());
          dataSet.setBigDecimal("QTY_DIGIT",
                                è.getField("QTY_DIGIT").getNumber());
          DocProductClassColumnsExtender.fillInExtendedColumnValues(
              Ç, (StorageDataSet) dataSet, è);
          // Unlike the class path, the product sets color, spec and edition unconditionally,
          // because a product fixes all three.
          dataSet.setBigDecimal("COLOR_ID",
                                è.getField("COLOR_ID").getNumber());
          dataSet.setBigDecimal("SPEC_ID",
                                è.getField("SPEC_ID").getNumber());
          dataSet.setString("EDITION",
                            è.getField("EDITION").getString());

          // This runs only when the edited set is the detail set shown directly in the table, not
          // the spread view or another data set.
          if ((dataSet == detailDataSet) &&
              (detailTable.getDataSet() == detailDataSet)) {
            M(dataSet);
          }
        } finally {
          // è is cleared in the finally block, whether the fill-in succeeds or throws.
          è = null;
        }
      }
    }
  }


  private class DetailDataSetProdCodeColumnCustomEditListener
      implements ColumnCustomEditListener {

    public Variant customEdit(DataSet dataSet, Column column) {
      RecordSet rs;

      if ((rs = ProductSelectDialog.select(ArticleRequisitionFrame.this, null,
                                           false, false)) != null) {
        // The picked product record is kept in è so the product-code validation skips its lookup.
        è = rs.getRecord(0);

        Variant v = new Variant(16);
        v.setString(è.getField("PROD_CODE").getString());

        return v;
      } else {
        return null;
      }
    }
  }


  private class DetailDataSetQtyColumnChangeListener extends ColumnChangeAdapter {

    public void changed(DataSet dataSet, Column column, Variant oldValue) {
      N(column);
    }


    public void validate(DataSet dataSet, Column column, Variant newValue) {
      if (!newValue.isNull()) {
        // Negative quantities are rejected unless Ĝ allows them.
        if ((!Ĝ) &&
            (newValue.getBigDecimal().compareTo(BigDecimal.ZERO) < 0)) {
          throw new DataSetException(MessageFormat.format(DataModel.getDefault().
              getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
                                                          DataModel.getDefault().
                                                          getCaption(
                                                              "ARQ_DTL.QTY"), 0));
        }

        // The quantity is rounded half-up to the class's QTY_DIGIT places; with QTY_DIGIT 0, 2.5
        // becomes 3. This needs QTY_DIGIT to be set, so a class or product must be chosen first.
        newValue.setBigDecimal(newValue.getBigDecimal().setScale(dataSet.
                                                                 getBigDecimal(
                                                                     "QTY_DIGIT").
                                                                 intValue(),
                                                                 BigDecimal.
                                                                 ROUND_HALF_UP));
      }
    }
  }


  private class DetailDataSetUnitPriceColumnChangeListener
      extends ColumnChangeAdapter {

    public void changed(DataSet dataSet, Column column, Variant oldValue) {
      M(column);
    }
  }


  private class DetailSpreadedCheckActionListener implements ActionListener {

    public void actionPerformed(ActionEvent event) {
      try {
        // The pending row edit is posted before the table switches data sets, so no unposted
        // change is lost.
        detailTable.getDataSet().post();
      } catch (DataSetException de) {
        // If the post fails, the checkbox is turned back so it still matches the table's current
        // data set.
        į.setSelected(!į.isSelected());

        // The error goes to the registered exception listeners when there are any; otherwise it is
        // rethrown.
        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(
            new ExceptionEvent(detailDataSet, detailTable, de));
          return;
        } else {
          throw de;
        }
      }

      // When checked, the table shows the spread view ª over the detail set, and the pairing is
      // recorded in detailTdDataSets. When unchecked, the table goes back to the plain detail set.
      if (į.isSelected()) {
        ª.setDataSet(detailDataSet);
        detailTable.setDataSet(ª);
        detailTdDataSets.put(detailDataSet, ª);
      } else {
        ª.setDataSet(null);
        detailTable.setDataSet(detailDataSet);
        detailTdDataSets.remove(detailDataSet);
      }

      Ħ.setDetailVisible(į.isSelected());

      // Going to the current row again fires navigation on the newly shown set, so the info panel
      // refreshes.
      detailTable.getDataSet().goToRow(detailTable.getDataSet().getRow());

      showDetailStatus();
    }
  }


  private class DetailTdDataSetNavigationListener implements NavigationListener {

    public void navigated(NavigationEvent e) {
      // This refreshes the panel only while the spread view is the one on display.
      if (į.isSelected()) {
        N();
      }
    }
  }
}
