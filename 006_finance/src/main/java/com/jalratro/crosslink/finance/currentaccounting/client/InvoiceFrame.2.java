package com.jalratro.crosslink.finance.currentaccounting.client;

public class InvoiceFrame extends com.jalratro.workbench.framebase.MasterDetailFrame {

  private javax.swing.JPanel auxPanel;

  private com.borland.dx.dataset.StorageDataSet ddtDataSet;

  private com.borland.dx.dataset.StorageDataSet invPcDataSet;

  private String headerColumnName = null;

  private String currentKey = null;

  // Recalculates the amounts of a row after a column change; currentKey guards against
  // re-entry while the dependent columns are being set.
  private void calcDetailValues(com.borland.dx.dataset.Column column) {
    if (currentKey != null) {
      return;
    }

    com.borland.dx.dataset.DataSet dataSet = column.getDataSet();
    if (dataSet == invPcDataSet && dataSet.isNull("QTY")) {
      dataSet.setAssignedNull("INV_VAL");
      dataSet.setAssignedNull("BILL_VAL");
      dataSet.setAssignedNull("SELL_VAL");
      dataSet.setAssignedNull("TAX");

      return;
    }

    currentKey = column.getColumnName();
    try {
      if (currentKey.equals("QTY")) {
        if (dataSet.isNull("FNL_PRICE")) {
          dataSet.setAssignedNull("INV_VAL");
          dataSet.setAssignedNull("BILL_VAL");
          dataSet.setAssignedNull("SELL_VAL");
        } else {
          java.math.BigDecimal v =
              new java.math.BigDecimal(
                  dataSet.getBigDecimal("FNL_PRICE").doubleValue()
                      * dataSet.getBigDecimal("QTY").doubleValue());
          // INV_VAL is FNL_PRICE times QTY, built through double, so it can carry binary rounding
          // digits and no fixed scale; a price of 2.5 and QTY 4 give INV_VAL 10.
          dataSet.setBigDecimal("INV_VAL", v);
          if (dataSet.isNull("DISC_RATE")
              || (dataSet.getBigDecimal("DISC_RATE").compareTo(java.math.BigDecimal.ZERO) == 0)) {
            // A missing or zero DISC_RATE is stored back as 1, so the later division by DISC_RATE
            // never divides by zero and SELL_VAL equals INV_VAL.
            dataSet.setBigDecimal("DISC_RATE", java.math.BigDecimal.ONE);
            dataSet.setBigDecimal("SELL_VAL", v);
          } else {
            // SELL_VAL is INV_VAL divided by DISC_RATE, rounded half up to 2 places; INV_VAL 10
            // with DISC_RATE 0.8 gives 12.50.
            dataSet.setBigDecimal(
                "SELL_VAL",
                new java.math.BigDecimal(
                        v.doubleValue() / dataSet.getBigDecimal("DISC_RATE").doubleValue())
                    .setScale(2, java.math.BigDecimal.ROUND_HALF_UP));
          }
        }
      }

      String valueColumnName = ("INV_VAL");
      // Rows of ddtDataSet take their tax base from DDT_VAL instead of INV_VAL.
      if (dataSet == ddtDataSet) {
        valueColumnName = ("DDT_VAL");
      }

      // An empty value column is set to zero, and BILL_VAL and TAX are then left as they were.
      if (dataSet.isNull(valueColumnName)) {
        dataSet.setBigDecimal(valueColumnName, java.math.BigDecimal.ZERO);
      } else {
        // The value is treated as tax-inclusive: BILL_VAL is value / (1 + TAX_RATE), and TAX is
        // BILL_VAL times TAX_RATE plus ADJ_VAL; 113 at a rate of 0.13 gives BILL_VAL 100 and TAX
        // 13 plus ADJ_VAL.
        java.math.BigDecimal v =
            new java.math.BigDecimal(
                dataSet.getBigDecimal(valueColumnName).doubleValue()
                    / (masterDataSet.getBigDecimal("TAX_RATE").doubleValue() + 1));
        dataSet.setBigDecimal("BILL_VAL", v);
        dataSet.setBigDecimal(
            "TAX", (v.multiply(masterDataSet.getBigDecimal("TAX_RATE")).add(dataSet.getBigDecimal("ADJ_VAL"))));
      }
    } finally {
      // Cleared in finally so that an exception does not leave every later change ignored.
      currentKey = null;
    }
  }

  // Keeps SELL_VAL and INV_VAL in step through DISC_RATE, then recomputes BILL_VAL and TAX;
  // headerColumnName guards against re-entry.
  private void calcInvoiceValues(com.borland.dx.dataset.Column column) {
    if (headerColumnName != null) {
      return;
    }

    headerColumnName = column.getColumnName();
    try {
      com.borland.dx.dataset.DataSet dataSet = column.getDataSet();
      if (headerColumnName.equals("SELL_VAL")) {
        if (dataSet.isNull("SELL_VAL")) {
          dataSet.setBigDecimal("INV_VAL", java.math.BigDecimal.ZERO);
        } else {
          if (dataSet.isNull("DISC_RATE")) {
            dataSet.setBigDecimal("DISC_RATE", java.math.BigDecimal.ONE);
          }
          // INV_VAL is SELL_VAL times DISC_RATE, the reverse of the SELL_VAL computation for
          // INV_VAL.
          dataSet.setBigDecimal(
              "INV_VAL",
              new java.math.BigDecimal(
                  dataSet.getBigDecimal("SELL_VAL").doubleValue()
                      * dataSet.getBigDecimal("DISC_RATE").doubleValue()));
        }
      } else if (headerColumnName.equals("INV_VAL")) {
        if (dataSet.isNull("INV_VAL")) {
          dataSet.setBigDecimal("SELL_VAL", java.math.BigDecimal.ZERO);
        } else {
          if (dataSet.isNull("DISC_RATE")) {
            dataSet.setBigDecimal("DISC_RATE", java.math.BigDecimal.ONE);
          }
          dataSet.setBigDecimal(
              "SELL_VAL",
              new java.math.BigDecimal(
                      dataSet.getBigDecimal("INV_VAL").doubleValue()
                          / dataSet.getBigDecimal("DISC_RATE").doubleValue())
                  .setScale(2, java.math.BigDecimal.ROUND_HALF_UP));
        }
      }

      String valueColumnName = "INV_VAL";
      if (dataSet == ddtDataSet) {
        valueColumnName = "DDT_VAL";
      }
      // Unlike calcDetailValues, the value column is read with no null check here.
      java.math.BigDecimal v =
          new java.math.BigDecimal(
              dataSet.getBigDecimal(valueColumnName).doubleValue()
                  / (masterDataSet.getBigDecimal("TAX_RATE").doubleValue() + 1));
      dataSet.setBigDecimal("BILL_VAL", v);
      dataSet.setBigDecimal("TAX", (v.multiply(masterDataSet.getBigDecimal("TAX_RATE")).add(dataSet.getBigDecimal("ADJ_VAL"))));
    } finally {
      headerColumnName = null;
    }
  }
}
