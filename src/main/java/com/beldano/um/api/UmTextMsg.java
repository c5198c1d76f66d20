/*
 * Holds one text message: contact, content, numeric id, status, integer type, creation time and a
 * list of string extras. The extras are kept twice: as the flat list passed in, and as a
 * key-to-value map that pairsToMap builds from that list. setExtras and addExtra rebuild the map
 * on every change so the two stay in step, and getExtras reads the map back into a list. A message
 * id of 0 passed to a constructor is replaced by a random one.
 */
package com.beldano.um.api;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class UmTextMsg extends UmObject
{
	private long messageId;
	private UmContact contact;
	private String content;
	private UmMessageStatus status;
	private int type;
	private Date time;
	private ArrayList<String> extras;
	private HashMap<String, String> extrasMap;
	// Extras are a flat list of key, value pairs; a missing last value becomes "".
	private static HashMap<String, String> pairsToMap(ArrayList<String> pairs)
	{
		HashMap<String, String> map = new HashMap<String, String>();
		
		if (pairs == null || pairs.size() <= 0)
		{
			return map;
		}
		
		int i = 0;
		// The size check above guarantees that index 0 exists, so the do-while body can run once
		// before its test. Example: [a, 1, b] gives {a=1, b=""}, and a repeated key keeps the
		// value of its last pair.
		do
		{
			String key = pairs.get(i);
			String value = "";

			if (i + 1 < pairs.size())
			{
				value = pairs.get(i + 1);
			}
			
			map.put(key, value);

			i = i + 2;
		}
		while (i < pairs.size());
		
		return map;
	}

	public UmTextMsg(UmContact contact, String content, long messageId)
	{
	    this(contact, content, messageId, 0, new ArrayList<String>());
	}
	
	public UmTextMsg(UmContact contact, String content, long messageId, int type, ArrayList<String> extras)
	{
	    this.contact = contact;
	    this.messageId = messageId;
	    this.content = content;
	    // Status stays Msg_Unkown until setStatus is called.
	    this.status = UmMessageStatus.Msg_Unkown;
	    this.type = type;
	    this.time = new Date();
	    this.extras = extras;
	    this.extrasMap = pairsToMap(extras);
	    
	    // Zero counts as no id and becomes the hash of a random UUID, an int value that can be
	    // negative.
	    if (this.messageId == 0)
	    {
	    	UUID uid = UUID.randomUUID();
	    	this.messageId = uid.hashCode();
	    }
	}
	
	public UmTextMsg()
	{
	    this(new UmContact(0), "", 0, 0, new ArrayList<String>());
	}

	public void setContact(UmContact contact)
	{
	    this.contact = contact;
	}
	
	public UmContact getContact()
	{
	    return this.contact;
	}

	public void setMessageId(long messageId)
	{
	    this.messageId = messageId;
	}
	
	public long getMessageId()
	{
	    return this.messageId;
	}

	public void setContent(String content)
	{
	    this.content = content;
	}
	
	public String getContent()
	{
	    return this.content;
	}

	public UmMessageStatus getStatus()
	{
	    return this.status;
	}
	
	public void setStatus(UmMessageStatus status)
	{
	    this.status = status;
	}

	public void setType(int type)
	{
	    this.type = type;
	}
	
	public int getType()
	{
	    return this.type;
	}
	
	public Date getTime()
	{
	    return this.time;
	}
	
	public void setTime(Date time)
	{
	    this.time  = time;
	}

	public ArrayList<String> getExtras()
	{
		ArrayList<String> pairs;
		
		// With no map entries the stored list itself is returned, and it may be null. Otherwise a
		// new list is rebuilt from the map in HashMap iteration order, so [k, v, k, w] comes back
		// as [k, w].
		if (this.extrasMap == null || this.extrasMap.size() <= 0)
		{
			pairs = this.extras;
		}
		else
		{
			HashMap<String, String> map = this.extrasMap;
			
			pairs = new ArrayList<String>();
			  
			if (map == null || map.size() <= 0)
			{
				return pairs;
			}
			
			for (Map.Entry<String, String> entry : map.entrySet())
			{
				pairs.add(entry.getKey());
				pairs.add(entry.getValue());
			}
		}
		
		return pairs;
	}
	
	public void setExtras(ArrayList<String> extras)
	{
	    this.extras = extras;
	    this.extrasMap = pairsToMap(extras);
	}
	
	/**
	 * Adds one element, not a pair, so call it once for the key and once for the value. After
	 * addExtra("a") the map holds a="", and after addExtra("1") it holds a=1.
	 */
	public void addExtra(String extra)
	{
	    if (this.extras == null)
	    {
	    	this.extras = new ArrayList<String>();
	    }
	    this.extras.add(extra);
	    this.extrasMap = pairsToMap(this.extras);
	}
}
