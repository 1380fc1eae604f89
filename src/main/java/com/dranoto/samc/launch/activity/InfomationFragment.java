package com.dranoto.samc.launch.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dranoto.samc.R;
import com.dranoto.samc.SamcConstants;
import com.dranoto.samc.notification.NotificationStore;

import java.util.List;

/**
 * One page of the launcher's information panel: the announcement at its position in
 * NotificationStore.
 */
public class InfomationFragment extends Fragment implements SamcConstants {
    public static final String ARG_PAGE = "page";
    /**
     * Index into NotificationStore.getAnnouncements, set once in onCreate.
     */
    private int mPageNumber;

    /**
     * The position travels in the arguments bundle so it survives the fragment being recreated.
     */
    public static Fragment create(int position) {
        Fragment fragment = new InfomationFragment();
        Bundle localBundle = new Bundle();
        localBundle.putInt(ARG_PAGE, position);
        fragment.setArguments(localBundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments exist only for fragments made by create(); getInt gives 0 if the key is
        // absent.
        mPageNumber = getArguments().getInt(ARG_PAGE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached to the container here; the fragment manager adds the returned view.
        View rootView = inflater.inflate(R.layout.fragment_information, container, false);
        TextView txtAnnouncement = (TextView) rootView.findViewById(R.id.txt_announcement);
        // A page restored after the announcements changed may point past the list; it stays
        // empty then.
        List<String> announcements = NotificationStore.getAnnouncements();
        if (mPageNumber < announcements.size()) {
            txtAnnouncement.setText(announcements.get(mPageNumber));
        }
        return rootView;
    }
}
