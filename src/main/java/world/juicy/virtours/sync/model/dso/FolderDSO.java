/*
 * Describes one node of a folder tree: its display data, media references, child folders and the
 * tours it contains. The class has no constructor or setters, so every field gets its value from
 * outside the class or keeps its Java default. The getters return the lists as held, without
 * copying, and a list that was never filled is null.
 */
package world.juicy.virtours.sync.model.dso;

import java.util.List;

public class FolderDSO
{
	private long id;
	private String title;
	private String thumbnailId;
	private boolean visible;
	private boolean isPublic;
	private String environmentalAudioId;
	private int environmentalAudioSize;
	private String imageBackgroundId;
	private int imageBackgroundSize;
	private List<FolderDSO> children;
	private List<TourDSO> tours;

	public long getId() {
		return this.id;
	}

	public String getTitle() {
		return this.title;
	}

	public String getThumbnailId() {
		return this.thumbnailId;
	}

	public boolean isVisible() {
		return this.visible;
	}

	public boolean isPublic() {
		return this.isPublic;
	}

	public String getEnvironmentalAudioId() {
		return this.environmentalAudioId;
	}

	public int getEnvironmentalAudioSize() {
		return this.environmentalAudioSize;
	}

	/**
	 * The getter says "BackgroundImage", but the field it reads is imageBackgroundId. The same
	 * holds for the size getter below.
	 */
	public String getBackgroundImageId() {
		return this.imageBackgroundId;
	}

	public int getBackgroundImageSize() {
		return this.imageBackgroundSize;
	}

	public List<FolderDSO> getChildren() {
		return this.children;
	}

	public List<TourDSO> getTours() {
		return this.tours;
	}
}
