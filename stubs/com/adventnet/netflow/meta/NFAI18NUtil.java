// Stand-in for the host product's i18n lookup: key -> text from resources/ApplicationResources (NBA
// texts from resources/NBAApplicationResources) on the classpath, in NetFlowUtil.Localevalue; the key
// itself when there is no such text.
package com.adventnet.netflow.meta;

import com.adventnet.netflow.flow.util.NetFlowUtil;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public class NFAI18NUtil
{
	private static final NFAI18NUtil instance = new NFAI18NUtil();

	public static NFAI18NUtil getInstance()
	{
		return instance;
	}

	private static String lookup(String bundle, String key)
	{
		try
		{
			return ResourceBundle.getBundle(bundle, new Locale(NetFlowUtil.Localevalue)).getString(key);
		}
		catch(Exception ex)
		{
			return key;
		}
	}

	public String getString(String key)
	{
		return lookup("resources/ApplicationResources", key);
	}

	public String getString(String key, Object[] args)
	{
		String text = getString(key);
		try
		{
			return MessageFormat.format(text, args);
		}
		catch(Exception ex)
		{
			return text;
		}
	}

	public String getNbaString(String key)
	{
		return lookup("resources/NBAApplicationResources", key);
	}
}
