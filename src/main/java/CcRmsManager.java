/*
 * Stores a budget app's folders, items and settings in three MIDP record stores, plus a fourth
 * store holding the demo start time. firstCheck must run first: it creates or loads the settings
 * and then initialises the demo countdown. Every public method opens its store, does its work and
 * closes it again, catching all exceptions. Methods return null on success or an error message,
 * while record ids, query results and delete counts are kept in fields for the matching getters.
 * Folder ids come from a settings record that addFolder advances after each write.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class CcRmsManager {
	private final String RSNAME_FOLDERS = "ccfolders";
	private final String RSNAME_SETTINGS = "ccsettings";
	private final String RSNAME_ITEMS = "ccitems";
	private CcRmsSettings rmsSettings;
	private int lastWroteFolderRecordId;
	private int lastWroteItemRecordId;
	/**
	 * Set only by createDbSettings; initDemo reads it to decide whether to write or read the demo
	 * start time.
	 */
	public boolean firstStart; // first time run when there were no record stores
	public String RSNAME_DEMO = "costcdemo";
	
	public static int DEMO_DAYS = 5;
	/**
	 * Static and decreased in place by initDemo; a value of 0 or less means the trial has run out.
	 */
	public static int demoDaysLeft = DEMO_DAYS;
	
	private Vector lastQueryItems;
	private int lastDeletedItemCnt;
	
	public CcRmsManager() {
		rmsSettings = null;
		lastWroteFolderRecordId = -1;
		lastWroteItemRecordId = -1;
		firstStart = false;	
		lastQueryItems = null;
		lastDeletedItemCnt = -1;
	}
	
	/**
	 * A null store list and a failed listing both lead to createDbSettings, so an error still ends
	 * in a first-start setup. Returns null or the listing error text.
	 */
	public String firstCheck(){
		String ret = null;
		String[] dbs = null;
		try{
			dbs = RecordStore.listRecordStores();
		}
		catch(Exception ee){
			ret = "Database reading error: "+ee;
		}
		if(dbs == null || dbs.length == 0)
			createDbSettings();
		else
			readDbSettings();
		initDemo();
		return ret;
	}
	
	private void initDemo(){
		// A non-positive DEMO_DAYS turns the trial check off completely.
		if(DEMO_DAYS <= 0) return;
		try{
			if(firstStart){
				// write first start demo rms
				RecordStore rs = RecordStore.openRecordStore(RSNAME_DEMO, true);
				ByteArrayOutputStream bao = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bao);
				out.writeLong(Calendar.getInstance().getTime().getTime());
				byte[] bytes = bao.toByteArray();
				rs.addRecord(bytes, 0, bytes.length);
				rs.closeRecordStore();
				bao.close();
				out.close();
			}
			else{
				// read demo start time
				RecordStore rs = RecordStore.openRecordStore(RSNAME_DEMO, true);
				RecordEnumeration re = rs.enumerateRecords(null, null, false);
				byte[] rec = null;
				// Only the last enumerated record is kept; if the store is empty, rec stays null,
				// the stream read throws, and the catch leaves demoDaysLeft unchanged.
				while(re.hasNextElement())
					rec = re.nextRecord();
				rs.closeRecordStore();
				ByteArrayInputStream ba = new ByteArrayInputStream(rec);
				DataInputStream in = new DataInputStream(ba);
				long firstRunTime = in.readLong();
				ba.close();
				in.close();
				// calculate days
				long now = Calendar.getInstance().getTime().getTime(); // in millis
				// abs makes a clock set back before the first run still count as elapsed time.
				long diff = Math.abs((now-firstRunTime)/1000L); // difference in seconds
				// Integer division keeps whole days only: 3.9 days gives 3, so with DEMO_DAYS 5
				// demoDaysLeft becomes 2.
				diff = diff / 60l / 60l/ 24l; // seconds /  minutes /  hours / days
				demoDaysLeft -= diff;				
			}
		}
		catch(Exception ee){
			
		}
	}
	
	private void createDbSettings(){
		// first start settings db
		try{
			firstStart = true;
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bao);
			// Each settings record is an int key followed by its value; the first folder id is 1.
			out.writeInt(CcRmsSettings.IDX_FOLDERNEXTID);
			out.writeInt(1);

			byte[] bytes = bao.toByteArray();
			
			// If no matching record exists, setSettingParam appends one.
			setSettingParam(CcRmsSettings.IDX_FOLDERNEXTID, bytes);
			
			bao.close();
			out.close();
		}
		catch(Exception ee){
			
		}
		// Runs even if the write failed, so rmsSettings is loaded from whatever records are in the
		// store.
		readDbSettings();
	}
	
	private void readDbSettings(){
		RecordStore rs = null;
		RecordEnumeration re = null;
		try{
			rs = RecordStore.openRecordStore(RSNAME_SETTINGS, true);
			re = rs.enumerateRecords(null, null, false);
			Vector v = new Vector();
			while(re.hasNextElement()){
				byte[] nextRec = re.nextRecord();
				v.addElement(nextRec);
			}
			rmsSettings = new CcRmsSettings(v);
		}
		catch(Exception ee){
			
		}
		// Cleanup runs in separate try blocks, so a failed open leaves re or rs null and the
		// resulting exception is caught here without effect.
		try{
			re.destroy();
		}
		catch(Exception ee){
			
		}
		try{
			rs.closeRecordStore();
		}
		catch(Exception ee){
			
		}
	}
	
	public CcRmsSettings getRmsSettings(){
		return rmsSettings;
	}
	
	/**
	 * Returns null on any error; otherwise one folder per record, each built with its record id,
	 * in enumeration order.
	 */
	public CcRmsFolder[] getFolders(){
		CcRmsFolder[] ret = null;
		RecordStore rs = null;
		try{
			rs = RecordStore.openRecordStore(RSNAME_FOLDERS, true);
			int[] recIds = getRecordIdsFromRecordStore(rs);
			ret = new CcRmsFolder[recIds.length];
			
			for(int i=0;i<recIds.length;i++){
				byte[] rec = rs.getRecord(recIds[i]);
				CcRmsFolder f = new CcRmsFolder(recIds[i], rec);
				ret[i] = f;
			}
		}
		catch(Exception ee){
			
		}
		try{
			rs.closeRecordStore();
		}
		catch(Exception ee){
			
		}
		return ret;
	}

	public String addFolder(int folderId, int parentId, String folderName){
		String ret = null;		
		
		byte[] bt = new CcRmsFolder(folderId, parentId, folderName).getBytes();
		if(bt != null){	
			RecordStore rs = null;
			try{
				rs = RecordStore.openRecordStore(RSNAME_FOLDERS, true);
				// The record id is kept for getLastWroteFolderRecordId and is used below to derive
				// the next folder id.
				lastWroteFolderRecordId = rs.addRecord(bt, 0, bt.length);
			}
			catch(Exception ee){
				ret = "Error in db write: "+ee;
			}
			try{
				rs.closeRecordStore();
			}
			catch(Exception ee){
				
			}
		}
		else{
			ret = "Error in db write init.";
			
		}
		
		if(ret == null){
			try{

				// For example, if the folder went into record 4, the stored next folder id becomes
				// 5.
				int nextId = lastWroteFolderRecordId + 1;
				
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(baos);
				
				out.writeInt(CcRmsSettings.IDX_FOLDERNEXTID);
				out.writeInt(nextId);
			
				byte[] newData = baos.toByteArray();
			
				// closing helper streams
				try{
					baos.close();
					out.close();
				}
				catch(Exception ee){
					
				}
				
				ret = setSettingParam(CcRmsSettings.IDX_FOLDERNEXTID, newData);
			}
			catch(Exception ee){
				ret = "Error in db read/write: "+ee;
			}		
		}
	
		return ret;
	}
	
	/**
	 * Rewrites the folder's record in place by record id, keeping its id and parent and changing
	 * only the name.
	 */
	public String modifyFolderName(CcFolder folder, String folderName){
		String ret = null;
		
		RecordStore rs = null;
		try{
			CcRmsFolder f = new CcRmsFolder(folder.getId(), folder.getParentId(), folderName);
			byte[] bytes = f.getBytes();
			if(bytes != null){
				rs = RecordStore.openRecordStore(RSNAME_FOLDERS, true);				
				rs.setRecord(folder.getRecordId(), bytes, 0, bytes.length);
			}
			else
				ret = "Error in folder selection.";
		}
		catch(Exception ee){
			ret = "Error in db write: "+ee;
		}
		
		try{
			rs.closeRecordStore();
		}
		catch(Exception ee){
			
		}
		return ret;
	}
	
	/**
	 * Replaces the first record whose leading int equals idx with newData, or appends newData if
	 * none matches. Returns null on success or the error text.
	 */
	private String setSettingParam(int idx, byte[] newData){
		String ret = null;
		RecordStore rs = null;
		try{
			rs = RecordStore.openRecordStore(RSNAME_SETTINGS, true);
			int[] recIds = getRecordIdsFromRecordStore(rs);
			boolean done = false;
			for(int i=0;i<recIds.length && !done;i++){
				byte[] rec = rs.getRecord(recIds[i]);
				ByteArrayInputStream ba = new ByteArrayInputStream(rec);
				DataInputStream in = new DataInputStream(ba);
				
				int recIdx = in.readInt();
				
				// closing helper streams
				try{
					ba.close();
					in.close();
				}
				catch(Exception ee){
					
				}
				
				if(recIdx == idx){
					// write new
					rs.setRecord(recIds[i], newData, 0, newData.length);
				
					done = true;
				}
			}
			if(!done){
				// alloc space and write
				rs.addRecord(newData, 0, newData.length);
			}
		}
		catch(Exception ee){
			ret = "Error in db read/write: "+ee;
		}
		try{
			rs.closeRecordStore();
		}
		catch(Exception ee){
			
		}
		return ret;
	}
	
	/**
	 * Collects every record id without a filter or comparator, so the order is whatever the
	 * enumeration yields. The ids are read up front so callers can delete or rewrite records while
	 * looping.
	 */
	private int[] getRecordIdsFromRecordStore(RecordStore rs) throws Exception{
		int[] recIds = new int[rs.getNumRecords()];
		int recIdIdx = 0;
		RecordEnumeration re = rs.enumerateRecords(null, null, false);
		while(re.hasNextElement()){
			recIds[recIdIdx++] = re.nextRecordId();
		}
		try{
			re.destroy();
		}
		catch(Exception ee){
			
		}
		return recIds;
	}
	
	public int getLastWroteFolderRecordId(){
		return lastWroteFolderRecordId;
	}
	
	/**
	 * Returns {bytes used, bytes still available} for the folder store, or null if it cannot be
	 * opened.
	 */
	public int[] getMemFolders(){
		int[] ret = null;
		RecordStore rs = null;
		try{
			rs = RecordStore.openRecordStore(RSNAME_FOLDERS, true);
			
			int sizeCurrent = rs.getSize(); 
			int sizeAvail = rs.getSizeAvailable();
			
			ret = new int[]{sizeCurrent, sizeAvail};
		}
		catch(Exception ee){
			
		}
		try{
			rs.closeRecordStore();
		}
		catch(Exception ee){
			
		}
		return ret;
	}
	
	public int[] getMemItems(){
		int[] ret = null;
		RecordStore rs = null;
		try{
			rs = RecordStore.openRecordStore(RSNAME_ITEMS, true);
			int sizeCurrent = rs.getSize(); 
			int sizeAvail = rs.getSizeAvailable();
			ret = new int[]{sizeCurrent, sizeAvail};
		}
		catch(Exception ee){
			
		}
		try{
			rs.closeRecordStore();
		}
		catch(Exception ee){
			
		}
		return ret;		
	}
	
	/**
	 * Appends the item as a new record; getLastWroteItemRecordId then gives its record id.
	 */
	public String saveItem(CcItem item){
		RecordStore rs = null;
		String ret = null;
		try{
			rs = RecordStore.openRecordStore(RSNAME_ITEMS, true);
			byte[] bytes = item.getBytes();
			if(bytes != null){
				lastWroteItemRecordId = rs.addRecord(bytes, 0, bytes.length);
			}
			else
				ret = "Item parse error.";
		}
		catch(Exception ee){
			ret = "Error in db write: "+ee;
		}
		try{
			rs.closeRecordStore();
		}
		catch(Exception ee){
			
		}
		return ret;
	}
	
	public int getLastWroteItemRecordId(){
		return lastWroteItemRecordId;
	}
	
	/**
	 * Returns null on any error rather than a partial array.
	 */
	public CcItem[] getItemsFromRms(){
		CcItem[] ret = null;
		RecordStore rs = null;
		try{
			rs = RecordStore.openRecordStore(RSNAME_ITEMS, true);
			int[] recIds = getRecordIdsFromRecordStore(rs);
			CcItem[] items = new CcItem[recIds.length];
			
			for(int i=0;i<recIds.length;i++){
				items[i] = new CcItem(recIds[i], rs.getRecord(recIds[i]));
			}
			
			ret = items;
		}
		catch(Exception ee){
			
		}
		
		try{
			rs.closeRecordStore();
		}
		catch(Exception ee){
			
		}
		return ret;
	}
	
	public String removeItemFromRms(int recordId){
		String ret = null;
		RecordStore rs = null;

		try{
			rs = RecordStore.openRecordStore(RSNAME_ITEMS, true);
			rs.deleteRecord(recordId);
		}
		catch(Exception ee){
			ret = "Error in db write: "+ee;
		}
		
		try{
			rs.closeRecordStore();
		}
		catch(Exception ee){
			
		}
		return ret;
	}
	
	/**
	 * Matches items whose date int lies in the inclusive range date1 to date2. Results go to
	 * lastQueryItems, which getLastQueryItems returns; the return value is only an error message.
	 */
	public String getItemsBetween(int date1, int date2){
		String ret = null;
		RecordStore rs = null;
		// Replaced before reading, so after an error the vector holds the items matched up to that
		// point.
		lastQueryItems = new Vector();
		try{
			rs = RecordStore.openRecordStore(RSNAME_ITEMS, true);
			int[] recIds = getRecordIdsFromRecordStore(rs);
			
			for(int i=0;i<recIds.length;i++){
				CcItem item = new CcItem(recIds[i], rs.getRecord(recIds[i]));
				int itemDate = item.getDateInt();
				if(itemDate >= date1 && itemDate <= date2){
					lastQueryItems.addElement(item);
				}
			}
		}
		catch(Exception ee){
			ret = "Error in db read: "+ee;
		}
		
		try{
			rs.closeRecordStore();
		}
		catch(Exception ee){
			
		}
		return ret;
	}
	
	/**
	 * Deletes items dated within the inclusive range. Afterwards getLastDeletedItemCnt gives -1 if
	 * the store or its ids could not be read; otherwise it gives the number deleted before any
	 * error.
	 */
	public String removeItemsBetween(int date1, int date2){
		String ret = null;
		RecordStore rs = null;
		lastDeletedItemCnt = -1;
		try{
			rs = RecordStore.openRecordStore(RSNAME_ITEMS, true);
			int[] recIds = getRecordIdsFromRecordStore(rs);
			lastDeletedItemCnt = 0;
			
			for(int i=0;i<recIds.length;i++){
				CcItem item = new CcItem(recIds[i], rs.getRecord(recIds[i]));
				int itemDate = item.getDateInt();
				if(itemDate >= date1 && itemDate <= date2){
					rs.deleteRecord(recIds[i]);
					lastDeletedItemCnt++;
				}
			}
		}
		catch(Exception ee){
			ret = "Error in db read: "+ee;
		}
		
		try{
			rs.closeRecordStore();
		}
		catch(Exception ee){
			
		}
		return ret;		
	}
	
	public int getLastDeletedItemCnt(){
		return lastDeletedItemCnt;
	}
	
	public Vector getLastQueryItems(){
		return lastQueryItems;
	}
	
	
	/**
	 * Moves every item of the folder to its parent folder and rewrites each record in place. The
	 * folder record is deleted only if all the rewrites succeeded.
	 */
	public String deleteFolderWItemCopyToParent(CcFolder folder){
		String ret = null;
		RecordStore rs = null;
		try{
			int oldFolderId = folder.getId();
			int newFolderId = folder.getParentId();
			rs = RecordStore.openRecordStore(RSNAME_ITEMS, true);
			int[] recIds = getRecordIdsFromRecordStore(rs);
			
			for(int i=0;i<recIds.length;i++){
				CcItem item = new CcItem(recIds[i], rs.getRecord(recIds[i]));
				if(item.getFolderId() == oldFolderId){
					// copy item
					item.setFolderId(newFolderId);
					// write back
					byte[] bt = item.getBytes();
					rs.setRecord(recIds[i], bt, 0, bt.length);
				}
			}
		}
		catch(Exception ee){
			ret = "Error in item db read/write: "+ee;
		}		
		try{
			rs.closeRecordStore();
		}
		catch(Exception ee){
			
		}
		
		// delete folder
		if(ret == null)
			ret = deleteFolder(folder);		
		return ret;
	}
	
	/**
	 * Deletes by the folder's record id, not by its folder id.
	 */
	private String deleteFolder(CcFolder f){
		int folderRecordId = f.getRecordId();
		String ret = null;
		RecordStore rs = null;
		try{
			rs = RecordStore.openRecordStore(RSNAME_FOLDERS, true);
			rs.deleteRecord(folderRecordId);
		}
		catch(Exception ee){
			ret = "Error in folder db read/write: "+ee;
		}		
		try{
			rs.closeRecordStore();
		}
		catch(Exception ee){
			
		}
		return ret;
	}
}
