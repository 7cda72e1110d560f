package com.jalratro.crosslink.generalaffairs.article.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.ProductBxiInputListener;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputListener;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.config.client.SpecHelper;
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
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;

public class ArticleReturnNoteFrame extends MasterDetailFrame {

	private class AbolishAction extends AbstractAction {

		AbolishAction() {
			super(DataModel.getDefault().getCaption("ABOLISH"), null);
		}

		public void actionPerformed(ActionEvent e) {
			// 0 = yes/no options, 3 = question message
			if (JOptionPane.showConfirmDialog(ArticleReturnNoteFrame.this, MessageFormat.format(
					DataModel.getDefault().getSentence("MSG_ABOLISH_OBJECT_PROMPT"),
					DataModel.getDefault().getCaption("ARN")), getTitle(),
					0, 3) != 0)
				return;
			M(á);
		}
	}

	private class BxiNewAction extends AbstractAction {

		BxiNewAction() {
			super(DataModel.getDefault().getCaption("NEW_LINE"), null);
			if (!Beans.isDesignTime())
				putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/addDetail.png")));
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
		}

		public void actionPerformed(ActionEvent e) {
			try {
				l.insertRow(false);
			} catch (DataSetException ex) {
				if (DataSetException.getExceptionListeners() == null)
					throw ex;
				DataSetException.getExceptionListeners().dispatch(
						new ExceptionEvent(l, Ç, ex));
			}
		}
	}

	private class CheckAction extends AbstractAction {

		CheckAction() {
			super(DataModel.getDefault().getCaption("CHECK"), null);
		}

		public void actionPerformed(ActionEvent e) {
			M(ë);
		}
	}

	private class CompleteReceiveAction extends AbstractAction {

		CompleteReceiveAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption("FINISH_ACTION"),
					DataModel.getDefault().getCaption("RECEIVE")), null);
		}

		public void actionPerformed(ActionEvent e) {
			M(ô);
		}
	}

	private class ConfirmAction extends AbstractAction {

		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
		}

		public void actionPerformed(ActionEvent e) {
			M(t);
		}
	}

	private class RedoAction extends AbstractAction {

		RedoAction() {
			super(DataModel.getDefault().getCaption("REDO"), null);
		}

		public void actionPerformed(ActionEvent e) {
			M(b);
		}
	}

	private class RestartReceiveAction extends AbstractAction {

		RestartReceiveAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption("RESTART_ACTION"),
					DataModel.getDefault().getCaption("RECEIVE")), null);
		}

		public void actionPerformed(ActionEvent e) {
			M(D);
		}
	}

	private class ResumeAction extends AbstractAction {

		ResumeAction() {
			super(DataModel.getDefault().getCaption("RESUME"), null);
		}

		public void actionPerformed(ActionEvent e) {
			M(Ó);
		}
	}

	private class SuspendAction extends AbstractAction {

		SuspendAction() {
			super(DataModel.getDefault().getCaption("SUSPEND"), null);
		}

		public void actionPerformed(ActionEvent e) {
			M(Û);
		}
	}

	private class UncheckAction extends AbstractAction {

		UncheckAction() {
			super(DataModel.getDefault().getCaption("UNCHECK"), null);
		}

		public void actionPerformed(ActionEvent e) {
			M(đ);
		}
	}

	private ConfirmAction t = new ConfirmAction();

	private RedoAction b = new RedoAction();

	private CheckAction ë = new CheckAction();

	private UncheckAction đ = new UncheckAction();

	private SuspendAction Û = new SuspendAction();

	private ResumeAction Ó = new ResumeAction();

	private AbolishAction á = new AbolishAction();

	private RestartReceiveAction D = new RestartReceiveAction();

	private CompleteReceiveAction ô = new CompleteReceiveAction();

	private BxiNewAction į = new BxiNewAction();

	private BxiBatchAction ú = new BxiBatchAction();

	private BxiDeleteAction ě = new BxiDeleteAction();

	private BxiClearAction F = new BxiClearAction();

	private ArnTypeControl Õ = new ArnTypeControl();

	private Record J = null;

	private Record ġ = null;

	private Record î = null;

	private Record Ą = null;

	private Record ò = null;

	private Record ā = null;

	private boolean ğ = false;

	private String Ê;

	private BigDecimal Æ = null;

	private BigDecimal ¤ = null;

	private PriceValue i = null;

	private JdbLabel Ô;

	private JdbLabel Ĳ;

	private JdbTextField Þ;

	private JLabel Ć;

	private JdbTextField ę;

	private JLabel í;

	private JPanel d;

	private JPanel C;

	private JPanel q;

	private JdbLabel ħ;

	private JLabel Î;

	private JLabel j;

	private JMenuItem Ò;

	private JMenuItem Å;

	private JMenuItem ĳ;

	private JMenuItem Ĉ;

	private JMenuItem È;

	private JMenuItem e;

	private JMenuItem æ;

	private JMenuItem ć;

	private JMenuItem å;

	private ProductInputPanel Ë;

	private ProductBxiInputPanel ì;

	private PssInfoPanel Ī;

	private JPanel E;

	private JPanel ĕ;

	private JdbTextArea č;

	private JScrollPane ĩ;

	private JPanel ı;

	private JCheckBox Ĵ;

	private JCheckBox k;

	private JCheckBox Đ;

	private JCheckBox A;

	private JLabel Í;

	private JLabel Ġ;

	private JPanel ñ;

	private JPanel s;

	private JPanel Ģ;

	private JdbTable Ç;

	private TableScrollPane h;

	private JButton ÿ;

	private JButton Ĭ;

	private JButton ö;

	private JButton p;

	private JToolBar é;

	private JPanel Ę;

	private JLabel Ĩ;

	private JdbLabel Ø;

	private JLabel v;

	private JdbLabel c;

	private JLabel Ď;

	private JdbLabel Ú;

	private JLabel u;

	private JdbLabel ģ;

	private JLabel ï;

	private JdbComboBox Ý;

	private JLabel Ã;

	private JdbTextField Ė;

	private JLabel è;

	private JdbButton G;

	private JdbTextField Ö;

	private JPanel Ĕ;

	private JLabel I;

	private JdbTextField â;

	private JLabel f;

	private JdbButton ă;

	private JdbTextField ī;

	private JPanel Ñ;

	private JLabel ü;

	private JdbComboBox İ;

	private JLabel Č;

	private JdbTextField ê;

	private JLabel o;

	private JdbTextField ¥;

	private JLabel Ě;

	private JPanel õ;

	private JPanel £;

	private JdbTextField ó;

	private JdbTextField Ē;

	private JdbTextField ª;

	private JLabel w;

	private JLabel à;

	private JLabel Ĝ;

	private JdbTextField ø;

	private JdbTextField ē;

	private JdbTextField Á;

	private JLabel ¢;

	private JLabel ã;

	private JLabel ĝ;

	private JLabel Ì;

	private JdbComboBox ð;

	private JPanel ď;

	private JdbLabel µ;

	private JLabel ä;

	private JdbLabel Ĥ;

	private JLabel þ;

	private JPanel Ù;

	private JPanel ą;

	private JLabel ė;

	private JdbLabel ĭ;

	private JLabel B;

	private JdbLabel n;

	private StorageDataSet ç;

	private StorageDataSet ċ;

	private StorageDataSet m;

	private StorageDataSet É;

	private StorageDataSet r;

	private StorageDataSet ù;

	private TdDataSet l;

	private TdDataSet Â;

	private StorageDataSet H;

	private StorageDataSet Ä;

	private StorageDataSet Į;

	private boolean Ğ = false;

	private String Ü = null;

	private int Ċ = -1;

	private String ĥ = "";

	private String ĉ = "";

	private boolean g = false;

	private String À;

	private boolean z;

	private boolean û;

	private boolean Ï = false;

	private boolean º = false;

	private boolean Ă = false;

	private boolean Ħ = true;

	private boolean Ð = true;

	private String ß = "";

	private String Ā;

	private String ý;

	/**
	 * Builds the frame with a fixed initial size; layout failures are only printed, so the
	 * constructor still packs and wires listeners on a partly built form.
	 */
	public ArticleReturnNoteFrame() {
		setBounds(0, 0, 730, 660);

		// initialize and layout components
		try {
			M();
		} catch (Exception e) {
			e.printStackTrace();
		}
		pack();

		// The master edit listener is registered after layout so that it observes only user edits,
		// not the initial construction of the form.
		masterDataSet.addEditListener(new MasterDataSetEditListener());

		Ë.quantityLoader = new ProductInputPanel.DefaultQuantityLoader(detailDataSet, null, null);
		// Merges scanned product lines into the detail set keyed by PROD_CODE. A code already
		// present raises an error unless accumulate or overwrite is on; accumulate adds to QTY,
		// overwrite replaces it.
		Ë.listener = new ProductInputListener() {
			public void input(RecordSet recordSet) {
				if (!detailTable.isEditable())
					return;
				// Posts any pending edit first so locate and insertRow work from a settled current
				// row.
				detailDataSet.post();
				DataRow findKey = new DataRow(detailDataSet, "PROD_CODE");
				boolean encumbrance = Ë.isAccumulative();
				boolean overwrite = Ë.isOverwrite();
				for (int i = 0; i < recordSet.recordCount(); ++i) {
					// Holds the incoming record in a field so that M(detailDataSet) can read it
					// while pricing a new row; it is reset to null after a merge, then set again
					// before each insert.
					î = recordSet.getRecord(i);
					String prodCode = î.getField("PROD_CODE").getString();
					BigDecimal quantity = î.getField("QTY").getNumber();
					boolean found = false;
					findKey.setString("PROD_CODE", prodCode);
					// 32: locate the first matching row
					if (detailDataSet.locate(findKey, 32)) {
						// Duplicate with neither mode enabled aborts the whole batch; rows merged
						// earlier in this loop stay posted.
						if (!encumbrance && !overwrite)
							throw new DataSetException(MessageFormat.format(DataModel.getDefault()
									.getSentence("MSG_OBJECT_HAS_EXISTED"), DataModel.getDefault()
									.getCaption("PRODUCT.PROD_CODE"), prodCode));
						found = true;
						detailDataSet.editRow();
						// Example: existing QTY 3 and scanned 2 give 5 when accumulating, 2 when
						// overwriting.
						detailDataSet.setBigDecimal("QTY", encumbrance ? detailDataSet
								.getBigDecimal("QTY").add(quantity) : quantity);
						detailDataSet.post();
						î = null;
						// Re-positions on the current row after posting so the table view follows
						// the edited row.
						detailDataSet.goToRow(detailDataSet.getRow());
					}

					if (!found) {
						// When the box-item table is shown and its current row has the same
						// PROD_CLS_ID as the scanned product, its prices are captured before
						// insertRow moves the cursor, and the new line reuses them instead of
						// pricing again.
						BigDecimal[] prices = null;
						if (detailTable.getDataSet() == Â
								&& Â.getBigDecimal("PROD_CLS_ID").equals(
										î.getField("PROD_CLS_ID").getNumber())) {
							prices = new BigDecimal[] {
									Â.getBigDecimal("UNIT_PRICE"),
									Â.getBigDecimal("DISC_RATE"),
									Â.getBigDecimal("FNL_PRICE") };
						}
						detailDataSet.insertRow(false);
						î = recordSet.getRecord(i);
						detailDataSet.setString("PROD_CODE", prodCode);
						if (prices != null) {
							detailDataSet.setBigDecimal("UNIT_PRICE", prices[0]);
							detailDataSet.setBigDecimal("DISC_RATE", prices[1]);
							detailDataSet.setBigDecimal("FNL_PRICE", prices[2]);
						} else if (detailTable.getDataSet() == Â) {
							try {
								î = recordSet.getRecord(i);
								M(detailDataSet);
							} catch (Exception e) {
								throw new DataSetException(e.getMessage());
							}
						}
						// QTY is set last, after prices, so the row is complete when posted.
						detailDataSet.setBigDecimal("QTY", quantity);
						detailDataSet.post();
					}
				}
			}
		};

		ì.quantityLoader = new ProductBxiInputPanel.DefaultQuantityLoader(l, null, null, null, null, null);
		// Same merge rule as the product input, but for box items keyed by class code, color,
		// edition and EGN_STR, with BOX as the quantity.
		ì.listener = new ProductBxiInputListener() {

			public void input(RecordSet recordSet) {
				if (!Ç.isEditable()) {
					return;
				}
				l.post();
				// SAT_NUM and BLK_SPEC_NUM are not part of the key, so two inputs differing only
				// in them merge into one row.
				DataRow findKey = new DataRow(l, new String[] { "PROD_CLS_CODE",
						"COLOR_CODE", "EDITION", "EGN_STR" });
				boolean encumbrance = ì.isAccumulative();
				boolean overwrite = ì.isOverwrite();
				for (int i = 0; i < recordSet.recordCount(); ++i) {

					Ą = recordSet.getRecord(i);
					String prodCode = Ą.getField("PROD_CLS_CODE").getString();
					String colorCode = Ą.getField("COLOR_CODE").getString();
					String edition = Ą.getField("EDITION").getString();
					String egnStr = Ą.getField("EGN_STR").getString();
					String satNum = Ą.getField("SAT_NUM").getString();
					String blkSpecNum = Ą.getField("BLK_SPEC_NUM").getString();
					BigDecimal quantity = Ą.getField("BOX").getNumber();
					boolean found = false;
					findKey.setString("PROD_CLS_CODE", prodCode);
					findKey.setString("COLOR_CODE", colorCode);
					findKey.setString("EDITION", edition);
					findKey.setString("EGN_STR", egnStr);
					// 32: locate the first matching row
					if (l.locate(findKey, 32)) {
						if (!encumbrance && !overwrite)
							throw new DataSetException(MessageFormat.format(DataModel.getDefault()
									.getSentence("MSG_OBJECT_HAS_EXISTED"), DataModel.getDefault()
									.getCaption("BXI"), prodCode + colorCode + edition + egnStr));
						found = true;
						l.editRow();
						l.setBigDecimal("BOX", encumbrance ? l.getBigDecimal("BOX").add(quantity)
								: quantity);
						l.post();
						l.goToRow(l.getRow());
					}

					if (!found) {
						l.insertRow(false);
						Ą = recordSet.getRecord(i);
						l.setString("PROD_CLS_CODE", prodCode);
						l.setString("COLOR_CODE", colorCode);
						l.setString("EDITION", edition);
						l.setString("EGN_STR", egnStr);
						// Spec source priority: a SAT_NUM wins, then BLK_SPEC_NUM, and only when
						// both are empty is the size breakdown filled from EGN_STR into QTY. Both
						// values are read with length(), so the input records must supply them
						// non-null.
						if(satNum.length()>0)
							l.setString("SAT_NUM", satNum);
						else if(blkSpecNum.length()>0)
							l.setString("BLK_SPEC_NUM", blkSpecNum);
						else
							SpecHelper.fillInEigenString(egnStr, l,"QTY", true);
						// BOX is set after the spec fields so it is not overwritten by the spec
						// fill.
						l.setBigDecimal("BOX", quantity);
						l.post();
					}
				}
			}
		};
	}

	/**
	 * Keeps the info panel and both input panels on the same unit scope and on the receiving
	 * warehouse of the current note.
	 */
	private void O() {
		// Builds a default scope only when none exists, so a scope chosen by the user is kept
		// across calls.
		if (Ī.getUnitScope().recordCount() <= 0) {
			BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
			/* 默认增加用户所在公司和所有权限内库房。 */
			Ī.clearUnitScope();
			Ī.addCompany(ownerId);
			Ī.addWarehouses(ownerId);
			Ī.refreshUnitScope();
			Ë.setUnitScope(Ī.getUnitScope());
			Ë.refreshUnitScope();
			ì.setUnitScope(Ī.getUnitScope());
			ì.refreshUnitScope();
		}
		// A warehouse is pushed only when a master row exists or is being inserted and
		// RCV_WAREH_ID is filled; otherwise the panels keep their previous unit.
		if ((!masterDataSet.isEmpty() || masterDataSet.isEditingNewRow())
				&& !masterDataSet.isNull("RCV_WAREH_ID")) {
			Ī.setUnitId(masterDataSet.getBigDecimal("RCV_WAREH_ID"));
			Ë.setUnitId(masterDataSet.getBigDecimal("RCV_WAREH_ID"));
			ì.setUnitId(masterDataSet.getBigDecimal("RCV_WAREH_ID"));
		}
	}

	/**
	 * Sends the current detail keys to the info panel only when its checkbox is selected. With the
	 * box-item mode checkbox on, the key is class, color and edition from the box-item set;
	 * otherwise it is PROD_ID from the plain detail set.
	 */
	private void N() {
		if (Đ.isSelected()) {
			HashMap keys = new HashMap();
			if (Ĵ.isSelected()) {
				keys.put("PROD_CLS_ID", Â.getBigDecimal("PROD_CLS_ID"));
				keys.put("COLOR_ID", Â.getBigDecimal("COLOR_ID"));
				keys.put("EDITION", Â.getString("EDITION"));
			} else {
				keys.put("PROD_ID", detailDataSet.getBigDecimal("PROD_ID"));
			}
			Ī.sendEvent(keys);
		}
	}

}
