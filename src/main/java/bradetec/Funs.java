/*
 * Static helpers shared by the rest of the program: reflection-based type checks and text-to-value
 * conversion, JSON literal formatting, property-file and JDBC connection handling, clamped
 * substrings and bracket matching, a small SQL text analyser, and JPEG re-encoding and shrinking.
 * The SQL helpers form a pipeline. sqlClean normalises a statement to upper case, collapses
 * whitespace and drops comments. sqlClearQuote and sqlClear2Struct then blank literals and
 * parenthesised groups with equal numbers of spaces, so offsets found in their output index their
 * input. sqlFindWord and sqlFindWordPos scan those strings word by word for sqlFindDmlType,
 * sqlFindWhereArgColumn and sqlColumnType.
 */
package bradetec;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;

/**
 * Has only static methods and no fields, so calls share no state and need no order.
 */
public class Funs  {
	 /**
	  * Walks the superclass chain starting with chkClass itself, so a class counts as its own
	  * family; getSuperclass never yields interfaces, so an interface as familyClass matches only
	  * when chkClass is that same interface.
	  */
	 public static boolean isFamilyOf(Class<?>chkClass,Class<?>familyClass){
		 do{
			 if(chkClass==familyClass)
				 return true;
			 chkClass=chkClass.getSuperclass();
		 }while(chkClass!=null);
		 return false;
	 }
	 
	 /**
	  * Uses the target type's public static valueOf(String) when it returns exactly that type,
	  * e.g. "42" with Integer.class gives 42. Primitive types such as int.class have no such
	  * method and give null, as do a mismatched return type and text that fails to parse, like
	  * "abc" for Integer.
	  */
	 public static Object valueOf(String value,Class<?>type){
		if(type==String.class)
			return value;
		if(value==null||value.isEmpty())
			return null;
		Method mtd=null;
		try{
			mtd=type.getMethod("valueOf", String.class);
		}catch(Exception ex){
			return null;
		}
		// invoke below passes a null receiver, which works only for a static method.
		if(!Modifier.isStatic(mtd.getModifiers()))
			return null;
		if(mtd.getReturnType()!=type)
			return null;
		try{
			return mtd.invoke(null, value);
		}catch(Exception ex){
			return null;
		}
	}
	
	/**
	 * Two Number instances compare by double value, so Integer 1, Long 1L and Double 1.0 are all
	 * equal here though Object.equals would reject them; two nulls are equal and one null is not.
	 */
	public static boolean equals(Object val1,Object val2){
		if(val1==null&&val2==null)
			return true;
		if(val1==null||val2==null)			
			return false;
		if((val1 instanceof Number) && (val2 instanceof Number)){
			double d1=((Number)val1).doubleValue();
			double d2=((Number)val2).doubleValue();
			if(d1==d2)
				return true;
			else
				return false;
		}else
			return val1.equals(val2);
	}
	
	public static String toString(Object val,boolean null2Empty){
		if(val==null){
			if(null2Empty)
				return "";
			else
				return null;
		}else
			return val.toString();		
	}
	
	/**
	 * The JSON form follows the declared type, not the runtime class of data: Date and its
	 * subclasses become epoch milliseconds, String and Object are quoted, byte[] becomes the
	 * Arrays.toString form such as "[1, 2]", and any other type uses toString unquoted.
	 */
	public static String getDataJson(Class<?> type,Object data){
		if(data==null)
			return "null";
		else if(Funs.isFamilyOf(type, Date.class))
			return String.valueOf((((Date) data).getTime()));
		else if(type == String.class || type == Object.class){
			StringBuilder sb = new StringBuilder(); 
			// Backslashes are doubled first so the backslashes added for quotes, CR and LF are not
			// doubled a second time.
			sb.append("\"").append(data.toString()
							.replace("\\", "\\\\").replace("\"", "\\\"")
							.replace("\r", "\\r").replace("\n", "\\n")
							).append("\"");
			return sb.toString();
		}else if(type == byte[].class)
			return Arrays.toString((byte[])data);
		else
			return data.toString();
	}
	
	/**
	 * Matches through Funs.equals, so a boxed number of another type matches and a null findObj
	 * finds the first null element; start must be non-negative, and a start at or past the end
	 * gives -1.
	 */
	public static int indexOfArray(Object[] array,Object findObj,int start){
		if(array==null)
			return -1;
		for(int i=start;i<array.length;i++){
			if(Funs.equals(array[i],findObj))
				return i;
		}
		return -1;
	}
	
	public static Properties readPropFile(String fileName){
		// The name resolves relative to the bradetec package unless it starts with "/". Returns
		// null when the file is missing or unreadable, which getPropValue maps to def.
		InputStream stream = Funs.class.getResourceAsStream(fileName);
		if(stream==null)
			return null;
		// A load failure returns null just like a missing file, and the finally block closes the
		// stream in both cases.
		Properties prop = new Properties();
		try {
			prop.load(stream); // 将属性文件流装载到Properties对象中
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}finally{
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return prop;
	}
	
	/**
	 * def is returned both when prop is null, as readPropFile gives for a missing file, and when
	 * the key is absent.
	 */
	public static String getPropValue(Properties prop,String key,String def){
		return prop==null?def:prop.getProperty(key,def);
	}
	
	public static Connection getConnection(String drv,String constr,String usr,String psw) throws ClassNotFoundException, SQLException{
		// Loading the driver class by name lets it register with DriverManager before the
		// connection is requested.
		Class.forName(drv);
		return DriverManager.getConnection(constr, usr, psw);
	}
	
	/**
	 * Ends any open transaction before closing: commit when commitOnClose is true, otherwise
	 * rollback, so pending work is discarded by default. SQL errors in either step are printed and
	 * swallowed, and a failed commit still lets the close run.
	 */
	public static void closeConnection(Connection con,boolean commitOnClose) {
		if(con==null)
			return;
		try {
			// Checked first because JDBC rejects commit and rollback while auto-commit is on.
			if(!con.getAutoCommit()){
				if(commitOnClose)
					con.commit();
				else
					con.rollback();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		try {
			if(!con.isClosed()){
				con.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		con = null;
	}
	
	/**
	 * Rolls back any uncommitted work before closing.
	 */
	public static void closeConnection(Connection con) {
		closeConnection(con,false);
	}
	
	/**
	 * Requires an accessible no-argument constructor; Class.newInstance passes on any exception
	 * the constructor throws.
	 */
	public static Object getClassInstance(String className) throws ClassNotFoundException, InstantiationException, IllegalAccessException {  
        // 根据类名称取得类  
        Class<?> cls = Class.forName(className);  
        // 实例化对象  
        return cls.newInstance();  
    }
	
	/**
	 * A null connection counts as closed, while an error from isClosed reports it as open.
	 */
	public static boolean connectionIsClosed(Connection con){
		if(con==null)
			return true;
		else{
			boolean isClosed=false;
			try {
				isClosed = con.isClosed();
			} catch (SQLException e) {
				isClosed=false;
				e.printStackTrace();
			}
			return isClosed;
		}
	}
	
	/**
	 * For any Dbms other than Oracle an empty string is a real value, so colSqlStr binds it with
	 * "= ?" instead of writing IS NULL.
	 */
	public static boolean isDbNull(Object value,Dbms dbms) {
		if(value == null)
			return true;
		// Oracle 空字符串（长度是 0）是等同于 NULL 值的。
		else if(dbms==Dbms.Oracle&&(value instanceof String)&&value.toString().isEmpty())
			return true;
		else
			return false;
	}
	
	/**
	 * Left-justifies value in width characters, e.g. ("ab", 4) gives "ab  "; longer values are not
	 * cut, and width must be at least 1 for the format string to be valid.
	 */
	public static String padRight(Object value,int width){
		if(value==null)
			return null;
		else
			return String.format("%-"+String.valueOf(width)+"s", value);
	}
	
	/**
	 * Clamps both indices into the string instead of throwing, e.g. ("hello", -2, 10) gives
	 * "hello" and ("hello", 4, 2) gives ""; null and empty input come back unchanged.
	 */
	public static String substr(String str,int startidx,int endidx){
		if(str==null||str.isEmpty())
			return str;
		if(startidx<0)
			startidx=0;
		if(startidx>str.length())
			startidx=str.length();
		if(endidx>str.length())
			endidx=str.length();
		if(endidx<startidx)
			endidx=startidx;
		return str.substring(startidx, endidx);
	}
	
	/**
	 * Takes length characters from start, e.g. ("abcdef", 2, 3) gives "cde"; near the end fewer
	 * characters come back, which sqlClean relies on when peeking two characters at the last
	 * index.
	 */
	public static String strMid(String str,int start,int length){
		return Funs.substr(str, start, start+length);
	}
	
	/**
	 * str must not be null, since its length is read before substr's null check.
	 */
	public static String strMid(String str,int start){
		return Funs.substr(str, start, str.length());
	}
	
	public static String strLeft(String str,int length){
		return Funs.substr(str, 0, length);
	}
	
	/**
	 * For example ("hello", 2) asks substr for 3..5 and gives "lo"; a length beyond the string
	 * makes start negative, which substr clamps to 0, so the whole string comes back.
	 */
	public static String strRight(String str,int length){
		return Funs.substr(str,str.length()-length,str.length());
	}
	
	/**
	 * Forward search begins one past start, so the character at start is skipped, while backward
	 * search includes it. The "\r\n" target means CR or LF, e.g. forward in "ab\ncd\r" from 0
	 * finds LF at 2 and CR at 5 and returns 2.
	 */
	public static int strFindNext(String instr,String fndstr,int start,boolean forward){
		if(instr==null||fndstr==null)
			return -1;
		// 查找回车换行（回车或换行）
		if(fndstr.equals("\r\n")){
			int pos1,pos2;
			if(forward){
				pos1=instr.indexOf("\r",start+1);
				pos2=instr.indexOf("\n",start+1);
			}else{
				pos1=instr.lastIndexOf("\r",start);
				pos2=instr.lastIndexOf("\n",start);
			}
			// With only one found the other is -1, so max yields the found one, or -1 when neither
			// is found.
			if(pos1!=-1&&pos2!=-1)
				return Math.min(pos1, pos2);
			else
				return Math.max(pos1, pos2);
		}else{
			if(forward)
				return instr.indexOf(fndstr,start+1);
			else
				return instr.lastIndexOf(fndstr,start);
		}
	}
	
	/**
	 * Counts nested openers so the pairsym at depth zero is returned, e.g. forward in "(a(b)c)"
	 * from 0: the "(" at 2 raises cnt to 1, the ")" at 4 lowers it to 0, and the ")" at 6 is
	 * returned.
	 */
	public static int strFindNested(String instr,char symbol,char pairsym,int start,boolean forward){
		/* 
		 * 输入的 instr 字符串必须是已经去掉引号中间的字符（用空格代替），而且避免了【双引号】、【单引号】、【括号】中间不匹配的情况
		 * 返回 找到匹配符号的位置，或 -1（找不到）
		 */
		if(instr==null)
			return -1;
		int cnt=0;
		String onewd;
		if(forward){
			// Forward reading starts at start+1 and backward at start-1; clamping keeps those
			// reads within the string.
			if(start<-1)
				start=-1;
			for(int i=start+1;i<instr.length();i++){
				onewd=instr.substring(i,i+1);
				if(onewd.equals(String.valueOf(symbol)))
					cnt++;
				else if(onewd.equals(String.valueOf(pairsym))){
					if(cnt==0)
						return i;
					else
						cnt--;
				}
			}
		}else{
			if(start>instr.length())
				start=instr.length();
			for(int i=start-1;i>=0;i--){
				onewd=instr.substring(i,i+1);
				if(onewd.equals(String.valueOf(symbol)))
					cnt++;
				else if(onewd.equals(String.valueOf(pairsym))){
					if(cnt==0)
						return i;
					else
						cnt--;
				}
			}
		}
		return -1;
	}
	
	/**
	 * @param instr 输入的 instr 字符串必须是已经去掉引号中间的字符（用空格代替），而且避免了[双引号]、[单引号]、[括号]中间不匹配的情况
	 */
	public static int strFindPairSymbol(String instr,String symbol,int start,boolean forward){
		if(symbol.equals("("))
			return Funs.strFindNested(instr,'(',')',start,true);
		else if(symbol.equals(")"))
			return Funs.strFindNested(instr,')','(',start,false);
		else if(symbol.equals("["))
			return Funs.strFindNested(instr,'[',']',start,true);
		else if(symbol.equals("]"))
			return Funs.strFindNested(instr,']','[',start,false);
		if(symbol.equals("{"))
			return Funs.strFindNested(instr,'{','}',start,true);
		else if(symbol.equals("}"))
			return Funs.strFindNested(instr,'}','{',start,false);
		else if(symbol.equals("<"))
			return Funs.strFindNested(instr,'<','>',start,true);
		else if(symbol.equals(">"))
			return Funs.strFindNested(instr,'>','<',start,false);
		else if(symbol.equals("\""))
			return Funs.strFindNext(instr,"\"",start,forward);
		else if(symbol.equals("'"))
			return Funs.strFindNext(instr,"'",start,forward);
		else if(symbol.equals("/*"))
			return Funs.strFindNext(instr,"*/",start,true);
		else if(symbol.equals("*/"))
			return Funs.strFindNext(instr,"/*",start,false);
		else if(symbol.equals("--"))
			return Funs.strFindNext(instr,"\r\n",start,true);
		else if(symbol.equals("//"))
			return Funs.strFindNext(instr,"\r\n",start,true);
		else
			return -1;
	}

	/**
	 * Copies single-quoted literals verbatim, drops comments, turns each run of whitespace and
	 * comments into one space and upper-cases everything else; e.g. "a < = 1" becomes "A <= 1",
	 * because the space before "=" is deleted when the previous kept character is "<". An
	 * unterminated literal or block comment throws.
	 */
	public static String sqlClean(String sql){
		if(sql==null)return sql;
		String ch,twoChars;
		// lastToken is "" right after visible text and only then may a space be written, which
		// collapses runs; starting it at " " drops leading whitespace.
		String lastToken = " ";
		String lastTokenUp = "";
		StringBuilder sb = new StringBuilder();
		for(int i=0,pos;i<sql.length();i++){
			ch = Funs.strMid(sql, i, 1);
			twoChars=Funs.strMid(sql, i, 2);
			if(ch.equals("'")){	// 处理单引号字符串
				// A doubled quote inside a literal just closes one literal and opens the next, so
				// the text is still copied unchanged.
				pos = sql.indexOf("'",i+1);
				if(pos<0)
					throw new RuntimeException("Invalid SQL");
				else{
					sb.append(Funs.strMid(sql, i, pos-i+1));
					lastToken="";
					i=pos;
				}
			}else if(twoChars.equals("--")){ // 忽略注释
				// pos lands on the line break ending the comment, on the LF of a CRLF pair, and
				// the loop increment steps past it; with no line break the comment runs to the
				// end.
				pos=Funs.strFindNext(sql, "\r\n", i+1, true);
				if(pos<0)
					pos=sql.length()-1;
				// 处理正好是"\r\n"的情况
				else if(Funs.strMid(sql, pos, 2).equals("\r\n"))
					pos++;
				if(lastToken.isEmpty()){
					sb.append(" ");
					lastToken=" ";
				}
				i=pos;
			}else if(twoChars.equals("/*")){ // 忽略注释
				pos=Funs.strFindNext(sql, "*/", i+1, true);
				if(pos<0)
					throw new RuntimeException("Invalid SQL");
				if(lastToken.isEmpty()){
					sb.append(" ");
					lastToken=" ";
				}
				i=pos+1;
			}else if(twoChars.equals("\r\n")){ // 回车换行当作空白
				if(lastToken.isEmpty()){
					sb.append(" ");
					lastToken=" ";
				}
				i+=1;
			}else if(ch.equals("\r")||ch.equals("\n")||ch.equals("\t")||ch.equals(" ")){ // 忽略黑白字符
				if(lastToken.isEmpty()){
					sb.append(" ");
					lastToken=" ";
				}
			}else{	// 可以保留的字符
				ch=ch.toUpperCase();
				if(lastToken.equals(" ")&&((ch.equals(">")&&lastTokenUp.equals("<"))||(ch.equals("=")&&(lastTokenUp.equals("<")||lastTokenUp.equals(">")||lastTokenUp.equals("!")))))
					sb.deleteCharAt(sb.length()-1); // 处理成 <>或<=或>= 或!= 的情况
				sb.append(ch);
				lastTokenUp=ch;
				lastToken="";
			}
		}
		return sb.toString();
	}
	
	/**
	 * Replaces each literal, quotes included, with the same number of spaces, e.g. "A='xy'"
	 * becomes "A=" plus four spaces, keeping offsets aligned; it expects sqlClean output, where
	 * every literal is closed.
	 */
	public static String sqlClearQuote(String cleanSql){
		if(cleanSql==null)return null;
		String ch;
		int pos;
		StringBuilder sb = new StringBuilder(cleanSql.length());
		for(int i=0;i<cleanSql.length();i++){
			ch = Funs.strMid(cleanSql, i, 1);
			if(ch.equals("'")){	// 单引号字符串用空格代替
				pos = cleanSql.indexOf("'",i+1);
				sb.append(String.format("%-"+String.valueOf(pos-i+1)+"s", ""));
				i=pos;
			}else
				sb.append(ch);
		}
		return sb.toString();
	}
	
	/**
	 * Blanks each outermost parenthesised group together with any groups nested in it, e.g.
	 * "F(A,(B))+1" becomes "F" plus seven spaces plus "+1"; an unmatched "(" is kept.
	 */
	public static String sqlClear2Struct(String clearSql){
		if(clearSql==null)return null;
		String ch;
		int pos;
		StringBuilder sb = new StringBuilder(clearSql.length());
		for(int i=0;i<clearSql.length();i++){
			ch = Funs.strMid(clearSql, i, 1);
			if(ch.equals("(")){			// 括号及其中的内容用空格代替
				pos = Funs.strFindPairSymbol(clearSql, "(", i, true);
				if(pos==-1)
					sb.append(ch);
				else{
					sb.append(String.format("%-"+String.valueOf(pos-i+1)+"s", ""));
					i=pos;
				}
			}else{
				sb.append(ch);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Compares case-sensitively, so LIKE, IN and BETWEEN are recognised only in the upper case
	 * sqlClean produces.
	 */
	public static boolean sqlIsOperator(String str){
		if(str==null||str.isEmpty())
			return false;
		else if(str.equals("=")||str.equals(">=")||str.equals("<=")||str.equals("!=")||str.equals("<>")
				||str.equals(">")||str.equals("<")||str.equals("LIKE")||str.equals("IN")||str.equals("BETWEEN"))
			return true;
		else
			return false;
	}
	/**
	 * "-" and "*" are symbols, so word scanners split on them and return them as separate words.
	 */
	public static boolean sqlIsSymbol(String str){
		if(str==null||str.isEmpty())
			return false;
		else if(str.equals("+")||str.equals("-")||str.equals("*")||str.equals("/")||str.equals("(")||str.equals(")")||str.equals(","))
			return true;
		else
			return false;
	}
	public static boolean sqlIsSpace(String str){
		if(str==null||str.isEmpty())
			return false;
		else if(str.equals(" ")||str.equals("\t")||str.equals("\r")||str.equals("\n"))
			return true;
		else
			return false;
	}
	/**
	 * @param sbFound 输出参数，找到的单词
	 * @param clearSql 完成子查询替换，并且离开单引号中间的字符（带空格）后的SQL语句
	 * @param start 开始查找的位置
	 * @param searchForward 是否向前查找
	 * @return 出现断词的断点位置
	 */
	public static int sqlFindWord(StringBuilder sbFound,String clearSql,int start,boolean searchForward){
		// 查找一个单词，连续的非空白、非符号字符构成一个单词（比较运算符单独成词）
		if(sbFound==null)
			throw new IllegalArgumentException("argument [sbFound] can not be null");
		// Clearing first lets callers reuse one builder; an empty result marks the end of a scan.
		sbFound.delete(0, sbFound.length());
		if(clearSql==null||clearSql.isEmpty())
			return -1;
		byte now_mark=0;
		byte last_mark=0;
		String tok;
		// Forward, start is the index of the next character to read and runs 0..length-1;
		// backward, the character before start is read and start runs 1..length, so passing length
		// begins at the last character.
		int loopbgn=1,loopend=clearSql.length();
		if(searchForward)
			loopbgn--;
		else
			loopend++;
		while(start>=loopbgn&&start<loopend){
			if(searchForward)
				tok = clearSql.substring(start++,start);
			else{
				tok = clearSql.substring(--start,start+1);
			}
			// Spaces before a word are skipped and a symbol there is returned alone; a space or
			// symbol after a word ends it, and start steps back so the next call reads that
			// character again.
			if(sqlIsSpace(tok)||sqlIsSymbol(tok)){
				if(sbFound.length()>0){
					if(searchForward)
						start--;
					else
						start++;
					break;
				}else 
					if(sqlIsSymbol(tok)){
						sbFound.append(tok);
						break;
					}
				continue;
			}
			// 1-比较运算符，2-其他字符
			now_mark=(byte)(tok.equals("=")||tok.equals("!")||tok.equals("<")||tok.equals(">")?1:2);
			if(sbFound.length()==0){
				if(searchForward)
					sbFound.append(tok);
				else
					sbFound.insert(0,tok);
				last_mark=now_mark;
			}else if(last_mark==now_mark){
				if(searchForward)
					sbFound.append(tok);
				else
					sbFound.insert(0,tok);
			}else{
				if(searchForward)
					start--;
				else
					start++;
				break;
			}
		}
		// Forward this is the index after the word; backward it is the word's first index, e.g.
		// backward in "A>=1" from 4 gives "1" and 3, where the next backward call resumes.
		return start;
	}
	
	/**
	 * Unlike sqlFindWord, a run of symbols such as "),(" forms one word. pos receives the word's
	 * inclusive first and last indices, e.g. forward in " FROM T" from 0 skips the space, finds
	 * FROM with pos {1, 4} and returns 5, the index of the character that ended it.
	 */
	public static int sqlFindWordPos(String sql,int start,boolean searchForward,StringBuilder sbFound,int[] pos){
		/*
		 * 调用之前需要初始化 sql（可以是任意SQL语句），start（查找的开始位置）
		 * 
		 * 查找一个单词，连续的同类字符构成一个单词
		 * 输出参数 sbFound 是找到的单词，pos 是单词的起止位置
		 * 返回离开单词的下一个位置
		 */
		if(sbFound==null)
			throw new IllegalArgumentException("argument [sbFound] can not be null");
		if(pos==null)
			throw new IllegalArgumentException("argument [pos] can not be null");
		if(pos.length!=2)
			throw new IllegalArgumentException("argument [pos] array length must be 2");
		sbFound.delete(0, sbFound.length());
		pos[0]=-1;
		pos[1]=-1;
		if(sql==null||sql.isEmpty()) return -1;
		byte now_mark=0,last_mark=0; // 0-空白字符，1-符号，2-比较运算符，3-其他字符
		String tok;
		// The bounds mirror sqlFindWord: forward reads index start, backward reads index start-1,
		// for start in 1..length.
		int loopbgn=1,loopend=sql.length()-1;
		if(searchForward)
			loopbgn--;
		else
			loopend++;
		while(start>=loopbgn&&start<=loopend){
			if(searchForward)
				tok = sql.substring(start++,start);
			else{
				tok = sql.substring(--start,start+1);
			}
			if(sqlIsSpace(tok))
				now_mark=0;
			else if(sqlIsSymbol(tok))
				now_mark=1;
			else if(tok.equals("=")||tok.equals("!")||tok.equals("<")||tok.equals(">"))
				now_mark=2;
			else
				now_mark=3;
			if(now_mark==last_mark){
				if(last_mark==0) continue;
				if(searchForward)
					sbFound.append(tok);
				else
					sbFound.insert(0,tok);
			}else{
				if(sbFound.length()==0){
					last_mark=now_mark;
					if(searchForward)
						sbFound.append(tok);
					else
						sbFound.insert(0,tok);
					pos[searchForward?0:1]=searchForward?start-1:start;
				}else{
					// The character that broke the word is given back by moving start onto it, so
					// the next call in the same direction reads it first.
					pos[searchForward?1:0]=searchForward?--start-1:++start;
					return start;
				}
			}
		}
		pos[searchForward?1:0]=searchForward?start-1:start;
		return start;
	}

	/**
	 * @param clearSql sqlClean 的结果
	 */
	public static int sqlFindDmlType(StringBuilder sbDmlType,String clearSql,int whereArgPos){
		// Walks backward word by word from whereArgPos and returns the first index of the first
		// SELECT, UPDATE, INSERT or DELETE met, leaving that keyword in sbDmlType. Each ")" jumps
		// to its matching "(", so a closed subquery before the argument is passed over, while an
		// argument inside an open group finds that group's own keyword first.
		if(sbDmlType==null)
			throw new IllegalArgumentException("argument [sbDmlType] can not be null");
		if(clearSql==null||clearSql.isEmpty())return -1;
		if(whereArgPos<0)
			whereArgPos=0;
		else if(whereArgPos>=clearSql.length())
			whereArgPos=clearSql.length()-1;
		String str;
		int pos;
		pos=Funs.sqlFindWord(sbDmlType, clearSql, whereArgPos, false);
		while(sbDmlType.length()>0){
			str=sbDmlType.toString();
			if(str.equals("SELECT")||str.equals("UPDATE")||str.equals("INSERT")||str.equals("DELETE"))
				return pos;
			if(str.equals(")")){
				pos=Funs.strFindPairSymbol(clearSql, ")", pos, false);
				if(pos==-1)
					return -1;
			}
			pos=Funs.sqlFindWord(sbDmlType, clearSql, pos, false);
		}
		return -1; // 找不到
	}

	/**
	 * Scans sqlStruct backward from its end for the last comparison operator after " WHERE " and
	 * returns the index just after it. The word before it, stepping over one symbol, goes to
	 * sbCol; e.g. "...WHERE A = " gives "=" and "A". INSERT, a missing WHERE or no operator
	 * returns -1; the first two return before sbOp and sbCol are cleared.
	 */
	public static int sqlFindWhereArgColumn(StringBuilder sbOp,StringBuilder sbCol
						,String sqlStruct,String dmlType){
		if(sbOp==null)
			throw new IllegalArgumentException("argument [sbOp] can not be null");
		if(sbCol==null)
			throw new IllegalArgumentException("argument [sbCol] can not be null");
		if(dmlType.equals("INSERT"))
			return -1;
		int posWhere = sqlStruct.indexOf(" WHERE ");
		if(posWhere<0) return -1;
		sbOp.delete(0,sbOp.length());
		sbCol.delete(0,sbCol.length());
		posWhere+=6; // 指向 WHERE 的最后一个字符
		int posOp,posCol;
		posOp=Funs.sqlFindWord(sbOp, sqlStruct,sqlStruct.length(), false);
		while(sbOp.length()>0&&posOp>=posWhere){
			if(Funs.sqlIsOperator(sbOp.toString())){
				posOp++;
				break;
			} 
			posOp=Funs.sqlFindWord(sbOp, sqlStruct, posOp, false);
		}
		if(sbOp.length()==0||posOp<posWhere){
			sbOp.delete(0,sbOp.length());
			return -1;
		}else{
			posCol=Funs.sqlFindWord(sbCol, sqlStruct, posOp-1, false);
			if(sbCol.length()>0&&posCol>=posWhere&&Funs.sqlIsSymbol(sbCol.toString()))
				posCol=Funs.sqlFindWord(sbCol, sqlStruct, posCol, false);
			if(posCol<posWhere) // 左边没有列名（可能是：?=XXXX）
				sbCol.delete(0,sbCol.length());
			return posOp;
		}
	}

	/**
	 * @param sql 变量 (包含？的原始SQL语句)
	 * @param sqlStruct 变量 (将子查询都替换成纯空字符的中间结果）
	 * @param dmlType 变量 （产生时的变量值）
	 * @param colName  输入参数：列名说明
	 */
	public static String sqlColumnType(String sql,String sqlStruct,String dmlType,ArrayList<String> colName){
		StringBuilder sb = new StringBuilder();
		for(int i=0;i<colName.size();i++){
			if(i>0)sb.append(",");
			sb.append(colName.get(i));
		}
		return sqlColumnType(sql, sqlStruct, dmlType, sb.toString());
	}
	
	/**
	 * @param sql 变量 (包含？的原始SQL语句)
	 * @param sqlStruct 变量 (将子查询都替换成纯空字符的中间结果）
	 * @param dmlType 变量 （产生时的变量值）
	 * @param colNames  输入参数：逗号分隔的列名说明
	 * @return 只取列结构、不返回数据的查询语句
	 */
	public static String sqlColumnType(String sql,String sqlStruct,String dmlType,String colNames){
		// 函数开始
		System.out.println("====>Funs.sqlColumnType begin");
		System.out.println("sqlori:"+sql);
		StringBuilder sb = new StringBuilder();
		StringBuilder found = new StringBuilder();
		// 初始化变量
		sb.append("SELECT "+colNames+" FROM");
		int[] pos = new int[2]; // 位置： sqlFindWordPos
		// FROM 后已追加的内容
		ArrayList<String> appended=new ArrayList<String>();
		boolean yes = true;
		// Copies the FROM tables to sb until WHERE. JOIN becomes a comma; LEFT, RIGHT, OUTER and
		// ON stop copying until the next JOIN, so "FROM A LEFT JOIN B ON A.X=B.X WHERE" gives
		// "FROM A,B". sql must match sqlStruct in length and layout, since positions found in
		// sqlStruct index sql.
		if(dmlType.equals("SELECT")){
			int bgn = sqlStruct.indexOf(" FROM ")+6;
			int lasttabpos = bgn-1;
			int lasttabend = lasttabpos; // 当前表格最后一个单词的结束位置
			String lasttabnm = "";
			int end = Funs.sqlFindWordPos(sqlStruct, bgn, true, found, pos);
			while (found.length()>0){
				String tmp = found.toString();
				// 单词可能有各种各样的连接符，但是至少一个表格只能有一个单词
				if (tmp.equals("LEFT") || tmp.equals("RIGHT") || tmp.equals("OUTER") || tmp.equals("ON")){
					yes=false;
				}
				else if (tmp.equals("WHERE")) {
					// A table whose copied text is shorter than its span had a subquery blanked
					// out of sqlStruct, so it is removed with its comma; a plain " A" copies two
					// characters over a span of two and stays.
					int lentab = lasttabnm.length();
					// 有标识，说明要删除，lentab=lasttabend-lasttabpos
					if ( lentab>0 && lentab != lasttabend-lasttabpos) {
						sb.delete(sb.length() - lentab, sb.length());
						appended.remove(appended.size() - 1);
						// 若是逗号，也要删除
						if (sb.charAt(sb.length() - 1) == ',') {
							sb.delete(sb.length() - 1, sb.length());
							appended.remove(appended.size() - 1);
						}
						// 数据恢复成初始态
						lasttabpos = -1;
						lasttabnm = "";
					}
					break;
				} else if(tmp.equals("JOIN")){
					yes = true;
					sb.append(",");
					appended.add(",");
					lasttabpos = end;
					lasttabnm="";
				}
				else if(yes){
					if( tmp.equals(",")&&sb.charAt(sb.length()-1)!=','){
						int lentab = lasttabnm.length();
						if(lentab>0&&lentab!=lasttabend-lasttabpos){  // 表格被删除
							sb.delete(sb.length()-lentab,sb.length());
							appended.remove(appended.size()-1);
							if (sb.charAt(sb.length()-1)==','){
								sb.delete(sb.length()-1,sb.length());
								appended.remove(appended.size()-1);
							}
						}
						// 已有内容时才加逗号
						if (appended.size()>0){
							sb.append(",");
							appended.add(",");
						}
						// 变量恢复初始态
						lasttabpos = end;
						lasttabnm="";
					}
					else {
						// 不是紧跟在逗号后面时，前面加空格
						if ( appended.size()==0||!appended.get(appended.size()-1).equals(",")){
							tmp = " "+tmp;
							// 单词紧跟在逗号后面时，补上的空格也算在表格内
							if(lasttabpos==pos[0]){
								lasttabpos--;
							}
						}else if(sql.substring(lasttabpos, pos[0]).trim().isEmpty()){
							// 逗号或JOIN后的表格从其第一个单词开始，前面有子查询时子查询也算在表格内
							lasttabpos = pos[0];
						}
						lasttabend = end;
						sb.append(tmp);
						appended.add(tmp);
						lasttabnm += tmp;
					}
				}
				bgn=end;
				end = Funs.sqlFindWordPos(sqlStruct, bgn, true, found,pos);
			}	//  遍历 表
		} else if(dmlType.equals("UPDATE")){
			// For "UPDATE T SET A=?" bgn is 6, the space after UPDATE, and end is 8, so " T" is
			// copied.
			int bgn = sqlStruct.indexOf("UPDATE ")+6;
			int end = sqlStruct.indexOf(" SET ");
			sb.append(Funs.substr(sql, bgn, end));
		} else if(dmlType.equals("DELETE")){
			// For example, "DELETE FROM T WHERE A=?" moves bgn from 6 to 11, the space after FROM;
			// end is 13, giving " T". Without FROM, bgn stays on the space before the table.
			int bgn = sqlStruct.indexOf("DELETE ")+6;
			Funs.sqlFindWord(found, sqlStruct, bgn, true);
			if(found.toString().equals("FROM"))
				bgn = sqlStruct.indexOf(" FROM ")+5;
			int end = sqlStruct.indexOf(" WHERE ");
			sb.append(Funs.substr(sql, bgn, end));
		}
		sb.append(" WHERE 1 = 0");
		String rtn = sb.toString();
		// 输出
		System.out.println(rtn);
		System.out.println("====>Funs.sqlColumnType end");
		return rtn;
	}

	/**
	 * Appends "COL = ?" and adds colValue to parms, or "COL IS NULL" with no parameter when
	 * isDbNull says so, keeping parms in step with the placeholders; needAnd prefixes " AND ".
	 */
	public static void colSqlStr(StringBuilder sb, boolean needAnd, String colName, Object colValue,Dbms dbms, List<Object> parms){
		if(needAnd) {
			sb.append(" AND ");
		}
		sb.append(colName);
		if (Funs.isDbNull(colValue,dbms)){
			sb.append(" IS NULL");
		}
		else
		{
			sb.append(" = ?");
			parms.add(colValue);
		}

	}
	
	/**
	 * Decodes any format ImageIO can read and writes it as JPEG; I/O errors are printed, not
	 * thrown.
	 */
	public static void reCodeJpg(String filePath,String newFilePath){
		try {
			BufferedImage bi = ImageIO.read(new File(filePath));
			ImageIO.write(bi,"jpg",new File(newFilePath));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	public static void reCodeJpg(String filePath){
		try {
			File f=new File(filePath);
			// Overwrites the same file, which works because the image is fully decoded before
			// writing starts.
			ImageIO.write(ImageIO.read(f),"jpg",f);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/************************************************************************
	 * 功    能  :  根据指定大小按比例缩小原图
	 * 参    数  :  原图片文件路径	String, 新图片文件路径	String,
	 * 高度	Integer, 宽度	Integer,填充背景	Coler，可以指定为空
	 * 返 回 值  :  无
	 **********************************************************************/
	public static void shrinkJpg(String filePath,String newFilePath
					,Integer height,Integer width
					,Color fillBlank){
		// Scales down only when the image exceeds the box in either dimension, by the smaller
		// ratio so both sides fit; an 800 wide by 600 high image into 400 by 400 uses min(400/600,
		// 400/800) = 0.5 and becomes 400 by 300. Smaller images are never enlarged.
		try {
			BufferedImage bi = ImageIO.read(new File(filePath));

			Integer oldh = bi.getHeight();
			Integer oldw = bi.getWidth();
			// 计算缩放比例
			if (oldh > height || oldw > width) {
				// 按比例缩小
				double ratio = Math.min(height*1.00d/oldh, width*1.00d/oldw);
				AffineTransformOp op = new AffineTransformOp(
						AffineTransform.getScaleInstance(ratio, ratio), null);
				bi = op.filter(bi, null); // 按比例缩小
			}
			// 创建缓冲图片并填充背景色
			if(fillBlank!=null){
				// The canvas is exactly width by height and the image is centred, so a 400 by 300
				// result sits at offset (0, 50); with fillBlank null the output keeps the scaled
				// size.
				BufferedImage img = new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB);
				Graphics2D pen=img.createGraphics();
				pen.setColor(fillBlank);
				pen.fillRect(0, 0, width, height);
				// 填充图片到缓存
				pen.drawImage(bi, (width-bi.getWidth())/2, (height-bi.getHeight())/2, null);
				bi=img;
			}
			ImageIO.write(bi,"jpg",new File(newFilePath));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	public static void shrinkJpg(String filePath,String newFilePath,Integer height,Integer width){
		// Pads to the exact box with a white background.
		Funs.shrinkJpg(filePath,newFilePath,height,width,Color.white);
	}
}
