/*
 * A plain mutable model of a folder tree: each folder holds its own tours and subfolders, and
 * getAllTours walks the tree to collect every tour.
 */
package world.juicy.virtours.sync.model.core;

import java.util.ArrayList;
import java.util.List;

import world.juicy.virtours.sync.model.core.tour.Tour;

/**
 * Model of one folder of the tour data, filled from a FolderDSO by ModelUtils.toFolder. The
 * subfolder and tour lists are never null.
 */
public class Folder {

	private long id;
	private String title;
	private String thumbnailId;
	private boolean visible;
	private boolean isPublic;
	private String environmentalAudioId;
	private int environmentalAudioSize;
	private String backgroundImageId;
	private int backgroundImageSize;
	/**
	 * Both lists start empty, and their setters replace null with a new empty list, so callers can
	 * iterate without null checks.
	 */
	private List<Folder> subfolders = new ArrayList<>();
	private List<Tour> tours = new ArrayList<>();

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getThumbnailId() {
		return thumbnailId;
	}

	public void setThumbnailId(String thumbnailId) {
		this.thumbnailId = thumbnailId;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isPublic() {
		return isPublic;
	}

	public void setPublic(boolean isPublic) {
		this.isPublic = isPublic;
	}

	public String getEnvironmentalAudioId() {
		return environmentalAudioId;
	}

	public void setEnvironmentalAudioId(String environmentalAudioId) {
		this.environmentalAudioId = environmentalAudioId;
	}

	public int getEnvironmentalAudioSize() {
		return environmentalAudioSize;
	}

	public void setEnvironmentalAudioSize(int environmentalAudioSize) {
		this.environmentalAudioSize = environmentalAudioSize;
	}

	public String getBackgroundImageId() {
		return backgroundImageId;
	}

	public void setBackgroundImageId(String backgroundImageId) {
		this.backgroundImageId = backgroundImageId;
	}

	public int getBackgroundImageSize() {
		return backgroundImageSize;
	}

	public void setBackgroundImageSize(int backgroundImageSize) {
		this.backgroundImageSize = backgroundImageSize;
	}

	public List<Folder> getSubfolders() {
		return subfolders;
	}

	public void setSubfolders(List<Folder> subfolders) {
		// The list passed in is kept as given, so later changes to it show through getSubfolders.
		this.subfolders = subfolders != null ? subfolders : new ArrayList<Folder>();
	}

	public List<Tour> getTours() {
		return tours;
	}

	public void setTours(List<Tour> tours) {
		// As with subfolders, the list passed in is kept as given and null becomes an empty list.
		this.tours = tours != null ? tours : new ArrayList<Tour>();
	}

	/**
	 * The tours of this folder followed by those of every subfolder, depth first.
	 */
	public List<Tour> getAllTours() {
		// A new list, so adding to the result never changes this folder's tours. A folder with
		// tour t1 and a subfolder holding t2 gives [t1, t2].
		List<Tour> result = new ArrayList<>(tours);
		for (Folder subfolder : subfolders) {
			// Recursion puts each subfolder's whole subtree in place before the next subfolder.
			result.addAll(subfolder.getAllTours());
		}
		return result;
	}
}
