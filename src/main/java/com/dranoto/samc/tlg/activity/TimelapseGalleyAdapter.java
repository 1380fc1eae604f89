/*
 * Builds a list adapter whose rows are timelapse folders, each a directory of image frames, and
 * draws every row with a thumbnail, start time, frame count, estimated duration and a date
 * heading. The constructor fills timelapseList once. On API 29 and up it derives folder paths from
 * MediaStore image rows under the download folder name; below that it lists subdirectories of the
 * download folder on disk. It then sorts the list in descending order of a path key. getView reads
 * each row's frames again at bind time, and the remove button stores the row position in the
 * application's item store before asking the gallery activity to show its delete dialog.
 */
package com.dranoto.samc.tlg.activity;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranoto.samc.R;
import com.dranoto.samc.activity.SamcActivity;
import com.dranoto.samc.util.ContextUtil;
import com.dranoto.samc.util.StorageManagerUtil;

import java.io.File;
import java.io.FileFilter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class TimelapseGalleyAdapter extends BaseAdapter {

    private static String TAG = "com.dranoto.samc.tlg.activity.TimelapseGalleyAdapter";
    /**
     * Row source for getCount, getItem and getView. A position indexes straight into it, so the
     * order left by the constructor's sort is the on-screen order and also the position handed to
     * the delete dialog.
     */
    private List<File> timelapseList = new ArrayList<>();
    /**
     * Parses the first 14 characters of a name as year, month, day, hour, minute and second
     * digits. SimpleDateFormat keeps mutable state, so this shared static instance must only be
     * used from one thread at a time.
     */
    private final static SimpleDateFormat yyyyMMddHHmmss = new SimpleDateFormat("yyyyMMddHHmmss");

    /**
     * Locale-aware formats taken from the activity: dateFormat renders group headings and
     * timeFormat renders each row's start time.
     */
    private DateFormat dateFormat;
    private DateFormat timeFormat;

    public TimelapseGalleyAdapter(SamcActivity activity) {
        dateFormat = android.text.format.DateFormat.getDateFormat(activity);
        timeFormat = android.text.format.DateFormat.getTimeFormat(activity);

        // On the disk branch this holds the download folder path. On the MediaStore branch it
        // comes from a separate query and can be null even when folders were found. It gates the
        // sort and prefixes the fallback sort keys.
        String timelapseFolderPath = null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            timelapseFolderPath = getDownloadFolderPath(activity);
            Log.i(TAG,"::TimelapseGalleyAdapter timelapseFolderPath = " + timelapseFolderPath);
            timelapseList = getTimelapseFolders(activity);
            Log.i(TAG,"::TimelapseGalleyAdapter timelapseList = " + timelapseList);
            // Returning here skips the sort; an empty list simply shows no rows.
            if (timelapseList == null || timelapseList.size() == 0) {
                return;
            }
            Log.i(TAG,"::TimelapseGalleyAdapter timelapseList size = " + timelapseList.size());
        } else {
            File downloadFolder = StorageManagerUtil.getDownloadFolder(activity);
            timelapseFolderPath = downloadFolder.getAbsolutePath();
            // Only directories become rows; loose files in the download folder are ignored.
            File[] timelapses = downloadFolder.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    if (file.isDirectory()) {
                        return true;
                    }
                    return false;
                }
            });
            Log.i(TAG,"::TimelapseGalleyAdapter timelapses = " + timelapses);
            // listFiles yields null when the folder is missing or unreadable, and in that case the
            // list stays empty.
            if (timelapses == null || timelapses.length == 0) {
                return;
            }
            for (int i = 0, l = timelapses.length; i < l; i++) {
                timelapseList.add(timelapses[i]);
            }
        }

        // A null path on the MediaStore branch leaves the folders in the order the query produced
        // them.
        if(timelapseFolderPath == null) {
            return;
        }

        final String finalTimelapseFolder = timelapseFolderPath;
        // Each folder gets a string key. If its name has at least 14 characters and its prefix
        // parses as a timestamp, the key is its absolute path; otherwise the key is the download
        // path, a separator and the name of its first listed entry. Keys are compared as strings
        // and the result is negated, so the larger key comes first.
        Collections.sort(timelapseList, new Comparator<File>() {
            @Override
            public int compare(File file1, File file2) {
                String file1Value = null;
                String file2Value = null;
                try{
                    if ( file1.getName().length() >= 14) {
                        // The parsed Date is discarded; only whether parsing succeeds decides
                        // which key is used.
                        Date date = yyyyMMddHHmmss.parse(file1.getName().substring(0, 14));
                        file1Value = file1.getAbsolutePath();
                    } else {
                        File[] contents1 = file1.listFiles();
						// An empty, non-timestamp folder on the left side is ordered after the
						// other folder.
						if (contents1.length <= 0) {
                            return 1;
                        }
                        File first1 = contents1[0];
                        file1Value = finalTimelapseFolder + File.separator + first1.getName();
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
					// A failed parse falls back to the same first-entry key used for short names.
					File[] contents1 = file1.listFiles();
					if (contents1.length <= 0) {
						return 1;
					}
                    File first1 = contents1[0];
                    file1Value = finalTimelapseFolder + File.separator + first1.getName();
                }

                try{
                    if ( file2.getName().length() >= 14) {
                        Date date = yyyyMMddHHmmss.parse(file2.getName().substring(0, 14));
                        file2Value = file2.getAbsolutePath();
                    } else {
                        File[] contents2 = file2.listFiles();
						// Mirror of the left-side case: an empty right-side folder is ordered
						// after the left one.
						if (contents2.length <= 0) {
                            return -1;
                        }
                        File first2 = contents2[0];
                        file2Value = finalTimelapseFolder + File.separator + first2.getName();
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
					File[] contents2 = file2.listFiles();
					if (contents2.length <= 0) {
						return -1;
					}
                    File first2 = contents2[0];
                    file2Value = finalTimelapseFolder + File.separator + first2.getName();
                }
                
                // Negation turns ascending String order into descending order.
                return file1Value.compareTo(file2Value) * -1;
            }
        });
    }

    /**
     * Turns MediaStore image rows into distinct parent folders. The first 8 characters of a row's
     * display name must appear twice in its DATA path, and the folder is the path cut just before
     * the second occurrence. Example: DATA "/s/d/ABCDEFGH12/ABCDEFGH34.jpg" with name
     * "ABCDEFGH34.jpg" yields "/s/d/ABCDEFGH12".
     */
    private List<File> getTimelapseFolders(Context context) {
        List<File> folders = new ArrayList<>();
        Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.RELATIVE_PATH,
                MediaStore.Images.Media.DISPLAY_NAME
        };
        String folderName = StorageManagerUtil.getDownloadFolderName(context);
        Log.i(TAG, "::getTimelapseFolders folderName = " + folderName);
        // The bound argument makes LIKE a prefix match on RELATIVE_PATH. The trailing % also
        // matches deeper subfolders, and any % or _ inside the folder name acts as a wildcard.
        String selection = MediaStore.Images.Media.RELATIVE_PATH + " LIKE ?";
        String[] selectionArgs = {
                folderName + File.separator + "%",
        };
        // Newest-modified rows come first, so folders are collected in order of their most
        // recently modified frame.
        String sortOrder = MediaStore.Images.Media.DATE_MODIFIED + " DESC";
        try (Cursor cursor = context.getContentResolver().query(
                contentUri,
                projection,
                selection,
                selectionArgs,
                sortOrder
        )) {
            int columnIndexData = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            int columnIndexName = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
            int count = cursor.getCount();
            Log.i(TAG, "::getTimelapseFolders count = " + count);
            List<String> parentFolderPaths = new ArrayList<>();
            while (cursor.moveToNext()) {
                String path = cursor.getString(columnIndexData);
                String name = cursor.getString(columnIndexName);
                Log.i(TAG, "::getTimelapseFolders path = " + path);
                Log.i(TAG, "::getTimelapseFolders name = " + name);
                // Requires display names of at least 8 characters; a shorter name makes substring
                // throw, and nothing here catches it.
                String nameDateFormat = name.substring(0, 8);
                Log.i(TAG, "::getTimelapseFolders nameDateFormat = " + nameDateFormat);
                if (path != null && path.contains(nameDateFormat)) {
                    int index = path.indexOf(nameDateFormat);
                    Log.i(TAG, "::getTimelapseFolders index = " + index);
                    if (index != -1) {
                        // Searching from index + 8 finds the second occurrence. A frame stored
                        // directly in the download folder has only one occurrence and yields no
                        // folder.
                        int index2 = path.indexOf(nameDateFormat, index + 8);
                        Log.i(TAG, "::getTimelapseFolders index2 = " + index2);
                        if (index2 != -1) {
                            String path2 = path.substring(0, index2);
                            // Cutting at the last separator drops the partial file name. In the
                            // example, "/s/d/ABCDEFGH12/" becomes "/s/d/ABCDEFGH12".
                            String parentFolderPath = path2.substring(0, path2.lastIndexOf(File.separator));
                            Log.i(TAG, "::getTimelapseFolders parentFolderPath = " + parentFolderPath);
                            // Many frames share one folder, so each path is added once.
                            // List.contains is a linear scan, so the cost grows with rows times
                            // folders.
                            if (!parentFolderPaths.contains(parentFolderPath)) {
                                parentFolderPaths.add(parentFolderPath);
                                folders.add(new File(parentFolderPath));
                            }
                        }
                    }
                }
            }
        }
        return folders;
    }

    /**
     * Finds the directory that contains the timelapse folders by taking the newest-taken matching
     * row and cutting its DATA path before the first occurrence of the name's 8-character prefix.
     * With the example path above the result is "/s/d". It returns null when no row matches.
     */
    private String getDownloadFolderPath(Context context) {
        String parentFolderPath = null;
        Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.RELATIVE_PATH,
                MediaStore.Images.Media.DISPLAY_NAME
        };
        String folderName = StorageManagerUtil.getDownloadFolderName(context);
        Log.i(TAG, "::getDownloadFolderPath folderName = " + folderName);
        String selection = MediaStore.Images.Media.RELATIVE_PATH + " LIKE ?";
        String[] selectionArgs = {
                folderName + File.separator + "%",
        };
        String sortOrder = MediaStore.Images.Media.DATE_TAKEN + " DESC";
        try (Cursor cursor = context.getContentResolver().query(
                contentUri,
                projection,
                selection,
                selectionArgs,
                sortOrder
        )) {
            int columnIndexData = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            int columnIndexName = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
            int count = cursor.getCount();
            Log.i(TAG, "::getDownloadFolderPath count = " + count);
            while (cursor.moveToNext()) {
                String path = cursor.getString(columnIndexData);
                String name = cursor.getString(columnIndexName);
                Log.i(TAG, "::getDownloadFolderPath path = " + path);
                Log.i(TAG, "::getDownloadFolderPath name = " + name);
                String nameDateFormat = name.substring(0, 8);
                Log.i(TAG, "::getDownloadFolderPath nameDateFormat = " + nameDateFormat);
                if (path != null && path.contains(nameDateFormat)) {
                    int index = path.indexOf(nameDateFormat);
                    Log.i(TAG, "::getDownloadFolderPath index = " + index);
                    if (index != -1) {
                        // Cutting before the first occurrence and then at the last separator
                        // removes the timelapse folder itself, leaving its parent.
                        String path2 = path.substring(0, index);
                        parentFolderPath = path2.substring(0, path2.lastIndexOf(File.separator));
                        Log.i(TAG, "::getDownloadFolderPath parentFolderPath = " + parentFolderPath);
                        // Only the first matching row is used; the loop stops here.
                        break;
                    }
                }
            }
        }
        return parentFolderPath;
    }

    /**
     * Returns one File per MediaStore image row under the given timelapse folder, built from the
     * DATA column, in descending date-taken order. It returns null when no row matches. The array
     * is sized from getCount, so every slot is filled by the loop.
     */
    public static File[] getFilesInTimelapseFolder(Context context, String timelapseDateFolder) {
        Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.RELATIVE_PATH,
                MediaStore.Images.Media.DISPLAY_NAME
        };
        String folderName = StorageManagerUtil.getDownloadFolderName(context);
        // The timelapse folder name is appended to the download folder name to form the
        // RELATIVE_PATH prefix; the same LIKE wildcard rules as above apply.
        String folder = folderName + File.separator + timelapseDateFolder;
        Log.i(TAG, "::getFilesInTimelapseFolder folder = " + folder);
        String selection = MediaStore.Images.Media.RELATIVE_PATH + " LIKE ?";
        String[] selectionArgs = {
                folder + File.separator + "%",
        };
        String sortOrder = MediaStore.Images.Media.DATE_TAKEN + " DESC";
        try (Cursor cursor = context.getContentResolver().query(
                contentUri,
                projection,
                selection,
                selectionArgs,
                sortOrder
        )) {
            int columnIndexData = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            int columnIndexName = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
            int columnIndexId = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
            int count = cursor.getCount();
            Log.i(TAG, "::getFilesInTimelapseFolder count = " + count);

            if(count > 0) {
                File[] files = new File[count];
                int i = 0;
                while (cursor.moveToNext()) {
                    String path = cursor.getString(columnIndexData);
                    String name = cursor.getString(columnIndexName);
                    long id = cursor.getLong(columnIndexId);
                    Log.i(TAG, "::getFilesInTimelapseFolder path = " + path);
                    Log.i(TAG, "::getFilesInTimelapseFolder name = " + name);
                    Log.i(TAG, "::getFilesInTimelapseFolder id = " + id);
                    Uri contentUri2 = ContentUris.withAppendedId(contentUri, id);
                    Log.i(TAG, "::contentUri = " + contentUri2);
                    files[i++] = new File(path);
                }
                return files;
            }
        }
        return null;
    }

    @Override
    public int getCount() {
        // Treats a null list as zero rows.
        return (timelapseList == null) ? 0 : timelapseList.size();
    }

    @Override
    public Object getItem(int position) {
        return timelapseList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as IDs, so an ID names a different folder whenever the list changes.
        return position;
    }

    /**
     * Reuses recycled row views by caching each child view in a tag keyed by its resource ID, then
     * fills the row from the folder at this position. On API 29 and up the folder's frames are
     * queried from MediaStore on every bind; below that they are listed from disk.
     */
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View view = convertView;
        ImageView imgVideoThumb;
        TextView txtFilename;
        TextView txtCreatedDate;
        TextView txtDuration;
        TextView txtSize;
        TextView txtGroupName;
        ImageView btnRemove;
        if (view == null) {
            view = View.inflate(parent.getContext(), R.layout.view_timelapse_list_item, null);

            imgVideoThumb = view.findViewById(R.id.img_video_thumb);
            view.setTag(R.id.img_video_thumb, imgVideoThumb);

            txtFilename = view.findViewById(R.id.txt_filename);
            view.setTag(R.id.txt_filename, txtFilename);

            txtCreatedDate = view.findViewById(R.id.txt_created_date);
            view.setTag(R.id.txt_created_date, txtCreatedDate);

            txtDuration = view.findViewById(R.id.txt_duration);
            view.setTag(R.id.txt_duration, txtDuration);

            txtSize = view.findViewById(R.id.txt_size);
            view.setTag(R.id.txt_size, txtSize);

            TextView txtResolution = view.findViewById(R.id.txt_resolution);
            view.setTag(R.id.txt_resolution, txtResolution);

            txtGroupName = view.findViewById(R.id.txt_group_name);
            view.setTag(R.id.txt_group_name, txtGroupName);

            btnRemove = view.findViewById(R.id.btn_remove);
            view.setTag(R.id.btn_remove, btnRemove);
        } else {
            // A recycled view already carries its child views as tags, so findViewById is not
            // repeated.
            imgVideoThumb = (ImageView) convertView.getTag(R.id.img_video_thumb);
            txtFilename = (TextView) convertView.getTag(R.id.txt_filename);
            txtCreatedDate = (TextView) convertView.getTag(R.id.txt_created_date);
            txtDuration = (TextView) convertView.getTag(R.id.txt_duration);
            txtSize = (TextView) convertView.getTag(R.id.txt_size);
            TextView txtResolution = (TextView) convertView.getTag(R.id.txt_resolution);
            txtGroupName = (TextView) convertView.getTag(R.id.txt_group_name);
            btnRemove = (ImageView) convertView.getTag(R.id.btn_remove);
        }

        File file = timelapseList.get(position);
        String name = file.getName();
        txtFilename.setText(name);
        Log.i(TAG, "::getView file = " + file);
        Log.i(TAG, "::getView name = " + name);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10 and above: look up the folder's images through MediaStore.
            File[] contentsOfFolder= getFilesInTimelapseFolder(view.getContext(), file.getName());
            if (contentsOfFolder != null && contentsOfFolder.length > 0) {
                Log.i(TAG, "::getView contentsOfFolder = " + contentsOfFolder.length);

                // Sorting File objects compares their path strings. This replaces the query's date
                // order, and element 0 becomes the lexicographically smallest name, the earliest
                // frame when names start with timestamps.
                Arrays.sort(contentsOfFolder);
                if (txtSize == null) {
                    return null;
                }

                txtSize.setText(String.format(parent.getContext().getString(R.string.txt___images), contentsOfFolder.length));
                // The smallest-named frame supplies both the start time and the thumbnail.
                File first = contentsOfFolder[0];
                Log.i(TAG, "::getView first = " + first);
                String firstName = first.getName();
                try {
                    Date date = yyyyMMddHHmmss.parse(firstName.substring(0, 14));
                    txtCreatedDate.setText(timeFormat.format(date));
                    String groupName = getGroupName(file);
                    Log.i(TAG, "::getView groupName = " + groupName);
                    // A heading is shown only when this row's date differs from the row above. For
                    // example, if rows 3 and 4 share a date, row 4 hides its heading. Both
                    // branches set visibility because recycled views keep their old state.
                    String prevGroupName = (position > 0) ? getGroupName(timelapseList.get(position - 1)) : null;
                    if (!groupName.equals(prevGroupName)) {
                        txtGroupName.setText(groupName);
                        txtGroupName.setVisibility(View.VISIBLE);
                    } else {
                        txtGroupName.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A sample size of 8 decodes at one eighth of the width and height, one
                // sixty-fourth of the pixels.
                options.inSampleSize = 8;
                Bitmap thumbImage = BitmapFactory.decodeFile(first.getAbsolutePath(), options);
                imgVideoThumb.setImageBitmap(thumbImage);
                // Duration is the frame count divided by 30 with integer division, capped at 30
                // once the count reaches 900. For example, 450 frames give 15, and 29 frames give
                // 0.
                int duration = (contentsOfFolder.length >= 900) ? 30 : (contentsOfFolder.length / 30);
                txtDuration.setText(duration + " secs");
            }
        } else {
            // Before Android 10: list the folder's files directly.
            File[] contentsOfFolder= file.listFiles();
            Arrays.sort(contentsOfFolder);
            if (txtSize == null) {
                return null;
            }
            // Here the size is shown even for an empty folder; the other fields are filled only
            // when there is a first entry.
            txtSize.setText(String.format(parent.getContext().getString(R.string.txt___images), contentsOfFolder.length));
            if (contentsOfFolder.length > 0) {
                File first = contentsOfFolder[0];
                String firstName = first.getName();
                try {
                    Date date = yyyyMMddHHmmss.parse(firstName.substring(0, 14));
                    txtCreatedDate.setText(timeFormat.format(date));
                    String groupName = getGroupName(file);
                    String prevGroupName = (position > 0) ? getGroupName(timelapseList.get(position - 1)) : null;
                    if (!groupName.equals(prevGroupName)) {
                        txtGroupName.setText(groupName);
                        txtGroupName.setVisibility(View.VISIBLE);
                    } else {
                        txtGroupName.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 8;
                Bitmap thumbImage = BitmapFactory.decodeFile(first.getAbsolutePath(), options);
                imgVideoThumb.setImageBitmap(thumbImage);
                int duration = (contentsOfFolder.length >= 900) ? 30 : (contentsOfFolder.length / 30);
                txtDuration.setText(duration + " secs");
            }
        }

        // A new listener is set on each bind so that it captures this row's position rather than
        // the position the recycled view had before.
        btnRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The parent's context must resolve through ContextUtil to the gallery activity.
                // The position is stored before the dialog opens so the dialog can read it back
                // from the item store.
                TimelapseGalleryActivity timelapseGalleryActivity = ContextUtil.toTimelapseGalleryActivity(parent.getContext());
                timelapseGalleryActivity.getSamcApplication().getItemStore().setTimelapseDeleteItemPosition(position);
                timelapseGalleryActivity.showTimelapseDeleteDialog();
            }
        });

        return view;
    }

    /**
     * Maps a folder to its heading: the localized date of the timestamp in its first 14 name
     * characters. A name that fails to parse is returned unchanged. A name shorter than 14
     * characters throws from substring, which getView's catch absorbs. Folders from the same day
     * get equal strings.
     */
    private String getGroupName(File folder) {
        String groupName = folder.getName();
        Log.i(TAG, "::getView getGroupName folderName = " + groupName);
        try {
            Date date = yyyyMMddHHmmss.parse(groupName.substring(0, 14));
            groupName = dateFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return groupName;
    }

    /**
     * Same mapping, but it reads the first entry that listFiles returns, whose order is not
     * defined. It falls back to the folder's own name when the folder has no entries.
     */
    private String getGroupName0(File folder) {
        String groupName;
        File[] contentsOfFolder= folder.listFiles();
        if (contentsOfFolder.length > 0) {
            String firstName = contentsOfFolder[0].getName();
            groupName = firstName;
            Log.i(TAG, "::getView getGroupName = " + groupName);
            try {
                Date date = yyyyMMddHHmmss.parse(groupName.substring(0, 14));
                groupName = dateFormat.format(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return groupName;
        } else {
            return folder.getName();
        }
    }
}
