/*
 * A Swing panel for entering a document number: a label, an upper-case text field, a find button
 * and a submit button sit inside a floatable JToolBar. A number that is typed in, or picked
 * through DocHelper.select, is resolved with DocHelper.get, and the record set is passed to the
 * DocNumberInputListener. Failures go to the InputExceptionListener, or are rethrown unchecked
 * when none is set. In DISPLAY_MODE a lookup runs on focus loss, on Enter and on submit, and the
 * first record is kept as docData. In INPUT_MODE only submit fetches, and the field is then
 * cleared for the next number. docType must be set before any lookup, and docNumName before the
 * find button is used.
 */
package com.jalratro.crosslink.assistant.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dx.dataset.CharacterCase;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientutil.KeyStrokeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.types.BoolStr;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

public class DocNumberInputPanel extends JPanel {
	private JPanel bodyPanel;
	private JToolBar toolBar;
	private JButton submitButton;
	private JPanel fieldPanel;
	private JTextField docNumField;
	private JLabel docNumLabel;
	private JButton findButton;
	private JPanel spacerPanel;
	/**
	 * Mode values passed to setMode; the panel starts in DISPLAY_MODE, with the submit button
	 * hidden.
	 */
	public static int DISPLAY_MODE = 1;
	public static int INPUT_MODE = 2;
	/**
	 * Receives each fetched record set, or null when an empty number is accepted.
	 */
	public DocNumberInputListener listener;
	/**
	 * When this is null, every failure is rethrown as a RuntimeException that carries only the
	 * original message.
	 */
	public InputExceptionListener exceptionListener;
	/**
	 * hotKeyStrokes and hotKeyActions share the same short key names and are filled together in
	 * the constructor.
	 */
	private HashMap<String, KeyStroke> hotKeyStrokes = new HashMap<String, KeyStroke>();
	private HashMap<String, Action> hotKeyActions = new HashMap<String, Action>();
	private int mode = DISPLAY_MODE;
	private String docType;
	private String docNumName;
	/**
	 * Passed to DocHelper.select to narrow the documents the picker offers.
	 */
	private ConditionTree boundCondition = null;
	/**
	 * Consulted only by submit in INPUT_MODE; when false, an empty field just gets focus back.
	 */
	private boolean emptyAcceptable = false;
	private JComponent nextComponent = null;
	/**
	 * A clone of the first record from the last DISPLAY_MODE lookup or pick; it is reset to null
	 * when the field is cleared or the doc type changes.
	 */
	private Record docData = null;
	private boolean beepEnabled = false;
	private SubmitAction submitAction = new SubmitAction();

	public DocNumberInputPanel() {
		initComponents();

		// The document puts typed text in upper case, so lookups always receive upper-case
		// numbers.
		docNumField.setDocument(new DBPlainDocument(CharacterCase.upperCase, -1));

		// System parameters are skipped in a GUI builder, where no server session exists.
		if (!Beans.isDesignTime()) {
			beepEnabled = BoolStr.getBoolean(SysParameterHelper.getValue("INPUT_BEEP_ENABLED"));

			// The parameter holds semicolon-separated name=key pairs, for example "SB=F10";
			// entries without '=' or ending in '=' are dropped.
			String configString = SysParameterHelper.getValue("DOC_NUMBER_INPUT_HOT_KEYS");
			HashMap<String, String> keyMap = new HashMap<String, String>();
			if (configString != null)
				for (String tempString: configString.split(";"))
					if (tempString.length() != 0 && tempString.indexOf('=') >= 0 && tempString.indexOf('=') != tempString.length() -1)
						keyMap.put(tempString.substring(0, tempString.indexOf('=')), tempString.substring(tempString.indexOf('=') + 1));

			// These three arrays are index-aligned: "SB" binds submitAction and falls back to F9.
			String[] keyNames = {"SB"};
			String[] defaultKeys = {"F9"};
			Action[] actions = {submitAction};

			for (int i = 0; i < keyNames.length; i++) {
				String keyName = keyNames[i];
				String keyString = keyMap.get(keyName);
				KeyStroke keyStroke = KeyStrokeHelper.buildKeyStroke(keyString);
				// A configured key string that yields no stroke leaves the action without a hot
				// key; only an unconfigured name falls back to its default.
				if (keyStroke == null) {
					if (keyString != null)
						continue;

					keyString = defaultKeys[i];
					if (keyString == null)
						continue;

					keyStroke = KeyStrokeHelper.buildKeyStroke(keyString);
				}
				hotKeyStrokes.put(keyName, keyStroke);
				hotKeyActions.put(keyName, actions[i]);
			}

			// The binding is made on the toolbar with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so the
			// key works while focus is anywhere inside it, including when it floats in its own
			// window.
			InputMap inputMap = toolBar.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
			ActionMap actionMap = toolBar.getActionMap();
			for (String keyName: hotKeyActions.keySet()) {
				inputMap.put(hotKeyStrokes.get(keyName), keyName);
				actionMap.put(keyName, hotKeyActions.get(keyName));
			}
		}
	}

	private class ThisAncestorListener implements AncestorListener {
		public void ancestorAdded(AncestorEvent event) {
		}

		public void ancestorMoved(AncestorEvent event) {
		}

		public void ancestorRemoved(AncestorEvent event) {
			// When the panel leaves the hierarchy while its toolbar is floating, the toolbar's
			// separate window is disposed so it doesn't stay open.
			if (toolBar.getParent() != DocNumberInputPanel.this) {
				Container container = toolBar.getTopLevelAncestor();
				if (container instanceof Window)
					((Window) container).dispose();
			}
		}

	}

	private class DocNumButtonActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			Component component = DocNumberInputPanel.this;
			while (!(component instanceof Window) && !(component instanceof JInternalFrame) && component.getParent() != null)
				component = component.getParent();

			RecordSet recordSet;
			// Only a returned record set is used; the field is then filled from the docNumName
			// field of its first record in both modes.
			if ((recordSet = DocHelper.select(DocNumberInputPanel.this, docType, boundCondition, false, false)) != null) {
				if (mode == DISPLAY_MODE) {
					if (listener != null)
						try {
							listener.input(recordSet);
						} catch (Exception exception) {
							if (exceptionListener == null)
								throw new RuntimeException(exception.getMessage());
							exceptionListener.onException(exception);
						}
					docData = (Record)recordSet.getRecord(0).clone();
				}
				docNumField.setText(recordSet.getRecord(0).getField(docNumName).getString());
			}

			// A floating toolbar lives in another window, so that window is focused first; only
			// then can requestFocusInWindow reach the field.
			if (isFloating())
				toolBar.getTopLevelAncestor().requestFocus();
			docNumField.requestFocusInWindow();
		}
	}

	private class MainToolBarAncestorListener implements AncestorListener {

		public void ancestorAdded(AncestorEvent event) {
			// Docking or undocking changes the panel's size, so the top-level container is
			// revalidated after the event has finished.
			if (toolBar.getParent() == DocNumberInputPanel.this)
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						Container container = getTopLevelAncestor();
						if (container != null)
							container.validate();
					}
				});
		}

		public void ancestorMoved(AncestorEvent event) {
		}

		public void ancestorRemoved(AncestorEvent event) {
			if (toolBar.getParent() == DocNumberInputPanel.this)
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						Container container = getTopLevelAncestor();
						if (container != null)
							container.validate();
					}
				});
		}

	}

	private class DocNumFieldFocusListener extends FocusAdapter {
		public void focusLost(FocusEvent e) {
			// The text is trimmed back into the field so that later reads see the same value that
			// was looked up.
			String text = docNumField.getText().trim();
			docNumField.setText(text);

			if (mode == DISPLAY_MODE)
				lookupDocNumber();
		}
	}

	/**
	 * JToolBar reparents itself into a separate window while floating, so a parent other than this
	 * panel means floating.
	 */
	public boolean isFloating() {
		if (toolBar != null && toolBar.getParent() != this)
			return true;
		else
			return false;
	}

	/**
	 * Visibility is routed to whatever currently shows the toolbar: its floating window, or the
	 * toolbar itself when docked.
	 */
	public boolean isVisible() {
		if (toolBar != null)
			if (isFloating())
				return ((Window)toolBar.getTopLevelAncestor()).isVisible();
			else
				return toolBar.isVisible();
		else
			return super.isVisible();
	}

	public void setVisible(boolean aFlag) {
		if (toolBar != null)
			if (isFloating())
				((Window)toolBar.getTopLevelAncestor()).setVisible(aFlag);
			else
				toolBar.setVisible(aFlag);
		else
			super.setVisible(aFlag);
	}

	public void setEmptyAcceptable(boolean emptyAcceptable) {
		this.emptyAcceptable = emptyAcceptable;
	}

	private class DocNumFieldKeyListener extends KeyAdapter {
		public void keyPressed(KeyEvent e) {
			// Enter goes through the submit button, so it runs SubmitAction in either mode.
			if (e.getKeyCode() == KeyEvent.VK_ENTER)
				submitButton.doClick();
		}
	}

	private void lookupDocNumber() {
		String docNum = docNumField.getText();
		// The number is looked up and its listener notified; docData is updated only after the
		// listener returns without error.
		if (docData != null || docNum.length() != 0 || docData == null || docData.getField(docNumName).getString().equals(docNum))
			try {
				// An empty field notifies the listener with null and forgets docData.
				if (docNum.length() == 0) {
					if (listener != null)
						listener.input(null);
					docData = null;
				}
				else {
					if (!DocHelper.isDocType(docType))
						throw new Exception("Unknow object type when input doc number: " + docType);

					RecordSet[] pickRecordSets;
					Object getParameter;
					// "RPO" numbers are fetched by the bare number; every other type is keyed by
					// the session's OWNER_ID together with the number.
					if (docType.equals("RPO"))
						getParameter = docNum;
					else
						getParameter = new Object[]{(BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), docNum};

					Object result = DocHelper.get(docType, getParameter);
					// DocHelper.get may return one RecordSet or an array, and both are normalised
					// to an array so the first set can be used.
					if (result.getClass().isArray())
						pickRecordSets = (RecordSet[]) result;
					else
						pickRecordSets = new RecordSet[]{(RecordSet) result};

					if (listener != null)
						listener.input(pickRecordSets[0]);

					docData = (Record)pickRecordSets[0].getRecord(0).clone();
					if (beepEnabled)
						Toolkit.getDefaultToolkit().beep();
				}
			} catch (Exception exception) {
				// The field is refocused with its text selected so the user can retype at once
				// before the error is reported.
				docNumField.requestFocusInWindow();
				docNumField.selectAll();

				if (exceptionListener == null)
					throw new RuntimeException(exception.getMessage());
				exceptionListener.onException(exception);
			}
	}

	private class SubmitAction extends AbstractAction {

		SubmitAction() {
			// The caption comes from the data model and is shown on the submit button.
			super(DataModel.getDefault().getCaption("SUBMIT"), null);
		}

		public void actionPerformed(ActionEvent e) {
			docNumField.setText(docNumField.getText().trim());
			String docNum = docNumField.getText();
			// Display mode reuses the focus-loss lookup and then moves focus on; the docData cache
			// is not touched in INPUT_MODE.
			if (mode == DISPLAY_MODE) {
				lookupDocNumber();
				if (nextComponent != null)
					nextComponent.requestFocusInWindow();
			} else
				try {
					if (docNum.length() == 0)
						if (emptyAcceptable) {
							if (listener != null)
								listener.input(null);
						}
						else
							docNumField.requestFocusInWindow();
					else {
						if (!DocHelper.isDocType(docType))
							throw new Exception("Unknow object type when input doc number: " + docType);

						VariantHolder message = new VariantHolder();
						RecordSet[] pickRecordSets;
						Object getParameter;
						if (docType.equals("RPO"))
							getParameter = docNum;
						else
							getParameter = new Object[]{(BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), docNum};

						Object result = DocHelper.get(docType, getParameter);
						if (result.getClass().isArray())
							pickRecordSets = (RecordSet[]) result;
						else
							pickRecordSets = new RecordSet[]{(RecordSet) result};

						// A non-empty result is handed over and the field is cleared, ready for
						// the next number.
						if (pickRecordSets.length > 0) {
							RecordSet pickRecordSet = pickRecordSets[0];

							if (listener != null)
								listener.input(pickRecordSet);

							docNumField.setText("");
							if (nextComponent != null)
								nextComponent.requestFocusInWindow();
							else
								docNumField.requestFocusInWindow();
							if (beepEnabled)
								Toolkit.getDefaultToolkit().beep();
						} else {
							docNumField.requestFocusInWindow();
							docNumField.selectAll();
							throw new Exception((String) message.value);
						}
					}
				} catch (Exception exception) {
					if (exceptionListener == null)
						throw new RuntimeException(exception.getMessage());
					exceptionListener.onException(exception);
				}
		}

	}

	/**
	 * The spacer column follows the submit button, so the gap after it appears only in INPUT_MODE.
	 */
	public void setMode(int mode) {
		this.mode = mode;
		submitButton.setVisible(mode == INPUT_MODE);
		spacerPanel.setVisible(submitButton.isVisible());
	}

	public void setTitle(String title) {
		// The toolbar's name becomes the title of its window when floating, so it is kept equal to
		// the border title.
		toolBar.setName(title);
		if (bodyPanel.getBorder() instanceof TitledBorder)
			((TitledBorder)bodyPanel.getBorder()).setTitle(title);
	}

	public void setDocType(String docType) {
		// Setting the same type again keeps the current text and docData; a different type, or
		// null, clears both.
		if (this.docType != null && docType != null && this.docType.equals(docType))
			return;
		this.docType = docType;

		docData = null;
		docNumField.setText("");
	}

	public void setDocNumName(String docNumName) {
		if (this.docNumName != null && docNumName != null && this.docNumName.equals(docNumName))
			return;
		this.docNumName = docNumName;
	}

	public void setBound(ConditionTree boundCondition) {
		this.boundCondition = boundCondition;
	}

	public void setNextComponent(JComponent nextComponent) {
		this.nextComponent = nextComponent;
	}

	/**
	 * May be null; it is filled only in DISPLAY_MODE.
	 */
	public Record getDocData() {
		return docData;
	}

	/**
	 * Focus requests on the panel are forwarded to the text field.
	 */
	public void requestFocus() {
		docNumField.requestFocus();
	}

	public boolean requestFocus(boolean temporary) {
		return docNumField.requestFocus(temporary);
	}

	public boolean requestFocusInWindow() {
		return docNumField.requestFocusInWindow();
	}

	/**
	 * This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents() {
		setLayout(new BorderLayout(0, 0));

		addAncestorListener(new ThisAncestorListener());

		toolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("INPUTTER_OF"), DataModel.getDefault().getCaption("DOC.DOC_NUM")));
		toolBar.addAncestorListener(new MainToolBarAncestorListener());
		add(toolBar, BorderLayout.CENTER);

		bodyPanel = new JPanel();
		toolBar.add(bodyPanel);
		GridBagLayout bodyPanelLayout = new GridBagLayout();
		// The grid columns are a 5-pixel gap, the label, the field panel, a 5-pixel gap, the
		// submit button and the spacer; only the field panel takes extra width.
		bodyPanelLayout.rowHeights = new int[]{0,5};
		bodyPanelLayout.columnWidths = new int[]{5,0,0,5,0,5};
		bodyPanel.setLayout(bodyPanelLayout);
		bodyPanel.setBorder(new TitledBorder(null, MessageFormat.format(DataModel.getDefault().getCaption("INPUTTER_OF"), DataModel.getDefault().getCaption("DOC.DOC_NUM")), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));

		docNumLabel = new JLabel();
		docNumLabel.setText(DataModel.getDefault().getLabel("DOC.DOC_NUM"));
		bodyPanel.add(docNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		fieldPanel = new JPanel();
		fieldPanel.setLayout(new BorderLayout(0, 0));
		bodyPanel.add(fieldPanel, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		docNumField = new JTextField();
		docNumField.addFocusListener(new DocNumFieldFocusListener());
		docNumField.addKeyListener(new DocNumFieldKeyListener());
		docNumField.setColumns(6);
		fieldPanel.add(docNumField);

		findButton = new JButton();
		findButton.addActionListener(new DocNumButtonActionListener());
		findButton.setMargin(new Insets(0, 0, 0, 0));
		// The icon is loaded from the classpath through this class's loader.
		findButton.setIcon(new ImageIcon(DocNumberInputPanel.class.getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
		fieldPanel.add(findButton, BorderLayout.EAST);

		submitButton = new JButton();
		submitButton.setVisible(false);
		submitButton.setAction(submitAction);
		bodyPanel.add(submitButton, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		spacerPanel = new JPanel();
		spacerPanel.setVisible(false);
		spacerPanel.setMinimumSize(new Dimension(5, 5));
		bodyPanel.add(spacerPanel, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		spacerPanel.setLayout(new BorderLayout(0, 0));
	}

}
