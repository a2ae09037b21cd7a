/*
 * Kinds of blob operation, each carrying its own name as its string value.
 */
package world.juicy.virtours.sync.model.blob;

public enum BlobOperationType {

	INSERT("INSERT"),
	DELETE("DELETE"),
	DOWNLOAD("DOWNLOAD");
	
	private String value;
	
	BlobOperationType(String value) {
		this.value = value;
	}
	
	public String getValue() {
		return value;
	}

	/**
	 * Unknown strings fall back to DOWNLOAD, so "UPLOAD" gives DOWNLOAD; a null argument makes the
	 * string switch throw NullPointerException.
	 */
	public static BlobOperationType fromString(String representation) {
		BlobOperationType result = DOWNLOAD;
		switch (representation) {
		case "INSERT":
			result = INSERT;
			break;
		case "DELETE":
			result = DELETE;
			break;
		}
		return result;
	}
}
