import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public class CcQueryManager {
  private CcRmsManager m_rmsManager;
  private CcFolderManager m_folderManager;
  private int lastQueryFrom = -1, lastQueryTo = -1;

  private boolean correctCalInitialized = false;
  private boolean correctCal = false;

  public CcQueryManager(CcRmsManager rmsManager, CcFolderManager folderManager)
  {
    m_rmsManager = rmsManager;
    m_folderManager = folderManager;
  }

  public String query(Date dFrom, Date dTo, boolean endDateInInterval)
  {
    String ret = null;

    try
    {
      if(dFrom != null && dTo != null)
      {
        Calendar cFrom = Calendar.getInstance(); cFrom.setTime(dFrom);
        Calendar cTo = Calendar.getInstance(); cTo.setTime(dTo);

        if(cFrom.after(cTo))
        {
          // swap
          Calendar temp = cFrom;
          cFrom = cTo;
          cTo = temp;
        }

        // 날짜 포맷 체크 (2001~2100 경계값)
        int y1 = cFrom.get(Calendar.YEAR), y2 = cTo.get(Calendar.YEAR);
        if (y1 >= 2001 && y1 <= 2100
            && y2 >= 2001 && y2 <= 2100)
        {
          int d1 = CcItem.getDateInt(cFrom);
          int d2 = CcItem.getDateInt(cTo);
          if(d1 > d2) { int t = d1; d1 = d2; d2 = t; }
          // Dates are converted to getDateInt form and ordered low to high before the range query.
          ret = query(d1, d2);
        }
        else
        {
          ret = "Invalid year (must between 2001 and 2100)";
        }
      }
      else
      {
        ret = "Invalid date.";
      }
    }
    catch(Exception ee)
    {

    }

    return ret;
  }

  public String query(int date1, int date2)
  {
    String ret = null;

    // getResHeaderDates, getFileName에서 사용
    lastQueryFrom = date1; lastQueryTo = date2;

    try
    {
      ret = m_rmsManager.getItemsBetween(date1, date2);

      if(ret == null)
      {
        Vector items = m_rmsManager.getLastQueryItems();
        if(items != null && items.size() > 0)
        {
          // 조회된 아이템들을 바구니에 저장
          m_folderManager.addItemsToFolder(items);
        }
        else
        {
          // A successful RMS read with no matching items is still reported as an error string.
          ret = "No items found.";
        }
      }
    }
    catch(Exception ee)
    {
    }

    return ret;
  }

  public String getResHeaderDates()
  {
    return CcItem.getDateStr(lastQueryFrom) + " - " + CcItem.getDateStr(lastQueryTo);
  }

  public String getFileName(String ext)
  {
    String ret = null;
    try
    {
      // For example, a "csv" ext gives "cost_<from>_<to>.csv"; a null ext falls back to "txt".
      String s = "cost_" + CcItem.getDateStrFile(lastQueryFrom) + "_" + CcItem.getDateStrFile(lastQueryTo);
      if(ext == null) ext = "txt";
      s += ("." + ext);
      ret = s;
    }
    catch(Exception ee)
    {
    }
    return ret;
  }

  /**
   * 날짜 리스트 컨트롤러
   */

  private int[] intervalToday = null;
  private int[] intervalYesterday = null;

  private int[] intervalThisWeek = null;
  private int[] intervalLastWeek = null;

  private int[] intervalThisMonth = null;
  private int[] intervalLastMonth = null;

  /**
   * 날짜 리스트를 재생성한다
   */
  public void reGenerateIntervals()
  {
    Calendar c1, c2, c3, c4, c5, c6, c7, c8;

    // Today
    int today = CcItem.getDateInt(Calendar.getInstance());
    intervalToday = new int[] {
      today, today
    };

    // Yesterday
    int yesterday = CcItem.getDateInt(calRemDay(Calendar.getInstance()));
    intervalYesterday = new int[] {
      yesterday, yesterday
    };

    // Week
    int cnt = 0;
    // Steps back at most ten days to the Monday of this week; the cap stops a runaway loop if the
    // day never matches.
    for(c1=Calendar.getInstance();c1.get(Calendar.DAY_OF_WEEK)!=Calendar.MONDAY && cnt<10;c1=calRemDay(c1),cnt++);
    cnt = 0;
    // Steps forward to Sunday, so a week runs Monday to Sunday.
    for(c2=Calendar.getInstance();c2.get(Calendar.DAY_OF_WEEK)!=Calendar.SUNDAY && cnt<10;c2=calAddDay(c2),cnt++);
    intervalThisWeek = new int[] {
      CcItem.getDateInt(c1), CcItem.getDateInt(c2)
    };
    // The day before this week's Monday is last week's Sunday, and its Monday is found from there.
    c4 = calRemDay(c1);
    cnt = 0;
    for(c3=calClone(c4);c3.get(Calendar.DAY_OF_WEEK)!=Calendar.MONDAY && cnt<10;c3=calRemDay(c3),cnt++);
    intervalLastWeek = new int[] {
      CcItem.getDateInt(c3), CcItem.getDateInt(c4)
    };

    // Month
    c5 = Calendar.getInstance(); c5.set(Calendar.DAY_OF_MONTH, 1);
    // Month end comes from probing which day numbers the calendar accepts.
    c6 = calClone(c5); c6.set(Calendar.DAY_OF_MONTH, calLastDayOfMonth(c6));
    intervalThisMonth = new int[] { CcItem.getDateInt(c5), CcItem.getDateInt(c6) };
    // The day before the 1st is the last day of the previous month, which rolls over the year in
    // January.
    c8 = calRemDay(c5);
    c7 = calClone(c8); c7.set(Calendar.DAY_OF_MONTH, 1);
    intervalLastMonth = new int[] { CcItem.getDateInt(c7), CcItem.getDateInt(c8) };
  }

  /**
   * 구간에 해당하는 날짜를 반환
   */
  public String getIntervalStr(int index)
  {
    String ret = null;

    int[] source = getIntervalArray(index);

    if(source != null)
    {
      try
      {
        int d1 = source[0], d2 = source[1];
        // A single-day interval shows one date instead of a range.
        if(d1 == d2)
        {
          ret = CcItem.getDateStrShort(source[0]);
        }
        else
        {
          ret = CcItem.getDateStrShort(source[0]) + "-" + CcItem.getDateStrShort(source[1]);
        }
      }
      catch(Exception ee)
      {

      }
    }

    return ret;
  }

  /**
   * 날짜 리스트의 항목에 해당하는 날짜 구간을 CcItem.getDateInt 형식으로 반환
   */
  public int[] getIntervalArray(int index)
  {
    int[] source = null;
    // Indexes 0 to 5 are today, yesterday, this week, last week, this month and last month; any
    // other index gives null, and all are null until reGenerateIntervals runs.
    switch(index)
    {
      case 0:
        source = intervalToday;
        break;
      case 1:
        source = intervalYesterday;
        break;
      case 2:
        source = intervalThisWeek;
        break;
      case 3:
        source = intervalLastWeek;
        break;
      case 4:
        source = intervalThisMonth;
        break;
      case 5:
        source = intervalLastMonth;
        break;
    }
    return source;
  }

  /**
   * 존재하지 않는 날짜를 설정했을 때 Calendar가 예외를 발생시키는지 확인
   */
  public boolean hasCorrectCalendar()
  {
    if(correctCalInitialized == false)
    {
      correctCal = false;
      try
      {
        Calendar c = Calendar.getInstance();
        // A lenient calendar rolls day 35 into the next month without error; only a strict one
        // throws, and that sets correctCal to true.
        c.set(Calendar.DATE, 35); // if not supported, exception will occur
        c.getTime();
      } catch(Exception ee) {
        // error but safe... remembering this...
        correctCal = true;
      }
      // The result is computed once and cached.
      correctCalInitialized = true;
    }
    return correctCal;
  }

  /**
   * 날짜 리스트 제작을 위한 각종 도우미 함수
   * @param c c의 하루 증가된 Calendar 반환
   * @return 하루 증가된 Calendar객체
   */
  private Calendar calAddDay(Calendar c)
  {
    boolean ok = false;
    Calendar nc = calClone(c);
    try
    {
      // Try the next day in the same month first; if the calendar rejects it, fall back to the 1st
      // of the next month, then to January 1st of the next year.
      nc.set(Calendar.DATE, nc.get(Calendar.DATE) + 1);
      ok = calValid(nc);
    } catch(Exception ee) {
    }
    if(ok == false)
    {
      nc = calClone(c);
      try
      {
        // 날짜를 1일로, 월을 증가
        nc.set(Calendar.DATE, 1);
        nc.set(Calendar.MONTH, nc.get(Calendar.MONTH) + 1);
        ok = calValid(nc);
      } catch(Exception ee) {
      }
    }
    if(ok == false)
    {
      nc = calClone(c);
      try
      {
        // 날짜를 1일로, 월을 1월로, 년을 증가
        nc.set(Calendar.MONTH, Calendar.JANUARY);
        nc.set(Calendar.DATE, 1);
        nc.set(Calendar.YEAR, nc.get(Calendar.YEAR) + 1);
        ok = calValid(nc);
      } catch(Exception ee) {
      }
    }
    // Returns null if no candidate validates, and the week loop would then fail on it.
    return ok ? nc : null;
  }

  /**
   * 날짜 리스트 제작을 위한 각종 도우미 함수
   * @param c c의 하루 감소된 날짜의 calendar를 반환
   * @return 하루 감소된 Calendar객체
   */
  private Calendar calRemDay(Calendar c)
  {
    int day = c.get(Calendar.DATE) - 1;
    Calendar nc = calClone(c);
    if(day < 1)
    {
      // 1일보다 작다면 이전 달의 마지막 일로 가야한다.
      int month = c.get(Calendar.MONTH) - 1;
      if(month < 0)
      {
        // 이전 해의 12월 31일
        int year = c.get(Calendar.YEAR) - 1;
        nc.set(Calendar.YEAR, year);
        nc.set(Calendar.MONTH, Calendar.DECEMBER);
        // Stepping back from January 1st lands on December 31st of the previous year.
        nc.set(Calendar.DATE, 31);
      }
      else
      {
        // Month is set with the old day still in place before the day is clamped to the month's
        // last valid day.
        nc.set(Calendar.MONTH, month);
        int lastDay = calLastDayOfMonth(nc);
        nc.set(Calendar.DATE, lastDay);
      }
    } else {
      // day는 최소한 1일 이상이다.
      nc.set(Calendar.DATE, day);
    }
    return nc;
  }

  /**
   * 날짜 리스트 제작을 위한 각종 도우미 함수
   * @param c c와 같은 달 내의 마지막 날짜의 일(Date)을 반환
   * @return c와 같은 월 내의 마지막 날짜의 일
   */
  private int calLastDayOfMonth(Calendar c)
  {
    int day = 31;
    boolean ok = false; 
    // Tries 31 down to 28; 28 is returned if nothing higher validates.
    while(ok == false && day > 27)
    {
      Calendar nc = calClone(c);
      try
      {
        nc.set(Calendar.DATE, day);
        // A lenient calendar rolls a day past the month's end into the next month, so the month
        // must stay the same too.
        ok = calValid(nc) && nc.get(Calendar.MONTH) == c.get(Calendar.MONTH);
      } catch(Exception ee)
      {
        // invalid date
      }
      if(ok == false) day--;
    }
    return day;
  }

  /**
   * Calendar 객체를 수동으로 복사해주는 함수
   * @param c 복사될 원본 Calendar 객체
   * @return Calendar 객체에서 year, month, date 값만을 복사한 객체
   */
  private Calendar calClone(Calendar c)
  {
    // Only year, month and day are copied; the time of day comes from the current clock.
    Calendar ret = Calendar.getInstance();
    ret.set(Calendar.YEAR, c.get(Calendar.YEAR));
    ret.set(Calendar.MONTH, c.get(Calendar.MONTH));
    ret.set(Calendar.DATE, c.get(Calendar.DATE));
    return ret;
  }

  // getTime()이 예외 없이 수행되면 유효한 날짜로 판단한다.
  private boolean calValid(Calendar c)
  {
    try
    {
      // Reading the time forces field validation; a strict calendar throws here on an impossible
      // date.
      c.getTime();
      return true;
    } catch(Exception ee) {
      return false;
    }
  }
}
