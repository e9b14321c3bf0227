package garvavel;

/**
 * abd数据库表的列内容分类，防止过于庞杂和多变，这里使用固化枚举
 */
public enum ContentType {
	// 身份信息--记录创建者、状态和时间等信息
	Identity,
	/**
	 * The groups exist only in comments; the enum itself has no grouping.
	 */
	Factory,		// 工厂标识
	Category,	// 分类，一般用于数据分割或明细分类
	State,		// 状态字段
	StateUser,	// 状态修改人
	StateTime,	// 状态修改时间
	CreateUser,	// 创建人
	CreateTime,	// 创建日期时间
	ModifyUser,	// 修改人
	ModifyTime,	// 修改日期时间
	
	//交易数据，多用于后台计算
	Price,		// 单价
	Quantity,	// 数量
	Amount,		// 金额
	
	//多媒体
	Picture,
	/**
	 * Sound and Video belong to the multimedia group after Picture.
	 */
	Sound,
	Video,
	
	// 树结构--固定四个字段表示树结构
	TreePid,	// 上级id
	TreeLvl,	// 节点层次
	TreeNoA,	// 节点路径（编码）
	TreeIdA,	// 节点路径（id）
	
	//分类与名称--常用
	Code,		// 编码--为需要编码的分项，多分项可使用属性指定类型
	Name,		// 名称
	TreeNmA,	// 路径名称
	// 缺省内容
	TreeEnd
}
