package com.jalratro.crosslink.logistics.moving.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.BoxInputListener;
import com.jalratro.crosslink.assistant.client.BoxInputPanel;
import com.jalratro.crosslink.assistant.client.LocationInputPanel;
import com.jalratro.crosslink.assistant.client.ProductBxiInputListener;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputListener;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.logistics.types.StockForm;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;

/**
 * Editing frame for a goods-moving application: a master record with three detail grids (single
 * products, assortment lines and boxes). Each grid is fed by its own input panel and tied to its
 * own location panel.
 */
public class GoodsMovingApplicationFrame extends MasterDetailFrame {

	/**
	 * Menu actions pass themselves to invokeAction, so they only work once the matching field is
	 * assigned in the constructor.
	 */
	private class ConfirmAction extends AbstractAction {

		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
		}

		public void actionPerformed(ActionEvent e) {
			invokeAction(confirmAction);
		}
	};

	private class RedoAction extends AbstractAction {

		RedoAction() {
			super(DataModel.getDefault().getCaption("REDO"), null);
		}

		public void actionPerformed(ActionEvent e) {
			invokeAction(redoAction);
		}
	};

	private class CheckAction extends AbstractAction {

		CheckAction() {
			super(DataModel.getDefault().getCaption("CHECK"), null);
		}

		public void actionPerformed(ActionEvent e) {
			invokeAction(checkAction);
		}
	};

	private class UncheckAction extends AbstractAction {

		UncheckAction() {
			super(DataModel.getDefault().getCaption("UNCHECK"), null);
		}

		public void actionPerformed(ActionEvent e) {
			invokeAction(uncheckAction);
		}
	};

	private class SuspendAction extends AbstractAction {

		SuspendAction() {
			super(DataModel.getDefault().getCaption("SUSPEND"), null);
		}

		public void actionPerformed(ActionEvent e) {
			invokeAction(suspendAction);
		}
	};

	private class ResumeAction extends AbstractAction {

		ResumeAction() {
			super(DataModel.getDefault().getCaption("RESUME"), null);
		}

		public void actionPerformed(ActionEvent e) {
			invokeAction(resumeAction);
		}
	};

	private class AbolishAction extends AbstractAction {

		AbolishAction() {
			super(DataModel.getDefault().getCaption("ABOLISH"), null);
		}

		/**
		 * Abolish is the only status action that asks first; any answer other than Yes leaves the
		 * record untouched.
		 */
		public void actionPerformed(ActionEvent e) {
			if (JOptionPane.showConfirmDialog(GoodsMovingApplicationFrame.this,
					MessageFormat.format(DataModel.getDefault().getSentence(
							"MSG_ABOLISH_OBJECT_PROMPT"),
							DataModel.getDefault().getCaption("GMA")),
					GoodsMovingApplicationFrame.this.getTitle(),
					JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
				return;
			}
			invokeAction(abolishAction);
		}
	};

	private class BxiNewAction extends AbstractAction {

		/**
		 * Adds an empty line to the assortment grid; the icon is loaded only at run time, so a GUI
		 * designer can build the action without the image resource.
		 */
		BxiNewAction() {
			super(DataModel.getDefault().getCaption("NEW_LINE"), null);

			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/addDetail.png")));
			}

			putValue(SHORT_DESCRIPTION,
					DataModel.getDefault().getCaption("NEW_LINE"));
		}

		public void actionPerformed(ActionEvent e) {
			try {
				// insertRow(false) appends a row rather than inserting it before the current one.
				bxiTdDataSet.insertRow(false);
			} catch (DataSetException ex) {
				// A failed insert goes to the registered data set exception listeners with this
				// grid as the source; it is rethrown only when no listener is registered.
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(bxiTdDataSet, bxiTable, ex));
				} else {
					throw ex;
				}
			}
		}
	};

	private JPanel masterPanel;

	private JPanel masterHeaderPanel;

	private JPanel masterFieldsPanel;

	private JdbLabel gmaNumValueLabel;

	private JLabel gmaNumLabel;

	private JLabel warehouseLabel;

	private JdbTextField warehouseField;

	private JLabel ownerLabel;

	private JdbTextField ownerField;

	private JLabel gmaTypeLabel;

	private JdbComboBox gmaTypeComboBox;

	private JdbTextField gmaNumField;

	private JLabel sourceLabel;

	private JdbButton sourceLookupButton;

	private JdbTextField sourceField;

	private JPanel movePanel;

	private JLabel movePanelLabel;

	private JLabel moveDirectionLabel;

	private JdbComboBox moveDirectionComboBox;

	private JLabel fromStockFormLabel;

	private JdbComboBox fromStockFormComboBox;

	private JLabel toStockFormLabel;

	private JdbComboBox toStockFormComboBox;

	private JdbLabel warehouseNameLabel;

	private JdbLabel ownerNameLabel;

	private JLabel productInputLabel;

	private ProductInputPanel productInputPanel;

	private ProductBxiInputPanel productBxiInputPanel;

	private JdbLabel totalQtyValueLabel;

	private JLabel totalQtyLabel;

	private JPanel detailPanel;

	private JPanel detailHeaderPanel;

	private JCheckBox productOptionCheckBox;

	private JPanel detailFooterPanel;

	private JPanel summaryPanel;

	private JdbLabel bxiTotalValueLabel;

	private JLabel bxiTotalLabel;

	private JLabel bxiInputLabel;

	private JdbLabel boxTotalValueLabel;

	private JLabel boxTotalLabel;

	private JLabel boxInputLabel;

	private JLabel bxiLocationLabel;

	private JPanel bxiPanel;

	private JPanel bxiHeaderPanel;

	private JPanel bxiLocationContainerPanel;

	private JPanel bxiTablePanel;

	private JdbTable bxiTable;

	private TableScrollPane bxiTableScrollPane;

	private JButton bxiNewButton;

	private JButton bxiBatchButton;

	private JButton bxiDeleteButton;

	private JButton bxiClearButton;

	private JToolBar bxiToolBar;

	private JPanel boxPanel;

	private JCheckBox boxOptionCheckBox;

	private JdbTable boxTable;

	private TableScrollPane boxTableScrollPane;

	private JLabel boxLocationLabel;

	private JLabel boxHintLabel;

	private JPanel boxHeaderPanel;

	private JPanel boxLocationContainerPanel;

	private JPanel boxTablePanel;

	private JButton boxNewButton;

	private JButton boxDeleteButton;

	private JButton boxClearButton;

	private JToolBar boxToolBar;

	private JPanel boxFooterPanel;

	private JdbTextField boxCountField;

	private JLabel boxCountLabel;

	private JPanel miscPanel;

	private JPanel miscFieldsPanel;

	private JPanel remarksPanel;

	private JLabel createdByLabel;

	private JdbTextField createdByField;

	private JLabel createdTimeLabel;

	private JdbTextField createdTimeField;

	private JLabel progressLabel;

	private JdbLabel progressValueLabel;

	private JLabel referenceLabel;

	private JdbTextField referenceField;

	private JdbTextArea remarksTextArea;

	private JScrollPane remarksScrollPane;

	private JPanel remarksContainerPanel;

	private JMenuItem confirmMenuItem;

	private JMenuItem redoMenuItem;

	private JMenuItem checkMenuItem;

	private JMenuItem uncheckMenuItem;

	private JMenuItem suspendMenuItem;

	private JMenuItem resumeMenuItem;

	private JMenuItem abolishMenuItem;

	private JCheckBox detailLocFixedCheckBox;

	private LocationInputPanel detailLocPanel;

	private JCheckBox boxLocFixedCheckBox;

	private JPanel boxLocPanelContainer;

	private LocationInputPanel boxLocPanel;

	private BoxInputPanel boxInputPanel;

	private LocationInputPanel boxLocationPanel;

	private StorageDataSet boxDataSet;

	private StorageDataSet warehouseDataSet;

	private StorageDataSet gmaTypeDataSet;

	private StorageDataSet moveDirectionDataSet;

	private StorageDataSet fromStockFormDataSet;

	private StorageDataSet toStockFormDataSet;

	private StorageDataSet progressDataSet;

	private StorageDataSet ownerDataSet;

	private StorageDataSet boxStatusDataSet;

	private StorageDataSet locationDataSet;

	private StorageDataSet bxiLookupDataSet;

	private TdDataSet bxiTdDataSet;

	private TdDataSet boxTdDataSet;

	/**
	 * Defaults for the move direction and the stock forms, driven by the selected application
	 * type. Each Alt flag says whether the user may change the matching value.
	 */
	class GmaTypeControl {

		String gmaType;

		String moveDirection;

		boolean moveDirectionAlt;

		String fromStockForm;

		boolean fromStockFormAlt;

		String toStockForm;

		boolean toStockFormAlt;

		GmaTypeControl() {
			resetDefaults();
		}

		/**
		 * Used when the type is not found, so an unknown type still gives direction "I" and bulk
		 * to assorted, all changeable.
		 */
		void resetDefaults() {
			moveDirection = "I";
			moveDirectionAlt = true;

			fromStockForm = StockForm.BULK;
			fromStockFormAlt = true;

			toStockForm = StockForm.ASSORTED;
			toStockFormAlt = true;
		}

		/**
		 * Defaults are reset before the lookup, so a type with no row in dataSet never keeps
		 * values from the previous type. This moves dataSet's current row to the matched type.
		 */
		void loadGmaType(String gmaType, DataSet dataSet) {

			this.gmaType = gmaType;

			resetDefaults();

			DataRow templateRow = new DataRow(dataSet, new String[] {
					"GMA_TYPE", });

			templateRow.setString("GMA_TYPE", gmaType);

			// The option value 32 is passed the same way in every locate call in this class.
			if (dataSet.locate(templateRow, 32)) {
				moveDirection = dataSet.getString("MV_DIR");
				moveDirectionAlt = BoolStr.getBoolean(dataSet
						.getString("MV_DIR_ALT"));

				fromStockForm = dataSet.getString("FROM_STK_FORM");
				fromStockFormAlt = BoolStr.getBoolean(dataSet
						.getString("FROM_STK_FORM_ALT"));

				toStockForm = dataSet.getString("TO_STK_FORM");
				toStockFormAlt = BoolStr.getBoolean(dataSet
						.getString("TO_STK_FORM_ALT"));
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////
	// Model state variables
	////////////////////////////////////////////////////////////////////////////

	private Record productRecord = null;

	private Record prodRecord = null;

	private Record currentRecord = null;

	private Record locationRecord = null;

	private Record editionRecord = null;

	private Record colorRecord = null;

	private Record specRecord = null;

	private RecordSet boxDetailRecords = null;

	private Record boxRecord = null;

	private boolean inBoxValidation = false;

	private boolean ignoreBoxCheckFlag = false;

	private GmaTypeControl gmaTypeControl = new GmaTypeControl();

	private boolean bindOwnerOnLoad;

	private boolean bxiInputFrozen;

	private boolean bindOwnerOnSat = false;

	private boolean bindOwnerOnFree = false;

	private boolean freeProductBxiEnabled = true;

	private boolean bulkBxiEnabled = true;

	private String gmaNum = "";

	private String selectedGmaType;

	private int dateRangeDays = -1;

	////////////////////////////////////////////////////////////////////////////
	// Class members
	////////////////////////////////////////////////////////////////////////////

	private ConfirmAction confirmAction;

	private RedoAction redoAction;

	private CheckAction checkAction;

	private UncheckAction uncheckAction;

	private SuspendAction suspendAction;

	private ResumeAction resumeAction;

	private AbolishAction abolishAction;

	private BxiNewAction bxiNewAction;

	private BxiBatchAction bxiBatchAction;

	private BxiDeleteAction bxiDeleteAction;

	private BxiClearAction bxiClearAction;

	private BoxClearAction boxClearAction;

	private BoxDeleteAction boxDeleteAction;

	private BoxNewAction boxNewAction;

	/**
	 * Constructor
	 */
	public GoodsMovingApplicationFrame() {

		confirmAction = new ConfirmAction();
		redoAction = new RedoAction();
		checkAction = new CheckAction();
		uncheckAction = new UncheckAction();
		suspendAction = new SuspendAction();
		resumeAction = new ResumeAction();
		abolishAction = new AbolishAction();
		bxiNewAction = new BxiNewAction();
		bxiBatchAction = new BxiBatchAction();
		bxiDeleteAction = new BxiDeleteAction();
		bxiClearAction = new BxiClearAction();
		boxClearAction = new BoxClearAction();
		boxDeleteAction = new BoxDeleteAction();
		boxNewAction = new BoxNewAction();

		// The size is only a starting point, because pack() below resizes the frame to its
		// components' preferred sizes.
		setBounds(0, 0, 720, 660);
		try {
			// A failure here is only printed. The setNextComponent calls below still need the
			// panels it creates and would then fail.
			initComponents();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		pack();
		// Each location panel hands focus to the input panel for its own grid, so entry can go
		// location, then product, without the mouse.
		detailLocPanel.setNextComponent(productInputPanel);
		boxLocationPanel.setNextComponent(productBxiInputPanel);
		boxLocPanel.setNextComponent(boxInputPanel);
		// The quantity shown for a product counts only detail rows at the location currently
		// chosen. With no location chosen, no row matches.
		productInputPanel.quantityLoader = new ProductInputPanel.DefaultQuantityLoader(detailDataSet, null,
                                                                                       null,
                                                                                       new ProductInputPanel.QuantityRowFilterable() {
                                                                                                 public boolean match(int
                        row) {
            if (detailLocPanel.getLocationData() == null) {
                return false;
            }
            BigDecimal locationId = detailLocPanel.getLocationData().getField(
                    "LOC_ID").getNumber();
            Variant locationIdV = new Variant();
            detailDataSet.getVariant("LOC_ID", row, locationIdV);
            // compareTo is used instead of equals, so 5 and 5.00 count as the same location.
            if (locationIdV.getBigDecimal().compareTo(locationId) == 0) {
                return true;
            } else {
                return false;
            }
        }
                                                                                    });
		productInputPanel.listener = new ProductInputListener() {
			public void input(RecordSet records) {
				// When the grid is read-only, scanned input is dropped without any message.
				if (!detailTable.isEditable()) {
					return;
				}
				Record singleRecord = null;
				// A location is required; without one the whole batch is refused with a message.
				if (detailLocPanel.getLocationData() == null) {
					JOptionPane
							.showMessageDialog(GoodsMovingApplicationFrame.this,
									MessageFormat.format(DataModel.getDefault()
											.getSentence(
													"MSG_FIELD_IS_REQUIRED"),
											DataModel.getDefault().getCaption(
													"WAREH_LOC.LOC_NUM")),
									GoodsMovingApplicationFrame.this.getTitle(),
									JOptionPane.OK_OPTION);
					return;
				} else {
					String locNum = detailLocPanel.getLocationData().getField(
							"LOC_NUM").getString();

					// Any open cell edit is committed and the row posted first, so locate and
					// insertRow below act on saved data and the pending edit is not lost.
					if (detailTable.isEditing()) {
						detailTable.getCellEditor().stopCellEditing();
					}
					detailTable.getDataSet().post();
					DataRow locNumProdCodeRow = new DataRow(detailDataSet,
							new String[] { "PROD_CODE", "LOC_NUM" });

					// A line is identified by product code plus location. If it already exists,
					// accumulative adds the quantity (3 plus 2 gives 5) and overwrite replaces it.
					// With neither flag set, the duplicate throws, and records earlier in the
					// batch stay applied.
					boolean accumulative = productInputPanel
							.isAccumulative();
					boolean overwrite = productInputPanel.isOverwrite();

					for (int i = 0; i < records.recordCount(); i++) {
						productRecord = records.getRecord(i);

						String prodCode = productRecord.getField("PROD_CODE")
								.getString();
						BigDecimal qty = productRecord.getField("QTY")
								.getNumber();

						boolean existed = false;
						locNumProdCodeRow.setString("PROD_CODE", prodCode);
						locNumProdCodeRow.setString("LOC_NUM", locNum);
						if (detailDataSet.locate(locNumProdCodeRow,
								32)) {
							// When both flags are set, accumulative wins.
							if (accumulative || overwrite) {
								existed = true;
								detailDataSet.editRow();
								detailDataSet
										.setBigDecimal(
												"QTY",
												accumulative ? detailDataSet
														.getBigDecimal("QTY")
														.add(qty) : qty);
								detailDataSet.post();
								// Clearing the field marks that this record updated an existing
								// line rather than creating a new one.
								productRecord = null;
								detailDataSet.goToRow(detailDataSet.getRow());
							} else {
								throw new DataSetException(
										MessageFormat.format(DataModel
												.getDefault()
												.getSentence(
														"MSG_OBJECT_HAS_EXISTED"),
												DataModel.getDefault()
														.getCaption(
																"PRODUCT.PROD_CODE"),
												prodCode));
							}
						}
						if (!existed) {
							detailDataSet.insertRow(false);
							// productRecord is set again just before the insert, so it holds the
							// record for the new row while the row events fire.
							productRecord = records.getRecord(i);
							detailDataSet.setString("PROD_CODE", prodCode);
							detailDataSet.setBigDecimal("QTY", qty);
							detailDataSet.setString("LOC_NUM", locNum);
							detailDataSet.post();
						}
					}
				}
			}
		};
		// Same location filter as for the product grid, applied to the assortment grid and to
		// boxLocationPanel.
		productBxiInputPanel.quantityLoader = new ProductBxiInputPanel.DefaultQuantityLoader(bxiTdDataSet, null, null, null,
				                                                                             null, null,
																							 new ProductBxiInputPanel.QuantityRowFilterable() {
											       	 public boolean match(int
			row) {
			if (boxLocationPanel.getLocationData() == null) {
        		return false;
        	}
        	BigDecimal locationId = boxLocationPanel.getLocationData().getField(
        				"LOC_ID").getNumber();
        	Variant locationIdV = new Variant();
        	bxiTdDataSet.getVariant("LOC_ID", row, locationIdV);
        	if (locationIdV.getBigDecimal().compareTo(locationId) == 0) {
        		return true;
        	} else {
        		return false;
        	}
			}
								  		});

	    productBxiInputPanel.listener = new ProductBxiInputListener() {
				public void input(RecordSet records) {
					if (!bxiTable.isEditable()) {
						return;
					}
					if (boxLocationPanel.getLocationData() == null) {
						JOptionPane
								.showMessageDialog(
										GoodsMovingApplicationFrame.this,
										MessageFormat
												.format(
														DataModel
																.getDefault()
																.getSentence(
																		"MSG_FIELD_IS_REQUIRED"),
														DataModel
																.getDefault()
																.getCaption(
																		"WAREH_LOC.LOC_NUM")),
										GoodsMovingApplicationFrame.this
												.getTitle(),
										JOptionPane.OK_OPTION);
						return;
					}
					String locNum = boxLocationPanel.getLocationData()
							.getField("LOC_NUM").getString();
					// The current assortment row is posted before the loop so that locate sees it.
					bxiTdDataSet.post();
					// An assortment line is identified by product class, color, edition, eigen
					// string and location. The box count follows the same add, replace or reject
					// rules as the product grid.
					DataRow locNumProdCodeRow = new DataRow(bxiTdDataSet,
							new String[] { "PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR", "LOC_NUM" });

					boolean accumulative = productBxiInputPanel.isAccumulative();
					boolean overwrite = productBxiInputPanel.isOverwrite();

					for (int i = 0; i < records.recordCount(); i++) {
						prodRecord = records.getRecord(i);

						String prodClsCode = prodRecord.getField("PROD_CLS_CODE").getString();
						BigDecimal colorId = prodRecord.getField("COLOR_ID").getNumber();
						String colorCode = prodRecord.getField("COLOR_CODE").getString();
						String edition = prodRecord.getField("EDITION").getString();
						String egnStr = prodRecord.getField("EGN_STR").getString();
						
						// A line takes its sizes from SAT_NUM if given, else from BLK_SPEC_NUM.
						// With neither, quantities are filled per size from the eigen string. Both
						// strings are read with length() and must be non-null.
						String satNum = prodRecord.getField("SAT_NUM").getString();
						String blkSpecNum = prodRecord.getField("BLK_SPEC_NUM").getString();
						
						BigDecimal box = prodRecord.getField("BOX").getNumber();

						boolean existed = false;
						locNumProdCodeRow.setString("PROD_CLS_CODE", prodClsCode);
						locNumProdCodeRow.setBigDecimal("COLOR_ID", colorId);
						locNumProdCodeRow.setString("EDITION", edition);
						locNumProdCodeRow.setString("EGN_STR", egnStr);
						locNumProdCodeRow.setString("LOC_NUM", locNum);
						
						if (bxiTdDataSet.locate(locNumProdCodeRow,
								32)) {
							if (accumulative || overwrite) {
								existed = true;
								bxiTdDataSet.editRow();
								bxiTdDataSet
										.setBigDecimal(
												"BOX",
												accumulative ? bxiTdDataSet
														.getBigDecimal("BOX")
														.add(box) : box);
								bxiTdDataSet.post();
								bxiTdDataSet.goToRow(bxiTdDataSet.getRow());
							} else {
								throw new DataSetException(
										MessageFormat.format(DataModel
												.getDefault()
												.getSentence(
														"MSG_OBJECT_HAS_EXISTED"),
														DataModel.getDefault()
														.getCaption(
																"BXI"), prodClsCode + colorCode + edition + egnStr));
							}
						}
						if (!existed) {
							bxiTdDataSet.insertRow(false);
							
							prodRecord = records.getRecord(i);
					       	bxiTdDataSet.setString("PROD_CLS_CODE", prodClsCode);

							prodRecord = records.getRecord(i);
					       	bxiTdDataSet.setString("PROD_CLS_CODE", prodClsCode);
					       	bxiTdDataSet.setBigDecimal("COLOR_ID", colorId);

							bxiTdDataSet.setString("EDITION", edition);
							bxiTdDataSet.setString("EGN_STR", egnStr);

							if (satNum.length() > 0) {
								bxiTdDataSet.setString("SAT_NUM", satNum);
							} else if (blkSpecNum.length() > 0) {
								bxiTdDataSet.setString("BLK_SPEC_NUM", blkSpecNum);
							} else {
							SpecHelper.fillInEigenString(
									egnStr,
									bxiTdDataSet,
									"QTY",
									true);
							}

							bxiTdDataSet.setString("LOC_NUM", locNum);
							bxiTdDataSet.setBigDecimal("BOX", box);

							bxiTdDataSet.post();
						}
					}
				}
			};
		// Boxes are always appended. Unlike the other grids there is no duplicate check and no
		// accumulation, and each scanned box code becomes its own row at the chosen location.
		boxInputPanel.listener = new BoxInputListener() {
			public void input(RecordSet records) {
				if (!boxTable.isEditable()) {
					return;
				}
				Record singleRecord = null;
				if (boxLocPanel.getLocationData() == null) {
					JOptionPane
							.showMessageDialog(GoodsMovingApplicationFrame.this,
									MessageFormat.format(DataModel.getDefault()
											.getSentence(
													"MSG_FIELD_IS_REQUIRED"),
											DataModel.getDefault().getCaption(
													"WAREH_LOC.LOC_NUM")),
									GoodsMovingApplicationFrame.this.getTitle(),
									JOptionPane.OK_OPTION);
					return;
				} else {
					String locNum = boxLocPanel.getLocationData().getField(
							"LOC_NUM").getString();
					// The previous row is posted before new rows are added. Each inserted row is
					// left unposted, so it is saved by the next insert or the next post of the
					// data set.
					boxDataSet.post();
					Object o = null;
					for (int i = 0; i < records.recordCount(); i++) {
						String boxCode = records.getRecord(i)
								.getField("BOX_CODE").getString();
						BigDecimal box = records.getRecord(i).getField("BOX").getNumber();
						
						boxDataSet.insertRow(false);
						boxDataSet.setString("BOX_CODE", boxCode);
						boxDataSet.setBigDecimal("BOX", box);
						boxDataSet.setString("LOC_NUM", locNum);
					}
				}
			}
		};
	}
}
