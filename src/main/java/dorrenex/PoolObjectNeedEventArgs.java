package dorrenex;

import bradetec.EventArgs;

import java.util.ArrayList;

/**
 * Passed to pool handlers. Needing handlers add objects to objs, and cloning handlers may replace
 * its element 0.
 */
public class PoolObjectNeedEventArgs<T> extends EventArgs{

	private static final long serialVersionUID = -1209907852044802738L;
	public ArrayList<T> getObjs() {
		return objs;
	}
	public int getNeedNum() {
		return needNum;
	}
	public String getMainNo() {
		return mainNo;
	}
	public String getSubNo() {
		return subNo;
	}
	/**
	 * 索要/准备扩展池对象
	 */
	private ArrayList<T> objs;
	/**
	 * 需要的个数
	 */
	private int needNum;
	/**
	 * 连接池编号
	 */
	private String mainNo;
	/**
	 * 对象编号(借用操作或者在该编号约束下克隆对象)
	 */
	private String subNo;
	/**
	 * 对象借、用、退、操作
	 * @param sender 事件发送者
	 * @param objs 被借用的对象,也是新克隆出对象的参照对象
	 * @param needNum  需要的数量
	 * @param mainNo 母池编号
	 * @param subNo 子池编号
	 */
	public PoolObjectNeedEventArgs(Object sender,ArrayList<T> objs,int needNum,String mainNo,String subNo) {
		super(sender);
		// The list is stored as is, so changes made by handlers are seen by the caller that
		// created it.
		this.objs=objs;
		this.needNum=needNum;
		this.mainNo=mainNo;
		this.subNo = subNo;
	}

}
