/*
 * Provides an internal frame where an operator enters a card number and a new password twice, then
 * resets that card's password on the server. ChangeAction checks the input on the event thread. If
 * the input passes, it gives the shared VisibleWireWorker the ChangeWorker and ChangeHook pair and
 * starts it. ChangeWorker calls Card.resetPassword through an RMIProxy stub and turns a false
 * result into an exception carrying the returned message. ChangeHook shows a done notice and
 * clears the fields.
 */
package com.jalratro.crosslink.customer.card.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dx.dataset.CharacterCase;
import com.jalratro.crosslink.assistant.client.CardReadDialog;
import com.jalratro.crosslink.customer.card.intf.Card;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.Beans;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class CardPasswordResetFrame extends FunctionFrame {
    /**
     * Loaded once per class from the Res bundle beside this class; only the password mismatch
     * message comes from it, and all other text comes from DataModel.
     */
    private static ResourceBundle bundle = ResourceBundle.getBundle(CardPasswordResetFrame.class.getPackage().getName() + ".Res"); // NOI18N    

    /**
     * Field initializers for changeWorker, changeHook, changeAction and closeAction run before
     * this body, so initComponents can bind the two actions to their buttons; wireWorker is only
     * assigned after the UI is built and is not read during construction.
     */
    public CardPasswordResetFrame() {
        initComponents();

        this.pack();

        // Swapped in after pack so the card number field upper-cases typed text; any text already
        // in the old document would be lost by the swap.
        this.cardNumField.setDocument(new DBPlainDocument(CharacterCase.upperCase, 0));

        this.wireWorker = new VisibleWireWorker();

        // Deferred to the event queue so the focus request runs after construction finishes;
        // requestFocusInWindow has no effect on a component that is not yet displayable.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                cardNumField.requestFocusInWindow();
            }
        });
    }

    private void initComponents() {
        getContentPane().setLayout(new BorderLayout());
        addInternalFrameListener(new ThisInternalFrameListener());
        setResizable(true);
        setMaximizable(true);
        setIconifiable(true);
        setClosable(true);
        // The card-password caption fills the placeholder of the RESET_OF pattern; the same
        // caption is reused in the new-value and re-input labels below.
        setTitle(MessageFormat.format(DataModel.getDefault().getCaption("RESET_OF"), DataModel.getDefault().getCaption("CARD.CARD_PSWD"))); // NOI18N
        // Closing is left to ThisInternalFrameListener, which interrupts the worker before it
        // disposes the frame.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        {
            contentPanel = new JPanel();
            contentPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("CONTENT"), TitledBorder.DEFAULT_JUSTIFICATION,
                    TitledBorder.DEFAULT_POSITION, null, null));
            {
                GridBagLayout layout = new GridBagLayout();
                // Columns and rows get a 5-pixel minimum size. Components sit only in columns 2
                // and 3 and in rows 0, 2, 4 and 5, so the empty columns 0, 1 and 4 and the empty
                // rows 1 and 3 act as 5-pixel gaps.
                layout.columnWidths = new int[] { 5, 5, 5, 5, 5 };
                layout.rowHeights = new int[] { 5, 5, 5, 5, 5, 5 };
                contentPanel.setLayout(layout);
            }
            getContentPane().add(contentPanel);
            {
                cardNumLabel = new JLabel();
                cardNumLabel.setText(DataModel.getDefault().getLabel("CARD.CARD_NUM")); // NOI18N
                contentPanel.add(cardNumLabel,
                        new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            }
            {
                cardNumField = new JTextField();
                cardNumField.addKeyListener(new CardNumFieldKeyListener());
                cardNumField.setColumns(40);
                // weightx 1 gives this field all spare width; the password fields have weightx 0
                // but fill HORIZONTAL, so they stretch to the same column width.
                contentPanel.add(cardNumField,
                        new GridBagConstraints(3, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            }
            {
                newPasswordLabel = new JLabel();
                newPasswordLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("NEW_VALUE"), DataModel.getDefault().getCaption("CARD.CARD_PSWD"))); // NOI18N
                contentPanel.add(newPasswordLabel,
                        new GridBagConstraints(2, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            }
            {
                newPasswordField = new JPasswordField();
                newPasswordField.setEchoChar('*');
                contentPanel.add(newPasswordField,
                        new GridBagConstraints(3, 2, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            }
            {
                reinputLabel = new JLabel();
                reinputLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("REINPUT_OF"), DataModel.getDefault().getCaption("CARD.CARD_PSWD"))); // NOI18N
                contentPanel.add(reinputLabel,
                        new GridBagConstraints(2, 4, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            }
            {
                reinputField = new JPasswordField();
                reinputField.setEchoChar('*');
                contentPanel.add(reinputField,
                        new GridBagConstraints(3, 4, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            }
            {
                spacerPanel = new JPanel();
                // With weighty 1 this panel takes all spare height, keeping the form rows at the
                // top; its preferred height is the card number label's preferred width.
                spacerPanel.setPreferredSize(new Dimension(0, cardNumLabel.getPreferredSize().width));
                contentPanel.add(spacerPanel,
                        new GridBagConstraints(3, 5, 1, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            }
        }
        {
            buttonPanel = new JPanel();
            getContentPane().add(buttonPanel, BorderLayout.SOUTH);
            // Nothing is added here; the panel is handed to wireWorker.attachDesktop once the
            // frame opens.
            buttonPanel.setLayout(new BorderLayout());
        }
        {
            toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR")); // NOI18N
            getContentPane().add(toolBar, BorderLayout.NORTH);
            {
                closeButton = new JButton();
                closeButton.setAction(closeAction);
                // setAction copies the action's name into the button text, so the text must be
                // cleared after it, not before, to leave a button showing only the icon.
                closeButton.setText(""); // NOI18N
                toolBar.add(closeButton);
            }
            toolBar.addSeparator();
            {
                changeButton = new JButton();
                changeButton.setAction(changeAction);
                changeButton.setText(""); // NOI18N
                toolBar.add(changeButton);
            }
        }
        // End of components initialization
    }

    private class ThisInternalFrameListener extends InternalFrameAdapter {
        @Override
        public void internalFrameClosing(InternalFrameEvent e) {
            // Stops any reset still in progress; dispose then closes the frame and fires
            // internalFrameClosed.
            wireWorker.interrupt();
            dispose();
        }

        @Override
        public void internalFrameClosed(InternalFrameEvent e) {
            // When the toolbar's top-level ancestor is a Window, that window is disposed as well;
            // any other ancestor, or none, is left alone.
            Container container = toolBar.getTopLevelAncestor();

            if (container instanceof Window) {
                ((Window) container).dispose();
            }
        }

        @Override
        public void internalFrameOpened(InternalFrameEvent e) {
            // Binds the worker to this frame's title, buttonPanel and the toolbar and form panel
            // only once the frame is open.
            wireWorker.attachDesktop(getTitle(), 3, buttonPanel, new Component[] { toolBar, contentPanel });
        }
    }

    private class CloseAction extends AbstractAction {
        CloseAction() {
            super(DataModel.getDefault().getCaption("CLOSE"), null); // NOI18N

            if (!Beans.isDesignTime()) {
                this.putValue(SMALL_ICON,
                        new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/close.png"))); // NOI18N
            }
        }

        public void actionPerformed(ActionEvent arg0) {
            // Because the frame uses DO_NOTHING_ON_CLOSE, this fires internalFrameClosing, so the
            // toolbar button and the title-bar close box take the same path through the listener.
            doDefaultCloseAction();
        }
    }

    private class ChangeAction extends AbstractAction {
        ChangeAction() {
            super(DataModel.getDefault().getCaption("CHANGE"), null); // NOI18N

            if (!Beans.isDesignTime()) {
                this.putValue(SMALL_ICON,
                        new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/save.png"))); // NOI18N
            }
        }

        public void actionPerformed(ActionEvent e) {
            // All three values are trimmed, so a new password of "abc" and a re-input of " abc "
            // count as matching and "abc" is what gets sent.
            String cardNum = cardNumField.getText().trim();
            String newPassword = String.valueOf(newPasswordField.getPassword()).trim();
            String reinput = String.valueOf(reinputField.getPassword()).trim();

            // Card number is checked first, then the match; empty passwords are not rejected, so
            // two blank password fields pass and an empty password is sent.
            if (cardNum.length() == 0) {
                JOptionPane.showMessageDialog(CardPasswordResetFrame.this, MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"), DataModel.getDefault().getCaption("CARD.CARD_NUM")), title,
                        JOptionPane.ERROR_MESSAGE); // NOI18N

                cardNumField.requestFocusInWindow();
            } else if (!newPassword.equals(reinput)) {
                JOptionPane.showMessageDialog(CardPasswordResetFrame.this, bundle.getString("MSG_PLEASE_INPUT_NEW_PASSWORD_AGAIN"), title,
                        JOptionPane.ERROR_MESSAGE); // NOI18N

                newPasswordField.requestFocusInWindow();
            } else {
                // The worker and hook are set before every start because wireWorker is one shared
                // instance; the same ChangeWorker and ChangeHook objects are reused each time.
                wireWorker.setWorker(changeWorker);
                wireWorker.setHook(changeHook);
                wireWorker.start();
            }
        }
    }

    private class ChangeWorker implements WireWorker.Worker {
        /**
         * Reads the card number and new password again from the fields rather than taking
         * ChangeAction's values, with the same trimming; the re-input field is not consulted here.
         */
        public Object work() throws Throwable {
            Card card = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(Card.class);
            String cardNum = cardNumField.getText().trim();
            String newPassword = String.valueOf(newPasswordField.getPassword()).trim();
            VariantHolder message = new VariantHolder();

            // A false return becomes an exception whose text is whatever resetPassword left in
            // message.value; returning normally means the reset succeeded.
            if (!card.resetPassword(cardNum, newPassword, message)) {
                throw new Exception((String) message.value);
            }

            return null;
        }
    }

    private class ChangeHook implements WireWorker.Hook {
        public void hook(Object result) {
            JOptionPane.showMessageDialog(CardPasswordResetFrame.this, DataModel.getDefault().getSentence("MSG_DONE"), getTitle(), //$NON-NLS-1$
                    JOptionPane.INFORMATION_MESSAGE);
            // All three fields are cleared, so a second reset needs the card number and both
            // passwords entered again.
            cardNumField.setText("");
            newPasswordField.setText("");
            reinputField.setText("");
        }
    }

    private class CardNumFieldKeyListener extends KeyAdapter {
        @Override
        public void keyTyped(KeyEvent e) {
            // Only Enter in an empty field opens CardReadDialog; when it returns null nothing
            // changes, otherwise the record's CARD_NUM value is written into the field.
            if (e.getKeyChar() == '\n' && cardNumField.getText().length() == 0) {
                Record record = null;

                if ((record = CardReadDialog.read(CardPasswordResetFrame.this, false, true, false, false)) != null) {
                    cardNumField.setText(record.getField("CARD_NUM").getString());
                }
            }
        }
    }

    private JButton closeButton;
    private JButton changeButton;
    private JToolBar toolBar;
    private JPanel spacerPanel;
    private JPanel buttonPanel;
    private JLabel cardNumLabel;
    private JPasswordField reinputField;
    private JLabel reinputLabel;
    private JPasswordField newPasswordField;
    private JLabel newPasswordLabel;
    private JTextField cardNumField;
    private JPanel contentPanel;
    private ChangeWorker changeWorker = new ChangeWorker();
    private ChangeHook changeHook = new ChangeHook();
    private VisibleWireWorker wireWorker;
    private ChangeAction changeAction = new ChangeAction();
    private CloseAction closeAction = new CloseAction();
}
