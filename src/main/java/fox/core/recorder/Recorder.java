/*
 * When the "recorder/enabled" setting is true, writes each logged data item to its own text file
 * in a recorder cache folder, named by a unique timestamp, the tag and the action.
 */
package fox.core.recorder;

import fox.core.preference.ConfigPreference;
import fox.core.resource.FileAccessor;

import java.io.File;
import java.io.OutputStream;

public class Recorder {
    /**
     * Each call builds a new recorder, which reads the enabled setting once at creation.
     */
    public static Recorder get(String name){
        return new Recorder(name);
    }

    private String name;
    private Recorder(String name){
        this();
        this.name = name;
    }

    private boolean enabled = false;

    /** 上一个记录文件的时间戳，保证同一毫秒内的记录文件名不重复 */
    private static long lastTime = 0;

    private Recorder(){
        this.enabled = ConfigPreference.getInstance().getBoolean("recorder", "enabled", false);
    }

    public void log(String tag, String action, Object data){
        if(!this.enabled){
            return;
        }

        FileAccessor fileAccessor = FileAccessor.get(this.name);
        // Example: tag "a/b/c" drops "a/" and becomes "b.c".
        int index = tag.indexOf('/');
        if(index != -1){
            tag = tag.substring(index + 1);
        }

        tag = tag.replace('/', '.');

        long time;
        synchronized (Recorder.class) {
            // Timestamps strictly increase across all recorders: two calls within millisecond 1000
            // get 1000 and 1001.
            time = lastTime = Math.max(lastTime + 1, System.currentTimeMillis());
        }
        String path = String.format("localExtCache://recorder/%d_%s_%s.txt", time, tag, action);
        File file = fileAccessor.getWorkspaceFile(path);

        try(OutputStream out = fileAccessor.openOutputStream(file)){
            String s = null;
            // Null data produces an empty file.
            if(data == null){
                s = "";
            }else{
                s = data.toString();
            }

            out.write(s.getBytes("UTF-8"));
        }catch (Exception e){
            // recording failures are ignored
        }
    }
}
