// Stands in for the Ninetales engine: adapters from the factories declared at point fox.extension.adapter.
package fox.ninetales.adapter;

import fox.base.IConfigElement;
import fox.base.IExtension;
import fox.base.IExtensionPoint;
import fox.ninetales.FXPlatform;
import fox.ninetales.extension.loader.ExtensionLoader;
import fox.ninetales.prototype.ObjectFactory;
import fox.ninetales.prototype.Scope;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdapterManager {
    private static Logger logger = LoggerFactory.getLogger(AdapterManager.class);

    private static final String ADAPTER_POINT = "fox.extension.adapter";

    private static final AdapterManager instance = new AdapterManager();

    public static AdapterManager getInstance() {
        return instance;
    }

    /**
     * An adapter of the type for fromObject, from the first factory declared for the type
     * (type="type's class name" class="factory class") that gives one; null when none.
     */
    public Object loadAdapter(Object fromObject, Class<?> type) {
        try {
            IExtensionPoint point = ExtensionLoader.getInstance(FXPlatform.getInstance().getContext())
                    .getExtensionPoint(ADAPTER_POINT);
            if (point == null) {
                return null;
            }
            for (IExtension extension : point.getExtensions()) {
                for (IConfigElement element : extension.getConfigElements()) {
                    String className = element.getAttribute("class");
                    if (!type.getName().equals(element.getAttribute("type")) || className == null) {
                        continue;
                    }
                    IAdapterFactory factory = (IAdapterFactory) ObjectFactory.getInstance().get(className, Scope.singleton);
                    Object adapter = factory.getAdapter(fromObject, type);
                    if (adapter != null) {
                        return adapter;
                    }
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return null;
    }
}
