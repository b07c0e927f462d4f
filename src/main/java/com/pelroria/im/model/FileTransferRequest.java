/*
 * Carries what the gateway says about an offered file, fixed at construction: the account it
 * arrived on, the sender, a transfer token, the file name, its size in bytes, its MIME type and a
 * URL. Nothing here fetches the file; the listener turns this into a FileTransfer.
 */
package com.pelroria.im.model;

/** A file a buddy offers, as the gateway announces it; the listener turns it into a FileTransfer. */
public class FileTransferRequest {
    private final UserAccount userAccount;
    private final String username;
    private final String token;
    private final String fileName;
    private final int length;
    private final String mimeType;
    private final String url;

    public FileTransferRequest(UserAccount account, String username, String token, String fileName,
            int length, String mimeType, String url) {
        this.userAccount = account;
        this.username = username;
        this.token = token;
        this.fileName = fileName;
        this.length = length;
        this.mimeType = mimeType;
        this.url = url;
    }

    public UserAccount getUserAccount() { return userAccount; }
    public String getUsername() { return username; }
    public String getToken() { return token; }
    public String getFileName() { return fileName; }
    public int getLength() { return length; }
    public String getMimeType() { return mimeType; }
    public String getUrl() { return url; }

    @Override
    public String toString() {
        // The token and URL are left out of this string, so logging the request does not print
        // them.
        return "FileTransferRequest[" + username + "," + fileName + "," + length + "," + mimeType + "]";
    }
}
