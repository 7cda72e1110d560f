/*
 * Gives every screen one close path and one way to be shown. The close button and CloseAction both
 * only fire the closing event. The screen's own listeners react first, and the listener the
 * constructor registers then applies the default close operation. show(Component) picks how the
 * frame appears from the kind of parent it gets.
 */
package com.jalratro.workbench.framebase;

import com.jalratro.econnect.DataModel;
import com.jalratro.workbench.swing.JInternalDialog;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.beans.Beans;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * The base of every screen of the desktop: an internal frame (closable, resizable, maximizable,
 * iconifiable) that a function opens in the work area. A screen closes through the closing event:
 * its own closing listeners run first (they may save, ask, dispose or keep it open); when none of
 * them closed it and its default close operation is DISPOSE_ON_CLOSE (HIDE_ON_CLOSE) the frame is
 * disposed (hidden). So firing INTERNAL_FRAME_CLOSING (25550) closes a screen like its close button.
 */
public class FunctionFrame extends JInternalFrame {
    public FunctionFrame() {
        // The four flags are, in order, resizable, closable, maximizable and iconifiable; the
        // title starts empty.
        super("", true, true, true, true);
        // Listeners are told in the reverse order of their registration, so this one, registered
        // first, runs after every listener of the screen itself.
        addInternalFrameListener(new InternalFrameAdapter() {
            public void internalFrameClosing(InternalFrameEvent e) {
                // A screen listener that already disposed the frame has closed it, so the default
                // operation is not applied a second time.
                if (isClosed()) {
                    return;
                }
                // Under DO_NOTHING_ON_CLOSE neither branch runs, and the frame stays open unless a
                // screen listener closed it.
                if (getDefaultCloseOperation() == DISPOSE_ON_CLOSE) {
                    dispose();
                } else if (getDefaultCloseOperation() == HIDE_ON_CLOSE) {
                    setVisible(false);
                }
            }
        });
    }

    /** The close button: tells the closing listeners, which close the frame (see the class comment). */
    public void doDefaultCloseAction() {
        // Unlike JInternalFrame's own version, this method applies no close operation itself; the
        // listener registered in the constructor does that after the screen's listeners.
        fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
    }

    /**
     * Shows the frame: with no parent as it is, in a desktop pane as one of its frames, over any
     * other component (a screen) as a modal dialog that returns when the frame closes.
     */
    public void show(Component parent) {
        if (parent == null) {
            setVisible(true);
        } else if (parent instanceof JDesktopPane) {
            // A frame moved to another desktop pane is first taken out of its old one, because a
            // component can have only one parent.
            if (getParent() != null && getParent() != parent) {
                getParent().remove(this);
            }
            // Showing the frame again in the same desktop pane does not add it a second time.
            if (getParent() == null) {
                ((JDesktopPane) parent).add(this);
            }
            setVisible(true);
            try {
                // setSelected brings the newly shown frame to the front and gives it the focus.
                setSelected(true);
            } catch (java.beans.PropertyVetoException e) {
                // A frame that refuses the focus is still shown.
            }
        } else {
            JInternalDialog.showAsDialog(parent, this);
        }
    }

    /** Closes the frame through its closing listeners. */
    public class CloseAction extends AbstractAction {
        public CloseAction() {
            // The name and tooltip come from the DataModel captions, so they follow its language.
            super(DataModel.getDefault().getCaption("CLOSE"), null);
            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLOSE"));
            // In a GUI builder at design time no icon resource is loaded.
            if (!Beans.isDesignTime()) {
                java.net.URL icon = FunctionFrame.class.getClassLoader()
                        .getResource("com/jalratro/workbench/resources/buttons/close.png");
                // If the image is not found, the action keeps only its text.
                if (icon != null) {
                    putValue(Action.SMALL_ICON, new ImageIcon(icon));
                }
            }
        }

        public void actionPerformed(ActionEvent e) {
            doDefaultCloseAction();
        }
    }
}
