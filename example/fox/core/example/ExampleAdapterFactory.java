/*
 * Hands the example app's file and image modules to callers that ask by interface type. getAdapter
 * maps each of four interfaces to an implementation: FilePicker and ImageViewer get fresh objects
 * per request, while ImagePicker and FileReader are method references to static helpers. Every
 * path goes through file(), so all modules resolve paths the same way, and each answer goes
 * through the ICallback it was given. The viewer alone keeps state across time: a notification
 * observer that lives from open until its dialog is dismissed.
 */
package fox.core.example;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;

import fox.core.ICallback;
import fox.core.delegate.FilePicker;
import fox.core.delegate.FileReader;
import fox.core.delegate.ImageItem;
import fox.core.delegate.ImagePicker;
import fox.core.delegate.ImageViewer;
import fox.core.resource.FileUtils;
import fox.ninetales.FXInterface;
import fox.ninetales.FXPlatform;
import fox.ninetales.adapter.IAdapterFactory;
import fox.ninetales.notification.ISubject;
import fox.ninetales.notification.NotificationManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The example app's UI modules for FileProxy (declared at fox.extension.adapter in assets/extensions/app.xml).
 * Each answers plainly from its input; paths that are not absolute are taken under fox.core's data root.
 */
public class ExampleAdapterFactory implements IAdapterFactory {
    private static Logger logger = LoggerFactory.getLogger(ExampleAdapterFactory.class);

    @Override
    public <T> T getAdapter(Object fromObject, Class<T> type) {
        Object adapter = null;
        // Types are compared exactly, so a subtype of one of these interfaces gets no adapter; any
        // other type leaves adapter null, and type.cast(null) returns null.
        if (type == FilePicker.class) {
            adapter = new Picker();
        } else if (type == ImagePicker.class) {
            adapter = (ImagePicker) ExampleAdapterFactory::pickImages;
        } else if (type == ImageViewer.class) {
            adapter = new Viewer();
        } else if (type == FileReader.class) {
            adapter = (FileReader) ExampleAdapterFactory::read;
        }
        return type.cast(adapter);
    }

    private static File file(String path) {
        return FileUtils.get().getRootFile(path);
    }

    private static boolean isImage(File f) {
        String name = f.getName().toLowerCase();
        // The name is lowercased first, so "a.JPEG" matches jpe?g; directories and missing paths
        // fail isFile().
        return f.isFile() && name.matches(".*\\.(png|jpe?g|gif|bmp|webp)");
    }

    /** ImagePicker: the given paths that are existing image files, at most number (1 unless multiMode). */
    private static void pickImages(boolean showCamera, int number, boolean multiMode, ArrayList<String> paths,
                                   ICallback callback) {
        // In multiMode a number of 0 or less lets nothing through, which ends in CANCEL.
        int max = multiMode ? number : 1;
        JSONArray picked = new JSONArray();
        // Input order is kept and the first max images win; a path given twice is added twice.
        for (String path : paths) {
            File f = file(path.trim());
            if (isImage(f) && picked.length() < max) {
                picked.put(f.getAbsolutePath());
            }
        }
        // An empty result is reported as CANCEL, not ERROR.
        if (picked.length() == 0) {
            callback.callback(ICallback.CANCEL, "no image picked");
        } else {
            callback.callback(ICallback.SUCCESS, picked);
        }
    }

    /** FileReader: "opens" the file, answering its path and size. */
    private static void read(Context context, String filePath, JSONObject params, ICallback callback) {
        File f = file(filePath);
        logger.info("open {} ({})", filePath, params);
        if (f.isFile()) {
            callback.callback(ICallback.SUCCESS, "opened " + filePath + " (" + f.length() + " bytes)");
        } else {
            callback.callback(ICallback.ERROR, "no file " + filePath);
        }
    }

    /** FilePicker: the files of the start folder (default: external storage) that pass the filters, or the folder. */
    private static class Picker implements FilePicker {
        /**
         * Defaults: a null startPath means external storage, an empty filter takes any name, -1
         * for maxNum or fileSize means no limit, and files=true picks files rather than the
         * folder.
         */
        private String startPath;
        private String[] filter = {};
        private boolean files = true;
        private boolean multi = true;
        private int maxNum = -1;
        private long fileSize = -1;
        private boolean greater = true;

        /**
         * Display options are accepted and ignored, so callers can still chain them.
         */
        public FilePicker withTitle(String title) { return this; }
        public FilePicker withTheme(int theme) { return this; }
        public FilePicker withTitleStyle(int titleStyle) { return this; }
        public FilePicker withBackgroundColor(String backgroundColor) { return this; }
        public FilePicker withBackIcon(int backIcon) { return this; }
        public FilePicker withAddText(String addText) { return this; }
        public FilePicker withIconStyle(int iconStyle) { return this; }
        public FilePicker withNotFoundBooks(String notFoundBooks) { return this; }
        public FilePicker withMutilyMode(boolean mutilyMode) { multi = mutilyMode; return this; }
        public FilePicker withFileFilter(String[] fileFilter) { filter = fileFilter; return this; }
        public FilePicker withMaxNum(int maxNum) { this.maxNum = maxNum; return this; }
        public FilePicker withStartPath(String startPath) { this.startPath = startPath; return this; }
        public FilePicker withChooseMode(boolean chooseMode) { files = chooseMode; return this; }
        public FilePicker withIsGreater(boolean isGreater) { greater = isGreater; return this; }
        public FilePicker withFileSize(long fileSize) { this.fileSize = fileSize; return this; }

        @Override
        public void start(FXInterface context, ICallback callback) {
            // listFiles() is null when dir is not a directory or cannot be read, which turns into
            // an ERROR.
            File dir = startPath == null ? Environment.getExternalStorageDirectory() : file(startPath);
            File[] list = dir.listFiles();
            if (list == null) {
                callback.callback(ICallback.ERROR, "not a folder: " + dir);
                return;
            }
            // In folder mode the folder itself is answered, with no filtering.
            if (!files) {
                callback.callback(ICallback.SUCCESS, dir.getAbsolutePath());
                return;
            }
            // Sorting by pathname makes the answer come in name order.
            Arrays.sort(list);
            List<String> picked = new ArrayList<>();
            // Example: multi with maxNum 3 gives 3, maxNum 0 or -1 gives no limit, and single mode
            // gives 1.
            int max = !multi ? 1 : maxNum > 0 ? maxNum : Integer.MAX_VALUE;
            for (File f : list) {
                // Subdirectories are skipped, and an empty list is still a SUCCESS.
                if (f.isFile() && accepts(f) && picked.size() < max) {
                    picked.add(f.getAbsolutePath());
                }
            }
            callback.callback(ICallback.SUCCESS, picked);
        }

        private boolean accepts(File f) {
            // The bound is inclusive: with fileSize 1024 and greater set, a 1000-byte file is
            // rejected and a 1024-byte one is kept; with greater unset, sizes up to 1024 are kept.
            if (fileSize >= 0 && (greater ? f.length() < fileSize : f.length() > fileSize)) {
                return false;
            }
            for (String ext : filter) {
                // "pdf" and ".pdf" both match ".pdf"; the match is case-sensitive, so "x.PDF"
                // fails.
                if (f.getName().endsWith(ext.startsWith(".") ? ext : "." + ext)) {
                    return true;
                }
            }
            // Reached with no extension match, so only an empty filter still accepts.
            return filter.length == 0;
        }
    }

    /**
     * ImageViewer: a dialog listing the images until it is closed ("关闭" button, back or a tap outside), then
     * answers the list; while open, an updated path (FileProxy.reloadImageViewer) is (re)placed and reported back
     * with its index.
     */
    private static class Viewer implements ImageViewer {
        @Override
        public void open(List<ImageItem> items, int currentIndex, boolean withClickView, ICallback callback) {
            Activity activity = FXPlatform.getInstance().getMainActivity();
            ISubject subject = NotificationManager.getSubject();
            // Registered once per open and removed by notification name on dismiss.
            subject.addObserver(ImagePicker.NOTIFICATION_IMAGE_UPDATE, (type, message) -> {
                String path = String.valueOf(message);
                int index = 0;
                // Matching is by suffix, and the first match wins: "b.png" finds "/x/b.png".
                while (index < items.size() && !items.get(index).path.endsWith(path)) {
                    index++;
                }
                // With no match, index equals the old size, which is exactly the slot of the
                // appended item.
                if (index == items.size()) {
                    items.add(new ImageItem(path, "", System.currentTimeMillis()));
                }
                Map<String, Object> instantiated = new HashMap<>();
                instantiated.put("index", index);
                // The stored item's full path is sent back, not the shorter suffix that was
                // received.
                instantiated.put("path", items.get(index).path);
                subject.asyncNotifyObserver(ImagePicker.NOTIFICATION_IMAGE_INSTANTIATE, instantiated);
            });
            // The names are read once, so images added later do not appear in the message.
            StringBuilder names = new StringBuilder();
            for (ImageItem item : items) {
                names.append(new File(item.path).getName()).append('\n');
            }
            // Views must be built on the UI thread; the title counts from one, so index 0 of 3
            // shows "1/3".
            activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                    .setTitle(String.format("%d/%d", currentIndex + 1, items.size()))
                    .setMessage(names.toString().trim())
                    .setPositiveButton("关闭", null)
                    .setOnDismissListener(dialog -> {
                        // Removed before answering, so no later update can change the list that
                        // was handed back.
                        subject.removeObserver(ImagePicker.NOTIFICATION_IMAGE_UPDATE);
                        callback.callback(ICallback.SUCCESS, items);
                    })
                    .show());
        }
    }
}
