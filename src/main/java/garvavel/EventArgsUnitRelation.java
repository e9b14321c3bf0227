/*
 * Read-only holder of one UnitRelation and the sender, for DataModel's relation add and remove
 * events.
 */
package garvavel;

import bradetec.EventArgs;

/** 
 * 数据表结构变化事件参数
 */
public class EventArgsUnitRelation extends EventArgs {
	private UnitRelation _relation;
	public UnitRelation getRelation() {
		return _relation;
	}

	public EventArgsUnitRelation(Object sender, UnitRelation relation) {
		super(sender);
		_relation = relation;
	}
}
