/*
 * Enumerates the auto-fill rules for a column's value; DataMeta stores one through setAutoType,
 * next to the free-form string from getAutoExp.
 */
package garvavel;

/**
 * abd数据表的自动内容规则
 */
public enum AutoType {
	none,

     /**
      * 自动赋值，隐含为uniqueidentifier类型
      */
     idcol,

     /**
      * 表达式为数字，同历史最大值累加
      */
     maxplus,

     /**
      * 编号（定长），leng%field，leng=总长leng2=分隔位长，prefix='A000'为固定部分 field=其他需求以|分隔：ab+=字段+英文、ab-=字母+字段，0b-=数字+字段，ch1|date|'MM'
      */
     sequence,

     /**
      * 其它自定义，by sp_xxx
      */
     other
}
