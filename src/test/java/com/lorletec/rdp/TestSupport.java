package com.lorletec.rdp;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import net.propero.rdp.Rdesktop;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/** Helpers of the tests: sessions in threads, waiting, the log, and clicking dialogs. */
public class TestSupport {
	/** Starts a session in its own thread, as an applet does, so that it does not end the JVM. */
	public static Thread start(Rdesktop rd, String... args) {
		rd.common.underApplet = true;
		Thread t = new Thread(() -> {
			try {
				rd.mainFunc(args);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		t.start();
		return t;
	}

	public static void waitFor(BooleanSupplier cond) throws InterruptedException {
		for (int i = 0; i < 150 && !cond.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(cond.getAsBoolean());
	}

	/** Collects every log message from now on. */
	public static StringBuffer captureLog() {
		StringBuffer log = new StringBuffer();
		Logger.getRootLogger().addAppender(new AppenderSkeleton() {
			protected void append(LoggingEvent e) {
				log.append(e.getRenderedMessage()).append('\n');
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		});
		return log;
	}

	/** Waits for a showing window that holds a component of the given class and returns it. */
	@SuppressWarnings("unchecked")
	public static <T extends Component> T waitForShowing(Class<T> type) throws InterruptedException {
		Component[] found = new Component[1];
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && (found[0] = find(w, type, null)) != null)
					return true;
			return false;
		});
		return (T) found[0];
	}

	/** The first component of the given class (with the given text, for buttons) under root. */
	public static Component find(Component root, Class<?> type, String text) {
		if (type.isInstance(root) && (text == null || text.equals(((AbstractButton) root).getText())))
			return root;
		if (root instanceof Container)
			for (Component c : ((Container) root).getComponents()) {
				Component f = find(c, type, text);
				if (f != null)
					return f;
			}
		return null;
	}

	/** Clicks the button with the given text under root, later on the event thread. */
	public static void click(Component root, String text) {
		AbstractButton b = (AbstractButton) find(root, AbstractButton.class, text);
		SwingUtilities.invokeLater(b::doClick);
	}
}
