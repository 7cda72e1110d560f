/*
 * Runs an AdPlayerPanel inside an internal frame that can switch between three layouts: full
 * screen, where the frame is maximized with no title bar or border; normal frame mode; and a
 * separate always-on-top window on the last screen device. The mode is stored by showByMode before
 * the frame is shown. When the frame is first opened, a worker runs prepareContent, and its hook
 * calls applyContent. applyContent selects the radio button for the stored mode and starts
 * playback. Selecting a radio button moves the player panel between this frame's content pane and
 * the second-screen window. While the frame is active, ESC toggles the toolbar. Closing interrupts
 * the worker and disposes the extra windows.
 */
package com.jalratro.crosslink.retail.ad.client;

import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientutil.KeyStrokeHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.beans.PropertyVetoException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.border.Border;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.plaf.basic.BasicInternalFrameUI;

public class AdPlayerFrame extends FunctionFrame {
    private JToolBar toolBar;

    private JButton closeButton;

    private JRadioButton fullScreenModeRadio;

    private JRadioButton frameModeRadio;

    private JRadioButton secondScreenModeRadio;

    private JPanel playerContainer;

    /**
     * Grouping the radio buttons means a new selection deselects the previous one. The listeners
     * act only on the SELECTED event, so each change runs exactly one enter method.
     */
    private final ButtonGroup modeGroup = new ButtonGroup();

    private AdPlayerPanel playerPanel;

    /**
     * This is created the first time second-screen mode is entered. Full-screen and frame mode
     * dispose it and reset it to null, so the next second-screen entry builds a new window.
     */
    private JFrame secondScreenFrame = null;

    private VisibleWireWorker wireWorker = new VisibleWireWorker();

    /**
     * This stays true until the worker's hook runs. internalFrameOpened starts a load only while
     * it is true.
     */
    private boolean pendingLoad = true;

    /**
     * normalUI and normalBorder are captured in the constructor after initComponents.
     * enterFrameMode restores them after enterFullScreen has removed the title pane and border.
     */
    private BasicInternalFrameUI normalUI = null; // Normal

    private Border normalBorder = null; // Normal

    /**
     * applyContent compares the mode case-insensitively: "S" selects second-screen mode, "F" full
     * screen, and any other value frame mode.
     */
    private String mode = "W"; //$NON-NLS-1$

    private CloseAction closeAction = new CloseAction();

    private ToggleToolBarAction toggleToolBarAction = new ToggleToolBarAction();

    public AdPlayerFrame() {
        setBounds(0, 0, 600, 500);

        try {
            initComponents();

            normalUI = ((BasicInternalFrameUI) getUI());
            normalBorder = getBorder();
        } catch (Exception e) {
            e.printStackTrace();
        } // try-catch

        // The panel is created outside the try block, so it exists even if initComponents failed.
        // Its preferred size is two thirds of the screen; for example, 1920x1080 gives 1280x720.
        // It is not added to any container until a mode method places it.
        playerPanel = new AdPlayerPanel();

        int width = Toolkit.getDefaultToolkit().getScreenSize().width * 2 / 3;
        int height = Toolkit.getDefaultToolkit().getScreenSize().height * 2 / 3;

        playerPanel.setPreferredSize(new Dimension(width, height));

        pack();
    }

    public void showByMode(String mode) {
        // A second-screen request falls back to "W" when the second-screen radio button is
        // disabled. The mode must be stored before setVisible, because opening the frame starts
        // the load that reads it.
        if (!secondScreenModeRadio.isEnabled()
            && mode.equalsIgnoreCase("S")) { //$NON-NLS-1$
            mode = "W"; //$NON-NLS-1$
        }

        this.mode = mode;

        setVisible(true);
    }

    private void initComponents() throws Exception {
        setTitle(DataModel.getDefault().getCaption("AD_PLAYER")); //$NON-NLS-1$
        // Closing is routed through ThisInternalFrameListener.internalFrameClosing, which
        // interrupts the worker before disposing the frame.
        setDefaultCloseOperation(JInternalFrame.DO_NOTHING_ON_CLOSE);
        addInternalFrameListener(new ThisInternalFrameListener());

        setClosable(true);
        setResizable(true);
        setMaximizable(true);
        setIconifiable(true);
        getContentPane().setLayout(new java.awt.BorderLayout(0, 0));

        toolBar = new JToolBar();
        getContentPane().add(toolBar, java.awt.BorderLayout.NORTH);

        closeButton = new JButton();
        closeButton.setAction(closeAction);
        // The action's caption text is cleared so the button shows only its icon. The caption
        // remains as the tooltip.
        closeButton.setText(""); //$NON-NLS-1$
        toolBar.add(closeButton);

        toolBar.addSeparator();

        fullScreenModeRadio = new JRadioButton();
        fullScreenModeRadio.addItemListener(new FullScreenModeRadioItemListener());
        fullScreenModeRadio.setText(DataModel.getDefault().getCaption("FULL_SCREEN_MODE")); //$NON-NLS-1$
        modeGroup.add(fullScreenModeRadio);
        toolBar.add(fullScreenModeRadio);

        frameModeRadio = new JRadioButton();
        frameModeRadio.addItemListener(new FrameModeRadioItemListener());
        frameModeRadio.setText(DataModel.getDefault().getCaption("FRAME_MODE")); //$NON-NLS-1$
        modeGroup.add(frameModeRadio);
        toolBar.add(frameModeRadio);

        secondScreenModeRadio = new JRadioButton();
        secondScreenModeRadio.addItemListener(new SecondScreenModeRadioItemListener());
        secondScreenModeRadio.setText(DataModel.getDefault().getCaption("SECOND_SCREEN_MODE")); //$NON-NLS-1$
        modeGroup.add(secondScreenModeRadio);
        toolBar.add(secondScreenModeRadio);

        playerContainer = new JPanel();
        // playerContainer is handed to the worker in internalFrameOpened, and the toolbar is
        // passed alongside it.
        getContentPane().add(playerContainer);
    }

    /**
     * This is called through the worker set up in internalFrameOpened. Its result reaches
     * applyContent through the worker's hook.
     */
    private Object prepareContent() throws Exception {
        return playerPanel.prepare();
    }

    /**
     * The content argument is not used. Calling setSelected fires the chosen radio button's
     * listener, which places the panel, so the panel is in place before play starts the rotation
     * timer.
     */
    private void applyContent(Object content) throws Exception {
        // Apply mode setting
        if (mode.equalsIgnoreCase("S")) { //$NON-NLS-1$
            secondScreenModeRadio.setSelected(true);
        } else if (mode.equalsIgnoreCase("F")) { //$NON-NLS-1$
            fullScreenModeRadio.setSelected(true);
        } else { // Default
            frameModeRadio.setSelected(true);
        }

        playerPanel.play();
    }

    /**
     * Full Screen Mode
     */
    private void enterFullScreen() {
        try {
            ((BasicInternalFrameUI) getUI()).setNorthPane(null);

            setBorder(BorderFactory.createEmptyBorder());
            setResizable(false);
            // If setMaximum is vetoed, the rest of the try block is skipped, so the panel is not
            // moved and the toolbar stays as it was.
            setMaximum(true); // throws PropertyVetoException

            // Move playerPanel from secondScreenFrame to main desktop
            if (playerPanel.getParent() != getContentPane()) {
                if (secondScreenFrame != null
                    && playerPanel.getParent() == secondScreenFrame
                        .getContentPane()) {
                    secondScreenFrame.getContentPane().remove(playerPanel);
                    secondScreenFrame.dispose();
                    secondScreenFrame = null;
                }

                getContentPane().add(playerPanel, BorderLayout.CENTER);
            }

            // The toolbar is hidden; ESC can bring it back through ToggleToolBarAction.
            toolBar.setVisible(false);

            pack();
        } catch (PropertyVetoException e) {
            e.printStackTrace();
        } // try-catch
    }

    /**
     * Frame Mode
     */
    private void enterFrameMode() {
        try {
            // This restores the title pane UI and border saved in the constructor, undoing
            // enterFullScreen.
            setUI(normalUI);
            setBorder(normalBorder);
            setResizable(true);
            setMaximum(false); // throws PropertyVetoException

            // Move playerPanel from secondScreenFrame to main desktop
            if (playerPanel.getParent() != getContentPane()) {
                if (secondScreenFrame != null
                    && playerPanel.getParent() == secondScreenFrame
                        .getContentPane()) {
                    secondScreenFrame.getContentPane().remove(playerPanel);
                    secondScreenFrame.dispose();
                    secondScreenFrame = null;
                }

                getContentPane().add(playerPanel, BorderLayout.CENTER);
            }

            // Frame mode also starts with the toolbar hidden, and ESC toggles it.
            toolBar.setVisible(false);

            pack();
        } catch (PropertyVetoException e) {
            e.printStackTrace();
        } // try-catch
    }

    /**
     * Second Screen Mode
     */
    private void enterSecondScreen() {
        // The panel is detached from this frame before it is added to the second-screen window.
        if (playerPanel.getParent() == getContentPane()) {
            getContentPane().remove(playerPanel);
        } // if

        GraphicsDevice[] screens = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();

        if (secondScreenFrame == null) {
            // The window is built on the last screen device, which is the primary screen when only
            // one screen exists. With one screen the window is decorated and titled; with more, it
            // is undecorated and maximized.
            secondScreenFrame = new JFrame(
                    screens[screens.length - 1].getDefaultConfiguration());
            secondScreenFrame.getContentPane().setLayout(new BorderLayout());
            // Users cannot close this window directly. It is disposed only by a mode switch or
            // when the internal frame closes.
            secondScreenFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
            secondScreenFrame.setAlwaysOnTop(true);

            if (screens.length <= 1) { // No second screen
                secondScreenFrame.setTitle(getTitle());
            } else { // Move to second screen
                secondScreenFrame.setUndecorated(true);
                secondScreenFrame.setExtendedState(JFrame.MAXIMIZED_BOTH);
            }
        } // if

        secondScreenFrame.getContentPane().add(playerPanel, BorderLayout.CENTER);
        secondScreenFrame.setVisible(true);

        if (screens.length <= 1) { // No second screen
            // The window is packed only on a single screen. With several screens, its maximized
            // state sets the size.
            secondScreenFrame.pack();
        }

        // The toolbar stays visible in this mode so the user can switch modes; ToggleToolBarAction
        // ignores ESC while this mode is selected.
        toolBar.setVisible(true);

        // With the panel moved out, packing shrinks the internal frame around the toolbar and the
        // empty container.
        pack();
    }

    // Actions defined

    private class CloseAction extends AbstractAction {
        CloseAction() {
            // The CLOSE caption serves as both name and tooltip. The icon is loaded from the class
            // path only outside design time.
            super(DataModel.getDefault().getCaption("CLOSE"), null); //$NON-NLS-1$

            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON, new ImageIcon(getClass().getClassLoader()
                        .getResource("com/jalratro/workbench/resources/buttons/close.png"))); //$NON-NLS-1$
            } // if

            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
                    .getCaption("CLOSE")); //$NON-NLS-1$
        }

        public void actionPerformed(ActionEvent e) {
            // This fires the closing event instead of disposing directly, so the close button
            // follows the same path as the frame's own close control.
            fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
        }
    }

    private class ToggleToolBarAction extends AbstractAction {
        public void actionPerformed(ActionEvent e) {
            if (!secondScreenModeRadio.isSelected()) { // Second screen mode toolbar visibility always true and means nothing
                toolBar.setVisible(!toolBar.isVisible());
            }
        }
    }

    private class FullScreenModeRadioItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            // Item listeners also receive DESELECTED events when the group moves the selection, so
            // only SELECTED enters a mode.
            if (e.getStateChange() == ItemEvent.SELECTED) {
                enterFullScreen();
            }
        }
    }

    private class FrameModeRadioItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                enterFrameMode();
            }
        }
    }

    private class SecondScreenModeRadioItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                enterSecondScreen();
            }
        }
    }

    private class ThisInternalFrameListener extends InternalFrameAdapter {
        public void internalFrameOpened(InternalFrameEvent e) {
            // Once the hook has run, later opened events start no new load.
            if (!pendingLoad) {
                return;
            } // if

            wireWorker.attachDesktop(getTitle(),
                                     3, playerContainer,
                                     new Component[] { toolBar });
            // prepareContent is the worker's job. The hook receives its result and passes it to
            // applyContent.
            wireWorker.setWorker(new WireWorker.Worker() {
                public Object work() throws Throwable {
                    return prepareContent();
                }
            });
            wireWorker.setHook(new WireWorker.Hook() {
                public void hook(Object result) {
                    // pendingLoad is cleared before applyContent, so the frame counts as loaded
                    // even if applying fails.
                    pendingLoad = false;

                    try {
                        applyContent(result);
                    } catch (Exception ex) {
                        // Errors from applyContent, including those from playback start, are shown
                        // in an error dialog titled with the frame title.
                        JOptionPane.showMessageDialog(
                                AdPlayerFrame.this,
                                ExceptionFormat.format(ex),
                                getTitle(),
                                JOptionPane.ERROR_MESSAGE);
                    } // try-catch
                }
            });
            wireWorker.start();
        }

        public void internalFrameClosing(InternalFrameEvent e) {
            // Interrupting first stops a load that may still be pending before the frame is
            // disposed.
            wireWorker.interrupt();

            dispose();
        }

        public void internalFrameClosed(InternalFrameEvent e) {
            // After the frame closes, the toolbar's top-level ancestor is disposed if it is a
            // Window, and then the second-screen window, if one exists.
            Container topLevelAncestor = toolBar.getTopLevelAncestor();

            if (topLevelAncestor instanceof Window) {
                ((Window) topLevelAncestor).dispose();
            } // if

            if (secondScreenFrame != null) {
                secondScreenFrame.dispose();
            }
        }

        public void internalFrameDeactivated(InternalFrameEvent e) {
            // Clearing the input map removes every focused-window binding of this frame, including
            // ESC, so ESC acts only while the frame is active.
            getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).clear();
        }

        public void internalFrameActivated(InternalFrameEvent e) {
            // Each activation maps ESC to ToggleToolBarAction; deactivation removes the binding
            // again.
            KeyStroke fullScreenKeyStroke = KeyStrokeHelper
                    .buildKeyStroke("ESC"); //$NON-NLS-1$
            getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                    fullScreenKeyStroke, "ESC"); //$NON-NLS-1$
            getActionMap().put("ESC", toggleToolBarAction); //$NON-NLS-1$
        }
    }
} // AdPlayerFrame
