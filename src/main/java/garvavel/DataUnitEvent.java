package garvavel;

/**
 * dataUnit事件ID名称
 */
public enum DataUnitEvent {
	// 赋值
	Einputing,
	Einputed,
	// 行操作
	ErowChecking,
	ErowChecked,
	ErowNewing,
	ErowNewed,
	ErowDeleting,
	ErowDeleted,
	// 当前
	EcurrentChanging,
	EcurrentChanged,
	// 保存——要分表处理，所有表的检测记录会有价值参照，外界会使用该记录来判断后续流程是否保存成功
	EupdateChking,
	EupdateChked,
	// 保存——会按表逐表处理，根据返回的结果来判断
	Eupdating,
	Eupdated,
	// 加载——窗体可能不迟于业务，无末检测
	Eloading,
	/**
	 * Eloading and Eloaded match accessors on ResultUnit; the other names match DataUnit
	 * accessors.
	 */
	Eloaded,
	// 组装完成
	EautoAssembled,
	// 需要数据库连接
	EneedConning,
}
