/**
 * This is signed fixed point stored in a long with 24 fraction bits, so 1.0 is 2^24 and toFixed(3)
 * is 50331648.
 */
public abstract class FixedMath {
    
    // Constants for fixed-point arithmetic
    private static int FRAC_BITS = 24;                    // Number of fractional bits
    private static int FRACTION_DIGITS = 8;               // Decimal places for parsing
    private static long ONE = 16777216L;                  // 1.0 in fixed-point (2^24)
    private static long FRAC_MASK = 16777215L;            // Mask for fractional part
    private static long FRACTION_SCALE = 100000000L;      // 10^8 for decimal parsing
    private static long ZERO = 0L;                        // Zero value
    
    // Powers of e as fixed-point values
    private static long[] SERIES_CONSTANTS = {
        ONE,                    // 1
        45605201L,             // e
        123967790L,            // e^2
        336979391L,            // e^3
        916004956L             // e^4
    };
    
    // Public constants
    public static long PI = 52707178L;                    // PI as fixed-point
    public static long E = SERIES_CONSTANTS[1];           // Euler's number ≈ 2.718
    
    // Getter for fractional bits
    public static final int getShift() {
        return FRAC_BITS;
    }
    
    // Convert integer to fixed-point
    public static final long toFixed(long integer) {
        // There is no overflow check. Integers must stay below 2^39 in magnitude.
        return integer << FRAC_BITS;
    }
    
    // Parse string to fixed-point number
    public static final long parseFixed(String str) {
        int startPos = 0;
        
        // Check for negative sign
        if (str.charAt(0) == '-') {
            startPos = 1;
        }
        
        // Long.parseLong("-1") + 1 gives 0, so input without a decimal point gets no fractional
        // part.
        String fractionalStr = "-1";  // Default for no decimal point
        long integerPart = 0;
        int decimalPos = str.indexOf('.');  // Find decimal point
        
        if (decimalPos >= 0) {
            // Extract fractional part
            fractionalStr = str.substring(decimalPos + 1, str.length());
            
            // Pad with zeros
            while (fractionalStr.length() < FRACTION_DIGITS) {
                // "-3.6" becomes the fraction "60000000". Digits past the eighth are dropped, not
                // rounded.
                fractionalStr = fractionalStr + "0";
            }
            
            if (fractionalStr.length() > FRACTION_DIGITS) {
                fractionalStr = fractionalStr.substring(0, FRACTION_DIGITS);
            }
        } else {
            decimalPos = str.length();
        }
        
        // Parse integer part
        if (startPos != decimalPos) {
            // The sign was skipped at startPos and is applied to the combined value below. An
            // empty integer part, as in "-.5", counts as 0.
            integerPart = Long.parseLong(str.substring(startPos, decimalPos));
        }
        
        // Parse fractional part
        long fractionalPart = Long.parseLong(fractionalStr) + 1;
        
        // Combine parts
        long result = (integerPart << FRAC_BITS) + ((fractionalPart << FRAC_BITS) / FRACTION_SCALE);
        
        if (startPos == 1) {  // If was negative
            result = -result;
        }
        
        return result;
    }
    
    // Return maximum of two values
    public static final long max(long a, long b) {
        return a >= b ? a : b;
    }
    
    // Fixed-point multiplication
    public static final long multiply(long a, long b) {
        boolean negativeResult = false;
        int shift = FRAC_BITS;
        long mask = FRAC_MASK;
        
        // Fast path: either operand has no fractional part
        if ((a & mask) == ZERO) {
            // An operand with no fraction bits is a whole number, so a plain integer multiply is
            // exact. toFixed(2) times x gives 2 * x.
            return (a >> shift) * b;
        }
        if ((b & mask) == ZERO) {
            return (b >> shift) * a;
        }
        
        // Check if result should be negative
        if ((a < ZERO && b > ZERO) || (a > ZERO && b < ZERO)) {
            negativeResult = true;
        }
        
        // Work with positive values
        if (a < ZERO) {
            a = -a;
        }
        if (b < ZERO) {
            b = -b;
        }
        
        // Adjust shift to prevent overflow
        while (max(a, b) >= (1L << (63 - shift))) {
            // Both operands lose low bits until they fit below 2^(63 - shift). The product stays
            // in range at the cost of precision, and the result is shifted back afterwards.
            a >>= 1;
            b >>= 1;
            mask >>= 1;
            shift--;
        }
        
        // Perform multiplication
        long aInt = a >> shift;
        long aFrac = a & mask;
        long bInt = b >> shift;
        long bFrac = b & mask;
        
        // This is the product of (integer + fraction) pairs, worked out separately so that no
        // partial product exceeds 64 bits.
        long result = (aInt * bInt << shift) + (aFrac * bFrac >> shift) + ((a & ~mask) * bFrac >> shift) + (aFrac * (b & ~mask) >> shift);
        
        // Adjust for remaining fractional bits
        result <<= FRAC_BITS - shift;
        
        // A product that wraps to a negative value is reported as an ArithmeticException instead
        // of being returned.
        if (result < ZERO) {
            throw new ArithmeticException("Overflow");
        }
        if (negativeResult) {
            result = -result;
        }
        
        return result;
    }
    
    // Fixed-point division
    public static final long divide(long a, long b) {
        boolean negativeResult = false;
        int shift = FRAC_BITS;
        
        // Fast path: divisor is 1
        if (b == ONE) {
            return a;
        }
        
        // Fast path: divisor has no fractional part
        if ((b & FRAC_MASK) == ZERO) {
            // Integer division truncates toward zero, which works for either sign.
            return a / (b >> shift);
        }
        
        // Check if result should be negative
        if ((a < ZERO && b > ZERO) || (a > ZERO && b < ZERO)) {
            negativeResult = true;
        }
        
        // Work with positive values
        if (a < ZERO) {
            a = -a;
        }
        if (b < ZERO) {
            b = -b;
        }
        
        // Adjust shift to prevent overflow
        while (max(a, b) >= (1L << (63 - shift))) {
            a >>= 1;
            b >>= 1;
            shift--;
        }
        
        // Perform division
        long result = ((a << shift) / b) << (FRAC_BITS - shift);
        
        if (negativeResult) {
            result = -result;
        }
        
        return result;
    }
    
    // Sine of an angle given in radians
    public static final long sin(long angle) {
        // Convert to degrees in the 0-360 range
        long normalizedAngle = multiply(angle, divide(toFixed(180L), PI)) % toFixed(360L);
        // Java's % keeps the dividend's sign, so negative degrees are moved into the range 0 to
        // 360.
        if (normalizedAngle < 0L) {
            normalizedAngle = toFixed(360L) + normalizedAngle;
        }
        
        // Apply symmetry properties
        long reducedAngle = normalizedAngle;
        // Symmetry folds the angle into the range -90 to 90 degrees. For example, -3.6 degrees
        // normalises to 356.4 and folds back to -3.6.
        if (normalizedAngle >= toFixed(90L) && normalizedAngle < toFixed(270L)) {
            reducedAngle = toFixed(180L) - normalizedAngle;
        } else if (normalizedAngle >= toFixed(270L) && normalizedAngle < toFixed(360L)) {
            reducedAngle = -(toFixed(360L) - normalizedAngle);
        }
        
        // Odd polynomial approximation in quarter turns, evaluated with Horner's method
        long x = reducedAngle / 90L;
        // x is the folded angle in quarter turns, between -1 and 1. For -3.6 degrees it is -0.04.
        long x2 = multiply(x, x);
        
        long result = multiply(multiply(multiply(multiply(
            -73190L, x2) + 
            1333581L, x2) - 
            10836755L, x2) + 
            26353564, x);
        
        return result;
    }
    
    // Cosine function using sin(PI / 2 - x)
    public static final long cos(long angle) {
        // The argument is in radians, like sin's.
        return sin(PI / 2L - angle);
    }
}
