/*
 * Exposes the shared Bus singleton to page calls. syncExecute copies every argument into an Object
 * array and passes it to put, get or remove, chosen by a case-insensitive action name; clear
 * empties the bus and reports true.
 */
package fox.core.plugins.bus;

import fox.ninetales.FXArgs;
import fox.ninetales.FXInterface;
import fox.ninetales.FXPlugin;
import fox.ninetales.engine.FXWebView;

public class ShareBusProxy extends FXPlugin{
    
    
    @Override
    public void initialize(FXInterface fxInterface, FXWebView rootWebView) {
        
    }
    
    
    @Override
    public Object syncExecute(String action, FXArgs args) {
        ShareBus shareBus = ShareBus.getInstance();
        int argsLen = args.length();
        Object[] params = new Object[argsLen];
        for (int i = 0; i < argsLen; i++) {
            params[i] = args.opt(i);
        }
        
        if ("put".equalsIgnoreCase(action)) {
            return shareBus.put(params);
        } else if ("get".equalsIgnoreCase(action)) {
            return shareBus.get(params);
        } else if ("remove".equalsIgnoreCase(action)) {
            return shareBus.remove(params);
        }else if ("clear".equalsIgnoreCase(action)) {
            shareBus.clear();
            return true;
        }
        // Any other action name falls through to false rather than raising an error.
        return false;
    }
}
