/*
 * Opens the repair dialog on the event thread and lets a Swing timer act as the user. Once the
 * repairer combo lists the test repairer, the timer picks it, types a fee and a description and
 * presses Confirm; the test then checks the map the dialog filled. A SYS_CODE_DTL row of code type
 * RPO_REPR is added before each test and removed after it. The test is skipped where no display
 * exists.
 */
package com.jalratro.crosslink.retail.repair.client;

import static org.junit.Assert.assertEquals;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.jalratro.econnect.ServerFixture;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.HashMap;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/**
 * The repair dialog of the repair order screen lists the repairers in its data-aware combo (a
 * pick list filled from the server) and returns the repairer picked and the fee and description
 * typed into its data-aware fields.
 */
public class RepairOrderRepairDataSetTest {
	/**
	 * Both fixtures use this statement. Before the insert it clears a row left by an earlier
	 * aborted run, and after the test it removes the row just added.
	 */
	private static final String DELETE = "DELETE FROM SYS_CODE_DTL WHERE CODE_TYPE = 'RPO_REPR' AND CODE = 'ZZ_BENCH'";

	@Before
	public void addRepairer() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		try (Connection c = ServerFixture.connect()) {
			c.createStatement().executeUpdate(DELETE);
			c.createStatement().executeUpdate("INSERT INTO SYS_CODE_DTL (CODE_TYPE, UNIT_ID, CODE, DESCRIPTION, SEQ_NUM) "
				+ "VALUES ('RPO_REPR', 0, 'ZZ_BENCH', 'Bench repairer', 999)");
		}
	}

	@After
	public void removeRepairer() throws Exception {
		try (Connection c = ServerFixture.connect()) {
			c.createStatement().executeUpdate(DELETE);
		}
	}

	/**
	 * A depth-first search that returns the first component of type, or null when nothing matches.
	 * With a non-null actionClass, the match must also be a button whose action class has that
	 * simple name, so type must then be a button type or the cast fails.
	 */
	private static <T> T find(Container parent, Class<T> type, String actionClass) {
		for (Component c : parent.getComponents()) {
			if (type.isInstance(c) && (actionClass == null || ((AbstractButton) c).getAction() != null
					&& ((AbstractButton) c).getAction().getClass().getSimpleName().equals(actionClass)))
				return type.cast(c);
			T inner = c instanceof Container ? find((Container) c, type, actionClass) : null;
			if (inner != null)
				return inner;
		}
		return null;
	}

	/**
	 * The timeout ends the test if the dialog never closes, for example when the repairer never
	 * appears in the combo.
	 */
	@Test(timeout = 60000)
	public void pickedRepairerAndTypedFeeAreReturned() throws Exception {
		ServerFixture.start();
		HashMap<String, Object> params = new HashMap<>();
		boolean[] confirmed = new boolean[1];
		// The timer fires every 100 ms on the event thread. It is started before execute so that
		// its ticks can drive the dialog while execute has not yet returned.
		Timer user = new Timer(100, null);
		user.addActionListener(e -> {
			for (Window w : Window.getWindows()) {
				JdbComboBox repairer = w instanceof RepairOrderRepairDialog && w.isShowing()
					? find((Container) w, JdbComboBox.class, null) : null;
				// Waits until the combo's items include 'Bench repairer', which means the pick
				// list has been filled from the server; a dialog that is not showing yet is
				// skipped.
				for (int i = 0; repairer != null && i < repairer.getItemCount(); i++)
					if ("Bench repairer".equals(repairer.getItemAt(i))) {
						// The timer is stopped first so that a later tick does not repeat the
						// input.
						user.stop();
						repairer.showPopup();
						repairer.setSelectedIndex(i);
						// The first text field found is taken as the fee field.
						JdbTextField fee = find((Container) w, JdbTextField.class, null);
						fee.requestFocusInWindow();
						fee.setText("12.5");
						find((Container) w, JdbTextArea.class, null).setText("Screen cracked");
						find((Container) w, AbstractButton.class, "ConfirmAction").doClick();
					}
			}
		});
		SwingUtilities.invokeAndWait(() -> {
			user.start();
			confirmed[0] = RepairOrderRepairDialog.execute(new JFrame(), params);
		});
		assertEquals(true, confirmed[0]);
		assertEquals("ZZ_BENCH", params.get("REPAIRER"));
		// compareTo ignores scale, so both 12.5 and 12.50 compare as 0 against the expected value.
		assertEquals(0, new BigDecimal("12.5").compareTo((BigDecimal) params.get("REP_FEE")));
		assertEquals("Screen cracked", params.get("REP_DESC"));
	}
}
