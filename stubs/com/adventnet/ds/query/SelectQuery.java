// Stand-in for the host product's query API: a SELECT over a base table and its joins.
package com.adventnet.ds.query;

public interface SelectQuery {
	void addSelectColumn(Column column);

	void addJoin(Join join);

	void setCriteria(Criteria criteria);

	Criteria getCriteria();

	void setRange(Range range);
}
