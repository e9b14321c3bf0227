/*
 * Keeps a pool of Conn objects, each with a name (the database), in a free list and a work list.
 * Each list has parallel lists of start times, and the work list also a list of proxies, that must
 * stay index-aligned with it. Connections are made, validated and closed only through three event
 * delegates. borrow reuses a free connection of the requested name or creates one under the
 * maximum, moves it to the work lists and hands out a proxy whose close moves it back. After open,
 * a daemon timer drops invalid connections, forces back long borrows, closes long-idle ones above
 * the minimum and tops up to it.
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

public class ConnPoolClf {
	
	/**
	 * The setters reject a null or empty serverNo or a null itemNo with IllegalArgumentException,
	 * but they do not check the counts. Capacities are only size hints: the free lists start at
	 * max(initNumber, minNumber), so init 3 and min 5 gives 5.
	 */
	public ConnPoolClf(String serverNo, String itemNo, int initNumber, int minNumber, int maxNumber) {
		setServerNo(serverNo);
		setItemNo(itemNo);
		setInitNumber(initNumber);
		setMinNumber(minNumber);
		setMaxNumber(maxNumber);
		
		int initcnt = Math.max( getInitNumber(), getMinNumber());
		frees = new ArrayList<>(initcnt);
		idleBegins = new ArrayList<>(initcnt);
		works = new ArrayList<>(getMinNumber());
		workProxys = new ArrayList<>(getMinNumber());
		workBegins = new ArrayList<>(getMinNumber());
	}

	/**
	 * Starts with one initial and one minimum connection.
	 */
	public ConnPoolClf(String serverNo, String itemNo, int maxNumber) {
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
	
	/**允许连接的最大空闲分钟数
	 * */
	int idleMinute = 30;
	/**
	 * Compared as idleMinute*60 seconds in chkLongFreeItem, so the default 30 closes a free
	 * connection idle for more than 1800 seconds.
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
	 * Read at every reschedule, so a change takes effect after the next check. It must be
	 * positive, since Timer.schedule throws IllegalArgumentException for a negative delay or a
	 * zero period.
	 */
	public int getCheckSecond() {
		return checkSecond;
	}
	public void setCheckSecond(int checkSecond) {
		this.checkSecond = checkSecond;
	}
	
	/**检查超时秒数
	 * @deprecated 此参数已不再使用
	 * */
	@Deprecated
	int outSecond = 5;
	@Deprecated
	public int getOutSecond() {
		return outSecond;
	}
	@Deprecated
	public void setOutSecond(int outSecond) {
		this.outSecond = outSecond;
	}

	/**连接归还或因失效被关闭时，是否做commit操作（否则做rollback）
	 * */
	boolean commitOnClose = false;
	public boolean isCommitOnClose() {
		return commitOnClose;
	}
	public void setCommitOnClose(boolean commitOnClose) {
		this.commitOnClose = commitOnClose;
	}
	
	/**工作连接的最长借用秒数，超时的工作连接将被强制归还
	 * @see ConnPoolClf#borrow(String)
	 * */
	int borrowSecond = 50;
	/**
	 * Zero or less turns off the forced return in chkCons.
	 */
	public int getBorrowSecond() {
		return borrowSecond;
	}
	public void setBorrowSecond(int borrowSecond) {
		this.borrowSecond = borrowSecond;
	}
	

	/**
	 * Handlers are expected to fill the list passed in the args; the pool reads back whatever that
	 * list holds after handleEvent returns.
	 */
	private EventDelegateThrows<PoolObjectNeedEventArgs<Conn>> EobjectNeeding = null;
	public EventDelegateThrows<PoolObjectNeedEventArgs<Conn>> getEobjectNeeding() {
		if( EobjectNeeding==null )
			EobjectNeeding = new EventDelegateThrows<PoolObjectNeedEventArgs<Conn>>();
		return EobjectNeeding;
	}
	
	/**
	 * Handlers report validity through the args; chkInvalidItem reads args.isValid() afterwards
	 * and drops the connection when it is false.
	 */
	private EventDelegateThrows<PoolObjectCheckEventArgs<Conn>> EobjectValidChecking = null;
	public EventDelegateThrows<PoolObjectCheckEventArgs<Conn>> getEobjectValidChecking() {
		if( EobjectValidChecking==null )
			EobjectValidChecking = new EventDelegateThrows<PoolObjectCheckEventArgs<Conn>>();
		return EobjectValidChecking;
	}
	
	/**
	 * Raised from destroyConn, from chkInvalidItem and for each pooled connection in close, so its
	 * handlers do the real closing.
	 */
	private EventDelegateThrows<PoolObjectCheckEventArgs<Conn>> EobjectToClosing = null;
	public EventDelegateThrows<PoolObjectCheckEventArgs<Conn>> getEobjectToClosing() {
		if( EobjectToClosing==null )
			EobjectToClosing = new EventDelegateThrows<PoolObjectCheckEventArgs<Conn>>();
		return EobjectToClosing;
	}


	/**
	 * Set only after the initial connections exist and the timer runs; borrow refuses to work
	 * while it is false.
	 */
	private boolean isopen = false;
	public boolean isOpen() {
		return isopen;
	}
	
	/**
	 * Index i means the same connection in frees and idleBegins, and likewise in works, workBegins
	 * and workProxys, so adds and removes go through the paired helpers below.
	 */
	private ArrayList<Conn> frees = null; //空闲池
	private ArrayList<Date> idleBegins = null; //与空闲池中每个空闲连接一对一的空闲开始时间
	private ArrayList<Conn> works = null; //工作池
	private ArrayList<Date> workBegins = null; //与工作池中每个工作连接一对一的借出时间
	private ArrayList<Conn> workProxys = null; //与工作池中每个工作连接代理，可用于主动关闭连接

	/**
	 * Returns the first free connection whose name equals dbName, or -1; a null dbName never
	 * matches.
	 */
	private int findFreeConn(String dbName) {
		for( int i=0; i<frees.size(); i++ ) 
			if( frees.get(i).getName().equals(dbName) )
				return i;
		return -1;
	}
	
	private void addFreeConn(Conn obj) {
		frees.add(obj);
		idleBegins.add(new Date());
	}
	
	private Conn removeFreeConn(int idx) {
		Conn obj = frees.get(idx);
		frees.remove(idx);
		idleBegins.remove(idx);
		return obj;
	}
	
	/**
	 * Keeps the proxy handed out beside the raw connection so the checker can later close that
	 * proxy to force the return.
	 */
	private void addWorkConn(Conn obj, Conn proxy) {
		works.add(obj);
		workProxys.add(proxy);
		workBegins.add(new Date());
	}
	
	private Conn removeWorkConn(int idx) {
		Conn obj = works.get(idx);
		works.remove(idx);
		workProxys.remove(idx);
		workBegins.remove(idx);
		return obj;
	}
	
	/**
	 * The result is exactly what the handlers added, possibly empty or holding nulls; a handler
	 * exception propagates to the caller.
	 */
	private ArrayList<Conn> createConn(int cnt, String dbName) throws Exception {
		ArrayList<Conn> newlist = new ArrayList<Conn>(cnt);
		PoolObjectNeedEventArgs<Conn> args = new PoolObjectNeedEventArgs<Conn>(this, newlist, cnt, getServerNo(), dbName);
		getEobjectNeeding().handleEvent(args);
		return newlist;
	}
	
	/**
	 * Null entries are skipped; each added connection gets the current time as its idle start.
	 */
	private void new2free(ArrayList<Conn> newlist) {
		for( int i=0; i<newlist.size(); i++)
			if( newlist.get(i)!=null )
				addFreeConn(newlist.get(i));
	}
	
	/**
	 * An exception from closeStatements propagates, while a failing commit or rollback is only
	 * printed.
	 */
	private void stopWork(Conn obj) {
		obj.closeStatements();
		try {
			if( isCommitOnClose() )
				obj.commit();
			else 
				obj.rollback();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Only raises the event; callers remove the connection from the lists themselves.
	 */
	private void destroyConn(Conn obj) throws Exception {
		PoolObjectCheckEventArgs<Conn> args = new PoolObjectCheckEventArgs<Conn>(this, obj);
		getEobjectToClosing().handleEvent(args);
	}
	
	/**
	 * Called from the proxy's close. The commit or rollback runs outside the lock, and a
	 * connection no longer in works, for example one dropped as invalid or cleared by close, is
	 * not added back.
	 */
	private void returnObject(Conn obj) {
		stopWork(obj);

		synchronized(lock) {
			int pos = works.indexOf(obj);
			if( pos>=0 )
				addFreeConn(removeWorkConn(pos));
		}
	    
		//TODO:叫醒等待的线程
		System.out.println("Conn [" + obj.getName() + "] returned");
	}
	
	/**打开连接池，根据最小值和初始值建立连接，
	 * 并根据可设置的检查间隔在后台建设空闲连接个数始终在最小值处
	 * */
	public void open() throws Exception {
		// Requests max(init, min) connections named itemNo, e.g. init 2 and min 3 gives three,
		// then starts the timer whose first check comes checkSecond seconds later.
		new2free(createConn(Math.max( getInitNumber(), getMinNumber()), getItemNo()));
		startChkTask();
		isopen = true;
	}

	/**借用连接
	 * @throws BufferOverflowException 当没有可用连接时
	 * */
	public Conn borrow(String dbName) throws BufferOverflowException, Exception {
		if (!isopen)
			throw new RuntimeException("this pool is closed");
		
		Conn obj = null;
		Conn rtn = null;
	    synchronized(lock) {
			// A free connection of the same name is reused first. Otherwise one is created only
			// while frees plus works is under maxNumber: with max 2, one free "a" and one working,
			// borrow("b") cannot create and throws.
			int idx = findFreeConn( dbName );
	    	if( idx>=0 ) {
	    		obj = removeFreeConn(idx);
	    	} else {
				if (frees.size() + works.size() < getMaxNumber() ) {
					ArrayList<Conn> newlist = createConn(1, dbName);
					if( newlist.size()>0 )
						obj = newlist.get(0);
				}				
	    	}
	    	// An empty result or a null first entry from the handlers also ends here.
	    	if( obj==null )
	    		throw new BufferOverflowException();
	    	// Each borrow gets its own handler, so one proxy's closed state never affects a later
	    	// proxy for the same connection.
	    	rtn = new Close4ReturnProxy().wrapObject(obj);
	    	addWorkConn(obj, rtn);
	    }

		System.out.println("Conn [" + dbName + "] borrowed");
		return rtn;
	}
	
	/**
	 * Its proxy implements only the interfaces the connection's class declares directly, so the
	 * cast to Conn needs Conn to be one of them or a superinterface of one.
	 */
	class Close4ReturnProxy implements InvocationHandler {
		Conn _obj;
		boolean closed = false;
		Conn wrapObject(Conn obj) {
			_obj = obj;
		    return (Conn) Proxy.newProxyInstance(_obj.getClass().getClassLoader(), 
		    		_obj.getClass().getInterfaces(), 
		    		this);
		}
		@Override
		public Object invoke(Object proxy, Method method, Object[] args)
				throws Throwable {
			// After close, every call, including a second close, throws IllegalStateException.
			if( closed )
				throw new IllegalStateException("can't invoke " + method.getName() + " when the connection is closed");
			
			if (method.getName().equals("close")) {
				// Also reached from chkLongWorkItem, so a borrower whose connection was forced
				// back fails at the check above on its next call.
				ConnPoolClf.this.returnObject(_obj);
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

	/**关闭连接池，并停止后台检查线程
	 * */
	public void close() throws Exception {
		// Cleared first so new borrows fail while connections are destroyed.
		isopen = false;
		if( chkTsk!=null )
			chkTsk.cancel();
		if( chkTimer!=null ) 
			chkTimer.cancel();
	    synchronized(lock)
	    {
	    	for(int i=0; i<frees.size(); i++)
	    		destroyConn(frees.get(i));
	    	frees.clear();
	    	idleBegins.clear();
	    	// Borrowed connections are destroyed too; their proxies stay open, and a later close
	    	// on them finds nothing in works to move back.
	    	for(int i=0; i<works.size(); i++)
	    		destroyConn(works.get(i));
	    	works.clear();
	    	workProxys.clear();
	        workBegins.clear();
	    }
	}
	
	@Override
	public void finalize() throws Throwable {  
	  // Lets collection still raise EobjectToClosing for pooled connections when close was never
	  // called.
	  close();
	  super.finalize();
	}

	private Timer chkTimer = null;
	private TimerTask chkTsk = null;
	/**
	 * Guards all list changes after open. Java monitors are reentrant, so returnObject can take it
	 * again when the checker, already holding it, closes a proxy.
	 */
	private byte[] lock = new byte[0];

	/**
	 * Catches exceptions from a check, since one escaping a TimerTask would end the timer thread
	 * and stop all later checks.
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
	
	/**启动检查任务
	 * */
	private void nextTask() {
		// A fresh task each time, because a cancelled TimerTask cannot be scheduled again.
		chkTsk = new task();
	    int interval = getCheckSecond() * 1000; //首次延迟与重复间隔均为检查间隔
	    chkTimer.schedule(chkTsk, interval, interval);
	}
	/**
	 * @see ConnPoolClf#nextTask()
	 * */
	private void startChkTask() {
		// A daemon timer, so it does not keep the JVM running.
		chkTimer = new Timer(true);
		nextTask();
	}
	
	/**取消当前任务，检查连接后重新安排下一次检查
	 * */
	private void chkTask() throws Exception {
		// The repeating task is cancelled, purged and replaced after the check, so the next check
		// starts checkSecond seconds after this one ends; finally keeps checks going even when
		// chkCons throws.
		chkTsk.cancel();
		chkTimer.purge();
		try {
			chkCons(); //检查连接
		} finally {
			nextTask();
		}
	}

	/**各连接的工作时长及状态检查
	 * */
	private void chkCons() throws Exception {
		// One timestamp for the whole pass, so every connection is measured against the same
		// instant.
		long chkTime = new Date().getTime();

		synchronized(lock) {
			// Scanned from the end so a removal at i leaves unvisited lower indices in place; an
			// invalid connection is not also timed.
			for( int i=works.size()-1; i>=0; i--) 
				if( !chkInvalidItem(false,i) )
					if( borrowSecond>0 )
						chkLongWorkItem(i, chkTime);
			// Validates free connections from the end, including any just forced back from works.
			for( int i=frees.size()-1; i>=0; i--) 
				chkInvalidItem(true,i);
			//总数超过最小值时，关闭空闲超时的连接
			int cntw = works.size();
			int cntf = frees.size();
			// On a removal i steps back so the shifted entry is checked. With min 2, one working
			// and four free all idle too long, three are closed and one kept.
			for(int i=0;  i<cntf  &&  (cntw+cntf)>minNumber; i++) 
				if( chkLongFreeItem(i, chkTime) ) {
					cntf--;
					i--;
				}
			
			// cntf is reused for the shortfall: with min 3, one working and one free, one
			// connection named itemNo is requested.
			cntf = minNumber - cntw - cntf; //后台新建连接数=最小值-工作-空闲
			if( cntf>0 )
				new2free( createConn(cntf, getItemNo()) );
		}
	}

	/**检查数据源连接状态
	 * */
	private boolean chkInvalidItem(boolean isfree, int idx) throws Exception {
		// Returns true after an invalid connection is committed or rolled back, closed and removed
		// at idx; both events share one args object.
		Conn obj = isfree ? frees.get(idx) : works.get(idx);
		PoolObjectCheckEventArgs<Conn> args = new PoolObjectCheckEventArgs<Conn>(this, obj);
		getEobjectValidChecking().handleEvent(args);
		boolean isInValid = !args.isValid();
		if( isInValid ) {
			stopWork(obj);
			getEobjectToClosing().handleEvent(args);
			if( isfree )
				removeFreeConn(idx);
			else
				removeWorkConn(idx);
		}
		return isInValid;
	}
	
	/**检查工作连接时长
	 * */
	private boolean chkLongWorkItem(int idx, long chkTime) {
		// Truncated to whole seconds, so a borrow 50.9 seconds old counts as 50 and is not over
		// the default 50.
		long last = (chkTime - workBegins.get(idx).getTime()) / 1000; //秒
		if( last > borrowSecond ) {
			// Closing the proxy moves the connection to frees through returnObject.
			workProxys.get(idx).close();
			return true;
		}
		return false;
	}
	
	/**检查空闲连接时长
	 * */
	private boolean chkLongFreeItem(int idx, long chkTime) throws Exception {
		// Compared with idleMinute*60 seconds; an expired connection is removed from both free
		// lists and then closed.
		long last = (chkTime - idleBegins.get(idx).getTime()) / 1000; //秒
		if( last > idleMinute*60 ) {
			destroyConn( removeFreeConn(idx) );
			return true;
		}
		return false;
	}

}
