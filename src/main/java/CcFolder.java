/*
 * A node in a named folder tree: each node holds its children in an array, a parent link, the
 * index last picked among its children and a list of items whose values it sums. Recursive methods
 * walk the subtree to sort, reset selection, clear items, index nodes by id or in pre-order with
 * depth, and delete through CcRmsManager. The items list exists only after clearItems has run on
 * the node or an ancestor.
 */
import java.util.Hashtable;
import java.util.Vector;

public class CcFolder 
{
	private int m_id = -1;
	private int m_recordId = -1;
	private String m_name = null;
	private int m_parentId = -1;
	
	private CcFolder m_parent = null;
	private CcFolder[] m_subFolders = null;
	/**
	 * Index of the child last chosen; -1 means none.
	 */
	private int m_subFolderLastSelected = -1;
	
	private Vector m_items = null;
	
	/**
	 * Depth set by the Vector form of registry; -1 until then, 0 for the node the walk starts
	 * from.
	 */
	private int m_level = -1;
	
	
	public CcFolder(int id, int recordId, String name, int parentId)
	{
		m_id = id;
		m_recordId = recordId;
		m_name = name;
		m_parentId = parentId;
	}
	
	public void setParent(CcFolder parent)
	{
		m_parent = parent;
	}
	
	public void sortSubFolders()
	{
		if (m_subFolders != null && m_subFolders.length > 1)
		{
			// Exchange sort by name in ascending compareTo order, which is case-sensitive; each
			// outer pass leaves the smallest remaining name at position i.
			for (int i = 0; i < m_subFolders.length - 1; i++)
			{
				for (int j = i; j < m_subFolders.length; j++)
				{
					if (m_subFolders[i].getName().compareTo(m_subFolders[j].getName()) > 0)
					{
						CcFolder temp = m_subFolders[i];
						m_subFolders[i] = m_subFolders[j];
						m_subFolders[j] = temp;
					}
				}
			}
		}
	}

	public void sortSubFoldersS()
	{
		sortSubFolders();
		if (m_subFolders != null)
		{
			for (int i = 0; i < m_subFolders.length; i++)
			{
				m_subFolders[i].sortSubFoldersS();
			}
		}
	}
	
	public void addSubFolder(CcFolder subFolder)
	{
		addSubFolder(subFolder, false);
	}
	public void addSubFolder(CcFolder subFolder, boolean reSort)
	{
		// The array grows by one and is copied on each add; the new child goes last unless reSort
		// is set.
		int subCnt = m_subFolders == null ? 0 : m_subFolders.length;
		CcFolder[] newSubFolders = new CcFolder[subCnt + 1];
		for (int i = 0; i < subCnt; i++)
		{
			newSubFolders[i] = m_subFolders[i];
		}
		newSubFolders[subCnt] = subFolder;
		m_subFolders = newSubFolders;
		
		if (reSort) sortSubFolders();
	}
	
	
	public CcFolder getSubFolder(int index)
	{
		if (m_subFolders == null || m_subFolders.length <= 0 || index < 0 ||
				index >= m_subFolders.length) return null;
		return m_subFolders[index];
	}

	public CcFolder[] getSubFolders()
	{
		return m_subFolders;
	}

	
	public void removeSubFolder(CcFolder folder)
	{
		if (m_subFolders != null && m_subFolders.length > 0)
		{
			CcFolder[] ft = new CcFolder[m_subFolders.length - 1];
			boolean found = false;
			int index = 0;
			for (int i = 0; i < m_subFolders.length; i++)
			{
				// Children are matched by id, not by reference.
				if (getSubFolder(i).getId() == folder.getId()) found = true;
				else ft[index++] = getSubFolder(i);
			}
			if (found) 
			{
				m_subFolders = ft;
				// Selection resets to the first child after a removal.
				m_subFolderLastSelected = 0;
			}
		}
	}
	
	public boolean hasSubFolder()
	{
		return m_subFolders != null && m_subFolders.length > 0;
	}
	
	public String[] getSubFolderTexts()
	{
		// Returns an empty array, not null, when there are no children.
		if (m_subFolders == null || m_subFolders.length == 0) return new String[] {};
		String[] ret = new String[m_subFolders.length];
		for (int i = 0; i < m_subFolders.length; i++)
		{
			ret[i] = m_subFolders[i].getName();
		}
		return ret;
	}
	
	public String getName()
	{
		return m_name;
	}
	
	public void setName(String name)
	{
		m_name = name;
	}
	
	public int getParentId()
	{
		return m_parentId;
	}
	
	public CcFolder getParent()
	{
		return m_parent;		
	}
	
	public int getId()
	{
		return m_id;
	}

	public void setSubFolderLastSelected(int index)
	{
		m_subFolderLastSelected = index;
	}
	
	public int getSubFolderLastSelected()
	{
		return m_subFolderLastSelected;
	}
	
	public void clearShown()
	{
		m_subFolderLastSelected = -1;
		if (m_subFolders != null)
		{
			for (int i = 0; i < m_subFolders.length; i++)
			{
				m_subFolders[i].clearShown();
			}
		}
	}
	

	public void setRecordId(int recordId)
	{
		m_recordId = recordId;
	}
	public int getRecordId()
	{
		return m_recordId;
	}
	
	public void clearItems()
	{
		m_items = new Vector();
		if (m_subFolders != null)
		{
			for (int i = 0; i < m_subFolders.length; i++)
			{
				m_subFolders[i].clearItems();
			}
		}
	}
	
	public void registry(Hashtable ht)
	{
		// Ids are the keys, so with a repeated id the folder visited later replaces the earlier
		// one.
		ht.put(new Integer(m_id), this);
		if (m_subFolders != null)
		{
			for (int i = 0; i < m_subFolders.length; i++)
			{
				m_subFolders[i].registry(ht);
			}
		}
	}

	public void registry(Vector v, int level)
	{
		// Pre-order: a parent is added before its children, which get level + 1.
		v.addElement(this);
		m_level = level;
		if (m_subFolders != null)
		{
			for (int i = 0; i < m_subFolders.length; i++)
			{
				m_subFolders[i].registry(v, level + 1);
			}
		}
	}

	
	public void addItem(CcItem item)
	{
		// m_items is created only by clearItems, so that must have run first.
		m_items.addElement(item);
	}
	
	public double getItemsSum()
	{
		double sum = 0.0d;
		// Without an items list, a folder contributes 0.
		if (m_items != null)
		{
			for (int i = 0; i < m_items.size(); i++)
			{
				sum += ((CcItem) m_items.elementAt(i)).getValue();
			}
		}
		return sum;
	}

	public double getItemsSumWithSubs()
	{
		double sum = this.getItemsSum();
		if (m_subFolders != null)
		{
			for (int i = 0; i < m_subFolders.length; i++)
			{
				sum += m_subFolders[i].getItemsSumWithSubs();
			}
		}
		return sum;
	}
	
	public int getLevel()
	{
		return m_level;
	}
	
	public String deleteFolderRms(CcRmsManager rms)
	{
		String ret = null;
		if (m_subFolders != null)
		{
			// Children are deleted depth first and the loop stops at the first non-null error
			// message, leaving this folder and later siblings in place.
			for (int i = 0; i < m_subFolders.length && ret == null; i++)
			{
				ret = m_subFolders[i].deleteFolderRms(rms);
			}
		}
		if (ret == null) {
			// Children are dropped from this node only after each was deleted without error.
			m_subFolders = null;
			ret = rms.deleteFolderWItemCopyToParent(this);
		}
		return ret;
	}
	
}
