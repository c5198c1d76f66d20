/*
 * Value object for one call-log row, built by CallLogDBAdapter's queryDataByNum and
 * queryDataByUMID and passed in lists to insertSysLog; its core getters use bare names such as
 * name() and num().
 */
package cn.beldano.um3.data;

/**
 * 
 * 通话记录
 *
 * CallLog
 *
 */
public class CallLog
{
	/**
	 * Name and number start as empty strings, so an object made with the no-argument constructor
	 * returns non-null values until set.
	 */
	private String name = "";
	private String num = "";
	/**
	 * The adapter treats type 7 as a missed call.
	 */
	private int type;
	private long duration;//通话持续时间
	/**
	 * Read by the adapter as epoch milliseconds when formatting with SimpleDateFormat.
	 */
	private long date;
	private long callFlow;
	/**
	 * The adapter counts 0 as Wi-Fi and 1 as mobile network.
	 */
	private int netType;//通话的网络类型
	/**
	 * Starts at 1, so a log built without grouping stands for a single call.
	 */
	private int callcount = 1;// 用于记录有多少个通话记录
	
	/**
	 * Zero means no UMID; the adapter's merge step in insertData runs only when umid is above 0.
	 */
	private int umid =0;//对方的UMID

	public CallLog()
	{
		super();
	}
	
	/**
	 * 通话记录对象构造函数，获取其中一条通话记录
	 * @param name
	 * @param num
	 * @param type
	 * @param duration
	 * @param date
	 */
	public CallLog(String name, String num, int type, long duration, long date)
	{
		super();
		this.name = name;
		this.num = num;
		this.type = type;
		this.duration = duration;
		this.date = date;
	}

	public long getCallFlow()
	{
		return callFlow;
	}

	public void setCallFlow(long callFlow)
	{
		this.callFlow = callFlow;
	}

	public int getNetType()
	{
		return netType;
	}

	public void setNetType(int netType)
	{
		this.netType = netType;
	}

	public String name()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String num()
	{
		return num;
	}

	public void setNum(String num)
	{
		this.num = num;
	}

	public int type()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public long duration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public long date()
	{
		return date;
	}

	public void setDate(long date)
	{
		this.date = date;
	}

	public int getCallcount() {
		return callcount;
	}

	public void setCallcount(int callcount) {
		this.callcount = callcount;
	}

	public int getUmid() {
		return umid;
	}

	public void setUmid(int umid) {
		this.umid = umid;
	}
}
