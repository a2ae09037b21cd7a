/*
 * Outcome of a blob sync: full success, partial failure or failure. It converts both ways to a
 * string equal to the constant's name and to an int 0, 1 or 2. Each fromX method inverts the
 * matching toX; unmatched input is passed to RuntimeExceptionHandler and then yields null or -1.
 */
package world.juicy.virtours.sync.model.blob;

import world.juicy.virtours.sync.panic.RuntimeExceptionHandler;

public enum BlobSynchResult {

	bsrSuccess,
	bsrPartialFailure,
	bsrFailure;
	
	private static final String BSR_SUCCESS = "bsrSuccess";
	private static final String BSR_PARTIALFAILURE = "bsrPartialFailure";
	private static final String BSR_FAILURE = "bsrFailure";
	
    @Override
    public String toString() {
        switch(this) {
            case bsrSuccess:    		return BSR_SUCCESS;
            case bsrPartialFailure:		return BSR_PARTIALFAILURE;
            case bsrFailure:  		 	return BSR_FAILURE;
        }

        // Reached only if a constant has no case above, so a new constant needs a case in all four
        // switches.
        RuntimeExceptionHandler.Instance().mThrow("BlobSynchResylt::toString: unknown enum value (" + this + ")");
        return null;
    }

	/**
	 * Input must match exactly, including case: "bsrSuccess" maps back but "BSRSUCCESS" does not,
	 * and null makes the switch throw NullPointerException.
	 */
	public static BlobSynchResult fromString(String string) {
		switch (string) {
		case BSR_SUCCESS:
            return BlobSynchResult.bsrSuccess;

        case BSR_PARTIALFAILURE:
            return BlobSynchResult.bsrPartialFailure;

        case BSR_FAILURE:
            return BlobSynchResult.bsrFailure;

        default:
            break;
        }

        RuntimeExceptionHandler.Instance().mThrow("BlobSynchResylt::fromString: unknown enum value (" + string + ")");
        return null;
	}
	
	/**
	 * The numbers are fixed by hand instead of taken from ordinal(), so reordering the constants
	 * does not change the stored values.
	 */
	public int toInt() {
		switch (this) {
		case bsrSuccess:
			return 0;
		case bsrPartialFailure:
			return 1;
		case bsrFailure:
			return 2;
		}
		
		RuntimeExceptionHandler.Instance().mThrow("BlobSynchResylt::toInt: unknown enum value (" + this + ")");
        return -1;
	}
	
	public static BlobSynchResult fromInt(int value) {
		switch (value) {
		case 0:
			return BlobSynchResult.bsrSuccess;
		case 1:
			return BlobSynchResult.bsrPartialFailure;
		case 2:
			return BlobSynchResult.bsrFailure;
		}

        RuntimeExceptionHandler.Instance().mThrow("BlobSynchResult::fromInt: unknown enum value (" + value + ")");
        return null;
	}
}
