package fox.core.delegate;

import fox.core.ICallback;

/**
 * The outcome of opening path is reported through callback.
 */
public interface PDFViewer {
    /**
     * 打开PDF
     * @param path
     * @param callback
     */
    void openPDF(String path, ICallback callback);
}
