// Stand-in for the host product's formatizer of the RESOURCE field: a resource name to the number the
// engine gives a resource under RESOURCE (Resource.get: the hash code of its name), so that a filter
// point written as the name matches the resource and its events.
package com.adventnet.netflow.nba.meta;

import com.adventnet.nba.meta.Formatizer;

public class ResourceLongizer implements Formatizer
{
	public Long toLong(String s)
	{
		return s == null ? null : Long.valueOf(s.trim().hashCode());
	}

	public String toString(Object obj)
	{
		return obj == null ? null : obj.toString();
	}
}
