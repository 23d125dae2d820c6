package app.ar.classify;

/**
 * Only keeps a reference to the manager it is given.
 */
final class DownloadManagerTokenA {
    private DownloadManager downloadManager;

    DownloadManagerTokenA(DownloadManager downloadManager) {
        this.downloadManager = downloadManager;
    }
}
