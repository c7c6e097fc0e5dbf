// Stands in for the Ninetales engine: reads the extension declarations shipped as XML assets under "extensions/".
package fox.ninetales.extension.loader;

import android.content.Context;

import fox.base.IConfigElement;
import fox.base.IExtension;
import fox.base.IExtensionPoint;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Format: &lt;extensions&gt;&lt;extension point="ID" attr=".."&gt;&lt;anyName attr=".."/&gt;...&lt;/extension&gt;...&lt;/extensions&gt;
 */
public class ExtensionLoader {
    private static Logger logger = LoggerFactory.getLogger(ExtensionLoader.class);

    private static final String FOLDER = "extensions";

    private static ExtensionLoader instance;

    private final Context context;
    private final Map<String, List<IExtension>> points = new HashMap<>();

    /** The loader of the context's application; the assets are read once. */
    public static synchronized ExtensionLoader getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            instance = new ExtensionLoader(app);
        }
        return instance;
    }

    private ExtensionLoader(Context context) {
        this.context = context;
        String[] files;
        try {
            files = context.getAssets().list(FOLDER);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return;
        }
        if (files == null) {
            return;
        }
        for (String file : files) {
            if (file.endsWith(".xml")) {
                load(FOLDER + "/" + file);
            }
        }
    }

    private void load(String path) {
        try (InputStream in = context.getAssets().open(path)) {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            NodeList list = doc.getDocumentElement().getElementsByTagName("extension");
            for (int i = 0; i < list.getLength(); i++) {
                Element e = (Element) list.item(i);
                List<IConfigElement> elements = new ArrayList<>();
                NodeList children = e.getChildNodes();
                for (int j = 0; j < children.getLength(); j++) {
                    Node child = children.item(j);
                    if (child.getNodeType() == Node.ELEMENT_NODE) {
                        Map<String, String> attrs = attributes(child);
                        elements.add(attrs::get);
                    }
                }
                Extension extension = new Extension(attributes(e), elements.toArray(new IConfigElement[0]));
                points.computeIfAbsent(e.getAttribute("point"), k -> new ArrayList<>()).add(extension);
            }
        } catch (Exception e) {
            logger.error("extension file " + path + ": " + e.getMessage(), e);
        }
    }

    private static Map<String, String> attributes(Node node) {
        Map<String, String> map = new LinkedHashMap<>();
        NamedNodeMap attrs = node.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Node a = attrs.item(i);
            map.put(a.getNodeName(), a.getNodeValue());
        }
        return map;
    }

    /** All extensions declared for the point, or null when none. */
    public IExtensionPoint getExtensionPoint(String pointId) {
        List<IExtension> list = points.get(pointId);
        if (list == null) {
            return null;
        }
        IExtension[] extensions = list.toArray(new IExtension[0]);
        return () -> extensions.clone();
    }

    private static class Extension implements IExtension {
        private final Map<String, String> attributes;
        private final IConfigElement[] elements;

        Extension(Map<String, String> attributes, IConfigElement[] elements) {
            this.attributes = attributes;
            this.elements = elements;
        }

        @Override
        public String getAttribute(String name) {
            return attributes.get(name);
        }

        @Override
        public IConfigElement[] getConfigElements() {
            return elements.clone();
        }
    }
}
