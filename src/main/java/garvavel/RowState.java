/*
 * States a data row can hold; DataRowClf starts every row at newblank.
 */
package garvavel;

public enum RowState {
	newblank, newinputed, //新增数据
	notmodified,
	modified,
	deleted
}
