/*
 * Writes one text file on a background thread that the constructor starts, then reports back
 * through fileWriteCompleted whatever the outcome. getError is null on success and otherwise holds
 * the message.
 */
import java.io.OutputStream;
import java.io.PrintStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public class CcFileWriter implements Runnable
{
	private CostCounter 	main			= null;
	private String 			error			= null;
	
	private String 			m_root			= null;
	private String 			m_filename		= null;
	private String 			m_content		= null;
	
	public CcFileWriter(CostCounter cc, String fRoot, String fName, String fContent)
	{
		main = cc;
		m_root = fRoot;
		m_filename = fName;
		m_content  = fContent;
		Thread th = new Thread(this);
		th.start();
	}
	
	public void run()
	{
		write();
		main.fileWriteCompleted(this);
	}

	
	public String getError()
	{
		return error;
	}
	
	private void write()
	{
		String genFn = "";
		FileConnection connection = null;
		OutputStream out = null;
		try
		{
			// This early return still reaches the completion callback in run, with the error set.
			if (m_filename == null || m_filename.trim().length() == 0) 
			{
				error = "Empty filename not allowed.";
				return;
			}
		
			String fn = m_root.trim();
			if (!fn.endsWith("/") && !fn.endsWith("\\") && fn.length() > 0) fn += '/';
			fn = fn + m_filename.trim();
			fn = "file:///" + fn;
			
			// Kept outside the try so the catch can name the path it tried.
			genFn = fn;
			connection = (FileConnection) Connector.open(fn,Connector.WRITE);
	        // The file is created before its output stream is opened.
	        connection.create();
	  
	  
	        out = connection.openOutputStream();
  	        PrintStream output = new PrintStream(out); 
  	        // println appends a line terminator after the content.
  	        output.println(m_content);
            out.close();
	  
	        connection.close();
      } //try
      catch(Exception ee)
      {
      	error = "File (" + genFn + ") write error: " + ee;
      	// What was opened before the failure is closed too.
      	try { out.close(); } catch (Exception e2) {}
      	try { connection.close(); } catch (Exception e2) {}
      }
      return;
	}
	
}
