/*
 * Builds code strings for one scc id from the ordered parts stored in sccp rows. Parts are fixed
 * text, values from the caller's map, date stamps, sequence values and counted serial numbers.
 * getInfo must run first: it loads the parts, the connection and the recycle flag. code then
 * appends the parts in sccp_itm order. For a serial part it first evaluates the part's condition
 * SQL against the code built so far, and the result is the reference key whose counter in sccl, or
 * recycled number in sccr, is used. sql and params are shared instance fields, and code and
 * getSerialNum lock the instance.
 */
package dorrenex.map;

import garvavel.DataCol;
import garvavel.DataRow;
import garvavel.DataUnit;

import bradetec.Conv;

import dorrenex.Conn;
import dorrenex.DbUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/*******************************************************************************
 * Smart Config 类
 * 存放某表的CC信息
 *
*******************************************************************************/
public class Scc {

	//Smart Config ID
	private Long scc_id = null;

	/**
	 * Set by getInfo and used by every later query.
	 */
	private Conn conn = null;
	//CCP的List
	private List<Map<String,Object>> sccps = null;
	//是否回收利用流水号
	private boolean isRc = false;
	//SQL
	private String sql = null;
	/**
	 * Named parameters for the current sql; several methods replace or reuse it.
	 */
	private Map<String,Object> params = null;

	public void getInfo(Long scc_id, Conn conn) {
		this.scc_id = scc_id;
		this.conn = conn;

		//生成CC到内存（List<Map<String,Object>>）
		sql = "select * from sccp where sccp_scc=:scc_id order by sccp_itm";
		params = new HashMap<String,Object>();
		params.put("scc_id", scc_id);
		try {
			// A failed query is only printed, so sccps keeps its earlier value and the check below
			// decides.
			sccps = DbUtil.fillListMap(conn, sql, params, true);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Code cannot be built without parts, so a missing or empty part list throws at once.
		if(sccps==null || sccps.size()==0)
			throw new RuntimeException("the scc in ["+scc_id+"] has no content!");

		sql = "select scc_rc from scc where scc_id=:scc_id";
		try {
			// Reuses params holding scc_id. Only the value 1, of any number type, turns reuse on. A
			// null result or a failed query leaves isRc false.
			isRc = Integer.valueOf(1).equals(Conv.convert(DbUtil.exeScalar(conn, sql, params, true), Integer.class));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 根据DataRow来编码
	 */
	public String code(DataRow dr) {
		// Copies each column of the row into a map by column name, so case 2 parts can look values
		// up by name.
		DataUnit du = dr.getDataUnit();
		int len = du.getColCnt();
		DataCol dc = null;
		Map<String,Object> mp = new HashMap<String,Object>(len);
		for(int i=0;i<len;i++) {
			dc=du.getDataCol(i);
			mp.put(dc.getName(), du.get(dr, dc));
		}
		return code(mp);
	}

	/**
	 * 根据Map来编码
	 */
	public synchronized String code(Map<String,Object> mp) {
		//要拼接的编码字符串
		StringBuilder code = new StringBuilder();

		//序列位数
		int len = 0;

		//取SCC的CCP 并循环 读到 StringBuilder
		Map<String,Object> record;
		Object cont;
		Object cond = null;
		int typ;
		for (Iterator<Map<String,Object>> iterator = sccps.iterator(); iterator.hasNext();) {
			record = iterator.next();

			// SCCP_TYP and SCCP_LEN are parsed through toString, so both must be present in every
			// part row.
			typ = Integer.valueOf(record.get("SCCP_TYP").toString()).intValue();
			len = Integer.valueOf(record.get("SCCP_LEN").toString()).intValue();
			cont = record.get("SCCP_CONT");
			cond = record.get("SCCP_COND");

			//流水号类型：将已生成的编码作为参数绑定到条件中的?，再用SQL算出流水参照值
			if( typ == 3 || typ == 6 || typ == 7 || typ == 8) {
				// Types 6 and 8 vary in length, so they are accepted only as the last part;
				// anywhere else this throws.
				if((typ == 6 || typ == 8) && (sccps.indexOf(record)) != sccps.size() - 1 ) {
					throw new RuntimeException("\u8b8a\u9577\u6d41\u6c34\u5fc5\u9808\u4f4d\u65bc\u7de8\u865f\u7684\u6700\u5f8c\u4f4d\u7f6e\uff01");
				}

				// '?' and ? both become the bound parameter :sccp_code. For example, cond
				// substr(?,1,4) with code AB20 so far selects AB20 from dual, and that value
				// becomes the counter key.
				String ref = cond.toString().replace("'?'", ":sccp_code").replace("?", ":sccp_code");
				sql = "select "+ref+" from dual";
				Map<String,Object> refParams = new HashMap<String,Object>();
				refParams.put("sccp_code", code.toString());
				try {
					// A failure stops the coding, so no serial is counted under the raw condition.
					cond = DbUtil.exeScalar(conn, sql, refParams, true);
				} catch (Exception e) {
					e.printStackTrace();
					throw new RuntimeException(e.getMessage(), e);
				}
			}

			switch(typ) {
				//固定值
				case 1:
					code.append(cont);
					break;

				//变量值
				case 2:
					// A name missing from mp looks up null, and StringBuilder appends the text
					// null.
					code.append(mp.get(cont));
					break;

				//流水号
				case 3:
					code.append(getSerialNum(cond.toString(), typ, len));
					break;

				//时间
				case 4:
					// cond is a SimpleDateFormat pattern for the current time, yyyyMMdd when
					// absent.
					code.append(new SimpleDateFormat(cond!=null ? cond.toString():"yyyyMMdd").format(new Date()));
					break;

				//单个流水
				case 5:
					//cont为序列名
					sql = "select lpad("+cont+".nextval,"+len+",'0') from dual";
					try {
						// The value is left-padded with zeros and then cut to len. For example,
						// with len 3, 12 becomes 012 and 12345 becomes 123.
						String sn = DbUtil.exeScalar(conn, sql, null, true);
						while( sn.length() < len)
							sn = "0" + sn;

						if(sn.length()>len)
							sn = sn.substring(0,len);
						code.append(sn);
					} catch (Exception e) {
						e.printStackTrace();
						throw new RuntimeException(e.getMessage(), e);
					}
					break;

				//变长流水
				case 6:
					code.append(getSerialNum(cond.toString(), typ, len));
					break;

				//定长36进制流水
				case 7:
					code.append(getSerialNum(cond.toString(), typ, len));
					break;

				//变长36进制流水
				case 8:
					code.append(getSerialNum(cond.toString(), typ, len));
					break;
			}
		}

		return code.toString();
	}

	/**
	 * 获得流水号并更新
	 *
	 * typ 7、8：流水号转换为36进制字符串
	 * typ 6、8：变长流水，不检查长度也不补零
	 * 其余：超过长度时报错，不足长度时前补零
	 */
	private synchronized String getSerialNum(String sccl_ref, int typ, int len) {
		//是否转换为36进制
		boolean seq0z = typ==7 || typ==8;
		//是否变长
		boolean seqtype = typ==6 || typ==8;
		String serial = null;
		Long num = null;

		//如果回收利用流水号 先在sccr取记录
		if(isRc) {
			//取最小的可回收编号
			sql = "select min(sccr_seq) from sccr where sccr_scc=:scc_id and sccr_ref=:scc_ref";
			params = new HashMap<String,Object>();
			params.put("scc_id", scc_id);
			params.put("scc_ref", sccl_ref);
			try {
				num = Conv.convert(DbUtil.exeScalar(conn, sql, params, true), Long.class);
			} catch (Exception e) {
				e.printStackTrace();
			}

			//取到可回收的编号后将其删除
			if(num != null) {
				sql = "delete from sccr where sccr_scc=:scc_id and sccr_ref=:scc_ref and sccr_seq=:sccp_seq";
				params.put("sccp_seq", num);
				try {
					// A failed delete throws, so a recycled number is not returned without being
					// removed.
					DbUtil.exeUpdate(conn, sql, params, true);
				} catch (Exception e) {
					e.printStackTrace();
					throw new RuntimeException(e.getMessage(), e);
				}
			}
		}

		//如果无被空出来的编号 那么就取最后编号 +1
		if(num==null) {
			// Without a recycled number, the counter row for this reference is read. For example,
			// sccl_last 41 is updated to 42 and 42 is used.
			sql = "select sccl_last from sccl where sccl_scc=:scc_id and sccl_ref=:scc_ref";
			params = new HashMap<String,Object>();
			params.put("scc_id", scc_id);
			params.put("scc_ref", sccl_ref);
			try {
				num = Conv.convert(DbUtil.exeScalar(conn, sql, params, true), Long.class);
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException(e.getMessage(), e);
			}

			//如果有最后编号 加 1
			if(num!=null) {
				sql = "update sccl set sccl_last=:scc_last where sccl_scc=:scc_id and sccl_ref=:scc_ref";
				params.put("scc_last", num + 1);
				try {
					DbUtil.exeUpdate(conn, sql, params, true);
				} catch (Exception e) {
					e.printStackTrace();
					throw new RuntimeException(e.getMessage(), e);
				}
				num = num + 1;
			}
		}

		//如果连次序编号都没有 则生成当前最大编号记录 而且编号设置为1
		if( num == null ) {
			// First use of a reference starts at 1.
			sql = "insert into sccl(sccl_id,sccl_scc,sccl_ref,sccl_last) values(sn_sccl.nextval,:scc_id,:scc_ref,:scc_last)";
			params = new HashMap<String,Object>();
			params.put("scc_id", scc_id);
			params.put("scc_ref", sccl_ref);
			params.put("scc_last", 1);
			try {
				DbUtil.exeUpdate(conn, sql, params, true);
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException(e.getMessage(), e);
			}
			num = Long.valueOf("1");
		}

		// Types 7 and 8 render in base 36; the others render in decimal.
		serial = seq0z ? toBase36(num): num.toString();

		// For fixed types, for example len 5: 42 gives 00042, and 123456 throws. Types 6 and 8
		// return 42 unchanged.
		if( !seqtype && serial.length() > len) {
			throw new RuntimeException("\u6d41\u6c34\u865f\u5df2\u8d85\u904e\u6700\u5927\u503c\uff0c\u7121\u6cd5\u81ea\u52d5\u7de8\u865f\uff01");
		}
		//长度不足时补零
		else if( !seqtype && len != serial.length()) {
			StringBuilder sb = new StringBuilder(len);
			// append(0) adds the character 0 once for each missing position.
			for(int i=len-serial.length();i>0;i--)
				sb.append(0);
			sb.append(serial);
			return sb.toString();
		} else
			return serial;
	}

	//将数值转换为36进制字符串（0-9、A-Z）
	private String toBase36(Long num){
		// Repeated division by 36 prepends each remainder as a digit. For example, 71 gives
		// remainder 35, Z, then 1, so the result is 1Z.
		String res = "";
		Double v_num = (double)num;
		Double v_res = null;
		Double v_rem = null;
		char tmpc = 'A';

		while(v_num>0){
			v_res = Math.floor(v_num/36);
			v_rem = v_num - v_res*36;
			v_num = v_res;
			// For remainders 0 to 9, the first character of the Double's text, such as 5.0, is the
			// digit itself.
			tmpc = v_rem.toString().charAt(0);
			if(v_rem>9) {
				tmpc = (char)('A' + v_rem - 10);
			}
			res = tmpc + res;
		}

		return res;
	}
}
