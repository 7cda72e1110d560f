package com.jalratro.crosslink.sales.fair.client;

import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;

public class SalesFairOrderListFrame extends SingleDataSetFrame {
      /**
       * The bundle is named after this class's package plus ".Res", so it must sit in the same
       * package.
       */
      private static ResourceBundle resourceBundle = ResourceBundle.getBundle(SalesFairOrderListFrame.class
            .getPackage().getName() + ".Res");

      private JCheckBox lowerUnitCheck;
      private JCheckBox spreadCheck;
      private JComboBox tfrNameCombo;
      private JButton filterButton;
      private JCheckBox sliCheck;
      private JCheckBox ibiCheck;
      private JButton reportButton;
      /**
       * This is the second view that the spread check switches to. It is emptied together with
       * dataSet whenever the fair or the document type changes.
       */
      private TdDataSet alternateDataSet;
      /**
       * These are the fair rows searched by TFR_NUM to find each fair's UNIT_HIER_ID.
       */
      private RecordSet fairRecords;

      // Special variables used internally
      private Record currentProductRecord = null;
      /**
       * When true, every filter uses the _BXI variant of its schema.
       */
      private boolean alternateMode = false;
      private boolean initialized = false;
      /**
       * This is the current fair number, taken from the fair combo and placed in every bound.
       */
      private String tfrNum = "";
      /**
       * This is the unit hierarchy of the current fair. It is reset whenever the fair changes.
       */
      private String unitHierId = "";
      /**
       * loadedKey and productContext are passed unchanged to the product lookup in the key
       * validator.
       */
      private String loadedKey = null;
      private HashMap<String, Object> productContext = null;

      private class ProportionCheckAction extends AbstractAction {
            ProportionCheckAction() {
                  super(resourceBundle.getString("PROPORTION_CHECK"), null);
                  // The icon is loaded only at run time. Design-time tools then do not need the
                  // image resource on their class path.
                  if (!Beans.isDesignTime())
                        putValue(SMALL_ICON, new ImageIcon(this.getClass()
                                    .getClassLoader().getResource(
                                                "com/jalratro/workbench/resources/buttons/check.png")));
                  // The tooltip reuses the button label text.
                  putValue(SHORT_DESCRIPTION, resourceBundle
                              .getString("PROPORTION_CHECK"));
            }

            public void actionPerformed(ActionEvent e) {
             
            }
      }

      // Resolves the product code from the class, color, spec and edition keys of the row
      private class TdDataSetTdKeysValidateListener implements
                  TdKeysValidateListener {
            public void validate(TdDataSet dataSet, ReadWriteRow row) {
                  // A product is looked up only when both the class code and the spec number are
                  // present. Color and edition may be empty and are passed as they are. Otherwise
                  // PROD_CODE is set to assigned null, so a stale code never survives an
                  // incomplete key.
                  if (row.getString("PROD_CLS_CODE").length() != 0
                              && row.getString("SPEC_NUM").length() != 0) {
                        VariantHolder productRecords = new VariantHolder();
                        productRecords.value = new TransientRecordSet();
                        VariantHolder message = new VariantHolder();
                        // The lookup number is ordered as class, color, spec, edition. The spec
                        // part carries a "#" prefix, so "12" is sent as "#12".
                        Object[] longNumber = new Object[] {
                                    row.getString("PROD_CLS_CODE"),
                                    row.getString("COLOR_CODE"),
                                    "#" + row.getString("SPEC_NUM"),
                                    row.getString("EDITION") };

                        // Any failure, including a false result from the lookup, is rethrown as a
                        // DataSetException carrying the lookup's message. This makes the data set
                        // reject the key change with that text.
                        try {
                              if (ProductHelper.getByNumberEr(loadedKey,
                                          productContext, longNumber, false, null,
                                          productRecords, message)) {
                                    // Only the first returned record is used. It is kept in
                                    // currentProductRecord as well as written to PROD_CODE.
                                    currentProductRecord = ((RecordSet) productRecords.value)
                                                .getRecord(0);
                                    dataSet
                                                .getDataSet()
                                                .setString(
                                                            "PROD_CODE",
                                                            currentProductRecord
                                                                        .getField(
                                                                                    "PROD_CODE")
                                                                        .getString());

                              } else
                                    throw new Exception((String) message.value);
                        } catch (Exception e) {
                              throw new DataSetException(e.getMessage());
                        }
                  } else
                        dataSet.getDataSet().setAssignedNull("PROD_CODE");
            }
      }

      private class LowerUnitCheckItemListener implements ItemListener {
            public void itemStateChanged(ItemEvent e) {

                  // This builds the same four-leaf AND bound as the document-type listener. It is
                  // rebuilt here so that toggling the lower-unit box uses the current tfrNum.
                  ConditionTree cT = new ConditionTree();
                  cT.setRoot(new ConditionJointNode("AND"));

                  ConditionLeafNode leaf2 = new ConditionLeafNode("PROGRESS",
                              22, "=");
                  leaf2.setString("PG");
                  cT.addChildLast(cT.getRoot(), leaf2);

                  ConditionLeafNode leaf3 = new ConditionLeafNode("TFR_NUM",
                              22, "=");
                  leaf3.setString(tfrNum);
                  cT.addChildLast(cT.getRoot(), leaf3);

                  ConditionLeafNode leaf4 = new ConditionLeafNode("CANCELLED",
                              22, "=");
                  leaf4.setString("F");
                  cT.addChildLast(cT.getRoot(), leaf4);

                  ConditionLeafNode leaf5 = new ConditionLeafNode("SUSPENDED",
                              22, "=");
                  leaf5.setString("F");
                  cT.addChildLast(cT.getRoot(), leaf5);

                  // The filter variables and schema are reset to match the lower-unit box, the
                  // selected document type and alternateMode. If neither the SLI box nor the IBI
                  // box is selected, no branch runs and the filter panel keeps its previous
                  // settings. Unlike the document-type listener, this one does not empty the data
                  // sets or refresh the view.
                  if (lowerUnitCheck.isSelected()) {

                        // With lower units on, both unit variable sets are put and the schema is
                        // LOWER, or LOWER_BXI when alternateMode is set.
                        if (sliCheck.isSelected() && !alternateMode) {

                              dataSetFilterPanel.getVariables().put("DOC_TYPE",
                                          "SLI");
                              dataSetFilterPanel.getVariables().put("BOUND",
                                          cT);
                              dataSetFilterPanel.getVariables().put(
                                          "PRIV_SALES_FAIR_ORDER_LIST",
                                          "SALES_FAIR_ORDER_LIST");
                              dataSetFilterPanel.getVariables().put(
                                          "UNIT_HIER_ID", unitHierId);
                              dataSetFilterPanel.getVariables().put(
                                          "VISIBLE_UNIT_TYPE", "VE;WH");
                              dataSetFilterPanel.getVariables().put(
                                          "SELECTABLE_UNIT_TYPE", "WH");

                              dataSetFilterPanel.getVariables().put(
                                          "UNIT_HIER_ID1", unitHierId);
                              dataSetFilterPanel.getVariables().put(
                                          "VISIBLE_UNIT_TYPE1", "VE");
                              dataSetFilterPanel.getVariables().put(
                                          "SELECTABLE_UNIT_TYPE1", "VE");

                              dataSetFilterPanel.setSchema("LOWER");

                        } else if (sliCheck.isSelected() && alternateMode) {

                              dataSetFilterPanel.getVariables().put("DOC_TYPE",
                                          "SLI");
                              dataSetFilterPanel.getVariables().put("BOUND",
                                          cT);
                              dataSetFilterPanel.getVariables().put(
                                          "PRIV_SALES_FAIR_ORDER_LIST",
                                          "SALES_FAIR_ORDER_LIST");
                              dataSetFilterPanel.getVariables().put(
                                          "UNIT_HIER_ID", unitHierId);
                              dataSetFilterPanel.getVariables().put(
                                          "VISIBLE_UNIT_TYPE", "VE;WH");
                              dataSetFilterPanel.getVariables().put(
                                          "SELECTABLE_UNIT_TYPE", "WH");

                              dataSetFilterPanel.getVariables().put(
                                          "UNIT_HIER_ID1", unitHierId);
                              dataSetFilterPanel.getVariables().put(
                                          "VISIBLE_UNIT_TYPE1", "VE");
                              dataSetFilterPanel.getVariables().put(
                                          "SELECTABLE_UNIT_TYPE1", "VE");

                              dataSetFilterPanel.setSchema("LOWER_BXI");

                        } else if (ibiCheck.isSelected() && !alternateMode) {

                              dataSetFilterPanel.getVariables().put("DOC_TYPE",
                                          "IBI");
                              dataSetFilterPanel.getVariables().put("BOUND",
                                          cT);
                              dataSetFilterPanel.getVariables().put(
                                          "PRIV_SALES_FAIR_ORDER_LIST",
                                          "SALES_FAIR_ORDER_LIST");
                              dataSetFilterPanel.getVariables().put(
                                          "UNIT_HIER_ID", unitHierId);
                              dataSetFilterPanel.getVariables().put(
                                          "VISIBLE_UNIT_TYPE", "VE;WH");
                              dataSetFilterPanel.getVariables().put(
                                          "SELECTABLE_UNIT_TYPE", "WH");

                              dataSetFilterPanel.getVariables().put(
                                          "UNIT_HIER_ID1", unitHierId);
                              dataSetFilterPanel.getVariables().put(
                                          "VISIBLE_UNIT_TYPE1", "VE");
                              dataSetFilterPanel.getVariables().put(
                                          "SELECTABLE_UNIT_TYPE1", "VE");

                              dataSetFilterPanel.setSchema("LOWER");

                        } else if (ibiCheck.isSelected() && alternateMode) {

                              dataSetFilterPanel.getVariables().put("DOC_TYPE",
                                          "IBI");
                              dataSetFilterPanel.getVariables().put("BOUND",
                                          cT);
                              dataSetFilterPanel.getVariables().put(
                                          "PRIV_SALES_FAIR_ORDER_LIST",
                                          "SALES_FAIR_ORDER_LIST");
                              dataSetFilterPanel.getVariables().put(
                                          "UNIT_HIER_ID", unitHierId);
                              dataSetFilterPanel.getVariables().put(
                                          "VISIBLE_UNIT_TYPE", "VE;WH");
                              dataSetFilterPanel.getVariables().put(
                                          "SELECTABLE_UNIT_TYPE", "WH");

                              dataSetFilterPanel.getVariables().put(
                                          "UNIT_HIER_ID1", unitHierId);
                              dataSetFilterPanel.getVariables().put(
                                          "VISIBLE_UNIT_TYPE1", "VE");
                              dataSetFilterPanel.getVariables().put(
                                          "SELECTABLE_UNIT_TYPE1", "VE");

                              dataSetFilterPanel.setSchema("LOWER_BXI");

                        }

                  } else {

                        // With lower units off, only DOC_TYPE, BOUND and the privilege key are
                        // put. The schema is NORMAL, or NORMAL_BXI when alternateMode is set.
                        if (sliCheck.isSelected() && !alternateMode) {

                              dataSetFilterPanel.getVariables().put("DOC_TYPE",
                                          "SLI");
                              dataSetFilterPanel.getVariables().put("BOUND",
                                          cT);
                              dataSetFilterPanel.getVariables().put(
                                          "PRIV_SALES_FAIR_ORDER_LIST",
                                          "SALES_FAIR_ORDER_LIST");
                              dataSetFilterPanel.setSchema("NORMAL");

                        } else if (sliCheck.isSelected() && alternateMode) {

                              dataSetFilterPanel.getVariables().put("DOC_TYPE",
                                          "SLI");
                              dataSetFilterPanel.getVariables().put("BOUND",
                                          cT);
                              dataSetFilterPanel.getVariables().put(
                                          "PRIV_SALES_FAIR_ORDER_LIST",
                                          "SALES_FAIR_ORDER_LIST");
                              dataSetFilterPanel.setSchema("NORMAL_BXI");

                        } else if (ibiCheck.isSelected() && !alternateMode) {

                              dataSetFilterPanel.getVariables().put("DOC_TYPE",
                                          "IBI");
                              dataSetFilterPanel.getVariables().put("BOUND",
                                          cT);
                              dataSetFilterPanel.getVariables().put(
                                          "PRIV_SALES_FAIR_ORDER_LIST",
                                          "SALES_FAIR_ORDER_LIST");
                              dataSetFilterPanel.setSchema("NORMAL");

                        } else if (ibiCheck.isSelected() && alternateMode) {

                              dataSetFilterPanel.getVariables().put("DOC_TYPE",
                                          "IBI");
                              dataSetFilterPanel.getVariables().put("BOUND",
                                          cT);
                              dataSetFilterPanel.getVariables().put(
                                          "PRIV_SALES_FAIR_ORDER_LIST",
                                          "SALES_FAIR_ORDER_LIST");
                              dataSetFilterPanel.setSchema("NORMAL_BXI");

                        }

                  }

            }
      }

      private class SpreadedCheckActionListener implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                  // The check state decides which of the two data sets is shown.
                  switchDataSet(spreadCheck.isSelected());
            }
      }

      private class SliCheckItemListener implements ItemListener {
            public void itemStateChanged(ItemEvent e) {
                  // Swing fires this listener for both the deselected and the selected box, so
                  // deselection events return early. Only the newly selected document type
                  // rebuilds the filter and reloads the view, and showStatus is skipped on
                  // deselection as well.
                  if (e.getStateChange() != ItemEvent.SELECTED) {
                        return;
                  }

                  if (sliCheck.isSelected()) {
                        // Both data sets are emptied before the new filter is applied, so rows
                        // loaded for the previous document type never stay in either the normal or
                        // the alternate view.
                        dataSet.empty();
                        alternateDataSet.empty();

                        // The bound is rebuilt on every event so that it carries the fair number
                        // current at that moment. All four leaves sit under one AND node: PROGRESS
                        // = "PG", TFR_NUM = tfrNum, CANCELLED = "F" and SUSPENDED = "F". A row
                        // must meet all four.
                        ConditionTree cT = new ConditionTree();
                        cT.setRoot(new ConditionJointNode("AND"));

                        ConditionLeafNode leaf2 = new ConditionLeafNode(
                                    "PROGRESS", 22, "=");
                        leaf2.setString("PG");
                        cT.addChildLast(cT.getRoot(), leaf2);

                        ConditionLeafNode leaf3 = new ConditionLeafNode(
                                    "TFR_NUM", 22, "=");
                        leaf3.setString(tfrNum);
                        cT.addChildLast(cT.getRoot(), leaf3);

                        ConditionLeafNode leaf4 = new ConditionLeafNode(
                                    "CANCELLED", 22, "=");
                        leaf4.setString("F");
                        cT.addChildLast(cT.getRoot(), leaf4);

                        ConditionLeafNode leaf5 = new ConditionLeafNode(
                                    "SUSPENDED", 22, "=");
                        leaf5.setString("F");
                        cT.addChildLast(cT.getRoot(), leaf5);

                        // Exactly one of four branches runs, picked by alternateMode and the
                        // lower-unit box. alternateMode selects the _BXI schema variant. The
                        // lower-unit box selects LOWER over NORMAL and adds the unit hierarchy
                        // variables.
                        if (alternateMode == false
                                    && lowerUnitCheck.isSelected() == false) {

                              dataSetFilterPanel.getVariables().put("DOC_TYPE",
                                          "SLI");
                              dataSetFilterPanel.getVariables().put("BOUND",
                                          cT);
                              dataSetFilterPanel.getVariables().put(
                                          "PRIV_SALES_FAIR_ORDER_LIST",
                                          "SALES_FAIR_ORDER_LIST");
                              dataSetFilterPanel.setSchema("NORMAL");

                        } else if (alternateMode == true
                                    && lowerUnitCheck.isSelected() == false) {

                              dataSetFilterPanel.getVariables().put("DOC_TYPE",
                                          "SLI");
                              dataSetFilterPanel.getVariables().put("BOUND",
                                          cT);
                              dataSetFilterPanel.getVariables().put(
                                          "PRIV_SALES_FAIR_ORDER_LIST",
                                          "SALES_FAIR_ORDER_LIST");
                              dataSetFilterPanel.setSchema("NORMAL_BXI");

                        } else if (alternateMode == false
                                    && lowerUnitCheck.isSelected() == true) {

                              dataSetFilterPanel.getVariables().put("DOC_TYPE",
                                          "SLI");
                              dataSetFilterPanel.getVariables().put("BOUND",
                                          cT);
                              dataSetFilterPanel.getVariables().put(
                                          "PRIV_SALES_FAIR_ORDER_LIST",
                                          "SALES_FAIR_ORDER_LIST");

                              // The first unit variable set shows "VE;WH" units and allows only
                              // "WH" to be selected. The set with the "1" suffix shows and allows
                              // only "VE". Both use the hierarchy of the current fair.
                              dataSetFilterPanel.getVariables().put(
                                          "UNIT_HIER_ID", unitHierId);
                              dataSetFilterPanel.getVariables().put(
                                          "VISIBLE_UNIT_TYPE", "VE;WH");
                              dataSetFilterPanel.getVariables().put(
                                          "SELECTABLE_UNIT_TYPE", "WH");

                              dataSetFilterPanel.getVariables().put(
                                          "UNIT_HIER_ID1", unitHierId);
                              dataSetFilterPanel.getVariables().put(
                                          "VISIBLE_UNIT_TYPE1", "VE");
                              dataSetFilterPanel.getVariables().put(
                                          "SELECTABLE_UNIT_TYPE1", "VE");

                              dataSetFilterPanel.setSchema("LOWER");

                        } else if (alternateMode == true
                                    && lowerUnitCheck.isSelected() == true) {

                              dataSetFilterPanel.getVariables().put("DOC_TYPE",
                                          "SLI");
                              dataSetFilterPanel.getVariables().put("BOUND",
                                          cT);
                              dataSetFilterPanel.getVariables().put(
                                          "PRIV_SALES_FAIR_ORDER_LIST",
                                          "SALES_FAIR_ORDER_LIST");

                              dataSetFilterPanel.getVariables().put(
                                          "UNIT_HIER_ID", unitHierId);
                              dataSetFilterPanel.getVariables().put(
                                          "VISIBLE_UNIT_TYPE", "VE;WH");
                              dataSetFilterPanel.getVariables().put(
                                          "SELECTABLE_UNIT_TYPE", "WH");

                              dataSetFilterPanel.getVariables().put(
                                          "UNIT_HIER_ID1", unitHierId);
                              dataSetFilterPanel.getVariables().put(
                                          "VISIBLE_UNIT_TYPE1", "VE");
                              dataSetFilterPanel.getVariables().put(
                                          "SELECTABLE_UNIT_TYPE1", "VE");

                              dataSetFilterPanel.setSchema("LOWER_BXI");

                        }

                        // The view is refreshed only after the variables and schema are set, so
                        // the reload uses the new filter.
                        refreshView();

                  }

                  // The status is shown for every selection event, even when the data was not
                  // reloaded.
                  showStatus();
            }
      }

      private class ProductGroupByComboItemListener implements ItemListener {
            public void itemStateChanged(ItemEvent e) {
                  // Any change of grouping reloads the view.
                  refreshView();
            }
      }

      private class ProdDeleteAction extends AbstractAction {
            public void actionPerformed(ActionEvent e) {
                  // The filter is applied with false and null.
                  applyFilter(false, null);
            }
      }

      // Selecting a fair clears the data and picks up the unit hierarchy of that fair
      private class TfrNameComboItemListener implements ItemListener {
            public void itemStateChanged(ItemEvent e) {
                  // The loaded rows belong to the previous fair, so both views are cleared when
                  // the fair changes. Nothing is reloaded until a later filter or refresh.
                  dataSet.empty();
                  alternateDataSet.empty();
                  // The selected item's code becomes the fair number used by later bounds.
                  tfrNum = ((CodeValue) tfrNameCombo.getSelectedItem()).code
                              .toString();
                  // The hierarchy id is cleared first, so a fair that is not found in fairRecords,
                  // or a null fairRecords, never inherits the previous fair's hierarchy.
                  unitHierId = "";
                  // A null fairRecords is treated like a failed locate, giving -1.
                  int index = fairRecords != null
                              ? fairRecords.locate(0, "TFR_NUM", tfrNum, 0) : -1;
                  if (index >= 0) {
                        unitHierId = fairRecords.getRecord(index)
                                    .getField("UNIT_HIER_ID").getString();
                  }
            }
      }

      /**
       * This flag is set true by a double click in the list before the drill-in action runs.
       */
      private boolean drillInTriggered = false;
      private DrillInAction drillInAction = new DrillInAction();

      private class ListTableMouseListener extends MouseAdapter {
            @Override
            public void mouseClicked(MouseEvent e) {
                  // A click count of two or more counts as a drill-in, so a triple click also
                  // triggers it.
                  if (e.getClickCount() >= 2) {
                        // The flag is set before the action runs, so the action can tell that a
                        // double click in the list started it.
                        drillInTriggered = true;
                        // The action is invoked directly with its own command key as the event
                        // command.
                        drillInAction.actionPerformed(new ActionEvent(
                                    drillInAction, 0,
                                    (String) drillInAction
                                                .getValue(Action.ACTION_COMMAND_KEY)));
                  }
            }
      }

     
}
