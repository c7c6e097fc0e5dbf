/*
 * Holds one shared, lazily loaded list of version-server addresses from the "version" config, plus
 * a cursor into it. get returns the address at the cursor. checkAndGet pings from the cursor
 * onward and leaves the cursor on the first address that answers, so later get calls reuse it.
 * reset reloads the list and rewinds the cursor.
 */
package fox.core.version;

import fox.core.comm.http.HttpRequester;
import fox.core.preference.ConfigPreference;
import fox.core.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VersionAddress {
	
	private List<String> addressList;
	
	private int timeout = 30 * 1000;
	
	private int index = 0;//上一次的index
	
	private static VersionAddress instance = new VersionAddress();
	
	public static VersionAddress getInstance(){
		return instance;
	}
	
	private VersionAddress(){
		
	}
	
	/**
	 * Splits "address" on ';' and shuffles the list when connectPolicy is "random", which is the
	 * default; with no address configured the list is empty and get returns null.
	 */
	private void init(){
		ConfigPreference pref = ConfigPreference.getInstance();
		
		List<String> list = new ArrayList<String>();
		
		String addressConfig = pref.getString("version", "address", null);
		if(addressConfig != null){
			String[] addressArray = null;
			
			if(addressConfig != null){
				addressArray = StringUtil.split(addressConfig, ";");
			}
			
			String connectPolicy = pref.getString("version", "connectPolicy", "random");
			
			for(int i=0;i<addressArray.length;i++){
				list.add(addressArray[i]);
			}
			if("random".equalsIgnoreCase(connectPolicy)){
				Collections.shuffle(list);
			}
		}
		
		this.addressList = list;
		this.index = 0;
	}
	
	public synchronized void reset(){
		//重新初始化
		this.init();
	}
	
	public synchronized String get(){
		if(addressList == null){
			this.init();
		}
		if(addressList.size() == 0){
			return null;
		}
		return addressList.get(this.index);
	}
	
	public synchronized String checkAndGet(){
		if(addressList == null){
			this.init();
		}
		if(addressList.size() == 0){
			return null;
		}
		HttpRequester requester = HttpRequester.getDefault();
		int size = addressList.size();
		int originIndex = this.index;
		// Pings each address at most once, wrapping around: with three addresses and the cursor at
		// 1 it tries 1, 2, 0, then returns null with the cursor back at 1.
		do{
			String address = addressList.get(this.index);
			boolean ok = requester.ping(address, timeout);
			if(ok){
				return address;
			}
			this.index = (this.index + 1) % size;
		} while(this.index != originIndex);
		return null;
	}
	
	public boolean check(String address){
		HttpRequester requester = HttpRequester.getDefault();
		return requester.ping(address, timeout);
	}

	/**
	 * Unlike get, next and size do not load the list, so get, checkAndGet or reset must run first.
	 */
	public synchronized int next(){
		int size = this.addressList.size();
		this.index = (this.index + 1) % size;
		return this.index;
	}
	
	public synchronized int size(){
		return this.addressList.size();
	}

}
