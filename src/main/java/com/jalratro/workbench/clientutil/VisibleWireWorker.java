package com.jalratro.workbench.clientutil;

import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.GridBagLayout;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.IdentityHashMap;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * A WireWorker that shows its work: while a job runs, the desktop shows the wait cursor
 * (mode bit 1, DESKTOP) and the attached panel shows a busy bar with the current step and a stop
 * button while the held components are disabled (mode bit 2, PANEL). A failure nobody corrects is
 * shown in a message box titled with the worker's title; a SilentException shows nothing.
 * <p>
 * The job is the Worker set with setWorker, or a subclass's work(), which may read the parameters
 * given to initialize().
 */
public class VisibleWireWorker extends WireWorker {
  public static final int DESKTOP = 1;
  public static final int PANEL = 2;

  private String title;
  private int mode = DESKTOP;
  private Component panel;
  private Component[] held = new Component[0];
  private Worker assigned;
  protected Object[] parameters;

  private final JLabel stepLabel = new JLabel();
  private Component[] panelContent;
  private Object[] panelConstraints;
  private LayoutManager panelLayout;
  private final IdentityHashMap<Component, Boolean> enabledStates = new IdentityHashMap<Component, Boolean>();
  private Cursor desktopCursor;

  /** Runs work(): the job while no Worker is set. */
  private final Worker own = new Worker() {
    public Object work() throws Throwable {
      return VisibleWireWorker.this.work();
    }
  };

  public VisibleWireWorker() {
    super.setWorker(own);
  }

  public VisibleWireWorker(String title, int mode, Component panel, Component[] held) {
    this();
    attachDesktop(title, mode, panel, held);
  }

  /**
   * Where the worker shows itself: the title, DESKTOP and/or PANEL, the panel (a container whose
   * content the busy bar replaces while a job runs) and the held components.
   */
  public void attachDesktop(String title, int mode, Component panel, Component[] held) {
    this.title = title;
    this.mode = mode;
    this.panel = panel;
    this.held = held == null ? new Component[0] : held;
  }

  public void setWorker(Worker worker) {
    assigned = worker;
    // A job started while another runs keeps its own Worker (WireWorker queues it).
    super.setWorker(worker == null ? own : worker);
  }

  /** Keeps the parameters of the next job for work(). */
  public void initialize(Object[] parameters) {
    this.parameters = parameters;
  }

  /** The job: by default the Worker given to setWorker. */
  protected Object work() throws Throwable {
    if (assigned == null) {
      throw new IllegalStateException("No work is set for " + title);
    }
    return assigned.work();
  }

  /** Shows what the running job is doing now; callable from the worker thread. */
  public void stepInto(final String message) {
    EventQueue.invokeLater(new Runnable() {
      public void run() {
        stepLabel.setText(message);
      }
    });
  }

  protected void started() {
    if (EventQueue.isDispatchThread()) {
      show();
    } else {
      EventQueue.invokeLater(new Runnable() {
        public void run() {
          show();
        }
      });
    }
  }

  protected void finished() {
    if ((mode & PANEL) != 0 && panelContent != null) {
      Container box = (Container) panel;
      box.removeAll();
      box.setLayout(panelLayout);
      for (int i = 0; i < panelContent.length; i++) {
        box.add(panelContent[i], panelConstraints[i]);
      }
      panelContent = null;
      box.revalidate();
      box.repaint();
    }
    for (java.util.Map.Entry<Component, Boolean> entry : enabledStates.entrySet()) {
      // A button of an action follows the action, which the job's callbacks may have changed.
      Component c = entry.getKey();
      c.setEnabled(c instanceof AbstractButton && ((AbstractButton) c).getAction() != null
          ? ((AbstractButton) c).getAction().isEnabled() : entry.getValue());
    }
    enabledStates.clear();
    if (desktopCursor != null && Workbench.desktopFrame != null) {
      Workbench.desktopFrame.setCursor(desktopCursor);
      desktopCursor = null;
    }
  }

  protected void failed(Throwable error) {
    if (error instanceof SilentException) {
      return;
    }
    error.printStackTrace();
    JOptionPane.showMessageDialog(panel != null ? panel : Workbench.desktopFrame, ExceptionFormat.format(error),
        title, JOptionPane.ERROR_MESSAGE);
  }

  private void show() {
    // The job may already have ended (and finished() run) before this deferred call.
    if (isIdle()) {
      return;
    }
    if ((mode & DESKTOP) != 0 && Workbench.desktopFrame != null && desktopCursor == null) {
      desktopCursor = Workbench.desktopFrame.getCursor();
      Workbench.desktopFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }
    if ((mode & PANEL) != 0) {
      for (Component component : held) {
        disable(component);
      }
      if (panel instanceof Container && panelContent == null) {
        Container box = (Container) panel;
        panelContent = box.getComponents();
        panelLayout = box.getLayout();
        // The content goes back with its constraints (grid-bag cells, border positions).
        panelConstraints = new Object[panelContent.length];
        for (int i = 0; i < panelContent.length; i++) {
          if (panelLayout instanceof GridBagLayout) {
            panelConstraints[i] = ((GridBagLayout) panelLayout).getConstraints(panelContent[i]);
          } else if (panelLayout instanceof BorderLayout) {
            panelConstraints[i] = ((BorderLayout) panelLayout).getConstraints(panelContent[i]);
          }
        }
        box.removeAll();
        box.setLayout(new BorderLayout(5, 0));
        JProgressBar bar = new JProgressBar();
        bar.setIndeterminate(true);
        stepLabel.setText(title);
        JButton stop = new JButton("Stop");
        stop.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            interrupt();
          }
        });
        JPanel strip = new JPanel(new BorderLayout(5, 0));
        strip.add(stepLabel, BorderLayout.CENTER);
        strip.add(bar, BorderLayout.EAST);
        box.add(strip, BorderLayout.CENTER);
        box.add(stop, BorderLayout.EAST);
        box.revalidate();
        box.repaint();
      }
    }
  }

  private void disable(Component component) {
    if (component == null || component == panel || enabledStates.containsKey(component)) {
      return;
    }
    enabledStates.put(component, component.isEnabled());
    if (component instanceof Container) {
      for (Component child : new ArrayList<Component>(java.util.Arrays.asList(((Container) component).getComponents()))) {
        disable(child);
      }
    }
    // After the children: a container that disables what it shows (TableScrollPane) would have them kept as disabled.
    component.setEnabled(false);
  }
}
