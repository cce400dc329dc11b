/*
 * Keeps the folder tree rebuilt from records read through CcRmsManager, plus a cursor,
 * m_shownFolder, for the folder whose children a list shows. Navigation methods move the cursor
 * down, up or back to the root and return child names. Create, rename and remove act on a child of
 * the shown folder, writing through CcRmsManager first and changing the tree only on success.
 * addItemsToFolder spreads items over the tree so sums can be taken.
 */
import java.util.Hashtable;
import java.util.Vector;

public class CcFolderManager
{
	private CcFolder m_rootFolder = null;
	/**
	 * Id for the next created folder; ids start at 1, as 0 is the root.
	 */
	private int		 m_nextId	  = 1;
	
	private CcFolder m_shownFolder = null;
	
	private CcRmsManager m_rmsManager = null;
	
	public CcFolderManager(CcRmsManager rmsManager)
	{
		m_rmsManager = rmsManager;
		m_nextId = m_rmsManager.getRmsSettings() == null 
			? 0 : m_rmsManager.getRmsSettings().getNextFolderId();
		// A missing settings record or a stored value of 0 or less starts ids at 1.
		if (m_nextId <= 0) m_nextId = 1;
		init();
	}
	
	private void init()
	{
		// The root exists only in memory with id 0, and stored folders with parent id 0 hang under
		// it.
		m_rootFolder = new CcFolder(0, -1, "Root", 0);
		
		CcRmsFolder[] rmsFolders = m_rmsManager.getFolders();
		
		if (rmsFolders == null || rmsFolders.length == 0) return;
		
		Hashtable ht = new Hashtable();
		Vector v = new Vector();
		
		// Two passes: first every valid record becomes a folder keyed by id, then each is linked
		// to its parent, so a parent listed after its child is still found. A folder whose parent
		// id matches no entry is left out of the tree.
		ht.put(new Integer(0), m_rootFolder);
		for (int i = 0; i < rmsFolders.length; i++)
		{
			CcRmsFolder f = rmsFolders[i];
			if (f == null || !f.isValid()) continue;
			CcFolder folder = new CcFolder(f.m_folderId, f.m_recordId,
					f.m_folderName, f.m_parentId);
			ht.put(new Integer(f.m_folderId), folder);
			v.addElement(folder);
		}
		for (int i = 0; i < v.size(); i++)
		{
			CcFolder folder = (CcFolder) v.elementAt(i);
			Object o1 = ht.get(new Integer(folder.getParentId()));
			if (o1 != null)
			{
				CcFolder parent = (CcFolder) o1;
				folder.setParent(parent);
				parent.addSubFolder(folder);
			}
		}
		v.removeAllElements();
		ht.clear();
		
		// Sorting runs once after all links, as addSubFolder here does not resort.
		m_rootFolder.sortSubFoldersS();
	}
	
	/**
	 * With a folder shown, index picks the child to descend into and is remembered as that
	 * folder's selection; with none, the root becomes shown. An invalid index, as from an empty
	 * list, keeps the shown folder.
	 */
	public String[] getSubFolders(int index)
	{
		if (m_shownFolder != null)
		{
			m_shownFolder.setSubFolderLastSelected(index);
			if (m_shownFolder.getSubFolder(index) != null) m_shownFolder = m_shownFolder.getSubFolder(index);
		}
		else m_shownFolder = m_rootFolder;
		
		return m_shownFolder.getSubFolderTexts();
	}
	
	public String[] getSubFoldersOfRoot()
	{
		// Clearing the cursor makes getSubFolders take its root branch, where the index is not
		// used.
		m_shownFolder = null;
		return getSubFolders(0);
	}
	
	public String[] getSubFoldersOfCurrent()
	{
		return m_shownFolder != null ? m_shownFolder.getSubFolderTexts() : getSubFoldersOfRoot();
	}
	
	public String[] getSubFoldersOfParent()
	{
		// The root has no parent, so moving up from it stays at the root.
		CcFolder shown = m_shownFolder == null ? m_rootFolder : m_shownFolder.getParent();
		if (shown == null) shown = m_rootFolder;
		m_shownFolder = shown;
		return m_shownFolder.getSubFolderTexts();
	}
	
	public CcFolder getChosen(int index)
	{
		if (m_shownFolder == null) return m_rootFolder;
		// A folder with children yields the child at index, possibly null for a bad index; a
		// folder without children yields itself.
		if (m_shownFolder.hasSubFolder()) return m_shownFolder.getSubFolder(index);
		return m_shownFolder;
	}
	
	public boolean isRootShown()
	{
		return m_shownFolder != null && m_shownFolder.equals(m_rootFolder);
	}
	
	public String getShownText()
	{
		// Needs a shown folder, so a navigation method must have run first.
		return m_shownFolder.getName();
	}
	
	public void clearShown()
	{
		m_shownFolder = null;
		if (m_rootFolder != null)m_rootFolder.clearShown();
	}
	
	public int getShownLastSelected()
	{
		return m_shownFolder != null ? m_shownFolder.getSubFolderLastSelected() : -1;
	}
	
	public String createNewFolderUnderCurrent(String folderName)
	{
		String ret = null;
		if (folderName == null || folderName.trim().length() <= 0) {
			ret = "Empty folder names are not allowed.";
		}
		else {
			if (m_shownFolder != null) {
				// The record is written first; the in-memory folder then takes the record id
				// CcRmsManager reports as last written, and the id counter moves on only when the
				// write succeeded.
				ret = m_rmsManager.addFolder(m_nextId, m_shownFolder.getId(), folderName);
				if (ret == null) {
				
					CcFolder newFolder = new CcFolder(
						m_nextId, 
						m_rmsManager.getLastWroteFolderRecordId(),
						folderName, 
						m_shownFolder.getId()
					);
					newFolder.setParent(m_shownFolder);
					m_shownFolder.addSubFolder(newFolder, true);
				}
			}
			else ret = "Parent folder not selected.";
		}
		
		if (ret == null) m_nextId++;
		
		return ret;
	}
	
	public String modifyCurrentFolderName(String folderName, int subFolderIndex)
	{
		String ret = null;
		if (folderName == null || folderName.trim().length() <= 0) {
			ret = "Empty folder names are not allowed.";
		}
		else {
			if (m_shownFolder != null) {
				CcFolder folder = m_shownFolder.getSubFolder(subFolderIndex);
				if (folder != null) {
					ret = m_rmsManager.modifyFolderName(folder, folderName);
					if (ret == null) {
						folder.setName(folderName);
						// Renaming can change the order, so the siblings are resorted.
						if (folder.getParent() != null) folder.getParent().sortSubFolders();
					}
				}
				else ret = "Folder not selected.";
			}
			else ret = "Parent folder not selected.";
		}
		return ret;
	}
	
	public void addItemsToFolder(Vector items)
	{
		// Items lists are rebuilt for the whole tree before filling; an item whose folder id is
		// unknown is counted under the root.
		m_rootFolder.clearItems();
		
		Hashtable htFolders = new Hashtable();
		m_rootFolder.registry(htFolders);
		
		for (int i = 0; i < items.size(); i++)
		{
			CcItem item = (CcItem) items.elementAt(i);
			int folderId = item.getFolderId();
			
			Object oFolder = htFolders.get(new Integer(folderId));
			CcFolder folder;
			if (oFolder != null) folder = (CcFolder) oFolder;
			else folder = m_rootFolder;
			folder.addItem(item);
		}
		
	}
	
	public void clearItemsFromFolder()
	{
		m_rootFolder.clearItems();
	}
	
	public double getTotalSum()
	{
		return m_rootFolder.getItemsSumWithSubs();
	}

	public Vector getQueryResultFolders()
	{
		Vector v = new Vector();
		m_rootFolder.registry(v, 0);
		v.removeElementAt(0); //Root-Oberflaeche nicht einbeziehen
		return v;
	}
	
	public String removeCurrentFolder(int index)
	{
		String ret = null;
		if (m_shownFolder != null) 
		{
			CcFolder folder = m_shownFolder.getSubFolder(index);
			if (folder != null) {
				ret = removeFolder(folder);
			}
			else ret = "Folder not selected.";
		}
		else ret = "Parent folder not selected.";
		return ret;
	} 
	
	private String removeFolder(CcFolder f)
	{
		String ret = null;
		if (f == null) return "No folder selected.";
		// The root has id 0 and no parent, so either test refuses it.
		if (f.getId() < 1 || f.getParent() == null) return "Root delete not allowed.";
	
		ret = f.deleteFolderRms(m_rmsManager);
		if (ret == null) {
			// The folder leaves the tree only if its records and those below it were deleted.
			f.getParent().removeSubFolder(f);
		}
		return ret;
	}
	
	public Hashtable getFolderNames()
	{
		Hashtable ret = new Hashtable();
		if (m_rootFolder != null) getFolderNames_(m_rootFolder, ret, "");
		return ret;
	}
	
	private void getFolderNames_(CcFolder f, Hashtable ht, String fullName)
	{
		String fn = fullName;
		try {
			fn += "/" + f.getName();
			// Each folder id, root included, maps to a two-element array whose first entry is the
			// folder name.
			ht.put(new Integer(f.getId()), new String[] {f.getName(), ""});
		}
		catch (Exception ee) {}
		
		try {
			CcFolder[] folders = f.getSubFolders();
			if (folders != null) 
			{
				for (int i = 0; i < folders.length; i++)
				{
					getFolderNames_(folders[i], ht, fn);
				}
			}
		}
		catch (Exception ee) {}
		
		return;
	}
	
}
