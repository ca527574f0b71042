package unnamed;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * A thin wrapper for the JOptionPane which provides
 * more consistent behavior than the original.  Dialogs are
 * always shown over the application's root frame.
 */
public class OptionDialog extends JOptionPane {

	// Once the dialog has opened and painted twice, one extra
	// delayed repaint of its window is queued.
	private WindowRepaintListener listener = new WindowRepaintListener();

	/**
	 * The most recently opened dialog is cached in order to support
	 * programmatic 'button clicks' from other parts of the ui.
	 */
	private static OptionDialog activeDialog;

	public OptionDialog(
		Object message,
		int messageType,
		int optionType,
		Icon icon,
		Object[] options,
		Object initialValue) {
		super(message, messageType, optionType, icon, options, initialValue);
	}

	/**
	 * Shows an option dialog without icon or custom options
	 */
	public static int showDialog(
		Object message,
		String title,
		int optionType,
		int messageType) {
		return showDialog(message, title, optionType, messageType, null, null, null);
	}

	/**
	 * Displays the dialog in context of the application's root frame,
	 * wrapping the component in a scroll pane if it does not fit
	 */
	public static int showComponentDialog(
		Component component,
		String title,
		int optionType,
		int messageType) {
		Component rootGb = getRootFrame();
		Dimension full = rootGb.getSize();
		Dimension compSize = component.getPreferredSize();

		Component use = component;
		// The component is wrapped when it comes within 100 px of the root frame in either
		// direction. Example: frame 800x600 and component 750x300 give a pane of min(750,780) by
		// min(530,300), which is 750x300.
		if (full.width <= compSize.width + 100 || full.height <= compSize.height + 100) {
			JScrollPane sp = new JScrollPane(component);
			use = sp;
			sp.setPreferredSize(
				new Dimension(
					Math.min(full.width - 50, compSize.width + 30),
					Math.min(full.height - 70, compSize.height)));
		}
		return showDialog(use, title, optionType, messageType);
	}

	/**
	 * Launches a synchronous modal dialog with the given title and message
	 */
	public static void showMessage(Object message, String title, int messageType) {
		showDialog(message, title, JOptionPane.DEFAULT_OPTION, messageType, null, null, null, false);
	}
	public static void showMessageAsync(Object message, String title, int messageType) {
		showDialog(message, title, JOptionPane.DEFAULT_OPTION, messageType, null, null, null, true);
	}

	/**
	 * Shortcut to programmatically clicking on a given option value in the current dialog
	 */
	public static void selectOption(int option) {
		if (activeDialog == null) {
			return;
		}
		Object[] options = activeDialog.getOptions();
		// The option index refers to the options array the active dialog was built with,
		// or to the standard option constant when the dialog has no custom options.
		Object value = options == null ? (Object) Integer.valueOf(option) : options[option];
		activeDialog.setInitialValue(value);
		activeDialog.setValue(value);
	}

	/**
	 * The caller's thread is blocked until the dialog is dismissed
	 */
	public static int showDialog(
		Object message,
		String title,
		int optionType,
		int messageType,
		Icon icon,
		Object[] options,
		Object initialValue) {
		return showDialog(message, title, optionType, messageType, icon, options, initialValue, false);
	}

	public static int showDialog(
		Object message,
		String title,
		int optionType,
		int messageType,
		Icon icon,
		Object[] options,
		Object initialValue,
		boolean async) {
		return showDialog(
			message,
			title,
			optionType,
			messageType,
			icon,
			options,
			initialValue,
			async,
			null);
	}

	/**
	 * If async is specified the dialog is queued on the event thread and 0 is returned at once.
	 * Otherwise the caller's thread is blocked until the dialog is dismissed
	 */
	public static int showDialog(
		Object message,
		String title,
		int optionType,
		int messageType,
		Icon icon,
		Object[] options,
		Object initialValue,
		boolean async,
		Dimension size) {
		// Off the event thread, or when async, the same call is handed to the event thread, where
		// it takes the direct path below. Async calls return 0 before the user answers. Any
		// exception from the hand-off also yields 0.
		if (!SwingUtilities.isEventDispatchThread() || async) {
			OptionDialogTask task =
				new OptionDialogTask(
					message,
					title,
					optionType,
					messageType,
					icon,
					options,
					initialValue);
			try {
				if (async) {
					SwingUtilities.invokeLater(task);
					return 0;
				} else {
					SwingUtilities.invokeAndWait(task);
					return task.getResult();
				}
			} catch (Exception x) {
				return 0;
			}
		}

		OptionDialog op =
			new OptionDialog(message, messageType, optionType, icon, options, initialValue);
		op.setInitialValue(initialValue);
		JDialog dialog = op.createDialog(getRootFrame(), title);
		dialog.addWindowListener(op.listener);
		op.selectInitialValue();

		if (size != null) {
			dialog.setSize(size);
		}

		// Set only while the modal show() blocks, so selectOption does nothing otherwise. A nested
		// dialog overwrites this and clears it when it closes.
		activeDialog = op;
		dialog.show();
		activeDialog = null;

		// A null value means the dialog was closed without choosing, which returns -1.
		Object response = op.getValue();
		if (response == null) {
			return -1;
		}

		// Without custom options the value is the Integer constant of the chosen button. With
		// custom options the index of the matching option is returned.
		if (options == null) {
			if (response instanceof Integer) {
				return (Integer) response;
			}
			return -1;
		}
		int n = options.length;
		for (int i = 0; i < n; i++) {
			if (options[i].equals(response)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * @see  JOptionPane#showInputDialog(Object)
	 */
	public static String showInputDialog(Object message) {
		return showTextInput(message, Translator.getText2(null, "input"), null);
	}
	/**
	 * @see  JOptionPane#showInputDialog(Object)
	 */
	public static String showTextInput(Object message, String title, Object initialValue) {
		// Passing null selection values gives a free-text field instead of a list.
		Object response = showSelectionDialog(message, title, QUESTION_MESSAGE, null, (Object[]) null, initialValue);
		if (response == null) {
			return null;
		}
		return response.toString();
	}

	/**
	 * Displays the selection dialog after copying the vector to an array.
	 * @see  #showSelectionDialog(Object, String, int, Icon, Object[], Object)
	 */
	public static Object showSelectionDialog(
		Object message,
		String title,
		int messageType,
		Icon icon,
		Vector values,
		Object defaultValue) {
		// values must not be null.
		Object[] objects = new Object[values.size()];
		values.copyInto(objects);
		return showSelectionDialog(message, title, messageType, icon, objects, defaultValue);
	}

	/**
	 * @see  JOptionPane#showInputDialog(Component,Object,String,int,Icon,Object[],Object)
	 */
	public static Object showSelectionDialog(
		Object message,
		String title,
		int messageType,
		Icon icon,
		Object[] values,
		Object defaultValue) {
		if (SwingUtilities.isEventDispatchThread()) {
			OptionDialog op =
				new OptionDialog(message, messageType, OK_CANCEL_OPTION, icon, null, null);
			op.setWantsInput(true);
			op.setSelectionValues(values);
			op.setInitialSelectionValue(defaultValue);
			JDialog dialog = op.createDialog(getRootFrame(), title);
			dialog.addWindowListener(op.listener);
			op.selectInitialValue();
			dialog.show();
			Object result = op.getInputValue();
			// UNINITIALIZED_VALUE means no input was confirmed; callers get null instead.
			if (result == UNINITIALIZED_VALUE) {
				return null;
			}
			return result;
		} else {
			SelectionDialogTask task =
				new SelectionDialogTask(message, title, messageType, icon, values, defaultValue);
			try {
				SwingUtilities.invokeAndWait(task);
			} catch (Exception x) {
			}
			return task.getResult();
		}
	}

	static class SelectionDialogTask implements Runnable {
		private Object message;
		private String title;
		private int messageType;
		private Icon icon;
		private Object[] options;
		private Object initialValue;

		private Object result;

		public SelectionDialogTask(
			Object message,
			String title,
			int messageType,
			Icon icon,
			Object[] options,
			Object initialValue) {
			this.message = message;
			this.title = title;
			this.messageType = messageType;
			this.icon = icon;
			this.options = options;
			this.initialValue = initialValue;
		}

		public void run() {
			Object result =
				OptionDialog.showSelectionDialog(
					message,
					title,
					messageType,
					icon,
					options,
					initialValue);
			// Written on the event thread and read by the thread that waited, hence the lock.
			synchronized (this) {
				this.result = result;
			}
		}

		public synchronized Object getResult() {
			return result;
		}
	}

	static class OptionDialogTask implements Runnable {
		private Object message;
		private String title;
		private int optionType;
		private int messageType;
		private Icon icon;
		private Object[] options;
		private Object initialValue;

		private int result;

		public OptionDialogTask(
			Object message,
			String title,
			int optionType,
			int messageType,
			Icon icon,
			Object[] options,
			Object initialValue) {
			this.message = message;
			this.title = title;
			this.optionType = optionType;
			this.messageType = messageType;
			this.icon = icon;
			this.options = options;
			this.initialValue = initialValue;
		}

		public void run() {
			int result =
				OptionDialog.showDialog(
					message,
					title,
					optionType,
					messageType,
					icon,
					options,
					initialValue);
			synchronized (this) {
				this.result = result;
			}
		}

		public synchronized int getResult() {
			return result;
		}
	}

	/**
	 * Counts paints after the window opens and schedules one extra repaint
	 */
	class WindowRepaintListener extends WindowAdapter {
		private int requiredPaints, repaintDelay, paintCount;

		public WindowRepaintListener() {
			super();
			requiredPaints = 2;
			repaintDelay = 50;
			// Starting at the limit means paints before windowOpened are ignored. Opening resets
			// the count, and the second paint afterwards schedules exactly one repaint.
			paintCount = requiredPaints;
		}

		public void notePaint() {
			if (paintCount < requiredPaints) {
				paintCount++;
				if (paintCount == requiredPaints) {
					scheduleRepaint();
				}
			}
		}

		public void windowOpened(WindowEvent _x) {
			paintCount = 0;
		}

		private final void scheduleRepaint() {
			ActionListener listener = new ActionListener() {
				public void actionPerformed(ActionEvent x) {
					// Repaints the whole dialog window, not just the option pane.
					Window window = (Window) SwingUtilities.getAncestorOfClass(Window.class, OptionDialog.this);
					window.repaint();
				}
			};
			Timer time = new Timer(repaintDelay, listener);
			// A single delayed repaint, 50 ms after it is scheduled.
			time.setRepeats(false);
			time.start();
		}
	}

	public void paintComponent(Graphics graphics) {
		if (listener != null) {
			listener.notePaint();
		}
		super.paintComponent(graphics);
	}

	public static void showMissingFileError(File file) {
		showMissingFileError(file.getPath());
	}
	public static void showMissingFileError(String path) {
		showMessage(Translator.getText(null, "missingFileErrorMsg", path), Translator.getText2(null, "missingFileErrorTitle"), JOptionPane.ERROR_MESSAGE);
	}

	public static void showImageLoadError(File file) {
		showImageLoadError(file.getPath());
	}

	public static void showImageLoadError(String path) {
		String msg = Translator.getText(null, "imageLoadingFailedErrorMsg", path);
		String title = Translator.getText2(null, "imageLoadingFailedErrorTitle");
		showMessage(msg, title, JOptionPane.ERROR_MESSAGE);
	}
}
