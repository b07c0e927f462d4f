package com.pelroria.im.model;

import android.net.Uri;

import com.pelroria.im.PelroriaIM;
import com.pelroria.im.network.server.Server;
import com.pelroria.im.util.Log;

import java.io.File;
import java.io.FileOutputStream;

/** A message that carries a file: the file columns of the Message table. */
public class FileTransfer extends InstantMessage {
    public static final int STATE_DONE = 1;
    public static final int STATE_FAILED = 2;

    String token;
    String fileName;
    int length;
    int completedLength;
    int transferState;
    String filePath;
    String mimeType;
    String linkUrl;

    FileTransfer() {
    }

    public FileTransfer(UserAccount account, String username, String fileName, boolean outgoing) {
        super(account, username, fileName, outgoing);
        this.fileName = fileName;
    }

    public void setToken(String token) { this.token = token; }
    public String getFileName() { return fileName; }
    public int getLength() { return length; }
    public void setLength(int length) { this.length = length; }
    public void setMimeType(String mimeType) { this.mimeType = mimeType; }
    public String getLinkUrl() { return linkUrl; }
    public void setLinkUrl(String linkUrl) { this.linkUrl = linkUrl; }

    /** Fetches the offered file from the gateway into a folder of its own under "received". */
    public void download() {
        try {
            byte[] data = Server.getInstance().downloadFile(token);
            File dir = new File(PelroriaIM.getInstance().getFilesDir(), "received/" + String.valueOf(token).replaceAll("\\W", "_"));
            dir.mkdirs();
            File f = getUniqueFile(dir);
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(data);
            }
            filePath = f.getPath();
            completedLength = data.length;
            transferState = STATE_DONE;
        } catch (Exception e) {
            Log.e("FileTransfer", "cannot fetch " + fileName, e);
            transferState = STATE_FAILED;
        }
    }

    /** The local copy of the file, or null before it is there. */
    public Uri getFileUri() {
        return filePath == null ? null : Uri.fromFile(new File(filePath));
    }

    public boolean isVoiceNote() {
        return mimeType != null && mimeType.startsWith("audio/");
    }

    public boolean isImage() {
        return mimeType != null && mimeType.startsWith("image/");
    }

    /** The file in dir named after the transfer (the caller refuses one that exists). */
    public File getUniqueFile(File dir) {
        return new File(dir, fileName == null ? "file" : new File(fileName).getName());
    }
}
