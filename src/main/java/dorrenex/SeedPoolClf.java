/*
 * Keeps a capped pool of objects of type T, each found by the name its getName method returns.
 * Three parallel lists hold the object, its last read time and its read count; they share indexes
 * and are changed only under lock. borrow returns a pooled object, or asks Needing handlers for
 * one, and passes the result through Cloning handlers before returning it. After open, a daemon
 * timer task removes objects idle too long, and close removes all of them; both fire ToClosing for
 * each object they remove.
 */
package dorrenex;

import bradetec.EventDelegateThrows;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 *  临时工(原料)池
 * @param <T> 产品数据类型
 */
public class SeedPoolClf<T>{
	Class<T> clazz=null;
	/**
	 * 外键约束
	 */
	String condition=null;
	/**
	 * Cap on pooled objects; once it is reached, a new object replaces the entry chosen by
	 * findOldest.
	 */
	int maxNumber=100;
	/**
	 * Idle limit in minutes; the check converts it to seconds, so 90 gives 5400.
	 */
	int idleMinute=90;
	/**
	 * Period between idle checks in seconds; the timer gets it times 1000, so 600 gives 600000 ms.
	 */
	int checkSecond=600;
	public String getSuperName(){
		return clazz==null?null:clazz.getName();
	}
	private void setClazz(Class<T> clazz){
		if(clazz==null)
			throw new IllegalArgumentException("class can't be null");
		// getMethod finds only public methods, so the class must expose a public no-argument
		// getName; findSubName invokes it on each pooled object.
		try {
			this.getname = clazz.getMethod("getName");
		} catch (Exception e) {
			e.printStackTrace();
			throw new IllegalArgumentException("a class without getName method is not supported by dorrenex.SeedPoolClf");
		}
		this.clazz = clazz;
	}
	public String getCondition() {
		return condition;
	}
	public void setCondition(String condition) {
		if(condition==null)
			throw new IllegalArgumentException("Condition can't be null");
		this.condition = condition;
	}
	public int getMaxNumber() {
		return maxNumber;
	}
	public void setMaxNumber(int maxNumber) {
		this.maxNumber = maxNumber;
	}
	public int getIdleMinute() {
		return idleMinute;
	}
	public void setIdleMinute(int idleMinute) {
		this.idleMinute = idleMinute;
	}
	public int getCheckSecond() {
		return checkSecond;
	}
	public void setCheckSecond(int checkSecond) {
		this.checkSecond = checkSecond;
	}
	private ArrayList<T> works=null;
	private ArrayList<Date> lastReads=null;
	private ArrayList<Long> totalReads=null;
	private Timer chkTimer=null;
	private TimerTask chkTsk=null;
	/**
	 * A zero-length array used only as the monitor guarding the three parallel lists.
	 */
	private byte[] lock=new byte[0];
	private boolean isopen=false;
	private Method getname = null;
	private EventDelegateThrows<PoolObjectNeedEventArgs<T>> EobjectNeeding=null;
	public EventDelegateThrows<PoolObjectNeedEventArgs<T>> getEobjectNeeding(){
		if(EobjectNeeding == null)
			EobjectNeeding = new EventDelegateThrows<PoolObjectNeedEventArgs<T>>();
		return EobjectNeeding;}
	private EventDelegateThrows<PoolObjectNeedEventArgs<T>> EobjectCloning=null;
	public EventDelegateThrows<PoolObjectNeedEventArgs<T>> getEobjectCloning() {
		if(EobjectCloning==null)
			EobjectCloning = new EventDelegateThrows<PoolObjectNeedEventArgs<T>>();
		return EobjectCloning;}
	private EventDelegateThrows<PoolObjectCheckEventArgs<T>> EobjectToClosing =null;
	public EventDelegateThrows<PoolObjectCheckEventArgs<T>> getEobjectToClosing() {
		if(EobjectToClosing==null)
			EobjectToClosing = new EventDelegateThrows<PoolObjectCheckEventArgs<T>>();
		return EobjectToClosing;}		
	public boolean isOpen(){return isopen;}
	public SeedPoolClf(Class<T> clazz, String condition, int maxNumber, int idleMinute, int checkSecond) {
		setClazz(clazz);
		setCondition(condition);
		setMaxNumber(maxNumber);
		setIdleMinute(idleMinute);
		setCheckSecond(checkSecond);
		works = new ArrayList<T>();
		lastReads = new ArrayList<Date>();
		totalReads = new ArrayList<Long>();
	}	
	public SeedPoolClf(Class<T> clazz, String condition, int maxNumber) {
		this(clazz, condition, maxNumber, 90, 600);
	}
	/**
	 * 打开链接池
	 */
	public void open(){
		// The daemon timer does not keep the JVM alive; the first check runs 100 ms after open.
		chkTimer = new Timer(true);
		chkTsk = new task();
		chkTimer.schedule(chkTsk, 100, getCheckSecond()*1000);
		isopen = true;
	}
	
	/**
	 * 定时检查并关闭空闲超时的对象
	 */
	class task extends TimerTask{
		@Override
		public void run() {
			try {
				// The running task cancels itself, and the finally block schedules a fresh task,
				// so each new schedule reads the current checkSecond.
				chkTsk.cancel();
				chkTimer.purge();
				synchronized (lock) {
					long idle = 0;
					// Walking backward lets removal by index leave the indexes still to be visited
					// unchanged.
					for (int i = works.size() - 1; i >= 0; i--) {
						idle = (new Date().getTime() - lastReads.get(i).getTime()) / 1000l;
						// idle is in whole seconds; with idleMinute 90, an entry idle 5401 s is
						// removed and one idle exactly 5400 s stays.
						if (getIdleMinute() * 60 < idle) {
							PoolObjectCheckEventArgs<T> args = new PoolObjectCheckEventArgs<T>(SeedPoolClf.this, works.get(i));
							getEobjectToClosing().handleEvent(args);
							works.remove(i);
							lastReads.remove(i);
							totalReads.remove(i);
						}
					}
				}
			}catch(Exception e){e.printStackTrace();}
			finally {
				chkTsk = new task();
				chkTimer.schedule(chkTsk, 100, getCheckSecond()*1000);
			}
		}
	}
	/**
	 * 借用个临时工品
	 * @param subName 子牌名
	 * @return 子牌物品对象
	 * @throws Exception  池对象找不到或者没有对象产生的原因，SUBNAME为空或者NEED_EVENT中没有对象产生
	 */
	public T borrow(String subName) throws Exception{
		if(!isopen)
			throw new RuntimeException("this pool is closed");
		T obj = null;
		synchronized (lock) {
			int idx=findSubName(subName);
			// A hit refreshes the read time and count, so findOldest and the idle check treat the
			// entry as recently used.
			if(idx>=0){
				obj=works.get(idx);
				lastReads.set(idx, new Date());
				totalReads.set(idx, totalReads.get(idx)+1);
			}else{
				ArrayList<T> newlist = new ArrayList<T>();
				PoolObjectNeedEventArgs<T> args = new PoolObjectNeedEventArgs<T>(this,newlist,1, getSuperName(),subName);
				getEobjectNeeding().handleEvent(args);
				// Only the first object that handlers add is used; if none is added, obj stays
				// null and the pool is unchanged.
				if(newlist.size()>0){
					obj = newlist.get(0);
					if(works.size()<getMaxNumber()){
						works.add(obj);
						lastReads.add(new Date());
						totalReads.add(1l);
					}else{
						idx = findOldest();
						works.set(idx, obj);
						lastReads.set(idx, new Date());
						totalReads.set(idx, 1l);
					}
				}
			}
		};
 		// Cloning handlers receive the chosen object, possibly null, and may replace element 0,
 		// which is what the caller gets.
 		ArrayList<T> newlist = new ArrayList<T>(1);
		newlist.add(obj);
		PoolObjectNeedEventArgs<T> args = new PoolObjectNeedEventArgs<T>(this,newlist,1, getSuperName(),subName);
		getEobjectCloning().handleEvent(args);
		return newlist.get(0);
	}
	/**
	 * 从已借用包含删除指定名字子牌品
	 * @param subName 子牌名称
	 * @throws Exception 
	 */
	public void refresh(String subName) throws Exception{
		if(!isopen)
			throw new RuntimeException("this pool is closed");
		synchronized (lock) {
			int idx=findSubName(subName);
			if(idx<0)
				return;
			// With the entry gone, the next borrow of this name asks Needing handlers again; this
			// path fires no ToClosing event.
			works.remove(idx);
			lastReads.remove(idx);
			totalReads.remove(idx);				
		};			
	}
	/**
	 * 查找子牌的序号
	 * @param subName 子牌名
	 * @return 子牌序号
	 */
	private int findSubName(String subName){
		for (int i = 0; i < works.size(); i++) {
			Object rtn;
			try {
				rtn = getname.invoke(works.get(i));
			} catch (Exception e) {
				e.printStackTrace();
				rtn = "";
			}
			// A null name never matches.
			if (rtn != null && rtn.equals(subName))
				return i;
		}
		return -1;
	}
	/**
	 * 找到最旧的子牌品
	 * @return 子牌序号 
	 */
	private int findOldest(){
		int idx=0;
		Date minDt = null;
		long minCnt = 0;
		for (int i = 0; i < works.size(); i++) {
			// The earliest last read wins, and on equal times the lower read count wins; with
			// counts 5 and 2 at the same time, the entry with 2 is picked.
			if (minDt==null 
				|| lastReads.get(i).before(minDt) 
				|| (lastReads.get(i).compareTo(minDt)==0 && totalReads.get(i)<minCnt)) {
					minDt = lastReads.get(i);
					minCnt = totalReads.get(i);
					idx = i;
			}
		}
		return idx;
	}
	/**
	 * 关闭连接池
	 * @throws Exception 
	 */
	public void close() throws Exception{
		// isopen is cleared first, so borrow and refresh throw from here on; ToClosing fires for
		// each object before the lists are cleared.
		isopen = false;
		if (chkTsk != null)
			chkTsk.cancel();
		if (chkTimer != null)
			chkTimer.cancel();
		synchronized (lock) {
			for (int i = 0; i < works.size(); i++) {
				PoolObjectCheckEventArgs<T> args = new PoolObjectCheckEventArgs<T>(this, works.get(i));
				getEobjectToClosing().handleEvent(args);
			}
			works.clear();
			lastReads.clear();
			totalReads.clear();
		};
	}
	@Override
	public void finalize() throws Throwable {
		close();
		super.finalize();
	}
}
