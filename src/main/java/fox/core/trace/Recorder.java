/*
 * One trace record as a plain value holder; id stays 0 for records not yet stored and is set to
 * the row id when DBManager.poll reads the record back.
 */
package fox.core.trace;

class Recorder {
    int id;
    String name;
    String type;
    String data;
    String keywords;
    String time;

    public Recorder(String name, String type, String data, String keywords, String time) {
        this(0, name, type, data, keywords, time);
    }

    public Recorder(int id, String name, String type, String data, String keywords, String time) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.data = data;
        this.keywords = keywords;
        this.time = time;
    }
}
