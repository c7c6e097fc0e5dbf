/*
 * Non-blocking flag lock: obtain grants and marks it held when free. With maxLockTime n, a held
 * lock refuses n attempts, then grants the next and resets the count; 2 gives false, false, true.
 * -1 never forces a grant; release frees it.
 */
package fox.core.util;

/**
 * 互斥锁
 */
public class Mutex {

	private boolean authorization = false;
	private int maxLockTime = -1;
	private int lockTime;

	/**
	 * 无参构造函数
	 */
	public Mutex() {
		this(-1);
	}

	/**
	 * 有参构造函数
	 * @param maxLockTime 锁定期间最大尝试次数，超过此次数后，自动解冻，-1表示无限次数尝试
	 */
	public Mutex(int maxLockTime) {
		this.maxLockTime = maxLockTime;
		this.lockTime = maxLockTime;
	}

	/**
	 * 获取互斥锁
	 * @return true/false
	 */
	public synchronized boolean obtain() {
		if (!authorization) {
			authorization = true;
			return true;
		} else {
			if (maxLockTime != -1) {
				if (lockTime <= 0) {
					lockTime = maxLockTime;
					return true;
				} else {
					lockTime--;
				}
			}
			return false;
		}
	}

	/**
	 * 释放互斥锁
	 */
	public synchronized void release() {
		authorization = false;
		if (maxLockTime != -1) {
			lockTime = maxLockTime;
		}
	}

}
