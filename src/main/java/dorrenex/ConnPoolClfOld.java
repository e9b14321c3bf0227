/*
 * Keeps a pool of Conn objects, each with a name (the database), in a free list with a parallel
 * list of idle start times and a work list of borrowed ones. Connections are made, validated and
 * closed only through three event delegates. borrow reuses a free connection of the requested name
 * or creates one under the maximum, records it as working and hands out a proxy. The proxy's close
 * closes statements, commits or rolls back, and moves the connection back to the free list. After
 * open, a daemon timer drops invalid connections, closes long-idle free ones above the minimum and
 * tops the total up to it.
 */
package dorrenex;

import bradetec.EventDelegateThrows;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.BufferOverflowException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**  数据库连接池类，支持多数据库选择，
 * 		 支持可连接性检查（由EobjectValidChecking事件判断连接是否有效）
 * */

public class ConnPoolClfOld {
	
	/**
	 * The setters reject a null or empty serverNo or a null itemNo with IllegalArgumentException;
	 * the counts are not checked, and capacities are only size hints.
	 */
	public ConnPoolClfOld(String serverNo, String itemNo, int initNumber, int minNumber, int maxNumber) {
		setServerNo(serverNo);
		setItemNo(itemNo);
		setInitNumber(initNumber);
		setMinNumber(minNumber);
		setMaxNumber(maxNumber);
		
		int initcnt = Math.max( getInitNumber(), getMinNumber());
		frees = new ArrayList<Conn>(initcnt);
		idleBegins = new ArrayList<Date>(initcnt);
		works = new ArrayList<Conn>(getMinNumber());
	}

	/**
	 * Starts with one initial and one minimum connection.
	 */
	public ConnPoolClfOld(String serverNo, String itemNo, int maxNumber) {
		this( serverNo, itemNo, 1, 1, maxNumber );
	}

	/**客户端数据库服务器的编号
	 * */
	String serverNo = null;
	public String getServerNo() {
		return serverNo;
	}
	public void setServerNo(String serverNo) {
		if( serverNo!=null  &&  !serverNo.isEmpty() )
			this.serverNo = serverNo;
		else
			throw new IllegalArgumentException("ServerNo can't be null or empty");
	}
	
	/**客户端数据库连接编号
	 * */
	String itemNo = null;
	public String getItemNo() {
		return itemNo;
	}
	public void setItemNo(String itemNo) {
		if( itemNo!=null  )
			this.itemNo = itemNo;
		else
			throw new IllegalArgumentException("ItemNo can't be null");
	}

	/**初始化连接数
	 * */
	int initNumber = 1;
	public int getInitNumber() {
		return initNumber;
	}
	public void setInitNumber(int initNumber) {
		this.initNumber = initNumber;
	}
	
	/**最小连接数
	 * */
	int minNumber = 1;
	public int getMinNumber() {
		return minNumber;
	}
	public void setMinNumber(int minNumber) {
		this.minNumber = minNumber;
	}
	
	/**最大连接数
	 * */
	int maxNumber = 100;
	public int getMaxNumber() {
		return maxNumber;
	}
	public void setMaxNumber(int maxNumber) {
		this.maxNumber = maxNumber;
	}
	
	/**允许空闲连接的最大空闲分钟数
	 * */
	int idleMinute = 30;
	/**
	 * Compared in seconds as idleMinute*60, so the default 30 allows 1800 seconds idle.
	 */
	public int getIdleMinute() {
		return idleMinute;
	}
	public void setIdleMinute(int idleMinute) {
		this.idleMinute = idleMinute;
	}
	
	/**检查间隔秒数
	 * */
	int checkSecond = 60;
	/**
	 * Read at every reschedule; it must be positive, since Timer.schedule throws
	 * IllegalArgumentException for a negative delay or a zero period.
	 */
	public int getCheckSecond() {
		return checkSecond;
	}
	public void setCheckSecond(int checkSecond) {
		this.checkSecond = checkSecond;
	}
	
	/**检查超时秒数
	 * */
	int outSecond = 5;
	public int getOutSecond() {
		return outSecond;
	}
	public void setOutSecond(int outSecond) {
		this.outSecond = outSecond;
	}

	/**是否对连接做commit操作的设置
	 * */
	boolean commitOnClose = false;
	public boolean isCommitOnClose() {
		return commitOnClose;
	}
	public void setCommitOnClose(boolean commitOnClose) {
		this.commitOnClose = commitOnClose;
	}
	
	/**
	 * frees and idleBegins are index-aligned; addFreeConn and removeFreeConn change both together.
	 */
	private ArrayList<Conn> frees = null; //空闲池
	private ArrayList<Date> idleBegins = null; //与空闲池中每个空闲连接一对一的空闲开始时间
	private ArrayList<Conn> works = null; //工作池
	private Timer chkTimer = null;
	private TimerTask chkTsk = null;
	/**
	 * Monitor object for all synchronized list access.
	 */
	private byte[] lock = new byte[0];
	
	/**
	 * Set only after the initial connections exist and the timer runs; borrow refuses while it is
	 * false.
	 */
	private boolean isopen = false;
	public boolean isOpen() {
		return isopen;
	}
	
	/**
	 * Handlers are expected to fill the list passed in the args; the pool reads back whatever it
	 * holds after handleEvent returns.
	 */
	private EventDelegateThrows<PoolObjectNeedEventArgs<Conn>> EobjectNeeding = null;
	public EventDelegateThrows<PoolObjectNeedEventArgs<Conn>> getEobjectNeeding() {
		if( EobjectNeeding==null )
			EobjectNeeding = new EventDelegateThrows<PoolObjectNeedEventArgs<Conn>>();
		return EobjectNeeding;
	}
	
	/**
	 * chkCons drops a connection when args.isValid() is false after this event.
	 */
	private EventDelegateThrows<PoolObjectCheckEventArgs<Conn>> EobjectValidChecking = null;
	public EventDelegateThrows<PoolObjectCheckEventArgs<Conn>> getEobjectValidChecking() {
		if( EobjectValidChecking==null )
			EobjectValidChecking = new EventDelegateThrows<PoolObjectCheckEventArgs<Conn>>();
		return EobjectValidChecking;
	}
	
	/**
	 * Raised for each connection being removed as invalid, idle or at close, so its handlers do
	 * the real closing.
	 */
	private EventDelegateThrows<PoolObjectCheckEventArgs<Conn>> EobjectToClosing = null;
	public EventDelegateThrows<PoolObjectCheckEventArgs<Conn>> getEobjectToClosing() {
		if( EobjectToClosing==null )
			EobjectToClosing = new EventDelegateThrows<PoolObjectCheckEventArgs<Conn>>();
		return EobjectToClosing;
	}

	/**
	 * Requests max(init, min) connections named itemNo; isopen is set last so borrow refuses until
	 * the lists are filled.
	 */
	public void open() throws Exception {
		addfree( Math.max( getInitNumber(), getMinNumber()) );
		startChkTask();
		isopen = true;
	}
	
	/**
	 * Non-null results become free with the current time as idle start; a handler exception
	 * propagates.
	 */
	private void addfree(int cnt) throws Exception {
		ArrayList<Conn> newlist = new ArrayList<Conn>(cnt);
		PoolObjectNeedEventArgs<Conn> args = new PoolObjectNeedEventArgs<Conn>(this, newlist, cnt, getServerNo(), getItemNo());
		getEobjectNeeding().handleEvent(args);
		
		for( int i=0; i<newlist.size(); i++)
			if( newlist.get(i)!=null )
				addFreeConn(newlist.get(i));
	}
	
	private void addFreeConn(Conn obj) {
		frees.add(obj);
		idleBegins.add(new Date());
	}

	/**启动检查任务
	 * */
	private void startChkTask() {
		// A daemon timer, so it does not keep the JVM running.
		chkTimer = new Timer(true);
		chkTsk = new task();
	    int interval = getCheckSecond() * 1000; //首次延迟与重复间隔均为检查间隔
	    chkTimer.schedule(chkTsk, interval, interval);
	}
	/**
	 * Catches exceptions from a check, since one escaping a TimerTask would end the timer thread
	 * and stop later checks.
	 */
	class task extends java.util.TimerTask
	{
	    public void run()
	    {
	    	try {
				chkTask();
			} catch (Exception e) {
				e.printStackTrace();
			}
	    }       
	}
	/**
	 * A cancelled TimerTask cannot be rescheduled, so a fresh one is made after each check, even
	 * when it throws; the next check starts checkSecond seconds after this one ends.
	 */
	private void chkTask() throws Exception {
		chkTsk.cancel();
		chkTimer.purge();
		try {
			chkCons(); //检查连接
		} finally {
			chkTsk = new task();
		    int interval = getCheckSecond() * 1000; //首次延迟与重复间隔均为检查间隔
		    chkTimer.schedule(chkTsk, interval, interval);
		}
	}
	private void chkCons() throws Exception {
		// Each phase takes the lock on its own, so borrows and returns can run between phases;
		// after a removal i steps back so the shifted entry is not skipped.
		synchronized(lock) {
			for( int i=0; i<works.size(); i++) 
				if( deleteInvalidItem(false,i) )
					i--;
		}
		synchronized(lock) {
			for( int i=0; i<frees.size(); i++) 
				if( deleteInvalidItem(true,i) )
					i--;
		}
		synchronized(lock) {
			// Code 0 ends the loop and code 1 rechecks the shifted index. With min 2, no work and
			// three long-idle free, one is closed before code 0 ends the loop.
			for( int i=0; i<frees.size(); i++) {
				byte rtn = deleteMaxIdleItem(i);
				if( rtn==0 ) 
					break;
				else if( rtn==1 )
					i--;
			}
		}
		
    	synchronized(lock) {
    		// With min 3, one free and two working, nothing is created; with all gone, three are
    		// requested.
    		int cnt = getMinNumber() - frees.size() - works.size();
    		if( cnt>0 )
    			addfree(cnt);
    	}
	}
	/**
	 * No commit or rollback happens here before the closing event.
	 */
	private boolean deleteInvalidItem(boolean isfree, int idx) throws Exception {
		Conn obj = isfree ? frees.get(idx) : works.get(idx);
		PoolObjectCheckEventArgs<Conn> args = new PoolObjectCheckEventArgs<Conn>(this, obj);
		getEobjectValidChecking().handleEvent(args);
		boolean isInValid = !args.isValid();
		if( isInValid ) {
			getEobjectToClosing().handleEvent(args);
			if( isfree )
				removeFreeConn(idx);
			else
				works.remove(idx);
		}
		return isInValid;
	}
	/**删除空闲超时的连接
	 * @return 0 总数已不超过最小值，1 已删除，2 未超时
	 * */
	private byte deleteMaxIdleItem(int idx) throws Exception {
		// Checked on every call, so the caller stops as soon as closing brings the total down to
		// minNumber.
		if( (frees.size() + works.size()) <= getMinNumber() )
			return 0;
		
		// Whole seconds, truncated, measured from the current time on each call.
		long idle = (new Date().getTime() - idleBegins.get(idx).getTime()) / 1000; //秒
		if( getIdleMinute()*60 < idle ) {
			PoolObjectCheckEventArgs<Conn> args = new PoolObjectCheckEventArgs<Conn>(this, frees.get(idx));
			getEobjectToClosing().handleEvent(args);
			removeFreeConn(idx);
			return 1;
		}
		return 2;
	}
	private void removeFreeConn(int idx) {
		frees.remove(idx);
		idleBegins.remove(idx);
	}

	
	/**
	 * Reuses the first free connection named dbName, else creates one while frees plus works is
	 * under maxNumber. An empty result, null first entry or full pool throws
	 * BufferOverflowException, and the handler runs while the lock is held.
	 */
	public Conn borrow( String dbName ) throws Exception 
	{
		if (!isopen)
			throw new RuntimeException("this pool is closed");
		
		Conn obj = null;
	    synchronized(lock)
	    {
	    	int idx = findDbName( frees, dbName );
	    	if( idx>=0 ) 
	    	{
	    		obj = frees.get(idx);
	    		removeFreeConn(idx);
	    	}
	    	else if (checkMaxBeforeCreate()) {
	    		ArrayList<Conn> newlist = new ArrayList<Conn>(1);
	    		PoolObjectNeedEventArgs<Conn> args = new PoolObjectNeedEventArgs<Conn>(this, newlist, 1, getServerNo(), dbName);
	    		getEobjectNeeding().handleEvent(args);
				if( newlist.size()>0 )
					obj = newlist.get(0);
			}
	    	if( obj==null )
	    		throw new BufferOverflowException();
	    	works.add(obj);
	    }

		System.out.println("Conn [" + dbName + "] borrowed");
	    // works holds the raw connection and the proxy is built outside the lock; returnObject
	    // later finds the connection by equality.
	    return new Close4ReturnProxy().wrapObject(obj);
	}
	
	private int findDbName( ArrayList<Conn> pool, String dbName )
	{
		for( int i=0; i<pool.size(); i++ )
			if( pool.get(i).getName().equals(dbName) )
				return i;
		return -1;
	}
	
	/**
	 * True while the total is below maxNumber, e.g. 99 of the default 100.
	 */
	private boolean checkMaxBeforeCreate() {
		if ((frees.size() + works.size()) >= getMaxNumber()) {
			return false;
		}
		return true;
	}
	
	/**
	 * Its proxy implements only the interfaces the connection's class declares directly, so Conn
	 * must be one of them or a superinterface of one for the cast to succeed.
	 */
	class Close4ReturnProxy implements InvocationHandler {
	    private Conn _obj;
	    boolean closed = false;
	    public Conn wrapObject(Conn obj) {
	        _obj = obj;
	        return (Conn) Proxy.newProxyInstance(_obj.getClass().getClassLoader(), 
	        		_obj.getClass().getInterfaces(), 
	        		this);
	    }
	    @Override
		public Object invoke(Object proxy, Method method, Object[] args)
				throws Throwable {
		    // After close every call, including a second close, throws IllegalStateException.
		    if( closed )
		    	throw new IllegalStateException("can't invoke " + method.getName() + " when the connection is closed");
		    
	        // Statements are closed before the connection goes back, then it commits or rolls back
	        // as commitOnClose says; a failing commit or rollback is only printed.
	        if (method.getName().equals("close")) {
	        	_obj.closeStatements();
	        	try {
	        		if( isCommitOnClose() )
	        			_obj.commit();
	        		else
	        			_obj.rollback();
	        	} catch (Exception ex) {
	        		ex.printStackTrace();
	        	}
	        	returnObject(_obj);
	        	_obj = null;
	        	closed = true;
	            return null;
	        } else {
	            try {
	                return method.invoke(_obj, args);
	            } catch (InvocationTargetException e) {
	                // Unwraps the reflection wrapper so callers see the exception the connection
	                // itself threw.
	                throw e.getCause();
	            }
	        }
	    }
	}
	/**
	 * Moves the connection back only if it is still in works, so one dropped as invalid or cleared
	 * by close is not re-added.
	 */
	private void returnObject(Conn obj) {
		synchronized(lock) {
			if( works.contains(obj) ) {
				works.remove(obj);
				addFreeConn(obj);
			}
		}
	    
		//TODO:叫醒等待的线程
		System.out.println("Conn [" + obj.getName() + "] returned");
	}

	public void close() throws Exception
	{
		// Cleared first so new borrows fail; the timer is stopped so no further checks are
		// scheduled.
		isopen = false;
		stopChkTask();
	    synchronized(lock)
	    {
	    	for(int i=0; i<frees.size(); i++){
	    		PoolObjectCheckEventArgs<Conn> args = new PoolObjectCheckEventArgs<Conn>(this, frees.get(i));
	    		getEobjectToClosing().handleEvent(args);
	    	}
	    	frees.clear();
	    	idleBegins.clear();
	    }
	    synchronized(lock)
	    {
	    	// Borrowed connections are closed too; their proxies stay open, and a later close on
	    	// them finds nothing in works and adds nothing back.
	    	for(int i=0; i<works.size(); i++){
	    		PoolObjectCheckEventArgs<Conn> args = new PoolObjectCheckEventArgs<Conn>(this, works.get(i));
	    		getEobjectToClosing().handleEvent(args);
	    	}
	    	works.clear();
	    }
	}
	
	private void stopChkTask() {
		if( chkTsk!=null )
			chkTsk.cancel();
		if( chkTimer!=null ) 
			chkTimer.cancel();
	}
	
	@Override
	public void finalize() throws Throwable {  
	  // Lets collection still raise EobjectToClosing for pooled connections when close was never
	  // called.
	  close();
	  super.finalize();
	}
	
}
