/*
 * One cost entry: a value, the id of its folder and a date packed as an int of year minus 2000,
 * month and day. getBytes and the record constructor serialise these three fields in the same
 * order, as a double and two ints. The static helpers turn the packed date into display and
 * file-name text, and getListText formats the entry for a list.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;

public class CcItem 
{
	private int m_recordId = -1;
	private double m_value = -1.0d;
	private int m_folderId = -1;
	/**
	 * E.g. 5 March 2024 is 240305, and 2005 gives 50305; -1 marks a date that could not be
	 * formatted.
	 */
	private int m_dateInt = -1;
	private String m_dateStr = null;
	
	public CcItem(double value, int folderId, int dateInt)
	{
		m_value=value;
		m_folderId = folderId;
		setDateInt(dateInt);
	}
	
	public CcItem(int recordId, byte[] record)
	{
	
		try {
			ByteArrayInputStream ba = new ByteArrayInputStream(record);
			DataInputStream in = new DataInputStream(ba);
		
			m_value = in.readDouble();
			m_folderId = in.readInt();
			setDateInt(in.readInt());
		
			// Set only after all three fields were read, so a short or unreadable record leaves
			// the id at -1.
			m_recordId = recordId;
		
			ba.close();
			in.close();
		}
		catch (Exception ee)
		{
			;
		}
	}

	private void setDateInt(int dateInt)
	{
		// Zero or less stands for today.
		m_dateInt = 
			dateInt <= 0
			? getDateIntNow()
			: dateInt;
			
		m_dateStr = getDateStr(m_dateInt);
		// A value getDateStr cannot split, such as a single digit, is stored as -1.
		if (m_dateStr == null) m_dateInt = -1;
	}
	
	private int getDateIntNow()
	{
		return getDateInt(null);
	}

	public int getDateInt()
	{
		return m_dateInt;
	}
	
	public static int getDateInt(Calendar calendar)
	{
		int ret = 0;
		try {
			Calendar now = calendar == null ? Calendar.getInstance() : calendar;
			int y = now.get(Calendar.YEAR);
			// A year outside 2001 to 2100 falls back to the current date.
			if (y < 2001 || y > 2100) now = Calendar.getInstance();
			int year = (now.get(Calendar.YEAR) - 2000);
			int month = now.get(Calendar.MONTH) + 1;
			int day = now.get(Calendar.DAY_OF_MONTH);
			
			String sMonth, sDay;
			sMonth = month < 10 ? "0" + month : month + "";
			sDay = day < 10 ? "0" + day : day + "";
		
			// Month and day are padded to two digits, so 2024-03-05 concatenates to "240305" and
			// parses to 240305.
			String dateStr = year + sMonth + sDay;
			ret = Integer.parseInt(dateStr.trim());
		}
		catch (Exception ee) {}
		return ret;
	}

	public static String getDateStr(int dateInt)
	{
		String ret = null;
		
		try {
			String s = Integer.toString(dateInt);
			int l = s.length();
			// Splits from the right: the last two digits are the day, the two before them the
			// month, the rest the year, so 240305 becomes "2024.03.05".
			String sDay = s.substring(l - 2);
			String sMonth = s.substring(l - 4, l - 2);
			String sYear = s.substring(0, l - 4);
			int iYear = Integer.parseInt(sYear.trim()); iYear += 2000;
			sYear = Integer.toString(iYear);
			
			ret = sYear + "." + sMonth + "." + sDay;
		}
		catch (Exception ee) {}
		return ret;
	}
	
	public static String getDateStrShort(int dateInt)
	{
		String ret = null;
		try {			
			String ss = getDateStr(dateInt);
			// Drops the first two year digits: "2024.03.05" gives "24.03.05".
			ss = ss.trim().substring(2);
			ret = ss;
		}
		catch (Exception ee) {}
		return ret;
	}
	
	public static String getDateStrFile(int dateInt)
	{
		String ret = null;
		
		try {
			String s = Integer.toString(dateInt);
			int l = s.length();
			String sDay = s.substring(l - 2);
			String sMonth = s.substring(l - 4, l - 2);
			String sYear = s.substring(0, l - 4);
			int iYear = Integer.parseInt(sYear.trim()); iYear += 2000;
			sYear = Integer.toString(iYear);
			
			ret = sYear + "" + sMonth + "" + sDay;
			// Gives the digits without separators, e.g. 240305 yields "240305".
			ret = ret.trim().substring(2);
		}
		catch (Exception ee) {}
		return ret;
	}
	
	public boolean isValid()
	{
		return true;
	}

	public void setRecordId(int recordId)
	{
		m_recordId = recordId;
	}
	public int getRecordId()
	{
		return m_recordId;
	}

	public int getFolderId()
	{
		return m_folderId;
	}
	public void setFolderId(int folderId)
	{
		m_folderId = folderId;
	}
	
	public double getValue()
	{
		return m_value;
	}
	
	public String getListText(String folderName)
	{
		String shValue = getDoubleStr(m_value);
		String shDate = m_dateStr;
		
		try { 
			int pos = shDate.indexOf(".");
			// Cuts the year, so "2024.03.05" shows as "(03.05)".
			if (pos > 0) shDate = shDate.substring(pos + 1); 
		} catch (Exception ee) {};
		
		shDate = "(" + shDate + ")";
		String shFolder = folderName + "";
		
		if (folderName == null) return shValue + " " + shDate;
		else return shValue + " " + shDate + "\r\n- " + shFolder;
	}
	
	private String getDoubleStr(double d)
	{
		String ret = d + "";
		
		try {
			String s = getPlainStr(d);
			int pos = s.indexOf(".");
			if (pos > -1) {
				// Keeps at most two decimals; with fewer digits substring throws and the text
				// stays as it is.
				try { s = s.substring(0,pos + 3); } catch (Exception ee) {}
				// Whole values lose their decimals and a single decimal is padded: 12.0 gives
				// "12", 12.5 gives "12.50", 3.14159 gives "3.14"; " .-" is then appended.
				try { if (s.endsWith(".00") || s.endsWith(".0")) s = s.substring(0,pos); } catch (Exception ee) {}
				try { if (s.charAt(s.length() - 2) == '.') s += "0"; } catch (Exception ee) {}
				ret = s;
			}
			else ret = s;
			
			ret += " .-";
		}
		catch (Exception ee) {}
		
		return ret;
	}
	
	/**
	 * The value as digits with a point. Ten million and more, and figures below 0.001, print in
	 * exponent notation, so there the point is moved back into place; below 0.001 gives "0.0".
	 */
	static String getPlainStr(double d)
	{
		String s = d + "";
		int e = s.indexOf("E");
		if (e > -1) {
			int dot = s.indexOf(".");
			int point = dot + Integer.parseInt(s.substring(e + 1));
			String digits = s.substring(0, dot) + s.substring(dot + 1, e);
			while (digits.length() < point) digits += "0";
			// E.g. 1.0E7: point is 1 + 7 = 8, digits "10" are padded to "10000000", giving
			// "10000000.0".
			s = point < 1 ? "0.0" : digits.substring(0, point) + "." + digits.substring(point) + "0";
		}
		return s;
	}
	
	public byte[] getBytes()
	{
		byte[] ret = null;
		
		// isValid always holds, so bytes are produced unless writing fails, in which case null is
		// returned.
		if (isValid())
		{
			try {
				ByteArrayOutputStream ba = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(ba);
			
				out.writeDouble(m_value);
				out.writeInt(m_folderId);
				out.writeInt(m_dateInt);
			
				ret=ba.toByteArray();
			
				ba.close();
				out.close();
			}
			catch (Exception ee)
			{
				;
			}
		}
		
		return ret;	
	}	
	
}
