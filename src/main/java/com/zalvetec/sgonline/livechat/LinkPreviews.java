package com.zalvetec.sgonline.livechat;

/** Link previews of chat messages. */
public final class LinkPreviews {
    private LinkPreviews() {
    }

    /** Told when the preview of a link (by its canonical URL) is ready. */
    public interface Listener {
        void onPreview(String canonical);
    }
}
