/*
 * Mutable description of one blob operation: an operation type, the blob and tour it belongs to, a
 * queue type, a priority, MIME type, video flag, media category and estimated size. Fields start
 * at sentinel defaults (null id, priority 50, size -1) and are filled in through setters.
 */
package world.juicy.virtours.sync.model.blob;

import world.juicy.virtours.sync.panic.RuntimeExceptionHandler;

public class BlobOperation {

	/**
	 * Sentinel for an id not yet assigned; because it is null, an unassigned id is detected with a
	 * null check.
	 */
	public static final String INVALID_ID = null;
	/**
	 * Sentinel meaning no size estimate has been set; estimatedSize holds this value until
	 * setEstimatedSize is called.
	 */
	public static final long INVALID_SIZE = -1;

	// ordering
	public static final int PRIORITY_DEFAULT = 50;
	public static final int PRIORITY_HIGH = 75;
	public static final int PRIORITY_LOW = 25;

	public static final long THUMBNAIL_FORFAIT_SIZE = 100 * 1000; 


	private String id = INVALID_ID;
	private BlobOperationType type;
	private String blobName;
	private String tourId;
	private QueueType queueType;
	private int priority = PRIORITY_DEFAULT;
	private String mimeType;
	private boolean videoBlob;
	private CommonType commonType;
	private long estimatedSize = INVALID_SIZE;
	
	public enum CommonType {
		AUDIO("audio"),
		IMAGE("images");
		
		private String value;
		
		CommonType ( String value ){
			this.value = value;
		}
		
		public String getValue() { return value; }
		
		/**
		 * Matches only the exact lowercase strings that getValue returns; a null value throws
		 * NullPointerException, and any other string is passed to RuntimeExceptionHandler, after
		 * which null is returned if control comes back.
		 */
		public static CommonType fromValue( String value ) {
			if ( value.equals ( "audio" ) )
				return CommonType.AUDIO;
			else if ( value.equals ( "images" ) )
				return CommonType.IMAGE;
			RuntimeExceptionHandler.Instance().mThrow("QueueType::fromValue: unknown type (" + value + ")");
			return null;
		}
	}
	
	public String getId() {
		return id;
	}
	public BlobOperationType getType() {
		return type;
	}
	public String getBlobName() {
		return blobName;
	}
	public String getTourId() {
		return tourId;
	}
	public QueueType getQueueType() {
		return queueType;
	}
	public int getPriority() {
		return priority;
	}
	public String getMimeType() {
		return mimeType;
	}
	public boolean isVideoBlob() {
		return videoBlob;
	}
	public CommonType getCommonType() { return commonType; }
	public long getEstimatedSize() { return estimatedSize; }

	public void setId(String id) {
		this.id = id;
	}
	/**
	 * Stores a numeric id as its decimal string, so setId(42L) and setId("42") leave the same id.
	 */
	public void setId(long id_) {
		this.id = String.valueOf(id_);
	}
	public void setType(BlobOperationType type) {
		this.type = type;
	}
	public void setBlobName(String blobName) {
		this.blobName = blobName;
	}
	public void setTourId(String tourId) {
		this.tourId = tourId;
	}
	public void setQueueType(QueueType queueType) {
		this.queueType = queueType;
	}
	public void setPriority(int priority) {
		this.priority = priority;
	}
	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}
	public void setVideoBlob(boolean videoBlob) { this.videoBlob = videoBlob; }
	public void setCommonType(CommonType commonType) { this.commonType = commonType; }
	public void setEstimatedSize(long size) { this.estimatedSize = size; }
}
