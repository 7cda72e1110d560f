package com.jalratro.crosslink.purchase.fair.client;

import com.borland.dbswing.JdbLabel;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class PurchaseFairOrderListFrame extends SingleDataSetFrame {

	private class DocDeleteAction extends AbstractAction {

		public void actionPerformed(ActionEvent e) {
			// true selects the document group; the null second argument is passed through
			// unchanged.
			updateGroupSelection(true, null);
		}
	}

	private class ProdDeleteAction extends AbstractAction {

		public void actionPerformed(ActionEvent e) {
			// false selects the product group, mirroring DocDeleteAction.
			updateGroupSelection(false, null);
		}
	}

	private class ProportionCheckAction extends AbstractAction {

		ProportionCheckAction() {
			super(resourceBundle.getString("PROPORTION_CHECK"), null);
			// The icon is loaded only at run time, so a visual designer can build the action
			// without the image resource.
			if (!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource(
                                    "com/jalratro/workbench/resources/buttons/check.png")));
			}
			putValue(Action.SHORT_DESCRIPTION, resourceBundle.getString("PROPORTION_CHECK"));
		}

		/**
		 * Choosing this action currently does nothing.
		 */
		public void actionPerformed(ActionEvent e) {
		}
	}

	private JCheckBox docFilterCheckBox;
	private JLabel docFilterLabel;
	private JComboBox docFilterComboBox;
	private JLabel docSortLabel;
	private JComboBox docSortComboBox;
	private JLabel docHintLabel;
	private JPanel docFilterPanel;
	private JCheckBox prodFilterCheckBox;
	private JCheckBox prodDetailCheckBox;
	private JLabel prodFilterLabel;
	private JComboBox prodFilterComboBox;
	private JLabel prodSortLabel;
	private JComboBox prodSortComboBox;
	private JPanel prodFilterPanel;
	private JCheckBox optionCheckBox;
	private JCheckBox extraOptionCheckBox;
	private JLabel optionLabel;
	private JComboBox optionComboBox;
	private JButton applyButton;
	private JButton resetButton;
	private JPanel optionPanel;
	private JdbLabel totalQtyValueLabel;
	private JLabel totalQtyLabel;
	private JdbLabel totalAmountValueLabel;
	private JLabel totalAmountLabel;
	private JButton refreshButton;
	private JPanel summaryPanel;
	private JPanel headerPanel;
	private JPanel footerPanel;
	private JButton previousButton;
	private JLabel statusLabel;
	private JButton nextButton;
	private JLabel pageLabel;
	private JPanel navigationPanel;
	private JPanel toolPanel;
	private StorageDataSet fairDataSet;
	private StorageDataSet vendorDataSet;
	private StorageDataSet warehouseDataSet;
	private StorageDataSet categoryDataSet;
	private StorageDataSet brandDataSet;
	private StorageDataSet seasonDataSet;
	private StorageDataSet colorDataSet;
	private StorageDataSet sizeDataSet;
	private TdDataSet masterTdDataSet;
	private TdDataSet alternateDataSet;
	private RecordSet configRecordSet;
	private RecordSet paramRecordSet;
	private RecordSet specRecordSet = null;
	private Record currentRecord = null;
	private boolean readOnly;
	private boolean ownerMode;
	private boolean sizeMode;
	private boolean refreshing = false;
	private boolean filtering = false;
	private boolean summarizing = false;
	private String fairId;
	private String vendorId;
	private String ownerId;
	private String filterText = "";
	private String warehouseId;
	private String conditionText = "";
	private String userId;
	private String lastProductId = null;
	private String sortText = "";
	private String selectedDocNo = null;
	private String selectedProdCode = null;
	private BigDecimal unitPrice;
	private BigDecimal totalQty = null;
	private BigDecimal totalAmount = null;
	private BigDecimal minQty = null;
	private BigDecimal maxQty = null;
	private PriceValue retailPrice = null;
	private PriceValue purchasePrice = null;
	private HashMap<String, String[]> specNameMap = new HashMap<>();
	private ArrayList<Column> quantityColumns = new ArrayList<>();
	private HashMap<String, Object> queryParams = null;
	private String fairName;
	private boolean pendingRefresh = false;
	private HashMap<String, Object> propertyMap = new HashMap<>();
	private int selectedIndex = 0;
	private String[] docTypeIds;
	private String[] docTypeNames;
	private String[] statusIds;
	private String[] statusNames;
	private boolean autoRefresh = true;
	private boolean checkingProportion = false;
	private boolean dirtyFlag = false;
	/**
	 * The bundle is named from this class's package plus ".Res", so it must sit beside the class
	 * and contain PROPORTION_CHECK.
	 */
	private static ResourceBundle resourceBundle = ResourceBundle.getBundle(new StringBuilder(String.valueOf(PurchaseFairOrderListFrame.class
			.getPackage().getName())).append(".Res").toString());
	private DrillInAction drillInAction = new DrillInAction();
	DocDeleteAction docDeleteAction = new DocDeleteAction();
	ProdDeleteAction prodDeleteAction = new ProdDeleteAction();
	private FinishAction finishAction = new FinishAction();
	/**
	 * Created at field initialization, after the static resourceBundle, which its constructor
	 * reads.
	 */
	private ProportionCheckAction proportionCheckAction = new ProportionCheckAction();

	public PurchaseFairOrderListFrame() {
		super();

		this.setBounds(0, 0, 800, 400);

		try {
			jbInit();
			// Listeners are attached only after jbInit, which must have created alternateDataSet
			// first.
			alternateDataSet.addEditListener(new EditAdapter() {
				public void modifying(DataSet dataSet) {
					// Edits made while loading must not mark the frame modified, or every fill of
					// the data set would look like an unsaved change.
					if (loading) {
						return;
					}

					setModified(true);
				}
			});
			// Keep the unit quantity and eigen string in step with the edited row.
			alternateDataSet.addEditListener(new EditAdapter() {
				public void updating(DataSet dataSet, ReadWriteRow row,
						ReadRow previousRow) throws Exception {
					// Derived columns are left untouched during loading so loaded rows keep their
					// stored UNIT_QTY and EGN_STR.
					if (loading) {
						return;
					}

					// Runs before each row update, so UNIT_QTY always matches the QTY$SUM value
					// being stored, e.g. a QTY$SUM of 12 leaves UNIT_QTY at 12.
					row.setBigDecimal("UNIT_QTY",
							row.getBigDecimal("QTY$SUM"));
					// With no SAT_ID the eigen string is rebuilt from SPEC_GRP_ID and QTY; with a
					// SAT_ID the existing EGN_STR is kept, only passed through
					// stripEigenStringOwner.
					row.setString("EGN_STR", row.isNull("SAT_ID") ? SpecHelper
							.calculateEigenString(row, "SPEC_GRP_ID", "QTY")
							: SpecHelper.stripEigenStringOwner(row
									.getString("EGN_STR")));
				}
			});
		} catch (Exception e) {
			// A failure in jbInit or listener setup is only printed; the constructor still goes on
			// to pack, so the frame may be shown partly built.
			e.printStackTrace();
		}

		// pack resizes the frame to its preferred size, replacing the 800 by 400 bounds set above.
		this.pack();
	}

}
