import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Date;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs CostCounter in MicroEmulator headless, with its records in memory, and drives it as a user
 * does: through the commands and entries of the current screen.
 */
public class Phone {
	private MIDlet midlet;

	/** Starts the MIDlet in a new emulator, with empty record stores. */
	public Phone() throws Exception {
		// The JSR-75 file roots live under user.home: keep them out of the real home.
		System.setProperty("user.home", Files.createTempDirectory("costcounter").toString());
		Headless.main(new String[] {"--impl", "org.microemu.cldc.file.FileSystem", "CostCounter"});
		midlet = MIDletBridge.getCurrentMIDlet();
	}

	/** Launches the MIDlet again after it ended, keeping the record stores, as a phone does. */
	public void restart() {
		assertTrue("the MIDlet must end before it starts again", ended());
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		midlet = MIDletBridge.getCurrentMIDlet();
	}

	/** Moves the first-start time of the trial back by the given hours. */
	public void firstStartedHoursAgo(long hours) throws Exception {
		RecordStore rs = RecordStore.openRecordStore("costcdemo", false);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new DataOutputStream(bytes).writeLong(System.currentTimeMillis() - hours * 3600000L);
		rs.setRecord(rs.enumerateRecords(null, null, false).nextRecordId(), bytes.toByteArray(), 0, 8);
		rs.closeRecordStore();
	}

	public boolean ended() {
		return MIDletBridge.getMIDletContext(midlet) == null;
	}

	/** The current screen, once every screen change asked for so far has been made. */
	public Displayable screen() {
		for (int i = 0; i < 3; i++) {
			final CountDownLatch done = new CountDownLatch(1);
			Display.getDisplay(midlet).callSerially(new Runnable() {
				public void run() {
					done.countDown();
				}
			});
			try {
				done.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		return Display.getDisplay(midlet).getCurrent();
	}

	/** Waits for a screen with this title, which a background thread of the MIDlet may show. */
	public Displayable screen(String title) throws Exception {
		for (int i = 0; i < 100; i++) {
			Displayable d = screen();
			if (d != null && title.equals(d.getTitle())) return d;
			Thread.sleep(100);
		}
		fail("no screen '" + title + "', but " + title(screen()));
		return null;
	}

	public String title() {
		return title(screen());
	}

	private static String title(Displayable d) {
		return d == null ? null : d.getTitle();
	}

	/** Presses the command with this label on the current screen. */
	public void press(String label) throws Exception {
		Displayable d = screen();
		Vector<?> commands = (Vector<?>) hidden("getCommands").invoke(d);
		String labels = "";
		for (Object o : commands) {
			Command c = (Command) o;
			if (c.getLabel().equals(label)) {
				listener(d).commandAction(c, d);
				return;
			}
			labels += " [" + c.getLabel() + "]";
		}
		fail("no command " + label + " on " + title(d) + ":" + labels);
	}

	/** Selects the list entry that starts with this text, as the select key does. */
	public void choose(String entry) throws Exception {
		List list = (List) screen();
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).startsWith(entry)) {
				list.setSelectedIndex(i, true);
				listener(list).commandAction(List.SELECT_COMMAND, list);
				return;
			}
		}
		fail("no entry " + entry + " in " + String.join(", ", entries()));
	}

	/** Presses the select key on the current list as it is, which a phone may do on an empty one. */
	public void select() throws Exception {
		List list = (List) screen();
		listener(list).commandAction(List.SELECT_COMMAND, list);
	}

	/** Only marks the list entry, as the arrow keys do. */
	public void mark(String entry) throws Exception {
		List list = (List) screen();
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).startsWith(entry)) {
				list.setSelectedIndex(i, true);
				return;
			}
		}
		fail("no entry " + entry + " in " + String.join(", ", entries()));
	}

	public String[] entries() {
		List list = (List) screen();
		String[] ret = new String[list.size()];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = list.getString(i);
		}
		return ret;
	}

	/** The current form, an item a line: its label, then its text, without line ends. */
	public String text() {
		Form form = (Form) screen();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < form.size(); i++) {
			Item item = form.get(i);
			String text = item instanceof StringItem ? ((StringItem) item).getText()
				: item instanceof TextField ? ((TextField) item).getString() : null;
			String line = (item.getLabel() == null ? "" : item.getLabel()) + " " + (text == null ? "" : text);
			sb.append(line.replace("\r\n", "").trim()).append('\n');
		}
		return sb.toString();
	}

	/** Types into the text field of the current form. */
	public void type(String text) {
		((TextField) item(TextField.class, 0)).setString(text);
	}

	/** Sets the n-th date field of the current form to a day of the given year, month (1-12) and day. */
	public void date(int n, int year, int month, int day) {
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.set(year, month - 1, day, 12, 0, 0);
		((DateField) item(DateField.class, n)).setDate(new Date(c.getTimeInMillis()));
	}

	/** Ticks the check box of the current form. */
	public void tick() {
		((ChoiceGroup) item(ChoiceGroup.class, 0)).setSelectedIndex(0, true);
	}

	private Item item(Class<?> type, int n) {
		Form form = (Form) screen();
		for (int i = 0; i < form.size(); i++) {
			if (type.isInstance(form.get(i)) && n-- == 0) return form.get(i);
		}
		throw new AssertionError("no " + type.getSimpleName() + " on " + form.getTitle());
	}

	/** Waits for an alert, returns its text, and lets it time out, as it does for a user. */
	public String alert() throws Exception {
		Displayable d = null;
		for (int i = 0; i < 100 && !((d = screen()) instanceof Alert); i++) {
			Thread.sleep(100);
		}
		if (!(d instanceof Alert)) fail("no alert, but " + title(d));
		String text = ((Alert) d).getString();
		for (int i = 0; i < 50 && screen() == d; i++) {
			Thread.sleep(100);
		}
		return text;
	}

	private static CommandListener listener(Displayable d) throws Exception {
		return (CommandListener) hidden("getCommandListener").invoke(d);
	}

	// MIDP lets no caller read a screen's commands; MicroEmulator keeps them in package methods.
	private static Method hidden(String name) throws Exception {
		Method m = Displayable.class.getDeclaredMethod(name);
		m.setAccessible(true);
		return m;
	}
}
