/*
 * Shows an internal frame where an operator changes a card's password by entering the card number,
 * the old password and the new password twice. The change button's action checks the input on the
 * event thread, then hands the shared wireWorker a ChangeWorker and a ChangeHook and starts it.
 * The worker calls changePassword on a remote Card stub, and the hook reports success and clears
 * the form. When the system parameter PASSWORD_KEYBOARD names a device, the frame opens it when a
 * new-password field gains focus and closes it when that field loses focus, writing its input into
 * the focused field. Pressing Enter in an empty card number field opens a card read dialog to fill
 * it in.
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
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.device.AsynchronousInputDevice;
import com.jalratro.workbench.device.AsynchronousInputDeviceFactory;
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
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.Beans;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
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

public class CardPasswordChangeFrame extends FunctionFrame {
    /**
     * Loaded once when the class initialises, from the bundle named after this package plus
     * ".Res". Only the new-password mismatch message comes from here; the other texts come from
     * DataModel.
     */
    private static ResourceBundle messages = ResourceBundle.getBundle(
        CardPasswordChangeFrame.class.getPackage().getName()
        + ".Res");

    /**
     * Field initialisers run after super() and before this body, so changeAction and closeAction
     * already exist when initLayout puts them on the buttons.
     */
    public CardPasswordChangeFrame() {
        super();
        initLayout();
        this.pack();

        // 卡号取值限制
        this.cardNumField.setDocument(new DBPlainDocument(
                CharacterCase.upperCase, 0));

        // Created after initLayout, but it is first used in internalFrameOpened, which fires only
        // once the frame is shown.
        this.wireWorker = new VisibleWireWorker();

        // 输入内容焦点
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                CardPasswordChangeFrame.this.cardNumField
                        .requestFocusInWindow();
            }
        });
    }

    private void initLayout() {
        this.getContentPane().setLayout(new BorderLayout());
        // The listener attaches wireWorker when the frame opens, sets up the password keyboard,
        // and interrupts the worker and disposes the frame when it is closing.
        this.addInternalFrameListener(new ThisInternalFrameListener());

        this.setResizable(true);
        this.setMaximizable(true);
        this.setIconifiable(true);
        this.setClosable(true);

        // The CHANGE_OF caption is a MessageFormat pattern, and the card password caption fills
        // its {0}.
        this.setTitle(MessageFormat.format(DataModel.getDefault()
                .getCaption("CHANGE_OF"), DataModel.getDefault().getCaption(
                "CARD.CARD_PSWD")));
        // Closing is left entirely to ThisInternalFrameListener.internalFrameClosing, which
        // interrupts the worker before disposing; without this setting the frame could close by
        // itself as well.
        this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        this.contentPanel = new JPanel();
        this.contentPanel.setBorder(new TitledBorder(null, DataModel
                .getDefault().getCaption("CONTENT"),
                TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, null, null));
        // Columns 0 and 3 are 5-pixel margins, column 1 holds labels and column 2 holds fields.
        // Even rows 0, 2, 4 and 6 hold content, and odd rows are 5-pixel gaps.
        final GridBagLayout gridBagLayout = new GridBagLayout();
        gridBagLayout.columnWidths = new int[] { 5, 0, 0, 5 };
        gridBagLayout.rowHeights = new int[] { 0, 5, 0, 5, 0, 5, 0, 5 };
        this.contentPanel.setLayout(gridBagLayout);
        this.getContentPane().add(this.contentPanel);

        // 卡号
        this.cardNumLabel = new JLabel();
        this.cardNumLabel.setText(DataModel.getDefault().getLabel("CARD.CARD_NUM"));
        this.contentPanel.add(this.cardNumLabel, new GridBagConstraints(1, 0,
                1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.cardNumField = new JTextField();
        this.cardNumField.addKeyListener(new CardNumFieldKeyListener());
        this.cardNumField.setColumns(40);
        // Only this constraint gives column 2 a weightx, so the extra width goes to the field
        // column; the password fields fill it through HORIZONTAL.
        this.contentPanel.add(this.cardNumField, new GridBagConstraints(2, 0, 1,
                1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        // 旧卡密码
        this.oldPasswordLabel = new JLabel();
        this.oldPasswordLabel.setText(MessageFormat.format(DataModel
                .getDefault().getLabel("OLD_VALUE"), DataModel.getDefault()
                .getCaption("CARD.CARD_PSWD")));
        this.contentPanel.add(this.oldPasswordLabel, new GridBagConstraints(1,
                2, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.oldPasswordField = new JPasswordField();
        // The echo char hides the typed characters; getPassword still returns the real text that
        // ChangeWorker and ChangeAction read.
        this.oldPasswordField.setEchoChar('*');
        this.contentPanel.add(this.oldPasswordField, new GridBagConstraints(2,
                2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        // 新卡密码
        this.newPasswordLabel = new JLabel();
        this.newPasswordLabel.setText(MessageFormat.format(DataModel
                .getDefault().getLabel("NEW_VALUE"), DataModel.getDefault()
                .getCaption("CARD.CARD_PSWD")));
        this.contentPanel.add(this.newPasswordLabel, new GridBagConstraints(1,
                4, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.newPasswordField = new JPasswordField();
        // Together with the listener on newPasswordAgainField, this is what opens and closes the
        // optional password keyboard device.
        this.newPasswordField.addFocusListener(new NewCardPswdFieldFocusListener());
        this.newPasswordField.setEchoChar('*');
        this.contentPanel.add(this.newPasswordField, new GridBagConstraints(2,
                4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        // 新卡密码(校验)
        this.reinputLabel = new JLabel();
        this.reinputLabel.setText(MessageFormat.format(DataModel.getDefault()
                .getLabel("REINPUT_OF"), DataModel.getDefault().getCaption(
                "CARD.CARD_PSWD")));
        this.contentPanel.add(this.reinputLabel, new GridBagConstraints(1, 6,
                1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.newPasswordAgainField = new JPasswordField();
        this.newPasswordAgainField.addFocusListener(new NewCardPswd2FieldFocusListener());
        this.newPasswordAgainField.setEchoChar('*');
        this.contentPanel.add(this.newPasswordAgainField, new GridBagConstraints(
                2, 6, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        // The spacer sits in row 7 with weighty 1, so it takes any extra height and keeps the
        // fields at the top. Its preferred height is taken from the card label's preferred width.
        this.spacerPanel = new JPanel();
        this.spacerPanel.setPreferredSize(new Dimension(0, this.cardNumLabel
                .getPreferredSize().width));
        this.contentPanel.add(this.spacerPanel, new GridBagConstraints(2, 7, 1,
                1, 0, 1, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        this.toolBar = new JToolBar(DataModel.getDefault().getCaption(
                "TOOL_BAR"));
        this.getContentPane().add(this.toolBar, BorderLayout.NORTH);
        this.closeButton = new JButton();
        // setAction copies the action's name into the button text, so the text is cleared
        // afterwards to leave only the icon; in the other order the action would restore the text.
        this.closeButton.setAction(this.closeAction);
        this.closeButton.setText("");
        this.toolBar.add(this.closeButton);
        this.toolBar.addSeparator();
        this.changeButton = new JButton();
        this.changeButton.setAction(this.changeAction);
        this.changeButton.setText("");
        this.toolBar.add(this.changeButton);
        // Left empty here; it is passed to wireWorker.attachDesktop when the frame opens.
        this.southPanel = new JPanel();
        this.getContentPane().add(this.southPanel, BorderLayout.SOUTH);
        this.southPanel.setLayout(new BorderLayout());
    }

    /**
     * Performs the remote call for one change request. The fields are read when work runs, not
     * when the button is pressed.
     */
    private class ChangeWorker implements WireWorker.Worker {
        ChangeWorker() {
            super();
        }

        /*
         * (non-Javadoc)
         *
         * @see
         * com.jalratro.econnect.client.WireWorker.Worker#work()
         */
        @Override
        public Object work() throws Throwable {
            // A new stub is made for each request from the default consumer's current session.
            final Card card = new RMIProxy(Consumer.getDefaultConsumer()
                    .getSession()).newStub(Card.class);

            final String cardNum = CardPasswordChangeFrame.this.cardNumField
                    .getText().trim();
            // The old password is only passed on; ChangeAction does not check it, so an empty
            // value reaches the server as an empty string.
            final String oldPassword = String
                    .valueOf(CardPasswordChangeFrame.this.oldPasswordField
                            .getPassword()).trim();
            final String newPassword = String
                    .valueOf(CardPasswordChangeFrame.this.newPasswordField
                            .getPassword()).trim();
            boolean success;
            // changePassword fills this holder with a message. On failure that value is cast to
            // String and becomes the thrown exception's message.
            final VariantHolder msg = new VariantHolder();

            success = card.changePassword(cardNum, oldPassword, newPassword,
                    msg);

            if (!success) {
                throw new Exception((String) msg.value);
            }

            // Success carries no result value; the hook does not use its argument.
            return null;
        }
    }

    /**
     * Runs after a successful change to confirm it and reset the form.
     */
    private class ChangeHook implements WireWorker.Hook {
        ChangeHook() {
            super();
        }

        /*
         * (non-Javadoc)
         *
         * @see
         * com.jalratro.econnect.client.WireWorker.Hook#hook(java.lang.Object
         * )
         */
        @Override
        public void hook(Object value) {
            JOptionPane.showMessageDialog(CardPasswordChangeFrame.this,
                    DataModel.getDefault().getSentence("MSG_DONE"),
                    CardPasswordChangeFrame.this.getTitle(),
                    1);

            // 清空界面输入信息
            CardPasswordChangeFrame.this.cardNumField.setText("");
            CardPasswordChangeFrame.this.oldPasswordField.setText("");
            CardPasswordChangeFrame.this.newPasswordField.setText("");
            CardPasswordChangeFrame.this.newPasswordAgainField.setText("");
        }
    }

    /**
     * Toolbar action that validates input and starts the change. The icon is only loaded outside
     * design time.
     */
    private class ChangeAction extends AbstractAction {
        ChangeAction() {
            super(DataModel.getDefault().getCaption("CHANGE"), null);
            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON, new ImageIcon(
                        this.getClass().getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/save.png")));
            }
        }

        /*
         * (non-Javadoc)
         *
         * @see
         * java.awt.event.ActionListener#actionPerformed(java
         * .awt.event.ActionEvent)
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            final String cardNum = CardPasswordChangeFrame.this.cardNumField
                    .getText().trim();
            final String newPassword = String
                    .valueOf(CardPasswordChangeFrame.this.newPasswordField
                            .getPassword()).trim();
            final String newPasswordAgain = String
                    .valueOf(CardPasswordChangeFrame.this.newPasswordAgainField
                            .getPassword()).trim();

            // The checks run in order: card number first, then the new-password match. Each
            // failure shows a message, moves focus to the field at fault and returns without
            // starting the worker.
            if (cardNum.length() == 0) {
                JOptionPane
                        .showMessageDialog(
                                CardPasswordChangeFrame.this,
                                MessageFormat
                                        .format(DataModel
                                                .getDefault()
                                                .getSentence(
                                                        "MSG_FIELD_IS_REQUIRED"),
                                                DataModel.getDefault()
                                                        .getCaption(
                                                                "CARD.CARD_NUM")),
                                CardPasswordChangeFrame.this.title,
                                0);
                CardPasswordChangeFrame.this.cardNumField.requestFocusInWindow();
                return;
            }

            // Values are compared after trim, so "abc " and "abc" count as a match. Two empty new
            // passwords also pass this check.
            if (!newPassword.equals(newPasswordAgain)) {
                JOptionPane.showMessageDialog(CardPasswordChangeFrame.this,
                        messages.getString("MSG_PLEASE_INPUT_NEW_PASSWORD_AGAIN"),
                        CardPasswordChangeFrame.this.title,
                        0);
                CardPasswordChangeFrame.this.newPasswordField.requestFocusInWindow();
                return;
            }

            // wireWorker is shared by the frame, so worker and hook are set again before every
            // start.
            CardPasswordChangeFrame.this.wireWorker
                    .setWorker(CardPasswordChangeFrame.this.changeWorker);
            CardPasswordChangeFrame.this.wireWorker
                    .setHook(CardPasswordChangeFrame.this.changeHook);
            CardPasswordChangeFrame.this.wireWorker.start();
        }
    }

    /**
     * Closes the frame through the same path as the frame's own close control.
     */
    private class CloseAction extends AbstractAction {
        CloseAction() {
            super(DataModel.getDefault().getCaption("CLOSE"), null);
            if (!Beans.isDesignTime()) {
                putValue(
                        Action.SMALL_ICON,
                        new ImageIcon(
                                this.getClass()
                                        .getClassLoader()
                                        .getResource(
                                                "com/jalratro/workbench/resources/buttons/close.png")));
            }
        }

        /*
         * (non-Javadoc)
         *
         * @see
         * java.awt.event.ActionListener#actionPerformed(java
         * .awt.event.ActionEvent)
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            // This fires internalFrameClosing, and because the close operation is
            // DO_NOTHING_ON_CLOSE, that listener does the actual dispose.
            CardPasswordChangeFrame.this.doDefaultCloseAction();
        }
    }

    private class ThisInternalFrameListener extends InternalFrameAdapter {
        ThisInternalFrameListener() {
        }

        /*
         * (non-Javadoc)
         *
         * @see
         * javax.swing.event.InternalFrameAdapter#internalFrameClosed
         * (javax.swing.event.InternalFrameEvent)
         */
        @Override
        public void internalFrameClosed(
                InternalFrameEvent event) {
            // The frame may be hosted inside a separate top-level window. When the toolbar's
            // top-level ancestor is a Window, that window is disposed too; a null or non-Window
            // ancestor is left alone.
            final Container container = CardPasswordChangeFrame.this.toolBar
                    .getTopLevelAncestor();
            if (container instanceof Window) {
                ((Window) container).dispose();
            }
        }

        /*
         * (non-Javadoc)
         *
         * @see
         * javax.swing.event.InternalFrameAdapter#internalFrameClosing
         * (javax.swing.event.InternalFrameEvent)
         */
        @Override
        public void internalFrameClosing(InternalFrameEvent e) {
            // The worker is interrupted before dispose so a request still running is stopped along
            // with the frame.
            CardPasswordChangeFrame.this.wireWorker.interrupt();
            CardPasswordChangeFrame.this
                    .dispose();
        }

        /*
         * (non-Javadoc)
         *
         * @see
         * javax.swing.event.InternalFrameAdapter#internalFrameOpened
         * (javax.swing.event.InternalFrameEvent)
         */
        @Override
        public void internalFrameOpened(
                InternalFrameEvent event) {
            // Attaches the worker to the frame using its title, the south panel and the toolbar
            // and content panel.
            CardPasswordChangeFrame.this.wireWorker.attachDesktop(CardPasswordChangeFrame.this
                    .getTitle(), 3,
                    CardPasswordChangeFrame.this.southPanel, new Component[] {
                            CardPasswordChangeFrame.this.toolBar, CardPasswordChangeFrame.this.contentPanel});

            // 设置密码键盘
            CardPasswordChangeFrame.this.passwordKeyboard = SysParameterHelper.getValue("PASSWORD_KEYBOARD");
            if(CardPasswordChangeFrame.this.passwordKeyboard.length() > 0) {
                try {
                    CardPasswordChangeFrame.this.inputDevice = AsynchronousInputDeviceFactory.getDevice(CardPasswordChangeFrame.this.passwordKeyboard.trim());
                    CardPasswordChangeFrame.this.inputDevice.addInputListener(new AsynchronousInputDevice.InputListener() {

                        // Device input replaces the whole text of whichever new-password field has
                        // focus. When neither field has focus the input is dropped, and the old
                        // password field never receives it.
                        @Override
                        public void input(String in) {
                            if(CardPasswordChangeFrame.this.newPasswordField.hasFocus()) {
                                CardPasswordChangeFrame.this.newPasswordField.setText(in);
                            } else if(CardPasswordChangeFrame.this.newPasswordAgainField.hasFocus()) {
                                CardPasswordChangeFrame.this.newPasswordAgainField.setText(in);
                            }
                        }

                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

    }

    /**
     * Opens the password keyboard while the new-password field has focus and closes it when focus
     * leaves. An IOException is printed and focus handling continues.
     */
    private class NewCardPswdFieldFocusListener extends FocusAdapter {
		@Override
        public void focusGained(FocusEvent e) {
			if(CardPasswordChangeFrame.this.inputDevice != null) {
				try {
					CardPasswordChangeFrame.this.inputDevice.open();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}

		@Override
        public void focusLost(FocusEvent e) {
			if(CardPasswordChangeFrame.this.inputDevice != null) {
				try {
					CardPasswordChangeFrame.this.inputDevice.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
    }

    /**
     * Same handling for the repeat field. Moving focus between the two fields closes the device on
     * the focus loss and opens it again on the focus gain.
     */
    private class NewCardPswd2FieldFocusListener extends FocusAdapter {
		@Override
        public void focusGained(FocusEvent e) {
			if(CardPasswordChangeFrame.this.inputDevice != null) {
				try {
					CardPasswordChangeFrame.this.inputDevice.open();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}

		@Override
        public void focusLost(FocusEvent e) {
			if(CardPasswordChangeFrame.this.inputDevice != null) {
				try {
					CardPasswordChangeFrame.this.inputDevice.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
    }

    private class CardNumFieldKeyListener extends KeyAdapter {
        /*
         * (non-Javadoc)
         *
         * @see
         * java.awt.event.KeyAdapter#keyTyped(java.awt.event.
         * KeyEvent)
         */
        @Override
        public void keyTyped(KeyEvent event) {
            // Only Enter triggers the dialog; every other typed key is left to normal text
            // handling.
            if (event.getKeyChar() != '\n') {
                return;
            }

            // When a card number is already present, Enter does nothing, so typed input is never
            // overwritten by a card read.
            if (CardPasswordChangeFrame.this.cardNumField.getText().length() != 0) {
                return;
            }

            final Object disabled = null;

            Record record;
            // A null record means nothing was read, and the field stays empty.
            if ((record = CardReadDialog.read(CardPasswordChangeFrame.this, false,
                    true,
                    false,
                    false)) != null) {

                // The CARD_NUM value goes through the field's uppercase document like typed input.
                CardPasswordChangeFrame.this.cardNumField.setText(record.getField(
                        "CARD_NUM").getString());
            }
        }
    }

    private JButton changeButton;

    private JButton closeButton;

    private JToolBar toolBar;

    private JPanel spacerPanel;

    private JPanel southPanel;

    private JLabel cardNumLabel;

    private JPasswordField newPasswordAgainField;

    private JLabel reinputLabel;

    private JPasswordField newPasswordField;

    private JLabel newPasswordLabel;

    private JPasswordField oldPasswordField;

    private JLabel oldPasswordLabel;

    private JTextField cardNumField;

    private JPanel contentPanel;

    /**
     * Shared by every change request and by the close handling, which interrupts it.
     */
    private VisibleWireWorker wireWorker;

    private String passwordKeyboard;

    /**
     * Stays null unless PASSWORD_KEYBOARD names a device that could be obtained; the focus
     * listeners check for null before use.
     */
    private AsynchronousInputDevice inputDevice = null;

    /**
     * Reused for every request; it reads the current field values each time work runs.
     */
    private ChangeWorker changeWorker = new ChangeWorker();

    private ChangeHook changeHook = new ChangeHook();

    /**
     * Must be initialised before initLayout runs; field initialisers guarantee this because they
     * run before the constructor body.
     */
    private ChangeAction changeAction = new ChangeAction();

    private CloseAction closeAction = new CloseAction();
}
