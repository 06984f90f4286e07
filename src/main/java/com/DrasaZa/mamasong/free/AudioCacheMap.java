package com.DrasaZa.mamasong.free;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache itself: a map from audio URI to CacheItem. A setter on an unknown URI adds its item,
 * and a getter on one answers as CacheItem.empty() would. It is Parcelable so that the saver and
 * the loader can pass it in intents, and writes itself to and reads itself from their files.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private CacheListener listener;

    public AudioCacheMap() {
    }

    private CacheItem item(String from) {
        CacheItem item = items.get(from);
        if (item == null) {
            item = CacheItem.empty();
            items.put(from, item);
        }
        return item;
    }

    @Override
    public boolean contains(String from) {
        return items.containsKey(from);
    }

    @Override
    public CacheItem getItem(String from) {
        CacheItem item = items.get(from);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public boolean isCached(String from) {
        return getItem(from).cached;
    }

    /** The app's own folder on external storage, which needs no storage permission. */
    @Override
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.DrasaZa.mamasong.free/cache").getPath();
    }

    @Override
    public CacheStatus getStatus(String from) {
        return getItem(from).status;
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String from, int progress) {
        item(from).progress = progress;
    }

    @Override
    public void setItem(String from, int progress, CacheStatus status) {
        item(from).progress = progress;
        setStatus(from, status);
    }

    @Override
    public void setCached(String from, boolean cached) {
        item(from).cached = cached;
    }

    @Override
    public void setStatus(String from, CacheStatus status) {
        CacheItem item = item(from);
        if (item.status == status)
            return;
        item.status = status;
        if (listener != null)
            listener.onStatusChanged(from, status);
    }

    @Override
    public String getPath(String from) {
        return getItem(from).path;
    }

    @Override
    public void setPath(String from, String path) {
        item(from).path = path;
    }

    /** The URI's last path segment. */
    @Override
    public String getFileName(String from) {
        String name = Uri.parse(from).getLastPathSegment();
        return name != null ? name : "";
    }

    @Override
    public String createPath(String from) {
        return new File(getDirectory(), getFileName(from)).getPath();
    }

    /** Writes every item whole: URI, path, cached flag, status name and progress. */
    void write(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path);
            out.writeBoolean(item.cached);
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
        }
    }

    /** Reads what write wrote; other data ends in an IOException or IllegalArgumentException. */
    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        for (int i = in.readInt(); i > 0; i--) {
            CacheItem item = map.item(in.readUTF());
            item.path = in.readUTF();
            item.cached = in.readBoolean();
            item.status = CacheStatus.valueOf(in.readUTF());
            item.progress = in.readInt();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** The Parcelable form is the bytes that write gives. */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            write(new DataOutputStream(bytes));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        dest.writeByteArray(bytes.toByteArray());
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            try {
                return read(new DataInputStream(new ByteArrayInputStream(source.createByteArray())));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
