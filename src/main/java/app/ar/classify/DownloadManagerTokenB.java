package app.ar.classify;

/**
 * Only keeps a reference to the manager it is given.
 */
final class DownloadManagerTokenB {
    private DownloadManager downloadManager;

    DownloadManagerTokenB(DownloadManager downloadManager) {
        this.downloadManager = downloadManager;
    }
}
