/*
 * Drives the CostCounter MIDlet end to end through Phone, with one test for each user job. The
 * jobs are: starting past the manual, the trial, saving items quickly or into a folder, making,
 * renaming and deleting folders, listing and deleting items, custom queries, saving results as
 * text and XML, the memory gauges, deleting by interval, and exit. The static helpers item, tree
 * and query start from the Main Menu. folders works inside the folder browser. RulesTest reuses
 * started, item, tree and query, so any change to their screen paths reaches both classes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * One test for each job in JOBS.md, each driving CostCounter through its screens.
 */
public class JobsTest {

	/** Opens the Main Menu past the manual that the first start shows. */
	static Phone started() throws Exception {
		// Each new Phone starts with empty record stores, so the manual is shown first and Back
		// dismisses it to the Main Menu.
		Phone p = new Phone();
		p.press("Back");
		return p;
	}

	/** New Item with a date, saved in the folder at folderPath from Root, or quick saved without one. */
	static void item(Phone p, String value, int year, int month, int day, String... folderPath) throws Exception {
		p.choose("New Item");
		p.type(value);
		p.date(0, year, month, day);
		// With no folder path the check box is ticked and Ok saves straight into Root. With a
		// path, Ok opens the folder browser at Root instead.
		if (folderPath.length == 0) p.tick();
		p.press("Ok");
		if (folderPath.length > 0) {
			// Every name but the last is opened with the select key, walking down from Root. The
			// last one is only marked, so Choose saves into it instead of opening it. For the path
			// Car, Fuel this opens Car, marks Fuel and presses Choose.
			for (int i = 0; i < folderPath.length - 1; i++) {
				p.choose(folderPath[i]);
			}
			p.mark(folderPath[folderPath.length - 1]);
			p.press("Choose");
		}
		// alert also waits until the alert times out, so the caller is back on the Main Menu
		// afterwards.
		assertEquals("Saved.", p.alert());
	}

	/** Creates folders in the current folder of the browser. */
	static void folders(Phone p, String... names) throws Exception {
		// Each name is made in the folder now shown. Any other alert text, such as the empty-name
		// message, fails the test.
		for (String name : names) {
			p.press("New");
			p.type(name);
			p.press("Ok");
			assertEquals("Folder \"" + name + "\" created.", p.alert());
		}
	}

	/** Main Menu › Folders: creates each folder at its path from Root, parents first, then goes back. */
	static void tree(Phone p, String... paths) throws Exception {
		p.choose("Folders");
		for (String path : paths) {
			// A path like Car/Fuel opens Car, creates Fuel there, then presses Back once for each
			// opened folder, so every path starts again at Root. Parents must therefore come
			// before their children in paths.
			String[] names = path.split("/");
			for (int i = 0; i < names.length - 1; i++) {
				p.choose(names[i]);
			}
			folders(p, names[names.length - 1]);
			for (int i = 0; i < names.length - 1; i++) {
				p.press("Back");
			}
		}
		// Leaves Root for the Main Menu.
		p.press("Back");
	}

	/** Query › Custom over the given first and last days, each as year, month, day. */
	static void query(Phone p, int y1, int m1, int d1, int y2, int m2, int d2) throws Exception {
		p.choose("Query");
		p.choose("Custom");
		// Date field 0 is the first day and field 1 the last one. RulesTest shows that a reversed
		// pair is swapped, not refused.
		p.date(0, y1, m1, d1);
		p.date(1, y2, m2, d2);
		p.press("Ok");
	}

	@Test
	public void startShowsManualFirstThenMainMenuWithStoredData() throws Exception {
		Phone p = new Phone();
		assertEquals("Manual", p.title());
		p.press("Back");
		assertEquals("Main Menu", p.title());
		assertArrayEquals(new String[] {"New Item", "Folders", "Items", "Query", "Tools", "Exit"}, p.entries());
		tree(p, "Car");
		item(p, "4", 2026, 3, 5);
		item(p, "6", 2026, 3, 6, "Car");
		// Exit ends the MIDlet, which restart asserts before launching again. The record stores
		// survive this.
		p.choose("Exit");

		p.restart();
		assertEquals("Main Menu", p.title());
		p.choose("Folders");
		assertArrayEquals(new String[] {"Car"}, p.entries());
		p.press("Back");
		p.choose("Items");
		// Items are listed newest first, each as the value and month.day, then the folder name on
		// a second line after CRLF. The quick-saved item shows Root.
		assertArrayEquals(new String[] {"6 .- (03.06)\r\n- Car", "4 .- (03.05)\r\n- Root"}, p.entries());
	}

	@Test
	public void trialExpiresAfterFiveDays() throws Exception {
		Phone p = started();
		p.choose("Tools");
		p.choose("About");
		assertTrue(p.text(), p.text().contains("5 days trial version  5 days left"));
		p.press("Back");
		p.press("Back");
		p.choose("Exit");
		// Six days back is past the five-day trial, so the next start shows only the expiry form,
		// and its Ok ends the MIDlet.
		p.firstStartedHoursAgo(6 * 24);

		p.restart();
		assertEquals("CostCounter", p.title());
		assertTrue(p.text(), p.text().contains("The 5 days trial period has expired."));
		p.press("Ok");
		assertTrue(p.ended());
	}

	@Test
	public void quickSaveStoresItemInRoot() throws Exception {
		Phone p = started();
		p.choose("New Item");
		p.tick();
		p.press("Ok");
		// Ticked but with no value, Ok is refused and the same form stays, so the value is typed
		// into it next.
		assertEquals("Invalid value.", p.alert());
		p.type("12.5");
		p.date(0, 2026, 3, 5);
		p.tick();
		p.press("Ok");
		assertEquals("Saved.", p.alert());
		assertEquals("Main Menu", p.title());
		item(p, "3", 2026, 3, 7);
		p.choose("Items");
		// 12.5 shows as 12.50 while 3 stays 3: whole values drop their decimals and other values
		// show two.
		assertArrayEquals(new String[] {"3 .- (03.07)\r\n- Root", "12.50 .- (03.05)\r\n- Root"}, p.entries());
	}

	@Test
	public void newItemIsSavedInTheChosenFolder() throws Exception {
		Phone p = started();
		p.choose("New Item");
		p.type("40");
		p.date(0, 2026, 3, 5);
		// Leaving the box unticked opens the folder browser at Root, where folders can still be
		// made before one is chosen.
		p.press("Ok");
		assertEquals("Root", p.title());
		p.press("New");
		p.press("Ok");
		assertEquals("Empty folder names are not allowed.", p.alert());
		p.type("Car");
		p.press("Ok");
		p.alert();
		p.choose("Car");
		folders(p, "Fuel");
		p.press("Back");
		p.press("Back");
		// Backing out of Root returns to the unsaved item form with its value kept, and Ok reopens
		// the browser at Root.
		assertTrue(p.text(), p.text().startsWith("Value: 40\n"));
		p.press("Ok");
		p.choose("Car");
		// Fuel is marked, not opened, so Choose saves into Fuel itself.
		p.mark("Fuel");
		p.press("Choose");
		assertEquals("Saved.", p.alert());
		assertEquals("Main Menu", p.title());
		item(p, "2.5", 2026, 3, 6, "Car");
		p.choose("Items");
		// The second line names only the folder, not its path from Root.
		assertArrayEquals(new String[] {"2.50 .- (03.06)\r\n- Car", "40 .- (03.05)\r\n- Fuel"}, p.entries());
	}

	@Test
	public void foldersAreCreatedRenamedAndDeleted() throws Exception {
		Phone p = started();
		p.choose("Folders");
		folders(p, "Food", "Car");
		p.press("New");
		// A name of only a space is refused like an empty one. Cancel then leaves the browser
		// unchanged.
		p.type(" ");
		p.press("Ok");
		assertEquals("Empty folder names are not allowed.", p.alert());
		p.press("Cancel");
		// Folders are listed by name, not in the order made: Food was created before Car.
		assertArrayEquals(new String[] {"Car", "Food"}, p.entries());
		p.choose("Car");
		folders(p, "Service", "Fuel");
		assertArrayEquals(new String[] {"Fuel", "Service"}, p.entries());
		p.mark("Service");
		p.press("Rename");
		p.type("Insurance");
		p.press("Ok");
		assertEquals("Folder renamed to \"Insurance\".", p.alert());
		assertArrayEquals(new String[] {"Fuel", "Insurance"}, p.entries());
		p.press("Back");
		p.mark("Food");
		p.press("Rename");
		p.type("Bread");
		p.press("Ok");
		p.alert();
		assertArrayEquals(new String[] {"Bread", "Car"}, p.entries());
		p.mark("Car");
		// Delete asks first, and only Yes removes the folder.
		p.press("Delete");
		p.press("Yes");
		assertEquals("Folder deleted.", p.alert());
		assertArrayEquals(new String[] {"Bread"}, p.entries());
		// A new Car is made after the old one was deleted, to show that the old sub-folders did
		// not survive.
		folders(p, "Car");
		p.choose("Car");
		assertArrayEquals("the sub-folders went with Car", new String[0], p.entries());
		// The select key on an empty list keeps the same folder open.
		p.select();
		assertEquals("Car", p.title());
		p.press("Back");
		assertEquals("Root", p.title());
		p.press("Back");
		assertEquals("Main Menu", p.title());
	}

	@Test
	public void itemsAreListedNewestFirstAndDeleted() throws Exception {
		Phone p = started();
		tree(p, "Car");
		item(p, "12.5", 2026, 3, 5);
		item(p, "3", 2026, 3, 7, "Car");
		p.choose("Items");
		assertArrayEquals(new String[] {"3 .- (03.07)\r\n- Car", "12.50 .- (03.05)\r\n- Root"}, p.entries());
		// mark matches by prefix, so 12.50 picks the Root item. No leaves both items in place.
		p.mark("12.50");
		p.press("Delete");
		p.press("No");
		assertEquals(2, p.entries().length);
		p.mark("12.50");
		p.press("Delete");
		p.press("Yes");
		assertEquals("Deleted.", p.alert());
		assertArrayEquals(new String[] {"3 .- (03.07)\r\n- Car"}, p.entries());
	}

	@Test
	public void customQuerySumsEachFolder() throws Exception {
		Phone p = started();
		tree(p, "Car", "Food", "Car/Fuel");
		item(p, "10", 2026, 3, 5, "Car", "Fuel");
		item(p, "5", 2026, 3, 6, "Car");
		item(p, "2.25", 2026, 3, 7, "Food");
		// The last day of the range is included and the day after it is not: 1 counts and 100 does
		// not.
		item(p, "1", 2026, 3, 31);
		item(p, "100", 2026, 4, 1);
		query(p, 2026, 3, 1, 2026, 3, 31);
		assertEquals("Result", p.title());
		// The total, 10+5+2.25+1 = 18.25, includes the Root item, which gets no line of its own.
		// Car's 15 is its own 5 plus Fuel's 10. Folders below the top level get one dash per
		// level.
		assertEquals("Total: 18.25 .- 2026.03.01 - 2026.03.31\nCar: 15 .-\n- Fuel: 10 .-\nFood: 2.25 .-\n", p.text());
		// Back from the result returns to the custom date form, so the next range goes into the
		// same fields. A range with no items gives an alert instead of a result.
		p.press("Back");
		p.date(0, 2026, 5, 1);
		p.date(1, 2026, 5, 31);
		p.press("Ok");
		assertEquals("No items found.", p.alert());
	}

	@Test
	public void resultIsSavedAsTxtAndXml() throws Exception {
		Phone p = started();
		// The ampersand, quotes and angle brackets test escaping in the XML. The item later saved
		// with path Food reaches this folder because choose and mark match by prefix.
		tree(p, "Car", "Food & \"Drink\" <x>", "Car/Fuel");
		item(p, "10", 2026, 3, 5, "Car", "Fuel");
		item(p, "5.5", 2026, 3, 6, "Car");
		item(p, "2.25", 2026, 3, 7, "Food");
		query(p, 2026, 3, 1, 2026, 3, 31);
		String shown = p.text();

		p.press("Save txt");
		// The list of file roots may come from a background thread, so screen waits for its title
		// rather than reading the current screen once.
		p.screen("Choose root");
		p.choose("c/");
		// The file name is cost_ followed by the yymmdd form of the first and last days.
		assertEquals("Filename: cost_260301_260331.txt\n", p.text());
		p.press("Ok");
		assertEquals("Saved", p.alert());
		assertEquals("Result", p.title());
		// Phone points user.home at a temporary folder, so the root c/ maps to this directory
		// under it.
		File root = new File(System.getProperty("user.home"), ".microemulator/filesystem/c");
		String txt = new String(Files.readAllBytes(new File(root, "cost_260301_260331.txt").toPath()),
			StandardCharsets.UTF_8);
		// The text file equals the shown form once CRLF becomes LF and the outer whitespace is
		// trimmed.
		assertEquals(shown, txt.replace("\r\n", "\n").trim() + "\n");

		p.press("Save xml");
		p.screen("Choose root");
		p.choose("c/");
		p.press("Ok");
		assertEquals("Saved", p.alert());
		File xml = new File(root, "cost_260301_260331.xml");
		Element result = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml).getDocumentElement();
		assertEquals("2026.03.01 - 2026.03.31", result.getAttribute("dates"));
		// The total is 10 + 5.5 + 2.25 = 17.75. Level is 1 for top folders and 2 for Fuel under
		// Car. Sums show two decimals unless they are whole.
		assertEquals("17.75", result.getAttribute("total"));
		NodeList folders = result.getElementsByTagName("folder");
		String got = "";
		for (int i = 0; i < folders.getLength(); i++) {
			Element f = (Element) folders.item(i);
			got += f.getAttribute("name") + "," + f.getAttribute("level") + "," + f.getAttribute("sum") + ";";
		}
		assertEquals("Car,1,15.50;Fuel,2,10;Food & \"Drink\" <x>,1,2.25;", got);

		// An existing file is not overwritten: the save reports a write error naming the file URL,
		// and the old content stays.
		Files.write(xml.toPath(), "first".getBytes(StandardCharsets.UTF_8));
		p.press("Save xml");
		p.screen("Choose root");
		p.choose("c/");
		p.press("Ok");
		String error = p.alert();
		assertTrue(error, error.startsWith("File (file:///c/cost_260301_260331.xml) write error: "));
		assertEquals("first", new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void memoryShowsTheStoresInUse() throws Exception {
		Phone p = started();
		p.choose("Tools");
		p.choose("Memory");
		// Memory is read before any item exists and again after two are saved, to compare the byte
		// count of the item store.
		String before = p.text();
		p.press("Back");
		p.press("Back");
		p.choose("New Item");
		p.press("Ok");
		assertEquals("Invalid value.", p.alert());
		p.press("Cancel");
		item(p, "1", 2026, 3, 5);
		item(p, "2", 2026, 3, 6);
		p.choose("Tools");
		p.choose("Memory");
		assertEquals("Memory", p.title());
		String after = p.text();
		// Each gauge line gives a percentage, the bytes used and a capacity in b, Kb or Mb. Group
		// 1 captures the bytes used by Items, and replaceAll with $1 reduces the whole text to
		// that number.
		String gauges = "Items: \\d+% \\((\\d+) b/\\d+ [KM]?b\\)\n\nFolders: \\d+% \\(\\d+ b/\\d+ [KM]?b\\)\n";
		assertTrue(after, after.matches(gauges));
		assertTrue(before + after, Integer.parseInt(after.replaceAll(gauges, "$1"))
			> Integer.parseInt(before.replaceAll(gauges, "$1")));
	}

	@Test
	public void deleteItemsRemovesTheInterval() throws Exception {
		Phone p = started();
		item(p, "1", 2026, 3, 5);
		item(p, "2", 2026, 3, 31);
		item(p, "3", 2026, 4, 1);
		p.choose("Tools");
		p.choose("Delete items");
		assertEquals("Del items", p.title());
		// A range with no items still reports a count, here 0.
		p.choose("Custom");
		p.date(0, 2026, 5, 1);
		p.date(1, 2026, 5, 31);
		p.press("Ok");
		assertEquals("0 items deleted.", p.alert());
		p.choose("Custom");
		p.date(0, 2026, 3, 1);
		p.date(1, 2026, 3, 31);
		p.press("Ok");
		// Both ends of the range are inclusive: items on its first and last days go, and the item
		// on the day after stays.
		assertEquals("2 items deleted.", p.alert());
		// Back leaves Del items for the Tools screen and then the Main Menu.
		p.press("Back");
		p.press("Back");
		p.choose("Items");
		assertArrayEquals(new String[] {"3 .- (04.01)\r\n- Root"}, p.entries());
	}

	@Test
	public void manualAndAboutAreInTools() throws Exception {
		Phone p = started();
		p.choose("Tools");
		p.choose("Manual");
		assertEquals("Manual", p.title());
		assertTrue(p.text().startsWith("Cost Counter manual You can define your own kind of costs"));
		p.press("Back");
		// The Tools screen is titled Settings, and Back from the manual returns to it.
		assertEquals("Settings", p.title());
		p.choose("About");
		assertTrue(p.text(), p.text().startsWith("Cost Counter  version 1.0\nWritten by  author@mail.example\n"
			+ "5 days trial version  5 days left\n"));
		p.press("Back");
		p.press("Back");
		assertEquals("Main Menu", p.title());
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		Phone p = started();
		p.choose("Exit");
		assertTrue(p.ended());
	}
}
