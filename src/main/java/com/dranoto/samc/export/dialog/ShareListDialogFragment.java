/*
 * Shows the share targets as a bottom-anchored dialog 180dp tall. It builds every row from
 * ShareListAdapter up front into a plain LinearLayout.
 */
package com.dranoto.samc.export.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import com.dranoto.samc.R;
import com.dranoto.samc.SamcConstants;
import com.dranoto.samc.activity.SamcActivity;
import com.dranoto.samc.export.adapter.ShareListAdapter;

public class ShareListDialogFragment extends DialogFragment implements SamcConstants {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.MyDialogTheme);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.activity_export_share_list, null);

        LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.list_share);
        ShareListAdapter shareListAdapter = new ShareListAdapter((SamcActivity) getActivity());
        // Every row is inflated at once with a null convertView, because a LinearLayout has no
        // recycling. The cost grows with the number of share targets.
        for (int i = 0; i < shareListAdapter.getCount(); i++) {
            linearLayout.addView(shareListAdapter.getView(i, null, linearLayout));
        }

        dialog.setContentView(view);
        DisplayMetrics dm = getActivity().getResources().getDisplayMetrics();
        // The window attributes are changed after setContentView, and setAttributes must be called
        // again for them to take effect.
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();

        params.gravity = Gravity.BOTTOM;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        // Converts 180dp to pixels with the screen density. For example, a density of 2.0 gives
        // 360 pixels.
        params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180, dm);

        dialog.getWindow().setAttributes(params);

        return dialog;
    }
}
