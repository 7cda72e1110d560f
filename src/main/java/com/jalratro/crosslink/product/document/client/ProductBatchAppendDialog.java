/*
 * Shows a modal dialog in which the user ticks editions, colors and specs, and hands back the
 * ticked keys for appending product lines. The static select method creates the dialog under the
 * nearest window owner. It fills one check list for each non-null data set, hides the panel of
 * each null one, and then blocks until the dialog is disposed. Each list item carries its own
 * check flag, which mouse presses and the select-all and clear actions change and a shared
 * check-box renderer draws. The append action gathers the flagged ids into a three-element array
 * that select returns, while cancelling or closing makes select return null.
 */
package com.jalratro.crosslink.product.document.client;

import com.borland.dx.dataset.DataSet;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.Global;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;

/**
 * The dialog is modal, so setVisible(true) in select does not return until Cancel, a successful
 * Append or the window close disposes it. After that, result is the only state that is read back.
 */
public class ProductBatchAppendDialog extends JDialog {
	/**
	 * Message bundle named after this class's package plus ".Res"; only the append action reads
	 * it, for its at-least-one-selected errors.
	 */
	private static ResourceBundle resources = ResourceBundle.getBundle(ProductBatchAppendDialog.class.getPackage().getName()
            + ".Res");
	
	/**
	 * The actions are created in field initialisers, which run before init, so buildUi can attach
	 * them to its buttons; their captions come from DataModel when each action is constructed.
	 */
	private CancelAction cancelAction = new CancelAction();
    private AppendAction appendAction = new AppendAction();
    private ClearSpecAction clearSpecAction = new ClearSpecAction();
    private SelectAllSpecAction selectAllSpecAction = new SelectAllSpecAction();
    private ClearColorAction clearColorAction = new ClearColorAction();
    private SelectAllColorAction selectAllColorAction = new SelectAllColorAction();
    private ClearEditionAction clearEditionAction = new ClearEditionAction();
    private SelectAllEditionAction selectAllEditionAction = new SelectAllEditionAction();
    private JList colorList;
    private JScrollPane colorScrollPane;
    private JList specList;
    private JScrollPane specScrollPane;
    private JButton clearSpecButton;
    private JButton selectAllSpecButton;
    private JPanel specButtonPanel;
    private JPanel specPanel;
    private JButton selectAllColorButton;
    private JButton clearColorButton;
    private JPanel colorButtonPanel;
    private JTextField colorFilterField;
    private JPanel colorPanel;
    private JButton cancelButton;
    private JButton appendButton;
    private JPanel bottomPanel;
    private JPanel mainPanel;
    private JLabel shieldLabel;
    /**
     * Null until a successful Append. After that, index 0 holds the color ids, 1 the spec ids and
     * 2 the edition ids, each as a java.util.List.
     */
    private Object[] result;
    private JPanel editionPanel;
    private JPanel editionButtonPanel;
    private JButton selectAllEditionButton;
    private JButton clearEditionButton;
    private JScrollPane editionScrollPane;
    private JList editionList;
	/**
	 * Set by select only when colors are shown; the color filter reads its rows again on each key
	 * release.
	 */
	private DataSet colorDataSet;
    
	/**
	 * Shared by all three constructors. It builds the components, packs, and registers help under
	 * the class name. Only then does it install the check-box renderers and click listeners,
	 * because they need the lists that buildUi creates.
	 */
	private void init() {
        // Modality is what lets select read result right after setVisible returns.
        this.setModal(true);

        try {
            buildUi();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        this.pack();
        HelpManager.getDefault().registerHelpKey(getRootPane(),
                getClass().getName());
        
        colorList.setCellRenderer(new CheckListItemRenderer());
        colorList.addMouseListener(new CheckListMouseListener());
        // A 30-character prototype lets the list size its cells from this one value instead of
        // measuring every item; the Global.UNKNOWN_ID key is never shown.
        colorList.setPrototypeCellValue(new BigDecimalKeyListItem(Global.UNKNOWN_ID, StringUtilities.stringOfChar('A', 30)));

        specList.setCellRenderer(new CheckListItemRenderer());
        specList.setPrototypeCellValue(new BigDecimalKeyListItem(Global.UNKNOWN_ID, StringUtilities.stringOfChar('A', 30)));
        specList.addMouseListener(new CheckListMouseListener());
        
        // Editions use String keys, so they get their own renderer and listener types; "#" is also
        // the id Append returns for editions when their panel is hidden.
        editionList.setCellRenderer(new CheckListItemEditionRenderer());
        editionList.setPrototypeCellValue(new StringKeyListItem("#", StringUtilities.stringOfChar('A', 30)));
        editionList.addMouseListener(new CheckListEditionMouseListener());
    }

    /**
     * A dialog built this way has no owner window; select falls back to it when no frame or dialog
     * is found above the parent.
     */
    public ProductBatchAppendDialog() {
        super();
        this.init();
    }

    public ProductBatchAppendDialog(Dialog owner) {
        super(owner);
        this.init();
    }

    public ProductBatchAppendDialog(Frame owner) {
        super(owner);
        this.init();
    }

    /**
     * Lays out three titled panels side by side in mainPanel: editions at column 0, colors at 1
     * and specs at 2. Each has weight 1.0 on both axes, so extra space is split evenly among them.
     * Append and Cancel sit right-aligned in a bottom panel.
     */
    private void buildUi() {
        this.setTitle(DataModel.getDefault().getCaption("APPEND_LINES"));
        this.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        this.setResizable(true);
        getContentPane().setLayout(new java.awt.BorderLayout());

        mainPanel = new JPanel();
        mainPanel.setLayout(new GridBagLayout());
        this.getContentPane().add(mainPanel, java.awt.BorderLayout.CENTER);

        editionPanel = new JPanel();
        // The title is the LIST_OF caption formatted with the PRODUCT.EDITION caption as its first
        // MessageFormat argument; the color and spec panels do the same with COLOR and SPEC.
        editionPanel.setBorder(new TitledBorder(null, 
        		MessageFormat.format(DataModel.getDefault().getCaption("LIST_OF"), DataModel.getDefault().getCaption("PRODUCT.EDITION")), 
        		TitledBorder.DEFAULT_JUSTIFICATION,
        		TitledBorder.DEFAULT_POSITION,
        		null,
        		null));
        editionPanel.setLayout(new java.awt.BorderLayout());
        mainPanel.add(
            editionPanel,
            new GridBagConstraints(
                0,
                0,
                1,
                1,
                1.0,
                1.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0),
                0,
                0));
        
        editionButtonPanel = new JPanel();
        java.awt.FlowLayout panel4FlowLayout = new java.awt.FlowLayout();
        panel4FlowLayout.setAlignment(java.awt.FlowLayout.RIGHT);
        editionButtonPanel.setLayout(panel4FlowLayout);
        editionPanel.add(editionButtonPanel, java.awt.BorderLayout.SOUTH);
        
        selectAllEditionButton = new JButton();
        selectAllEditionButton.setAction(selectAllEditionAction);
        editionButtonPanel.add(selectAllEditionButton);
        
        clearEditionButton = new JButton();
        clearEditionButton.setAction(clearEditionAction);
        editionButtonPanel.add(clearEditionButton);
        
        editionScrollPane = new JScrollPane();
        editionPanel.add(editionScrollPane, java.awt.BorderLayout.CENTER);
        
        editionList = new JList();
        editionList.setVisibleRowCount(15);
        // JList selection stays enabled but is not read anywhere; the check flags on the items
        // decide what Append collects.
        editionList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        editionScrollPane.setViewportView(editionList);
        
        colorPanel = new javax.swing.JPanel();
        colorPanel.setBorder(new javax.swing.border.TitledBorder(
        		null, 
        		MessageFormat.format(DataModel.getDefault().getCaption("LIST_OF"), DataModel.getDefault().getCaption("COLOR")), 
                javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION,
                javax.swing.border.TitledBorder.DEFAULT_POSITION, null, null));
        colorPanel.setLayout(new java.awt.BorderLayout());
        mainPanel.add(
            colorPanel,
            new GridBagConstraints(
                1,
                0,
                1,
                1,
                1.0,
                1.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0),
                0,
                0));

        colorButtonPanel = new javax.swing.JPanel();
        colorPanel.add(colorButtonPanel, java.awt.BorderLayout.SOUTH);

        GridBagLayout panel3GridBagLayout = new GridBagLayout();
        // Columns 0, 3, 5 and 7 are 5-pixel spacers, which leaves column 1 for the shield label, 2
        // for the filter field, 4 for Select all and 6 for Clear. Rows 0 and 2 are 5-pixel margins
        // around content row 1.
        panel3GridBagLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 5, 0, 5};
        panel3GridBagLayout.rowHeights = new int[] {5, 0, 5};
        colorButtonPanel.setLayout(panel3GridBagLayout);
        
        colorFilterField = new javax.swing.JTextField();
        // Filtering runs on key release, when the typed character is already part of the field's
        // text.
        colorFilterField.addKeyListener(new ColorFilterKeyListener());
        
        shieldLabel = new javax.swing.JLabel(DataModel.getDefault().getLabel("SHIELD"));
        colorButtonPanel.add(
                shieldLabel,
                new GridBagConstraints(
                    1,
                    1,
                    1,
                    1,
                    0,
                    0,
                    GridBagConstraints.CENTER,
                    GridBagConstraints.NONE,
                    new Insets(0, 0, 0, 0),
                    0,
                    0));
        // An x weight of 1 makes the filter field the only column that grows, so the buttons keep
        // their preferred size.
        colorButtonPanel.add(
                colorFilterField,
                new GridBagConstraints(
                    2,
                    1,
                    1,
                    1,
                    1,
                    0,
                    GridBagConstraints.CENTER,
                    GridBagConstraints.HORIZONTAL,
                    new Insets(0, 0, 0, 0),
                    0,
                    0));
        
        selectAllColorButton = new javax.swing.JButton();
        selectAllColorButton.setAction(selectAllColorAction);
        colorButtonPanel.add(
            selectAllColorButton,
            new GridBagConstraints(
                4,
                1,
                1,
                1,
                0.0,
                0.0,
                GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0),
                0,
                0));
        
        clearColorButton = new javax.swing.JButton();
        clearColorButton.setAction(clearColorAction);
        
        colorButtonPanel.add(
            clearColorButton,
            new GridBagConstraints(
                6,
                1,
                1,
                1,
                0.0,
                0.0,
                GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0),
                0,
                0));

        colorScrollPane = new javax.swing.JScrollPane();
        colorPanel.add(colorScrollPane, java.awt.BorderLayout.CENTER);

        colorList = new JList();
        colorList.setVisibleRowCount(15);
        colorList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        colorScrollPane.setViewportView(colorList);

        specPanel = new JPanel();
        specPanel.setBorder(new TitledBorder(null, 
        		MessageFormat.format(DataModel.getDefault().getCaption("LIST_OF"), DataModel.getDefault().getCaption("SPEC")), 
        		TitledBorder.DEFAULT_JUSTIFICATION,
        		TitledBorder.DEFAULT_POSITION,
        		null,
        		null));
        specPanel.setLayout(new java.awt.BorderLayout());
        mainPanel.add(
            specPanel,
            new GridBagConstraints(
                2,
                0,
                1,
                1,
                1.0,
                1.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0),
                0,
                0));

        specButtonPanel = new JPanel();
        java.awt.FlowLayout panel7FlowLayout = new java.awt.FlowLayout();
        panel7FlowLayout.setAlignment(java.awt.FlowLayout.RIGHT);
        specButtonPanel.setLayout(panel7FlowLayout);
        specPanel.add(specButtonPanel, java.awt.BorderLayout.SOUTH);

        selectAllSpecButton = new JButton();
        selectAllSpecButton.setAction(selectAllSpecAction);
        specButtonPanel.add(selectAllSpecButton);
        
        clearSpecButton = new JButton();
        clearSpecButton.setAction(clearSpecAction);
        specButtonPanel.add(clearSpecButton);
        
        specScrollPane = new JScrollPane();
        specPanel.add(specScrollPane, java.awt.BorderLayout.CENTER);

        specList = new JList();
        specList.setVisibleRowCount(15);
        specList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        specScrollPane.setViewportView(specList);

        bottomPanel = new JPanel();
        java.awt.FlowLayout bottomPanelFlowLayout = new java.awt.FlowLayout();
        bottomPanelFlowLayout.setAlignment(java.awt.FlowLayout.RIGHT);
        bottomPanel.setLayout(bottomPanelFlowLayout);
        this.getContentPane().add(bottomPanel, java.awt.BorderLayout.SOUTH);
        
        appendButton = new JButton();
        appendButton.setAction(appendAction);
        bottomPanel.add(appendButton);
        
        cancelButton = new JButton();
        cancelButton.setAction(cancelAction);
        bottomPanel.add(cancelButton);
    }
    
    /**
     * Static entry point. parent must not be null, and any data set may be null to hide its panel.
     * Returns null if the dialog closes without a successful Append; otherwise it returns the
     * array described at result.
     */
    public static Object[] select(
        Component parent,
        DataSet colorDataSet,
        DataSet specDataSet,
        DataSet editionDataSet
    ) {
        // The search starts at parent's container and climbs until it reaches a JFrame, a JDialog
        // or the top. For a button inside a frame's content pane it finds the frame, which becomes
        // the owner.
        Component ancestor = parent.getParent();
        while(!(ancestor == null || ancestor instanceof JFrame || ancestor instanceof JDialog)) {
        	ancestor = ancestor.getParent();
        }
    	ProductBatchAppendDialog dialog = null;
        if(ancestor != null) {
	        if(ancestor instanceof JFrame) {
	        	dialog = new ProductBatchAppendDialog((JFrame)ancestor);
	        } else if(ancestor instanceof JDialog) {
	        	dialog = new ProductBatchAppendDialog((JDialog)ancestor);
	        }
        }
        // Both branches above set dialog whenever ancestor is non-null, so this covers only the
        // case with no owner window.
        if(dialog == null) {
        	dialog = new ProductBatchAppendDialog();
        }
        dialog.result = null;
        
        if(editionDataSet == null) {
        	// Hiding the panel also makes AppendAction skip the edition check and return the
        	// single id "#".
        	dialog.editionPanel.setVisible(false);
        } else {
            DefaultListModel model = new DefaultListModel();
            dialog.editionList.setModel(model);
            // A closed data set leaves the list empty; with the panel still visible, Append then
            // always stops at the edition error.
            if(editionDataSet.isOpen()) {
                // Reading from first() onward moves the data set's cursor, which is left past the
                // last row after the loop.
                editionDataSet.first();
                while(editionDataSet.inBounds()) {
                    model.addElement(new StringKeyListItem(editionDataSet.getString("CODE"), editionDataSet.getString("DESCRIPTION")));
                    editionDataSet.next();
                }
            }
        }
        
        if(colorDataSet == null) {
            dialog.colorPanel.setVisible(false);
        } else {
        	// Stored only in this branch, so the filter field can rebuild the list from the same
        	// rows.
        	dialog.colorDataSet = colorDataSet;
            DefaultListModel model = new DefaultListModel();
            dialog.colorList.setModel(model);
            if(colorDataSet.isOpen()) {
                colorDataSet.first();
                while(colorDataSet.inBounds()) {
                    // Each label is code, dash, name, so a row with code R01 and name Red shows as
                    // R01-Red; COLOR_ID is the key that Append returns.
                    model.addElement(new BigDecimalKeyListItem(
                        colorDataSet.getBigDecimal("COLOR_ID"),
                        colorDataSet.getString("COLOR_CODE").concat("-").concat(colorDataSet.getString("COLOR_NAME"))));
                    colorDataSet.next();
                }
            }
        }
        
        if(specDataSet == null) {
        	dialog.specPanel.setVisible(false);
        } else {
            DefaultListModel model = new DefaultListModel();
            dialog.specList.setModel(model);
            if(specDataSet.isOpen()) {
            	specDataSet.first();
                while(specDataSet.inBounds()) {
                    model.addElement(new BigDecimalKeyListItem(
                        specDataSet.getBigDecimal("SPEC_ID"),
                        specDataSet.getString("SPEC_CODE").concat("-").concat(specDataSet.getString("SPEC_NAME"))));
                    specDataSet.next();
                }
            }
        }
        
        // Packed again because the hidden panels and the filled models change the preferred size
        // that init computed.
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        // Blocks here while the modal dialog is open; once it returns, result has either been set
        // by Append or is still null.
        dialog.setVisible(true);

        return dialog.result;
    }
    
    /**
     * Disposes without touching result, so select returns null; the window's close button does the
     * same through DISPOSE_ON_CLOSE.
     */
    private class CancelAction extends javax.swing.AbstractAction {
        CancelAction() {
            super(DataModel.getDefault().getCaption("CANCEL"), null);
        }

        public void actionPerformed(java.awt.event.ActionEvent actionEvent) {
        	ProductBatchAppendDialog.this.dispose();
        }
    }
    
    private class ClearSpecAction extends AbstractAction {
        ClearSpecAction() {
            super(DataModel.getDefault().getCaption("CLEAR"), null);
        }

        public void actionPerformed(ActionEvent actionEvent) {
            // Items are changed in place, which fires no model events, so the list is repainted
            // explicitly to redraw the check boxes.
            ListModel model = specList.getModel();
            for (int i = 0; i < model.getSize(); ++i) {
                ((BigDecimalKeyListItem) model.getElementAt(i)).setSelected(false);
            }
            specList.repaint();
        }
    }
    
    private class ClearEditionAction extends AbstractAction {
        ClearEditionAction() {
            super(DataModel.getDefault().getCaption("CLEAR"), null);
        }

        public void actionPerformed(ActionEvent actionEvent) {
            ListModel model = editionList.getModel();
            for (int i = 0; i < model.getSize(); ++i) {
                ((StringKeyListItem) model.getElementAt(i)).setSelected(false);
            }
            editionList.repaint();
        }
    }
    
    private class SelectAllSpecAction extends AbstractAction {
        SelectAllSpecAction() {
            super(DataModel.getDefault().getCaption("SELECT_ALL"), null);
        }

        public void actionPerformed(ActionEvent actionEvent) {
            ListModel model = specList.getModel();
            for (int i = 0; i < model.getSize(); ++i) {
                ((BigDecimalKeyListItem) model.getElementAt(i)).setSelected(true);
            }
            specList.repaint();
        }
    }
    
    private class SelectAllEditionAction extends AbstractAction {
        SelectAllEditionAction() {
            super(DataModel.getDefault().getCaption("SELECT_ALL"), null);
        }

        public void actionPerformed(ActionEvent actionEvent) {
            ListModel model = editionList.getModel();
            for (int i = 0; i < model.getSize(); ++i) {
                ((StringKeyListItem) model.getElementAt(i)).setSelected(true);
            }
            editionList.repaint();
        }
    }
    
    private class ClearColorAction extends AbstractAction {
        ClearColorAction() {
            super(DataModel.getDefault().getCaption("CLEAR"), null);
        }

        public void actionPerformed(ActionEvent actionEvent) {
            // Acts only on the items in the current model, which after filtering holds just the
            // matching colors.
            ListModel model = colorList.getModel();
            for (int i = 0; i < model.getSize(); ++i) {
                ((BigDecimalKeyListItem) model.getElementAt(i)).setSelected(false);
            }
            colorList.repaint();
        }
    }
    
    private class SelectAllColorAction extends AbstractAction {
        SelectAllColorAction() {
            super(DataModel.getDefault().getCaption("SELECT_ALL"), null);
        }

        /**
         * As with Clear, only the colors in the current filtered model are ticked.
         */
        public void actionPerformed(ActionEvent actionEvent) {
            ListModel model = colorList.getModel();
            for (int i = 0; i < model.getSize(); ++i) {
                ((BigDecimalKeyListItem) model.getElementAt(i)).setSelected(true);
            }
            colorList.repaint();
        }
    }
    
    private class AppendAction extends AbstractAction {
        AppendAction() {
            super(DataModel.getDefault().getCaption("APPEND"), null);
        }

        /**
         * Collects editions, then colors, then specs. The first visible list with nothing ticked
         * shows its message and returns, which leaves the dialog open and result unchanged. A
         * hidden list contributes one placeholder instead: "#" for editions and Global.UNKNOWN_ID
         * for colors and specs.
         */
        public void actionPerformed(ActionEvent actionEvent) {
        	java.util.List editionIds = new java.util.ArrayList();
        	// Panel visibility is set only in select, so here it tells whether an edition data set
        	// was passed in.
        	if(ProductBatchAppendDialog.this.editionPanel.isVisible()) {
	            ListModel model = ProductBatchAppendDialog.this.editionList.getModel();
	            for (int i = 0; i < model.getSize(); ++i) {
	                if (((StringKeyListItem) model.getElementAt(i)).isSelected()) {
	                    editionIds.add(((StringKeyListItem) model.getElementAt(i)).getId());
	                }
	            }
	            if (editionIds.size() == 0) {
	                JOptionPane.showMessageDialog(
	                	ProductBatchAppendDialog.this,
	                    resources.getString("MSG_ONE_EDITION_SHOULD_BE_SELECTED_AT_LEAST"),
	                    ProductBatchAppendDialog.this.getTitle(),
	                    JOptionPane.ERROR_MESSAGE);
	                return;
	            }
        	} else {
        		editionIds.add("#");
        	}

            java.util.List colorIds = new java.util.ArrayList();
            if(ProductBatchAppendDialog.this.colorPanel.isVisible()) {
	            ListModel model = ProductBatchAppendDialog.this.colorList.getModel();
	            for (int i = 0; i < model.getSize(); ++i) {
	                if (((BigDecimalKeyListItem) model.getElementAt(i)).isSelected()) {
	                    colorIds.add(((BigDecimalKeyListItem) model.getElementAt(i)).getId());
	                }
	            }
	            if (colorIds.size() == 0) {
	                JOptionPane.showMessageDialog(
	                	ProductBatchAppendDialog.this,
	                    resources.getString("MSG_ONE_COLOR_SHOULD_BE_SELECTED_AT_LEAST"),
	                    ProductBatchAppendDialog.this.getTitle(),
	                    JOptionPane.ERROR_MESSAGE);
	                return;
	            }
            } else {
            	colorIds.add(Global.UNKNOWN_ID);
            }

            java.util.List specIds = new java.util.ArrayList();
            if(ProductBatchAppendDialog.this.specPanel.isVisible()) {
	            ListModel model = ProductBatchAppendDialog.this.specList.getModel();
	            for (int i = 0; i < model.getSize(); ++i) {
	            	BigDecimalKeyListItem item = (BigDecimalKeyListItem) model.getElementAt(i);
	                if (item.isSelected()) {
                        specIds.add(item.getId());
                    }
	            }
	            if (specIds.size() == 0) {
	                JOptionPane.showMessageDialog(
	                	ProductBatchAppendDialog.this,
	                    resources.getString("MSG_ONE_SPEC_SHOULD_BE_SELECTED_AT_LEAST"),
	                    ProductBatchAppendDialog.this.getTitle(),
	                    JOptionPane.ERROR_MESSAGE);
	                return;
	            }
            } else {
            	specIds.add(Global.UNKNOWN_ID);
            }

            // The array order differs from the collection order: colors first, specs second and
            // editions last, which matches the parameter order of select.
            ProductBatchAppendDialog.this.result = new Object[3];
            ProductBatchAppendDialog.this.result[0] = colorIds;
            ProductBatchAppendDialog.this.result[1] = specIds;
            ProductBatchAppendDialog.this.result[2] = editionIds;
            // Disposing ends the modal wait in select, which then returns this array.
            ProductBatchAppendDialog.this.dispose();
        }
    }
    
    /**
     * Color or spec entry holding a BigDecimal key, a display name and a check flag that starts
     * false; Append reads this flag, not the JList selection.
     */
    private static class BigDecimalKeyListItem {
		private boolean selected = false;
    	private BigDecimal id;
        private String name;

        public BigDecimalKeyListItem(BigDecimal id, String name) {
            this.id = id;
            this.name = name;
        }
        
        public boolean isSelected() {
			return selected;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}

		public BigDecimal getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }
    
    /**
     * Edition entry with a String key; otherwise the same as BigDecimalKeyListItem.
     */
    private static class StringKeyListItem {
		private boolean selected = false;
    	private String id;
        private String name;

        public StringKeyListItem(String id, String name) {
            this.id = id;
            this.name = name;
        }
        
        public boolean isSelected() {
			return selected;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}

		public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }
	
	/**
	 * Used by both the color list and the spec list, which hold BigDecimalKeyListItem entries;
	 * each press flips the flag of one item.
	 */
	class CheckListMouseListener extends MouseAdapter {
		@Override
		public void mousePressed(MouseEvent e) { 
			JList list = (JList)e.getSource();
			// locationToIndex returns the nearest cell, so a press below the last row flips the
			// last item.
			int index = list.locationToIndex(e.getPoint());
			// Clicks on an empty list hit no item
			if (index < 0) {
				return;
			}
			BigDecimalKeyListItem item = (BigDecimalKeyListItem)list.getModel().getElementAt(index);
			item.setSelected(!item.isSelected());
			// Only the pressed cell is redrawn, since no other item has changed.
			list.repaint(list.getCellBounds(index, index)); 
		} 
	}
	
	/**
	 * One check box paints every cell. Its state and text are reset from the item on each call,
	 * and the list's own isSelected and cellHasFocus arguments are ignored.
	 */
	private class CheckListItemRenderer extends JCheckBox implements ListCellRenderer {
		public CheckListItemRenderer() {
			super();
		}

		public Component getListCellRendererComponent(
	        JList list,
	        java.lang.Object value,
	        int index,
	        boolean isSelected,
	        boolean cellHasFocus) {
			BigDecimalKeyListItem item = (BigDecimalKeyListItem)value;
			this.setSelected(item.isSelected());
			this.setText(item.getName());
			this.setEnabled(true);
			return this;
		}
	}	
    
	/**
	 * Edition counterpart of CheckListMouseListener, working on StringKeyListItem entries.
	 */
	class CheckListEditionMouseListener extends MouseAdapter {
		@Override
		public void mousePressed(MouseEvent e) { 
			JList list = (JList)e.getSource();
			int index = list.locationToIndex(e.getPoint());
			// Clicks on an empty list hit no item
			if (index < 0) {
				return;
			}
			StringKeyListItem item = (StringKeyListItem)list.getModel().getElementAt(index);
			item.setSelected(!item.isSelected());
			list.repaint(list.getCellBounds(index, index)); 
		} 
	}
	
	/**
	 * Edition counterpart of CheckListItemRenderer, reusing one check box in the same way.
	 */
	private class CheckListItemEditionRenderer extends JCheckBox implements ListCellRenderer {
		public CheckListItemEditionRenderer() {
			super();
		}

		public Component getListCellRendererComponent(
	        JList list,
	        java.lang.Object value,
	        int index,
	        boolean isSelected,
	        boolean cellHasFocus) {
			StringKeyListItem item = (StringKeyListItem)value;
			this.setSelected(item.isSelected());
			this.setText(item.getName());
			this.setEnabled(true);
			return this;
		}
	}	
    
    /**
     * Rebuilds the color list from colorDataSet after each keystroke. It keeps the rows whose code
     * or name starts with the trimmed filter text, and an empty filter keeps every row.
     */
    private class ColorFilterKeyListener extends KeyAdapter {
        @Override
        public void keyReleased(KeyEvent e) {
        	// The list gets a new, empty model before any rows are read, so it shows only what
        	// this pass adds.
        	DefaultListModel model = new DefaultListModel();
        	colorList.setModel(model);
        	colorDataSet.first();
        	String colorCodeOrName = colorFilterField.getText().trim();
        	// Walks rowCount rows from first(), calling next() in both branches so each row is
        	// visited once. The match is a case-sensitive prefix test: with the text R, code R01
        	// or name Red qualifies, but name red does not.
        	for(int i = 0; i < colorDataSet.rowCount(); ++i) {
        		if(colorCodeOrName.length() <= 0 || colorDataSet.getString("COLOR_CODE").startsWith(colorCodeOrName) || colorDataSet.getString("COLOR_NAME").startsWith(colorCodeOrName)) {
        			model.addElement(new BigDecimalKeyListItem(
        		            colorDataSet.getBigDecimal("COLOR_ID"),
        		            colorDataSet.getString("COLOR_CODE").concat("-").concat(colorDataSet.getString("COLOR_NAME"))));
        		    colorDataSet.next();
        		} else {
        			colorDataSet.next();
        		}
        	}
        	colorList.repaint();
        }
    }
}
