package com.st.stm32cube.ide.mcu.toolchain.ui.tests;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

/**
 * Drives the workbench's widgets from tests running on the UI thread.
 */
final class Ui {

	private Ui() {
	}

	static Display display() {
		return Display.getDefault();
	}

	/**
	 * Runs the event loop until the condition holds; fails after 20 seconds.
	 */
	static void waitUntil(String what, BooleanSupplier condition) {
		// Deadline 20 seconds from now.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("Timed out waiting for " + what);
			}
			// With no event queued, a 10 ms sleep avoids spinning. An interrupt is kept as the
			// flag and the wait goes on.
			if (!display().readAndDispatch()) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	/**
	 * Runs the events and the runnables waiting for the UI thread.
	 */
	static void flush() {
		while (display().readAndDispatch()) {
			// until none is left
		}
	}

	/**
	 * Runs the driver on the first window of this type that opens from now on (a modal one too),
	 * from the event loop.
	 */
	static <T extends Window> void whenOpen(Class<T> type, Consumer<T> driver) {
		// Windows already open are ignored, even of the same type.
		List<Shell> before = List.of(display().getShells());
		// Polls every 50 ms. Timers also run inside a modal window's own event loop. A JFace
		// window is found through its shell's data.
		display().timerExec(50, new Runnable() {
			@Override
			public void run() {
				for (Shell shell : display().getShells()) {
					if (!before.contains(shell) && type.isInstance(shell.getData()) && shell.isVisible()) {
						driver.accept(type.cast(shell.getData()));
						return;
					}
				}
				display().timerExec(50, this);
			}
		});
	}

	/**
	 * Depth first, root before its children; find returns the first match in this order.
	 */
	static <T extends Widget> List<T> findAll(Control root, Class<T> type, Predicate<T> filter) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(root) && filter.test(type.cast(root))) {
			found.add(type.cast(root));
		}
		if (root instanceof Composite) {
			for (Control child : ((Composite) root).getChildren()) {
				found.addAll(findAll(child, type, filter));
			}
		}
		return found;
	}

	static <T extends Widget> T find(Control root, Class<T> type, Predicate<T> filter) {
		List<T> found = findAll(root, type, filter);
		if (found.isEmpty()) {
			fail("No " + type.getSimpleName() + " found");
		}
		return found.get(0);
	}

	static Button button(Control root, String text) {
		// Matches the exact text, mnemonic included, as "&Finish".
		return find(root, Button.class, b -> text.equals(b.getText()));
	}

	/**
	 * Selects the widget the way a click does, radio buttons and check boxes included.
	 */
	static void click(Button button) {
		// notifyListeners does not change the selection state, so check boxes and radio buttons
		// are set first.
		if ((button.getStyle() & (SWT.RADIO | SWT.CHECK)) != 0) {
			button.setSelection(true);
		}
		button.notifyListeners(SWT.Selection, new Event());
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object owner, String name) {
		try {
			// Looks only in the object's own class, not its superclasses. A missing field fails
			// the test.
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return (T) field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
