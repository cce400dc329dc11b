/*
 * A MIDlet that keeps cost items, each with a value, a date and a folder from a folder tree, and
 * totals them over date ranges on LCDUI screens. initialize builds one CcRmsManager and hands it
 * to the folder, item and query managers. commandAction is the only dispatcher: it matches the
 * current screen and command by reference and calls a showScreen method, which builds or reuses a
 * screen, stores it in its field and makes it current. Fields such as lastItemSaveDatas,
 * queryMenuIsDelItems, lastQueryIsCustom and lastFileExt carry a flow from one screen to the next.
 * Saving a query result goes through CcFileRoot and CcFileWriter, whose outcomes fileRootCompleted
 * and fileWriteCompleted then read.
 */
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class CostCounter extends MIDlet implements CommandListener {
	
	/**
	 * All setup runs from here. startApp and pauseApp are empty, so a resume after a pause
	 * rebuilds nothing and leaves the current screen as it was.
	 */
	public CostCounter() {
		initialize();
	}

	/**
	* Initializes the application. 
	* It is called once, from the constructor.
	*/
	private void initialize() {
		// firstCheck runs on rmsManager before any manager is built on it, and demoDaysLeft and
		// firstStart are read only after that call. All three managers share this one instance.
		rmsManager = new CcRmsManager();
		rmsManager.firstCheck();
		folderManager = new CcFolderManager(rmsManager);
		itemManager = new CcItemManager(rmsManager);
		// The query manager also gets the folder manager. The result screen reads its totals and
		// folder list from folderManager after a query.
		queryManager = new CcQueryManager(rmsManager, folderManager);
		// A value of zero or less shows only the expired screen and never builds the main menu, so
		// that screen's Ok, which exits, is the only way on.
		if (rmsManager.demoDaysLeft<=0) {
			showDemoExpired();
		} else {
			showScreenMainMenu();
			// On first start the manual is shown over the main menu. The manual's Back uses
			// screenManualViewCnt to send this first viewing back to the main menu.
			if (rmsManager.firstStart) {
				showScreenManual();
			}
		}
	}
	
	/**
	 * Display.getDisplay returns the display that belongs to this MIDlet, so every screen change
	 * in the class goes through here.
	 */
	public Display getDisplay() {
		return Display.getDisplay(this);
	}
	
	/**
	 * The current screen is cleared and the empty destroyApp runs before notifyDestroyed tells the
	 * platform the MIDlet has ended.
	 */
	public void exitMIDlet() {
		getDisplay().setCurrent(null);
		destroyApp(true);
		notifyDestroyed();                      
	}

	/**
	* Called when MIDlet is started.
	*/
	public void startApp() {
	}

	/**
	* Called when MIDlet is paused.
	*/
	public void pauseApp() {
	}

	/**
	* Called to signal the MIDlet to terminate.
	* @param unconditional if true, then the MIDlet has to be unconditionally terminated and all resources has to be released.
	*/
	public void destroyApp(boolean unconditional) {
	}

	/**
	* Called by a system to indicated that a command has been invoked on a particular displayable.
	* @param command the Command that was invoked
	* @param displayable the Displayable on which the command was invoked
	*/
	public void commandAction(Command command, Displayable displayable) {
		// Screens and commands are compared by identity against their fields. Screens that their
		// show method rebuilds each time (folder list, items, result, file root, file name)
		// replace the field, so only the newest instance matches.
		if ((displayable==scrDemoExpired) && (command==cmdDemoExpiredOk)) {
			exitMIDlet();
		} else if (displayable==screenMainMenu) {
			if (command==List.SELECT_COMMAND) {
				// These indices follow the order of the strings given in showScreenMainMenu, so
				// the two lists must change together.
				switch (screenMainMenu.getSelectedIndex()) {
					case 0: {showScreenItemNew(); break;}
					// -1 is none of the codes -2, -3 or -4, so showScreenFolderList passes it to
					// getSubFolders like a selected index.
					case 1: {showScreenFolderList(-1); break;}
					case 2: {showScreenItemList(); break;}
					case 3: {showScreenQueryMenu(); break;}
					case 4: {showScreenSettingsMenu(); break;}
					case 5: {exitMIDlet(); break;}
				}
			}
		} else if (displayable==screenFolderList) {
			if (command==List.SELECT_COMMAND) {
				int index = screenFolderList.getSelectedIndex();
				// Selecting an entry opens that folder: its list index goes to getSubFolders,
				// which yields the entries of the next level.
				showScreenFolderList(index);
			} else if (command==cmdFolderBack) {
				// -2 moves to the parent folder. At the root it leaves the folder list instead, as
				// showScreenFolderList decides.
				showScreenFolderList(-2);
			} else if (command==cmdFolderListNew) {
				showScreenFolderNew(true);
			} else if (command==cmdFolderListMod) {
				showScreenFolderNew(false);
			} else if (command==cmdFolderListChoose) {
				// Choose is only added while lastItemSaveDatas is set by New Item Ok, as {Double
				// value, Integer date}, and this unpacking relies on that order. A null folder
				// leaves the list shown with nothing saved.
				CcFolder folder = folderManager.getChosen(screenFolderList.getSelectedIndex());
				if (folder!=null) {
					double value = ((Double)lastItemSaveDatas[0]).doubleValue();
					int dateint = ((Integer)lastItemSaveDatas[1]).intValue();
					String err = itemManager.addItem(value, dateint, folder.getId());
					if (err!=null) {
						showAlert(null, err, null, screenItemNew);
					} else {
						// Clearing lastItemSaveDatas ends save mode, so later folder browsing is
						// plain management again.
						folderManager.clearShown();
						lastItemSaveDatas = null;
						showAlert(null, "Saved.", AlertType.CONFIRMATION, screenMainMenu);
					}										
				}
			} else if (command==cmdFolderListDel) {
				showScreenFolderDel();
			}
		} else if (displayable==screenFolderNew) {
			if (command==cmdFolderNewOk) {
				String newFolderName = edFolderNew.getString();
				// true means create and false means rename, as stored by showScreenFolderNew for
				// the command that opened this form.
				if (screenFolderNewType) {
					String err = folderManager.createNewFolderUnderCurrent(newFolderName);
					if (err!=null) {
						showAlert(null, err, null, screenFolderNew);
					} else {
						// The list is rebuilt first so that the screenFolderList passed to
						// showAlert is the new instance, which the alert then returns to.
						showScreenFolderList(-3);
						showAlert(null, "Folder \""+newFolderName+"\" created.", AlertType.CONFIRMATION, screenFolderList);
					}
				} else {
					// The list still holds the instance shown before the form, so its selected
					// index is the folder that Rename was chosen on.
					String err = folderManager.modifyCurrentFolderName(newFolderName, screenFolderList.getSelectedIndex());
					if (err!=null) {
						showAlert(null, err, null, screenFolderNew);
					} else {
						showScreenFolderList(-3);
						showAlert(null, "Folder renamed to \""+newFolderName+"\".", AlertType.CONFIRMATION, screenFolderList);
					}
				}
			} else {
				// Any other command, which here is Cancel, returns to the current folder's list
				// without a change.
				showScreenFolderList(-3);
			}
		} else if (displayable==screenFolderDel) {
			if (command==cmdFolderDelYes) {
				// The selected index comes from the list still behind the confirmation alert,
				// which is the folder that Delete was chosen on.
				String err = folderManager.removeCurrentFolder(screenFolderList.getSelectedIndex());
				// The deleted folders' items now belong to other folders, so the item list is read
				// again from the records rather than from the old copy.
				itemManager = new CcItemManager(rmsManager);
				// The list is rebuilt on both outcomes, so after a failed delete it shows the
				// folders as they now stand.
				if (err!=null) {
					showScreenFolderList(-3);
					showAlert(null, err, null, screenFolderList);
				} else {
					showScreenFolderList(-3);
					showAlert(null, "Folder deleted.", AlertType.CONFIRMATION, screenFolderList);
				}
			} else if (command==cmdFolderDelNo) {
				showScreenFolderList(-3);
			}
		} else if (displayable==screenSettingsMenu) {
			if (command==List.SELECT_COMMAND) {
				switch (screenSettingsMenu.getSelectedIndex()) {
					case 0: {showScreenSettingsMemory(); break;}
					// Delete items reuses the query menu with this flag set. showScreenMainMenu
					// clears it, and the query screens test it to delete instead of query.
					case 1: {queryMenuIsDelItems = true; showScreenQueryMenu(); break;}
					case 2: {showScreenManual(); break;}
					case 3: {showScreenAbout(); break;}
				}
			} else if (command==cmdSettingsBack) {
				showScreenMainMenu();
			}
		} else if (displayable==screenSettingsMemory) {
			if (command==cmdSettingsMemoryBack) {
				showScreenSettingsMenu();
			}
		} else if (displayable==screenAbout) {
			if (command==cmdAboutBack) {
				showScreenSettingsMenu();
			}
		} else if (displayable==screenManual) {
			if (command==cmdManualBack) {
				// On first start initialize shows the manual once, so the count is 1 and Back goes
				// to the main menu. Opening it again from Settings makes the count 2 and returns
				// there. Without a first start, Back always goes to Settings.
				if ((rmsManager.firstStart)&&(screenManualViewCnt<2)) {
					showScreenMainMenu();
				} else {
					showScreenSettingsMenu();
				}
			}
		} else if (displayable==screenItemList) {
			if (command==cmdItemBack) {
				showScreenMainMenu();
			} else if (command==cmdItemListNew) {
				showScreenItemNew();
			} else if (command==cmdItemListDel) {
				showScreenItemDel();
			}
		} else if (displayable==screenItemDel) {
			if (command==cmdItemDelYes) {
				// The list rows were appended in the order of itemManager.getItems, so the
				// selected row index names the same item here.
				CcItem item = itemManager.getItem(screenItemList.getSelectedIndex());
				String err = null;
				if (item!=null) {
					err = itemManager.removeItem(item);
				} else {
					err = "No selected item.";
				}
				if (err!=null) {
					showAlert(null, err, null, screenItemList);
				} else {
					showScreenItemList();
					showAlert(null, "Deleted.", AlertType.CONFIRMATION, screenItemList);
				}
			} else if (command==cmdItemDelNo) {
				showScreenItemList();
			}
		} else if (displayable==screenItemNew) {
			if (command==cmdItemNewCancel) {
				showScreenMainMenu();
			} else if (command==cmdItemNewOk) {
				String err = null;
				try {
					String sVal = edItemNew.getString();
					// A null or blank value is rejected before parsing, with its own message.
					if ((sVal==null)||(sVal.trim().length()==0)) {
						err = "Invalid value.";
					} else {
						// A parse failure, or any other exception in this block, reaches the outer
						// catch and gives "Number format error.".
						double value = Double.parseDouble(edItemNew.getString().trim());
						boolean[] quickSaveSelArr = new boolean[1];
						quickSaveSelArr[0] = false;
						// getSelectedFlags fills the one-slot array. Slot 0 is the only choice,
						// "Quick save to root".
						cgItemNew.getSelectedFlags(quickSaveSelArr);
						boolean toRoot = quickSaveSelArr[0];
						int i = 0;
						// If reading the date fails, i stays 0 and the item is saved with date
						// value 0.
						try {
							Calendar cal = Calendar.getInstance();
							cal.setTime(dfItemNew.getDate());
							i = CcItem.getDateInt(cal);
						} catch (Exception ee) {}
						if (!toRoot) {
							folderManager.getSubFoldersOfRoot();		// Result unused; called for its side effect.
							// A non-null array switches the folder list into save mode, which adds
							// Choose. The return skips the alert below, because saving finishes
							// only when a folder is chosen.
							lastItemSaveDatas = new Object[] {new Double(value), new Integer(i)};
							showScreenFolderList(-4);
							return;
						}
						// Quick save passes folder id 0, while Choose passes the chosen folder's
						// id.
						err = itemManager.addItem(value, i, 0);
					}
				} catch (Exception ee) {
					err = "Number format error.";
				}
				if (err!=null) {
					showAlert(null, err, null, screenItemNew);
				} else {
					showAlert(null, "Saved.", AlertType.CONFIRMATION, screenMainMenu);
				}
			}
		} else if (displayable==screenQueryMenu) {
			if (command==List.SELECT_COMMAND) {
				// Reset on each selection, so only the paths that open the custom form leave it
				// true for the result screen's Back.
				lastQueryIsCustom = false;
				if (queryManager.hasCorrectCalendar()) {
					int index = screenQueryMenu.getSelectedIndex();
					// With a correct calendar, indices 0 to 5 are the preset intervals and 6 is
					// Custom. Without one, the branch below opens the custom form for any choice.
					if (index>5) {
						lastQueryIsCustom = true;
						showScreenQueryCustom();
					} else {
						int[] dates = queryManager.getIntervalArray(index);
						// An interval needs at least a start and an end. A missing or short array
						// falls back to the custom form.
						if ((dates!=null)&&(dates.length>=2)) {
							if (queryMenuIsDelItems) {
								// In delete mode the interval is removed rather than queried. The
								// count shown comes from rmsManager.getLastDeletedItemCnt after
								// the removal.
								String err = itemManager.removeItems(dates[0], dates[1]);
								if (err==null) {
									showAlert(null, rmsManager.getLastDeletedItemCnt()+" items deleted.",
										AlertType.CONFIRMATION, screenQueryMenu);
								} else {
									showAlert(null, err, null, screenQueryMenu);
								}
							} else {
								String err = queryManager.query(dates[0], dates[1]);
								if (err==null) {
									showScreenQueryResult();
								} else {
									showAlert(null, err, null, screenQueryMenu);
								}
							} 
						} else {
							lastQueryIsCustom = true;
							showScreenQueryCustom();
						}
					}
				} else {
					lastQueryIsCustom = true;
					showScreenQueryCustom();
				}
			} else if (command==cmdQueryBack) {
				// Back returns to the menu the query screen was entered from: Settings for Delete
				// items, the main menu for Query.
				if (queryMenuIsDelItems) {
					showScreenSettingsMenu();
				} else {
					showScreenMainMenu();
				}
			}
		} else if (displayable==screenQueryCustom) {
			if (command==cmdQueryCustomOk) {
				if (queryMenuIsDelItems) {
					// The custom form passes the two Date values straight to the Date overloads,
					// not the int date values the presets use.
					String err = itemManager.removeItems(dfQueryCustom1.getDate(), dfQueryCustom2.getDate());
					if (err==null) {
						showAlert(null, rmsManager.getLastDeletedItemCnt()+" items deleted.",
							AlertType.CONFIRMATION, screenQueryMenu);
					} else {
						showAlert(null, err, null, screenQueryMenu);
					}
				} else {
					String err = queryManager.query(dfQueryCustom1.getDate(), dfQueryCustom2.getDate(), true);
					if (err==null) {
						showScreenQueryResult();
					} else {
						showAlert(null, err, null, screenQueryCustom);
					}
				} 
			} else if (command==cmdQueryCustomCancel) {
				showScreenQueryMenu();
			}
		} else if (displayable==screenQueryResult) {
			if (command==cmdQueryResultBack) {
				// Back goes to the custom form only when the shown result came from it, as
				// lastQueryIsCustom records.
				if (lastQueryIsCustom) {
					showScreenQueryCustom();
				} else {
					showScreenQueryMenu();
				}
			} else if (command==cmdQueryResultSaveTxt) {
				// The extension chooses both the default file name and which text, XML or plain,
				// is written on Ok.
				lastFileExt = "txt";
				// The new CcFileRoot is handed this MIDlet. fileRootCompleted reads its error and
				// roots to go on.
				new CcFileRoot(this);
			} else if (command==cmdQueryResultSaveXml) {
				lastFileExt = "xml";
				new CcFileRoot(this);
			}
		} else if (displayable==screenFileRoot) {
			if (command==cmdFileRootBack) {
				getDisplay().setCurrent(screenQueryResult);
			} else if (command==List.SELECT_COMMAND) {
				// The index is kept so that file name Ok can look up the chosen root in
				// lastFileRoots.
				lastSelectedFileRoot = screenFileRoot.getSelectedIndex();
				showScreenFileName();
			}
		} else if (displayable==screenFileName) {
			if (command==cmdFileNameCancel) {
				getDisplay().setCurrent(screenFileRoot);
			} else if (command==cmdFileNameOk) {
				String fn = edFileName.getString();
				// Any extension other than "xml" writes the plain text version.
				new CcFileWriter(this, lastFileRoots[lastSelectedFileRoot], fn,
					"xml".equals(lastFileExt)?lastResultXml:lastResultTxt);
			}
		}
	}
	
	//////////////////////////////////////// SCR Main Menu //////////////////////////////////////////
	private List screenMainMenu = null;
	/**
	 * The menu is built once and reused. Each showing ends any pending folder choice for a new
	 * item and any delete-items mode, and calls clearItemsFromFolder on the folder manager.
	 */
	private void showScreenMainMenu() {
		if (screenMainMenu==null) {
			screenMainMenu = new List("Main Menu", List.IMPLICIT,
					new String[] {"New Item", "Folders", "Items", "Query", "Tools", "Exit"},
					new Image[] {null, null, null, null, null, null} );
			screenMainMenu.setCommandListener(this);
			screenMainMenu.setSelectedFlags(new boolean[] {false, false, false, false, false, false});
		}
		lastItemSaveDatas = null;
		queryMenuIsDelItems = false;
		folderManager.clearItemsFromFolder();
		getDisplay().setCurrent(screenMainMenu);
	}
	
	//////////////////////////////////////// SCR Folder List //////////////////////////////////////////
	private CcRmsManager rmsManager = null;
	private CcFolderManager folderManager = null;
	private CcItemManager itemManager = null;
	private CcQueryManager queryManager = null;
	private List screenFolderList = null;
	private Command cmdFolderBack = null;
	private Command cmdFolderListNew = null;
	private Command cmdFolderListDel = null;
	private Command cmdFolderListMod = null;
	private Command cmdFolderListChoose = null;
	/**
	 * null while folders are browsed for management. It holds {Double value, Integer date} while a
	 * folder is being chosen for a new item, and it must be reset to null once that ends.
	 */
	private Object[] lastItemSaveDatas = null;
	
	/**
	 * Exact complement of isBrowseFoldersToManage. Both only test lastItemSaveDatas.
	 */
	private boolean isBrowseFoldersToSaveItem() {
		return (lastItemSaveDatas!=null);
	}
	
	private boolean isBrowseFoldersToManage() {
		return (lastItemSaveDatas==null);
	}
	
	// index: -2 parent, -3 current, -4 root, otherwise the selected sub-folder
	private void showScreenFolderList(int index) {
		String[] elements = null;
		// Going up from the root leaves the list. In save mode it returns to the item form, which
		// still holds the typed value. Otherwise it returns to the main menu.
		if ((index==-2)&&(folderManager.isRootShown())) {
			if (isBrowseFoldersToSaveItem()) {
				folderManager.clearShown();
				getDisplay().setCurrent(screenItemNew);
			} else {
				folderManager.clearShown();
				showScreenMainMenu();
			}
			return;
		}
		if (index==-2) {
			elements = folderManager.getSubFoldersOfParent();
		} else if (index==-3) {
			elements = folderManager.getSubFoldersOfCurrent();
		} else if (index==-4) {
			elements = folderManager.getSubFoldersOfRoot();
		} else {
			elements = folderManager.getSubFolders(index);
		}

		String text = folderManager.getShownText();
		int selected = folderManager.getShownLastSelected();
		
		// A new List is made on each call, so the field and its commands change and commandAction
		// matches only this latest list.
		screenFolderList = new List(text, List.IMPLICIT);
		for (int i=0; i<elements.length; i++) {
			screenFolderList.append(elements[i], null);
			// Only the entry at the folder manager's last selected index is marked. An index
			// outside the entries marks none, for example 5 with three folders.
			screenFolderList.setSelectedIndex(i, i==selected);
		}

		cmdFolderBack = new Command("Back", Command.BACK, 1);
		cmdFolderListNew = new Command("New", Command.ITEM, 2);
		cmdFolderListMod = new Command("Rename", Command.ITEM, 2);
		cmdFolderListDel = new Command("Delete", Command.ITEM, 2);
		
		screenFolderList.addCommand(cmdFolderBack);
		// Choose only exists in save mode, which is where its handler expects lastItemSaveDatas to
		// be filled.
		if (isBrowseFoldersToSaveItem()) {
			cmdFolderListChoose = new Command("Choose", Command.ITEM, 2);
			screenFolderList.addCommand(cmdFolderListChoose);
		}
		screenFolderList.addCommand(cmdFolderListNew);
		// Rename and Delete act on the selected entry, so they are offered only when the folder
		// has sub-folders to list.
		if ((elements!=null)&&(elements.length>0)) {
			screenFolderList.addCommand(cmdFolderListMod);
			screenFolderList.addCommand(cmdFolderListDel);
		}

		screenFolderList.setCommandListener(this);
		
		getDisplay().setCurrent(screenFolderList);
	}
	
	//////////////////////////////////////// SCR Folder New //////////////////////////////////////////
	private Form screenFolderNew = null;
	private boolean screenFolderNewType = true;
	private Command cmdFolderNewOk = null;
	private Command cmdFolderNewCancel = null;
	private TextField edFolderNew = null;

	/**
	 * The form is built once. Each showing clears the text, sets the label for create or rename,
	 * and stores the mode that Ok reads.
	 */
	private void showScreenFolderNew(boolean type) {
		if (screenFolderNew==null) {
			cmdFolderNewCancel = new Command("Cancel", Command.CANCEL, 1);
			cmdFolderNewOk = new Command("Ok", Command.OK, 2);
			edFolderNew = new TextField("", null, 30, TextField.ANY);
			screenFolderNew = new Form(null, new Item[] {edFolderNew});
			screenFolderNew.addCommand(cmdFolderNewCancel);
			screenFolderNew.addCommand(cmdFolderNewOk);
			screenFolderNew.setCommandListener(this);
		}
		edFolderNew.setString("");
		screenFolderNewType = type;
		edFolderNew.setLabel(type?"Enter folder's name:":"Enter new name:");
		getDisplay().setCurrent(screenFolderNew);
	}
	
	//////////////////////////////////////// SCR Folder Del //////////////////////////////////////////
	private Alert screenFolderDel = null;
	private Command cmdFolderDelYes = null;
	private Command cmdFolderDelNo = null;
	
	/**
	 * The alert has no timeout, so it stays until Yes or No. Its own listener sends both to
	 * commandAction.
	 */
	private void showScreenFolderDel() {
		if (screenFolderDel==null) {
			screenFolderDel = new Alert(null, "Are you sure you delete it?", null, AlertType.WARNING);
			screenFolderDel.setTimeout(Alert.FOREVER);
			cmdFolderDelNo = new Command("No", Command.CANCEL, 1);
			cmdFolderDelYes = new Command("Yes", Command.OK, 2);
			screenFolderDel.addCommand(cmdFolderDelNo);
			screenFolderDel.addCommand(cmdFolderDelYes);
			screenFolderDel.setCommandListener(this);
		}
		getDisplay().setCurrent(screenFolderDel);
	}
	
	//////////////////////////////////////// SCR Alert //////////////////////////////////////////
	private Alert screenAlert = null;

	/**
	 * A null type shows an error alert, and a null next screen falls back to the main menu. The
	 * alert closes after 2000 ms and then shows nextScr.
	 */
	private void showAlert(String title, String string, AlertType alertType, Displayable nextScr) {
		if (alertType==null) {
			alertType = AlertType.ERROR;
		}
		if (nextScr==null) {
			nextScr = screenMainMenu;
		}
		screenAlert = new Alert(title, string, null, alertType);
		screenAlert.setTimeout(2000);
		// A screen set just before is shown later, in the display's event order. The alert is
		// queued behind it, so that screen does not replace the alert.
		final Alert alert = screenAlert;
		final Displayable next = nextScr;
		getDisplay().callSerially(new Runnable() {
			public void run() {
				getDisplay().setCurrent(alert, next);
			}
		});
	}

	//////////////////////////////////////// SCR Settings Menu //////////////////////////////////////////
	private List screenSettingsMenu = null;
	private Command cmdSettingsBack = null;

	/**
	 * Built once and reused. Its order matches the switch in commandAction: Memory, Delete items,
	 * Manual, About.
	 */
	private void showScreenSettingsMenu() {
		if (screenSettingsMenu==null) {
			screenSettingsMenu = new List("Settings", List.IMPLICIT,
					new String[] {"Memory", "Delete items", "Manual", "About"},
					new Image[] {null, null, null, null} );
			screenSettingsMenu.setSelectedFlags(new boolean[] {false, false, false, false});
			cmdSettingsBack = new Command("Back", Command.BACK, 1);
			screenSettingsMenu.addCommand(cmdSettingsBack);
			screenSettingsMenu.setCommandListener(this);
		}
		getDisplay().setCurrent(screenSettingsMenu);
	}
	
	//////////////////////////////////////// SCR Settings Memory //////////////////////////////////////////
	private Form screenSettingsMemory = null;
	private Command cmdSettingsMemoryBack = null;

	/**
	 * The form is rebuilt on each showing, so the gauges show current figures. A section is left
	 * out when getMemStr returns null for its array.
	 */
	private void showScreenSettingsMemory() {
		int[] valItems = rmsManager.getMemItems();
		int[] valFolders = rmsManager.getMemFolders();
		String titleItems = getMemStr(valItems);
		String titleFolders = getMemStr(valFolders);
		screenSettingsMemory = new Form("Memory");
		if (titleItems!=null) {
			int percentItems = getPercent(valItems);
			titleItems = "Items: "+titleItems;
			screenSettingsMemory.append(new Gauge(titleItems, false, 100, percentItems));
			screenSettingsMemory.append(new Spacer(100, 2));
		}
		if (titleFolders!=null) {
			int percentFolders = getPercent(valFolders);
			titleFolders = "Folders: "+titleFolders;
			screenSettingsMemory.append(new Gauge(titleFolders, false, 100, percentFolders));
		}
		cmdSettingsMemoryBack = new Command("Back", Command.BACK, 1);
		screenSettingsMemory.addCommand(cmdSettingsMemoryBack);
		screenSettingsMemory.setCommandListener(this);
		
		getDisplay().setCurrent(screenSettingsMemory);
	}
	
	/**
	 * mems[0] is the used amount and mems[1] the available one. For example, 3072 and 1024 give a
	 * total of 4096 and "75% (3 Kb/4 Kb)". A total of zero or less gives 100%, and a short array
	 * is caught and gives null.
	 */
	private String getMemStr(int[] mems) {
		String ret = null;
		if (mems!=null) {
			try {
				int curr = mems[0];
				int avai = mems[1];
				int total = curr+avai;
				int percent;
				if (total>0) {
					percent = (int)((double)curr/total*100);
				} else {
					percent = 100;
				}
				if (percent<0) {percent = 0;}
				if (percent>100) {percent = 100;}
				ret = ""+percent+"% ("+getBytesStr(curr)+"/"+getBytesStr(total)+")";
			} catch (Exception ee) {}
		}
		return ret;
	}
	
	/**
	 * The same arithmetic as getMemStr, returning only the clamped percent, or -1 if reading the
	 * array fails. It is called only after getMemStr succeeded on the same array.
	 */
	private int getPercent(int[] mems) {
		int ret = -1;
		try {
			int curr = mems[0];
			int avai = mems[1];
			int total = curr+avai;
			int percent;
			if (total>0) {
				percent = (int)((double)curr/total*100);
			} else {
				percent = 100;
			}
			if (percent<0) {percent = 0;}
			if (percent>100) {percent = 100;}
			ret = percent;
		} catch (Exception ee) {}
		return ret;
	}
	
	/**
	 * Integer division truncates, so 1536 gives "1 Kb", 2097152 gives "2 Mb" and 1023 gives "1023
	 * b".
	 */
	private String getBytesStr(int size) {
		int val = size;
		String unit = "b";
		if (size>=1048576) {
			val = size/1048576;
			unit = "Mb";
		} else if (size>=1024) {
			val = size/1024;
			unit = "Kb";
		}
		return val+" "+unit;
	}
	
	//////////////////////////////////////// SCR Items //////////////////////////////////////////
	private List screenItemList = null;
	private Command cmdItemBack = null;
	private Command cmdItemListNew = null;
	private Command cmdItemListDel = null;

	/**
	 * Rebuilt on each showing, so added and deleted items appear at once.
	 */
	private void showScreenItemList() {
		screenItemList = new List("Items", List.IMPLICIT);
		screenItemList.setFitPolicy(Choice.TEXT_WRAP_ON);

		cmdItemBack = new Command("Back", Command.BACK, 1);
		cmdItemListNew = new Command("New", Command.ITEM, 2);
		cmdItemListDel = new Command("Delete", Command.ITEM, 2);
		
		// Folder ids map to String arrays whose first element is shown as the name. If this lookup
		// fails, the table is empty and every item gets a null folder name.
		Hashtable folderNames = null;
		try {
			folderNames = folderManager.getFolderNames();
		} catch (Exception ee) {
			folderNames = new Hashtable();
		}
		CcItem[] items = itemManager.getItems();
		if (items!=null) {
			for (int i=0; i<items.length; i++) {
				String folderName = null;
				try {
					int fid = items[i].getFolderId();
					Object o = folderNames.get(new Integer(fid));
					if (o!=null) {
						folderName = ((String[])o)[0];
					}
				} catch (Exception ee) {}
				screenItemList.append(items[i].getListText(folderName), null);
			}
		}

		screenItemList.addCommand(cmdItemBack);
		screenItemList.addCommand(cmdItemListNew);
		// Delete is offered only when there are rows to select.
		if ((items!=null)&&(items.length>0)) {
			screenItemList.addCommand(cmdItemListDel);
		}

		screenItemList.setCommandListener(this);
		
		getDisplay().setCurrent(screenItemList);
	}
	
	//////////////////////////////////////// SCR Items New //////////////////////////////////////////
	private Form screenItemNew = null;
	private DateField dfItemNew = null;
	private Command cmdItemNewOk = null;
	private Command cmdItemNewCancel = null;
	private TextField edItemNew = null;
	private ChoiceGroup cgItemNew = null;

	/**
	 * The form is built once. Value and quick-save flag are reset on each showing, but the date
	 * field keeps the last chosen date.
	 */
	private void showScreenItemNew() {
		if (screenItemNew==null) {
			cmdItemNewCancel = new Command("Cancel", Command.CANCEL, 1);
			cmdItemNewOk = new Command("Ok", Command.OK, 2);
			// Decimal input of at most 9 characters, later parsed with Double.parseDouble.
			edItemNew = new TextField("Value:", null, 9, TextField.DECIMAL);
			dfItemNew = new DateField("Date:", DateField.DATE);
			dfItemNew.setDate(Calendar.getInstance().getTime());
			cgItemNew = new ChoiceGroup(null, Choice.MULTIPLE, new String[] {"Quick save to root"}, new Image[] {null});
			cgItemNew.setSelectedFlags(new boolean[] {false});
			screenItemNew = new Form(null, new Item[] {
				edItemNew, new Spacer(1000, 1), dfItemNew, new Spacer(1000, 1), cgItemNew
			});
			screenItemNew.addCommand(cmdItemNewCancel);
			screenItemNew.addCommand(cmdItemNewOk);
			screenItemNew.setCommandListener(this);
		}
		edItemNew.setString("");
		cgItemNew.setSelectedFlags(new boolean[] {false});
		getDisplay().setCurrent(screenItemNew);
	}
	
	//////////////////////////////////////// SCR Items Del //////////////////////////////////////////
	private Alert screenItemDel = null;
	private Command cmdItemDelYes = null;
	private Command cmdItemDelNo = null;

	/**
	 * Same pattern as the folder delete alert: it stays until Yes or No, and both go to
	 * commandAction.
	 */
	private void showScreenItemDel() {
		if (screenItemDel==null) {
			screenItemDel = new Alert(null, "Are you sure you delete it?", null, AlertType.WARNING);
			screenItemDel.setTimeout(Alert.FOREVER);
			cmdItemDelNo = new Command("No", Command.CANCEL, 1);
			cmdItemDelYes = new Command("Yes", Command.OK, 2);
			screenItemDel.addCommand(cmdItemDelNo);
			screenItemDel.addCommand(cmdItemDelYes);
			screenItemDel.setCommandListener(this);
		}

		getDisplay().setCurrent(screenItemDel);
	}
	
	//////////////////////////////////////// SCR Query Menu //////////////////////////////////////////
	private List screenQueryMenu = null;
	private Command cmdQueryBack = null;
	private boolean lastQueryIsCustom = false;
	private boolean queryMenuIsDelItems = false;
	
	/**
	 * Built once, so reGenerateIntervals and the interval labels run only on the first showing.
	 * The title is set on every showing to match the mode.
	 */
	private void showScreenQueryMenu() {
		if (screenQueryMenu==null) {
			screenQueryMenu = new List("Query", List.IMPLICIT);
			screenQueryMenu.setFitPolicy(Choice.TEXT_WRAP_ON);
			// Without a correct calendar only Custom is listed, and commandAction then opens the
			// custom form for it.
			if (queryManager.hasCorrectCalendar()) {
				queryManager.reGenerateIntervals();
				screenQueryMenu.append("Today\r\n  "+queryManager.getIntervalStr(0), null);
				screenQueryMenu.append("Yesterday\r\n  "+queryManager.getIntervalStr(1), null);
				screenQueryMenu.append("This week\r\n  "+queryManager.getIntervalStr(2), null);
				screenQueryMenu.append("Last week\r\n  "+queryManager.getIntervalStr(3), null);
				screenQueryMenu.append("This month\r\n  "+queryManager.getIntervalStr(4), null);
				screenQueryMenu.append("Last month\r\n  "+queryManager.getIntervalStr(5), null);
			}
			screenQueryMenu.append("Custom", null);
			cmdQueryBack = new Command("Back", Command.BACK, 1);
			screenQueryMenu.addCommand(cmdQueryBack);
			screenQueryMenu.setCommandListener(this);
		}
		screenQueryMenu.setTitle(queryMenuIsDelItems?"Del items":"Query");
		getDisplay().setCurrent(screenQueryMenu);
	}
	
	//////////////////////////////////////// SCR Query Custom //////////////////////////////////////////
	private Form screenQueryCustom = null;
	private DateField dfQueryCustom1 = null;
	private DateField dfQueryCustom2 = null;
	private Command cmdQueryCustomOk = null;
	private Command cmdQueryCustomCancel = null;
	
	/**
	 * Built once. Both dates start as today, and later showings keep the dates last entered.
	 */
	private void showScreenQueryCustom() {
		if (screenQueryCustom==null) {
			cmdQueryCustomCancel = new Command("Cancel", Command.CANCEL, 1);
			cmdQueryCustomOk = new Command("Ok", Command.OK, 2);
			dfQueryCustom1 = new DateField("First day:", DateField.DATE);
			dfQueryCustom1.setDate(Calendar.getInstance().getTime());
			dfQueryCustom2 = new DateField("Last day:", DateField.DATE);
			dfQueryCustom2.setDate(Calendar.getInstance().getTime());
			screenQueryCustom = new Form(null, new Item[] {
				dfQueryCustom1, new Spacer(1000, 1), dfQueryCustom2
			});
			screenQueryCustom.addCommand(cmdQueryCustomCancel);
			screenQueryCustom.addCommand(cmdQueryCustomOk);
			screenQueryCustom.setCommandListener(this);
		}
		getDisplay().setCurrent(screenQueryCustom);
	}
	
	//////////////////////////////////////// SCR Query Result //////////////////////////////////////////
	private Form screenQueryResult = null;
	private Command cmdQueryResultBack = null;
	private Command cmdQueryResultSaveTxt = null;
	private Command cmdQueryResultSaveXml = null;
	// The shown result as the Save txt and Save xml files hold it.
	private String lastResultTxt = null;
	private String lastResultXml = null;
	
	/**
	 * One pass over the query's folders builds the screen items and both export strings, so screen
	 * and files list the same folders in the same order.
	 */
	private void showScreenQueryResult() {
		cmdQueryResultBack = new Command("Back", Command.BACK, 1);
		cmdQueryResultSaveTxt = new Command("Save txt", Command.SCREEN, 2);
		cmdQueryResultSaveXml = new Command("Save xml", Command.SCREEN, 2);
		StringItem header = new StringItem("Total: "+getDoubleStr(folderManager.getTotalSum()),
			queryManager.getResHeaderDates()+"\r\n");
		// The text export starts with the header's label and date text, joined by a space.
		lastResultTxt = header.getLabel()+" "+header.getText();
		lastResultXml = "<?xml version=\"1.0\"?>\r\n<result dates=\""+queryManager.getResHeaderDates()
			+"\" total=\""+getXmlNumber(folderManager.getTotalSum())+"\">\r\n";
		Vector v = folderManager.getQueryResultFolders();
		Vector items = new Vector();
		for (int i=0; i<v.size(); i++) {
			CcFolder f = (CcFolder)v.elementAt(i);
			String introStr = "";
			// A folder gets one dash fewer than its level, so level 1 has none and level 3 gets
			// "--".
			for (int j=0; j<f.getLevel()-1; j++) {				
				introStr += "-";
			}
			introStr += " "+f.getName()+": "+getDoubleStr(f.getItemsSumWithSubs());
			// trim drops the leading space left on level-1 lines. For example, a level-2 folder
			// Fuel becomes "- Fuel: " followed by its figure.
			introStr = introStr.trim()+"\r\n";
			items.addElement(new StringItem(null, introStr));
			lastResultTxt += introStr;
			// The name is escaped for the quoted attribute, and the sum goes without the " .-"
			// suffix through getXmlNumber.
			lastResultXml += "<folder name=\""+getXmlText(f.getName())+"\" level=\""+f.getLevel()
				+"\" sum=\""+getXmlNumber(f.getItemsSumWithSubs())+"\"/>\r\n";
		}
		lastResultXml += "</result>";
		
		screenQueryResult = new Form("Result");
		screenQueryResult.append(header);
		for (int i=0; i<items.size(); i++) {
			screenQueryResult.append((StringItem)items.elementAt(i));
		}
		screenQueryResult.addCommand(cmdQueryResultBack);
		screenQueryResult.addCommand(cmdQueryResultSaveTxt);
		screenQueryResult.addCommand(cmdQueryResultSaveXml);

		screenQueryResult.setCommandListener(this);
		
		getDisplay().setCurrent(screenQueryResult);
	}
	
	/**
	 * Cuts the plain string to two decimals without rounding, drops ".00" or ".0" and pads one
	 * decimal. "12.345" gives "12.34 .-", "12.5" fails the cut and becomes "12.50 .-", and "7.0"
	 * gives "7 .-".
	 */
	private String getDoubleStr(double amount) {
		String ret = ""+amount;
		try {
			String s = CcItem.getPlainStr(amount);
			int pos = s.indexOf(".");
			if (pos>-1) {
				try { 
					s = s.substring(0, pos+3);
				} catch (Exception ee) {}
				try {
					if (s.endsWith(".00")||s.endsWith(".0")) {
						s = s.substring(0, pos);
					}
				} catch (Exception ee) {}
				try {
					if (s.charAt(s.length()-2)=='.') {
						s += "0";
					}
				} catch (Exception ee) {}
				ret = s;
			} else {
				ret = s;
			}
			// Every formatted result ends with these three characters, which getXmlNumber then
			// strips.
			ret += " .-";
		} catch (Exception ee) {}
		return ret;
	}
	
	/**
	 * The figure as the result screen shows it, without the " .-" that getDoubleStr appends.
	 */
	private String getXmlNumber(double amount) {
		// Strips exactly the three characters of the " .-" suffix.
		String s = getDoubleStr(amount);
		return s.substring(0, s.length()-3);
	}
	
	/**
	 * Escapes the characters that XML does not allow as they are in an attribute value.
	 */
	private String getXmlText(String text) {
		// Each character is copied or replaced once and the output is never rescanned, so an "&"
		// is not escaped twice. The attributes in showScreenQueryResult use double quotes, so the
		// apostrophe is copied as it is.
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': {sb.append("&amp;"); break;}
				case '<': {sb.append("&lt;"); break;}
				case '>': {sb.append("&gt;"); break;}
				case '"': {sb.append("&quot;"); break;}
				default: {sb.append(c);}
			}
		}
		return sb.toString();
	}
	
	//////////////////////////////////////// FileRoot Completed //////////////////////////////////////////
	public void fileRootCompleted(CcFileRoot fileRoot) {
		// Without an error, a null root list becomes an empty one, so the list shows no entries.
		// An error is shown with the main menu behind it.
		String r = fileRoot.getError();
		if (r==null) {
			lastFileRoots = fileRoot.getFileRoots();
			if (lastFileRoots==null) {
				lastFileRoots = new String[] {};
			}
			showScreenFileRoots();
		} else {
			showAlert(null, r, null, screenMainMenu);
		}
	}
	
	//////////////////////////////////////// SCR FileRoot //////////////////////////////////////////
	private List screenFileRoot = null;
	private Command cmdFileRootBack = null;
	private String[] lastFileRoots = null;
	private int lastSelectedFileRoot = -1;
	
	/**
	 * Rebuilt on each call from lastFileRoots. Selecting a root opens the file name form.
	 */
	private void showScreenFileRoots() {
		screenFileRoot = new List("Choose root", List.IMPLICIT);
		screenFileRoot.setFitPolicy(Choice.TEXT_WRAP_ON);
		if (lastFileRoots!=null) {
			for (int i=0; i<lastFileRoots.length; i++) {
				screenFileRoot.append(lastFileRoots[i], null);
			}
		}
		cmdFileRootBack = new Command("Back", Command.BACK, 1);
		screenFileRoot.addCommand(cmdFileRootBack);
		screenFileRoot.setCommandListener(this);
		getDisplay().setCurrent(screenFileRoot);
	}
	
	//////////////////////////////////////// SCR FileName //////////////////////////////////////////
	private Form screenFileName = null;
	private Command cmdFileNameOk = null;
	private Command cmdFileNameCancel = null;
	private TextField edFileName = null;
	private String lastFileExt = null;
	
	/**
	 * The default name comes from the query manager for the current extension. The field takes at
	 * most 120 characters.
	 */
	private void showScreenFileName() {
		cmdFileNameCancel = new Command("Cancel", Command.CANCEL, 1);
		cmdFileNameOk = new Command("Ok", Command.OK, 2);
		edFileName = new TextField("Filename:", queryManager.getFileName(lastFileExt), 120, TextField.ANY);
		screenFileName = new Form(null, new Item[] {edFileName});
		screenFileName.addCommand(cmdFileNameCancel);
		screenFileName.addCommand(cmdFileNameOk);
		screenFileName.setCommandListener(this);
		
		getDisplay().setCurrent(screenFileName);
	}
	
	//////////////////////////////////////// FileWrite Completed //////////////////////////////////////////
	public void fileWriteCompleted(CcFileWriter fileWriter) {
		// Both outcomes go back to the result screen, so the user can save again in the other
		// format.
		String r = fileWriter.getError();
		if (r==null) {
			showAlert(null, "Saved", AlertType.CONFIRMATION, screenQueryResult);
		} else {
			showAlert(null, r, null, screenQueryResult);
		}		
	}
	
	//////////////////////////////////////// SCR About //////////////////////////////////////////
	private Form screenAbout = null;
	private Command cmdAboutBack = null;

	/**
	 * Built once, so the days left shown are the figure from the first viewing.
	 */
	private void showScreenAbout() {
		if (screenAbout==null) {
			cmdAboutBack = new Command("Back", Command.BACK, 1);
			screenAbout = new Form("About", new Item[] {
				new StringItem("Cost Counter ", "version 1.0"),
				new StringItem("Written by ", "author@mail.example")
			});
			// The trial lines are added whenever demoDaysLeft is anything but 999.
			if (rmsManager.demoDaysLeft!=999) {
				screenAbout.append(new StringItem(
					rmsManager.DEMO_DAYS+" days trial version", " "+rmsManager.demoDaysLeft+" days left"));
				screenAbout.append(new StringItem("Buy it! ", "Go to www.handango.com, and search for costcounter!"));
			}

			screenAbout.addCommand(cmdAboutBack);
			screenAbout.setCommandListener(this);
		}
		getDisplay().setCurrent(screenAbout);
	}

	//////////////////////////////////////// SCR Manual //////////////////////////////////////////
	private Form screenManual = null;
	private Command cmdManualBack = null;
	private int screenManualViewCnt = 0;

	/**
	 * The form is built once, but the counter rises on every showing. commandAction reads it to
	 * choose where Back goes.
	 */
	private void showScreenManual() {
		if (screenManual==null) {
			String mt = "";
			mt += "You can define your own kind of costs in a tree (called folders). Use the Main Menu/Folders/New menu point ";
			mt += "to add a new top-level group, than enter to the created folder and add a sub-folder with the New menu. ";
			mt += "For example: one of the top-level folders is Car, and Car contains some sub-folder, eg: Fuel, Service, etc.";
			mt += "\r\n\r\n";
			mt += "Register cost values with the Main Menu/New Item menu point with entering the value and selecting the ";
			mt += "folder (the type of cost). Here the folder structure can be modified too. If you're in a hurry, just jump ";
			mt += "over the folder selection, and add the cost to the root (the main folder).";
			mt += "\r\n\r\n";
			mt += "Make queries using the Main Menu/Query menu point for any time periods. A query contains all the given ";
			mt += "folders in a tree view with the sum of the cost values given to the folders. The sum of each folder ";
			mt += "contains all the sub-folder sums. For example: The sum of given costs is 100 in the Car/Fuel folder, ";
			mt += "50 in the Car/Service folder, and directly there's no cost in the top-level Car folder. In the query, ";
			mt += "the sum of Car is 150, Car/Fuel is 100 and Car/Service is 50.";
			mt += "\r\n\r\n";
			mt += "A simple cost list is available in the Main Menu/Items menu point, where the cost value, the date ";
			mt += "(month.day) and the folder (cost type) appear. If you made a mistake, delete the wrong item from here.";
			cmdManualBack = new Command("Back", Command.BACK, 1);
			screenManual = new Form("Manual", new Item[] {			
				new StringItem("Cost Counter manual", mt)
			});
			screenManual.addCommand(cmdManualBack);
			screenManual.setCommandListener(this);
		}
		screenManualViewCnt++;
		getDisplay().setCurrent(screenManual);
	}
	
	//////////////////////////////////////// SCR Demo Expired //////////////////////////////////////////
	private Form scrDemoExpired = null;
	private Command cmdDemoExpiredOk = null;
	
	/**
	 * Shown only by initialize when no trial days are left. Its Ok exits the MIDlet.
	 */
	private void showDemoExpired() {
		cmdDemoExpiredOk = new Command("Ok", Command.OK, 1);
		scrDemoExpired = new Form("CostCounter", new Item[] {
			new StringItem("Warning! ", "The "+rmsManager.DEMO_DAYS+" days trial period has expired."),
			new StringItem("Buy it! ", "Go to www.handango.com, and search for costcounter!")
		});
		scrDemoExpired.addCommand(cmdDemoExpiredOk);
		scrDemoExpired.setCommandListener(this);
		getDisplay().setCurrent(scrDemoExpired);
	}
	
}
