package com.jalratro.crosslink.internalbusiness.order.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StoreEvent;
import com.borland.dx.dataset.StoreListener;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.assistant.client.ProductBxiInputListener;
import com.jalratro.crosslink.assistant.client.ProductInputListener;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.clientutil.DocChecker;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.finance.costing.intf.StockCost;
import com.jalratro.crosslink.internalbusiness.order.intf.InternalContract;
import com.jalratro.crosslink.internalbusiness.order.intf.InternalOrder;
import com.jalratro.crosslink.pricing.purchase.intf.PurchasePrice;
import com.jalratro.crosslink.pricing.retail.intf.RetailPrice;
import com.jalratro.crosslink.pricing.sales.intf.SalesPrice;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductBxiHelper;
import com.jalratro.crosslink.product.document.client.ProductBxiSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.product.document.client.SpecInProductSelectDialog;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.intf.SysInformation;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import javax.swing.Action;

// Final part of the InternalOrderFrame class. It holds the receiving
// warehouse column edit listener and the toolbar actions that hand off to the order action runner.
// Members used here, declared in other parts:
//   private void runOrderAction(Action action)
public class InternalOrderFrame extends MasterDetailFrame {
	/**
	 * Messages specific to this frame come from the Res bundle in this class's own package; the
	 * prompt shown before a contract change deletes existing lines is read from it.
	 */
	private static ResourceBundle resourceBundle = ResourceBundle
			.getBundle(InternalOrderFrame.class.getPackage().getName() + ".Res");
	/**
	 * Edits IBO_KIND through its IBO_KIND_DESC picklist; showRowStatus disables it whenever the
	 * header's PLAN_CTRL flag is false and never re-enables it.
	 */
	private JdbComboBox iboKindCombo;
	private JLabel iboKindLabel;
	private JdbTextField codeField;
	private JdbTextField nameField;
	private JdbTextField descriptionField;
	/**
	 * Read-only view of the header's TTL_QTY total; prepared unbinds it from its column when the
	 * user may not view stock cost.
	 */
	private JdbTextField quantityField;

	/**
	 * Read-only view of the header's TTL_MKV total on the basic info tab.
	 */
	private JdbTextField totalMkvField;
	/**
	 * Read-only view of TTL_TAX; unbound by prepared when stock cost viewing is denied.
	 */
	private JdbTextField totalTaxField;
	/**
	 * Read-only view of TTL_VAL; unbound by prepared when stock cost viewing is denied.
	 */
	private JdbTextField amountField;
	/**
	 * Despite its name, this field shows the header's TTL_RCV_BOX total, read-only.
	 */
	private JdbTextField remarkField;

	/**
	 * Read-only view of the delivered box total TTL_DELIV_BOX.
	 */
	private JdbTextField totalDelivBoxField;

	private JLabel totalRcvBoxLabel;

	private JLabel totalDelivBoxLabel;
	private JLabel captionLabel;
	private JLabel nameLabel;
	private JLabel descriptionLabel;
	private JLabel quantityLabel;

	private JLabel totalMkvLabel;
	private JLabel ttlTaxLabel;
	private JLabel amountLabel;
	private JLabel remarkLabel;
	private JPanel basicFillPanel;

	/**
	 * Read-only view of TTL_RCV_MKV; unbound by prepared when stock cost viewing is denied.
	 */
	private JdbTextField totalRcvMkvField;

	private JLabel totalRcvMkvLabel;
	private JdbTextField deliveryDateField;
	private JLabel deliveryDateLabel;
	/**
	 * Despite its name, this field is bound to TTL_RCV_TAX, the received tax total, not a
	 * delivered one.
	 */
	private JdbTextField totalDelivTaxField;
	private JLabel ttlRcvTaxLabel;
	/**
	 * Shows TTL_RCV_VAL, the received value total, read-only.
	 */
	private JdbTextField customerField;
	private JLabel customerLabel;
	/**
	 * Shows TTL_RCV_QTY, the received quantity total, read-only.
	 */
	private JdbTextField salesmanField;
	private JLabel salesmanLabel;
	/**
	 * Shows TTL_DELIV_MKV, the delivered MKV total, read-only.
	 */
	private JdbTextField currencyField;
	private JLabel currencyLabel;
	/**
	 * Shows TTL_DELIV_TAX, the delivered tax total, read-only.
	 */
	private JdbTextField exchangeRateField;
	private JLabel exchangeRateLabel;
	/**
	 * Shows TTL_DELIV_VAL, the delivered value total, read-only.
	 */
	private JdbTextField noteField;
	private JLabel noteLabel;
	/**
	 * Shows TTL_DELIV_QTY, the delivered quantity total, read-only.
	 */
	private JdbTextField orderNoField;
	private JLabel orderNoLabel;
	private JLabel bxiQtyCaptionLabel;
	/**
	 * Shows BOX_QTY_SUM of the box lines once prepared binds the column; it starts as the text 0.
	 */
	private JdbLabel boxQtySumLabel;
	private JLabel bxiValCaptionLabel;
	/**
	 * Shows BOX_VAL_SUM of the box lines once prepared binds the column; it starts as the text 0.
	 */
	private JdbLabel boxValSumLabel;

	/**
	 * Read-only description of the contract's DR_DIFF_JGD flag on the control info tab.
	 */
	private JdbTextField drDiffJgdField;

	private JLabel drDiffJgdLabel;

	/**
	 * Find button bound to the DELIV_WAREH_NUM column, placed to the right of delivWarehNumField.
	 */
	private JdbButton delivWarehFindButton;
	private JdbTextField contactField;
	private JLabel contactLabel;
	private JdbButton searchButton;
	/**
	 * Entry for DELIV_WAREH_NUM. The warehouse change listener and validateMaster name this field
	 * as the component to report against when a value is rejected or missing.
	 */
	private JdbTextField delivWarehNumField;
	private JdbTextField delivWarehNameField;
	private JLabel delivWarehNameLabel;
	private JPanel delivWarehNumPanel;
	private JLabel delivWarehNumLabel;
	/**
	 * Menu item wired to abolishAction in initComponents.
	 */
	private JMenuItem abolishMenuItem;
	/**
	 * Menu item wired to resumeAction.
	 */
	private JMenuItem redoMenuItem2;
	/**
	 * Menu item wired to suspendAction.
	 */
	private JMenuItem checkMenuItem;
	/**
	 * Menu item wired to uncheckAction.
	 */
	private JMenuItem menuItem;

	/**
	 * Builds the components first, then installs the editing rules that depend on them: cell
	 * editability checks for both tables, header insert defaults, and the listeners that turn
	 * assisted-input record sets into product or box lines. initComponents must run before the
	 * rest, because every listener installed here refers to tables, data sets or panels it
	 * creates.
	 */
	public InternalOrderFrame() {
		super();

		setBounds(0, 0, 800, 600);

		// A failure while building the components is only printed. Construction then continues
		// with whatever was created, so later steps may meet fields that are still null.
		try {
			initComponents();
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		// Resizes the frame to its components' preferred sizes, which replaces the 800x600 size
		// set above.
		pack();

		// Editability is decided per cell each time the table asks. With fixedUnitPrice true,
		// UNIT_PRICE, DISC_RATE and FNL_PRICE are locked. TAX_RATE is locked only when
		// docTaxRateEditableByUnitPrice is also true. TAX is editable only when abolished, loaded
		// from DOC_TAX_DIRECTLY_EDITABLE, is true and that same lock does not apply. Every other
		// column passes. For example, fixedUnitPrice false with abolished false gives editable
		// prices and TAX_RATE but a locked TAX.
		detailTable.addEditableChecker(new JdbTable.EditableChecker() {
			public boolean isEditable(int row, String columnName) {
				// Read on every call, so new values loaded into ibcTypeControl take effect at the
				// next check without installing the checker again.
				final boolean fixedPrice = ibcTypeControl.fixedUnitPrice;

				if (columnName.equals("UNIT_PRICE") || columnName.equals("DISC_RATE") ||
						columnName.equals("FNL_PRICE"))
					return !fixedPrice;
				else if (columnName.equals("TAX_RATE")) {
					if (fixedPrice && docTaxRateEditableByUnitPrice)
						return false; else return true;
				}
				else if (columnName.equals("TAX")){
					if(fixedPrice && docTaxRateEditableByUnitPrice)
						return false;
					if(abolished)
						return true;
					else
						return false;
				}
				else
					return true;
			}
		});

		// The box table uses the same price and TAX_RATE rules, without the TAX rule; every other
		// column passes.
		bxiTable.addEditableChecker(new JdbTable.EditableChecker() {
			public boolean isEditable(int row, String columnName) {
				final boolean fixedPrice = ibcTypeControl.fixedUnitPrice;

				if (columnName.equals("UNIT_PRICE") || columnName.equals("DISC_RATE") ||
						columnName.equals("FNL_PRICE"))
					return !fixedPrice;
				else if (columnName.equals("TAX_RATE")) {
					if (fixedPrice && docTaxRateEditableByUnitPrice)
						return false; else return true;
				}
				else
					return true;
			}
		});

		// Turns on hyperlink behaviour for the contract-number caption through UIHelper; the
		// number field itself opens the contract on a double click.
		UIHelper.enableHyperlink(hyperlinkLabel, true);

		// Gives every newly inserted header its owner unit and kind defaults.
		masterDataSet.addEditListener(new MasterDataSetEditListener());

		// The product input panel reads the quantities already entered from detailDataSet through
		// the default loader.
		productInputPanel.quantityLoader = new ProductInputPanel.DefaultQuantityLoader(detailDataSet, null, null);

		// Merges a batch of products from the input panel into detailDataSet, matching each record
		// on PROD_CODE. A product already present is rejected unless the panel accumulates or
		// overwrites: accumulate turns QTY 5 plus input 3 into 8, overwrite sets it to 3. A
		// product not present gets a new line, which is priced first and then given its quantity.
		productInputPanel.listener = new ProductInputListener() {
			public void input(RecordSet recordSet) {
				// Input is dropped without a message while the detail table refuses edits.
				if (!detailTable.isEditable())
					return;

				// Posts any pending edit first, so locate sees that row's values and the edit is
				// not lost when the cursor moves.
				detailDataSet.post();

				// Search row keyed on PROD_CODE alone; its value is replaced for each incoming
				// record.
				DataRow locateRow = new DataRow(detailDataSet, "PROD_CODE");
				boolean isAccumulative = productInputPanel.isAccumulative();
				boolean isOverwrite = productInputPanel.isOverwrite();

				for (int i = 0; i < recordSet.recordCount(); ++i) {
					// Shared with DetailDataSetProdCodeColumnChangeListener, which reuses this
					// record instead of asking the server again when PROD_CODE is set to the same
					// code.
					productRecord = recordSet.getRecord(i);

					String prodCode = productRecord.getField("PROD_CODE").getString();
					BigDecimal qty = productRecord.getField("QTY").getNumber();
					boolean notLocated = true;
					BigDecimal[] priceValue = null;

					// insert the detail
					locateRow.setString("PROD_CODE", prodCode);
					if (detailDataSet.locate(locateRow, 32)) { // Locate.FIRST
						// With neither accumulate nor overwrite selected, one duplicate aborts the
						// rest of the batch; lines already merged for earlier records stay posted.
						if (!isAccumulative && !isOverwrite)
							throw new DataSetException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_OBJECT_HAS_EXISTED"), new Object[] {DataModel.getDefault().getCaption("PRODUCT.PROD_CODE"), prodCode}));

						notLocated = false;
						detailDataSet.editRow();
						// Accumulate takes precedence when both modes are reported as on.
						detailDataSet.setBigDecimal("QTY", isAccumulative ? detailDataSet.getBigDecimal("QTY").add(qty) : qty);
						detailDataSet.post();

						// Cleared so that later edits to this row are not skipped by the color and
						// product-class listeners, which return early while productRecord is set.
						productRecord = null;

						detailDataSet.goToRow(detailDataSet.getRow()); // Refresh the display.
					}

					if (notLocated) {
						// In spread view, a new product whose class matches the spread row under
						// the cursor copies that row's five price values, so products of one class
						// share a price without another lookup. BigDecimal.equals also compares
						// scale, so class ids 10 and 10.0 would not match. The values are captured
						// before insertRow changes the current row.
						if (detailTable.getDataSet() == detailTdDataSet && detailTdDataSet.getBigDecimal("PROD_CLS_ID").equals(productRecord.getField("PROD_CLS_ID").getNumber())) {
							priceValue = new BigDecimal[] {detailTdDataSet.getBigDecimal("UNIT_PRICE"), detailTdDataSet.getBigDecimal("DISC_RATE"),
																						 detailTdDataSet.getBigDecimal("FNL_PRICE"), detailTdDataSet.getBigDecimal("TAX_RATE"), detailTdDataSet.getBigDecimal("MK_UNIT_PRICE")};
						}

						detailDataSet.insertRow(false);

						productRecord = recordSet.getRecord(i);

						// Setting PROD_CODE fires DetailDataSetProdCodeColumnChangeListener. It
						// fills product, class, color, spec and edition columns from
						// productRecord, and prices the line itself only when the table shows
						// detailDataSet directly.
						detailDataSet.setString("PROD_CODE", prodCode);
						if (priceValue != null) {
							detailDataSet.setBigDecimal("UNIT_PRICE", priceValue[0]);
							detailDataSet.setBigDecimal("DISC_RATE",  priceValue[1]);
							detailDataSet.setBigDecimal("FNL_PRICE", priceValue[2]);
							detailDataSet.setBigDecimal("TAX_RATE", priceValue[3]);
							detailDataSet.setBigDecimal("MK_UNIT_PRICE", priceValue[4]);
						}
						else {
							// Spread view case: the PROD_CODE listener skipped pricing, so the
							// contract price is applied here.
							if (detailTable.getDataSet() == detailTdDataSet) {
								try {
									applyProductPrice(prodCode, false, detailTdDataSet);
								}
								catch (Exception e) {
									// The input callback cannot throw checked exceptions, so any
									// pricing failure is rethrown as a DataSetException carrying
									// the same message.
									throw new DataSetException(e.getMessage());
								}
							}
						}

						// QTY is set last, so its change listener computes VAL, TAX and MKV from
						// prices that are already in place; FNL_PRICE 20 with QTY 4 gives VAL 80.
						detailDataSet.setBigDecimal("QTY", qty);

						detailDataSet.post();
					}
				}
			}
		};

		// Box quantities for the box input panel are read from bxiDataSet.
		productBxiInputPanel.quantityLoader = new ProductBxiInputPanel.DefaultQuantityLoader(bxiDataSet, null, null, null, null, null);

		// Runs the same merge as the product listener, for box lines keyed on PROD_CLS_CODE,
		// COLOR_ID, EDITION and EGN_STR. BOX is accumulated or overwritten the way QTY is above. A
		// new line takes its per-spec quantities from SAT_NUM if given, else BLK_SPEC_NUM, else
		// the eigen string itself.
		productBxiInputPanel.listener = new ProductBxiInputListener() {

			public void input(RecordSet recordSet) {
				if (!bxiTable.isEditable())
					return;

				// Posts any pending box edit so locate sees committed values.
				bxiDataSet.post();

				// insert the bxi
				DataRow locateRow = new DataRow(bxiDataSet, new String[] {"PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR"});
				boolean isAccumulative = productBxiInputPanel.isAccumulative();
				boolean isOverwrite = productBxiInputPanel.isOverwrite();

				for (int i = 0; i < recordSet.recordCount(); ++i) {
					bxiRecord = recordSet.getRecord(i);

					// Every field is copied to a local before any column is set, because setting
					// PROD_CLS_CODE runs the class listener, which consumes bxiRecord and resets
					// it to null.
					String prodClsCode = bxiRecord.getField("PROD_CLS_CODE").getString();
					BigDecimal colorId = bxiRecord.getField("COLOR_ID").getNumber();
					String colorCode = bxiRecord.getField("COLOR_CODE").getString();
					String edition = bxiRecord.getField("EDITION").getString();
					String egnStr = bxiRecord.getField("EGN_STR").getString();
					String satNum = bxiRecord.getField("SAT_NUM").getString();
					String blkSpecNum = bxiRecord.getField("BLK_SPEC_NUM").getString();
					BigDecimal box = bxiRecord.getField("BOX").getNumber();
					boolean notLocated = true;

					locateRow.setString("PROD_CLS_CODE", prodClsCode);
					locateRow.setBigDecimal("COLOR_ID", colorId);
					locateRow.setString("EDITION", edition);
					locateRow.setString("EGN_STR", egnStr);

					if (bxiDataSet.locate(locateRow, 32)) { // Locate.FIRST
						// The message names the duplicate by class code, color code, edition and
						// eigen string joined together.
						if (!isAccumulative && !isOverwrite)
							throw new DataSetException(MessageFormat.format(DataModel.getDefault().getSentence("MSG_OBJECT_HAS_EXISTED"), new Object[] {DataModel.getDefault().getCaption("BXI"), prodClsCode + colorCode + edition + egnStr}));

						notLocated = false;
						bxiDataSet.editRow();
						// Accumulate adds the boxes, so 2 existing plus 1 entered gives 3;
						// overwrite replaces the count with 1.
						bxiDataSet.setBigDecimal("BOX", isAccumulative ? bxiDataSet.getBigDecimal("BOX").add(box) : box);
						bxiDataSet.post();

						bxiDataSet.goToRow(bxiDataSet.getRow()); // Refresh the display.
					}

					if (notLocated) {
						bxiDataSet.insertRow(false);

						// bxiRecord is set again so the class listener fired by the following
						// setString takes the class data from it instead of querying by code.
						bxiRecord = recordSet.getRecord(i);

						bxiDataSet.setString("PROD_CLS_CODE", prodClsCode);
						bxiRecord = recordSet.getRecord(i);

						bxiDataSet.setString("PROD_CLS_CODE", prodClsCode);
						bxiDataSet.setBigDecimal("COLOR_ID", colorId);
						bxiDataSet.setString("EDITION", edition);
						bxiDataSet.setString("EGN_STR", egnStr);
						// A satellite number makes BxiTdDataSetColumnChangeListener fill the
						// per-spec quantities from that satellite. A bulk spec number fills a
						// single spec with one unit. With neither, the quantities are written
						// straight from the eigen string.
						if (satNum.length() > 0)
							bxiDataSet.setString("SAT_NUM", satNum);
						else if (blkSpecNum.length() > 0)
							bxiDataSet.setString("BLK_SPEC_NUM", blkSpecNum);
						else
							SpecHelper.fillInEigenString(egnStr, bxiDataSet, "QTY", true);

						bxiDataSet.setBigDecimal("BOX", box);

						bxiDataSet.post();
					}
				}
			}
		};
	}

	/**
	 * Defaults for a new header: the owning unit's id, code and name come from the client
	 * environment, and IBO_KIND starts as T.
	 */
	private class MasterDataSetEditListener extends EditAdapter {
		public void inserted(DataSet dataSet) {
			dataSet.setBigDecimal("UNIT_ID", (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
			dataSet.setString("UNIT_CODE", (String)Consumer.getDefaultConsumer().getEnv("OWNER_CODE"));
			dataSet.setString("UNIT_NAME", (String)Consumer.getDefaultConsumer().getEnv("OWNER_NAME"));
			dataSet.setString("IBO_KIND", "T");
		}
	}

	/**
	 * Validates a newly entered contract number and copies the contract's warehouses and control
	 * flags into the header. An empty number clears those flags; any other number is checked
	 * against the contract's state before anything is copied.
	 */
	private class MasterDataSetIbcNumColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newval) {
			// Clearing the contract nulls the control flags it supplied; the warehouse columns
			// keep their values.
			if (newval.getString().length() == 0) {
				dataSet.setAssignedNull("DR_DIFF_JGD");
				dataSet.setAssignedNull("MULTI_IMPL");
				dataSet.setAssignedNull("IMPL_BY_INS");
				dataSet.setAssignedNull("IS_SPOT");
				dataSet.setAssignedNull("DELIV_MTHD");
				dataSet.setAssignedNull("BXI_ENABLED");
				dataSet.setAssignedNull("SPL_ENABLED");
				dataSet.setAssignedNull("DELIV_MTHD");
				dataSet.setAssignedNull("PLAN_CTRL");
			} else {
				// When lines already exist, changing the contract asks first. Any answer other
				// than 0 rejects the new value. A confirmed change deletes every product and box
				// line, since lines are checked and priced against the contract's own lines.
				if (detailDataSet.getRowCount() > 0) {
					if (JOptionPane.showConfirmDialog(
							InternalOrderFrame.this,
							resourceBundle.getString("MSG_IBC_NUM_CHANGE_PROMPT"),
							getTitle(), 0, 3) != 0) {
						newval.setNull(1);
						return;
					}
					detailDataSet.deleteAllRows();

					bxiDataSet.deleteAllRows();

					showRowStatus();
				}
				// ibcRecord is already set when the contract picker chose this number, and then
				// nothing is fetched here. A typed number is fetched, which also caches its lines
				// in ibcRecordSet and bxiRecords under ibcKey for loadContractData.
				if ((ibcRecord == null)
						|| (!ibcRecord.getField("IBC_NUM").getString().equals(
								newval.getString()))) {
					final InternalContract contract = (InternalContract) new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(InternalContract.class);

					// Result holder for contract.get: slot 0 is read as the contract header, slot
					// 1 as its product lines and slot 2 as its box lines.
					VariantHolder recordSet = new VariantHolder();

					recordSet.value = new TransientRecordSet[4];
					((TransientRecordSet[]) recordSet.value)[0] = new TransientRecordSet();
					((TransientRecordSet[]) recordSet.value)[1] = new TransientRecordSet();
					((TransientRecordSet[]) recordSet.value)[2] = new TransientRecordSet();

					VariantHolder summary = new VariantHolder();

					try {
						BigDecimal ownerId = dataSet.getBigDecimal("UNIT_ID");

						ibcKey = newval.getString();

						// A false return carries the server's message in summary; it is rethrown
						// as a DataAwareException pointing at ibcNumField.
						if (!contract.get(new Object[] { ownerId, ibcKey },
								recordSet, summary))
							throw new Exception((String) summary.value);

						ibcRecord = ((RecordSet[]) recordSet.value)[0]
								.getRecord(0);
						ibcRecordSet = ((RecordSet[]) recordSet.value)[1];
						bxiRecords = ((RecordSet[]) recordSet.value)[2];
					} catch (Exception ex) {
						throw new DataAwareException(1004,
								ex.getMessage(), column, ibcNumField);
					}
				}

				// The contract is accepted only when IMPL_BY_INS is not F, PROGRESS is CK,
				// CANCELLED and SUSPENDED are both F, BASE_IBC_NUM is empty, and EXPD_DATE is null
				// or not later than currentDate. These are the same conditions the contract picker
				// filters on.
				try {
					if ((ibcRecord.getField("IMPL_BY_INS").toString()
							.equals("F"))
							|| (!ibcRecord.getField("PROGRESS").getString()
									.equals("CK"))
							|| (!ibcRecord.getField("CANCELLED").getString()
									.equals("F"))
							|| (!ibcRecord.getField("SUSPENDED").getString()
									.equals("F"))
							|| (!ibcRecord.getField("BASE_IBC_NUM").isNull())
							|| ((!ibcRecord.getField("EXPD_DATE").isNull()) && (ibcRecord
									.getField("EXPD_DATE").getDate()
									.compareTo(currentDate) > 0))) {
						// Dropped before throwing, so the rejected contract is not reused by the
						// next validation.
						ibcRecord = null;
						throw new Exception(MessageFormat.format(DataModel
								.getDefault().getSentence(
										"MSG_OBJECT_IS_NOT_VALID"), DataModel
								.getDefault().getCaption("IBC"), ibcKey));
					}
				} catch (Exception ex) {
					throw new DataAwareException(1004,
							ex.getMessage(), column, ibcNumField);
				}

				// Both the delivering and the receiving warehouse are copied from the contract.
				dataSet.setBigDecimal("DELIV_WAREH_ID", ibcRecord.getField(
						"DELIV_WAREH_ID").getNumber());
				dataSet.setString("DELIV_WAREH_NUM", ibcRecord.getField(
						"DELIV_WAREH_NUM").getString());
				dataSet.setString("DELIV_WAREH_NAME", ibcRecord.getField(
						"DELIV_WAREH_NAME").getString());

				dataSet.setBigDecimal("RCV_WAREH_ID", ibcRecord.getField(
						"RCV_WAREH_ID").getNumber());
				dataSet.setString("RCV_WAREH_NUM", ibcRecord.getField(
						"RCV_WAREH_NUM").getString());
				dataSet.setString("RCV_WAREH_NAME", ibcRecord.getField(
						"RCV_WAREH_NAME").getString());

				// These flags steer later behaviour. SPL_ENABLED lets prices and box lines fall
				// outside the contract, BXI_ENABLED moves entry to the box tab, and PLAN_CTRL
				// keeps iboKindCombo usable.
				dataSet.setString("DR_DIFF_JGD", ibcRecord.getField(
						"DR_DIFF_JGD").getString());
				dataSet.setString("MULTI_IMPL", ibcRecord.getField(
						"MULTI_IMPL").getString());
				dataSet.setString("IMPL_BY_INS", ibcRecord.getField(
						"IMPL_BY_INS").getString());

				dataSet.setString("IS_SPOT", ibcRecord.getField("IS_SPOT")
						.getString());
				dataSet.setString("SPL_ENABLED", ibcRecord.getField(
						"SPL_ENABLED").getString());
				dataSet.setString("DELIV_MTHD", ibcRecord
						.getField("DELIV_MTHD").getString());
				dataSet.setString("PLAN_CTRL", ibcRecord
						.getField("PLAN_CTRL").getString());
				dataSet.setString("BXI_ENABLED", ibcRecord.getField(
						"BXI_ENABLED").getString());

				// Cleared after use, so a later validation of the same number fetches fresh
				// contract data.
				ibcRecord = null;
			}
		}
	}

	/**
	 * Opens the contract picker limited to contracts this header can accept. The chosen record is
	 * handed to the change listener through ibcRecord; cancelling returns null and leaves the
	 * column unchanged.
	 */
	private class MasterDataSetIbcNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet arg0, Column arg1) {
			// The shared filter tree is rebuilt from scratch on every call.
			filterTree.clear();

			filterTree.setRoot(new ConditionJointNode("AND"));

			// The root AND requires IMPL_BY_INS = T, PROGRESS = CK, SUSPENDED = F, CANCELLED = F
			// and BASE_IBC_NUM under the ISN operator, plus one OR group on the expiry date.
			ConditionLeafNode leafNode = new ConditionLeafNode("IMPL_BY_INS",
					22, "=");

			leafNode.setString("T");
			filterTree.addChildLast(filterTree.getRoot(), leafNode);

			leafNode = new ConditionLeafNode("PROGRESS", 22, "=");
			leafNode.setString("CK");
			filterTree.addChildLast(filterTree.getRoot(), leafNode);

			leafNode = new ConditionLeafNode("SUSPENDED", 22, "=");
			leafNode.setString("F");
			filterTree.addChildLast(filterTree.getRoot(), leafNode);

			leafNode = new ConditionLeafNode("CANCELLED", 22, "=");
			leafNode.setString("F");
			filterTree.addChildLast(filterTree.getRoot(), leafNode);

			leafNode = new ConditionLeafNode("BASE_IBC_NUM", 22,
					"ISN");
			filterTree.addChildLast(filterTree.getRoot(), leafNode);

			// OR group: EXPD_DATE under ISN, or EXPD_DATE not later than currentDate, which
			// matches the check in the change listener.
			ConditionJointNode jointNode = new ConditionJointNode("OR");

			filterTree.addChildLast(filterTree.getRoot(), jointNode);

			leafNode = new ConditionLeafNode("EXPD_DATE", 11,
					"ISN");
			filterTree.addChildLast(jointNode, leafNode);

			leafNode = new ConditionLeafNode("EXPD_DATE", 11, "<=");
			leafNode.setDate(currentDate);
			filterTree.addChildLast(jointNode, leafNode);

			// A fresh InternalContractFrame is used only as a chooser; only the first record
			// selected is used.
			RecordSet records = new InternalContractFrame().select(
					InternalOrderFrame.this, filterTree, false);

			if (records != null) {
				ibcRecord = records.getRecord(0);

				Variant temp = new Variant(16);

				temp.setString(ibcRecord.getField("IBC_NUM").getString());

				return temp;
			}

			return null;
		}
	}

	/**
	 * Resolves a typed receiving warehouse number against the owner's units of the receivable
	 * types held in ownerType, then fills RCV_WAREH_ID and RCV_WAREH_NAME. An empty number clears
	 * both.
	 */
	private class MasterDataSetRcvWarehNumColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newval) {
			if (newval.getString().length() == 0) {
				dataSet.setAssignedNull("RCV_WAREH_ID");
				dataSet.setAssignedNull("RCV_WAREH_NAME");
			} else {
				// headRecord holds the choice made in the receiving warehouse picker. A typed
				// number that differs from it is looked up with SysUnitHelper.get instead.
				if ((headRecord == null)
						|| (!headRecord.getField("UNIT_NUM").getString().equals(
								newval.getString()))) {
					VariantHolder recordSet = new VariantHolder();

					recordSet.value = new TransientRecordSet();

					VariantHolder summary = new VariantHolder();

					try {
						if (!SysUnitHelper.get(dataSet.getBigDecimal("UNIT_ID"),
								newval.toString(), ownerType, true,
								InternalOrderFrame.this, recordSet, summary))
							throw new Exception((String) summary.value);

						headRecord = ((RecordSet) recordSet.value).getRecord(0);
						// The entered text is replaced with the UNIT_NUM the lookup returned, so
						// the column stores the unit's own number.
						newval.setString(headRecord.getField("UNIT_NUM")
								.getString());
					} catch (Exception ex) {
						// Any lookup failure is reported against rcvWarehNumField.
						throw new DataAwareException(1004,
								ex.getMessage(), column, rcvWarehNumField);
					}
				}

				dataSet.setBigDecimal("RCV_WAREH_ID", headRecord.getField(
						"UNIT_ID").getNumber());
				dataSet.setString("RCV_WAREH_NAME", headRecord
						.getField("UNIT_NAME").getString());
				// Cleared after use, so the next entry is resolved again.
				headRecord = null;
			}
		}
	}

	/**
	 * Opens the frame through show(null, true); the data set name passed in does not change what
	 * is shown.
	 */
	public void register(String dataSetName) {
		show(null, true);
	}

	/**
	 * Adds bxiDataSet as a second detail data set after the ones the base frame links, with its
	 * own new, batch, delete and clear actions and its own row count label.
	 */
	@Override
	protected void linkDetailDataSets() {
		super.linkDetailDataSets();

		detailDataSets.add(bxiDataSet);
		detailNewActions.put(bxiDataSet, bxiNewAction);
		detailBatchActions.put(bxiDataSet, bxiBatchAction);
		detailDeleteActions.put(bxiDataSet, bxiDeleteAction);
		detailClearActions.put(bxiDataSet, bxiClearAction);
		detailRowCountLabels.put(bxiDataSet, lineCountValue);
	}

	/**
	 * Runs before prepared. It returns the lookup record sets as a 12-slot array, which prepared
	 * reads by position, so the two index lists must stay aligned. It also sets the entity class
	 * and key columns and reads system parameters into fields. Most per-document parameters are
	 * PatternedCodeTable lookups under the code IBO.
	 */
	protected Object prepareData() throws Exception {
		entityClass = InternalOrder.class;
		keyColumns = new String[] {"UNIT_ID", "IBO_NUM"};
		detailKeyColumns.put(detailDataSet, new String[] {"PROD_CODE"});
		detailKeyColumns.put(bxiDataSet, new String[] {"PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR"});

		// A missing or non-numeric DEFAULT_DAYS_IN_DOC_FILTER leaves dateRangeDays at -1, and
		// initializeFilter then sets no default date range.
		try { // Optional Date Range Filter
			dateRangeDays = new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER")).intValue();
		}
		catch (Exception e) {}

		Object[] dataList = new Object[12];

		// Slots 0 to 3 feed codeDataSet, progressDataSet, drDiffJgdDataSet and miscCodeDataSet.
		// Slots 4 and 5 feed colorDataSet and batchDataSet. Slots 6 to 8 hold the spread spec
		// values, captions and default value. Slots 9 to 11 feed editionDataSet, bxiDataSet2 and
		// satDataSet.
		dataList[0] = SysCodeHelper.getRecordSet("BOOLEAN");
		dataList[1] = SysCodeHelper.getRecordSet("IBO_PROG");
		dataList[2] = SysCodeHelper.getRecordSet("DR_ROLE");
		dataList[3] = SysCodeHelper.getRecordSet("DELIV_MTHD");
		dataList[4] = ColorHelper.getRecordSet();
		dataList[5] = SpecHelper.getRecordSet();
		dataList[6] = SpecHelper.getSpecValues();
		dataList[7] = SpecHelper.getSpecCaptions();
		dataList[8] = SpecHelper.getDefaultSpecNumber();
		dataList[9] = SysCodeHelper.getRecordSet("EDITION");
		dataList[10] = SysCodeHelper.getRecordSet("PSO_KIND");
		dataList[11] = SatHelper.getRecordSet();

		// Control parameters.

		editable = BoolStr.getBoolean(SysParameterHelper.getValue("INTERNAL_ORDER_SDMR_ENABLED"));

		// The date used for contract expiry checks comes from the server rather than the client
		// clock, and stays fixed once the frame has prepared.
		currentDate = ((SysInformation)(new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(SysInformation.class)).now();
		// Whether BOX on box lines and QTY on product lines may go below zero for IBO documents.
		allowNegativeBox = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("DOC_NEGATIVE_QUANTITY_ALLOWED")).get(new String[] {"IBO"}, null));

		// When true, applyPrice writes a zero price instead of failing when a price service finds
		// nothing.
		priceAbsentable = BoolStr.getBoolean(SysParameterHelper.getValue("INTERNAL_BUSINESS_PRICE_ABSENTABLE"));
		allowDefaultPrice = priceAbsentable;
		try {
			// A missing or invalid DEFAULT_TAX_RATE becomes zero; the rate is used only in those
			// zero-price fallbacks.
			defaultTaxRate = new BigDecimal(SysParameterHelper.getValue("DEFAULT_TAX_RATE"));
		}
		catch (Exception e) {
			defaultTaxRate = BigDecimal.ZERO;
		}

		// Deliverable warehouse types for IBO, with | turned into ;, so WH|ST becomes WH;ST; an
		// empty or absent value means WH. The result is kept in customerName and passed as the
		// unit-type filter for delivering warehouses.
		customerName = new PatternedCodeTable(SysParameterHelper.getValue("DELIVERABLE_WAREHOUSE_TYPES")).get(new String[] {"IBO"}, null);
		if (customerName != null && customerName.length() > 0)
			customerName = customerName.replaceAll("\\|", ";");
		else
			customerName = "WH";

		// The same conversion for receivable warehouse types, kept in ownerType and used by the
		// receiving warehouse lookups.
		ownerType = new PatternedCodeTable(SysParameterHelper.getValue("RECEIVABLE_WAREHOUSE_TYPES")).get(new String[] {"IBO"}, null);
		if (ownerType != null && ownerType.length() > 0)
			ownerType = ownerType.replaceAll("\\|", ";");
		else
			ownerType = "WH";

		// The product input stock limit is kept in lastMessage and passed unchanged to
		// productInputPanel in prepared.
		lastMessage = new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_INPUT_STOCK_LIMIT")).get(new String[] {"IBO"}, null);

		bxiStockLimit = new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_BXI_INPUT_STOCK_LIMIT")).get(new String[] {"IBO"}, null);

		// Whether each input panel locks on a wrong formula, as passed to setFreezeAtWrong in
		// prepared.
		productFreezeAtWrong = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA")).get(new String[] {"IBO"}, null));

		bxiFreezeAtWrong = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_BXI_INPUT_LOCKED_AT_WRONG_FORMULA")).get(new String[] {"IBO"}, null));

		// One parameter table holds both binding switches: key IBO,F sets bindBlkSpec and key
		// IBO,V sets bindFreeBxi. validateDetail uses them to bind eigen strings to the receiving
		// warehouse.
		PatternedCodeTable bxiUnitBinding = new PatternedCodeTable(SysParameterHelper.getValue("DOC_BXI_UNIT_BINDING"));
		bindBlkSpec = BoolStr.getBoolean(bxiUnitBinding.get(new String[] {"IBO", "F"}, null));
		bindFreeBxi = BoolStr.getBoolean(bxiUnitBinding.get(new String[] {"IBO", "V"}, null));

		// When false, prepared hides BXI_UNIT_CODE and BXI_UNIT_NAME in the box table.
		bxiColumnsVisible = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("DOC_BXI_UNIT_VISIBLE")).get(new String[] {"IBO"}, null));

		// When false, validateDetail requires a satellite on every box line.
		freeProductBxiEnabled = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("FREE_PRODUCT_BXI_ENABLED")).get(new String[] {"IBO"}, null));

		// Kept in abolished; it controls whether the detail table lets TAX be typed in.
		abolished = BoolStr.getBoolean(SysParameterHelper.getValue("DOC_TAX_DIRECTLY_EDITABLE"));

		// Together with a fixed unit price, this locks TAX_RATE and TAX in the table checkers.
		docTaxRateEditableByUnitPrice = BoolStr.getBoolean(SysParameterHelper.getValue("DOC_TAX_RATE_EDITABLE_CONTROLLED_BY_UNIT_PRICE"));

		// Whether the document number field is editable, handed to the base frame through
		// masterComponents.
		masterComponents.put(docNumberField, BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("DOC_NUMBER_EDITABLE")).get(new String[] {"IBO"}, null)));
		// Formula naming the extra product-class columns that prepared adds to both line data
		// sets.
		docClassCode = DocProductClassColumnsExtender.getFormula("IBO");
		// When true, prepared shows the bulk spec columns and enables bulk entry in the box input
		// panel.
		bulkBxiDefault = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("BULK_PRODUCT_BXI_ENABLED")).get(new String[] {"IBO"}, null));
		// Display mode for satellites. N or B shows SAT_NAME; N also hides per-spec detail unless
		// free box lines are enabled. A null mode becomes empty.
		bxiMode = new PatternedCodeTable(SysParameterHelper.getValue("PRODUCT_BXI_DISPLAY_MODE")).get(new String[] {"IBO"}, null);
		if (bxiMode == null)
			bxiMode = "";

		// prepared receives this array as its prepareInfo argument and casts it back.
		return dataList;
	}
	private JMenuItem checkMenuItem2;
	private JMenuItem redoMenuItem;
	private JMenuItem abolishMenuItem2;
	/**
	 * Multi-line editor for the header's REMARKS, on its own tab.
	 */
	private JdbTextArea memoArea;
	private JScrollPane memoScrollPane;
	private JPanel footerFillerPanel;
	/**
	 * Shows TTL_VAL_SUM, the sum of TTL_VAL across the loaded headers; hidden when stock cost
	 * viewing is denied.
	 */
	private JdbLabel footerValSumLabel;
	private JLabel footerValLabel;
	/**
	 * Shows TTL_QTY_SUM, the sum of TTL_QTY across the loaded headers.
	 */
	private JdbLabel footerQtySumLabel;
	private JLabel footerQtyLabel;
	private JdbTextField chkTimeField;
	private JLabel chkTimeLabel;
	private JdbTextField opTimeField;
	private JLabel opTimeLabel;
	private JPanel headerPanel;
	private JPanel basicInfoPanel;
	/**
	 * Row count label for box lines, registered in linkDetailDataSets; starts at 0.
	 */
	private JLabel lineCountValue;
	private JLabel lineCountLabel;
	/**
	 * Shows BOX_SUM, the total boxes across box lines, once prepared binds it.
	 */
	private JdbLabel boxSumLabel;
	private JLabel bxiBoxCaptionLabel;
	private JPanel bxiLineCountPanel;
	private JPanel buttonPanel;
	/**
	 * Table over bxiDataSet on the box tab; its editable checker applies the price rules.
	 */
	private JdbTable bxiTable;
	private JButton addButton;
	private JButton bxiDeleteButton;
	private JButton bxiNewButton;
	private JButton batchButton;
	private JPanel bottomPanel;
	private JToolBar bxiToolBar;
	private TableScrollPane bxiTableScrollPane;
	private JPanel bxiPanel;
	/**
	 * Assisted product entry panel below the detail table, shown by assistInputCheckBox.
	 */
	private ProductInputPanel productInputPanel;
	/**
	 * Assisted box entry panel on the box tab, shown by bxiAssisCheckBox.
	 */
	private ProductBxiInputPanel productBxiInputPanel;

	private JLabel infoLabel;
	/**
	 * Info panel that receives scope events for the current product or spread row, shown by
	 * assistInfoCheckBox.
	 */
	private PssInfoPanel pssInfoPanel;
	private JPanel detailFooterNorthPanel;
	private JPanel bxiNorthPanel;
	private JLabel chkrLabel;
	private JLabel countLabel;
	private JdbLabel chkrNameLabel;
	private JdbLabel chkrNumLabel;
	/**
	 * Despite its name, this label shows the operator's name, OPR_NAME.
	 */
	private JdbLabel amountValueLabel;
	private JdbLabel oprNumLabel;
	/**
	 * Red marker shown while the header's CANCELLED flag is true.
	 */
	private JLabel cancelledLabel;
	/**
	 * Red marker shown while the header's SUSPENDED flag is true.
	 */
	private JLabel suspendedLabel;
	/**
	 * Menu item for completeReceiveAction; its text comes from the action.
	 */
	private JMenuItem bxiMenuItem;
	/**
	 * Menu item for restartReceiveAction; its text comes from the action.
	 */
	private JMenuItem importMenuItem;
	/**
	 * Shows PROGRESS_DESC, the header's progress description, in the footer.
	 */
	private JdbLabel countValueLabel;
	private JPanel detailPanel;
	private JPanel footerStatusPanel;
	/**
	 * Switches the detail table between one row per product and the spread view of
	 * detailTdDataSet.
	 */
	private JCheckBox spreadCheckBox;
	/**
	 * Shows or hides productInputPanel.
	 */
	private JCheckBox assistInputCheckBox;
	/**
	 * Shows or hides pssInfoPanel and sends it the current scope when shown.
	 */
	private JCheckBox assistInfoCheckBox;
	/**
	 * Shows or hides productBxiInputPanel.
	 */
	private JCheckBox bxiAssisCheckBox;
	/**
	 * Read-only description of the header's BXI_ENABLED flag.
	 */
	private JdbTextField bxiEnabledField;
	private JLabel bxiEnabledLabel;
	/**
	 * Despite its name, this field shows RCV_WAREH_NAME, read-only.
	 */
	private JdbTextField productNameField;
	private JLabel productNameLabel;

	private JdbButton rcvWarehFindButton;
	private JdbButton searchButton2;
	/**
	 * Entry for RCV_WAREH_NUM; the receiving warehouse listeners report errors against it.
	 */
	private JdbTextField rcvWarehNumField;
	private JPanel rcvWarehNumPanel;
	private JdbButton ibcFindButton;
	/**
	 * Entry for IBC_NUM; a double click on it opens the contract through IbcNumMouseListener.
	 */
	private JdbTextField ibcNumField;

	private JLabel ibcNumCaptionLabel;
	private JPanel actionPanel;
	/**
	 * Caption for IBC_NUM, made to look like a hyperlink in the constructor.
	 */
	private JLabel hyperlinkLabel;
	private JdbTextField docDateField;
	private JLabel docDateLabel;
	/**
	 * Shows IBO_NUM. Its editability is handed to the base frame through masterComponents in
	 * prepareData.
	 */
	private JdbTextField docNumberField;

	private JLabel rcvWarehNumLabel;

	private JLabel iboNumLabel;
	private JLabel docNumberLabel;
	private JLabel colorLabel;
	private JPanel colorPanel;
	/**
	 * Despite its name, this label shows MKV_SUM of the product lines.
	 */
	private JdbLabel colorValueLabel;

	private JLabel ttlMkvLabel;

	/**
	 * Shows TAX_SUM of the product lines; hidden when stock cost viewing is denied.
	 */
	private JdbLabel taxSumLabel;

	private JLabel taxSumCaptionLabel;

	/**
	 * Shows VAL_SUM of the product lines; hidden when stock cost viewing is denied.
	 */
	private JdbLabel valSumLabel;

	private JLabel valSumCaptionLabel;

	/**
	 * Shows QTY_SUM of the product lines.
	 */
	private JdbLabel qtySumLabel;

	private JLabel qtySumCaptionLabel;
	private JLabel discRateLabel;
	private JdbLabel editionValueLabel;
	private JLabel brandLabel;
	private JdbLabel brandValueLabel;
	private JLabel modelLabel;
	private JdbLabel modelValueLabel;
	private JLabel sizeLabel;
	/**
	 * Menu item for importIbcAction.
	 */
	private JMenuItem importIbcMenuItem;
	private JPanel iboKindPanel;
	private JPanel controlInfoPanel;
	/**
	 * Storage behind bxiDataSet, holding one row per box line with the columns defined in
	 * initComponents.
	 */
	private StorageDataSet bxiDataSet3;
	/**
	 * Spread view over detailDataSet, attached only while spreadCheckBox is selected; SPEC_NUM is
	 * its expanded key.
	 */
	private TdDataSet detailTdDataSet;
	/**
	 * Spread view over bxiDataSet3 that the box table edits. This is the data set registered as
	 * the box detail and read throughout the frame.
	 */
	private TdDataSet bxiDataSet;

	private StorageDataSet storageDataSet;
	/**
	 * Spec lookup rows from slot 5, behind the SPEC_ID picklists of both line sets.
	 */
	private StorageDataSet batchDataSet;
	/**
	 * Color lookup rows from slot 4, behind the COLOR_ID picklists.
	 */
	private StorageDataSet colorDataSet;

	/**
	 * IBO_PROG codes from slot 1, behind the PROGRESS_DESC picklist.
	 */
	private StorageDataSet progressDataSet;
	private StorageDataSet colorDataSet2;
	/**
	 * BOOLEAN codes from slot 0, behind the description picklists of the header's flag columns.
	 */
	private StorageDataSet codeDataSet;
	/**
	 * PSO_KIND codes from slot 10, behind the IBO_KIND_DESC picklist.
	 */
	private StorageDataSet bxiDataSet2;
	/**
	 * Satellite rows from slot 11, behind the SAT_NAME picklist of box lines.
	 */
	private StorageDataSet satDataSet;
	/**
	 * DR_ROLE codes from slot 2, behind the DR_DIFF_JGD_DESC picklist.
	 */
	private StorageDataSet drDiffJgdDataSet;
	/**
	 * DELIV_MTHD codes from slot 3.
	 */
	private StorageDataSet miscCodeDataSet;

	/**
	 * Loaded from INTERNAL_ORDER_SDMR_ENABLED; only when true can the complete-receive and
	 * restart-receive actions be enabled.
	 */
	private boolean editable = false;
	/**
	 * EDITION codes from slot 9, behind the EDITION_DESC picklists.
	 */
	private StorageDataSet editionDataSet;
	// Name of the column being recalculated; guards against re-entrant updates
	private String orderKey = null;
	/**
	 * Contract number whose lines are cached in ibcRecordSet and bxiRecords. loadContractData
	 * skips the fetch while it matches the header, and afterNavigate clears it.
	 */
	private String ibcKey = null;
	/**
	 * Contract product lines used by applyProductPrice to find a line's price.
	 */
	private RecordSet ibcRecordSet = null;
	/**
	 * Contract box lines checked by checkBxiInDocument.
	 */
	private RecordSet bxiRecords = null;
	/**
	 * Server time read in prepareData, used for contract expiry in both the picker filter and the
	 * change listener.
	 */
	private Date currentDate;
	/**
	 * 发送方式，RECEIVER-由仓库二收货<br>
	 * DELIVER-由仓库一发货<br>
	 * DELIVER AND RECEIVER-由仓库一二共同完成<br>
	 * DELIVER OR RECEIVER-由仓库一或仓库二完成
	 */
	private String deliveryMode;
	/**
	 * Price source code from INTERNAL_BUSINESS_PRICE_SOURCE. PP, SP, UC and TP pick a service in
	 * applyPrice; any other value uses retail prices.
	 */
	private String keyword = "";

	/**
	 * Same value as priceAbsentable; it allows zero-price fallbacks in applyPrice.
	 */
	private boolean allowDefaultPrice = false;
	/**
	 * 是否支持负箱的返货，默认为不支持
	 */
	private boolean allowNegativeBox = false;
	private boolean bxiSpreadEnabled = false;
	/**
	 * Tax rate written into zero-price fallbacks.
	 */
	private BigDecimal defaultTaxRate;
	/**
	 * Semicolon-separated deliverable warehouse types, used by the delivering warehouse lookups,
	 * the picker and the filter variables.
	 */
	private String customerName;
	/**
	 * Semicolon-separated receivable warehouse types, used by the receiving warehouse lookups, the
	 * picker and the filter variables.
	 */
	private String ownerType;
	private boolean bxiSplitFlag;
	/**
	 * Passed to productBxiInputPanel.setFreezeAtWrong.
	 */
	private boolean bxiFreezeAtWrong;

	/**
	 * Binds satellite box-line eigen strings to the receiving warehouse in validateDetail.
	 */
	private boolean bindBlkSpec = false;
	/**
	 * Binds free box-line eigen strings, those with no satellite and no bulk spec, to the
	 * receiving warehouse.
	 */
	private boolean bindFreeBxi = false;

	private boolean bxiColumnsVisible = false;
	/**
	 * When false, every box line must carry a satellite.
	 */
	private boolean freeProductBxiEnabled = true;
	/**
	 * Turns on the bulk spec columns and bulk entry in pickers and panels.
	 */
	private boolean bulkBxiDefault = true;

	/**
	 * Satellite display mode, never null after prepareData.
	 */
	private String bxiMode = "";
	/**
	 * Loaded from DOC_TAX_DIRECTLY_EDITABLE and read by the detail table checker for the TAX
	 * column.
	 */
	private boolean abolished = false;
	private boolean docTaxRateEditableByUnitPrice = false;

	/**
	 * Product-class column formula for IBO, used when extending, filling and clearing extra class
	 * columns.
	 */
	private String docClassCode;
	/**
	 * Holds the product input stock limit passed to productInputPanel.
	 */
	private String lastMessage;
	/**
	 * Box input stock limit passed to productBxiInputPanel.
	 */
	private String bxiStockLimit;

	/**
	 * Passed to productInputPanel.setFreezeAtWrong.
	 */
	private boolean productFreezeAtWrong;

	/**
	 * Workflow actions. runOrderAction receives one of these instances and picks the server method
	 * by its class, so each must stay a distinct class.
	 */
	private ConfirmAction confirmAction = new ConfirmAction();
	private RedoAction redoAction = new RedoAction();
	private CheckAction checkAction = new CheckAction();
	private UncheckAction uncheckAction = new UncheckAction();
	private SuspendAction suspendAction = new SuspendAction();
	private ResumeAction resumeAction = new ResumeAction();
	private AbolishAction abolishAction = new AbolishAction();
	private ImportIbcAction importIbcAction = new ImportIbcAction();
	private CompleteReceiveAction completeReceiveAction = new CompleteReceiveAction();
	private RestartReceiveAction restartReceiveAction = new RestartReceiveAction();
	/**
	 * Box tab actions, registered with the base frame in linkDetailDataSets.
	 */
	private InternalOrderFrame.BxiNewAction bxiNewAction = new InternalOrderFrame.BxiNewAction();
	private InternalOrderFrame.BxiBatchAction bxiBatchAction = new InternalOrderFrame.BxiBatchAction();
	private InternalOrderFrame.BxiDeleteAction bxiDeleteAction = new InternalOrderFrame.BxiDeleteAction();
	private InternalOrderFrame.BxiClearAction bxiClearAction = new InternalOrderFrame.BxiClearAction();

	/**
	 * Defines the columns of the header, product-line and box data sets and opens them, then lays
	 * out every panel, tab, toolbar and menu. Listeners and picklists are attached to each column
	 * before setColumns and open. The numbering of the columnN variables does not follow their
	 * order in setColumns.
	 */
	private void initComponents() throws Exception {
		codeDataSet = new StorageDataSet();
		progressDataSet = new StorageDataSet();
		drDiffJgdDataSet = new StorageDataSet();
		miscCodeDataSet = new StorageDataSet();
		editionDataSet = new StorageDataSet();
		bxiDataSet2 = new StorageDataSet();
		satDataSet = new StorageDataSet();
		// setModel names a data model entry as TABLE.COLUMN for each column.
		com.borland.dx.dataset.Column column0 = new com.borland.dx.dataset.Column();
		column0.setVisible(0);
		column0.setModel("IBO.UNIT_ID");
		com.borland.dx.dataset.Column column1 = new com.borland.dx.dataset.Column();
		column1.setVisible(0);
		column1.setModel("SYS_UNIT.UNIT_CODE");
		com.borland.dx.dataset.Column column2 = new com.borland.dx.dataset.Column();
		column2.setVisible(0);
		column2.setModel("SYS_UNIT.UNIT_NAME");
		com.borland.dx.dataset.Column column3 = new com.borland.dx.dataset.Column();
		column3.setModel("IBO.IBO_NUM");
		com.borland.dx.dataset.Column column4 = new com.borland.dx.dataset.Column();
		column4.setModel("IBO.DOC_DATE");
		com.borland.dx.dataset.Column column5 = new com.borland.dx.dataset.Column();
		// IBC_NUM: typed values go through the contract validation listener, and the custom edit
		// opens the contract picker.
		column5.addColumnChangeListener(new MasterDataSetIbcNumColumnChangeListener());
		column5.addColumnCustomEditListener(new MasterDataSetIbcNumColumnCustomEditListener());
		column5.setModel("IBO.IBC_NUM");
		com.borland.dx.dataset.Column column6 = new com.borland.dx.dataset.Column();
		column6.setVisible(0);
		column6.setModel("IBO.DELIV_WAREH_ID");
		com.borland.dx.dataset.Column column7 = new com.borland.dx.dataset.Column();
		// DELIV_WAREH_NUM gets the delivering warehouse lookup and picker.
		column7.addColumnChangeListener(new MasterDataSetDelivWarehNumColumnChangeListener());
		column7.addColumnCustomEditListener(new
																				MasterDataSetDelivWarehNumColumnCustomEditListener());
		column7.setModel("DELIV_WAREH.DELIV_WAREH_NUM");
		com.borland.dx.dataset.Column column8 = new com.borland.dx.dataset.Column();
		column8.setModel("DELIV_WAREH.DELIV_WAREH_NAME");
		com.borland.dx.dataset.Column column9 = new com.borland.dx.dataset.Column();
		column9.setVisible(0);
		column9.setModel("IBO.RCV_WAREH_ID");
		com.borland.dx.dataset.Column column10 = new com.borland.dx.dataset.Column();
		column10.addColumnCustomEditListener(new
																				 MasterDataSetRcvWarehNumColumnCustomEditListener());
		// RCV_WAREH_NUM gets the receiving warehouse lookup and picker.
		column10.addColumnChangeListener(new MasterDataSetRcvWarehNumColumnChangeListener());
		column10.setModel("RCV_WAREH.RCV_WAREH_NUM");
		com.borland.dx.dataset.Column column11 = new com.borland.dx.dataset.Column();
		column11.setModel("RCV_WAREH.RCV_WAREH_NAME");
		com.borland.dx.dataset.Column column12 = new com.borland.dx.dataset.Column();
		// A change to BXI_ENABLED clears one kind of line and may switch the selected tab.
		column12.addColumnChangeListener(new
																		 MasterDataSetBxiEnabledColumnChangeListener());
		column12.setVisible(0);
		column12.setModel("IBC.BXI_ENABLED");
		com.borland.dx.dataset.Column column13 = new com.borland.dx.dataset.Column();
		// Description shown for BXI_ENABLED, looked up by CODE in codeDataSet.
		column13.setPickList(new PickListDescriptor(codeDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"BXI_ENABLED"}, "DESCRIPTION", true));
		column13.setModel("SYS_CODE_DESC.BXI_ENABLED_DESC");
		com.borland.dx.dataset.Column column14 = new com.borland.dx.dataset.Column();
		column14.setVisible(0);
		column14.setModel("IBC.DR_DIFF_JGD");
		com.borland.dx.dataset.Column column15 = new com.borland.dx.dataset.Column();
		column15.setPickList(new PickListDescriptor(drDiffJgdDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"DR_DIFF_JGD"}, "DESCRIPTION", true));
		column15.setModel("SYS_CODE_DESC.DR_DIFF_JGD_DESC");
		com.borland.dx.dataset.Column column16 = new com.borland.dx.dataset.Column();
		column16.setVisible(0);
		column16.setModel("IBC.MULTI_IMPL");
		com.borland.dx.dataset.Column column17 = new com.borland.dx.dataset.Column();
		column17.setVisible(0);
		column17.setModel("IBC.IS_SPOT");
		com.borland.dx.dataset.Column column18 = new com.borland.dx.dataset.Column();
		column18.setVisible(0);
		column18.setModel("IBC.SPL_ENABLED");
		com.borland.dx.dataset.Column column19 = new com.borland.dx.dataset.Column();
		column19.setVisible(0);
		column19.setModel("IBC.DELIV_MTHD");
		com.borland.dx.dataset.Column column20 = new com.borland.dx.dataset.Column();
		column20.setVisible(0);
		column20.setModel("IBC.PLAN_CTRL");
		com.borland.dx.dataset.Column column21 = new com.borland.dx.dataset.Column();
		column21.setVisible(0);
		column21.setModel("IBC.IMPL_BY_INS");
		com.borland.dx.dataset.Column column22 = new com.borland.dx.dataset.Column();
		column22.setPickList(new PickListDescriptor(codeDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"IMPL_BY_INS"}, "DESCRIPTION", true));
		column22.setModel("SYS_CODE_DESC.IMPL_BY_INS_DESC");
		com.borland.dx.dataset.Column column23 = new com.borland.dx.dataset.Column();
		column23.setVisible(0);
		column23.setModel("IBO.IBO_KIND");
		com.borland.dx.dataset.Column column24 = new com.borland.dx.dataset.Column();
		// IBO_KIND_DESC is looked up in the PSO_KIND codes held by bxiDataSet2.
		column24.setPickList(new PickListDescriptor(bxiDataSet2, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"IBO_KIND"}, "DESCRIPTION", true));
		column24.setModel("SYS_CODE_DESC.IBO_KIND_DESC");
		com.borland.dx.dataset.Column column25 = new com.borland.dx.dataset.Column();
		column25.setModel("IBO.TTL_QTY");
		com.borland.dx.dataset.Column column26 = new com.borland.dx.dataset.Column();
		column26.setModel("IBO.TTL_BOX");
		com.borland.dx.dataset.Column column27 = new com.borland.dx.dataset.Column();
		column27.setModel("IBO.TTL_VAL");
		com.borland.dx.dataset.Column column28 = new com.borland.dx.dataset.Column();
		column28.setModel("IBO.TTL_TAX");
		com.borland.dx.dataset.Column column29 = new com.borland.dx.dataset.Column();
		column29.setModel("IBO.TTL_MKV");
		com.borland.dx.dataset.Column column30 = new com.borland.dx.dataset.Column();
		column30.setModel("IBO.TTL_DELIV_QTY");
		com.borland.dx.dataset.Column column31 = new com.borland.dx.dataset.Column();
		column31.setModel("IBO.TTL_DELIV_BOX");
		com.borland.dx.dataset.Column column32 = new com.borland.dx.dataset.Column();
		column32.setModel("IBO.TTL_DELIV_VAL");
		com.borland.dx.dataset.Column column33 = new com.borland.dx.dataset.Column();
		column33.setModel("IBO.TTL_DELIV_TAX");
		com.borland.dx.dataset.Column column34 = new com.borland.dx.dataset.Column();
		column34.setModel("IBO.TTL_DELIV_MKV");
		com.borland.dx.dataset.Column column35 = new com.borland.dx.dataset.Column();
		column35.setModel("IBO.TTL_RCV_QTY");
		com.borland.dx.dataset.Column column36 = new com.borland.dx.dataset.Column();
		column36.setModel("IBO.TTL_RCV_BOX");
		com.borland.dx.dataset.Column column37 = new com.borland.dx.dataset.Column();
		column37.setModel("IBO.TTL_RCV_VAL");
		com.borland.dx.dataset.Column column38 = new com.borland.dx.dataset.Column();
		column38.setModel("IBO.TTL_RCV_TAX");
		com.borland.dx.dataset.Column column39 = new com.borland.dx.dataset.Column();
		column39.setModel("IBO.TTL_RCV_MKV");
		com.borland.dx.dataset.Column column40 = new com.borland.dx.dataset.Column();
		column40.setVisible(0);
		column40.setModel("IBO.OPR_ID");
		com.borland.dx.dataset.Column column41 = new com.borland.dx.dataset.Column();
		column41.setModel("OPR.OPR_NUM");
		com.borland.dx.dataset.Column column42 = new com.borland.dx.dataset.Column();
		column42.setModel("OPR.OPR_NAME");
		com.borland.dx.dataset.Column column43 = new com.borland.dx.dataset.Column();
		column43.setModel("IBO.OP_TIME");
		com.borland.dx.dataset.Column column44 = new com.borland.dx.dataset.Column();
		column44.setVisible(0);
		column44.setModel("IBO.CHKR_ID");
		com.borland.dx.dataset.Column column45 = new com.borland.dx.dataset.Column();
		column45.setModel("CHKR.CHKR_NUM");
		com.borland.dx.dataset.Column column46 = new com.borland.dx.dataset.Column();
		column46.setModel("CHKR.CHKR_NAME");
		com.borland.dx.dataset.Column column47 = new com.borland.dx.dataset.Column();
		column47.setModel("IBO.CHK_TIME");
		com.borland.dx.dataset.Column column48 = new com.borland.dx.dataset.Column();
		column48.setVisible(0);
		column48.setModel("IBO.EFFECTIVE");
		com.borland.dx.dataset.Column column49 = new com.borland.dx.dataset.Column();
		column49.setPickList(new PickListDescriptor(codeDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"EFFECTIVE"}, "DESCRIPTION", true));
		column49.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
		com.borland.dx.dataset.Column column50 = new com.borland.dx.dataset.Column();
		column50.setVisible(0);
		column50.setModel("IBO.PROGRESS");
		com.borland.dx.dataset.Column column51 = new com.borland.dx.dataset.Column();
		column51.setPickList(new PickListDescriptor(progressDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"PROGRESS"}, "DESCRIPTION", true));
		column51.setModel("SYS_CODE_DESC.PROGRESS_DESC");
		com.borland.dx.dataset.Column column52 = new com.borland.dx.dataset.Column();
		column52.setVisible(0);
		column52.setModel("IBO.SUSPENDED");
		com.borland.dx.dataset.Column column53 = new com.borland.dx.dataset.Column();
		column53.setPickList(new PickListDescriptor(codeDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"SUSPENDED"}, "DESCRIPTION", true));
		column53.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
		com.borland.dx.dataset.Column column54 = new com.borland.dx.dataset.Column();
		column54.setVisible(0);
		column54.setModel("IBO.CANCELLED");
		com.borland.dx.dataset.Column column55 = new com.borland.dx.dataset.Column();
		column55.setPickList(new PickListDescriptor(codeDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"CANCELLED"}, "DESCRIPTION", true));
		column55.setModel("SYS_CODE_DESC.CANCELLED_DESC");
		com.borland.dx.dataset.Column column56 = new com.borland.dx.dataset.Column();
		column56.setModel("IBO.REMARKS");
		com.borland.dx.dataset.Column column57 = new com.borland.dx.dataset.Column();
		column57.setModel("IBO.TTL_QTY");
		// Aggregated column summing TTL_QTY over all header rows for the footer; TTL_VAL_SUM below
		// does the same for TTL_VAL.
		column57.setColumnName("TTL_QTY_SUM");
		column57.setAgg(new AggDescriptor(null, "TTL_QTY", new SumAggOperator()));
		column57.setCalcType(2);
		com.borland.dx.dataset.Column column58 = new com.borland.dx.dataset.Column();
		column58.setModel("IBO.TTL_VAL");
		column58.setColumnName("TTL_VAL_SUM");
		column58.setAgg(new AggDescriptor(null, "TTL_VAL", new SumAggOperator()));
		column58.setCalcType(2);
		// The order of this array fixes the column order; column14 and column15 come after
		// column22.
		masterDataSet.setColumns(new com.borland.dx.dataset.Column[] {column0,
														 column1, column2, column3, column4, column5, column6,
														 column7, column8, column9, column10, column11, column12,
														 column13, column16, column17, column18, column19,
														 column20, column21, column22, column14, column15,
														 column23, column24, column25, column26, column27,
														 column28, column29, column30, column31, column32,
														 column33, column34, column35, column36, column37,
														 column38, column39, column40, column41, column42,
														 column43, column44, column45, column46, column47,
														 column48, column49, column50, column51, column52,
														 column53, column54, column55, column56, column57,
														 column58});
		masterDataSet.open();

		colorDataSet = new StorageDataSet();
		batchDataSet = new StorageDataSet();
		com.borland.dx.dataset.Column column59 = new com.borland.dx.dataset.Column();
		column59.setVisible(0);
		column59.setModel("IBO_DTL.PROD_ID");
		com.borland.dx.dataset.Column column60 = new com.borland.dx.dataset.Column();
		// PROD_CODE is where a product line starts. Its picker hands a record through
		// productRecord, and its change listener fills the dependent columns.
		column60.setCustomEditable(true);
		column60.addColumnCustomEditListener(new DetailDataSetProdCodeColumnCustomEditListener());
		column60.addColumnChangeListener(new DetailDataSetProdCodeColumnChangeListener());
		column60.setModel("PRODUCT.PROD_CODE");
		com.borland.dx.dataset.Column column61 = new com.borland.dx.dataset.Column();
		column61.setScale(0);
		column61.setVisible(0);
		column61.setModel("PROD_CLS.PROD_CLS_ID");
		com.borland.dx.dataset.Column column62 = new com.borland.dx.dataset.Column();
		column62.setCustomEditable(true);
		// PROD_CLS_CODE is hidden in the plain table but is the first key of the spread view; its
		// listener fills class data and prices by class.
		column62.addColumnChangeListener(new DetailDataSetProdClsCodeColumnChangeListener());
		column62.addColumnCustomEditListener(new DetailDataSetProdClsCodeColumnCustomEditListener());
		column62.setVisible(0);
		column62.setModel("PROD_CLS.PROD_CLS_CODE");
		com.borland.dx.dataset.Column column63 = new com.borland.dx.dataset.Column();
		column63.setEditable(false);
		column63.setModel("PROD_CLS.PROD_NAME");
		com.borland.dx.dataset.Column column64 = new com.borland.dx.dataset.Column();
		column64.setVisible(0);
		column64.setModel("PROD_CLS.SPEC_GRP_ID");
		com.borland.dx.dataset.Column column65 = new com.borland.dx.dataset.Column();
		column65.setVisible(0);
		column65.setModel("PROD_CLS.QTY_DIGIT");
		com.borland.dx.dataset.Column column66 = new com.borland.dx.dataset.Column();
		// COLOR_ID validation fills class data from a product-color record when the class is still
		// empty.
		column66.addColumnChangeListener(new DetailDataSetColorIdColumnChangeListener());
		column66.setVisible(0);
		column66.setModel("PRODUCT.COLOR_ID");
		com.borland.dx.dataset.Column column67 = new com.borland.dx.dataset.Column();
		column67.setCustomEditable(true);
		column67.setCharacterCase(CharacterCase.upperCase);
		// COLOR_CODE is upper-cased, and its picker depends on whether a class is already chosen.
		column67.addColumnCustomEditListener(new DetailDataSetColorCodeColumnCustomEditListener());
		column67.setCalcType(3);
		column67.setPickList(new PickListDescriptor(colorDataSet, new String[] {"COLOR_ID"}, new String[] {"COLOR_CODE"}, new String[] {"COLOR_ID"}, "COLOR_CODE", true));
		column67.setVisible(0);
		column67.setModel("COLOR.COLOR_CODE");
		com.borland.dx.dataset.Column column68 = new com.borland.dx.dataset.Column();
		column68.setEditable(false);
		column68.setPickList(new PickListDescriptor(colorDataSet, new String[] {"COLOR_ID"}, new String[] {"COLOR_NAME"}, new String[] {"COLOR_ID"}, "COLOR_NAME", true));
		column68.setModel("COLOR.COLOR_NAME");
		com.borland.dx.dataset.Column column69 = new com.borland.dx.dataset.Column();
		column69.setVisible(0);
		column69.setModel("PRODUCT.SPEC_ID");
		com.borland.dx.dataset.Column column70 = new com.borland.dx.dataset.Column();
		column70.setPickList(new PickListDescriptor(batchDataSet, new String[] {"SPEC_ID"}, new String[] {"SPEC_CODE"}, new String[] {"SPEC_ID"}, "SPEC_CODE", true));
		column70.setVisible(0);
		column70.setModel("SPEC.SPEC_CODE");
		com.borland.dx.dataset.Column column71 = new com.borland.dx.dataset.Column();
		column71.setPickList(new PickListDescriptor(batchDataSet, new String[] {"SPEC_ID"}, new String[] {"SPEC_NUM"}, new String[] {"SPEC_ID"}, "SPEC_NUM", true));
		column71.setVisible(0);
		column71.setModel("SPEC.SPEC_NUM");
		com.borland.dx.dataset.Column column72 = new com.borland.dx.dataset.Column();
		column72.setEditable(false);
		column72.setPickList(new PickListDescriptor(batchDataSet, new String[] {"SPEC_ID"}, new String[] {"SPEC_NAME"}, new String[] {"SPEC_ID"}, "SPEC_NAME", true));
		column72.setModel("SPEC.SPEC_NAME");
		com.borland.dx.dataset.Column column73 = new com.borland.dx.dataset.Column();
		column73.setModel("PRODUCT.EDITION");
		column73.setVisible(0);
		com.borland.dx.dataset.Column column74 = new com.borland.dx.dataset.Column();
		column74.setModel("SYS_CODE_DESC.EDITION_DESC");
		column74.setEditable(false);
		column74.setPickList(new PickListDescriptor(editionDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"EDITION"}, "DESCRIPTION", true));
		com.borland.dx.dataset.Column column75 = new com.borland.dx.dataset.Column();
		column75.setVisible(0);
		column75.setModel("IBO_DTL.LINE_NUM");
		com.borland.dx.dataset.Column column76 = new com.borland.dx.dataset.Column();
		column76.setModel("IBO_DTL.ROW_NUM");
		column76.setVisible(0);
		com.borland.dx.dataset.Column column77 = new com.borland.dx.dataset.Column();
		// The price columns carry listeners that keep UNIT_PRICE, DISC_RATE and FNL_PRICE
		// consistent and recompute the amounts.
		column77.addColumnChangeListener(new DetailDataSetUnitPriceColumnChangeListener());
		column77.setEditable(false);
		column77.setModel("IBO_DTL.UNIT_PRICE");
		com.borland.dx.dataset.Column column78 = new com.borland.dx.dataset.Column();
		column78.addColumnChangeListener(new DetailDataSetDiscRateColumnChangeListener());
		column78.setEditable(false);
		column78.setModel("IBO_DTL.DISC_RATE");
		com.borland.dx.dataset.Column column79 = new com.borland.dx.dataset.Column();
		column79.addColumnChangeListener(new DetailDataSetFnlPriceColumnChangeListener());
		column79.setEditable(false);
		column79.setModel("IBO_DTL.FNL_PRICE");
		com.borland.dx.dataset.Column column80 = new com.borland.dx.dataset.Column();
		column80.addColumnChangeListener(new DetailDataSetTaxRateColumnChangeListener());
		column80.setEditable(false);
		column80.setModel("IBO_DTL.TAX_RATE");
		com.borland.dx.dataset.Column column81 = new com.borland.dx.dataset.Column();
		column81.setEditable(false);
		column81.setModel("IBO_DTL.MK_UNIT_PRICE");
		com.borland.dx.dataset.Column column82 = new com.borland.dx.dataset.Column();
		// QTY is rounded to the class's QTY_DIGIT and checked for sign before it is stored, and it
		// recomputes the amounts after a change.
		column82.addColumnChangeListener(new DetailDataSetQtyColumnChangeListener());
		column82.setModel("IBO_DTL.QTY");
		com.borland.dx.dataset.Column column83 = new com.borland.dx.dataset.Column();
		column83.setEditable(false);
		column83.setModel("IBO_DTL.VAL");
		com.borland.dx.dataset.Column column84 = new com.borland.dx.dataset.Column();
		column84.setEditable(false);
		column84.setModel("IBO_DTL.TAX");
		com.borland.dx.dataset.Column column85 = new com.borland.dx.dataset.Column();
		column85.setEditable(false);
		column85.setModel("IBO_DTL.MKV");
		com.borland.dx.dataset.Column column86 = new com.borland.dx.dataset.Column();
		column86.setEditable(false);
		column86.setModel("IBO_DTL.DELIV_QTY");
		com.borland.dx.dataset.Column column87 = new com.borland.dx.dataset.Column();
		column87.setEditable(false);
		column87.setModel("IBO_DTL.DELIV_VAL");
		com.borland.dx.dataset.Column column88 = new com.borland.dx.dataset.Column();
		column88.setEditable(false);
		column88.setModel("IBO_DTL.DELIV_TAX");
		com.borland.dx.dataset.Column column89 = new com.borland.dx.dataset.Column();
		column89.setEditable(false);
		column89.setModel("IBO_DTL.DELIV_MKV");
		com.borland.dx.dataset.Column column90 = new com.borland.dx.dataset.Column();
		column90.setEditable(false);
		column90.setModel("IBO_DTL.RCV_QTY");
		com.borland.dx.dataset.Column column91 = new com.borland.dx.dataset.Column();
		column91.setEditable(false);
		column91.setModel("IBO_DTL.RCV_VAL");
		com.borland.dx.dataset.Column column92 = new com.borland.dx.dataset.Column();
		column92.setEditable(false);
		column92.setModel("IBO_DTL.RCV_TAX");
		com.borland.dx.dataset.Column column93 = new com.borland.dx.dataset.Column();
		column93.setEditable(false);
		column93.setModel("IBO_DTL.RCV_MKV");
		com.borland.dx.dataset.Column column94 = new com.borland.dx.dataset.Column();
		column94.setModel("IBO_DTL.REMARKS");
		com.borland.dx.dataset.Column column95 = new com.borland.dx.dataset.Column();
		column95.setVisible(0);
		column95.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
		column95.setCalcType(2);
		column95.setScale(0);
		column95.setPrecision(6);
		column95.setDataType(10);
		column95.setColumnName("MAX_LINE_NUM");
		com.borland.dx.dataset.Column column96 = new com.borland.dx.dataset.Column();
		column96.setVisible(0);
		// MAX_ROW_NUM plays the same role for ROW_NUM, which is assigned only when empty.
		column96.setAgg(new AggDescriptor(null, "ROW_NUM", new MaxAggOperator()));
		column96.setCalcType(2);
		column96.setScale(0);
		column96.setPrecision(6);
		column96.setDataType(10);
		column96.setColumnName("MAX_ROW_NUM");
		com.borland.dx.dataset.Column column97 = new com.borland.dx.dataset.Column();
		column97.setModel("IBO_DTL.QTY");
		// Sums behind the summary labels under the detail table.
		column97.setColumnName("QTY_SUM");
		column97.setAgg(new AggDescriptor(null, "QTY", new SumAggOperator()));
		column97.setCalcType(2);
		com.borland.dx.dataset.Column column98 = new com.borland.dx.dataset.Column();
		column98.setModel("IBO_DTL.VAL");
		column98.setColumnName("VAL_SUM");
		column98.setAgg(new AggDescriptor(null, "VAL", new SumAggOperator()));
		column98.setCalcType(2);
		com.borland.dx.dataset.Column column99 = new com.borland.dx.dataset.Column();
		column99.setModel("IBO_DTL.TAX");
		column99.setColumnName("TAX_SUM");
		column99.setAgg(new AggDescriptor(null, "TAX", new SumAggOperator()));
		column99.setCalcType(2);
		com.borland.dx.dataset.Column column100 = new com.borland.dx.dataset.Column();
		column100.setModel("IBO_DTL.MKV");
		column100.setColumnName("MKV_SUM");
		column100.setAgg(new AggDescriptor(null, "MKV", new SumAggOperator()));
		column100.setCalcType(2);
		detailDataSet.setColumns(new com.borland.dx.dataset.Column[] {column59,
														 column60, column61, column62, column64, column63,
														 column65, column66, column67, column68, column69,
														 column70, column71, column72, column73, column74,
														 column75, column76, column77, column78, column79,
														 column80, column81, column82, column83, column84,
														 column85, column86, column87, column88, column89,
														 column90, column91, column92, column93, column94,
														 column95, column96, column97, column98, column99,
														 column100});
		detailDataSet.open();
		// Moving through the plain detail table refreshes the info panel for the current product.
		detailDataSet.addNavigationListener(new DetailDataSetNavigationListener());

		// Box-line storage: the product columns of the detail set plus satellite, bulk spec, box
		// counts and calculated box totals.
		bxiDataSet3 = new StorageDataSet();
		com.borland.dx.dataset.Column column101 = new com.borland.dx.dataset.Column();
		column101.setVisible(0);
		column101.setModel("IBO_DTL.PROD_ID");
		com.borland.dx.dataset.Column column102 = new com.borland.dx.dataset.Column();
		// Most box-line column listeners delegate to the detail set's listener for the same
		// column, so product, class and color rules live in one place.
		column102.addColumnChangeListener(new BxiDataSetProdCodeColumnChangeListener());
		column102.setCustomEditable(true);
		column102.setModel("PRODUCT.PROD_CODE");
		com.borland.dx.dataset.Column column103 = new com.borland.dx.dataset.Column();
		column103.setVisible(0);
		column103.setModel("IBO_BXI.PROD_CLS_ID");
		com.borland.dx.dataset.Column column104 = new com.borland.dx.dataset.Column();
		column104.setCustomEditable(true);
		column104.addColumnChangeListener(new BxiDataSetProdClsCodeColumnChangeListener());
		column104.addColumnCustomEditListener(new BxiDataSetProdClsCodeColumnCustomEditListener());
		column104.setModel("PROD_CLS.PROD_CLS_CODE");
		com.borland.dx.dataset.Column column105 = new com.borland.dx.dataset.Column();
		column105.setEditable(false);
		column105.setModel("PROD_CLS.PROD_NAME");
		com.borland.dx.dataset.Column column106 = new com.borland.dx.dataset.Column();
		column106.setVisible(0);
		column106.setModel("PROD_CLS.SPEC_GRP_ID");
		com.borland.dx.dataset.Column column107 = new com.borland.dx.dataset.Column();
		column107.setVisible(0);
		column107.setModel("PROD_CLS.QTY_DIGIT");
		com.borland.dx.dataset.Column column108 = new com.borland.dx.dataset.Column();
		column108.addColumnChangeListener(new BxiDataSetColorIdColumnChangeListener());
		column108.setModel("IBO_BXI.COLOR_ID");
		column108.setVisible(0);
		com.borland.dx.dataset.Column column109 = new com.borland.dx.dataset.Column();
		column109.setCustomEditable(true);
		column109.addColumnCustomEditListener(new BxiDataSetColorCodeColumnCustomEditListener());
		column109.setPickList(new PickListDescriptor(colorDataSet, new String[] {"COLOR_ID"}, new String[] {"COLOR_CODE"}, new String[] {"COLOR_ID"}, "COLOR_CODE", true));
		column109.setModel("COLOR.COLOR_CODE");
		com.borland.dx.dataset.Column column110 = new com.borland.dx.dataset.Column();
		column110.setPickList(new PickListDescriptor(colorDataSet, new String[] {"COLOR_ID"}, new String[] {"COLOR_NAME"}, new String[] {"COLOR_ID"}, "COLOR_NAME", true));
		column110.setModel("COLOR.COLOR_NAME");
		column110.setEditable(false);
		com.borland.dx.dataset.Column column111 = new com.borland.dx.dataset.Column();
		column111.setModel("PRODUCT.EDITION");
		column111.setVisible(0);
		com.borland.dx.dataset.Column column112 = new com.borland.dx.dataset.Column();
		column112.setModel("SYS_CODE_DESC.EDITION_DESC");
		column112.setEditable(false);
		column112.setPickList(new PickListDescriptor(editionDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"EDITION"}, "DESCRIPTION", true));
		com.borland.dx.dataset.Column column113 = new com.borland.dx.dataset.Column();
		column113.setVisible(0);
		column113.setModel("IBO_BXI.EGN_STR");
		com.borland.dx.dataset.Column column114 = new com.borland.dx.dataset.Column();
		column114.setVisible(0);
		column114.setModel("IBO_BXI.LINE_NUM");
		com.borland.dx.dataset.Column column115 = new com.borland.dx.dataset.Column();
		column115.setVisible(0);
		column115.setModel("IBO_BXI.SAT_ID");
		com.borland.dx.dataset.Column column116 = new com.borland.dx.dataset.Column();
		column116.setModel("SAT.SAT_NUM");
		com.borland.dx.dataset.Column column117 = new com.borland.dx.dataset.Column();
		column117.setModel("SAT.SAT_NAME");
		column117.setPickList(new PickListDescriptor(satDataSet, new String[] {"SAT_ID"}, new String[] {"SAT_NAME"}, new String[] {"SAT_ID"}, "SAT_NAME", true));
		column117.setEditable(false);
		column117.setVisible(0);
		com.borland.dx.dataset.Column column118 = new com.borland.dx.dataset.Column();
		column118.setModel("SPEC.SPEC_ID");
		// Named BLK_SPEC_ID so it does not collide with the product's SPEC_ID column in the same
		// row.
		column118.setColumnName("BLK_SPEC_ID");
		column118.setVisible(0);
		com.borland.dx.dataset.Column column119 = new com.borland.dx.dataset.Column();
		column119.setModel("SPEC.SPEC_NUM");
		column119.setColumnName("BLK_SPEC_NUM");
		// BLK_SPEC_NUM opens the spec picker for the line's class;
		// BxiTdDataSetColumnChangeListener turns the choice into quantities.
		column119.setCustomEditable(true);
		column119.addColumnCustomEditListener(new
																					BxiDataSetBlkSpecNumColumnCustomEditListener());
		column119.setVisible(0);
		com.borland.dx.dataset.Column column120 = new com.borland.dx.dataset.Column();
		column120.setModel("SPEC.SPEC_NAME");
		column120.setColumnName("BLK_SPEC_NAME");
		column120.setEditable(false);
		column120.setPickList(new PickListDescriptor(batchDataSet, new String[] {"SPEC_ID"}, new String[] {"SPEC_NAME"}, new String[] {"BLK_SPEC_ID"}, "SPEC_NAME", true));
		column120.setVisible(0);
		com.borland.dx.dataset.Column column121 = new com.borland.dx.dataset.Column();
		column121.setEditable(false);
		column121.setModel("BXI_UNIT.BXI_UNIT_CODE");
		com.borland.dx.dataset.Column column122 = new com.borland.dx.dataset.Column();
		column122.setEditable(false);
		column122.setModel("BXI_UNIT.BXI_UNIT_NAME");
		com.borland.dx.dataset.Column column123 = new com.borland.dx.dataset.Column();
		column123.setVisible(0);
		column123.setModel("IBO_BXI.UNIT_QTY");
		com.borland.dx.dataset.Column column124 = new com.borland.dx.dataset.Column();
		column124.setModel("IBO_BXI.BOX");
		com.borland.dx.dataset.Column column125 = new com.borland.dx.dataset.Column();
		column125.setModel("IBO_DTL.QTY");
		// BOX_QTY and BOX_VAL are filled by the calc listener installed in prepared.
		column125.setColumnName("BOX_QTY");
		column125.setEditable(false);
		column125.setCalcType(1);
		com.borland.dx.dataset.Column column126 = new com.borland.dx.dataset.Column();
		column126.setModel("IBO_DTL.VAL");
		column126.setColumnName("BOX_VAL");
		column126.setEditable(false);
		column126.setCalcType(1);
		com.borland.dx.dataset.Column column127 = new com.borland.dx.dataset.Column();
		column127.setVisible(0);
		column127.setModel("PRODUCT.SPEC_ID");
		com.borland.dx.dataset.Column column128 = new com.borland.dx.dataset.Column();
		column128.setPickList(new PickListDescriptor(batchDataSet, new String[] {"SPEC_ID"}, new String[] {"SPEC_NUM"}, new String[] {"SPEC_ID"}, "SPEC_NUM", true));
		column128.setVisible(0);
		column128.setModel("SPEC.SPEC_NUM");
		com.borland.dx.dataset.Column column129 = new com.borland.dx.dataset.Column();
		column129.addColumnChangeListener(new BxiDataSetQtyColumnChangeListener());
		// Per-spec quantity column; its listener rounds entries to QTY_DIGIT and recomputes
		// amounts.
		column129.setModel("EGN_TBL_DTL.QTY");
		com.borland.dx.dataset.Column column130 = new com.borland.dx.dataset.Column();
		column130.setEditable(false);
		column130.setModel("IBO_DTL.VAL");
		com.borland.dx.dataset.Column column131 = new com.borland.dx.dataset.Column();
		// UNIT_PRICE and DISC_RATE on box lines share one listener that forwards to
		// recalcAmountFields.
		column131.addColumnChangeListener(new
																			BxiDataSetUnitPriceColumnChangeListener());
		column131.setEditable(false);
		column131.setModel("IBO_DTL.UNIT_PRICE");
		com.borland.dx.dataset.Column column132 = new com.borland.dx.dataset.Column();
		column132.addColumnChangeListener(new
																			BxiDataSetUnitPriceColumnChangeListener());
		column132.setEditable(false);
		column132.setModel("IBO_DTL.DISC_RATE");
		com.borland.dx.dataset.Column column133 = new com.borland.dx.dataset.Column();
		column133.setEditable(false);
		column133.setModel("IBO_DTL.FNL_PRICE");
		com.borland.dx.dataset.Column column134 = new com.borland.dx.dataset.Column();
		column134.setEditable(false);
		column134.setModel("IBO_DTL.TAX");
		com.borland.dx.dataset.Column column135 = new com.borland.dx.dataset.Column();
		column135.setEditable(false);
		column135.setModel("IBO_DTL.MKV");
		com.borland.dx.dataset.Column column136 = new com.borland.dx.dataset.Column();
		column136.addColumnChangeListener(new BxiDataSetTaxRateColumnChangeListener());
		column136.setEditable(false);
		column136.setModel("IBO_DTL.TAX_RATE");
		com.borland.dx.dataset.Column column137 = new com.borland.dx.dataset.Column();
		column137.setEditable(false);
		column137.setModel("IBO_DTL.MK_UNIT_PRICE");
		com.borland.dx.dataset.Column column138 = new com.borland.dx.dataset.Column();
		column138.setEditable(false);
		column138.setModel("IBO_BXI.DELIV_BOX");
		com.borland.dx.dataset.Column column139 = new com.borland.dx.dataset.Column();
		column139.setModel("IBO_DTL.DELIV_QTY");
		column139.setColumnName("DELIV_BOX_QTY");
		column139.setEditable(false);
		column139.setCalcType(1);
		com.borland.dx.dataset.Column column140 = new com.borland.dx.dataset.Column();
		column140.setModel("IBO_DTL.DELIV_VAL");
		column140.setColumnName("DELIV_BOX_VAL");
		column140.setEditable(false);
		column140.setCalcType(1);
		com.borland.dx.dataset.Column column141 = new com.borland.dx.dataset.Column();
		column141.setEditable(false);
		column141.setModel("IBO_BXI.RCV_BOX");
		com.borland.dx.dataset.Column column142 = new com.borland.dx.dataset.Column();
		column142.setModel("IBO_DTL.RCV_QTY");
		column142.setColumnName("RCV_BOX_QTY");
		column142.setEditable(false);
		column142.setCalcType(1);
		com.borland.dx.dataset.Column column143 = new com.borland.dx.dataset.Column();
		column143.setModel("IBO_DTL.RCV_VAL");
		column143.setColumnName("RCV_BOX_VAL");
		column143.setEditable(false);
		column143.setCalcType(1);
		com.borland.dx.dataset.Column column144 = new com.borland.dx.dataset.Column();
		column144.setModel("IBO_BXI.REMARKS");
		com.borland.dx.dataset.Column column145 = new com.borland.dx.dataset.Column();
		column145.setVisible(0);
		column145.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
		column145.setCalcType(2);
		column145.setScale(0);
		column145.setPrecision(6);
		column145.setDataType(10);
		column145.setColumnName("MAX_LINE_NUM");
		com.borland.dx.dataset.Column column146 = new com.borland.dx.dataset.Column();
		column146.setVisible(0);
		column146.setModel("IBO_BXI.BOX");
		column146.setColumnName("BOX_SUM");
		// Totals across box lines for the labels under the box table; BOX_QTY_SUM and BOX_VAL_SUM
		// add up the calculated columns.
		column146.setAgg(new AggDescriptor(null, "BOX", new SumAggOperator()));
		column146.setCalcType(2);
		com.borland.dx.dataset.Column column147 = new com.borland.dx.dataset.Column();
		column147.setVisible(0);
		column147.setModel("IBO_DTL.QTY");
		column147.setColumnName("BOX_QTY_SUM");
		column147.setAgg(new AggDescriptor(null, "BOX_QTY", new SumAggOperator()));
		column147.setCalcType(2);
		com.borland.dx.dataset.Column column148 = new com.borland.dx.dataset.Column();
		column148.setVisible(0);
		column148.setModel("IBO_DTL.VAL");
		column148.setColumnName("BOX_VAL_SUM");
		column148.setAgg(new AggDescriptor(null, "BOX_VAL", new SumAggOperator()));
		column148.setCalcType(2);
		bxiDataSet3.setColumns(new com.borland.dx.dataset.Column[] {column101,
													 column102, column103, column104, column105, column106,
													 column107, column108, column109, column110, column111,
													 column112, column131, column132, column133, column136,
													 column134, column135, column137, column114, column113,
													 column115, column116, column117, column123, column118,
													 column119, column120, column127, column128, column121,
													 column122, column129, column130, column124, column125,
													 column126, column138, column139, column140, column141,
													 column142, column143, column144, column145, column146,
													 column147, column148});
		bxiDataSet3.open();
		// The frame title is the data model caption for IBO.
		this.setTitle(DataModel.getDefault().getCaption("IBO"));
		GridBagLayout gridBagLayout12 = new GridBagLayout();
		gridBagLayout12.rowHeights = new int[] {5, 0, 5};
		gridBagLayout12.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0,
																						 0};
		detailSummaryExtendedPanel.setLayout(gridBagLayout12);
		formPane.setResizeWeight(0.0);
		GridBagLayout gridBagLayout11 = new GridBagLayout();
		gridBagLayout11.rowHeights = new int[] {0, 5, 0, 5, 0, 5};
		gridBagLayout11.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
		masterPanel.setLayout(gridBagLayout11);
		// Sizes the list pane to ten row heights in each direction.
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 10,
				listTable.
				getRowHeight() * 10));
		GridBagLayout gridBagLayout1 = new GridBagLayout();
		gridBagLayout1.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
		footerExtendedPanel.setLayout(gridBagLayout1);
		// The detail pane's preferred size is 28 by 13 row heights; the box pane uses the same
		// size.
		detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight() *
				28,
				detailTable.getRowHeight()
				* 13));
		iboNumLabel = new JLabel();
		iboNumLabel.setText(DataModel.getDefault().getLabel("IBO.IBO_NUM"));
		masterPanel.add(iboNumLabel,
										new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
																					 GridBagConstraints.WEST,
																					 GridBagConstraints.NONE,
																					 new Insets(0, 0, 0, 0), 0, 0));
		docNumberField = new JdbTextField();
		docNumberField.setDataSet(masterDataSet);
		docNumberField.setColumnName("IBO_NUM");
		docNumberField.setEditable(false);
		docNumberField.setColumns(8);
		masterPanel.add(docNumberField,
										new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
																					 GridBagConstraints.CENTER,
																					 GridBagConstraints.HORIZONTAL,
																					 new Insets(0, 0, 0, 0), 0, 0));
		docDateLabel = new JLabel();
		docDateLabel.setText(DataModel.getDefault().getLabel("IBO.DOC_DATE"));
		masterPanel.add(docDateLabel,
										new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
																					 GridBagConstraints.WEST,
																					 GridBagConstraints.NONE,
																					 new Insets(0, 0, 0, 0), 0, 0));
		docDateField = new JdbTextField();
		docDateField.setDataSet(masterDataSet);
		docDateField.setColumnName("DOC_DATE");
		docDateField.setEditable(false);
		docDateField.setColumns(8);
		masterPanel.add(docDateField,
										new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
																					 GridBagConstraints.CENTER,
																					 GridBagConstraints.HORIZONTAL,
																					 new Insets(0, 0, 0, 0), 0, 0));
		hyperlinkLabel = new JLabel();
		hyperlinkLabel.setForeground(SystemColor.activeCaption);
		hyperlinkLabel.setText(DataModel.getDefault().getLabel("IBO.IBC_NUM"));
		masterPanel.add(hyperlinkLabel,
										new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
																					 GridBagConstraints.WEST,
																					 GridBagConstraints.HORIZONTAL,
																					 new Insets(0, 0, 0, 0), 0, 0));
		actionPanel = new JPanel();
		actionPanel.setLayout(new BorderLayout());
		masterPanel.add(actionPanel,
										new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0,
																					 GridBagConstraints.WEST,
																					 GridBagConstraints.HORIZONTAL,
																					 new Insets(0, 0, 0, 0), 0, 0));
		ibcNumField = new JdbTextField();
		ibcNumField.setDataSet(masterDataSet);
		ibcNumField.setColumnName("IBC_NUM");
		// Double-clicking a filled contract number opens that contract.
		ibcNumField.addMouseListener(new IbcNumMouseListener());
		ibcNumField.setColumns(8);
		actionPanel.add(ibcNumField, BorderLayout.CENTER);
		// Find button bound to the same IBC_NUM column as the field beside it.
		ibcFindButton = new JdbButton();
		ibcFindButton.setDataSet(masterDataSet);
		ibcFindButton.setColumnName("IBC_NUM");
		ibcFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().
																				getResource(
				"com/jalratro/workbench/resources/buttons/find.png")));
		ibcFindButton.setMargin(new Insets(0, 0, 0, 0));
		actionPanel.add(ibcFindButton, BorderLayout.EAST);
		delivWarehNumLabel = new JLabel();
		delivWarehNumLabel.setText(DataModel.getDefault().getLabel(
				"DELIV_WAREH.DELIV_WAREH_NUM"));
		delivWarehNumLabel.setForeground(SystemColor.activeCaption);
		masterPanel.add(delivWarehNumLabel,
										new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
																					 GridBagConstraints.WEST,
																					 GridBagConstraints.NONE,
																					 new Insets(0, 0, 0, 0), 0, 0));
		delivWarehNumPanel = new JPanel();
		delivWarehNumPanel.setLayout(new BorderLayout());
		masterPanel.add(delivWarehNumPanel,
										new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0,
																					 GridBagConstraints.CENTER,
																					 GridBagConstraints.HORIZONTAL,
																					 new Insets(0, 0, 0, 0), 0, 0));
		delivWarehNumField = new JdbTextField();
		delivWarehNumField.setDataSet(masterDataSet);
		delivWarehNumField.setColumnName("DELIV_WAREH_NUM");
		delivWarehNumPanel.add(delivWarehNumField);
		delivWarehFindButton = new JdbButton();
		delivWarehFindButton.setDataSet(masterDataSet);
		delivWarehFindButton.setColumnName("DELIV_WAREH_NUM");
		delivWarehFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().
				getResource(
				"com/jalratro/workbench/resources/buttons/find.png")));
		delivWarehFindButton.setMargin(new Insets(0, 0, 0, 0));
		delivWarehNumPanel.add(delivWarehFindButton, BorderLayout.EAST);
		delivWarehNameLabel = new JLabel();
		delivWarehNameLabel.setText(DataModel.getDefault().getLabel(
				"DELIV_WAREH.DELIV_WAREH_NAME"));
		masterPanel.add(delivWarehNameLabel,
										new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0,
																					 GridBagConstraints.WEST,
																					 GridBagConstraints.NONE,
																					 new Insets(0, 0, 0, 0), 0, 0));
		delivWarehNameField = new JdbTextField();
		delivWarehNameField.setDataSet(masterDataSet);
		delivWarehNameField.setColumnName("DELIV_WAREH_NAME");
		delivWarehNameField.setEditable(false);
		masterPanel.add(delivWarehNameField,
										new GridBagConstraints(5, 2, 4, 1, 0.0, 0.0,
																					 GridBagConstraints.CENTER,
																					 GridBagConstraints.HORIZONTAL,
																					 new Insets(0, 0, 0, 0), 0, 0));
		rcvWarehNumLabel = new JLabel();
		rcvWarehNumLabel.setText(DataModel.getDefault().getLabel(
				"RCV_WAREH.RCV_WAREH_NUM"));
		rcvWarehNumLabel.setForeground(SystemColor.activeCaption);
		masterPanel.add(rcvWarehNumLabel,
										new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
																					 GridBagConstraints.WEST,
																					 GridBagConstraints.NONE,
																					 new Insets(0, 0, 0, 0), 0, 0));
		rcvWarehNumPanel = new JPanel();
		rcvWarehNumPanel.setLayout(new BorderLayout());
		masterPanel.add(rcvWarehNumPanel,
										new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0,
																					 GridBagConstraints.CENTER,
																					 GridBagConstraints.HORIZONTAL,
																					 new Insets(0, 0, 0, 0), 0, 0));
		rcvWarehNumField = new JdbTextField();
		rcvWarehNumField.setDataSet(masterDataSet);
		rcvWarehNumField.setColumnName("RCV_WAREH_NUM");
		rcvWarehNumPanel.add(rcvWarehNumField);
		rcvWarehFindButton = new JdbButton();
		rcvWarehFindButton.setDataSet(masterDataSet);
		rcvWarehFindButton.setColumnName("RCV_WAREH_NUM");
		rcvWarehFindButton.setMargin(new Insets(0, 0, 0, 0));
		rcvWarehFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().
																						 getResource(
				"com/jalratro/workbench/resources/buttons/find.png")));
		rcvWarehNumPanel.add(rcvWarehFindButton, BorderLayout.EAST);
		productNameLabel = new JLabel();
		productNameLabel.setText(DataModel.getDefault().getLabel(
				"RCV_WAREH.RCV_WAREH_NAME"));
		masterPanel.add(productNameLabel,
										new GridBagConstraints(4, 4, 1, 1, 0.0, 0.0,
																					 GridBagConstraints.WEST,
																					 GridBagConstraints.NONE,
																					 new Insets(0, 0, 0, 0), 0, 0));
		productNameField = new JdbTextField();
		productNameField.setDataSet(masterDataSet);
		productNameField.setColumnName("RCV_WAREH_NAME");
		productNameField.setEditable(false);
		masterPanel.add(productNameField,
										new GridBagConstraints(5, 4, 4, 1, 0.0, 0.0,
																					 GridBagConstraints.CENTER,
																					 GridBagConstraints.HORIZONTAL,
																					 new Insets(0, 0, 0, 0), 0, 0));
		qtySumCaptionLabel = new JLabel();
		detailSummaryExtendedPanel.add(qtySumCaptionLabel,
																	 new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		qtySumCaptionLabel.setText(DataModel.getDefault().getLabel("IBO.TTL_QTY"));
		qtySumLabel = new JdbLabel();
		qtySumLabel.setDataSet(detailDataSet);
		qtySumLabel.setColumnName("QTY_SUM");
		detailSummaryExtendedPanel.add(qtySumLabel,
																	 new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		valSumCaptionLabel = new JLabel();
		detailSummaryExtendedPanel.add(valSumCaptionLabel,
																	 new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		valSumCaptionLabel.setText(DataModel.getDefault().getLabel("IBO.TTL_VAL"));
		valSumLabel = new JdbLabel();
		valSumLabel.setDataSet(detailDataSet);
		valSumLabel.setColumnName("VAL_SUM");
		detailSummaryExtendedPanel.add(valSumLabel,
																	 new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		taxSumCaptionLabel = new JLabel();
		detailSummaryExtendedPanel.add(taxSumCaptionLabel,
																	 new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		taxSumCaptionLabel.setText(DataModel.getDefault().getLabel("IBO.TTL_TAX"));
		taxSumLabel = new JdbLabel();
		taxSumLabel.setDataSet(detailDataSet);
		taxSumLabel.setColumnName("TAX_SUM");
		detailSummaryExtendedPanel.add(taxSumLabel,
																	 new GridBagConstraints(8, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		ttlMkvLabel = new JLabel();
		detailSummaryExtendedPanel.add(ttlMkvLabel,
																	 new GridBagConstraints(10, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		ttlMkvLabel.setText(DataModel.getDefault().getLabel("IBO.TTL_MKV"));
		colorValueLabel = new JdbLabel();
		colorValueLabel.setDataSet(detailDataSet);
		colorValueLabel.setColumnName("MKV_SUM");
		detailSummaryExtendedPanel.add(colorValueLabel,
																	 new GridBagConstraints(11, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		colorPanel = new JPanel();
		colorPanel.setLayout(new BorderLayout());
		detailSummaryExtendedPanel.add(colorPanel,
																	 new GridBagConstraints(12, 1, 1, 3, 1.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));
		// Toolbar check boxes that show the assist panels or switch the spread view.
		detailToolBar.addSeparator();
		assistInfoCheckBox = new JCheckBox();
		assistInfoCheckBox.addItemListener(new DetailAssisInfoCheckItemListener());
		assistInfoCheckBox.setText(DataModel.getDefault().getCaption(
				"ASSISTANCE_INFO"));
		detailToolBar.add(assistInfoCheckBox);
		assistInputCheckBox = new JCheckBox();
		assistInputCheckBox.addItemListener(new
																				DetailAssisInputCheckItemListener());
		assistInputCheckBox.setText(DataModel.getDefault().getCaption(
				"ASSISTANCE_INPUT"));
		detailToolBar.add(assistInputCheckBox);
		spreadCheckBox = new JCheckBox();
		spreadCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
		// An ActionListener runs on user clicks and on doClick but not on setSelected. prepared
		// uses doClick for the default, and the listener relies on setSelected to revert the box
		// after a failed post.
		spreadCheckBox.addActionListener(new DetailSpreadedCheckActionListener());
		detailToolBar.add(spreadCheckBox);
		footerStatusPanel = new JPanel();
		formFooterPanel.add(footerStatusPanel, java.awt.BorderLayout.WEST);
		countValueLabel = new JdbLabel();
		// Shows the header's progress description in the footer.
		countValueLabel.setDataSet(masterDataSet);
		countValueLabel.setColumnName("PROGRESS_DESC");
		footerStatusPanel.add(countValueLabel);
		// Red status markers that showRowStatus shows or hides from SUSPENDED and CANCELLED.
		suspendedLabel = new JLabel();
		suspendedLabel.setForeground(SystemColor.RED);
		suspendedLabel.setText(DataModel.getDefault().getCaption("SUSPENDED"));
		footerStatusPanel.add(suspendedLabel);
		cancelledLabel = new JLabel();
		cancelledLabel.setForeground(SystemColor.RED);
		cancelledLabel.setText(DataModel.getDefault().getCaption("CANCELLED"));
		footerStatusPanel.add(cancelledLabel);
		detailPanel = new JPanel();
		GridBagLayout gridBagLayout2 = new GridBagLayout();
		gridBagLayout2.rowHeights = new int[] {5, 0, 5};
		gridBagLayout2.columnWidths = new int[] {5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5};
		detailPanel.setLayout(gridBagLayout2);
		formFooterPanel.add(detailPanel, java.awt.BorderLayout.EAST);
		countLabel = new JLabel();
		countLabel.setText(DataModel.getDefault().getLabel("OPR"));
		detailPanel.add(countLabel,
										new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
																					 GridBagConstraints.CENTER,
																					 GridBagConstraints.NONE,
																					 new Insets(0, 0, 0, 0), 0, 0));
		oprNumLabel = new JdbLabel();
		oprNumLabel.setDataSet(masterDataSet);
		oprNumLabel.setColumnName("OPR_NUM");
		detailPanel.add(oprNumLabel,
										new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
																					 GridBagConstraints.CENTER,
																					 GridBagConstraints.NONE,
																					 new Insets(0, 0, 0, 0), 0, 0));
		amountValueLabel = new JdbLabel();
		amountValueLabel.setDataSet(masterDataSet);
		amountValueLabel.setColumnName("OPR_NAME");
		detailPanel.add(amountValueLabel,
										new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
																					 GridBagConstraints.CENTER,
																					 GridBagConstraints.NONE,
																					 new Insets(0, 0, 0, 0), 0, 0));
		chkrLabel = new JLabel();
		chkrLabel.setText(DataModel.getDefault().getLabel("CHKR"));
		detailPanel.add(chkrLabel,
										new GridBagConstraints(6, 1, 1, 1, 0.0, 0.0,
																					 GridBagConstraints.CENTER,
																					 GridBagConstraints.NONE,
																					 new Insets(0, 0, 0, 0), 0, 0));
		chkrNumLabel = new JdbLabel();
		chkrNumLabel.setDataSet(masterDataSet);
		chkrNumLabel.setColumnName("CHKR_NUM");
		detailPanel.add(chkrNumLabel,
										new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
																					 GridBagConstraints.CENTER,
																					 GridBagConstraints.NONE,
																					 new Insets(0, 0, 0, 0), 0, 0));
		chkrNameLabel = new JdbLabel();
		chkrNameLabel.setDataSet(masterDataSet);
		chkrNameLabel.setColumnName("CHKR_NAME");
		detailPanel.add(chkrNameLabel,
										new GridBagConstraints(9, 1, 1, 1, 0.0, 0.0,
																					 GridBagConstraints.CENTER,
																					 GridBagConstraints.NONE,
																					 new Insets(0, 0, 0, 0), 0, 0));
		detailFooterNorthPanel = new JPanel();
		detailFooterNorthPanel.setLayout(new BorderLayout());
		detailFooterPanel.add(detailFooterNorthPanel, BorderLayout.NORTH);
		// Hidden until the matching toolbar check box is ticked.
		pssInfoPanel = new PssInfoPanel();
		pssInfoPanel.setVisible(false);
		detailFooterNorthPanel.add(pssInfoPanel, java.awt.BorderLayout.NORTH);
		productInputPanel = new ProductInputPanel();
		productInputPanel.setVisible(false);
		detailFooterNorthPanel.add(productInputPanel, java.awt.BorderLayout.SOUTH);
		bxiPanel = new JPanel();
		bxiPanel.setLayout(new BorderLayout());
		// Box lines get their own tab in detailPane; showRowStatus enables it only for headers
		// with BXI_ENABLED true.
		detailPane.addTab(DataModel.getDefault().getCaption("BXI_INFO"), null,
											bxiPanel, null);
		bxiToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().
				getCaption("TOOL_BAR_OF"), new Object[] {DataModel.getDefault().getCaption("BXI")}));
		bxiPanel.add(bxiToolBar, java.awt.BorderLayout.NORTH);
		// The toolbar buttons keep only icons: setText("") blanks the name each action supplies.
		bxiNewButton = new JButton();
		bxiNewButton.setAction(bxiNewAction);
		bxiNewButton.setText("");
		bxiToolBar.add(bxiNewButton);
		batchButton = new JButton();
		batchButton.setAction(bxiBatchAction);
		batchButton.setText("");
		bxiToolBar.add(batchButton);
		bxiDeleteButton = new JButton();
		bxiDeleteButton.setAction(bxiDeleteAction);
		bxiDeleteButton.setText("");
		bxiToolBar.add(bxiDeleteButton);
		addButton = new JButton();
		addButton.setAction(bxiClearAction);
		addButton.setText("");
		bxiToolBar.add(addButton);
		bxiToolBar.addSeparator();
		bxiAssisCheckBox = new JCheckBox();
		bxiAssisCheckBox.addItemListener(new BxiAssisInputCheckItemListener());
		bxiAssisCheckBox.setText(DataModel.getDefault().getCaption(
				"ASSISTANCE_INPUT"));
		bxiToolBar.add(bxiAssisCheckBox);
		bxiTableScrollPane = new TableScrollPane();
		bxiPanel.add(bxiTableScrollPane);
		// The spread view's listeners refresh the info panel on navigation and, on key validation,
		// resolve PROD_CODE from class, color, spec number and edition.
		detailTdDataSet = new TdDataSet();
		detailTdDataSet.addNavigationListener(new
				DetailTdDataSetNavigationListener());
		detailTdDataSet.addKeysValidateListener(new
				DetailTdDataSetTdKeysValidateListener());
		bxiTable = new JdbTable();
		bxiTable.setName("bxiTable");
		// The box view shares PROD_CODE resolution with the detail spread view, fills satellite
		// and bulk spec data on load, and resets its storage after loads and stores.
		bxiDataSet = new TdDataSet();
		bxiDataSet.addColumnChangeListener(new BxiTdDataSetColumnChangeListener());
		bxiDataSet.addKeysValidateListener(new BxiTdDataSetTdKeysValidateListener());
		bxiDataSet.addLoadRowListener(new BxiTdDataSetLoadRowListener());
		bxiDataSet.addStoreListener(new BxiTdDataSetStoreListener());
		bxiDataSet.setDataSet(bxiDataSet3);
		bxiTableScrollPane.setViewportView(bxiTable);
		bxiTableScrollPane.setPreferredSize(new Dimension(bxiTable.getRowHeight() *
				28,
				bxiTable.getRowHeight()
				* 13));
		bxiTable.setDataSet(bxiDataSet);
		bottomPanel = new JPanel();
		bottomPanel.setLayout(new BorderLayout());
		bxiPanel.add(bottomPanel, BorderLayout.SOUTH);
		buttonPanel = new JPanel();
		GridBagLayout gridBagLayout3 = new GridBagLayout();
		gridBagLayout3.columnWidths = new int[] {
				5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
		gridBagLayout3.rowHeights = new int[] {
				5, 0, 5};
		buttonPanel.setLayout(gridBagLayout3);
		bottomPanel.add(buttonPanel, java.awt.BorderLayout.WEST);
		bxiBoxCaptionLabel = new JLabel();
		bxiBoxCaptionLabel.setText(DataModel.getDefault().getLabel("IBO.TTL_BOX"));
		buttonPanel.add(bxiBoxCaptionLabel,
										new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
																					 GridBagConstraints.CENTER,
																					 GridBagConstraints.NONE,
																					 new Insets(0, 0, 0, 0), 0, 0));
		boxSumLabel = new JdbLabel();
		boxSumLabel.setDataSet(bxiDataSet);
		// Shows 0 until prepared binds it to BOX_SUM.
		boxSumLabel.setText("0");
		buttonPanel.add(boxSumLabel,
										new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
																					 GridBagConstraints.CENTER,
																					 GridBagConstraints.NONE,
																					 new Insets(0, 0, 0, 0), 0, 0));
		bxiQtyCaptionLabel = new JLabel();
		bxiQtyCaptionLabel.setText(DataModel.getDefault().getLabel("IBO.TTL_QTY"));
		buttonPanel.add(bxiQtyCaptionLabel,
										new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
																					 GridBagConstraints.CENTER,
																					 GridBagConstraints.NONE,
																					 new Insets(0, 0, 0, 0), 0, 0));
		boxQtySumLabel = new JdbLabel();
		boxQtySumLabel.setDataSet(bxiDataSet);
		buttonPanel.add(boxQtySumLabel,
										new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0,
																					 GridBagConstraints.CENTER,
																					 GridBagConstraints.NONE,
																					 new Insets(0, 0, 0, 0), 0, 0));
		boxQtySumLabel.setText("0");
		bxiValCaptionLabel = new JLabel();
		bxiValCaptionLabel.setText(DataModel.getDefault().getLabel("IBO.TTL_VAL"));
		buttonPanel.add(bxiValCaptionLabel,
										new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
																					 GridBagConstraints.CENTER,
																					 GridBagConstraints.NONE,
																					 new Insets(0, 0, 0, 0), 0, 0));
		boxValSumLabel = new JdbLabel();
		boxValSumLabel.setDataSet(bxiDataSet);
		buttonPanel.add(boxValSumLabel,
										new GridBagConstraints(8, 1, 1, 1, 0.0, 0.0,
																					 GridBagConstraints.CENTER,
																					 GridBagConstraints.NONE,
																					 new Insets(0, 0, 0, 0), 0, 0));
		boxValSumLabel.setText("0");
		bxiLineCountPanel = new JPanel();
		GridBagLayout gridBagLayout13 = new GridBagLayout();
		gridBagLayout13.columnWidths = new int[] {0, 7};
		bxiLineCountPanel.setLayout(gridBagLayout13);
		bottomPanel.add(bxiLineCountPanel, java.awt.BorderLayout.EAST);
		lineCountLabel = new JLabel();
		lineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
		bxiLineCountPanel.add(lineCountLabel,
													new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
																								 GridBagConstraints.CENTER,
																								 GridBagConstraints.NONE,
																								 new Insets(0, 0, 0, 0), 0, 0));
		lineCountValue = new JLabel();
		// Starts at 0; registered in linkDetailDataSets as the box set's row count label.
		lineCountValue.setText("0");
		bxiLineCountPanel.add(lineCountValue,
													new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
																								 GridBagConstraints.CENTER,
																								 GridBagConstraints.NONE,
																								 new Insets(0, 0, 0, 0), 0, 0));
		bxiNorthPanel = new JPanel();
		bxiNorthPanel.setLayout(new BorderLayout());
		bottomPanel.add(bxiNorthPanel, BorderLayout.NORTH);
		productBxiInputPanel = new ProductBxiInputPanel();
		productBxiInputPanel.setVisible(false);
		bxiNorthPanel.add(productBxiInputPanel, BorderLayout.SOUTH);
		basicInfoPanel = new JPanel();
		GridBagLayout gridBagLayout4 = new GridBagLayout();
		gridBagLayout4.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
		gridBagLayout4.rowHeights = new int[] {5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0,
																					 5, 0, 5, 0, 5, 0, 0};
		basicInfoPanel.setLayout(gridBagLayout4);
		// Basic info tab holding read-only header totals and timestamps.
		detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null,
											basicInfoPanel, null);
		quantityLabel = new JLabel();
		quantityLabel.setText(DataModel.getDefault().getLabel("IBO.TTL_QTY"));
		basicInfoPanel.add(quantityLabel,
											 new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
																							GridBagConstraints.WEST,
																							GridBagConstraints.NONE,
																							new Insets(0, 0, 0, 0), 0, 0));
		quantityField = new JdbTextField();
		quantityField.setEditable(false);
		quantityField.setDataSet(masterDataSet);
		quantityField.setColumnName("TTL_QTY");
		quantityField.setColumns(8);
		basicInfoPanel.add(quantityField,
											 new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
																							GridBagConstraints.CENTER,
																							GridBagConstraints.HORIZONTAL,
																							new Insets(0, 0, 0, 0), 0, 0));
		amountLabel = new JLabel();
		amountLabel.setText(DataModel.getDefault().getLabel("IBO.TTL_VAL"));
		basicInfoPanel.add(amountLabel,
											 new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
																							GridBagConstraints.WEST,
																							GridBagConstraints.NONE,
																							new Insets(0, 0, 0, 0), 0, 0));
		amountField = new JdbTextField();
		amountField.setEditable(false);
		amountField.setDataSet(masterDataSet);
		amountField.setColumnName("TTL_VAL");
		amountField.setColumns(8);
		basicInfoPanel.add(amountField,
											 new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0,
																							GridBagConstraints.CENTER,
																							GridBagConstraints.HORIZONTAL,
																							new Insets(0, 0, 0, 0), 0, 0));
		ttlTaxLabel = new JLabel();
		ttlTaxLabel.setText(DataModel.getDefault().getLabel("IBO.TTL_TAX"));
		basicInfoPanel.add(ttlTaxLabel,
											 new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
																							GridBagConstraints.WEST,
																							GridBagConstraints.NONE,
																							new Insets(0, 0, 0, 0), 0, 0));
		totalTaxField = new JdbTextField();
		totalTaxField.setEditable(false);
		totalTaxField.setDataSet(masterDataSet);
		totalTaxField.setColumnName("TTL_TAX");
		totalTaxField.setColumns(8);
		basicInfoPanel.add(totalTaxField,
											 new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0,
																							GridBagConstraints.CENTER,
																							GridBagConstraints.HORIZONTAL,
																							new Insets(0, 0, 0, 0), 0, 0));
		totalMkvLabel = new JLabel();
		totalMkvLabel.setText(DataModel.getDefault().getLabel("IBO.TTL_MKV"));
		basicInfoPanel.add(totalMkvLabel,
											 new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
																							GridBagConstraints.WEST,
																							GridBagConstraints.NONE,
																							new Insets(0, 0, 0, 0), 0, 0));
		totalMkvField = new JdbTextField();
		totalMkvField.setEditable(false);
		totalMkvField.setDataSet(masterDataSet);
		totalMkvField.setColumnName("TTL_MKV");
		basicInfoPanel.add(totalMkvField,
											 new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0,
																							GridBagConstraints.CENTER,
																							GridBagConstraints.HORIZONTAL,
																							new Insets(0, 0, 0, 0), 0, 0));
		descriptionLabel = new JLabel();
		descriptionLabel.setText(DataModel.getDefault().getLabel("IBO.TTL_BOX"));
		basicInfoPanel.add(descriptionLabel,
											 new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0,
																							GridBagConstraints.WEST,
																							GridBagConstraints.NONE,
																							new Insets(0, 0, 0, 0), 0, 0));
		// Despite its name, this field shows TTL_BOX, read-only.
		descriptionField = new JdbTextField();
		descriptionField.setEditable(false);
		descriptionField.setDataSet(masterDataSet);
		descriptionField.setColumnName("TTL_BOX");
		basicInfoPanel.add(descriptionField,
											 new GridBagConstraints(5, 3, 1, 1, 0.0, 0.0,
																							GridBagConstraints.CENTER,
																							GridBagConstraints.HORIZONTAL,
																							new Insets(0, 0, 0, 0), 0, 0));
		orderNoLabel = new JLabel();
		basicInfoPanel.add(orderNoLabel,
											 new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
																							GridBagConstraints.WEST,
																							GridBagConstraints.NONE,
																							new Insets(0, 0, 0, 0), 0, 0));
		orderNoLabel.setText(DataModel.getDefault().getLabel("IBO.TTL_DELIV_QTY"));
		orderNoField = new JdbTextField();
		orderNoField.setEditable(false);
		orderNoField.setDataSet(masterDataSet);
		orderNoField.setColumnName("TTL_DELIV_QTY");
		basicInfoPanel.add(orderNoField,
											 new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0,
																							GridBagConstraints.WEST,
																							GridBagConstraints.HORIZONTAL,
																							new Insets(0, 0, 0, 0), 0, 0));
		noteLabel = new JLabel();
		basicInfoPanel.add(noteLabel,
											 new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0,
																							GridBagConstraints.WEST,
																							GridBagConstraints.NONE,
																							new Insets(0, 0, 0, 0), 0, 0));
		noteLabel.setText(DataModel.getDefault().getLabel("IBO.TTL_DELIV_VAL"));
		noteField = new JdbTextField();
		noteField.setEditable(false);
		noteField.setDataSet(masterDataSet);
		noteField.setColumnName("TTL_DELIV_VAL");
		basicInfoPanel.add(noteField,
											 new GridBagConstraints(5, 5, 1, 1, 0.0, 0.0,
																							GridBagConstraints.CENTER,
																							GridBagConstraints.HORIZONTAL,
																							new Insets(0, 0, 0, 0), 0, 0));
		exchangeRateLabel = new JLabel();
		basicInfoPanel.add(exchangeRateLabel,
											 new GridBagConstraints(7, 5, 1, 1, 0.0, 0.0,
																							GridBagConstraints.WEST,
																							GridBagConstraints.NONE,
																							new Insets(0, 0, 0, 0), 0, 0));
		exchangeRateLabel.setText(DataModel.getDefault().getLabel(
				"IBO.TTL_DELIV_TAX"));
		exchangeRateField = new JdbTextField();
		exchangeRateField.setEditable(false);
		exchangeRateField.setDataSet(masterDataSet);
		exchangeRateField.setColumnName("TTL_DELIV_TAX");
		basicInfoPanel.add(exchangeRateField,
											 new GridBagConstraints(8, 5, 1, 1, 0.0, 0.0,
																							GridBagConstraints.CENTER,
																							GridBagConstraints.HORIZONTAL,
																							new Insets(0, 0, 0, 0), 0, 0));
		currencyLabel = new JLabel();
		basicInfoPanel.add(currencyLabel,
											 new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0,
																							GridBagConstraints.WEST,
																							GridBagConstraints.NONE,
																							new Insets(0, 0, 0, 0), 0, 0));
		currencyLabel.setText(DataModel.getDefault().getLabel("IBO.TTL_DELIV_MKV"));
		currencyField = new JdbTextField();
		currencyField.setEditable(false);
		currencyField.setDataSet(masterDataSet);
		currencyField.setColumnName("TTL_DELIV_MKV");
		basicInfoPanel.add(currencyField,
											 new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0,
																							GridBagConstraints.CENTER,
																							GridBagConstraints.HORIZONTAL,
																							new Insets(0, 0, 0, 0), 0, 0));
		totalDelivBoxLabel = new JLabel();
		totalDelivBoxLabel.setText(DataModel.getDefault().getLabel("IBO.TTL_DELIV_BOX"));
		basicInfoPanel.add(totalDelivBoxLabel,
											 new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0,
																							GridBagConstraints.WEST,
																							GridBagConstraints.NONE,
																							new Insets(0, 0, 0, 0), 0, 0));
		totalDelivBoxField = new JdbTextField();
		totalDelivBoxField.setEditable(false);
		totalDelivBoxField.setDataSet(masterDataSet);
		totalDelivBoxField.setColumnName("TTL_DELIV_BOX");
		basicInfoPanel.add(totalDelivBoxField,
											 new GridBagConstraints(5, 7, 1, 1, 0.0, 0.0,
																							GridBagConstraints.CENTER,
																							GridBagConstraints.HORIZONTAL,
																							new Insets(0, 0, 0, 0), 0, 0));
		salesmanLabel = new JLabel();
		basicInfoPanel.add(salesmanLabel,
											 new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0,
																							GridBagConstraints.WEST,
																							GridBagConstraints.NONE,
																							new Insets(0, 0, 0, 0), 0, 0));
		salesmanLabel.setText(DataModel.getDefault().getLabel("IBO.TTL_RCV_QTY"));
		salesmanField = new JdbTextField();
		salesmanField.setEditable(false);
		salesmanField.setDataSet(masterDataSet);
		salesmanField.setColumnName("TTL_RCV_QTY");
		basicInfoPanel.add(salesmanField,
											 new GridBagConstraints(2, 9, 1, 1, 0.0, 0.0,
																							GridBagConstraints.CENTER,
																							GridBagConstraints.HORIZONTAL,
																							new Insets(0, 0, 0, 0), 0, 0));
		customerLabel = new JLabel();
		basicInfoPanel.add(customerLabel,
											 new GridBagConstraints(4, 9, 1, 1, 0.0, 0.0,
																							GridBagConstraints.WEST,
																							GridBagConstraints.NONE,
																							new Insets(0, 0, 0, 0), 0, 0));
		customerLabel.setText(DataModel.getDefault().getLabel("IBO.TTL_RCV_VAL"));
		customerField = new JdbTextField();
		customerField.setEditable(false);
		customerField.setDataSet(masterDataSet);
		customerField.setColumnName("TTL_RCV_VAL");
		basicInfoPanel.add(customerField,
											 new GridBagConstraints(5, 9, 1, 1, 0.0, 0.0,
																							GridBagConstraints.CENTER,
																							GridBagConstraints.HORIZONTAL,
																							new Insets(0, 0, 0, 0), 0, 0));
		ttlRcvTaxLabel = new JLabel();
		basicInfoPanel.add(ttlRcvTaxLabel,
											 new GridBagConstraints(7, 9, 1, 1, 0.0, 0.0,
																							GridBagConstraints.WEST,
																							GridBagConstraints.NONE,
																							new Insets(0, 0, 0, 0), 0, 0));
		ttlRcvTaxLabel.setText(DataModel.getDefault().getLabel("IBO.TTL_RCV_TAX"));
		totalDelivTaxField = new JdbTextField();
		totalDelivTaxField.setEditable(false);
		totalDelivTaxField.setDataSet(masterDataSet);
		totalDelivTaxField.setColumnName("TTL_RCV_TAX");
		basicInfoPanel.add(totalDelivTaxField,
											 new GridBagConstraints(8, 9, 1, 1, 0.0, 0.0,
																							GridBagConstraints.CENTER,
																							GridBagConstraints.HORIZONTAL,
																							new Insets(0, 0, 0, 0), 0, 0));
		totalRcvMkvLabel = new JLabel();
		basicInfoPanel.add(totalRcvMkvLabel,
											 new GridBagConstraints(1, 11, 1, 1, 0.0, 0.0,
																							GridBagConstraints.WEST,
																							GridBagConstraints.NONE,
																							new Insets(0, 0, 0, 0), 0, 0));
		totalRcvMkvLabel.setText(DataModel.getDefault().getLabel("IBO.TTL_RCV_MKV"));
		totalRcvMkvField = new JdbTextField();
		totalRcvMkvField.setEditable(false);
		totalRcvMkvField.setDataSet(masterDataSet);
		totalRcvMkvField.setColumnName("TTL_RCV_MKV");
		basicInfoPanel.add(totalRcvMkvField,
											 new GridBagConstraints(2, 11, 1, 1, 0.0, 0.0,
																							GridBagConstraints.CENTER,
																							GridBagConstraints.HORIZONTAL,
																							new Insets(0, 0, 0, 0), 0, 0));
		totalRcvBoxLabel = new JLabel();
		totalRcvBoxLabel.setText(DataModel.getDefault().getLabel("IBO.TTL_RCV_BOX"));
		basicInfoPanel.add(totalRcvBoxLabel,
											 new GridBagConstraints(4, 11, 1, 1, 0.0, 0.0,
																							GridBagConstraints.WEST,
																							GridBagConstraints.NONE,
																							new Insets(0, 0, 0, 0), 0, 0));
		remarkField = new JdbTextField();
		remarkField.setEditable(false);
		remarkField.setDataSet(masterDataSet);
		remarkField.setColumnName("TTL_RCV_BOX");
		basicInfoPanel.add(remarkField,
											 new GridBagConstraints(5, 11, 1, 1, 0.0, 0.0,
																							GridBagConstraints.CENTER,
																							GridBagConstraints.HORIZONTAL,
																							new Insets(0, 0, 0, 0), 0, 0));
		opTimeLabel = new JLabel();
		opTimeLabel.setText(DataModel.getDefault().getLabel("IBO.OP_TIME"));
		basicInfoPanel.add(opTimeLabel,
											 new GridBagConstraints(1, 13, 1, 1, 0.0, 0.0,
																							GridBagConstraints.WEST,
																							GridBagConstraints.NONE,
																							new Insets(0, 0, 0, 0), 0, 0));
		opTimeField = new JdbTextField();
		opTimeField.setDataSet(masterDataSet);
		opTimeField.setColumnName("OP_TIME");
		opTimeField.setEditable(false);
		basicInfoPanel.add(opTimeField,
											 new GridBagConstraints(2, 13, 1, 1, 0.0, 0.0,
																							GridBagConstraints.CENTER,
																							GridBagConstraints.HORIZONTAL,
																							new Insets(0, 0, 0, 0), 0, 0));
		chkTimeLabel = new JLabel();
		chkTimeLabel.setText(DataModel.getDefault().getLabel("IBO.CHK_TIME"));
		basicInfoPanel.add(chkTimeLabel,
											 new GridBagConstraints(4, 13, 1, 1, 0.0, 0.0,
																							GridBagConstraints.WEST,
																							GridBagConstraints.NONE,
																							new Insets(0, 0, 0, 0), 0, 0));
		chkTimeField = new JdbTextField();
		chkTimeField.setDataSet(masterDataSet);
		chkTimeField.setColumnName("CHK_TIME");
		chkTimeField.setEditable(false);
		basicInfoPanel.add(chkTimeField,
											 new GridBagConstraints(5, 13, 1, 1, 0.0, 0.0,
																							GridBagConstraints.CENTER,
																							GridBagConstraints.HORIZONTAL,
																							new Insets(0, 0, 0, 0), 0, 0));
		basicFillPanel = new JPanel();
		basicFillPanel.setLayout(new BorderLayout());
		basicInfoPanel.add(basicFillPanel,
											 new GridBagConstraints(1, 15, 8, 1, 0.0, 1.0,
																							GridBagConstraints.CENTER,
																							GridBagConstraints.BOTH,
																							new Insets(0, 0, 0, 0), 0, 0));
		controlInfoPanel = new JPanel();
		GridBagLayout gridBagLayout5 = new GridBagLayout();
		gridBagLayout5.rowHeights = new int[] {5, 0, 5};
		gridBagLayout5.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
		controlInfoPanel.setLayout(gridBagLayout5);
		// Control info tab with the contract's flags and the order kind.
		detailPane.addTab(DataModel.getDefault().getCaption("CONTROL_INFO"), null,
											controlInfoPanel, null);
		bxiEnabledLabel = new JLabel();
		bxiEnabledLabel.setText(DataModel.getDefault().getLabel("IBC.BXI_ENABLED"));
		controlInfoPanel.add(bxiEnabledLabel,
												 new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
																								GridBagConstraints.WEST,
																								GridBagConstraints.NONE,
																								new Insets(0, 0, 0, 0), 0, 0));
		bxiEnabledField = new JdbTextField();
		bxiEnabledField.setEditable(false);
		bxiEnabledField.setDataSet(masterDataSet);
		bxiEnabledField.setColumnName("BXI_ENABLED_DESC");
		controlInfoPanel.add(bxiEnabledField,
												 new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
																								GridBagConstraints.CENTER,
																								GridBagConstraints.HORIZONTAL,
																								new Insets(0, 0, 0, 0), 0, 0));
		drDiffJgdLabel = new JLabel();
		drDiffJgdLabel.setText(DataModel.getDefault().getLabel(
				"IBC.DR_DIFF_JGD"));
		controlInfoPanel.add(drDiffJgdLabel,
												 new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
																								GridBagConstraints.WEST,
																								GridBagConstraints.NONE,
																								new Insets(0, 0, 0, 0), 0, 0));
		drDiffJgdField = new JdbTextField();
		drDiffJgdField.setEditable(false);
		drDiffJgdField.setDataSet(masterDataSet);
		drDiffJgdField.setColumnName("DR_DIFF_JGD_DESC");
		controlInfoPanel.add(drDiffJgdField,
												 new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0,
																								GridBagConstraints.CENTER,
																								GridBagConstraints.HORIZONTAL,
																								new Insets(0, 0, 0, 0), 0, 0));
		iboKindLabel = new JLabel();
		iboKindLabel.setText(DataModel.getDefault().getLabel("IBO.IBO_KIND"));
		controlInfoPanel.add(iboKindLabel,
												 new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
																								GridBagConstraints.WEST,
																								GridBagConstraints.NONE,
																								new Insets(0, 0, 0, 0), 0, 0));
		// Order kind combo over IBO_KIND_DESC; showRowStatus disables it when PLAN_CTRL is false.
		iboKindCombo = new JdbComboBox();
		iboKindCombo.setColumnName("IBO_KIND_DESC");
		iboKindCombo.setDataSet(masterDataSet);
		iboKindCombo.setPrototypeDisplayValue("");
		controlInfoPanel.add(iboKindCombo,
												 new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0,
																								GridBagConstraints.CENTER,
																								GridBagConstraints.HORIZONTAL,
																								new Insets(0, 0, 0, 0), 0, 0));
		iboKindPanel = new JPanel();
		iboKindPanel.setLayout(new BorderLayout());
		controlInfoPanel.add(iboKindPanel,
												 new GridBagConstraints(7, 2, 1, 1, 0.0, 1.0,
																								GridBagConstraints.CENTER,
																								GridBagConstraints.NONE,
																								new Insets(0, 0, 0, 0), 0, 0));
		headerPanel = new JPanel();
		headerPanel.setLayout(new BorderLayout());
		detailPane.addTab(DataModel.getDefault().getCaption("IBO.REMARKS"), null,
											headerPanel, null);
		memoScrollPane = new JScrollPane();
		headerPanel.add(memoScrollPane, BorderLayout.CENTER);
		memoArea = new JdbTextArea();
		memoArea.setDataSet(masterDataSet);
		memoArea.setColumnName("REMARKS");
		memoScrollPane.setViewportView(memoArea);
		footerQtyLabel = new JLabel();
		footerQtyLabel.setText(DataModel.getDefault().getLabel("TTL_QTY"));
		footerExtendedPanel.add(footerQtyLabel,
														new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
																									 GridBagConstraints.CENTER,
																									 GridBagConstraints.NONE,
																									 new Insets(0, 0, 0, 0), 0, 0));
		footerQtySumLabel = new JdbLabel();
		footerQtySumLabel.setText("0");
		footerQtySumLabel.setDataSet(masterDataSet);
		footerQtySumLabel.setColumnName("TTL_QTY_SUM");
		footerExtendedPanel.add(footerQtySumLabel,
														new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
																									 GridBagConstraints.CENTER,
																									 GridBagConstraints.NONE,
																									 new Insets(0, 0, 0, 0), 0, 0));
		footerValLabel = new JLabel();
		footerValLabel.setText(DataModel.getDefault().getLabel("TTL_VAL"));
		footerExtendedPanel.add(footerValLabel,
														new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
																									 GridBagConstraints.CENTER,
																									 GridBagConstraints.NONE,
																									 new Insets(0, 0, 0, 0), 0, 0));
		footerValSumLabel = new JdbLabel();
		footerValSumLabel.setText("0");
		footerValSumLabel.setDataSet(masterDataSet);
		footerValSumLabel.setColumnName("TTL_VAL_SUM");
		footerExtendedPanel.add(footerValSumLabel,
														new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0,
																									 GridBagConstraints.CENTER,
																									 GridBagConstraints.NONE,
																									 new Insets(0, 0, 0, 0), 0, 0));
		footerFillerPanel = new JPanel();
		footerExtendedPanel.add(footerFillerPanel,
														new GridBagConstraints(6, 0, 1, 1, 1.0, 0.0,
																									 GridBagConstraints.CENTER,
																									 GridBagConstraints.NONE,
																									 new Insets(0, 0, 0, 0), 0, 0));
		// setAction copies each action's name into the item text, so text set before setAction is
		// replaced by the action's caption.
		abolishMenuItem2 = new JMenuItem();
		abolishMenuItem2.setText(DataModel.getDefault().getCaption("CONFIRM"));
		abolishMenuItem2.setAction(confirmAction);
		extOpMenu.add(abolishMenuItem2);
		redoMenuItem = new JMenuItem();
		redoMenuItem.setText(DataModel.getDefault().getCaption("REDO"));
		redoMenuItem.setAction(redoAction);
		extOpMenu.add(redoMenuItem);
		extOpMenu.addSeparator();
		checkMenuItem2 = new JMenuItem();
		checkMenuItem2.setText(DataModel.getDefault().getCaption("CHECK"));
		checkMenuItem2.setAction(checkAction);
		extOpMenu.add(checkMenuItem2);
		menuItem = new JMenuItem();
		menuItem.setText(DataModel.getDefault().getCaption("UNCHECK"));
		menuItem.setAction(uncheckAction);
		extOpMenu.add(menuItem);
		extOpMenu.addSeparator();
		checkMenuItem = new JMenuItem();
		checkMenuItem.setText(DataModel.getDefault().getCaption("SUSPEND"));
		checkMenuItem.setAction(suspendAction);
		extOpMenu.add(checkMenuItem);
		redoMenuItem2 = new JMenuItem();
		// Here setText runs after setAction and so takes effect; it holds the same caption.
		redoMenuItem2.setAction(resumeAction);
		redoMenuItem2.setText(DataModel.getDefault().getCaption("RESUME"));
		extOpMenu.add(redoMenuItem2);
		extOpMenu.addSeparator();
		abolishMenuItem = new JMenuItem();
		abolishMenuItem.setAction(abolishAction);
		abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
		extOpMenu.add(abolishMenuItem);
		extOpMenu.addSeparator();
		importIbcMenuItem = new JMenuItem();
		importIbcMenuItem.setAction(importIbcAction);
		importIbcMenuItem.setText(MessageFormat.format(DataModel.getDefault().
				getCaption("IMPORT_OBJECT"), new Object[] {DataModel.getDefault().getCaption("IBC")}));
		extOpMenu.add(importIbcMenuItem);
		extOpMenu.addSeparator();
		// These two items have no text of their own and show the receive actions' formatted names.
		bxiMenuItem = new JMenuItem();
		bxiMenuItem.setAction(completeReceiveAction);
		extOpMenu.add(bxiMenuItem);
		importMenuItem = new JMenuItem();
		importMenuItem.setAction(restartReceiveAction);
		extOpMenu.add(importMenuItem);

	}

	/**
	 * Contract-type rules whose fixedUnitPrice the table checkers read. Until loadFromDataSet
	 * runs, the defaults keep unit prices fixed.
	 */
	private InternalOrderFrame.IbcTypeControl ibcTypeControl = new InternalOrderFrame.IbcTypeControl();
	/**
	 * Handoff from the delivering warehouse picker to its change listener, reset after use.
	 */
	private Record delivWarehRecord = null;
	/**
	 * Handoff from the receiving warehouse picker to its change listener, reset after use.
	 */
	private Record headRecord = null;
	/**
	 * Handoff of a picked contract to the IBC_NUM listener, which also fills it when fetching, and
	 * resets it after copying.
	 */
	private Record ibcRecord = null;
	/**
	 * Product record handed to the PROD_CODE listener. While it is set, the color and class
	 * listeners skip their own lookups, and applyPrice reads LST_PRICE from it for the TP source.
	 */
	private Record productRecord = null;
	/**
	 * Product-class record handed to the class listener. While it is set, the color listener skips
	 * its lookup, and applyPrice falls back to it for TP when productRecord is null.
	 */
	private Record bxiRecord = null;
	/**
	 * Product-color record handed from the color picker to the color listener. While it is set,
	 * the class listener skips its lookup.
	 */
	private Record colorRecord = null;
	/**
	 * Spec picked for BLK_SPEC_NUM, used once by the box column listener instead of a lookup by
	 * number.
	 */
	private Record currentSpecRecord = null;
	/**
	 * Days in the default document date filter; -1 or any other value below 1 sets no range.
	 */
	private int dateRangeDays = -1;

	/**
	 * Loaded from INTERNAL_BUSINESS_PRICE_ABSENTABLE and copied into allowDefaultPrice.
	 */
	private boolean priceAbsentable = false;

	/**
	 * Warehouse and class of the last applyPrice lookup. A line with the same pair reuses
	 * priceValue and basePrice without calling the services.
	 */
	private BigDecimal lastWarehId = null;
	private BigDecimal lastProdClsId = null;
	/**
	 * Price written to lines by applyPrice, kept between calls as part of that cache.
	 */
	private PriceValue priceValue = null;

	/**
	 * Replaces the current lines with the contract's lines. When BXI_ENABLED is true these are box
	 * lines; otherwise they are product lines carrying the quantity still open on the contract.
	 */
	private class ImportIbcAction extends AbstractAction {
		ImportIbcAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption(
					"IMPORT_OBJECT"), DataModel.getDefault()
					.getCaption("IBC")), null);
		}

		public void actionPerformed(ActionEvent e) {
			final String ibcNum = ibcNumField.getText();

			// A blank contract number is rejected with a required-field message instead of
			// starting the worker.
			if (ibcNum.trim().length() > 0) {
				final InternalContract contract = (InternalContract) new RMIProxy(
						Consumer.getDefaultConsumer().getSession())
						.newStub(InternalContract.class);

				// The work step fetches the contract from the server; the hook then applies the
				// result to the data sets.
				worker.setWorker(new WireWorker.Worker() {
					public Object work() throws Throwable {
						ConditionTree conditionTree = new ConditionTree();
						ConditionLeafNode condiNode;

						conditionTree
								.setRoot(new ConditionJointNode("AND"));

						if (ibcNum.length() > 0) {
							condiNode = new ConditionLeafNode("IBC_NUM",
									22, "=");

							condiNode.setString(ibcNum);
							conditionTree.addChildLast(
									conditionTree.getRoot(), condiNode);
						}

						HashMap filter = new HashMap();

						filter.put("bound", conditionTree);

						VariantHolder recordSets = new VariantHolder();
						VariantHolder summary = new VariantHolder();

						recordSets.value = new TransientRecordSet[3];
						((RecordSet[]) recordSets.value)[1] = new TransientRecordSet();
						((RecordSet[]) recordSets.value)[2] = new TransientRecordSet();

						// Fetches by owner id and contract number. A false return ends the job
						// with the server's message; otherwise slot 1 holds product lines and slot
						// 2 box lines.
						if (!contract.get(
								new Object[] {
										(BigDecimal) Consumer
												.getDefaultConsumer()
												.getEnv("OWNER_ID"), ibcNum },
								recordSets, summary))
							throw new RuntimeException((String) summary.value);

						return recordSets.value;
					}
				});

				worker.setHook(new WireWorker.Hook() {
					public void hook(Object result) {
						// Detaches itself from the shared worker before applying the result, so
						// later jobs on the worker do not run this hook.
						worker.setHook(null);

						RecordSet[] recordSets = (RecordSet[]) result;
						boolean bxiEnabled = BoolStr
								.getBoolean(masterDataSet
										.getString("BXI_ENABLED"));

						RecordSet detailRecordSet = recordSets[1];
						RecordSet bxiRecordSet = recordSets[2];

						if (bxiEnabled) {
							// Box branch: every existing box line is removed, then each contract
							// box line is copied field by field and its per-spec quantities are
							// filled from EGN_STR.
							bxiDataSet.deleteAllRows();
							bxiDataSet.post();

							for (int i = 0; i < bxiRecordSet
									.recordCount(); i++) {
								bxiDataSet.insertRow(false);
								DataSetHelper.loadRowFromRecord(bxiDataSet,
										bxiRecordSet.getRecord(i));
								SpecHelper.fillInEigenString(bxiRecordSet
										.getRecord(i).getField("EGN_STR")
										.getString(), bxiDataSet, "QTY",
										true);
								bxiDataSet.post();
							}
						} else {
							// Product branch: each contract line becomes a new line with the same
							// PROD_CODE, which fires the product listener. For QTY 100 and
							// DELIV_QTY 30 the new line gets 70.
							detailDataSet.deleteAllRows();
							detailDataSet.post();

							for (int i = 0; i < detailRecordSet
									.recordCount(); i++) {
								detailDataSet.insertRow(false);
								detailDataSet.setString("PROD_CODE",
										detailRecordSet.getRecord(i)
												.getField("PROD_CODE")
												.getString());
								// Only the spread view prices here, through applyPrice; in the
								// plain table the PROD_CODE listener has already applied the
								// contract price.
								if (detailTable.getDataSet() == detailTdDataSet)
									try {
										applyPrice(detailDataSet);
									} catch (Exception ex) {
										throw new DataSetException(ex
												.getMessage());
									}

								// Remaining quantity: contracted minus already delivered.
								detailDataSet
										.setBigDecimal(
												"QTY",
												detailRecordSet
														.getRecord(i)
														.getField("QTY")
														.getNumber()
														.subtract(detailRecordSet
																.getRecord(i)
																.getField(
																		"DELIV_QTY")
																.getNumber()));
								detailDataSet.setString("REMARKS",
										detailRecordSet.getRecord(i)
												.getField("REMARKS")
												.getString());
							}
						}

						// Refreshes action states now that the lines have changed.
						showStatus();
					}
				});
				worker.start();
			} else
				throw new RuntimeException(MessageFormat.format(DataModel
						.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
						DataModel.getDefault().getCaption("IBC.IBC_NUM")));
		}
	}

	/**
	 * Switching the box flag clears lines: when the passed value reads true the product lines are
	 * deleted, otherwise the box lines are. With a true value and detailPanel selected, the box
	 * tab is selected. showRowStatus then enables the box tab only while BXI_ENABLED is true.
	 */
	private class MasterDataSetBxiEnabledColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet dataSet, Column column, Variant oldval) {
			if (BoolStr.getBoolean(oldval.getString())) {
				detailDataSet.deleteAllRows();
			} else {
				bxiDataSet.deleteAllRows();
			}

			if (BoolStr.getBoolean(oldval.getString())
					&& detailPane.getSelectedComponent() == detailPanel) {
				detailPane.setSelectedComponent(bxiPanel);
			}

			showRowStatus();
		}
	}

	/**
	 * Resolves a typed delivering warehouse number against the owner's units of the deliverable
	 * types in customerName and fills DELIV_WAREH_ID and DELIV_WAREH_NAME; an empty number clears
	 * both.
	 */
	private class MasterDataSetDelivWarehNumColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant newval) {
			if (newval.getString().length() == 0) {
				dataSet.setAssignedNull("DELIV_WAREH_ID");
				dataSet.setAssignedNull("DELIV_WAREH_NAME");
			} else {
				// delivWarehRecord holds the picker's choice; a typed number that differs from it
				// is looked up with SysUnitHelper.get instead.
				if ((delivWarehRecord == null)
						|| (!delivWarehRecord.getField("UNIT_NUM").getString()
								.equals(newval.getString()))) {
					VariantHolder recordSet = new VariantHolder();

					recordSet.value = new TransientRecordSet();

					VariantHolder summary = new VariantHolder();

					try {
						if (!SysUnitHelper.get(dataSet.getBigDecimal("UNIT_ID"),
								newval.toString(), customerName, true,
								InternalOrderFrame.this, recordSet, summary))
							throw new Exception((String) summary.value);

						delivWarehRecord = ((RecordSet) recordSet.value)
								.getRecord(0);
						// The typed text is replaced with the returned UNIT_NUM, and failures are
						// reported against delivWarehNumField.
						newval.setString(delivWarehRecord.getField("UNIT_NUM")
								.getString());
					} catch (Exception ex) {
						throw new DataAwareException(1004,
								ex.getMessage(), column, delivWarehNumField);
					}
				}

				dataSet.setBigDecimal("DELIV_WAREH_ID", delivWarehRecord
						.getField("UNIT_ID").getNumber());
				dataSet.setString("DELIV_WAREH_NAME", delivWarehRecord
						.getField("UNIT_NAME").getString());

				// Cleared after use, so the next entry is resolved again.
				delivWarehRecord = null;
			}

			// Both branches end by pointing the input panels at the current DELIV_WAREH_ID, which
			// is null after a clear.
			productInputPanel.setUnitId(masterDataSet
					.getBigDecimal("DELIV_WAREH_ID"));
			productBxiInputPanel.setUnitId(masterDataSet
					.getBigDecimal("DELIV_WAREH_ID"));
		}
	}

	/**
	 * Opens the delivering warehouse picker over the deliverable types and hands the first choice
	 * to the change listener through delivWarehRecord.
	 */
	private class MasterDataSetDelivWarehNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet set, Column arg1) {
			boolean isOnlyBaseData = false;

			// In DELIVER and DELIVER AND RECEIVER modes the picker also checks the add privilege
			// for a new header or the modify privilege otherwise; other modes pass an empty
			// privilege. deliveryMode is set in prepared and must be non-null here.
			if (deliveryMode.equals("DELIVER")
					|| deliveryMode.equals("DELIVER AND RECEIVER")) {
				isOnlyBaseData = true;
			}

			RecordSet records = null;
			if ((records = SysOwnerUnitSelectDialog.select(
					InternalOrderFrame.this, set.getBigDecimal("UNIT_ID"),
					customerName, "WAREH_OF_DELIV_MODE", "ITOD", null, false,
					true, isOnlyBaseData ? set.isEditingNewRow() ? "INTERNAL_ORDER_ADD"
							: "INTERNAL_ORDER_MODIFY"
							: "")) != null) {
				delivWarehRecord = records.getRecord(0);
				Variant temp = new Variant(16);

				temp.setString(delivWarehRecord.getField("UNIT_NUM").getString());

				return temp;
			}

			return null;
		}
	}

	/**
	 * Clears the cached contract key on every navigation, so the next price or box check fetches
	 * the lines of the contract now shown.
	 */
	@Override
	protected void afterNavigate() {
		super.afterNavigate();
		ibcKey = null;
	}

	/**
	 * Box keys are validated by the detail spread view's listener, which resolves PROD_CODE on the
	 * box storage from class, color, spec number and edition.
	 */
	private class BxiTdDataSetTdKeysValidateListener implements
			TdKeysValidateListener {
		public void validate(TdDataSet ds, ReadWriteRow row) {
			detailTdDataSet.getKeysValidateListener().validate(ds, row);
		}
	}

	/**
	 * Keeps satellite, bulk spec and per-spec quantities of a box line consistent, and rejects
	 * negative box counts when they are not allowed.
	 */
	private class BxiTdDataSetColumnChangeListener extends
			com.borland.dx.dataset.ColumnChangeAdapter {
		@SuppressWarnings({ "unchecked", "rawtypes" })
		public void changed(DataSet ds, Column col, Variant v) {
			// A new satellite number replaces the line's per-spec quantities with the satellite's
			// own.
			if (col.getColumnName().equals("SAT_NUM")) {
				// SAT_ID is nulled first, so any quantity changes made while filling do not trip
				// the QTY$ branch below, which clears the satellite.
				ds.setAssignedNull("SAT_ID");
				if (v.getString().length() == 0) {
					return;
				}
				// A bulk spec and a satellite exclude each other. Clearing BLK_SPEC_NUM runs the
				// BLK_SPEC_NUM branch of this listener, which nulls BLK_SPEC_ID.
				if (!ds.isNull("BLK_SPEC_ID")) {
					ds.setAssignedNull("BLK_SPEC_NUM");
				}
				// The satellite is looked up by the line's spec group and the number entered.
				Record r = SatHelper.getBySatNumber(ds.getString("SPEC_GRP_ID"),
						v.getString());
				String eigenString = r.getField("EGN_STR").getString();

				SpecHelper.fillInEigenString(eigenString, ds, "QTY", true);
				// SAT_ID and EGN_STR are written only after the quantities are filled, so the line
				// ends up marked with this satellite.
				ds.setBigDecimal("SAT_ID", r.getField("SAT_ID").getNumber());
				ds.setString("EGN_STR", eigenString);
			} else if (col.getColumnName().equals("BLK_SPEC_NUM")) {
				// An emptied bulk spec number drops BLK_SPEC_ID, and also SAT_ID when it holds the
				// UNKNOWN_ID marker that a bulk spec line carries.
				if (v.isNull() || v.getString().length() <= 0) {
					// 规格号被清空时，擦除BLK_SPEC_ID；若SAT_ID为UNKNOWN_ID，一并擦除
					ds.setAssignedNull("BLK_SPEC_ID");
					if (!ds.isNull("SAT_ID") && ds.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) {
						ds.setAssignedNull("SAT_ID");
					}
					return;
				}
				// Uses the spec chosen in the picker when there is one; otherwise it finds the
				// product by class code, color code, # plus the spec number, and edition.
				if (currentSpecRecord == null) {
					VariantHolder recordSet = new VariantHolder();
					recordSet.value = new TransientRecordSet();

					VariantHolder error = new VariantHolder();

					try {
						if (!ProductHelper.getByNumber(
								new Object[] { ds.getString("PROD_CLS_CODE"),
										ds.getString("COLOR_CODE"),
										"#" + v.getString(),
										ds.getString("EDITION") }, false, null,
								recordSet, error)) {
							throw new Exception((String) error.value);
						}

						currentSpecRecord = ((RecordSet) recordSet.value)
								.getRecord(0);
					} catch (Exception ex) {
						// Lookup failures surface as a DataSetException carrying the server's
						// message.
						throw new com.borland.dx.dataset.DataSetException(ex
								.getMessage());
					}
				}
				BigDecimal specId = currentSpecRecord.getField("SPEC_ID")
						.getNumber();

				// Consumed once, so a later typed number is looked up again.
				currentSpecRecord = null;
				// Nulling SAT_NUM runs the SAT_NUM branch, which nulls SAT_ID and returns because
				// the number is empty.
				ds.setAssignedNull("SAT_NUM");
				ds.setAssignedNull("BLK_SPEC_ID");

				// A bulk spec line holds one unit of a single spec, so spec id 42 gives the eigen
				// string 42=1.
				String eigenString = specId + "=1";

				SpecHelper.fillInEigenString(eigenString, ds, "QTY", true);
				// UNKNOWN_ID in SAT_ID marks the line as a bulk spec line;
				// BxiTdDataSetLoadRowListener relies on this marker to rebuild BLK_SPEC_ID on
				// load.
				ds.setBigDecimal("SAT_ID", Global.UNKNOWN_ID);
				ds.setString("EGN_STR", eigenString);
				ds.setBigDecimal("BLK_SPEC_ID", specId);
			} else if (col.getColumnName().startsWith("QTY$")) {
				// A per-spec quantity that no longer matches the stored value breaks the link to
				// the satellite or bulk spec, so SAT_ID, SAT_NUM and, for bulk lines, BLK_SPEC_NUM
				// are cleared.
				if ((!ds.isNull("SAT_ID"))
						&& ((v.getBigDecimal().compareTo(ds
								.getBigDecimal(col.getColumnName())) != 0) || (v
								.isNull() != ds.isNull(col.getColumnName()))))
					// 单件数量发生改变，擦除SAT_ID
				{
					ds.setAssignedNull("SAT_ID");
					ds.setAssignedNull("SAT_NUM");
					if (!ds.isNull("BLK_SPEC_ID")) {
						ds.setAssignedNull("BLK_SPEC_NUM");
					}
				}
			} else if (col.getColumnName().equals("BOX")) {
				// BOX below zero is rejected unless allowNegativeBox; for example -2 raises the
				// must-be-no-less-than-0 message.
				if ((!v.isNull())
						&& (!allowNegativeBox)
						&& (v.getBigDecimal().compareTo(BigDecimal.ZERO) < 0)) {
					throw new DataSetException(MessageFormat.format(
							DataModel.getDefault().getSentence(
									"MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
							new Object[] {
									DataModel.getDefault().getCaption(
											"IBO_BXI.BOX"),
									Integer.valueOf(0) }));
				}
			}
		}
	}

	/**
	 * Applies what prepareData gathered. It loads the lookup sets by slot, adds the extra
	 * product-class columns, sets up the spread views of both line sets, installs the box total
	 * calculations, hides cost columns for users without that right, and applies the
	 * parameter-driven defaults and filter variables.
	 */
	protected void prepared(Object prepareInfo) {
		Object info[] = (Object[]) prepareInfo;
        
        
		// Slot order must match the array built in prepareData.
		DataSetHelper.loadFromRecordSet(codeDataSet,
										(RecordSet) info[0]);
		DataSetHelper.loadFromRecordSet(progressDataSet,
										(RecordSet) info[1]);
		DataSetHelper.loadFromRecordSet(drDiffJgdDataSet,
										(RecordSet) info[2]);
		DataSetHelper.loadFromRecordSet(miscCodeDataSet,
										(RecordSet) info[3]);
		DataSetHelper.loadFromRecordSet(colorDataSet,
										(RecordSet) info[4]);
		DataSetHelper.loadFromRecordSet(batchDataSet,
										(RecordSet) info[5]);

		// Columns that travel with PROD_CLS_CODE in the spread key;
		// DocProductClassColumnsExtender.extend receives this buffer together with the class
		// formula.
		StringBuffer specGroupColumns = new StringBuffer("PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE");
		DocProductClassColumnsExtender.extend(docClassCode, detailDataSet, specGroupColumns, null);
		// Multi-line headers group spec columns by SPEC_GRP_ID in both tables.
		detailTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
		detailTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
		detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");

		bxiTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
		bxiTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
		bxiTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		bxiTable.setHeaderGroupColumnName("SPEC_GRP_ID");

		// The detail spread view groups rows by class, color, edition and spec number, with the
		// product-level columns named after each key.
		detailTdDataSet.setKeyColumns(new String[] {
									  "PROD_CLS_CODE:*=" + specGroupColumns.toString(),
									  "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
									  "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
									  "EDITION:#*=EDITION_DESC",
									  "*=REMARKS;ROW_NUM;MAX_ROW_NUM"
							  });
		// The quantity, value, tax and MKV columns, including the delivered and received ones,
		// become the spread view's value columns.
		detailTdDataSet.setValueColumns(new String[] {
				"QTY=#S", "VAL=S", "TAX=S", "MKV=S",
				"DELIV_QTY=#S", "DELIV_VAL=S", "DELIV_TAX=S", "DELIV_MKV=S",
				"RCV_QTY=#S", "RCV_VAL=S", "RCV_TAX=S", "RCV_MKV=S"
		});
		// Only QTY, VAL, TAX and MKV among them are enabled.
		detailTdDataSet.setEnabledValueColumns(new String[] {
				"QTY", "VAL", "TAX", "MKV"
		});
		// Spec numbers in slot 6 become the expanded columns, captioned from slot 7, with slot 8
		// as the default expanded value.
		detailTdDataSet.setExpandedKeyValues(
			(ArrayList)info[6]);
		detailTdDataSet.setExpandedKeyCaptions(
			(HashMap)info[7]);
		detailTdDataSet.setExpandedKeyName("SPEC_NUM");
		detailTdDataSet.setDefaultExpandedKeyValue((Variant)info[8]);

		bxiDataSet3.getColumn("QTY").setReadOnly(!freeProductBxiEnabled);

		StringBuffer bxiColumns = new StringBuffer("PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE;BXI_UNIT_CODE;BXI_UNIT_NAME");
		DocProductClassColumnsExtender.extend(docClassCode, bxiDataSet3, bxiColumns, null);

		// The bulk default shows the bulk spec columns and enables bulk entry in the box input
		// panel.
		if (bulkBxiDefault) {
			bxiDataSet3.getColumn("BLK_SPEC_NUM").setVisible(1);
			bxiDataSet3.getColumn("BLK_SPEC_NAME").setVisible(1);
			productBxiInputPanel.setBulkBxiEnabled(true);
		}

		// Satellite names are shown in modes N and B.
		boolean showSats = bxiMode.equalsIgnoreCase("N") || bxiMode.equalsIgnoreCase("B");
		if (showSats) {
			bxiDataSet3.getColumn("SAT_NAME").setVisible(1);
		}

		// Per-spec detail is hidden only in mode N with free box lines disabled; the same flag
		// changes the QTY value column definition below.
		boolean visible = freeProductBxiEnabled || !bxiMode.equalsIgnoreCase("N");
		productBxiInputPanel.setBxiDetailVisible(visible);

		// Box lines are keyed by class, color, edition and eigen string, with spec number as the
		// expanded key and the box counts, totals and line numbers as plain columns.
		bxiDataSet.setKeyColumns(new String[] {
			"PROD_CLS_CODE:*=" + bxiColumns.toString(),
			"COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
			"EDITION:#*=EDITION_DESC",
			"EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME",
			"SPEC_NUM::SPEC_GRP_ID=SPEC_ID",
			"*=BOX;BOX_QTY;BOX_VAL;DELIV_BOX;DELIV_BOX_QTY;DELIV_BOX_VAL;RCV_BOX;RCV_BOX_QTY;RCV_BOX_VAL;REMARKS;LINE_NUM;MAX_LINE_NUM;BOX_SUM;BOX_QTY_SUM;BOX_VAL_SUM"
		});
		bxiDataSet.setValueColumns(new String[] {
			"QTY=" + (visible ? "#" : "") + "S"
		});
		bxiDataSet.setEnabledValueColumns(new String[] {"QTY"});
		bxiDataSet.setExpandedKeyValues(
			(ArrayList)info[6]);
		bxiDataSet.setExpandedKeyCaptions(
			(HashMap)info[7]);
		bxiDataSet.setExpandedKeyName("SPEC_NUM");
		bxiDataSet.setDefaultExpandedKeyValue((Variant)info[8]);

		try {
			// Wrap the existing calc listener and add the box quantity/value totals.
			final CalcFieldsListener previousListener = bxiDataSet.getCalcFieldsListener();
			if (previousListener != null) {
				bxiDataSet.removeCalcFieldsListener(previousListener);
			}
			bxiDataSet.addCalcFieldsListener(new CalcFieldsListener() {
				// Fills the box totals after chaining the previous calc listener: BOX_QTY is BOX
				// times QTY$SUM, and BOX_VAL is FNL_PRICE times BOX_QTY. For 3 boxes of 12 units
				// at 5.00 that gives 36 and 180. The delivered and received columns follow the
				// same rule, and a null box count leaves both totals null.
				public void calcFields(ReadRow readRow, DataRow calcRow, boolean reliable) {
					if (previousListener != null) {
						previousListener.calcFields(readRow, calcRow, reliable);
					}

					if (readRow.isNull("BOX")) {
						calcRow.setAssignedNull("BOX_QTY");
						calcRow.setAssignedNull("BOX_VAL");
					} else {
						calcRow.setBigDecimal("BOX_QTY", readRow.getBigDecimal("BOX").multiply(calcRow.getBigDecimal("QTY$SUM")));
						calcRow.setBigDecimal("BOX_VAL", readRow.getBigDecimal("FNL_PRICE").multiply(calcRow.getBigDecimal("BOX_QTY")));
					}
					if (readRow.isNull("DELIV_BOX")) {
						calcRow.setAssignedNull("DELIV_BOX_QTY");
						calcRow.setAssignedNull("DELIV_BOX_VAL");
					} else {
						calcRow.setBigDecimal("DELIV_BOX_QTY", readRow.getBigDecimal("DELIV_BOX").multiply(calcRow.getBigDecimal("QTY$SUM")));
						calcRow.setBigDecimal("DELIV_BOX_VAL", readRow.getBigDecimal("FNL_PRICE").multiply(calcRow.getBigDecimal("DELIV_BOX_QTY")));
					}
					if (readRow.isNull("RCV_BOX")) {
						calcRow.setAssignedNull("RCV_BOX_QTY");
						calcRow.setAssignedNull("RCV_BOX_VAL");
					} else {
						calcRow.setBigDecimal("RCV_BOX_QTY", readRow.getBigDecimal("RCV_BOX").multiply(calcRow.getBigDecimal("QTY$SUM")));
						calcRow.setBigDecimal("RCV_BOX_VAL", readRow.getBigDecimal("FNL_PRICE").multiply(calcRow.getBigDecimal("RCV_BOX_QTY")));
					}
				}
			});
		} catch (Exception e) {
		}
		// The sum labels are bound only now, after the calc listener that feeds their columns
		// exists.
		boxSumLabel.setColumnName("BOX_SUM");
		boxQtySumLabel.setColumnName("BOX_QTY_SUM");
		boxValSumLabel.setColumnName("BOX_VAL_SUM");

		bxiDataSet3.getColumn("QTY").setReadOnly(false);
		DataSetHelper.loadFromRecordSet(editionDataSet,
				(RecordSet) info[9]);
		DataSetHelper.loadFromRecordSet(bxiDataSet2,
				(RecordSet) info[10]);
		DataSetHelper.loadFromRecordSet(satDataSet,
				(RecordSet) info[11]);

		// Both markers start hidden until showRowStatus reads the current header.
		suspendedLabel.setVisible(false);
		cancelledLabel.setVisible(false);


		// When DOC_STOCK_COST_VIEW_CONTROL is on and the user lacks DOC_STOCK_COST_VIEW, every
		// price, value, tax and MKV column and label is hidden, and nine basic-info fields are
		// unbound from their columns.
		boolean docStockCostViewControl = BoolStr.getBoolean(SysParameterHelper.getValue("DOC_STOCK_COST_VIEW_CONTROL"));
		VariantHolder minlevel = new VariantHolder();
		if (docStockCostViewControl && !SysUserPaHelper.validate(null,
														 "DOC_STOCK_COST_VIEW",
														 Global.UNKNOWN_ID,
														 minlevel)) {
			detailDataSet.getColumn("UNIT_PRICE").setVisible(0);
			detailDataSet.getColumn("DISC_RATE").setVisible(0);
			detailDataSet.getColumn("FNL_PRICE").setVisible(0);
			detailDataSet.getColumn("VAL").setVisible(0);
			detailDataSet.getColumn("MK_UNIT_PRICE").setVisible(0);
			detailDataSet.getColumn("MKV").setVisible(0);
			detailDataSet.getColumn("TAX_RATE").setVisible(0);
			detailDataSet.getColumn("TAX").setVisible(0);
			detailDataSet.getColumn("DELIV_VAL").setVisible(0);
			detailDataSet.getColumn("DELIV_TAX").setVisible(0);
			detailDataSet.getColumn("DELIV_MKV").setVisible(0);
			detailDataSet.getColumn("RCV_VAL").setVisible(0);
			detailDataSet.getColumn("RCV_TAX").setVisible(0);
			detailDataSet.getColumn("RCV_MKV").setVisible(0);
			valSumCaptionLabel.setVisible(false);
			valSumLabel.setVisible(false);
			taxSumCaptionLabel.setVisible(false);
			taxSumLabel.setVisible(false);
			ttlMkvLabel.setVisible(false);
			colorValueLabel.setVisible(false);
			bxiDataSet.getColumn("UNIT_PRICE").setVisible(0);
			bxiDataSet.getColumn("DISC_RATE").setVisible(0);
			bxiDataSet.getColumn("FNL_PRICE").setVisible(0);
			bxiDataSet.getColumn("MK_UNIT_PRICE").setVisible(0);
			masterDataSet.getColumn("TTL_VAL").setVisible(0);
			masterDataSet.getColumn("TTL_TAX").setVisible(0);
			masterDataSet.getColumn("TTL_MKV").setVisible(0);
			masterDataSet.getColumn("TTL_DELIV_VAL").setVisible(0);
			masterDataSet.getColumn("TTL_DELIV_TAX").setVisible(0);
			masterDataSet.getColumn("TTL_DELIV_MKV").setVisible(0);
			masterDataSet.getColumn("TTL_RCV_VAL").setVisible(0);
			masterDataSet.getColumn("TTL_RCV_TAX").setVisible(0);
			masterDataSet.getColumn("TTL_RCV_MKV").setVisible(0);
			footerValLabel.setVisible(false);
			footerValSumLabel.setVisible(false);
			amountField.setColumnName(null);
			totalTaxField.setColumnName(null);
			quantityField.setColumnName(null);
			noteField.setColumnName(null);
			exchangeRateField.setColumnName(null);
			currencyField.setColumnName(null);
			customerField.setColumnName(null);
			totalDelivTaxField.setColumnName(null);
			totalRcvMkvField.setColumnName(null);
		}

		// doClick runs the same listeners as a user click, so the parameter defaults switch panels
		// exactly as the toolbar does.
		if (BoolStr.getBoolean(SysParameterHelper.getValue("DEFAULT_SPREADED"))) {
			spreadCheckBox.doClick();
		}

		if (BoolStr.getBoolean(SysParameterHelper.getValue(
				"PRODUCT_INPUT_DEFAULT_VISIBLE"))) {
			assistInputCheckBox.doClick();
		}

		if (BoolStr.getBoolean(SysParameterHelper.getValue(
				"PRODUCT_BXI_INPUT_DEFAULT_VISIBLE"))) {
			bxiAssisCheckBox.doClick();
		}

		// Price source and warehouse privilege mode; both are read here, so applyPrice and the
		// warehouse pickers depend on prepared having run.
		keyword = SysParameterHelper.getValue("INTERNAL_BUSINESS_PRICE_SOURCE");
		deliveryMode = SysParameterHelper.getValue("INTERNAL_BUSINESS_DATA_PRIVILEGE_FIELD");

		// In DELIVER mode the delivering-warehouse privilege variable is set to
		// INTERNAL_ORDER_VIEW; in RECEIVER mode the receiving one is. Otherwise both are null.
		// deliveryMode must be non-null for these comparisons.
		dataSetFilterPanel.getVariables().put("PRIV_VDR_WAREH",
				deliveryMode.equals("DELIVER") ? "INTERNAL_ORDER_VIEW" : null);
		dataSetFilterPanel.getVariables().put("PRIV_RCV_WAREH",
				deliveryMode.equals("RECEIVER") ? "INTERNAL_ORDER_VIEW" : null);
		dataSetFilterPanel.getVariables().put("DELIV_WAREH_TYPES", customerName);
		dataSetFilterPanel.getVariables().put("RCV_WAREH_TYPES", ownerType);

		// Stock limits and formula locks read in prepareData are handed to both input panels.
		productInputPanel.setStockLimit(lastMessage);
		productBxiInputPanel.setStockLimit(bxiStockLimit);
		productInputPanel.setFreezeAtWrong(productFreezeAtWrong);
		productBxiInputPanel.setFreezeAtWrong(bxiFreezeAtWrong);
		// Box unit code and name are hidden unless DOC_BXI_UNIT_VISIBLE is true for IBO.
		if (!bxiColumnsVisible) {
			bxiDataSet.getColumn("BXI_UNIT_CODE").setVisible(0);
			bxiDataSet.getColumn("BXI_UNIT_NAME").setVisible(0);
		}
	}

	/**
	 * Attaches pickers to five list conditions. Each pick returns one code, or a String array when
	 * several rows are chosen, and returns false when the dialog is cancelled.
	 */
	protected void prepareConditions() {
		ConditionItemsHelper.bindPicker(conditionItems,
										new String[] {
										"SRC_DOC_UNIT_CODE",
										"DELIV_WAREH_NUM",
										"RCV_WAREH_NUM", "OPR_NUM",
										"CHKR_NUM"},
										new ConditionValuePickable() {
			public boolean pick(final ConditionItem conditionItem,
								final VariantHolder<Object> value) {
				RecordSet selectedValues = null;
				Object returnValue = null;

				// Source units are matched with endsWith, so prefixed condition names also match;
				// the other items need the exact name.
				if (conditionItem.name.endsWith("SRC_DOC_UNIT_CODE")) {
					selectedValues = SysOwnerUnitSelectDialog.
									 select(InternalOrderFrame.this,
							(BigDecimal) Consumer.getDefaultConsumer().getEnv(
							"OWNER_ID"), "PT", null,
											true, true);
					if (selectedValues != null) {
						if (selectedValues.recordCount() > 1) {
							returnValue = new String[selectedValues.
										  recordCount()];
							for (int i = 0; i < selectedValues.recordCount(); ++i) {
								((String[]) returnValue)[i] = selectedValues.
										getRecord(i).getField("UNIT_CODE").
										getString();
							}
						} else {
							returnValue = selectedValues.getRecord(0).getField(
									"UNIT_CODE").getString();
						}
					}
				} else if (conditionItem.name.equals("DELIV_WAREH_NUM") ||
						   conditionItem.name.equals("RCV_WAREH_NUM")) {
					// Warehouse pickers use type WH; only the receiving one passes
					// INTERNAL_ORDER_VIEW as a privilege.
					selectedValues = SysOwnerUnitSelectDialog.
									 select(InternalOrderFrame.this,
							(BigDecimal) Consumer.getDefaultConsumer().getEnv(
							"OWNER_ID"), "WH", null,
											true, true,
											conditionItem.name.equals("RCV_WAREH_NUM") ?
											"INTERNAL_ORDER_VIEW" : null);
					if (selectedValues != null) {
						if (selectedValues.recordCount() > 1) {
							returnValue = new String[selectedValues.
										  recordCount()];
							for (int i = 0; i < selectedValues.recordCount(); ++i) {
								((String[]) returnValue)[i] = selectedValues.
										getRecord(i).getField("UNIT_NUM").
										getString();
							}
						} else {
							returnValue = selectedValues.getRecord(0).getField(
									"UNIT_NUM").getString();
						}
					}
				} else if (conditionItem.name.equals("OPR_NUM") ||
						   conditionItem.name.equals("CHKR_NUM")) {
					// Operator and checker conditions pick personnel of type US and return
					// PRSNL_NUM values.
					selectedValues = SysOwnerPersonnelSelectDialog.
									 select(InternalOrderFrame.this,
											(BigDecimal) Consumer.
											getDefaultConsumer().getEnv(
							"OWNER_ID"), "US", null,
											true, true);
					if (selectedValues != null) {
						if (selectedValues.recordCount() > 1) {
							returnValue = new String[selectedValues.
										  recordCount()];
							for (int i = 0; i < selectedValues.recordCount(); ++i) {
								((String[]) returnValue)[i] = selectedValues.
										getRecord(i).getField("PRSNL_NUM").
										getString();
							}
						} else {
							returnValue = selectedValues.getRecord(0).getField(
									"PRSNL_NUM").getString();
						}
					}
				}

				// The holder is written only when something was picked, so a cancelled dialog
				// keeps the current condition value.
				if (returnValue != null) {
					value.value = returnValue;
				}
				return returnValue != null;
			}
		});
	}

	/**
	 * For a header with BXI_ENABLED true, rebuilds the product lines from the box lines before
	 * saving. Other headers save their product lines as entered. It always returns true.
	 */
	protected boolean beforeSave() {
		
		if (BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"))) {
			boolean oldEnabled = true;
			// oldEnabled defaults to true, and only when the header status has the 0x2 bit set is
			// it read from the pre-edit row. A header switched on to box entry during this edit
			// therefore has its product lines deleted, while one that was already box-enabled has
			// them reset.
			if ((this.masterDataSet.getStatus() & 0x2) != 0) {
				DataRow originalRow = new DataRow(this.masterDataSet);
				this.masterDataSet.getOriginalRow(this.masterDataSet, originalRow);
				oldEnabled = BoolStr.getBoolean(originalRow.getString("BXI_ENABLED"));
			}
			if (oldEnabled) {
				this.detailDataSet.reset();
			} else {
				this.detailDataSet.deleteAllRows();
			}
			// Hands the box lines' QTY and BOX values to DataSetHelper.mergeTdDeltaToDataSet.
			// Detail rows are matched on class, color, spec and edition, PROD_ID and PROD_CODE are
			// named as the detail identity columns, and the merged amount is written into QTY.
			DataSetHelper.mergeTdDeltaToDataSet(
					this.bxiDataSet,
					new String[] {"QTY"}, 
					new String[] {"BOX"},
					this.detailDataSet,
					new String[] {"PROD_CLS_ID", "COLOR_ID", "SPEC_ID", "EDITION"},
					new String[] {"PROD_ID", "PROD_CODE"},
					new String[] {"QTY"});
		}
		return true;
	}

	/**
	 * Sets the four base rights from the INTERNAL_ORDER view, add, modify and delete privileges,
	 * each checked without a unit scope.
	 */
	protected void checkPrivileges() throws Exception {
		VariantHolder minlevel = new VariantHolder();
		canView = SysUserPaHelper.validate(null, "INTERNAL_ORDER_VIEW",
										   Global.UNKNOWN_ID, minlevel);
		canInsert = SysUserPaHelper.validate(null, "INTERNAL_ORDER_ADD",
											 Global.UNKNOWN_ID, minlevel);
		canModify = SysUserPaHelper.validate(null, "INTERNAL_ORDER_MODIFY",
											 Global.UNKNOWN_ID, minlevel);
		canDelete = SysUserPaHelper.validate(null, "INTERNAL_ORDER_DELETE",
											 Global.UNKNOWN_ID, minlevel);
	 }

	/**
	 * With no header shown and none being inserted, every workflow action is disabled after the
	 * base frame updates its own actions.
	 */
	protected void showStatus() {
		super.showStatus();

		if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
			confirmAction.setEnabled(false);
			redoAction.setEnabled(false);
			checkAction.setEnabled(false);
			uncheckAction.setEnabled(false);
			suspendAction.setEnabled(false);
			resumeAction.setEnabled(false);
			abolishAction.setEnabled(false);
			importIbcAction.setEnabled(false);
			completeReceiveAction.setEnabled(false);
			restartReceiveAction.setEnabled(false);
		}
	}

	/**
	 * A box-enabled header keeps its product lines read-only. Contract import is offered while
	 * either product lines or box lines can be added.
	 */
	protected void showDetailStatus() {
		boolean bxiEnabled = BoolStr.getBoolean(masterDataSet.getString(
				"BXI_ENABLED"));

		// Set before the base frame runs, so its action states already reflect the box flag.
		detailEditables.put(detailDataSet, !bxiEnabled);

		super.showDetailStatus();

		boolean enableBxi = (detailNewAction.isEnabled() &&
							 detailBatchAction.isEnabled()) ||
							bxiNewAction.isEnabled();
                                
		// Setting the opposite value first makes the final call always fire a property change,
		// even when the state does not change.
		importIbcAction.setEnabled(!enableBxi);

		importIbcAction.setEnabled(enableBxi);

	}
	/**
	 * Retail reference price; its final price becomes MK_UNIT_PRICE on priced lines. It is kept
	 * with priceValue in the applyPrice cache.
	 */
	private PriceValue basePrice = null;

/**
 * Header rows can be modified only in progress PG while neither suspended nor cancelled.
 */
protected boolean canModifyRow() {
String progress = this.masterDataSet.getString("PROGRESS");
boolean suspended = BoolStr.getBoolean(this.masterDataSet.getString("SUSPENDED"));
boolean cancelled = BoolStr.getBoolean(this.masterDataSet.getString("CANCELLED"));
if (progress.equals("PG") && !suspended && !cancelled)
return true;
return false;
}

/**
 * Deletion also allows progress CN, under the same suspended and cancelled conditions.
 */
protected boolean canDeleteRow() {
String progress = this.masterDataSet.getString("PROGRESS");
boolean suspended = BoolStr.getBoolean(this.masterDataSet.getString("SUSPENDED"));
boolean cancelled = BoolStr.getBoolean(this.masterDataSet.getString("CANCELLED"));
if ((progress.equals("PG") || progress.equals("CN")) && !suspended && !cancelled)
return true;
return false;
}

	/**
	 * Refreshes the box tab, the status markers and every workflow action for the current header,
	 * or for all selected headers when several are selected and nothing is modified. A modified
	 * header leaves every workflow action disabled.
	 */
	@Override
protected void showRowStatus() {
boolean bxiEnabled = BoolStr.getBoolean(this.masterDataSet.getString("BXI_ENABLED"));
// Without box entry, the box tab cannot stay selected and is disabled.
if (!bxiEnabled && this.detailPane.getSelectedComponent() == this.bxiPanel)
this.detailPane.setSelectedComponent(this.detailPanel);
this.detailPane.setEnabledAt(this.detailPane.indexOfComponent(this.bxiPanel), bxiEnabled);

String progress = this.masterDataSet.getString("PROGRESS");
boolean suspended = BoolStr.getBoolean(this.masterDataSet.getString("SUSPENDED"));
boolean cancelled = BoolStr.getBoolean(this.masterDataSet.getString("CANCELLED"));
this.suspendedLabel.setVisible(suspended);
this.cancelledLabel.setVisible(cancelled);

boolean enableConfirm = false;
boolean enableRedo = false;
boolean enableCheck = false;
boolean enableUncheck = false;
boolean enableSuspend = false;
boolean enableResume = false;
boolean enableAbolish = false;
boolean enableCompleteReceive = false;
boolean enableRestartReceive = false;

VariantHolder errorCode = new VariantHolder();
if (!isModified()) {
// With several headers selected, an action is enabled only if every selected header allows it. For
// example, one PG header and one CN header disable both confirm and redo.
if (this.listTable.getSelectedRowCount() > 1) {
// Row events are switched off and masterLoading is raised while the loop moves the cursor; the
// finally block restores the row, the events and the flag.
boolean origMasterLoading = this.masterLoading;
this.masterLoading = true;
this.masterDataSet.enableDataSetEvents(false);
int origRow = this.masterDataSet.getRow();
try {
enableConfirm = true;
enableRedo = true;
enableCheck = true;
enableUncheck = true;
enableSuspend = true;
enableResume = true;
enableAbolish = true;
// Receive actions also need editable from INTERNAL_ORDER_SDMR_ENABLED.
enableCompleteReceive = this.editable;
enableRestartReceive = this.editable;

// every selected row must allow the action
for (int selectedRow : this.listTable.getSelectedRows()) {
this.masterDataSet.goToRow(selectedRow);
String rowProgress = this.masterDataSet.getString("PROGRESS");
boolean rowSuspended = BoolStr.getBoolean(this.masterDataSet.getString("SUSPENDED"));
boolean rowCancelled = BoolStr.getBoolean(this.masterDataSet.getString("CANCELLED"));
// Per-row rules: confirm needs PG; redo and check need CN; uncheck needs CK; suspend needs any
// progress but RD; resume needs suspended; abolish needs PG, CN or CK. Apart from resume and
// abolish, each also needs the header neither suspended nor cancelled, and every one needs its
// INTERNAL_ORDER privilege.
enableConfirm = enableConfirm && rowProgress.equals("PG") && !rowSuspended && !rowCancelled &&
hasPermission("INTERNAL_ORDER_CONFIRM", errorCode);
enableRedo = enableRedo && rowProgress.equals("CN") && !rowSuspended && !rowCancelled &&
hasPermission("INTERNAL_ORDER_REDO", errorCode);
enableCheck = enableCheck && rowProgress.equals("CN") && !rowSuspended && !rowCancelled &&
hasPermission("INTERNAL_ORDER_CHECK", errorCode);
enableUncheck = enableUncheck && rowProgress.equals("CK") && !rowSuspended && !rowCancelled &&
hasPermission("INTERNAL_ORDER_UNCHECK", errorCode);
enableSuspend = enableSuspend && !rowSuspended && !rowCancelled && !rowProgress.equals("RD") &&
hasPermission("INTERNAL_ORDER_SUSPEND", errorCode);
enableResume = enableResume && rowSuspended && !rowCancelled &&
hasPermission("INTERNAL_ORDER_RESUME", errorCode);
enableAbolish = enableAbolish && !rowCancelled && (rowProgress.equals("PG") ||
rowProgress.equals("CN") || rowProgress.equals("CK")) &&
hasPermission("INTERNAL_ORDER_ABOLISH", errorCode);
// Complete receive needs progress DD and restart receive needs RD, both on headers neither
// suspended nor cancelled; neither needs a privilege check here.
enableCompleteReceive = enableCompleteReceive && !rowSuspended && !rowCancelled && rowProgress.equals("DD");
enableRestartReceive = enableRestartReceive && !rowSuspended && !rowCancelled && rowProgress.equals("RD");
}
} finally {
this.masterDataSet.goToRow(origRow);
this.masterDataSet.enableDataSetEvents(true);
this.masterLoading = origMasterLoading;
}
} else {
// Single header: the same progress rules, except that abolish here also requires the header not to
// be suspended.
boolean progConfirm = (progress.equals("PG") && !suspended && !cancelled);
boolean progRedo = (progress.equals("CN") && !suspended && !cancelled);
boolean progCheck = (progress.equals("CN") && !suspended && !cancelled);
boolean progUncheck = (progress.equals("CK") && !suspended && !cancelled);
boolean progSuspend = (!suspended && !cancelled && !progress.equals("RD"));
boolean progResume = (suspended && !cancelled);
boolean progAbolish = (!suspended && !cancelled && (progress.equals("PG") ||
progress.equals("CN") || progress.equals("CK")));
enableConfirm = progConfirm && hasPermission("INTERNAL_ORDER_CONFIRM", errorCode);
enableRedo = progRedo && hasPermission("INTERNAL_ORDER_REDO", errorCode);
enableCheck = progCheck && hasPermission("INTERNAL_ORDER_CHECK", errorCode);
enableUncheck = progUncheck && hasPermission("INTERNAL_ORDER_UNCHECK", errorCode);
enableSuspend = progSuspend && hasPermission("INTERNAL_ORDER_SUSPEND", errorCode);
enableResume = progResume && hasPermission("INTERNAL_ORDER_RESUME", errorCode);
enableAbolish = progAbolish && hasPermission("INTERNAL_ORDER_ABOLISH", errorCode);
enableCompleteReceive = this.editable && !suspended && !cancelled && progress.equals("DD");
enableRestartReceive = this.editable && !suspended && !cancelled && progress.equals("RD");
}
}

// Each action is set to the opposite state first, so its enabled event fires even when the state
// does not change.
this.confirmAction.setEnabled(!enableConfirm);
this.confirmAction.setEnabled(enableConfirm);

this.redoAction.setEnabled(!enableRedo);
this.redoAction.setEnabled(enableRedo);

this.checkAction.setEnabled(!enableCheck);
this.checkAction.setEnabled(enableCheck);

this.uncheckAction.setEnabled(!enableUncheck);
this.uncheckAction.setEnabled(enableUncheck);

this.suspendAction.setEnabled(!enableSuspend);
this.suspendAction.setEnabled(enableSuspend);

this.resumeAction.setEnabled(!enableResume);
this.resumeAction.setEnabled(enableResume);

this.abolishAction.setEnabled(!enableAbolish);
this.abolishAction.setEnabled(enableAbolish);

this.completeReceiveAction.setEnabled(!enableCompleteReceive);
this.completeReceiveAction.setEnabled(enableCompleteReceive);

this.restartReceiveAction.setEnabled(!enableRestartReceive);
this.restartReceiveAction.setEnabled(enableRestartReceive);

// Without plan control the order kind cannot be chosen; nothing here enables the combo again.
if (!BoolStr.getBoolean(this.masterDataSet.getString("PLAN_CTRL")))
this.iboKindCombo.setEnabled(false);
}

	/**
	 * Presets the document date range when dateRangeDays is positive: with 7 days, the range runs
	 * from today minus 6 days to today, seven days inclusive. Each bound is set only when the
	 * filter has that column.
	 */
	@Override
protected void initializeFilter(DataSet filterDataSet) {
if (this.dateRangeDays > 0) {
Calendar calendar = Calendar.getInstance();
String dateColName = "DOC_DATE#TO_DATE";
if (filterDataSet.hasColumn(dateColName) != null) {
filterDataSet.setDate(dateColName, new java.sql.Date(calendar.getTimeInMillis()));
}
dateColName = "DOC_DATE#FROM_DATE";
if (filterDataSet.hasColumn(dateColName) != null) {
// Field 5 is Calendar.DATE, so this subtracts whole days.
calendar.add(5, -(this.dateRangeDays - 1));
filterDataSet.setDate(dateColName, new java.sql.Date(calendar.getTimeInMillis()));
}
}
}

/**
 * Adds one line per product chosen in the product picker, each with QTY 1. An empty new row in
 * progress is cancelled instead of posted, so it does not fail validation.
 */
protected void detailBatch() {
RecordSet rs;
if ((rs = ProductSelectDialog.select(this, null, true, false)) != null) {
if (this.detailDataSet.isEditingNewRow() && this.detailDataSet.isNull("PROD_ID")) {
this.detailDataSet.cancel();
} else {
this.detailDataSet.post();
}

for (int i = 0; i < rs.recordCount(); i++) {
// Handed to the PROD_CODE listener, which fills the line from it and then resets it.
this.productRecord = rs.getRecord(i);
this.detailDataSet.insertRow(false);
this.detailDataSet.setString("PROD_CODE",
rs.getRecord(i).getField("PROD_CODE").getString());
// Only the spread view prices here; in the plain table the PROD_CODE listener has already priced
// the line.
if (this.detailTable.getDataSet() == this.detailTdDataSet) {
try {
applyProductPrice(rs.getRecord(i).getField("PROD_CODE").getString(), false, this.detailDataSet);
} catch (Exception e) {
throw new DataSetException(e.getMessage());
}
}
this.detailDataSet.setBigDecimal("QTY", BigDecimal.ONE);
this.detailDataSet.post();
}
}
}

	/**
	 * Registers the document for printing; a false return aborts printing with the server's
	 * message.
	 */
	protected void prepareReport() {
VariantHolder errMsg = new VariantHolder();
if (!DocPrintHelper.register("IBO", this.masterDataSet.getBigDecimal("UNIT_ID"),
this.masterDataSet.getString("IBO_NUM"), errMsg))
throw new RuntimeException((String)errMsg.value);
}

/**
 * The template's detailIndex is 1-based, so a value of 2 selects the second linked detail data
 * set; a non-numeric value throws NumberFormatException.
 */
protected Object buildReportDataSource(String templateName) {
int detailPort = Integer.parseInt(ReportBuilder.getProperty("IBO",
templateName, "detailIndex"));
return this.detailDataSets.get(detailPort - 1);
}

/**
 * A header needs a contract and both warehouses, and the two warehouse numbers must differ; the
 * comparison is exact and case-sensitive.
 */
protected void validateMaster(ReadWriteRow row, ReadRow originalRow) throws Exception {
if (row.getString("IBC_NUM").length() == 0)
throw new ColumnRequiredException(row.getColumn("IBC_NUM"), this.ibcNumField);
if (row.getString("DELIV_WAREH_NUM").length() == 0)
throw new ColumnRequiredException(row.getColumn("DELIV_WAREH_NUM"), this.delivWarehNumField);
if (row.getString("RCV_WAREH_NUM").length() == 0)
throw new ColumnRequiredException(row.getColumn("RCV_WAREH_NUM"), this.rcvWarehNumField);
if (row.getString("DELIV_WAREH_NUM").equals(row.getString("RCV_WAREH_NUM")))
throw new Exception(
MessageFormat.format(
DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_UNEQUAL_TO_VALUE2"),
new Object[] { row.getColumn("DELIV_WAREH_NUM").getCaption(),
row.getColumn("RCV_WAREH_NUM").getCaption() }));
}

/**
 * Completes and checks one line before it is posted. Missing required values switch to the right
 * tab and report against the table; line numbers are assigned from the aggregated maximums; prices
 * are checked by DocChecker.
 */
protected void validateDetail(DataSet dataSet, ReadWriteRow row, ReadRow originalRow) throws Exception {
if (dataSet == this.detailDataSet) {
if (row.getString("PROD_CODE").length() == 0) {
if (this.detailPane.getSelectedComponent() != this.detailPanel)
this.detailPane.setSelectedComponent(this.detailPanel);
throw new ColumnRequiredException(row.getColumn("PROD_CODE"), this.detailTable);
}
if (row.isNull("QTY")) {
if (this.detailPane.getSelectedComponent() != this.detailPanel)
this.detailPane.setSelectedComponent(this.detailPanel);
throw new ColumnRequiredException(row.getColumn("QTY"), this.detailTable);
}
// New rows always get MAX_LINE_NUM plus one, and existing rows only when LINE_NUM is empty;
// ROW_NUM is assigned only when empty.
if (row.isNull("LINE_NUM") || dataSet.isEditingNewRow())
row.setBigDecimal("LINE_NUM",
dataSet.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
if (row.isNull("ROW_NUM"))
row.setBigDecimal("ROW_NUM",
dataSet.getBigDecimal("MAX_ROW_NUM").add(BigDecimal.ONE));
DocChecker.validatePrice(row, null);
} else if (dataSet == this.bxiDataSet) {
if (row.getString("PROD_CLS_CODE").length() == 0) {
if (this.detailPane.getSelectedComponent() != this.bxiPanel)
this.detailPane.setSelectedComponent(this.bxiPanel);
throw new ColumnRequiredException(row.getColumn("PROD_CLS_CODE"), this.bxiTable);
}
if (row.isNull("COLOR_ID")) {
if (this.detailPane.getSelectedComponent() != this.bxiPanel)
this.detailPane.setSelectedComponent(this.bxiPanel);
throw new ColumnRequiredException(row.getColumn("COLOR_CODE"), this.bxiTable);
}
if (row.isNull("BOX")) {
if (this.detailPane.getSelectedComponent() != this.bxiPanel)
this.detailPane.setSelectedComponent(this.bxiPanel);
throw new ColumnRequiredException(row.getColumn("BOX"), this.bxiTable);
}
// Without free box lines a satellite is mandatory; this error does not switch tabs.
if (!this.freeProductBxiEnabled && row.isNull("SAT_ID"))
throw new ColumnRequiredException(row.getColumn("SAT_NUM"), this.bxiTable);
// Free lines build the eigen string from their QTY columns. Satellite and bulk lines take the
// stored EGN_STR with its owner part removed, so a string bound earlier is checked unbound.
String eigenString = row.isNull("SAT_ID") ?
SpecHelper.calculateEigenString(row, "SPEC_GRP_ID", "QTY") :
SpecHelper.stripEigenStringOwner(row.getString("EGN_STR"));
// An empty eigen string, meaning no quantities at all, is reported as a missing EGN_STR.
if (eigenString.length() == 0) {
if (this.detailPane.getSelectedComponent() != this.bxiPanel)
this.detailPane.setSelectedComponent(this.bxiPanel);
throw new ColumnRequiredException(row.getColumn("EGN_STR"), this.bxiTable);
}
// Unless SPL_ENABLED is set, the line's class, color, edition and eigen string must appear among
// the contract's box lines.
try {
checkBxiInDocument(row.getString("PROD_CLS_CODE"), row.getBigDecimal("COLOR_ID"),
row.getString("EDITION"), eigenString, dataSet);
} catch (Exception e) {
throw new Exception(e.getMessage());
}
if (row.isNull("LINE_NUM") || dataSet.isEditingNewRow())
row.setBigDecimal("LINE_NUM",
dataSet.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
// UNIT_QTY stores the per-box total across all specs, QTY$SUM.
row.setBigDecimal("UNIT_QTY", row.getBigDecimal("QTY$SUM"));
// bind the eigen string to the receiving warehouse where required
if (!this.masterDataSet.isNull("RCV_WAREH_ID")) {
BigDecimal PWarehId = this.masterDataSet.getBigDecimal("RCV_WAREH_ID");
// With a receiving warehouse set, bulk spec lines stay unbound. Free lines must pass
// SpecHelper.checkFreeBxi and are bound when bindFreeBxi is true. Satellite lines are bound when
// bindBlkSpec is true.
if (row.isNull("BLK_SPEC_ID")) {
if (row.isNull("SAT_ID")) {
SpecHelper.checkFreeBxi(row.getBigDecimal("UNIT_QTY"));
if (this.bindFreeBxi) {
eigenString = SpecHelper.bindEigenStringOwner(eigenString, PWarehId);
}
}
else {
if (this.bindBlkSpec) {
eigenString = SpecHelper.bindEigenStringOwner(eigenString, PWarehId);
}
}
}
// EGN_STR is rewritten only when a receiving warehouse is set; otherwise the stored string is left
// as it was.
row.setString("EGN_STR", eigenString);
}
DocChecker.validatePrice(row, null);
}
}

/**
 * Writes a price onto the current row of dataSet. A new price is looked up only when the receiving
 * warehouse or the product class differs from the previous call; otherwise the cached priceValue
 * and basePrice are reused. Without a receiving warehouse, GLOBAL_ID stands for the warehouse.
 */
private void applyPrice(DataSet dataSet) throws Exception {
BigDecimal unitId = this.masterDataSet.getBigDecimal("UNIT_ID");
BigDecimal warehId = this.masterDataSet.isNull("RCV_WAREH_ID") ? Global.GLOBAL_ID : this.masterDataSet.getBigDecimal("RCV_WAREH_ID");
BigDecimal prodClsId = dataSet.getBigDecimal("PROD_CLS_ID");
VariantHolder errorCode = new VariantHolder();
// lastWarehId starts null, so the first call always looks up; BigDecimal.equals also compares
// scale.
if (!warehId.equals(this.lastWarehId) || !prodClsId.equals(this.lastProdClsId)) {
VariantHolder valueArgument = new VariantHolder();
valueArgument.value = new PriceValue();
// basePrice is reset so it is taken again from the retail branch or the fallback lookup below.
this.basePrice = null;
if (this.keyword.trim().equals("PP")) {
if (((PurchasePrice)new RMIProxy(Consumer.getDefaultConsumer()
.getSession()).newStub(PurchasePrice.class)).get(unitId,

Global.GLOBAL_ID, "SP", null, prodClsId, valueArgument,
errorCode)) {

this.priceValue = (PriceValue)valueArgument.value;
} else {
if (!this.allowDefaultPrice)
throw new Exception((String)errorCode.value);
((PriceValue)valueArgument.value).prodClsId = prodClsId;

((PriceValue)valueArgument.value).unitPrice = BigDecimal.ZERO;

((PriceValue)valueArgument.value).discountRate = BigDecimal.ONE;

((PriceValue)valueArgument.value).finalPrice = BigDecimal.ZERO;

((PriceValue)valueArgument.value).taxRate = this.defaultTaxRate;

this.priceValue = (PriceValue)valueArgument.value;
}
} else if (this.keyword.trim().equals("SP")) {
// Purchase and sales prices are read for the owner unit with GLOBAL_ID and the SP code. When
// nothing is found and allowDefaultPrice is true, the fallback gives unit price 0, discount rate
// 1, final price 0 and the default tax rate.
if (((SalesPrice)new RMIProxy(Consumer.getDefaultConsumer()
.getSession()).newStub(SalesPrice.class)).get(unitId,

Global.GLOBAL_ID, "SP", null, prodClsId, valueArgument,
errorCode)) {

this.priceValue = (PriceValue)valueArgument.value;
} else {
if (!this.allowDefaultPrice)
throw new Exception((String)errorCode.value);
((PriceValue)valueArgument.value).prodClsId = prodClsId;

((PriceValue)valueArgument.value).unitPrice = BigDecimal.ZERO;

((PriceValue)valueArgument.value).discountRate = BigDecimal.ONE;

((PriceValue)valueArgument.value).finalPrice = BigDecimal.ZERO;

((PriceValue)valueArgument.value).taxRate = this.defaultTaxRate;

this.priceValue = (PriceValue)valueArgument.value;
}
} else if (this.keyword.trim().equals("UC")) {
// Stock cost becomes both the unit and the final price, with discount rate 1 and tax rate 0.
StockCost costStub = (StockCost)
new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(StockCost.class);
VariantHolder valuePrice = new VariantHolder();
if (costStub.getByUnit(unitId, Global.GLOBAL_ID, prodClsId,
valuePrice, errorCode)) {
this.priceValue = new PriceValue();
this.priceValue.unitPrice = (BigDecimal)valuePrice.value;
this.priceValue.discountRate = BigDecimal.ONE;
this.priceValue.finalPrice = (BigDecimal)valuePrice.value;
this.priceValue.taxRate = BigDecimal.ZERO;
} else {
if (!this.allowDefaultPrice)
throw new Exception((String)errorCode.value);
((PriceValue)valueArgument.value).prodClsId = prodClsId;

((PriceValue)valueArgument.value).unitPrice = BigDecimal.ZERO;

((PriceValue)valueArgument.value).discountRate = BigDecimal.ONE;

((PriceValue)valueArgument.value).finalPrice = BigDecimal.ZERO;

((PriceValue)valueArgument.value).taxRate = this.defaultTaxRate;

this.priceValue = (PriceValue)valueArgument.value;
}
} else if (this.keyword.trim().equals("TP")) {
// Uses LST_PRICE from productRecord, or from bxiRecord when there is no product record; one of
// them must be set.
this.priceValue = new PriceValue();
this.priceValue.unitPrice = (this.productRecord != null) ?
this.productRecord.getField("LST_PRICE").getNumber() :
this.bxiRecord.getField("LST_PRICE").getNumber();
this.priceValue.discountRate = BigDecimal.ONE;
this.priceValue.finalPrice = (this.productRecord != null) ?
this.productRecord.getField("LST_PRICE").getNumber() :
this.bxiRecord.getField("LST_PRICE").getNumber();
this.priceValue.taxRate = BigDecimal.ZERO;
} else {
// Retail price for the receiving warehouse with tax rate forced to 0. It also serves as basePrice,
// including the zero fallback.
if (((RetailPrice)new RMIProxy(Consumer.getDefaultConsumer().getSession()).
newStub(RetailPrice.class)).get(unitId, warehId, "PB", prodClsId, valueArgument, errorCode)) {

this.priceValue = (PriceValue)valueArgument.value;
this.priceValue.taxRate = BigDecimal.ZERO;
} else {
if (!this.allowDefaultPrice)
throw new Exception((String)errorCode.value);
((PriceValue)valueArgument.value).prodClsId = prodClsId;

((PriceValue)valueArgument.value).unitPrice = BigDecimal.ZERO;

((PriceValue)valueArgument.value).discountRate = BigDecimal.ONE;

((PriceValue)valueArgument.value).finalPrice = BigDecimal.ZERO;

((PriceValue)valueArgument.value).taxRate = this.defaultTaxRate;

this.priceValue = (PriceValue)valueArgument.value;
}
this.basePrice = this.priceValue;
}
// Other sources take basePrice from a separate retail lookup; if that finds nothing, basePrice
// stays null and MK_UNIT_PRICE is not written.
if (this.basePrice == null &&

((RetailPrice)new RMIProxy(Consumer.getDefaultConsumer().getSession())
.newStub(RetailPrice.class)).get(unitId, warehId, "PB", prodClsId,

valueArgument, errorCode)) {
this.basePrice = (PriceValue)valueArgument.value;
}
}
// The cache key is stored even after a zero fallback, so later lines of the same class and
// warehouse reuse that fallback.
this.lastWarehId = warehId;
this.lastProdClsId = prodClsId;
if (this.priceValue != null) {
dataSet.setBigDecimal("UNIT_PRICE", this.priceValue.unitPrice);
dataSet.setBigDecimal("DISC_RATE", this.priceValue.discountRate);
dataSet.setBigDecimal("FNL_PRICE", this.priceValue.finalPrice);
dataSet.setBigDecimal("TAX_RATE", this.priceValue.taxRate);
}
if (this.basePrice != null) {
dataSet.setBigDecimal("MK_UNIT_PRICE", this.basePrice.finalPrice);
}
}

	/**
	 * Builds the unit scope of the info and input panels once, from the owner company and its
	 * warehouses, and shares one scope object among all three panels. Each call then points them
	 * at the header's delivering warehouse when one is set.
	 */
	private void initUnitScope() {
		if (pssInfoPanel.getUnitScope().recordCount() <= 0) {
			BigDecimal companyId = (BigDecimal) Consumer.getDefaultConsumer()
					.getEnv("OWNER_ID");

			pssInfoPanel.clearUnitScope();
			pssInfoPanel.addCompany(companyId);
			pssInfoPanel.addWarehouses(companyId);
			pssInfoPanel.refreshUnitScope();

			productInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
			productInputPanel.refreshUnitScope();
			productBxiInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
			productBxiInputPanel.refreshUnitScope();
		}

		// A warehouse is pushed only when a header row exists or is being inserted and
		// DELIV_WAREH_ID is filled.
		if ((!masterDataSet.isEmpty() || masterDataSet.isEditingNewRow())
				&& !masterDataSet.isNull("DELIV_WAREH_ID")) {
			pssInfoPanel.setUnitId(masterDataSet
					.getBigDecimal("DELIV_WAREH_ID"));
			productInputPanel.setUnitId(masterDataSet
					.getBigDecimal("DELIV_WAREH_ID"));
			productBxiInputPanel.setUnitId(masterDataSet
					.getBigDecimal("DELIV_WAREH_ID"));
		}
	}

	/**
	 * Tells the info panel what to show, but only while the panel is enabled.
	 */
	private void sendScopeEvent() {
		if (assistInfoCheckBox.isSelected()) {
			HashMap<String, Object> params = new HashMap<String, Object>();

			// In spread view, the scope is the class, color and edition of the spread row;
			// otherwise it is the current line's PROD_ID.
			if (spreadCheckBox.isSelected()) {
				params.put("PROD_CLS_ID", detailTdDataSet
						.getBigDecimal("PROD_CLS_ID"));
				params.put("COLOR_ID", detailTdDataSet.getBigDecimal("COLOR_ID"));
				params.put("EDITION", detailTdDataSet.getString("EDITION"));
			} else {
				params.put("PROD_ID", detailDataSet.getBigDecimal("PROD_ID"));
			}

			pssInfoPanel.sendEvent(params);
		}
	}

	/**
	 * Suspends the selected headers through runOrderAction.
	 */
	private class SuspendAction extends AbstractAction {
		SuspendAction() {
			super(DataModel.getDefault().getCaption("SUSPEND"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runOrderAction(suspendAction);
		}
	}

	/**
	 * Confirms the selected headers through runOrderAction.
	 */
	private class ConfirmAction extends AbstractAction {
		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runOrderAction(confirmAction);
		}
	}

	/**
	 * Runs the redo step on the selected headers through runOrderAction.
	 */
	private class RedoAction extends AbstractAction {
		RedoAction() {
			super(DataModel.getDefault().getCaption("REDO"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runOrderAction(redoAction);
		}
	}

	/**
	 * Checks the selected headers through runOrderAction.
	 */
	private class CheckAction extends AbstractAction {
		CheckAction() {
			super(DataModel.getDefault().getCaption("CHECK"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runOrderAction(checkAction);
		}
	}

	/**
	 * Resumes suspended headers through runOrderAction.
	 */
	private class ResumeAction extends AbstractAction {
		ResumeAction() {
			super(DataModel.getDefault().getCaption("RESUME"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runOrderAction(resumeAction);
		}
	}

	/**
	 * Unchecks checked headers through runOrderAction.
	 */
	private class UncheckAction extends AbstractAction {
		UncheckAction() {
			super(DataModel.getDefault().getCaption("UNCHECK"), null);
		}

		public void actionPerformed(ActionEvent e) {
			runOrderAction(uncheckAction);
		}
	}

	/**
	 * Makes sure ibcRecordSet and bxiRecords hold the lines of the header's current contract.
	 * Nothing is fetched when ibcKey already matches, and a missing contract number is reported
	 * against ibcNumField.
	 */
	private void loadContractData() throws RemoteException, Exception {
		if (masterDataSet.getString("IBC_NUM").length() == 0)
			throw new ColumnRequiredException(masterDataSet
					.getColumn("IBC_NUM"), ibcNumField);
		if (masterDataSet.getString("IBC_NUM").equals(ibcKey))
			return;

		InternalContract bean = (InternalContract) new RMIProxy(Consumer
				.getDefaultConsumer().getSession())
				.newStub(InternalContract.class);
		VariantHolder response = new VariantHolder();
		// Slots 0 to 2 receive the contract header, its product lines and its box lines; only
		// slots 1 and 2 are kept.
		response.value = new RecordSet[] { new TransientRecordSet(),
				new TransientRecordSet(), new TransientRecordSet(), null };
		VariantHolder msg = new VariantHolder();
		BigDecimal unitId = masterDataSet.getBigDecimal("UNIT_ID"); 
		// ibcKey is updated before the call.
		ibcKey = masterDataSet.getString("IBC_NUM");
		if (!bean.get(new Object[] { unitId, ibcKey }, response, msg)) 
			throw new Exception((String) msg.value);
		ibcRecordSet = ((RecordSet[]) response.value)[1];
		bxiRecords = ((RecordSet[]) response.value)[2];
	}

	/**
	 * Prices a line from the contract. The line is found by PROD_CODE, or by PROD_CLS_CODE when
	 * prodClsPrice is true, and its five price columns are copied. When no contract line matches,
	 * SPL_ENABLED allows applyPrice; otherwise a not-found message naming the contract and code is
	 * thrown.
	 */
	private void applyProductPrice(final String prodCode,
			final boolean prodClsPrice, final DataSet itemDataSet) throws RemoteException, Exception{
		
		// Refreshes the contract cache first, so the search uses the header's current contract.
		loadContractData();
		int rowAt = -1;
		if (ibcRecordSet != null){
			if (prodClsPrice)
				rowAt = ibcRecordSet.locate(0, "PROD_CLS_CODE", prodCode, 0);
			else
				rowAt = ibcRecordSet.locate(0, "PROD_CODE", prodCode, 0);
		}
		
		// locate returns a negative index when there is no match, which also covers a contract
		// with no cached lines.
		if (rowAt >= 0){
			itemDataSet.setBigDecimal("UNIT_PRICE", ibcRecordSet.getRecord(rowAt).getField("UNIT_PRICE").getNumber());
			itemDataSet.setBigDecimal("DISC_RATE", ibcRecordSet.getRecord(rowAt).getField("DISC_RATE").getNumber());
			itemDataSet.setBigDecimal("FNL_PRICE", ibcRecordSet.getRecord(rowAt).getField("FNL_PRICE").getNumber());
			itemDataSet.setBigDecimal("TAX_RATE", ibcRecordSet.getRecord(rowAt).getField("TAX_RATE").getNumber());
			itemDataSet.setBigDecimal("MK_UNIT_PRICE", ibcRecordSet.getRecord(rowAt).getField("MK_UNIT_PRICE").getNumber());
		}
		else{
			if (BoolStr.getBoolean(masterDataSet.getString("SPL_ENABLED")))
				applyPrice(itemDataSet);
			else{
				if (prodClsPrice)
					throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_PROD_CLS_NOT_FOUND_IN_DOC"),
							DataModel.getDefault().getCaption("IBC"), masterDataSet.getString("IBC_NUM"), prodCode));
				else
					throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_PRODUCT_NOT_FOUND_IN_DOC"),
						DataModel.getDefault().getCaption("IBC"), masterDataSet.getString("IBC_NUM"), prodCode));
			}
		}
	}

	/**
	 * Requires a box line's class, color, edition and eigen string to appear among the contract's
	 * box lines, unless the header has SPL_ENABLED.
	 */
	private void checkBxiInDocument(final String prodClsCode, final BigDecimal colorId,
			final String edition, final String egnStr, final DataSet itemDataSet) throws Exception{
		loadContractData();
    	int rowAt = -1;
		// All four keys must match one contract box line; the eigen string is compared as passed,
		// without an owner binding.
		rowAt = bxiRecords.locate(0, 
				new String[] {"PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR"},
				new Object[] {prodClsCode, colorId, edition, egnStr}, 0);
		if (rowAt < 0 && !BoolStr.getBoolean(masterDataSet.getString("SPL_ENABLED"))){
			throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_BXI_NOT_FOUND_IN_DOC"),
					DataModel.getDefault().getCaption("IBC"), masterDataSet.getString("IBC_NUM"),
					ProductBxiHelper.getDescription(new Object[] {prodClsCode, colorId, edition, egnStr})));
		}
    }

	/**
	 * Keeps the three price columns consistent after one of them changes: FNL_PRICE = UNIT_PRICE ×
	 * DISC_RATE, so 50 at 0.8 gives 40. Going the other way, FNL_PRICE 45 over UNIT_PRICE 50 sets
	 * DISC_RATE to 0.9.
	 */
	private void recalcPriceFields(Column column) {
		// The columns set below fire this method again through their listeners; orderKey turns
		// those nested calls into no-ops, while FNL_PRICE's listener still recomputes the amounts.
		if (orderKey != null)
			return;

		orderKey = column.getColumnName();

		try {
			DataSet ds = column.getDataSet();

			// Compute FNL_PRICE
			if (orderKey.equals("UNIT_PRICE") || orderKey.equals("DISC_RATE")) {
				// Either input missing leaves FNL_PRICE null.
				if (ds.isNull("UNIT_PRICE") || ds.isNull("DISC_RATE")) {
					ds.setAssignedNull("FNL_PRICE");
				} else {
					// The product is taken in double precision and wrapped with new
					// BigDecimal(double).
					ds.setBigDecimal("FNL_PRICE", new BigDecimal(ds
							.getBigDecimal("UNIT_PRICE").doubleValue()
							* ds.getBigDecimal("DISC_RATE").doubleValue()));
				}
			}

			// Compute UNIT_PRICE, DISC_RATE
			if (orderKey.equals("FNL_PRICE")) {
				// Clearing FNL_PRICE clears both inputs.
				if (ds.isNull("FNL_PRICE")) {
					ds.setAssignedNull("UNIT_PRICE");
					ds.setAssignedNull("DISC_RATE");
				} else if (ds.isNull("UNIT_PRICE")
						|| ds.getBigDecimal("UNIT_PRICE").doubleValue() == 0) {
					// With no usable unit price, the final price becomes the unit price at
					// discount rate 1, so 45 gives unit price 45.
					ds.setBigDecimal("UNIT_PRICE", ds
							.getBigDecimal("FNL_PRICE"));
					ds.setBigDecimal("DISC_RATE", new BigDecimal(1));
				} else {
					// Otherwise the discount is derived: 45 over 50 gives 0.9.
					ds.setBigDecimal("DISC_RATE", new BigDecimal(ds
							.getBigDecimal("FNL_PRICE").doubleValue()
							/ ds.getBigDecimal("UNIT_PRICE").doubleValue()));
				}
			}
		} finally {
			// Released in finally, so an exception does not leave later changes blocked.
			orderKey = null;
		}
	}

	/**
	 * Recomputes only the amounts that depend on the changed column. VAL = FNL_PRICE × QTY. TAX =
	 * VAL / (1 + TAX_RATE) × TAX_RATE, the tax contained in a tax-inclusive value: VAL 113 at 0.13
	 * gives 13. MKV = MK_UNIT_PRICE × QTY.
	 */
	private void recalcAmountFields(Column column) {
		DataSet ds = column.getDataSet();
		String key = column.getColumnName();

		// Clear the amounts when the quantity is empty
		if (ds.isNull("QTY")) {
			// With no quantity, all three amounts are cleared whatever column changed.
			ds.setAssignedNull("VAL");
			ds.setAssignedNull("TAX");
			ds.setAssignedNull("MKV");

			return;
		}

		// Compute VAL
		if (key.equals("QTY") || key.equals("FNL_PRICE")) {
			// QTY and FNL_PRICE changes recompute VAL; a null final price nulls it.
			if (ds.isNull("FNL_PRICE")) {
				ds.setAssignedNull("VAL");
			} else {

				ds.setBigDecimal("VAL", new BigDecimal(ds.getBigDecimal(
						"FNL_PRICE").doubleValue()
						* ds.getBigDecimal("QTY").doubleValue()));
			}
		}

		// Compute TAX
		if (key.equals("QTY") || key.equals("TAX_RATE")
				|| key.equals("FNL_PRICE")) {
			// TAX reads the VAL just written, so it must stay after the VAL step; a null rate or
			// final price nulls it.
			if (ds.isNull("TAX_RATE") || ds.isNull("FNL_PRICE")) {
				ds.setAssignedNull("TAX");
			} else {
				ds.setBigDecimal("TAX", new BigDecimal(ds
						.getBigDecimal("VAL").doubleValue()
						/ (1 + ds.getBigDecimal("TAX_RATE").doubleValue())
						* ds.getBigDecimal("TAX_RATE").doubleValue()));
			}
		}

		// Compute MKV
		if (key.equals("QTY") || key.equals("MK_UNIT_PRICE")) {
			// Only QTY and MK_UNIT_PRICE changes touch MKV.
			if (ds.isNull("MK_UNIT_PRICE")) {
				ds.setAssignedNull("MKV");
			} else {

				ds.setBigDecimal("MKV", new BigDecimal(ds.getBigDecimal(
						"MK_UNIT_PRICE").doubleValue()
						* ds.getBigDecimal("QTY").doubleValue()));
			}
		}
	}

	/**
	 * Runs one workflow step on the server for the current header, or for each selected header
	 * when several are selected. The action's class picks the InternalOrder method of the same
	 * name, which is called by reflection with the header key. The hook then reloads every
	 * affected header and refreshes the action states.
	 */
	private void runOrderAction(final Action action) {
		// Selected table rows are used directly as masterDataSet row numbers.
		final int[] rows = listTable.getSelectedRows();
		// Internal row of the current header, restored after both the calls and the reload.
		final long row = masterDataSet.getInternalRow();
		// Holds each selected header's internal row id; it stays null for a single header.
		final long[] rows2 = rows.length > 1 ? new long[rows.length] : null;

		worker.setWorker(new WireWorker.Worker() {
			public Object work() throws Throwable {
				String methodName = "";

				// An Action of any other class leaves the name empty and getMethod fails.
				if (action instanceof ConfirmAction)
					methodName = "confirm";
				else if (action instanceof RedoAction)
					methodName = "redo";
				else if (action instanceof CheckAction)
					methodName = "check";
				else if (action instanceof UncheckAction)
					methodName = "uncheck";
				else if (action instanceof SuspendAction)
					methodName = "suspend";
				else if (action instanceof ResumeAction)
					methodName = "resume";
				else if (action instanceof AbolishAction)
					methodName = "abolish";
				else if (action instanceof CompleteReceiveAction)
					methodName = "completeReceive";
				else if (action instanceof RestartReceiveAction)
					methodName = "restartReceive";

				// Each step method takes the key, a response holder and a message holder and
				// returns a Boolean.
				Method method = InternalOrder.class.getMethod(methodName,
						new Class[] { Object.class, VariantHolder.class,
								VariantHolder.class });
				VariantHolder response = new VariantHolder();
				VariantHolder msg = new VariantHolder();

				InternalOrder bean = (InternalOrder) new RMIProxy(Consumer
						.getDefaultConsumer().getSession())
						.newStub(InternalOrder.class);
				if (rows2 != null) {
					boolean loading = masterLoading;
					masterLoading = true;
					// Row events are off while the loop moves the cursor to build each header's
					// key.
					masterDataSet.enableDataSetEvents(false);

					Object[] responses = new Object[rows2.length];

					try {
						for (int i = 0; i < rows2.length; i++) {
							masterDataSet.goToRow(rows[i]);
							// Internal ids let the hook return to the same headers even if row
							// positions change before it runs.
							rows2[i] = masterDataSet.getInternalRow();
							response.value = new TransientRecordSet[] { new TransientRecordSet(), null, null };
							// A false result throws RemoteException with the server's message and
							// stops the loop. Headers already handled stay changed on the server.
							if (!((Boolean) method.invoke(bean, new Object[] {
									buildKey(), response, msg })).booleanValue()) {
								throw new RemoteException((String) msg.value);
							} else {
								responses[i] = response.value;
							}
						}

						return responses;
					} finally {
						masterDataSet.goToInternalRow(row);
						masterLoading = loading;
						masterDataSet.enableDataSetEvents(true);
					}
				} else {
					// Slot 0 receives the updated entity; the other two slots start null.
					response.value = new TransientRecordSet[] { new TransientRecordSet(), null, null };
					if (!((Boolean) method.invoke(bean,
							new Object[] { buildKey(), response, msg }))
							.booleanValue())
						throw new RemoteException((String) msg.value);

					return response.value;
				}
			}
		});

		worker.setHook(new WireWorker.Hook() {
			public void hook(Object result) {
				worker.setHook(null);
				
				if (rows2 != null) {
					boolean loading = masterLoading;
					masterLoading = true;
					masterDataSet.enableDataSetEvents(false);

					try {
						for (int i = 0; i < rows2.length; i++) {
							// Each result is loaded into the header it belongs to, in selection
							// order.
							masterDataSet.goToInternalRow(rows2[i]);
							loadEntity(((RecordSet[]) ((Object[]) result)[i]));
						}
					} finally {
						masterDataSet.goToInternalRow(row);
						masterLoading = loading;
						masterDataSet.enableDataSetEvents(true);
					}
				} else {
					loadEntity((RecordSet[]) result);
				}

				// Refreshes the action states once every header has been reloaded.
				showStatus();
			}
		});
		worker.start();
	}

	/**
	 * Abolishes the selected headers after a confirmation prompt naming the document type.
	 */
	private class AbolishAction extends AbstractAction {
		AbolishAction() {
			super(DataModel.getDefault().getCaption("ABOLISH"),
					null);
		}

		public void actionPerformed(ActionEvent e) {
			// 0 = YES_NO_OPTION, 3 = QUESTION_MESSAGE; anything but "yes" cancels
			if (JOptionPane.showConfirmDialog(InternalOrderFrame.this,
					MessageFormat.format(DataModel.getDefault().getSentence(
							"MSG_ABOLISH_OBJECT_PROMPT"),
							DataModel.getDefault().getCaption("IBO")),
					InternalOrderFrame.this.getTitle(),
					0,
					3) != 0) {
				// Any answer but yes leaves the headers untouched.
				return;
			}

			runOrderAction(abolishAction);
		}
	}

	/**
	 * Completes receiving through runOrderAction; its caption formats FINISH_ACTION with RECEIVE.
	 */
	private class CompleteReceiveAction extends AbstractAction {
		CompleteReceiveAction() {
			super(MessageFormat.format(
					DataModel.getDefault().getCaption("FINISH_ACTION"),
					DataModel.getDefault().getCaption("RECEIVE")),
					null);
		}

		public void actionPerformed(ActionEvent e) {
			runOrderAction(completeReceiveAction);
		}
	}

	/**
	 * Restarts receiving through runOrderAction; its caption formats RESTART_ACTION with RECEIVE.
	 */
	private class RestartReceiveAction extends AbstractAction {
		RestartReceiveAction() {
			super(MessageFormat.format(
					DataModel.getDefault().getCaption("RESTART_ACTION"),
					DataModel.getDefault().getCaption("RECEIVE")),
					null);
		}

		public void actionPerformed(ActionEvent e) {
			runOrderAction(restartReceiveAction);
		}
	}

	/**
	 * Opens the receiving warehouse picker over the receivable types and hands the first choice to
	 * the change listener through headRecord.
	 */
	private class MasterDataSetRcvWarehNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet ds, Column c) {
			// On the receiving side the selection is checked against the add/modify action
			int editFlag = 0;
			// In RECEIVER and DELIVER AND RECEIVER modes the picker also checks the add privilege
			// for a new header or the modify privilege otherwise; other modes pass an empty
			// privilege.
			if (deliveryMode.equals("RECEIVER")
					|| deliveryMode.equals("DELIVER AND RECEIVER")) {
				editFlag = 1;
			}

			RecordSet rs = null;
			if ((rs = SysOwnerUnitSelectDialog.select(
					InternalOrderFrame.this, ds.getBigDecimal("UNIT_ID"),
					ownerType, "WAREH_OF_RCV_MODE", "ITOD", null, false, true,
					editFlag != 0 ? ds.isEditingNewRow() ? "INTERNAL_ORDER_ADD"
							: "INTERNAL_ORDER_MODIFY"
							: "")) == null)
				return null;
			headRecord = rs.getRecord(0);
			Variant v = new Variant(16);
			v.setString(headRecord.getField("UNIT_NUM").getString());
			return v;
		}

	}

	/**
	 * Adds an empty box line; its icon is skipped in design tools.
	 */
	private class BxiNewAction extends AbstractAction {
		BxiNewAction() {
			super(DataModel.getDefault().getCaption("NEW_LINE"), null);
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/addDetail.png")));
			}

			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
		}

		public void actionPerformed(ActionEvent e) {
			try {
				// A failed insert goes to the registered DataSetException listeners with the box
				// table as source, or is rethrown when there are none.
				bxiDataSet.insertRow(false);
			} catch (DataSetException ex) {
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(bxiDataSet, bxiTable, ex));
				} else {
					throw ex;
				}
			}

		}
	}

	/**
	 * Deletes the selected box lines, or the current one when at most one is selected.
	 */
	private class BxiDeleteAction extends AbstractAction {
		BxiDeleteAction() {
			super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/"
										+ "deleteDetail.png")));
			}
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"DELETE_LINE"));
		}

		public void actionPerformed(ActionEvent evt) {
			if (bxiTable.getSelectedRowCount() > 1) {
				int[] selectedRows = bxiTable.getSelectedRows();
				// Internal row ids are collected before any deletion, because deleting shifts the
				// row numbers of later rows: with rows 2 and 5 selected, row 5 becomes row 4 once
				// row 2 is gone.
				long[] rows = new long[selectedRows.length];
				for (int i = 0; i < selectedRows.length; i++) {
					bxiDataSet.goToRow(selectedRows[i]);
					rows[i] = bxiDataSet.getInternalRow();
				}
				for (long row : rows) {
					bxiDataSet.goToInternalRow(row);
					bxiDataSet.deleteRow();
				}
			} else {
				bxiDataSet.deleteRow();
			}
		}
	}

	/**
	 * Lets the user pick a bulk spec from the specs of the line's class. The chosen record is
	 * handed to the box column listener through currentSpecRecord, and cancelling returns null.
	 */
	private class BxiDataSetBlkSpecNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet ds, Column col) {
			RecordSet rs = SpecInProductSelectDialog.select(
					InternalOrderFrame.this, ds.getBigDecimal("PROD_CLS_ID"),
					false);
			if (rs != null) {
				currentSpecRecord = rs.getRecord(0);
				Variant result = new Variant(16);
				result.setString(rs.getRecord(0).getField("SPEC_NUM")
						.getString());
				return result;
			}
			return null;
		}
	}

	/**
	 * Box lines reuse the detail color picker, which depends on whether a class is already chosen.
	 */
	private class BxiDataSetColorCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet ds, Column col) {
			return detailDataSet.getColumn("COLOR_CODE")
					.getColumnCustomEditListener().customEdit(ds, col);
		}
	}

	/**
	 * Box COLOR_ID validation runs the detail rule against the box row.
	 */
	private class BxiDataSetColorIdColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet ds, Column col, Variant newVal)
				throws DataSetException, Exception {
			detailDataSet.getColumn("COLOR_ID").getColumnChangeListener()
					.validate(ds, col, newVal);
		}
	}

	/**
	 * Box PROD_CODE validation runs the detail product rule against the box row; its pricing step
	 * applies only to detailDataSet.
	 */
	private class BxiDataSetProdCodeColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet ds, Column col, Variant newVal)
				throws Exception {
			detailDataSet.getColumn("PROD_CODE").getColumnChangeListener()
					.validate(ds, col, newVal);
		}
	}

	/**
	 * Box class validation runs the detail class rule, including contract pricing by class.
	 */
	private class BxiDataSetProdClsCodeColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet ds, Column col, Variant newVal)
				throws Exception {
			detailDataSet.getColumn("PROD_CLS_CODE").getColumnChangeListener()
					.validate(ds, col, newVal);
		}
	}

	/**
	 * Box lines reuse the detail class picker.
	 */
	private class BxiDataSetProdClsCodeColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet ds, Column col) {
			return detailDataSet.getColumn("PROD_CLS_CODE")
					.getColumnCustomEditListener().customEdit(ds, col);
		}
	}

	/**
	 * Keeps box quantities at the class's precision and keeps amounts current.
	 */
	private class BxiDataSetQtyColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet ds, Column col, Variant v) {
			recalcAmountFields(col);
		}

		public void validate(DataSet ds, Column col, Variant newVal) {
			if (!newVal.isNull()) {
				// Rounds half up to QTY_DIGIT places: with 1 digit, 2.35 becomes 2.4. QTY_DIGIT
				// must be set, which the class fill does.
				newVal.setBigDecimal(newVal.getBigDecimal().setScale(
						ds.getBigDecimal("QTY_DIGIT").intValue(),
						BigDecimal.ROUND_HALF_UP));
			}
		}
	}

	/**
	 * Passes the changed UNIT_PRICE or DISC_RATE column to recalcAmountFields.
	 */
	private class BxiDataSetUnitPriceColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet ds, Column col, Variant v) {
			recalcAmountFields(col);
		}
	}

	/**
	 * Recomputes TAX on a box line after its tax rate changes.
	 */
	private class BxiDataSetTaxRateColumnChangeListener extends
			ColumnChangeAdapter {
		public void changed(DataSet ds, Column col, Variant v) {
			recalcAmountFields(col);
		}
	}

	/**
	 * Checks a privilege against the header's warehouses according to deliveryMode. DELIVER checks
	 * the delivering warehouse, RECEIVER the receiving one, and DELIVER AND RECEIVER needs both.
	 * Any other mode passes when either warehouse passes. The error holder goes to every check
	 * made.
	 */
	private boolean validateWarehouse(String effectiveObjType,
			VariantHolder<String> error) {
		if (deliveryMode.equals("DELIVER")) {
			return SysUserPaHelper.validate(null, effectiveObjType,
					masterDataSet.getBigDecimal("DELIV_WAREH_ID"),
					error);
		} else if (deliveryMode.equals("RECEIVER")) {
			return SysUserPaHelper.validate(null, effectiveObjType,
					masterDataSet.getBigDecimal("RCV_WAREH_ID"),
					error);
		} else if (deliveryMode.equals("DELIVER AND RECEIVER")) {
			if (!(SysUserPaHelper
					.validate(null, effectiveObjType, masterDataSet
							.getBigDecimal("DELIV_WAREH_ID"), error))) {
				return false;
			}

			if (!(SysUserPaHelper
					.validate(null, effectiveObjType, masterDataSet
							.getBigDecimal("RCV_WAREH_ID"), error))) {
				return false;
			}

			return true;
		}
		// Either warehouse is enough
		if (!(SysUserPaHelper.validate(null, effectiveObjType,
				masterDataSet.getBigDecimal("DELIV_WAREH_ID"),
				error))) {
			if (!(SysUserPaHelper
					.validate(null, effectiveObjType, masterDataSet
							.getBigDecimal("RCV_WAREH_ID"), error))) {
				return false;
			}
		}

		// Reached when the delivering warehouse passes, or when it fails and the receiving one
		// passes.
		return true;
	}

	/**
	 * After a store, resets the box storage with events off, so the reset does not run the box
	 * listeners.
	 */
	private class BxiTdDataSetStoreListener implements StoreListener {
		public void dataStored(StoreEvent event) {
			bxiDataSet3.enableDataSetEvents(false);
			try {
				bxiDataSet3.reset();
			} finally {
				bxiDataSet3.enableDataSetEvents(true);
			}
		}
	}

	/**
	 * Completes each loaded box row: COLOR_CODE from the color id, per-spec quantities from
	 * EGN_STR, and for bulk lines the bulk spec columns.
	 */
	private class BxiTdDataSetLoadRowListener implements LoadRowListener {
		public void loadRow(int rowNum, ReadWriteRow row) {
			try {
				// A failed color lookup leaves COLOR_CODE as it was.
				row.setString("COLOR_CODE",
						ColorHelper.getByColorId(row.getBigDecimal("COLOR_ID"))
								.getField("COLOR_CODE").getString());
			} catch (Exception e) {
			}

			String eigenString = row.getString("EGN_STR");

			SpecHelper.fillInEigenString(row.getString("EGN_STR"), row, "QTY",
					true);
			if (!row.isNull("SAT_ID") && row.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) // 如果是由单一样品号组成的
			// Spec，则SAT_ID为UNKNOWN_ID
			{
				// A bulk line's eigen string holds one spec, so 42=1 splits into spec id 42, whose
				// number fills BLK_SPEC_NUM.
				BigDecimal specId = new BigDecimal(eigenString.split("=")[0]);

				row.setBigDecimal("BLK_SPEC_ID", specId);
				row
						.setString(
								"BLK_SPEC_NUM",
								SpecHelper.getBySpecId(specId).getField(
										"SPEC_NUM").getString());
			}

			// The storage is reset with events off after each row, so the filled values do not run
			// the column listeners.
			bxiDataSet3.enableDataSetEvents(false);
			try {
				bxiDataSet3.reset();
			} finally {
				bxiDataSet3.enableDataSetEvents(true);
			}
		}
	}

	/********** ============= PRIVATE MEMBER CLASS =========== **********/

	private class BxiClearAction extends AbstractAction {
		/**
		 * Clears every box line; its icon is skipped in design tools.
		 */
		BxiClearAction() {
			super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader()
						.getResource(
								"com/jalratro/workbench/resources/buttons/clearDetail.png")));
			}

			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
		}

		public void actionPerformed(ActionEvent e) {
			bxiDataSet.deleteAllRows();
		}
	}

	/**
	 * Adds one box line per entry chosen in the box picker, each with BOX 1. The picker receives
	 * the bulk default as BULK_BXI_ENABLED.
	 */
	private class BxiBatchAction extends AbstractAction {
		BxiBatchAction() {
			super(DataModel.getDefault().getCaption("NEW_LINES"), null);
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(this.getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/"
										+ "batchDetail.png")));
			}
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"NEW_LINES"));
		}

		public void actionPerformed(ActionEvent evt) {
			HashMap<Object, Object> parameters = new HashMap<Object, Object>();
			parameters.put("BULK_BXI_ENABLED", bulkBxiDefault);
			RecordSet bxiRs;
			if ((bxiRs = ProductBxiSelectDialog.select(InternalOrderFrame.this,
					null, parameters, true, false)) != null) {
				// An empty new row in progress is cancelled rather than posted, so it cannot fail
				// validation.
				if (bxiDataSet.isEditingNewRow()
						&& bxiDataSet.isNull("PROD_CLS_ID")) {
					bxiDataSet.cancel();
				} else {
					bxiDataSet.post();
				}
				// New lines follow the last existing line.
				bxiDataSet.last();
				for (int i = 0; i < bxiRs.recordCount(); i++) {
					// Every field is copied to a local first, because the class listener fired by
					// PROD_CLS_CODE consumes bxiRecord.
					bxiRecord = bxiRs.getRecord(i);

					String prodClsCode = bxiRecord.getField("PROD_CLS_CODE")
							.getString();
					BigDecimal colorId = bxiRecord.getField("COLOR_ID")
							.getNumber();
					String edition = bxiRecord.getField("EDITION").getString();
					String egnStr = bxiRecord.getField("EGN_STR").getString();
					String satNum = bxiRecord.getField("SAT_NUM").getString();
					String blkSpecNum = bxiRecord.getField("BLK_SPEC_NUM")
							.getString();

					bxiDataSet.insertRow(false);
					// Reassigned so the class listener reuses this record instead of looking the
					// code up.
					bxiRecord = bxiRs.getRecord(i);
					bxiDataSet.setString("PROD_CLS_CODE", prodClsCode);
					bxiDataSet.setBigDecimal("COLOR_ID", colorId);
					bxiDataSet.setString("EDITION", edition);
					bxiDataSet.setString("EGN_STR", egnStr);
					// Quantities come from the satellite, else from the bulk spec, else directly
					// from the eigen string.
					if (satNum.length() > 0) {
						bxiDataSet.setString("SAT_NUM", satNum);
					} else if (blkSpecNum.length() > 0) {
						bxiDataSet.setString("BLK_SPEC_NUM", blkSpecNum);
					} else {
						SpecHelper.fillInEigenString(egnStr, bxiDataSet, "QTY",
								true);
					}
					bxiDataSet.setBigDecimal("BOX", BigDecimal.ONE);
					bxiDataSet.post();
				}

			}
		}
	}

	/**
	 * Shows the box input panel and prepares its unit scope whenever it becomes visible.
	 */
	private class BxiAssisInputCheckItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			productBxiInputPanel.setVisible(bxiAssisCheckBox.isSelected());
			if (productBxiInputPanel.isVisible()) {
				initUnitScope();
			}
		}
	}

	/**
	 * Shows the product input panel and prepares its unit scope whenever it becomes visible.
	 */
	private class DetailAssisInputCheckItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			productInputPanel.setVisible(assistInputCheckBox.isSelected());
			if (productInputPanel.isVisible()) {
				initUnitScope();
			}
		}
	}

	/**
	 * Shows the info panel, prepares its scope and sends it the current product whenever it
	 * becomes visible.
	 */
	private class DetailAssisInfoCheckItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			pssInfoPanel.setVisible(assistInfoCheckBox.isSelected());
			if (pssInfoPanel.isVisible()) {
				initUnitScope();
				sendScopeEvent();
			}
		}
	}

	/**
	 * Validates a color entry against the line's class. When the class is still empty, it fills
	 * the class from the product-color record, and it forces the color's single edition when that
	 * differs from the line's.
	 */
	private class DetailDataSetColorIdColumnChangeListener extends ColumnChangeAdapter {
		@Override
		public void validate(DataSet dataSet, Column column, Variant newValue) throws RemoteException {
			// Skipped while a product or class record is being applied, since those listeners fill
			// the color themselves, and skipped for a null color.
			if (InternalOrderFrame.this.productRecord != null || InternalOrderFrame.this.bxiRecord != null
					|| newValue.isNull())
				return;
			// Without a picked color record, the class must be known to look the color up.
			if (InternalOrderFrame.this.colorRecord == null) {
				if (dataSet.isNull("PROD_CLS_ID"))
					throw new ColumnRequiredException(dataSet.getColumn("PROD_CLS_CODE"));
				VariantHolder recordSet = new VariantHolder();
				VariantHolder reason = new VariantHolder();
				if (!ProductColorHelper.get(new Object[] {dataSet.getBigDecimal("PROD_CLS_ID"),
						newValue.getBigDecimal()}, recordSet, reason))
					throw new RuntimeException((String) reason.value);
				InternalOrderFrame.this.colorRecord = ((RecordSet) recordSet.value).getRecord(0);

			}
			try {
				if (dataSet.isNull("PROD_CLS_ID")) {
					dataSet.setBigDecimal("PROD_CLS_ID", InternalOrderFrame.this.colorRecord.getField(
							"PROD_CLS_ID").getNumber());
					dataSet.setString("PROD_CLS_CODE", InternalOrderFrame.this.colorRecord.getField(
							"PROD_CLS_CODE").getString());
					dataSet.setString("PROD_NAME", InternalOrderFrame.this.colorRecord.getField("PROD_NAME")
							.getString());
					dataSet.setString("SPEC_GRP_ID", InternalOrderFrame.this.colorRecord.getField(
							"SPEC_GRP_ID").getString());
					dataSet.setBigDecimal("QTY_DIGIT", InternalOrderFrame.this.colorRecord.getField(
							"QTY_DIGIT").getNumber());
				}
				// For a color record without MULTI_EDITION whose edition differs from the line's,
				// that edition is set: B replaces A.
				String edition = !BoolStr.getBoolean(InternalOrderFrame.this.colorRecord.getField(
						"MULTI_EDITION").getString())
						&& (!InternalOrderFrame.this.colorRecord.getField("EDITION").isNull())
						&& !InternalOrderFrame.this.colorRecord.getField("EDITION").getString().equals(
								dataSet.getString("EDITION")) ? InternalOrderFrame.this.colorRecord.getField(
						"EDITION").getString() : null;
				if (edition != null)
					dataSet.setString("EDITION", edition);
			}
			finally {
				// Released in finally so a failure does not leave a stale color for the next
				// entry.
				InternalOrderFrame.this.colorRecord = null;
			}
		}

	}

	/**
	 * Fills a product line from its PROD_CODE and prices it from the contract. An empty code
	 * clears every product-derived column, including the extra class columns.
	 */
	private class DetailDataSetProdCodeColumnChangeListener extends ColumnChangeAdapter {

		@Override
		public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
			String prodNum = newValue.getString();
			if (prodNum.length() == 0) {
				dataSet.setAssignedNull("PROD_ID");
				dataSet.setAssignedNull("PROD_CLS_ID");
				dataSet.setAssignedNull("PROD_CLS_CODE");
				dataSet.setAssignedNull("PROD_NAME");
				dataSet.setAssignedNull("SPEC_GRP_ID");
				dataSet.setAssignedNull("QTY_DIGIT");
				DocProductClassColumnsExtender.clearExtendedColumnValues(InternalOrderFrame.this.docClassCode,
						(StorageDataSet) dataSet);
				dataSet.setAssignedNull("COLOR_ID");
				dataSet.setAssignedNull("SPEC_ID");
				dataSet.setAssignedNull("EDITION");
			} else {
				{
					// The picked or batch-supplied record is used when its code matches; otherwise
					// the product is looked up by number.
					if (InternalOrderFrame.this.productRecord == null
							|| !InternalOrderFrame.this.productRecord.getField("PROD_CODE").getString().equals(
									prodNum)) {
						VariantHolder recordSet = new VariantHolder();
						recordSet.value = new TransientRecordSet();
						VariantHolder reason = new VariantHolder();
						if (!ProductHelper.getByNumber(prodNum, true, InternalOrderFrame.this, recordSet,
								reason))
							throw new Exception((String) reason.value);
						InternalOrderFrame.this.productRecord = ((RecordSet) recordSet.value).getRecord(0);
						// The entered text is normalized to the product's own code, which is also
						// used for pricing.
						newValue.setString(InternalOrderFrame.this.productRecord.getField("PROD_CODE")
								.getString());
						prodNum = InternalOrderFrame.this.productRecord.getField("PROD_CODE").getString();
					}
				}
				try {
					dataSet.setBigDecimal("PROD_ID", InternalOrderFrame.this.productRecord
							.getField("PROD_ID").getNumber());
					dataSet.setBigDecimal("PROD_CLS_ID", InternalOrderFrame.this.productRecord.getField(
							"PROD_CLS_ID").getNumber());
					dataSet.setString("PROD_CLS_CODE", InternalOrderFrame.this.productRecord.getField(
							"PROD_CLS_CODE").getString());
					dataSet.setString("PROD_NAME", InternalOrderFrame.this.productRecord.getField(
							"PROD_NAME").getString());
					dataSet.setBigDecimal("QTY_DIGIT", InternalOrderFrame.this.productRecord.getField(
							"QTY_DIGIT").getNumber());
					dataSet.setString("SPEC_GRP_ID", InternalOrderFrame.this.productRecord.getField(
							"SPEC_GRP_ID").getString());
					// Extra class columns named by docClassCode are filled from the same record.
					DocProductClassColumnsExtender.fillInExtendedColumnValues(InternalOrderFrame.this.docClassCode,
							(StorageDataSet) dataSet, InternalOrderFrame.this.productRecord);
					// Setting COLOR_ID runs the color listener, which returns at once because
					// productRecord is still set.
					dataSet.setBigDecimal("COLOR_ID", InternalOrderFrame.this.productRecord
							.getField("COLOR_ID").getNumber());
					dataSet.setBigDecimal("SPEC_ID", InternalOrderFrame.this.productRecord.getField(
							"SPEC_ID").getNumber());
					dataSet.setString("EDITION", InternalOrderFrame.this.productRecord.getField("EDITION")
							.getString());
					// Prices only plain product lines; the spread view and box rows are priced
					// elsewhere.
					if (dataSet == InternalOrderFrame.this.detailDataSet
							&& InternalOrderFrame.this.detailTable.getDataSet() == InternalOrderFrame.this.detailDataSet)
						InternalOrderFrame.this.applyProductPrice(prodNum, false, dataSet);
				}
				finally {
					// Released in finally, so later edits look products up again.
					InternalOrderFrame.this.productRecord = null;
				}
			}
		}

	}

	/**
	 * A final price change first rebalances UNIT_PRICE and DISC_RATE, then recomputes VAL, TAX and
	 * MKV.
	 */
	private class DetailDataSetFnlPriceColumnChangeListener extends ColumnChangeAdapter {
		@Override
		public void changed(DataSet dataSet, Column column, Variant oldValue) {
			InternalOrderFrame.this.recalcPriceFields(column);
			InternalOrderFrame.this.recalcAmountFields(column);
		}
	}

	/**
	 * A discount change recomputes FNL_PRICE, whose own listener then updates the amounts.
	 */
	private class DetailDataSetDiscRateColumnChangeListener extends ColumnChangeAdapter {

		@Override
		public void changed(DataSet dataSet, Column column, Variant oldValue) {
			InternalOrderFrame.this.recalcPriceFields(column);
		}

	}

	/**
	 * A unit price change recomputes FNL_PRICE, whose own listener then updates the amounts.
	 */
	private class DetailDataSetUnitPriceColumnChangeListener extends ColumnChangeAdapter {

		@Override
		public void changed(DataSet dataSet, Column column, Variant oldValue) {
			InternalOrderFrame.this.recalcPriceFields(column);
		}

	}

	/**
	 * A tax rate change recomputes TAX.
	 */
	private class DetailDataSetTaxRateColumnChangeListener extends ColumnChangeAdapter {

		@Override
		public void changed(DataSet dataSet, Column column, Variant oldValue) {
			InternalOrderFrame.this.recalcAmountFields(column);
		}

	}

	/**
	 * Rounds product quantities to the class's precision, rejects negatives unless allowed, and
	 * recomputes amounts.
	 */
	private class DetailDataSetQtyColumnChangeListener extends ColumnChangeAdapter {

		@Override
		public void validate(DataSet dataSet, Column column, Variant newValue) {
			if (!newValue.isNull()) {
				BigDecimal qty = newValue.getBigDecimal();
				// Rounded half up to QTY_DIGIT places before the sign check, so with 0 digits,
				// -0.4 becomes 0 and passes.
				qty = qty.setScale(dataSet.getBigDecimal("QTY_DIGIT").intValue(), BigDecimal.ROUND_HALF_UP);
				newValue.setBigDecimal(qty);
				// The same allowNegativeBox switch governs product quantities.
				if (!InternalOrderFrame.this.allowNegativeBox && qty.compareTo(BigDecimal.ZERO) < 0)
					throw new DataSetException(MessageFormat.format(DataModel.getDefault().getSentence(
							"MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"), DataModel.getDefault().getCaption(
							"IBO_DTL.QTY"), Integer.valueOf(0)));
			}
		}

		@Override
		public void changed(DataSet dataSet, Column column, Variant oldValue) {
			InternalOrderFrame.this.recalcAmountFields(column);
		}

	}

	/**
	 * Fills class data from a product class code and prices the line from the contract by class.
	 * An empty code clears the class columns, color and edition.
	 */
	private class DetailDataSetProdClsCodeColumnChangeListener extends ColumnChangeAdapter {

		@Override
		public void validate(DataSet dataSet, Column column, Variant newValue) throws Exception {
			// Skipped while a product or color record is being applied, because those listeners
			// set the class columns themselves.
			if (InternalOrderFrame.this.productRecord != null || InternalOrderFrame.this.colorRecord != null)
				return;
			String code = newValue.getString();
			if (code.length() == 0) {
				dataSet.setAssignedNull("PROD_CLS_ID");
				dataSet.setAssignedNull("PROD_NAME");
				dataSet.setAssignedNull("SPEC_GRP_ID");
				dataSet.setAssignedNull("QTY_DIGIT");
				DocProductClassColumnsExtender.clearExtendedColumnValues(InternalOrderFrame.this.docClassCode,
						(StorageDataSet) dataSet);
				dataSet.setAssignedNull("COLOR_ID");
				dataSet.setAssignedNull("EDITION");
			} else {
				VariantHolder reason = new VariantHolder();
				// A picked class record is used when its code matches; otherwise the class is
				// looked up by code.
				if (InternalOrderFrame.this.bxiRecord == null
						|| !InternalOrderFrame.this.bxiRecord.getField("PROD_CLS_CODE").getString().equals(
								code)) {
					VariantHolder recordSets = new VariantHolder();
					recordSets.value = new RecordSet[] {new RecordSet(), null};
					if (!ProductClassHelper.get(code, true, InternalOrderFrame.this,
							recordSets, reason))
						throw new Exception((String) reason.value);
					InternalOrderFrame.this.bxiRecord = ((RecordSet[]) recordSets.value)[0].getRecord(0);
					newValue.setString(InternalOrderFrame.this.bxiRecord.getField("PROD_CLS_CODE")
							.getString());
				}
				try {
					dataSet.setBigDecimal("PROD_CLS_ID", InternalOrderFrame.this.bxiRecord.getField(
							"PROD_CLS_ID").getNumber());
					// Prices by class against the contract lines, or through applyPrice when
					// SPL_ENABLED is set.
					applyProductPrice(newValue.toString(), true, dataSet);
					dataSet.setString("PROD_NAME", InternalOrderFrame.this.bxiRecord.getField("PROD_NAME")
							.getString());
					dataSet.setString("SPEC_GRP_ID", InternalOrderFrame.this.bxiRecord.getField(
							"SPEC_GRP_ID").getString());
					dataSet.setBigDecimal("QTY_DIGIT", InternalOrderFrame.this.bxiRecord.getField("QTY_DIGIT").getNumber());
					DocProductClassColumnsExtender.fillInExtendedColumnValues(InternalOrderFrame.this.docClassCode,
							(StorageDataSet) dataSet, InternalOrderFrame.this.bxiRecord);
					// A class with a single color and a single edition fills them in; setting
					// COLOR_ID runs the color listener, which returns at once because bxiRecord is
					// still set.
					BigDecimal colorId = !BoolStr.getBoolean(InternalOrderFrame.this.bxiRecord.getField(
							"MULTI_COLOR").getString())
							&& (!InternalOrderFrame.this.bxiRecord.getField("COLOR_ID").isNull()) ? InternalOrderFrame.this.bxiRecord.getField(
							"COLOR_ID").getNumber()
							: null;
					String edition = !BoolStr.getBoolean(InternalOrderFrame.this.bxiRecord.getField(
							"MULTI_EDITION").getString())
							&& (!InternalOrderFrame.this.bxiRecord.getField("EDITION").isNull()) ? InternalOrderFrame.this.bxiRecord.getField(
							"EDITION").getString()
							: null;
					if (colorId != null)
						dataSet.setBigDecimal("COLOR_ID", colorId);
					if (edition != null)
						dataSet.setString("EDITION", edition);
				}
				finally {
					// Released in finally, so the next class entry is looked up again.
					InternalOrderFrame.this.bxiRecord = null;
				}
			}
		}
	}

	/**
	 * Opens the product class picker and hands the first choice to the class listener through
	 * bxiRecord.
	 */
	private class DetailDataSetProdClsCodeColumnCustomEditListener implements ColumnCustomEditListener {

		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet classes = ProductClassSelectDialog.select(InternalOrderFrame.this, null, false, false);
			if (classes != null) {
				InternalOrderFrame.this.bxiRecord = classes.getRecord(0);
				Variant value = new Variant(Variant.STRING);
				value.setString(InternalOrderFrame.this.bxiRecord.getField("PROD_CLS_CODE").getString());
				return value;
			}
			return null;
		}

	}

	/**
	 * Sends the current product to the info panel, but only while the plain table is in use.
	 */
	private class DetailDataSetNavigationListener implements NavigationListener {

		public void navigated(NavigationEvent e) {
			if (!InternalOrderFrame.this.spreadCheckBox.isSelected())
				InternalOrderFrame.this.sendScopeEvent();
		}

	}

	/**
	 * Opens the product picker and hands the first choice to the PROD_CODE listener through
	 * productRecord.
	 */
	private class DetailDataSetProdCodeColumnCustomEditListener implements ColumnCustomEditListener {

		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet prods = ProductSelectDialog.select(InternalOrderFrame.this, null, false, false);
			if (prods != null) {
				InternalOrderFrame.this.productRecord = prods.getRecord(0);
				Variant value = new Variant(Variant.STRING);
				value.setString(InternalOrderFrame.this.productRecord.getField("PROD_CODE").getString());
				return value;
			}
			return null;
		}

	}

	/**
	 * Lists colors of the line's class when one is set, or all product colors otherwise, and hands
	 * the choice over through colorRecord.
	 */
	private class DetailDataSetColorCodeColumnCustomEditListener implements ColumnCustomEditListener {

		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet colors;
			if (dataSet.isNull("PROD_CLS_ID"))
				colors = ProductColorSelectDialog.select(InternalOrderFrame.this, null, false, false);
			else
				colors = ColorInProductSelectDialog.select(InternalOrderFrame.this, dataSet
						.getBigDecimal("PROD_CLS_ID"), false);
			if (colors != null) {
				InternalOrderFrame.this.colorRecord = colors.getRecord(0);
				Variant value = new Variant(Variant.STRING);
				value.setString(InternalOrderFrame.this.colorRecord.getField("COLOR_CODE").getString());
				return value;
			}
			return null;
		}

	}

	/**
	 * Sends the spread row's class, color and edition to the info panel while the spread view is
	 * in use.
	 */
	private class DetailTdDataSetNavigationListener implements NavigationListener {

		public void navigated(NavigationEvent e) {
			if (InternalOrderFrame.this.spreadCheckBox.isSelected())
				InternalOrderFrame.this.sendScopeEvent();
		}

	}

	/**
	 * Switches the detail table between the plain and spread views. A pending edit that fails to
	 * post cancels the switch and is reported.
	 */
	private class DetailSpreadedCheckActionListener implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			try {
				InternalOrderFrame.this.detailTable.getDataSet().post();
			} catch (DataSetException ex) {
				// setSelected reverts the box without firing another action event, so the view
				// stays as it was.
				InternalOrderFrame.this.spreadCheckBox.setSelected(!InternalOrderFrame.this.spreadCheckBox
						.isSelected());
				if (DataSetException.getExceptionListeners() != null) {
					DataSetException.getExceptionListeners().dispatch(
							new ExceptionEvent(InternalOrderFrame.this.detailDataSet, InternalOrderFrame.this.detailTable, ex));
					return;
				}
				throw ex;
			}
			if (InternalOrderFrame.this.spreadCheckBox.isSelected()) {
				// Spread on: detailTdDataSet wraps detailDataSet and is recorded in
				// detailTdDataSets.
				InternalOrderFrame.this.detailTdDataSet.setDataSet(InternalOrderFrame.this.detailDataSet);
				InternalOrderFrame.this.detailTable.setDataSet(InternalOrderFrame.this.detailTdDataSet);
				InternalOrderFrame.this.detailTdDataSets.put(InternalOrderFrame.this.detailDataSet,
						InternalOrderFrame.this.detailTdDataSet);
			} else {
				// Spread off: the spread view is detached and its entry removed.
				InternalOrderFrame.this.detailTdDataSet.setDataSet(null);
				InternalOrderFrame.this.detailTable.setDataSet(InternalOrderFrame.this.detailDataSet);
				InternalOrderFrame.this.detailTdDataSets.remove(InternalOrderFrame.this.detailDataSet);
			}
			// The info panel shows spec detail only in spread view.
			InternalOrderFrame.this.pssInfoPanel.setDetailVisible(InternalOrderFrame.this.spreadCheckBox
					.isSelected());
			// Moving to the current row again refreshes the new view's cursor.
			InternalOrderFrame.this.detailTable.getDataSet().goToRow(
					InternalOrderFrame.this.detailTable.getDataSet().getRow());
			// Recomputes the line action states for the table's new data set.
			InternalOrderFrame.this.showDetailStatus();
		}

	}

	/**
	 * Resolves PROD_CODE on the underlying row from class code, color code, # plus the spec
	 * number, and edition, so a spread row maps to one product.
	 */
	private class DetailTdDataSetTdKeysValidateListener implements TdKeysValidateListener {

		public void validate(TdDataSet dataSet, ReadWriteRow row) {
			// A blank class or spec number leaves PROD_CODE null.
			if (row.getString("PROD_CLS_CODE").length() == 0
					|| row.getString("SPEC_NUM").length() == 0)
				dataSet.getDataSet().setAssignedNull("PROD_CODE");
			else {
				VariantHolder recordSet = new VariantHolder();
				recordSet.value = new TransientRecordSet();
				VariantHolder reason = new VariantHolder();
				try {
					if (!ProductHelper.getByNumber(new Object[] {
							row.getString("PROD_CLS_CODE"), row.getString("COLOR_CODE"),
							"#" + row.getString("SPEC_NUM"), row.getString("EDITION")}, false,
							null, recordSet, reason))
						throw new Exception((String) reason.value);
					// Set before PROD_CODE so the product listener reuses this record instead of
					// looking it up again.
					InternalOrderFrame.this.productRecord = ((RecordSet) recordSet.value).getRecord(0);
					dataSet.getDataSet().setString("PROD_CODE",
							InternalOrderFrame.this.productRecord.getField("PROD_CODE").getString());
				} catch (Exception e) {
					throw new DataSetException(e.getMessage());
				}
			}
		}

	}

	/**
	 * Holds the rules of one contract type. The table checkers read fixedUnitPrice from it, and
	 * the other flags and Alt flags are stored for the type.
	 */
	class IbcTypeControl {

		String ibcType;
		boolean delivWarehReqd;
		boolean rcvWarehReqd;
		String drDiffJgd;
		boolean drDiffJgdAlt;
		boolean multiImpl;
		boolean multiImplAlt;
		boolean implByIns;
		boolean implByInsAlt;
		boolean isSpot;
		boolean isSpotAlt;
		boolean fixedUnitPrice;
		boolean splEnabled;
		boolean splEnabledAlt;
		BigDecimal exblRate;
		String rqdCtrl;
		boolean rqdCtrlAlt;
		boolean planCtrl;
		boolean planCtrlAlt;
		boolean bxiEnabled;
		boolean bxiEnabledAlt;

		IbcTypeControl() {
			// Starts from the defaults, under which unit prices are fixed and box entry is off.
			this.resetDefaults();
		}

		/**
		 * Defaults used whenever no matching type is found.
		 */
		void resetDefaults() {
			this.delivWarehReqd = false;
			this.rcvWarehReqd = false;
			this.drDiffJgd = "D"; //$NON-NLS-1$
			this.drDiffJgdAlt = true;
			this.multiImpl = false;
			this.multiImplAlt = true;
			this.implByIns = false;
			this.implByInsAlt = true;
			this.isSpot = false;
			this.isSpotAlt = true;
			this.fixedUnitPrice = true;
			this.splEnabled = false;
			this.splEnabledAlt = true;
			this.exblRate = null;
			this.rqdCtrl = "SG"; //$NON-NLS-1$
			this.rqdCtrlAlt = true;
			this.planCtrl = false;
			this.planCtrlAlt = true;
			this.bxiEnabled = false;
			this.bxiEnabledAlt = true;
		}

		void loadFromDataSet(String ibcType, DataSet ds) {
			this.ibcType = ibcType;
			// Defaults are restored first, so a type missing from ds leaves no values from the
			// previous type.
			this.resetDefaults();
			DataRow lookupRow = new DataRow(ds, new String[] {"IBC_TYPE"}); //$NON-NLS-1$
			lookupRow.setString("IBC_TYPE", ibcType); //$NON-NLS-1$
			// Locates the type row by IBC_TYPE; every flag is then read from that row.
			if (ds.locate(lookupRow, 32)) {
				this.delivWarehReqd = BoolStr.getBoolean(ds.getString("DELIV_WAREH_REQD")); //$NON-NLS-1$
				this.rcvWarehReqd = BoolStr.getBoolean(ds.getString("RCV_WAREH_REQD")); //$NON-NLS-1$
				this.drDiffJgd = ds.getString("DR_DIFF_JGD"); //$NON-NLS-1$
				this.drDiffJgdAlt = BoolStr.getBoolean(ds.getString("DR_DIFF_JGD_ALT")); //$NON-NLS-1$
				this.multiImpl = BoolStr.getBoolean(ds.getString("MULTI_IMPL")); //$NON-NLS-1$
				this.multiImplAlt = BoolStr.getBoolean(ds.getString("MULTI_IMPL_ALT")); //$NON-NLS-1$
				this.implByIns = BoolStr.getBoolean(ds.getString("IMPL_BY_INS")); //$NON-NLS-1$
				this.implByInsAlt = BoolStr.getBoolean(ds.getString("IMPL_BY_INS_ALT")); //$NON-NLS-1$
				this.isSpot = BoolStr.getBoolean(ds.getString("IS_SPOT")); //$NON-NLS-1$
				this.isSpotAlt = BoolStr.getBoolean(ds.getString("IS_SPOT_ALT")); //$NON-NLS-1$
				this.fixedUnitPrice = BoolStr.getBoolean(ds.getString("FIXED_UNIT_PRICE")); //$NON-NLS-1$
				this.splEnabled = BoolStr.getBoolean(ds.getString("SPL_ENABLED")); //$NON-NLS-1$
				this.splEnabledAlt = BoolStr.getBoolean(ds.getString("SPL_ENABLED_ALT")); //$NON-NLS-1$
				this.exblRate = ds.getBigDecimal("EXBL_RATE"); //$NON-NLS-1$
				this.rqdCtrl = ds.getString("RQD_CTRL"); //$NON-NLS-1$
				this.rqdCtrlAlt = BoolStr.getBoolean(ds.getString("RQD_CTRL_ALT")); //$NON-NLS-1$
				this.planCtrl = BoolStr.getBoolean(ds.getString("PLAN_CTRL")); //$NON-NLS-1$
				this.planCtrlAlt = BoolStr.getBoolean(ds.getString("PLAN_CTRL_ALT")); //$NON-NLS-1$
				this.bxiEnabled = BoolStr.getBoolean(ds.getString("BXI_ENABLED")); //$NON-NLS-1$
				this.bxiEnabledAlt = BoolStr.getBoolean(ds.getString("BXI_ENABLED_ALT")); //$NON-NLS-1$
			}
		}

	}

	/**
	 * Opens the header's contract on a double click.
	 */
	private class IbcNumMouseListener extends MouseAdapter {

		@Override
		public void mouseClicked(MouseEvent e) {
			// Needs at least two clicks, a loaded header and a non-blank contract number; the
			// contract is opened by owner id and the typed number.
			if (e.getClickCount() >= 2
					&& InternalOrderFrame.this.masterDataSet.getRowCount() > 0
					&& InternalOrderFrame.this.ibcNumField.getText().trim().length() > 0)
				DocHelper.showByKey(InternalOrderFrame.this, "IBC", new Object[] { //$NON-NLS-1$
						(BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
						InternalOrderFrame.this.ibcNumField.getText()});
		}

	}
}
