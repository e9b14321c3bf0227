package bradetec;

import java.util.Date;

public enum DataSmType {
	C, // text type: char, nchar, varchar2 ...
	N, // number type: number, integer, dec, double. float ...
	D, // date type: date, datetime,
	T, // long text: text, ntext ...
	I, // image, blob
	S, // set
	M, // MST
	;

	public Class<?> toJavaType(int width, int dec) {
		switch (this) {
		case C:
			return String.class;
		case N:
			if (dec == 0) {
				if (width < 3) {
					return Byte.class;
				}
				if (width < 5) {
					return Short.class;
				}
				if (width < 10) {
					return Integer.class;
				}
				return Long.class;
			}
			if (dec <= 6 && width <= 6)
				return Float.class;
			return Double.class;
		case D:
			return Date.class;
		case T:
			return String.class;
		}
		return byte[].class;
	}

	public DataSmType fromJavaType(Class<?> dtype) {
		if (Funs.isFamilyOf(dtype, String.class))
			return C;
		if (Funs.isFamilyOf(dtype, Date.class))
			return D;
		if (Funs.isFamilyOf(dtype, Number.class))
			return N;
		// Any type not matched above is treated as binary.
		return I;
	}
}
