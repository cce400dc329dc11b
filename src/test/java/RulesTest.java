/*
 * Checks the rules the jobs rest on, partly by calling CcItem and CcQueryManager directly and
 * partly by driving the MIDlet through Phone and the JobsTest helpers. CcItem turns a day into a
 * yymmdd int with the year counted from 2000, and this gives the range test its numbers. The other
 * tests build folder trees and items, then read the query result, the item list or the About and
 * expiry forms.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;

/**
 * The rules that the jobs rest on: item dates, folder sums, folder deletion, item order, date
 * ranges and the trial.
 */
public class RulesTest {

	/**
	 * Month is 1-12 here and becomes Calendar's 0-based month. The time of day stays the current
	 * one.
	 */
	private static Calendar day(int year, int month, int day) {
		Calendar c = Calendar.getInstance();
		c.set(year, month - 1, day);
		return c;
	}

	@Test
	public void itemDatesAreYymmddFrom2001To2100() throws Exception {
		// The year minus 2000 goes before month and day: 2024-03-05 gives 240305, and 2100 gives
		// 1001231.
		assertEquals(240305, CcItem.getDateInt(day(2024, 3, 5)));
		assertEquals("2024.03.05", CcItem.getDateStr(240305));
		assertEquals("24.03.05", CcItem.getDateStrShort(240305));
		assertEquals("240305", CcItem.getDateStrFile(240305));
		assertEquals(10105, CcItem.getDateInt(day(2001, 1, 5)));
		assertEquals("2001.01.05", CcItem.getDateStr(10105));
		// The int for 2001 loses its leading zero, and getDateStrFile pads it back to six digits.
		assertEquals("010105", CcItem.getDateStrFile(10105));
		assertEquals(1001231, CcItem.getDateInt(day(2100, 12, 31)));
		assertEquals("2100.12.31", CcItem.getDateStr(1001231));
		int today = CcItem.getDateInt(Calendar.getInstance());
		// getDateInt refuses no year outside 2001-2100. It returns today's date instead.
		assertEquals(today, CcItem.getDateInt(day(2000, 12, 31)));
		assertEquals(today, CcItem.getDateInt(day(2101, 1, 1)));

		Phone p = JobsTest.started();
		JobsTest.query(p, 2000, 12, 31, 2026, 3, 1);
		// The screens refuse such a year with an alert, shown both for the first date of a query
		// and the last date of a deletion.
		assertEquals("Invalid year (must between 2001 and 2100)", p.alert());
		p.press("Cancel");
		p.press("Back");
		p.choose("Tools");
		p.choose("Delete items");
		p.choose("Custom");
		p.date(1, 2101, 1, 1);
		p.press("Ok");
		assertEquals("Invalid year (must between 2001 and 2100)", p.alert());
	}

	@Test
	public void folderSumsIncludeEveryLevelBelow() throws Exception {
		Phone p = JobsTest.started();
		// Car/Fuel/Diesel must follow Car/Fuel, since tree opens each parent in turn.
		JobsTest.tree(p, "Car", "Food", "Car/Fuel", "Car/Fuel/Diesel");
		JobsTest.item(p, "5", 2026, 3, 5, "Car");
		JobsTest.item(p, "10", 2026, 3, 5, "Car", "Fuel");
		JobsTest.item(p, "2.5", 2026, 3, 6, "Car", "Fuel", "Diesel");
		JobsTest.item(p, "4", 2026, 3, 6);
		JobsTest.query(p, 2026, 3, 5, 2026, 3, 6);
		// Car is 5+10+2.5 = 17.50 and Fuel is 10+2.5 = 12.50. The Root item 4 only reaches the
		// total of 21.50. Food is listed at 0 although it has no items, and two dashes mark the
		// third level.
		assertEquals("Total: 21.50 .- 2026.03.05 - 2026.03.06\nCar: 17.50 .-\n- Fuel: 12.50 .-\n"
			+ "-- Diesel: 2.50 .-\nFood: 0 .-\n", p.text());
	}

	@Test
	public void deletedFolderHandsItsItemsToItsParent() throws Exception {
		Phone p = JobsTest.started();
		JobsTest.tree(p, "Car", "Car/Fuel", "Car/Fuel/Diesel");
		JobsTest.item(p, "1", 2026, 3, 1, "Car");
		JobsTest.item(p, "2", 2026, 3, 2, "Car", "Fuel");
		JobsTest.item(p, "3", 2026, 3, 3, "Car", "Fuel", "Diesel");

		p.choose("Folders");
		p.choose("Car");
		// Deleting Fuel takes Diesel with it. The items of both end up in Car, the parent of the
		// deleted folder.
		p.mark("Fuel");
		p.press("Delete");
		p.press("Yes");
		assertEquals("Folder deleted.", p.alert());
		p.press("Back");
		p.press("Back");
		p.choose("Items");
		assertArrayEquals(new String[] {"3 .- (03.03)\r\n- Car", "2 .- (03.02)\r\n- Car", "1 .- (03.01)\r\n- Car"},
			p.entries());
		p.press("Back");
		JobsTest.query(p, 2026, 3, 1, 2026, 3, 3);
		// The total is 1+2+3 = 6, all now summed under Car.
		assertEquals("Total: 6 .- 2026.03.01 - 2026.03.03\nCar: 6 .-\n", p.text());
		p.press("Back");
		// Back leaves the result, Cancel the custom form, and Back the Query menu.
		p.press("Cancel");
		p.press("Back");

		p.choose("Folders");
		// A deleted top folder hands its items to Root.
		p.mark("Car");
		p.press("Delete");
		p.press("Yes");
		p.alert();
		p.press("Back");
		p.choose("Items");
		assertArrayEquals(new String[] {"3 .- (03.03)\r\n- Root", "2 .- (03.02)\r\n- Root", "1 .- (03.01)\r\n- Root"},
			p.entries());
	}

	@Test
	public void presetMonthsEndOnTheirLastDay() {
		// The test calls reGenerateIntervals first, then reads preset intervals by index. Index 4
		// must end on this month's last day, and index 5 must span the whole previous month.
		CcQueryManager q = new CcQueryManager(null, null);
		q.reGenerateIntervals();
		Calendar c = Calendar.getInstance();
		c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
		assertEquals(CcItem.getDateInt(c), q.getIntervalArray(4)[1]);
		c.set(Calendar.DAY_OF_MONTH, 1);
		// One day back from the 1st is the previous month's last day, whatever its length.
		c.add(Calendar.DAY_OF_MONTH, -1);
		int lastMonthEnd = CcItem.getDateInt(c);
		c.set(Calendar.DAY_OF_MONTH, 1);
		assertArrayEquals(new int[] {CcItem.getDateInt(c), lastMonthEnd}, q.getIntervalArray(5));
	}

	@Test
	public void itemsStayNewestFirstWhenAddedAndWhenReadAgain() throws Exception {
		Phone p = JobsTest.started();
		// Items are saved out of date order, so the list must sort by date both after a save and
		// after a restart reads the store again.
		JobsTest.item(p, "1", 2026, 1, 1);
		JobsTest.item(p, "2", 2025, 12, 31);
		p.choose("Items");
		// New on the Items list opens the same item form as the Main Menu.
		p.press("New");
		p.type("3");
		p.date(0, 2026, 2, 15);
		p.tick();
		p.press("Ok");
		p.alert();
		p.choose("Items");
		String[] newestFirst = {"3 .- (02.15)\r\n- Root", "1 .- (01.01)\r\n- Root", "2 .- (12.31)\r\n- Root"};
		assertArrayEquals(newestFirst, p.entries());
		p.press("Back");
		p.choose("Exit");
		p.restart();
		p.choose("Items");
		assertArrayEquals(newestFirst, p.entries());
	}

	@Test
	public void reversedRangesAreSwapped() throws Exception {
		Phone p = JobsTest.started();
		JobsTest.item(p, "1", 2026, 3, 5);
		JobsTest.item(p, "2", 2026, 3, 31);
		JobsTest.item(p, "4", 2026, 4, 1);
		// A reversed range is swapped: only 1+2 = 3 counts, and the earlier day is shown first.
		JobsTest.query(p, 2026, 3, 31, 2026, 3, 1);
		assertEquals("Total: 3 .- 2026.03.01 - 2026.03.31\n", p.text());
		p.press("Back");
		p.press("Cancel");
		p.press("Back");
		p.choose("Tools");
		p.choose("Delete items");
		p.choose("Custom");
		// The same swap applies to deletion, so the items on both end days go.
		p.date(0, 2026, 4, 1);
		p.date(1, 2026, 3, 31);
		p.press("Ok");
		assertEquals("2 items deleted.", p.alert());
	}

	@Test
	public void trialCountsWholeDaysEitherWayOfTheClock() throws Exception {
		Phone p = JobsTest.started();
		p.choose("Exit");
		// 3 days and 23 hours counts as 3 whole days, leaving 2 of the 5.
		p.firstStartedHoursAgo(3 * 24 + 23);
		p.restart();
		p.choose("Tools");
		p.choose("About");
		assertTrue(p.text(), p.text().contains("5 days trial version  2 days left"));
		p.press("Back");
		p.press("Back");
		p.choose("Exit");

		// A clock set back before the first start counts the same days as a clock gone forward.
		p.firstStartedHoursAgo(-5 * 24 - 1);
		// 121 hours ahead is more than 5 whole days away, so the trial has ended.
		p.restart();
		assertTrue(p.text(), p.text().contains("The 5 days trial period has expired."));
	}
}
