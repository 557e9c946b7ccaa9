// Stand-in for the host product's discard-flows field labels: a field name maps to the field's alias
// in the engine's field catalog (the name itself when the field is unknown).
package com.adventnet.netflow.nba.engine;

import com.adventnet.nba.meta.Field;
import com.adventnet.nba.meta.FieldCatalog;

public class DiscardFlowsFieldMapper
{
	private static final DiscardFlowsFieldMapper instance = new DiscardFlowsFieldMapper();

	public static DiscardFlowsFieldMapper getInstance()
	{
		return instance;
	}

	public String get(String fieldName)
	{
		Field f = FieldCatalog.getInstance().get(fieldName);
		return (f == null || f.getAlias() == null) ? fieldName : f.getAlias();
	}
}
