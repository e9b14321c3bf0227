package dorrenex.map;

import java.util.Date;

public enum ColSmType {
    C, N, D, T, I;

    /**
     * width and dec only affect N. C and T give String for any values.
     */
    public Class<?> toJavaType(int width, int dec) {
        switch (this) {
            case C:
            case T:
                return String.class;
            case N:
                // Whole numbers use the smallest fitting type: width 4 gives Short, width 10 gives
                // Long. With decimals, width 6 and dec 2 give Float, which keeps 6 digits; width 12 gives Double.
                if (dec == 0) {
                    if (width < 3)
                        return Byte.class;
                    else if (width < 5)
                        return Short.class;
                    else if (width < 10)
                        return Integer.class;
                    else
                        return Long.class;
                } else if (dec <= 6 && width <= 6)
                    return Float.class;
                else
                    return Double.class;
            case D:
                return Date.class;
            case I:
            default:
                return byte[].class;
        }
    }
}
