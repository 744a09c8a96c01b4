/*
 * Immutable bundle of download details handed to the activity's startDownload; the update path
 * passes null for content disposition.
 */
package app.webview;

public final class DownloadRequest {
    public final String url;
    public final String userAgent;
    public final String contentDisposition;
    public final String mimeType;

    public DownloadRequest(
        String url,
        String userAgent,
        String contentDisposition,
        String mimeType
    ) {
        this.url = url;
        this.userAgent = userAgent;
        this.contentDisposition = contentDisposition;
        this.mimeType = mimeType;
    }
}
