/*
 * Builds and runs a modal option dialog for starting a put-away, and returns the user's choices to
 * the caller through a shared map. The static show method picks an owner window, fills the product
 * grouping combo from system codes, and applies the caller's parameters and the UI_START_PUT_AWAY
 * system parameter to the checkboxes. The zone and location fields are bound to a private
 * StorageDataSet whose column listeners resolve typed or picked numbers to ids through remote Zone
 * and Location stubs. The two listeners share cached records and the syncingFromLoc flag, so
 * picking a location fills in its zone without a second zone lookup. Confirm copies the checkbox
 * states, the chosen group code and any resolved ids into the result map before the dialog closes.
 */
package com.jalratro.crosslink.logistics.receiving.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.logistics.document.client.LocationSelectDialog;
import com.jalratro.crosslink.logistics.document.client.ZoneSelectDialog;
import com.jalratro.crosslink.logistics.document.intf.Location;
import com.jalratro.crosslink.logistics.document.intf.Zone;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.types.BoolStr;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Instances are fully built by initialize in each constructor; callers normally go through the
 * static show method, which configures one instance and blocks until it closes.
 */
public class StartPutAwayDialog extends JDialog {
    private javax.swing.JPanel spacerPanel;
    private javax.swing.JCheckBox splitByZoneCheck;
    private javax.swing.JButton cancelButton;
    private javax.swing.JButton confirmButton;
    private javax.swing.JCheckBox generatePanCheck;
    private javax.swing.JCheckBox putAwayAllCheck;
    private javax.swing.JCheckBox openAfterGenCheck;
    private javax.swing.JPanel optionPanel;
    private javax.swing.JPanel buttonPanel;
    private javax.swing.JLabel zoneNumLabel;
    private javax.swing.JPanel zonePanel;
    private com.borland.dbswing.JdbTextField zoneNumField;
    private com.borland.dbswing.JdbButton zoneFindButton;

    private javax.swing.JLabel locNumLabel;
    private javax.swing.JPanel locPanel;
    private com.borland.dbswing.JdbTextField locNumField;
    private com.borland.dbswing.JdbButton locFindButton;
    private javax.swing.JPanel groupByPanel;
    private javax.swing.JLabel groupByLabel;
    private javax.swing.JComboBox<CodeValue> productGroupCombo;
    
    /**
     * Replaced in show by the caller's map, so ConfirmAction writes straight into the map the
     * caller holds; the map created here only receives values if show is bypassed.
     */
    private HashMap<String, Object> resultMap = new HashMap<String, Object>();

    /**
     * Set by ConfirmAction or CancelAction before dispose; show reads it once the modal setVisible
     * call returns. It stays false if the window is closed any other way.
     */
    boolean confirmed = false;
    /**
     * Holds the LOC_ID, ZONE_ID, ZONE_NUM and LOC_NUM columns that back the two text fields and
     * that ConfirmAction reads the ids from.
     */
    private StorageDataSet dataSet;
    /**
     * Warehouse id taken from the WAREH_ID parameter in show; every remote lookup and selection
     * dialog is scoped to it.
     */
    private BigDecimal warehId;
    /**
     * Zone chosen in the zone selection dialog, cached so the following validate can skip the
     * remote lookup when the number still matches; validate resets it to null after use.
     */
    private Record zoneRecord;
    /**
     * Location cache with the same role for the LOC_NUM column: filled by the selection dialog,
     * consumed and cleared by its validate.
     */
    private Record locRecord;
    /**
     * From the LOC_ADOPTED parameter; when false the zone and location inputs and the
     * split-by-zone box stay disabled, and SPLIT_BY_ZONE in the system parameter cannot select
     * that box.
     */
    boolean locAdopted = false;
    /**
     * Set while the location listener writes zone fields, so the zone listener skips its lookup.
     */
    private boolean syncingFromLoc = false;
    /**
     * Set from PAN_TAKE_ALL_ALT; when false the put-away-all box can still be preselected but not
     * changed by the user.
     */
    boolean putAwayAllAltEnabled = true;

    /**
     * Each button takes its caption and behaviour from one of these actions, which close the
     * dialog and set confirmed.
     */
    private StartPutAwayDialog.ConfirmAction confirmAction = new StartPutAwayDialog.ConfirmAction();
    private StartPutAwayDialog.CancelAction cancelAction = new StartPutAwayDialog.CancelAction();

    public StartPutAwayDialog() {
        super();
        initialize();
    }

    /**
     * @param owner
     */
    public StartPutAwayDialog(Dialog owner) {
        super(owner);
        initialize();
    }

    /**
     * @param owner
     */
    public StartPutAwayDialog(Frame owner) {
        super(owner);
        initialize();
    }

    /**
     * The preferred size from pack replaces the bounds set first. A failure in buildComponents is
     * only printed, so the dialog may be shown partly built.
     */
    private void initialize() {
        this.setBounds(0, 0, 600, 400);

        try {
            this.buildComponents();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        pack();
        // The help key is the class name, registered on the root pane.
        HelpManager.getDefault().registerHelpKey(this.getRootPane(), this.getClass().getName());
    }

    /**
     * @throws java.lang.Exception 
     */
    private void buildComponents()
        throws Exception {
        // The dataset must be opened with its columns before the text fields and find buttons are
        // bound to it by column name.
        this.dataSet = new StorageDataSet();

        // The id columns are hidden and only filled by the validate listeners; ConfirmAction reads
        // them back.
        Column colLocId = new Column();
        colLocId.setModel("WAREH_LOC.LOC_ID");
        colLocId.setVisible(0);

        Column colZoneId = new Column();
        colZoneId.setModel("WAREH_LOC.ZONE_ID");
        colZoneId.setVisible(0);

        // The change listener resolves a typed zone number, and the custom edit listener serves
        // the find button bound to the same column.
        Column colZoneNum = new Column();
        colZoneNum.addColumnChangeListener(this.new DataSetZoneNumColumnChangeListener());
        colZoneNum.addColumnCustomEditListener(this.new DataSetZoneNumColumnCustomEditListener());
        colZoneNum.setModel("WAREH_ZONE.ZONE_NUM");

        Column colLocNum = new Column();
        colLocNum.addColumnChangeListener(this.new DataSetLocNumColumnChangeListener());
        colLocNum.addColumnCustomEditListener(this.new DataSetLocNumColumnCustomEditListener());
        colLocNum.setModel("WAREH_LOC.LOC_NUM");

        // Column order here only affects storage; the fields bind by the names ZONE_NUM and
        // LOC_NUM.
        this.dataSet.setColumns(new Column[] {colLocId, colZoneId, colZoneNum,
                                colLocNum});
        this.dataSet.open();

        this.setModal(true);
        this.setTitle(MessageFormat
                      .format(DataModel.getDefault().getCaption("OPTION_OF"),
                              new Object[] {DataModel.getDefault().getCaption("STORE")}));

        this.optionPanel = new JPanel();
        this.getContentPane().add(this.optionPanel);

        GridBagLayout gbl_optionPanel = new GridBagLayout();
        // Even columns and rows are 5-pixel gaps, so every component sits at an odd grid index,
        // e.g. the five options at columns 1, 3, 5, 7 and 9 of row 1.
        gbl_optionPanel.columnWidths = new int[] {5, 0, 5, 0, 5, 0, 5, 0, 5, 0,
                                        5};
        gbl_optionPanel.rowHeights = new int[] {5, 0, 5, 0, 5};
        optionPanel.setLayout(gbl_optionPanel);

        TitledBorder titledBorder = new TitledBorder(null, null,
                TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,
                null, null);
        titledBorder.setTitle(DataModel.getDefault().getCaption("OPTION"));
        optionPanel.setBorder(titledBorder);

        this.generatePanCheck = new JCheckBox();
        this.generatePanCheck.addChangeListener(this.new GeneratePanCheckChangeListener());
        this.generatePanCheck.setText(MessageFormat
                                      .format(DataModel.getDefault()
                                              .getCaption("GENERATE_OBJECT"),
                                              new Object[] {DataModel.getDefault().getCaption("PAN")}));
        // Anchor 17 is GridBagConstraints.WEST and fill 0 is NONE, so each checkbox keeps its size
        // at the left of its cell.
        optionPanel.add( this.generatePanCheck,
                         new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D, 17, 0,
                                                new Insets(0, 0, 0, 0), 0, 0));

        this.putAwayAllCheck = new JCheckBox();
        this.putAwayAllCheck.setText(MessageFormat
                                     .format(DataModel.getDefault()
                                             .getCaption("DEFAULT_ACTION_ALL"),
                                             new Object[] {DataModel.getDefault().getCaption("PUT_AWAY")}));
        optionPanel.add( this.putAwayAllCheck,
                         new GridBagConstraints(3, 1, 1, 1, 0.0D, 0.0D, 17, 0,
                                                new Insets(0, 0, 0, 0), 0, 0));

        this.splitByZoneCheck = new JCheckBox();
        this.splitByZoneCheck.setText(MessageFormat
                                      .format(DataModel.getDefault()
                                              .getCaption("SPLITTED_BY"),
                                              new Object[] {DataModel.getDefault().getCaption("WAREH_ZONE")}));
        optionPanel.add( this.splitByZoneCheck,
                         new GridBagConstraints(5, 1, 1, 1, 0.0D, 0.0D, 17, 0,
                                                new Insets(0, 0, 0, 0), 0, 0));

        this.groupByPanel = new JPanel();
        this.groupByPanel.setLayout(new BorderLayout());
        // Anchor 10 is CENTER and fill 2 is HORIZONTAL, so the label-and-combo panel stretches
        // across its cell.
        optionPanel.add( this.groupByPanel,
                         new GridBagConstraints(7, 1, 1, 1, 0.0D, 0.0D, 10, 2,
                                                new Insets(0, 0, 0, 0), 0, 0));

        this.groupByLabel = new JLabel();
        this.groupByPanel.add(this.groupByLabel, BorderLayout.WEST);
        this.groupByLabel.setText(MessageFormat
                                  .format(DataModel.getDefault()
                                          .getLabel("GROUP_BY"),
                                          new Object[] {DataModel.getDefault().getCaption("PRODUCT")}));

        this.productGroupCombo = new JComboBox<CodeValue>();
        // The prototype of eight 'A' characters fixes the combo's width no matter how long the
        // loaded descriptions are.
        this.productGroupCombo.setPrototypeDisplayValue(new CodeValue(null, StringUtilities
                                                        .stringOfChar('A', 8)));
        this.groupByPanel.add(this.productGroupCombo);

        this.openAfterGenCheck = new JCheckBox();
        this.openAfterGenCheck.setText(DataModel.getDefault().getCaption("DISPLAY_AFTER_GENERATED"));
        optionPanel.add( this.openAfterGenCheck,
                         new GridBagConstraints(9, 1, 1, 1, 0.0D, 0.0D, 17, 0,
                                                new Insets(0, 0, 0, 0), 0, 0));

        this.zonePanel = new JPanel();
        this.zonePanel.setLayout(new BorderLayout());
        // The zone panel spans columns 1 to 3 of row 3 and the location panel spans 5 to 7; a
        // weight of 1.0 lets both share any extra width.
        optionPanel.add( this.zonePanel,
                         new GridBagConstraints(1, 3, 3, 1, 1.0D, 0.0D, 10, 2,
                                                new Insets(0, 0, 0, 0), 0, 0));

        this.zoneNumField = new JdbTextField();
        this.zoneNumField.setColumns(8);
        this.zoneNumField.setDataSet(this.dataSet);
        this.zoneNumField.setColumnName("ZONE_NUM");
        this.zonePanel.add(this.zoneNumField);

        this.zoneFindButton = new JdbButton();
        this.zoneFindButton.setDataSet(this.dataSet);
        this.zoneFindButton.setColumnName("ZONE_NUM");
        this.zoneFindButton.setMargin(new Insets(0, 0, 0, 0));
        this.zoneFindButton.setIcon(new ImageIcon(StartPutAwayDialog.class.getClassLoader()
                                                  .getResource("com/jalratro/workbench/resources/buttons/find.png")));
        this.zonePanel.add(this.zoneFindButton, BorderLayout.EAST);

        this.zoneNumLabel = new JLabel();
        this.zonePanel.add(this.zoneNumLabel, BorderLayout.WEST);
        this.zoneNumLabel.setText(DataModel.getDefault().getLabel("WAREH_ZONE.ZONE_NUM"));

        this.locPanel = new JPanel();
        this.locPanel.setLayout(new BorderLayout());
        optionPanel.add( this.locPanel,
                         new GridBagConstraints(5, 3, 3, 1, 1.0D, 0.0D, 10, 2,
                                                new Insets(0, 0, 0, 0), 0, 0));

        this.locNumField = new JdbTextField();
        this.locNumField.setColumns(8);
        this.locNumField.setDataSet(this.dataSet);
        this.locNumField.setColumnName("LOC_NUM");
        this.locPanel.add(this.locNumField);

        this.locFindButton = new JdbButton();
        this.locFindButton.setDataSet(this.dataSet);
        this.locFindButton.setColumnName("LOC_NUM");
        this.locFindButton.setMargin(new Insets(0, 0, 0, 0));
        this.locFindButton.setIcon(new ImageIcon(StartPutAwayDialog.class.getClassLoader()
                                                 .getResource("com/jalratro/workbench/resources/buttons/find.png")));
        this.locPanel.add(this.locFindButton, BorderLayout.EAST);

        this.locNumLabel = new JLabel();
        this.locPanel.add(this.locNumLabel, BorderLayout.WEST);
        this.locNumLabel.setText(DataModel.getDefault().getLabel("WAREH_LOC.LOC_NUM"));

        this.spacerPanel = new JPanel();
        this.spacerPanel.setLayout(new BorderLayout());
        // The spacer in row 4 is the only component with vertical weight, so it takes up extra
        // height and keeps the options at the top.
        optionPanel.add(this.spacerPanel,
                        new GridBagConstraints(1, 4, 8, 1, 1.0D, 1.0D, 10, 0,
                                               new Insets(0, 0, 0, 0), 0, 0));

        this.buttonPanel = new JPanel();
        this.getContentPane().add(this.buttonPanel, BorderLayout.SOUTH);

        FlowLayout flowLayout3 = new FlowLayout();
        flowLayout3.setAlignment(FlowLayout.RIGHT);
        this.buttonPanel.setLayout(flowLayout3);
        this.confirmButton = new JButton();
        this.confirmButton.setAction(this.confirmAction);
        this.buttonPanel.add(this.confirmButton);
        this.cancelButton = new JButton();
        this.cancelButton.setAction(this.cancelAction);
        this.buttonPanel.add(this.cancelButton);
    }

    /**
     * @param owner
     * @param params
     * @param resultMap
     * @return
     */
    public static boolean show(Component owner,
                               HashMap<String, Object> params,
                               HashMap<String, Object> resultMap) {
        StartPutAwayDialog dialog;

        // A Dialog or Frame owner is used directly; for any other component the parents are walked
        // up to the first Dialog or Frame, and a dialog without an owner is made if none is found.
        if (owner instanceof Dialog)
            dialog = new StartPutAwayDialog((Dialog)owner);
        else
            if (owner instanceof Frame)
                dialog = new StartPutAwayDialog((Frame)owner);
            else {
                Container container = owner.getParent();

                while (container != null &&
                       !(container instanceof Dialog) &&
                       !(container instanceof Frame))
                    container = container.getParent();

                if (container != null)
                    if (container instanceof Dialog)
                        dialog = new StartPutAwayDialog((Dialog)container);
                    else
                        dialog = new StartPutAwayDialog((Frame)container);
                else
                    dialog = new StartPutAwayDialog();
            }
        // Index 0 is an empty code, so the default selection means no product grouping; show and
        // ConfirmAction both depend on that position.
        Vector vectors = new Vector<CodeValue>();
        vectors.add(new CodeValue("",""));
        RecordSet recordSet = SysCodeHelper.getRecordSet("PROD_GRP_BY");
        for (int i=0;i<recordSet.recordCount();i++){
            String key = recordSet.getRecord(i).getField("CODE").getString();
            // Only PROD_CAT, PROD_CLS, BRAND and codes starting with PROD_CAT@ are offered; e.g. a
            // code PROD_CAT@2 is kept, while any other code in PROD_GRP_BY is dropped.
            if(key.equals("PROD_CAT") || key.equals("PROD_CLS") || key.equals("BRAND") || key.startsWith("PROD_CAT@")){
                vectors.add(new CodeValue(recordSet.getRecord(i).getField("CODE").getString(), recordSet.getRecord(i).getField("DESCRIPTION").getString()));
            }
        }
        // The model wraps the same vector that the PAN_PROD_GRP search below walks, and
        // DefaultComboBoxModel selects its first element, the empty choice.
        dialog.productGroupCombo.setModel(new DefaultComboBoxModel (vectors));
        
        // Both parameters must be present; LOC_ADOPTED is read through toString and WAREH_ID is
        // cast to BigDecimal.
        dialog.locAdopted = BoolStr.getBoolean(params.get("LOC_ADOPTED").
                                               toString());

        dialog.warehId = (BigDecimal)params.get("WAREH_ID");

        // Generating the pan defaults to selected, and PAN_GEN in the system parameter can turn it
        // off.
        dialog.generatePanCheck.setEnabled(true);
        dialog.generatePanCheck.setSelected(true);

        // The spec is a list of KEY=VALUE entries separated by ';'; unknown keys are ignored, and
        // boxes with no entry keep their defaults.
        String spec = SysParameterHelper.getValue("UI_START_PUT_AWAY");

        if ((spec != null) && (spec.trim().length() > 0))
            for (String p:spec.split(";")) {
                // Only tokens[1] is used, so with "A=B=C" the value is B. Keys are compared
                // without trimming, so an entry " PAN_GEN=..." matches nothing.
                String[] tokens = p.split("=");

                // Entries without '=' or with a blank value leave the current setting alone
                // instead of clearing it.
                if (tokens.length < 2 || tokens[1].trim().length() == 0)
                    continue;

                if (tokens[0].equals("PAN_GEN"))
                    dialog.generatePanCheck.setSelected(true &&
                            BoolStr.getBoolean(tokens[1]));
                else if (tokens[0].equals("PAN_TAKE_ALL"))
                    dialog.putAwayAllCheck.setSelected(true &&
                            BoolStr.getBoolean(tokens[1]));
                else if (tokens[0].equals("PAN_TAKE_ALL_ALT"))
                    dialog.putAwayAllAltEnabled = BoolStr.getBoolean(tokens[1]);
                else if (tokens[0].equals("SPLIT_BY_ZONE"))
                    dialog.splitByZoneCheck.setSelected(true
                            && dialog.locAdopted
                            && BoolStr.getBoolean(tokens[1]));
                else if (tokens[0].equals("PAN_PROD_GRP")) {
                	if (true) {
                		int result = -1;
                		// The search starts at 1 to skip the empty entry, and it compares the
                		// untrimmed value against the kept codes; a code that was filtered out
                		// leaves the empty choice selected.
                		for (int j = 1; j < vectors.size(); j++)
                		    if (tokens[1].equals(((CodeValue)vectors.get(j)).code)) {
                		        result = j;
                		        break;
                		    }
                        // the combo's first entry is the empty choice
                        if ( result >= 0 ){
                        	// The combo holds an empty entry at index 0, followed by the codes
                        	// kept from the record set; the index found above is a combo index.
                        	dialog.productGroupCombo.setSelectedIndex(result);
                        }
                    } 
                  
                }                    
                else if (tokens[0].equals("PAN_OPEN_AFT_GEN"))
                    dialog.openAfterGenCheck.setSelected(true
                            && BoolStr.getBoolean(tokens[1]));
            }

        // Must run after the spec is applied, since the generate state it reads may have been
        // changed by PAN_GEN; the change listener also fires when that box is toggled.
        dialog.updateEnabledState();

        // Assigned before setVisible, because the modal call blocks and Confirm writes into this
        // map.
        dialog.resultMap = resultMap;

        dialog.setLocationRelativeTo(owner);
        // Blocks until ConfirmAction or CancelAction disposes the dialog.
        dialog.setVisible(true);

        return (dialog.confirmed);
    }
    
    /**
     * Every dependent control follows the generate box; put-away-all also needs
     * putAwayAllAltEnabled, and the split, zone and location controls also need locAdopted. The
     * generate box itself is never disabled here.
     */
    private void updateEnabledState() {
        this.putAwayAllCheck.setEnabled(this.putAwayAllAltEnabled
                                        && this.generatePanCheck.isSelected());
                                        
        this.splitByZoneCheck.setEnabled(this.locAdopted
                                         && this.generatePanCheck.isSelected());
        this.groupByLabel.setEnabled(this.generatePanCheck.isSelected());
        this.productGroupCombo.setEnabled(this.generatePanCheck.isSelected());
        this.openAfterGenCheck.setEnabled(this.generatePanCheck.isSelected());
        this.zoneNumField.setEditable(this.locAdopted
                                      && this.generatePanCheck.isSelected());
        this.zoneFindButton.setEnabled(this.locAdopted
                                       && this.generatePanCheck.isSelected());
        this.locNumField.setEditable(this.locAdopted
                                     && this.generatePanCheck.isSelected());
        this.locFindButton.setEnabled(this.locAdopted
                                      && this.generatePanCheck.isSelected());
                                      
    }
    /**
     * Registered on the generate box, so it runs on every state change, including the setSelected
     * calls made in show.
     */
    private class GeneratePanCheckChangeListener implements ChangeListener {
        public void stateChanged(ChangeEvent e) {
            updateEnabledState();

            // Turning generation off clears the zone number through the dataset, so its column
            // listener also runs.
            if (!generatePanCheck.isSelected())
                dataSet.setString("ZONE_NUM", null);

        }
    }

    /**
     * Writes each option as a BoolStr string plus the chosen group code, then sets confirmed and
     * closes.
     */
    private class ConfirmAction extends AbstractAction{
        ConfirmAction(){
            super(DataModel.getDefault().getCaption("CONFIRM"), null);
        }
        public void actionPerformed(ActionEvent e) {
            StartPutAwayDialog.this.resultMap.put("GENERATE_PAN",
                    BoolStr.getString(generatePanCheck.isSelected()));
            StartPutAwayDialog.this.resultMap.put("PAN_SPLITTED_BY_ZONE",
                    BoolStr.getString(splitByZoneCheck.isSelected()));
            // The empty first entry yields an empty string here, meaning no product grouping.
            StartPutAwayDialog.this.resultMap.put("PAN_PRODUCT_SPLITTED_BY", 
                    ((CodeValue)productGroupCombo.getSelectedItem()).code.toString());                
            StartPutAwayDialog.this.resultMap.put("PAN_DEFAULT_PUT_AWAY_ALL",
                    BoolStr.getString(putAwayAllCheck.isSelected()));
            StartPutAwayDialog.this.resultMap.put("PAN_OPEN_AFT_GEN",
                    BoolStr.getString(openAfterGenCheck.isSelected()));
            // The ids are added only when the matching field shows text, and are read from the
            // hidden id columns that the validate listeners filled; otherwise the key is left out
            // of the map.
            if (StartPutAwayDialog.this.locNumField.getText().trim().length() > 0)
                StartPutAwayDialog.this.resultMap.put("LOC_ID",
                        locNumField.getDataSet().getBigDecimal("LOC_ID").toString());
            if (StartPutAwayDialog.this.zoneNumField.getText().trim().length() > 0)
                StartPutAwayDialog.this.resultMap.put("ZONE_ID",
                        zoneNumField.getDataSet().getBigDecimal("ZONE_ID").toString());
            
            confirmed = true;

            StartPutAwayDialog.this.dispose();
        }
    }
    /**
     * Sets confirmed to false and closes the dialog without writing anything to the result map.
     */
    private class CancelAction extends AbstractAction{
        CancelAction(){
            super(DataModel.getDefault().getCaption("CANCEL"), null);
        }
        public void actionPerformed(ActionEvent e) {
            confirmed = false;

            StartPutAwayDialog.this.dispose();
        }
    }
    /**
     * Runs when ZONE_NUM is about to change, either typed or returned from the find button, and
     * resolves the number to ZONE_ID within the warehouse.
     */
    private class DataSetZoneNumColumnChangeListener extends ColumnChangeAdapter {

        public void validate(DataSet dataSet, Column column, Variant newValue)
            throws RemoteException {

            // When the location listener writes the zone number, it has already written ZONE_ID
            // from the location record, so no lookup is needed.
            if (syncingFromLoc)
                return;

            // A blank zone becomes null and also clears the location, so a location can't stay
            // paired with a removed zone.
            if (newValue.getString().length() == 0) {
                newValue.setNull(1);

                dataSet.setAssignedNull("LOC_ID");
                dataSet.setAssignedNull("LOC_NUM");
            } else {
                // A cached zoneRecord from the find button is reused only if its number equals the
                // new value; otherwise the zone is fetched through a remote stub.
                if ((zoneRecord == null) ||
                            !zoneRecord.getField("ZONE_NUM").getString()
                        .equals(newValue.getString())) {
                    Zone zone =
                        (new RMIProxy(Consumer.getDefaultConsumer().getSession()))
                        .newStub(Zone.class);

                    VariantHolder resultSetsHolder = new VariantHolder();

                    resultSetsHolder.value =
                            new TransientRecordSet[] {new TransientRecordSet(),
                                                      new TransientRecordSet()};

                    VariantHolder errorHolder = new VariantHolder();

                    // A failed lookup throws with the server's message, which rejects the change;
                    // on success the first record of the first returned record set is used.
                    if (!zone.get(warehId, newValue.toString(),
                                  resultSetsHolder,
                                  errorHolder))
                        throw new RemoteException((String)errorHolder.value);

                    zoneRecord =
                            ((RecordSet[])resultSetsHolder.value)[0]
                            .getRecord(0);
                }

                dataSet.setBigDecimal("ZONE_ID", zoneRecord.getField("ZONE_ID")
                                       .getNumber());

                // Clearing the cache makes the next typed value do a fresh lookup instead of
                // reusing a stale pick.
                zoneRecord = null;
            }
        }
    }

    /**
     * Opens the zone selection dialog for the warehouse; returning null leaves the column
     * unchanged.
     */
    private class DataSetZoneNumColumnCustomEditListener
        implements ColumnCustomEditListener {

        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet recordSet;

            if ((recordSet =
                 (ZoneSelectDialog.select(StartPutAwayDialog.this, warehId,
                                          null, false, false))) != null) {
                // Only the first selected record is used; caching it lets the validate that
                // follows skip the remote call.
                zoneRecord = recordSet.getRecord(0);

                Variant newValue = new Variant(Variant.STRING);

                newValue.setString(zoneRecord.getField("ZONE_NUM").getString());

                return (newValue);
            } else
                return (null);
        }
    }

    /**
     * Resolves LOC_NUM to the location's ids and copies its zone into the zone columns, so the two
     * fields stay consistent.
     */
    private class DataSetLocNumColumnChangeListener extends ColumnChangeAdapter {

        public void validate(DataSet dataSet, Column column, Variant newValue)
            throws RemoteException {

            // A blank location clears LOC_ID only and leaves any zone in place.
            if (newValue.getString().length() == 0) {
                newValue.setNull(1);
                dataSet.setAssignedNull("LOC_ID");
            } else {
                if ((locRecord == null) ||
                            !locRecord.getField("LOC_NUM").getString()
                        .equals(newValue.getString())) {
                    Location location =
                        (new RMIProxy(Consumer.getDefaultConsumer().getSession()))
                        .newStub(Location.class);

                    VariantHolder recordSetHolder = new VariantHolder();

                    recordSetHolder.value = new TransientRecordSet();

                    VariantHolder errorHolder = new VariantHolder();

                    if (!location.get(warehId, newValue.toString(),
                                      recordSetHolder,
                                      errorHolder))
                        throw new RemoteException((String)errorHolder.value);

                    locRecord =
                            ((RecordSet)recordSetHolder.value).getRecord(0);
                }

                // The flag stops the zone listener from looking up the zone number written below;
                // the finally block resets it even when a write throws.
                syncingFromLoc = true;

                try {
                    dataSet.setBigDecimal("ZONE_ID", locRecord.getField("ZONE_ID")
                                           .getNumber());
                    dataSet.setString("ZONE_NUM", locRecord.getField("ZONE_NUM")
                                       .getString());
                    dataSet.setBigDecimal("LOC_ID", locRecord.getField("LOC_ID")
                                           .getNumber());
                } finally {
                    syncingFromLoc = false;
                }

                // Cleared for the same reason as zoneRecord: a later typed number must be looked
                // up again.
                locRecord = null;
            }
        }
    }

    /**
     * Opens the location selection dialog, narrowed by the zone field when it holds text.
     */
    private class DataSetLocNumColumnCustomEditListener
        implements ColumnCustomEditListener {

        public Variant customEdit(DataSet dataSet, Column column) {
            ConditionTree conditionTree = new ConditionTree();

            conditionTree.setRoot(new ConditionJointNode("AND"));

            String zoneNum = zoneNumField.getText().trim();

            // With a blank zone the condition tree has only its AND root, so the selection is
            // limited by the warehouse alone.
            if (zoneNum.length() != 0) {
                ConditionLeafNode leafNode = new ConditionLeafNode("ZONE_NUM",
                        RecordFieldFormat.STRING, "LL");

                leafNode.setString(zoneNum);
                conditionTree.addChildLast(conditionTree.getRoot(), leafNode);
            }

            RecordSet recordSet;

            // Only the first selected location is used; it is cached so the following validate can
            // skip the remote lookup.
            if ((recordSet =
                 (LocationSelectDialog.select(StartPutAwayDialog.this, warehId,
                                              conditionTree, false,
                                              false))) != null) {
                locRecord = recordSet.getRecord(0);

                Variant newValue = new Variant(Variant.STRING);

                newValue.setString(locRecord.getField("LOC_NUM").getString());

                return (newValue);
            } else
                return (null);
        }
    }
}
