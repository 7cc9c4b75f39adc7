/*
 * Builds a channel list entry by combining an IChannel with its NativeSource, and picks the stream
 * quality once at construction; setQuality can later switch which URL getStream returns.
 */
package tv.federal.data.models;

import tv.federal.data.responses.NativeSource;
import tv.federal.domain.entities.IChannel;
import tv.federal.utils.Utils;

/**
 * Model class for channels for channel list
 */
public class ChannelModel {

    private final int id;
    private final String name;
    private final String logo;
    private final String streamHQ;
    private final String streamSQ;
    private final boolean sendStats;
    private final boolean startAsValvoro;
    private final int categoryID;
    private StreamQuality quality;


    public ChannelModel(IChannel channel, NativeSource nativeSource) {
        id = channel.getId();
        name = channel.getName();
        logo = channel.getLogo();
        streamHQ = nativeSource.getStreamHQ();
        streamSQ = nativeSource.getStreamSQ();
        // Runs after both stream URLs are assigned, since setStreamQuality reads them.
        setStreamQuality();
        sendStats = nativeSource.getSendStats();
        startAsValvoro = nativeSource.getStartAsValvoro();
        categoryID = channel.getCategoryID();
    }

    public int getId() {
        return id;
    }

    public String getLogo() {
        return logo;
    }

    public String getStream() {
        // Any quality other than sq returns streamHQ; with both URLs null, getStream returns null
        // and hasAnyStream is false.
        return quality == StreamQuality.sq ? streamSQ : streamHQ;
    }

    public boolean hasAnyStream() {
        return streamSQ != null || streamHQ != null;
    }

    public boolean isShowQualitySettings() {
        return streamSQ != null && streamHQ != null;
    }

    public StreamQuality getStreamQuality() {
        return quality;
    }

    /**
     * With only one URL present, that quality is forced; with both, hq is chosen on a tablet or a
     * Wi-Fi connection, else sq. Example: a phone on mobile data with both URLs gets sq, so
     * getStream returns streamSQ.
     */
    private void setStreamQuality() {
        if (streamHQ == null) {
            quality = StreamQuality.sq;
        } else if (streamSQ == null) {
            quality = StreamQuality.hq;
        } else {
            if (Utils.isTablet()) {
                quality = StreamQuality.hq;
            } else if (Utils.isConnectedToWiFi()) {
                quality = StreamQuality.hq;
            } else {
                quality = StreamQuality.sq;
            }
        }
    }

    public void setQuality(StreamQuality quality) {
        this.quality = quality;
    }

    public Boolean getSendStats() {
        return sendStats;
    }

    public Boolean getStartAsValvoro() {
        return startAsValvoro;
    }
}
