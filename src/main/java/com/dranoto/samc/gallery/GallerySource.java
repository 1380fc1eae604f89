/*
 * Keeps the gallery's groups in a list kept sorted as they are added, plus a list of root
 * directories and the group selected last. addGroup and getGroup lock on the group list, so
 * concurrent adds and lookups don't interleave. getGalleryGroups, getGroupCount and getGrooupAt
 * read without that lock, and the roots list has no locking at all.
 */
package com.dranoto.samc.gallery;

import java.io.File;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

public class GallerySource {
    private static final String TAG = GallerySource.class.getCanonicalName();
    private List<File> roots = null;

    private List<GalleryGroup> galleryGroups;
    private GalleryGroup lastSelectedGroup;

    public GallerySource() {
        galleryGroups = new ArrayList<>();
        roots = new ArrayList<>();
    }

    /**
     * Inserts before the first group that compares greater than the new one, so a list built only
     * through this method stays in compareTo order. A group equal to existing ones goes after
     * them, and with no greater group it is appended.
     */
    void addGroup(GalleryGroup galleryGroup) {
        synchronized (galleryGroups) {
            int pos = -1;
            for (int i = 0; i < galleryGroups.size(); i++) {
                if (galleryGroups.get(i).compareTo(galleryGroup) > 0) {
                    pos = i;
                    break;
                }
            }
            if (pos >= 0)
                galleryGroups.add(pos, galleryGroup);
            else
                galleryGroups.add(galleryGroup);
        }
    }

    /**
     * Returns the live list, so callers see later additions and share the lock used above.
     */
    List<GalleryGroup> getGalleryGroups() {
        return galleryGroups;
    }

    public int getGroupCount() {
        return galleryGroups.size();
    }

    public GalleryGroup getGrooupAt(int index) {
        return galleryGroups.get(index);
    }

    /**
     * Matches on text: a group is returned when its date prints the same as d, and for this
     * java.sql.Date argument that text is the yyyy-mm-dd day. Returns null when no group matches.
     */
    public GalleryGroup getGroup(Date d) {
        synchronized (galleryGroups) {
            for (GalleryGroup group : galleryGroups) {
                if (group.getDate().toString().equals(d.toString()))
                    return group;
            }
        }

        return null;
    }

    public void addRoot(File object) {
        roots.add(object);
    }

    public int getRootCount() {
        return roots.size();
    }

    public File getRootAt(int i) {
        return roots.get(i);
    }

    public void clearRoots() {
        roots.clear();
    }

    public GalleryGroup getLastSelectedGroup() {
        return lastSelectedGroup;
    }

    public void setLastSelectedGroup(GalleryGroup lastSelectedGroup) {
        this.lastSelectedGroup = lastSelectedGroup;
    }

}
