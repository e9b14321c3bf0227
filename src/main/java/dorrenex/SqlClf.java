/*
 * Parses a parameterised SQL statement, made of a fixed part and an optional extra where
 * condition, into an ordered list of elements: keywords, brackets, [owner]. prefixes, [@link]
 * suffixes, :parm placeholders and <UF/> markers. It then rewrites the statement as JDBC text for
 * one connection's DBMS. setFix and setWhere clean and parse the text and register each owner,
 * link and parameter name with a null value, and callers fill those names through setParm,
 * setOwner and setLink. jdbcSql walks the elements in order, copies the text between them and
 * substitutes each element per DBMS, splicing the where in before the fixed part's GROUP BY, ORDER
 * BY, START WITH or CONNECT BY tail. A fixed part must be set before a where, and a new fixed part
 * discards the where and all values.
 */
package dorrenex;

import bradetec.Conv;
import bradetec.Dbms;
import bradetec.Funs;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SqlClf {

	String name; //sql名
	/**
	 * Cleaned fixed text; element positions found on its quote-cleared copy are used directly as
	 * substring offsets into this string, so the two must line up character for character.
	 */
	String oriFix = null; //最初输入固定部分sql
	String oriWhere = null; //最初输入where
	/**
	 * When false, jdbcSql first runs parseChar, which sends type-lookup queries over the
	 * connection before building the statement.
	 */
	boolean noChar = true; //是否禁止parseChar

	/**
	 * Keys are the parameter names found by parsing, each starting as null; setParm only replaces
	 * existing keys, so an unknown name is an error rather than a new entry.
	 */
	Map<String, Object> parmVals = new HashMap<String, Object>(); //参数键值Map
	Map<String, String> ownerVals = new HashMap<String, String>(); //所有者键值Map
	Map<String, String> linkVals = new HashMap<String, String>(); //连接键值Map

	/**
	 * Elements in text order: the first fixEleCnt belong to the fixed part, the rest to the where,
	 * which lets resetOnNewWhere truncate only the where's share.
	 */
	List<SqlParseEle> eleInfs = new ArrayList<SqlParseEle>(); //sql解析后的结构要素
	/**
	 * Also the guard of setWhere: a fixed part that produced no elements counts as absent and a
	 * where is refused.
	 */
	int fixEleCnt = 0; //固定部分结构要素的个数

	/**
	 * Only names first met in the where are listed here, so resetOnNewWhere removes them without
	 * touching names the fixed part also uses.
	 */
	List<String> wherepm = new ArrayList<String>(); //针对where的参数名
	List<String> whereow = new ArrayList<String>(); //针对where的所有者
	List<String> wherelk = new ArrayList<String>(); //针对where的连接

	/**
	 * With a union the where is applied by wrapping the whole fixed SQL as a subquery, so no WHERE
	 * or tail clause is located.
	 */
	boolean hasUnion = false; //fixSql是否union型
	boolean hasWhere = false; //fixSql是否有where
	/**
	 * Each of these four offsets is -1 when its clause is absent; fixTail takes the smallest
	 * non-negative one.
	 */
	int posGroupBy = -1; //group by的起始位置
	int posOrderBy = -1; //order by的起始位置
	int posStartWith = -1; //START WITH的起始位置
	int posConnectBy = -1; //CONNECT BY的起始位置

	/**
	 * Connection whose column types the parameters currently hold; a different connection name
	 * makes parseChar re-query both parts.
	 */
	String connName = null; //解析字段类型用的连接名
	/**
	 * Set on every where change and cleared after the where's types are queried, so an unchanged
	 * where is not re-queried.
	 */
	boolean whereChged = true; //where是否变化

	//取sql名
	public String getName() {
		return name;
	}

	//设置sql名
	public void setName(String name) {
		this.name = name;
	}

	//取原固定部分sql
	public String getOriFix() {
		return oriFix;
	}

	//设置原固定部分sql，可调用多次
	public void setOriFix(String oriFix) {
		//不直接修改oriFix，而是调用set函数
		this.setFix(oriFix);
	}

	//取原where
	public String getOriWhere() {
		return oriWhere;
	}

	//设置原where，可调用多次
	public void setOriWhere(String oriWhere) {
		//不直接修改oriWhere，而是调用set函数
		this.setWhere(oriWhere);
	}

	//是否禁止parseChar
	public boolean isNoChar() {
		return noChar;
	}

	//设置是否禁止parseChar
	public void setNoChar(boolean nochar) {
		noChar = nochar;
	}

	//将参数化得到其Iterator
	public Iterator<Map.Entry<String, Object>> parmIterator() {
		return parmVals.entrySet().iterator();
	}

	//将所有者化得到其Iterator
	public Iterator<Map.Entry<String, String>> ownerIterator() {
		return ownerVals.entrySet().iterator();
	}

	//将连接化得到其Iterator
	public Iterator<Map.Entry<String, String>> linkIterator() {
		return linkVals.entrySet().iterator();
	}

	//得到sql结构要素
	public List<SqlParseEle> getEleInfs() {
		return eleInfs;
	}

	//设置参数值
	public void setParm(String parmName, Object parmValue) {
		if (parmName == null || parmName.isEmpty()) {
			throw new IllegalArgumentException("parmName can not be null or empty");
		} else {
			//参数名一律大写
			parmName = parmName.toUpperCase();
			if (!parmVals.containsKey(parmName)) {
				throw new NoSuchElementException("parmName [" + parmName + "] does not exist");
			} else {
				parmVals.put(parmName, parmValue);
			}
		}
	}

	//设置多个参数值
	public void setParms(Map<String, Object> parms) {
		// A null map is ignored; the first unknown name throws with the earlier entries already
		// applied.
		if (parms == null) {
			return;
		}
		for (Map.Entry<String, Object> pm : parms.entrySet()) {
			this.setParm(pm.getKey(), pm.getValue());
		}
	}

	//设置所有者值
	public void setOwner(String ownerCode, String ownerName) {
		// An empty ownerName is allowed and makes jdbcSql drop the prefix entirely, so "[OW].TAB"
		// becomes "TAB".
		if (ownerCode == null || ownerCode.isEmpty()) {
			throw new IllegalArgumentException("ownerCode can not be null or empty");
		} else if (ownerName == null) {
			throw new IllegalArgumentException("ownerName can not be null");
		} else {
			ownerCode = ownerCode.toUpperCase();
			if (!ownerVals.containsKey(ownerCode)) {
				throw new NoSuchElementException("ownerCode [" + ownerCode + "] does not exist");
			} else {
				ownerVals.put(ownerCode, ownerName);
			}
		}
	}

	//设置多个所有者值
	public void setOwners(Map<String, String> owners) {
		if (owners == null) {
			return;
		}
		for (Map.Entry<String, String> pm : owners.entrySet()) {
			this.setOwner(pm.getKey(), pm.getValue());
		}
	}

	//设置连接值
	public void setLink(String linkCode, String linkName) {
		// The link name is written after "@" by jdbcSql, so "TAB[@LK]" becomes "TAB@" plus the
		// given name.
		if (linkCode == null || linkCode.isEmpty()) {
			throw new IllegalArgumentException("linkCode can not be null or empty");
		} else if (linkName == null) {
			throw new IllegalArgumentException("linkName can not be null");
		} else {
			linkCode = linkCode.toUpperCase();
			if (!linkVals.containsKey(linkCode)) {
				throw new NoSuchElementException("linkCode [" + linkCode + "] does not exist");
			} else {
				linkVals.put(linkCode, linkName);
			}
		}
	}

	//设置多个连接值
	public void setLinks(Map<String, String> links) {
		if (links == null) {
			return;
		}
		for (Map.Entry<String, String> pm : links.entrySet()) {
			this.setLink(pm.getKey(), pm.getValue());
		}
	}

	//构造函数，啥都没有
	public SqlClf() {

	}

	//构造函数，参数分别为固定部分原sql，动态部分原sql，自定义参数值Map(各自Map可null)
	public SqlClf(String fixSql, String whereStr, Map<String, Object> parms
			, Map<String, String> owners, Map<String, String> links) {
		//不直接赋值，而是用set
		this.setOriFix(fixSql);
		// The where must follow the fixed part because setWhere refuses a where while no fixed
		// elements exist.
		this.setOriWhere(whereStr);

		// Values come last because owner, link and parameter names exist only once both parts are
		// parsed, and the setters reject unknown names.
		this.setParms(parms);
		this.setOwners(owners);
		this.setLinks(links);
	}

	//构造函数，参数分别为原sql，自定义参数值Map(Map可null)
	public SqlClf(String fixSql, Map<String, Object> parms
			, Map<String, String> owners, Map<String, String> links) {
		// A null where leaves only the fixed part.
		this(fixSql, null, parms, owners, links);
	}

	//取最终sql
	//vals带值输出，用于jdbc执行
	public String jdbcSqlBak(Conn ucon, List<Object> vals) throws SQLException {
		// Builds the same statement as jdbcSql but without the insertion mark. The fixed text is
		// copied up to the tail when the where starts, and the rest after the tail is appended
		// once the where ends. Parameter values go into vals strictly in element order.
		System.out.println("sqlclf.jdbcSql ori: " + oriFix + " / " + (oriWhere == null ? "" : oriWhere));
		if (!noChar) {
			this.parseChar(ucon);
		}

		StringBuilder sb = new StringBuilder();
		int start = 0; //当次截取开始位置
		boolean inFix = true; //结构要素是否在固定部分内

		for (SqlParseEle ele : eleInfs) {

			//当inFix变化时，先处理结尾部分
			if (inFix != ele.inFix) {
				//inFix变化时，则where开始处理
				inFix = ele.inFix;

				// Leaving the fixed part for the first where element: the fixed text is closed off
				// here before any where text is copied.
				if (hasUnion) {
					sb.insert(0, "SELECT * FROM (");
					//都是一次性处理，直接接着原oriFix即可
					sb.append(oriFix.substring(start) + ") WHERE ");
				} else {
					// Without a union the where is opened at the tail, using AND ( when the fixed
					// part already has a WHERE.
					int minpos = this.fixTail();
					sb.append(oriFix.substring(start, minpos));
					sb.append(hasWhere ? " AND (" : " WHERE ");
				}
				//where从开头截取
				start = 0;
			}

			//预处理
			switch (ele.type) {
				case FROM:
					// Copies text up to the keyword; FROM is kept unless the DBMS is not Oracle
					// and the keyword was marked as leading to DUAL.
					sb.append((inFix ? oriFix : oriWhere).substring(start, ele.pos));
					if (ucon.getDbms() == Dbms.Oracle || !((SqlParseEleName) ele).withDual) {
						sb.append("FROM");
					}
					start = ele.pos + 4;
					break;
				case DUAL:
					sb.append((inFix ? oriFix : oriWhere).substring(start, ele.pos));
					if (ucon.getDbms() == Dbms.Oracle) {
						sb.append("DUAL");
					}
					start = ele.pos + 4;
					break;
				case OWNER:
					sb.append((inFix ? oriFix : oriWhere).substring(start, ele.pos));
					String oldname = ((SqlParseEleName) ele).name;
					if (ucon.getDbms() == Dbms.Oracle || !((SqlParseEleName) ele).withDual) {
						String newname = ownerVals.get(oldname);
						if (!newname.isEmpty()) {
							sb.append(newname + ".");
						}
					}
					// Skips the owner element in the source: "[OW]." is the name plus three
					// bracket and dot characters.
					start = ele.pos + oldname.length() + 3;
					break;
				case LINK:
					sb.append((inFix ? oriFix : oriWhere).substring(start, ele.pos));
					oldname = ((SqlParseEleName) ele).name;
					if (ucon.getDbms() == Dbms.Oracle || !((SqlParseEleName) ele).withDual) {
						String newname = linkVals.get(oldname);
						sb.append("@" + newname);
					}
					// "[@LK]" is likewise the name plus the three characters "[", "@" and "]".
					start = ele.pos + oldname.length() + 3;
					break;
				case PARM:
					SqlParseEleParm pm = (SqlParseEleParm) ele;
					Object parmVal = parmVals.get(pm.name);
					//考虑 col [=,!=,<>] [:parm,null]
					if (Funs.isDbNull(parmVal, ucon.getDbms())
							&& (pm.opName.equals("=") || pm.opName.equals("!=") || pm.opName.equals("<>"))) {
						//[col pos / op pos / parm pos] 从小到大取
						int minpos = Math.min(Math.min(pm.colPos, pm.opPos), pm.pos);
						//[col last / op last / parm end] 从大到小取
						int maxpos = Math.max(Math.max(pm.colPos + pm.colName.length(), pm.opPos + pm.opName.length()), pm.pos + pm.name.length() + 1);

						//拼col
						sb.append((inFix ? oriFix : oriWhere).substring(start, minpos));
						sb.append(pm.colName + (pm.opName.equals("=") ? " IS " : " IS NOT ") + "NULL");
						start = maxpos;
					} else {
						//parmpos
						sb.append((inFix ? oriFix : oriWhere).substring(start, ele.pos) + "?");

						if (parmVal != null && (pm.typeName.equals("CHAR") || pm.typeName.equals("NCHAR")) && pm.len > 0) {
							parmVal = String.format("%-" + String.valueOf(pm.len) + "s", parmVal);
						} else if (parmVal != null && pm.typeName.equals("DATE")) {
							parmVal = Conv.convert(parmVal, Date.class); //时间只能用Date匹配DATE
						}
						vals.add(parmVal);

						start = ele.pos + pm.name.length() + 1;
					}
					break;
				case UFUN:
					sb.append((inFix ? oriFix : oriWhere).substring(start, ele.pos));
					if (ucon.getDbms() == Dbms.SqlServer && !((SqlParseEleUFun) ele).hasOwner) {
						sb.append("dbo.");
					}
					start = ele.pos + 5;
					break;
				default:
					break;
			}
		}

		//处理尾部
		if (inFix) {
			if (!(oriWhere == null || oriWhere.isEmpty())) {
				if (hasUnion) {
					sb.insert(0, "SELECT * FROM (");
					//都是一次性处理，直接接着原oriFix即可
					sb.append(oriFix.substring(start) + ") WHERE (" + oriWhere + ")");
				} else {
					int minpos = this.fixTail();
					sb.append(oriFix.substring(start, minpos));
					sb.append((hasWhere ? " AND (" : " WHERE ") + oriWhere + (hasWhere ? ")" : ""));
					sb.append(oriFix.substring(minpos));
				}
			} else {
				sb.append(oriFix.substring(start));
			}
		} else {
			sb.append(oriWhere.substring(start));
			if (!hasUnion) {
				sb.append(hasWhere ? ")" : "");
				sb.append(Funs.strMid(oriFix, this.fixTail()));
			}
		}

		String rtn = sb.toString();
		System.out.println("sqlclf.jdbcSql out: " + rtn);
		return rtn;
	}

	public String jdbcSql(Conn ucon, List<Object> vals) throws SQLException {
		System.out.println("sqlclf.jdbcSql ori: " + oriFix + " / " + (oriWhere == null ? "" : oriWhere));
		if (!noChar) {
			this.parseChar(ucon);
		}

		StringBuilder sb = new StringBuilder();
		int start = 0; //当次截取开始位置
		// -1 until fixed text lying after the tail has been written. From then on it is the offset
		// in sb where where text is inserted, and each insertion advances it so later pieces
		// follow earlier ones.
		int fixtailbgn = -1; //fixSql中临时syntail在sb中的开始位置
		boolean inFix = true; //结构要素是否在固定部分内

		int tail = this.fixTail();
		// The ? marks of fixed parameters after the tail end up after the where's marks in the
		// output, so their values are held back and appended at the end.
		List<Object> tailVals = new ArrayList<Object>(); //fixSql表尾部分的参数值

		for (SqlParseEle ele : eleInfs) {

			//当inFix变化时，先处理结尾部分
			if (inFix != ele.inFix) {
				//inFix变化时，则where开始处理
				inFix = ele.inFix;

				// A WHERE cannot follow a UNION, so the whole fixed SQL is wrapped as a subquery
				// aliased A and filtered outside; the insert at 0 happens once because the fixed
				// part is left only once.
				if (hasUnion) {
					sb.insert(0, "SELECT * FROM (");
					//都是一次性处理，直接接着原oriFix即可
					sb.append(oriFix.substring(start) + ") A WHERE ");
				} else {
					// If copying has already passed the tail, the tail moves to the end of the
					// fixed text so the range from start to tail stays valid.
					if (tail < start) { //表尾不会更新小于上一次截取的start的位置
						tail = oriFix.length();
					}
					// Copies the fixed text up to the tail. If fixed elements after the tail were
					// already written, fixtailbgn points back to where the tail landed and the
					// opener below is inserted there; otherwise it is appended.
					fixtailbgn = this.appendSql(sb, true, start, tail, tail, fixtailbgn);

					//重置syntail
					fixtailbgn = this.appendText(sb, false, this.hasWhere ? " AND (" : " WHERE ", fixtailbgn);
				}
				//where或让表尾重生后，从开头截取
				start = 0;
			}

			//预处理
			switch (ele.type) {
				// The copied range ends at the keyword, and start then skips its four letters
				// whether or not the keyword is written.
				case FROM: //处理FROM关键字
					fixtailbgn = this.appendSql(sb, inFix, start, ele.pos, tail, fixtailbgn);
					if (ucon.getDbms() == Dbms.Oracle || !((SqlParseEleName) ele).withDual) {
						//Oracle所有都不去，其它库只去with dual链接的FROM
						fixtailbgn = this.appendText(sb, inFix, "FROM", fixtailbgn);
					}
					start = ele.pos + 4;
					break;
				case DUAL:
					fixtailbgn = this.appendSql(sb, inFix, start, ele.pos, tail, fixtailbgn);
					if (ucon.getDbms() == Dbms.Oracle) {
						//只有Oracle保留DUAL
						fixtailbgn = this.appendText(sb, inFix, "DUAL", fixtailbgn);
					}
					start = ele.pos + 4;
					break;
				case OWNER: //[aaa].
					fixtailbgn = this.appendSql(sb, inFix, start, ele.pos, tail, fixtailbgn);

					String oldname = ((SqlParseEleName) ele).name;
					// Oracle keeps every owner; other DBMS drop an owner marked as attached to
					// DUAL.
					if (ucon.getDbms() == Dbms.Oracle || !((SqlParseEleName) ele).withDual) {
						//Oracle所有都不去，其它库只去除with dual链接的OWNER
						String newname = ownerVals.get(oldname);
						if (!newname.isEmpty()) {
							fixtailbgn = this.appendText(sb, inFix, newname + ".", fixtailbgn);
						}
					}
					start = ele.pos + oldname.length() + 3;
					break;
				case LINK: //[@link]
					fixtailbgn = this.appendSql(sb, inFix, start, ele.pos, tail, fixtailbgn);

					oldname = ((SqlParseEleName) ele).name;
					if (ucon.getDbms() == Dbms.Oracle || !((SqlParseEleName) ele).withDual) {
						//Oracle所有都不去，其它库只去除with dual链接的LINK
						String newname = linkVals.get(oldname);
						fixtailbgn = this.appendText(sb, inFix, "@" + newname, fixtailbgn);
					}
					start = ele.pos + oldname.length() + 3;
					break;
				case PARM: //判断:parm是否空
					SqlParseEleParm pm = (SqlParseEleParm) ele;
					Object parmVal = parmVals.get(pm.name);
					//考虑 col [=,!=,<>] [:parm,null]
					if (Funs.isDbNull(parmVal, ucon.getDbms())
							&& (pm.opName.equals("=") || pm.opName.equals("!=") || pm.opName.equals("<>"))) {
						//[col pos / op pos / parm pos] 从小到大取
						int minpos = Math.min(Math.min(pm.colPos, pm.opPos), pm.pos);
						//[col last / op last / parm end] 从大到小取
						int maxpos = Math.max(Math.max(pm.colPos + pm.colName.length(), pm.opPos + pm.opName.length()), pm.pos + pm.name.length() + 1);

						//拼col
						fixtailbgn = this.appendSql(sb, inFix, start, minpos, tail, fixtailbgn);
						fixtailbgn = this.appendText(sb, inFix, pm.colName + (pm.opName.equals("=") ? " IS " : " IS NOT ") + "NULL", fixtailbgn);
						start = maxpos;
					} else { //parm？替换，防sql注入
						// Values are bound through ? rather than written into the text.
						fixtailbgn = this.appendSql(sb, inFix, start, ele.pos, tail, fixtailbgn);
						fixtailbgn = this.appendText(sb, inFix, "?", fixtailbgn);

						// CHAR and NCHAR values are right-padded with spaces to the queried
						// length; for example, length 5 turns "ab" into "ab   ". The typeName is
						// filled only by parseChar.
						if (parmVal != null && (pm.typeName.equals("CHAR") || pm.typeName.equals("NCHAR")) && pm.len > 0) {
							parmVal = String.format("%-" + String.valueOf(pm.len) + "s", parmVal);
						} else if (parmVal != null && (pm.typeName.equals("DATE") || pm.typeName.equals("DATETIME"))) {
							parmVal = Conv.convert(parmVal, Date.class); //时间只能用Date匹配DATE
						}
						// Values are added in the order their ? appears: fixed values after the tail
						// follow the where's values.
						(inFix && ele.pos >= tail ? tailVals : vals).add(parmVal);

						// Skips the colon and the name in the source text.
						start = ele.pos + pm.name.length() + 1;
					}
					break;
				case UFUN:
					fixtailbgn = this.appendSql(sb, inFix, start, ele.pos, tail, fixtailbgn);
					// SQL Server gets dbo. before a user function unless an [owner]. directly
					// follows the <UF/> marker, whose five characters start then skips.
					if (ucon.getDbms() == Dbms.SqlServer && !((SqlParseEleUFun) ele).hasOwner) {
						fixtailbgn = this.appendText(sb, inFix, "dbo.", fixtailbgn);
					}
					start = ele.pos + 5;
					break;
				default:
					break;
			}
		}

		//处理尾部
		if (inFix) {
			// Ending inside the fixed part means the where produced no elements, so any where text
			// is added as a whole here.
			if (!(oriWhere == null || oriWhere.isEmpty())) {
				if (hasUnion) {
					sb.insert(0, "SELECT * FROM (");
					//都是一次性处理，直接接着原oriFix即可
					sb.append(oriFix.substring(start) + ") A WHERE (" + oriWhere + ")");
				} else if (start <= tail) {
					sb.append(oriFix.substring(start, tail));

					//重置syntail
					fixtailbgn = this.appendText(sb, false, this.hasWhere ? " AND (" : " WHERE ", fixtailbgn);

					fixtailbgn = this.appendText(sb, false, oriWhere + (hasWhere ? ")" : ""), fixtailbgn);
					sb.append(oriFix.substring(tail));
				} else {
					sb.append(oriFix.substring(start));

					//重置syntail
					fixtailbgn = this.appendText(sb, false, this.hasWhere ? " AND (" : " WHERE ", fixtailbgn);

					fixtailbgn = this.appendText(sb, false, oriWhere + (hasWhere ? ")" : ""), fixtailbgn);
				}
			} else {
				sb.append(oriFix.substring(start));
			}
		} else {
			// Ending inside the where: a union simply continues after ") A WHERE ". Otherwise the
			// rest of the where and its closing bracket go in at the mark, followed by the fixed
			// text after the tail.
			if (hasUnion) {
				sb.append(oriWhere.substring(start));
			} else {
				fixtailbgn = this.appendText(sb, false, oriWhere.substring(start), fixtailbgn);
				fixtailbgn = this.appendText(sb, false, hasWhere ? ")" : "", fixtailbgn);

				fixtailbgn = this.appendText(sb, true, Funs.strMid(oriFix, tail), fixtailbgn);
			}
		}

		// Held-back values come last, matching the order of their ? marks in the output.
		vals.addAll(tailVals);
		String rtn = sb.toString();
		System.out.println("sqlclf.jdbcSql out: " + rtn);
		return rtn;
	}

	//向SqlBuilder中添加sql（带处理fixtail）
	private int appendSql(StringBuilder sb, boolean inFix, int start, int end, int oritail, int fixtail) {
		// Records the mark only once, when the copied range first spans the fixed tail. Example:
		// sb length 20, start 10, tail 15 and end 30 give 20 + 15 - 10 = 25, the offset of the
		// tail character in sb after the append.
		if (inFix && fixtail < 0 && start <= oritail && oritail < end) {
			//第一次跨越表尾，记录临时表尾
			fixtail = sb.length() + oritail - start;
		}
		String str = (inFix ? oriFix : oriWhere).substring(start, end);
		fixtail = this.appendText(sb, inFix, str, fixtail);
		return fixtail;
	}

	//向SqlBuilder中添加sql（带处理fixtail）
	private int appendText(StringBuilder sb, boolean inFix, String str, int fixtail) {
		// Where text is inserted at the mark once one exists; fixed text and unmarked where text
		// are appended.
		if (!inFix && fixtail >= 0) {
			//where部分插入到表尾处
			sb.insert(fixtail, str);
			fixtail += str.length();
		} else {
			sb.append(str);
		}
		return fixtail;
	}

	//取综合count的最终sql，带值输出，输出名为"CNT"
	public String countSql(Conn ucon, List<Object> vals) throws SQLException {
		// Wrapping counts the rows of the whole result, unions included; vals receives exactly the
		// values jdbcSql adds.
		return "SELECT COUNT(*) CNT FROM (" + this.jdbcSql(ucon, vals) + ") A";
	}

	//取综合分页的最终sql，带值输出。对于空的orderBy表示不排序
	public String pageSql(Conn ucon, List<Object> vals, int pageSize, int pageNo, String orderBy) throws SQLException {
		// pageNo is 1-based. With pageNo 3 and pageSize 10, Oracle keeps rows where ROWNUM <= 30
		// and RN > 20, i.e. rows 21 to 30, and SQLite uses LIMIT 20, 10. Other DBMS get no paging
		// clause.
		String sql = this.jdbcSql(ucon, vals);
		//排序
		if (!(orderBy == null || orderBy.trim().isEmpty())) {
			// The order goes inside Oracle's ROWNUM wrap, so the numbering follows the requested
			// order.
			sql = sql + " ORDER BY " + orderBy;
		}
		switch (ucon.getDbms()) {
			case Oracle:
				//生成的行号字段名为"RN"
				sql = "SELECT * FROM (SELECT A.*,ROWNUM RN FROM (" + sql + ") A WHERE ROWNUM <= ?) WHERE RN > ?";
				vals.add(pageNo * pageSize);
				vals.add((pageNo - 1) * pageSize);
				break;
			case Sqlite:
				//sqlite的分页支持 limit offset, size
				sql = sql + " LIMIT ?, ?";
				vals.add((pageNo - 1) * pageSize);
				vals.add(pageSize);
				break;
			default:
				break;
		}
		return sql;
	}

	//以下为私有部分

	//主动设置原固定sql，可调用多次
	private void setFix(String sql) {
		sql = Funs.sqlClean(sql); //清理首尾空格和分号
		// Identical cleaned text returns before the reset, keeping the current where and values.
		if (Funs.equals(sql, oriFix)) {
			return;
		}
		//先记录sql信息
		oriFix = sql;

		//再清理原数据
		this.resetOnNewFix();

		//sql为空时就结束
		if (sql == null || sql.isEmpty()) {
			return;
		}

		//用去引号就得到了结构串，用于找关键字位置
		String sqlNoQuote = Funs.sqlClearQuote(sql);
		String sqlStruct = Funs.sqlClear2Struct(sqlNoQuote); //去注释接着去空串，得到结构串，利于找位置

		//整理union和关键字
		hasUnion = sqlStruct == null ? false : (sqlStruct.indexOf(" UNION ") >= 0);
		if (hasUnion) {
			hasWhere = false;
			posGroupBy = -1;
			posOrderBy = -1;
			posStartWith = -1;
			posConnectBy = -1;
		} else {
			hasWhere = sqlStruct.indexOf(" WHERE ") >= 0;
			posGroupBy = sqlStruct.indexOf(" GROUP BY ");
			posOrderBy = sqlStruct.indexOf(" ORDER BY ");
			posStartWith = sqlStruct.indexOf(" START WITH ");
			posConnectBy = sqlStruct.indexOf(" CONNECT BY ");
		}

		// Parses the quote-cleared copy; element positions from it are later used on oriFix.
		this.parseSql(sqlNoQuote, true);
	}

	//新的固定sql时清理原数据
	private void resetOnNewFix() {
		oriWhere = null;
		hasUnion = false;
		hasWhere = false;
		posGroupBy = -1;
		posOrderBy = -1;
		posStartWith = -1;
		posConnectBy = -1;
		eleInfs.clear();
		parmVals.clear();
		ownerVals.clear();
		linkVals.clear();

		fixEleCnt = 0;

		wherepm.clear();
		whereow.clear();
		wherelk.clear();

		connName = null;
	}

	//主动设置原where，可调用多次
	private void setWhere(String where) {
		// fixEleCnt is set only by parsing a fixed part, so this throws until a fixed part with at
		// least one element exists.
		if (fixEleCnt < 1) {
			throw new IllegalStateException("can't set the where without a main SQL");
		} else {
			where = Funs.sqlClean(where); //清理首尾空格和分号
			if (Funs.equals(where, oriWhere)) {
				return;
			}
			//先记录sql信息
			oriWhere = where;

			//再清理原数据
			this.resetOnNewWhere();

			//where为空时就结束
			if (where == null || where.isEmpty()) {
				return;
			}

			//用去引号就得到了结构串，用于找关键字位置
			String sqlNoQuote = Funs.sqlClearQuote(where);
			this.parseSql(sqlNoQuote, false);
		}
	}

	//新的where时清理原where数据
	private void resetOnNewWhere() {
		int i;
		//去掉结构要素
		for (i = eleInfs.size() - 1; i >= fixEleCnt; i--) {
			eleInfs.remove(i);
		}
		//去掉where参数、所有者和连接
		for (i = 0; i < wherepm.size(); i++) {
			// Only names first seen in the where are removed; a parameter shared with the fixed
			// part keeps its value.
			parmVals.remove(wherepm.get(i));
		}
		for (i = 0; i < whereow.size(); i++) {
			ownerVals.remove(whereow.get(i));
		}
		for (i = 0; i < wherelk.size(); i++) {
			linkVals.remove(wherelk.get(i));
		}
		//置零
		wherepm.clear();
		whereow.clear();
		wherelk.clear();

		whereChged = true;
	}

	//由固定/Where的纯sql去清理好的sql进一步提取结构
	private void parseSql(String sqlNoQuote, boolean isFix) {
		Pattern patt;
		Pattern patt2;
		Matcher mtch;
		String fnd = null; //匹配到的字符串
		int fbgn; //匹配到的字符串开始位置
		int fend; //匹配到的字符串结束位置
		boolean fndBetween = false; //是否找到between

		//[1]找结构要素
		//所有者:[所有者名].
		//连接名:[@连接名]
		//参数名::参数名
		//括号:( )
		//关键字 [select,from,where,and,between...and,update,set,insert,values,delete...]
		patt = Pattern.compile("(<UF/>|\\[[\\w]+\\]\\.|\\bDUAL\\b|\\[@[\\w]+\\]|:[\\w]+\\b|\\bWHERE\\b|\\bFROM\\b|\\bSELECT\\b|\\bINSERT\\b|\\bUPDATE\\b|\\bDELETE\\b|\\bON\\b|\\bSET\\b|\\bVALUES\\b|\\(|\\))|\\bAND\\b|\\bOR\\b|\\bBETWEEN\\b|\\bGROUP\\b|\\bORDER\\b|\\bSTART WITH\\b|\\bCONNECT BY\\b");
		//关注and和between的顺序关系
		patt2 = Pattern.compile("(SELECT|INSERT|UPDATE|DELETE|WHERE|DUAL|ON|SET|VALUES|OR|GROUP|ORDER)");
		//each to get ele
		mtch = patt.matcher(sqlNoQuote);
		// Matches arrive left to right, so eleInfs stays in text order, which the neighbour checks
		// below rely on.
		while (mtch.find()) {
			fnd = mtch.group();
			fbgn = mtch.start();
			fend = mtch.end();
			//直接取type来判断结构要素类型
			if (patt2.matcher(fnd).matches()) {
				eleInfs.add(new SqlParseEle(isFix, fbgn, eleType.valueOf(fnd)));
			} else if (fnd.equals("(")) {
				eleInfs.add(new SqlParseEle(isFix, fbgn, eleType.LBRACKET));
			} else if (fnd.equals(")")) {
				eleInfs.add(new SqlParseEle(isFix, fbgn, eleType.RBRACKET));
			} else if (fnd.equals("START WITH")) {
				eleInfs.add(new SqlParseEle(isFix, fbgn, eleType.STARTWITH));
			} else if (fnd.equals("CONNECT BY")) {
				eleInfs.add(new SqlParseEle(isFix, fbgn, eleType.CONNECTBY));
			} else if (fnd.equals("BETWEEN")) {
				// The next AND closes "x BETWEEN a AND b" and is not recorded as a logical
				// connector, so the range stays one condition.
				fndBetween = true; //之前有between才可能之后有and
			} else if (fnd.equals("AND")) {
				//之前是between的and不算逻辑连接
				if (fndBetween) {
					fndBetween = false;
				} else {
					eleInfs.add(new SqlParseEle(isFix, fbgn, eleType.AND));
				}
			} else if (fnd.equals("<UF/>")) {
				eleInfs.add(new SqlParseEleUFun(isFix, fbgn, eleType.UFUN));
			} else if (fnd.endsWith("FROM")) {
				eleInfs.add(new SqlParseEleName(isFix, fbgn, eleType.FROM, "FROM"));
			} else if (fnd.substring(0, 2).equals("[@")) {
				//Link、Owner是[x]开头的
				eleInfs.add(new SqlParseEleName(isFix, fbgn, eleType.LINK, Funs.strMid(fnd, 2, fend - fbgn - 3)));
			} else if (fnd.substring(0, 1).equals("[")) {
				// Same count for an owner: "[OW]." is 5 characters, minus the brackets and dot
				// gives 2.
				eleInfs.add(new SqlParseEleName(isFix, fbgn, eleType.OWNER, Funs.strMid(fnd, 1, fend - fbgn - 3)));
			} else { //parm为最后处理，就一定是parm了
				eleInfs.add(new SqlParseEleParm(isFix, fbgn, eleType.PARM, Funs.strMid(fnd, 1))); //去掉开头冒号
			}
		}
		// Only the fixed pass sets the count, so the where's elements always follow index
		// fixEleCnt.
		if (isFix) {
			fixEleCnt = eleInfs.size();
		}

		//[2]深层次处理要素之间的关系
		SqlParseEle ele = null;

		//DUAL/FROM/LINK/[@..] 和 OWNER/[..] 判断DUAL/FROM是否用于引用远程数据库
		//uFun/[..] 判断是否添加dbo.
		SqlParseEle ele2 = null;
		SqlParseEleName elen = null;

		//参数列
		SqlParseEleParm elep = null;
		List<SqlParseEle> eleDml = new ArrayList<SqlParseEle>(1); //select/insert/update/delete
		List<SqlParseEle> eleCond = new ArrayList<SqlParseEle>(1); //on/where
		List<SqlParseEle> eleLog = new ArrayList<SqlParseEle>(1); //where/on/and/or
		List<SqlParseEle> eleEnd = new ArrayList<SqlParseEle>(1); //条件结束处的要素
		for (int i = isFix ? 0 : fixEleCnt; i < eleInfs.size(); i++) {
			ele = eleInfs.get(i); //sql里面顺序的ele
			switch (ele.type) {
				// An owner right before DUAL and a link right after it, separated by nothing or
				// one space, are marked, as is a FROM one or two elements back. On non-Oracle DBMS
				// jdbcSql then drops FROM, the owner, DUAL and the link together.
				case DUAL: //DUAL在FROM、OWNER后，LINK前
					if (i > 0) {
						ele2 = eleInfs.get(i - 1);
						if (ele2.inFix == ele.inFix && ele2.type == eleType.OWNER) {
							elen = (SqlParseEleName) ele2;
							fbgn = elen.pos + elen.name.length() + 3;
							fend = ele.pos;
							fnd = Funs.substr(sqlNoQuote, fbgn, fend);
							if (fnd.isEmpty() || fnd.equals(" ")) {
								elen.withDual = true;
							}
						}
					}
					if (i < eleInfs.size() - 1) {
						ele2 = eleInfs.get(i + 1);
						if (ele2.inFix == ele.inFix && ele2.type == eleType.LINK) {
							elen = (SqlParseEleName) ele2;
							fbgn = ele.pos + 4;
							fend = elen.pos;
							fnd = Funs.substr(sqlNoQuote, fbgn, fend);
							if (fnd.isEmpty() || fnd.equals(" ")) {
								elen.withDual = true;
							}
						}
					}
					if (i > 0 && eleInfs.get(i - 1).type == eleType.FROM) {
						//前一个是FROM
						((SqlParseEleName) eleInfs.get(i - 1)).withDual = true;
					} else if (i > 1 && eleInfs.get(i - 2).type == eleType.FROM) {
						//判断前第二个
						((SqlParseEleName) eleInfs.get(i - 2)).withDual = true;
					}
					break;
				case OWNER: //登记所有者名
					elen = (SqlParseEleName) ele;
					// First occurrence registers the name with a null value; later occurrences
					// share the same entry.
					if (!ownerVals.containsKey(elen.name)) {
						ownerVals.put(elen.name, null);
						if (!isFix) {
							whereow.add(elen.name);
						}
					}
					break;
				case LINK: //LINK是@开头
					elen = (SqlParseEleName) ele;
					if (!linkVals.containsKey(elen.name)) {
						linkVals.put(elen.name, null);
						if (!isFix) {
							wherelk.add(elen.name);
						}
					}
					break;
				case PARM: //参数名
					elep = (SqlParseEleParm) ele;
					if (!parmVals.containsKey(elep.name)) {
						parmVals.put(elep.name, null);
						if (!isFix) {
							wherepm.add(elep.name);
						}
					}

					//判断是不是在condition中，且取紧邻的关键字
					eleDml.clear();
					eleCond.clear();
					eleLog.clear();
					eleEnd.clear();
					this.belongDmlCondition(isFix ? 0 : fixEleCnt, i, eleDml, eleCond, eleLog, eleEnd);
					// Fixed parameters outside WHERE or ON, such as in a SELECT list or VALUES,
					// get no operator or column here; where parameters are always analysed.
					if (eleCond.size() > 0 || !isFix) { //固定部分须在where/on中，where部分都处理
						if (eleDml.size() > 0) {
							elep.dmlPos = eleDml.get(0).pos;
							elep.dmlType = eleDml.get(0).type;
						}
						// The region starts just after the logical keyword's text: a WHERE at
						// offset 30 gives 35, and with no keyword it starts at 0.
						fbgn = eleLog.size() == 0 ? 0 : (eleLog.get(0).pos + eleLog.get(0).type.toString().length());
						fend = eleEnd.size() == 0 ? sqlNoQuote.length() : eleEnd.get(0).pos;
						fnd = sqlNoQuote.substring(fbgn, fend); //查找区间
						//先向左找，找不到再向右找
						StringBuilder sb = new StringBuilder();
						boolean findRight = false; //是否向右找op和col
						// Positions are relative to the region. The search goes left from the
						// parameter first ("COL = :P"), then right from just past its name (":P =
						// COL").
						int[] fndPos = this.findOp(fnd, elep.pos - fbgn, sb, false); //找op
						if (fndPos[0] < 0) {
							findRight = true;
							fndPos = this.findOp(fnd, elep.pos - fbgn + elep.name.length() + 1, sb, true); //找op
						}
						if (fndPos[0] >= 0) {
							//找到op
							elep.opPos = fbgn + fndPos[0];
							elep.opName = sb.toString();
							// The column is searched in the same direction, beyond the operator:
							// from its last character plus one when going right, from its start
							// when going left.
							fndPos = this.findCol(fnd, findRight ? (fndPos[1] + 1) : fndPos[0], sb, findRight);
							if (fndPos[0] >= 0) {
								elep.colPos = fbgn + fndPos[0];
								elep.colName = sb.toString();
							}
						}
					}
					break;
				case UFUN: //UDF需要判断与后一个连接的空格内容：have owner
					// hasOwner is set when an [owner]. follows the marker after nothing or one
					// space, measured from just past the five characters of "<UF/>".
					if (i < eleInfs.size() - 1) {
						ele2 = eleInfs.get(i + 1);
						if (ele2.inFix == ele.inFix && ele2.type == eleType.OWNER) {
							fnd = Funs.strMid(sqlNoQuote, ele.pos + 5, ele2.pos - ele.pos - 5);
							if (fnd.isEmpty() || fnd.equals(" ")) {
								((SqlParseEleUFun) ele).hasOwner = true;
							}
						}
					}
					break;
				default:
					break;
			}
		}
	}

	//取parm所属的dml、condition、逻辑连接起点和终点
	private void belongDmlCondition(int leftEdge, int parmIdx, List<SqlParseEle> dml, List<SqlParseEle> condition, List<SqlParseEle> logic, List<SqlParseEle> logicEnd) {
		// [0]向左遍历，括号是一对消耗
		SqlParseEle ele = null;
		// Counts unmatched ")" met while scanning left; keywords are taken only when it is zero,
		// so a sub-query's WHERE is skipped.
		int cnt = 0;
		int bgnIdx = -1;
		// The first WHERE, ON, AND or OR to the left starts the condition. A SELECT, SET or VALUES
		// met before any WHERE or ON returns early, leaving condition and logicEnd empty. Keywords
		// inside a closed bracket pair, such as a sub-query's, are skipped.
		for (int i = parmIdx - 1; i >= leftEdge; i--) {
			ele = eleInfs.get(i);
			if (logic.size() == 0 && cnt == 0) {
				//找var所在子句区间
				switch (ele.type) {
					case WHERE:
					case ON:
						bgnIdx = i;
						logic.add(ele);
						condition.add(ele);
						break;
					case AND:
					case OR:
						bgnIdx = i;
						logic.add(ele);
						break;
					default:
						break;
				}
			}
			if (condition.size() == 0 && cnt == 0) {
				//找ON、WHERE
				switch (ele.type) {
					case SELECT:
					case SET:
					case VALUES:
						//不在条件中
						return;
					case WHERE:
					case ON:
						condition.add(ele);
						break;
					default:
						break;
				}
			}
			if (dml.size() == 0) {
				switch (ele.type) {
					case SELECT:
					case INSERT:
					case UPDATE:
					case DELETE:
						if (cnt == 0) {
							dml.add(ele);
							// Setting i to 0 ends the scan because the decrement takes it below
							// leftEdge, which is never negative.
							i = 0; //control the for
						}
						break;
					case LBRACKET: //恰好成对括号
						if (cnt > 0) {
							cnt--;
						}
						break;
					case RBRACKET:
						cnt++;
						break;
					default:
						break;
				}
			}
		}

		// [1]向右遍历，找条件结束处
		cnt = 0; //cnt即匹配括号数
		// Without a logical keyword to the left, the rightward scan starts at the part's first
		// element.
		if (bgnIdx == -1) {
			bgnIdx = leftEdge - 1;
		}
		// The first WHERE, AND, OR, GROUP, ORDER, START WITH or CONNECT BY, or a ")" past the
		// parameter that closes an unmatched bracket, ends the condition. In "WHERE (A = :P OR B =
		// 1)" the region runs from after WHERE to the OR.
		for (int i = bgnIdx + 1; i < eleInfs.size(); i++) {
			if (logicEnd.size() > 0) {
				return;
			}
			ele = eleInfs.get(i);
			switch (ele.type) {
				case WHERE:
				case AND:
				case OR:
				case GROUP:
				case ORDER:
				case STARTWITH:
				case CONNECTBY:
					logicEnd.add(ele);
					break;
				case LBRACKET: //恰好成对括号
					cnt++;
					break;
				case RBRACKET:
					if (cnt == 0 && i > parmIdx) {
						logicEnd.add(ele);
					} else {
						cnt--;
					}
					break;
				default:
					break;
			}
		}
	}

	//从指定位置向指定方向找操作符
	private int[] findOp(String sql, int start, StringBuilder fnd, boolean findRight) {
		// rtn holds the begin and end of the last token read. Tokens are read one at a time until
		// one is an operator; the result is -1, -1 when the region runs out.
		int[] rtn = new int[2]; //pos part begin/end
		// [1]找出空格、符号、字母数字串
		start = Funs.sqlFindWordPos(sql, start, findRight, fnd, rtn);
		while (fnd.length() > 0) {
			if (Funs.sqlIsOperator(fnd.toString())) {
				return rtn;
			}
			start = Funs.sqlFindWordPos(sql, start, findRight, fnd, rtn);
		}
		rtn[0] = -1;
		rtn[1] = -1;
		return rtn;
	}

	//从指定位置向指定方向找字段名
	private int[] findCol(String sql, int start, StringBuilder fnd, boolean findRight) {
		// Collects tokens moving away from the operator, stepping over balanced bracket pairs. It
		// stops at an unmatched opposite bracket or at the region edge, so the span can take in a
		// whole expression such as "NVL(A.X,0)".
		int[] rtn = new int[2]; //pos part begin/end
		String part = null;
		int cnt = 0;
		int left = -1;
		int right = -1;
		// [1]找出空格、符号、字母数字串
		start = Funs.sqlFindWordPos(sql, start, findRight, fnd, rtn);
		while (fnd.length() > 0) {
			// The first token fixes the edge nearest the operator; the loop then keeps extending
			// the far edge.
			if (part == null) {
				if (findRight) {
					left = rtn[0];
				} else {
					right = rtn[1];
				}
			}
			part = fnd.toString();
			if ((part.equals("(") && findRight) || (part.equals(")") && !findRight)) {
				cnt++;
			} else if (part.equals("(") || part.equals(")")) {
				if (cnt == 0) {
					break;
				}
				cnt--;
			}
			//更新right/left
			if (findRight) {
				right = rtn[1];
			} else {
				left = rtn[0];
			}
			start = Funs.sqlFindWordPos(sql, start, findRight, fnd, rtn);
		}
		fnd.delete(0, fnd.length());
		fnd.append(sql.substring(left, right + 1));

		rtn[0] = left;
		rtn[1] = right;
		return rtn;
	}

	//取fixSql表尾位置（group by/order by/start with/connect by中最靠前者，否则为结尾）
	private int fixTail() {
		// The smallest clause offset wins: GROUP BY at 30 and ORDER BY at 40 give 30. With none
		// present the tail is the full length.
		int pos = oriFix.length();
		if (posGroupBy >= 0 && posGroupBy < pos) {
			pos = posGroupBy;
		}
		if (posOrderBy >= 0 && posOrderBy < pos) {
			pos = posOrderBy;
		}
		if (posStartWith >= 0 && posStartWith < pos) {
			pos = posStartWith;
		}
		if (posConnectBy >= 0 && posConnectBy < pos) {
			pos = posConnectBy;
		}
		return pos;
	}

	//查找字段类型，以连接名判断是否需重新解析
	private void parseChar(Conn ucon) throws SQLException {
		//连接变化时固定部分和where都重新解析，否则只在where变化时解析where
		if (!ucon.getName().equals(connName)) {
			for (SqlParseEle ele : eleInfs) {
				if (ele.type == eleType.PARM) {
					((SqlParseEleParm) ele).typeName = "";
				}
			}
			this.parseChar(true, ucon);
			this.parseChar(false, ucon);
		} else if (whereChged) {
			this.parseChar(false, ucon);
		}
	}

	//按固定部分或where部分查询参数对应字段的类型
	private void parseChar(boolean isFix, Conn ucon) throws SQLException {
		// Limits the pass to the fixed elements or the where elements.
		int bgn = isFix ? 0 : fixEleCnt;
		int end = isFix ? fixEleCnt : eleInfs.size();

		ArrayList<Integer> colsidx = new ArrayList<Integer>(); //eleInfs中连续个col下标
		StringBuilder sb = new StringBuilder(); //,成列的colName

		ResultSet rs = null;
		ResultSetMetaData meta = null;
		for (int i = bgn; i < end; i++) {
			if (eleInfs.get(i).type == eleType.PARM) {
				SqlParseEleParm pm = (SqlParseEleParm) eleInfs.get(i);
				// Only parameters with an operator and no known type start a query. The query also
				// covers each later parameter with the same dmlPos and a column, and once those
				// get a type they are skipped.
				if (pm.opPos >= 0 && pm.typeName.isEmpty()) {
					//[1]循环创建String
					colsidx.clear();
					sb.delete(0, sb.length());

					colsidx.add(i);
					sb.append(pm.colName);
					// The statement is cut just before the earliest column or parameter of the
					// group, leaving the text the type query is built from.
					int minPos = Math.min(pm.pos, pm.colPos);

					for (int j = i + 1; j < end; j++) {
						if (eleInfs.get(j).type == eleType.PARM) {
							SqlParseEleParm pm2 = (SqlParseEleParm) eleInfs.get(j);
							//同一dml下的参数一起查
							if (pm2.dmlPos == pm.dmlPos && !(pm2.colName == null || pm2.colName.isEmpty())) {
								colsidx.add(j);
								sb.append("," + pm2.colName);
								minPos = Math.min(minPos, Math.min(pm2.pos, pm2.colPos));
							}
						}
					}
					//[2]查
					String sql;
					// Takes the text from the group's statement keyword up to that cut.
					if (isFix || pm.dmlPos >= 0) {
						sql = Funs.substr(isFix ? oriFix : oriWhere, pm.dmlPos, minPos);
					} else { //where中的参数没有dml时，借用固定部分的dml
						sql = "";
						for (int j = 0; j < eleInfs.size(); j++) {
							eleType etype = eleInfs.get(j).type;
							if (etype == eleType.SELECT || etype == eleType.UPDATE || etype == eleType.DELETE) {
								pm.dmlType = etype;
								int tailpos = this.fixTail();
								// Borrows the first SELECT, UPDATE or DELETE of the fixed part up
								// to its tail, adds WHERE when the fixed part has none and AND
								// when it has one, then appends the where text before the
								// parameters.
								sql = oriFix.substring(eleInfs.get(j).pos, tailpos) + (hasWhere ? " AND " : " WHERE ") + oriWhere.substring(0, minPos);
								break;
							}
						}
					}

					String sqlStruct = Funs.sqlClear2Struct(Funs.sqlClearQuote(sql));
					//生成查询字段类型的sql
					String sqlRun = Funs.sqlColumnType(sql, sqlStruct, pm.dmlType.name(), sb.toString());
					Statement st = null;
					try {
						st = ucon.createStatement();
						rs = st.executeQuery(sqlRun);
						meta = rs.getMetaData();
						for (int j = 1; j <= meta.getColumnCount(); j++) {
							pm = (SqlParseEleParm) eleInfs.get(colsidx.get(j - 1));
							pm.typeName = meta.getColumnTypeName(j).toUpperCase();
							// The precision becomes the length that jdbcSql pads CHAR and NCHAR
							// values to.
							pm.len = meta.getPrecision(j);
						}
					} catch (SQLException e) {
						// The query failure is rethrown after the result set and statement are
						// closed; failures while closing are only printed.
						throw e;
					} finally {
						if (rs != null) {
							try {
								rs.close();
							} catch (SQLException e) {
								e.printStackTrace();
							}
						}
						if (st != null) {
							try {
								st.close();
							} catch (SQLException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}
		// The fixed pass records the connection and the where pass clears the change flag, which
		// together decide the next parseChar's work.
		if (isFix) {
			connName = ucon.getName();
		} else {
			whereChged = false;
		}
	}
}
