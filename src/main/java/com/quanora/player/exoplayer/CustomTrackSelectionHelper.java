package com.quanora.player.exoplayer;

import android.widget.ListView;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector.SelectionOverride;
import com.quanora.Utils.Utils;
import com.quanora.player.MainActivity;
import com.quanora.player.R;

import java.util.ArrayList;

/**
 * Fills the track popup of the controller and applies the track picked there. Renderer 0 lists
 * the video formats, 1 the audio languages and 2 the subtitles.
 */
public class CustomTrackSelectionHelper {

    public MainActivity mActivity;
    private final MappingTrackSelector selector;
    private CustomListViewArrayAdapter adapter;

    public CustomTrackSelectionHelper(MainActivity activity, MappingTrackSelector selector) {
        this.mActivity = activity;
        this.selector = selector;
    }

    /**
     * Before the player has prepared its stream there is no mapping, and the list stays empty.
     * Without an override the first track of the first group is the selected one.
     */
    public void buildPopup(MappedTrackInfo trackInfo, int trackTypeId, boolean download) {
        ArrayList<MyTrack> myTracks = new ArrayList<>();
        if (trackInfo != null && trackTypeId < trackInfo.length) {
            TrackGroupArray trackGroups = trackInfo.getTrackGroups(trackTypeId);
            SelectionOverride override = selector.getSelectionOverride(trackTypeId, trackGroups);
            for (int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++) {
                TrackGroup group = trackGroups.get(groupIndex);
                for (int trackIndex = 0; trackIndex < group.length; trackIndex++) {
                    Format format = group.getFormat(trackIndex);
                    boolean selected = override == null ? groupIndex == 0 && trackIndex == 0
                            : override.groupIndex == groupIndex && override.containsTrack(trackIndex);
                    myTracks.add(new MyTrack(getDisplayName(format, trackTypeId), groupIndex, trackIndex, selected, trackTypeId, format.language));
                }
            }
        }
        adapter = new CustomListViewArrayAdapter(this, myTracks, download);
        ((ListView) mActivity.findViewById(R.id.trackList)).setAdapter(adapter);
    }

    private static String getDisplayName(Format format, int trackTypeId) {
        if (trackTypeId == 0) {
            // Video formats by their height, e.g. "720p", else by their bitrate
            return format.height > 0 ? format.height + "p" : format.bitrate / 1000 + " kbps";
        }
        return format.language != null ? Utils.getLanguageDisplayName(format.language) : format.id;
    }

    public void changeTrack(MyTrack myTrack) {
        TrackGroupArray trackGroups = selector.getCurrentMappedTrackInfo().getTrackGroups(myTrack.getRendererIndex());
        selector.setSelectionOverride(myTrack.getRendererIndex(), trackGroups, new SelectionOverride(myTrack.getGroupeIndex(), myTrack.getTrackIndex()));
        adapter.notifyDataSetChanged();
    }
}
