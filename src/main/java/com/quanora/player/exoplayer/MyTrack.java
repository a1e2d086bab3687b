/*
 * Mutable holder for one selectable track as shown in the track popup: its label, group, track and
 * renderer indexes, an enabled flag and the provider's language name. The list adapter reads the
 * label and flag to colour rows and flips the flag on clicks; the other values are stored and read
 * back through getters.
 */
package com.quanora.player.exoplayer;

public class MyTrack{
    private String displayName;
    private int groupeIndex;
    private int trackIndex;
    /**
     * After a click in the adapter, only the clicked track in its list keeps this true.
     */
    private boolean isEnabled;
    private int rendererIndex;
    private String providerLanguageName;

    public MyTrack(){}

    public MyTrack(String displayName, int groupeIndex, int trackIndex, boolean isEnabled, int rendererIndex, String providerLanguageName) {
        this.displayName = displayName;
        this.groupeIndex = groupeIndex;
        this.trackIndex = trackIndex;
        this.isEnabled = isEnabled;
        this.rendererIndex = rendererIndex;
        this.providerLanguageName = providerLanguageName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public int getGroupeIndex() {
        return groupeIndex;
    }

    public void setGroupeIndex(int groupeIndex) {
        this.groupeIndex = groupeIndex;
    }

    public int getTrackIndex() {
        return trackIndex;
    }

    public void setTrackIndex(int trackIndex) {
        this.trackIndex = trackIndex;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    public int getRendererIndex() {
        return rendererIndex;
    }

    public void setRendererIndex(int rendererIndex) {
        this.rendererIndex = rendererIndex;
    }

    public String getProviderLanguageName() {
        return providerLanguageName;
    }

    public void setProviderLanguageName(String providerLanguageName) {
        this.providerLanguageName = providerLanguageName;
    }


    /**
     * Omits the enabled flag and provider language name, so two tracks that differ only there
     * print alike.
     */
    @Override
    public String toString() {
        return  "MyTrack displayName=" + displayName +
                " groupeIndex=" + groupeIndex +
                " trackIndex=" + trackIndex +
                " rendererIndex=" + rendererIndex;
    }
}
