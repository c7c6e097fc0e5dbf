/*
 * Supplies the device location to callbacks, either from a cached fix that is still fresh or
 * through a one-shot request to the best enabled provider, with a background thread waiting for a
 * fix or a timeout. Every fix, from one-shot or continuous GPS and network listeners, passes
 * through updateLocation, which stores the latest record under a lock and wakes waiting threads
 * through the shared condition. The public request methods first ask for coarse and fine location
 * permission and proceed only when it is granted. One eagerly created instance holds the settings
 * and the last fix.
 */
package fox.core.location;

import android.Manifest;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import fox.core.ICallback;
import fox.core.util.permission.PermissionCallback;
import fox.core.util.permission.PermissionHelper;
import fox.ninetales.FXPlatform;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocationService {
  private static Logger logger = LoggerFactory.getLogger(LocationService.class);
	
	/**
	 * Pairs a fix with the time this service received it; freshness checks use this time, not the
	 * Location's own.
	 */
	private class LocationRecorder
	{
		public long time;
		public Location location;
	}
	
	private boolean gpsEnabled = true;
	private boolean networkEnabled = true;
	
	/**
	 * 5,000,000 ms, compared against the milliseconds elapsed since the last fix was stored.
	 */
	private long maxValidTime = 5 * 1000 * 1000;
	/**
	 * Default interval (3 s) and distance (3 m) for continuous updates; one-shot requests pass 0
	 * for both.
	 */
	private long minUpdateTime = 3 * 1000;
	private float minUpdateDistance = 3f;
	/**
	 * True while continuous updates are on; prevents registering a second set of listeners.
	 */
	private boolean checking;
	private LocationRecorder lastRecorder;
	
	private LocationListener gpsLocationListener;
	private LocationListener networkLocationListener;
	
	/**
	 * Guards writes to lastRecorder and lets waiting threads block until updateLocation signals a
	 * new fix.
	 */
	private Lock lock = new ReentrantLock();
	private Condition condition = lock.newCondition();
	
	private static LocationService instance = new LocationService();
	
	public static LocationService getInstance()
	{
		return instance;
	}
	
	private LocationService()
	{
		
	}
	
	/**
	 * 获取系统的位置管理器
	 * 
	 * @return
	 */
	private LocationManager getLocationManager()
	{
		Context context = FXPlatform.getInstance().getMainActivity();
		return (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
	}
	
	/**
	 * 设置自动更新数据的间隔时间（毫秒）
	 * @param updateTime
	 */
	public void setMinUpdateTime(long updateTime)
	{
		this.minUpdateTime = updateTime;
	}
	
	/**
	 * 获取自动更新数据的间隔时间（毫秒）
	 * @return
	 */
	public long getMinUpdateTime()
	{
		return this.minUpdateTime;
	}
	
	/**
	 * 设置自动更新数据的间隔距离（米）
	 * @param updateDistance
	 */
	public void setMinUpdateDistance(float updateDistance)
	{
		this.minUpdateDistance = updateDistance;
	}
	
	/**
	 * 获取自动更新数据的间隔距离（米）
	 * @return
	 */
	public float getMinUpdateDistance()
	{
		return this.minUpdateDistance;
	}
	
	/**
	 * 设置有效时间
	 * 
	 * @param validTime
	 */
	public void setMaxValidTime(long validTime)
	{
		this.maxValidTime = validTime;
	}
	
	/**
	 * 获得有效时间
	 * 
	 * @return
	 */
	public long getMaxValidTime()
	{
		return this.maxValidTime;
	}
	
	/**
	 * 设置是否启用GPS定位
	 * @param enable
	 */
	public void setGPSEnabled(boolean enable)
	{
		this.gpsEnabled = enable;
	}
	
	/**
	 * 是否启用GPS定位
	 * @return
	 */
	public boolean isGPSEnabled()
	{
		return this.gpsEnabled;
	}
	
	/**
	 * 设置是否启用网络定位
	 * @param enable
	 */
	public void setNetworkEnabled(boolean enable)
	{
		this.networkEnabled = enable;
	}
	
	/**
	 * 是否启用网络定位
	 * @return
	 */
	public boolean isNetworkEnabled()
	{
		return this.networkEnabled;
	}
	
	/**
	 * 设置是否自动更新位置信息
	 * @param auto
	 */
	public synchronized void setAutoUpdateLocation(final boolean auto)
	{
    // Updates start or stop only after permission is granted; on denial nothing changes and no
    // error is reported.
    PermissionCallback callback = new PermissionCallback() {
      @Override
      public void onPermissionGranted(String[] permissions) {
        autoUpdateLocation(auto);
      }

      @Override
      public void onPermissionDeclined(String[] permissions) {
      }
    };
	  PermissionHelper.requestPermissions(
        new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
        "APP需要赋予访问位置的权限，不开启将无法正常工作！", callback);
	}
	
	/**
	 * 自动更新位置信息
	 * @param auto
	 */
	public synchronized void autoUpdateLocation(boolean auto)
  {
    // Turning on registers one listener per enabled provider with the configured interval and
    // distance, each feeding updateLocation, and turning off unregisters them and clears checking.
    // Both the flag and the listener fields change inside this synchronized method.
    LocationManager locationManager = getLocationManager();
    if (auto) {
      // Already running, so registering again would add a duplicate listener per provider.
      if (this.checking) {
        return;
      }
      this.checking = true;
      if (this.gpsEnabled) {
        this.gpsLocationListener = new LocationAdapter() {
          @Override
          public void onLocationChanged(Location location) {
            updateLocation(location);
          }

          @Override
          public void closeLocation() {
            if (locationManager != null) {
              try {
                locationManager.removeUpdates(gpsLocationListener);
              } catch (SecurityException e) {
                logger.error(e.getMessage(), e);
              }
            }
            gpsLocationListener = null;
          }
        };
        try {
          // A SecurityException is logged and the method goes on to the network provider.
          locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
              minUpdateTime, minUpdateDistance, gpsLocationListener);
        } catch (SecurityException e) {
          logger.error(e.getMessage(), e);
        }
      }
      if (this.networkEnabled) {
        this.networkLocationListener = new LocationAdapter() {
          @Override
          public void onLocationChanged(Location location) {
            updateLocation(location);
          }

          @Override
          public void closeLocation() {
            if (locationManager != null) {
              try {
                locationManager.removeUpdates(networkLocationListener);
              } catch (SecurityException e) {
                logger.error(e.getMessage(), e);
              }
            }
            networkLocationListener = null;
          }
        };
        try {
          locationManager.requestLocationUpdates(
              LocationManager.NETWORK_PROVIDER, minUpdateTime, minUpdateDistance,
              networkLocationListener);
        } catch (SecurityException e) {
          logger.error(e.getMessage(), e);
        }
      }
    } else {
      if (this.gpsLocationListener != null) {
        try {
          locationManager.removeUpdates(gpsLocationListener);
        } catch (SecurityException e) {
          logger.error(e.getMessage(), e);
        }
      }
      if (this.networkLocationListener != null) {
        try {
          locationManager.removeUpdates(networkLocationListener);
        } catch (SecurityException e) {
          logger.error(e.getMessage(), e);
        }
      }
      this.checking = false;
    }
  }
	
	/**
	 * 获得是否自动更新位置
	 * @return
	 */
	public boolean isAutoUpdateLocation()
	{
		return this.checking;
	}
	
	/**
	 * 更新位置信息
	 * 
	 * @param location
	 */
	private void updateLocation(Location location)
	{
		// Null fixes are ignored, so the previous record is kept.
		if(location == null)
		{
			return;
		}
		LocationRecorder rec = new LocationRecorder();
		// Freshness is counted from when this service received the fix.
		rec.time = System.currentTimeMillis();
		rec.location = location;
		lock.lock();
		try 
		{
			this.lastRecorder = rec;
			// Wakes every thread waiting on this condition; each then rechecks freshness itself.
			condition.signalAll();
		}
		finally
		{
			lock.unlock();
		}
	}
	
	/**
	 * 获取位置数据的Provider
	 * 
	 * @param locationMg
	 * @return
	 */
	private String getBestProvider(LocationManager locationMg)
	{
		// Asks for fine accuracy at low power with altitude and bearing optional; passing true to
		// getBestProvider limits the choice to enabled providers.
		Criteria cr = new Criteria();
		cr.setAccuracy(Criteria.ACCURACY_FINE);
		cr.setAltitudeRequired(false);// 设置是否要求海拔
		cr.setBearingRequired(false);// 设置是否要求方向
		cr.setCostAllowed(true); // 设置是否允许付费
		cr.setPowerRequirement(Criteria.POWER_LOW);// 设置耗电量
		return locationMg.getBestProvider(cr, true);
	}
	
	/**
	 * 判断是否有有效的定位信息
	 * 
	 * @return
	 */
	private boolean hasValidateLocation()
	{
		if(this.lastRecorder == null)
		{
			return false;
		}
		long diff = System.currentTimeMillis() - this.lastRecorder.time;
		// A fix stored 2,000 ms ago is valid under the default limit of 5,000,000 ms.
		return diff <= this.maxValidTime;
	}
	
	/**
	 * 获得位置信息
	 * 
	 * @param callback
	 */
	public void getLocation(ICallback callback)
	{
		// Default timeout is 60,000 ms, one minute.
		this.getLocation(callback, 60 * 1000);
	}
	
	/**
	 * 获得位置信息
	 * 
	 * @param callback
	 * @param timeout
	 */
	public void getLocation(final ICallback callback, final long timeout)
	{
		PermissionCallback permissionCallback = new PermissionCallback() {
			@Override
			public void onPermissionGranted(String[] permissions) {
				location(callback, timeout);
			}

			@Override
			public void onPermissionDeclined(String[] permissions) {
				// On denial the callback receives ERROR with a message instead of a location.
				callback.callback(ICallback.ERROR, "无权限访问位置信息");
			}
		};

		PermissionHelper.requestPermissions(
				new String[] { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION },
				"APP需要赋予访问位置的权限，不开启将无法正常工作！", permissionCallback);
	}
	
	private void location(final ICallback callback, final long timeout)
	{
		// No fresh fix, so request one and wait on a separate thread.
		if(!hasValidateLocation())
		{
			final LocationManager locationManager = getLocationManager();
			String bestProvider = getBestProvider(locationManager);
			LocationAdapter locationAdapter = new LocationAdapter()
			{
				@Override
				public void onLocationChanged(Location location) {
					updateLocation(location);
					try 
					{
						locationManager.removeUpdates(this);
					}
					catch (SecurityException e) {
						logger.error(e.getMessage(), e);
					}
				}
				
				@Override
				public void closeLocation() {
					if(locationManager != null)
					{
						try 
						{
							locationManager.removeUpdates(this);
						}
						catch (SecurityException e) {
							logger.error(e.getMessage(), e);
						}
					}
				}
			};
			try 
			{
				// Interval 0 and distance 0 ask for the first available fix, and the listener
				// removes itself after one. A failure here is only logged, so the wait below ends
				// in a timeout.
				locationManager.requestLocationUpdates(bestProvider, 0, 0f, locationAdapter);
			} 
			catch (SecurityException e) {
			logger.error(e.getMessage(), e);
		}
			catch (Exception e)
			{
				logger.error(e.getMessage(), e);
			}
			// The caller returns at once; the callback is delivered on this new thread.
			Thread waitThread = new Thread()
			{
				public void run()
				{
					lock.lock();
					try 
					{
						// Checking under the lock means a fix stored before the wait begins is not
						// missed. await ends on a signal or on timeout, and freshness is checked
						// again afterwards.
						if(!hasValidateLocation())
						{
							condition.await(timeout, TimeUnit.MILLISECONDS);
						}
					} catch (InterruptedException e) {
						logger.error(e.getMessage(), e);;
					}
					finally 
					{
						lock.unlock();
					}
					// 注销本次的监听(超时未定位时它仍在)
					locationAdapter.closeLocation();
					try 
					{
						// The location sent is whichever fix was stored last, possibly from the
						// continuous listeners. Exceptions from the callback are logged.
						if(LocationService.this.hasValidateLocation())
						{
							callback.callback(ICallback.SUCCESS, lastRecorder.location);
						}
						else
						{
							callback.callback(ICallback.ERROR, "定位超时");
						}
					} catch (Exception e) {
						logger.error(e.getMessage(), e);
					}
				};
			};
			waitThread.start();
		}
		else
		{
			try 
			{
				// A fresh cached fix goes to the callback straight away on the caller's thread.
				callback.callback(ICallback.SUCCESS, this.lastRecorder.location);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Returns the last stored fix whatever its age, without a permission check or the lock.
	 */
	public Location getLastKnownLocation()
	{
		if(this.lastRecorder == null)
		{
			return null;
		}
		return this.lastRecorder.location;
	}
	
	/**
	 * No-op listener base so subclasses override only what they need; closeLocation is this
	 * class's own hook for unregistering a listener.
	 */
	private class LocationAdapter implements LocationListener
	{
		@Override
		public void onLocationChanged(Location location) {
			
		}

		@Override
		public void onProviderDisabled(String provider) {
			
		}

		@Override
		public void onProviderEnabled(String provider) {
		
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			
		}
		
		public void closeLocation()
		{
			
		}
	}
}
