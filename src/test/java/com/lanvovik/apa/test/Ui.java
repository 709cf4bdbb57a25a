package com.lanvovik.apa.test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Runs inside the program's bundle (test fragment): drives the workbench's widgets from the
 * checking thread, each step on the UI thread.
 */
public final class Ui {

	private Ui() {
	}

	public static void check(boolean ok, String message) {
		if (!ok) {
			throw new AssertionError(message);
		}
	}

	public static <T> T sync(Callable<T> task) throws Exception {
		Object[] result = new Object[1];
		Exception[] failure = new Exception[1];
		AssertionError[] failed = new AssertionError[1];
		Display.getDefault().syncExec(() -> {
			try {
				result[0] = task.call();
			} catch (Exception e) {
				failure[0] = e;
			} catch (AssertionError e) {
				failed[0] = e;
			}
		});
		if (failure[0] != null) {
			throw failure[0];
		}
		if (failed[0] != null) {
			throw failed[0];
		}
		@SuppressWarnings("unchecked")
		T t = (T) result[0];
		return t;
	}

	/**
	 * Runs a step on the calling thread and returns the errors logged meanwhile: a listener's
	 * exception is logged, not thrown. A step that touches widgets wraps itself in sync.
	 */
	public static List<IStatus> errors(Callable<?> step) throws Exception {
		List<IStatus> errors = new ArrayList<IStatus>();
		ILogListener listener = (status, plugin) -> {
			if (status.getSeverity() == IStatus.ERROR) {
				errors.add(status);
			}
		};
		Platform.addLogListener(listener);
		try {
			step.call();
		} finally {
			Platform.removeLogListener(listener);
		}
		return errors;
	}

	/** Runs on the UI thread without waiting, for steps that open a modal dialog. */
	public static void async(Runnable task) {
		Display.getDefault().asyncExec(task);
	}

	public static void waitFor(BooleanSupplier condition, String what) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			check(System.currentTimeMillis() < end, "timed out waiting for " + what);
			Thread.sleep(100);
		}
	}

	public static void waitForWorkbench() throws Exception {
		waitFor(() -> PlatformUI.isWorkbenchRunning() && Display.findDisplay(uiThread()) != null, "the workbench");
		waitFor(() -> {
			try {
				return sync(() -> PlatformUI.getWorkbench().getActiveWorkbenchWindow() != null
						&& !PlatformUI.getWorkbench().isStarting());
			} catch (Exception e) {
				return false;
			}
		}, "the workbench window");
		Thread.sleep(1500);
	}

	private static Thread uiThread() {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (Display.findDisplay(t) != null) {
				return t;
			}
		}
		return null;
	}

	public static void closeWorkbench() {
		if (PlatformUI.isWorkbenchRunning()) {
			async(() -> {
				for (Shell s : Display.getDefault().getShells()) {
					if (!s.isDisposed() && s != PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell() && s.getParent() != null) {
						s.close();
					}
				}
				PlatformUI.getWorkbench().close();
			});
		}
	}

	/** Waits for a shell with this title and returns it. */
	public static Shell shell(String title) throws Exception {
		Shell[] found = new Shell[1];
		waitFor(() -> {
			try {
				found[0] = sync(() -> {
					for (Shell s : Display.getDefault().getShells()) {
						if (s.isVisible() && title.equals(s.getText())) {
							return s;
						}
					}
					return null;
				});
			} catch (Exception e) {
				return false;
			}
			return found[0] != null;
		}, "shell '" + title + "'");
		return found[0];
	}

	/** All controls of a type under a composite, in tree order. */
	public static <T extends Control> List<T> controls(Composite parent, Class<T> type) {
		List<T> list = new ArrayList<T>();
		for (Control c : parent.getChildren()) {
			if (type.isInstance(c)) {
				list.add(type.cast(c));
			}
			if (c instanceof Composite) {
				list.addAll(controls((Composite) c, type));
			}
		}
		return list;
	}

	/** Presses the button with this text (mnemonics ignored) in the shell. */
	public static void press(Shell shell, String text) throws Exception {
		Button button = sync(() -> {
			for (Button b : controls(shell, Button.class)) {
				if (b.getText().replace("&", "").equals(text)) {
					return b;
				}
			}
			return null;
		});
		check(button != null, "no button '" + text + "'");
		async(() -> {
			if ((button.getStyle() & (SWT.CHECK | SWT.RADIO)) != 0) {
				button.setSelection(!button.getSelection());
			}
			button.notifyListeners(SWT.Selection, new Event());
		});
		Thread.sleep(300);
	}

	/** The texts of a menu and its submenus, "Label[Child;Child;]", filled as when shown. */
	public static String menuText(Menu menu) {
		menu.notifyListeners(SWT.Show, new Event());
		StringBuilder sb = new StringBuilder();
		for (MenuItem item : menu.getItems()) {
			if ((item.getStyle() & SWT.SEPARATOR) != 0) {
				continue;
			}
			sb.append(item.getText().replace("&", "").replaceAll("\t.*", ""));
			if (item.getMenu() != null) {
				sb.append('[').append(menuText(item.getMenu())).append(']');
			}
			sb.append(';');
		}
		menu.notifyListeners(SWT.Hide, new Event());
		return sb.toString();
	}
}
