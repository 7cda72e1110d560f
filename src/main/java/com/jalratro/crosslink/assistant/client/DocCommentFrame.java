/*
 * Lists, adds, edits and deletes the comments attached to one document, identified by document
 * type, unit id and number, inside a master-detail frame. A caller passes those three values to
 * execute, which encodes them as a semicolon string and launches the frame's show method. show
 * parses them back into fields that listEntity, commentKey and prepareData all read. The grid is
 * keyed only by LINE_NUM, so the add, modify and remove overrides widen that key to the four-part
 * comment key before calling the base class and narrow it again on the way back. Editing is
 * limited to the comment's own operator, while deleting is also open to holders of the clean
 * privilege.
 */
package com.jalratro.crosslink.assistant.client;

import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.jalratro.crosslink.assistant.intf.DocComment;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.math.BigDecimal;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class DocCommentFrame extends MasterDetailFrame {

	private JTextField docNumField;

	private JLabel docNumLabel;

	private JTextField docTypeField;

	private JLabel docTypeLabel;

	private JLabel opCodeLabel;

	private JdbTextField opCodeField;

	private JLabel opNameLabel;

	private JdbTextField opNameField;

	private JdbTextArea contentArea;

	private JScrollPane contentScrollPane;

	private String docType = null;

	private BigDecimal docUnitId = null;

	private String docNum = null;

	private String docTypeDesc = null;

	private boolean canClean = false;

	private JPanel footerPanel;

	/**
	 * @param arg
	 *            数组：
	 *            [DOC_TYPE, DOC_UNIT_ID, DOC_NUM]
	 */
	public static void execute(Component parent, Object arg) {
		// The arg must be an Object array of at least three elements; for example ["X", 3, "A1"]
		// becomes DOC_TYPE=X;DOC_UNIT_ID=3;DOC_NUM=A1; which show parses back into fields.
		StringBuilder sb = new StringBuilder();
		sb.append("DOC_TYPE=").append(((Object[]) arg)[0]).append(';');
		sb.append("DOC_UNIT_ID=").append(((Object[]) arg)[1]).append(';');
		sb.append("DOC_NUM=").append(((Object[]) arg)[2]).append(';');
		Workbench.launchFunction(DocCommentFrame.class.getName(), "show", sb
				.toString());
	}

	public DocCommentFrame() {
		setBounds(0, 0, 720, 480);
		// An empty hidden bottom component and a zero divider leave no form panel below the list.
		formPane.setBottomComponent(new JPanel());
		formPane.getBottomComponent().setVisible(false);
		formPane.setBorder(new EmptyBorder(0, 0, 0, 0));
		formPane.setDividerSize(0); // 无格式面板
		try {
			// A failure while building the components is only printed; the frame is still packed.
			initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}
		advancedFilterModeEnabled = false;
		pack();
	}

	/**
	 * @param arg
	 *            格式String：
	 *            [DOC_TYPE=x....x;DOC_UNIT_ID=xxx;DOC_NUM=xxx;]
	 */
	public void show(String arg) {
		// Pairs that do not split into exactly two parts are skipped, so a value containing '=' or
		// an empty value such as DOC_NUM= leaves that field unchanged. A DOC_UNIT_ID that is not
		// numeric, including the text null, makes BigDecimal throw.
		String[] attArr = arg.split(Character.toString(';'));
		for (String attStr : attArr) {
			String att[] = attStr.split("=");
			if (att.length == 2) {
				if (att[0].equals("DOC_TYPE"))
					this.docType = new String(att[1]);
				else if (att[0].equals("DOC_UNIT_ID"))
					this.docUnitId = new BigDecimal(att[1]);
				else if (att[0].equals("DOC_NUM"))
					this.docNum = new String(att[1]);
			}
		}
		// Stored before the frame is shown; listEntity ignores its own argument and reads the
		// three fields directly.
		this.foreignKey = new Object[] { docType, docUnitId, docNum };
		this.setVisible(true);
	}

	protected void checkPrivileges() throws Exception {
		// All five checks share one message holder and pass Global.UNKNOWN_ID; canClean is kept
		// for canDeleteRow.
		VariantHolder msgHolder = new VariantHolder();
		this.canView = SysUserPaHelper.validate(null, "DOC_COMMENT_VIEW",
				Global.UNKNOWN_ID, msgHolder);
		this.canInsert = SysUserPaHelper.validate(null, "DOC_COMMENT_ADD",
				Global.UNKNOWN_ID, msgHolder);
		this.canModify = SysUserPaHelper.validate(null, "DOC_COMMENT_MODIFY",
				Global.UNKNOWN_ID, msgHolder);
		this.canDelete = SysUserPaHelper.validate(null, "DOC_COMMENT_DELETE",
				Global.UNKNOWN_ID, msgHolder);
		this.canClean = SysUserPaHelper.validate(null, "DOC_COMMENT_CLEAN",
				Global.UNKNOWN_ID, msgHolder);
	}

	protected void linkDetailDataSets() {
		// not used
	}

	@Override
	protected Object listEntity(Object foreignKey) throws Exception {
		VariantHolder error = new VariantHolder();
		VariantHolder recordSet = new VariantHolder();

		// Filled by listByDoc; a false return raises RemoteException with the text the stub put in
		// the error holder.
		recordSet.value = new TransientRecordSet();

		if (!new RMIProxy(
				Consumer.getDefaultConsumer().getSession())
				.newStub(DocComment.class).listByDoc(this.docType,
				this.docUnitId, this.docNum, null, recordSet, error)) {
			throw new RemoteException((String) error.value);
		}

		return recordSet.value;
	}

	/** The waiter's key of a comment: [DOC_TYPE, DOC_UNIT_ID, DOC_NUM, LINE_NUM]. */
	private Object[] commentKey(Object lineNum) {
		return new Object[] { docType, docUnitId, docNum, lineNum };
	}

	@Override
	protected Object addEntity(Object key, Object data) throws Exception {
		// The base class gets the full four-part key; the first element of its result is read as
		// that key array and replaced by its LINE_NUM at index 3, so the grid keeps seeing its
		// one-column key.
		Object[] added = (Object[]) super.addEntity(commentKey(key), data);
		added[0] = ((Object[]) added[0])[3];
		return added;
	}

	@Override
	protected Object modifyEntity(Object key, Object data, Object newKey) throws Exception {
		// Returns the caller's LINE_NUM key unchanged, paired with the second element of the base
		// result, so the row key never widens in the grid.
		return new Object[] { key, ((Object[]) super.modifyEntity(commentKey(key), data, newKey))[1] };
	}

	@Override
	protected void removeEntity(Object key) throws Exception {
		// Expands LINE_NUM to the full comment key, as the add and modify overrides do.
		super.removeEntity(commentKey(key));
	}

	protected Object prepareData() throws Exception {
		// Sets the entity class and the one-column key that the overrides above expand; the
		// DOC_TYPE code lookup needs docType, so show must have run first.
		entityClass = DocComment.class;
		keyColumns = new String[] { "LINE_NUM" };
		refreshWhenOpened = true;

		docTypeDesc = SysCodeHelper.getByCode("DOC_TYPE", docType).getField(
				"DESCRIPTION").getString();

		return null;
	}

	protected void prepared(Object object) {
		// Displays docTypeDesc from prepareData, so that method must have run before this one.
		docTypeField.setText(docTypeDesc);
		docNumField.setText(docNum);
	}

	@Override
	protected boolean canModifyRow() {

		// Only the operator who wrote a comment may edit it. This is checked by comparing OPR_ID
		// with the session USER_ID, using compareTo so that scale is ignored. A null OPR_ID would
		// throw.
		if (this.masterDataSet
				.getBigDecimal("OPR_ID")
				.compareTo(
						(BigDecimal) Consumer.getDefaultConsumer().getEnv(
								"USER_ID")) != 0) {
			return false;
		}

		return true;
	}

	@Override
	protected boolean canDeleteRow() {

		// Deletion is allowed with the clean privilege or for one's own comment; for example with
		// canClean false, OPR_ID 7 and USER_ID 8 the row is refused, while OPR_ID 7.00 against
		// USER_ID 7 passes because compareTo ignores scale.
		if (!this.canClean
				&& this.masterDataSet
						.getBigDecimal("OPR_ID")
						.compareTo(
								(BigDecimal) Consumer.getDefaultConsumer()
										.getEnv("USER_ID")) != 0) {
			return false;
		}

		return true;
	}

	@Override
	protected void validateMaster(final ReadWriteRow readWriteRow,
			final ReadRow readRow) throws Exception {
		// An empty CONTENT is rejected before saving; the exception names the CONTENT column and
		// passes docTypeField as the component.
		if (readWriteRow.getString("CONTENT").length() == 0) {
			throw new ColumnRequiredException(readWriteRow
					.getColumn("CONTENT"), docTypeField);
		}
	}

	private void initComponents() throws Exception {
		Column column1 = new Column();
		Column column2 = new Column();
		Column column3 = new Column();
		Column column4 = new Column();
		Column column5 = new Column();
		Column column6 = new Column();
		Column column7 = new Column();

		// LINE_NUM, OPR_ID and OPR_NUM are hidden; LINE_NUM is the key column and OPR_ID drives
		// the edit and delete checks, while OPR_CODE and OPR_NAME feed the footer fields.
		column1.setVisible(0);
		column1.setModel("DOC_CMT.LINE_NUM");
		column2.setModel("DOC_CMT.CONTENT");
		column3.setVisible(0);
		column3.setModel("DOC_CMT.OPR_ID");
		column4.setModel("OPR.OPR_CODE");
		column5.setModel("OPR.OPR_NAME");
		column6.setModel("DOC_CMT.OP_TIME");
		column7.setVisible(0);
		column7.setModel("OPR.OPR_NUM");
		masterDataSet.setColumns(new Column[] { column1, column2, column3,
				column4, column5, column6, column7 });

		docTypeLabel = new JLabel();
		docTypeField = new JTextField();
		docNumLabel = new JLabel();
		docNumField = new JTextField();
		opCodeLabel = new JLabel();
		opNameField = new JdbTextField();
		opNameLabel = new JLabel();
		opCodeField = new JdbTextField();

		// ======== this ========
		setTitle(DataModel.getDefault().getCaption("DOC_CMT"));

		// ======== detailPane ========
		{
			// Comments have no detail rows here, so the detail pane is hidden.
			detailPane.setVisible(false);
		}

		// ======== titlePanel ========
		{
			// Widths of 5 in columns 0, 3 and 6 and heights of 5 in rows 0 and 2 act as margins;
			// the labels sit in columns 1 and 4 and the fields in columns 2 and 5.
			titlePanel.setLayout(new GridBagLayout());
			((GridBagLayout) titlePanel.getLayout()).columnWidths = new int[] {
					5, 0, 0, 5, 0, 0, 5 };
			((GridBagLayout) titlePanel.getLayout()).rowHeights = new int[] {
					5, 0, 5 };

			// ---- docTypeLabel ----
			docTypeLabel.setText(DataModel.getDefault().getLabel("DOC_CMT.DOC_TYPE"));
			titlePanel.add(docTypeLabel, new GridBagConstraints(1, 1, 1, 1, 0.0,
					0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

			// ---- docTypeField ----
			docTypeField.setEditable(false);
			// Both fields take weight 1.0, so they split the spare width equally.
			titlePanel.add(docTypeField, new GridBagConstraints(2, 1, 1, 1, 1.0,
					0.0, GridBagConstraints.CENTER,
					GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

			// ---- docNumLabel ----
			docNumLabel.setText(DataModel.getDefault().getLabel("DOC_CMT.DOC_NUM"));
			titlePanel.add(docNumLabel, new GridBagConstraints(4, 1, 1, 1, 0.0,
					0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

			// ---- docNumField ----
			docNumField.setEditable(false);
			titlePanel.add(docNumField, new GridBagConstraints(5, 1, 1, 1, 1.0,
					0.0, GridBagConstraints.CENTER,
					GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		}

		// ======== listTablePane ========
		{
			// Sized to ten row heights in each direction, so about ten comments show before the
			// list scrolls.
			listTablePane.setPreferredSize(new Dimension(listTable
					.getRowHeight() * 10, listTable.getRowHeight() * 10));
		}

		// ======== masterPanel ========
		{
			masterPanel.setLayout(new BorderLayout());

			// ======== contentScrollPane ========
			{
				contentScrollPane = new JScrollPane();
				masterPanel.add(contentScrollPane, BorderLayout.CENTER);

				// ---- contentArea ----
				contentArea = new JdbTextArea();
				contentArea.setColumns(30);
				// Bound to CONTENT, so the text edits the current comment row, which
				// validateMaster checks for emptiness.
				contentArea.setDataSet(masterDataSet);
				contentArea.setColumnName("CONTENT");

				contentScrollPane.setViewportView(contentArea);
			}
		}

		// ======== formFooterPanel ========
		{
			formFooterPanel.setLayout(new GridBagLayout());
			((GridBagLayout) formFooterPanel.getLayout()).columnWidths = new int[] {
					5, 0, 0, 5, 0, 0, 5 };
			((GridBagLayout) formFooterPanel.getLayout()).rowHeights = new int[] {
					5, 0, 5 };
		
			{
				footerPanel = new JPanel();
				// With weight 1.0 this empty panel takes all spare width and pushes the operator
				// fields to the right.
				formFooterPanel.add(footerPanel, new GridBagConstraints(0, 1, 1, 1,
						1.0, 0.0, GridBagConstraints.CENTER,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				footerPanel.setLayout(new BorderLayout(0, 0));
			}

			// ---- opCodeLabel ----
			opCodeLabel.setText(DataModel.getDefault().getLabel("OPR.OPR_CODE"));
			// Column placement puts the code label beside the code field and the name label beside
			// the name field.
			formFooterPanel.add(opCodeLabel, new GridBagConstraints(4, 1, 1, 1,
					0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

			// ---- opNameField ----
			opNameField.setEditable(false);
			// Read-only and bound to the current row, so it shows the operator of the selected
			// comment.
			opNameField.setColumns(10);
			opNameField.setDataSet(masterDataSet);
			opNameField.setColumnName("OPR_NAME");
			formFooterPanel.add(opNameField, new GridBagConstraints(2, 1, 1, 1,
					0.0, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

			// ---- opNameLabel ----
			opNameLabel.setText(DataModel.getDefault().getLabel("OPR.OPR_NAME"));
			formFooterPanel.add(opNameLabel, new GridBagConstraints(1, 1, 1, 1,
					0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

			// ---- opCodeField ----
			opCodeField.setEditable(false);
			// Eight columns wide and filling its cell in both directions, unlike the name field
			// beside it.
			opCodeField.setColumns(8);
			opCodeField.setDataSet(masterDataSet);
			opCodeField.setColumnName("OPR_CODE");
			formFooterPanel.add(opCodeField, new GridBagConstraints(5, 1, 1, 1,
					0.0, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		}
	}

}
