/*
 * Renders one help page. create stores the page index in the arguments bundle. onCreate reads it
 * back and loads that index from three resource arrays (images, first body text, second body text)
 * into a HelpPagerItem. onCreateView binds the item into the fragment_help layout. Page 8 is
 * handled apart: its second text is not set, and a details button is shown that opens the support
 * address.
 */
package com.dranoto.samc.help.activity;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dranoto.samc.R;
import com.dranoto.samc.SamcConstants;
import com.dranoto.samc.item.HelpPagerItem;

public class HelpPagerFragment extends Fragment implements SamcConstants {
    private   HelpPagerItem helpPagerItem;
    /**
     * Key under which create stores the page index and onCreate reads it back.
     */
    public static final String ARG_PAGE = "page";
    private int mPageNumber;
    /**
     * Each array is sized for every page, but this instance writes only the slot at mPageNumber.
     */
    Drawable[] bgImage=new Drawable[HELP_PAGE_COUNT];
    String[] textBody1=new String[HELP_PAGE_COUNT];
    String[] textBody2=new String[HELP_PAGE_COUNT];

    public static Fragment create(int pageNuber){
        Fragment fragment=new HelpPagerFragment();
        Bundle localBundle=new Bundle();
        localBundle.putInt(ARG_PAGE,pageNuber);
        fragment.setArguments(localBundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the fragment was built by create, which sets the arguments bundle.
        mPageNumber =getArguments().getInt(ARG_PAGE);
        // The page's image and texts come from three arrays of HELP_PAGE_COUNT entries.
        TypedArray images = getResources().obtainTypedArray(R.array.help_page_images);
        bgImage[mPageNumber] = images.getDrawable(mPageNumber);
        // The TypedArray is recycled once the one drawable has been read.
        images.recycle();
        // mPageNumber must be below each resource array's length, or an
        // ArrayIndexOutOfBoundsException is thrown.
        textBody1[mPageNumber] = getResources().getStringArray(R.array.help_page_body1)[mPageNumber];
        textBody2[mPageNumber] = getResources().getStringArray(R.array.help_page_body2)[mPageNumber];
        helpPagerItem = new HelpPagerItem(bgImage[mPageNumber], textBody1[mPageNumber], textBody2[mPageNumber]);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_help, container, false);
        final ImageView bg_image = (ImageView) rootView.findViewById(R.id.help_bg_image);
        // helpPagerItem is filled in onCreate.
        bg_image.setImageDrawable(helpPagerItem.getBgImage());
        TextView txt_body1 = (TextView) rootView.findViewById(R.id.txt_body1);
        txt_body1.setText(helpPagerItem.getTextBody1());

        final TextView txt_body2 = (TextView) rootView.findViewById(R.id.txt_body2);
        final Button btn_detail = (Button) rootView.findViewById(R.id.btn_details);
        // On page 8, txt_body2 keeps whatever the layout gives it and the button is made visible.
        // On every other page the second text is set and the button is removed from the layout
        // with GONE.
        if (getPageNumber() == 8) {
            // Read once here so the click listener captures a final copy.
            final String url = this.getSupportURL();
            btn_detail.setVisibility(View.VISIBLE);
            btn_detail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_VIEW with the parsed URI lets the system choose an app able to open
                    // the address.
                    HelpPagerFragment.this.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));
                }
            });
        }
        else {
            txt_body2.setText(helpPagerItem.getTextBody2());
            btn_detail.setVisibility(View.GONE);
        }
        return rootView;
    }

    public int getPageNumber() {
        return this.mPageNumber;
    }

    public String getSupportURL(){
        return "http://guide.example/aca/index.php?id=aca_hlp";
    }

}
