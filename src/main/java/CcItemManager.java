import java.util.Calendar;
import java.util.Date;

public class CcItemManager {
  private CcRmsManager m_rmsManager = null;
  private CcItem[] m_items = null;

  public CcItemManager(CcRmsManager rmsManager)
  {
    m_rmsManager = rmsManager;
  }

  // 도우미 함수 : 초기화
  public CcItem[] getItems()
  {
    CcItem[] ret = null;

    // The first call loads from RMS and caches the sorted array; later calls return the cache
    // until a removal by date range clears it.
    if(m_items == null)
    {
      ret = m_rmsManager.getItemsFromRms();
      m_items = ret;

      // 출력 순서를 맞추기 위해 정렬 수행
      sortItems();
    }
    else
    {
      ret = m_items;
    }

    if(ret == null)
    {
      // Callers always get an array; an empty one stands in for "nothing stored".
      ret = new CcItem[0];
    }

    return ret;
  }

  // 도우미 함수 : 내부 변수 m_items에 저장된 아이템들을 날짜 순으로 정렬
  private void sortItems()
  {
    if(m_items != null && m_items.length > 1)
    {
      for(int i=0;i<m_items.length-1;i++)
      {
        // Each pass of i moves the largest remaining getDateInt value to slot i, so the array ends
        // newest first; equal dates are never swapped.
        for(int j=i;j<m_items.length;j++)
        {
          if(m_items[i].getDateInt() < m_items[j].getDateInt())
          {
            // swap
            CcItem temp = m_items[i];
            m_items[i] = m_items[j];
            m_items[j] = temp;
          }
        }
      }
    }
  }

  // 도우미 함수 : 해당 위치에 맞는 아이템을 반환
  public CcItem getItem(int index)
  {
    CcItem ret = null;

    try
    {
      // An out-of-range index or an unloaded list yields null instead of an exception.
      ret = m_items[index];
    }
    catch(Exception ee)
    {
      // index error
    }

    return ret;
  }

  // 도우미 함수 : 해당 CcItem과 일치하는 아이템을 리스트에서 삭제함
  public String removeItem(CcItem item)
  {
    String ret = null;

    try
    {
      int recId = item.getRecordId();
      // A null return from RMS means success; any other string is an error message passed to the
      // caller.
      ret = m_rmsManager.removeItemFromRms(recId);

      // 성공적으로 삭제된 경우
      if(ret == null && m_items != null)
      {
        // Sized for exactly one removed record; if recId is absent from the cache, the copy loop
        // overruns and the exception is swallowed, leaving m_items unchanged.
        CcItem[] items = new CcItem[m_items.length - 1];
        int index = 0;

        for(int i=0;i<m_items.length;i++)
        {
          if(m_items[i].getRecordId() != recId)
          {
            items[index++] = m_items[i];
          }
        }

        m_items = items;
      }
    }
    catch(Exception ee)
    {
    }

    return ret;
  }

  // 도우미 함수 : RMS의 date1 날짜부터 date2 날짜까지의 아이템을 삭제
  // ** 변수 date1 < date2 !!!
  public String removeItems(int date1, int date2)
  {
    // 주의 : Item이 Repository에서 queue되어 있지 않는 경우에도 삭제 가능하도록
    // 캐싱 정보를 삭제해줄 필요가 있음
    m_items = null;

    // RMS의 바인딩 정보 삭제
    return m_rmsManager.removeItemsBetween(date1, date2);
  }

  // removeItems 사용자 친화적 버전. !!!날짜 포맷체크 반드시 유념
  public String removeItems(Date date1, Date date2)
  {
    String ret = null;

    try
    {
      if(date1 != null && date2 != null)
      {
        try
        {
          Calendar cFrom = Calendar.getInstance(); cFrom.setTime(date1);
          Calendar cTo = Calendar.getInstance(); cTo.setTime(date2);

          if(cFrom.after(cTo))
          {
            // swap
            Calendar temp = cFrom;
            cFrom = cTo;
            cTo = temp;
          }

          // 날짜 포맷 체크 (2001~2100 경계값)
          int y1 = cFrom.get(Calendar.YEAR), y2 = cTo.get(Calendar.YEAR);
          // Both ends must fall within 2001 to 2100; otherwise nothing is removed and an error
          // string is returned.
          if (y1 >= 2001 && y1 <= 2100
              && y2 >= 2001 && y2 <= 2100)
          {
            int d1 = CcItem.getDateInt(cFrom);
            int d2 = CcItem.getDateInt(cTo);
            // The calendars were already ordered, so this swap only matters if getDateInt does not
            // follow calendar order.
            if(d1 > d2) { int t = d1; d1 = d2; d2 = t; }
            ret = removeItems(d1, d2);
          }
          else
          {
            ret = "Invalid year (must between 2001 and 2100)";
          }
        }
        catch(Exception ee)
        {
          // date format exception
          ret = "Invalid date format: " + ee;
        }
      }
      else
      {
        ret = "Invalid date format."; 
      }
    }
    catch(Exception ee)
    {

    }

    return ret;
  }

  // 새 아이템 추가
  public String addItem(double value, int dateInt, int folderId)
  {
    String ret = null;
    // 우선 RMS에 저장한다.
    CcItem item = new CcItem(value, folderId, dateInt);
    ret = m_rmsManager.saveItem(item); // RMS

    if(ret == null)
    {
      // RMS -> MEM
      item.setRecordId(m_rmsManager.getLastWroteItemRecordId());

      // 리스트가 이미 로드된 상태라면 새 아이템을 리스트에 추가한다.
      // 로드되지 않은 상태라면 다음 getItems 호출 시 RMS에서 읽어온다.
      if(m_items != null)
      {
        CcItem[] items = new CcItem[m_items.length + 1];
        int index = 0;

        // The new item goes first, and the sort below then moves it to its date position.
        items[index++] = item;
        for(int i=0;i<m_items.length;i++)
        {
          items[index++] = m_items[i];
        }

        m_items = items;
      }

      // 정렬 순서를 맞출 필요가 있을 때.
      sortItems();
    }
    return ret;
  }
}
