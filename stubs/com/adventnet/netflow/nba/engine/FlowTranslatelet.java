// Stand-in for the host product's flow translatelet (format NetFlow): a raw flow, one input line in the
// form FlowRecord reads, becomes one FlowRecord.
package com.adventnet.netflow.nba.engine;

import com.adventnet.nba.data.Record;
import com.adventnet.nba.engine.NbaSession;
import com.adventnet.nba.engine.Translatelet;
import com.adventnet.nba.meta.Format;

public class FlowTranslatelet implements Translatelet
{
	private Format fmt = null;

	public Format getFormat()
	{
		return fmt;
	}

	public void setFormat(Format fmt)
	{
		this.fmt = fmt;
	}

	public boolean isInput(Object rawdata)
	{
		return rawdata instanceof String;
	}

	public Record[] translate(Object rawdata, NbaSession sess)
	{
		FlowRecord r = isInput(rawdata) ? FlowRecord.parse((String)rawdata) : null;
		return r == null ? null : new Record[] {r};
	}
}
