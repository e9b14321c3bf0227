package drabenor;

import garvavel.ResultMeta;

/**
 * Holds a result column's name and Java data type.
 */
public class ResultMetaClf implements ResultMeta {

	public ResultMetaClf (){ }

	private String name = null;
	private Class<?> dataType = null;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Class<?> getDataType() {
		return dataType;
	}

	public void setDataType(Class<?> dataType) {
		this.dataType = dataType;
	}

}
