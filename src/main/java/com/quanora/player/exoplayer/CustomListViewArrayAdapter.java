/*
 * Lists tracks as clickable text rows for a track selection popup, colouring the enabled track
 * with the app's main colour and the rest white. A click, unless the adapter was built for
 * download, enables that track, asks the selection helper to switch to it, then disables every
 * other track in the same list, so after a click just one track is enabled.
 */
package com.quanora.player.exoplayer;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quanora.Utils.Utils;
import com.quanora.player.R;

import java.util.ArrayList;

public class CustomListViewArrayAdapter extends ArrayAdapter<MyTrack> {
    private final ArrayList<MyTrack> myTracks;
    private final boolean download;
    private final CustomTrackSelectionHelper customTrackSelectionHelper;

    public CustomListViewArrayAdapter(CustomTrackSelectionHelper customTrackSelectionHelper, ArrayList<MyTrack> myTracks, boolean download) {
        // The context comes from the helper's activity; resource id 0 is enough because getView
        // inflates its own row layout.
        super(customTrackSelectionHelper.mActivity, 0, myTracks);
        this.customTrackSelectionHelper = customTrackSelectionHelper;
        this.myTracks = myTracks;
        this.download = download;
    }

    /**
     * Compares by reference, so only the exact instance passed keeps its flag.
     */
    public void setAllOtherTracksToNotEnable(MyTrack trackToLetEnable) {
        for (MyTrack myTrack : myTracks)
            if (myTrack != trackToLetEnable)
                myTrack.setEnabled(false);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final MyTrack myTrack = getItem(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_track, parent, false);
        }
        TextView trackName = (TextView) convertView.findViewById(R.id.trackName);
        trackName.setText(myTrack.getDisplayName());

        if(myTrack.isEnabled()){
            trackName.setTextColor(Utils.getMainColor(getContext()));
        } else {
            trackName.setTextColor(Color.WHITE);
        }

        trackName.requestFocus();
        trackName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyTrack myTrackClicked = getItem(position);
                // In download mode rows still show, but clicks change nothing.
                if(!download) {
                    myTrackClicked.setEnabled(true);
                    customTrackSelectionHelper.changeTrack(myTrackClicked);
                    setAllOtherTracksToNotEnable(myTrackClicked);
                }
            }
        });
        return convertView;
    }
}
