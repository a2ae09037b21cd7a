/*
 * Queue types with two fixed encodings: the ints 1 and 2, and the strings "none" and
 * "panoramaimageprocessing". Each from method inverts its to method; unmatched input goes to
 * RuntimeExceptionHandler and then returns null or -1.
 */
package world.juicy.virtours.sync.model.blob;

import world.juicy.virtours.sync.panic.RuntimeExceptionHandler;

public enum QueueType {
    QueueTypeNone,
    QueueTypeEquirectangular;

    private static final String QueueNone = "none";
    private static final String QueueEquirectangular = "panoramaimageprocessing";

    /**
     * Numbering starts at 1, not 0, so 0 is not a valid stored value and fromInt(0) takes the
     * error path.
     */
    public int toInt() {
        switch (this) {
            case QueueTypeNone:
                return 1;
            case QueueTypeEquirectangular:
                return 2;
        }

        RuntimeExceptionHandler.Instance().mThrow("QueueType::toInt: unknown type (" + this + ")");
        return -1;
    }

    public static QueueType fromInt(int value) {
        switch (value) {
            case 1:
                return QueueTypeNone;
            case 2:
                return QueueTypeEquirectangular;
        }

        RuntimeExceptionHandler.Instance().mThrow("QueueType::fromInt: unknown type (" + value + ")");
        return null;
    }

    /**
     * Returns the wire string, not the constant name, so concatenating or logging a QueueType
     * shows "none" rather than QueueTypeNone.
     */
    @Override
    public String toString() {
        switch(this) {
            case QueueTypeNone:    		return QueueNone;
            case QueueTypeEquirectangular:	return QueueEquirectangular;
        }

        RuntimeExceptionHandler.Instance().mThrow("QueueType::toString: unknown type (" + this + ")");
        return null;
    }

    /**
     * Does a case-sensitive exact match against the two strings toString produces; null input
     * throws NullPointerException from the switch.
     */
    public static QueueType fromString(String value) {
        switch (value) {
            case QueueNone:
                return QueueType.QueueTypeNone;

            case QueueEquirectangular:
                return QueueType.QueueTypeEquirectangular;

            default:
                break;
        }

        RuntimeExceptionHandler.Instance().mThrow("QueueType::fromString: unknown type (" + value + ")");
        return null;
    }
}
