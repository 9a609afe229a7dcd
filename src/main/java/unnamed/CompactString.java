/*
 * Stores text as bytes in one of two layouts: two big-endian bytes per char, or one byte per char
 * with values above 127 mapped through Bootstrap.encodeChar and decodeChar. Buffers from the
 * capacity constructor are mutable and take append and setCharAt writes in place. format, copy and
 * concat instead build a new non-mutable instance sized to fit. copyChars moves chars for append,
 * format and copy, and widens one-byte text when the target is two-byte.
 */
package unnamed;

public final class CompactString {

    byte[] data;

    int offset;

    /**
     * Counts chars, not bytes; as a short it wraps above 32767.
     */
    short charCount;

    // Low 7 bits: 0 means two bytes per char, otherwise one byte per char; the high bit marks a mutable buffer.
    byte encoding;

    /**
     * Scratch space for append(int), made on first use: 11 bytes fit ten digits and a minus sign.
     */
    private byte[] digits;

    /**
     * Returns the bytes written, sized by dstEncoding, so 3 chars into the two-byte layout give 6.
     * Equal layouts, or one-byte into one-byte, are copied directly. Otherwise each source byte is
     * one char, values above 127 go through Bootstrap.decodeChar, and each char is written as two
     * big-endian bytes.
     */
    private static int copyChars(byte[] src, int srcOffset, byte[] dst, int dstOffset, short length, int srcEncoding, int dstEncoding) {
        int byteLength = dstEncoding == 0 ? (length << 1) : length;

        if (srcEncoding == dstEncoding || (srcEncoding == 1 && dstEncoding != 0)) {
            System.arraycopy(src, srcOffset, dst, dstOffset, byteLength);
        } else {
            for (int i = srcOffset; i < srcOffset + length; i++) {
                short ch = (short) (src[i] & 255);
                if (ch > 127) {
                    ch = Bootstrap.decodeChar(ch);
                }
                dst[dstOffset++] = (byte) (ch >> 8);
                dst[dstOffset++] = (byte) ch;
            }
        }

        return byteLength;
    }

    public CompactString() {
    }

    /**
     * Makes an immutable one-byte string; the byte cast keeps only each char's low 8 bits, with no
     * encodeChar mapping.
     */
    private CompactString(String source) {
        encoding = 1;
        offset = 0;
        charCount = (short) source.length();
        data = new byte[charCount];
        for (int i = 0; i < charCount; i++) {
            data[i] = (byte) source.charAt(i);
        }
    }

    /**
     * -128 sets only the mutable bit, so the layout is two-byte and capacity 20 allocates 40
     * bytes. Nothing grows data, so capacity bounds all appends.
     */
    public CompactString(int capacity) {
        encoding = -128;
        data = new byte[capacity << 1];
        offset = 0;
        charCount = 0;
    }

    private boolean isMutable() {
        return (encoding & -128) != 0;
    }

    public final CompactString append(CompactString other) {
        if (!isMutable()) {
            return this;
        }

        byte dstEncoding = (byte) (encoding & 127);
        byte srcEncoding = (byte) (other.encoding & 127);

        // Rejects only a two-byte source going into a one-byte buffer, returning this unchanged.
        if (srcEncoding != dstEncoding && srcEncoding != 1 && dstEncoding != 0) {
            return this;
        }

        int base = offset;
        int begin = dstEncoding == 0 ? (charCount << 1) : charCount;

        copyChars(other.data, other.offset, data, base + begin, other.charCount, srcEncoding, dstEncoding);
        charCount = (short) (charCount + other.charCount);
        return this;
    }

    public final CompactString append(String text) {
        if (!isMutable()) {
            return this;
        }

        short begin = charCount;
        charCount = (short) (charCount + text.length());
        for (int i = 0; i < text.length(); i++) {
            setCharAt(begin + i, text.charAt(i));
        }
        return this;
    }

    public final CompactString append(int value) {
        if (!isMutable()) {
            return this;
        }

        if (digits == null) {
            digits = new byte[11];
        }

        int last = 10;
        // A long lets Integer.MIN_VALUE be negated without overflow.
        long remainder = value;
        if (value < 0) {
            remainder = -remainder;
        }

        // Fills all 11 slots from the right, and last ends at the leftmost non-'0' digit. For
        // -305, slots 8 to 10 hold 3, 0 and 5, last is 8, the sign goes to slot 7 and digitCount
        // is 4. For 0, last stays 10 and a single '0' is written.
        for (int i = 10; i >= 0; i--) {
            digits[i] = (byte) (remainder % 10L | 48L);
            remainder /= 10L;
            if (digits[i] != 48) {
                last = i;
            }
        }

        if (value < 0) {
            digits[--last] = 45;
        }

        short digitCount = (short) (11 - last);
        byte dstEncoding = (byte) (encoding & 127);
        int base = offset;
        int begin = dstEncoding == 0 ? (charCount << 1) : charCount;

        copyChars(digits, last, data, base + begin, digitCount, 1, dstEncoding);
        charCount = (short) (charCount + digitCount);
        return this;
    }

    /**
     * Does not check index against charCount or capacity. A one-byte layout maps chars above 127
     * through Bootstrap.encodeChar; a two-byte layout stores the char big-endian.
     */
    public final void setCharAt(int index, char value) {
        if (!isMutable()) {
            return;
        }

        byte dstEncoding = (byte) (encoding & 127);
        short ch = (short) value;
        if (ch > 127 && dstEncoding != 0) {
            ch = Bootstrap.encodeChar(ch);
        }

        int pos = offset + (dstEncoding == 0 ? (index << 1) : index);
        if (dstEncoding == 0) {
            data[pos++] = (byte) (ch >> 8);
        }
        data[pos] = (byte) ch;
    }

    /**
     * Reverses setCharAt's mapping for one-byte text; two-byte units are returned as stored.
     */
    public final char charAt(int index) {
        short ch = rawAt(index);
        if (ch > 127 && (encoding & 127) != 0) {
            return (char) Bootstrap.decodeChar(ch);
        }
        return (char) ch;
    }

    final short rawAt(int index) {
        if ((encoding & 127) == 0) {
            int pos = offset + (index << 1);
            return (short) ((data[pos] & 255) << 8 | data[pos + 1] & 255);
        }
        return (short) (data[offset + index] & 255);
    }

    // Replaces each backslash-digit placeholder with the matching argument; a doubled backslash becomes one.
    private CompactString format(CompactString[] arguments) {
        byte resultByteChars = (byte) (encoding & 127);
        CompactString result = new CompactString();
        result.encoding = resultByteChars;
        result.offset = 0;

        // Size guess: each argument replaces a two-char placeholder, so it adds its length minus
        // 2, floored at 0. Any shortfall grows the array later, and the end trims it.
        int extra = 0;
        for (int i = 0; i < arguments.length; i++) {
            if (arguments[i] != null) {
                extra += arguments[i].charCount - 2;
                byte argEncoding = (byte) (arguments[i].encoding & 127);
                // A two-byte argument forces a two-byte result so none of its chars are narrowed.
                if (argEncoding != result.encoding && argEncoding != 1) {
                    result.encoding = 0;
                }
            }
        }

        int shift = result.encoding == 0 ? 1 : 0;
        if (extra < 0) {
            extra = 0;
        }
        result.data = new byte[(extra + charCount) << shift];

        int outPos = 0;
        int segStart = 0;
        int readShift = resultByteChars == 0 ? 1 : 0;

        for (int i = 0; i < charCount; i++) {
            int inPos = offset + (i << readShift);
            short ch;
            if (resultByteChars == 0) {
                ch = (short) ((data[inPos] & 255) << 8 | data[inPos + 1] & 255);
            } else {
                ch = (short) (data[inPos] & 255);
            }

            if (ch != 92) {
                continue;
            }

            short copyCount = (short) (i - segStart);
            if (outPos + (copyCount << shift) > result.data.length) {
                byte[] grown = new byte[outPos + (copyCount << shift)];
                System.arraycopy(result.data, 0, grown, 0, outPos);
                result.data = grown;
            }
            outPos += copyChars(data, offset + (segStart << readShift), result.data, outPos, copyCount, resultByteChars, result.encoding);

            // segStart moves to the backslash and i to the next char. If that char is neither a
            // backslash nor in 48 to 90, the pair stays in the pending run and is copied
            // literally; a lone trailing backslash is copied the same way.
            segStart = i++;
            if (i < charCount) {
                int nextPos = inPos + (1 << readShift);
                short next;
                if (resultByteChars == 0) {
                    next = (short) ((data[nextPos] & 255) << 8 | data[nextPos + 1] & 255);
                } else {
                    next = (short) (data[nextPos] & 255);
                }

                // Restarting the run at the second backslash outputs one backslash, and the loop's
                // i++ skips it as an escape.
                if (next == 92) {
                    segStart = i;
                } else if (next >= 48 && next <= 90) {
                    // The placeholder char minus 48 is the argument index, so 0 selects
                    // arguments[0]; segStart then skips both placeholder chars.
                    int argIndex = next - 48;
                    if (outPos + (arguments[argIndex].charCount << shift) > result.data.length) {
                        byte[] grown = new byte[outPos + (arguments[argIndex].charCount << shift)];
                        System.arraycopy(result.data, 0, grown, 0, outPos);
                        result.data = grown;
                    }
                    outPos += copyChars(arguments[argIndex].data, arguments[argIndex].offset, result.data, outPos, arguments[argIndex].charCount, (byte) (arguments[argIndex].encoding & 127), result.encoding);
                    segStart = i + 1;
                }
            }
        }

        // For a, backslash, 0, b with argument XY, the runs give a, XY and b, so outPos ends at 4
        // and the result is aXYb.
        short tailCount = (short) (charCount - segStart);
        if (outPos + (tailCount << shift) > result.data.length) {
            byte[] grown = new byte[outPos + (tailCount << shift)];
            System.arraycopy(result.data, 0, grown, 0, outPos);
            result.data = grown;
        }

        outPos += copyChars(data, offset + (segStart << readShift), result.data, outPos, tailCount, resultByteChars, result.encoding);

        if (outPos < result.data.length) {
            byte[] trimmed = new byte[outPos];
            System.arraycopy(result.data, 0, trimmed, 0, outPos);
            result.data = trimmed;
        }

        result.charCount = (short) (outPos >> shift);
        return result;
    }

    public final String toString() {
        StringBuffer sb = new StringBuffer(charCount);
        for (int i = 0; i < charCount; i++) {
            sb.append(charAt(i));
        }
        return sb.toString();
    }

    /**
     * The appended empty string is always one-byte, so the result keeps this layout. The masked
     * encoding drops the mutable bit, and the array holds only charCount chars.
     */
    public final CompactString copy() {
        CompactString other = new CompactString("");
        byte thisEnc = (byte) (encoding & 127);
        byte otherEnc = (byte) (other.encoding & 127);
        CompactString result = new CompactString();
        result.charCount = (short) (charCount + other.charCount);
        result.offset = 0;
        if (thisEnc == otherEnc || otherEnc == 1) {
            result.encoding = thisEnc;
        } else {
            result.encoding = 0;
        }

        result.data = new byte[result.encoding == 0 ? (result.charCount << 1) : result.charCount];
        int mid = copyChars(data, offset, result.data, 0, charCount, thisEnc, result.encoding);
        copyChars(other.data, other.offset, result.data, mid, other.charCount, otherEnc, result.encoding);
        return result;
    }

    public final int length() {
        return charCount;
    }

    public final int getEncoding() {
        return encoding & 127;
    }

    /**
     * Formats with text as argument 0: backslash-0 placeholders become text and doubled
     * backslashes collapse. Text is not otherwise appended.
     */
    public final CompactString concat(String text) {
        CompactString[] args = new CompactString[1];
        args[0] = new CompactString(text);
        return format(args);
    }

    /**
     * Works like concat(String), but other keeps its own layout and widens the result if it is
     * two-byte.
     */
    public final CompactString concat(CompactString other) {
        CompactString[] args = new CompactString[1];
        args[0] = other;
        return format(args);
    }

    /**
     * Sets charCount without touching data. The caller keeps length within capacity, and
     * shortening leaves old bytes for later appends to overwrite.
     */
    public final void setLength(int length) {
        if (!isMutable()) {
            return;
        }

        charCount = (short) length;
    }
}
