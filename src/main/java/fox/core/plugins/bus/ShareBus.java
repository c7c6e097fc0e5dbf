/*
 * Holds one eagerly created Bus instance, reachable only through getInstance, because the
 * constructor is private.
 */
package fox.core.plugins.bus;

import fox.ninetales.storage.Bus;

public class ShareBus extends Bus {

	private static ShareBus instance=new ShareBus();
	
	
	public static ShareBus getInstance(){
		
		return instance;
	}
	
	private ShareBus(){}
	
	
}
