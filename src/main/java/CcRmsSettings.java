/*
 * Turns the raw settings records (an int key then an int value) into fields; only the next folder
 * id key is recognised, and other keys are skipped.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

public class CcRmsSettings {
	public static final int IDX_FOLDERNEXTID = 1;
	
	public int m_nextFolderId;
	
	public CcRmsSettings(Vector records){
		// Stays -1 if no record has the key or reading fails.
		m_nextFolderId = -1;
		
		try{
			for(int i=0;i<records.size();i++){
				byte[] record = (byte[]) records.elementAt(i);
				ByteArrayInputStream ba = new ByteArrayInputStream(record);
				DataInputStream in = new DataInputStream(ba);
				int idx = in.readInt();
				switch(idx){
				case IDX_FOLDERNEXTID:
					m_nextFolderId = in.readInt();
					break;
				}				
				
				// closing helper streams
				try{
					ba.close();
					in.close();
				}
				catch(Exception ee){
					
				}
			}
		}
		catch(Exception ee){
			
		}
	}
	
	public int getNextFolderId(){
		return m_nextFolderId;
	}
}
