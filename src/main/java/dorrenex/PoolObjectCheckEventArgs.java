package dorrenex;

import bradetec.EventArgs;

/**
 * Passed to pool handlers that check or close one pooled object. Checking handlers clear valid
 * for an object that is no longer usable; it starts true.
 */
public class PoolObjectCheckEventArgs<T> extends EventArgs{

	private static final long serialVersionUID = 5150861402215187640L;
	public T getObj() {
		return obj;
	}
	public boolean isValid() {
		return valid;
	}
	public void setValid(boolean valid) {
		this.valid = valid;
	}
	/**
	 * 被检查或关闭的池对象
	 */
	private T obj;
	/**
	 * 对象是否有效
	 */
	private boolean valid = true;
	/**
	 * @param sender 事件发送者
	 * @param obj 被检查或关闭的池对象
	 */
	public PoolObjectCheckEventArgs(Object sender,T obj) {
		super(sender);
		this.obj=obj;
	}

}
