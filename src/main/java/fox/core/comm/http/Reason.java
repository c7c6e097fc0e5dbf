package fox.core.comm.http;

public class Reason {
    /**
     * parser response's content for server handle reason.
     * @param content
     * @return response's reason
     */
    public static String parser(String content) {
        int startIndex = content.indexOf("<title>");
        if (startIndex == -1) return content; // can not find a title tag
        
        startIndex += "<title>".length();
        int endIndex = content.indexOf("</title>");
        if (endIndex == -1) return content; // can not find a title end tag
        if (endIndex <= startIndex) return content; // bad result.
        
        // Returns the text between the first title tags, e.g. "<title>Not Found</title>" gives
        // "Not Found". Missing or misordered tags return the whole content, and null content
        // throws.
        return content.substring(startIndex, endIndex);
    }
}
