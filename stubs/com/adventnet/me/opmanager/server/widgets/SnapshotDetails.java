// Stand-in for the host product's snapshot widgets: this host has no snapshot pages, so the list of
// snapshot details is empty.
package com.adventnet.me.opmanager.server.widgets;

import java.util.ArrayList;

public class SnapshotDetails
{
	public static ArrayList getSnapDetailsList(String snapName)
	{
		return new ArrayList();
	}
}
