/*
 * Lists the device's file-system roots on a background thread that the constructor starts, then
 * hands itself back to the CostCounter through fileRootCompleted. Read getFileRoots and getError
 * only after that callback; error stays null on success.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.file.FileSystemRegistry;

public class CcFileRoot implements Runnable
{
	private String[] fileRoots		= null;
	private String	 error			= null;
	
	private CostCounter main		= null;
	
	public CcFileRoot(CostCounter cc)
	{
		main = cc;
		Thread th = new Thread(this);
		th.start();
	}
	
	public void run()
	{
		// generateFileRoots resets fileRoots to null first, so after a failure getFileRoots
		// returns null.
		error = generateFileRoots();
		main.fileRootCompleted(this);
	}
	
	public String getError()
	{
		return error;
	}
	
	public String[] getFileRoots()
	{
		return fileRoots;
	}
	
		
	public String generateFileRoots()
	{
		String ret = null;
		fileRoots = null;
		try
		{
		  Enumeration e = FileSystemRegistry.listRoots();
		  Vector v = new Vector();
		  while (e.hasMoreElements())
		  {
		    String rootName = (String) e.nextElement();
		    // Null root names are skipped, so the array holds only non-null names.
		    if (rootName != null) v.addElement(rootName);
		  }
		  fileRoots = new String[v.size()];
		  for (int i = 0; i < v.size(); i++)
		  {
		  	fileRoots[i] = (String) v.elementAt(i);
		  }
		}
		catch (Exception ee)
		{
			ret = "Error reading filesystem root: " + ee;
		}
		return ret;
	}
	

}
