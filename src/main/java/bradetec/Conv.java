/*
 * Converts a single value to a requested Java type, or to one primitive through the ...Value
 * methods; every member is static and no state is shared. convert tries these steps in order: a
 * direct return when no work is needed, booleanValue for boolean targets, the first character for
 * char targets, then the public static valueOf(String) of the target or its wrapper applied to the
 * value's text. Only after those does it apply fixed rules for BigDecimal, BigInteger and Date,
 * then a checked cast. Each ...Value method treats null as zero or false, widens directly and
 * range-checks narrowing casts. It parses String input with the wrapper's valueOf and throws
 * IllegalArgumentException for any other class.
 */
package bradetec;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

public class Conv {
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static <T> T convert(Object value, Class<T> toType) {
		// Null input gives null whatever the target, so a primitive target such as int.class still
		// yields null, and unboxing that result into a primitive throws NullPointerException.
		if (value == null)
			return null;
		// String targets always use toString, so no parsing or formatting rules apply.
		if (toType == String.class)
			return (T) value.toString();
		Class ot = value.getClass();
		Class nt = null;
		// Only exact class equality returns early; an instance of a subclass of the target still
		// goes through the rules below.
		if (toType == ot)
			return (T) value;
		// nt holds the wrapper for a primitive target and stays null for any other target, which
		// later decides where valueOf is looked up.
		if (toType == int.class)
			nt = Integer.class;
		else if (toType == long.class)
			nt = Long.class;
		else if (toType == float.class)
			nt = Float.class;
		else if (toType == boolean.class)
			nt = Boolean.class;
		else if (toType == byte.class)
			nt = Byte.class;
		else if (toType == double.class)
			nt = Double.class;
		else if (toType == short.class)
			nt = Short.class;
		else if (toType == char.class)
			nt = Character.class;

		// A wrapper value for its own primitive target, such as an Integer for int.class, is
		// returned as is because T is already the boxed type.
		if (ot == nt)
			return (T) value;
		// Boolean follows booleanValue, so a number 1 is true; a character is the text's first one.
		if (nt == Boolean.class || toType == Boolean.class)
			return (T) Boolean.valueOf(booleanValue(value));
		// Character targets take the first character of the text, so Integer 42 becomes '4', not
		// the character with code 42, and an empty string throws StringIndexOutOfBoundsException.
		if (nt == Character.class || toType == Character.class)
			return (T) Character.valueOf(value.toString().charAt(0));

		//////////////////////////////////////////////////////////////////////
		// 接続立で標準変換ができない非プリミティブ型を特殊対応
		Method vof = null;
		// The lookup fails quietly when no public valueOf(String) exists, as for BigDecimal,
		// BigInteger and java.util.Date, leaving vof null so the fixed rules below apply; enum
		// targets always match here through their implicit valueOf(String).
		try {
			vof = (nt == null ? toType : nt).getMethod("valueOf", String.class);
		} catch (Exception e) {
		}
		// Only static methods are used because invoke is called with a null receiver. Example:
		// Integer 5 to long.class calls Long.valueOf("5") and returns 5L, while Double 3.7 to
		// int.class calls Integer.valueOf("3.7"), whose NumberFormatException arrives wrapped in
		// InvocationTargetException inside a RuntimeException.
		if (vof != null && Modifier.isStatic(vof.getModifiers())) {
			try {
				// Every reflective conversion prints the target class name and the value's text to
				// standard output.
				System.out.println(toType.getName() + ".valueOf(" + value.toString() + ")");
				return (T) vof.invoke(null, value.toString());
			} catch (Exception e) {
				throw new RuntimeException(e.getMessage(), e);
			}
		}

		// BigDecimal passes through a double, so the text must parse as a double; "0.1" gives 0.1
		// because BigDecimal.valueOf builds from the double's shortest string form.
		if (toType == BigDecimal.class)
			return (T) BigDecimal.valueOf(Double.valueOf(value.toString()));
		// BigInteger passes through a long, so text outside the long range or with a decimal point
		// throws NumberFormatException.
		if (toType == BigInteger.class)
			return (T) BigInteger.valueOf(Long.valueOf(value.toString()));
		// Date targets read the value's text as milliseconds since the epoch, so "0" or Long 0
		// gives the epoch instant, and blank text gives null.
		if (toType == Date.class) {
			// Only subclasses of Date reach this test, since an exact Date already returned
			// earlier; they are returned unchanged.
			if (value instanceof Date)
				return (T) value;
			String strDateLong = value.toString().trim();
			if (strDateLong.isEmpty())
				return null;
			return (T) new Date(Long.valueOf(strDateLong));
		}
		/////////////////////////////////////////////////////////////////////
		return toType.cast(value);
	}

	/**
	 * Numeric wrappers count as true only when strictly positive, so 0 and -1 are both false.
	 * Character accepts Y, y, 1, T or t. String follows Boolean.valueOf, so only "true" in any
	 * letter case is true and the text "1" is false. Other classes, BigDecimal included, throw
	 * IllegalArgumentException.
	 */
	public static boolean booleanValue(Object value) {
		if (value == null)
			return false;
		Class<?> ot = value.getClass();
		if (ot == Boolean.class)
			return (Boolean) value;
		if (ot == Byte.class) {
			if ((Byte) value > 0)
				return true;
			else
				return false;
		}
		if (ot == Character.class) {
			char st = (Character) value;
			if (st == 'Y' || st == 'y' || st == '1' || st == 'T' || st == 't')
				return true;
			else
				return false;
		}
		if (ot == Short.class) {
			if ((Short) value > 0)
				return true;
			else
				return false;
		}
		if (ot == Integer.class) {
			if ((Integer) value > 0)
				return true;
			else
				return false;
		}
		if (ot == Long.class) {
			if ((Long) value > 0)
				return true;
			else
				return false;
		}
		if (ot == Float.class) {
			if ((Float) value > 0)
				return true;
			else
				return false;
		}
		if (ot == Double.class) {
			if ((Double) value > 0)
				return true;
			else
				return false;
		}
		if (ot == String.class) {
			String st = (String) value;
			return Boolean.valueOf(st);
		}
		throw new IllegalArgumentException("can not convert " + ot.getName() + " to boolean");
	}

	/**
	 * Each narrowing case checks the value against -128..127 before casting and throws
	 * IllegalArgumentException outside it. Floating values inside the range truncate toward zero,
	 * so 3.9 gives 3 and -3.9 gives -3. Boolean maps to 1 or 0. Byte.valueOf throws
	 * NumberFormatException for text such as "3.5" or "200".
	 */
	public static byte byteValue(Object value) {
		if (value == null)
			return 0;
		Class<?> ot = value.getClass();
		if (ot == Boolean.class) {
			if ((Boolean) value)
				return (byte) 1;
			else
				return (byte) 0;
		}
		if (ot == Byte.class)
			return (Byte) value;
		if (ot == Character.class) {
			char st = (Character) value;
			// A char is never negative, so only the upper bound can reject it; 'A' passes and
			// gives 65.
			if (st > Byte.MAX_VALUE || st < Byte.MIN_VALUE)
				throw new IllegalArgumentException("Value out of Byte range");
			return (byte) st;
		}
		if (ot == Short.class) {
			short st = (Short) value;
			if (st > Byte.MAX_VALUE || st < Byte.MIN_VALUE)
				throw new IllegalArgumentException("Value out of Byte range");
			return (byte) st;
		}
		if (ot == Integer.class) {
			int st = (Integer) value;
			if (st > Byte.MAX_VALUE || st < Byte.MIN_VALUE)
				throw new IllegalArgumentException("Value out of Byte range");
			return (byte) st;
		}
		if (ot == Long.class) {
			long st = (Long) value;
			if (st > Byte.MAX_VALUE || st < Byte.MIN_VALUE)
				throw new IllegalArgumentException("Value out of Byte range");
			return (byte) st;
		}
		if (ot == Float.class) {
			float st = (Float) value;
			// NaN fails both comparisons, so it passes the check and the cast yields 0; the same
			// holds in the Double case.
			if (st > Byte.MAX_VALUE || st < Byte.MIN_VALUE)
				throw new IllegalArgumentException("Value out of Byte range");
			return (byte) st;
		}
		if (ot == Double.class) {
			double st = (Double) value;
			if (st > Byte.MAX_VALUE || st < Byte.MIN_VALUE)
				throw new IllegalArgumentException("Value out of Byte range");
			return (byte) st;
		}
		if (ot == String.class) {
			return Byte.valueOf(value.toString());
		}
		throw new IllegalArgumentException("can not convert " + ot.getName() + " to byte");
	}

	public static short shortValue(Object value) {
		if (value == null)
			return 0;
		Class<?> ot = value.getClass();
		if (ot == Boolean.class) {
			if ((Boolean) value)
				return (short) 1;
			else
				return (short) 0;
		}
		if (ot == Byte.class)
			return (Byte) value;
		if (ot == Short.class)
			return (Short) value;
		if (ot == Character.class) {
			char st = (Character) value;
			if (st > Short.MAX_VALUE || st < Short.MIN_VALUE)
				throw new IllegalArgumentException("Value out of Short range");
			return (short) st;
		}
		if (ot == Integer.class) {
			int st = (Integer) value;
			if (st > Short.MAX_VALUE || st < Short.MIN_VALUE)
				throw new IllegalArgumentException("Value out of Short range");
			return (short) st;
		}
		if (ot == Long.class) {
			long st = (Long) value;
			if (st > Short.MAX_VALUE || st < Short.MIN_VALUE)
				throw new IllegalArgumentException("Value out of Short range");
			return (short) st;
		}
		if (ot == Float.class) {
			float st = (Float) value;
			if (st > Short.MAX_VALUE || st < Short.MIN_VALUE)
				throw new IllegalArgumentException("Value out of Short range");
			return (short) st;
		}
		if (ot == Double.class) {
			double st = (Double) value;
			if (st > Short.MAX_VALUE || st < Short.MIN_VALUE)
				throw new IllegalArgumentException("Value out of Short range");
			return (short) st;
		}
		if (ot == String.class) {
			// Text such as "40000" or "1.5" makes Short.valueOf throw NumberFormatException.
			return Short.valueOf(value.toString());
		}
		throw new IllegalArgumentException("can not convert " + ot.getName() + " to short");
	}

	/**
	 * Results are character codes, not digits: Boolean true gives the character with code 1,
	 * Integer 65 gives 'A', and negative numbers are rejected because char has no sign.
	 */
	public static char charValue(Object value) {
		if (value == null)
			return (char) 0;
		Class<?> ot = value.getClass();
		if (ot == Boolean.class) {
			if ((Boolean) value)
				return (char) 1;
			else
				return (char) 0;
		}
		if (ot == Byte.class) {
			byte st = (Byte) value;
			// A byte never exceeds Character.MAX_VALUE, so only negative bytes fail here.
			if (st > Character.MAX_VALUE || st < 0)
				throw new IllegalArgumentException("Value out of Character range");
			return (char) st;
		}
		if (ot == Short.class) {
			short st = (Short) value;
			if (st > Character.MAX_VALUE || st < 0)
				throw new IllegalArgumentException("Value out of Character range");
			return (char) st;
		}
		if (ot == Character.class)
			return (Character) value;
		if (ot == Integer.class) {
			int st = (Integer) value;
			if (st > Character.MAX_VALUE || st < 0)
				throw new IllegalArgumentException("Value out of Character range");
			return (char) st;
		}
		if (ot == Long.class) {
			long st = (Long) value;
			if (st > Character.MAX_VALUE || st < 0)
				throw new IllegalArgumentException("Value out of Character range");
			return (char) st;
		}
		if (ot == Float.class) {
			float st = (Float) value;
			if (st > Character.MAX_VALUE || st < 0)
				throw new IllegalArgumentException("Value out of Character range");
			return (char) st;
		}
		if (ot == Double.class) {
			double st = (Double) value;
			if (st > Character.MAX_VALUE || st < 0)
				throw new IllegalArgumentException("Value out of Character range");
			return (char) st;
		}
		if (ot == String.class) {
			String st = value.toString();
			// Text must be exactly one character: longer text throws IllegalArgumentException, and
			// empty text passes this check but throws StringIndexOutOfBoundsException from
			// charAt(0).
			if (st.length() > 1)
				throw new IllegalArgumentException("Value out of Character range");
			return st.charAt(0);
		}
		throw new IllegalArgumentException("can not convert " + ot.getName() + " to char");
	}

	/**
	 * Byte, Short, Character and Integer widen without checks, a Character giving its code ('A'
	 * gives 65). Long, Float and Double are range-checked against the int bounds, and fractions
	 * truncate toward zero, so Double 2.9 gives 2.
	 */
	public static int intValue(Object value) {
		if (value == null)
			return 0;
		Class<?> ot = value.getClass();
		if (ot == Boolean.class) {
			if ((Boolean) value)
				return 1;
			else
				return 0;
		}
		if (ot == Byte.class)
			return (Byte) value;
		if (ot == Short.class)
			return (Short) value;
		if (ot == Character.class)
			return (Character) value;
		if (ot == Integer.class)
			return (Integer) value;
		if (ot == Long.class) {
			long st = (Long) value;
			if (st > Integer.MAX_VALUE || st < Integer.MIN_VALUE)
				throw new IllegalArgumentException("Value out of Integer range");
			return (int) st;
		}
		if (ot == Float.class) {
			float st = (Float) value;
			if (st > Integer.MAX_VALUE || st < Integer.MIN_VALUE)
				throw new IllegalArgumentException("Value out of Integer range");
			return (int) st;
		}
		if (ot == Double.class) {
			double st = (Double) value;
			if (st > Integer.MAX_VALUE || st < Integer.MIN_VALUE)
				throw new IllegalArgumentException("Value out of Integer range");
			return (int) st;
		}
		if (ot == String.class) {
			// Integer.valueOf accepts only decimal integer text with an optional sign, so "12"
			// works and "12.0" throws NumberFormatException.
			return Integer.valueOf(value.toString());
		}
		throw new IllegalArgumentException("can not convert " + ot.getName() + " to int");
	}

	/**
	 * Every integral wrapper and Character widens unchecked; only Float and Double are checked
	 * against the long bounds before truncation.
	 */
	public static long longValue(Object value) {
		if (value == null)
			return 0;
		Class<?> ot = value.getClass();
		if (ot == Boolean.class) {
			if ((Boolean) value)
				return 1;
			else
				return 0;
		}
		if (ot == Byte.class)
			return (Byte) value;
		if (ot == Short.class)
			return (Short) value;
		if (ot == Character.class)
			return (Character) value;
		if (ot == Integer.class)
			return (Integer) value;
		if (ot == Long.class)
			return (Long) value;
		if (ot == Float.class) {
			float st = (Float) value;
			if (st > Long.MAX_VALUE || st < Long.MIN_VALUE)
				throw new IllegalArgumentException("Value out of Long range");
			return (long) st;
		}
		if (ot == Double.class) {
			double st = (Double) value;
			if (st > Long.MAX_VALUE || st < Long.MIN_VALUE)
				throw new IllegalArgumentException("Value out of Long range");
			return (long) st;
		}
		if (ot == String.class) {
			// Long.valueOf needs plain integer text, so exponent forms such as "1e3" throw
			// NumberFormatException.
			return Long.valueOf(value.toString());
		}
		throw new IllegalArgumentException("can not convert " + ot.getName() + " to long");
	}

	/**
	 * Integral wrappers convert without a check but Integer and Long can round, e.g. Long 16777217
	 * gives 1.6777216E7. Double is accepted only within plus or minus Float.MAX_VALUE, so
	 * infinities are rejected while tiny values such as 1e-50 become 0.0.
	 */
	public static float floatValue(Object value) {
		if (value == null)
			return 0;
		Class<?> ot = value.getClass();
		if (ot == Boolean.class) {
			if ((Boolean) value)
				return (float) 1;
			else
				return (float) 0;
		}
		if (ot == Byte.class)
			return (Byte) value;
		if (ot == Short.class)
			return (Short) value;
		if (ot == Character.class)
			return (Character) value;
		if (ot == Integer.class)
			return (Integer) value;
		if (ot == Long.class)
			return (Long) value;
		if (ot == Float.class)
			return (Float) value;
		if (ot == Double.class) {
			double st = (Double) value;
			if (st > Float.MAX_VALUE || st < -Float.MAX_VALUE)
				throw new IllegalArgumentException("Value out of Float range");
			return (float) st;
		}
		if (ot == String.class) {
			return Float.valueOf(value.toString());
		}
		throw new IllegalArgumentException("can not convert " + ot.getName() + " to float");
	}

	/**
	 * No input can be out of range here, but Long values beyond 2^53 round, e.g. 9007199254740993
	 * becomes 9007199254740992.0. Float widens exactly, so Float 0.1f gives 0.10000000149011612
	 * rather than 0.1.
	 */
	public static double doubleValue(Object value) {
		if (value == null)
			return 0;
		Class<?> ot = value.getClass();
		if (ot == Boolean.class) {
			if ((Boolean) value)
				return 1.0;
			else
				return (double) 0;
		}
		if (ot == Byte.class)
			return (Byte) value;
		if (ot == Short.class)
			return (Short) value;
		if (ot == Character.class)
			return (Character) value;
		if (ot == Integer.class)
			return (Integer) value;
		if (ot == Long.class)
			return (Long) value;
		if (ot == Float.class)
			return (Float) value;
		if (ot == Double.class)
			return (Double) value;
		if (ot == String.class) {
			// Double.valueOf also accepts forms such as "1e3", "NaN" and "Infinity".
			return Double.valueOf(value.toString());
		}
		throw new IllegalArgumentException("can not convert " + ot.getName() + " to double");
	}
}
