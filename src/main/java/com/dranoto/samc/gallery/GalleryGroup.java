/*
 * Holds the videos of one source for one date, kept in order by inserting each item at its sorted
 * position. Groups compare by date in reverse, so sorting a list of groups puts the newest date
 * first. The first item supplies the group's thumbnail.
 */
package com.dranoto.samc.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.format.DateFormat;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

public class GalleryGroup implements Comparable<GalleryGroup> {
	private Date date;
    private List<GalleryItem> galleryItems;
    private GallerySource gallerySource;
	
    GalleryGroup(GallerySource gallerySource, Date date) {
    	galleryItems = new ArrayList<GalleryItem>();
    	this.gallerySource = gallerySource;
    	this.date = date;
    }
    
    void clearAllItem() {
    	galleryItems.clear();
    }
    
    void addItem(GalleryItem item) {
		// Inserts before the first item that compares greater, which keeps ascending order and
		// places an item after any equal items. Example: adding 5 to [3, 7] finds 7 at index 1 and
		// gives [3, 5, 7].
		int index = -1;
		for (int i = 0; i < galleryItems.size(); i++) {
			if (galleryItems.get(i).compareTo(item) > 0) {
				index = i;
				break;
			}
		}
		if (index >= 0)
			galleryItems.add(index, item);
		else
			galleryItems.add(item);
    }
    
    void removeItem(GalleryItem item) {
    	galleryItems.remove(item);
    }

    public GalleryItem getItemAt(int position) {
    	return galleryItems.get(position);
    }
    
    public int getItemCount() {
    	return galleryItems.size();
    }
    
    public Bitmap getThumbnail() {
    	// An empty group returns null here, while getFirstItem throws on an empty list.
    	if (galleryItems.size() > 0)
    		return galleryItems.get(0).getThumbnail();
    	return null;
    }
    
    public String getDateStr(Context context) {
    	// Uses the device's short date format for the current locale.
    	return DateFormat.getDateFormat(context).format(date);
    }
    
    public Date getDate() {
    	return date;
    }
    
    public int indexOf(GalleryItem galleryItem) {
    	return galleryItems.indexOf(galleryItem);
    }

	@Override
	public int compareTo(GalleryGroup another) {
		// The operands are reversed, so later dates sort first.
		return another.date.compareTo(date);
	}
	
	public GallerySource getGallerySource() {
		return gallerySource;
	}
	
	public GalleryItem getFirstItem() {
		return galleryItems.get(0);
	}
}
